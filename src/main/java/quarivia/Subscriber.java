package quarivia;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quarivia.SipHandler.SipMessage;

/**
 * The SIP engine's subscriptions: presence, BLF (dialog state) and voicemail (message-summary)
 * with SUBSCRIBE/NOTIFY, and PUBLISH of this phone's presence. Everything here runs on the
 * engine thread: the API calls hand their work over with post().
 */
public class Subscriber {
    /**
     * The event package names, as sent and compared in Event headers.
     */
    static final String PRESENCE = "presence", DIALOG = "dialog", MWI = "message-summary";

    SipHandler sip = null;
    PhoneCore engine = null;

    /** One subscription of ours: a peer's presence or dialog state, or our mailbox. */
    static final class Sub {
        String event = "";
        /** The peer's user part (our own for message-summary), as notifications name it. */
        String user = "";
        String uri = "";
        String callId = "";
        String fromTag = "";
        String toTag = "";
        /** The remote target (Contact of the 200 or NOTIFY), "" until known. */
        String target = "";
        int cseq = 0;
        /**
         * -1, so the first NOTIFY is accepted even with CSeq 0.
         */
        int remoteCseq = -1;
        int expires = 0;
        /**
         * 0 means no refresh is scheduled, and the same holds for removeAt.
         */
        long refreshAt = 0;
        /** Unsubscribing: kept until removeAt for the last NOTIFY. */
        boolean ending = false;
        long removeAt = 0;
        /**
         * The last challenge is kept, so later refreshes answer it again with a rising nc.
         */
        String challenge = "";
        boolean proxyAuth = false;
        int nc = 0;
        /**
         * Limits challenge answers to 2 per send. It is reset by each refresh, restart or
         * unsubscribe.
         */
        int authTries = 0;
    }

    /** A watcher of our presence (an incoming SUBSCRIBE). */
    static final class Watcher {
        String callId = "";
        /** Our side: the To of the SUBSCRIBE without tag, and our tag. */
        String local = "";
        String localTag = "";
        /** Their From (with tag) and where NOTIFY goes. */
        String remote = "";
        String contact = "";
        int cseq = 0;
        long expiresAt = 0;
    }

    final List<Sub> subs = new ArrayList<Sub>();
    final List<Watcher> watchers = new ArrayList<Watcher>();

    // PUBLISH of our presence
    String etag = "";
    /** One Call-ID and From tag for the publication while it lives. */
    String publishCallId = "";
    String publishTag = "";
    long publishAt = 0;
    int publishCseq = 0;
    String publishChallenge = "";
    boolean publishProxyAuth = false;
    int publishNc = 0;
    int publishAuthTries = 0;

    /** The lists of the settings are subscribed once the engine runs. */
    boolean started = false;

    /**
     * The last PRESENCE notification line of each peer (by numberKey), for getContactPresence:
     * kept across engine restarts, one for the process.
     */
    static final Map<String, String> PRESENCE_LINES = Collections.synchronizedMap(new HashMap<String, String>());

    public Subscriber(SipHandler sip) {
        this.sip = sip;
        this.engine = sip.engine;
    }

    /** Forgets every subscription (the loader calls it when settings change); the lists are subscribed again. */
    public void reset() {
        // Clearing publishCallId makes the next PUBLISH use a new Call-ID and tag. Clearing
        // started lets timers() run startLists() again.
        sip.post(() -> {
            subs.clear();
            watchers.clear();
            etag = "";
            publishCallId = "";
            publishAt = 0;
            started = false;
        });
    }

    // ------------------------------------------------------------------ API (any thread)

    /** Subscribes to event for each user of a comma list; a user already subscribed is refreshed. */
    public boolean subscribe(String event, String users) {
        // Split on the caller's thread. An empty list posts nothing and returns false.
        List<String> list = split(users);
        if (list.isEmpty()) {
            return false;
        }
        sip.post(() -> {
            for (String u : list) {
                startSub(event, u);
            }
        });
        return true;
    }

