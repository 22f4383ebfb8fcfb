package quarivia;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;
import selnerio.OpusCodec;

/**
 * One call line. SipHandler drives the dialog (the dialog fields below are its own); this class
 * owns the media: SDP offer/answer (RFC 4566/3264) and RTP (RFC 3550) on its own UDP socket with
 * PCMU, PCMA or Opus (RFC 7587, through selnerio.OpusCodec) and telephone-event (RFC 4733).
 *
 * Threads while media runs (startMedia .. stopMedia): "rtp rx N" reads the socket into
 * receiveRtp; "rtp media N" takes each 20 ms microphone frame from the ChannelListener (whose
 * own thread captures, or makes silence without a line), sends it, and plays one frame from the
 * jitter buffer to the playback line.
 *
 * In-call audio, per 20 ms frame (mediaTick): mute (setMute: the outgoing side sends silence
 * frames at the same pace, the incoming side plays silence); hold (setLocalHold and the remote
 * SDP's direction, RFC 3264: nothing is sent or played in a direction the SDP excludes); the
 * conference (MediaSettings' mixer: the outgoing frame adds the other conference lines' received
 * audio, the lowest conference line plays all of it); PCM queued by injectAudio (streamSound*)
 * joins the outgoing frame; the speaker volume (setting volumeout, 50 unity gain) acts on the
 * playback line; the last second received stays for receivedAudio (getMedia).
 *
 * Call recording (startRecording .. stopRecording, started by itself once the call is connected
 * when voicerecording is on): each frame, what is sent and what is received go to WAV files (see
 * startRecording); at the end PhoneCore.recordingSaved reports them and starts their upload.
 */
public class Endpoint {
    public String callId = "";
    public PhoneCore engine = null;
    public int line = 0;
    public MediaSettings mediaConfig = null;
    public String peerName = "";
    public String peerNumber = "";
    public SipHandler sipHandler = null;
    /** Media state: 0 none yet, 7 media running, 15 media ended. */
    public int status = 0;
    public int videoPort = 0;
    public Thread videoReceiver = null;
    public int videoRtcpPort = 0;
    /** The direction our next offer (and, without local hold, our answers) asks for: sendrecv, sendonly or inactive. */
    public String direction = "sendrecv";
    /** The direction of our last SDP (offer or answer). */
    volatile String localDirection = "sendrecv";
    volatile boolean localHold = false, remoteHold = false;
    volatile boolean muteIn = false, muteOut = false;

    // dialog state (SipHandler)
    public String localTag = "", remoteTag = "", localUri = "", remoteUri = "", remoteTarget = "";
    public java.util.List<String> routeSet = new java.util.ArrayList<String>();
    public int localCseq = 0, remoteCseq = 0;
    public boolean incoming = false;
    public int callState = 0;      // 0 idle, 1 calling, 2 ringing (remote), 3 incoming, 4 connected, 5 finished
    public long startTime = 0, connectTime = 0, endTime = 0;   // ms
    public int discParty = 0;      // 0 unknown, 1 local, 2 remote, 3 error
    public String discReason = "";
    /** The text of the line's last STATUS. */
    public String statusText = "";
    public String lastSentInvite = "", lastReceivedInvite = "";
    public Object pendingInvite = null;   // SipHandler keeps its own request object here
    public String forwardTo = "", lastAck = "", lastResponse = "";
    public boolean inviteAuthProxy = false;
    public int inviteAuthTries = 0;
    public long retransmitAt = 0, retransmitInterval = 0, retransmitUntil = 0;
    /** When an unanswered incoming call goes to the no-answer forward target (ms, 0 never). */
    public long noAnswerAt = 0;

    public static final int MEDIA_RUNNING = 7;
    public static final int MEDIA_ENDED = 15;
    static final int FRAME_MS = 20;

    // negotiated media
    DatagramSocket socket = null;
    /** SIPREC: the recording server's address and its ports for what we send and what we receive. */
    volatile InetAddress siprecAddr = null;
    volatile int siprecPortOut = 0, siprecPortIn = 0;
    public String siprecCallId = "", siprecTag = "", siprecUri = "";
    public java.net.InetSocketAddress siprecDest = null;
    public int siprecCseq = 1;
    int localPort = 0;
    volatile InetAddress remoteAddr = null;
    volatile int remotePort = 0;
    int remoteVideoPort = 0;
    /** Video (PhoneCore.videoMLine/startVideo): asked for by addVideo; the negotiated "NAME:pt"; the peer's video payloads, rtpmaps, fmtps and b=AS. */
    public volatile boolean videoWanted = false;
    public volatile String videoCodec = "";
    public List<Integer> remoteVideoPts = new ArrayList<Integer>();
    public Map<Integer, String> remoteVideoRtpmap = new HashMap<Integer, String>();
    public Map<Integer, String> remoteVideoFmtp = new HashMap<Integer, String>();
    public int remoteVideoBandwidth = 0;
    boolean sdpAnswer = false;
    volatile String remoteDirection = "sendrecv";   // the direction of the peer's last SDP
    volatile boolean remoteNull = false;   // the peer's last SDP had c=0.0.0.0 (old-style hold)
    volatile String codec = "";
    volatile int sendPt = -1, recvPt = -1;          // the codec's payload type: the peer's, ours
    volatile int dtmfSendPt = -1, dtmfRecvPt = -1;  // telephone-event, -1 when not negotiated
    Map<String, Integer> offered = null;            // codec -> payload type of our last offer
    long sessionId = 0, sessionVersion = 0;
    boolean ended = false;

    // running media
    volatile boolean running = false;     // socket read and media started
    volatile boolean streaming = false;   // the media thread's loop
    Thread rxThread = null, mediaThread = null;
    ChannelListener capture = null;
    SourceDataLine playback = null;
    OpusCodec opusEncoder = null, opusDecoder = null;
    boolean alaw = false;
    /**
     * Defaults fit 8 kHz G.711: 8000 * 20 / 1000 = 160 timestamp units and 320 bytes of PCM per
     * frame; depth is the jitter buffer's start level in frames.
     */
    int tsStep = 160, playFrameBytes = 320, depth = 3;
    volatile int captureRate = 8000, playRate = 8000;
    /**
     * 15360 bytes, 160 ms of 16-bit mono at 48 kHz; decoded audio beyond one playback frame waits
     * here, such as the rest of a 40 ms Opus packet.
     */
    final byte[] rxFifo = new byte[48000 / 1000 * 160 * 2];   // decoded audio not yet played
    int rxHave = 0;
    int outVolume = -1;       // the speaker volume applied last to the playback line
    float outGain = 1f;       // the part of its gain left for the samples
    /**
     * A ring of MIX_RATE samples, one second at that rate; heardPos is the next write index,
     * heardCount how many are valid.
     */
    final short[] heard = new short[MediaSettings.MIX_RATE];   // the last second received, 8 kHz (guarded by itself)
    int heardPos = 0, heardCount = 0;
    final Object injectLock = new Object();
    /**
     * Grows by doubling in injectAudio; takeInjected drains it from the front.
     */
    short[] injected = new short[0];   // PCM at captureRate waiting to join the outgoing audio (guarded by injectLock)
    int injectedLen = 0;

    // call recording (guarded by recLock)
    final Object recLock = new Object();
    WavWriter recMain = null, recSecond = null;   // the one file, or the sent (main) and received files
    int recLayout = 0;      // 0 one mono file (both mixed, or the one direction), 1 stereo (left sent, right received), 2 two files
    int recDirection = 0;   // 0 both, 1 only what we send, 2 only what we receive
    int recRate = 8000;
    boolean recUser = false;
    /** The automatic recording (voicerecording) was started for this call, so a stop through the API is not undone. */
    boolean recAuto = false;

    // RTP send
    final SecureRandom random = new SecureRandom();
    /**
     * Random starting SSRC, sequence number and timestamp, as RFC 3550 recommends.
     */
    int ssrc = 0, seq = 0, timestamp = 0;
    /**
     * The first packet after start, hold, silence or DTMF carries the marker bit.
     */
    boolean marker = true;
    volatile int packetsSent = 0;
    final ConcurrentLinkedQueue<Character> dtmfQueue = new ConcurrentLinkedQueue<Character>();
    int dtmfEvent = -1, dtmfTs = 0, dtmfDuration = 0, dtmfEnds = 0;

    // RTP receive: statistics and jitter buffer (guarded by jitter)
    final TreeMap<Long, byte[]> jitter = new TreeMap<Long, byte[]>();
    boolean playing = false;
    /**
     * Long.MIN_VALUE lets every packet into the jitter buffer until playback picks its first
     * frame.
     */
    long nextPlay = Long.MIN_VALUE;
    boolean haveSsrc = false;
    int rxSsrc = 0, rxCount = 0, lostEarlier = 0, ignored = 0;
    long highestExt = 0, baseExt = 0;
    volatile int packetsReceived = 0;
    boolean haveDtmfTs = false;
    long lastDtmfTs = 0;

    public Endpoint(SipHandler sip, int line) {
        sipHandler = sip;
        engine = sip.engine;
        this.line = line;
        // All lines share the engine's MediaSettings, which the conference mixer relies on; the
        // first line creates it.
        if (engine.mediaSettings == null) {
            engine.mediaSettings = new MediaSettings(engine);
        }
        mediaConfig = engine.mediaSettings;
        ssrc = random.nextInt();
        seq = random.nextInt(0x10000);
        timestamp = random.nextInt();
        // Seconds times 1000 plus 0-999: 1234567 ms gives 1234000 + r.
        sessionId = (System.currentTimeMillis() / 1000L) * 1000L + random.nextInt(1000);
    }

    // ---- SDP ----

    /** The SDP offer: one audio m-line with our codecs in preference order and telephone-event. "" when no RTP port binds. */
    public synchronized String createOffer() {
        try {
            // The socket comes first because buildSdp puts localPort in the m-line.
            if (!bindSocket()) {
                return "";
            }
            ended = false;
            // Kept so setRemoteSdp can map the answer's codec back to the payload type we offered,
            // which is the one we receive.
            offered = new HashMap<String, Integer>();
            List<String> codecs = new ArrayList<String>(mediaConfig.codecOrder());
            codecs.add(MediaSettings.TELEPHONE_EVENT);
            List<Integer> pts = new ArrayList<Integer>();
            for (String c : codecs) {
                int pt = mediaConfig.payloadTypeOf(c);
                offered.put(c, pt);
                pts.add(pt);
            }
            localDirection = direction;
            sdpAnswer = false;
            return buildSdp(codecs, pts, direction);
        } catch (Throwable e) {
            engine.logException(3, "create offer", e);
        }
        return "";
    }

