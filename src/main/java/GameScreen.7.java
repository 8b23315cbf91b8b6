import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] rgbBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean imagesLoaded;
    private static byte[] pngHeaderTag = "IHDR".getBytes();
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static byte[] chunkTypeIend = "IEND".getBytes();
    private static short[][] paletteTable;
    private static boolean resourcesOpen = false;
    private static byte[] imageData = new byte[64814];
    private static int dataOffset;
    private static int dataLength;
    private static int dataEnd;
    private static Image[] imageCache = new Image[1348];
    private static int[] frameFlags = new int[1348];
    private static int imageCount;
    private static int loadedCount = 0;
    private static int loadStep = 0;
    private static byte[] resourceData;
    private static int frameDelay = 100;
    private static Object[] objectPool;
    private static boolean loadFailed = false;
    public static int screenWidth;
    public static int screenHeight;
    private static int gameState;
    private static int pendingCommand = -1;
    private static int nextState;
    private static int stateTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int tickCount;
    private static int lastTick;
    private static int frameTime;
    private static int frameCount;
    private static boolean running;
    private static int keyState;
    private static int keyPressed;
    private static int lastKey;
    private static byte[] levelData;
    private static short[] flagTable;
    private static int pointerX;
    private static int pointerY;
    private static boolean paused;
    private static boolean hidden;
    private static boolean exitRequested = false;
    private static boolean soundReady;
    private static String statusText;
    private static boolean popupActive;
    private static Popup[] popups;
    private static int popupCount;
    private static boolean transitionActive;
    private static int animationFrame;
    private static boolean eventFired;
    private static boolean clickFired;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int elementCount;
    private static Actor[] elements;
    private static int[] drawOrder;
    private static int hoverIndex;
    private static int currentIndex;
    private static boolean eventsSuspended;
    private static int pressedIndex;
    private static boolean needsRedraw;
    private static boolean layoutValid;
    private static boolean inputBlocked;
    private static boolean allowNoFocus;
    private static int pressX;
    private static int pressY;
    private static boolean pressed;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragIndex;
    private static boolean dragged;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollTicks;
    private static int boundX;
    private static int boundY;
    private static int boundW;
    private static int boundH;
    private static boolean panning;
    private static boolean canScroll;
    private static int transitionTime;
    private static int transitionLength;
    private static int panStartX;
    private static int panStartY;
    private static String titleText;
    private static int optionValue;

    private static void resetElements() {
        for (int i = 0; i < elementCount; i++) {
            Actor actor;
            if ((actor = elements[i]).params != null) {
                actor.params = null;
            }
            actor.label = null;
            actor.stateTimes = null;
            elements[i] = null;
        }
        elementCount = 0;
        currentIndex = -1;
        hoverIndex = -1;
        layoutValid = false;
        allowNoFocus = true;
        if (eventsSuspended) {
            // Runs after elementCount was set to 0 above, so this loop never fires the event;
            // clearing the elements first leaves no index for it to use.
            for (int i = 0; i < elementCount; i++) {
                fireEvent(i, 6, false);
            }
        }
        eventsSuspended = false;
        popupActive = false;
        for (int i = 0; i < popupCount; i++) {
            popups[i] = null;
        }
        popupCount = 0;
        resetScroll(false);
        transitionTime = 0;
        transitionLength = 400;
        transitionActive = false;
        pressed = false;
        canScroll = false;
        setViewport(0, 0, screenWidth, screenHeight);
        scrollTicks = 0;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        scrollY = 0;
        scrollX = 0;
        panning = false;
        inputBlocked = false;
        animationFrame = 0;
        needsRedraw = true;
        dragged = false;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
    }

    private static void addElement(int id, String label, int anchor, int position, int x, int y, int width, int height) {
        createElement(id, label, anchor, position, x, y, width, height, false);
    }

    private static void createElement(int id, String label, int anchor, int position, int x, int y, int width, int height, boolean silent) {
        Actor actor;
        (actor = new Actor()).kind = 0;
        actor.id = id;
        actor.x = x;
        actor.y = y;
        actor.width = width;
        actor.height = height;
        actor.label = label;
        actor.actionFlags = 1;
        actor.anchor = anchor;
        actor.params = null;
        actor.dragX = false;
        actor.dragY = false;
        insertElement(actor, position, silent);
    }

    // Screen x of an element; the 0x4000000 / 0x8000000 bits shift it by four times the content width.
    private static int getBaseX(int handle) {
        int range = maxX - minX;
        int offset = 0;
        if ((handle & 0x4000000) != 0) {
            // Four times the content span to the left; with minX 10 and maxX 110 the shift is
            // -400.
            offset = -range << 2;
        }
        if ((handle & 0x8000000) != 0) {
            offset = range << 2;
        }
        // 0xf0ffffff clears bits 24-27, the four offset flags, leaving the element index, so a
        // plain index and a flagged handle select the same element.
        int index = handle & 0xf0ffffff;
        int width = elements[index].width;
        if ((elements[index].anchor & 4) != 0) {
            return elements[index].x + offset;
        }
        if ((elements[index].anchor & 0x10) != 0) {
            // Centred anchor: x is an offset from the screen centre, e.g. screenWidth 240, x 0,
            // width 40 gives 100.
            return (screenWidth >> 1) + elements[index].x - (width >> 1) + offset;
        }
        // With neither the 4 nor the 0x10 anchor bit set, x is measured from the right edge of the
        // screen.
        return screenWidth - elements[index].x + offset;
    }

    // Screen y of an element; the 0x1000000 / 0x2000000 bits shift it by four times the content height.
    private static int getBaseY(int handle) {
        int range = maxY - minY;
        int offset = 0;
        if ((handle & 0x1000000) != 0) {
            offset = -range << 2;
        }
        if ((handle & 0x2000000) != 0) {
            offset = range << 2;
        }
        int index = handle & 0xf0ffffff;
        int height = elements[index].height;
        if ((elements[index].anchor & 1) != 0) {
            return elements[index].y + offset;
        }
        if ((elements[index].anchor & 0x20) != 0) {
            // Centred anchor: y is an offset from the screen centre, with half the height
            // subtracted.
            return (screenHeight >> 1) + elements[index].y - (height >> 1) + offset;
        }
        // With neither the 1 nor the 0x20 anchor bit set, y is measured from the bottom edge of
        // the screen.
        return screenHeight - elements[index].y + offset;
    }

    private static int getElementX(int handle) {
        int index = handle & 0xf0ffffff;
        if (!elements[index].fixed) {
            // Only the index is passed on, so any offset flag bits on the handle are dropped here.
            // Elements that are not fixed move with the scroll position.
            return getBaseX(index) + getScrollX();
        }
        return getBaseX(index);
    }

    private static int getElementY(int handle) {
        int index = handle & 0xf0ffffff;
        if (!elements[index].fixed) {
            return getBaseY(index) + getScrollY();
        }
        return getBaseY(index);
    }

    // Topmost enabled element under the point; scrolled elements only count inside the visible area.
    private static int elementAt(int x, int y) {
        // drawOrder is walked from the end so the element drawn last, the topmost, wins where
        // elements overlap.
        for (int i = elementCount - 1; i >= 0; i--) {
            int index = drawOrder[i];
            int width = elements[index].width;
            int height = elements[index].height;
            if (elements[index].enabled && x >= getElementX(index) && y >= getElementY(index) && x < getElementX(index) + width && y < getElementY(index) + height
                    && (x >= boundX && x < boundX + boundW && y >= boundY && y < boundY + boundH && !elements[index].fixed || elements[index].fixed)) {
                return index;
            }
        }
        return -1;
    }

    private static void focusElementById(int id) {
        if (id == -1) {
            // No return here: the id -1 is still looked up below, so an element whose id is -1
            // would take the focus instead.
            focusElement(-1);
        }
        int index;
        if ((index = indexOfElement(id)) != -1) {
            focusElement(index);
        }
    }

    private static void focusElement(int index) {
        // Clearing focus is refused unless allowNoFocus is set; resetElements sets it.
        if (index == -1 && !allowNoFocus) {
            return;
        }
        if (index != -1 && !elements[index].enabled) {
            return;
        }
        if (currentIndex != index) {
            int previous = currentIndex;
            currentIndex = index;
            // Event 5 is fired on the old index and 4 on the new one; fireEvent ignores the index
            // -1, so gaining or losing focus fires only one of them.
            fireEvent(previous, 5, false);
            fireEvent(currentIndex, 4, false);
        }
        if (index != -1) {
            for (int i = 0; i < elementCount; i++) {
                if (drawOrder[i] == index) {
                    // The focused element is moved to the front so it is drawn on top and wins hit
                    // tests in elementAt.
                    bringToFront(i);
                    return;
                }
            }
        }
    }

    private static void onPress() {
        // Guards against a second press without a release, because updatePointer calls onPress on
        // every tick while key 57 is held.
        if (pressed) {
            return;
        }
        pressed = true;
        // pressed is set before this check so the matching release is still paired up while input
        // is blocked.
        if (inputBlocked) {
            return;
        }
        setKineticScroll(false);
        int x = pointerX;
        int y = pointerY;
        pressX = x;
        lastPointerX = x;
        pressY = y;
        lastPointerY = y;
        int index;
        if ((index = elementAt(x, y)) != -1 && !elements[index].enabled) {
            return;
        }
        focusElement(index);
        // Taken from currentIndex, not index, so it is -1 when focus could not be moved onto the
        // pressed element.
        pressedIndex = currentIndex;
        dragIndex = -1;
        fireEvent(index, 2, false);
    }

    private static void fireEvent(int index, int event, boolean silent) {
        // Does nothing while events are suspended or for a negative index, so callers may pass -1
        // freely.
        if (!eventsSuspended && index >= 0) {
            // Only event 7 still reaches a disabled element.
            if (!elements[index].enabled && event != 7) {
                return;
            }
            eventFired = true;
            if (event == 1) {
                clickFired = true;
            }
            elements[index].currentState = event;
            elements[index].stateTime = tickCount;
            // stateTimes is indexed by event - 1, so it must hold an entry for every event number
            // used, up to 12.
            elements[index].stateTimes[event - 1] = tickCount;
            switch (event) {
                case 1:
                    if ((elements[index].actionFlags & 1) != 0) {
                        int id = elements[index].id;
                        int found;
                        int i = 0;
                        // Looks up the first element with the same id, which is not necessarily
                        // index.
                        while (true) {
                            if (i >= elementCount) {
                                found = -1;
                                break;
                            }
                            if (elements[i].id == id) {
                                found = i;
                                break;
                            }
                            i++;
                        }
                        // found is never below -1, so this is false when no element was found.
                        // Clicks on disabled elements are ignored.
                        if (found < -1 || elements[found].enabled) {
                            if (id == 268435456) {
                                // The element list is cleared before the next screen is built;
                                // found is not used after this branch breaks out.
                                resetElements();
                                showScreen(14, 1);
                                rebuildLayout();
                                break;
                            }
                            if (id == 268435457) {
                                resetElements();
                                showScreen(15, 1);
                                rebuildLayout();
                                break;
                            }
                            if (id == 268435458) {
                                resetElements();
                                showScreen(13, 1);
                            }
                            if (elements[found].kind == 1) {
                                finishListDrag(found);
                            }
                            if (!silent && elements[found].kind == 2) {
                                int span = elements[found].params[1] - elements[found].params[0];
                                int min = elements[found].params[0];
                                int offset;
                                int size;
                                if (elements[found].params[2] == 0) {
                                    offset = pointerX - getElementX(found);
                                    size = elements[found].width;
                                } else {
                                    offset = pointerY - getElementY(found);
                                    size = elements[found].height;
                                }
                                // Rounds to the nearest step: offset 30, span 10, size 100 gives
                                // (300 + 50) / 100 = 3 above min.
                                setSliderValue(found, min + (offset * span + (size >> 1)) / size);
                            }
                            onElementClicked(id);
                        }
                        return;
                    }
                    break;
                case 6:
                    return;
                case 9:
                    setElementDragging(elements[index].id, false);
                    return;
                case 10:
                    setElementDragging(elements[index].id, true);
                    return;
                case 12:
                    {
                        int id;
                        switch (id = elements[index].id) {
                            case 6:
                                // Event 12 on id 6 stores the slider value and writes it shifted
                                // left by 3 into levelData[3]; a result of 0 clears levelData[0]
                                // instead of starting the sound.
                                flagTable[2550] = (short) getElementValue(id);
                                levelData[3] = (byte) (getElementValue(id) << 3);
                                if (levelData[3] == 0) {
                                    levelData[0] = 0;
                                    updateSound(0);
                                } else {
                                    levelData[0] = 1;
                                    startSound();
                                    updateSound(0);
                                }
                                applyVolume(levelData[3]);
                                return;
                            case 1009:
                                // Stored one above the element's value.
                                optionValue = getElementValue(id) + 1;
                                return;
                            default:
                                return;
                        }
                    }
                default:
                    return;
            }
            return;
        }
    }

    private static void setElementDragging(int id, boolean dragging) {
        int index;
        if ((index = indexOfElement(id)) != -1) {
            elements[index].dragging = dragging;
            if (dragging) {
                elements[index].dragStartX = pointerX;
                elements[index].dragStartY = pointerY;
            }
            if (elements[index].kind == 1) {
                Actor actor = elements[index];
                if (dragging) {
                    if (!dragged) {
                        // Marked only when the pointer has not moved more than 10 pixels sideways
                        // since the press.
                        actor.params[12] = 1;
                    }
                    // dragging is briefly cleared so getListOffset reads the resting offset
                    // instead of a drag-adjusted one.
                    actor.dragging = false;
                    actor.params[5] = getListOffset(index);
                    actor.dragging = true;
                } else {
                    actor.params[12] = 0;
                    finishListDrag(index);
                }
            }
            if (elements[index].kind == 2) {
                if (!dragging) {
                    int span = elements[index].params[1] - elements[index].params[0];
                    int min = elements[index].params[0];
                    int offset;
                    int size;
                    if (elements[index].params[2] == 0) {
                        offset = pointerX - getElementX(index);
                        size = elements[index].width;
                    } else {
                        offset = pointerY - getElementY(index);
                        size = elements[index].height;
                    }
                    // Same rounding as a click; params[4] keeps the unrounded position in 1/1024
                    // units and params[5] the tick it was taken.
                    int value = min + (offset * span + (size >> 1)) / size;
                    // The shift binds after the addition: (min + span * offset) << 10, so min is
                    // also scaled by 1024 before dividing by size.
                    elements[index].params[4] = (min + span * offset << 10) / size;
                    elements[index].params[5] = tickCount;
                    setSliderValue(index, value);
                }
            }
        }
    }

    private static void onRelease() {
        if (!pressed) {
            return;
        }
        // pressed is cleared before the blocked check so a press made while blocked is not
        // released twice.
        pressed = false;
        if (inputBlocked) {
            return;
        }
        if (panning) {
            panning = false;
        }
        int index = elementAt(pointerX, pointerY);
        if (dragIndex == -1) {
            // A click counts only when the release lands on the element that holds focus;
            // elsewhere pressed elements get event 3 and focus is cleared.
            if (currentIndex == index) {
                fireEvent(index, 1, false);
            } else {
                // The focused element is sent event 3 here, and the loop below sends it again if
                // its state is still 2.
                if (currentIndex != -1 && elements[currentIndex].currentState == 2) {
                    fireEvent(currentIndex, 3, false);
                }
                for (int i = 0; i < elementCount; i++) {
                    if (elements[i].currentState == 2) {
                        fireEvent(i, 3, false);
                    }
                }
                focusElement(-1);
            }
        } else {
            endDrag();
        }
        hoverIndex = -1;
        dragged = false;
    }

    private static void endDrag() {
        if (dragIndex != -1) {
            fireEvent(dragIndex, 9, false);
            dragIndex = -1;
        }
        dragged = false;
    }

    private static void updatePointer() {
        // Key 57 serves as the pointer button; its state is compared with pressed on each tick to
        // make press and release edges.
        if (pressed && !isKeyDown(57)) {
            onRelease();
        }
        if (!pressed && isKeyDown(57)) {
            onPress();
        }
        if (inputBlocked) {
            return;
        }
        int x = pointerX;
        int y = pointerY;
        int prevX = lastPointerX;
        int prevY = lastPointerY;
        int index = elementAt(x, y);
        int previousHover = hoverIndex;
        int dx = x - pressX;
        int dy = y - pressY;
        // Only a sideways move past 10 pixels sets dragged; a vertical move alone never sets it.
        if (pressed && (dx < -10 || dx > 10)) {
            dragged = true;
        }
        if (pressed && dragIndex == -1) {
            int movedX = dx >= -10 && dx <= 10 ? 0 : 1;
            int movedY = dy >= -10 && dy <= 10 ? 0 : 1;
            if (movedX != 0 || movedY != 0) {
                // An element takes a drag only on an axis it allows and only if it already holds
                // focus from the press; otherwise the view pans when the content does not fit.
                if (index != -1 && (movedX != 0 && elements[index].dragX || movedY != 0 && elements[index].dragY) && !panning) {
                    if (index == currentIndex) {
                        dragIndex = index;
                        fireEvent(index, 10, false);
                    }
                } else if (canScroll
                        // content does not fit inside the visible area
                        && !(minY + scrollY >= boundY && maxY + scrollY < boundY + boundH
                            && minX + scrollX >= boundX && maxX + scrollX < boundX + boundW)
                        && !panning) {
                    panning = true;
                    panStartX = pointerX;
                    panStartY = pointerY;
                    // Panning drops focus so the element under the first press does not get a
                    // click on release.
                    focusElementById(-1);
                }
            }
        }
        if (currentIndex != -1) {
            // Speed in pixels per second; a 5 pixel move over a 50 ms frame gives 100. frameTime 0
            // gives 0 rather than a division by zero.
            elements[currentIndex].velocityX = frameTime != 0 ? 1000 * (x - prevX) / frameTime : 0;
            elements[currentIndex].velocityY = frameTime != 0 ? 1000 * (y - prevY) / frameTime : 0;
        }
        if (!panning && dragIndex == -1 && index != previousHover && pressedIndex != -1) {
            if (pressed) {
                focusElement(index);
                if (currentIndex != -1 && elements[currentIndex].currentState != 3) {
                    fireEvent(currentIndex, 3, false);
                }
                if (elementAt(pointerX, pointerY) == index) {
                    fireEvent(index, 2, false);
                }
            } else if (previousHover == currentIndex && pressed) {
                fireEvent(previousHover, 3, false);
            }
        }
        lastPointerX = x;
        lastPointerY = y;
        hoverIndex = index;
    }
}
