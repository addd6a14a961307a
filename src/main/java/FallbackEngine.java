import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Engine 2 and every unknown index: RC6, 16-byte blocks, keys of any length.
 */
public final class FallbackEngine extends RC6Engine implements BlockCipher {
	public void init(boolean forEncryption, CipherParams params) {
		init(forEncryption, new KeyParameter(params.key));
	}
}
