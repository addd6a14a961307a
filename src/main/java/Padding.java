/**
 * @classDescription 补长协议
 */
public final class Padding {
	/**
	 * Writes the pad count into every byte from offset on: length 8 with offset 5 gives three 3s.
	 */
	public final int addPadding(byte data[], int offset) {
		byte padValue = (byte) (data.length - offset);
		for (; offset < data.length; offset++) {
			data[offset] = padValue;
		}

		return padValue;
	}

	/**
	 * Returns 9 for a zero or oversized count and 11 for a mismatching byte.
	 */
	public final int removePadding(byte data[]) {
		int padLength = data[data.length - 1] & 0xff;
		if (padLength > data.length || padLength == 0) {
			return 9;
		}
		for (int j = 1; j <= padLength; j++) {
			if (data[data.length - j] != padLength) {
				return 11;
			}
		}

		return padLength;
	}
}
