/**
 * Mutable record of a type byte, eight ids, eleven short values and text that starts empty.
 */
public final class Block
{
    public byte type;
    public int[] ids;
    public short[] values;
    public String text;

    public Block()
    {
        super();
        this.ids = new int[8];
        this.values = new short[11];
        this.text = "";
    }
}
