/**
 * Accepts a typed value, or a typed key and value pair.
 */
public interface ValueEncoder
{

    void putValue(int type, Object value);

    void putPair(int type, Object key, Object value);
}
