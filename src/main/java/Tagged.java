/**
 * Marker interface with no members of its own; everything comes from Digest.
 */
public interface Tagged extends Digest
{
	
}
