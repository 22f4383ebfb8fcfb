/*
 * Keeps one TLS connection to a SIP server and carries SIP messages, and framed media packets,
 * over it, either on the caller's thread or on its own thread. connectLoop tries connect(),
 * connectWithProxy and connectTo in an order set by the retry count and the proxy state, and all
 * three build the socket through initSslSocket. In transport mode 5 the code also runs an HTTP
 * CONNECT exchange through proxyConnect and sendRequest. Outgoing data goes through sendBuffer,
 * which can first send a handshake and XOR every byte with a session key. run() reconnects
 * whenever its state asks for it and otherwise reads into parseReceived or parseStream, which
 * split messages out for the SIP handler or the RTP endpoint. The sending callers and the reader
 * thread share plain fields (serverAddr, targetPort, recvLen, keys), and only stopped is volatile.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * run() drives the background receive and reconnect loop, so this object is both the connection
 * state and the thread that keeps it alive.
 */
public class TlsTransport extends Thread
{
    /**
     * Local port of the connected socket, set by connectLoop, which uses 8888 when the socket
     * reports none. A value below 1 means not connected, and sendBuffer and isSocketReady test it.
     * reset() sets it to 0, and connectLoop returns -1 after a failure under domain validation.
     */
    public int localPort = 0;
    URL serverUrl = null;
    SSLSocket socket = null;
    SSLSocketFactory socketFactory = null;   
    InetAddress localAddress = null;
    /**
     * Cached address family from engine.addressFamily. addressFamilyOf returns it directly only
     * when it is 1 or 2; 0 means it has not been resolved yet.
     */
    int addrMode = 0;
    Endpoint lastEndpoint = null;
    /**
     * Endpoint that receives media split out of the stream. setEndpoint replaces it only with an
     * endpoint whose status lies between MEDIA_RUNNING and MEDIA_ENDED, or when none is set yet.
     */
    Endpoint rtpEndpoint = null;
    SipHandler sipHandler = null;
    QuariVia settings = null;
    boolean connected = false;
    /**
     * The connect retries, the proxy authentication wait and the run loop all check this flag. It
     * is volatile so that stopConnection called from another thread ends them.
     */
    volatile boolean stopped = false;
    boolean separateThread = false;
    PhoneCore engine = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Send key, with recvKey as the receive key, for the per-byte XOR used in transports 4 and 5.
     * Values below 1 count as unset, and connectLoop clears both so each new connection sets them
     * again.
     */
    byte xorKey = 0;
    byte recvKey = 0;
    /**
     * While true, sendBuffer sends the engine-built handshake once before the first payload of a
     * connection.
     */
    boolean firstSend = true;
    /**
     * Set by every write and by every received chunk. While it is still false, send and read
     * failures mark serverAddr as failed, and connectLoop may switch to engine.alternativeAddress.
     */
    boolean sentData = false;
    /**
     * serverAddr and serverPort hold the address connectLoop last set out to reach. lastAddr and
     * lastPort are fallbacks for calls with an empty ip or a port below 1; they are recorded only
     * while lastPort is under 9, so the first call with a real port fixes them.
     */
    String serverAddr = "";
    int serverPort = 1;
    String lastAddr = "";
    int lastPort = 1;
    /**
     * Copied from firstRetry in connectLoop and passed back by run() as the param of connectRetry.
     */
    int connectFlag = 0;
    /**
     * Upper bound for one packet or one buffered message. The buffers are 350 bytes larger so the
     * terminating zero and the marker look-ahead in parseReceived stay inside the array.
     */
    int maxPacket = 10000;
    static int instanceCount = 0;
    /**
     * Requested destination. When targetPort is positive and differs from serverAddr:serverPort,
     * run() reconnects to it. sendBuffer fills these in when it cannot send on the current
     * connection.
     */
    String targetAddr = "";
    int targetPort = 0;
    int savedLocalPort = 0;
    /**
     * Filled only by initProxyDomain, from settings.serverdomainandport.
     */
    String domainAndPort = "";
    /**
     * connectMode -1 lets connectLoop choose the connect method by retry count. After a success it
     * takes the lastConnectMode that worked (0 connectWithProxy(NO_PROXY), 1 connect(), 2
     * connectTo), so later reconnects use that method on every attempt.
     */
    int lastConnectMode = -1;
    int connectMode = -1;
    /**
     * Set after any failed connect attempt. The next successful connect uses it to ask the SIP
     * handler to register again, then clears it.
     */
    boolean needReconnect = false;
    /**
     * Protocol name passed to SSLContext.getInstance. connectLoop flips it between "TLSv1.2" and
     * "TLS" every third retry, and after a success tlsVersionOverride pins whatever worked.
     */
    String tlsVersion = "";
    String tlsVersionOverride = "";
    /**
     * Host name used as the TLS peer name when dialing an IP address under domain validation. It
     * is set from an explicit sni or from the first ip that engine.isDomainName accepts.
     */
    String domainName = "";
    /**
     * Limits the "need connect" warnings in sendBuffer to one every 5000 ms, and with them the
     * reconnectCount increments.
     */
    long lastWarnTime = 0;
    int reconnectCount = 0;
    /**
     * The thread* fields hold the arguments captured by startThreadedSend for checkThreadedInit,
     * which run() calls once at thread start.
     */
    String threadAddr = "";
    String threadSni = "";
    int threadPort = 0;
    byte[] threadData = null;
    int threadLen = 0;
    Endpoint threadEndpoint = null;
    boolean threadIsSip = false;
    int threadParam = 0;
    boolean threadInitDone = false;
    /**
     * Marks that traffic has passed since the last state report. run() uses it to choose between
     * markMonitoring and markIdle.
     */
    boolean sentAny = false;
    final static int LOOP_INTERVAL = 100;
    /**
     * Reason the connection must be rebuilt: 0 after connectLoop, 1 on end of stream, 2 after
     * repeated read timeouts, 3 after a read exception. Any positive value makes run() reconnect.
     */
    int reconnectReason = -1;
    /**
     * Counts read timeouts. It is reset by every chunk of at most maxPacket bytes, so only an
     * unbroken run of 60-second timeouts reaches the limit in run().
     */
    int timeoutCount = 0;
    /**
     * Accumulates received bytes across reads until a whole message is present. recvLen is its
     * fill level, and both parsers shift leftover bytes to the front.
     */
    byte[] recvBuffer = new byte[maxPacket+350];
    int recvLen = 0;
    /**
     * Holds one message cut out by parseFramedMessage before it is decoded and handed on.
     */
    byte[] decodedBuffer = new byte[maxPacket+350];
    int decodedLen = 0;
    /**
     * Holds one frame cut out by parseReceived. Frames must be shorter than 3000 bytes, which fits
     * its 3200 bytes.
     */
    byte[] parseBuffer = new byte[3200];
    int pendingCount = 0;
    /**
     * Time of the last received chunk. A gap of more than 8000 ms makes the parsers drop any
     * partial message still buffered.
     */
    long lastRecvTime = 0;
    /**
     * Temporary output for engine.decode, whose result is copied back over the input.
     */
    byte[] scratchBuffer = new byte[maxPacket + 350];
    
    /**
     * Builds the per-endpoint transport meant to run on its own thread. It reads the SIP handler
     * and engine from ep, so ep must not be null even though setEndpoint tolerates null.
     */
    public TlsTransport(Endpoint ep)
    {
        setName("TTLSep");
        localPort = 0;
        setEndpoint(ep);
        sipHandler = ep.sipHandler;
        connected = false;
        stopped = false;
        separateThread = true;
        engine = ep.engine;
        settings = engine.quarivia;
        initProxyDomain();
    }
    
    /**
     * Builds the transport owned by the SIP handler, used from the caller's thread. No endpoint is
     * set until setEndpoint or sendBuffer is called with one.
     */
    public TlsTransport(SipHandler sip)
    {
        setName("TTLSmain");
        localPort = 0;	
        sipHandler = sip;
        connected = false;
        stopped = false;
        separateThread = false;
        engine = sip.engine;
        settings = engine.quarivia;
        initProxyDomain();
    }
    
    /**
     * Sets domainAndPort only when serverdomainandport, serveraddr and proxyaddr are all non-empty
     * and the proxy differs from the server by address (case-insensitive) or by port. Otherwise it
     * keeps its earlier value, "" for a new object.
     */
    public void initProxyDomain()
    {
        try{
            if(settings.serverdomainandport.length() > 0 && settings.serveraddr.length() > 0 && settings.proxyaddr.length() > 0 && (!settings.serveraddr.equalsIgnoreCase(settings.proxyaddr) || settings.serverport != settings.proxyport))
                domainAndPort = settings.serverdomainandport;
        }
        catch(Throwable e)
        {
            // A failure here, such as settings being null, is logged and the constructor still
            // completes.
            engine.logError(3, "tls Init0", e);
        }
    }
    
    /**
     * Sets stopped before closing, so loops that test the flag exit instead of reconnecting; run()
     * calls this when it ends.
     */
    public void stopConnection()
    {
        stopped = true;
        reset();
    }
    
    /**
     * Closes input, output and socket, each in its own try so one failing close does not skip the
     * next. Unlike closeStreams it also clears localPort, connected and serverUrl, which makes
     * sendBuffer and isSocketReady treat the object as disconnected.
     */
    public void reset()
    {
        try
        {
            localPort = 0;
            if(inputStream != null)
            {
                try{ inputStream.close(); }
                catch(Throwable e){ }
            }
            
            if(outputStream != null)
            {
                try{ outputStream.close(); }
                catch(Throwable e){ }
            }
            
            if(socket != null)
            {
                try{ socket.close(); }
                catch(Throwable e){ }	
            }
            
            connected = false;
            serverUrl = null;
            socket = null;
            socketFactory = null;
            inputStream = null;
            outputStream = null;
            connected = false;
        }
        catch(Throwable e)
        {
            engine.logError(3, "tls destroy", e);
        }
    }
    
    /**
     * Closes and drops the socket and streams but leaves connected and localPort as they are.
     * connectLoop uses it between attempts and proxyConnect before a retry; run() then sees the
     * dropped socket through socket == null.
     */
    void closeStreams()
    {
        try
        {
            if(inputStream != null)
            {
                try{ inputStream.close(); }   
                catch(Throwable e){ }
            }
            if(outputStream != null)
            {
                try{ outputStream.close(); }   
                catch(Throwable e){ }
            }		
            if(socket != null)
            {
                try{ socket.close(); }   
                catch(Throwable e){ }
            }		
            inputStream = null;
            outputStream = null;
            socket = null;
            socketFactory = null;
        }
        catch(Throwable e){ }
    }
    
