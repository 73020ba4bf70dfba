/**
 * Block cipher contract: initialise for a direction with parameters, then process byte ranges.
 */
public interface CipherCodec {
   void init(boolean forEncryption, CipherParams params);

   int getInputBlockSize();

   int getOutputBlockSize();

   byte[] process(byte[] input, int offset, int length) throws CodecException;
}
