/*
 * Holds an ASN.1 BOOLEAN as one raw content byte, written under tag 1 by encode; toString reads
 * any nonzero byte as TRUE, while matches and hashCode compare the raw byte.
 */
import java.io.IOException;

public class BooleanValue extends DerValue {
   byte value;
   public static final BooleanValue FALSE = new BooleanValue(false);
   public static final BooleanValue TRUE = new BooleanValue(true);

   /**
    * Needs at least one content byte; a decoded 0x01 is kept as is, so it stays unequal to TRUE,
    * which holds -1.
    */
   public BooleanValue(byte[] content) {
      this.value = content[0];
   }

   public BooleanValue(boolean state) {
      this.value = state?(byte)-1:0;
   }

   void encode(DEROutputStream derOut) throws IOException {
      byte[] data = new byte[1];
      data[0] = this.value;
      derOut.writeTagged(1, data);
   }

   protected boolean matches(Asn1Object o) {
      return null != o && o instanceof BooleanValue?this.value == ((BooleanValue)o).value:false;
   }

   public int hashCode() {
      return this.value;
   }

   public String toString() {
      return 0 != this.value?"TRUE":"FALSE";
   }
}
