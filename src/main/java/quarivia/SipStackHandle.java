/*
 * Lets callers create, start, drive and shut down a QuariVia stack and its PhoneCore through one
 * object, with most calls forwarded to a single QuariVia method after a null guard. initStack,
 * startStack, getActiveStack and getCommon build the pair lazily, record the calling thread as the
 * core's owner and copy quariVia.common into core. A static instance, set by every constructor and
 * cleared by the stop and request methods, lets getActiveStack reach the live handle. Shutdown
 * requests go to AsyncTaskThread with an operation code, and failures go through logError.
 * setPushNotifications is the one multi-step method: it validates push input, stores it and may
 * start registration.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Wraps one QuariVia and its PhoneCore behind a flat API. Nearly every wrapper returns a neutral
 * value (false, "", 0, -1 or null) when quariVia is null, and many also do so when its core is
 * null, so callers may call any method before the stack is started.
 */
public class SipStackHandle {

	/**
	 * Null until initStack, startStack or getActiveStack creates it. Most wrappers test only this
	 * field before forwarding, and some also require quariVia.common.
	 */
	public QuariVia quariVia = null;
	/**
	 * Holds a copy of quariVia.common, set during setup. stop sets it back to null, and the
	 * request methods pass it to AsyncTaskThread. When quariVia is null, getCommon keeps a
	 * standalone core here and reuses it.
	 */
	public PhoneCore core = null;
	/**
	 * drainLogs reuses this builder to join pending log lines. It is created on first use and
	 * emptied at the start of each drain.
	 */
	StringBuilder logBuffer = null;

	/**
	 * Holds the most recently constructed handle. getInstance creates one when this is null. The
	 * stop and request methods clear it only while it still points at the handle being shut down,
	 * so a newer handle keeps its place.
	 */
	private static SipStackHandle instance = null;

	/**
	 * Registering in the static field and clearing PhoneCore.exitRequested lets a new handle start
	 * cleanly after an earlier requestExit set that flag.
	 */
	public SipStackHandle() {
		instance = this;
		PhoneCore.exitRequested = false;
	}

	/**
	 * Creates the stack and the core only where they are missing, so repeated calls reuse them.
	 * The owner thread id is rewritten to the caller's thread on every call. Nothing is started
	 * here. Any failure is logged at priority 1 as 'SIPStack Init' and reported as false.
	 */
	public boolean initStack() {
		try {
			if (quariVia == null) {
				quariVia = new QuariVia();
			}
			if (quariVia.common == null) {
				quariVia.common = new PhoneCore();
				quariVia.common.attach(quariVia);
			}
			quariVia.common.ownerThreadId = Thread.currentThread().getId();
			core = quariVia.common;
			return true;
		} catch (Throwable ex) {
			logError(1, "SIPStack Init", ex);
			return false;
		}
	}

	/**
	 * Does the same lazy setup as initStack and then calls API_Start, so a caller needs only one
	 * of the two. Setup and start share one try block. A failure in either is logged as 'SIPStack
	 * Start' and returns false, even if the objects were already created before the failure.
	 */
	public boolean startStack() {
		try {
			if (quariVia == null) {
				quariVia = new QuariVia();
			}
			if (quariVia.common == null) {
				quariVia.common = new PhoneCore();
				quariVia.common.attach(quariVia);
			}
			quariVia.common.ownerThreadId = Thread.currentThread().getId();
			core = quariVia.common;
			quariVia.API_Start();
			return true;
		} catch (Throwable ex) {
			logError(1, "SIPStack Start", ex);
			return false;
		}
	}

	/**
	 * Builds nothing, unlike startStack. It returns false until initStack or startStack has
	 * created quariVia, and after that it reports the result of API_StartStack.
	 */
	public boolean startStackOnly() {
		if (quariVia == null)
			return false;
		else
			return quariVia.API_StartStack();
	}

	/**
	 * Returns the stack's core and creates and attaches one if the stack has none. On that path
	 * ownerThreadId is set before attach runs. The core field is not updated when a stack exists,
	 * so core may still be null after this call.
	 */
	public PhoneCore getCommon() {
		if (quariVia != null) {
			if (quariVia.common == null) {
				quariVia.common = new PhoneCore();
				quariVia.common.ownerThreadId = Thread.currentThread().getId();
				quariVia.common.attach(quariVia);
				return (quariVia.common);
			} else
				return (quariVia.common);
		} else {
			// Without a stack, a core kept in the core field is reused on later calls. When one is
			// first created, it is attached with the current quariVia, which is null on this
			// branch.
			if (core != null) {
				return (core);
			} else {
				core = new PhoneCore();
				core.ownerThreadId = Thread.currentThread().getId();
				core.attach(quariVia);
				return (core);
			}
		}
	}

