package quarivia;

public class Ringer {
    // GEN-BEGIN Ringer
    public void close(boolean a0) {}
    // GEN-END Ringer

}
