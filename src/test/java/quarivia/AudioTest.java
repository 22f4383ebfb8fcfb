package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selnerio.OpusCodec;

/**
 * Audio devices and volume, through SipStackHandle, with the stand-in sound device
 * (stubs/sound, "Stub sound device") on the test classpath: its speaker writes what the phone
 * plays to the WAV file named by quarivia.sound.out. In a call with sipp (uas_rtp.xml), the test's
 * RTP socket (RtpPeer) sends the phone a 440 Hz tone, which the phone plays there.
 */
public class AudioTest {
    private static final String DEVICE = "Stub sound device";
    private static final int TONE_HZ = 440;

    private static File speaker;

    private TestPhone phone;
    private SippPeer sipp;
    private RtpPeer rtp;

    @BeforeClass
    public static void sound() throws Exception {
        File dir = Files.createTempDirectory("audiosound").toFile();
        speaker = new File(dir, "speaker.wav");
        System.clearProperty("quarivia.sound.in");   // the microphone is silent
        System.setProperty("quarivia.sound.out", speaker.getAbsolutePath());
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
        if (sipp != null) {
            sipp.stop();
        }
        if (rtp != null) {
            rtp.close();
        }
    }

    /**
     * Opus: a packet decoded with FEC gives the lost frame and its own, 640 bytes each (16 kHz,
     * 20 ms); a stereo frame is encoded with the frame size of one channel.
     */
    @Test
    public void opusFecDecodeAndStereoEncode() throws Exception {
        PhoneCore core = new PhoneCore();
        core.opusFec = 1;
        OpusCodec enc = new OpusCodec(), dec = new OpusCodec();
        assertTrue(enc.init(core, true, MediaSettings.OPUS_TYPE) && dec.init(core, false, MediaSettings.OPUS_TYPE));
        // 1280 bytes are 640 16-bit samples: two 20 ms mono frames at 16 kHz, or one stereo frame.
        byte[] pcm = new byte[1280];
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 640; i++) {
            // i / 2 is integer division, so each value is written twice in a row: read as
            // interleaved stereo, both channels carry the same sample.
            b.putShort(2 * i, (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * (i / 2) / 16000.0)));
        }
        byte[] packet = new byte[OpusCodec.MAX_PACKET_SIZE], out = new byte[4000];
        int n = 0;
        for (int i = 0; i < 5; i++) {
            n = enc.encode(pcm, 640, packet);
            assertEquals(640, dec.decode(Arrays.copyOf(packet, n), n, out, 640));
        }
        // Decoding the last packet again with FEC returns two frames, 2 × 640 = 1280 bytes: the
        // one taken as lost and the packet's own.
        assertEquals(1280, dec.decodeWithFec(Arrays.copyOf(packet, n), n, out, 1, 640));
        core.stereo = true;
        OpusCodec stereo = new OpusCodec();
        assertTrue(stereo.init(core, true, MediaSettings.OPUS_TYPE));
        assertTrue("stereo frame not encoded", stereo.encode(pcm, 1280, packet) > 2);
    }

    @Test
    public void deviceIsChosenAndSpeakerVolumeScalesThePlayedAudio() throws Exception {
        rtp = new RtpPeer();
        sipp = SippPeer.launch("uas_rtp.xml", "u1", 0, null);
        phone = TestPhone.start(sipp.port);
        phone.sipp = sipp;
        SipStackHandle sdk = phone.sdk;

        assertTrue(sdk.getAudioDeviceList(0), Arrays.asList(sdk.getAudioDeviceList(0).split("\r\n")).contains(DEVICE));
        assertTrue(sdk.getAudioDeviceList(1), Arrays.asList(sdk.getAudioDeviceList(1).split("\r\n")).contains(DEVICE));
        assertTrue(sdk.setAudioDevice(1, DEVICE));
        assertEquals(DEVICE, sdk.getAudioDevice(1));
        assertEquals(50, sdk.getVolume(1));

        // No 180 comes, so no ring-back line opens: the call's speaker line is the first, speaker.wav.
        int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        rtp.sendTone(TONE_HZ);
        phone.pause(1000);
        // These counts are positions in speaker.wav, so each slice below holds only what played
        // during that second.
        long unity0 = playedSamples();
        phone.pause(1000);
        long unity1 = playedSamples();
        assertTrue(sdk.setVolumeOut(25));
        assertEquals(25, sdk.getVolume(1));
        phone.pause(600);   // what was queued at volume 50 plays out
        long half0 = playedSamples();
        phone.pause(1000);
        long half1 = playedSamples();

        double[] s = samples(speaker);
        double unity = RtpPeer.amplitude(Arrays.copyOfRange(s, (int) unity0, (int) unity1), 8000, TONE_HZ);
        double half = RtpPeer.amplitude(Arrays.copyOfRange(s, (int) half0, (int) half1), 8000, TONE_HZ);
        String levels = "440 Hz in " + speaker + ": " + unity + " at volume 50, " + half + " at 25";
        // In 16-bit sample units: a silent or faint first window fails here, before the ratio
        // below is taken.
        assertTrue(levels, unity > 4000);
        // Halving the volume from 50 to 25 must halve the tone's amplitude: the ratio has to lie
        // between 0.45 and 0.55.
        assertEquals(levels, 0.5, half / unity, 0.05);

        assertTrue(sdk.hangupById(line));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
    }

    /** Samples (frames) in the playback file now: 16-bit mono at 8 kHz after the 44-byte header. */
    private static long playedSamples() {
        // File.length() is 0 for a file not yet created, so max keeps the count at 0 instead of
        // -22. For example, 16044 bytes give 8000 samples, one second at 8 kHz.
        return Math.max(0, (speaker.length() - 44) / 2);
    }

    /** The samples of a 16-bit mono WAV at 8 kHz (as the phone plays PCMU), read to the end of the file. */
    static double[] samples(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In the 44-byte header the sample rate is at offset 24 and the channel count at 22.
        assertEquals(f + " is not 8 kHz", 8000, b.getInt(24));
        assertEquals(f + " is not mono", 1, b.getShort(22));
        double[] s = new double[(b.limit() - 44) / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = b.getShort(44 + 2 * i);
        }
        return s;
    }
}
