/*
 * Checks the app's packet building and reply parsing against JDK implementations: a sign-in packet
 * is RSA-decrypted with the JDK's private key, the symmetric transform is compared with JDK AES,
 * and corrupt padding must give null. Further tests pin the clock-seeded SHA-1 random bytes,
 * unsigned header lengths, DER string encoding, reply text splitting and unescaping, and the
 * clearing of a stored length when a reply has none. The tests set static fields of
 * SessionManager, HttpParser and NetworkConnection directly, so each one sets whatever it reads
 * first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The packet codec through Codec and HttpParser, checked against the JDK's own ciphers. */
public class CodecTest {

    /**
     * A 24-byte AES-192 key from an arithmetic series: key(3) begins 3, 40, 77.
     */
    private static byte[] key(int first) {
        byte[] k = new byte[24];
        for (int i = 0; i < k.length; i++) k[i] = (byte) (first + 37 * i);
        return k;
    }

    @Test
    public void authreqPacketDecryptsWithJdkRsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        java.security.KeyPair pair = gen.generateKeyPair();
        // as SessionManager stores the server's key: hex of the SubjectPublicKeyInfo
        SessionManager.loginPayload = HexCodec.fromHex(HexCodec.toHex(pair.getPublic().getEncoded()));
        StringBuffer text = new StringBuffer("<authreq ");
        while (text.length() < 300) text.append("#0028").append(text.length());

