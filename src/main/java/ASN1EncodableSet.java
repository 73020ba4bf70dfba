/**
 * Marker for encodable objects that wrap another encodable object.
 */
public interface ASN1EncodableSet
	extends ASN1Encodable
{
}
