// Stand-in for the media server the MIDlet talks to: the accounts, sessions, channels, clips and lists it keeps, and its answer to each request.
package stub.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Store {
    /** Placeholders: L(n) is StringTable.lookup(0, n), T(n) is lookup(1, n). */
    static String L(int n) {
        return "#0" + (n + 1000 + "").substring(1);
    }

    static String T(int n) {
        return "#1" + (n + 1000 + "").substring(1);
    }

    private static final Pattern TOKEN = Pattern.compile("#0(\\d{3})");
    private static final Pattern FLAG = Pattern.compile("flag=\"(\\d)");
    private static final int PAGE = 10, THUMBS = 61440;
    /** The album kind of a channel-picker request: ChannelSelectForm.albumTag, lookup(2, 31). */
    private static final String ALBUMS = "#2031";

    static final class Account {
        String name, password, email, role, realm;
        final Set<String> blocked = new HashSet<String>();
        final List<Rec> favorites = new ArrayList<Rec>(), inbox = new ArrayList<Rec>(), shared = new ArrayList<Rec>();
        int videos, photos;

        String contact() {
            return name + "@" + (realm == null ? "local" : realm);
        }

        boolean admin() {
            return "admin".equals(role);
        }
    }

    /** A channel, an album, a section of the root list, or a clip (photo or video). */
    static final class Item {
        int id, channel, flag, feat, views, size, committed;
        boolean chan, def, section, complete;
        String title, desc = "", owner, vis = "pub", pin, kind, ext;
        long created = System.currentTimeMillis();
        byte[] data, thumb;
        final Map<String, Integer> votes = new HashMap<String, Integer>();
        final List<Comment> comments = new ArrayList<Comment>();

        boolean photo() {
            return "photo".equals(kind);
        }
    }

    /** An entry of a favorites, inbox or shared-zone list: the item it points at, and who sent it. */
    static final class Rec {
        int id, item;
        String sender;
    }

    static final class Comment {
        int id;
        String user, text;
        long time = System.currentTimeMillis();
    }

    static final class Session {
        String did;
        byte[] key;
        Account user;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final Map<String, String> queries = new HashMap<String, String>();
    private int ids, dids;

    // the request being answered
    private Session session;
    private Account me;
    private int port;

    Store() {
        reset();
    }

    synchronized void reset() {
        accounts.clear();
        sessions.clear();
        items.clear();
        queries.clear();
        clipRequests.clear();
        ids = 0;
        // the root list's sections: video channels, featured videos, photo albums, featured photos
        section(L(138), "video", false);
        section(L(139), "video", true);
        section(L(136), "photo", false);
        section(L(137), "photo", true);
    }

    private void section(String name, String kind, boolean featured) {
        Item s = add(true, name, "admin", kind);
        s.section = true;
        s.feat = featured ? 1 : 0;
    }

    private Item add(boolean chan, String title, String owner, String kind) {
        Item it = new Item();
        it.id = ++ids;
        it.chan = chan;
        it.title = title;
        it.owner = owner;
        it.kind = kind;
        it.complete = chan;
        items.put(it.id, it);
        return it;
    }

    synchronized Account addAccount(String user, String password, String email, String role) {
        Account a = new Account();
        a.name = user.toLowerCase();
        a.password = password;
        a.email = email;
        a.role = role;
        accounts.put(a.name, a);
        Item v = add(true, a.name + "'s Videos", a.name, "video"), p = add(true, a.name + "'s Photos", a.name, "photo");
        v.def = p.def = true;
        a.videos = v.id;
        a.photos = p.id;
        return a;
    }

    /** A channel or album (kind "video" or "photo") of an account; private when it has a PIN. */
    synchronized int addChannel(String owner, String title, String kind, String pin) {
        Item c = add(true, title, owner.toLowerCase(), kind);
        c.pin = pin;
        c.vis = pin == null ? "pub" : "pri";
        return c.id;
    }

    /** A finished clip in a channel with its bytes, as if uploaded; private when it has a PIN. */
    synchronized int addClip(int channel, String title, String ext, byte[] data, String pin) {
        Item c = items.get(channel);
        Item it = add(false, title, c.owner, ext.startsWith("jp") || ext.equals("png") ? "photo" : "video");
        it.ext = ext;
        it.channel = channel;
        it.data = data;
        it.size = it.committed = data.length;
        it.complete = true;
        it.pin = pin;
        it.vis = pin == null ? c.vis : "pri";
        return it.id;
    }

    /** A finished clip in the owner's default channel (video) or album (photo); ext as an upload names it. */
    synchronized int addClip(String owner, String title, String ext, byte[] data) {
        Account a = accounts.get(owner);
        boolean photo = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png");
        return addClip(photo ? a.photos : a.videos, title, ext, data, null);
    }

    // ---- packets ----

    /** Answers one request body: N(2) P(2) requestId(4) command payload [chunk]. */
    synchronized byte[] handle(byte[] req, long arrival, int localPort) {
        try {
            ByteBuffer b = ByteBuffer.wrap(req);
            int n = b.getShort() & 0xffff, p = b.getShort() & 0xffff, rid = b.getInt();
            String command = new String(req, 8, n, "UTF-8");
            byte[] enc = Arrays.copyOfRange(req, 8 + n, 8 + n + p);
            byte[] chunk = Arrays.copyOfRange(req, 8 + n + p, rid > 0 ? Math.min(req.length, 8 + n + p + rid) : req.length);
            port = localPort;
            if (command.startsWith(L(6))) {
                // login: the server's public key in the clear
                return clear(L(112) + StubServer.publicKeyHex() + L(113));
            }
            Req c = new Req(command);
            String did = c.v(19);
            if (command.contains(L(20))) {
                return challenge(did, enc, arrival);
            }
            session = sessions.get(did);
            if (session == null || session.key == null) {
                return clear("status=\"KXPR\"");
            }
            String plain;
            try {
                plain = new String(StubServer.aes(false, session.key, enc), "UTF-8");
            } catch (Exception e) {
                return clear("status=\"KXPR\"");
            }
            me = session.user;
            return answer(plain, 0, chunk);
        } catch (Exception e) {
            return clear("status=\"FATL\"");
        }
    }

    /** A reply with clear text only (a session status: KXPR when the session key is unknown). */
    private static byte[] clear(String text) {
        byte[] w = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return ByteBuffer.allocate(8 + w.length).putShort((short) w.length).putShort((short) 0).putInt(0).put(w).array();
    }

    /** W(2) H(2) D(4) with no clear text, then the text encrypted under the session key, then binary. */
    private static byte[] reply(String secret, byte[] key, byte[] data) throws Exception {
        byte[] h = StubServer.aes(true, key, secret.getBytes("UTF-8"));
        byte[] d = data == null ? new byte[0] : data;
        return ByteBuffer.allocate(8 + h.length + d.length).putShort((short) 0).putShort((short) h.length).putInt(d.length)
                .put(h).put(d).array();
    }

    private byte[] ok(CharSequence text, byte[] data) throws Exception {
        return reply(text.toString(), session.key, data);
    }

    private byte[] ok(CharSequence text) throws Exception {
        return ok(text, null);
    }

    private byte[] fail(String code, String message) throws Exception {
        return ok(" status=\"" + code + "\" " + L(120) + "=\"" + message + "\"");
    }

    /** A request split on its table-0 placeholders: the value after a placeholder runs to the next. */
    static final class Req {
        final List<Integer> keys = new ArrayList<Integer>();
        final List<String> vals = new ArrayList<String>();

        Req(String s) {
            Matcher m = TOKEN.matcher(s);
            int at = -1;
            while (m.find()) {
                if (at >= 0) {
                    vals.add(s.substring(at, m.start()));
                }
                keys.add(Integer.parseInt(m.group(1)));
                at = m.end();
            }
            if (at >= 0) {
                vals.add(s.substring(at));
            }
        }

        String v(int k) {
            int i = keys.indexOf(k);
            return i < 0 ? null : vals.get(i);
        }

        boolean has(int k) {
            return keys.contains(k);
        }

        int first() {
            return keys.isEmpty() ? -1 : keys.get(0);
        }

        int num(int k) {
            try {
                return Integer.parseInt(v(k).trim());
            } catch (Exception e) {
                return 0;
            }
        }

        List<String> all(int k) {
            List<String> r = new ArrayList<String>();
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i) == k) {
                    r.add(vals.get(i));
                }
            }
            return r;
        }
    }

    // ---- login ----

    private byte[] challenge(String did, byte[] enc, long arrival) throws Exception {
        byte[] key = StubServer.lostKey ? null : StubServer.findKey(enc, arrival);
        String plain = null;
        if (key != null) {
            plain = new String(StubServer.aes(false, key, enc), "UTF-8");
        } else {
            byte[] rsa = StubServer.rsaDecrypt(enc);
            if (rsa != null) {
                plain = new String(rsa, "UTF-8");
                key = StubServer.unhex(new Req(plain).v(28));
            }
        }
        if (key == null || StubServer.clientStatus != null) {
            return clear("status=\"" + (key == null ? "FATL" : StubServer.clientStatus) + "\"");
        }
        Req r = new Req(plain);
        session = did == null || did.length() == 0 ? null : sessions.get(did);
        if (session == null) {
            session = new Session();
            session.did = did;
            while (session.did == null || session.did.length() == 0 || sessions.containsKey(session.did)) {
                session.did = "d" + (++dids);
            }
            sessions.put(session.did, session);
        }
        session.key = key;
        session.user = null;
        StringBuilder t = new StringBuilder(" cc=\"" + r.v(27) + (StubServer.wrongEcho ? "0" : "") + "\" did=\"" + session.did + "\" " + L(142) + "=\"52428800\" "
                + L(143) + "=\"2097152\" " + L(144) + "=\"102400\"");
        if (StubServer.newestVersion != null) {
            t.append(" smv=\"" + StubServer.newestVersion + "\"");
        }
        String user = r.v(24);
        if (user != null) {
            Account a = accounts.get(user.toLowerCase());
            if (a == null || !a.password.equals(r.v(26))) {
                t.append(" status=\"" + (a == null ? "BUID" : "BPASS") + "\"");
            } else {
                a.realm = r.v(25);
                session.user = a;
                t.append(" " + L(155) + "=\"" + a.role + "\" email=\"" + esc(a.email) + "\"");
            }
        }
        return ok(t);
    }

    // ---- requests ----

    private byte[] answer(String plain, int offset, byte[] chunk) throws Exception {
        Req r = new Req(plain);
        switch (r.first()) {
        case 30:
            return ping();
        case 32: {
            String q = queries.get(r.v(32));
            return q == null ? fail("BPAR", "This list is gone, please open it again") : answer(q, Math.max(0, r.num(33)), chunk);
        }
        case 38:
            return favorite(r);
        case 42:
            return clipJob(r);
        case 43:
            return remove(r.num(44));
        case 47:
            return comments(plain, r, offset);
        case 49:
            return block(r);
        case 51:
            return users(r);
        case 53:
            return list(plain, r, offset);
        case 62:
            session.user = null;
            return ok(" done=\"1\"");
        case 69:
            return r.has(70) ? newAccount(r) : signIn(r);
        case 152:
        case 153:
        case 154:
            return accountJob(r);
        case 75:
            return createChannel(r);
        case 81:
            return edit(r);
        case 83:
            return delete(r);
        case 84:
            return share(r);
        case 88:
            return getClip(r);
        case 93:
            return transfer(r);
        case 99:
            return echo(r);
        case 100:
            return chunk(r, chunk);
        default:
            return fail("BPAR", "Unknown request");
        }
    }

    /** The root menu: one entry for this server, which the client opens at once (its listing is the sections). */
    private byte[] ping() throws Exception {
        return ok(" <e n=\"home\" " + T(49) + "=\"chan\" " + L(104) + "=\"127.0.0.1:" + port + "\"/>");
    }

    /** Every L53 listing: the root, an item's children, a user's channels, the personal lists, searches. */
    private byte[] list(String plain, Req r, int offset) throws Exception {
        List<Object> rows = new ArrayList<Object>();
        String extra = "";
        if (r.has(63) || r.has(65) || r.has(66)) {
            if (me == null) {
                return fail("BUID", "Please sign in first");
            }
            rows = live(r.has(63) ? me.favorites : r.has(65) ? me.shared : me.inbox);
            extra = mine(r.has(63) ? "favorites" : r.has(65) ? "shared" : "inbox");
        } else if (r.has(64)) {
            Account a = accounts.get(String.valueOf(r.v(64)).toLowerCase());
            if (a == null) {
                return fail("BUID", "No such user");
            }
            String kind = r.v(67);
            for (Item it : items.values()) {
                if (it.chan && !it.section && a.name.equals(it.owner)
                        && (kind == null || it.kind.equals(kind.equals(ALBUMS) ? "photo" : "video"))) {
                    rows.add(it);
                }
            }
        } else if (r.has(59) || r.has(56)) {
            Item parent = items.get(r.num(r.has(59) ? 59 : 56));
            if (parent == null || !parent.chan) {
                return fail("BCID", "No such channel");
            }
            if (!unlocked(parent, r.v(61))) {
                return fail("BPIN", "Wrong PIN");
            }
            String kinds = r.has(60) ? r.v(60) : r.has(54) ? "rev" : r.has(55) ? "jpg" : null;
            for (Item it : items.values()) {
                boolean in = !parent.section ? !it.chan && it.channel == parent.id
                        : it.kind.equals(parent.kind) && (parent.feat == 1 ? !it.chan && it.feat == 1 : it.chan && !it.section);
                if (in && it.complete && (it.chan || kinds == null || kindOk(kinds, it))) {
                    rows.add(it);
                }
            }
            rows = flagged(plain, rows);
        } else if (r.has(79)) {
            // a category or a search: kinds, bucket, visibility, set name, flag
            String kinds = r.v(79), bucket = r.v(74), vis = r.v(80), set = unesc(r.v(73));
            bucket = bucket == null ? null : bucket.substring(0, bucket.indexOf('"') < 0 ? bucket.length() : bucket.indexOf('"')).trim();
            for (Item it : items.values()) {
                Item c = items.get(it.channel);
                String chanTitle = c == null ? "" : c.title.toLowerCase();
                if (!it.chan && it.complete && kindOk(kinds, it)
                        && (bucket == null || bucket.length() == 0
                            || (it.title + " " + it.desc + " " + chanTitle).toLowerCase().contains(bucket.toLowerCase()))
                        && (vis == null || vis.equals(it.vis))
                        && (set == null || chanTitle.contains(set.toLowerCase()))) {
                    rows.add(it);
                }
            }
            rows = flagged(plain, rows);
            extra = " " + L(125) + "=\"1\"";
        } else {
            for (Item s : items.values()) {
                if (s.section) {
                    rows.add(s);
                }
            }
        }
        return page(plain, rows, offset, extra);
    }

    /** The entries of a personal list whose item still exists. */
    private List<Object> live(List<Rec> recs) {
        List<Object> r = new ArrayList<Object>();
        for (Rec rec : recs) {
            if (items.containsKey(rec.item)) {
                r.add(rec);
            }
        }
        return r;
    }

    /** The kinds asked for: the container's extension for videos, image extensions for photos. */
    private static boolean kindOk(String kinds, Item it) {
        return it.photo() ? kinds.contains(it.ext.equals("jpeg") ? "jpg" : it.ext) : kinds.contains("rev") || kinds.contains(it.ext);
    }

    /** The list attributes of a personal list: its path, and the favorites marker. */
    private static String mine(String name) {
        return " " + L(109) + "=\"/" + name + "\"" + (name.equals("favorites") ? " " + L(123) + "=\"1\"" : "");
    }

    private static List<Object> flagged(String plain, List<Object> rows) {
        Matcher m = FLAG.matcher(plain);
        if (!m.find()) {
            return rows;
        }
        List<Object> r = new ArrayList<Object>();
        for (Object o : rows) {
            Item it = (Item) o;
            if (it.chan || it.flag == Integer.parseInt(m.group(1))) {
                r.add(o);
            }
        }
        return r;
    }

    /** One page of rows (Item, Rec or Comment) with the list attributes and the thumbnails in D. */
    private byte[] page(String plain, List<Object> rows, int offset, String extra) throws Exception {
        String key = "q" + (queries.size() + 1);
        queries.put(key, plain);
        int from = Math.min(offset, rows.size()), to = Math.min(from + PAGE, rows.size());
        StringBuilder t = new StringBuilder(" " + L(128) + "=\"" + key + "\" " + L(129) + "=\"" + PAGE + "\" " + L(130) + "=\""
                + rows.size() + "\" " + L(131) + "=\"" + (me == null ? 0 : me.inbox.size()) + "\"" + extra);
        if (to < rows.size()) {
            t.append(" " + L(140) + "=\"" + L(141) + "\"");
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (Object o : rows.subList(from, to)) {
            if (o instanceof Comment) {
                Comment c = (Comment) o;
                String who = accounts.containsKey(c.user) ? accounts.get(c.user).contact() : c.user;
                t.append(" <" + L(133) + " n=\"" + who + "\" i=\"" + c.id + "\" type=\"cmt\" " + T(49) + "=\"cmt\" " + T(42) + "=\""
                        + esc(c.text) + "\" " + T(44) + "=\"" + who + "\" owner=\"" + who + "\" ct=\"" + date(c.time) + "\"/>");
            } else if (o instanceof Rec) {
                Rec rec = (Rec) o;
                t.append(' ').append(entry(items.get(rec.item), rec.id, rec.sender, blob));
            } else {
                t.append(' ').append(entry((Item) o, ((Item) o).id, null, blob));
            }
        }
        return ok(t, blob.toByteArray());
    }

    /** A list entry; attributes the UI reads under literal names and under placeholders. */
    private String entry(Item it, int rid, String sender, ByteArrayOutputStream blob) {
        String type = it.chan ? "chan" : it.photo() ? it.ext : "rev", path = (it.chan ? "/chan/" : "/clip/") + it.id;
        String owner = accounts.containsKey(it.owner) ? accounts.get(it.owner).contact() : it.owner;
        StringBuilder e = new StringBuilder("<" + L(133));
        a(e, "n", it.title).a(e, "i", rid).a(e, L(37), it.id).a(e, "type", type).a(e, T(49), type);
        a(e, "owner", owner).a(e, T(44), owner).a(e, "vis", it.vis).a(e, T(56), it.vis).a(e, "tag", it.kind).a(e, T(57), it.kind);
        a(e, "url", it.id).a(e, T(48), path).a(e, T(50), it.id).a(e, "ct", date(it.created)).a(e, T(62), date(it.created));
        if (it.chan) {
            a(e, L(36), "chan");
        }
        if (it.section) {
            a(e, L(104), "127.0.0.1:" + port);
        }
        if (it.def) {
            a(e, "def", "1");
        }
        // the client checks a typed PIN against it (ClipBrowserScreen.verifyPin)
        if (it.pin != null) {
            a(e, "pin", it.pin);
        }
        if (me != null && me.admin()) {
            a(e, "ap", "1");
        }
        if (!it.chan) {
            Item c = items.get(it.channel);
            String rating = rating(it);
            a(e, L(109), path).a(e, L(110), "clip" + it.id + (it.photo() ? it.ext.equals("jpeg") ? ".jpeg" : ".jpg" : ".rev")).a(e, "des", it.desc);
            a(e, "chan", c == null ? "" : c.title).a(e, "flag", it.flag).a(e, "feat", it.feat).a(e, "rating", rating).a(e, T(64), rating);
            a(e, "votes", it.votes.size()).a(e, "tv", it.views).a(e, "tc", it.comments.size()).a(e, T(63), it.size).a(e, "len", it.size);
        }
        if (sender != null) {
            a(e, "sndr", sender).a(e, T(58), sender);
        }
        byte[] thumb = blob == null ? null : thumb(it);
        if (thumb != null && blob.size() + thumb.length <= THUMBS && ("pub".equals(it.vis) || mayEdit(it))) {
            a(e, T(60), blob.size()).a(e, T(61), thumb.length);
            blob.write(thumb, 0, thumb.length);
        }
        return e.append("/>").toString();
    }

    private static String rating(Item it) {
        double sum = 0;
        for (int v : it.votes.values()) {
            sum += v;
        }
        return String.format(Locale.US, "%.1f", it.votes.isEmpty() ? 0 : sum / it.votes.size());
    }

    private Store a(StringBuilder e, String name, Object value) {
        e.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
        return this;
    }

    /** A photo's thumbnail: scaled to 64 pixels wide as PNG, or the photo itself when it is small. */
    private static byte[] thumb(Item it) {
        if (it.chan || !it.photo() || !it.complete) {
            return null;
        }
        if (it.thumb == null) {
            it.thumb = image(it.data, 64, "png");
            if (it.thumb == null) {
                it.thumb = it.data.length <= 16384 ? it.data : new byte[0];
            }
        }
        return it.thumb.length == 0 ? null : it.thumb;
    }

    /** The image redrawn at most w pixels wide in the format given (JDK ImageIO), or null. */
    private static byte[] image(byte[] data, int w, String format) {
        try {
            System.setProperty("java.awt.headless", "true");
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            w = Math.min(w, src.getWidth());
            int h = Math.max(1, src.getHeight() * w / src.getWidth());
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(img, format, out) ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- jobs on one clip or entry ----

    /** Adds to the user's favorites and answers the favorites list. */
    private byte[] favorite(Req r) throws Exception {
        Item it = items.get(r.num(39));
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        if (it == null) {
            return fail("BCID", "No such clip");
        }
        boolean known = false;
        for (Rec rec : me.favorites) {
            known |= rec.item == it.id;
        }
        if (!known) {
            me.favorites.add(rec(it.id, null));
        }
        return page(L(53) + PAGE + L(63), live(me.favorites), 0, mine("favorites"));
    }

    private Rec rec(int item, String sender) {
        Rec rec = new Rec();
        rec.id = ++ids;
        rec.item = item;
        rec.sender = sender;
        return rec;
    }

    /** L42 id then: flags and features (admin), accept from the inbox, rate, post a comment. */
    private byte[] clipJob(Req r) throws Exception {
        Item it = items.get(r.num(42));
        int job = r.keys.size() > 1 ? r.keys.get(1) : -1;
        if (it == null) {
            return fail("BCID", "No such clip");
        }
        if (job == 146 || job == 156 || job == 147 || job == 150 || job == 151) {
            if (me == null || !me.admin()) {
                return fail("NPRM", "Only an administrator may do this");
            }
            if (job == 150 || job == 151) {
                it.feat = job == 150 ? 1 : 0;
            } else {
                it.flag = job == 146 ? 1 : job == 156 ? 2 : 0;
            }
            return ok(" done=\"1\"");
        }
        if (job == 41) {
            if (me == null) {
                return fail("BUID", "Please sign in first");
            }
            for (Iterator<Rec> i = me.inbox.iterator(); i.hasNext();) {
                Rec rec = i.next();
                if (rec.item == it.id) {
                    i.remove();
                    me.shared.add(rec);
                    return ok(" done=\"1\"");
                }
            }
            return fail("BPAR", "Not in your inbox");
        }
        if (!unlocked(it, r.v(61))) {
            return fail("BPIN", "Wrong PIN");
        }
        if (job == 45) {
            int v = Math.max(1, Math.min(5, r.num(45)));
            it.votes.put(me != null ? me.name : "#" + session.did, v);
            return ok(" rating=\"" + rating(it) + "\" votes=\"" + it.votes.size() + "\"");
        }
        if (job == 46) {
            if (me == null) {
                return fail("BUID", "Please sign in first");
            }
            Comment c = new Comment();
            c.id = ++ids;
            c.user = me.name;
            c.text = unesc(r.v(46));
            it.comments.add(0, c);
            return ok(" done=\"1\"");
        }
        return fail("BPAR", "Unknown request");
    }

    private byte[] comments(String plain, Req r, int offset) throws Exception {
        Item it = items.get(r.num(47));
        if (it == null) {
            return fail("BCID", "No such clip");
        }
        if (!unlocked(it, r.v(61))) {
            return fail("BPIN", "Wrong PIN");
        }
        return page(plain, new ArrayList<Object>(it.comments), offset, "");
    }

    /** L43 list L44 i: takes entry i off the user's inbox, shared zone or favorites. */
    private byte[] remove(int id) throws Exception {
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        for (List<Rec> l : Arrays.asList(me.inbox, me.shared, me.favorites)) {
            for (Iterator<Rec> i = l.iterator(); i.hasNext();) {
                if (i.next().id == id) {
                    i.remove();
                    return ok(" done=\"1\"");
                }
            }
        }
        return fail("BPAR", "No such entry");
    }

    /** Blocks a sender: its shares are dropped now and refused later; answers the inbox. */
    private byte[] block(Req r) throws Exception {
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        String who = beforeAt(r.v(49)).toLowerCase();
        me.blocked.add(who);
        for (Iterator<Rec> i = me.inbox.iterator(); i.hasNext();) {
            if (beforeAt(i.next().sender).equals(who)) {
                i.remove();
            }
        }
        return page(L(53) + PAGE + L(66), live(me.inbox), 0, mine("inbox"));
    }

    /** L51 names: answers the ones that are registered users, as user@realm in ul. */
    private byte[] users(Req r) throws Exception {
        List<String> names = r.all(52);
        names.add(0, r.v(51));
        StringBuilder ul = new StringBuilder();
        for (String n : names) {
            Account a = accounts.get(beforeAt(n).trim().toLowerCase());
            if (a != null) {
                ul.append(ul.length() == 0 ? "" : ";").append(a.contact());
            }
        }
        return ok(" ul=\"" + ul + "\"");
    }

    // ---- accounts ----

    private byte[] signIn(Req r) throws Exception {
        Account a = accounts.get(String.valueOf(r.v(69)).toLowerCase());
        if (a == null || !a.password.equals(r.v(26))) {
            return fail(a == null ? "BUID" : "BPASS", "User name and password do not match");
        }
        return signedIn(a, r.v(25));
    }

    private byte[] signedIn(Account a, String realm) throws Exception {
        a.realm = realm;
        session.user = a;
        return ok(" " + L(155) + "=\"" + a.role + "\" email=\"" + esc(a.email) + "\"");
    }

    private byte[] newAccount(Req r) throws Exception {
        String name = String.valueOf(r.v(69)).toLowerCase();
        if (accounts.containsKey(name) || name.equals("admin") || name.equals("anonymous")) {
            int n = 1;
            while (accounts.containsKey(name + n)) {
                n++;
            }
            return ok(" status=\"BUID\" hint=\"" + name + n + "@" + r.v(25) + "\" " + L(120) + "=\"User name taken\"");
        }
        return signedIn(addAccount(name, r.v(26), r.v(70), "user"), r.v(25));
    }

    /** Change password or email (signed in), recover a password or a user name (by mail). */
    private byte[] accountJob(Req r) throws Exception {
        if (r.first() == 152) {
            if (me == null) {
                return fail("BUID", "Please sign in first");
            }
            if (r.has(26)) {
                me.password = r.v(26);
            } else {
                me.email = r.v(70);
            }
            return ok(" done=\"1\"");
        }
        for (Account a : accounts.values()) {
            if (r.first() == 153 ? a.name.equals(String.valueOf(r.v(24)).toLowerCase()) : String.valueOf(a.email).equalsIgnoreCase(r.v(70))) {
                return ok(" sent=\"" + esc(a.email) + "\"");
            }
        }
        return fail("BPAR", r.first() == 153 ? "Not a registered user name" : "Not a registered email address");
    }

    // ---- channels and clips ----

    private byte[] createChannel(Req r) throws Exception {
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        String title = unesc(r.v(75));
        for (Item it : items.values()) {
            if (it.chan && me.name.equals(it.owner) && it.title.equalsIgnoreCase(title)) {
                return fail("DUP", "Channel or album already exists");
            }
        }
        Item c = add(true, title, me.name, "photo".equals(r.v(78)) ? "photo" : "video");
        c.vis = r.has(76) ? "pri" : "pub";
        String pin = unesc(r.v(61));
        c.pin = pin == null || pin.trim().length() == 0 ? null : pin.trim();
        return ok(" " + entry(c, c.id, null, null));
    }

    private byte[] edit(Req r) throws Exception {
        Item it = items.get(r.num(81));
        if (it == null || it.section) {
            return fail("BCID", "No such channel or clip");
        }
        if (!mayEdit(it)) {
            return fail("NPRM", "Only the owner may edit this");
        }
        String name = unesc(r.v(82));
        if (name != null && name.trim().length() > 0) {
            it.title = name.trim();
        }
        if (r.has(80)) {
            it.vis = r.v(80);
        }
        if (r.has(61)) {
            it.pin = unesc(r.v(61));
        }
        return ok(" done=\"1\"");
    }

    private byte[] delete(Req r) throws Exception {
        Item it = items.get(r.num(83));
        if (it == null || it.section) {
            return fail("BCID", "No such clip");
        }
        if (!mayEdit(it)) {
            return fail("NPRM", "Only the owner may delete this");
        }
        for (Iterator<Item> i = items.values().iterator(); i.hasNext();) {
            Item x = i.next();
            if (x == it || (it.chan && x.channel == it.id)) {
                i.remove();
            }
        }
        return ok(" done=\"1\"");
    }

    /** Shares an item into each named user's inbox (unless that user blocked the sender). */
    private byte[] share(Req r) throws Exception {
        Item it = items.get(r.num(86));
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        if (it == null) {
            return fail("BCID", "No such clip");
        }
        List<String> names = r.all(52);
        names.add(0, r.v(87));
        StringBuilder ul = new StringBuilder();
        for (String n : names) {
            Account a = accounts.get(beforeAt(n).trim().toLowerCase());
            if (a != null && !a.blocked.contains(me.name)) {
                a.inbox.add(rec(it.id, me.contact()));
                ul.append(ul.length() == 0 ? "" : ";").append(a.contact());
            }
        }
        return ok(" ul=\"" + ul + "\"");
    }

    /** Media bytes the next get-clip reply sends before its connection drops (-1: all); bytes to send of the last reply. */
    int cutClip = -1, sendOnly = -1;
    /** Every get-clip request: its offset and quality key. */
    final List<String> clipRequests = new ArrayList<String>();

    /** The get-clip request: len and cid, then the media from the offset asked (a container for video, JPEG for photos). */
    private byte[] getClip(Req r) throws Exception {
        String path = String.valueOf(r.v(89));
        Item it = items.get(Integer.parseInt("0" + path.substring(path.lastIndexOf('/') + 1).replaceAll("\\D", "")));
        if (it == null || it.chan || !it.complete) {
            return fail("BCID", "No such clip");
        }
        if (!unlocked(it, r.v(61))) {
            return fail("BPIN", "Wrong PIN");
        }
        byte[] file = it.data;
        int head = 0;
        if (it.ext.equals("png")) {
            // photos are served as JPEG, the image type the client's download accepts
            byte[] jpg = image(it.data, Integer.MAX_VALUE, "jpg");
            file = jpg == null ? it.data : jpg;
        } else if (!it.photo()) {
            if ("rev".equals(it.ext)) {
                head = (file[3] == 2 ? 12 : 8) + 8 * (file[3] == 2 ? ByteBuffer.wrap(file, 8, 4).getInt() : file[4]);
            } else {
                // container version 1: magic, 1, one clip, its 3-char type, then its size and offset
                String t = (it.ext + "   ").substring(0, 3);
                file = ByteBuffer.allocate(16 + file.length).put("REV".getBytes("ISO-8859-1")).put((byte) 1).put((byte) 1)
                        .put(t.getBytes("ISO-8859-1")).putInt(it.data.length).putInt(0).put(it.data).array();
                head = 16;
            }
        }
        int offset = Math.max(0, Math.min(r.num(88), file.length));
        if (offset == 0) {
            it.views++;
        }
        int len = file.length - (offset == 0 ? 0 : offset - head);
        // the quality key after L90 is itself a placeholder: L2, L3 or L4
        clipRequests.add(offset + " " + L(r.has(2) ? 2 : r.has(3) ? 3 : 4));
        byte[] reply = ok(" len=\"" + len + "\" cid=\"" + it.id + "\"", Arrays.copyOfRange(file, offset, file.length));
        if (cutClip >= 0) {
            sendOnly = reply.length - (file.length - offset) + cutClip;
            cutClip = -1;
        }
        return reply;
    }

    /** A new upload: L93 title L94 description L95 channel L60 extension [L148 pin | L149] L96 size. */
    private byte[] transfer(Req r) throws Exception {
        if (me == null) {
            return fail("BUID", "Please sign in first");
        }
        String target = String.valueOf(r.v(95)).trim();
        Item c = items.get(target.equals("defvid") ? me.videos : target.equals("defpic") ? me.photos : r.num(95));
        if (c == null || !c.chan || c.section || !mayEdit(c)) {
            return fail("BCID", "No such channel or album");
        }
        String ext = String.valueOf(r.v(60)).trim().toLowerCase();
        boolean photo = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png");
        Item it = add(false, unesc(r.v(93)), me.name, photo ? "photo" : "video");
        it.desc = String.valueOf(unesc(r.v(94)));
        it.ext = ext;
        it.channel = c.id;
        it.vis = r.has(148) ? "pri" : r.has(149) ? "pub" : c.vis;
        it.pin = r.has(148) ? unesc(r.v(148)) : null;
        it.size = r.num(96);
        it.data = new byte[it.size];
        return ok(" url=\"" + it.id + "\" off=\"0\"");
    }

    /** Resume: the bytes held so far; BPAR when the upload is unknown or already complete. */
    private byte[] echo(Req r) throws Exception {
        Item it = items.get(r.num(99));
        if (it == null || it.chan || it.complete) {
            return fail("BPAR", "No upload in progress");
        }
        return ok(" url=\"" + it.id + "\" off=\"" + it.committed + "\"");
    }

    /** L100 offset L89 handle ...: the raw chunk follows the packet; answers off = bytes held. */
    private byte[] chunk(Req r, byte[] data) throws Exception {
        Item it = items.get(r.num(89));
        if (it == null || it.chan || it.complete) {
            return fail("BPAR", "No upload in progress");
        }
        int off = r.num(100);
        if (off <= it.committed) {
            int n = Math.max(0, Math.min(data.length, it.size - off));
            System.arraycopy(data, 0, it.data, off, n);
            it.committed = Math.max(it.committed, off + n);
            if (it.committed >= it.size) {
                it.complete = true;
                it.created = System.currentTimeMillis();
            }
        }
        return ok(" off=\"" + it.committed + "\"");
    }

    // ---- helpers ----

    private boolean mayEdit(Item it) {
        return me != null && (me.name.equals(it.owner) || me.admin());
    }

    /** Public, or the owner's, or the PIN given matches the item's (or its channel's) PIN. */
    private boolean unlocked(Item it, String pin) {
        Item c = items.get(it.channel);
        boolean pri = "pri".equals(it.vis) || (c != null && "pri".equals(c.vis));
        String need = it.pin != null ? it.pin : c != null ? c.pin : null;
        pin = unesc(pin);
        return !pri || mayEdit(it) || need == null || need.equalsIgnoreCase(pin == null ? null : pin.trim());
    }

    private static String beforeAt(String s) {
        s = String.valueOf(s);
        return s.indexOf('@') < 0 ? s : s.substring(0, s.indexOf('@'));
    }

    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unesc(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
