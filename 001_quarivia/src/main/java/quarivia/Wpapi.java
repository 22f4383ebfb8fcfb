package quarivia;

import java.net.*;

public class Wpapi {
    public void handleClient(AsyncTaskThread a0, int a1, Socket a2) {}
    public void startServer(int a0) {}
    public void startTcpClient() {}
    public void startTcpUdp() {}

}