    /** Ends the subscriptions to event (null: every event) of the users in a list (null or empty: all). */
    public boolean unsubscribe(String event, String users) {
        // A null or empty users string gives an empty list, which matches every subscription.
        List<String> list = split(users);
        sip.post(() -> {
            for (Sub s : new ArrayList<Sub>(subs)) {
                if ((event == null || s.event.equals(event)) && !s.ending && (list.isEmpty() || matches(s, list))) {
                    engine.log(3, "EVENT, unsubscribe " + s.event + " " + s.user);
                    s.ending = true;
                    // An ending subscription is not refreshed unless a no-answer retry schedules
                    // one, and that then sends expiry 0.
                    s.refreshAt = 0;
                    s.authTries = 0;
                    sendSubscribe(s, 0);
                }
            }
        });
        return true;
    }

    /** Subscribes to our mailbox (message-summary to our address of record). */
    public boolean checkVoicemail() {
        sip.post(() -> startSub(MWI, sip.aor()));
        return true;
    }

    /** Publishes our presence status (engine.lastPresence, set before) with PUBLISH, and tells our watchers. */
    public boolean publish() {
        sip.post(() -> {
            sendPublish(true, expiry());
            for (Watcher w : new ArrayList<Watcher>(watchers)) {
                notifyWatcher(w, false);
            }
        });
        return true;
    }

    // ------------------------------------------------------------------ engine thread

    void timers(long now) {
        if (!started) {
            // Set even when startLists() returns early for a missing target, so the lists then
            // wait for the next reset().
            started = true;
            startLists();
        }
        // Iterates copies, because entries are removed inside the loop.
        for (Sub s : new ArrayList<Sub>(subs)) {
            // Removal is checked before refresh, so an entry due for both is removed.
            if (s.removeAt > 0 && now >= s.removeAt) {
                subs.remove(s);
            } else if (s.refreshAt > 0 && now >= s.refreshAt) {
                s.refreshAt = 0;
                s.authTries = 0;
                sendSubscribe(s, s.ending ? 0 : expiry());
            }
        }
        for (Watcher w : new ArrayList<Watcher>(watchers)) {
            if (now >= w.expiresAt) {
                notifyWatcher(w, true);
                watchers.remove(w);
            }
        }
        if (publishAt > 0 && now >= publishAt) {
            publishAt = 0;
            publishAuthTries = 0;
            // With an entity tag the refresh carries no body, only SIP-If-Match. Without one a
            // full publication is sent.
            sendPublish(etag.length() < 1, expiry());
        }
    }

    /** At engine start: the presence and BLF lists of the settings, and the mailbox, as they are switched on. */
    void startLists() {
        if (sip.target == null) {
            return;
        }
        if (PhoneCore.enablePresence > 0) {
            for (String u : split(engine.presenceUserList)) {
                startSub(PRESENCE, u);
            }
        }
        if (PhoneCore.enableBlf > 0) {
            for (String u : split(engine.blfUserList)) {
                startSub(DIALOG, u);
            }
        }
        if (engine.voicemail > 0) {
            startSub(MWI, sip.aor());
        }
    }

    /** The expiry asked for subscriptions and PUBLISH (presenceexpire, else an hour). */
    int expiry() {
        // For example, presenceexpire 100000 gives 86400, and 0 or below gives 3600.
        return engine.presenceExpire > 0 ? (int) Math.min(engine.presenceExpire, 86400L) : 3600;
    }

    /** When a subscription or publication of this expiry is refreshed: before it ends. */
    static long refreshDelay(int expires) {
        // For example, 3600 gives 3540 s, 100 gives 50 s, and 1 gives 1 s.
        return 1000L * (expires > 120 ? expires - 60 : Math.max(1, expires / 2));
    }

