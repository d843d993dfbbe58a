/*
 * Runs a title menu that redraws once per paint call on a 176x208 screen. Each frame moves a
 * horizontal slide transition forward, acts on the chosen item once the slide-out finishes, draws
 * the scrolling background and the current sub-screen, and then polls keys. All state lives in
 * static fields shared by every method: screenState picks the sub-screen to draw, and selection is
 * both the menu item index and an action code (7 files a finished score, 128 returns from a
 * sub-screen). Top scores are 20 entries stored lowest-first in record 1, with slot 19 holding
 * rank 1, and a first byte of -1 in record 2 means there is no saved game.
 */
package puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Title menu logic */
public final class GameMenu {

	/** Idle timeout of the menu */
	static long timeout;

	/** Top score scroll position */
	static int scrollPos;

	/** Has saved game */
	static boolean hasSave;

	/** Highlighted score row */
	static int highlightRow;

	/** Name cursor position */
	static int cursorPos;

	/** Blink counter for name entry */
	static int blinkCounter;

	/** Scores background image */
	static Image scoreImage;

	/** Background image */
	static Image backImage;

	/** Loading image */
	static Image loadingImage;

	/** "Off" menu item image */
	static Image offImage;

	/** "On" menu item image */
	static Image onImage;

	/** Girl image */
	static Image girlImage;

	/** Help background image */
	static Image helpImage;

	/** About background image */
	static Image aboutImage;

	/** About girl image */
	static Image aboutGirlImage;

	/** Menu screen state */
	static int screenState;

	/** Slide transition in progress */
	static boolean inTransition;

	/** Top score strings */
	static String[] scoreTexts;

	/** Top score values */
	static int[] scores;

	/** Top score names */
	static String[] names;

	/** Horizontal slide-in width */
	static int slideWidth;

	/** Horizontal slide-out X */
	static int slideX;

	/** Whether sliding in or out */
	static boolean slidingIn;

	/** Delay after sliding out before the selection is acted on */
	static long pauseUntil;

	/** Selection saved before showing a sub screen */
	static int savedState;

	/** Index of selected menu item */
	static int selection;

	/** Help screen Y offset */
	static int helpScrollY;

	/** Background scroll position */
	static int bgScrollY;

	/** Graphics */
	static Graphics graphics;

	/** Leaving the menu */
	static boolean exiting;

	/**
	 * Constructor
	 */
	public GameMenu() {
		init();
	}

	/**
	 * Initializes the menu
	 */
	static final void init() {
		exiting = false;
		selection = 0;
		helpScrollY = 0;

		// slideWidth grows by 8 per frame from 1 until it passes 176, widening the clip that
		// reveals the screen from the left; slideX 0 means no slide-out has started.
		slideWidth = 1;
		slideX = 0;
		slidingIn = true;
		inTransition = true;

		loadImages();

		// The menu idles out 30 seconds after it opens; each key move and each return from a
		// sub-screen pushes this deadline back.
		timeout = 30000 + System.currentTimeMillis();

		// A finished game's score makes the menu open with a slide-out under action code 7, so
		// onSlideDone calls submitScore instead of showing the main menu.
		if (GameCanvas.finalScore != 0) {
			selection = 7;
			slidingIn = false;
			inTransition = true;
		}
	}

	/**
	 * Paints the menu
	 */
	static final void paint(Graphics g) {
		graphics = g;

		// The slide geometry is updated and onSlideDone may switch screens before anything is
		// drawn, so a newly chosen screen appears in the same frame.
		updateTransition();
		advanceSlide();
		onSlideDone();
		drawBackground();

		// State -1, set while onSlideDone waits out its pause, matches no case and shows only the
		// background.
		switch (screenState) {

		case 0:
			moveSelection();
			drawMenuItems();
			break;
		case 1:
			drawScores();
			break;
		case 2:
			scrollHelp();
			drawHelp();
			break;
		case 4:
			drawAbout();
			break;
		case 6:
			editName();
			drawNameEntry();
			break;
		}

		handleKeys();
	}

