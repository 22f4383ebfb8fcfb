package quarivia;

public class ChannelListener {
    public void close(boolean a0) {}

}
