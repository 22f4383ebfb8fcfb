/*
 * TunnelServer: a stand-in for quarivia's tunnel server (transports 3, 4 and 5) and for the HTTP
 * proxy of transport 5, written from the phone's side of the protocol (PhoneCore's tunnel members
 * and TlsTransport's receive loop). One program:
 *
 *   java stubs/TunnelServer.java <tlsPort> <sipHost:sipPort> [keystore] [option=value ...]
 *
 * It accepts TLS on tlsPort (0: a free port; it prints "listening on port N") with the key in
 * keystore (PKCS12, password "changeit" unless storepass=...). A keystore file that does not exist
 * is made first with keytool (self-signed, CN and SAN 127.0.0.1); without one, in a temporary folder.
 * On each connection:
 * - An HTTP CONNECT request first (transport 5) is answered "HTTP/1.1 200 Connection established"
 *   and the connection goes on as a tunnel to this server. With basic=user:password (or
 *   digest=user:password) a CONNECT without those credentials gets 407 with Proxy-Authenticate
 *   (Basic, or Digest with qop=auth) and the connection is closed.
 * - The phone's handshake (8 bytes: its key, "QVT1", type, flags, the key's complement) is
 *   answered with this server's own, with a random key of its own. What the phone writes after
 *   its handshake is un-xored with the phone's key, what this server writes is xored with its own.
 *   Without a handshake (transport 3, or xorMode 0) both directions are plain.
 * - Frames "Da6A" payload "Da6A" are taken apart. SIP goes to sipHost:sipPort over UDP from a
 *   socket of the connection's own, and what comes to that socket goes back down the connection.
 *   Rewritten, because the far side must reach the phone through this server: the Contact (to that
 *   socket; the other way back in what goes to the phone) and the audio address of the phone's SDP
 *   (to a media relay socket of the call; Content-Length follows). "CC:media <Call-ID>" makes the
 *   connection that call's media connection: its 'g' frames (RTP) go from the relay socket to the
 *   peer's media address (from the peer's SDP, then wherever the peer's RTP comes from), and the
 *   RTP that comes to the relay socket goes down that connection as 'g' frames.
 * - Every keepalive=S seconds (default 25) "Da6A \r\nDa6A" goes down each tunnel alone; the
 *   phone's answer "  \r\n" is logged.
 * - split=N writes each SIP frame in two writes, the first of N bytes (a frame across two reads).
 * It logs to stdout: connections, CONNECT requests, handshakes and keys, the first line of each
 * framed SIP message, and media (the first packet each way, then every 250th).
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TunnelServer {
    static final byte[] MAGIC = { 'Q', 'V', 'T', '1' };
    static final int HANDSHAKE_LEN = 8;
    static final byte[] MARKER = { 'D', 'a', '6', 'A' };
    static final int END = ('D' << 24) | ('a' << 16) | ('6' << 8) | 'A';
    static final byte[] KEEPALIVE = "Da6A \r\nDa6A".getBytes(StandardCharsets.ISO_8859_1);

    static InetSocketAddress sipServer;
    static String basicAuth = "";   // user:password
    static String digestAuth = "";  // user:password
    static int split = 0;
    static int keepaliveSeconds = 25;
    static final SecureRandom random = new SecureRandom();
    static final AtomicInteger connections = new AtomicInteger();
    static final List<Conn> open = new ArrayList<Conn>();
    static final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    static final Map<String, Boolean> nonces = new ConcurrentHashMap<String, Boolean>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/TunnelServer.java <tlsPort> <sipHost:sipPort> [keystore] [basic=user:password|digest=user:password] [split=N] [keepalive=S] [storepass=P]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int colon = args[1].lastIndexOf(':');
        sipServer = new InetSocketAddress(InetAddress.getByName(args[1].substring(0, colon)), Integer.parseInt(args[1].substring(colon + 1)));
        String keystore = "";
        String storepass = "changeit";
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("basic=")) {
                basicAuth = a.substring(6);
            } else if (a.startsWith("digest=")) {
                digestAuth = a.substring(7);
            } else if (a.startsWith("split=")) {
                split = Integer.parseInt(a.substring(6));
            } else if (a.startsWith("keepalive=")) {
                keepaliveSeconds = Integer.parseInt(a.substring(10));
            } else if (a.startsWith("storepass=")) {
                storepass = a.substring(10);
            } else {
                keystore = a;
            }
        }
        File store = keystore.length() > 0 ? new File(keystore) : new File(Files.createTempDirectory("tunnelserver").toFile(), "tunnel.p12");
        if (!store.exists()) {
            makeKeystore(store, storepass);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storepass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50);
        log("listening on port " + server.getLocalPort() + " (TLS, keystore " + store + "), relaying SIP to "
                + sipServer.getAddress().getHostAddress() + ":" + sipServer.getPort()
                + (basicAuth.length() > 0 ? ", CONNECT needs Basic credentials" : digestAuth.length() > 0 ? ", CONNECT needs Digest credentials" : "")
                + (split > 0 ? ", SIP frames split after " + split + " bytes" : "") + ", keepalive every " + keepaliveSeconds + " s");
        Thread keepalive = new Thread(TunnelServer::keepaliveLoop, "keepalive");
        keepalive.setDaemon(true);
        keepalive.start();
        while (true) {
            Socket s = server.accept();
            Conn c = new Conn(connections.incrementAndGet(), s);
            Thread t = new Thread(c, "conn " + c.id);
            t.setDaemon(true);
            t.start();
        }
    }

    static void makeKeystore(File store, String pass) throws Exception {
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "tunnel", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass, "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        log("made a self-signed keystore " + store);
    }

    static synchronized void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
        System.out.flush();
    }

    static void keepaliveLoop() {
        while (true) {
            try {
                Thread.sleep(keepaliveSeconds * 1000L);
                List<Conn> now;
                synchronized (open) {
                    now = new ArrayList<Conn>(open);
                }
                for (Conn c : now) {
                    if (c.tunnelUp) {
                        c.write(KEEPALIVE, 0, KEEPALIVE.length, true);
                        log("conn " + c.id + ": keepalive sent");
                    }
                }
            } catch (Throwable e) {
                // next round
            }
        }
    }

    static String firstLine(String s) {
        int e = s.indexOf('\r');
        return e < 0 ? s : s.substring(0, e);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The local address that reaches addr. */
    static String localAddressTowards(InetAddress addr) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(addr, 9);
            InetAddress a = s.getLocalAddress();
            if (a != null && !a.isAnyLocalAddress()) {
                return a.getHostAddress();
            }
        } catch (Throwable e) {
            // below
        }
        return "127.0.0.1";
    }

    /** A call's media relay: a UDP socket towards the peer, and the phone's media connection. */
    static final class Call {
        final String callId;
        final DatagramSocket relay;
        final String host;
        volatile InetSocketAddress peer;
        volatile Conn media;
        int up = 0, down = 0, dropped = 0;

        Call(String callId) throws Exception {
            this.callId = callId;
            relay = new DatagramSocket(0);
            host = localAddressTowards(sipServer.getAddress());
            Thread t = new Thread(this::receive, "relay " + callId);
            t.setDaemon(true);
            t.start();
            log("call " + callId + ": media relay on " + host + ":" + relay.getLocalPort());
        }

        void receive() {
            byte[] buf = new byte[4096];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            while (!relay.isClosed()) {
                try {
                    p.setLength(buf.length);
                    relay.receive(p);
                    InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                    if (!from.equals(peer)) {
                        log("call " + callId + ": peer media now at " + from.getAddress().getHostAddress() + ":" + from.getPort());
                        peer = from;
                    }
                    Conn c = media;
                    if (c == null) {
                        dropped++;
                        continue;
                    }
                    byte[] f = new byte[1 + p.getLength()];
                    f[0] = 'g';
                    System.arraycopy(buf, 0, f, 1, p.getLength());
                    c.sendFrame(f, false);
                    if (down++ % 250 == 0) {
                        log("call " + callId + ": rtp peer -> phone (conn " + c.id + "), " + down + " packets, framed 'g' + " + p.getLength() + " bytes");
                    }
                } catch (Throwable e) {
                    if (!relay.isClosed()) {
                        log("call " + callId + ": relay " + e);
                    }
                }
            }
        }

        void fromPhone(byte[] rtp, int off, int len) throws Exception {
            InetSocketAddress to = peer;
            if (to == null) {
                dropped++;
                return;
            }
            relay.send(new DatagramPacket(rtp, off, len, to));
            if (up++ % 250 == 0) {
                log("call " + callId + ": rtp phone -> peer " + to.getAddress().getHostAddress() + ":" + to.getPort() + ", " + up + " packets");
            }
        }

        void close() {
            relay.close();
            log("call " + callId + ": closed (rtp phone -> peer " + up + ", peer -> phone " + down + ", dropped " + dropped + ")");
        }
    }

    /** One TLS connection from a phone. */
    static final class Conn implements Runnable {
        final int id;
        final Socket socket;
        OutputStream out;
        /** The phone's key (un-xors what it writes), and ours (xors what we write); 0: plain. */
        byte inKey = 0, outKey = 0;
        volatile boolean tunnelUp = false;
        boolean handshakeSent = false;
        boolean loggedWire = false;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        /** The last four bytes of the frame so far (its end marker when they are "Da6A"). */
        int tail = 0;
        DatagramSocket udp;
        String udpHostPort = "";
        volatile String phoneContact = "";
        Call mediaOf = null;
        final List<Call> callsMade = new ArrayList<Call>();

        Conn(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        public void run() {
            log("conn " + id + ": from " + socket.getRemoteSocketAddress());
            synchronized (open) {
                open.add(this);
            }
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                byte[] buf = new byte[16384];
                byte[] pending = new byte[0];
                boolean first = true;
                int n;
                while ((n = in.read(buf)) > 0) {
                    byte[] all = new byte[pending.length + n];
                    System.arraycopy(pending, 0, all, 0, pending.length);
                    System.arraycopy(buf, 0, all, pending.length, n);
                    if (first) {
                        String head = new String(all, 0, Math.min(all.length, 8), StandardCharsets.ISO_8859_1);
                        if ("CONNECT ".startsWith(head) && all.length < 8) {
                            pending = all;
                            continue;
                        }
                        if (head.equals("CONNECT ")) {
                            int end = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                            if (end < 0) {
                                pending = all;
                                continue;
                            }
                            if (!connect(new String(all, 0, end, StandardCharsets.ISO_8859_1))) {
                                return;
                            }
                            all = java.util.Arrays.copyOfRange(all, end + 4, all.length);
                        }
                        first = false;
                    }
                    pending = take(all);
                }
            } catch (Throwable e) {
                log("conn " + id + ": " + e);
            } finally {
                synchronized (open) {
                    open.remove(this);
                }
                if (udp != null) {
                    udp.close();
                }
                synchronized (callsMade) {
                    for (Call c : callsMade) {
                        calls.remove(c.callId);
                        c.close();
                    }
                }
                if (mediaOf != null && mediaOf.media == this) {
                    mediaOf.media = null;
                    log("conn " + id + ": media of call " + mediaOf.callId + " ends: rtp phone -> peer " + mediaOf.up + ", peer -> phone " + mediaOf.down + " packets");
                }
                log("conn " + id + ": closed");
            }
        }

        /** Answers the HTTP CONNECT request; false when it was refused (the connection closes). */
        boolean connect(String request) throws Exception {
            String target = request.split("\\s+")[1];
            String auth = "";
            for (String line : request.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("proxy-authorization:")) {
                    auth = line.substring(20).trim();
                }
            }
            String challenge = "";
            if (basicAuth.length() > 0) {
                String want = "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8));
                if (!auth.equals(want)) {
                    challenge = "Basic realm=\"quarivia tunnel\"";
                }
            } else if (digestAuth.length() > 0 && !digestOk(auth, target)) {
                String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                nonces.put(nonce, true);
                challenge = "Digest realm=\"quarivia tunnel\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5";
            }
            if (challenge.length() > 0) {
                log("conn " + id + ": CONNECT " + target + (auth.length() > 0 ? " with wrong credentials (" + auth.split(" ")[0] + ")" : " without credentials") + " -> 407");
                write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1), false);
                Thread.sleep(200);
                return false;
            }
            log("conn " + id + ": CONNECT " + target + (auth.length() > 0 ? " with " + auth.split(" ")[0] + " credentials" : "") + " -> 200, the tunnel is served here");
            write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), false);
            return true;
        }

        /** A Digest Proxy-Authorization (RFC 7616, MD5, qop=auth or none) for user:password in digestAuth and uri target. */
        boolean digestOk(String auth, String target) throws Exception {
            if (!auth.regionMatches(true, 0, "Digest ", 0, 7)) {
                return false;
            }
            Map<String, String> p = new HashMap<String, String>();
            Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
            while (m.find()) {
                p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
            }
            String user = digestAuth.substring(0, digestAuth.indexOf(':'));
            String pass = digestAuth.substring(digestAuth.indexOf(':') + 1);
            String nonce = p.getOrDefault("nonce", "");
            if (!user.equals(p.get("username")) || nonces.get(nonce) == null || !target.equals(p.get("uri"))) {
                return false;
            }
            String ha1 = md5(user + ":" + p.getOrDefault("realm", "") + ":" + pass);
            String ha2 = md5("CONNECT:" + p.get("uri"));
            String want = "auth".equals(p.get("qop"))
                    ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + ha2);
            return want.equals(p.get("response"));
        }

        /** Takes what the phone wrote; returns the bytes kept for the next read. */
        byte[] take(byte[] b) throws Exception {
            int i = 0;
            while (i < b.length) {
                if (inFrame) {
                    int c = (b[i] ^ inKey) & 0xff;
                    frame.write(c);
                    tail = (tail << 8) | c;
                    i++;
                    if (tail == END && frame.size() >= 4) {
                        byte[] f = frame.toByteArray();
                        inFrame = false;
                        frame.reset();
                        payload(f, f.length - 4);
                    } else if (frame.size() > 65536) {
                        log("conn " + id + ": no end marker in 64 KB, dropped");
                        inFrame = false;
                        frame.reset();
                    }
                    continue;
                }
                int left = b.length - i;
                // between frames: a handshake or a keepalive answer (both plain), or a frame's marker
                if (left < 2) {
                    break;
                }
                if (b[i] == '\r' && b[i + 1] == '\n') {
                    log("conn " + id + ": keepalive answered (CRLF)");
                    i += 2;
                    continue;
                }
                if (left < 4) {
                    break;
                }
                if (b[i] == ' ' && b[i + 1] == ' ' && b[i + 2] == '\r' && b[i + 3] == '\n') {
                    log("conn " + id + ": keepalive answered");
                    i += 4;
                    continue;
                }
                if ((byte) (b[i] ^ inKey) == 'D' && (byte) (b[i + 1] ^ inKey) == 'a' && (byte) (b[i + 2] ^ inKey) == '6' && (byte) (b[i + 3] ^ inKey) == 'A') {
                    if (!loggedWire) {
                        loggedWire = true;
                        log("conn " + id + ": first frame on the wire starts " + String.format("%02x %02x %02x %02x", b[i], b[i + 1], b[i + 2], b[i + 3])
                                + (inKey != 0 ? " (\"Da6A\" xored with " + inKey + ")" : " (plain)"));
                        if (!tunnelUp) {
                            log("conn " + id + ": no handshake: plain frames both ways (transport 3 or xormode 0)");
                            tunnelUp = true;
                        }
                    }
                    inFrame = true;
                    tail = 0;
                    i += 4;
                    continue;
                }
                if (left < 5) {
                    break;
                }
                if (b[i + 1] == MAGIC[0] && b[i + 2] == MAGIC[1] && b[i + 3] == MAGIC[2] && b[i + 4] == MAGIC[3]) {
                    if (left < HANDSHAKE_LEN) {
                        break;
                    }
                    handshake(b, i);
                    i += HANDSHAKE_LEN;
                    continue;
                }
                log("conn " + id + ": skipping a byte between frames (" + (b[i] & 0xff) + ")");
                i++;
            }
            return java.util.Arrays.copyOfRange(b, i, b.length);
        }

        void handshake(byte[] b, int i) throws Exception {
            int type = b[i + 5];
            if (b[i + 7] != (byte) ~b[i] || type < 1 || type > 3) {
                log("conn " + id + ": bad handshake");
                return;
            }
            byte key = type == 3 ? (byte) (b[i] + 7) : b[i];
            boolean xor = (b[i + 6] & 1) != 0;
            if (handshakeSent) {
                log("conn " + id + ": handshake again from the phone, key " + key);
                return;
            }
            inKey = xor ? key : 0;
            log("conn " + id + ": handshake from the phone: key " + key + " (type " + type + ", " + (xor ? "xored" : "plain") + ")");
            byte mine;
            do {
                mine = (byte) (1 + random.nextInt(127));
            } while (mine == key);
            byte[] hs = new byte[HANDSHAKE_LEN];
            hs[0] = mine;
            System.arraycopy(MAGIC, 0, hs, 1, 4);
            hs[5] = 2;
            hs[6] = 1;
            hs[7] = (byte) ~mine;
            write(hs, false);
            outKey = mine;
            handshakeSent = true;
            tunnelUp = true;
            log("conn " + id + ": handshake sent: key " + mine);
        }

        /** One frame's payload f[0..n) from the phone. */
        void payload(byte[] f, int n) throws Exception {
            if (n < 1) {
                return;
            }
            if (f[0] == 'g') {
                if (mediaOf != null) {
                    mediaOf.fromPhone(f, 1, n - 1);
                }
                return;
            }
            String text = new String(f, 0, n, StandardCharsets.UTF_8);
            if (text.startsWith("CC:")) {
                String[] w = text.substring(3).trim().split("\\s+", 2);
                if (w.length == 2 && w[0].equals("media")) {
                    Call c = calls.get(w[1].trim());
                    if (c == null) {
                        log("conn " + id + ": media connection for an unknown call " + w[1]);
                    } else {
                        mediaOf = c;
                        c.media = this;
                        log("conn " + id + ": media connection of call " + c.callId);
                    }
                } else {
                    log("conn " + id + ": control " + text.trim());
                }
                return;
            }
            if (text.trim().length() < 1) {
                log("conn " + id + ": sip keepalive from the phone");
                return;
            }
            toSip(text, n);
        }

        /** A SIP message from the phone to the SIP server. */
        void toSip(String text, int framed) throws Exception {
            if (udp == null) {
                udp = new DatagramSocket(0);
                udpHostPort = localAddressTowards(sipServer.getAddress()) + ":" + udp.getLocalPort();
                Thread t = new Thread(this::fromSip, "sip " + id);
                t.setDaemon(true);
                t.start();
                log("conn " + id + ": sip socket " + udpHostPort);
            }
            int sep = text.indexOf("\r\n\r\n");
            String head = sep < 0 ? text : text.substring(0, sep + 2);
            String body = sep < 0 ? "" : text.substring(sep + 4);
            // the Contact: this connection's socket, where the far side reaches the phone
            Matcher m = Pattern.compile("(?im)^((?:Contact|m)\\s*:[^\\r\\n]*?sips?:(?:[^@>;\\s]*@)?)([^;>\\s]+)([^\\r\\n]*)$").matcher(head);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                phoneContact = m.group(2);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + udpHostPort + m.group(3).replaceAll("(?i);transport=tls", "")));
            }
            m.appendTail(sb);
            head = sb.toString();
            String callId = header(head, "Call-ID", "i");
            if (body.length() > 0 && header(head, "Content-Type", "c").toLowerCase(Locale.ROOT).startsWith("application/sdp")) {
                Call c = callFor(callId);
                body = body.replaceAll("(?m)^c=IN IP[46] (?!0\\.0\\.0\\.0)\\S+", "c=IN IP4 " + c.host)
                        .replaceAll("(?m)^m=audio \\d+", "m=audio " + c.relay.getLocalPort());
                head = head.replaceAll("(?im)^(Content-Length|l)\\s*:\\s*\\d+", "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length);
            }
            byte[] data = (head + "\r\n" + body).getBytes(StandardCharsets.UTF_8);
            log("conn " + id + ": phone -> sip: " + firstLine(text) + " (framed, " + framed + " bytes)");
            udp.send(new DatagramPacket(data, data.length, sipServer));
        }

        /** SIP from the server to this connection's socket, down to the phone. */
        void fromSip() {
            byte[] buf = new byte[65536];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            while (!udp.isClosed()) {
                try {
                    p.setLength(buf.length);
                    udp.receive(p);
                    String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                    if (text.trim().length() < 1) {
                        continue;
                    }
                    int sep = text.indexOf("\r\n\r\n");
                    String head = sep < 0 ? text : text.substring(0, sep);
                    String body = sep < 0 ? "" : text.substring(sep);
                    if (phoneContact.length() > 0) {
                        head = head.replace("@" + udpHostPort, "@" + phoneContact).replace("sip:" + udpHostPort, "sip:" + phoneContact);
                    }
                    String callId = header(head, "Call-ID", "i");
                    Call c = body.trim().length() > 0 && header(head, "Content-Type", "c").toLowerCase(Locale.ROOT).startsWith("application/sdp")
                            ? callFor(callId) : null;
                    if (c != null) {
                        Matcher ca = Pattern.compile("(?m)^c=IN IP[46] (\\S+)").matcher(body);
                        Matcher ma = Pattern.compile("(?m)^m=audio (\\d+)").matcher(body);
                        if (ca.find() && ma.find() && !ca.group(1).equals("0.0.0.0")) {
                            InetSocketAddress peer = new InetSocketAddress(InetAddress.getByName(ca.group(1)), Integer.parseInt(ma.group(1)));
                            if (!peer.equals(c.peer)) {
                                c.peer = peer;
                                log("call " + callId + ": peer media at " + ca.group(1) + ":" + ma.group(1) + " (from its SDP)");
                            }
                        }
                    }
                    byte[] data = (head + body).getBytes(StandardCharsets.UTF_8);
                    log("conn " + id + ": sip -> phone: " + firstLine(text) + " (framed, " + (data.length + 8) + " bytes)");
                    sendFrame(data, true);
                } catch (Throwable e) {
                    if (!udp.isClosed()) {
                        log("conn " + id + ": sip receive " + e);
                    }
                }
            }
        }

        /** The media relay of a call, made when the first SDP of the call passes. */
        Call callFor(String callId) throws Exception {
            synchronized (calls) {
                Call c = calls.get(callId);
                if (c == null) {
                    c = new Call(callId);
                    calls.put(callId, c);
                    synchronized (callsMade) {
                        callsMade.add(c);
                    }
                }
                return c;
            }
        }

        static String header(String head, String name, String compact) {
            Matcher m = Pattern.compile("(?im)^(?:" + Pattern.quote(name) + "|" + compact + ")\\s*:\\s*([^\\r\\n]*)").matcher(head);
            return m.find() ? m.group(1).trim() : "";
        }

        /** Writes one frame (payload between markers), in two writes for SIP when split is set. */
        void sendFrame(byte[] payload, boolean sip) throws Exception {
            byte[] f = new byte[payload.length + 8];
            System.arraycopy(MARKER, 0, f, 0, 4);
            System.arraycopy(payload, 0, f, 4, payload.length);
            System.arraycopy(MARKER, 0, f, 4 + payload.length, 4);
            if (sip && split > 0 && f.length >= 10) {
                int first = Math.max(5, Math.min(split, f.length - 5));
                synchronized (this) {
                    write(f, 0, first, true);
                    Thread.sleep(20);
                    write(f, first, f.length - first, true);
                }
                return;
            }
            write(f, 0, f.length, true);
        }

        void write(byte[] b, boolean xor) throws Exception {
            write(b, 0, b.length, xor);
        }

        /** One write to the phone; xored with our key (once we sent our handshake) when xor. */
        synchronized void write(byte[] b, int off, int len, boolean xor) throws Exception {
            byte[] w = java.util.Arrays.copyOfRange(b, off, off + len);
            if (xor && outKey != 0) {
                for (int i = 0; i < w.length; i++) {
                    w[i] ^= outKey;
                }
            }
            out.write(w);
            out.flush();
        }
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
