import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Engine 0: RC2, 8-byte blocks, keys of 1 to 128 bytes.
 */
public final class PrimaryEngine extends RC2Engine implements BlockCipher {
	public void init(boolean forEncryption, CipherParams params) {
		init(forEncryption, new KeyParameter(params.key));
	}
}
