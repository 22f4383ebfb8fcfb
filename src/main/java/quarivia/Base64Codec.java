package quarivia;

public class Base64Codec {
    /**
     * Base64 to UTF-8 text; malformed input throws IllegalArgumentException.
     */
    public static String decode(String encoded) { return new String(java.util.Base64.getDecoder().decode(encoded), java.nio.charset.StandardCharsets.UTF_8); }
    public static String encode(String text) { return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

}
