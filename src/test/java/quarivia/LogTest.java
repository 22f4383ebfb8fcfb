package quarivia;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Log lines reach drainLogs and the log file, as the log level allows. */
public class LogTest {
    private static File workdir;

    @BeforeClass
    public static void setUp() throws Exception {
        // One workdir for the class. The log path must lie under it.
        workdir = TestSupport.newWorkdir();
    }

    @Test
    public void linesAreDrainedOnceAndWrittenToTheFile() throws Exception {
        SipStackHandle sdk = new SipStackHandle();
        sdk.startStack();
        assertTrue(sdk.setDebugLevel(3));
        // Drains the lines written at start, so only the lines added below are checked.
        sdk.drainLogs();
        assertTrue(sdk.addLog("first line"));
        assertTrue(sdk.addLogLevel(3, "second line"));
        // Level 4 is above the debug level of 3 and must be filtered out.
        sdk.addLogLevel(4, "too detailed");
        String drained = sdk.drainLogs();
        assertTrue(drained.contains("first line"));
        assertTrue(drained.contains("second line"));
        assertFalse(drained.contains("too detailed"));
        // A drained line is gone: a second drain must not return it again.
        assertFalse(sdk.drainLogs().contains("first line"));
        assertTrue(TestSupport.read(new File(sdk.getLogPath())).contains("second line"));
        assertTrue(sdk.getLogPath().startsWith(workdir.getAbsolutePath()));
    }
}
