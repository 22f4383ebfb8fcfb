package quarivia;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * A phone driven through SipStackHandle as an SDK user drives it, for the call tests against
 * sipp: it registers nowhere (register=false) and has sipp's address as its server, so what it
 * sends goes there. Notifications are polled into notes while the tests wait.
 */
final class TestPhone {
    static final String USER = "1001";

    final SipStackHandle sdk = new SipStackHandle();
    /** Every notification polled so far, one per line, each after "WPNOTIFICATION,". */
    final StringBuilder notes = new StringBuilder();
    /** The peer whose report goes into assertion messages, when set. */
    SippPeer sipp;

    /** A started stack with 127.0.0.1:sippPort as its server; settings are key, value pairs set before the start. */
    static TestPhone start(int sippPort, String... settings) throws Exception {
        TestPhone p = new TestPhone();
        assertTrue(p.sdk.initStack());
        p.sdk.setParameter("serveraddress", "127.0.0.1:" + sippPort);
        p.sdk.setParameter("username", USER);
        p.sdk.setParameter("password", "s3cret-" + USER);
        p.sdk.setParameter("transport", "udp");
        p.sdk.setParameter("register", "false");
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            p.sdk.setParameter(settings[i], settings[i + 1]);
        }
        p.sdk.startStack();
        // A non-empty address is taken as the sign that the SIP port is open.
        assertTrue("the stack did not open its SIP port" + p.why(), p.await(10, () -> p.sdk.getAddress().length() > 0));
        return p;
    }

    void stop() {
        sdk.stop(true);
    }

    /** Polls notifications until cond holds or seconds pass; true when it held. */
    boolean await(double seconds, BooleanSupplier cond) throws InterruptedException {
        return await(seconds, () -> notes.append(sdk.poll()), cond);
    }

    /** Runs poll (null: nothing) and checks cond every 50 ms until cond holds or seconds pass; true when it held. */
    static boolean await(double seconds, Runnable poll, BooleanSupplier cond) throws InterruptedException {
        // poll runs and cond is checked at least once, even when seconds is 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            if (poll != null) {
                poll.run();
            }
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Polls for ms milliseconds. */
    void pause(long ms) throws InterruptedException {
        // cond never holds, so this polls for the whole time.
        await(ms / 1000.0, () -> false);
    }

    /** Calls number on a new line and waits (at most 10 s) for it to be in call: its line. */
    int callAndAwaitAnswer(String number) throws InterruptedException {
        // Only STATUS lines that come after this offset count, so an earlier call to the same
        // number cannot match.
        String before = notes.toString();
        assertTrue(sdk.call(-1, number));
        assertTrue("no STATUS In Call for " + number + why(),
                await(10, () -> statusLine("In Call", number, before.length()) > 0));
        return statusLine("In Call", number, before.length());
    }

    /** The fields of the notification lines of this type (e.g. "STATUS", "DTMF", "CDR"), from char offset from of notes. */
    java.util.List<String[]> fields(String type, int from) {
        return fields(notes, type, from);
    }

    /** The fields of the notification lines of this type in polled notes (one per line, each after "WPNOTIFICATION,"), from char offset from. */
    static java.util.List<String[]> fields(StringBuilder notes, String type, int from) {
        java.util.List<String[]> l = new java.util.ArrayList<String[]>();
        // from is clipped to the length of the notes, so a stale offset gives no lines instead of
        // throwing.
        for (String line : notes.substring(Math.min(from, notes.length())).split("\r\n")) {
            // The -1 limit keeps trailing empty fields, so field positions stay fixed.
            String[] f = line.split(",", -1);
            if (f.length > 2 && f[0].equals("WPNOTIFICATION") && f[1].equals(type)) {
                l.add(f);
            }
        }
        return l;
    }

    /** The polled notes, each notification parsed by sdk. */
    static java.util.List<SIPNotification> parsed(SipStackHandle sdk, StringBuilder notes) {
        java.util.List<SIPNotification> list = new java.util.ArrayList<SIPNotification>();
        for (String line : notes.toString().split("\r\n")) {
            if (line.startsWith("WPNOTIFICATION,")) {
                list.add(sdk.parseNotification(line.substring("WPNOTIFICATION,".length())));
            }
        }
        return list;
    }

    /** The line of the first STATUS with this text (and, when not null, this peer), from offset from; -1 when none. */
    int statusLine(String text, String peer, int from) {
        for (String[] f : fields("STATUS", from)) {
            // Fields: 2 the line, 3 the status text, 4 the peer.
            if (f.length > 4 && f[3].equals(text) && (peer == null || f[4].equals(peer))) {
                return PhoneCore.parseInt(f[2], -1);
            }
        }
        return -1;
    }

    /** The first CDR notification of a line, null when none came. */
    SIPNotification.CDR cdr(int line) {
        for (String[] f : fields("CDR", 0)) {
            if (PhoneCore.parseInt(f[2], -1) == line) {
                // The leading "WPNOTIFICATION" field is dropped, as parsed() does, before the SDK
                // parses the rest.
                return (SIPNotification.CDR) sdk.parseNotification(String.join(",", java.util.Arrays.copyOfRange(f, 1, f.length)));
            }
        }
        return null;
    }

    /** Waits (at most seconds) for the CDR of a line and returns it; fails when none came. */
    SIPNotification.CDR awaitCdr(int line, int seconds) throws InterruptedException {
        // cdr() scans all notes from offset 0, so a CDR polled before this call also counts.
        assertTrue("no CDR for line " + line + why(), await(seconds, () -> cdr(line) != null));
        return cdr(line);
    }

    /** The notifications and sipp's report, for assertion messages. */
    String why() {
        return "\n--- notifications:\n" + notes + (sipp != null ? "\n" + sipp.report() : "");
    }
}