    /**
     * Writes one text request on this object's socket, opening a socket first if none is usable,
     * and returns the collected reply text, or "" on failure. proxyConnect uses it for HTTP
     * CONNECT.
     */
    String sendRequest(String addr, int port, String requestText, int timeout)
    {
        String ret = "";
        try
        {
            byte requestBytes[] = PhoneCore.toBytes(requestText);
            boolean connClosed = false;		
            try
            {
                // The logged copy masks the value of every Authorization and Proxy-Authorization
                // line with "***", matching case-insensitively per line.
                if(engine.logLevel > 3)
                    engine.log(4, "EVENT, tls tls req " + PhoneCore.toStr(requestText.length()) + " bytes\r\n" + requestText.replaceAll("(?im)^((proxy-)?authorization:).*$", "$1 ***"));
                
                byte[] readBuffer = new byte[9000];
                // An existing connected socket with both streams is reused. Otherwise a new one is
                // built and connected to addr:port.
                if(socket == null || inputStream == null || outputStream == null || socket.isConnected() == false)
                {
                    // Ports below 7 are taken as unset and replaced by 5061.
                    if(port < 7) port = 5061;
                    
                    // Builds the TLS socket through initSslSocket with an empty ip. Unless domain
                    // validation pre-connects it to serverAddr, it is still unconnected and is
                    // connected to addr:port just below.
                    connectWithProxy(Proxy.NO_PROXY);
                    try{ socket.setSoTimeout(timeout); }
                    catch(Throwable e){ }
                    if(engine.logLevel >= 5)
                        engine.log(5, "EVENT,tls connecting to " + engine.formatAddress(addr, port)  + " " + domainName + " (allowmultiple: " + PhoneCore.toStr(engine.allowMultiple) + ")");
                    if(socket.isConnected() == false)
                        socket.connect(new InetSocketAddress(addr, port), timeout);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    if(engine.logLevel >= 5)
                        engine.log(5, "EVENT,tls connected");
                    
                    // Traffic class: 16 for transport 3 and above, except that when tosTest is set
                    // it is applied only when randomInt(0, 100) returns more than 15. Otherwise
                    // trafficClass 1 maps to 4 and larger values are used as given.
                    if(engine.transport >= 3)
                    {
                        if(engine.tosTest == false || engine.randomInt(0, 100) > 15)
                            socket.setTrafficClass(16);                     
                    }
                    else if(engine.trafficClass == 1)
                        socket.setTrafficClass(4);
                    else if(engine.trafficClass > 1)
                        socket.setTrafficClass(engine.trafficClass);
                    
                    // Java's arguments are connection time, latency and bandwidth, so latency gets
                    // the highest weight.
                    socket.setPerformancePreferences (1, 5, 1);
                    if(engine.tcpNoDelay != 0)
                        socket.setTcpNoDelay(true);
                    
                    // Reads on this socket block for up to 60 s.
                    socket.setSoTimeout(60000);
                    if(engine.socketBufferSize(false, 1, 1) > 0)
                    {
                        socket.setReceiveBufferSize(engine.socketBufferSize(false, 1, 1));
                        socket.setSendBufferSize(engine.socketBufferSize(true, 1, 1));
                    }
                }
                // Reached when the socket could not supply streams. The problem is reported and ""
                // returned without writing.
                if(inputStream == null || outputStream == null)
                {
                    engine.log(4, "WARNING, tls tls no input/output");
                    engine.onConnectionProblem();
                    closeStreams();
                    return "";
                }
                outputStream.write(requestBytes, 0, requestBytes.length);
                sentData = true;
                // The address family is taken from addr only the first time.
                if(addrMode == 0)
                    addrMode = engine.addressFamily(addr, addrMode);
                
                long readStart = PhoneCore.now();
                // Up to 100 reads. The loop ends on end of stream, a zero-length read, the timeout
                // budget, or when no further bytes are available 100 ms after a chunk. For a reply
                // arriving in one chunk, available() is 0 after the pause and the loop ends with
                // that text.
                for(int j = 0; j < 100; j++)
                {
                    if(stopped) break;
                    int readLen = inputStream.read(readBuffer, 0, readBuffer.length-3);
                    if(readLen == -1)
                    {
                        engine.log(4, "EVENT, tls tcp read eof j");
                        break;
                    }
                    else if(readLen > 0)
                    {
                        // The read leaves three spare bytes, so this terminating zero always fits.
                        readBuffer[readLen] = 0;
                        engine.lastReceiveTime = PhoneCore.now();
                        engine.networkUnreachable = 0;
                        ret += PhoneCore.bytesToString(readBuffer, 0, readLen);
                        if(connClosed)
                        {
                            engine.log(4, "EVENT, tls tls close request2");
                            break;
                        }
                        else if(ret.indexOf("Connection: close") > 0)
                            connClosed = true;
                        PhoneCore.sleepMs(100);
                        if(inputStream.available() < 1)
                        {
                            engine.log(4, "EVENT, tls tls close request1");
                            break;
                        }
                    }
                    else
                    {
                        if(ret.length() < 1)
                            engine.log(4, "EVENT, tls tls read eof");
                        break;
                    }
                    // Checked only after a read returns, so a read blocking up to the 60 s socket
                    // timeout can overrun the budget.
                    if(PhoneCore.now()-readStart > timeout)
                    {
                        if(ret.length() < 1)
                            engine.log(4, "EVENT, tls tls read timeout");
                        break;
                    }
                }
            }
            catch(Throwable e)
            {
                engine.logException(4, "TTLSTLSRequest1", e);
            }
            // An empty reply is reported to the engine as a connection problem.
            if(ret.length() < 1)
                engine.onConnectionProblem();
            if(connClosed)
                closeStreams();
            if(engine.logLevel > 3)
            {
                if(ret.length() < 1)
                    engine.log(4, "EVENT, tls tls nothing received");
                else
                    engine.log(4, "EVENT, tls tls rec " + PhoneCore.toStr(ret.length()) + " bytes\r\n" + ret);		
            }
            return ret;
        }
        catch(Throwable e)
        {
            engine.logException(3, "TLSTLSRequest2", e);
        }
        return ret;
    }
    
    /*
     * sends an HTTP CONNECT request through the proxy, with authentication if requested
     */
    boolean proxyConnect()
    {
        try
        {
            String proxyIp = "";
            int proxyPort = 0;
            int timeout = 7000;

            // The host:port being tunneled to, used as the CONNECT target and as the digest uri.
            String destination = engine.formatAddress(serverAddr, serverPort);
            String request  = "";

            // The proxy is looked up for this destination. A proxy address shorter than 2
            // characters or a port below 1 means no proxy, and the method returns false without
            // touching the socket.
            proxyIp = engine.proxyAddressFor("", destination);
            proxyPort = engine.proxyPortFor(0, destination);
            if(proxyPort < 1 || proxyIp.length() < 2)
            {
                engine.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }
            
            request  = "";
            request += "CONNECT " + destination + " HTTP/1.0\r\n";
            // A header saved from an earlier successful authentication is sent right away, so
            // later tunnels can succeed without a challenge.
            if(engine.proxyAuthHeader.length() > 0) request += engine.proxyAuthHeader + "\r\n";
            request += "User-agent: httpswebphone\r\n";
            request += "\r\n";
            
            boolean succ = false;
            String recData = sendRequest(proxyIp, proxyPort, request, timeout);
            // Success means a 200 or 202 status line starting within the first six characters of
            // the reply (index 0 to 5). This tolerates a short prefix; for example, a reply
            // beginning with a blank line matches at index 2.
            int matchPos = recData.indexOf("HTTP/1.0 200");
            if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.1 200");
            if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.0 202");
            if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.1 202");
            if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.0 200");
            
            if(matchPos >= 0 && matchPos <= 5) //if at start or next line from start
            {
                succ = true;
                // On success proxyWaitLevel is capped at 10.
                if(engine.proxyWaitLevel > 10) engine.proxyWaitLevel = 10;
                engine.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }
            if(succ == false)
            {
                //retry with auth
                int authTried = 0;
                // Up to three authenticated attempts. Each needs a Proxy-Authenticate or
                // WWW-Authenticate header in the latest reply; the search includes the leading
                // newline, so a match is never at index 0.
                for(int i = 0; i < 3; i++)
                {
                    if(stopped) break;
                    
                    matchPos = recData.toLowerCase(PhoneCore.locale).indexOf("\nproxy-authenticate:");
                    if(matchPos < 1) matchPos = recData.toLowerCase(PhoneCore.locale).indexOf("\nwww-authenticate:");
                    if(matchPos >= 1)
                    {
                        engine.log(3, "WARNING,tls proxyconnect auth try");
                        
                        // The first attempt uses stored credentials if both are present. The user
                        // is asked when either is empty or a previous attempt with them already
                        // failed.
                        if(authTried != 0 || engine.proxyPassword.length() < 1 || engine.proxyUser.length() < 1)
                        {   
                            //user auth
                            if(engine.canAskProxyAuth())
                            {
                                if(engine.proxyWaitLevel > 18) engine.proxyWaitLevel = 18;
                                // Setting asyncneedproxyauthui to 1 asks the UI for credentials.
                                // The loop polls every 100 ms for up to 2800 rounds, about 280 s,
                                // and stops on 0 (error), 3 (done) or 4 (cancelled).
                                settings.asyncneedproxyauthui = 1;
                                
                                for(int j = 0; j < 2800; j++)
                                {
                                    PhoneCore.sleepMs(100);
                                    if(settings.asyncneedproxyauthui == 0)
                                    {
                                        engine.log(3, "WARNING,tls proxyconnect auth ui err");
                                        break;
                                    }
                                    else if(settings.asyncneedproxyauthui == 3)
                                    {
                                        engine.log(3, "WARNING,tls proxyconnect auth done");
                                        break;
                                    }
                                    else if(settings.asyncneedproxyauthui == 4)
                                    {
                                        engine.log(3, "WARNING,tls proxyconnect auth canceled");
                                        break;
                                    }
                                }
                            }
                        }
                        // Both user and password must be present after the prompt; otherwise
                        // authentication is abandoned.
                        if(engine.proxyPassword.length() < 1 || engine.proxyUser.length() < 1)
                        {
                            engine.log(3, "WARNING,tls proxyconnect auth done but no result");
                            break;
                        }
                        
                        // The header value runs from after the newline to the next CR found at
                        // least 10 characters into the header, so the header line must end with a
                        // CR.
                        String sAuthLine = recData.substring(matchPos+1, recData.indexOf('\r', matchPos+10)).trim();
                        String sAuthResp = "";
                        if(sAuthLine.toLowerCase(PhoneCore.locale).indexOf("digest") >= 0)
                        {
                            //digestAuth gives the header's value (basicAuth the whole line); CONNECT's uri is its host:port
                            sAuthResp = engine.digestAuth(sAuthLine, destination, "CONNECT", engine.proxyUser, engine.proxyPassword); 
                            if(sAuthResp.length() > 0) sAuthResp = "Proxy-Authorization: " + sAuthResp;
                        }
                        else
                            sAuthResp = engine.basicAuth(sAuthLine, engine.proxyUser, engine.proxyPassword);
                        // An empty result from either scheme ends the attempts.
                        if(sAuthResp.length() <= 0)
                        {
                            engine.log(3, "WARNING,tls proxyconnect auth alg ret null");
                            break;
                        }

                        request  = "";
                        request += "CONNECT " + destination + " HTTP/1.0\r\n";
                        request += sAuthResp + "\r\n";
                        request += "User-agent: httpswebphone\r\n";
                        request += "\r\n";
                        recData = "";
                        // The streams are closed so that sendRequest opens a fresh socket instead
                        // of reusing the one that carried the challenge.
                        closeStreams();
                        
                        recData = sendRequest(proxyIp, proxyPort, request, timeout);
                        matchPos = recData.indexOf("HTTP/1.0 200");
                        if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.1 200");
                        if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.0 202");
                        if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.1 202");
                        if(matchPos < 0 || matchPos > 5) matchPos = recData.indexOf("HTTP/1.0 200");
                        
                        if(matchPos >= 0 && matchPos <= 5) 
                        {
                            // The working header is stored in the engine and sent first on later
                            // CONNECT requests.
                            engine.proxyAuthHeader = sAuthResp;
                            succ = true;
                            if(engine.proxyWaitLevel > 10) engine.proxyWaitLevel = 10;
                            engine.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                            break;
                        }
                        else
                            engine.log(3, "WARNING,tls proxyconnect auth failed " + PhoneCore.toStr(i));
                        // Any later round goes through the user prompt, since the stored
                        // credentials have now failed once.
                        authTried = 1;
                    }
                    else
                    {
                        engine.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }
                }
            }
            // On failure the socket is closed, so the caller finds socket null.
            if(succ == false)
            {
                closeStreams();
                engine.log(3, "WARNING,tls proxyconnect connect not connected");
                return false;
            }
            engine.log(3, "EVENT,tls proxyconnect connect succeed");
            return true;
        }
        catch(Throwable e)
        {
            engine.logException(3, "TCPProxyConnectDetect", e);
        }
        closeStreams();

        return false;
    }
    
    /**
     * Builds a TLS socket for serverAddr:serverPort with no explicit proxy. initSslSocket treats a
     * null proxy the same as Proxy.NO_PROXY.
     */
    boolean connect()
    {
        //TLS
        return initSslSocket(null, "", 0);
    }
    