    /** The SDP answer to remoteSdp: the first of the offer's codecs that we have (and its telephone-event); null when none. */
    public synchronized String createAnswer(String remoteSdp) {
        try {
            Sdp o = Sdp.parse(remoteSdp);
            if (o.port <= 0 || o.pts.isEmpty()) {
                engine.log(3, "WARNING, sdp offer without usable audio on line " + line);
                return null;
            }
            String c = null;
            int pt = -1;
            // The offer's order decides: the first payload we have a codec for wins, and
            // telephone-event cannot be the audio codec.
            for (int p : o.pts) {
                String k = o.codecOfPt(p);
                if (k != null && !k.equals(MediaSettings.TELEPHONE_EVENT)) {
                    c = k;
                    pt = p;
                    break;
                }
            }
            if (c == null) {
                engine.log(3, "WARNING, no common codec in the sdp offer on line " + line);
                return null;
            }
            if (!bindSocket()) {
                return null;
            }
            ended = false;
            int te = o.telephoneEvent();
            // An answer reuses the offer's payload types, so sending and receiving use the same
            // numbers.
            applyRemote(o, c, pt, pt, te, te);
            List<String> codecs = new ArrayList<String>();
            List<Integer> pts = new ArrayList<Integer>();
            codecs.add(c);
            pts.add(pt);
            if (te >= 0) {
                codecs.add(MediaSettings.TELEPHONE_EVENT);
                pts.add(te);
            }
            // RFC 3264 6.1: we send only what the offer receives and receive only what it sends
            String want = localHold ? "sendonly" : direction;
            // With want sendrecv and a sendonly offer we send nothing and receive, giving
            // recvonly; on local hold (sendonly) against a sendrecv offer the result is sendonly.
            String dir = directionOf(sends(want) && receives(o.direction), receives(want) && sends(o.direction));
            localDirection = dir;
            sdpAnswer = true;
            return buildSdp(codecs, pts, dir);
        } catch (Throwable e) {
            engine.logException(3, "create answer", e);
        }
        return null;
    }

    /** Takes the peer's answer: remote address, port and payload types; false when unusable. */
    public synchronized boolean setRemoteSdp(String sdp) {
        try {
            Sdp a = Sdp.parse(sdp);
            if (a.port <= 0 || a.pts.isEmpty()) {
                engine.log(3, "WARNING, sdp answer without usable audio on line " + line);
                return false;
            }
            String c = null;
            int pt = -1;
            for (int p : a.pts) {
                String k = a.codecOfPt(p);
                // The answer's codec must be one we offered; with no offer of ours any known codec
                // is taken.
                if (k != null && !k.equals(MediaSettings.TELEPHONE_EVENT) && (offered == null || offered.containsKey(k))) {
                    c = k;
                    pt = p;
                    break;
                }
            }
            if (c == null) {
                engine.log(3, "WARNING, no codec of ours in the sdp answer on line " + line);
                return false;
            }
            // The filter above makes sure c is in offered, so the unboxing has a value; the peer's
            // payload type and ours may differ.
            int mine = offered != null ? offered.get(c) : pt;
            int te = a.telephoneEvent();
            // No telephone-event in the answer turns it off both ways; otherwise we receive on the
            // number we offered, or on the answer's when we offered none.
            int teMine = te < 0 ? -1 : offered != null && offered.containsKey(MediaSettings.TELEPHONE_EVENT) ? offered.get(MediaSettings.TELEPHONE_EVENT) : te;
            applyRemote(a, c, pt, mine, te, teMine);
            return true;
        } catch (Throwable e) {
            engine.logException(3, "set remote sdp", e);
        }
        return false;
    }

    /** Keeps the negotiated media; a codec change while media runs restarts the audio streams. */
    void applyRemote(Sdp s, String c, int pt, int myPt, int te, int myTe) throws Exception {
        // A hostname in c= is resolved here, which can block on DNS; an unknown host throws to the
        // caller's catch.
        InetAddress addr = s.address.length() > 0 ? InetAddress.getByName(s.address) : null;
        String old = codec;
        remoteAddr = addr;
        remotePort = s.port;
        remoteVideoPort = s.videoPort;
        remoteVideoPts = s.videoPts;
        remoteVideoRtpmap = s.videoRtpmap;
        remoteVideoFmtp = s.videoFmtp;
        remoteVideoBandwidth = s.videoBandwidth;
        if (s.videoPort <= 0 || s.videoPts.isEmpty()) {
            videoCodec = "";
        } else {
            // the first video payload of ours (an answer of ours then settles it in videoMLine)
            for (int vp : s.videoPts) {
                String n = PhoneCore.rtpName(s.videoRtpmap.get(vp));
                if (n.equals("H264") || n.equals("VP8")) {
                    videoCodec = n + ":" + vp;
                    break;
                }
            }
        }
        remoteDirection = s.direction;
        remoteNull = addr != null && addr.isAnyLocalAddress();
        boolean held = remoteNull || s.direction.equals("sendonly") || s.direction.equals("inactive");
        if (held != remoteHold) {
            remoteHold = held;
            engine.log(4, "EVENT, line " + line + (held ? " held by the peer" : " no longer held by the peer"));
        }
        // While we hold, our next offer follows the peer: inactive when both hold, else sendonly.
        if (localHold) {
            direction = remoteHold ? "inactive" : "sendonly";
        }
        sendPt = pt;
        recvPt = myPt;
        dtmfSendPt = te;
        dtmfRecvPt = myTe;
        codec = c;
        mediaConfig.mediaDetails = mediaDetails();
        engine.log(4, "EVENT, media negotiated on line " + line + ": " + mediaConfig.mediaDetails);
        // Only a codec change needs new streams; sendRtp reads a new address, port or payload type
        // on its next packet.
        if (running && !c.equals(old)) {
            engine.log(4, "EVENT, codec changed from " + old + " to " + c + " on line " + line);
            stopStreams();
            startStreams();
        }
    }

    String buildSdp(List<String> codecs, List<Integer> pts, String direction) {
        String ip = sipHandler.localIp;
        if (ip == null || ip.length() < 1) {
            ip = engine.getLocalIp();
        }
        // A colon marks an IPv6 literal.
        String net = ip.indexOf(':') >= 0 ? "IN IP6 " : "IN IP4 ";
        // RFC 4566 wants the o= version to rise with every changed SDP of the session; it rises
        // for each one built here.
        sessionVersion++;
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n");
        b.append("o=- ").append(sessionId).append(' ').append(sessionVersion).append(' ').append(net).append(ip).append("\r\n");
        b.append("s=-\r\n");
        b.append("c=").append(net).append(ip).append("\r\n");
        b.append("t=0 0\r\n");
        b.append("m=audio ").append(localPort).append(" RTP/AVP");
        for (int pt : pts) {
            b.append(' ').append(pt);
        }
        b.append("\r\n");
        for (int i = 0; i < codecs.size(); i++) {
            String c = codecs.get(i);
            int pt = pts.get(i);
            b.append("a=rtpmap:").append(pt).append(' ').append(MediaSettings.rtpmapOf(c)).append("\r\n");
            if (c.equals(MediaSettings.OPUS)) {
                int rate = mediaConfig.opusSampleRate();
                b.append("a=fmtp:").append(pt).append(" maxplaybackrate=").append(rate).append(";sprop-maxcapturerate=").append(rate)
                    .append(";stereo=0;sprop-stereo=0").append(engine.opusFec >= 1 ? ";useinbandfec=1" : "")
                    .append(engine.opusDtx >= 1 ? ";usedtx=1" : "").append("\r\n");
            } else if (c.equals(MediaSettings.TELEPHONE_EVENT)) {
                // Events 0-16: the 16 DTMF keys and flash.
                b.append("a=fmtp:").append(pt).append(" 0-16\r\n");
            }
        }
        b.append("a=ptime:").append(FRAME_MS).append("\r\n");
        b.append("a=").append(direction).append("\r\n");
        b.append(engine.videoMLine(this, sdpAnswer));
        return b.toString();
    }

    /** A short text of the negotiated media. */
    String mediaDetails() {
        InetAddress a = remoteAddr;
        return MediaSettings.rtpmapOf(codec) + " pt " + sendPt + ", remote " + (a == null ? "-" : a.getHostAddress()) + ":" + remotePort
            + ", local port " + localPort + ", ptime " + FRAME_MS + (dtmfSendPt >= 0 ? ", telephone-event " + dtmfSendPt : "");
    }

    /** The SDP of the peer: the first audio m-line, its connection address, payloads and rtpmaps. */
    static class Sdp {
        String address = "";
        int port = -1;
        int videoPort = 0;
        List<Integer> videoPts = new ArrayList<Integer>();
        Map<Integer, String> videoRtpmap = new HashMap<Integer, String>();
        Map<Integer, String> videoFmtp = new HashMap<Integer, String>();
        int videoBandwidth = 0;
        String direction = "sendrecv";
        List<Integer> pts = new ArrayList<Integer>();
        Map<Integer, String> rtpmap = new HashMap<Integer, String>();

        /**
         * Reads only the first audio m-line and the first video m-line. Media-level c= and
         * direction override the session-level ones; lines not shaped "x=..." are skipped. Null
         * text gives port -1 and no payloads.
         */
        static Sdp parse(String text) {
            Sdp s = new Sdp();
            if (text == null) {
                return s;
            }
            String session = "", media = "";
            String sessionDir = "", mediaDir = "";
            String section = "";
            boolean seenAudio = false;
            for (String l : text.split("\r?\n")) {
                l = l.trim();
                if (l.length() < 2 || l.charAt(1) != '=') {
                    continue;
                }
                String v = l.substring(2).trim();
                char k = l.charAt(0);
                if (k == 'm') {
                    String[] f = v.split("\\s+");
                    section = f[0];
                    if (section.equals("audio") && !seenAudio) {
                        seenAudio = true;
                        // "49170/2" gives 49170; a missing or unparsable port gives -1, which
                        // callers treat as no audio.
                        s.port = f.length > 1 ? PhoneCore.strToInt(f[1].split("/")[0], -1) : -1;
                        // Payload types start at the fourth field, after media, port and protocol.
                        for (int i = 3; i < f.length; i++) {
                            int pt = PhoneCore.strToInt(f[i], -1);
                            if (pt >= 0 && pt <= 127) {
                                s.pts.add(pt);
                            }
                        }
                    } else {
                        if (section.equals("video") && s.videoPort == 0 && f.length > 1) {
                            s.videoPort = PhoneCore.strToInt(f[1], 0);
                            for (int i = 3; i < f.length; i++) {
                                int pt = PhoneCore.strToInt(f[i], -1);
                                if (pt >= 0 && pt <= 127) {
                                    s.videoPts.add(pt);
                                }
                            }
                            // Renamed so that the video attributes below are read only for this
                            // first video section.
                            section = "video1";
                            continue;
                        }
                        // A later audio m-line becomes "other", so its attributes are ignored.
                        section = section.equals("audio") ? "other" : section;
                    }
                    continue;
                }
                boolean inAudio = section.equals("audio");
                if (section.equals("video1")) {
                    if (k == 'b' && v.startsWith("AS:")) {
                        s.videoBandwidth = PhoneCore.strToInt(v.substring(3).trim(), 0);
                    } else if (k == 'a' && (v.startsWith("rtpmap:") || v.startsWith("fmtp:"))) {
                        String[] f = v.substring(v.indexOf(':') + 1).trim().split("\\s+", 2);
                        int pt = PhoneCore.strToInt(f[0], -1);
                        if (pt >= 0 && f.length > 1) {
                            (v.startsWith("rtpmap:") ? s.videoRtpmap : s.videoFmtp).put(pt, f[1].trim());
                        }
                    }
                    continue;
                }
                if (k == 'c') {
                    String[] f = v.split("\\s+");
                    String addr = f.length > 2 ? f[2].split("/")[0] : "";
                    if (section.length() < 1) {
                        session = addr;
                    } else if (inAudio) {
                        media = addr;
                    }
                } else if (k == 'a') {
                    String dir = v.equals("sendrecv") || v.equals("sendonly") || v.equals("recvonly") || v.equals("inactive") ? v : "";
                    if (dir.length() > 0) {
                        if (section.length() < 1) {
                            sessionDir = dir;
                        } else if (inAudio) {
                            mediaDir = dir;
                        }
                    } else if (inAudio && v.startsWith("rtpmap:")) {
                        String[] f = v.substring(7).trim().split("\\s+", 2);
                        int pt = PhoneCore.strToInt(f[0], -1);
                        if (pt >= 0 && f.length > 1) {
                            s.rtpmap.put(pt, f[1].trim());
                        }
                    }
                }
            }
            s.address = media.length() > 0 ? media : session;
            // sendrecv is the default when neither level states a direction, as in RFC 3264.
            s.direction = mediaDir.length() > 0 ? mediaDir : sessionDir.length() > 0 ? sessionDir : "sendrecv";
            return s;
        }

