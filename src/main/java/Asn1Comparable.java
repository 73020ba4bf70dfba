/**
 * Declares no members, so implementing it only adds this type.
 */
public interface Asn1Comparable {
}
