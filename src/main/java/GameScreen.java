import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Main game screen that handles game loop, rendering, and input
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;
    private static boolean pngHasAlpha;
    private static byte[] ihdrTag = "IHDR".getBytes();
    // PNG chunk names
    private static byte[] plteTag = "PLTE".getBytes();
    // PNG transparency chunk name
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] pngData = new byte[64814];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelData = new byte[64814];
    private static int pixelStart;
    private static Image[] images = new Image[1348];
    private static int[] frameTransforms = new int[1348];
    private static int pixelOffset;
    // game time until which a newly started sound may not replace the current one
    private static int soundLockTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundStates;
    private static Player player;
    private static int vol = 100;
    private static Object[] sounds;
    private static boolean soundsLoaded = false;
    public static int screenWidth;
    public static int screenHeight;
    private static int lastWidth;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font largeFont2 = Font.getFont(64, 1, 16);
    private static Font largeFont3 = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int gameTime;
    private static int activeTime;
    private static int frameDelta;
    private static boolean blinky;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int currentMillis;
    private static int previousGameTime;
    private static int startMillis;
    private static int lastMillis;
    private static int targetTime;
    private static int elapsed;
    private static int averageFrameTime;
    private static int outlierCount;
    private static int zeroElapsedFrames;
    private static int[] timerCounters = new int[4];
    private static byte[] options;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean assetsLoaded;
    private static boolean showPending;
    private static boolean hidePending;
    private static boolean started;
    private static boolean sizeChangePending;
    private static long lastUpdateMillis;
    private static byte savedVolume;
    private static boolean repaintRequested;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static int bonus;
    public static int accelerometerX;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[119];
    private static boolean pointerEvent = false;
    private static boolean dragging;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyEventPending;
    private static Graphics screenGraphics;
    private static boolean shown = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static SensorConnection accelConnection;
    private static boolean stageLoaded;
    private static boolean inGame;
    private static boolean layoutChanged;
    public static boolean inBackground;
    private static boolean needsRepaint;
    private static boolean firstFrame;
    private static boolean transitionInProgress = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean menuExitPending;
    private static boolean introActive;
    private static boolean confirmDialogOpen;
    private static boolean introStarted;
    private static boolean gameDataLoaded;
    private static int deferredActionArg;
    private static String promptText;
    private static int[] screenStack = new int[5];
    private static int[] savedRowStack = new int[5];
    private static int[] menuEntryIds = new int[9];
    private static int screenStackTop;
    private static int selectedRow;
    private static int entryCount;
    private static int screenLayoutType;
    private static int lineHeight;
    private static int visibleRowCount;
    private static int pendingMenu;
    private static int resumeMenu;
    private static String description;
    private static boolean buttonsEnabled;
    private static String profileUid;
    private static boolean resultsShown;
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
    private static boolean clickFired;
    private static int contentLeft;
    private static int contentRight;
    private static int contentTop;
    private static int contentBottom;
    private static int widgetCount;
    private static UiElement[] widgets;
    private static int[] drawOrder;
    private static boolean focusActive;
    private static int hoverIndex;
    private static int focusedIndex;
    private static boolean inputLocked;
    private static int pressedIndex;
    private static boolean horizontalNavigation;
    private static boolean verticalOnly;
    private static boolean inputBlocked;
    private static boolean allowNoFocus;
    private static boolean menuItemsDrawn;
    private static boolean jumpPressed;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean pressed;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int dragIndex;
    private static boolean dragged;
    private static boolean invulnerable;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean panning;
    private static boolean canScroll;
    private static int margin;
    private static int scrollDuration;
    private static int dragX;
    private static int dragY;
    private static int scoreTable;
    private static int[] scoreValues;
    private static String[] scoreNames;
    private static int textScroll;
    private static int scrollStart;
    private static int slideDuration;
    private static int slideStartTime;
    private static int animSpeed;
    private static int scrollVelocity;
    private static int scrollTimeAccumulator;
    private static int textScrollMode;
    private static int savedTextScrollMode;
    private static int confirmTextScrollMode;
    private static boolean clickHeld;
    private static int clickStartX;
    private static int clickStartY;
    private static int touchDelta;
    private static boolean scrolling;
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
    private static int textViewHeight;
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
    private static String message;
    private static boolean messageWrap;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int boxFont;
    private static int topLine;
    private static boolean layoutReady;
    private static Command inCommand;
    private static Random random;
    // sine values indexed by angle in degrees
    private static short[] sinTable;
    private static int viewWidthFx;
    private static int viewHeightFx;
    private static int accelerationX;
    private static int decelerationX;
    private static int gravity;
    private static int maxSpeedX;
    private static int minVertSpeed;
    private static int bounceSpeed;
    private static int pitchLimit;
    private static int cloudSpawnStart;
    private static int birdSpawnStart;
    private static int sunSpawnStart;
    private static int groundLevel;
    private static int worldWidth;
    private static int worldHeight;
    private static int scaleX;
    private static int scaleY;
    private static int sinkSpeed;
    private static int boostSpeed;
    private static boolean popupVisible;
    private static short popupType;
    private static int[] stats;
    private static int gameStartTime;
    private static int stageType;
    private static short[] objectData;
    private static short[] objectOffsets;
    private static boolean[] objectUsed;
    private static SpriteAlias[] spriteAliases;
    private static boolean isTimed;
    private static boolean autoRun;
    private static Particle[] particles;
    private static boolean particlesActive;
    private static int activeParticles;
    private static int effectTimer;
    private static boolean effectActive;
    private static int flashTimer;
    private static int[] effectParams;
    private static boolean flashActive;
    private static Coin[] coins;
    private static int coinHead;
    private static int coinTail;
    private static int coinCount;
    private static int grabbedCoin;
    private static int coinMargin;
    private static byte[] coinSpinFrames;
    private static int fallTimer;
    private static int velocityX;
    private static int velocityY;
    private static int accelX;
    private static int accelY;
    private static int positionX;
    private static int positionY;
    private static int grabX;
    private static int grabY;
    private static boolean facingLeft;
    private static int hitWidth;
    private static int playerHeight;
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
    private static int nextCloudY;
    private static int nextTreeY;
    private static int nextRockY;
    private static int obstacleCount;
    private static int comboStep;
    private static int groundAnchor;
    private static int brickHead;
    private static int brickTail;
    private static int brickScreenWidth;
    private static int brickWidth;
    private static int brickHeight;
    private static int brickHeightPx;
    private static short[] patternData;
    private static short[] patternOffsets;
    private static boolean obstaclesDirty;
    private static Block[] bricks;
    private static int shotCount;
    private static int shotAge;
    private static int spentShot;
    private static Shot[] shots;
    private static String playerName;
    private static boolean multiMode;
    private static boolean turnSkipped;
    private static int currentPlayer;
    private static int lastPlayerIndex;
    private static String[] nameSlots;
    private static boolean spaceAvailable;
    private static boolean tutorial;
    private static boolean showArrows;
    private static int pendingScreenId;
    private static int accumulator;
    private static int menuOffset;
    private static boolean scoreShown;
    private static int panelY;
    private static int lastTickTime;
    private static int altitude;
    private static int launchSpeed;
    private static int introStartTime;
    private static int titleTimer;
    private static boolean titleVisible;
    private static short tutorialStep;
    private static boolean exiting;
    private static boolean resumeRequested;
    private static int timeAccumulator;
    private static int borderWidth;
    private static int cameraY;
    private static int score;
    private static boolean gameRunning;
    private static int resultOffset;
    private static char[] scoreChars;
    private static boolean outOfStage;
    private static boolean forcedPaint;
    private static boolean lowDetail;
    private static int touchAccelFactor;
    private static boolean pointerHeld;
    private static boolean comboFlash;
    private static boolean bonusFlash;
    private static int tiltValue;
    private static int frameTime;
    private static int levelLength;
    private static boolean isFalling;
    private static boolean hasWon;
    private static int exitTimer;
    private static int hitCoinIndex;

    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Standard CRC-32 table built with the reflected polynomial 0xEDB88320, as
                        // PNG chunk checksums require; the table is built lazily on first use and
                        // then reused.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[index] = value;
            }
        }
        for (int index = 0; index < length; index++) {
            // Folds each byte into the running crc; the caller must seed crc with -1 before the
            // first call and invert the result afterwards.
            crc = crcTable[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void writeChunkInt(int offset, int value) {
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            pngData[pngLength++] = data[index];
        }
    }

    private static void writeInt(int value) {
        pngData[pngLength++] = (byte) (value >> 24);
        pngData[pngLength++] = (byte) (value >>> 16);
        pngData[pngLength++] = (byte) (value >>> 8);
        pngData[pngLength++] = (byte) value;
    }

    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the chunk type and data but not the length field, so the length is
        // written without being fed into updateCrc.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        // PNG stores the one's complement of the running CRC, big-endian.
        writeInt(~crc);
    }

    /**
     * Builds a PNG file in pngData from raw pixels starting at the given offset,
     * using uncompressed deflate blocks; returns the offset after the pixels read.
     */
    private static int encodePng(int offset) {
        pngLength = 0;
        // The fixed 8-byte PNG signature.
        writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        chunkData[8] = 8;
        // Palette index 255 marks a truecolor RGBA image (colour type 6). Any other index means an
        // 8-bit paletted image (colour type 3).
        if (pngHasAlpha = palette == 255) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrTag, 13);
        if (palette != 255) {
            // Palette entries are stored as RGB565
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short color;
                int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            // The PLTE length counts the entries 1..n-1 plus the unused slot 0, which gives 3*n
            // bytes.
            writeChunk(plteTag, palettes[palette].length * 3 + 3);
            writeChunk(trnsTag, 1);
        }
        // pixelOffset records how far encodePng advanced through the pixels, measured from
        // pixelStart. Variant generation uses it as the byte length of the pixel block.
        pixelOffset = offset - pixelStart;
        // The zlib header bytes 0x78 0xDA are written as their own IDAT chunk; decoders join all
        // IDAT chunks into a single zlib stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Each scanline gets one extra leading byte for the PNG filter type, so a 10x4 image
        // yields (10+1)*4 = 44 bytes of raw deflate input.
        int remaining = (width + 1) * height;
        int position = 0;
        do {
            int count = remaining;
            // Limits each stored block so it fits in chunkData after the 5-byte block header: 4087
            // + 5 = 4092 bytes for palette images. For RGBA the limit counts scanline positions,
            // not bytes, and each pixel expands to 4 bytes, so 1015 positions stay under the
            // 4096-byte buffer.
            if (palette == 255 && count > 1015) {
                count = 1015;
            } else if (count > 4087) {
                count = 4087;
            }
            remaining -= count;
            if (palette == 255) {
                int written = 0;
                int done = 0;
                while (done < count) {
                    int sample = 0;
                    // Position 0 of every scanline is the filter byte; it is written as 0 (no
                    // filter) and consumes no source pixel.
                    if (position % (width + 1) != 0) {
                        // Source pixels are stored as blue, green, red, alpha, and are reordered
                        // here into PNG's red, green, blue, alpha.
                        int blue = pngData[offset];
                        offset++;
                        int green = pngData[offset];
                        offset++;
                        int red = pngData[offset];
                        offset++;
                        int alpha = pngData[offset];
                        offset++;
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkData[written + 5] = (byte) red;
                        // Adler-32 is updated one byte at a time over the uncompressed stream,
                        // taking the modulus after each step so the sums stay far below int
                        // overflow.
                        int sum1 = adlerA + red;
                        int sum2 = adlerB + sum1;
                        int mod1 = sum1 % 65521;
                        int mod2 = sum2 % 65521;
                        written++;
                        chunkData[written + 5] = (byte) green;
                        int sum3 = mod1 + green;
                        int sum4 = mod2 + sum3;
                        int mod3 = sum3 % 65521;
                        int mod4 = sum4 % 65521;
                        written++;
                        chunkData[written + 5] = (byte) blue;
                        int sum5 = mod3 + blue;
                        int sum6 = mod4 + sum5;
                        adlerA = sum5 % 65521;
                        adlerB = sum6 % 65521;
                        written++;
                        sample = alpha;
                    }
                    position++;
                    chunkData[written + 5] = (byte) sample;
                    if (sample < 0) {
                        sample += 256;
                    }
                    int sumA = adlerA + sample;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                    done++;
                    written++;
                }
                // For RGBA, count becomes the number of bytes produced in this block rather than
                // the number of positions consumed, because the block length header must describe
                // the bytes.
                count = written;
            } else {
                for (int index = 0; index < count; index++) {
                    int sample = 0;
                    if (position % (width + 1) != 0) {
                        sample = pngData[offset];
                        offset++;
                    }
                    position++;
                    chunkData[index + 5] = (byte) sample;
                    if (sample < 0) {
                        sample += 256;
                    }
                    int sumA = adlerA + sample;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                }
            }
            if (remaining == 0) {
                // The first header byte is the deflate BFINAL flag with BTYPE 00, a stored block;
                // only the last block sets it.
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // Stored blocks carry LEN little-endian followed by its one's complement NLEN, so 100
            // is written as 64 00 9B FF.
            chunkData[1] = (byte) count;
            chunkData[2] = (byte) (count >>> 8);
            chunkData[3] = (byte) (65535 - count);
            chunkData[4] = (byte) (65535 - count >>> 8);
            writeChunk(idatTag, count + 5);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 of the uncompressed data, big-endian, written after the
        // final stored block.
        writeChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        pngSize = pngLength;
        return offset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    private static void flipPixels(boolean mirror, boolean flip) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        if (mirror) {
            step = -1;
            // When mirroring, the target starts at the last pixel of the first row and moves
            // backwards. rowSkip of two widths then moves it from just before the row start to the
            // end of the next row.
            target += pngHasAlpha ? imageWidth - 1 << 2 : imageWidth - 1;
            if (!flip) {
                rowSkip = imageWidth << 1;
            }
        }
        if (flip) {
            // When flipping, the target starts at the last row. A rowSkip of minus two widths
            // jumps back over the row just written and the row above it. When both flags are set,
            // writing runs backwards with no skip.
            target += pngHasAlpha ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1);
            if (!mirror) {
                rowSkip = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngData[target] = pixelData[source];
                if (pngHasAlpha) {
                    pngData[target + 1] = pixelData[source + 1];
                    pngData[target + 2] = pixelData[source + 2];
                    pngData[target + 3] = pixelData[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += pngHasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    private static void rotatePixels(boolean mirror, boolean flip) {
        // A rotation swaps the output dimensions, so encodePng must swap width and height. Step is
        // one column, meaning imageHeight entries of the transposed image.
        transposed = true;
        int step = imageHeight;
        // After a source row, target has advanced width*height entries, so it moves back by that
        // amount and one column forward.
        int rowSkip = -imageWidth * imageHeight + 1;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        if (mirror && flip) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            target += pngHasAlpha ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1;
        } else if (mirror) {
            rowSkip = -imageHeight * imageWidth - 1;
            target += pngHasAlpha ? imageHeight - 1 << 2 : imageHeight - 1;
        } else if (flip) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += pngHasAlpha ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngData[target] = pixelData[source];
                if (pngHasAlpha) {
                    pngData[target + 1] = pixelData[source + 1];
                    pngData[target + 2] = pixelData[source + 2];
                    pngData[target + 3] = pixelData[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += pngHasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    /**
     * Returns the frame slot of an image, or of its variant with the given transform;
     * a transform list ends with the marker 15.
     */
    private static int frameIndex(int image, int transform) {
        // The per-image frame slots begin at offset 1132 in shortTable. The per-group frame ranges
        // begin at offset 1123.
        int frame = shortTable[image + 1132];
        if (transform != 0) {
            int current;
            // The variant search assumes the image was loaded with variants. A transform that is
            // not listed ends at the 15 marker and returns the slot after the last variant.
            while ((current = frameTransforms[frame]) != 15) {
                frame++;
                if (current == transform) {
                    return frame;
                }
            }
        }
        return frame;
    }

    private static int getImageHeight(int image) {
        int frame = frameIndex(image, 0);
        return images[frame].getHeight();
    }

    private static int getImageWidth(int image) {
        int frame = frameIndex(image, 0);
        return images[frame].getWidth();
    }

    private static void loadImageGroup(int group) {
        // The group's first frame slot. The next group's entry marks the end of the range loaded
        // below.
        int frame = shortTable[group + 1123];
        // Palettes are shared by all groups and are read once. On a read error, palettesLoaded
        // stays false and the read is tried again on the next group load.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = resourceStream.readUnsignedByte()][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    int entryCount = resourceStream.readUnsignedByte();
                    palettes[palette] = new short[entryCount];
                    for (int entry = 1; entry < entryCount; entry++) {
                        palettes[palette][entry] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A group whose first frame already exists is treated as fully loaded.
        if (images[frame] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            for (; frame < shortTable[1123 + (group + 1)]; frame = loadImage(frame)) {
                throttledUpdate(2, frame);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int loadImage(int frame) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            int size = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int start;
            // Pixels are read into the tail of pngData, so the PNG can be built from the front of
            // the same buffer. This works because the encoded output always lags behind the read
            // position only until the two meet. It relies on the encoded size staying within the
            // gap, which the fixed buffer size assumes.
            readFully(start = 64814 - size - 1, size, pngData);
            transposed = false;
            pixelStart = start;
            // Keeps an untouched copy in pixelData, because building the PNG and creating variants
            // both overwrite the tail of pngData.
            for (int index = 0; index < size; index++) {
                pixelData[index] = pngData[index + start];
            }
            encodePng(start);
            images[frame] = decodeImage(pngData, 0, pngSize);
            int variantCount;
            // The low 4 bits of the flag byte give the number of transformed variants. Each
            // variant occupies the frame slot after the previous one, and the run is closed with
            // the marker 15 that frameIndex searches for.
            if ((variantCount = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int variant = 0; variant < variantCount; variant++) {
                    transforms[variant] = resourceStream.readByte();
                }
                for (int variant = 0; variant < variantCount; variant++) {
                    int transform = transforms[variant];
                    // Restores the original pixels into the tail region before each transform, so
                    // every variant is derived from the source image and never from the previous
                    // variant.
                    for (int index = 0; index < pixelOffset; index++) {
                        pngData[index + pixelStart] = pixelData[index];
                    }
                    switch (transform) {
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(pixelStart);
                    images[frame + 1] = decodeImage(pngData, 0, pngSize);
                    // frameTransforms[frame] holds the transform of the image at frame+1.
                    // frameIndex relies on this one-slot offset when it increments before it
                    // compares.
                    frameTransforms[frame] = transforms[variant];
                    frame++;
                }
                frameTransforms[frame] = 15;
            }
        } catch (Exception e) {}
        // Returns the first slot free for the next image, which is past any variants and the 15
        // marker slot.
        return frame + 1;
    }

    private static void drawImage(int image, int x, int y, int anchor, int transform) {
        int width = getImageWidth(image);
        int height = getImageHeight(image);
        // These transforms are the rotations, and their stored variants have swapped dimensions.
        // The anchor must therefore be applied to the rotated size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int frame = frameIndex(image, transform);
        // The anchor has already been resolved into left and top, so the image is drawn with
        // anchor 0, top-left.
        screenGraphics.drawImage(images[frame], left, top, 0);
    }

    /**
     * Maps a numeric sound format code to the MIME type used to create a Player. Unknown codes
     * give null.
     */
    private static String audioMimeType(int format) {
        switch (format) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
            default:
                return null;
        }
    }

	private static void setVolume(int volume)
	{
		if (!soundsLoaded)
			initSound();

		// Scales a 0..64 input to 0..100 (64 -> 100, 32 -> 50); the shift pair sign-extends the
		// low 24 bits before the clamp below.
		volume = ((volume * 100) >> 6) << 8 >> 8;
		if (volume > 100)
			volume = 100;
		else if (volume < 0)
			volume = 0;

		vol = volume;
		// Only slots that hold a prefetched Player keep their own volume; raw byte arrays take vol
		// when played.
		for (int slot = 0; slot < 3; slot++)
		{
			if (!(sounds[slot] instanceof Player));
			else
			{
				try
				{
					((VolumeControl)((Player) sounds[slot]).getControl("VolumeControl")).setLevel(vol);
				}
				catch (Exception exception)
				{
				}
			}
		}

		// The shared player used for byte-array sounds also needs the new level, or a playing clip
		// keeps the old volume.
		if (player instanceof Player)
		{
			try
			{
				((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * One sound bank (state 0 = not loaded, 1 = requested, 2 = loaded) and three sound slots.
	 */
	private static void initSound()
	{
		soundStates = new byte[1];
		sounds = new Object[3];
		for (int i = 0; i < 1; i++)
			soundStates[0] = 0;

		soundsLoaded = true;
	}

	/**
	 * Loads bank 0 only when its state is 1, reading each entry's bytes in sequence from resource
	 * "s", and marks it 2 even if some entries failed.
	 */
	private static void loadSounds()
	{
		if (!soundsLoaded)
			initSound();

		for (int i = 0; i < 1; i++)
		{
			if (soundStates[0] == 1)
			{
				short start = shortTable[2385];
				short count = shortTable[2384];
				// The stream is placed at the bank's start offset; the reads below rely on entries
				// lying back to back in table order.
				openResource("s", intTable[start + 4]);
				System.gc();

				for (int j = start; j < start + count; j++)
				{
					// Keeps the timer and redraw going during a long load.
					throttledUpdate(3, j);
					byte type;
					if ((type = byteTable[j + 3103]) != 0)
					{
						int size = intTable[j + 66];
						short slot = shortTable[j + 2386];
						try
						{
							byte[] data = new byte[size];
							readFully(0, size, data);

							try
							{
								// Type 3 gets its own prefetched Player; other types are stored as
								// raw bytes and get a fresh player per play.
								if (type == 0)
									sounds[slot] = null;
								else if (type != 3)
									sounds[slot] = data;
								else
								{
									sounds[slot] = Manager.createPlayer(new ByteArrayInputStream(data), audioMimeType(type));
									((Player) sounds[slot]).prefetch();
									try
									{
										((VolumeControl)((Player) sounds[slot]).getControl("VolumeControl")).setLevel(vol);
									}
									catch (Exception exception1)
									{
									}
								}
							}
							catch (Exception exception2)
							{
							}
						}
						catch (Exception exception3)
						{
						}
					}
				}
				soundStates[0] = 2;
			}
		}
	}

	/**
	 * Non-type-3 sounds hold a lock for a per-slot duration; while it runs, another non-type-3
	 * sound is refused only if soundPriority exceeds 128.
	 */
	private static void playSound(int sound, int channel, int time)
	{
		byte type = byteTable[sound + 3103];
		// options[0] is the sound on/off switch; zero mutes all playback.
		if ((options[0] != 0) && (type != 0))
		{
			if (type != 3 && 128 < soundPriority && gameTime < soundLockTime)
				return;

			if (type != 3)
			{
				soundLockTime = gameTime + intTable[sound + 35];
				soundPriority = 128;
			}

			short slot = shortTable[sound + 2386];

			// Types outside this list are never played.
			switch (type)
			{
			default:
				return;

			case 16:
			case 15:
			case 9:
			case 4:
			case 3:
			case 1:
				break;
			}
			try
			{
				// A preloaded Player is rewound and restarted in place, leaving player
				// untouched.
				if (sounds[slot] instanceof Player)
				{
					((Player) sounds[slot]).setMediaTime(0L);
					((Player) sounds[slot]).start();
					return;
				}

				// Only one player exists for byte-array sounds, so a new one replaces and closes
				// the previous one.
				if (player != null)
					player.close();

				player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[slot]), audioMimeType(type));
				player.realize();
				try
				{
					((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
				}
				catch (Exception e)
				{
				}
				player.prefetch();
				player.setMediaTime(0L);
				player.start();
				return;
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Only a loaded bank (state 2) can be stopped, so calling this before loadSounds does nothing.
	 */
	private static void stopSound(int bank)
	{
		if (soundStates[bank] != 2)
			return;

		short start = shortTable[bank + 2385];
		short count = shortTable[bank + 2384];

		for (int sound = start; sound < start + count; sound = sound + 1)
		{
			short slot = shortTable[sound + 2386];
			byte type = byteTable[sound + 3103];
			switch (type)
			{
			case 16:
			case 15:
			case 9:
			case 3:
			case 4:
			case 1:
				if (soundsLoaded)
				{
					// Resetting the lock time to near the int minimum lets the next sound start at
					// once.
					if ((type != 3))
						soundLockTime = -2147483647;

					try
					{
						if ((sounds[slot] instanceof Player))
							((Player) sounds[slot]).stop();
						else if (player != null)
							player.close();
					}
					catch (Exception exception1)
					{
					}
				}
			}
		}
	}

	private static void stopAllSounds()
	{
		if (soundsLoaded)
			for (int i = 0; i < 1; i++)
				stopSound(0);
	}

	private static int anchorOffsetX(int flags, int w)
	{
		if ((flags & Graphics.HCENTER) != 0)
			return w >> 1;
		if ((flags & Graphics.RIGHT) != 0)
			return w;

		return 0;
	}

	private static int anchorOffsetY(int flags, int h)
	{
		if ((flags & Graphics.VCENTER) != 0)
			return h >> 1;
		if ((flags & Graphics.BOTTOM) != 0)
			return h;

		return 0;
	}

	/**
	 * Bit 7 of the font argument is ignored; ids 0 to 2 and 16 are system fonts, the other ids 3 and
	 * above are sprite fonts drawn glyph by glyph.
	 */
	private static void drawText(int font, String text, int x, int y, int anchor)
	{
		if (text == null)
			text = "";

		// bitmap fonts (id >= 3, except 16) are anchored here, system fonts by drawString
		if ((font & 0x7f) >= 3 && (font & 0x7f) != 16)
		{
			x -= anchorOffsetX(anchor, textWidth(font, text));
			y -= anchorOffsetY(anchor, fontHeight(font));
		}

		int fontId = font & 0x7f;
		Graphics g = screenGraphics;
		// setFont is skipped when the same graphics, frame and font id were used last; the frame
		// check forces one reset per frame.
		if (cachedFontGraphics != g || cachedFontFrame != frameCount || cachedFontId != fontId)
		{
			cachedFontGraphics = g;
			cachedFontFrame = frameCount;
			cachedFontId = fontId;
			g.setFont(getFont(fontId));
		}

		if (fontId >= 3 && fontId != 16)
		{
			int penX = x;
			for (int i = 0; i < text.length(); i++)
			{
				int glyph = indexOfChar(fontId, text.charAt(i));
				short sprite;
				// A stored sprite index of 0 means no glyph, so the pen still advances but nothing
				// is drawn; stored values are index + 1.
				if ((sprite = shortTable[2658 + (shortTable[2653 + (fontId - 3)] + glyph)]) > 0)
				{
					// The anchor 20 is TOP|LEFT, since the anchor offset was already applied
					// above.
					drawImage(sprite - 1, penX + byteTable[1033 + (shortTable[70 + (fontId - 3)] + glyph)],
							y + byteTable[2066 + (shortTable[75 + (fontId - 3)] + glyph)], 20, 0);
				}
				penX += byteTable[0 + (shortTable[65 + (fontId - 3)] + glyph)];
			}
			return;
		}
		screenGraphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int font, String text)
	{
		if ((font & 0x7f) >= 3 && (font & 0x7f) != 16)
		{
			int fontId = font & 0x7f;
			int width = 0;
			for (int i = 0; i < text.length(); i++)
			{
				int glyph = indexOfChar(fontId, text.charAt(i));
				width += byteTable[0 + (shortTable[65 + (fontId - 3)] + glyph)];
			}
			return width;
		}
		return getFont(font).stringWidth(text);
	}

	private static Font getFont(int font)
	{
		switch (font & 0x7f)
		{
		case 0:
			return largeFont;
		case 1:
			return largeFont2;
		case 2:
			return largeFont3;
		case 16:
			return smallFont;
		default:
			// MIDP treats setFont(null) as the default font; MicroEmulator throws on null.
			return Font.getDefaultFont();
		}
	}

	/**
	 * Returns -1 for an unknown system font id.
	 */
	private static int fontHeight(int font)
	{
		int fontId;
		if ((fontId = font & 0x7f) >= 3 && fontId != 16)
			return byteTable[3099 + (fontId - 3)];

		switch (fontId)
		{
		case 0:
			return largeFont.getHeight();
		case 1:
			return largeFont2.getHeight();
		case 2:
			return largeFont3.getHeight();
		case 16:
			return smallFont.getHeight();
		default:
			return -1;
		}
	}

	private static void setClip(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		applyClip();
	}

	private static void applyClip()
	{
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * gameTime is overwritten by targetTime below, so the clock starts where the target time
	 * stands.
	 */
	private static void initTimer()
	{
		frameCount = 0;
		frameDelta = 0;
		activeTime = 0;
		timerFlag = false;
		gameTime = (int) System.currentTimeMillis() - startMillis;
		for (int i = 0; i < 4; i++)
			timerCounters[i] = 0;

		gameTime = targetTime;
		elapsed = 0;
		averageFrameTime = 0;
		outlierCount = 0;
		zeroElapsedFrames = 0;
		blinky = true;
		lastBlinkTime = 0;
	}

	private static void updateTimer()
	{
		frameCount = frameCount + 1;
		previousGameTime = gameTime;

		// Times are kept relative to startMillis so they fit in an int.
		currentMillis = (int) System.currentTimeMillis() - startMillis;
		int diff = currentMillis - lastMillis;
		lastMillis = currentMillis;
		elapsed = diff;
		// A backward clock step counts as 1 ms, so the target never moves back.
		if (diff < 0)
			elapsed = 1;

		// Gaps over a second are compressed: 3000 ms elapsed counts as 1000 + 2000*1000/3000 =
		// 1666.
		if (elapsed > 1000)
			elapsed = 1000 + ((elapsed - 1000) * 1000) / elapsed;

		targetTime = targetTime + elapsed;
		if (elapsed == 0)
			zeroElapsedFrames = zeroElapsedFrames + 1;
		else
		{
			// Elapsed time is spread over frames that saw no clock change, in 1/16 ms units; 20 ms
			// after one zero frame gives (20<<4)/2 = 160.
			int sample = (elapsed << 4) / (zeroElapsedFrames + 1);
			zeroElapsedFrames = 0;

			// samples far from the running average are counted as outliers
			if ((sample << 3) > averageFrameTime * 3 && (sample << 3) < averageFrameTime * 12)
			{
				// The average moves 1/16 of the way toward the sample, with rounding.
				averageFrameTime = averageFrameTime + ((sample - averageFrameTime + 8) >> 4);
				outlierCount = 0;
			}
			else
				outlierCount = outlierCount + 1;

			// After four outliers in a row, the average jumps to the new rate.
			if (outlierCount > 3)
				averageFrameTime = sample;
		}
		// step by the average frame time, pulled toward the real elapsed time
		frameDelta = (frameDelta = averageFrameTime + 8 >> 4) + (targetTime - gameTime - frameDelta + 4 >> 3);
		// The game clock never drifts more than 60 ms from the target; frameDelta is also never
		// negative.
		if (frameDelta < targetTime - gameTime - 60)
			frameDelta = targetTime - gameTime - 60;

		if (frameDelta > targetTime - gameTime + 60)
			frameDelta = targetTime - gameTime + 60;

		if (frameDelta < 0)
			frameDelta = 0;

		gameTime = gameTime + frameDelta;
		if (inGame)
			activeTime = activeTime + frameDelta;

		if (gameTime - lastBlinkTime > 300)
		{
			blinky = !blinky;
			lastBlinkTime = gameTime;
		}
	}

	private static void saveOptions()
	{
		writeRecordStore("ropt", options);
	}

	/**
	 * Before start only the size is stored and the resize is deferred; afterwards cursor and
	 * scroll are kept across the redraw.
	 */
	private static void setScreenSize(int width, int height)
	{
		lastWidth = width;
		screenWidth = width;
		screenHeight = height;
		needsRepaint = true;
		if (!started)
		{
			sizeChangePending = true;
			return;
		}
		if (started)
			updateLayout();

		needsRepaint = true;
		int savedCursor = selectedRow;
		int savedScroll = textScroll;
		if (!inGame && started)
			layoutMenu(true);

		selectedRow = savedCursor;
		if (confirmDialogOpen)
		{
			confirmDialogOpen = false;
			confirmButton(deferredActionArg);
		}
		textScroll = savedScroll;
	}

	/**
	 * Runs at most once per 50 ms, unless the clock went backward, and only when updates are on.
	 */
	private static void throttledUpdate(int phase, int progress)
	{
		long sinceLast;
		if ((sinceLast = System.currentTimeMillis() - lastUpdateMillis) >= 0L && sinceLast < 50L)
			return;

		if (!assetsLoaded)
			return;

		updateTimer();
		facingLeft = true;
		// Converts the frame delta in ms to a step where 1000 ms = 2048.
		int step = (frameDelta << 11) / 1000;
		if ((launchSpeed += mulFixed(-gravity, step)) < minVertSpeed)
			launchSpeed = minVertSpeed;

		// Hitting the ground resets altitude to 0 and sets the velocity to bounceSpeed.
		if ((altitude += mulFixed(launchSpeed, step)) < 0)
		{
			launchSpeed = bounceSpeed;
			altitude = 0;
		}
		// If the tick clock is ahead of gameTime, it is moved back so a tick fires at once.
		if (lastTickTime > gameTime)
			lastTickTime = gameTime - 1000;

		// advance the logic in 100 ms steps
		if (gameTime - lastTickTime > 100)
		{
			waitForPaint();
			lastTickTime = gameTime;
			panelY += 100;
		}
		needsRepaint = true;
		lastUpdateMillis = System.currentTimeMillis();
	}

	public final void hideNotify()
	{
		showPending = true;
		inBackground = true;
	}

	public final void showNotify()
	{
		hidePending = true;
		inBackground = false;
	}

	/**
	 * Each store keeps a single record at id 1; a missing store or any failure returns null.
	 */
	private static byte[] readRecordStore(String storeName)
	{
		RecordStore store = null;
		byte[] record = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, false);
			record = store.getRecord(1);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		return record;
	}

	private static boolean writeRecordStore(String storeName, byte[] data)
	{
		RecordStore store = null;
		boolean success = true;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			buffer.write(data, 0, data.length);
			byte[] bytes = buffer.toByteArray();
			// The first write adds record 1; later writes replace it.
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			success = false;
		}

		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return success;
	}

	private static void deleteAllRecordStores()
	{
		String[] recordStores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet suite has no stores
		if (recordStores != null)
		{
			for (int i = 0; i < recordStores.length; i++)
			{
				try
				{
					RecordStore.deleteRecordStore(recordStores[i]);
				}
				catch (Exception e)
				{
				}
			}
		}
		resetAfterDelete();
	}

	private static void closeResource()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch (Exception e)
			{
			}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset)
	{
		try
		{
			throttledUpdate(4, (int) offset);
			closeResource();
			// Resources are read from the jar root; a missing resource leaves resourceStream null.
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
			// skip may skip fewer bytes than asked, so it loops until the offset is reached.
			while (offset > 0)
				offset -= stream.skip(offset);
			resourceStream = stream;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads exactly len bytes into buff from offset; read returning -1 at end of stream is not
	 * handled.
	 */
	private static void readFully(int offset, int len, byte[] buff) throws IOException
	{
		int bytesRead;
		while (len > 0)
		{
			bytesRead = resourceStream.read(buff, offset, len);
			offset = offset + bytesRead;
			len = len - bytesRead;
		}
	}

	/**
	 * On failure the zero-filled buffer is still returned.
	 */
	private static byte[] readChunk(int num, int offset, int len, byte[] ignored)
	{
		byte[] data = new byte[len];
		try
		{
			openResource("b" + num, offset);
			readFully(0, len, data);
			closeResource();
		}
		catch (Exception ex)
		{
		}
		return data;
	}

	private static int[] readIntArray(int num, int offset, int len, int[] ignored)
	{
		// Big-endian decoding; len must be a multiple of 4 (8 bytes -> 2 ints).
		int[] values = new int[len >> 2];
		byte[] bytes = readChunk(num, offset, len, null);
		for (int i = 0; i < len; i += 4)
			values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8)
					+ (bytes[i + 3] & 0xFF);
		return values;
	}

	private static short[] readShortArray(int num, int offset, int len, short[] ignored)
	{
		short[] values = new short[len >> 1];
		byte[] bytes = readChunk(num, offset, len, null);
		for (int i = 0; i < len; i += 2)
			values[i >> 1] = (short) (((bytes[i] & 0xFF) << 8) + (bytes[i + 1] & 0xFF));
		return values;
	}

	private static void loadStrings(int id)
	{
		// All 119 strings load together, so a non-null entry means the table is already loaded.
		if (texts[shortTable[id + 1118]] != null)
			return;

		try
		{
			openResource("l", intTable[0]);
			for (int i = 0; i < 119; i++)
				texts[i] = resourceStream.readUTF();
			closeResource();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the first "%val" with tag; "a %1 b" with tag "x", val 1 gives "a x b".
	 */
	private static String replacePlaceholder(String orig, String tag, int val)
	{
		String placeholder = "%" + val;
		int beg = orig.indexOf(placeholder);
		if (beg == -1)
			return orig;
		return orig.substring(0, beg) + tag + orig.substring(beg + placeholder.length(), orig.length());
	}

	public final void pointerDragged(int x, int y)
	{
		dragging = true;
		pointerX = x;
		pointerY = y;
		pointerEvent = true;
	}

	public final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pressX = x;
		pressY = y;
		pointerEvent = true;

		// A press inside the screen is queued as key code 47, the same as a key press.
		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight)
		{
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerEvent = true;
		dragging = false;

		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight)
		{
			keyReleased(47);
		}
	}

	private static void resetKeyQueue()
	{
		keyQueueSize = 0;
		for (int i = 0; i < 132; i++)
			keyStates[i] = false;

		pointerX = -1;
		pointerY = -1;
		pressX = -1;
		pressY = -1;
	}

	/**
	 * Accepted codes -10..121 are stored shifted by 10 into 0..131, the range of keyStates[]; others
	 * are ignored.
	 */
	public final void keyPressed(int code)
	{
		if (code + 10 >= 132 || code < -10);
		else
		{
			keyEventPending = true;
			// The queue holds 20 entries; once 19 are pending, it is cleared rather than dropping
			// the new event.
			if (keyQueueSize >= 19)
				resetKeyQueue();

			keyQueue[keyQueueSize] = (code) + 10;
			keyQueuePressed[keyQueueSize] = true;
			keyQueueSize = keyQueueSize + 1;
		}
	}

	public final void keyReleased(int code)
	{
		if (code + 10 >= 132 || code < -10);
		else
		{
			keyEventPending = true;
			if (keyQueueSize >= 19)
				resetKeyQueue();

			keyQueue[keyQueueSize] = (code) + 10;
			keyQueuePressed[keyQueueSize] = false;
			keyQueueSize = keyQueueSize + 1;
		}
	}

    /**
     * Drains the key events queued since the last call, in arrival order, then empties the queue
     * by setting keyQueueSize to 0. Entries 0 to keyQueueSize-1 of keyQueue and keyQueuePressed belong together:
     * a true flag is a press, a false flag a release. Every queued key code must lie in 0..131,
     * because it indexes keyStates directly.
     */
    private static void handleInput() {
        if (pointerEvent) {
            pointerEvent = false;
        }
        for (int queueIndex = 0; queueIndex < keyQueueSize; queueIndex++) {
            int keyCode = keyQueue[queueIndex];
            if (keyQueuePressed[queueIndex]) {
                // The press is recorded before any handling, so a later release of this key gets
                // past the keyStates check in the release branch.
                keyStates[keyCode] = true;
                if (textScrollMode != 0) {
                    if (textScrollMode == 0) {
                        continue;
                    }
                    // Set when a modifier combination has consumed the key. The continue below
                    // then skips all normal press handling for it.
                    boolean consumed = false;
                    if ((textScrollMode & 1) == 1) {
                        if (matchesKey(keyCode, 262174)) {
                            stepLineOnKey(4);
                            consumed = true;
                        } else if (matchesKey(keyCode, 262178)) {
                            stepLineOnKey(2);
                            consumed = true;
                        }
                    }
                    if ((!consumed) && ((textScrollMode & 2) == 2)
                            && matchesKey(keyCode, 57)) {
                        clickHeld = false;
                        // The comparisons are strict, so a pointer exactly on the box edge does
                        // not count as inside. A drag is armed only away from touch zones 2 and 3,
                        // but the start position is recorded for any point inside the box.
                        if ((pointerX > boxX)
                                && (pointerY > boxY)
                                && (pointerX < boxX + boxWidth)
                                && (pointerY < boxY + boxHeight)) {
                            if (!isTouchInZone(3) && !isTouchInZone(2)) {
                                clickHeld = true;
                            }
                            clickStartX = textScroll;
                            clickStartY = pointerY;
                        }
                    }
                    if (consumed) {
                        continue;
                    }
                }
                keyHandled = false;
                clickFired = false;
                if (matchesKey(keyCode, 57)) {
                    onPress();
                } else if (!inputBlocked) {
                    repeatKey = keyCode;
                    repeatCount = 0;
                    repeatTime = gameTime;
                    handleKey(keyCode);
                }
                // The default handling runs only when nothing above marked the key as changed, or
                // when no element is current and no action was taken.
                if (!keyHandled || ((focusedIndex == -1) && !clickFired)) {
                    if (!inGame) {
                        if (!menuExitPending) {
                            // variantCode is the column value of the selected slot, and 0 when the
                            // game data is not loaded or no slot is selected.
                            int variantCode = gameDataLoaded
                                    && (screenStackTop >= 0) ? screenStack[screenStackTop]
                                    : 0;
                            if (matchesKey(keyCode, 131117)
                                    && !introActive) {
                                if ((variantCode != 2) && (variantCode != 15)) {
                                    handleBack();
                                } else if (!inGame
                                        && stageLoaded) {
                                    menuExitPending = true;
                                }
                            }
                            if ((variantCode == 0)
                                    && matchesKey(keyCode, 262152)) {
                                stepWidgetBack(18);
                            }
                            if ((variantCode == 0)
                                    && matchesKey(keyCode, 262156)) {
                                stepWidgetForward(18);
                            }
                            handleScrollArrows(keyCode, variantCode);
                            if (!confirmDialogOpen) {
                                if (introActive) {
                                    if (introStarted && matchesKey(keyCode, 524335)) {
                                        introActive = false;
                                        pauseGame();
                                        resetKeyQueue();
                                    }
                                } else {
                                    switch (screenLayoutType) {
                                    case 1:
                                        handleKeyEvent(keyCode,
                                                gameDataLoaded && (screenStackTop >= 0) ? screenStack[screenStackTop]
                                                        : 0);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (outOfStage && matchesKey(keyCode, 57)) {
                            handleScrollArrows(keyCode, 14);
                        }
                        if (!outOfStage && !turnSkipped && !popupVisible) {
                            if (matchesKey(keyCode, 131100)
                                    && !outOfStage) {
                                pauseGame();
                            }
                            if (matchesKey(keyCode, 327703)
                                    && !outOfStage) {
                                fireShot(false);
                            }
                            if (matchesKey(keyCode, 57)) {
                                // top-right corner button
                                if ((pointerY < 52)
                                        && (pointerX > screenWidth - 44 - (screenWidth >> 4) - (borderWidth >> 11)
                                                && pointerX < screenWidth - (borderWidth >> 11))) {
                                    pauseGame();
                                    resetKeyQueue();
                                } else if ((options[2] != 0)
                                        || !(pointerY > toScreenY(positionY))) {
                                    fireShot(true);
                                } else {
                                    // The steer amount is the pointer's offset from the screen
                                    // centre times scale, so it is negative left of centre and
                                    // positive right of it.
                                    accelX = (pointerX - (screenWidth >> 1))
                                            * touchAccelFactor;
                                    pointerHeld = true;
                                }
                            }
                        }
                    }
                }
            } else if (keyStates[keyCode]) {
                keyStates[keyCode] = false;
                keyHandled = false;
                if (matchesKey(keyCode, 57)) {
                    endDrag();
                } else if (!inputBlocked && !inputLocked && (widgetCount > 0)) {
                    boolean bindingFired = false;
                    // Only the first keyBindingCount entries of keyBindings are checked. More than one
                    // binding can fire for the same key.
                    for (int bindingIndex = 0; bindingIndex < keyBindingCount; bindingIndex++) {
                        if (matchesKey(keyCode,
                                keyBindings[bindingIndex].keyMask)) {
                            performAction(indexOfWidget(keyBindings[bindingIndex].targetId),
                                    keyBindings[bindingIndex].action, 1);
                            bindingFired = true;
                        }
                    }
                    if (bindingFired) {
                        keyHandled = true;
                    } else if (buttonsEnabled
                            && focusedIndex != -1) {
                        if (matchesKey(keyCode, 458768)) {
                            performAction(focusedIndex, 0, 1);
                        } else if ((focusedIndex != -1)
                                && (widgets[focusedIndex].kind == 1)) {
                            if (matchesKey(keyCode, 262152)) {
                                performAction(focusedIndex, 1, 1);
                            } else if (matchesKey(keyCode, 262156)) {
                                performAction(focusedIndex, 2, 1);
                            }
                        }
                    }
                }
                if (!keyHandled || (focusedIndex == -1)) {
                    if (!inGame) {
                        int variantCode = gameDataLoaded
                                && (screenStackTop >= 0) ? screenStack[screenStackTop]
                                : 0;
                        if (matchesKey(keyCode, 458768)) {
                            if (variantCode == 11) {
                                popScreen();
                            }
                            if (variantCode == 12) {
                                popScreen();
                            }
                        }
                    } else {
                        // Here the raw key code is used, not the slot's column value.
                        if (!outOfStage && !turnSkipped) {
                            if (popupVisible) {
                                switch (popupType) {
                                case 1:
                                    if (matchesKey(keyCode, 458768)) {
                                        showHelp();
                                    }
                                    break;
                                case 2:
                                    if (matchesKey(keyCode, 458768)
                                            || matchesKey(keyCode, 327703)) {
                                        hideDialog();
                                        finishGame();
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else if (matchesKey(keyCode, 57)) {
                                // Releasing the pointer key stops the steering that was started on
                                // press.
                                accelX = 0;
                                pointerHeld = false;
                            }
                        }
                    }
                }
            }
        }
        keyQueueSize = 0;
    }

    /**
     * Uses the same binding encoding as matchesKey. A plain code of 132 or more, or a table entry
     * of 132 or more, is never reported as held, because keyStates has only 132 slots.
     */
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 65536) {
            if (keyCode < 128 + 4) {
                return keyStates[keyCode];
            }
        } else {
            int i;
            int keyCount = keyCode >> 16;
            for (i = 0; i < keyCount; i++) {
                short code;
                if (((code = shortTable[(keyCode & 65535) + i]) < 128 + 4)
                        && keyStates[code]) {
                    return true;
                }
            }
        }
        return false;
    }

    // A binding of 65536 or more holds a count in its high half and an
    // offset into shortTable in its low half.
    private static boolean matchesKey(int keyCode, int binding) {
        boolean matched = false;
        if (binding < 65536) {
            if (keyCode == binding) {
                matched = true;
            }
        } else {
            int i;
            int keyCount = binding >> 16;
            for (i = 0; i < keyCount; i++) {
                if (shortTable[(binding & 65535) + i] == keyCode) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * paintDone is cleared before the repaint and set again only at the end of paint.
     * waitForPaint depends on this to know when the frame has been drawn.
     */
    private void requestRepaint() {
        paintDone = false;
        shown = true;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws only when requestRepaint has set shown. Repaints requested by the system alone return
     * at once, so the last frame stays on screen.
     */
    public final void paint(Graphics graphics) {
        cachedFontId = -1;
        if (!shown) {
            return;
        }
        shown = false;
        screenGraphics = graphics;
        if (firstFrame) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        menuItemsDrawn = false;
        if (forcedPaint) {
            if (transitionInProgress) {
                // loading box with animated dots
                String label = texts[19];
                // Appends 1 to 3 dots, cycling with frameTime, to animate the loading label.
                for (int dot = 0; dot < 1 + frameTime % 3; dot++) {
                    label = new StringBuffer().append(label).append(".")
                            .toString();
                }
                frameTime++;
                // The width is measured with three dots, so the box keeps the same size while the
                // dot count changes.
                int textW = textWidth(
                        0,
                        new StringBuffer().append(texts[19]).append("...")
                                .toString());
                // The box is 1.25 times the text width. With textW 80, boxW is 100.
                int boxW = textW + (textW >> 2);
                int textH = largeFont.getHeight();
                int boxTop = (screenHeight >> 1) - (textH >> 1) - textH;
                screenGraphics.setColor(0);
                // The black rectangle drawn 1 pixel left and 2 pixels lower than the grey box
                // shows as a drop shadow.
                screenGraphics.fillRect((screenWidth >> 1) - (boxW >> 1) - 1,
                        boxTop + 2, boxW, textH << 1);
                screenGraphics.setColor(0x777777);
                screenGraphics.fillRect((screenWidth >> 1) - (boxW >> 1), boxTop, boxW,
                        textH << 1);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect((screenWidth >> 1) - (boxW >> 1), boxTop, boxW,
                        textH << 1);
                drawText(
                        0,
                        label,
                        (screenWidth >> 1)
                                - (textWidth(
                                        0,
                                        new StringBuffer()
                                                .append(texts[19])
                                                .append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                // The loading box is drawn once for each time transitionInProgress is set.
                transitionInProgress = false;
            } else {
                menuItemsDrawn = true;
                if (!assetsLoaded) {
                    screenGraphics.setColor(0xf4efea);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    int squareY = toScreenY(altitude) - (screenHeight >> 1);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect((screenWidth >> 1) - 15 - 1, squareY - 1, 33,
                            33);
                    screenGraphics.setColor(0xcac815);
                    screenGraphics.fillRect((screenWidth >> 1) - 15, squareY, 31, 31);
                } else {
                    clearScreen();
                    screenGraphics.setColor(0);
                    drawText(3, texts[33].toLowerCase(), screenWidth >> 1,
                            (screenHeight >> 1) + (screenHeight >> 1 >> 1), 17);
                    if (panelY > 2000) {
                        int iconY = toScreenY(altitude) - (screenHeight >> 1);
                        drawImage(29, (screenWidth >> 1) - 8, iconY, 33, 0);
                    }
                    int iconX = (screenWidth >> 1) - 28;
                    drawImage(24, iconX, screenHeight >> 1, 20, 0);
                    iconX += 28;
                    drawImage(26, iconX, screenHeight >> 1, 20, 0);
                }
            }
        } else if (!inGame) {
            resultsShown = false;
            setClip(0, 0, screenWidth, screenHeight);
            if (confirmDialogOpen) {
                drawMenuScreen(gameDataLoaded && (screenStackTop >= 0) ? screenStack[screenStackTop]
                        : 0);
            } else if (introActive) {
                // timed splash sequence
                int splashTime = gameTime - introStartTime;
                int gapX = (screenWidth - 136 - 138) >> 2;
                int gapY = (screenHeight - 158 - 21 - 158) >> 2;
                clearScreen();
                if (splashTime > 100) {
                    int centerY = ((screenHeight + (158 << 1) + (gapY << 1)) / 2);
                    drawImage(500, gapX, centerY, 6, 0);
                    drawImage(501, screenWidth - gapX, centerY, 10, 0);
                }
                if (splashTime > 500 && splashTime < 800) {
                    // Linear slide from -136 to gapX. With gapX 20 at splashTime 650, x is 156 * 150 /
                    // 300 - 136 = -58.
                    drawImage(498, (gapX + 136) * (splashTime - 500) / 300 - 136,
                            (gapY << 1) + 158, 20, 0);
                }
                if (splashTime >= 800) {
                    drawImage(498, gapX, (gapY << 1) + 158, 20, 0);
                }
                if (splashTime > 900) {
                    if (splashTime < 1200) {
                        int offsetX = (138 - ((gapX + 138) * (splashTime - 900) / 300));
                        drawImage(497, screenWidth + offsetX, (gapY << 1) + 158,
                                24, 0);
                    }
                    if (splashTime >= 1200) {
                        drawImage(497, screenWidth - gapX, (gapY << 1) + 158,
                                24, 0);
                    }
                }
                if (splashTime > 1300) {
                    if (splashTime < 1600) {
                        int slideY = ((gapY + 158) * (splashTime - 1300) / 300) - 158;
                        drawImage(499, screenWidth >> 1, slideY, 17, 0);
                    }
                    if (splashTime >= 1600) {
                        drawImage(499, screenWidth >> 1, gapY, 17, 0);
                    }
                }
                // After 3500 units the splash ends itself by sending a synthetic key press to the
                // listener.
                if (splashTime > 3500) {
                    instance.keyPressed(shortTable[38] - 10);
                }
            } else {
                drawMenuScreen(gameDataLoaded && (screenStackTop >= 0) ? screenStack[screenStackTop]
                        : 0);
            }
        } else {
            if (layoutChanged) {
                layoutChanged = false;
            }
            if (assetsLoaded) {
                clearScreen();
                if (!outOfStage) {
                    if (multiMode) {
                        drawStageBackground(1, themeSprite(627));
                    } else {
                        drawStageBackground(0, themeSprite(627));
                    }
                    drawCoinsBack();
                    if (particlesActive) {
                        switch (stageType) {
                        case 4:
                            if (particles[0].rangeY == -1) {
                                int image = 0;
                                // The animation frame offset is 0, 1 or 2, cycling once every 256
                                // ticks of effectTimer. It is added to base frame 1244 for frame 5 and
                                // to 1247 otherwise.
                                if ((effectTimer >> 8) % 3 == 1) {
                                    image = 1;
                                } else if ((effectTimer >> 8) % 3 == 2) {
                                    image = 2;
                                }
                                if (particles[0].frame == 5) {
                                    image += 1244;
                                } else {
                                    image += 1247;
                                }
                                int relY = particles[0].y - cameraY;
                                drawImage(image, toScreenX(particles[0].x),
                                        toScreenY(relY), 17, 0);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    drawObjects();
                    drawCoins();
                    // The player is hidden while either flag bit 32768 or bit 512 is set, or
                    // while the menu is open.
                    if (((playerFlags & 33280) == 0) && !gameRunning) {
                        drawPlayer();
                    }
                    drawShots();
                    if (particlesActive) {
                        switch (stageType) {
                        case 1:
                            drawParticles();
                            break;
                        case 3:
                            drawStars();
                            break;
                        default:
                            break;
                        }
                    }
                    if (gameRunning) {
                        drawMenuItems();
                        drawScoreScreen();
                    }
                    drawHud();
                    drawSideBorders();
                    if (popupVisible) {
                        // message box, size rounded to the border tiles
                        drawFrame(boxX, boxY,
                                boxWidth + (9 - ((boxWidth - 46) % 9)),
                                boxHeight + (9 - ((boxHeight - 42) % 9)), 509, 517);
                        // textScroll holds a value scaled by 1024, and the shift turns it back
                        // to whole units.
                        drawText(boxFont, textX, textY, textScroll >> 10);
                        drawTextBoxArrows();
                    }
                } else if (multiMode) {
                    drawHud();
                    drawSideBorders();
                    int panelTop = getElementYById(1004);
                    int labelY = getElementHeightById(1004) + panelTop + 8;
                    if (score >= 0) {
                        drawLabelValue(texts[103], score, labelY);
                    }
                    drawText(boxFont, textX, textY, textScroll >> 10);
                    drawTextBoxArrows();
                } else if (((gameDataLoaded && (screenStackTop >= 0) ? screenStack[screenStackTop]
                        : 0) != 11)
                        && ((gameDataLoaded && (screenStackTop >= 0) ? screenStack[screenStackTop]
                                : 0) != 12)) {
                    drawScoreScreen();
                    drawMenuItems();
                    drawHud();
                    drawSideBorders();
                }
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }

        // Everything except the in-game timing branch ends by drawing the menu items over the
        // frame.
        if (!menuItemsDrawn) {
            drawMenuItems();
        }
        paintDone = true;
    }

    /**
     * Blocks the calling thread until a full paint has finished. It returns at once if a paint is
     * already pending, since paintDone is false until paint completes.
     */
    private static void waitForPaint() {
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        forcedPaint = true;
        instance.requestRepaint();
        // wait until paint has run
        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!paintDone);
        // Flags are restored only after the frame is drawn. firstFrame makes the next paint reset
        // the clip to the whole screen.
        forcedPaint = false;
        firstFrame = true;
    }

    private static void openAccelerometer() {
        // Uses the first acceleration sensor found. The device must report at least one, or
        // indexing the empty result throws.
        SensorInfo sensors[] = SensorManager.findSensors("acceleration",
                SensorInfo.CONTEXT_TYPE_USER);
        SensorInfo sensorInfo = sensors[0];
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
        // accelerometerX is reset before the connection closes. accelConnection must have been
        // opened first.
        accelerometerX = 0;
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
        GameScreen.instance = this;
        this.setFullScreenMode(true);
        // The game thread is only created here. Starting it is up to the caller.
        GameScreen.gameThread = new Thread(this);
    }

    /**
     * When platformRequest returns true, the platform needs the MIDlet to exit before it handles
     * the request, so the game exits. The method returns false only if the request throws, and
     * true otherwise, even when no exit was needed.
     */
    private static boolean openUrl(String url) {
        try {
            boolean platformRequested = GameScreen.midlet
                    .platformRequest(url);
            if (platformRequested) {
                destroyMidlet();
            }
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }
    public final void run()
    {
    	showPending = false;
    	hidePending = false;
    	screenWidth = getWidth();
    	screenHeight = getHeight();
    	lastWidth = screenWidth;
    	assetsLoaded = false;
    	margin = -1;
    	paintDone = true;
    	textScrollMode = 0;
    	startScrollAnimation(0, 0);
    	textScroll = 0;
    	animSpeed = 0;
    	slideDuration = 0;
    	layoutString = null;
    	try
    	{
    		// Table loading must follow the order used in the resource: bytes, then shorts, then
    		// ints. Any read error is swallowed, so the tables may stay partly filled.
    		openResource("i", 0L);
    		byteTable = new byte[3134];
    		readFully(0, 3134, byteTable);
    		shortTable = new short[3691];
    		for (int i = 0; i < 3691; i++)
    		{
    			shortTable[i] = resourceStream.readShort();
    		}
    		intTable = new int[388];
    		for (int i = 0; i < 388; i++)
    		{
    			intTable[i] = resourceStream.readInt();
    		}
    	}
    	catch (Exception _ex) { }
    	stageLoaded = false;
    	inGame = false;
    	layoutChanged = false;
    	needsRepaint = false;
    	firstFrame = true;
    	if (!assetsLoaded)
    	{
    		startMillis = (int) System.currentTimeMillis();
    		gameTime = 0;
    		lastBlinkTime = 0;
    		currentMillis = 0;
    		lastMillis = 0;
    		initTimer();
    		// The options record must be exactly 9 bytes. Any other length, or no record at all,
    		// is replaced with defaults.
    		if ((options = readRecordStore("ropt")) == null || options.length != 9)
    		{
    			if (options != null)
    			{
    				options = null;
    			}
    			options = new byte[9];
    			for (int i = 0; i < 9; i++)
    			{
    				options[i] = 0;
    			}
    			options[0] = 1;
    			options[1] = 1;
    			options[2] = 1;
    			options[3] = 0;
    		}
    		// options[0] is always cleared on start, even when it was loaded from the record.
    		options[0] = 0;
    		// options[3] is read once into savedVolume and then cleared, so it takes effect for a
    		// single launch only.
    		savedVolume = options[3];
    		options[3] = 0;
    		widgets = new UiElement[10];
    		drawOrder = new int[10];
    		widgetCount = 0;
    		focusedIndex = -1;
    		hoverIndex = -1;
    		dragIndex = -1;
    		horizontalNavigation = false;
    		inputLocked = false;
    		buttonsEnabled = false;
    		keyBindings = new ButtonDef[10];
    		keyBindingCount = 0;
    		setFocusActive(false);
    		resetElements();
    		introActive = true;
    		pendingMenu = -1;
    		introStarted = false;
    		gameDataLoaded = false;
    		resumeMenu = -1;
    		confirmDialogOpen = false;
    		resumeRequested = false;
    		scoreShown = false;
    		scoreChars = new char[30];
    		outOfStage = false;
    		tutorial = true;
    		forcedPaint = true;
    		brickWidth = 116736;
    		brickHeight = 30720;
    		// brick height rounded to whole pixels
    		brickHeightPx = brickHeight + (brickHeight >> 1) >> 11;
    		accelerationX = 1331200;
    		// A non-zero options[2] selects the lower base speed.
    		if (options[2] != 0)
    		{
    			decelerationX = 1740800;
    		} else
    		{
    			decelerationX = 2048000;
    		}
    		gravity = 1769472;
    		maxSpeedX = 884736;
    		minVertSpeed = -1105920;
    		bounceSpeed = 1146880;
    		pitchLimit = 983040;
    		groundLevel = 471040;
    		sinkSpeed = 532480;
    		boostSpeed = 1843200;
    		cloudSpawnStart = 2730;
    		birdSpawnStart = 3072;
    		sunSpawnStart = 1024;
    		worldWidth = 655360;
    		worldHeight = 983040;
    		resetState();
    		panelY = 0;
    		lastTickTime = 0;
    		altitude = 0;
    		launchSpeed = bounceSpeed;
    		resetShots();
    		multiMode = false;
    		turnSkipped = false;
    		lastPlayerIndex = 1;
    		currentPlayer = -1;
    		nameSlots = new String[8];
    		for (int i = 0; i < 8; i++)
    		{
    			nameSlots[i] = "";
    		}
    		pendingScreenId = 0;
    		touchAccelFactor = -1;
    		popupVisible = false;
    		popupType = 0;
    		stats = null;
    		gameStartTime = 1;
    		objectData = null;
    		objectOffsets = null;
    		objectUsed = null;
    		isTimed = true;
    		autoRun = true;
    		spriteAliases = null;
    		effectParams = null;
    		bricks = new Block[120];
    		for (int i = 0; i < 120; i++)
    		{
    			bricks[i] = new Block();
    		}
    		resetTrack();
    		patternData = null;
    		coins = new Coin[30];
    		for (int i = 0; i < 30; i++)
    		{
    			coins[i] = new Coin();
    		}
    		resetCoins();
    		coinMargin = 90;
    		coinSpinFrames = null;
    		particles = new Particle[60];
    		for (int i = 0; i < 60; i++)
    		{
    			particles[i] = new Particle();
    		}
    		particlesActive = false;
    		effectActive = false;
    		flashTimer = 0;
    		flashActive = false;
    		if (sinTable == null)
    		{
    			// cosine of 0..359 degrees by the recurrence cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x),
    			// then shifted by 270 degrees into a sine table
    			int[] values = new int[360];
    			// The sine table is built in Q30 fixed point (1073741824 is 1.0), and 2147156574
    			// is the Q30 multiplier for the step angle. Each entry is shifted right by 14 into
    			// Q16, where 65536 is 1.0.
    			long prev = 1073741824L;
    			long cur = 1073578287L;
    			values[0] = (int) (prev >> 14);
    			values[1] = (int) (cur >> 14);
    			for (int i = 2; i < 90; i++)
    			{
    				// The product of two Q30 values is Q60, so the shift right by 30 brings it
    				// back to Q30 before the earlier term is subtracted.
    				long next = (cur * 2147156574L >> 30) - prev;
    				values[i] = (int) (next >> 14);
    				prev = cur;
    				cur = next;
    			}
    			// Only the first quadrant is computed by the recurrence. Entries 90..359 are
    			// mirrored from it, so rounding drift cannot build up past 90 degrees.
    			values[90] = 0;
    			for (int i = 89; i > 0; i--)
    			{
    				values[i + 90] = -values[90 - i];
    			}
    			values[180] = -65536;
    			for (int i = 179; i > 0; i--)
    			{
    				values[i + 180] = values[180 - i];
    			}
    			sinTable = new short[360];
    			for (int i = 0; i < 360; i++)
    			{
    				// Entry i reads cos(i + 270), which equals sin(i). The final shift right by 2
    				// turns Q16 into Q14, so 1.0 is stored as 16384 and fits in a short.
    				sinTable[i] = (short) (values[(i + 270) % 360] >> 2);
    			}
    		}
    		updateLayout();
    		loadStrings(0);
    		loadImageGroup(0);
    		assetsLoaded = true;
    		// Group 0 holds the loading screen's glyphs and images, so assetsLoaded, which draws that
    		// screen, is set only once it is loaded; one paint then shows it.
    		waitForPaint();
    		started = true;
    		// A size change that arrived before initialisation finished is replayed here, once the
    		// layout exists.
    		if (sizeChangePending)
    		{
    			instance.sizeChanged(screenWidth, screenHeight);
    			sizeChangePending = false;
    		}
    	}
    	stageLoaded = false;
    	inGame = false;
    	layoutChanged = false;
    	needsRepaint = false;
    	firstFrame = true;
    	repaintRequested = false;
    	inBackground = false;
    	showMainMenu();
    	resetKeyQueue();
    	// Clearing gameThread, for example through shutdown, is the only way out of this loop, and
    	// it is checked after every blocking step.
    	while (gameThread != null)
    	{
            if (showPending)
            {
	            showPending = false;
	            // After the canvas was hidden, a key event is injected while the intro shows and
	            // no confirm dialog or transition is open.
	            if (introActive && !confirmDialogOpen && !transitionInProgress)
	            {
	                instance.keyPressed(shortTable[38] - 10);
	            }
	            firstFrame = true;
	            stopAllSounds();
            }
            // The loop sleeps in 100 ms steps while in the background. It ends the thread as soon
            // as gameThread is cleared.
            while (inBackground)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception _ex) { }
                if (gameThread == null)
                {
                	return;
                }
            }
            if (hidePending)
            {
            	hidePending = false;
            	// The inner block runs only while stageLoaded is true and inGame is also true.
            	if (!transitionInProgress && stageLoaded && (inGame || !stageLoaded) && !outOfStage && !popupVisible)
            	{
            		resetKeyQueue();
            		firstFrame = true;
            		needsRepaint = true;
            		stopAllSounds();
            		pauseGame();
            	}
            	resetKeyQueue();
            	firstFrame = true;
            	needsRepaint = true;
            	if (introActive && !confirmDialogOpen && !transitionInProgress)
            	{
            		instance.keyPressed(shortTable[38] - 10);
            	}
            }
            handleInput();
            updateTimer();
            if (gameThread == null)
            {
            	return;
            }
            if (textScrollMode != 0)
            {
            	if ((textScrollMode & 1) != 0)
            	{
            		if (isKeyHeld(262174) && !isAnimating() && textScroll > 0)
                    {
            			// Scrolling moves 48 units per ms of frame time, in either direction.
            			addScrollOffset(-frameDelta * 48);
                    }
            		// lineTops holds pixel positions while textScroll is in 1/1024 units, so
            		// the limit is shifted left by 10. A lineCount of zero disables forward
            		// scrolling.
            		if (isKeyHeld(262178) && !isAnimating() && lineCount > 0 && textScroll < lineTops[lineCount - 1] << 10)
                    {
                        addScrollOffset(frameDelta * 48);
                    }
            	}
            	if ((textScrollMode & 2) != 0)
            	{
            		if ((textScrollMode & 4) != 0 && isKeyHeld(57) && (isTouchInZone(2) || isTouchInZone(3)) && !clickHeld)
                    {
            			if (isTouchInZone(2) && textScroll > 0)
                        {
                            addScrollOffset(-frameDelta * 48);
                        }
            			if (isTouchInZone(3) && lineCount > 0 && textScroll < lineTops[lineCount - 1] << 10)
                        {
                            addScrollOffset(frameDelta * 48);
                        }
            			clickHeld = false;
                    } else
                        if (isKeyHeld(57) && clickHeld)
                        {
                        	// While the pointer is held, the position follows the drag distance
                        	// scaled to 1/1024 units, relative to where the click began.
                        	textScroll = clickStartX + (pressY - pointerY << 10);
                        	clampScrollPosition();
                        	scrollStart = textScroll;
                        	slideStartTime = 0;
                        	animSpeed = 0;
                        	// The last pointer step is kept in touchDelta so that releasing the
                        	// pointer adds a final slide of that size.
                        	touchDelta = clickStartY - pointerY;
                        	clickStartY = pointerY;
                            scrolling = true;
                        } else
                            if (scrolling)
                            {
                                // When the pointer is released after a drag, the slide continues
                                // by the last step, scaled to 1/1024 units.
                                addScrollOffset(touchDelta << 10);
                                scrolling = false;
                            }
            	}
            }
            updateTextScroll();
            for (int j = 0; j < widgetCount; j++)
            {
            	switch (widgets[j].kind)
                {
                case 1:
                	updateWidgetIndex(j);
                    break;
                default:
                	break;
                }
            }
            updatePointer();
            updateKeyRepeat();
            if (inGame)
            {
            	// When updateGame reports the end, level data is unloaded and the main menu is
            	// shown. transitionInProgress is held during the switch so input is ignored.
            	if (!updateGame())
	            {
	                transitionInProgress = true;
	                if (gameThread == null)
	                {
	                	return;
	                }
	                endStage();
	                initTimer();
	                stageLoaded = false;
	                inGame = false;
	                firstFrame = true;
	                needsRepaint = false;
	                showMainMenu();
	                resetKeyQueue();
	                transitionInProgress = false;
	            }
            }
            else if (!updateMenu())
            {
            	transitionInProgress = true;
            	if (gameThread == null)
            	{
            		return;
            	}
            	needsRepaint = false;
            	firstFrame = true;
            	inGame = true;
            	// When updateMenu leaves the menu with no stage loaded, a new stage starts.
            	// Otherwise the message is laid out again and its saved geometry is restored.
            	if (!stageLoaded)
            	{
            		promptText = null;
            		initTimer();
            		stageLoaded = true;
            		startStage();
            	} else if (message != null)
            	{
            		layoutText(savedLayoutTag, savedFont, message, savedWidth, savedHeight, false, messageWrap);
            		boxX = savedBoxX;
            		boxY = savedBoxY;
            		boxWidth = savedBoxWidth;
            		boxHeight = savedBoxHeight;
            		textX = savedTextX;
            		textY = savedTextY;
            		textScrollMode = savedTextScrollMode;
            	}
            	resetKeyQueue();
            	transitionInProgress = false;
            }
            if (gameThread == null)
            {
            	return;
            }
            updateMenuScroll();
            if (needsRepaint)
            {
            	// If the width changed since the last layout, the canvas size is reapplied before
            	// the repaint is requested.
            	if (lastWidth != instance.getWidth())
            	{
            		setScreenSize(instance.getWidth(), instance.getHeight());
            	}
            	instance.requestRepaint();
            	// Before the next frame, this waits for the paint callback to set paintDone. keyEventPending
            	// is cleared on each pass, so a key event that sets it again keeps the thread waiting.
            	do
            	{
            		keyEventPending = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception _ex) { }
            	} while (!paintDone || keyEventPending);
            	needsRepaint = false;
            	continue;
            }
            if (gameThread == null)
            {
            	return;
            }
            try
            {
                Thread.yield();
            }
            catch (Exception _ex) { }
    	}
    }
    
    /**
     * gameThread is cleared first, so the run loop exits at its next check before options are
     * saved.
     */
    public static void shutdown()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet()
    {
        midlet.destroyApp(false);
    }

    private static void pauseGame()
    {
        stopAllSounds();
        inGame = false;
        firstFrame = true;
        showMainMenu();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // This wakes any thread waiting on inCommand. Other commands are ignored.
        if (command == inCommand)
        {
            synchronized (inCommand)
            {
                inCommand.notifyAll();
            }
            return;
        }
    }

    private static void showMainMenu()
    {
        // While the intro shows, the sound question is asked instead of the normal menu.
        if (introActive)
        {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            confirmButton(7);
            return;
        }
        menuExitPending = false;
        screenStackTop = -1;
        if (stageLoaded)
        {
            if (resumeMenu != -1)
            {
                pushScreen(resumeMenu);
                resumeMenu = -1;
            } else
            {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadImageGroup(2);
        loadStrings(2);
        if (!gameDataLoaded)
        {
            try
            {
                // A missing, empty or "GMGL" app property, or any error while reading it, sets
                // shortTable[2591] to 2.
                String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
                if (appProperty == null || appProperty.equals("") || appProperty.equals("GMGL"))
                {
                    shortTable[2591] = 2;
                }
            }
            catch (Exception _ex)
            {
                shortTable[2591] = 2;
            }
            // The list's entry count is stored at listStart + 2 and its entries from listStart +
            // 3. One entry is made room for after nextPosition, and the value 16 is placed there.
            int position = indexOfChild(0, 30);
            short rootRow = shortTable[2509];
            short nextChild = shortTable[2417 + (rootRow + 4 + position)];
            int nextPosition = indexOfChild(0, nextChild);
            short listStart = shortTable[0 + 2509];
            // shift the entries after nextPosition up by one to make room for the new one
            for (int entry = shortTable[2417 + (listStart + 2)] - 1; entry > nextPosition; entry--)
            {
                shortTable[2417 + (listStart + entry + 3)] = shortTable[2417 + (listStart + entry + 2)];
            }
            shortTable[2417 + (listStart + nextPosition + 3)] = (short) 16;
            if (!gameDataLoaded)
            {
                tutorial = false;
                spaceAvailable = true;
                loadPlayerProfile();
                loadStats();
                // High scores start as 20 zeros only if none were loaded.
                if (stats == null)
                {
                    stats = new int[20];
                    int length = stats.length;
                    for (int k = 0; k < length; k++)
                    {
                        stats[k] = 0;
                    }
                }
                loadSingleScores();
                shots = new Shot[10];
                for (int k = 0; k < 10; k++)
                {
                    shots[k] = new Shot();
                }
                resetShots();
                readSaveFlag();
                tutorialStep = 0;
                // A player record is created and saved only when none exists.
                if (readRecordStore("player") == null)
                {
                    resetProgress();
                    savePlayer();
                }
                updateLayout();
                gameDataLoaded = true;
            }
        }
        pushScreen(0);
        // A menu queued while loading is opened after the main menu, then the queue is cleared.
        if (pendingMenu != -1)
        {
            pushScreen(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean updateMenu()
    {
        if (introActive)
        {
            if (!introStarted && !confirmDialogOpen)
            {
                introStartTime = gameTime;
                introStarted = true;
            }
            needsRepaint = true;
            return true;
        }
        // A pending transition fires the action for the selected column and stops the normal ball
        // update for this frame.
        if (menuExitPending)
        {
            handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 1, 1);
            return false;
        }
        int screenId = gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
        if (!inGame && stageLoaded)
        {
            resumeRequested = true;
        }
        if (positionX == bricks[brickHead].x && screenId == 0 && !confirmDialogOpen && !stageLoaded)
        {
            // The frame time in ms is scaled by 2048/1000, so a 50 ms frame adds 102. The cap of
            // 204 stops a long stall from being replayed as one huge step.
            int step = (frameDelta << 11) / 1000;
            if (step > 204)
            {
                step = 204;
            }
            accumulator += step;
            // Nothing moves until at least 34 units have built up. The leftover below 11 stays in
            // the accumulator for the next frame, so no time is lost between frames.
            if (accumulator >= 34)
            {
                int landed = 0;
                updateCoins(accumulator);
                // advance the ball in fixed 11 ms slices
                while (accumulator > 11 && landed == 0)
                {
                    // Velocity is integrated before position in each slice, and it is clamped at
                    // minVertSpeed, so the fall speed never grows past that limit.
                    velocityY += mulFixed(accelY, 11);
                    if (velocityY < minVertSpeed)
                    {
                        velocityY = minVertSpeed;
                    }
                    positionY += mulFixed(velocityY, 11);
                    // Collision is tested only when playerFlags is zero or has one of the bits in
                    // 0x3088 set. With other flags the ball passes through the brick.
                    if (playerFlags == 0 || (playerFlags & 0x3088) != 0)
                    {
                        int brickX = bricks[brickHead].x;
                        int brickSurface = bricks[brickHead].y - cameraY;
                        int brickTop = brickSurface - brickHeight;
                        // The landing window is the brick's half width plus half the paddle width
                        // on each side of the brick centre.
                        int leftEdge = (brickX - (brickWidth >> 1)) - (hitWidth >> 1);
                        int rightEdge = (brickX + (brickWidth >> 1)) + (hitWidth >> 1);
                        // A landing counts only while the ball is moving down, which is negative Y
                        // velocity here, and sits between the brick top and the surface. The
                        // landed flag then ends the slice loop for this frame.
                        if (velocityY < 0 && positionX >= leftEdge && positionX <= rightEdge && positionY >= brickTop && positionY <= brickSurface)
                        {
                            positionY = brickSurface;
                            // The ball rebounds with three quarters of bounceSpeed, and the fall
                            // acceleration is restored.
                            velocityY = 3 * bounceSpeed >> 2;
                            accelY = -gravity;
                            landed = 1;
                        } else
                        {
                            if (velocityY > 0 && positionY >= brickTop && positionY <= brickSurface)
                            {
                                accelY = -gravity;
                            }
                            landed = 0;
                        }
                    }
                    accumulator -= 11;
                }
            }
        }
        needsRepaint = true;
        return true;
    }

    private static void handleAction(int menuId, int action, int arg)
    {
        switch (action)
        {
        default:
            break;

        case 0:
            setTextScrollMode(0, true);
            resetKeyQueue();
            resetElements();
            buildScreenElements(menuId);
            if (menuId == 0 && pendingScreenId != 0)
            {
                pushScreen(pendingScreenId);
                pendingScreenId = 0;
                return;
            }
            break;

        case 1:
            resetKeyQueue();
            setSavedIndex(getFocusedId());
            resetElements();
            if (menuId == 15)
            {
                clearMultiplayerState(true);
            }
            return;

        case 2:
            setSavedIndex(getFocusedId());
            resetElements();
            int lineHeight = fontHeight(3);
            // Each button row is at least 40 px tall, or the font height plus 5 px if that is
            // larger.
            int rowHeight = lineHeight + 5 > 40 ? lineHeight + 5 : 40;
            int firstRowY = 59 + (lineHeight << 1) + 8;
            addElement(1000, texts[2], 17, 17, 0, firstRowY, screenWidth >> 1, rowHeight);
            addElement(1001, texts[3], 17, 17, 0, firstRowY + (rowHeight + 8), screenWidth >> 1, rowHeight);
            int bindingAction = 0;
            int bindingKeyMask = 131100;
            // The new button is appended at keyBindingCount. The keyBindings array holds 10 entries, and
            // the count is not checked here.
            keyBindings[keyBindingCount] = new ButtonDef();
            ButtonDef binding = keyBindings[keyBindingCount];
            keyBindingCount++;
            binding.targetId = 1001;
            binding.keyMask = bindingKeyMask;
            binding.action = bindingAction;
            panning = true;
            buttonsEnabled = true;
            wrapNavigation = true;
            return;

        case 3:
            resetElements();
            // Action 3 passes the command on only outside the tutorial.
            if (!tutorial)
            {
                buildScreenElements(menuId);
            }
            break;
        }
    }

    private static boolean confirmButton(int index)
    {
        // Each button entry takes 4 shorts. Slot 1 marks a button that needs confirmation, and
        // slot 3 indexes its label.
        short offset = shortTable[2525 + ((index << 2) + 1)];
        // Only the first press of a button that needs confirmation opens the confirm dialog and
        // returns false. Later presses return true.
        if (!confirmDialogOpen && offset == 1)
        {
            confirmDialogOpen = true;
            deferredActionArg = index;
            confirmTextScrollMode = textScrollMode;
            promptText = replacePlaceholder(texts[4], texts[shortTable[2525 + ((index << 2) + 3)]], 1);
            handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 2, index);
            return false;
        } else
        {
            return true;
        }
    }

   private static void performAction(int actionIndex, int param) {
      // Each action owns four consecutive shorts starting at 2525: kind, value, and at offset 2 a
      // visibility marker where 2 hides the entry from menu listings. Action 5 therefore reads
      // indices 2545 and 2546.
      short kind = shortTable[2525 + (actionIndex << 2)];
      short value = shortTable[2525 + ((actionIndex << 2) + 1)];
      if (actionIndex == 16) {
         openPromoUrl();
      }

      // Kinds are handled by independent ifs rather than else-if, so the push happens before any
      // other kind check. Only one branch can match because kind is read once.
      if (kind == 1) {
         pushScreen(value);
      }

      int step;
      int earlierValue;
      if (kind == 4) {
         // Toggles a 0/1 option byte; a value other than 0 or 1 would become 1 minus that value,
         // not a boolean.
         options[value] = (byte)(1 - options[value]);
         saveOptions();
         if (value == 0) {
            stopAllSounds();
         }

         if (value == 1 && options[1] != 0) {
            if (options[1] != 0) {
               // Vibration runs only when the toggle has just turned option 1 on.
               GameMidlet.display.vibrate(300);
            }
         }

         onScreenEvent(value);
      }

      // Because step is fixed at 100, only the first branch runs: volume in slot 3 flips between 0
      // and 64. The plus or minus 8 steps never execute with this value.
      if (kind == 5) {
         step = 100;
         if (value == 0) {
            earlierValue = options[3];
            if (step == 100) {
               if (options[3] > 0) {
                  options[3] = 0;
               } else {
                  options[3] = 64;
               }
            } else if (step > 0) {
               options[3] += 8;
               if (options[3] > 64) {
                  options[3] = 0;
               }
            } else if (step < 0) {
               options[3] -= 8;
               if (options[3] < 0) {
                  options[3] = 64;
               }
            }

            // Slot 0 (sound on) is kept consistent with volume: zero volume means sound off, any
            // other volume means on and sounds are loaded.
            if (options[3] == 0) {
               options[0] = 0;
            } else {
               options[0] = 1;
               loadSounds();
            }

            // State 3 is signalled only when volume crosses between zero and non-zero, not on
            // every change.
            if (options[3] == 0 && earlierValue != 0 || options[3] != 0 && earlierValue == 0) {
               onScreenEvent(3);
            }

            setVolume(options[3]);
         }

         if (value == 0 && options[value] == 0) {
            stopAllSounds();
         }

         saveOptions();
         onScreenEvent(value);
      }

      if (kind == 2) {
         if (confirmButton(actionIndex)) {
            if (actionIndex == 11) {
               menuExitPending = true;
            }

            if (actionIndex == 3) {
               destroyMidlet();
            }

            if (actionIndex == 13) {
               popScreen();
            }

            if (actionIndex == 14) {
               // Confirm path: the pending action in deferredActionArg runs with param 1 before confirm
               // mode is cleared. That inner call can itself change the screen stack, so the
               // screen id for handleAction is read only afterwards.
               if (deferredActionArg != -1) {
                  performAction(deferredActionArg, 1);
                  confirmDialogOpen = false;
                  setTextScrollMode(confirmTextScrollMode, false);
               } else {
                  confirmDialogOpen = false;
               }

               handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 3, deferredActionArg);
            }

            if (actionIndex == 15) {
               confirmDialogOpen = false;
               if (deferredActionArg != -1) {
                  setTextScrollMode(confirmTextScrollMode, false);
               }

               // On cancel, only focus index 7 is passed on; every other pending action is
               // reported as -1.
               handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 3, deferredActionArg != 7 ? -1 : deferredActionArg);
            }

            if (actionIndex == 10) {
               deleteAllRecordStores();
            }

            if (actionIndex == 5) {
               resetAllScores();
            }

            if (actionIndex == 7) {
               // Volume is taken from savedVolume, and zero falls back to 32 so that enabling
               // sound never leaves it silent.
               options[3] = savedVolume;
               if (options[3] == 0) {
                  options[3] = 32;
               }

               options[0] = 1;
               setVolume(options[3]);
               loadSounds();
            }
         }
      }

      if (kind == 3) {
         if (confirmButton(actionIndex)) {
            if (actionIndex == 29) {
               menuExitPending = true;
            }

            if (actionIndex == 12) {
               menuExitPending = true;
               stopAllSounds();
               requestExit();
            }

            if (actionIndex == 10) {
               resetProgress();
            }

            if (actionIndex == 5) {
               resetScores(0);
            }
         }
      }

   }

   private static int getScreenType(int index) {
      // Screens map through the table at 2509 to a row at 2417; the row's first short is its type,
      // and bit 15 is masked off here. Masking with -32769 clears bit 15, so 0x8005 yields 5.
      short row = shortTable[index + 2509];
      short typeField = shortTable[2417 + row];
      return (short)(typeField & -32769);
   }

   private static boolean screenHandlesOwnKeys() {
      int screenId = gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
      short row = shortTable[2509 + screenId];
      short typeField = shortTable[2417 + row];
      // Bit 15 of the type field marks a screen that handles its own keys before the generic back
      // behaviour.
      if ((typeField & 0x8000) != 0) {
         return true;
      }
      
      return false;
   }

   private static String getDescription() {
      return description;
   }
   
   private static int countEnabledChildren(int index) {
      short row = shortTable[index + 2509];
      short typeField;
      // Only list-type screens, type 0 or 5, have children. A row is laid out as type, an unused
      // field, a child count n, then n command ids starting at offset 3.
      if ((typeField = (short) getScreenType(index)) != 5 && typeField != 0) {
         return 0;
      } else {
         int count = 0;

         for(int i = 3; i < shortTable[2417 + (row + 2)] + 3; ++i) {
            short childCmd;
            // Children with id -1 and commands whose marker is 2 are skipped. This keeps the count
            // consistent with getEnabledChild and layoutMenu.
            if ((childCmd = shortTable[2417 + (row + i)]) != -1 && shortTable[2525 + (childCmd << 2) + 2] != 2) {
               ++count;
            }
         }

         return count;
      }
   }

   private static int getEnabledChild(int index, int position) {
      short row = shortTable[index + 2509];

      int count = 0;
      for(int i = 3; i < shortTable[2417 + (row + 2)] + 3; ++i) {
         short childCmd;
         if ((childCmd = shortTable[2417 + (row + i)]) != -1 && shortTable[2525 + (childCmd << 2) + 2] != 2) {
            if (count == position) {
               return childCmd;
            }

            ++count;
         }
      }

      // Returns -1 when position is at least the enabled count.
      return -1;
   }

   private static void layoutMenu(boolean selectionJustChanged) {
      int screenId = screenStack[screenStackTop];
      short row = shortTable[screenId + 2509];
      // Bit 15 is stripped before use, so a screen flagged as self-handling still lays out as type
      // 0 (list) or 1 (text).
      short subtype = (short)(shortTable[2417 + row] & -32769);
      screenLayoutType = subtype;
      entryCount = 0;
      lineHeight = 0;
      setTextScrollMode(0, false);
      int spacing;
      if ((spacing = fontHeight(3)) != 0) {
         // Visible row count is the height left between the header band ((h>>4)+4 plus one line)
         // and the bottom soft-key line, divided by line height. For example h=320 and a 16-pixel
         // font gives (319-16-40)/16 = 16 rows.
         visibleRowCount = (screenHeight - 1 - fontHeight(3) - ((screenHeight >> 4) + 4 + fontHeight(3))) / spacing;
      }

      if (lineHeight > selectedRow) {
         lineHeight = selectedRow;
      }

      // This clamp runs after lineHeight has been reset to 0, so it forces
      // lineHeight to at least selectedRow-visibleRowCount+1.
      if (lineHeight <= selectedRow - visibleRowCount) {
         lineHeight = selectedRow - visibleRowCount + 1;
      }

      int i;
      if (screenLayoutType == 0) {
         for(i = 3; i < shortTable[2417 + (row + 2)] + 3; ++i) {
            short childCmd;
            if ((childCmd = shortTable[2417 + (row + i)]) != -1 && shortTable[2525 + (childCmd << 2) + 2] != 2) {
               // menuEntryIds holds nine entries, so a list screen with more than nine enabled
               // children would overflow it.
               menuEntryIds[entryCount] = childCmd;
               ++entryCount;
            }
         }
      } else if (screenLayoutType == 1) {
         String content = "";
         short contentType = shortTable[2417 + (row + 2)];
         short contentId = shortTable[2417 + (row + 3)];
         switch (contentType) {
            case 1:
               content = texts[contentId];
               if (screenId == 9) {
                  content = content + "\n\n" + texts[26];
               }
               break;
            case 2:
               // Score content is built only for ids below 256.
               if (contentId < 256) {
                  content = scoreText(contentId);
               }
         }

         description = content;
         ++entryCount;
      }

      // These are the marker fields of actions 9 and 24; setting them to 2 hides those actions
      // from every list.
      shortTable[2563] = 2;
      shortTable[2623] = 2;
      // The enter or redraw notification is suppressed while a confirm dialog is open or after a
      // life was lost.
      if (!introActive && !confirmDialogOpen) {
         if (selectionJustChanged) {
            handleAction(screenId, 4, 0);
         } else {
            handleAction(screenId, 0, 0);
         }
      }

      if (screenLayoutType == 0) {
         fontHeight(3);
         fontHeight(3);
      }

   }

   private static void setSavedIndex(int index) {
      if (screenStackTop >= 0) {
         savedRowStack[screenStackTop] = index;
      }
   }

   private static void pushScreen(int screenId) {
      if (screenStackTop >= 0) {
         // The current screen is told it is being left (state 1) before the stack grows.
         handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 1, 0);
      }

      // Stack depth is bounded by the five-slot screenStack and savedRowStack arrays, so pushing
      // past index 4 overflows them.
      ++screenStackTop;
      screenStack[screenStackTop] = screenId;
      if (getScreenType(screenId) == 0 || getScreenType(screenId) == 5) {
         // A saved selection of -1 means no row is selected yet on a newly entered list.
         savedRowStack[screenStackTop] = -1;
      }

      layoutMenu(false);
   }

   private static void handleBack() {
      // A self-handling screen gets the back key (73) first; the generic back behaviour runs only
      // if it declines.
      if (screenHandlesOwnKeys() && handleKeyEvent(73, gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0)) {
      } else {
         // At the root, back either runs action 3 or, when stageLoaded is set, only raises
         // menuExitPending.
         if (screenStackTop > 0) {
            popScreen();
         } else {
            if (!stageLoaded) {
               performAction(3, 1);
            } else {
               menuExitPending = true;
            }
         }

      }
   }

   private static void popScreen() {
      handleAction(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 1, 0);
      --screenStackTop;
      // Restores the row selection saved for the screen being returned to.
      selectedRow = savedRowStack[screenStackTop];
      layoutMenu(false);
   }

   private static int indexOfChild(int index, int commandId) {
      short row = shortTable[index + 2509];

      // Returns the raw position among all children, counting hidden or -1 entries, unlike
      // getEnabledChild.
      for(int i = 0; i < shortTable[2417 + (row + 2)]; ++i) {
         if (shortTable[2417 + (row + 3 + i)] == commandId) {
            return i;
         }
      }

      return -1;
   }

   private static boolean isTouchInZone(int action) {
      boolean lowerTouched;
      boolean upperTouched = lowerTouched = false;
      // The centre bottom soft-key cell, one line high and one line wide, is split horizontally.
      // Its upper half reports action 2 and its lower half action 3. A pointer exactly on the
      // midline matches neither.
      if (pointerY > screenHeight - 1 - fontHeight(3) && pointerX > (screenWidth >> 1) - (fontHeight(3) >> 1) && pointerX < (screenWidth >> 1) + (fontHeight(3) >> 1)) {
         if (pointerY < screenHeight - 1 - fontHeight(3) + (fontHeight(3) >> 1)) {
            upperTouched = true;
         }

         if (pointerY > screenHeight - 1 - fontHeight(3) + (fontHeight(3) >> 1)) {
            lowerTouched = true;
         }
      }

      if (action == 2 && upperTouched) {
         return true;
      } else if (action == 3 && lowerTouched) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean handleKeyEvent(int key, int screenId) {
      // Only screenId 4 is consumed. Any other value returns false so the caller falls back to
      // default handling.
      if (screenId == 4) {
         int currentScreen = gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
         if (matchesKey(key, 262178)) {
            // Scrolling down stops at the last line's offset; lineTops holds line positions,
            // shifted here into the same 22.10 fixed-point form as textScroll.
            if (lineCount > 0 && textScroll < lineTops[lineCount - 1] << 10) {
               stepLineOnKey(2);
            }
         } else if (matchesKey(key, 262174)) {
            if (textScroll > 0) {
               stepLineOnKey(4);
            }
         } else if (matchesKey(key, 131117)) {
            popScreen();
         } else if (matchesKey(key, 458790)) {
            if (currentScreen == 4) {
               openPromoUrl();
            } else {
               destroyMidlet();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void openPromoUrl() {
      if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
         destroyMidlet();
      }
   }

   private static boolean isNoneKey(int key) {
      switch (key) {
         case -1:
            return true;
         default:
            return false;
      }
   }

   private static int getScreenState() {
      if (!assetsLoaded) {
         return -1;
      } else {
         if (confirmDialogOpen) {
            return 3;
         }

         if (screenStackTop > 0) {
            return 6;
         }

         if (stageLoaded) {
            return 9;
         }

         return 8;
      }
   }

   private static boolean saveProfile() {
      if (profileUid == null) {
         return false;
      } else {
         try {
            byteOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteOut)).writeUTF(profileUid);
            byte[] dataBytes = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecordStore("p_uid_uid", dataBytes);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   private static boolean loadProfile() {
      byte[] data;
      if ((data = readRecordStore("p_uid_uid")) != null) {
         try {
            byteIn = new ByteArrayInputStream(data);
            // Read back with readUTF to mirror saveProfile; a malformed record yields false and
            // leaves profileUid unchanged.
            profileUid = (dataIn = new DataInputStream(byteIn)).readUTF();
            byteIn = null;
            dataIn = null;
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   private static int computeWidgetPosition(int id) {
      int p;
      if (!widgets[id].dragging) {
         // When not dragging, the handle eases over 250 ms from its old fixed-point position to
         // value<<10.
         return easeValue(widgets[id].params[4], widgets[id].params[3] << 10, gameTime - widgets[id].params[5], 250);
      } else {
         int vmin = widgets[id].params[0];
         int vmax = widgets[id].params[1];
         int vrange = vmax - vmin;
         int dir = widgets[id].params[2];
         if (dir == 0) {
            p = pointerX - getElementX(id);
            int w = widgets[id].width;
            if (p < 0) {
               p = 0;
            }

            if (p > w) {
               p = w;
            }

            // The pixel offset is clamped to the track, then scaled into 22.10 fixed point. The
            // shift binds looser than the addition, so vmin is shifted as well. For example
            // vmin=0, vmax=100, p=50, w=200 gives (5000<<10)/200 = 25600, which is 25.0.
            p = (vmin + vrange * p << 10) / w;
         } else {
            p = pointerY - getElementY(id);
            int h = widgets[id].height;
            if (p < 0) {
               p = 0;
            }

            if (p > h) {
               p = h;
            }

            p = (vmin + vrange * p << 10) / h;
         }

         return p;
      }
   }

   private static int getWidgetValue(int id) {
      return widgets[id].params[3];
   }

   private static int getWidgetValueOf(int gid) {
      int id;
      return (id = indexOfWidget(gid)) != -1 ? getWidgetValue(id) : 0;
   }

   private static void setWidgetValue(int id, int value) {
      UiElement t = widgets[id];
      int vmin = t.params[0];
      int vmax = t.params[1];
      if (value < vmin) {
         value = vmin;
      }

      if (value > vmax) {
         value = vmax;
      }

      // Only a real change restarts the ease. It starts from the current drawn position so motion
      // stays continuous, then fires event 12.
      if (value != t.params[3]) {
         t.params[4] = computeWidgetPosition(id);
         t.params[5] = gameTime;
         t.params[3] = value;
         int kind = 12;
         fireEvent(id, kind, false);
      }

   }

   private static void drawSlider(int id) {
      int gid = widgets[id].id;
      int x = getElementX(id);
      int y = getElementY(id);
      int width = widgets[id].width;
      int height = widgets[id].height;
      int p = computeWidgetPosition(id);
      int handleOffset;
      if (widgets[id].params[2] == 0) {
         // Converts the fixed-point value to pixels along the track; vmax must differ from vmin or
         // this divides by zero.
         handleOffset = p * width / (widgets[id].params[1] - widgets[id].params[0]) >> 10;
      } else {
         handleOffset = p * height / (widgets[id].params[1] - widgets[id].params[0]) >> 10;
      }

      int screenId = gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
      boolean highlighted = false;
      if (screenId == 1 && getFocusedId() == 6 || screenId == 14 && getFocusedId() == 1009) {
         highlighted = true;
      }

      String caption = texts[shortTable[2552]].toLowerCase();
      if (gid == 1009) {
         // The level slider's caption shows the one-based level number.
         caption = replacePlaceholder(texts[87], "" + (lastPlayerIndex + 1), 1).toLowerCase();
      }

      int maxFontHeight = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
      if (highlighted) {
         screenGraphics.setColor(52224);
         drawText(3, caption, screenWidth >> 1, y + (maxFontHeight >> 2), 17);
      } else {
         screenGraphics.setColor(0);
         drawText(3, caption, screenWidth >> 1, y + (maxFontHeight >> 2), 17);
      }

      int adjy = -21 - maxFontHeight;
      drawImage(7, x - 30, y - adjy, 4, 0);

      for(int dx = 30; dx < width + 30; dx += 4) {
         drawImage(8, x + dx - 30, y - adjy, 4, 0);
      }

      drawImage(9, x + width + 30, y - adjy, 8, 0);
      drawImage(10, x + handleOffset, y - adjy, 3, 0);
   }

   private static void addWidget(int gid, int name, int vmax, int value, boolean activeRow, int extra, int active, int x, int y, int w, int h) {
      UiElement t = new UiElement();
      t.kind = 2;
      t.id = gid;
      t.x = x;
      t.y = y;
      t.width = w;
      t.height = h;
      t.label = "";
      t.type = 1;
      t.flags = 5;
      t.dragX = true;
      t.dragY = false;
      t.params = new int[6];
      t.params[0] = 0;
      t.params[1] = vmax;
      t.params[2] = 0;
      t.params[3] = value;
      // params[4] is the ease start in fixed point, so a new widget is drawn at rest at its value.
      t.params[4] = value << 10;
      insertWidget(t, 20, false);
      // params is cleared after insertWidget, so the widget must not be read through t afterwards.
      t.params = null;
   }

   private static void updateWidgetDrag(int id) {
      UiElement t;
      (t = widgets[id]).dragging = true;
      int velocity;
      if (t.params[6] != 0) {
         velocity = t.velocityY;
      } else {
         velocity = t.velocityX;
      }

      // Offsets are 22.10 fixed point; adding 512 rounds to the nearest whole index when shifted
      // by 10.
      int startOffset = t.params[5] + 512;
      int current = computeWidgetOffset(id) + 512 >> 10;
      int d = computeWidgetOffset(id) + 512 - startOffset;
      int direction = d >= 0 ? 1 : -1;
      int bias = direction * (512 - t.params[13]);
      int target = computeWidgetOffset(id) + 512 - (t.params[7] * velocity >> 10) + bias >> 10;
      int maxStep;
      // Caps how many indices a single fling may move when params[11] is positive.
      if ((maxStep = t.params[11]) > 0 && (current - target < 0 ? -(current - target) : current - target) > maxStep) {
         if (target - current < 0) {
            target = current - maxStep;
         } else {
            target = current + maxStep;
         }
      }

      t.params[5] = computeWidgetOffset(id);
      t.dragging = false;
      setWidgetOffset(id, target);
   }

   private static int clampIndex(int id, int index) {
      boolean wrap = widgets[id].params[1] != 0;
      int size = widgets[id].params[0];
      int p;
      if (!wrap) {
         if (index < 0) {
            index = 0;
         }

         if (index > size - 1) {
            index = size - 1;
         }

         p = index;
      } else if (index >= 0) {
         p = index % size;
      } else {
         // Wrapping modulo for negative indices keeps the result within 0..size-1. For example
         // size=5 and index=-1 gives -1-5*(0-1) = 4.
         p = index - size * ((index + 1) / size - 1);
      }

      return p;
   }

   private static void updateWidgetIndex(int id) {
      UiElement t = widgets[id];
      int spriteIndex = indexOfWidget(widgets[id].id);
      int p = computeWidgetOffset(spriteIndex) + 512;
      int newIndex = clampIndex(spriteIndex, p >> 10);
      // Event 11 fires only when the rounded index actually changes. The index is stored either
      // way.
      if (newIndex != t.params[8]) {
         int kind = 11;
         fireEvent(id, kind, false);
      }

      t.params[8] = newIndex;
   }

   private static int getWidgetPos(int id) {
      int p;
      p = widgets[id].params[2];
      return p >> 10;
   }

   private static int computeWidgetOffset(int id) {
      int p;
      UiElement t;
      if ((t = widgets[id]).dragging && !focusActive) {
         int dragDistance;
         if (t.params[6] != 0) {
            dragDistance = t.dragStartY - pointerY;
         } else {
            dragDistance = t.dragStartX - pointerX;
         }

         // Drag distance is scaled by params[10] per screen width and added to the drag-start
         // offset.
         p = t.params[5] + t.params[10] * dragDistance / screenWidth;

         if (widgets[id].params[1] == 0) {
            int maxOffset = (widgets[id].params[0] << 10) - 1024 + 1;
            int overdrag = widgets[id].params[9];
            // A non-wrapping list past either end gets rubber-band resistance of at most params[9]
            // over one full index of overdrag.
            if (p < 0 || p > maxOffset) {
               p = p < 0 ? easeValue(0, -overdrag, -p, 1024) : easeValue(maxOffset, maxOffset + overdrag, p - maxOffset, 1024);
            }
         }

         t.params[4] = gameTime - t.params[3];
         t.params[2] = p;
      } else {
         // Otherwise the offset is interpolated from params[5] toward the target params[2], using
         // params[4] as the start time and params[3] as the duration.
         p = easeValue(t.params[5], t.params[2], gameTime - t.params[4], t.params[3]);
      }

      return p;
   }

   private static void setWidgetOffset(int id, int v) {
      if (widgets[id].params[1] == 0) {
         // A non-wrapping widget's target is clamped to 0..size-1; wrapping widgets accept any
         // index.
         v = v < 0 ? 0 : (v > widgets[id].params[0] - 1 ? widgets[id].params[0] - 1 : v);
      }

      // The start point is captured before the target is replaced, so the animation begins from
      // where the widget currently is.
      widgets[id].params[5] = computeWidgetOffset(id);
      widgets[id].params[2] = v << 10;
      widgets[id].params[4] = gameTime;
   }

   private static void stepWidgetBack(int id) {
      if ((id = indexOfWidget(id)) != -1) {
         setWidgetOffset(id, getWidgetPos(id) - 1);
      }

   }

   private static void stepWidgetForward(int id) {
      if ((id = indexOfWidget(id)) != -1) {
         setWidgetOffset(id, getWidgetPos(id) + 1);
      }

   }

   private static void setWidgetPosition(int id, int pos) {
      id = indexOfWidget(id);
      setWidgetOffset(id, pos);
      // Pushing the start time back by the full duration makes the move finish immediately instead
      // of animating.
      widgets[id].params[4] -= widgets[id].params[3];
      int kind = 11;
      fireEvent(id, kind, false);
   }

    private static void addChoice(int id, int value, boolean flag, boolean altFlag, int param, int altParam, int x,
            int y, int width, int height) {
        UiElement widget;
        (widget = new UiElement()).kind = 1;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.label = "";
        widget.type = 1;
        widget.flags = 5;
        widget.dragX = true;
        widget.dragY = false;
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
        // Anchor 20 positions the widget through the alignment rules in insertWidget.
        insertWidget(widget, 20, false);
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
                    fireEvent(index, 1, true);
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
        if (widgets[index].focusable) {
            focusElement(index);
        }
    }

    private static void setNavigationEnabled(boolean enabled) {
        buttonsEnabled = enabled;
    }

    private static void setFocusActive(boolean active) {
        // Nothing happens unless the state actually changes. On activation, the drag state is
        // reset, and the widget with id 0 is focused only when nothing is focused yet and it is
        // visible.
        if (focusActive != active) {
            focusActive = active;
            if (active && widgetCount > 0) {
                endDrag();
                if (focusedIndex == -1) {
                    int index;
                    if ((index = indexOfWidget(0)) != -1) {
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
        int x = getElementX(index);
        if (!widgets[index & 0xf0ffffff].fixedOnScreen) {
            return x;
        }
        // The view centre is viewX plus half of viewWidth.
        if (x < viewX + (viewWidth >> 1)) {
            return x - scrollLeft;
        }
        return x + scrollRight;
    }

    private static int getDisplayY(int index) {
        int y = getElementY(index);
        if (!widgets[index & 0xf0ffffff].fixedOnScreen) {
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
                || !widgets[candidate & 0xf0ffffff].focusable) {
            return best;
        }
        // The first acceptable candidate is taken without comparison.
        if (best == -1) {
            return candidate;
        }
        int focusX = getDisplayX(focusedIndex);
        int focusY = getDisplayY(focusedIndex);
        int focusWidth = widgets[focusedIndex & 0xf0ffffff].width;
        int focusHeight = widgets[focusedIndex & 0xf0ffffff].height;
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
        while ((held = gameTime - repeatTime) > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1) {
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
                if (matchesKey(key, keyBindings[binding].keyMask)) {
                    performAction(indexOfWidget(keyBindings[binding].targetId),
                            keyBindings[binding].action, 0);
                    bound = true;
                }
            }
            if (bound) {
                keyHandled = true;
                resetKeyQueue();
                return;
            }
            if (!buttonsEnabled) {
                return;
            }
            // This is read before focus is assigned below, so a press that only establishes focus
            // does not also act or move.
            boolean hadFocus = focusedIndex != -1;
            if (focusActive && focusedIndex == -1) {
                focusElement(0);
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
                        int groupSize = countEnabledChildren(group = gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0);
                        int nextId;
                        // Step through the members of the current group; 1003 is the extra target between the ends.
                        step: {
                            if (dx + dy > 0) {
                                for (int member = 0; member < groupSize - 1; member++) {
                                    if (currentId == getEnabledChild(group, member)) {
                                        nextId = getEnabledChild(group, member + 1);
                                        break step;
                                    }
                                }
                                if (currentId == getEnabledChild(group, groupSize - 1)) {
                                    // From the last member, focus moves to target 1003 when an
                                    // extra target exists (except in group 2), and otherwise wraps
                                    // to the first member.
                                    nextId = getExtraTarget() != -1 && group != 2 ? 1003 : getEnabledChild(group, 0);
                                } else if (currentId == 1003) {
                                    nextId = getEnabledChild(group, 0);
                                } else {
                                    nextId = -1;
                                }
                            } else if (dx + dy < 0) {
                                for (int member = 1; member < groupSize; member++) {
                                    if (currentId == getEnabledChild(group, member)) {
                                        nextId = getEnabledChild(group, member - 1);
                                        break step;
                                    }
                                }
                                if (currentId == getEnabledChild(group, 0)) {
                                    // This mirrors the forward case: from the first member, focus
                                    // goes to 1003 or wraps to the last member.
                                    nextId = getExtraTarget() != -1 && group != 2 ? 1003
                                            : getEnabledChild(group, groupSize - 1);
                                } else if (currentId == 1003) {
                                    nextId = getEnabledChild(group, groupSize - 1);
                                } else {
                                    nextId = -1;
                                }
                            } else {
                                nextId = -1;
                            }
                        }
                        // A group step wins over spatial search. Spatial search runs only when the
                        // current id is not in the group, or is its only member.
                        if (nextId != -1 && nextId != currentId) {
                            focusElementById(nextId);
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
                            fromX = pointerX;
                            fromY = pointerY;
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
                            if (widgets[index].fixedOnScreen && widgets[index].focusable) {
                                int x = getElementX(index);
                                int y = getElementY(index);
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
                            if (index != focusedIndex && widgets[index].enabled) {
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
                            focusElement(best & 0xf0ffffff);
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
    private static int indexOfWidget(int id) {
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

    private static int getElementYById(int id) {
        int index;
        if ((index = indexOfWidget(id)) != -1) {
            return getElementY(index);
        }
        return -1;
    }

    private static int getElementHeightById(int id) {
        int index;
        if ((index = indexOfWidget(id)) != -1) {
            return widgets[index].height;
        }
        return -1;
    }

    private static void hideWidget(int id, boolean flag) {
        int index;
        if ((index = indexOfWidget(id)) != -1) {
            widgets[index].focusable = false;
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

    private static void insertWidget(UiElement widget, int anchor, boolean floating) {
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
        widgets[widgetCount] = new UiElement();
        // Every one of the 12 history slots starts at Integer.MIN_VALUE.
        widgets[widgetCount].history = new int[12];
        for (int slot = 0; slot < 12; slot++) {
            widgets[widgetCount].history[slot] = Integer.MIN_VALUE;
        }
        UiElement copy = widgets[widgetCount];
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
        copy.dragX = widget.dragX;
        copy.dragY = widget.dragY;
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
        widgets[widgetCount].lastEvent = -1;
        widgets[widgetCount].enabled = true;
        widgets[widgetCount].focusable = true;
        widgets[widgetCount].visible = true;
        widgets[widgetCount].eventTime = 0;
        widgets[widgetCount].selected = false;
        // The new index is put at the front of drawOrder, and moveToEnd(0) below rotates it to the
        // back. The net effect is that it is appended after all existing widgets.
        for (int slot = widgetCount - 1; slot >= 0; slot--) {
            drawOrder[slot + 1] = drawOrder[slot];
        }
        drawOrder[0] = widgetCount;
        widgets[widgetCount].fixedOnScreen = floating;
        // Only non-floating widgets widen the content bounds. The bounds only grow and are never
        // shrunk here.
        if (!floating) {
            int left = getElementX(widgetCount);
            int top = getElementY(widgetCount);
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
        fireEvent(added, 6, false);
        moveToEnd(0);
    }

    private static void resetElements() {
        for (int i = 0; i < widgetCount; i++) {
            UiElement actor;
            if ((actor = widgets[i]).params != null) {
                actor.params = null;
            }
            actor.label = null;
            actor.history = null;
            widgets[i] = null;
        }
        widgetCount = 0;
        focusedIndex = -1;
        hoverIndex = -1;
        verticalOnly = false;
        allowNoFocus = true;
        if (inputLocked) {
            // Runs after widgetCount was set to 0 above, so this loop never fires the event;
            // clearing the elements first leaves no index for it to use.
            for (int i = 0; i < widgetCount; i++) {
                fireEvent(i, 6, false);
            }
        }
        inputLocked = false;
        buttonsEnabled = false;
        for (int i = 0; i < keyBindingCount; i++) {
            keyBindings[i] = null;
        }
        keyBindingCount = 0;
        setFocusActive(false);
        margin = 0;
        scrollDuration = 400;
        wrapNavigation = false;
        pressed = false;
        canScroll = false;
        setViewport(0, 0, screenWidth, screenHeight);
        scrollStartTime = 0;
        scrollStartY = 0;
        scrollStartX = 0;
        scrollY = 0;
        scrollX = 0;
        panning = false;
        inputBlocked = false;
        scrollLeft = 0;
        horizontalNavigation = true;
        dragged = false;
        contentLeft = Integer.MAX_VALUE;
        contentTop = Integer.MAX_VALUE;
        contentRight = Integer.MIN_VALUE;
        contentBottom = Integer.MIN_VALUE;
    }

    private static void addElement(int id, String label, int flags, int anchor, int x, int y, int width, int height) {
        createElement(id, label, flags, anchor, x, y, width, height, false);
    }

    private static void createElement(int id, String label, int flags, int anchor, int x, int y, int width, int height, boolean floating) {
        UiElement actor;
        (actor = new UiElement()).kind = 0;
        actor.id = id;
        actor.x = x;
        actor.y = y;
        actor.width = width;
        actor.height = height;
        actor.label = label;
        actor.type = 1;
        actor.flags = flags;
        actor.params = null;
        actor.dragX = false;
        actor.dragY = false;
        insertWidget(actor, anchor, floating);
    }

    // Screen x of an element; the 0x4000000 / 0x8000000 bits shift it by four times the content width.
    private static int getBaseX(int handle) {
        int range = contentRight - contentLeft;
        int offset = 0;
        if ((handle & 0x4000000) != 0) {
            // Four times the content span to the left; with contentLeft 10 and contentRight 110 the shift is
            // -400.
            offset = -range << 2;
        }
        if ((handle & 0x8000000) != 0) {
            offset = range << 2;
        }
        // 0xf0ffffff clears bits 24-27, the four offset flags, leaving the element index, so a
        // plain index and a flagged handle select the same element.
        int index = handle & 0xf0ffffff;
        int width = widgets[index].width;
        if ((widgets[index].flags & 4) != 0) {
            return widgets[index].x + offset;
        }
        if ((widgets[index].flags & 0x10) != 0) {
            // Centred anchor: x is an offset from the screen centre, e.g. screenWidth 240, x 0,
            // width 40 gives 100.
            return (screenWidth >> 1) + widgets[index].x - (width >> 1) + offset;
        }
        // With neither the 4 nor the 0x10 anchor bit set, x is measured from the right edge of the
        // screen.
        return screenWidth - widgets[index].x + offset;
    }

    // Screen y of an element; the 0x1000000 / 0x2000000 bits shift it by four times the content height.
    private static int getBaseY(int handle) {
        int range = contentBottom - contentTop;
        int offset = 0;
        if ((handle & 0x1000000) != 0) {
            offset = -range << 2;
        }
        if ((handle & 0x2000000) != 0) {
            offset = range << 2;
        }
        int index = handle & 0xf0ffffff;
        int height = widgets[index].height;
        if ((widgets[index].flags & 1) != 0) {
            return widgets[index].y + offset;
        }
        if ((widgets[index].flags & 0x20) != 0) {
            // Centred anchor: y is an offset from the screen centre, with half the height
            // subtracted.
            return (screenHeight >> 1) + widgets[index].y - (height >> 1) + offset;
        }
        // With neither the 1 nor the 0x20 anchor bit set, y is measured from the bottom edge of
        // the screen.
        return screenHeight - widgets[index].y + offset;
    }

    private static int getElementX(int handle) {
        int index = handle & 0xf0ffffff;
        if (!widgets[index].fixedOnScreen) {
            // Only the index is passed on, so any offset flag bits on the handle are dropped here.
            // Elements that are not fixed move with the scroll position.
            return getBaseX(index) + currentScrollX();
        }
        return getBaseX(index);
    }

    private static int getElementY(int handle) {
        int index = handle & 0xf0ffffff;
        if (!widgets[index].fixedOnScreen) {
            return getBaseY(index) + currentScrollY();
        }
        return getBaseY(index);
    }

    // Topmost enabled element under the point; scrolled elements only count inside the visible area.
    private static int elementAt(int x, int y) {
        // drawOrder is walked from the end so the element drawn last, the topmost, wins where
        // elements overlap.
        for (int i = widgetCount - 1; i >= 0; i--) {
            int index = drawOrder[i];
            int width = widgets[index].width;
            int height = widgets[index].height;
            if (widgets[index].enabled && x >= getElementX(index) && y >= getElementY(index) && x < getElementX(index) + width && y < getElementY(index) + height
                    && (x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight && !widgets[index].fixedOnScreen || widgets[index].fixedOnScreen)) {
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
        if ((index = indexOfWidget(id)) != -1) {
            focusElement(index);
        }
    }

    private static void focusElement(int index) {
        // Clearing focus is refused unless allowNoFocus is set; resetElements sets it.
        if (index == -1 && !allowNoFocus) {
            return;
        }
        if (index != -1 && !widgets[index].enabled) {
            return;
        }
        if (focusedIndex != index) {
            int previous = focusedIndex;
            focusedIndex = index;
            // Event 5 is fired on the old index and 4 on the new one; fireEvent ignores the index
            // -1, so gaining or losing focus fires only one of them.
            fireEvent(previous, 5, false);
            fireEvent(focusedIndex, 4, false);
        }
        if (index != -1) {
            for (int i = 0; i < widgetCount; i++) {
                if (drawOrder[i] == index) {
                    // The focused element is moved to the front so it is drawn on top and wins hit
                    // tests in elementAt.
                    moveToEnd(i);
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
        setFocusActive(false);
        int x = pointerX;
        int y = pointerY;
        dragStartX = x;
        lastPointerX = x;
        dragStartY = y;
        lastPointerY = y;
        int index;
        if ((index = elementAt(x, y)) != -1 && !widgets[index].enabled) {
            return;
        }
        focusElement(index);
        // Taken from focusedIndex, not index, so it is -1 when focus could not be moved onto the
        // pressed element.
        pressedIndex = focusedIndex;
        dragIndex = -1;
        fireEvent(index, 2, false);
    }

    private static void fireEvent(int index, int event, boolean silent) {
        // Does nothing while events are suspended or for a negative index, so callers may pass -1
        // freely.
        if (!inputLocked && index >= 0) {
            // Only event 7 still reaches a disabled element.
            if (!widgets[index].enabled && event != 7) {
                return;
            }
            keyHandled = true;
            if (event == 1) {
                clickFired = true;
            }
            widgets[index].lastEvent = event;
            widgets[index].eventTime = gameTime;
            // history is indexed by event - 1, so it must hold an entry for every event number
            // used, up to 12.
            widgets[index].history[event - 1] = gameTime;
            switch (event) {
                case 1:
                    if ((widgets[index].type & 1) != 0) {
                        int id = widgets[index].id;
                        int found;
                        int i = 0;
                        // Looks up the first element with the same id, which is not necessarily
                        // index.
                        while (true) {
                            if (i >= widgetCount) {
                                found = -1;
                                break;
                            }
                            if (widgets[i].id == id) {
                                found = i;
                                break;
                            }
                            i++;
                        }
                        // found is never below -1, so this is false when no element was found.
                        // Clicks on disabled elements are ignored.
                        if (found < -1 || widgets[found].enabled) {
                            if (id == 268435456) {
                                // The element list is cleared before the next screen is built;
                                // found is not used after this branch breaks out.
                                resetElements();
                                performAction(14, 1);
                                updateLayout();
                                break;
                            }
                            if (id == 268435457) {
                                resetElements();
                                performAction(15, 1);
                                updateLayout();
                                break;
                            }
                            if (id == 268435458) {
                                resetElements();
                                performAction(13, 1);
                            }
                            if (widgets[found].kind == 1) {
                                updateWidgetDrag(found);
                            }
                            if (!silent && widgets[found].kind == 2) {
                                int span = widgets[found].params[1] - widgets[found].params[0];
                                int min = widgets[found].params[0];
                                int offset;
                                int size;
                                if (widgets[found].params[2] == 0) {
                                    offset = pointerX - getElementX(found);
                                    size = widgets[found].width;
                                } else {
                                    offset = pointerY - getElementY(found);
                                    size = widgets[found].height;
                                }
                                // Rounds to the nearest step: offset 30, span 10, size 100 gives
                                // (300 + 50) / 100 = 3 above min.
                                setWidgetValue(found, min + (offset * span + (size >> 1)) / size);
                            }
                            onElementClicked(id);
                        }
                        return;
                    }
                    break;
                case 6:
                    return;
                case 9:
                    setElementDragging(widgets[index].id, false);
                    return;
                case 10:
                    setElementDragging(widgets[index].id, true);
                    return;
                case 12:
                    {
                        int id;
                        switch (id = widgets[index].id) {
                            case 6:
                                // Event 12 on id 6 stores the slider value and writes it shifted
                                // left by 3 into options[3]; a result of 0 clears options[0]
                                // instead of starting the sound.
                                shortTable[2550] = (short) getWidgetValueOf(id);
                                options[3] = (byte) (getWidgetValueOf(id) << 3);
                                if (options[3] == 0) {
                                    options[0] = 0;
                                    onScreenEvent(0);
                                } else {
                                    options[0] = 1;
                                    loadSounds();
                                    onScreenEvent(0);
                                }
                                setVolume(options[3]);
                                return;
                            case 1009:
                                // Stored one above the element's value.
                                lastPlayerIndex = getWidgetValueOf(id) + 1;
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
        if ((index = indexOfWidget(id)) != -1) {
            widgets[index].dragging = dragging;
            if (dragging) {
                widgets[index].dragStartX = pointerX;
                widgets[index].dragStartY = pointerY;
            }
            if (widgets[index].kind == 1) {
                UiElement actor = widgets[index];
                if (dragging) {
                    if (!dragged) {
                        // Marked only when the pointer has not moved more than 10 pixels sideways
                        // since the press.
                        actor.params[12] = 1;
                    }
                    // dragging is briefly cleared so computeWidgetOffset reads the resting offset
                    // instead of a drag-adjusted one.
                    actor.dragging = false;
                    actor.params[5] = computeWidgetOffset(index);
                    actor.dragging = true;
                } else {
                    actor.params[12] = 0;
                    updateWidgetDrag(index);
                }
            }
            if (widgets[index].kind == 2) {
                if (!dragging) {
                    int span = widgets[index].params[1] - widgets[index].params[0];
                    int min = widgets[index].params[0];
                    int offset;
                    int size;
                    if (widgets[index].params[2] == 0) {
                        offset = pointerX - getElementX(index);
                        size = widgets[index].width;
                    } else {
                        offset = pointerY - getElementY(index);
                        size = widgets[index].height;
                    }
                    // Same rounding as a click; params[4] keeps the unrounded position in 1/1024
                    // units and params[5] the tick it was taken.
                    int value = min + (offset * span + (size >> 1)) / size;
                    // The shift binds after the addition: (min + span * offset) << 10, so min is
                    // also scaled by 1024 before dividing by size.
                    widgets[index].params[4] = (min + span * offset << 10) / size;
                    widgets[index].params[5] = gameTime;
                    setWidgetValue(index, value);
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
            if (focusedIndex == index) {
                fireEvent(index, 1, false);
            } else {
                // The focused element is sent event 3 here, and the loop below sends it again if
                // its state is still 2.
                if (focusedIndex != -1 && widgets[focusedIndex].lastEvent == 2) {
                    fireEvent(focusedIndex, 3, false);
                }
                for (int i = 0; i < widgetCount; i++) {
                    if (widgets[i].lastEvent == 2) {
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
        if (pressed && !isKeyHeld(57)) {
            onRelease();
        }
        if (!pressed && isKeyHeld(57)) {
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
        int dx = x - dragStartX;
        int dy = y - dragStartY;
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
                if (index != -1 && (movedX != 0 && widgets[index].dragX || movedY != 0 && widgets[index].dragY) && !panning) {
                    if (index == focusedIndex) {
                        dragIndex = index;
                        fireEvent(index, 10, false);
                    }
                } else if (canScroll
                        // content does not fit inside the visible area
                        && !(contentTop + scrollY >= viewY && contentBottom + scrollY < viewY + viewHeight
                            && contentLeft + scrollX >= viewX && contentRight + scrollX < viewX + viewWidth)
                        && !panning) {
                    panning = true;
                    dragX = pointerX;
                    dragY = pointerY;
                    // Panning drops focus so the element under the first press does not get a
                    // click on release.
                    focusElementById(-1);
                }
            }
        }
        if (focusedIndex != -1) {
            // Speed in pixels per second; a 5 pixel move over a 50 ms frame gives 100. frameDelta 0
            // gives 0 rather than a division by zero.
            widgets[focusedIndex].velocityX = frameDelta != 0 ? 1000 * (x - prevX) / frameDelta : 0;
            widgets[focusedIndex].velocityY = frameDelta != 0 ? 1000 * (y - prevY) / frameDelta : 0;
        }
        if (!panning && dragIndex == -1 && index != previousHover && pressedIndex != -1) {
            if (pressed) {
                focusElement(index);
                if (focusedIndex != -1 && widgets[focusedIndex].lastEvent != 3) {
                    fireEvent(focusedIndex, 3, false);
                }
                if (elementAt(pointerX, pointerY) == index) {
                    fireEvent(index, 2, false);
                }
            } else if (previousHover == focusedIndex && pressed) {
                fireEvent(previousHover, 3, false);
            }
        }
        lastPointerX = x;
        lastPointerY = y;
        hoverIndex = index;
    }

    /**
     * Draws every visible item in drawOrder sequence, so later entries paint over earlier ones.
     * Scrolling items are clipped to the view and fixed items to the full screen. The clip is
     * switched only when an item needs a different mode than the one before it.
     */
    private static void drawMenuItems() {
        menuItemsDrawn = true;
        if (inputLocked) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // 0 = clip untouched, 1 = clipped to the view, 2 = full screen
        int clipMode = 0;
        for (int n = 0; n < widgetCount; n++) {
            int itemIndex = drawOrder[n];
            int itemId = widgets[itemIndex].id;
            int x = getElementX(itemIndex);
            int y = getElementY(itemIndex);
            int width = widgets[itemIndex].width;
            int height = widgets[itemIndex].height;
            // Hidden items are skipped, but they still take part in the order and in the clip
            // bookkeeping of later items.
            if (widgets[itemIndex].visible) {
                if (!widgets[itemIndex].fixedOnScreen) {
                    if (clipMode != 1) {
                        clipMode = 1;
                        setClip(viewX, viewY, viewWidth, viewHeight);
                    }
                } else if (clipMode != 2) {
                    clipMode = 2;
                    setClip(0, 0, screenWidth, screenHeight);
                }
                switch (widgets[itemIndex].kind) {
                    case 0:
                        {
                            // Text item
                            String value = widgets[itemIndex].label;
                            boolean selected = focusedIndex == itemIndex;
                            String label = value.toLowerCase();
                            switch (itemId) {
                                case 17:
                                    {
                                        int lineHeight = fontHeight(3);
                                        if (selected) {
                                            screenGraphics.setColor(0x00CC00);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        } else {
                                            screenGraphics.setColor(0x000000);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        }
                                        // options[5] chooses one of three caption texts; any
                                        // value other than 0 or 1 falls through to texts[31].
                                        if (options[5] == 0) {
                                            screenGraphics.setColor(0xCCCCCC);
                                            drawText(5, texts[32], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        if (options[5] == 1) {
                                            screenGraphics.setColor(0xCCCCCC);
                                            drawText(5, texts[30], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        screenGraphics.setColor(0xCCCCCC);
                                        drawText(5, texts[31], screenWidth >> 1, y + lineHeight + 2, 17);
                                        continue;
                                    }
                                case 24:
                                    {
                                        int lineHeight = fontHeight(3);
                                        if (selected) {
                                            screenGraphics.setColor(0x00CC00);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        } else {
                                            screenGraphics.setColor(0x000000);
                                            drawText(3, label, screenWidth >> 1, y, 17);
                                        }
                                        if (options[8] == 0) {
                                            screenGraphics.setColor(0xCCCCCC);
                                            drawText(5, texts[38], screenWidth >> 1, y + lineHeight + 2, 17);
                                            continue;
                                        }
                                        screenGraphics.setColor(0xCCCCCC);
                                        drawText(5, texts[39], screenWidth >> 1, y + lineHeight + 2, 17);
                                        continue;
                                    }
                                case 1007:
                                    {
                                        // resultOffset offsets the row vertically through computeOffset(),
                                        // so the name line can move without changing the item's
                                        // stored position.
                                        if (resultOffset != 0) {
                                            y += computeOffset(resultOffset);
                                        }
                                        String line = new StringBuffer().append(texts[28]).append("").append(playerName)
                                                .toString();
                                        // Too wide: show the name alone
                                        if (textWidth(3, line) > screenWidth * 9 / 10) {
                                            line = playerName;
                                            textWidth(3, line);
                                        }
                                        if (selected) {
                                            screenGraphics.setColor(0x00CC00);
                                        } else {
                                            screenGraphics.setColor(0x000000);
                                        }
                                        drawText(3, line, screenWidth >> 1, y, 17);
                                        if (spaceAvailable) {
                                            int cursorX = (screenWidth >> 1) + textWidth(3, line) / 2 + 120;
                                            // borderWidth is kept with 11 fractional bits, so
                                            // shifting by 11 gives whole pixels. The cursor is
                                            // pulled back so it never starts past that margin from
                                            // the right edge.
                                            int cursorMargin = borderWidth >> 11;
                                            if (cursorX >= screenWidth - cursorMargin) {
                                                cursorX = screenWidth - cursorMargin - 1;
                                            }
                                            drawImage(20, cursorX, y + fontHeight(3), 24, 0);
                                        }
                                        continue;
                                    }
                                case 1009:
                                    {
                                        String title = replacePlaceholder(texts[87],
                                                new StringBuffer().append("").append(lastPlayerIndex + 1).toString(), 1)
                                                .toLowerCase();
                                        if (selected) {
                                            screenGraphics.setColor(0x00CC00);
                                            drawText(3, title, x, y, 20);
                                        } else {
                                            screenGraphics.setColor(0x000000);
                                            drawText(3, title, x, y, 20);
                                        }
                                        // The taller of the two fonts sets the gap, so the panel
                                        // clears the title whichever font is larger.
                                        int lineHeight = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
                                        drawProgressBar(lastPlayerIndex - 1, 6, x, y + height + (lineHeight >> 2), width, 16);
                                        continue;
                                    }
                                case 1019:
                                    drawImage(0, x, y, 20, 0);
                                    continue;
                                default:
                                    // On/off option item
                                    if (itemId < 1000 && shortTable[2525 + (itemId << 2)] == 4) {
                                        int lineHeight = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
                                        int lineMargin = lineHeight >> 2;
                                        if (selected) {
                                            screenGraphics.setColor(0x00CC00);
                                            drawText(3, texts[shortTable[2525 + ((itemId << 2) + 3)]].toLowerCase(),
                                                    screenWidth >> 1, y + lineMargin, 17);
                                        } else {
                                            screenGraphics.setColor(0x000000);
                                            drawText(3, texts[shortTable[2525 + ((itemId << 2) + 3)]].toLowerCase(),
                                                    screenWidth >> 1, y + lineMargin, 17);
                                        }
                                        // Only the value 1 shows texts[10]; every other stored
                                        // value shows texts[11].
                                        if (options[shortTable[2525 + ((itemId << 2) + 1)]] == 1) {
                                            screenGraphics.setColor(0xCCCCCC);
                                            drawText(5, texts[10], screenWidth >> 1, y + height - lineMargin - lineHeight, 17);
                                            continue;
                                        }
                                        screenGraphics.setColor(0xCCCCCC);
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
                            int carouselId = widgets[itemIndex].id;
                            int carouselX = getElementX(itemIndex);
                            getElementY(itemIndex);
                            int carouselWidth = widgets[itemIndex].width;
                            int carouselHeight = widgets[itemIndex].height;
                            // The scroll value is fixed point with 10 fractional bits. The low 10
                            // bits are the fraction of the way to the next slot, and the rest is
                            // the slot number.
                            int progress = computeWidgetOffset(itemIndex) & 0x3ff;
                            int current = clampIndex(itemIndex, computeWidgetOffset(itemIndex) >> 10);
                            boolean wraps = widgets[itemIndex].params[1] != 0;
                            // Without wrapping, a negative scroll would land on a slot before the
                            // first, so no frame index is used for it.
                            if (!wraps && computeWidgetOffset(itemIndex) < 0) {
                                current = -1;
                            }
                            int owner = indexOfWidget(carouselId);
                            // Adding 512, half of 1024, rounds the owner's position to the nearest
                            // slot. For example, 1536 (1.5 slots) gives 2048 >> 10 = 2.
                            byte slot = (byte) clampIndex(owner, widgets[owner].params[2] + 512 >> 10);
                            // The rounded slot is written to options[7] on every draw, so the
                            // stored choice follows the carousel while it is moving.
                            options[7] = (byte) resolveId(slot);
                            stageType = resolveId(slot);
                            int textHeight = fontHeight(5) * 3 >> 1;
                            // Each carousel frame is 319 pixels wide. This centres one frame
                            // inside the item width.
                            int offsetX = carouselWidth - 319 >> 1;
                            int top = screenHeight - textHeight - 64;
                            // The black band under the carousel is painted only when no overlay
                            // value is active, so an active overlay is not covered.
                            if ((gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 0) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, top + textHeight, screenWidth, screenHeight - (top + textHeight));
                            }
                            if (progress == 0) {
                                drawImage(current + 15, carouselX + offsetX, top + textHeight, 20, 0);
                                int innerClipX = clipX;
                                int innerClipY = clipY;
                                int innerClipWidth = clipWidth;
                                int innerClipHeight = clipHeight;
                                setClip(0, top + textHeight, screenWidth, carouselHeight);
                                // The frames are 15..19 in a ring of five. Adding 5 before taking
                                // the remainder keeps the index non-negative when current is 0 (0
                                // - 1 + 5 = 4, giving frame 19).
                                drawImage(15 + (current - 1 + 5) % 5, carouselX + offsetX - 319, top + textHeight, 20, 0);
                                drawImage(15 + (current + 1) % 5, carouselX + offsetX + 319, top + textHeight, 20, 0);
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
                                drawImage(current + 15, carouselX + shift + offsetX, top + textHeight, 24, 0);
                                drawImage(15 + (current + 1) % 5, carouselX + shift + offsetX, top + textHeight, 20, 0);
                                drawImage(15 + (current - 1 + 5) % 5, carouselX + shift + offsetX - 319, top + textHeight, 24, 0);
                                drawImage(15 + (current + 2) % 5, carouselX + shift + offsetX + 319, top + textHeight, 20, 0);
                                setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
                            }
                            // The hint stays only while the first slot is showing. Moving away
                            // clears tutorial for good.
                            if (stageType == 0 && tutorial) {
                                drawImage(21, screenWidth, screenHeight, 40, 0);
                            } else {
                                tutorial = false;
                            }
                            int arrowY = top + textHeight + (getImageHeight(15) >> 1);
                            int leftArrowX = carouselX;
                            if (carouselX < 5) {
                                leftArrowX = 5;
                            }
                            int rightArrowX;
                            if ((rightArrowX = carouselX + carouselWidth) > screenWidth - 5) {
                                rightArrowX = screenWidth - 5;
                            }
                            if (showArrows) {
                                drawImage(11, leftArrowX, arrowY, 6, 1);
                                drawImage(12, rightArrowX, arrowY, 10, 1);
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
        canScroll = follow;
    }

    /**
     * Eases from the start offset toward scrollX over scrollDuration milliseconds measured from
     * scrollStartTime.
     */
    private static int currentScrollX() {
        return easeValue(scrollStartX, scrollX, gameTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return easeValue(scrollStartY, scrollY, gameTime - scrollStartTime, scrollDuration);
    }

    /**
     * Returns an offset that keeps the content, padded by margin on each side, against the view
     * edges. With horizontal scrolling off, the current scrollX is returned unchanged and offset
     * is ignored.
     */
    private static int clampScrollX(int offset) {
        if (!horizontalNavigation) {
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
        viewX = left;
        viewY = top;
        viewWidth = width;
        viewHeight = height;
    }

    private static void pinItem(int id, boolean pinned) {
        int found;
        if ((found = indexOfWidget(id)) != -1) {
            widgets[found].fixedOnScreen = pinned;
        }
    }

    private static void updateMenuScroll() {
        if (!canScroll) {
            return;
        }
        // Scroll so that the selected item is inside the view
        if (focusedIndex != -1 && !widgets[focusedIndex].fixedOnScreen) {
            int selected = focusedIndex;
            // Positions are computed with the target scrollX/scrollY, not the animated value, so
            // the check uses where the view is heading.
            int itemLeft = getBaseX(selected) + scrollX;
            int itemTop = getBaseY(selected) + scrollY;
            int width = widgets[selected].width;
            int height = widgets[selected].height;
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
                scrollStartTime = gameTime;
            }
        }
        // Follow the pointer drag where the content overflows the view
        if (panning) {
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
            scrollStartTime = gameTime;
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
     * The record name is "420" followed by the table number. A missing or unreadable record resets
     * the table to defaults and returns false.
     */
    private static boolean loadScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] data;
        if ((data = readRecordStore(new StringBuffer().append("420").append(scoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int k = 0; k < scoreValues.length; k++) {
                    scoreValues[k] = dataIn.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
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
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int k = 0; k < scoreValues.length; k++) {
                dataOut.writeInt(scoreValues[k]);
            }
            for (int k = 0; k < scoreNames.length; k++) {
                dataOut.writeUTF(scoreNames[k]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saved = writeRecordStore(new StringBuffer().append("420").append(scoreTable).toString(), data);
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
        if (scoreTable != table || scoreValues == null) {
            loadScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            buffer.append('\u0014');
            buffer.append(scoreValues[k + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[k]);
            buffer.append('\u0015');
            // An empty row (-1) shows a line break in place of the score, as formatScoreLine does.
            buffer.append(scoreValues[k] != -1 ? String.valueOf(scoreValues[k]) : "\n");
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
     * True until slideDuration milliseconds have passed since slideStartTime.
     */
    private static boolean isAnimating() {
        if (slideStartTime + slideDuration > gameTime) {
            return true;
        }
        return false;
    }

    private static void startScrollAnimation(int duration, int speed) {
        scrollStart = textScroll;
        slideStartTime = gameTime;
        animSpeed = speed;
        slideDuration = duration;
        scrollVelocity = 0;
    }

    /**
     * Manual offsets cancel the animation speed, so the two do not both move the position.
     */
    private static void addScrollOffset(int delta) {
        scrollVelocity += delta;
        animSpeed = 0;
    }

    /**
     * textScroll uses 10 fractional bits. It is limited to between 0 and the last line's
     * offset shifted by 10. With no lines, only the lower limit applies.
     */
    private static void clampScrollPosition() {
        if (textScroll < 0) {
            textScroll = 0;
            return;
        }
        if (lineCount > 0 && textScroll > lineTops[lineCount - 1] << 10) {
            textScroll = lineTops[lineCount - 1] << 10;
        }
    }

    /**
     * Runs once per frame and does nothing until a text layout exists. Scroll values are fixed
     * point with 10 fraction bits, so textScroll >> 10 is a pixel row.
     */
    private static void updateTextScroll() {
        if (layoutString == null) {
            return;
        }
        // While a timed slide is running, the position follows an ease-in/ease-out curve over
        // slideDuration. The zero check keeps the division below from dividing by zero.
        if (slideStartTime + slideDuration > gameTime && slideDuration != 0) {
            // eased slide towards the target
            int elapsed = gameTime - slideStartTime;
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
            textScroll = scrollStart + position * animSpeed / slideDuration;
            return;
        }
        // Without a slide, a nonzero velocity scrolls with momentum in fixed 10 ms steps, so the
        // decay does not depend on the frame rate.
        if (scrollVelocity != 0) {
            scrollTimeAccumulator += frameDelta;
            while (scrollTimeAccumulator > 10) {
                scrollStart = textScroll += scrollVelocity;
                // Each step keeps 920/1024 (about 90%) of the velocity. Once the magnitude drops
                // below 10, the velocity snaps to 0 so the motion ends.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScrollPosition();
                scrollTimeAccumulator -= 10;
            }
        } else {
            // When the slide has finished or has zero length, the position lands exactly on its
            // end point.
            textScroll = scrollStart + animSpeed;
        }
        clampScrollPosition();
        // Finds the line whose top lies at or above the current pixel row and whose next line
        // starts below it. This reads lineTops[line + 1], so lineTops must hold one entry past
        // scrollableLines.
        for (int line = 0; line < scrollableLines; line++) {
            if (lineTops[line] <= textScroll >> 10 && lineTops[line + 1] > textScroll >> 10) {
                topLine = line;
                return;
            }
        }
    }

    /**
     * The save flag also records the mode so it can be restored later. Without it, only the
     * active mode changes.
     */
    private static void setTextScrollMode(int mode, boolean save) {
        if (save) {
            savedTextScrollMode = mode;
        }
        textScrollMode = mode;
    }

    private static void layoutText(int tag, int font, String text, int width, int height, boolean save, boolean centered) {
        topLine = 0;
        lineCount = 0;
        textScroll = 0;
        startScrollAnimation(0, 0);
        int lastPaintTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedLayoutTag = tag;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            message = text;
            messageWrap = centered;
        }
        layoutTag = tag;
        // Left null while the state is reset, so that any paint happening during layout finds no
        // string. updateTextScroll returns early on null.
        layoutString = null;
        layoutString = text;
        textViewHeight = height;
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
            if ((!stageLoaded || !inGame && stageLoaded) && (int) (System.currentTimeMillis() - lastPaintTime) > 250) {
                showPending = true;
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
                            spaceWidth = textWidth(font = optionCount(code), " ");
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
                            // Code 1 is the progress bar. Its width is activeParticles in fixed
                            // point with 11 fraction bits, and its height is 15.
                            size = (activeParticles >> 11) << 16 | 0xf;
                        } else {
                            int image = optionImageId(code);
                            size = getImageWidth(image) << 16 | getImageHeight(image);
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
        showPending = false;
    }

    private static void drawText(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int saveColor = screenGraphics.getColor();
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
        // The clip covers the frame's text area plus one pixel each side. textY - boxY is the
        // top padding, counted twice.
        int bottom = top + boxHeight - (textY - boxY << 1) + 2;
        int left = oldClipX < 0 ? 0 : oldClipX;
        int upper = top > oldClipY ? top : oldClipY;
        setClip(left, upper, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
        int offset = scroll;
        // clipLine, when set to 0 or more, stops drawing at that line's top. Otherwise drawing
        // goes one pixel past the view.
        int limit = clipLine >= 0 ? (int) lineTops[clipLine] : textViewHeight + 1;
        int overflow;
        // The scroll offset is capped at the overflow so the last line cannot scroll above the
        // bottom.
        if ((overflow = textHeight - textViewHeight) > 0 && scroll > overflow) {
            offset = overflow;
        }
        while (index < runCount) {
            if (textRuns[index] < 0) {
                int code;
                // Font markers use code 0 to restore the caller's font. Larger magnitudes are
                // color markers, with code 0 restoring the entry color.
                if ((code = -textRuns[index] - 1) < 16383) {
                    font = code == 0 ? baseFont : optionCount(code);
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
                    screenGraphics.setColor(color);
                }
                index++;
                continue;
            }
            int rowY;
            if ((rowY = textRuns[index + 3] - offset) >= limit) {
                break;
            }
            // Runs are stored top to bottom, so the first run below the view ends the loop.
            if (rowY > -textRuns[index + 5] && rowY <= textViewHeight) {
                int drawY = rowY + y;
                int drawX = x + textRuns[index + 2];
                short start = textRuns[index];
                drawText(font, layoutString.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
            } else if (rowY >= 0) {
                break;
            }
            index += 6;
        }
        int imageY;
        for (int item = 0; item < imageCount && (imageY = inlineImages[item + 2] - offset) < limit; item += 4) {
            if (imageY >= -inlineImages[item + 3] && imageY < textViewHeight) {
                int drawX = x + inlineImages[item + 1];
                short code = inlineImages[item];
                int drawY = imageY + y;
                if (code == 1) {
                    // progress bar: left cap, stretched middle, right cap
                    drawImage(themeSprite(24), drawX, drawY, 20, 0);
                    int barX = drawX + 28;
                    int barWidth = (activeParticles >> 11) - 28 - 25;
                    int underflow = 0;
                    if (barWidth < 0) {
                        underflow = barWidth;
                        barWidth = 0;
                    }
                    drawRepeatedSprite(themeSprite(25), barX, drawY, barWidth);
                    drawImage(themeSprite(26), barX + (barWidth + underflow), drawY, 20, 0);
                } else {
                    drawImage(themeSprite(optionImageId(code)), drawX, drawY, 20, 0);
                }
            } else if (imageY >= 0) {
                break;
            }
        }
        // The clip and color are restored so later painting does not inherit the text state.
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        screenGraphics.setColor(saveColor);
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
            if (lineTops[line] - lineTops[topLine] >= textViewHeight) {
                topLine = line - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollableLines - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        // Short text is centered vertically in the frame.
        if ((contentHeight = textHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if (alignFlags != 0) {
            // Only single-page text shrinks the frame to the content height. Paged text keeps the
            // full height.
            if (pageCount == 1) {
                int offset = height - (padY << 1) - contentHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += offset >> 1;
                    boxHeight -= offset;
                } else if ((alignFlags & 4) != 0) {
                    boxY = textY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if ((alignFlags & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int diff = width - (padX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += diff >> 1;
                boxWidth -= diff;
            } else if ((alignFlags & 1) != 0) {
                boxX += diff >> 1;
                boxWidth -= diff >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= diff >> 1;
            }
        }
        // The padding is added back so the frame values describe the outer box.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = font;
        topLine = 0;
        savedBoxX = boxX;
        savedBoxY = boxY;
        savedBoxWidth = boxWidth;
        savedBoxHeight = boxHeight;
        savedTextX = textX;
        savedTextY = textY;
    }

    private static boolean stepLineOnKey(int key) {
        // Scrolling up from a position between lines first snaps back to the current line's top,
        // unless a slide is still running.
        if (key == 4 && (textScroll & 0x3ff) != 0 && !isAnimating()) {
            startScrollAnimation(250, -(textScroll - (lineTops[topLine] << 10)));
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
        startScrollAnimation(250, (lineTops[topLine] << 10) - textScroll);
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
                if (lineTops[line] - lineTops[topLine] <= textViewHeight && line <= lastScrollLine) {
                    line++;
                    continue;
                }
                line--;
                if (topLine != line) {
                    topLine = line;
                } else {
                    topLine++;
                }
                startScrollAnimation(500, (lineTops[topLine] << 10) - textScroll);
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
                if (lineTops[previousLine] - lineTops[topLine] > textViewHeight) {
                    topLine++;
                    if (previousLine == topLine) {
                        topLine--;
                    }
                    startScrollAnimation(500, (lineTops[topLine] << 10) - textScroll);
                    return true;
                }
            }
            topLine = 0;
            startScrollAnimation(500, (lineTops[topLine] << 10) - textScroll);
            return true;
        }
        return false;
    }

    private static String readTextInput(String title, String question, int maxlen, int type, int errorcheck) {
        TextBox textBox = new TextBox(title, question, 8, 0);
        inCommand = new Command(texts[102], 4, 0);
        textBox.addCommand(inCommand);
        textBox.setCommandListener(instance);
        GameMidlet.display.setCurrent(textBox);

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

        GameMidlet.display.setCurrent(instance);
        inCommand = null;
        // The queue is cleared so keys pressed in the text box are not acted on by the game.
        resetKeyQueue();
        return textBox.getString();
    }

    private static int indexOfChar(int set, char c) {
        // shortTable[77 + set] and shortTable[78 + set] bound the characters of the set in the
        // table starting at index 85. An unknown character returns 0, the same as the first entry.
        for (int index = 0; index < shortTable[80 + (set + 1 - 3)] - shortTable[80 + (set - 3)]; index++) {
            if (shortTable[85 + (shortTable[80 + (set - 3)] + index)] == c) {
                return index;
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
        int tileWidth = getImageWidth(tileIndex);
        int tileHeight = getImageHeight(tileIndex);

        // Tiles start at the clip origin and are clipped on the right and bottom edges.
        for (int rowY = 0; rowY < height; rowY += tileHeight) {
            for (int colX = start; colX < start + width; colX += tileWidth) {
                drawImage(tileIndex, colX, rowY, 20, 0);
            }
        }

        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static String groupThousands(String text, String delimiter) {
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
        return (int) (((long) a * b) >> 11);
    }

    private static int divFixed(int a, int b) {
        // Fixed-point division with 11 fraction bits. A zero b throws ArithmeticException.
        return (int) ((((long) a << 11)) / b);
    }

    /**
     * Draws a bordered box of tiled sprites: four corners, edge strips along each side, and a
     * filled centre. The caller's clip is saved first and restored at the end, so the clipping
     * used here does not leak out.
     */
    private static void drawFrame(int x, int y, int width, int height, int style, int flags)
    {
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int cornerWidth = getImageWidth(509);
        int cornerHeight = getImageHeight(509);
        drawImage(509, x, y, 20, 0);
        drawImage(511, x + width, y, 24, 0);
        drawImage(514, x, y + height, 36, 0);
        drawImage(516, x + width, y + height, 40, 0);
        // The clip keeps edge tiles from running into the corners when the width is not a whole
        // number of tiles.
        setClip(x + cornerWidth, y, width - (cornerWidth << 1), height);
        for (int px = x + cornerWidth; px < x + width - cornerWidth; px += getImageWidth(510))
        {
            drawImage(510, px, y, 20, 0);
            drawImage(515, px, y + height, 36, 0);
        }
        setClip(x, y + cornerHeight, width, height - (cornerHeight << 1));
        for (int py = y + cornerHeight; py < y + height - cornerHeight; py += getImageHeight(512))
        {
            drawImage(512, x, py, 20, 0);
            drawImage(513, x + width, py, 24, 0);
        }
        setClip(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
        // The centre loops go a full width and height past the start, which is more than the area
        // needs. The clip set above trims the extra tiles.
        for (int py = y + cornerHeight; py < y + cornerHeight + height; py += getImageHeight(517))
        {
            for (int px = x + cornerWidth; px < x + cornerWidth + width; px += getImageWidth(517))
            {
                drawImage(517, px, py, 20, 0);
            }
        }
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Lays out the dialog text, shifts the box onto the frame's 9 pixel grid, and places the
     * button at the box's bottom. A type of 1 leaves 20 more pixels free below the text.
     */
    private static void showDialog(String text, int buttonId, int labelIndex, short type)
    {
        popupVisible = true;
        resetElements();
        popupType = type;
        int dialogHeight = screenHeight - 20;
        int dialogWidth = screenWidth - 10;
        if (type == 1)
        {
            dialogHeight -= 20;
        }
        layoutTextBox(3, text, 5, 5, dialogWidth, dialogHeight, 23, 21, 15, true);
        // The scroll is reset before boxHeight is read, because the height and the alignment below
        // both depend on that layout.
        setTextScrollMode(-1, true);
        int height = boxHeight;
        // align the text area to the 9 pixel tile grid of the frame
        int alignedX = 28 - ((boxWidth - 23 - 23) % 9 >> 1);
        int alignedY = boxY + 21 - ((height - 21 - 21) % 9 >> 1);
        // The box origin moves by the same amount as the padding, so the text keeps its place
        // inside the box.
        int dx = alignedX - textX;
        int dy = alignedY - textY;
        textX = alignedX;
        textY = alignedY;
        boxX += dx;
        boxY += dy;
        // Rounds the height up to the next 9 pixel step above the 42 pixels of border. For a
        // height of 100, (100 - 42) % 9 is 4, so the padded height is 105. An exact fit still adds
        // a full 9.
        int paddedHeight = height + (9 - (height - 42) % 9);
        int buttonY = boxY + paddedHeight - 20;
        addButton(buttonId, texts[labelIndex], 17, 17, 0, buttonY);
    }

    private static void hideDialog()
    {
        // The scroll is reset before the flag is cleared, so the dialog's text layout does not
        // remain.
        setTextScrollMode(0, true);
        popupVisible = false;
        popupType = 0;
        popupVisible = false;
        resetElements();
    }

    private static void loadStats()
    {
        // When no record exists, stats keeps its current array, which may still be null.
        byte[] data = readRecordStore("stats");
        if (data != null)
        {
            stats = new int[20];
            for (int k = 0; k < stats.length; k++)
            {
                stats[k] = 0;
            }
            try
            {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // Only format version 1 is read. Any other version leaves all 20 counters at zero.
                if (dataIn.readInt() == 1)
                {
                    for (int k = 0; k < 20; k++)
                    {
                        stats[k] = dataIn.readInt();
                    }
                }
                byteIn = null;
                dataIn = null;
            }
            catch (Exception e)
            {
                // a damaged record keeps whatever was read so far
            }
        }
    }

    private static void saveStats()
    {
        try
        {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Writes the version tag 1 before the 20 counters, which is the layout loadStats
            // expects.
            dataOut.writeInt(1);
            for (int k = 0; k < 20; k++)
            {
                dataOut.writeInt(stats[k]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecordStore("stats", data);
        }
        catch (Exception e)
        {
            // stats are not saved on failure
        }
    }

    /**
     * Counting is skipped in demo mode. Stat 10 also counts toward stat 12.
     */
    private static void incrementStat(int statIndex)
    {
        if (multiMode)
        {
            return;
        }
        stats[statIndex]++;
        if (statIndex == 10)
        {
            stats[12]++;
        }
    }

    /**
     * Leading zero units are left out. For 3725 seconds this gives 1 hour, 2 minutes and 5
     * seconds. For 65 seconds it gives only minutes and seconds. Minutes are always shown once
     * hours are.
     */
    private static String formatTime(int totalSeconds)
    {
        int hours = totalSeconds / 3600;
        int rest = totalSeconds - hours * 3600;
        int minutes = rest / 60;
        int seconds = rest - minutes * 60;
        String result = "";
        if (hours != 0)
        {
            result = result + replacePlaceholder(texts[75], "" + hours, 1) + texts[78];
        }
        if (minutes != 0 || hours != 0)
        {
            result = result + replacePlaceholder(texts[76], "" + minutes, 1) + texts[78];
        }
        return result + replacePlaceholder(texts[77], "" + seconds, 1);
    }

    private static void resetItemUsage()
    {
        if (objectUsed != null)
        {
            for (int k = 0; k < objectUsed.length; k++)
            {
                objectUsed[k] = false;
            }
        }
    }

    // replaces a sprite id by the current theme's variant
    private static int themeSprite(int spriteId)
    {
        // The first alias whose id matches is used. Ids without an alias are returned unchanged.
        if (stageLoaded && stageType != 0)
        {
            if (spriteAliases != null)
            {
                for (int k = 0; k < spriteAliases.length; k++)
                {
                    if (spriteAliases[k].id == spriteId)
                    {
                        return spriteAliases[k].replacement;
                    }
                }
            }
            return spriteId;
        }
        return spriteId;
    }

    /**
     * Returns per-theme pixel offsets for layout slots 1 to 6. Slot 6 returns 4 whenever themes
     * are off, whatever the theme. Theme 3 falls through to the default table for slots 3 and 4.
     */
    private static int themeOffset(int slot)
    {
        if (slot == 6 && !stageLoaded)
        {
            return 4;
        }
        if (stageType == 1)
        {
            switch (slot)
            {
                case 1:
                    return -9;
                case 2:
                    return 7;
                case 5:
                    return 7;
                case 6:
                    return 2;
                default:
                    return 0;
            }
        }
        if (stageType == 4)
        {
            switch (slot)
            {
                case 1:
                    return -9;
                case 2:
                    return 5;
                case 3:
                    return -4;
                case 4:
                    return -3;
                case 5:
                    return 7;
                case 6:
                    return 4;
                default:
                    return 0;
            }
        }
        if (stageType == 3)
        {
            switch (slot)
            {
                case 1:
                    return -4;
                case 2:
                    return 3;
                case 5:
                    return 7;
                case 6:
                    return 1;
                default:
                    break;
            }
        }
        else if (stageType == 2)
        {
            switch (slot)
            {
                case 1:
                    return -6;
                case 2:
                case 5:
                    return 0;
                case 3:
                    return -6;
                case 4:
                    return -11;
                case 6:
                    return 4;
                default:
                    return 0;
            }
        }
        switch (slot)
        {
            case 1:
                return -1;
            case 2:
                return 0;
            case 3:
                return 0;
            case 4:
                return -11;
            case 5:
                return 7;
            case 6:
                return 4;
            default:
                return 0;
        }
    }

    private static int themeColor(int colorId)
    {
        // When themes are off, the colors of theme 0 are used. Ids other than 14 and 15 give 0.
        int currentTheme = stageType;
        if (!stageLoaded)
        {
            currentTheme = 0;
        }
        switch (currentTheme)
        {
            case 0:
                switch (colorId)
                {
                    case 14:
                        return 16052202;
                    case 15:
                        return 13228253;
                    default:
                        break;
                }
                break;
            case 1:
                switch (colorId)
                {
                    case 14:
                        return 5075621;
                    case 15:
                        return 15462644;
                    default:
                        break;
                }
                break;
            case 2:
                switch (colorId)
                {
                    case 14:
                        return 4604736;
                    case 15:
                        return 16094540;
                    default:
                        break;
                }
                break;
            case 3:
                switch (colorId)
                {
                    case 14:
                        return 5737519;
                    case 15:
                        return 7571010;
                    default:
                        break;
                }
                break;
            case 4:
                switch (colorId)
                {
                    case 14:
                        return 4344664;
                    case 15:
                        return 6319739;
                    default:
                        break;
                }
                break;
            default:
                return 0;
        }
        return 0;
    }

    // picks a random unused item of the theme's range; when all are used the range starts over
    private static short nextThemeItem(boolean alternate)
    {
        int slot = 0;
        if (alternate)
        {
            slot = 1;
        }
        slot += 2;
        // objectOffsets holds four entries per theme. Entries 2 and 3 are the normal range and
        // entries 4 and 5 are the alternate one, each as first-inclusive and last-exclusive. The
        // range must not be empty, or the modulo divides by zero.
        short first = objectOffsets[(stageType << 2) + slot];
        short last = objectOffsets[(stageType << 2) + slot + 1];
        int pick;
        // Retries until it finds an unused index. This ends only because the range is reset below
        // once every item has been used.
        do
        {
            pick = nextRandom() % (last - first) + first;
        }
        while (objectUsed[pick]);
        objectUsed[pick] = true;
        boolean allUsed = true;
        for (int k = first; k < last; k++)
        {
            if (!objectUsed[k])
            {
                allUsed = false;
            }
        }
        if (allUsed)
        {
            for (int k = first; k < last; k++)
            {
                objectUsed[k] = false;
            }
        }
        return objectData[pick];
    }

    private static int resolveId(int id)
    {
        return id;
    }

    private static int currentTheme()
    {
        return stageType;
    }

    private static void drawParticles()
    {
        for (int k = 0; k < 60; k++)
        {
            drawImage(particles[k].frame + 940, toScreenX(particles[k].x), toScreenY(particles[k].y - cameraY), 3, 0);
        }
    }

    private static void initParticle(int index)
    {
        short frame = (short) (nextRandom() % 3);
        // The shift applies after the addition, so the rate is 50 to 99 in 11 bit fixed point.
        int rate = nextRandom() % 50 + 50 << 11;
        // Horizontal drift is between 1/64 and 1/32 of the screen width, and vertical drift
        // between a quarter and half of the height. Both are turned into field units by dividing
        // by the scale. The screen must be at least 64 pixels wide or the modulo is by zero.
        int rangeX = divFixed(nextRandom() % ((screenWidth >> 5) - (screenWidth >> 6)) + (screenWidth >> 6) << 11, scaleX);
        int rangeY = divFixed(nextRandom() % ((screenHeight >> 1) - (screenHeight >> 2)) + (screenHeight >> 2) << 11, scaleY);
        int startX = divFixed(nextRandom() % screenWidth << 11, scaleX);
        int startY = divFixed(screenHeight << 11, scaleY);
        particles[index].x = startX;
        // Particles start at the bottom of the screen, measured in world coordinates through
        // cameraY.
        particles[index].y = startY + cameraY;
        particles[index].frame = frame;
        particles[index].rate = rate;
        particles[index].rangeX = rangeX;
        particles[index].rangeY = rangeY;
    }

    private static void drawStars()
    {
        for (int k = 0; k < activeParticles; k++)
        {
            drawImage(1047, toScreenX(particles[k].x), toScreenY(particles[k].y - cameraY), 3, 0);
        }
    }

    private static void initStar(int index)
    {
        int rate = nextRandom() % 300 + 300 << 11;
        // Stars may start up to a third of a screen width past the right edge.
        int startX = divFixed(nextRandom() % (screenWidth + screenWidth / 3) << 11, scaleX);
        int startY = divFixed(screenHeight << 11, scaleY);
        particles[index].x = startX;
        particles[index].y = startY + cameraY;
        particles[index].rate = rate;
    }

    private static void initShootingStar()
    {
        short frame = (short) (nextRandom() % 2 + 5);
        // 122880 is 60 in 11 bit fixed point. The horizontal extent works out to 1.2 plus 0.16
        // steps, before the fixed point scale.
        particles[0].rangeY = effectTimer + (nextRandom() % 6144 + 2048);
        particles[0].rangeX = (122880 + 16384 * (nextRandom() % 6)) / 100;
        particles[0].frame = frame;
        int startX;
        int startY;
        // The two paths fly at angles of 160 and 230 degrees. The start x is kept to the side the
        // star moves away from, and frame is overwritten to match the path.
        if (nextRandom() % 2 == 1)
        {
            particles[0].rate = 160;
            particles[0].frame = 5;
            startX = nextRandom() % 320 + 160 << 11;
            startY = nextRandom() % 40 + 500 << 11;
        }
        else
        {
            particles[0].rate = 230;
            particles[0].frame = 6;
            startX = nextRandom() % 320 - 160 << 11;
            startY = nextRandom() % 40 + 500 << 11;
        }
        particles[0].x = startX;
        particles[0].y = startY;
        // here rate holds the flight angle in degrees
        particles[0].velX = (-sinTable[particles[0].rate] * 6 >> 3) * 60;
        // Adding 90 degrees to the sine gives the cosine. Each component is scaled by 6/8 and then
        // by 60.
        particles[0].velY = (sinTable[(particles[0].rate + 90) % 360] * 6 >> 3) * 60;
    }

    private static void resetCoins()
    {
        coinHead = 0;
        coinTail = 0;
        coinCount = 0;
        grabbedCoin = -1;
    }

    /**
     * Writes at the tail and wraps at 30. Nothing checks against coinHead, so a 31st live coin
     * overwrites the oldest one.
     */
    private static void addCoin(int x, int y, int kind)
    {
        coins[coinTail].x = x;
        coins[coinTail].y = y;
        coins[coinTail].kind = kind;
        coins[coinTail].speed = 0;
        coins[coinTail].phaseA = 0;
        coins[coinTail].phaseB = 0;
        coins[coinTail].lastOffsetX = 0;
        coins[coinTail].lastOffsetY = 0;
        coins[coinTail].timer = 0;
        coinTail++;
        while (coinTail >= 30)
        {
            coinTail -= 30;
        }
    }

    private static void updateCoins(int delta)
    {
        int margin = divFixed(coinMargin << 11, scaleY) >> 1;
        int index;
        // coins form a ring buffer of 30 entries from coinHead up to coinTail
        for (int slot = coinHead; slot < coinTail + 30
                && (index = coinHead < coinTail ? slot : slot < 30 ? slot : slot - 30) != coinTail; slot++)
        {
            Coin coin = coins[index];
            // Kind 32 marks a removed coin. A coin is removed once it goes more than half the
            // margin above the camera, once per coin.
            if (coin.y - cameraY < -margin && coin.kind != 32)
            {
                coin.kind = 32;
            }
            else if (coin.kind != 32 && index != grabbedCoin)
            {
                // A negative speed overrides every kind's own motion, and the coin simply moves
                // with that speed.
                if (coin.speed < 0)
                {
                    coin.y += mulFixed(coin.speed, delta);
                }
                else if (coin.kind != 10 && coin.kind != 11 && coin.kind != 31 && coin.kind != 30
                        && coin.kind != 8 && coin.kind != 7)
                {
                    if (coin.kind == 9)
                    {
                        if (coin.phaseA == 0)
                        {
                            // A phaseA of 0 means the coin is new, so it starts moving right at
                            // 120 units in fixed point.
                            coin.phaseA = 245760;
                        }
                        int step = mulFixed(delta, coin.phaseA);
                        coin.x += step;
                        int halfWidth = mulFixed(75776, scaleX) >> 1;
                        if (coin.x + halfWidth > worldWidth)
                        {
                            coin.x = worldWidth - halfWidth;
                            coin.phaseA = -245760;
                        }
                        else if (coin.x - halfWidth < 0)
                        {
                            coin.x = halfWidth;
                            coin.phaseA = 245760;
                        }
                        // The sine offset is applied as a difference from last frame's offset, so
                        // the wave adds no drift to y. phaseB wraps at 737280, which is 360
                        // degrees in 11 bit fixed point.
                        int waveY = 10 * sinTable[coin.phaseB >> 11] >> 3;
                        coin.y += waveY - coin.lastOffsetY;
                        coin.lastOffsetY = waveY;
                        coin.phaseB += mulFixed(1044480, delta);
                        while (coin.phaseB >= 737280)
                        {
                            coin.phaseB -= 737280;
                        }
                    }
                    else if (coin.kind == 5)
                    {
                        // 12868 is about 2π in 11 bit fixed point, so this turns the phase into
                        // degrees before the table lookup.
                        int angleX = divFixed(mulFixed(coin.phaseA, 40), 12868) * 360;
                        int waveX = 20 * (sinTable[angleX >> 11] >> 3);
                        coin.x += waveX - coin.lastOffsetX;
                        coin.lastOffsetX = waveX;
                        coin.phaseA += mulFixed(122880, delta);
                        if (coin.phaseA >= 645120)
                        {
                            coin.phaseA = 0;
                        }
                        int angleY = divFixed(mulFixed(coin.phaseB, 81), 12868) * 360;
                        int waveY = 10 * (sinTable[angleY >> 11] >> 3);
                        coin.y += waveY - coin.lastOffsetY;
                        coin.lastOffsetY = waveY;
                        coin.phaseB += mulFixed(122880, delta);
                        if (coin.phaseB >= 323584)
                        {
                            coin.phaseB = 0;
                        }
                    }
                    else if (coin.kind == 22)
                    {
                        // Kind 22 starts moving once it comes into view. The timer is preset to
                        // 204800 so it stays non-zero from then on and the motion keeps going.
                        if (coin.timer == 0 && coin.y - cameraY < worldHeight)
                        {
                            coin.phaseA = nextRandom() % 360;
                            coin.phaseB = 245760;
                            coin.timer += 204800;
                            coin.speed = 221184;
                            coin.lastOffsetY = 4;
                        }
                        else if (coin.y - cameraY < worldHeight || coin.timer != 0)
                        {
                            coin.timer += delta;
                            coin.y += mulFixed(coin.speed, delta);
                            int sway = 5 * (sinTable[coin.phaseA] >> 3);
                            // The sway difference is scaled by 60 and added to the horizontal
                            // velocity in phaseB. phaseB flips sign when the coin hits a field
                            // edge.
                            coin.x += mulFixed((sway - coin.lastOffsetX) * 60 + coin.phaseB, delta);
                            coin.phaseA = (coin.phaseA + 8) % 360;
                            coin.lastOffsetX = sway;
                            int halfWidth = mulFixed(135168, scaleX) >> 1;
                            if (coin.x + halfWidth > worldWidth)
                            {
                                coin.x -= coin.x + halfWidth - worldWidth;
                                coin.phaseB = 0 - coin.phaseB;
                            }
                            else if (coin.x < halfWidth)
                            {
                                coin.x += halfWidth - coin.x;
                                coin.phaseB = 0 - coin.phaseB;
                            }
                        }
                    }
                    else if (coin.kind == 26)
                    {
                        // For kind 26, lastOffsetY holds the vertical velocity and phaseB the rest
                        // height, taken from the first frame. Gravity is 360 per unit of delta,
                        // and the fall speed is capped at -368640.
                        if (coin.timer == 0)
                        {
                            coin.timer += delta;
                            coin.lastOffsetY = 245760;
                            coin.phaseB = coin.y;
                            coin.lastOffsetX = 4;
                            coin.phaseA = 204800;
                        }
                        // bounces on the height it started from
                        coin.phaseA += delta;
                        coin.y += mulFixed(delta, coin.lastOffsetY);
                        coin.lastOffsetY -= delta * 360;
                        if (coin.lastOffsetY < -368640)
                        {
                            coin.lastOffsetY = -368640;
                        }
                        if (coin.y < coin.phaseB)
                        {
                            coin.y = coin.phaseB;
                            coin.lastOffsetY = 245760;
                        }
                    }
                }
                else
                {
                    int waveX = 10 * sinTable[coin.phaseA >> 11] >> 3;
                    coin.x += waveX - coin.lastOffsetX;
                    coin.lastOffsetX = waveX;
                    coin.phaseA += mulFixed(1720320, delta);
                    while (coin.phaseA >= 737280)
                    {
                        coin.phaseA -= 737280;
                    }
                    int waveY = 5 * sinTable[coin.phaseB >> 11] >> 3;
                    coin.y += waveY - coin.lastOffsetY;
                    coin.lastOffsetY = waveY;
                    coin.phaseB += mulFixed(344064, delta);
                    while (coin.phaseB >= 737280)
                    {
                        coin.phaseB -= 737280;
                    }
                    // Kind 31 turns into kind 30 after 192 units of its own timer.
                    if (coin.kind == 31)
                    {
                        coin.timer += delta;
                        if (coin.timer > 192)
                        {
                            coin.kind = 30;
                        }
                    }
                }
            }
        }
    }

    private static void drawCoinsBack()
    {
        int index;
        for (int slot = coinHead; slot < coinTail + 30
                && (index = coinHead < coinTail ? slot : slot < 30 ? slot : slot - 30) != coinTail; slot++)
        {
            switch (coins[index].kind)
            {
                case 4:
                    drawImage(themeSprite(27), toScreenX(coins[index].x), toScreenY(coins[index].y - cameraY), 3, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawCoins()
    {
        int index;
        for (int slot = coinHead; slot < coinTail + 30
                && (index = coinHead < coinTail ? slot : slot < 30 ? slot : slot - 30) != coinTail; slot++)
        {
            Coin coin = coins[index];
            switch (coin.kind)
            {
                case 5:
                {
                    if (nextRandom() % 3 == 1)
                    {
                        int lift = 45 - themeOffset(6);
                        drawImage(themeSprite(34), toScreenX(coin.x), toScreenY(coin.y - cameraY) - lift, 3, 0);
                        break;
                    }
                    int lift = 45 - themeOffset(6);
                    drawImage(themeSprite(34), toScreenX(coin.x), toScreenY(coin.y - cameraY) - lift, 3, 0);
                    drawImage(themeSprite(33), toScreenX(coin.x), toScreenY(coin.y - cameraY) + 17, 3, 0);
                    break;
                }
                case 7:
                    drawImage(themeSprite(617), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 8:
                    drawImage(themeSprite(616), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 9:
                    if (coin.phaseA > 0)
                    {
                        drawImage(themeSprite(28), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                        break;
                    }
                    drawImage(themeSprite(28), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 4);
                    break;
                case 10:
                {
                    // Advances one spin frame every 32 ticks of frameCount.
                    int frameIndex = (frameCount >> 5) % coinSpinFrames.length;
                    int sprite = coinSpinFrames[frameIndex];
                    sprite += 601;
                    drawImage(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                case 11:
                    drawImage(themeSprite(themeSprite(606)), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 22:
                {
                    int sprite = (frameCount >> 5) % 4;
                    sprite += 618;
                    drawImage(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    if (coin.timer < 204)
                    {
                        drawImage(themeSprite(623), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    }
                    break;
                }
                case 26:
                    if (coin.phaseA < 204)
                    {
                        drawImage(themeSprite(625), toScreenX(coin.x), toScreenY(coin.y - cameraY), 33, 0);
                        break;
                    }
                    drawImage(themeSprite(624), toScreenX(coin.x), toScreenY(coin.y - cameraY), 33, 0);
                    break;
                case 30:
                {
                    int sprite = (frameCount >> 6) % 6;
                    sprite += 609;
                    drawImage(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                case 31:
                {
                    // Modulo by -2 in Java takes its sign from the dividend, so this alternates
                    // between 606 and 607 while the timer is not negative.
                    int sprite = (coin.timer >> 6) % -2;
                    sprite += 606;
                    drawImage(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Shots fire up at bounceSpeed from the horizontal middle, worldWidth / 2. The first obstacle
     * distances are random: clouds at 1000 to 9999, trees at 2500 to 11999, rocks at 3000 to
     * 11999.
     */
    private static void resetState() {
        velocityX = 0;
        velocityY = bounceSpeed;
        accelX = 0;
        accelY = -gravity;
        positionX = worldWidth >> 1;
        positionY = 0;
        grabX = positionX;
        grabY = positionY;
        facingLeft = true;
        fallTimer = -46;
        playerFlags = 0;
        stateTimer = 0;
        groundAnchor = positionX;
        nextCloudY = nextRandom() % 9000 + 1000;
        nextTreeY = nextRandom() % 9500 + 2500;
        nextRockY = nextRandom() % 9000 + 3000;
        obstacleCount = 0;
        comboStep = 0;
    }
    private static void addFlags(int value) {
        playerFlags |= value;
        stateTimer = 0;
        // Flags 0x1000 and 0x2000 restart stunTimer; every addFlags call restarts stateTimer.
        if ((value & 0x3000) != 0) stunTimer = 0;
    }
    private static void removeFlags(int value) {
        playerFlags &= ~value;
    }
    private static void drawPlayer() {
        if (velocityX < 0 && facingLeft) groundAnchor = positionX;
        else if (velocityX >= 0 && !facingLeft) groundAnchor = positionX;
        // The facing flips only after moving 11000 units away from the anchor, so small jitter
        // does not turn the sprite.
        if (positionX - groundAnchor >= 11000) facingLeft = false;
        if (positionX - groundAnchor < -11000 && stageLoaded) facingLeft = true;
        int y = toScreenY(positionY);
        if (positionY < 0 && (playerFlags & 0x400) != 0) {
            if (-positionY > groundLevel) y = toScreenY(groundLevel);
            else y = toScreenY(0 - positionY);
        }
        int frame = 29;
        if ((playerFlags & 0x4000) != 0) {
            // Frames advance one step every 409 ticks from frame 29; the y correction keeps
            // shorter frames centred on the 46-pixel-tall sprite.
            frame = stateTimer / 409;
            frame += 29;
            y -= (46 - getImageHeight(frame)) >> 1;
        }
        if ((playerFlags & 0x8000) != 0) {
            frame = 31;
            y -= (46 - getImageHeight(frame)) >> 1;
        }
        if ((playerFlags & 0x100) != 0) {
            frame = stateTimer / 204;
            frame += 29;
            y -= (46 - getImageHeight(frame)) >> 1;
        }
        if ((playerFlags & 0x200) != 0) {
            frame = 31;
            y -= (46 - getImageHeight(frame)) >> 1;
        }
        int topY = y;
        int effectOffsetX;
        if (facingLeft) {
            effectOffsetX = -4;
        } else {
            effectOffsetX = 5;
        }
        if (useAltPlayerSprites() && stageLoaded) effectOffsetX = -4;
        if ((playerFlags & 0x1000) != 0) {
            int effectSprite = nextRandom() % 2;
            effectSprite += 588;
            drawImage(themeSprite(effectSprite), toScreenX(positionX) + effectOffsetX, y - 23, 3, 0);
        } else if ((playerFlags & 0x2000) != 0) {
            int effectSprite = nextRandom() % 4;
            effectSprite += 588;
            if (effectSprite <= 590) drawImage(themeSprite(effectSprite), toScreenX(positionX) + effectOffsetX, y - 23, 3, 0);
        }
        int boostY = y - themeOffset(5);
        int x;
        if (useAltPlayerSprites() && stageLoaded) {
            x = toScreenX(positionX);
            if (velocityY > pitchLimit) {
                y -= 3;
                drawImage(themeSprite(518), x, y, 33, 0);
            } else {
                drawImage(themeSprite(519), x, y, 33, 0);
            }
            topY -= 39;
            drawImage(themeSprite(520), x, topY, 33, 0);
            if ((playerFlags & 0x20000) != 0) {
                if (velocityY >= boostSpeed - 81920) drawImage(themeSprite(599), x, boostY, 17, 0);
                else if (velocityY >= boostSpeed - 163840) drawImage(themeSprite(598), x, boostY, 17, 0);
                else if (velocityY >= boostSpeed - 204800) drawImage(themeSprite(597), x, boostY, 17, 0);
                else drawImage(themeSprite(596), x, boostY, 17, 0);
            }
        } else {
            int transform = 0;
            if ((playerFlags & 0x100000) != 0) {
                if (facingLeft) transform = 4;
                int shakeX = 0;
                int shakeY = 0;
                int shakeSprite;
                // The shake grows in stages: after 3241 ticks the sprite jitters every frame, and
                // after 6281 it uses the last frames and jitters one time in four.
                if (stateTimer > 6281) {
                    shakeSprite = ((stateTimer >> 4) % 3) + 1241;
                    if (nextRandom() % 4 > 2) {
                        shakeX = nextRandom() % 5 - 2;
                        shakeY = nextRandom() % 5 - 2;
                    }
                } else if (stateTimer > 3241) {
                    shakeSprite = ((stateTimer >> 4) % 3) + 1238;
                    shakeX = nextRandom() % 5 - 2;
                    shakeY = nextRandom() % 5 - 2;
                } else {
                    shakeSprite = ((stateTimer >> 4) % 3) + 1235;
                }
                x = toScreenX(positionX);
                drawImage(1234, x + shakeX, y - 104 + shakeY, 17, transform);
                drawImage(shakeSprite, x + shakeX, y - 104 + shakeY + 104, 17, transform);
            } else {
                if (facingLeft) {
                    x = toScreenX(positionX) - 8;
                } else {
                    x = toScreenX(positionX) + 8;
                    transform = 4;
                }
                if ((playerFlags & 0x200000) != 0) {
                    int flip = 0;
                    if (!fallFacingLeft) flip = 4;
                    drawImage(1233, toScreenX(fallX),
                            toScreenY(fallY - cameraY), 3, flip);
                }
                if ((playerFlags & 0x4000) != 0) y = fallTimer;
                if (velocityY > pitchLimit) {
                    y -= 5;
                    drawImage(themeSprite(32), x, y, 33, transform);
                } else {
                    drawImage(themeSprite(frame), x, y, 33, transform);
                }
                if ((playerFlags & 0x20000) != 0) {
                    int anchor = 24;
                    int boostX = x + 8 + themeOffset(2);
                    if (facingLeft) {
                        anchor = 20;
                        boostX = x - 8 - themeOffset(2);
                    }
                    if (velocityY >= boostSpeed - 81920) drawImage(themeSprite(594), boostX, boostY, anchor, transform);
                    else if (velocityY >= boostSpeed - 163840) drawImage(themeSprite(593), boostX, boostY, anchor, transform);
                    else if (velocityY >= boostSpeed - 204800) drawImage(themeSprite(592), boostX, boostY, anchor, transform);
                    else drawImage(themeSprite(591), boostX, boostY, anchor, transform);
                }
                topY -= 46;
            }
        }
        if ((playerFlags & 0x800) != 0) {
            int sprite = ((gameTime >> 6) % 2) + 521;
            int offsetX = -8;
            int transform = 4;
            if (facingLeft) {
                transform = 0;
                offsetX = 8;
            }
            drawImage(themeSprite(sprite), x + offsetX, topY, 3, transform);
        }
        if ((playerFlags & 7) != 0) {
            int armX = x;
            int transform = 4;
            if (facingLeft) {
                armX += 31 + themeOffset(1);
                transform = 0;
            } else {
                armX -= 31 + themeOffset(1);
            }
            int armY = toScreenY(positionY) + 5 - 46;
            int armSprite;
            if ((playerFlags & 1) == 1 && stateTimer > 61) {
                armSprite = gameTime % 3 + 574;
            } else if ((playerFlags & 4) == 4 && stateTimer > 102) {
                armSprite = gameTime % 3 + 580;
            } else {
                armSprite = gameTime % 3 + 577;
            }
            drawImage(themeSprite(armSprite), armX, armY, 17, transform);
        }
        if ((playerFlags & 8) != 0) {
            if (fallFacingLeft) drawImage(themeSprite(582), toScreenX(fallX),
                    toScreenY(fallY), 17, 0);
            else drawImage(themeSprite(582), toScreenX(fallX),
                    toScreenY(fallY), 17, 4);
        }
        if ((playerFlags & 0x70) != 0) {
            int shotY = topY - themeOffset(4);
            int shotFrame;
            int transform = 4;
            int shotX = x;
            if (facingLeft) {
                transform = 0;
                shotX += 8 + themeOffset(3);
            } else shotX -= 8 + themeOffset(3);
            shotFrame = gameTime % 3 + 584;
            drawImage(themeSprite(shotFrame), shotX, shotY, 33, transform);
        }
        if ((playerFlags & 0x80) != 0) drawImage(themeSprite(583),
                toScreenX(fallX), toScreenY(fallY), 33, 0);
        if ((playerFlags & 0x40000) != 0) {
            int anchor = 24;
            int transform = 4;
            if (fallFacingLeft) {
                transform = 0;
                anchor = 4;
            }
            drawImage(themeSprite(591), toScreenX(fallX), toScreenY(fallY), anchor, transform);
        }
        // Darkened screen with a lit circle around the player
        if (stageType == 2 && !outOfStage && stageLoaded && !forcedPaint) {
            int spotX = toScreenX(positionX);
            int halfWidth = 167, halfHeight = 167;
            int spotY = y - 11;
            drawImage(1129, spotX, spotY, 40, 0);
            drawImage(1129, spotX, spotY, 24, 5);
            drawImage(1129, spotX, spotY, 36, 4);
            drawImage(1129, spotX, spotY, 20, 2);
            int k;
            // Dark tiles 90 pixels wide fill the screen left and right of the lit square, 167
            // pixels from its centre.
            for (k = spotX - halfWidth; k > 0; k -= 90) {
                int j;
                for (j = 0; j < screenHeight; j += 90) {
                    drawImage(1130, k, j, 24, 0);
                }
            }
            for (k = spotX + halfWidth; k < screenWidth; k += 90) {
                int j;
                for (j = 0; j < screenHeight; j += 90) {
                    drawImage(1130, k, j, 20, 0);
                }
            }
            int oldClipX = clipX;
            int oldClipY = clipY;
            int oldClipWidth = clipWidth;
            int oldClipHeight = clipHeight;
            // Above and below the square, the clip stops the tiles from covering the lit area; the
            // old clip is saved and restored afterwards.
            setClip(spotX - halfWidth, 0, halfWidth << 1, spotY - halfHeight);
            for (k = spotX - halfWidth; k < spotX + halfWidth; k += 90) {
                int j;
                for (j = 0; j < spotY - halfHeight; j += 90) {
                    drawImage(1130, k, j, 20, 0);
                }
            }
            setClip(spotX - halfWidth, spotY + halfHeight, halfWidth << 1, screenHeight - spotY - halfHeight);
            for (k = spotX - halfWidth; k < spotX + halfWidth; k += 90) {
                int j;
                for (j = spotY + halfHeight; j < screenHeight; j += 90) {
                    drawImage(1130, k, j, 20, 0);
                }
            }
            setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }
    private static void fireShot(boolean down) {
        // No shot is spawned while any of the 0x194d77 flags is active.
        if ((playerFlags & 0x194d77) != 0) return;
        int shotSpeedX = 0;
        byte aimMode = options[5];
        int j, i, targetFound = 0, targetY = 0;
        if (aimMode == 0) {
            if (coinHead != coinTail) {
                int targetX = 0;
                // The coin ring has 30 slots; j runs past the end and is folded back so a wrapped
                // ring is scanned from head to tail.
                for (j = coinHead; j < coinTail + 30; j++) {
                    if (coinHead < coinTail) i = j;
                    else i = (j < 30 ? j : j - 30);
                    if (i == coinTail) break;
                    // The first coin that is not type 4 or 32 and lies between the player and
                    // worldHeight becomes the target.
                    if (coins[i].kind == 4 || coins[i].kind == 32
                            || coins[i].y - cameraY <= positionY
                            || coins[i].y - cameraY >= worldHeight) continue;
                    targetX = coins[i].x;
                    targetY = coins[i].y - cameraY;
                    if (coins[i].kind == 5) targetY += divFixed(126976, scaleY);
                    if (targetY < positionY) {
                        targetY = 0;
                        targetX = 0;
                    } else {
                        targetFound = 1;
                        break;
                    }
                }
                // The horizontal speed is chosen so the shot covers targetX - positionX over the
                // vertical gap; the gap must be nonzero or this divides by zero.
                if (targetFound != 0) shotSpeedX = (targetX - positionX) * (2457600 / (targetY - positionY - playerHeight));
            }
            if (shotSpeedX == 0) {
                int divisor;
                // The loop keeps drawing until divisor is outside -1..1, so the random speed is never
                // infinite and is at most 2457600 / 2.
                for (divisor = nextRandom() % 20 - 10; divisor == 0 || divisor == 1 || divisor == -1;
                     divisor = nextRandom() % 20 - 10) {
                }
                shotSpeedX = 2457600 / divisor;
            }
        } else if (aimMode == 1) {
            shotSpeedX = 0;
        } else {
            shotSpeedX = 0;
            // The pointer offset from the screen centre, scaled to ±2048 (±1.0), sets the aim. A
            // pointer at the right edge gives the full 2457600.
            if (down) shotSpeedX = mulFixed(2457600, (((pointerX - (screenWidth >> 1)) << 11) / (screenWidth >> 1)));
        }
        int x = positionX, y = positionY + playerHeight;
        if (shotCount < 0) shotCount = 0;
        // At most 10 shots exist; extra shots are dropped.
        if (shotCount < 10) {
            shots[shotCount].x = x;
            shots[shotCount].y = y + cameraY;
            shots[shotCount].vx = shotSpeedX;
            if (stageType == 1 || stageType == 3) {
                shots[shotCount].ay = -6553600;
                shots[shotCount].vy = 2355200;
                // In modes 1 and 3 shots follow an arc under gravity, so the horizontal speed is
                // scaled by the same ratio as the vertical.
                shots[shotCount].vx = mulFixed(shots[shotCount].vx, divFixed(2355200, 2457600));
                if (targetFound != 0) {
                    shots[shotCount].vy = mulFixed(2457, shots[shotCount].vy);
                    shots[shotCount].vx = mulFixed(2457, shots[shotCount].vx);
                }
            } else {
                shots[shotCount].vy = 2457600;
                shots[shotCount].ay = 0;
            }
            shotCount++;
            shotAge = 0;
        }
        if (stageType != 1 && stageType != 3) {
            nextRandom();
            return;
        }
        if (nextRandom() % 2 == 0) return;
    }
    private static boolean hasActiveFlags() {
        // The 0x20 flag counts only after 1536 ticks.
        if ((playerFlags & 0x3000c7) != 0
                || ((playerFlags & 0x20) != 0 && stateTimer > 1536)) return true;
        return false;
    }
    private static void resetTrack() {
        brickHead = 0;
        brickTail = 0;
        resetItemUsage();
        obstaclesDirty = false;
    }
    private static void addBlock(int x, int y, int style, int speed, int offset) {
        // Snap the position to the grid in scaled space
        int scaledY = mulFixed(y, scaleY);
        scaledY >>= 11;
        scaledY <<= 11;
        y = divFixed(scaledY, scaleY);
        bricks[brickTail].x = x;
        bricks[brickTail].y = y;
        bricks[brickTail].flags = style;
        bricks[brickTail].timer = 0;
        bricks[brickTail].velocity = speed;
        bricks[brickTail].offset = offset;
        ++brickTail;
        while (brickTail >= 120) brickTail -= 120;
    }
    private static void updateBricks() {
        int i, j, lastY = 0, tailIndex;
        if (hasActiveFlags()) {
            if (!obstaclesDirty) {
                obstaclesDirty = true;
                lastY = 0;
                // Drop the blocks that lie beyond the visible range
                for (j = (brickTail - 1 + 120) % 120;
                     j >= brickHead - 120;
                     --j) {
                    if (brickHead >= brickTail) {
                        if (j < 0) i = 120 + j;
                        else i = j;
                    } else i = j;
                    // The walk stops once it passes the oldest block or goes out of range.
                    if (i == brickHead - 1 || i == 120) break;
                    if (bricks[i].y - cameraY > worldHeight) continue;
                    if (brickTail != (i + 1 + 120) % 120) {
                        brickTail = (i + 1 + 120) % 120;
                        lastY = bricks[i].y;
                    }
                    break;
                }
                if (lastY != 0) {
                    for (j = (coinTail - 1 + 30) % 30;
                         j >= coinHead - 30;
                         --j) {
                        if (coinHead >= coinTail) {
                            if (j < 0) i = 30 + j;
                            else i = j;
                        } else i = j;
                        if (i == coinHead - 1 || i == 30) break;
                        // Coins beyond the range are marked type 32, not removed; fireShot skips
                        // type 32.
                        if (coins[i].y - cameraY > worldHeight) coins[i].kind = 32;
                    }
                }
            }
        }
        // The tail slot holds the newest block; stepping back one with wraparound gives its index,
        // e.g. brickTail = 0 reads slot 119.
        tailIndex = brickTail - 1;
        if (tailIndex < 0) tailIndex = 120 + tailIndex;
        lastY = bricks[tailIndex].y;
        // An empty ring has no real newest block, so a seed block is laid at a fixed height before
        // anything else is generated.
        if (brickTail == brickHead) {
            lastY = 61440;
            addBlock(327680, lastY, 1, 0, 0);
        }
        // Obstacle updates start only above height 3000, about one in 20 calls, and never while
        // flags 0x100007 are set.
        if (lastY > 6144000 && lastY - cameraY < worldHeight && nextRandom() % 20 == 10
                && (playerFlags & 0x100007) == 0 && (!hasActiveFlags() || !obstaclesDirty)) {
            updateObstacles();
        }
        // The fill length is the distance from the newest block up to worldHeight above the
        // camera; fillBricks returns at once if it is negative.
        fillBricks(true, worldHeight - lastY + cameraY);
    }
    private static void fillBricks(boolean bonus, int length) {
        if (length < 0) return;
        int tailIndex = brickTail - 1;
        if (tailIndex < 0) tailIndex = 120 + tailIndex;
        int blockY = bricks[tailIndex].y;
        int prevStyle = bricks[tailIndex].flags;
        if (brickTail == brickHead) {
            blockY = 0;
            prevStyle = 1;
        }
        int start = blockY;
        int style;
        int next;
        // The loop keeps adding blocks until the requested length is covered, the previous block
        // is no longer a special 0x3c000000 style, and the newest block has reached
        // worldHeight above the camera.
        for (; (blockY - start < length) || ((prevStyle & 0x3c000000) != 0) || ((blockY - cameraY) < worldHeight);
             blockY = next, prevStyle = style) {
            // Heights are fixed point with 11 fraction bits, so y is the whole-unit height;
            // 6144000 >> 11 is 3000.
            int y = blockY >> 11;
            style = 1;
            int power = 0;
            int shift = 0;
            if ((nextRandom() % 5 == 0) && (prevStyle & 0x3c000000) == 0) style = 67108864;
            boolean moving = false;
            // The chance of a moving block grows with height: at y = 8000 it is 20 in 100, and
            // below 5500 it is zero.
            if ((y > 5500) && ((nextRandom() % 100) < (y / 400))) moving = true;
            if (moving) {
                int widthRatio = screenWidth - (borderWidth >> 11 << 1);
                widthRatio <<= 11;
                widthRatio = divFixed(widthRatio, worldWidth);
                // The base factor is 60 * 1024 with up to nine random steps of 102 added, plus a
                // camera term; it is capped at 307200, which is 150.0 in this fixed point.
                int speed = 60 * (1024 + (nextRandom() % 10) * 102
                        + divFixed(cameraY, 61440000));
                if (speed > 307200) speed = 307200;
                speed = mulFixed(speed, widthRatio);
                power = speed;
                style |= 4;
            }
            int x = brickWidth >> 1;
            // The x position leaves half a block width free at the left edge; worldWidth must be
            // larger than brickWidth or the modulo divides by zero.
            x += nextRandom() % (worldWidth - brickWidth);
            // The random range widens with height, one more unit per 150: at y = 3000 it is 25
            // plus 0 to 20.
            int gap = 25 + nextRandom() % ((y + 150) / 150);
            if (gap > 90) gap = 90;
            // A block following a special-style block is kept lower, at most 50, so the gap after
            // it stays shorter.
            if ((prevStyle & 0x3c000000) != 0 && (gap > 50)) gap = 50;
            // The flag mask 0x700038 marks blocks carrying an obstacle or bonus; the block after
            // one is pushed further up so the item has room.
            if ((prevStyle & 0x700038) != 0 && (prevStyle & 0x3c000000) == 0) {
                gap += 15;
                int extraGap = 30 + nextRandom() % ((y + 50) / 50);
                if ((prevStyle & 0x10) != 0) extraGap += 10;
                if (extraGap > 70) extraGap = 70;
                if ((prevStyle & 0x400000) != 0) extraGap += 104;
                gap += extraGap;
            }
            // While these timed flags are active past their thresholds, gaps are halved so blocks
            // come faster.
            if (((playerFlags & 0x20) != 0 && stateTimer > 2901)
                    || ((playerFlags & 4) != 0 && stateTimer > 1792)
                    || ((playerFlags & 0x100000) != 0 && stateTimer > 5652)) gap >>= 1;
            // brickHeightPx is the minimum gap, except right after a special-style block.
            if (gap < brickHeightPx && (prevStyle & 0x3c000000) == 0) gap = brickHeightPx;
            int nextHeight = y + gap;
            next = nextHeight << 11;
            if ((style & 0x3c000000) == 0) {
                int baseItemWidth = divFixed(34816, scaleX);
                // A rock needs mode 4, fewer than three obstacles, the rock distance passed and
                // not yet used, none of the 0x77 flags, and a block that does not move. Setting
                // nextRockY to 0 stops any further rock in this run.
                if (stageType == 4 && obstacleCount < 3
                        && nextRockY < y && nextRockY != 0
                        && nextRandom() % 10 == 1
                        && (playerFlags & 0x77) == 0
                        && (style & 4) == 0) {
                    style |= 0x400000;
                    nextRockY = 0;
                    obstacleCount++;
                    // The rock block is kept at least one and a half block widths from either
                    // edge.
                    int margin = (3 * brickWidth) >> 1;
                    if (x < margin) x = margin;
                    else if (x > (worldWidth - margin)) x = worldWidth - margin;
                } else if (obstacleCount < 3 && nextTreeY < y && (playerFlags & 0x100077) == 0) {
                    style |= 0x10;
                    obstacleCount++;
                    // The next tree is pushed 10000 to 19999 units further up than the last one.
                    nextTreeY = (nextRandom() % 10000) + 10000 + nextTreeY;
                    // range is the spare width after the item; it must stay positive, or the
                    // modulo divides by zero or goes negative.
                    int range = brickWidth - divFixed(49152, scaleX) - baseItemWidth;
                    shift = nextRandom() % range - (range >> 1);
                } else if (nextCloudY < y && isTimed) {
                    // While blocking flags are active, the cloud is skipped but its next position
                    // still advances, so clouds are not all queued at once.
                    if ((playerFlags & 0x100077) != 0) nextCloudY = (nextRandom() % 10000) + 10000 + nextCloudY;
                    else {
                        style |= 0x20;
                        nextCloudY = (nextRandom() % 10000) + 10000 + nextCloudY;
                        int range = brickWidth - divFixed(65536, scaleX) - baseItemWidth;
                        shift = nextRandom() % range - (range >> 1);
                    }
                } else if (nextRandom() % 100 > 90 && bonus) {
                    if ((nextRandom() % 5) == 1) {
                        style |= 0x200000;
                        // Other obstacles due within 556 units of this bonus are pushed back so
                        // they do not crowd it.
                        if ((nextCloudY - nextHeight) < 556) nextCloudY += 556;
                        if ((nextTreeY - nextHeight) < 556) nextTreeY += 556;
                        if ((nextRockY - nextHeight) < 556 && nextRockY != 0) nextRockY += 556;
                    } else {
                        style |= 8;
                        int range = brickWidth - baseItemWidth - baseItemWidth;
                        shift = nextRandom() % range - (range >> 1);
                    }
                }
            }
            // addBlock snaps next to the grid, so the stored height can differ slightly from nextHeight <<
            // 11.
            addBlock(x, next, style, power, shift);
        }
    }

    // appends the next obstacle pattern after the last block; a pattern with an unknown entry is rolled again
    // sometimes it marks a free block with an item and pushes the following blocks and coins back to make room
    private static void updateObstacles() {
        restart: while (patternOffsets != null && patternData != null) {
            obstaclesDirty = false;
            // Index of the newest block in the 120-slot ring; adding 120 before the modulo keeps
            // it non-negative when brickTail is 0.
            int lastIndex = (brickTail - 1 + 120) % 120;
            // Both tails are saved so a pattern that turns out to hold an unknown entry can be
            // undone and rolled again.
            int savedCoinTail = coinTail;
            int savedBlockTail = brickTail;
            int lastY = bricks[lastIndex].y;
            int markerY = 0;
            int scanIndex;
            // Walks the block ring backwards from the newest block, wrapping below zero, and stops
            // before passing the head; the first block with a 0x200008 bit sets markerY.
            for (int i = (brickTail - 1 + 120) % 120; i >= brickHead - 120
                    && (scanIndex = brickHead >= brickTail && i < 0 ? i + 120 : i) != brickHead - 1
                    && scanIndex != 120; i--) {
                if ((bricks[scanIndex].flags & 0x200008) != 0) {
                    markerY = bricks[scanIndex].y;
                    break;
                }
            }

            // keeps a minimum distance to the last marked block
            if (markerY != 0 && lastY - markerY < 1138688) {
                // Pushes the new blocks far enough past the marked one that the gap becomes
                // exactly 1138688 (556 units of 2048).
                fillBricks(false, lastY - markerY + 1138688);
            }

            int tailIndex;
            if ((tailIndex = brickTail - 1) < 0) {
                tailIndex += 120;
            }

            int baseY = bricks[tailIndex].y;
            int baseFlags = bricks[tailIndex].flags;
            // An empty ring has no previous block, so the pattern starts at y 0 with plain flags.
            if (brickTail == brickHead) {
                baseY = 0;
                baseFlags = 1;
            }

            // This index is taken before any block is added, so it equals lastIndex unless
            // fillBricks above changed the tail.
            int newLastIndex = (brickTail - 1 + 120) % 120;
            boolean anyBlockPlaced = false;
            short tile;
            // The argument to nextThemeItem changes once the last block is at 30720000 or beyond
            // (15000 units of 2048).
            if (baseY < 30720000) {
                tile = nextThemeItem(false);
            } else {
                tile = nextThemeItem(true);
            }

            // patternOffsets holds start offsets into patternData; a pattern runs up to the start of
            // the next one, so tile + 1 must still be inside patternOffsets.
            short tileStart = patternOffsets[tile];
            short tileEnd = patternOffsets[tile + 1];
            // The coin tail is kept here, before anything is spawned, so the coins added by this
            // pattern can be shifted later.
            int firstCoin = coinTail % 30;

            // each pattern entry is a triple of type, x and row offset
            for (int entry = tileStart; entry < tileEnd; entry += 3) {
                // Pattern values are whole units; shifting by 11 turns them into the 2048-per-unit
                // fixed point used for positions.
                int obstacleX = patternData[entry + 1] << 11;
                short rowOffset = patternData[entry + 2];
                // Only the first entry can lift the base, and only when the previous block has
                // none of the 0x3c000000 bits; the lift brings a low first row up to brickHeightPx.
                if (entry == tileStart && rowOffset < brickHeightPx && (baseFlags & 0x3c000000) == 0) {
                    baseY += brickHeightPx - rowOffset << 11;
                }

                int obstacleY = baseY + (rowOffset << 11);
                short obstacleType = patternData[entry];
                // Spread of the random x offset is centred on zero: with brickWidth - 34816 =
                // 20480, the result runs from about -10240 to 10239 before sign effects of %.
                int randomX = nextRandom() % (brickWidth - 34816) - (brickWidth - 34816 >> 1);
                int widthRatio = divFixed(screenWidth - (borderWidth >> 11 << 1) << 11, worldWidth);
                int speed;
                // Speed grows by up to 9 steps of 102 and with distance travelled, and is capped
                // at 307200 (150 units).
                if ((speed = 60 * (1024 + nextRandom() % 10 * 102 + divFixed(cameraY, 61440000))) > 307200) {
                    speed = 307200;
                }

                // Scaled by the ratio of the usable screen width to worldWidth, so moving blocks
                // cross the track in the same time on any screen size.
                int scaledSpeed = mulFixed(speed, widthRatio);
                switch (obstacleType) {
                    case 0:
                        addBlock(obstacleX, obstacleY, 1, 0, 0);
                        break;
                    case 1:
                        addBlock(obstacleX, obstacleY, 5, scaledSpeed, 0);
                        break;
                    case 2:
                        addBlock(obstacleX, obstacleY, 67108864, 0, 0);
                        break;
                    case 3:
                        addBlock(obstacleX, obstacleY, 2, 0, 0);
                        break;
                    case 4:
                        addCoin(obstacleX, obstacleY, 4);
                        break;
                    case 6:
                        addBlock(obstacleX, obstacleY, 9, 0, randomX);
                        break;
                    case 12:
                        addBlock(obstacleX, obstacleY, 65536, 0, 0);
                        break;
                    case 13:
                        addBlock(obstacleX, obstacleY, 131072, 0, 409600);
                        break;
                    case 14:
                        addBlock(obstacleX, obstacleY, 262144, 0, 0);
                        break;
                    case 15:
                        addBlock(obstacleX, obstacleY, 524288, 0, 266240);
                        break;
                    case 16:
                        addBlock(obstacleX, obstacleY, 256, 0, 0);
                        break;
                    case 17:
                        addBlock(obstacleX, obstacleY, 256, 0, nextRandom() % 2000 + 1000);
                        break;
                    case 23:
                        addBlock(obstacleX, obstacleY, 1048577, 0, 0);
                        break;
                    default:
                        // Type 25 is placed as type 26.
                        if (obstacleType == 25) {
                            obstacleType = 26;
                        }

                        // Any other type is not placeable here: the tails are put back and the
                        // whole pattern is chosen again, so a table made only of such entries
                        // would loop forever.
                        if (obstacleType != 5 && (obstacleType < 7 || obstacleType > 11) && obstacleType != 22
                                && obstacleType != 26) {
                            coinTail = savedCoinTail;
                            brickTail = savedBlockTail;
                            continue restart;
                        }

                        if (obstacleType == 26) {
                            // Type 26 takes the y of the newest block rather than its own row.
                            addCoin(obstacleX, bricks[(brickTail - 1 + 120) % 120].y, obstacleType);
                        } else {
                            addCoin(obstacleX, obstacleY, obstacleType);
                        }

                        anyBlockPlaced = true;
                        break;
                }
            }

            // Items are placed only in auto-run mode, only when the pattern added a sprite, about
            // five times in eight, and only when new blocks exist.
            if (autoRun && anyBlockPlaced && nextRandom() % 8 > 2 && lastIndex != newLastIndex) {
                // Old blocks are trimmed first so the random pick below lands in live slots.
                trimPassedObstacles();
                int itemIndex;
                // rolls until it hits a plain block without marks
                for (itemIndex = (nextRandom() % ((newLastIndex - lastIndex + 120) % 120) + lastIndex) % 120;
                        (bricks[itemIndex].flags & 1) == 0 || (bricks[itemIndex].flags & 0x700038) != 0;
                        itemIndex = (nextRandom() % ((newLastIndex - lastIndex + 120) % 120) + lastIndex) % 120) {
                }

                // 0x80 marks the block as carrying an item; drawObjects draws it from sprite 587.
                bricks[itemIndex].flags |= 0x80;
                int nextIndex = (itemIndex + 1) % 120;
                // The room needed above the item, as 71680 (35 units) divided by the vertical
                // gravity factor.
                int gap = divFixed(71680, scaleY);
                // Only when the next block sits closer than that gap are all later blocks and this
                // pattern's coins pushed back by it.
                if (nextIndex != brickTail && bricks[nextIndex].y - bricks[itemIndex].y <= gap) {
                    int blockIndex;
                    for (int i = nextIndex; i < brickTail + 120
                            && (blockIndex = nextIndex < brickTail ? i : i < 120 ? i : i - 120) != brickTail; i++) {
                        bricks[blockIndex].y += gap;
                    }

                    int coinIndex;
                    for (int i = firstCoin; i < coinTail + 30
                            && (coinIndex = firstCoin < coinTail ? i : i < 30 ? i : i - 30) != coinTail; i++) {
                        coins[coinIndex].y += gap;
                    }
                }
            }
            // The outer loop only repeats through continue restart; every finished pass leaves
            // here.
            return;
        }
    }

    /**
     * Drops blocks and coins from the head of both rings once they are more than worldHeight
     * behind the camera; head and tail being equal means the ring is empty.
     */
    private static void trimPassedObstacles() {
        while (brickHead != brickTail && bricks[brickHead].y - cameraY < -worldHeight) {
            ++brickHead;
            if (brickHead >= 120) {
                brickHead -= 120;
            }
        }

        while (coinHead != coinTail && coins[coinHead].y - cameraY < -worldHeight) {
            ++coinHead;
            if (coinHead >= 30) {
                coinHead -= 30;
            }
        }
    }

    // steps the timed block stages and the moving blocks
    private static void advanceObstacles(int dt) {
        int index;
        for (int i = brickHead; i < brickTail + 120
                && (index = brickHead < brickTail ? i : i < 120 ? i : i - 120) != brickTail; i++) {
            // Flags from 134217728 up to below 536870912 are the three timed stages 0x8000000,
            // 0x10000000 and 0x20000000.
            if (bricks[index].flags >= 134217728 && bricks[index].flags < 536870912 && gameTime - bricks[index].timer > 34) {
                // moves the stage bit up every 34 ticks and keeps the moving bit
                while (gameTime - bricks[index].timer > 34 && bricks[index].flags < 536870912) {
                    int movingBit = bricks[index].flags & 4;
                    // Shifting moves the stage bit to the next stage; bit 4 is cleared before the
                    // shift so it is not moved into bit 8, then put back.
                    bricks[index].flags = (bricks[index].flags & ~4) << 1 | movingBit;
                    bricks[index].timer += 34;
                }
            } else if ((bricks[index].flags & 0x20000000) == 536870912) {
                // Stage 0x20000000 sinks the block by 11 scroll steps per call and turns it into
                // the removed state 1073741824 after three screen heights.
                int step = mulFixed(sinkSpeed, 11);
                bricks[index].y -= step;
                bricks[index].offset += step;
                if (bricks[index].offset > screenHeight * 3 << 11) {
                    bricks[index].flags = 1073741824;
                }
            }

            if ((bricks[index].flags & 4) == 4) {
                bricks[index].x += divFixed(mulFixed(bricks[index].velocity, 11), scaleX);
                // bounces off the track edges
                if (bricks[index].x - (brickWidth >> 1) < 0) {
                    // At the left edge the velocity is forced positive and at the right edge
                    // negative, so a block that overshoots is never sent further out.
                    bricks[index].velocity = -bricks[index].velocity > bricks[index].velocity ? -bricks[index].velocity : bricks[index].velocity;
                } else if (bricks[index].x + (brickWidth >> 1) > worldWidth) {
                    bricks[index].velocity = -bricks[index].velocity < bricks[index].velocity ? -bricks[index].velocity : bricks[index].velocity;
                }
            }

            if ((bricks[index].flags & 0x100) == 256) {
                // Bit 0x100 waits: with no delay it starts as soon as the camera is within 307200,
                // otherwise the timer starts once the block is in view and the offset is the delay
                // in ticks.
                if (bricks[index].offset == 0 && bricks[index].y < cameraY + 307200) {
                    bricks[index].flags = 512;
                    bricks[index].timer = gameTime;
                } else if (bricks[index].timer == 0 && bricks[index].offset > 0 && bricks[index].y - cameraY < worldHeight) {
                    bricks[index].timer = gameTime;
                } else if (bricks[index].timer > 0 && bricks[index].offset > 0 && gameTime - bricks[index].timer > bricks[index].offset) {
                    bricks[index].flags = 512;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x200) == 512) {
                // From 0x200 to 0x8000 each stage lasts 120, 120, 120, 380, 55, 55 and 56 ticks,
                // after which the block is removed.
                if (gameTime - bricks[index].timer > 120) {
                    bricks[index].flags = 1024;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x400) == 1024) {
                if (gameTime - bricks[index].timer > 120) {
                    bricks[index].flags = 2048;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x800) == 2048) {
                if (gameTime - bricks[index].timer > 120) {
                    bricks[index].flags = 4096;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x1000) == 4096) {
                if (gameTime - bricks[index].timer > 380) {
                    bricks[index].flags = 8192;
                    bricks[index].timer = gameTime;
                    // the roll only advances the random sequence
                    if (nextRandom() % 2 == 1) {
                    }
                }
            } else if ((bricks[index].flags & 0x2000) == 8192) {
                if (gameTime - bricks[index].timer > 55) {
                    bricks[index].flags = 16384;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x4000) == 16384) {
                if (gameTime - bricks[index].timer > 55) {
                    bricks[index].flags = 32768;
                    bricks[index].timer = gameTime;
                }
            } else if ((bricks[index].flags & 0x8000) == 32768) {
                if (gameTime - bricks[index].timer > 56) {
                    bricks[index].flags = 1073741824;
                }
            } else if ((bricks[index].flags & 0x10000) == 65536 || (bricks[index].flags & 0x20000) == 131072
                    || (bricks[index].flags & 0x40000) == 262144 || (bricks[index].flags & 0x80000) == 524288) {
                // blocks sliding back and forth along the track
                int range;
                // Bits 0x10000 and 0x20000 slide over 409600, bits 0x40000 and 0x80000 over
                // 266240, matching the offsets given in updateObstacles.
                if ((bricks[index].flags & 0x30000) != 0) {
                    range = 409600;
                } else {
                    range = 266240;
                }

                // 0x10000 and 0x40000 start moving forward once in view; 0x20000 and 0x80000 start
                // moving back once the far end of their range is in view.
                if ((bricks[index].flags & 0x50000) != 0 && bricks[index].velocity == 0 && bricks[index].y - cameraY < worldHeight) {
                    bricks[index].velocity = 1;
                }

                if ((bricks[index].flags & 0xa0000) != 0 && bricks[index].velocity == 0 && bricks[index].y - cameraY - range < worldHeight) {
                    bricks[index].velocity = -1;
                }

                int newOffset;
                // Past the range the velocity turns and the excess is mirrored: range 409600 and
                // offset 410000 give 409200.
                if ((newOffset = bricks[index].offset + 660 * bricks[index].velocity) > range && bricks[index].velocity > 0) {
                    bricks[index].velocity = 0 - bricks[index].velocity;
                    newOffset = (range << 1) - newOffset;
                }

                // This tests the old offset, so a block reflects one step after going below zero;
                // -660 becomes 660.
                if (bricks[index].offset < 0 && bricks[index].velocity < 0) {
                    bricks[index].velocity = 0 - bricks[index].velocity;
                    newOffset = 0 - newOffset;
                }

                // y moves by the change in offset, so the block keeps its place relative to the
                // start of its slide.
                bricks[index].y += newOffset - bricks[index].offset;
                bricks[index].offset = newOffset;
                if (bricks[index].y - cameraY < 0) {
                    bricks[index].flags = 1073741824;
                }
            }

            // 0x200000 blocks with offset 1 to 3 advance one frame for every 81 timer units, 11
            // units per call, and stop at 4.
            if ((bricks[index].flags & 0x200000) != 0 && bricks[index].offset > 0 && bricks[index].offset < 4) {
                bricks[index].timer += 11;
                while (bricks[index].timer > 81) {
                    bricks[index].timer -= 81;
                    bricks[index].offset++;
                }
            }
        }
    }

    private static void drawObjects() {
        // Width left for the two stretched middles after the fixed caps of 11, 15 and 12 pixels; a
        // negative remainder is kept as overflow and moves the right cap left.
        int stretch = (brickScreenWidth >> 11) - 11 - 15 - 12;
        int overflow = 0;
        if (stretch < 0) {
            overflow = stretch;
            stretch = 0;
        }

        int segment = stretch - (stretch >> 1);
        int index;
        for (int i = brickHead; i < brickTail + 120
                && (index = brickHead < brickTail ? i : i < 120 ? i : i - 120) != brickTail; i++) {
            if (toScreenY(bricks[index].y - cameraY) >= -33) {
                // Blocks with none of the 0xfff01 bits are drawn here; others go to drawObstacle.
                // Bit 2 blocks are drawn only when stageType is 3.
                if ((bricks[index].flags & 0xfff01) == 0 && ((bricks[index].flags & 2) != 2 || stageType == 3)) {
                    if ((bricks[index].flags & 0x8000000) == 134217728) {
                        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
                        int top = toScreenY(bricks[index].y - cameraY);
                        drawImage(themeSprite(529), left, top, 20, 0);
                        int right = toScreenX(bricks[index].x) + (brickScreenWidth >> 11 >> 1);
                        drawImage(themeSprite(530), right + overflow, top, 24, 0);
                    } else if ((bricks[index].flags & 0x10000000) == 268435456) {
                        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
                        int top = toScreenY(bricks[index].y - cameraY);
                        drawImage(themeSprite(531), left, top, 20, 0);
                        int right = toScreenX(bricks[index].x) + (brickScreenWidth >> 11 >> 1);
                        drawImage(themeSprite(532), right + overflow, top, 24, 0);
                    } else if ((bricks[index].flags & 0x20000000) == 536870912) {
                        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
                        int top = toScreenY(bricks[index].y - cameraY);
                        drawImage(themeSprite(533), left, top, 20, 0);
                        int right = toScreenX(bricks[index].x) + (brickScreenWidth >> 11 >> 1);
                        drawImage(themeSprite(534), right + overflow, top, 24, 0);
                    } else if ((bricks[index].flags & 0x4000000) == 67108864) {
                        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
                        int top = toScreenY(bricks[index].y - cameraY);
                        drawImage(themeSprite(524), left, top, 20, 0);
                        left += 11;
                        drawRepeatedSprite(themeSprite(525), left, top, segment);
                        int middle = left + segment;
                        drawImage(themeSprite(526), middle, top, 20, 0);
                        middle += 12;
                        drawRepeatedSprite(themeSprite(527), middle, top, segment);
                        drawImage(themeSprite(528), middle + segment + overflow, top, 20, 0);
                    } else if ((bricks[index].flags & 2) == 2 && stageType == 3) {
                        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
                        int top = toScreenY(bricks[index].y - cameraY);
                        drawImage(987, left, top, 20, 0);
                        left += 7;
                        drawRepeatedSprite(988, left, top, segment);
                        int middle = left + segment;
                        drawImage(989, middle, top, 20, 0);
                        middle += 12;
                        drawRepeatedSprite(990, middle, top, segment);
                        drawImage(991, middle + segment + overflow, top, 20, 0);
                    }
                } else {
                    drawObstacle(index);
                }
            }
        }

        // items on the blocks, drawn from the farthest block back
        int itemIndex;
        // Items are drawn after all blocks so no block covers them.
        for (int i = (brickTail - 1 + 120) % 120; i >= brickHead - 120
                && (itemIndex = brickHead >= brickTail && i < 0 ? i + 120 : i) != brickHead - 1
                && itemIndex != 120; i--) {
            if ((bricks[itemIndex].flags & 0x10) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY);
                if (stageType == 1) {
                    drawImage(956, itemX, itemY, 33, 0);
                } else {
                    drawImage(themeSprite(573), itemX, itemY, 33, 0);
                }
            }

            if ((bricks[itemIndex].flags & 0x20) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY);
                drawImage(themeSprite(583), itemX, itemY, 33, 0);
            }

            // Bits 8 and 0x40 share one spot, and 8 wins when both are set.
            if ((bricks[itemIndex].flags & 8) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY) + 3;
                drawImage(themeSprite(568), itemX, itemY, 33, 0);
            } else if ((bricks[itemIndex].flags & 0x40) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY) + 3;
                drawImage(themeSprite(569), itemX, itemY, 33, 0);
            }

            if ((bricks[itemIndex].flags & 0x80) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY);
                drawImage(themeSprite(587), itemX, itemY, 33, 0);
            }

            if ((bricks[itemIndex].flags & 0x100000) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x + bricks[itemIndex].offset);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY);
                if (stageType == 1) {
                    drawImage(957, itemX, itemY, 33, 0);
                } else {
                    drawImage(themeSprite(591), itemX, itemY, 33, 0);
                }
            }

            if ((bricks[itemIndex].flags & 0x200000) != 0) {
                int itemX = toScreenX(bricks[itemIndex].x);
                int itemY = toScreenY(bricks[itemIndex].y - cameraY) + 1;
                // Offset 1 to 3 is the animation frame of a 0x200000 block.
                if (bricks[itemIndex].offset == 1) {
                    drawImage(themeSprite(570), itemX, itemY, 33, 0);
                } else if (bricks[itemIndex].offset == 3) {
                    drawImage(themeSprite(572), itemX, itemY, 33, 0);
                } else {
                    drawImage(themeSprite(571), itemX, itemY, 33, 0);
                }
            }

            if ((bricks[itemIndex].flags & 0x400000) != 0) {
                drawImage(1233, toScreenX(bricks[itemIndex].x), toScreenY(bricks[itemIndex].y - cameraY), 33, 0);
            }
        }
    }

    // draws a block from a left cap, a repeated middle and a right cap picked by its state
    private static void drawObstacle(int index) {
        int blockWidth = brickScreenWidth >> 11;
        int leftSprite = 24;
        int middleSprite = 25;
        int rightSprite = 26;
        // Checks run from the top so a block with several bits takes the first match; plain blocks
        // keep sprites 24 to 26.
        if ((bricks[index].flags & 5) == 5) {
            leftSprite = 535;
            middleSprite = 536;
            rightSprite = 537;
        } else if ((bricks[index].flags & 2) == 2) {
            leftSprite = 538;
            middleSprite = 539;
            rightSprite = 540;
        } else if ((bricks[index].flags & 0x100) == 256) {
            leftSprite = 544;
            middleSprite = 545;
            rightSprite = 546;
        } else if ((bricks[index].flags & 0x200) == 512) {
            leftSprite = 547;
            middleSprite = 548;
            rightSprite = 549;
        } else if ((bricks[index].flags & 0x400) == 1024) {
            leftSprite = 550;
            middleSprite = 551;
            rightSprite = 552;
        } else if ((bricks[index].flags & 0x800) == 2048) {
            leftSprite = 553;
            middleSprite = 554;
            rightSprite = 555;
        } else if ((bricks[index].flags & 0x1000) == 4096) {
            leftSprite = 556;
            middleSprite = 557;
            rightSprite = 558;
        } else if ((bricks[index].flags & 0x2000) == 8192) {
            leftSprite = 559;
            middleSprite = 560;
            rightSprite = 561;
        } else if ((bricks[index].flags & 0x4000) == 16384) {
            leftSprite = 562;
            middleSprite = 563;
            rightSprite = 564;
        } else if ((bricks[index].flags & 0x8000) == 32768) {
            leftSprite = 565;
            middleSprite = 566;
            rightSprite = 567;
        } else if ((bricks[index].flags & 0x10000) == 65536 || (bricks[index].flags & 0x20000) == 131072
                || (bricks[index].flags & 0x40000) == 262144 || (bricks[index].flags & 0x80000) == 524288) {
            leftSprite = 541;
            middleSprite = 542;
            rightSprite = 543;
        }

        // If the caps are wider than the block, the middle is left out and the right cap is moved
        // left to overlap.
        int stretch = blockWidth - getImageWidth(themeSprite(leftSprite)) - getImageWidth(themeSprite(rightSprite));
        int overflow = 0;
        if (stretch < 0) {
            overflow = stretch;
            stretch = 0;
        }

        int left = toScreenX(bricks[index].x) - (brickScreenWidth >> 11 >> 1);
        int top = toScreenY(bricks[index].y - cameraY);
        drawImage(themeSprite(leftSprite), left, top, 20, 0);
        int middle = left + getImageWidth(themeSprite(leftSprite));
        drawRepeatedSprite(themeSprite(middleSprite), middle, top, stretch);
        drawImage(themeSprite(rightSprite), middle + (stretch + overflow), top, 20, 0);
    }

    // tiles a sprite over the given width; the last partial tile is clipped
    private static void drawRepeatedSprite(int spriteId, int startX, int startY, int totalWidth) {
        int frameWidth = getImageWidth(spriteId);
        int frameHeight = getImageHeight(spriteId);
        // Whole tiles first; the rest, less than one frame width, is drawn through a clip so it is
        // cut off.
        if (totalWidth >= frameWidth) {
            int tileCount = totalWidth / frameWidth;
            for (int i = 0; i < tileCount; i++) {
                drawImage(themeSprite(spriteId), startX, startY, 20, 0);
                startX += frameWidth;
                totalWidth -= frameWidth;
            }
        }

        if (totalWidth > 0) {
            int left = startX - anchorOffsetX(20, totalWidth);
            int top = startY - anchorOffsetY(20, frameHeight);
            // The remainder is skipped when it is fully off screen.
            if (left < screenWidth && top < screenHeight && left + totalWidth >= 0 && top + frameHeight >= 0) {
                int clipLeft = left;
                int clipTop = top;
                int clipRight = left + totalWidth;
                int clipBottom = top + frameHeight;
                // The clip is the overlap of the remainder with the current clip, so drawing never
                // leaks past it.
                if (clipLeft < clipX) {
                    clipLeft = clipX;
                }

                if (clipTop < clipY) {
                    clipTop = clipY;
                }

                if (clipRight > clipWidth + clipX) {
                    clipRight = clipWidth + clipX;
                }

                if (clipBottom > clipHeight + clipY) {
                    clipBottom = clipHeight + clipY;
                }

                screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawImage(spriteId, left, top, 0, 0);
                // The saved clip is restored afterwards.
                applyClip();
            }
        }
    }

    /**
     * spentShot -1 means no shot is waiting to be removed.
     */
    private static void resetShots() {
        shotCount = 0;
        shotAge = 0;
        spentShot = -1;
    }

    // draws the shots, then removes the one marked for removal and updates the coin it hit
    private static void drawShots() {
        for (int i = 0; i < shotCount; ++i) {
            int shotX = toScreenX(shots[i].x);
            int shotY = toScreenY(shots[i].y - cameraY);
            if (stageType == 4 && shots[i].vx > 819200) {
                drawImage(1232, shotX, shotY, 3, 0);
            } else if (stageType == 4 && shots[i].vx < -819200) {
                drawImage(1231, shotX, shotY, 3, 0);
            } else {
                drawImage(themeSprite(626), shotX, shotY, 3, 0);
            }
        }

        if (spentShot != -1) {
            // Fields are copied down one slot rather than references, so each array slot keeps its
            // own Shot object.
            for (int i = spentShot; i < shotCount - 1; i++) {
                shots[i].x = shots[i + 1].x;
                shots[i].y = shots[i + 1].y;
                shots[i].vx = shots[i + 1].vx;
                shots[i].vy = shots[i + 1].vy;
            }

            --shotCount;
            spentShot = -1;
            // The coin that the removed shot hit changes type: 11 becomes 31, 22 and 26 use up
            // one respawn or reset while any are left, and all others become 32.
            if (coins[hitCoinIndex].kind == 11) {
                coins[hitCoinIndex].kind = 31;
            } else if (coins[hitCoinIndex].kind == 22 && coins[hitCoinIndex].lastOffsetY > 0) {
                --coins[hitCoinIndex].lastOffsetY;
                coins[hitCoinIndex].timer = 1;
            } else if (coins[hitCoinIndex].kind == 26 && coins[hitCoinIndex].lastOffsetX > 0) {
                --coins[hitCoinIndex].lastOffsetX;
                coins[hitCoinIndex].phaseA = 0;
            } else {
                coins[hitCoinIndex].kind = 32;
            }

            // Cleared so the next removal must set a coin again.
            hitCoinIndex = -1;
        }
    }

    private static void drawMenuScreen(int screen) {
        // Plain screens are drawn as screen 1024, which every later branch excludes, so only the
        // background, message, overlay and arrows apply.
        if (isPlainScreen(screen)) {
            screen = 1024;
        }
        screenGraphics.setColor(16052202);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if ((screen == 0 || screen == 1 || screen == 14 || screen == 5 || screen == 6 || screen == 13) && !confirmDialogOpen
                && !inGame) {
            if (screen == 0) {
                drawImage(502, screenWidth >> 4, 18, 20, 0);
                drawImage(503, screenWidth - (screenWidth >> 1), (screenHeight >> 2) + 23, 24, 0);
                drawImage(504, 16, (screenHeight >> 1) - (screenHeight >> 3) + 16, 20, 0);
                drawImage(505, (screenWidth >> 3) + (screenWidth >> 3) + 28,
                        (screenHeight >> 1) - (screenHeight >> 3) + (screenHeight >> 3), 20, 0);
                drawImage(506, screenWidth - (screenWidth >> 1),
                        (screenHeight >> 1) - (screenHeight >> 3) + (screenHeight >> 3) + (screenHeight >> 3), 24, 0);
            } else {
                drawImage(502, screenWidth >> 4, 9, 20, 0);
                drawImage(502, screenWidth - ((screenWidth >> 4) + (screenWidth >> 5)), 0, 24, 0);
                drawImage(503, screenWidth - (screenWidth >> 5), 59, 24, 0);
                drawImage(506, screenWidth - (screenWidth >> 3), 29, 24, 0);
            }
        }
        if (screen != 1024 && (getScreenType(screen) == 1 || getScreenType(screen) == 4 || screen == 15 || screen == 10
                || screen == 11 || screen == 12 || screen == 7) && !confirmDialogOpen && !inGame) {
            drawImage(502, screenWidth - ((screenWidth >> 4) + (screenWidth >> 5)), 0, 24, 0);
            drawImage(503, screenWidth - (screenWidth >> 5), 59, 24, 0);
            drawImage(506, screenWidth - (screenWidth >> 3), 29, 24, 0);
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
            drawImage(22, 0, titleY, 20, 0);
            if (screen != 0 && screen != 15) {
                screenGraphics.setColor(0);
                // The screen number, offset by 2509, picks an entry in shortTable whose successor,
                // offset by 2417, gives the index of the title text.
                short entry = shortTable[screen + 2509];
                String title = texts[shortTable[2417 + (entry + 1)]];
                drawText(3, title.toLowerCase(), screenWidth - 54, 52, 24);
            }
        }
        if (screen != 1024 && (getScreenType(screen) == 1 || getScreenType(screen) == 4 || screen == 11 || screen == 12
                || screen == 7 || screen == 15)) {
            screenGraphics.setColor(0);
            // scroll position is kept in 22.10 fixed point
            drawText(boxFont, textX, textY, textScroll >> 10);
            drawTextBoxArrows();
        }
        if (confirmDialogOpen) {
            screenGraphics.setColor(0);
            int lineHeight = fontHeight(3);
            drawText(3, promptText.toLowerCase(), screenWidth >> 1, lineHeight + 59 + 8, 17);
        }
        if (screen == 15) {
            String line = replacePlaceholder(texts[92], scoreNames[0], 1).toLowerCase();
            screenGraphics.setColor(0);
            drawText(3, line, screenWidth >> 1, 163, 17);
        }
        // The trailing screen == 0 test narrows this to the title screen alone.
        if ((screen == 0 || screen == 1 || screen == 14 || screen == 5 || screen == 6 || screen == 13) && !confirmDialogOpen
                && !inGame && screen == 0) {
            drawObjects();
            drawPlayer();
            drawCoins();
        }
        if (!confirmDialogOpen) {
            if (canScrollUp()) {
                drawImage(12, screenWidth >> 1, upArrowPosition(false, screen), upArrowPosition(true, screen), 0);
            }
            if (showDownArrow(screen)) {
                drawImage(11, screenWidth >> 1, downArrowPosition(false, screen), downArrowPosition(true, screen), 0);
            }
        }
    }

    private static boolean showDownArrow(int screen) {
        if (screen == 0) {
            // The title screen needs both overflowing content and a menu able to scroll; screen 15
            // needs only overflow.
            if (accumulator > viewY + viewHeight && canScrollDown()) {
                return true;
            }
            return false;
        }
        if (screen == 15) {
            if (accumulator > viewY + viewHeight) {
                return true;
            }
            return false;
        }
        return canScrollDown();
    }

    /** Returns the y position of the up arrow, or its anchor when {@code wantAnchor} is set. */
    private static int upArrowPosition(boolean wantAnchor, int screen) {
        if (screen == 1) {
            fontHeight(3);
        }
        int y;
        int anchor;
        if (screen == 1) {
            y = viewY - fontHeight(3);
            anchor = 33;
        } else {
            y = screenHeight >> 5;
            anchor = 17;
        }
        // Text box screens place the up arrow just above the box, overriding the values above; the
        // anchor keeps its earlier value.
        if (screen == 14 || screen == 15 || screen == 11 || screen == 12) {
            y = boxY - 1;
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
        int y = viewY + viewHeight + 2;
        if (getScreenType(screen) == 1 || getScreenType(screen) == 4 || screen == 14 || screen == 15 || screen == 7
                || screen == 3 || screen == 11 || screen == 12) {
            y = boxY + boxHeight + 1;
        }
        if (wantAnchor) {
            return 17;
        }
        return y;
    }

    private static void drawTextBoxArrows() {
        // The screen in effect is the top of the menu stack when that stack is active and
        // non-empty, and 0 otherwise; plain screens get no text box arrows.
        if (!isPlainScreen(gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0)) {
            int x;
            // The arrows sit at the right edge of the centred text box but never within 21 pixels
            // of the screen's right edge.
            if ((x = (screenWidth >> 1) + (boxWidth >> 1)) >= screenWidth - 21) {
                x = screenWidth - 21 - 1;
            }
            int upY = boxY - 1;
            int downY = boxY + boxHeight + 1;
            // Screen 15 lifts the up arrow by two thirds of a line, the same shift upArrowPosition
            // applies, so drawing and tap tests agree.
            if ((gameDataLoaded && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 15) {
                upY -= (fontHeight(3) << 1) / 3;
            }
            screenGraphics.setColor(16763955);
            if (textScroll > 0) {
                drawImage(12, x, upY, 33, 0);
            }
            // The down arrow shows only while the scroll is short of the last line offset, scaled
            // by 1024 into the same fixed point as textScroll; with no lines it never shows.
            if (lineCount > 0 && textScroll < lineTops[lineCount - 1] << 10) {
                drawImage(11, x, downY, 17, 0);
            }
        }
    }

    private static void drawScoreScreen() {
        int buttonH = getElementHeightById(1004);
        int y = 0;
        if (resultOffset != 0) {
            y = 0 + computeOffset(resultOffset);
        }
        // The layout starts one and a quarter large font lines down, plus any result offset, then
        // leaves 74 pixels for the sprite.
        y = y + (fontHeight(4) + (fontHeight(4) >> 2));
        drawImage(23, screenWidth >> 1, y, 17, 0);
        y += 74;
        if (score >= 0 && drawLabelValue(texts[103], score, y)) {
            y += fontHeight(4);
        }
        y = y + ((buttonH >> 1) + 8);
        int best;
        // The best shown is the top stored score unless it is zero or less or below the current
        // score; a negative result hides the line.
        if ((best = scoreValues[0]) <= 0 || best < score) {
            best = score;
        }
        if (best >= 0) {
            drawLabelValue(texts[104], best, y);
        }
        if (!outOfStage) {
            drawObjects();
            drawPlayer();
            drawCoins();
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
            screenGraphics.setColor(0);
            drawText(3, labelText, (screenWidth >> 1) - labelWidth / 2, y, 20);
            drawText(4, valueText, (screenWidth >> 1) - valueWidth / 2, y + fontHeight(4), 20);
            return true;
        }
        screenGraphics.setColor(0);
        drawText(3, labelText, x, y, 20);
        drawText(4, valueText, x + labelWidth, y, 20);
        return false;
    }

    private static void finishGame() {
        closeAccelerometer();
        gameRunning = false;
        // A finished game returns at once unless the turn was skipped, so results and stats are
        // not recorded twice.
        if (outOfStage && !turnSkipped) {
            return;
        }
        outOfStage = true;
        resetKeyQueue();
        initTimer();
        waitForPaint();
        resetElements();
        if (!multiMode) {
            // Stats are updated in this order: best of slot 12 into slot 11, game count, duration
            // in seconds from the millisecond clock, total and longest time, last score and total
            // score.
            if (stats[12] > stats[11]) {
                stats[11] = stats[12];
            }
            stats[0]++;
            stats[3] = (gameTime - gameStartTime) / 1000;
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
                waitForPaint();
                pressed = true;
                String name = readTextInput(texts[86].toLowerCase(), defaultName(), 102, 8, 0);
                // The name is stored only for player slots 0 to 7, matching the eight names
                // written below.
                if (currentPlayer >= 0 && currentPlayer < 8) {
                    nameSlots[currentPlayer] = name;
                }
                pressed = false;
                addScore(1, defaultName(), score, 0, 0, "");
                // The record holds the last player index, the current player and then eight UTF
                // names; all eight must be non-null for writeUTF to succeed. Any failure is
                // ignored and the save is skipped.
                try {
                    byteOut = new ByteArrayOutputStream();
                    (dataOut = new DataOutputStream(byteOut)).writeInt(lastPlayerIndex);
                    dataOut.writeInt(currentPlayer);
                    for (int i = 0; i < 8; i++) {
                        dataOut.writeUTF(nameSlots[i]);
                    }
                    byte[] data = byteOut.toByteArray();
                    byteOut = null;
                    dataOut = null;
                    writeRecordStore("multi", data);
                } catch (Exception e) {}
                // After the last player's turn screen 31 opens; otherwise the next turn's menu and
                // score list are built.
                if (currentPlayer == lastPlayerIndex) {
                    onElementClicked(31);
                } else {
                    buildMultiMenu();
                    waitForPaint();
                    y += 56;
                    drawMultiScores(21, y);
                }
            } else {
                buildMultiMenu();
            }
            waitForPaint();
            return;
        }
        // A new record is a score above any of the ten stored scores of table 0; a name is asked
        // for only when none is stored yet.
        boolean newRecord = scoreRank(0, score) != -1;
        if (newRecord) {
            resultsShown = false;
            waitForPaint();
            pressed = true;
            if (playerName.equals("")) {
                playerName = readTextInput(texts[86].toLowerCase(), playerName, 102, 8, 0);
                savePlayer();
            }
            addScore(0, playerName, score, 0, 0, "");
            pressed = false;
            waitForPaint();
        }
        buildEndMenu();
        resultsShown = true;
        setNavigationEnabled(true);
        wrapNavigation = true;
    }

    private static void showEndMenu() {
        resetElements();
        if (multiMode) {
            buildMultiMenu();
            return;
        }
        buildEndMenu();
        resultsShown = true;
        setNavigationEnabled(true);
    }

    private static void buildEndMenu() {
        fontHeight(3);
        setViewport(0, 0, screenWidth, screenHeight);
        int rowHeight;
        int y = 74 + (fontHeight(4) + (fontHeight(4) >> 2))
                + ((((rowHeight = fontHeight(3) + (screenWidth >> 5)) > 40 ? rowHeight : 40) >> 1) + 8 << 1);
        addButton(1007, texts[86].toLowerCase(), 17, 17, 0, y);
        y += 48;
        // The gap is a quarter of the height left after two 48 pixel rows; a negative gap packs
        // the buttons closer together.
        int gap = (screenHeight - y - 96) >> 2;
        int firstBottom = getElementYById(1007) + buttonHeight();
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
        // borderWidth is shifted right by 11, so it appears to be kept in a scale 2048 times larger
        // than pixels.
        int border = borderWidth >> 11;
        addButton(1004, texts[84], 5, 17, screenWidth - (screenWidth >> 2) - (border >> 1) - (screenWidth >> 4),
                thirdY);
    }

    private static int buildMultiMenu() {
        fontHeight(3);
        int top = 8 + (screenHeight >> 10);
        int selected = -1;
        setViewport(0, 0, screenWidth, screenHeight);
        setNavigationEnabled(true);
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
                String label = replacePlaceholder(texts[73], texts[i + 51], 1);
                String withLabel = new StringBuffer().append(text).append(label).append("\n").toString();
                int games;
                // With no games played the divisor is 1, so averages show raw totals rather than
                // dividing by zero.
                if ((games = stats[0]) == 0) {
                    games = 1;
                }
                String value;
                // Index 13 shows slot 10 averaged per game and index 5 the score total per game;
                // indexes 2 to 4 are seconds shown as time.
                if (i == 13) {
                    value = new StringBuffer().append("").append(stats[10] / games).toString();
                } else if (i == 5) {
                    value = new StringBuffer().append("").append(stats[i] / games).toString();
                } else if (i != 3 && i != 4 && i != 2) {
                    value = new StringBuffer().append("").append(stats[i]).toString();
                } else {
                    value = formatTime(stats[i]);
                }
                String valueLine = replacePlaceholder(texts[74], value, 1);
                text = new StringBuffer().append(withLabel).append(valueLine).append("\n").toString();
            }
        } else {
            for (int i = 0; i < 20; i++) {
                String label = replacePlaceholder(texts[72], texts[i + 51], 1);
                int games;
                if ((games = stats[0]) == 0) {
                    games = 1;
                }
                String value;
                if (i == 13) {
                    value = new StringBuffer().append("").append(stats[10] / games).toString();
                } else if (i == 5) {
                    value = new StringBuffer().append("").append(stats[i] / games).toString();
                } else if (i != 3 && i != 4 && i != 2) {
                    value = new StringBuffer().append("").append(stats[i]).toString();
                } else {
                    value = formatTime(stats[i]);
                }
                String line = replacePlaceholder(label, value, 2);
                text = new StringBuffer().append(text).append(line).append("\n").toString();
            }
        }
        layoutTextBox(3, text, x, y, width, height, 0, 0, 8, true);
        setTextScrollMode(-1, true);
    }

    private static void drawMultiScores(int id, int y) {
        // The side margin is 21 pixels plus the arrow width scaled down by 2048, and applies to
        // both sides.
        int margin = 21 + (borderWidth >> 11);
        scoreRank(1, 0);
        String text = "";
        // This lists players 0 to lastPlayerIndex inclusive from the high score arrays.
        for (int i = 0; i <= lastPlayerIndex; i++) {
            String line = formatScoreLine(i + 1, scoreValues[i], scoreNames[i]);
            text = new StringBuffer().append(text).append(line).toString();
        }
        int headerSpace = fontHeight(4) + (fontHeight(4) >> 2) + (screenHeight >> 6);
        layoutTextBox(3, text, margin, y + 21 + headerSpace, screenWidth - (margin << 1),
                screenHeight - y - 42 - 21 - 21 - headerSpace, 0, 0, 8, true);
        setTextScrollMode(-1, true);
    }

    private static void showHighScores(int id, int x, int y, int width, int height, int color, int align,
            int spacing) {
        scoreRank(0, 0);
        String text = "";
        for (int i = 0; i < 10; i++) {
            String line = formatScoreLine(i + 1, scoreValues[i], scoreNames[i]);
            text = new StringBuffer().append(text).append(line).toString();
        }
        layoutTextBox(3, text, x, y, width, height, 0, 0, 8, true);
        setTextScrollMode(-1, true);
    }

    /** Builds one table line; a score of -1 leaves the score column empty. */
    private static String formatScoreLine(int rank, int points, String name) {
        String rankText = new StringBuffer().append("").append(rank).toString();
        String line = replacePlaceholder(replacePlaceholder(texts[91], rankText, 1), name, 2);
        String scoreText;
        // A score of -1 is shown as a line break, so empty rows carry no points suffix.
        if (points != -1) {
            String suffix = texts[41];
            scoreText = groupThousands(new StringBuffer().append("").append(points).toString(), suffix);
        } else {
            scoreText = "\n";
        }
        return replacePlaceholder(line, scoreText, 3);
    }

    private static void resetProgress() {
        // Flags 6 and 8 are each saved straight after being set; all stats are zeroed and the name
        // is cleared.
        options[6] = 1;
        readSaveFlag();
        options[8] = 1;
        saveOptions();
        currentPlayer = lastPlayerIndex;
        clearMultiplayerState(true);
        if (stats != null) {
            int length = stats.length;
            for (int i = 0; i < length; i++) {
                stats[i] = 0;
            }
        }
        saveStats();
        playerName = "";
        savePlayer();
    }

    private static void startLevel() {
        resetTrack();
        // Coordinates here are scaled by 2048; 122880 is 60 times 2048 and 64 << 11 is 131072.
        addBlock(122880, 64 << 11, 1, 0, 0);
        resetState();
        velocityY = 0;
        activeParticles = 0;
        accelY = bricks[brickHead].x;
        accelX = 0;
        effectTimer = 1105920;
        // Only the last assignment of each position is kept: y is -81920 and x is three quarters
        // of the level length.
        positionY = -163840;
        positionY = -81920;
        effectTimer = 3 * levelLength >> 2;
        facingLeft = false;
        pendingScreenId = 0;
        resetCoins();
        addCoin(532480, 778240, 5);
        cameraY = 0;
    }

    private static void handleScrollArrows(int event, int screen) {
        if (matchesKey(event, 57)) {
            int tapY = pointerY;
            int rowHeight;
            // A row is the font height plus 10, at least 40; for a 14 pixel font the step is 40 +
            // 8 = 48.
            int step = (rowHeight = fontHeight(3) + 10) > 40 ? rowHeight : 40;
            step += 8;
            int upY = upArrowPosition(false, screen);
            int downY = downArrowPosition(false, screen);
            if (getScreenType(screen) == 1 || getScreenType(screen) == 4 || screen == 7) {
                upY = boxY - 1;
            }
            // a tap within 21 pixels of an arrow counts as a hit
            boolean onUp = abs(tapY - upY) <= 21;
            boolean onDown = abs(tapY - downY) <= 21;
            // Menu screens move scrollY by one button row plus an 8 pixel gap, and only if that
            // arrow is shown; text screens scroll the text box, and a down hit returns early.
            if (getScreenType(screen) != 1 && getScreenType(screen) != 4 && screen != 7 && screen != 14 && screen != 15
                    && screen != 11 && screen != 12) {
                if (onUp && canScrollUp()) {
                    scrollY += step;
                }
                if (onDown && showDownArrow(screen)) {
                    scrollY -= step;
                }
            } else {
                if (onUp) {
                    jumpLineOnKey(3);
                }
                if (onDown) {
                    jumpLineOnKey(1);
                    return;
                }
            }
        }
    }

    private static void onScreenEvent(int screen) {
        if (screen == 6) {
            readSaveFlag();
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
        scoreShown = false;
        if (fontHeight(3) > fontHeight(5)) {
            fontHeight(3);
        } else {
            fontHeight(5);
        }
        int width = screenWidth;
        int x = (screenWidth >> 1) - (width >> 1);
        // The panel covers the full width in the bottom 85 pixels; scoreShown stays false until it
        // is set up.
        panelY = screenHeight - 85;
        addChoice(18, 5, true, false, 5, 20, x, panelY, width, 85);
        setWidgetPosition(18, stageType);
        pinItem(18, true);
        hideWidget(18, false);
        scoreShown = true;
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

    private static void updateWorld(int ticks) {

        // While outOfStage is set the world is frozen: shots, camera and phase timers all stay as
        // they are.
        if (outOfStage) {
            return;
        }
        // Every update advances the simulation by the same fixed step of 11, whatever the ticks
        // argument is.
        int step = 11;

        for (int index = 0; index < shotCount; index++) {
            // The shot at spentShot is not integrated here, so its position is left to other
            // code.
            if (index != spentShot) {
                shots[index].x += mulFixed(step, shots[index].vx);
                shots[index].vy += mulFixed(step, shots[index].ay);
                shots[index].y += mulFixed(step, shots[index].vy);
            }
        }
        shotAge += step;
        // Drop shots that left the visible area, compacting the array
        for (int index = shotCount - 1; index >= 0; index--) {
            // A shot is kept only while its y offset from cameraY is between 0 and
            // worldHeight and its x is between 0 and worldWidth.
            if (!(shots[index].y - cameraY <= worldHeight
                    && shots[index].y - cameraY >= 0
                    && shots[index].x <= worldWidth)
                    || shots[index].x < 0) {
                for (int shift = index; shift < shotCount - 1; shift++) {
                    shots[shift].x = shots[shift + 1].x;
                    shots[shift].y = shots[shift + 1].y;
                    shots[shift].vx = shots[shift + 1].vx;
                    shots[shift].vy = shots[shift + 1].vy;
                }
                shotCount--;
            }
        }
        // This branch runs only while bit 0x10000 or bit 0x400 is set and none of the bits in
        // 0xc300 is set. Every other state takes the normal movement path in the else branch.
        if ((playerFlags & 0x10400) != 0 && (playerFlags & 0xc300) == 0) {
            // The vertical speed never falls below minVertSpeed, so falling speed has a fixed cap.
            if ((velocityY += mulFixed(accelY, step)) < minVertSpeed) {
                velocityY = minVertSpeed;
            }
            positionY += mulFixed(velocityY, step);
            if ((playerFlags & 0x10000) != 0 && stateTimer > 1269) {
                finishGame();
            }
            if ((playerFlags & 0x400) != 0) {
                // After 1751 ticks in state 0x400 the game moves to state 0x10000. It also clears
                // the trajectory states 0x80, 0x8 and 0x40000 and bit 0x200000, and puts positionY
                // back on groundLevel.
                if (stateTimer > 1751) {
                    removeFlags(1024);
                    addFlags(65536);
                    removeFlags(128);
                    removeFlags(2097152);
                    removeFlags(8);
                    removeFlags(262144);
                    positionY = groundLevel;
                    resultOffset = 0;
                    return;
                }
                // This setup runs once per entry, because gameRunning stays true until resetWorld or
                // restartLevel clears it.
                if (!gameRunning && !multiMode) {
                    gameRunning = true;
                    closeAccelerometer();
                    buttonsEnabled = false;
                    resultOffset = -983040;
                }
                // Each update scrolls cameraY back by 13200 and raises resultOffset by the same
                // amount, capped at limit below.
                cameraY -= 13200;
                resultOffset += 13200;
                // This converts screenHeight into the same units as resultOffset. The shift by 11 matches
                // the 11-bit scale used elsewhere, where score = cameraY >> 11.
                int limit = divFixed(screenHeight << 11, scaleY);
                if (resultOffset > limit) {
                    resultOffset = limit;
                }
                return;
            }
        } else {
            // Sprites are updated before the player moves, so the collision checks below see their
            // positions for this step.
            advanceObstacles(step);
            if ((velocityY += mulFixed(accelY, step)) < minVertSpeed) {
                velocityY = minVertSpeed;
            }
            // When the player drops below altitude 0 in a free state and nothing was hit, the
            // player has fallen: state 0x400 starts and both buffers are trimmed.
            if ((positionY += mulFixed(velocityY, step)) < 0
                    && ((playerFlags & 0x10c300) == 0 && !(checkCollisions()))) {
                playSound(7, 128, 1);
                incrementStat(16);
                addFlags(1024);
                // This moves the block ring's head past every entry that is already below the
                // camera. The index wraps at the ring size of 120.
                while (brickHead != brickTail && bricks[brickHead].y - cameraY < 0) {
                    if (++brickHead >= 120) {
                        brickHead -= 120;
                    }
                }
                // Coins are kept until they are a full worldHeight below the camera, which is
                // more slack than blocks get. The index wraps at 30.
                while (coinHead != coinTail && coins[coinHead].y - cameraY < -worldHeight) {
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
            if (positionY > groundLevel) {
                drop = positionY - groundLevel;
                cameraY += drop;
                positionY = groundLevel;
                score = cameraY >> 11;
            }
            // States 0x1, 0x2, 0x4 and 0x8 form a chain. Each of the first three moves on to the
            // next after 2048 ticks and changes the vertical acceleration. State 0x8 ends when its
            // trajectory drops below 0.
            if ((playerFlags & 1) != 0 && stateTimer > 2048) {
                removeFlags(1);
                addFlags(2);
                accelY = 0;
            }
            if ((playerFlags & 0x2) != 0 && stateTimer > 2048) {
                removeFlags(2);
                addFlags(4);
                accelY = -884736;
            }
            if ((playerFlags & 0x4) != 0 && stateTimer > 2048) {
                removeFlags(4);
                addFlags(8);
                // The starting tilt lies on the side the player is facing, and the spin speed runs
                // the other way, so the tilt swings back across the player.
                accelY = -gravity;
                fallFacingLeft = facingLeft;
                int offsetX = divFixed(62464, scaleX);
                if (facingLeft) {
                    fallX = positionX + offsetX;
                } else {
                    fallX = positionX - offsetX;
                }
                int offsetY = divFixed(-83968, scaleY);
                fallY = positionY - offsetY;
                fallVelocityY = velocityY;
                fallAccelY = -3686400;
                fallFacingLeft = facingLeft;
                if (!facingLeft) {
                    fallVelocityX = -46080;
                    fallAccelX = 46080;
                } else {
                    fallVelocityX = 46080;
                    fallAccelX = -46080;
                }
            }
            if ((playerFlags & 0x8) != 0) {
                // The trajectory's fall speed is capped at -614400, just as minVertSpeed caps the
                // player's.
                if ((fallVelocityY += mulFixed(fallAccelY, step)) < -614400) {
                    fallVelocityY = -614400;
                }
                // Subtracting drop keeps the trajectory fixed in world space while the camera
                // scrolls up.
                if ((fallY += mulFixed(fallVelocityY, step) - drop) < 0) {
                    removeFlags(8);
                }
                fallVelocityX += mulFixed(fallAccelX, step);
                fallX += mulFixed(fallVelocityX, step);
            }
            // States 0x10, 0x20 and 0x40 follow the same chain pattern as states 1, 2 and 4. Their
            // thresholds come from cloudSpawnStart, birdSpawnStart and sunSpawnStart, and the
            // chain ends in trajectory state 0x80.
            if ((playerFlags & 0x10) != 0 && stateTimer > cloudSpawnStart) {
                removeFlags(16);
                addFlags(32);
                accelY = 0;
            }
            if ((playerFlags & 0x20) != 0 && stateTimer > birdSpawnStart) {
                removeFlags(32);
                addFlags(64);
                accelY = -737280;
            }
            if ((playerFlags & 0x40) != 0 && stateTimer > sunSpawnStart) {
                removeFlags(64);
                addFlags(128);
                accelY = -gravity;
                fallFacingLeft = facingLeft;
                int offsetX = divFixed(14336, scaleX);
                if (facingLeft) {
                    fallX = positionX + offsetX;
                    fallVelocityX = -368640;
                    fallAccelX = 368640;
                } else {
                    fallX = positionX - offsetX;
                    fallVelocityX = 368640;
                    fallAccelX = -368640;
                }
                int offsetY = divFixed(-83968, scaleY);
                fallY = positionY - offsetY;
                fallVelocityY = velocityY + 245760;
                fallAccelY = -3686400;
            }
            if ((playerFlags & 0x80) != 0) {
                if ((fallVelocityY += mulFixed(fallAccelY, step)) < -614400) {
                    fallVelocityY = -614400;
                }
                if ((fallY += mulFixed(fallVelocityY, step) - drop) < 0) {
                    removeFlags(128);
                }
                fallVelocityX += mulFixed(fallAccelX, step);
                fallX += mulFixed(fallVelocityX, step);
            }
            // State 0x40000 uses the same trajectory integration as states 0x8 and 0x80. It is
            // never entered within this method.
            if ((playerFlags & 0x40000) != 0) {
                if ((fallVelocityY += mulFixed(fallAccelY, step)) < -614400) {
                    fallVelocityY = -614400;
                }
                if ((fallY += mulFixed(fallVelocityY, step) - drop) < 0) {
                    removeFlags(262144);
                }
                fallVelocityX += mulFixed(fallAccelX, step);
                fallX += mulFixed(fallVelocityX, step);
            }
            // State 0x1000 becomes 0x2000 once stunTimer passes 8533. State 0x2000 clears
            // itself once stunTimer passes 4096.
            if ((playerFlags & 0x1000) != 0 && stunTimer > 8533) {
                removeFlags(4096);
                addFlags(8192);
            }
            if ((playerFlags & 0x2000) != 0 && stunTimer > 4096) {
                removeFlags(8192);
            }
            if ((playerFlags & 0x100) != 0) {
                // The grab (state 0x100) lasts 409 ticks and then becomes state 0x200.
                if (stateTimer > 409) {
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
                    int dx = grabX - coins[grabbedCoin].x + offset;
                    // The multiplication happens before the division to keep precision in integer
                    // math. It can overflow if dx grows past about 5.2 million, since the product
                    // tops out at 409 * dx.
                    int stepX = stateTimer * dx / 409;
                    positionX = grabX - stepX;
                    int platformY = coins[grabbedCoin].y - cameraY - (playerHeight >> 1);
                    int dy = grabY - platformY;
                    int stepY = stateTimer * dy / 409;
                    positionY = grabY - stepY;
                }
            }
            if ((playerFlags & 0x4000) != 0) {
                // State 0x4000 runs the same interpolation over 819 ticks. Its vertical part is
                // worked out in screen coordinates into fallTimer instead of positionY.
                if (stateTimer > 819) {
                    removeFlags(16384);
                    addFlags(32768);
                } else {
                    int offset = 16384;
                    if (facingLeft) {
                        offset = -16384;
                    }
                    int dx = grabX - coins[grabbedCoin].x + offset;
                    int stepX = stateTimer * dx / 819;
                    positionX = grabX - stepX;
                    int platformY = toScreenY(coins[grabbedCoin].y - cameraY) - (45 - themeOffset(6)) + 34;
                    int startY = toScreenY(grabY);
                    fallTimer = startY + stateTimer * (platformY - startY) / 819;
                }
            }
            // States 0x8000 and 0x200 hold the player still for 1000 ticks and then end the round.
            if ((playerFlags & 0x8200) != 0) {
                if (stateTimer > 1000) {
                    finishGame();
                    return;
                }
                velocityX = 0;
                velocityY = 0;
            }
        }
    }

    private static boolean checkCollisions() {
        // No collisions are reported while outOfStage is set or while any of the states in 0x18e00 is
        // active.
        if (outOfStage || ((playerFlags & 0x18e00) != 0)) {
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
            int coinX = coins[coinIndex].x;
            int localY = coins[coinIndex].y - cameraY;
            // Type 4 can be grabbed only when none of the states in 0x100177 is active. On a hit
            // it starts state 0x100 and records the grab point for the interpolation in
            // updateWorld.
            if (coins[coinIndex].kind == 4 && (playerFlags & 0x100177) == 0) {
                int left = coinX - divFixed(44032, scaleX) - (hitWidth >> 1);
                int right = coinX + divFixed(44032, scaleX) + (hitWidth >> 1);
                int top = localY - divFixed(44032, scaleY) - playerHeight;
                int bottom = localY + divFixed(44032, scaleY);
                if (positionX >= left && positionX <= right && positionY >= top && positionY <= bottom) {
                    grabX = positionX;
                    grabY = positionY;
                    addFlags(256);
                    incrementStat(19);
                    grabbedCoin = coinIndex;
                    accelX = 0;
                    accelY = 0;
                    velocityX = 0;
                    // Setting velocityY this way lines the vertical speed up with the gap to the
                    // obstacle's centre.
                    velocityY = -(positionY + cameraY + (playerHeight >> 1) - coins[coinIndex].y);
                    clearFlashFlags();
                    playSound(5, 128, 1);
                }
            } else {
                int halfW;
                int halfH;
                switch (coins[coinIndex].kind) {
                    case 5:
                        halfW = divFixed(79872, scaleX);
                        halfH = divFixed(34816, scaleY);
                        localY += divFixed(126976, scaleY);
                        break;
                    case 7:
                        halfW = divFixed(55296, scaleX);
                        halfH = divFixed(50176, scaleY);
                        break;
                    case 8:
                        halfW = divFixed(47104, scaleX);
                        halfH = divFixed(35840, scaleY);
                        break;
                    case 9:
                        halfW = divFixed(37888, scaleX);
                        halfH = divFixed(50176, scaleY);
                        break;
                    case 10:
                        halfW = divFixed(82944, scaleX);
                        halfH = divFixed(47104, scaleY);
                        break;
                    case 11:
                    case 30:
                        halfW = divFixed(86016, scaleX);
                        halfH = divFixed(62464, scaleY);
                        break;
                    case 22:
                        halfW = divFixed(67584, scaleX);
                        halfH = divFixed(92160, scaleY);
                        break;
                    case 26:
                        halfW = divFixed(93184, scaleX);
                        halfH = divFixed(31744, scaleY);
                        localY += halfH;
                        break;
                    default:
                        continue;
                }
                // The hit box is shrunk by 1/16 of its size so that touching the edge does not
                // count. For example, a halfW of 1600 gives 1600 - 100 = 1500.
                int boxW = halfW - (halfW >> 4);
                int boxH = halfH - (halfH >> 4);
                if (overlapsPlayer(coinX, localY, boxW << 1, boxH << 1)) {
                    boolean firstHit = false;
                    // hitCoinIndex makes sure each obstacle is counted only once per contact,
                    // until a different obstacle is hit.
                    if (hitCoinIndex != coinIndex) {
                        hitCoinIndex = coinIndex;
                        firstHit = true;
                    }
                    if (coins[coinIndex].kind != 11 && firstHit) {
                        clearFlashFlags();
                        if (coins[coinIndex].kind != 5) {
                            incrementStat(6);
                            if (stageType == 1) {}
                        } else {
                            incrementStat(8);
                        }
                    }
                } else if ((playerFlags & 0x70) != 0) {
                    int reach = boxH + divFixed(77824, scaleY);
                    if (positionX >= coinX - boxW && positionX <= coinX + boxW
                            && positionY >= localY - reach - (playerHeight >> 1)
                            && positionY <= localY + reach - (playerHeight >> 1)
                            && coins[coinIndex].speed >= 0) {
                        coins[coinIndex].kind = 32;
                        clearFlashFlags();
                    }
                } else if ((playerFlags & 0x100007) == 0) {
                    // Type 5 uses a larger box measured from its original position, which undoes
                    // the shift applied in its case above.
                    if (coins[coinIndex].kind == 5) {
                        localY = coins[coinIndex].y - cameraY;
                        boxW = divFixed(82944, scaleX);
                        boxH = divFixed(126976, scaleY);
                    }
                    int reach = boxW + (hitWidth >> 1);
                    if (positionX >= coinX - reach && positionX <= coinX + reach
                            && positionY >= localY - boxH - (playerHeight >> 1)
                            && positionY <= localY + boxH - (playerHeight >> 1)
                            && coins[coinIndex].speed >= 0) {
                        // Coming up from below or at rest either bounces off (state 0x800, with
                        // the direction reversed) or grabs a type 5 (state 0x4000). Falling onto
                        // the obstacle instead knocks it away and throws the player upward.
                        if (velocityY >= 0 && (playerFlags & 0x3000) == 0) {
                            if (coins[coinIndex].kind != 5) {
                                addFlags(2048);
                                velocityY = 0;
                                accelX = -accelX;
                                clearFlashFlags();
                                incrementStat(17);
                            } else {
                                if ((playerFlags & 0x4000) == 0) {
                                    incrementStat(18);
                                }
                                addFlags(16384);
                                clearFlashFlags();
                                playSound(17, 128, 1);
                                grabX = positionX;
                                grabY = positionY;
                                grabbedCoin = coinIndex;
                                velocityX = 0;
                                velocityY = 0;
                                accelX = 0;
                                accelY = 0;
                            }
                        } else if (velocityY < 0) {
                            coins[coinIndex].speed = -1105920;
                            velocityY = 1433600;
                            clearFlashFlags();
                            if (coins[coinIndex].kind == 5) {
                                incrementStat(9);
                            } else {
                                incrementStat(7);
                            }
                        }
                    } else if (coins[coinIndex].y - cameraY < (worldHeight << 2) - worldHeight >> 1
                            && coins[coinIndex].y - cameraY > 0 && coins[coinIndex].kind != 4 && coins[coinIndex].kind != 32) {
                        if (coins[coinIndex].kind == 5 && !bonusFlash) {
                            bonusFlash = true;
                        }
                        if (coins[coinIndex].kind != 5 && !comboFlash) {
                            comboFlash = true;
                        }
                    }
                }
            }
        }
        // Blocks live in a circular buffer of 120 entries
        int blockIndex;
        // The block ring is walked the same way as the coin ring, but it wraps at 120.
        for (int scan = brickHead; scan < brickTail + 120; scan++) {
            if (brickHead < brickTail) {
                blockIndex = scan;
            } else if (scan < 120) {
                blockIndex = scan;
            } else {
                blockIndex = scan - 120;
            }
            if (blockIndex != brickTail) {
                int blockX = bricks[blockIndex].x;
                int blockY = bricks[blockIndex].y - cameraY;
                int blockFlags = bricks[blockIndex].flags;
                int gapOffset;
                // The landing band starts below the block by the larger of the scaled gap and
                // brickHeight.
                int edgeLow = blockY - (((gapOffset = divFixed(30720, scaleY)) > brickHeight) ? gapOffset : brickHeight);
                int leftEdge = blockX - (brickWidth >> 1) - (hitWidth >> 1);
                int rightEdge = blockX + (brickWidth >> 1) + (hitWidth >> 1);
                if ((blockFlags & 8) != 0) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(17408, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(17408, scaleX) + (hitWidth >> 1);
                    int hitMinY = edgeLow;
                    int hitMaxY = blockY + divFixed(26624, scaleY);
                    if (velocityY < 0 && positionX >= hitMinX && positionX <= hitMaxX
                            && positionY >= hitMinY && positionY <= hitMaxY) {
                        positionY = blockY + divFixed(55296, scaleY);
                        velocityY = boostSpeed;
                        accelY = -gravity;
                        // -9 clears bit 8, so the block cannot be used again. Bit 64 is set at the
                        // same moment.
                        bricks[blockIndex].flags &= -9;
                        bricks[blockIndex].flags |= 64;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 1048576) != 0) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(27648, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(27648, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(43008, scaleY);
                    if (velocityY < 0 && positionX >= hitMinX && positionX <= hitMaxX
                            && positionY >= hitMinY && positionY <= hitMaxY) {
                        positionY = blockY + divFixed(6144, scaleY);
                        velocityY = boostSpeed;
                        accelY = -gravity;
                        bricks[blockIndex].flags &= -1048577;
                        playerFlags |= 131072;
                        comboStep = 4;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 2097152) != 0) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(36864, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(36864, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(36864, scaleY);
                    if (velocityY < 0 && positionX >= hitMinX && positionX <= hitMaxX
                            && positionY >= hitMinY && positionY <= hitMaxY) {
                        positionY = blockY + divFixed(18432, scaleY);
                        velocityY = 2048000;
                        accelY = -gravity;
                        bricks[blockIndex].offset = 1;
                        bricks[blockIndex].timer = 0;
                        playerFlags |= 524288;
                        fallFacingLeft = facingLeft;
                        incrementStat(10);
                        return true;
                    }
                } else if ((blockFlags & 0x400000) != 0 && ((playerFlags & 0x77) == 0)) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(71680, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(71680, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY;
                    int hitMaxY = blockY + divFixed(212992, scaleY);
                    if (positionX >= hitMinX && positionX <= hitMaxX && positionY >= hitMinY && positionY <= hitMaxY) {
                        positionY = blockY;
                        positionX = blockX;
                        velocityY = 0;
                        accelY = 1253376;
                        bricks[blockIndex].timer = 0;
                        addFlags(1048576);
                        // The masks clear bits 0x3000 and 0x10C00 from playerFlags.
                        playerFlags = (playerFlags &= -12289) & -68609;
                        bricks[blockIndex].flags &= -4194305;
                        return true;
                    }
                } else if ((blockFlags & 0x10) != 0 && ((playerFlags & 0x100077) == 0)) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(24576, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(24576, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(73728, scaleY);
                    if (positionX >= hitMinX && positionX <= hitMaxX && positionY >= hitMinY && positionY <= hitMaxY) {
                        velocityY = 1105920;
                        accelY = 1253376;
                        bricks[blockIndex].flags &= -17;
                        addFlags(1);
                        incrementStat(14);
                        return true;
                    }
                } else if ((blockFlags & 32) != 0 && ((playerFlags & 0x100077) == 0)) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(32768, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(32768, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(55296, scaleY);
                    if (positionX >= hitMinX && positionX <= hitMaxX && positionY >= hitMinY && positionY <= hitMaxY) {
                        bricks[blockIndex].flags &= -33;
                        addFlags(16);
                        incrementStat(15);
                        if (velocityY > 0) {
                            // While already rising, accelY is set so that speed rises from velocityY
                            // toward 1228800.
                            accelY = divFixed(1228800 - velocityY, 2730);
                        } else {
                            velocityY = 245760;
                            accelY = 737280;
                        }
                    }
                } else if ((blockFlags & 128) != 0 && ((playerFlags & 1048576) == 0)) {
                    int hitMinX = blockX + bricks[blockIndex].offset - divFixed(36864, scaleX) - (hitWidth >> 1);
                    int hitMaxX = blockX + bricks[blockIndex].offset + divFixed(36864, scaleX) + (hitWidth >> 1);
                    int hitMinY = blockY - playerHeight;
                    int hitMaxY = blockY + divFixed(71680, scaleY);
                    if (positionX >= hitMinX && positionX <= hitMaxX && positionY >= hitMinY && positionY <= hitMaxY) {
                        bricks[blockIndex].flags &= -129;
                        addFlags(4096);
                    }
                }
                // In state 0x20000 (combo bounce), the landing band is moved down so the bounce
                // catches the player sooner.
                if ((playerFlags & 131072) != 0) {
                    int drop = divFixed(28672, scaleY);
                    edgeLow += drop;
                    blockY += drop;
                }
                // Blocks with a value of 67108868 or less can be landed on only while falling, and
                // only inside the band between edgeLow and the block top.
                if (blockFlags <= 67108868 && velocityY < 0 && positionX >= leftEdge && positionX <= rightEdge
                        && positionY >= edgeLow && positionY <= blockY) {
                    if (blockFlags < 67108864) {
                        if ((playerFlags & 131072) != 0) {
                            positionY = blockY - divFixed(20480, scaleY);
                            velocityY = boostSpeed;
                            // Each combo bounce uses up one of the comboStep count of 4 set by the
                            // spring block.
                            comboStep--;
                        } else {
                            positionY = blockY - divFixed(10240, scaleY);
                            velocityY = bounceSpeed;
                            // A block whose value is exactly 2 is replaced by 1073741824 after one
                            // bounce. That value is above the landing limit, so the block cannot
                            // be landed on again.
                            if (blockFlags == 2) {
                                bricks[blockIndex].flags = 1073741824;
                            }
                        }
                        accelY = -gravity;
                        incrementStat(10);
                        return true;
                    }
                    // Blocks between 67108864 and 67108868 bounce nothing. Instead they are
                    // changed to 134217728, keeping only bit 4, and get the current clock as a
                    // timestamp.
                    int keep = bricks[blockIndex].flags & 4;
                    bricks[blockIndex].flags = 134217728 | keep;
                    bricks[blockIndex].timer = gameTime;
                }
            } else {
                // brickTail is one past the newest block, so reaching it ends the walk.
                break;
            }
        }
        return false;
    }

    private static void readSaveFlag() {
        // Only the exact byte value 1 enables continuing. Any other byte turns it off.
        titleVisible = options[6] == 1;
    }

    private static void showHelp() {
        String message;
        // Each call uses up one continue and shows the next message. The fourth call resets the
        // game and turns continuing off.
        if (++tutorialStep == 1) {
            message = new StringBuffer().append(texts[112]).append("\n").append(texts[114]).toString();
        } else if (tutorialStep == 2) {
            message = texts[113];
        } else if (tutorialStep == 3) {
            message = texts[115];
        } else {
            hideDialog();
            titleVisible = false;
            return;
        }
        showDialog(message, 1010, 116, (short) 1);
    }

    private static void resetWorld() {
        resetTrack();
        resetCoins();
        hasWon = false;
        cameraY = 0;
        score = 0;
        pointerHeld = false;
        isFalling = false;
        resetState();
        timeAccumulator = 0;
        resetShots();
        comboFlash = false;
        bonusFlash = false;
        // The mode is read from options[7]. Timed play applies to every mode except 1 and 3, and
        // automatic running to every mode except 1, 3 and 4.
        if ((stageType = options[7]) != 1 && stageType != 3) {
            isTimed = true;
        } else {
            isTimed = false;
        }
        if (stageType != 4 && stageType != 3 && stageType != 1) {
            autoRun = true;
        } else {
            autoRun = false;
        }
        particlesActive = true;
        effectTimer = 0;
        switch (stageType) {
            case 1:
                for (int index = 0; index < 60; index++) {
                    initParticle(index);
                    // Each entry starts at a random height within one screen above cameraY, in
                    // the same scaled units as the camera.
                    int offset = divFixed(nextRandom() % screenHeight << 11, scaleY);
                    particles[index].y = offset + cameraY;
                }
                break;
            case 3:
                activeParticles = 0;
                for (int index = 0; index < activeParticles; index++) {
                    initStar(index);
                    int offset = divFixed(nextRandom() % screenHeight << 11, scaleY);
                    particles[index].y = offset + cameraY;
                }
                break;
            case 4:
                initShootingStar();
                break;
            default:
                particlesActive = false;
                break;
        }
        // The high-score slot and gameStartTime are reset only for a live game with a loaded table.
        if (!multiMode && stats != null) {
            stats[12] = 0;
            gameStartTime = gameTime;
        }
        gameRunning = false;
    }

    private static void restartLevel() {
        resetWorld();
        // outOfStage is cleared only after resetWorld has rebuilt the world, so updateWorld and
        // checkCollisions never run on half-reset state.
        outOfStage = false;
        gameRunning = false;
        resultOffset = 0;
        resetKeyQueue();
        if (stageLoaded) {
            openAccelerometer();
        }
    }

    private static void startStage() {
        shortTable[2547] = 2;
        shortTable[2567] = 2;
        shortTable[2623] = 2;
        exiting = false;
        resetKeyQueue();
        restartLevel();
        // A pending replay hides the score (score -1 skips drawing it in drawHud) and restarts the
        // run. outOfStage is not cleared on that path.
        if (!turnSkipped) {
            outOfStage = false;
        } else {
            score = -1;
            startLevel();
            turnSkipped = false;
        }
        firstFrame = true;
        loadImageGroup(3);
        // stageType is read from options[7]. Each type chooses whether the background scrolls and
        // tiles, which image set to load, and which sprite aliases to read. Types outside 0..4 load
        // only set 3 and leave spriteAliases unchanged.
        if ((stageType = options[7]) == 0) {
            isTimed = true;
            autoRun = true;
        } else if (stageType == 1) {
            isTimed = false;
            autoRun = false;
            loadImageGroup(4);
            int[] pairs;
            int count;
            // The data is stored as flat id, replacement pairs, so a trailing odd value is ignored.
            spriteAliases = new SpriteAlias[count = (pairs = readIntArray(intTable[376], intTable[377], intTable[378], null)).length / 2];
            for (int k = 0; k < count; k++) {
                spriteAliases[k] = new SpriteAlias();
                spriteAliases[k].id = pairs[k << 1];
                spriteAliases[k].replacement = pairs[(k << 1) + 1];
            }
        } else if (stageType == 3) {
            isTimed = false;
            autoRun = false;
            loadImageGroup(5);
            int[] pairs;
            int count;
            // the last 8 values are effect parameters, not aliases
            spriteAliases = new SpriteAlias[count = ((pairs = readIntArray(intTable[379], intTable[380], intTable[381], null)).length - 8) / 2];
            for (int k = 0; k < count; k++) {
                spriteAliases[k] = new SpriteAlias();
                spriteAliases[k].id = pairs[k << 1];
                spriteAliases[k].replacement = pairs[(k << 1) + 1];
            }
            effectParams = new int[8];
            int src = pairs.length - 8;
            for (int k = 0; k < 8; k++) {
                effectParams[k] = pairs[src++];
            }
        } else if (stageType == 2) {
            isTimed = true;
            autoRun = true;
            loadImageGroup(6);
            int[] pairs;
            int count;
            spriteAliases = new SpriteAlias[count = (pairs = readIntArray(intTable[382], intTable[383], intTable[384], null)).length / 2];
            for (int k = 0; k < count; k++) {
                spriteAliases[k] = new SpriteAlias();
                spriteAliases[k].id = pairs[k << 1];
                spriteAliases[k].replacement = pairs[(k << 1) + 1];
            }
        } else if (stageType == 4) {
            isTimed = true;
            autoRun = false;
            loadImageGroup(7);
            int[] pairs;
            int count;
            spriteAliases = new SpriteAlias[count = (pairs = readIntArray(intTable[385], intTable[386], intTable[387], null)).length / 2];
            for (int k = 0; k < count; k++) {
                spriteAliases[k] = new SpriteAlias();
                spriteAliases[k].id = pairs[k << 1];
                spriteAliases[k].replacement = pairs[(k << 1) + 1];
            }
        }
        loadStrings(3);
        if (!soundsLoaded) {
            loadSounds();
        }
        // loadSounds runs here only the first time, when soundStates[0] is not yet positive and
        // options[0] is set.
        if (soundStates[0] <= 0) {
            soundStates[0] = 1;
            if (options[0] != 0) {
                loadSounds();
            }
        }
        coinSpinFrames = readChunk(intTable[97], intTable[98], intTable[99], null);
        // The 72 pattern arrays are packed into one array. Entry 72 holds the total length, so
        // pattern k spans from patternOffsets[k] to patternOffsets[k+1]. Each resource is read
        // twice: once to measure its size and once to copy it.
        patternOffsets = new short[73];
        short patternTotal = 0;
        for (short k = 0; k < 72; k++) {
            // Pattern k occupies the offset triple at 97 + (k+1)*3, because the triple at 97
            // itself is coinSpinFrames.
            short[] data = readShortArray(intTable[97 + (k + 1) * 3], intTable[97 + ((k + 1) * 3 + 1)], intTable[97 + ((k + 1) * 3 + 2)],
                    null);
            patternOffsets[k] = patternTotal;
            patternTotal += data.length;
        }
        patternOffsets[72] = patternTotal;
        patternData = new short[patternTotal];
        for (short k = 0; k < 72; k++) {
            short[] data;
            System.arraycopy(data = readShortArray(intTable[97 + (k + 1) * 3], intTable[97 + ((k + 1) * 3 + 1)], intTable[97 + ((k + 1) * 3 + 2)],
                    null), 0, patternData, patternOffsets[k], data.length);
        }
        objectOffsets = new short[21];
        short objectTotal = 0;
        for (int k = 0; k < 20; k++) {
            // Object groups follow the patterns in the offset table, at triple index k+73. The
            // running total is held in a short, so it overflows past 32767 values.
            short[] data = readShortArray(intTable[97 + (k + 73) * 3], intTable[97 + ((k + 73) * 3 + 1)], intTable[97 + ((k + 73) * 3 + 2)],
                    null);
            objectOffsets[k] = objectTotal;
            objectTotal += data.length;
        }
        objectOffsets[20] = objectTotal;
        objectData = new short[objectTotal];
        objectUsed = new boolean[objectTotal];
        for (int k = 0; k < 20; k++) {
            short[] data;
            System.arraycopy(data = readShortArray(intTable[97 + (k + 73) * 3], intTable[97 + ((k + 73) * 3 + 1)],
                    intTable[97 + ((k + 73) * 3 + 2)], null), 0, objectData, objectOffsets[k], data.length);
            // objectUsed is freshly allocated and already all false; this loop also covers only
            // the first 20 entries.
            objectUsed[k] = false;
        }
        resetItemUsage();
        pendingScreenId = 0;
    }

    private static void endStage() {
        shortTable[2547] = 0;
        shortTable[2567] = 0;
        shortTable[2623] = 0;
        if (soundsLoaded) {
            stopSound(0);
        }
        // Sprite aliases exist only for stage types other than 0, so endStage must use the same
        // stageType that startStage set.
        if (stageType != 0) {
            if (stageType == 3) {
                effectParams = null;
            }
            int length = spriteAliases.length;
            for (int k = 0; k < length; k++) {
                spriteAliases[k] = null;
            }
            spriteAliases = null;
        }
        coinSpinFrames = null;
        patternData = null;
        patternOffsets = null;
        objectData = null;
        objectOffsets = null;
        objectUsed = null;
        outOfStage = true;
        releaseImages();
        initTimer();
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
                showEndMenu();
            }
        }
        tiltValue = accelerometerX;
        if (!outOfStage && !turnSkipped) {
            updateBricks();
            // Frame time in ms becomes fixed point with 11 fraction bits, so 1000 ms maps to 2048;
            // a 100 ms frame gives 204.
            int step = (frameDelta << 11) / 1000;
            if (titleVisible && tutorialStep == 0) {
                showHelp();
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
            if (!outOfStage && step != 0) {
                boolean braking = false;
                // Steering input is read only when none of the flags in 0x4900 is set; otherwise
                // the previous accelX is kept unless the next block forces braking.
                if ((playerFlags & 0x4900) == 0) {
                    if (options[2] != 0) {
                        accelX = 0;
                        // In tilt mode the speed follows the accelerometer directly: the tilt is
                        // shifted right by 9, shifted back into fixed point and scaled by 8192,
                        // which is 4.0. Acceleration is zeroed so the velocity is not changed
                        // twice.
                        velocityX = mulFixed(8192, tiltValue >> 9 << 11);
                    } else if (isKeyHeld(262152)) {
                        if (velocityX > 0) {
                            accelX = -decelerationX;
                        } else {
                            accelX = -accelerationX;
                        }
                    } else if (isKeyHeld(262156)) {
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
                velocityX += mulFixed(accelX, step);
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
                if ((positionX += mulFixed(velocityX, step)) < 0) {
                    positionX += worldWidth;
                    groundAnchor += worldWidth;
                }
                if (positionX > worldWidth) {
                    positionX -= worldWidth;
                    groundAnchor -= worldWidth;
                }
            }
            // The touch acceleration is set after this frame's velocity update, so it takes effect
            // from the next frame. Its size grows with the distance from the screen centre.
            if (dragging && pointerHeld) {
                int offset = pointerX - (screenWidth >> 1);
                accelX = touchAccelFactor * offset;
            }
            boolean collided = false;
            // The simulation runs in ticks of 11 units, about 5.4 ms each; any remainder of 11 or
            // less stays in timeAccumulator for the next frame. The loop stops early once
            // checkCollisions returns true, and the unconsumed time is kept.
            while (timeAccumulator > 11 && !collided) {
                updateWorld(11);
                if (particlesActive) {
                    switch (stageType) {
                        case 1:
                            {
                                int dt = 11;
                                for (int k = 0; k < 60; k++) {
                                    Particle particle = particles[k];
                                    int oldY = particle.y;
                                    particle.y -= mulFixed(particle.rate, dt);
                                    if (particle.y - cameraY < 0) {
                                        initParticle(k);
                                    } else {
                                        int travel = (oldY - particle.y) + particle.velY;
                                        particle.velY = travel;
                                        int phase = travel
                                                - mulFixed(particle.rangeY, divFixed(travel, particle.rangeY) >> 11 << 11);
                                        // The phase within one period of particle.rangeY becomes
                                        // an angle of 0 to 359 degrees. 737280 is 360 in fixed
                                        // point, and adding 360 before the modulo keeps the
                                        // sinTable index non-negative.
                                        int angle = ((divFixed(mulFixed(phase, 737280), particle.rangeY) >> 11) + 360) % 360;
                                        int wave = mulFixed(sinTable[angle] >> 3, particle.rangeX);
                                        // Only the change in wave offset is applied, so x sways
                                        // around its drifting path instead of building up the sine
                                        // values.
                                        particle.x += wave - particle.velX;
                                        particle.velX = wave;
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
                                    particle.y -= mulFixed(particle.rate, dt);
                                    particle.x -= mulFixed(particle.rate, dt) / 3;
                                    // Only particles below activeParticles are recycled when they
                                    // leave the top, so the visible count shrinks as the effect
                                    // ramps down.
                                    if (particle.y - cameraY < 0 && k < activeParticles) {
                                        initStar(k);
                                    }
                                }
                                break;
                            }
                        case 4:
                            {
                                int dt = 11;
                                // particles[0] waits until effectTimer passes its rangeY. Setting
                                // rangeY to -1 marks it as launched, and its y then becomes
                                // camera-relative once.
                                if ((effectTimer += dt) <= particles[0].rangeY && particles[0].rangeY != -1) {
                                    break;
                                }
                                if (particles[0].rangeY != -1) {
                                    particles[0].rangeY = -1;
                                    particles[0].y += cameraY;
                                }
                                particles[0].x += mulFixed(particles[0].velX, dt);
                                particles[0].y += mulFixed(particles[0].velY, dt);
                                int screenY = particles[0].y - cameraY;
                                // The meteor is kept while it is on screen vertically. For speeds
                                // outside 145..170 only the left edge is checked, and for speeds
                                // inside that range only the right edge at 716800, which is 350 in
                                // fixed point. Otherwise it is reset.
                                if (screenY >= -61440
                                        && (particles[0].x >= -61440 || particles[0].rate > 170 || particles[0].rate < 145)
                                        && (particles[0].x <= 716800 || particles[0].rate <= 170 && particles[0].rate >= 145)) {
                                    break;
                                }
                                initShootingStar();
                                break;
                            }
                        default:
                            break;
                    }
                }
                updateCoins(11);
                if ((playerFlags & 0x14d00) == 0) {
                    collided = checkCollisions();
                }
                stateTimer += 11;
                if ((playerFlags & 0x3000) != 0) {
                    stunTimer += 11;
                }
                // When the shield has run out and the player is falling at or below minVertSpeed,
                // flag 0x20000 changes to 0x40000. A separate falling piece is then spawned half a
                // unit to the side the player faces, moving away and decelerating.
                if (comboStep <= 0 && (playerFlags & 0x20000) != 0 && velocityY <= minVertSpeed) {
                    stateTimer = 0;
                    removeFlags(131072);
                    playerFlags |= 0x40000;
                    fallFacingLeft = facingLeft;
                    fallAccelY = -gravity;
                    fallVelocityY = velocityY;
                    fallY = positionY + divFixed(themeOffset(5) << 11, scaleY);
                    // This assignment replaces the -gravity set a few lines above, so
                    // fallAccelY ends up fixed at -3686400.
                    fallAccelY = -3686400;
                    fallX = positionX;
                    if (fallFacingLeft) {
                        fallX -= divFixed(32768, scaleX);
                        fallVelocityX = velocityX - 368640;
                        fallAccelX = 368640;
                    } else {
                        fallX += divFixed(32768, scaleX);
                        fallVelocityX = velocityX + 368640;
                        fallAccelX = -368640;
                    }
                }
                if ((playerFlags & 0x80000) != 0 && velocityY < minVertSpeed) {
                    removeFlags(524288);
                }
                fallUpdate: {
                    if ((playerFlags & 0x100000) != 0) {
                        // After 10070 of stateTimer, flag 0x100000 hands over to 0x200000. Up to
                        // then accelY follows a timed profile: 2506752 after 681, 0 after 3241,
                        // and -1032192 after 6281.
                        if (stateTimer > 10070) {
                            stateTimer = 0;
                            removeFlags(1048576);
                            playerFlags |= 0x200000;
                            fallFacingLeft = facingLeft;
                            fallVelocityX = velocityX;
                            fallAccelX = -velocityX;
                            fallX = positionX;
                            fallY = positionY + cameraY + 40000;
                            fallVelocityY = velocityY + 200000;
                            fallAccelY = -gravity;
                            accelY = -gravity;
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
                        fallVelocityY += mulFixed(fallAccelY, 11);
                        fallY += mulFixed(fallVelocityY, 11);
                        fallVelocityX += mulFixed(fallAccelX, 11);
                        fallX += mulFixed(fallVelocityX, 11);
                        // The falling piece is dropped once it is more than 104 world units,
                        // scaled by scaleY, below the camera.
                        if (fallY - cameraY < -divFixed(212992, scaleY)) {
                            removeFlags(2097152);
                        }
                    }
                }
                timeAccumulator -= 11;
                // Flash flags are cleared only when the event queue is empty.
                if (coinHead == coinTail) {
                    clearFlashFlags();
                }
            }
            updateBricks();
            trimPassedObstacles();
            needsRepaint = true;
            return true;
        }
        needsRepaint = true;
        return true;
    }

    private static void clearScreen() {
        if (stageLoaded && inGame) {
            screenGraphics.setColor(themeColor(14));
        } else {
            screenGraphics.setColor(16052202);
        }
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud() {
        int barHeight = fontHeight(4) + (fontHeight(4) >> 2);
        screenGraphics.setColor(themeColor(15));
        screenGraphics.fillRect(0, 0, screenWidth, barHeight);
        int textY = screenHeight >> 6;
        int border = borderWidth >> 11;
        if (score >= 0) {
            // score is written right to left with a separator every three digits
            String separator = texts[41];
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
            screenGraphics.setColor(0);
            drawText(4, new String(scoreChars, pos, scoreChars.length - pos), (screenWidth >> 4) + border, textY, 20);
        }
        if (!outOfStage) {
            drawImage(resolveId(628), screenWidth - (screenWidth >> 4) - border, 0, 24, 0);
        }
        if (multiMode) {
            String label = replacePlaceholder(texts[88], new StringBuffer().append("").append(currentPlayer + 1).toString(), 1).toLowerCase();
            // If the full player label would not fit beside the widest expected score, it is
            // shortened to "P" plus the player number.
            int scoreWidth = textWidth(4, "9,999,999");
            if (textWidth(3, label) + ((screenWidth >> 4) + border + border) + scoreWidth > screenWidth) {
                label = new StringBuffer().append("P").append(currentPlayer + 1).toString();
            }
            screenGraphics.setColor(0);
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
            fillTiles(resolveId(image), 0, 0, width, screenHeight);
            fillTiles(resolveId(image), screenWidth - width, 0, width, screenHeight);
            // A strip 3 pixels wide of image 508 is drawn at the inner edge of each border.
            fillTiles(resolveId(508), width, 0, 3, screenHeight);
            fillTiles(resolveId(508), screenWidth - width, 0, 3, screenHeight);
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
        scaleX = divFixed(viewWidthFx, worldWidth);
        scaleY = divFixed(viewHeightFx, worldHeight);
        brickScreenWidth = mulFixed(scaleX, brickWidth);
        hitWidth = divFixed(63488, scaleX);
        playerHeight = divFixed(94208, scaleY);
        // Full acceleration is reached when the pointer is 3/8 of the screen width from the
        // centre. A screen narrower than 8 pixels would make this divide by zero.
        touchAccelFactor = accelerationX / ((screenWidth >> 1) - (screenWidth >> 3));
        if (stageLoaded && (inGame || outOfStage)) {
            if (!outOfStage && !popupVisible) {
                layoutGame();
            }
            if (outOfStage) {
                layoutMenu();
                showEndMenu();
            }
        } else if (assetsLoaded && !introActive) {
            // The selected item id is saved before the menu is rebuilt, so the same item is
            // selected again after the layout changes.
            int selectedItem = gameDataLoaded && screenStackTop >= 0 ? savedRowStack[screenStackTop] : 0;
            setSavedIndex(getFocusedId());
            layoutMenu();
            selectMenuItem(selectedItem);
        }
        if (popupVisible) {
            switch (popupType) {
                case 1:
                    // Stepping the countdown back and then advancing it replays the current step
                    // under the new layout.
                    if (tutorialStep < 4 && titleVisible) {
                        tutorialStep--;
                        showHelp();
                    }
                    return;
                case 2:
                    hideDialog();
                    showDialog(texts[117], 1016, 118, (short) 2);
                    break;
                default:
                    break;
            }
        }
    }

    private static int toScreenX(int worldX) {
        // World x is scaled into the play area and shifted right past the left border, and only
        // then converted to whole pixels.
        return (mulFixed(worldX, scaleX) + borderWidth) >> 11;
    }

    private static int toScreenY(int worldY) {
        // World y grows upward, while screen y grows downward from the bottom edge.
        return screenHeight - (mulFixed(worldY, scaleY) >> 11);
    }

    private static void clearFlashFlags() {
        if (bonusFlash) {
            bonusFlash = false;
        }
        if (comboFlash) {
            comboFlash = false;
        }
    }

    // ---- screens, elements and commands ----

    /** Builds the elements of a menu screen after it is entered or re-laid out. */
    private static void buildScreenElements(int screen) {
        int type = getScreenType(screen);
        // Below the title that drawMenuScreen draws at y 52 on all screens but 0 and 15.
        int top = screen == 0 || screen == 15 ? (screenHeight >> 4) + 8 + fontHeight(3) : 59 + fontHeight(3) + 8;
        int bottom = screen == 0 ? screenHeight - 85 : screenHeight - fontHeight(3) - 4;
        setViewport(0, top, screenWidth, bottom - top);
        if (type == 0 || type == 5) {
            int rowHeight = buttonHeight() + 8;
            for (int i = 0; i < entryCount; i++) {
                int id = menuEntryIds[i];
                if (id == 6) {
                    // the volume slider, in eighths of options[3]
                    addWidget(6, 0, 8, options[3] >> 3, true, 0, 1, screenWidth >> 3, top + 4 + i * rowHeight,
                            screenWidth - (screenWidth >> 2), rowHeight - 8);
                } else {
                    addElement(id, texts[shortTable[2525 + (id << 2) + 3]], 17, 17, 0, top + 4 + i * rowHeight,
                            screenWidth - (screenWidth >> 3), rowHeight - 8);
                }
            }
            if (screen == 0) {
                createBottomPanel();
            }
            if (screen == 15) {
                drawMultiScores(21, top + entryCount * rowHeight);
            }
            if (screen == 14) {
                addWidget(1009, 0, 6, lastPlayerIndex - 1, true, 0, 1, screenWidth >> 3,
                        top + 4 + entryCount * rowHeight + fontHeight(3), screenWidth - (screenWidth >> 2), 30);
            }
            setNavigationEnabled(true);
            setVerticalOnly(true);
            setFollowSelection(true);
        } else if (screen == 10) {
            showStatistics(screen, 8, top, screenWidth - 16, bottom - top, 0, 0, 0);
        } else if (type == 1) {
            layoutTextBox(3, description, 8, top, screenWidth - 16, bottom - top, 0, 0, 8, true);
            setTextScrollMode(-1, true);
        }
        setFocusActive(true);
    }

    /** Runs what a clicked element stands for: menu actions below 1000, dialog and end-menu buttons above. */
    private static void onElementClicked(int id) {
        if (id < 31 && id != 18) {
            if (id == 11 && screenStack[screenStackTop] == 14) {
                // Play on the hot-seat screen starts the turns of players 0 to lastPlayerIndex, on
                // an empty table 1; Play on any other screen starts a single game.
                multiMode = true;
                currentPlayer = 0;
                resetScores(1);
            } else if (id == 11) {
                multiMode = false;
            }
            performAction(id, 0);
        } else if (id == 31) {
            pendingMenu = 15;
            requestExit();
        } else if (id == 1000 || id == 1001) {
            resetElements();
            performAction(id == 1000 ? 14 : 15, 1);
            updateLayout();
        } else if (id == 1004) {
            requestExit();
        } else if (id == 1005 || id == 1006) {
            if (id == 1006) {
                currentPlayer++;
            }
            restartRound();
        } else if (id == 1007) {
            playerName = readTextInput(texts[86].toLowerCase(), playerName, 102, 8, 0);
            savePlayer();
        } else if (id == 1010) {
            showHelp();
        } else if (id == 1016) {
            hideDialog();
            finishGame();
        }
    }

    /** Restart: the round begins again, for the same or (after currentPlayer++) the next player. */
    private static void restartRound() {
        resetElements();
        restartLevel();
        menuExitPending = true;
    }

    /** Re-opens the current menu screen after a size change, keeping its selection. */
    private static void layoutMenu() {
        if (screenStackTop >= 0) {
            int focused = getFocusedId();
            layoutMenu(false);
            focusElementById(focused);
        }
    }

    /** Focuses a saved element id again, if one was saved. */
    private static void selectMenuItem(int id) {
        if (id != -1) {
            focusElementById(id);
        }
    }

    /** Lays out the game view after a size change. */
    private static void layoutGame() {
        setViewport(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every screen of the data has its own list or text (screens 3, 4 and 7 to 12 their text box),
     * so none is drawn as a plain background with a message.
     */
    private static boolean isPlainScreen(int screen) {
        return false;
    }

    /** The alternate player sprites (518-520, 596-599): nothing in the code selects them. */
    private static boolean useAltPlayerSprites() {
        return false;
    }

    private static int getExtraTarget() {
        return -1;
    }

    // ---- hot-seat ----

    /** The current player's name as typed in an earlier turn, else "player N". */
    private static String defaultName() {
        if (currentPlayer >= 0 && currentPlayer < 8 && !nameSlots[currentPlayer].equals("")) {
            return nameSlots[currentPlayer];
        }
        return replacePlaceholder(texts[88], "" + (currentPlayer + 1), 1);
    }

    private static void clearMultiplayerState(boolean save) {
        multiMode = false;
        currentPlayer = -1;
        for (int i = 0; i < 8; i++) {
            nameSlots[i] = "";
        }
        if (save) {
            writeRecordStore("multi", null);
        }
    }

    // ---- records ----

    /** After every record store is deleted: options, scores, statistics, name and progress as at a first start. */
    private static void resetAfterDelete() {
        byte sound = options[0];
        byte volume = options[3];
        for (int i = 0; i < 9; i++) {
            options[i] = 0;
        }
        options[0] = sound;
        options[1] = 1;
        options[2] = 1;
        options[3] = volume;
        resetAllScores();
        resetProgress();
    }

    /** Writes the player record: the name. */
    private static void savePlayer() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(playerName == null ? "" : playerName);
            writeRecordStore("player", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // ---- profile, scores and images ----

    /** Reads the saved profile: the p_uid_uid record and the player's name. */
    private static void loadPlayerProfile() {
        loadProfile();
        try {
            playerName = new DataInputStream(new ByteArrayInputStream(readRecordStore("player"))).readUTF();
        } catch (Exception e) {
            playerName = "";
        }
    }

    /** Reads the single-play score table, which the result screen shows. */
    private static void loadSingleScores() {
        loadScores(0);
    }

    /** Frees the stage image groups 3 to 7. */
    private static void releaseImages() {
        for (int i = shortTable[1126]; i < shortTable[1131]; i++) {
            images[i] = null;
        }
    }

    // ---- round ----

    /** True when the box w x h centred on (x, y) overlaps the player. */
    private static boolean overlapsPlayer(int x, int y, int w, int h) {
        return abs(positionX - x) <= (w + hitWidth) >> 1 && positionY <= y + (h >> 1) && positionY + playerHeight >= y - (h >> 1);
    }

    // ---- drawing ----

    /** Stage background: the image tiled over the screen once it is loaded, the same in both modes. */
    private static void drawStageBackground(int mode, int image) {
        if (images[frameIndex(image, 0)] != null) {
            fillTiles(image, 0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawProgressBar(int value, int max, int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x - (width >> 1), y, width, height);
        screenGraphics.fillRect(x - (width >> 1), y, width * value / max, height);
    }

    /** Default renderer of a text item: the label centred in its box. */
    private static void draw(String label, int x, int y, int width, boolean selected) {
        drawText(selected ? 4 : 3, label, x + (width >> 1), y, 17);
    }

    /** A slide offset in world units (resultOffset) as pixels on the screen. */
    private static int computeOffset(int offset) {
        return mulFixed(offset, scaleY) >> 11;
    }

    /**
     * The canvas got a new size. Before loading ends it is recorded (run() replays it); after, the
     * game loop, which lays out again when the width it last used differs from the canvas's, takes
     * it on its own thread, so the host's thread never lays out beside it.
     */
    protected void sizeChanged(int width, int height) {
        if (started) {
            lastWidth = -1;
        } else {
            setScreenSize(width, height);
        }
    }

}
