package quarivia;

public class ChannelListener {
    // GEN-BEGIN ChannelListener
    public void close(boolean a0) {}
    // GEN-END ChannelListener

}
