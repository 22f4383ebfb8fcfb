package quarivia;

public class SipHandler {
    public boolean active = false;
    public PhoneCore engine = null;
    public boolean stopping = false;
    public boolean callInProgress() { return false; }
    public boolean callInSpeaking() { return false; }
    public int connectedCallCount() { return 0; }
    public void handleTransportEvent(int a0, String a1, int a2, String a3, String a4) {}
    public void preInit() {}
    public boolean processPacket(String a0, int a1, byte[] a2, int a3, int a4, int a5, String a6, String a7, TlsTransport a8) { return false; }
    public void raiseEvent(int a0, String a1, int a2, String a3, String a4) {}
    public void register() {}
    public void restart(boolean a0, int a1) {}
    public void runTask(int a0, String a1, int a2, String a3, String a4) {}

}
