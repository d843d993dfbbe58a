/*
 * Follows start-up: the 24 images load while a bar grows, then the title shows with a blinking
 * prompt until a key, here -7, opens the menu on item 1. The pack is then read again into a spare
 * image to check how the bar fills.
 */
package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	static int pixel(Image image,int x,int y)
	{
		int[] rgb=new int[1];
		image.getRGB(rgb,0,1,x,y,1,1);
		return rgb[0]&0xffffff;
	}

	@Test
	public void loadsThePackWithAGrowingBarThenBlinksTheTitleUntilAKey() throws Exception
	{
		launch();
		waitFor(() -> Resources.imagesLeft==0 && GameCanvas.clipWidth>=176);
		assertEquals(24,Resources.imageCount);
		assertNotNull(Resources.getImage("demo.png"));

		// The prompt blinks over the title, and the title stays until a key.
		boolean shown=false,hidden=false;
		long end=System.currentTimeMillis()+3000;
		while(!(shown && hidden) && System.currentTimeMillis()<end)
		{
			// (88,194) is yellow 0xffdc00 while the prompt shows, and three seconds of sampling
			// must find it both on and off.
			if(pixel(GameCanvas.backBuffer,88,194)==0xffdc00) shown=true;
			else hidden=true;
			Thread.sleep(20);
		}
		assertTrue(shown && hidden);
		assertFalse(GameCanvas.inMenu);

		hold(-7,() -> GameCanvas.inMenu);
		assertEquals(1,GameMenu.selection);

		// Read again, the pack fills the loading bar by one share per image.
		Image image=Image.createImage(176,208);
		on(() -> {
			new Resources();
			Resources.drawLoading(image.getGraphics());
			// After one image the grey fill reaches x 41 but not x 43, and once every image is
			// read it reaches x 137.
			assertEquals(0xcccccc,pixel(image,38+3,190));
			assertNotEquals(0xcccccc,pixel(image,38+5,190));
			while(Resources.imagesLeft>0) Resources.drawLoading(image.getGraphics());
			assertEquals(0xcccccc,pixel(image,137,190));
		});
		assertNotNull(Resources.getImage("font12.png"));
	}
}