        // The text grows to at least 300 bytes; the packet header holds the name size and then the
        // body size, each as two big-endian bytes.
        byte[] packet = Codec.buildPacket("#0017", text.toString(), null, 5, true);
        int nameSize = ((packet[0] & 255) << 8) | (packet[1] & 255);
        int size = ((packet[2] & 255) << 8) | (packet[3] & 255);
        // Header of 8 bytes, then the name, then the body; with a 1024-bit key each RSA block is
        // 128 bytes and PKCS#1 padding leaves at most 117 bytes of text in each, so about 300
        // bytes need three blocks.
        assertEquals(8 + nameSize + size, packet.length);
        assertEquals(3 * 128, size);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Decrypts block by block from the end of the name and joins the pieces back into the
        // text.
        for (int off = 8 + nameSize; off < packet.length; off += 128) plain.write(rsa.doFinal(packet, off, 128));
        assertEquals(text.toString(), plain.toString());
    }

    @Test
    public void transformMatchesJdkAesAndDecryptsBack() throws Exception {
        SessionManager.nonce = key(3);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SessionManager.nonce, "AES"));
        // Lengths 0, 11, 22 and 33 cover empty input, less than a block and more than two blocks;
        // PKCS5 pads them to 16, 16, 32 and 48 bytes.
        for (int len = 0; len <= 33; len += 11) {
            byte[] plain = new byte[len];
            Arrays.fill(plain, (byte) (0x41 + len));
            byte[] sealed = Codec.transform(plain, 0, len, true);
            assertArrayEquals(aes.doFinal(plain), sealed);

            // The reply copy starts 4 bytes in, so decryption has to honour the offset.
            byte[] reply = new byte[4 + sealed.length];
            System.arraycopy(sealed, 0, reply, 4, sealed.length);
            byte[] opened = Codec.transform(reply, 4, sealed.length, false);
            assertArrayEquals(plain, opened);
        }
    }

    @Test
    public void corruptPaddingIsRefused() throws Exception {
        SessionManager.nonce = key(9);
        Cipher raw = Cipher.getInstance("AES/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SessionManager.nonce, "AES"));
        // Two blocks of 3s with byte 29 set to 2: the last byte claims three pad bytes of value 3,
        // but one of them is 2, so the input is refused.
        byte[] block = new byte[32];
        Arrays.fill(block, (byte) 3);
        block[29] = 2;
        assertNull(Codec.transform(raw.doFinal(block), 0, 32, false));
        // A last byte of 17 claims more padding than a block holds, and 0 claims none; both are
        // refused.
        block[31] = 17;
        assertNull(Codec.transform(raw.doFinal(block), 0, 32, false));
        block[31] = 0;
        assertNull(Codec.transform(raw.doFinal(block), 0, 32, false));
    }

    @Test
    public void randomBytesAreTheClockSeededSha1Chain() throws Exception {
        long before = System.currentTimeMillis();
        byte[] got = Codec.randomBytes();
        long after = System.currentTimeMillis();
        boolean found = false;
        // Tries each millisecond between the two clock reads, since the seed is the clock's
        // decimal text: the state is its SHA-1, each output block is SHA-1 of the state and an
        // 8-byte big-endian counter, 0 then 1, and the result is cut to 24 bytes.
        for (long t = before; t <= after && !found; t++) {
            byte[] state = MessageDigest.getInstance("SHA-1").digest(("" + t).getBytes());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (long counter = 0; counter < 2; counter++) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(state);
                for (int shift = 56; shift >= 0; shift -= 8) md.update((byte) (counter >> shift));
                out.write(md.digest());
            }
            found = Arrays.equals(Arrays.copyOf(out.toByteArray(), 24), got);
        }
        assertTrue(found);
    }

    @Test
    public void replyHeaderBytesAbove0x7fReadUnsigned() {
        // 0x03 followed by 0xA0 gives 0x3A0 only when the second byte is read unsigned;
        // parseHeader answers true for this header and false for the next.
        assertTrue(HttpParser.parseHeader(new byte[] {0x03, (byte) 0xA0, 0x70, (byte) 0x90, 0, 0, 1, 0}));
        assertEquals(0x3A0, HttpParser.textLength);
        assertEquals(0x7090, HttpParser.encryptedLength);
        assertFalse(HttpParser.parseHeader(new byte[] {0x00, (byte) 0x90, (byte) 0x80, 0x00, 0, 0, 0, 4}));
        assertEquals(0x90, HttpParser.textLength);
        assertEquals(0x8000, HttpParser.encryptedLength);
    }

    @Test
    public void binaryStringWritesTheBytesItWasBuiltFrom() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BinaryString(new byte[] {'a', (byte) 0xE9, (byte) 0x80}).encode(new DEROutputStream(out));
        // Tag 23 and length 3 come before the three bytes, which are written unchanged even above
        // 0x7f.
        assertArrayEquals(new byte[] {23, 3, 'a', (byte) 0xE9, (byte) 0x80}, out.toByteArray());
    }

    @Test
    public void replyTextSplitsAndUnescapes() {
        java.util.Vector pieces = new java.util.Vector();
        // A trailing separator leaves no empty piece, and a lone & stays as it is while &lt;
        // becomes <.
        assertTrue(HttpParser.splitInto("travel;", ";", pieces));
        assertEquals(Arrays.asList("travel"), pieces);
        assertEquals("R&<D", HttpParser.unescapeXml("R&&lt;D"));
    }

    @Test
    public void replyWithoutLengthLeavesNoStaleLength() throws Exception {
        HttpParser.contentLength = 500;
        NetworkConnection.httpMode = true;
        // A proxy connection whose openInputStream gives an empty stream and whose other methods
        // all answer null.
        NetworkConnection.connection = (javax.microedition.io.StreamConnection) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {javax.microedition.io.HttpConnection.class},
                (proxy, method, args) -> method.getName().equals("openInputStream") ? new java.io.ByteArrayInputStream(new byte[0]) : null);
        assertNotNull(NetworkConnection.getInputStream());
        NetworkConnection.disconnect();
        // disconnect resets contentLength from 500 to 0.
        assertEquals(0, HttpParser.contentLength);
        HttpParser.contentLength = 500;
        HttpParser.resetLine();
        for (byte b : "HTTP/1.1 200 OK\r\n\r\n".getBytes()) HttpParser.readLineChar(b);
        assertEquals(200, HttpParser.statusCode);
        // A status line and blank line with no Content-Length header set statusCode to 200 and
        // also leave contentLength at 0.
        assertEquals(0, HttpParser.contentLength);
    }
}
