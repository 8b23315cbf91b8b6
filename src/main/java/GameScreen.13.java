import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] lookupTable;
    private static int decodePos;
    private static int decodeEnd;
    private static int decodeState;
    private static boolean decodeFlag;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] imageBuffer = new byte[64814];
    private static int bufferPos;
    private static int bufferLength;
    public static int screenWidth;
    public static int screenHeight;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingSelection = -1;
    private static int pendingTarget = -1;
    private static int currentTime;
    private static int tickCount;
    private static int frameCounter;
    private static int stateTimer;
    private static int animTimer;
    private static int animFrame;
    private static byte[] progressFlags;
    private static short[] dataTable;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[119];
    private static int[] slotValues = new int[20];
    private static int activeCount = 0;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static boolean overlayActive;
    private static boolean showMessage;
    private static boolean pendingRedraw;
    private static boolean menuStackActive;
    private static String messageText;
    private static int[] menuStack = new int[5];
    private static int menuStackTop;
    private static int auxCounter;
    private static int auxTimer;
    private static int auxIndex;
    private static String storedName;
    private static boolean dialogOpen;
    private static boolean resultsShown;
    private static boolean gameOverShown;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int itemHeight;
    private static int itemCount;
    private static int firstVisible;
    private static int visibleCount;
    private static int scrollPos;
    private static int scrollMax;
    private static boolean textInputActive;
    private static int scrollY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewHeight;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int textScroll;
    private static short[] lineOffsets = new short[300];
    private static int lineCount;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textX;
    private static int textY;
    private static int textId;
    private static int levelLength;
    private static int[] stats;
    private static int gameStartTime;
    private static int panelMode;
    private static short[] tileData;
    private static int velocityX;
    private static int positionX;
    private static int velocityY;
    private static int angle;
    private static int levelParam;
    private static int positionY;
    private static boolean crashed;
    private static int levelIndex;
    private static short[] pathData;
    private static LevelData[] levels;
    private static String playerName;
    private static boolean multiMode;
    private static boolean turnSkipped;
    private static int currentPlayer;
    private static int lastPlayerIndex;
    private static String[] playerNames;
    private static boolean spaceAvailable;
    private static int eventCount;
    private static int contentBottom;
    private static boolean panelReady;
    private static int panelY;
    private static int arrowWidth;
    private static int distance;
    private static int score;
    private static boolean gameRunning;
    private static int resultOffset;
    private static boolean gameFinished;

    private static void drawMenuScreen(int screen) {
        // Plain screens are drawn as screen 1024, which every later branch excludes, so only the
        // background, message, overlay and arrows apply.
        if (isPlainScreen(screen)) {
            screen = 1024;
        }
        graphics.setColor(16052202);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if ((screen == 0 || screen == 1 || screen == 14 || screen == 5 || screen == 6 || screen == 13) && !showMessage
                && !overlayActive) {
            if (screen == 0) {
                drawSprite(502, screenWidth >> 4, 18, 20, 0);
                drawSprite(503, screenWidth - (screenWidth >> 1), (screenHeight >> 2) + 23, 24, 0);
                drawSprite(504, 16, (screenHeight >> 1) - (screenHeight >> 3) + 16, 20, 0);
                drawSprite(505, (screenWidth >> 3) + (screenWidth >> 3) + 28,
                        (screenHeight >> 1) - (screenHeight >> 3) + (screenHeight >> 3), 20, 0);
                drawSprite(506, screenWidth - (screenWidth >> 1),
                        (screenHeight >> 1) - (screenHeight >> 3) + (screenHeight >> 3) + (screenHeight >> 3), 24, 0);
            } else {
                drawSprite(502, screenWidth >> 4, 9, 20, 0);
                drawSprite(502, screenWidth - ((screenWidth >> 4) + (screenWidth >> 5)), 0, 24, 0);
                drawSprite(503, screenWidth - (screenWidth >> 5), 59, 24, 0);
                drawSprite(506, screenWidth - (screenWidth >> 3), 29, 24, 0);
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 15 || screen == 10
                || screen == 11 || screen == 12 || screen == 7) && !showMessage && !overlayActive) {
            drawSprite(502, screenWidth - ((screenWidth >> 4) + (screenWidth >> 5)), 0, 24, 0);
            drawSprite(503, screenWidth - (screenWidth >> 5), 59, 24, 0);
            drawSprite(506, screenWidth - (screenWidth >> 3), 29, 24, 0);
        }
        // The 1024 test binds only to the screen == 12 term, because && ranks above ||; 1024 never
        // equals any listed number, so it changes nothing.
        if (screen == 0 || screen == 1 || screen == 3 || screen == 14 || screen == 15 || screen == 9 || screen == 8
                || screen == 2 || screen == 7 || screen == 5 || screen == 6 || screen == 13 || screen == 10
                || screen == 11 || screen == 12 && screen != 1024) {
            int titleY = 0;
            if (screen == 0) {
                titleY = 36;
            }
            drawSprite(22, 0, titleY, 20, 0);
            if (screen != 0 && screen != 15) {
                graphics.setColor(0);
                // The screen number, offset by 2509, picks an entry in dataTable whose successor,
                // offset by 2417, gives the index of the title text.
                short entry = dataTable[screen + 2509];
                String title = texts[dataTable[2417 + (entry + 1)]];
                drawText(3, title.toLowerCase(), screenWidth - 54, 52, 24);
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 11 || screen == 12
                || screen == 7 || screen == 15)) {
            graphics.setColor(0);
            // scroll position is kept in 22.10 fixed point
            drawTextBox(textId, textX, textY, textScroll >> 10);
            drawTextBoxArrows();
        }
        if (showMessage) {
            graphics.setColor(0);
            int lineHeight = fontHeight(3);
            drawText(3, messageText.toLowerCase(), screenWidth >> 1, lineHeight + 59 + 8, 17);
        }
        if (screen == 15) {
            String line = replaceParam(texts[92], highScoreNames[0], 1).toLowerCase();
            graphics.setColor(0);
            drawText(3, line, screenWidth >> 1, 163, 17);
        }
        drawOverlay();
        // The trailing screen == 0 test narrows this to the title screen alone.
        if ((screen == 0 || screen == 1 || screen == 14 || screen == 5 || screen == 6 || screen == 13) && !showMessage
                && !overlayActive && screen == 0) {
            drawBackdrop();
            drawLogo();
            drawCredits();
        }
        if (!showMessage) {
            if (canScrollMenuUp()) {
                drawSprite(12, screenWidth >> 1, upArrowPosition(false, screen), upArrowPosition(true, screen), 0);
            }
            if (showDownArrow(screen)) {
                drawSprite(11, screenWidth >> 1, downArrowPosition(false, screen), downArrowPosition(true, screen), 0);
            }
        }
    }

    private static boolean showDownArrow(int screen) {
        if (screen == 0) {
            // The title screen needs both overflowing content and a menu able to scroll; screen 15
            // needs only overflow.
            if (contentBottom > viewTop + viewHeight && canScrollMenuDown()) {
                return true;
            }
            return false;
        }
        if (screen == 15) {
            if (contentBottom > viewTop + viewHeight) {
                return true;
            }
            return false;
        }
        return canScrollMenuDown();
    }

    /** Returns the y position of the up arrow, or its anchor when {@code wantAnchor} is set. */
    private static int upArrowPosition(boolean wantAnchor, int screen) {
        if (screen == 1) {
            fontHeight(3);
        }
        int y;
        int anchor;
        if (screen == 1) {
            y = viewTop - fontHeight(3);
            anchor = 33;
        } else {
            y = screenHeight >> 5;
            anchor = 17;
        }
        // Text box screens place the up arrow just above the box, overriding the values above; the
        // anchor keeps its earlier value.
        if (screen == 14 || screen == 15 || screen == 11 || screen == 12) {
            y = textBoxY - 1;
            if (screen == 15) {
                y -= (fontHeight(3) << 1) / 3;
            }
        }
        if (wantAnchor) {
            return anchor;
        }
        return y;
    }

    /** Returns the y position of the down arrow, or its anchor when {@code wantAnchor} is set. */
    private static int downArrowPosition(boolean wantAnchor, int screen) {
        // By default the arrow sits 2 pixels under the view; text screens put it 1 pixel under the
        // text box instead. The anchor is always 17.
        int y = viewTop + viewHeight + 2;
        if (screenType(screen) == 1 || screenType(screen) == 4 || screen == 14 || screen == 15 || screen == 7
                || screen == 3 || screen == 11 || screen == 12) {
            y = textBoxY + textBoxHeight + 1;
        }
        if (wantAnchor) {
            return 17;
        }
        return y;
    }

    private static void drawTextBoxArrows() {
        // The screen in effect is the top of the menu stack when that stack is active and
        // non-empty, and 0 otherwise; plain screens get no text box arrows.
        if (!isPlainScreen(menuStackActive && menuStackTop >= 0 ? menuStack[menuStackTop] : 0)) {
            int x;
            // The arrows sit at the right edge of the centred text box but never within 21 pixels
            // of the screen's right edge.
            if ((x = (screenWidth >> 1) + (textBoxWidth >> 1)) >= screenWidth - 21) {
                x = screenWidth - 21 - 1;
            }
            int upY = textBoxY - 1;
            int downY = textBoxY + textBoxHeight + 1;
            // Screen 15 lifts the up arrow by two thirds of a line, the same shift upArrowPosition
            // applies, so drawing and tap tests agree.
            if ((menuStackActive && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 15) {
                upY -= (fontHeight(3) << 1) / 3;
            }
            graphics.setColor(16763955);
            if (textScroll > 0) {
                drawSprite(12, x, upY, 33, 0);
            }
            // The down arrow shows only while the scroll is short of the last line offset, scaled
            // by 1024 into the same fixed point as textScroll; with no lines it never shows.
            if (lineCount > 0 && textScroll < lineOffsets[lineCount - 1] << 10) {
                drawSprite(11, x, downY, 17, 0);
            }
        }
    }

    private static void drawScoreScreen() {
        int buttonH = elementHeight(1004);
        int y = 0;
        if (resultOffset != 0) {
            y = 0 + computeOffset(resultOffset);
        }
        // The layout starts one and a quarter large font lines down, plus any result offset, then
        // leaves 74 pixels for the sprite.
        y = y + (fontHeight(4) + (fontHeight(4) >> 2));
        drawSprite(23, screenWidth >> 1, y, 17, 0);
        y += 74;
        if (score >= 0 && drawLabelValue(texts[103], score, y)) {
            y += fontHeight(4);
        }
        y = y + ((buttonH >> 1) + 8);
        int best;
        // The best shown is the top stored score unless it is zero or less or below the current
        // score; a negative result hides the line.
        if ((best = highScores[0]) <= 0 || best < score) {
            best = score;
        }
        if (best >= 0) {
            drawLabelValue(texts[104], best, y);
        }
        if (!gameFinished) {
            drawBackdrop();
            drawLogo();
            drawCredits();
        }
    }

    /** Draws a label followed by a value; returns true when they did not fit on one line. */
    private static boolean drawLabelValue(String label, int value, int y) {
        String labelText = label.toLowerCase();
        String valueText = new StringBuffer().append(" ").append(value).toString();
        int labelWidth = textWidth(3, labelText);
        int valueWidth = textWidth(4, valueText);
        int x = (screenWidth >> 1) - (labelWidth + valueWidth) / 2;
        // If the label and value together overflow the screen width, each is centred on its own
        // line.
        if (labelWidth + valueWidth > screenWidth) {
            graphics.setColor(0);
            drawText(3, labelText, (screenWidth >> 1) - labelWidth / 2, y, 20);
            drawText(4, valueText, (screenWidth >> 1) - valueWidth / 2, y + fontHeight(4), 20);
            return true;
        }
        graphics.setColor(0);
        drawText(3, labelText, x, y, 20);
        drawText(4, valueText, x + labelWidth, y, 20);
        return false;
    }

    private static void finishGame() {
        pauseEngine();
        gameRunning = false;
        // A finished game returns at once unless the turn was skipped, so results and stats are
        // not recorded twice.
        if (gameFinished && !turnSkipped) {
            return;
        }
        gameFinished = true;
        clearInput();
        stopTimers();
        flushScreen();
        clearMenu();
        if (!multiMode) {
            // Stats are updated in this order: best of slot 12 into slot 11, game count, duration
            // in seconds from the millisecond clock, total and longest time, last score and total
            // score.
            if (stats[12] > stats[11]) {
                stats[11] = stats[12];
            }
            stats[0]++;
            stats[3] = (currentTime - gameStartTime) / 1000;
            stats[2] += stats[3];
            if (stats[3] > stats[4]) {
                stats[4] = stats[3];
            }
            stats[1] = score;
            stats[5] += score;
            saveStats();
        }
        if (multiMode) {
            resultsShown = false;
            if (!turnSkipped) {
                int y = (screenHeight >> 10) + 8;
                y += 48;
                y += 48;
                flushScreen();
                textInputActive = true;
                String name = inputText(texts[86].toLowerCase(), defaultName(), 102, 8, 0);
                // The name is stored only for player slots 0 to 7, matching the eight names
                // written below.
                if (currentPlayer >= 0 && currentPlayer < 8) {
                    playerNames[currentPlayer] = name;
                }
                textInputActive = false;
                submitScore(1, defaultName(), score, 0, 0, "");
                // The record holds the last player index, the current player and then eight UTF
                // names; all eight must be non-null for writeUTF to succeed. Any failure is
                // ignored and the save is skipped.
                try {
                    byteOut = new ByteArrayOutputStream();
                    (dataOut = new DataOutputStream(byteOut)).writeInt(lastPlayerIndex);
                    dataOut.writeInt(currentPlayer);
                    for (int i = 0; i < 8; i++) {
                        dataOut.writeUTF(playerNames[i]);
                    }
                    byte[] data = byteOut.toByteArray();
                    byteOut = null;
                    dataOut = null;
                    saveRecord("multi", data);
                } catch (Exception e) {}
                // After the last player's turn screen 31 opens; otherwise the next turn's menu and
                // score list are built.
                if (currentPlayer == lastPlayerIndex) {
                    openScreen(31);
                } else {
                    buildMultiMenu();
                    flushScreen();
                    y += 56;
                    drawMultiScores(21, y);
                }
            } else {
                buildMultiMenu();
            }
            flushScreen();
            return;
        }
        boolean newRecord = false;
        // A new record is a score above any of the ten stored scores; a name is asked for only
        // when none is stored yet.
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                newRecord = true;
                break;
            }
        }
        if (newRecord) {
            resultsShown = false;
            flushScreen();
            textInputActive = true;
            if (playerName.equals("")) {
                playerName = inputText(texts[86].toLowerCase(), playerName, 102, 8, 0);
            }
            textInputActive = false;
            flushScreen();
        }
        buildEndMenu();
        resultsShown = true;
        setMenuVisible(true);
        gameOverShown = true;
    }

    private static void showEndMenu() {
        clearMenu();
        if (multiMode) {
            buildMultiMenu();
            return;
        }
        buildEndMenu();
        resultsShown = true;
    }

    private static void buildEndMenu() {
        fontHeight(3);
        setMenuArea(0, 0, screenWidth, screenHeight);
        int rowHeight;
        int y = 74 + (fontHeight(4) + (fontHeight(4) >> 2))
                + ((((rowHeight = fontHeight(3) + (screenWidth >> 5)) > 40 ? rowHeight : 40) >> 1) + 8 << 1);
        addButton(1007, texts[86].toLowerCase(), 17, 17, 0, y);
        y += 48;
        // The gap is a quarter of the height left after two 48 pixel rows; a negative gap packs
        // the buttons closer together.
        int gap = (screenHeight - y - 96) >> 2;
        int firstBottom = elementY(1007) + buttonHeight();
        int secondY = y + 8 + gap;
        int thirdRow = y + (gap + 48);
        int thirdY = thirdRow + 8 + (gap >> 1);
        int span = thirdY + buttonHeight() - secondY;
        // If at least 21 pixels remain under the stacked buttons, the lower two are pushed down to
        // keep a 21 pixel gap below the first.
        if (screenHeight - firstBottom - span >= 21) {
            spaceAvailable = true;
            int minY;
            if ((minY = firstBottom + 21) > secondY) {
                int shift = minY - secondY;
                secondY += shift;
                thirdY += shift;
            }
        } else {
            spaceAvailable = false;
        }
        addButton(1005, texts[85], 17, 17, 0, secondY);
        // arrowWidth is shifted right by 11, so it appears to be kept in a scale 2048 times larger
        // than pixels.
        int arrowSpace = arrowWidth >> 11;
        addButton(1004, texts[84], 5, 17, screenWidth - (screenWidth >> 2) - (arrowSpace >> 1) - (screenWidth >> 4),
                thirdY);
    }

    private static int buildMultiMenu() {
        fontHeight(3);
        int top = 8 + (screenHeight >> 10);
        int selected = -1;
        setMenuArea(0, 0, screenWidth, screenHeight);
        setMenuVisible(true);
        int y = top + (fontHeight(4) + (fontHeight(4) >> 2));
        // Before the last player the continue button is offered; on the last player the result
        // button is offered and its id 31 is returned as the selection.
        if (currentPlayer < lastPlayerIndex) {
            addButton(1006, texts[89], 17, 17, 0, y);
        } else {
            addButton(31, texts[100], 17, 17, 0, y);
            selected = 31;
        }
        y += 48;
        addButton(1004, texts[84], 17, 17, 0, y);
        y += 48;
        drawMultiScores(21, y);
        return selected;
    }

    private static void showStatistics(int id, int x, int y, int width, int height, int color, int align,
            int spacing) {
        String text = "";
        // screenWidth is never below -1, so this branch never runs and the second form is always
        // used.
        if (screenWidth < -1) {
            for (int i = 0; i < 20; i++) {
                String label = replaceParam(texts[73], texts[i + 51], 1);
                String withLabel = new StringBuffer().append(text).append(label).append("\n").toString();
                int index = i;
                int games;
                // With no games played the divisor is 1, so averages show raw totals rather than
                // dividing by zero.
                if ((games = stats[0]) == 0) {
                    games = 1;
                }
                String value;
                // Index 13 shows slot 10 averaged per game and index 5 the score total per game;
                // indexes 2 to 4 are seconds shown as time.
                if (index == 13) {
                    value = new StringBuffer().append("").append(stats[10] / games).toString();
                } else if (index == 5) {
                    value = new StringBuffer().append("").append(stats[index] / games).toString();
                } else if (index != 3 && index != 4 && index != 2) {
                    value = new StringBuffer().append("").append(stats[index]).toString();
                } else {
                    value = formatTime(stats[index]);
                }
                String valueLine = replaceParam(texts[74], value, 1);
                text = new StringBuffer().append(withLabel).append(valueLine).append("\n").toString();
            }
        } else {
            for (int i = 0; i < 20; i++) {
                int index = i;
                String label = replaceParam(texts[72], texts[index + 51], 1);
                int games;
                if ((games = stats[0]) == 0) {
                    games = 1;
                }
                String value;
                if (index == 13) {
                    value = new StringBuffer().append("").append(stats[10] / games).toString();
                } else if (index == 5) {
                    value = new StringBuffer().append("").append(stats[index] / games).toString();
                } else if (index != 3 && index != 4 && index != 2) {
                    value = new StringBuffer().append("").append(stats[index]).toString();
                } else {
                    value = formatTime(stats[index]);
                }
                String line = replaceParam(label, value, 2);
                text = new StringBuffer().append(text).append(line).append("\n").toString();
            }
        }
        createTextView(3, text, x, y, width, height, 0, 0, 8, true);
        selectElement(-1, true);
    }

    private static void drawMultiScores(int id, int y) {
        // The side margin is 21 pixels plus the arrow width scaled down by 2048, and applies to
        // both sides.
        int margin = 21 + (arrowWidth >> 11);
        setHeader(1, 0);
        String text = "";
        // This lists players 0 to lastPlayerIndex inclusive from the high score arrays.
        for (int i = 0; i <= lastPlayerIndex; i++) {
            String line = formatScoreLine(i + 1, highScores[i], highScoreNames[i]);
            text = new StringBuffer().append(text).append(line).toString();
        }
        int headerSpace = fontHeight(4) + (fontHeight(4) >> 2) + (screenHeight >> 6);
        createTextView(3, text, margin, y + 21 + headerSpace, screenWidth - (margin << 1),
                screenHeight - y - 42 - 21 - 21 - headerSpace, 0, 0, 8, true);
        selectElement(-1, true);
    }

    private static void showHighScores(int id, int x, int y, int width, int height, int color, int align,
            int spacing) {
        setHeader(0, 0);
        String text = "";
        for (int i = 0; i < 10; i++) {
            String line = formatScoreLine(i + 1, highScores[i], highScoreNames[i]);
            text = new StringBuffer().append(text).append(line).toString();
        }
        createTextView(3, text, x, y, width, height, 0, 0, 8, true);
        selectElement(-1, true);
    }

    /** Builds one table line; a score of -1 leaves the score column empty. */
    private static String formatScoreLine(int rank, int points, String name) {
        String rankText = new StringBuffer().append("").append(rank).toString();
        String line = replaceParam(replaceParam(texts[91], rankText, 1), name, 2);
        String scoreText;
        // A score of -1 is shown as a line break, so empty rows carry no points suffix.
        if (points != -1) {
            String suffix = texts[41];
            scoreText = appendSuffix(new StringBuffer().append("").append(points).toString(), suffix);
        } else {
            scoreText = "\n";
        }
        return replaceParam(line, scoreText, 3);
    }

    private static void resetProgress() {
        // Flags 6 and 8 are each saved straight after being set; all stats are zeroed and the name
        // is cleared.
        progressFlags[6] = 1;
        saveProgress();
        progressFlags[8] = 1;
        saveUnlocks();
        currentPlayer = lastPlayerIndex;
        applyDefaults(true);
        if (stats != null) {
            int[] values = stats;
            int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = 0;
            }
        }
        saveStats();
        playerName = "";
        saveName();
    }

    private static void startLevel() {
        resetWorld();
        // Coordinates here are scaled by 2048; 122880 is 60 times 2048 and 64 << 11 is 131072.
        spawnPlayer(122880, 64 << 11, 1, 0, 0);
        resetCamera();
        velocityY = 0;
        velocityX = 0;
        levelParam = levels[levelIndex].param;
        angle = 0;
        positionX = 1105920;
        // Only the last assignment of each position is kept: y is -81920 and x is three quarters
        // of the level length.
        positionY = -163840;
        positionY = -81920;
        positionX = 3 * levelLength >> 2;
        crashed = false;
        eventCount = 0;
        resetEffects();
        placeCamera(532480, 778240, 5);
        distance = 0;
    }

    private static void handleScrollArrows(int event, int screen) {
        if (isEvent(event, 57)) {
            int tapY = pointerY;
            int rowHeight;
            // A row is the font height plus 10, at least 40; for a 14 pixel font the step is 40 +
            // 8 = 48.
            int step = (rowHeight = fontHeight(3) + 10) > 40 ? rowHeight : 40;
            step += 8;
            int upY = upArrowPosition(false, screen);
            int downY = downArrowPosition(false, screen);
            if (screenType(screen) == 1 || screenType(screen) == 4 || screen == 7) {
                upY = textBoxY - 1;
            }
            // a tap within 21 pixels of an arrow counts as a hit
            boolean onUp = abs(tapY - upY) <= 21;
            boolean onDown = abs(tapY - downY) <= 21;
            // Menu screens move scrollY by one button row plus an 8 pixel gap, and only if that
            // arrow is shown; text screens scroll the text box, and a down hit returns early.
            if (screenType(screen) != 1 && screenType(screen) != 4 && screen != 7 && screen != 14 && screen != 15
                    && screen != 11 && screen != 12) {
                if (onUp && canScrollMenuUp()) {
                    scrollY += step;
                }
                if (onDown && showDownArrow(screen)) {
                    scrollY -= step;
                }
            } else {
                if (onUp) {
                    scrollText(3);
                }
                if (onDown) {
                    scrollText(1);
                    return;
                }
            }
        }
    }

    private static void onScreenEvent(int screen) {
        if (screen == 6) {
            saveProgress();
        }
    }

    private static void addButton(int id, String label, int align, int anchor, int x, int y) {
        int padding = screenWidth >> 4;
        int width;
        // A button is its label width plus a sixteenth of the screen, at least 82, plus an eighth
        // of the screen; the anchor is always 17.
        addElement(id, label, align, 17, x, y, ((width = textWidth(3, label) + padding) > 82 ? width : 82)
                + (screenWidth >> 3), buttonHeight());
    }

    private static int buttonHeight() {
        int padding = screenWidth >> 4;
        int height;
        // On a 240 pixel screen the padding is 15, so the height is the font height plus 7, at
        // least 40.
        return (height = fontHeight(3) + (padding >> 1)) > 40 ? height : 40;
    }

    private static void createBottomPanel() {
        panelReady = false;
        if (fontHeight(3) > fontHeight(5)) {
            fontHeight(3);
        } else {
            fontHeight(5);
        }
        int width = screenWidth;
        int x = (screenWidth >> 1) - (width >> 1);
        // The panel covers the full width in the bottom 85 pixels; panelReady stays false until it
        // is set up.
        panelY = screenHeight - 85;
        createPanel(18, 5, true, false, 5, 20, x, panelY, width, 85);
        setPanelStyle(18, panelMode);
        setVisible(18, true);
        setFocusable(18, false);
        panelReady = true;
    }

    /**
     * Options outside 1 to 5 return -1.
     */
    private static int optionCount(int option) {
        int count;
        switch (option) {
            case 1:
                count = 3;
                break;
            case 2:
                count = 3;
                break;
            case 3:
                count = 5;
                break;
            case 4:
                count = 6;
                break;
            case 5:
                count = 4;
                break;
            default:
                count = -1;
                break;
        }
        return count;
    }

    private static int optionImageId(int option) {
        switch (option) {
            case 2:
                return 27;
            case 3:
                return 28;
            default:
                return -1;
        }
    }
}
