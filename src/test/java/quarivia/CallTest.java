package quarivia;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Calls through SipStackHandle, the way an SDK user makes them, against sipp
 * (its built-in uas/uac scenarios, and the small ones in src/test/resources/sipp). The phone
 * registers nowhere (register=false): its server address is sipp's, so what it sends goes there.
 * Audio goes through the stand-in sound device (stubs/sound, a javax.sound MixerProvider on the
 * test classpath): capture reads the WAV named by quarivia.sound.in, playback writes the one
 * named by quarivia.sound.out.
 *
 * The tests run in name order: anOutgoingCallCarriesAudioBothWays first, so that nothing else
 * has played into the playback file before its tone check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {
    private static final String USER = "1001";
    private static final String PASSWORD = "s3cret-1001";
    private static final int TONE_HZ = 440;

    private static File soundOut;

    private SipStackHandle sdk;
    private SippPeer sipp;
    private QuariVia window;
    /** Every notification polled so far, one per line, each after "WPNOTIFICATION,". */
    private final StringBuilder notes = new StringBuilder();

    @BeforeClass
    public static void sound() throws Exception {
        soundOut = TestSupport.toneSoundDevice("callsound", TONE_HZ);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (window != null) {
            window.DoStop(0);
        }
        if (sipp != null) {
            sipp.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A started stack that registers nowhere, with sipp's address (127.0.0.1:sippPort) as its
     * server; its own SIP port is signalingPort when > 0.
     */
    private SipStackHandle stack(int sippPort, int signalingPort) throws Exception {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:" + sippPort);
        sdk.setParameter("username", USER);
        sdk.setParameter("password", PASSWORD);
        sdk.setParameter("transport", "udp");
        sdk.setParameter("register", "false");
        if (signalingPort > 0) {
            sdk.setParameter("signalingport", Integer.toString(signalingPort));
        }
        sdk.startStack();
        // getAddress stays empty until the stack has opened its SIP port.
        assertTrue("the stack did not open its SIP port" + why(), await(10, () -> sdk.getAddress().length() > 0));
        return sdk;
    }

    /** A stack on a free SIP port, and sipp calling it (as a UAC) from sippPort. */
    private void callFromSipp(String scenario, String... options) throws Exception {
        int sippPort = SippPeer.freePort();
        int phonePort = SippPeer.freePort();
        stack(sippPort, phonePort);
        // sipp is pointed at phonePort. If the signalingport setting were not applied, its INVITE
        // would go to a port nobody reads.
        assertTrue("the phone is not on its signalingport: " + sdk.getAddress(), sdk.getAddress().endsWith(":" + phonePort));
        sipp = SippPeer.launch(scenario, "u1", sippPort, "127.0.0.1:" + phonePort, options);
    }

    /** Polls notifications until cond holds or seconds pass; true when it held. */
    private boolean await(int seconds, BooleanSupplier cond) throws InterruptedException {
        // Every poll is appended to notes, so the lookups below search all notifications so far,
        // not only the latest poll.
        return TestPhone.await(seconds, () -> notes.append(sdk.poll()), cond);
    }

    private List<SIPNotification> polled() {
        return TestPhone.parsed(sdk, notes);
    }

    /** The line field of the first STATUS notification with exactly this text, null when none came. */
    private String statusField(String text) {
        for (String[] f : TestPhone.fields(notes, "STATUS", 0)) {
            // Shorter notifications have no text field and are passed over.
            if (f.length > 3 && f[3].equals(text)) {
                return f[2];
            }
        }
        return null;
    }

    /** The line of the first STATUS notification with exactly this text, -1 when none came. */
    private int statusLine(String text) {
        String line = statusField(text);
        // A line field that does not parse gives -1, the same as no notification at all.
        return line == null ? -1 : PhoneCore.parseInt(line, -1);
    }

    /** True when a STATUS notification with exactly this text came (for any line, or -1: global). */
    private boolean hasStatus(String text) {
        return statusField(text) != null;
    }

    /** The first CDR notification, or null. */
    private SIPNotification.CDR cdr() {
        for (SIPNotification n : polled()) {
            if (n instanceof SIPNotification.CDR) {
                return (SIPNotification.CDR) n;
            }
        }
        return null;
    }

    /** Waits for the CDR (at most seconds) and returns it; fails when none came. */
    private SIPNotification.CDR awaitCdr(int seconds) throws InterruptedException {
        assertTrue("no CDR notification" + why(), await(seconds, () -> cdr() != null));
        return cdr();
    }

    private String why() {
        return "\n--- notifications:\n" + notes + (sipp != null ? "\n" + sipp.report() : "");
    }

    /** An incoming call rings: its line, after the caller's INVITE was answered 180. */
    private int awaitIncoming() throws InterruptedException {
        assertTrue("no STATUS Incoming..." + why(), await(10, () -> hasStatus("Incoming...")));
        int line = statusLine("Incoming...");
        assertTrue("line " + line, line > 0);
        // An incoming call counts as ringing only once sipp has seen the 180 the phone sends.
        assertTrue("sipp got no 180" + why(), await(5, () -> sipp.received("SIP/2.0 180") > 0));
        return line;
    }

    // ------------------------------------------------------------------ outgoing call

    @Test
    public void anOutgoingCallCarriesAudioBothWays() throws Exception {
        // With -rtp_echo sipp sends the phone's RTP back. The tone the stub microphone captures
        // thus returns and is played into the playback files.
        sipp = SippPeer.launch("uas", "u1", 0, null, "-rtp_echo");
        stack(sipp.port, 0);
        assertTrue(sdk.call(-1, "1002"));
        assertTrue("no STATUS Calling..." + why(), await(5, () -> hasStatus("Calling...")));
        assertTrue("no STATUS In Call" + why(), await(10, () -> hasStatus("In Call")));
        int line = statusLine("In Call");
        // Line status 4 goes with In Call here; 3 is seen for an incoming call that rings, and 2
        // for an outgoing one.
        assertEquals(4, sdk.getLineStatus(line));
        // Gives the echoed tone time to play. At least 0.5 s of it must be found below.
        Thread.sleep(2000);
        // The tone went out as RTP, came back from sipp's echo and was played: it is in the
        // playback file, written as the call plays (read now too: a line opened later, e.g. for
        // a disconnect sound, starts its file anew).
        double toneSeconds = playedToneSeconds();
        assertTrue(sdk.hangupById(line));

        SIPNotification.CDR cdr = awaitCdr(10);
        // Across these tests the disconnecting party is 1 when the phone ended the call and 2 when
        // the peer did.
        assertEquals(cdr + why(), 1, cdr.getDiscParty());
        assertEquals("1002", cdr.getPeer());
        // The call lasted over 2 s, so its duration is at least 1.
        assertTrue(cdr.toString(), cdr.getDuration() >= 1);
        assertEquals("sipp: no BYE, or the call went wrong" + why(), 0, sipp.waitFor(15));

        long end = System.currentTimeMillis() + 5000;
        // Keeps the highest reading seen, for up to 5 s more, since a file may still be growing or
        // may be started anew by a later line.
        while (toneSeconds < 0.5 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            toneSeconds = Math.max(toneSeconds, playedToneSeconds());
        }
        StringBuilder files = new StringBuilder();
        for (File f : playbackFiles()) {
            files.append(' ').append(f).append(" (").append(f.length()).append(" bytes)");
        }
        assertTrue("the playback files" + files + " hold " + toneSeconds + " s of the 440 Hz tone" + why(),
                toneSeconds >= 0.5);
    }

    /** The playback file and those of further lines open at the same time (NAME-2.wav ...). */
    private static List<File> playbackFiles() {
        List<File> list = new ArrayList<File>();
        // For example, "out.wav" gives the stem "out", which matches "out-2.wav". Pattern.quote
        // keeps dots in the name literal.
        String stem = soundOut.getName().replaceFirst("\\.wav$", "");
        File[] files = soundOut.getParentFile().listFiles();
        // listFiles returns null when the directory cannot be read. No files then means no tone.
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().equals(soundOut.getName()) || f.getName().matches(Pattern.quote(stem) + "-\\d+\\.wav")) {
                list.add(f);
            }
        }
        return list;
    }

    /** The most seconds of the tone that one of the playback files holds now. */
    private static double playedToneSeconds() throws Exception {
        double most = 0;
        for (File f : playbackFiles()) {
            most = Math.max(most, toneSeconds(f, TONE_HZ));
        }
        return most;
    }

    // ------------------------------------------------------------------ incoming call

    @Test
    public void incomingCallIsAcceptedAndEndedByTheCaller() throws Exception {
        // -d 1500 is sipp's pause in ms: sipp ends the call itself, so the CDR names it as the
        // disconnecting party.
        callFromSipp("uac", "-s", USER, "-d", "1500");
        int line = awaitIncoming();
        assertEquals("sipp", sdk.getCallerIdById(line));
        assertTrue(sdk.getIncomingDisplay(line), sdk.getIncomingDisplay(line).contains("sipp"));
        assertEquals(3, sdk.getLineStatus(line));

        assertTrue(sdk.accept(line));
        assertTrue("no STATUS In Call" + why(), await(5, () -> hasStatus("In Call")));
        SIPNotification.CDR cdr = awaitCdr(10);
        assertEquals(cdr.toString() + why(), 2, cdr.getDiscParty());
        assertEquals("sipp", cdr.getCaller());
        assertEquals("sipp: the 200, or the answer to its BYE, went wrong" + why(), 0, sipp.waitFor(10));
        assertTrue(why(), hasStatus("Call Finished"));
    }

    // ------------------------------------------------------------------ hang-up and disconnect reasons

    @Test
    public void remoteBusyEndsTheCallWithItsReason() throws Exception {
        sipp = SippPeer.launch("uas_busy.xml", "u1", 0, null);
        stack(sipp.port, 0);
        assertTrue(sdk.call(-1, "1002"));
        SIPNotification.CDR cdr = awaitCdr(10);
        assertEquals(cdr.toString(), 2, cdr.getDiscParty());
        assertEquals(cdr.toString(), "486 Busy Here", cdr.getDiscReason());
        assertEquals("Busy", sdk.getDiscReasonText(cdr.getDiscReason()));
        assertEquals("sipp: the 486 was not acknowledged" + why(), 0, sipp.waitFor(10));
        assertFalse(why(), hasStatus("In Call"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void localRejectAnswers486() throws Exception {
        callFromSipp("uac_refused.xml", "-s", USER);
        int line = awaitIncoming();
        assertEquals("Alice Caller (2001)", sdk.getIncomingDisplay(line));
        assertTrue(sdk.reject(line));
        assertEquals(why(), 0, sipp.waitFor(10));
        assertEquals(why(), 1, sipp.received("SIP/2.0 486"));
        SIPNotification.CDR cdr = awaitCdr(5);
        assertEquals(cdr.toString(), 1, cdr.getDiscParty());
    }

    @Test
    public void rejectExAnswersTheGivenCode() throws Exception {
        callFromSipp("uac_refused.xml", "-s", USER);
        int line = awaitIncoming();
        assertTrue(sdk.rejectEx(line, "603"));
        assertEquals(why(), 0, sipp.waitFor(10));
        assertEquals(why(), 1, sipp.received("SIP/2.0 603"));
        // Only the given 603 may come, not the 486 that reject answers.
        assertEquals(why(), 0, sipp.received("SIP/2.0 486"));
        assertEquals(awaitCdr(5).toString(), 1, cdr().getDiscParty());
    }

    @Test
    public void incomingVideoOfferIsSeenWhileItRings() throws Exception {
        callFromSipp("uac_video.xml", "-s", USER);
        int line = awaitIncoming();
        assertTrue(sdk.isIncomingVideo());
        assertTrue(sdk.reject(line));
        assertEquals(why(), 0, sipp.waitFor(10));
    }

    @Test
    public void forwardAnswers302WithTheTarget() throws Exception {
        callFromSipp("uac_refused.xml", "-s", USER);
        int line = awaitIncoming();
        assertTrue(sdk.forward(line, "1003"));
        assertEquals(why(), 0, sipp.waitFor(10));
        String moved = sipp.receivedMessage("SIP/2.0 302");
        // (?s) lets . cross lines. The header must start a line; m is the compact form of Contact.
        assertTrue("no 302 with Contact sip:1003@..." + why(), moved.matches("(?s).*\n(Contact|m)\\s*:[^\n]*sip:1003@.*"));
        assertNotNull(awaitCdr(5));
    }

    @Test
    public void callerCancelsWhileItRings() throws Exception {
        callFromSipp("uac_cancel.xml", "-s", USER);
        awaitIncoming();
        SIPNotification.CDR cdr = awaitCdr(10);
        assertEquals(cdr.toString(), 2, cdr.getDiscParty());
        assertEquals(cdr.toString(), "Cancelled", cdr.getDiscReason());
        assertEquals("sipp: no 200 to the CANCEL, or no 487" + why(), 0, sipp.waitFor(10));
        assertFalse(why(), hasStatus("In Call"));
    }

    @Test
    public void inviteChallengedWith401IsSentAgainWithCredentials() throws Exception {
        sipp = SippPeer.launch("uas_auth.xml", "u1", 0, null, "-key", "authuser", USER, "-key", "authpass", PASSWORD);
        stack(sipp.port, 0);
        assertTrue(sdk.setSipHeader(1, "X-Custom-A: val"));
        assertTrue(sdk.call(-1, "1002"));
        assertTrue("no STATUS In Call" + why(), await(10, () -> hasStatus("In Call")));
        assertTrue(sdk.hangupById(statusLine("In Call")));
        assertEquals("sipp: the digest was wrong or no BYE came" + why(), 0, sipp.waitFor(10));
        // The first INVITE is challenged with 401; the second carries the credentials.
        assertEquals(why(), 2, sipp.received("INVITE"));
        // Pieces minus one is the number of times the header appears. 2 means the INVITE sent
        // again still carries it.
        assertEquals("both INVITEs carry the header" + why(), 2, sipp.messages().split("\nX-Custom-A: val").length - 1);
        assertEquals(awaitCdr(5).toString(), 1, cdr().getDiscParty());
    }

    @Test
    public void ownUnansweredCallIsCancelled() throws Exception {
        sipp = SippPeer.launch("uas_cancelled.xml", "u1", 0, null);
        stack(sipp.port, 0);
        assertTrue(sdk.call(-1, "1002"));
        assertTrue("no STATUS Ringing..." + why(), await(10, () -> hasStatus("Ringing...")));
        int line = statusLine("Ringing...");
        assertEquals(2, sdk.getLineStatus(line));
        assertTrue(sdk.hangupById(line));
        assertEquals("sipp: no CANCEL, or the 487 was not acknowledged" + why(), 0, sipp.waitFor(10));
        SIPNotification.CDR cdr = awaitCdr(5);
        assertEquals(cdr.toString(), 1, cdr.getDiscParty());
        // The call was never answered, so it has no duration.
        assertEquals(cdr.toString(), 0, cdr.getDuration());
    }

    /** RFC 3261 18.2.2: the answers go to the caller's Via, not to the server (here not sipp). */
    @Test
    public void answersGoToTheCallerNotTheServer() throws Exception {
        int phonePort = SippPeer.freePort();
        // The server address is a free port that nobody listens on. sipp gets the 486 only if the
        // answer follows the Via.
        stack(SippPeer.freePort(), phonePort);
        sipp = SippPeer.launch("uac_refused.xml", "u1", 0, "127.0.0.1:" + phonePort, "-s", USER);
        assertTrue(sdk.reject(awaitIncoming()));
        assertEquals("sipp: no 486" + why(), 0, sipp.waitFor(10));
    }

    @Test
    public void retransmittedMessageIsAnsweredAgainAndNotifiedOnce() throws Exception {
        callFromSipp("uac_message_again.xml", "-nr");
        assertEquals("sipp: a MESSAGE not answered" + why(), 0, sipp.waitFor(10));
        // The condition never holds: this just polls for a second, so a late second CHAT
        // notification would be counted.
        await(1, () -> false);
        assertEquals(why(), 1, TestPhone.fields(notes, "CHAT", 0).size());
    }

    @Test
    public void withoutServerACallGoesToTheHostDialled() throws Exception {
        sipp = SippPeer.launch("uas", "u1", 0, null);
        TestPhone phone = TestPhone.start(0, "serveraddress", "");
        sdk = phone.sdk;
        phone.sipp = sipp;
        assertTrue(sdk.hangupById(phone.callAndAwaitAnswer("1002@127.0.0.1:" + sipp.port)));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
    }

    /** What every test here relies on: with register=false nothing goes to the server unasked. */
    @Test
    public void registerFalseSendsNoRegister() throws Exception {
        try (java.net.DatagramSocket server = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            stack(server.getLocalPort(), 0);
            // The short timeout lets the loop recheck its deadline.
            server.setSoTimeout(200);
            long end = System.currentTimeMillis() + 4000; // past the start-up tasks' 2.5 s
            String got = "";
            // Only the first datagram is examined; the test fails only if it is a REGISTER.
            while (got.length() == 0 && System.currentTimeMillis() < end) {
                java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[4096], 4096);
                try {
                    server.receive(p);
                    got = new String(p.getData(), 0, p.getLength(), "UTF-8");
                } catch (java.net.SocketTimeoutException e) {
                    // nothing yet
                }
            }
            await(0, () -> false);
            assertFalse("register=false, yet the phone sent:\n" + got + why(), got.startsWith("REGISTER"));
            assertFalse(why(), hasStatus("Registering..."));
        }
    }

    // ------------------------------------------------------------------ the window

    @Test
    public void window_callButtonCallsAndHangupEnds() throws Exception {
        // Skipped rather than failed where no display exists.
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        sipp = SippPeer.launch("uas", "u1", 0, null);
        int before = Frame.getFrames().length;
        QuariVia.main(new String[] { "serveraddress=127.0.0.1:" + sipp.port, "username=" + USER, "password=" + PASSWORD,
                "transport=udp", "register=false" });
        Frame[] frames = Frame.getFrames();
        // The frames main has just opened are at the end of the list, so it is searched from the
        // newest.
        for (int i = frames.length - 1; i >= Math.max(0, before - 1) && window == null; i--) {
            if (frames[i] instanceof JFrame && ((JFrame) frames[i]).getContentPane().getComponentCount() > 0
                    && ((JFrame) frames[i]).getContentPane().getComponent(0) instanceof QuariVia) {
                window = (QuariVia) ((JFrame) frames[i]).getContentPane().getComponent(0);
            }
        }
        assertNotNull("no window", window);
        final QuariVia panel = window;
        // The buttons and the field are used on the event dispatch thread; invokeAndWait returns
        // only after the click has run.
        SwingUtilities.invokeAndWait(() -> {
            panel.field_callto.setText("1002");
            panel.jButton18.doClick();
        });
        assertTrue("label5: " + panel.label5.getText() + "\n" + sipp.report(), awaitLabel(panel, "In Call", 10));
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> panel.jButton19.doClick());
        assertTrue("label5: " + panel.label5.getText(), awaitLabel(panel, "Call Finished", 5));
        assertEquals("sipp: no BYE from the window's Hangup\n" + sipp.report(), 0, sipp.waitFor(15));
    }

    private static boolean awaitLabel(QuariVia panel, String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!panel.label5.getText().contains(text)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    // ------------------------------------------------------------------ audio files

    /** A mono 16-bit PCM WAV with a sine of hz at half scale. */
    static void writeTone(File f, int hz, int rate, double seconds) throws Exception {
        // For example, 8000 Hz for 1 s gives n = 8000 and a file of 44 + 16000 bytes.
        int n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 36 header bytes after it plus the data.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + 2 * n).put("WAVE".getBytes("US-ASCII"));
        b.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes("US-ASCII")).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // 16000 is about half of the 16-bit full scale.
            b.putShort((short) Math.round(16000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        Files.write(f.toPath(), b.array());
    }

    /**
     * How many seconds of a WAV file (16-bit PCM, first channel) hold the tone: quarter-second
     * windows (Hann) that are not silent and whose power at hz is at least 10 times the power at
     * each of a set of other frequencies (among them the 425 Hz ring-back and the 480 Hz of the
     * ring tone). The data chunk is read to the end of the file, whatever its header says, since
     * a file still being written may not have its sizes yet.
     */
    static double toneSeconds(File f, int hz) throws Exception {
        if (!f.isFile() || f.length() < 44) {
            return 0;
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int channels = 1;
        int bits = 16;
        int pos = 12;
        int data = -1;
        while (pos + 8 <= b.limit()) {
            String id = new String(b.array(), pos, 4, "US-ASCII");
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) {
                // Offsets within the fmt chunk, past its 8-byte id and size: channels at 10,
                // sample rate at 12, bits per sample at 22.
                channels = b.getShort(pos + 10);
                rate = b.getInt(pos + 12);
                bits = b.getShort(pos + 22);
            } else if (id.equals("data")) {
                // The samples run from here to the end of the file, whatever the data size says,
                // so a file still being written is read too.
                data = pos + 8;
                break;
            }
            // Chunks are padded to an even size, hence size & 1. Math.max keeps a negative size,
            // as in a header not yet filled in, from moving pos backwards.
            pos += 8 + Math.max(0, size) + (size & 1);
        }
        // A file in any other format counts as 0 seconds of tone rather than failing here.
        if (data < 0 || rate <= 0 || bits != 16 || channels < 1) {
            return 0;
        }
        int frame = 2 * channels;
        int count = (b.limit() - data) / frame;
        double[] s = new double[count];
        for (int i = 0; i < count; i++) {
            // Stepping a whole frame reads only the first channel; dividing by 32768 scales to
            // -1..1.
            s[i] = b.getShort(data + i * frame) / 32768.0;
        }
        // A quarter second: 2000 samples at 8 kHz. Each window that holds the tone adds 0.25 s.
        int win = rate / 4;
        int[] others = { 250, 350, 400, 425, 480, 520, 600, 800, 1000, 1400, 2000 };
        int toneWindows = 0;
        for (int start = 0; start + win <= count; start += win) {
            double[] w = new double[win];
            double energy = 0;
            for (int i = 0; i < win; i++) {
                // The Hann taper lowers the spread of nearby frequencies into the power measured
                // at hz.
                w[i] = s[start + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (win - 1)));
                energy += s[start + i] * s[start + i];
            }
            // The RMS is taken on the untapered samples. Below 0.01 of full scale (about 328 in
            // 16-bit units) the window is skipped and counted neither way.
            if (Math.sqrt(energy / win) < 0.01) {
                continue; // silence
            }
            double p = goertzel(w, rate, hz);
            boolean tone = true;
            for (int o : others) {
                // Only frequencies below half the rate are compared, since those above cannot be
                // told apart from lower ones. At 8 kHz the limit is 4000, so all of them count.
                // The tone must be at least 10 times stronger than each.
                if (o < rate / 2 && p < 10 * goertzel(w, rate, o)) {
                    tone = false;
                    break;
                }
            }
            if (tone) {
                toneWindows++;
            }
        }
        return toneWindows * 0.25;
    }

    /** The power of x at frequency hz (Goertzel). */
    static double goertzel(double[] x, int rate, double hz) {
        // c = 2·cos(2π·hz/rate). The returned s1² + s2² − c·s1·s2 is the squared magnitude at hz,
        // which need not fall on a DFT bin.
        double c = 2 * Math.cos(2 * Math.PI * hz / rate);
        double s1 = 0;
        double s2 = 0;
        for (double v : x) {
            double s0 = v + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - c * s1 * s2;
    }
}
