/*
 * Draws digit strings from one image strip whose glyphs are stacked vertically, one cell per
 * character from '0' upward. loadFont builds a table per font: entries 0 and 1 hold cell width and
 * height, the rest hold advance widths per glyph. selectFont copies one font into the current
 * fields, so it must run before any drawing or measuring.
 */
package puzzle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitFont
{
	private static Image[] images;
	
	private static int[][] charw;
	private static Image currentImage;
	private static int[] currentCharw;
	
	static int charWidth;
	static int charHeight;
	
	public DigitFont()
	{
		loadFont();
		selectFont(0); // Choose default font		
	}
	
	static final void selectFont(int which)
	{
		currentImage=images[which];
		currentCharw=charw[which];
		charWidth=currentCharw[0];
		charHeight=currentCharw[1];
	}
	
	static final int drawText(String text,int usex,int usey,Graphics g)
	{
		int index=0;
		int ch;
		
		// Narrows the clip to one glyph row, 176 wide like the back buffer; clipRect intersects,
		// so the caller must reset the clip afterwards.
		g.clipRect(0,usey,176,charHeight);
		
		try
		{
			// The loop ends when charAt runs past the string and throws, so the catch is the
			// normal exit; for "10" the advances are 5 and 10, returning usex+15.
			while(true)
			{
				ch=text.charAt(index++)-48;
				// Shifting the strip up by ch cells leaves only glyph ch inside the clipped row.
				g.drawImage(currentImage,usex,usey-ch*charHeight,0);
				usex+=currentCharw[ch+2];
			}
		}
		catch(Exception e) {}
		
		return(usex);
	}

	static final int drawTextFixed(String text,int usex,int usey,Graphics g,boolean skipFirst)
	{
		int index=0;
		int cw=charWidth;
		int ch;
		
		g.clipRect(0,usey,176,charHeight);
		
		try
		{
			while(true)
			{
				ch=text.charAt(index++)-48;
				g.drawImage(currentImage,usex,usey-ch*charHeight,0);
				// Every glyph advances by the cell width, so columns of digits line up whatever
				// their glyph widths.
				usex+=cw;
			}
		}
		catch(Exception e) {}
		
		return(usex);
	}
	
	static final int textWidth(String text)
	{
		int index=0;
		int width=0;
		int ch;
		
		try
		{
			while(true)
			{
				ch=text.charAt(index++)-48;
				width+=currentCharw[ch+2];
			}
		}
		catch(Exception e) {}
		
		return(width);
	}
	
	static final void loadFont()
	{
		charw=new int[1][];
		images=new Image[1];
		images[0]=Resources.getImage("font12.png");
		charw[0]=new int[14];
		charw[0][0]=images[0].getWidth();
		// Cell height is the strip height split into 43 equal rows.
		charw[0][1]=images[0].getHeight()/43;
		charw[0][2]=10;
		charw[0][3]=5;
		charw[0][4]=10;
		charw[0][5]=11;
		charw[0][6]=11;
		charw[0][7]=10;
		charw[0][8]=10;
		charw[0][9]=9;
		charw[0][10]=11;
		charw[0][11]=10;
		charw[0][12]=10;
		charw[0][13]=4;		
	}
}
