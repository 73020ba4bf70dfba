/**
 * When deriving from this interface we need to implement the
 * <code>toPrimitive()</code> method.
 */
public interface ASN1EncodableTagged
	extends ASN1Encodable
{
}
