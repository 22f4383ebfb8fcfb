package quarivia;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In-call control, through SipStackHandle as an SDK user calls it, against sipp.
 *
 * The phone registers nowhere (register=false) and has sipp's address as its server. sipp plays
 * the called party with the scenarios in src/test/resources/sipp, which check the SIP they get;
 * their SDP sends the phone's RTP to a socket of the test (RtpPeer), since sipp keeps no record of
 * the RTP it receives: the number dialled is that socket's port, which the scenarios put in their
 * SDP. The microphone is the stand-in sound device (stubs/sound) looping a 440 Hz tone.
 */
public class InCallTest {
    private static final int MIC_HZ = 440;
    /** RFC 4733 payload type in the scenarios' SDP. */
    private static final int TELEPHONE_EVENT = 101;

    private TestPhone phone;
    private SippPeer sipp;
    private RtpPeer rtp;
    private RtpPeer rtp2;

    @BeforeClass
    public static void microphone() throws Exception {
        TestSupport.toneSoundDevice("incallsound", MIC_HZ);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        // A static, so each test clears it; otherwise a value set by an earlier test in the same
        // JVM would carry over.
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        // Each field is null-checked because a test can fail before start assigns it, and only the
        // conference test opens rtp2.
        if (phone != null) {
            phone.stop();
        }
        if (sipp != null) {
            sipp.stop();
        }
        for (RtpPeer r : new RtpPeer[] { rtp, rtp2 }) {
            if (r != null) {
                r.close();
            }
        }
    }

    /** sipp running scenario for this many calls (-m), and a phone with sipp as its server. */
    private void start(String scenario, int calls, String... settings) throws Exception {
        // With -m sipp exits after that many calls. waitFor then returns its exit code, which is 0
        // only when every call passed every step of the scenario.
        sipp = SippPeer.launch(scenario, "u1", 0, null, "-m", Integer.toString(calls));
        phone = TestPhone.start(sipp.port, settings);
        phone.sipp = sipp;
    }

    @Test
    public void statusTextAndIdAreThoseOfTheLine() throws Exception {
        start("uas", 1);
        int line = phone.callAndAwaitAnswer("1002");
        assertEquals("In Call", phone.sdk.getStatusText(line));
        assertEquals(SIPNotification.Status.STATUS_CALL_SPEAKING, phone.sdk.getStatusId(line));
    }

    // ------------------------------------------------------------------ in-call control

    @Test
    public void holdUnholdDtmfAndTransferReachThePeer() throws Exception {
        rtp = new RtpPeer();
        start("uas_incall.xml", 1);
        SipStackHandle sdk = phone.sdk;
        int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        // The same query gives 0 once the transfer has ended the call, as the end of this test
        // checks.
        assertEquals(2, sdk.isInCall());

        // hold: a re-INVITE with a=sendonly (sipp checks it); unhold: a=sendrecv
        assertTrue(sdk.hold(line, true));
        // The first ACK belongs to the answered INVITE, the second to the hold re-INVITE and the
        // third to the unhold. Waiting on each ACK lets sipp finish one re-INVITE before the next
        // one starts.
        assertTrue("not on hold" + phone.why(), phone.await(5, () -> sdk.isOnHold(line) == 2 && sipp.received("ACK") >= 2));
        // Here it takes the line off hold, as the next await checks.
        assertTrue(sdk.holdChange(line));
        assertTrue("still on hold" + phone.why(), phone.await(5, () -> sdk.isOnHold(line) == 0 && sipp.received("ACK") >= 3));
        // 3 INVITEs in all: the call, hold and unhold.
        assertEquals(phone.why(), 3, sipp.received("INVITE"));

        // DTMF: one RFC 4733 event each (own timestamp, marker on its first packet, end bit)
        long t = System.currentTimeMillis();
        assertTrue(sdk.dtmf(line, "12#"));
        // One entry per digit, in dialled order. Equality with the whole list also fails on a
        // repeated or extra event.
        List<String> want = Arrays.asList("1^!", "2^!", "#^!");
        assertTrue("events at the peer: " + rtp.events(TELEPHONE_EVENT, t) + phone.why(),
                phone.await(5, () -> rtp.events(TELEPHONE_EVENT, t).equals(want)));

        // transfer: REFER with Refer-To sip:1003@... (sipp checks it, answers 202 and a NOTIFY
        // with a 200 sipfrag), after which the phone ends the call with BYE
        assertTrue(sdk.transfer(line, "1003"));
        SIPNotification.CDR cdr = phone.awaitCdr(line, 10);
        assertEquals(cdr.toString(), "Transferred", cdr.getDiscReason());
        // Non-zero when any scenario step, such as checking the REFER or the NOTIFY exchange, went
        // wrong.
        assertEquals("sipp: a step of hold, unhold or transfer went wrong" + phone.why(), 0, sipp.waitFor(10));
        String refer = sipp.receivedMessage("REFER ");
        // (?s) lets .* run across the message's line breaks. The "\n" makes Refer-To match only at
        // the start of a header line.
        assertTrue(refer, refer.matches("(?s).*\nRefer-To: *<sip:1003@.*"));
        assertEquals(0, sdk.isInCall());
    }

