package quarivia;

import java.io.*;
import java.net.*;

/**
 * The TCP stream transport for SIP: one client socket to host:port. This thread reads the stream
 * and hands each whole SIP message to SipHandler.processPacket; writes go through a SockSender
 * queue. One connection per object: after close() it cannot connect again.
 */
public class SocketConnection extends Thread {
    /** Largest message accepted (headers and body); a bigger one ends the connection. */
    static final int MAX_MESSAGE = 1024 * 1024;

    public PhoneCore phoneCore = null;
    String host = "";
    int port = 0;
    /**
     * These are read without the object lock by the reader, the sender and callers, so they are
     * volatile.
     */
    volatile Socket socket = null;
    volatile InetSocketAddress target = null;
    volatile SockSender sender = null;
    volatile boolean closed = false;
    /** The reader and the sender both write (a keep-alive answer, queued packets). */
    final Object writeLock = new Object();

    public SocketConnection(PhoneCore core, String host, int port) {
        this.phoneCore = core;
        this.host = host == null ? "" : host.trim();
        this.port = port;
        this.setName("TCP");
        this.setDaemon(true);
    }

    public Socket getChannel() {
        return socket;
    }

    public InetSocketAddress getTarget() {
        return target;
    }

    /**
     * Connects to host:port within timeoutMs and starts the reader and the sender; false when the
     * connection cannot be made (or this object was already used).
     */
    public synchronized boolean connect(int timeoutMs) {
        // A second call never reconnects. After close() it returns false, and while connected it
        // returns true.
        if (closed || socket != null) {
            return isConnected();
        }
        Socket s = new Socket();
        try {
            // Socket.connect rejects a negative timeout, and 0 there means wait without limit.
            s.connect(new InetSocketAddress(host, port), Math.max(timeoutMs, 0));
            // Set before either thread starts, because run() reads socket and the sender writes
            // through getChannel().
            socket = s;
            target = (InetSocketAddress) s.getRemoteSocketAddress();
            sender = new SockSender(this);
            sender.setDaemon(true);
            sender.start();
            start();
            phoneCore.addKnownAddress(host);
            phoneCore.log(4, "EVENT, tcp connected to " + phoneCore.formatAddress(host, port) + " from " + phoneCore.formatAddress(getLocalAddress(), getLocalPort()));
            return true;
        } catch (Throwable e) {
            phoneCore.logException(3, "tcp connect to " + phoneCore.formatAddress(host, port), e);
            phoneCore.onConnectionProblem();
            phoneCore.markAddressFailed(host);
            socket = null;
            target = null;
            try {
                s.close();
            } catch (Throwable e2) {
            }
            return false;
        }
    }

    /** Queues a copy of the first len bytes as a SIP packet; false when not connected. */
    public boolean send(byte[] data, int len) {
        SockSender s = sender;
        // len 0 is accepted and queued, but sendData writes nothing for it.
        if (!isConnected() || s == null || data == null || len < 0 || len > data.length) {
            return false;
        }
        SendPacket packet = new SendPacket();
        packet.type = 1;
        // Copied so the caller may reuse its buffer once this returns.
        packet.data = new byte[len];
        System.arraycopy(data, 0, packet.data, 0, len);
        packet.length = len;
        return s.enqueue(packet);
    }

    /** Writes the bytes on the channel (called by the SockSender). */
    public boolean sendData(InetSocketAddress dest, Socket channel, byte[] data, int offset, int length, int type) {
        if (channel == null || data == null || length < 1) {
            return false;
        }
        try {
            synchronized (writeLock) {
                OutputStream out = channel.getOutputStream();
                out.write(data, offset, length);
                out.flush();
            }
            if (phoneCore.logLevel > 7) {
                phoneCore.log(8, "EVENT, tcp write " + PhoneCore.intToStr(length));
            }
            return true;
        } catch (Throwable e) {
            // Closing the socket makes writes in progress fail, so errors after close() are not
            // reported.
            if (!closed) {
                phoneCore.logException(3, "tcp send " + PhoneCore.intToStr(length) + " bytes to " + phoneCore.formatAddress(host, port), e);
                phoneCore.onConnectionProblem();
            }
            return false;
        }
    }

    public int getLocalPort() {
        Socket s = socket;
        return s == null ? 0 : s.getLocalPort();
    }

    /** The local IP of the connected socket; "" when not connected. */
    public String getLocalAddress() {
        Socket s = socket;
        if (s == null || s.getLocalAddress() == null) {
            return "";
        }
        return phoneCore.addressToString(s.getLocalAddress());
    }

    public boolean isConnected() {
        Socket s = socket;
        return !closed && s != null && s.isConnected() && !s.isClosed();
    }

    /** Sends what is queued (waiting at most a second), then closes the socket. */
    public void close() {
        shutdown();
    }

