/*
 * Loads three sounds from /res/a.h, b.h and c.h and plays one at a time when sound is enabled.
 */
package puzzle;

import com.nokia.mid.sound.Sound;

final class SoundPlayer
{
	static final Sound[] sounds=new Sound[3];
	
	public SoundPlayer()
	{
		loadSounds();
	}
	
	static final void playSound(int i)
	{
		if(!GameCanvas.soundOn) return;
		stopSounds();
		sounds[i].play(1);
	}
	
	static final void stopSounds()
	{
		int i=0;
		try
		{
			// The loop ends when the index passes the array and throws.
			for(;;) sounds[i++].stop();
		}
		catch(Exception ex) {}
	}
	
	static final void loadSounds()
	{
		int i=2;
		while(i>=0)
		{
			sounds[i]=new Sound(GameCanvas.resources.readResource
				(new StringBuffer().append("/res/").append((char)('a'+i))
				.append(".h").toString()),5);
			i--;
		}
	}
}
