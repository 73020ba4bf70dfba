/*
 * Holds text as big-endian two-byte characters, the ASN.1 BMPString form written under tag 30 by
 * encode; equality and hashing follow the decoded string.
 */
import java.io.IOException;

public class TextValue extends DerValue implements Asn1Text {
   String value;

   // Decodes big-endian two-byte characters.
   public TextValue(byte[] content) {
      int mode = Asn1Object.flag;
      // An odd trailing byte is dropped, since length / 2 rounds down: 5 bytes give 2 characters.
      char[] chars = new char[content.length / 2];
      int i = 0;

      while(i != chars.length) {
         // Masking the low byte with 255 stops its sign spreading into the high byte; the bytes
         // 0x00, 0xE9 give U+00E9.
         chars[i] = (char)(content[2 * i] << 8 | content[2 * i + 1] & 255);
         ++i;
         if(mode != 0) {
            break;
         }
      }

      this.value = new String(chars);
   }

   public String getValue() {
      return this.value;
   }

   public String toString() {
      return this.value;
   }

   public int hashCode() {
      return this.getValue().hashCode();
   }

   protected boolean matches(Asn1Object o) {
      if(!(o instanceof TextValue)) {
         return false;
      } else {
         TextValue other = (TextValue)o;
         return this.getValue().equals(other.getValue());
      }
   }

   void encode(DEROutputStream derOut) throws IOException {
      int mode = Asn1Object.flag;
      char[] chars = this.value.toCharArray();
      byte[] bytes = new byte[chars.length * 2];
      int i = 0;

      while(i != chars.length) {
         // Each char is split into high byte then low byte, the reverse of the constructor's
         // decoding.
         bytes[2 * i] = (byte)(chars[i] >> 8);
         bytes[2 * i + 1] = (byte)chars[i];
         ++i;
         if(mode != 0) {
            break;
         }
      }

      derOut.writeTagged(30, bytes);
   }
}