    /** Closes once; true for the call that did it. */
    boolean shutdown() {
        SockSender s;
        Socket sock;
        synchronized (this) {
            if (closed) {
                return false;
            }
            // Set under the lock, so only one caller goes on to flush and close.
            closed = true;
            s = sender;
            sock = socket;
        }
        if (s != null) {
            s.flush();
            // The sender must not join itself, which would just wait out the second.
            if (Thread.currentThread() != s) {
                try {
                    s.join(1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that join() cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (sock != null) {
            try {
                // Closed after the sender had its chance to drain. This also ends a blocking read
                // in run().
                sock.close();
            } catch (Throwable e) {
            }
        }
        phoneCore.log(4, "EVENT, tcp connection to " + phoneCore.formatAddress(host, port) + " closed");
        return true;
    }

    @Override
    public void run() {
        try {
            phoneCore.registerThread("TCP");
            Socket sock = socket;
            InputStream in = sock.getInputStream();
            String remoteIp = phoneCore.addressToString(sock.getInetAddress());
            int remotePort = sock.getPort();
            int localPort = sock.getLocalPort();
            byte[] buf = new byte[16384];
            int have = 0;
            boolean failed = false;
            while (!closed && !failed) {
                if (have == buf.length) {
                    if (buf.length >= MAX_MESSAGE + 4096) {
                        phoneCore.log(2, "ERROR, tcp message from " + phoneCore.formatAddress(remoteIp, remotePort) + " too large");
                        break;
                    }
                    // Grows by doubling up to MAX_MESSAGE + 4096: 16384, 32768 and so on up to
                    // 1048576, then 1052672. A full buffer of that size ends the reader.
                    byte[] bigger = new byte[Math.min(buf.length * 2, MAX_MESSAGE + 4096)];
                    System.arraycopy(buf, 0, bigger, 0, have);
                    buf = bigger;
                }
                int count = in.read(buf, have, buf.length - have);
                if (count < 0) {
                    phoneCore.log(4, "EVENT, tcp read eof from " + phoneCore.formatAddress(remoteIp, remotePort));
                    break;
                }
                have += count;
                // every whole message in the buffer is handed on and the rest moved to the front
                while (have > 0) {
                    int skip = skipKeepAlive(buf, have);
                    int size = skip > 0 ? skip : messageSize(buf, have);
                    if (size == -2) {
                        failed = true;
                        break;
                    }
                    // -1 or a message not yet all in the buffer: wait for more bytes.
                    if (size < 0 || size > have) {
                        break;
                    }
                    SipHandler handler = phoneCore.sipHandler;
                    // With no handler the message is dropped but still removed from the buffer.
                    if (skip == 0 && handler != null) {
                        handler.processPacket(remoteIp, remotePort, buf, size, localPort, 1, this, null, null);
                    }
                    System.arraycopy(buf, size, buf, 0, have - size);
                    have -= size;
                }
            }
        } catch (Throwable e) {
            if (!closed) {
                phoneCore.logException(3, "tcp read from " + phoneCore.formatAddress(host, port), e);
            }
        }
        // Only the first closer gets true, so the transport event is sent once, and only when this
        // thread closed the connection.
        if (shutdown()) {
            SipHandler handler = phoneCore.sipHandler;
            if (handler != null) {
                handler.handleTransportEvent(6, null, -1, host, "tcp closed");
            }
        }
    }

    /**
     * The number of CR/LF bytes at the start to drop: a "\r\n\r\n" ping (RFC 5626) is answered
     * with "\r\n". A run that reaches the end of the data is kept until more arrives, unless it
     * holds a ping, so that a ping split across reads is still seen.
     */
    int skipKeepAlive(byte[] buf, int have) {
        int run = 0;
        while (run < have && (buf[run] == '\r' || buf[run] == '\n')) {
            run++;
        }
        if (run == 0) {
            return 0;
        }
        boolean ping = indexOf(buf, 0, run, CRLFCRLF) >= 0;
        if (ping) {
            SendPacket pong = new SendPacket();
            pong.type = 1;
            pong.data = new byte[] { '\r', '\n' };
            pong.length = 2;
            if (sender != null) {
                sender.enqueue(pong);
            }
            if (phoneCore.logLevel >= 6) {
                phoneCore.log(6, "EVENT, tcp keep-alive ping answered");
            }
            return run;
        }
        // For example, "\r\nINVITE" drops 2 bytes, while a lone "\r\n" at the end of the data
        // returns 0 and is kept.
        return run < have ? run : 0;
    }

    static final byte[] CRLFCRLF = { '\r', '\n', '\r', '\n' };

    /**
     * The size of the message at the start of buf (headers up to CRLFCRLF and Content-Length
     * bytes of body), -1 while its headers are incomplete, -2 when it cannot be framed.
     */
    int messageSize(byte[] buf, int have) {
        int end = indexOf(buf, 0, have, CRLFCRLF);
        if (end < 0) {
            // No header end within more than a megabyte of data cannot be framed.
            if (have > MAX_MESSAGE) {
                phoneCore.log(2, "ERROR, tcp headers too long from " + phoneCore.formatAddress(host, port));
                return -2;
            }
            return -1;
        }
        int bodyLength = 0;
        String headers = PhoneCore.bytesToString(buf, 0, end);
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            // Skips lines without a name and folded continuation lines, which start with a space
            // or tab.
            if (colon < 1 || line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                continue;
            }
            String name = line.substring(0, colon).trim();
            // "l" is the compact form. Only the first such header counts, and without one the body
            // is empty.
            if (name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("l")) {
                bodyLength = PhoneCore.parseInt(line.substring(colon + 1), -1);
                // Also catches the -1 fallback given to parseInt.
                if (bodyLength < 0 || bodyLength > MAX_MESSAGE) {
                    phoneCore.log(2, "ERROR, tcp bad content-length from " + phoneCore.formatAddress(host, port) + ": " + line);
                    return -2;
                }
                break;
            }
        }
        // For example, headers ending at offset 200 with Content-Length 50 give 200 + 4 + 50 =
        // 254.
        return end + 4 + bodyLength;
    }

    static int indexOf(byte[] buf, int from, int to, byte[] what) {
        // Only matches lying wholly between from and to are found.
        for (int i = from; i + what.length <= to; i++) {
            int j = 0;
            while (j < what.length && buf[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }
}
