package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Through SipStackHandle: HTTP requests (synchronous, and asynchronous with an
 * ANSWER notification), files saved and loaded (locally, and remotely over HTTP and FTP), and
 * auto-provisioning from the address the settings give. The servers are the test's own: TestHttp
 * (com.sun.net.httpserver) and FtpPeer (pyftpdlib; those tests are skipped without it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpFilesTest {
    private SipStackHandle sdk;
    private TestHttp http;
    private FtpPeer ftp;
    private File workdir;

    @Before
    public void setUp() throws Exception {
        workdir = TestSupport.newWorkdir();
        QuariVia.commandline = "";
        http = new TestHttp();
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.stop(true);
        }
        if (http != null) {
            http.close();
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    /** A started stack that registers nowhere; settings are key, value pairs set before the start. */
    private void start(String... settings) {
        sdk = new SipStackHandle();
        assertTrue(sdk.initStack());
        sdk.setParameter("serveraddress", "127.0.0.1:5060");
        sdk.setParameter("username", "1001");
        sdk.setParameter("transport", "udp");
        sdk.setParameter("register", "false");
        for (int i = 0; i + 1 < settings.length; i += 2) {
            sdk.setParameter(settings[i], settings[i + 1]);
        }
        sdk.startStack();
    }

    private static boolean await(int seconds, java.util.function.BooleanSupplier cond) throws InterruptedException {
        return TestPhone.await(seconds, null, cond);
    }

    // ------------------------------------------------------------------ HTTP

    @Test
    public void httpRequestIsAnswered() throws Exception {
        start();
        http.answer("/hello", "hello, world 42");
        assertEquals("hello, world 42", sdk.httpRequest(http.url("/hello"), ""));
        assertEquals("GET", http.requests("/hello").get(0).method);
        assertEquals("hello, world 42", sdk.httpGet(http.url("/hello")));
        assertEquals("a=1&b=two", sdk.httpRequest(http.url("/echo"), "a=1&b=two"));
        TestHttp.Request post = http.requests("/echo").get(0);
        assertEquals("POST", post.method);
        assertEquals("a=1&b=two", post.text());
        assertTrue(sdk.httpPost(http.url("/echo"), "x=1"));
        assertEquals("x=1", http.requests("/echo").get(1).text());
        // failures: an error status, nobody listening
        http.status("/missing", 404);
        assertEquals("ERROR: no answers", sdk.httpRequest(http.url("/missing"), ""));
        assertFalse(sdk.httpPost(http.url("/missing"), "x=1"));
        assertEquals("", sdk.httpGet("http://127.0.0.1:" + SippPeer.freePort() + "/"));
    }

    @Test
    public void httpRequestAsyncGivesAnAnswerNotification() throws Exception {
        start();
        http.answer("/balance", "balance: 12,50 EUR");
        while (sdk.getNotification() != null) {
            // drop the start-up notifications
        }
        assertTrue(sdk.httpRequestAsync(http.url("/balance"), ""));
        SIPNotification.Answer answer = null;
        long end = System.currentTimeMillis() + 10000;
        while (answer == null && System.currentTimeMillis() < end) {
            SIPNotification n = sdk.getNotification();
            if (n instanceof SIPNotification.Answer) {
                answer = (SIPNotification.Answer) n;
            } else if (n == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull("no ANSWER notification", answer);
        assertEquals(SIPNotification.NOTIFICATION_ANSWER, answer.getNotificationType());
        assertEquals("balance: 12,50 EUR", answer.getResult());
        assertEquals(http.url("/balance"), answer.getRequest());
    }

    // ------------------------------------------------------------------ files

    @Test
    public void fileIsSavedAndLoaded() throws Exception {
        start();
        String text = "Grüße, line 1\nline 2\n";
        assertTrue(sdk.saveFile("notes/a.txt", text));
        assertEquals(text, sdk.loadFile("notes/a.txt"));
        assertEquals(text, new String(Files.readAllBytes(new File(workdir, "notes/a.txt").toPath()), StandardCharsets.UTF_8));

        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < 256; i++) {
            raw.append((char) i);
        }
        assertTrue(sdk.saveFileRaw("raw.bin", raw.toString()));
        File f = new File(workdir, "raw.bin");
        assertTrue(await(5, () -> f.length() == 256));
        byte[] b = Files.readAllBytes(f.toPath());
        for (int i = 0; i < 256; i++) {
            assertEquals(i, b[i] & 0xFF);
        }
        File abs = new File(Files.createTempDirectory("qvfiles").toFile(), "abs.txt");
        assertTrue(sdk.saveFile(abs.getPath(), "absolute"));
        assertEquals("absolute", sdk.loadFile(abs.getPath()));
        assertEquals("", sdk.loadFile("no-such-file.txt"));
    }

    @Test
    public void remoteFileOverHttp() throws Exception {
        start("http_addr", http.url("/files"));
        assertTrue(sdk.saveFileRemote("remote.txt", "remote text, saved"));
        assertTrue(await(10, () -> http.files.containsKey("/files/remote.txt")));
        assertEquals("remote text, saved", new String(http.files.get("/files/remote.txt"), StandardCharsets.UTF_8));
        assertEquals("remote text, saved", sdk.loadFileRemoteSync("remote.txt"));

        File local = new File(workdir, "remote.txt");
        assertTrue(local.delete());
        assertTrue(sdk.loadFileRemote("remote.txt"));
        assertTrue(await(10, () -> local.length() == 18));
        assertEquals("remote text, saved", sdk.loadFile("remote.txt"));
        assertEquals("", sdk.loadFileRemoteSync("missing.txt"));
    }

    /** httpuploadmode 4: the upload goes out in chunks. */
    @Test
    public void uploadModeFourSendsChunks() throws Exception {
        start("http_addr", http.url("/files"), "httpuploadmode", "4");
        assertTrue(sdk.saveFileRemote("chunked.txt", "sent in chunks"));
        assertTrue(await(10, () -> http.files.containsKey("/files/chunked.txt")));
        assertEquals("sent in chunks", new String(http.files.get("/files/chunked.txt"), StandardCharsets.UTF_8));
        assertEquals("chunked", http.requests("/files").get(0).header("transfer-encoding").toLowerCase());
    }

    /** A server that takes the upload and closes without an answer: the upload failed (VREC stage 4). */
    @Test
    public void uploadWithoutAnAnswerFails() throws Exception {
        try (java.net.ServerSocket mute = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                while (!mute.isClosed()) {
                    try (java.net.Socket s = mute.accept()) {
                        s.setSoTimeout(500);
                        while (s.getInputStream().read(new byte[4096]) > 0) {
                            // read all, answer nothing
                        }
                    } catch (java.net.SocketTimeoutException e) {
                        // all read: closed unanswered
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
            start("http_addr", "http://127.0.0.1:" + mute.getLocalPort() + "/files");
            StringBuilder seen = new StringBuilder();
            assertTrue(sdk.saveFileRemote("lost.txt", "never answered"));
            assertTrue("no upload result: " + seen, await(30, () -> {
                for (SIPNotification n; (n = sdk.getNotification()) != null;) {
                    seen.append(n).append('\n');
                }
                return seen.indexOf("VREC,-1,4,3,") >= 0 || seen.indexOf("VREC,-1,3,3,") >= 0;
            }));
            assertTrue(seen.toString(), seen.indexOf("VREC,-1,4,3,") >= 0);
        }
    }

    @Test
    public void remoteFileOverFtp() throws Exception {
        ftp = FtpPeer.start();
        start("ftp_addr", ftp.url());
        assertTrue(sdk.saveFileRemote("ftp.txt", "over ftp"));
        File up = ftp.awaitFile("ftp.txt", 8, 10);
        assertEquals("over ftp", new String(Files.readAllBytes(up.toPath()), StandardCharsets.UTF_8));
        assertEquals("over ftp", sdk.loadFileRemoteSync("ftp.txt"));

        TestSupport.write(new File(ftp.dir, "down.txt"), "from the server");
        assertTrue(sdk.loadFileRemote("down.txt"));
        File local = new File(workdir, "down.txt");
        assertTrue(await(10, () -> local.length() == 15));
        assertEquals("from the server", sdk.loadFile("down.txt"));
    }

    // ------------------------------------------------------------------ provisioning

    /**
     * A server given as a bare key ("acme") with autoprovisioning on: the configuration for the
     * key comes from the provisioning address and is applied; its server fills the server field.
     */
    @Test
    public void provisioningAnswerIsApplied() throws Exception {
        http.answer("/prov/acme.ini", "# provisioned\r\nserveraddress=127.0.0.1:5098\r\ndisplayname=Provisioned Phone\r\nprovtest=42\r\n");
        start("serveraddress", "acme", "autoprovisioning", "1", "ftp_autoprovisioning", http.url("/prov/FILENAME"));
        assertEquals(1, http.requests("/prov/").size());
        assertEquals("/prov/acme.ini", http.requests("/prov/").get(0).path);
        assertEquals("42", sdk.getParameter("provtest"));
        assertEquals("Provisioned Phone", sdk.getParameter("displayname"));
        assertEquals("127.0.0.1:5098", sdk.quariVia.GetFieldServer());
        assertEquals("acme", sdk.getParameter("lastopcode"));
    }

    @Test
    public void provisioningOverFtp() throws Exception {
        ftp = FtpPeer.start();
        assertTrue(new File(ftp.dir, "prov").mkdir());
        TestSupport.write(new File(ftp.dir, "prov/acme.ini"), "serveraddress=127.0.0.1:5097\nprovtest=ftp\n");
        assertTrue(new File(ftp.dir, "book").mkdir());
        TestSupport.write(new File(ftp.dir, "book/contacts.txt"), "1002,1003\n1004\n");
        start("serveraddress", "acme", "autoprovisioning", "1", "ftp_autoprovisioning", ftp.url() + "/prov",
                "loadcontacts", "2", "ftp_contacts", ftp.url() + "/book");
        assertEquals("ftp", sdk.getParameter("provtest"));
        assertEquals("127.0.0.1:5097", sdk.quariVia.GetFieldServer());
        // the contact list (loadcontacts with ftp_contacts) comes with it and becomes the contacts
        File contacts = new File(workdir, "contacts.txt");
        assertTrue(await(10, () -> contacts.length() == 15));
        assertEquals("1002,1003\n1004\n", sdk.loadFile("contacts.txt"));
        assertEquals("1002,1003,1004", sdk.getContacts());
    }

    /** The server contact check (task 5): the contact list goes to the server's HTTP API (http_addr), its answer comes as SERVERCONTACTS. */
    @Test
    public void serverContactCheck() throws Exception {
        start("http_addr", http.url("/echo"));
        while (sdk.getNotification() != null) {
            // drop the start-up notifications
        }
        new AsyncTaskThread(sdk.quariVia.common, AsyncTaskThread.API_REQ, "1002:1,1003:0");
        StringBuilder seen = new StringBuilder();
        assertTrue("no SERVERCONTACTS: " + seen, await(10, () -> {
            SIPNotification n = sdk.getNotification();
            if (n != null) {
                seen.append(n.toString()).append('\n');
            }
            return seen.toString().contains("1002:1,1003:0");
        }));
        assertEquals("1002:1,1003:0", http.requests("/echo").get(0).text());
    }

    /** Without a provisioning address nothing is asked, and the server stays as given. */
    @Test
    public void noProvisioningAddressLeavesTheServer() throws Exception {
        start("serveraddress", "acme", "autoprovisioning", "1");
        assertEquals("acme", sdk.quariVia.GetFieldServer());
        assertEquals("", sdk.getParameter("lastopcode"));
        assertTrue(http.requests("/").isEmpty());
    }
}
