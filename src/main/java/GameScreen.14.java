import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static String[] labels = new String[119];
    private static boolean[] buttonHeld = new boolean[132];
    private static boolean hintsEnabled;
    private static boolean leftHeld;

    private static int dirty = 0;
    private static int state;
    private static int bonus;
    private static int flags;
    private static boolean isFalling;
    private static boolean isGameOver;
    private static boolean paused;
    private static int clock;
    private static int cameraY;
    private static int cameraX2;
    private static int accelY;
    private static int maxX;
    private static int maxY;
    private static int leftBound;
    private static int boundX;
    private static boolean autoRun;
    private static boolean weaponFired = false;
    private static boolean autoSteer;
    private static int animFrame;
    private static int accumulator;
    private static int elapsedTicks;
    private static int frameCounter;
    private static int comboCount;
    private static int frameDelta;
    private static boolean menuOpen;
    private static int cameraTile;
    private static int cameraBase;
    private static boolean hasWon;
    private static short continuesLeft;
    private static boolean canContinue;
    private static boolean enemiesActive;
    private static int accumTime;
    private static int despawnDistance;
    public static int screenHeight;
    private static int[] highScores2;
    private static int resetMarker;
    private static int animTick;
    private static Player[] enemies;
    private static int difficultyLevel;
    private static boolean isTimed;
    private static int enemyCount;
    private static Coin[] coins;
    private static boolean soundEnabled;
    private static int coinHead;
    private static int coinTail;
    private static int[] colorTable;
    private static byte[] saveData2;
    private static boolean busy2;
    private static short[] randomTable;
    private static int coinHead2;
    private static int coinTail2;
    private static Block[] coins2;
    private static int minCoinY;
    private static int coinWidth;
    private static int flipDirection;
    private static int ringWidth;
    private static boolean autoFire;
    private static int activeObstacle;
    private static int spawnTimer;
    private static int ringHeight;
    private static int flashTimer;
    private static int bonusTimer2;
    private static int targetSpeed;
    private static boolean facingLeft;
    private static int targetX2;
    private static int lastState;
    private static int anchorIndex;
    private static int playerHeight;
    private static boolean flagA;
    private static boolean flagB;
    private static int boostSpeed;
    private static int bounceSpeed;
    private static int jumpSpeed;
    private static int groundY;
    private static int groundLevel;
    private static int cloudSpawnStart;
    private static int birdSpawnStart;
    private static int sunSpawnStart;
    private static int gravityY;
    private static int playerIndex;
    private static int particleIndex;
    private static int particleCount;
    private static int comboStep;
    private static int gravityX;
    private static int targetVelocity;
    private static int targetAltitude;
    private static int distanceTravelled;
    private static int targetY;
    private static int bonusScore;
    private static int distanceStep;
    private static boolean prevFacingLeft;
    private static int ammoType;
    private static int minVertSpeed;
    private static int altitude;
    private static int blinkTimer;
    private static boolean flagC;
    private static int targetTilt;
    private static boolean fastLayout;
    private static Particle[] particles;
    private static int grabX;
    private static int grabY;
    private static int ignoredSprite;
    private static int targetX;
    private static boolean downHeld;
    private static boolean optionEnabled;

    private static void updateWorld(int ticks) {

        // While busy2 is set the world is frozen: particles, camera and phase timers all stay as
        // they are.
        if (busy2) {
            return;
        }
        // Every update advances the simulation by the same fixed step of 11, whatever the ticks
        // argument is.
        int step = 11;

        for (int index = 0; index < particleCount; index++) {
            // The particle at playerIndex is not integrated here, so its position is left to other
            // code.
            if (index != playerIndex) {
                particles[index].a += mulFixed(step, particles[index].c);
                particles[index].d += mulFixed(step, particles[index].e);
                particles[index].b += mulFixed(step, particles[index].d);
            }
        }
        particleIndex += step;
        // Drop particles that left the visible area, compacting the array
        for (int index = particleCount - 1; index >= 0; index--) {
            // A particle is kept only while its b offset from cameraBase is between 0 and
            // despawnDistance and its a is between 0 and groundY.
            if (!(particles[index].b - cameraBase <= despawnDistance
                    && particles[index].b - cameraBase >= 0
                    && particles[index].a <= groundY)
                    || particles[index].a < 0) {
                for (int shift = index; shift < particleCount - 1; shift++) {
                    particles[shift].a = particles[shift + 1].a;
                    particles[shift].b = particles[shift + 1].b;
                    particles[shift].c = particles[shift + 1].c;
                    particles[shift].d = particles[shift + 1].d;
                }
                particleCount--;
            }
        }
        // This branch runs only while bit 0x10000 or bit 0x400 is set and none of the bits in
        // 0xc300 is set. Every other state takes the normal movement path in the else branch.
        if ((flags & 0x10400) != 0 && (flags & 0xc300) == 0) {
            // The vertical speed never falls below minVertSpeed, so falling speed has a fixed cap.
            if ((cameraY += mulFixed(accelY, step)) < minVertSpeed) {
                cameraY = minVertSpeed;
            }
            altitude += mulFixed(cameraY, step);
            if ((flags & 0x10000) != 0 && elapsedTicks > 1269) {
                updateRound();
            }
            if ((flags & 0x400) != 0) {
                // After 1751 ticks in state 0x400 the game moves to state 0x10000. It also clears
                // the trajectory states 0x80, 0x8 and 0x40000 and bit 0x200000, and puts altitude
                // back on groundLevel.
                if (elapsedTicks > 1751) {
                    removeFlags(1024);
                    addFlags(65536);
                    removeFlags(128);
                    removeFlags(2097152);
                    removeFlags(8);
                    removeFlags(262144);
                    altitude = groundLevel;
                    bonus = 0;
                    return;
                }
                // This setup runs once per entry, because menuOpen stays true until resetGame3 or
                // restartLevel clears it.
                if (!menuOpen && !isGameOver) {
                    menuOpen = true;
                    drawHeader();
                    boolean flag = false;
                    autoFire = false;
                    bonus = -983040;
                }
                // Each update scrolls cameraBase back by 13200 and raises bonus by the same
                // amount, capped at limit below.
                cameraBase -= 13200;
                bonus += 13200;
                // This converts screenHeight into the same units as bonus. The shift by 11 matches
                // the 11-bit scale used elsewhere, where cameraTile = cameraBase >> 11.
                int limit = divFixed(screenHeight << 11, gravityY);
                if (bonus > limit) {
                    bonus = limit;
                }
                return;
            }
        } else {
            // Sprites are updated before the player moves, so the collision checks below see their
            // positions for this step.
            updateSprites(step);
            if ((cameraY += mulFixed(accelY, step)) < minVertSpeed) {
                cameraY = minVertSpeed;
            }
            // When the player drops below altitude 0 in a free state and nothing was hit, the
            // player has fallen: state 0x400 starts and both buffers are trimmed.
            if ((altitude += mulFixed(cameraY, step)) < 0
                    && ((flags & 0x10c300) == 0 && !(checkCollisions()))) {
                playSoundSlot(7, 128, 1);
                incrementStat(16);
                addFlags(1024);
                // This moves the block ring's head past every entry that is already below the
                // camera. The index wraps at the ring size of 120.
                while (coinHead2 != coinTail2 && coins2[coinHead2].b - cameraBase < 0) {
                    if (++coinHead2 >= 120) {
                        coinHead2 -= 120;
                    }
                }
                // Coins are kept until they are a full despawnDistance below the camera, which is
                // more slack than blocks get. The index wraps at 30.
                while (coinHead != coinTail && coins[coinHead].d - cameraBase < -despawnDistance) {
                    if (++coinHead >= 30) {
                        coinHead -= 30;
                    }
                }
                return;
            }
            int drop = 0;
            // The player never rises above groundLevel on screen. Any excess scrolls the world
            // instead, and drop carries that scroll into the trajectory updates below so they stay
            // in the same frame.
            if (altitude > groundLevel) {
                drop = altitude - groundLevel;
                cameraBase += drop;
                altitude = groundLevel;
                cameraTile = cameraBase >> 11;
            }
            // States 0x1, 0x2, 0x4 and 0x8 form a chain. Each of the first three moves on to the
            // next after 2048 ticks and changes the vertical acceleration. State 0x8 ends when its
            // trajectory drops below 0.
            if ((flags & 1) != 0 && elapsedTicks > 2048) {
                removeFlags(1);
                addFlags(2);
                accelY = 0;
            }
            if ((flags & 0x2) != 0 && elapsedTicks > 2048) {
                removeFlags(2);
                addFlags(4);
                accelY = -884736;
            }
            if ((flags & 0x4) != 0 && elapsedTicks > 2048) {
                removeFlags(4);
                addFlags(8);
                // The starting tilt lies on the side the player is facing, and the spin speed runs
                // the other way, so the tilt swings back across the player.
                accelY = -jumpSpeed;
                prevFacingLeft = facingLeft;
                int unusedX = 62464;
                int offsetX = divFixed(62464, gravityX);
                if (facingLeft) {
                    targetTilt = ammoType + offsetX;
                } else {
                    targetTilt = ammoType - offsetX;
                }
                int unusedY = -83968;
                int offsetY = divFixed(-83968, gravityY);
                targetAltitude = altitude - offsetY;
                targetY = cameraY;
                targetVelocity = -3686400;
                prevFacingLeft = facingLeft;
                if (!facingLeft) {
                    targetX2 = -46080;
                    targetSpeed = 46080;
                } else {
                    targetX2 = 46080;
                    targetSpeed = -46080;
                }
            }
            if ((flags & 0x8) != 0) {
                // The trajectory's fall speed is capped at -614400, just as minVertSpeed caps the
                // player's.
                if ((targetY += mulFixed(targetVelocity, step)) < -614400) {
                    targetY = -614400;
                }
                // Subtracting drop keeps the trajectory fixed in world space while the camera
                // scrolls up.
                if ((targetAltitude += mulFixed(targetY, step) - drop) < 0) {
                    removeFlags(8);
                }
                targetX2 += mulFixed(targetSpeed, step);
                targetTilt += mulFixed(targetX2, step);
            }
            // States 0x10, 0x20 and 0x40 follow the same chain pattern as states 1, 2 and 4. Their
            // thresholds come from cloudSpawnStart, birdSpawnStart and sunSpawnStart, and the
            // chain ends in trajectory state 0x80.
            if ((flags & 0x10) != 0 && elapsedTicks > cloudSpawnStart) {
                removeFlags(16);
                addFlags(32);
                accelY = 0;
            }
            if ((flags & 0x20) != 0 && elapsedTicks > birdSpawnStart) {
                removeFlags(32);
                addFlags(64);
                accelY = -737280;
            }
            if ((flags & 0x40) != 0 && elapsedTicks > sunSpawnStart) {
                removeFlags(64);
                addFlags(128);
                accelY = -jumpSpeed;
                prevFacingLeft = facingLeft;
                int offsetX = divFixed(14336, gravityX);
                if (facingLeft) {
                    targetTilt = ammoType + offsetX;
                    targetX2 = -368640;
                    targetSpeed = 368640;
                } else {
                    targetTilt = ammoType - offsetX;
                    targetX2 = 368640;
                    targetSpeed = -368640;
                }
                int unusedX = -83968;
                int offsetY = divFixed(-83968, gravityY);
                targetAltitude = altitude - offsetY;
                targetY = cameraY + 245760;
                targetVelocity = -3686400;
            }
            if ((flags & 0x80) != 0) {
                if ((targetY += mulFixed(targetVelocity, step)) < -614400) {
                    targetY = -614400;
                }
                if ((targetAltitude += mulFixed(targetY, step) - drop) < 0) {
                    removeFlags(128);
                }
                targetX2 += mulFixed(targetSpeed, step);
                targetTilt += mulFixed(targetX2, step);
            }
            // State 0x40000 uses the same trajectory integration as states 0x8 and 0x80. It is
            // never entered within this method.
            if ((flags & 0x40000) != 0) {
                if ((targetY += mulFixed(targetVelocity, step)) < -614400) {
                    targetY = -614400;
                }
                if ((targetAltitude += mulFixed(targetY, step) - drop) < 0) {
                    removeFlags(262144);
                }
                targetX2 += mulFixed(targetSpeed, step);
                targetTilt += mulFixed(targetX2, step);
            }
            // State 0x1000 becomes 0x2000 once distanceStep passes 8533. State 0x2000 clears
            // itself once distanceStep passes 4096.
            if ((flags & 0x1000) != 0 && distanceStep > 8533) {
                removeFlags(4096);
                addFlags(8192);
            }
            if ((flags & 0x2000) != 0 && distanceStep > 4096) {
                removeFlags(8192);
            }
            if ((flags & 0x100) != 0) {
                // The grab (state 0x100) lasts 409 ticks and then becomes state 0x200.
                if (elapsedTicks > 409) {
                    removeFlags(256);
                    addFlags(512);
                } else {
                    int offset = 16384;
                    if (facingLeft) {
                        offset = -16384;
                    }
                    // This moves the player in a straight line from the grab point to the
                    // obstacle, plus an offset of 16384 on the facing side. For example, with dx =
                    // 4096 at tick 204, stepX = 204 * 4096 / 409 = 2042, about half of dx.
                    int dx = grabX - coins[activeObstacle].c + offset;
                    // The multiplication happens before the division to keep precision in integer
                    // math. It can overflow if dx grows past about 5.2 million, since the product
                    // tops out at 409 * dx.
                    int stepX = elapsedTicks * dx / 409;
                    ammoType = grabX - stepX;
                    int platformY = coins[activeObstacle].d - cameraBase - (playerHeight >> 1);
                    int dy = grabY - platformY;
                    int stepY = elapsedTicks * dy / 409;
                    altitude = grabY - stepY;
                }
            }
            if ((flags & 0x4000) != 0) {
                // State 0x4000 runs the same interpolation over 819 ticks. Its vertical part is
                // worked out in screen coordinates into targetX instead of altitude.
                if (elapsedTicks > 819) {
                    removeFlags(16384);
                    addFlags(32768);
                } else {
                    int offset = 16384;
                    if (facingLeft) {
                        offset = -16384;
                    }
                    int dx = grabX - coins[activeObstacle].c + offset;
                    int stepX = elapsedTicks * dx / 819;
                    ammoType = grabX - stepX;
                    int platformY = toScreenY(coins[activeObstacle].d - cameraBase) - (45 - getTypeOffset(6)) + 34;
                    int dy = toScreenY(grabY);
                    targetX = dy + elapsedTicks * (platformY - dy) / 819;
                }
            }
            // States 0x8000 and 0x200 hold the player still for 1000 ticks and then end the round.
            if ((flags & 0x8200) != 0) {
                if (elapsedTicks > 1000) {
                    updateRound();
                    return;
                }
                cameraX2 = 0;
                cameraY = 0;
            }
        }
    }

    private static boolean checkCollisions() {
        // No collisions are reported while busy2 is set or while any of the states in 0x18e00 is
        // active.
        if (busy2 || ((flags & 0x18e00) != 0)) {
            return false;
        }
        // Coins live in a circular buffer of 30 entries
        for (int scan = coinHead; scan < coinTail + 30; scan++) {
            int coinIndex;
            if (coinHead < coinTail) {
                coinIndex = scan;
            } else if (scan < 30) {
                coinIndex = scan;
            } else {
                coinIndex = scan - 30;
            }
            // coinTail is one past the last live entry, so reaching it ends the scan. When head
            // equals tail the ring is empty and the loop ends at once.
            if (coinIndex == coinTail) {
                break;
            }
            int coinFlags = coins[coinIndex].c;
            int localY = coins[coinIndex].d - cameraBase;
            // Type 4 can be grabbed only when none of the states in 0x100177 is active. On a hit
            // it starts state 0x100 and records the grab point for the interpolation in
            // updateWorld.
            if (coins[coinIndex].a == 4 && (flags & 0x100177) == 0) {
                int left = coinFlags - divFixed(44032, gravityX) - (leftBound >> 1);
                int right = coinFlags + divFixed(44032, gravityX) + (leftBound >> 1);
                int top = localY - divFixed(44032, gravityY) - playerHeight;
                int bottom = localY + divFixed(44032, gravityY);
                if (ammoType >= left && ammoType <= right && altitude >= top && altitude <= bottom) {
                    grabX = ammoType;
                    grabY = altitude;
                    addFlags(256);
                    incrementStat(19);
                    activeObstacle = coinIndex;
                    flipDirection = 0;
                    accelY = 0;
                    cameraX2 = 0;
                    // Setting cameraY this way lines the vertical speed up with the gap to the
                    // obstacle's centre.
                    cameraY = -(altitude + cameraBase + (playerHeight >> 1) - coins[coinIndex].d);
                    clearFlags();
                    playSoundSlot(5, 128, 1);
                }
            } else {
                int halfW;
                int halfH;
                switch (coins[coinIndex].a) {
                    case 5:
                        halfW = divFixed(79872, gravityX);
                        halfH = divFixed(34816, gravityY);
                        localY += divFixed(126976, gravityY);
                        break;
                    case 7:
                        halfW = divFixed(55296, gravityX);
                        halfH = divFixed(50176, gravityY);
                        break;
                    case 8:
                        halfW = divFixed(47104, gravityX);
                        halfH = divFixed(35840, gravityY);
                        break;
                    case 9:
                        halfW = divFixed(37888, gravityX);
                        halfH = divFixed(50176, gravityY);
                        break;
                    case 10:
                        halfW = divFixed(82944, gravityX);
                        halfH = divFixed(47104, gravityY);
                        break;
                    case 11:
                    case 30:
                        halfW = divFixed(86016, gravityX);
                        halfH = divFixed(62464, gravityY);
                        break;
                    case 22:
                        halfW = divFixed(67584, gravityX);
                        halfH = divFixed(92160, gravityY);
                        break;
                    case 26:
                        halfW = divFixed(93184, gravityX);
                        halfH = divFixed(31744, gravityY);
                        localY += halfH;
                        break;
                    default:
                        continue;
                }
                // The hit box is shrunk by 1/16 of its size so that touching the edge does not
                // count. For example, a halfW of 1600 gives 1600 - 100 = 1500.
                int boxW = halfW - (halfW >> 4);
                int boxH = halfH - (halfH >> 4);
                if (findPlatformAt(coinFlags, localY, boxW << 1, boxH << 1)) {
                    boolean firstHit = false;
                    // ignoredSprite makes sure each obstacle is counted only once per contact,
                    // until a different obstacle is hit.
                    if (ignoredSprite != coinIndex) {
                        ignoredSprite = coinIndex;
                        firstHit = true;
                    }
                    if (coins[coinIndex].a != 11 && firstHit) {
                        clearFlags();
                        if (coins[coinIndex].a != 5) {
                            incrementStat(6);
                            if (difficultyLevel == 1) {}
                        } else {
                            incrementStat(8);
                        }
                    }
                } else if ((flags & 0x70) != 0) {
                    int reach = boxH + divFixed(77824, gravityY);
                    if (ammoType >= coinFlags - boxW && ammoType <= coinFlags + boxW
                            && altitude >= localY - reach - (playerHeight >> 1)
                            && altitude <= localY + reach - (playerHeight >> 1)
                            && coins[coinIndex].e >= 0) {
                        coins[coinIndex].a = 32;
                        clearFlags();
                    }
                } else if ((flags & 0x100007) == 0) {
                    // Type 5 uses a larger box measured from its original position, which undoes
                    // the shift applied in its case above.
                    if (coins[coinIndex].a == 5) {
                        localY = coins[coinIndex].d - cameraBase;
                        boxW = divFixed(82944, gravityX);
                        boxH = divFixed(126976, gravityY);
                    }
                    int reach = boxW + (leftBound >> 1);
                    if (ammoType >= coinFlags - reach && ammoType <= coinFlags + reach
                            && altitude >= localY - boxH - (playerHeight >> 1)
                            && altitude <= localY + boxH - (playerHeight >> 1)
                            && coins[coinIndex].e >= 0) {
                        // Coming up from below or at rest either bounces off (state 0x800, with
                        // the direction reversed) or grabs a type 5 (state 0x4000). Falling onto
                        // the obstacle instead knocks it away and throws the player upward.
                        if (cameraY >= 0 && (flags & 0x3000) == 0) {
                            if (coins[coinIndex].a != 5) {
                                addFlags(2048);
                                cameraY = 0;
                                flipDirection = -flipDirection;
                                clearFlags();
                                incrementStat(17);
                            } else {
                                if ((flags & 0x4000) == 0) {
                                    incrementStat(18);
                                }
                                addFlags(16384);
                                clearFlags();
                                playSoundSlot(17, 128, 1);
                                grabX = ammoType;
                                grabY = altitude;
                                activeObstacle = coinIndex;
                                cameraX2 = 0;
                                cameraY = 0;
                                flipDirection = 0;
                                accelY = 0;
                            }
                        } else if (cameraY < 0) {
                            coins[coinIndex].e = -1105920;
                            cameraY = 1433600;
                            clearFlags();
                            if (coins[coinIndex].a == 5) {
                                incrementStat(9);
                            } else {
                                incrementStat(7);
                            }
                        }
                    } else if (coins[coinIndex].d - cameraBase < (despawnDistance << 2) - despawnDistance >> 1
                            && coins[coinIndex].d - cameraBase > 0 && coins[coinIndex].a != 4 && coins[coinIndex].a != 32) {
                        if (coins[coinIndex].a == 5 && !flagB) {
                            flagB = true;
                        }
                        if (coins[coinIndex].a != 5 && !flagA) {
                            flagA = true;
                        }
                    }
                }
            }
        }
        // Blocks live in a circular buffer of 120 entries
        int blockIndex;
        // The block ring is walked the same way as the coin ring, but it wraps at 120.
        for (int scan = coinHead2; scan < coinTail2 + 120; scan++) {
            if (coinHead2 < coinTail2) {
                blockIndex = scan;
            } else if (scan < 120) {
                blockIndex = scan;
            } else {
                blockIndex = scan - 120;
            }
            if (blockIndex != coinTail2) {
                int blockX = coins2[blockIndex].a;
                int blockY = coins2[blockIndex].b - cameraBase;
                int blockFlags = coins2[blockIndex].c;
                int gapOffset;
                // The landing band starts below the block by the larger of the scaled gap and
                // minCoinY.
                int edgeLow = blockY - (((gapOffset = divFixed(30720, gravityY)) > minCoinY) ? gapOffset : minCoinY);
                int leftEdge = blockX - (coinWidth >> 1) - (leftBound >> 1);
                int rightEdge = blockX + (coinWidth >> 1) + (leftBound >> 1);
                if ((blockFlags & 8) != 0) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(17408, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(17408, gravityX) + (leftBound >> 1);
                    int hitMinY = edgeLow;
                    int hitMaxY = blockY + divFixed(26624, gravityY);
                    if (cameraY < 0 && ammoType >= hitMinX && ammoType <= hitMaxX
                            && altitude >= hitMinY && altitude <= hitMaxY) {
                        altitude = blockY + divFixed(55296, gravityY);
                        cameraY = boostSpeed;
                        accelY = -jumpSpeed;
                        // -9 clears bit 8, so the block cannot be used again. Bit 64 is set at the
                        // same moment.
                        coins2[blockIndex].c &= -9;
                        coins2[blockIndex].c |= 64;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 1048576) != 0) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(27648, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(27648, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(43008, gravityY);
                    if (cameraY < 0 && ammoType >= hitMinX && ammoType <= hitMaxX
                            && altitude >= hitMinY && altitude <= hitMaxY) {
                        altitude = blockY + divFixed(6144, gravityY);
                        cameraY = boostSpeed;
                        accelY = -jumpSpeed;
                        coins2[blockIndex].c &= -1048577;
                        flags |= 131072;
                        comboStep = 4;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 2097152) != 0) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(36864, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(36864, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(36864, gravityY);
                    if (cameraY < 0 && ammoType >= hitMinX && ammoType <= hitMaxX
                            && altitude >= hitMinY && altitude <= hitMaxY) {
                        altitude = blockY + divFixed(18432, gravityY);
                        cameraY = 2048000;
                        accelY = -jumpSpeed;
                        coins2[blockIndex].f = 1;
                        coins2[blockIndex].d = 0;
                        flags |= 524288;
                        prevFacingLeft = facingLeft;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 0x400000) != 0 && ((flags & 0x77) == 0)) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(71680, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(71680, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(212992, gravityY);
                    if (ammoType >= hitMinX && ammoType <= hitMaxX && altitude >= hitMinY && altitude <= hitMaxY) {
                        altitude = blockY;
                        ammoType = blockX;
                        cameraY = 0;
                        accelY = 1253376;
                        coins2[blockIndex].d = 0;
                        addFlags(1048576);
                        // The masks clear bits 0x3000 and 0x10C00 from flags.
                        flags = (flags &= -12289) & -68609;
                        coins2[blockIndex].c &= -4194305;
                        return true;
                    }
                } else if ((blockFlags & 0x10) != 0 && ((flags & 0x100077) == 0)) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(24576, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(24576, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(73728, gravityY);
                    if (ammoType >= hitMinX && ammoType <= hitMaxX && altitude >= hitMinY && altitude <= hitMaxY) {
                        cameraY = 1105920;
                        accelY = 1253376;
                        coins2[blockIndex].c &= -17;
                        addFlags(1);
                        incrementStat(14);
                        return true;
                    }
                } else if ((blockFlags & 32) != 0 && ((flags & 0x100077) == 0)) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(32768, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(32768, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(55296, gravityY);
                    if (ammoType >= hitMinX && ammoType <= hitMaxX && altitude >= hitMinY && altitude <= hitMaxY) {
                        coins2[blockIndex].c &= -33;
                        addFlags(16);
                        incrementStat(15);
                        if (cameraY > 0) {
                            // While already rising, accelY is set so that speed rises from cameraY
                            // toward 1228800.
                            accelY = divFixed(1228800 - cameraY, 2730);
                        } else {
                            cameraY = 245760;
                            accelY = 737280;
                        }
                    }
                } else if ((blockFlags & 128) != 0 && ((flags & 1048576) == 0)) {
                    int hitMinX = blockX + coins2[blockIndex].f - divFixed(36864, gravityX) - (leftBound >> 1);
                    int hitMaxX = blockX + coins2[blockIndex].f + divFixed(36864, gravityX) + (leftBound >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(71680, gravityY);
                    if (ammoType >= hitMinX && ammoType <= hitMaxX && altitude >= hitMinY && altitude <= hitMaxY) {
                        coins2[blockIndex].c &= -129;
                        addFlags(4096);
                    }
                }
                // In state 0x20000 (combo bounce), the landing band is moved down so the bounce
                // catches the player sooner.
                if ((flags & 131072) != 0) {
                    int drop = divFixed(28672, gravityY);
                    edgeLow += drop;
                    blockY += drop;
                }
                // Blocks with a value of 67108868 or less can be landed on only while falling, and
                // only inside the band between edgeLow and the block top.
                if (blockFlags <= 67108868 && cameraY < 0 && ammoType >= leftEdge && ammoType <= rightEdge
                        && altitude >= edgeLow && altitude <= blockY) {
                    if (blockFlags < 67108864) {
                        if ((flags & 131072) != 0) {
                            altitude = blockY - divFixed(20480, gravityY);
                            cameraY = boostSpeed;
                            // Each combo bounce uses up one of the comboStep count of 4 set by the
                            // spring block.
                            comboStep--;
                        } else {
                            altitude = blockY - divFixed(10240, gravityY);
                            cameraY = bounceSpeed;
                            // A block whose value is exactly 2 is replaced by 1073741824 after one
                            // bounce. That value is above the landing limit, so the block cannot
                            // be landed on again.
                            if (blockFlags == 2) {
                                coins2[blockIndex].c = 1073741824;
                            }
                        }
                        accelY = -jumpSpeed;
                        incrementStat(10);
                        return true;
                    }
                    // Blocks between 67108864 and 67108868 bounce nothing. Instead they are
                    // changed to 134217728, keeping only bit 4, and get the current clock as a
                    // timestamp.
                    int keep = coins2[blockIndex].c & 4;
                    coins2[blockIndex].c = 134217728 | keep;
                    coins2[blockIndex].d = clock;
                }
            }
        }
        return false;
    }

    private static void readSaveFlag() {
        // Only the exact byte value 1 enables continuing. Any other byte turns it off.
        canContinue = saveData2[6] == 1;
    }

    private static void showHelp() {
        String message;
        // Each call uses up one continue and shows the next message. The fourth call resets the
        // game and turns continuing off.
        if (++continuesLeft == 1) {
            message = new StringBuffer().append(labels[112]).append("\n").append(labels[114]).toString();
        } else if (continuesLeft == 2) {
            message = labels[113];
        } else if (continuesLeft == 3) {
            message = labels[115];
        } else {
            resetGame();
            canContinue = false;
            return;
        }
        showMessage(message, 1010, 116, (short) 1);
    }

    private static void resetGame3() {
        resetBricks();
        resetSpriteQueue();
        hasWon = false;
        cameraBase = 0;
        cameraTile = 0;
        autoSteer = false;
        isFalling = false;
        resetObstacles();
        accumTime = 0;
        resetParticles();
        flagA = false;
        flagB = false;
        // The mode is read from saveData2[7]. Timed play applies to every mode except 1 and 3, and
        // automatic running to every mode except 1, 3 and 4.
        if ((difficultyLevel = saveData2[7]) != 1 && difficultyLevel != 3) {
            isTimed = true;
        } else {
            isTimed = false;
        }
        if (difficultyLevel != 4 && difficultyLevel != 3 && difficultyLevel != 1) {
            autoRun = true;
        } else {
            autoRun = false;
        }
        enemiesActive = true;
        animTick = 0;
        switch (difficultyLevel) {
            case 1:
                for (int index = 0; index < 60; index++) {
                    initParticle(index);
                    // Each entry starts at a random height within one screen above cameraBase, in
                    // the same scaled units as the camera.
                    int offset = divFixed(nextRandom() % screenHeight << 11, gravityY);
                    enemies[index].b = offset + cameraBase;
                }
                break;
            case 3:
                enemyCount = 0;
                for (int index = 0; index < enemyCount; index++) {
                    initSprite(index);
                    int offset = divFixed(nextRandom() % screenHeight << 11, gravityY);
                    enemies[index].b = offset + cameraBase;
                }
                break;
            case 4:
                initPlayer();
                break;
            default:
                enemiesActive = false;
                break;
        }
        // The high-score slot and resetMarker are reset only for a live game with a loaded table.
        if (!isGameOver && highScores2 != null) {
            highScores2[12] = 0;
            resetMarker = clock;
        }
        menuOpen = false;
    }

    private static void restartLevel() {
        resetGame3();
        // busy2 is cleared only after resetGame3 has rebuilt the world, so updateWorld and
        // checkCollisions never run on half-reset state.
        busy2 = false;
        menuOpen = false;
        bonus = 0;
        resetInput();
        if (soundEnabled) {
            openAccelerometer();
        }
    }
}
