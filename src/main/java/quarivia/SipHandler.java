package quarivia;

import java.net.*;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SIP engine and the engine's main thread: SIP messages in and out over UDP, TCP
 * (SocketConnection) and TLS (TlsTransport), transactions and registration. Everything that
 * changes the engine's state runs on this thread: transports and API calls hand it tasks.
 */
public class SipHandler extends Thread {
    /** RFC 3261 timers, milliseconds. */
    static final long T1 = 500, T2 = 4000, TRANSACTION_TIMEOUT = 64 * T1;
    /** Seconds before a failed registration is tried again. */
    static final int REGISTER_RETRY_SECONDS = 60;

    public PhoneCore engine = null;
    QuariVia frame = null;
    public volatile boolean active = false;
    public volatile boolean stopping = false;

    /**
     * Any thread may post here. Only the engine thread takes tasks off, in runTasks or in the poll
     * of the main loop.
     */
    final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Keyed by the top Via branch. A CANCEL shares its INVITE's branch, so its key gets ":CANCEL"
     * added (sendCancel, handleMessage).
     */
    final Map<String, Transaction> transactions = new HashMap<String, Transaction>();

    // transport
    int transport = 0;
    DatagramSocket udpSocket = null;
    SocketConnection tcpConnection = null;
    TlsTransport tlsTransport = null;
    /** Transports 3, 4, 5: SIP goes framed through tlsTransport to the tunnel server, each call's RTP through a media connection of its own. */
    volatile boolean tunnel = false;
    String tunnelHost = "";
    /**
     * Media threads add entries in sendTunnelRtp while the engine thread clears the map in
     * closeTransport, so every access locks the map.
     */
    final Map<Endpoint, TunnelMedia> tunnelMedia = new HashMap<Endpoint, TunnelMedia>();
    String localIp = "";
    int localPort = 0;
    /** The host name the target was resolved from: an SRV record's target, else the proxy or server host. */
    String targetHost = "";
    /** Watches connectivity while the engine runs; started in run, stopped on the way out. */
    InetCheckThread inetCheck = null;

    // the account
    String server = "";
    String serverHost = "";
    int serverPort = 5060;
    InetAddress target = null;
    int targetPort = 5060;
    String username = "";
    String authUsername = "";
    String password = "";
    String displayName = "";

    // registration: 0 not registered, 1 registering, 2 registered, 3 failed, 4 unregistering
    volatile int regState = 0;
    String regCallId = "";
    String regFromTag = "";
    int regCseq = 0;
    int authTries = 0;
    String lastChallenge = "";
    boolean lastChallengeProxy = false;
    /** Requests sent with the nonce of lastChallenge. */
    int nonceCount = 0;
    int requestedExpires = 3600;
    /**
     * Wall-clock ms at which timers sends REGISTER again, as a refresh or as the retry after a
     * failure; 0 means nothing is due.
     */
    long refreshAt = 0;
    volatile String regFailReason = "";
    /**
     * Wall-clock ms of the last CRLF keep-alive. timers compares it with engine.keepAliveInterval.
     */
    long lastKeepAlive = 0;

    public SipHandler(PhoneCore engine) {
        this.engine = engine;
        this.frame = engine.api;
        setName("SipHandler");
        // A daemon thread: the engine thread alone does not keep the JVM running.
        setDaemon(true);
    }

    // ------------------------------------------------------------------ thread

    /** Opens the transport and runs the engine until stop() is called. */
    @Override
    public void run() {
        engine.registerThread("SipHandler");
        engine.startTime = (int) (System.currentTimeMillis() / 1000L);
        // The line array is built before anything can post a call task that indexes it.
        initLines();
        engine.subscriber = new Subscriber(this);
        engine.hasSubscriber = true;
        active = true;
        try {
            // A failed open still enters the loop below, so posted tasks (registerNow, restart)
            // can open the transport later.
            if (!openTransport()) {
                engine.sendNotification("STATUS,-1,Server address unreachable", 301);
            } else {
                engine.sendNotification("START,sip", 302);
                engine.sendNotification("STATUS,-1,Ready", 303);
                if (engine.getPushMode() >= 2 && engine.isGatewayAvailable()) {
                    runTask(34, null, -1, "", "");
                }
                if (frame != null && frame.auto_register >= 1) {
                    startRegister();
                }
            }
            // Started whether or not the transport opened.
            inetCheck = new InetCheckThread(engine);
            inetCheck.setDaemon(true);
            inetCheck.start();
            while (!stopping) {
                // With UDP, receive blocks up to the 50 ms socket timeout and so paces the loop.
                // Without UDP, the 50 ms poll on the queue paces it, and a posted task wakes it
                // early.
                if (udpSocket != null) {
                    receiveUdp();
                } else {
                    Runnable r = tasks.poll(50, TimeUnit.MILLISECONDS);
                    if (r != null) {
                        r.run();
                    }
                }
                // Drains whatever was posted while receiving, so tasks wait at most one loop turn.
                runTasks();
                timers();
            }
            // finish runs only when the loop ends normally. After an exception the calls are not
            // ended, but the transport is still closed below.
            finish();
        } catch (Throwable e) {
            engine.logException(1, "siphandler run", e);
        }
        closeTransport();
        if (inetCheck != null) {
            inetCheck.requestStop();
            inetCheck = null;
        }
        active = false;
        engine.sendNotification("STOP,sip", 304);
    }

