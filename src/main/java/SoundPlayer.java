import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Map music: "/s" + id + ".mid" looped through MMAPI, when the MIDlet carries it. */
public class SoundPlayer
{
  private Player player;

  public void play(int id)
  {
    // The old player is closed first, so at most one track plays; a missing file leaves silence.
    stop();
    InputStream in = getClass().getResourceAsStream("/s" + id + ".mid");
    if(in == null)
      return;
    try
    {
      player = Manager.createPlayer(in, "audio/midi");
      // With a loop count of -1, MMAPI repeats the track until close().
      player.setLoopCount(-1);
      player.start();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public void stop()
  {
    if(player == null)
      return;
    player.close();
    player = null;
  }
}
