package quarivia;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Where settings come from and which source wins. */
public class ConfigurationTest {
    private File workdir;

    @Before
    public void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    private SipStackHandle start() {
        SipStackHandle sdk = new SipStackHandle();
        sdk.initStack();
        return sdk;
    }

    @Test
    public void eachSourceOverridesTheOneBelowIt() throws Exception {
        TestSupport.write(new File(workdir, "wpcfg.ini"), "# config\r\na=cfg\r\nb=cfg\r\nc=cfg\r\nd=cfg\r\n[section]\r\n");
        TestSupport.write(new File(workdir, PhoneCore.STORED_SETTINGS_FILE), "b=stored\nc=stored\nd=stored\n");
        QuariVia.commandline = "\r\nc=cmd\r\nd=cmd\r\n";
        SipStackHandle sdk = start();
        sdk.setParameter("d", "api");
        sdk.startStack();
        assertEquals("cfg", sdk.getParameter("a"));
        assertEquals("stored", sdk.getParameter("b"));
        assertEquals("cmd", sdk.getParameter("c"));
        assertEquals("api", sdk.getParameter("d"));
    }

    @Test
    public void commandLineRules() throws Exception {
        QuariVia.commandline = "\r\n#comment=1\r\n/slash=1\r\n-dash=1\r\nquoted=\"two words\"\r\n\"qkey\"=v\r\n"
                + "nulled=NULL\r\nundef=undefined\r\ndef=DEF\r\ncolon:c1\r\nempty=\r\nkept=cmd\r\n";
        SipStackHandle sdk = start();
        sdk.setParameter("kept", "api");
        sdk.setParameter("undef", "before");
        sdk.setParameter("def", "before");
        sdk.startStack();
        assertEquals("", sdk.getParameter("#comment"));
        assertEquals("", sdk.getParameter("/slash"));
        assertEquals("", sdk.getParameter("-dash"));
        assertEquals("two words", sdk.getParameter("quoted"));
        assertEquals("v", sdk.getParameter("qkey"));
        assertEquals("c1", sdk.getParameter("colon"));
        assertEquals("before", sdk.getParameter("undef"));
        assertEquals("before", sdk.getParameter("def"));
        assertEquals("api", sdk.getParameter("kept"));
        assertEquals("", sdk.getParameter("empty"));
        assertEquals("", sdk.getParameter("nulled"));
        assertEquals("", QuariVia.commandline);
    }

    @Test
    public void savedSettingsSurviveARestartUntilDeleted() throws Exception {
        SipStackHandle first = start();
        first.setParameter("username", "1001");
        first.setParameter("serveraddress", "127.0.0.1");
        first.startStack();
        first.saveSettings();
        first.stop(false);
        assertTrue(TestSupport.read(new File(workdir, PhoneCore.STORED_SETTINGS_FILE)).contains("username=1001"));

        SipStackHandle second = start();
        second.startStack();
        assertEquals("1001", second.getParameter("username"));
        assertEquals("127.0.0.1", second.quariVia.GetFieldServer());
        String hash = second.getConfigHash();
        second.setParameter("username", "1002");
        assertNotEquals(hash, second.getConfigHash());
        assertTrue(second.deleteSettings());
        assertFalse(new File(workdir, PhoneCore.STORED_SETTINGS_FILE).exists());
        assertEquals("1002", second.getParameter("username"));
        assertEquals("", second.getParameter("serveraddress"));
    }

    @Test
    public void aStopBeforeTheStartLeavesTheSettingsToBeLoaded() throws Exception {
        TestSupport.write(new File(workdir, "wpcfg.ini"), "a=cfg\r\n");
        TestSupport.write(new File(workdir, PhoneCore.STORED_SETTINGS_FILE), "b=stored\n");
        QuariVia.commandline = "\r\nc=cmd\r\n";
        SipStackHandle sdk = start();
        sdk.stop(false);
        sdk.startStack();
        assertEquals("cfg", sdk.getParameter("a"));
        assertEquals("stored", sdk.getParameter("b"));
        assertEquals("cmd", sdk.getParameter("c"));
    }

    @Test
    public void aStopAfterDeleteSettingsDoesNotStoreTheAccountAgain() throws Exception {
        SipStackHandle sdk = start();
        sdk.setParameter("username", "1003");
        sdk.startStack();
        assertTrue(sdk.deleteSettings());
        sdk.stop(false);
        assertFalse(TestSupport.read(new File(workdir, PhoneCore.STORED_SETTINGS_FILE)).contains("username="));
    }

    @Test
    public void lineParametersFallBackToTheGlobalValue() {
        SipStackHandle sdk = start();
        sdk.setParameter("codec", "PCMU");
        sdk.setLineParameter(2, "codec", "PCMA", 1);
        assertEquals("PCMA", sdk.getLineParameter(2, "codec"));
        assertEquals("PCMU", sdk.getLineParameter(1, "codec"));
        assertEquals(new File(System.getProperty("quarivia.workdir")).getAbsolutePath() + File.separator, sdk.getWorkdir());
        assertEquals(sdk.getDeviceId(), sdk.getDeviceId());
    }
}
