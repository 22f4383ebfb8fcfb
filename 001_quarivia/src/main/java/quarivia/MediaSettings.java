package quarivia;

public class MediaSettings {
    public String mediaDetails = "";
    public String codecDetails(int a0) { return ""; }

}
