package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Port knocking over UDP (the delayed start-up task 46): knock sends a datagram with the knock
 * text to a listener on the server's host, which opens the way for the sender's address. The
 * knocks go out from the socket listen bound, so that the listener's answers come back to it;
 * they are logged, and PhoneCore.portKnockState records how far it got (1 knocked, 2 answered).
 */
public class PortKnocker {
    PhoneCore core = null;
    /** Set by the caller (14 for the start-up knock); shown in the log. */
    public int mode = 0;
    DatagramSocket socket = null;
    volatile boolean stopped = false;
    /** Answers received. */
    public volatile int answers = 0;

    public PortKnocker(PhoneCore core) {
        this.core = core;
    }

    /**
     * Binds the UDP socket for knocks and answers (port 0: any free one) and starts reading
     * answers. Returns how far it got: 7 listening, 3 the socket could not be bound, 1 stopped.
     */
    public int listen(int port) {
        if (stopped) {
            return 1;
        }
        // A second call while bound only reports 7: the port argument is not used then and no
        // second reader starts.
        if (socket != null) {
            return 7;
        }
        try {
            // The socket is made unbound so that SO_REUSEADDR can be set before bind; setting it
            // after binding has no effect.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (Throwable e) {
            core.logError(3, "(portknock) listen " + PhoneCore.intToStr(port), e);
            socket = null;
            return 3;
        }
        // The reader gets its own reference, because stop() nulls the field while the reader may
        // still be blocked in receive.
        final DatagramSocket s = socket;
        Thread reader = new Thread(() -> read(s), "PortKnocker");
        reader.setDaemon(true);
        reader.start();
        core.log(5, "EVENT,(portknock) listening on " + PhoneCore.intToStr(s.getLocalPort()) + " mode " + PhoneCore.intToStr(mode));
        return 7;
    }

    private void read(DatagramSocket s) {
        // One 1500-byte buffer is reused for every answer; a longer datagram is cut to this size,
        // and only p.getLength() bytes are read from it.
        byte[] buf = new byte[1500];
        while (!stopped && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                answers++;
                PhoneCore.portKnockState = 2;
                core.log(5, "EVENT,(portknock) answer from " + core.formatAddress(p.getAddress().getHostAddress(), p.getPort()) + ": "
                        + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim());
            } catch (Throwable e) {
                // Once stop() has run, the closed socket makes receive throw; that is the normal
                // end and is not logged. Any other error is logged and waits 100 ms, so a lasting
                // fault does not spin.
                if (!stopped && !s.isClosed()) {
                    core.logError(4, "(portknock) receive", e);
                    PhoneCore.sleepMs(100);
                }
            }
        }
    }

    /** Sends the knock text to ip:port (from the listening socket when there is one). */
    public void knock(String ip, int port, String payload) {
        byte[] data = (payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8);
        DatagramSocket s = socket;
        // Without a listening socket the knock goes from a temporary socket, closed in finally, so
        // no answer can come back to listen's reader.
        boolean own = s == null;
        try {
            if (own) {
                s = new DatagramSocket();
            }
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
            // The state only moves up to 1, so a knock after an answer leaves 2 in place.
            if (PhoneCore.portKnockState < 1) {
                PhoneCore.portKnockState = 1;
            }
            core.log(5, "EVENT,(portknock) knocked " + core.formatAddress(ip, port) + " (" + PhoneCore.intToStr(data.length) + " bytes)");
        } catch (Throwable e) {
            core.logError(3, "(portknock) knock " + core.formatAddress(ip, port), e);
        } finally {
            if (own && s != null) {
                s.close();
            }
        }
    }

    /** Closes the socket; the reader ends. */
    public void stop() {
        // stopped is set before the close so the reader's catch sees it and ends quietly.
        stopped = true;
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }
}
