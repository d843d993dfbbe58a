// Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no registry serves:
// plays the WAV bytes it is given through javax.sound.sampled. With no audio line on the
// machine it stays silent and throws nothing.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Sound
{
	private Clip clip;

	public Sound(byte[] data,int type)
	{
		try
		{
			clip=AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
		}
		catch(Exception e)
		{
			clip=null;
		}
	}

	public void play(int loops)
	{
		if(clip==null) return;
		clip.stop();
		clip.setFramePosition(0);
		clip.loop(loops-1);
	}

	public void stop()
	{
		if(clip!=null) clip.stop();
	}
}
