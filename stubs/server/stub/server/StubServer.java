// Stand-in for the media server the MIDlet talks to: HTTP/1.1 POST on loopback ports, real RSA and AES, state in memory.
/*
 * How the challenge key is found: the challenge payload does not start with the literal that makes
 * the client use RSA, so the client encrypts it with AES under the new 24-byte session key that the
 * payload itself carries. The client makes that key with ByteSource seeded by
 * ("" + System.currentTimeMillis()).getBytes(): state = SHA-1(seed), key = SHA-1(state || 0L)
 * followed by the first 4 bytes of SHA-1(state || 1L). The server re-does this with the JDK's SHA-1
 * for every millisecond seed of the ~60 seconds before the challenge arrived (newest first), keeps
 * a seed whose key decrypts the first block to the payload's opening placeholder, and accepts it
 * when the whole plain text carries that same key's hex as "#0028<hex>#0029" (the hex is
 * BigInteger(key).toString(16), signed, with one '0' put in front of an odd-length non-negative
 * text). A challenge that was RSA-encrypted under the server's key is read with the private key;
 * one that can be read neither way gets the clear status FATL.
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static KeyPair rsa;
    /** Test switches: while set, a challenge reply echoes another challenge than the one sent / finds no key. */
    public static volatile boolean wrongEcho, lostKey;
    /** Test switch: while set, the host:port addresses the server gives name this port (a proxy in front of it). */
    public static volatile int namedPort;
    /** Test switches: a newer client version to offer (the challenge's smv), and a status to answer the challenge with (e.g. CBLK). */
    public static volatile String newestVersion, clientStatus;
    final Store store = new Store();
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

    /** Usage: StubServer [-admin password] [port ...]; ports default to 8081 and 8082. */
    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<Integer>();
        String admin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-admin") || args[i].equals("--admin")) {
                admin = args[++i];
            } else {
                ports.add(Integer.parseInt(args[i]));
            }
        }
        int[] p = new int[ports.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = ports.get(i);
        }
        StubServer s = start(p);
        if (admin != null) {
            s.addAccount("admin", admin, "admin@localhost", "admin");
        }
        System.out.println("stub media server on 127.0.0.1 ports " + s.ports());
        Thread.currentThread().join();
    }

    /** Starts listening on the loopback ports given (8081 and 8082 when none; 0 picks a free one). */
    public static StubServer start(int... ports) throws IOException {
        final StubServer s = new StubServer();
        if (ports.length == 0) {
            ports = new int[] {8081, 8082};
        }
        keys();
        try {
            for (int port : ports) {
                final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                s.listeners.add(ss);
                s.acceptors.add(daemon(new Runnable() {
                    public void run() {
                        s.accept(ss);
                    }
                }));
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** The ports listened on, in the order given. */
    public List<Integer> ports() {
        List<Integer> r = new ArrayList<Integer>();
        for (ServerSocket ss : listeners) {
            r.add(ss.getLocalPort());
        }
        return r;
    }

    public void stop() {
        for (ServerSocket ss : listeners) {
            close(ss);
        }
        // a socket closed under a blocked accept is released when that thread leaves it
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
        }
        synchronized (open) {
            for (Socket c : open) {
                close(c);
            }
            open.clear();
        }
    }

    /** Forgets every account, session, channel, clip and upload. */
    public void reset() {
        store.reset();
    }

    /** Adds an account (role "admin" for an administrator), with its default channel and album. */
    public void addAccount(String user, String password, String email, String role) {
        store.addAccount(user, password, email, role);
    }

    /** Adds a channel (kind "video") or album ("photo") of an account, private when pin isn't null; returns its id. */
    public int addChannel(String owner, String title, String kind, String pin) {
        return store.addChannel(owner, title, kind, pin);
    }

    /** Adds a clip with its bytes to a channel, as a finished upload (private when pin isn't null); returns its id. */
    public int addClip(int channel, String title, String ext, byte[] data, String pin) {
        return store.addClip(channel, title, ext, data, pin);
    }

    /** Seeds a finished clip of the user's: ext 3gp (or another video type) or rev (a container as it is), jpg for a photo. */
    public int addClip(String user, String title, String ext, byte[] data) {
        return store.addClip(user, title, ext, data);
    }

    /** The next clip download's connection drops after this many bytes of media (once). */
    public void cutNextClip(int bytes) {
        synchronized (store) {
            store.cutClip = bytes;
        }
    }

    /** The get-clip requests so far: "offset qualityKey" each. */
    public List<String> clipRequests() {
        synchronized (store) {
            return new ArrayList<String>(store.clipRequests);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket c = ss.accept();
                open.add(c);
                daemon(new Runnable() {
                    public void run() {
                        serve(c);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: any number of requests in a row (the raw-socket transport keeps it open). */
    private void serve(Socket c) {
        try {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.length() == 0) {
                    continue;
                }
                long arrival = System.currentTimeMillis();
                boolean last = line.endsWith("/1.0");
                int length = 0;
                for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
                    String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim().toLowerCase();
                    String value = h.substring(h.indexOf(':') + 1).trim();
                    if (name.equals("content-length")) {
                        length = Integer.parseInt(value);
                    } else if (name.equals("connection")) {
                        last = value.equalsIgnoreCase("close");
                    }
                }
                byte[] body = new byte[length];
                for (int n = 0, r; n < length; n += r) {
                    if ((r = in.read(body, n, length - n)) < 0) {
                        return;
                    }
                }
                byte[] reply;
                int send;
                synchronized (store) {
                    reply = store.handle(body, arrival, namedPort != 0 ? namedPort : c.getLocalPort());
                    send = store.sendOnly < 0 ? reply.length : store.sendOnly;
                    store.sendOnly = -1;
                }
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(reply, 0, send);
                out.flush();
                if (last || send < reply.length) {
                    return;
                }
            }
        } catch (Exception e) {
        } finally {
            open.remove(c);
            close(c);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) {
                return b.length() == 0 ? null : b.toString();
            }
            if (ch != '\r') {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    // ---- crypto ----

    static synchronized KeyPair keys() {
        if (rsa == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                rsa = g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return rsa;
    }

    /** The public key as the client reads it: hex of the X.509 SubjectPublicKeyInfo. */
    static String publicKeyHex() {
        return new BigInteger(1, keys().getPublic().getEncoded()).toString(16);
    }

    /** AES (the key's length picks AES-192 for 24 bytes), ECB, PKCS#7 padding. */
    static byte[] aes(boolean encrypt, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    /** RSA PKCS#1 v1.5, block by block, as the client's BlockPadding writes it; null if it isn't. */
    static byte[] rsaDecrypt(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            int k = (((java.security.interfaces.RSAKey) keys().getPrivate()).getModulus().bitLength() + 7) / 8;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            if (data.length == 0 || data.length % k != 0) {
                return null;
            }
            for (int i = 0; i < data.length; i += k) {
                out.write(c.doFinal(data, i, k));
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** HexCodec.toHex: BigInteger(bytes).toString(16), signed, odd non-negative texts get a '0'. */
    static String hex(byte[] b) {
        String s = new BigInteger(b).toString(16);
        return s.length() % 2 != 0 && !s.startsWith("-") ? "0" + s : s;
    }

    /** The 24-byte key back from its hex (sign-extended to the left). */
    static byte[] unhex(String s) {
        BigInteger v = new BigInteger(s, 16);
        byte[] b = v.toByteArray(), key = new byte[24];
        java.util.Arrays.fill(key, (byte) (v.signum() < 0 ? -1 : 0));
        int n = Math.min(24, b.length);
        System.arraycopy(b, b.length - n, key, 24 - n, n);
        return key;
    }

    /** Finds the session key of an AES challenge by trying the client's clock seeds (see top). */
    static byte[] findKey(byte[] payload, long arrival) {
        if (payload.length < 16 || payload.length % 16 != 0) {
            return null;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
            byte[] key = new byte[24];
            for (long ms = arrival; ms > arrival - 60000; ms--) {
                byte[] state = sha.digest(Long.toString(ms).getBytes("ISO-8859-1"));
                for (int n = 0; n < 2; n++) {
                    sha.update(state);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        sha.update((byte) ((long) n >> shift));
                    }
                    byte[] d = sha.digest();
                    System.arraycopy(d, 0, key, n * 20, n == 0 ? 20 : 4);
                }
                block.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] first = block.doFinal(payload, 0, 16);
                if (first[0] != '#' || first[1] != '0' || first[2] != '0' || first[3] != '2' || first[4] != '1') {
                    continue;
                }
                try {
                    String plain = new String(aes(false, key, payload), "UTF-8");
                    if (plain.contains("#0028" + hex(key) + "#0029")) {
                        return key.clone();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
