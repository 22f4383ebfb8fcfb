package quarivia;

public class Base64Codec {
    public static String decode(String a0) { return ""; }

}
