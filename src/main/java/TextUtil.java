/** Text helpers. */
public class TextUtil
{
  /** A multi-line notice as one line: each line break becomes a space. */
  public static String normalize(String text)
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // A "\r\n" pair becomes one space because the '\r' is dropped; a lone '\r' vanishes.
      if(c == '\n')
        sb.append(' ');
      else
      if(c != '\r')
        sb.append(c);
    }
    return sb.toString();
  }
}
