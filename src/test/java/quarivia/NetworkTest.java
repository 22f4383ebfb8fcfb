package quarivia;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Network discovery through SipStackHandle. The NAT check against the
 * stand-in responder (stubs/NatResponder.java) and its rules; DNS SRV and A lookups through
 * Debian's dnsmasq; the local address task; port knocking against the stand-in listener
 * (stubs/PortKnockListener.java); the server address change task; registering again when the
 * server can be reached again. sipp is the registrar (register_auth.xml).
 */
public class NetworkTest {
    private static final String USER = "1001";
    private static final String PASSWORD = "s3cret-1001";
    /** The address the stand-in responder reports as the phone's: public-looking (TEST-NET-2, RFC 5737). */
    private static final String PUBLIC_IP = "198.51.100.23";

    private SipStackHandle sdk;
    private final List<SippPeer> sipps = new ArrayList<SippPeer>();
    private final List<Process> processes = new ArrayList<Process>();
    private final StringBuilder notes = new StringBuilder();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        for (SippPeer p : sipps) {
            p.stop();
        }
        for (Process p : processes) {
            stop(p);
        }
        // statics the settings of these tests set
        PhoneCore.useStun = 0;
        PhoneCore.stunServer1 = "";
        PhoneCore.portKnockSend = 0;
        PhoneCore.portKnockState = 0;
        PhoneCore.serverAddressChanged = false;
    }

    // ------------------------------------------------------------------ helpers

    /** A started stack: the account set through the API, then the settings (key, value pairs). */
    private SipStackHandle start(String server, String... settings) throws Exception {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", server);
        sdk.setParameter("username", USER);
        sdk.setParameter("password", PASSWORD);
        sdk.setParameter("transport", "udp");
        // Settings come in key, value pairs; an unpaired last key is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            sdk.setParameter(settings[i], settings[i + 1]);
        }
        sdk.startStack();
        // getAddress stays empty until the stack has its SIP port.
        assertTrue("the stack did not open its SIP port" + why(), await(15, () -> sdk.getAddress().length() > 0));
        return sdk;
    }

    private PhoneCore core() {
        return sdk.quariVia.common;
    }

    private SippPeer registrar(int port) throws Exception {
        // -key passes values into the scenario as keywords, so sipp expects the same user,
        // password and expiry the stack is given.
        SippPeer p = SippPeer.launch("register_auth.xml", "u1", port, null, "-key", "authuser", USER, "-key", "authpass", PASSWORD,
                "-key", "expires", "60");
        sipps.add(p);
        return p;
    }

    /** Polls notifications until cond holds or seconds pass; true when it held. */
    private boolean await(double seconds, BooleanSupplier cond) throws InterruptedException {
        // Each poll appends the notifications to notes, so why() can show them when a check fails.
        return TestPhone.await(seconds, () -> {
            if (sdk != null) {
                notes.append(sdk.poll());
            }
        }, cond);
    }

    private String why() {
        StringBuilder sb = new StringBuilder("\n--- notifications:\n").append(notes);
        try {
            // Only the last 8000 characters of the log are kept, to keep failure messages
            // readable.
            sb.append("\n--- log:\n").append(tail(TestSupport.read(new File(dir, "wplog.txt")), 8000));
        } catch (Exception e) {
            // no log
        }
        for (SippPeer p : sipps) {
            sb.append('\n').append(p.report());
        }
        return sb.toString();
    }

    private static String tail(String s, int n) {
        return s == null ? "" : s.length() <= n ? s : s.substring(s.length() - n);
    }

    private static boolean onPath(String name) {
        String path = System.getenv("PATH");
        for (String d : (path == null ? "" : path).split(File.pathSeparator)) {
            File f = new File(d, name);
            if (d.length() > 0 && f.isFile() && f.canExecute()) {
                return true;
            }
        }
        // A user's PATH often lacks /usr/sbin, where dnsmasq is installed.
        return new File("/usr/sbin/" + name).canExecute();
    }

    /** A process whose output lines are collected. */
    static final class Output {
        final Process process;
        /**
         * Appended to by the reader thread while tests read it. Iterating a synchronized list
         * needs its lock, as has and text take.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        Output(Process process) {
            this.process = process;
            Thread t = new Thread(() -> {
                // Reading the output keeps the child from blocking on a full pipe.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // ended
                }
            }, "stub-output");
            t.setDaemon(true);
            t.start();
        }

        boolean has(String start) {
            synchronized (lines) {
                for (String l : lines) {
                    if (l.startsWith(start)) {
                        return true;
                    }
                }
            }
            return false;
        }

        String text() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }
    }

    /** Runs a stand-in from stubs/ (java stubs/NAME.java ARGS) and waits for its "listening on" line. */
    private Output stub(String name, String... args) throws Exception {
        File src = new File("stubs", name + ".java");
        assertTrue("no " + src, src.isFile());
        List<String> cmd = new ArrayList<String>();
        // The java of this JVM. The launcher runs a single source file directly.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add(src.getPath());
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged in, so a failing stub's errors show in text().
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        processes.add(p);
        Output out = new Output(p);
        // 30 s, because the stub is compiled from source at launch.
        assertTrue(name + " did not start:\n" + out.text(), await(30, () -> out.has("listening on")));
        return out;
    }

    /**
     * dnsmasq (Debian package dnsmasq) on 127.0.0.1:port that answers only from its options (no
     * upstream servers, no hosts file); the test is skipped when it is not installed.
     */
    private Process dnsmasq(int port, String... records) throws Exception {
        assumeTrue("dnsmasq (Debian package dnsmasq) is not installed", onPath("dnsmasq"));
        // No config file, no upstream resolvers and no hosts file: only the records given here are
        // answered. It stays in the foreground, so destroy stops dnsmasq itself. The pid file goes
        // in the workdir.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File("/usr/sbin/dnsmasq").canExecute() ? "/usr/sbin/dnsmasq" : "dnsmasq",
                "--keep-in-foreground", "--conf-file=/dev/null", "--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces",
                "--no-resolv", "--no-hosts", "--log-facility=-", "--pid-file=" + new File(dir, "dnsmasq-" + port + ".pid").getPath()));
        cmd.addAll(Arrays.asList(records));
        // The process count in the name gives a restart on the same port a fresh log. Otherwise
        // the old "started" would be read at once.
        File log = new File(dir, "dnsmasq-" + port + "-" + processes.size() + ".log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        processes.add(p);
        // it logs "started" once its sockets are bound
        long end = System.currentTimeMillis() + 5000;
        // The loop also ends early if dnsmasq exits, for example when the port is taken.
        while (System.currentTimeMillis() < end && p.isAlive() && !TestSupport.read(log).contains("started")) {
            Thread.sleep(50);
        }
        assertTrue("dnsmasq did not start: " + TestSupport.read(log), p.isAlive() && TestSupport.read(log).contains("started"));
        return p;
    }

    private static void stop(Process p) {
        if (p.isAlive()) {
            p.destroy();
            try {
                // Waits up to 2 s after a polite destroy, then forces it.
                if (!p.waitFor(2, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    p.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs an AsyncTaskThread task to its end (at most 15 s). */
    private AsyncTaskThread task(AsyncTaskThread t) throws Exception {
        // This only waits for isDone on a task that is already made; it does not start one.
        assertTrue("task did not end", await(15, t::isDone));
        return t;
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void natCheckFindsThePublicAddressThatTheRegisterCarries() throws Exception {
        int natPort = SippPeer.freePort();
        stub("NatResponder", "127.0.0.2:" + natPort, PUBLIC_IP);
        SippPeer sipp = registrar(0);
        start("127.0.0.1:" + sipp.port, "usestun", "1", "stunserver", "127.0.0.2:" + natPort,
                "enablemediaench", "1", "mediaenchext", "upnp-ext");
        assertTrue("not registered" + why(), await(15, sdk::isRegistered));

        String register = sipp.receivedMessage("REGISTER ");
        assertTrue("the REGISTER's Contact does not carry the public address" + why(),
                register.contains("Contact: <sip:" + USER + "@" + PUBLIC_IP + ":"));
        assertTrue("Via" + why(), register.contains("Via: SIP/2.0/UDP " + PUBLIC_IP + ":"));
        // the port kept by the NAT is the one the engine bound after the check
        assertEquals(PUBLIC_IP + ":" + core().boundPort, sdk.getAddress());
        assertEquals(2, core().natCheckState);
        // the media-enhancement extension cannot be had: its stand-in never loads, the check went on
        assertNotNull(core().mediaench);
        assertTrue(core().mediaench.status < 2);
    }

    // ------------------------------------------------------------------ NAT type rules

    @Test
    public void aNatThatChangesThePortTowardsAnotherServerLeavesTheLocalAddress() throws Exception {
        int natPort = SippPeer.freePort();
        // The reported port 40000 differs from the bound port, so the mapping is taken as
        // per-destination and the local address is kept.
        stub("NatResponder", "127.0.0.2:" + natPort, PUBLIC_IP + ":40000");
        int sipPort = SippPeer.freePort();
        start("127.0.0.1:" + sipPort, "register", "false", "usestun", "1", "stunserver", "127.0.0.2:" + natPort);
        assertEquals("the answer was read" + why(), PUBLIC_IP, core().stunPublicIp);
        assertEquals(40000, core().stunPublicPort);
        assertEquals("a symmetric NAT's mapping holds towards the stun server only" + why(), "127.0.0.1:" + core().boundPort, sdk.getAddress());
    }

    @Test
    public void anAnswerNamingALocalAddressIsNoPublicAddress() throws Exception {
        int natPort = SippPeer.freePort();
        stub("NatResponder", "127.0.0.2:" + natPort); // reports the sender as it is: 127.0.0.1
        int sipPort = SippPeer.freePort();
        start("127.0.0.1:" + sipPort, "register", "false", "usestun", "1", "stunserver", "127.0.0.2:" + natPort);
        assertEquals(why(), 2, core().natCheckState);
        assertEquals("", core().stunPublicIp);
        assertEquals("127.0.0.1:" + core().boundPort, sdk.getAddress());
    }

    // ------------------------------------------------------------------ DNS

    @Test
    public void srvRecordsSteerRegistrationToTheTargetOfTheLowestPriority() throws Exception {
        SippPeer sipp = registrar(0);
        int unused = SippPeer.freePort();
        int dnsPort = SippPeer.freePort();
        // The records are name, target, port, priority, weight. sip1 has the lower priority (10)
        // and so must be chosen. Nothing listens on sip2's port, so registering there would fail.
        dnsmasq(dnsPort, "--srv-host=_sip._udp.example.test,sip2.example.test," + unused + ",20,0",
                "--srv-host=_sip._udp.example.test,sip1.example.test," + sipp.port + ",10,0",
                "--host-record=sip1.example.test,127.0.0.1", "--host-record=sip2.example.test,127.0.0.1");
        start("example.test", "dnsserver", "127.0.0.1:" + dnsPort);
        assertTrue("not registered through the SRV record" + why(), await(15, sdk::isRegistered));
        assertEquals("127.0.0.1", sdk.quariVia.serveraddr);
        assertEquals(sipp.port, sdk.quariVia.serverport);
        // The Request-URI keeps the domain name, not the resolved host.
        assertTrue(why(), sipp.receivedMessage("REGISTER ").startsWith("REGISTER sip:example.test SIP/2.0"));

        // tasks 7 and 8: the SRV and A lookups
        PhoneCore core = core();
        task(new AsyncTaskThread(core, AsyncTaskThread.DNS_LOOKUP_SRV, "example.test", ""));
        // The answer lists targets in priority order, each with its port.
        assertEquals("sip1.example.test:" + sipp.port + ",sip2.example.test:" + unused, core.lastSrvAnswer);
        assertEquals(1, core.srvLookupDone);
        task(new AsyncTaskThread(core, AsyncTaskThread.DNS_LOOKUP_A, "sip1.example.test", ""));
        assertEquals("127.0.0.1", core.lastAAnswer);
        task(new AsyncTaskThread(core, AsyncTaskThread.DNS_LOOKUP_A, "unknown.example.test", ""));
        // "-" is the answer for a name with no record.
        assertEquals("-", core.lastAAnswer);
    }

    @Test
    public void aChangedServerAddressMovesTheEngine() throws Exception {
        SippPeer sipp = registrar(0);
        int dnsPort = SippPeer.freePort();
        Process dns = dnsmasq(dnsPort, "--host-record=sip.example.test,127.0.0.3");
        start("sip.example.test:" + sipp.port, "register", "false", "dnsserver", "127.0.0.1:" + dnsPort);
        assertEquals("127.0.0.3", sdk.quariVia.serveraddr);

        // the name moves to where the registrar is
        stop(dns);
        dnsmasq(dnsPort, "--host-record=sip.example.test,127.0.0.1");
        PhoneCore core = core();
        task(new AsyncTaskThread(core, AsyncTaskThread.DNSLOOKUP_G, "sip.example.test", "false"));
        assertTrue(PhoneCore.serverAddressChanged);
        assertEquals(6, core.reconnectCause);
        assertEquals("127.0.0.1", core.getCachedAddress("sip.example.test", false));
        // The engine follows asynchronously, so the address is awaited.
        assertTrue("the engine did not follow" + why(), await(5, () -> "127.0.0.1".equals(sdk.quariVia.serveraddr)));
        // Registering is off at start (register=false), so it is asked for here.
        assertTrue(sdk.registerNow());
        assertTrue("not registered at the new address" + why(), await(15, sdk::isRegistered));
    }

    // ------------------------------------------------------------------ local address, port knock

    @Test
    public void theLocalAddressTaskConnectsASocketToTheServerAndSendsNothing() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            start("127.0.0.1:" + server.getLocalPort(), "register", "false");
            PhoneCore core = core();
            task(new AsyncTaskThread(core, AsyncTaskThread.LOCAL_IP_FROM_GOOGLE));
            assertEquals("127.0.0.1", core.googleLocalAddress);
            // nothing came from the task; the engine registers nowhere (register=false), only its
            // connectivity probe (a CRLF keep-alive) may have come by now
            server.setSoTimeout(500);
            try {
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                server.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                // Only an empty packet or one starting with CRLF is allowed: a keep-alive, not a
                // request.
                assertTrue("the server got a packet: " + text, text.trim().isEmpty() || text.startsWith("\r\n"));
            } catch (SocketTimeoutException nothing) {
                // as it should be
            }
        }
    }

    @Test
    public void portKnocksReachTheListenerOnTheServersHost() throws Exception {
        Output listener;
        try {
            // The knock port is fixed, so no free port can be chosen. If it is taken, the stub
            // never starts and the test is skipped.
            listener = stub("PortKnockListener", "127.0.0.1:59998");
        } catch (AssertionError busy) {
            assumeTrue("port 59998 is taken", false);
            return;
        }
        int dnsPort = SippPeer.freePort();
        // the knock targets are host. and www. of the vendor's domain; here the first is this machine
        String domain = new PhoneCore().serverDomain;
        dnsmasq(dnsPort, "--host-record=host." + domain + ",127.0.0.1");
        start("127.0.0.1:" + SippPeer.freePort(), "register", "false", "portknock", "1", "dnsserver", "127.0.0.1:" + dnsPort);
        assertTrue("no knock arrived" + listener.text() + why(), await(10, () -> listener.has("knock from 127.0.0.1:")));
        String knock = "";
        for (String l : new ArrayList<String>(listener.lines)) {
            // Keeps the first knock line.
            knock = knock.length() < 1 && l.startsWith("knock from ") ? l : knock;
        }
        // the knock text is made around the hidden secret, which stays hidden: only the tick counts are left
        assertTrue(knock, knock.matches("knock from 127\\.0\\.0\\.1:\\d+: \\d+"));
        assertTrue("no answer reached the knocker" + why(), await(5, () -> PhoneCore.portKnockState == 2));
    }

    // ------------------------------------------------------------------ connectivity

    @Test
    public void theAccountRegistersAgainWhenTheServerIsBack() throws Exception {
        SippPeer first = registrar(0);
        int port = first.port;
        start("127.0.0.1:" + port);
        assertTrue("not registered" + why(), await(15, sdk::isRegistered));
        PhoneCore core = core();
        // Waits for the first connectivity test, so a later failure is a change the stack must
        // notice.
        assertTrue("the first connectivity test did not pass" + why(), await(15, () -> core.inetState == 2));

        first.stop();
        assertTrue("the server's absence was not noticed" + why(), await(25, () -> !core.isInternetOk()));

        // Same port: the stack keeps the server address it started with.
        SippPeer second = registrar(port);
        // A 200 sent means a REGISTER from the stack reached the new sipp and was accepted.
        assertTrue("no REGISTER reached the server when it was back" + why(), await(25, () -> second.sent("SIP/2.0 200") > 0));
        assertTrue("not registered again" + why(), await(5, sdk::isRegistered));
        assertTrue(core.isInternetOk());
    }
}
