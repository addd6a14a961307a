public final class ProtocolFactory {

	/**
	 * Creates the cipher engine for the given index; unknown indices get the
	 * fallback engine.
	 */
	public static BlockCipher create(int p) {
		BlockCipher blockcipher = null;
		switch (p) {
		case 0:
			blockcipher = new PrimaryEngine();
			break;
		case 1:
			blockcipher = new SecondaryEngine();
			break;
		case 2:
		default:
			blockcipher = new FallbackEngine();
			break;
		}
		return blockcipher;
	}
}
