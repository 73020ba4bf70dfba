/**
 * Object that can be turned into its primitive form.
 */
public interface ASN1Encodable
{
  
   /**
    * writeObject encodes whatever this returns.
    */
   public Asn1Object toPrimitive();
}
