package quarivia;

import java.util.ArrayList;
import java.util.List;

/**
 * The media and codec preferences held by PhoneCore (engine.mediaSettings): the audio codecs that
 * SDP offers and their order, their payload types and rtpmap texts, a short text of the last
 * negotiated media, and the G.711 mu-law/A-law conversions.
 */
public class MediaSettings {
    public static final String PCMU = "PCMU";
    public static final String PCMA = "PCMA";
    public static final String OPUS = "opus";
    public static final String TELEPHONE_EVENT = "telephone-event";

    /** The codecs this engine implements, in the default order. */
    static final String[] SUPPORTED = { PCMU, PCMA, OPUS };

    /** The OpusCodec type the engine opens Opus with (-1011: OpusCodec's default, wideband). */
    public static final int OPUS_TYPE = -1011;

    PhoneCore engine = null;

    /** The negotiated media of the last call that negotiated, e.g. "PCMU/8000 pt 0 ...". */
    public String mediaDetails = "";

    public MediaSettings(PhoneCore engine) {
        this.engine = engine;
    }

    /**
     * The codecs to offer, best first: the names in prefcodec, then those in codec (each a list
     * separated by commas, semicolons or spaces), then PCMU, PCMA, opus.
     */
    public List<String> codecOrder() {
        List<String> order = new ArrayList<String>();
        if (engine != null) {
            addNames(order, engine.prefCodec);
            addNames(order, engine.codec);
        }
        for (String c : SUPPORTED) {
            if (!order.contains(c)) {
                order.add(c);
            }
        }
        return order;
    }

    void addNames(List<String> order, String names) {
        if (names == null || names.trim().length() < 1) {
            return;
        }
        for (String n : names.trim().split("[,; ]+")) {
            String c = codecOf(n);
            if (c != null && !order.contains(c)) {
                order.add(c);
            } else if (c == null && n.length() > 0 && engine.logLevel >= 5) {
                engine.log(5, "EVENT, codec setting names an unsupported codec: " + n);
            }
        }
    }

    /** The codec a setting or rtpmap name stands for (PCMU, PCMA, opus), null when none of ours. */
    public static String codecOf(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toLowerCase().replace(".", "").replace("-", "").replace("_", "");
        if (n.equals("pcmu") || n.equals("g711u") || n.equals("g711") || n.equals("ulaw") || n.equals("mulaw")) {
            return PCMU;
        }
        if (n.equals("pcma") || n.equals("g711a") || n.equals("alaw")) {
            return PCMA;
        }
        if (n.startsWith("opus")) {
            return OPUS;
        }
        return null;
    }

    /** The payload type this engine puts in its own SDP for codec (telephone-event included). */
    public int payloadTypeOf(String codec) {
        if (PCMU.equals(codec)) {
            return 0;
        }
        if (PCMA.equals(codec)) {
            return 8;
        }
        if (OPUS.equals(codec)) {
            return opusPayload();
        }
        if (TELEPHONE_EVENT.equals(codec)) {
            return dtmfPayload();
        }
        return -1;
    }

    /** The dynamic payload type for Opus: opuswbpayload, else opuspayload, else 96. */
    public int opusPayload() {
        if (engine != null && engine.opusWbPayload >= 96 && engine.opusWbPayload <= 127) {
            return engine.opusWbPayload;
        }
        if (engine != null && engine.opusPayload >= 96 && engine.opusPayload <= 127) {
            return engine.opusPayload;
        }
        return 96;
    }

    /** The dynamic payload type for telephone-event: dtmfpayload, else 101 (never Opus's). */
    public int dtmfPayload() {
        int pt = engine != null && engine.dtmfPayload >= 96 && engine.dtmfPayload <= 127 ? engine.dtmfPayload : 101;
        if (pt == opusPayload()) {
            pt = pt == 101 ? 100 : 101;
        }
        return pt;
    }

    /** The RTP clock rate of codec (RFC 3551, RFC 7587: Opus always 48000). */
    public static int clockRate(String codec) {
        return OPUS.equals(codec) ? 48000 : 8000;
    }

    /** The rtpmap encoding text of codec, e.g. "PCMU/8000", "opus/48000/2". */
    public static String rtpmapOf(String codec) {
        if (OPUS.equals(codec)) {
            return "opus/48000/2";
        }
        if (TELEPHONE_EVENT.equals(codec)) {
            return "telephone-event/8000";
        }
        return codec + "/8000";
    }

    /** The rtpmap text of one of our payload types ("PCMU/8000" ...), "" for any other. */
    public String codecDetails(int payloadType) {
        if (payloadType == 0) {
            return rtpmapOf(PCMU);
        }
        if (payloadType == 8) {
            return rtpmapOf(PCMA);
        }
        if (payloadType == opusPayload()) {
            return rtpmapOf(OPUS);
        }
        if (payloadType == dtmfPayload()) {
            return rtpmapOf(TELEPHONE_EVENT);
        }
        return "";
    }

    /**
     * The sample rate OpusCodec opens at for OPUS_TYPE (its default branch: 16000), or the
     * opus_cfg_samplerate setting when set; the SDP's maxplaybackrate.
     */
    public int opusSampleRate() {
        if (engine != null && engine.opusSampleRate >= 8000) {
            return engine.opusSampleRate;
        }
        return 16000;
    }

    // ---- G.711 (ITU-T G.711, the classic segment algorithm) ----

    static final short[] ULAW_TO_LINEAR = new short[256];
    static final short[] ALAW_TO_LINEAR = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            // mu-law: complement, then (mantissa*8 + 0x84) << segment, minus the bias
            int u = ~i & 0xFF;
            int t = ((u & 0x0F) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            ULAW_TO_LINEAR[i] = (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
            // A-law: even bits inverted
            int a = i ^ 0x55;
            int s = (a & 0x0F) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0) {
                s += 8;
            } else {
                s += 0x108;
                if (seg > 1) {
                    s <<= seg - 1;
                }
            }
            ALAW_TO_LINEAR[i] = (short) ((a & 0x80) != 0 ? s : -s);
        }
    }

    /** One 16-bit sample to mu-law. */
    public static byte linearToUlaw(int pcm) {
        int mask;
        pcm >>= 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm > 8159) {
            pcm = 8159;
        }
        pcm += 0x21;
        int seg = 0;
        for (int end = 0x3F; seg < 8 && pcm > end; seg++) {
            end = (end << 1) | 1;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
    }

    /** One 16-bit sample to A-law. */
    public static byte linearToAlaw(int pcm) {
        int mask;
        pcm >>= 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        for (int end = 0x1F; seg < 8 && pcm > end; seg++) {
            end = (end << 1) | 1;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }

    public static short ulawToLinear(byte u) {
        return ULAW_TO_LINEAR[u & 0xFF];
    }

    public static short alawToLinear(byte a) {
        return ALAW_TO_LINEAR[a & 0xFF];
    }

    /** Encodes len bytes of 16-bit little-endian PCM into out (one byte a sample); returns the count. */
    public static int encodeG711(boolean alaw, byte[] pcm, int len, byte[] out) {
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            out[i] = alaw ? linearToAlaw(s) : linearToUlaw(s);
        }
        return n;
    }

    /** Decodes len G.711 bytes from in[off..] into 16-bit little-endian PCM; returns the byte count. */
    public static int decodeG711(boolean alaw, byte[] in, int off, int len, byte[] pcm) {
        for (int i = 0; i < len; i++) {
            short s = alaw ? ALAW_TO_LINEAR[in[off + i] & 0xFF] : ULAW_TO_LINEAR[in[off + i] & 0xFF];
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return len * 2;
    }
}
