package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;
import java.awt.Color;
import javax.net.ssl.*;

import javax.swing.*;

public class QuariVia extends javax.swing.JPanel {
    public long asynccfgsave = 0L;
    public boolean auto_call = false;
    public boolean auto_capabilityrequest = false;
    public boolean auto_natkeepalive = false;
    public int auto_register = 0;
    public int[] blinkinglines = null;
    public String cfgproxyaddress = "";
    public String color_background = "";
    public String color_buton_background = "";
    public String color_buton_foreground = "";
    public String color_edit_background = "";
    public String color_edit_foreground = "";
    public String color_label_background = "";
    public String color_label_foreground = "";
    public String color_other_foreground = "";
    public static String commandline = "";
    public PhoneCore common = null;
    public Locale deflocale = null;
    public Color deftextcolor = null;
    public int generatedhkeys = 0;
    public boolean hascalltosetting = false;
    public boolean isStandalone = false;
    public boolean iscompact = false;
    public LogFrame logframe = null;
    public SipHandler mainthread = null;
    public javax.swing.Timer maintimer = null;
    public int modulestatus = 0;
    public String origproxyaddress = "";
    public String proxyaddr = "";
    public int proxyport = 0;
    public int runtimerdone = 0;
    public String serveraddr = "";
    public String serverdomainandport = "";
    public int serverport = 0;
    public int sipstackstartfrom = 0;
    public static int stopfromapi = 0;
    public boolean usestatuscolors = false;
    public String usr_proxydomainandport = "";
    public Wpapi wpapi = null;
    public boolean wpthreadrunning = false;
    public boolean wrongserveraddress = false;
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public int API_HiddenLine() {
        // Without an engine the loop runs over an empty array and the method returns -1. A
        // finished call (state 5) never counts.
        for (Endpoint ep : mainthread == null ? new Endpoint[0] : mainthread.lines) {
            if (ep != null && ep.srsHidden && ep.callState != 5) {
                return ep.line;
            }
        }
        return -1;
    }
    public boolean API_SendVideoRTP(int rtpType, byte[] data, int size) { return false; }
    public void API_SetAChange() {}
    public void API_SetBChange() {}
    public boolean API_VideoDisplayAccept() { return false; }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return 126; }
    // ------------------------------------------------------------------ API: lifecycle

    /** Set when the stack has stopped; API_WaitFor waits for it. */
    volatile boolean terminated = false;
    /** A reason (>0) for which the caller should restart the stack; 0 when none. */
    int shouldResetReason = 0;

    /** Loads the settings when that has not happened yet, then starts the stack. */
    public void API_Start() {
        // init() returns at once after its first run, so API_Start may be called again; the
        // stack's result is not passed on.
        init();
        common.sendNotification("START,api", 1);
        API_StartStack();
    }


    public boolean API_ReStart() {
        // API_Stop sets terminated, and API_StartStack clears it again for the new run.
        API_Stop(true);
        return API_StartStack();
    }

    /** Stops the stack and saves the settings; the panel may be started again. */
    public void API_Stop(boolean fast) {
        // A second stop while stopped does nothing, so the settings are saved once per run.
        if (terminated) {
            return;
        }
        PutToDebugLog(3, "EVENT, stop" + (fast ? " fast" : ""));
        try {
            // The engine stops first, then Wpapi and the timer, and the settings are saved last,
            // with nothing left changing them.
            stopEngine();
            if (wpapi != null) {
                wpapi.stop();
                wpapi = null;
            }
            if (maintimer != null) {
                maintimer.stop();
            }
            SaveAllSettings();
        } catch (Throwable e) {
            common.logException(2, "stop", e);
        }
        // modulestatus 9 is only set when init() has run.
        if (initDone) {
            modulestatus = 9;
        }
        common.sendNotification("STOP,api", 2);
        // terminated is set under the monitor with notifyAll, so API_WaitFor callers wake at once.
        synchronized (this) {
            terminated = true;
            notifyAll();
        }
    }

    /** Stops and closes the window when there is one. */
    public void API_Exit() {
        API_Stop(true);
        java.awt.Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.dispose();
        }
    }

    /** Exits and lets this core go as the process-wide one. */
    public void API_ExitEx() {
        API_Exit();
        // The global is cleared only while it still points at this core, so a core started since
        // keeps its place.
        if (PhoneCore.instance == common) {
            PhoneCore.instance = null;
        }
    }

    /** Blocks until the stack stops. */
    public boolean API_WaitFor() {
        return API_WaitFor(0);
    }

    /** Blocks until the stack stops, at most ms milliseconds when ms > 0; true when it stopped. */
    public boolean API_WaitFor(int ms) {
        // With ms <= 0 end is not used; the wait has no limit and wakes each second to look again.
        long end = System.currentTimeMillis() + ms;
        synchronized (this) {
            while (!terminated) {
                // left is computed again after each wake, so early wake-ups never stretch the
                // total. Example: ms 3000 and a wake after 1200 ms leaves 1800.
                long left = ms > 0 ? end - System.currentTimeMillis() : 0;
                if (ms > 0 && left <= 0) {
                    break;
                }
                try {
                    wait(ms > 0 ? left : 1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the caller gets the state as it is then.
                    break;
                }
            }
            return terminated;
        }
    }

    /** The host may stop the program soon: the settings are saved now. */
    public void API_MightStop() {
        SaveAllSettings();
    }

    public boolean API_IsTerminated() {
        return terminated;
    }

    public String API_GetVersion() {
        return PhoneCore.versionName;
    }

    /** Starts the built-in test run (AsyncTaskThread.TEST). */
    public boolean API_Test() {
        new AsyncTaskThread(common, AsyncTaskThread.TEST);
        return true;
    }

    /** Gives the text back, to check that the API answers. */
    public String API_TestEcho(String params) {
        return params == null ? "" : params;
    }

    /** The reason for which the stack should be restarted, once; 0 when none. */
    public int API_ShouldReset() {
        // Read and clear: a second call returns 0 until a new reason is set.
        int reason = shouldResetReason;
        shouldResetReason = 0;
        return reason;
    }

    public boolean API_ShouldResetBeforeCall() {
        return terminated || shouldResetReason > 0;
    }

    public boolean API_SetSSLContext(SSLContext context) {
        common.sslContext = context;
        return true;
    }

    /** No rating service is known to this program. */
    public boolean API_NeedRatingRequest() {
        return false;
    }

    // ------------------------------------------------------------------ API: registration

    /** Set by API_NoUnregister: the stack stops without unregistering. */
    boolean noUnregister = false;

    /** Starts the SIP engine on the settings already loaded. */
    public boolean API_StartStack() {
        if (common == null) {
            return false;
        }
        // Cleared first so that API_WaitFor waits again for this run's stop.
        terminated = false;
        if (maintimer != null) {
            maintimer.start();
        }
        // The status is only raised to 3, never lowered from a later stage.
        if (modulestatus < 3) {
            modulestatus = 3;
        }
        // A live engine is kept; a new one is made only when there is none or its thread has
        // ended. Both core references point at it.
        if (mainthread == null || !mainthread.isAlive()) {
            mainthread = new SipHandler(common);
            common.sipHandler = mainthread;
            common.mainLogic = mainthread;
            mainthread.start();
        }
        if (wpapi == null) {
            wpapi = new Wpapi(this);
            wpapi.start();
        }
        return true;
    }

    /** Stops the SIP engine; it unregisters first unless API_NoUnregister was called. */
    void stopEngine() {
        // The engine is read once into a local, so a stop from another thread cannot null it
        // halfway. The three references are cleared after stopEngine(5000) returns.
        SipHandler engine = mainthread;
        if (engine != null) {
            engine.stopEngine(5000);
            mainthread = null;
            common.sipHandler = null;
            common.mainLogic = null;
        }
    }

    /** Puts credentials into the fields and the settings the engine reads them from. */
    private void setAccount(String server, String username, String password, String authusername, String realm) {
        // null leaves a value as it is and "" clears it, except for realm: an empty realm is never
        // stored.
        if (server != null) {
            // overwrite true replaces the field text, and serverdomainandport with it; 5 is the
            // source shown in the log.
            SetFieldServer(server, true, 5);
            common.setParameter("serveraddress", server, true, PhoneCore.SOURCE_API, false);
        }
        if (username != null) {
            SetFieldUsername(username);
            common.setParameter("username", username, true, PhoneCore.SOURCE_API, false);
        }
        if (password != null) {
            SetFieldPwd(password);
            common.setParameter("password", password, true, PhoneCore.SOURCE_API, false);
        }
        if (authusername != null) {
            SetFieldAuthusername(authusername);
            common.setParameter("authusername", authusername, true, PhoneCore.SOURCE_API, false);
        }
        if (realm != null && realm.length() > 0) {
            common.realm = realm;
            common.setParameter("realm", realm, true, PhoneCore.SOURCE_API, false);
        }
    }

    /** The SIP username, the authorization username and its password. */
    public boolean API_SetCredentials(String username, String authusername, String password) {
        setAccount(null, username, password, authusername, null);
        return true;
    }

    public boolean API_SetCredentials(String username, String password, String realm, String authusername, String authpassword) {
        // A non-empty authpassword wins over password.
        setAccount(null, username, authpassword != null && authpassword.length() > 0 ? authpassword : password, authusername, realm);
        return true;
    }

    /** Takes the credentials from the settings into the fields again. */
    public boolean API_SetCredentials() {
        // The current field is the default for each missing setting, so the fields never lose a
        // value; realm is left as it is.
        setAccount(common.getSetting("serveraddress", GetFieldServer()), common.getSetting("username", GetFieldUsername()),
                common.getSetting("password", GetFieldPwd()), common.getSetting("authusername", GetFieldAuthusername()), null);
        return true;
    }

    /** Credentials whose password is given as the MD5 digest hash (HA1) of user:realm:password. */
    public boolean API_SetCredentialsMD5(String username, String md5, String realm, String sessionId) {
        // The plain password is cleared so that only passwordHash is left as the secret.
        setAccount(null, username, "", null, realm);
        common.passwordHash = md5 == null ? "" : md5;
        return true;
    }

    public boolean API_ClearCredentials() {
        // Unregisters first, while the engine still has the credentials; the empty username
        // matches any account.
        API_Unregister("", "", -1, -1);
        setAccount(null, "", "", "", null);
        common.passwordHash = "";
        return true;
    }

    /** True when the server or proxy differs from the ones the engine registers with. */
    public boolean API_CredentialsChanged(String server, String proxy) {
        SipHandler engine = mainthread;
        // Without an engine the server field is the one compared. Empty arguments never count as a
        // change; comparison ignores case.
        String current = engine != null ? engine.server : GetFieldServer();
        return (server != null && server.length() > 0 && !server.equalsIgnoreCase(current))
                || (proxy != null && proxy.length() > 0 && !proxy.equalsIgnoreCase(cfgproxyaddress));
    }

    public void API_NoUnregister() {
        noUnregister = true;
    }

    /** Registers the account of the fields and settings (starting the engine when needed). */
    public boolean API_Register() {
        // Not running: auto_register is raised to at least 1 and the stack starts; the result is
        // that of the start.
        if (mainthread == null || !mainthread.isAlive()) {
            auto_register = Math.max(auto_register, 1);
            return API_StartStack();
        }
        mainthread.registerNow();
        return true;
    }

    /** Registers with the given account; TLS is used only where the licence allows it. */
    public boolean API_Register(String username, String password, String server, String proxy, String outboundproxy, boolean tls) {
        setAccount(server, username, password, null, null);
        // proxy wins over outboundproxy; when both are empty the proxy address stays as it was.
        if (proxy != null && proxy.length() > 0) {
            cfgproxyaddress = proxy;
        } else if (outboundproxy != null && outboundproxy.length() > 0) {
            cfgproxyaddress = outboundproxy;
        }
        // With tls false the transport stays as set. With tls true it is 2 at licence level 40 or
        // more, otherwise 1.
        if (tls) {
            PhoneCore.transport = PhoneCore.licenseLevel >= 40 ? 2 : 1;
        }
        return API_Register();
    }

    public boolean API_RegisterEx(String domain) {
        if (domain != null && domain.length() > 0) {
            setAccount(domain, null, null, null, null);
        }
        return API_Register();
    }

    public boolean API_Unregister(String username, String password, int line, int proto) {
        SipHandler engine = mainthread;
        // && binds tighter than ||: false without an engine, or when a non-empty username differs
        // from the engine's. password, line and proto are not compared.
        if (engine == null || username != null && username.length() > 0 && !username.equals(engine.username)) {
            return false;
        }
        engine.unregister();
        return true;
    }

    public boolean API_IsRegistered() {
        return mainthread != null && mainthread.regState == 2;
    }

    public boolean API_Registered() {
        return API_IsRegistered();
    }

    /** 0 not registered, 1 registering, 2 registered, 3 failed, 4 unregistering. */
    public int API_IsRegisteredEx() {
        return mainthread == null ? 0 : mainthread.regState;
    }

    public String API_GetRegFailReason(boolean lastonly) {
        return mainthread == null ? "" : mainthread.regFailReason;
    }

    /** The registration state of an account: as API_IsRegisteredEx for ours, -1 for another. */
    public int API_GetAccountRegState(String server, String proxy, String username, String authname, boolean nosettings, boolean senddns) {
        SipHandler engine = mainthread;
        if (engine == null) {
            return 0;
        }
        // An empty server or username matches any; the server is compared without case, the
        // username exactly. proxy and authname play no part.
        boolean ours = (server == null || server.length() < 1 || server.equalsIgnoreCase(engine.server))
                && (username == null || username.length() < 1 || username.equals(engine.username));
        return ours ? engine.regState : -1;
    }

    public String API_GetAccountRegStateString(String server, String proxy, String username, String authname, boolean nosettings, boolean senddns) {
        switch (API_GetAccountRegState(server, proxy, username, authname, nosettings, senddns)) {
            case -1:
                return "Unknown account";
            case 1:
                return "Registering...";
            case 2:
                return "Registered";
            case 3:
                // State 0, and any other value not listed, gives "Not Registered".
                return "Register Failed" + (mainthread != null && mainthread.regFailReason.length() > 0 ? ": " + mainthread.regFailReason : "");
            case 4:
                return "Unregistering";
            default:
                return "Not Registered";
        }
    }

    /** The status text of the phone as a whole (line -1). */
    public String API_GetGlobalStatus() {
        return common.globalStatusText;
    }

    /** The status text of a line; -1 (or no call on it) gives the phone's status. */
    public String API_GetStatus(int line) {
        // A line <= 0 always gives the phone's status, and so does a finished call (state 5).
        Endpoint ep = line > 0 && mainthread != null ? mainthread.endpoint(line) : null;
        return ep != null && ep.callState >= 1 && ep.callState <= 4 ? ep.statusText : common.globalStatusText;
    }

    public String API_GetStatus(int line, int card) {
        return API_GetStatus(line);
    }

    /** The status as the number SIPNotification.Status gives its text. */
    public int API_GetStatusId(int line) {
        // The line's text is wrapped as a STATUS notification, so the number follows the same
        // mapping as received notifications.
        return ((SIPNotification.Status) SIPNotification.parse("STATUS," + line + "," + API_GetStatus(line))).getStatus();
    }

    public boolean API_IsOnline() {
        return common.getNetworkState() == 2;
    }

    /** True when the server is one of the vendor's own. */
    public boolean API_ServerIsMizu() {
        // Without the empty check, an empty serverDomain would match every server. The field is
        // lower-cased but serverDomain is not, so it has to be kept in lower case.
        return common.serverDomain.length() > 0 && GetFieldServer().toLowerCase(Locale.ROOT).contains(common.serverDomain);
    }

    /** The local SIP address, ip:port. */
    public String API_GetAddress() {
        SipHandler engine = mainthread;
        return engine == null ? "" : SipHandler.hostPort(engine.localIp, engine.localPort);
    }

    public String API_GetMySIPURI(boolean includeName) {
        String uri = "sip:" + GetFieldUsername() + "@" + GetFieldServer();
        return includeName && GetFieldDisplayname().length() > 0 ? "\"" + GetFieldDisplayname() + "\" <" + uri + ">" : uri;
    }

    /** The registration text of the account named by profile (the username), "" for another. */
    public String API_GetProfileStatusText(String profile) {
        return profile == null || profile.length() < 1 || profile.equals(GetFieldUsername())
                ? API_GetAccountRegStateString("", "", "", "", false, false) : "";
    }

    /** Re-registers when the registration failed, else sends a keep-alive to the server. */
    public void API_CheckConnection() {
        SipHandler engine = mainthread;
        if (engine == null) {
            return;
        }
        // Only a failed registration (3) is retried; every other state just sends a keep-alive.
        if (engine.regState == 3) {
            engine.registerNow();
        } else {
            engine.keepAlive();
        }
    }

    public boolean API_HTTPKeepAlive() {
        return API_NATKeepAlive("");
    }

    public boolean API_NATKeepAlive(String id) {
        SipHandler engine = mainthread;
        if (engine == null) {
            return false;
        }
        engine.keepAlive();
        return true;
    }

    /** Sends OPTIONS to a peer (or to the server when to is empty). */
    public boolean API_CapabilityRequest(String to, String hint) {
        SipHandler engine = mainthread;
        if (engine == null) {
            return false;
        }
        engine.capabilityRequest(to);
        return true;
    }

    public boolean API_CapabilityRequest() {
        return API_CapabilityRequest("", "");
    }

    // ------------------------------------------------------------------ API: calls

    /** The ring of each line (ring-back for outgoing calls, ringtone for incoming ones). */
    final Map<Integer, Ringer> ringers = new HashMap<Integer, Ringer>();

    /** Starts or stops the ring of a line (AsyncTaskThread.PLAY_RINGTONE calls it on its own thread). */
    public void PlayRingToneInner(boolean start, int line, boolean outgoing) {
        Ringer old;
        // The old ringer is taken out under the lock but closed outside it, so a slow close does
        // not hold up other lines.
        synchronized (ringers) {
            old = ringers.remove(line);
        }
        if (old != null) {
            old.close(false);
        }
        // A start always replaces the line's ringer; a stop only removes it.
        if (start && common != null) {
            Ringer r = new Ringer(common);
            synchronized (ringers) {
                ringers.put(line, r);
            }
            r.start(outgoing);
        }
    }

    public boolean API_StartRing(int line) {
        // Starting goes through SipHandler.ring, and stopping goes straight to PlayRingToneInner.
        SipHandler.ring(common, line, true, false);
        return true;
    }

    public boolean API_StopRing(int line) {
        PlayRingToneInner(false, line, false);
        return true;
    }

    public boolean API_Call(int line, String number) {
        return mainthread != null && mainthread.call(line, number);
    }

    public boolean API_Call(int line, String number, int card) {
        return API_Call(line, number);
    }

    public boolean API_CallEx(int line, String number, int card) {
        return API_Call(line, number);
    }

    public boolean API_SetLine(int line) {
        // Valid lines are 1 to lines.length - 1; index 0 is never a line.
        if (mainthread == null || line < 1 || line >= mainthread.lines.length) {
            return false;
        }
        mainthread.currentLine = line;
        return true;
    }

    /** Sets the current line by the call's Call-ID. */
    public boolean API_SetLineEx(String callId) {
        return API_SetLine(CallIDToLine(callId));
    }

    public int API_GetLine() {
        return mainthread == null ? -1 : mainthread.currentLine;
    }

    public String LineToCallID(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? "" : ep.callId;
    }

    public int CallIDToLine(String callId) {
        Endpoint ep = mainthread == null || callId == null ? null : mainthread.byCallId(callId);
        return ep == null ? -1 : ep.line;
    }

    /** The Call-ID of the next call after the one given ("" to start), "" after the last. */
    public String API_NextCallID(String callId) {
        if (mainthread == null) {
            return "";
        }
        // An empty or null id starts from the first call. An id that is not found never sets
        // found, so the result is "".
        boolean found = callId == null || callId.length() < 1;
        for (Endpoint ep : mainthread.lines) {
            // Empty slots and finished calls are skipped. Example: calls with Call-IDs A and B
            // give "" to A, A to B, B to "".
            if (ep == null || ep.callState == 5) {
                continue;
            }
            if (found) {
                return ep.callId;
            }
            found = ep.callId.equals(callId);
        }
        return "";
    }

    /** 0 idle, 1 calling, 2 ringing, 3 incoming, 4 in call, 5 finished; -1 without a stack. */
    public int API_GetLineStatus(int line) {
        // With no stack or no such line the result is 0, the same as idle.
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? 0 : ep.callState;
    }

    public String API_GetLineStatusText(int line) {
        switch (API_GetLineStatus(line)) {
            case 1: return "Calling...";
            case 2: return "Ringing...";
            case 3: return "Incoming...";
            case 4: return "In Call";
            case 5: return "Call Finished";
            default: return "Idle";
        }
    }

    /** line,state,direction,peer,name,callid,codec,connect time (s),duration (s). */
    public String API_GetLineDetails(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? "" : callDetails(ep);
    }

    static String callDetails(Endpoint ep) {
        // A finished call is measured to endTime and a running one to now. Example: connectTime
        // 1000000 and end 1065500 give a duration of 65 s.
        long end = ep.endTime > 0 ? ep.endTime : System.currentTimeMillis();
        // The connect time is connectTime / 1000. The duration is 0 for a call that never
        // connected, and the disconnect reason follows as a tenth field.
        return ep.line + "," + ep.callState + "," + (ep.incoming ? "in" : "out") + "," + ep.peerNumber + "," + ep.peerName + ","
                + ep.callId + "," + ep.codecName() + "," + (ep.connectTime / 1000) + ","
                + (ep.connectTime > 0 ? (end - ep.connectTime) / 1000 : 0) + "," + ep.discReason;
    }

    public String API_GetLastCallDetails() {
        Endpoint ep = mainthread == null ? null : mainthread.lastCall;
        return ep == null ? "" : callDetails(ep);
    }

    public String API_GetLastSentInvite() {
        // endpoint(-1) is the current line, so this is that line's last INVITE, not the phone's
        // last one.
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(-1);
        return ep == null ? "" : ep.lastSentInvite;
    }

    public String API_GetLastRecInvite() {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(-1);
        return ep == null ? "" : ep.lastReceivedInvite;
    }

    /** True when the peer of the line is reached through the vendor's own server. */
    public boolean API_PeerIsMizu(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep != null && common.serverDomain.length() > 0 && ep.remoteTarget.toLowerCase(Locale.ROOT).contains(common.serverDomain);
    }

    public boolean API_Accept(int line) {
        return mainthread != null && mainthread.accept(line);
    }

    /** Accepts only a call that rings on exactly this line. */
    public boolean API_AcceptStrict(int line) {
        // -1 and 0 are refused here, so the call is never taken from the current line.
        return line > 0 && API_Accept(line);
    }

    public boolean API_Reject(int line) {
        // A configured userRejectDiscCode above 0 replaces the default 486.
        return mainthread != null && mainthread.reject(line, common.userRejectDiscCode > 0 ? common.userRejectDiscCode : 486, "");
    }

    /** Rejects with a reason: a SIP status code ("603") or a text (sent as 486 with that reason). */
    public boolean API_RejectEx(int line, String reason) {
        // Example: "603" gives 603 with no text, and "not now" (0) gives 486 with that text. "200"
        // gives 486 with an empty text, since a code above 0 never sends the text.
        int code = PhoneCore.parseInt(reason, 0);
        return mainthread != null && mainthread.reject(line, code >= 400 && code < 700 ? code : 486, code > 0 ? "" : reason);
    }

    public boolean API_Ignore(int line) {
        return mainthread != null && mainthread.ignore(line);
    }

    public boolean API_Forward(int line, String to) {
        return mainthread != null && mainthread.forward(line, to);
    }

    /** The caller of an incoming call as shown: "Name (number)" or the number. */
    public String API_GetIncomingDisplay(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        if (ep == null || !ep.incoming) {
            return "";
        }
        return ep.peerName.length() > 0 ? ep.peerName + " (" + ep.peerNumber + ")" : ep.peerNumber;
    }

    public String API_GetCallerID() {
        return API_GetCallerID(-1);
    }

    public String API_GetCallerID(int line) {
        return API_GetCallerID(line, 0);
    }

    /** The peer of a line: what 0 number, 1 display name, 2 SIP URI. */
    public String API_GetCallerID(int line, int what) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        if (ep == null) {
            return "";
        }
        // Any what other than 1 or 2 gives the number.
        return what == 1 ? ep.peerName : what == 2 ? ep.remoteUri : ep.peerNumber;
    }

    /** True when the ringing call's offer has a video stream with a port above 0. */
    public boolean API_IsIncomingVideo() {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(-1);
        // Only a call still ringing in (state 3) counts; its received INVITE is parsed on each
        // call.
        return ep != null && ep.callState == 3 && Endpoint.Sdp.parse(ep.lastReceivedInvite).videoPort > 0;
    }

    public boolean API_Hangup() {
        return API_Hangup(-1);
    }

    /** Hangs up a line; -1 the current line, -2 every line. */
    public boolean API_Hangup(int line) {
        return API_Hangup(line, "");
    }

    public boolean API_Hangup(int line, String reason) {
        return mainthread != null && mainthread.hangup(line, reason);
    }

    /** A readable text for a disconnect reason given as a SIP status ("486 ...") or a text. */
    public String API_GetDiscReasonText(String reason) {
        if (reason == null) {
            return "";
        }
        // Only the first word is read. Example: "486 Busy Here" gives "Busy", "503 x" gives
        // "Server error (503)", and a text that is not a number comes back trimmed.
        int code = PhoneCore.parseInt(reason.trim().split(" ")[0], 0);
        switch (code) {
            case 0: return reason.trim();
            case 404: return "Not found";
            case 408: return "No answer (timeout)";
            case 480: return "Temporarily unavailable";
            case 486: return "Busy";
            case 487: return "Cancelled";
            case 488: return "No common codec";
            case 603: return "Declined";
            default: return code >= 500 ? "Server error (" + code + ")" : reason.trim();
        }
    }

    // ------------------------------------------------------------------ API: in-call control

    public boolean API_Hold(int line, boolean hold) {
        return mainthread != null && mainthread.hold(line, hold);
    }

    public boolean API_HoldChange(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        // Toggles only our hold; a hold by the peer does not change the direction.
        return ep != null && API_Hold(line, !ep.isLocalHold());
    }

    /** The hold state of a line as STATUS numbers it: 0 no, 2 we hold, 3 the peer holds, 4 both. */
    public int API_IsOnHold(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? 0 : ep.holdState();
    }

    public boolean API_Dtmf(int line, String digits) {
        return mainthread != null && mainthread.dtmf(line, digits);
    }

    public boolean API_Info(int line, String text) {
        return mainthread != null && mainthread.info(line, text);
    }

    public boolean API_Transfer(int line, String target) {
        return mainthread != null && mainthread.transfer(line, target);
    }

    /** A User-to-User header for the next request of the line (or of the next call). */
    public boolean API_SetUUI(int line, String uui, int delayMs) {
        return mainthread != null && mainthread.setUui(line, uui);
    }

    /** 0 no call, 1 a call being set up, 2 a call connected. */
    public int API_IsInCall() {
        SipHandler engine = mainthread;
        // A connected call takes precedence, so 2 is returned even while another call is being set
        // up.
        return engine == null ? 0 : engine.connectedCallCount() > 0 ? 2 : engine.callInProgress() ? 1 : 0;
    }

    public boolean API_IsSpeaking() {
        return mainthread != null && mainthread.callInSpeaking();
    }

    /** Media is not encrypted (no SRTP here): 0. */
    public int API_IsEncrypted() {
        return 0;
    }

    // ------------------------------------------------------------------ API: mute, conference, volume, devices, sounds

    /** Mutes or unmutes both directions of a line (-1 the current line, -2 every line with a call). */
    public boolean API_Mute(int line, boolean mute) {
        return API_MuteEx(line, mute, 0);
    }

    /**
     * card: 0 both directions, 1 outgoing (the microphone), 2 incoming (the speaker); any other
     * value both. The line's STATUS shows the new state.
     */
    public boolean API_MuteEx(int line, boolean mute, int card) {
        SipHandler engine = mainthread;
        if (engine == null || common == null) {
            return false;
        }
        common.log(5, "EVENT,apicall Mute " + line + " " + mute + " " + card);
        boolean done = false;
        for (Endpoint ep : Endpoint.linesOf(engine, line)) {
            // Only lines with a call in states 1 to 4 are changed; done stays false when there is
            // none.
            if (ep.callState < 1 || ep.callState > 4) {
                continue;
            }
            ep.setMute(mute, card);
            // Only a connected call gets a new status text, and mute is shown before hold.
            if (ep.callState == 4) {
                engine.lineStatus(ep, ep.muteState() != 0 ? "Muted" : ep.isLocalHold() ? "Hold" : "In Call");
            }
            done = true;
        }
        return done;
    }

    /** The mute state of a line as STATUS numbers it: 0 no, 2 incoming muted, 3 outgoing muted, 4 both. */
    public int API_IsMuted(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? 0 : ep.muteState();
    }

    /** Calls number on a new line and joins it with the current call once answered (within 120 s). */
    public boolean API_Conf(String number) {
        if (common != null) {
            common.log(5, "EVENT,apicall Conf " + number);
        }
        // dial true: the text is always called and never read as a line number; leg1 -1 is the
        // current line.
        return ConfInner(-1, number, false, -1, true);
    }

    /**
     * Joins line leg1 (<= 0 the current line) in a conference with leg2: a line number (as
     * text) of another call, or a number to call (joined once answered, within timeout seconds,
     * 120 when <= 0); an empty leg2 joins leg1 with the conference, or with every other connected
     * call when there is none. hold: leg1 is held while the new leg is called. Joined legs are
     * taken off hold.
     */
    public boolean API_ConfEx(int leg1, String leg2, boolean hold, int timeout) {
        if (common != null) {
            common.log(5, "EVENT,apicall ConfEx " + leg1 + " " + leg2 + " " + hold + " " + timeout);
        }
        return ConfInner(leg1, leg2, hold, timeout, false);
    }

    /** API_Conf and API_ConfEx; dial: leg2 is always a number to call. */
    public boolean ConfInner(int leg1, String leg2, final boolean hold, int timeout, boolean dial) {
        final SipHandler engine = mainthread;
        if (engine == null || common == null) {
            return false;
        }
        final String to = leg2 == null ? "" : leg2.trim();
        final Endpoint first = engine.endpoint(leg1);
        // Without a connected first leg nothing is joined; an empty leg2 then returns false.
        if (first == null || first.callState != 4) {
            // no call to join: a number is simply called
            return to.length() > 0 && engine.call(-1, to);
        }
        final List<Endpoint> legs = new ArrayList<Endpoint>();
        legs.add(first);
        // Empty leg2: the members of the first leg's conference come first; only when there are
        // none is every other connected call taken.
        if (to.length() < 1) {
            for (Endpoint ep : first.mediaConfig.conferenceLines()) {
                if (ep != first) {
                    legs.add(ep);
                }
            }
            if (legs.size() < 2) {
                for (Endpoint ep : engine.lines) {
                    if (ep != null && ep != first && ep.callState == 4) {
                        legs.add(ep);
                    }
                }
            }
            if (legs.size() < 2) {
                common.log(3, "WARNING, conference: no other call to join line " + first.line + " with");
                return false;
            }
            joinConference(legs);
            return true;
        }
        int other = dial ? -1 : PhoneCore.parseInt(to, -1);
        Endpoint leg = other > 0 && other < engine.lines.length ? engine.lines[other] : null;
        if (leg == null || leg == first || leg.callState < 1 || leg.callState > 4) {
            // The first leg is held before the new call goes out, and taken off hold again when
            // the call cannot be placed.
            if (hold) {
                API_Hold(first.line, true);
            }
            if (!engine.call(-1, to)) {
                if (hold) {
                    API_Hold(first.line, false);
                }
                return false;
            }
            leg = engine.endpoint(-1);   // call() made the new line current
        }
        legs.add(leg);
        final Endpoint second = leg;
        // Example: timeout 30 gives 30000 ms and timeout 0 gives 120000. The 1000L keeps the
        // product in a long.
        final long until = System.currentTimeMillis() + (timeout > 0 ? timeout * 1000L : 120000L);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Polls every 100 ms until the second leg connects or ends, the first leg leaves
                // state 4, or the deadline passes. A second leg already connected ends the loop at
                // once.
                while (second.callState != 4 && second.callState != 5 && first.callState == 4 && System.currentTimeMillis() < until) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (second.callState == 4 && first.callState == 4) {
                    joinConference(legs);
                } else {
                    common.log(3, "WARNING, conference: line " + second.line + " did not connect, not joined");
                    // The first leg is taken off hold only when this call held it (hold) and it is
                    // still connected.
                    if (hold && first.callState == 4) {
                        API_Hold(first.line, false);
                    }
                }
            }
        }, "conference");
        // A daemon thread, so a pending join does not keep the program running; true means the
        // wait started, not that the legs were joined.
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Takes the legs off hold and mixes their audio. */
    public void joinConference(List<Endpoint> legs) {
        for (Endpoint ep : legs) {
            // Legs held by us are taken off hold before the audio is mixed.
            if (ep.isLocalHold()) {
                API_Hold(ep.line, false);
            }
        }
        Endpoint.setConference(true, legs.toArray(new Endpoint[0]));
    }

    public boolean API_SetVolumeIn(int volume) {
        return API_SetVolume(0, volume);
    }

    public boolean API_SetVolumeOut(int volume) {
        return API_SetVolume(1, volume);
    }

    /**
     * dir (the SDK's card argument): 0 microphone (setting volumein), 1 speaker (volumeout), 2
     * ringer (volumering). volume 0-100: 50 keeps the level, 25 halves it, 100 doubles it, 0 is
     * silent. Stored and applied at once, also to running calls.
     */
    public boolean API_SetVolume(int dir, int volume) {
        if (common == null || dir < 0 || dir > 2) {
            return false;
        }
        // Clamped: 150 becomes 100 and -5 becomes 0.
        int v = Math.max(0, Math.min(100, volume));
        String key = dir == 0 ? "volumein" : dir == 1 ? "volumeout" : "volumering";
        common.log(5, "EVENT,apicall SetVolume " + dir + " " + v);
        common.putSetting(key, PhoneCore.intText(v));
        common.setParameter(key, PhoneCore.intText(v), true, PhoneCore.SOURCE_API, false);
        // The ringer (2) has no slider; only the speaker or microphone sliders are set again, on
        // the event thread.
        if (dir < 2) {
            final boolean speaker = dir == 1;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    LoadVolumeSettings(speaker);
                }
            });
        }
        return true;
    }

    /** card names a sound card: there is one device a direction, so it is not used. */
    public boolean API_SetVolume(int dir, int card, int volume) {
        return API_SetVolume(dir, volume);
    }

    /** The volume (0-100, 50 unity) of dir: 0 microphone, 1 speaker, 2 ringer; -1 for another dir. */
    public int API_GetVolume(int dir) {
        if (common == null || dir < 0 || dir > 2) {
            return -1;
        }
        return MediaSettings.volume(common, dir);
    }

    public int API_GetVolume(int dir, int card) {
        return API_GetVolume(dir);
    }

    /** The audio devices (javax.sound mixers) of dir: 0 microphones, 1 speakers, 2 ringers (speakers); names one a line (CRLF). */
    public String API_GetAudioDeviceList(int dir) {
        if (dir < 0 || dir > 2) {
            return "";
        }
        return MediaSettings.deviceList(dir);
    }

    /** API_SetAudioDevice(dir, name, 0). */
    public boolean API_SetAudioDevice(int dir, String name) {
        return API_SetAudioDevice(dir, name, 0);
    }

    /**
     * Chooses the device of dir (0 microphone, 1 speaker, 2 ringer) by its name ("" the default),
     * stored in audiodevicein / audiodeviceout / audiodevicering. mode 1: from the next call on;
     * else also at once for the running calls.
     */
    public boolean API_SetAudioDevice(int dir, String name, int mode) {
        SipHandler engine = mainthread;
        if (common == null || dir < 0 || dir > 2) {
            return false;
        }
        String n = name == null ? "" : name.trim();
        common.log(5, "EVENT,apicall SetAudioDevice " + dir + " " + n + " " + mode);
        // The old name is kept so that running calls restart their audio only when the device
        // really changes.
        String old = dir == 0 ? common.audioDeviceIn : dir == 1 ? common.audioDeviceOut : common.audioDeviceRing;
        if (dir == 0) {
            common.audioDeviceIn = n;
        } else if (dir == 1) {
            common.audioDeviceOut = n;
        } else {
            common.audioDeviceRing = n;
        }
        String key = dir == 0 ? "audiodevicein" : dir == 1 ? "audiodeviceout" : "audiodevicering";
        common.putSetting(key, n);
        common.setParameter(key, n, true, PhoneCore.SOURCE_API, false);
        // Running calls restart only when mode is not 1, the direction is 0 or 1, the name changed
        // and an engine runs; a ringer change never restarts them.
        if (mode != 1 && dir < 2 && !n.equals(old) && engine != null) {
            for (Endpoint ep : engine.lines) {
                if (ep != null && ep.callState == 4) {
                    ep.restartAudio();
                }
            }
        }
        return true;
    }

    /** The device chosen for dir (0 microphone, 1 speaker, 2 ringer), "" for the system default. */
    public String API_GetAudioDevice(int dir) {
        if (common == null || dir < 0 || dir > 2) {
            return "";
        }
        return dir == 0 ? common.audioDeviceIn : dir == 1 ? common.audioDeviceOut : common.audioDeviceRing;
    }

    /** The loudspeaker route (audioRoute 2) or back to the normal one (4; a Bluetooth route, 8 and above, stays). */
    public boolean API_SetSpeakerMode(boolean speaker) {
        if (common == null) {
            return false;
        }
        if (speaker) {
            common.audioRoute = 2;
        } else if (common.audioRoute < 8) {
            common.audioRoute = 4;
        }
        common.log(4, "EVENT, speaker mode " + (speaker ? "on" : "off") + ", audio route " + common.audioRoute);
        return true;
    }

    /**
     * Plays a WAV file to the speaker (loop: again and again until stopped; playnow: stops the
     * sound playing now, else the new one follows it); an empty file stops the sound. line only
     * names the PLAYREADY notification sent when the sound ends by itself.
     */
    public boolean API_PlaySound(int line, String file, int a2, boolean a3, boolean loop, boolean playnow, int mode, String a7, boolean a8) {
        if (common == null || common.mediaSettings == null) {
            return false;
        }
        common.log(5, "EVENT,apicall PlaySound " + line + " " + file + " " + loop + " " + playnow + " " + mode);
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        // The Call-ID of the line goes with the sound, "" when there is no such line.
        return common.mediaSettings.playSound(line, file, loop, playnow, ep == null ? "" : ep.callId);
    }

    /**
     * Streams 16-bit little-endian mono PCM at rate from is, on a thread of its own until its end:
     * into the outgoing audio of line streamid (<= 0 the current line) while it has a call with
     * media, else to the speaker.
     */
    public boolean API_StreamSoundStream(final int streamid, int rate, final InputStream is) {
        if (common == null || common.mediaSettings == null || is == null) {
            return false;
        }
        // Rates below 8000 are read as 8000.
        final int r = rate >= 8000 ? rate : 8000;
        final Endpoint ep = mainthread == null ? null : mainthread.endpoint(streamid);
        // Call or speaker is decided once. When the call ends midway, injectAudio fails and the
        // stream ends; it does not move to the speaker.
        final boolean call = ep != null && ep.callState == 4 && ep.running;
        final MediaSettings media = common.mediaSettings;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // 20 ms of 16-bit mono: rate / 50 samples, 2 bytes each. Example: 8000 gives 320
                // bytes and 16000 gives 640.
                byte[] b = new byte[r / 50 * 2];
                try {
                    while (true) {
                        int n = 0;
                        // Reads until the chunk is full or the stream ends, so every chunk but the
                        // last is a whole 20 ms.
                        while (n < b.length) {
                            int k = is.read(b, n, b.length - n);
                            if (k < 0) {
                                break;
                            }
                            n += k;
                        }
                        // Fewer than 2 bytes is less than one sample and ends the stream, as does
                        // a failed write.
                        if (n <= 1 || !(call ? ep.injectAudio(b, n, r, true) : media.streamToSpeaker(streamid, r, b, n))) {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    common.log(3, "WARNING, sound stream " + streamid + ": " + e);
                }
                // Only the speaker stream is ended with (null, 0); the input is closed in every
                // case.
                if (!call) {
                    media.streamToSpeaker(streamid, r, null, 0);
                }
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }, "sound stream " + streamid);
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * len bytes of 16-bit little-endian mono PCM at the sample rate type (8000 when below) into the
     * outgoing audio of line streamid while it has a call with media, else to the speaker (blocks
     * while the speaker's buffer is full; len 0 ends the speaker stream).
     */
    public boolean API_StreamSoundBuff(int streamid, int type, byte[] buff, int len) {
        if (common == null || common.mediaSettings == null) {
            return false;
        }
        int rate = type >= 8000 ? type : 8000;
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(streamid);
        // A call needs a non-empty buffer; len 0 is passed on only to the speaker, where it ends
        // the stream.
        if (ep != null && ep.callState == 4 && ep.running) {
            return buff != null && len > 0 && ep.injectAudio(buff, len, rate, false);
        }
        return common.mediaSettings.streamToSpeaker(streamid, rate, buff, len);
    }

    /** The last second of audio received on a line (0 or -1 the current one): 16-bit little-endian mono PCM at 8 kHz; null without. */
    public byte[] API_GetMedia(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? null : ep.receivedAudio();
    }

    // ------------------------------------------------------------------ API: chat, SMS and raw SIP

    static final String TEXT_PLAIN = "text/plain;charset=UTF-8";

    public boolean API_SendChat(String to, String text) {
        return API_SendChat(-1, to, text);
    }

    public boolean API_SendChat(int line, String to, String text) {
        return mainthread != null && mainthread.sendMessage(line, to, text, TEXT_PLAIN, "", true);
    }

    /** As API_SendChat; "as" names the sender shown to the peer (a From display name is not sent here). */
    public boolean API_SendChat(int line, String to, String text, String as, int ackMode) {
        return API_SendChat(line, to, text);
    }

    public boolean API_SendChat(int line, String to, String text, String subject) {
        return mainthread != null && mainthread.sendMessage(line, to, text, TEXT_PLAIN, subject, true);
    }

    /** An SMS goes as a MESSAGE to the number, like a chat text. */
    public boolean API_SendSMS(int line, String to, String text) {
        return API_SendChat(line, to, text);
    }

    public boolean API_SendSMS(int line, String to, String text, String as, int ackMode) {
        return API_SendChat(line, to, text, as, ackMode);
    }

    public boolean API_SendChatIsComposing(int line, String to) {
        return mainthread != null
                && mainthread.sendMessage(line, to, SipHandler.isComposingBody(true), "application/im-iscomposing+xml", "", false);
    }

    public boolean API_SendUSSD(int line, String to, String ussd) {
        return mainthread != null && mainthread.sendMessage(line, to, SipHandler.ussdBody(ussd), "application/vnd.3gpp.ussd+xml", "", false);
    }

    /** A MESSAGE with a subject, a body and its content type (text/plain when none is given). */
    public boolean API_SendSIPMessage(int line, String to, String subject, String body, String contentType) {
        return mainthread != null && mainthread.sendMessage(line, to, body, contentType == null || contentType.length() < 1 ? TEXT_PLAIN : contentType, subject, false);
    }

    public boolean API_SendSIP(String message) {
        return mainthread != null && mainthread.sendSip(message);
    }

    public String API_GetSIPHeader(int line, String name) {
        return mainthread == null || name == null ? "" : mainthread.sipHeader(line, name);
    }

    public String API_GetSDPField(int line, String field) {
        return mainthread == null ? "" : mainthread.sdpField(line, field);
    }

    /** The last SIP message of a line: received when receive is 1, sent when 0. */
    public String API_GetSIPMessage(int line, int receive, int msg) {
        return mainthread == null ? "" : mainthread.sipMessage(line, receive != 0);
    }

    public boolean API_SetSIPHeader(int line, String header) {
        return mainthread != null && mainthread.setSipHeader(line, header);
    }

    public boolean API_SetSDPField(int line, String field, int code) {
        return mainthread != null && mainthread.setSdpField(line, field, code);
    }

    public String API_GetLastRecSIPMessage(String peer) {
        return mainthread == null ? "" : mainthread.lastMessageFrom(peer);
    }

    // ------------------------------------------------------------------ API: call recording, HTTP and files

    /** Starts recording the current line. */
    public boolean API_VoiceRecord() {
        return API_VoiceRecord(-1, 0, "", 1);
    }

    /** Starts recording the current line into file (in the recording folder unless absolute). */
    public boolean API_VoiceRecord(String file) {
        return API_VoiceRecord(-1, 0, file, 1);
    }

    /** Starts recording a line. */
    public boolean API_VoiceRecord(int line) {
        return API_VoiceRecord(line, 0, "", 1);
    }

    public boolean API_VoiceRecord(int line, int action) {
        return API_VoiceRecord(line, 0, "", action);
    }

    public boolean API_VoiceRecord(int line, int action, String file) {
        return API_VoiceRecord(line, 0, file, action);
    }

    /**
     * Starts (action 1 or more) or stops (0 or less) the recording of a line (-2 every line with a
     * call, 0 or -1 the current one). card: the directions, as for mute: 0 both (laid out as
     * voicerecformat says), 1 what the phone sends, 2 what it receives. file: "" for a name of its
     * own. Starting needs recording allowed (voicerecording, or the licence); else a VREC
     * notification with stage 0 (disabled). A stopped recording is saved and uploaded.
     */
    public boolean API_VoiceRecord(int line, int card, String file, int action) {
        SipHandler engine = mainthread;
        if (engine == null || common == null) {
            return false;
        }
        common.log(5, "EVENT,apicall VoiceRecord " + line + " " + card + " " + file + " " + action);
        if (action > 0 && !common.recordingAllowed()) {
            common.sendNotification("VREC," + line + ",0,1,,recording is not enabled,USER", 250);
            return false;
        }
        boolean done = false;
        for (Endpoint ep : Endpoint.linesOf(engine, line)) {
            if (action > 0) {
                if (ep.callState >= 1 && ep.callState <= 4) {
                    done |= ep.startRecording(file == null ? "" : file, card, true);
                }
            } else {
                done |= ep.stopRecording("stopped through the API");
            }
        }
        return done;
    }

    /** Starts (start not 0) or stops the recording of the current line. */
    public boolean API_Record(int start) {
        return API_VoiceRecord(-1, 0, "", start);
    }

    /** The path of the last recording ("" when none, or when it was removed after its upload). */
    public String API_GetLastRecFileName() {
        return common.lastRecordFile;
    }

    /** Deletes the recordings waiting in the retry list and the last recording; the list is emptied. */
    public boolean API_RecFiles_Del() {
        return common.deleteRecFiles();
    }

    /** Empties the retry list of uploads; the files stay. */
    public boolean API_RecFiles_Clear() {
        return common.clearRecFiles();
    }

    /** Uploads the recordings of the retry list again. */
    public boolean API_RecFiles_Upload() {
        return common.retryUploads();
    }

    public String API_HTTPGet(String url) {
        return common.httpRequest(url, "");
    }

    /** POSTs postdata; true when the server answered below 400. */
    public boolean API_HTTPPost(String url, String postdata) {
        // A non-null answer means success.
        return common.httpFetch(url, postdata == null ? "" : postdata, true) != null;
    }

    /** The answer of a GET (post empty) or POST (AsyncTaskThread.HTTP_REQ_SCURL), "ERROR: no answers" when none came. */
    public String API_HTTPReq(String url, String post) {
        if (url == null || url.trim().length() < 1) {
            return "";
        }
        AsyncTaskThread t = new AsyncTaskThread(common, AsyncTaskThread.HTTP_REQ_SCURL, url.trim(), post == null ? "" : post);
        // Waits at most 45 s; the answer is whatever the task holds then.
        t.waitWithTimeout(45000);
        return t.answer;
    }

    /** The request runs in the background (AsyncTaskThread.HTTP_REQ); its answer comes as an ANSWER notification. */
    public boolean API_HTTPReqAsync(String url, String post) {
        if (url == null || url.trim().length() < 1) {
            return false;
        }
        new AsyncTaskThread(common, AsyncTaskThread.HTTP_REQ, url.trim(), post == null ? "" : post);
        return true;
    }

    /** Saves text (UTF-8) as a file, in the work directory unless the name is absolute (AsyncTaskThread.WRITE_TEXT_FILE). */
    public boolean API_SaveFile(String filename, String data) {
        return common.saveApiFile(filename, data, false);
    }

    /** Saves data as a file, each character one byte (AsyncTaskThread.WRITE_BINARY_FILE). */
    public boolean API_SaveFileRaw(String filename, String data) {
        return common.saveApiFile(filename, data, true);
    }

    public String API_LoadFile(String filename) {
        return common.loadApiFile(filename);
    }

    /** Saves the file locally and uploads it to ftp_addr (else http_addr). */
    public boolean API_SaveFileRemote(String filename, String data) {
        return common.saveFileRemote(filename, data);
    }

    /** Downloads the file from ftp_addr (else http_addr) into the work directory, in the background. */
    public boolean API_LoadFileRemote(String filename) {
        return common.loadFileRemote(filename);
    }

    /** The text of the file at ftp_addr (else http_addr). */
    public String API_LoadFileRemoteSync(String filename) {
        return common.loadFileRemoteSync(filename);
    }

    // ------------------------------------------------------------------ API: presence, BLF and voicemail

    /** Our presence status: the last one set, "Available" when none was. */
    public String API_GetPresenceStatus() {
        return common.ourPresence();
    }

    /**
     * Sets our presence status (kept as lastpresence) and PUBLISHes it (pidf: basic closed for
     * Offline/Invisible, open otherwise, the status as the note); watchers get a NOTIFY. False
     * when the engine does not run (the status is kept).
     */
    public boolean API_SetPresenceStatus(String status) {
        String s = status == null ? "" : status.trim();
        // The status is kept and stored even when no subscriber runs and nothing is published.
        common.lastPresence = s;
        common.invisibleSince = s.equalsIgnoreCase("invisible") ? PhoneCore.currentTime() : 0;
        common.putSetting("lastpresence", s);
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.publish();
    }

    /** Subscribes to the presence of one user or a comma list; a user already subscribed is asked again. */
    public boolean API_CheckPresence(String users) {
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.subscribe(Subscriber.PRESENCE, users);
    }

    /** Subscribes to the dialog state (BLF) of one user or a comma list. */
    public boolean API_CheckBLF(String users) {
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.subscribe(Subscriber.DIALOG, users);
    }

    /** Ends the BLF subscription of the users given (all of them when empty). */
    public boolean API_DisableBLF(String users) {
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.unsubscribe(Subscriber.DIALOG, users);
    }

    /** Ends every subscription of ours: presence, BLF and voicemail (SUBSCRIBE with Expires: 0). */
    public boolean API_Unsubscribe() {
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.unsubscribe(null, null);
    }

    /** Subscribes to our mailbox (message-summary); MWI notifications follow. Off while the voicemail setting is 0. */
    public boolean API_CheckVoicemail() {
        if (common.voicemail <= 0) {
            common.log(3, "EVENT, voicemail check skipped: voicemail is off");
            return false;
        }
        Subscriber sub = common.activeSubscriber();
        return sub != null && sub.checkVoicemail();
    }

    /** As API_CheckVoicemail: the one account serves every line. */
    public boolean API_CheckVoicemail(int line) {
        return API_CheckVoicemail();
    }

    // ------------------------------------------------------------------ API: contacts, blacklist, whitelist

    /** Adds or updates the contact of a SIP address (its user part is the id) with this name. */
    public boolean API_SetContact(String name, String sip) {
        String id = common.addContact(sip);
        // Each step runs only when the one before it succeeded; the name is set last.
        return id.length() > 0 && common.setContactField(id, "sip", sip) && common.setContactField(id, "name", name);
    }

    public boolean API_SetContactPhone(String contact, String phone) {
        return common.setContactField(contact, "phone", phone);
    }

    public boolean API_SetContactSIP(String contact, String sip) {
        return common.setContactField(contact, "sip", sip);
    }

    public boolean API_SetContactName(String contact, String name) {
        return common.setContactField(contact, "name", name);
    }

    public boolean API_SetContactSpeedDial(String contact, String speeddial) {
        return common.setContactField(contact, "speeddial", speeddial);
    }

    /** Sets the presence status known of a contact (as a PRESENCE from elsewhere would); no notification. */
    public boolean API_SetContactStatus(String contact, String status) {
        String id = common.findContact(contact);
        // The contact list is searched first; otherwise the id is made from the text.
        id = id.length() > 0 ? id : common.contactId(contact);
        if (id.length() < 1) {
            return false;
        }
        Subscriber.PRESENCE_LINES.put(id, "PRESENCE," + id + "," + common.escape(status) + ",,,");
        return true;
    }

    public String API_GetContactPhone(String contact) {
        String id = common.findContact(contact);
        return id.length() < 1 ? "" : common.contactField(id, "phone");
    }

    public String API_GetContactSIP(String contact) {
        String id = common.findContact(contact);
        return id.length() < 1 ? "" : common.contactField(id, "sip");
    }

    public String API_GetContactName(String contact) {
        String id = common.findContact(contact);
        return id.length() < 1 ? "" : common.contactField(id, "name");
    }

    public String API_GetContactSpeedDial(String contact) {
        String id = common.findContact(contact);
        return id.length() < 1 ? "" : common.contactField(id, "speeddial");
    }

    /** The contact found by id, SIP address, phone, speed dial or name: "id,name,phone,sip,speeddial"; "" when none. */
    public String API_GetContact(String contact) {
        return common.contactRecord(contact);
    }

    /** The presence status of a contact or user as a number (SIPNotification.Presence: 0 unknown .. 6 pending); "" when none is known. */
    public String API_GetContactPresence(String contact) {
        String line = common.presenceLine(contact);
        if (line.length() < 1) {
            return "";
        }
        return PhoneCore.intText(((SIPNotification.Presence) SIPNotification.parse(line)).getStatus());
    }

    /** The presence status text of a contact or user (e.g. Available, Away, Offline); "" when none is known. */
    public String API_GetContactPresenceStr(String contact) {
        String line = common.presenceLine(contact);
        return line.length() < 1 ? "" : ((SIPNotification.Presence) SIPNotification.parse(line)).getStatusText();
    }

    /** Adds a contact (user, number or SIP address; a comma list adds each). */
    public boolean API_AddContact(String contact) {
        boolean ok = false;
        for (String c : Subscriber.split(contact)) {
            // True when at least one item was added.
            ok |= common.addContact(c).length() > 0;
        }
        return ok;
    }

    public boolean API_DelContact(String contact) {
        return common.removeContact(contact);
    }

    /** Replaces the contact list: ids (users or numbers) separated by commas. */
    public boolean API_SetContacts(String list) {
        common.setContactList(list);
        return true;
    }

    /** The contact ids, comma separated. */
    public String API_GetContacts() {
        return common.contactList();
    }

    /** Sends a contact list (ours when empty) to the server API (http_addr, AsyncTaskThread.API_REQ); SERVERCONTACTS gives the answer. */
    public boolean API_PushContactlist(String list) {
        String l = list == null || list.trim().length() < 1 ? common.contactList() : list.trim();
        if (!common.hasApiAddress()) {
            return false;
        }
        new AsyncTaskThread(common, AsyncTaskThread.API_REQ, common.apiQuery("pushcontactlist", l));
        return true;
    }

    /** Asks the server API which contacts exist (AsyncTaskThread.API_REQ): SERVERCONTACTS, then existingContacts / missingContacts. */
    public boolean API_NumExists() {
        String l = common.contactList();
        if (l.length() < 1 || !common.hasApiAddress()) {
            return false;
        }
        new AsyncTaskThread(common, AsyncTaskThread.API_REQ, common.apiQuery("numexists", l));
        return true;
    }

    /** A new user: "username" or "username,display name" is added to the contacts and announced (NEWUSER). */
    public boolean API_NewUser(String user) {
        String u = user == null ? "" : user.trim();
        int comma = u.indexOf(',');
        // Example: "100,Front desk" adds 100 and names it Front desk; without a comma the name is
        // "".
        String name = comma >= 0 ? u.substring(comma + 1).trim() : "";
        String id = common.addContact(comma >= 0 ? u.substring(0, comma) : u);
        if (id.length() < 1) {
            return false;
        }
        if (name.length() > 0) {
            common.setContactField(id, "name", name);
        }
        common.sendNotification("NEWUSER," + id + "," + name, 404);
        return true;
    }

    /** Replaces the blacklist (numbers or users, comma separated). */
    public boolean API_SetBlacklist(String list) {
        common.setBlockList(true, list);
        return true;
    }

    public boolean API_AddToBlacklist(String number) {
        // Text that gives no number key is refused; otherwise it is added at the end of the list.
        if (common.numberKey(number).length() < 1) {
            return false;
        }
        common.setBlockList(true, common.blacklist + "," + number);
        return true;
    }

    public String API_GetBlacklist() {
        return common.blacklist;
    }

    /** Replaces the whitelist: its numbers are never blocked; with blockmode 1 only they get through. */
    public boolean API_SetWhitelist(String list) {
        common.setBlockList(false, list);
        return true;
    }

    public boolean API_AddToWhitelist(String number) {
        // Checked and added as for the blacklist.
        if (common.numberKey(number).length() < 1) {
            return false;
        }
        common.setBlockList(false, common.whitelist + "," + number);
        return true;
    }

    public String API_GetWhitelist() {
        return common.whitelist;
    }

    // ------------------------------------------------------------------ API: video
    /**
     * Adds video to a connected call (line <= 0: the current line): when video is already
     * negotiated it (re)starts ffmpeg/ffplay, otherwise a re-INVITE offers an m=video line and the
     * answer starts them. what/card are accepted for the SDK signature (one camera source).
     */
    public boolean API_AddVideo(int line, int what, int card) {
        SipHandler sip = common == null ? null : common.sipHandler;
        final Endpoint ep = sip == null ? null : sip.endpoint(line);
        if (ep == null || ep.callState != 4) {
            return false;
        }
        ep.videoWanted = true;
        if (ep.videoCodec.length() > 0 && ep.remoteVideoPort > 0 && ep.videoPort > 0) {
            common.videoCheck(ep);
        } else {
            sip.post(() -> sip.sendReinvite(ep));
        }
        return true;
    }

    /** Stops ffmpeg and ffplay of a line (line <= 0: whatever runs); the SDP stays as negotiated. */
    public boolean API_StopVideo(int line, int card) {
        if (common == null) {
            return false;
        }
        Endpoint ep = line > 0 && common.sipHandler != null ? common.sipHandler.endpoint(line) : null;
        if (ep != null) {
            ep.videoWanted = false;
        }
        common.stopVideo(ep);
        return true;
    }

    /** Answers the user's choice on a peer's video: yes starts it (as API_AddVideo), no stops it. */
    public void API_VideoAccept(int line, int what, boolean yes) {
        if (yes) {
            API_AddVideo(line, what, 0);
        } else {
            API_StopVideo(line, 0);
        }
    }

    /** The window's Video button: video on the current call. */
    public void jButton30_actionPerformed() {
        if (!API_AddVideo(-1, 1, 0) && common != null) {
            common.log(3, "WARNING, video: no call in progress");
        }
    }

    /** The window's Stop video button. */
    public void jButton31_actionPerformed() {
        API_StopVideo(-1, 0);
    }

    // ------------------------------------------------------------------ API: RTP statistics, VAD, header extensions, ED-137

    /** "quality,sent,rec,issues,loss" of a line (<= 0 the current one); of the last call when none runs. */
    public String API_RTPStat(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep != null && ep.status != 0 ? ep.rtpStatText() : Endpoint.lastStat;
    }

    /** The VAD text of the current line, "" without a call. */
    public String API_VAD() {
        return API_VAD(-1);
    }

    /** The VAD text of a line (<= 0 the current one): "line: N local_vad: B local_avg: N ...", "" without a call. */
    public String API_VAD(int line) {
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep == null ? "" : ep.vadText();
    }

    /**
     * Sets the RFC 8285 one-byte header extension element ext (1-14) in the RTP we send: value
     * > 0 as its data (1-4 bytes, big-endian, as few as hold it), 0 or less removes it. line -1
     * or -2: every line (also the next calls), else that line (0 the current one).
     */
    public boolean API_RTPHeaderExtension(int ext, int line, int value) {
        if (value <= 0) {
            return API_RTPHeaderExtension(ext, line, "");
        }
        int n = value < 0x100 ? 1 : value < 0x10000 ? 2 : value < 0x1000000 ? 3 : 4;
        StringBuilder h = new StringBuilder();
        for (int i = n - 1; i >= 0; i--) {
            h.append(String.format("%02x", (value >> (8 * i)) & 0xFF));
        }
        return API_RTPHeaderExtension(ext, line, h.toString());
    }

    /** As above with the data as hex (1-16 bytes, as rtpextraheader); "" or "0" removes the element. */
    public boolean API_RTPHeaderExtension(int ext, int line, String data) {
        if (common != null) {
            common.log(5, "EVENT,apicall RTPHeaderExtension " + ext + " " + line + " " + data);
        }
        String d = data == null ? "" : data.trim();
        byte[] b = d.length() < 1 || d.equals("0") ? null : common == null ? null : common.parseRtpExtraHeader(d);
        if (b == null && d.length() > 0 && !d.equals("0")) {
            return false;
        }
        if (line == -1 || line == -2) {
            return Endpoint.putExtension(Endpoint.allLinesExt, ext, b);
        }
        Endpoint ep = mainthread == null ? null : mainthread.endpoint(line);
        return ep != null && ep.setHeaderExtension(ext, b, false);
    }

    /**
     * ED-137 PTT on a line (-2 every line with a call, <= 0 the current one): enable 0 off,
     * otherwise on with PTT type index (1 normal, 2 coupling, 3 priority, 4 emergency; others 1).
     * The state goes in the ED-137 RTP header extension of every packet sent (PTT-id: pttid).
     */
    public boolean API_ED137PTT(int index, int line, int enable) {
        if (common != null) {
            common.log(5, "EVENT,apicall ED137PTT " + index + " " + line + " " + enable);
        }
        boolean any = false;
        for (Endpoint ep : Endpoint.linesOf(mainthread, line)) {
            ep.setPtt(enable == 0 ? 0 : index >= 1 && index <= 4 ? index : 1);
            any = true;
        }
        return any;
    }

    // ------------------------------------------------------------------ API: configuration

    public boolean API_SetParameter(String key, String value) {
        if (key == null || key.trim().length() < 1) {
            return false;
        }
        // The value is stored first; loglevel and licenseid take effect only after that.
        common.setParameter(key, value, true, PhoneCore.SOURCE_API, false);
        if (key.trim().equalsIgnoreCase("loglevel")) {
            // A value that is not a number leaves the level as it was.
            common.logLevel = PhoneCore.parseInt(value, common.logLevel);
            common.applyLogLevel();
        } else if (key.trim().equalsIgnoreCase("licenseid") && common.initFinished && value != null && value.trim().length() > 0) {
            // A licence key given while running is checked as a key the user typed (task 6).
            new AsyncTaskThread(common, AsyncTaskThread.USER_LICENSE_KEY_INPUT, value.trim());
        }
        return true;
    }

    public boolean API_SetParameter(String key, int value) {
        return API_SetParameter(key, PhoneCore.intToStr(value));
    }

    public boolean API_SetParameter(String key, long value) {
        return API_SetParameter(key, PhoneCore.longToStr(value));
    }

    public boolean API_SetParameter(String key, boolean value) {
        return API_SetParameter(key, value ? "true" : "false");
    }

    /** Sets several parameters given as key=value lines. */
    public boolean API_SetParameters(String text) {
        boolean any = false;
        // Lines end with LF or CRLF. Lines without "=", or starting with it, are skipped; key and
        // value are trimmed.
        for (String line : (text == null ? "" : text).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                any |= API_SetParameter(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return any;
    }

    public String API_GetParameter(String key) {
        return common.getSetting(key, "");
    }

    /** A parameter for one line; the scope is kept with it. */
    public boolean API_SetLineParameter(int line, String key, String value, int scope) {
        if (key == null || key.trim().length() < 1) {
            return false;
        }
        common.lineParams.put(PhoneCore.intToStr(line) + ":" + key.trim().toLowerCase(Locale.ROOT), value == null ? "" : value);
        return true;
    }

    public boolean API_SetLineParameter(int line, String key, int value, int scope) {
        return API_SetLineParameter(line, key, PhoneCore.intToStr(value), scope);
    }

    public boolean API_SetLineParameter(int line, String key, long value, int scope) {
        return API_SetLineParameter(line, key, PhoneCore.longToStr(value), scope);
    }

    public boolean API_SetLineParameter(int line, String key, boolean value, int scope) {
        return API_SetLineParameter(line, key, value ? "true" : "false", scope);
    }

    /** The line's own value of a parameter, else the global one. */
    public String API_GetLineParameter(int line, String key) {
        String v = common.lineParams.get(PhoneCore.intToStr(line) + ":" + (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)));
        // The global value is looked up with the key as given.
        return v != null ? v : common.getSetting(key, "");
    }

    /** Deletes the stored settings and clears the values of this run (those the API set stay). */
    public boolean API_DelSettings() {
        return API_DelSettings(30);
    }

    /** As API_DelSettings, with id as the reason logged. */
    public boolean API_DelSettings(int id) {
        // The fields are cleared first, so a later save cannot write the old account back.
        for (javax.swing.text.JTextComponent f : new javax.swing.text.JTextComponent[] {field_server, field_username, field_password, field_authusername, field_displayname, field_callto}) {
            f.setText("");
        }
        return common.resetSettings(0, id);
    }

    public boolean API_SetSSID(String value) {
        return API_SetParameter("ssid", value);
    }

    /** A fingerprint of all current settings, to tell whether the configuration changed. */
    public String API_GetConfigHash() {
        StringBuilder sb = new StringBuilder();
        synchronized (common.params) {
            // A sorted copy, so the hash depends only on the keys and values, not on the map's
            // order.
            for (Map.Entry<String, String> e : new TreeMap<String, String>(common.params).entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return common.fingerprint(sb.toString());
    }

    public String API_GetBindir() {
        return common.appPath;
    }

    public String API_GetWorkdir() {
        return common.workPath;
    }

    public String API_GetAltWorkdir() {
        return common.storageDir.length() > 0 ? common.storageDir : common.basePath;
    }

    public String API_GetLogPath() {
        return common.logPath + PhoneCore.LOG_FILE;
    }

    /** The hardware address of the first network interface that has one, "" when none. */
    public String API_GetMAC() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces come in the order the system lists them; loopback and interfaces
                // without an address are skipped.
                if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02x on a byte gives two lower-case digits, so -1 becomes "ff".
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Throwable e) {
            common.logException(4, "get mac", e);
        }
        return "";
    }

    /** A random id made on first use and kept in the stored settings. */
    public String API_GetDeviceID() {
        String id = common.getStoredValue("deviceid");
        // A new UUID is made only while none is stored, so the id stays the same once it is kept.
        if (id.length() < 1) {
            id = UUID.randomUUID().toString();
            common.putSetting("deviceid", id);
        }
        return id;
    }

    // ------------------------------------------------------------------ API: notifications and logs

    public boolean API_SetNotificationListener(SIPNotificationListener listener) {
        common.setNotificationListener(listener);
        return true;
    }

    /** The oldest queued notification, or null when none is queued. */
    public SIPNotification API_GetNotification() {
        String line = common.nextNotification(0);
        return line.length() > 0 ? SIPNotification.parse(line) : null;
    }

    /**
     * The queued notifications (all of them, or only the oldest), each after the notification
     * prefix and ended by CRLF; "" when none is queued.
     */
    public String API_Poll(boolean all) {
        return pollNotifications(all, 0);
    }

    /** As API_Poll, but waits up to a minute for a notification when none is queued. */
    public String API_PollSync(boolean all) {
        return pollNotifications(all, 60000);
    }

    private String pollNotifications(boolean all, long waitMs) {
        StringBuilder sb = new StringBuilder();
        // Only the first read waits; with all the rest are taken without waiting, otherwise at
        // most one is returned.
        String line = common.nextNotification(waitMs);
        while (line.length() > 0) {
            sb.append(common.notificationPrefix).append(line).append("\r\n");
            line = all ? common.nextNotification(0) : "";
        }
        return sb.toString();
    }

    public SIPNotification API_ParseNotification(String text) {
        return SIPNotification.parse(text);
    }

    public boolean API_AddLog(String text) {
        return API_AddLog(1, text);
    }

    public boolean API_AddLog(int level, String text) {
        common.log(level, text);
        return true;
    }


    // ------------------------------------------------------------------ window part

    /** Delay between a request for an async settings save (asynccfgsave) and the save, in ms. */
    static final long ASYNC_SAVE_DELAY_MS = 1000;
    /** Default slider value when nothing is stored. */
    static final int DEFAULT_VOLUME = 50;

    // Labels and fields of the account and the destination. All components are made here, so a
    // headless new QuariVia() (SDK use) has them too; jbInit() only lays them out.
    public JLabel label1 = new JLabel("Password");
    public JLabel label2 = new JLabel("Username");
    public JLabel label3 = new JLabel("Call to");
    public JLabel label4 = new JLabel("Server");
    public JLabel label5 = new JLabel(" ");
    public JLabel label7 = new JLabel("");
    public JLabel jLabel1 = new JLabel("Auth username");
    public JLabel jLabel2 = new JLabel("Speaker");
    public JLabel jLabel3 = new JLabel("Microphone");
    public JLabel jLabel4 = new JLabel("Display name");
    public JLabel jLabel1xx = new JLabel("");
    public JTextField field_server = new JTextField(20);
    public JTextField field_username = new JTextField(20);
    public JPasswordField field_password = new JPasswordField(20);
    public JTextField field_authusername = new JTextField(20);
    public JTextField field_displayname = new JTextField(20);
    public JTextField field_callto = new JTextField(20);
    public JCheckBox jCheckBox1 = new JCheckBox("Save settings");

    // Dial pad.
    public JButton jButton1 = new JButton("1");
    public JButton jButton2 = new JButton("2");
    public JButton jButton3 = new JButton("3");
    public JButton jButton4 = new JButton("4");
    public JButton jButton5 = new JButton("5");
    public JButton jButton6 = new JButton("6");
    public JButton jButton7 = new JButton("7");
    public JButton jButton8 = new JButton("8");
    public JButton jButton9 = new JButton("9");
    public JButton jButton10 = new JButton("*");
    public JButton jButton11 = new JButton("0");
    public JButton jButton12 = new JButton("#");

    // Call and hang-up (shown unless showButton18 / showButton19 turn them off).
    public JButton jButton18 = new JButton("Call");
    public JButton jButton19 = new JButton("Hangup");

    // Logs (the loader decides its visibility) and the debug button shown at logLevel > 4.
    public JButton jButton16 = new JButton("Logs");
    public JButton jButton29 = new JButton("Trace");

    // Buttons the loader only shows or hides and that have no action here yet.
    public JButton jButton13 = new JButton("Message");
    public JButton jButton14 = new JButton("Account");
    public JButton jButton15 = new JButton("Chat");
    public JButton jButton17 = new JButton("Hold");
    public JButton jButton20 = new JButton("Trace 1");
    public JButton jButton21 = new JButton("Trace 2");
    public JButton jButton22 = new JButton("Trace 3");
    public JButton jButton23 = new JButton("Settings");
    public JButton jButton24 = new JButton("Trace 4");
    public JButton jButton25 = new JButton("Mute");
    public JButton button1 = new JButton("Transfer");
    public JButton button2 = new JButton("Conference");

    // Icons (speaker, microphone, logo) and video.
    public JButton jButton26 = new JButton();
    public JButton jButton27 = new JButton();
    public JButton jButton28 = new JButton();
    public JButton jButton30 = new JButton("Video");
    public JButton jButton31 = new JButton("Stop video");

    // Volume: jSlider1/jSlider2 in the two-slider layout, jSlider3/jSlider4 in the single-volume one.
    public JSlider jSlider1 = new JSlider(JSlider.HORIZONTAL, 0, 100, DEFAULT_VOLUME);
    public JSlider jSlider2 = new JSlider(JSlider.HORIZONTAL, 0, 100, DEFAULT_VOLUME);
    public JSlider jSlider3 = new JSlider(JSlider.HORIZONTAL, 0, 100, DEFAULT_VOLUME);
    public JSlider jSlider4 = new JSlider(JSlider.HORIZONTAL, 0, 100, DEFAULT_VOLUME);

    // Trace area.
    public JTextArea jTextArea1 = new JTextArea(6, 30);
    public JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);
    public JButton button3 = new JButton("Clear");
    public JButton button4 = new JButton("Log");
    public JButton button5 = new JButton("Copy");

    private boolean initDone = false;
    private boolean layoutDone = false;
    private boolean stopDone = false;
    private final Object stopLock = new Object();
    /** Set while this class moves the sliders itself, so no volume is sent to the engine then. */
    private boolean volumeUpdating = false;
    /** The last status text; label5 shows it. */
    private volatile String laststatus = "";
    private java.util.concurrent.ExecutorService guiworker = null;
    private static JFrame mainwindow = null;

    public QuariVia() {
        super();
        // Components that the loader only shows on demand, or that have no action yet, start
        // hidden; the rest start visible and the loader hides what the settings turn off.
        JComponent[] hidden = { jButton14, jButton15, jButton17, jButton20, jButton21, jButton22,
                jButton23, jButton24, jButton25, jButton28, jButton29, jButton30, jButton31, button1, button2 };
        // The video buttons also stay disabled until ProcessCfgvideo turns them on.
        for (JComponent c : hidden) {
            c.setVisible(false);
        }
        jButton30.setEnabled(false);
        jButton31.setEnabled(false);
        jButton26.setToolTipText("Speaker volume");
        jButton27.setToolTipText("Microphone volume");
        jButton18.setToolTipText("Call the number in the call-to field");
        jButton19.setToolTipText("End the call");
        jButton16.setToolTipText("Show the log window");
        jCheckBox1.setToolTipText("Remember server, username and password");
        jTextArea1.setEditable(false);
        // Handlers are added here rather than in jbInit, so a panel that is never laid out has
        // them too.
        addHandlers();
    }

    // ------------------------------------------------------------------ applet style

    public String getParameter(String key) {
        if (common == null || key == null) {
            return "";
        }
        // The key is lower-cased; before a core is set every value is "".
        return common.getSetting(key.toLowerCase(), "");
    }

    public int getParameter(String key, int def) {
        return toInt(getParameter(key), def);
    }

    /** The page the phone runs in; a standalone program has none. */
    public URL getDocumentBase() {
        if (isStandalone || common == null) {
            return null;
        }
        return common.getDocumentUrl();
    }

    /** What the applet host calls first: loads every setting once (SettingsLoader lays out the panel). */
    public void init() {
        // initDone is set before the loading, so a second caller returns at once, even while the
        // first is still loading. A failed load is not tried again.
        synchronized (this) {
            if (initDone) {
                return;
            }
            initDone = true;
        }
        try {
            new SettingsLoader(this, common).onInit();
            // The stored "Save settings" choice stands over the tick the layout code sets.
            String save = common.getStoredValue("savesettings");
            if (save.length() > 0) {
                jCheckBox1.setSelected(isTrue(save));
            }
        } catch (Throwable t) {
            logError(1, "phone.init", t);
        }
    }

    public void start() {
        // Allows DoStop to run again after a restart.
        synchronized (stopLock) {
            stopDone = false;
        }
        if (!initDone) {
            init();
        }
        try {
            API_Start();
        } catch (Throwable t) {
            logError(1, "phone.start", t);
        }
    }

    /** The applet host's stop: the phone stops here only when handleappletstop asks it. */
    public void stop() {
        if (common != null && common.handleAppletStop) {
            DoStop(2);
        }
    }

    public void destroy() {
        DoStop(3);
    }

    /**
     * Stops the phone once: the timer, then the settings save, then the engine. reason: 0 window
     * closed, 1 shutdown hook, 2 applet stop, 3 applet destroy.
     */
    public void DoStop(int reason) {
        // A stop runs once until start() clears stopDone.
        synchronized (stopLock) {
            if (stopDone) {
                return;
            }
            stopDone = true;
        }
        PutToDebugLog(3, "EVENT,stop requested (" + reason + ")");
        try {
            API_Stop(true);
        } catch (Throwable t) {
            logError(3, "phone.stop api", t);
        }
        synchronized (this) {
            if (guiworker != null) {
                // shutdown lets queued window actions finish; the next click makes a new worker.
                guiworker.shutdown();
                guiworker = null;
            }
        }
    }

    /** The applet host: key=value arguments become the command line, the panel goes in a JFrame. */
    public static void main(String[] args) {
        StringBuilder cmd = new StringBuilder();
        if (args != null) {
            for (String arg : args) {
                if (arg == null) {
                    continue;
                }
                // Line breaks inside an argument become spaces, so one argument never becomes two
                // lines.
                arg = arg.replace('\r', ' ').replace('\n', ' ').trim();
                if (arg.length() > 0) {
                    cmd.append("\r\n").append(arg);
                }
            }
        }
        // CRLF before every line and one after the last, so each key is found as "\r\nkey=".
        commandline = cmd.length() > 0 ? cmd.append("\r\n").toString() : "";

        final QuariVia panel = new QuariVia();
        panel.isStandalone = true;
        try {
            panel.jbInit();
        } catch (Throwable t) {
            panel.logError(2, "phone.main jbinit", t);
        }
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            try {
                // The window is built on the event thread and waited for, so it exists before
                // start(); a headless run has no window.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        createWindow(panel);
                    }
                });
            } catch (Throwable t) {
                panel.logError(1, "phone.main window", t);
            }
        }
        // The hook is added before start(), so a shutdown during start-up still stops the phone.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(panel));
        panel.start();
        // The title is set after start(), by which time appName may have been loaded.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (mainwindow != null) {
                    mainwindow.setTitle(appTitle());
                }
            }
        });
    }

    private static String appTitle() {
        String name = PhoneCore.appName;
        return name == null || name.trim().length() < 1 ? "QuariVia" : name.trim();
    }

    private static void createWindow(final QuariVia panel) {
        final JFrame window = new JFrame(appTitle());
        // Closing does nothing on its own; the listener stops the phone and then exits.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                window.setVisible(false);
                // The stop may wait for the engine: not on the event thread.
                Thread closer = new Thread(new Runnable() {
                    public void run() {
                        panel.DoStop(0);
                        System.exit(0);
                    }
                }, "WindowClose");
                closer.start();
            }
        });
        window.getContentPane().add(panel, java.awt.BorderLayout.CENTER);
        window.pack();
        java.awt.Dimension size = window.getSize();
        // Width at least 380; height between 480 and 900. Example: packed 300 x 1000 becomes 380 x
        // 900.
        window.setSize(Math.max(size.width, 380), Math.min(Math.max(size.height, 480), 900));
        window.setLocationByPlatform(true);
        window.setVisible(true);
        mainwindow = window;
    }

    // ------------------------------------------------------------------ layout and handlers

    public void jbInit() throws Exception {
        synchronized (this) {
            // The layout is made once, even if jbInit is called again.
            if (layoutDone) {
                return;
            }
            layoutDone = true;
        }
        setLayout(new java.awt.GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        int row = 0;

        JPanel top = new JPanel(new java.awt.BorderLayout());
        top.add(label7, java.awt.BorderLayout.CENTER);
        top.add(jButton28, java.awt.BorderLayout.EAST);
        add(top, cell(0, row++, 2, 1.0, 0));

        JLabel[] labels = { label4, label2, label1, jLabel1, jLabel4, label3 };
        JComponent[] fields = { field_server, field_username, field_password, field_authusername,
                field_displayname, field_callto };
        for (int i = 0; i < labels.length; i++) {
            // The "Save settings" box takes a row of its own just above "Call to".
            if (labels[i] == label3) {
                add(jCheckBox1, cell(1, row++, 1, 0, 0));
            }
            labels[i].setLabelFor(fields[i]);
            add(labels[i], cell(0, row, 1, 0, 0));
            add(fields[i], cell(1, row++, 1, 1.0, 0));
        }

        JPanel calls = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 4, 2));
        JComponent[] callbuttons = { jButton18, jButton19, jButton17, jButton25, button1, button2, jButton13,
                jButton15, jButton14 };
        for (JComponent c : callbuttons) {
            calls.add(c);
        }
        add(calls, cell(0, row++, 2, 1.0, 0));

        JPanel dialpad = new JPanel(new java.awt.GridLayout(4, 3, 4, 4));
        for (JButton b : dialButtons()) {
            dialpad.add(b);
        }
        add(dialpad, cell(0, row++, 2, 1.0, 0));

        JPanel volumes = new JPanel(new java.awt.GridBagLayout());
        volumes.add(jLabel2, cell(0, 0, 1, 0, 0));
        volumes.add(jSlider1, cell(1, 0, 1, 1.0, 0));
        volumes.add(jLabel3, cell(0, 1, 1, 0, 0));
        volumes.add(jSlider2, cell(1, 1, 1, 1.0, 0));
        volumes.add(jButton26, cell(0, 2, 1, 0, 0));
        volumes.add(jSlider3, cell(1, 2, 1, 1.0, 0));
        volumes.add(jButton27, cell(0, 3, 1, 0, 0));
        volumes.add(jSlider4, cell(1, 3, 1, 1.0, 0));
        add(volumes, cell(0, row++, 2, 1.0, 0));

        add(label5, cell(0, row++, 2, 1.0, 0));
        add(jLabel1xx, cell(0, row++, 2, 1.0, 0));

        JPanel tools = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 4, 2));
        JComponent[] toolbuttons = { jButton16, jButton29, jButton23, jButton20, jButton21, jButton22, jButton24,
                jButton30, jButton31 };
        for (JComponent c : toolbuttons) {
            tools.add(c);
        }
        add(tools, cell(0, row++, 2, 1.0, 0));

        JPanel tracebuttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 4, 2));
        tracebuttons.add(button3);
        tracebuttons.add(button4);
        tracebuttons.add(button5);
        java.awt.GridBagConstraints area = cell(0, row++, 2, 1.0, 1.0);
        area.fill = java.awt.GridBagConstraints.BOTH;
        add(jScrollPane1, area);
        add(tracebuttons, cell(0, row++, 2, 1.0, 0));
        // Takes the spare height when the trace area is hidden, so the rest stays at the top.
        add(new JPanel(), cell(0, row++, 2, 0, 0.001));
        revalidate();
    }

    private static java.awt.GridBagConstraints cell(int x, int y, int width, double weightx, double weighty) {
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.weightx = weightx;
        c.weighty = weighty;
        c.anchor = java.awt.GridBagConstraints.WEST;
        // Only columns that get spare width stretch; the rest keep their own size.
        c.fill = weightx > 0 ? java.awt.GridBagConstraints.HORIZONTAL : java.awt.GridBagConstraints.NONE;
        c.insets = new java.awt.Insets(2, 2, 2, 2);
        return c;
    }

    private JButton[] dialButtons() {
        return new JButton[] { jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8,
                jButton9, jButton10, jButton11, jButton12 };
    }

    private void addHandlers() {
        for (final JButton b : dialButtons()) {
            b.addActionListener(e -> onDialKey(b.getText()));
        }
        jButton18.addActionListener(e -> onCall());
        jButton13.addActionListener(e -> openChat(GetFieldCallto()));
        // Enter in the call-to field does the same as the Call button.
        field_callto.addActionListener(e -> onCall());
        jButton19.addActionListener(e -> onHangup());
        jButton16.addActionListener(e -> showLogFrame());
        jButton29.addActionListener(e -> showLogFrame());
        jButton30.addActionListener(e -> jButton30_actionPerformed());
        jButton31.addActionListener(e -> jButton31_actionPerformed());
        jButton14.addActionListener(e -> toggleAccountFields());
        jCheckBox1.addActionListener(e -> {
            if (common != null) {
                common.putSetting("savesettings", jCheckBox1.isSelected() ? "true" : "false");
            }
        });
        // Each speaker slider has a twin (1 and 3), as has each microphone slider (2 and 4); one
        // moved moves the other.
        jSlider1.addChangeListener(e -> onVolume(jSlider1, jSlider3, true));
        jSlider3.addChangeListener(e -> onVolume(jSlider3, jSlider1, true));
        jSlider2.addChangeListener(e -> onVolume(jSlider2, jSlider4, false));
        jSlider4.addChangeListener(e -> onVolume(jSlider4, jSlider2, false));
        button3.addActionListener(e -> jTextArea1.setText(""));
        button4.addActionListener(e -> jTextArea1.setText(common == null ? "" : common.recentLog()));
        button5.addActionListener(e -> {
            jTextArea1.selectAll();
            jTextArea1.copy();
        });
    }

    /** A dial-pad key: a DTMF digit during a call, otherwise one more digit in the call-to field. */
    private void onDialKey(final String digit) {
        // During a connected call the key goes out as DTMF, off the event thread; otherwise it is
        // typed into the field.
        if (isInCall()) {
            runAction(new Runnable() {
                public void run() {
                    API_Dtmf(-1, digit);
                }
            });
        } else {
            field_callto.setText(field_callto.getText() + digit);
        }
    }

    private void onCall() {
        // The number is read on the event thread at the click, so later typing does not change the
        // call.
        final String to = GetFieldCallto();
        runAction(new Runnable() {
            public void run() {
                // A call ringing here is accepted; otherwise the call-to number is called.
                if (API_GetLineStatus(-1) != 3 || !API_Accept(-1)) {
                    API_Call(-1, to);
                }
            }
        });
    }

    private void onHangup() {
        runAction(new Runnable() {
            public void run() {
                // Hangup rejects a call ringing here.
                if (API_GetLineStatus(-1) != 3 || !API_Reject(-1)) {
                    API_Hangup(-1);
                }
            }
        });
    }

    private boolean isInCall() {
        try {
            return mainthread != null && mainthread.callInSpeaking();
        } catch (Throwable t) {
            // An engine error sends the digit to the field, not to the call.
            return false;
        }
    }

    /** A user moved a volume slider: the engine gets the value, the twin slider follows. */
    private void onVolume(JSlider slider, JSlider twin, final boolean speaker) {
        // While dragging only the end value counts; setSlider sets volumeUpdating so that the
        // twin's change is not sent again.
        if (volumeUpdating || slider.getValueIsAdjusting() || !SwingUtilities.isEventDispatchThread()) {
            // The loader's own setValue calls run off the event thread and are no user change.
            return;
        }
        final int value = slider.getValue();
        setSlider(twin, value);
        runAction(new Runnable() {
            public void run() {
                if (speaker) {
                    API_SetVolumeOut(value);
                } else {
                    API_SetVolumeIn(value);
                }
            }
        });
    }

    private void setSlider(JSlider slider, int value) {
        // setValue fires the change listener at once, so the flag must be set around it to stop
        // the two twins from calling each other.
        volumeUpdating = true;
        try {
            slider.setValue(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), value)));
        } finally {
            volumeUpdating = false;
        }
    }

    private void showLogFrame() {
        try {
            // The log window is made once and only shown again afterwards.
            if (logframe == null) {
                LogFrame lf = new LogFrame(common);
                lf.setTitle("Logs");
                lf.setSize(640, 480);
                if (common != null) {
                    common.setLogFrame(lf);
                }
                logframe = lf;
            }
            logframe.setVisible(true);
            logframe.toFront();
        } catch (Throwable t) {
            logError(2, "phone.logframe", t);
        }
    }

    /** The compact layout's account button: shows or hides the account fields. */
    private void toggleAccountFields() {
        // The username field decides show or hide. hideAccount and hideServer keep their fields
        // hidden; authusername and display name do not change.
        boolean show = !field_username.isVisible();
        boolean account = show && !(common != null && common.hideAccount);
        boolean server = account && !PhoneCore.hideServer;
        label4.setVisible(server);
        field_server.setVisible(server);
        label2.setVisible(account);
        field_username.setVisible(account);
        label1.setVisible(account);
        field_password.setVisible(account);
        revalidate();
        repaint();
    }

    /** Engine calls from the window run on one worker thread in click order, not on the event thread. */
    private void runAction(final Runnable action) {
        java.util.concurrent.ExecutorService worker;
        synchronized (this) {
            // Made on first use, with one thread, so actions run in click order. It is a daemon so
            // it never keeps the program running.
            if (guiworker == null) {
                guiworker = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "GuiAction");
                    t.setDaemon(true);
                    return t;
                });
            }
            worker = guiworker;
        }
        worker.execute(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    // Errors are logged here, so an action's failure does not reach the executor.
                    logError(2, "phone.guiaction", t);
                }
            }
        });
    }

    // ------------------------------------------------------------------ fields and status

    public void SetStatusText(String text) {
        laststatus = text == null ? "" : text;
        showStatus();
    }

    /** label5 is changed on the event thread once it is on screen; before that (or headless) at once. */
    private void showStatus() {
        // The text is read when this runs, so the latest status wins when several are queued. An
        // empty text is shown as a space, as label5 was made with.
        if (SwingUtilities.isEventDispatchThread() || !label5.isDisplayable()) {
            String s = laststatus;
            label5.setText(s.length() > 0 ? s : " ");
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showStatus();
                }
            });
        }
    }

    /** overwrite false fills the field only while it is empty; source is where the value came from (logged). */
    public void SetFieldServer(String server, boolean overwrite, int source) {
        server = server == null ? "" : server.trim();
        if (!overwrite && GetFieldServer().length() > 0) {
            return;
        }
        field_server.setText(server);
        // serverdomainandport follows the field on each change.
        serverdomainandport = server;
        PutToDebugLog(5, "EVENT,server field set to " + server + " (" + source + ")");
    }

    public String GetFieldServer() {
        return fieldText(field_server);
    }

    public void SetFieldUsername(String username) {
        field_username.setText(username == null ? "" : username.trim());
    }

    public String GetFieldUsername() {
        return fieldText(field_username);
    }

    public void SetFieldAuthusername(String username) {
        field_authusername.setText(username == null ? "" : username.trim());
    }

    public String GetFieldAuthusername() {
        return fieldText(field_authusername);
    }

    public void SetFieldPwd(String password) {
        // Passwords are not trimmed, unlike the other fields, so spaces in them stay.
        field_password.setText(password == null ? "" : password);
    }

    public String GetFieldPwd() {
        char[] p = field_password.getPassword();
        return p == null ? "" : new String(p);
    }

    public void SetFieldDisplayname(String name) {
        field_displayname.setText(name == null ? "" : name.trim());
    }

    public String GetFieldDisplayname() {
        return fieldText(field_displayname);
    }

    /** overwrite false fills the field only while it is empty. */
    public void SetFieldCallto(String callto, boolean overwrite) {
        callto = callto == null ? "" : callto.trim();
        if (!overwrite && GetFieldCallto().length() > 0) {
            return;
        }
        field_callto.setText(callto);
    }

    public String GetFieldCallto() {
        return fieldText(field_callto);
    }

    private static String fieldText(javax.swing.text.JTextComponent field) {
        if (field == null) {
            return "";
        }
        String s = field.getText();
        return s == null ? "" : s.trim();
    }

    // ------------------------------------------------------------------ logging

    public void PutToDebugLog(int level, String text) {
        PhoneCore core = common;
        if (core != null) {
            core.log(level, text);
        } else if (level <= 3) {
            System.out.println(text);
        }
    }

    private void logError(int level, String where, Throwable t) {
        PhoneCore core = common;
        if (core != null) {
            core.logException(level, where, t);
        } else if (level <= 3) {
            System.out.println("ERROR, " + where + " " + t);
        }
    }

    public void LogEnvironment() {
        PutToDebugLog(5, "EVENT,environment: java " + System.getProperty("java.version", "") + " ("
                + System.getProperty("java.vendor", "") + "), os " + System.getProperty("os.name", "") + " "
                + System.getProperty("os.version", "") + " " + System.getProperty("os.arch", "") + ", headless "
                + java.awt.GraphicsEnvironment.isHeadless() + ", standalone " + isStandalone);
    }

    // ------------------------------------------------------------------ timer tick

    /** Called by the Swing timer (TickListener): shows the status text and runs a due settings save. */
    public void QuariviaTick() {
        try {
            if (!laststatus.equals(label5.getText()) && laststatus.length() > 0) {
                showStatus();
            }
            // Example: a request at time t is saved on the first tick at t + 1000 or later. The
            // mark is cleared before the save, so a failing save is not tried on every tick.
            if (asynccfgsave > 0 && PhoneCore.currentTime() - asynccfgsave >= ASYNC_SAVE_DELAY_MS) {
                asynccfgsave = 0;
                SaveAllSettings();
            }
            checkProxyAuthPrompt();
        } catch (Throwable t) {
            logError(3, "phone.tick", t);
        }
    }

    // ------------------------------------------------------------------ stored settings

    /** The stored settings file, then the typed fields from what it holds. */
    public void LoadSettings() {
        if (common == null) {
            return;
        }
        try {
            common.loadStoredSettings();
            // Recordings whose upload failed are tried again after a restart.
            common.pendingUploads = common.getStoredValue("pendinguploads");
            fillFromStore(field_server, "serveraddress");
            fillFromStore(field_username, "username");
            fillFromStore(field_authusername, "authusername");
            fillFromStore(field_displayname, "displayname");
            fillFromStore(field_callto, "callto");
            String pwd = common.getStoredValue("password");
            if (pwd.length() > 0) {
                // The stored password is decoded when passwordEncoding is above 0; an empty stored
                // value leaves the field as it is.
                if (common.passwordEncoding > 0) {
                    pwd = common.convertPassword(false, pwd);
                }
                SetFieldPwd(pwd);
            }
        } catch (Throwable t) {
            logError(2, "phone.loadsettings", t);
        }
    }

    private void fillFromStore(javax.swing.text.JTextComponent field, String key) {
        String v = common.getStoredValue(key);
        if (v.length() > 0) {
            field.setText(v.trim());
        }
    }

    /**
     * Keeps the typed fields in the stored settings when "Save settings" is on, records that
     * choice, and writes the stored-settings file.
     */
    public void SaveAllSettings() {
        PhoneCore core = common;
        // No save before init(): the fields would still be empty and could clear stored values.
        if (core == null || !initDone) {
            return;
        }
        try {
            // Either the box or the savesettings setting turns the save on.
            boolean save = jCheckBox1.isSelected() || isTrue(core.getSetting("savesettings", ""));
            if (save) {
                storeField(core, "serveraddress", GetFieldServer());
                storeField(core, "username", GetFieldUsername());
                String pwd = GetFieldPwd();
                // Encoded before storing, the reverse of the decode in LoadSettings.
                if (pwd.length() > 0 && core.passwordEncoding > 0) {
                    pwd = core.convertPassword(true, pwd);
                }
                storeField(core, "password", pwd);
                storeField(core, "authusername", GetFieldAuthusername());
                storeField(core, "displayname", GetFieldDisplayname());
                storeField(core, "callto", GetFieldCallto());
            }
            core.putSetting("savesettings", save ? "true" : "false");
            // The pending uploads are stored even without saved fields, so they are tried again
            // after a restart.
            core.putSetting("pendinguploads", core.pendingUploads);
            core.saveStoredSettings();
        } catch (Throwable t) {
            logError(2, "phone.savesettings", t);
        }
    }

    /** An empty field is stored only to clear a value stored before, so it never hides a configured one. */
    private static void storeField(PhoneCore core, String key, String value) {
        if (value.length() > 0 || core.getStoredValue(key).length() > 0) {
            core.putSetting(key, value);
        }
    }

    private static boolean isTrue(String v) {
        v = v == null ? "" : v.trim();
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
    }

    private static int toInt(String v, int def) {
        try {
            // null and any text that is not a number give def.
            return Integer.parseInt(v.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /** Sets the speaker (true) or microphone (false) sliders from the stored volume. */
    public void LoadVolumeSettings(boolean speaker) {
        if (common == null) {
            return;
        }
        JSlider first = speaker ? jSlider1 : jSlider2;
        JSlider second = speaker ? jSlider3 : jSlider4;
        // The slider's current value is the default when nothing is stored.
        int value = common.loadVolume(speaker, first.getValue());
        setSlider(first, value);
        setSlider(second, value);
    }

    // ------------------------------------------------------------------ page and codec settings

    /** a=1&b=c from the page address: each pair (URL-decoded) becomes a setting from the URL. */
    public void parseDOCParams(String query) {
        if (query == null || common == null) {
            return;
        }
        // Everything after "#" is dropped. Example: "a=1&b=x%20y#top" gives a=1 and b="x y";
        // URLDecoder also reads "+" as a space.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=", or starting with it, are skipped.
            if (eq < 1) {
                continue;
            }
            String key = urlDecode(pair.substring(0, eq)).trim();
            String value = urlDecode(pair.substring(eq + 1)).trim();
            if (key.length() > 0) {
                common.setParameter(key, value, true, PhoneCore.SOURCE_URL, false);
            }
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable t) {
            return s;
        }
    }

    public void SetCodec(String codec) {
        if (common != null) {
            common.codec = setCodecSetting("codec", codec);
        }
    }

    public void SetPrefCodec(String codec) {
        if (common != null) {
            common.prefCodec = setCodecSetting("prefcodec", codec);
        }
    }

    public void SetVCodec(String codec) {
        if (common != null) {
            common.vCodec = setCodecSetting("vcodec", codec);
        }
    }

    public void SetPrefVCodec(String codec) {
        if (common != null) {
            common.prefVCodec = setCodecSetting("prefvcodec", codec);
        }
    }

    /** Keeps the codec value as the setting of that name (a value the API set stays) and returns it. */
    private String setCodecSetting(String key, String value) {
        value = value == null ? "" : value.trim();
        common.setParameter(key, value, true, PhoneCore.SOURCE_CONFIG, false);
        // The setting is returned rather than the argument, so a value set through the API stays
        // in force.
        return common.getSetting(key, value);
    }

    /**
     * cfg is the video setting (0 off, 1 and up on); -1 reads it from the "video" setting. The
     * video buttons are shown when it is on and video is available. Returns the setting.
     */
    public int ProcessCfgvideo(int cfg) {
        int video = cfg;
        // Any negative value reads the "video" setting; without one it is 1 when hasVideo().
        if (video < 0) {
            video = common == null ? 0 : toInt(common.getSetting("video", ""), PhoneCore.hasVideo() ? 1 : 0);
        }
        boolean show = video > 0 && PhoneCore.isVideoAvailable();
        jButton30.setVisible(show);
        jButton30.setEnabled(show);
        jButton31.setVisible(show);
        jButton31.setEnabled(show);
        return video;
    }

    /** The GUI texts are English; a browser page would translate them, a standalone window does not. */
    public void TranslateGUI() {
    }

    /** The JavaScript bridge of a browser page: nothing to do outside a browser. */
    public void InitJSObj() {
    }


    // ------------------------------------------------------------------ chat window

    /** The plain chat exchange that the messaging button opens. */
    private JFrame chatwindow = null;
    private final JTextArea chatarea = new JTextArea(12, 40);
    private final JTextField chatinput = new JTextField(40);
    private volatile String chatpeer = "";

    /** Opens the chat exchange with a peer (the call-to number); typed lines go as chat messages. */
    void openChat(String peer) {
        if (peer == null || peer.trim().length() < 1 || java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        // The peer is kept in a volatile field: the input handler reads it at each send, so a
        // later openChat sends to the new peer.
        chatpeer = peer.trim();
        SwingUtilities.invokeLater(() -> {
            // The window and its handler are made once, on the event thread.
            if (chatwindow == null) {
                chatwindow = new JFrame();
                chatarea.setEditable(false);
                chatwindow.getContentPane().add(new JScrollPane(chatarea), java.awt.BorderLayout.CENTER);
                chatwindow.getContentPane().add(chatinput, java.awt.BorderLayout.SOUTH);
                chatinput.addActionListener(e -> {
                    String text = chatinput.getText();
                    if (text.length() > 0) {
                        chatinput.setText("");
                        chatarea.append("me: " + text + "\n");
                        final String to = chatpeer;
                        // The text goes as typed (not trimmed), on the worker thread.
                        runAction(() -> API_SendChat(-1, to, text));
                    }
                });
                chatwindow.pack();
            }
            chatwindow.setTitle("Chat with " + chatpeer);
            chatwindow.setVisible(true);
            chatinput.requestFocusInWindow();
        });
    }

    /** A chat text that arrived: shown in the chat exchange, which opens for it. */
    public void ShowChat(String peer, String text) {
        // Nothing is shown unless the panel is on screen.
        if (java.awt.GraphicsEnvironment.isHeadless() || !isShowing()) {
            return;
        }
        if (chatwindow == null || !chatwindow.isVisible()) {
            openChat(peer);
        }
        // openChat and the append both go through invokeLater, so the window exists before the
        // text is added.
        SwingUtilities.invokeLater(() -> chatarea.append(peer + ": " + text + "\n"));
    }
    /**
     * The HTTP proxy's credentials prompt (transport 5): TlsTransport sets 1 to ask and waits for
     * 3 (proxyUser and proxyPassword set) or 4 (cancelled); 2 while the dialog is open.
     */
    public volatile int asyncneedproxyauthui = 0;

    /** The tick's part of the proxy prompt: a request (1) opens the dialog once; without a screen it is cancelled (4). */
    void checkProxyAuthPrompt() {
        if (asyncneedproxyauthui != 1) {
            return;
        }
        // Set to 2 before the dialog is queued, so the next tick does not open a second one.
        asyncneedproxyauthui = 2;
        if (java.awt.GraphicsEnvironment.isHeadless() || common == null) {
            asyncneedproxyauthui = 4;
            return;
        }
        SwingUtilities.invokeLater(this::askProxyCredentials);
    }

    /** Asks the user for the HTTP proxy's user name and password; OK with a user name answers 3, anything else 4. */
    void askProxyCredentials() {
        try {
            PhoneCore core = common;
            // The user name from before is filled in; the password starts empty.
            JTextField user = new JTextField(core.proxyUser, 20);
            JPasswordField password = new JPasswordField(20);
            JPanel panel = new JPanel(new java.awt.GridLayout(0, 1, 2, 2));
            panel.add(new JLabel("The HTTP proxy asks for a login."));
            panel.add(new JLabel("User name:"));
            panel.add(user);
            panel.add(new JLabel("Password:"));
            panel.add(password);
            int r = JOptionPane.showConfirmDialog(isShowing() ? this : null, panel, "Proxy authentication",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (r == JOptionPane.OK_OPTION && user.getText().trim().length() > 0) {
                // Both credentials are written before the volatile 3, so the waiting thread that
                // reads 3 also sees them.
                core.proxyUser = user.getText().trim();
                core.proxyPassword = new String(password.getPassword());
                asyncneedproxyauthui = 3;
            } else {
                asyncneedproxyauthui = 4;
            }
        } catch (Throwable t) {
            logError(3, "phone.proxyauth", t);
            asyncneedproxyauthui = 4;
        }
    }

}
