package quarivia;

public class PortKnocker {
    PhoneCore core = null;

    public PortKnocker(PhoneCore core) {
        this.core = core;
    }

    public int mode = 0;
    public void knock(String a0, int a1, String a2) {}
    public int listen(int a0) { return 0; }
    public void stop() {}

}
