/**
 * Converts bytes to hex through BigNumber's radix-16 text, prepending a zero when that text is
 * odd-length without a minus sign, and parses hex back to bytes.
 */
public class HexCodec {
  public static String toHex(byte[] buf) {
    String hex = new String();

    BigNumber temp = new BigNumber(buf);

    hex = temp.toString(16);
    if ((hex.length() % 2 != 0) && !hex.startsWith("-")) {
      hex = "0" + hex;
    }

    return hex;
  }

  public static byte[] fromHex(String hex) {
    BigNumber temp = new BigNumber(hex, 16);

    return temp.toByteArray();
  }
}