	/**
	 * Loads menu images
	 */
	static final void loadImages() {
		backImage = Resources.getImage("m_back.png");
		loadingImage = Resources.getImage("loading.png");

		byte[][] records = Resources.loadRecords();
		// With no saved game the continue item (0) is unusable, so the cursor starts on item 1.
		if (records[2][0] == -1) {
			hasSave = false;
			selection = 1;
		} else {
			hasSave = true;
			selection = 0;
		}

		loadMenuItemImages();
	}

	/**
	 * Loads the sprites for the menu item buttons
	 */
	static final void loadMenuItemImages() {
		onImage = Resources.getImage("m_on.png");
		offImage = Resources.getImage("m_off.png");
		girlImage = Resources.getImage("m_girl.png");

		// Resetting to state 0 here is how returning from any sub-screen (action 128) lands back
		// on the main menu.
		screenState = 0;
	}

	/**
	 * Loads the top score screen
	 */
	static final void showScores() {
		DigitFont.selectFont(0);
		// 2288 >> 1 is 1144, or 26 rows of 44 pixels, so the table starts scrolled below rank 20
		// and rolls up into view.
		scrollPos = 2288 >> 1;
		loadScores();
		screenState = 1;
	}

	/**
	 * Receives submitted score
	 */
	static final void submitScore() {
		scoreImage = Resources.getImage("m_score.png");
		DigitFont.selectFont(0);
		loadScores();

		// A nonzero GameCanvas.finalScore carries the finished game's score into the menu; it is
		// cleared so init does not submit it again.
		int score = GameCanvas.finalScore;
		GameCanvas.finalScore = 0;

		// Scans from the top slot down, and the first slot whose score is less than or equal to
		// the new one takes it; for example, a score equal to scores[18] goes into slot 18, and
		// the old entry moves to 17.
		for (int i = 19; i >= 0; i--) {
			if (score >= scores[i]) {
				removeEntry(i);
				highlightRow = i;
				names[i] = "AAA";
				scores[i] = score;
				scoreTexts[i] = "" + score;
				cursorPos = 0;
				screenState = 6;
				return;
			}
		}

		// The score did not qualify, so this acts as if Scores had been picked and the nested
		// onSlideDone opens the table at once.
		selection = 2;
		onSlideDone();
	}

	/**
	 * Removes the lowest entry by shifting the entries up to the given index down
	 */
	static final void removeEntry(int n) {
		// Entry 0, the lowest, is overwritten; with n = 0 nothing moves and the new score simply
		// replaces slot 0.
		for (int i = 1; i <= n; i++) {
			scoreTexts[i - 1] = scoreTexts[i];
			names[i - 1] = names[i];
			scores[i - 1] = scores[i];
		}
	}

