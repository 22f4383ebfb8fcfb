package quarivia;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.*;

/**
 * The remote-control API (wpapi, QuariVia.wpapi): lets another program drive this phone over a
 * socket with the SipStackHandle methods, and pushes the phone's notifications to it.
 *
 * Where it listens (start() reads the settings once and starts one AsyncTaskThread per part):
 * - TCP (WPAPI_TCP_SERVER, startServer(2)) on wpapilistenip:wpapilistenport. Without
 *   wpapilistenport the platform's default port that SettingsLoader sets (apiPort, else
 *   apiSecondaryPort: desktop 18422, service 18522, SDK 18622, web 19422) is used; 0 everywhere
 *   means no server. An empty wpapilistenip means 127.0.0.1 (0.0.0.0 listens on every interface).
 * - TLS (WPAPI_TLS_SERVER, startServer(4)) on wpapilistenip:wpapilistenporttls. wpapiforcetls=1
 *   turns the plain TCP server off; TLS then listens on wpapilistenporttls, or on the TCP port when
 *   that is not set. The server certificate is a self-signed one that the JDK's keytool makes at
 *   first use in the work directory (wpapi.p12, PKCS12, password "quarivia-wpapi").
 * - UDP (WPAPI_TCP_UDP, startTcpUdp()) on wpapilistenip:wpapiudplistenport, only when
 *   canuseudpnotifications is 1 or more: each datagram holds one or more command lines, the
 *   replies go back to the sender in one datagram, and the last 16 senders get the notifications,
 *   one datagram each.
 * - Client mode (WPAPI_TCP_CLIENT, startTcpClient()): connects out to
 *   wpapiconnecttoaddress:wpapiconnectport (without wpapiconnectport the platform's
 *   apiConnectPort), over TLS when wpapiforcetls is set, and takes commands there as a server
 *   connection does. It connects again 5 s after a connection ends or fails, until the stack stops.
 * Each accepted connection is handled on its own thread (WPAPI_SRV_TCP_CLIENT, handleClient).
 *
 * The protocol: UTF-8 text lines ended by LF or CRLF; every line sent back ends with CRLF.
 * - A request is an SDK method name (SipStackHandle's public methods, any letter case) and its
 *   arguments, separated by commas: "registerNow", "call,-1,1002", "hangup",
 *   "setParameter,serveraddress,127.0.0.1". The method is chosen by name and argument count; the
 *   text arguments become int, long, boolean (true/false, 1/0) or String. When more arguments are
 *   given than any method of that name takes, the last String parameter takes the rest of the
 *   line, commas included ("sendChat,1002,hello, world"). Empty lines are ignored.
 * - Escapes, in requests, replies and notifications alike: "\\" is a backslash, "\r" and "\n" are
 *   CR and LF, and (in requests) "\," is a comma inside an argument. So every message, a multi-line
 *   SIP message too, is exactly one line ("sendSip,OPTIONS sip:1002@h SIP/2.0\r\nVia: ...").
 * - The reply to each request is one line: "OK,<result>" (void and null give "OK,", byte[] is
 *   base64) or "ERROR,<reason>" (unknown method, wrong argument count, an argument of the wrong
 *   type, or the exception the method threw).
 * - Every notification of the phone is pushed to every connected client as one line: the
 *   notification prefix (wpnotificationprefix, "WPNOTIFICATION," by default) and the notification
 *   in the format SIPNotification parses, e.g. "WPNOTIFICATION,STATUS,1,Calling...,1002,...".
 *   Replies and notifications go out in the order they were made, so a reply may come after the
 *   notifications its request caused.
 * - The stack's stop (stop, restart, requestStop, requestExit ...) stops this API as well: the
 *   connections close, and a restart opens the servers again.
 *
 * Example session (nc 127.0.0.1 18422; "register,1001,secret,127.0.0.1,false" or "registerNow"
 * registers; notification lines shortened here):
 *   getParameter,serveraddress
 *   OK,127.0.0.1:5060
 *   call,-1,1002
 *   OK,true
 *   WPNOTIFICATION,STATUS,1,Calling...,1002,1001,1,,...
 *   WPNOTIFICATION,STATUS,1,Ringing...,1002,1001,1,,...
 *   WPNOTIFICATION,STATUS,1,In Call,1002,1001,1,,...
 *   hangup
 *   OK,true
 *   WPNOTIFICATION,STATUS,1,Call Finished,1002,1001,1,,...
 *   WPNOTIFICATION,CDR,1,1002,1001,1002,127.0.0.1:5060,...,Local hangup
 *   getVolume,x
 *   ERROR,argument 1 of getVolume is not an int: x
 *   dial,1002
 *   ERROR,unknown method: dial
 */
