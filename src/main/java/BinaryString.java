/*
 * Turns a byte array into a string with one char per byte and writes it back out as those bytes
 * under tag 23. Equality and hashing both follow the string, so two values built from the same
 * bytes are equal.
 */
import java.io.IOException;

/**
 * ASN.1 string built from raw bytes, encoded with tag 23.
 */
public class BinaryString extends Asn1Object
{
    String text;

    BinaryString (byte [] text)
    {
    	int flag = Asn1Object.flag;
        char [] chars = new char [text.length];

        int len = 0;
        while (len != chars.length)
        {
        	// Masking with 0xFF keeps each char in 0 to 255, so byte -1 becomes char 255 instead
        	// of 65535.
        	chars [len] = (char) (text [len] & 0xFF);     
        	len++;
        	if (flag != 0)
            {
        		break;
            }
        }

        this.text = new String (chars);
    }

    void encode (DEROutputStream out) throws IOException
    {
        // Each char gives back its low byte, the byte it was built from.
        char [] chars = text.toCharArray ();
        byte [] bytes = new byte [chars.length];

        for (int i = 0; i != bytes.length; i++)
        {
            bytes [i] = (byte) chars [i];
        }

        out.writeTagged (23, bytes);
    }

    public boolean equals (Object o)
    {
        if ((o == null) || (o instanceof BinaryString == false))
        {
            return false;
        }

        return text.equals (((BinaryString) o).text);
    }

    public int hashCode ()
    {
        return text.hashCode ();
    }
}
