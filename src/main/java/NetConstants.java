/**
 * HEADER is bound at class load to the array Buffers.buffer holds then. Fills of that array show
 * here; a later reassignment of Buffers.buffer would not.
 */
public interface NetConstants {
	/** The session id, sent at the head of every request: the array answers 1 and 2 fill. */
	byte[] HEADER = Buffers.buffer;
}
