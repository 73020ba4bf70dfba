/**
 * Marker for the ASN.1 string types.
 */
public interface Asn1Text {
}
