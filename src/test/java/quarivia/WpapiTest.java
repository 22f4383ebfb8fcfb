package quarivia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The remote-control API (Wpapi) driven as a program drives it: a socket to the port the
 * settings name, request lines, "OK,"/"ERROR," replies and the notifications pushed as
 * "WPNOTIFICATION," lines. The phone registers nowhere (register=false); the call goes to sipp's
 * built-in uas (skipped without sipp).
 */
public class WpapiTest {
    /**
     * Every pushed notification line begins with this prefix and no reply line does, which is how
     * reply() tells them apart.
     */
    private static final String PREFIX = "WPNOTIFICATION,";

    private File workdir;
    private SipStackHandle sdk;
    private SippPeer sipp;
    private Conn conn;

    @Before
    public void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
        // This is a static field, so a value left by an earlier test in the same JVM would carry
        // over.
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        // Each part is stopped only if it was made, because a test can fail before making it.
        if (conn != null) {
            conn.close();
        }
        if (sdk != null) {
            sdk.stop(true);
        }
        if (sipp != null) {
            sipp.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A started stack with 127.0.0.1:serverPort as its server, and these key, value settings. */
    private void startPhone(int serverPort, String... settings) throws Exception {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:" + serverPort);
        sdk.setParameter("username", "1001");
        sdk.setParameter("password", "s3cret-1001");
        sdk.setParameter("transport", "udp");
        // Without registering, the server port only serves as the destination of calls. Tests
        // without sipp pass a free port where nothing listens.
        sdk.setParameter("register", "false");
        // Settings come in key, value pairs. A trailing odd item is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            sdk.setParameter(settings[i], settings[i + 1]);
        }
        sdk.startStack();
        // The address stays empty until the stack has opened its SIP port. It is polled every 50
        // ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (sdk.getAddress().length() < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the stack did not open its SIP port", sdk.getAddress().length() > 0);
    }

    /** A socket to the API port, tried until the server listens (at most 10 s). */
    private static Socket connect(int port, boolean tls) throws Exception {
        // Attempts repeat every 100 ms until 10 s have passed, and then the last IOException is
        // thrown. Each attempt can itself take 2 s, so the whole wait can run to about 12 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (tls) {
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    // TrustAll accepts any chain, so the self-made certificate of the phone is
                    // taken without a CA.
                    ctx.init(null, new TrustManager[] { new TrustAll() }, null);
                    SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
                    s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                    // The handshake runs here, inside the retry loop, so a server that is not
                    // ready is retried rather than failing at the first request.
                    s.startHandshake();
                    return s;
                }
                Socket s = new Socket();
                s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                return s;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** One API connection: requests, their replies, and the notification lines seen meanwhile. */
    static final class Conn {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;
        final StringBuilder notes = new StringBuilder();

        Conn(Socket socket) throws Exception {
            this.socket = socket;
            // Every read waits at most 15 s. A silent phone fails the test instead of hanging it.
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
        }

        /** Sends one request line and returns its reply line; notification lines go to notes. */
        String request(String line) throws Exception {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return reply();
        }

        /**
         * Replies are taken to come in request order. The first line that is not a notification is
         * returned as the reply to the request just sent.
         */
        String reply() throws Exception {
            while (true) {
                String l = in.readLine();
                assertNotNull("the connection closed", l);
                if (l.startsWith(PREFIX)) {
                    notes.append(l).append('\n');
                } else {
                    return l;
                }
            }
        }

        /** The first notification line (seen before or read now, at most 15 s) that starts with PREFIX + start. */
        String awaitNote(String start) throws Exception {
            return awaitLine(start, l -> l.startsWith(PREFIX + start));
        }

        /** The fields of the first STATUS notification with this text (at most 15 s). */
        String[] awaitStatus(String text) throws Exception {
            return awaitLine("STATUS " + text, l -> isStatus(l, text)).split(",", -1);
        }