        /** Our codec name for pt (PCMU, PCMA, opus, telephone-event), null when we have none for it. */
        String codecOfPt(int pt) {
            String m = rtpmap.get(pt);
            if (m == null) {
                // Without an rtpmap only the static types of RFC 3551 are known: 0 PCMU, 8 PCMA.
                return pt == 0 ? MediaSettings.PCMU : pt == 8 ? MediaSettings.PCMA : null;
            }
            String[] f = m.split("/");
            String enc = f[0].trim();
            // The clock rate must match: "opus/48000/2" is Opus, "PCMU/16000" is not PCMU.
            int rate = f.length > 1 ? PhoneCore.strToInt(f[1].trim(), 0) : 0;
            if (enc.equalsIgnoreCase("PCMU") && rate == 8000) {
                return MediaSettings.PCMU;
            }
            if (enc.equalsIgnoreCase("PCMA") && rate == 8000) {
                return MediaSettings.PCMA;
            }
            if (enc.equalsIgnoreCase("opus") && rate == 48000) {
                return MediaSettings.OPUS;
            }
            if (enc.equalsIgnoreCase("telephone-event")) {
                return MediaSettings.TELEPHONE_EVENT;
            }
            return null;
        }

        /** The telephone-event payload type (the /8000 one when several), -1 when none. */
        int telephoneEvent() {
            int any = -1;
            for (int pt : pts) {
                if (MediaSettings.TELEPHONE_EVENT.equals(codecOfPt(pt))) {
                    // rtpmap.get cannot be null here, because codecOfPt names telephone-event only
                    // from an rtpmap entry.
                    if (rtpmap.get(pt).endsWith("/8000")) {
                        return pt;
                    }
                    if (any < 0) {
                        any = pt;
                    }
                }
            }
            return any;
        }
    }

    // ---- media start / stop ----

    /** Binds the RTP socket (openRtpSocket: an even port from rtpport or the next even ones, else a free even port in 10000-20000). */
    boolean bindSocket() {
        // An open socket is reused, so re-offers keep the same port.
        if (socket != null && !socket.isClosed()) {
            return true;
        }
        socket = openRtpSocket();
        return socket != null;
    }

    DatagramSocket openRtpSocket() {
        // RTP takes even ports (RTCP sits next to it), so rtpport 10001 starts at 10000; 50 tries,
        // 10000, 10002 ... 10098, stopping above 65534.
        int base = engine.rtpPort > 0 ? engine.rtpPort & ~1 : 0;
        for (int i = 0; i < 50; i++) {
            // Without rtpport, a random even port in 10000-19998.
            int p = base > 0 ? base + 2 * i : 10000 + 2 * random.nextInt(5000);
            if (p > 65534) {
                break;
            }
            try {
                DatagramSocket s = new DatagramSocket(p);
                localPort = p;
                engine.log(5, "EVENT, rtp port " + p + " on line " + line);
                return s;
            } catch (SocketException e) {
            }
        }
        engine.log(2, "ERROR, no free rtp port (rtpport " + engine.rtpPort + ")");
        return null;
    }

    /**
     * Starts RTP send/receive and the audio (capture and playback) once SDP is negotiated; the
     * mode and reason only go to the log. Returns 1 started (or already running), 0 failed.
     */
    public synchronized int startMedia(int mode, String reason) {
        try {
            // ended is set by stopMedia and cleared only by createOffer or createAnswer.
            if (running) {
                return 1;
            }
            if (ended) {
                engine.log(4, "EVENT, media of line " + line + " already ended, not starting");
                return 0;
            }
            if (codec.length() < 1 || remoteAddr == null || remotePort <= 0) {
                engine.log(3, "WARNING, start media on line " + line + " without negotiated sdp");
                return 0;
            }
            if (!bindSocket()) {
                return 0;
            }
            // Set before the receive thread starts, since receiveLoop exits as soon as running is
            // false.
            running = true;
            status = MEDIA_RUNNING;
            // The thread keeps the socket it started with, even if the field is replaced.
            final DatagramSocket s = socket;
            rxThread = new Thread(new Runnable() {
                public void run() {
                    receiveLoop(s);
                }
            }, "rtp rx " + line);
            rxThread.setDaemon(true);
            rxThread.start();
            // On failure stopMedia also sets ended, so a new offer/answer is needed before another
            // try.
            if (!startStreams()) {
                stopMedia();
                return 0;
            }
            engine.log(4, "EVENT, media started on line " + line + " (" + mode + (reason == null || reason.length() < 1 ? "" : " " + reason) + "): " + mediaDetails());
            return 1;
        } catch (Throwable e) {
            engine.logException(2, "start media", e);
            stopMedia();
        }
        return 0;
    }

    /** Stops everything: threads, socket and audio lines. Idempotent; startMedia then refuses until a new offer/answer. */
    public void stopMedia() {
        Thread rx;
        // The method is not synchronized, so the receive thread is joined after the monitor is
        // released; closing the socket below makes its receive throw and the loop exit.
        synchronized (this) {
            boolean was = running;
            running = false;
            ended = true;
            // This line leaves the conference first, so the other lines stop mixing it.
            if (mediaConfig.inConference(this)) {
                mediaConfig.setConference(false, this);
            }
            stopStreams();
            if (socket != null) {
                socket.close();
                socket = null;
            }
            sipHandler.closeTunnelMedia(this);
            rx = rxThread;
            rxThread = null;
            // Only the change from running to stopped reports RTPSTAT and sets MEDIA_ENDED;
            // repeated calls only clean up.
            if (was) {
                status = MEDIA_ENDED;
                lastStat = rtpStatText();
                engine.sendNotification("RTPSTAT," + lastStat, 341);
                engine.log(4, "EVENT, media stopped on line " + line + ": sent " + packetsSent + ", received " + packetsReceived + ", lost " + rtpPacketsLost()
                    + (ignored > 0 ? ", ignored " + ignored : ""));
            }
        }
        join(rx);
        // Recording files are closed and saved outside the monitor.
        stopRecording("call ended");
        stopRecordingSession();
    }

    /** Opens the codec, the playback line and the capture, and starts the media thread. */
    boolean startStreams() {
        // These locals shadow the fields, which change only after the codec opened, so a failed
        // Opus init leaves them as they were.
        int captureRate = 8000, playRate = 8000;
        alaw = codec.equals(MediaSettings.PCMA);
        if (codec.equals(MediaSettings.OPUS)) {
            opusEncoder = new OpusCodec();
            opusDecoder = new OpusCodec();
            if (!opusEncoder.init(engine, true, MediaSettings.OPUS_TYPE) || !opusDecoder.init(engine, false, MediaSettings.OPUS_TYPE)) {
                engine.log(2, "ERROR, opus codec did not open on line " + line);
                return false;
            }
            captureRate = opusEncoder.sampleRate;
            playRate = opusDecoder.sampleRate;
        }
        // An 8000 Hz clock gives 160 timestamp units per 20 ms frame.
        tsStep = MediaSettings.clockRate(codec) * FRAME_MS / 1000;
        // 16-bit mono: 8000 Hz gives 320 bytes per frame, 48000 Hz gives 1920.
        playFrameBytes = playRate * FRAME_MS / 1000 * 2;
        this.captureRate = captureRate;
        this.playRate = playRate;
        rxHave = 0;
        outVolume = -1;
        // jitterSize of 1-6 frames, else 3 (60 ms), is buffered before playback starts.
        depth = engine.jitterSize > 0 && engine.jitterSize <= 6 ? engine.jitterSize : 3;
        synchronized (jitter) {
            jitter.clear();
            playing = false;
            nextPlay = Long.MIN_VALUE;
        }
        marker = true;
        // The line buffers ten frames, 200 ms.
        playback = Ringer.openPlayback(engine, engine.audioDeviceOut, new AudioFormat(playRate, 16, 1, true, false), playFrameBytes * 10);
        if (playback == null) {
            engine.log(3, "WARNING, line " + line + ": no speaker line, received audio is not played");
        }
        capture = new ChannelListener(engine, captureRate, "capture " + line);
        capture.start();
        streaming = true;
        mediaThread = new Thread(new Runnable() {
            public void run() {
                mediaLoop();
            }
        }, "rtp media " + line);
        mediaThread.setDaemon(true);
        mediaThread.start();
        return true;
    }

    void stopStreams() {
        // Cleared first: mediaLoop checks streaming after each nextFrame, so it stops before the
        // line and codecs below are released.
        streaming = false;
        ChannelListener c = capture;
        capture = null;
        if (c != null) {
            c.close(true);
        }
        Thread t = mediaThread;
        mediaThread = null;
        // Waits up to 1 s for the media thread before the playback line and codecs go away.
        join(t);
        SourceDataLine l = playback;
        playback = null;
        Ringer.closeLine(l);
        if (opusEncoder != null) {
            opusEncoder.release();
            opusEncoder = null;
        }
        if (opusDecoder != null) {
            opusDecoder.release();
            opusDecoder = null;
        }
        synchronized (jitter) {
            jitter.clear();
            playing = false;
        }
    }

