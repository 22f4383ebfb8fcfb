package quarivia;

/** One queued write for a SockSender: type 1 SIP, 5 RTP (dropped first when the queue lags). */
public class SendPacket {
    /**
     * Stamped when the object is created, not when data is filled in.
     */
    public long createdMillis = PhoneCore.now();
    public byte[] data = null;
    public int length = 0;
    public int type = 0;

}
