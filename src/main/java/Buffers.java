/**
 * buffer holds the 8-byte session id that answers 1 and 2 carry; every request sends it back as
 * NetConstants.HEADER, the same array. It is also the monitor request 0 waits on.
 */
public final class Buffers {
	/**
	 * Fixed at 8 bytes. Change the contents in place: HEADER and the waiters of request 0 hold
	 * this same array.
	 */
	public static byte[] buffer = new byte[8];
}
