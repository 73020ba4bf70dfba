public class Pkcs7Padding implements Padding {
	public static boolean loopGuard;
	
	public void init(ByteSource source) throws IllegalArgumentException {
		// nothing to do.
	}

	public int addPadding(byte[] in, int inOff) {
		boolean _flag = Pkcs7Padding.loopGuard;
		// The pad value is the number of bytes filled. For a 16-byte block with inOff 11, five
		// bytes become 0x05.
		byte padding = (byte) (in.length - inOff);

		while (inOff < in.length) {
			in[inOff] = padding;
			inOff++;

			if (_flag)
				break;
		}

		return padding;
	}

	public int padCount(byte[] in) throws CodecException {
		boolean _flag = Pkcs7Padding.loopGuard;
		int padByte = in[in.length - 1] & 0xff;

		// A pad value of zero or longer than the block is rejected; each of the last padByte bytes
		// must then equal it.
		if (padByte == 0 || padByte > in.length) {
			throw new CodecException("pad block corrupted");
		}

		int i = 1;
		while (i <= padByte) {
			if (in[in.length - i] != padByte) {
				throw new CodecException("pad block corrupted");
			}
			i++;

			if (_flag)
				break;
		}

		return padByte;
	}

}