    /**
     * Passing Proxy.NO_PROXY gives the same result as connect(); only a real Proxy makes
     * initSslSocket connect through it.
     */
    boolean connectWithProxy(Proxy p)
    {
        //TLS
        return initSslSocket(p, "", 0);
    }	
    
    /**
     * Like connect(), but aimed at the given ip and port, falling back to serverAddr:serverPort
     * when either is empty or below 1.
     */
    boolean connectTo(String ip, int port)
    {
        //TLS
        return initSslSocket(null, ip, port);
    }	
    
    /**
     * Replaces socket with a new SSLSocket and returns true once it is created and set up. The
     * socket comes back already connected only when tlsValidation is 4 or more or a real proxy is
     * given; otherwise the caller must connect it. step records progress for the error log.
     */
    boolean initSslSocket(Proxy p, String ip, int port)
    {
        int step = 0;
        try
        {
            step = 1;
            try{ if(socket != null) socket.close(); }
            catch(Throwable e){ }
            socket = null;
            socketFactory = null;	
            
            step = 2;
            // A bracketed IPv6 literal is reduced to the bare address.
            if(ip != null && ip.length() > 1 && ip.charAt(0) == '[')
                ip = engine.extractBetween(ip, "[", "]");
            if(ip.length() < 1 || port < 1) 
            {
                step = 3;
                ip = serverAddr;
                port = serverPort;	
            }
            if(engine.logLevel >= 5)
                engine.log(5, "EVENT, TLS connect to " + engine.formatAddress(ip, port) + " " + domainName);
            
            step = 5;
            KeyManagerFactory factory = null;
            KeyManager[] clientCertKeyManager = null;
            // A client certificate is loaded from clientCertPath when one is configured.
            // keyStorePassword unlocks both the store and the key, and the store type defaults to
            // KeyStore.getDefaultType(), or pkcs12 if that is empty. On failure the error is
            // logged and the connection goes on without a client key.
            if(engine.clientCertPath.length() > 0)
            {
                //to load the client cert
                step = 410;
                try
                {
                    step = 411;
                    if(engine.keyStoreType.length() < 1)
                    {
                        step = 4111;
                        engine.keyStoreType = KeyStore.getDefaultType();
                        if(engine.keyStoreType.length() < 1) engine.keyStoreType = "pkcs12";
                    }
                    step = 4112;
                    KeyStore keyStore = KeyStore.getInstance(engine.keyStoreType);
                    step = 412;
                    keyStore.load(new FileInputStream(engine.clientCertPath), engine.keyStorePassword.toCharArray());
                    step = 413;
                    factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    step = 414;
                    factory.init(keyStore, engine.keyStorePassword.toCharArray());
                    step = 415;
                    clientCertKeyManager = factory.getKeyManagers();
                }
                catch(Throwable e)
                {
                    engine.logException(5, "Cannot load specified TLS client certificate (" + PhoneCore.toStr(step) + ")", e);
                    socketFactory = null;
                }
            }
            step = 416;
            // The engine's prepared SSLContext wins when present; with tlsValidation below 2,
            // prepareSsl runs again first.
            if(engine.sslContext != null)
            {
                try
                {
                    if(engine.tlsValidation < 2) 
                        engine.prepareSsl();
                    step = 417;
                    socketFactory = engine.sslContext.getSocketFactory();
                }
                catch(Throwable e)
                {
                    engine.logException(5, "SSLInstallTrustedCert0", e);
                    socketFactory = null;
                }
            }
            step = 418;
            // Otherwise, with tlsValidation below 3, a context is built. The protocol comes from
            // tlsVersionOverride, then engine.tlsProtocol, then the current tlsVersion, then
            // "TLS". Passing null trust managers means the platform's default trust.
            if(socketFactory == null && engine.tlsValidation < 3)
            {
                step = 419;
                try
                {
                    engine.prepareSsl();
                    step = 420;
                    try
                    {
                        if(tlsVersionOverride.length() > 0) tlsVersion = tlsVersionOverride;
                        else if(engine.tlsProtocol.length() > 0) tlsVersion = engine.tlsProtocol;
                        else if(tlsVersion.length() < 1) tlsVersion = "TLS";
                        SSLContext sslContext = SSLContext.getInstance(tlsVersion);
                        sslContext.init(clientCertKeyManager, null, new SecureRandom());
                        socketFactory = sslContext.getSocketFactory();
                    }
                    catch(Throwable e)
                    {
                        engine.logException(5, "SSLInstallTrustedCert1", e);
                        socketFactory = null;	
                    }	
                    // A second try flips the protocol between "TLSv1.2" and "TLS". A matching case
                    // does not win on the later retries, because tlsVersion stays flipped.
                    if(socketFactory == null && (engine.tlsValidation < 3 || engine.tlsProtocol.length() < 1))
                    {
                        try
                        {
                            if(tlsVersion.equalsIgnoreCase("TLSv1.2")) tlsVersion = "TLS";
                            else tlsVersion = "TLSv1.2";
                            SSLContext sslContext = SSLContext.getInstance(tlsVersion);
                            sslContext.init(
                                clientCertKeyManager, 
                                null,
                                null);
                            socketFactory = sslContext.getSocketFactory();
                        }
                        catch(Throwable e)
                        {
                            engine.logException(5, "SSLInstallTrustedCert1b", e);
                            socketFactory = null;
                        }
                    }	
                }
                catch(Throwable e)
                {
                    engine.logException(5, "SSLInstallTrustedCert2", e);		
                }	
            }
            step = 10;
            if(socketFactory == null)
            {
                // With an explicit protocol configured and tlsValidation below 3, the same two
                // tries run again. A last try uses plain "TLS" without the client key, in case
                // loading that key broke context setup.
                if(engine.tlsProtocol.length() > 0 && engine.tlsValidation < 3)
                {
                    try
                    {
                        if(tlsVersionOverride.length() > 0) tlsVersion = tlsVersionOverride;
                        else if(engine.tlsProtocol.length() > 0) tlsVersion = engine.tlsProtocol;
                        else if(tlsVersion.length() < 1) tlsVersion = "TLS";
                        SSLContext sslContext = SSLContext.getInstance(tlsVersion);
                        sslContext.init(
                            clientCertKeyManager,
                            null,
                            new SecureRandom());
                        socketFactory = sslContext.getSocketFactory();
                    }
                    catch(Throwable e)
                    {
                        socketFactory = null;
                        engine.logException(5, "SSLInstallTrustedCert2x1", e);
                    }
                    if(socketFactory == null)
                    {
                        try
                        {
                            if(tlsVersion.equalsIgnoreCase("TLSv1.2")) tlsVersion = "TLS";
                            else tlsVersion = "TLSv1.2";
                            SSLContext sslContext = SSLContext.getInstance(tlsVersion);
                            sslContext.init(
                                clientCertKeyManager,
                                null,
                                null);
                            socketFactory = sslContext.getSocketFactory();
                        }
                        catch(Throwable e)
                        {
                            socketFactory = null;
                            engine.logException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }
                    if(socketFactory == null && clientCertKeyManager != null && engine.tlsValidation < 3)
                    {
                        try
                        {
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, null, null);
                            socketFactory = sslContext.getSocketFactory();  
                        }
                        catch(Throwable e)
                        {
                            socketFactory = null;
                            engine.logException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }
                // The platform default factory is the last resort, so socketFactory is never null
                // past this block.
                if(socketFactory == null)
                    socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            }
            step = 11;
            Socket sock = null;
            // Pre-connected path: a plain socket is connected first and then wrapped by
            // createSocket(sock, host, port, true). The final true makes closing the TLS socket
            // also close the plain one.
            if(engine.tlsValidation >= 4 || (p != null && p != Proxy.NO_PROXY))
            {
                step = 1112;
                String peerHost = ip;
                int peerPort = port;
				
                if(p == null || p == Proxy.NO_PROXY)
                {
                    engine.log(5, "EVENT, TLS using domain validation for " + engine.formatAddress(ip, port) + " (" + domainName + ")");
                    sock = new Socket();
                    // When dialing an IP, the TLS peer name becomes domainName if one is known. If
                    // it is still an IP and isAcceptedHostName rejects it, engine.hostForPort(443)
                    // is tried, and if that too gives an IP the dialed IP is kept.
                    if(engine.isIpAddress(peerHost))
                    {
                        String givenIp = peerHost;
                        if(domainName.length() > 0) peerHost = domainName;
                        if(engine.isIpAddress(peerHost))
                        {
                            if(engine.isAcceptedHostName(peerHost))
                            {
                                //take the passed name
                            }
                            else
                            {
                                peerHost = engine.hostForPort(443);
                                if(engine.isIpAddress(peerHost)) peerHost = givenIp;
                            }
                        }
                    }	
                }
                else
                {
                    engine.log(5, "EVENT, TLS using proxy for " + engine.formatAddress(ip, port));

                    step = 1113;
                    sock = new Socket(p);
                    step = 1114;
                    // peerHost and peerPort stay the server's: the proxy only carries the
                    // connection, and the TLS layer names and validates the server.
                }	
                // The TCP connect timeout is a random value between 6000 and 25000 ms.
                sock.connect(new InetSocketAddress(ip, port), engine.randomInt(6000, 25000));
				
                socket = (SSLSocket) socketFactory.createSocket(sock, peerHost, peerPort, true);
            }
            else	
            {
                step = 1111;
                socket = (SSLSocket) socketFactory.createSocket();
            }

            // Sets the endpoint identification algorithm "HTTPS" on the socket's SSLParameters
            // through reflection, so the handshake checks that the certificate matches peerHost.
            // Any failure closes both sockets and returns false, which connectLoop treats as final
            // when validation is on.
            if(engine.tlsValidation >= 4)
            {
                try
                {
                    engine.log(5, "EVENT, domain validation init");
                    step = 3410;
                    Class paramClass = Class.forName("javax.net.ssl.SSLParameters");
                    step = 3411;
                    Object params = paramClass.newInstance();
                    step = 3412;
                    Class[] algorithmTypes = new Class[1];
                    algorithmTypes[0] = new String().getClass();
                    step = 3413;
                    Method m1 = paramClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", algorithmTypes);
                    step = 3414;
                    Object[] algorithmArgs = new Object[1];
                    algorithmArgs[0] = "HTTPS";
                    step = 3415;
                    m1.invoke(params, algorithmArgs);

                    step = 3416;
                    Class socketClass = Class.forName("javax.net.ssl.SSLSocket");
                    step = 3417;
                    Class[] paramTypes = new Class[1];
                    paramTypes[0] = paramClass;
                    step = 3418;
                    Method m2 = socketClass.getDeclaredMethod("setSSLParameters", paramTypes);
                    step = 3419;
                    Object[] paramArgs = new Object[1];
                    paramArgs[0] = params;    
                    step = 3420;
                    m2.invoke(socket, paramArgs);
                    step = 3421;
                    engine.log(5, "EVENT, domain validation successfully set");			
                }	
                catch(Throwable e)
                {
                    step = 3427;
                    engine.logException(3, "tlssetdomainverify (" + PhoneCore.toStr(step) + ")", e);
                    step = 3428;
                    try{ socket.close(); } catch(Throwable e2){ }
                    try{ if(sock != null) sock.close(); } catch(Throwable e2){ }
                    return false;
                }
            }
            try
            {
                step = 51141;
                // Client mode with session creation allowed. The client-auth flags apply only to
                // the server side. Failures here are logged but do not fail the call.
                socket.setUseClientMode(true);
                step = 51142;
                socket.setNeedClientAuth(false);
                step = 51143;
                socket.setWantClientAuth(false);
                step = 51144;
                socket.setEnableSessionCreation(true);
                step = 51145;
                if(engine.transport >= 3)
                {
                    step = 51146;
                    if(engine.tosTest == false || engine.randomInt(0, 100) > 15)
                        socket.setTrafficClass(16);                     
                }
                else if(engine.trafficClass == 1)
                    socket.setTrafficClass(4);
                else if(engine.trafficClass > 1)
                    socket.setTrafficClass(engine.trafficClass);
                step = 51147;
                socket.setPerformancePreferences (1, 5, 1);
                step = 51148;
                if(engine.tcpNoDelay != 0)
                {
                    step = 51149;
                    socket.setTcpNoDelay(true);
                }
                step = 51150;
                socket.setSoTimeout(60000);
                step = 51151;
                if(engine.socketBufferSize(false, 1, 1) > 0)
                {
                    socket.setReceiveBufferSize(engine.socketBufferSize(false, 1, 1));
                    socket.setSendBufferSize(engine.socketBufferSize(true, 1, 1));
                }
                step = 51153;
            }
            catch(Throwable e)
            {
                engine.logException(3, "tlssetparams (" + PhoneCore.toStr(step) + ")", e);
            }
            step = 51190;
            // Only the pre-connected path is connected at this point. Starting the handshake now
            // makes TLS errors surface here instead of on the first read or write.
            if(socket.isConnected())
            {
                step = 51191;
                //this makes the connection (otherwise it is connected on the first read or write)
                socket.startHandshake();
                   step = 51192;
            }
			
            step = 12;	
            // The address family is refreshed from the address actually used.
            addrMode = engine.addressFamily(ip, addrMode);
            
            return true;
        }
        catch(Throwable e)
        {
            engine.logException(3, "InitTLSSocket (" + PhoneCore.toStr(step) + ")", e);
            return false;
        }
    }
    
    /**
     * Sets domainName from ip only when none is known yet and ip looks like a domain name, then
     * runs the full retry loop.
     */
    public int connectRetry(String ip, int port, int param)
    {          
        if(domainName.length() < 1)
        {
            if(engine.isDomainName(ip))
                domainName = ip;
        }
        return connectLoop(ip, port, param, 0);
    }
    
    /**
     * A non-empty sni always replaces domainName; otherwise this behaves like connectRetry.
     */
    public int connectWithSni(String ip, int port, int param, String sni)
    {         
        if(sni.length() > 0)
            domainName = sni;
        else if(domainName.length() < 1)
        {
            if(engine.isDomainName(ip))
                domainName = ip;
        }
        return connectLoop(ip, port, param, 0);
    }	
    
    /*
     * connect in ssl
     * return the local port
     */
    public int connectLoop(String ip, int port, int param, int proxy) 
    {
        // Any previous connection is closed before the first attempt.
        reset();
        int retry = 0;
        int firstRetry = retry;	
        int proxyFail = 0;
        int allowHttpCapability = 1;	

        // A configured tlsPort overrides the requested port in transports 4 and 5; the send
        // methods apply the same rule.
        if(engine.tlsPort > 0 && (engine.transport == 4 || engine.transport == 5)) port = engine.tlsPort;

        if(engine.firstConnectTime == 0) engine.firstConnectTime = PhoneCore.now();

        if(domainName.length() < 1)
        {
            if(engine.isDomainName(ip))
                domainName = ip;
        }
        if(ip != null && ip.length() > 1 && ip.charAt(0) == '[')
            ip = engine.extractBetween(ip, "[", "]");

        // Fallback chain: the requested port, then serverPort, then lastPort, and the same for the
        // address.
        if(port < 1) port = serverPort;  
        if(port < 1) port = lastPort;  
        if(ip.length() < 1) ip = serverAddr;
        if(ip.length() < 1) ip = lastAddr;

        // serverAddr and serverPort change before dialing, so run()'s test against targetAddr and
        // targetPort compares with the new server.
        serverAddr = ip;
        serverPort = port;
        if(sentData == false && connected)
        {
            String altAddr = engine.alternativeAddress(ip);
            if(altAddr.length() > 0)
            {
                engine.log(3, "EVENT,change connect ip from " + ip + " to " + altAddr);	
                ip = altAddr;
            }
        }
        if(lastPort < 9)
        {
            lastAddr = ip;
            lastPort = port;
        }
        connectFlag = firstRetry;

        targetPort = 0;
        retry = firstRetry;
        int step = 0;
        xorKey = 0;
        recvKey = 0;
        firstSend = true;
        reconnectReason = 0;
        // The dialed address differs from the server only in transport 5, where it is the HTTP
        // proxy for that server; it falls back to the server when no proxy is known.
        String dialAddr = serverAddr;
        int dialPort = serverPort;
        step = 101;

        if(engine.transport == 5) 
        {
            step = 102;
            dialAddr = engine.proxyAddressFor(engine.httpProxyAddress, serverAddr);
            dialPort = engine.proxyPortFor(engine.httpProxyPort, serverAddr);
            if(dialPort < 1 || dialAddr.length() < 1)
            {
                dialAddr = serverAddr;
                dialPort = serverPort;
            }
        }
        step = 103;
        int connectVariant = 0;
        // i runs 0, 2, …, 58, giving 30 attempts, and retry counts them 1 through 30.
        for(int i = firstRetry; i < firstRetry + 60; i += 2)
        {
            try
            {
                step = 104;
                retry++;
                if(stopped)break;
                // Before any data has flowed, every even retry switches to the engine's
                // alternative address for the dialed host, if it has one.
                if(sentData == false && retry > 1 && (retry%2) == 0)
                {
                    String altAddr = engine.alternativeAddress(dialAddr);
                    if(altAddr.length() > 0)
                        dialAddr = altAddr;	
                }
                // Without a pinned protocol, every third retry flips between "TLSv1.2" and "TLS"
                // for the next socket.
                if(tlsVersionOverride.length() < 1 && retry > 1 && (retry%3) == 0)
                {
                    if(engine.tlsValidation < 3 || engine.tlsProtocol.length() < 1)
                    {                           
                        if(tlsVersion.equalsIgnoreCase("TLSv1.2")) tlsVersion = "TLS";
                        else tlsVersion = "TLSv1.2";
                    }
                }                   
                // On the third retry transport 5 gives up on the proxy: engine.transport becomes 4
                // for good and dialing goes straight to the server.
                if(engine.transport == 5 && retry == 3)
                {
                    step = 105;
                    engine.log(3, "EVENT,tls proxy switch to direct tls");
                    engine.transport = 4;
                    dialAddr = serverAddr;
                    dialPort = serverPort;
                }	
                step = 106;
                closeStreams();

                if(dialPort < 7) 
                {
                    if(engine.logLevel >= 5) engine.log(5, "EVENT,auto set tls port to 5061");
                    dialPort = 5061;
                }

                if(engine.logLevel >= 5)
                    engine.log(3, "EVENT,tls connecting to " + engine.formatAddress(dialAddr, dialPort)  + " " + domainName + " from " + PhoneCore.toStr(firstRetry) + " (retry: " + PhoneCore.toStr(retry) + ", allowmultiple: " + PhoneCore.toStr(engine.allowMultiple) + ")");
                step = 107;
                lastConnectMode = -1;
                boolean succ = false;
                // With no fixed connectMode and no proxy, a default run picks per retry as
                // follows. Retry 1 uses connectWithProxy(NO_PROXY) and retries 2 and 4 use
                // connect(). Retries 5 to 10 use connectTo, and so do 13 to 20. From 21, retries
                // divisible by 5 use NO_PROXY and those divisible by 3 use connect(). proxyFail
                // shifts these thresholds.
                if(connectMode == 0)
                {
                    connectVariant = 51;
                    succ = connectWithProxy(Proxy.NO_PROXY);
                }
                else if(connectMode == 1)
                {
                    connectVariant = 52;
                    succ = connect();
                }
                else if(connectMode == 2)
                {
                    connectVariant = 53;
                    succ = connectTo(dialAddr, dialPort);
                }
                else if(engine.transport == 5 && (retry % 2) == 0)
                {
                    connectVariant = 1;
                    succ = connectWithProxy(Proxy.NO_PROXY);
                    lastConnectMode = 0;
                }
                else if(firstRetry > 0)
                {
                    if(engine.noDirectFirst || retry >= 2)
                    {
                        if(retry == (3 + proxyFail))
                        {
                            connectVariant = 3; 
                            succ = connectWithProxy(Proxy.NO_PROXY);
                            lastConnectMode = 0;
                        }
                        else if(retry >= (5 + proxyFail) && retry <= (10 + proxyFail) || retry >= (13 + proxyFail))
                        {
                            if(retry > (13 + proxyFail) && retry < (16 + proxyFail))
                            {
                                connectVariant = 5; 
                                succ = connectTo(dialAddr, dialPort); 
                                lastConnectMode = 2;
                            }
                            else if(retry > (30 + proxyFail) && (retry - proxyFail)%7 == 0)
                            {
                                connectVariant = 27; 
                                succ = connectTo(dialAddr, dialPort); 
                                lastConnectMode = 2;
                            }
                            else if(retry > (20 + proxyFail) && (retry - proxyFail)%5 == 0)
                            {
                                connectVariant = 25;
                                succ = connectWithProxy(Proxy.NO_PROXY); 
                                lastConnectMode = 0;
                            }
                            else if(retry > (20 + proxyFail) && retry%4 == 0)
                            {
                                connectVariant = 26; 
                                succ = connect();
                                lastConnectMode = 1;
                            }
                            else
                            {
                                connectVariant = 6; 
                                succ = connect();
                                lastConnectMode = 1;
                            }
                        }
                        else if(allowHttpCapability == 1)
                        {
                            connectVariant = 4; 
                            succ = connectTo(dialAddr, dialPort);
                            lastConnectMode = 2;
                        }
                    }
                    else
                    {
                        connectVariant = 2; 
                        succ = connectWithProxy(Proxy.NO_PROXY);
                        lastConnectMode = 0;
                    }
                }
                else if(engine.proxyDetected || engine.proxySettings.length() > 0 || engine.proxy != null)
                {
                    if(retry < 2) 
                    {
                        if(engine.proxy != null)
                        {
                            connectVariant = 7;
                            succ = connectWithProxy(engine.proxy);
                        }
                        else if(engine.proxySettings.length() > 0)
                        {
                            connectVariant = 8; 
                            succ = connect();
                            lastConnectMode = 1;
                        }
                        else
                        {
                            connectVariant = 9;
                            succ = false;	
                        }
                    }
                    else if(retry == 3 + proxyFail)
                    {
                        connectVariant = 10;
                        succ = connectWithProxy(Proxy.NO_PROXY);
                        lastConnectMode = 0;
                    }
                    else if(retry >= (5 + proxyFail) && retry <= (10 + proxyFail) || retry >= (13 + proxyFail))
                    {
                        if(retry > (13 + proxyFail) && retry < (16 + proxyFail))
                        {
                            connectVariant = 12;
                            succ = connectTo(dialAddr, dialPort);	
                            lastConnectMode = 2;
                        }
                        else if(retry > (25 + proxyFail) && (retry - proxyFail)%5 == 0)
                        {
                            connectVariant = 30;
                            succ = connectTo(dialAddr, dialPort);	
                            lastConnectMode = 2;
                        }
                        else if(retry > (20 + proxyFail) && (retry - proxyFail)%5 == 0)
                        {
                            connectVariant = 23;
                            succ = connectWithProxy(Proxy.NO_PROXY); 
                            lastConnectMode = 0;
                        }
                        else if(retry > (20 + proxyFail) && retry%4 == 0)
                        {
                            connectVariant = 24; 
                            succ = connect();
                            lastConnectMode = 1;
                        }
                        else
                        {
                            connectVariant = 13; 
                            succ = connectTo(dialAddr, dialPort);	
                            lastConnectMode = 2;
                        }
                    }
                    else
                    {
                        connectVariant = 11;
                        succ = connect();
                        lastConnectMode = 1;
                    }
                }	
                else
                {
                    if(engine.noDirectFirst == false && retry < 2) 
                    {
                        connectVariant = 14;
                        succ = connectWithProxy(Proxy.NO_PROXY);
                        lastConnectMode = 0;
                    }
                    else if(retry == 3 + proxyFail)
                    {
                        connectVariant = 15;
                        succ = connectWithProxy(Proxy.NO_PROXY);
                        lastConnectMode = 0;
                    }
                    else if(retry >= (5 + proxyFail) && retry <= (10 + proxyFail) || retry >= (13 + proxyFail))
                    {
                        if(retry > (14 + proxyFail) && retry < (17 + proxyFail))
                        {
                            connectVariant = 17;
                            succ = connectTo(dialAddr, dialPort);	
                            lastConnectMode = 2;
                        }
                        else if(retry > (30 + proxyFail) && (retry - proxyFail)%7 == 0)
                        {
                            connectVariant = 41;
                            succ = connectTo(dialAddr, dialPort); 
                            lastConnectMode = 2;
                        }
                        else if(retry > (20 + proxyFail) && (retry - proxyFail)%5 == 0)
                        {
                            connectVariant = 21;
                            succ = connectWithProxy(Proxy.NO_PROXY); 
                            lastConnectMode = 0;
                        }
                        else if(retry > (20 + proxyFail) && retry%3 == 0)
                        {
                            connectVariant = 20; 
                            succ = connect();
                            lastConnectMode = 1;
                        }
                        else
                        {
                            connectVariant = 18;
                            succ = connectTo(dialAddr, dialPort); 
                            lastConnectMode = 2;
                        }
                    }
                    else
                    {
                        connectVariant = 16;
                        succ = connect();
                        lastConnectMode = 1;
                    }
                }
                step = 108;
                // No socket means initSslSocket failed before creating one; the loop moves on
                // without sleeping.
                if(socket == null) continue;
                // Under domain validation a failed init is final. The dialed address is marked
                // failed and -1 returned without further retries.
                if(succ == false && engine.tlsValidation >= 4)
                {
                    engine.log(1, "ERROR,tls failed to init with domain validation to " + engine.formatAddress(dialAddr, dialPort)  + " (" + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(connectVariant) + ")");
                    localPort = -1;
                    engine.markAddressFailed(dialAddr);
                    return localPort;
                }
                else if(socket.isConnected())
                {
                    if(succ == false)
                        engine.log(4, "EVENT,tls socket connected with noinit to " + engine.formatAddress(dialAddr, dialPort) + " (" + PhoneCore.toStr(connectMode) + ")");	
                }
                else
                {                             
                    if(engine.tlsValidation >= 4)
                    {
                        engine.log(1, "ERROR,tls failed to connect with domain validation to " + engine.formatAddress(dialAddr, dialPort) + " (" + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(connectVariant) + ")");
                        localPort = -1;
                        engine.markAddressFailed(dialAddr);
                        return localPort;
                    }
                    
                    step = 109;
                    // The connect timeout is 12000 ms, or 4500 ms when short timeouts are enabled
                    // and the engine has no record of the address being reachable.
                    int contimeout = 12000;
                    if(engine.useShortConnectTimeout())
                    {                                   
                        if(engine.wasReachable(engine.formatAddress(dialAddr, dialPort)) == false)
                            contimeout = 4500;
                    }
                    engine.log(4, "EVENT,tls socket connecting to " + engine.formatAddress(dialAddr, dialPort)  + " " + PhoneCore.boolToString(succ) + " " + PhoneCore.toStr(contimeout) + "...");

                    // A failed connect throws and ends in the catch below, which applies the
                    // backoff.
                    socket.connect(new InetSocketAddress(dialAddr, dialPort), contimeout); 
                       
                    step = 110;
                    if(socket.isConnected() == false)
                    {
                        engine.log(5, "WARNING,tls failed to connect to " + engine.formatAddress(dialAddr, dialPort)  + " (" + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(connectVariant) + ")");
                        engine.onConnectionProblem();
                        continue;
                    }
                }
                step = 104520;

                engine.log(4, "EVENT,tls socket connected to " + engine.formatAddress(dialAddr, dialPort) + " (proxy: " + PhoneCore.toStr(connectVariant) + " " + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(lastConnectMode) + " " + PhoneCore.toStr(engine.transport) + ")");

                if(engine.tlsValidation > 1)
                {
                    step = 104521;
                    // For an unconnected-first socket, getSession starts the handshake if needed
                    // and returns an invalid session when it fails. That case closes the socket
                    // and returns -1.
                    SSLSession session = socket.getSession();
                    step = 104522;
                    if(session.isValid())
                    {
                        engine.log(4, "EVENT,tls session is secured");
                    }
                    else if(engine.tlsValidation >= 2)
                    {
                        engine.log(2, "ERROR,TLS session securing failed");
                        step = 104523;
                        localPort = -1;
                        socket.close();
                        engine.markAddressFailed(dialAddr);
                        return localPort;
                    }
                    else
                        engine.log(4, "WARNING,TLS session securing failed");
                }

                step = 111;
                inputStream = socket.getInputStream();
                step = 1111;
                outputStream = socket.getOutputStream();
                
                step = 112;
                if(engine.transport == 5)
                {
                    step = 113;
                    // In transport 5 the HTTP CONNECT exchange runs over the new socket before it
                    // is used. A failure, or a socket closed along the way, marks the address and
                    // moves to the next retry.
                    if(proxyConnect())
                    {
                        if(socket == null)
                        {
                            engine.markAddressFailed(dialAddr);
                            continue;
                        }
                    }
                    else
                    {
                        engine.markAddressFailed(dialAddr);
                        continue;
                    }
                }

                if(inputStream == null || outputStream == null)
                {
                    engine.markAddressFailed(dialAddr);
                    continue;
                }

                step = 114;
                localPort = socket.getLocalPort();
                if(localPort < 1) localPort = 8888;
                
                addrMode = engine.addressFamily(ip, addrMode);
                
                xorKey = 0;
                recvKey = 0;
    
                // The protocol that worked is pinned, so later retries stop flipping it.
                if(tlsVersion.length() > 0) tlsVersionOverride = tlsVersion;
                firstSend = true;

                connected = true;
                targetPort = 0;
                
                step = 11435;
                // The method that worked becomes connectMode for every later reconnect.
                if(lastConnectMode >= 0) connectMode = lastConnectMode;
                
                step = 11436;
                // Registration is redone only after an earlier failure, when the engine asks for
                // it, more than 6000 ms after the last registration, with the handler active and
                // no calls running.
                if(needReconnect && sipHandler != null && engine.reregisterOnReconnect && (PhoneCore.now() - engine.lastRegisterTime) > 6000)
                {
                    if(engine.canReregister() && sipHandler.active && engine.callCount < 1)
                    {
                        step = 11437;
                        sipHandler.handleTransportEvent(5, null, -2, "", "tls reconnect");
                    }
                }
                needReconnect = false;
                
                step = 115;
                                
                if(engine.logLevel >= 5)    
                    engine.log(5, "EVENT,tls connected and initialized ok");
                return localPort;
            }
            catch(Throwable e)
            {
                engine.logException(3, "tls init (proxy: " + PhoneCore.toStr(connectVariant) + " " + PhoneCore.toStr(connectMode) + " " + PhoneCore.toStr(lastConnectMode) + " " + PhoneCore.toStr(engine.transport) + " oop: " + PhoneCore.toStr(step) + " rtry: " + PhoneCore.toStr(retry) + ")", e);
                engine.markAddressFailed(dialAddr);
                needReconnect = true;
                try
                {
                    step = 116;
                    if(stopped)break;
                    // The connection problem is reported on the first retry and every fifth one.
                    if(retry < 2 || (retry%5) == 0)
                        engine.onConnectionProblem();
                    // Backoff grows with the retry count. Retries above 15 wait retry × 100 ms
                    // (retry 20 waits 2000 ms), retries 8 to 15 pause only briefly, and earlier
                    // ones retry at once.
                    if(retry > 30) sleep(12000);
                    else if(retry > 15) PhoneCore.sleepMs(retry*100);
                    else if(retry > 7)  sleep(0, 1);
                }
                catch(Throwable e2)
                {
                    engine.logException(3, "tls init sleep (" + PhoneCore.toStr(step) + ")", e2);
                }
            }
        }  
   
        // Reached after all 30 attempts fail or when stopped is set.
        engine.log(1, "ERROR,tls cannot connect to " + engine.formatAddress(ip, port) + " from " + PhoneCore.toStr(firstRetry));
        targetPort = 0;
        return -1;
    }
    
    public boolean sendText(String addr, int port, String text, Endpoint ep, boolean sip)
    {
        try
        {
            // The same tlsPort override as in connectLoop.
            if(engine.tlsPort > 0 && (engine.transport == 4 || engine.transport == 5)) port = engine.tlsPort;
            
            byte[] buff = null;
            // SIP text is sent as raw bytes; any other text goes through encodeText first.
            if(sip)
                buff = PhoneCore.toBytes(text);
            else   
                buff = PhoneCore.encodeText(text);

            boolean succ = sendBuffer(addr, port, buff, buff.length, ep, sip);
            if(succ == false)
            {
                if(engine.logLevel > 4)
                    engine.log(5, "WARNING,tls send failed");
            }
            // A failure moves engine.sendState from 1 to 2 and leaves other states unchanged.
            if(succ)
                sentAny = true;
            else if(engine.sendState == 1)
                engine.sendState = 2;
            return succ;
        }
        catch(Throwable e)
        {
            engine.logError(3, "tls send string", e);
        }
        return false;
    }	
    
    void setEndpoint(Endpoint ep)
    {
        // A null endpoint changes nothing. A media endpoint already set is replaced only by one
        // whose media is running and not ended.
        if(ep == null) return;
        if(lastEndpoint != ep)
            lastEndpoint = ep;
        if(rtpEndpoint == null || (rtpEndpoint != ep && ep.status >= Endpoint.MEDIA_RUNNING && ep.status < Endpoint.MEDIA_ENDED))
            rtpEndpoint = ep;
    }	
    
    /**
     * Records the destination and a copy of the first payload, with 256 spare bytes, then starts
     * this thread, whose run() connects and sends the payload through checkThreadedInit. A second
     * start throws IllegalThreadStateException, which is logged, and the method returns false.
     */
    public boolean startThreadedSend(String addr, int port, byte[] buff, int len, Endpoint ep, boolean sip, int param, String sni)
    {
        try
        {
            threadAddr = addr;
            threadPort = port;
            threadSni = sni;
            // With len 0 no payload is stored, and the thread only connects.
            if(len > 0)
            {
                threadData = new byte[len + 256];
                System.arraycopy(buff, 0, threadData, 0, len);
                threadLen = len;	
            }
            threadEndpoint = ep;
            threadIsSip = sip;
            threadParam = param;
            start();
            return true;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls InitStartAndSend", e);
        }
        return false;
    }
    
    /**
     * Connects to the address captured by startThreadedSend and sends the stored payload.
     * engine.tlsFailureScore drops by 1 for a connect alone and by 3 for connect plus send, and
     * rises by 1 when either fails.
     */
    boolean checkThreadedInit()
    {
        try
        {
            if(stopped)return false;
            if(engine.logLevel > 5)
                engine.log(5, "EVENT, tls init from thread");
            // Without an address or port nothing is tried and the score is left alone.
            if(threadPort > 0 || threadAddr.length() > 0)
            {
                if(connectWithSni(threadAddr, threadPort, threadParam, threadSni) > 0)
                {
                    if(stopped) return false;
                    if(threadLen < 1)
                    {
                        engine.tlsFailureScore--;
                        return true;		
                    }
                    else if(sendBuffer(threadAddr, threadPort, threadData, threadLen, threadEndpoint, threadIsSip))
                    {
                        engine.tlsFailureScore -= 3;
                        return true;
                    }
                }
            }
            else
                return false;
            engine.tlsFailureScore++;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls CheckThreadedInit", e);
        }
        return false;
    }
    
    public boolean isSocketReady()
    {
        // Ready means a positive local port, a socket, the connected flag, and a socket reporting
        // itself connected.
        if(localPort > 0 && socket != null && connected && socket.isConnected()) return true;
        return false;
    }
    
    /**
     * Writes one packet on the current connection and returns true when written or deliberately
     * dropped. False means the destination was recorded in targetAddr and targetPort for run() to
     * connect to, or the write failed.
     */
    public boolean sendBuffer(String addr, int port, byte[] buff, int len, Endpoint ep, boolean sip)
    {
        int step = 0;
        try
        {
            step = 1;
            if(engine.tlsPort > 0 && (engine.transport == 4 || engine.transport == 5)) port = engine.tlsPort;
            // Packets must be 1 to maxPacket bytes long, with a buffer and a positive port.
            if(len < 1 || len > maxPacket || buff == null || port < 1)
            {
                engine.log(3, "WARNING,invalid tls packet on send"); 
                return false;
            }
            else if(engine.blockNetwork >= 2)
            {
                if(engine.logLevel >= 5)
                    engine.log(5, "EVENT,dropp outgoing packet because blocknetwork");
                return true;
            }
            if(addr != null && addr.length() > 1 && addr.charAt(0) == '[')
                addr = engine.extractBetween(addr, "[", "]");
            // Not connected: the destination is remembered so run() connects there, and false is
            // returned. A non-SIP packet with a port below 7 gets 5061.
            if(localPort < 1 || connected == false || socket == null)
            {
                step = 2888;
                if(engine.shuttingDown) return false;
                if(lastWarnTime == 0 || (PhoneCore.now() - lastWarnTime) > 5000)
                {
                    lastWarnTime = PhoneCore.now();
                    engine.log(3, "WARNING,tls need first connect from " + engine.formatAddress(serverAddr, serverPort)  + " to " + engine.formatAddress(addr, port)  + " because " + PhoneCore.formatInt(localPort) + " " + PhoneCore.formatBool(connected));
                }

                if(port < 7 && sip == false) 
                    port = 5061;

                if(port > 0 && addr != null && addr.length() > 0) //remember this address
                {
                    targetAddr = addr;
                    targetPort = port;
                }
                savedLocalPort = localPort;
                return false;
            }
            else if(engine.transport == 5 || port <= 0 || addr == null || addr.length() <= 0)
            {
            }
            else if( (reconnectCount < 5 && engine.keepConnection == false && (port != serverPort || addr.equals(serverAddr) == false) && engine.transport != 3) || (addr.equals(serverAddr) == false && engine.transport == 3 && sip == false) )
            {
                step = 2;
                if(lastWarnTime == 0 || (PhoneCore.now() - lastWarnTime) > 5000)
                {
                    reconnectCount++;
                    lastWarnTime = PhoneCore.now();
                    engine.log(3, "WARNING,tls need to connect from " + engine.formatAddress(serverAddr, serverPort)  + " to " + engine.formatAddress(addr, port)  + " old addr: " + addr + ", old port: " + PhoneCore.toStr(port));
                }
                targetAddr = addr; //remember this address
                targetPort = port;
                savedLocalPort = localPort;
                return false;
            }
            else if(engine.logLevel >= 5 && engine.transport != 3 && sip == false && (port != serverPort || addr.equals(serverAddr) == false))
                engine.log(5, "EVENT,(warn) tls should connect from " + engine.formatAddress(serverAddr, serverPort)  + " to " + engine.formatAddress(addr, port)  + " old addr: " + addr + ", old port: " + PhoneCore.toStr(port) + ", cc: " + PhoneCore.toStr(reconnectCount) + " " + PhoneCore.boolToString(engine.keepConnection));
            step = 3;	
            setEndpoint(ep);
            
            // In transports 4 and 5 with xorMode on, the key comes from engine.sessionKey on first
            // use. The handshake goes out before the first payload, and then the caller's buffer
            // is XORed in place, so the caller's array is changed.
            if((engine.transport == 4 || engine.transport == 5) && PhoneCore.xorMode >= 1)
            {
                if(xorKey < 1)
                {                           
                    xorKey = engine.sessionKey;
                    engine.log(5, "EVENT,sendk0 " + PhoneCore.toStr(xorKey)); 
                }
                if(firstSend)
                {       
                    firstSend = false;
                    byte handshakeBuf[] = new byte[1024];
                    int handshakeLen = engine.buildHandshake(handshakeBuf, engine.sessionKey, false, false, true);
                    engine.log(5, "EVENT,tls send first packet " + PhoneCore.toStr(handshakeLen));
                    outputStream.write(handshakeBuf, 0, handshakeLen);
                    sentData = true;
                    outputStream.flush();
                    PhoneCore.sleepMs(0);
                    PhoneCore.sleepMs(1);
                }
                // Each of the len bytes is XORed with the same single-byte key.
                for(int xorPos = 0; xorPos < len; xorPos++)
                    buff[xorPos] ^= xorKey;
            }
            
            step = 14;
            outputStream.write(buff, 0, len);
            step = 15;
            sentData = true;
            if(addrMode == 0)
                addrMode = engine.addressFamily(addr, addrMode);
            if(engine.logLevel > 7)
                engine.log(8, "EVENT,tls write " + PhoneCore.toStr(len));
            return true;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls send buff (" + PhoneCore.toStr(len) + ") to " + engine.formatAddress(addr, port)  + "  " + PhoneCore.toStr(step) , e);
            engine.lastNetworkErrorTime = PhoneCore.now();
            // A failure before any data has ever flowed, when sending to the server itself, marks
            // the server address as failed.
            if(sentData == false && addr.equalsIgnoreCase(serverAddr))
                engine.markAddressFailed(serverAddr);
            if(engine.sendState == 1)
                engine.sendState = 2;  
            String msg = "";
            if(e != null && e.getMessage() != null)
                msg = e.getMessage();	

            // "etwork is unreachable" or ENETUNREACH sets engine.networkUnreachable to at least 1.
            // EPERM on sdkVersion 26 or higher suggests a reboot, unless networkType is 2 or the
            // engine reports itself restricted.
            if(msg.contains("etwork is unreachable") || msg.contains("ENETUNREACH"))
            { 
                if(engine.networkUnreachable < 1)
                    engine.networkUnreachable = 1;  
            }		    
            else if(PhoneCore.rebootSuggested == false && PhoneCore.sdkVersion >= 26 && (msg.contains("peration not permitte") || msg.contains("EPERM")))
            {
                if(engine.networkType() != 2 && engine.isRestricted() == false)
                    PhoneCore.rebootSuggested = true;
            }

            try
            {
                if(engine.shuttingDown == false)
                {
                    engine.log(4, "WARNING, tls need reconnect because cannot send");
                    engine.onConnectionProblem();
                    // The target points back at the current server, and savedLocalPort takes the
                    // engine's default local port.
                    targetAddr = serverAddr; //address to connect to
                    targetPort = serverPort;
                    savedLocalPort = engine.defaultLocalPort;
                }
            }
            catch(Throwable e2)
            {
                engine.logError(2, "tls reconnect", e2);
            }
            return false;
        }
    }
    
    @Override
    public void run()
    {	
        try
        {
            if(stopped) return;
            engine.registerThread("TTLS");

            byte readBuffer[] = new byte[maxPacket + 350];
            int errors = 0;
            int reportedState = 0;
            // Starts in the idle state; reportedState 0 makes the first active check report.
            engine.markIdle("tcp333");
            // The result is not used. If the first connect failed, connected stays false and the
            // loop below reconnects.
            if(checkThreadedInit() == false)
            {
            }

            while(!stopped)
            {
                try 
                { 
                    //disconnect when different port was requested from where it currently is connected
                    if(connected == false || reconnectReason > 0 || (targetPort > 0 && (targetPort != serverPort || targetAddr.equals(serverAddr) == false)) || socket == null || socket.isConnected() == false)
                    {
                        String st;
                        if(connected == false)
                            st = "not initialized";
                        else if(reconnectReason > 0)
                            st = "reconnect required " + PhoneCore.formatInt(reconnectReason);
                        else if(targetPort > 0 && (targetPort != serverPort || targetAddr.equals(serverAddr) == false))
                            st = "reconnect requested";
                        else if(socket != null && socket.isConnected())
                            st = "unknown reason";
                        else
                            st = "no socket";
                        
                        engine.log(4, "WARNING, tls need (re)reconnect to " + engine.formatAddress(targetAddr, targetPort)  + " from " + engine.formatAddress(serverAddr, serverPort)  + " (" + PhoneCore.toStr(errors) + ") because " + st);
                        // An engine request to reset the delay restarts the backoff from zero.
                        if(engine.resetReconnectDelay)
                        {
                            engine.resetReconnectDelay = false;
                            errors = 0;
                        }
                        
                        // The first reconnect runs at once. Later ones wait errors × 100 ms,
                        // capped at 5000 ms; the third in a row waits 300 ms. errors resets only
                        // after a processed non-handshake chunk.
                        if(++errors > 1)    
                        {
                            if(errors > 50) errors = 50;
                            sleep(errors*100); 
                        }
                        if(stopped)
                            break;
                        // connectRetry falls back to serverAddr and lastAddr when targetAddr or
                        // targetPort is empty, and a failure adds another 100 ms pause.
                        if(connectRetry(targetAddr, targetPort, connectFlag) < 1) 
                            sleep(LOOP_INTERVAL);
                        continue;
                    }
                    else if(reportedState != 1 && engine.isActive())
                    {
                        reportedState = 1;
                        engine.markActive("tcp1"); 
                        sentAny = false;
                    }
                    else if(reportedState != 3 && engine.canMonitor() && sentAny && engine.keepConnection && (engine.transport == 3 || engine.transport == 4 || engine.transport == 5))
                    {
                        reportedState = 3;
                        engine.markMonitoring("tcp2"); 
                    }
                    else if(reportedState == 1 && sentAny && engine.isActive() == false)
                    {
                        reportedState = 2;
                        engine.markIdle("tcp3");
                    }
                    // Blocks for up to the 60 s socket timeout and reads at most maxPacket bytes.
                    int count = inputStream.read(readBuffer, 0, maxPacket);
                    if(count == -1)
                    {
                        // End of stream sets a reconnect reason, and the next pass rebuilds the
                        // connection.
                        reconnectReason = 1;
                        engine.log(4, "EVENT, tls tcp read eof c");
                    }
                    else if(count < 1)
                        sleep(0, 1);
                    else
                    {
                        sentData = true; 
                        engine.lastReceiveTime = PhoneCore.now();
                        engine.networkUnreachable = 0;	
                        if(count > maxPacket && count < maxPacket + 400)
                            count = maxPacket-20;
                        if(count > maxPacket)
                        {
                            sleep(0, 1);
                        }
                        else		
                        {	
                            timeoutCount = 0;
                            // A handshake arriving before the receive key is known sets that key
                            // from the first byte in transports 4 and 5. Type 3 adds 7, or
                            // keyOffset when keyOffset is above 1; other types use the byte as is.
                            // The engine's handshake is then written back as the reply.
                            if(count > 6 && recvKey < 1 && engine.handshakeType(readBuffer, count) > 0)
                            {     
                                if(engine.transport == 4 || engine.transport == 5)
                                {
                                    if(engine.handshakeType(readBuffer, count) == 3) 
                                    {
                                        if(PhoneCore.keyOffset <= 1)
                                            recvKey = (byte)(readBuffer[0] + 7);       
                                        else
                                            recvKey = (byte)(readBuffer[0] + PhoneCore.keyOffset);
                                    }
                                    else
                                        recvKey = readBuffer[0];
                                    engine.log(5, "EVENT,reckk = " + PhoneCore.toStr(recvKey)); 
                                }
                                if(xorKey < 1)
                                { 
                                    xorKey = engine.sessionKey;
                                    engine.log(5, "EVENT,sendk2 " + PhoneCore.toStr(xorKey)); 
                                }
                                int handshakeLen = engine.buildHandshake(readBuffer, engine.sessionKey, false, false, true);
                                outputStream.write(readBuffer, 0, handshakeLen);
                            }
                            else 
                            {
                                // Once the receive key is known, every chunk is XORed with it in
                                // place before anything else looks at it.
                                if(recvKey > 0 && (engine.transport == 4 || engine.transport == 5))
                                {
                                    for(int i = 0; i < count; i++)
                                        readBuffer[i] ^= recvKey;
                                }
                                // A chunk starting with three zero bytes is dropped.
                                if(readBuffer[0] == 0 && readBuffer[1] == 0 && readBuffer[2] == 0)
                                {
                                    // three zero bytes: nothing to do
       					        }
                                else if(count > 6 && recvKey < 1 && engine.handshakeType(readBuffer, count) > 0)
                                {                  
                                    if(engine.transport == 4 || engine.transport == 5)
                                    {
                                        if(engine.handshakeType(readBuffer, count) == 3)  
                                        {
                                            if(PhoneCore.keyOffset <= 1)
                                                recvKey = (byte)(readBuffer[0] + 7);       
                                            else
                                                recvKey = (byte)(readBuffer[0] + PhoneCore.keyOffset);
                                        }
                                        else
                                            recvKey = readBuffer[0];
                                        engine.log(5, "EVENT,reckk2 = " + PhoneCore.toStr(recvKey)); 
                                    }
                                    if(xorKey < 1)
                                    { 
                                        xorKey = engine.sessionKey;
                                        engine.log(5, "EVENT,sendk3 " + PhoneCore.toStr(xorKey)); 
                                    }
                                    int handshakeLen = engine.buildHandshake(readBuffer, engine.sessionKey, false, false, true);
                                    outputStream.write(readBuffer, 0, handshakeLen);
                                }
                                else if(count == 11 && readBuffer[4] ==  32 && readBuffer[5] == 13 && readBuffer[6] == 10 && readBuffer[0] == 'D' && readBuffer[1] == 'a' && readBuffer[2] == '6' && readBuffer[3] == 'A' && readBuffer[7] == 'D' && readBuffer[8] == 'a' && readBuffer[9] == '6' && readBuffer[10] == 'A')
                                {
                                    String s2 = "  \r\n";
                                    byte keepAliveReply[] = PhoneCore.toBytes(s2);
                                    outputStream.write(keepAliveReply, 0, keepAliveReply.length);
                                }
                                else if(count == 3 && (engine.transport == 4 || engine.transport == 5) && readBuffer[0] ==  32 && readBuffer[1] == 13 && readBuffer[2] == 10)
                                {
                                    String s2 = "  \r\n";
                                    byte keepAliveReply[] = PhoneCore.toBytes(s2);
                                    outputStream.write(keepAliveReply, 0, keepAliveReply.length);
                                }
                                else if(count == 4 && (engine.transport == 4 || engine.transport == 5) && readBuffer[0] ==  13 && readBuffer[1] == 10 && readBuffer[2] == 13 && readBuffer[3] == 10)
                                {
                                    String s2 = "\r\n";
                                    byte keepAliveReply[] = PhoneCore.toBytes(s2);
                                    outputStream.write(keepAliveReply, 0, keepAliveReply.length);
                                }
                                else if(count > 0)
                                {
                                    // Transports below 3 use Content-Length framing in
                                    // parseStream; others use the marker framing in parseReceived.
                                    if(engine.transport < 3)
                                        parseStream(readBuffer, count);
                                    else
                                        parseReceived(readBuffer, count);
                                }
                                errors = 0;	
                            }
                        }
                    }
                }
                catch(SocketTimeoutException st)
                {
                    // Each timeout is one 60 s read with no data. The sixth one in a row sets a
                    // reconnect reason.
                    timeoutCount++;
                    if(timeoutCount > 5) //5 minutes
                    {
                        engine.log(5, "WARNING, tls read timeout");
                        reconnectReason = 2;
                        timeoutCount = 0;
                    }
                }
                catch(Throwable e)
                {
                    // Any other read error forces a reconnect. The unreachable check needs the
                    // text after the first character, and before any data has flowed the server
                    // address is marked failed.
                    reconnectReason = 3;
                    engine.lastNetworkErrorTime = PhoneCore.now();
                    if(engine.quietErrors == false)
                        engine.logNetworkError(5, "tls rec ", e);
                    if(e != null && e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0)
                    {
                        if(engine.networkUnreachable < 1)
                            engine.networkUnreachable = 1;
                    }
                    else if(sentData == false)
                    {
                        engine.markAddressFailed(serverAddr);
                    }
                }
                try
                {
                    if(!stopped) {
                        sleep(0, 1);
                    }
                }
                catch(Throwable e) {
                    engine.logError(2, "tls sleep", e);
                }
            }

            // Closes the connection once stopped ends the loop.
            stopConnection();
        }
        catch(Throwable e)
        {
            PhoneCore.logFatal("FATALCATCH: jredffdsd");
        }
        try
        {
            if(engine != null)
                engine.log(3, "EVENT, tls terminated");
        }
        catch(Throwable e) { }		
    }
    
    /**
     * Decodes the chunk onto the end of recvBuffer and splits it at message markers. A marker is
     * either "Da6A" (4 bytes) or a 6-byte group whose first byte is 46 or engine.frameMarker and
     * whose bytes 2 to 5 equal byte 1 XOR frameKey1 to frameKey4. The bytes between two markers
     * form one frame for handleInbound.
     */
    public boolean parseReceived(byte[] receivedData, int receivedLen)
    {
        int step = 0;
        try 
        {
            step = 1;
            // A single 'T' byte is accepted and ignored.
            if(receivedLen == 1 && receivedData[0] == 'T')
                return true;
            else if(engine.logLevel > 5)
            {
                String receivedText = "";
                receivedText = PhoneCore.bytesToText(receivedData, 0, receivedLen);
                engine.log(6, "EVENT, tls rec " + PhoneCore.toStr(receivedLen) + " (" + PhoneCore.toStr(recvLen) + ") bytes\r\n" + receivedText);
            }
            if(receivedLen  < 1 || receivedLen  >= maxPacket)
            {
                engine.log(4, "WARNING, tls dropping 10 " + PhoneCore.toStr(receivedLen));
                return false;
            }
            else if(PhoneCore.now() - lastRecvTime > 8000 && lastRecvTime != 0)
                recvLen = 0;
            lastRecvTime = PhoneCore.now();	
            // When the new chunk would overflow maxPacket, the buffered bytes are dropped and the
            // chunk starts a fresh buffer.
            if(receivedLen + recvLen >= maxPacket)
            {
                engine.log(4, "WARNING, tls dropping 110 " + PhoneCore.toStr(receivedLen) + " " + PhoneCore.toStr(recvLen));
                recvLen = 0;
            }
            // engine.decode returns the new fill level. A result below 1 leaves nothing to parse.
            recvLen = engine.decode(recvBuffer, recvLen, receivedData, receivedLen);	
            if(recvLen < 1)
                return false;

            int last = 0;
            boolean fourByteMarker = true;
            int frameResult = 1;  
            for(int scanPos = 0; scanPos <= recvLen; scanPos++)
            {
                // The scan looks up to five bytes past scanPos and runs to recvLen itself, relying
                // on the 350 spare bytes at the end of the buffer.
                if(((recvBuffer[scanPos] == 'D' && recvBuffer[scanPos+1] == 'a' && recvBuffer[scanPos+2] == '6' && recvBuffer[scanPos+3] == 'A') || ((recvBuffer[scanPos+0] == 46 || recvBuffer[scanPos+0] == engine.frameMarker)  && recvBuffer[scanPos+2] == (recvBuffer[scanPos+1] ^ engine.frameKey1) && recvBuffer[scanPos+3] == (recvBuffer[scanPos+1] ^ engine.frameKey2) && recvBuffer[scanPos+4] == (recvBuffer[scanPos+1] ^ engine.frameKey3) && recvBuffer[scanPos+5] == (recvBuffer[scanPos+1] ^ engine.frameKey4)))) //detect new message
                {
                    if(recvBuffer[scanPos] == 'D') fourByteMarker = true;
                    else fourByteMarker = false;
                    // Only spans longer than 1 and shorter than 3000 bytes are handed on. With
                    // "Da6A" at 0 and at 120, the first marker gives an empty span and sets last
                    // to 4, and the second passes bytes 4 to 119, 116 bytes.
                    if(scanPos - last < 3000 && scanPos - last > 1)
                    {
                        // A span starting with byte 103 is media; that byte is removed and the udp
                        // flag is set for handleInbound.
                        if(recvBuffer[last] == 103)
                        {
                            System.arraycopy(recvBuffer, last + 1, parseBuffer, 0, scanPos - last - 1);
                            frameResult = handleInbound(parseBuffer, scanPos-last-1, true);
                        }
                        else
                        {
                            System.arraycopy(recvBuffer, last, parseBuffer, 0, scanPos - last);
                            frameResult = handleInbound(parseBuffer, scanPos-last, false);
                        }
                    }

                    // The scan skips over the marker so its bytes are not matched again.
                    if(fourByteMarker == false)
                    {
                        last = scanPos + 6;       
                        scanPos += 5;
                    }
                    else
                    {
                        last = scanPos + 4;
                        scanPos += 3;
                    }
                }
            }	
            // Bytes after the last marker are moved to the front for the next chunk. When no
            // marker was found, everything buffered is dropped.
            if(last > 0 && recvLen >= last)
            {
                System.arraycopy(recvBuffer, last, recvBuffer, 0, recvLen - last);
                recvLen = recvLen - last;	
            }	
            else
                recvLen = 0;
            return true;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls parse received " + PhoneCore.toStr(step), e);
        }
        return false;
    }
    
    /**
     * Decodes one frame in place and passes it to the media endpoint or the SIP handler. It
     * returns 1 when incoming traffic is blocked, 2 when nothing was decoded or the receiver
     * refused it, 3 when handled or ignored, and 0 after an exception.
     */
    public int handleInbound(byte[] src, int length, boolean udp)
    {
        int step = 0;
        try
        {
            step = 13;
            boolean success = false;
            // blockNetwork 2 blocks only outgoing packets, so it is the one positive value that
            // lets incoming frames through.
            if(engine.blockNetwork > 0 && engine.blockNetwork != 2)
            {
                if(engine.logLevel >= 5)
                    engine.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) " + PhoneCore.formatInt(length));
               return 1;
            }
            int count = engine.decode(scratchBuffer, 0, src, length);
            System.arraycopy(scratchBuffer, 0, src, 0, count);
            if(count < 1)
                return 2;

            if(udp)
            {
                step = 14;   
                if(rtpEndpoint != null)
                {
                    // A media frame starting with "CC:" is ignored.
                    if(src[0] == 'C' && src[1] == 'C'  && src[2] == ':')
                        return 3;
                    else if(src[0] == 'J' && src[1] == 'U')
                    {
                        for(int commaPos = 2; commaPos < count; commaPos++)
                        {
                            if(src[commaPos] == ',')
                            {
                                if(engine.logLevel > 5)
                                    engine.log(6, "EVENT, tls rtp rec8 " + PhoneCore.toStr(count) + " bytes");
                                int rtpPayloadLen = count - commaPos - 1;
                                System.arraycopy(src, commaPos+1, scratchBuffer, 0, rtpPayloadLen);
                                int rtpLen = engine.decode(src, 0, scratchBuffer, rtpPayloadLen);
                                if(src[0] == 'C' && src[1] == 'C'  && src[2] == ':')
                                {
                                    return 3;
                                }
                                if(rtpEndpoint.receiveRtp(serverAddr, serverPort, src, rtpLen, -1, null, false))
                                {
                                    return 3;
                                }
                                return 2;
                            }
                        }
                        return 3;
                    }
                    else
                    {
                        step = 15;
                        if(engine.logLevel > 5)
                            engine.log(6, "EVENT, tls rtp rec3 " + PhoneCore.toStr(count) + " bytes");
                        success = rtpEndpoint.receiveRtp(serverAddr, serverPort, src, count, -1, null, false);
                    }
                }
                else
                {
                    step = 16;
                    if(engine.logLevel >= 4)
                        engine.log(4, "ERROR, no lastrtpep found5");
                }
            }
            else if(sipHandler != null)
            {
                step = 17;
                engine.firstConnectTime = 1;
                success = sipHandler.processPacket(serverAddr, serverPort, src, count, localPort, 2, null, null, this);
                sentAny = true;
            }

            if(success == false) return 2;
            return 3;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls parse received innerseconf " + PhoneCore.toStr(step), e);
        }
        return 0;
    }
    
    /**
     * Appends the raw chunk to recvBuffer and pulls out Content-Length framed messages through
     * parseFramedMessage. It keeps going while a call returns 2 or 3 and stops on 0 (buffer
     * cleared) or 1 (needs more data).
     */
    public boolean parseStream(byte[] receivedData, int receivedLen)
    {
        int step = 0;
        try
        {
            step = 1;
            if(receivedLen >= 1 && receivedLen  < maxPacket)
            {
                // A gap of more than 8000 ms drops the partial message, the same as in
                // parseReceived.
                if(PhoneCore.now() - lastRecvTime > 8000)
                    recvLen = 0;
                lastRecvTime = PhoneCore.now();	
                // A chunk that would overflow maxPacket replaces the buffered bytes instead of
                // joining them.
                if(receivedLen + recvLen >= maxPacket)
                    recvLen = 0;
                System.arraycopy(receivedData, 0, recvBuffer, recvLen, receivedLen);
                recvLen += receivedLen;
                recvBuffer[recvLen] = 0;
                // Fewer than 20 buffered bytes cannot hold a header worth scanning, so parsing
                // waits for more.
                if(recvLen < 20)
                    return true;

                long parseStart = 0;
                if(engine.logLevel > 4)
                    parseStart = PhoneCore.now();  

                int parseAttempts = 0;
                int parseRet = 0;

                step = 6;  
                // At most 60 messages per chunk. If more than 50 were taken, any remaining bytes
                // are dropped as a guard against a buffer that never drains.
                for(int parsePass = 0; parsePass < 60; parsePass++)
                {
                    parseAttempts++;
                    if(parseAttempts > 80)break;
                    parseRet = parseFramedMessage();
                    if(parseRet == 0) recvLen = 0;
                    if(parseRet < 2) break;
                }  
                if(parseAttempts > 50)
                {
                    engine.log(4, "WARNING, (tls) recv too many loops");
                    recvLen = 0;
                }
                if(engine.logLevel > 4 && (PhoneCore.now() - parseStart) > 180)
                {
                    engine.log(4, "WARNING, (tls) parsing time was " + PhoneCore.formatLong(PhoneCore.now() - parseStart) + " msec for " + PhoneCore.formatInt(receivedLen) + " bytes in " + PhoneCore.formatInt(parseAttempts) + " loops, ret: " + PhoneCore.formatInt(parseRet));
                }
            }
            return false;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls parse received" + PhoneCore.toStr(step), e);
        }
        return false;
    }	
    
    /**
     * Cuts one Content-Length framed message from the front of recvBuffer and delivers it. It
     * returns 0 when the buffer was discarded or an error occurred, 1 to wait for more data, 2
     * when the message was found but not handled, and 3 when handled.
     */
    public int parseFramedMessage()
    {
        int step = 0;
        try
        {
            decodedLen = 0;
            
            step = 1;
            
            // The condition reads as (transport 0 and HTTP preferred) or transport 4 or 5; any of
            // these switches engine.transport to 3 for this and later messages.
            if(engine.transport == 0 && engine.prefersHttpTransport() || engine.transport == 4 || engine.transport == 5)
            {
                engine.log(3, "EVENT,tls transport set to http from " + PhoneCore.formatInt(engine.transport));
                engine.transport = 3;
            }
            if(engine.blockNetwork > 0 && engine.blockNetwork != 2)
            {
                if(engine.logLevel >= 5)
                    engine.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
               return 1;
            }
            step = 3;   

            int contentLength = -1;
            int lengthLineEnd = -1;
            // The length header is found either as byte 108 right after byte 10 and followed by
            // byte 58, or as "Content-Length:" in any letter case. Only the first match counts.
            for(int headerPos = 1; headerPos < recvLen - 4; headerPos++)
            {
                if((recvBuffer[headerPos] == 108 && recvBuffer[headerPos-1] == 10 && recvBuffer[headerPos+1] == 58) || (headerPos < recvLen - 17 && (recvBuffer[headerPos] == 'c' || recvBuffer[headerPos] == 'C') && (recvBuffer[headerPos+1] == 'o' || recvBuffer[headerPos+1] == 'O') && (recvBuffer[headerPos+2] == 'n' || recvBuffer[headerPos+2] == 'N') && (recvBuffer[headerPos+3] == 't' || recvBuffer[headerPos+3] == 'T') && (recvBuffer[headerPos+4] == 'e' || recvBuffer[headerPos+4] == 'E') && (recvBuffer[headerPos+5] == 'n' || recvBuffer[headerPos+5] == 'N') && (recvBuffer[headerPos+6] == 't' || recvBuffer[headerPos+6] == 'T') && recvBuffer[headerPos+7] == '-' && (recvBuffer[headerPos+8] == 'l' || recvBuffer[headerPos+8]== 'L') && (recvBuffer[headerPos+9] == 'e' || recvBuffer[headerPos+9] == 'E') && (recvBuffer[headerPos+10] == 'n' || recvBuffer[headerPos+10] == 'N') && (recvBuffer[headerPos+11] == 'g' || recvBuffer[headerPos+11] == 'G') && (recvBuffer[headerPos+12] == 't' || recvBuffer[headerPos+12] == 'T') && (recvBuffer[headerPos+13] == 'h' || recvBuffer[headerPos+13] == 'H') && recvBuffer[headerPos+14] == ':'))
                {
                    step = 4;   

                    String lengthText = "";

                    int valueChars = 0;
                    int valueOffset = 0;
                    // The value starts 2 bytes after the short form and 15 after the long one, the
                    // length of "Content-Length:".
                    if(recvBuffer[headerPos] == 108) valueOffset = 2;
                    else valueOffset = 15;
                    for(int valueEnd = headerPos + valueOffset; valueEnd < recvLen; valueEnd++)
                    {
                        valueChars++;
                        // At most six value characters are taken, ending early at CR or LF. For
                        // "Content-Length: 342\r\n" the text " 342" trims to 342.
                        if(recvBuffer[valueEnd] == '\r' || recvBuffer[valueEnd] == '\n' || valueChars > 6)
                        {
                            step = 5;   

                            lengthText = PhoneCore.bytesToText(recvBuffer, headerPos+valueOffset, valueEnd-headerPos-valueOffset).trim();
                            contentLength = -1;
                            lengthLineEnd = valueEnd;
                            if(lengthText.length() > 0) contentLength = PhoneCore.parseInt(lengthText, -1);
                            // A missing, negative or oversized length drops the whole buffer.
                            if(contentLength  < 0 || contentLength  >= maxPacket)
                            {
                                recvLen = 0;
                                contentLength = -1;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // A message is cut out when its length is positive, or zero for transports below 3,
            // where header-only messages are allowed.
            if(contentLength > 0 || (contentLength == 0 && engine.transport < 3))
            {
                step = 6;   
                if(lengthLineEnd < 0) lengthLineEnd = 0;
                int scanCount = 0;
                // The blank line ending the headers must appear within 1500 bytes of the length
                // header.
                for(int blankLinePos = lengthLineEnd; blankLinePos < recvLen - 3; blankLinePos++)
                {
                    scanCount++;
	    	        if(scanCount > 1500) break; //infinite loop guard
                    if(recvBuffer[blankLinePos] == 13 && recvBuffer[blankLinePos+1] == 10 && recvBuffer[blankLinePos+2] == 13 && recvBuffer[blankLinePos+3] == 10)
                    {
                        step = 7;
                        int bodyStart = blankLinePos + 4;
                        // Cut only once the whole body has arrived. Transport 3 keeps just the
                        // body; lower transports keep headers and body.
                        if(recvLen - bodyStart >= contentLength)
                        {
                            if(engine.transport == 3)
                            {
                                System.arraycopy(recvBuffer, bodyStart, decodedBuffer, 0, contentLength);
                                decodedLen = contentLength;
                            }
                            else
                            {
                                System.arraycopy(recvBuffer, 0, decodedBuffer, 0, contentLength+bodyStart);
                                decodedLen = contentLength+bodyStart;
                            }

                            // With recvLen 600, body start 400 and length 150, 550 bytes are taken
                            // and the last 50 move to the front.
                            int remaining = recvLen - (bodyStart+contentLength);    

                            if(remaining < 0)
                            {
                                engine.log(3, "ERROR, tls minus remainings (" + PhoneCore.toStr(remaining) + ")");
                                remaining = 0;
                            }
                            if(remaining > 0)
                                System.arraycopy(recvBuffer, bodyStart+contentLength, recvBuffer, 0, remaining);
                            recvLen = remaining;
                        }
                        break;
                    }
                }
            }
            if(decodedLen < 1) 
            {
                // With no length header in more than 1500 buffered bytes, the data is dropped. A
                // known length with an incomplete body returns 1 to wait.
                if(recvLen > 1500 && contentLength < 0)
                {
                    if(engine.logLevel >= 3)
                        engine.log(3, "ERROR, tls no valid packet found (" + PhoneCore.toStr(recvLen) + " " + PhoneCore.toStr(decodedLen) + " " + PhoneCore.toStr(contentLength) + " " + PhoneCore.toStr(engine.transport) + ")");
                    recvLen = 0;
                    return 0;
                }
                else
                {
                    if(engine.logLevel >= 9)
                        engine.log(9, "EVENT,tls wait for more data (" + PhoneCore.toStr(recvLen) + " " + PhoneCore.toStr(decodedLen) + " " + PhoneCore.toStr(contentLength) + " " + PhoneCore.toStr(engine.transport) + ")");
                    return 1;
                }
            }
            // In transport 3 the body is decoded before use, and an empty result is reported as
            // not handled.
            if(engine.transport == 3)
            {   
                step = 9;
                decodedLen = engine.decode(scratchBuffer, 0, decodedBuffer, decodedLen);
                System.arraycopy(scratchBuffer, 0, decodedBuffer, 0, decodedLen);
	    	    if(decodedLen < 1)
                    return 2;
            }
            step = 11;
            if(decodedLen < 1)
            {
                recvLen = 0;
                engine.log(3, "ERROR, tls no currbufflen");
                return 0;
            }
            boolean isRtp = false;
            // In transport 3 a body starting with byte 103 is media; that byte is removed before
            // it goes to the endpoint.
            if(engine.transport == 3 && decodedBuffer[0] == 103)
            {	
                step = 12;
                isRtp = true;
                System.arraycopy(decodedBuffer, 1, decodedBuffer, 0, decodedLen-1);
                decodedLen = decodedLen - 1;    
            }

            step = 13;
            boolean success = false;    
            if(isRtp)
            {
                if(rtpEndpoint != null)
                    success = rtpEndpoint.receiveRtp(serverAddr, serverPort, decodedBuffer, decodedLen, -1, null, false);
            }
            else if(sipHandler != null)
            {
                engine.firstConnectTime = 1;
                success = sipHandler.processPacket(serverAddr, serverPort, decodedBuffer, decodedLen, localPort, 2, null, null, this);
                sentAny = true;
            }
			
            if(success == false) return 2;
            return 3;
        }
        catch(Throwable e)
        {
            engine.logError(2, "tls parse received inner" + PhoneCore.toStr(step), e);
        }
        return 0;
    }	
    
    /**
     * Uses the default 0 and allows lastAddr as the last source.
     */
    int getAddressFamily()
    {
        return addressFamilyOf(0, false);
    }
    
    /**
     * Returns the cached family when it is 1 or 2; otherwise asks the engine about targetAddr,
     * then serverAddr, then lastAddr unless skipped. defaultMode is returned when none is set.
     */
    int addressFamilyOf(int defaultMode, boolean skipLastAddr)
    {
        if(addrMode == 1 || addrMode == 2)
            return addrMode;
        else if(targetAddr.length() > 0)
            return engine.addressFamily(targetAddr, defaultMode);
        else if(serverAddr.length() > 0)
            return engine.addressFamily(serverAddr, defaultMode);
        else if(skipLastAddr == false && lastAddr.length() > 0)
            return engine.addressFamily(lastAddr, defaultMode);
        return defaultMode;
    }   

}
