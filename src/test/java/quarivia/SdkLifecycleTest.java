package quarivia;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK lifecycle through SipStackHandle. */
public class SdkLifecycleTest {

    @BeforeClass
    public static void workdir() throws Exception {
        TestSupport.newWorkdir();
    }

    @Test
    public void startsAnswersAndStops() {
        SipStackHandle sdk = new SipStackHandle();
        // The version reads "Unknown" until the stack has started, then "1.0".
        assertEquals("Unknown", sdk.getVersion());
        assertTrue(sdk.initStack());
        assertTrue(sdk.startStack());
        assertEquals("1.0", sdk.getVersion());
        assertEquals("ping", sdk.testEcho("ping"));
        assertFalse(sdk.isTerminated());
        // waitForTimeout returns false while the stack runs and true once it has terminated.
        assertFalse(sdk.waitForTimeout(50));
        sdk.stop(false);
        assertTrue(sdk.isTerminated());
        assertTrue(sdk.waitForTimeout(50));
        // After stop(false), the stack can be started again on the same handle.
        assertTrue(sdk.startStackOnly());
        assertFalse(sdk.isTerminated());
    }

    @Test
    public void theTickRunsAgainAfterARestart() throws Exception {
        SipStackHandle sdk = new SipStackHandle();
        sdk.startStack();
        assertTrue(sdk.restart());
        // The flag is set by hand; only a running tick clears it, so seeing 0 within 5 s shows the
        // tick restarted.
        sdk.quariVia.asynccfgsave = 1;
        assertTrue("no delayed settings save", TestPhone.await(5, null, () -> sdk.quariVia.asynccfgsave == 0));
        sdk.stop(false);
    }

    @Test
    public void requestStopEndsTheStackFromAnotherThread() {
        SipStackHandle sdk = new SipStackHandle();
        sdk.startStack();
        // requestStop returns at once; the stop itself completes within the wait below.
        sdk.requestStop();
        assertTrue(sdk.waitForTimeout(5000));
    }
}
