import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.engines.RC6Engine;

public final class ProtocolFactory {

	/**
	 * Creates the cipher engine for the given index: 0 RC2, 1 RC5-32, 2 RC6;
	 * unknown indices get RC6 too.
	 */
	public static BlockCipher create(int index) {
		// Each call builds a new engine, so no two ciphers share state. Negative indices also fall
		// to RC6.
		BlockCipher blockcipher = null;
		switch (index) {
		case 0:
			blockcipher = new RC2Engine();
			break;
		case 1:
			blockcipher = new RC532Engine();
			break;
		case 2:
		default:
			blockcipher = new RC6Engine();
			break;
		}
		return blockcipher;
	}
}