public class Wpapi {
    /** The self-signed server certificate's keystore, in the work directory. */
    static final String KEYSTORE_FILE = "wpapi.p12";
    /**
     * Used as both the store and the key password; makeKeystore has to write the file with this
     * same value.
     */
    static final String KEYSTORE_PASSWORD = "quarivia-wpapi";
    /** Longest request line, in bytes; a longer one ends the connection. */
    static final int MAX_LINE = 1024 * 1024;
    /** Lines waiting for one slow client; past this the oldest are dropped. */
    static final int MAX_QUEUED = 10000;
    static final int MAX_UDP_PEERS = 16;
    static final int RECONNECT_MS = 5000;
    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int HANDSHAKE_TIMEOUT_MS = 10000;

    /** SipStackHandle's public instance methods by lower-case name, fewest String parameters first. */
    static final Map<String, List<Method>> METHODS = sdkMethods();

    final QuariVia frame;
    final PhoneCore core;
    /** The SDK handle the commands run on, bound to this phone; made at the first command. */
    SipStackHandle handle = null;
    /**
     * Volatile because the accept, receive, reader and writer loops read it without taking the
     * lock.
     */
    volatile boolean stopped = false;
    /** Server sockets, the UDP socket and a client-mode socket while it connects: closed by stop(). */
    final List<Closeable> listeners = new ArrayList<Closeable>();
    final List<Client> clients = new ArrayList<Client>();
    final LinkedList<SocketAddress> udpPeers = new LinkedList<SocketAddress>();
    /**
     * Set only while the UDP loop runs; notificationSent reads it without the lock and skips UDP
     * while it is null.
     */
    volatile DatagramSocket udpSocket = null;

    public Wpapi(QuariVia frame) {
        this.frame = frame;
        this.core = frame.common;
    }

    /** Starts the servers and the client mode that the settings ask for, each on its own task thread. */
    public void start() {
        // With wpapiforcetls set there is no plain TCP server; tlsPort() then falls back to the
        // TCP port.
        if (PhoneCore.wpapiForceTls < 1 && listenPort() > 0) {
            new AsyncTaskThread(core, AsyncTaskThread.WPAPI_TCP_SERVER);
        }
        if (tlsPort() > 0) {
            new AsyncTaskThread(core, AsyncTaskThread.WPAPI_TLS_SERVER);
        }
        if (core.wpapiConnectAddress.length() > 0 && connectPort() > 0) {
            new AsyncTaskThread(core, AsyncTaskThread.WPAPI_TCP_CLIENT);
        }
        if (core.canUseUdpNotifications > 0 && core.wpapiUdpListenPort > 0) {
            new AsyncTaskThread(core, AsyncTaskThread.WPAPI_TCP_UDP);
        }
    }

