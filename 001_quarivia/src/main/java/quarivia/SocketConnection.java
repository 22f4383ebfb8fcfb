package quarivia;

import java.net.*;

public class SocketConnection {
    public PhoneCore phoneCore = null;
    public Socket getChannel() { return null; }
    public InetSocketAddress getTarget() { return null; }
    public boolean sendData(InetSocketAddress a0, Socket a1, byte[] a2, int a3, int a4, int a5) { return false; }

}
