package quarivia;

public class Mediaench {
    PhoneCore owner = null;

    public Mediaench(PhoneCore owner, int mode, boolean start) {
        this.owner = owner;
    }

    public int status = 0;
    public static int statusCode = 0;

}
