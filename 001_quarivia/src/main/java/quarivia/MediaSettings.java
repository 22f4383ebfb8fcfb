package quarivia;

public class MediaSettings {
    // GEN-BEGIN MediaSettings
    public String mediaDetails = "";
    public String codecDetails(int a0) { return ""; }
    // GEN-END MediaSettings

}
