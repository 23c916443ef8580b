public final class Crc16Calculator {

	private short	crc			= (short) 0xFFFF;
	private static short POLYNOMIAL	= (short) 0x8005;

	/**
	 * Feeds the low numOfBits bits of data, most significant first, into a CRC-16 with polynomial
	 * 0x8005 starting at 0xFFFF. If numOfBits is 0, the shift by -1 acts as 31, so 32 bits are
	 * fed.
	 */
	public final void update(int data, int numOfBits)
	{
		int bitMask = 1 << (numOfBits - 1);

		do {
			if (((crc & 0x8000) == 0) ^ ((data & bitMask) == 0)) { // MSB of crc XOR
												// next data bit
				crc <<= 1; // Shift CRC left one bit
				crc ^= POLYNOMIAL; // Xor with poly
			}
			else {
				crc <<= 1;
			}
		}while(((bitMask >>>= 1) != 0));
	}

}
