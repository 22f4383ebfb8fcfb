package quarivia;

public class Subscriber {
    public void reset() {}

}