    /** Stops the engine: unregisters first (unless told not to), waits for the thread at most ms. */
    public void stopEngine(long ms) {
        // The loop checks this flag each turn, so it ends within about 50 ms. finish can then take
        // up to 3 s more for the unregister.
        stopping = true;
        try {
            // join returns after ms even if the thread still runs. A value of 0 waits until the
            // thread ends.
            join(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs r on the engine thread. */
    void post(Runnable r) {
        tasks.add(r);
    }

    private void runTasks() {
        Runnable r;
        // A task that throws is logged and the drain goes on. Tasks posted during the drain run in
        // the same pass.
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (Throwable e) {
                engine.logException(2, "siphandler task", e);
            }
        }
    }

    /** Ends the calls and unregisters on the way out, waiting up to 3 s for the answer. */
    private void finish() {
        // hangup(-2) only posts one task per busy line. The runTasks call that follows sends those
        // BYEs and CANCELs before the unregister.
        hangup(-2, "Stop");
        runTasks();
        // Unregisters only from state 2, and only when the window has not set noUnregister.
        if (regState == 2 && (frame == null || !frame.noUnregister)) {
            sendRegister(0);
            long end = System.currentTimeMillis() + 3000;
            // unregistered() sets regState to 0 and ends the wait. Otherwise it gives up after
            // 3000 ms, well before the 32 s transaction timeout.
            while (regState == 4 && System.currentTimeMillis() < end) {
                if (udpSocket != null) {
                    receiveUdp();
                } else {
                    // Stream transports deliver responses as posted tasks, so this only sleeps and
                    // lets runTasks pick them up.
                    PhoneCore.sleepMs(20);
                }
                runTasks();
                timers();
            }
        }
    }

    private void timers() {
        long now = System.currentTimeMillis();
        // A copy, because handlers called below may start or remove transactions (for example an
        // authentication retry).
        for (Transaction t : new ArrayList<Transaction>(transactions.values())) {
            // A timed-out transaction leaves the map before its handler gets null, so the handler
            // may start a new one.
            if (now >= t.deadline) {
                transactions.remove(t.branch);
                t.handler.onResponse(null);
            } else if (t.retransmit && t.nextSend > 0 && now >= t.nextSend) {
                sendTo(t.dest, t.request.toString());
                // The interval doubles up to T2. Sends go at 0, 500, 1500, 3500, 7500 and 11500
                // ms, then every 4000 ms until the 32 s deadline.
                t.interval = Math.min(t.interval * 2, T2);
                t.nextSend = now + t.interval;
            }
        }
        callTimers(now);
        engine.subscriber.timers(now);
        // refreshAt is cleared before sending so that the response handler can set the next time.
        // State 3 is the retry 60 s after a failure.
        if (refreshAt > 0 && now >= refreshAt) {
            refreshAt = 0;
            if (regState == 2 || regState == 3) {
                sendRegister(requestedExpires);
            }
        }
        long keepAlive = engine.keepAliveInterval;
        // Keep-alives are sent only while registered over UDP. The CRLF pair parses as no message,
        // and a receiver ignores it.
        if (keepAlive > 0 && regState == 2 && transport == 0 && now - lastKeepAlive >= keepAlive) {
            lastKeepAlive = now;
            sendRaw("\r\n\r\n");
        }
    }

    // ------------------------------------------------------------------ transports

    /** Takes the account from the window's fields and the settings, and opens the transport. */
    boolean openTransport() {
        readAccount();
        // Settings 2 and up switch to transport 4 by themselves, but only from the plain
        // transports 0 to 2 and only with the licence level.
        if (PhoneCore.useTunneling >= 2 && PhoneCore.transport < 3 && tunnelAllowed()) {
            engine.log(3, "EVENT, usetunneling " + PhoneCore.useTunneling + ": the tunnel (transport 4)");
            PhoneCore.transport = 4;
        }
        tunnel = PhoneCore.transport >= 3 && PhoneCore.transport <= 5;
        transport = transportFor(PhoneCore.transport);
        // With no server, UDP is still bound (towards nothing, without a NAT check) so that
        // requests can arrive. The result is whether that bind worked.
        if (serverHost.length() < 1) {
            engine.log(3, "EVENT, no server address: not connecting");
            return openUdp(null);
        }
        try {
            resolveTarget();
        } catch (Throwable e) {
            engine.logException(2, "resolve server " + server, e);
            regFailReason = "Server address unreachable";
            return false;
        }
        if (transport == 1) {
            tcpConnection = new SocketConnection(engine, target.getHostAddress(), targetPort);
            // 5000 ms to connect. Via and Contact then carry the connection's own local address
            // and port.
            if (!tcpConnection.connect(5000)) {
                regFailReason = "Cannot connect to " + server;
                return false;
            }
            localIp = tcpConnection.getLocalAddress();
            localPort = tcpConnection.getLocalPort();
            return true;
        }
        if (tunnel) {
            // TlsTransport connects transports 4 and 5 to engine.tlsPort (5 through the HTTP proxy)
            engine.tlsPort = targetPort;
            tunnelHost = engine.hostPart(engine.tunnelServer(server));
            engine.log(4, "EVENT, sip through the tunnel (transport " + PhoneCore.transport + ") to " + engine.formatAddress(target.getHostAddress(), targetPort));
        }
        if (transport == 2) {
            if (engine.tlsValidation < 2) {
                // the context that accepts any certificate, there before the first connect (TlsTransport
                // makes one with the default trust when there is none yet, and the first message is lost)
                engine.prepareSsl();
            }
            tlsTransport = new TlsTransport(this);
            localIp = localAddressTowards(target);
            // Connected before the first request (as TCP is), so that Via and Contact carry the connection's port.
            tlsTransport.startThreadedSend(target.getHostAddress(), targetPort, null, 0, null, true, 0, serverHost);
            // Waits up to 5 s in 20 ms steps, but returns true even when the socket is not ready
            // by then.
            long end = System.currentTimeMillis() + 5000;
            while (!tlsTransport.isSocketReady() && System.currentTimeMillis() < end) {
                PhoneCore.sleepMs(20);
            }
            // 5061 stands in for Via and Contact until the connection reports its port.
            localPort = tlsTransport.localPort > 0 ? tlsTransport.localPort : 5061;
            return true;
        }
        // UDP: the NAT check runs only here, because it needs a target.
        return openUdp(target);
    }

    /**
     * Where requests go: the outbound proxy, else the server. A domain name without a port is
     * looked up as DNS SRV first (RFC 3263; checksrvrecords): the first record in the order to try
     * (lowest priority) gives host and port. The host is looked up through the engine's resolver
     * (the dnsserver setting's servers, else the system's).
     */
    void resolveTarget() throws UnknownHostException {
        // The outbound proxy, when set, takes precedence over the account's server for where
        // requests go.
        String via = frame != null && frame.cfgproxyaddress.length() > 0 ? frame.cfgproxyaddress : server;
        if (tunnel) {
            via = engine.tunnelServer(via);
        }
        String host = engine.hostPart(via);
        // The default port is 5061 for TLS, which covers the tunnels 3 to 5, and 5060 otherwise.
        int port = engine.portPart(via, transport == 2 ? 5061 : 5060);
        // SRV is skipped for tunnels, for an explicit port and for an IP literal, because in those
        // cases the address is already fixed.
        if (!tunnel && engine.checkSrvRecords > 0 && !engine.hasPort(via) && engine.isDomainName(host)) {
            String srv = engine.lookupSrv((transport == 2 ? "_sips._tcp." : transport == 1 ? "_sip._tcp." : "_sip._udp.") + host, false, 0);
            // Only the first comma-separated entry is used, and only if it has a port. For example
            // "host-a:5070,host-b:5070" gives host-a and 5070.
            String first = srv.indexOf(',') > 0 ? srv.substring(0, srv.indexOf(',')) : srv;
            if (engine.hasPort(first)) {
                engine.log(4, "EVENT, srv target for " + host + ": " + first);
                host = engine.hostPart(first);
                port = engine.portPart(first, port);
            }
        }
        // An empty result becomes UnknownHostException; openTransport catches it and reports
        // "Server address unreachable".
        String ip = engine.resolveHost(host, true, true);
        if (ip.length() < 1) {
            throw new UnknownHostException(host);
        }
        target = InetAddress.getByName(ip);
        targetPort = port;
        targetHost = host;
        // The window shows the resolved address and port.
        if (frame != null) {
            frame.serveraddr = target.getHostAddress();
            frame.serverport = targetPort;
        }
    }

    /**
     * The NAT check before the SIP port is bound (usestun, stunserver): NatCheck binds the port
     * itself (the configured one, else the one bound last, else a random even one), asks the stun
     * server which address it sees, and closes the port; the engine then binds that same port.
     * Waits waitforstun ms (7 s when unset) at most. Returns the port to bind.
     */
    int natCheck(int port) {
        // The configured port seeds engine.localPort only when no port was bound before, so a
        // re-check reuses the last bound port.
        if (port > 0 && engine.localPort <= 0) {
            engine.localPort = port;
        }
        if (engine.natServer.length() < 1) {
            engine.natServer = PhoneCore.stunServer1;
        }
        engine.stunPublicIp = "";
        engine.stunPublicPort = 0;
        engine.natCheckFailed = false;
        engine.natCheckState = 0;
        NatCheck check = new NatCheck(engine);
        check.setDaemon(true);
        engine.natCheckThread = check;
        check.start();
        try {
            // Waits waitForStun ms (7000 when unset). A check still running is terminated and
            // given 1500 ms more, so the worst case is 8.5 s.
            check.join(engine.waitForStun > 0 ? engine.waitForStun : 7000);
            if (check.isAlive()) {
                check.terminate();
                check.join(1500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        engine.log(4, "EVENT, nat check state " + engine.natCheckState + ", public " + engine.stunPublicIp + ":" + engine.stunPublicPort + ", port " + engine.boundPort);
        // The caller's port stays when natCheckState is 3 or when NatCheck bound no port.
        return engine.natCheckState != 3 && engine.boundPort > 0 ? engine.boundPort : port;
    }

    /**
     * After the NAT check (usestun on): when the stun server saw another address than ours, a NAT
     * is in between, and Via, Contact and SDP carry the public address. When the NAT kept the port,
     * or the stun server is the SIP server itself, the mapping holds towards the server: public IP
     * and port. A NAT that gave another port towards another server (symmetric) maps per
     * destination: the local address stays and the server's rport handling applies.
     */
    void usePublicAddress() {
        // Applies only when stun is on and the check ended in state 2.
        if (!(PhoneCore.useStun > 0 || PhoneCore.forceStun) || engine.natCheckState != 2) {
            return;
        }
        // The address the stun server saw wins over the configured public address and port.
        String pub = engine.stunPublicIp.length() > 3 ? engine.stunPublicIp : engine.publicIp;
        int pubPort = engine.stunPublicPort > 0 ? engine.stunPublicPort : engine.publicPort;
        // If the public address and port equal the local ones, no NAT is in the way and nothing
        // changes.
        if (pub.length() < 4 || pubPort < 1 || (pub.equals(localIp) && pubPort == localPort)) {
            return;
        }
        boolean kept = pubPort == localPort;
        // Compares by resolved IP, so a stun server under another name that is the same host still
        // counts as the SIP server.
        boolean sameServer = target != null && engine.resolveHost(PhoneCore.stunServer1, true, true).equals(target.getHostAddress());
        if (!kept && !sameServer) {
            engine.log(3, "EVENT, symmetric nat (" + hostPort(pub, pubPort) + " for port " + localPort + "): the local address stays");
            return;
        }
        engine.log(3, "EVENT, nat public address " + hostPort(pub, pubPort) + (kept ? " (port kept)" : " (port mapped)") + " in Via, Contact and SDP");
        localIp = pub;
        localPort = pubPort;
    }

    private boolean openUdp(InetAddress towards) {
        int port = engine.signalingPort;
        // The NAT check needs a target and a stun server name; without them the configured port is
        // bound directly.
        if (towards != null && (PhoneCore.useStun > 0 || PhoneCore.forceStun) && PhoneCore.stunServer1.length() > 1) {
            port = natCheck(port);
        }
        try {
            // Port 0 asks the system for any free port.
            udpSocket = port > 0 ? new DatagramSocket(port) : new DatagramSocket(0);
        } catch (SocketException e) {
            engine.logException(2, "bind sip port " + port, e);
            try {
                // If the wanted port is taken, any free port is used rather than failing.
                udpSocket = new DatagramSocket(0);
            } catch (SocketException e2) {
                engine.logException(1, "bind sip port", e2);
                return false;
            }
        }
        try {
            // The 50 ms timeout makes receive return, so the loop can run tasks and timers.
            udpSocket.setSoTimeout(50);
        } catch (SocketException e) {
        }
        localIp = towards != null ? localAddressTowards(towards) : engine.getLocalIp();
        localPort = udpSocket.getLocalPort();
        // Remembered so that the next NAT check binds the same port again.
        engine.localPort = localPort;
        // Must follow the lines above, because it compares the public address with localIp and
        // localPort.
        usePublicAddress();
        engine.log(4, "EVENT, sip udp on " + localIp + ":" + localPort);
        return true;
    }

    /** The local address that reaches addr (a connected UDP socket sends nothing). */
    static String localAddressTowards(InetAddress addr) {
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket only picks the route and sends nothing, so any port works
            // here.
            s.connect(addr, 9);
            InetAddress local = s.getLocalAddress();
            if (local != null && !local.isAnyLocalAddress()) {
                return local.getHostAddress();
            }
        } catch (Throwable e) {
        }
        // When no route is known, a loopback target gets its own address and anything else gets
        // 127.0.0.1.
        return addr.isLoopbackAddress() ? addr.getHostAddress() : "127.0.0.1";
    }

    /**
     * 65536 bytes holds any UDP payload. The buffer is reused: receiveUdp copies the text out
     * before the next receive.
     */
    private final byte[] udpBuffer = new byte[65536];

    private void receiveUdp() {
        try {
            DatagramPacket p = new DatagramPacket(udpBuffer, udpBuffer.length);
            udpSocket.receive(p);
            // Every datagram is read as UTF-8 and handled at once on this thread.
            handleMessage(p.getAddress().getHostAddress(), p.getPort(), new String(p.getData(), 0, p.getLength(), "UTF-8"), 0);
        } catch (SocketTimeoutException e) {
            // nothing arrived: the loop runs its timers
        } catch (Throwable e) {
            // Closing the socket while stopping throws here, so that case is silent. Other errors
            // sleep 50 ms so that a failing socket does not spin the loop.
            if (!stopping) {
                engine.logException(3, "sip udp receive", e);
                PhoneCore.sleepMs(50);
            }
        }
    }

    void closeTransport() {
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        if (tcpConnection != null) {
            tcpConnection.close();
            tcpConnection = null;
        }
        if (tlsTransport != null) {
            tlsTransport.stopConnection();
            tlsTransport = null;
        }
        // Each call's media connection closes with the transport. The lock keeps media threads
        // from adding entries meanwhile.
        synchronized (tunnelMedia) {
            for (TunnelMedia m : tunnelMedia.values()) {
                m.tls.stopConnection();
            }
            tunnelMedia.clear();
        }
    }

    /** The engine's transport for PhoneCore.transport: 1 tcp, 2 tls (the tunnels 3, 4, 5 too), else 0 udp. */
    static int transportFor(int t) {
        // For example, 1 gives 1, 2 gives 2, 3 to 5 give 2, and 0, 6 or -1 give 0.
        return t == 1 || t == 2 ? t : t >= 3 && t <= 5 ? 2 : 0;
    }

    /** The engine picks the tunnel by itself (usetunneling) only with the licence TLS needs. */
    static boolean tunnelAllowed() {
        return PhoneCore.licenseLevel >= 40;
    }

    /** A call's media connection to the tunnel server; named once "CC:media <Call-ID>" went out on it. */
    static final class TunnelMedia {
        final TlsTransport tls;
        boolean named = false;

        TunnelMedia(TlsTransport tls) {
            this.tls = tls;
        }
    }

    /**
     * Sends one RTP packet of ep through the tunnel as a 'g' frame, on the call's own media
     * connection: opened by the first packet, named with "CC:media <Call-ID>" once connected
     * (packets before that are dropped). Called from ep's media thread only.
     */
    boolean sendTunnelRtp(Endpoint ep, byte[] pkt, int len) {
        // Read once, because the engine thread may replace target while this media thread runs.
        InetAddress to = target;
        if (to == null) {
            return false;
        }
        TunnelMedia m;
        synchronized (tunnelMedia) {
            m = tunnelMedia.get(ep);
            // The first packet only opens the connection and is dropped. The next ones are dropped
            // too until the socket is ready.
            if (m == null) {
                m = new TunnelMedia(new TlsTransport(ep));
                tunnelMedia.put(ep, m);
                m.tls.startThreadedSend(to.getHostAddress(), targetPort, null, 0, ep, false, 0, tunnelHost);
                return false;
            }
        }
        if (!m.tls.isSocketReady()) {
            return false;
        }
        // The name is sent once per connection. If that send fails, the next packet tries again,
        // and packets are dropped until it succeeds.
        if (!m.named) {
            byte[] hello = PhoneCore.encodeText("CC:media " + ep.callId);
            byte[] f = PhoneCore.tunnelFrame(hello, 0, hello.length, false);
            m.named = m.tls.sendBuffer(to.getHostAddress(), targetPort, f, f.length, ep, false);
            if (!m.named) {
                return false;
            }
        }
        byte[] f = PhoneCore.tunnelFrame(pkt, 0, len, true);
        return m.tls.sendBuffer(to.getHostAddress(), targetPort, f, f.length, ep, false);
    }

    /** Closes ep's media connection through the tunnel, if it has one (ep's stopMedia). */
    void closeTunnelMedia(Endpoint ep) {
        TunnelMedia m;
        synchronized (tunnelMedia) {
            // Removed under the lock and stopped outside it, so a slow close does not block media
            // threads.
            m = tunnelMedia.remove(ep);
        }
        if (m != null) {
            m.tls.stopConnection();
        }
    }

    /** With sipmsgnotifications on: the SIP notification of a message sent ("out") or received ("in"), in base64 to stay one line. */
    void sipNotification(String direction, String host, int port, String text) {
        if (engine.sipMsgNotifications > 0 && text.trim().length() > 0) {
            engine.sendNotification("SIP," + direction + "," + hostPort(host, port) + ",_BASE64_" + Base64Codec.encode(text), 352);
        }
    }

    /**
     * Sends a message on the current transport: a request to the server (or the outbound proxy),
     * else to its Request-URI's host; a response over UDP to its top Via (RFC 3261 18.2.2), on a
     * stream the connection it came in on. A response is kept to answer a retransmission.
     */
    boolean sendRaw(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            // May be null, for example for the CRLF keep-alive. A null message is still sent, to
            // the target.
            SipMessage m = SipMessage.parse(text);
            if (m != null && m.header("Call-ID").length() > 0) {
                lastSentByCall.put(m.header("Call-ID").trim(), text);
            }
            InetSocketAddress dest = destinationOf(m);
            sipNotification("out", dest == null ? "" : dest.getHostString(), dest == null ? 0 : dest.getPort(), text);
            if (m != null && !m.isRequest()) {
                // Kept so that a retransmitted request gets this same answer (see handleMessage).
                lastResponses.put(m.transactionKey(), text);
            }
            if (engine.logLevel >= 5 && text.length() > 4) {
                engine.log(5, "EVENT, sip out to " + (dest == null ? "" : hostPort(dest.getHostString(), dest.getPort())) + "\r\n" + text);
            }
            // With no target and no usable address nothing is sent, on stream transports as well.
            if (dest == null) {
                return false;
            }
            // TCP and TLS ignore dest: every message goes on the one connection to the target.
            if (transport == 1 && tcpConnection != null) {
                return tcpConnection.send(data, data.length);
            }
            if (transport == 2 && tlsTransport != null) {
                if (tunnel) {
                    data = PhoneCore.tunnelFrame(data, 0, data.length, false);
                }
                // A dead TLS connection is opened again, carrying this message as its first data.
                if (!tlsTransport.isAlive() && !tlsTransport.connected) {
                    return tlsTransport.startThreadedSend(target.getHostAddress(), targetPort, data, data.length, null, true, 0, serverHost);
                }
                return tlsTransport.sendBuffer(target.getHostAddress(), targetPort, data, data.length, null, true);
            }
            if (udpSocket != null) {
                udpSocket.send(new DatagramPacket(data, data.length, dest));
                return true;
            }
        } catch (Throwable e) {
            engine.logException(3, "sip send", e);
        }
        return false;
    }

    /** Where a message goes: a response to its top Via's received and rport, else sent-by; a request to the target, or without one to its Request-URI's host. */
    InetSocketAddress destinationOf(SipMessage m) {
        if (m != null && !m.isRequest()) {
            // Only the first value of the first Via counts. sentBy drops the protocol and the
            // parameters.
            String via = m.header("Via").split(",")[0], sentBy = via.replaceFirst("^\\S+\\s+", "").replaceFirst(";.*", "").trim();
            String received = SipMessage.param(via, "received");
            return new InetSocketAddress(received.length() > 0 ? received : engine.hostPart(sentBy), PhoneCore.parseInt(SipMessage.param(via, "rport"), engine.portPart(sentBy, 5060)));
        }
        // With a target, every request goes there whatever its Request-URI says.
        if (target != null || m == null) {
            return target == null ? null : new InetSocketAddress(target, targetPort);
        }
        // For example, "sip:bob@host:5080;transport=udp" gives host:5080, and a URI without a port
        // uses 5060.
        String hostport = m.uri.replaceFirst("^sips?:([^@]*@)?", "").replaceFirst("[;?].*", "");
        return hostport.length() < 1 ? null : new InetSocketAddress(engine.hostPart(hostport), engine.portPart(hostport, 5060));
    }

    /**
     * A SIP message arrived from addr:port on a transport (0 udp, 1 tcp, 2 tls); the reply goes
     * back on the connection that brought it (tcpConn, udpSocket or tlsConn; null when not that
     * one). data is the transport's own buffer: copied before it is kept.
     */
    public boolean processPacket(String addr, int port, byte[] data, int len, int localPort, int transport,
            SocketConnection tcpConn, DatagramSocket udpSocket, TlsTransport tlsConn) {
        if (data == null || len <= 0) {
            return false;
        }
        final String text;
        try {
            // The String copies the bytes, because data belongs to the transport and is reused
            // after this returns.
            text = new String(data, 0, len, "UTF-8");
        } catch (Throwable e) {
            return false;
        }
        if (transport == 2 && tlsConn != null && tlsConn.localPort > 0) {
            // Posted so that the port changes only on the engine thread, before the message is
            // handled.
            post(() -> this.localPort = tlsConn.localPort);
        }
        post(() -> handleMessage(addr, port, text, transport));
        return true;
    }

    /** 5: the transport reconnected, register again; 6: the connection closed. */
    public void handleTransportEvent(int event, Endpoint ep, int line, String address, String reason) {
        engine.log(4, "EVENT, transport event " + event + " " + reason);
        if (event == 5) {
            // Runs on the engine thread. Only a registered account registers again over the new
            // connection.
            post(() -> {
                if (regState == 2) {
                    sendRegister(requestedExpires);
                }
            });
        } else if (event == 6) {
            post(() -> {
                // A close during stop, or while not registered, is not reported as a failure.
                if (regState == 2 && !stopping) {
                    registerFailed("Connection closed");
                }
            });
        }
    }

    // ------------------------------------------------------------------ messages in

    void handleMessage(String addr, int port, String text, int via) {
        // CRLF keep-alives and other blank data end here.
        if (text.trim().length() < 1) {
            return;
        }
        sipNotification("in", addr, port, text);
        SipMessage m = SipMessage.parse(text);
        if (m == null) {
            engine.log(4, "WARNING, unparsable sip message from " + addr);
            return;
        }
        if (engine.logLevel >= 5) {
            engine.log(5, "EVENT, sip in from " + addr + ":" + port + "\r\n" + text);
        }
        lastReceivedByCall.put(m.header("Call-ID"), text);
        if (m.isRequest()) {
            lastFromPeer.put(userOf(uriOf(m.header("From"))), text);
            // A request whose transaction was already answered gets the stored response, and the
            // response handlers never see it.
            String again = lastResponses.get(m.transactionKey());
            if (again != null) {
                // A retransmission: the last answer goes again (RFC 3261 17.2.2).
                sendRaw(again);
                return;
            }
        }
        if (!m.isRequest()) {
            // The CSeq method tells a CANCEL's response apart from the INVITE's, because both
            // carry the same branch.
            String method = m.header("CSeq").trim().replaceFirst("^\\d+\\s*", "");
            Transaction t = transactions.get(m.branch() + (method.equals("CANCEL") ? ":CANCEL" : ""));
            // Without a transaction the response is late or stray. Only a repeated 2xx to an
            // INVITE gets an answer.
            if (t == null) {
                Endpoint ep = byCallId(m.header("Call-ID"));
                if (ep != null && method.equals("INVITE") && m.status >= 200 && m.status < 300 && ep.lastAck.length() > 0) {
                    // A 2xx sent again: our ACK was lost.
                    sendRaw(ep.lastAck);
                }
                return;
            }
            // A final response ends the transaction. A provisional response to a non-INVITE
            // changes nothing, so it keeps being retransmitted.
            if (m.status >= 200) {
                transactions.remove(t.branch);
            } else if (t.invite) {
                // Proceeding: no more retransmissions, and the callee may ring for minutes.
                t.nextSend = 0;
                // 300000 ms gives 5 minutes to ring from now on.
                t.deadline = System.currentTimeMillis() + 300000;
            }
            t.handler.onResponse(m);
            return;
        }
        handleRequest(m);
    }

    /** Requests from the server: OPTIONS is answered; what the engine does not do gets 501. */
    void handleRequest(SipMessage req) {
        switch (req.method) {
            case "INVITE":
                onInvite(req);
                return;
            case "ACK":
                onAck(req);
                return;
            case "BYE":
                onBye(req);
                return;
            case "CANCEL":
                onCancel(req);
                return;
            case "INFO":
                onInfo(req);
                return;
            case "REFER":
                onRefer(req);
                return;
            case "NOTIFY":
                onNotify(req);
                return;
            case "SUBSCRIBE":
                engine.subscriber.onSubscribe(req);
                return;
            case "MESSAGE":
                onMessage(req);
                return;
            default:
                break;
        }
        // Only OPTIONS is answered here; any other method gets 501.
        if (req.method.equals("OPTIONS")) {
            SipMessage resp = req.response(200, "OK");
            resp.add("Allow", ALLOW);
            resp.add("Accept", "application/sdp");
            sendRaw(resp.toString());
            return;
        }
        sendRaw(req.response(501, "Not Implemented").toString());
    }

    static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, NOTIFY, REFER, INFO, SUBSCRIBE";

    // ------------------------------------------------------------------ messages out

    /** Sends a message to dest over UDP, or to the server when dest is null or the transport is a stream. */
    boolean sendTo(InetSocketAddress dest, String text) {
        // sendTo falls back to sendRaw when dest is null or no UDP socket exists, so on stream
        // transports a dest is ignored.
        if (dest == null || udpSocket == null) {
            return sendRaw(text);
        }
        sipNotification("out", dest.getAddress().getHostAddress(), dest.getPort(), text);
        try {
            byte[] data = text.getBytes("UTF-8");
            udpSocket.send(new DatagramPacket(data, data.length, dest));
            return true;
        } catch (Throwable e) {
            engine.logException(3, "sip send to " + dest, e);
            return false;
        }
    }

    /** Starts a client transaction: the request is sent and, over UDP, sent again until answered. */
    void startTransaction(SipMessage req, ResponseHandler handler) {
        startTransaction(req, handler, null);
    }

    /** A client transaction whose request goes to dest (UDP) instead of the server when dest is given. */
    void startTransaction(SipMessage req, ResponseHandler handler, InetSocketAddress dest) {
        Transaction t = new Transaction();
        t.request = req;
        t.branch = req.branch();
        t.handler = handler;
        t.invite = req.method.equals("INVITE");
        // Only UDP retransmits, because TCP and TLS carry the request reliably.
        t.retransmit = transport == 0;
        t.interval = T1;
        t.nextSend = System.currentTimeMillis() + T1;
        // TRANSACTION_TIMEOUT is 32000 ms; after it the handler gets null.
        t.deadline = System.currentTimeMillis() + TRANSACTION_TIMEOUT;
        t.dest = dest;
        // A second request with the same branch replaces the first. Each retry therefore needs a
        // new Via.
        transactions.put(t.branch, t);
        sendTo(dest, req.toString());
    }

    /** A new request inside or outside a dialog, with Via, Max-Forwards and User-Agent. */
    SipMessage newRequest(String method, String uri, String from, String to, String callId, int cseq) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.uri = uri;
        m.add("Via", newVia());
        m.add("Max-Forwards", "70");
        m.add("From", from);
        m.add("To", to);
        m.add("Call-ID", callId);
        m.add("CSeq", cseq + " " + method);
        m.add("User-Agent", userAgent());
        return m;
    }

    /** Our Via with a new branch. */
    String newVia() {
        // ";rport" is added unless useRport is negative.
        return "SIP/2.0/" + transportName() + " " + hostPort(localIp, localPort) + ";branch=" + newBranch() + (engine.useRport >= 0 ? ";rport" : "");
    }

    String transportName() {
        return transport == 1 ? "TCP" : transport == 2 ? "TLS" : "UDP";
    }

    String userAgent() {
        return PhoneCore.userAgent.length() > 0 ? PhoneCore.userAgent : PhoneCore.appName + " " + PhoneCore.versionName;
    }

    String contactUri() {
        String t = transport == 1 ? ";transport=tcp" : transport == 2 ? ";transport=tls" : "";
        return "<sip:" + username + "@" + hostPort(localIp, localPort) + t + ">";
    }

    /** The address of record: sip:user@domain. */
    String aor() {
        return "sip:" + username + "@" + server;
    }

    static String hostPort(String host, int port) {
        return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + (port > 0 ? ":" + port : "");
    }

    static String newBranch() {
        // "z9hG4bK" is the RFC 3261 branch prefix. The mask keeps the number non-negative, so up
        // to 16 hex digits follow.
        return "z9hG4bK" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    static String newTag() {
        // 40 bits, so up to 10 hex digits.
        return Long.toHexString(RANDOM.nextLong() & 0xffffffffffL);
    }

    String newCallId() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + "@" + localIp;
    }

    /**
     * SecureRandom, so branches, tags and Call-IDs cannot be predicted from earlier ones.
     */
    static final Random RANDOM = new java.security.SecureRandom();

    // ------------------------------------------------------------------ registration

    /** The account as the window and the settings give it now. */
    void readAccount() {
        // The window's fields win. Empty ones fall back to the settings below.
        if (frame != null) {
            server = frame.GetFieldServer().trim();
            username = frame.GetFieldUsername().trim();
            authUsername = frame.GetFieldAuthusername().trim();
            password = frame.GetFieldPwd();
            displayName = frame.GetFieldDisplayname().trim();
        }
        if (server.length() < 1) {
            server = engine.getSetting("serveraddress", "").trim();
        }
        if (username.length() < 1) {
            username = engine.getSetting("username", "").trim();
        }
        if (password.length() < 1) {
            // Without a password setting, engine.password is used.
            password = engine.getSetting("password", engine.password);
        }
        if (authUsername.length() < 1) {
            authUsername = engine.getSetting("authusername", username).trim();
        }
        // An empty authentication user means the account user.
        if (authUsername.length() < 1) {
            authUsername = username;
        }
        // "sip:" is stripped, so that aor() and the Request-URI do not carry it twice.
        if (server.startsWith("sip:")) {
            server = server.substring(4);
        }
        serverHost = engine.hostPart(server);
        serverPort = engine.portPart(server, 5060);
        // A positive registerInterval replaces the expiry asked for (3600 s by default).
        if (engine.registerInterval > 0) {
            requestedExpires = (int) engine.registerInterval;
        }
    }

    /**
     * Registers the account unless the register setting switched registration off (the delayed
     * start-up task calls this; the API registers with registerNow).
     */
    public void register() {
        String mode = engine.getSetting("register", "").trim();
        // Only "false" or "0" switch registration off. Empty or any other value registers.
        if (!mode.equals("false") && !mode.equals("0")) {
            registerNow();
        }
    }

    /** Registers the account the fields and settings give now; the transport follows a new server. */
    public void registerNow() {
        post(() -> {
            String oldServer = server;
            int oldTransport = transport;
            readAccount();
            int wanted = transportFor(PhoneCore.transport);
            boolean wantTunnel = PhoneCore.transport >= 3 && PhoneCore.transport <= 5;
            // The transport is rebuilt only when the server, the transport kind or the tunnel
            // changed, or when there is no target yet.
            if (!server.equals(oldServer) || wanted != oldTransport || wantTunnel != tunnel || target == null) {
                closeTransport();
                openTransport();
            }
            startRegister();
        });
    }

    void startRegister() {
        // Without a server or user nothing is sent, and regState stays as it was.
        if (serverHost.length() < 1 || username.length() < 1) {
            engine.log(3, "EVENT, register skipped: no server or username");
            return;
        }
        // No target: the failure is reported at once, and registerFailed still schedules the 60 s
        // retry.
        if (target == null) {
            registerFailed(regFailReason.length() > 0 ? regFailReason : "Server address unreachable");
            return;
        }
        // A new Call-ID and tag for each start. Refreshes and auth retries keep them, and regCseq
        // keeps rising.
        regCallId = newCallId();
        regFromTag = newTag();
        // Cleared, so that the first REGISTER goes without credentials.
        lastChallenge = "";
        sendRegister(requestedExpires);
    }

    /** Unregisters from the API (on the engine thread). */
    public void unregister() {
        post(() -> {
            refreshAt = 0;
            // A registration still in progress is withdrawn as well.
            if (regState == 2 || regState == 1) {
                sendRegister(0);
            }
        });
    }

    /** Sends REGISTER with the given expiry (0 unregisters); the last challenge answers in advance. */
    void sendRegister(int expires) {
        // Each REGISTER from here gets two authentication tries again.
        authTries = 0;
        if (expires > 0 && regState == 2) {
            // A refresh: the account stays registered while it is answered.
            sendRegisterRequest(expires);
            return;
        }
        // State 4 during the unregister is what finish waits on.
        regState = expires == 0 ? 4 : 1;
        engine.registering = expires > 0;
        if (expires > 0) {
            engine.sendNotification("REGISTER,0,0,Registering...,true,0," + username + ",", 310);
            engine.sendNotification("STATUS,-1,Registering...", 311);
        } else {
            engine.sendNotification("STATUS,-1,Unregistering", 312);
        }
        sendRegisterRequest(expires);
    }

    private void sendRegisterRequest(final int expires) {
        String uri = "sip:" + server;
        String from = (displayName.length() > 0 ? "\"" + displayName + "\" " : "") + "<" + aor() + ">;tag=" + regFromTag;
        // regCseq rises with every request of this Call-ID, including auth retries and refreshes.
        SipMessage req = newRequest("REGISTER", uri, from, "<" + aor() + ">", regCallId, ++regCseq);
        req.add("Contact", contactUri() + (expires == 0 ? ";expires=0" : ""));
        req.add("Expires", Integer.toString(expires));
        req.add("Allow", ALLOW);
        addPendingHeaders(req, -1);
        // Credentials go in advance with the last challenge. The nonce count rises per request: 1,
        // 2, 3 for the same nonce.
        if (lastChallenge.length() > 0) {
            req.add(lastChallengeProxy ? "Proxy-Authorization" : "Authorization",
                    engine.digestAuth(lastChallenge, uri, "REGISTER", authUsername, password, engine.passwordHash, ++nonceCount));
        }
        engine.lastRegisterTime = PhoneCore.now();
        startTransaction(req, resp -> onRegisterResponse(resp, expires));
    }

    void onRegisterResponse(SipMessage resp, int expires) {
        // null means 32 s without a final response.
        if (resp == null) {
            if (expires == 0) {
                unregistered();
            } else if (PhoneCore.useTunneling == 1 && !tunnel && tunnelAllowed()) {
                engine.log(3, "EVENT, no answer to REGISTER: usetunneling 1 tries the tunnel (transport 4)");
                PhoneCore.transport = 4;
                closeTransport();
                if (openTransport()) {
                    startRegister();
                } else {
                    registerFailed("No response from server");
                }
            } else {
                registerFailed("No response from server");
            }
            return;
        }
        // Provisional responses are ignored; the transaction still runs.
        if (resp.status < 200) {
            return;
        }
        // At most two credential retries, and only with a password or a password hash. Otherwise a
        // 401 or 407 falls through to the failure below.
        if ((resp.status == 401 || resp.status == 407) && authTries < 2 && (password.length() > 0 || engine.passwordHash.length() > 0)) {
            String challenge = resp.header(resp.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            boolean stale = challenge.toLowerCase(Locale.ROOT).contains("stale=true");
            // A second identical challenge without stale=true means the credentials were refused,
            // so it is not retried.
            if (challenge.length() > 0 && (lastChallenge.length() < 1 || stale || !challenge.equals(lastChallenge) || authTries == 0)) {
                authTries++;
                lastChallenge = challenge;
                nonceCount = 0;
                lastChallengeProxy = resp.status == 407;
                sendRegisterRequest(expires);
                return;
            }
        }
        // A 423 that asks for more than requestedExpires raises it for good and retries. A
        // Min-Expires at or below it ends as a failure.
        if (resp.status == 423 && expires > 0) {
            int min = PhoneCore.parseInt(resp.header("Min-Expires"), 0);
            if (min > requestedExpires) {
                requestedExpires = min;
                sendRegisterRequest(min);
                return;
            }
        }
        if (resp.status >= 300) {
            if (expires == 0) {
                unregistered();
            } else {
                registerFailed(resp.status + " " + resp.reason);
            }
            return;
        }
        if (expires == 0) {
            unregistered();
            return;
        }
        // The refresh below follows what the registrar granted, not what was asked.
        int granted = grantedExpires(resp, expires);
        regState = 2;
        regFailReason = "";
        engine.registerStatus = 2;
        engine.registerState = 2;
        engine.registered = true;
        engine.registering = false;
        // actualRegisterExpiresVal seconds when set, else granted divided by at least 1. For
        // example, 3600 s with a divisor of 2 refreshes after 1800 s, and with 0 after 3600 s.
        long refresh = engine.actualRegisterExpiresVal > 0 ? engine.actualRegisterExpiresVal
                : (long) (granted / Math.max(1.0f, engine.actualRegisterExpiresDiv));
        // At least 1 s, so a grant of 0 still schedules a refresh rather than looping.
        refreshAt = System.currentTimeMillis() + Math.max(1000L, refresh * 1000L);
        engine.sendNotification("REGISTER,0,1,Registered,true,0," + username + ",", 313);
        engine.sendNotification("STATUS,-1,Registered", 314);
    }

    /** The expiry the registrar granted: our Contact's expires parameter, else Expires, else asked. */
    int grantedExpires(SipMessage resp, int asked) {
        // The Contact is found by our host:port text. A registrar that rewrote it falls back to
        // Expires.
        String mine = hostPort(localIp, localPort);
        for (String c : resp.headers("Contact")) {
            // Splits at commas outside angle brackets. For example, "<sip:a@h1>;expires=600,
            // <sip:b@h2>" gives two contacts.
            for (String one : c.split(",(?=[^>]*(<|$))")) {
                if (one.contains(mine)) {
                    int e = PhoneCore.parseInt(SipMessage.param(one, "expires"), -1);
                    if (e >= 0) {
                        return e;
                    }
                }
            }
        }
        int e = PhoneCore.parseInt(resp.header("Expires"), -1);
        return e >= 0 ? e : asked;
    }

    void registerFailed(String reason) {
        regState = 3;
        regFailReason = reason;
        engine.registerStatus = 3;
        engine.registerState = 3;
        engine.registered = false;
        engine.registering = false;
        engine.log(2, "WARNING, register failed: " + reason);
        engine.sendNotification("REGISTER,0,2,Register Failed,true,0," + username + "," + reason, 315);
        engine.sendNotification("STATUS,-1,Register Failed", 316);
        // timers sees state 3 and registers again after 60 s, until a REGISTER succeeds or
        // unregister clears refreshAt.
        refreshAt = System.currentTimeMillis() + REGISTER_RETRY_SECONDS * 1000L;
    }

    void unregistered() {
        regState = 0;
        refreshAt = 0;
        engine.registerStatus = 0;
        engine.registerState = 0;
        engine.registered = false;
        engine.registering = false;
        engine.sendNotification("REGISTER,0,3,Unregistered,true,0," + username + ",", 317);
        engine.sendNotification("STATUS,-1,Unregistered", 318);
    }

    /** Sends OPTIONS to the server; the answer is logged. */
    public void capabilityRequest(String to) {
        post(() -> {
            // An empty to asks the server. "sip:..." is used as given, and anything else becomes
            // to@server.
            String uri = to != null && to.length() > 0 ? (to.startsWith("sip:") ? to : "sip:" + to + "@" + server) : "sip:" + server;
            SipMessage req = newRequest("OPTIONS", uri, "<" + aor() + ">;tag=" + newTag(), "<" + uri + ">", newCallId(), 1);
            req.add("Accept", "application/sdp");
            startTransaction(req, resp -> engine.log(4, "EVENT, options answered: " + (resp == null ? "timeout" : resp.status + " " + resp.reason)));
        });
    }

    /** A keep-alive to the server now (CRLF over UDP, the same over the stream transports). */
    public void keepAlive() {
        post(() -> {
            lastKeepAlive = System.currentTimeMillis();
            sendRaw("\r\n\r\n");
        });
    }

    // ------------------------------------------------------------------ calls

    /** The call lines, 1..maxLines; a finished call stays until its line is used again. */
    Endpoint[] lines = new Endpoint[1];
    /** The line the API and the window act on when they give none. */
    volatile int currentLine = 1;
    /** The last finished call, for getLastCallDetails. */
    volatile Endpoint lastCall = null;

    void initLines() {
        // At least one line. Index 0 stays unused, so the array has n + 1 slots.
        int n = Math.max(1, Math.max(PhoneCore.maxLines, engine.maxLinesEx));
        lines = new Endpoint[n + 1];
        engine.lineCount = n;
    }

    /** The endpoint of a line (-1: the current line), or null. */
    Endpoint endpoint(int line) {
        // A local copy, because initLines may replace the array. A line past the end gives null.
        Endpoint[] l = lines;
        if (line <= 0) {
            line = currentLine;
        }
        return line < l.length ? l[line] : null;
    }

    Endpoint byCallId(String callId) {
        for (Endpoint ep : lines) {
            // Finished calls (state 5) are skipped, so late requests for them get 481.
            if (ep != null && ep.callId.equals(callId) && ep.callState != 5) {
                return ep;
            }
        }
        return null;
    }

    /** The first line without a call, 0 when all are busy. */
    int freeLine(int wanted) {
        // A requested line is used only if it is free. There is no fallback to another line.
        if (wanted > 0 && wanted < lines.length) {
            return lines[wanted] == null || lines[wanted].callState == 5 ? wanted : 0;
        }
        for (int i = 1; i < lines.length; i++) {
            if (lines[i] == null || lines[i].callState == 5) {
                return i;
            }
        }
        return 0;
    }

    public boolean callInProgress() {
        for (Endpoint ep : lines) {
            if (ep != null && ep.callState >= 1 && ep.callState <= 4) {
                return true;
            }
        }
        return false;
    }

    public boolean callInSpeaking() {
        return connectedCallCount() > 0;
    }

    public int connectedCallCount() {
        int n = 0;
        for (Endpoint ep : lines) {
            if (ep != null && ep.callState == 4) {
                n++;
            }
        }
        return n;
    }

    /** A dialled number as a SIP URI: a bare number or user goes to the server's domain. */
    String toUri(String number) {
        String n = number.trim();
        if (n.startsWith("sip:") || n.startsWith("sips:")) {
            return n;
        }
        // For example, "0123 456" gives "sip:0123456@server" (spaces dropped), and "bob@host"
        // gives "sip:bob@host" (kept as typed).
        return "sip:" + (n.indexOf('@') > 0 ? n : n.replace(" ", "") + "@" + server);
    }

    /** The STATUS notification of a line. */
    void lineStatus(Endpoint ep, String text) {
        ep.statusText = text;
        // A hidden recording session keeps its status text but sends no notification.
        if (ep.srsHidden) {
            return;
        }
        engine.sendNotification("STATUS," + ep.line + "," + text + "," + ep.peerNumber + "," + username + ","
                + (ep.incoming ? 2 : 1) + "," + engine.escape(ep.peerName) + "," + ep.callId + ",1," + (regState == 2 ? 2 : 0) + ","
                + (ep.callState == 4 ? 2 : ep.callState == 5 ? 0 : 1) + "," + ep.muteState() + "," + ep.holdState() + ",0,0,,"
                + ep.rtpPacketsSent() + "," + ep.rtpPacketsReceived() + "," + ep.rtpPacketsLost() + "," + ep.rtpLossPercent(), 320);
    }

    void ring(int line, boolean on, boolean outgoing) {
        ring(engine, line, on, outgoing);
    }

    /** Starts or stops the ring of a line on its own thread (AsyncTaskThread.PLAY_RINGTONE). */
    static void ring(PhoneCore engine, int line, boolean on, boolean outgoing) {
        // Every ring start or stop runs on a new thread, so the engine thread never waits for
        // audio.
        AsyncTaskThread t = new AsyncTaskThread(engine);
        t.taskType = AsyncTaskThread.PLAY_RINGTONE;
        t.flag = on;
        t.param1 = line;
        t.param2Str = outgoing ? "outgoingcall" : "";
        t.start();
    }

    /** Starts a call on a line (<= 0: the first free one); false when no line is free. */
    public boolean call(int line, String number) {
        // A number without "@" needs a server for its domain.
        if (number == null || number.trim().length() < 1 || serverHost.length() < 1 && !number.contains("@")) {
            return false;
        }
        // API threads and the engine thread (onInvite) both claim lines. The lock keeps two calls
        // off one line.
        synchronized (this) {
            int l = freeLine(line);
            if (l == 0) {
                return false;
            }
            final Endpoint ep = new Endpoint(this, l);
            // State 1 marks the line busy at once, before startCall runs on the engine thread.
            ep.callState = 1;
            lines[l] = ep;
            currentLine = l;
            post(() -> startCall(ep, number.trim()));
        }
        return true;
    }

    void startCall(Endpoint ep, String number) {
        ep.incoming = false;
        ep.callId = newCallId();
        ep.localTag = newTag();
        ep.remoteUri = toUri(number);
        ep.remoteTarget = ep.remoteUri;
        ep.localUri = aor();
        ep.peerNumber = number;
        ep.startTime = System.currentTimeMillis();
        // Every later request of this dialog increments localCseq.
        ep.localCseq = 1;
        sendInvite(ep, ep.createOffer());
        lineStatus(ep, "Calling...");
    }

    void sendInvite(Endpoint ep, String sdp) {
        String from = (displayName.length() > 0 ? "\"" + displayName + "\" " : "") + "<" + ep.localUri + ">;tag=" + ep.localTag;
        SipMessage inv = newRequest("INVITE", ep.remoteTarget, from, "<" + ep.remoteUri + ">" + (ep.remoteTag.length() > 0 ? ";tag=" + ep.remoteTag : ""), ep.callId, ep.localCseq);
        for (String r : ep.routeSet) {
            inv.add("Route", r);
        }
        inv.add("Contact", contactUri());
        inv.add("Allow", ALLOW);
        addUui(inv, ep.line);
        addPendingHeaders(inv, ep.line);
        inv.add("Content-Type", "application/sdp");
        // Takes the line's pending SDP fields. They are used once.
        inv.body = withSdpFields(sdp, ep.line);
        // Kept so that hangup can CANCEL this INVITE.
        ep.pendingInvite = inv;
        ep.lastSentInvite = inv.toString();
        startTransaction(inv, resp -> onInviteResponse(ep, inv, resp));
    }

    void onInviteResponse(Endpoint ep, SipMessage inv, SipMessage resp) {
        if (resp == null) {
            // A timeout after the call connected does not end it.
            if (ep.callState < 4) {
                endCall(ep, 3, "408 Request Timeout");
            }
            return;
        }
        if (resp.status >= 300) {
            // A non-2xx final response is ACKed in the INVITE's own transaction, including the
            // 401/407 that is retried below.
            sendRaw(ackFor(inv, resp).toString());
        }
        String tag = SipMessage.param(resp.header("To"), "tag");
        // After a local cancel only a 2xx matters: that dialog exists at the peer and gets an ACK
        // and then a BYE.
        if (ep.callState == 5) {
            if (resp.status < 300 && resp.status >= 200) {
                // Answered after it was cancelled: the dialog is confirmed and ended at once.
                ep.remoteTag = tag;
                ep.remoteTarget = uriOf(resp.header("Contact")).length() > 0 ? uriOf(resp.header("Contact")) : ep.remoteTarget;
                sendAck(ep, cseqOf(resp));
                sendBye(ep);
            }
            return;
        }
        if (resp.status < 200) {
            // 180 and up (183 as well) count once, while calling. SDP the endpoint accepts starts
            // early media; otherwise a local ringback plays.
            if (resp.status >= 180 && ep.callState == 1) {
                ep.callState = 2;
                ep.remoteTag = tag;
                if (resp.body.length() > 0 && ep.setRemoteSdp(resp.body)) {
                    startMedia(ep);
                } else {
                    ring(ep.line, true, true);
                }
                lineStatus(ep, "Ringing...");
            }
            return;
        }
        // At most two credential retries per call, counted on the endpoint.
        if ((resp.status == 401 || resp.status == 407) && ep.inviteAuthTries < 2 && (password.length() > 0 || engine.passwordHash.length() > 0)) {
            ep.inviteAuthTries++;
            ep.inviteAuthProxy = resp.status == 407;
            String challenge = resp.header(resp.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            // The same INVITE (its custom headers and SDP) in a new transaction, with the credentials.
            inv.set("Via", newVia());
            // A new CSeq as well as a new Via, because this is a new transaction in the same
            // dialog.
            inv.set("CSeq", ++ep.localCseq + " INVITE");
            inv.set(ep.inviteAuthProxy ? "Proxy-Authorization" : "Authorization",
                    engine.digestAuth(challenge, ep.remoteTarget, "INVITE", authUsername, password, engine.passwordHash, 1));
            ep.lastSentInvite = inv.toString();
            startTransaction(inv, again -> onInviteResponse(ep, inv, again));
            return;
        }
        if (resp.status >= 300) {
            endCall(ep, 2, resp.status + " " + resp.reason);
            return;
        }
        // 2xx: the dialog is confirmed.
        boolean reinvite = ep.callState == 4;
        // The To tag of the 2xx fixes the dialog; later requests carry it.
        ep.remoteTag = tag;
        String contact = uriOf(resp.header("Contact"));
        if (contact.length() > 0) {
            ep.remoteTarget = contact;
        }
        if (!reinvite) {
            // Record-Route values are reversed for the route set on our side. A connected call
            // keeps the route set it has.
            ep.routeSet = new ArrayList<String>();
            for (String rr : resp.headers("Record-Route")) {
                ep.routeSet.add(0, rr);
            }
        }
        sendAck(ep, cseqOf(resp));
        // The dialog is confirmed and ACKed first, so an unusable answer ends the call with a BYE.
        if (resp.body.length() > 0 && !ep.setRemoteSdp(resp.body)) {
            endCall(ep, 3, "488 Not Acceptable Here");
            sendBye(ep);
            return;
        }
        if (!reinvite) {
            ep.callState = 4;
            ep.connectTime = System.currentTimeMillis();
            ring(ep.line, false, true);
            startMedia(ep);
            lineStatus(ep, "In Call");
            referProgress(ep);
            startSiprec(ep);
        }
    }

    /** The ACK of a non-2xx final response: same branch and Request-URI as the INVITE. */
    static SipMessage ackFor(SipMessage inv, SipMessage resp) {
        return sameTransaction(inv, "ACK", resp.header("To"));
    }

    /** An ACK or CANCEL in the INVITE's transaction: its Via, Request-URI, From, Call-ID, CSeq number and Route. */
    static SipMessage sameTransaction(SipMessage inv, String method, String to) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.uri = inv.uri;
        m.add("Via", inv.header("Via"));
        m.add("Max-Forwards", "70");
        m.add("From", inv.header("From"));
        m.add("To", to);
        m.add("Call-ID", inv.header("Call-ID"));
        // The INVITE's CSeq number with the new method, for example "2 INVITE" becomes "2 CANCEL".
        m.add("CSeq", inv.header("CSeq").split(" ")[0] + " " + method);
        for (String r : inv.headers("Route")) {
            m.add("Route", r);
        }
        return m;
    }

    /** A request inside the dialog of ep (ACK, BYE, re-INVITE ...). */
    SipMessage inDialog(Endpoint ep, String method, int cseq) {
        String local = "<" + ep.localUri + ">;tag=" + ep.localTag;
        String remote = "<" + ep.remoteUri + ">" + (ep.remoteTag.length() > 0 ? ";tag=" + ep.remoteTag : "");
        SipMessage m = newRequest(method, ep.remoteTarget, local, remote, ep.callId, cseq);
        for (String r : ep.routeSet) {
            m.add("Route", r);
        }
        return m;
    }

    void sendAck(Endpoint ep, int cseq) {
        SipMessage ack = inDialog(ep, "ACK", cseq);
        // Kept so that a repeated 2xx can be ACKed again. An ACK to a 2xx is not retransmitted on
        // its own.
        ep.lastAck = ack.toString();
        sendRaw(ep.lastAck);
    }

    void sendBye(Endpoint ep) {
        SipMessage bye = inDialog(ep, "BYE", ++ep.localCseq);
        addUui(bye, ep.line);
        addPendingHeaders(bye, ep.line);
        startTransaction(bye, resp -> engine.log(4, "EVENT, bye answered: " + (resp == null ? "timeout" : resp.status + " " + resp.reason)));
    }

    void startMedia(Endpoint ep) {
        new AsyncTaskThread(engine, AsyncTaskThread.START_MEDIA, ep, 0);
        engine.videoCheck(ep);
    }

    /** The SIP URI inside a name-addr or addr-spec header value. */
    static String uriOf(String value) {
        // For example, "\"Bob\" <sip:bob@h>;tag=1" and "sip:bob@h;tag=1" both give "sip:bob@h". A
        // "<" without ">" gives "".
        int lt = value.indexOf('<');
        if (lt >= 0) {
            int gt = value.indexOf('>', lt);
            return gt > lt ? value.substring(lt + 1, gt) : "";
        }
        int semi = value.indexOf(';');
        return (semi >= 0 ? value.substring(0, semi) : value).trim();
    }

    /** The user part of a SIP URI, or the URI when it has none. */
    static String userOf(String uri) {
        // For example, "sips:alice@h" gives "alice". Without "@" the URI comes back without its
        // scheme.
        String u = uri.replaceFirst("^sips?:", "");
        int at = u.indexOf('@');
        return at > 0 ? u.substring(0, at) : u;
    }

    /** The display name of a From/To value, "" when none. */
    static String displayNameOf(String value) {
        int lt = value.indexOf('<');
        // Only text before "<" counts, with its quotes removed.
        return lt > 0 ? value.substring(0, lt).trim().replace("\"", "") : "";
    }

    /** Ends a call: media and ring stop, STATUS and CDR go out. party 1 local, 2 remote, 3 error. */
    void endCall(Endpoint ep, int party, String reason) {
        // Repeated ends (a BYE racing a local hangup) do nothing.
        if (ep.callState == 5) {
            return;
        }
        ep.callState = 5;
        ep.endTime = System.currentTimeMillis();
        ep.discParty = party;
        ep.discReason = reason;
        if (!ep.lastResponse.startsWith("SIP/2.0 3") && !ep.lastResponse.startsWith("SIP/2.0 4") && !ep.lastResponse.startsWith("SIP/2.0 6")) {
            // A refusal (3xx-6xx) is still sent again until its ACK arrives.
            ep.retransmitUntil = 0;
        }
        ring(ep.line, false, !ep.incoming);
        stopSiprec(ep);
        ep.stopMedia();
        engine.stopVideo(ep);
        lastCall = ep;
        lineStatus(ep, "Call Finished");
        // Whole seconds from connect. For example, connected at 10000 ms and ended at 75500 ms
        // gives 65. An unanswered call gives 0.
        long duration = ep.connectTime > 0 ? (ep.endTime - ep.connectTime) / 1000 : 0;
        String caller = ep.incoming ? ep.peerNumber : username;
        String called = ep.incoming ? username : ep.peerNumber;
        engine.sendNotification("CDR," + ep.line + "," + ep.peerNumber + "," + caller + "," + called + ","
                + ep.remoteTarget.replaceFirst("^sips?:([^@]*@)?", "").replaceFirst(";.*", "") + "," + (ep.connectTime > 0 ? ep.connectTime / 1000 : 0) + "," + duration + ","
                + party + "," + engine.escape(reason), 321);
        referProgress(ep);
        // The general status goes back to Registered only when no line is connected or busy.
        if (connectedCallCount() == 0 && !callInProgress() && regState == 2) {
            engine.sendNotification("STATUS,-1,Registered", 322);
        }
    }

    /** Hangs up a line: BYE when connected, CANCEL while calling, a reject while it rings here. */
    public boolean hangup(int line, String reason) {
        // -2 hangs up every line in states 1 to 4, each through its own posted task.
        if (line == -2) {
            for (int i = 1; i < lines.length; i++) {
                if (lines[i] != null && lines[i].callState >= 1 && lines[i].callState <= 4) {
                    hangup(i, reason);
                }
            }
            return true;
        }
        final Endpoint ep = endpoint(line);
        // The state is checked here on the caller's thread and again inside the task.
        if (ep == null || ep.callState < 1 || ep.callState > 4) {
            return false;
        }
        post(() -> {
            String why = reason == null || reason.length() < 1 ? "Local hangup" : reason;
            // Connected calls get a BYE. Ringing incoming calls get userRejectDiscCode, or 486 by
            // default. Outgoing calls get a CANCEL.
            if (ep.callState == 4) {
                sendBye(ep);
                endCall(ep, 1, why);
            } else if (ep.callState == 3) {
                answerInvite(ep, engine.userRejectDiscCode > 0 ? engine.userRejectDiscCode : 486, null);
                endCall(ep, 1, why);
            } else if (ep.pendingInvite instanceof SipMessage) {
                sendCancel(ep, (SipMessage) ep.pendingInvite);
                endCall(ep, 1, why);
            }
        });
        return true;
    }

    void sendCancel(Endpoint ep, SipMessage inv) {
        SipMessage cancel = sameTransaction(inv, "CANCEL", inv.header("To"));
        // The CANCEL has the INVITE's branch: its transaction is found by the method as well.
        Transaction t = new Transaction();
        t.request = cancel;
        // Uses the key that handleMessage builds for CANCEL responses; startTransaction would key
        // it by the INVITE's branch.
        t.branch = inv.branch() + ":CANCEL";
        t.handler = resp -> engine.log(4, "EVENT, cancel answered: " + (resp == null ? "timeout" : resp.status + ""));
        t.retransmit = transport == 0;
        t.interval = T1;
        t.nextSend = System.currentTimeMillis() + T1;
        t.deadline = System.currentTimeMillis() + TRANSACTION_TIMEOUT;
        transactions.put(t.branch, t);
        // Goes out through sendRaw, so over UDP it always goes to the target.
        sendRaw(cancel.toString());
    }

    // ------------------------------------------------------------------ incoming calls

    void onInvite(SipMessage req) {
        Endpoint ep = byCallId(req.header("Call-ID"));
        // A known Call-ID is a re-INVITE in that dialog.
        if (ep != null) {
            onReinvite(ep, req);
            return;
        }
        // 100 goes first, before any check, and carries no To tag.
        sendRaw(req.response(100, "Trying").toString());
        String caller = userOf(uriOf(req.header("From")));
        // A blocked caller gets blockRejectCode (403 by default) and never takes a line.
        if (engine.isBlocked(caller)) {
            sendRaw(req.response(engine.blockRejectCode > 0 ? engine.blockRejectCode : 403, "Forbidden").toString());
            engine.sendNotification("BLOCK," + engine.blockType(caller) + ",call from " + caller, 346);
            return;
        }
        int l;
        // Shares the lock with call(), so an incoming and an outgoing call cannot take the same
        // line.
        synchronized (this) {
            l = freeLine(-1);
            if (l == 0) {
                // With all lines busy, the call goes with 302 to the busy forward when set, else
                // gets 486.
                if (engine.callForwardOnBusy.length() > 0) {
                    SipMessage moved = req.response(302, "Moved Temporarily");
                    moved.add("Contact", "<" + toUri(engine.callForwardOnBusy) + ">");
                    sendRaw(moved.toString());
                } else {
                    sendRaw(req.response(486, "Busy Here").toString());
                }
                return;
            }
            ep = new Endpoint(this, l);
            ep.callState = 3;
            lines[l] = ep;
        }
        ep.incoming = true;
        ep.callId = req.header("Call-ID");
        ep.remoteTag = SipMessage.param(req.header("From"), "tag");
        ep.localTag = newTag();
        ep.remoteUri = uriOf(req.header("From"));
        ep.localUri = uriOf(req.header("To"));
        ep.remoteTarget = uriOf(req.header("Contact"));
        if (ep.remoteTarget.length() < 1) {
            ep.remoteTarget = ep.remoteUri;
        }
        ep.routeSet = new ArrayList<String>(req.headers("Record-Route"));
        ep.remoteCseq = cseqOf(req);
        ep.peerNumber = userOf(ep.remoteUri);
        ep.peerName = displayNameOf(req.header("From"));
        ep.startTime = System.currentTimeMillis();
        ep.lastReceivedInvite = req.toString();
        ep.pendingInvite = req;
        // A SIPREC request is answered at once as a recording session, and none of the call
        // handling below runs.
        if (engine.siprecSrs >= 1 && req.header("Require").contains("siprec")) {
            acceptRecordingSession(ep, req);
            return;
        }
        // The current line moves to the new call only if the current line is idle or finished.
        if (endpoint(-1) == null || endpoint(-1).callState == 5 || endpoint(-1).callState == 0) {
            currentLine = l;
        }
        answerInvite(ep, 180, null);
        lineStatus(ep, "Incoming...");
        String noAnswer = engine.noAnswerForward.length() > 0 ? engine.noAnswerForward : engine.callForwardOnNoAnswer;
        if (engine.callForwardAlways.length() > 0) {
            forward(l, engine.callForwardAlways);
        } else if (PhoneCore.autoAnswer || engine.enableAutoAccept >= 3) {
            if (engine.autoAcceptDelay > 0) {
                // The delayed accept runs on the thread of a daemon Timer and posts to the engine
                // thread. accept rejects it if the call ended meanwhile.
                new Timer(true).schedule(new TimerTask() {
                    public void run() {
                        accept(l);
                    }
                }, engine.autoAcceptDelay);
            } else {
                accept(l);
            }
        } else {
            if (noAnswer.length() > 0) {
                ep.forwardTo = noAnswer;
                // For example, a timeout of 20 gives 20000 ms. Values below 1 give 1 s.
                ep.noAnswerAt = System.currentTimeMillis() + Math.max(1, engine.callForwardOnNoAnswerTimeout) * 1000L;
            }
            // With autoIgnore the call only waits silently; it is not answered or refused.
            if (engine.autoIgnore < 1) {
                ring(l, true, false);
            }
        }
    }

    static int cseqOf(SipMessage m) {
        // For example, "12 INVITE" gives 12, and a missing or malformed value gives 0.
        return PhoneCore.parseInt(m.header("CSeq").trim().split(" ")[0], 0);
    }

    /** Answers the pending INVITE of ep; 2xx carry sdp and are sent again until the ACK. */
    void answerInvite(Endpoint ep, int status, String sdp) {
        // Without a pending request there is nothing to answer.
        if (!(ep.pendingInvite instanceof SipMessage)) {
            return;
        }
        SipMessage req = (SipMessage) ep.pendingInvite;
        SipMessage resp = req.response(status, reasonPhrase(status));
        // response() makes a random tag. This replaces it with the dialog's own, so every response
        // of the call carries the same tag.
        resp.set("To", req.header("To") + (req.header("To").contains(";tag=") ? "" : ";tag=" + ep.localTag));
        // Record-Route goes back unchanged, as received.
        for (String rr : req.headers("Record-Route")) {
            resp.add("Record-Route", rr);
        }
        // 1xx and 2xx carry Contact and Allow.
        if (status < 300) {
            resp.add("Contact", contactUri());
            resp.add("Allow", ALLOW);
        } else if (status == 302 && ep.forwardTo.length() > 0) {
            resp.add("Contact", "<" + toUri(ep.forwardTo) + ">");
        }
        if (sdp != null) {
            resp.add("Content-Type", "application/sdp");
            resp.body = withSdpFields(sdp, ep.line);
        }
        // Kept for callTimers, which sends it again until the ACK arrives.
        ep.lastResponse = resp.toString();
        sendRaw(ep.lastResponse);
        // Over UDP every final response is repeated, refusals included, because their ACK also
        // needs a repeat to arrive.
        if (status >= 200 && transport == 0) {
            // Sent again (T1 doubling) until the ACK arrives.
            ep.retransmitInterval = T1;
            ep.retransmitAt = System.currentTimeMillis() + T1;
            ep.retransmitUntil = System.currentTimeMillis() + TRANSACTION_TIMEOUT;
        }
    }

    static String reasonPhrase(int status) {
        switch (status) {
            case 180: return "Ringing";
            case 200: return "OK";
            case 302: return "Moved Temporarily";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 603: return "Decline";
            default: return status < 300 ? "OK" : status < 400 ? "Redirect" : status < 500 ? "Client Error" : "Server Error";
        }
    }

    /** Accepts the incoming call on a line. */
    public boolean accept(int line) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 3) {
            return false;
        }
        post(() -> {
            // The call may have been cancelled or answered between the check in accept() and this
            // task.
            if (ep.callState != 3) {
                return;
            }
            SipMessage req = (SipMessage) ep.pendingInvite;
            // An INVITE with an offer gets an answer. Without one, our offer goes in the 200, and
            // media starts when the ACK brings the answer (onAck).
            String answer = req.body.length() > 0 ? ep.createAnswer(req.body) : ep.createOffer();
            ring(ep.line, false, false);
            if (!connect(ep, answer)) {
                return;
            }
            currentLine = ep.line;
            // With the offer in the 200, media waits for the ACK.
            if (req.body.length() > 0) {
                startMedia(ep);
            }
            lineStatus(ep, "In Call");
            startSiprec(ep);
        });
        return true;
    }

    /** Answers the pending INVITE of ep with 200 and the answer SDP (488 and the end of the call when null); true when connected. */
    boolean connect(Endpoint ep, String answer) {
        // A null answer means no acceptable codec: 488 goes out and the call ends.
        if (answer == null) {
            answerInvite(ep, 488, null);
            endCall(ep, 3, "488 Not Acceptable Here");
            return false;
        }
        answerInvite(ep, 200, answer);
        ep.callState = 4;
        ep.connectTime = System.currentTimeMillis();
        return true;
    }

    /** Rejects the incoming call on a line with a status code (486 busy, 603 decline ...). */
    public boolean reject(int line, int status, String reason) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 3) {
            return false;
        }
        post(() -> {
            answerInvite(ep, status, null);
            endCall(ep, 1, reason == null || reason.length() < 1 ? status + " " + reasonPhrase(status) : reason);
        });
        return true;
    }

    /** Sends the incoming call of a line elsewhere with 302. */
    public boolean forward(int line, String to) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 3 || to == null || to.trim().length() < 1) {
            return false;
        }
        post(() -> {
            ep.forwardTo = to.trim();
            answerInvite(ep, 302, null);
            endCall(ep, 1, "Forwarded to " + ep.forwardTo);
        });
        return true;
    }

    /** Stops ringing for the incoming call of a line without answering it. */
    public boolean ignore(int line) {
        Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 3) {
            return false;
        }
        // Only the ring stops. No SIP is sent, the call stays in state 3, and this runs on the
        // caller's thread.
        ring(ep.line, false, false);
        return true;
    }

    /** A re-INVITE in a dialog: answered with our SDP for the new offer. */
    void onReinvite(Endpoint ep, SipMessage req) {
        ep.remoteCseq = cseqOf(req);
        ep.pendingInvite = req;
        String contact = uriOf(req.header("Contact"));
        if (contact.length() > 0) {
            ep.remoteTarget = contact;
        }
        // Compared after the answer, so that only a real change in hold sends a status.
        boolean held = ep.isRemoteHold();
        String answer = req.body.length() > 0 ? ep.createAnswer(req.body) : ep.createOffer();
        // A 488 refuses only this offer. The call goes on with the old media.
        answerInvite(ep, answer == null ? 488 : 200, answer);
        if (answer != null) {
            engine.videoCheck(ep);
        }
        if (ep.isRemoteHold() != held) {
            lineStatus(ep, ep.holdState() > 0 ? "Hold" : "In Call");
        }
    }

    void onAck(SipMessage req) {
        Endpoint ep = null;
        // Finished calls are searched too, and the last match wins, so the ACK to a refusal still
        // stops its retransmission.
        for (Endpoint e : lines) {
            if (e != null && e.callId.equals(req.header("Call-ID"))) {
                ep = e;
            }
        }
        if (ep != null) {
            ep.retransmitUntil = 0;
            // Our 200 carried the offer (the INVITE had none): the ACK brings the answer.
            if (ep.callState == 4 && req.body.length() > 0 && ep.setRemoteSdp(req.body)) {
                startMedia(ep);
            }
        }
    }

    void onBye(SipMessage req) {
        Endpoint ep = byCallId(req.header("Call-ID"));
        if (ep == null) {
            sendRaw(req.response(481, "Call/Transaction Does Not Exist").toString());
            return;
        }
        sendRaw(req.response(200, "OK").toString());
        endCall(ep, 2, "Remote hangup");
    }

    void onCancel(SipMessage req) {
        Endpoint ep = byCallId(req.header("Call-ID"));
        // Only a call still ringing here can be cancelled. Anything else gets 481.
        if (ep == null || ep.callState != 3) {
            sendRaw(req.response(481, "Call/Transaction Does Not Exist").toString());
            return;
        }
        sendRaw(req.response(200, "OK").toString());
        answerInvite(ep, 487, null);
        endCall(ep, 2, "Cancelled");
    }

    /** Sends the last 2xx again until its ACK arrives (UDP). */
    void callTimers(long now) {
        for (Endpoint ep : lines) {
            // The no-answer forward fires once and sends a 302 to forwardTo.
            if (ep != null && ep.callState == 3 && ep.noAnswerAt > 0 && now >= ep.noAnswerAt) {
                ep.noAnswerAt = 0;
                forward(ep.line, ep.forwardTo);
            }
            if (ep != null && ep.retransmitUntil > 0) {
                // Gives up after 32 s without an ACK. Until then it resends at intervals of 500,
                // 1000, 2000 and then 4000 ms.
                if (now >= ep.retransmitUntil) {
                    ep.retransmitUntil = 0;
                } else if (now >= ep.retransmitAt) {
                    sendRaw(ep.lastResponse);
                    ep.retransmitInterval = Math.min(ep.retransmitInterval * 2, T2);
                    ep.retransmitAt = now + ep.retransmitInterval;
                }
            }
        }
    }

    // ------------------------------------------------------------------ in-call control

    /** A User-to-User header for the next request of a line (0: the next call). */
    final Map<Integer, String> pendingUui = new HashMap<Integer, String>();
    /** Calls this phone makes because a peer sent REFER, to the call that was referred. */
    final Map<Endpoint, Endpoint> referredCalls = new HashMap<Endpoint, Endpoint>();

    /** Adds the pending User-to-User header of the line to a request, once. */
    void addUui(SipMessage m, int line) {
        String uui = pendingUui.remove(line);
        if (uui == null && line != 0) {
            uui = pendingUui.remove(0);
        }
        if (uui != null && uui.length() > 0) {
            m.add("User-to-User", uui);
        }
    }

    public boolean setUui(int line, String uui) {
        Endpoint ep = line > 0 ? endpoint(line) : null;
        // A line without a call in states 1 to 4 stores the header for the next call (key 0).
        pendingUui.put(ep != null && ep.callState >= 1 && ep.callState <= 4 ? line : 0, uui == null ? "" : uui);
        return true;
    }

    /** Puts a line on hold or takes it off with a re-INVITE (sendonly / sendrecv). */
    public boolean hold(int line, boolean hold) {
        final Endpoint ep = endpoint(line);
        // Asking for the state the line is already in returns true without a re-INVITE.
        if (ep == null || ep.callState != 4 || ep.isLocalHold() == hold) {
            return ep != null && ep.callState == 4;
        }
        post(() -> {
            ep.setLocalHold(hold);
            sendReinvite(ep);
            lineStatus(ep, hold ? "Hold" : "In Call");
        });
        return true;
    }

    void sendReinvite(Endpoint ep) {
        SipMessage inv = inDialog(ep, "INVITE", ++ep.localCseq);
        inv.add("Contact", contactUri());
        inv.add("Allow", ALLOW);
        addUui(inv, ep.line);
        addPendingHeaders(inv, ep.line);
        inv.add("Content-Type", "application/sdp");
        inv.body = withSdpFields(ep.createOffer(), ep.line);
        startTransaction(inv, resp -> {
            // A timeout or provisional response changes nothing. A refusal is ACKed and the local
            // hold state stays as set.
            if (resp == null || resp.status < 200) {
                return;
            }
            if (resp.status >= 300) {
                sendRaw(ackFor(inv, resp).toString());
                engine.log(3, "WARNING, re-invite refused: " + resp.status + " " + resp.reason);
                return;
            }
            sendAck(ep, cseqOf(resp));
            if (resp.body.length() > 0 && ep.setRemoteSdp(resp.body)) {
                engine.videoCheck(ep);
            }
        });
    }

    /** Sends digits: RFC 4733 events or SIP INFO, as PhoneCore.dtmfMode says (2 INFO, 3 both). */
    public boolean dtmf(int line, String digits) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 4 || digits == null) {
            return false;
        }
        // Digits are spaced in time, so they go from a thread of their own.
        Thread sender = new Thread(() -> {
            for (char c : digits.toCharArray()) {
                // Other characters are skipped without a pause.
                if ("0123456789*#ABCDabcd".indexOf(c) < 0) {
                    continue;
                }
                // RFC 4733 events unless the mode is INFO only or the endpoint cannot send them.
                // Mode 3 sends both.
                boolean rtp = PhoneCore.dtmfMode != 2 && ep.canSendRfc4733();
                if (rtp) {
                    ep.sendDtmf(c);
                }
                if (!rtp || PhoneCore.dtmfMode == 3) {
                    // INFO is posted, because SIP state belongs to the engine thread. The duration
                    // defaults to 160.
                    post(() -> sendInfo(ep, "application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + (engine.dtmfDuration > 0 ? engine.dtmfDuration : 160) + "\r\n"));
                }
                // 200 ms between digits by default, so "12#" takes about 600 ms.
                PhoneCore.sleepMs(engine.dtmfWait > 0 ? engine.dtmfWait : 200);
            }
        }, "dtmf");
        sender.setDaemon(true);
        sender.start();
        return true;
    }

    /** Sends a SIP INFO with a text body on a line. */
    public boolean info(int line, String text) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 4) {
            return false;
        }
        post(() -> sendInfo(ep, "text/plain", text == null ? "" : text));
        return true;
    }

    void sendInfo(Endpoint ep, String type, String body) {
        SipMessage info = inDialog(ep, "INFO", ++ep.localCseq);
        addUui(info, ep.line);
        info.add("Content-Type", type);
        info.body = body;
        startTransaction(info, resp -> engine.log(4, "EVENT, info answered: " + (resp == null ? "timeout" : resp.status + "")));
    }

    /** INFO from the peer: DTMF relay gives DTMF notifications, anything else an INFO notification. */
    void onInfo(SipMessage req) {
        Endpoint ep = byCallId(req.header("Call-ID"));
        if (ep == null) {
            sendRaw(req.response(481, "Call/Transaction Does Not Exist").toString());
            return;
        }
        sendRaw(req.response(200, "OK").toString());
        String type = req.header("Content-Type").toLowerCase(Locale.ROOT);
        if (type.startsWith("application/dtmf")) {
            // For example, "Signal=5\r\nDuration=160" becomes ";Signal=5;Duration=160" and gives
            // "5". A body without "=" is used as the digit itself.
            String digit = req.body.contains("=") ? SipMessage.param(";" + req.body.replace("\r\n", ";").replace("\n", ";"), "Signal") : req.body.trim();
            if (digit.length() > 0) {
                engine.sendNotification("DTMF," + ep.line + "," + digit, 331);
            }
        } else {
            engine.sendNotification("INFO,REC," + ep.line + "," + ep.peerNumber + "," + req.body.replace("\r\n", " ").trim(), 332);
        }
    }

    /** Blind transfer: REFER the peer of a line to a number; the call ends when the peer reports success. */
    public boolean transfer(int line, String target) {
        final Endpoint ep = endpoint(line);
        if (ep == null || ep.callState != 4 || target == null || target.trim().length() < 1) {
            return false;
        }
        post(() -> {
            SipMessage refer = inDialog(ep, "REFER", ++ep.localCseq);
            refer.add("Refer-To", "<" + toUri(target) + ">");
            refer.add("Referred-By", "<" + aor() + ">");
            refer.add("Contact", contactUri());
            addUui(refer, ep.line);
            lineStatus(ep, "Transfer...");
            startTransaction(refer, resp -> {
                if (resp != null && resp.status >= 300) {
                    lineStatus(ep, "In Call");
                    engine.log(3, "WARNING, transfer refused: " + resp.status + " " + resp.reason);
                }
            });
        });
        return true;
    }

    /** REFER from the peer: this phone calls the Refer-To target and reports progress by NOTIFY. */
    void onRefer(SipMessage req) {
        Endpoint old = byCallId(req.header("Call-ID"));
        String target = uriOf(req.header("Refer-To"));
        // No dialog gets 481, and a missing Refer-To gets 400.
        if (old == null || target.length() < 1) {
            sendRaw(req.response(old == null ? 481 : 400, old == null ? "Call/Transaction Does Not Exist" : "Bad Request").toString());
            return;
        }
        sendRaw(req.response(202, "Accepted").toString());
        // The referrer first hears 100 Trying, then the outcome through referProgress.
        notifyRefer(old, "SIP/2.0 100 Trying", false);
        int l = freeLine(-1);
        if (l == 0) {
            notifyRefer(old, "SIP/2.0 486 Busy Here", true);
            return;
        }
        Endpoint ep = new Endpoint(this, l);
        ep.callState = 1;
        lines[l] = ep;
        // Links the new call to the referring call, so that its progress can be reported
        // (referProgress).
        referredCalls.put(ep, old);
        startCall(ep, target);
    }

    /** Reports the progress of a call made for a REFER in the referring dialog (RFC 3515). */
    void notifyRefer(Endpoint old, String sipfrag, boolean last) {
        SipMessage n = inDialog(old, "NOTIFY", ++old.localCseq);
        n.add("Event", "refer");
        // The last NOTIFY ends the implicit subscription. Earlier ones keep it for 60 s.
        n.add("Subscription-State", last ? "terminated;reason=noresource" : "active;expires=60");
        n.add("Contact", contactUri());
        n.add("Content-Type", "message/sipfrag;version=2.0");
        n.body = sipfrag + "\r\n";
        startTransaction(n, resp -> {
        });
    }

    /** Tells the referring call how the call it asked for went; the old call ends on success. */
    void referProgress(Endpoint ep) {
        Endpoint old = referredCalls.get(ep);
        if (old == null) {
            return;
        }
        // Success ends the referring call with a BYE, if it is still connected.
        if (ep.callState == 4) {
            referredCalls.remove(ep);
            notifyRefer(old, "SIP/2.0 200 OK", true);
            if (old.callState == 4) {
                sendBye(old);
                endCall(old, 1, "Transferred");
            }
        } else if (ep.callState == 5) {
            referredCalls.remove(ep);
            // A reason starting with a three-digit code passes through, for example "486 Busy
            // Here". Any other reason becomes 487.
            notifyRefer(old, "SIP/2.0 " + (ep.discReason.matches("^\\d{3} .*") ? ep.discReason : "487 Request Terminated"), true);
        }
    }

    /** A NOTIFY for our REFER: a final 2xx sipfrag means the peer reached the target. */
    void onNotify(SipMessage req) {
        Endpoint ep = byCallId(req.header("Call-ID"));
        if (ep == null || !req.header("Event").toLowerCase(Locale.ROOT).startsWith("refer")) {
            onOtherNotify(req);
            return;
        }
        sendRaw(req.response(200, "OK").toString());
        // For example, "SIP/2.0 200 OK" gives 200. A 1xx leaves the call as it is; 300 and up
        // bring back "In Call".
        int code = PhoneCore.parseInt(req.body.trim().replaceFirst("^SIP/2\\.0\\s+", "").split(" ")[0], 0);
        if (code >= 200 && code < 300 && ep.callState == 4) {
            sendBye(ep);
            endCall(ep, 1, "Transferred");
        } else if (code >= 300) {
            lineStatus(ep, "In Call");
        }
    }

    /** NOTIFYs of other events (presence, dialog, message-summary) go to the subscriptions. */
    void onOtherNotify(SipMessage req) {
        engine.subscriber.onNotify(req);
    }

    // ------------------------------------------------------------------ messages and raw SIP

    /** Headers set through the API for the next request of a line (0: of the next call or message). */
    final Map<Integer, List<String>> pendingHeaders = new HashMap<Integer, List<String>>();
    /** SDP fields set through the API for the next SDP of a line: [field, 0 session / 1 media]. */
    final Map<Integer, List<String[]>> pendingSdp = new HashMap<Integer, List<String[]>>();
    /** The last SIP message received from each peer (user part), and per Call-ID both ways. */
    final Map<String, String> lastFromPeer = new HashMap<String, String>();
    final Map<String, String> lastReceivedByCall = new HashMap<String, String>();
    final Map<String, String> lastSentByCall = new HashMap<String, String>();
    /** The last response sent in each server transaction (SipMessage.transactionKey), the latest 100. */
    final Map<String, String> lastResponses = new LinkedHashMap<String, String>() {
        // Insertion order: the 101st answer drops the oldest one.
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 100;
        }
    };
    /** Chat messages sent, to number the CHATREPORT ids. */
    int chatCounter = 0;

    /** Adds the headers set through the API, and the configured custom headers to INVITE and REGISTER. */
    void addPendingHeaders(SipMessage m, int line) {
        List<String> extra = line < 0 ? null : pendingHeaders.remove(line);
        if (extra == null && line > 0) {
            extra = pendingHeaders.remove(0);
        }
        List<String> all = new ArrayList<String>(extra == null ? new ArrayList<String>() : extra);
        // Custom headers, one per CRLF-separated line, go only into INVITE and REGISTER.
        if ((m.method.equals("INVITE") || m.method.equals("REGISTER")) && engine.customSipHeaders.length() > 0) {
            all.addAll(Arrays.asList(engine.customSipHeaders.split("\r\n")));
        }
        for (String h : all) {
            int colon = h.indexOf(':');
            // A line without a name before ":" is skipped. "X-Foo: bar" becomes header X-Foo with
            // value bar.
            if (colon > 0) {
                m.add(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
        }
    }

    /** The SDP with the configured custom fields and those set through the API for the line. */
    String withSdpFields(String sdp, int line) {
        if (sdp == null || sdp.length() < 1) {
            return sdp;
        }
        StringBuilder session = new StringBuilder();
        StringBuilder media = new StringBuilder();
        if (engine.customSdpFields.length() > 0) {
            session.append(engine.customSdpFields).append("\r\n");
        }
        if (engine.customSdpMediaFields.length() > 0) {
            media.append(engine.customSdpMediaFields).append("\r\n");
        }
        // Taken only when there is SDP, so an empty body leaves the fields for the next SDP.
        List<String[]> extra = pendingSdp.remove(line);
        if (extra != null) {
            for (String[] f : extra) {
                (f[1].equals("0") ? session : media).append(f[0]).append("\r\n");
            }
        }
        // Session fields go before the first "m=" line. Media fields go at the end, which is the
        // last media section.
        int m = sdp.indexOf("\r\nm=");
        String out = m >= 0 ? sdp.substring(0, m + 2) + session + sdp.substring(m + 2) : sdp + session;
        return out + media;
    }

    public boolean setSipHeader(int line, String header) {
        if (header == null || header.indexOf(':') < 1) {
            return false;
        }
        pendingHeaders.computeIfAbsent(Math.max(line, 0), k -> new ArrayList<String>()).add(header.trim());
        return true;
    }

    /** An SDP field for the next SDP of the line; code 0 puts it in the session part, else in the media part. */
    public boolean setSdpField(int line, String field, int code) {
        // At least one letter, "=" and one character, for example "a=x".
        if (field == null || field.length() < 3 || field.charAt(1) != '=') {
            return false;
        }
        pendingSdp.computeIfAbsent(Math.max(line, 0), k -> new ArrayList<String[]>()).add(new String[] { field.trim(), code == 0 ? "0" : "1" });
        return true;
    }

    /** The last message received (receive 1) or sent (0) on a line; "" when none. */
    public String sipMessage(int line, boolean received) {
        Endpoint ep = endpoint(line);
        if (ep == null) {
            return "";
        }
        String m = (received ? lastReceivedByCall : lastSentByCall).get(ep.callId);
        return m == null ? "" : m;
    }

    /** A header of the last message received on a line, "" when absent. */
    public String sipHeader(int line, String name) {
        SipMessage m = SipMessage.parse(sipMessage(line, true));
        // fullName lets a compact name ask too, for example "f" for From.
        return m == null ? "" : m.header(SipMessage.fullName(name.trim()));
    }

    /** The value of the first SDP line of a type ("m", "a=rtpmap" ...) in the last SDP received on a line. */
    public String sdpField(int line, String field) {
        SipMessage m = SipMessage.parse(sipMessage(line, true));
        if (m == null || field == null) {
            return "";
        }
        String f = field.trim();
        // With "=" the whole matching line comes back, for example "a=rtpmap" gives "a=rtpmap:0
        // ...". Without it only the value comes back, so "m" gives what follows "m=".
        String prefix = f.contains("=") ? f : f + "=";
        for (String l : m.body.split("\r?\n")) {
            if (l.startsWith(prefix)) {
                return l.substring(f.contains("=") ? 0 : 2).trim();
            }
        }
        return "";
    }

    public String lastMessageFrom(String peer) {
        String m = lastFromPeer.get(userOf(toUri(peer == null ? "" : peer)));
        return m == null ? "" : m;
    }

    /** Sends a whole SIP message as the caller wrote it. */
    public boolean sendSip(String message) {
        if (message == null || message.trim().length() < 1) {
            return false;
        }
        // Line ends become CRLF, and a message without a blank line after the headers gets one.
        String text = message.replace("\r\n", "\n").replace("\n", "\r\n");
        if (!text.contains("\r\n\r\n")) {
            text = text.endsWith("\r\n") ? text + "\r\n" : text + "\r\n\r\n";
        }
        final String out = text;
        post(() -> sendRaw(out));
        return true;
    }

    /**
     * Sends a MESSAGE: a chat text (CHATREPORT notifications follow it), an isComposing notice,
     * or any body and content type. Answers 401/407 once with the credentials.
     */
    public boolean sendMessage(int line, String to, String body, String contentType, String subject, boolean report) {
        if (to == null || to.trim().length() < 1 || (serverHost.length() < 1 && !to.contains("@"))) {
            return false;
        }
        final int id = ++chatCounter;
        post(() -> {
            String uri = toUri(to);
            String peer = userOf(uri);
            SipMessage m = newRequest("MESSAGE", uri, "<" + aor() + ">;tag=" + newTag(), "<" + uri + ">", newCallId(), 1);
            if (subject != null && subject.length() > 0) {
                m.add("Subject", subject);
            }
            addPendingHeaders(m, Math.max(line, 0));
            m.add("Content-Type", contentType);
            m.body = body == null ? "" : body;
            if (report) {
                engine.sendNotification("CHATREPORT," + Math.max(line, 0) + "," + peer + ",1,Sending,," + engine.fingerprint(m.body) + "," + id, 340);
            }
            sendMessageRequest(m, line, peer, id, report, 0);
        });
        return true;
    }

    private void sendMessageRequest(SipMessage m, int line, String peer, int id, boolean report, int tries) {
        lastSentByCall.put(m.header("Call-ID"), m.toString());
        startTransaction(m, resp -> {
            // One credential retry, with a new branch and CSeq + 1. The Via here always carries
            // ";rport".
            if (resp != null && (resp.status == 401 || resp.status == 407) && tries < 1 && password.length() + engine.passwordHash.length() > 0) {
                String challenge = resp.header(resp.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
                m.set("Via", "SIP/2.0/" + transportName() + " " + hostPort(localIp, localPort) + ";branch=" + newBranch() + ";rport");
                m.set("CSeq", (cseqOf(m) + 1) + " MESSAGE");
                m.set(resp.status == 401 ? "Authorization" : "Proxy-Authorization",
                        engine.digestAuth(challenge, m.uri, "MESSAGE", authUsername, password, engine.passwordHash, 1));
                sendMessageRequest(m, line, peer, id, report, tries + 1);
                return;
            }
            // USSD is reported on a final response or a timeout: 1 for a 2xx, 0 otherwise.
            if (m.header("Content-Type").contains("ussd") && (resp == null || resp.status >= 200)) {
                engine.sendNotification("USSD," + Math.max(line, 0) + "," + (resp != null && resp.status < 300 ? 1 : 0) + "," + ussdText(m.body), 353);
            }
            // Reports go out only when asked for, and never on provisional responses.
            if (!report || (resp != null && resp.status < 200)) {
                return;
            }
            boolean ok = resp != null && resp.status < 300;
            engine.sendNotification("CHATREPORT," + Math.max(line, 0) + "," + peer + "," + (ok ? "2,Sent" : "3,Failed " + (resp == null ? "(timeout)" : resp.status + " " + resp.reason))
                    + ",," + engine.fingerprint(m.body) + "," + id, 341);
        });
    }

    /** MESSAGE from a peer: answered 200, then a CHAT, CHATCOMPOSING or USSD notification. */
    void onMessage(SipMessage req) {
        String peer = userOf(uriOf(req.header("From")));
        if (engine.isBlocked(peer)) {
            sendRaw(req.response(engine.blockRejectCode > 0 ? engine.blockRejectCode : 403, "Forbidden").toString());
            engine.sendNotification("BLOCK," + engine.blockType(peer) + ",message from " + peer, 342);
            return;
        }
        sendRaw(req.response(200, "OK").toString());
        Endpoint ep = byCallId(req.header("Call-ID"));
        int line = ep == null ? 0 : ep.line;
        String type = req.header("Content-Type").toLowerCase(Locale.ROOT);
        if (type.startsWith("application/im-iscomposing")) {
            // Without a <state> element the body does not match and counts as idle (2).
            String state = req.body.replaceAll("(?s).*<state>\\s*([a-z]*)\\s*</state>.*", "$1");
            engine.sendNotification("CHATCOMPOSING," + line + "," + peer + "," + (state.equals("active") ? 1 : 2), 343);
        } else if (type.contains("ussd")) {
            engine.sendNotification("USSD," + line + ",2," + ussdText(req.body), 344);
        } else {
            // A body with a comma or a line break goes in base64, so the comma-separated
            // notification stays one line.
            String text = req.body.matches("(?s).*[,\r\n].*") ? "_BASE64_" + Base64Codec.encode(req.body) : req.body;
            engine.sendNotification("CHAT," + line + "," + (PhoneCore.protocolLevel > 0 ? req.header("Call-ID") + "," : "") + peer + "," + text, 345);
        }
    }

    /** The isComposing notice of RFC 3994. */
    static String isComposingBody(boolean active) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">\r\n"
                + "<state>" + (active ? "active" : "idle") + "</state>\r\n<contenttype>text/plain</contenttype>\r\n<refresh>60</refresh>\r\n</isComposing>\r\n";
    }

    /** A USSD string as 3GPP TS 24.390 carries it. */
    static String ussdBody(String ussd) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>" + ussd + "</ussd-string>\r\n</ussd-data>\r\n";
    }

    /** The USSD string of such a body. */
    static String ussdText(String body) {
        // Without a <ussd-string> element the whole body comes back, trimmed.
        return body.replaceAll("(?s).*<ussd-string>(.*)</ussd-string>.*", "$1").trim();
    }

    // ------------------------------------------------------------------ SIPREC

    /**
     * SIPREC (RFC 7866) as the recording client: with siprec_src set, a connected call is sent to
     * the recording server siprec_srs_uri in a session of its own (two send-only streams: label 1
     * what we send, label 2 what we receive, and the recording metadata); its RTP is copied there.
     */
    void startSiprec(Endpoint ep) {
        // At most one recording per call, and only once the call has a media socket.
        if (engine.siprecSrc < 1 || engine.siprecSrsUri.trim().length() < 1 || ep.siprecCallId.length() > 0 || ep.socket == null) {
            return;
        }
        ep.siprecUri = toUri(engine.siprecSrsUri.trim());
        String hostport = ep.siprecUri.replaceFirst("^sips?:([^@]*@)?", "").replaceFirst(";.*", "");
        try {
            ep.siprecDest = new InetSocketAddress(InetAddress.getByName(engine.hostPart(hostport)), engine.portPart(hostport, 5060));
        } catch (Throwable e) {
            engine.logException(3, "siprec server " + hostport, e);
            return;
        }
        ep.siprecCallId = newCallId();
        ep.siprecTag = newTag();
        // The session id in the metadata. Its hash also serves as the SDP o= session id.
        String session = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        int pt = ep.sendPt;
        String codec = ep.codecName();
        String media = "m=audio " + ep.socket.getLocalPort() + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + ep.mediaConfig.codecDetails(pt) + "\r\n";
        String sdp = "v=0\r\no=- " + session.hashCode() + " 1 IN IP4 " + localIp + "\r\ns=siprec\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
                + media + "a=label:1\r\na=sendonly\r\n" + media + "a=label:2\r\na=sendonly\r\n";
        String local = aor(), remote = ep.remoteUri;
        String metadata = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<recording xmlns=\"urn:ietf:params:xml:ns:recording:1\">\r\n"
                + "<datamode>complete</datamode>\r\n<session session_id=\"" + session + "\"><sipSessionID>" + ep.callId + "</sipSessionID></session>\r\n"
                + "<participant participant_id=\"p1\"><nameID aor=\"" + local + "\"><name>" + displayName + "</name></nameID></participant>\r\n"
                + "<participant participant_id=\"p2\"><nameID aor=\"" + remote + "\"><name>" + ep.peerName + "</name></nameID></participant>\r\n"
                + "<stream stream_id=\"s1\" session_id=\"" + session + "\"><label>1</label></stream>\r\n"
                + "<stream stream_id=\"s2\" session_id=\"" + session + "\"><label>2</label></stream>\r\n</recording>\r\n";
        SipMessage inv = newRequest("INVITE", ep.siprecUri, "<" + aor() + ">;tag=" + ep.siprecTag, "<" + ep.siprecUri + ">", ep.siprecCallId, ep.siprecCseq);
        inv.add("Contact", contactUri() + ";+sip.src");
        inv.add("Require", "siprec");
        inv.add("Content-Type", "multipart/mixed;boundary=qvsiprec");
        inv.body = "--qvsiprec\r\nContent-Type: application/sdp\r\n\r\n" + sdp + "--qvsiprec\r\nContent-Type: application/rs-metadata+xml\r\n"
                + "Content-Disposition: recording-session\r\n\r\n" + metadata + "--qvsiprec--\r\n";
        // The request and its ACK go to siprecDest over UDP. On stream transports sendTo sends
        // them to the server instead.
        startTransaction(inv, resp -> {
            if (resp == null || resp.status < 200) {
                return;
            }
            if (resp.status >= 300) {
                sendTo(ep.siprecDest, ackFor(inv, resp).toString());
                engine.log(3, "WARNING, recording server refused: " + resp.status + " " + resp.reason);
                return;
            }
            // Stored as "ourTag;theirTag". stopSiprec splits it again for the BYE.
            ep.siprecTag = ep.siprecTag + ";" + SipMessage.param(resp.header("To"), "tag");
            SipMessage ack = newRequest("ACK", uriOf(resp.header("Contact")).length() > 0 ? uriOf(resp.header("Contact")) : ep.siprecUri,
                    "<" + aor() + ">;tag=" + ep.siprecTag.split(";")[0], resp.header("To"), ep.siprecCallId, ep.siprecCseq);
            sendTo(ep.siprecDest, ack.toString());
            String addr = "";
            List<Integer> ports = new ArrayList<Integer>();
            // The first c= address, and the m=audio ports in order: the first receives label 1
            // (sent), the second label 2 (received).
            for (String l : resp.body.split("\r?\n")) {
                if (l.startsWith("c=IN IP4 ") && addr.length() < 1) {
                    addr = l.substring(9).trim();
                } else if (l.startsWith("m=audio ")) {
                    ports.add(PhoneCore.parseInt(l.split(" ")[1], 0));
                }
            }
            try {
                ep.siprecPortOut = ports.size() > 0 ? ports.get(0) : 0;
                ep.siprecPortIn = ports.size() > 1 ? ports.get(1) : 0;
                // Without a c= line the SIP target's address is used.
                ep.siprecAddr = InetAddress.getByName(addr.length() > 0 ? addr : target.getHostAddress());
            } catch (Throwable e) {
                engine.logException(3, "siprec address", e);
            }
            engine.sendNotification("SRS," + ep.line + "," + session + "," + ep.callId + ",p1," + username + "," + local + "," + engine.escape(displayName)
                    + ",p2," + ep.peerNumber + "," + remote + "," + engine.escape(ep.peerName) + "," + codec, 350);
        }, ep.siprecDest);
    }

    /** Ends the recording session of a call. */
    void stopSiprec(Endpoint ep) {
        if (ep.siprecAddr == null) {
            return;
        }
        // Cleared first, so a second stop sends no second BYE.
        ep.siprecAddr = null;
        String[] tags = ep.siprecTag.split(";");
        SipMessage bye = newRequest("BYE", ep.siprecUri, "<" + aor() + ">;tag=" + tags[0], "<" + ep.siprecUri + ">" + (tags.length > 1 ? ";tag=" + tags[1] : ""),
                ep.siprecCallId, ++ep.siprecCseq);
        startTransaction(bye, resp -> {
        }, ep.siprecDest);
    }

    /**
     * SIPREC as the recording server (siprec_srs): a recording session (Require: siprec, its SDP
     * and rs-metadata in a multipart body) is answered at once, receive-only, each stream stored
     * in a WAV file of its own (Endpoint.answerRecordingSession); the SRS notification names the
     * recorded call and its first two participants. With siprec_srs_hide the line shows no status.
     */
    void acceptRecordingSession(Endpoint ep, SipMessage req) {
        ep.srsHidden = engine.siprecSrsHide >= 1;
        String meta = bodyPart(req, "application/rs-metadata+xml");
        String answer = ep.answerRecordingSession(bodyPart(req, "application/sdp"));
        if (!connect(ep, answer)) {
            return;
        }
        lineStatus(ep, "In Call");
        String recorded = engine.between(meta, "<sipSessionID>", "</sipSessionID>");
        StringBuilder people = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<participant\\s[^>]*participant_id=\"([^\"]*)\"(.*?)</participant>", java.util.regex.Pattern.DOTALL).matcher(meta);
        // Two participants at most. A missing one still adds its five empty fields, so the
        // notification keeps its shape.
        for (int i = 0; i < 2; i++) {
            boolean found = m.find();
            String aor = found ? engine.between(m.group(2), "aor=\"", "\"") : "";
            people.append(',').append(found ? m.group(1) : "").append(',').append(userOf(aor)).append(',').append(aor).append(',')
                    .append(engine.escape(found ? engine.between(m.group(2), "<name>", "</name>") : ""));
        }
        engine.sendNotification("SRS," + ep.line + "," + engine.between(meta, "session_id=\"", "\"") + "," + (recorded.length() > 0 ? recorded : ep.callId)
                + people + "," + ep.codecName(), 351);
    }

    /** The part of a body with this content type (the body itself when it is of that type), "" when none. */
    static String bodyPart(SipMessage m, String type) {
        String ct = m.header("Content-Type");
        if (ct.toLowerCase().startsWith(type)) {
            return m.body;
        }
        String boundary = SipMessage.param(ct, "boundary");
        // Parts split at "--" and the boundary. The closing "--" leaves a part without content,
        // which is skipped.
        for (String part : boundary.length() > 0 ? m.body.split("--" + java.util.regex.Pattern.quote(boundary)) : new String[0]) {
            String[] hb = part.split("\r?\n\r?\n", 2);
            // The content type match ignores case, and a part needs a blank line between its
            // headers and its body.
            if (hb.length > 1 && hb[0].toLowerCase().matches("(?s).*content-type:\\s*" + java.util.regex.Pattern.quote(type) + ".*")) {
                return hb[1];
            }
        }
        return "";
    }

    public void preInit() {}

    public void raiseEvent(int event, String text, int line, String a3, String a4) {}

    /** Restarts the stack: the transport is opened again and the account registered again. */
    public void restart(boolean fast, int reason) {
        post(() -> {
            engine.log(3, "EVENT, restart (" + reason + ")");
            closeTransport();
            // Open transactions are dropped without calling their handlers.
            transactions.clear();
            if (openTransport() && (regState == 2 || frame == null || frame.auto_register >= 1)) {
                startRegister();
            }
        });
    }

    /** Tasks the API starts: 34 registers the phone with the push gateway (on a thread of its own: it waits for HTTP). */
    public void runTask(int task, String text, int line, String a3, String a4) {
        if (task == 34) {
            Thread t = new Thread(engine::registerWithPushGateway, "push gateway");
            t.setDaemon(true);
            t.start();
        } else {
            engine.log(5, "EVENT, task " + task + " not handled");
        }
    }

    // ------------------------------------------------------------------ helpers

    interface ResponseHandler {
        /** The final (or a provisional) response, or null when the transaction timed out. */
        void onResponse(SipMessage response);
    }

    static final class Transaction {
        SipMessage request;
        /** Where the request goes when not to the server (UDP only), else null. */
        InetSocketAddress dest;
        String branch;
        ResponseHandler handler;
        boolean invite;
        boolean retransmit;
        long interval;
        /**
         * 0 stops retransmission; the deadline still applies.
         */
        long nextSend;
        long deadline;
    }

    /** One SIP request or response: start line, headers in order, body. */
    static final class SipMessage {
        String method = null;
        String uri = "";
        int status = 0;
        String reason = "";
        final List<String[]> headers = new ArrayList<String[]>();
        String body = "";

        /**
         * Compact header names become full names when parsed, so header() finds them under either
         * form.
         */
        static final String[][] COMPACT = { { "i", "Call-ID" }, { "m", "Contact" }, { "e", "Content-Encoding" },
                { "l", "Content-Length" }, { "c", "Content-Type" }, { "f", "From" }, { "s", "Subject" },
                { "k", "Supported" }, { "t", "To" }, { "v", "Via" }, { "o", "Event" }, { "u", "Allow-Events" },
                { "r", "Refer-To" }, { "b", "Referred-By" }, { "x", "Session-Expires" } };

        static String fullName(String name) {
            for (String[] c : COMPACT) {
                if (c[0].equalsIgnoreCase(name)) {
                    return c[1];
                }
            }
            return name;
        }

        static SipMessage parse(String text) {
            // A message may end its headers with either CRLF CRLF or LF LF.
            int end = text.indexOf("\r\n\r\n");
            int sep = 4;
            if (end < 0) {
                end = text.indexOf("\n\n");
                sep = 2;
            }
            String head = end < 0 ? text : text.substring(0, end);
            SipMessage m = new SipMessage();
            m.body = end < 0 ? "" : text.substring(end + sep);
            String[] lines = head.replace("\r\n", "\n").split("\n");
            int first = 0;
            // Leading blank lines, such as keep-alive CRLFs, are skipped.
            while (first < lines.length && lines[first].trim().length() < 1) {
                first++;
            }
            if (first >= lines.length) {
                return null;
            }
            // A start line needs three parts, so a status line without a reason phrase is
            // rejected.
            String[] start = lines[first].trim().split(" ", 3);
            if (start.length < 3) {
                return null;
            }
            if (start[0].startsWith("SIP/")) {
                m.status = PhoneCore.parseInt(start[1], 0);
                m.reason = start[2];
            } else if (start[2].startsWith("SIP/")) {
                m.method = start[0].toUpperCase(Locale.ROOT);
                m.uri = start[1];
            } else {
                return null;
            }
            for (int i = first + 1; i < lines.length; i++) {
                String l = lines[i];
                // A line starting with a space or tab continues the previous header.
                if ((l.startsWith(" ") || l.startsWith("\t")) && !m.headers.isEmpty()) {
                    String[] last = m.headers.get(m.headers.size() - 1);
                    last[1] = last[1] + " " + l.trim();
                    continue;
                }
                int colon = l.indexOf(':');
                if (colon > 0) {
                    m.headers.add(new String[] { fullName(l.substring(0, colon).trim()), l.substring(colon + 1).trim() });
                }
            }
            // A shorter Content-Length cuts the body. A longer one, or none, leaves it as
            // received.
            int len = PhoneCore.parseInt(m.header("Content-Length"), -1);
            if (len >= 0 && len < m.body.length()) {
                m.body = m.body.substring(0, len);
            }
            return m;
        }

        boolean isRequest() {
            return method != null;
        }

        /** The first value of a header, "" when absent. */
        String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return "";
        }

        List<String> headers(String name) {
            List<String> out = new ArrayList<String>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    out.add(h[1]);
                }
            }
            return out;
        }

        void add(String name, String value) {
            headers.add(new String[] { name, value });
        }

        void set(String name, String value) {
            remove(name);
            add(name, value);
        }

        void remove(String name) {
            headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        }

        /** The branch of the top Via. */
        String branch() {
            return param(header("Via"), "branch");
        }

        /** A request's server transaction: its branch, CSeq and Call-ID (a response's, of the request it answers). */
        String transactionKey() {
            return branch() + " " + header("CSeq") + " " + header("Call-ID");
        }

        /** The value of ;name=value in a header value, "" when absent. */
        static String param(String value, String name) {
            // For example, "<sip:a@b>;tag=x" and "tag" give "x". The value stops at a comma, and
            // ">" and quotes are dropped.
            for (String p : value.split(";")) {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                    String v = p.substring(eq + 1).trim();
                    int stop = v.indexOf(',');
                    v = stop >= 0 ? v.substring(0, stop) : v;
                    return v.replace(">", "").replace("\"", "").trim();
                }
            }
            return "";
        }

        /** A response to this request, with its Via, From, To, Call-ID and CSeq. */
        SipMessage response(int status, String reason) {
            SipMessage r = new SipMessage();
            r.status = status;
            r.reason = reason;
            for (String v : headers("Via")) {
                r.add("Via", v);
            }
            r.add("From", header("From"));
            String to = header("To");
            // A response without a To tag gets a new one, except 100 Trying.
            r.add("To", to.contains(";tag=") || status == 100 ? to : to + ";tag=" + newTag());
            r.add("Call-ID", header("Call-ID"));
            r.add("CSeq", header("CSeq"));
            return r;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason).append("\r\n");
            for (String[] h : headers) {
                // Content-Length is always computed again from the body's UTF-8 bytes, so a stored
                // header never goes out.
                if (!h[0].equalsIgnoreCase("Content-Length")) {
                    sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            int len;
            try {
                len = body.getBytes("UTF-8").length;
            } catch (Throwable e) {
                len = body.length();
            }
            sb.append("Content-Length: ").append(len).append("\r\n\r\n").append(body);
            return sb.toString();
        }
    }
}
