/*
 * Plays a looping MIDI resource picked by the static track number, releasing any earlier player
 * first. setTrack must come before playLoop for the choice to take effect.
 */
package battle;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {


	private Player player = null;
	public InputStream midiStream;

	void onEnd(){};

	public void release()
	{
		if (player!=null)
		{
			try
			{
				player.stop();
				player.deallocate();
				player.close();
				player=null;
				midiStream=null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static int trackNumber = 0;

	public void setTrack(int track)
	{
		trackNumber = track;
	}

	public void stop()
	{
		try
		{
			player.stop();
		} catch (Exception e)
		{}
	}

	public int getVolume()
	{
		return 0;
	}

	public synchronized void playLoop(int loopCount)
	{
		release();
		try
		{
			// The resource name is the track number plus ".mid", so track 3 loads "/3.mid".
			midiStream = getClass().getResourceAsStream("/" + trackNumber + ".mid");
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
		} catch (Exception e)
		{}
	}
}
