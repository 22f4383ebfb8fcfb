package quarivia;

public class Base64Codec {
    public static String decode(String a0) { return new String(java.util.Base64.getDecoder().decode(a0), java.nio.charset.StandardCharsets.UTF_8); }
    public static String encode(String a0) { return java.util.Base64.getEncoder().encodeToString(a0.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

}
