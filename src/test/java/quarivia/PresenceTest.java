package quarivia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Presence, BLF and voicemail through SipStackHandle against sipp (the scenarios
 * subscribe_*.xml, publish.xml and uac_subscribe*.xml in src/test/resources/sipp). The phone
 * registers nowhere: its server address is sipp's, so its SUBSCRIBE and PUBLISH go there.
 */
public class PresenceTest {
    private TestPhone phone;
    private SippPeer sipp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        // commandline is static; it is cleared so no earlier test's value carries into this stack.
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
        // static: back to its default for the next stack of this JVM
        PhoneCore.enablePresence = 0;
    }

    private TestPhone start(int sippPort, String... settings) throws Exception {
        phone = TestPhone.start(sippPort, settings);
        phone.sipp = sipp;
        return phone;
    }

    /** The parsed notifications of a type (e.g. "PRESENCE"). */
    private java.util.List<SIPNotification> polled(String type) {
        java.util.List<SIPNotification> l = new java.util.ArrayList<SIPNotification>();
        // Field 0 is dropped and the rest rejoined with commas, so parseNotification sees
        // "TYPE,..." and commas inside a field such as chat text survive.
        for (String[] f : phone.fields(type, 0)) {
            l.add(phone.sdk.parseNotification(String.join(",", java.util.Arrays.copyOfRange(f, 1, f.length))));
        }
        return l;
    }

    private void awaitSipp() throws InterruptedException {
        // The scenario must end with 0 from waitFor within 15 s; phone.why() is added to the
        // message for diagnosis.
        assertEquals("sipp's scenario" + phone.why(), 0, sipp.waitFor(15));
    }

    @Test
    public void presenceSubscriptionGivesPresenceNotifications() throws Exception {
        sipp = SippPeer.start("subscribe_presence.xml", "u1");
        start(sipp.port);
        assertTrue(phone.sdk.checkPresence("1002"));
        // Two PRESENCE notifications are expected, Available first and then Offline.
        assertTrue("no PRESENCE notification" + phone.why(), phone.await(10, () -> polled("PRESENCE").size() >= 2));
        SIPNotification.Presence open = (SIPNotification.Presence) polled("PRESENCE").get(0);
        assertEquals("1002", open.getPeer());
        assertEquals("Available", open.getStatusText());
        assertEquals(SIPNotification.Presence.PRESENCE_ONLINE, open.getStatus());
        SIPNotification.Presence closed = (SIPNotification.Presence) polled("PRESENCE").get(1);
        assertEquals("Offline", closed.getStatusText());
        assertEquals(SIPNotification.Presence.PRESENCE_OFFLINE, closed.getStatus());
        // The stored contact presence follows the latest NOTIFY.
        assertEquals("Offline", phone.sdk.getContactPresenceStr("1002"));
        // getContactPresence gives the numeric status as a string.
        assertEquals(Integer.toString(SIPNotification.Presence.PRESENCE_OFFLINE), phone.sdk.getContactPresence("1002"));

        // unsubscribe: SUBSCRIBE with Expires: 0 in the dialog (sipp checks it), the last NOTIFY answered
        assertTrue(phone.sdk.unsubscribe());
        awaitSipp();
        // The final NOTIFY, though answered, adds no PRESENCE notification.
        assertEquals(2, polled("PRESENCE").size());
    }

    @Test
    public void thePresenceUserListIsSubscribedAtStartWhenPresenceIsOn() throws Exception {
        sipp = SippPeer.start("subscribe_presence.xml", "u1");
        // There is no checkPresence call here: with enablepresence 1 the start alone subscribes
        // 1002 from presenceuserlist.
        start(sipp.port, "enablepresence", "1", "presenceuserlist", "1002");
        assertTrue("no PRESENCE notification" + phone.why(), phone.await(10, () -> polled("PRESENCE").size() >= 2));
        assertEquals("Available", ((SIPNotification.Presence) polled("PRESENCE").get(0)).getStatusText());
        assertTrue(phone.sdk.unsubscribe());
        awaitSipp();
    }

    @Test
    public void blfNotifyGivesBlfAndTheSubscriptionIsRefreshedBeforeItEnds() throws Exception {
        sipp = SippPeer.start("subscribe_blf.xml", "u1");
        start(sipp.port);
        assertTrue(phone.sdk.checkBlf("1003"));
        assertTrue("no BLF notification" + phone.why(), phone.await(10, () -> polled("BLF").size() >= 1));
        SIPNotification.BLF blf = (SIPNotification.BLF) polled("BLF").get(0);
        assertEquals("1003", blf.getPeer());
        assertEquals(SIPNotification.BLF.STATUS_CONFIRMED, blf.getStatus());
        assertEquals(SIPNotification.BLF.DIR_OUT, blf.getDirecton());
        assertTrue(blf.getCallid(), blf.getCallid().startsWith("blfcall-"));
        // granted 2 s: the refresh comes before they end
        assertTrue("no refresh" + phone.why(), phone.await(5, () -> sipp.received("SUBSCRIBE") >= 2));
        // Unsubscribing lets the scenario reach its end.
        assertTrue(phone.sdk.disableBlf("1003"));
        awaitSipp();
    }

    @Test
    public void mwiNotifyGivesMwiBehindTheVoicemailSetting() throws Exception {
        sipp = SippPeer.start("subscribe_mwi.xml", "u1");
        start(sipp.port);
        // below licence level 30 the loader keeps voicemail at 0: the check is off
        assertEquals(0, phone.sdk.quariVia.common.voicemail);
        // With voicemail at 0 the default check returns false; the 300 ms pause gives a stray
        // SUBSCRIBE time to show up.
        assertFalse(phone.sdk.checkVoicemailDefault());
        phone.pause(300);
        assertEquals(0, sipp.received("SUBSCRIBE"));

        // the field the gate sets, set as a licence of level 30 would leave it
        phone.sdk.quariVia.common.voicemail = 1;
        assertTrue(phone.sdk.checkVoicemail(1));
        assertTrue("no MWI notification" + phone.why(), phone.await(10, () -> polled("MWI").size() >= 1));
        SIPNotification.MWI mwi = (SIPNotification.MWI) polled("MWI").get(0);
        assertTrue(mwi.getHasMessage());
        assertEquals("*97", mwi.getVMNumber());
        assertEquals(TestPhone.USER, mwi.getTo());
        assertEquals(2, mwi.getCount());
        // the message field as sent (the parser's joined tail also carries its padding)
        assertEquals("2/8 (0/2)", phone.fields("MWI", 0).get(0)[6]);
        awaitSipp();
    }

    @Test
    public void publishCarriesTheStatusAndIsRefreshedWithItsEntityTag() throws Exception {
        // sipp is given the auth user TestPhone.USER and the password "s3cret-" followed by that
        // user, so the PUBLISH must authenticate with them.
        sipp = SippPeer.start("publish.xml", "u1", "authuser", TestPhone.USER, "authpass", "s3cret-" + TestPhone.USER);
        start(sipp.port);
        assertTrue(phone.sdk.setPresenceStatus("Away"));
        // The status just set is returned before sipp's answer is awaited.
        assertEquals("Away", phone.sdk.getPresenceStatus());
        awaitSipp();
        // The status is kept as lastpresence, the parameter aWatcherGetsOurPresence sets to give
        // the phone a status at start.
        assertEquals("Away", phone.sdk.getParameter("lastpresence"));
    }

    // ------------------------------------------------------------------ messages (uas_message.xml)

    /** sipp answers the phone's MESSAGE and sends one of this content type and text back. */
    private void exchange(String type, String text, String... settings) throws Exception {
        sipp = SippPeer.start("uas_message.xml", "u1", "ctype", type, "text", text);
        start(sipp.port, settings);
    }

    @Test
    public void chatTextWithCommasArrivesWhole() throws Exception {
        exchange("text/plain", "Hello B, this is A");
        assertTrue(phone.sdk.sendChat("2001", "Hi"));
        awaitSipp();
        // Exactly one CHAT: a second one would fail the wait.
        assertTrue("no CHAT" + phone.why(), phone.await(5, () -> polled("CHAT").size() == 1));
        // sipp ends its body with a line break
        assertEquals("Hello B, this is A", ((SIPNotification.Chat) polled("CHAT").get(0)).getMsg().trim());
    }

    @Test
    public void ussdReceivedIsReportedAndTheSenderHearsItWasSent() throws Exception {
        exchange("application/vnd.3gpp.ussd+xml", "<ussd-data><ussd-string>Balance: 5</ussd-string></ussd-data>");
        assertTrue(phone.sdk.sendUssd(-1, "2001", "*100#"));
        awaitSipp();
        assertTrue("no 2 USSD" + phone.why(), phone.await(5, () -> polled("USSD").size() == 2));
        // The two USSD notifications may arrive in either order; a sorted set compares them
        // regardless. Status 1 carries the sent *100#, status 2 the received text.
        java.util.Set<String> seen = new java.util.TreeSet<String>();
        for (SIPNotification n : polled("USSD")) {
            seen.add(((SIPNotification.USSD) n).getStatus() + " " + ((SIPNotification.USSD) n).getText());
        }
        assertEquals("[1 *100#, 2 Balance: 5]", seen.toString());
    }

    @Test
    public void sipMessagesSentAndReceivedAreNotified() throws Exception {
        exchange("text/plain", "ok", "sipmsgnotifications", "1");
        assertTrue(phone.sdk.sendChat("2001", "Hi"));
        awaitSipp();
        // Each SIP notification becomes "direction peer first-token|body": the first token is the
        // method, or SIP/2.0 for a response, and the body is what follows the blank line.
        String at = " 127.0.0.1:" + sipp.port + " ";
        java.util.List<String> seen = new java.util.ArrayList<String>();
        // The result is ignored: the containsAll below reports what was seen.
        phone.await(5, () -> polled("SIP").size() >= 4);
        for (SIPNotification n : polled("SIP")) {
            SIPNotification.SIP s = (SIPNotification.SIP) n;
            String m = s.getMessage();
            seen.add(s.getDirectionText() + at + m.substring(0, m.indexOf(' ')) + "|" + m.substring(m.indexOf("\r\n\r\n") + 4).trim());
        }
        // containsAll, not equals: further SIP messages and their order do not fail the check. The
        // responses carry an empty body.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("out" + at + "MESSAGE|Hi", "in" + at + "SIP/2.0|", "in" + at + "MESSAGE|ok", "out" + at + "SIP/2.0|")));
    }

    @Test
    public void aWatcherGetsOurPresence() throws Exception {
        // Both ports are picked first. The phone's server address is sipp's port, and sipp must
        // know the phone's port to send its SUBSCRIBE.
        int sippPort = SippPeer.freePort();
        int phonePort = SippPeer.freePort();
        start(sippPort, "signalingport", Integer.toString(phonePort), "enablepresence", "1", "lastpresence", "Away");
        // sipp is launched after the phone, so the phone already listens when the SUBSCRIBE
        // arrives.
        sipp = SippPeer.launch("uac_subscribe.xml", "u1", sippPort, "127.0.0.1:" + phonePort);
        phone.sipp = sipp;
        awaitSipp();
    }

    @Test
    public void aWatcherIsRefusedWhilePresenceIsOff() throws Exception {
        int sippPort = SippPeer.freePort();
        int phonePort = SippPeer.freePort();
        // enablePresence is static: set it, as another stack of this JVM may have left it on
        start(sippPort, "signalingport", Integer.toString(phonePort), "enablepresence", "0");
        sipp = SippPeer.launch("uac_subscribe_refused.xml", "u1", sippPort, "127.0.0.1:" + phonePort);
        phone.sipp = sipp;
        awaitSipp();
    }
}
