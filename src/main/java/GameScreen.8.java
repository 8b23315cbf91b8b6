import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] lookupTable;
    private static int decodeWidth;
    private static int decodeHeight;
    private static boolean decodeAlpha;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[64814];
    private static int resourceOffset;
    private static int resourceLength;
    private static byte[] imageBuffer = new byte[64814];
    private static Image[] images = new Image[1348];
    private static int loadedImageCount = 0;
    public static int screenWidth;
    public static int screenHeight;
    private static int frameCount;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int lastTime;
    private static int currentTime;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static byte[] settings;
    private static short[] gameData;
    private static boolean dataLoaded;
    private static byte loadStep;
    private static int pointerX;
    private static int pointerY;
    private static DataInputStream dataInput;
    private static String[] texts = new String[119];
    private static int[] timerValues = new int[20];
    private static Graphics context;
    private static boolean repaintRequested;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream recordInput;
    private static boolean soundEnabled;
    private static boolean overlayActive;
    private static int[] overlayValues = new int[5];
    private static int[] overlayTimers = new int[5];
    private static int[] overlayFrames = new int[9];
    private static int overlayIndex;
    private static String statusText;
    private static int contentLeft;
    private static int contentRight;
    private static int contentTop;
    private static int contentBottom;
    private static int itemCount;
    private static MenuItem[] items;
    private static int[] itemOrder;
    private static int selectedItem;
    private static boolean menuHidden;
    private static boolean horizontalScroll;
    private static boolean menuDrawn;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean dragScrolling;
    private static boolean followSelection;
    private static int margin;
    private static int scrollDuration;
    private static int dragX;
    private static int dragY;
    private static int scoreTable;
    private static int[] scoreValues;
    private static String[] scoreNames;
    private static int scrollPosition;
    private static int animStartPosition;
    private static int animDuration;
    private static int animStart;
    private static int animSpeed;
    private static int animOffset;
    private static String messageText;
    private static short[] lineOffsets = new short[300];
    private static int lineCount;
    private static String titleText;
    private static int carouselIndex;
    private static String playerName;
    private static int level;
    private static boolean showCursor;
    private static boolean showHint;
    private static boolean showArrows;
    private static int cursorWidth;
    private static int nameBounce;

    /**
     * Draws every visible item in itemOrder sequence, so later entries paint over earlier ones.
     * Scrolling items are clipped to the view and fixed items to the full screen. The clip is
     * switched only when an item needs a different mode than the one before it.
     */
    private static void drawMenuItems() {
        menuDrawn = true;
        if (menuHidden) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // 0 = clip untouched, 1 = clipped to the view, 2 = full screen
        int clipMode = 0;
        for (int n = 0; n < itemCount; n++) {
            int itemIndex = itemOrder[n];
            int itemId = items[itemIndex].id;
            int x = itemX(itemIndex);
            int y = itemY(itemIndex);
            int width = items[itemIndex].width;
            int height = items[itemIndex].height;
            // Hidden items are skipped, but they still take part in the order and in the clip
            // bookkeeping of later items.
            if (items[itemIndex].visible) {
                if (!items[itemIndex].fixed) {
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClip(viewX, viewY, viewWidth, viewHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClip(0, 0, screenWidth, screenHeight);
                }
                switch (items[itemIndex].type) {
                    case 0:
                        {
                            // Text item
                            String value = items[itemIndex].text;
                            boolean selected = selectedItem == itemIndex;
                            String label = value.toLowerCase();
                            switch (itemId) {
                                case 17:
                                    {
                                        int lineHeight = fontHeight(3);
                                        if (selected) {
                                            context.setColor(0x00CC00);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        } else {
                                            context.setColor(0x000000);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        }
                                        // settings[5] chooses one of three caption texts; any
                                        // value other than 0 or 1 falls through to texts[31].
                                        if (settings[5] == 0) {
                                            context.setColor(0xCCCCCC);
                                            drawText(5, texts[32], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        if (settings[5] == 1) {
                                            context.setColor(0xCCCCCC);
                                            drawText(5, texts[30], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        context.setColor(0xCCCCCC);
                                        drawText(5, texts[31], screenWidth >> 1, y + lineHeight + 2, 17);
                                        continue;
                                    }
                                case 24:
                                    {
                                        int lineHeight = fontHeight(3);
                                        if (selected) {
                                            context.setColor(0x00CC00);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        } else {
                                            context.setColor(0x000000);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        }
                                        if (settings[8] == 0) {
                                            context.setColor(0xCCCCCC);
                                            drawText(5, texts[38], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        context.setColor(0xCCCCCC);
                                        drawText(5, texts[39], screenWidth >> 1, y + lineHeight + 2, 17);
                                        continue;
                                    }
                                case 1007:
                                    {
                                        // nameBounce offsets the row vertically through adjust(),
                                        // so the name line can move without changing the item's
                                        // stored position.
                                        if (nameBounce != 0) {
                                            y += adjust(nameBounce);
                                        }
                                        String line = new StringBuffer().append(texts[28]).append("").append(playerName)
                                                .toString();
                                        // Too wide: show the name alone
                                        if (textWidth(3, line) > screenWidth * 9 / 10) {
                                            line = playerName;
                                            textWidth(3, line);
                                        }
                                        if (selected) {
                                            context.setColor(0x00CC00);
                                        } else {
                                            context.setColor(0x000000);
                                        }
                                        drawText(3, line, screenWidth >> 1, y, 17);
                                        if (showCursor) {
                                            int cursorX = (screenWidth >> 1) + textWidth(3, line) / 2 + 120;
                                            // cursorWidth is kept with 11 fractional bits, so
                                            // shifting by 11 gives whole pixels. The cursor is
                                            // pulled back so it never starts past that margin from
                                            // the right edge.
                                            int cursorMargin = cursorWidth >> 11;
                                            if (cursorX >= screenWidth - cursorMargin) {
                                                cursorX = screenWidth - cursorMargin - 1;
                                            }
                                            drawFrame(20, cursorX, y + fontHeight(3), 24, 0);
                                        }
                                        continue;
                                    }
                                case 1009:
                                    {
                                        String title = replace(texts[87],
                                                new StringBuffer().append("").append(level + 1).toString(), 1)
                                                .toLowerCase();
                                        if (selected) {
                                            context.setColor(0x00CC00);
                                            drawText(3, title, x, y, 20);
                                        } else {
                                            context.setColor(0x000000);
                                            drawText(3, title, x, y, 20);
                                        }
                                        // The taller of the two fonts sets the gap, so the panel
                                        // clears the title whichever font is larger.
                                        int lineHeight = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
                                        drawPanel(level - 1, 6, x, y + height + (lineHeight >> 2), width, 16);
                                        continue;
                                    }
                                case 1019:
                                    drawFrame(0, x, y, 20, 0);
                                    continue;
                                default:
                                    // On/off option item
                                    if (itemId < 1000 && gameData[2525 + (itemId << 2)] == 4) {
                                        int lineHeight = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
                                        int lineMargin = lineHeight >> 2;
                                        if (selected) {
                                            context.setColor(0x00CC00);
                                            drawText(3, texts[gameData[2525 + ((itemId << 2) + 3)]].toLowerCase(),
                                                    screenWidth >> 1, y + lineMargin, 17);
                                        } else {
                                            context.setColor(0x000000);
                                            drawText(3, texts[gameData[2525 + ((itemId << 2) + 3)]].toLowerCase(),
                                                    screenWidth >> 1, y + lineMargin, 17);
                                        }
                                        // Only the value 1 shows texts[10]; every other stored
                                        // value shows texts[11].
                                        if (settings[gameData[2525 + ((itemId << 2) + 1)]] == 1) {
                                            context.setColor(0xCCCCCC);
                                            drawText(5, texts[10], screenWidth >> 1, y + height - lineMargin - lineHeight, 17);
                                            continue;
                                        }
                                        context.setColor(0xCCCCCC);
                                        drawText(5, texts[11], screenWidth >> 1, y + height - lineMargin - lineHeight, 17);
                                        continue;
                                    }
                                    draw(label, x, y, width, selected);
                                    continue;
                            }
                        }
                    case 1:
                        {
                            // Horizontal carousel
                            int carouselId = items[itemIndex].id;
                            int carouselX = itemX(itemIndex);
                            itemY(itemIndex);
                            int carouselWidth = items[itemIndex].width;
                            int carouselHeight = items[itemIndex].height;
                            // The scroll value is fixed point with 10 fractional bits. The low 10
                            // bits are the fraction of the way to the next slot, and the rest is
                            // the slot number.
                            int progress = itemScroll(itemIndex) & 0x3ff;
                            int current = carouselSlot(itemIndex, itemScroll(itemIndex) >> 10);
                            boolean wraps = items[itemIndex].values[1] != 0;
                            // Without wrapping, a negative scroll would land on a slot before the
                            // first, so no frame index is used for it.
                            if (!wraps && itemScroll(itemIndex) < 0) {
                                current = -1;
                            }
                            int owner = findItem(carouselId);
                            // Adding 512, half of 1024, rounds the owner's position to the nearest
                            // slot. For example, 1536 (1.5 slots) gives 2048 >> 10 = 2.
                            byte slot = (byte) carouselSlot(owner, items[owner].values[2] + 512 >> 10);
                            // The rounded slot is written to settings[7] on every draw, so the
                            // stored choice follows the carousel while it is moving.
                            settings[7] = (byte) mapCarouselIndex(slot);
                            carouselIndex = mapCarouselIndex(slot);
                            int textHeight = fontHeight(5) * 3 >> 1;
                            // Each carousel frame is 319 pixels wide. This centres one frame
                            // inside the item width.
                            int offsetX = carouselWidth - 319 >> 1;
                            int top = screenHeight - textHeight - 64;
                            // The black band under the carousel is painted only when no overlay
                            // value is active, so an active overlay is not covered.
                            if ((overlayActive && overlayIndex >= 0 ? overlayValues[overlayIndex] : 0) == 0) {
                                context.setColor(0);
                                context.fillRect(0, top + textHeight, screenWidth, screenHeight - (top + textHeight));
                            }
                            if (progress == 0) {
                                drawFrame(current + 15, carouselX + offsetX, top + textHeight, 20, 0);
                                int innerClipX = clipX;
                                int innerClipY = clipY;
                                int innerClipWidth = clipWidth;
                                int innerClipHeight = clipHeight;
                                setClip(0, top + textHeight, screenWidth, carouselHeight);
                                // The frames are 15..19 in a ring of five. Adding 5 before taking
                                // the remainder keeps the index non-negative when current is 0 (0
                                // - 1 + 5 = 4, giving frame 19).
                                drawFrame(15 + (current - 1 + 5) % 5, carouselX + offsetX - 319, top + textHeight, 20, 0);
                                drawFrame(15 + (current + 1) % 5, carouselX + offsetX + 319, top + textHeight, 20, 0);
                                setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
                            } else {
                                int innerClipX = clipX;
                                int innerClipY = clipY;
                                int innerClipWidth = clipWidth;
                                int innerClipHeight = clipHeight;
                                setClip(0, top + textHeight, screenWidth, carouselHeight);
                                // shift goes from the full inner width at progress 0 down to 0 at
                                // progress 1024. With an inner width of 319 and progress 512,
                                // shift = 319 - 159 = 160.
                                int shift = carouselWidth - (offsetX << 1)
                                        - (carouselWidth - (offsetX << 1)) * progress / 1024;
                                drawFrame(current + 15, carouselX + shift + offsetX, top + textHeight, 24, 0);
                                drawFrame(15 + (current + 1) % 5, carouselX + shift + offsetX, top + textHeight, 20, 0);
                                drawFrame(15 + (current - 1 + 5) % 5, carouselX + shift + offsetX - 319, top + textHeight, 24, 0);
                                drawFrame(15 + (current + 2) % 5, carouselX + shift + offsetX + 319, top + textHeight, 20, 0);
                                setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
                            }
                            // The hint stays only while the first slot is showing. Moving away
                            // clears showHint for good.
                            if (carouselIndex == 0 && showHint) {
                                drawFrame(21, screenWidth, screenHeight, 40, 0);
                            } else {
                                showHint = false;
                            }
                            int arrowY = top + textHeight + (frameHeight(15) >> 1);
                            int leftArrowX = carouselX;
                            if (carouselX < 5) {
                                leftArrowX = 5;
                            }
                            int rightArrowX;
                            if ((rightArrowX = carouselX + carouselWidth) > screenWidth - 5) {
                                rightArrowX = screenWidth - 5;
                            }
                            if (showArrows) {
                                drawFrame(11, leftArrowX, arrowY, 6, 1);
                                drawFrame(12, rightArrowX, arrowY, 10, 1);
                            }
                            break;
                        }
                    case 2:
                        drawSlider(itemIndex);
                        break;
                    default:
                        break;
                }
            }
        }
        // Restore the clip saved at the start
        if (clipMode != 0) {
            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static void setFollowSelection(boolean follow) {
        followSelection = follow;
    }

    /**
     * Eases from the start offset toward scrollX over scrollDuration milliseconds measured from
     * scrollStartTime.
     */
    private static int currentScrollX() {
        return interpolate(scrollStartX, scrollX, currentTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return interpolate(scrollStartY, scrollY, currentTime - scrollStartTime, scrollDuration);
    }

    /**
     * Returns an offset that keeps the content, padded by margin on each side, against the view
     * edges. With horizontal scrolling off, the current scrollX is returned unchanged and offset
     * is ignored.
     */
    private static int clampScrollX(int offset) {
        if (!horizontalScroll) {
            return scrollX;
        }
        int contentWidth = contentRight - contentLeft + 2 * margin;
        boolean leftInside = contentLeft - margin + offset > viewX;
        boolean rightInside = contentRight + margin + offset < viewX + viewWidth;
        if (contentWidth < viewWidth) {
            if (leftInside && !rightInside) {
                offset = viewX + viewWidth - margin - contentRight - 1;
            }
            // When the content is narrower than the view, any position with the left edge not
            // inside the view resets the offset so the left edge, plus margin, sits one pixel
            // inside. This check runs after the right-edge case, so the left alignment wins when
            // both apply.
            if (!leftInside && rightInside || !leftInside) {
                offset = viewX + margin - contentLeft + 1;
            }
        } else {
            // When the content is wider than the view, the offset is limited so no gap opens at
            // either side.
            if (leftInside && !rightInside) {
                offset = viewX + margin - contentLeft;
            }
            if (!leftInside && rightInside) {
                offset = viewX + viewWidth - margin - contentRight;
            }
        }
        return offset;
    }

    /**
     * Same rule as clampScrollX on the vertical axis, but always applied.
     */
    private static int clampScrollY(int offset) {
        int contentHeight = contentBottom - contentTop + 2 * margin;
        boolean topInside = contentTop - margin + offset > viewY;
        boolean bottomInside = contentBottom + margin + offset < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (topInside && !bottomInside) {
                offset = viewY + viewHeight - margin - contentBottom - 1;
            }
            if (!topInside && bottomInside || !topInside) {
                offset = viewY + margin - contentTop + 1;
            }
        } else {
            if (topInside && !bottomInside) {
                offset = viewY + margin - contentTop;
            }
            if (!topInside && bottomInside) {
                offset = viewY + viewHeight - margin - contentBottom;
            }
        }
        return offset;
    }

    /**
     * True while the content top lies above the view, meaning there is hidden content to scroll
     * back to.
     */
    private static boolean canScrollUp() {
        if (contentTop + scrollY < viewY) {
            return true;
        }
        return false;
    }

    private static boolean canScrollDown() {
        if (contentBottom + scrollY > viewY + viewHeight) {
            return true;
        }
        return false;
    }

    private static void setViewport(int left, int top, int width, int height) {
        viewX = 0;
        viewY = top;
        viewWidth = width;
        viewHeight = height;
    }

    private static void pinItem(int id, boolean pinned) {
        int found;
        if ((found = findItem(id)) != -1) {
            items[found].fixed = true;
        }
    }

    private static void updateScroll() {
        if (!followSelection) {
            return;
        }
        // Scroll so that the selected item is inside the view
        if (selectedItem != -1 && !items[selectedItem].fixed) {
            int selected = selectedItem;
            // Positions are computed with the target scrollX/scrollY, not the animated value, so
            // the check uses where the view is heading.
            int itemLeft = itemBaseX(selected) + scrollX;
            int itemTop = itemBaseY(selected) + scrollY;
            int width = items[selected].width;
            int height = items[selected].height;
            int deltaX = 0;
            int deltaY = 0;
            if (itemLeft + width + margin > viewX + viewWidth) {
                deltaX = viewX + viewWidth - itemLeft - width - margin;
            }
            if (itemTop + height + margin > viewY + viewHeight) {
                deltaY = viewY + viewHeight - itemTop - height - margin;
            }
            // The left and top checks run after the right and bottom checks and overwrite them.
            // When an item is larger than the view, its left or top edge is the one kept visible.
            if (itemLeft - margin < viewX) {
                deltaX = viewX - itemLeft + margin;
            }
            if (itemTop - margin < viewY) {
                deltaY = viewY - itemTop + margin;
            }
            int targetX = clampScrollX(scrollX + deltaX);
            int targetY = clampScrollY(scrollY + deltaY);
            // A new 400 ms animation starts from the currently shown position, so retargeting
            // mid-scroll does not jump.
            if (targetX != scrollX || targetY != scrollY) {
                scrollDuration = 400;
                scrollStartX = currentScrollX();
                scrollStartY = currentScrollY();
                scrollX = targetX;
                scrollY = targetY;
                scrollStartTime = currentTime;
            }
        }
        // Follow the pointer drag where the content overflows the view
        if (dragScrolling) {
            int deltaX = 0;
            int deltaY = 0;
            // An axis follows the drag only while the content overflows the view on that axis.
            if (contentLeft + scrollX < viewX || contentRight + scrollX >= viewX + viewWidth) {
                deltaX = pointerX - dragX;
            }
            if (contentTop + scrollY < viewY || contentBottom + scrollY >= viewY + viewHeight) {
                deltaY = pointerY - dragY;
            }
            int targetX = clampScrollX(scrollX + deltaX);
            int targetY = clampScrollY(scrollY + deltaY);
            scrollX = targetX;
            // The start and end are set equal, so a drag moves the view at once with no easing.
            scrollStartX = targetX;
            scrollY = targetY;
            scrollStartY = targetY;
            scrollStartTime = currentTime;
            // Storing the pointer makes the next update apply only the movement since this one.
            dragX = pointerX;
            dragY = pointerY;
        }
    }

    /**
     * Returns the 0-based row the score would take, or -1 if it does not beat any of the 10
     * entries. A tie does not count, so equal scores rank below older ones.
     */
    private static int scoreRank(int table, int score) {
        if (scoreTable != table || scoreValues == null) {
            loadScores(table);
        }
        for (int rank = 0; rank < 10; rank++) {
            if (score > scoreValues[rank]) {
                return rank;
            }
        }
        return -1;
    }

    /**
     * scoreValues holds 5 columns of 10 rows, with column c of row r at r + c * 10: the score, the
     * shown rank, a zero field, a seconds timestamp and a tie flag. scoreNames holds 2 columns:
     * the name and extra.
     */
    private static int addScore(int table, String name, int score, int stage, int mode, String extra) {
        if (scoreTable != table || scoreValues == null) {
            loadScores(table);
        }
        int rank = -1;
        int position = 0;
        while (position < 10) {
            if (score <= scoreValues[position]) {
                position++;
                continue;
            }
            // Shift the lower entries down by one
            for (int row = 8; row >= position; row--) {
                for (int column = 0; column < 5; column++) {
                    scoreValues[row + 1 + column * 10] = scoreValues[row + column * 10];
                }
                for (int column = 0; column < 2; column++) {
                    scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                }
            }
            scoreValues[position] = score;
            scoreValues[position + 10] = position;
            scoreValues[position + 20] = 0;
            scoreValues[position + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[position + 40] = 0;
            scoreNames[position] = name;
            scoreNames[position + 10] = extra == null ? "" : extra;
            rank = position;
            break;
        }
        if (rank < 0) {
            return -1;
        }
        // Equal scores share a shown rank only when the later row's column-4 flag is non-zero.
        // Entries added here store 0 there, so they get their own row number.
        int shownRank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (scoreValues[row] == lastScore && scoreValues[row + 40] != 0) {
                scoreValues[row + 10] = shownRank;
            } else {
                scoreValues[row + 10] = row + 1;
                shownRank = row + 1;
                lastScore = scoreValues[row];
            }
        }
        saveScores();
        return rank;
    }

    /**
     * The record name is "420" followed by the table number. A missing record resets the table to
     * defaults and returns false.
     */
    private static boolean loadScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] data;
        if ((data = loadRecord(new StringBuffer().append("420").append(scoreTable).toString())) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                recordInput = new DataInputStream(byteInput);
                for (int k = 0; k < scoreValues.length; k++) {
                    scoreValues[k] = recordInput.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = recordInput.readUTF();
                }
                byteInput = null;
                recordInput = null;
            } catch (Exception e) {}
            return true;
        }
        resetScores(table);
        return false;
    }

    /**
     * Writes 50 ints and then 20 UTF strings. This order must match loadScores.
     */
    private static boolean saveScores() {
        if (scoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            for (int k = 0; k < scoreValues.length; k++) {
                dataOutput.writeInt(scoreValues[k]);
            }
            for (int k = 0; k < scoreNames.length; k++) {
                dataOutput.writeUTF(scoreNames[k]);
            }
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            saved = saveRecord(new StringBuffer().append("420").append(scoreTable).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Resets tables 0 and 1, then restores the scoreTable index. The arrays still hold the last
     * reset table.
     */
    private static void resetAllScores() {
        int table = scoreTable;
        for (int k = 0; k < 2; k++) {
            resetScores(k);
        }
        scoreTable = table;
    }

    private static void resetScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int k = 0; k < 10; k++) {
            scoreValues[k + 10] = k + 1;
            // -1 as an empty score means any score of 0 or more beats it in addScore.
            scoreValues[k] = -1;
            scoreValues[k + 20] = 0;
            scoreNames[k] = new StringBuffer().append("").append("").toString();
            scoreValues[k + 40] = 0;
            scoreValues[k + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[k + 10] = "";
        }
        saveScores();
    }

    private static String scoreText(int table) {
        if (scoreTable != table) {
            loadScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            buffer.append('\u0014');
            buffer.append(scoreValues[k + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[k]);
            buffer.append('\u0015');
            buffer.append(scoreValues[k]);
        }
        return buffer.toString();
    }

    /**
     * The hash is kept to 15 bits before each multiply, and the factor is cycled modulo 32768. For
     * "01": the first step gives 1, the factor becomes 29917 * 32749 % 32768 = 21401, and the
     * result is 1 * 21401 + 2 = 21403.
     */
    private static int hashString(String text) {
        int factor = 29917;
        int hash = 0;
        for (int k = 0; k < text.length(); k++) {
            hash = (hash % 32768) * factor + text.charAt(k) - 48 + 1;
            factor = factor * 32749 % 32768;
        }
        return hash;
    }

    private static String encodeString(String text, int key) {
        StringBuffer buffer = new StringBuffer();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            // The alphabet has 71 characters, so each one moves 27 % 70 + 1 = 28 places forward,
            // wrapping at the end. For example, 'A' (index 10) becomes index 38, 'c', and 'z' (61)
            // wraps to 18, 'I'.
            int shift = 27;
            int found;
            char mapped;
            // Characters outside the alphabet are kept as they are
            if ((found = alphabet.indexOf(ch)) == -1) {
                mapped = ch;
            } else {
                int length = alphabet.length();
                int target;
                if ((target = found + (shift % (length - 1) + 1)) >= length) {
                    target -= length;
                }
                mapped = alphabet.charAt(target);
            }
            buffer.append(mapped);
        }
        return buffer.toString();
    }

    /**
     * True until animDuration milliseconds have passed since animStart.
     */
    private static boolean isAnimating() {
        if (animStart + animDuration > currentTime) {
            return true;
        }
        return false;
    }

    private static void startScrollAnimation(int duration, int speed) {
        animStartPosition = scrollPosition;
        animStart = currentTime;
        animSpeed = speed;
        animDuration = duration;
        animOffset = 0;
    }

    /**
     * Manual offsets cancel the animation speed, so the two do not both move the position.
     */
    private static void addScrollOffset(int delta) {
        animOffset += delta;
        animSpeed = 0;
    }

    /**
     * scrollPosition uses 10 fractional bits. It is limited to between 0 and the last line's
     * offset shifted by 10. With no lines, only the lower limit applies.
     */
    private static void clampScrollPosition() {
        if (scrollPosition < 0) {
            scrollPosition = 0;
            return;
        }
        if (lineCount > 0 && scrollPosition > lineOffsets[lineCount - 1] << 10) {
            scrollPosition = lineOffsets[lineCount - 1] << 10;
        }
    }
}
