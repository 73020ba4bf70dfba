public class HexCodec {
  public static String toHex(byte[] buf) {
    String hostBytes = new String();

    BigNumber temp = new BigNumber(buf);

    hostBytes = temp.toString(16);
    // One leading zero is added to odd-length output, so a single byte 0x0A reads "0a". Output
    // starting with '-' is left unpadded.
    if ((hostBytes.length() % 2 != 0) && !hostBytes.startsWith("-")) {
      hostBytes = "0" + hostBytes;
    }

    return hostBytes;
  }

  public static byte[] fromHex(String hex) {
    BigNumber temp = new BigNumber(hex, 16);

    return temp.toByteArray();
  }
}
