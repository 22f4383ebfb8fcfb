package quarivia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Registration through SipStackHandle, the way an SDK user does it, against sipp as the
 * registrar (scenarios in src/test/resources/sipp, which check the digest with verifyauth and
 * the unregister's expiry 0) and, for TLS, against a small SSLServerSocket registrar.
 */
public class RegistrationTest {
    private static final String USER = "1001";
    private static final String PASSWORD = "s3cret-1001";

    private SipStackHandle sdk;
    private SippPeer sipp;
    private TlsRegistrar tls;
    /** Every notification polled so far, one per line, each after "WPNOTIFICATION,". */
    private final StringBuilder notes = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (sipp != null) {
            sipp.stop();
        }
        if (tls != null) {
            tls.close();
        }
    }

    /** A stack with the account set through the API, not started yet. */
    private SipStackHandle stack(String server, String password) {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", server);
        sdk.setParameter("username", USER);
        sdk.setParameter("password", password);
        return sdk;
    }

    /** Polls notifications until cond holds or seconds pass; true when it held. */
    private boolean await(int seconds, BooleanSupplier cond) throws InterruptedException {
        return TestPhone.await(seconds, () -> notes.append(sdk.poll()), cond);
    }

    /** The status (0 registering, 1 registered, 2 failed, 3 unregistered) of each REGISTER notification. */
    private List<Integer> registerStates() {
        List<Integer> states = new ArrayList<Integer>();
        for (SIPNotification n : polled()) {
            if (n instanceof SIPNotification.Register) {
                states.add(((SIPNotification.Register) n).getStatus());
            }
        }
        return states;
    }

    private List<SIPNotification> polled() {
        return TestPhone.parsed(sdk, notes);
    }

    /** True when a STATUS notification with exactly this text was polled. */
    private boolean hasStatus(String text) {
        return TestPhone.fields(notes, "STATUS", 0).stream().anyMatch(f -> f.length > 3 && f[3].equals(text));
    }

    private String why() {
        return "\n--- notifications:\n" + notes + (sipp != null ? "\n" + sipp.report() : "");
    }

    @Test
    public void udpRegisterAnswersTheDigestChallengeAndUnregisters() throws Exception {
        sipp = SippPeer.start("register_auth.xml", "u1", "authuser", USER, "authpass", PASSWORD, "expires", "60");
        stack("127.0.0.1:" + sipp.port, PASSWORD).setParameter("transport", "udp");
        sdk.startStack();
        assertTrue("not registered" + why(), await(10, sdk::isRegistered));
        List<Integer> states = registerStates();
        assertTrue("REGISTER notifications " + states + why(), states.indexOf(0) >= 0 && states.indexOf(0) < states.indexOf(1));
        assertTrue(why(), hasStatus("Registering...") && hasStatus("Registered"));

        assertFalse("another user's unregister", sdk.unregisterByUser("9999"));
        assertTrue(sdk.unregisterByUser(USER));
        assertEquals("sipp: the digest or the unregister's expiry 0 was wrong" + why(), 0, sipp.waitFor(10));
        assertTrue("no REGISTER notification with status 3" + why(), await(5, () -> registerStates().contains(3)));
        assertFalse(sdk.isRegistered());
    }

    @Test
    public void wrongPasswordEndsInAFailureWithItsReason() throws Exception {
        sipp = SippPeer.start("register_auth.xml", "u1", "authuser", USER, "authpass", PASSWORD, "expires", "60");
        stack("127.0.0.1:" + sipp.port, "not-" + PASSWORD).setParameter("transport", "udp");
        sdk.startStack();
        assertTrue("no REGISTER notification with status 2" + why(), await(10, () -> registerStates().contains(2)));
        assertFalse(sdk.isRegistered());
        assertTrue("reason: " + sdk.getRegFailReason(false), sdk.getRegFailReason(false).contains("403"));
        assertTrue(why(), hasStatus("Register Failed"));
        // The scenario's refusal branch: the digest was checked, found wrong and answered 403.
        assertEquals(why(), 1, sipp.waitFor(10));
        assertEquals(why(), 1, sipp.sent("SIP/2.0 403"));
    }

    @Test
    public void registrationIsRefreshedBeforeItExpires() throws Exception {
        // The registrar grants 4 s and wants an authenticated REGISTER again within those 4 s.
        sipp = SippPeer.start("register_refresh.xml", "u1", "authuser", USER, "authpass", PASSWORD);
        stack("127.0.0.1:" + sipp.port, PASSWORD).setParameter("transport", "udp");
        sdk.startStack();
        assertTrue("not registered" + why(), await(10, sdk::isRegistered));
        assertTrue("the refresh was not answered 200" + why(), await(8, () -> sipp.sent("SIP/2.0 200") >= 2));
        assertTrue(why(), sdk.isRegistered());

        assertTrue(sdk.unregister());
        assertEquals("sipp: refresh late, unauthenticated, or no unregister" + why(), 0, sipp.waitFor(10));
    }

    @Test
    public void tcpRegistersWithTheNumericTransport() throws Exception {
        sipp = SippPeer.start("register_auth.xml", "t1", "authuser", USER, "authpass", PASSWORD, "expires", "60");
        stack("127.0.0.1:" + sipp.port, PASSWORD).setParameterInt("transport", 1);
        sdk.startStack();
        assertTrue("not registered over TCP" + why(), await(10, sdk::isRegistered));
        assertTrue(sdk.unregister());
        assertEquals(why(), 0, sipp.waitFor(10));
    }

    @Test
    public void tlsRegistersFromBehindTheLicenceGate() throws Exception {
        tls = new TlsRegistrar(java.nio.file.Files.createTempDirectory("tlspeer").toFile());
        stack("127.0.0.1:" + tls.port, PASSWORD).setParameter("transport", "tls");
        sdk.setParameter("loglevel", "5");
        sdk.quariVia.init(); // runs the settings loader once; startStack will not run it again
        assertEquals("below licence level 40 the loader turns TLS into TCP", 1, PhoneCore.transport);
        PhoneCore.transport = 2; // the engine driven with TLS directly, no licence level raised
        assertTrue(sdk.setSslContext(tls.clientContext));
        sdk.startStack();
        assertTrue("not registered over TLS" + why() + "\n--- TLS peer got:\n" + tls.requests(),
                await(10, sdk::isRegistered));
        assertTrue(tls.requests().get(0), tls.requests().get(0).startsWith("REGISTER ")
                && tls.requests().get(0).toUpperCase(Locale.ROOT).contains("SIP/2.0/TLS"));
        // the unregister names the Contact that was registered, the connection's port
        assertTrue(sdk.unregister());
        assertTrue(why(), await(5, () -> registerStates().contains(3)));
        List<String> sent = tls.requests();
        assertEquals(TlsRegistrar.header(sent.get(0), "contact", "m") + ";expires=0", TlsRegistrar.header(sent.get(sent.size() - 1), "contact", "m"));

        // a message of over 1500 bytes whose body comes in a later read is delivered whole
        TlsTransport t = new TlsTransport(sdk.core.sipHandler);
        byte[] big = ("SIP/2.0 200 OK\r\nVia: SIP/2.0/TLS 127.0.0.1:5061;branch=z9hG4bKbig\r\nFrom: <sip:a@b>;tag=1\r\nTo: <sip:a@b>;tag=2\r\n"
                + "Call-ID: big-body\r\nCSeq: 1 OPTIONS\r\nContent-Length: 2000\r\n\r\n" + "x".repeat(2000)).getBytes("ISO-8859-1");
        t.parseStream(java.util.Arrays.copyOfRange(big, 0, 1700), 1700);
        t.parseStream(java.util.Arrays.copyOfRange(big, 1700, big.length), big.length - 1700);
        assertTrue("the long message was dropped", await(5, () -> sdk.core.recentLog().contains("Call-ID: big-body")));
    }

    /**
     * A TLS registrar on 127.0.0.1 (a free port) with a self-signed certificate made by keytool
     * (CN and SAN 127.0.0.1): each REGISTER read from the stream gets 200 OK with Via, From, To
     * (plus a tag), Call-ID, CSeq and Contact echoed and Expires: 60 (0 for an unregister).
     * clientContext trusts that certificate.
     */
    static final class TlsRegistrar {
        final int port;
        final SSLContext clientContext;
        private final SSLServerSocket server;
        private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        TlsRegistrar(File dir) throws Exception {
            File store = new File(dir, "peer.p12");
            char[] pw = "changeit".toCharArray();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-noprompt")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
            assertTrue("keytool did not finish", keytool.waitFor(60, TimeUnit.SECONDS));
            assertEquals(TestSupport.read(new File(dir, "keytool.log")), 0, keytool.exitValue());

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pw);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("peer", keys.getCertificate("peer"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);

            server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 5,
                    InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
            Thread acceptor = new Thread(this::acceptLoop, "tls-registrar");
            acceptor.setDaemon(true);
            acceptor.start();
        }

        List<String> requests() {
            synchronized (requests) {
                return new ArrayList<String>(requests);
            }
        }

        void close() {
            try {
                server.close();
            } catch (Exception e) {
                // closing
            }
        }

        private void acceptLoop() {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "tls-registrar-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (Exception e) {
                    return;
                }
            }
        }

        /** Splits the stream into SIP messages by the blank line and Content-Length. */
        private void serve(Socket s) {
            try (Socket sock = s) {
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    pending.write(buf, 0, n);
                    String text = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1);
                    int used = 0;
                    while (true) {
                        int start = used;
                        while (start < text.length() && (text.charAt(start) == '\r' || text.charAt(start) == '\n')) {
                            start++; // keep-alive CRLFs
                        }
                        int headEnd = text.indexOf("\r\n\r\n", start);
                        if (headEnd < 0) {
                            used = start;
                            break;
                        }
                        String head = text.substring(start, headEnd);
                        int end = headEnd + 4 + Math.max(0, PhoneCore.parseInt(header(head, "content-length", "l"), 0));
                        if (end > text.length()) {
                            used = start;
                            break;
                        }
                        used = end;
                        if (!head.startsWith("SIP/")) {
                            requests.add(text.substring(start, end));
                            out.write(answer(head).getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                        }
                    }
                    pending.reset();
                    pending.write(text.substring(used).getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (Exception e) {
                // the phone closed the connection
            }
        }

        private static String answer(String head) {
            StringBuilder sb = new StringBuilder("SIP/2.0 200 OK\r\n");
            for (String line : head.split("\r\n")) {
                String name = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT) : "";
                if (name.equals("via") || name.equals("v")) {
                    sb.append(line).append("\r\n");
                }
            }
            String to = header(head, "to", "t");
            boolean unregister = head.startsWith("REGISTER ") && (header(head, "expires", "").trim().equals("0")
                    || header(head, "contact", "m").replace(" ", "").toLowerCase(Locale.ROOT).contains(";expires=0"));
            sb.append("From: ").append(header(head, "from", "f")).append("\r\n");
            sb.append("To: ").append(to).append(to.contains(";tag=") ? "" : ";tag=tlsreg1").append("\r\n");
            sb.append("Call-ID: ").append(header(head, "call-id", "i")).append("\r\n");
            sb.append("CSeq: ").append(header(head, "cseq", "")).append("\r\n");
            if (head.startsWith("REGISTER ")) {
                if (!unregister) {
                    sb.append("Contact: ").append(header(head, "contact", "m")).append("\r\n");
                }
                sb.append("Expires: ").append(unregister ? "0" : "60").append("\r\n");
            }
            return sb.append("Content-Length: 0\r\n\r\n").toString();
        }

        /** The first header with this name or compact name (any case), "" when none. */
        private static String header(String head, String name, String compact) {
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String n = line.substring(0, colon).trim();
                    if (n.equalsIgnoreCase(name) || (compact.length() > 0 && n.equalsIgnoreCase(compact))) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
            return "";
        }
    }
}
