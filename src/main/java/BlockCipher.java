public interface BlockCipher {

	void init(boolean flag, CipherParams cipherparameters);

	int getBlockSize();

	int processBlock(byte in[], int inOff, byte out[], int outOff);

	void reset();
}
