import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/** The optional data of the sprite groups (dir + n + ".bin"), kept by dir + n. */
public class ResourceLoader
{
  public static Hashtable groupCache = new Hashtable();

  public static void loadGroup(String dir, int n, Hashtable cache)
  {
    InputStream in = ResourceLoader.class.getResourceAsStream(dir + n + ".bin");
    // A missing group file leaves no entry under dir + n.
    if(in == null)
      return;
    try
    {
      // available() is taken as the whole resource size, and readFully then reads exactly that
      // many bytes.
      byte[] data = new byte[in.available()];
      new DataInputStream(in).readFully(data);
      in.close();
      cache.put(dir + n, data);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