    // ------------------------------------------------------------------ rules

    /** Polls for ms: the window [start, end] in time (ms) that the peers' packets are read in. */
    private long[] listen(long ms) throws InterruptedException {
        // The returned window bounds the packets that rtp.level and rtp.count read for this
        // interval.
        long from = System.currentTimeMillis();
        phone.pause(ms);
        return new long[] { from, System.currentTimeMillis() };
    }

    @Test
    public void muteSendsSilenceWhileRtpGoesOn() throws Exception {
        rtp = new RtpPeer();
        start("uas_rtp.xml", 1);
        SipStackHandle sdk = phone.sdk;
        int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        // Skips the start of the media, so the talking window holds only steady tone.
        phone.pause(500);
        long[] talking = listen(1000);
        assertTrue(sdk.mute(line, true));
        assertEquals(4, sdk.isMuted(line));
        // The 300 ms pauses keep packets sent around each switch out of the next window.
        phone.pause(300);
        long[] muted = listen(1000);
        assertTrue(sdk.mute(line, false));
        assertEquals(0, sdk.isMuted(line));
        phone.pause(300);
        long[] again = listen(1000);
        // muteWithDelay: both directions, after the delay (ms)
        assertTrue(sdk.muteWithDelay(line, true, 2));
        assertEquals(4, sdk.isMuted(line));
        // muteWithDelay returns only after its delay, so timing the call itself shows that the
        // delay was applied.
        long t = System.currentTimeMillis();
        assertTrue(sdk.muteWithDelay(line, false, 300));
        assertTrue("no delay", System.currentTimeMillis() - t >= 300);
        assertEquals(0, sdk.isMuted(line));

        double before = rtp.level(MIC_HZ, talking[0], talking[1]);
        double during = rtp.level(MIC_HZ, muted[0], muted[1]);
        double after = rtp.level(MIC_HZ, again[0], again[1]);
        String levels = "440 Hz at the peer: " + before + " talking, " + during + " muted, " + after + " unmuted";
        // Thresholds: the tone above 4000 while talking and unmuted, and below 50 while muted.
        assertTrue(levels, before > 4000 && after > 4000);
        assertTrue(levels, during < 50);
        // Payload type 0 (PCMU). Mute must keep RTP flowing, not stop it. 35 in one second is the
        // lower bound the test allows.
        int packets = rtp.count(0, muted[0], muted[1]);
        assertTrue(packets + " RTP packets in the muted second", packets >= 35);

        assertTrue(sdk.hangupById(line));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
    }

    @Test
    public void dtmfModeInfoSendsDigitsAsSipInfo() throws Exception {
        rtp = new RtpPeer();
        // dtmfmode 2 is the mode under test, where digits go as SIP INFO, not as RTP events.
        start("uas_info.xml", 1, "dtmfmode", "2");
        SipStackHandle sdk = phone.sdk;
        int line = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        long t = System.currentTimeMillis();
        assertTrue(sdk.dtmf(line, "5#"));
        // Waits for both INFOs before hanging up, so the BYE cannot overtake the digits.
        assertTrue("sipp got no 2 INFOs" + phone.why(), phone.await(5, () -> sipp.received("INFO") >= 2));
        assertTrue(sdk.hangupById(line));
        // sipp checked each INFO: Content-Type application/dtmf-relay, Signal=5, then Signal=#
        assertEquals(phone.why(), 0, sipp.waitFor(10));
        // Long.MAX_VALUE leaves the window open-ended, covering everything sent since dialling.
        assertEquals("telephone-event packets were sent too", 0, rtp.count(TELEPHONE_EVENT, t, Long.MAX_VALUE));
    }

