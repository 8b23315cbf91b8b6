import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] colorTable;
    private static boolean paused;
    private static byte[] transparencyChunk = "tRNS".getBytes();
    private static byte[] imageData = new byte[64814];
    private static int frameCounter;
    private static int accumulator;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clock;
    private static int distance;
    private static int blinkTimer;
    private static int flashTimer;
    private static byte[] saveData2;
    private static boolean hidden;
    private static boolean platformsReady;
    private static int pointerX;
    private static boolean soundEnabled;
    private static boolean weaponFired = false;
    private static boolean downHeld;
    private static int trackSpeed;
    private static int lastState;
    private static int rowTimer;
    private static int playerX;
    private static boolean blinkState;
    private static short[] randomTable;
    private static int jumpSpeed;
    private static int bounceSpeed;
    private static int pitchLimit;
    private static int groundLevel;
    private static int groundY;
    private static int despawnDistance;
    private static int gravityX;
    private static int gravityY;
    private static int boostSpeed;
    private static int cardY;
    private static boolean isTimed;
    private static Coin[] coins;
    private static int coinHead;
    private static int coinTail;
    private static int fallTimer;
    private static int velocityY;
    private static int ballVelocityX;
    private static int flipDirection;
    private static int accelY;
    private static int ammoType;
    private static int altitude;
    private static int grabX;
    private static int grabY;
    private static boolean facingLeft;
    private static int playerHeight;
    private static int flags;
    private static int elapsedTicks;
    private static boolean prevFacingLeft;
    private static int targetTilt;
    private static int targetAltitude;
    private static int distanceStep;
    private static int nextCloudX;
    private static int nextTreeX;
    private static int nextRockX;
    private static int obstacleCount;
    private static int comboStep;
    private static int groundAnchor;
    private static int coinHead2;
    private static int coinTail2;
    private static int coinWidth;
    private static int groundLevel2;
    private static boolean obstaclesDirty;
    private static Block[] coins2;
    private static int particleCount;
    private static int particleIndex;
    private static Particle[] particles;
    private static int cameraLeft;
    private static int cameraBase;
    private static boolean busy2;
    private static boolean timingActive;
    /**
     * Shots fire up at jumpSpeed from the horizontal middle, groundY / 2. The first obstacle
     * distances are random: clouds at 1000 to 9999, trees at 2500 to 11999, rocks at 3000 to
     * 11999.
     */
    private static void resetState() {
        velocityY = 0;
        ballVelocityX = bounceSpeed;
        flipDirection = 0;
        accelY = -jumpSpeed;
        ammoType = groundY >> 1;
        altitude = 0;
        grabX = ammoType;
        grabY = altitude;
        facingLeft = true;
        fallTimer = -46;
        flags = 0;
        elapsedTicks = 0;
        groundAnchor = ammoType;
        nextCloudX = nextRandom() % 9000 + 1000;
        nextTreeX = nextRandom() % 9500 + 2500;
        nextRockX = nextRandom() % 9000 + 3000;
        obstacleCount = 0;
        comboStep = 0;
    }
    private static void addFlags(int value) {
        flags |= value;
        elapsedTicks = 0;
        // Flags 0x1000 and 0x2000 restart distanceStep; every addFlags call restarts elapsedTicks.
        if ((value & 0x3000) != 0) distanceStep = 0;
    }
    private static void removeFlags(int value) {
        flags &= ~value;
    }
    private static void drawPlayer() {
        if (velocityY < 0 && facingLeft) groundAnchor = ammoType;
        else if (velocityY >= 0 && !facingLeft) groundAnchor = ammoType;
        // The facing flips only after moving 11000 units away from the anchor, so small jitter
        // does not turn the sprite.
        if (ammoType - groundAnchor >= 11000) facingLeft = false;
        if (ammoType - groundAnchor < -11000 && soundEnabled) facingLeft = true;
        int y = toScreenY(altitude);
        if (altitude < 0 && (flags & 0x400) != 0) {
            if (-altitude > groundLevel) y = toScreenY(groundLevel);
            else y = toScreenY(0 - altitude);
        }
        int frame = 29;
        if ((flags & 0x4000) != 0) {
            // Frames advance one step every 409 ticks from frame 29; the y correction keeps
            // shorter frames centred on the 46-pixel-tall sprite.
            frame = elapsedTicks / 409;
            frame += 29;
            y -= (46 - getFrameHeight(frame)) >> 1;
        }
        if ((flags & 0x8000) != 0) {
            frame = 31;
            y -= (46 - getFrameHeight(frame)) >> 1;
        }
        if ((flags & 0x100) != 0) {
            frame = elapsedTicks / 204;
            frame += 29;
            y -= (46 - getFrameHeight(frame)) >> 1;
        }
        if ((flags & 0x200) != 0) {
            frame = 31;
            y -= (46 - getFrameHeight(frame)) >> 1;
        }
        int customHeight = y;
        int dxf;
        if (facingLeft) {
            dxf = -4;
        } else {
            dxf = 5;
        }
        if (isPlatformSelected() && soundEnabled) dxf = -4;
        if ((flags & 0x1000) != 0) {
            int rnd = nextRandom() % 2;
            rnd += 588;
            drawFrame(remapIndex(rnd), toScreenX(ammoType) + dxf, y - 23, 3, 0);
        } else if ((flags & 0x2000) != 0) {
            int rnd = nextRandom() % 4;
            rnd += 588;
            if (rnd <= 590) drawFrame(remapIndex(rnd), toScreenX(ammoType) + dxf, y - 23, 3, 0);
        }
        int v = y - getTypeOffset(5);
        int x;
        if (isPlatformSelected() && soundEnabled) {
            x = toScreenX(ammoType);
            if (ballVelocityX > pitchLimit) {
                y -= 3;
                drawFrame(remapIndex(518), x, y, 33, 0);
            } else {
                drawFrame(remapIndex(519), x, y, 33, 0);
            }
            customHeight -= 39;
            drawFrame(remapIndex(520), x, customHeight, 33, 0);
            if ((flags & 0x20000) != 0) {
                if (ballVelocityX >= boostSpeed - 81920) drawFrame(remapIndex(599), x, v, 17, 0);
                else if (ballVelocityX >= boostSpeed - 163840) drawFrame(remapIndex(598), x, v, 17, 0);
                else if (ballVelocityX >= boostSpeed - 204800) drawFrame(remapIndex(597), x, v, 17, 0);
                else drawFrame(remapIndex(596), x, v, 17, 0);
            }
        } else {
            int anchor = 0;
            if ((flags & 0x100000) != 0) {
                if (facingLeft) anchor = 4;
                int trx = 0;
                int ty = 0;
                int target;
                // The shake grows in stages: after 3241 ticks the sprite jitters every frame, and
                // after 6281 it uses the last frames and jitters one time in four.
                if (elapsedTicks > 6281) {
                    target = ((elapsedTicks >> 4) % 3) + 1241;
                    if (nextRandom() % 4 > 2) {
                        trx = nextRandom() % 5 - 2;
                        ty = nextRandom() % 5 - 2;
                    }
                } else if (elapsedTicks > 3241) {
                    target = ((elapsedTicks >> 4) % 3) + 1238;
                    trx = nextRandom() % 5 - 2;
                    ty = nextRandom() % 5 - 2;
                } else {
                    target = ((elapsedTicks >> 4) % 3) + 1235;
                }
                x = toScreenX(ammoType);
                drawFrame(1234, x + trx, y - 104 + ty, 17, anchor);
                drawFrame(target, x + trx, y - 104 + ty + 104, 17, anchor);
            } else {
                if (facingLeft) {
                    x = toScreenX(ammoType) - 8;
                } else {
                    x = toScreenX(ammoType) + 8;
                    anchor = 4;
                }
                if ((flags & 0x200000) != 0) {
                    int flip = 0;
                    if (!prevFacingLeft) flip = 4;
                    drawFrame(1233, toScreenX(targetTilt),
                            toScreenY(targetAltitude - cameraBase), 3, flip);
                }
                if ((flags & 0x4000) != 0) y = fallTimer;
                if (ballVelocityX > pitchLimit) {
                    y -= 5;
                    drawFrame(remapIndex(32), x, y, 33, anchor);
                } else {
                    drawFrame(remapIndex(frame), x, y, 33, anchor);
                }
                if ((flags & 0x20000) != 0) {
                    int mirr = 24;
                    int targX = x + 8 + getTypeOffset(2);
                    if (facingLeft) {
                        mirr = 20;
                        targX = x - 8 - getTypeOffset(2);
                    }
                    if (ballVelocityX >= boostSpeed - 81920) drawFrame(remapIndex(594), targX, v, mirr, anchor);
                    else if (ballVelocityX >= boostSpeed - 163840) drawFrame(remapIndex(593), targX, v, mirr, anchor);
                    else if (ballVelocityX >= boostSpeed - 204800) drawFrame(remapIndex(592), targX, v, mirr, anchor);
                    else drawFrame(remapIndex(591), targX, v, mirr, anchor);
                }
                customHeight -= 46;
            }
        }
        if ((flags & 0x800) != 0) {
            int frl = ((clock >> 6) % 2) + 521;
            int trx = -8;
            int anchor = 4;
            if (facingLeft) {
                anchor = 0;
                trx = 8;
            }
            drawFrame(remapIndex(frl), x + trx, customHeight, 3, anchor);
        }
        if ((flags & 7) != 0) {
            int armX = x;
            int anchor = 4;
            if (facingLeft) {
                armX += 31 + getTypeOffset(1);
                anchor = 0;
            } else {
                armX -= 31 + getTypeOffset(1);
            }
            int y2 = toScreenY(altitude) + 5 - 46;
            int frame2;
            if ((flags & 1) == 1 && elapsedTicks > 61) {
                frame2 = clock % 3 + 574;
            } else if ((flags & 4) == 4 && elapsedTicks > 102) {
                frame2 = clock % 3 + 580;
            } else {
                frame2 = clock % 3 + 577;
            }
            drawFrame(remapIndex(frame2), armX, y2, 17, anchor);
        }
        if ((flags & 8) != 0) {
            if (prevFacingLeft) drawFrame(remapIndex(582), toScreenX(targetTilt),
                    toScreenY(targetAltitude), 17, 0);
            else drawFrame(remapIndex(582), toScreenX(targetTilt),
                    toScreenY(targetAltitude), 17, 4);
        }
        if ((flags & 0x70) != 0) {
            int v2 = customHeight - getTypeOffset(4);
            int shotFrame;
            int anchor = 4;
            int targ = x;
            if (facingLeft) {
                anchor = 0;
                targ += 8 + getTypeOffset(3);
            } else targ -= 8 + getTypeOffset(3);
            shotFrame = clock % 3 + 584;
            drawFrame(remapIndex(shotFrame), targ, v2, 33, anchor);
        }
        if ((flags & 0x80) != 0) drawFrame(remapIndex(583),
                toScreenX(targetTilt), toScreenY(targetAltitude), 33, 0);
        if ((flags & 0x40000) != 0) {
            int mirr = 24;
            int anchor = 4;
            if (prevFacingLeft) {
                anchor = 0;
                mirr = 4;
            }
            drawFrame(remapIndex(591), toScreenX(targetTilt), toScreenY(targetAltitude), mirr, anchor);
        }
        // Darkened screen with a lit circle around the player
        if (cardY == 2 && !busy2 && soundEnabled && !timingActive) {
            int spotX = toScreenX(ammoType);
            int w = 167, h = 167;
            int v2 = y - 11;
            drawFrame(1129, spotX, v2, 40, 0);
            drawFrame(1129, spotX, v2, 24, 5);
            drawFrame(1129, spotX, v2, 36, 4);
            drawFrame(1129, spotX, v2, 20, 2);
            int k;
            // Dark tiles 90 pixels wide fill the screen left and right of the lit square, 167
            // pixels from its centre.
            for (k = spotX - w; k > 0; k -= 90) {
                int j;
                for (j = 0; j < screenHeight; j += 90) {
                    drawFrame(1130, k, j, 24, 0);
                }
            }
            for (k = spotX + w; k < screenWidth; k += 90) {
                int j;
                for (j = 0; j < screenHeight; j += 90) {
                    drawFrame(1130, k, j, 20, 0);
                }
            }
            int x2 = clipX;
            int y2 = clipY;
            int cw = clipWidth;
            int ch = clipHeight;
            // Above and below the square, the clip stops the tiles from covering the lit area; the
            // old clip is saved and restored afterwards.
            setClip(spotX - w, 0, w << 1, v2 - h);
            for (k = spotX - w; k < spotX + w; k += 90) {
                int j;
                for (j = 0; j < v2 - h; j += 90) {
                    drawFrame(1130, k, j, 20, 0);
                }
            }
            setClip(spotX - w, v2 + h, w << 1, screenHeight - v2 - h);
            for (k = spotX - w; k < spotX + w; k += 90) {
                int j;
                for (j = v2 + h; j < screenHeight; j += 90) {
                    drawFrame(1130, k, j, 20, 0);
                }
            }
            setClip(x2, y2, cw, ch);
        }
    }
    private static void spawnCard(boolean down) {
        // No shot is spawned while any of the 0x194d77 flags is active.
        if ((flags & 0x194d77) != 0) return;
        int xv = 0;
        byte typ = saveData2[5];
        int j, i, pow = 0, psu = 0;
        if (typ == 0) {
            if (coinHead != coinTail) {
                int dis = 0;
                // The coin ring has 30 slots; j runs past the end and is folded back so a wrapped
                // ring is scanned from head to tail.
                for (j = coinHead; j < coinTail + 30; j++) {
                    if (coinHead < coinTail) i = j;
                    else i = (j < 30 ? j : j - 30);
                    if (i == coinTail) break;
                    // The first coin that is not type 4 or 32 and lies between the player and
                    // despawnDistance becomes the target.
                    if (coins[i].type == 4 || coins[i].type == 32
                            || coins[i].y - cameraBase <= altitude
                            || coins[i].y - cameraBase >= despawnDistance) continue;
                    dis = coins[i].x;
                    psu = coins[i].y - cameraBase;
                    if (coins[i].type == 5) psu += divFixed(126976, gravityY);
                    if (psu < altitude) {
                        psu = 0;
                        dis = 0;
                    } else {
                        pow = 1;
                        break;
                    }
                }
                // The horizontal speed is chosen so the shot covers dis - ammoType over the
                // vertical gap; the gap must be nonzero or this divides by zero.
                if (pow != 0) xv = (dis - ammoType) * (2457600 / (psu - altitude - playerHeight));
            }
            if (xv == 0) {
                int c;
                // The loop keeps drawing until c is outside -1..1, so the random speed is never
                // infinite and is at most 2457600 / 2.
                for (c = nextRandom() % 20 - 10; c == 0 || c == 1 || c == -1;
                     c = nextRandom() % 20 - 10) {
                }
                xv = 2457600 / c;
            }
        } else if (typ == 1) {
            xv = 0;
        } else {
            xv = 0;
            // The pointer offset from the screen centre, scaled to ±2048 (±1.0), sets the aim. A
            // pointer at the right edge gives the full 2457600.
            if (down) xv = mulFixed(2457600, (((pointerX - (screenWidth >> 1)) << 11) / (screenWidth >> 1)));
        }
        int x = ammoType, y = altitude + playerHeight;
        if (particleCount < 0) particleCount = 0;
        // At most 10 particles exist; extra shots are dropped.
        if (particleCount < 10) {
            particles[particleCount].x = x;
            particles[particleCount].y = y + cameraBase;
            particles[particleCount].velocityX = xv;
            if (cardY == 1 || cardY == 3) {
                particles[particleCount].gravity = -6553600;
                particles[particleCount].velocityY = 2355200;
                // In modes 1 and 3 shots follow an arc under gravity, so the horizontal speed is
                // scaled by the same ratio as the vertical.
                particles[particleCount].velocityX = mulFixed(particles[particleCount].velocityX, divFixed(2355200, 2457600));
                if (pow != 0) {
                    particles[particleCount].velocityY = mulFixed(2457, particles[particleCount].velocityY);
                    particles[particleCount].velocityX = mulFixed(2457, particles[particleCount].velocityX);
                }
            } else {
                particles[particleCount].velocityY = 2457600;
                particles[particleCount].gravity = 0;
            }
            particleCount++;
            particleIndex = 0;
        }
        if (cardY != 1 && cardY != 3) {
            nextRandom();
            return;
        }
        if (nextRandom() % 2 == 0) return;
    }
    private static boolean hasActiveFlags() {
        // The 0x20 flag counts only after 1536 ticks.
        if ((flags & 0x3000c7) != 0
                || ((flags & 0x20) != 0 && elapsedTicks > 1536)) return true;
        return false;
    }
    private static void resetTrack() {
        coinHead2 = 0;
        coinTail2 = 0;
        clearTileUsage();
        obstaclesDirty = false;
    }
    private static void addBlock(int x, int y, int style, int speed, int offset) {
        // Snap the position to the grid in scaled space
        int rx = mulFixed(y, gravityY);
        rx >>= 11;
        rx <<= 11;
        y = divFixed(rx, gravityY);
        coins2[coinTail2].x = x;
        coins2[coinTail2].y = y;
        coins2[coinTail2].flags = style;
        coins2[coinTail2].state = 0;
        coins2[coinTail2].speed = speed;
        coins2[coinTail2].offset = offset;
        ++coinTail2;
        while (coinTail2 >= 120) coinTail2 -= 120;
    }
    private static void updateBricks() {
        int i, j, m = 0, t;
        if (hasActiveFlags()) {
            if (!obstaclesDirty) {
                obstaclesDirty = true;
                m = 0;
                // Drop the blocks that lie beyond the visible range
                for (j = (coinTail2 - 1 + 120) % 120;
                     j >= coinHead2 - 120;
                     --j) {
                    if (coinHead2 >= coinTail2) {
                        if (j < 0) i = 120 + j;
                        else i = j;
                    } else i = j;
                    // The walk stops once it passes the oldest block or goes out of range.
                    if (i == coinHead2 - 1 || i == 120) break;
                    if (coins2[i].y - cameraBase > despawnDistance) continue;
                    if (coinTail2 != (i + 1 + 120) % 120) {
                        coinTail2 = (i + 1 + 120) % 120;
                        m = coins2[i].y;
                    }
                    break;
                }
                if (m != 0) {
                    for (j = (coinTail - 1 + 30) % 30;
                         j >= coinHead - 30;
                         --j) {
                        if (coinHead >= coinTail) {
                            if (j < 0) i = 30 + j;
                            else i = j;
                        } else i = j;
                        if (i == coinHead - 1 || i == 30) break;
                        // Coins beyond the range are marked type 32, not removed; spawnCard skips
                        // type 32.
                        if (coins[i].y - cameraBase > despawnDistance) coins[i].type = 32;
                    }
                }
            }
        }
        // The tail slot holds the newest block; stepping back one with wraparound gives its index,
        // e.g. coinTail2 = 0 reads slot 119.
        t = coinTail2 - 1;
        if (t < 0) t = 120 + t;
        m = coins2[t].y;
        // An empty ring has no real newest block, so a seed block is laid at a fixed height before
        // anything else is generated.
        if (coinTail2 == coinHead2) {
            m = 61440;
            addBlock(327680, m, 1, 0, 0);
        }
        // Obstacle updates start only above height 3000, about one in 20 calls, and never while
        // flags 0x100007 are set.
        if (m > 6144000 && m - cameraBase < despawnDistance && nextRandom() % 20 == 10
                && (flags & 0x100007) == 0 && (!hasActiveFlags() || !obstaclesDirty)) {
            updateObstacles();
        }
        // The fill length is the distance from the newest block up to despawnDistance above the
        // camera; fillBricks returns at once if it is negative.
        fillBricks(true, despawnDistance - m + cameraBase);
    }
    private static void fillBricks(boolean bonus, int length) {
        if (length < 0) return;
        int t = coinTail2 - 1;
        if (t < 0) t = 120 + t;
        int m = coins2[t].y;
        int i = coins2[t].flags;
        if (coinTail2 == coinHead2) {
            m = 0;
            i = 1;
        }
        int start = m;
        int style;
        int next;
        // The loop keeps adding blocks until the requested length is covered, the previous block
        // is no longer a special 0x3c000000 style, and the newest block has reached
        // despawnDistance above the camera.
        for (; (m - start < length) || ((i & 0x3c000000) != 0) || ((m - cameraBase) < despawnDistance);
             m = next, i = style) {
            // Heights are fixed point with 11 fraction bits, so y is the whole-unit height;
            // 6144000 >> 11 is 3000.
            int y = m >> 11;
            style = 1;
            int power = 0;
            int shift = 0;
            if ((nextRandom() % 5 == 0) && (i & 0x3c000000) == 0) style = 67108864;
            boolean moving = false;
            // The chance of a moving block grows with height: at y = 8000 it is 20 in 100, and
            // below 5500 it is zero.
            if ((y > 5500) && ((nextRandom() % 100) < (y / 400))) moving = true;
            if (moving) {
                int x_ = screenWidth - (cameraLeft >> 11 << 1);
                x_ <<= 11;
                x_ = divFixed(x_, groundY);
                // The base factor is 60 * 1024 with up to nine random steps of 102 added, plus a
                // camera term; it is capped at 307200, which is 150.0 in this fixed point.
                int z_ = 60 * (1024 + (nextRandom() % 10) * 102
                        + divFixed(cameraBase, 61440000));
                if (z_ > 307200) z_ = 307200;
                z_ = mulFixed(z_, x_);
                power = z_;
                style |= 4;
            }
            int x = coinWidth >> 1;
            // The x position leaves half a block width free at the left edge; groundY must be
            // larger than coinWidth or the modulo divides by zero.
            x += nextRandom() % (groundY - coinWidth);
            // The random range widens with height, one more unit per 150: at y = 3000 it is 25
            // plus 0 to 20.
            int h = 25 + nextRandom() % ((y + 150) / 150);
            if (h > 90) h = 90;
            // A block following a special-style block is kept lower, at most 50, so the gap after
            // it stays shorter.
            if ((i & 0x3c000000) != 0 && (h > 50)) h = 50;
            // The flag mask 0x700038 marks blocks carrying an obstacle or bonus; the block after
            // one is pushed further up so the item has room.
            if ((i & 0x700038) != 0 && (i & 0x3c000000) == 0) {
                h += 15;
                int f = 30 + nextRandom() % ((y + 50) / 50);
                if ((i & 0x10) != 0) f += 10;
                if (f > 70) f = 70;
                if ((i & 0x400000) != 0) f += 104;
                h += f;
            }
            // While these timed flags are active past their thresholds, gaps are halved so blocks
            // come faster.
            if (((flags & 0x20) != 0 && elapsedTicks > 2901)
                    || ((flags & 4) != 0 && elapsedTicks > 1792)
                    || ((flags & 0x100000) != 0 && elapsedTicks > 5652)) h >>= 1;
            // groundLevel2 is the minimum gap, except right after a special-style block.
            if (h < groundLevel2 && (i & 0x3c000000) == 0) h = groundLevel2;
            int n = y + h;
            next = n << 11;
            if ((style & 0x3c000000) == 0) {
                int k = divFixed(34816, gravityX);
                // A rock needs mode 4, fewer than three obstacles, the rock distance passed and
                // not yet used, none of the 0x77 flags, and a block that does not move. Setting
                // nextRockX to 0 stops any further rock in this run.
                if (cardY == 4 && obstacleCount < 3
                        && nextRockX < y && nextRockX != 0
                        && nextRandom() % 10 == 1
                        && (flags & 0x77) == 0
                        && (style & 4) == 0) {
                    style |= 0x400000;
                    nextRockX = 0;
                    obstacleCount++;
                    // The rock block is kept at least one and a half block widths from either
                    // edge.
                    int margin = (3 * coinWidth) >> 1;
                    if (x < margin) x = margin;
                    else if (x > (groundY - margin)) x = groundY - margin;
                } else if (obstacleCount < 3 && nextTreeX < y && (flags & 0x100077) == 0) {
                    style |= 0x10;
                    obstacleCount++;
                    // The next tree is pushed 10000 to 19999 units further up than the last one.
                    nextTreeX = (nextRandom() % 10000) + 10000 + nextTreeX;
                    // range is the spare width after the item; it must stay positive, or the
                    // modulo divides by zero or goes negative.
                    int range = coinWidth - divFixed(49152, gravityX) - k;
                    shift = nextRandom() % range - (range >> 1);
                } else if (nextCloudX < y && isTimed) {
                    // While blocking flags are active, the cloud is skipped but its next position
                    // still advances, so clouds are not all queued at once.
                    if ((flags & 0x100077) != 0) nextCloudX = (nextRandom() % 10000) + 10000 + nextCloudX;
                    else {
                        style |= 0x20;
                        nextCloudX = (nextRandom() % 10000) + 10000 + nextCloudX;
                        int range = coinWidth - divFixed(65536, gravityX) - k;
                        shift = nextRandom() % range - (range >> 1);
                    }
                } else if (nextRandom() % 100 > 90 && bonus) {
                    if ((nextRandom() % 5) == 1) {
                        style |= 0x200000;
                        // Other obstacles due within 556 units of this bonus are pushed back so
                        // they do not crowd it.
                        if ((nextCloudX - n) < 556) nextCloudX += 556;
                        if ((nextTreeX - n) < 556) nextTreeX += 556;
                        if ((nextRockX - n) < 556 && nextRockX != 0) nextRockX += 556;
                    } else {
                        style |= 8;
                        int range = coinWidth - k - k;
                        shift = nextRandom() % range - (range >> 1);
                    }
                }
            }
            // addBlock snaps next to the grid, so the stored height can differ slightly from n <<
            // 11.
            addBlock(x, next, style, power, shift);
        }
    }
}
