import javax.microedition.lcdui.Image;

/** Quest-state marks (/taskcN.h) and the NPC task icons (/npcTBN.h). */
public class TaskIcons
{
  /**
   * Both arrays start null and nothing in this class fills them.
   */
  public static Image[] taskImages;
  public static Image[] npcImages;
}
