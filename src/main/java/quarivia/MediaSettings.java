package quarivia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The media and codec preferences held by PhoneCore (engine.mediaSettings): the audio codecs that
 * SDP offers and their order, their payload types and rtpmap texts, a short text of the last
 * negotiated media, and the G.711 mu-law/A-law conversions. Also the audio that is shared
 * between lines: the volume scale, the conference mixer, the sound player (playSound) and the
 * PCM streams played to the speaker (streamSound*).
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
            // Every supported codec ends up in the list, so the setting only changes the order,
            // never the set offered.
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
        // "pcma, opus" gives PCMA then opus. A repeated name keeps its first position.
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
        // Dots, dashes and underscores are dropped, so "G.711-U" becomes "g711u". A bare "G711"
        // counts as PCMU, and anything starting with "opus", such as "opus/48000/2", counts as
        // Opus.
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
        // Only the dynamic range 96-127 is accepted. Any other setting falls through to the next
        // choice.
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
        // If the two would clash, DTMF moves between 101 and 100. With opus on 101, for example,
        // DTMF gets 100, so the two never share a payload type.
        if (pt == opusPayload()) {
            pt = pt == 101 ? 100 : 101;
        }
        return pt;
    }

    /** The RTP clock rate of codec (RFC 3551, RFC 7587: Opus always 48000). */
    public static int clockRate(String codec) {
        // Every codec other than Opus, telephone-event included, gives 8000.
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
        // PCMU, PCMA and any other name get the 8000 Hz form.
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
        // Opus and DTMF payload types never coincide, so the order of these two tests does not
        // matter.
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
        // Worked values: mu-law 0xFF gives 0, 0x00 gives -32124 and 0x80 gives 32124.
        for (int i = 0; i < 256; i++) {
            // mu-law: complement, then (mantissa*8 + 0x84) << segment, minus the bias
            int u = ~i & 0xFF;
            int t = ((u & 0x0F) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            ULAW_TO_LINEAR[i] = (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
            // A-law: even bits inverted
            int a = i ^ 0x55;
            // A-law 0xD5 gives a = 0x80, segment 0, s = 8, so +8; linearToAlaw(0) returns 0xD5
            // again.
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
        // Reduces to 14 bits; the magnitude is then clipped at 8159 and biased by 0x21. For 0: 0 +
        // 33 stays in segment 0, mantissa (33 >> 1) & 0x0F = 0, giving 0xFF.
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
            // Reached for the clipped maximum, since 8159 + 33 = 8192 exceeds 8191. It gives the
            // largest code: 0x80 for positive input, 0x00 for negative.
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
    }

    /** One 16-bit sample to A-law. */
    public static byte linearToAlaw(int pcm) {
        int mask;
        // Reduces to 13 bits, so 16-bit input peaks at 4095 here and stays within segment 7. Only
        // larger ints reach the segment-8 clip.
        pcm >>= 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // One's complement rather than negation, so -1 maps to 0 and -32768 to 4095.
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
        // Segments 0 and 1 share one step size, so both shift by 1.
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
            // The low byte is masked and the high byte keeps its sign. out needs len / 2 bytes,
            // and an odd last byte is ignored.
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            out[i] = alaw ? linearToAlaw(s) : linearToUlaw(s);
        }
        return n;
    }

    /** Decodes len G.711 bytes from in[off..] into 16-bit little-endian PCM; returns the byte count. */
    public static int decodeG711(boolean alaw, byte[] in, int off, int len, byte[] pcm) {
        // pcm needs at least 2 * len bytes.
        for (int i = 0; i < len; i++) {
            short s = alaw ? ALAW_TO_LINEAR[in[off + i] & 0xFF] : ULAW_TO_LINEAR[in[off + i] & 0xFF];
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return len * 2;
    }

    // ---- volume: 0-100 in the settings volumein / volumeout / volumering; 50 is unity gain ----

    public static final int UNITY_VOLUME = 50;

    /** The gain factor of a volume: volume / 50 (0 silent, 50 unchanged, 100 twice), volume kept to 0-100. */
    public static float gainOf(int volume) {
        // 75 gives 1.5, and 150 is first held to 100, giving 2.0.
        return Math.max(0, Math.min(100, volume)) / (float) UNITY_VOLUME;
    }

    /** The microphone (dir 0), speaker (1) or ringer (2, else the speaker's) volume from the settings. */
    public static int volume(PhoneCore engine, int dir) {
        if (dir == 0) {
            return engine.loadVolume(false, UNITY_VOLUME);
        }
        int out = engine.loadVolume(true, UNITY_VOLUME);
        return dir == 2 ? engine.getInt("volumering", out) : out;
    }

    /**
     * Puts as much of the gain factor as its range allows on the line's MASTER_GAIN control and
     * returns the rest, which the caller multiplies into the samples (the factor itself when the
     * line has no such control).
     */
    public static float applyGain(Line line, float factor) {
        try {
            if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl c = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                // factor 2 asks for about 6.02 dB. If the control tops out at 3 dB, that is set
                // (about 1.413x) and 2 / 1.413 = about 1.415 is left for the samples.
                float db = factor <= 0 ? c.getMinimum() : (float) (20 * Math.log10(factor));
                db = Math.max(c.getMinimum(), Math.min(c.getMaximum(), db));
                c.setValue(db);
                // A factor of 0 sets the minimum gain and returns 0, so the caller also zeroes the
                // samples.
                if (factor <= 0) {
                    return 0f;
                }
                float rest = factor / (float) Math.pow(10, db / 20.0);
                // Values within 0.001 of 1 snap to exactly 1 so that scale skips its loop.
                return Math.abs(rest - 1f) < 0.001f ? 1f : rest;
            }
        } catch (Throwable e) {
        }
        return factor;
    }

    /** Multiplies len bytes of 16-bit little-endian PCM by f, saturating. */
    public static void scale(byte[] pcm, int len, float f) {
        if (f == 1f) {
            return;
        }
        // An odd trailing byte is left unchanged.
        for (int i = 0; i + 1 < len; i += 2) {
            put16(pcm, i, Math.round(get16(pcm, i) * f));
        }
    }

    static int get16(byte[] b, int i) {
        return (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
    }

    /** Writes v at byte i, saturated to 16 bits. */
    static void put16(byte[] b, int i, int v) {
        v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    // ---- resampling and mixing of 16-bit mono PCM ----

    /** The samples of len bytes of 16-bit little-endian PCM. */
    public static short[] samples(byte[] pcm, int len) {
        short[] s = new short[len / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) get16(pcm, 2 * i);
        }
        return s;
    }

    /** in (at inRate) at outRate: block averages going down, linear interpolation going up. */
    public static short[] resample(short[] in, int inRate, int outRate) {
        if (inRate == outRate || inRate <= 0 || outRate <= 0 || in.length == 0) {
            return in;
        }
        // 160 samples from 16000 to 8000 Hz give 80. The long arithmetic keeps in.length * outRate
        // from overflowing.
        int n = (int) ((long) in.length * outRate / inRate);
        short[] out = new short[n];
        for (int j = 0; j < n; j++) {
            if (outRate < inRate) {
                // b is at least a + 1, so every block has a sample and the division below never
                // divides by zero.
                int a = (int) ((long) j * in.length / n), b = Math.max(a + 1, (int) ((long) (j + 1) * in.length / n));
                int sum = 0;
                for (int k = a; k < b; k++) {
                    sum += in[k];
                }
                out[j] = (short) (sum / (b - a));
            } else {
                // From 8000 to 16000 Hz, j = 3 lands at 1.5, the mean of in[1] and in[2]. Past the
                // end, the last sample is repeated.
                double pos = (double) j * inRate / outRate;
                int k = (int) pos;
                double f = pos - k;
                int next = k + 1 < in.length ? in[k + 1] : in[k];
                out[j] = (short) Math.round(in[k] * (1 - f) + next * f);
            }
        }
        return out;
    }

    /** Adds s (samples at sRate) into len bytes of 16-bit PCM at rate, saturating. */
    public static void mixInto(byte[] pcm, int len, int rate, short[] s, int sRate) {
        if (s == null) {
            return;
        }
        short[] r = resample(s, sRate, rate);
        // Mixes only as far as the shorter of the two. Extra resampled samples are dropped.
        for (int i = 0; i < r.length && 2 * i + 1 < len; i++) {
            put16(pcm, 2 * i, get16(pcm, 2 * i) + r[i]);
        }
    }

    // ---- conference: the lines whose audio is mixed, at 8 kHz in 20 ms frames ----

    public static final int MIX_RATE = 8000;
    /**
     * Five 20 ms frames, so at most 100 ms waits per line pair; when full, the oldest is dropped.
     */
    static final int MIX_QUEUE = 5;

    /** Per conference line: the frames (received audio of the other lines) waiting for it, by line. Guarded by itself. */
    final Map<Endpoint, Map<Endpoint, ArrayDeque<short[]>>> conference = new LinkedHashMap<Endpoint, Map<Endpoint, ArrayDeque<short[]>>>();

    /**
     * Puts lines into the conference (on) or takes them out (off). A conference of one line ends;
     * while two or more lines are in it, each line sends its microphone plus what the other lines
     * receive, and the lowest line plays what all of them receive.
     */
    public void setConference(boolean on, Endpoint... lines) {
        List<String> now = new ArrayList<String>();
        boolean changed = false;
        synchronized (conference) {
            for (Endpoint ep : lines) {
                if (ep == null) {
                    continue;
                }
                if (on && !conference.containsKey(ep)) {
                    conference.put(ep, new HashMap<Endpoint, ArrayDeque<short[]>>());
                    changed = true;
                } else if (!on && conference.remove(ep) != null) {
                    // A removed line's frames still waiting for other lines are dropped too.
                    for (Map<Endpoint, ArrayDeque<short[]>> q : conference.values()) {
                        q.remove(ep);
                    }
                    changed = true;
                }
            }
            // A single remaining line means no conference, so it is removed as well.
            if (conference.size() == 1) {
                conference.clear();
            }
            for (Endpoint ep : conference.keySet()) {
                now.add(String.valueOf(ep.line));
            }
        }
        // Logged outside the lock so logging never blocks other lines' exchange.
        if (changed) {
            engine.log(4, "EVENT, conference " + (now.isEmpty() ? "ended" : "of lines " + String.join(",", now)));
        }
    }

    public boolean inConference(Endpoint ep) {
        synchronized (conference) {
            return conference.containsKey(ep);
        }
    }

    /** The lines in the conference (none when there is no conference). */
    public List<Endpoint> conferenceLines() {
        synchronized (conference) {
            return new ArrayList<Endpoint>(conference.keySet());
        }
    }

    /**
     * One 20 ms step of a conference line: its received frame (8 kHz; null when it has nothing to
     * give, e.g. on hold or muted) goes to each other line; returns the sum of one waiting frame
     * of each other line (null when none waits). The lines run on their own clocks, so a queue
     * keeps at most MIX_QUEUE frames.
     */
    short[] exchange(Endpoint ep, short[] received) {
        synchronized (conference) {
            // conference.get(A).get(B) holds B's received frames waiting for A.
            Map<Endpoint, ArrayDeque<short[]>> mine = conference.get(ep);
            if (mine == null) {
                return null;
            }
            for (Map.Entry<Endpoint, Map<Endpoint, ArrayDeque<short[]>>> e : conference.entrySet()) {
                // A null received frame queues nothing for the others, but this line still takes
                // its own mix below.
                if (e.getKey() == ep || received == null) {
                    continue;
                }
                ArrayDeque<short[]> q = e.getValue().get(ep);
                if (q == null) {
                    q = new ArrayDeque<short[]>();
                    e.getValue().put(ep, q);
                }
                if (q.size() >= MIX_QUEUE) {
                    q.poll();
                }
                q.add(received);
            }
            int[] sum = null;
            for (ArrayDeque<short[]> q : mine.values()) {
                short[] f = q.poll();
                if (f == null) {
                    continue;
                }
                if (sum == null) {
                    // The first frame found sets the length. Longer later frames are cut, and
                    // shorter ones add only their samples.
                    sum = new int[f.length];
                }
                for (int i = 0; i < f.length && i < sum.length; i++) {
                    sum[i] += f[i];
                }
            }
            if (sum == null) {
                return null;
            }
            short[] out = new short[sum.length];
            for (int i = 0; i < sum.length; i++) {
                // Summing in int and clamping avoids the wrap that adding shorts would cause.
                out[i] = (short) Math.max(-32768, Math.min(32767, sum[i]));
            }
            return out;
        }
    }

    /** True for the conference line that plays the mix locally: the lowest line number. */
    boolean playsConference(Endpoint ep) {
        synchronized (conference) {
            for (Endpoint e : conference.keySet()) {
                if (e != ep && e.line < ep.line) {
                    return false;
                }
            }
            // false for a line that is not in the conference.
            return conference.containsKey(ep);
        }
    }

    // ---- sounds: playSound (a WAV file to the speaker) and PCM streams to the speaker ----

    /** The sound that playSound started last. */
    Ringer sound = null;
    /** PCM streams played to the speaker (streamSoundBuff without a call), by stream id. */
    final Map<Integer, SourceDataLine> streams = new HashMap<Integer, SourceDataLine>();

    /**
     * Plays a WAV file to the speaker on its own thread, looping when asked. playnow stops the
     * sound playing now; else the new one follows it (a looping one is stopped). An empty file
     * name only stops. A sound that ends by itself gives PLAYREADY,line,callid.
     */
    public boolean playSound(int line, String file, boolean loop, boolean playnow, String callId) {
        Ringer old;
        synchronized (this) {
            old = sound;
            sound = null;
        }
        // An old sound that is kept is passed to playFile so the new one plays after it.
        if (old != null && (playnow || old.loop || file == null || file.trim().length() < 1)) {
            old.close(false);
            old = null;
        }
        if (file == null || file.trim().length() < 1) {
            return true;
        }
        Ringer r = new Ringer(engine);
        String note = "PLAYREADY," + line + "," + (callId == null ? "" : callId);
        if (!r.playFile(file.trim(), loop, old, note)) {
            return false;
        }
        synchronized (this) {
            sound = r;
        }
        return true;
    }

    /**
     * Writes len bytes of 16-bit mono PCM at rate to the speaker stream id (opened on the first
     * call, at the speaker volume); blocks while the line's buffer is full. len <= 0 ends the
     * stream (what is written still plays).
     */
    public boolean streamToSpeaker(int id, int rate, byte[] pcm, int len) {
        SourceDataLine l;
        synchronized (streams) {
            l = streams.get(id);
            // A change of rate closes the stream so it can be reopened below at the new rate.
            if (l != null && (len <= 0 || pcm == null || (int) l.getFormat().getSampleRate() != rate)) {
                streams.remove(id);
                final SourceDataLine done = l;
                // Draining runs on its own daemon thread so the caller does not wait for queued
                // audio to finish.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        done.drain();
                        Ringer.closeLine(done);
                    }
                }, "stream end " + id);
                t.setDaemon(true);
                t.start();
                l = null;
            }
            if (len <= 0 || pcm == null) {
                return true;
            }
            if (l == null) {
                // rate / 5 * 2 is the byte count of 200 ms of 16-bit mono: 3200 at 8000 Hz.
                l = Ringer.openPlayback(engine, engine.audioDeviceOut, new AudioFormat(rate, 16, 1, true, false), rate / 5 * 2);
                if (l == null) {
                    return false;
                }
                streams.put(id, l);
            }
        }
        // Copies so that scaling leaves the caller's array unchanged, and rounds down to an even
        // length so no half sample is written.
        byte[] b = java.util.Arrays.copyOf(pcm, Math.min(len, pcm.length) & ~1);
        // The speaker volume is read again on every call, so a change applies to the next write.
        // The write is outside the streams lock, so a blocking write does not hold up other
        // streams.
        scale(b, b.length, applyGain(l, gainOf(volume(engine, 1))));
        l.write(b, 0, b.length);
        return true;
    }

    // ---- audio devices ----

    /** The names of the mixers that have a microphone line (dir 0) or a speaker line (dir 1, 2), one a line (CRLF). */
    public static String deviceList(int dir) {
        Line.Info want = new Line.Info(dir == 0 ? TargetDataLine.class : SourceDataLine.class);
        StringBuilder b = new StringBuilder();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                Mixer m = AudioSystem.getMixer(mi);
                // A mixer that throws here is left out of the list.
                if ((dir == 0 ? m.getTargetLineInfo(want) : m.getSourceLineInfo(want)).length > 0) {
                    b.append(b.length() > 0 ? "\r\n" : "").append(mi.getName());
                }
            } catch (Throwable e) {
            }
        }
        return b.toString();
    }
}