    void startSub(String event, String user) {
        String uri = sip.toUri(user);
        // Found by event and user part, ignoring case, so different spellings of one URI share a
        // subscription.
        Sub s = find(event, SipHandler.userOf(uri));
        if (s != null && !s.ending) {
            // already subscribed: a refresh brings a NOTIFY with the current state
            s.authTries = 0;
            sendSubscribe(s, expiry());
            return;
        }
        // An ending subscription is replaced by a new one with a fresh Call-ID and tag.
        if (s != null) {
            subs.remove(s);
        }
        s = new Sub();
        s.event = event;
        s.uri = uri;
        s.user = SipHandler.userOf(uri);
        s.callId = sip.newCallId();
        s.fromTag = SipHandler.newTag();
        subs.add(s);
        engine.log(3, "EVENT, subscribe " + event + " " + s.user);
        sendSubscribe(s, expiry());
    }

    void sendSubscribe(Sub s, int expires) {
        // Once the peer has sent a Contact, in-dialog requests go there and not to the AOR.
        String ruri = s.target.length() > 0 ? s.target : s.uri;
        String from = "<" + sip.aor() + ">;tag=" + s.fromTag;
        String to = "<" + s.uri + ">" + (s.toTag.length() > 0 ? ";tag=" + s.toTag : "");
        // CSeq rises for every request, including challenge answers and retries.
        SipMessage req = sip.newRequest("SUBSCRIBE", ruri, from, to, s.callId, ++s.cseq);
        req.add("Contact", sip.contactUri());
        req.add("Event", s.event);
        req.add("Accept", s.event.equals(PRESENCE) ? "application/pidf+xml"
                : s.event.equals(DIALOG) ? "application/dialog-info+xml" : "application/simple-message-summary");
        req.add("Expires", Integer.toString(expires));
        if (s.challenge.length() > 0) {
            req.add(s.proxyAuth ? "Proxy-Authorization" : "Authorization",
                    engine.digestAuth(s.challenge, ruri, "SUBSCRIBE", sip.authUsername, sip.password, engine.passwordHash, ++s.nc));
        }
        // The asked expiry travels with the callback, so the answer is judged against what this
        // request asked.
        sip.startTransaction(req, resp -> onSubscribeResponse(s, resp, expires));
    }

