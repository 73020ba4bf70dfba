/**
 * Holds one boolean value. defaultFlag is shared by all instances.
 */
public class ASN1Boolean
	implements CipherParams
{
	public static boolean defaultFlag = false;

	boolean value;

	public ASN1Boolean(
		boolean value)
	{
		this.value = value;
	}
}
