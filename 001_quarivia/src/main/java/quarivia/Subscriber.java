package quarivia;

public class Subscriber {
    // GEN-BEGIN Subscriber
    public void reset() {}
    // GEN-END Subscriber

}