        /**
         * Fields are split with limit -1 so empty fields are kept. In
         * "WPNOTIFICATION,STATUS,<line>,In Call,1002", f[3] is "In Call" and f[4] is "1002".
         */
        static boolean isStatus(String line, String text) {
            String[] f = line.split(",", -1);
            return f.length > 4 && (f[0] + ",").equals(PREFIX) && f[1].equals("STATUS") && f[3].equals(text);
        }

        /**
         * Call this only when no reply is outstanding: every line read here, reply or not, goes
         * into notes. Lines already in notes are checked first, so two waits for the same start
         * return the same line.
         */
        String awaitLine(String what, java.util.function.Predicate<String> cond) throws Exception {
            for (String l : notes.toString().split("\n")) {
                if (cond.test(l)) {
                    return l;
                }
            }
            while (true) {
                String l = in.readLine();
                // The failure message lists every line seen so far.
                assertNotNull("the connection closed waiting for " + what + "; seen:\n" + notes, l);
                notes.append(l).append('\n');
                if (cond.test(l)) {
                    return l;
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    static final class TrustAll implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void tcpClientSetsParametersCallsSippAndSeesTheStatus() throws Exception {
        sipp = SippPeer.launch("uas", "u1", 0, null);
        int apiPort = SippPeer.freePort();
        startPhone(sipp.port, "wpapilistenport", Integer.toString(apiPort));
        conn = new Conn(connect(apiPort, false));

        assertEquals("OK,true", conn.request("setParameter,displayname,Wpapi Tester"));
        assertEquals("OK,Wpapi Tester", conn.request("getParameter,displayname"));

        // "OK,true" only means the request was taken. The call's progress arrives as STATUS
        // notifications.
        assertEquals("OK,true", conn.request("call,-1,1002"));
        String[] calling = conn.awaitStatus("Calling...");
        String[] inCall = conn.awaitStatus("In Call");
        assertEquals("the call's line", calling[2], inCall[2]);
        assertEquals("the peer", "1002", inCall[4]);

        assertEquals("OK,true", conn.request("hangup"));
        // An exit status of 0 from sipp's uas means it saw the call end.
        assertEquals("sipp's uas did not end its call\n" + sipp.report(), 0, sipp.waitFor(10));
    }

    @Test
    public void argumentsAreConvertedAndMistakesAnsweredWithError() throws Exception {
        int apiPort = SippPeer.freePort();
        // Nothing listens on this server port, and this test makes no call.
        startPhone(SippPeer.freePort(), "wpapilistenport", Integer.toString(apiPort));
        conn = new Conn(connect(apiPort, false));

        // escapes both ways, and a name in any case
        assertEquals("OK,a,b\\r\\nc\\\\d", conn.request("TESTECHO,a\\,b\\r\\nc\\\\d"));
        // more arguments than taken: the last String parameter takes the rest of the line
        assertEquals("OK,x,y, z", conn.request("testEcho,x,y, z"));
        // int, long and boolean arguments
        assertEquals("OK,true", conn.request("setParameterInt,wpapitestint, 42"));
        // The leading space of " 42" is dropped by the int conversion.
        assertEquals("OK,42", conn.request("getParameter,wpapitestint"));
        // 9000000000 is larger than an int can hold (2147483647), so only the long conversion
        // accepts it.
        assertEquals("OK,true", conn.request("setParameterLong,wpapitestlong,9000000000"));
        assertEquals("OK,9000000000", conn.request("getParameter,wpapitestlong"));
        // "1" is taken as boolean true.
        assertEquals("OK,true", conn.request("setParameterBool,wpapitestbool,1"));
        assertEquals("OK,true", conn.request("getParameter,wpapitestbool"));
        // an empty line gets no reply
        assertEquals("OK,v", conn.request("\r\ntestEcho,v"));

        assertEquals("ERROR,unknown method: dial", conn.request("dial,1002"));
        // Only the start of the error text is checked, so anything that follows it in the message
        // can change freely.
        assertTrue(conn.request("hangupById").startsWith("ERROR,wrong argument count for hangupById: 0 given"));
        assertTrue(conn.request("getVolume,abc").startsWith("ERROR,argument 1 of getVolume is not an int"));
        assertTrue(conn.request("setParameterLong,k,12x").startsWith("ERROR,argument 2 of setParameterLong is not a long"));
        assertTrue(conn.request("setParameterBool,k,maybe").startsWith("ERROR,argument 2 of setParameterBool is not a boolean"));
        assertTrue(conn.request("setNotificationListener,x").startsWith("ERROR,argument 1 of setNotificationListener"));

        // a multi-line notification arrives as one line
        sdk.getCommon().sendNotification("POPUP,two\r\nlines", 1);
        // The CR LF inside the notification is sent escaped, so it arrives as one line.
        assertEquals(PREFIX + "POPUP,two\\r\\nlines", conn.awaitNote("POPUP,"));
    }

    @Test
    public void tlsServerTakesTheSameRequests() throws Exception {
        int tlsPort = SippPeer.freePort();
        startPhone(SippPeer.freePort(), "wpapilistenporttls", Integer.toString(tlsPort));
        conn = new Conn(connect(tlsPort, true));

        // For example "TLSv1.3".
        assertTrue(((SSLSocket) conn.socket).getSession().getProtocol().startsWith("TLS"));
        assertEquals("OK,true", conn.request("setParameter,displayname,Over TLS"));
        assertEquals("OK,Over TLS", conn.request("getParameter,displayname"));
        assertEquals("ERROR,unknown method: dial", conn.request("dial,1002"));
        sdk.getCommon().sendNotification("POPUP,tls", 1);
        assertEquals(PREFIX + "POPUP,tls", conn.awaitNote("POPUP,"));
        // The TLS server made its keystore in the work directory.
        assertTrue("no server certificate in the work directory", new File(workdir, "wpapi.p12").isFile());
    }

    @Test
    public void clientModeConnectsOutAndUdpTakesRequests() throws Exception {
        int udpPort = SippPeer.freePort();
        // Port 0 on loopback gives a free port. The phone connects out to this socket in client
        // mode.
        try (ServerSocket controller = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Without this timeout, accept would block for ever if the phone never connects.
            controller.setSoTimeout(10000);
            startPhone(SippPeer.freePort(), "wpapiconnecttoaddress", "127.0.0.1", "wpapiconnectport",
                    Integer.toString(controller.getLocalPort()), "wpapiudplistenport", Integer.toString(udpPort),
                    "canuseudpnotifications", "1");
            conn = new Conn(controller.accept());
            assertEquals("OK,out", conn.request("testEcho,out"));

            udp.setSoTimeout(5000);
            // Two requests go in one datagram. Their replies come back together in one datagram,
            // each ending in CR LF.
            byte[] req = "testEcho,udp\r\ngetParameter,canuseudpnotifications\r\n".getBytes(StandardCharsets.UTF_8);
            // 65535 bytes holds any UDP datagram.
            DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
            long end = System.currentTimeMillis() + 10000;
            // The send is repeated until a reply comes back, because datagrams sent before the UDP
            // port is bound are lost. The loop gives up after 10 s.
            while (true) {
                udp.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), udpPort));
                try {
                    udp.receive(reply);
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    assertTrue("no UDP reply", System.currentTimeMillis() < end);
                }
            }
            assertEquals("OK,udp\r\nOK,1\r\n", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));

            // With canuseudpnotifications set to 1, the notification goes both to the TCP client
            // and to the sender of the UDP requests.
            sdk.getCommon().sendNotification("POPUP,to both", 1);
            assertEquals(PREFIX + "POPUP,to both", conn.awaitNote("POPUP,"));
            // Over UDP the line keeps its CR LF. On TCP, readLine removes it.
            udp.receive(reply);
            assertEquals(PREFIX + "POPUP,to both\r\n", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        }
    }
}