	/**
	 * Returns the registered handle or constructs a new one. The constructor already stores itself
	 * in instance, so the assignment here records the same object again.
	 */
	public static SipStackHandle getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new SipStackHandle();
			return instance;
		}
	}

	/**
	 * Gives static access to the stack through the registered handle and returns null when no
	 * handle is registered. If that handle has no stack yet, one is built with the same steps as
	 * initStack but is not started. Any throwable gives null and is not logged.
	 */
	public static QuariVia getActiveStack() {
		try {
			if (instance == null) {
				return null;
			}
			if (instance.quariVia != null) {
				return instance.quariVia;
			} else {
				instance.quariVia = new QuariVia();
				if (instance.quariVia.common == null) {
					instance.quariVia.common = new PhoneCore();
					instance.quariVia.common.attach(instance.quariVia);
				}
				instance.quariVia.common.ownerThreadId = Thread.currentThread().getId();
				instance.core = instance.quariVia.common;
				return instance.quariVia;
			}
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Unlike the start methods, this does not create a stack. Without one it returns false;
	 * otherwise it reports API_ReStart.
	 */
	public boolean restart() {
		notSupported();
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_ReStart());
		}
	}

	/**
	 * Sets the static exit flag before handing API_FULL_STOP to AsyncTaskThread, so code that
	 * reads PhoneCore.exitRequested sees the request at once. The handle unregisters itself only
	 * while it is still the current instance. Exceptions are swallowed without logging.
	 */
	public void requestExit() {
		try {
			PhoneCore.exitRequested = true;
			new AsyncTaskThread(core, AsyncTaskThread.API_FULL_STOP, this);
			if (instance == this) {
				instance = null;
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Follows the same pattern as requestExit with API_STOP but leaves the static exit flag alone.
	 * core is passed as it is, so after stop has cleared it, AsyncTaskThread receives null.
	 */
	public void requestStop() {
		try {
			new AsyncTaskThread(core, AsyncTaskThread.API_STOP, this);
			if (instance == this) {
				instance = null;
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Stops synchronously and drops core while keeping quariVia. Wrappers that only check quariVia
	 * still reach the stopped phone after this.
	 */
	public void stop(boolean fast) {
		try {
			notSupported();
			if (quariVia == null) {
				return;
			} else {
				quariVia.API_Stop(fast);
				// core and instance are cleared only after API_Stop returns. If API_Stop throws,
				// the empty catch leaves both with their earlier values.
				core = null;
				if (instance == this) {
					instance = null;
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Hands API_EXIT to AsyncTaskThread and unregisters this handle. requestDestroy does the same
	 * with API_EXIT_EX, and both swallow exceptions silently.
	 */
	public void requestReset() {
		try {
			new AsyncTaskThread(core, AsyncTaskThread.API_EXIT, this);
			if (instance == this) {
				instance = null;
			}
		} catch (Throwable ex) {
		}
	}

	public void requestDestroy() {
		try {
			new AsyncTaskThread(core, AsyncTaskThread.API_EXIT_EX, this);
			if (instance == this) {
				instance = null;
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Reports the result of API_WaitFor. A missing stack or any failure gives false. Failures are
	 * logged at priority 2 as 'SIPStack WaitFor', the same tag waitForTimeout uses.
	 */
	public boolean waitFor() {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_WaitFor());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack WaitFor", ex);
			return false;
		}
	}

	/**
	 * ms goes unchanged to the one-argument API_WaitFor overload, and no range check is made here.
	 */
	public boolean waitForTimeout(int ms) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_WaitFor(ms));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack WaitFor", ex);
			return false;
		}
	}

	/**
	 * Does nothing without a stack. Errors are logged at priority 2 and not rethrown, and
	 * saveSettings behaves the same way.
	 */
	public void mightStop() {
		try {
			if (quariVia == null) {
				return;
			} else {
				quariVia.API_MightStop();
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack API_MightStop", ex);
		}
	}

	public void saveSettings() {
		try {
			if (quariVia == null) {
				return;
			} else {
				quariVia.SaveAllSettings();
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SaveSettings", ex);
		}
	}

	public boolean deleteSettingsById(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_DelSettings(id));
		}
	}

	public boolean deleteSettings() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_DelSettings());
		}
	}

	/**
	 * Calls the same API_DelSettings overload as deleteSettings but discards its result.
	 */
	public void clearSettings() {
		if (quariVia == null) {
			return;
		} else {
			quariVia.API_DelSettings();
		}
	}

	/**
	 * Falls back to the literal 'Unknown', not an empty string, when no stack exists.
	 */
	public String getVersion() {
		if (quariVia == null) {
			return "Unknown";
		} else {
			return (quariVia.API_GetVersion());
		}
	}

	/**
	 * Falls back to 'Not Initialized' without a stack, as getStatusTextEx does; getStatusId gives
	 * 0 instead.
	 */
	public String getStatusText(int id) {
		if (quariVia == null) {
			return "Not Initialized";
		} else {
			return (quariVia.API_GetStatus(id));
		}
	}

	public int getStatusId(int id) {
		if (quariVia == null) {
			return 0;
		} else {
			return (quariVia.API_GetStatusId(id));
		}
	}

	public String getStatusTextEx(int id, int card) {
		if (quariVia == null) {
			return "Not Initialized";
		} else {
			return (quariVia.API_GetStatus(id, card));
		}
	}

	/**
	 * Each of the six voiceRecord wrappers maps to the API_VoiceRecord overload with the same
	 * argument list. This one takes action before file.
	 */
	public boolean voiceRecord(int id, int action, String file) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord(id, action, file));
		}
	}

	/**
	 * Takes file before action, which matches the order of the four-argument API_VoiceRecord
	 * overload it calls.
	 */
	public boolean voiceRecordEx(int id, int card, String file, int action) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord(id, card, file, action));
		}
	}

	public boolean voiceRecordLine(int id, int action) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord(id, action));
		}
	}

	public boolean voiceRecordById(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord(id));
		}
	}

	public boolean voiceRecordFile(String file) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord(file));
		}
	}

	public boolean voiceRecordStart() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VoiceRecord());
		}
	}

	/**
	 * Forwards an already hashed password together with realm and session id. This wrapper does no
	 * hashing or checking of its own.
	 */
	public boolean setCredentialsMd5(String username, String passwordMd5, String realm, String sessionId) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetCredentialsMD5(username, passwordMd5, realm, sessionId));
		}
	}

	public boolean setCredentials(String username, String authuser, String password) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetCredentials(username, authuser, password));
		}
	}

	public boolean setCredentialsEx(String username, String password, String realm, String authuser, String authpwd) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetCredentials(username, password, realm, authuser, authpwd));
		}
	}

	public boolean setCredentialsFromSettings() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetCredentials());
		}
	}

	public boolean registerEx(String theDomain) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_RegisterEx(theDomain));
		}
	}

	/**
	 * Passes empty strings for the proxy and outbound proxy. registerWithProxy exposes those two
	 * positions to the caller.
	 */
	public boolean register(String username, String password, String theServer, boolean isTLS) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Register(username, password, theServer, "", "", isTLS));
		}
	}

	public boolean registerWithProxy(String username, String password, String theServer, String proxyserver,
			String outboundproxy, boolean isTLS) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Register(username, password, theServer, proxyserver, outboundproxy, isTLS));
		}
	}

	/**
	 * Calls the no-argument API_Register, the same call setPushNotifications makes when push is
	 * switched on for a running stack.
	 */
	public boolean registerNow() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Register());
		}
	}

	/**
	 * Every unregister wrapper fills the API_Unregister positions it does not expose with "" and
	 * -1. This one passes index 0, whereas unregisterByUser passes -1. Each wrapper logs failures
	 * as 'SIPStack Unregister' and returns false.
	 */
	public boolean unregister() {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister("", "", 0, -1));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	public boolean unregisterById(int ix) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister("", "", ix, -1));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	public boolean unregisterByUser(String username) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister(username, "", -1, -1));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	public boolean unregisterByUserAndLine(String username, int ix) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister(username, "", ix, -1));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	public boolean unregisterByAccount(String username, String password, int ix) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister(username, password, ix, -1));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	/**
	 * This is the only unregister wrapper that lets the caller choose the last argument; the
	 * others fix it at -1.
	 */
	public boolean unregisterEx(String username, String password, int ix, int proto) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Unregister(username, password, ix, proto));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Unregister", ex);
			return false;
		}
	}

	public void checkConnection() {
		try {
			if (quariVia == null) {
				return;
			} else {
				quariVia.API_CheckConnection();
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack API_CheckConnection", ex);
		}
	}

	public boolean httpKeepAlive() {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_HTTPKeepAlive());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack HTTPKeepAlive", ex);
			return false;
		}
	}

	public boolean stopRing(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_StopRing(id));
		}
	}

	public boolean startRing(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_StartRing(id));
		}
	}

	public boolean natKeepAlive(String id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_NATKeepAlive(id));
		}
	}

	public boolean capabilityRequest(String id, String hint) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_CapabilityRequest(id, hint));
		}
	}

	public boolean capabilityRequestDefault() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_CapabilityRequest());
		}
	}

	/**
	 * lineToCallId falls back to an empty string and callIdToLine to -1. Both use their fallback
	 * when the stack is missing and when the call throws.
	 */
	public String lineToCallId(int id) {
		try {
			if (quariVia == null) {
				return "";
			} else {
				return (quariVia.LineToCallID(id));
			}
		} catch (Throwable e) {
			logError(2, "API_LineToCallID", e);
			return "";
		}
	}

	public int callIdToLine(String id) {
		try {
			if (quariVia == null) {
				return -1;
			} else {
				return (quariVia.CallIDToLine(id));
			}
		} catch (Throwable e) {
			logError(2, "API_CallIDToLine", e);
			return -1;
		}
	}

	public String nextCallId(String id) {
		try {
			if (quariVia == null) {
				return "";
			} else {
				return (quariVia.API_NextCallID(id));
			}
		} catch (Throwable e) {
			logError(2, "API_NextCallID", e);
			return "";
		}
	}

	/**
	 * setLine takes a numeric line and setLineEx a string id. Both log failures at priority 2 and
	 * return false.
	 */
	public boolean setLine(int id) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_SetLine(id));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SetLine", ex);
			return false;
		}
	}

	public boolean setLineEx(String id) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_SetLineEx(id));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SetLineEx", ex);
			return false;
		}
	}

	/**
	 * Checks common as well as quariVia, and -1 means either one is missing.
	 */
	public int getLine() {
		if (quariVia == null || quariVia.common == null) {
			return -1;
		} else {
			return (quariVia.API_GetLine());
		}
	}

	/**
	 * call, callEx and callWithFlag all catch any throwable, log it as 'SIPStack Call' and return
	 * false.
	 */
	public boolean call(int id, String url) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Call(id, url));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Call", ex);
			return false;
		}
	}

	public boolean callEx(int id, String url, int card) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Call(id, url, card));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Call", ex);
			return false;
		}
	}

	public boolean callWithFlag(int id, String url, boolean updateRegistry) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Call(id, url));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Call", ex);
			return false;
		}
	}

	/**
	 * Reaches API_CallEx, a different method from the API_Call overload that callEx uses. It has
	 * no try block, so exceptions reach the caller.
	 */
	public boolean callExtended(int id, String url, int card) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_CallEx(id, url, card));
		}
	}

	private boolean callStub(String destination) {
		return (callStubImpl(destination, ""));
	}

	private boolean callStubImpl(String destination, String extra) {
		return false;
	}

	public boolean notSupported() {
		return (false);
	}

	public boolean addVideo(int id, int what, int card) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_AddVideo(id, what, card));
		}
	}

	/**
	 * Private, so only this class can call it. It and the video helpers after it return early, or
	 * give false, an empty string or 0, when no stack exists. The exception is videoGetPayload,
	 * which gives 126.
	 */
	private void videoAccept(int id, int what, boolean yesno) {
		if (quariVia == null) {
			return;
		} else {
			quariVia.API_VideoAccept(id, what, yesno);
		}
	}

	private boolean videoDisplayAccept() {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_VideoDisplayAccept());
		}
	}

	private String videoGetCodec() {
		if (quariVia == null) {
			return "";
		} else {
			return (quariVia.API_VideoGetCodec());
		}
	}

	private String videoGetContainer() {
		if (quariVia == null) {
			return "";
		} else {
			return (quariVia.API_VideoGetCointainer());
		}
	}

	/**
	 * Reads the core's videoState field directly instead of calling a QuariVia method, so the core
	 * must also exist.
	 */
	private int getVideoState() {
		if (quariVia == null || quariVia.common == null) {
			return (0);
		} else {
			return (quariVia.common.videoState);
		}
	}

	private int videoGetPayload() {
		if (quariVia == null) {
			return 126;
		} else {
			return (quariVia.API_VideoGetPayload());
		}
	}

	private boolean stopVideo(int id, int card) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_StopVideo(id, card));
		}
	}

	private String getVideoRtpAddrForPlayback() {
		if (quariVia == null) {
			return "";
		} else {
			return (quariVia.API_GetVideoRTPAddrForPlayback());
		}
	}

	private boolean sendVideoRtp(int rtptype, byte[] data, int size) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SendVideoRTP(rtptype, data, size));
		}
	}

	/**
	 * Returns null, not an empty array, when the stack or the core is missing. getMediaDefault
	 * does the same for id 0.
	 */
	public byte[] getMedia(int id) {
		if (quariVia == null || quariVia.common == null) {
			return null;
		} else {
			return (quariVia.API_GetMedia(id));
		}
	}

	public byte[] getMediaDefault() {
		if (quariVia == null || quariVia.common == null) {
			return null;
		} else {
			return (quariVia.API_GetMedia(0));
		}
	}

	/**
	 * Reports the result of API_Accept, or false without a stack. acceptStrict, reject and
	 * rejectEx repeat this guard-then-forward shape with their own QuariVia methods.
	 */
	public boolean accept(int id) {
		int forceResult = 0;
		boolean returnValue = false;
		if (quariVia == null) {
			return false;
		} else {
			returnValue = quariVia.API_Accept(id);
		}
		if (forceResult == 0 && !returnValue) {
			return false;
		} else
			return true;
	}

	public boolean acceptStrict(int id) {
		int forceResult = 0;
		boolean returnValue = false;
		if (quariVia == null) {
			return false;
		} else {
			returnValue = quariVia.API_AcceptStrict(id);
		}
		if (forceResult == 0 && !returnValue) {
			return false;
		} else
			return true;
	}

	public boolean reject(int id) {
		int forceResult = 0;
		boolean returnValue = false;
		if (quariVia == null) {
			return false;
		} else {
			returnValue = quariVia.API_Reject(id);
		}
		if (forceResult == 0 && !returnValue) {
			return false;
		} else
			return true;
	}

	public boolean rejectEx(int id, String reason) {
		int forceResult = 0;
		boolean returnValue = false;
		if (quariVia == null) {
			return false;
		} else {
			returnValue = quariVia.API_RejectEx(id, reason);
		}
		if (forceResult == 0 && !returnValue) {
			return false;
		} else
			return true;
	}

	/**
	 * The three hangup wrappers share one failure tag and turn any throwable into false. This one
	 * uses the no-argument API_Hangup overload.
	 */
	public boolean hangup() {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Hangup());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Hangup", ex);
			return false;
		}
	}

	public boolean hangupById(int id) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Hangup(id));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Hangup", ex);
			return false;
		}
	}

	public boolean hangupEx(int id, String reason) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_Hangup(id, reason));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack Hangup", ex);
			return false;
		}
	}

	public boolean transfer(int id, String number) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Transfer(id, number));
		}
	}

	public boolean conf(String number) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Conf(number));
		}
	}

	/**
	 * All conference wrappers except conf reach API_ConfEx. The defaults are hold true and timeout
	 * -1, and confById passes an empty second leg.
	 */
	public boolean confEx(int leg1, String leg2) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_ConfEx(leg1, leg2, true, -1));
		}
	}

	public boolean confById(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_ConfEx(id, "", true, -1));
		}
	}

	public boolean confWithHold(int leg1, String leg2, boolean hold) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_ConfEx(leg1, leg2, hold, -1));
		}
	}

	public boolean confExFull(int leg1, String leg2, boolean hold, int timeout) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_ConfEx(leg1, leg2, hold, timeout));
		}
	}

	public boolean muteEx(int line, boolean mute, int card) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_MuteEx(line, mute, card));
		}
	}

	/**
	 * mute uses API_Mute, while muteEx and muteWithDelay go through API_MuteEx.
	 */
	public boolean mute(int line, boolean mute) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Mute(line, mute));
		}
	}

	/**
	 * Sleeps on the calling thread for delay milliseconds through PhoneCore.sleepMillis and then
	 * mutes on card 0. A delay of 500, for example, holds the caller for half a second. The sleep
	 * happens only when a stack exists.
	 */
	public boolean muteWithDelay(int line, boolean mute, int delay) {
		if (quariVia == null) {
			return false;
		} else {
			PhoneCore.sleepMillis(delay);
			return (quariVia.API_MuteEx(line, mute, 0));
		}
	}

	/**
	 * -1 means no stack; any other value comes from API_IsMuted. isOnHold uses the same
	 * convention.
	 */
	public int isMuted(int id) {
		if (quariVia == null) {
			return -1;
		} else {
			return (quariVia.API_IsMuted(id));
		}
	}

	public int isOnHold(int id) {
		if (quariVia == null) {
			return -1;
		} else {
			return (quariVia.API_IsOnHold(id));
		}
	}

	public boolean ignore(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Ignore(id));
		}
	}

	public boolean forward(int id, String uri) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Forward(id, uri));
		}
	}

	public boolean hold(int id, boolean hold) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Hold(id, hold));
		}
	}

	public boolean holdChange(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_HoldChange(id));
		}
	}

	public boolean dtmf(int id, String string) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Dtmf(id, string));
		}
	}

	public boolean info(int id, String string) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_Info(id, string));
		}
	}

	public boolean sendUssd(int id, String subject, String ussd) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SendUSSD(id, subject, ussd));
		}
	}

	/**
	 * lastChatTick is reset to 0 before the mode test, so it is cleared even when the message is
	 * then refused. Sending goes ahead only when the static PhoneCore.chatMode is neither 0 nor 2.
	 * With chatMode 1, API_SendChat runs; with chatMode 2, the call returns false without reaching
	 * the stack.
	 */
	public boolean sendChat(String theDestination, String message) {
		if (quariVia == null) {
			return false;
		} else {
			if (quariVia.common != null) {
				quariVia.common.lastChatTick = 0;
			}
			if (PhoneCore.chatMode != 0 && PhoneCore.chatMode != 2) {
				return (quariVia.API_SendChat(theDestination, message));
			} else
				return (false);
		}
	}

	/**
	 * Applies the same lastChatTick reset and chatMode gate as sendChat, with an explicit line id.
	 * sendChatEx and sendChatWithSubject repeat this gate.
	 */
	public boolean sendChatLine(int id, String theDestination, String message) {
		if (quariVia == null) {
			return false;
		} else {
			if (quariVia.common != null) {
				quariVia.common.lastChatTick = 0;
			}
			if (PhoneCore.chatMode != 0 && PhoneCore.chatMode != 2) {
				return (quariVia.API_SendChat(id, theDestination, message));
			} else
				return (false);
		}
	}

	public boolean sendChatEx(int id, String theDestination, String message, String as, int ackMode) {
		if (quariVia == null) {
			return false;
		} else {
			if (quariVia.common != null) {
				quariVia.common.lastChatTick = 0;
			}
			if (PhoneCore.chatMode != 0 && PhoneCore.chatMode != 2) {
				return (quariVia.API_SendChat(id, theDestination, message, as, ackMode));
			} else
				return (false);
		}
	}

	public boolean sendChatWithSubject(int id, String theDestination, String message, String subject) {
		if (quariVia == null) {
			return false;
		} else {
			if (quariVia.common != null) {
				quariVia.common.lastChatTick = 0;
			}
			if (PhoneCore.chatMode != 0 && PhoneCore.chatMode != 2) {
				return (quariVia.API_SendChat(id, theDestination, message, subject));
			} else
				return (false);
		}
	}

	/**
	 * Sending SMS skips the chatMode gate and leaves lastChatTick untouched.
	 */
	public boolean sendSms(int id, String theDestination, String message) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SendSMS(id, theDestination, message));
		}
	}

	public boolean sendSmsEx(int id, String theDestination, String message, String as, int ackMode) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SendSMS(id, theDestination, message, as, ackMode));
		}
	}

	public boolean sendChatIsComposing(int id, String theDestination) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SendChatIsComposing(id, theDestination));
		}
	}

	public boolean setVolumeIn(int volume) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetVolumeIn(volume));
		}
	}

	public boolean setVolumeOut(int volume) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetVolumeOut(volume));
		}
	}

	/**
	 * Passes card and volume to the two-argument API_SetVolume. setVolumeEx puts a direction in
	 * front of them.
	 */
	public boolean setVolume(int card, int volume) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetVolume(card, volume));
		}
	}

	public boolean setVolumeEx(int dir, int card, int volume) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetVolume(dir, card, volume));
		}
	}

	/**
	 * -1 means no stack, and getVolumeEx uses the same fallback.
	 */
	public int getVolume(int dir) {
		if (quariVia == null) {
			return -1;
		} else {
			return (quariVia.API_GetVolume(dir));
		}
	}

	public int getVolumeEx(int dir, int card) {
		if (quariVia == null) {
			return -1;
		} else {
			return (quariVia.API_GetVolume(dir, card));
		}
	}

	/**
	 * Only quariVia is checked, so the core must already exist. The new level is applied at once.
	 */
	public boolean setDebugLevel(int level) {
		if (quariVia == null) {
			return false;
		} else {
			quariVia.common.logLevel = level;
			quariVia.common.applyLogLevel();
			return true;
		}
	}

	/**
	 * Call-state queries go to the stack's main thread object, so both quariVia and mainthread
	 * must exist. A missing main thread reads as no call in progress.
	 */
	public boolean hasCallInProgress() {
		try {
			if (quariVia == null || quariVia.mainthread == null) {
				return false;
			} else {
				return (quariVia.mainthread.callInProgress());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack HasCallInProgress", ex);
			return false;
		}
	}

	public boolean hasCallInSpeaking() {
		try {
			if (quariVia == null || quariVia.mainthread == null) {
				return false;
			} else {
				return (quariVia.mainthread.callInSpeaking());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack HasCallInSpeaking", ex);
			return false;
		}
	}

	/**
	 * Guards on mainthread but then asks QuariVia itself through API_IsInCall. 0 covers both a
	 * missing thread and a failure.
	 */
	public int isInCall() {
		try {
			if (quariVia == null || quariVia.mainthread == null) {
				return (0);
			} else {
				return (quariVia.API_IsInCall());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack IsInCall", ex);
			return (0);
		}
	}

	/**
	 * Guards on the core instead of the main thread, and has no try block.
	 */
	public boolean isSpeaking() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_IsSpeaking());
		}
	}

	public int getConnectedCallCount() {
		try {
			if (quariVia == null || quariVia.mainthread == null) {
				return 0;
			} else {
				return (quariVia.mainthread.connectedCallCount());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack GetCurrentConnectedCallCount", ex);
			return 0;
		}
	}

	/**
	 * Passes the fixed values 10 and true to changeIdle along with the caller's flag.
	 */
	public boolean setIdle(boolean idle) {
		try {
			if (quariVia == null || quariVia.common == null) {
				return false;
			} else {
				return quariVia.common.changeIdle(idle, 10, true);
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SetIdle", ex);
			return false;
		}
	}

	/**
	 * Gives false when the stack or core is missing or the check throws, so such a stack never
	 * reads as idle.
	 */
	public boolean isIdle() {
		try {
			if (quariVia == null || quariVia.common == null) {
				return false;
			} else {
				return quariVia.common.inIdleMode();
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack IsIdle", ex);
			return false;
		}
	}

	public boolean isOnline() {
		try {
			if (quariVia == null || quariVia.common == null) {
				return false;
			} else {
				return (quariVia.API_IsOnline());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack IsOnline", ex);
			return true;
		}
	}

	/**
	 * Returns 1 both when the stack or core is missing and when getNetworkState throws, so the
	 * caller cannot tell those cases from a real state of 1.
	 */
	public int getConnectionState() {
		try {
			if (quariVia == null || quariVia.common == null) {
				return 1;
			} else {
				return quariVia.common.getNetworkState();
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack IsOnline", ex);
			return 1;
		}
	}

	/**
	 * Answers true when there is no stack and after a failure, and otherwise relays
	 * API_NeedRatingRequest.
	 */
	public boolean needRatingRequest() {
		try {
			if (quariVia == null) {
				return true;
			} else {
				return (quariVia.API_NeedRatingRequest());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack NeedRatingRequest", ex);
			return true;
		}
	}

	public String getRegFailReason(boolean lastonly) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return quariVia.API_GetRegFailReason(lastonly);
		}
	}

	/**
	 * Falls back to -1 without a stack. getAccountRegStateString and getGlobalStatus return the
	 * fixed text 'SIP stack not initialized' instead.
	 */
	public int getAccountRegState(String theServer, String proxyserver, String username, String authname,
			boolean nosettings, boolean senddns) {
		if (quariVia == null) {
			return -1;
		} else {
			return quariVia.API_GetAccountRegState(theServer, proxyserver, username, authname, nosettings, senddns);
		}
	}

	public String getAccountRegStateString(String theServer, String proxyserver, String username, String authname,
			boolean nosettings, boolean senddns) {
		if (quariVia == null) {
			return "SIP stack not initialized";
		} else {
			return quariVia.API_GetAccountRegStateString(theServer, proxyserver, username, authname, nosettings,
					senddns);
		}
	}

	public String getGlobalStatus() {
		if (quariVia == null) {
			return "SIP stack not initialized";
		} else {
			return quariVia.API_GetGlobalStatus();
		}
	}

	public boolean peerIsMizu(int id) {
		if (quariVia == null) {
			return false;
		} else {
			return quariVia.API_PeerIsMizu(id);
		}
	}

	public boolean serverIsMizu() {
		if (quariVia == null) {
			return false;
		} else {
			return quariVia.API_ServerIsMizu();
		}
	}

	public String getDiscReasonText(String reason) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return quariVia.API_GetDiscReasonText(reason);
		}
	}

	/**
	 * 0 covers both a missing stack and a failure.
	 */
	public int shouldReset() {
		try {
			if (quariVia == null) {
				return 0;
			} else {
				return (quariVia.API_ShouldReset());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack ShouldReset", ex);
			return (0);
		}
	}

	public boolean shouldResetBeforeCall() {
		try {
			if (quariVia == null) {
				return true;
			} else {
				return (quariVia.API_ShouldResetBeforeCall());
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack ShouldResetBeforeCall", ex);
			return false;
		}
	}

	/**
	 * Any audioRoute of 8 or more counts as true here, so routes 8 and 10 give true and route 4
	 * gives false. isBluetoothEnabled applies the identical test.
	 */
	public boolean isBluetoothActive() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			if (quariVia.common.audioRoute >= 8)
				return true;
			else
				return false;
		}
	}

	public boolean isBluetoothEnabled() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			if (quariVia.common.audioRoute >= 8)
				return true;
			else
				return false;
		}
	}

	/**
	 * Fills the API_PlaySound positions this wrapper does not expose with 0, false, "" and false.
	 * Only id, soundfile, loop, playnow and mode come from the caller.
	 */
	public boolean playSound(int id, String soundfile, boolean loop, boolean playnow, int mode) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_PlaySound(id, soundfile, 0, false, loop, playnow, mode, "", false));
		}
	}

	public boolean streamSoundStream(int streamid, int rate, InputStream is) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_StreamSoundStream(streamid, rate, is));
		}
	}

	public boolean streamSoundBuff(int streamid, int type, byte[] buff, int len) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_StreamSoundBuff(streamid, type, buff, len));
		}
	}

	public boolean unsupportedLineOption(int line, int muteMode, int muteMicro) {
		if (quariVia == null) {
			return false;
		} else
			return false;
	}

	public boolean unsupportedStringOption(String value) {
		if (quariVia == null) {
			return false;
		} else
			return false;
	}

	public boolean unsupportedFlagOption(String value, boolean flag) {
		if (quariVia == null) {
			return false;
		} else
			return false;
	}

	/**
	 * Turning on sets the route to 8 unless it is already 10, which is kept. Turning off drops any
	 * route of 8 or more to 4 and leaves lower routes alone. For example, route 9 becomes 8 when
	 * activated, route 10 stays 10, and deactivating from 10 gives 4. The field is written
	 * directly, with no QuariVia call.
	 */
	public void setBluetooth(boolean active) {
		try {
			if (quariVia == null || quariVia.common == null) {
				return;
			}
			quariVia.common.log(5,
					"EVENT,apicall SetBluetooth " + (active ? "true" : "false"));
			if (active) {
				if (quariVia.common.audioRoute != 10)
					quariVia.common.audioRoute = 8;
			} else {
				if (quariVia.common.audioRoute >= 8)
					quariVia.common.audioRoute = 4;
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SetBluetooth", ex);
		}
	}

	/**
	 * True only when lineCount is 2 or more; a count of 0 or 1 gives false.
	 */
	public boolean hasMultipleLines() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			if (quariVia.common.lineCount > 1)
				return true;
			else
				return false;
		}
	}

	public boolean setSpeakerMode(boolean forceSpeaker) {
		try {
			if (quariVia == null || quariVia.common == null) {
				return (false);
			} else {
				return (quariVia.API_SetSpeakerMode(forceSpeaker));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack SetSpeakerMode", ex);
			return false;
		}
	}

	public String getIncomingDisplay(int id) {
		try {
			if (quariVia == null) {
				return "";
			} else {
				return (quariVia.API_GetIncomingDisplay(id));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack GetIncomingDisplay", ex);
			return "";
		}
	}

	/**
	 * Forwards the SSLContext as given, with no checks of its own in this wrapper. Failures are
	 * logged and give false.
	 */
	public boolean setSslContext(SSLContext x509ssl) {
		try {
			if (quariVia == null) {
				return false;
			} else {
				return (quariVia.API_SetSSLContext(x509ssl));
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack API_SetSSLContext", ex);
			return false;
		}
	}

	/**
	 * Returns and clears everything queued in pendingLogs, one entry per line with a newline after
	 * each, so entries "a" and "b" come out as "a\nb\n". A capture level below 1, a missing list
	 * or an empty list gives an empty string.
	 */
	public String drainLogs() {
		try {
			if (quariVia == null || quariVia.common == null || quariVia.common.logCaptureLevel < 1
					|| quariVia.common.pendingLogs == null) {
				return "";
			}
			// This size check runs outside the lock. An entry added just after an empty check
			// waits for the next call.
			if (quariVia.common.pendingLogs.size() <= 0)
				return "";
			if (logBuffer == null) {
				logBuffer = new StringBuilder();
			}
			// The shared builder is reset rather than replaced. toString returns a separate
			// String, so reusing the builder on the next drain does not change what was returned.
			logBuffer.setLength(0);
			// Copying and clearing both happen while holding the list's own monitor. A writer that
			// also locks pendingLogs therefore cannot add an entry between the copy and the clear,
			// which would otherwise lose it.
			synchronized (quariVia.common.pendingLogs) {
				for (int i = 0; i < quariVia.common.pendingLogs.size(); i++) {
					logBuffer.append(quariVia.common.pendingLogs.get(i));
					logBuffer.append('\n');
				}
				quariVia.common.pendingLogs.clear();
			}
			return logBuffer.toString();
		} catch (Throwable ex) {
			logError(2, "SIPStack GetLogs", ex);
			return "";
		}
	}

	/**
	 * Sends the error to the core's reportException with the given priority when a core exists.
	 * Otherwise it goes to the static PhoneCore.reportStaticException, which receives no priority.
	 * A null message becomes "unknownnull". Failures inside this method are swallowed, so the
	 * catch blocks that call it never throw again.
	 */
	private void logError(int priority, String message, Throwable ex) {
		try {
			if (message == null) {
				message = "unknownnull";
			}
			if (quariVia == null || quariVia.common == null) {
				PhoneCore.reportStaticException(message, ex);
			} else {
				quariVia.common.reportException(priority, message, ex);
			}
		} catch (Throwable iex) {
		}
	}

	public boolean setNotificationListener(SIPNotificationListener listener) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetNotificationListener(listener));
		}
	}

	/**
	 * Returns null, not an empty object, when the stack or the core is missing; parseNotification
	 * does the same.
	 */
	public SIPNotification getNotification() {
		if (quariVia == null || quariVia.common == null) {
			return null;
		} else {
			return (quariVia.API_GetNotification());
		}
	}

	/**
	 * pollSync and pollSyncDefault make the same call, API_PollSync(true). poll, pollDefault and
	 * pollAsync all call API_Poll(true). Each returns an empty string without a stack or core.
	 */
	public String pollSync() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_PollSync(true));
		}
	}

	public String pollSyncDefault() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_PollSync(true));
		}
	}

	public String poll() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_Poll(true));
		}
	}

	public String pollDefault() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_Poll(true));
		}
	}

	public String pollAsync() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_Poll(true));
		}
	}

	public SIPNotification parseNotification(String text) {
		if (quariVia == null || quariVia.common == null) {
			return null;
		} else {
			return (quariVia.API_ParseNotification(text));
		}
	}

	public String getAddress() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetAddress());
		}
	}

	public String getLastRecFileName() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetLastRecFileName());
		}
	}

	public boolean test() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_Test());
	}

	/**
	 * Returns the text 'Not started' instead of an empty string when the stack or the core is
	 * missing.
	 */
	public String testEcho(String params) {
		if (quariVia == null || quariVia.common == null) {
			return "Not started";
		}
		return (quariVia.API_TestEcho(params));
	}

	/**
	 * Requires the core. The guard of the four setParameter overloads below checks only quariVia.
	 */
	public boolean setParameters(String text) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetParameters(text));
		}
	}

	/**
	 * setPushNotifications also uses this overload to pass on the gateway, client id and package
	 * name.
	 */
	public boolean setParameter(String key, String value) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetParameter(key, value));
		}
	}

	public boolean setParameterInt(String key, int value) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetParameter(key, value));
		}
	}

	public boolean setParameterLong(String key, long value) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetParameter(key, value));
		}
	}

	public boolean setParameterBool(String key, boolean value) {
		if (quariVia == null) {
			return false;
		} else {
			return (quariVia.API_SetParameter(key, value));
		}
	}

	/**
	 * The line-parameter setters require the core and pass line and scope through unchanged.
	 */
	public boolean setLineParameter(int line, String key, String value, int scope) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetLineParameter(line, key, value, scope));
		}
	}

	public boolean setLineParameterInt(int line, String key, int value, int scope) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetLineParameter(line, key, value, scope));
		}
	}

	public boolean setLineParameterLong(int line, String key, long value, int scope) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetLineParameter(line, key, value, scope));
		}
	}

	public boolean setLineParameterBool(int line, String key, boolean value, int scope) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetLineParameter(line, key, value, scope));
		}
	}

	public String getLineParameter(int line, String key) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetLineParameter(line, key));
		}
	}

	/**
	 * Reading a parameter requires the core, unlike the single-value setters above.
	 */
	public String getParameter(String key) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetParameter(key));
		}
	}

	public boolean setSsid(String value) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SetSSID(value));
		}
	}

	public String getConfigHash() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetConfigHash());
		}
	}

	public int isEncrypted() {
		if (quariVia == null || quariVia.common == null) {
			return (-1);
		} else {
			return (quariVia.API_IsEncrypted());
		}
	}

	public String getBindir() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetBindir());
		}
	}

	public String getWorkdir() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetWorkdir());
		}
	}

	public String getAltWorkdir() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetAltWorkdir());
		}
	}

	public String getLogPath() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_GetLogPath());
		}
	}

	public boolean recFilesDel() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_RecFiles_Del());
		}
	}

	public boolean recFilesClear() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_RecFiles_Clear());
		}
	}

	public boolean recFilesUpload() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_RecFiles_Upload());
		}
	}

	public String getVad() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_VAD());
		}
	}

	public String getVadById(int line) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_VAD(line));
		}
	}

	public String getRtpStat(int dir) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_RTPStat(dir));
		}
	}

	/**
	 * The default form passes -1 as the direction.
	 */
	public String getRtpStatDefault() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_RTPStat(-1));
		}
	}

	/**
	 * isRegistered, isRegisteredFlag and isRegisteredEx reach three different methods:
	 * API_IsRegistered, API_Registered and API_IsRegisteredEx. The last returns an int, or 0
	 * without a core.
	 */
	public boolean isRegistered() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_IsRegistered());
		}
	}

	public boolean isRegisteredFlag() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_Registered());
		}
	}

	public int isRegisteredEx() {
		if (quariVia == null || quariVia.common == null) {
			return (0);
		} else {
			return (quariVia.API_IsRegisteredEx());
		}
	}

	/**
	 * saveFile, saveFileRaw and saveFileRemote take the same arguments but reach separate QuariVia
	 * methods.
	 */
	public boolean saveFile(String filename, String data) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SaveFile(filename, data));
		}
	}

	public boolean saveFileRaw(String filename, String data) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SaveFileRaw(filename, data));
		}
	}

	public boolean saveFileRemote(String filename, String data) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_SaveFileRemote(filename, data));
		}
	}

	public String loadFile(String filename) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_LoadFile(filename));
		}
	}

	public boolean loadFileRemote(String filename) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_LoadFileRemote(filename));
		}
	}

	public String loadFileRemoteSync(String filename) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_LoadFileRemoteSync(filename));
		}
	}

	/**
	 * httpGet and httpRequest return strings, empty without a stack or core. httpPost and
	 * httpRequestAsync return booleans.
	 */
	public String httpGet(String url) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return (quariVia.API_HTTPGet(url));
		}
	}

	public boolean httpPost(String url, String postdata) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return (quariVia.API_HTTPPost(url, postdata));
		}
	}

	public String httpRequest(String url, String post) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		} else {
			return quariVia.API_HTTPReq(url, post);
		}
	}

	public boolean httpRequestAsync(String url, String post) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		} else {
			return quariVia.API_HTTPReqAsync(url, post);
		}
	}

	/**
	 * Checks only quariVia, unlike the wrappers around it, which also require the core.
	 */
	public boolean clearCredentials() {
		if (quariVia == null) {
			return (false);
		}
		return (quariVia.API_ClearCredentials());
	}

	/**
	 * The three shorter forms call the same API_SendSIPMessage with empty strings in the positions
	 * they leave out. sendSipMessageWithType drops the subject, sendSipMessageBasic also drops the
	 * content type, and sendSipMessageMinimal also drops the body.
	 */
	public boolean sendSipMessage(int line, String dest, String subject, String body, String content_type) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SendSIPMessage(line, dest, subject, body, content_type));
	}

	public boolean sendSipMessageWithType(int line, String dest, String body, String content_type) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}

		return (quariVia.API_SendSIPMessage(line, dest, "", body, content_type));
	}

	public boolean sendSipMessageBasic(int line, String dest, String body) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}

		return (quariVia.API_SendSIPMessage(line, dest, "", body, ""));
	}

	public boolean sendSipMessageMinimal(int line, String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}

		return (quariVia.API_SendSIPMessage(line, dest, "", "", ""));
	}

	public boolean sendSip(String message) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SendSIP(message));
	}

	public String getSipHeader(int line, String headerName) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetSIPHeader(line, headerName));
	}

	public String getSdpField(int line, String field) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetSDPField(line, field));
	}

	public String getSipMessage(int line, int receive, int msg) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetSIPMessage(line, receive, msg));
	}

	public boolean setSipHeader(int line, String data) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetSIPHeader(line, data));
	}

	public boolean setSdpField(int line, String field, int code) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetSDPField(line, field, code));
	}

	public boolean rtpHeaderExtension(int ext, int line, int enable) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_RTPHeaderExtension(ext, line, enable));
	}

	public boolean rtpHeaderExtensionStr(int ext, int line, String data) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_RTPHeaderExtension(ext, line, data));
	}

	public boolean ed137Ptt(int index, int line, int enable) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_ED137PTT(index, line, enable));
	}

	/**
	 * Passes -1 as the enable argument of API_ED137PTT.
	 */
	public boolean ed137PttDefault(int index, int line) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_ED137PTT(index, line, -1));
	}

	public boolean setUui(int index, String uui, int delayMs) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetUUI(index, uui, delayMs));
	}

	/**
	 * -1 means the stack or core is missing; getHiddenLine uses the same fallback.
	 */
	public int getLineStatus(int line) {
		if (quariVia == null || quariVia.common == null) {
			return (-1);
		}
		return (quariVia.API_GetLineStatus(line));
	}

	public String getLineStatusText(int line) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLineStatusText(line));
	}

	public String getLastCallDetails() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLastCallDetails());
	}

	public String getMySipUri(boolean includeName) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetMySIPURI(includeName));
	}

	public String getProfileStatusText(String profile) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetProfileStatusText(profile));
	}

	public boolean isIncomingVideo() {
		if (quariVia == null || quariVia.common == null) {
			return (false);
		}
		return (quariVia.API_IsIncomingVideo());
	}

	public String getLastRecInvite() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLastRecInvite());
	}

	public String getLastSentInvite() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLastSentInvite());
	}

	public String getLastRecSipMessage(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLastRecSIPMessage(dest));
	}

	public boolean addLog(String message) {
		if (quariVia == null || quariVia.common == null) {
			return (false);
		}
		return (quariVia.API_AddLog(message));
	}

	public boolean addLogLevel(int level, String message) {
		if (quariVia == null || quariVia.common == null) {
			return (false);
		}
		return (quariVia.API_AddLog(level, message));
	}

	public boolean pushContactList(String list) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_PushContactlist(list));
	}

	public String getPresenceStatus() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetPresenceStatus());
	}

	public boolean setPresenceStatus(String status) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetPresenceStatus(status));
	}

	public boolean checkPresence(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_CheckPresence(dest));
	}

	public boolean checkBlf(String theDestination) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_CheckBLF(theDestination));
	}

	public boolean disableBlf(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_DisableBLF(dest));
	}

	public boolean unsubscribe() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_Unsubscribe());
	}

	public boolean newUser(String user) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_NewUser(user));
	}

	/**
	 * The blacklist and whitelist wrappers return false or an empty string without a core, and
	 * otherwise pass their strings through unchanged.
	 */
	public boolean setBlacklist(String list) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetBlacklist(list));
	}

	public boolean addToBlacklist(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_AddToBlacklist(dest));
	}

	public String getBlacklist() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetBlacklist());
	}

	public boolean setWhitelist(String list) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetWhitelist(list));
	}

	public boolean addToWhitelist(String number) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_AddToWhitelist(number));
	}

	public String getWhitelist() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetWhitelist());
	}

	public boolean numExists() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_NumExists());
	}

	/**
	 * The contact setters and getters all require the core. Without it, setters return false and
	 * getters an empty string.
	 */
	public boolean setContact(String name, String sipMain) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContact(name, sipMain));
	}

	public boolean setContactPhone(String id, String phone) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContactPhone(id, phone));
	}

	public boolean setContactSip(String dest, String sipAlt1) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContactSIP(dest, sipAlt1));
	}

	public boolean setContactName(String id, String name) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContactName(id, name));
	}

	public boolean setContactSpeedDial(String dest, String speeddial) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContactSpeedDial(dest, speeddial));
	}

	public boolean setContactStatus(String dest, String status) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContactStatus(dest, status));
	}

	public String getContactPhone(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactPhone(dest));
	}

	public String getContactSip(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactSIP(dest));
	}

	public String getContactName(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactName(dest));
	}

	public String getContactSpeedDial(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactSpeedDial(dest));
	}

	public boolean addContact(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_AddContact(dest));
	}

	public boolean delContact(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_DelContact(dest));
	}

	public String getContact(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContact(dest));
	}

	public String getContactPresence(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactPresence(dest));
	}

	public String getContactPresenceStr(String dest) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContactPresenceStr(dest));
	}

	public boolean setContacts(String list) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetContacts(list));
	}

	public String getContacts() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetContacts());
	}

	public boolean checkVoicemail(int id) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_CheckVoicemail(id));
	}

	public boolean checkVoicemailDefault() {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_CheckVoicemail());
	}

	public boolean record(int start) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_Record(start));
	}

	public String getMac() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetMAC());
	}

	/**
	 * dir is passed through unchecked to the device list, get and set calls.
	 */
	public String getAudioDeviceList(int dir) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetAudioDeviceList(dir));
	}

	public boolean setAudioDevice(int dir, String newdev) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetAudioDevice(dir, newdev));
	}

	public String getAudioDevice(int dir) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetAudioDevice(dir));
	}

	public boolean setAudioDeviceEx(int dir, String device, int mode) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_SetAudioDevice(dir, device, mode));
	}

	public String getCallerId() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetCallerID());
	}

	public String getCallerIdById(int id) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetCallerID(id));
	}

	public String getCallerIdEx(int id, int what) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetCallerID(id, what));
	}

	public String getLineDetails(int line) {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetLineDetails(line));
	}

	public int getHiddenLine() {
		if (quariVia == null || quariVia.common == null) {
			return (-1);
		}
		return (quariVia.API_HiddenLine());
	}

	public boolean credentialsChanged(String theServer, String proxyserver) {
		if (quariVia == null || quariVia.common == null) {
			return false;
		}
		return (quariVia.API_CredentialsChanged(theServer, proxyserver));
	}

	public void noUnregister() {
		if (quariVia == null || quariVia.common == null) {
			return;
		}
		quariVia.API_NoUnregister();
	}

	public String getDeviceId() {
		if (quariVia == null || quariVia.common == null) {
			return "";
		}
		return (quariVia.API_GetDeviceID());
	}

	/**
	 * Reports true when the stack or core is missing and when API_IsTerminated throws. The failure
	 * is not logged.
	 */
	public boolean isTerminated() {
		try {
			if (quariVia == null || quariVia.common == null) {
				return true;
			} else {
				return (quariVia.API_IsTerminated());
			}
		} catch (Throwable ex) {
			return true;
		}
	}

	/**
	 * Forces a fresh push status check and folds the result into four values. 0 stays 0, 23
	 * becomes 3, and 12 or 13 become 2. Any other status, a missing stack or a failure becomes 1.
	 * With logging at level 5 or higher, the raw status is traced first.
	 */
	public int getPushNotifications() {
		try {
			if (quariVia == null || quariVia.common == null) {
				return (1);
			}
			int status = quariVia.common.getPushStatus(true);
			if (quariVia.common.logLevel >= 5) {
				quariVia.common.trace("apireq2 " + PhoneCore.intToString(status));
			}
			// For example, a raw status of 13 is returned as 2, and 7 is returned as 1.
			if (status == 0) {
				return (0);
			} else if (status == 23) {
				return (3);
			} else if (status == 12 || status == 13) {
				return (2);
			} else
				return (1);
		} catch (Throwable ex) {
			logError(2, "SIPStack API_GetPushNotifications", ex);
			return (1);
		}
	}

	/**
	 * Returns getPushStatus unchanged and lets the caller decide whether to force a check. -1
	 * marks a missing stack or a failure, a value getPushNotifications never returns.
	 */
	public int getPushNotificationsEx(boolean forceCheck) {
		try {
			if (quariVia == null || quariVia.common == null) {
				return (-1);
			}
			int ret = quariVia.common.getPushStatus(forceCheck);
			if (quariVia.common.logLevel >= 5) {
				quariVia.common.trace("apireq1 " + PhoneCore.boolToString(forceCheck) + " " + PhoneCore.intToString(ret));
			}
			return ret;
		} catch (Throwable ex) {
			logError(2, "SIPStack API_GetPushNotificationsEx", ex);
			return (-1);
		}
	}

	/**
	 * Validates and applies a push setting, then may start registration when push is switched on
	 * for a running stack. Non-empty gateway, client id and package name values are stored in
	 * PhoneCore statics and sent through API_SetParameter when they differ from the stored ones.
	 * The result is false when push is locked for a non-zero value, unsupported, out of range, or
	 * still in push mode below 1 afterwards.
	 */
	public boolean setPushNotifications(int value, String clientid, String packagename, String pushGateway) {
		try {
			if (quariVia == null || quariVia.common == null) {
				return (false);
			}
			// While pushLocked is set, only value 0 gets past this check; -1, 1, 2 and 3 are all
			// refused.
			if (value != 0 && PhoneCore.pushLocked) {
				return false;
			}

			// Without push support, the current status text is posted as an event and nothing else
			// changes.
			if (PhoneCore.pushSupportLevel < 1) {
				quariVia.common.postEvent("EVENT,push " + quariVia.common.pushStatusText);
				return (false);
			}

			if (quariVia.common.logLevel >= 5)
				quariVia.common.log(5, "EVENT,apicall API_SetPushNotifications "
						+ PhoneCore.stateToString(value) + " / " + clientid + " / " + packagename + " / " + pushGateway);
			// Both the previous state and the previous mode are read before setPushState runs. The
			// registration step further down compares against oldMode, so these reads must stay
			// above that call.
			int oldState = PhoneCore.pushState;
			int oldMode = quariVia.common.getPushMode();
			int status = value;

			// Values outside 0 to 3 fall back to the current state, so value -1 or 7 becomes
			// PhoneCore.pushState. The next test can fail only when that stored state itself lies
			// outside -1 to 3, because any value from 0 to 3 has already passed.
			if (status < 0 || status > 3)
				status = oldState;

			if (status < -1 || status > 3) {
				if (quariVia.common.logLevel >= 5) {
					quariVia.common.log(5, "WARNING,invalid push state " + PhoneCore.stateToString(status));
				}
				return (false);
			}

			// pushConfigured is set before the string checks below and stays set even if the call
			// later returns false.
			quariVia.common.pushConfigured = true;
			if (clientid == null)
				clientid = "";
			if (packagename == null)
				packagename = "";
			if (pushGateway == null)
				pushGateway = "";

			// A client id of 1 to 3 characters, such as "abc", is logged and treated as empty. An
			// empty id leaves the stored fcmClientId in use.
			if (clientid.length() > 0 && clientid.length() < 4) {
				if (quariVia.common.logLevel >= 5) {
					quariVia.common.log(5, "WARNING,invalid clientid / token: " + clientid);
				}
				clientid = ""; // ignore.
			}
			if (packagename.length() > 0 && packagename.length() < 3) {
				if (quariVia.common.logLevel >= 5) {
					quariVia.common.log(5, "WARNING,invalid packagename: " + packagename);
				}
				packagename = ""; // ignore.
			}

			// Only the last character is tested, so one trailing semicolon is removed and
			// "com.example;" becomes "com.example".
			if (packagename.length() > 0 && packagename.charAt(packagename.length() - 1) == ';') {
				packagename = packagename.substring(0, packagename.length() - 1);
			}

			// A request for state 1 is raised to 3 when a gateway, a client id and a package name
			// are all available. The client id may be given or stored, and the package name given
			// or resolved. The raise does not happen when the push state is already 2 or the
			// current or previous idle status is 12 or 23. For example, value 1 with all three
			// given, pushState 0 and idle status 0 ends as status 3.
			if (status == 1 && pushGateway.length() > 0
					&& ((clientid.length() > 0) || PhoneCore.fcmClientId.length() > 0)
					&& ((packagename.length() > 0) || quariVia.common.resolvePackageName().length() > 0)) {
				if (PhoneCore.pushState != 2 && quariVia.common.idleStatus != 12
						&& quariVia.common.idleStatus != 23
						&& quariVia.common.previousIdleStatus != 12
						&& quariVia.common.previousIdleStatus != 23) {
					status = 3;
				}
			}

			// The gateway is recorded only for a positive status other than 2, and only when it
			// differs from PhoneCore.fcmGateway.
			if (pushGateway.length() > 0 && status > 0 && (status != 2)) {
				if (!pushGateway.equals(PhoneCore.fcmGateway)) {
					PhoneCore.fcmGateway = pushGateway;
					quariVia.API_SetParameter("fcmgateway", pushGateway);
				}
			}

			// newClientId is decided before fcmClientId is overwritten. It stays true for the rest
			// of the call, so a changed token can trigger the gateway step below.
			boolean newClientId = clientid.length() > 0 && !clientid.equals(PhoneCore.fcmClientId);
			if (newClientId) {
				PhoneCore.fcmClientId = clientid;
				quariVia.API_SetParameter("fcmclientid", clientid);
			}

			if (packagename.length() > 0 && !packagename.equals(PhoneCore.packageName)) {
				PhoneCore.packageName = packagename;
				quariVia.API_SetParameter("packagename", packagename);
			}

			// The note records the old and new state only on a real change, while setPushState
			// runs in every case with 5 as its second argument.
			if (PhoneCore.pushState != status) {
				quariVia.common.setNote("note_lastpushapiset",
						"from " + PhoneCore.stateToString(PhoneCore.pushState) + " to " + PhoneCore.stateToString(status) + "  "
								+ PhoneCore.currentTimeText());
			}
			quariVia.common.setPushState(status, 5);

			if (quariVia.common.logLevel >= 5) {
				quariVia.common.log(5,
						"EVENT,push notification fcm state set to " + PhoneCore.intToString(status) + " "
								+ PhoneCore.intToString(quariVia.common.getPushStatus(false)));
			}

			// Registration is started only for a running stack (startTime set, main thread
			// present, idle status below 10) whose push mode was 0 before this call. Calls that
			// keep push on register with the gateway again only with a new client id.
			if (status > 0) {
				if (quariVia.common.startTime != 0 && quariVia.mainthread != null
						&& (quariVia.common.idleStatus < 10)) {
					// Read after setPushState, so this is the new mode. It is compared with
					// oldMode, which was read before the change.
					int newMode = quariVia.common.getPushMode();

					// For status 1 with oldMode 0 and newMode 3, this branch and the gateway
					// branch below can both run. A status raised to 3 reaches only the gateway
					// branch.
					if ((status == 1 || status == 2) && oldMode == 0
							&& (newMode == 1 || newMode == 3)) {
						if (quariVia.common.logLevel >= 5) {
							quariVia.common.trace("runtime init via direct");
						}
						quariVia.API_Register();
					}

					// Task 34 is queued on the main thread only when the gateway is available and
					// the thread is not stopping. newMode must be at least 2, so a new mode of 1
					// never reaches this step.
					if ((status == 1 || status == 3) && (oldMode == 0 || newClientId)
							&& (newMode >= 2) && quariVia.common.isGatewayAvailable()
							&& !quariVia.mainthread.stopping) {
						if (quariVia.common.logLevel >= 5) {
							quariVia.common.trace("runtime init via gateway");
						}
						quariVia.mainthread.runTask(34, null, -1, "",
								"");
					}
				}

			}

			// The mode is read once more here. A positive status that left push mode below 1 is
			// reported as false, even though the state, gateway and ids were already stored.
			if (status > 0 && quariVia.common.getPushMode() < 1) {
				if (quariVia.common.logLevel >= 5) {
					quariVia.common.log(5, "WARNING,unable to set push");
				}
				return (false);
			} else {
				return (true);
			}
		} catch (Throwable ex) {
			logError(2, "SIPStack API_SetPushNotifications", ex);
			return (false);
		}
	}

}