    /**
     * Two calls, to two peers that each send a tone of their own (700 and 1100 Hz; the phone's
     * microphone is 440 Hz). Before the conference each peer receives only the microphone; once
     * the lines are conferenced, what line 2's peer sends is in what line 1 sends to its peer, and
     * the other way round: the phone mixes the lines' audio.
     */
    @Test
    public void conferenceMixesTheLines() throws Exception {
        rtp = new RtpPeer();
        rtp2 = new RtpPeer();
        // 2 calls, one per peer; sipp exits only after both have ended.
        start("uas_rtp.xml", 2);
        SipStackHandle sdk = phone.sdk;
        int line1 = phone.callAndAwaitAnswer(Integer.toString(rtp.port));
        int line2 = phone.callAndAwaitAnswer(Integer.toString(rtp2.port));
        assertNotEquals(line1, line2);
        assertEquals(2, sdk.getConnectedCallCount());
        // The peers' tones start before the apart window, so hearing them there would mean mixing
        // had already begun.
        rtp.sendTone(700);
        rtp2.sendTone(1100);
        phone.pause(500);
        long[] apart = listen(1000);
        assertTrue(sdk.confEx(line1, Integer.toString(line2)));
        // Gives the mix 800 ms to take effect before measuring.
        phone.pause(800);
        long[] joined = listen(1000);

        String levels = "line 1's peer hears 1100 Hz at " + rtp.level(1100, apart[0], apart[1]) + " apart, "
                + rtp.level(1100, joined[0], joined[1]) + " conferenced; line 2's peer hears 700 Hz at "
                + rtp2.level(700, apart[0], apart[1]) + " apart, " + rtp2.level(700, joined[0], joined[1]) + " conferenced" + phone.why();
        assertTrue(levels, rtp.level(1100, apart[0], apart[1]) < 200 && rtp2.level(700, apart[0], apart[1]) < 200);
        assertTrue(levels, rtp.level(1100, joined[0], joined[1]) > 3000 && rtp2.level(700, joined[0], joined[1]) > 3000);
        assertTrue(levels, rtp.level(MIC_HZ, joined[0], joined[1]) > 3000);

        // -2 ends both lines here: sipp, run for 2 calls, exits with 0 only once both are gone.
        assertTrue(sdk.hangupById(-2));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
    }

    /** sipp holds the phone (a=sendonly) and resumes (a=sendrecv): a STATUS with hold state 3, then 0. */
    @Test
    public void peerHoldAndResumeGiveStatus() throws Exception {
        start("uas_held.xml", 1);
        int line = phone.callAndAwaitAnswer("1002");
        // Notifications are read from this offset on, so only those after the answer count.
        int from = phone.notes.length();
        assertTrue(phone.why(), phone.await(5, () -> phone.statusLine("In Call", null, from) > 0));
        List<String> seen = new java.util.ArrayList<String>();
        for (String[] f : phone.fields("STATUS", from)) {
            // Field 3 is the status text and field 13 the hold state, as the expected list shows.
            seen.add(f[3] + " " + f[13]);
        }
        assertEquals(phone.why(), "[Hold 3, In Call 0]", seen.toString());
        assertTrue(phone.sdk.hangupById(line));
        assertEquals(phone.why(), 0, sipp.waitFor(10));
    }

    /**
     * The phone follows a REFER it receives: sipp answers, then refers the phone to
     * sip:1003@<sipp itself>; the phone answers 202, calls the target on another line (through
     * its server, sipp, as every request it makes), reports by NOTIFY and leaves the first call.
     */
    @Test
    public void incomingReferIsFollowed() throws Exception {
        start("uas_refer.xml", 2);
        SipStackHandle sdk = phone.sdk;
        int line = phone.callAndAwaitAnswer("1002");
        // The refer target is sipp itself, so the second call also runs the scenario. That is why
        // sipp was started for 2 calls.
        String target = "sip:1003@127.0.0.1:" + sipp.port;
        assertTrue("the phone did not call " + target + phone.why(),
                phone.await(10, () -> phone.statusLine("In Call", target, 0) > 0));
        int line2 = phone.statusLine("In Call", target, 0);
        assertNotEquals(line, line2);
        SIPNotification.CDR cdr = phone.awaitCdr(line, 10);
        assertEquals(cdr.toString(), 1, cdr.getDiscParty());
        assertEquals(cdr.toString(), "Transferred", cdr.getDiscReason());
        // Only the call to the transfer target is left.
        assertEquals(1, sdk.getConnectedCallCount());
        assertTrue(sdk.hangupById(line2));
        assertEquals("sipp: no 202, NOTIFY or BYE as expected" + phone.why(), 0, sipp.waitFor(10));
    }
}
