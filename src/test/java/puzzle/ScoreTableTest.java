package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ScoreTableTest
{
	/** Hands a finished game's score to the menu, as the puzzle screen does when a game ends. */
	static void finish(int score) throws Exception
	{
		menu();
		on(() -> { GameCanvas.finalScore=score; GameCanvas.showMenu(); });
	}

	/** The table as the record store holds it: entry i as its score and name. */
	static String saved(int i) throws Exception
	{
		DataInputStream in=new DataInputStream(new ByteArrayInputStream(Resources.loadRecords()[1],i*10,10));
		return in.readInt()+" "+in.readChar()+in.readChar()+in.readChar();
	}

	@Test
	public void aHighScoreTakesItsNameAndTheThirdConfirmSaves() throws Exception
	{
		freshStore();
		finish(30000);
		waitFor(() -> GameMenu.screenState==6);
		assertEquals(11,GameMenu.highlightRow);
		for(int key:new int[]{DOWN,DOWN,RIGHT,UP,LEFT,FIRE,FIRE}) tap(key);
		assertEquals("CZA",GameMenu.names[11]);
		assertEquals("30000 AAA",saved(11));
		tap(FIRE);
		waitFor(() -> GameMenu.screenState==1);

		assertEquals("30000 CZA",saved(11));
		assertEquals("30000 AAA",saved(10));
		assertEquals("5000 AAA",saved(0));
		assertEquals("50000 AAA",saved(19));

		// The next high score starts again on the first letter.
		finish(5000);
		waitFor(() -> GameMenu.screenState==6);
		assertEquals(0,GameMenu.highlightRow);
		tap(FIRE);
		frames(5);
		assertEquals(6,(int)get(() -> GameMenu.screenState));
		assertEquals(1,GameMenu.cursorPos);
	}

	@Test
	public void aScoreBelowTheTableGoesStraightToIt() throws Exception
	{
		freshStore();
		finish(2499);
		waitFor(() -> GameMenu.screenState==1);
		assertEquals("2500 AAA",saved(0));
	}
}
