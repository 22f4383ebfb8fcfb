package quarivia;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * A scripted SIP peer: Debian's sipp (package sip-tester) running one scenario from the test
 * resources (folder sipp/), or one of its built-in ones, on 127.0.0.1, on a port that was free a
 * moment before: as a UAS, or as a UAC calling the phone (launch with a remote address).
 * The test is skipped (JUnit Assume) when sipp is not on the PATH.
 */
final class SippPeer {
    /** What waitFor returns when sipp has not ended in time. */
    static final int TIMED_OUT = -1;

    final int port;
    final File dir;
    private final Process process;
    private final File messageLog;
    private final File errorLog;
    private final File screenLog;

    private SippPeer(int port, File dir, Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
        this.messageLog = new File(dir, "messages.log");
        this.errorLog = new File(dir, "errors.log");
        this.screenLog = new File(dir, "screen.log");
    }

    /** True when an executable named sipp is on the PATH. */
    static boolean available() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String d : path.split(File.pathSeparator)) {
            File f = new File(d, "sipp");
            // Skips empty PATH entries, which would otherwise look in the current folder.
            if (d.length() > 0 && f.isFile() && f.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts sipp with the scenario sipp/{scenario} over transport "u1" (UDP) or "t1" (TCP) for one
     * call (-m 1), each keyValues pair given as "-key name value". Returns once sipp listens (at
     * most 5 s). sipp ends by itself after 60 s at the latest (-timeout, counted as a failure).
     */
    static SippPeer start(String scenario, String transport, String... keyValues) throws Exception {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keyValues come in pairs");
        }
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            options.add("-key");
            options.add(keyValues[i]);
            options.add(keyValues[i + 1]);
        }
        return launch(scenario, transport, 0, null, options.toArray(new String[0]));
    }

    /**
     * Starts sipp as start() does, more generally: scenario is a test resource (a name ending in
     * ".xml", from sipp/) or one of sipp's built-in scenarios ("uas", "uac": -sn); port is sipp's
     * SIP port (0: a free one); remote, when not null, is the host:port sipp sends its requests to
     * (a UAC calling the phone); options are further sipp arguments as given (e.g. "-rtp_echo",
     * "-d", "1500", "-key", "name", "value"). sipp's media sockets (-mp) go to a free port pair.
     */
    static SippPeer launch(String scenario, String transport, int port, String remote, String... options) throws Exception {
        Assume.assumeTrue("sipp (Debian package sip-tester) is not on the PATH", available());
        File dir = Files.createTempDirectory("sipp").toFile();
        List<String> cmd = new ArrayList<String>();
        cmd.add("sipp");
        if (scenario.endsWith(".xml")) {
            File scenarioFile = new File(dir, scenario);
            // sipp reads a scenario from a file path, so the resource is copied into sipp's folder
            // first.
            try (InputStream in = SippPeer.class.getResourceAsStream("/sipp/" + scenario)) {
                if (in == null) {
                    throw new IllegalArgumentException("no test resource sipp/" + scenario);
                }
                Files.copy(in, scenarioFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            cmd.add("-sf");
            cmd.add(scenarioFile.getAbsolutePath());
        } else {
            cmd.add("-sn");
            cmd.add(scenario);
        }
        // sipp takes the remote host:port as a positional argument after the scenario.
        if (remote != null) {
            cmd.add(remote);
        }
        // Only a transport starting with "u" is waited for in the UDP table; anything else is
        // treated as TCP.
        boolean udp = transport.startsWith("u");
        if (port <= 0) {
            port = freePort();
        }
        // -i with -bind_local keeps sipp on 127.0.0.1. -timeout_error turns the 60 s limit into a
        // failing exit. Options come after these, so they can add to them.
        String[] fixed = { "-t", transport, "-i", "127.0.0.1",
                "-bind_local", "-p", Integer.toString(port), "-mp", Integer.toString(freeMediaPort()), "-m", "1", "-nostdin",
                "-trace_msg", "-message_file", new File(dir, "messages.log").getAbsolutePath(),
                "-trace_err", "-error_file", new File(dir, "errors.log").getAbsolutePath(),
                "-timeout", "60s", "-timeout_error" };
        for (String s : fixed) {
            cmd.add(s);
        }
        for (String s : options) {
            cmd.add(s);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "screen.log"));
        // sipp's screen output goes to screen.log rather than a terminal.
        pb.environment().put("TERM", "dumb");
        SippPeer peer = new SippPeer(port, dir, pb.start());
        peer.awaitListening(udp, 5000);
        return peer;
    }

    /** A port that is free for both UDP and TCP on 127.0.0.1 (checked by binding, then closed). */
    static int freePort() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < 50; i++) {
            int port;
            // The TCP bind picks the port; the UDP bind on the same number checks UDP. Both
            // sockets are closed before returning, so another process can still take the port
            // before sipp binds it.
            try (ServerSocket ss = new ServerSocket(0, 1, lo)) {
                port = ss.getLocalPort();
            }
            try (DatagramSocket ds = new DatagramSocket(port, lo)) {
                return port;
            } catch (java.net.SocketException taken) {
                // next one
            }
        }
        throw new IllegalStateException("no free port");
    }

    /**
     * A port p for sipp's media (-mp): sipp binds p (audio) and p + 2 (video); p .. p + 3 were free
     * for UDP on 127.0.0.1 a moment ago.
     */
    static int freeMediaPort() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (int i = 0; i < 50; i++) {
            // Rounds down to an even port, so p to p + 3 covers audio RTP and RTCP and video RTP
            // and RTCP.
            int p = freePort() & ~1;
            List<DatagramSocket> held = new ArrayList<DatagramSocket>();
            try {
                for (int k = 0; k < 4; k++) {
                    held.add(new DatagramSocket(p + k, lo));
                }
                return p;
            } catch (java.net.SocketException taken) {
                // next one
            } finally {
                // Closed on success too: the ports must be free again when sipp binds them.
                for (DatagramSocket d : held) {
                    d.close();
                }
            }
        }
        throw new IllegalStateException("no free media ports");
    }

    /** Waits until the kernel shows sipp's socket on the port (Linux /proc/net), or ms passed. */
    private void awaitListening(boolean udp, long ms) throws InterruptedException {
        File table = new File(udp ? "/proc/net/udp" : "/proc/net/tcp");
        // /proc/net shows the local port as four uppercase hex digits after a colon, e.g. 5060 as
        // ":13C4".
        String needle = String.format(":%04X", port);
        long end = System.currentTimeMillis() + ms;
        // Stops early when sipp has exited, and simply returns when ms run out; the caller is not
        // told which.
        while (System.currentTimeMillis() < end && process.isAlive()) {
            // Without /proc/net there is nothing to watch, so it waits a fixed 300 ms instead.
            if (!table.exists()) {
                Thread.sleep(300);
                return;
            }
            try {
                for (String line : Files.readAllLines(table.toPath())) {
                    String[] f = line.trim().split("\\s+");
                    // local_address is field 1; state 0A is LISTEN for TCP (UDP sockets show 07)
                    if (f.length > 3 && f[1].endsWith(needle) && (udp || f[3].equals("0A"))) {
                        return;
                    }
                }
            } catch (Exception e) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Waits at most seconds for sipp to end: its exit code (0 = the scenario passed), or TIMED_OUT. */
    int waitFor(int seconds) throws InterruptedException {
        if (process.waitFor(seconds, TimeUnit.SECONDS)) {
            return process.exitValue();
        }
        return TIMED_OUT;
    }

    /** The messages sipp sent and received so far (its -trace_msg log). */
    String messages() {
        return read(messageLog);
    }

    /** sipp's error log (-trace_err): why a scenario failed. */
    String errors() {
        return read(errorLog);
    }

    /** How many requests with this method (e.g. "REGISTER") sipp received so far. */
    int received(String method) {
        // The trailing space stops a method from matching a longer name that starts with it.
        return count("message received", method + " ");
    }

    /** The first message sipp received that starts with this text (e.g. "SIP/2.0 302"), "" when none. */
    String receivedMessage(String startLine) {
        // The message log separates messages with lines of 20 or more dashes; a message matches
        // when one of its lines starts with the text.
        for (String block : messages().split("\n-{20,}")) {
            if (block.contains("message received") && block.contains("\n" + startLine)) {
                // Drops the log's own lines above the start line.
                return block.substring(block.indexOf("\n" + startLine) + 1);
            }
        }
        return "";
    }

    /** How many messages starting with this text (e.g. "SIP/2.0 200") sipp sent so far. */
    int sent(String startLine) {
        return count("message sent", startLine);
    }

    private int count(String direction, String startLine) {
        int n = 0;
        for (String block : messages().split("\n-{20,}")) {
            if (block.contains(direction) && block.contains("\n" + startLine)) {
                n++;
            }
        }
        return n;
    }

    /** A text for assertion messages: the exit state, the error log and the message log. */
    String report() {
        // exitValue throws while sipp runs, hence the isAlive check first.
        return "sipp " + (process.isAlive() ? "still running" : "exit " + process.exitValue()) + " in " + dir
                + "\n--- errors:\n" + errors() + "\n--- messages:\n" + messages() + "\n--- screen (tail):\n"
                + tail(read(screenLog), 1500);
    }

    /**
     * Ends sipp (TERM, then KILL after 2 s) if it still runs, and deletes its folder (assertion
     * messages carry report() already).
     */
    void stop() {
        if (process.isAlive()) {
            process.destroy();
            try {
                // Gives sipp 2 s to end after TERM before it is killed.
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    process.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                // Keeps the interrupt visible to the caller after killing sipp.
                Thread.currentThread().interrupt();
            }
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    private static String read(File f) {
        try {
            return TestSupport.read(f);
        } catch (Exception e) {
            // A log sipp has not written yet reads as "".
            return "";
        }
    }

    private static String tail(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
