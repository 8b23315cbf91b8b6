import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.sensor.SensorConnection;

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
    private static byte[] plteTag = "PLTE".getBytes();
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
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static byte[] soundData;
    private static Player player;
    private static int volume = 100;
    private static Object[] objectPool;
    private static boolean soundPlaying = false;
    public static int screenWidth;
    public static int screenHeight;
    private static int gameState;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font labelFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int pressedKey = -1;
    private static Graphics bufferGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int offsetX;
    private static int offsetY;
    private static int cameraX;
    private static int cameraY;
    private static boolean paused;
    private static int frameTime;
    private static boolean running;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int timer;
    private static int delay;
    private static int[] rect = new int[4];
    private static byte[] mapData;
    private static byte[] levelData;
    private static short[] indexTable;
    private static int[] scoreTable;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static long lastTime;
    private static byte language;
    private static boolean soundEnabled;
    private static int score;
    private static int highScore;
    private static int lives;
    private static int level;
    private static int bonus;
    public static int keyCode;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[119];
    private static boolean textsLoaded = false;
    private static boolean vibrationEnabled;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyStates = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean repaintNeeded;
    private static Graphics graphics;
    private static boolean shown = false;
    private static boolean interrupted;
    private static ByteArrayOutputStream saveByteOut;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveByteIn;
    private static DataInputStream saveIn;
    private static SensorConnection sensor;
    private static boolean sensorAvailable;
    private static boolean sensorActive;
    private static boolean sensorReading;
    public static boolean exitRequested;
    private static boolean gameStarted;
    private static boolean levelLoaded;
    private static boolean demoMode = false;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static boolean menuVisible;
    private static boolean dialogVisible;
    private static boolean confirmVisible;
    private static boolean helpVisible;
    private static boolean aboutVisible;
    private static int dialogTimer;
    private static String dialogText;
    private static int[] menuItems = new int[5];
    private static int[] menuActions = new int[5];
    private static int[] settings = new int[9];
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int lineCount;
    private static int pageIndex;
    private static int pageCount;
    private static String message;
    private static boolean messageVisible;
    private static String statusText;
    private static boolean statusVisible;
    private static Layer[] layers;
    private static int layerCount;
    private static boolean layersReady;
    private static int worldWidth;
    private static int worldHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollSpeed;
    private static boolean shaking;
    private static boolean flashing;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static Entity[] entities;
    private static int[] entityOrder;
    private static boolean entitiesActive;
    private static int entityCount;
    private static int activeEntityCount;
    private static boolean playerAlive;
    private static int playerIndex;
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean firePressed;
    private static boolean jumpPressed;
    private static int playerX;
    private static int playerY;
    private static boolean onGround;
    private static int velocityX;
    private static int velocityY;
    private static int gravity;
    private static boolean facingLeft;
    private static boolean invulnerable;
    private static int health;
    private static int maxHealth;
    private static int energy;
    private static int maxEnergy;
    private static int coins;
    private static int keys;
    private static int ammo;
    private static int weapon;
    private static int invulnerableTimer;
    private static boolean bossActive;
    private static boolean bossDefeated;
    private static int bossHealth;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossTimer;
    private static int[] levelScores;
    private static String[] levelNames;
    private static int levelTime;
    private static int levelStartTime;
    private static int checkpointX;
    private static int checkpointY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static int tileColumns;
    private static int tileRows;
    private static int animationFrame;
    private static boolean levelComplete;
    private static int resultTimer;
    private static int resultScore;
    private static int resultStars;
    private static boolean newRecord;
    private static String playerName;
    private static short[] tileMap = new short[1800];
    private static short[] objectMap = new short[300];
    private static short[] spriteTable = new short[80];
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int firstColumn;
    private static int firstRow;
    private static int visibleColumns;
    private static int visibleRows;
    private static int objectCount;
    private static int spriteCount;
    private static int waterLevel;
    private static int windForce;
    private static int weatherType;
    private static int weatherTimer;
    private static int lightLevel;
    private static int backgroundColor;
    private static int foregroundColor;
    private static String hintText;
    private static boolean hintVisible;
    private static int hintTimer;
    private static int tutorialStep;
    private static int comboCount;
    private static int comboTimer;
    private static int multiplier;
    private static int bestCombo;
    private static int enemiesKilled;
    private static int itemsCollected;
    private static int secretsFound;
    private static int deaths;
    private static int continues;
    private static int difficulty;
    private static int speedLevel;
    private static int distance;
    private static int bestDistance;
    private static boolean commandsAdded;
    private static Command backCommand;
    private static Random random;
    private static short[] pathData;
    private static int pathIndex;
    private static int pathLength;
    private static int pathX;
    private static int pathY;
    private static int targetX;
    private static int targetY;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int spawnCount;
    private static int waveIndex;
    private static int waveCount;
    private static int waveTimer;
    private static int enemyLimit;
    private static int projectileCount;
    private static int particleCount;
    private static int effectCount;
    private static int pickupCount;
    private static int trapCount;
    private static int platformCount;
    private static boolean waveActive;
    private static short seed;
    private static int[] particleColors;
    private static int particleTimer;
    private static int particleIndex;
    private static short[] platformX;
    private static short[] platformY;
    private static boolean[] platformActive;
    private static Piece[] pieces;
    private static boolean piecesReady;
    private static boolean piecesMoving;
    private static Sprite[] sprites;
    private static boolean spritesReady;
    private static int spriteFrame;
    private static int spriteDelay;
    private static boolean animating;
    private static int animationTimer;
    private static int[] animationFrames;
    private static boolean effectsEnabled;
    private static Effect[] effects;
    private static int effectIndex;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    private static byte[] replayData;
    private static int replayLength;
    private static int replayPosition;
    private static int replayTimer;
    private static int recordPosition;
    private static int menuScroll;
    private static int menuScrollTarget;
    private static int menuHeight;
    private static int itemHeight;
    private static int itemSpacing;
    private static boolean scrolling;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static boolean pointerDown;
    private static int dragX;
    private static int dragY;
    private static int dragDistance;
    private static int tapCount;
    private static int tapTimer;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int softKeyHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int progress;
    private static int progressMax;
    private static int loadingStep;
    private static int loadingTotal;
    private static int loadingTimer;
    private static short[] nodeX;
    private static short[] nodeY;
    private static boolean nodesReady;
    private static Actor[] actors;
    private static int actorCount;
    private static int actorIndex;
    private static int actorTimer;
    private static Node[] nodes;
    private static String versionText;
    private static boolean soundLoaded;
    private static boolean musicEnabled;
    private static int musicIndex;
    private static int soundIndex;
    private static String[] menuLabels;
    private static boolean menuChanged;
    private static boolean backPressed;
    private static boolean selectPressed;
    private static int selectedIndex;
    private static int previousIndex;
    private static int menuOffset;
    private static boolean menuAnimating;
    private static int menuAnimTimer;
    private static int menuAnimX;
    private static int menuAnimY;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    private static boolean titleVisible;
    private static short saveVersion;
    private static boolean saveExists;
    private static boolean saveDirty;
    private static int unlockedLevels;
    private static int totalStars;
    private static int totalCoins;
    private static int playTime;
    private static boolean tutorialShown;
    private static int inputDelay;
    private static char[] charBuffer;
    private static boolean fastMode;
    private static boolean slowMode;
    private static boolean lowDetail;
    private static int frameSkip;
    private static boolean hidden;
    private static boolean resumed;
    private static boolean exiting;
    private static int exitTimer;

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
        byte[] signature;
        // The fixed 8-byte PNG signature.
        writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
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
        int total;
        // Each scanline gets one extra leading byte for the PNG filter type, so a 10x4 image
        // yields (10+1)*4 = 44 bytes of raw deflate input.
        int remaining = total = (width + 1) * height;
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
        Image image;
        return image = Image.createImage(data, 0, length);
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
        // The per-image frame slots begin at offset 1132 in indexTable. The per-group frame ranges
        // begin at offset 1123.
        int frame = indexTable[image + 1132];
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
        int frame = indexTable[group + 1123];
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
            for (; frame < indexTable[1123 + (group + 1)]; frame = loadImage(frame)) {
                showProgress(2, frame);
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
            readBytes(start = 64814 - size - 1, size, pngData);
            transposed = false;
            int length = size;
            int from = start;
            pixelStart = start;
            // Keeps an untouched copy in pixelData, because building the PNG and creating variants
            // both overwrite the tail of pngData.
            for (int index = 0; index < length; index++) {
                pixelData[index] = pngData[index + from];
            }
            encodePng(start);
            images[frame] = decodeImage(pngData, 0, pngSize);
            byte flags;
            int variantCount;
            // The low 4 bits of the flag byte give the number of transformed variants. Each
            // variant occupies the frame slot after the previous one, and the run is closed with
            // the marker 15 that frameIndex searches for.
            if ((variantCount = (flags = resourceStream.readByte()) & 0xf) > 0) {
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
        graphics.drawImage(images[frame], left, top, 0);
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
}
