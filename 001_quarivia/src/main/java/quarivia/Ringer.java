package quarivia;

public class Ringer {
    public void close(boolean a0) {}

}
