/*
 * Checks single board and start-up rules by calling PuzzleScreen and Resources directly on the
 * event thread: how a group is found under the cursor, what counts as a move, how emptied columns
 * close up, how layout bytes decode, which bits keys set, and how a first start lays out the
 * record store.
 */
package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest
{
	static int group(int row,int col) throws Exception
	{
		// Cells are 13 pixels wide from x 16 and 11 high from y 9, the same mapping kick uses;
		// selectGroup collects the cells under that point.
		return get(() -> {
			PuzzleScreen.cursorX=col*13+16;
			PuzzleScreen.cursorY=row*11+9;
			PuzzleScreen.selectGroup();
			return PuzzleScreen.selectedCells.size();
		});
	}

	static boolean hasMoves() throws Exception
	{
		return get(() -> { PuzzleScreen.checkAdjacent(); return PuzzleScreen.hasMoves; });
	}

	@Test
	public void aGroupTakesLikeNeighboursInItsRowAndColumnOnly() throws Exception
	{
		menu();
		PlayTest.checker();
		set(5,3*12+3,4*12+3,4*12+4,4*12+5,5*12+6,2*12+11,3*12+0);
		// (3,3), (4,3), (4,4) and (4,5) join as four. (5,6) touches only a corner and stays out,
		// and (3,0) is alone, since (2,11) before it in the array ends the previous row.
		assertEquals(4,group(3,3));
		assertEquals(1,group(3,0));
		set(0,9*12+9);
		// An empty cell and a prize both select nothing.
		assertEquals(0,group(9,9));
		set(-3,9*12+9);
		assertEquals(0,group(9,9));
	}

	@Test
	public void aMoveIsAPairOfNeighboursOrAPrizeOtherThanAStone() throws Exception
	{
		menu();
		PlayTest.checker();
		set(3,11,12);
		set(-6,100);
		// Cells 11 and 12 match but sit at the ends of two rows, and cell 100 is a stone, so the
		// checker still has no move.
		assertFalse(hasMoves());
		// The pairs cover the board's edges and corners: 203 with 215 down the last column, 96
		// with 108 down column 0, 107 with 119 down column 11, and 10 with 11 along row 0.
		for(int[] pair:new int[][]{{203,215},{204,205},{96,108},{107,119},{0,12},{10,11},{50,51}})
		{
			PlayTest.checker();
			set(4,pair);
			assertTrue(hasMoves());
		}
		PlayTest.checker();
		set(-3,100);
		assertTrue(hasMoves());
	}

	@Test
	public void emptiedColumnsCloseUpLeftwards() throws Exception
	{
		play();
		// Kicking (17,0) empties column 0, and the empty column 2 closes up too, so columns 1 and
		// 3 move into columns 0 and 1.
		fill(0);
		set(1,16*12,17*12);
		set(2,16*12+1);
		set(3,17*12+1);
		set(-5,17*12+3);
		kick(17,0);
		on(() -> {
			assertEquals(2,PuzzleScreen.board[16*12]);
			assertEquals(3,PuzzleScreen.board[17*12]);
			assertEquals(-5,PuzzleScreen.board[17*12+1]);
		});
		assertEquals(3,cellsLeft());
	}

	@Test
	public void layoutBytesHoldTwoCellsHighNibbleFirstWithPrizesNegative() throws Exception
	{
		launch();
		on(() -> {
			// Level 1's bytes start at offset 108, and each byte gives two cells: 0x3A gives 3 and
			// -2, 0xF0 gives -7 and 0, and the last byte, 0x19, gives 1 and -1. The copy restores
			// tileData for later tests.
			byte[] kept=Resources.tileData.clone();
			Resources.tileData[108]=0x3A;
			Resources.tileData[109]=(byte)0xF0;
			Resources.tileData[215]=0x19;
			byte[] cells=Resources.decodeLevel(1);
			System.arraycopy(kept,0,Resources.tileData,0,kept.length);
			assertArrayEquals(new byte[]{3,-2,-7,0},new byte[]{cells[0],cells[1],cells[2],cells[3]});
			assertEquals(1,cells[214]);
			assertEquals(-1,cells[215]);
		});
	}

	@Test
	public void keysSetTheirBitsUntilReleased() throws Exception
	{
		menu();
		on(() -> {
			int left=canvas.getKeyCode(Canvas.LEFT);
			GameCanvas.clearKeys();
			canvas.keyPressed(left);
			// Left alone gives 0x84, fire and key -6 raise it to 0xb4, and releasing left and -6
			// leaves fire's 0x10. Releases by game-action code and by digit both clear their bits.
			assertEquals(0x84,GameCanvas.keyState);
			canvas.keyPressed(FIRE);
			canvas.keyPressed(-6);
			assertEquals(0xb4,GameCanvas.keyState);
			canvas.keyReleased(left);
			canvas.keyReleased(-6);
			assertEquals(0x10,GameCanvas.keyState);
			canvas.keyPressed(Canvas.KEY_NUM3);
			canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
			assertEquals(0x91,GameCanvas.keyState);
			canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
			canvas.keyReleased(UP);
			assertEquals(0,GameCanvas.keyState);
		});
	}

	@Test
	public void theFirstStartLaysOutTheRecordStoreAndLaterStartsKeepIt() throws Exception
	{
		launch();
		freshStore();
		// A fresh store holds three records: sound flag 1, twenty scores rising by 2500 from 2500
		// (entry 10 is 2500*11), and -1 for no save. Writing 0 and initialising again shows that
		// an existing store is kept.
		byte[][] records=Resources.loadRecords();
		assertEquals(3,records.length);
		assertArrayEquals(new byte[]{1},records[0]);
		assertArrayEquals(new byte[]{-1},records[2]);
		assertEquals("2500 AAA",ScoreTableTest.saved(0));
		assertEquals("27500 AAA",ScoreTableTest.saved(10));
		assertEquals("50000 AAA",ScoreTableTest.saved(19));

		records[0][0]=0;
		Resources.saveRecords(records);
		on(Resources::initRecordStore);
		assertEquals(0,Resources.loadRecords()[0][0]);
	}
}
