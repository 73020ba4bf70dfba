/**
 * Parameters paired with the byte source a padding draws its random bytes from.
 */
public class RandomizedParams implements CipherParams {
    private CipherParams parameters;
    private ByteSource random;

    public RandomizedParams(CipherParams parameters, ByteSource random) {
        this.parameters = parameters;
        this.random = random;
    }

    public CipherParams getParameters() {
        return parameters;
    }

    public ByteSource getRandom() {
        return random;
    }
}