    void onSubscribeResponse(Sub s, SipMessage resp, int expires) {
        // Answers for subscriptions already removed or replaced are ignored.
        if (!subs.contains(s)) {
            return;
        }
        if (resp == null) {
            if (s.ending) {
                subs.remove(s);
                return;
            }
            engine.log(2, "WARNING, subscribe " + s.event + " " + s.user + ": no answer");
            // tried again later, as a new subscription
            s.toTag = "";
            s.target = "";
            s.refreshAt = System.currentTimeMillis() + 60000L;
            return;
        }
        // Provisional responses change nothing.
        if (resp.status < 200) {
            return;
        }
        if ((resp.status == 401 || resp.status == 407) && s.authTries < 2 && hasCredentials()) {
            String challenge = resp.header(resp.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            if (challenge.length() > 0) {
                s.authTries++;
                s.challenge = challenge;
                s.proxyAuth = resp.status == 407;
                s.nc = 0;
                sendSubscribe(s, expires);
                return;
            }
        }
        // Retried only when Min-Expires is above what was asked. For example, 60 asked and 300
        // required resends with 300. An unsubscribe is never retried this way.
        if (resp.status == 423 && expires > 0) {
            int min = PhoneCore.parseInt(resp.header("Min-Expires"), 0);
            if (min > expires) {
                sendSubscribe(s, min);
                return;
            }
        }
        if (resp.status == 481 && !s.ending && s.toTag.length() > 0) {
            // the peer forgot the dialog: a new subscription
            subs.remove(s);
            startSub(s.event, s.uri);
            return;
        }
        if (resp.status >= 300) {
            subs.remove(s);
            if (s.ending) {
                return;
            }
            engine.log(2, "WARNING, subscribe " + s.event + " " + s.user + " failed: " + resp.status + " " + resp.reason);
            if (s.event.equals(PRESENCE)) {
                presence(s.user, "Unknown", resp.status + " " + resp.reason, "", "");
            } else if (s.event.equals(DIALOG)) {
                engine.sendNotification("BLF," + s.user + ",undefined,failed,", 401);
            }
            return;
        }
        // Only the first final response sets the tag, and a NOTIFY may already have set it.
        if (s.toTag.length() < 1) {
            s.toTag = SipMessage.param(resp.header("To"), "tag");
        }
        String contact = resp.header("Contact");
        if (contact.length() > 0) {
            s.target = SipHandler.uriOf(contact);
        }
        if (expires == 0 || s.ending) {
            // the last NOTIFY may still come
            s.removeAt = System.currentTimeMillis() + 5000L;
            return;
        }
        // Without an Expires header the asked value is taken. A grant of 0 schedules no refresh.
        int granted = PhoneCore.parseInt(resp.header("Expires"), expires);
        s.expires = granted;
        s.refreshAt = granted > 0 ? System.currentTimeMillis() + refreshDelay(granted) : 0;
        engine.log(4, "EVENT, subscribed " + s.event + " " + s.user + " for " + granted + " s");
    }

    boolean hasCredentials() {
        return sip.password.length() > 0 || engine.passwordHash.length() > 0;
    }

    // ------------------------------------------------------------------ NOTIFY in

    void onNotify(SipMessage req) {
        String event = eventOf(req);
        Sub s = byCallId(req.header("Call-ID"));
        // message-summary is accepted without a subscription of ours. Other events without one get
        // 481.
        if (s == null && !event.equals(MWI)) {
            sip.sendRaw(req.response(481, "Subscription Does Not Exist").toString());
            return;
        }
        // Answered before the CSeq check, so retransmissions are also acknowledged with 200.
        sip.sendRaw(req.response(200, "OK").toString());
        String state = req.header("Subscription-State").toLowerCase(Locale.ROOT);
        if (s != null) {
            int cseq = SipHandler.cseqOf(req);
            if (cseq <= s.remoteCseq) {
                // a retransmission
                return;
            }
            s.remoteCseq = cseq;
            if (s.toTag.length() < 1) {
                s.toTag = SipMessage.param(req.header("From"), "tag");
            }
            String contact = req.header("Contact");
            if (contact.length() > 0) {
                s.target = SipHandler.uriOf(contact);
            }
            // While unsubscribing nothing is reported. Only a terminated state removes the entry
            // early.
            if (s.ending) {
                if (state.startsWith("terminated")) {
                    subs.remove(s);
                }
                return;
            }
            // The entry is removed, but this last notification is still reported below.
            if (state.startsWith("terminated")) {
                engine.log(3, "EVENT, subscription " + s.event + " " + s.user + " ended by the peer: " + state);
                subs.remove(s);
            }
            // The subscription's event wins over the request's Event header.
            event = s.event;
        }
        String peer = s != null ? s.user : SipHandler.userOf(SipHandler.uriOf(req.header("From")));
        if (event.equals(PRESENCE)) {
            onPresence(peer, req, state);
        } else if (event.equals(DIALOG)) {
            onDialog(peer, req.body);
        } else if (event.equals(MWI)) {
            // The mailbox user comes from our subscription, or from the To header of an
            // unsolicited notification.
            onMessageSummary(s != null ? SipHandler.userOf(s.uri) : SipHandler.userOf(SipHandler.uriOf(req.header("To"))), req.body);
        }
    }

    /**
     * A note equal to one of these, ignoring case, becomes the status in this spelling.
     */
    static final String[] STATUS_WORDS = { "Available", "CallMe", "Pending", "CallForward", "CallSetup", "Speaking", "Busy",
            "Idle", "DoNotDisturb", "DND", "Away" };

    /** PIDF: basic open/closed, the note and the RPID activities give the status text. */
    void onPresence(String peer, SipMessage req, String state) {
        String body = req.body;
        String display = SipHandler.displayNameOf(req.header("From"));
        // An empty body is reported only as Pending. Otherwise it is ignored.
        if (body.trim().length() < 1) {
            if (state.startsWith("pending")) {
                presence(peer, "Pending", "", display, "");
            }
            return;
        }
        boolean open = false;
        boolean any = false;
        Matcher m = Pattern.compile("<(?:\\w+:)?basic\\s*>\\s*(\\w+)\\s*<", Pattern.CASE_INSENSITIVE).matcher(body);
        while (m.find()) {
            any = true;
            // One open tuple makes the peer open.
            open |= m.group(1).equalsIgnoreCase("open");
        }
        String note = xmlText(first(body, "<(?:\\w+:)?note[^>]*>(.*?)</(?:\\w+:)?note\\s*>"));
        String activities = first(body, "<(?:\\w+:)?activities[^>]*>(.*?)</(?:\\w+:)?activities\\s*>").toLowerCase(Locale.ROOT);
        String email = first(body, "<(?:\\w+:)?contact[^>]*>\\s*mailto:([^<\\s]*)");
        String status;
        if (!any) {
            status = "Unknown";
        } else if (!open) {
            status = "Offline";
        } else {
            status = "Available";
            for (String w : STATUS_WORDS) {
                if (note.trim().equalsIgnoreCase(w)) {
                    status = w;
                }
            }
            // Activities are only consulted when the note gave no status word.
            if (status.equals("Available")) {
                if (activities.matches("(?s).*[<:](away|vacation|steering|sleeping)\\b.*")) {
                    status = "Away";
                } else if (activities.matches("(?s).*[<:](busy|on-the-phone|meeting|appointment|performance|presentation)\\b.*")) {
                    status = "Busy";
                }
            }
        }
        presence(peer, status, note, display, email);
    }

    /** Sends a PRESENCE notification and keeps it as the peer's last one. */
    void presence(String peer, String status, String details, String display, String email) {
        // The line is comma separated, so a display name with a comma is sent Base64 encoded
        // behind a marker.
        String name = display.indexOf(',') >= 0 ? "_BASE64_" + Base64Codec.encode(display) : display;
        String line = "PRESENCE," + peer + "," + status + "," + engine.escape(details) + "," + name + "," + engine.escape(email);
        PRESENCE_LINES.put(numberKey(peer), line);
        engine.sendNotification(line, 400);
    }

    /** dialog-info: the most advanced dialog of the peer gives the BLF state; none means idle. */
    void onDialog(String peer, String body) {
        if (body.trim().length() < 1) {
            return;
        }
        String entity = first(body, "<dialog-info[^>]*\\bentity\\s*=\\s*\"([^\"]*)\"");
        if (peer.length() < 1 && entity.length() > 0) {
            peer = SipHandler.userOf(entity);
        }
        String direction = "undefined", state = "terminated", callId = "";
        int best = -1;
        Matcher m = Pattern.compile("<dialog[\\s>]([^>]*)>(.*?)</dialog\\s*>", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            String attrs = m.group(1);
            String st = first(m.group(2), "<state[^>]*>\\s*([\\w-]+)\\s*<").toLowerCase(Locale.ROOT);
            // A state not in this list ranks -1 and never wins. With no dialogs the peer stays
            // terminated and undefined. For example, one early and one confirmed dialog give
            // confirmed.
            int rank = Arrays.asList("terminated", "trying", "proceeding", "early", "confirmed").indexOf(st);
            if (rank > best) {
                best = rank;
                state = st;
                String dir = first(attrs, "\\bdirection\\s*=\\s*\"([^\"]*)\"").toLowerCase(Locale.ROOT);
                // recipient and receiver are both reported as receiver.
                direction = dir.equals("initiator") || dir.equals("recipient") || dir.equals("receiver")
                        ? (dir.equals("initiator") ? "initiator" : "receiver") : "undefined";
                callId = first(attrs, "\\bcall-id\\s*=\\s*\"([^\"]*)\"");
                if (callId.length() < 1) {
                    callId = first(attrs, "\\bid\\s*=\\s*\"([^\"]*)\"");
                }
            }
        }
        engine.sendNotification("BLF," + peer + "," + direction + "," + state + "," + engine.escape(callId), 402);
    }

    /** simple-message-summary (RFC 3842): Messages-Waiting and the Voice-Message counts. */
    void onMessageSummary(String to, String body) {
        if (body.trim().length() < 1) {
            return;
        }
        boolean has = false;
        String account = "", voice = "";
        for (String l : body.split("\r?\n")) {
            int colon = l.indexOf(':');
            if (colon < 1) {
                continue;
            }
            String name = l.substring(0, colon).trim();
            String value = l.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Messages-Waiting")) {
                has = value.equalsIgnoreCase("yes");
            } else if (name.equalsIgnoreCase("Message-Account")) {
                account = value;
            } else if (name.equalsIgnoreCase("Voice-Message")) {
                voice = value;
            }
        }
        // The count before the slash: "2/8 (0/1)" gives 2, and an empty value gives 0.
        int count = PhoneCore.parseInt(voice.replaceFirst("/.*", "").trim(), 0);
        // A configured voicemail number wins over the Message-Account of the notification.
        String vm = PhoneCore.voicemailNumber.length() > 0 ? PhoneCore.voicemailNumber
                : account.length() > 0 ? SipHandler.userOf(SipHandler.uriOf(account)) : "";
        engine.log(3, "EVENT, voicemail " + (has ? "waiting " : "none ") + voice);
        engine.sendNotification("MWI," + has + "," + engine.escape(vm) + "," + engine.escape(to) + "," + count + "," + voice, 403);
    }

