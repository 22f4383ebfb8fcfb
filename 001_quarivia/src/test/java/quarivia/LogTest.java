package quarivia;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: log lines reach drainLogs and the log file, as the log level allows. */
public class LogTest {
    private static File workdir;

    @BeforeClass
    public static void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
    }

    @Test
    public void linesAreDrainedOnceAndWrittenToTheFile() throws Exception {
        SipStackHandle sdk = new SipStackHandle();
        sdk.startStack();
        sdk.drainLogs();
        assertTrue(sdk.addLog("first line"));
        assertTrue(sdk.addLogLevel(4, "second line"));
        String drained = sdk.drainLogs();
        assertTrue(drained.contains("first line"));
        assertTrue(drained.contains("second line"));
        assertEquals("", sdk.drainLogs());
        assertTrue(TestSupport.read(new File(sdk.getLogPath())).contains("second line"));
        assertTrue(sdk.getLogPath().startsWith(workdir.getAbsolutePath()));

        assertTrue(sdk.setDebugLevel(2));
        sdk.addLogLevel(4, "too detailed");
        assertEquals("", sdk.drainLogs());
    }
}
