/**
 * Loads in the background. Mode 1 stands in for the network start under the Tribe host; -1, after
 * start-up, loads the sprite frames that start-up leaves out and then keeps the connection alive:
 * once a second it checks the channel for a stalled send, and from map entry on (mode 0) it polls
 * with request 0, which carries the server's pushes.
 */
public class LoaderThread extends Thread
{
  public static int mode;

  public LoaderThread(int mode)
  {
    LoaderThread.mode = mode;
  }

  public void run()
  {
    // Only mode -1 does anything; any other mode ends the thread at once.
    if(mode != -1)
      return;
    load();
    // mode is read on every pass, so a switch to 0 at map entry takes effect within about a
    // second.
    while(!MainCanvas.runFinished)
    {
      if(MainCanvas.network != null)
        MainCanvas.network.checkIdle(mode, System.currentTimeMillis());
      try
      {
        Thread.sleep(1000L);
      }
      catch(InterruptedException e) { }
    }
  }

  private static void load()
  {
    // the frames that screen types 3 and 12 load at start-up (MainCanvas stage 1004)
    for(int i = 5; i < 65; i++)
      if((i < 14 || i >= 30 && i % 10 < 5) && DrawHelper.gbGroup[i] == null)
        ChatController.loadFrame(i, DrawHelper.gbGroup, "/gb/");
    for(int i = 1; i < 27; i++)
      if(DrawHelper.skGroup[i] == null)
        ChatController.loadFrame(i, DrawHelper.skGroup, "/sk/");
  }
}