    // ------------------------------------------------------------------ watchers of our presence

    void onSubscribe(SipMessage req) {
        String event = eventOf(req);
        if (!event.equals(PRESENCE) || PhoneCore.enablePresence <= 0) {
            SipMessage r = req.response(489, "Bad Event");
            // Allow-Events is only offered when presence is switched on.
            if (PhoneCore.enablePresence > 0) {
                r.add("Allow-Events", PRESENCE);
            }
            sip.sendRaw(r.toString());
            return;
        }
        String callId = req.header("Call-ID");
        Watcher w = null;
        for (Watcher x : watchers) {
            if (x.callId.equals(callId)) {
                w = x;
            }
        }
        // A SUBSCRIBE with a To tag refers to a dialog, so an unknown Call-ID then gets 481.
        boolean inDialog = SipMessage.param(req.header("To"), "tag").length() > 0;
        if (w == null && inDialog) {
            sip.sendRaw(req.response(481, "Subscription Does Not Exist").toString());
            return;
        }
        // Capped at an hour and defaulting to one. Expires 0 ends the watch: a terminated NOTIFY
        // is sent, then the watcher is removed.
        int expires = Math.min(PhoneCore.parseInt(req.header("Expires"), 3600), 3600);
        SipMessage resp = req.response(200, "OK");
        if (w == null) {
            w = new Watcher();
            w.callId = callId;
            w.local = req.header("To");
            // Our tag is the one the 200 carries in its To, so later NOTIFYs match the dialog.
            w.localTag = SipMessage.param(resp.header("To"), "tag");
            w.remote = req.header("From");
            // Without a Contact, NOTIFY goes to the From URI.
            w.contact = req.header("Contact").length() > 0 ? SipHandler.uriOf(req.header("Contact")) : SipHandler.uriOf(w.remote);
            watchers.add(w);
            engine.log(3, "EVENT, presence watcher " + SipHandler.userOf(SipHandler.uriOf(w.remote)));
        }
        resp.add("Contact", sip.contactUri());
        resp.add("Expires", Integer.toString(expires));
        sip.sendRaw(resp.toString());
        // Set on every SUBSCRIBE, so a refresh extends the watch.
        w.expiresAt = System.currentTimeMillis() + expires * 1000L;
        notifyWatcher(w, expires == 0);
        if (expires == 0) {
            watchers.remove(w);
        }
    }

