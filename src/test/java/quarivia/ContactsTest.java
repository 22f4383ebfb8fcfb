package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Contacts, blacklist and whitelist through SipStackHandle, kept in the settings store;
 * the server contact check (task 5) against a small HTTP server of the test's own.
 */
public class ContactsTest {
    private File workdir;
    private SipStackHandle sdk;
    private HttpServer http;
    private final StringBuilder notes = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
        QuariVia.commandline = "";
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    /** A started stack that registers nowhere; settings are key, value pairs set before the start. */
    private SipStackHandle start(String... settings) {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:5060");
        sdk.setParameter("username", "1001");
        sdk.setParameter("register", "false");
        for (int i = 0; i + 1 < settings.length; i += 2) {
            sdk.setParameter(settings[i], settings[i + 1]);
        }
        sdk.startStack();
        return sdk;
    }

    private boolean await(double seconds, BooleanSupplier cond) throws InterruptedException {
        return TestPhone.await(seconds, () -> notes.append(sdk.poll()), cond);
    }

    @Test
    public void contactsAreKeptAndSurviveARestart() throws Exception {
        start();
        assertTrue(sdk.setContact("Alice Smith", "sip:alice@example.test"));
        assertTrue(sdk.setContactPhone("alice", "+36 1 234 5678"));
        assertTrue(sdk.setContactSpeedDial("alice", "7"));
        assertTrue(sdk.addContact("1002"));
        assertTrue(sdk.setContactName("1002", "Bob, the builder"));
        assertTrue(sdk.addContact("1003"));
        assertEquals("alice,1002,1003", sdk.getContacts());
        assertEquals("Alice Smith", sdk.getContactName("alice"));
        assertEquals("sip:alice@example.test", sdk.getContactSip("alice"));
        // found by phone number, speed dial or name as well
        assertEquals("alice,Alice Smith,+36 1 234 5678,sip:alice@example.test,7", sdk.getContact("+3612345678"));
        assertEquals("+36 1 234 5678", sdk.getContactPhone("7"));
        assertEquals("7", sdk.getContactSpeedDial("Alice Smith"));
        assertEquals("1002,Bob; the builder,,,", sdk.getContact("sip:1002@127.0.0.1"));
        assertTrue(sdk.delContact("1003"));
        assertFalse(sdk.delContact("1003"));
        assertEquals("", sdk.getContact("1003"));
        assertTrue(sdk.setContactStatus("1002", "Away"));
        assertEquals("Away", sdk.getContactPresenceStr("1002"));
        assertEquals(Integer.toString(SIPNotification.Presence.PRESENCE_AWAY), sdk.getContactPresence("1002"));
        sdk.saveSettings();
        sdk.stop(false);

        start();
        assertEquals("alice,1002", sdk.getContacts());
        assertEquals("Alice Smith", sdk.getContactName("alice"));
        assertEquals("Bob, the builder", sdk.getContactName("1002"));
        assertEquals("7", sdk.getContactSpeedDial("alice"));
        // setContacts replaces the list; the fields of dropped contacts go with them
        assertTrue(sdk.setContacts("1002, 1004"));
        assertEquals("1002,1004", sdk.getContacts());
        assertEquals("", sdk.getContactName("alice"));
        assertEquals("Bob, the builder", sdk.getContactName("1002"));
    }

    @Test
    public void blacklistBlocksAndTheWhitelistExempts() throws Exception {
        start();
        PhoneCore core = sdk.quariVia.common;
        assertTrue(sdk.setBlacklist("1003; +36-30-111"));
        assertTrue(sdk.addToBlacklist("\"Spam\" <sip:1004@example.test>"));
        assertEquals("1003,+3630111,1004", sdk.getBlacklist());
        assertTrue(core.isBlocked("1003"));
        assertTrue(core.isBlocked("sip:1004@127.0.0.1;user=phone"));
        assertTrue(core.isBlocked("+36 30 111"));
        assertFalse(core.isBlocked("1002"));
        // a whitelisted number is never blocked
        assertTrue(sdk.addToWhitelist("1004"));
        assertEquals("1004", sdk.getWhitelist());
        assertFalse(core.isBlocked("1004"));
        sdk.saveSettings();
        sdk.stop(false);

        start();
        assertEquals("1003,+3630111,1004", sdk.getBlacklist());
        assertTrue(sdk.quariVia.common.isBlocked("1003"));
        assertFalse(sdk.quariVia.common.isBlocked("1004"));
    }

    @Test
    public void whitelistOnlyModeBlocksEveryoneElse() throws Exception {
        start("blockmode", "1", "whitelist", "1002,1005");
        PhoneCore core = sdk.quariVia.common;
        assertFalse(core.isBlocked("sip:1002@127.0.0.1"));
        assertTrue(core.isBlocked("1003"));
        assertTrue(sdk.setWhitelist("1003"));
        assertFalse(core.isBlocked("1003"));
        assertTrue(core.isBlocked("1002"));
    }

    @Test
    public void numExistsAsksTheServerApi() throws Exception {
        final StringBuilder asked = new StringBuilder();
        // over 100 characters, with 1003 after them
        final String reply = "1002:1," + "9000:1,".repeat(15) + "1003:1";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (asked) {
                asked.append(ex.getRequestMethod()).append(' ').append(new String(in, "UTF-8"));
            }
            byte[] out = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        start("http_addr", "http://127.0.0.1:" + http.getAddress().getPort() + "/api");
        assertFalse("nothing to ask without contacts", sdk.numExists());
        assertTrue(sdk.setContacts("1002,1003,1004"));
        assertTrue(sdk.numExists());
        assertTrue("no SERVERCONTACTS" + notes, await(10, () -> notes.indexOf("SERVERCONTACTS," + reply) >= 0));
        assertEquals("POST op=numexists&username=1001&contacts=1002%2C1003%2C1004", asked.toString());
        PhoneCore core = sdk.quariVia.common;
        assertTrue("existing " + core.existingContacts, await(5, () -> core.missingContacts.length() > 0));
        assertEquals(",1002,1003,", core.existingContacts);
        assertEquals(",1004,", core.missingContacts);
    }

    @Test
    public void newUserIsAddedAndAnnounced() throws Exception {
        start();
        assertTrue(sdk.newUser("1007,Carol Jones"));
        assertTrue(await(5, () -> notes.indexOf("NEWUSER,1007,Carol Jones") >= 0));
        assertEquals("1007", sdk.getContacts());
        assertEquals("Carol Jones", sdk.getContactName("1007"));
    }
}
