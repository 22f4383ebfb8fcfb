package quarivia;

public class Endpoint {
    public String callId = "";
    public PhoneCore engine = null;
    public int line = 0;
    public MediaSettings mediaConfig = null;
    public String peerName = "";
    public String peerNumber = "";
    public SipHandler sipHandler = null;
    public int status = 0;
    public int videoPort = 0;
    public Thread videoReceiver = null;
    public int videoRtcpPort = 0;
    public String playAddress() { return ""; }
    public boolean receiveRtp(String a0, int a1, byte[] a2, int a3, int a4, String a5, boolean a6) { return false; }
    public String recordAddress() { return ""; }
    public int startMedia(int a0, String a1) { return 0; }
    public void stopVideoReceive() {}

}