    void notifyWatcher(Watcher w, boolean end) {
        // Any tag already in the stored To is replaced by ours.
        String from = w.local.replaceFirst(";\\s*tag=[^;]*", "") + ";tag=" + w.localTag;
        SipMessage n = sip.newRequest("NOTIFY", w.contact, from, w.remote, w.callId, ++w.cseq);
        long left = Math.max(0, (w.expiresAt - System.currentTimeMillis()) / 1000);
        n.add("Contact", sip.contactUri());
        n.add("Event", PRESENCE);
        n.add("Subscription-State", end ? "terminated;reason=timeout" : "active;expires=" + left);
        n.add("Content-Type", "application/pidf+xml");
        n.body = pidf(ourStatus());
        sip.startTransaction(n, resp -> {
            // 481 or 408 means the watcher is gone, so it is dropped.
            if (resp != null && (resp.status == 481 || resp.status == 408)) {
                watchers.remove(w);
            }
        });
    }

    // ------------------------------------------------------------------ PUBLISH

    /** Our status: the last one set (lastpresence), "Available" when none was. */
    String ourStatus() {
        return statusOrDefault(engine.lastPresence);
    }

    static String statusOrDefault(String status) {
        String s = status == null ? "" : status.trim();
        return s.length() > 0 ? s : "Available";
    }