    /** Closes every server, connection and the UDP socket; the task threads then end. */
    public void stop() {
        // Set before taking the lock, so the loops and track() see it at once; anything tracked
        // later is closed at once.
        stopped = true;
        List<Closeable> open = new ArrayList<Closeable>();
        List<Client> connected = new ArrayList<Client>();
        // Copied under the lock and closed outside it; notifyAll wakes startTcpClient from its
        // reconnect wait.
        synchronized (this) {
            open.addAll(listeners);
            listeners.clear();
            connected.addAll(clients);
            clients.clear();
            udpPeers.clear();
            notifyAll();
        }
        for (Closeable c : open) {
            closeQuietly(c);
        }
        // Each connection gets what is queued for it (up to a second), then closes.
        for (Client c : connected) {
            c.finish();
        }
        // One shared deadline: all connections together get about 1 s, not 1 s each.
        long end = System.currentTimeMillis() + 1000;
        for (Client c : connected) {
            try {
                // Never joins its own thread, which would wait the whole deadline for itself.
                if (c != Thread.currentThread()) {
                    // At least 1 ms, because join(0) would wait without limit.
                    c.join(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closed even when its writer has not finished, so no connection outlives stop().
            closeQuietly(c.socket);
        }
    }

    int listenPort() {
        if (core.wpapiListenPort > 0) {
            return core.wpapiListenPort;
        }
        return core.apiPort > 0 ? core.apiPort : core.apiSecondaryPort;
    }

    int tlsPort() {
        if (core.wpapiListenPortTls > 0) {
            return core.wpapiListenPortTls;
        }
        // For example, wpapiforcetls=1, no wpapilistenporttls and listen port 18422 put TLS on
        // 18422.
        return PhoneCore.wpapiForceTls > 0 ? listenPort() : 0;
    }

    int connectPort() {
        return core.wpapiConnectPort > 0 ? core.wpapiConnectPort : core.apiConnectPort;
    }

    InetAddress listenAddress() throws UnknownHostException {
        String ip = core.wpapiListenIp == null ? "" : core.wpapiListenIp.trim();
        return InetAddress.getByName(ip.length() > 0 ? ip : "127.0.0.1");
    }

    // ------------------------------------------------------------------ servers and connections

    /**
     * WPAPI_TCP_SERVER (mode 2, TCP) and WPAPI_TLS_SERVER (mode 4, TLS): listens and hands each
     * accepted connection to a WPAPI_SRV_TCP_CLIENT thread; returns when the server is closed.
     */
    public void startServer(int mode) {
        int port = mode == 4 ? tlsPort() : listenPort();
        String name = (mode == 4 ? "tls" : "tcp") + " server";
        ServerSocket server = null;
        try {
            if (mode == 4) {
                server = serverContext().getServerSocketFactory().createServerSocket(port, 50, listenAddress());
            } else {
                server = new ServerSocket(port, 50, listenAddress());
            }
            // track() has already closed the socket when stop() came first.
            if (!track(server)) {
                return;
            }
            core.log(2, "EVENT, wpapi " + name + " listening on " + core.formatAddress(server.getInetAddress().getHostAddress(), server.getLocalPort()));
        } catch (Throwable e) {
            core.logException(1, "wpapi " + name + " on port " + PhoneCore.intToStr(port), e);
            closeQuietly(server);
            return;
        }
        while (!stopped && !core.shuttingDown) {
            try {
                Socket s = server.accept();
                if (core.logLevel >= 4) {
                    core.log(4, "EVENT, wpapi " + name + " accepted " + s.getRemoteSocketAddress());
                }
                new AsyncTaskThread(core, AsyncTaskThread.WPAPI_SRV_TCP_CLIENT, s, mode);
            } catch (Throwable e) {
                // Accept errors on an open server are logged and the loop goes on; once stop()
                // closes the server, accept throws and the loop ends.
                if (!stopped && !server.isClosed()) {
                    core.logException(3, "wpapi " + name + " accept", e);
                    continue;
                }
                break;
            }
        }
        untrack(server);
        closeQuietly(server);
    }

    /**
     * WPAPI_TCP_CLIENT: connects out to the controlling program and serves the connection as a
     * server connection; connects again RECONNECT_MS after it ends, until stop().
     */
    public void startTcpClient() {
        String host = core.wpapiConnectAddress.trim();
        int port = connectPort();
        boolean tls = PhoneCore.wpapiForceTls > 0;
        Thread t = Thread.currentThread();
        AsyncTaskThread task = t instanceof AsyncTaskThread ? (AsyncTaskThread) t : null;
        while (!stopped && !core.shuttingDown && (task == null || !task.stopped)) {
            Socket s = null;
            try {
                if (tls) {
                    SSLContext ctx = core.sslContext != null ? core.sslContext : SSLContext.getDefault();
                    s = ctx.getSocketFactory().createSocket();
                } else {
                    s = new Socket();
                }
                // Tracked only while connecting, so stop() can abort a connect that hangs; once
                // connected, the socket is closed through the client list instead.
                if (!track(s)) {
                    break;
                }
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                untrack(s);
                core.log(3, "EVENT, wpapi connected to " + core.formatAddress(host, port));
                handleClient(task, tls ? 4 : 2, s);
            } catch (Throwable e) {
                untrack(s);
                closeQuietly(s);
                if (!stopped) {
                    core.logException(3, "wpapi connect to " + core.formatAddress(host, port), e);
                }
            }
            // The reconnect wait runs on this monitor, so stop()'s notifyAll ends it early; a
            // connection that ended normally also waits RECONNECT_MS.
            synchronized (this) {
                if (stopped) {
                    break;
                }
                try {
                    wait(RECONNECT_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** WPAPI_TCP_UDP: the UDP endpoint; returns when the socket is closed. */
    public void startTcpUdp() {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket(core.wpapiUdpListenPort, listenAddress());
            if (!track(ds)) {
                return;
            }
            udpSocket = ds;
            core.log(2, "EVENT, wpapi udp listening on " + core.formatAddress(ds.getLocalAddress().getHostAddress(), ds.getLocalPort()));
        } catch (Throwable e) {
            core.logException(1, "wpapi udp on port " + PhoneCore.intToStr(core.wpapiUdpListenPort), e);
            closeQuietly(ds);
            return;
        }
        // 65535 bytes is the largest UDP payload; the buffer is reused, since each datagram is
        // decoded before the next receive.
        byte[] buf = new byte[65535];
        while (!stopped && !core.shuttingDown) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                SocketAddress from = p.getSocketAddress();
                synchronized (this) {
                    // Most recent sender first; a 17th distinct sender drops the one heard from
                    // least recently.
                    udpPeers.remove(from);
                    udpPeers.addFirst(from);
                    while (udpPeers.size() > MAX_UDP_PEERS) {
                        udpPeers.removeLast();
                    }
                }
                StringBuilder replies = new StringBuilder();
                for (String line : new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    if (line.trim().length() > 0) {
                        replies.append(execute(line)).append("\r\n");
                    }
                }
                // A datagram holding only blank lines gets no reply.
                if (replies.length() > 0) {
                    byte[] out = replies.toString().getBytes(StandardCharsets.UTF_8);
                    ds.send(new DatagramPacket(out, out.length, from));
                }
            } catch (Throwable e) {
                if (!stopped && !ds.isClosed()) {
                    core.logException(3, "wpapi udp", e);
                    continue;
                }
                break;
            }
        }
        udpSocket = null;
        untrack(ds);
        closeQuietly(ds);
    }

    /**
     * WPAPI_SRV_TCP_CLIENT (and the client mode): serves one connection until it closes. Requests
     * are read and run here; a writer thread sends the replies and the notifications in order.
     */
    public void handleClient(AsyncTaskThread task, int mode, Socket socket) {
        if (socket == null) {
            return;
        }
        Client c = null;
        try {
            socket.setTcpNoDelay(true);
            if (socket instanceof SSLSocket) {
                // A peer that never completes the handshake frees the thread after 10 s; 0
                // afterwards lets a connection sit idle between requests.
                socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                ((SSLSocket) socket).startHandshake();
                socket.setSoTimeout(0);
            }
            c = new Client(socket);
            // Checked in the same lock as the add, so either stop() sees this client or this
            // thread sees stopped.
            synchronized (this) {
                if (stopped) {
                    closeQuietly(socket);
                    return;
                }
                clients.add(c);
            }
            c.start();
            // Bytes are collected up to LF and decoded per whole line, so a multi-byte UTF-8
            // character is never split.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (!stopped && (task == null || !task.stopped)) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                if (b != '\n') {
                    // The CR counts too; a line may reach MAX_LINE bytes, and one more byte before
                    // the LF ends the connection.
                    if (line.size() >= MAX_LINE) {
                        core.log(2, "ERROR, wpapi request line too long from " + socket.getRemoteSocketAddress());
                        break;
                    }
                    line.write(b);
                    continue;
                }
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                if (text.trim().length() > 0) {
                    // Runs on the reader thread; the reply is queued behind any notifications
                    // already queued for this client.
                    c.send(execute(text));
                }
            }
        } catch (Throwable e) {
            if (!stopped && !socket.isClosed()) {
                core.logException(4, "wpapi connection " + socket.getRemoteSocketAddress(), e);
            }
        } finally {
            if (c != null) {
                // The writer sends what is left and closes the socket; without a Client the socket
                // is closed here.
                c.finish();
                synchronized (this) {
                    clients.remove(c);
                }
            } else {
                closeQuietly(socket);
            }
            if (core.logLevel >= 4) {
                core.log(4, "EVENT, wpapi connection closed " + socket.getRemoteSocketAddress());
            }
        }
    }

    /** PhoneCore.sendNotification calls this with every notification: it goes to every client. */
    public void notificationSent(String line) {
        if (line == null || stopped) {
            return;
        }
        // Only the notification is escaped; the prefix is sent as set.
        String text = core.notificationPrefix + escape(line);
        List<Client> to;
        List<SocketAddress> peers;
        // A snapshot under the lock; the sending happens outside it, so a slow peer never holds
        // the monitor.
        synchronized (this) {
            if (clients.isEmpty() && udpPeers.isEmpty()) {
                return;
            }
            to = new ArrayList<Client>(clients);
            peers = new ArrayList<SocketAddress>(udpPeers);
        }
        for (Client c : to) {
            c.send(text);
        }
        DatagramSocket ds = udpSocket;
        if (ds != null && !peers.isEmpty()) {
            byte[] out = (text + "\r\n").getBytes(StandardCharsets.UTF_8);
            for (SocketAddress a : peers) {
                try {
                    ds.send(new DatagramPacket(out, out.length, a));
                } catch (Throwable e) {
                    // the peer is gone or unreachable: nothing to do for a datagram
                }
            }
        }
    }

    /** Keeps a socket to close on stop(); false (and closes it) when already stopped. */
    synchronized boolean track(Closeable c) {
        if (stopped) {
            closeQuietly(c);
            return false;
        }
        listeners.add(c);
        return true;
    }

    synchronized void untrack(Closeable c) {
        listeners.remove(c);
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The TLS server's context, with the certificate from wpapi.p12 in the work directory; keytool
     * makes that file first when it does not exist.
     */
    SSLContext serverContext() throws Exception {
        File file = new File(core.workPath, KEYSTORE_FILE);
        // Class lock, so two Wpapi instances sharing a work directory never run keytool on the
        // same file at once.
        synchronized (Wpapi.class) {
            if (!file.isFile()) {
                makeKeystore(file);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    void makeKeystore(File file) throws Exception {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // keytool writes a temporary file that is renamed only on success, so a half-written
        // keystore is never loaded; a leftover one is deleted first.
        File tmp = new File(dir, KEYSTORE_FILE + ".tmp");
        tmp.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + (PhoneCore.isWindows() ? "keytool.exe" : "keytool");
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-noprompt", "-alias", "wpapi",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=quarivia wpapi",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", tmp.getAbsolutePath(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to the end before waitFor, so keytool cannot block on a full pipe.
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                output.write(b, 0, n);
            }
        }
        int rc = p.waitFor();
        if (rc != 0 || !tmp.isFile()) {
            tmp.delete();
            throw new IOException("keytool failed (" + rc + "): " + output.toString("UTF-8").trim());
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
        core.log(2, "EVENT, wpapi made its TLS server certificate in " + file);
    }

    // ------------------------------------------------------------------ requests

    /**
     * The handle's constructor also makes it SipStackHandle's static instance; it is bound to this
     * phone, so getInstance() still reaches the same phone.
     */
    synchronized SipStackHandle handle() {
        // Synchronized, so concurrent first commands make only one handle.
        if (handle == null) {
            // The handle's constructor clears a pending exit request; that is not this handle's to clear.
            boolean exit = PhoneCore.exitRequested;
            SipStackHandle h = new SipStackHandle();
            PhoneCore.exitRequested = exit;
            h.quariVia = frame;
            h.core = frame.common;
            handle = h;
        }
        return handle;
    }

    /** Runs one request line on the SDK handle: its reply line, "OK,..." or "ERROR,...". */
    String execute(String line) {
        List<String> args = split(line);
        // split() always returns at least one field, so remove(0) is safe; the name is matched in
        // any letter case.
        String name = args.remove(0).trim();
        if (core.logLevel >= 5) {
            core.log(5, "EVENT, wpapi request " + name + " (" + args.size() + " arguments)");
        }
        List<Method> named = METHODS.get(name.toLowerCase(Locale.ROOT));
        if (named == null) {
            return "ERROR," + escape("unknown method: " + name);
        }
        List<Method> candidates = new ArrayList<Method>();
        for (Method m : named) {
            if (m.getParameterCount() == args.size()) {
                candidates.add(m);
            }
        }
        // For example, "sendChat,1002,hello, world" gives three fields; a two-parameter sendChat
        // ending in String gets "1002" and "hello, world", the join putting the comma back.
        if (candidates.isEmpty()) {
            // More arguments than taken: the last String parameter takes the rest of the line.
            int most = 0;
            for (Method m : named) {
                int n = m.getParameterCount();
                // n > most >= 0, so n - 1 is a valid index; only methods that take fewer than the
                // given arguments qualify.
                if (n > most && n < args.size() && m.getParameterTypes()[n - 1] == String.class) {
                    most = n;
                }
            }
            if (most > 0) {
                String rest = String.join(",", args.subList(most - 1, args.size()));
                args = new ArrayList<String>(args.subList(0, most - 1));
                args.add(rest);
                for (Method m : named) {
                    if (m.getParameterCount() == most && m.getParameterTypes()[most - 1] == String.class) {
                        candidates.add(m);
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            // Sorted distinct counts, e.g. "it takes 1 or 3".
            TreeSet<Integer> counts = new TreeSet<Integer>();
            for (Method m : named) {
                counts.add(m.getParameterCount());
            }
            StringBuilder takes = new StringBuilder();
            for (Integer n : counts) {
                takes.append(takes.length() > 0 ? " or " : "").append(n);
            }
            return "ERROR," + escape("wrong argument count for " + named.get(0).getName() + ": " + args.size()
                    + " given, it takes " + takes);
        }
        String problem = null;
        // Tried in METHODS order; when none converts, the first conversion problem is the reply.
        for (Method m : candidates) {
            Object[] values = new Object[args.size()];
            String bad = convert(m, args, values);
            if (bad != null) {
                if (problem == null) {
                    problem = bad;
                }
                continue;
            }
            // The first candidate that converts is invoked; if it throws, that error is the reply
            // and no other overload is tried.
            try {
                Object result = m.invoke(handle(), values);
                return "OK," + escape(resultText(result));
            } catch (InvocationTargetException e) {
                // Reports the method's own exception rather than the reflection wrapper.
                Throwable t = e.getCause() != null ? e.getCause() : e;
                core.logException(3, "wpapi " + m.getName(), t);
                return "ERROR," + escape(t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : ""));
            } catch (Throwable t) {
                return "ERROR," + escape(t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : ""));
            }
        }
        return "ERROR," + escape(problem);
    }

    /** Fills values from the text arguments; null when all converted, else what was wrong. */
    static String convert(Method m, List<String> args, Object[] values) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            String a = args.get(i);
            // String arguments keep their spaces; numbers and booleans are trimmed first, so " 5"
            // is 5.
            String t = a.trim();
            String where = "argument " + (i + 1) + " of " + m.getName();
            try {
                if (types[i] == String.class) {
                    values[i] = a;
                } else if (types[i] == int.class) {
                    values[i] = Integer.valueOf(t);
                } else if (types[i] == long.class) {
                    values[i] = Long.valueOf(t);
                } else if (types[i] == boolean.class) {
                    if (t.equalsIgnoreCase("true") || t.equals("1")) {
                        values[i] = Boolean.TRUE;
                    } else if (t.equalsIgnoreCase("false") || t.equals("0")) {
                        values[i] = Boolean.FALSE;
                    } else {
                        return where + " is not a boolean: " + a;
                    }
                } else {
                    return where + " (" + types[i].getSimpleName() + ") cannot be given as text";
                }
            } catch (NumberFormatException e) {
                // Only the int and long branches throw this, so the message names one of them.
                return where + " is not " + (types[i] == int.class ? "an int" : "a long") + ": " + a;
            }
        }
        return null;
    }

    static String resultText(Object result) {
        if (result == null) {
            return "";
        }
        if (result instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) result);
        }
        return String.valueOf(result);
    }

    /** The comma-separated fields of a request, with the escapes undone; never empty. */
    static List<String> split(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ',') {
                fields.add(f.toString());
                f.setLength(0);
            } else if (ch == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                if (next == 'n') {
                    f.append('\n');
                } else if (next == 'r') {
                    f.append('\r');
                } else if (next == '\\' || next == ',') {
                    f.append(next);
                } else {
                    f.append(ch).append(next);
                }
            } else {
                f.append(ch);
            }
        }
        // The last field is always added: "" gives [""] and "a," gives ["a", ""].
        fields.add(f.toString());
        return fields;
    }

    /** Backslash, CR and LF as "\\", "\r" and "\n", so that the text is one line. */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // Most text has nothing to escape and is returned as it is.
        if (text.indexOf('\\') < 0 && text.indexOf('\r') < 0 && text.indexOf('\n') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    static Map<String, List<Method>> sdkMethods() {
        Map<String, List<Method>> map = new HashMap<String, List<Method>>();
        for (Method m : SipStackHandle.class.getDeclaredMethods()) {
            // Synthetic methods are left out so that bridge methods do not appear as extra
            // overloads.
            if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || m.isSynthetic()) {
                continue;
            }
            String key = m.getName().toLowerCase(Locale.ROOT);
            List<Method> l = map.get(key);
            if (l == null) {
                l = new ArrayList<Method>();
                map.put(key, l);
            }
            l.add(m);
        }
        for (List<Method> l : map.values()) {
            // Where two overloads take as many arguments, the one with fewer String parameters
            // (the stricter match) is tried first.
            l.sort(Comparator.comparingInt(Wpapi::stringParameters).thenComparing(Method::toString));
        }
        return map;
    }

    static int stringParameters(Method m) {
        int n = 0;
        for (Class<?> t : m.getParameterTypes()) {
            if (t == String.class) {
                n++;
            }
        }
        return n;
    }

    /** One connection: its writer thread sends the queued lines (replies and notifications) in order. */
    final class Client extends Thread {
        final Socket socket;
        final LinkedList<String> queue = new LinkedList<String>();
        /**
         * Guarded by queue; once true, send drops every line.
         */
        boolean done = false;

        Client(Socket socket) {
            this.socket = socket;
            setName("wpapi-writer");
            setDaemon(true);
        }

        void send(String line) {
            synchronized (queue) {
                if (done) {
                    return;
                }
                // A client that does not read keeps at most 10000 lines; the oldest are dropped
                // first.
                if (queue.size() >= MAX_QUEUED) {
                    queue.removeFirst();
                }
                queue.add(line);
                queue.notifyAll();
            }
        }

        /** The reader is done: the writer sends what is queued, then closes the socket. */
        void finish() {
            synchronized (queue) {
                done = true;
                queue.notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                while (true) {
                    String line;
                    synchronized (queue) {
                        // The loop ends only when done is set and the queue is empty, so
                        // everything queued before finish() is still sent.
                        while (queue.isEmpty() && !done) {
                            queue.wait();
                        }
                        if (queue.isEmpty()) {
                            break;
                        }
                        line = queue.removeFirst();
                    }
                    out.write(line);
                    out.write("\r\n");
                    synchronized (queue) {
                        // Flushed only when the queue is empty, so a burst of lines goes out in
                        // few writes.
                        if (!queue.isEmpty()) {
                            continue;
                        }
                    }
                    out.flush();
                }
                out.flush();
            } catch (Throwable e) {
                if (!stopped && !socket.isClosed()) {
                    core.logException(4, "wpapi send to " + socket.getRemoteSocketAddress(), e);
                }
            } finally {
                // After a write error too, later sends are dropped and nothing stays queued.
                synchronized (queue) {
                    done = true;
                    queue.clear();
                }
                closeQuietly(socket);
            }
        }
    }
}
