package quarivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * Video through ffmpeg/ffplay: a call to sipp that answers with an m=video line at a UDP socket of
 * the test gets ffmpeg's RTP (the lavfi test pattern, no camera needed) until hang-up; then the
 * rules the SDP and the ffmpeg command line are built by. ffplay's window plays no part.
 */
public class VideoTest {
    TestPhone phone;
    SippPeer sipp;
    DatagramSocket audio, video;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
        if (sipp != null) {
            sipp.stop();
        }
        for (DatagramSocket s : new DatagramSocket[] { audio, video }) {
            if (s != null) {
                s.close();
            }
        }
    }

    static DatagramSocket fiveDigitPort() throws Exception {
        for (int i = 0;; i++) {
            try {
                // An even five-digit port from 20000 to 27998. Both ports have five digits, so the
                // number dialled in videoCall splits evenly: 20000 and 20002 give 2000020002.
                return new DatagramSocket(20000 + 2 * (int) (Math.random() * 4000), InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException e) {
                // Gives up after 52 failed binds.
                if (i > 50) {
                    throw e;
                }
            }
        }
    }

    /** RTP packets of payload type pt arriving at video within ms. */
    int rtpPackets(int pt, long ms) throws Exception {
        byte[] buf = new byte[2048];
        int n = 0;
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // At least 1 ms, because a timeout of 0 would block forever.
            video.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                video.receive(p);
            } catch (SocketTimeoutException e) {
                break;
            }
            // Longer than the 12-byte RTP header, RTP version 2, and the payload type with the
            // marker bit masked off.
            if (p.getLength() > 12 && (buf[0] & 0xC0) == 0x80 && (buf[1] & 0x7F) == pt) {
                n++;
            }
        }
        return n;
    }

    /** A video call to sipp (uas_video.xml) with this ffmpeg test source and log level: its line. */
    int videoCall(String source, String loglevel) throws Exception {
        assumeTrue("sipp is not installed", SippPeer.available());
        assumeTrue("ffmpeg is not installed", new PhoneCore().hasVideoBinary(true));
        audio = fiveDigitPort();
        video = fiveDigitPort();
        sipp = SippPeer.start("uas_video.xml", "u1");
        phone = TestPhone.start(sipp.port, "has_video", "true", "video_fakeinput", source, "loglevel", loglevel);
        phone.sipp = sipp;
        // The two ports are dialled back to back.
        return phone.callAndAwaitAnswer(audio.getLocalPort() + "" + video.getLocalPort());
    }

    @Test
    public void videoCallSendsFfmpegRtpToThePeerUntilHangup() throws Exception {
        int line = videoCall("testsrc=size=320x240:rate=10", "5");

        int during = 0;
        // Up to 20 windows of 500 ms, 10 s in all, to see 5 packets.
        for (int i = 0; i < 20 && during < 5; i++) {
            during += rtpPackets(96, 500);
        }
        assertTrue("no H264 RTP at the peer's video port" + phone.why(), during >= 5);
        assertTrue("no VIDEO,START" + phone.why(), phone.await(3, () -> phone.notes.indexOf("VIDEO,START,3," + line + ",") >= 0));
        String log = phone.sdk.core.recentLog();
        assertTrue(log, log.contains("-f lavfi -i testsrc=size=320x240:rate=10"));
        assertTrue(log, log.contains("-payload_type 96 rtp://127.0.0.1:" + video.getLocalPort()));

        assertTrue(phone.sdk.hangupById(line));
        assertTrue("no VIDEO,STOP" + phone.why(), phone.await(5, () -> phone.notes.indexOf("VIDEO,STOP,3," + line + ",") >= 0
                && phone.notes.indexOf("VIDEO,STOP,2," + line + ",") >= 0));
        long end = System.currentTimeMillis() + 8000;
        // Packets still in flight are drained for up to 8 s, until a 300 ms window stays empty.
        // After that, 1.5 s must pass with no packet.
        while (System.currentTimeMillis() < end && rtpPackets(96, 300) > 0) {
            phone.pause(10);
        }
        assertEquals("RTP still arrives after hang-up" + phone.why(), 0, rtpPackets(96, 1500));
        // Every process the phone started, ffmpeg and ffplay alike, has to have ended.
        assertTrue("ffmpeg/ffplay still run", phone.await(3, () -> phone.sdk.core.startedProcesses.stream().noneMatch(Process::isAlive)));
    }

    /** Below log level 5 ffmpeg's output is still read, and an ffmpeg that ends by itself is noticed. */
    @Test
    public void ffmpegThatEndsIsNoticedBelowLogLevelFive() throws Exception {
        // duration=1 ends the source after a second, so ffmpeg exits by itself.
        int line = videoCall("testsrc=size=320x240:rate=10:duration=1", "3");
        assertTrue("no VIDEO,START" + phone.why(), phone.await(5, () -> phone.notes.indexOf("VIDEO,START,3," + line + ",") >= 0));
        assertTrue("ffmpeg's end went unnoticed" + phone.why(), phone.await(10, () -> phone.notes.indexOf("VIDEO,STOP,3," + line + ",") >= 0));
        assertTrue(phone.sdk.hangupById(line));
    }

    @Test
    public void sdpAndCommandLineBuilding() throws Exception {
        PhoneCore core = new PhoneCore();
        // codec strings "NAME:pt" and the task's codec ids
        assertEquals(96, core.payloadTypeOf("H264:96"));
        assertEquals(-1020, core.codecIdOf("H264:96"));
        assertEquals(-1025, core.codecIdOf("VP8:97"));
        assertEquals("VP8", core.codecNameOf(-1025));
        // payload types from the settings
        core.setParameter("vp8_payload", "110", true, PhoneCore.SOURCE_CONFIG, false);
        assertTrue(core.videoCodecs().contains("VP8:110"));
        // the peer's profile-level-id sets the encoder profile and level
        assertTrue(core.parseH264Fmtp("packetization-mode=1;profile-level-id=4d0028"));
        assertEquals("main", core.fmtpProfile);
        assertEquals("4.0", core.fmtpLevel);
        // Without profile-level-id the call returns false.
        assertFalse(core.parseH264Fmtp("packetization-mode=1"));
        // command lines split at blanks outside quotes
        assertArrayEquals(new String[] { "ffmpeg", "-vf", "scale='min(640,iw)':-2", "-window_title", "quarivia -Remote video" },
                core.splitCommandLine("ffmpeg -vf \"scale='min(640,iw)':-2\" -window_title \"quarivia -Remote video\""));
        // the test pattern is the source when asked for, "none" turns it off
        core.setParameter("video_fakeinput", "testsrc", true, PhoneCore.SOURCE_CONFIG, false);
        assertEquals("testsrc", core.testSourceGraph());
        core.setParameter("video_fakeinput", "none", true, PhoneCore.SOURCE_CONFIG, false);
        assertEquals("", core.testSourceGraph());
        // binaries: found on the PATH, else the bare name for exec
        String ff = core.getVideoBinaryPath(true, true);
        // Either a path ending in ffmpeg or the bare name.
        assertTrue(ff, ff.equals("ffmpeg") || ff.endsWith("ffmpeg"));
    }
}