    void sendPublish(boolean withBody, int expires) {
        String aor = sip.aor();
        // A new Call-ID and tag only when none is set: first use, after reset() or after a 412.
        if (publishCallId.length() < 1) {
            publishCallId = sip.newCallId();
            publishTag = SipHandler.newTag();
        }
        SipMessage req = sip.newRequest("PUBLISH", aor, "<" + aor + ">;tag=" + publishTag, "<" + aor + ">", publishCallId, ++publishCseq);
        req.add("Event", PRESENCE);
        req.add("Expires", Integer.toString(expires));
        if (etag.length() > 0) {
            req.add("SIP-If-Match", etag);
        }
        if (withBody) {
            req.add("Content-Type", "application/pidf+xml");
            req.body = pidf(ourStatus());
        }
        if (publishChallenge.length() > 0) {
            req.add(publishProxyAuth ? "Proxy-Authorization" : "Authorization",
                    engine.digestAuth(publishChallenge, aor, "PUBLISH", sip.authUsername, sip.password, engine.passwordHash, ++publishNc));
        }
        engine.log(4, "EVENT, publish " + ourStatus() + (etag.length() > 0 ? " (" + etag + ")" : ""));
        sip.startTransaction(req, resp -> onPublishResponse(resp, withBody, expires));
    }