	/**
	 * Loads the scores
	 */
	static final void loadScores() {
		// Slots past a short or unreadable record keep 0 and null, because the empty catch stops
		// the loop.
		names = null;
		names = new String[20];

		scoreTexts = null;
		scoreTexts = new String[20];

		scores = null;
		scores = new int[20];

		byte[][] records = Resources.loadRecords();

		ByteArrayInputStream is = new ByteArrayInputStream(records[1]);
		DataInputStream input = new DataInputStream(is);

		try {
			for (int i = 0; i < 20; i++) {
				int score = input.readInt();
				scores[i] = score;

				// Pads to six digits, so 1234 gives "0000001234", whose last six characters are
				// "001234"; longer scores keep only their last six digits.
				String s = "000000" + score;
				scoreTexts[i] = s.substring(s.length() - 6, s.length());

				// Each name is three 16-bit chars, matching writeChars in saveScores, so each
				// entry is 10 bytes.
				names[i] = new String(new StringBuffer()
						.append(input.readChar()).append(input.readChar())
						.append(input.readChar()));
			}

			input.close();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Saves top 20 scores
	 */
	static final void saveScores() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);

		try {
			for (int i = 0; i < 20; i++) {
				output.writeInt(scores[i]);
				output.writeChars(names[i]);
			}

			// Only record 1 is replaced; the other records, including the saved game, are reloaded
			// and written back as they were.
			byte records[][] = Resources.loadRecords();
			records[1] = bytes.toByteArray();
			Resources.saveRecords(records);
			output.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the help screen
	 */
	static final void showHelp() {
		helpImage = Resources.getImage("m_help.png");
		screenState = 2;
	}

	/**
	 * Shows the about screen
	 */
	static final void showAbout() {
		aboutImage = Resources.getImage("m_about.png");
		aboutGirlImage = Resources.getImage("a_girl.png");
		screenState = 4;
	}

	/**
	 * Handles the key controls
	 */
	static final void handleKeys() {
		if (inTransition || screenState == 6)
			return;

		// A bit of 0x30 activates the current item: item 4 toggles sound in place with no slide,
		// item 0 does nothing without a save, and any other item starts the slide-out.
		if ((GameCanvas.keyState & 0x30) != 0) {
			SoundPlayer.playSound(2);
			GameCanvas.clearKeys();

			if (selection == 4) {
				GameCanvas.toggleSound();
				return;
			}

			if (selection == 0 && !hasSave)
				return;

			slidingIn = false;
		}
	}

	/**
	 * Moves the menu selection
	 */
	static final void moveSelection() {
		if (inTransition)
			return;

		// Bits 0xa move down, limited to item 6, and bits 5 move up; codes 7 and 128 can never be
		// reached from keys.
		if ((GameCanvas.keyState & 0xa) != 0) {
			if (selection < 6) {
				selection++;
				GameCanvas.clearKeys();
				SoundPlayer.playSound(2);
				timeout = 30000 + System.currentTimeMillis();
			}
		}

		if ((GameCanvas.keyState & 5) != 0) {
			if (selection > 0) {
				selection--;
				GameCanvas.clearKeys();
				SoundPlayer.playSound(2);
				timeout = 30000 + System.currentTimeMillis();
			}
		}
	}

	/**
	 * Vertically scrolls the help screen
	 */
	static final void scrollHelp() {
		if (inTransition)
			return;

		if ((GameCanvas.keyState & 0xa) != 0) {
			helpScrollY -= 2;

			// The lower limit keeps the image bottom inside the 188-pixel window; a 400-pixel
			// image stops at -212.
			if (helpScrollY < -helpImage.getHeight() + 188) {
				helpScrollY = -helpImage.getHeight() + 188;
			}
		}

		if ((GameCanvas.keyState & 5) != 0) {
			helpScrollY += 2;

			if (helpScrollY > 0) {
				helpScrollY = 0;
			}
		}
	}

	/**
	 * Draws the background graphic
	 */
	static final void drawBackground() {
		// Two copies of the background stacked 208 apart scroll up 1 pixel per frame and wrap at
		// -208, so no gap ever shows.
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(backImage, 0, bgScrollY, 0);
		graphics.drawImage(backImage, 0, bgScrollY + 208, 0);

		bgScrollY--;

		if (bgScrollY == -208)
			bgScrollY = 0;

		// Choosing exit (item 6) skips the loading image.
		if (selection == 6)
			return;

		// During a slide-out the loading image is revealed to the left of the moving edge slideX.
		if ((!slidingIn && slideX < 176) || inTransition) {
			graphics.setClip(0, 0, slideX, 208);
			graphics.drawImage(loadingImage, (176 - loadingImage
					.getWidth()) / 2, 208 - loadingImage
					.getHeight() - 2, 0);
		}

		// During a slide-in the loading image shows only to the right of the growing slideWidth,
		// so the incoming screen covers it.
		if (slidingIn && slideWidth < 176) {
			graphics.setClip(slideWidth, 0, 176, 208);
			graphics.drawImage(loadingImage, (176 - loadingImage
					.getWidth()) / 2, 208 - loadingImage
					.getHeight() - 2, 0);
		}
	}

	/**
	 * Draws the menu items on screen
	 */
	static final void drawMenuItems() {
		// The clip starts at slideX and is slideWidth wide, so a slide-in widens the view and a
		// slide-out pushes its left edge off screen.
		graphics.setClip(slideX, 0, slideWidth, 208);

		graphics.drawImage(girlImage, 15, 85, 0);

		// onImage is a strip of 11 frames, each one row high; drawing it at y 40 with clipRect
		// shows the highlighted version only over the selected row.
		int itemHeight = onImage.getHeight() / 11;

		graphics.drawImage(offImage, 55, 40, 0);
		graphics.clipRect(0, 40 + itemHeight * selection,
				176, itemHeight);
		graphics.drawImage(onImage, 55, 40, 0);

		// An offset of -itemHeight*k moves frame k onto row 0; frames 7 and 8 replace the continue
		// item when there is no save, chosen by whether it is selected.
		if (!hasSave) {
			graphics.setClip(slideX, 40, slideWidth, itemHeight);

			if (selection == 0) {
				graphics.drawImage(onImage, 55, 40 - itemHeight * 8, 0);
			} else {
				graphics.drawImage(onImage, 55, 40 - itemHeight * 7, 0);
			}
		}

		// For row 4 the offset puts frame 10 (selected) or frame 9 on the sound row when sound is
		// off.
		if (!GameCanvas.soundOn) {
			graphics.setClip(slideX, 40 + itemHeight * 4, slideWidth,
					itemHeight);

			if (selection == 4) {
				graphics.drawImage(onImage, 55, 40 + itemHeight * 4
						- itemHeight * 10, 0);
			} else {
				graphics.drawImage(onImage, 55, 40 + itemHeight * 4
						- itemHeight * 9, 0);
			}
		}

		// Once idle time expires the menu slides out under item 1, and updateTransition rechecks
		// the deadline to choose newGame over startGame.
		if (timeout < System.currentTimeMillis()) {
			slidingIn = false;
			selection = 1;
		}
	}

	/**
	 * Draws the help screen
	 */
	static final void drawHelp() {
		graphics.setClip(slideX, 0, slideWidth, 208);
		// The help image is limited to rows 10 to 197.
		graphics.clipRect(0, 10, 176, 188);

		graphics.drawImage(helpImage,
				(176 - helpImage.getWidth()) / 2,
				helpScrollY + 10, 0);
	}

	/**
	 * Draws the about screen
	 */
	static final void drawAbout() {
		graphics.setClip(slideX, 0, slideWidth, 208);
		// The about image is centred vertically in the space above the girl image, which sits on
		// the bottom edge.
		graphics
				.drawImage(
						aboutImage,
						(176 - aboutImage.getWidth()) / 2,
						(208 - aboutGirlImage.getHeight() - aboutImage
								.getHeight()) / 2, 0);

		graphics.drawImage(aboutGirlImage, 0, 208
				- aboutGirlImage.getHeight(), 0);
	}

	/**
	 * Draws the scores
	 */
	static final void drawScores() {
		// scrollPos drops 2 per frame, and scrollPos / 44 gives the rank shown in the top row.
		scrollPos -= 2;

		int index = scrollPos / 44;

		// When the step would bring the index to 5 (scrollPos 220), it is undone, so scrollPos
		// freezes at 222 and rank 1 stays at the top.
		if (index == 5) {
			scrollPos += 2;
			index++;
		}

		// position is 10 minus scrollPos mod 44; frozen at 222 that gives 8, so rank 1 draws at y
		// 8 and each lower rank 44 pixels below it.
		int offset = scrollPos - (scrollPos / 44 * 44);
		int position = 44 - offset + 10 - 44;

		// Rows are filled bottom-up as index counts down; rank r reads slot 20 - r, and ranks
		// above 20 are skipped.
		for (int y = 5; y >= 0; y--) {
			if (index <= 20) {
				graphics.setClip(slideX, 10, slideWidth, 188);

				DigitFont.drawText("" + index, 10, position + y * 44, graphics);

				DigitFont.drawTextFixed(names[20 - index], 40, position + y
						* 44, graphics, true);

				DigitFont.drawTextFixed(scoreTexts[20 - index], 100, position
						+ y * 44, graphics, true);
			}

			index--;
		}
	}

	/**
	 * Advances the slide in or out
	 */
	static final void advanceSlide() {
		// inTransition stays true only while a slide still moved this frame; either slide takes 22
		// frames of 8 pixels.
		inTransition = false;

		if (slidingIn && slideWidth < 176) {
			slideWidth += 8;
			inTransition = true;
		}

		if (!slidingIn && slideX < 176) {
			slideX += 8;
			// Every slide-out step pushes pauseUntil one second ahead, so the action runs one
			// second after the last step.
			pauseUntil = System.currentTimeMillis() + 1000;
			inTransition = true;
		}
	}

	/**
	 * Updates the transition out of the menu
	 */
	static final void updateTransition() {
		// While the menu is up, GameCanvas.clipWidth widens 8 pixels per frame; on exit it is
		// reset to 1.
		if (!exiting && GameCanvas.clipWidth < 176) {
			GameCanvas.clipWidth += 8;
		}

		if (!exiting)
			return;

		GameCanvas.clipWidth = 1;

		switch (selection) {

		// Continue starts the game and then reads record 2 in a fixed order (six bytes, a long
		// added to the current time, two ints, then the board bytes), which has to match the order
		// it was written in.
		case 0:
			GameCanvas.startGame();

			byte[][] records = Resources.loadRecords();

			if (records[2][0] != -1) {

				try {
					ByteArrayInputStream is = new ByteArrayInputStream(
							records[2]);
					DataInputStream input = new DataInputStream(is);

					PuzzleScreen.level = input.readByte();
					PuzzleScreen.lives = input.readByte();
					PuzzleScreen.levelStart = input.readByte();
					PuzzleScreen.levelRetry = input.readByte();
					PuzzleScreen.levelSaveA = input.readByte();
					PuzzleScreen.levelSaveB = input.readByte();
					PuzzleScreen.startMillis = input.readLong()
							+ System.currentTimeMillis();
					PuzzleScreen.score = input.readInt();
					GameCanvas.finalScore = input.readInt();
					input.readFully(PuzzleScreen.initialBoard);

					input.close();
				} catch (Exception e) {
				}
			}

			break;

		case 1:
			// Action 1 serves both New Game and the idle timeout, and only the expired deadline
			// tells them apart.
			if (timeout < System.currentTimeMillis()) {
				GameCanvas.newGame();
			} else {
				GameCanvas.startGame();
			}

			break;

		case 6:
			GameCanvas.running = false;
			break;
		}
	}

	/**
	 * Handles when menu slide is done
	 */
	static final void onSlideDone() {
		// Nothing happens until the slide-out has fully finished.
		if (slidingIn || slideX < 176)
			return;

		screenState = -1;
		inTransition = true;

		// The screen stays blank until the one-second pause ends.
		if (pauseUntil > System.currentTimeMillis())
			return;

		switch (selection) {

		// Sub-screens store the item in savedState and switch to action 128, so the next fire
		// press returns to the main menu with that item highlighted.
		case 5:
			savedState = selection;
			selection = 128;
			showAbout();
			break;
		case 3:
			savedState = selection;
			selection = 128;
			showHelp();
			break;
		case 2:
			savedState = selection;
			selection = 128;
			showScores();
			break;
		case 0:
		case 1:
			exiting = true;
			break;
		case 7:
			savedState = 2;
			selection = 2;
			submitScore();
			break;
		case 6:
			JAG.quit();
			break;
		case 128:
			selection = savedState;
			loadMenuItemImages();
			timeout = 30000 + System.currentTimeMillis();
			break;
		}

		// Every action, including the return to the menu, slides the next screen in from the left.
		slidingIn = true;
		slideX = 0;
		slideWidth = 1;
	}

	/**
	 * Draws the name entry screen
	 */
	static final void drawNameEntry() {
		// scoreImage is a strip of 4 equal frames, drawn from frame 3 down to frame 0 at y 41,
		// then 2, 4 and 6 frame heights lower.
		int imgHeight = scoreImage.getHeight() / 4;
		int imgWidth = (176 - scoreImage.getWidth()) / 2;

		int y = 41;

		/* characters */

		StringBuffer name = new StringBuffer().append(
				names[highlightRow].charAt(0)).append(":").append(
				names[highlightRow].charAt(1)).append(":").append(
				names[highlightRow].charAt(2));

		// Blinks on a 32-frame cycle, blanking the cursor letter for frames 16 to 31; the letter
		// sits at cursorPos * 2 because colons sit between letters.
		blinkCounter = (blinkCounter + 1) & 31;
		if (blinkCounter > 15)
			name.setCharAt((cursorPos * 2), ' ');

		for (int n = 3; n >= 0; n--) {
			graphics.setClip(slideX, 0, slideWidth, 208);
			graphics.clipRect(imgWidth, y, 176, imgHeight);
			graphics.drawImage(scoreImage, imgWidth, y - n * imgHeight, 0);
			y += imgHeight * 2;
		}

		/* rank */

		y = 41 + imgHeight * 3;
		graphics.setClip(slideX, 0, slideWidth, 208);
		// Slot 19 shows as rank 1.
		DigitFont.drawText("" + (20 - highlightRow),
				(176 - DigitFont.textWidth("" + (20 - highlightRow))) / 2, y,
				graphics);

		/* name */

		y = y + imgHeight * 4;

		graphics.setClip(slideX, 0, slideWidth, 208);
		// The five characters "A:B:C" are centred using the fixed char width.
		DigitFont.drawTextFixed(name.toString(), (176 - DigitFont.charWidth * 5) / 2, y,
				graphics, true);
	}

	/**
	 * Edits the name
	 */
	static final void editName() {
		// Input is accepted only while slidingIn is true; after the last letter is confirmed it
		// turns false, and later keys are ignored.
		if (!slidingIn)
			return;

		StringBuffer name = new StringBuffer(names[highlightRow]);

		// The masked state is matched against single bit values, so a combination of keys matches
		// no case.
		switch (GameCanvas.keyState & 0x7f) {

		case 1:
			// Letters wrap, so one below 'A' becomes 'Z' and one above 'Z' becomes 'A'.
			char ch = name.charAt(cursorPos);
			ch = (char) (ch - 1);

			if (ch < 'A')
				ch = 'Z';

			name.setCharAt(cursorPos, ch);
			blinkCounter = 0;
			break;
		case 2:
			ch = name.charAt(cursorPos);
			ch = (char) (ch + 1);

			if (ch > 'Z')
				ch = 'A';

			name.setCharAt(cursorPos, ch);
			blinkCounter = 0;
			break;
		case 4:
			if (cursorPos > 0)
				cursorPos--;
			break;
		case 8:
			if (cursorPos < 2)
				cursorPos++;
			break;
		// On the third letter this saves the table and slides out; with selection still 2 from
		// action 7, onSlideDone then opens the updated score table.
		case 16:
			if (cursorPos < 2) {
				cursorPos++;
			} else {
				saveScores();
				slidingIn = false;
			}

			break;
		}

		names[highlightRow] = name.toString();
		GameCanvas.clearKeys();
	}
}
