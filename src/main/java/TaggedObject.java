/*
 * Base for a value marked with a context tag number around one encodable object. Equality compares
 * the tag number, the constructed and definite flags and the primitive forms of the wrapped
 * objects; the byte encoding is left to subclasses through encode.
 */
import java.io.IOException;

/**
 * DER TaggedObject - in ASN1 notation this is any object preceded by
 * a [n] where n is some number.
 */
public abstract class TaggedObject
    extends DerValue
    implements ASN1EncodableSet
{
    int         tagNumber;
    boolean     constructed = false;
    boolean     definite = true;
    ASN1Encodable  object = null;

    public TaggedObject(
    int tagNumber,
    ASN1Encodable obj)
    {
        // This constructor always gives a definite tag; constructed stays false in both
        // constructors.
        this.definite = true;
        this.tagNumber = tagNumber;
        this.object = obj;
    }

    public TaggedObject(boolean     definite,
    int         tagNumber,
    ASN1Encodable  object)
    {
        // For a ChoiceMarker object the definite argument is used only when Asn1Object.flag is
        // nonzero; otherwise the tag is definite.
        if (object instanceof ChoiceMarker)
        {
            this.definite = true;
 
            if (Asn1Object.flag != 0)
                this.definite = definite;
        }
        else
        {
            this.definite = definite;
        }

        this.tagNumber = tagNumber;
        this.object = object;

    }


    boolean matches(
        Asn1Object obj)
    {
        if (!(obj instanceof TaggedObject))
        {
            return false;
        }

        TaggedObject           other = (TaggedObject) obj;

        if (tagNumber != other.tagNumber
            || constructed != other.constructed
            || definite != other.definite)
        {
            return false;
        }

        if (object == null)
        {
            if (other.object != null)
            {
                return false;
            }
        }
        else if (other.object == null || !object.toPrimitive().equals(other.object.toPrimitive()))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        int code = tagNumber;

        if (object != null)
        {
            code ^= object.hashCode();
        }

        return code;
    }  


    public Asn1Object getPrimitive()
    {
        if (object != null)
        {
            return object.toPrimitive();
        }

        return null;
    }

    abstract void encode(DEROutputStream out) throws IOException;

    public String toString()
    {
        // Example: tag 3 around an object printing as X gives "[3]X", and with no object it gives
        // "[3]null".
        return "[" + tagNumber +"]" + object;
    }
}
