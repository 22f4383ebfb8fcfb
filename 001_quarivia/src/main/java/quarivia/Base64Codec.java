package quarivia;

public class Base64Codec {
    // GEN-BEGIN Base64Codec
    public static String decode(String a0) { return ""; }
    // GEN-END Base64Codec

}
