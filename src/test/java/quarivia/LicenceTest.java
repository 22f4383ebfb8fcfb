package quarivia;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check in force, through SipStackHandle: a key cannot be verified here, so
 * a key given at start or while running ends in "License verification failed" (licenseState 1)
 * and no licence level rises. The modal "Invalid license" dialogs are counted and closed.
 */
public class LicenceTest {
    private SipStackHandle sdk;
    private TestPhone phone;
    private final AtomicInteger dialogs = new AtomicInteger();
    /**
     * An identity set, so a dialog still visible on the next 50 ms poll (before dispose runs) is
     * counted only once.
     */
    private final java.util.Set<Window> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>());
    private Thread closer;

    @Before
    public void setUp() throws Exception {
        TestSupport.newWorkdir();
        QuariVia.commandline = "";
        // Static: cleared before and after each test, so a key cannot leak between tests.
        PhoneCore.licenseId = "";
        closer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible() && "Invalid license".equals(((JDialog) w).getTitle()) && seen.add(w)) {
                        dialogs.incrementAndGet();
                        // dispose goes through invokeLater to run on the event thread.
                        SwingUtilities.invokeLater(w::dispose);   // on the event thread: ends the modal dialog
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "licence dialog closer");
        // Daemon, so a closer that misses its interrupt never keeps the JVM alive.
        closer.setDaemon(true);
        closer.start();
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (phone != null) {
            phone.stop();
        }
        closer.interrupt();
        // Statics that these tests change. The TLS test leaves transport at 1.
        PhoneCore.licenseId = "";
        PhoneCore.transport = 0;
    }

    @Test
    public void keyAtStartFailsAndRaisesNoLevel() throws Exception {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:5999");
        sdk.setParameter("register", "false");
        sdk.setParameter("transport", "tls");
        sdk.setParameter("licenseid", "QV-1234-5678-9ABC");
        sdk.quariVia.init(); // the settings loader, with the licence check and its dialog
        assertEquals(1, sdk.quariVia.common.licenseState);
        assertEquals(0, PhoneCore.licenseLevel);
        assertEquals(0, PhoneCore.featureLevel);
        assertEquals("TLS stays TCP below licence level 40", 1, PhoneCore.transport);
        // Headless, no window can be shown, so the dialog count is checked only with a display.
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            assertTrue("no licence dialog", dialogs.get() > 0);
        }
    }

    @Test
    public void keySetWhileRunningFailsThroughTask6() throws Exception {
        phone = TestPhone.start(SippPeer.freeMediaPort());
        QuariVia q = phone.sdk.quariVia;
        assertEquals(0, q.common.licenseState);
        phone.sdk.setParameter("licenseid", "QV-1234-5678-9ABC");
        boolean[] shown = new boolean[1];
        // shown latches the label text, since the label may change again before licenseState
        // reaches 1.
        assertTrue("label5: " + q.label5.getText() + phone.why(), phone.await(10, () -> {
            shown[0] |= q.label5.getText().equals("License verification failed");
            return shown[0] && q.common.licenseState == 1;
        }));
        assertEquals(0, PhoneCore.licenseLevel);
        assertEquals("QV-1234-5678-9ABC", PhoneCore.licenseId);
    }
}
