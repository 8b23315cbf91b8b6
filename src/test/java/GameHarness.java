import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window (one MIDlet per test JVM) and drives it:
 * keys and pointer through the host's display, game state read through GameScreen's fields.
 */
final class GameHarness {
    /**
     * Non-character keys are sent with negative codes, so these never clash with character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private GameHarness() {
    }

    /** Starts the MIDlet with a fresh record store folder, and waits for the game canvas. */
    static GameScreen start(String... args) throws Exception {
        // With --rms file the record stores live under this folder, so deleting it gives each test
        // fresh options and scores.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return launch(args);
    }

    /** Ends the MIDlet as the host does and starts it again, keeping the record stores. */
    static GameScreen restart(String... args) throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor("game thread ended", new Condition() {
            public boolean holds() throws Exception {
                return get("gameThread") == null;
            }
        });
        Thread.sleep(300);
        return launch(args);
    }

    private static GameScreen launch(String... args) throws Exception {
        // The canvas of a MIDlet still running before a restart, so the wait below cannot take the
        // old canvas for the new one.
        final Object before = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
        // Three fixed options come first, then args, and the MIDlet class goes last. For example,
        // two args give 6 entries: options at 0..2, args at 3..4 and the class at 5.
        String[] all = new String[args.length + 4];
        // Loads GameScreen through the test's class loader, so the reflective reads below see the
        // running game's static fields.
        all[0] = "--usesystemclassloader";
        all[1] = "--rms";
        all[2] = "file";
        System.arraycopy(args, 0, all, 3, args.length);
        all[all.length - 1] = "GameMidlet";
        Headless.main(all);
        waitFor("game canvas current", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null && display() != null
                        && display().getCurrent() instanceof GameScreen && display().getCurrent() != before;
            }
        });
        return (GameScreen) display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key pressed, held for a few frames and released. It goes straight to the canvas, as the host's event thread
     * hands it on: through display() it is queued on that thread first, and settle could not tell a key that has
     * not come yet from one taken.
     */
    static void press(int key) throws Exception {
        GameScreen canvas = (GameScreen) display().getCurrent();
        canvas.keyPressed(key);
        // Holds the key across a few frames so the game sees it as down.
        Thread.sleep(120);
        canvas.keyReleased(key);
        settle();
    }

    /**
     * Waits until the game thread has taken the queued input and drawn a frame after it. The queue empties before
     * the game has done with a key (an action may reset the queue first), and a key queued meanwhile is lost, so
     * this waits for the frame's end (frameCount moves on) as well.
     */
    static void settle() throws Exception {
        waitFor("input taken", new Condition() {
            public boolean holds() throws Exception {
                // A null thread also ends the wait, so a key that ends the game does not cause a
                // time-out.
                return getInt("keyQueueSize") == 0 || get("gameThread") == null;
            }
        });
        // Read only after the queue has emptied, so the frame that takes the key counts.
        final int frame = getInt("frameCount");
        waitFor("frame ended", new Condition() {
            public boolean holds() throws Exception {
                return getInt("frameCount") != frame || get("gameThread") == null;
            }
        });
        Thread.sleep(150);
    }

    static Object get(String name) throws Exception {
        // Static fields only: f.get(null) throws on an instance field.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        // Going through Number lets byte, short, int and long fields all be read.
        return ((Number) get(name)).intValue();
    }

    static boolean getBoolean(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Static methods only: invoke(null, ...) fails on an instance method.
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The id of the menu screen on top of the stack, or -1 in a round. */
    static int screen() throws Exception {
        // A round reports -1 even while menus are left on the stack.
        if (getBoolean("inGame")) {
            return -1;
        }
        int top = getInt("screenStackTop");
        return top < 0 ? -1 : ((int[]) get("screenStack"))[top];
    }

    /** The id of the focused element, or -1. */
    static int focusedId() throws Exception {
        int index = getInt("focusedIndex");
        return index < 0 ? -1 : ((UiElement[]) get("widgets"))[index].id;
    }

    /** Moves the focus down the list to the element with this id and selects it. */
    static void choose(final int id) throws Exception {
        focus(id, DOWN);
        press(FIRE);
    }

    /**
     * Selects the element with this id where the first select only gives it the focus (a menu over a score text,
     * whose up/down scroll the text). Each press is tried again while its step has not shown, since the game's key
     * queue may drop a key (see back).
     */
    static void select(int id) throws Exception {
        // At most three presses to give the element the focus, then at most three more until the
        // focus leaves it, which shows the action was taken.
        for (int i = 0; i < 3 && focusedId() != id; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 3 && focusedId() == id; i++) {
            press(FIRE);
        }
    }

    /** Moves the focus with this key (up or down) to the element with this id. */
    static void focus(int id, int key) throws Exception {
        // Gives up after 12 presses and throws, rather than looping on an element the list lacks.
        for (int i = 0; i < 12 && focusedId() != id; i++) {
            press(key);
        }
        if (focusedId() != id) {
            throw new AssertionError("element " + id + " not reachable");
        }
    }

    /** True once the focused element is drawn wholly inside the list's view. */
    static boolean focusedInView() throws Exception {
        int index = getInt("focusedIndex");
        int y = ((Integer) call("getElementY", new Class<?>[] {int.class}, index)).intValue();
        int top = getInt("viewY");
        // Example: y 40, height 20, viewY 30, viewHeight 100 gives 40 >= 30 and 60 <= 130, so the
        // element is in view.
        return y >= top && y + ((UiElement[]) get("widgets"))[index].height <= top + getInt("viewHeight");
    }

    /**
     * Back to the screen below; on a list the first key may only set the focus, and the game's key queue may drop a
     * key that comes while the game thread empties it (keyPressed and handleInput share it unguarded).
     */
    static void back() throws Exception {
        int from = screen();
        // At most three presses, and only while the screen has not changed.
        for (int i = 0; i < 3 && screen() == from; i++) {
            press(SOFT_RIGHT);
        }
    }

    static void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, new Condition() {
            public boolean holds() throws Exception {
                return screen() == id;
            }
        });
    }

    static void set(String name, Object value) throws Exception {
        // Static fields only, as in get.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Toggles an option item on the options screen and returns to the main menu. */
    static void toggleOption(int action) throws Exception {
        // 26 is the main menu's options item and screen 1 the options screen, as MenuTest checks.
        choose(26);
        waitForScreen(1);
        choose(action);
        back();
        waitForScreen(0);
    }

    /** Starts a round from the main menu (play, then start) and steps through the tutorial hints. */
    static void startRound() throws Exception {
        // Item 0 opens screen 13, whose item 11 starts the round.
        choose(0);
        waitForScreen(13);
        choose(11);
        waitForRound();
    }

    /** Waits for a round (or a hot-seat turn) to begin and steps through the tutorial hints. */
    static void waitForRound() throws Exception {
        waitFor("round", new Condition() {
            public boolean holds() throws Exception {
                return getBoolean("inGame") && !getBoolean("outOfStage");
            }
        });
        // At most six presses, while a hint popup shows.
        for (int i = 0; i < 6 && getBoolean("popupVisible"); i++) {
            press(FIRE);
        }
    }

    /** Pauses the round and quits it to the main menu. */
    static void quitRound() throws Exception {
        press(SOFT_RIGHT);
        // Screen 2 is the pause menu, and its item 12 quits to screen 0.
        waitForScreen(2);
        choose(12);
        waitForScreen(0);
    }

    /** Lets the player drop below the screen, as when every block is missed. */
    static void fall() throws Exception {
        // At most 50 passes, about five seconds. Each pass sets velocityY to minVertSpeed and
        // positionY to -worldHeight/4 until either bit of 0x10400 shows in playerFlags.
        for (int i = 0; i < 50 && (getInt("playerFlags") & 0x10400) == 0; i++) {
            set("velocityY", Integer.valueOf(getInt("minVertSpeed")));
            set("positionY", Integer.valueOf(-getInt("worldHeight") / 4));
            Thread.sleep(100);
        }
    }

    /**
     * Steers the player as a person does, by tilt or by the keys as the options say, under the lowest block above
     * the one it bounced from, until the round climbs (the score rises). Without steering the player may bounce on
     * one block for ever: the blocks' places are random.
     */
    static void climb() throws Exception {
        // A non-zero options[2] means the game reads tilt rather than keys.
        final boolean tilt = ((byte[]) get("options"))[2] != 0;
        // A one-element array, because the anonymous Condition can only capture final locals yet
        // must change the held key.
        final int[] held = {0};
        try {
            waitFor("rising", new Condition() {
                public boolean holds() throws Exception {
                    if (getInt("score") > 0) {
                        return true;
                    }
                    int way = wayToNextBlock();
                    if (tilt) {
                        System.setProperty("accel.x", String.valueOf(-3 * way)); // a positive reading steers left
                    } else if (way != held[0]) {
                        if (held[0] != 0) {
                            // The previous key is released before the new one is pressed, so both
                            // are never down together.
                            display().keyReleased(held[0] > 0 ? RIGHT : LEFT);
                        }
                        if (way != 0) {
                            display().keyPressed(way > 0 ? RIGHT : LEFT);
                        }
                        held[0] = way;
                    }
                    return false;
                }
            });
        } finally {
            // Cleared so a later round does not read a left-over tilt, and any held key is
            // released even when the wait times out.
            System.clearProperty("accel.x");
            if (held[0] != 0) {
                display().keyReleased(held[0] > 0 ? RIGHT : LEFT);
            }
        }
    }

    /** -1, 0 or 1: the way to the lowest block above the height the player bounced from (known from the speed it lost). */
    private static int wayToNextBlock() throws Exception {
        // Long, because the speeds are fixed point with 11 fraction bits. A speed of 30 << 11 =
        // 61440 squares to about 3.8e9, past int's range.
        long start = getInt("bounceSpeed");
        long speed = getInt("velocityY");
        int camera = getInt("cameraY");
        int width = getInt("worldWidth");
        int from = getInt("positionY");
        // Only while the player rises: the height risen is (v0² - v²) / 2g. For example, v0 4, v 2
        // and g 1 give 6.
        if (speed <= start) {
            from -= (int) ((start * start - speed * speed) / (2L * getInt("gravity")));
        }
        Block[] bricks = (Block[]) get("bricks");
        // Walks the 120-entry ring from head to tail, taking the first block that passes. An empty
        // ring (head == tail) returns 0.
        for (int i = getInt("brickHead"); i != getInt("brickTail"); i = (i + 1) % 120) {
            // blocks from 0x4000000 on break or bounce nothing
            if (bricks[i].y - camera > from + (20 << 11) && bricks[i].flags < 0x4000000) { // the player lands ~11 below a block's y
                // Wraps the horizontal gap into [-width/2, width/2). Adding width first keeps
                // Java's % away from negative values. Example with width 100 and a gap of 90: (90
                // + 100 + 50) % 100 - 50 = -10, so the block is 10 to the left across the edge.
                int dx = ((bricks[i].x - getInt("positionX")) % width + width + width / 2) % width - width / 2;
                // Within 12 << 11 = 24576 either way the player counts as under the block.
                return Math.abs(dx) < 12 << 11 ? 0 : Integer.signum(dx);
            }
        }
        return 0;
    }

    /** Plays a first round from a fresh start until the end menu, giving this name for the new high score. */
    static void playRoundToItsEnd(String name) throws Exception {
        start();
        toMainMenu(false);
        startRound();
        climb();
        fall();
        answerName(name);
        waitFor("end menu", new Condition() {
            public boolean holds() throws Exception {
                // Three elements mark the end menu.
                return getInt("widgetCount") == 3;
            }
        });
    }

    /** Answers the name TextBox with this name and OK. */
    static void answerName(String name) throws Exception {
        waitFor("name box", new Condition() {
            public boolean holds() throws Exception {
                return display().getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        // the game thread shows the box before it waits for the command, and a command before that wait is lost
        waitFor("game thread waiting for the name", new Condition() {
            public boolean holds() throws Exception {
                StackTraceElement[] stack = ((Thread) get("gameThread")).getStackTrace();
                int i = 0;
                // Skips the frames of Object's own wait methods, so stack[i] is the caller of
                // wait.
                while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
                    i++;
                }
                // i > 0 proves the thread is really inside a wait.
                return i > 0 && i < stack.length && stack[i].getMethodName().equals("readTextInput"); // in inCommand.wait()
            }
        });
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display().getCurrent();
        box.setString(name);
        // Sends the game's own input command, as choosing OK on the box does.
        display().commandAction((javax.microedition.lcdui.Command) get("inCommand"), box);
        waitFor("game canvas back", new Condition() {
            public boolean holds() throws Exception {
                return display().getCurrent() instanceof GameScreen;
            }
        });
    }

    /** Resizes the emulated screen, as dragging a resizable device's window does. */
    static void resize(int width, int height) throws Exception {
        org.microemu.device.j2se.J2SEDeviceDisplay d =
                (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        d.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        d.setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        // Sets both rectangles, then tells the canvas about the new size.
        display().sizeChanged();
    }

    /** Counts the dark pixels (text glyphs, arrows) that the emulated screen shows in this rectangle. */
    static int inkIn(int x, int y, int width, int height) {
        // One int per pixel, row by row, with the scan length equal to width.
        int[] rgb = new int[width * height];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(rgb, 0, width, x, y, width, height);
        int dark = 0;
        for (int c : rgb) {
            // A pixel counts as dark only when all three channels are below 0x60; alpha is masked
            // out. For example, 0x505050 counts and 0x606060 does not.
            if ((c >> 16 & 0xff) < 0x60 && (c >> 8 & 0xff) < 0x60 && (c & 0xff) < 0x60) {
                dark++;
            }
        }
        return dark;
    }

    /** Waits until the lower half of the text box, below the title, shows text. */
    static void waitForTextShown() throws Exception {
        waitFor("text drawn in the text box", new Condition() {
            public boolean holds() throws Exception {
                // Only the lower half of the box is checked, so the title drawn above it does not
                // count as text.
                int half = getInt("boxHeight") / 2;
                return inkIn(getInt("boxX"), getInt("boxY") + half, getInt("boxWidth"), half) > 0;
            }
        }, 5000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 15000);
    }

    static void waitFor(String what, Condition c, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message lists game state to show where the run stood.
                throw new AssertionError("timed out waiting for " + what + " (flags " + Integer.toHexString(getInt("playerFlags"))
                        + ", score " + getInt("score") + ", outOfStage " + getBoolean("outOfStage") + ", popup " + getBoolean("popupVisible") + ")");
            }
            // Polls every 50 ms. The default time-out is 15 s.
            Thread.sleep(50);
        }
    }

    /** Answers the start-up sound question and skips the splash, leaving the main menu up. */
    static void toMainMenu(boolean soundOn) throws Exception {
        waitFor("sound question", new Condition() {
            public boolean holds() throws Exception {
                return getBoolean("confirmDialogOpen");
            }
        });
        if (soundOn) {
            press(FIRE); // the first press only gives the dialog the focus
            press(FIRE);
        } else {
            // SOFT_RIGHT answers no. It is pressed at most three times, while the dialog stays
            // open.
            for (int i = 0; i < 3 && getBoolean("confirmDialogOpen"); i++) {
                press(SOFT_RIGHT); // again if the key queue dropped it (see back)
            }
        }
        // Waits for the splash to begin first, so the check below cannot pass before the splash
        // has even started.
        waitFor("splash", new Condition() {
            public boolean holds() throws Exception {
                return getBoolean("introStarted");
            }
        });
        waitFor("main menu", new Condition() {
            public boolean holds() throws Exception {
                return !getBoolean("introActive") && screen() == 0 && focusedId() == 0; // laid out
            }
        });
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion. A
        // missing folder is fine, and the result of delete is ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
