package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Push notification settings (against the push gateway stand-in stubs/PushGateway.java) and RTP
 * statistics, VAD, RTP header extensions, ED-137 PTT (during a call with sipp whose media goes to
 * an RtpPeer), through SipStackHandle. The microphone is the stand-in sound
 * device looping 1 s of a 440 Hz tone and 1 s of silence.
 */
public class PushRtpTest {
    private TestPhone phone;
    private SippPeer sipp;
    private RtpPeer rtp;
    private Process gateway;

    @BeforeClass
    public static void microphone() throws Exception {
        // Writes a 2 s mono 16-bit PCM WAV at 8000 Hz: 44 header bytes plus 2 × 16000 data bytes.
        File dir = Files.createTempDirectory("pushrtpsound").toFile();
        File mic = new File(dir, "mic-talk-pause.wav");
        int n = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8 bytes: 36 + 32000.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + 2 * n).put("WAVE".getBytes("US-ASCII"));
        // The fmt chunk is 16 bytes: PCM (1), mono (1), 8000 Hz, 16000 bytes/s = 8000 × 2, block
        // align 2, 16 bits.
        b.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                .putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes("US-ASCII")).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // The first 8000 samples (1 s) are a 440 Hz sine of amplitude 12000 and the last 8000
            // are silence, so the looping microphone alternates talk and pause.
            b.putShort((short) (i < 8000 ? Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)) : 0));
        }
        Files.write(mic.toPath(), b.array());
        // The sound device reads its input from this file and writes its output to speaker.wav.
        System.setProperty("quarivia.sound.in", mic.getAbsolutePath());
        System.setProperty("quarivia.sound.out", new File(dir, "speaker.wav").getAbsolutePath());
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        // allLinesExt is static; it is cleared so this call's extensions do not reach the next
        // stack.
        Endpoint.allLinesExt.clear();
        if (phone != null) {
            phone.stop();
        }
        if (sipp != null) {
            sipp.stop();
        }
        if (rtp != null) {
            rtp.close();
        }
        if (gateway != null) {
            gateway.destroy();
        }
    }

    // ------------------------------------------------------------------ push notification settings

    /** Starts the push gateway stand-in on port and waits until it listens; its log file. */
    private File startGateway(int port) throws Exception {
        File log = File.createTempFile("pushgateway", ".log");
        // The gateway runs as a single-file source program under this JVM's own java binary.
        gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/PushGateway.java",
                Integer.toString(port), log.getPath()).inheritIO().start();
        // The gateway is ready once a TCP connect succeeds; the wait gives up after 20 s.
        assertTrue("the gateway stand-in did not start", TestPhone.await(20, null, () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
        return log;
    }

    @Test
    public void pushRegistrationReachesTheGateway() throws Exception {
        int port = SippPeer.freeMediaPort();
        File log = startGateway(port);
        phone = TestPhone.start(SippPeer.freeMediaPort());
        SipStackHandle sdk = phone.sdk;
        assertEquals(0, sdk.getPushNotifications());
        assertTrue(sdk.setPushNotifications(1, "token-4711", "org.example.phone;", "127.0.0.1:" + port));
        assertTrue("nothing registered with the gateway" + phone.why(),
                phone.await(10, () -> sdk.getPushNotificationsEx(true) == 13));
        String line = TestSupport.read(log);
        // One /register line only. The package name is logged without the trailing ';' given
        // above.
        assertTrue(line, line.matches("/register clientid=token-4711 packagename=org\\.example\\.phone user=sip:1001@\\S+ address=\\S+:\\d+ mode=3\n"));
        assertEquals(2, sdk.getPushNotifications());
        assertTrue(phone.notes.toString(), phone.notes.toString().contains("EVENT,push registered with gateway 127.0.0.1:" + port));
        assertEquals("127.0.0.1:" + port, sdk.getParameter("fcmgateway"));
        // off again: the state falls to 0
        assertTrue(sdk.setPushNotifications(0, "", "", ""));
        assertEquals(0, sdk.getPushNotifications());
    }

    /** Push set before the start registers once the engine runs; a new client id while on registers again. */
    @Test
    public void pushSetBeforeStartRegistersAndANewClientIdAgain() throws Exception {
        int port = SippPeer.freeMediaPort();
        File log = startGateway(port);
        phone = TestPhone.start(SippPeer.freeMediaPort(), "pushnotifications", "3", "fcmgateway", "127.0.0.1:" + port,
                "fcmclientid", "token-4711", "packagename", "org.example.phone");
        assertTrue("nothing registered at the start" + phone.why(), phone.await(10, () -> phone.sdk.getPushNotificationsEx(true) == 13));
        assertTrue(phone.sdk.setPushNotifications(3, "token-4712", "", ""));
        // Two "EVENT,push registered" occurrences split the notes into 3 parts, since text follows
        // the last one.
        assertTrue(phone.why(), phone.await(10, () -> phone.notes.toString().split("EVENT,push registered").length == 3));
        String sent = TestSupport.read(log);
        // Both registrations appear in order: the start's client id first, then the new one.
        assertTrue(sent, sent.matches("/register clientid=token-4711 .*\n/register clientid=token-4712 .*\n"));
    }

    // ------------------------------------------------------------------ RTP statistics and extensions

    /** The local_speaking / remote_speaking values seen in API_VAD every 50 ms for ms. */
    private List<String> vad(int line, long ms) throws InterruptedException {
        // Each sample is "L" or "l" for local speaking or not, and "R" or "r" for remote; the VAD
        // text is parsed after prefixing "VAD,".
        List<String> seen = new ArrayList<String>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            SIPNotification.VAD v = (SIPNotification.VAD) phone.sdk.parseNotification("VAD," + phone.sdk.getVadById(line));
            seen.add((v.getLocalSpeaking() ? "L" : "l") + (v.getRemoteSpeaking() ? "R" : "r"));
            phone.pause(50);
        }
        return seen;
    }

    @Test
    public void rtpStatVadAndHeaderExtensionsDuringACall() throws Exception {
        rtp = new RtpPeer();
        // -m 1 makes sipp end after one call.
        sipp = SippPeer.launch("uas_rtp.xml", "u1", 0, null, "-m", "1");
        phone = TestPhone.start(sipp.port, "rtpstat", "1", "vadstat", "1", "rtpextraheadernotify", "1");
        phone.sipp = sipp;
        SipStackHandle sdk = phone.sdk;
        int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        rtp.sendTone(440);
        // 1.5 s gives packets both ways before the statistics are read.
        phone.pause(1500);

        // statistics: packets both ways, parsed as SIPNotification.RTPStat
        SIPNotification.RTPStat st = (SIPNotification.RTPStat) sdk.parseNotification("RTPSTAT," + sdk.getRtpStat(line));
        // At least 40 packets each way, quality at least 4 and no loss; the raw stat text is the
        // failure message.
        assertTrue(sdk.getRtpStat(line), st.getSent() >= 40 && st.getRec() >= 40 && st.getQuality() >= 4 && st.getLoss() == 0);
        assertFalse("no periodic RTPSTAT" + phone.why(), phone.fields("RTPSTAT", 0).isEmpty());

        // VAD: the microphone talks and pauses; the peer talks, then falls silent
        List<String> seen = vad(line, 2500);
        // Within 2.5 s the microphone covers both its tone and its silence while the peer still
        // talks, so both LR and lR must appear.
        assertTrue(seen.toString(), seen.contains("LR") && seen.contains("lR"));
        rtp.sendTone(0);
        // 800 ms for the remote side to fall silent before sampling again.
        phone.pause(800);
        seen = vad(line, 2500);
        assertTrue(seen.toString(), !seen.contains("LR") && !seen.contains("lR") && seen.contains("Lr") && seen.contains("lr"));
        assertTrue(sdk.getVadById(line), sdk.getVadById(line).matches("line: " + line + " local_vad: true local_avg: \\d+ local_max: \\d+ local_speaking: \\w+ remote_vad: true .*"));
        assertFalse("no VAD notification" + phone.why(), phone.fields("VAD", 0).isEmpty());

        // an RFC 8285 one-byte element set by the API is on the wire
        assertTrue(sdk.rtpHeaderExtension(5, line, 0xAB));
        // The first 300 ms let the element reach the stream; only packets after t are checked, at
        // least 10 in the next 300 ms.
        phone.pause(300);
        long t = System.currentTimeMillis();
        phone.pause(300);
        List<RtpPeer.Packet> got = rtp.since(t);
        assertTrue(got.size() >= 10);
        for (RtpPeer.Packet p : got) {
            assertEquals("be de 00 01 50 ab 00 00", hex(p.ext));
        }
        // ED-137 PTT (type 1, PTT-id 0) replaces it while on
        assertTrue(sdk.ed137Ptt(1, line, 1));
        phone.pause(300);
        long t2 = System.currentTimeMillis();
        phone.pause(300);
        assertEquals("01 67 00 01 20 00 00 00", hex(rtp.since(t2).get(0).ext));
        // received: ED-137 (type 3 priority, SQU, PTT-id 5) as RTPT, another profile as RTPE
        rtp.sendExt = new byte[] {0x01, 0x67, 0, 1, 0x71, 0x40, 0, 0};
        assertTrue("no RTPT" + phone.why(), phone.await(3, () -> !phone.fields("RTPT", 0).isEmpty()));
        String[] rtpt = phone.fields("RTPT", 0).get(0);
        SIPNotification.RTPT ptt = (SIPNotification.RTPT) sdk.parseNotification(String.join(",", Arrays.copyOfRange(rtpt, 1, rtpt.length)));
        assertEquals(String.join(",", rtpt), "3 true 5", ptt.getType() + " " + ptt.getSQU() + " " + ptt.getID());
        // Profile 0xBEDE is not ED-137, so it is reported as RTPE.
        rtp.sendExt = new byte[] {(byte) 0xbe, (byte) 0xde, 0, 1, 0x50, (byte) 0xcd, 0, 0};
        assertTrue("no RTPE" + phone.why(), phone.await(3, () -> phone.fields("RTPE", 0).size() == 1));
        // Fields 3 and 4 hold the profile in decimal (0xBEDE = 48862) and the extension words in
        // hex.
        assertEquals("48862,50cd0000", String.join(",", Arrays.copyOfRange(phone.fields("RTPE", 0).get(0), 3, 5)));

        assertTrue(sdk.hangupById(line));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
        assertTrue(phone.await(5, () -> phone.statusLine("Call Finished", null, 0) > 0));
        // the end of the call: a last RTPSTAT with the totals, and STATUS carries the counters
        List<String[]> stats = phone.fields("RTPSTAT", 0);
        String[] last = stats.get(stats.size() - 1);
        // After hangup getRtpStat still answers and equals the last RTPSTAT from field 2 on, which
        // holds the totals.
        assertEquals(sdk.getRtpStat(line), String.join(",", java.util.Arrays.copyOfRange(last, 2, last.length)));
        for (String[] f : phone.fields("STATUS", 0)) {
            if (f[3].equals("Call Finished")) {
                // Fields 17 and 18 of the Call Finished STATUS repeat fields 3 and 4 of the last
                // RTPSTAT.
                assertEquals(last[3] + "," + last[4], f[17] + "," + f[18]);
            }
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // null gives "". The & 0xFF keeps negative bytes to two digits: (byte) 0xAB gives "ab",
        // not "ffffffab".
        for (int i = 0; b != null && i < b.length; i++) {
            s.append(i > 0 ? " " : "").append(String.format("%02x", b[i] & 0xFF));
        }
        return s.toString();
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void rtpStatFieldsAndExtraHeaderHex() {
        SipStackHandle h = new SipStackHandle();
        assertTrue(h.initStack());
        SIPNotification.RTPStat s = (SIPNotification.RTPStat) h.parseNotification("RTPSTAT,4,100,98,3,2");
        assertEquals("4 100 98 3 2", s.getQuality() + " " + s.getSent() + " " + s.getRec() + " " + s.getIssues() + " " + s.getLoss());
        // A 0x prefix, colon, space and dash separators and either case are accepted: "0x10:AB
        // 00-ff" gives 10 ab 00 ff. Text that is not hex gives null.
        assertEquals("10ab00ff", Endpoint.hex(h.quariVia.common.parseRtpExtraHeader("0x10:AB 00-ff")));
        assertNull(h.quariVia.common.parseRtpExtraHeader("xyz"));
    }

    @Test
    public void siprecSendsBothDirectionsToTheRecordingServer() throws Exception {
        // siprec_src 1 is what the loader leaves without a licence level (values above 1 are gated)
        rtp = new RtpPeer();
        try (RtpPeer sent = new RtpPeer(); RtpPeer received = new RtpPeer()) {
            // The recording scenario gets the two peers' ports as p1 and p2, so the sent and the
            // received stream each reach their own peer.
            SippPeer srs = SippPeer.launch("uas_srs.xml", "u1", 0, null, "-m", "1", "-key", "p1", Integer.toString(sent.port),
                    "-key", "p2", Integer.toString(received.port));
            try {
                sipp = SippPeer.launch("uas_rtp.xml", "u1", 0, null, "-m", "1");
                phone = TestPhone.start(sipp.port, "siprec_src", "1", "siprec_srs_uri", "srs@127.0.0.1:" + srs.port);
                int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
                rtp.sendTone(440);
                assertTrue("no SRS notification" + phone.why(), phone.await(5, () -> !phone.fields("SRS", 0).isEmpty()));
                String[] f = phone.fields("SRS", 0).get(0);
                assertEquals(Integer.toString(line), f[2]);
                assertEquals(phone.sdk.lineToCallId(line), f[4]);
                phone.pause(1000);
                // After 1 s each peer must hold at least 20 packets.
                assertTrue(sent.since(0).size() >= 20 && received.since(0).size() >= 20);
                assertTrue(phone.sdk.hangupById(line));
                assertEquals(phone.why(), 0, srs.waitFor(10));
            } finally {
                // sipp is stopped even when an assertion above fails.
                srs.stop();
            }
        }
    }

    @Test
    public void siprecRecordingServerStoresEachStream() throws Exception {
        // siprec_srs 1 is what the loader leaves without a licence level; siprec_srs_hide: no line status
        int sippPort = SippPeer.freePort(), phonePort = SippPeer.freePort();
        phone = TestPhone.start(sippPort, "signalingport", Integer.toString(phonePort), "siprec_srs", "1", "siprec_srs_hide", "1");
        // -s addresses the phone's user; -m 1 limits sipp to one session.
        sipp = SippPeer.launch("uac_srs.xml", "u1", sippPort, "127.0.0.1:" + phonePort, "-s", TestPhone.USER, "-m", "1");
        phone.sipp = sipp;
        assertTrue("no SRS notification" + phone.why(), phone.await(10, () -> !phone.fields("SRS", 0).isEmpty()));
        String[] f = phone.fields("SRS", 0).get(0);
        assertEquals(Integer.parseInt(f[2]), phone.sdk.getHiddenLine());
        SIPNotification.SRS n = (SIPNotification.SRS) phone.sdk.parseNotification(String.join(",", Arrays.copyOfRange(f, 1, f.length)));
        assertEquals("c2Vzc2lvbjE= call-4711@pbx pa alice sip:alice@example.org Alice A pb bob Bob B PCMU", n.getSessionID() + " " + n.getCallID() + " "
                + n.getSIPSessionID1() + " " + n.getUserID1() + " " + n.getAOR1() + " " + n.getName1() + " " + n.getSIPSessionID2() + " "
                + n.getUserID2() + " " + n.getName2() + " " + n.getCodec());
        // 440 Hz to the first stream of the phone's answer, 1000 Hz to the second
        assertTrue(phone.why(), phone.await(5, () -> sipp.receivedMessage("SIP/2.0 200").contains("a=recvonly")));
        // Each find() moves to the next m=audio line of the answer, first stream then second.
        Matcher ports = Pattern.compile("m=audio (\\d+)").matcher(sipp.receivedMessage("SIP/2.0 200"));
        try (RtpPeer one = new RtpPeer(); RtpPeer two = new RtpPeer()) {
            assertTrue(ports.find());
            one.sendTone(440, new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.group(1))));
            assertTrue(ports.find());
            two.sendTone(1000, new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.group(1))));
            assertEquals(phone.why(), 0, sipp.waitFor(10));
        }
        // Only VREC entries whose field 3 is "3" are counted; the wait is for both streams.
        assertTrue(phone.why(), phone.await(5, () -> phone.fields("VREC", 0).stream().filter(v -> v[3].equals("3")).count() == 2));
        int[] hz = {440, 1000};
        int i = 0;
        for (String[] v : phone.fields("VREC", 0)) {
            if (v[3].equals("3")) {
                assertTrue(String.join(",", v), v[4].equals("5") && v[5].endsWith("_" + (i + 1) + ".wav") && v[7].equals("SIPREC"));
                double[] s = AudioTest.samples(new File(v[5]));
                double heard = RtpPeer.amplitude(s, 8000, hz[i]), other = RtpPeer.amplitude(s, 8000, hz[1 - i]);
                // More than 8000 samples is over 1 s at 8000 Hz. The file's own tone must be above
                // 4000 and the other below 500, so the streams are not mixed.
                assertTrue(v[5] + ": " + heard + " / " + other, s.length > 8000 && heard > 4000 && other < 500);
                i++;
            }
        }
        // The hidden session never shows "In Call", and once it ends getHiddenLine returns -1.
        assertEquals("the session is hidden" + phone.why(), -1, phone.statusLine("In Call", null, 0));
        assertEquals(-1, phone.sdk.getHiddenLine());
    }
}
