import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Engine 1: RC5-32 with 12 rounds, 8-byte blocks, keys of any length.
 */
public final class SecondaryEngine extends RC532Engine implements BlockCipher {
	public void init(boolean forEncryption, CipherParams params) {
		init(forEncryption, new KeyParameter(params.key));
	}
}
