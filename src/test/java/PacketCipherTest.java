/*
 * Round-trips data through PacketCipher for every engine index and several key lengths, and checks
 * that input that is not whole blocks gets IllegalArgumentException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PacketCipherTest {
	/** Every engine index (3 is unknown: the fallback) with keys from 10 to 80 bytes, on any input length. */
	@Test
	public void eachEngineGivesBackAnyInput() {
		int[] keyLengths = { 10, 19, 22, 80 };
		for (int engine = 0; engine < 4; engine++) {
			for (int keyIndex = 0; keyIndex < keyLengths.length; keyIndex++) {
				byte[] key = bytes(keyLengths[keyIndex], engine);
				PacketCipher cipher = new PacketCipher(ProtocolFactory.create(engine), key);
				int block = cipher.getBlockSize();
				// Lengths 0 to two blocks plus one cover empty input, exact multiples and partial
				// blocks; sealed output is always longer, so even an exact multiple gains a block.
				for (int length = 0; length <= 2 * block + 1; length++) {
					byte[] plain = bytes(length, keyIndex);
					byte[] sealed = cipher.encrypt(plain);
					assertEquals(0, sealed.length % block);
					assertTrue(sealed.length > length);
					assertArrayEquals(plain, cipher.decrypt(sealed));
				}
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void decryptRefusesBytesThatAreNotWholeBlocks() {
		PacketCipher cipher = new PacketCipher(ProtocolFactory.create(1), "key-of-ten");
		byte[] sealed = cipher.encrypt(bytes(12, 3));
		// Dropping the last byte leaves a length that is not a multiple of the block size.
		cipher.decrypt(java.util.Arrays.copyOf(sealed, sealed.length - 1));
	}

	/** A partial block left for doFinal is refused, not counted as bytes of output. */
	@Test(expected = IllegalArgumentException.class)
	public void doFinalRefusesAPartialBlock() {
		PacketCipher cipher = new PacketCipher(ProtocolFactory.create(1), "key-of-ten");
		cipher.init(false, cipher.params);
		byte[] out = new byte[32];
		// In decrypt mode, 5 bytes are less than one block, so processBytes leaves them buffered
		// for doFinal.
		cipher.doFinal(out, cipher.processBytes(new byte[5], 0, 5, out, 0));
	}

	/**
	 * Deterministic bytes i*31+seed, so different seeds give different inputs and keys.
	 */
	static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 31 + seed);
		return data;
	}
}
