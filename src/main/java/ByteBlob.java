/**
 * Holds its own copy of the given byte array, so later changes to the caller's array do not reach
 * bytes.
 */
public final class ByteBlob implements ByteSource {
    public byte[] bytes;

    public ByteBlob(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private ByteBlob(byte[] data, int offset, int length) {
        bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
    }

}
