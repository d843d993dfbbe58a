/*
 * Runs the MIDlet's single thread: it paces resource loading one image per frame, then shows a
 * splash screen until a select key is pressed, then loops painting at about 50 frames a second.
 * Static flags shared with the puzzle and menu classes (playing, inMenu, keyState, soundOn) choose
 * what paint draws and what input means. Key handlers turn presses into the bit mask keyState,
 * which other screens poll and clear. Static fields initialise in textual order, so resources
 * exists before SoundPlayer reads sound data through it.
 */
package puzzle;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	static int finalScore=0;
	
	static final Image backBuffer=Image.createImage(176,208);
	static final Graphics backGraphics=backBuffer.getGraphics();
	
	static int clipX;
	static int clipWidth=176;
	
	// Resource loader
	static Resources resources=new Resources();
	
	static
	{
		new SoundPlayer();
	}
	
	static boolean playing;
	static boolean inMenu;
	
	/**
	 * Bits: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 fire or 5, 0x20 soft keys or 0, 0x80
	 * set while any key is down.
	 */
	static int keyState;
	static boolean soundOn;
	
	static boolean codeEntered;
	static int codeIndex;
	static byte[] codeSequence={56,55,50,50,51,50,52,56};
	
	public GameCanvas()
	{
		gameThread=new Thread(this);
		startThread();
	}
	
	public final void run()
	{
		try
		{
		while(Resources.imagesLeft>0)
		{
			Resources.drawLoading(backGraphics);
			this.repaint();
			this.serviceRepaints();
			Thread.yield();
		}
		
		// clipWidth drives a left-to-right wipe: growing 8 pixels a frame, it reaches 176 in 22
		// frames.
		clipWidth=0;
		
		Image splash=Image.createImage("/splash.png");
		Image ptext=Resources.getImage("press.png");
		
		clearKeys();
		while(true)
		{
			if(clipWidth<176) clipWidth+=8;
			else if((keyState&0x30)!=0)
			{
				System.gc();
				break;
			}
						
			backGraphics.drawImage(splash,0,0,0);
			// Blinks the prompt by testing bits of the clock.
			if((System.currentTimeMillis()&767)>384)
				backGraphics.drawImage(ptext,88,188,Graphics.TOP|Graphics.HCENTER);
							
			this.repaint();
			this.serviceRepaints();
			Thread.yield();
		}
		}
		catch(Exception e) {}
		
		loadGame();
		clipWidth=0;
		clearKeys();
		
		long start;
		while(running)
		{
			try
			{
				start=System.currentTimeMillis();
				this.repaint();
				this.serviceRepaints();
				// Keeps frames at least 20 ms apart: if painting took 7 ms, the thread waits 13
				// ms.
				if((start=System.currentTimeMillis()-start)<20)
					synchronized(this) { this.wait(20-start); }
				else Thread.yield();
			}
			catch(Exception e) {}
		}
		
		JAG.quit();
	}
	
	static Thread gameThread;
	static boolean running=false;
	
	static final void startThread()
	{
		if(running) return;
		running=true;
		gameThread.start();
	}
	
	static final void loadGame()
	{
		new DigitFont();
		new PuzzleScreen();
		new GameMenu();
		
		byte[][] rList=Resources.loadRecords();
		if(rList[0][0]!=0) soundOn=true;
		
		showMenu();
	}
	
	protected final void paint(Graphics g)
	{
		try
		{
			// Restores the full clip because DigitFont drawing narrows it on backGraphics.
			backGraphics.setClip(0,0,176,208);
			if(playing) PuzzleScreen.render(backGraphics);
			if(inMenu) GameMenu.paint(backGraphics);
			
			// The visible copy is clipped to the wipe region, so partial wipes show only part of
			// the buffer.
			g.setClip(clipX,0,clipWidth,208);
			g.drawImage(backBuffer,0,0,0);
		}
		catch(Exception e) {}
	}
		
	protected final void keyPressed(int key)
	{
		trackCode(key);
		keyState|=0x0080;
		
		switch(key)
		{
			case -7:
			case -6:
			case Canvas.KEY_NUM0: keyState|=0x0020; return;
			case Canvas.KEY_NUM5: keyState|=0x0010; return;
			
			case Canvas.KEY_NUM2: keyState|=0x0001; return;
			case Canvas.KEY_NUM4: keyState|=0x0004; return;
			case Canvas.KEY_NUM6: keyState|=0x0008; return;
			case Canvas.KEY_NUM8: keyState|=0x0002; return;
			
			case Canvas.KEY_STAR:
			case Canvas.KEY_POUND:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM9: return;
		}
		
		try
		{
			switch(this.getGameAction(key))
			{
				case Canvas.LEFT: keyState|=0x0004; return;
				case Canvas.RIGHT: keyState|=0x0008; return;
				case Canvas.DOWN: keyState|=0x0002; return;
				case Canvas.UP: keyState|=0x0001; return;
				
				case Canvas.FIRE: keyState|=0x0010; return;
			}
		}
		catch(Exception e) {}
	}
	
	protected final void keyReleased(int key)
	{		
		// Clears the any-key bit 0x80 on every release, even if other keys remain held.
		keyState&=0x7f;
		
		// Get the game action first
		int released=0;
		try
		{
			// getGameAction can throw for key codes such as soft keys, so failures leave released
			// at zero and the switch below still handles them.
			switch(this.getGameAction(key))
			{
				case Canvas.LEFT: released=0x0004; break;
				case Canvas.RIGHT: released=0x0008; break;
				case Canvas.DOWN: released=0x0002; break;
				case Canvas.UP: released=0x0001; break;
				
				case Canvas.FIRE: released=0x0010; break;
			}
		}
		catch(Exception e) {}
		
		// Direct key codes override the game action, matching keyPressed; keys 1, 3, 7, 9, * and #
		// release nothing because they never set a bit.
		switch(key)
		{
			case -7:
			case -6:
			case Canvas.KEY_NUM0: released=0x0020; break;
			case Canvas.KEY_NUM5: released=0x0010; break;
			
			case Canvas.KEY_NUM2: released=0x0001; break;
			case Canvas.KEY_NUM4: released=0x0004; break;
			case Canvas.KEY_NUM6: released=0x0008; break;
			case Canvas.KEY_NUM8: released=0x0002; break;
			
			case Canvas.KEY_STAR:
			case Canvas.KEY_POUND:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM9: released=0; break;
		}
				
		keyState&=~released;
	}
	
	static final void clearKeys()
	{
		keyState=0;
	}
	
	static final void startGame()
	{
		resetScreen();
		playing=true;
		PuzzleScreen.reset();
		clearKeys();
	}
	
	static final Random random=new Random(System.currentTimeMillis());
	static final void newGame()
	{
		resetScreen();
		playing=true;
		PuzzleScreen.reset();
		PuzzleScreen.autoPlay=true;
		// Subtraction binds before &, so the mask is 15 and the level is 0 to 15.
		PuzzleScreen.level=random.nextInt()&16-1;
		PuzzleScreen.beginLevel(true);
		// Sound is muted for the demo without touching the saved setting.
		soundOn=false;
		PuzzleScreen.showDemo=true;
		clearKeys();
	}
	
	static final void showMenu()
	{
		resetScreen();
		inMenu=true;
		GameMenu.init();
		clearKeys();
	}
	
	static final void resetScreen()
	{
		playing=false;
		inMenu=false;
		System.gc();
		clearKeys();
	}
	
	static final void toggleSound()
	{
		byte[][] rList=Resources.loadRecords();
		if(soundOn)
		{
			soundOn=false;
			rList[0][0]=0;
		}
		else
		{
			soundOn=true;
			rList[0][0]=1;
		}
		// Persists the flag in record 1 so loadGame restores it next launch.
		Resources.saveRecords(rList);
	}
	
	static final void trackCode(int key)
	{
		if(!playing) return;
		// Counts only during play; a mismatched key resets progress to zero and is not taken as a
		// new first entry.
		if(codeSequence[codeIndex]==key)
		{
			codeIndex+=1;
			if(codeIndex==codeSequence.length)
			{
				codeIndex=0;
				codeEntered=true;
			}
		}
		else codeIndex=0;
	}
}
