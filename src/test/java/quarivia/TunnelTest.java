package quarivia;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tunnel transports through SipStackHandle, against the tunnel stand-in
 * (stubs/TunnelServer.java, started as a child process) with sipp behind it as the SIP server.
 * Like TLS (RegistrationTest), the tunnel sits behind the licence gate: the loader runs once, then
 * the engine is driven with transport 3, 4 or 5 set directly, no licence level raised. The phone
 * trusts the stand-in's self-signed certificate through setSslContext, except in the window's
 * credentials prompt test, where tlsvalidation 0 accepts it as the window does.
 */
public class TunnelTest {
    private static final String USER = "1001";
    private static final String PASSWORD = "s3cret-1001";
    /** The stand-in's keystore, made by the first stand-in of the class (keytool), reused after. */
    private static File keystore;

    private SipStackHandle sdk;
    private SippPeer sipp;
    private TunnelServer tunnel;
    /** Every notification polled so far, one per line, each after "WPNOTIFICATION,". */
    private final StringBuilder notes = new StringBuilder();
    /** The phone's log lines drained so far. */
    private final StringBuilder logs = new StringBuilder();
    /** The stand-in's certificate is trusted through setSslContext (false: as the window, tlsvalidation 0 accepts it). */
    private boolean apiTrust = true;

    @BeforeClass
    public static void keystorePath() throws Exception {
        // Only the path is chosen here. The first TunnelServer of the class creates the file and
        // later ones reuse it, so every test trusts the same certificate.
        keystore = new File(Files.createTempDirectory("tunnelstore").toFile(), "tunnel.p12");
    }

