/*
 * Drives the menu with Phone's key helpers and checks each screen through GameMenu's fields:
 * moving the lit item with its click sound, the score table scrolling in, help scrolling, the
 * stored sound toggle and the about screen. Tests that read stored values call freshStore first,
 * so the record store starts from its first-start layout.
 */
package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void menuSlidesInAndUpDownMoveTheLitItemWithAClick() throws Exception
	{
		freshStore();
		menu();
		assertEquals(1,(int)get(() -> GameMenu.selection));
		int clicks=plays[2];
		tap(UP);
		tap(UP);
		// The ups add no clicks, while all seven downs click and the selection stops at 6, so a
		// down pressed on the last item still clicks without moving.
		for(int i=0;i<7;i++) tap(DOWN);
		assertEquals(6,(int)get(() -> GameMenu.selection));
		assertEquals(clicks+7,plays[2]);

		// The lit row is drawn from m_on over the unlit strip.
		on(() -> assertEquals(StartTest.pixel(Resources.getImage("m_on.png"),50,6*18+9),
			StartTest.pixel(GameCanvas.backBuffer,105,40+6*18+9)));
	}

	@Test
	public void topScoresScrollInFromTheRecordStoreAndHold() throws Exception
	{
		freshStore();
		menu();
		choose(2);
		hold(FIRE,() -> GameMenu.screenState==1);
		// Just after fire the table is still below its resting offset of 264; it scrolls up to 264
		// and must stay there for ten more frames.
		assertTrue(get(() -> GameMenu.scrollPos)>264);
		waitFor(() -> GameMenu.scrollPos==264);
		frames(10);
		on(() -> {
			assertEquals(264,GameMenu.scrollPos);
			// The fresh table rises from entry 0, the lowest at 002500, to entry 19, the highest
			// at 050000, each score shown padded to six digits.
			assertEquals("050000",GameMenu.scoreTexts[19]);
			assertEquals("002500",GameMenu.scoreTexts[0]);
			assertEquals("AAA",GameMenu.names[19]);
		});
		hold(FIRE,() -> GameMenu.screenState==0 && !GameMenu.inTransition);
		assertEquals(2,(int)get(() -> GameMenu.selection));
	}

	@Test
	public void helpScrollsWithUpAndDownWithinItsPicture() throws Exception
	{
		menu();
		choose(3);
		hold(FIRE,() -> GameMenu.screenState==2 && !GameMenu.inTransition);
		// Holding down scrolls until the picture's bottom meets the 188-pixel view, which leaves
		// helpScrollY negative.
		hold(DOWN,() -> GameMenu.helpScrollY==188-GameMenu.helpImage.getHeight());
		frames(5);
		on(() -> canvas.keyPressed(UP));
		frames(3);
		on(() -> canvas.keyReleased(UP));
		// From the bottom, 188-400 for the 400-pixel picture, three frames of up move it 6 pixels
		// back; at 0 it stops.
		assertEquals(188-400+6,(int)get(() -> GameMenu.helpScrollY));
		hold(UP,() -> GameMenu.helpScrollY==0);
		frames(5);
		assertEquals(0,(int)get(() -> GameMenu.helpScrollY));
		hold(BACK,() -> GameMenu.screenState==0 && !GameMenu.inTransition);
	}

	@Test
	public void soundTogglesInTheRecordStoreAndMutesEffects() throws Exception
	{
		freshStore();
		menu();
		choose(4);
		tap(FIRE);
		assertFalse(GameCanvas.soundOn);
		assertEquals(0,Resources.loadRecords()[0][0]);
		// With sound off, up and down add no clicks; once it is back on, a single up adds one.
		int clicks=plays[2];
		tap(UP);
		tap(DOWN);
		assertEquals(clicks,plays[2]);

		tap(FIRE);
		assertTrue(GameCanvas.soundOn);
		assertEquals(1,Resources.loadRecords()[0][0]);
		tap(UP);
		assertEquals(clicks+1,plays[2]);

		// A start reads the setting back.
		on(() -> { GameCanvas.soundOn=false; GameCanvas.loadGame(); });
		// loadGame has read the stored 1 back over the cleared flag.
		assertTrue(GameCanvas.soundOn);
	}

	@Test
	public void aboutShowsAndAKeyReturnsToTheMenu() throws Exception
	{
		menu();
		choose(5);
		hold(FIRE,() -> GameMenu.screenState==4 && !GameMenu.inTransition);
		hold(FIRE,() -> GameMenu.screenState==0 && !GameMenu.inTransition);
		assertEquals(5,(int)get(() -> GameMenu.selection));
	}
}
