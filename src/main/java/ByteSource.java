/** A source of bytes; ByteBlob is one. */
public interface ByteSource {
}
