package quarivia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Notifications reach the caller by poll, getNotification or a listener. */
public class NotificationTest {

    @BeforeClass
    public static void workdir() throws Exception {
        TestSupport.newWorkdir();
    }

    @Test
    public void queuedNotificationsArePolledOnceEach() throws Exception {
        SipStackHandle sdk = new SipStackHandle();
        sdk.startStack();
        String started = "";
        // Waits up to 50 × 100 ms = 5 s for the Ready status, collecting everything polled
        // meanwhile so the START lines can be checked below.
        for (int i = 0; i < 50 && !started.contains("STATUS,-1,Ready"); i++) {
            Thread.sleep(100);
            started += sdk.poll();
        }
        assertTrue(started.startsWith("WPNOTIFICATION,START,api\r\nWPNOTIFICATION,START,sip\r\n"));
        // Everything queued so far was taken by the polls above, so one more poll returns the
        // empty string.
        assertEquals("", sdk.poll());
        sdk.core.sendNotification("STATUS,1,Calling...,1002", 0);
        sdk.core.sendNotification("CHAT,1,1002,hi there", 0);
        // getNotification takes only the first queued entry, and its STATUS text reaches label5;
        // pollSync then returns the CHAT alone, so each notification is handed out once.
        SIPNotification first = sdk.getNotification();
        assertTrue(first instanceof SIPNotification.Status);
        assertEquals("Calling...", sdk.quariVia.label5.getText());
        assertEquals("WPNOTIFICATION,CHAT,1,1002,hi there\r\n", sdk.pollSync());
        // Once the queue is drained this returns null, not an empty notification.
        assertNull(sdk.getNotification());
    }

    @Test
    public void aListenerGetsEachNotificationInsteadOfTheQueue() {
        SipStackHandle sdk = new SipStackHandle();
        sdk.initStack();
        final List<SIPNotification> got = new ArrayList<SIPNotification>();
        // Set after initStack and before startStack, so even the START notification reaches the
        // listener.
        assertTrue(sdk.setNotificationListener(n -> got.add(n)));
        sdk.startStack();
        assertEquals(SIPNotification.NOTIFICATION_START, got.get(0).getNotificationType());
        sdk.stop(true);
        assertEquals(SIPNotification.NOTIFICATION_STOP, got.get(got.size() - 1).getNotificationType());
        // Notifications given to the listener are not queued as well.
        assertEquals("", sdk.poll());
    }

    @Test
    public void parsingPadsShortLinesAndKeepsLongOnes() {
        SipStackHandle sdk = new SipStackHandle();
        sdk.initStack();
        SIPNotification shortVideo = sdk.parseNotification("VIDEO,STOP,1,2");
        assertEquals(SIPNotification.NOTIFICATION_VIDEO, shortVideo.getNotificationType());
        assertEquals("VIDEO,STOP,1,2", shortVideo.toString());
        assertEquals(SIPNotification.NOTIFICATION_STATUS, sdk.parseNotification("STATUS").getNotificationType());
        assertEquals(SIPNotification.NOTIFICATION_INVALID, sdk.parseNotification("NOSUCHTYPE,1").getNotificationType());
        assertEquals(SIPNotification.NOTIFICATION_INVALID, sdk.parseNotification("").getNotificationType());
        // Fields past the CDR's own do not make the line invalid.
        SIPNotification.CDR cdr = (SIPNotification.CDR) sdk.parseNotification("CDR,1,1002,1001,1002,127.0.0.1:5060,1000,5,1,bye,extra,fields");
        assertEquals(1, cdr.getLine());
        SIPNotification.Log log = (SIPNotification.Log) sdk.parseNotification("LOG,EVENT,a text, with commas");
        assertTrue(log.toString().endsWith("with commas"));
        // a presence text that holds a keyword is mapped by it
        SIPNotification.Presence busy = (SIPNotification.Presence) sdk.parseNotification("PRESENCE,1002,Busy on the phone,,Bob,");
        assertEquals(SIPNotification.Presence.PRESENCE_BUSY, busy.getStatus());
    }
}
