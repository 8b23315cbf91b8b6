import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] colorTable;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static boolean paused;
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static int frameAccumulator;
    private static int frameCounter;
    private static int spawnInterval;
    private static int frameDelay = 100;
    public static int screenWidth;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int currentTime;
    private static int pendingScore;
    private static int frameTime;
    private static int finalScore;
    private static int currentScore;
    private static short[] gameTables;
    private static boolean endWithScoreScreen;
    private static boolean layoutInProgress;
    private static String[] texts = new String[119];
    private static Graphics offscreen;
    private static boolean canvasShown;
    private static boolean needsFullRedraw;
    private static GameScreen screen;
    private static int[] keyStates = new int[9];
    private static boolean redrawPending;
    private static boolean inputLocked;
    private static int scrollPosition;
    private static int scrollStart;
    private static int slideDuration;
    private static int slideStartTime;
    private static int slideDistance;
    private static int scrollVelocity;
    private static int scrollTimeAccumulator;
    private static int scrollTarget;
    private static int savedScrollTarget;
    private static String layoutString;
    // Text runs: 6 shorts each (start, length, x, y, width, height); a negative entry switches font or color
    private static short[] textRuns = new short[1800];
    private static short[] lineTops = new short[300];
    // Inline images: 4 shorts each (code, x, y, height)
    private static short[] inlineImages = new short[80];
    private static int runCount;
    private static int imageCount;
    private static int scrollableLines;
    private static int lineCount;
    private static int viewHeight;
    private static int textHeight;
    private static int layoutTag;
    private static int savedLayoutTag;
    private static int clipLine;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedFrameX;
    private static int savedFrameY;
    private static int savedFrameWidth;
    private static int savedFrameHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int boxFont;
    private static int topLine;
    private static boolean layoutReady;
    private static Command inCommand;
    private static Random random;
    private static short[] setupData;
    private static short[] extraData;
    private static short[] auxData;
    private static int progressValue;

    /**
     * Runs once per frame and does nothing until a text layout exists. Scroll values are fixed
     * point with 10 fraction bits, so scrollPosition >> 10 is a pixel row.
     */
    private static void updateScroll() {
        if (layoutString == null) {
            return;
        }
        // While a timed slide is running, the position follows an ease-in/ease-out curve over
        // slideDuration. The zero check keeps the division below from dividing by zero.
        if (slideStartTime + slideDuration > currentTime && slideDuration != 0) {
            // eased slide towards the target
            int elapsed = currentTime - slideStartTime;
            // The offset is measured from the midpoint of the slide. Distance from the midpoint
            // drives a quadratic ease that is slow at both ends and fastest in the middle.
            int offset = elapsed - (slideDuration >> 1);
            int distance = offset < 0 ? -offset : offset;
            int remaining = (slideDuration >> 1) - distance;
            // Worked numbers: with slideDuration 250, half is 125. At elapsed 25, offset is -100,
            // remaining is 25 and eased is 625/125 = 5. Progress is then -120, so position is 5
            // out of 250, close to the start.
            int eased = remaining * remaining / (slideDuration >> 1);
            int progress = (slideDuration >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + (slideDuration >> 1);
            // The integer division runs last so precision is kept. With position 5, duration 250
            // and distance 100<<10, the scroll moves 2048 units, which is 2 pixels.
            scrollPosition = scrollStart + position * slideDistance / slideDuration;
            return;
        }
        // Without a slide, a nonzero velocity scrolls with momentum in fixed 10 ms steps, so the
        // decay does not depend on the frame rate.
        if (scrollVelocity != 0) {
            scrollTimeAccumulator += frameTime;
            while (scrollTimeAccumulator > 10) {
                scrollStart = scrollPosition += scrollVelocity;
                // Each step keeps 920/1024 (about 90%) of the velocity. Once the magnitude drops
                // below 10, the velocity snaps to 0 so the motion ends.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScrollPos();
                scrollTimeAccumulator -= 10;
            }
        } else {
            // When the slide has finished or has zero length, the position lands exactly on its
            // end point.
            scrollPosition = scrollStart + slideDistance;
        }
        clampScrollPos();
        // Finds the line whose top lies at or above the current pixel row and whose next line
        // starts below it. This reads lineTops[line + 1], so lineTops must hold one entry past
        // scrollableLines.
        for (int line = 0; line < scrollableLines; line++) {
            if (lineTops[line] <= scrollPosition >> 10 && lineTops[line + 1] > scrollPosition >> 10) {
                topLine = line;
                return;
            }
        }
    }

    /**
     * The save flag also records the target so it can be restored later. Without it, only the
     * active target changes.
     */
    private static void setScrollTarget(int target, boolean save) {
        if (save) {
            savedScrollTarget = target;
        }
        scrollTarget = target;
    }

    private static void layoutText(int tag, int font, String text, int width, int height, boolean save, boolean centered) {
        topLine = 0;
        lineCount = 0;
        scrollPosition = 0;
        startSlide(0, 0);
        int lastPaintTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedLayoutTag = tag;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutTag = tag;
        // Left null while the state is reset, so that any paint happening during layout finds no
        // string. updateScroll returns early on null.
        layoutString = null;
        layoutString = text;
        viewHeight = height;
        runCount = 0;
        scrollableLines = 0;
        maxLineWidth = 0;
        clipLine = -1;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontLineHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int imageIndex = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int floatBottom = -1;
        int rowImageStart = 0;
        int alignImageStart = 0;
        int wordWidth = 0;
        int rowRunStart = 0;
        int alignChanged = 0;
        int alignRunStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // A long layout gives the canvas a chance to repaint every 250 ms. layoutReady stays
            // false until the end, so drawText skips the unfinished layout.
            if ((!canvasShown || !needsFullRedraw && canvasShown) && (int) (System.currentTimeMillis() - lastPaintTime) > 250) {
                layoutInProgress = true;
                waitForPaint();
                lastPaintTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int newLine = 0;
            switch (ch) {
                case '\n':
                    // A hard newline first moves below any floating image, so the next paragraph
                    // does not wrap beside it.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tagStart = pos - 1;
                        int code = 0;
                        // The tag code is parsed as decimal digits up to ':'. A tag with no ':'
                        // reads past the end of the text and throws.
                        for (; text.charAt(pos) != ':'; pos++) {
                            code = code * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Color entries are stored as -(code + 16384). Font entries are
                                // stored as -(code + 1), which stays above -16384, so drawText can
                                // tell the two kinds apart by magnitude.
                                textRuns[runIndex++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            textRuns[runIndex++] = (short) -(code + 1);
                            spaceWidth = textWidth(font = fontForCode(code), " ");
                            fontLineHeight = fontHeight(font);
                            // At the start of a segment the new font sets the row height. Once
                            // content is on the row, the height only grows.
                            if (cursorX == segmentStart) {
                                rowHeight = fontLineHeight;
                            }
                            break;
                        }
                        // image size packed as width << 16 | height
                        int size;
                        if (code == 1) {
                            // Code 1 is the progress bar. Its width is progressValue in fixed
                            // point with 11 fraction bits, and its height is 15.
                            size = (progressValue >> 11) << 16 | 0xf;
                        } else {
                            int image = imageForCode(code);
                            size = getFrameWidth(image) << 16 | getFrameHeight(image);
                        }
                        int imageW = size >> 16 & 0xffff;
                        int imageH = size & 0xffff;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            // If an inline image does not fit, the line breaks and the tag is
                            // parsed again on the next line. An image wider than the whole width
                            // is placed anyway, to avoid looping forever.
                            if ((cursorX += imageW) > rightEdge && width >= imageW) {
                                pos = tagStart;
                                newLine = 1;
                                cursorX -= imageW;
                                break;
                            }
                            inlineImages[imageIndex++] = (short) code;
                            inlineImages[imageIndex++] = (short) itemX;
                            inlineImages[imageIndex++] = (short) lineY;
                            inlineImages[imageIndex++] = (short) imageH;
                            if (rowHeight < imageH) {
                                rowHeight = imageH;
                            }
                            segmentEnd = cursorX;
                            if (pos == length) {
                                newLine = 1;
                            }
                            break;
                        }
                        // A floating image is only placed at the start of a row. Otherwise the row
                        // is ended and the tag is parsed again from tagStart.
                        if (cursorX == 0) {
                            switch (align) {
                                // Alignment 0 floats the image on the left, and text continues to
                                // its right.
                                case 0:
                                    itemX = 0;
                                    leftMargin = imageW;
                                    cursorX = imageW;
                                    break;
                                // Alignment 1 floats the image on the right, narrowing the line
                                // until the text passes floatBottom.
                                case 1:
                                    {
                                        int left = width - imageW;
                                        itemX = left;
                                        rightMargin = left;
                                        rightEdge = left;
                                        break;
                                    }
                                // A centered image takes a row of its own. Extra lineTops entries
                                // are added at font-line steps so that line-by-line scrolling can
                                // stop inside it.
                                case 2:
                                    itemX = (width - imageW) / 2;
                                    rowHeight = imageH;
                                    newLine = 1;
                                    for (int lineOffset = fontLineHeight; lineOffset < imageH; lineOffset += fontLineHeight) {
                                        lineTops[lineIndex] = (short) (lineY + lineOffset);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStart = cursorX;
                            // Text wraps beside the image until lineY passes this row, which
                            // leaves a 2 pixel gap below it.
                            floatBottom = lineY + imageH + 2;
                            inlineImages[imageIndex++] = (short) code;
                            inlineImages[imageIndex++] = (short) itemX;
                            inlineImages[imageIndex++] = (short) lineY;
                            inlineImages[imageIndex++] = (short) imageH;
                            rowImageStart = imageIndex;
                            alignImageStart = imageIndex;
                            break;
                        }
                        newLine = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStart) {
                        newLine = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStart) {
                        newLine = 1;
                    }
                    break;
                case ' ':
                    // A space only adds width after content in the segment, so leading spaces are
                    // dropped. Runs of spaces collapse into one.
                    if (cursorX > segmentStart) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int breakPos = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int marginWidth = rightMargin - leftMargin;
                        // Measures from wordStart to each delimiter. breakPos keeps the last
                        // delimiter that still fit, so several short words can be grouped into one
                        // run.
                        for (; pos <= length; pos++) {
                            int next;
                            if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int measured;
                                if ((measured = textWidth(font, text.substring(wordStart, pos))) > available) {
                                    if (breakPos >= 0) {
                                        pos = breakPos;
                                        // When a following word overflows and a space follows it,
                                        // the row ends after this run. This only applies when the
                                        // overflowing part would fit on an empty line.
                                        if (next == 32 && measured - wordWidth < marginWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // If the word fits on a fresh full-width line, the line wraps
                                    // and the word is measured again from wordStart.
                                    if (available < marginWidth && measured < marginWidth) {
                                        pos = wordStart;
                                        newLine = 1;
                                        break;
                                    }
                                    // word longer than the line: cut it where it fits
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // Not even one character fits. On a full-width line one
                                    // character is forced, so progress is made and the layout
                                    // cannot loop forever.
                                    if (wordStart == --pos) {
                                        if (partWidth < marginWidth) {
                                            newLine = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                breakPos = pos;
                                wordWidth = measured;
                                if (next != 32) {
                                    // At a tag or newline, trailing spaces are trimmed before the
                                    // run width is measured.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (newLine == 0) {
                            itemX = cursorX;
                            segmentEnd = cursorX += wordWidth;
                            // Each run is stored as 6 shorts. The text offset and length are also
                            // shorts, so text longer than 32767 characters overflows them.
                            textRuns[runIndex++] = (short) wordStart;
                            textRuns[runIndex++] = (short) (pos - wordStart);
                            textRuns[runIndex++] = (short) itemX;
                            textRuns[runIndex++] = (short) lineY;
                            textRuns[runIndex++] = (short) wordWidth;
                            textRuns[runIndex++] = (short) fontLineHeight;
                            if (breakAfter != 0) {
                                newLine = 1;
                            }
                            if (rowHeight < fontLineHeight) {
                                rowHeight = fontLineHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                newLine = 1;
            }
            if (alignChanged != 0 || newLine != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment for right or centered alignment
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (alignRunStart < runIndex) {
                        // Negative entries are single-short font or color markers, so they advance
                        // by 1 rather than 6.
                        if (textRuns[alignRunStart] >= 0) {
                            textRuns[alignRunStart + 2] += shift;
                            alignRunStart += 6;
                            continue;
                        }
                        alignRunStart++;
                    }
                    for (; alignImageStart < imageIndex; alignImageStart += 4) {
                        inlineImages[alignImageStart + 1] += shift;
                    }
                    // After right-aligned content, the remaining space to its left becomes the new
                    // rightEdge, so later text fills in before it.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEnd;
                    } else {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    alignRunStart = runIndex;
                    alignImageStart = imageIndex;
                }
                segmentStart = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (newLine != 0) {
                // center the row's items vertically
                while (rowRunStart < runIndex) {
                    if (textRuns[rowRunStart] >= 0) {
                        // Runs shorter than the row are moved down by half the difference. For
                        // example, a 12 pixel font in a 20 pixel row moves down 4.
                        textRuns[rowRunStart + 3] += (rowHeight - textRuns[rowRunStart + 5]) / 2;
                        rowRunStart += 6;
                        continue;
                    }
                    rowRunStart++;
                }
                for (; rowImageStart < imageIndex; rowImageStart += 4) {
                    inlineImages[rowImageStart + 2] += (rowHeight - inlineImages[rowImageStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = fontLineHeight;
                // Once the rows pass the float, the full width is restored. Until then, rows keep
                // the narrowed margins.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineTops[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Pads lines so that the content height covers any floating image still open.
        while (lineY <= floatBottom) {
            lineY += fontLineHeight;
            lineTops[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        runCount = runIndex;
        imageCount = imageIndex;
        lineCount = lineIndex;
        // Walks back from the end to find the first line from which the rest of the text still
        // fits in the view height. That line count becomes scrollableLines.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineTops[lineCount - 1] - lineTops[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        scrollableLines = lineIndex;
        layoutReady = true;
        layoutInProgress = false;
    }

    private static void drawText(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int saveColor = offscreen.getColor();
        int baseFont = font;
        int index = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        int right = 0 + screenWidth;
        // The clip covers the frame's text area plus one pixel each side. textY - frameY is the
        // top padding, counted twice.
        int bottom = top + frameHeight - (textY - frameY << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int upper = top > oldClipY ? top : oldClipY;
        setClip(left, upper, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
        int offset = scroll;
        // clipLine, when set to 0 or more, stops drawing at that line's top. Otherwise drawing
        // goes one pixel past the view.
        int limit = clipLine >= 0 ? (int) lineTops[clipLine] : viewHeight + 1;
        int overflow;
        // The scroll offset is capped at the overflow so the last line cannot scroll above the
        // bottom.
        if ((overflow = textHeight - viewHeight) > 0 && scroll > overflow) {
            offset = overflow;
        }
        while (index < runCount) {
            if (textRuns[index] < 0) {
                int code;
                // Font markers use code 0 to restore the caller's font. Larger magnitudes are
                // color markers, with code 0 restoring the entry color.
                if ((code = -textRuns[index] - 1) < 16383) {
                    font = code == 0 ? baseFont : fontForCode(code);
                } else {
                    code -= 16383;
                    int color;
                    if (code == 0) {
                        color = saveColor;
                    } else {
                        switch (code) {
                            case 1:
                                color = 0;
                                break;
                            case 2:
                                color = 52224;
                                break;
                            case 3:
                                color = 13421772;
                                break;
                            case 4:
                                color = 0;
                                break;
                            case 5:
                                color = 0;
                                break;
                            default:
                                color = -1;
                                break;
                        }
                    }
                    offscreen.setColor(color);
                }
                index++;
                continue;
            }
            int rowY;
            if ((rowY = textRuns[index + 3] - offset) >= limit) {
                break;
            }
            // Runs are stored top to bottom, so the first run below the view ends the loop.
            if (rowY > -textRuns[index + 5] && rowY <= viewHeight) {
                int drawY = rowY + y;
                int drawX = x + textRuns[index + 2];
                short start = textRuns[index];
                drawString(font, layoutString.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
            } else if (rowY >= 0) {
                break;
            }
            index += 6;
        }
        int imageY;
        for (int item = 0; item < imageCount && (imageY = inlineImages[item + 2] - offset) < limit; item += 4) {
            if (imageY >= -inlineImages[item + 3] && imageY < viewHeight) {
                int drawX = x + inlineImages[item + 1];
                short code = inlineImages[item];
                int drawY = imageY + y;
                if (code == 1) {
                    // progress bar: left cap, stretched middle, right cap
                    drawFrame(resolveImage(24), drawX, drawY, 20, 0);
                    int barX = drawX + 28;
                    int barWidth = (progressValue >> 11) - 28 - 25;
                    int underflow = 0;
                    if (barWidth < 0) {
                        underflow = barWidth;
                        barWidth = 0;
                    }
                    drawRepeatedSprite(resolveImage(25), barX, drawY, barWidth);
                    drawFrame(resolveImage(26), barX + (barWidth + underflow), drawY, 20, 0);
                } else {
                    drawFrame(resolveImage(imageForCode(code)), drawX, drawY, 20, 0);
                }
            } else if (imageY >= 0) {
                break;
            }
        }
        // The clip and color are restored so later painting does not inherit the text state.
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        offscreen.setColor(saveColor);
    }

    /**
     * The text is laid out inside the padding, 2 pixels narrower. Then the frame is sized and
     * placed using alignFlags: 4 and 8 for vertical, 1 and 2 for horizontal. The frame is saved
     * for restoring later.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean unused) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        layoutText(-1, font, text, innerWidth - 2, innerHeight, true, true);
        if ((linesPerPage = innerHeight / fontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // Counts pages by moving topLine each time a line starts a view height past it. topLine is
        // reset to 0 afterwards.
        for (int line = 1; line < lineCount; line++) {
            if (lineTops[line] - lineTops[topLine] >= viewHeight) {
                topLine = line - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollableLines - 1;
        frameX = x + padX;
        frameY = y + padY;
        frameWidth = width - (padX << 1);
        frameHeight = height - (padY << 1);
        textX = frameX;
        textY = frameY;
        int contentHeight;
        // Short text is centered vertically in the frame.
        if ((contentHeight = textHeight) < frameHeight) {
            textY += frameHeight - contentHeight >> 1;
        }
        if (alignFlags != 0) {
            // Only single-page text shrinks the frame to the content height. Paged text keeps the
            // full height.
            if (pageCount == 1) {
                int offset = height - (padY << 1) - contentHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    frameY += offset >> 1;
                    frameHeight -= offset;
                } else if ((alignFlags & 4) != 0) {
                    frameY = textY = frameY + frameHeight - contentHeight;
                    frameHeight = contentHeight;
                } else if ((alignFlags & 8) != 0) {
                    textY = frameY;
                    frameHeight = contentHeight;
                }
            }
            int diff = width - (padX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                frameX += diff >> 1;
                frameWidth -= diff;
            } else if ((alignFlags & 1) != 0) {
                frameX += diff >> 1;
                frameWidth -= diff >> 1;
            } else if ((alignFlags & 2) != 0) {
                frameWidth -= diff >> 1;
            }
        }
        // The padding is added back so the frame values describe the outer box.
        frameX -= padX;
        frameY -= padY;
        frameWidth += padX << 1;
        frameHeight += padY << 1;
        boxFont = font;
        topLine = 0;
        savedFrameX = frameX;
        savedFrameY = frameY;
        savedFrameWidth = frameWidth;
        savedFrameHeight = frameHeight;
        savedTextX = textX;
        savedTextY = textY;
    }

    private static boolean stepLineOnKey(int key) {
        // Scrolling up from a position between lines first snaps back to the current line's top,
        // unless a slide is still running.
        if (key == 4 && (scrollPosition & 0x3ff) != 0 && !isSlideFinished()) {
            startSlide(250, -(scrollPosition - (lineTops[topLine] << 10)));
            return true;
        }
        // Key 2 steps down a line and key 4 steps up. Both clamp at 0 to lastScrollLine and return
        // false at the limits.
        if (key == 2 && ++topLine > lastScrollLine) {
            topLine = lastScrollLine;
            return false;
        }
        if (key == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        startSlide(250, (lineTops[topLine] << 10) - scrollPosition);
        return true;
    }

    /**
     * Key 1 pages down to the last line that still fits in the view. It always advances by at
     * least one line, so it cannot stall. Key 3 pages up by about one view height.
     */
    private static boolean jumpLineOnKey(int key) {
        if (key == 1) {
            int line = topLine + 1;
            while (line < lineCount) {
                if (lineTops[line] - lineTops[topLine] <= viewHeight && line <= lastScrollLine) {
                    line++;
                    continue;
                }
                line--;
                if (topLine != line) {
                    topLine = line;
                } else {
                    topLine++;
                }
                startSlide(500, (lineTops[topLine] << 10) - scrollPosition);
                return true;
            }
        }
        if (key == 3) {
            if (topLine == 0) {
                return false;
            }
            int previousLine = topLine;
            while (topLine > 0) {
                topLine--;
                if (lineTops[previousLine] - lineTops[topLine] > viewHeight) {
                    topLine++;
                    if (previousLine == topLine) {
                        topLine--;
                    }
                    startSlide(500, (lineTops[topLine] << 10) - scrollPosition);
                    return true;
                }
            }
            topLine = 0;
            startSlide(500, (lineTops[topLine] << 10) - scrollPosition);
            return true;
        }
        return false;
    }

    private static String promptText(String title, String question, int maxlen, int type, int errorcheck) {
        TextBox t = new TextBox(title, question, 8, 0);
        inCommand = new Command(texts[102], 4, 0);
        t.addCommand(inCommand);
        t.setCommandListener(screen);
        GameMidlet.display.setCurrent(t);

        try {
            // Blocks the calling thread until commandAction notifies inCommand. It must not run on
            // the event thread, or the command would never be delivered. The title, question and
            // other arguments are not passed to the TextBox, which always has a maximum size of 8
            // and no constraints.
            synchronized (inCommand) {
                inCommand.wait();
            }
        } catch (InterruptedException e) {
            return "";
        }

        GameMidlet.display.setCurrent(screen);
        inCommand = null;
        // The queue is cleared so keys pressed in the text box are not acted on by the game.
        resetKeyQueue();
        return t.getString();
    }

    private static int indexOfChar(int set, char c) {
        // gameTables[77 + set] and gameTables[78 + set] bound the characters of the set in the
        // table starting at index 85. An unknown character returns 0, the same as the first entry.
        for (int cur_index = 0; cur_index < gameTables[80 + (set + 1 - 3)] - gameTables[80 + (set - 3)]; cur_index++) {
            if (gameTables[85 + (gameTables[80 + (set - 3)] + cur_index)] == c) {
                return cur_index;
            }
        }
        return 0;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        int current = random.nextInt();
        // Clearing the sign bit gives a value from 0 to 2147483647, safe for the % operator.
        return current & 2147483647;
    }

    private static void fillTiles(int tileIndex, int start, int unused, int width, int height) {
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        setClip(start, 0, width, height);
        int tileWidth = getFrameWidth(tileIndex);
        int tileHeight = getFrameHeight(tileIndex);

        // Tiles start at the clip origin and are clipped on the right and bottom edges.
        for (int rowY = 0; rowY < height; rowY += tileHeight) {
            for (int colX = start; colX < start + width; colX += tileWidth) {
                drawFrame(tileIndex, colX, rowY, 20, 0);
            }
        }

        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static String separateTriplets(String text, String delimiter) {
        StringBuffer sb = new StringBuffer();
        // The first group holds the leftover digits, so "1234567" with "," becomes "1,234,567".
        int start = text.length() % 3;
        sb.append(text.substring(0, start));

        for (int i = start; i < text.length(); i += 3) {
            if (i > 0) {
                sb.append(delimiter);
            }

            sb.append(text.substring(i, i + 3));
        }

        return sb.toString();
    }

    private static int mulFixed(int a, int b) {
        // Fixed point with 11 fraction bits, so 2048 stands for 1.0. The long product avoids
        // overflow before the shift, and 3072 × 3072 gives 4608 (1.5 × 1.5 = 2.25).
        int C = (int) (((long) a * (long) b) >> 11);
        return C;
    }

    private static int divFixed(int a, int b) {
        // Fixed-point division with 11 fraction bits. A zero b throws ArithmeticException.
        int C = (int) ((((long) a << 11)) / b);
        return C;
    }
}
