/**
 * The key an engine is initialised with.
 */
public final class CipherParams {
	public final byte[] key;

	public CipherParams(byte[] key) {
		this.key = key;
	}
}
