package battle;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {


	private Player m = null;
	public InputStream iS;

	void onEnd(){};

	public void release()
	{
		if (m!=null)
		{
			try
			{
				m.stop();
				m.deallocate();
				m.close();
				m=null;
				iS=null;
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
			m.stop();
		} catch (Exception e)
		{}
	}

	public int getVolume()
	{
		return 0;
	}

	public synchronized void playLoop(int play)
	{
		release();
		try
		{
			iS = getClass().getResourceAsStream("/" + trackNumber + ".mid");
            m = Manager.createPlayer(iS, "audio/midi");
            m.setLoopCount(play);
            m.start();
		} catch (Exception e)
		{}
	}
}
