import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static boolean paused;
    private static boolean gameOver;
    private static boolean menuOpen2;
    private static boolean inputLocked;
    public static int elapsedMillis;

    private static String[] labels = new String[119];
    private static boolean dirty2 = false;
    private static int lastKey = -1;
    private static int[] keyQueue = new int[20];
    private static boolean[] buttonHeld = new boolean[128 + 4];
    private static boolean[] keyQueuePressed = new boolean[keyQueue.length];
    private static int dirty = 0;
    private static int curSel = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static Graphics graphics2;
    private static boolean dirty3 = false;

    private static int clock;
    private static boolean needsRepaint;
    private static int distance;
    private static SensorConnection accelConnection;
    private static int blinkTimer;
    private static boolean soundEnabled;
    private static int menuScroll;
    private static boolean fastLayout;
    private static boolean leftHeld;
    private static boolean hintsEnabled;
    private static boolean firstFrame;
    private static int dragStartX;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen canvasListener;
    private static boolean downHeld;
    private static int flashTimer;
    private static int bonusTimer2;

    private static int frameTime;
    private static int pointerX;
    private static int pointerY;
    private static int pointerDragX;
    private static int[] slotValues = new int[4];
    private static byte[] saveData2;
    private static byte[] buttonData;
    private static short[] flagTable;
    private static boolean lostLife;
    private static boolean confirmMode;
    private static boolean hasSelection;
    private static boolean finished;
    private static int focusedIndex;
    private static int[] columnOffsets = new int[5];
    private static int selectedSlot;
    private static int lastState;
    private static int scrollOffset;
    private static boolean drawPending;
    private static boolean autoFire;
    private static ButtonDef[] buttons;
    private static int spawnTimer;
    private static boolean blinkState;
    private static int coinCount;
    private static int dragStartX2;
    private static int dragStartY;
    private static int cursorX;
    private static int barLeft;
    private static boolean changed;
    private static boolean actionTaken;
    private static int minX;
    private static int actionCount;
    private static Actor[] elements;
    private static int[] drawOrder;
    private static int currentIndex;
    private static boolean busy;
    private static boolean locked;
    private static int bonusScore;
    private static boolean isDrawn;
    public static int screenWidth;
    public static int screenHeight;

    private static int cameraX;
    private static int accum;
    private static int cameraZoom;
    private static int modifierMask;
    private static boolean clickHeld;
    private static int clickStartX;
    private static int clickStartY;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int camX;
    private static int camY;
    private static int animFrame;
    private static int boxStyle;
    private static int messageX;
    private static int messageY;
    private static int messageId;
    private static boolean levelEnded;
    private static short messageType;
    private static int enemyMode;
    private static int cardY;
    private static short[] glyphIndex;

    private static int[] colorTable;
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static byte[] resourceBuffer = new byte[64814];
    private static int animTick2 = 0;
    private static int frameStep = 0;
    private static int frameDelay = 100;
    private static Particle2[] enemies;
    private static boolean enemiesActive;
    private static int animTick;
    private static int flipDirection;
    private static int altitude;
    private static int flags;
    private static boolean isGameOver;
    private static boolean confirmed;
    private static int animationTicks;
    private static Object[] objectPool;
    private static int baseY;
    private static int cameraLeft;
    private static int cameraBase;
    private static int cameraTile;
    private static boolean menuOpen;
    private static boolean busy2;
    private static boolean timingActive;
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int scale;
    private static boolean autoSteer;

    /**
     * Drains the key events queued since the last call, in arrival order, then empties the queue
     * by setting dirty to 0. Entries 0 to dirty-1 of keyQueue and keyQueuePressed belong together:
     * a true flag is a press, a false flag a release. Every queued key code must lie in 0..131,
     * because it indexes buttonHeld directly.
     */
    private static void handleInput() {
        if (dirty2) {
            dirty2 = false;
        }
        for (int _queueIndex = 0; _queueIndex < dirty; _queueIndex++) {
            int _currentKeyCode = keyQueue[_queueIndex];
            if (keyQueuePressed[_queueIndex]) {
                // The press is recorded before any handling, so a later release of this key gets
                // past the buttonHeld check in the release branch.
                buttonHeld[_currentKeyCode] = true;
                if (modifierMask != 0) {
                    if (modifierMask == 0) {
                        continue;
                    }
                    // Set when a modifier combination has consumed the key. The continue below
                    // then skips all normal press handling for it.
                    boolean _flagGuard = false;
                    if ((modifierMask & 1) == 1) {
                        if (matchesKey(_currentKeyCode, 262174)) {
                            stepLineOnKey(4);
                            _flagGuard = true;
                        } else if (matchesKey(_currentKeyCode, 262178)) {
                            stepLineOnKey(2);
                            _flagGuard = true;
                        }
                    }
                    if ((!_flagGuard) && ((modifierMask & 2) == 2)
                            && matchesKey(_currentKeyCode, 57)) {
                        clickHeld = false;
                        // The comparisons are strict, so a pointer exactly on the box edge does
                        // not count as inside. A drag is armed only away from touch zones 2 and 3,
                        // but the start position is recorded for any point inside the box.
                        if ((pointerX > boxX)
                                && (pointerY > boxY)
                                && (pointerX < boxX + boxW)
                                && (pointerY < boxY + boxH)) {
                            if (!isTouchInZone(3) && !isTouchInZone(2)) {
                                clickHeld = true;
                            }
                            clickStartX = scrollOffset;
                            clickStartY = pointerY;
                        }
                    }
                    if (_flagGuard) {
                        continue;
                    }
                }
                changed = false;
                actionTaken = false;
                if (matchesKey(_currentKeyCode, 57)) {
                    beginDrag();
                } else if (!locked) {
                    dragStartX2 = _currentKeyCode;
                    dragStartY = 0;
                    cursorX = clock;
                    handleKeyInput(_currentKeyCode);
                }
                // The default handling runs only when nothing above marked the key as changed, or
                // when no element is current and no action was taken.
                if (!changed || ((currentIndex == -1) && !actionTaken)) {
                    if (!fastLayout) {
                        if (!downHeld) {
                            // variantCode is the column value of the selected slot, and 0 when the
                            // game is not finished or no slot is selected.
                            int variantCode = finished
                                    && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                                    : 0;
                            if (matchesKey(_currentKeyCode, 131117)
                                    && !levelEnded) {
                                if ((variantCode != 2) && (variantCode != 15)) {
                                    handleBack();
                                } else if (!fastLayout
                                        && soundEnabled) {
                                    downHeld = true;
                                }
                            }
                            if ((variantCode == 0)
                                    && matchesKey(_currentKeyCode, 262152)) {
                                stepWidgetBack(18);
                            }
                            if ((variantCode == 0)
                                    && matchesKey(_currentKeyCode, 262156)) {
                                stepWidgetForward(18);
                            }
                            applyTurn(_currentKeyCode, variantCode);
                            if (!confirmMode) {
                                if (levelEnded) {
                                    if (hasSelection && matchesKey(_currentKeyCode, 524335)) {
                                        levelEnded = false;
                                        resumeGame();
                                        resetKeyQueue();
                                    }
                                } else {
                                    switch (lastState) {
                                    case 1:
                                        handleKeyEvent(_currentKeyCode,
                                                finished && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                                                        : 0);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (busy2 && matchesKey(_currentKeyCode, 57)) {
                            applyTurn(_currentKeyCode, 14);
                        }
                        if (!busy2 && !confirmed && !lostLife) {
                            if (matchesKey(_currentKeyCode, 131100)
                                    && !busy2) {
                                advanceLevel();
                            }
                            if (matchesKey(_currentKeyCode, 327703)
                                    && !busy2) {
                                setBoostMode(false);
                            }
                            if (matchesKey(_currentKeyCode, 57)) {
                                // top-right corner button
                                if ((pointerY < 52)
                                        && (pointerX > screenWidth - 44 - (screenWidth >> 4) - (cameraLeft >> 11)
                                                && pointerX < screenWidth - (cameraLeft >> 11))) {
                                    advanceLevel();
                                    resetKeyQueue();
                                } else if ((saveData2[2] != 0)
                                        || !(pointerY > toScreenY(altitude))) {
                                    setBoostMode(true);
                                } else {
                                    // The steer amount is the pointer's offset from the screen
                                    // centre times scale, so it is negative left of centre and
                                    // positive right of it.
                                    flipDirection = (pointerX - (screenWidth >> 1))
                                            * scale;
                                    autoSteer = true;
                                }
                            }
                        }
                    }
                }
            } else if (buttonHeld[_currentKeyCode]) {
                buttonHeld[_currentKeyCode] = false;
                changed = false;
                if (matchesKey(_currentKeyCode, 57)) {
                    endDrag();
                } else if (!locked && !busy && (actionCount > 0)) {
                    boolean _anyLeftHeld = false;
                    // Only the first spawnTimer entries of buttons are checked. More than one
                    // binding can fire for the same key.
                    for (int _buttonIndex = 0; _buttonIndex < spawnTimer; _buttonIndex++) {
                        if (matchesKey(_currentKeyCode,
                                buttons[_buttonIndex].keyBinding)) {
                            runSpriteAction(remapIndex(buttons[_buttonIndex].targetId),
                                    buttons[_buttonIndex].action, 1);
                            _anyLeftHeld = true;
                        }
                    }
                    if (_anyLeftHeld) {
                        changed = true;
                    } else if (autoFire
                            && currentIndex != -1) {
                        if (matchesKey(_currentKeyCode, 458768)) {
                            runSpriteAction(currentIndex, 0, 1);
                        } else if ((currentIndex != -1)
                                && (elements[currentIndex].type == 1)) {
                            if (matchesKey(_currentKeyCode, 262152)) {
                                runSpriteAction(currentIndex, 1, 1);
                            } else if (matchesKey(_currentKeyCode, 262156)) {
                                runSpriteAction(currentIndex, 2, 1);
                            }
                        }
                    }
                }
                if (!changed || (currentIndex == -1)) {
                    if (!fastLayout) {
                        int variantCode = finished
                                && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                                : 0;
                        if (matchesKey(_currentKeyCode, 458768)) {
                            if (variantCode == 11) {
                                acceptPrompt();
                            }
                            if (variantCode == 12) {
                                acceptSettings();
                            }
                        }
                    } else {
                        // Here the raw key code is used, not the slot's column value.
                        int variantCode = _currentKeyCode;
                        if (!busy2 && !confirmed) {
                            if (lostLife) {
                                switch (messageType) {
                                case 1:
                                    if (matchesKey(variantCode, 458768)) {
                                        closeMessage();
                                    }
                                    break;
                                case 2:
                                    if (matchesKey(variantCode, 458768)
                                            || matchesKey(variantCode, 327703)) {
                                        resetGame();
                                        updateRound();
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else if (matchesKey(variantCode, 57)) {
                                // Releasing the pointer key stops the steering that was started on
                                // press.
                                flipDirection = 0;
                                autoSteer = false;
                            }
                        }
                    }
                }
            }
        }
        dirty = 0;
    }

    /**
     * Uses the same binding encoding as matchesKey. A plain code of 132 or more, or a table entry
     * of 132 or more, is never reported as held, because buttonHeld has only 132 slots.
     */
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 65536) {
            if (keyCode < 128 + 4) {
                return buttonHeld[keyCode];
            }
        } else {
            int _bC;
            int _keyCount = keyCode >> 16;
            for (_bC = 0; _bC < _keyCount; _bC++) {
                short _check;
                if (((_check = flagTable[(keyCode & 65535) + _bC]) < 128 + 4)
                        && buttonHeld[_check]) {
                    return true;
                }
            }
        }
        return false;
    }

    // A binding of 65536 or more holds a count in its high half and an
    // offset into flagTable in its low half.
    private static boolean matchesKey(int keyCode, int binding) {
        boolean bM = false;
        if (binding < 65536) {
            if (keyCode == binding) {
                bM = true;
            }
        } else {
            int _bC;
            int _keyCount = binding >> 16;
            for (_bC = 0; _bC < _keyCount; _bC++) {
                if (flagTable[(binding & 65535) + _bC] == keyCode) {
                    bM = true;
                    break;
                }
            }
        }
        return bM;
    }

    /**
     * needsRepaint is cleared before the repaint and set again only at the end of paint.
     * waitForPaint depends on this to know when the frame has been drawn.
     */
    private void requestRepaint() {
        needsRepaint = false;
        dirty3 = true;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws only when requestRepaint has set dirty3. Repaints requested by the system alone return
     * at once, so the last frame stays on screen.
     */
    public final void paint(Graphics graphics) {
        lastKey = -1;
        if (!dirty3) {
            return;
        }
        dirty3 = false;
        graphics2 = graphics;
        if (firstFrame) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        isDrawn = false;
        if (timingActive) {
            if (inputLocked) {
                // loading box with animated dots
                String textKey = labels[19];
                // Appends 1 to 3 dots, cycling with frameTime, to animate the loading label.
                for (int i1 = 0; i1 < 1 + frameTime % 3; i1++) {
                    textKey = new StringBuffer().append(textKey).append(".")
                            .toString();
                }
                frameTime++;
                // The width is measured with three dots, so the box keeps the same size while the
                // dot count changes.
                int textW = textWidth(
                        0,
                        new StringBuffer().append(labels[19]).append("...")
                                .toString());
                // The box is 1.25 times the text width. With textW 80, h is 100.
                int h = textW + (textW >> 2);
                int textH = boldFont.getHeight();
                int l1 = (screenHeight >> 1) - (textH >> 1) - textH;
                graphics2.setColor(0);
                // The black rectangle drawn 1 pixel left and 2 pixels lower than the grey box
                // shows as a drop shadow.
                graphics2.fillRect((screenWidth >> 1) - (h >> 1) - 1,
                        l1 + 2, h, textH << 1);
                graphics2.setColor(0x777777);
                graphics2.fillRect((screenWidth >> 1) - (h >> 1), l1, h,
                        textH << 1);
                graphics2.setColor(0xffffff);
                graphics2.drawRect((screenWidth >> 1) - (h >> 1), l1, h,
                        textH << 1);
                drawText(
                        0,
                        textKey,
                        (screenWidth >> 1)
                                - (textWidth(
                                        0,
                                        new StringBuffer()
                                                .append(labels[19])
                                                .append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                // The loading box is drawn once for each time inputLocked is set.
                inputLocked = false;
            } else {
                isDrawn = true;
                if (!gameOver) {
                    graphics2.setColor(0xf4efea);
                    graphics2.fillRect(0, 0, screenWidth, screenHeight);
                    int i1 = toScreenY(cardY) - (screenHeight >> 1);
                    graphics2.setColor(0);
                    graphics2.fillRect((screenWidth >> 1) - 15 - 1, i1 - 1, 33,
                            33);
                    graphics2.setColor(0xcac815);
                    graphics2.fillRect((screenWidth >> 1) - 15, i1, 31, 31);
                } else {
                    drawBackground();
                    graphics2.setColor(0);
                    String s3 = labels[33];
                    drawText(3, s3.toLowerCase(), screenWidth >> 1,
                            (screenHeight >> 1) + (screenHeight >> 1 >> 1), 17);
                    if (animationTicks > 2000) {
                        int j1 = toScreenY(cardY) - (screenHeight >> 1);
                        drawFrame(29, (screenWidth >> 1) - 8, j1, 33, 0);
                    }
                    int k1 = (screenWidth >> 1) - 28;
                    drawFrame(24, k1, screenHeight >> 1, 20, 0);
                    k1 += 28;
                    drawFrame(26, k1, screenHeight >> 1, 20, 0);
                }
            }
        } else if (!fastLayout) {
            drawPending = false;
            setClip(0, 0, screenWidth, screenHeight);
            if (confirmMode) {
                drawMenu(finished && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                        : 0);
            } else if (levelEnded) {
                // timed splash sequence
                int i1 = clock - baseY;
                int textW = (screenWidth - 136 - 138) >> 2;
                int textH = (screenHeight - 158 - 21 - 158) >> 2;
                drawBackground();
                if (i1 > 100) {
                    int j1 = ((screenHeight + (158 << 1) + (textH << 1)) / 2);
                    drawFrame(500, textW, j1, 6, 0);
                    drawFrame(501, screenWidth - textW, j1, 10, 0);
                }
                if (i1 > 500 && i1 < 800) {
                    // Linear slide from -136 to textW. With textW 20 at i1 650, x is 156 * 150 /
                    // 300 - 136 = -58.
                    drawFrame(498, (textW + 136) * (i1 - 500) / 300 - 136,
                            (textH << 1) + 158, 20, 0);
                }
                if (i1 >= 800) {
                    drawFrame(498, textW, (textH << 1) + 158, 20, 0);
                }
                if (i1 > 900) {
                    if (i1 < 1200) {
                        int j1 = (138 - ((textW + 138) * (i1 - 900) / 300));
                        drawFrame(497, screenWidth + j1, (textH << 1) + 158,
                                24, 0);
                    }
                    if (i1 >= 1200) {
                        drawFrame(497, screenWidth - textW, (textH << 1) + 158,
                                24, 0);
                    }
                }
                if (i1 > 1300) {
                    if (i1 < 1600) {
                        int j1 = ((textH + 158) * (i1 - 1300) / 300) - 158;
                        drawFrame(499, screenWidth >> 1, j1, 17, 0);
                    }
                    if (i1 >= 1600) {
                        drawFrame(499, screenWidth >> 1, textH, 17, 0);
                    }
                }
                // After 3500 units the splash ends itself by sending a synthetic key press to the
                // listener.
                if (i1 > 3500) {
                    canvasListener.keyPressed(flagTable[38] - 10);
                }
            } else {
                drawMenu(finished && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                        : 0);
            }
        } else {
            if (leftHeld) {
                leftHeld = false;
            }
            if (gameOver) {
                drawBackground();
                if (!busy2) {
                    if (isGameOver) {
                        drawItemLabels(1, frameIdFor(627));
                    } else {
                        drawItemLabels(0, frameIdFor(627));
                    }
                    drawBonusSprites();
                    if (enemiesActive) {
                        switch (enemyMode) {
                        case 4:
                            if (enemies[0].state == -1) {
                                int l1 = 0;
                                // The animation frame offset is 0, 1 or 2, cycling once every 256
                                // ticks of animTick. It is added to base frame 1244 for kind 5 and
                                // to 1247 otherwise.
                                if ((animTick >> 8) % 3 == 1) {
                                    l1 = 1;
                                } else if ((animTick >> 8) % 3 == 2) {
                                    l1 = 2;
                                }
                                if (enemies[0].kind == 5) {
                                    l1 += 1244;
                                } else {
                                    l1 += 1247;
                                }
                                int relY = enemies[0].y - cameraBase;
                                drawFrame(l1, toScreenX(enemies[0].x),
                                        toScreenY(relY), 17, 0);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    drawObjects();
                    drawSpriteGraphics();
                    // The status bar is hidden while either flag bit 32768 or bit 512 is set, or
                    // while the menu is open.
                    if (((flags & 33280) == 0) && !menuOpen) {
                        drawStatusBar();
                    }
                    drawParticlesAndRemove();
                    if (enemiesActive) {
                        switch (enemyMode) {
                        case 1:
                            drawParticles();
                            break;
                        case 3:
                            drawSprites();
                            break;
                        default:
                            break;
                        }
                    }
                    if (menuOpen) {
                        drawMenuItems();
                        drawRankTable();
                    }
                    drawHud();
                    drawSideBorders();
                    if (lostLife) {
                        // message box, size rounded to the border tiles
                        drawBox(boxX, boxY,
                                boxW + (9 - ((boxW - 46) % 9)),
                                boxH + (9 - ((boxH - 42) % 9)), 509, 517);
                        // scrollOffset holds a value scaled by 1024, and the shift turns it back
                        // to whole units.
                        drawMessage(messageId, messageX, messageY, scrollOffset >> 10);
                        drawShotBar();
                    }
                } else if (isGameOver) {
                    drawHud();
                    drawSideBorders();
                    int _panelY = getMarkerHeight(1004);
                    int _panelH = getSpriteValue(1004) + _panelY + 8;
                    if (cameraTile >= 0) {
                        drawLabelValue(labels[103], cameraTile, _panelH);
                    }
                    drawMessage(messageId, messageX, messageY, scrollOffset >> 10);
                    drawShotBar();
                } else if (((finished && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                        : 0) != 11)
                        && ((finished && (selectedSlot >= 0) ? columnOffsets[selectedSlot]
                                : 0) != 12)) {
                    drawRankTable();
                    drawMenuItems();
                    drawHud();
                    drawSideBorders();
                }
            } else {
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, screenWidth, screenHeight);
            }
        }

        // Everything except the in-game timing branch ends by drawing the menu items over the
        // frame.
        if (!isDrawn) {
            drawMenuItems();
        }
        needsRepaint = true;
    }

    /**
     * Blocks the calling thread until a full paint has finished. It returns at once if a paint is
     * already pending, since needsRepaint is false until paint completes.
     */
    private static void waitForPaint() {
        if (!needsRepaint) {
            return;
        }
        hintsEnabled = false;
        timingActive = true;
        canvasListener.requestRepaint();
        // wait until paint has run
        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!needsRepaint);
        // Flags are restored only after the frame is drawn. firstFrame makes the next paint reset
        // the clip to the whole screen.
        timingActive = false;
        firstFrame = true;
    }

    private static void openAccelerometer() {
        // Uses the first acceleration sensor found. The device must report at least one, or
        // indexing the empty result throws.
        SensorInfo aSensorInfo[] = SensorManager.findSensors("acceleration",
                SensorInfo.CONTEXT_TYPE_USER);
        SensorInfo sensorInfo = aSensorInfo[0];
        String url = sensorInfo.getUrl();
        try {
            accelConnection = (SensorConnection) Connector.open(url);
            // Buffer size 1 gives the listener each sample as soon as it arrives.
            accelConnection.setDataListener(new TiltSensorListener(), 1);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    private static void closeAccelerometer() {
        // The elapsed time is reset before the connection closes. accelConnection must have been
        // opened first.
        elapsedMillis = 0;
        try {
            accelConnection.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet mid) {
        super(false);
        GameScreen.midlet = mid;
        GameScreen.canvasListener = this;
        this.setFullScreenMode(true);
        // The game thread is only created here. Starting it is up to the caller.
        GameScreen.gameThread = new Thread(this);
    }

    /**
     * When platformRequest returns true, the platform needs the MIDlet to exit before it handles
     * the request, so the game exits. The method returns false only if the request throws, and
     * true otherwise, even when no exit was needed.
     */
    private static boolean openUrl(String s) {
        try {
            boolean platformRequested = GameScreen.midlet
                    .platformRequest(s);
            if (platformRequested) {
                exitGame();
            }
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

}
