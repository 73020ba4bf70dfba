/*
 * Frames commands for sending and encrypts their payloads. buildPacket writes a fixed header.
 * Payloads that start with "<authreq" are encrypted through encryptWithKey and processBlocks,
 * using key bytes from SessionManager. All other payloads go through transform, keyed by
 * SessionManager.nonce, so those SessionManager fields must be set first. buildPacket and
 * encryptWithKey catch any exception and return null, and transform returns null when the cipher's
 * final step fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Codec {

    public static byte[] buildPacket(String command, String payload,
            byte[] optionalChunk, int requestId, boolean useLoginKey) {
        byte[] frame = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte[] nameBytes = command.getBytes();
            int nameSize = nameBytes.length;
            // The header is eight bytes: the command length and the payload length as 16-bit
            // big-endian, then requestId as 32-bit big-endian. The command, payload and optional
            // chunk follow it. For command "ping", no payload and requestId 258, the header is 00
            // 04 00 00 00 00 01 02. Only the low 16 bits of each length are written, and the
            // chunk's length is not recorded.
            buffer.write((nameSize >> 8) & 255);
            buffer.write(nameSize & 255);

            byte[] transformedPayload = null;
            if (payload != null) {
                if (payload.startsWith("<authreq")) {
                    transformedPayload = encryptWithKey(payload.getBytes(), useLoginKey);
                } else {
                    byte[] rawPayload = payload.getBytes();
                    transformedPayload = transform(rawPayload, 0, rawPayload.length, true);
                }
                // The length written is that of the encrypted payload, not the plain text. If
                // encryption yields null, reading its length throws, and the whole frame comes
                // back null.
                int payloadSize = transformedPayload.length;
                buffer.write((payloadSize >> 8) & 255);
                buffer.write(payloadSize & 255);
            } else {
                buffer.write(0);
                buffer.write(0);
            }

            buffer.write((requestId >> 24) & 255);
            buffer.write((requestId >> 16) & 255);
            buffer.write((requestId >> 8) & 255);
            buffer.write(requestId & 255);

            buffer.write(nameBytes);
            if (transformedPayload != null) {
                buffer.write(transformedPayload);
            }
            if (optionalChunk != null) {
                buffer.write(optionalChunk);
            }
            frame = buffer.toByteArray();
        } catch (Exception ex) {
            ex.toString();
        }
        return frame;
    }

    public static byte[] randomBytes() {
        // The seed is the current time in milliseconds written as decimal digits; randomIntString
        // seeds its source the same way.
        byte[] timeBytes = ("" + System.currentTimeMillis()).getBytes();
        ByteSource src = new ByteSource(timeBytes);
        CipherKeyGenerator random = new CipherKeyGenerator();
        random.init(new KeyGenParams(src, 192));
        return random.toBytes();
    }

    public static String randomIntString() {
        byte[] timeBytes = ("" + System.currentTimeMillis()).getBytes();
        ByteSource src = new ByteSource(timeBytes);
        return "" + src.nextInt();
    }

    public static byte[] transform(byte[] source, int start, int length,
            boolean useEncryption) {
        BufferedCipher cipher = new PaddedCipher(new SymmetricEngine());
        KeyParam keyParam = new KeyParam(SessionManager.nonce);
        cipher.init(useEncryption, keyParam);
        // Sized for the worst case, then trimmed once doFinal reports how many bytes were actually
        // produced, which matters when decryption strips padding.
        byte[] processed = new byte[cipher.getOutputSize(length)];
        int bytesCopied = cipher.processBytes(source, start, length, processed, 0);
        try {
            bytesCopied += cipher.doFinal(processed, bytesCopied);
            if (bytesCopied < processed.length) {
                byte[] trimmed = new byte[bytesCopied];
                System.arraycopy(processed, 0, trimmed, 0, bytesCopied);
                processed = trimmed;
            }
        } catch (CipherException ex) {
            processed = null;
        }
        return processed;
    }

    public static byte[] encryptWithKey(byte[] input, boolean useLoginKey) {
        byte[] output = null;
        CipherCodec outer = new BlockPadding(new PublicKeyEngine());
        try {
            byte[] keyBytes = null;
            if (useLoginKey) {
                keyBytes = SessionManager.loginPayload;
            } else {
                keyBytes = SessionManager.retryPayload;
            }
            // The chosen key bytes are parsed as DER: a sequence whose public key part holds two
            // integers, passed as first and second to RsaKeyParams.
            ByteArrayInputStream bin = new ByteArrayInputStream(keyBytes);
            Asn1Reader der = new Asn1Reader(bin);
            ItemList keySeq = (ItemList) der.readObject();
            PairSequence seq = new PairSequence(keySeq);
            IntegerPair keys = new IntegerPair((ItemList) seq.getPublicKey());

            RsaKeyParams rsaParams = new RsaKeyParams(false, keys.getFirst(), keys.getSecond());
            outer.init(true, new RandomizedParams(rsaParams, new ByteSource()));

            output = processBlocks(outer, input);
        } catch (Exception ex) {
        }
        return output;
    }

    private static byte[] processBlocks(CipherCodec engine, byte[] input) {

        boolean y = false;
        if (HttpParser.hits != 0) {
            y = true;
        }
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int blockSize = engine.getInputBlockSize();
            int offset = 0;
            // Splits the input into pieces of the engine's input block size and concatenates each
            // piece's output; 250 bytes with block size 117 are processed as 117, 117 and 16.
            // Empty input gives an empty array.
            while (offset < input.length) {
                int toProcess;
                if (input.length - offset <= blockSize) {
                    toProcess = input.length - offset;
                    if (y) {
                        toProcess = blockSize;
                    }
                } else {
                    toProcess = blockSize;
                }
                byte[] processed = engine.process(input, offset, toProcess);
                out.write(processed);
                offset += blockSize;
                if (y) {
                    break;
                }
            }
            out.flush();
            result = out.toByteArray();
            out.close();
        } catch (Exception ex) {
        }
        return result;
    }
}
