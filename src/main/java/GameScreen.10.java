import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] rgbData;
    private static int imageIndex;
    private static boolean imagesLoaded;
    // PNG transparency chunk name
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static int chunkStart;
    private static int chunkEnd;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCounter;
    private static int keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static int pointerX;
    private static int pointerY;
    private static int lineHeight;
    private static int lineCount;
    private static int scrollY;
    private static int scrollMax;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static int gameState;
    private static String[] texts = new String[119];
    private static int textLoadIndex = 0;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean themesEnabled;
    private static boolean soundOn;
    private static boolean vibraOn;
    private static boolean autoPilotOn;
    private static boolean fastModeOn;
    private static int level;
    private static int levelScore;
    private static boolean paused;
    private static int tickCount;
    private static short[] pathBuffer = new short[300];
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxPadX;
    private static int boxPadY;
    // sine values indexed by angle in degrees
    private static short[] sinTable;
    private static int fieldWidth;
    private static int viewHeight;
    private static int scaleX;
    private static int scaleY;
    private static boolean dialogShown;
    private static short dialogType;
    private static int[] stats;
    private static int theme;
    private static short[] themeItems;
    private static short[] themeRanges;
    private static boolean[] itemUsed;
    private static SpriteAlias[] spriteAliases;
    private static Particle[] particles;
    private static int starCount;
    private static int particleBaseY;
    private static Coin[] coins;
    private static int coinHead;
    private static int coinTail;
    private static int coinCount;
    private static int grabbedCoin;
    private static int coinMargin;
    private static byte[] spinFrames;
    private static String playerName;
    private static boolean demoMode;
    private static int cameraY;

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
        int cornerWidth = spriteWidth(509);
        int cornerHeight = spriteHeight(509);
        drawSprite(509, x, y, 20, 0);
        drawSprite(511, x + width, y, 24, 0);
        drawSprite(514, x, y + height, 36, 0);
        drawSprite(516, x + width, y + height, 40, 0);
        // The clip keeps edge tiles from running into the corners when the width is not a whole
        // number of tiles.
        setClip(x + cornerWidth, y, width - (cornerWidth << 1), height);
        for (int px = x + cornerWidth; px < x + width - cornerWidth; px += spriteWidth(510))
        {
            drawSprite(510, px, y, 20, 0);
            drawSprite(515, px, y + height, 36, 0);
        }
        setClip(x, y + cornerHeight, width, height - (cornerHeight << 1));
        for (int py = y + cornerHeight; py < y + height - cornerHeight; py += spriteHeight(512))
        {
            drawSprite(512, x, py, 20, 0);
            drawSprite(513, x + width, py, 24, 0);
        }
        setClip(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
        // The centre loops go a full width and height past the start, which is more than the area
        // needs. The clip set above trims the extra tiles.
        for (int py = y + cornerHeight; py < y + cornerHeight + height; py += spriteHeight(517))
        {
            for (int px = x + cornerWidth; px < x + cornerWidth + width; px += spriteWidth(517))
            {
                drawSprite(517, px, py, 20, 0);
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
        dialogShown = true;
        repaintAll();
        dialogType = type;
        int textHeight = screenHeight - 20;
        int textWidth = screenWidth - 10;
        if (type == 1)
        {
            textHeight -= 20;
        }
        layoutTextBox(3, text, 5, 5, textWidth, textHeight, 23, 21, 15, true);
        // The scroll is reset before boxHeight is read, because the height and the alignment below
        // both depend on that layout.
        setTextScroll(-1, true);
        int height = boxHeight;
        // align the text area to the 9 pixel tile grid of the frame
        int alignedX = 28 - ((boxWidth - 23 - 23) % 9 >> 1);
        int alignedY = boxY + 21 - ((height - 21 - 21) % 9 >> 1);
        // The box origin moves by the same amount as the padding, so the text keeps its place
        // inside the box.
        int dx = alignedX - boxPadX;
        int dy = alignedY - boxPadY;
        boxPadX = alignedX;
        boxPadY = alignedY;
        boxX += dx;
        boxY += dy;
        // Rounds the height up to the next 9 pixel step above the 42 pixels of border. For a
        // height of 100, (100 - 42) % 9 is 4, so the padded height is 105. An exact fit still adds
        // a full 9.
        int paddedHeight = height + (9 - (height - 42) % 9);
        int buttonY = boxY + paddedHeight - 20;
        placeLabel(buttonId, texts[labelIndex], 17, 17, 0, buttonY);
    }

    private static void hideDialog()
    {
        // The scroll is reset before the flag is cleared, so the dialog's text layout does not
        // remain.
        setTextScroll(0, true);
        dialogShown = false;
        dialogType = 0;
        dialogShown = false;
        repaintAll();
    }

    private static void loadStats()
    {
        // When no record exists, stats keeps its current array, which may still be null.
        byte[] data = loadRecord("stats");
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
            saveRecord("stats", data);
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
        if (demoMode)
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
            result = result + formatText(texts[75], "" + hours, 1) + texts[78];
        }
        if (minutes != 0 || hours != 0)
        {
            result = result + formatText(texts[76], "" + minutes, 1) + texts[78];
        }
        return result + formatText(texts[77], "" + seconds, 1);
    }

    private static void resetItemUsage()
    {
        if (itemUsed != null)
        {
            for (int k = 0; k < itemUsed.length; k++)
            {
                itemUsed[k] = false;
            }
        }
    }

    // replaces a sprite id by the current theme's variant
    private static int themeSprite(int spriteId)
    {
        // The first alias whose id matches is used. Ids without an alias are returned unchanged.
        if (themesEnabled && theme != 0)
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
        if (slot == 6 && !themesEnabled)
        {
            return 4;
        }
        if (theme == 1)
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
        if (theme == 4)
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
        if (theme == 3)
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
        else if (theme == 2)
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
        int currentTheme = theme;
        if (!themesEnabled)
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
        // themeRanges holds four entries per theme. Entries 2 and 3 are the normal range and
        // entries 4 and 5 are the alternate one, each as first-inclusive and last-exclusive. The
        // range must not be empty, or the modulo divides by zero.
        short first = themeRanges[(theme << 2) + slot];
        short last = themeRanges[(theme << 2) + slot + 1];
        int pick;
        // Retries until it finds an unused index. This ends only because the range is reset below
        // once every item has been used.
        do
        {
            pick = random() % (last - first) + first;
        }
        while (itemUsed[pick]);
        itemUsed[pick] = true;
        boolean allUsed = true;
        for (int k = first; k < last; k++)
        {
            if (!itemUsed[k])
            {
                allUsed = false;
            }
        }
        if (allUsed)
        {
            for (int k = first; k < last; k++)
            {
                itemUsed[k] = false;
            }
        }
        return themeItems[pick];
    }

    private static int resolveId(int id)
    {
        return id;
    }

    private static int currentTheme()
    {
        return theme;
    }

    private static void drawParticles()
    {
        for (int k = 0; k < 60; k++)
        {
            drawSprite(particles[k].frame + 940, toScreenX(particles[k].x), toScreenY(particles[k].y - cameraY), 3, 0);
        }
    }

    private static void initParticle(int index)
    {
        short frame = (short) (random() % 3);
        // The shift applies after the addition, so the rate is 50 to 99 in 11 bit fixed point.
        int rate = random() % 50 + 50 << 11;
        // Horizontal drift is between 1/64 and 1/32 of the screen width, and vertical drift
        // between a quarter and half of the height. Both are turned into field units by dividing
        // by the scale. The screen must be at least 64 pixels wide or the modulo is by zero.
        int rangeX = fixedDiv(random() % ((screenWidth >> 5) - (screenWidth >> 6)) + (screenWidth >> 6) << 11, scaleX);
        int rangeY = fixedDiv(random() % ((screenHeight >> 1) - (screenHeight >> 2)) + (screenHeight >> 2) << 11, scaleY);
        int startX = fixedDiv(random() % screenWidth << 11, scaleX);
        int startY = fixedDiv(screenHeight << 11, scaleY);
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
        for (int k = 0; k < starCount; k++)
        {
            drawSprite(1047, toScreenX(particles[k].x), toScreenY(particles[k].y - cameraY), 3, 0);
        }
    }

    private static void initStar(int index)
    {
        int rate = random() % 300 + 300 << 11;
        // Stars may start up to a third of a screen width past the right edge.
        int startX = fixedDiv(random() % (screenWidth + screenWidth / 3) << 11, scaleX);
        int startY = fixedDiv(screenHeight << 11, scaleY);
        particles[index].x = startX;
        particles[index].y = startY + cameraY;
        particles[index].rate = rate;
    }

    private static void initShootingStar()
    {
        short frame = (short) (random() % 2 + 5);
        // 122880 is 60 in 11 bit fixed point. The horizontal extent works out to 1.2 plus 0.16
        // steps, before the fixed point scale.
        particles[0].rangeY = particleBaseY + (random() % 6144 + 2048);
        particles[0].rangeX = (122880 + 16384 * (random() % 6)) / 100;
        particles[0].frame = frame;
        int startX;
        int startY;
        // The two paths fly at angles of 160 and 230 degrees. The start x is kept to the side the
        // star moves away from, and frame is overwritten to match the path.
        if (random() % 2 == 1)
        {
            particles[0].rate = 160;
            particles[0].frame = 5;
            startX = random() % 320 + 160 << 11;
            startY = random() % 40 + 500 << 11;
        }
        else
        {
            particles[0].rate = 230;
            particles[0].frame = 6;
            startX = random() % 320 - 160 << 11;
            startY = random() % 40 + 500 << 11;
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
        int margin = fixedDiv(coinMargin << 11, scaleY) >> 1;
        int index;
        // coins form a ring buffer of 30 entries from coinHead up to coinTail
        for (int slot = coinHead; slot < coinTail + 30
                && (index = coinHead < coinTail ? slot : slot < 30 ? slot : slot - 30) != coinTail; slot++)
        {
            Coin coin = coins[index];
            // Kind 32 marks a removed coin. A coin is removed once it goes more than half the
            // margin above the camera. onCoinRemoved runs only once per coin.
            if (coin.y - cameraY < -margin && coin.kind != 32)
            {
                coin.kind = 32;
                onCoinRemoved();
            }
            else if (coin.kind != 32 && index != grabbedCoin)
            {
                // A negative speed overrides every kind's own motion, and the coin simply moves
                // with that speed.
                if (coin.speed < 0)
                {
                    coin.y += fixedMul(coin.speed, delta);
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
                        int step = fixedMul(delta, coin.phaseA);
                        coin.x += step;
                        int halfWidth = fixedMul(75776, scaleX) >> 1;
                        if (coin.x + halfWidth > fieldWidth)
                        {
                            coin.x = fieldWidth - halfWidth;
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
                        coin.phaseB += fixedMul(1044480, delta);
                        while (coin.phaseB >= 737280)
                        {
                            coin.phaseB -= 737280;
                        }
                    }
                    else if (coin.kind == 5)
                    {
                        // 12868 is about 2π in 11 bit fixed point, so this turns the phase into
                        // degrees before the table lookup.
                        int angleX = fixedDiv(fixedMul(coin.phaseA, 40), 12868) * 360;
                        int waveX = 20 * (sinTable[angleX >> 11] >> 3);
                        coin.x += waveX - coin.lastOffsetX;
                        coin.lastOffsetX = waveX;
                        coin.phaseA += fixedMul(122880, delta);
                        if (coin.phaseA >= 645120)
                        {
                            coin.phaseA = 0;
                        }
                        int angleY = fixedDiv(fixedMul(coin.phaseB, 81), 12868) * 360;
                        int waveY = 10 * (sinTable[angleY >> 11] >> 3);
                        coin.y += waveY - coin.lastOffsetY;
                        coin.lastOffsetY = waveY;
                        coin.phaseB += fixedMul(122880, delta);
                        if (coin.phaseB >= 323584)
                        {
                            coin.phaseB = 0;
                        }
                    }
                    else if (coin.kind == 22)
                    {
                        // Kind 22 starts moving once it comes into view. The timer is preset to
                        // 204800 so it stays non-zero from then on and the motion keeps going.
                        if (coin.timer == 0 && coin.y - cameraY < viewHeight)
                        {
                            coin.phaseA = random() % 360;
                            coin.phaseB = 245760;
                            coin.timer += 204800;
                            coin.speed = 221184;
                            coin.lastOffsetY = 4;
                        }
                        else if (coin.y - cameraY < viewHeight || coin.timer != 0)
                        {
                            coin.timer += delta;
                            coin.y += fixedMul(coin.speed, delta);
                            int sway = 5 * (sinTable[coin.phaseA] >> 3);
                            // The sway difference is scaled by 60 and added to the horizontal
                            // velocity in phaseB. phaseB flips sign when the coin hits a field
                            // edge.
                            coin.x += fixedMul((sway - coin.lastOffsetX) * 60 + coin.phaseB, delta);
                            coin.phaseA = (coin.phaseA + 8) % 360;
                            coin.lastOffsetX = sway;
                            int halfWidth = fixedMul(135168, scaleX) >> 1;
                            if (coin.x + halfWidth > fieldWidth)
                            {
                                coin.x -= coin.x + halfWidth - fieldWidth;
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
                        coin.y += fixedMul(delta, coin.lastOffsetY);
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
                    coin.phaseA += fixedMul(1720320, delta);
                    while (coin.phaseA >= 737280)
                    {
                        coin.phaseA -= 737280;
                    }
                    int waveY = 5 * sinTable[coin.phaseB >> 11] >> 3;
                    coin.y += waveY - coin.lastOffsetY;
                    coin.lastOffsetY = waveY;
                    coin.phaseB += fixedMul(344064, delta);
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
                    drawSprite(themeSprite(27), toScreenX(coins[index].x), toScreenY(coins[index].y - cameraY), 3, 0);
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
                    if (random() % 3 == 1)
                    {
                        int lift = 45 - themeOffset(6);
                        drawSprite(themeSprite(34), toScreenX(coin.x), toScreenY(coin.y - cameraY) - lift, 3, 0);
                        break;
                    }
                    int lift = 45 - themeOffset(6);
                    drawSprite(themeSprite(34), toScreenX(coin.x), toScreenY(coin.y - cameraY) - lift, 3, 0);
                    drawSprite(themeSprite(33), toScreenX(coin.x), toScreenY(coin.y - cameraY) + 17, 3, 0);
                    break;
                }
                case 7:
                    drawSprite(themeSprite(617), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 8:
                    drawSprite(themeSprite(616), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 9:
                    if (coin.phaseA > 0)
                    {
                        drawSprite(themeSprite(28), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                        break;
                    }
                    drawSprite(themeSprite(28), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 4);
                    break;
                case 10:
                {
                    // Advances one spin frame every 32 ticks of frameCounter.
                    int frameIndex = (frameCounter >> 5) % spinFrames.length;
                    int sprite = spinFrames[frameIndex];
                    sprite += 601;
                    drawSprite(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                case 11:
                    drawSprite(themeSprite(themeSprite(606)), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                case 22:
                {
                    int sprite = (frameCounter >> 5) % 4;
                    sprite += 618;
                    drawSprite(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    if (coin.timer < 204)
                    {
                        drawSprite(themeSprite(623), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    }
                    break;
                }
                case 26:
                    if (coin.phaseA < 204)
                    {
                        drawSprite(themeSprite(625), toScreenX(coin.x), toScreenY(coin.y - cameraY), 33, 0);
                        break;
                    }
                    drawSprite(themeSprite(624), toScreenX(coin.x), toScreenY(coin.y - cameraY), 33, 0);
                    break;
                case 30:
                {
                    int sprite = (frameCounter >> 6) % 6;
                    sprite += 609;
                    drawSprite(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                case 31:
                {
                    // Modulo by -2 in Java takes its sign from the dividend, so this alternates
                    // between 606 and 607 while the timer is not negative.
                    int sprite = (coin.timer >> 6) % -2;
                    sprite += 606;
                    drawSprite(themeSprite(sprite), toScreenX(coin.x), toScreenY(coin.y - cameraY), 3, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
