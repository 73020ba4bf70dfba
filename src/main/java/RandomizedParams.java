/**
 * Parameters paired with the byte source a padding draws its random bytes from.
 */
public class RandomizedParams implements Asn1Marker {
    private Asn1Marker parameters;
    private ByteSource random;

    public RandomizedParams(Asn1Marker parameters, ByteSource random) {
        this.parameters = parameters;
        this.random = random;
    }

    public Asn1Marker getParameters() {
        return parameters;
    }

    public ByteSource getRandom() {
        return random;
    }
}