    void join(Thread t) {
        // A thread joining itself would only wait out the timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- threads ----

    void receiveLoop(DatagramSocket s) {
        engine.registerThread("rtp rx " + line);
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running && !s.isClosed()) {
            try {
                // receive shrinks the packet's length to the datagram's, so it is reset to let the
                // next one use all 2048 bytes.
                p.setLength(buf.length);
                s.receive(p);
                receiveRtp(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), localPort, null, false);
            } catch (SocketException e) {
                break;
            } catch (Throwable e) {
                // Errors after a stop are not logged.
                if (running) {
                    engine.logException(4, "rtp receive loop", e);
                }
            }
        }
    }

    /** Per captured 20 ms frame: send it, then play 20 ms from the jitter buffer. */
    void mediaLoop() {
        engine.registerThread("rtp media " + line);
        // enc holds one encoded frame; pkt adds room for the RTP header and a header extension;
        // pcm is 11520 bytes, 120 ms at 48 kHz, the longest Opus frame.
        byte[] enc = new byte[OpusCodec.MAX_PACKET_SIZE + 16];
        byte[] pkt = new byte[OpusCodec.MAX_PACKET_SIZE + 32 + 4 + 256];
        byte[] pcm = new byte[48000 / 1000 * 120 * 2];
        ChannelListener c = capture;
        try {
            while (streaming && c != null) {
                // Waits at most 200 ms, so a stop is noticed even without audio.
                byte[] frame = c.nextFrame(200);
                // streaming may have been cleared while waiting.
                if (!streaming) {
                    break;
                }
                if (frame == null) {
                    continue;
                }
                mediaTick(frame, enc, pkt, pcm);
            }
        } catch (Throwable e) {
            if (streaming) {
                engine.logException(3, "rtp media loop", e);
            }
        }
    }

    /**
     * One 20 ms step: the received frame is decoded, kept for receivedAudio and handed to the
     * conference; the outgoing frame (microphone, injected PCM, the other conference lines) is
     * sent; the playback frame (received audio, or the conference mix) is played.
     */
    void mediaTick(byte[] frame, byte[] enc, byte[] pkt, byte[] pcm) {
        // Happens once per call, when connected (callState 4) with voicerecording on; recAuto is
        // not cleared here, so a recording stopped through the API stays stopped.
        if (!recAuto && callState == 4 && engine.voiceRecording > 0) {
            recAuto = true;
            startRecording("", 0, false);
        }
        // Received audio comes first, so the conference exchange hands this line's audio out
        // before the outgoing frame is mixed.
        byte[] rx = receiveTick(pcm);
        short[] rx8 = MediaSettings.resample(MediaSettings.samples(rx, rx.length), playRate, MediaSettings.MIX_RATE);
        // Kept before mute or hold silences it, so receivedAudio still has what arrived.
        keepHeard(rx8);
        boolean hear = canPlay() && !muteIn;
        boolean conf = mediaConfig.inConference(this);
        // A line that does not hear (hold, mute) gives the mixer null instead of its audio.
        short[] others = conf ? mediaConfig.exchange(this, hear ? rx8 : null) : null;
        takeInjected(frame);
        // The other conference lines' audio at MIX_RATE is added at captureRate.
        MediaSettings.mixInto(frame, frame.length, captureRate, others, MediaSettings.MIX_RATE);
        // Muting comes after all mixing, so injected and conference audio are silenced too; frames
        // are still sent at the same pace.
        if (muteOut) {
            Arrays.fill(frame, (byte) 0);
        }
        sendFrame(frame, enc, pkt);
        // VAD and statistics see the frame as sent, after muting.
        statTick(frame, rx);
        // null while we cannot send, so that side of the recording holds silence; rx is passed
        // before the mute and hold silencing below.
        record(canSend() ? frame : null, rx);
        if (!hear) {
            Arrays.fill(rx, (byte) 0);
        }
        if (conf) {
            // Only one conference line plays the mix, so it is not heard twice; the others play
            // silence.
            if (mediaConfig.playsConference(this)) {
                MediaSettings.mixInto(rx, rx.length, playRate, others, MediaSettings.MIX_RATE);
            } else {
                Arrays.fill(rx, (byte) 0);
            }
        }
        play(rx);
    }

    // ---- call recording ----

    /**
     * Starts recording the call into 16-bit PCM WAV files at the call's audio rate, in the folder
     * the settings name (PhoneCore.recordingPath: file, else a name of its own). direction: 0 both
     * directions, 1 only what the phone sends, 2 only what it receives (one mono file). Both
     * directions are laid out as voicerecformat says: 0 one mono file with both mixed, 1 one
     * stereo file (left what is sent, right what is received), 2 two mono files, NAME_out.wav
     * (sent) and NAME_in.wav (received). The files fill as the call goes, silence while nothing
     * is sent or received (hold). A VREC notification (stage 1, type 1 file) gives each path.
     * False when a recording of this line runs already or a file cannot be made (VREC stage 4).
     */
    public boolean startRecording(String file, int direction, boolean user) {
        String src = user ? "USER" : "AUTO";
        synchronized (recLock) {
            if (recMain != null) {
                engine.log(3, "WARNING, line " + line + " is recorded already: " + recMain.path);
                return false;
            }
            // Any other direction means both.
            int dir = direction == 1 || direction == 2 ? direction : 0;
            int layout = 0;
            // Layouts 1 and 2 apply only to both directions; a one-direction recording is always
            // one mono file.
            if (dir == 0 && (engine.voiceRecFormat == 1 || engine.voiceRecFormat == 2)) {
                layout = engine.voiceRecFormat;
            } else if (engine.voiceRecFormat > 2) {
                engine.log(3, "WARNING, voicerecformat " + engine.voiceRecFormat + " is not known: one mono WAV file is recorded");
            }
            String path = engine.recordingPath(this, file);
            // The rate of what is sent, 8000 for G.711; before media starts, the field's default
            // of 8000 is used.
            int rate = captureRate > 0 ? captureRate : MediaSettings.MIX_RATE;
            try {
                if (layout == 2) {
                    String base = engine.changeExtension(path, "");
                    recMain = new WavWriter(base + "_out.wav", rate, 1);
                    recSecond = new WavWriter(base + "_in.wav", rate, 1);
                } else {
                    recMain = new WavWriter(path, rate, layout == 1 ? 2 : 1);
                }
            } catch (Throwable e) {
                engine.logException(2, "start recording " + path, e);
                // If the second file fails, the first one is closed with its header written;
                // recSecond was never assigned.
                closeQuietly(recMain);
                recMain = null;
                recSecond = null;
                engine.sendNotification("VREC," + line + ",4,1," + engine.escape(path) + "," + engine.escape("cannot write the file: " + e.getMessage()) + "," + src, 251);
                return false;
            }
            recLayout = layout;
            recDirection = dir;
            recRate = rate;
            recUser = user;
            engine.lastRecordFile = recMain.path;
            engine.log(4, "EVENT, recording line " + line + " to " + recMain.path + (recSecond != null ? " and " + recSecond.path : "")
                + " (" + (layout == 1 ? "stereo" : layout == 2 ? "two files" : dir == 1 ? "sent only" : dir == 2 ? "received only" : "mixed") + ", " + rate + " Hz)");
            engine.sendNotification("VREC," + line + ",1,1," + engine.escape(recMain.path) + ",recording," + src, 252);
            if (recSecond != null) {
                engine.sendNotification("VREC," + line + ",1,1," + engine.escape(recSecond.path) + ",recording," + src, 252);
            }
        }
        return true;
    }

    /** A recording of this line runs. */
    public boolean isRecording() {
        synchronized (recLock) {
            return recMain != null;
        }
    }

    /**
     * Ends the recording: each file gets its sizes and goes to PhoneCore.recordingSaved (VREC
     * stage 3 and the upload). False when none ran.
     */
    public boolean stopRecording(String reason) {
        WavWriter a, b;
        boolean user;
        synchronized (recLock) {
            a = recMain;
            b = recSecond;
            recMain = null;
            recSecond = null;
            user = recUser;
        }
        if (a == null) {
            return false;
        }
        finishRecording(a, reason, user ? "USER" : "AUTO");
        if (b != null) {
            finishRecording(b, reason, user ? "USER" : "AUTO");
        }
        return true;
    }

    void finishRecording(WavWriter w, String reason, String source) {
        try {
            long bytes = w.close();
            // 320000 bytes, mono at 8000 Hz: 320000 * 1000 / 16000 = 20000 ms, logged as "20.0 s".
            long ms = bytes * 1000L / (2L * w.channels * w.rate);
            engine.log(4, "EVENT, recording of line " + line + " saved: " + w.path + " (" + (ms / 1000) + "." + (ms % 1000 / 100) + " s, " + reason + ")");
            engine.recordingSaved(this, w.path, (ms / 1000) + "." + (ms % 1000 / 100) + " s recorded", source);
        } catch (Throwable e) {
            engine.logException(2, "save recording " + w.path, e);
            // A failed save of a recording session file is reported as type 5 (siprec), others as
            // type 1.
            engine.sendNotification("VREC," + line + ",4," + ("SIPREC".equals(source) ? 5 : 1) + "," + engine.escape(w.path) + "," + engine.escape("cannot save the file: " + e.getMessage()) + "," + source, 253);
        }
    }

    /** Writes one frame of the recording: sent (at captureRate, null: nothing was sent) and received (at playRate). */
    void record(byte[] sent, byte[] received) {
        synchronized (recLock) {
            if (recMain == null) {
                return;
            }
            // Samples per frame at the file's rate: 160 at 8000 Hz.
            int n = recRate * FRAME_MS / 1000;
            // recRate is the captureRate of startRecording, so sent audio keeps its rate while
            // received audio is resampled from playRate; an empty array records silence.
            short[] out = recDirection == 2 || sent == null ? new short[0] : MediaSettings.resample(MediaSettings.samples(sent, sent.length), captureRate, recRate);
            short[] in = recDirection == 1 ? new short[0] : MediaSettings.resample(MediaSettings.samples(received, received.length), playRate, recRate);
            try {
                if (recLayout == 1) {
                    // Stereo takes 4 bytes per sample pair: left sent, right received.
                    byte[] b = new byte[4 * n];
                    for (int i = 0; i < n; i++) {
                        MediaSettings.put16(b, 4 * i, i < out.length ? out[i] : 0);
                        MediaSettings.put16(b, 4 * i + 2, i < in.length ? in[i] : 0);
                    }
                    recMain.write(b, b.length);
                } else if (recLayout == 2) {
                    recMain.write(pcmOf(out, n, null), 2 * n);
                    recSecond.write(pcmOf(in, n, null), 2 * n);
                } else {
                    recMain.write(pcmOf(out, n, in), 2 * n);
                }
            } catch (IOException e) {
                // A write error ends the recording without recordingSaved; the files are closed
                // with the sizes written so far.
                engine.logException(2, "recording line " + line, e);
                engine.sendNotification("VREC," + line + ",4,1," + engine.escape(recMain.path) + "," + engine.escape("write failed: " + e.getMessage()) + "," + (recUser ? "USER" : "AUTO"), 254);
                closeQuietly(recMain);
                closeQuietly(recSecond);
                recMain = null;
                recSecond = null;
            }
        }
    }

    /** n samples of a (and b added, clipped) as 16-bit little-endian PCM; missing samples are silence. */
    static byte[] pcmOf(short[] a, int n, short[] b) {
        byte[] p = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            int v = (i < a.length ? a[i] : 0) + (b != null && i < b.length ? b[i] : 0);
            MediaSettings.put16(p, 2 * i, v);
        }
        return p;
    }

    static void closeQuietly(WavWriter w) {
        if (w != null) {
            try {
                w.close();
            } catch (Throwable e) {
            }
        }
    }

    /** A 16-bit PCM WAV file written as the call goes; close() sets its RIFF and data sizes. */
    static class WavWriter {
        final String path;
        final int rate, channels;
        final OutputStream out;
        long bytes = 0;
        boolean closed = false;

        WavWriter(String path, int rate, int channels) throws IOException {
            this.path = path;
            this.rate = rate;
            this.channels = channels;
            // false truncates an existing file of that name.
            out = new BufferedOutputStream(new FileOutputStream(path, false), 16384);
            // The header goes out with size 0 first; close rewrites it with the real sizes.
            out.write(header(rate, channels, 0));
        }

        void write(byte[] b, int len) throws IOException {
            out.write(b, 0, len);
            bytes += len;
        }

        /** Closes the file with its sizes; the bytes of audio written. */
        long close() throws IOException {
            // A second close only returns the count.
            if (!closed) {
                closed = true;
                out.close();
                // The buffered stream is closed first, so all audio is on disk before the header
                // is rewritten at offset 0.
                try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
                    f.seek(0);
                    f.write(header(rate, channels, bytes));
                }
            }
            return bytes;
        }

        /** The 44-byte header of a PCM WAV file (RIFF, fmt, data) with dataBytes of audio. */
        static byte[] header(int rate, int channels, long dataBytes) {
            // Caps the data size so that the RIFF size, 36 + data, fits in 32 bits.
            long data = Math.min(dataBytes, 0xFFFFFFFFL - 36);
            byte[] h = new byte[44];
            System.arraycopy("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, h, 0, 4);
            le32(h, 4, 36 + data);
            System.arraycopy("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, h, 8, 8);
            le32(h, 16, 16);
            h[20] = 1;                      // PCM
            h[22] = (byte) channels;
            le32(h, 24, rate);
            // Byte rate: 8000 Hz mono gives 16000, stereo 32000.
            le32(h, 28, (long) rate * channels * 2);
            h[32] = (byte) (channels * 2);  // block align
            h[34] = 16;                     // bits per sample
            System.arraycopy("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, h, 36, 4);
            le32(h, 40, data);
            return h;
        }

        /**
         * Little-endian, as WAV requires.
         */
        static void le32(byte[] b, int off, long v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
            b[off + 2] = (byte) (v >> 16);
            b[off + 3] = (byte) (v >> 24);
        }
    }

    // ---- SIPREC recording server: the streams of a recording session ----

    /** The line answered a recording session whose line status is not shown (siprec_srs_hide). */
    public boolean srsHidden = false;
    final List<SrsStream> srsStreams = new ArrayList<SrsStream>();

    /**
     * The answer to a recording session's SDP: each audio stream of the offer is received
     * (recvonly, its label kept) on an RTP port of its own in the first of its codecs that we
     * have, and stored in NAME_LABEL.wav in the recording folder (VREC stage 1, type 5 siprec);
     * other m-lines are refused (port 0). null when a stream has no codec of ours or no port or
     * file can be had.
     */
    public synchronized String answerRecordingSession(String offer) {
        // Splits before each m= line: sections[0] is the session part, each other section one
        // m-line with its attributes.
        String[] sections = offer.split("\r?\n(?=m=)");
        String ip = sipHandler.localIp != null && sipHandler.localIp.length() > 0 ? sipHandler.localIp : engine.getLocalIp();
        StringBuilder b = new StringBuilder("v=0\r\no=- " + sessionId + " 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n");
        String base = engine.changeExtension(engine.recordingPath(this, ""), "");
        try {
            for (int i = 1; i < sections.length; i++) {
                // Each section is parsed together with the session part, so a session-level c= and
                // direction apply.
                Sdp o = Sdp.parse(sections[0] + "\r\n" + sections[i]);
                // A section with no audio m-line is refused by writing port 0: "m=video 5000
                // RTP/AVP 96" becomes "m=video 0 RTP/AVP 96".
                if (o.port < 0) {
                    b.append(sections[i].split("\r?\n")[0].replaceFirst("^(m=\\S+) \\d+", "$1 0")).append("\r\n");
                    continue;
                }
                String label = engine.between(sections[i], "a=label:", "\n").trim();
                // Without a=label, the section index (from 1) names the stream and its file.
                label = label.length() > 0 ? label : Integer.toString(i);
                int pt = -1;
                for (int p : o.pts) {
                    if (o.codecOfPt(p) != null && !o.codecOfPt(p).equals(MediaSettings.TELEPHONE_EVENT)) {
                        pt = p;
                        break;
                    }
                }
                DatagramSocket s = pt >= 0 ? openRtpSocket() : null;
                if (s == null) {
                    engine.log(3, "WARNING, recording session stream " + label + " on line " + line + ": " + (pt < 0 ? "no codec of ours" : "no rtp port"));
                    // One failing stream ends the whole session: the streams made so far are
                    // closed and their files saved.
                    stopRecordingSession();
                    return null;
                }
                SrsStream st = new SrsStream(s, o.codecOfPt(pt), pt, base + "_" + label + ".wav");
                srsStreams.add(st);
                // The line's codec field takes the first stream's codec only while it is empty.
                codec = codec.length() > 0 ? codec : st.codec;
                b.append("m=audio ").append(s.getLocalPort()).append(" RTP/AVP ").append(pt).append("\r\na=rtpmap:").append(pt).append(' ')
                        .append(MediaSettings.rtpmapOf(st.codec)).append("\r\na=label:").append(label).append("\r\na=recvonly\r\n");
            }
        } catch (Throwable e) {
            engine.logException(3, "recording session on line " + line, e);
            stopRecordingSession();
            return null;
        }
        // Threads start only once every stream is set up, so a refused session starts none.
        for (SrsStream st : srsStreams) {
            st.start();
            engine.sendNotification("VREC," + line + ",1,5," + engine.escape(st.wav.path) + ",recording,SIPREC", 257);
        }
        return b.toString();
    }

    /** Ends the streams of the recording session: each file is closed and saved (VREC stage 3, and the upload). */
    void stopRecordingSession() {
        List<SrsStream> all;
        // Copied under the monitor and stopped outside it.
        synchronized (this) {
            all = new ArrayList<SrsStream>(srsStreams);
            srsStreams.clear();
        }
        for (SrsStream st : all) {
            // Closing the socket makes run's receive throw SocketException and end the loop; the
            // join waits up to 1 s before the decoder and file go.
            st.socket.close();
            join(st);
            if (st.opus != null) {
                st.opus.release();
            }
            finishRecording(st.wav, "recording session ended", "SIPREC");
        }
    }

    /** One stream of a recording session: its RTP socket, codec and WAV file, and the thread that stores the codec's packets as they come. */
    final class SrsStream extends Thread {
        final DatagramSocket socket;
        final String codec;
        final int pt;
        final OpusCodec opus;
        final WavWriter wav;

        SrsStream(DatagramSocket socket, String codec, int pt, String path) throws IOException {
            super("siprec stream " + line);
            setDaemon(true);
            this.socket = socket;
            this.codec = codec;
            this.pt = pt;
            opus = codec.equals(MediaSettings.OPUS) ? new OpusCodec() : null;
            // The socket is closed before throwing, so the caller only has to drop the stream.
            if (opus != null && !opus.init(engine, false, MediaSettings.OPUS_TYPE)) {
                socket.close();
                throw new IOException("the opus decoder did not open");
            }
            wav = new WavWriter(path, opus != null ? opus.sampleRate : 8000, 1);
        }

        public void run() {
            byte[] buf = new byte[2048], pcm = new byte[48000 / 1000 * 120 * 2];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            while (!socket.isClosed()) {
                try {
                    p.setLength(buf.length);
                    socket.receive(p);
                    // The payload starts after the 12-byte header and 4 bytes per CSRC (the low
                    // nibble of byte 0).
                    int len = p.getLength(), off = 12 + 4 * (buf[0] & 0x0F);
                    // With the X bit set, the extension header and its length in 32-bit words are
                    // skipped.
                    if ((buf[0] & 0x10) != 0 && off + 4 <= len) {
                        off += 4 + 4 * (((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF));
                    }
                    // With the P bit set, the last byte counts the padding bytes.
                    int end = (buf[0] & 0x20) != 0 ? len - (buf[len - 1] & 0xFF) : len;
                    // Packets of other payload types, such as telephone-event, and empty payloads
                    // are not stored.
                    if (len < 12 || (buf[1] & 0x7F) != pt || end <= off) {
                        continue;
                    }
                    // G.711 gives 2 PCM bytes per input byte, so input is capped at half the
                    // buffer (5760 bytes).
                    int n = opus != null ? opus.decode(Arrays.copyOfRange(buf, off, end), end - off, pcm, pcm.length)
                            : MediaSettings.decodeG711(codec.equals(MediaSettings.PCMA), buf, off, Math.min(end - off, pcm.length / 2), pcm);
                    // A negative count from the decoder writes nothing.
                    wav.write(pcm, Math.max(n, 0));
                } catch (SocketException e) {
                    break;
                } catch (Throwable e) {
                    engine.logException(4, "recording session stream on line " + line, e);
                }
            }
        }
    }

    // ---- RTP send ----

    void sendFrame(byte[] frame, byte[] enc, byte[] pkt) {
        int ts = timestamp;
        // The timestamp advances every frame, sent or not, so gaps in time show as gaps in
        // timestamps.
        timestamp += tsStep;
        if (!canSend()) {
            marker = true;      // the timestamp runs on; the next packet starts a talkspurt
            // An event in progress is dropped without its end packets; queued digits wait until
            // sending resumes.
            dtmfEvent = -1;
            return;
        }
        // While an event runs or digits are queued, its packets go out in place of audio.
        if (dtmfEvent >= 0 || !dtmfQueue.isEmpty()) {
            sendDtmfStep(ts, pkt);
            return;
        }
        int n;
        OpusCodec oe = opusEncoder;
        if (oe != null) {
            n = oe.encode(frame, frame.length, enc);
        } else {
            n = MediaSettings.encodeG711(alaw, frame, frame.length, enc);
        }
        if (n <= 0) {
            marker = true;   // nothing to send (DTX): the next packet starts a talkspurt
            return;
        }
        // The marker is cleared only when a packet actually went out.
        if (sendRtp(sendPt, marker, ts, enc, n, pkt)) {
            marker = false;
        }
    }

    boolean sendRtp(int pt, boolean m, int ts, byte[] payload, int n, byte[] pkt) {
        InetAddress a = remoteAddr;
        int port = remotePort;
        DatagramSocket s = socket;
        if (a == null || port <= 0 || s == null || a.isAnyLocalAddress()) {
            return false;
        }
        // Version 2, no padding, no extension, no CSRC.
        pkt[0] = (byte) 0x80;
        pkt[1] = (byte) ((m ? 0x80 : 0) | (pt & 0x7F));
        pkt[2] = (byte) (seq >> 8);
        pkt[3] = (byte) seq;
        // Wraps at 16 bits.
        seq = (seq + 1) & 0xFFFF;
        put32(pkt, 4, ts);
        put32(pkt, 8, ssrc);
        byte[] x = headerExtension();
        int h = 12;
        // The extension is added only when it fits the buffer; otherwise the packet goes without
        // it.
        if (x != null && x.length + n + 12 <= pkt.length) {
            pkt[0] |= 0x10;
            System.arraycopy(x, 0, pkt, 12, x.length);
            h += x.length;
        }
        System.arraycopy(payload, 0, pkt, h, n);
        try {
            if (sipHandler.tunnel) {
                // the tunnel transports: to the tunnel server as a 'g' frame on the call's media connection
                if (!sipHandler.sendTunnelRtp(this, pkt, h + n)) {
                    return false;
                }
            } else {
                s.send(new DatagramPacket(pkt, h + n, a, port));
                // A copy of every sent packet goes to the SIPREC server's port for sent audio.
                if (siprecAddr != null && siprecPortOut > 0) {
                    s.send(new DatagramPacket(pkt, h + n, siprecAddr, siprecPortOut));
                }
            }
            // Counted once, whatever copies went out.
            packetsSent++;
            return true;
        } catch (Throwable e) {
            if (running && engine.logLevel >= 5) {
                engine.log(5, "EVENT, rtp send failed on line " + line + ": " + e);
            }
        }
        return false;
    }

    static void put32(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Queues one RFC 4733 event (0-9, *, #, A-D); false when not possible now. */
    public boolean sendDtmf(char digit) {
        // Only digits with an event code are queued, and only while media runs with
        // telephone-event negotiated.
        if (dtmfEventOf(digit) < 0 || !running || dtmfSendPt < 0) {
            return false;
        }
        dtmfQueue.add(digit);
        return true;
    }

    /** One 20 ms step of the current event (in place of audio), the end packet three times. */
    void sendDtmfStep(int ts, byte[] pkt) {
        boolean first = false;
        if (dtmfEvent < 0) {
            Character d = dtmfQueue.poll();
            if (d == null) {
                return;
            }
            dtmfEvent = dtmfEventOf(d);
            dtmfTs = ts;
            dtmfDuration = 0;
            dtmfEnds = 0;
            first = true;
        }
        // The dtmfDuration setting if within 40-2000 ms, else 100 ms.
        int ms = engine.dtmfDuration >= 40 && engine.dtmfDuration <= 2000 ? engine.dtmfDuration : 100;
        if (dtmfEnds == 0) {
            // Duration is in 8 kHz units, 160 per 20 ms frame; it stops growing once the end
            // packets start.
            dtmfDuration += 8000 * FRAME_MS / 1000;
        }
        // At 100 ms the event ends at 800, on the fifth packet; that end packet then goes out
        // three times with the same duration.
        boolean end = dtmfDuration >= ms * 8;
        // Event, E bit with volume 10, and a 16-bit duration; 2000 ms is 16000, which fits in 16
        // bits.
        byte[] ev = new byte[] { (byte) dtmfEvent, (byte) ((end ? 0x80 : 0) | 10), (byte) (dtmfDuration >> 8), (byte) dtmfDuration };
        // Every packet of an event keeps its starting timestamp; the first one carries the marker.
        sendRtp(dtmfSendPt, first, dtmfTs, ev, 4, pkt);
        if (end && ++dtmfEnds >= 3) {
            dtmfEvent = -1;
            marker = true;
        }
    }

    static int dtmfEventOf(char d) {
        if (d >= '0' && d <= '9') {
            return d - '0';
        }
        if (d == '*') {
            return 10;
        }
        if (d == '#') {
            return 11;
        }
        // 12-15 are A-D, lower case as well.
        if (d >= 'A' && d <= 'D') {
            return 12 + d - 'A';
        }
        if (d >= 'a' && d <= 'd') {
            return 12 + d - 'a';
        }
        return -1;
    }

    // ---- RTP receive ----

    /**
     * One RTP packet for this line, from its own socket (localPort >= 0: symmetric RTP may move
     * the send target to its source) or from a transport such as TlsTransport's tunnel (-1).
     * Packets of other payload types are ignored. True when the packet was taken.
     */
    public boolean receiveRtp(String addr, int port, byte[] data, int len, int localPort, String info, boolean flag) {
        try {
            // Only version 2 with at least the 12-byte header is taken, and only while media runs.
            if (data == null || len < 12 || (data[0] & 0xC0) != 0x80 || !running) {
                return false;
            }
            int pt = data[1] & 0x7F;
            // Masking the marker bit turns RTCP packet types 200-204 into 72-76, so RTCP on the
            // same port is skipped.
            if (pt >= 72 && pt <= 76) {
                return false;   // RTCP
            }
            // Either our payload type or the peer's counts as audio, since the two may differ.
            boolean audio = pt == sendPt || pt == recvPt;
            boolean dtmf = !audio && (pt == dtmfSendPt || pt == dtmfRecvPt);
            if (!audio && !dtmf) {
                ignored++;
                return false;
            }
            DatagramSocket s = socket;
            // A copy of each received audio packet goes to the SIPREC server's port for received
            // audio.
            if (audio && siprecAddr != null && siprecPortIn > 0 && s != null) {
                s.send(new DatagramPacket(data, len, siprecAddr, siprecPortIn));
            }
            int off = 12 + 4 * (data[0] & 0x0F);
            // The header extension is reported, then skipped; the copy stops at len.
            if ((data[0] & 0x10) != 0 && off + 4 <= len) {
                int words = ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
                receiveExtension(((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF), Arrays.copyOfRange(data, off + 4, Math.min(len, off + 4 + 4 * words)));
                off += 4 + 4 * words;
            }
            // With the P bit set, the last byte is the padding length.
            int end = (data[0] & 0x20) != 0 ? len - (data[len - 1] & 0xFF) : len;
            if (end <= off) {
                return false;
            }
            int sq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            // The unsigned 32-bit timestamp is kept in a long.
            long ts = (((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
            int ss = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
            // Only packets from our own socket move the send target; tunnel packets come with -1.
            if (localPort >= 0 && addr != null) {
                checkSource(addr, port);
            }
            byte[] payload = Arrays.copyOfRange(data, off, end);
            synchronized (jitter) {
                long ext = countReceived(ss, sq);
                // Packets behind the play point are too late; telephone-event packets are counted
                // but not buffered.
                if (audio && ext >= nextPlay) {
                    jitter.put(ext, payload);
                } else if (audio) {
                    issues++;   // too late for the jitter buffer
                }
            }
            if (dtmf) {
                receiveDtmf(payload, ts);
            }
            return true;
        } catch (Throwable e) {
            engine.logException(4, "receive rtp", e);
        }
        return false;
    }

    /** Symmetric RTP: RTP from another address than the SDP's becomes the send target (NAT). */
    void checkSource(String addr, int port) throws Exception {
        InetAddress a = remoteAddr;
        // Same address and port, so nothing changes.
        if (port == remotePort && a != null && a.getHostAddress().equals(addr)) {
            return;
        }
        engine.log(4, "EVENT, rtp on line " + line + " comes from " + addr + ":" + port + ", sending there (was "
            + (a == null ? "-" : a.getHostAddress()) + ":" + remotePort + ")");
        remoteAddr = InetAddress.getByName(addr);
        remotePort = port;
    }

    /** Counts a packet (RFC 3550 A.3 style) and gives its extended sequence number; holds the jitter lock. */
    long countReceived(int ss, int sq) {
        // A new SSRC starts fresh counters and an empty jitter buffer; the old source's losses
        // stay in lostEarlier.
        if (!haveSsrc || ss != rxSsrc) {
            if (haveSsrc) {
                lostEarlier += lostNow();
                jitter.clear();
                playing = false;
                nextPlay = Long.MIN_VALUE;
                engine.log(5, "EVENT, rtp source changed on line " + line);
            }
            haveSsrc = true;
            rxSsrc = ss;
            // Starting one cycle up leaves room for packets that arrive ahead of the first one.
            highestExt = sq + 0x10000L;
            baseExt = highestExt;
            rxCount = 0;
        }
        // Picks the cycle closest to the highest: with highest 131071 (sq 65535 + 0x10000), a next
        // sq of 0 gives 65536, more than 0x8000 behind, so it becomes 131072.
        long ext = (highestExt & ~0xFFFFL) | sq;
        if (ext - highestExt > 0x8000) {
            ext -= 0x10000;
        } else if (highestExt - ext > 0x8000) {
            ext += 0x10000;
        }
        if (ext > highestExt) {
            highestExt = ext;
        }
        // An earlier packet arriving late lowers the base, so it counts as received, not lost.
        if (ext < baseExt) {
            baseExt = ext;
        }
        rxCount++;
        packetsReceived++;
        return ext;
    }

    int lostNow() {
        // Expected minus received; duplicates can push this below zero, hence the clamp.
        long l = highestExt - baseExt + 1 - rxCount;
        return l > 0 ? (int) l : 0;
    }

    /** A telephone-event packet: each event (a new timestamp) is reported once as a DTMF notification. */
    void receiveDtmf(byte[] p, long ts) {
        // Repeats of one event (same timestamp) are reported once; payloads under 4 bytes are
        // skipped.
        if (p.length < 4 || (haveDtmfTs && ts == lastDtmfTs)) {
            return;
        }
        haveDtmfTs = true;
        lastDtmfTs = ts;
        int e = p[0] & 0xFF;
        // 0-9, 10 *, 11 #, 12-15 A-D; anything else is only logged.
        String digit = e <= 9 ? String.valueOf((char) ('0' + e)) : e == 10 ? "*" : e == 11 ? "#" : e <= 15 ? String.valueOf((char) ('A' + e - 12)) : "";
        if (digit.length() < 1) {
            engine.log(5, "EVENT, telephone-event " + e + " ignored on line " + line);
            return;
        }
        engine.log(4, "EVENT, dtmf received on line " + line + ": " + digit);
        engine.sendNotification("DTMF," + line + "," + digit, 330);
    }

    // ---- playback ----

    /** Exactly one frame (playFrameBytes) of received audio: decoded frames, silence while the buffer fills. */
    byte[] receiveTick(byte[] pcm) {
        // At most 8 pulls per tick; an Opus packet longer than 20 ms leaves its rest in rxFifo for
        // later ticks.
        for (int guard = 0; rxHave < playFrameBytes && guard < 8; guard++) {
            int n = pullFrame(pcm);
            // When nothing is decoded, silence fills exactly the missing part of the frame.
            if (n <= 0) {
                n = playFrameBytes - rxHave;
                Arrays.fill(pcm, 0, n, (byte) 0);
            }
            // Audio beyond rxFifo's capacity is dropped.
            n = Math.min(n, rxFifo.length - rxHave);
            System.arraycopy(pcm, 0, rxFifo, rxHave, n);
            rxHave += n;
        }
        byte[] out = new byte[playFrameBytes];
        int n = Math.min(rxHave, playFrameBytes);
        System.arraycopy(rxFifo, 0, out, 0, n);
        // The remainder moves to the front.
        System.arraycopy(rxFifo, n, rxFifo, 0, rxHave - n);
        rxHave -= n;
        return out;
    }

    /** Writes one frame to the playback line at the speaker volume (read from the settings each frame). */
    void play(byte[] pcm) {
        SourceDataLine l = playback;
        if (l == null) {
            return;
        }
        int v = MediaSettings.volume(engine, 1);
        // The line's gain changes only when the volume setting does; applyGain returns what the
        // line could not take, and that is applied to the samples.
        if (v != outVolume) {
            outVolume = v;
            outGain = MediaSettings.applyGain(l, MediaSettings.gainOf(v));
        }
        MediaSettings.scale(pcm, pcm.length, outGain);
        l.write(pcm, 0, pcm.length);
    }

    void keepHeard(short[] s) {
        synchronized (heard) {
            for (short v : s) {
                heard[heardPos] = v;
                // Ring write; heardCount stops at the buffer length.
                heardPos = (heardPos + 1) % heard.length;
            }
            heardCount = Math.min(heard.length, heardCount + s.length);
        }
    }

    /** The PCM of injectAudio waiting for the outgoing audio is added into the frame. */
    void takeInjected(byte[] frame) {
        synchronized (injectLock) {
            if (injectedLen == 0) {
                return;
            }
            // injected is at captureRate like the frame, so sample i lines up; at most one frame's
            // samples are taken.
            int n = Math.min(injectedLen, frame.length / 2);
            for (int i = 0; i < n; i++) {
                MediaSettings.put16(frame, 2 * i, MediaSettings.get16(frame, 2 * i) + injected[i]);
            }
            System.arraycopy(injected, n, injected, 0, injectedLen - n);
            injectedLen -= n;
            // Wakes injectAudio if it is waiting for the queue to drain.
            injectLock.notifyAll();
        }
    }

    /** The next frame from the jitter buffer decoded into pcm (a lost one concealed); 0 while buffering. */
    int pullFrame(byte[] pcm) {
        byte[] p;
        synchronized (jitter) {
            if (!playing) {
                // Playback starts once depth frames are buffered, at the lowest sequence number.
                if (jitter.size() < depth) {
                    return 0;
                }
                playing = true;
                nextPlay = jitter.firstKey();
            }
            // If more than 4 * depth frames are buffered, or the oldest is more than 4 * depth
            // ahead of the play point, the oldest are dropped down to depth and play moves to the
            // oldest kept: with depth 3, beyond 12 it drops to the newest 3.
            if (jitter.size() > depth * 4 || (!jitter.isEmpty() && jitter.firstKey() - nextPlay > depth * 4)) {
                while (jitter.size() > depth) {
                    jitter.pollFirstEntry();
                    issues++;   // dropped: the buffer ran too full
                }
                nextPlay = jitter.firstKey();
            }
            // Keys are extended sequence numbers, one frame per packet; a missing one with others
            // buffered is concealed and the play point moves on.
            p = jitter.remove(nextPlay);
            if (p == null && jitter.isEmpty()) {
                playing = false;   // underrun: fill up again
                return 0;
            }
            nextPlay++;
        }
        return decode(p, pcm);
    }

    /** Decodes one payload (null: a lost frame) into 16-bit PCM; returns the byte count. */
    int decode(byte[] p, byte[] pcm) {
        OpusCodec od = opusDecoder;
        int n = 0;
        if (od != null) {
            // A lost Opus frame is concealed as one playback frame; a lost G.711 frame becomes
            // silence below.
            n = p == null ? od.decodeWithFec(null, 0, pcm, 0, playFrameBytes) : od.decode(p, p.length, pcm, pcm.length);
        } else if (p != null) {
            // G.711 gives 2 PCM bytes per payload byte, so input is capped at half the buffer.
            n = MediaSettings.decodeG711(alaw, p, 0, Math.min(p.length, pcm.length / 2), pcm);
        }
        if (n <= 0) {
            n = playFrameBytes;
            Arrays.fill(pcm, 0, n, (byte) 0);
        }
        return n;
    }

    // ---- in-call control: mute, hold, conference, injected audio, received audio ----

    /**
     * Mutes or unmutes a direction: 0 both, 1 outgoing (the microphone: silence frames are sent
     * at the same pace), 2 incoming (nothing is played); any other value both.
     */
    public void setMute(boolean mute, int direction) {
        // Values other than 1 and 2 set both.
        if (direction != 2) {
            muteOut = mute;
        }
        if (direction != 1) {
            muteIn = mute;
        }
        engine.log(4, "EVENT, line " + line + " mute " + (mute ? "on" : "off") + (direction == 1 ? " (outgoing)" : direction == 2 ? " (incoming)" : ""));
    }

    /** The STATUS mute field: 0 not muted, 2 incoming (playback) muted, 3 outgoing (record) muted, 4 both. */
    public int muteState() {
        return muteIn && muteOut ? 4 : muteIn ? 2 : muteOut ? 3 : 0;
    }

    /**
     * Local hold: our offers say sendonly (inactive while the peer also holds) and nothing is
     * sent or played; unhold asks for sendrecv again. The caller sends the re-INVITE (createOffer).
     */
    public void setLocalHold(boolean hold) {
        localHold = hold;
        // Unhold returns to sendrecv; holding while held by the peer gives inactive.
        direction = hold ? (remoteHold ? "inactive" : "sendonly") : "sendrecv";
        engine.log(4, "EVENT, line " + line + (hold ? " on hold" : " off hold"));
    }

    public boolean isLocalHold() {
        return localHold;
    }

    /** The peer's last SDP holds us: sendonly or inactive, or c=0.0.0.0. */
    public boolean isRemoteHold() {
        return remoteHold;
    }

    /** The STATUS hold field: 0 not held, 2 we hold (sendonly), 3 the peer holds us (recvonly), 4 both. */
    public int holdState() {
        return localHold && remoteHold ? 4 : localHold ? 2 : remoteHold ? 3 : 0;
    }

    static boolean sends(String dir) {
        return dir.equals("sendrecv") || dir.equals("sendonly");
    }

    static boolean receives(String dir) {
        return dir.equals("sendrecv") || dir.equals("recvonly");
    }

    static String directionOf(boolean send, boolean receive) {
        return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
    }

    /** We send audio now: not on hold, our SDP and the peer's allow it, and the peer gave an address. */
    boolean canSend() {
        return !localHold && sends(localDirection) && receives(remoteDirection) && !remoteNull;
    }

    /** We play what arrives now: not on hold, and our SDP and the peer's allow it. */
    boolean canPlay() {
        return !localHold && receives(localDirection) && sends(remoteDirection);
    }

    /** RFC 4733 telephone-event was negotiated and media runs, so sendDtmf can send. */
    public boolean canSendRfc4733() {
        return dtmfSendPt >= 0 && running;
    }

    /** Puts the lines into the conference (on) or takes them out (off): MediaSettings.setConference. */
    public static void setConference(boolean on, Endpoint... lines) {
        for (Endpoint ep : lines) {
            if (ep != null) {
                // All lines share one MediaSettings (see the constructor), so the first non-null
                // line's mixer handles the whole list.
                ep.mediaConfig.setConference(on, lines);
                return;
            }
        }
    }

    public boolean inConference() {
        return mediaConfig.inConference(this);
    }

    /**
     * Queues len bytes of 16-bit little-endian mono PCM at rate to join the outgoing audio
     * (resampled to the codec's rate). With wait, blocks while more than half a second is queued
     * (a stream's pace); without, refuses beyond 30 s queued. False when media does not run.
     */
    public boolean injectAudio(byte[] pcm, int len, int rate, boolean wait) {
        if (!streaming || pcm == null || len < 2) {
            return false;
        }
        int r = captureRate;
        // Resampled before taking the lock; a missing rate is taken as 8000.
        short[] s = MediaSettings.resample(MediaSettings.samples(pcm, Math.min(len, pcm.length)), rate > 0 ? rate : 8000, r);
        synchronized (injectLock) {
            try {
                // Half a second at captureRate, 4000 samples at 8000 Hz; it wakes every 100 ms to
                // see whether media stopped.
                while (wait && injectedLen > r / 2 && streaming) {
                    injectLock.wait(100);
                }
            } catch (InterruptedException e) {
                return false;
            }
            if (!streaming) {
                return false;
            }
            // 30 s at captureRate is 240000 samples at 8000 Hz; past that the whole chunk is
            // refused.
            if (injectedLen + s.length > r * 30) {
                engine.log(3, "WARNING, line " + line + ": more than 30 s of sound queued, " + s.length + " samples dropped");
                return false;
            }
            if (injectedLen + s.length > injected.length) {
                // Doubling keeps the cost of appends low over many calls.
                injected = Arrays.copyOf(injected, Math.max(injectedLen + s.length, injected.length * 2));
            }
            System.arraycopy(s, 0, injected, injectedLen, s.length);
            injectedLen += s.length;
        }
        return true;
    }

    /** The last second (or less) of received, decoded audio: 16-bit little-endian mono PCM at 8 kHz; null before any RTP came. */
    public byte[] receivedAudio() {
        synchronized (heard) {
            if (packetsReceived == 0 || heardCount == 0) {
                return null;
            }
            byte[] b = new byte[heardCount * 2];
            // The oldest sample: heardPos 100 with a full ring of 8000 starts at 100.
            int start = (heardPos - heardCount + heard.length) % heard.length;
            for (int i = 0; i < heardCount; i++) {
                MediaSettings.put16(b, 2 * i, heard[(start + i) % heard.length]);
            }
            return b;
        }
    }

    /** Reopens capture and playback (a new audio device) while media runs. */
    public synchronized void restartAudio() {
        // Acts only while media and streams run; a failed restart leaves media running without
        // audio streams.
        if (running && streaming) {
            stopStreams();
            if (!startStreams()) {
                engine.log(2, "ERROR, line " + line + ": audio did not restart");
            }
        }
    }

    /** The lines an API line number names: -2 every line with a call, else that line (<= 0 the current one) when it exists. */
    static List<Endpoint> linesOf(SipHandler sip, int line) {
        List<Endpoint> l = new ArrayList<Endpoint>();
        if (sip == null) {
            return l;
        }
        if (line == -2) {
            for (Endpoint ep : sip.lines) {
                // States 1-4: calling, ringing, incoming, connected.
                if (ep != null && ep.callState >= 1 && ep.callState <= 4) {
                    l.add(ep);
                }
            }
        } else if (sip.endpoint(line) != null) {
            l.add(sip.endpoint(line));
        }
        return l;
    }

    // ---- RTP statistics, VAD, RTP header extensions, ED-137 PTT ----

    /** Mean |sample| of a 20 ms frame (16-bit PCM) from which it counts as voice. */
    static final int VAD_THRESHOLD = 300;
    /** Frames (300 ms) that speech is held after the level falls below the threshold. */
    static final int VAD_HANGOVER = 15;
    /** ED-137B RTP header extension profile (PTT type, SQU, PTT-id, SCT, VF in its first word). */
    static final int ED137_PROFILE = 0x0167;
    /** RFC 8285 one-byte header extension profile. */
    static final int ONE_BYTE_PROFILE = 0xBEDE;
    /** The statistics of the last call that ended (API_RTPStat without a call). */
    static volatile String lastStat = "-1,0,0,0,0";
    /** RFC 8285 elements (id 1-14 to data) set through the API for every line, and for this line. */
    static final Map<Integer, byte[]> allLinesExt = new java.util.concurrent.ConcurrentHashMap<Integer, byte[]>();
    final Map<Integer, byte[]> lineExt = new java.util.concurrent.ConcurrentHashMap<Integer, byte[]>();
    /** ED-137 PTT type set through the API (0 off, 1-4 on); -1: as the ed137 setting says. */
    volatile int pttType = -1;
    /**
     * Raised under the jitter lock for late and dropped frames.
     */
    volatile int issues = 0;
    int statFrames = 0, vadFrames = 0;
    String lastRxExt = "";
    final Vad vadLocal = new Vad(), vadRemote = new Vad();

    /** Voice activity of one direction: frame level (mean |sample|) against a threshold, with hangover. */
    static final class Vad {
        volatile boolean valid, speaking;
        volatile long avg, max;
        int hang;

        /** One frame; true when speaking changed. */
        synchronized boolean frame(byte[] pcm, boolean have) {
            if (!have) {
                return false;
            }
            long sum = 0;
            int n = pcm.length / 2;
            for (int i = 0; i < n; i++) {
                sum += Math.abs(MediaSettings.get16(pcm, 2 * i));
            }
            long level = n > 0 ? sum / n : 0;
            // Moving average with weight 1/8: avg 800 and a silent frame give 700.
            avg = valid ? avg + (level - avg) / 8 : level;
            // max is the highest frame level seen since this Vad was made.
            max = Math.max(max, level);
            valid = true;
            boolean was = speaking;
            // A frame at or above 300 restarts the 15-frame hangover; speaking ends only once it
            // has run out.
            if (level >= VAD_THRESHOLD) {
                hang = VAD_HANGOVER;
                speaking = true;
            } else if (hang > 0) {
                hang--;
            } else {
                speaking = false;
            }
            return was != speaking;
        }

        String text(String side) {
            return side + "_vad: " + valid + " " + side + "_avg: " + avg + " " + side + "_max: " + max + " " + side + "_speaking: " + speaking;
        }
    }

    /**
     * Per 20 ms frame: VAD of what is sent and what is received; a VAD notification on each change
     * and every vadstat_ival ms (1 s when unset) while vadstat asks; RTPSTAT every rtpstat seconds.
     */
    void statTick(byte[] sent, byte[] received) {
        // The non-short-circuit | measures both directions every frame; the remote side counts
        // only after a packet came.
        boolean changed = vadLocal.frame(sent, true) | vadRemote.frame(received, packetsReceived > 0);
        if (engine.vadStat > 0) {
            long every = engine.vadStatInterval > 0 ? engine.vadStatInterval : 1000;
            // With 1000 ms, every 50 frames, and at once on a change.
            if (changed || ++vadFrames * FRAME_MS >= every) {
                vadFrames = 0;
                engine.sendNotification("VAD," + vadText(), 340);
            }
        }
        // With rtpstat 5, every 250 frames.
        if (engine.rtpStat > 0 && ++statFrames * FRAME_MS >= engine.rtpStat * 1000L) {
            statFrames = 0;
            engine.sendNotification("RTPSTAT," + rtpStatText(), 341);
        }
    }

    /** The VAD text of API_VAD and the VAD notification. */
    public String vadText() {
        return "line: " + line + " " + vadLocal.text("local") + " " + vadRemote.text("remote");
    }

    /** quality (-1 unknown, 0 nothing received, 1-5 by loss), sent, received, issues (late or dropped), lost. */
    public String rtpStatText() {
        int sent = packetsSent, rec = packetsReceived, lost = rtpPacketsLost();
        int pc = rtpLossPercent();
        // 2% loss gives quality 4; before media runs, -1.
        int q = status != MEDIA_RUNNING && status != MEDIA_ENDED ? -1 : rec == 0 ? 0 : pc < 1 ? 5 : pc < 3 ? 4 : pc < 5 ? 3 : pc < 10 ? 2 : 1;
        return q + "," + sent + "," + rec + "," + issues + "," + lost;
    }

    public int rtpLossPercent() {
        long lost = rtpPacketsLost(), all = lost + packetsReceived;
        // 3 lost and 97 received give 3%.
        return all > 0 ? (int) (lost * 100 / all) : 0;
    }

    /**
     * Sets (data of 1-16 bytes) or removes (null or empty) the RFC 8285 one-byte element id
     * (1-14) of this line, or of every line (all). False for an id or length out of range.
     */
    public boolean setHeaderExtension(int id, byte[] data, boolean all) {
        return putExtension(all ? allLinesExt : lineExt, id, data);
    }

    static boolean putExtension(Map<Integer, byte[]> m, int id, byte[] data) {
        // One-byte elements allow ids 1-14 and 1-16 bytes, since the length is stored as len - 1
        // in four bits.
        if (id < 1 || id > 14 || (data != null && data.length > 16)) {
            return false;
        }
        if (data == null || data.length == 0) {
            m.remove(id);
        } else {
            m.put(id, data);
        }
        return true;
    }

    /** PTT through the ED-137 header extension: type 0 off, 1 on, 2 coupling, 3 priority, 4 emergency. */
    public void setPtt(int type) {
        // Out-of-range types mean plain on (1).
        pttType = type < 0 || type > 4 ? 1 : type;
    }

    /**
     * The header extension our RTP carries (profile, length, data), null for none: ED-137 (when
     * the ed137 setting or the API turned PTT on; PTT type, PTT-id pttid), else the RFC 8285
     * elements set through the API, else the rtpextraheader setting (rtpextraheader_profile, one-byte by default).
     */
    byte[] headerExtension() {
        int ptt = pttType;
        // ED-137 comes first and replaces any other extension.
        if (ptt >= 0 || engine.ed137 > 0) {
            int type = ptt >= 0 ? ptt : engine.defPtt > 0 && engine.defPtt <= 4 ? engine.defPtt : 0;
            byte[] b = new byte[4];
            // Type in bits 31-29, PTT-id in bits 27-22: type 1 with id 5 gives 0x21400000.
            put32(b, 0, (type & 7) << 29 | (engine.pttId & 0x3F) << 22);
            return wrapExtension(ED137_PROFILE, b);
        }
        if (!allLinesExt.isEmpty() || !lineExt.isEmpty()) {
            Map<Integer, byte[]> m = new TreeMap<Integer, byte[]>(allLinesExt);
            // This line's elements replace all-lines elements with the same id; the TreeMap keeps
            // ids ascending.
            m.putAll(lineExt);
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> e : m.entrySet()) {
                // Header byte id << 4 | (len - 1): id 1 with 2 bytes gives 0x11.
                o.write(e.getKey() << 4 | (e.getValue().length - 1));
                o.write(e.getValue(), 0, e.getValue().length);
            }
            return wrapExtension(ONE_BYTE_PROFILE, o.toByteArray());
        }
        byte[] x = engine.rtpExtraHeader;
        if (x != null && x.length > 0) {
            return wrapExtension(engine.rtpExtraHeaderProfile > 0 ? engine.rtpExtraHeaderProfile & 0xFFFF : ONE_BYTE_PROFILE, x);
        }
        return null;
    }

    static byte[] wrapExtension(int profile, byte[] data) {
        // Length in 32-bit words, zero padded: 5 bytes give 2 words, 12 bytes in all.
        int words = (data.length + 3) / 4;
        byte[] b = new byte[4 + 4 * words];
        b[0] = (byte) (profile >> 8);
        b[1] = (byte) profile;
        b[2] = (byte) (words >> 8);
        b[3] = (byte) words;
        System.arraycopy(data, 0, b, 4, data.length);
        return b;
    }

    /**
     * A received header extension, reported when it differs from the last one: ED-137 as
     * RTPT (line, type, SQU, id, SCT, VF, hex), others as RTPE (line, profile, hex) while
     * rtpextraheadernotify is set.
     */
    void receiveExtension(int profile, byte[] data) {
        String hex = hex(data);
        String key = profile + ":" + hex;
        // An unchanged extension is reported only once.
        if (key.equals(lastRxExt)) {
            return;
        }
        lastRxExt = key;
        if (profile == ED137_PROFILE && data.length >= 4) {
            int w = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            // Fields of the first word: type bits 31-29, SQU 28, PTT-id 27-22, SCT 19, VF 16.
            engine.sendNotification("RTPT," + line + "," + (w >>> 29) + "," + ((w >> 28) & 1) + "," + ((w >> 22) & 0x3F) + ","
                    + ((w >> 19) & 1) + "," + ((w >> 16) & 1) + "," + hex, 342);
        } else if (engine.rtpExtraHeaderNotify > 0) {
            engine.sendNotification("RTPE," + line + "," + profile + "," + hex, 343);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) {
            s.append(String.format("%02x", v & 0xFF));
        }
        return s.toString();
    }

    // ---- queries ----

    /** The codec in use ("PCMU", "PCMA", "opus"), "" before negotiation. */
    public String codecName() {
        return codec;
    }

    public int rtpPacketsSent() {
        return packetsSent;
    }

    public int rtpPacketsReceived() {
        return packetsReceived;
    }

    public int rtpPacketsLost() {
        // Read under the jitter lock, which guards the counters receiveRtp changes.
        synchronized (jitter) {
            return lostEarlier + (haveSsrc ? lostNow() : 0);
        }
    }

    /** Where the video player would listen (local address:videoPort), "" without video. */
    public String playAddress() {
        if (videoPort <= 0) {
            return "";
        }
        String ip = sipHandler.localIp == null || sipHandler.localIp.length() < 1 ? engine.getLocalIp() : sipHandler.localIp;
        return engine.formatAddress(ip, videoPort);
    }

    /** Where a video sender would send (the peer's address:video port), "" without video. */
    public String recordAddress() {
        InetAddress a = remoteAddr;
        if (a == null || remoteVideoPort <= 0) {
            return "";
        }
        return engine.formatAddress(a.getHostAddress(), remoteVideoPort);
    }

    /** Stops the video receive thread (nothing runs one yet). */
    public void stopVideoReceive() {
        Thread t = videoReceiver;
        if (t != null) {
            t.interrupt();
        }
    }
}
