/*
 * Loads the game's data: a packed level table, an image pack decoded one image per call during the
 * loading screen, raw resource bytes, and a three-record store. The constructor reads the level
 * table, opens the image pack and creates the record store if empty; drawLoading then must be
 * called until imagesLeft reaches zero before getImage can find images. Records are read and
 * written as a whole array by record index plus one.
 */
package puzzle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Resources
{
	static Image[] images;
	static String[] names;
	static InputStream is;
	static DataInputStream ids;
	static int imagesLeft;
	static int imageCount;
	static Image loadingImage;
	
	// Packed signed nibbles, 108 bytes (12x18 values) per level
	static byte[] tileData=new byte[2160];
		
	public Resources()
	{
		// Level data must be read first: it shares the static stream fields that loadHeader then
		// leaves open for drawLoading.
		loadTileData();
		loadHeader();
		initRecordStore();
	}
	
	static final void initRecordStore()
	{
		try
		{
			RecordStore rs;
			rs=RecordStore.openRecordStore("JAG",true);
			// An existing store is kept; defaults are written only on first run.
			if(rs.getNumRecords()!=0)
			{
				rs.closeRecordStore();
				return;
			}
			
			byte[][] rList=new byte[3][];
			
			// Sound state
			rList[0]=new byte[1];
			rList[0][0]=1;
			
			int entry=0;
			
			// High scores
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);
			// Writes 20 entries of an int score and three two-byte chars, ascending from 2500 to
			// 50000.
			for(int i=20;i>0;i--)
			{
				entry+=1;
				dos.writeInt(entry*2500);
				dos.writeChars("AAA");
			}
			
			rList[1]=bos.toByteArray();
			dos.close();
			
			// Current game
			rList[2]=new byte[1];
			rList[2][0]=-1;
			
			for(int j=0;j<rList.length;j++)
			{
				rs.addRecord(rList[j],0,rList[j].length);
			}
			
			rs.closeRecordStore();
		}
		catch(Exception e) {}
	}
	
	static final byte[][] loadRecords()
	{
		byte[][] rList=null;
		try
		{
			RecordStore rs;
			rs=RecordStore.openRecordStore("JAG",false);
			rList=new byte[rs.getNumRecords()][];
			for(int i=0;i<rList.length;i++)
				rList[i]=rs.getRecord(i+1);
			rs.closeRecordStore();
		}
		catch(Exception e) {}
		return(rList);
	}
	
	static final void saveRecords(byte[][] rList)
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("JAG",false);
			for(int i=0;i<rList.length;i++)
				rs.setRecord(i+1,rList[i],0,rList[i].length);
			rs.closeRecordStore();
		}
		catch(Exception e) {}
	}
		
	final void loadHeader()
	{
		try
		{
			is=this.getClass().getResourceAsStream("/res/a.c");
			ids=new DataInputStream(is);
			
			imageCount=ids.readByte();
			loadingImage=Image.createImage("/splash2.png");
						
			names=new String[imageCount];
			images=new Image[imageCount];
			imagesLeft=imageCount;
			
			System.gc();
		}
		catch(Exception e) {}
	}
	
	static final void drawLoading(Graphics g)
	{
		try
		{
			// ci is the index of the image decoded in this call.
			int ci=imageCount - imagesLeft;
			
			g.drawImage(loadingImage,(176-loadingImage.getWidth())/2,
				(208-loadingImage.getHeight())/2,0);
			g.setColor(0);
			g.drawRect(37,188,101,11);
			g.setColor(0xcc,0xcc,0xcc);
			// The bar counts the current image as done: with 4 images, the first call fills 25 of
			// 100 pixels.
			g.fillRect(38,189,(ci+1)*100/imageCount,10);
			
			byte[] nameBytes=new byte[12];
			ids.readFully(nameBytes);
			// Each entry is a 12-byte space-padded name, a short length, then PNG bytes.
			names[ci]=new String(nameBytes).trim();
			
			byte[] imageBytes=new byte[ids.readShort()];
			ids.readFully(imageBytes);
			images[ci]=Image.createImage(imageBytes,0,imageBytes.length);
			
			System.gc();
			imagesLeft-=1;
			if(imagesLeft!=0) return;
			
			ids.close();
			loadingImage=null;
			
			System.gc();
		}
		catch(Exception e) {}
	}
	
	static final Image getImage(String s)
	{
		try
		{
			int i=0;
			while(names[i++].compareTo(s)!=0);
			i-=1;
			return(images[i]);
		}
		catch(Exception e) {}
		return(null);
	}
	
	final void loadTileData()
	{
		try
		{
			is=this.getClass().getResourceAsStream("/res/z.h");
			ids=new DataInputStream(is);
			
			ids.readFully(tileData);
			
			ids.close();
		}
		catch(Exception e) {}
	}
	
	// Unpacks one level layout of 12x18 signed nibbles
	static final byte[] decodeLevel(int levelIndex)
	{
		byte[] unpacked=new byte[216];
		byte packedByte;
		int index=0;
		
		for(int i=0;i<216;i+=2)
		{
			// Level n starts at byte n*108; the 2160-byte table holds 20 levels.
			packedByte=tileData[index++ + levelIndex*108];
			// Each byte holds two values, high nibble first; nibbles 0 to 7 are positive, 8 to 15
			// give minus the low three bits, so 0x3A yields 3 and -2.
			unpacked[i]=(byte)(((packedByte>>4)&0xf)<8 ? ((packedByte>>4)&0x7) : -((packedByte>>4)&0x7));
			unpacked[i+1]=(byte)((packedByte&0xf)<8 ? (packedByte&0x7) : -(packedByte&0x7));
		}
		
		return(unpacked);
	}
	
	final byte[] readResource(String path)
	{
		byte[] sndData=null;
		
		try
		{
			InputStream is;
			is=this.getClass().getResourceAsStream(path);
			// The loop reads until end of stream and grows the buffer by 1024 bytes whenever it
			// fills, so the returned array is usually longer than the data and its tail stays
			// zero.
			sndData=new byte[is.available()+1]; // buffer one byte extra
			int bytesRead=0;
			int readNow;
			
			while((readNow=is.read(sndData,bytesRead,sndData.length-bytesRead))!=-1)
			{
				bytesRead+=readNow;
				// Auto-resize
				if(bytesRead==sndData.length)
				{
					byte[] newData=new byte[bytesRead + 1024];
					System.arraycopy(sndData,0,newData,0,bytesRead);
					sndData=newData;
				}
			}
			
			is.close();
		}
		catch(Exception e) {}
		
		return(sndData);
	}
}
