/**
 * Marker interface with no members of its own; everything comes from ByteStream.
 */
public interface Tagged extends ByteStream
{
	
}
