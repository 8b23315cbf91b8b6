import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static final int MAX_LABELS = 119;

    public static int screenWidth;
    public static int screenHeight;
    private static int cameraBase;
    private static int cameraLeft;

    private static int gravity;
    private static int groundLevel;
    private static int nextSpawn;

    private static int playerX;
    private static int coinHead2;
    private static int coinTail2;
    private static Block[] coins2;
    private static int coinHead;
    private static int coinTail;
    private static Coin[] coins;
    private static Particle[] particles;

    private static int scrollOffset;
    private static int spawnTimer;
    private static int lastDisplayX;
    private static int groundY;
    private static short[] randomTable;
    private static int frameCounter;
    private static Graphics graphics2;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int cardY;
    private static int despawnDistance;
    private static int gravityX;
    private static int gravityY;
    private static boolean autoRun;

    private static boolean paused;
    private static boolean confirmMode;
    private static int particleCount;
    private static int clock;
    private static boolean lostLife;

    private static int distance;
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static int gapTimer;
    private static String[] labels = new String[MAX_LABELS];
    private static short[] mapCells;
    private static short[] obstacleFlags;
    private static boolean obstaclesDirty;

    private static int particleIndex;
    private static int playerIndex;
    private static int ignoredSprite;

    private static int[] colorTable;

    private static int screenWidth2;
    private static int groundLevel2;
    private static int coinWidth;
    private static int flashTimer;
    private static int scrollStep;
    private static boolean gameOver;

    // appends the next obstacle pattern after the last block; a pattern with an unknown entry is rolled again
    // sometimes it marks a free block with an item and pushes the following blocks and coins back to make room
    private static void updateObstacles() {
        restart: while (mapCells != null && obstacleFlags != null) {
            obstaclesDirty = false;
            // Index of the newest block in the 120-slot ring; adding 120 before the modulo keeps
            // it non-negative when coinTail2 is 0.
            int lastIndex = (coinTail2 - 1 + 120) % 120;
            // Both tails are saved so a pattern that turns out to hold an unknown entry can be
            // undone and rolled again.
            int savedCoinTail = coinTail;
            int savedBlockTail = coinTail2;
            int lastY = coins2[lastIndex].y;
            int markerY = 0;
            int scanIndex;
            // Walks the block ring backwards from the newest block, wrapping below zero, and stops
            // before passing the head; the first block with a 0x200008 bit sets markerY.
            for (int i = (coinTail2 - 1 + 120) % 120; i >= coinHead2 - 120
                    && (scanIndex = coinHead2 >= coinTail2 && i < 0 ? i + 120 : i) != coinHead2 - 1
                    && scanIndex != 120; i--) {
                if ((coins2[scanIndex].flags & 0x200008) != 0) {
                    markerY = coins2[scanIndex].y;
                    break;
                }
            }

            // keeps a minimum distance to the last marked block
            if (markerY != 0 && lastY - markerY < 1138688) {
                // Pushes the new blocks far enough past the marked one that the gap becomes
                // exactly 1138688 (556 units of 2048).
                applyMirror(false, lastY - markerY + 1138688);
            }

            int tailIndex;
            if ((tailIndex = coinTail2 - 1) < 0) {
                tailIndex += 120;
            }

            int baseY = coins2[tailIndex].y;
            int baseFlags = coins2[tailIndex].flags;
            // An empty ring has no previous block, so the pattern starts at y 0 with plain flags.
            if (coinTail2 == coinHead2) {
                baseY = 0;
                baseFlags = 1;
            }

            // This index is taken before any block is added, so it equals lastIndex unless
            // applyMirror above changed the tail.
            int newLastIndex = (coinTail2 - 1 + 120) % 120;
            boolean anyBlockPlaced = false;
            short tile;
            // The argument to nextRandomTile changes once the last block is at 30720000 or beyond
            // (15000 units of 2048).
            if (baseY < 30720000) {
                tile = nextRandomTile(false);
            } else {
                tile = nextRandomTile(true);
            }

            // mapCells holds start offsets into obstacleFlags; a pattern runs up to the start of
            // the next one, so tile + 1 must still be inside mapCells.
            short tileStart = mapCells[tile];
            short tileEnd = mapCells[tile + 1];
            // The coin tail is kept here, before anything is spawned, so the coins added by this
            // pattern can be shifted later.
            int firstCoin = coinTail % 30;

            // each pattern entry is a triple of type, x and row offset
            for (int entry = tileStart; entry < tileEnd; entry += 3) {
                // Pattern values are whole units; shifting by 11 turns them into the 2048-per-unit
                // fixed point used for positions.
                int obstacleX = obstacleFlags[entry + 1] << 11;
                short rowOffset = obstacleFlags[entry + 2];
                // Only the first entry can lift the base, and only when the previous block has
                // none of the 0x3c000000 bits; the lift brings a low first row up to groundLevel2.
                if (entry == tileStart && rowOffset < groundLevel2 && (baseFlags & 0x3c000000) == 0) {
                    baseY += groundLevel2 - rowOffset << 11;
                }

                int obstacleY = baseY + (rowOffset << 11);
                short obstacleType = obstacleFlags[entry];
                // Spread of the random x offset is centred on zero: with coinWidth - 34816 =
                // 20480, the result runs from about -10240 to 10239 before sign effects of %.
                int randomX = nextRandom() % (coinWidth - 34816) - (coinWidth - 34816 >> 1);
                int widthRatio = fixedDiv(screenWidth - (cameraLeft >> 11 << 1) << 11, groundY);
                int speed;
                // Speed grows by up to 9 steps of 102 and with distance travelled, and is capped
                // at 307200 (150 units).
                if ((speed = 60 * (1024 + nextRandom() % 10 * 102 + fixedDiv(cameraBase, 61440000))) > 307200) {
                    speed = 307200;
                }

                // Scaled by the ratio of the usable screen width to groundY, so moving blocks
                // cross the track in the same time on any screen size.
                int scaledSpeed = fixedMul(speed, widthRatio);
                switch (obstacleType) {
                    case 0:
                        spawnPiece(obstacleX, obstacleY, 1, 0, 0);
                        break;
                    case 1:
                        spawnPiece(obstacleX, obstacleY, 5, scaledSpeed, 0);
                        break;
                    case 2:
                        spawnPiece(obstacleX, obstacleY, 67108864, 0, 0);
                        break;
                    case 3:
                        spawnPiece(obstacleX, obstacleY, 2, 0, 0);
                        break;
                    case 4:
                        addSprite(obstacleX, obstacleY, 4);
                        break;
                    case 6:
                        spawnPiece(obstacleX, obstacleY, 9, 0, randomX);
                        break;
                    case 12:
                        spawnPiece(obstacleX, obstacleY, 65536, 0, 0);
                        break;
                    case 13:
                        spawnPiece(obstacleX, obstacleY, 131072, 0, 409600);
                        break;
                    case 14:
                        spawnPiece(obstacleX, obstacleY, 262144, 0, 0);
                        break;
                    case 15:
                        spawnPiece(obstacleX, obstacleY, 524288, 0, 266240);
                        break;
                    case 16:
                        spawnPiece(obstacleX, obstacleY, 256, 0, 0);
                        break;
                    case 17:
                        spawnPiece(obstacleX, obstacleY, 256, 0, nextRandom() % 2000 + 1000);
                        break;
                    case 23:
                        spawnPiece(obstacleX, obstacleY, 1048577, 0, 0);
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
                            coinTail2 = savedBlockTail;
                            continue restart;
                        }

                        if (obstacleType == 26) {
                            // Type 26 takes the y of the newest block rather than its own row.
                            addSprite(obstacleX, coins2[(coinTail2 - 1 + 120) % 120].y, obstacleType);
                        } else {
                            addSprite(obstacleX, obstacleY, obstacleType);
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
                for (itemIndex = (nextRandom() % ((newLastIndex - lastIndex) % 120) + lastIndex) % 120;
                        (coins2[itemIndex].flags & 1) == 0 || (coins2[itemIndex].flags & 0x700038) != 0;
                        itemIndex = (nextRandom() % ((newLastIndex - lastIndex) % 120) + lastIndex) % 120) {
                }

                // 0x80 marks the block as carrying an item; drawObjects draws it from sprite 587.
                coins2[itemIndex].flags |= 0x80;
                int nextIndex = (itemIndex + 1) % 120;
                // The room needed above the item, as 71680 (35 units) divided by the vertical
                // gravity factor.
                int gap = fixedDiv(71680, gravityY);
                // Only when the next block sits closer than that gap are all later blocks and this
                // pattern's coins pushed back by it.
                if (nextIndex != coinTail2 && coins2[nextIndex].y - coins2[itemIndex].y <= gap) {
                    int blockIndex;
                    for (int i = nextIndex; i < coinTail2 + 120
                            && (blockIndex = nextIndex < coinTail2 ? i : i < 120 ? i : i - 120) != coinTail2; i++) {
                        coins2[blockIndex].y += gap;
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
     * Drops blocks and coins from the head of both rings once they are more than despawnDistance
     * behind the camera; head and tail being equal means the ring is empty.
     */
    private static void trimPassedObstacles() {
        while (coinHead2 != coinTail2 && coins2[coinHead2].y - cameraBase < -despawnDistance) {
            ++coinHead2;
            if (coinHead2 >= 120) {
                coinHead2 -= 120;
            }
        }

        while (coinHead != coinTail && coins[coinHead].y - cameraBase < -despawnDistance) {
            ++coinHead;
            if (coinHead >= 30) {
                coinHead -= 30;
            }
        }
    }

    // steps the timed block stages and the moving blocks
    private static void advanceObstacles(int dt) {
        int index;
        for (int i = coinHead2; i < coinTail2 + 120
                && (index = coinHead2 < coinTail2 ? i : i < 120 ? i : i - 120) != coinTail2; i++) {
            // Flags from 134217728 up to below 536870912 are the three timed stages 0x8000000,
            // 0x10000000 and 0x20000000.
            if (coins2[index].flags >= 134217728 && coins2[index].flags < 536870912 && clock - coins2[index].timer > 34) {
                // moves the stage bit up every 34 ticks and keeps the moving bit
                while (clock - coins2[index].timer > 34 && coins2[index].flags < 536870912) {
                    int movingBit = coins2[index].flags & 4;
                    // Shifting moves the stage bit to the next stage; bit 4 is cleared before the
                    // shift so it is not moved into bit 8, then put back.
                    coins2[index].flags = (coins2[index].flags & ~4) << 1 | movingBit;
                    coins2[index].timer += 34;
                }
            } else if ((coins2[index].flags & 0x20000000) == 536870912) {
                // Stage 0x20000000 sinks the block by 11 scroll steps per call and turns it into
                // the removed state 1073741824 after three screen heights.
                int step = fixedMul(scrollStep, 11);
                coins2[index].y -= step;
                coins2[index].offset += step;
                if (coins2[index].offset > screenHeight * 3 << 11) {
                    coins2[index].flags = 1073741824;
                }
            }

            if ((coins2[index].flags & 4) == 4) {
                coins2[index].x += fixedDiv(fixedMul(coins2[index].velocity, 11), gravityX);
                // bounces off the track edges
                if (coins2[index].x - (coinWidth >> 1) < 0) {
                    // At the left edge the velocity is forced positive and at the right edge
                    // negative, so a block that overshoots is never sent further out.
                    coins2[index].velocity = -coins2[index].velocity > coins2[index].velocity ? -coins2[index].velocity : coins2[index].velocity;
                } else if (coins2[index].x + (coinWidth >> 1) > groundY) {
                    coins2[index].velocity = -coins2[index].velocity < coins2[index].velocity ? -coins2[index].velocity : coins2[index].velocity;
                }
            }

            if ((coins2[index].flags & 0x100) == 256) {
                // Bit 0x100 waits: with no delay it starts as soon as the camera is within 307200,
                // otherwise the timer starts once the block is in view and the offset is the delay
                // in ticks.
                if (coins2[index].offset == 0 && coins2[index].y < cameraBase + 307200) {
                    coins2[index].flags = 512;
                    coins2[index].timer = clock;
                } else if (coins2[index].timer == 0 && coins2[index].offset > 0 && coins2[index].y - cameraBase < despawnDistance) {
                    coins2[index].timer = clock;
                } else if (coins2[index].timer > 0 && coins2[index].offset > 0 && clock - coins2[index].timer > coins2[index].offset) {
                    coins2[index].flags = 512;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x200) == 512) {
                // From 0x200 to 0x8000 each stage lasts 120, 120, 120, 380, 55, 55 and 56 ticks,
                // after which the block is removed.
                if (clock - coins2[index].timer > 120) {
                    coins2[index].flags = 1024;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x400) == 1024) {
                if (clock - coins2[index].timer > 120) {
                    coins2[index].flags = 2048;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x800) == 2048) {
                if (clock - coins2[index].timer > 120) {
                    coins2[index].flags = 4096;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x1000) == 4096) {
                if (clock - coins2[index].timer > 380) {
                    coins2[index].flags = 8192;
                    coins2[index].timer = clock;
                    // the roll only advances the random sequence
                    if (nextRandom() % 2 == 1) {
                    }
                }
            } else if ((coins2[index].flags & 0x2000) == 8192) {
                if (clock - coins2[index].timer > 55) {
                    coins2[index].flags = 16384;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x4000) == 16384) {
                if (clock - coins2[index].timer > 55) {
                    coins2[index].flags = 32768;
                    coins2[index].timer = clock;
                }
            } else if ((coins2[index].flags & 0x8000) == 32768) {
                if (clock - coins2[index].timer > 56) {
                    coins2[index].flags = 1073741824;
                }
            } else if ((coins2[index].flags & 0x10000) == 65536 || (coins2[index].flags & 0x20000) == 131072
                    || (coins2[index].flags & 0x40000) == 262144 || (coins2[index].flags & 0x80000) == 524288) {
                // blocks sliding back and forth along the track
                int range;
                // Bits 0x10000 and 0x20000 slide over 409600, bits 0x40000 and 0x80000 over
                // 266240, matching the offsets given in updateObstacles.
                if ((coins2[index].flags & 0x30000) != 0) {
                    range = 409600;
                } else {
                    range = 266240;
                }

                // 0x10000 and 0x40000 start moving forward once in view; 0x20000 and 0x80000 start
                // moving back once the far end of their range is in view.
                if ((coins2[index].flags & 0x50000) != 0 && coins2[index].velocity == 0 && coins2[index].y - cameraBase < despawnDistance) {
                    coins2[index].velocity = 1;
                }

                if ((coins2[index].flags & 0xa0000) != 0 && coins2[index].velocity == 0 && coins2[index].y - cameraBase - range > despawnDistance) {
                    coins2[index].velocity = -1;
                }

                int newOffset;
                // Past the range the velocity turns and the excess is mirrored: range 409600 and
                // offset 410000 give 409200.
                if ((newOffset = coins2[index].offset + 660 * coins2[index].velocity) > range && coins2[index].velocity > 0) {
                    coins2[index].velocity = 0 - coins2[index].velocity;
                    newOffset = (range << 1) - newOffset;
                }

                // This tests the old offset, so a block reflects one step after going below zero;
                // -660 becomes 660.
                if (coins2[index].offset < 0 && coins2[index].velocity < 0) {
                    coins2[index].velocity = 0 - coins2[index].velocity;
                    newOffset = 0 - newOffset;
                }

                // y moves by the change in offset, so the block keeps its place relative to the
                // start of its slide.
                coins2[index].y += newOffset - coins2[index].offset;
                coins2[index].offset = newOffset;
                if (coins2[index].y - cameraBase < 0) {
                    coins2[index].flags = 1073741824;
                }
            }

            // 0x200000 blocks with offset 1 to 3 advance one frame for every 81 timer units, 11
            // units per call, and stop at 4.
            if ((coins2[index].flags & 0x200000) != 0 && coins2[index].offset > 0 && coins2[index].offset < 4) {
                coins2[index].timer += 11;
                while (coins2[index].timer > 81) {
                    coins2[index].timer -= 81;
                    coins2[index].offset++;
                }
            }
        }
    }

    private static void drawObjects() {
        // Width left for the two stretched middles after the fixed caps of 11, 15 and 12 pixels; a
        // negative remainder is kept as overflow and moves the right cap left.
        int stretch = (screenWidth2 >> 11) - 11 - 15 - 12;
        int overflow = 0;
        if (stretch < 0) {
            overflow = stretch;
            stretch = 0;
        }

        int segment = stretch - (stretch >> 1);
        int index;
        for (int i = coinHead2; i < coinTail2 + 120
                && (index = coinHead2 < coinTail2 ? i : i < 120 ? i : i - 120) != coinTail2; i++) {
            if (toScreenY(coins2[index].y - cameraBase) >= -33) {
                // Blocks with none of the 0xfff01 bits are drawn here; others go to drawObstacle.
                // Bit 2 blocks are drawn only when cardY is 3.
                if ((coins2[index].flags & 0xfff01) == 0 && ((coins2[index].flags & 2) != 2 || cardY == 3)) {
                    if ((coins2[index].flags & 0x8000000) == 134217728) {
                        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
                        int top = toScreenY(coins2[index].y - cameraBase);
                        drawFrame(remapIndex(529), left, top, 20, 0);
                        int right = toScreenX(coins2[index].x) + (screenWidth2 >> 11 >> 1);
                        drawFrame(remapIndex(530), right + overflow, top, 24, 0);
                    } else if ((coins2[index].flags & 0x10000000) == 268435456) {
                        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
                        int top = toScreenY(coins2[index].y - cameraBase);
                        drawFrame(remapIndex(531), left, top, 20, 0);
                        int right = toScreenX(coins2[index].x) + (screenWidth2 >> 11 >> 1);
                        drawFrame(remapIndex(532), right + overflow, top, 24, 0);
                    } else if ((coins2[index].flags & 0x20000000) == 536870912) {
                        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
                        int top = toScreenY(coins2[index].y - cameraBase);
                        drawFrame(remapIndex(533), left, top, 20, 0);
                        int right = toScreenX(coins2[index].x) + (screenWidth2 >> 11 >> 1);
                        drawFrame(remapIndex(534), right + overflow, top, 24, 0);
                    } else if ((coins2[index].flags & 0x4000000) == 67108864) {
                        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
                        int top = toScreenY(coins2[index].y - cameraBase);
                        drawFrame(remapIndex(524), left, top, 20, 0);
                        left += 11;
                        drawRepeatedSprite(remapIndex(525), left, top, segment);
                        int middle = left + segment;
                        drawFrame(remapIndex(526), middle, top, 20, 0);
                        middle += 12;
                        drawRepeatedSprite(remapIndex(527), middle, top, segment);
                        drawFrame(remapIndex(528), middle + segment + overflow, top, 20, 0);
                    } else if ((coins2[index].flags & 2) == 2 && cardY == 3) {
                        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
                        int top = toScreenY(coins2[index].y - cameraBase);
                        drawFrame(987, left, top, 20, 0);
                        left += 7;
                        drawRepeatedSprite(988, left, top, segment);
                        int middle = left + segment;
                        drawFrame(989, middle, top, 20, 0);
                        middle += 12;
                        drawRepeatedSprite(990, middle, top, segment);
                        drawFrame(991, middle + segment + overflow, top, 20, 0);
                    }
                } else {
                    drawObstacle(index);
                }
            }
        }

        // items on the blocks, drawn from the farthest block back
        int itemIndex;
        // Items are drawn after all blocks so no block covers them.
        for (int i = (coinTail2 - 1 + 120) % 120; i >= coinHead2 - 120
                && (itemIndex = coinHead2 >= coinTail2 && i < 0 ? i + 120 : i) != coinHead2 - 1
                && itemIndex != 120; i--) {
            if ((coins2[itemIndex].flags & 0x10) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase);
                if (cardY == 1) {
                    drawFrame(956, itemX, itemY, 33, 0);
                } else {
                    drawFrame(remapIndex(573), itemX, itemY, 33, 0);
                }
            }

            if ((coins2[itemIndex].flags & 0x20) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase);
                drawFrame(remapIndex(583), itemX, itemY, 33, 0);
            }

            // Bits 8 and 0x40 share one spot, and 8 wins when both are set.
            if ((coins2[itemIndex].flags & 8) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase) + 3;
                drawFrame(remapIndex(568), itemX, itemY, 33, 0);
            } else if ((coins2[itemIndex].flags & 0x40) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase) + 3;
                drawFrame(remapIndex(569), itemX, itemY, 33, 0);
            }

            if ((coins2[itemIndex].flags & 0x80) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase);
                drawFrame(remapIndex(587), itemX, itemY, 33, 0);
            }

            if ((coins2[itemIndex].flags & 0x100000) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x + coins2[itemIndex].offset);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase);
                if (cardY == 1) {
                    drawFrame(957, itemX, itemY, 33, 0);
                } else {
                    drawFrame(remapIndex(591), itemX, itemY, 33, 0);
                }
            }

            if ((coins2[itemIndex].flags & 0x200000) != 0) {
                int itemX = toScreenX(coins2[itemIndex].x);
                int itemY = toScreenY(coins2[itemIndex].y - cameraBase) + 1;
                // Offset 1 to 3 is the animation frame of a 0x200000 block.
                if (coins2[itemIndex].offset == 1) {
                    drawFrame(remapIndex(570), itemX, itemY, 33, 0);
                } else if (coins2[itemIndex].offset == 3) {
                    drawFrame(remapIndex(572), itemX, itemY, 33, 0);
                } else {
                    drawFrame(remapIndex(571), itemX, itemY, 33, 0);
                }
            }

            if ((coins2[itemIndex].flags & 0x400000) != 0) {
                drawFrame(1233, toScreenX(coins2[itemIndex].x), toScreenY(coins2[itemIndex].y - cameraBase), 33, 0);
            }
        }
    }

    // draws a block from a left cap, a repeated middle and a right cap picked by its state
    private static void drawObstacle(int index) {
        int blockWidth = screenWidth2 >> 11;
        int leftSprite = 24;
        int middleSprite = 25;
        int rightSprite = 26;
        // Checks run from the top so a block with several bits takes the first match; plain blocks
        // keep sprites 24 to 26.
        if ((coins2[index].flags & 5) == 5) {
            leftSprite = 535;
            middleSprite = 536;
            rightSprite = 537;
        } else if ((coins2[index].flags & 2) == 2) {
            leftSprite = 538;
            middleSprite = 539;
            rightSprite = 540;
        } else if ((coins2[index].flags & 0x100) == 256) {
            leftSprite = 544;
            middleSprite = 545;
            rightSprite = 546;
        } else if ((coins2[index].flags & 0x200) == 512) {
            leftSprite = 547;
            middleSprite = 548;
            rightSprite = 549;
        } else if ((coins2[index].flags & 0x400) == 1024) {
            leftSprite = 550;
            middleSprite = 551;
            rightSprite = 552;
        } else if ((coins2[index].flags & 0x800) == 2048) {
            leftSprite = 553;
            middleSprite = 554;
            rightSprite = 555;
        } else if ((coins2[index].flags & 0x1000) == 4096) {
            leftSprite = 556;
            middleSprite = 557;
            rightSprite = 558;
        } else if ((coins2[index].flags & 0x2000) == 8192) {
            leftSprite = 559;
            middleSprite = 560;
            rightSprite = 561;
        } else if ((coins2[index].flags & 0x4000) == 16384) {
            leftSprite = 562;
            middleSprite = 563;
            rightSprite = 564;
        } else if ((coins2[index].flags & 0x8000) == 32768) {
            leftSprite = 565;
            middleSprite = 566;
            rightSprite = 567;
        } else if ((coins2[index].flags & 0x10000) == 65536 || (coins2[index].flags & 0x20000) == 131072
                || (coins2[index].flags & 0x40000) == 262144 || (coins2[index].flags & 0x80000) == 524288) {
            leftSprite = 541;
            middleSprite = 542;
            rightSprite = 543;
        }

        // If the caps are wider than the block, the middle is left out and the right cap is moved
        // left to overlap.
        int stretch = blockWidth - getFrameWidth(remapIndex(leftSprite)) - getFrameWidth(remapIndex(rightSprite));
        int overflow = 0;
        if (stretch < 0) {
            overflow = stretch;
            stretch = 0;
        }

        int left = toScreenX(coins2[index].x) - (screenWidth2 >> 11 >> 1);
        int top = toScreenY(coins2[index].y - cameraBase);
        drawFrame(remapIndex(leftSprite), left, top, 20, 0);
        int middle = left + getFrameWidth(remapIndex(leftSprite));
        drawRepeatedSprite(remapIndex(middleSprite), middle, top, stretch);
        drawFrame(remapIndex(rightSprite), middle + (stretch + overflow), top, 20, 0);
    }

    // tiles a sprite over the given width; the last partial tile is clipped
    private static void drawRepeatedSprite(int spriteId, int startX, int startY, int totalWidth) {
        int frameWidth = getFrameWidth(spriteId);
        int frameHeight = getFrameHeight(spriteId);
        // Whole tiles first; the rest, less than one frame width, is drawn through a clip so it is
        // cut off.
        if (totalWidth >= frameWidth) {
            int tileCount = totalWidth / frameWidth;
            for (int i = 0; i < tileCount; i++) {
                drawFrame(remapIndex(spriteId), startX, startY, 20, 0);
                startX += frameWidth;
                totalWidth -= frameWidth;
            }
        }

        if (totalWidth > 0) {
            int left = startX - alignOffsetX(20, totalWidth);
            int top = startY - alignOffsetY(20, frameHeight);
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

                graphics2.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawFrame(spriteId, left, top, 0, 0);
                // The saved clip is restored afterwards.
                applyClip();
            }
        }
    }

    /**
     * particleIndex -1 means no particle is waiting to be removed.
     */
    private static void resetParticles() {
        particleCount = 0;
        playerIndex = 0;
        particleIndex = -1;
    }

    // draws the particles, then removes the one marked for removal and updates the coin it hit
    private static void drawParticlesAndRemove() {
        for (int i = 0; i < particleCount; ++i) {
            int particleX = toScreenX(particles[i].x);
            int particleY = toScreenY(particles[i].y - cameraBase);
            if (cardY == 4 && particles[i].speed > 819200) {
                drawFrame(1232, particleX, particleY, 3, 0);
            } else if (cardY == 4 && particles[i].speed < -819200) {
                drawFrame(1231, particleX, particleY, 3, 0);
            } else {
                drawFrame(remapIndex(626), particleX, particleY, 3, 0);
            }
        }

        if (particleIndex != -1) {
            // Fields are copied down one slot rather than references, so each array slot keeps its
            // own Particle object.
            for (int i = particleIndex; i < particleCount - 1; i++) {
                particles[i].x = particles[i + 1].x;
                particles[i].y = particles[i + 1].y;
                particles[i].speed = particles[i + 1].speed;
                particles[i].extra = particles[i + 1].extra;
            }

            --particleCount;
            particleIndex = -1;
            // The coin that the removed particle hit changes type: 11 becomes 31, 22 and 26 use up
            // one respawn or reset while any are left, and all others become 32.
            if (coins[ignoredSprite].type == 11) {
                coins[ignoredSprite].type = 31;
            } else if (coins[ignoredSprite].type == 22 && coins[ignoredSprite].respawnsLeft > 0) {
                --coins[ignoredSprite].respawnsLeft;
                coins[ignoredSprite].state = 1;
            } else if (coins[ignoredSprite].type == 26 && coins[ignoredSprite].resetsLeft > 0) {
                --coins[ignoredSprite].resetsLeft;
                coins[ignoredSprite].frame = 0;
            } else {
                coins[ignoredSprite].type = 32;
            }

            // Cleared so the next removal must set a coin again.
            ignoredSprite = -1;
        }
    }
}
