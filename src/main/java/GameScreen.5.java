import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] colorTable;
   private static int imageWidth;
   private static int imageHeight;
   private static int bitDepth;
   private static boolean usePalette;
   private static byte[] ihdrTag = "IHDR".getBytes();
   private static byte[] trnsTag = "tRNS".getBytes();
   private static boolean hasTransparency = false;
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] imageData = new byte[64814];
   private static int bufferPos;
   private static boolean inflateDone;
   private static int bitBuffer;
   private static int bitCount;
   private static byte[] frameBuffer = new byte[64814];
   private static int bufferLen;
   private static int outputPos;
   private static int outputLen = 0;
   private static byte[] resourceData;
   private static boolean resourcesLoaded = false;
   public static int screenWidth;
   public static int screenHeight;
   private static int frameCounter;
   private static Font boldFont = Font.getFont(64, 1, 16);
   private static Font bodyFont = Font.getFont(64, 1, 16);
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int curSel = -1;
   private static int accumulatedTime;
   private static int frameNumber;
   private static int frameTime;
   private static int clock;
   private static boolean timerPaused;
   private static int stateTimer;
   private static int[] slotValues = new int[4];
   private static byte[] saveData2;
   private static byte[] saveData;
   private static short[] flagTable;
   private static int[] dataOffsets;
   private static boolean gameOver;
   private static boolean flipState;
   private static long lastTickMs;
   private static byte currentMenu;
   private static int pointerX;
   private static int pointerY;
   public static int elapsedMillis;
   private static String[] labels = new String[119];
   private static boolean[] keyFlags = new boolean[20];
   private static Graphics graphics2;
   private static boolean soundPlaying;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream byteIn;
   private static DataInputStream dataIn2;
   private static boolean soundEnabled;
   private static GameMidlet midlet;
   private static boolean downHeld;
   private static boolean lostLife;
   private static boolean confirmMode;
   private static boolean finished;
   private static int focusedIndex;
   private static int[] columnOffsets = new int[5];
   private static int[] columnWidths = new int[5];
   private static int[] animValues = new int[9];
   private static int selectedSlot;
   private static int rowLimit;
   private static int entryCount;
   private static int clipWidth;
   private static int clipHeight;
   private static int scrollOffset;
   private static String description;
   private static String titleText;
   private static int actionStep;
   private static UiElement[] elements;
   private static boolean needsRepaint;
   private static int animTick;
   private static int textScrollPos;
   private static int savedStateB;
   private static short[] levelData = new short[300];
   private static int deathCount;
   private static short[] glyphIndex;
   private static int currentLevel;

   private static void performAction(int actionIndex, int param) {
      // Each action owns four consecutive shorts starting at 2525: kind, value, and at offset 2 a
      // visibility marker where 2 hides the entry from menu listings. Action 5 therefore reads
      // indices 2545 and 2546.
      short kind = flagTable[2525 + (actionIndex << 2)];
      short value = flagTable[2525 + ((actionIndex << 2) + 1)];
      if (1 == 1 && actionIndex == 16) {
         openPromoUrl();
      }

      // Kinds are handled by independent ifs rather than else-if, so the push happens before any
      // other kind check. Only one branch can match because kind is read once.
      if (kind == 1) {
         pushScreen(value);
      }

      int step;
      int earlierValue;
      short previousSavedState;
      if (kind == 4) {
         // Toggles a 0/1 option byte; a value other than 0 or 1 would become 1 minus that value,
         // not a boolean.
         saveData2[value] = (byte)(1 - saveData2[value]);
         saveOptions();
         if (value == 0) {
            stopAllSounds();
         }

         if (value == 1 && saveData2[1] != 0) {
            step = 300;
            if (saveData2[1] != 0) {
               // Vibration runs only when the toggle has just turned option 1 on.
               GameMidlet.display.vibrate(300);
            }
         }

         onStateChange(value);
      }

      // Because step is fixed at 100, only the first branch runs: volume in slot 3 flips between 0
      // and 64. The plus or minus 8 steps never execute with this value.
      if (kind == 5) {
         step = 100;
         previousSavedState = value;
         if (value == 0) {
            earlierValue = saveData2[3];
            if (step == 100) {
               if (saveData2[3] > 0) {
                  saveData2[3] = 0;
               } else {
                  saveData2[3] = 64;
               }
            } else if (step > 0) {
               saveData2[3] += 8;
               if (saveData2[3] > 64) {
                  saveData2[3] = 0;
               }
            } else if (step < 0) {
               saveData2[3] -= 8;
               if (saveData2[3] < 0) {
                  saveData2[3] = 64;
               }
            }

            // Slot 0 (sound on) is kept consistent with volume: zero volume means sound off, any
            // other volume means on and sounds are loaded.
            if (saveData2[3] == 0) {
               saveData2[0] = 0;
            } else {
               saveData2[0] = 1;
               loadSounds();
            }

            // State 3 is signalled only when volume crosses between zero and non-zero, not on
            // every change.
            if (saveData2[3] == 0 && earlierValue != 0 || saveData2[3] != 0 && earlierValue == 0) {
               onStateChange(3);
            }

            setVolume(saveData2[3]);
         }

         if (value == 0 && saveData2[value] == 0) {
            stopAllSounds();
         }

         saveOptions();
         onStateChange(value);
      }

      if (kind == 2) {
         step = actionIndex;
         if (isSoftKey(actionIndex)) {
            int multi = actionIndex;
            if (actionIndex == 11) {
               downHeld = true;
            }

            if (multi == 3) {
               closeMenu();
            }

            if (multi == 13) {
               popScreen();
            }

            if (multi == 14) {
               // Confirm path: the pending action in focusedIndex runs with param 1 before confirm
               // mode is cleared. That inner call can itself change the screen stack, so the
               // screen id for changeState is read only afterwards.
               if (focusedIndex != -1) {
                  performAction(focusedIndex, 1);
                  confirmMode = false;
                  setScrollTarget(savedStateB, false);
               } else {
                  confirmMode = false;
               }

               changeState(finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 3, focusedIndex);
            }

            if (multi == 15) {
               confirmMode = false;
               if (focusedIndex != -1) {
                  setScrollTarget(savedStateB, false);
               }

               // On cancel, only focus index 7 is passed on; every other pending action is
               // reported as -1.
               changeState(finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 3, focusedIndex != 7 ? -1 : focusedIndex);
            }

            if (multi == 10) {
               deleteAllRecordStores();
            }

            if (multi == 5) {
               resetAllScores();
            }

            if (multi == 7) {
               // Volume is taken from currentMenu, and zero falls back to 32 so that enabling
               // sound never leaves it silent.
               saveData2[3] = currentMenu;
               if (saveData2[3] == 0) {
                  saveData2[3] = 32;
               }

               saveData2[0] = 1;
               setVolume(saveData2[3]);
               loadSounds();
            }
         }
      }

      if (kind == 3) {
         step = actionIndex;
         if (isSoftKey(actionIndex)) {
            earlierValue = actionIndex;
            if (actionIndex == 29) {
               downHeld = true;
            }

            if (earlierValue == 12) {
               downHeld = true;
               stopAllSounds();
               setPaused();
            }

            if (earlierValue == 10) {
               resetGame2();
            }

            if (earlierValue == 5) {
               resetScoreSlot(0);
            }
         }
      }

   }

   private static int getFlags(int index) {
      // Screens map through the table at 2509 to a row at 2417; the row's first short is its type,
      // and bit 15 is masked off here. Masking with -32769 clears bit 15, so 0x8005 yields 5.
      short row = flagTable[index + 2509];
      short flagsField = flagTable[2417 + row];
      return (short)(flagsField & -32769);
   }

   private static boolean isDisabled() {
      int screenId = finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0;
      short row = flagTable[2509 + screenId];
      short flagsField = flagTable[2417 + row];
      // Bit 15 of the type field marks a screen that handles its own keys before the generic back
      // behaviour.
      if ((flagsField & 0x8000) != 0) {
         return true;
      }
      
      return false;
   }

   private static String getDescription() {
      return description;
   }
   
   private static int countEnabledChildren(int index) {
      short row = flagTable[index + 2509];
      short flagsField;
      // Only list-type screens, type 0 or 5, have children. A row is laid out as type, an unused
      // field, a child count n, then n command ids starting at offset 3.
      if ((flagsField = flagTable[2417 + row]) != 5 && flagsField != 0) {
         return 0;
      } else {
         int count = 0;

         for(int i = 3; i < flagTable[2417 + (row + 2)] + 3; ++i) {
            short childCmd;
            // Children with id -1 and commands whose marker is 2 are skipped. This keeps the count
            // consistent with getEnabledChild and layoutMenu.
            if ((childCmd = flagTable[2417 + (row + i)]) != -1 && flagTable[2525 + (childCmd << 2) + 2] != 2) {
               ++count;
            }
         }

         return count;
      }
   }

   private static int getEnabledChild(int index, int position) {
      short row = flagTable[index + 2509];

      int count = 0;
      for(int i = 3; i < flagTable[2417 + (row + 2)] + 3; ++i) {
         short childCmd;
         if ((childCmd = flagTable[2417 + (row + i)]) != -1 && flagTable[2525 + (childCmd << 2) + 2] != 2) {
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
      int screenId = columnOffsets[selectedSlot];
      short row = flagTable[screenId + 2509];
      // Bit 15 is stripped before use, so a screen flagged as self-handling still lays out as type
      // 0 (list) or 1 (text).
      short subtype = (short)(flagTable[2417 + row] & -32769);
      clipWidth = subtype;
      entryCount = 0;
      clipHeight = 0;
      setScrollTarget(0, false);
      int spacing;
      if ((spacing = fontHeight(3)) != 0) {
         // Visible row count is the height left between the header band ((h>>4)+4 plus one line)
         // and the bottom soft-key line, divided by line height. For example h=320 and a 16-pixel
         // font gives (319-16-40)/16 = 16 rows.
         scrollOffset = (screenHeight - 1 - fontHeight(3) - ((screenHeight >> 4) + 4 + fontHeight(3))) / spacing;
      }

      if (clipHeight > rowLimit) {
         clipHeight = rowLimit;
      }

      // This clamp runs after setScrollTarget(0) has reset clipHeight to 0, so it forces
      // clipHeight to at least rowLimit-scrollOffset+1.
      if (clipHeight <= rowLimit - scrollOffset) {
         clipHeight = rowLimit - scrollOffset + 1;
      }

      int i;
      if (clipWidth == 0) {
         for(i = 3; i < flagTable[2417 + (row + 2)] + 3; ++i) {
            short childCmd;
            if ((childCmd = flagTable[2417 + (row + i)]) != -1 && flagTable[2525 + (childCmd << 2) + 2] != 2) {
               // animValues holds nine entries, so a list screen with more than nine enabled
               // children would overflow it.
               animValues[entryCount] = childCmd;
               ++entryCount;
            }
         }
      } else if (clipWidth == 1) {
         String contentKey = "";
         short val1 = flagTable[2417 + (row + 2)];
         short val2 = flagTable[2417 + (row + 3)];
         switch (val1) {
            case 1:
               contentKey = labels[val2];
               if (screenId == 9) {
                  contentKey = contentKey + "\n\n" + labels[26];
               }
               break;
            case 2:
               // Score content is built only for ids below 256.
               if (val2 < 256) {
                  contentKey = serializeScores(val2);
               }
         }

         description = contentKey;
         ++entryCount;
      }

      // These are the marker fields of actions 9 and 24; setting them to 2 hides those actions
      // from every list.
      flagTable[2563] = 2;
      flagTable[2623] = 2;
      // The enter or redraw notification is suppressed while a confirm dialog is open or after a
      // life was lost.
      if (!lostLife && !confirmMode) {
         if (selectionJustChanged) {
            changeState(screenId, 4, 0);
         } else {
            changeState(screenId, 0, 0);
         }
      }

      if (clipWidth == 0) {
         fontHeight(3);
         fontHeight(3);
      }

   }

   private static void setSavedIndex(int index) {
      if (selectedSlot >= 0) {
         columnWidths[selectedSlot] = index;
      }
   }

   private static void pushScreen(int screenId) {
      if (selectedSlot >= 0) {
         // The current screen is told it is being left (state 1) before the stack grows.
         changeState(finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 1, 0);
      }

      // Stack depth is bounded by the five-slot columnOffsets and columnWidths arrays, so pushing
      // past index 4 overflows them.
      ++selectedSlot;
      columnOffsets[selectedSlot] = screenId;
      if (getFlags(screenId) == 0 || getFlags(screenId) == 5) {
         // A saved selection of -1 means no row is selected yet on a newly entered list.
         columnWidths[selectedSlot] = -1;
      }

      layoutMenu(false);
   }

   private static void handleBack() {
      // A self-handling screen gets the back key (73) first; the generic back behaviour runs only
      // if it declines.
      if (isDisabled() && handleKeyEvent(73, finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0)) {
      } else {
         // At the root, back either runs action 3 or, when soundEnabled is set, only raises
         // downHeld.
         if (selectedSlot > 0) {
            popScreen();
         } else {
            if (!soundEnabled) {
               performAction(3, 1);
            } else {
               downHeld = true;
            }
         }

      }
   }

   private static void popScreen() {
      changeState(finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 1, 0);
      --selectedSlot;
      // Restores the row selection saved for the screen being returned to.
      rowLimit = columnWidths[selectedSlot];
      layoutMenu(false);
   }

   private static int indexOfChild(int index, int commandId) {
      short row = flagTable[index + 2509];

      // Returns the raw position among all children, counting hidden or -1 entries, unlike
      // getEnabledChild.
      for(int i = 0; i < flagTable[2417 + (row + 2)]; ++i) {
         if (flagTable[2417 + (row + 3 + i)] == commandId) {
            return i;
         }
      }

      return -1;
   }

   private static boolean isTouchInZone(int action) {
      boolean upTouched;
      boolean downTouched = upTouched = false;
      // The centre bottom soft-key cell, one line high and one line wide, is split horizontally.
      // Its upper half reports action 2 and its lower half action 3. A pointer exactly on the
      // midline matches neither.
      if (pointerY > screenHeight - 1 - fontHeight(3) && pointerX > (screenWidth >> 1) - (fontHeight(3) >> 1) && pointerX < (screenWidth >> 1) + (fontHeight(3) >> 1)) {
         if (pointerY < screenHeight - 1 - fontHeight(3) + (fontHeight(3) >> 1)) {
            downTouched = true;
         }

         if (pointerY > screenHeight - 1 - fontHeight(3) + (fontHeight(3) >> 1)) {
            upTouched = true;
         }
      }

      if (action == 2 && downTouched) {
         return true;
      } else if (action == 3 && upTouched) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean handleKeyEvent(int key, int modifiers) {
      // Only modifier 4 is consumed. Any other value returns false so the caller falls back to
      // default handling.
      if (modifiers == 4) {
         int extra = finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0;
         int knd = key;
         if (matchesKey(key, 262178)) {
            // Scrolling down stops at the last line's offset; levelData holds line positions,
            // shifted here into the same 22.10 fixed-point form as textScrollPos.
            if (deathCount > 0 && textScrollPos < levelData[deathCount - 1] << 10) {
               stepLineOnKey(2);
            }
         } else if (matchesKey(knd, 262174)) {
            if (textScrollPos > 0) {
               stepLineOnKey(4);
            }
         } else if (matchesKey(knd, 131117)) {
            popScreen();
         } else if (matchesKey(knd, 458790)) {
            int loopCount = extra;
            if (extra == 4) {
               openPromoUrl();
            } else {
               closeMenu();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static void openPromoUrl() {
      boolean opened;
      if (opened = openUrl(((MIDlet)midlet).getAppProperty("X-Mrg-GMG-URL"))) {
         closeMenu();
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
      if (!gameOver) {
         return -1;
      } else {
         if (confirmMode) {
            return 3;
         }

         if (selectedSlot > 0) {
            return 6;
         }

         if (soundEnabled) {
            return 9;
         }

         return 8;
      }
   }

   private static boolean saveProfile() {
      if (titleText == null) {
         return false;
      } else {
         try {
            byteOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteOut)).writeUTF(titleText);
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
            // leaves titleText unchanged.
            titleText = (dataIn2 = new DataInputStream(byteIn)).readUTF();
            byteIn = null;
            dataIn2 = null;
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
      if (!elements[id].dragging) {
         // When not dragging, the handle eases over 250 ms from its old fixed-point position to
         // value<<10.
         return lerpClamped(elements[id].params[4], elements[id].params[3] << 10, clock - elements[id].params[5], 250);
      } else {
         int vmin = elements[id].params[0];
         int vmax = elements[id].params[1];
         int vrange = vmax - vmin;
         int dir = elements[id].params[2];
         if (dir == 0) {
            int x = pointerX;
            p = x - spriteOriginX(id);
            int w = elements[id].width;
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
            int y = pointerY;
            p = y - spriteOriginY(id);
            int h = elements[id].height;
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
      return elements[id].params[3];
   }

   private static int getWidgetValueOf(int gid) {
      int id;
      return (id = indexOfSprite(gid)) != -1 ? getWidgetValue(id) : 0;
   }

   private static void setWidgetValue(int id, int value) {
      UiElement t = elements[id];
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
         t.params[5] = clock;
         t.params[3] = value;
         int kind = 12;
         int flags = id;
         dispatchEvent(id, kind, false);
      }

   }

   private static void drawSlider(int id) {
      int gid = elements[id].id;
      int x = spriteOriginX(id);
      int y = spriteOriginY(id);
      int width = elements[id].width;
      int height = elements[id].height;
      int p = computeWidgetPosition(id);
      int s;
      if (elements[id].params[2] == 0) {
         // Converts the fixed-point value to pixels along the track; vmax must differ from vmin or
         // this divides by zero.
         s = p * width / (elements[id].params[1] - elements[id].params[0]) >> 10;
      } else {
         s = p * height / (elements[id].params[1] - elements[id].params[0]) >> 10;
      }

      int sdown = s;
      int trackWidth = width;
      int sy = y;
      int sx = x;
      int sgid = gid;
      int screenId = finished && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0;
      boolean highlighted = false;
      if (screenId == 1 && getFocusId() == 6 || screenId == 14 && getFocusId() == 1009) {
         highlighted = true;
      }

      String title;
      String caption = (title = labels[flagTable[2552]]).toLowerCase();
      if (sgid == 1009) {
         String levelTitle;
         // The level slider's caption shows the one-based level number.
         caption = (levelTitle = replacePlaceholder(labels[87], "" + (currentLevel + 1), 1)).toLowerCase();
      }

      int chapterHeading = fontHeight(3) > fontHeight(5) ? fontHeight(3) : fontHeight(5);
      if (highlighted) {
         graphics2.setColor(52224);
         drawText(3, caption, screenWidth >> 1, sy + (chapterHeading >> 2), 17);
      } else {
         graphics2.setColor(0);
         drawText(3, caption, screenWidth >> 1, sy + (chapterHeading >> 2), 17);
      }

      int adjy = -21 - chapterHeading;
      drawFrame(7, sx - 30, sy - adjy, 4, 0);

      for(int dx = 30; dx < trackWidth + 30; dx += 4) {
         drawFrame(8, sx + dx - 30, sy - adjy, 4, 0);
      }

      drawFrame(9, sx + trackWidth + 30, sy - adjy, 8, 0);
      drawFrame(10, sx + sdown, sy - adjy, 3, 0);
   }

   private static void addWidget(int gid, int name, int vmax, int value, boolean activeRow, int extra, int active, int x, int y, int w, int h) {
      UiElement t = new UiElement();
      t.type = 2;
      t.id = gid;
      t.x = x;
      t.y = y;
      t.width = w;
      t.height = h;
      t.text = "";
      t.state = 1;
      t.anchor = 5;
      t.enabled = true;
      t.focused = false;
      t.params = new int[6];
      t.params[0] = 0;
      t.params[1] = vmax;
      t.params[2] = 0;
      t.params[3] = value;
      // params[4] is the ease start in fixed point, so a new widget is drawn at rest at its value.
      t.params[4] = value << 10;
      addSprite(t, 20, false);
      // params is cleared after addSprite, so the widget must not be read through t afterwards.
      t.params = null;
   }

   private static void updateWidgetDrag(int id) {
      UiElement t;
      (t = elements[id]).dragging = true;
      int siz;
      if (t.params[6] != 0) {
         siz = t.spanY;
      } else {
         siz = t.spanX;
      }

      // Offsets are 22.10 fixed point; adding 512 rounds to the nearest whole index when shifted
      // by 10.
      int spos = t.params[5] + 512;
      int current = computeWidgetOffset(id) + 512 >> 10;
      int d = computeWidgetOffset(id) + 512 - spos;
      int direction = d >= 0 ? 1 : -1;
      int bias = direction * (512 - t.params[13]);
      int target = computeWidgetOffset(id) + 512 - (t.params[7] * siz >> 10) + bias >> 10;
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

   private static int clampIndex(int id, int bx) {
      boolean wrap = elements[id].params[1] != 0;
      int siz = elements[id].params[0];
      int p;
      if (!wrap) {
         if (bx < 0) {
            bx = 0;
         }

         if (bx > siz - 1) {
            bx = siz - 1;
         }

         p = bx;
      } else if (bx >= 0) {
         p = bx % siz;
      } else {
         // Wrapping modulo for negative indices keeps the result within 0..siz-1. For example
         // siz=5 and bx=-1 gives -1-5*(0-1) = 4.
         p = bx - siz * ((bx + 1) / siz - 1);
      }

      return p;
   }

   private static void updateWidgetIndex(int id) {
      UiElement t = elements[id];
      int bx = indexOfSprite(elements[id].id);
      int p = computeWidgetOffset(bx) + 512;
      int r = clampIndex(bx, p >> 10);
      // Event 11 fires only when the rounded index actually changes. The index is stored either
      // way.
      if (r != t.params[8]) {
         int kind = 11;
         int flags = id;
         dispatchEvent(id, kind, false);
      }

      t.params[8] = r;
   }

   private static int getWidgetPos(int id) {
      int p;
      UiElement t;
      p = (t = elements[id]).params[2];
      p = p >> 10;
      return p;
   }

   private static int computeWidgetOffset(int id) {
      int p;
      UiElement t;
      if ((t = elements[id]).dragging && needsRepaint) {
         int position;
         if (t.params[6] != 0) {
            position = t.pressY - pointerY;
         } else {
            position = t.pressX - pointerX;
         }

         // Drag distance is scaled by params[10] per screen width and added to the drag-start
         // offset.
         p = t.params[5] + t.params[10] * position / screenWidth;

         if (elements[id].params[1] == 0) {
            int start = (elements[id].params[0] << 10) - 1024 + 1;
            int anisot = elements[id].params[9];
            int rv = start;
            int v = p;
            // A non-wrapping list past either end gets rubber-band resistance of at most params[9]
            // over one full index of overdrag.
            if (v < 0 || v > rv) {
               p = v < 0 ? lerpClamped(0, -anisot, -v, 1024) : lerpClamped(rv, rv + anisot, v - rv, 1024);
            }
         }

         t.params[4] = clock - t.params[3];
         t.params[2] = p;
      } else {
         // Otherwise the offset is interpolated from params[5] toward the target params[2], using
         // params[4] as the start time and params[3] as the duration.
         p = lerpClamped(t.params[5], t.params[2], clock - t.params[4], t.params[3]);
      }

      return p;
   }

   private static void setWidgetOffset(int id, int v) {
      if (elements[id].params[1] == 0) {
         // A non-wrapping widget's target is clamped to 0..size-1; wrapping widgets accept any
         // index.
         v = v < 0 ? 0 : (v > elements[id].params[0] - 1 ? elements[id].params[0] - 1 : v);
      }

      // The start point is captured before the target is replaced, so the animation begins from
      // where the widget currently is.
      elements[id].params[5] = computeWidgetOffset(id);
      elements[id].params[2] = v << 10;
      elements[id].params[4] = clock;
   }

   private static void stepWidgetBack(int id) {
      if ((id = indexOfSprite(id)) != -1) {
         setWidgetOffset(id, getWidgetPos(id) - 1);
      }

   }

   private static void stepWidgetForward(int id) {
      if ((id = indexOfSprite(id)) != -1) {
         setWidgetOffset(id, getWidgetPos(id) + 1);
      }

   }

   private static void setWidgetPosition(int id, int pos) {
      id = indexOfSprite(id);
      setWidgetOffset(id, pos);
      // Pushing the start time back by the full duration makes the move finish immediately instead
      // of animating.
      elements[id].params[4] -= elements[id].params[3];
      int kind = 11;
      int flags = id;
      dispatchEvent(id, kind, false);
   }

}
