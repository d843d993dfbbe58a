/*
 * Plays whole turns on the 18-row, 12-column board, held row by row in 216 bytes, by writing cells
 * with fill and set and then kicking at a row and column. Positive bytes are block colours, zero
 * is empty and negative bytes are prizes, with -6 a stone. Each test then checks the board, score,
 * lives, level and the counts of played sounds, and it passes the level and life banners with
 * banner before play resumes.
 */
package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	/** A board with no two neighbours alike: colours 1 and 2 in a checker pattern. */
	static void checker() throws Exception
	{
		// (row+col)&1 alternates, so no two neighbours match: cell 0 is colour 1, while cells 1
		// and 12 are colour 2.
		on(() -> { for(int i=0;i<216;i++) PuzzleScreen.board[i]=(byte)(1+((i/12+i%12)&1)); });
	}

	static byte cell(int row,int col) throws Exception
	{
		return get(() -> PuzzleScreen.board[row*12+col]);
	}

	@Test
	public void newGameScrollsTheFirstLayoutInUnderTheBannerUntilAKey() throws Exception
	{
		freshStore();
		menu();
		hold(FIRE,() -> GameCanvas.playing);
		on(() -> {
			assertEquals(1,PuzzleScreen.level);
			assertEquals(1,PuzzleScreen.lives);
			assertEquals(0,PuzzleScreen.score);
			assertTrue(PuzzleScreen.bannerActive);
		});
		// The first layout scrolls in under the banner, so the board reaches level 0's decoded
		// layout before any key, and twenty more frames leave the banner up.
		waitFor(() -> Arrays.equals(PuzzleScreen.board,Resources.decodeLevel(0)));
		frames(20);
		assertTrue(get(() -> PuzzleScreen.bannerActive));
		hold(Canvas.KEY_NUM1,() -> !PuzzleScreen.bannerActive);
		waitFor(() -> PuzzleScreen.frameReady);
		assertArrayEquals(Resources.decodeLevel(0),PuzzleScreen.board);
	}

	@Test
	public void playerSpeedsUpWhileHeldAndAKickBreaksAGroupThatTheBlocksAboveFill() throws Exception
	{
		play();
		on(() -> {
			// Held right moves the cursor 3 pixels in three frames but 27 in twelve, so the last
			// nine frames add 24 as the speed grows.
			int x=PuzzleScreen.cursorX;
			canvas.keyPressed(RIGHT);
			for(int i=0;i<3;i++) canvas.paint(screen);
			assertEquals(x+3,PuzzleScreen.cursorX);
			for(int i=0;i<9;i++) canvas.paint(screen);
			assertEquals(x+27,PuzzleScreen.cursorX);
			canvas.keyReleased(RIGHT);
		});

		// Four colour-5 cells form a T in column 3, rows 15 to 17, with (17,4). The -5 prize at
		// cell 11 keeps a move on the checker, so the board does not count as stuck after the
		// kick.
		checker();
		set(5,15*12+3,16*12+3,17*12+3,17*12+4);
		set(-5,11);
		on(() -> PuzzleScreen.level=2);
		// Column 3 loses three cells and column 4 loses one, so (14,3) drops to (17,3), (16,4)
		// drops to (17,4), and the tops of both columns empty. The score becomes (4-1)*3*2 = 18 at
		// level 2.
		byte above3=cell(14,3),above4=cell(16,4);
		int breaks=plays[0];
		kick(16,3);
		assertEquals(216-4,cellsLeft());
		assertEquals(0,cell(2,3));
		assertEquals(above3,cell(17,3));
		assertEquals(0,cell(0,4));
		assertEquals(above4,cell(17,4));
		assertEquals((4-1)*3*2,PuzzleScreen.score);
		assertEquals(breaks+1,plays[0]);

		// A lone block breaks nothing.
		int fails=plays[1];
		kick(8,8);
		assertEquals(216-4,cellsLeft());
		assertEquals(18,PuzzleScreen.score);
		assertEquals(fails+1,plays[1]);
	}

	@Test
	public void prizesClearTheirSquareOrLineUpToAGap() throws Exception
	{
		play();
		// Each case fills the board with colour 1, places one prize and an optional gap, then
		// expects that many cells cleared, the prize's own cell included. For example, -1 clears 9
		// cells at (8,5) but only 4 in the corner at (17,0), because the square is cut off at the
		// edge.
		int[][] cases={
			// prize, row, col, a gap at, cells cleared
			{-1,8,5,-1,9},{-1,17,0,-1,4},{-2,10,4,5*12+4,5},{-3,10,4,-1,8},
			{-4,17,6,-1,7},{-5,17,6,17*12+9,3},{-6,8,5,-1,0}};
		for(int[] c:cases)
		{
			fill(1);
			set(c[0],c[1]*12+c[2]);
			if(c[3]>=0) set(0,c[3]);
			int before=cellsLeft();
			kick(c[1],c[2]);
			assertEquals("prize "+c[0],before-c[4],cellsLeft());
		}

		fill(1);
		set(-7,8*12+5);
		kick(8,5);
		byte turned=cell(8,5);
		// -7 clears nothing: it turns into a prize from -1 to -6, and the board stays full.
		assertTrue(turned<0 && turned>=-6);
		assertEquals(216,cellsLeft());
	}

	@Test
	public void anEmptiedBoardGoesOnToTheNextLevelWithALifeOnOddLevels() throws Exception
	{
		play();
		// Clearing the last pair at level 2 moves the game to level 3, which is odd, so lives rise
		// from 1 to 2.
		on(() -> PuzzleScreen.level=2);
		fill(0);
		set(4,17*12+5,17*12+6);
		kick(17,5);
		on(() -> {
			assertEquals(3,PuzzleScreen.level);
			assertEquals(2,PuzzleScreen.lives);
			assertTrue(PuzzleScreen.levelEmpty && PuzzleScreen.bannerActive);
		});
		banner();
		assertArrayEquals(Resources.decodeLevel(2),PuzzleScreen.board);

		// Entering level 4 adds no life; clearing level 20 ends the game with its score.
		on(() -> PuzzleScreen.level=3);
		fill(0);
		set(4,17*12+5,17*12+6);
		kick(17,5);
		assertEquals(2,PuzzleScreen.lives);
		banner();

		freshStore();
		// Level 20 is the last level. Clearing the pair adds (2-1)*3*20 = 60, so name entry,
		// screen 6, lights 40060.
		on(() -> { PuzzleScreen.level=20; PuzzleScreen.score=40000; });
		fill(0);
		set(4,17*12+5,17*12+6);
		kick(17,5);
		waitFor(() -> GameMenu.screenState==6);
		assertEquals(40060,GameMenu.scores[GameMenu.highlightRow]);

		// The next game's first layout scrolls in whole.
		play();
		assertArrayEquals(Resources.decodeLevel(0),PuzzleScreen.board);
	}

	@Test
	public void noMoveLeftCostsALifeAndTheLastLifeEndsTheGame() throws Exception
	{
		freshStore();
		play();
		// A 3-3 pair at cells 5 and 6 is the only move. Kicking it leaves the checker with none,
		// which costs a life: 2 drops to 1, the level stays, and layout 0 is laid again after the
		// banner.
		on(() -> { PuzzleScreen.lives=2; PuzzleScreen.score=9000; });
		checker();
		set(3,5,6);
		kick(0,5);
		on(() -> {
			assertEquals(1,PuzzleScreen.lives);
			assertEquals(1,PuzzleScreen.level);
			assertTrue(PuzzleScreen.lifeLost && PuzzleScreen.bannerActive);
			assertFalse(PuzzleScreen.gameOver);
		});
		banner();
		assertArrayEquals(Resources.decodeLevel(0),PuzzleScreen.board);

		// saveState fills record 2. Losing the last life sets it back to -1, and name entry shows
		// 9000 + (2-1)*3*1 = 9006.
		on(PuzzleScreen::saveState);
		checker();
		set(3,5,6);
		kick(0,5);
		assertTrue(PuzzleScreen.gameOver);
		assertEquals(-1,Resources.loadRecords()[2][0]);
		banner();
		waitFor(() -> GameMenu.screenState==6);
		assertEquals(9006,GameMenu.scores[GameMenu.highlightRow]);
	}

	@Test
	public void leavingSavesTheGameAndContinueRestoresIt() throws Exception
	{
		play();
		// Back stores a 238-byte record, 216 of its bytes being cells, and lights item 0,
		// continue; fire restores level, lives, score and board.
		byte[] layout=Resources.decodeLevel(7);
		on(() -> {
			PuzzleScreen.level=5;
			PuzzleScreen.lives=3;
			PuzzleScreen.score=1234;
			System.arraycopy(layout,0,PuzzleScreen.board,0,216);
		});
		hold(BACK,() -> GameCanvas.inMenu);
		assertEquals(238,Resources.loadRecords()[2].length);
		waitFor(() -> !GameMenu.inTransition);
		on(() -> assertTrue(GameMenu.hasSave && GameMenu.selection==0));

		hold(FIRE,() -> GameCanvas.playing);
		banner();
		on(() -> {
			assertEquals(5,PuzzleScreen.level);
			assertEquals(3,PuzzleScreen.lives);
			assertEquals(1234,PuzzleScreen.score);
			assertArrayEquals(layout,PuzzleScreen.board);
		});
	}

	@Test
	public void idleMenuStartsAMutedSelfPlayingDemoUntilAKey() throws Exception
	{
		freshStore();
		menu();
		// menu() set the timeout far off so the demo stays away; setting it to now starts the
		// demo, muted, on a level from 1 to 16, and a key brings the sound back.
		on(() -> GameMenu.timeout=System.currentTimeMillis());
		waitFor(() -> GameCanvas.playing);
		on(() -> {
			assertTrue(PuzzleScreen.autoPlay && PuzzleScreen.showDemo);
			assertFalse(GameCanvas.soundOn);
			assertTrue(PuzzleScreen.level>=1 && PuzzleScreen.level<=16);
		});
		waitFor(() -> PuzzleScreen.phase>9);
		hold(FIRE,() -> GameCanvas.inMenu);
		assertTrue(GameCanvas.soundOn);
	}

	@Test
	public void typedCodeTurnsEveryCellToStoneAtTheNextTurnsEnd() throws Exception
	{
		play();
		on(() -> PuzzleScreen.lives=2);
		// The eight digits, tapped one frame each, set codeEntered. The next turn's end clears it
		// and turns every cell to stone, which leaves no move and costs a life.
		for(int key:new int[]{'8','7','2','2','3','2','4','8'}) tap(key);
		assertTrue(GameCanvas.codeEntered);
		frames(20);
		checker();
		kick(8,8);
		on(() -> {
			assertFalse(GameCanvas.codeEntered);
			// The lost life's banner has fed one layout row in at the bottom.
			for(int i=0;i<17*12;i++) assertEquals(-6,PuzzleScreen.board[i]);
			assertEquals(1,PuzzleScreen.lives);
		});
	}
}