    void onPublishResponse(SipMessage resp, boolean withBody, int expires) {
        if (resp == null) {
            engine.log(2, "WARNING, publish: no answer");
            // timers() retries in a minute, with a body only if no entity tag is held.
            publishAt = System.currentTimeMillis() + 60000L;
            return;
        }
        if (resp.status < 200) {
            return;
        }
        if ((resp.status == 401 || resp.status == 407) && publishAuthTries < 2 && hasCredentials()) {
            String challenge = resp.header(resp.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            if (challenge.length() > 0) {
                publishAuthTries++;
                publishChallenge = challenge;
                publishProxyAuth = resp.status == 407;
                publishNc = 0;
                sendPublish(withBody, expires);
                return;
            }
        }
        // 412 is only acted on when an entity tag was sent.
        if (resp.status == 412 && etag.length() > 0) {
            // the server lost our publication: a new one
            etag = "";
            publishCallId = "";
            sendPublish(true, expires);
            return;
        }
        if (resp.status == 423 && expires > 0) {
            int min = PhoneCore.parseInt(resp.header("Min-Expires"), 0);
            if (min > expires) {
                sendPublish(withBody, min);
                return;
            }
        }
        // A failed PUBLISH schedules no retry. The next one comes from publish().
        if (resp.status >= 300) {
            engine.log(2, "WARNING, publish failed: " + resp.status + " " + resp.reason);
            return;
        }
        publishAuthTries = 0;
        // Expires 0 removed the publication, so the tag and refresh are dropped.
        if (expires == 0) {
            etag = "";
            publishAt = 0;
            return;
        }
        // The old tag is kept when the answer has none.
        String tag = resp.header("SIP-ETag");
        if (tag.length() > 0) {
            etag = tag;
        }
        int granted = PhoneCore.parseInt(resp.header("Expires"), expires);
        publishAt = granted > 0 ? System.currentTimeMillis() + refreshDelay(granted) : 0;
    }

    /** A PIDF document (RFC 3863) with our status: basic open or closed, and the status as the note. */
    String pidf(String status) {
        boolean closed = isClosed(status);
        // invisible is published as closed with the note Offline.
        String note = status.equalsIgnoreCase("invisible") ? "Offline" : status;
        String entity = xml(sip.aor());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\">\r\n"
                + "<tuple id=\"" + xml(sip.username.length() > 0 ? "t" + sip.username : "t1") + "\">\r\n"
                + "<status><basic>" + (closed ? "closed" : "open") + "</basic></status>\r\n"
                + "<contact>" + entity + "</contact>\r\n"
                + "<note>" + xml(note) + "</note>\r\n"
                + "</tuple>\r\n</presence>\r\n";
    }

    static boolean isClosed(String status) {
        String s = status.trim().toLowerCase(Locale.ROOT);
        return s.equals("offline") || s.equals("invisible") || s.equals("closed") || s.equals("close") || s.equals("unavailable")
                || s.equals("unregistered");
    }

    // ------------------------------------------------------------------ helpers

    Sub find(String event, String user) {
        for (Sub s : subs) {
            if (s.event.equals(event) && s.user.equalsIgnoreCase(user)) {
                return s;
            }
        }
        return null;
    }

    Sub byCallId(String callId) {
        for (Sub s : subs) {
            if (s.callId.equals(callId)) {
                return s;
            }
        }
        return null;
    }

    boolean matches(Sub s, List<String> users) {
        for (String u : users) {
            if (s.user.equalsIgnoreCase(SipHandler.userOf(sip.toUri(u)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A number or address as lists and contacts compare it: the user part of a SIP URI (display
     * name, scheme, domain and parameters dropped), without spaces, dashes and brackets, lowercase.
     */
    static String numberKey(String number) {
        // For example, "<sip:+1 (555) 010-2000@host;user=phone>" gives "+15550102000".
        if (number == null) {
            return "";
        }
        String n = number.trim();
        int lt = n.indexOf('<');
        if (lt >= 0 && n.indexOf('>', lt) > lt) {
            n = n.substring(lt + 1, n.indexOf('>', lt));
        }
        n = n.replaceFirst("(?i)^(sips?|tel):", "");
        int cut = n.indexOf('@');
        if (cut >= 0) {
            n = n.substring(0, cut);
        }
        cut = n.indexOf(';');
        if (cut >= 0) {
            n = n.substring(0, cut);
        }
        return n.replaceAll("[\\s()\\-,=]", "").toLowerCase(Locale.ROOT);
    }

    /** The event package of a request, lowercase, without parameters. */
    static String eventOf(SipMessage req) {
        return req.header("Event").replaceFirst(";.*", "").trim().toLowerCase(Locale.ROOT);
    }

    /** The users of a list separated by commas, semicolons or spaces. */
    static List<String> split(String users) {
        List<String> list = new ArrayList<String>();
        if (users != null) {
            // For example, "100, 101;102" gives 100, 101 and 102. Empty pieces are dropped.
            for (String u : users.split("[,;\\s]+")) {
                if (u.trim().length() > 0) {
                    list.add(u.trim());
                }
            }
        }
        return list;
    }

    /** The first group of the first match of a pattern (dot matches newlines, any case), "" when none. */
    static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    static String xml(String s) {
        // & is replaced first, so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String xmlText(String s) {
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
