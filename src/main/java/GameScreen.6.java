import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intTable;
    private static int baseValue;
    private static int offsetValue;
    private static boolean initialized;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] dataBuffer = new byte[64814];
    private static boolean loaded;
    private static int position;
    private static int dataLength;
    private static int currentIndex = 0;
    private static int scalePercent = 100;
    private static Object[] objects;
    private static boolean paused = false;
    public static int state;
    private static int frameCount;
    private static int pendingIndex = -1;
    private static int previousIndex = -1;
    private static int originX;
    private static int originY;
    private static int canvasWidth;
    private static int currentTime;
    private static int canvasHeight;
    private static byte[] resourceData;
    private static boolean dirty;
    private static long lastTime;
    private static byte mode;
    private static boolean running;
    private static int cursorX;
    private static int cursorY;
    private static boolean exiting = false;
    private static boolean repaintNeeded;
    private static boolean shown;
    private static Graphics graphics;
    private static boolean suspended = false;
    private static boolean groupsEnabled;
    private static int[] groupIds = new int[5];
    private static int groupIndex;
    private static boolean navigationEnabled;
    private static ButtonDef[] keyBindings;
    private static int keyBindingCount;
    private static boolean wrapNavigation;
    private static int scrollLeft;
    private static int scrollRight;
    private static int scrollBottom;
    private static int scrollTop;
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatTime;
    private static boolean keyHandled;
    private static int contentLeft;
    private static int contentRight;
    private static int contentTop;
    private static int contentBottom;
    private static int widgetCount;
    private static Actor[] widgets;
    private static int[] drawOrder;
    private static boolean focusActive;
    private static int focusedIndex;
    private static boolean inputLocked;
    private static boolean horizontalNavigation;
    private static boolean verticalOnly;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    private static void addChoice(int id, int value, boolean flag, boolean altFlag, int param, int altParam, int x,
            int y, int width, int height) {
        Actor widget;
        (widget = new Actor()).kind = 1;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.label = "";
        widget.type = 1;
        widget.flags = 5;
        widget.fixed = true;
        widget.scrolling = false;
        widget.params = new int[14];
        widget.params[0] = value;
        widget.params[1] = 1;
        widget.params[2] = 0;
        widget.params[5] = 0;
        widget.params[8] = 0;
        widget.params[3] = 500;
        widget.params[4] = 0;
        widget.params[6] = 0;
        widget.params[7] = 1024;
        widget.params[10] = 1024;
        widget.params[9] = 512;
        widget.params[12] = 0;
        widget.params[11] = 1;
        widget.params[13] = 512;
        // Anchor 20 positions the widget through the alignment rules in addSprite.
        addSprite(widget, 20, false);
        widget.params = null;
    }

    private static void setWrapNavigation(boolean enabled) {
        wrapNavigation = enabled;
    }

    private static void performAction(int index, int action, int phase) {
        // Phase 2 runs phase 0 first and then continues as phase 1. In the switch below, phase 1
        // changes nothing.
        while (true) {
            // An index of -1, meaning a target was not found, does nothing.
            if (index == -1) {
                return;
            }
            if (phase != 2) {
                break;
            }
            performAction(index, action, 0);
            phase = 1;
        }
        switch (action) {
            case 0:
                if (phase == 0) {
                    dispatchEvent(index, 1, true);
                    return;
                }
                break;
            case 1:
                if (phase == 0) {
                    stepWidgetBack(widgets[index].id);
                    return;
                }
                break;
            case 2:
                if (phase == 0) {
                    stepWidgetForward(widgets[index].id);
                    return;
                }
                break;
            case 3:
                if (phase == 0) {
                    // Action 3 raises the widget value by one and action 4 lowers it by one. Any
                    // range limits are left to setWidgetValue.
                    setWidgetValue(index, getWidgetValue(index) + 1);
                    return;
                }
                break;
            case 4:
                if (phase == 0) {
                    setWidgetValue(index, getWidgetValue(index) - 1);
                }
                break;
            default:
                return;
        }
    }

    private static void focusIfVisible(int index) {
        if (widgets[index].visible) {
            selectItem(index);
        }
    }

    private static void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
    }

    private static void setFocusActive(boolean active) {
        // Nothing happens unless the state actually changes. On activation, the drag state is
        // reset, and the widget with id 0 is focused only when nothing is focused yet and it is
        // visible.
        if (focusActive != active) {
            focusActive = active;
            if (active && widgetCount > 0) {
                resetDrag();
                if (focusedIndex == -1) {
                    int index;
                    if ((index = indexOfSprite(0)) != -1) {
                        focusIfVisible(index);
                    }
                }
            }
        }
    }

    // The high flag bits of the index are masked off for the lookup; floating widgets are
    // pushed out by the scroll margins on the side of the view they lie on.
    private static int getDisplayX(int index) {
        // The index may carry wrap flags in its high bits (0x1000000 to 0x8000000), so the widget
        // is looked up with them masked off. Only floating widgets get shifted, and they are
        // pushed outward by the scroll margin on whichever half of the view they sit in.
        int x = getWorldX(index);
        boolean floating;
        if (!(floating = widgets[index & 0xf0ffffff].floating)) {
            return x;
        }
        // The view centre is viewX plus half of viewWidth.
        if (x < viewX + (viewWidth >> 1)) {
            return x - scrollLeft;
        }
        return x + scrollRight;
    }

    private static int getDisplayY(int index) {
        int y = getWorldY(index);
        boolean floating;
        if (!(floating = widgets[index & 0xf0ffffff].floating)) {
            return y;
        }
        if (y < viewY + (viewHeight >> 1)) {
            return y - scrollTop;
        }
        return y + scrollBottom;
    }

    // Compares two targets by their distance along the main axis relative to their squared distance.
    private static int compareDistance(int x, int w, int x1, int w1, int x2, int w2, int unused, int y, int h,
            int y1, int h1, int y2, int h2) {
        int dx1 = x + (w >> 1) - (x1 + (w1 >> 1)) < 0 ? -(x + (w >> 1) - (x1 + (w1 >> 1)))
                : x + (w >> 1) - (x1 + (w1 >> 1));
        int dx2 = x + (w >> 1) - (x2 + (w2 >> 1)) < 0 ? -(x + (w >> 1) - (x2 + (w2 >> 1)))
                : x + (w >> 1) - (x2 + (w2 >> 1));
        int dy1 = y + (h >> 1) - (y1 + (h1 >> 1)) < 0 ? -(y + (h >> 1) - (y1 + (h1 >> 1)))
                : y + (h >> 1) - (y1 + (h1 >> 1));
        int dy2 = y + (h >> 1) - (y2 + (h2 >> 1)) < 0 ? -(y + (h >> 1) - (y2 + (h2 >> 1)))
                : y + (h >> 1) - (y2 + (h2 >> 1));
        // The score is the axis distance scaled by 65536 and divided by the squared distance, so a
        // target lying straight along the axis beats one off to the side. For example, dx=10, dy=0
        // gives 6553, while dx=10, dy=10 gives 3276.
        int score1 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
        int score2 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
        if (score1 == score2) {
            return 0;
        }
        // A higher score means the first target is preferred, and the function returns -1 in that
        // case.
        if (score1 > score2) {
            return -1;
        }
        return 1;
    }

    private static int pickCandidate(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int toX,
            int toY, int toWidth, int toHeight, int candidate, int best) {
        // Only candidates lying past the source rectangle in the direction of travel, and visible,
        // are considered. Anything else leaves the current best unchanged.
        if (dx > 0 && toX + toWidth <= fromX + fromWidth || dx < 0 && toX >= fromX
                || dy > 0 && toY + toHeight <= fromY + fromHeight || dy < 0 && toY >= fromY
                || !widgets[candidate & 0xf0ffffff].visible) {
            return best;
        }
        // The first acceptable candidate is taken without comparison.
        if (best == -1) {
            return candidate;
        }
        int focused = focusedIndex;
        int focusX = getDisplayX(focused);
        int focusY = getDisplayY(focused);
        int focusWidth = widgets[focused & 0xf0ffffff].width;
        int focusHeight = widgets[focused & 0xf0ffffff].height;
        int candidateX = getDisplayX(candidate);
        int candidateY = getDisplayY(candidate);
        int candidateWidth = widgets[candidate & 0xf0ffffff].width;
        int candidateHeight = widgets[candidate & 0xf0ffffff].height;
        int bestX = getDisplayX(best);
        int bestY = getDisplayY(best);
        int bestWidth = widgets[best & 0xf0ffffff].width;
        int bestHeight = widgets[best & 0xf0ffffff].height;
        // In vertical-only mode the x extents are flattened, so only vertical offsets decide the
        // choice.
        if (verticalOnly) {
            focusX = 0;
            candidateX = 0;
            bestX = 0;
            focusWidth = 1;
            candidateWidth = 1;
            bestWidth = 1;
        }
        boolean closer;
        if (dy == 0) {
            closer = compareDistance(focusX, focusWidth, candidateX, candidateWidth, bestX, bestWidth, 0, focusY,
                    focusHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
        } else if (dx == 0) {
            closer = compareDistance(focusY, focusHeight, candidateY, candidateHeight, bestY, bestHeight, 0, focusX,
                    focusWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
        } else {
            // Diagonal moves never replace an existing best.
            closer = false;
        }
        if (closer) {
            return candidate;
        }
        return best;
    }

    private static void updateKeyRepeat() {
        if (!isKeyHeld(repeatKey)) {
            repeatKey = 0;
            return;
        }
        int held;
        // The first repeat fires 400 ms after the press and later ones every 100 ms. The loop
        // catches up when frames arrive late. For example, if the key has been held 650 ms with
        // repeatCount 0, it fires at 400, then at 500 and 600, and stops with 50 ms left over.
        while ((held = currentTime - repeatTime) > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1) {
            handleKey(repeatKey);
            if (repeatCount < 1) {
                repeatTime += 400;
            } else {
                repeatTime += 100;
            }
            repeatCount++;
        }
    }

    private static void handleKey(int key) {
        if (!inputLocked && widgetCount > 0) {
            boolean bound = false;
            // Every binding that matches the key fires, not just the first. Bound keys take
            // precedence over focus navigation and skip it entirely.
            for (int binding = 0; binding < keyBindingCount; binding++) {
                if (matchesKey(key, keyBindings[binding].keyCode)) {
                    int target;
                    performAction(target = indexOfSprite(keyBindings[binding].targetId),
                            keyBindings[binding].action, 0);
                    bound = true;
                }
            }
            if (bound) {
                keyHandled = true;
                clearTileUsage();
                return;
            }
            if (!navigationEnabled) {
                return;
            }
            // This is read before focus is assigned below, so a press that only establishes focus
            // does not also act or move.
            boolean hadFocus = focusedIndex != -1;
            if (focusActive && focusedIndex == -1) {
                selectItem(0);
            }
            if (!focusActive) {
                setFocusActive(true);
                if (focusedIndex == -1) {
                    focusIfVisible(0);
                }
            }
            boolean acted = false;
            if (hadFocus) {
                // The activate key runs action 0 on the focused widget regardless of its kind.
                if (matchesKey(key, 458768)) {
                    performAction(focusedIndex, 0, 0);
                    acted = true;
                } else if (focusedIndex != -1 && widgets[focusedIndex].kind == 1) {
                    if (matchesKey(key, 262152)) {
                        performAction(focusedIndex, 1, 0);
                        acted = true;
                    } else if (matchesKey(key, 262156)) {
                        performAction(focusedIndex, 2, 0);
                        acted = true;
                    }
                } else if (focusedIndex != -1 && widgets[focusedIndex].kind == 2) {
                    if (matchesKey(key, 262152)) {
                        performAction(focusedIndex, 4, 0);
                        acted = true;
                    } else if (matchesKey(key, 262156)) {
                        performAction(focusedIndex, 3, 0);
                        acted = true;
                    }
                }
                if (!acted) {
                    int dx = 0;
                    int dy = 0;
                    // Left and right only count as movement while horizontal navigation is on. Up
                    // and down are always used.
                    if (matchesKey(key, 262152) && horizontalNavigation) {
                        dx--;
                    }
                    if (matchesKey(key, 262156) && horizontalNavigation) {
                        dx++;
                    }
                    if (matchesKey(key, 262144)) {
                        dy--;
                    }
                    if (matchesKey(key, 262148)) {
                        dy++;
                    }
                    if (dx != 0 || dy != 0) {
                        int best = -1;
                        int currentId = focusedIndex == -1 ? -1 : widgets[focusedIndex].id;
                        int group;
                        // Group 0 is used when groups are disabled or no group index is set.
                        int groupSize = getGroupSize(group = groupsEnabled && groupIndex >= 0 ? groupIds[groupIndex] : 0);
                        int nextId;
                        // Step through the members of the current group; 1003 is the extra target between the ends.
                        step: {
                            if (dx + dy > 0) {
                                for (int member = 0; member < groupSize - 1; member++) {
                                    if (currentId == getGroupMember(group, member)) {
                                        nextId = getGroupMember(group, member + 1);
                                        break step;
                                    }
                                }
                                if (currentId == getGroupMember(group, groupSize - 1)) {
                                    // From the last member, focus moves to target 1003 when an
                                    // extra target exists (except in group 2), and otherwise wraps
                                    // to the first member.
                                    nextId = getExtraTarget() != -1 && group != 2 ? 1003 : getGroupMember(group, 0);
                                } else if (currentId == 1003) {
                                    nextId = getGroupMember(group, 0);
                                } else {
                                    nextId = -1;
                                }
                            } else if (dx + dy < 0) {
                                for (int member = 1; member < groupSize; member++) {
                                    if (currentId == getGroupMember(group, member)) {
                                        nextId = getGroupMember(group, member - 1);
                                        break step;
                                    }
                                }
                                if (currentId == getGroupMember(group, 0)) {
                                    // This mirrors the forward case: from the first member, focus
                                    // goes to 1003 or wraps to the last member.
                                    nextId = getExtraTarget() != -1 && group != 2 ? 1003
                                            : getGroupMember(group, groupSize - 1);
                                } else if (currentId == 1003) {
                                    nextId = getGroupMember(group, groupSize - 1);
                                } else {
                                    nextId = -1;
                                }
                            } else {
                                nextId = -1;
                            }
                        }
                        // A group step wins over spatial search. Spatial search runs only when the
                        // current id is not in the group.
                        if (nextId != -1) {
                            focusById(nextId);
                            return;
                        }
                        int fromX;
                        int fromY;
                        int fromWidth;
                        int fromHeight;
                        if (focusedIndex != -1) {
                            fromX = getDisplayX(focusedIndex);
                            fromY = getDisplayY(focusedIndex);
                            fromWidth = widgets[focusedIndex].width;
                            fromHeight = widgets[focusedIndex].height;
                        } else {
                            // With nothing focused, the search starts from a 1x1 box at the
                            // cursor.
                            fromX = cursorX;
                            fromY = cursorY;
                            fromHeight = 1;
                            fromWidth = 1;
                        }
                        // The margins are rebuilt from scratch on each move. Floating widgets just
                        // outside the view, but inside the content bounds, push the search
                        // positions of other floating widgets outward.
                        scrollLeft = 0;
                        scrollRight = 0;
                        scrollBottom = 0;
                        scrollTop = 0;
                        for (int index = 0; index < widgetCount; index++) {
                            if (widgets[index].floating && widgets[index].visible) {
                                int x = getWorldX(index);
                                int y = getWorldY(index);
                                int width = widgets[index].width;
                                if (y + widgets[index].height > contentTop && y < contentBottom) {
                                    if (x < viewX && x > contentLeft) {
                                        int margin;
                                        if ((margin = x - contentLeft) > scrollLeft) {
                                            scrollLeft = margin;
                                        }
                                    } else {
                                        int margin;
                                        if (x > viewX + viewWidth && x < contentRight
                                                && (margin = contentRight - x) > scrollRight) {
                                            scrollRight = margin;
                                        }
                                    }
                                }
                                if (x + width > contentLeft && x < contentRight) {
                                    if (y < viewY && y > contentTop) {
                                        int margin;
                                        if ((margin = y - contentTop) > scrollTop) {
                                            scrollTop = margin;
                                        }
                                    } else {
                                        int margin;
                                        if (y > viewY + viewHeight && y < contentBottom
                                                && (margin = contentBottom - y) > scrollBottom) {
                                            scrollBottom = margin;
                                        }
                                    }
                                }
                            }
                        }
                        for (int index = 0; index < widgetCount; index++) {
                            // The focused widget itself and inactive widgets are never candidates.
                            if (index != focusedIndex && widgets[index].active) {
                                int toX = getDisplayX(index);
                                int toY = getDisplayY(index);
                                int toWidth = widgets[index].width;
                                int toHeight = widgets[index].height;
                                if (verticalOnly) {
                                    best = pickCandidate(0, dy, 0, fromY, 1, fromHeight, 0, toY, 1, toHeight, index,
                                            best);
                                } else {
                                    best = pickCandidate(dx, dy, fromX, fromY, fromWidth, fromHeight, toX, toY,
                                            toWidth, toHeight, index, best);
                                }
                                // With wrapping, the widget is also tried at its wrapped-around positions.
                                if (wrapNavigation) {
                                    if (dy > 0) {
                                        toY = getDisplayY(index | 0x2000000);
                                        best = pickCandidate(dx, dy, fromX, fromY, fromWidth, fromHeight, toX, toY,
                                                toWidth, toHeight, index | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        toY = getDisplayY(index | 0x1000000);
                                        best = pickCandidate(dx, dy, fromX, fromY, fromWidth, fromHeight, toX, toY,
                                                toWidth, toHeight, index | 0x1000000, best);
                                    }
                                    if (horizontalNavigation) {
                                        if (dx < 0) {
                                            best = pickCandidate(dx, dy, fromX, fromY, fromWidth, fromHeight,
                                                    getDisplayX(index | 0x4000000), toY, toWidth, toHeight,
                                                    index | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = pickCandidate(dx, dy, fromX, fromY, fromWidth, fromHeight,
                                                    getDisplayX(index | 0x8000000), toY, toWidth, toHeight,
                                                    index | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            // The wrap flags are removed before selecting, so focus always holds a
                            // plain index.
                            selectItem(best & 0xf0ffffff);
                        }
                    }
                }
            }
            return;
        }
    }

    private static int easeValue(int from, int to, int time, int duration) {
        if (time < 0) {
            return from;
        }
        if (time > duration) {
            return to;
        }
        int value;
        // The weight is t*(512 - 256t/d) >> 8, which runs from 0 to d and slows near the end. For
        // example, with d=100 and t=50 the weight is 50*384>>8 = 75, so the value is (from*25 +
        // to*75)/100. The result is clamped to the range between from and to.
        if ((value = (from * (duration - (time * (-(time << 8) / duration + 512) >> 8))
                + to * (time * (-(time << 8) / duration + 512) >> 8)) / duration) < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int getFocusedId() {
        if (focusedIndex == -1) {
            return -1;
        }
        return widgets[focusedIndex].id;
    }

    /**
     * A linear search that returns the first widget with this id, or -1 when there is none.
     */
    private static int indexOfSprite(int id) {
        for (int index = 0; index < widgetCount; index++) {
            if (widgets[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    private static void setVerticalOnly(boolean enabled) {
        horizontalNavigation = !enabled;
        verticalOnly = enabled;
    }

    private static int getStateById(int id) {
        int index;
        if ((index = indexOfSprite(id)) != -1) {
            return getState(index);
        }
        return -1;
    }

    private static int getPanelHeight(int id) {
        int index;
        if ((index = indexOfSprite(1004)) != -1) {
            return widgets[index].height;
        }
        return -1;
    }

    private static void hideWidget(int id, boolean flag) {
        int index;
        if ((index = indexOfSprite(id)) != -1) {
            widgets[index].visible = false;
        }
    }

    private static void moveToEnd(int position) {
        // The entry at position is rotated to the last used slot, and the entries after it shift
        // down by one.
        int entry = drawOrder[position];
        int end;
        // Leaves end at the larger of position + 1 and widgetCount.
        for (end = position + 1; end < widgetCount; end++) {}
        for (int slot = position; slot < end - 1; slot++) {
            drawOrder[slot] = drawOrder[slot + 1];
        }
        // When position is the last slot, the entry is written back to where it was.
        drawOrder[end - 1] = entry;
    }

    private static void addSprite(Actor widget, int anchor, boolean floating) {
        // The given x and y are treated as the anchor point, and the top-left corner is derived
        // from the anchor bits.
        widget.anchorX = widget.x;
        widget.anchorY = widget.y;
        widget.anchor = anchor;
        int flags = widget.flags;
        int alignX = 0;
        int alignY = 0;
        // Without flag 0x10, anchor bit 8 gives alignX 2 and bit 1 gives alignX 1, and bit 1 wins
        // when both are set. Flag 8 mirrors the result.
        if ((flags & 0x10) == 0) {
            if ((anchor & 8) != 0) {
                alignX = 2;
            }
            if ((anchor & 1) != 0) {
                alignX = 1;
            }
            if ((flags & 8) != 0) {
                alignX = -alignX;
            }
        } else {
            if ((anchor & 4) != 0) {
                alignX = 1;
            }
            if ((anchor & 8) != 0) {
                alignX = -1;
            }
        }
        if ((flags & 0x20) == 0) {
            if ((anchor & 0x20) != 0) {
                alignY = 2;
            }
            if ((anchor & 2) != 0) {
                alignY = 1;
            }
            if ((flags & 2) != 0) {
                alignY = -alignY;
            }
        } else {
            if ((anchor & 0x10) != 0) {
                alignY = 1;
            }
            if ((anchor & 0x20) != 0) {
                alignY = -1;
            }
        }
        // For example, width 40 with alignX 1 gives x = anchorX - 20, and alignX 2 gives x =
        // anchorX - 40.
        widget.x = widget.anchorX - (alignX * widget.width >> 1);
        widget.y = widget.anchorY - (alignY * widget.height >> 1);
        widgets[widgetCount] = new Actor();
        // Every one of the 12 history slots starts at Integer.MIN_VALUE.
        widgets[widgetCount].history = new int[12];
        for (int slot = 0; slot < 12; slot++) {
            widgets[widgetCount].history[slot] = Integer.MIN_VALUE;
        }
        Actor copy = widgets[widgetCount];
        copy.kind = widget.kind;
        copy.id = widget.id;
        copy.index = widget.index;
        copy.flags = widget.flags;
        copy.anchor = widget.anchor;
        copy.x = widget.x;
        copy.y = widget.y;
        copy.width = widget.width;
        copy.height = widget.height;
        copy.label = widget.label;
        copy.type = widget.type;
        copy.fixed = widget.fixed;
        copy.scrolling = widget.scrolling;
        // The params array is copied element by element, so later changes to the template do not
        // reach the stored widget.
        if (widget.params == null) {
            copy.params = null;
        } else {
            copy.params = new int[widget.params.length];
            for (int slot = 0; slot < widget.params.length; slot++) {
                copy.params[slot] = widget.params[slot];
            }
        }
        widgets[widgetCount].index = widgetCount;
        widgets[widgetCount].lastCommand = -1;
        widgets[widgetCount].active = true;
        widgets[widgetCount].visible = true;
        widgets[widgetCount].moved = true;
        widgets[widgetCount].tag = 0;
        widgets[widgetCount].selected = false;
        // The new index is put at the front of drawOrder, and moveToEnd(0) below rotates it to the
        // back. The net effect is that it is appended after all existing widgets.
        for (int slot = widgetCount - 1; slot >= 0; slot--) {
            drawOrder[slot + 1] = drawOrder[slot];
        }
        drawOrder[0] = widgetCount;
        widgets[widgetCount].floating = floating;
        // Only non-floating widgets widen the content bounds. The bounds only grow and are never
        // shrunk here.
        if (!floating) {
            int left = getWorldX(widgetCount);
            int top = getWorldY(widgetCount);
            int right = left + widget.width;
            int bottom = top + widget.height;
            if (left < contentLeft) {
                contentLeft = left;
            }
            if (top < contentTop) {
                contentTop = top;
            }
            if (right > contentRight) {
                contentRight = right;
            }
            if (bottom > contentBottom) {
                contentBottom = bottom;
            }
        }
        // The count is raised before the event is dispatched, so the handler sees the new widget
        // as part of the list.
        int added = ++widgetCount - 1;
        dispatchEvent(added, 6, false);
        moveToEnd(0);
    }
}
