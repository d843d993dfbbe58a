/*
 * Entry point that creates the game canvas on first start and lets the game thread end the
 * application.
 */
package puzzle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class JAG extends MIDlet
{
	public static JAG instance;
	public GameCanvas canvas;
	
	public JAG()
	{
		instance=this;
	}
	
	public final void startApp()
	{
		// startApp may be called again after a pause; the canvas and its thread are created only
		// once.
		if(canvas==null)
		{
			canvas=new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
	
	public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional) {}
	
	public static final void quit()
	{
		instance.notifyDestroyed();
		instance=null;
	}
}