    @Before
    public void setUp() throws Exception {
        // PhoneCore.transport and xorMode are static and survive between tests. Tests below check
        // transport after a run (5, or 4 after the fallback), so each test starts from 0.
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
        PhoneCore.xorMode = 1;
        PhoneCore.transport = 0;
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (sipp != null) {
            sipp.stop();
        }
        if (tunnel != null) {
            tunnel.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A phone for the tunnel: sipp's address as its server, the stand-in's as the tunnel server,
     * settings as key, value pairs; the loader runs, then the engine gets this transport (3, 4 or
     * 5) directly, and it starts.
     */
    private SipStackHandle phone(int transport, String... settings) throws Exception {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:" + sipp.port);
        sdk.setParameter("username", USER);
        sdk.setParameter("password", PASSWORD);
        sdk.setParameter("transport", "udp");
        sdk.setParameter("tunnelserveraddress", "127.0.0.1:" + tunnel.port);
        sdk.setParameter("loglevel", "5");
        // Settings come in key, value pairs; an odd trailing key is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            sdk.setParameter(settings[i], settings[i + 1]);
        }
        sdk.quariVia.init(); // runs the settings loader once; startStack will not run it again
        // This is set after init so the loader's "udp" does not replace it.
        PhoneCore.transport = transport; // the engine driven with the tunnel directly
        // The trust is set before startStack. When apiTrust is false, the certificate must be
        // accepted the way the window accepts it.
        if (apiTrust) {
            assertTrue(sdk.setSslContext(tunnel.trust));
        }
        sdk.startStack();
        return sdk;
    }

    /** sipp as the registrar with the digest challenge (RegistrationTest's scenario). */
    private void registrar() throws Exception {
        sipp = SippPeer.start("register_auth.xml", "u1", "authuser", USER, "authpass", PASSWORD, "expires", "60");
    }

    /** Registers, unregisters, and checks that sipp saw both through the tunnel. */
    private void registersAndUnregisters() throws Exception {
        assertTrue("not registered through the tunnel" + why(), await(15, sdk::isRegistered));
        assertTrue(sdk.unregister());
        assertEquals("sipp: the registration went wrong" + why(), 0, sipp.waitFor(10));
        // The tunnel carries SIP as TLS, so sipp sees a TLS Via even though the phone's transport
        // setting is udp.
        assertTrue(sipp.messages(), sipp.messages().contains("SIP/2.0/TLS"));
    }

    /** Polls notifications and logs until cond holds or seconds pass; true when it held. */
    private boolean await(int seconds, BooleanSupplier cond) throws InterruptedException {
        // Every round appends the notifications and logs, so statusLine and why() see all of them,
        // not just the latest.
        return TestPhone.await(seconds, () -> {
            notes.append(sdk.poll());
            logs.append(sdk.drainLogs());
        }, cond);
    }

    /** The line of the first STATUS notification with exactly this text, -1 when none came. */
    private int statusLine(String text) {
        for (String line : notes.toString().split("\r\n")) {
            String[] f = line.split(",", -1);
            if (f.length > 3 && f[0].equals("WPNOTIFICATION") && f[1].equals("STATUS") && f[3].equals(text)) {
                // A line field that does not parse also gives -1, the same as no match.
                return PhoneCore.parseInt(f[2], -1);
            }
        }
        return -1;
    }

    private String why() {
        return "\n--- notifications:\n" + notes + (sipp != null ? "\n" + sipp.report() : "")
                + (tunnel != null ? "\n--- tunnel stand-in:\n" + tunnel.log() : "")
                + "\n--- phone log (tail):\n" + tail(logs.toString(), 6000);
    }

    private static String tail(String s, int n) {
        // Keeps only the end: a 10000-character log shows its last 6000.
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    // ------------------------------------------------------------------ registration and a call

    @Test
    public void registersAndCallsThroughTheTunnel() throws Exception {
        // sipp starts first because TunnelServer needs its port. -rtp_echo sends the phone's RTP
        // back, and that echo is what rtpPacketsReceived counts.
        sipp = SippPeer.launch("tunnel_uas.xml", "u1", 0, null, "-rtp_echo", "-m", "2");
        tunnel = TunnelServer.start(sipp.port);
        phone(4);
        assertTrue("not registered through the tunnel" + why(), await(15, sdk::isRegistered));

        assertTrue(sdk.call(-1, "1002"));
        assertTrue("no STATUS In Call" + why(), await(10, () -> statusLine("In Call") > 0));
        int line = statusLine("In Call");
        Endpoint ep = sdk.core.sipHandler.lines[line];
        // 50 packets each way show that media crosses the relay in both directions, not one stray
        // packet.
        assertTrue("no RTP came back through the tunnel" + why(), await(10, () -> ep.rtpPacketsReceived() >= 50));
        assertTrue(ep.rtpPacketsSent() >= 50);
        assertTrue(sdk.hangupById(line));
        assertEquals("sipp: the registration or the call went wrong" + why(), 0, sipp.waitFor(15));

        String log = tunnel.log();
        // The handshake key in the TunnelServer's log has to be the phone's own session key.
        assertTrue(log, log.contains("handshake from the phone: key " + sdk.core.sessionKey));
        assertTrue(log, log.contains("phone -> sip: REGISTER sip:127.0.0.1:" + sipp.port));
        assertTrue(log, log.contains("sip -> phone: SIP/2.0 200 OK"));
        assertTrue(log, log.contains("phone -> sip: INVITE sip:1002@"));
        assertTrue(log, log.contains("phone -> sip: BYE sip:"));
        assertTrue(log, log.contains(": media connection of call "));
        assertTrue(log, log.contains(": rtp phone -> peer 127.0.0.1:"));
        assertTrue(log, log.contains(": rtp peer -> phone"));
        // SIP kept the phone's Via (TLS); the audio address of the phone's SDP is the stand-in's relay
        String invite = sipp.receivedMessage("INVITE ");
        assertTrue(invite, invite.contains("SIP/2.0/TLS"));
        // The relay port from the TunnelServer's log must be the audio port in the phone's SDP.
        // That shows the phone offered the relay, not its own socket.
        Matcher relay = Pattern.compile("media relay on ([0-9.]+):(\\d+)").matcher(log);
        assertTrue(log, relay.find());
        assertTrue(invite, invite.contains("m=audio " + relay.group(2) + " "));
    }

    // ------------------------------------------------------------------ framing

    @Test
    public void framesSplitAcrossReadsComeTogether() throws Exception {
        registrar();
        // "split=40" makes the TunnelServer cut SIP frames after 40 bytes, so the phone has to
        // reassemble them.
        tunnel = TunnelServer.start(sipp.port, "split=40");
        phone(4);
        registersAndUnregisters();
        assertTrue(tunnel.log(), tunnel.log().contains("SIP frames split after 40 bytes"));

        // TlsTransport's receive side with the engine: a frame over two reads, two frames and a
        // keepalive frame in one read, the 6-byte marker, and media without a call
        TlsTransport t = new TlsTransport(sdk.core.sipHandler);
        String a = response("split-a"), b = response("one-read-b"), c = response("marker6-c");
        // Frame a is cut at character 100: the marker and the first 100 bytes arrive in this read,
        // and the rest and the closing marker arrive in the next.
        byte[] first = concat(PhoneCore.FRAME_MARKER, bytes(a.substring(0, 100)));
        byte[] second = concat(bytes(a.substring(100)), PhoneCore.FRAME_MARKER);
        // The third read holds frame b, a keepalive frame of "\r\n\r\n", c between two 6-byte
        // markers with different random bytes, and a 12-byte RTP header sent as media.
        byte[] third = concat(PhoneCore.tunnelFrame(bytes(b), 0, b.length(), false), PhoneCore.tunnelFrame(bytes("\r\n\r\n"), 0, 4, false),
                marker6(sdk.core, (byte) 0x41), bytes(c), marker6(sdk.core, (byte) 0xE7),
                PhoneCore.tunnelFrame(new byte[] { (byte) 0x80, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1 }, 0, 12, true));
        // Draining first makes before the start of this part's log, so the registration above
        // cannot satisfy the checks.
        logs.append(sdk.drainLogs());
        int before = logs.length();
        assertTrue(t.parseReceived(first, first.length));
        assertTrue(t.parseReceived(second, second.length));
        assertTrue(t.parseReceived(third, third.length));
        // marker6-c is the last SIP message fed in, so the wait ends once it is logged.
        assertTrue(why(), await(5, () -> logs.indexOf("Call-ID: marker6-c", before) > 0));
        String got = logs.substring(before);
        for (String id : new String[] { "split-a", "one-read-b", "marker6-c" }) {
            // Each response must appear whole, from the status line through its Call-ID. The
            // second find makes sure it was delivered only once.
            Matcher m = Pattern.compile("sip in from [^\\r\\n]*\\r\\nSIP/2.0 200 OK\\r\\n(?:[^\\r\\n]+\\r\\n)*Call-ID: " + id + "\\r\\n").matcher(got);
            assertTrue(id + " not delivered whole:\n" + got, m.find());
            assertFalse(id + " delivered twice:\n" + got, m.find());
        }
        // The engine logs this when the media frame has no call to go to.
        assertTrue(got, got.contains("no lastrtpep found5"));
    }

    /** A SIP response that matches no transaction: the engine logs it and drops it. */
    private static String response(String callId) {
        // The branch and Call-ID carry callId, so each response is told apart in the log. A 200 to
        // OPTIONS matches no transaction and is only logged.
        return "SIP/2.0 200 OK\r\nVia: SIP/2.0/TLS 127.0.0.1:5061;branch=z9hG4bKnone" + callId + "\r\nFrom: <sip:a@b>;tag=1\r\n"
                + "To: <sip:a@b>;tag=2\r\nCall-ID: " + callId + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n";
    }

    /** The 6-byte frame marker with this random byte r. */
    private static byte[] marker6(PhoneCore core, byte r) {
        // Byte 46 comes first, then r, then r xored with each frame key. For r = 0x41, the third
        // byte is 0x41 ^ frameKey1.
        return new byte[] { 46, r, (byte) (r ^ core.frameKey1), (byte) (r ^ core.frameKey2), (byte) (r ^ core.frameKey3), (byte) (r ^ core.frameKey4) };
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ keepalives

    @Test
    public void keepalivesAreAnsweredAndTheConnectionStays() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port, "keepalive=1");
        phone(4);
        assertTrue("not registered through the tunnel" + why(), await(15, sdk::isRegistered));
        // "keepalive=1" makes the TunnelServer send keepalives; the test waits for at least 3 of
        // them to be answered.
        assertTrue("keepalives not answered" + why(), await(10, () -> tunnel.count("keepalive answered") >= 3));
        registersAndUnregisters();
        // A single handshake means the connection was never dropped and reopened during the
        // keepalives.
        assertEquals(tunnel.log(), 1, tunnel.count("handshake from the phone"));
    }

    // ------------------------------------------------------------------ keys

    @Test
    public void eachDirectionIsXoredWithItsOwnKey() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port);
        phone(4);
        registersAndUnregisters();
        String log = tunnel.log();
        byte mine = sdk.core.sessionKey;
        // The key is nonzero, so the xor changes every byte, and it stays a positive byte.
        assertTrue(mine >= 1 && mine <= 127);
        assertTrue(log, log.contains("handshake from the phone: key " + mine + " (type 1, xored)"));
        // The frame's first four bytes on the wire are xored with the phone's key. With key 1,
        // "Da6A" would be "45 60 37 40".
        String wire = String.format("%02x %02x %02x %02x", 'D' ^ mine, 'a' ^ mine, '6' ^ mine, 'A' ^ mine);
        assertTrue(log, log.contains("first frame on the wire starts " + wire));
        Matcher m = Pattern.compile("handshake sent: key (\\d+)").matcher(log);
        assertTrue(log, m.find());
        int theirs = Integer.parseInt(m.group(1));
        // The two directions use different keys.
        assertNotEquals(mine, theirs);
        // "reckk = " is the phone's log line for the key it received from the server.
        assertTrue("the phone did not take the server's key" + why(), logs.toString().contains("reckk = " + theirs));

