import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crcValue;
    private static boolean crcTableBuilt;
    // PNG chunk names
    private static byte[] data1D = "PLTE".getBytes();
    private static byte[] data2D = "tRNS".getBytes();
    private static byte[] data3D = "IEND".getBytes();
    private static byte[] data4D = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] progress;
    private static Object[] resourceCache;
    private static boolean soundsLoaded = false;
    public static int screenWidth;
    public static int screenHeight;
    private static int gameState;
    private static int lastKey = -1;
    private static int nextState;
    private static int frameStart;
    private static int frameTimeMs;
    private static int lastFrameTime;
    private static int frameCount;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static byte[] settings;
    private static short[] resourceStates;
    private static int[] dataOffsets;
    private static boolean menuActive;
    private static int pointerX;
    private static int pointerY;
    public static int accelerometerX;
    private static String[] strings = new String[119];
    private static boolean hasPointerEvents;
    private static Graphics graphics;
    private static boolean gameStarted;
    private static boolean gameShown;
    private static boolean paused;
    private static boolean needsRepaint;
    private static boolean stageReady;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean menuHidden;
    private static boolean menuHasSelection;
    private static int[] menuItems = new int[5];
    private static int menuSelection;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static boolean menuChanged;
    private static int menuAnimTimer;
    private static int dialogState;
    private static int dialogTimer;
    private static int loadingStep;
    private static int loadingTotal;
    private static int messageTimer;
    private static int messageId;
    private static int hintTimer;
    private static int hintId;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int textScroll;
    private static int textLines;
    private static int textPage;
    private static short[] sineTable;
    private static int viewWidthFx;
    private static int viewHeightFx;
    private static int accelerationX;
    private static int decelerationX;
    private static int launchSpeed;
    private static int maxSpeedX;
    private static int minFallSpeed;
    private static int worldWidth;
    private static int worldHeight;
    private static int scaleX;
    private static int scaleY;
    private static boolean popupVisible;
    private static short popupType;
    private static int stageType;
    private static short[] objectData;
    private static short[] objectOffsets;
    private static boolean[] objectUsed;
    private static DecorPoint[] decorPoints;
    private static boolean scrollBackground;
    private static boolean tileBackground;
    private static Particle[] particles;
    private static boolean particlesActive;
    private static int activeParticles;
    private static int effectTimer;
    private static boolean effectActive;
    private static int flashTimer;
    private static int[] effectParams;
    private static boolean flashActive;
    private static int eventHead;
    private static int eventTail;
    private static byte[] levelBytes;
    private static int velocityX;
    private static int velocityY;
    private static int accelX;
    private static int accelY;
    private static int positionX;
    private static int positionY;
    private static boolean facingLeft;
    private static int hitWidth;
    private static int hitHeight;
    private static int playerFlags;
    private static int stateTimer;
    private static boolean fallFacingLeft;
    private static int fallX;
    private static int fallY;
    private static int fallVelocityX;
    private static int fallVelocityY;
    private static int fallAccelX;
    private static int fallAccelY;
    private static int stunTimer;
    private static int shieldTimer;
    private static int cameraX;
    private static int playerSize;
    private static int playerSizeBase;
    private static short[] patternData;
    private static short[] patternOffsets;
    private static boolean multiplayer;
    private static boolean replayPending;
    private static int currentPlayer;
    private static int exitTimer;
    private static int stageTimer;
    private static boolean countdownActive;
    private static short countdownStep;
    private static boolean exiting;
    private static boolean resumeRequested;
    private static int timeAccumulator;
    private static int borderWidth;
    private static int cameraY;
    private static int score;
    private static char[] scoreChars;
    private static boolean outOfStage;
    private static int touchAccelFactor;
    private static boolean pointerHeld;
    private static boolean comboFlash;
    private static boolean bonusFlash;
    private static int tiltValue;

    private static void startStage() {
        resourceStates[2547] = 2;
        resourceStates[2567] = 2;
        resourceStates[2623] = 2;
        resetKeys();
        resetPlayer();
        // A pending replay hides the score (score -1 skips drawing it in drawHud) and restarts the
        // run. outOfStage is not cleared on that path.
        if (!replayPending) {
            outOfStage = false;
        } else {
            score = -1;
            restartRun();
            replayPending = false;
        }
        stageReady = true;
        loadStageImages(3);
        // stageType is read from settings[7]. Each type chooses whether the background scrolls and
        // tiles, which image set to load, and which decor points to read. Types outside 0..4 load
        // only set 3 and leave decorPoints unchanged.
        if ((stageType = settings[7]) == 0) {
            scrollBackground = true;
            tileBackground = true;
        } else if (stageType == 1) {
            scrollBackground = false;
            tileBackground = false;
            loadStageImages(4);
            int[] pairs;
            int count;
            // The data is stored as flat x,y pairs, so a trailing odd value is ignored.
            decorPoints = new DecorPoint[count = (pairs = readInts(dataOffsets[376], dataOffsets[377], dataOffsets[378], (int[]) null)).length / 2];
            for (int k = 0; k < count; k++) {
                decorPoints[k] = new DecorPoint();
                decorPoints[k].x = pairs[k << 1];
                decorPoints[k].y = pairs[(k << 1) + 1];
            }
        } else if (stageType == 3) {
            scrollBackground = false;
            tileBackground = false;
            loadStageImages(5);
            int[] pairs;
            int count;
            // the last 8 values are effect parameters, not points
            decorPoints = new DecorPoint[count = ((pairs = readInts(dataOffsets[379], dataOffsets[380], dataOffsets[381], (int[]) null)).length - 8) / 2];
            for (int k = 0; k < count; k++) {
                decorPoints[k] = new DecorPoint();
                decorPoints[k].x = pairs[k << 1];
                decorPoints[k].y = pairs[(k << 1) + 1];
            }
            effectParams = new int[8];
            int src = pairs.length - 8;
            for (int k = 0; k < 8; k++) {
                effectParams[k] = pairs[src++];
            }
        } else if (stageType == 2) {
            scrollBackground = true;
            tileBackground = true;
            loadStageImages(6);
            int[] pairs;
            int count;
            decorPoints = new DecorPoint[count = (pairs = readInts(dataOffsets[382], dataOffsets[383], dataOffsets[384], (int[]) null)).length / 2];
            for (int k = 0; k < count; k++) {
                decorPoints[k] = new DecorPoint();
                decorPoints[k].x = pairs[k << 1];
                decorPoints[k].y = pairs[(k << 1) + 1];
            }
        } else if (stageType == 4) {
            scrollBackground = true;
            tileBackground = false;
            loadStageImages(7);
            int[] pairs;
            int count;
            decorPoints = new DecorPoint[count = (pairs = readInts(dataOffsets[385], dataOffsets[386], dataOffsets[387], (int[]) null)).length / 2];
            for (int k = 0; k < count; k++) {
                decorPoints[k] = new DecorPoint();
                decorPoints[k].x = pairs[k << 1];
                decorPoints[k].y = pairs[(k << 1) + 1];
            }
        }
        changeState(3);
        if (!soundsLoaded) {
            loadSounds();
        }
        // onFirstStageStart runs only the first time, when progress[0] is not yet positive and
        // settings[0] is set.
        if (progress[0] <= 0) {
            progress[0] = 1;
            if (settings[0] != 0) {
                onFirstStageStart();
            }
        }
        levelBytes = readBytes(dataOffsets[97], dataOffsets[98], dataOffsets[99], (byte[]) null);
        // The 72 pattern arrays are packed into one array. Entry 72 holds the total length, so
        // pattern k spans from patternOffsets[k] to patternOffsets[k+1]. Each resource is read
        // twice: once to measure its size and once to copy it.
        patternOffsets = new short[73];
        short patternTotal = 0;
        for (short k = 0; k < 72; k++) {
            // Pattern k occupies the offset triple at 97 + (k+1)*3, because the triple at 97
            // itself is levelBytes.
            short[] data = readShorts(dataOffsets[97 + (k + 1) * 3], dataOffsets[97 + ((k + 1) * 3 + 1)], dataOffsets[97 + ((k + 1) * 3 + 2)],
                    (short[]) null);
            patternOffsets[k] = patternTotal;
            patternTotal += data.length;
        }
        patternOffsets[72] = patternTotal;
        patternData = new short[patternTotal];
        for (short k = 0; k < 72; k++) {
            short[] data;
            System.arraycopy(data = readShorts(dataOffsets[97 + (k + 1) * 3], dataOffsets[97 + ((k + 1) * 3 + 1)], dataOffsets[97 + ((k + 1) * 3 + 2)],
                    (short[]) null), 0, patternData, patternOffsets[k], data.length);
        }
        initPatterns();
        objectOffsets = new short[21];
        short objectTotal = 0;
        for (int k = 0; k < 20; k++) {
            // Object groups follow the patterns in the offset table, at triple index k+73. The
            // running total is held in a short, so it overflows past 32767 values.
            short[] data = readShorts(dataOffsets[97 + (k + 73) * 3], dataOffsets[97 + ((k + 73) * 3 + 1)], dataOffsets[97 + ((k + 73) * 3 + 2)],
                    (short[]) null);
            objectOffsets[k] = objectTotal;
            objectTotal += data.length;
        }
        objectOffsets[20] = objectTotal;
        objectData = new short[objectTotal];
        objectUsed = new boolean[objectTotal];
        for (int k = 0; k < 20; k++) {
            short[] data;
            System.arraycopy(data = readShorts(dataOffsets[97 + (k + 73) * 3], dataOffsets[97 + ((k + 73) * 3 + 1)],
                    dataOffsets[97 + ((k + 73) * 3 + 2)], (short[]) null), 0, objectData, objectOffsets[k], data.length);
            // objectUsed is freshly allocated and already all false; this loop also covers only
            // the first 20 entries.
            objectUsed[k] = false;
        }
        initObjects();
        stageTimer = 0;
    }

    private static void endStage() {
        resourceStates[2547] = 0;
        resourceStates[2567] = 0;
        resourceStates[2623] = 0;
        if (soundsLoaded) {
            unloadSounds(0);
        }
        // Decor points exist only for stage types other than 0, so endStage must use the same
        // stageType that startStage set.
        if (stageType != 0) {
            if (stageType == 3) {
                effectParams = null;
            }
            int length = decorPoints.length;
            for (int k = 0; k < length; k++) {
                decorPoints[k] = null;
            }
            decorPoints = null;
        }
        levelBytes = null;
        patternData = null;
        patternOffsets = null;
        objectData = null;
        objectOffsets = null;
        objectUsed = null;
        outOfStage = true;
        releaseObjects();
        releaseImages();
        resetTimers();
        cameraY = 0;
    }

    private static void requestExit() {
        exiting = true;
        exitTimer = 0;
    }

    // Advances the game in fixed steps of 11 (fixed point, 11 fraction bits) and returns whether to repaint
    private static boolean updateGame() {
        if (exiting) {
            return false;
        }
        if (resumeRequested) {
            resumeRequested = false;
            if (outOfStage) {
                showPauseMenu();
            }
        }
        tiltValue = accelerometerX;
        if (!outOfStage && !replayPending) {
            updateTime();
            // Frame time in ms becomes fixed point with 11 fraction bits, so 1000 ms maps to 2048;
            // a 100 ms frame gives 204.
            int step = (frameTimeMs << 11) / 1000;
            if (countdownActive && countdownStep == 0) {
                advanceCountdown();
            }
            // While a popup is visible the step is not added to timeAccumulator, so paused time is
            // never simulated later. The countdown above still advances first.
            if (popupVisible) {
                needsRepaint = true;
                return true;
            }
            // The step is capped at 204, about 100 ms, so one long frame cannot move the player by
            // a huge jump or run a long burst of catch-up ticks.
            if (step > 204) {
                step = 204;
            }
            timeAccumulator += step;
            int frameStep = step;
            if (!outOfStage && frameStep != 0) {
                boolean braking = false;
                // Steering input is read only when none of the flags in 0x4900 is set; otherwise
                // the previous accelX is kept unless the next block forces braking.
                if ((playerFlags & 0x4900) == 0) {
                    if (settings[2] != 0) {
                        accelX = 0;
                        // In tilt mode the speed follows the accelerometer directly: the tilt is
                        // shifted right by 9, shifted back into fixed point and scaled by 8192,
                        // which is 4.0. Acceleration is zeroed so the velocity is not changed
                        // twice.
                        velocityX = fixedMul(8192, tiltValue >> 9 << 11);
                    } else if (isKeyDown(262152)) {
                        if (velocityX > 0) {
                            accelX = -decelerationX;
                        } else {
                            accelX = -accelerationX;
                        }
                    } else if (isKeyDown(262156)) {
                        if (velocityX < 0) {
                            accelX = decelerationX;
                        } else {
                            accelX = accelerationX;
                        }
                    } else if (!pointerHeld) {
                        if (velocityX > 0) {
                            accelX = -decelerationX;
                        } else if (velocityX < 0) {
                            accelX = decelerationX;
                        } else {
                            accelX = 0;
                        }
                        braking = true;
                    }
                }
                // These flags force braking even when steering input is present, overriding the
                // accelX chosen above.
                if ((playerFlags & 0x10c00) != 0) {
                    if (velocityX > 0) {
                        accelX = -decelerationX;
                    } else if (velocityX < 0) {
                        accelX = decelerationX;
                    } else {
                        accelX = 0;
                    }
                    braking = true;
                }
                // The old velocity is kept so a sign flip caused by braking can be detected after
                // the update.
                int oldVelocityX = velocityX;
                velocityX += fixedMul(accelX, frameStep);
                // braking stops at zero instead of reversing direction
                if (braking && (oldVelocityX > 0 && velocityX < 0 || oldVelocityX < 0 && velocityX > 0)) {
                    velocityX = 0;
                }
                if (velocityX > maxSpeedX) {
                    velocityX = maxSpeedX;
                } else if (velocityX < -maxSpeedX) {
                    velocityX = -maxSpeedX;
                }
                // the world wraps around horizontally
                if ((positionX += fixedMul(velocityX, frameStep)) < 0) {
                    positionX += worldWidth;
                    cameraX += worldWidth;
                }
                if (positionX > worldWidth) {
                    positionX -= worldWidth;
                    cameraX -= worldWidth;
                }
            }
            // The touch acceleration is set after this frame's velocity update, so it takes effect
            // from the next frame. Its size grows with the distance from the screen centre.
            if (hasPointerEvents && pointerHeld) {
                int offset = pointerX - (screenWidth >> 1);
                accelX = touchAccelFactor * offset;
            }
            boolean finished = false;
            // The simulation runs in ticks of 11 units, about 5.4 ms each; any remainder of 11 or
            // less stays in timeAccumulator for the next frame. The loop stops early once
            // checkCollisions returns true, and the unconsumed time is kept.
            while (timeAccumulator > 11 && !finished) {
                updateSpawns(11);
                if (particlesActive) {
                    switch (stageType) {
                        case 1:
                            {
                                int dt = 11;
                                for (int k = 0; k < 60; k++) {
                                    Particle particle = particles[k];
                                    int oldY = particle.y;
                                    particle.y -= fixedMul(particle.speed, dt);
                                    if (particle.y - cameraY < 0) {
                                        respawnParticle(k);
                                    } else {
                                        int travel = (oldY - particle.y) + particle.travel;
                                        particle.travel = travel;
                                        int phase = travel
                                                - fixedMul(particle.timing, fixedDiv(travel, particle.timing) >> 11 << 11);
                                        // The phase within one period of particle.timing becomes
                                        // an angle of 0 to 359 degrees. 737280 is 360 in fixed
                                        // point, and adding 360 before the modulo keeps the
                                        // sineTable index non-negative.
                                        int angle = ((fixedDiv(fixedMul(phase, 737280), particle.timing) >> 11) + 360) % 360;
                                        int wave = fixedMul(sineTable[angle] >> 3, particle.amplitude);
                                        // Only the change in wave offset is applied, so x sways
                                        // around its drifting path instead of building up the sine
                                        // values.
                                        particle.x += wave - particle.drift;
                                        particle.drift = wave;
                                    }
                                }
                                break;
                            }
                        case 3:
                            {
                                int dt = 11;
                                // The effect cycle is 122880, which is 60 in fixed point, and it
                                // is active in its second half only. Active particles ramp up from
                                // 0 to about 60 over the first quarter of that half, then ramp
                                // back down.
                                if ((effectTimer = (effectTimer + dt) % 122880) > 61440) {
                                    if (effectTimer < 92160) {
                                        activeParticles = (effectTimer - 61440) / 15 * 60 >> 11;
                                    } else if (effectTimer < 122880) {
                                        activeParticles = (122880 - effectTimer) / 15 * 60 >> 11;
                                    }
                                    // The flash runs only in a narrow window of about 0.5 around
                                    // 92160, the peak of the ramp.
                                    if (effectTimer < 92672 && effectTimer > 91648) {
                                        flashTimer += dt;
                                        if (!flashActive) {
                                            flashActive = true;
                                        }
                                    } else {
                                        flashTimer = 0;
                                        flashActive = false;
                                    }
                                    if (!effectActive) {
                                        effectActive = true;
                                    }
                                } else {
                                    if (effectActive) {
                                        effectActive = false;
                                    }
                                    activeParticles = 0;
                                }
                                for (int k = 0; k < 60; k++) {
                                    Particle particle = particles[k];
                                    particle.y -= fixedMul(particle.speed, dt);
                                    particle.x -= fixedMul(particle.speed, dt) / 3;
                                    // Only particles below activeParticles are recycled when they
                                    // leave the top, so the visible count shrinks as the effect
                                    // ramps down.
                                    if (particle.y - cameraY < 0 && k < activeParticles) {
                                        resetParticle(k);
                                    }
                                }
                                break;
                            }
                        case 4:
                            {
                                int dt = 11;
                                // particles[0] waits until effectTimer passes its timing. Setting
                                // timing to -1 marks it as launched, and its y then becomes
                                // camera-relative once.
                                if ((effectTimer += dt) <= particles[0].timing && particles[0].timing != -1) {
                                    break;
                                }
                                if (particles[0].timing != -1) {
                                    particles[0].timing = -1;
                                    particles[0].y += cameraY;
                                }
                                particles[0].x += fixedMul(particles[0].drift, dt);
                                particles[0].y += fixedMul(particles[0].travel, dt);
                                int screenY = particles[0].y - cameraY;
                                // The meteor is kept while it is on screen vertically. For speeds
                                // outside 145..170 only the left edge is checked, and for speeds
                                // inside that range only the right edge at 716800, which is 350 in
                                // fixed point. Otherwise it is reset.
                                if (screenY >= -61440
                                        && (particles[0].x >= -61440 || particles[0].speed > 170 || particles[0].speed < 145)
                                        && (particles[0].x <= 716800 || particles[0].speed <= 170 && particles[0].speed >= 145)) {
                                    break;
                                }
                                resetMeteor();
                                break;
                            }
                        default:
                            break;
                    }
                }
                updateObjects(11);
                if ((playerFlags & 0x14d00) == 0) {
                    finished = checkCollisions();
                }
                stateTimer += 11;
                if ((playerFlags & 0x3000) != 0) {
                    stunTimer += 11;
                }
                // When the shield has run out and the player is falling at or below minFallSpeed,
                // flag 0x20000 changes to 0x40000. A separate falling piece is then spawned half a
                // unit to the side the player faces, moving away and decelerating.
                if (shieldTimer <= 0 && (playerFlags & 0x20000) != 0 && velocityY <= minFallSpeed) {
                    stateTimer = 0;
                    clearPlayerFlag(131072);
                    playerFlags |= 0x40000;
                    fallFacingLeft = facingLeft;
                    fallAccelY = -launchSpeed;
                    fallVelocityY = velocityY;
                    fallY = positionY + fixedDiv(random(5) << 11, scaleY);
                    // This assignment replaces the -launchSpeed set a few lines above, so
                    // fallAccelY ends up fixed at -3686400.
                    fallAccelY = -3686400;
                    fallX = positionX;
                    if (fallFacingLeft) {
                        fallX -= fixedDiv(32768, scaleX);
                        fallVelocityX = velocityX - 368640;
                        fallAccelX = 368640;
                    } else {
                        fallX += fixedDiv(32768, scaleX);
                        fallVelocityX = velocityX + 368640;
                        fallAccelX = -368640;
                    }
                }
                if ((playerFlags & 0x80000) != 0 && velocityY < minFallSpeed) {
                    clearPlayerFlag(524288);
                }
                fallUpdate: {
                    if ((playerFlags & 0x100000) != 0) {
                        // After 10070 of stateTimer, flag 0x100000 hands over to 0x200000. Up to
                        // then accelY follows a timed profile: 2506752 after 681, 0 after 3241,
                        // and -1032192 after 6281.
                        if (stateTimer > 10070) {
                            stateTimer = 0;
                            clearPlayerFlag(1048576);
                            playerFlags |= 0x200000;
                            fallFacingLeft = facingLeft;
                            fallVelocityX = velocityX;
                            fallAccelX = -velocityX;
                            fallX = positionX;
                            fallY = positionY + cameraY + 40000;
                            fallVelocityY = velocityY + 200000;
                            fallAccelY = -launchSpeed;
                            accelY = -launchSpeed;
                            break fallUpdate;
                        }
                        if (stateTimer > 8022) {
                            accelY = -1032192;
                        } else if (stateTimer > 6281) {
                            accelY = -1032192;
                        } else if (stateTimer > 3241) {
                            accelY = 0;
                        } else if (stateTimer > 681) {
                            accelY = 2506752;
                        }
                    }
                    if ((playerFlags & 0x200000) != 0) {
                        fallVelocityY += fixedMul(fallAccelY, 11);
                        fallY += fixedMul(fallVelocityY, 11);
                        fallVelocityX += fixedMul(fallAccelX, 11);
                        fallX += fixedMul(fallVelocityX, 11);
                        // The falling piece is dropped once it is more than 104 world units,
                        // scaled by scaleY, below the camera.
                        if (fallY - cameraY < -fixedDiv(212992, scaleY)) {
                            clearPlayerFlag(2097152);
                        }
                    }
                }
                timeAccumulator -= 11;
                // Flash flags are cleared only when the event queue is empty.
                if (eventHead == eventTail) {
                    clearFlashFlags();
                }
            }
            updateTime();
            updateCamera();
            needsRepaint = true;
            return true;
        }
        needsRepaint = true;
        return true;
    }

    private static void clearScreen() {
        if (gameStarted && gameShown) {
            graphics.setColor(themeColor(14));
        } else {
            graphics.setColor(16052202);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud() {
        int barHeight = fontHeight(4) + (fontHeight(4) >> 2);
        graphics.setColor(themeColor(15));
        graphics.fillRect(0, 0, screenWidth, barHeight);
        int textY = screenHeight >> 6;
        int border = borderWidth >> 11;
        if (score >= 0) {
            // score is written right to left with a separator every three digits
            String separator = strings[41];
            int pos = scoreChars.length;
            // The sign is handled separately, although the caller only reaches this code when
            // score is 0 or more.
            int remaining = score > 0 ? score : -score;
            scoreChars[--pos] = (char) (48 + remaining % 10);
            int digits = 0;
            while ((remaining /= 10) > 0) {
                digits++;
                if (digits % 3 == 0) {
                    for (int k = separator.length() - 1; k >= 0; k--) {
                        scoreChars[--pos] = separator.charAt(k);
                    }
                }
                scoreChars[--pos] = (char) (48 + remaining % 10);
            }
            if (score < 0) {
                scoreChars[--pos] = '-';
            }
            graphics.setColor(0);
            drawText(4, new String(scoreChars, pos, scoreChars.length - pos), (screenWidth >> 4) + border, textY, 20);
        }
        if (!outOfStage) {
            drawImage(imageId(628), screenWidth - (screenWidth >> 4) - border, 0, 24, 0);
        }
        if (multiplayer) {
            String label = replaceToken(strings[88], new StringBuffer().append("").append(currentPlayer + 1).toString(), 1).toLowerCase();
            // If the full player label would not fit beside the widest expected score, it is
            // shortened to "P" plus the player number.
            int scoreWidth = textWidth(4, "9,999,999");
            if (textWidth(3, label) + ((screenWidth >> 4) + border + border) + scoreWidth > screenWidth) {
                label = new StringBuffer().append("P").append(currentPlayer + 1).toString();
            }
            graphics.setColor(0);
            drawText(3, label, screenWidth - 22 - (screenWidth >> 4) - border, 0, 24);
        }
    }

    private static void drawSideBorders() {
        if (borderWidth != 0) {
            int width = borderWidth >> 11;
            int image = 507;
            if (stageType == 3) {
                image = 1052;
            }
            if (stageType == 4) {
                image = 1251;
            }
            if (stageType == 2) {
                image = 1132;
            }
            if (stageType == 1) {
                image = 955;
            }
            tileImage(imageId(image), 0, 0, width, screenHeight);
            tileImage(imageId(image), screenWidth - width, 0, width, screenHeight);
            // A strip 3 pixels wide of image 508 is drawn at the inner edge of each border.
            tileImage(imageId(508), width, 0, 3, screenHeight);
            tileImage(imageId(508), screenWidth - width, 0, 3, screenHeight);
        }
    }

    private static void updateLayout() {
        int aspect = (screenWidth << 11) / screenHeight;
        viewWidthFx = screenWidth << 11;
        viewHeightFx = screenHeight << 11;
        // wide screens keep a narrower play area with borders at the sides
        if (aspect > 1638) {
            viewWidthFx = viewHeightFx * 80 / 100;
            borderWidth = (screenWidth << 11) - viewWidthFx >> 1;
        } else {
            borderWidth = 0;
        }
        scaleX = fixedDiv(viewWidthFx, worldWidth);
        scaleY = fixedDiv(viewHeightFx, worldHeight);
        playerSize = fixedMul(scaleX, playerSizeBase);
        hitWidth = fixedDiv(63488, scaleX);
        hitHeight = fixedDiv(94208, scaleY);
        // Full acceleration is reached when the pointer is 3/8 of the screen width from the
        // centre. A screen narrower than 8 pixels would make this divide by zero.
        touchAccelFactor = accelerationX / ((screenWidth >> 1) - (screenWidth >> 3));
        if (gameStarted && (gameShown || outOfStage)) {
            if (!outOfStage && !popupVisible) {
                layoutGame();
            }
            if (outOfStage) {
                layoutMenu();
                showPauseMenu();
            }
        } else if (menuActive && !menuHidden) {
            // The selected item id is saved before the menu is rebuilt, so the same item is
            // selected again after the layout changes.
            int selectedItem = menuHasSelection && menuSelection >= 0 ? menuItems[menuSelection] : 0;
            openMenu(currentMenuId());
            layoutMenu();
            selectMenuItem(selectedItem);
        }
        if (popupVisible) {
            switch (popupType) {
                case 1:
                    // Stepping the countdown back and then advancing it replays the current step
                    // under the new layout.
                    if (countdownStep < 4 && countdownActive) {
                        countdownStep--;
                        advanceCountdown();
                    }
                    return;
                case 2:
                    closePopup();
                    showMessage(strings[117], 1016, 118, (short) 2);
                    break;
                default:
                    break;
            }
        }
    }

    private static int toScreenX(int worldX) {
        // World x is scaled into the play area and shifted right past the left border, and only
        // then converted to whole pixels.
        return (fixedMul(worldX, scaleX) + borderWidth) >> 11;
    }

    private static int toScreenY(int worldY) {
        // World y grows upward, while screen y grows downward from the bottom edge.
        return screenHeight - (fixedMul(worldY, scaleY) >> 11);
    }

    private static void clearFlashFlags() {
        if (bonusFlash) {
            bonusFlash = false;
        }
        if (comboFlash) {
            comboFlash = false;
        }
    }
}
