package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Call recording and its upload, through SipStackHandle. A call to sipp (its built-in uas
 * with -rtp_echo, as in CallTest) carries a 440 Hz tone from the stand-in microphone and back; the
 * recording goes to a WAV file in the work directory and from there to an HTTP receiver
 * (TestHttp) and an FTP server (FtpPeer: pyftpdlib; those tests are skipped without it).
 *
 * Recording is licence-gated in the loader (voicerecording needs licence level 30 and the
 * recording licence, which nothing here can raise): the tests check that the gate turned it off,
 * then set voiceRecording as the gate leaves it for a licensed user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordingTest {
    private static final int TONE_HZ = 440;

    private TestPhone phone;
    private SippPeer sipp;
    private TestHttp http;
    private FtpPeer ftp;
    private File workdir;

    @BeforeClass
    public static void sound() throws Exception {
        TestSupport.toneSoundDevice("recsound", TONE_HZ);
    }

    @Before
    public void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
        QuariVia.commandline = "";
        http = new TestHttp();
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
        if (sipp != null) {
            sipp.stop();
        }
        if (http != null) {
            http.close();
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    private PhoneCore core() {
        return phone.sdk.quariVia.common;
    }

    /** A phone (settings as key, value pairs) against sipp echoing the RTP; recording left as the licence gate leaves it. */
    private void start(String... settings) throws Exception {
        sipp = SippPeer.launch("uas", "u1", 0, null, "-rtp_echo");
        List<String> s = new ArrayList<String>(Arrays.asList(settings));
        s.add("voicerecording");
        s.add("1");
        phone = TestPhone.start(sipp.port, s.toArray(new String[0]));
        phone.sipp = sipp;
        assertEquals("the licence gate leaves voicerecording on", 0, core().voiceRecording);
    }

    /** A recorded call of about seconds; the recording's VREC "saved" notification (stage 3, type 1 file). */
    private SIPNotification.Vrec recordedCall(double seconds) throws Exception {
        core().voiceRecording = 1;   // as the loader leaves it for a licensed user
        int line = phone.callAndAwaitAnswer("1002");
        phone.pause((long) (seconds * 1000));
        assertTrue(phone.sdk.hangupById(line));
        phone.awaitCdr(line, 10);
        return awaitVrec(3, 1, 10);
    }

    private List<SIPNotification.Vrec> vrecs() {
        List<SIPNotification.Vrec> l = new ArrayList<SIPNotification.Vrec>();
        for (String[] f : phone.fields("VREC", 0)) {
            l.add((SIPNotification.Vrec) phone.sdk.parseNotification(String.join(",", Arrays.copyOfRange(f, 1, f.length))));
        }
        return l;
    }

    private SIPNotification.Vrec vrec(int stage, int type) {
        for (SIPNotification.Vrec v : vrecs()) {
            if (v.getStatus() == stage && v.getType() == type) {
                return v;
            }
        }
        return null;
    }

    private SIPNotification.Vrec awaitVrec(int stage, int type, int seconds) throws InterruptedException {
        assertTrue("no VREC with stage " + stage + " and type " + type + phone.why(), phone.await(seconds, () -> vrec(stage, type) != null));
        return vrec(stage, type);
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** [channels, rate, bits, data offset, data bytes] of a PCM WAV file. */
    private static int[] wavFormat(byte[] w) {
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w, 0, 4));
        assertEquals("WAVE", new String(w, 8, 4));
        assertEquals("the RIFF size", w.length - 8, b.getInt(4));
        assertEquals("fmt ", new String(w, 12, 4));
        assertEquals("PCM", 1, b.getShort(20));
        assertEquals("data", new String(w, 36, 4));
        return new int[] { b.getShort(22), b.getInt(24), b.getShort(34), 44, b.getInt(40) };
    }

    /** One channel of a 16-bit WAV file as a mono WAV file beside it. */
    private static File channel(File wav, int ch) throws Exception {
        byte[] w = bytes(wav);
        int[] f = wavFormat(w);
        int frames = f[4] / (2 * f[0]);
        ByteBuffer out = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        out.put(w, 0, 44);
        out.putInt(4, 36 + 2 * frames).putShort(22, (short) 1).putInt(28, f[1] * 2).putShort(32, (short) 2).putInt(40, 2 * frames);
        for (int i = 0; i < frames; i++) {
            out.put(44 + 2 * i, w[44 + (i * f[0] + ch) * 2]);
            out.put(45 + 2 * i, w[45 + (i * f[0] + ch) * 2]);
        }
        File mono = new File(wav.getParentFile(), wav.getName() + ".ch" + ch + ".wav");
        Files.write(mono.toPath(), out.array());
        return mono;
    }

    // ------------------------------------------------------------------ call recording and its upload

    @Test
    public void recordedCallArrivesWholeOverHttpAndFtp() throws Exception {
        ftp = FtpPeer.start();
        start("voicerecformat", "1", "keeprecfiles", "1", "voicerecupload", ftp.url() + "/FILENAME " + http.url("/rec/FILENAME"));
        SIPNotification.Vrec saved = recordedCall(3);
        File rec = new File(saved.getPath());
        assertEquals(saved.getSourceText(), "AUTO", saved.getSourceText());
        assertTrue("the recording is not in the work directory: " + rec, rec.getParentFile().getCanonicalFile().equals(workdir.getCanonicalFile()));
        assertEquals(rec.getPath(), phone.sdk.getLastRecFileName());
        assertNotNull("no VREC started (stage 1)" + phone.why(), vrec(1, 1));
        awaitVrec(3, 3, 20);   // uploaded over HTTP
        awaitVrec(3, 2, 20);   // uploaded over FTP
        byte[] local = bytes(rec);

        // A playable WAV: stereo, 8 kHz, 16 bits, sizes set; left what was sent (the tone), right what came back.
        int[] fmt = wavFormat(local);
        assertArrayEquals(new int[] { 2, 8000, 16 }, Arrays.copyOf(fmt, 3));
        assertEquals(local.length - 44, fmt[4]);
        double seconds = fmt[4] / 32000.0;
        assertTrue("recorded " + seconds + " s", seconds > 2.5 && seconds < 8);
        double sent = CallTest.toneSeconds(channel(rec, 0), TONE_HZ);
        double echoed = CallTest.toneSeconds(channel(rec, 1), TONE_HZ);
        assertTrue("the sent channel holds " + sent + " s of the tone", sent >= 2);
        assertTrue("the received channel holds " + echoed + " s of the tone", echoed >= 1);

        // HTTP: a multipart POST with the whole file.
        List<TestHttp.Request> got = http.requests("/rec/");
        assertEquals(1, got.size());
        TestHttp.Request r = got.get(0);
        assertEquals("POST", r.method);
        assertEquals("/rec/" + rec.getName(), r.path);
        assertEquals(rec.getName(), r.fileName);
        assertEquals(rec.getName(), r.header("X-filename"));
        assertEquals("fileupload", r.header("X-type"));
        assertArrayEquals("the file over HTTP", local, r.file);

        // FTP: the whole file at the server's root.
        File up = ftp.awaitFile(rec.getName(), local.length, 10);
        assertArrayEquals("the file over FTP", local, bytes(up));
        assertTrue("keeprecfiles=1 keeps the local file", rec.isFile());
        assertEquals("sipp" + phone.why(), 0, sipp.waitFor(15));
    }

    @Test
    public void recordingIsStoppedAndStartedThroughTheApi() throws Exception {
        File folder = Files.createTempDirectory("recordings").toFile();
        start("voicerecformat", "0", "storagedir", folder.getPath());
        int line = phone.callAndAwaitAnswer("1002");
        // Behind the gate nothing records, and a request through the API is refused.
        assertFalse(phone.sdk.voiceRecordStart());
        assertNotNull("no VREC disabled (stage 0)" + phone.why(), awaitVrec(0, 1, 5));
        assertEquals("", phone.sdk.getLastRecFileName());

        core().voiceRecording = 1;   // as the loader leaves it for a licensed user: the call is recorded
        SIPNotification.Vrec auto = awaitVrec(1, 1, 5);
        phone.pause(1000);
        assertTrue(phone.sdk.voiceRecordLine(line, 0));
        assertEquals(auto.getPath(), awaitVrec(3, 1, 5).getPath());
        // A recording of what is sent only, into a file named here.
        assertTrue(phone.sdk.voiceRecordEx(line, 1, "mine", 1));
        assertFalse("a second recording of the line", phone.sdk.voiceRecordEx(line, 1, "other", 1));
        phone.pause(2500);
        assertTrue(phone.sdk.hangupById(line));
        phone.awaitCdr(line, 10);
        File mine = new File(folder, "mine.wav");
        assertTrue(phone.why(), phone.await(5, () -> {
            for (SIPNotification.Vrec v : vrecs()) {
                if (v.getStatus() == 3 && v.getPath().equals(mine.getPath()) && v.getSourceText().equals("USER")) {
                    return true;
                }
            }
            return false;
        }));
        assertEquals(mine.getPath(), phone.sdk.getLastRecFileName());
        int[] fmt = wavFormat(bytes(mine));
        assertEquals("mono", 1, fmt[0]);
        assertTrue("the tone in " + mine, CallTest.toneSeconds(mine, TONE_HZ) >= 1.5);
        assertEquals("recordings go to the storagedir", folder.getCanonicalFile(), new File(auto.getPath()).getParentFile().getCanonicalFile());
        assertTrue("the first recording stays (no upload address)", new File(auto.getPath()).isFile());
    }

    // ------------------------------------------------------------------ rules

    /** CALLID, USER, CALLED and THEFILE in the addresses; the call's details in the X- headers. */
    @Test
    public void placeholdersFillTheUploadAddresses() throws Exception {
        ftp = FtpPeer.start();
        start("keeprecfiles", "1", "voicerecftp_addr", ftp.url() + "/CALLED-FILENAME", "voicerechttp_addr", http.url("/up/CALLID/USER/THEFILE"));
        SIPNotification.Vrec saved = recordedCall(1.5);
        File rec = new File(saved.getPath());
        awaitVrec(3, 3, 20);
        awaitVrec(3, 2, 20);
        String callId = "";
        for (String[] f : phone.fields("STATUS", 0)) {
            if (f.length > 8 && f[3].equals("In Call")) {
                callId = f[8];
            }
        }
        assertTrue(phone.why(), callId.contains("@"));
        TestHttp.Request r = http.requests("/up/").get(0);
        assertEquals("/up/" + callId + "/1001/" + rec.getName(), r.path);
        assertEquals(callId, r.header("X-callid"));
        assertEquals("1001", r.header("X-user"));
        assertEquals("1001", r.header("X-caller"));
        assertEquals("1002", r.header("X-called"));
        assertArrayEquals(bytes(rec), r.file);
        File up = ftp.awaitFile("1002-" + rec.getName(), rec.length(), 10);
        assertArrayEquals("the file over FTP", bytes(rec), bytes(up));
    }

    /**
     * uploadretry=1: a failed upload stays in the retry list and its file is kept; recFilesUpload
     * runs the list again, and after that success (keeprecfiles 0) the local file is removed.
     */
    @Test
    public void failedUploadIsRetriedFromTheList() throws Exception {
        http.status("/flaky/", 503);
        start("uploadretry", "1", "keeprecfiles", "0", "voicerechttp_addr", http.url("/flaky/FILENAME"));
        File rec = new File(recordedCall(1.5).getPath());
        SIPNotification.Vrec failed = awaitVrec(4, 3, 20);
        assertTrue(failed.getReason(), failed.getReason().contains("503"));
        assertTrue("not in the retry list: " + core().pendingUploads, core().pendingUploads.contains(rec.getName() + "," + rec.getPath() + ","));
        assertTrue("a failed upload to retry keeps its file", rec.isFile());
        byte[] local = bytes(rec);

        http.statuses.clear();
        assertTrue(phone.sdk.recFilesUpload());
        SIPNotification.Vrec ok = awaitVrec(3, 3, 20);
        assertEquals("USER?AUTO", "AUTO", ok.getSourceText());
        List<TestHttp.Request> got = http.requests("/flaky/");
        assertEquals(2, got.size());
        assertArrayEquals(local, got.get(1).file);
        assertTrue(phone.why(), phone.await(5, () -> !rec.exists()));
        assertFalse("still in the retry list: " + core().pendingUploads, core().pendingUploads.contains(rec.getPath()));
        assertEquals("", phone.sdk.getLastRecFileName());
        assertFalse("nothing left to retry", phone.sdk.recFilesUpload());
    }

    /**
     * An FTP server that is not there: the failure is reported (stage 4, type 2) and queued;
     * recFilesClear forgets the list and keeps the file, recFilesDel deletes the recording.
     */
    @Test
    public void failureIsReportedAndTheListClearedAndDeleted() throws Exception {
        int closed = SippPeer.freePort();
        start("uploadretry", "1", "keeprecfiles", "1", "voicerecftp_addr", "ftp://user:pass@127.0.0.1:" + closed + "/FILENAME");
        File rec = new File(recordedCall(1.5).getPath());
        SIPNotification.Vrec failed = awaitVrec(4, 2, 30);
        assertTrue(failed.getReason(), failed.getReason().startsWith("upload error"));
        assertTrue(core().pendingUploads, core().pendingUploads.contains(rec.getPath()));
        assertTrue(rec.isFile());

        assertTrue(phone.sdk.recFilesClear());
        assertEquals("", core().pendingUploads);
        assertTrue("recFilesClear keeps the file", rec.isFile());
        assertTrue(phone.sdk.recFilesDel());
        assertFalse("recFilesDel deletes the recording", rec.exists());
        assertEquals("", phone.sdk.getLastRecFileName());
    }

    /** voicerecformat 2: two mono files, what is sent and what is received, both uploaded. */
    @Test
    public void twoFilesLayout() throws Exception {
        start("voicerecformat", "2", "keeprecfiles", "1", "voicerechttp_addr", http.url("/two/FILENAME"));
        File out = new File(recordedCall(2.5).getPath());
        assertTrue(out.getName(), out.getName().endsWith("_out.wav"));
        File in = new File(out.getPath().replace("_out.wav", "_in.wav"));
        assertTrue(phone.why(), phone.await(20, () -> http.requests("/two/").size() == 2));
        assertEquals(1, wavFormat(bytes(out))[0]);
        assertEquals(bytes(out).length, bytes(in).length);
        assertTrue("the tone in " + out, CallTest.toneSeconds(out, TONE_HZ) >= 1.5);
        assertTrue("the echo in " + in, CallTest.toneSeconds(in, TONE_HZ) >= 0.5);
    }
}