        // the handshake as PhoneCore builds and reads it, with the key offset of type 3
        PhoneCore core = sdk.core;
        byte[] hs = new byte[1024];
        // buildHandshake returns the handshake's length. Type 1 holds the key itself in byte 0.
        assertEquals(PhoneCore.HANDSHAKE_LEN, core.buildHandshake(hs, 99, false, false, true));
        assertEquals(1, core.handshakeType(hs, PhoneCore.HANDSHAKE_LEN));
        assertEquals(99, hs[0]);
        // One byte short, the buffer is not taken for a handshake (type 0).
        assertEquals(0, core.handshakeType(hs, PhoneCore.HANDSHAKE_LEN - 1));
        core.buildHandshake(hs, 99, false, true, true);
        assertEquals(2, core.handshakeType(hs, PhoneCore.HANDSHAKE_LEN));
        core.buildHandshake(hs, 99, true, false, true);
        assertEquals(3, core.handshakeType(hs, PhoneCore.HANDSHAKE_LEN));
        // Type 3 stores the key minus the offset, with 7 used while keyOffset is at most 1: 99 is
        // stored as 92.
        assertEquals(99, (byte) (hs[0] + 7)); // TlsTransport: key + 7 while keyOffset <= 1
        PhoneCore.keyOffset = 20;
        core.buildHandshake(hs, 99, true, false, true);
        // With keyOffset 20, 99 is stored as 79.
        assertEquals(99, (byte) (hs[0] + 20));
        // keyOffset is static, so it is reset for the checks and tests that follow.
        PhoneCore.keyOffset = 0;
        byte[] frame = PhoneCore.tunnelFrame(bytes("xy"), 0, 2, true);
        // The frame of "xy" is 11 bytes: 2 of payload and 9 of markers.
        assertEquals("Da6AgxyDa6A", new String(frame, StandardCharsets.ISO_8859_1));
        // A tunnel frame is never read as a handshake.
        assertEquals(0, core.handshakeType(frame, frame.length));
    }

    @Test
    public void transport3IsPlainBothWays() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port);
        phone(3);
        registersAndUnregisters();
        // Transport 3 sends no handshake, so nothing is xored in either direction.
        assertTrue(tunnel.log(), tunnel.log().contains("no handshake: plain frames both ways"));
        assertFalse(tunnel.log(), tunnel.log().contains("handshake from the phone"));
    }

    // ------------------------------------------------------------------ HTTP CONNECT (transport 5)

    @Test
    public void connectWithoutAuthentication() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port);
        phone(5, "httpproxyaddress", "127.0.0.1:" + tunnel.port);
        registersAndUnregisters();
        String log = tunnel.log();
        // The connection number ties the CONNECT to the handshake. The proxy is the TunnelServer
        // itself, asked to connect to its own port.
        Matcher m = Pattern.compile("conn (\\d+): CONNECT 127.0.0.1:" + tunnel.port + " -> 200").matcher(log);
        assertTrue(log, m.find());
        assertTrue(log, log.contains("conn " + m.group(1) + ": handshake from the phone"));
        // Still 5: the proxy path worked, so there was no fallback to transport 4.
        assertEquals(5, PhoneCore.transport);
    }

    @Test
    public void connectWithBasicAuthentication() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port, "basic=pxuser:px pass");
        // Here the proxy host and port are separate settings, and the password contains a blank.
        phone(5, "httpproxyaddress", "127.0.0.1", "httpproxyport", Integer.toString(tunnel.port),
                "proxyusername", "pxuser", "proxypassword", "px pass");
        registersAndUnregisters();
        String log = tunnel.log();
        // The phone first tries without credentials, takes the 407, and then retries with Basic.
        assertTrue(log, log.contains("CONNECT 127.0.0.1:" + tunnel.port + " without credentials -> 407"));
        assertTrue(log, log.contains("CONNECT 127.0.0.1:" + tunnel.port + " with Basic credentials -> 200"));
        assertEquals(5, PhoneCore.transport);
    }

    @Test
    public void connectWithDigestAuthentication() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port, "digest=pxuser:pxpass");
        phone(5, "httpproxyaddress", "127.0.0.1:" + tunnel.port, "proxyusername", "pxuser", "proxypassword", "pxpass");
        registersAndUnregisters();
        String log = tunnel.log();
        assertTrue(log, log.contains("without credentials -> 407"));
        assertTrue(log, log.contains("CONNECT 127.0.0.1:" + tunnel.port + " with Digest credentials -> 200"));
    }

    @Test
    public void connectAsksTheUserForTheProxyCredentials() throws Exception {
        assumeFalse("the credentials dialog needs a display", GraphicsEnvironment.isHeadless());
        registrar();
        tunnel = TunnelServer.start(sipp.port, "basic=asked:typed-pw");
        // No setSslContext is used, so the certificate is accepted as the window accepts it.
        apiTrust = false;
        phone(5, "httpproxyaddress", "127.0.0.1:" + tunnel.port, "allowhttpuserinteraction", "true");
        JDialog[] dialog = new JDialog[1];
        // The dialog is found by its title. The array carries it out of the lambda.
        assertTrue("no proxy credentials dialog" + why(), await(20, () -> (dialog[0] = proxyDialog()) != null));
        // Swing components are changed on the event dispatch thread. JPasswordField is a
        // JTextField too, so it must be tested first, or the password field would get the user
        // name.
        SwingUtilities.invokeAndWait(() -> {
            List<Component> all = components(dialog[0]);
            for (Component c : all) {
                if (c instanceof JPasswordField) {
                    ((JPasswordField) c).setText("typed-pw");
                } else if (c instanceof JTextField) {
                    ((JTextField) c).setText("asked");
                }
            }
            // The fields are filled before the value is set, so the dialog closes with the typed
            // credentials.
            for (Component c : all) {
                if (c instanceof JOptionPane) {
                    ((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
                }
            }
        });
        registersAndUnregisters();
        assertEquals("asked", sdk.core.proxyUser);
        assertEquals(3, sdk.quariVia.asyncneedproxyauthui);
        assertTrue(tunnel.log(), tunnel.log().contains("with Basic credentials -> 200"));
    }

    /** The proxy credentials dialog, when it is showing. */
    private static JDialog proxyDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Proxy authentication".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Walks the whole tree depth-first, so fields nested inside the option pane's panels are
     * found.
     */
    private static List<Component> components(Container c) {
        List<Component> l = new ArrayList<Component>();
        for (Component k : c.getComponents()) {
            l.add(k);
            if (k instanceof Container) {
                l.addAll(components((Container) k));
            }
        }
        return l;
    }

    @Test
    public void aRefusingProxyFallsBackToTheDirectTunnel() throws Exception {
        registrar();
        tunnel = TunnelServer.start(sipp.port, "basic=pxuser:pxpass");
        // The wrong password only ever gets a 407, so the phone gives up on the proxy and connects
        // directly.
        phone(5, "httpproxyaddress", "127.0.0.1:" + tunnel.port, "proxyusername", "pxuser", "proxypassword", "wrong");
        registersAndUnregisters();
        assertEquals("TlsTransport goes direct (transport 4) after the proxy failed", 4, PhoneCore.transport);
        assertTrue(tunnel.log(), tunnel.log().contains("with wrong credentials (Basic) -> 407"));
        assertFalse(tunnel.log(), tunnel.log().contains("-> 200"));
    }

    // ------------------------------------------------------------------ the stand-in

    /**
     * The tunnel stand-in as a child process (java stubs/TunnelServer.java) on a free port,
     * relaying SIP to sipp at 127.0.0.1:sipPort; trust accepts its certificate.
     */
    static final class TunnelServer {
        final int port;
        final SSLContext trust;
        private final Process process;
        private final File logFile;

        private TunnelServer(int port, SSLContext trust, Process process, File logFile) {
            this.port = port;
            this.trust = trust;
            this.process = process;
            this.logFile = logFile;
        }

        static TunnelServer start(int sipPort, String... options) throws Exception {
            File dir = Files.createTempDirectory("tunnel").toFile();
            File log = new File(dir, "tunnel.log");
            int port = SippPeer.freePort();
            List<String> cmd = new ArrayList<String>();
            // The TunnelServer runs on the same JVM as the tests, which launches the single source
            // file directly.
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add(new File("stubs/TunnelServer.java").getAbsolutePath());
            cmd.add(Integer.toString(port));
            cmd.add("127.0.0.1:" + sipPort);
            cmd.add(keystore.getPath());
            for (String o : options) {
                cmd.add(o);
            }
            // stdout and stderr both go to the log. The log shows when the TunnelServer is ready
            // and is also what the assertions read.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            // The 60 s allow for compiling the source and for the first TunnelServer creating the
            // keystore.
            long end = System.currentTimeMillis() + 60000;
            while (!TestSupport.read(log).contains("listening on port " + port)) {
                // If the process has died or the time is up, it is killed and the test fails with
                // the log.
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    p.destroyForcibly();
                    fail("the tunnel stand-in did not start:\n" + TestSupport.read(log));
                }
                Thread.sleep(100);
            }
            // The keystore is loaded only after the wait, because the first TunnelServer creates
            // it. Its password has to match the one the TunnelServer uses.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, "changeit".toCharArray());
            }
            // A store holding only the TunnelServer's certificate, so the context trusts that
            // certificate alone.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("tunnel", keys.getCertificate("tunnel"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // There are no key managers: the phone presents no certificate of its own.
            ctx.init(null, tmf.getTrustManagers(), null);
            return new TunnelServer(port, ctx, p, log);
        }

        String log() {
            try {
                return TestSupport.read(logFile);
            } catch (Exception e) {
                // An unreadable log gives an empty string, so failure messages can still be built.
                return "";
            }
        }

        int count(String text) {
            int n = 0;
            String l = log();
            // Counting resumes one character after each match, so overlapping matches count too.
            for (int i = l.indexOf(text); i >= 0; i = l.indexOf(text, i + 1)) {
                n++;
            }
            return n;
        }

        void stop() {
            // Asks the process to end, then forces it after 2 s. On interrupt it still forces it
            // and keeps the interrupt flag.
            process.destroy();
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }
}
