package puzzle;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Runs the MIDlet once per test JVM the way the host does, and drives it from the tests: key
 * presses and state checks go through the display's event thread, where the host also paints,
 * so they never land half way through a frame.
 */
final class Phone
{
	static final int FIRE=Canvas.KEY_NUM5, BACK=Canvas.KEY_NUM0, UP=Canvas.KEY_NUM2, DOWN=Canvas.KEY_NUM8,
		LEFT=Canvas.KEY_NUM4, RIGHT=Canvas.KEY_NUM6;
	static final long TIMEOUT=60000;

	static JAG midlet;
	static GameCanvas canvas;
	static Display display;
	static Graphics screen;
	/** How often each sound slot has been played. */
	static final int[] plays=new int[3];

	/** Starts the MIDlet, the first time only, and waits for its canvas. */
	static synchronized void launch() throws Exception
	{
		if(midlet!=null) return;
		System.setProperty("java.awt.headless","true");
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","puzzle.JAG"});
		long end=System.currentTimeMillis()+TIMEOUT;
		while(JAG.instance==null || JAG.instance.canvas==null)
		{
			if(System.currentTimeMillis()>end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(10);
		}
		midlet=JAG.instance;
		canvas=midlet.canvas;
		display=Display.getDisplay(midlet);
		screen=Image.createImage(176,208).getGraphics();
		for(int i=0;i<3;i++)
		{
			final int slot=i;
			SoundPlayer.sounds[i]=new Sound(new byte[0],5) { public void play(int loops) { plays[slot]++; } };
		}
	}

	/** Launches if needed, passes the title, and leaves the menu idle on its main screen. */
	static void menu() throws Exception
	{
		launch();
		if(!get(() -> GameCanvas.inMenu || GameCanvas.playing))
			hold(FIRE,() -> GameCanvas.inMenu);
		on(() -> { GameCanvas.finalScore=0; GameCanvas.showMenu(); });
		waitFor(() -> !GameMenu.inTransition && GameMenu.screenState==0);
		on(() -> GameMenu.timeout=Long.MAX_VALUE);
	}

	/** Moves the lit menu item to the given one with up and down. */
	static void choose(int item) throws Exception
	{
		while(get(() -> GameMenu.selection)!=item)
			tap(get(() -> GameMenu.selection)<item ? DOWN : UP);
	}

	/** Empties the record store and lets the game lay it out anew, as on a first start. */
	static void freshStore() throws Exception
	{
		on(() -> {
			try { RecordStore.deleteRecordStore("JAG"); }
			catch(Exception e) { throw new AssertionError(e); }
			Resources.initRecordStore();
		});
	}

	/** Runs r on the display's event thread, between two frames, and waits for it. */
	static void on(Runnable r) throws Exception
	{
		get(() -> { r.run(); return null; });
	}

	static <T> T get(Callable<T> c) throws Exception
	{
		final Object[] result=new Object[1];
		final Throwable[] failure=new Throwable[1];
		final CountDownLatch done=new CountDownLatch(1);
		display.callSerially(() -> {
			try { result[0]=c.call(); }
			catch(Throwable t) { failure[0]=t; }
			done.countDown();
		});
		if(!done.await(TIMEOUT,TimeUnit.MILLISECONDS)) throw new AssertionError("event thread stuck");
		if(failure[0] instanceof Error) throw (Error)failure[0];
		if(failure[0]!=null) throw (Exception)failure[0];
		@SuppressWarnings("unchecked") T t=(T)result[0];
		return t;
	}

	/** Waits, with a generous time-out, until the condition holds between two frames. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end=System.currentTimeMillis()+TIMEOUT;
		while(!get(condition::getAsBoolean))
		{
			if(System.currentTimeMillis()>end) throw new AssertionError("timed out waiting");
			Thread.sleep(5);
		}
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void hold(int key,BooleanSupplier until) throws Exception
	{
		on(() -> canvas.keyPressed(key));
		waitFor(until);
		on(() -> canvas.keyReleased(key));
	}

	/** Presses a key for exactly one frame. */
	static void tap(int key) throws Exception
	{
		on(() -> { canvas.keyPressed(key); canvas.paint(screen); canvas.keyReleased(key); });
	}

	/** Runs n extra frames at once. */
	static void frames(int n) throws Exception
	{
		on(() -> { for(int i=0;i<n;i++) canvas.paint(screen); });
	}

	/** Starts a game as menu item 1 does and plays it past the level banner. */
	static void play() throws Exception
	{
		menu();
		on(GameCanvas::startGame);
		banner();
	}

	/**
	 * Runs frames until the level banner holds still, dismisses it with a key, and runs frames
	 * until it has left the screen.
	 */
	static void banner() throws Exception
	{
		on(() -> {
			for(int n=0,t=-1;n<2000 && t!=PuzzleScreen.bannerTimer;n++)
			{
				t=PuzzleScreen.bannerTimer;
				canvas.paint(screen);
			}
			canvas.keyPressed(Canvas.KEY_NUM1);
			canvas.paint(screen);
			canvas.keyReleased(Canvas.KEY_NUM1);
			for(int n=0;n<2000 && !PuzzleScreen.frameReady;n++) canvas.paint(screen);
		});
	}

	/** Lays out a board: every cell the given value. */
	static void fill(int value) throws Exception
	{
		on(() -> { for(int i=0;i<216;i++) PuzzleScreen.board[i]=(byte)value; });
	}

	/** Sets the cells at row*12+col to value. */
	static void set(int value,int... cells) throws Exception
	{
		on(() -> { for(int i:cells) PuzzleScreen.board[i]=(byte)value; });
	}

	/** Puts the player on a cell and kicks, running frames until the turn has ended. */
	static void kick(int row,int col) throws Exception
	{
		on(() -> {
			PuzzleScreen.drawBoard(false);
			PuzzleScreen.cursorX=col*13+16;
			PuzzleScreen.cursorY=row*11+9;
			// The last kick's animation ends first; a kick is taken only after it.
			for(int n=0;n<2000 && PuzzleScreen.kickFrame!=0;n++) canvas.paint(screen);
			canvas.keyPressed(FIRE);
			canvas.paint(screen);
			canvas.keyReleased(FIRE);
			if(PuzzleScreen.phase==0) throw new AssertionError("kick not taken");
			for(int n=0;n<2000 && PuzzleScreen.phase!=0;n++) canvas.paint(screen);
		});
	}

	static int cellsLeft() throws Exception
	{
		return get(() -> {
			int n=0;
			for(byte b:PuzzleScreen.board) if(b!=0) n++;
			return n;
		});
	}
}
