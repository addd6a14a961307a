import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A block engine in ECB over CipherBuffer, with PKCS#7 padding from Padding: every call starts from the
 * key alone, so both ends derive the same bytes. Shared by threads, hence synchronized.
 */
public final class PacketCipher extends CipherBuffer {
	public KeyParameter params;
	public Padding padding = new Padding();

	public PacketCipher(BlockCipher engine, byte[] key) {
		this.engine = engine;
		// One block, which sizes the padding.
		buffer = new byte[engine.getBlockSize()];
		params = new KeyParameter(key);
	}

	public PacketCipher(BlockCipher engine, String key) {
		// getBytes uses the platform's default charset, so both ends must encode the key the same
		// way.
		this(engine, key.getBytes());
	}

	public synchronized byte[] encrypt(byte[] in) {
		// At least one pad byte is always added. With 16-byte blocks, 5 bytes become 16 and 16
		// bytes become 32.
		byte[] data = new byte[in.length + buffer.length - in.length % buffer.length];
		System.arraycopy(in, 0, data, 0, in.length);
		padding.addPadding(data, in.length);
		return process(true, data);
	}

	public synchronized byte[] decrypt(byte[] in) {
		byte[] data = process(false, in);
		int pad = padding.removePadding(data);
		// removePadding reports errors as 9 or 11; a real pad is 1..B long and equal to the last byte
		if (pad > buffer.length || data[data.length - 1] != pad) {
			throw new IllegalArgumentException("bad padding");
		}
		byte[] plain = new byte[data.length - pad];
		System.arraycopy(data, 0, plain, 0, plain.length);
		return plain;
	}

	private byte[] process(boolean encrypt, byte[] in) {
		// The cipher is re-initialised on every call, so no state passes between messages.
		init(encrypt, params);
		byte[] out = new byte[getOutputSize(in.length)];
		// bytes that are not whole blocks make doFinal throw
		doFinal(out, processBytes(in, 0, in.length, out, 0));
		return out;
	}
}
