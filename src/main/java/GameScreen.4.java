import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public final void run()
    {
    	showPending = false;
    	hidePending = false;
    	screenWidth = getWidth();
    	screenHeight = getHeight();
    	lastWidth = screenWidth;
    	initialized = false;
    	heldKey = -1;
    	paintDone = true;
    	modifierMask = 0;
    	setViewOffset(0, 0);
    	scrollPosition = 0;
    	scrollLimit = 0;
    	scrollVelocity = 0;
    	statusText = null;
    	try
    	{
    		// Table loading must follow the order used in the resource: bytes, then shorts, then
    		// ints. Any read error is swallowed, so the tables may stay partly filled.
    		openResource("i", 0L);
    		byteTable = new byte[3134];
    		readBytes(0, 3134, byteTable);
    		menuCounter = new short[3691];
    		for (int i = 0; i < 3691; i++)
    		{
    			menuCounter[i] = infoIn.readShort();
    		}
    		intTable = new int[388];
    		for (int i = 0; i < 388; i++)
    		{
    			intTable[i] = infoIn.readInt();
    		}
    		initTables();
    	}
    	catch (Exception _ex) { }
    	soundEnabled = false;
    	finished = false;
    	layoutChanged = false;
    	needsRepaint = false;
    	firstFrame = true;
    	if (!initialized)
    	{
    		startTime = (int) System.currentTimeMillis();
    		elapsedTime = 0;
    		accumulatedTime = 0;
    		pausedTime = 0;
    		idleTime = 0;
    		initTimer();
    		// The options record must be exactly 9 bytes. Any other length, or no record at all,
    		// is replaced with defaults.
    		if ((options = loadRecord("ropt")) == null || options.length != 9)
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
    		// options[3] is read once into resumeOption and then cleared, so it takes effect for a
    		// single launch only.
    		resumeOption = options[3];
    		options[3] = 0;
    		elements = new Actor[10];
    		elementTimers = new int[10];
    		actionCount = 0;
    		pressedElement = -1;
    		focusedElement = -1;
    		dragIndex = -1;
    		elementsChanged = false;
    		elementsLocked = false;
    		buttonsEnabled = false;
    		buttons = new ButtonDef[10];
    		buttonCount = 0;
    		clearElements(false);
    		clearInputs();
    		lostLife = true;
    		pendingMenu = -1;
    		introStarted = false;
    		gameDataLoaded = false;
    		resumeMenu = -1;
    		confirmed = false;
    		playStarted = false;
    		scoreShown = false;
    		inputChars = new char[30];
    		textInputActive = false;
    		tutorial = true;
    		autoSave = true;
    		coinWidth = 116736;
    		brickHeight = 30720;
    		// brick height rounded to whole pixels
    		brickHeightPx = 30720 + (brickHeight >> 1) >> 11;
    		speedLimit = 1331200;
    		// A non-zero options[2] selects the lower base speed.
    		if (options[2] != 0)
    		{
    			baseSpeed = 1740800;
    		} else
    		{
    			baseSpeed = 2048000;
    		}
    		jumpSpeed = 1769472;
    		halfJumpSpeed = 884736;
    		minVertSpeed = -1105920;
    		bounceSpeed = 1146880;
    		riseSpeed = 983040;
    		marginSmall = 471040;
    		spacingMin = 532480;
    		spacingMax = 1843200;
    		speedStep = 2730;
    		accelStep = 3072;
    		frictionStep = 1024;
    		marginMedium = 655360;
    		marginLarge = 983040;
    		resetPhysics();
    		travelX = 0;
    		travelY = 0;
    		travelTime = 0;
    		launchSpeed = bounceSpeed;
    		resetCamera();
    		messageActive = false;
    		messageQueued = false;
    		messageLines = 1;
    		messageIndex = -1;
    		nameSlots = new String[8];
    		for (int i = 0; i < 8; i++)
    		{
    			nameSlots[i] = "";
    		}
    		pendingKey = 0;
    		highlightedSlot = -1;
    		replayActive = false;
    		replayCursor = 0;
    		highScores = null;
    		scoreMultiplier = 1;
    		trackXs = null;
    		trackYs = null;
    		trackFlags = null;
    		initReplay();
    		segmentsDirty = true;
    		segmentsVisible = true;
    		segments = null;
    		segmentOrder = null;
    		bricks = new Block[120];
    		for (int i = 0; i < 120; i++)
    		{
    			bricks[i] = new Block();
    		}
    		resetBricks();
    		bricksData = null;
    		coins = new Coin[30];
    		for (int i = 0; i < 30; i++)
    		{
    			coins[i] = new Coin();
    		}
    		resetCoins();
    		spawnDistance = 90;
    		coinPattern = null;
    		particles = new Particle[60];
    		for (int i = 0; i < 60; i++)
    		{
    			particles[i] = new Particle();
    		}
    		particlesActive = false;
    		particlesPaused = false;
    		particleCount = 0;
    		burstActive = false;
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
    		initialized = true;
    		loadSprites(0);
    		ready = true;
    		// A size change that arrived before initialisation finished is replayed here, once the
    		// layout exists.
    		if (sizeChangePending)
    		{
    			canvasListener.sizeChanged(screenWidth, screenHeight);
    			sizeChangePending = false;
    		}
    	}
    	soundEnabled = false;
    	finished = false;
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
	            // When returning to the foreground, a key event is injected while a life is lost
	            // and nothing is confirmed or locked.
	            if (lostLife && !confirmed && !inputLocked)
	            {
	                canvasListener.keyPressed(menuCounter[38] - 10);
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
            	// The inner block runs only while soundEnabled is true and finished is also true.
            	if (!inputLocked && soundEnabled && (finished || !soundEnabled) && !textInputActive && !replayActive)
            	{
            		resetKeyQueue();
            		firstFrame = true;
            		needsRepaint = true;
            		stopAllSounds();
            		resumeGame();
            	}
            	resetKeyQueue();
            	firstFrame = true;
            	needsRepaint = true;
            	if (lostLife && !confirmed && !inputLocked)
            	{
            		canvasListener.keyPressed(menuCounter[38] - 10);
            	}
            }
            handleInput();
            updateTimer();
            if (gameThread == null)
            {
            	return;
            }
            if (modifierMask != 0)
            {
            	if ((modifierMask & 1) != 0)
            	{
            		if (isKeyHeld(262174) && !isSlideFinished() && scrollPosition > 0)
                    {
            			// Scrolling moves 48 units per ms of frame time, in either direction.
            			advanceSlide(-frameDelta * 48);
                    }
            		// levelData holds pixel positions while scrollPosition is in 1/1024 units, so
            		// the limit is shifted left by 10. A deathCount of zero disables forward
            		// scrolling.
            		if (isKeyHeld(262178) && !isSlideFinished() && deathCount > 0 && scrollPosition < levelData[deathCount - 1] << 10)
                    {
                        advanceSlide(frameDelta * 48);
                    }
            	}
            	if ((modifierMask & 2) != 0)
            	{
            		if ((modifierMask & 4) != 0 && isKeyHeld(57) && (isTouchInZone(2) || isTouchInZone(3)) && !clickHeld)
                    {
            			if (isTouchInZone(2) && scrollPosition > 0)
                        {
                            advanceSlide(-frameDelta * 48);
                        }
            			if (isTouchInZone(3) && deathCount > 0 && scrollPosition < levelData[deathCount - 1] << 10)
                        {
                            advanceSlide(frameDelta * 48);
                        }
            			clickHeld = false;
                    } else
                        if (isKeyHeld(57) && clickHeld)
                        {
                        	// While the pointer is held, the position follows the drag distance
                        	// scaled to 1/1024 units, relative to where the click began.
                        	scrollPosition = clickStartX + (scrollTarget - scrollStart << 10);
                        	clampScrollPos();
                        	prevScrollPos = scrollPosition;
                        	scrollDelta = 0;
                        	// The last pointer step is kept in touchDelta so that releasing the
                        	// pointer adds a final slide of that size.
                        	touchDelta = clickStartY - scrollStart;
                        	clickStartY = scrollStart;
                            scrolling = true;
                        } else
                            if (scrolling)
                            {
                                // When the pointer is released after a drag, the slide continues
                                // by the last step, scaled to 1/1024 units.
                                advanceSlide(touchDelta << 10);
                                scrolling = false;
                            }
            	}
            }
            if (dragging)
            {
            	applyDragScroll(-1);
            }
            updateScrollOffset();
            for (int j = 0; j < actionCount; j++)
            {
            	switch (elements[j].kind)
                {
                case 1: // '\001'
                	updateWidgetIndex(j);
                    break;
                default:
                	break;
                }
            }
            processWaitQueue();
            updateCamera();
            if (finished)
            {
            	// When stepGame reports the end, level data is unloaded and the main menu is
            	// shown. inputLocked is held during the switch so input is ignored.
            	if (!stepGame())
	            {
	                inputLocked = true;
	                if (gameThread == null)
	                {
	                	return;
	                }
	                unloadLevelData();
	                initTimer();
	                soundEnabled = false;
	                finished = false;
	                firstFrame = true;
	                needsRepaint = false;
	                showMainMenu();
	                resetKeyQueue();
	                inputLocked = false;
	            }
            }
            else if (!updateBall())
            {
            	inputLocked = true;
            	if (gameThread == null)
            	{
            		return;
            	}
            	needsRepaint = false;
            	firstFrame = true;
            	finished = true;
            	// The first time the ball update fails without sound enabled, a new round begins.
            	// Otherwise the laid-out message geometry is copied into the saved fields.
            	if (!soundEnabled)
            	{
            		promptText = null;
            		initTimer();
            		soundEnabled = true;
            		resetRound();
            	} else if (message != null)
            	{
            		layoutText(layoutWidth, layoutFontSize, message, layoutHeight, layoutMaxWidth, false, messageWrap);
            		savedPosX = savedX;
            		savedPosY = savedY;
            		savedWidth = savedW;
            		savedHeight = savedH;
            		savedContentX = savedTimer;
            		savedContentY = savedFlags;
            		modifierMask = savedScrollTarget;
            	}
            	resetKeyQueue();
            	inputLocked = false;
            }
            if (gameThread == null)
            {
            	return;
            }
            processFrame();
            if (needsRepaint)
            {
            	// If the width changed since the last layout, the canvas size is reapplied before
            	// the repaint is requested.
            	if (lastWidth != canvasListener.getWidth())
            	{
            		setCanvasSize(canvasListener.getWidth(), canvasListener.getHeight());
            	}
            	canvasListener.requestRepaint();
            	// Before the next frame, this waits for the paint callback to set paintDone. busy2
            	// is cleared on each pass, so a paint that sets it again keeps the thread waiting.
            	do
            	{
            		busy2 = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception _ex) { }
            	} while (!paintDone || busy2);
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

    private static void resumeGame()
    {
        stopAllSounds();
        finished = false;
        firstFrame = true;
        showMainMenu();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // This wakes any thread waiting on waitCommand. Other commands are ignored.
        if (command == waitCommand)
        {
            synchronized (waitCommand)
            {
                waitCommand.notifyAll();
            }
            return;
        }
    }

    private static void showMainMenu()
    {
        // While a life is lost, the confirm path is taken instead of the normal menu.
        if (lostLife)
        {
            loadSprites(1);
            loadStrings(1);
            options[0] = 0;
            confirmButton(7);
            return;
        }
        transitionPending = false;
        selectedSlot = -1;
        if (soundEnabled)
        {
            if (resumeMenu != -1)
            {
                openMenu(resumeMenu);
                resumeMenu = -1;
            } else
            {
                openMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSprites(2);
        loadStrings(2);
        if (!gameDataLoaded)
        {
            try
            {
                // A missing, empty or "GMGL" app property, or any error while reading it, sets
                // menuCounter[2591] to 2.
                String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
                if (appProperty == null || appProperty.equals("") || appProperty.equals("GMGL"))
                {
                    menuCounter[2591] = 2;
                }
            }
            catch (Exception _ex)
            {
                menuCounter[2591] = 2;
            }
            // The list's entry count is stored at listStart + 2 and its entries from listStart +
            // 3. One entry is made room for after i0, and the value 16 is placed there.
            int i = indexOfChild(0, 30);
            short temp3 = menuCounter[2509];
            short j = menuCounter[2417 + (temp3 + 4 + i)];
            int i0 = indexOfChild(0, j);
            short listStart = menuCounter[0 + 2509];
            // shift the entries after i0 up by one to make room for the new one
            for (int j0 = menuCounter[2417 + (listStart + 2)] - 1; j0 > i0; j0--)
            {
                menuCounter[2417 + (listStart + j0 + 3)] = menuCounter[2417 + (listStart + j0 + 2)];
            }
            menuCounter[2417 + (listStart + i0 + 3)] = (short) 16;
            if (!gameDataLoaded)
            {
                tutorial = false;
                gameStarted = true;
                initBricks();
                loadPlayerName();
                // High scores start as 20 zeros only if none were loaded.
                if (highScores == null)
                {
                    int[] scores = highScores = new int[20];
                    int length = scores.length;
                    for (int k = 0; k < length; k++)
                    {
                        scores[k] = 0;
                    }
                }
                initElements();
                enemies = new Enemy[10];
                for (int k = 0; k < 10; k++)
                {
                    enemies[k] = new Enemy();
                }
                initEnemies();
                initTutorial();
                tutorialStep = 0;
                // A player record is created and saved only when none exists.
                if (loadRecord("player") == null)
                {
                    createPlayer();
                    savePlayer();
                }
                updateLayout();
                gameDataLoaded = true;
            }
        }
        openMenu(0);
        // A menu queued while loading is opened after the main menu, then the queue is cleared.
        if (pendingMenu != -1)
        {
            openMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean updateBall()
    {
        if (lostLife)
        {
            if (!introStarted && !confirmed)
            {
                introStartTime = elapsedTime;
                introStarted = true;
            }
            needsRepaint = true;
            return true;
        }
        // A pending transition fires the action for the selected column and stops the normal ball
        // update for this frame.
        if (transitionPending)
        {
            handleAction(gameDataLoaded && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 1, 1);
            return false;
        }
        int i = gameDataLoaded && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0;
        if (!finished && soundEnabled)
        {
            playStarted = true;
        }
        if (ballX == bricks[ballIndex].x && i == 0 && !confirmed && !soundEnabled)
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
                advanceBall(accumulator);
                // advance the ball in fixed 11 ms slices
                while (accumulator > 11 && landed == 0)
                {
                    // Velocity is integrated before position in each slice, and it is clamped at
                    // minVertSpeed, so the fall speed never grows past that limit.
                    ballVelocityY += fixedTable(accelY, 11);
                    if (ballVelocityY < minVertSpeed)
                    {
                        ballVelocityY = minVertSpeed;
                    }
                    ballY += fixedTable(ballVelocityY, 11);
                    // Collision is tested only when ballFlags is zero or has one of the bits in
                    // 0x3088 set. With other flags the ball passes through the brick.
                    if (ballFlags == 0 || (ballFlags & 0x3088) != 0)
                    {
                        int brickX = bricks[ballIndex].x;
                        int brickSurface = bricks[ballIndex].y - brickOffset;
                        int brickTop = brickSurface - brickHeight;
                        // The landing window is the brick's half width plus half the paddle width
                        // on each side of the brick centre.
                        int leftEdge = (brickX - (coinWidth >> 1)) - (paddleWidth >> 1);
                        int rightEdge = (brickX + (coinWidth >> 1)) + (paddleWidth >> 1);
                        // A landing counts only while the ball is moving down, which is negative Y
                        // velocity here, and sits between the brick top and the surface. The
                        // landed flag then ends the slice loop for this frame.
                        if (ballVelocityY < 0 && ballX >= leftEdge && ballX <= rightEdge && ballY >= brickTop && ballY <= brickSurface)
                        {
                            ballY = brickSurface;
                            // The ball rebounds with three quarters of bounceSpeed, and the fall
                            // acceleration is restored.
                            ballVelocityY = 3 * bounceSpeed >> 2;
                            accelY = -jumpSpeed;
                            landed = 1;
                        } else
                        {
                            if (ballVelocityY > 0 && ballY >= brickTop && ballY <= brickSurface)
                            {
                                accelY = -jumpSpeed;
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

        case 0: // '\0'
            setScrollTarget(0, true);
            resetKeyQueue();
            clearInputs();
            handleCommand(menuId);
            if (menuId == 0 && pendingKey != 0)
            {
                openMenu(pendingKey);
                pendingKey = 0;
                return;
            }
            break;

        case 1: // '\001'
            resetKeyQueue();
            setSavedIndex(getFocusId());
            clearInputs();
            if (menuId == 15)
            {
                clearMultiplayerState(true);
            }
            return;

        case 2: // '\002'
            setSavedIndex(getFocusId());
            clearInputs();
            int lineHeight = fontHeight(3);
            // Each button row is at least 40 px tall, or the font height plus 5 px if that is
            // larger.
            int k0 = lineHeight + 5 > 40 ? lineHeight + 5 : 40;
            int l0 = 59 + (lineHeight << 1) + 8;
            addElement(1000, labels[2], 17, 17, 0, l0, screenWidth >> 1, k0);
            addElement(1001, labels[3], 17, 17, 0, l0 + (k0 + 8), screenWidth >> 1, k0);
            int buttonState = 0;
            int buttonFlags = 131100;
            // The new button is appended at buttonCount. The buttons array holds 10 entries, and
            // the count is not checked here.
            buttons[buttonCount] = new ButtonDef();
            ButtonDef widgetEntry = buttons[buttonCount];
            buttonCount++;
            widgetEntry.id = 1001;
            widgetEntry.flags = buttonFlags;
            widgetEntry.state = buttonState;
            dialogOpen = true;
            buttonsEnabled = true;
            menuDirty = true;
            return;

        case 3: // '\003'
            clearInputs();
            // Action 3 passes the command on only outside the tutorial.
            if (!tutorial)
            {
                handleCommand(menuId);
            }
            break;
        }
    }

    private static boolean confirmButton(int index)
    {
        // Each button entry takes 4 shorts. Slot 1 marks a button that needs confirmation, and
        // slot 3 indexes its label.
        short offset = menuCounter[2525 + ((index << 2) + 1)];
        // Only the first press of a button that needs confirmation opens the confirm dialog and
        // returns false. Later presses return true.
        if (!confirmed && offset == 1)
        {
            confirmed = true;
            blinkIndex = index;
            savedStateB = modifierMask;
            promptText = replacePlaceholder(labels[4], labels[menuCounter[2525 + ((index << 2) + 3)]], 1);
            handleAction(gameDataLoaded && selectedSlot >= 0 ? columnOffsets[selectedSlot] : 0, 2, index);
            return false;
        } else
        {
            return true;
        }
    }

    private static int[] pngTable;

    private static int imageWidth;

    private static int imageHeight;

    private static int imageColorType;

    private static boolean imageHasAlpha;

    private static byte chunkTypePlte[] = "PLTE".getBytes();

    private static byte transparencyChunk[] = "tRNS".getBytes();

    private static byte chunkTypeIdat[] = "IDAT".getBytes();

    private static byte chunkBuffer[] = new byte[4096];

    private static byte imageData[] = new byte[64814];

    private static int imageDataLength;

    private static int chunkLength;

    private static int chunkOffset;

    private static int paletteOffset;

    private static int inflateTable[] = new int[1348];

    private static int inflateBits;

    private static int inflateBitCount = 0;

    private static Object objectPool[];

    public static int screenWidth;

    public static int screenHeight;

    private static int lastWidth;

    private static int activeClip = -1;

    private static Graphics screenGraphics = null;

    private static int clipX;

    private static int clipY;

    private static int elapsedTime;

    private static int frameCounter;

    private static int frameDelta;

    private static int accumulatedTime;

    private static int pausedTime;

    private static int startTime;

    private static int lastUpdateTime;

    private static int idleTime;

    private static int tickCount;

    private static int tickRemainder;

    private static int timerFlags;

    private static int pointerZone[] = new int[4];

    private static byte options[];

    private static byte byteTable[];

    private static short menuCounter[];

    private static int intTable[];

    private static boolean initialized;

    private static boolean showPending;

    private static boolean hidePending;

    private static boolean ready;

    private static boolean sizeChangePending;

    private static byte resumeOption;

    private static boolean repaintRequested;

    private static int pointerX;

    private static int scrollStart;

    private static int scrollTarget;

    private static DataInputStream infoIn;

    private static String labels[] = new String[119];

    private static int stringCount = 0;

    private static boolean busy2;

    private static Graphics offscreenGraphics;

    private static boolean paintDone;

    private static boolean soundEnabled;

    private static boolean finished;

    private static boolean layoutChanged;

    public static boolean inBackground;

    private static boolean needsRepaint;

    private static boolean firstFrame;

    private static boolean inputLocked = false;

    private static GameMidlet midlet;

    public static Thread gameThread;

    private static GameScreen canvasListener;

    private static boolean transitionPending;

    private static boolean lostLife;

    private static boolean confirmed;

    private static boolean introStarted;

    private static boolean gameDataLoaded;

    private static int blinkIndex;

    private static String promptText;

    private static int columnOffsets[] = new int[5];

    private static int animValues[] = new int[9];

    private static int selectedSlot;

    private static int menuTimer;

    private static int pendingMenu;

    private static int resumeMenu;

    private static boolean buttonsEnabled;

    private static ButtonDef buttons[];

    private static int buttonCount;

    private static boolean menuDirty;

    private static int listTop;

    private static int listBottom;

    private static int actionCount;

    private static Actor elements[];

    private static int elementTimers[];

    private static int focusedElement;

    private static int pressedElement;

    private static boolean elementsLocked;

    private static int elementScroll;

    private static boolean elementsChanged;

    private static boolean dragging;

    private static int dragStartX;

    private static int dragStartY;

    private static int dragIndex;

    private static int dragOffset;

    private static boolean dialogOpen;

    private static int heldKey;

    private static int scrollPosition;

    private static int prevScrollPos;

    private static int scrollVelocity;

    private static int scrollDelta;

    private static int scrollLimit;

    private static int modifierMask;

    private static int savedScrollTarget;

    private static boolean clickHeld;

    private static int clickStartX;

    private static int clickStartY;

    private static int touchDelta;

    private static boolean scrolling;

    private static String statusText;

    private static short levelData[] = new short[300];

    private static int deathCount;

    private static int layoutWidth;

    private static int layoutFontSize;

    private static int layoutHeight;

    private static int layoutMaxWidth;

    private static String message;

    private static boolean messageWrap;

    private static int savedX;

    private static int savedY;

    private static int savedW;

    private static int savedH;

    private static int savedTimer;

    private static int savedFlags;

    private static int savedPosX;

    private static int savedPosY;

    private static int savedWidth;

    private static int savedHeight;

    private static int savedContentX;

    private static int savedContentY;

    private static Command waitCommand;

    private static short sinTable[];

    private static int speedLimit;

    private static int baseSpeed;

    private static int jumpSpeed;

    private static int halfJumpSpeed;

    private static int minVertSpeed;

    private static int bounceSpeed;

    private static int riseSpeed;

    private static int speedStep;

    private static int accelStep;

    private static int frictionStep;

    private static int marginSmall;

    private static int marginMedium;

    private static int marginLarge;

    private static int spacingMin;

    private static int spacingMax;

    private static boolean replayActive;

    private static short replayCursor;

    private static int highScores[];

    private static int scoreMultiplier;

    private static short trackXs[];

    private static short trackYs[];

    private static boolean trackFlags[];

    private static Segment segments[];

    private static boolean segmentsDirty;

    private static boolean segmentsVisible;

    private static Particle particles[];

    private static boolean particlesActive;

    private static boolean particlesPaused;

    private static int particleCount;

    private static int segmentOrder[];

    private static boolean burstActive;

    private static Coin coins[];

    private static int spawnDistance;

    private static byte coinPattern[];

    private static int ballVelocityY;

    private static int accelY;

    private static int ballX;

    private static int ballY;

    private static int paddleWidth;

    private static int ballFlags;

    private static int ballIndex;

    private static int coinWidth;

    private static int brickHeight;

    private static int brickHeightPx;

    private static short bricksData[];

    private static Block bricks[];

    private static Enemy enemies[];

    private static boolean messageActive;

    private static boolean messageQueued;

    private static int messageIndex;

    private static int messageLines;

    private static String nameSlots[];

    private static boolean gameStarted;

    private static boolean tutorial;

    private static int pendingKey;

    private static int accumulator;

    private static boolean scoreShown;

    private static int travelX;

    private static int travelY;

    private static int travelTime;

    private static int launchSpeed;

    private static int introStartTime;

    private static short tutorialStep;

    private static boolean playStarted;

    private static int brickOffset;

    private static char inputChars[];

    private static boolean textInputActive;

    private static boolean autoSave;

    private static int highlightedSlot;

}
