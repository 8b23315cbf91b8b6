import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

	private static int[] PNGDECODERTEMP2;

	private static int PNGDecodeTempInt;

	private static int PNGDecodeTempInt2;

	private static int PNGDecodeTempInt3;

	private static boolean PNGPreserve;

	private static byte[] PNGTRANS = "tRNS".getBytes();

	private static byte[] PNGIEND = "IEND".getBytes();

	private static byte[] PNGIDAT = "IDAT".getBytes();

	private static boolean PNGColorType0 = false;

	private static byte[] PNGDECODERTEMP = new byte[64814];

	private static int PNGDECODERTEMP_LENGTH;

	private static int PNGDecodeTempInt4;

	private static int PNGDecodeTempInt5;

	private static Image[] xsprites = new Image[1348];

	private static int[] xspritesFrames = new int[1348];

	private static int nxsprites;

	// game time until which a newly started sound may not replace the current one
	private static int soundLockTime = 0;

	private static int soundPriority = 0;

	private static byte[] soundStates;

	private static Player currentPlayer;

	private static int vol = 100;

	private static Object[] sounds;

	private static boolean soundInitialized = false;

	public static int screenWidth;

	public static int screenHeight;

	private static int displayWidth;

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

	private static boolean updatesEnabled;

	private static boolean hidden;

	private static boolean shown;

	private static boolean started;

	private static boolean resizePending;

	private static long lastUpdateMillis;

	private static int pointerX;

	private static int pointerY;

	private static int pressX;

	private static int pressY;

	private static DataInputStream resourceStream;

	private static String[] strings = new String[119];

	private static boolean pointerEvent = false;

	private static boolean dragging;

	private static int[] keyCodes = new int[20];

	private static boolean[] pressed = new boolean[132];

	private static boolean[] keyDown = new boolean[20];

	private static int keyCount = 0;

	private static boolean keyEvent;

	private static Graphics bufferGraphics;

	private static boolean inGame;

	public static boolean suspended;

	private static boolean redrawNeeded;

	private static GameScreen instance;

	private static boolean deferredActionPending;

	private static int deferredActionArg;

	private static int layoutMode;

	private static int cursorIndex;

	private static int scrollOffset;

	private static int gravity;

	private static int minVelocity;

	private static int resetVelocity;

	private static int tickTime;

	private static int lastTickTime;

	private static int altitude;

	private static int velocity;

	private static boolean ticked;

	private static void setVolume(int volume)
	{
		if (!soundInitialized)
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
		for (int i2 = 0; i2 < 3; i2++)
		{
			if (!(sounds[i2] instanceof Player));
			else
			{
				try
				{
					((VolumeControl)((Player) sounds[i2]).getControl("VolumeControl")).setLevel(vol);
				}
				catch (Exception exception)
				{
				}
			}
		}

		// The shared player used for byte-array sounds also needs the new level, or a playing clip
		// keeps the old volume.
		if (currentPlayer instanceof Player)
		{
			try
			{
				((VolumeControl)((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(vol);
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

		soundInitialized = true;
	}

	/**
	 * Loads bank 0 only when its state is 1, reading each entry's bytes in sequence from resource
	 * "s", and marks it 2 even if some entries failed.
	 */
	private static void loadSounds()
	{
		if (!soundInitialized)
			initSound();

		for (int i = 0; i < 1; i++)
		{
			if (soundStates[0] == 1)
			{
				short start = shortTable[2385];
				short count = shortTable[2384];
				// The stream is placed at the bank's start offset; the reads below rely on entries
				// lying back to back in table order.
				openResource("s", (long) intTable[start + 4]);
				System.gc();

				for (int j = start; j < start + count; j++)
				{
					// Keeps the timer and redraw going during a long load.
					throttledUpdate(3, j);
					byte type;
					if ((type = byteTable[j + 3103]) != 0)
					{
						int size = intTable[j + 66];
						short s2 = shortTable[j + 2386];
						try
						{
							byte[] data = new byte[size];
							readFully(0, size, data);

							try
							{
								// Type 3 gets its own prefetched Player; other types are stored as
								// raw bytes and get a fresh player per play.
								if (type == 0)
									sounds[s2] = null;
								else if (type != 3)
									sounds[s2] = data;
								else
								{
									sounds[s2] = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), soundMimeType(type));
									((Player) sounds[s2]).prefetch();
									try
									{
										((VolumeControl)((Player) sounds[s2]).getControl("VolumeControl")).setLevel(vol);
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
	private static void playSound(int slot, int channel, int time)
	{
		byte type = byteTable[slot + 3103];
		// options[0] is the sound on/off switch; zero mutes all playback.
		if ((options[0] != 0) && (type != 0))
		{
			if (type != 3 && 128 < soundPriority && gameTime < soundLockTime)
				return;

			if (type != 3)
			{
				soundLockTime = gameTime + intTable[slot + 35];
				soundPriority = 128;
			}

			short s = shortTable[slot + 2386];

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
				// A preloaded Player is rewound and restarted in place, leaving currentPlayer
				// untouched.
				if (sounds[s] instanceof Player)
				{
					((Player) sounds[s]).setMediaTime(0L);
					((Player) sounds[s]).start();
					return;
				}

				// Only one player exists for byte-array sounds, so a new one replaces and closes
				// the previous one.
				if (currentPlayer != null)
					currentPlayer.close();

				currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[s]), soundMimeType(type));
				currentPlayer.realize();
				try
				{
					((VolumeControl)((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(vol);
				}
				catch (Exception ni1)
				{
				}
				currentPlayer.prefetch();
				currentPlayer.setMediaTime(0L);
				currentPlayer.start();
				return;
			}
			catch (Exception ni5)
			{
				return;
			}
		}
	}

	/**
	 * Only a loaded bank (state 2) can be stopped, so calling this before loadSounds does nothing.
	 */
	private static void stopSound(int l)
	{
		if (soundStates[l] != 2)
			return;

		short slot = shortTable[l + 2385];
		short slot2 = shortTable[l + 2384];

		for (int qq = slot; qq < slot + slot2; qq = qq + 1)
		{
			short tmp = shortTable[qq + 2386];
			byte type = byteTable[qq + 3103];
			switch (type)
			{
			case 16:
			case 15:
			case 9:
			case 3:
			case 4:
			case 1:
				if (soundInitialized)
				{
					// Resetting the lock time to near the int minimum lets the next sound start at
					// once.
					if ((type != 3))
						soundLockTime = -2147483647;

					try
					{
						if ((sounds[tmp] instanceof Player))
							((Player) sounds[tmp]).stop();
						else if (currentPlayer != null)
							currentPlayer.close();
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
		if (soundInitialized)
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
	 * Bit 7 of the font argument is ignored; ids 0 to 2 and 16 are system fonts, 3 and above are
	 * sprite fonts drawn glyph by glyph.
	 */
	private static void drawText(int font, String text, int x, int y, int anchor)
	{
		if (text == null)
			text = "";

		// bitmap fonts (id >= 3) are anchored here, system fonts by drawString
		if ((font & 0x7f) >= 3)
		{
			x -= anchorOffsetX(anchor, textWidth(font, text));
			y -= anchorOffsetY(anchor, fontHeight(font));
		}

		int fontId = font & 0x7f;
		Graphics g = bufferGraphics;
		// setFont is skipped when the same graphics, frame and font id were used last; the frame
		// check forces one reset per frame.
		if (cachedFontGraphics != g || cachedFontFrame != frameCount || cachedFontId != fontId)
		{
			cachedFontGraphics = g;
			cachedFontFrame = frameCount;
			cachedFontId = fontId;
			g.setFont(getFont(fontId));
		}

		if (fontId >= 3)
		{
			int penX = x;
			for (int i = 0; i < text.length(); i++)
			{
				int glyph = glyphIndex(fontId, text.charAt(i));
				short sprite;
				// A stored sprite index of 0 means no glyph, so the pen still advances but nothing
				// is drawn; stored values are index + 1.
				if ((sprite = shortTable[2658 + (shortTable[2653 + (fontId - 3)] + glyph)]) > 0)
				{
					// The anchor 20 is TOP|LEFT, since the anchor offset was already applied
					// above.
					drawSprite(sprite - 1, penX + byteTable[1033 + (shortTable[70 + (fontId - 3)] + glyph)],
							y + byteTable[2066 + (shortTable[75 + (fontId - 3)] + glyph)], 20, 0);
				}
				penX += byteTable[0 + (shortTable[65 + (fontId - 3)] + glyph)];
			}
			return;
		}
		bufferGraphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int font, String text)
	{
		if ((font & 0x7f) >= 3)
		{
			int fontId = font & 0x7f;
			int width = 0;
			for (int i = 0; i < text.length(); i++)
			{
				int glyph = glyphIndex(fontId, text.charAt(i));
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
			return null;
		}
	}

	/**
	 * Returns -1 for an unknown system font id.
	 */
	private static int fontHeight(int font)
	{
		int fontId;
		if ((fontId = font & 0x7f) >= 3)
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
		bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
		displayWidth = width;
		screenWidth = width;
		screenHeight = height;
		redrawNeeded = true;
		if (!started)
		{
			resizePending = true;
			return;
		}
		if (started)
			prepareResize();

		redrawNeeded = true;
		int savedCursor = cursorIndex;
		int savedScroll = scrollOffset;
		if (!inGame && started)
			repaintScreen(true);

		cursorIndex = savedCursor;
		if (deferredActionPending)
		{
			deferredActionPending = false;
			runDeferredAction(deferredActionArg);
		}
		scrollOffset = savedScroll;
	}

	/**
	 * Runs at most once per 50 ms, unless the clock went backward, and only when updates are on.
	 */
	private static void throttledUpdate(int phase, int progress)
	{
		long sinceLast;
		if ((sinceLast = System.currentTimeMillis() - lastUpdateMillis) >= 0L && sinceLast < 50L)
			return;

		if (!updatesEnabled)
			return;

		updateTimer();
		ticked = true;
		// Converts the frame delta in ms to a step where 1000 ms = 2048.
		int step = (frameDelta << 11) / 1000;
		if ((velocity += fixedMul(-gravity, step)) < minVelocity)
			velocity = minVelocity;

		// Hitting the ground resets altitude to 0 and sets the velocity to resetVelocity.
		if ((altitude += fixedMul(velocity, step)) < 0)
		{
			velocity = resetVelocity;
			altitude = 0;
		}
		// If the tick clock is ahead of gameTime, it is moved back so a tick fires at once.
		if (lastTickTime > gameTime)
			lastTickTime = gameTime - 1000;

		// advance the logic in 100 ms steps
		if (gameTime - lastTickTime > 100)
		{
			stepLogic();
			lastTickTime = gameTime;
			tickTime += 100;
		}
		redrawNeeded = true;
		lastUpdateMillis = System.currentTimeMillis();
	}

	public final void hideNotify()
	{
		hidden = true;
		suspended = true;
	}

	public final void showNotify()
	{
		shown = true;
		suspended = false;
	}

	/**
	 * Each store keeps a single record at id 1; a missing store or any failure returns null.
	 */
	private static byte[] readRecordStore(String k)
	{
		RecordStore r = null;
		byte[] ret = null;

		try
		{
			r = RecordStore.openRecordStore(k, false);
			ret = r.getRecord(1);
		}
		catch (Exception s)
		{
		}

		try
		{
			if (r != null)
				r.closeRecordStore();
		}
		catch (Exception s)
		{
		}

		return ((byte[]) ret);
	}

	private static boolean writeRecordStore(String k, byte[] data)
	{
		RecordStore r = null;
		boolean ret = true;

		try
		{
			r = RecordStore.openRecordStore(k, true);
			ByteArrayOutputStream tmp3 = new ByteArrayOutputStream();
			tmp3.write(data, 0, data.length);
			byte[] tmp4 = tmp3.toByteArray();
			// The first write adds record 1; later writes replace it.
			if (r.getNumRecords() == 0)
				r.addRecord(tmp4, 0, tmp4.length);
			else
				r.setRecord(1, tmp4, 0, tmp4.length);
		}
		catch (Exception s)
		{
			ret = false;
		}

		try
		{
			if (r != null)
				r.closeRecordStore();
		}
		catch (Exception s)
		{
		}
		return ((boolean) ret);
	}

	private static void deleteAllRecordStores()
	{
		String[] recordStores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet suite has no stores
		if (recordStores != null)
		{
			for (int qi = 0; qi < recordStores.length; qi++)
			{
				try
				{
					RecordStore.deleteRecordStore(recordStores[qi]);
				}
				catch (Exception s)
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
			catch (Exception s)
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
			DataInputStream i = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/" + name));
			// skip may skip fewer bytes than asked, so it loops until the offset is reached.
			while (offset > 0)
				offset -= i.skip(offset);
			resourceStream = i;
		}
		catch (Exception s)
		{
		}
	}

	/**
	 * Reads exactly len bytes into buff from offset; read returning -1 at end of stream is not
	 * handled.
	 */
	private static void readFully(int offset, int len, byte[] buff) throws IOException
	{
		int r;
		while (len > 0)
		{
			r = resourceStream.read(buff, offset, len);
			offset = offset + r;
			len = len - r;
		}
	}

	/**
	 * On failure the zero-filled buffer is still returned.
	 */
	private static byte[] readChunk(int num, int offset, int len, byte[] eggs)
	{
		byte[] tmp = new byte[len];
		try
		{
			openResource("b" + num, (long) offset);
			readFully(0, len, tmp);
			closeResource();
		}
		catch (Exception ex)
		{
		}
		return tmp;
	}

	private static int[] readIntArray(int num, int offset, int len, int[] eggs)
	{
		// Big-endian decoding; len must be a multiple of 4 (8 bytes -> 2 ints).
		int[] tmp = new int[len >> 2];
		byte[] byteTmp = readChunk(num, offset, len, (byte[]) null);
		for (int i = 0; i < len; i += 4)
			tmp[i >> 2] = ((byteTmp[i] & 0xFF) << 24) + ((byteTmp[i + 1] & 0xFF) << 16) + ((byteTmp[i + 2] & 0xFF) << 8)
					+ (byteTmp[i + 3] & 0xFF);
		return tmp;
	}

	private static short[] readShortArray(int num, int offset, int len, short[] eggs)
	{
		short[] tmp = new short[len >> 1];
		byte[] byteTmp = readChunk(num, offset, len, (byte[]) null);
		for (int i = 0; i < len; i += 2)
			tmp[i >> 1] = (short) (((byteTmp[i] & 0xFF) << 8) + (byteTmp[i + 1] & 0xFF));
		return tmp;
	}

	private static void loadStrings(int id)
	{
		// All 119 strings load together, so a non-null entry means the table is already loaded.
		if (strings[shortTable[id + 1118]] != null)
			return;

		try
		{
			openResource("l", (long) intTable[0]);
			for (int i = 0; i < 119; i++)
				strings[i] = resourceStream.readUTF();
			closeResource();
		}
		catch (Exception s)
		{
		}
	}

	/**
	 * Replaces the first "%val" with tag; "a %1 b" with tag "x", val 1 gives "a x b".
	 */
	private static String replacePlaceholder(String orig, String tag, int val)
	{
		String r = "%" + val;
		int beg = orig.indexOf(r);
		if (beg == -1)
			return ((String) orig);
		return ((String) (orig.substring(0, beg) + tag + orig.substring(beg + r.length(), orig.length())));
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
		keyCount = 0;
		for (int i = 0; i < 132; i++)
			pressed[i] = false;

		pointerX = -1;
		pointerY = -1;
		pressX = -1;
		pressY = -1;
	}

	/**
	 * Accepted codes -10..121 are stored shifted by 10 into 0..131, the range of pressed[]; others
	 * are ignored.
	 */
	public final void keyPressed(int code)
	{
		if (code + 10 >= 132 || code < -10);
		else
		{
			keyEvent = true;
			// The queue holds 20 entries; once 19 are pending, it is cleared rather than dropping
			// the new event.
			if (keyCount >= 19)
				resetKeyQueue();

			keyCodes[keyCount] = (code) + 10;
			keyDown[keyCount] = true;
			keyCount = keyCount + 1;
		}
	}

	public final void keyReleased(int code)
	{
		if (code + 10 >= 132 || code < -10);
		else
		{
			keyEvent = true;
			if (keyCount >= 19)
				resetKeyQueue();

			keyCodes[keyCount] = (code) + 10;
			keyDown[keyCount] = false;
			keyCount = keyCount + 1;
		}
	}
}
