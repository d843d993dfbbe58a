/*
 * Runs the block-clearing puzzle screen of a javax.microedition.lcdui game on a 176 by 208
 * display. The screen uses an 18-row by 12-column byte board, a cursor character that kicks the
 * block under it, and the banners, HUD and autoplay demo around it. render runs once per frame: it
 * copies the back buffer, reads input, then either draws the character or advances tick. tick's
 * phase counter walks a shot through the kick, group selection, blow animation, dropping, column
 * closing and scoring. All state is static and shared by these methods; board holds the cells and
 * frameBuffer the drawn board. After each shot, endTurn re-checks for remaining moves, a cleared
 * stage and lost lives.
 */
package puzzle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
	/** Block selection buffer */
	static Vector selectedCells = new Vector ();

	static Graphics graphics;
	static Image blocksImage;
	static Image blowImage;
	static Image moveImage;
	static Image kickImage;
	static Image rotateImage;
	static Image lineImage;
	static Image livesImage;
	static Image waveImage;
	static Image helloImage;
	static Image levelTextImage;
	static Image pressImage;
	static Image demoImage;
	static Image background;
	/**
	 * Back buffer of 176 by 208 pixels holding the background and the board. drawBoard repaints it
	 * and render copies it to the screen first each frame, so the cursor, player and banners drawn
	 * afterwards never touch it.
	 */
	static Image frameBuffer;
	static Graphics bufferGraphics;

	static Image prizeImage;

	/**
	 * Shot state machine: 0 waits for input, 1 is set by fire, 2 runs the kick, 9 selects and
	 * clears the group, 10 to 15 show the blow frames, 16 drops blocks, 17 closes empty columns
	 * and 18 scores and ends the turn. tick adds one per call and some steps subtract one to
	 * repeat.
	 */
	static int phase;

	static int level;
	/**
	 * Set together to the level before the new one by beginLevel(true) and otherwise only written
	 * out by saveState.
	 */
	static int levelStart;
	static int levelRetry;
	static int levelSaveA;
	static int levelSaveB;

	/**
	 * When true, dropBlocks moves blocks one step per tick instead of settling them all in one
	 * call.
	 */
	static boolean cascading;
	static boolean noBonus;

	/**
	 * Cursor position in pixels; its cell is (cursorY - 4) / 11 * 12 + (cursorX - 10) / 13,
	 * matching the 13 by 11 cell pitch with the board origin at (10, 4). handleInput keeps x in
	 * 10..165 and y in 4..201, which maps to columns 0..11 and rows 0..17.
	 */
	static int cursorX;
	static int cursorY;
	static int yOffset;

	/**
	 * rollFrame counts 0..30 in steps of 2 for the walk strip, kickFrame counts kick frames down,
	 * and rotateFrame runs between 0 (facing right) and 8 (facing left) while turning.
	 */
	static int rollFrame;
	static int kickFrame;
	static int rotateFrame;

	/**
	 * 1 after a right move or a long idle spell, 0 after a left move; it also picks the row of the
	 * walk strip.
	 */
	static int facing;
	static int helloFrame;
	static boolean moving;
	static boolean idle;
	static int holdTicks;
	static int idleTicks;
	/**
	 * Idle animation counter stepped by drawIdlePose; tick only runs while it is zero, so the idle
	 * pose must wind down before a shot animates.
	 */
	static int animPhase;

	static boolean autoPlay;
	/**
	 * Key bits that steerAutoPlay produces and handleInput reads instead of GameCanvas.keyState
	 * while autoPlay is set.
	 */
	static int autoInput;
	static boolean hasTarget;
	/**
	 * Pixel position of the cell steerAutoPlay walks toward, meaningful while hasTarget is set.
	 */
	static int targetX;
	static int targetY;

	static boolean lifeLost;
	static boolean gameOver;

	static int lives;
	/**
	 * Width of the lives icon plus a one-pixel gap, where the lives number starts.
	 */
	static int livesIconWidth;

	static int score;
	static boolean showDemo;

	static boolean levelEmpty;
	static boolean gameEndBanner;

	/**
	 * Left x of the lives display; it slides between -88 (off screen) and 14 in steps of 2, and
	 * the score is mirrored from the right edge.
	 */
	static int hudSlide;
	/**
	 * True when the previous frame drew no banner; it gates input, the cursor highlight and the
	 * HUD slide.
	 */
	static boolean frameReady;
	static boolean hasMoves;
	static boolean exitRequested;

	static int explodeX;
	static int explodeY;

	static boolean bannerActive;
	/**
	 * Top of the banner strip; it slides in from minus the lineImage height to 0 and back out, 2
	 * pixels per frame.
	 */
	static int bannerY;
	/**
	 * Frames counted by drawBanner; it scrolls the banner text and picks the layout row that
	 * scrollBoard feeds in.
	 */
	static int bannerTimer;
	static boolean showClearBanner;
	static boolean showRetryBanner;

	/**
	 * Number of positive cells counted by the last drawBoard; zero means the board is cleared.
	 */
	static int filledCount;
	/**
	 * Empty column that removeColumn closes next, or -1 for none.
	 */
	static int clearColumn;

	/**
	 * Level layout from Resources.decodeLevel, copied into board one row at a time by scrollBoard.
	 */
	static byte[] initialBoard;
	/**
	 * 216 cells, 18 rows by 12 columns, row-major with index = row * 12 + col. Zero is empty,
	 * positive values are coloured blocks drawn from blocksImage (prize effects write 8), and
	 * negative values are prize blocks drawn from prizeImage, where -6 does nothing when kicked.
	 */
	static byte[] board;

	/**
	 * Game start time; saveState stores it relative to the save time.
	 */
	static long startMillis;

	/**
	 * Request to leave this screen; updateTransition acts on it at the start of the next render.
	 */
	static boolean switchScreen;

	public PuzzleScreen()
	{
		// Images load first because reset reads lineImage's height.
		loadImages();
		reset();
	}

	static final void reset()
	{
		switchScreen = false;
		autoPlay = false;
		hasTarget = false;
		// Starts the idle animation at 18 with idle set, so drawIdlePose loops from there.
		animPhase = 0x12;
		idle = true;
		moving = false;
		lives = 1;
		score = 0;
		GameCanvas.finalScore = 0;
		facing = 1;
		showDemo = false;
		startMillis = System.currentTimeMillis();
		frameReady = false;
		// The HUD starts hidden off the left edge and slides in once frames are ready.
		hudSlide = -88;
		cascading = false;
		noBonus = false;
		lifeLost = false;
		gameOver = false;
		// The banner starts just above the screen; bannerActive makes it slide down and feed in
		// the first level.
		bannerY = -lineImage.getHeight();
		bannerTimer = 0;
		bannerActive = true;
		showClearBanner = false;
		showRetryBanner = false;
		gameEndBanner = false;
		exitRequested = false;
		levelEmpty = false;
		phase = 0;

		clearColumn = -1;
		// The start cursor (88, 104) lies in column (88 - 10) / 13 = 6 and row (104 - 4) / 11 = 9,
		// which is cell 114.
		cursorX = 88;
		cursorY = 104;
		targetX = cursorX;
		targetY = cursorY;
		yOffset = 0;
		board = null;
		board = new byte[216];
		initialBoard = null;
		initialBoard = new byte[216];

		background = Resources.getImage("01.png");
		// beginLevel adds one, so play starts on level 1 and all retry anchors become 0.
		level = 0;
		beginLevel(true);
	}

	/**
	 * <p>
	 * Main rendering and input processing for the puzzle screen.
	 * </p>
	 */
	static final void render(Graphics g)
	{
		graphics = g;

		updateTransition();

		// The back buffer replaces the whole previous frame; everything after this draws over it.
		graphics.drawImage(frameBuffer, 0, 0, 0);

		// An exit request saves the game and returns before anything else is drawn this frame.
		if (exitRequested) {
			quitToMenu();
			return;
		}

		// Highlights the cell under the cursor on top of the buffered board.
		updateCursor();

		// Input is read only with no clear, game-over or lost-life banner pending, with phase 0 or
		// past 9 so the cursor can move during the blow animation, after a frame without a banner
		// and while the player is not turning. Fire only acts in phase 0.
		if ((!levelEmpty) && (!gameOver) && (!lifeLost) && ((phase == 0) || (phase > 9)) && (frameReady) && (!moving))
		{
			if ((autoPlay) && (phase == 0))
				steerAutoPlay();
			handleInput();
		}
		// In phase 0 only the player is drawn; otherwise the idle pose must wind down to animPhase
		// 0 before tick advances the shot.
		if (phase == 0) {
			drawPlayer();
		} else if (animPhase != 0) {
			drawIdlePose();
		} else {
			tick();
		}

		drawHud();

		// A banner drawn this frame clears frameReady, which blocks input and slides the HUD out
		// on the next frame.
		frameReady = true;
		if ((bannerY >= -lineImage.getHeight()) || (bannerActive)) {
			drawBanner();
			frameReady = false;
		}

		if (showDemo) {
			drawDemoOverlay();
		}
	}

	/**
	 * <p>
	 * Loads all shared images and prepares a back buffer sized for the game canvas.
	 * </p>
	 */
	static final void loadImages()
	{
		blocksImage = Resources.getImage("blocks.png");
		blowImage = Resources.getImage("blow.png");
		prizeImage = Resources.getImage("prize.png");
		moveImage = Resources.getImage("g_move.png");
		kickImage = Resources.getImage("g_kick.png");
		rotateImage = Resources.getImage("g_rotate.png");
		helloImage = Resources.getImage("g_hello.png");
		lineImage = Resources.getImage("line.png");
		livesImage = Resources.getImage("lives.png");
		livesIconWidth = (livesImage.getWidth() + 1);
		waveImage = Resources.getImage("wave.png");
		levelTextImage = Resources.getImage("t_level.png");
		pressImage = Resources.getImage("press.png");
		demoImage = Resources.getImage("demo.png");

		// The back buffer matches the 176 by 208 screen.
		frameBuffer = Image.createImage(176, 208);
		bufferGraphics = frameBuffer.getGraphics();
	}

	/**
	 * <p>
	 * Checks whether a move remains: a prize block or two neighbouring blocks of the same colour.
	 * When the canvas has flagged an entered code, the board is filled with -6 blocks instead.
	 * </p>
	 */
	static final void checkAdjacent()
	{
		// A move is two orthogonally adjacent equal positive cells or any prize other than -6.
		// Edges and corners are checked apart from the interior so no neighbour index leaves the
		// 216 cells or wraps into the next row; column 0 never compares with index - 1.
		hasMoves = false;

		// The flag is consumed here, so the fill happens once per entered code and hasMoves stays
		// false.
		if (GameCanvas.codeEntered) {
			GameCanvas.codeEntered = false;
			for (int idx = board.length - 1; idx >= 0; idx--)
				board[idx] = -6;
			return;
		}

		for (int idx = 215; idx >= 0; idx--)
			if ((board[idx] < 0) && (board[idx] != -6)) {
				hasMoves = true;
				return;
			}
		byte corner;
		// Bottom-right corner 215 (row 17, column 11) checks above (203) and left (214).
		if ((corner = board[215]) > 0)
		{
			if (board[203] == corner) {
				hasMoves = true;
				return;
			}
			if (board[214] == corner) {
				hasMoves = true;
				return;
			}
		}

		// Bottom row columns 1..10, indices 205..214, check above, left and right.
		for (int col = 10; col > 0; col--)
		{
			int bottomIndex = 204 + col;
			byte bottomCell;
			if ((bottomCell = board[bottomIndex]) > 0)
			{
				if (board[(bottomIndex - 12)] == bottomCell) {
					hasMoves = true;
					return;
				}
				if (board[(bottomIndex - 1)] == bottomCell) {
					hasMoves = true;
					return;
				}
				if (board[(bottomIndex + 1)] == bottomCell) {
					hasMoves = true;
					return;
				}
			}
		}

		byte bottomLeft;
		if ((bottomLeft = board[204]) > 0)
		{
			if (board[192] == bottomLeft) {
				hasMoves = true;
				return;
			}
			if (board[205] == bottomLeft) {
				hasMoves = true;
				return;
			}
		}

		// Rows 1..16: columns 1..10 check all four neighbours, then column 0 skips its left side
		// and column 11 its right side.
		for (int row = 16; row > 0; row--)
		{
			for (int col = 10; col > 0; col--)
			{
				int index = row * 12 + col;
				byte cell;
				if ((cell = board[index]) > 0) {
					if (board[(index - 12)] == cell) {
						hasMoves = true;
						return;
					}
					if (board[(index + 12)] == cell) {
						hasMoves = true;
						return;
					}
					if (board[(index - 1)] == cell) {
						hasMoves = true;
						return;
					}
					if (board[(index + 1)] == cell) {
						hasMoves = true;
						return;
					}
				}

			}

			int rowStart = row * 12;
			byte rowStartCell;
			if ((rowStartCell = board[rowStart]) > 0)
			{
				if (board[(rowStart - 12)] == rowStartCell) {
					hasMoves = true;
					return;
				}
				if (board[(rowStart + 12)] == rowStartCell) {
					hasMoves = true;
					return;
				}
				if (board[(rowStart + 1)] == rowStartCell) {
					hasMoves = true;
					return;
				}
			}

			byte rightCell;
			if ((rightCell = board[(rowStart + 11)]) > 0)
			{
				if (board[(rowStart - 12 + 11)] == rightCell) {
					hasMoves = true;
					return;
				}
				if (board[(rowStart + 12 + 11)] == rightCell) {
					hasMoves = true;
					return;
				}
				if (board[(rowStart - 1 + 11)] == rightCell) {
					hasMoves = true;
					return;
				}
			}
		}

		// The top row has no upper neighbour: corners 0 and 11 and columns 1..10 check only below
		// and sideways.
		byte topLeft;
		if ((topLeft = board[0]) > 0)
		{
			if (board[12] == topLeft) {
				hasMoves = true;
				return;
			}
			if (board[1] == topLeft) {
				hasMoves = true;
				return;
			}
		}

		for (int col = 10; col > 0; col--)
		{
			byte topEdge;
			if ((topEdge = board[col]) > 0)
			{
				if (board[(col + 12)] == topEdge) {
					hasMoves = true;
					return;
				}
				if (board[(col - 1)] == topEdge) {
					hasMoves = true;
					return;
				}
				if (board[(col + 1)] == topEdge) {
					hasMoves = true;
					return;
				}
			}
		}

		byte topRight;
		if ((topRight = board[11]) > 0)
		{
			if (board[23] == topRight) {
				hasMoves = true;
				return;
			}
			if (board[10] == topRight) {
				hasMoves = true;
				return;
			}
		}
	}

	/**
	 * <p>
	 * Every other banner frame, shifts the board up one row and feeds in the next row of the level layout at the bottom.
	 * </p>
	 */
	static final void scrollBoard()
	{
		// Runs on even bannerTimer values: timer 2 feeds layout row 0 and timer 36 feeds row 17,
		// so after 18 feeds board holds the whole layout. Row 0 of board is overwritten by row 1
		// and lost each time.
		if (((bannerTimer & 1) == 0) && (bannerTimer / 2 - 1 < 0x12)) {
			for (int row = 1; row < 18; row++)
				for (int col = 11; col >= 0; col--)
					board[((row - 1) * 12 + col)] = board[(row * 12 + col)];
			for (int col = 11; col >= 0; col--)
				board[(204 + col)] = initialBoard[((bannerTimer / 2 - 1) * 12 + col)];
			drawBoard(false);

			// Keeps the board counted as full and movable while the layout scrolls in.
			hasMoves = true;
			filledCount = 216;
		}
	}

	static final void loadLevel()
	{
		// Only the layout is decoded here; board fills row by row through scrollBoard while the
		// banner is active.
		initialBoard = Resources.decodeLevel(level - 1);
		drawBoard(false);

		// filledCount stays 216 until the next drawBoard recount, so the not-yet-filled board is
		// not seen as cleared.
		hasMoves = true;
		filledCount = 216;
	}

	static final void endTurn()
	{
		drawBoard(false);
		checkAdjacent();
		checkStageClear();
		// Out of moves with blocks left, in phase 0 and with no banner showing: level is lowered
		// so beginLevel re-enters the same level, a life is lost and the retry banner starts.
		if ((!hasMoves) && (filledCount != 0) && (phase == 0) && (!bannerActive)) {
			level--;
			beginLevel(false);
			lifeLost = true;
			bannerActive = true;
			helloFrame = 0;

			// At zero lives outside autoplay the game ends: the first byte of record 2, where
			// saveState writes the level, becomes -1 and the score is handed on in finalScore.
			if ((--lives == 0) && (!autoPlay)) {
				gameOver = true;
				byte[][] records;
				(records = Resources.loadRecords())[2][0] = -1;
				Resources.saveRecords(records);
				GameCanvas.finalScore = score;
			}
		}
	}

	static final void drawBoard(boolean animate)
	{
		// Level 0 has no layout, so nothing is drawn or counted.
		if (level <= 0) {
			return;
		}
		filledCount = 0;

		bufferGraphics.setClip(0, 0, 176, 208);
		bufferGraphics.drawImage(background, 0, 0, 0);
		// Each sprite is 15 by 13 and starts 2 pixels above its 13 by 11 cell, so sprites overlap
		// right and up. Drawing rows bottom-up and columns left to right lets each later sprite
		// cover the overlap of the one before it.
		for (int row = 17; row >= 0; row--)
			for (int col = 0; col < 12; col++) {
				byte value;
				if ((value = board[(row * 12 + col)]) > 0) {
					filledCount++;

					int blockX = col * 13 + 10;
					int blockY = row * 11 + 4;
					bufferGraphics.setClip(blockX, blockY - 2, 15, 13);

					// Colour value v selects the strip tile at x offset (v - 1) * 15; v = 3 shifts
					// the strip 30 pixels left so tile 3 lands in the clip.
					bufferGraphics.drawImage(blocksImage, blockX - (value - 1) * 15, blockY - 2, 0);

				}

				if (value < 0) {
					int blockX = col * 13 + 10;
					int blockY = row * 11 + 4;
					bufferGraphics.setClip(blockX, blockY - 2, 15, 13);

					// Prize value p selects tile -1 - p, so -1 is tile 0 and -7 is tile 6.
					bufferGraphics.drawImage(prizeImage, blockX - (-1 - value) * 15, blockY - 2, 0);
				}

			}
	}

	static final void drawPlayer()
	{
		int baseY = cursorY + yOffset;

		// A running kick takes over, counting kickFrame down one per frame to pick the tile.
		// Facing left uses the upper half of the strip at x - 13; facing right uses the lower half
		// at x - 32, shifted by 1.727 pixels per remaining frame, e.g. 17 pixels at kickFrame 10.
		if (kickFrame != 0) {
			kickFrame--;
			if (facing == 0) {
				graphics.setClip(cursorX - 13, baseY - 12, 47, kickImage.getHeight() / 2);
				graphics.drawImage(kickImage, cursorX - 13 - kickFrame * 47, baseY - 12, 0);
				return;
			}
			int offsetX = (1727 * kickFrame / 1000);
			graphics.setClip(offsetX + cursorX - 32, baseY - 12, 47, kickImage.getHeight() / 2);
			graphics.drawImage(kickImage, offsetX + cursorX - 32 - kickFrame * 47, baseY - 12 - kickImage.getHeight() / 2, 0);
			return;
		}

		// Turning right winds rotateFrame from 8 down to 0 and turning left from 0 up to 8, one
		// step and two pixels of shift per frame; moving stays true meanwhile, which blocks input
		// in render.
		if ((facing == 1) && (rotateFrame != 0)) {
			moving = true;
			rotateFrame--;
			int offsetX = rotateFrame * 2;

			graphics.setClip(cursorX - 32 + offsetX, baseY - 12, 47, 35);
			graphics.drawImage(rotateImage, cursorX - 32 + offsetX - rotateFrame * 47, baseY - 12, 0);
			return;
		}

		if ((facing == 0) && (rotateFrame != 8)) {
			moving = true;
			int offsetX = (8 - rotateFrame) * 2;

			graphics.setClip(cursorX - 13 - offsetX, baseY - 12, 47, 35);
			graphics.drawImage(rotateImage, cursorX - 13 - offsetX - rotateFrame * 47, baseY - 12, 0);
			rotateFrame += 1;
			return;
		}

		moving = false;
		// Standing still, or still winding the idle pose, draws the idle pose instead of walking.
		if ((animPhase != 0) || (idle)) {
			drawIdlePose();
			return;
		}
		// rollFrame steps by 2 modulo 32, so rollFrame / 4 picks walk tiles 0..7, each held two
		// frames; facing picks the 35-pixel strip row.
		rollFrame = (rollFrame + 2 & 0x1F);

		int offsetX = 32;
		if (facing == 0) {
			offsetX = 13;
		}
		graphics.setClip(cursorX - offsetX, baseY - 12, 47, 35);
		graphics.drawImage(moveImage, cursorX - offsetX - rollFrame / 4 * 47, baseY - 12 - facing * 35, 0);
	}

	static final void drawIdlePose()
	{
		// While idle, animPhase counts down from 18 to 5, and the step to 4 jumps it back to 18,
		// so it loops; from below 5 it climbs to 4 and jumps the same way. Without idle it counts
		// down until drawPlayer stops calling at 0. Values above 11 show tile 23 - animPhase, so
		// 18 shows tile 5 and 12 shows tile 11.
		if ((idle) && (animPhase < 5)) {
			animPhase += 1;
		} else {
			animPhase -= 1;
		}
		if ((animPhase == 4) && (idle)) {
			animPhase = 18;
		}
		int frame = animPhase;
		if (animPhase > 11) {
			frame = (23 - animPhase);
		}
		// After a lost life the helloImage row below the idle row plays instead, one tile per two
		// frames, holding tile 11 once helloFrame reaches 23.
		if (!lifeLost) {
			graphics.setClip(cursorX - 32, cursorY + yOffset - 12, 47, 35);
			graphics.drawImage(helloImage, cursorX - 32 - frame * 47, cursorY + yOffset - 12, 0);
			return;
		}
		graphics.setClip(cursorX - 32, cursorY + yOffset - 12, 47, 35);
		graphics.drawImage(helloImage, cursorX - 32 - helloFrame / 2 * 47, cursorY + yOffset - 12 - 35, 0);
		helloFrame += 1;
		if (helloFrame == 24) {
			helloFrame = 23;
		}
	}

	static final void handleInput()
	{
		int keyMask;
		if (autoPlay) {
			keyMask = autoInput;
			// In autoplay the fire or exit key ends the demo with finalScore 0 instead of feeding the
			// game.
			if ((GameCanvas.keyState & 0x30) != 0)
			{
				GameCanvas.finalScore = 0;
				switchScreen = true;
			}
		} else {
			keyMask = GameCanvas.keyState;
		}
		// Holding a key speeds the cursor up: holdTicks caps at 12 and step = holdTicks / 4 + 1,
		// so 1 pixel on the first frame, 2 from the fourth and 4 from the twelfth.
		int step = 0;
		if (keyMask != 0)
		{
			idleTicks = 0;
			idle = false;

			holdTicks += 1;
			if (holdTicks > 12) {
				holdTicks = 12;
			}
			step = holdTicks / 4;
			step++;
		} else {
			// Sixty-four frames without keys turn the player to face right, and the frame after
			// sets idle.
			holdTicks = 0;
			idleTicks += 1;
			if (idleTicks >= 64) {
				facing = 1;
				if (idleTicks > 64) {
					idle = true;
				}
			}
		}

		// Bits 1, 2, 4 and 8 move up, down, left and right, clamped to the board's pixel range;
		// left and right change facing only in phase 0.
		if ((keyMask & 0x1) != 0) {
			cursorY -= step;
			if (cursorY < 4) {
				cursorY = 4;
			}
		}
		if ((keyMask & 0x2) != 0) {
			cursorY += step;
			if (cursorY > 201) {
				cursorY = 201;
			}
		}
		if ((keyMask & 0x4) != 0) {
			if (phase == 0) {
				facing = 0;
			}
			cursorX -= step;
			if (cursorX < 10) {
				cursorX = 10;
			}
		}
		if ((keyMask & 0x8) != 0) {
			if (phase == 0) {
				facing = 1;
			}
			cursorX += step;
			if (cursorX > 165) {
				cursorX = 165;
			}
		}
		// Fire starts a shot only in phase 0 with no kick running; clearing keys and autoInput
		// stops the press from repeating.
		if ((keyMask & 0x10) != 0) {
			if ((phase == 0) && (kickFrame == 0)) {
				GameCanvas.clearKeys();
				holdTicks = 0;
				autoInput = 0;

				phase = 1;
			}
		}
		// Exit is taken only in phase 0 and is handled by the next render.
		if (((keyMask & 0x20) != 0) &&
				(phase == 0)) {
			exitRequested = true;
		}
	}

	static final void updateCursor()
	{
		// Only before the group is cleared in phase 9, and after a frame without a banner.
		if ((phase < 9) && (frameReady))
		{
			int index = (cursorY - 4) / 11 * 12 + (cursorX - 10) / 13;

			// A prize under the cursor drops any selection.
			if (board[index] < 0) {
				selectedCells.removeAllElements();
				drawPrize(index);
			} else {
				drawBlock(index);
			}
		}
	}

	static final void selectGroup()
	{
		int index = (cursorY - 4) / 11 * 12 + (cursorX - 10) / 13;

		// Empty cells and prizes select nothing.
		byte value = board[index];
		if (value <= 0) {
			selectedCells.removeAllElements();
			return;
		}
		selectedCells.removeAllElements();

		// Depth-first flood fill over the four neighbours holding the same value. Each cell enters
		// selectedCells when pushed, and the contains check keeps any cell from being pushed
		// twice. The row and column bounds keep column 0 from reaching column 11 of the row above.
		Stack stack = new Stack();
		stack.push(new Integer(index));
		selectedCells.addElement(new Integer(index));

		while (!stack.empty())
		{
			int current;
			int rowOf = (current = ((Integer) stack.pop()).intValue()) / 12;
			int colOf = current - rowOf * 12;
			if ((rowOf > 0) && (board[(current - 12)] == value) &&
					(!selectedCells.contains(new Integer(current - 12))))
			{
				stack.push(new Integer(current - 12));
				selectedCells.addElement(new Integer(current - 12));
			}
			if ((rowOf < 17) && (board[(current + 12)] == value) &&
					(!selectedCells.contains(new Integer(current + 12))))
			{
				stack.push(new Integer(current + 12));
				selectedCells.addElement(new Integer(current + 12));
			}
			if ((colOf > 0) && (board[(current - 1)] == value) &&
					(!selectedCells.contains(new Integer(current - 1))))
			{
				stack.push(new Integer(current - 1));
				selectedCells.addElement(new Integer(current - 1));
			}
			if ((colOf < 11) && (board[(current + 1)] == value) &&
					(!selectedCells.contains(new Integer(current + 1))))
			{
				stack.push(new Integer(current + 1));
				selectedCells.addElement(new Integer(current + 1));
			}
		}
	}

	static final void drawBlock(int index)
	{
		int row = index / 12;
		int blockX = (index - row * 12) * 13 + 10;
		int blockY = row * 11 + 4;
		graphics.setClip(blockX, blockY, 13, 11);
		// Shows the strip band 15 pixels below its top in a 13 by 11 clip, a different part than
		// drawBoard uses. A value of 0 shifts the strip 15 pixels right of the clip, so an empty
		// cell draws nothing.
		graphics.drawImage(blocksImage, blockX - (board[index] - 1) * 15, blockY - 11 - 4, 0);
	}

	static final void drawWave()
	{
		int height = waveImage.getHeight();

		// Wave tiles are square, as wide as the image is tall, centred 12 pixels above the
		// explosion point; tile phase - 10 plays from phase 10 on.
		graphics.setClip(explodeX - height / 2, explodeY - 12 - height / 2, height, height);

		graphics.drawImage(waveImage, explodeX - height / 2 - (phase - 10) * height, explodeY - 12 - height / 2, 0);
	}

	/**
	 * <p>
	 * Core per-frame simulation that runs selection, breaking, dropping and scoring phases.
	 * </p>
	 */
	static final void tick()
	{
		phase += 1;

		// From phase 10 on the wave is drawn each tick, and the blow tiles over the selected cells
		// until phase 15.
		if (phase > 9) {
			drawWave();
			if (phase < 16) {
				drawSelection();
			}
		}

		// Phase 2 repeats: each pass adds 2 to kickFrame and steps phase back to 1, so from
		// kickFrame 0 the kick takes five ticks (2, 4, 6, 8, 10). It then jumps to 9, which runs
		// in this same call. rotateFrame is snapped to the current facing so no turn plays after
		// the kick.
		if (phase == 2) {
			if (facing == 0) {
				rotateFrame = 8;
			} else {
				rotateFrame = 0;
			}
			kickFrame += 2;
			if (facing == 0) {
				graphics.setClip(cursorX - 13, cursorY - 12 + yOffset, 47, kickImage.getHeight() / 2);

				graphics.drawImage(kickImage, cursorX - 13 - (kickFrame + 1) * 47, cursorY + yOffset - 12, 0);

			} else {
				int offsetX = (1727 * kickFrame / 1000);
				graphics.setClip(offsetX + cursorX - 32, cursorY + yOffset - 12, 47, kickImage.getHeight() / 2);

				graphics.drawImage(kickImage,
						offsetX + cursorX - 32 - (kickFrame + 1) * 47, cursorY + yOffset - 12 - kickImage.getHeight() / 2, 0);
			}

			if (kickFrame < 10)
				phase -= 1;
			else
				phase = 9;
		} else {
			drawPlayer();
		}
		// The explosion point is kept for drawWave.
		if (phase == 9) {
			explodeX = cursorX;
			explodeY = cursorY;

			hasMoves = true;
			selectGroup();

			// A lone cell is either a prize to activate or a plain or empty cell that just ends
			// the turn with sound 1 and no clearing. Only a lone 8, left by a prize effect, is
			// still cleared.
			if (selectedCells.size() <= 1) {
				int index = (cursorY - 4) / 11 * 12 + (cursorX - 10) / 13;
				if (board[index] < 0) {
					activateBlock(index);
					return;
				}
				if (board[index] != 8) {
					phase = 0;
					endTurn();
					SoundPlayer.playSound(1);
					return;
				}
			}

			SoundPlayer.playSound(0);
			clearSelected();
			drawBoard(false);
		}

		// Phase 16 settles blocks into the cleared gaps.
		if (phase == 16) {
			dropBlocks();
		}
		// Phase 17 repeats while findEmptyColumn finds a gap or removeColumn closes one, since
		// both step phase back by one.
		if (phase == 17) {
			if (clearColumn != -1)
				removeColumn();
			else
				findEmptyColumn();
		}
		// Score adds 3 * level per block beyond the first; 5 blocks on level 2 give 4 * 3 * 2 =
		// 24.
		if (phase == 18) {
			if (!noBonus) {
				int bonus = selectedCells.size() - 1;
				score += bonus * 3 * level;
			}
			cascading = false;
			phase = 0;
			endTurn();
		}
	}

	static final void drawSelection()
	{
		for (int idx = selectedCells.size() - 1; idx >= 0; idx--)
		{
			int cell;
			int row = (cell = ((Integer) selectedCells.elementAt(idx)).intValue()) / 12;
			int blockX = (cell - row * 12) * 13 + 10;
			int blockY = row * 11 + 4;
			graphics.setClip(blockX, blockY, 13, 11);
			// Blow tiles are 13 pixels wide; phase 10 shows tile 1 through phase 15, which shows
			// tile 6.
			graphics.drawImage(blowImage, blockX - (phase - 9) * 13, blockY, 0);
		}
	}

	static final void clearSelected()
	{
		for (int idx = selectedCells.size() - 1; idx >= 0; idx--)
		{
			int cell = ((Integer) selectedCells.elementAt(idx)).intValue();
			board[cell] = 0;
		}
	}

	static final void dropBlocks()
	{
		int moved;
		do {
			moved = 0;

			// For each cleared cell, walks its column from row 0 down to that cell's row, moving a
			// block down one row wherever the cell beneath is empty; after a move the walk skips
			// the cell just filled. For a cleared cell in row 3 the pairs checked are rows 0/1,
			// 1/2 and 2/3. The outer loop repeats until nothing moves, so only blocks above
			// cleared cells fall.
			for (int idx = selectedCells.size() - 1; idx >= 0; idx--)
			{
				int cell;
				int row = (cell = ((Integer) selectedCells.elementAt(idx)).intValue()) / 12;
				int index = cell - 12 * row;

				for (int rowStep = row - 1; rowStep >= 0; rowStep--)
				{
					if ((board[index] != 0) && (board[(index + 12)] == 0))
					{
						board[(index + 12)] = board[index];
						board[index] = 0;

						rowStep--;
						moved = 1;
						index += 12;
					}

					index += 12;
				}
			}

			// With cascading set, one pass is shown per tick by repeating this phase.
			if ((cascading) && (moved != 0)) {
				phase -= 1;
				drawBoard(false);
				return;
			}
		}

		while (moved != 0);
	}

	static final void findEmptyColumn()
	{
		int found = 0;

		for (int col = 0; col < 12; col++)
		{
			int occupied = 0;

			for (int row = 0; row < 18; row++)
			{
				if (board[(row * 12 + col)] != 0) {
					occupied = 1;
				}
			}
			// An empty column counts only when a column to its right holds a non-zero cell; the
			// last such column wins, and phase steps back so removeColumn runs on the next tick.
			if (occupied == 0)
			{
				int rightOccupied = 0;
				for (int rightCol = col; rightCol < 12; rightCol++)
				{
					for (int rightRow = 0; rightRow < 18; rightRow++)
					{
						if (board[(rightRow * 12 + rightCol)] != 0) {
							rightOccupied = 1;
						}
					}
				}

				if (rightOccupied != 0) {
					clearColumn = col;
					found = 1;
				}
			}
		}
		if (found != 0) {
			phase -= 1;
		}
	}

	/**
	 * <p>
	 * Shifts the board left to remove an entirely empty column and redraws the board buffer.
	 * </p>
	 */
	static final void removeColumn()
	{
		// Stepping phase back makes phase 17 run again, so findEmptyColumn looks for the next gap
		// after this one closes.
		phase -= 1;

		// Each row shifts the columns right of the gap one place left and empties column 11.
		for (int row = 0; row < 18; row++)
		{
			for (int col = clearColumn; col < 11; col++)
				board[(row * 12 + col)] = board[(row * 12 + col + 1)];
			board[(row * 12 + 11)] = 0;
		}

		drawBoard(false);

		clearColumn = -1;
	}

	static final void drawPrize(int index)
	{
		int row = index / 12;
		int col = index - row * 12;

		int blockX = col * 13 + 10;
		int blockY = row * 11 + 4;

		graphics.setClip(blockX, blockY, 13, 11);

		// Same band and clip as drawBlock, with the tile chosen as -1 - value.
		graphics.drawImage(prizeImage, blockX - (-1 - board[index]) * 15, blockY - 11 - 4, 0);
	}

	/**
	 * <p>
	 * Applies the effect of the prize block under the cursor.
	 * </p>
	 */
	static final void activateBlock(int index)
	{
		int row = index / 12;
		int col = index - row * 12;

		// A -7 prize becomes a random prize: -1 - (random & 7) gives -1..-8, and -7 or -8 are
		// drawn again, so the result is -1..-6. The turn then ends without clearing.
		if (board[index] == -7) {
			int value;
			while ((value = -1 - (GameCanvas.random.nextInt() & 0x7)) < -6) {
			}
			board[index] = (byte) value;
			phase = 0;
			SoundPlayer.playSound(0);
			endTurn();
			return;
		}

		switch (board[index]) {
		// -6 only ends the turn with sound 1.
		case -6:
			phase = 0;
			SoundPlayer.playSound(1);
			endTurn();
			break;
		// -5, -4, -3 and -2 write 8 into cells right, left, down and up from the prize, stopping
		// at the board edge or the first empty cell. selectGroup gathers the connected 8s, and
		// phase 8 makes the next tick enter phase 9, which selects again at the cursor and clears
		// them.
		case -5:
			for (; (col <= 11) && (board[index] != 0); col++)
				board[(index++)] = 8;
			selectGroup();
			phase = 8;
			return;
		case -4:
			for (; (col >= 0) && (board[index] != 0); col--)
				board[(index--)] = 8;
			selectGroup();
			phase = 8;
			return;
		case -3:
			for (; (row <= 17) && (board[index] != 0); row++, index += 12)
				board[index] = 8;
			selectGroup();
			phase = 8;
			return;
		case -2:
			for (; (row >= 0) && (board[index] != 0); row--, index -= 12)
				board[index] = 8;
			selectGroup();
			phase = 8;
			return;
		// -1 writes 8 into the 3 by 3 square around the prize, empty cells included; the bounds
		// checks trim it at edges and corners so no index wraps into another row.
		case -1:
			if ((row > 0) && (col > 0))
				board[(index - 13)] = 8;
			if (row > 0)
				board[(index - 12)] = 8;
			if ((row > 0) && (col < 11))
				board[(index - 11)] = 8;
			if (col > 0)
				board[(index - 1)] = 8;
			board[index] = 8;
			if (col < 11)
				board[(index + 1)] = 8;
			if ((col > 0) && (row < 17))
				board[(index + 11)] = 8;
			if (row < 17)
				board[(index + 12)] = 8;
			if ((col < 11) && (row < 17))
				board[(index + 13)] = 8;

			selectGroup();
			phase = 8;
			return;
		}
	}

	/**
	 * <p>
	 * Advances to the next level once the board is empty, adding a life on odd levels.
	 * </p>
	 */
	static final void checkStageClear()
	{
		if (phase != 0) {
			return;
		}
		if ((filledCount <= 0) && (!levelEmpty)) {
			beginLevel(true);
			// beginLevel has already advanced level, so clearing level 2 starts level 3 and gives
			// a life, while starting an even level gives none.
			lives += (level & 0x1);
			levelEmpty = true;
			bannerActive = true;
		}
	}

	/**
	 * <p>
	 * Advances the level counter, rebuilds the grid and optionally refreshes retry anchors.
	 * </p>
	 */
	static final void beginLevel(boolean resetSaves)
	{
		level++;
		// There are 20 levels. Reaching 21 keeps level at 20, passes the score on in finalScore and
		// leaves the screen.
		if (level == 21) {
			level--;

			GameCanvas.finalScore = score;
			switchScreen = true;
			return;
		}

		if (resetSaves) {
			// The retry anchors take the level before the new one, 0 at the start of a game.
			levelSaveB = levelSaveA = levelRetry = levelStart = level - 1;
		}

		// Level flags are reset after loadLevel so a lost life or game over from the previous
		// attempt does not carry over.
		loadLevel();
		phase = 0;
		yOffset = 0;
		levelEmpty = false;
		lifeLost = false;
		gameOver = false;
		noBonus = false;
	}

	/**
	 * <p>
	 * Animates the banner indicating level transitions, failures, retries and game end messages.
	 * </p>
	 */
	static final void drawBanner()
	{
		// Inactive: the banner slides up 2 pixels per frame. Once it is fully hidden the banner
		// flags reset, and after a game end or an autoplay game with a score the screen is left.
		if (!bannerActive) {
			if (bannerY < -lineImage.getHeight()) {
				return;
			}
			bannerY -= 2;
			if (bannerY < -lineImage.getHeight()) {
				bannerTimer = 0;
				showRetryBanner = false;
				showClearBanner = false;
				if ((gameEndBanner) || ((autoPlay) && (score != 0))) {
					if (autoPlay) {
						GameCanvas.finalScore = 0;
					}
					switchScreen = true;
				}
			}
		} else if (bannerY < 0) {
			// Active: the banner slides down 2 pixels per frame to y 0.
			bannerY += 2;
		}
		bannerTimer += 1;
		graphics.setClip(0, 0, 176, 208);

		// levelTextImage holds nine text bands of height lineH. Each message shows one band by
		// shifting the image up by a multiple of lineH inside a one- or two-band clip; rowY2 -
		// lineH * 6 with a clip of lineH shows band 6, counting from 0.
		int lineH = levelTextImage.getHeight() / 9;

		int bannerTop;
		// Text starts at the bottom of the 25-pixel window at bannerTop and scrolls up one pixel
		// per bannerTimer step.
		int nextY = (bannerTop = 18 + bannerY) + 25 - bannerTimer;

		graphics.drawImage(lineImage, 0, 0 + bannerY, 0);

		// The banner turns the player to face right, restarting the hello tiles, or sets idle if
		// it already faces right.
		if (facing == 0) {
			facing = 1;
			helloFrame = 0;
		} else {
			idle = true;
		}
		// Game over shows one band; gameEndBanner keeps it showing after gameOver is cleared, so
		// the slide-out ends in a screen switch.
		if ((gameOver) || (gameEndBanner))
		{
			int rowY = nextY + lineH * 2;
			gameEndBanner = true;
			int rowY2 = rowY + lineH * 3;
			graphics.setClip(0, bannerTop, 176, 25);
			graphics.clipRect(0, rowY2, 176, lineH);

			graphics.drawImage(levelTextImage, (176 - levelTextImage.getWidth()) / 2, rowY2 - lineH * 6, 0);

			// Once the text reaches the middle of the window, undoing the timer step freezes it
			// there until a key press, or autoplay, dismisses the banner.
			if ((rowY2 <= bannerTop + 12 - lineH / 2) && (bannerActive))
			{
				bannerTimer -= 1;
				if ((GameCanvas.keyState != 0) || (autoPlay))
				{
					bannerActive = false;
					gameOver = false;
				}
			}

			return;
		}
		// The lost-life and clear messages sit above the level line, each pushing the following
		// lines down by three bands.
		if ((lifeLost) || (showRetryBanner))
		{
			int rowY = nextY + lineH * 2;
			showRetryBanner = true;

			graphics.setClip(0, bannerTop, 176, 25);
			graphics.clipRect(0, rowY, 176, lineH * 2);

			graphics.drawImage(levelTextImage, (176 - levelTextImage.getWidth()) / 2, rowY - lineH * 7, 0);

			nextY = rowY + lineH * 3;
		}
		if ((levelEmpty) || (showClearBanner)) {
			int rowY = nextY + lineH * 2;
			showClearBanner = true;

			graphics.setClip(0, bannerTop, 176, 25);
			graphics.clipRect(0, rowY, 176, lineH * 2);

			graphics.drawImage(levelTextImage, (176 - levelTextImage.getWidth()) / 2, rowY - lineH * 2, 0);

			nextY = rowY + lineH * 3;
		}

		int rowY = nextY + lineH;
		graphics.setClip(0, bannerTop, 176, 25);
		graphics.clipRect(0, rowY, 176, lineH);

		graphics.drawImage(levelTextImage, (176 - levelTextImage.getWidth()) / 2, rowY - lineH * 2, 0);

		rowY += lineH * 2;
		graphics.setClip(0, bannerTop, 176, 25);
		graphics.clipRect(0, rowY, 176, DigitFont.charHeight);

		String str;
		// The level number is drawn centred between two text bands.
		DigitFont.drawText(str = new StringBuffer().append(level).toString(), (176 - DigitFont.textWidth(str)) / 2, rowY, graphics);

		rowY += lineH * 2;
		graphics.setClip(0, bannerTop, 176, 25);
		graphics.clipRect(0, rowY, 176, lineH);

		graphics.drawImage(levelTextImage, (176 - levelTextImage.getWidth()) / 2, rowY - lineH, 0);

		// Dismissing the level banner re-enters the same level without touching the retry anchors,
		// then endTurn recounts the board and checks for moves.
		if ((rowY <= bannerTop + 12 - lineH / 2) && (bannerActive)) {
			bannerTimer -= 1;
			if ((GameCanvas.keyState != 0) || (autoPlay)) {
				level--;

				beginLevel(false);
				endTurn();
				bannerActive = false;
			}
		}
		// While active, the board keeps filling from the layout.
		if (bannerActive) {
			scrollBoard();
		}
	}

	/**
	 * <p>
	 * Draws the lives and score HUD with a slide animation.
	 * </p>
	 */
	static final void drawHud()
	{
		// The HUD slides out while banners show and back in to x 14 otherwise, 2 pixels per frame.
		// The score is right-aligned at 176 - hudSlide, so its right edge sits at 162 when
		// hudSlide is 14.
		if (!frameReady) {
			if (hudSlide > -88)
				hudSlide -= 2;
		} else if (hudSlide < 14) {
			hudSlide += 2;
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(livesImage, hudSlide, 8, 0);

		DigitFont.drawTextFixed(new StringBuffer().append(lives).toString(), hudSlide + livesIconWidth, 8, graphics, true);

		graphics.setClip(0, 0, 176, 208);

		String scoreText;
		int scoreWidth = DigitFont.textWidth(scoreText = new StringBuffer().append(score).toString());
		DigitFont.drawText(scoreText, 176 - hudSlide - scoreWidth, 8, graphics);
	}

	static final void quitToMenu()
	{
		graphics.setClip(0, 0, 176, 208);
		// The game is saved, finalScore is zeroed and held keys are cleared before the switch.
		saveState();

		GameCanvas.finalScore = 0;
		switchScreen = true;
		GameCanvas.clearKeys();
		exitRequested = false;
	}

	/**
	 * <p>
	 * Steers autoplay toward a group or prize and fires once the cursor is on it.
	 * </p>
	 */
	static final void steerAutoPlay()
	{
		int col;
		int row;
		int index = (row = (cursorY - 4) / 11) * 12 + (col = (cursorX - 10) / 13);

		// Keeps a pending fire bit and clears last frame's directions.
		autoInput &= 16;

		if (hasTarget) {
			byte value = board[index];
			selectGroup();

			// On a group of two or more, or on a live prize, fire and drop the target so the next
			// call searches afresh.
			if (selectedCells.size() >= 2) {
				autoInput = 16;
				hasTarget = false;
				return;
			}
			if ((value < 0) && (value != -6)) {
				autoInput = 16;
				hasTarget = false;
				return;
			}
			int targetCol = (targetX - 10) / 13;
			int targetRow = (targetY - 4) / 11;

			// Otherwise set one direction per axis toward the target cell; reaching its cell on
			// both axes without finding a group drops the target.
			if (targetCol != col) {
				if (targetX > cursorX)
					autoInput |= 8;
				else {
					autoInput |= 4;
				}
			}
			if (targetRow != row) {
				if (targetY > cursorY)
					autoInput |= 2;
				else {
					autoInput |= 1;
				}
			}
			if ((autoInput & 0xF) == 0)
				hasTarget = false;
			return;
		}

		// Searches outward from the cursor one 4-neighbour ring per round for a prize or a block
		// with a same-coloured neighbour. Stops once all 216 cells are covered, leaving hasTarget
		// false when no move exists.
		Vector vector = new Vector();
		vector.addElement(new Integer(index));
		do {
			for (int idx = vector.size() - 1; idx >= 0; idx--)
			{
				int cell = ((Integer) vector.elementAt(idx)).intValue();

				byte value;
				if (((value = board[cell]) != 0) && (value != -6)) {
					int cellRow = cell / 12;
					int cellCol = cell - cellRow * 12;

					if ((value < 0) && (value != -6))
					{
						targetX = (cellCol * 13 + 10);
						targetY = (cellRow * 11 + 4);
						hasTarget = true;
						return;
					}
					if ((cellRow > 0) && (board[(cell - 12)] == value)) {
						targetX = (cellCol * 13 + 10);
						targetY = ((cellRow - 1) * 11 + 4);
						hasTarget = true;
						return;
					}
					if ((cellRow < 17) && (board[(cell + 12)] == value))
					{
						targetX = (cellCol * 13 + 10);
						targetY = ((cellRow + 1) * 11 + 4);
						hasTarget = true;
						return;
					}
					if ((cellCol > 0) && (board[(cell - 1)] == value)) {
						targetX = ((cellCol - 1) * 13 + 10);
						targetY = (cellRow * 11 + 4);
						hasTarget = true;
						return;
					}
					if ((cellCol < 11) && (board[(cell + 1)] == value))
					{
						targetX = ((cellCol + 1) * 13 + 10);
						targetY = (cellRow * 11 + 4);
						hasTarget = true;
						return;
					}

				}

			}
			expandSearch(vector);
		} while (vector.size() < 216);
	}

	static final void expandSearch(Vector vector)
	{
		// Adds the in-bounds neighbours of each cell present at entry; cells appended during the
		// pass lie past the starting index, so each call widens the set by one ring.
		for (int idx = vector.size() - 1; idx >= 0; idx--)
		{
			int cell;
			int row = (cell = ((Integer) vector.elementAt(idx)).intValue()) / 12;

			int col = cell - row * 12;

			if ((row > 0) && (!vector.contains(new Integer(cell - 12)))) {
				vector.addElement(new Integer(cell - 12));
			}
			if ((row < 17) && (!vector.contains(new Integer(cell + 12)))) {
				vector.addElement(new Integer(cell + 12));
			}
			if ((col > 0) && (!vector.contains(new Integer(cell - 1)))) {
				vector.addElement(new Integer(cell - 1));
			}
			if ((col < 11) && (!vector.contains(new Integer(cell + 1)))) {
				vector.addElement(new Integer(cell + 1));
			}
		}
	}

	/**
	 * <p>
	 * Widens the reveal clip each frame and returns to the menu once a screen switch is requested.
	 * </p>
	 */
	static final void updateTransition()
	{
		// The reveal clip widens 8 pixels per frame until it reaches at least 176.
		if ((!switchScreen) && (GameCanvas.clipWidth < 176))
			GameCanvas.clipWidth += 8;
		// A switch turns sound on when the first byte of record 0 is non-zero, resets the clip to
		// 1 and shows the menu.
		if (switchScreen) {
			if (Resources.loadRecords()[0][0] != 0) {
				GameCanvas.soundOn = true;
			}
			GameCanvas.clipWidth = 1;
			GameCanvas.showMenu();
		}
	}

	/**
	 * <p>
	 * Serialises the puzzle state into the record store.
	 * </p>
	 */
	static final void saveState()
	{
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(stream);
			dataStream.writeByte(level);
			dataStream.writeByte(lives);
			dataStream.writeByte(levelStart);
			dataStream.writeByte(levelRetry);
			dataStream.writeByte(levelSaveA);
			dataStream.writeByte(levelSaveB);

			// Stored as startMillis minus now, so zero or negative. Byte fields keep only their
			// low 8 bits. The record is 6 bytes, an 8-byte time, score, finalScore and the 216 cells:
			// 238 bytes in all.
			dataStream.writeLong(startMillis - System.currentTimeMillis());
			dataStream.writeInt(score);
			dataStream.writeInt(GameCanvas.finalScore);
			dataStream.write(board);

			// The new record replaces slot 2; the other slots are written back from the loaded
			// copy.
			byte[][] records;
			(records = Resources.loadRecords())[2] = stream.toByteArray();

			Resources.saveRecords(records);

			dataStream.close();
			return;
		} catch (Exception ex) {
			// Any exception ends the save silently.
			return;
		}
	}

	static final void drawDemoOverlay()
	{
		graphics.setClip(0, 0, 176, 208);

		int time;
		// The masked clock stays within 0..3839; the demo picture shows while it is 1..959 and the
		// press picture while it is 1921..2839, so the two blink in turn with gaps between.
		if ((time = (int) (System.currentTimeMillis() & 0xEFF)) > 0 && time < 960)
		{
			graphics.drawImage(demoImage, (176 - demoImage.getWidth()) / 2, 208 - demoImage.getHeight() - 2, 0);
		}
		if (time > 1920 && time < 2840)
		{
			graphics.drawImage(pressImage, (176 - pressImage.getWidth()) / 2, 208 - pressImage.getHeight() - 2, 0);
		}
	}
}
