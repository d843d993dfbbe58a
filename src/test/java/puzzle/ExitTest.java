/*
 * Checks that choosing the sixth menu item and pressing fire shuts the MIDlet down.
 */
package puzzle;

import static org.junit.Assert.*;
import static puzzle.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		menu();
		choose(6);
		on(() -> canvas.keyPressed(FIRE));
		// The MIDlet ends off the event thread, so the test polls until JAG.instance clears or the
		// time-out passes.
		long end=System.currentTimeMillis()+TIMEOUT;
		while(JAG.instance!=null && System.currentTimeMillis()<end) Thread.sleep(10);
		assertNull(JAG.instance);
		assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
	}
}
