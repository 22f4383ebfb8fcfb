package quarivia;

public class SendPacket {
    public long createdMillis = 0L;
    public byte[] data = null;
    public static int length = 0;
    public int type = 0;

}
