package quarivia;

/**
 * The SIP engine's subscriptions: presence, BLF (dialog state) and voicemail (message-summary)
 * with SUBSCRIBE/NOTIFY, and PUBLISH of this phone's presence.
 */
public class Subscriber {
    SipHandler sip = null;

    public Subscriber(SipHandler sip) {
        this.sip = sip;
    }

    /** Forgets every subscription (the loader calls it when settings change). */
    public void reset() {
    }

    void onNotify(SipHandler.SipMessage req) {
        sip.sendRaw(req.response(200, "OK").toString());
    }

    void onSubscribe(SipHandler.SipMessage req) {
        sip.sendRaw(req.response(489, "Bad Event").toString());
    }

    void timers(long now) {
    }
}
