package quarivia;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * An FTP server for the tests: Debian's python3-pyftpdlib, started as
 * "python3 -m pyftpdlib -p PORT -w -d DIR -u user -P pass" on 127.0.0.1 with a temporary folder
 * as its root. The test is skipped (JUnit Assume) when no python3 with the module is found.
 */
final class FtpPeer {
    static final String USER = "user";
    static final String PASSWORD = "pass";

    final int port;
    final File dir;
    private final Process process;

    private FtpPeer(int port, File dir, Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
    }

    /** A python3 that has pyftpdlib: the one on the PATH, else Debian's; null when none. */
    static String python() {
        for (String py : new String[] { "python3", "/usr/bin/python3" }) {
            try {
                Process p = new ProcessBuilder(py, "-c", "import pyftpdlib").redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    return py;
                }
            } catch (Exception e) {
                // not this one
            }
        }
        return null;
    }

    static FtpPeer start() throws Exception {
        String py = python();
        Assume.assumeTrue("no python3 with pyftpdlib (Debian package python3-pyftpdlib)", py != null);
        File dir = Files.createTempDirectory("ftproot").toFile();
        int port = SippPeer.freePort();
        Process p = new ProcessBuilder(py, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-w", "-d",
                dir.getAbsolutePath(), "-u", USER, "-P", PASSWORD).redirectErrorStream(true)
                .redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
        FtpPeer peer = new FtpPeer(port, dir, p);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return peer;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !p.isAlive()) {
                    peer.stop();
                    throw new IllegalStateException("pyftpdlib did not start on port " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    /** ftp://user:pass@127.0.0.1:PORT (no slash at the end). */
    String url() {
        return "ftp://" + USER + ":" + PASSWORD + "@127.0.0.1:" + port;
    }

    /** Waits (at most seconds) until the file has length bytes; the file. */
    File awaitFile(String name, long length, int seconds) throws InterruptedException {
        File f = new File(dir, name);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while ((!f.isFile() || f.length() != length) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return f;
    }

    void stop() {
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // ends with the JVM
        }
    }
}
