/*
 * Buffers input until a whole block is held and runs each full buffer through a Bouncy Castle
 * block cipher. buffer and engine must be set before init, because its reset uses both.
 * bufferOffset carries the count of waiting bytes between processBytes calls, and doFinal handles
 * the remainder and then resets.
 */
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;

public class CipherBuffer {
	public byte buffer[];
	public int bufferOffset;
	public BlockCipher engine;
	public boolean forEncryption;
	public boolean usePadding;
	public boolean flushable;

	public void init(boolean forEncryption, CipherParameters params) {
		this.forEncryption = forEncryption;
		reset();
		engine.init(forEncryption, params);
	}

	public final int getBlockSize() {
		return engine.getBlockSize();
	}

	public int getOutputSize(int inputLen) {
		// Without padding, buffered plus new bytes round down to whole buffers: 5 buffered and 30
		// new with a 16-byte buffer gives 35 - 3 = 32.
		int totalData = inputLen + bufferOffset;
		if (!usePadding)
			return totalData - (totalData % buffer.length);
		else
			return totalData
					- (totalData % buffer.length - (engine.getBlockSize() + 2));
	}

	public int getUpdateOutputSize(int inputLen) {
		return inputLen + bufferOffset;
	}

	public int processBytes(byte[] inBuff, int inOffset, int len,
			byte[] outBuff, int outOffset) {
		int ret = 0;

		if (len < 0) {
			throw new IllegalArgumentException(
					"Can't have a negative input length!");
		}

		int blockSize = getBlockSize();
		int outLen = getOutputSize(len);

		if (outLen > 0) {
			// output buffer too short
			if ((outOffset + outLen) > outBuff.length) {
				throw new IllegalArgumentException("output buffer too short");
			}
		}

		int gapLen = buffer.length - bufferOffset;

		if (len > gapLen) {
			System.arraycopy(inBuff, inOffset, buffer, bufferOffset, gapLen);

			ret += engine.processBlock(buffer, 0, outBuff, outOffset);

			bufferOffset = 0;
			len -= gapLen;
			inOffset += gapLen;

			// The strict > leaves up to one buffer's worth for the copy below, and a buffer filled
			// there is processed at once. With 8-byte blocks, 3 buffered and 20 new, one block
			// comes from buffer and one from input, 7 bytes stay buffered, and 16 is returned.
			while (len > buffer.length) {
				ret += engine.processBlock(inBuff, inOffset, outBuff, outOffset
						+ ret);

				len -= blockSize;
				inOffset += blockSize;
			}
		}

		System.arraycopy(inBuff, inOffset, buffer, bufferOffset, len);

		bufferOffset += len;

		if (bufferOffset == buffer.length) {
			ret += engine.processBlock(buffer, 0, outBuff, outOffset + ret);
			bufferOffset = 0;
		}

		return ret;
	}

	public int doFinal(byte[] outBuff, int outOffset) {
		int result = 0;
		// output buffer too short for the remaining data
		if ((bufferOffset + outOffset) > outBuff.length) {
			throw new IllegalArgumentException("output buffer too short");
		}
		// A remainder is allowed only when flushable; it is processed in place, and only its
		// bufferOffset bytes are copied out.
		if (bufferOffset != 0) {
			if (!flushable) {
				throw new IllegalArgumentException("data not block size aligned");
			}
			engine.processBlock(buffer, 0, buffer, 0);
			result = bufferOffset;
			bufferOffset = 0;
			System.arraycopy(buffer, 0, outBuff, outOffset, result);
		}
		reset();
		return result;
	}

	public final void reset() {

		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		bufferOffset = 0;
		engine.reset();
	}
}
