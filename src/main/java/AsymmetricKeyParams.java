/**
 * Cipher parameters holding one boolean passed to the constructor.
 */
public class AsymmetricKeyParams
	implements CipherParams
{
	public static boolean defaultFlag = false;

	boolean value;

	public AsymmetricKeyParams(
		boolean value)
	{
		this.value = value;
	}
}
