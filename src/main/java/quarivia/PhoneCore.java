package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;
import java.awt.Color;
import javax.net.ssl.*;

public class PhoneCore {
    public int aLookupCount = 0;
    public int aLookupDone = 0;
    public int aSpeakerMode = 0;
    public String acceptHeader = "";
    public int acceptHoldChange = 0;
    public int acceptSettingsFromSip = 0;
    public int acceptSrvExpire = 0;
    public String acceptText = "";
    public boolean accessDenied = false;
    public int ackForAuthRequest = 0;
    public float actualRegisterExpiresDiv = 2.0F;
    public long actualRegisterExpiresVal = 0L;
    public int addContactToRoute = 0;
    public boolean advancedMode = false;
    public int aec = 0;
    public int aecCalculated = 0;
    public int aecFast = 0;
    public int aecFastManual = 0;
    public int aecFilterLength = 0;
    public int aecGate = 0;
    public int aecMode = 0;
    public int aecNative = 0;
    public int aecOffset = 0;
    public int aecOrig = 0;
    public int aecRecBuffCount = 0;
    public String aecType = "";
    public int aecVolume = 0;
    public int aecVolumeChange = 0;
    public int agc = 0;
    public int agcFast = 0;
    public static int agcMode = 0;
    public int agcNative = 0;
    public int agcRaw = 0;
    public int allCallCount = 0;
    public int allSuccCallCount = 0;
    public static boolean allowCallForward = false;
    public static int allowCallRedirect = 0;
    public int allowEcho = 0;
    public String allowEventsHeader = "";
    public int allowFirstDrop = 0;
    public boolean allowHttpUserInteraction = false;
    public String allowList = "";
    public int allowMultiple = 0;
    public int allowRecall = 0;
    public int allowRecordRouteComma = 0;
    public int allowReinit = 0;
    public int allowReplace = 0;
    public int allowRuntimeCodecChange = 0;
    public int allowShortPackets = 0;
    public static boolean allowSimpleUdpEncrypt = false;
    public int allowSpeedup = 0;
    public static int allowSwitchToTunnel = 0;
    public boolean allowTransferNotConnectedCalls = false;
    public int allowVendorServices = 0;
    public int altExternPublicIp = 0;
    public static String altServer = "";
    public static String alternateLocalPorts = "";
    public static int alwaysAllowLowCodec = 0;
    public int answerWithAllCodec = 0;
    public QuariVia api = null;
    public int apiConnectPort = 0;
    public String apiKey = "";
    public int apiPort = 0;
    public int apiSecondaryPort = 0;
    public static boolean appExiting = false;
    public int appMode = 0;
    public String appPath = "";
    public static String appUrl = "";
    public static boolean appletMode = false;
    public int aqTest = 0;
    public String archive = "";
    public static int askForWhitelist = 0;
    public int asyncAudioOpen = 0;
    public int asyncFileSave = 0;
    public int audioBufferLength = 0;
    public String audioDevice = "";
    public int audioDeviceHash = 0;
    public int audioDeviceHash2 = 0;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public static int audioManagerMode = 0;
    public int audioMode = 0;
    public int audioPlayThread = 0;
    public int audioPlayThread2 = 0;
    public int audioPlayer = 0;
    public static int audioPlayerUsage = 0;
    public int audioPortSetting = 0;
    public int audioQueueMaxSize = 0;
    public int audioRecThread = 0;
    public int audioRecorder = 0;
    public int audioRoute = 0;
    public int authMode = 0;
    public int authType = 0;
    public int autoAcceptDelay = 0;
    public String autoAcceptHeader = "";
    public int autoAcceptPresenceRequests = 0;
    public static boolean autoAnswer = false;
    public int autoApiConfig = 0;
    public int autoCfgSave = 1;
    public int autoDisableCodec = 0;
    public String autoForwardReason = "";
    public int autoHold = 0;
    public int autoIgnore = 0;
    public int autoMode = 0;
    public int autoMute = 0;
    public static int autoProvisioning = 0;
    public static boolean autoReconnect = false;
    public int autoRegister = 0;
    public int autoRegisterExtra = 0;
    public int autoRejectDiscCode = 0;
    public boolean autoServerSelect = false;
    public static boolean autoTransportDetect = false;
    public static boolean autoTransportHttp = false;
    public boolean autoTransportProxyConnect = false;
    public boolean autoTransportRemoteProxyConnect = false;
    public boolean autoTransportRemoteTunnel = false;
    public boolean autoTransportTcpDirect = false;
    public boolean autoTransportTcpDirect2 = false;
    public boolean autoTransportTcpProxy = false;
    public boolean autoTransportTcpProxySocks = false;
    public boolean autoTransportTcpRemoteProxySocks = false;
    public boolean autoTransportTls = false;
    public boolean autoTransportUdp = false;
    public static long autoUnregister = 0L;
    public int autoUnregisterExtra = 0;
    public int autoUseBluetooth = 0;
    public int autoWindowPosition = 0;
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public String bargeInHeader = "";
    public static int base64Chat = 0;
    public String basePath = "";
    public int beepFrequency = 0;
    public int beepOnConnect = 0;
    public int beepOnIncoming = 0;
    public int beepType = 0;
    public String bindIp = "";
    public int bindToLocalIp = 0;
    public int bindingPort = 0;
    public String blacklist = "";
    public String blfUserList = "";
    public int blockMode = 0;
    public int blockNetwork = 0;
    public int blockRejectCode = 0;
    public int boundPort = 0;
    public static int brandId = 0;
    public static String brandName = "";
    public static String buildDate = "";
    public static String buildKey = "";
    public static int buildLevel = 0;
    public static int buildNumber = 0;
    public int button17Mode = 0;
    public static String bytesCharset = "";
    public int callCount = 0;
    public String callForwardAlways = "";
    public int callForwardCode = 0;
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public int callForwardOnNoAnswerTimeout = 20;
    public int callMode = 0;
    public int callReceiver = 0;
    public int callRetryOnReject = 0;
    public long callTimeout = 0L;
    public static int callTransferMode = 0;
    public int callerIdDisplay = 0;
    public static String calltoDefault = "";
    public int canCloseAudioLine = 0;
    public int canLoadG729 = 0;
    public int canLoadGsm = 0;
    public int canLogToFile = 0;
    public boolean canTransportSwitch = false;
    public boolean canTryUdpDirectEp = false;
    public int canUseUdpNotifications = 0;
    public static boolean cannotLoadChatUi = false;
    public int cfgFileVersion = 0;
    public boolean changeAudioDevImmediate = false;
    public int changeCodecForConf = 0;
    public int changeSpToRing = 0;
    public static int changeSystemSettings = 0;
    public static int chatAcceptAsOk = 0;
    public static int chatMode = 0;
    public boolean checkHeadset = false;
    public int checkIfSdpReceived = 0;
    public int checkLastSdpConnect = 0;
    public int checkMicrophone = 0;
    public int checkMultiARecords = 0;
    public int checkNativeCall = 0;
    public int checkPermissions = 0;
    public int checkSubscriptionState = 0;
    public int checkSystemHttpProxy = 0;
    public int checkTargetBranch = 0;
    public int checkViaAddress = 0;
    public static int checkVolumeLevel = 0;
    public static int checkVolumeSettings = 0;
    public int ciscoTest = 0;
    public int clearCredentialsOnUnreg = 0;
    public String clientCertPath = "";
    public boolean closing = false;
    public String cmdVideoDevices = "";
    public String cmdVideoPlay = "";
    public String cmdVideoPlaySelf = "";
    public String cmdVideoPlaySelfStream = "";
    public String cmdVideoRecCamera = "";
    public String cmdVideoRecScreen = "";
    public String codec = "";
    public int codecBitrate = 0;
    public int codecFrameCount = 0;
    public int codecG729 = 0;
    public int codecLogLevel = 0;
    public static int codecMode = 0;
    public boolean codecRetry = false;
    public int codecSlotA = 0;
    public int codecSlotB = 0;
    public int codecSlotC = 0;
    public int codecSlotD = 0;
    public int codecSlotE = 0;
    public int codecSlotF = 0;
    public int codecSlotG = 0;
    public int codecSlotH = 0;
    public int codecSlotI = 0;
    public int codecSlotJ = 0;
    public int codecSlotK = 0;
    public int codecSlotL = 0;
    public int codecSlotM = 0;
    public int codecSlotN = 0;
    public int codecSlotO = 0;
    public int codecSlotP = 0;
    public int codecSlotQ = 0;
    public int codecSlotR = 0;
    public boolean compactDefault = false;
    public int concealedPacketCount = 0;
    public int conferenceAddAllLines = 0;
    public static int conferenceMode = 0;
    public int conferenceTrackLines = 0;
    public static String configDate = "";
    public String configFile = "";
    public String configFileEx = "";
    public boolean configLoaded = false;
    public int configMode = 0;
    public static int configVersion = 0;
    public int connectMode = 0;
    public static int connectionMode = 0;
    public static boolean consoleMode = false;
    public int contactAddress = 0;
    public int contactAddressFailback = 0;
    public int contactAddressTransport = 0;
    public static String contactExportFtp = "";
    public String contacts = "";
    public boolean contactsCheckEnabled = false;
    public String contactsSource = "";
    public String continuousCallTo = "";
    public boolean cpuAlwaysPartialLock = false;
    public boolean cpuPartialLock = false;
    public int cpuSpeed = 0;
    public int credentialState = 0;
    public boolean cropIpv6ScopeId = false;
    public int currTunneledCall = 0;
    public Object currentAudioClip = null;
    public String customSdpFields = "";
    public String customSdpMediaFields = "";
    public String customSipHeaders = "";
    public String dataPath = "";
    public static boolean dbgEnabled = false;
    public static boolean debugEnabled = false;
    public int debugStreaming = 0;
    public String debugTag = "";
    public int defMute = 0;
    public int defPtt = 0;
    public int defSetHolded = 0;
    public int defSetHoldedVideo = 0;
    public int defSetMuted = 0;
    public int defaultLocalPort = 0;
    public static Locale defaultLocale = Locale.ENGLISH;
    public String defaultParams = "";
    public String defaultPassword = "";
    public int defaultPlayType = 0;
    public static String defaultProxy = "";
    public static String defaultServer = "";
    public static String defaultServerAddress = "";
    public int defaultTransport = 0;
    public int defaultUploadMode = 0;
    public static boolean demoMode = false;
    public int demoOnAbort = 0;
    public int denoise = 0;
    public int denoiseMode = 0;
    public int denoiseNative = 0;
    public int denoiseRaw = 0;
    public static boolean desktopMode = false;
    public static int destroyMode = 0;
    public int detectDtmf = 0;
    public int detectLanPeers = 0;
    public String deviceAddress = "";
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public int disableLocalhostQuery = 0;
    public int disableNagle = 0;
    public static int disableSameCall = 0;
    public int disableTransferRequests = 0;
    public int disableWbForPstn = 0;
    public int disableWbOnMac = 0;
    public int disableWriteToDesktop = 0;
    public int discCode = 0;
    public int discMode = 0;
    public int disconEd137RtpTimeout = 0;
    public int disconIncomingRefer = 0;
    public int disconTransfer = 0;
    public int disconUnregister = 0;
    public static int displayChat = 0;
    public boolean displayDisplayName = false;
    public boolean displaySipUsername = false;
    public int diversion = 0;
    public String dndExceptions = "";
    public int dnsCanFailover = 0;
    public int dnsLookup = 0;
    public int dnsRecordTimeout = 0;
    public int dnsResolverMode = 0;
    public int dnsThreadCount = 0;
    public int doubleSendRtp = 0;
    public String downloadBuffer = "";
    public int dropDuplicatePackets = 0;
    public int dtmfDuration = 0;
    public static int dtmfMode = 0;
    public int dtmfPayload = 0;
    public int dtmfWait = 0;
    public int earlyMedia = 0;
    public static int echoCancelMode = 0;
    public int ed137 = 0;
    public String email = "";
    public static boolean embeddedMode = false;
    public static int enable3pcc = 0;
    public boolean enableAecOnMac = false;
    public int enableAudioStreams = 0;
    public int enableAutoAccept = 0;
    public static int enableBlf = 0;
    public int enableDirectCalls = 0;
    public static int enableMediaEnc = 0;
    public int enableNoMicVoiceWarning = 0;
    public boolean enablePrack = false;
    public static int enablePresence = 0;
    public int enablePresenceSip = 0;
    public boolean enableRtcp = false;
    public int enableTransferToOtherDomains = 0;
    public int enabledCount = 0;
    public int encV2ProxyMode = 0;
    public int encV2TMode = 0;
    public int encryptSignaling = 0;
    public String encryptedAccount = "";
    public String encryptedBackupServers = "";
    public static String encryptedGateway = "";
    public static String encryptedLicense = "";
    public static String encryptedProxies = "";
    public String encryptedRealm = "";
    public static String encryptedServers = "";
    public String encryptedStunServers = "";
    public static String encryptedUpstream = "";
    public static String encryptionKey = "";
    public static int encryptionMethod = 0;
    public int encryptionMode = 0;
    public static int encryptionSeries = 0;
    public static int endDay = 0;
    public static int endMonth = 0;
    public static int endYear = 0;
    public static boolean endpointMode = false;
    public int eventLogLevel = 0;
    public String exContactList = "";
    public String existingContacts = "";
    public int exitMethod = 0;
    public static boolean exitRequested = false;
    public String exitUrl = "";
    public int extCheckLocalIp = 0;
    public static long extClockDiff = 0L;
    public static String externApiData = "";
    public static int externApiDir = 0;
    public static String externApiEvent = "";
    public static String externApiFilter = "";
    public static int externApiLine = 0;
    public static String externApiUrl = "";
    public static int extraHeaders = 0;
    public static int extraLicense = 0;
    public String extraRegisterAccounts = "";
    public boolean fastEncrypt = false;
    public static String fastEncryptKey = "";
    public byte[] fastEncryptKeyData = null;
    public static int fastExit = 0;
    public boolean fastPolling = false;
    public String favLocalIp = "";
    public int favorizeContactAddr = 0;
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static int fcmSent = 0;
    /** The last registration the push gateway took (its form line); "" while push is off. */
    String pushRegistration = "";
    public static int featureLevel = 0;
    public String ffmpegCameraCmd = "";
    public Object ffmpegCheckLock = new Object();
    public String ffmpegExeName = "";
    public boolean ffmpegForceKill = false;
    public static boolean ffmpegPrecheckDisabled = false;
    public boolean ffmpegPrecheckForced = false;
    public Process ffmpegProcess = null;
    public boolean ffmpegQuitSent = false;
    public String ffmpegScreenCmd = "";
    public int ffmpegSetting = 0;
    public int ffmpegState = 0;
    public BufferedReader ffmpegStderr = null;
    public BufferedReader ffmpegStdout = null;
    public String ffplayExeName = "";
    public boolean ffplayForceKill = false;
    public String ffplayPlayCmd = "";
    public String ffplayPreviewCmd = "";
    public String ffplayStreamCmd = "";
    public static String fileTransferFtp = "";
    public static String fileTransferUrl = "";
    public static String fileTransferWeb = "";
    public AsyncTaskThread fileWriteTask = null;
    public String fineTuneHistory = "";
    public long firstConnectTime = 0L;
    public int fixTheContactPort = 0;
    public static String fixedCallto = "";
    public static String fixedPassword = "";
    public static String fixedServer = "";
    public static String fixedUsername = "";
    public String fmtpExtra = "";
    public String fmtpLevel = "";
    public String fmtpPixelFormat = "";
    public String fmtpProfile = "";
    public int focusAudio = 0;
    public boolean forceFlag = false;
    public int forceGc = 0;
    public static boolean forceIce = false;
    public boolean forceOff = false;
    public boolean forcePushSettings = false;
    public int forceReregister = 0;
    public int forceSingleAudioStream = 0;
    public static boolean forceStun = false;
    public static boolean forceTls = false;
    public int forceVad = 0;
    public int forceWifi = 0;
    public static String forcedServer = "";
    public static boolean fromExe = false;
    public String ftpAddr = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int ftpLogLevel = 0;
    public static boolean fullStopRequested = false;
    public int g7221Bitrate = 0;
    public int g7221Payload = 0;
    public int g7221UwbBitrate = 0;
    public int g7221UwbPayload = 0;
    public int g729Id = 0;
    public static String gatewayAddr = "";
    public static String gatewayDomain = "";
    public int geolocation = 0;
    public int getSockLocalIp = 0;
    public String googleLocalAddress = "";
    public static boolean guiEnabled = true;
    public int h263Payload = 0;
    public int h264Payload = 0;
    public int h264Profile = 0;
    public int h265Payload = 0;
    public boolean handleAppletStop = false;
    public static int handleExceptions = 0;
    public static int handleFeKey = 0;
    public int handleSipAlg = 0;
    public int hardwareMedia = 0;
    public boolean hasAudio = false;
    public int hasCall = 0;
    public boolean hasConference = false;
    public boolean hasConnect = false;
    public boolean hasHold = false;
    public boolean hasLogo = false;
    public boolean hasMute = false;
    public boolean hasRedial = false;
    public boolean hasSubscriber = false;
    public int hasVolume = 0;
    public static boolean headlessMode = false;
    public static boolean hiddenMode = false;
    public boolean hideAccount = false;
    public int hideAutoCalls = 0;
    public static boolean hideServer = false;
    public boolean hideUsernamePwdInput = false;
    public int holdExplicit = 0;
    public int holdOnTransfer = 0;
    public int holdType = 0;
    public int honorAirplane = 0;
    public int honorDataSaver = 0;
    public int honorDnd = 0;
    public String httpAddr = "";
    public int httpContentLength = 0;
    public int httpMode = 0;
    public String httpProxyAddress = "";
    public int httpProxyPort = 0;
    public int httpRecStreaming = 0;
    public static String httpServerAddress = "";
    public long httpSessionTimeout = 0L;
    public int httpUploadMode = 0;
    public int iconLevel = 2;
    public long idleSeconds = 0L;
    public int idleStatus = 0;
    public long idleTimeout = 0L;
    public int ignorePrevHoldState = 0;
    public int ilbcPayload = 0;
    public static int ims3gpp = 0;
    public static int ims3gppAuthUname = 0;
    public static int ims3gppMinPhoneLen = 0;
    public static int ims3gppPhoneNum = 0;
    public static int ims3gppSms = 0;
    public static int ims3gppSmsMultipart = 0;
    public static String ims3gppSmsc = "";
    public static int ims3gppUssd = 0;
    public int incCodecFrameCount = 0;
    public int incCodecFrameCountHttp = 0;
    public int incRtpPort = 0;
    public int incomingCallAlert = 0;
    public int incomingCallPopup = 0;
    public boolean increasePriority = false;
    public int inet = 0;
    public boolean inetCheckWake = false;
    public String infoContentType = "";
    public int initCounter = 0;
    public int initErrorState = 0;
    public boolean initFinished = false;
    public static PhoneCore instance = null;
    public static int instanceCount = 0;
    public boolean invRecordRoute = false;
    public int inverseTransfer = 0;
    public long invisibleSince = 0L;
    public boolean ipv4Detected = false;
    public boolean ipv4Enabled = false;
    public boolean ipv6Detected = false;
    public boolean ipv6Enabled = false;
    public static boolean ipv6Supported = false;
    public boolean ipvDualStack = false;
    public int ipvState = 0;
    public static boolean isAndroid = false;
    public static boolean isDesktop = false;
    public static boolean isEmbedded = false;
    public static boolean isEmbeddedMode = false;
    public static boolean isHeadless = false;
    public static boolean isMobile = false;
    public static boolean isMobileMode = false;
    public static boolean isQuietMode = false;
    public static boolean isSdk = false;
    public static boolean isServerMode = false;
    public static boolean isService = false;
    public static boolean isUnixService = false;
    public static boolean isWeb = false;
    public int jHour = 0;
    public int jMin = 0;
    public String jTime = "";
    public static int jitterBufferSize = 0;
    public int jitterSize = 0;
    public int jsAsyncSend = 0;
    public String jsCallbackName = "";
    public int jsEvents = 0;
    public long keepAliveInterval = 28000L;
    public static int keepAliveMode = 0;
    public int keepAliveType = 0;
    public boolean keepConnection = false;
    public int keepDeviceAwakeInCall = 0;
    public boolean keepFieldServer = false;
    public int keepOldCustomValues = 0;
    public Process keepProcess = null;
    public int keepRecFiles = 0;
    public int keepVideoSdpOnHold = 0;
    public String keyStorePassword = "";
    public String keyStoreType = "";
    public static String knownDomain = "";
    public static String knownIp = "";
    public static String knownServer = "";
    public static int labelMode = 0;
    public static String labelText = "";
    public static String languageCode = "";
    public static int languageId = 0;
    public String lastAAnswer = "";
    public String lastAHost = "";
    public int lastBoundPort = 0;
    public int lastCallEnd = 0;
    public int lastChatTick = 0;
    public int lastCodecUsed = 0;
    public int lastEpVoiceRecording = 0;
    public static int lastHasFcm = 0;
    public long lastInetOkTime = 0L;
    public long lastNetworkErrorTime = 0L;
    public String lastOpcode = "";
    public long lastPacketTime = 0L;
    public String lastPresence = "";
    public long lastReceiveTime = 0L;
    public String lastRecordFile = "";
    public long lastRegisterTime = 0L;
    public String lastSrvAnswer = "";
    public String lastSrvHost = "";
    public long lastStackRestart = 0L;
    public int lastUserActivity = 0;
    public long lastWarningMillis = 0L;
    public String levelOverride = "";
    public String licenseContact = "";
    public String licenseDescription = "";
    public static String licenseId = "";
    public String licenseInfo = "";
    public static int licenseLevel = 0;
    public int licenseState = 0;
    public String licenseText = "";
    public String licenseWarningText = "";
    public String licensedTo = "";
    public int lineCount = 0;
    public String lineSeparator = "";
    public boolean listenOnIpv6 = false;
    public int loadContacts = 0;
    public int localAddrFromSock = 0;
    public int localAddressLookupCount = 0;
    public String localIp = "";
    public int localPort = 0;
    public String localProfile = "";
    public String localSdpIp = "";
    public int localSdpPort = 0;
    public static Locale locale = Locale.ENGLISH;
    public static int logFrameLevel = 0;
    public String logPath = "";
    public int logPolling = 0;
    public static int logQueueSize = 0;
    public static int logToConsole = 0;
    public static int logView = 0;
    public int logWindowMode = 0;
    public static boolean logcat = false;
    public SipHandler mainLogic = null;
    public int mainLogicWaitMultiplier = 0;
    public int mainTimer = 0;
    public long maxCallDuration = 0L;
    public static int maxCalls = 0;
    public int maxForwards = 0;
    public int maxHeight = 0;
    public int maxJitterPackets = 0;
    public static int maxLines = 0;
    public int maxLinesEx = 0;
    public static int maxLogLevel = 0;
    public long maxLogSize = 0L;
    public int maxMaxSipMessageSize = 0;
    public int maxSigStreams = 0;
    public int maxSimCalls = 0;
    public int maxSipMessageSize = 0;
    public int maxVoiceRecDiff = 0;
    public int maxWidth = 0;
    public String md5Auth = "";
    public static String mediaCharset = "";
    public String mediaEncExt = "";
    public int mediaEncryption = 0;
    public int mediaEncryptionOriginal = 0;
    public int mediaMode = 0;
    public int mediaOpenRst = 0;
    public long mediaOpenTimeout = 0L;
    public MediaSettings mediaSettings = null;
    public long mediaTimeout = 0L;
    public long mediaTimeoutNotify = 0L;
    public int mediaTos = 0;
    public Mediaench mediaench = null;
    public static int mediaenchMode = 0;
    public int mediaenchWaitMs = 0;
    public int memoryDownload = 0;
    public static int minLevel = 0;
    public static int minLogLevel = 0;
    public String missingContacts = "";
    public int mpeg4Payload = 0;
    public boolean multilineGui = false;
    public int multipleRtp = 0;
    public int multipleSigStreams = 0;
    public int musicOnHold = 0;
    public String musicOnHoldFile = "";
    public boolean mustConnect = false;
    public int muteOnHold = 0;
    public static int naMode = 0;
    public boolean natCheckFailed = false;
    public long natCheckStart = 0L;
    public int natCheckState = 0;
    public NatCheck natCheckThread = null;
    public static int natDetectMode = 0;
    public static int natFlag = 0;
    public int natLocalPort = 0;
    public int natMatch = 0;
    public static int natMode = 0;
    public int natOpenPacketType = 0;
    public int natOpenPackets = 0;
    public int natOpenPacketsAlways = 0;
    public String natServer = "";
    public static int nativeCallIntegration = 0;
    public boolean needUnregister = false;
    public int networkChangeState = 0;
    public int networkChecks = 0;
    public String networkChecksDomain = "";
    public static int networkMode = 0;
    public int networkSpeed = 0;
    public int networkUnreachable = 0;
    public int newDialogForRefer = 0;
    public String nextCallId = "";
    public String noAnswerForward = "";
    public boolean noDirectFirst = false;
    public int noStopRing = 0;
    public static int noiseSuppressionMode = 0;
    public static int normalizeNumber = 0;
    public int notificationEventThread = 0;
    public int notificationEvents = 0;
    public int notificationEventsDefault = 0;
    public int notificationsSingleton = 0;
    public static int notifyChatId = 0;
    public String numberRewriteRules = "";
    public String numberRewriteRulesAdv = "";
    public static int offlineChat = 0;
    public static String offlineChatText = "";
    public String oldFcmAccounts = "";
    public static int operationMode = 0;
    public int optimizeCodecOnConf = 0;
    public int optionsAnswer = 0;
    public int opusAnyRate = 0;
    public int opusAutoBiw = 0;
    public int opusAutoMode = 0;
    public int opusBandwidth = 0;
    public int opusBitrate = -1;
    public int opusChannels = 0;
    public int opusComplexity = -1;
    public int opusDtx = -1;
    public String opusExt = "";
    public int opusFec = -1;
    public boolean opusOnMac32bit = false;
    public int opusPacketLoss = -1;
    public int opusPayload = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    public int opusSampleRate = -1;
    public int opusSwbPayload = 0;
    public int opusUwbPayload = 0;
    public int opusVbr = -1;
    public int opusWbPayload = 0;
    public long ownerThreadId = 0L;
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public String pAssertedIdentity = "";
    public String pReferredIdentity = "";
    public static String packageName = "";
    public int packetTimeoutCount = 0;
    public boolean paramsChanged = false;
    public static String passPhrase = "";
    public String password = "";
    public int passwordEncoding = 0;
    public String passwordHash = "";
    public String passwordSet = "";
    public int pastMaxCallCount = 0;
    public String pathSeparator = "";
    public int pcmaEncMode = 0;
    public String pendingFileWrites = "";
    public String pendingHostLookups = "";
    public String pendingUploads = "";
    public int permissiveSrtpDecode = 0;
    public static int phoneProfile = 0;
    public String pixelFormatOverride = "";
    public static String platform = "";
    public int playAlwaysOnTop = 0;
    public int playDisc = 0;
    public int playDtmfSound = 0;
    public int playHeight = 0;
    public int playLeft = 0;
    public Process playProcess = null;
    public boolean playQuitSent = false;
    public int playRing = 0;
    public int playSideAec = 0;
    public boolean playStarted = false;
    public int playState = 0;
    public BufferedReader playStderr = null;
    public BufferedReader playStdout = null;
    public String playTitle = "";
    public int playTop = 0;
    public int playWidth = 0;
    public String playWindow = "";
    public int playbackStreamFormat = 0;
    public boolean plc = false;
    public boolean plcOn = false;
    public int plcRaw = 0;
    public boolean plcSaved = false;
    public static int portKnock = 0;
    public static int portKnockListen = 0;
    public static int portKnockSend = 0;
    public static int portKnockState = 0;
    public PortKnocker portKnocker = null;
    public static int ppPhone = 0;
    public static String preconfigServerAddress = "";
    public String prefCodec = "";
    public String prefVCodec = "";
    public int preferIpv = 0;
    public boolean preferUserSettings = false;
    public int preferredPort = 0;
    public int preinitWinAudio = 0;
    public long presenceExpire = 0L;
    public static int presenceMode = 0;
    public String presenceUserList = "";
    public String presetCallto = "";
    public static int prevConfigVersion = 0;
    public int prevD = 0;
    public int prevE = 0;
    public int previewAlwaysOnTop = 0;
    public Object previewHandle = null;
    public int previewHeight = 0;
    public int previewLeft = 0;
    public Process previewProcess = null;
    public boolean previewQuitSent = false;
    public boolean previewStarted = false;
    public int previewState = 0;
    public BufferedReader previewStderr = null;
    public BufferedReader previewStdout = null;
    public int previewStreamPort = 0;
    public String previewTitle = "";
    public int previewTop = 0;
    public int previewWidth = 0;
    public String previewWindow = "";
    public int previousIdleStatus = 0;
    public String privacy = "";
    public int processMutedRtp = 0;
    public static String productName = "";
    public String profileLevelId = "";
    public String profileOverride = "";
    public static String profilePicDownloadUrl = "";
    public static String profilePicFtp = "";
    public String profileStatusText = "";
    public static int protocolCode = 0;
    public static int protocolLevel = 0;
    public static boolean provisionDisabled = false;
    public int provisionMode = 0;
    public String provisionResult = "";
    public int provisionState = 0;
    public int proximitySensor = 0;
    public Proxy proxy = null;
    public static String proxyAddress = "";
    public String proxyAuthHeader = "";
    public boolean proxyDetected = false;
    public String proxyPassword = "";
    public static int proxyPort = 0;
    public String proxySettings = "";
    public String proxyUser = "";
    public String proxyUsername = "";
    public int proxyWaitLevel = 0;
    public int ptime = 0;
    public int pttId = 0;
    public String publicIp = "";
    public String publicIpAlt = "";
    public int publicPort = 0;
    public int publicPortAlt = 0;
    public boolean pushConfigured = false;
    public static boolean pushLocked = false;
    public static int pushNotificationsDefault = 0;
    public static int pushState = 0;
    public String pushStatusText = "";
    public int pushType = 0;
    public int pwdEncrypted = 0;
    public static int qualityLevel = 0;
    public QuariVia quarivia = null;
    public static String quariviaForVideoUrl = "";
    public int quariviaToJsMode = 0;
    public boolean quietErrors = false;
    public boolean randomInetCheckDelay = false;
    public String realm = "";
    public int realtimePlayback = 0;
    public static boolean rebootSuggested = false;
    public int recAudioBuffers = 0;
    public int recAudioMode = 0;
    public static int reconnectAttempts = 0;
    public int reconnectCause = 0;
    public int reconnectOnNoKeepAlive = 0;
    public int recordUploadMode = 0;
    public Endpoint recordingEndpoint = null;
    public static int recordingMode = 0;
    public int refreshMixers = 0;
    public long registerInterval = 0L;
    public static int registerMode = 0;
    public int registerState = 0;
    public int registerStatus = 0;
    public boolean registered = false;
    public boolean registering = false;
    public int rejectAction = 0;
    public int rejectCallTo = 0;
    public int rejectCallsFromUnknown = 0;
    public boolean rejectOnBusy = false;
    public int rejectOnPhoneBusy = 0;
    public String rejectText = "";
    public boolean releaseAfterWidebandCheck = false;
    public boolean reloadSettings = false;
    public String remoteDeviceId = "";
    public String remoteDisplayName = "";
    public static int remoteHttpPort = 0;
    public String remotePartyId = "";
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public int remoteTcpTunnelingPort = 0;
    public static int remoteTunnelTlsPort = 0;
    public int reopenWithDifferentSampleRate = 0;
    public int replaceType = 0;
    public boolean reregisterOnReconnect = false;
    public static boolean resetCountersEnabled = false;
    public boolean resetReconnectDelay = false;
    public int resetSettingsOnConfigChange = 0;
    public int resetSettingsOnVersionChange = 0;
    public String resolvedHosts = "";
    public boolean restrictedMode = false;
    public static int retryLimit = 0;
    public int ringCode = 0;
    public int ringInCall = 0;
    public long ringTimeout = 0L;
    public String ringtone = "";
    public boolean ringtoneDisabled = false;
    public static int ringtoneMode = 0;
    public String ringtoneOut = "";
    public int rrOrder = 0;
    public byte[] rtpExtraHeader = null;
    public int rtpExtraHeaderNotify = 0;
    public int rtpExtraHeaderProfile = 0;
    public long rtpKeepAliveInterval = 0L;
    public long rtpKeepAliveMultiplier = 0L;
    public int rtpPort = 0;
    public int rtpStat = 0;
    public static int rtpStun = 0;
    public static int runService = 0;
    public String runningDnsLookups = "";
    public int saveDnsResults = 0;
    public static int savedTransport = 0;
    public static int scheduledWakeup = 0;
    public static int scheduledWakeupStarted = 0;
    public static int sdkVersion = 0;
    public static String sdpSessionName = "";
    public int searchForLocalAddress = 0;
    public int secondaryStatus = 0;
    public String secondaryUploadUrl = "";
    public static int secureMode = 0;
    public int sendBlockNotifications = 0;
    public static int sendChatIsComposing = 0;
    public int sendEarlyAck = 0;
    public int sendEarlyDtmf = 0;
    public int sendHighLoadNotifications = 0;
    public boolean sendMac = false;
    public int sendMediaDir = 0;
    public int sendMediaFrom = 0;
    public int sendMediaInConf = 0;
    public int sendMediaInTo = 0;
    public int sendMediaLine = 0;
    public int sendMediaMType = 0;
    public int sendMediaMarks = 0;
    public int sendMediaMode = 0;
    public int sendMediaOutTo = 0;
    public int sendMediaSeq = 0;
    public String sendMediaToIp = "";
    public int sendMediaType = 0;
    public int sendRegisterNotifications = 0;
    public boolean sendRegistrationEvent = false;
    public int sendReinviteOnNoAudio = 0;
    public int sendRtpOnDisabled = 0;
    public int sendRtpOnFailed = 0;
    public boolean sendRtpOnMuted = false;
    public int sendSessionId = 0;
    public static int sendSessionProgress = 0;
    public String sendSipLine = "";
    public int sendState = 0;
    public static int sendToMode = 0;
    public int separateAudioPlayerForEp = 0;
    public static int separateChatDialog = 0;
    public static String serverAddress = "";
    public static boolean serverAddressChanged = false;
    public static String serverAddressHint = "";
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public String serverDomain = "";
    public String serverKey = "";
    public static int serverLevel = 0;
    public static String serverList = "";
    public int serverMode = 0;
    public static String serverSalt = "";
    public static String serviceClassName = "";
    public static boolean serviceEndpointMode = false;
    public static boolean serviceMode = false;
    public int setFinalCodec = 0;
    public int setInstanceId = 0;
    public int setQos = 0;
    public int setRInstance = 0;
    public int setRoutePath = 0;
    public int setServerFromTarget = 0;
    public QuariVia settings = null;
    public boolean settingsCleared = false;
    public static String settingsDate = "";
    public String shortUserDirectory = "";
    public boolean showButton1 = false;
    public boolean showButton18 = true;
    public boolean showButton19 = true;
    public boolean showButton23 = false;
    public boolean showButton25 = false;
    public boolean showLogo = false;
    public static int showServerInput = 0;
    public boolean showToasts = false;
    public static boolean showTraceArea = false;
    public static int shutdownHook = 0;
    public boolean shuttingDown = false;
    public int sigTos = 0;
    public int signalingPort = 0;
    public int silenceSuppress = 0;
    public int silenceSuppressFast = 0;
    public int silenceSuppressForce = 0;
    public int silenceSuppression = 0;
    public boolean silent = false;
    public static boolean silentMode = false;
    public static boolean simpleMode = false;
    public int singleAudioStream = 0;
    public int singleInstance = 0;
    public static String sipCharset = "";
    public String sipDomain = "";
    public boolean sipEnabled = false;
    public SipHandler sipHandler = null;
    public int sipMode = 0;
    public int sipMsgNotifications = 0;
    public static String sipProto = "";
    public String sipUui = "";
    public int siprecSrc = 0;
    public int siprecSrcStart = 0;
    public int siprecSrs = 0;
    public int siprecSrsHide = 0;
    public String siprecSrsUri = "";
    public boolean skipAudioDevFail = false;
    public boolean skipResolver = false;
    public static boolean skipUrlParams = false;
    public int slotFId = 0;
    public int slotQId = 0;
    public int slotZ = 0;
    public int speakerMode = 0;
    public int speakerphoneOutput = 0;
    public int speakerphonePlayer = 0;
    public int speexPayload = 0;
    public int speexUwbPayload = 0;
    public int speexWbPayload = 0;
    public String sprop = "";
    public String srtpSuite = "";
    public int srvAllWeight = 0;
    public int srvLookupCount = 0;
    public int srvLookupDone = 0;
    public static String ssidCode = "";
    public static int ssidMatched = 0;
    public static String ssidVal = "";
    public javax.net.ssl.SSLContext sslContext = null;
    public static int stabilityMode = 0;
    public long stackRestarts = 0L;
    public static int startDay = 0;
    public static int startMonth = 0;
    public boolean startRecordingFirst = false;
    public int startSipStack = 0;
    public int startTime = 0;
    public static int startYear = 0;
    public static int startupDelay = 0;
    public int statJitterAll = 0;
    public int statJitterStart = 0;
    public int stats = 0;
    public int stats2 = 0;
    public boolean stereo = false;
    public boolean stereoMode = false;
    public static boolean stopReason = false;
    public int stopRingBeforePlay = 0;
    public boolean stopping = false;
    public String storageDir = "";
    public Process streamProcess = null;
    public boolean streamQuitSent = false;
    public int streamSoundIsRtp = 0;
    public boolean streamStarted = false;
    public int streamState = 0;
    public BufferedReader streamStderr = null;
    public BufferedReader streamStdout = null;
    public String streamTitle = "";
    public String streamWindow = "";
    public static int streamingAllowed = 0;
    public int strictAudioCheck = 0;
    public boolean strictIp = false;
    public int strictSrtp = 0;
    public int strictSsrc = 0;
    public boolean stunEnabled = false;
    public int stunIsNotOkCount = 0;
    public int stunIsNotOkCount2 = 0;
    public int stunIsNotOkCount3 = 0;
    public static int stunPort1 = 0;
    public static int stunPort2 = 0;
    public String stunPublicIp = "";
    public int stunPublicPort = 0;
    public static String stunServer = "";
    public static String stunServer1 = "";
    public static String stunServer2 = "";
    public int subsAccepted = 0;
    public int subsCount = 0;
    public int subsErrors = 0;
    public int subsExpired = 0;
    public int subsFailCount = 0;
    public int subsIndex = 0;
    public String subsLastCallId = "";
    public String subsLastTag = "";
    public String subsLastTarget = "";
    public int subsPending = 0;
    public int subsReceived = 0;
    public int subsRefreshed = 0;
    public int subsRejected = 0;
    public int subsRetries = 0;
    public int subsSent = 0;
    public int subsState = 0;
    public int subsTimeouts = 0;
    public int subscribeForTransfer = 0;
    public Subscriber subscriber = null;
    public String supportList = "";
    public int syncIncomingSignaling = 0;
    public int syncVoiceRec = 0;
    public int systemBeepType = 0;
    public static int systemExit = 0;
    public static boolean systemOut = false;
    public static String systemUsername = "";
    public int targetCanBeRawAddress = 0;
    public int tcpNoDelay = 0;
    public String techPrefix = "";
    public int testPlayback = 0;
    public int testVideo = 0;
    public String testVideoFile = "";
    public static int textMessaging = -1;
    public static String thirdServer = "";
    public int tickInterval = 0;
    public int tickSetting = 0;
    public int timecodeMonth = 0;
    public long timecodeValidUntil = 0L;
    public int timecodeYear = 0;
    public long timer1 = 0L;
    public long timer2 = 0L;
    public long timer3 = 0L;
    public String tlsClientCertFile = "";
    public String tlsClientCertPass = "";
    public String tlsClientCertType = "";
    public String tlsContext = "";
    public int tlsFailureScore = 0;
    public int tlsPolicy = 0;
    public int tlsPort = 0;
    public String tlsProtocol = "";
    public int tlsValidation = 0;
    public String tlsVersion = "";
    public int tonePlayerMode = 0;
    public boolean tosTest = false;
    public int traceButtonLevel = 0;
    public int trafficClass = 0;
    public int transferDelay = 0;
    public int transferType = 0;
    public int transferWithReplace = 0;
    public int translateMode = 0;
    public static int transport = 0;
    public static int transportMode = 0;
    public int transportSetting = 0;
    public static boolean trialMode = false;
    public String tunnelAddress = "";
    public static int tunnelPort = 0;
    public static String tunnelServerAddress = "";
    public int udpConnect = 0;
    public int udpPacketLoss1 = 0;
    public int udpPacketLoss2 = 0;
    public int udpReadTimeout = 0;
    public int uiLevel = 0;
    public static int unavailable = 0;
    public int unbindBeforeReregister = 0;
    public int unholdOnTransfer = 0;
    public boolean unlockPhone = false;
    public int unregExtraAccounts = 0;
    public long uploadActivityTime = 0L;
    public static int uploadCounter = 0;
    public int uploadFallbackLevel = 0;
    public String uploadHost = "";
    public int uploadLogLevel = 0;
    public int uploadRetry = 0;
    public long uploadStartTime = 0L;
    public String uploadUrl = "";
    public static int upnpNat = 0;
    public String upperList = "";
    public static String upperProxy = "";
    public String upperServer = "";
    public String upperServerAddress = "";
    public static String upperServerDomain = "";
    public static String upperServerIp = "";
    public static int upperServerTransport = 0;
    public static int uqMode = 0;
    public boolean useAudioDevicePlayback = false;
    public boolean useAudioDeviceRecord = false;
    public static int useCommDevice = 0;
    public static boolean useEncryption = false;
    public int useG7221 = 0;
    public int useG7221Uwb = 0;
    public int useG729 = 0;
    public int useGsm = 0;
    public int useH261 = 0;
    public int useH263 = 0;
    public int useH264 = 0;
    public int useH265 = 0;
    public int useHttpProxy = 0;
    public int useIlbc = 0;
    public int useLastRecvFrameCount = 0;
    public static int useLoggerThread = 0;
    public static boolean useLookAndFeel = false;
    public int useMpeg1 = 0;
    public int useMpeg2 = 0;
    public int useMpeg4 = 0;
    public int useNativeAudio = 0;
    public int useNativeAudioTurnedOffAt = 0;
    public int useOpusNb = 0;
    public int useOpusSwb = 0;
    public int useOpusUwb = 0;
    public int useOpusWb = 0;
    public int usePcma = 0;
    public int usePcmu = 0;
    public static boolean useProxy = false;
    public boolean useRandomPort = false;
    public int useRoutingApi = 0;
    public int useRport = 0;
    public int useServerDomainForRefer = 0;
    public int useSpeex = 0;
    public int useSpeexUwb = 0;
    public int useSpeexWb = 0;
    public static int useStun = 0;
    public int useTheora = 0;
    public static boolean useTunnel = false;
    public static int useTunneling = 0;
    public int useVp8 = 0;
    public int useVp9 = 0;
    public static String userAgent = "";
    public int userDirType = 0;
    public String userDirectory = "";
    public String userPath = "";
    public int userRejectDiscCode = 0;
    public String vCodec = "";
    public int vadByLine = 0;
    public int vadMode = 0;
    public int vadStat = 0;
    public long vadStatInterval = 0L;
    public static String vendorHash = "";
    public static String vendorName = "";
    public static String vendorWebsite = "";
    public static boolean verboseLog = false;
    public int vibrate = 0;
    public int vibrateOnCall = 0;
    public boolean videoActive = false;
    public String videoAddParam1 = "";
    public String videoAddParam2 = "";
    public String videoAddParam3 = "";
    public int videoAlwaysOnTop = 0;
    public int videoAutoAccept = 0;
    public int videoAutoSend = 0;
    public int videoAutoSendOnRec = 0;
    public int videoBitrate = 0;
    public int videoBorder = 0;
    public int videoCaching = 0;
    public static int videoCheckMode = 0;
    public String videoCodecParams = "";
    public int videoCodecUse = 0;
    public String videoDevice = "";
    public AsyncTaskThread videoDeviceTask = null;
    public int videoDownload = 0;
    public String videoDownloadLin = "";
    public int videoDownloadMode = 0;
    public String videoDownloadOsx = "";
    public String videoDownloadWin = "";
    public Endpoint videoEndpoint = null;
    public int videoEpPort = 0;
    public int videoExitMethod = 0;
    public String videoExitUrl = "";
    public String videoExtraParams = "";
    public String videoFakeInput = "";
    public String videoFfConfig = "";
    public int videoFps = 0;
    public int videoHeight = 0;
    public int videoHoldOnStop = 0;
    public String videoHtmlPageMode = "";
    public String videoHtmlPageName = "";
    public String videoHtmlPageNameRec = "";
    public String videoIp = "";
    public int videoJitter = 0;
    public int videoLaunchType = 0;
    public int videoLeft = 0;
    public String videoLevel = "";
    public int videoLiveCache = 0;
    public int videoLogLevel = 0;
    public String videoMlibDirPlay = "";
    public String videoMlibDirRec = "";
    public static int videoMode = 0;
    public String videoMrl = "";
    public String videoMuxer = "";
    public int videoNetworkCache = 0;
    public String videoPacketizationMode = "";
    public String videoParam1 = "";
    public String videoParam2 = "";
    public String videoParam3 = "";
    public String videoParam4 = "";
    public String videoParam5 = "";
    public String videoParam6 = "";
    public String videoParam7 = "";
    public String videoParam8 = "";
    public String videoParam9 = "";
    public int videoPayloadRewrite = 0;
    public int videoPayloadRewriteRtp = 0;
    public String videoPixelFmt = "";
    public int videoPlatform = 0;
    public String videoPlayCodec = "";
    public String videoPlayerAddParam1 = "";
    public String videoPlayerAddParam2 = "";
    public String videoPlayerAddParam3 = "";
    public String videoPlayerIp = "";
    public int videoPlayerLaunchMode = 0;
    public String videoPlayerMrl = "";
    public String videoPlayerParam1 = "";
    public String videoPlayerParam2 = "";
    public String videoPlayerParam3 = "";
    public String videoPlayerParam4 = "";
    public String videoPlayerParam5 = "";
    public String videoPlayerParam6 = "";
    public String videoPlayerParam7 = "";
    public String videoPlayerParam8 = "";
    public String videoPlayerParam9 = "";
    public String videoPlayerPath = "";
    public int videoPlayerPort = 0;
    public int videoPort = 0;
    public int videoPortFfmpegSendTo = 0;
    public int videoPortFfplayListen = 0;
    public int videoPortSetting = 0;
    public int videoPreview = 0;
    public int videoPreviewAlwaysOnTop = 0;
    public int videoPreviewHeight = 0;
    public int videoPreviewLeft = 0;
    public int videoPreviewTop = 0;
    public int videoPreviewWidth = 0;
    public String videoProfile = "";
    public int videoQuality = 0;
    public String videoRecAddParam1 = "";
    public String videoRecAddParam2 = "";
    public String videoRecAddParam3 = "";
    public String videoRecCodec = "";
    public String videoRecIp = "";
    public String videoRecMrl = "";
    public String videoRecParam1 = "";
    public String videoRecParam2 = "";
    public String videoRecParam3 = "";
    public String videoRecParam4 = "";
    public String videoRecParam5 = "";
    public String videoRecParam6 = "";
    public String videoRecParam7 = "";
    public String videoRecParam8 = "";
    public String videoRecParam9 = "";
    public int videoRecPort = 0;
    public String videoRecordParams = "";
    public int videoRecorderLaunchMode = 0;
    public String videoRecorderPath = "";
    public int videoRelay = 0;
    public int videoRelayOpenNat = 0;
    public int videoRtpRewrite = 0;
    public String videoScreenAddParam1 = "";
    public String videoScreenAddParam2 = "";
    public String videoScreenAddParam3 = "";
    public String videoScreenIp = "";
    public String videoScreenMrl = "";
    public String videoScreenParam1 = "";
    public String videoScreenParam2 = "";
    public String videoScreenParam3 = "";
    public String videoScreenParam4 = "";
    public String videoScreenParam5 = "";
    public String videoScreenParam6 = "";
    public String videoScreenParam7 = "";
    public String videoScreenParam8 = "";
    public String videoScreenParam9 = "";
    public int videoScreenPort = 0;
    public String videoSdpFile = "";
    public String videoSdpFileName = "";
    public String videoSdpFilePath = "";
    public int videoSendSdp = 0;
    public int videoSeparateJvm = 0;
    public String videoSessionId = "";
    public int videoSource = 0;
    public int videoStartPlay = 0;
    public int videoState = 0;
    public int videoStopOnStop = 0;
    public int videoSuppressLocalRtp = 0;
    public String videoTargetAddress = "";
    public int videoTargetPort = 0;
    public int videoTestMode = 0;
    public int videoTestPlay = 0;
    public String videoTitleLocalDirect = "";
    public String videoTitleLocalStream = "";
    public String videoTitleRemote = "";
    public int videoTop = 0;
    public int videoVHeight = 0;
    public int videoVWidth = 0;
    public String videoVenc = "";
    public int videoWidth = 0;
    public int voiceRecFilename = 0;
    public String voiceRecFilenamePrefix = "";
    public int voiceRecFormat = 0;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public static int voiceRecordLicense = 0;
    public int voiceRecording = 0;
    public int voiceRecordingBuff = 0;
    public int voiceRecordingUploadSec = 0;
    public int voicemail = 0;
    public int voicemailFailed = 0;
    public static int voicemailMode = 0;
    public static String voicemailNumber = "";
    public int volumeControls = 1;
    public int volumeIcons = 0;
    public int vp8Payload = 0;
    public int vp9Payload = 0;
    public int waitForClose = 0;
    public int waitForMediaEnc = 0;
    public int waitForStun = 0;
    public int waitForTransferNotify = 0;
    public long waitForUnregister = 0L;
    public int wasVideoCall = 0;
    public static int waveHeaderLen = 0;
    public static boolean webMode = false;
    public static boolean webPortMode = false;
    public static String webrtcServerAddress = "";
    public String whitelist = "";
    public boolean wideRange = false;
    public static boolean wideRangeDefault = false;
    public int windowBorder = 0;
    public String workPath = "";
    public int wpapiCache = 0;
    public String wpapiConnectAddress = "";
    public int wpapiConnectPort = 0;
    public static int wpapiForceTls = 0;
    public String wpapiListenIp = "";
    public int wpapiListenPort = 0;
    public int wpapiListenPortTls = 0;
    public int wpapiUdpListenPort = 0;
    public int wrongPubRegDetected = 0;
    public String wsServerMarker = "";
    public static int xDidChange = 0;
    /**
     * Adds custom lines to a CRLF-separated list. The value may hold several lines, split at
     * CRLF/LF and at the configured lineSeparator. SIP headers (sdp false) must be
     * "Name: value", SDP fields (sdp true) "x=value"; other lines and lines already in the list
     * are skipped. The old list is kept only when keepOldCustomValues is set.
     */
    public String addCustomValue(String list, String value, boolean sdp) {
        // Without keepOldCustomValues the list is rebuilt from value alone, so setting a value
        // again replaces the earlier lines instead of adding to them.
        String result = (list == null || keepOldCustomValues < 1) ? "" : list;
        if (value == null) {
            return result;
        }
        String v = value.replace("\r\n", "\n");
        // A configured lineSeparator lets a one-line setting carry several header or SDP lines.
        if (lineSeparator != null && lineSeparator.length() > 0) {
            v = v.replace(lineSeparator, "\n");
        }
        for (String line : v.split("\n")) {
            String l = line.trim();
            if (l.length() < 1) {
                continue;
            }
            // An SDP line needs a letter, '=' and at least one more character: "a=x" passes, "a="
            // does not. A SIP header needs a colon after at least one character.
            boolean ok = sdp ? (l.length() > 2 && l.charAt(1) == '=' && Character.isLetter(l.charAt(0)))
                    : (l.indexOf(':') > 0);
            // Both sides are wrapped in CRLF so that only whole lines count as duplicates. For
            // example, "X-A: 1" is not taken as a copy of "X-A: 10".
            if (!ok || ("\r\n" + result + "\r\n").contains("\r\n" + l + "\r\n")) {
                continue;
            }
            result = result.length() > 0 ? result + "\r\n" + l : l;
        }
        return result;
    }
    // ---- addresses: lookups, failed and known addresses ----

    /** The addresses each host name resolved to, in the order of its last lookup. */
    final Map<String, String[]> hostAddresses = new HashMap<String, String[]>();
    /** Addresses that answered (a connection or a NAT check reached them). */
    final Set<String> knownAddresses = new HashSet<String>();
    /** Addresses and host names that failed, with the time of the last failure. */
    final Map<String, Long> failedAddresses = new HashMap<String, Long>();
    /** How long a failed address is passed over, ms. */
    static final long FAILED_ADDRESS_MS = 300000L;

    /** Remembers an address that answered and forgets that it failed. */
    public void addKnownAddress(String addr) {
        String a = normalizeAddress(addr, 0, false);
        if (a.length() < 1) {
            return;
        }
        // This one monitor guards knownAddresses, failedAddresses and hostAddresses, which are
        // plain collections. Every read or write of any of them must hold it.
        synchronized (knownAddresses) {
            knownAddresses.add(a);
            // An address that answers is no longer passed over, even when it failed a moment ago.
            failedAddresses.remove(a);
        }
    }
    /** Appends the port unless the address already has one. */
    public String addPort(String addr, int port) {
        if (addr == null) {
            return "";
        }
        String a = addr.trim();
        if (a.length() < 1 || hasPort(a)) {
            return a;
        }
        // A bracketed IPv6 address without a port only needs ":port" added. It already has its
        // brackets.
        if (a.startsWith("[")) {
            return a + ":" + intToStr(port);
        }
        return formatAddress(a, port);
    }
    /** 4 for an IPv4 literal, 6 for an IPv6 one (brackets and a port allowed); current for a name. */
    public int addressFamily(String addr, int current) {
        InetAddress a = literalAddress(addr);
        if (a == null) {
            return current;
        }
        return a instanceof Inet6Address ? 6 : 4;
    }
    public String addressToString(InetAddress addr) {
        if (addr == null) {
            return "";
        }
        return addr.getHostAddress();
    }
    /** The host of a socket address: its IP when resolved, else the name it was given. */
    public String addressToString(InetSocketAddress addr) {
        if (addr == null) {
            return "";
        }
        if (addr.getAddress() != null) {
            return addr.getAddress().getHostAddress();
        }
        String h = addr.getHostString();
        return h == null ? "" : h;
    }
    public boolean aecSupported() { return false; }
    // ---- text helpers ----
    // In the text family the boolean means "ignore case" when the needle is searched.

    /** Index of needle in text from the given position, optionally ignoring case; -1 if absent. */
    private static int findText(String text, String needle, int from, boolean ignoreCase) {
        if (text == null || needle == null) {
            return -1;
        }
        if (!ignoreCase) {
            return text.indexOf(needle, from);
        }
        // last is the last start position that still fits the needle. A needle longer than the
        // text makes it negative, so the loop does not run and -1 results.
        int last = text.length() - needle.length();
        // A negative from is treated as 0.
        for (int i = Math.max(from, 0); i <= last; i++) {
            if (text.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    public String afterText(String s, String marker) {
        return substringAfter(s, marker, false);
    }
    /** True when the address (or name) failed within FAILED_ADDRESS_MS; hold knownAddresses. */
    private boolean failedRecently(String a) {
        Long t = failedAddresses.get(a);
        // An address that failed at time t is skipped until t + 300000 ms, which is five minutes,
        // then tried again.
        return t != null && now() - t.longValue() < FAILED_ADDRESS_MS;
    }

    /** The host name whose lookup gave this address; "" when none did. Hold knownAddresses. */
    private String hostOfAddress(String a) {
        // This is a linear scan over every cached host. The first host whose list holds the
        // address wins when two names share an address.
        for (Map.Entry<String, String[]> e : hostAddresses.entrySet()) {
            for (String x : e.getValue()) {
                if (x.equals(a)) {
                    return e.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Another address of the same host to try when the given one (an address, or a name) failed
     * lately: the first address of the host's lookup that has not failed, one that answered before
     * first. "" when the given one has not failed or the host has no other address. A name that
     * failed and was never looked up is looked up here.
     */
    public String alternativeAddress(String host) {
        String a = normalizeAddress(host, 0, false);
        if (a.length() < 1) {
            return "";
        }
        boolean lookup;
        synchronized (knownAddresses) {
            // The lookup runs only for a name that failed lately and was never resolved. It runs
            // outside the lock because resolveHost may wait on DNS and takes the same lock itself.
            lookup = !isIpAddress(a) && failedRecently(a) && !hostAddresses.containsKey(a);
        }
        if (lookup) {
            resolveHost(a, false, true);
        }
        synchronized (knownAddresses) {
            // For an IP address, the host whose lookup produced it is searched. An address that no
            // lookup produced has no list, so the method gives "".
            String name = isIpAddress(a) ? hostOfAddress(a) : a;
            String[] list = hostAddresses.get(name);
            // With fewer than two addresses there is nothing to switch to. An address that has not
            // failed within FAILED_ADDRESS_MS needs no alternative.
            if (list == null || list.length < 2 || !failedRecently(a)) {
                return "";
            }
            // a name connects to the first address it resolves to
            String current = isIpAddress(a) ? a : list[0];
            String other = "";
            // An address that answered before wins at once. Otherwise the first address that has
            // not failed is taken, in lookup order. For example, with [A, B, C], current A, B
            // failed and C never tried, the result is C.
            for (String x : list) {
                if (x.equals(current) || failedRecently(x)) {
                    continue;
                }
                if (knownAddresses.contains(x)) {
                    return x;
                }
                if (other.length() < 1) {
                    other = x;
                }
            }
            return other;
        }
    }
    public void applyEd137Settings() {}
    public void applyEncryptionSeries() {}
    public void applyImsSettings() {}
    /** The Proxy-Authorization header line answering a Basic challenge; "" without a user. */
    public String basicAuth(String challenge, String user, String password) {
        if (user == null || user.length() < 1) {
            return "";
        }
        String token = user + ":" + (password == null ? "" : password);
        // The credentials are encoded as UTF-8 before base64, so user names outside ASCII survive.
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(strToBytes(token));
    }
    public String beforeText(String s, String marker) {
        return substringBefore(s, marker, false);
    }
    public String between(String s, String open, String close) {
        return between(s, open, close, false);
    }
    /** The text between open and close; "" when open is absent, the rest when close is absent. */
    public String between(String s, String open, String close, boolean ignoreCase) {
        if (s == null || open == null) {
            return "";
        }
        int start = findText(s, open, 0, ignoreCase);
        if (start < 0) {
            return "";
        }
        start += open.length();
        if (close == null || close.length() < 1) {
            return s.substring(start);
        }
        int end = findText(s, close, start, ignoreCase);
        if (end < 0) {
            return s.substring(start);
        }
        return s.substring(start, end);
    }
    public static String boolToStr(boolean b) {
        return b ? "true" : "false";
    }
    public static String boolToString(boolean b) {
        return boolToStr(b);
    }
    public static String boolToText(boolean b) {
        return boolToStr(b);
    }
    /** UTF-8 text of buf[off..off+len) (the range is clipped to the array). */
    public static String bytesToStr(byte[] buf, int off, int len) {
        if (buf == null) {
            return "";
        }
        // The range is clipped, not rejected. For example, a 10-byte buffer with off 8 and len 5
        // decodes bytes 8 and 9. A negative off starts at 0.
        int start = Math.max(0, Math.min(off, buf.length));
        int count = Math.max(0, Math.min(len, buf.length - start));
        return new String(buf, start, count, java.nio.charset.StandardCharsets.UTF_8);
    }
    public static String bytesToString(byte[] buf, int off, int len) {
        return bytesToStr(buf, off, len);
    }
    public static String bytesToText(byte[] buf, int off, int len) {
        return bytesToStr(buf, off, len);
    }
    /** Proxy credentials may be asked from the user: allowed by allowhttpuserinteraction, with a window to ask in. */
    public boolean canAskProxyAuth() {
        // Asking needs both the setting and a frame, and a headless JVM can show no dialog.
        return allowHttpUserInteraction && quarivia != null && !java.awt.GraphicsEnvironment.isHeadless();
    }
    /** Registered and no call under way: a kept connection is there to receive calls. */
    public boolean canMonitor() {
        SipHandler h = sipHandler;
        // registerStatus 2 is the registered state, the same value canReregister accepts.
        return h != null && h.active && registerStatus == 2 && !isActive();
    }
    /** A reconnected transport may register again: the engine runs and is registered or registering. */
    public boolean canReregister() {
        return !stopping && !shuttingDown && (registerStatus == 1 || registerStatus == 2);
    }
    public static boolean canUseTunneling() { return false; }
    /** The path with its extension replaced (or added), e.g. ("a/rec.mp3", "wav") gives "a/rec.wav". */
    public String changeExtension(String path, String ext) {
        if (path == null) {
            return "";
        }
        String e = ext == null ? "" : ext.trim();
        if (e.startsWith(".")) {
            e = e.substring(1);
        }
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // The dot must come after the last separator and not first in the name. ".profile" keeps
        // its name, and "dir.x/file" gets an extension added, giving "dir.x/file.wav" for "wav".
        String base = dot > sep + 1 ? path.substring(0, dot) : path;
        // An empty ext removes the extension: ("a/rec.mp3", "") gives "a/rec".
        return e.length() > 0 ? base + "." + e : base;
    }
    public void checkGeo(boolean a0) {}
    public void cleanCodecs() {}
    public void configureIpStack(String inet, String hasIpv4, String hasIpv6, String preferIpv, String listenOnIpv6, String bindIp, String server, String proxy) {}
    public void createDirectory(String path) {
        if (path == null || path.trim().length() < 1) {
            return;
        }
        try {
            File f = new File(path.trim());
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        } catch (Throwable e) {
        }
    }
    public int currentLevel() { return 0; }
    public static long currentTime() {
        return now();
    }
    private static String formatNow(String pattern) {
        // A new SimpleDateFormat is made for each call because the class is not thread-safe and
        // log lines come from many threads. Locale.ROOT keeps the digits ASCII.
        return new java.text.SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    /** Date and time for log texts. */
    public static String currentTimeText() {
        return formatNow("yyyy-MM-dd HH:mm:ss.SSS");
    }
    public String cutAt(String s, String delim, boolean ignoreCase) {
        return substringBefore(s, delim, ignoreCase);
    }
    // dateString, dateTimeString and timeString fill the DATE, DATETIME and TIME placeholders
    // of upload URLs and file names, so they hold no ':' or blank.
    public static String dateString() {
        return formatNow("yyyy-MM-dd");
    }
    public static String dateTimeString() {
        return formatNow("yyyy-MM-dd_HH-mm-ss");
    }
    public static String decodeBytes(byte[] buf, int off, int len) {
        return bytesToStr(buf, off, len);
    }
    public String decodeCredential(String s) {
        return decrypt(s);
    }
    public String decodeField(String s) {
        return decrypt(s);
    }
    public String decodeString(String s) {
        return decrypt(s);
    }
    public String decodeValue(String s, int kind) {
        return decrypt(s);
    }
    // ---- hidden strings: nothing is decoded ----

    /** Plain text is returned as given; an "encrypted__" value gives "". */
    public String decrypt(String s) {
        if (s == null || s.startsWith("encrypted__")) {
            return "";
        }
        return s;
    }
    public String decryptString(String s) {
        return decrypt(s);
    }
    public String defaultNumberRewriteRules() { return ""; }
    public void deleteFile(String path) {
        if (path == null || path.length() < 1) {
            return;
        }
        try {
            File f = new File(path);
            if (f.isFile()) {
                f.delete();
            }
        } catch (Throwable e) {
        }
    }
    private static String md5Hex(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] d = md.digest(strToBytes(s));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Two lowercase hex digits are written per byte, high nibble first, and a leading
                // zero is kept. For example, byte 0x0a gives "0a", so an MD5 is always 32
                // characters.
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The Authorization (or Proxy-Authorization) value answering a Digest challenge, RFC 2617 /
     * 7616 with MD5: Digest username="..", realm="..", nonce="..", uri="..", response="..",
     * algorithm=MD5[, cnonce="..", nc=00000001, qop=auth][, opaque=".."]. qop=auth is used when
     * the challenge offers it. challenge is the WWW-/Proxy-Authenticate value (a header name in
     * front is skipped); "" without a user or a nonce.
     */
    public String digestAuth(String challenge, String uri, String method, String user, String password) {
        // An empty HA1 means it is computed from the password. nc 1 is the first use of this
        // nonce.
        return digestAuth(challenge, uri, method, user, password, "", 1);
    }

    /**
     * As digestAuth, with the nonce count nc of this request, and ha1 (the MD5 of
     * user:realm:password) used in place of the password when it is given.
     */
    public String digestAuth(String challenge, String uri, String method, String user, String password, String ha1Given, int nc) {
        if (challenge == null || user == null || user.length() < 1) {
            return "";
        }
        // The scheme name is searched for without regard to case and anywhere in the text, so a
        // leading "WWW-Authenticate:" or "Proxy-Authenticate:" header name is skipped. The
        // parameters start right after the six letters of "digest".
        int ix = findText(challenge, "digest", 0, true);
        if (ix < 0) {
            return "";
        }
        Map<String, String> params = new HashMap<String, String>();
        String s = challenge.substring(ix + 6);
        int i = 0;
        while (i < s.length()) {
            // Commas and blanks between pairs are skipped, so "realm=a, nonce=b" and
            // "realm=a,nonce=b" parse alike. The loop ends once the index passes the end of the
            // text.
            while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            // A trailing token without '=' ends the parse. The parameters read up to that point
            // are kept and used.
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            // Parameter names are compared in lowercase, so "Realm" and "NONCE" are found.
            // Locale.ROOT keeps the result the same under every default locale.
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            // A quoted value may hold commas. A backslash takes the next character literally, so
            // \" gives a quote inside the value. A quote that is never closed takes the rest of
            // the text.
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    value.append(s.charAt(i));
                    i++;
                }
                // This steps over the closing quote. When the quote was missing, the index passes
                // the end and the outer loop stops.
                i++;
            } else {
                // An unquoted value, such as algorithm=MD5 or stale=false, runs up to the next
                // comma and is trimmed below.
                while (i < s.length() && s.charAt(i) != ',') {
                    value.append(s.charAt(i));
                    i++;
                }
            }
            // When a name appears twice, the last value wins.
            params.put(name, value.toString().trim());
        }
        // A challenge without a realm is answered with an empty realm, and the empty realm still
        // goes into HA1 and the header.
        String realm = params.containsKey("realm") ? params.get("realm") : "";
        String nonce = params.containsKey("nonce") ? params.get("nonce") : "";
        String opaque = params.get("opaque");
        String algorithm = params.get("algorithm");
        // The nonce is the one parameter that must be present. Without it no response can be
        // formed, and "" tells the caller to send no header.
        if (nonce.length() < 1) {
            return "";
        }
        // Any other algorithm, such as SHA-256 or MD5-sess, is still answered with plain MD5. The
        // header names algorithm=MD5, so the server can tell which one was used.
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
            log(3, "WARNING, digest algorithm " + algorithm + " not supported, answering with MD5");
        }
        boolean qopAuth = false;
        if (params.containsKey("qop")) {
            // qop may list several options, such as "auth,auth-int". Only auth is taken. A
            // challenge offering auth-int alone gets the older response without qop.
            for (String q : params.get("qop").split(",")) {
                if (q.trim().equalsIgnoreCase("auth")) {
                    qopAuth = true;
                }
            }
        }
        // A given HA1 is lowercased because the response hash is taken over its hex text, and
        // md5Hex always writes lowercase. "ABC..." and "abc..." must give the same response.
        String ha1 = ha1Given != null && ha1Given.length() > 0 ? ha1Given.toLowerCase(Locale.ROOT)
                : md5Hex(user + ":" + realm + ":" + (password == null ? "" : password));
        // nc is written as eight lowercase hex digits, and values below 1 become 1. For example,
        // nc 26 gives "0000001a". The same ncText goes into the hash and into the header.
        String ncText = String.format("%08x", Math.max(1, nc));
        String ha2 = md5Hex((method == null ? "" : method) + ":" + (uri == null ? "" : uri));
        String cnonce = "";
        String response;
        if (qopAuth) {
            // The cnonce is eight random bytes, hashed and cut to 16 hex characters. ISO-8859-1
            // turns every byte value into one character, so no byte is lost before hashing.
            byte[] r = new byte[8];
            new java.security.SecureRandom().nextBytes(r);
            cnonce = md5Hex(new String(r, java.nio.charset.StandardCharsets.ISO_8859_1)).substring(0, 16);
            // With qop the response is MD5(HA1:nonce:nc:cnonce:auth:HA2). The header below must
            // carry the same cnonce and nc, or the server's own calculation will not match.
            response = md5Hex(ha1 + ":" + nonce + ":" + ncText + ":" + cnonce + ":auth:" + ha2);
        } else {
            // Without qop the older form MD5(HA1:nonce:HA2) applies, and no cnonce or nc is sent.
            response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
        }
        StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri == null ? "" : uri)
                .append("\", response=\"").append(response)
                .append("\", algorithm=MD5");
        if (qopAuth) {
            sb.append(", cnonce=\"").append(cnonce).append("\", nc=").append(ncText).append(", qop=auth");
        }
        // opaque goes back unchanged whenever the challenge had one, even an empty one. A missing
        // opaque adds nothing.
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return sb.toString();
    }
    public void downloadTlsCert(boolean a0) {}
    /** Makes text safe for one comma-separated notification field. */
    public String escape(String s) {
        if (s == null) {
            return "";
        }
        // CRLF is replaced first, so a line break becomes one blank, not two. Commas become ';' so
        // that the field cannot split the comma-separated line.
        return s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace(',', ';');
    }
    public String escapeField(String s) {
        return escape(s);
    }
    public String extractBetween(String s, String open, String close) {
        return between(s, open, close, false);
    }
    // ---- files ----

    public boolean fileExists(String path) {
        if (path == null || path.length() < 1) {
            return false;
        }
        try {
            return new File(path).exists();
        } catch (Throwable e) {
            return false;
        }
    }
    /** The last part of a path (after the last '/' or '\'). */
    public String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        int ix = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return p.substring(ix + 1);
    }
    /** SHA-256 of the UTF-8 text as lowercase hex. */
    public String fingerprint(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(strToBytes(s == null ? "" : s));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (Throwable e) {
            // This is only used when SHA-256 is unavailable. It gives a short String.hashCode in
            // hex, not 64 characters.
            return Integer.toHexString((s == null ? "" : s).hashCode());
        }
    }
    // In the list family (firstItem, removeFirstItem, replaceSeparators) the boolean means
    // "skip empty items".

    /** The first item of a separated list (the whole text when there is no separator). */
    public String firstItem(String list, String sep, boolean skipEmpty) {
        if (list == null) {
            return "";
        }
        String rest = list;
        while (true) {
            String item = substringBefore(rest, sep, false);
            // An item is returned when it is non-empty or no separator is left. For example,
            // ",,a,b" with skipEmpty gives "a", and ",," gives the last empty item "".
            if (!skipEmpty || item.trim().length() > 0 || sep == null || sep.length() < 1 || rest.indexOf(sep) < 0) {
                return item;
            }
            // Without a separator the loop returned above, so indexOf finds one here.
            rest = rest.substring(rest.indexOf(sep) + sep.length());
        }
    }
    /** "host:port", with an IPv6 address in brackets; only the host when port < 1. */
    public String formatAddress(String host, int port) {
        if (host == null) {
            return "";
        }
        String h = host.trim();
        // Any colon marks an IPv6 address, so host must not already carry a port, or it would be
        // put in brackets with the port inside.
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        if (port < 1) {
            return h;
        }
        return h + ":" + intToStr(port);
    }
    public static String formatBool(boolean b) {
        return boolToStr(b);
    }
    public static String formatInt(int v) {
        return intToStr(v);
    }
    /** Label text for the brand label: "\n" (typed or literal) becomes an HTML line break. */
    public String formatLabel(String text) {
        if (text == null) {
            return "";
        }
        // The escaped pair "\\r\\n" is replaced before "\\n", so it becomes one break, not a stray
        // "\r" and a break.
        String t = text.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\r\n", "\n");
        // Text that is already HTML, or has no line break, is left as it is. Only multi-line plain
        // text is wrapped in <html>.
        if (t.indexOf('\n') < 0 || t.toLowerCase(Locale.ROOT).startsWith("<html>")) {
            return t;
        }
        return "<html>" + t.replace("\n", "<br>") + "</html>";
    }
    public static String formatLong(long v) {
        return longToStr(v);
    }
    public String getBaseName(String path) {
        return fileNameOf(path);
    }
    public String getBetween(String s, String open, String close, boolean ignoreCase) {
        return between(s, open, close, ignoreCase);
    }
    public int getConnectionType() { return 0; }
    public int getCpuSpeed() { return 2500; }
    public int getEncryptionMethod() { return 0; }
    public String getFileName(String path) {
        return normalizeUploadName(path);
    }
    /** The file size in bytes; -1 when it does not exist. */
    public long getFileSize(String path) {
        if (path == null || path.length() < 1) {
            return -1L;
        }
        try {
            File f = new File(path);
            return f.isFile() ? f.length() : -1L;
        } catch (Throwable e) {
            return -1L;
        }
    }
    /** The address of the first non-loopback interface that is up (IPv4 before IPv6); null when none. */
    private static InetAddress firstInterfaceAddress() {
        InetAddress v6 = null;
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list != null && list.hasMoreElements()) {
                NetworkInterface ni = list.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements();) {
                    InetAddress a = e.nextElement();
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                        continue;
                    }
                    if (a instanceof Inet4Address) {
                        // The first IPv4 address wins at once. An IPv6 address is returned only
                        // when no interface has IPv4. Link-local addresses are never chosen.
                        return a;
                    }
                    if (v6 == null) {
                        v6 = a;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return v6;
    }

    /** The localip setting when set, else the first up non-loopback interface's address, else 127.0.0.1. */
    public String getLocalIp() {
        if (localIp != null && localIp.trim().length() > 0) {
            return localIp.trim();
        }
        InetAddress a = firstInterfaceAddress();
        // Without any usable interface, loopback is returned, so callers always get an address.
        return a == null ? "127.0.0.1" : addressToString(a);
    }
    public int getNetworkQuality() { return 2; }
    public String getProfileKey() { return ""; }
    /** The system property, "" when unset or not readable. */
    public static String getSystemProperty(String key) {
        if (key == null || key.length() < 1) {
            return "";
        }
        try {
            String v = System.getProperty(key);
            return v == null ? "" : v;
        } catch (Throwable e) {
            return "";
        }
    }
    // ---- "host:port" helpers (an IPv6 address with a port is written in brackets) ----

    public boolean hasPort(String addr) {
        if (addr == null) {
            return false;
        }
        String a = addr.trim();
        int ix;
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            // A bracketed address needs ":" right after the ']' to have a port. "[::1]" alone has
            // none.
            if (close < 0 || close + 1 >= a.length() || a.charAt(close + 1) != ':') {
                return false;
            }
            ix = close + 1;
        } else {
            ix = a.indexOf(':');
            // Two or more colons without brackets are a bare IPv6 address with no port. For
            // example, "fe80::1" has no port, while "[fe80::1]:5060" has one.
            if (ix < 0 || a.indexOf(':', ix + 1) >= 0) {
                return false; // no colon, or a bare IPv6 address
            }
        }
        String p = a.substring(ix + 1);
        // Only the number of digits is checked: "0" and "99999" both count as a port.
        if (p.length() < 1 || p.length() > 5) {
            return false;
        }
        for (int i = 0; i < p.length(); i++) {
            if (!Character.isDigit(p.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    /**
     * A host name to check a TLS certificate against when only an IP address is known: the first
     * name among the configured servers (for 443 the tunnel and HTTP servers first) and the known
     * domain; else the server as configured (maybe an IP), "" when none is set.
     */
    public String hostForPort(int port) {
        String[] hosts = port == 443
                ? new String[] { tunnelServerAddress, httpServerAddress, serverAddress, proxyAddress, knownDomain }
                : new String[] { serverAddress, proxyAddress, knownDomain };
        for (String h : hosts) {
            String name = normalizeAddress(h, 0, false);
            if (isDomainName(name)) {
                return name;
            }
        }
        return normalizeAddress(serverAddress, 0, false);
    }
    /** The host of "host:port" ("[v6]:port" gives the bare IPv6 address). */
    public String hostPart(String addr) {
        if (addr == null) {
            return "";
        }
        String a = addr.trim();
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            return close < 0 ? a.substring(1) : a.substring(1, close);
        }
        if (hasPort(a)) {
            // With a port, the host is the text up to the first colon. IPv6 never gets here
            // without brackets, because hasPort is false for it.
            return a.substring(0, a.indexOf(':'));
        }
        return a;
    }
    // These print the number: inet goes back into the "inet" setting as its default and must
    // parse again; the others are only logged.
    public static String inetToString(int v) {
        return intToStr(v);
    }
    public void initHttps() {}
    public static String intText(int v) {
        return intToStr(v);
    }
    public static String intToStr(int v) {
        return Integer.toString(v);
    }
    public static String intToString(int v) {
        return intToStr(v);
    }
    public static String intToText(int v) {
        return intToStr(v);
    }
    public static String ipVersionToString(int v) {
        return intToStr(v);
    }
    /**
     * A name TLS may check the server certificate against: a domain name, or an IP address that
     * the settings give as the server, the proxy or the known IP (its certificate must name it).
     */
    public boolean isAcceptedHostName(String name) {
        if (name == null || name.trim().length() < 1) {
            return false;
        }
        if (isDomainName(name.trim())) {
            return true;
        }
        String a = normalizeAddress(name, 0, false);
        return a.equals(normalizeAddress(serverAddress, 0, false)) || a.equals(normalizeAddress(proxyAddress, 0, false))
                || a.equals(normalizeAddress(knownIp, 0, false));
    }
    /** A call is under way (ringing, connecting or connected). */
    public boolean isActive() {
        SipHandler h = sipHandler;
        return h != null && !stopping && h.callInProgress();
    }
    public boolean isAecAllowed() { return false; }
    /** An address no host can have: unspecified, multicast, 0.0.0.0/8 or 240.0.0.0/4 (with broadcast). */
    public boolean isBlockedAddress(String addr) {
        InetAddress a = literalAddress(addr);
        if (a == null) {
            return false;
        }
        if (a.isAnyLocalAddress() || a.isMulticastAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        return b.length == 4 && ((b[0] & 0xff) == 0 || (b[0] & 0xff) >= 240);
    }
    /** A call is connected: background work (network probes, video checks) waits. */
    public boolean isBusy() {
        SipHandler h = sipHandler;
        return h != null && !stopping && h.connectedCallCount() > 0;
    }
    public boolean isCustomHost() { return false; }
    /** A host name: dot-separated labels of letters, digits and '-', not an IP address. */
    public boolean isDomainName(String s) {
        if (s == null) {
            return false;
        }
        String h = s.trim();
        // A trailing root dot is allowed and dropped before the checks.
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        // 253 characters is the longest name DNS allows. IP literals are refused here as well.
        if (h.length() < 1 || h.length() > 253 || isIpAddress(h)) {
            return false;
        }
        boolean letter = false;
        // The limit -1 keeps empty labels, so "a..b" and ".a" fail the length check.
        for (String label : h.split("\\.", -1)) {
            if (label.length() < 1 || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                // Only ASCII letters count as letters. '_' is accepted so that SRV names such as
                // _sip._udp pass.
                if (c < 128 && Character.isLetter(c)) {
                    letter = true;
                } else if (!(c >= '0' && c <= '9') && c != '-' && c != '_') {
                    return false;
                }
            }
        }
        // At least one letter is required, so "1234" or "1.2.3" is not a name.
        return letter;
    }
    // ---- IP addresses (literals only, never a DNS lookup) ----

    private static boolean isIpv4Literal(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String p : parts) {
            if (p.length() < 1 || p.length() > 3) {
                return false;
            }
            for (int i = 0; i < p.length(); i++) {
                if (!Character.isDigit(p.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }

    /** The InetAddress of an IPv4/IPv6 literal (brackets and a port allowed), else null. */
    private static InetAddress literalAddress(String s) {
        if (s == null) {
            return null;
        }
        String a = s.trim();
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            if (close < 0) {
                return null;
            }
            a = a.substring(1, close);
        } else if (a.indexOf(':') > 0 && a.indexOf(':') == a.lastIndexOf(':')) {
            a = a.substring(0, a.indexOf(':')); // "v4:port"
        }
        // Fewer than two characters cannot be an address literal. This also stops "" from reaching
        // getByName, which would give the loopback address.
        if (a.length() < 2) {
            return null;
        }
        try {
            if (a.indexOf(':') < 0) {
                // IPv4 is tested as a literal first, so a host name never reaches getByName, which
                // would make a DNS lookup.
                return isIpv4Literal(a) ? InetAddress.getByName(a) : null;
            }
            for (int i = 0; i < a.length(); i++) {
                char c = a.charAt(i);
                if (c == '%') {
                    break; // scope id
                }
                // Only hex digits, ':' and '.' may come before a scope id. The '.' allows an
                // embedded IPv4 form such as ::ffff:10.0.0.1.
                if (Character.digit(c, 16) < 0 && c != ':' && c != '.') {
                    return null;
                }
            }
            // in brackets the JDK parses it as an IPv6 literal or throws, never asks DNS
            return InetAddress.getByName("[" + a + "]");
        } catch (Throwable e) {
            return null;
        }
    }

    /** An IPv4 or IPv6 address literal (IPv6 with or without brackets), no port. */
    public boolean isIpAddress(String s) {
        if (s == null) {
            return false;
        }
        String a = s.trim();
        if (a.length() > 1 && a.startsWith("[") && a.endsWith("]")) {
            a = a.substring(1, a.length() - 1);
        }
        if (a.indexOf(':') < 0) {
            return isIpv4Literal(a);
        }
        // A single colon without brackets is "host:port", never an IPv6 address, which needs at
        // least two colons.
        if (a.indexOf(':') == a.lastIndexOf(':')) {
            return false; // "host:port"
        }
        return literalAddress(a) != null;
    }
    /** Private (RFC 1918, IPv6 ULA), loopback and link-local addresses. */
    public boolean isLanAddress(String ip) {
        InetAddress a = literalAddress(ip);
        if (a == null) {
            return false;
        }
        if (a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        // fc00::/7 is the IPv6 unique-local range: a first byte of 0xfc or 0xfd. Java's site-local
        // test covers the RFC 1918 ranges.
        return b.length == 16 && (b[0] & 0xfe) == 0xfc;
    }
    public static boolean isLinux() {
        return osName().contains("linux");
    }
    /** A LAN address or the unspecified address (0.0.0.0, ::): not one seen from outside. */
    public boolean isLocalAddress(String ip) {
        InetAddress a = literalAddress(ip);
        return a != null && (a.isAnyLocalAddress() || isLanAddress(ip));
    }
    public boolean isMac() {
        String os = osName();
        return os.contains("mac") || os.contains("darwin");
    }
    /** Network use is held back on purpose (blockNetwork, for tests), so send errors are expected. */
    public boolean isRestricted() {
        return blockNetwork > 0;
    }
    /** Same /24 for IPv4, same /64 for IPv6. */
    public boolean isSameSubnet(String ip1, String ip2) {
        InetAddress a = literalAddress(ip1);
        InetAddress b = literalAddress(ip2);
        if (a == null || b == null) {
            return false;
        }
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        if (x.length != y.length) {
            return false;
        }
        int n = x.length == 4 ? 3 : 8;
        for (int i = 0; i < n; i++) {
            if (x[i] != y[i]) {
                return false;
            }
        }
        return true;
    }
    /** True for a value that holds something ("null" and "undefined" hold nothing). */
    public boolean isSet(String s) {
        if (s == null) {
            return false;
        }
        String v = s.trim();
        return v.length() > 0 && !v.equalsIgnoreCase("null") && !v.equalsIgnoreCase("undefined");
    }
    public boolean isTrue(String s) {
        return parseBool(s, false);
    }
    public boolean isTrueValue(String s, boolean def) {
        return parseBool(s, def);
    }
    public boolean isValidIp(String s) {
        return isIpAddress(s);
    }
    /** Video runs through ffmpeg/ffplay, which exist for Windows, Linux and macOS. */
    public static boolean isVideoSupportedOs() {
        String os = osName();
        return isWindows() || isLinux() || os.contains("mac") || os.contains("darwin");
    }
    // ---- platform ----

    private static String osName() {
        return getSystemProperty("os.name").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }
    /** Rejoins parts[from..] with ","; "" when from is past the end. */
    public String joinFrom(String[] parts, int from) {
        if (parts == null) {
            return "";
        }
        int start = Math.max(from, 0);
        StringBuilder sb = new StringBuilder();
        // The join stops at the first element that is the SIPNotification.PAD object itself. It is
        // compared by reference, so an equal string does not stop it.
        for (int i = start; i < parts.length && parts[i] != SIPNotification.PAD; i++) {
            if (i > start) {
                sb.append(',');
            }
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        return sb.toString();
    }
    public static String longToStr(int v) {
        return longToStr((long) v);
    }
    public static String longToStr(long v) {
        return Long.toString(v);
    }
    public static String longToString(long v) {
        return longToStr(v);
    }
    public static byte[] makeEncryptKey(String keyText) { return null; }
    /**
     * Remembers that an address (or a host name) failed to connect. A name connects to the first
     * address it resolved to, so that address is marked as well.
     */
    public void markAddressFailed(String addr) {
        String a = normalizeAddress(addr, 0, false);
        if (a.length() < 1) {
            return;
        }
        synchronized (knownAddresses) {
            failedAddresses.put(a, Long.valueOf(now()));
            // A name connects to list[0], so that address is marked as failed too.
            // alternativeAddress then treats list[0] as the current address of the name.
            String[] list = hostAddresses.get(a);
            if (list != null && list.length > 0) {
                failedAddresses.put(list[0], Long.valueOf(now()));
            }
        }
        if (logLevel >= 5) {
            log(5, "EVENT, address failed: " + a);
        }
    }
    /** 0 no network (no interface up but loopback), 1 a LAN or Wi-Fi; 2 (mobile data) a desktop JVM cannot see. */
    public int networkType() {
        return firstInterfaceAddress() == null ? 0 : 1;
    }
    /**
     * An address in one form for comparing and logging: trimmed, lowercase, without brackets and
     * (with cropipv6scopeid) without an IPv6 scope id. withPort appends the address's own port,
     * else the given one (none below 1).
     */
    public String normalizeAddress(String addr, int port, boolean withPort) {
        if (addr == null) {
            return "";
        }
        String a = addr.trim().toLowerCase(Locale.ROOT);
        // The port is read before hostPart drops it, so withPort can put it back.
        int own = portPart(a, 0);
        a = hostPart(a);
        // Scope ids are cropped only for IPv6, the text with a colon, and only with
        // cropIpv6ScopeId. For example, "[FE80::1%eth0]:5060" gives "fe80::1", or "[fe80::1]:5060"
        // with withPort.
        if (cropIpv6ScopeId && a.indexOf(':') >= 0 && a.indexOf('%') > 0) {
            a = a.substring(0, a.indexOf('%'));
        }
        if (!withPort) {
            return a;
        }
        // The port in the address wins over the port given. The given port is used only when the
        // address has none.
        return formatAddress(a, own > 0 ? own : port);
    }
    /** A device name as ffmpeg takes it inside video="...": trimmed, without quotes. */
    public String normalizeDeviceName(String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("video=")) {
            n = n.substring(6).trim();
        }
        return n.replace("\"", "").trim();
    }
    // ---- setting keys and values ----

    public String normalizeKey(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toLowerCase(Locale.ROOT);
    }
    /**
     * Trims, drops surrounding quotes and uses the platform separator. A folder (an existing
     * one, or a name without an extension) gets a trailing separator so that file names can be
     * appended to it.
     */
    public String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        // A path copied with its quotes keeps working. The quotes are removed only when both ends
        // have one.
        if (p.length() > 1 && p.charAt(0) == '"' && p.charAt(p.length() - 1) == '"') {
            p = p.substring(1, p.length() - 1).trim();
        }
        if (p.length() < 1) {
            return "";
        }
        char sep = File.separatorChar;
        p = p.replace('\\', sep).replace('/', sep);
        String doubled = "" + sep + sep;
        // A leading double separator, as in a Windows share path, is kept. Every other run of
        // separators collapses to one.
        String head = p.startsWith(doubled) ? doubled : "";
        String body = p.substring(head.length());
        while (body.contains(doubled)) {
            body = body.replace(doubled, "" + sep);
        }
        p = head + body;
        if (p.charAt(p.length() - 1) != sep) {
            File f = new File(p);
            // A path that exists as a folder, or does not exist and has no dot after the first
            // character of its name, is taken as a folder. "logs" becomes "logs/", ".quarivia"
            // becomes ".quarivia/", and "log.txt" stays as it is.
            if (f.isDirectory() || (!f.exists() && f.getName().lastIndexOf('.') <= 0)) {
                // The separator is added only when the path does not end with one already.
                p = p + sep;
            }
        }
        return p;
    }
    // ---- names, labels, custom values ----

    /** The file name of a path with every character but letters, digits, '.', '_' and '-' made '_'; "" if nothing usable is left. */
    public String normalizeUploadName(String path) {
        String name = fileNameOf(path);
        StringBuilder sb = new StringBuilder(name.length());
        boolean usable = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
                usable = true;
            } else if (c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        // A name with no letter or digit gives "". For example, "Call #5.wav" gives "Call__5.wav"
        // and "..." gives "".
        return usable ? sb.toString() : "";
    }
    // ---- time ----

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }
    public String numToString(int v) {
        return intToStr(v);
    }
    public static String numberToStr(int v) {
        return intToStr(v);
    }
    /** Problems in the current run of connection problems (a gap over two minutes starts a new run). */
    int connectionProblems = 0;

    /** Counts a failed connect or send and records its time in lastNetworkErrorTime. */
    public void onConnectionProblem() {
        long t = now();
        // A gap of more than 120000 ms since the last problem starts a new run at 1.
        if (t - lastNetworkErrorTime > 120000L) {
            connectionProblems = 0;
        }
        connectionProblems++;
        lastNetworkErrorTime = t;
        if (logLevel >= 5) {
            log(5, "EVENT, connection problem " + intToStr(connectionProblems));
        }
    }
    /** true/yes/on/enabled or a non-zero number; false/no/off/disabled or 0; else the default. */
    public boolean parseBool(String s, boolean def) {
        if (s == null) {
            return def;
        }
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.length() < 1) {
            return def;
        }
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("enabled") || v.equals("y")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("disabled") || v.equals("n")) {
            return false;
        }
        try {
            // A number counts as true when it is not 0: "2" and "-1" are true, "0" is false. A
            // text that is neither a word nor a number gives def.
            return Long.parseLong(v) != 0;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public boolean parseBoolOr(String s, boolean def) {
        return parseBool(s, def);
    }
    /** "#rrggbb", "rrggbb", "0xrrggbb", "r,g,b" or a colour name; else the very default object. */
    public Color parseColor(String s, Color def) {
        if (s == null) {
            return def;
        }
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.length() < 1) {
            return def;
        }
        switch (v) {
            case "black": return Color.black;
            case "white": return Color.white;
            case "red": return Color.red;
            case "green": return Color.green;
            case "blue": return Color.blue;
            case "yellow": return Color.yellow;
            case "orange": return Color.orange;
            case "pink": return Color.pink;
            case "cyan": return Color.cyan;
            case "magenta": return Color.magenta;
            case "gray": case "grey": return Color.gray;
            case "lightgray": case "lightgrey": return Color.lightGray;
            case "darkgray": case "darkgrey": return Color.darkGray;
            default: break;
        }
        try {
            if (v.indexOf(',') >= 0) {
                String[] p = v.split(",");
                if (p.length != 3) {
                    return def;
                }
                int r = Integer.parseInt(p[0].trim());
                int g = Integer.parseInt(p[1].trim());
                int b = Integer.parseInt(p[2].trim());
                // A component outside 0..255 makes the whole value fall back to def instead of
                // throwing from the Color constructor.
                if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
                    return def;
                }
                return new Color(r, g, b);
            }
            if (v.startsWith("#")) {
                v = v.substring(1);
            } else if (v.startsWith("0x")) {
                v = v.substring(2);
            }
            if (v.length() != 6) {
                return def;
            }
            // Exactly six hex digits are taken. For example, "#ff8000" gives (255, 128, 0). An
            // eight-digit form with alpha gives def.
            return new Color(Integer.parseInt(v, 16));
        } catch (NumberFormatException e) {
            return def;
        }
    }
    // ---- numbers ----

    /** The trimmed text as an int, or the default when it is empty or not a number. */
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public static int parseIntDef(String s, int def) {
        return parseInt(s, def);
    }
    public static long parseLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
    public int parsePort(String addr, int def) {
        return portPart(addr, def);
    }
    /** The port of "host:port", or the default when there is none. */
    public int portPart(String addr, int def) {
        if (!hasPort(addr)) {
            return def;
        }
        String a = addr.trim();
        // The port is read after the last colon. hasPort already checked it is 1 to 5 digits, so
        // it always parses.
        return parseInt(a.substring(a.lastIndexOf(':') + 1), def);
    }
    /** The transport can follow a tunnel (HTTP) peer: automatic transport detection allows HTTP. */
    public boolean prefersHttpTransport() {
        return autoTransportDetect && autoTransportHttp;
    }
    public void preparePresence() {}
    /**
     * With tlsValidation below 2 and no SSLContext set through the API: a context that accepts
     * every server certificate (encrypted, the server not checked). Higher levels keep the
     * default trust.
     */
    public void prepareSsl() {
        if (sslContext != null || tlsValidation >= 2) {
            return;
        }
        try {
            TrustManager[] trustAll = { new X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            } };
            SSLContext ctx = SSLContext.getInstance(tlsProtocol != null && tlsProtocol.length() > 0 ? tlsProtocol : "TLS");
            ctx.init(null, trustAll, new java.security.SecureRandom());
            sslContext = ctx;
            log(4, "EVENT, tls accepts any server certificate (tlsvalidation " + intToStr(tlsValidation) + ")");
        } catch (Throwable e) {
            logException(3, "prepareSsl", e);
        }
    }
    /** A random number from min to max, both included. */
    public int randomBetween(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // max + 1 is taken as a long, so max = Integer.MAX_VALUE does not overflow. Swapped bounds
        // are set right first, so (10, 5) draws from 5 to 10.
        return (int) java.util.concurrent.ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }
    public int randomInt(int min, int max) {
        return randomBetween(min, max);
    }
    public int randomPort(int min, int max) {
        return randomBetween(min, max);
    }
    /** The file as UTF-8 text (a leading BOM dropped); "" on failure. */
    public String readFile(String path) {
        if (path == null || path.length() < 1) {
            return "";
        }
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
            String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
            // The BOM is dropped so that the first key of a UTF-8 ini file matches its plain name.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (Throwable e) {
            return "";
        }
    }
    public String readTextFile(String path) {
        return readFile(path);
    }
    /** The list without its first item ("" when there is no separator). */
    public String removeFirstItem(String list, String sep, boolean skipEmpty) {
        if (list == null || sep == null || sep.length() < 1) {
            return "";
        }
        String rest = list;
        while (true) {
            int ix = rest.indexOf(sep);
            if (ix < 0) {
                return "";
            }
            String item = rest.substring(0, ix);
            rest = rest.substring(ix + sep.length());
            // Empty items before the first real item are dropped with it. For example, ",,a,b"
            // with skipEmpty gives "b", and "a" alone gives "".
            if (!skipEmpty || item.trim().length() > 0) {
                return rest;
            }
        }
    }
    /** Replaces every occurrence of what (plain text, not a pattern). */
    public String replaceAll(String s, String what, String with, boolean ignoreCase) {
        if (s == null) {
            return "";
        }
        if (what == null || what.length() < 1) {
            return s;
        }
        if (with == null) {
            with = "";
        }
        if (!ignoreCase) {
            return s.replace(what, with);
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int ix;
        // The search resumes after each match, so the replacement text is never searched again.
        // Replacing "a" by "aa" ends.
        while ((ix = findText(s, what, pos, true)) >= 0) {
            sb.append(s, pos, ix).append(with);
            pos = ix + what.length();
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }
    /**
     * Replaces the value that follows each marker, up to the end text (or the end of the
     * string), e.g. ("\nm=video 5000 RTP/AVP 96", "\nm=video ", " RTP", "6000").
     */
    public String replaceLineValue(String s, String marker, String end, String value) {
        if (s == null) {
            return "";
        }
        if (marker == null || marker.length() < 1) {
            return s;
        }
        if (value == null) {
            value = "";
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int ix;
        while ((ix = s.indexOf(marker, pos)) >= 0) {
            int start = ix + marker.length();
            int stop = (end == null || end.length() < 1) ? -1 : s.indexOf(end, start);
            if (stop < 0) {
                stop = s.length();
            }
            sb.append(s, pos, start).append(value);
            // The end text is kept, and only the value between marker and end changes. The example
            // gives "\nm=video 6000 RTP/AVP 96". Without an end text in the string, the rest of
            // the string is replaced.
            pos = stop;
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }
    /** Rejoins a list separated by from with the separator to. */
    public String replaceSeparators(String s, String from, String to, boolean skipEmpty) {
        if (s == null) {
            return "";
        }
        if (from == null || from.length() < 1) {
            return s;
        }
        if (to == null) {
            to = "";
        }
        if (!skipEmpty) {
            return s.replace(from, to);
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        // pos may equal the length after a trailing separator, so a trailing empty item is still
        // seen and then dropped.
        while (pos <= s.length()) {
            int ix = s.indexOf(from, pos);
            String item = ix < 0 ? s.substring(pos) : s.substring(pos, ix);
            // Blank items are dropped, but kept items are not trimmed. For example, " a,,b ," with
            // "," to ";" gives " a;b ".
            if (item.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(to);
                }
                sb.append(item);
            }
            if (ix < 0) {
                break;
            }
            pos = ix + from.length();
        }
        return sb.toString();
    }
    public String replaceText(String s, String what, String with) {
        return replaceAll(s, what, with, false);
    }
    public String replaceToken(String s, String what, String with) {
        return replaceText(s, what, with);
    }
    public void reportCrashLog(String logFile) {}
    public String resolveHost(String host) {
        return resolveHost(host, false, true);
    }
    /**
     * The IP address of a host: an IP literal as it is, else an InetAddress lookup ("host:port"
     * is looked up without the port); "" on failure. cached takes an address remembered from an
     * earlier lookup (one that has not failed lately) without asking again; remember keeps all
     * the addresses the lookup gave, for alternativeAddress.
     */
    public String resolveHost(String host, boolean cached, boolean remember) {
        if (host == null || host.trim().length() < 1) {
            return "";
        }
        // A literal comes back trimmed but otherwise as given, so brackets are kept. No lookup is
        // made and nothing is cached for it.
        if (isIpAddress(host.trim())) {
            return host.trim();
        }
        // The cache key is the normalized name: lowercase, without port or brackets. "Srv:5060"
        // and "srv" share one entry.
        String name = normalizeAddress(host, 0, false);
        if (cached) {
            synchronized (knownAddresses) {
                String[] list = hostAddresses.get(name);
                if (list != null) {
                    for (String x : list) {
                        // The first cached address that has not failed lately is taken. When every
                        // cached address failed, the method falls through to a fresh lookup.
                        if (!failedRecently(x)) {
                            return x;
                        }
                    }
                }
            }
        }
        try {
            String[] list = lookupAll(name);
            // The newest lookup replaces the cached list as a whole, order included. lookupAll
            // throws instead of giving an empty list, so an empty list never replaces a good one.
            if (remember && list.length > 0) {
                synchronized (knownAddresses) {
                    hostAddresses.put(name, list);
                }
            }
            if (logLevel >= 5) {
                log(5, "EVENT, resolved " + name + " to " + String.join(",", list));
            }
            // The first address is the one a name connects to. markAddressFailed marks list[0] for
            // the same reason.
            return list.length > 0 ? list[0] : "";
        } catch (Throwable e) {
            if (logLevel >= 4) {
                log(4, "WARNING, cannot resolve " + name + " " + e);
            }
            return "";
        }
    }
    /** The number only tells the caller apart (85587: the port knock); a plain lookup. */
    public String resolveHost(String host, int caller) {
        return resolveHost(host, false, true);
    }
    /** Expands a leading "~" and %NAME% / ${NAME} environment variables. */
    public String resolvePath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        // Only "~" alone or followed by a separator is expanded. "~user" is left as it is.
        if (p.equals("~") || p.startsWith("~/") || p.startsWith("~\\")) {
            p = System.getProperty("user.home", "~") + p.substring(1);
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            int end = -1;
            String name = null;
            if (c == '%') {
                end = p.indexOf('%', i + 1);
                // A name needs at least one character, so "%%" stays as written. A variable that
                // is not set leaves its %NAME% or ${NAME} text unchanged.
                if (end > i + 1) {
                    name = p.substring(i + 1, end);
                }
            } else if (c == '$' && i + 1 < p.length() && p.charAt(i + 1) == '{') {
                end = p.indexOf('}', i + 2);
                if (end > i + 2) {
                    name = p.substring(i + 2, end);
                }
            }
            String value = null;
            if (name != null) {
                try {
                    value = System.getenv(name);
                } catch (Throwable e) {
                    value = null;
                }
            }
            if (value != null) {
                sb.append(value);
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
    public void saveTextFile(String content, String path) {
        writeTextFile(content, path, false);
    }
    public void scheduleTimedJob() {}
    public static boolean showDeviceSettings() { return false; }
    public static void sleepMillis(long ms) {
        // The long is clamped into the int range and at 0, so a huge or negative value neither
        // overflows nor throws.
        sleepMs((int) Math.max(0L, Math.min(ms, Integer.MAX_VALUE)));
    }
    /** Sleeps; false when the thread was interrupted (the interrupt flag is kept). */
    public static boolean sleepMs(int ms) {
        try {
            Thread.sleep(Math.max(0, ms));
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so a caller's loop or later wait still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
    /** No setting sizes the socket buffers: 0 keeps the OS default. */
    public int socketBufferSize(boolean send, int a, int b) {
        return 0;
    }
    /** Splits a command line at blanks; double quotes group text and are removed. */
    public String[] splitCommandLine(String cmd) {
        List<String> args = new ArrayList<String>();
        if (cmd == null) {
            return new String[0];
        }
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        boolean started = false;
        for (int i = 0; i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            if (c == '"') {
                // A quote only toggles grouping and marks an argument as started. "" gives an
                // empty argument, and x"y z" joins into one argument "xy z".
                inQuotes = !inQuotes;
                started = true;
            } else if (!inQuotes && Character.isWhitespace(c)) {
                if (started) {
                    args.add(cur.toString());
                    cur.setLength(0);
                    started = false;
                }
            } else {
                cur.append(c);
                started = true;
            }
        }
        if (started) {
            args.add(cur.toString());
        }
        return args.toArray(new String[0]);
    }
    public static String stateToString(int v) {
        return intToStr(v);
    }
    public static String statusToStr(int v) {
        return intToStr(v);
    }
    public boolean strToBool(String s) {
        return parseBool(s, false);
    }
    public static byte[] strToBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
    public static int strToInt(String s, int def) {
        return parseInt(s, def);
    }
    public String stripPort(String addr) {
        return hostPart(addr);
    }
    /** The text after the first delimiter; "" when it is absent. */
    public String substringAfter(String s, String delim, boolean ignoreCase) {
        if (s == null || delim == null) {
            return "";
        }
        int ix = findText(s, delim, 0, ignoreCase);
        if (ix < 0) {
            return "";
        }
        return s.substring(ix + delim.length());
    }
    /** The text before the first delimiter; the whole string when it is absent. */
    public String substringBefore(String s, String delim, boolean ignoreCase) {
        if (s == null) {
            return "";
        }
        if (delim == null) {
            return s;
        }
        int ix = findText(s, delim, 0, ignoreCase);
        if (ix < 0) {
            return s;
        }
        return s.substring(0, ix);
    }
    public static long tickCount() {
        return now();
    }
    public static String tickToStr(long v) {
        return longToStr(v);
    }
    public static String timeString() {
        return formatNow("HH-mm-ss");
    }
    public static byte[] toBytes(String s) {
        return strToBytes(s);
    }
    public static String toDecimalStr(int v) {
        return intToStr(v);
    }
    public static float toFloat(String s, float def) {
        if (s == null) {
            return def;
        }
        try {
            float f = Float.parseFloat(s.trim());
            // Float.parseFloat accepts "NaN", so it is refused here and def is returned.
            return Float.isNaN(f) ? def : f;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    /** A value made usable inside a setting key: lowercase letters, digits and '_'. */
    public String toKeySuffix(String s) {
        String k = normalizeKey(s);
        StringBuilder sb = new StringBuilder(k.length());
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        }
        return sb.toString();
    }
    public String toSettingKey(String s) {
        return toKeySuffix(s);
    }
    public static String toStr(int v) {
        return intToStr(v);
    }
    public static String toText(int v) {
        return intToStr(v);
    }
    public static String transportToString(int v) {
        return intToStr(v);
    }
    /** A user name as typed: trimmed, without a sip:/sips: scheme. */
    public String trimUser(String s) {
        if (s == null) {
            return "";
        }
        String u = s.trim();
        String lower = u.toLowerCase(Locale.ROOT);
        // "sips:" does not start with "sip:", because its fourth character is 's', so each scheme
        // is checked on its own.
        if (lower.startsWith("sip:")) {
            u = u.substring(4).trim();
        } else if (lower.startsWith("sips:")) {
            u = u.substring(5).trim();
        }
        return u;
    }
    /** After more than one connection problem in the last two minutes, connects give up sooner. */
    public boolean useShortConnectTimeout() {
        // Two problems in the current run, the last one less than two minutes ago. A single
        // failure does not shorten connects.
        return connectionProblems > 1 && now() - lastNetworkErrorTime < 120000L;
    }
    public String valueToString(String s) {
        return s == null ? "" : s.trim();
    }
    /** Waits until the file exists and its size stops changing, at most maxMs. */
    public void waitForFile(String path, long maxMs) {
        if (path == null || path.length() < 1) {
            return;
        }
        File f = new File(path);
        long start = now();
        long lastSize = -1L;
        int stable = 0;
        while (now() - start < maxMs) {
            if (f.isFile()) {
                long size = f.length();
                if (size == lastSize) {
                    stable++;
                    // an empty file must stay empty a little longer
                    if (size > 0 || stable >= 5) {
                        return;
                    }
                } else {
                    stable = 0;
                }
                lastSize = size;
            }
            // An interrupt ends the wait early. The file may still be growing then.
            if (!sleepMs(200)) {
                return;
            }
        }
    }
    public boolean wasReachable(String address) { return false; }
    public String withExtension(String path, String ext) {
        return changeExtension(path, ext);
    }
    /** Writes the first len bytes (all when len < 0) and replaces the file. */
    public void writeBinaryFile(byte[] data, int len, String path) {
        if (path == null || path.length() < 1) {
            return;
        }
        File f = new File(path);
        try {
            File dir = f.getAbsoluteFile().getParentFile();
            // Missing parent folders are made first, so a path into a new folder works.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(f, false)) {
                if (data != null) {
                    // A len past the end of data is clipped. Null data still creates or empties
                    // the file.
                    int n = len < 0 ? data.length : Math.min(len, data.length);
                    out.write(data, 0, n);
                }
            }
        } catch (Throwable e) {
            logException(3, "writeBinaryFile " + path, e);
        }
    }
    /** Writes text as UTF-8; append adds it to the end instead of replacing the file. */
    public void writeTextFile(String content, String path, boolean append) {
        if (path == null || path.length() < 1) {
            return;
        }
        File f = new File(path);
        try {
            File dir = f.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // append false truncates the file before writing. The writer is closed, and thereby
            // flushed, before the method returns.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f, append), java.nio.charset.StandardCharsets.UTF_8)) {
                w.write(content == null ? "" : content);
            }
        } catch (Throwable e) {
            logException(3, "writeTextFile " + path, e);
        }
    }

    /** Parameters set for one line through the API, "line:key" to value. */
    final Map<String, String> lineParams = Collections.synchronizedMap(new HashMap<String, String>());
    /** Put before each notification that API_Poll returns, so that callers can split them. */
    public String notificationPrefix = "WPNOTIFICATION,";
    public static String appName = "QuariVia";
    public static String versionName = "1.0";

    // Where a setting came from. A value set through the API wins over every other source.
    public static final int SOURCE_DEFAULT = 0;
    public static final int SOURCE_CONFIG = 1;
    public static final int SOURCE_URL = 2;
    public static final int SOURCE_STORED = 3;
    public static final int SOURCE_SHARED = 111;
    public static final int SOURCE_CMDLINE = 777;
    public static final int SOURCE_API = 888;

    /** Name of the stored-settings file in the work directory. */
    public static final String STORED_SETTINGS_FILE = "wpsettings.ini";
    /** Name of the log file in the log directory. */
    public static final String LOG_FILE = "wplog.txt";

    public static String configFileName = "wpcfg.ini";
    public static String sharedConfigFileName = "wpcfgshared.ini";

    /** Current value of every setting, lowercase key to text. */
    final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
    /** Settings kept across restarts in the stored-settings file. */
    final Map<String, String> storedSettings = Collections.synchronizedMap(new TreeMap<String, String>());
    /** Values set through the API. */
    final Map<String, String> apiParams = Collections.synchronizedMap(new HashMap<String, String>());
    public HashMap<String, String> settingsCache = new HashMap<String, String>();
    /** Values the command line gave; reloadSettings applies them again after a reset. */
    public HashMap<String, String> paramCache = new HashMap<String, String>();
    public HashMap<String, String> valueCache = new HashMap<String, String>();
    public HashMap<String, String> stateCache = new HashMap<String, String>();

    public int logLevel = 5;
    public int traceLevel = 5;
    public int currentLogLevel = 5;
    public int debugLevel = 5;
    public int logCaptureLevel = 1;
    public java.util.List<String> pendingLogs = Collections.synchronizedList(new ArrayList<String>());
    final LinkedList<String> recentLogs = new LinkedList<String>();
    LogFrame logFrame = null;
    Writer logWriter = null;
    String currentTask = "";
    String context = "";

    final LinkedList<String> notifications = new LinkedList<String>();
    SIPNotificationListener notificationListener = null;

    public PhoneCore() {
        new DefaultSettings(this).applyDefaults();
        mediaSettings = new MediaSettings(this);
        // The vendor's own service domain: servers under it get the vendor's transport rules.
        serverDomain = vendorWebsite.startsWith("www.") ? vendorWebsite.substring(4) : vendorWebsite;
        wsServerMarker = serverDomain;
        pathSeparator = File.separator;
        String home = System.getProperty("user.home", ".");
        userPath = normalizePath(home);
        basePath = normalizePath(home + File.separator + ".quarivia");
        workPath = normalizePath(System.getProperty("quarivia.workdir", basePath));
        appPath = normalizePath(codeDirectory());
        logPath = workPath;
        dataPath = workPath;
        // The first core becomes the process-wide instance, and later cores do not replace it.
        if (instance == null) {
            instance = this;
        }
    }

    /** The folder that holds the running jar (or the classes folder). */
    private static String codeDirectory() {
        try {
            File f = new File(PhoneCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // For a jar the folder holding it is used, for a classes folder that folder itself.
            return f.isFile() ? f.getParentFile().getAbsolutePath() : f.getAbsolutePath();
        } catch (Throwable e) {
            return new File(".").getAbsolutePath();
        }
    }

    /** Joins this core to its frame; the frame is known here as api, quarivia and settings. */
    public void attach(QuariVia frame) {
        api = frame;
        quarivia = frame;
        settings = frame;
        if (frame != null) {
            // The frame gets a back link to this core.
            frame.common = this;
        }
        createDirectory(workPath);
    }

    public void init(QuariVia frame) {
        attach(frame);
    }

    /** The process-wide core, never null. */
    public static PhoneCore defaultCore() {
        if (instance == null) {
            instance = new PhoneCore();
        }
        return instance;
    }

    public static PhoneCore getInstance() {
        return defaultCore();
    }

    // ------------------------------------------------------------------ settings store

    private static String keyOf(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /** The current value of a setting, or def when it was never set; never null. */
    public String getSetting(String key, String def) {
        String v = params.get(keyOf(key));
        if (v != null) {
            return v;
        }
        return def == null ? "" : def;
    }

    public String getString(String key, String def) {
        return getSetting(key, def);
    }

    public String getStringParam(String key, String def) {
        return getSetting(key, def);
    }

    public String getStringSetting(String key, String def) {
        return getSetting(key, def);
    }

    public int getInt(String key, int def) {
        return parseInt(getSetting(key, ""), def);
    }

    public int getIntParam(String key, int def) {
        return getInt(key, def);
    }

    public int getIntSetting(String key, int def) {
        return getInt(key, def);
    }

    public boolean getIntSetting(String key, boolean def) {
        return getBool(key, def);
    }

    public boolean getBool(String key, boolean def) {
        return parseBool(getSetting(key, ""), def);
    }

    public boolean getBoolParam(String key, boolean def) {
        return getBool(key, def);
    }

    public boolean getFlagSetting(String key, boolean def) {
        return getBool(key, def);
    }

    public long getLong(String key, long def) {
        return parseLong(getSetting(key, ""), def);
    }

    public long getLongParam(String key, long def) {
        return getLong(key, def);
    }

    /** The value as it is stored, "" when absent. */
    public String getRaw(String key) {
        return getSetting(key, "");
    }

    public String getRawSetting(String key) {
        return getRaw(key);
    }

    public String readSetting(String key) {
        return getRaw(key);
    }

    /** The value kept in the stored-settings file, "" when absent. */
    public String getStoredValue(String key) {
        String v = storedSettings.get(keyOf(key));
        return v == null ? "" : v;
    }

    /** The value set through the API for this key, "" when the API did not set it. */
    public String getApiParameter(String key) {
        String v = apiParams.get(keyOf(key));
        return v == null ? "" : v;
    }

    /** The value of key in a text of key=value lines, or null when it has none. */
    public String lookupDefault(String defaults, String key) {
        if (defaults == null || key == null) {
            return null;
        }
        for (String line : defaults.split("\r?\n")) {
            int eq = line.indexOf('=');
            // The first matching line wins. Comment lines are not skipped here, so a "#key=..."
            // line has the key "#key" and does not match.
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key.trim())) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** A value given as $name or ${name} is replaced by the setting or environment value of that name. */
    public String resolveValue(String value) {
        if (value == null) {
            return "";
        }
        String name = value.startsWith("${") && value.endsWith("}") ? value.substring(2, value.length() - 1)
                : value.startsWith("$") && value.length() > 1 ? value.substring(1) : "";
        // Only $name or ${name} made of word characters is replaced. "$a b" or a bare "$" is
        // returned as given.
        if (name.length() < 1 || !name.matches("\\w+")) {
            return value;
        }
        String v = getSetting(name, "");
        // The setting wins, and the environment is asked only when the setting is empty. A name
        // known to neither gives "", not the original $name text.
        if (v.length() < 1 && System.getenv(name) != null) {
            v = System.getenv(name);
        }
        return v;
    }

    /**
     * Sets a setting from one of the sources. A value the API set is kept against every other
     * source. Returns true when the current value changed.
     */
    public boolean setParameter(String key, String value, boolean overwrite, int source, boolean parseFile) {
        String k = keyOf(key);
        if (k.length() < 1) {
            return false;
        }
        if (value == null) {
            value = "";
        }
        // An API value is recorded before anything else. From then on no other source changes this
        // key, whatever overwrite says.
        if (source == SOURCE_API) {
            apiParams.put(k, value);
        } else if (apiParams.containsKey(k)) {
            return false;
        }
        String old = params.get(k);
        // Without overwrite, the first value given for a key stays and later sources are ignored.
        if (old != null && !overwrite) {
            return false;
        }
        params.put(k, value);
        if (logLevel >= 6) {
            log(6, "EVENT, setting " + k + " from " + intToStr(source));
        }
        // A key that was unset counts as changed even when the new value is "".
        return old == null || !old.equals(value);
    }

    /** Remembers a command-line value so reloadSettings can apply it again. */
    public void storeParameter(String key, String value) {
        paramCache.put(keyOf(key), value == null ? "" : value);
    }

    /** A persisted setting: kept in the stored-settings file and current at once. */
    public void putSetting(String key, String value) {
        String k = keyOf(key);
        if (k.length() < 1) {
            return;
        }
        storedSettings.put(k, value == null ? "" : value);
        // The stored file keeps the new value, but an API value stays current. After a restart
        // without that API call, the stored value takes effect.
        if (!apiParams.containsKey(k)) {
            params.put(k, value == null ? "" : value);
        }
    }

    public void putIntSetting(String key, int value) {
        putSetting(key, intToStr(value));
    }

    public void saveIntSetting(String key, int value) {
        putIntSetting(key, value);
    }

    public void saveSetting(String key, int value) {
        putIntSetting(key, value);
    }

    public void setIntSetting(String key, int value) {
        putIntSetting(key, value);
    }

    public void saveStringSetting(String key, String value) {
        putSetting(key, value);
    }

    public void setStatInt(String key, int value) {
        putIntSetting(key, value);
    }

    public int getStatInt(String key, int def) {
        return parseInt(getStoredValue(key), def);
    }

    /** Forgets a stored setting; the current value becomes def, or unset when def is empty. */
    public void removeSetting(String key, String def) {
        String k = keyOf(key);
        storedSettings.remove(k);
        // An API value survives removal. Only values from other sources are dropped or set back to
        // def.
        if (!apiParams.containsKey(k)) {
            if (def == null || def.length() < 1) {
                params.remove(k);
            } else {
                params.put(k, def);
            }
        }
    }

    /**
     * Clears the stored settings and every current value but those the API set. The loader
     * applies the command line and reloadSettings again afterwards.
     */
    public boolean resetSettings(int mode, int reason) {
        log(3, "EVENT, reset settings (" + intToStr(reason) + ")");
        storedSettings.clear();
        synchronized (params) {
            params.clear();
            // After a reset only the API values stay current. The command-line values are kept in
            // paramCache so that reloadSettings can apply them again.
            params.putAll(apiParams);
        }
        // The file is deleted as well, or the next loadStoredSettings would bring the cleared
        // values back.
        deleteFile(workPath + STORED_SETTINGS_FILE);
        settingsCleared = true;
        return true;
    }

    /** Applies the stored settings and the remembered command-line values again. */
    public void reloadSettings() {
        // A synchronized map must be locked by hand while it is iterated. Otherwise a concurrent
        // putSetting can throw ConcurrentModificationException.
        synchronized (storedSettings) {
            for (Map.Entry<String, String> e : storedSettings.entrySet()) {
                setParameter(e.getKey(), e.getValue(), true, SOURCE_STORED, false);
            }
        }
        // Command-line values are applied after the stored ones with overwrite set, so the command
        // line wins over stored settings.
        for (Map.Entry<String, String> e : paramCache.entrySet()) {
            setParameter(e.getKey(), e.getValue(), true, SOURCE_CMDLINE, false);
        }
    }

    /** Settings of older versions keep their names here: nothing to migrate. */
    public void migrateSettings() {
    }

    /** Reads the stored-settings file of the work directory into the store. */
    public void loadStoredSettings() {
        String text = readFile(workPath + STORED_SETTINGS_FILE);
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            // A line without '=' or with '=' first has no key and is skipped. The value is split
            // at the first '=', so it may hold more of them.
            if (eq < 1) {
                continue;
            }
            String k = keyOf(line.substring(0, eq));
            // This unescapes the \n, \r and \\ forms that saveStoredSettings writes.
            String v = line.substring(eq + 1).replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\");
            storedSettings.put(k, v);
            setParameter(k, v, true, SOURCE_STORED, false);
        }
        log(5, "EVENT, stored settings loaded: " + intToStr(storedSettings.size()));
    }

    /** Writes the stored settings to the work directory. */
    public boolean saveStoredSettings() {
        StringBuilder sb = new StringBuilder();
        synchronized (storedSettings) {
            for (Map.Entry<String, String> e : storedSettings.entrySet()) {
                // Backslashes are doubled first, then CR and LF are written as \r and \n. Every
                // value stays on one line of the file.
                sb.append(e.getKey()).append('=').append(e.getValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")).append('\n');
            }
        }
        createDirectory(workPath);
        try {
            // The file is rewritten whole, in UTF-8, from a copy built under the lock. A
            // putSetting that runs meanwhile lands in the next save.
            java.nio.file.Files.write(new File(workPath + STORED_SETTINGS_FILE).toPath(), sb.toString().getBytes("UTF-8"));
            return true;
        } catch (Throwable e) {
            logException(2, "save settings", e);
            return false;
        }
    }

    /**
     * Applies a config file's key=value lines (comments start with #, ; or //; [sections] are
     * skipped). Mode SOURCE_SHARED is the shared config file. Returns the server details the text
     * gives ("server,username"), or "" when it names neither.
     */
    public String parseConfig(String text, int mode) {
        if (text == null) {
            return "";
        }
        int source = mode == SOURCE_SHARED ? SOURCE_SHARED : SOURCE_CONFIG;
        String server = "", user = "";
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Comment markers are checked after the trim, so indented comments are skipped too.
            // Keys under [section] headers are applied flat, without their section.
            if (eq < 1 || line.startsWith("#") || line.startsWith(";") || line.startsWith("//") || line.startsWith("[")) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // One pair of surrounding quotes is removed, so "a b" gives a b and a value may start
            // or end with blanks inside the quotes.
            if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                value = value.substring(1, value.length() - 1);
            }
            // Only the uppercase word NULL clears a value. "null" stays as written.
            if (value.equals("NULL")) {
                value = "";
            }
            // overwrite is true, so a later line wins over an earlier line with the same key.
            setParameter(key, value, true, source, false);
            if (key.equalsIgnoreCase("serveraddress")) {
                server = value;
            } else if (key.equalsIgnoreCase("username")) {
                user = value;
            }
        }
        // For example, a text that sets only serveraddress=srv1 gives "srv1,". The caller tells
        // server and user apart by the comma.
        return server.length() > 0 || user.length() > 0 ? server + "," + user : "";
    }

    /** The page the program runs in; a standalone program has none. */
    public URL getDocumentUrl() {
        String url = getSetting("documenturl", "");
        try {
            return url.length() > 0 ? new URL(url) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Values known only while running: 5343 server, 45562 local address, 45563 public address, 75149 network name. */
    public String getRuntimeValue(int id) {
        switch (id) {
            case 5343:
                return getSetting("serveraddress", "");
            case 45562:
                return localIp == null ? "" : localIp;
            case 45563:
                return publicIp == null ? "" : publicIp;
            case 75149:
                return getSetting("ssid", "");
            default:
                return "";
        }
    }

    public String getSetting(int id) {
        return getRuntimeValue(id);
    }

    public String getParameter(int id) {
        return getRuntimeValue(id);
    }

    // ------------------------------------------------------------------ logging

    public void applyLogLevel() {
        traceLevel = logLevel;
        currentLogLevel = logLevel;
        debugLevel = logLevel;
    }

    public void applyLogSettings() {
        if (minLogLevel > 0 && logLevel < minLogLevel) {
            logLevel = minLogLevel;
        }
        if (maxLogLevel > 0 && logLevel > maxLogLevel) {
            logLevel = maxLogLevel;
        }
        applyLogLevel();
    }

    public void setLogFrame(LogFrame frame) {
        logFrame = frame;
    }

    public void setContext(String name) {
        context = name == null ? "" : name;
    }

    /** The last log lines, oldest first. */
    public String recentLog() {
        synchronized (recentLogs) {
            return String.join("\n", recentLogs);
        }
    }

    /**
     * Writes a line to the log when level is at or below logLevel: the log file in logPath, the
     * recent lines the log window shows, and the lines drainLogs hands to the SDK caller.
     */
    public void log(int level, String text) {
        // Lines above the log level are dropped before anything is formatted, so disabled levels
        // cost only this test.
        if (level > logLevel || text == null) {
            return;
        }
        String line = timeString() + " " + intToStr(level) + " " + text;
        // The file is written under the same lock as the recent lines, so lines from different
        // threads do not interleave and the writer is not swapped while one thread writes.
        synchronized (recentLogs) {
            recentLogs.add(line);
            // The window keeps the newest 2000 lines, and the oldest line is dropped.
            if (recentLogs.size() > 2000) {
                recentLogs.removeFirst();
            }
            try {
                File file = new File(logPath + LOG_FILE);
                // full compares the file's bytes with the length of the new line in characters. A
                // maxLogSize of 0 means no limit.
                boolean full = maxLogSize > 0 && file.length() + line.length() > maxLogSize;
                // The writer is opened on the first line and reopened when the file is full, only
                // with canLogToFile and a log folder.
                if ((logWriter == null || full) && logPath.length() > 0 && canLogToFile > 0) {
                    if (logWriter != null) {
                        logWriter.close();
                    }
                    createDirectory(logPath);
                    // A full log starts over.
                    logWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, !full), "UTF-8"));
                }
                if (logWriter != null) {
                    logWriter.write(line);
                    logWriter.write(System.lineSeparator());
                    logWriter.flush();
                }
            } catch (Throwable e) {
                // After a write failure the writer is dropped, so the next line tries to open the
                // file again.
                logWriter = null;
            }
        }
        if (logCaptureLevel >= 1 && pendingLogs != null) {
            synchronized (pendingLogs) {
                // At most 10000 lines wait for drainLogs. The oldest is dropped, so a caller that
                // never drains does not grow memory.
                if (pendingLogs.size() >= 10000) {
                    pendingLogs.remove(0);
                }
                pendingLogs.add(line);
            }
        }
        // The frame is read once, so a setLogFrame(null) from another thread cannot clear it
        // between the test and the call.
        LogFrame lf = logFrame;
        if (lf != null) {
            lf.addLine(line);
        }
    }

    public void putToLog(int level, String text) {
        log(level, text);
    }

    public void logEvent(int level, String text) {
        log(level, text);
    }

    public void logException(int level, String where, Throwable t) {
        log(level, "ERROR, " + where + " " + (t == null ? "" : t.toString()));
        // The stack trace is written only at log level 6 or more. Lower levels get the one-line
        // message.
        if (t != null && logLevel >= 6) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            log(6, sw.toString());
        }
    }

    public void logError(int level, String where, Throwable t) {
        logException(level, where, t);
    }

    public void logDebugException(int level, String where, Throwable t) {
        logException(level, where, t);
    }

    public void logNetworkError(int level, String where, Throwable t) {
        logException(level, where, t);
    }

    public void reportException(int level, String where, Throwable t) {
        logException(level, where, t);
    }

    public void reportError(String where, String text) {
        log(1, "ERROR, " + where + " " + text);
    }

    public void logWarning(String text) {
        log(2, text.startsWith("WARNING") ? text : "WARNING, " + text);
    }

    public void showWarning(String text) {
        logWarning(text);
        if (api != null) {
            api.SetStatusText(text);
        }
    }

    public static void logError(String where, Throwable t) {
        defaultCore().logException(1, where, t);
    }

    public static void reportStaticException(String where, Throwable t) {
        logError(where, t);
    }

    public static void logStatic(int level, String text) {
        defaultCore().log(level, text);
    }

    public static void logFatal(String text) {
        defaultCore().log(1, "ERROR, " + text);
    }

    /** Marks what the calling thread is busy with; shown in the log at level 7. */
    public void setCurrentTask(String task) {
        currentTask = task == null ? "" : task;
        if (logLevel >= 7) {
            log(7, "EVENT, task " + currentTask + " on " + Thread.currentThread().getName());
        }
    }

    public void beginMediaWork(String task) {
        setCurrentTask(task);
    }

    public void beginBackgroundWork(String task) {
        setCurrentTask(task);
    }

    public void beginLightWork(String task) {
        setCurrentTask(task);
    }

    public void checkpoint(String task) {
        setCurrentTask(task);
    }

    public void threadCheckpoint(String task) {
        setCurrentTask(task);
    }

    public void trace(String task) {
        setCurrentTask(task);
    }

    public void traceStep(String task) {
        setCurrentTask(task);
    }

    public void markActive(String task) {
        setCurrentTask(task);
    }

    public void markIdle(String task) {
        setCurrentTask(task);
    }

    public void markMonitoring(String task) {
        setCurrentTask(task);
    }

    public void enterActiveState(String task) {
        setCurrentTask(task);
    }

    public void enterBusyState(String task) {
        setCurrentTask(task);
    }

    public void enterIdleState(String task) {
        setCurrentTask(task);
    }

    public void onThreadStart(String name) {
        setCurrentTask(name);
    }

    public void registerThread(String name) {
        setCurrentTask(name);
    }

    public void threadStarted(String name) {
        setCurrentTask(name);
    }

    public static void staticThreadStarted(String name) {
        defaultCore().setCurrentTask(name);
    }

    public static void initThread(String name) {
        staticThreadStarted(name);
    }

    // ------------------------------------------------------------------ notifications

    /**
     * Hands a notification line to the listener set through the API, or queues it for
     * API_Poll / API_GetNotification. A STATUS line also updates the window's status label.
     */
    public void sendNotification(String line, int origin) {
        if (line == null || line.length() < 1) {
            return;
        }
        if (logLevel >= 5) {
            log(5, "EVENT, notification " + line);
        }
        if (line.startsWith("STATUS,")) {
            String[] parts = line.split(",", -1);
            // A STATUS for line -1 is the status of the phone as a whole and is kept in
            // globalStatusText. Line-specific statuses only go to the label.
            if (parts.length > 2 && parts[1].equals("-1")) {
                globalStatusText = parts[2];
            }
            if (parts.length > 2 && api != null) {
                api.SetStatusText(parts[2]);
            }
        }
        if (line.startsWith("CHAT,") && api != null) {
            SIPNotification.Chat chat = (SIPNotification.Chat) SIPNotification.parse(line);
            api.ShowChat(chat.getPeer(), chat.getMsg());
        }
        Wpapi wpapiServer = api != null ? api.wpapi : null;
        if (wpapiServer != null) {
            wpapiServer.notificationSent(line);
        }
        SIPNotificationListener listener = notificationListener;
        // With a listener set, nothing is queued, so API_Poll then sees no notifications. A
        // listener error is logged and swallowed so the sending thread goes on.
        if (listener != null) {
            try {
                listener.onNotification(SIPNotification.parse(line));
            } catch (Throwable e) {
                logException(2, "notification listener", e);
            }
            return;
        }
        synchronized (notifications) {
            // At most 10000 notifications wait. The oldest is dropped when nobody polls.
            if (notifications.size() >= 10000) {
                notifications.removeFirst();
            }
            notifications.add(line);
            // This wakes every nextNotification caller that waits on the queue.
            notifications.notifyAll();
        }
    }

    public void sendEvent(String line, int origin) {
        sendNotification(line, origin);
    }

    public void sendStatus(String line, int origin) {
        sendNotification(line, origin);
    }

    public void setNotificationListener(SIPNotificationListener listener) {
        notificationListener = listener;
    }

    /** The oldest queued notification, or "" when none arrives within waitMs (0: no wait). */
    public String nextNotification(long waitMs) {
        // The end time is fixed before the lock is taken, so waiting for the lock counts against
        // waitMs.
        long end = System.currentTimeMillis() + waitMs;
        synchronized (notifications) {
            while (notifications.isEmpty() && waitMs > 0) {
                // A wait may end early or spuriously, so the time left is computed again on each
                // turn.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    notifications.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait. Whatever is queued at that moment is still
                    // returned.
                    break;
                }
            }
            return notifications.isEmpty() ? "" : notifications.removeFirst();
        }
    }

    // ------------------------------------------------------------------ licence

    /** Checks the licence key given in licenseid. */
    public void checkLicense() {
        checkLicense(licenseId);
    }

    /**
     * The licence data is hidden and a key cannot be verified here, so no level is ever raised:
     * a given key ends in state 1 (verification failed), no key leaves state 0.
     */
    public void checkLicense(String key) {
        if (key == null || key.trim().length() < 1) {
            return;
        }
        licenseState = 1;
        log(2, "WARNING, License verification failed");
    }

    /** A key the user typed: stored as licenseid and checked. */
    public void handleUserLicenseKey(String key) {
        if (key == null || key.trim().length() < 1) {
            return;
        }
        licenseId = key.trim();
        putSetting("licenseid", licenseId);
        checkLicense(licenseId);
        if (licenseState == 1) {
            // The dialog is modal: it is shown from a task thread of its own.
            new AsyncTaskThread(this, AsyncTaskThread.LCC_ERR_DISPLAY);
        }
    }

    /** Tells the user the licence check failed (a dialog where a display exists). */
    public void displayLccError() {
        log(1, "ERROR, License verification failed");
        if (api != null) {
            api.SetStatusText("License verification failed");
        }
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            javax.swing.JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /** System properties as they were before this program changed them. */
    static final Map<String, String> originalSystemProperties = new HashMap<String, String>();

    /** Sets (or with a null value clears) a system property; false when not allowed. */
    public static boolean setSystemProperty(String key, String value) {
        if (key == null || key.length() < 1) {
            return false;
        }
        try {
            synchronized (originalSystemProperties) {
                // Only the first value before any change is kept, so restoring gives back the
                // value from before this program, even after several changes. A property that was
                // unset is recorded as null.
                if (!originalSystemProperties.containsKey(key)) {
                    originalSystemProperties.put(key, System.getProperty(key));
                }
            }
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Puts back the system properties this program changed. */
    public static void restoreSystemSettings() {
        synchronized (originalSystemProperties) {
            for (Map.Entry<String, String> e : originalSystemProperties.entrySet()) {
                // A property that was unset at first is cleared again instead of being set to a
                // value.
                if (e.getValue() == null) {
                    System.clearProperty(e.getKey());
                } else {
                    System.setProperty(e.getKey(), e.getValue());
                }
            }
            originalSystemProperties.clear();
        }
    }

    /** A timestamp that asks the frame's tick to save the settings soon. */
    public static long startAsyncCfgSave() {
        return now();
    }

    /** The stored volume of the speaker or the microphone (0-100), else def. */
    public int loadVolume(boolean speaker, int def) {
        return getInt(speaker ? "volumeout" : "volumein", def);
    }

    /** Clears the platform flags before the platform setting sets them anew. */
    public void onPlatformSet() {
        isWeb = false;
        isDesktop = false;
        isService = false;
        isUnixService = false;
        isSdk = false;
    }

    /** The extended config file beside a config file: name + "ex" + extension. */
    public String deriveConfigFileEx(String path) {
        if (path == null || path.length() < 1) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // For example, "wpcfg.ini" gives "wpcfgex.ini". A dot in a folder name is ignored, so
        // "d.x/cfg" gives "d.x/cfgex".
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) + "ex" + path.substring(dot) : path + "ex";
    }

    /** Locale given as "en" or "en_US"; an empty name keeps the current one. */
    public void setLocale(String name) {
        if (name == null || name.trim().length() < 1) {
            return;
        }
        String[] p = name.trim().split("[_-]");
        // Both '_' and '-' separate language and country, so "en_US" and "pt-BR" both work.
        locale = p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    public void setLanguage(String name) {
        setLocale(name);
    }

    /** No translations are shipped: texts stay as they are. */
    public String translate(String text) {
        return text == null ? "" : text;
    }

    public String getAppTitle() {
        return appName;
    }

    /** Slots of the external API callbacks, -1..99. */
    final Map<Integer, ExternApi> externApis = new TreeMap<Integer, ExternApi>();

    /** Slot i of the external API callbacks, made on first use. */
    public ExternApi getExternApi(int i) {
        synchronized (externApis) {
            // A slot is made on first use, and later calls get the same object.
            ExternApi e = externApis.get(i);
            if (e == null) {
                e = new ExternApi();
                externApis.put(i, e);
            }
            return e;
        }
    }

    /** The text of the last STATUS notification for the phone as a whole (line -1). */
    public volatile String globalStatusText = "Not Initialized";
    /** Set through the SDK's setIdle: the program's host is idle (in the background). */
    volatile boolean idleMode = false;

    /** 2 online (the engine reached its server), 0 offline (it could not), 1 not known yet. */
    public int getNetworkState() {
        SipHandler engine = sipHandler;
        if (engine == null || !engine.active) {
            return 1;
        }
        if (engine.regState == 2) {
            return 2;
        }
        // With no target, or registration state 3, the phone counts as offline. Any other state
        // leaves it unknown.
        return engine.target == null || engine.regState == 3 ? 0 : 1;
    }

    /** Enters or leaves idle mode; returns true when the mode changed. */
    public boolean changeIdle(boolean idle, int reason, boolean fromApi) {
        boolean changed = idleMode != idle;
        idleMode = idle;
        if (changed) {
            // Only an actual change is logged. Repeating the current mode is silent.
            log(4, "EVENT, idle mode " + boolToStr(idle) + " (" + intToStr(reason) + ")");
        }
        return changed;
    }

    public boolean inIdleMode() {
        return idleMode;
    }

    // ------------------------------------------------------------------ call recording and its upload

    /**
     * voicerecupload: the upload addresses of call recordings, separated by commas, semicolons or
     * blanks. An ftp:// address becomes the FTP target (voiceRecFtpAddr, which voicerecftp_addr
     * may replace), the first http(s):// one the HTTP target (voiceRecHttpAddr, voicerechttp_addr)
     * and a second one its fallback (secondaryUploadUrl). Hidden values give "" and are skipped.
     */
    public void setUploadAddresses(String list) {
        if (list == null) {
            return;
        }
        boolean ftp = false, http = false;
        // The addresses may be separated by commas, semicolons or blanks. Only the first FTP
        // address is used, and the first two HTTP ones.
        for (String item : list.trim().split("[,;\\s]+")) {
            String a = decrypt(item).trim();
            String lower = a.toLowerCase(Locale.ROOT);
            if (a.length() < 1) {
                continue;
            }
            if (lower.startsWith("ftp://")) {
                if (!ftp) {
                    voiceRecFtpAddr = a;
                    ftp = true;
                }
            } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
                if (!http) {
                    voiceRecHttpAddr = a;
                    http = true;
                } else if (secondaryUploadUrl.length() < 1) {
                    secondaryUploadUrl = a;
                }
            } else {
                log(2, "WARNING, voicerecupload: not an ftp:// or http(s):// address: " + a);
            }
        }
    }

    /**
     * Calls may be recorded: voicerecording is on (the loader turns it off below licence level 30
     * or without the recording licence), or the licence allows recording on request.
     */
    public boolean recordingAllowed() {
        return voiceRecording > 0 || (licenseLevel >= 30 && voiceRecordLicense >= 1);
    }

    /**
     * The path of a new recording of ep: file as given when it is an absolute path, else in the
     * recording folder (storagedir when set, else the work directory): file, or
     * voicerecfilenameprefix + "rec_" + date-time + "_" + line + "_" + peer. ".wav" is added to a
     * name without an extension; an existing file is not overwritten (a number is added).
     */
    public String recordingPath(Endpoint ep, String file) {
        // The folder is used as a plain prefix, so it must end with a separator. workPath does,
        // through normalizePath.
        String folder = storageDir.length() > 0 ? storageDir : workPath;
        String name = file == null ? "" : file.trim();
        if (name.length() < 1) {
            String peer = normalizeUploadName(ep.peerNumber);
            name = voiceRecFilenamePrefix + "rec_" + dateTimeString() + "_" + intToStr(ep.line) + (peer.length() > 0 ? "_" + peer : "");
        }
        if (!new File(name).isAbsolute()) {
            name = folder + name;
        }
        // The extension is looked for in the file name only, so a dotted folder name does not
        // count as one.
        if (fileNameOf(name).lastIndexOf('.') <= 0) {
            name = name + ".wav";
        }
        File dir = new File(name).getAbsoluteFile().getParentFile();
        if (dir != null) {
            createDirectory(dir.getPath());
        }
        String base = changeExtension(name, "");
        String ext = name.substring(base.length());
        // A name is skipped while it or its _out or _in split files exist. For example, with
        // "a.wav" taken, "a_2.wav" is tried, then "a_3.wav".
        for (int i = 2; fileExists(name) || fileExists(base + "_out" + ext) || fileExists(base + "_in" + ext); i++) {
            name = base + "_" + intToStr(i) + ext;
            // The search stops once i passes 1000. The name returned then may exist already.
            if (i > 1000) {
                break;
            }
        }
        return name;
    }

    /**
     * A recording file of ep is complete: VREC stage 3 (saved; type 1 file, 5 for a stream of a
     * recording session, source SIPREC), and its upload when an FTP or HTTP address is set.
     */
    public void recordingSaved(Endpoint ep, String path, String detail, String source) {
        sendNotification("VREC," + intToStr(ep.line) + ",3," + ("SIPREC".equals(source) ? 5 : 1) + "," + escape(path) + "," + escape(detail) + "," + source, 255);
        String me = ep.sipHandler != null ? ep.sipHandler.username : getSetting("username", "");
        // For an incoming call the peer called us, so the peer is the caller. For an outgoing call
        // we are the caller.
        uploadRecording(path, ep.callId, me, ep.incoming ? ep.peerNumber : me, ep.incoming ? me : ep.peerNumber, false);
    }

    /**
     * Uploads a recording to the FTP address (FtpUploadThread) and then the HTTP one
     * (HttpUploadThread), one after the other, so that the removal of the local file after an
     * upload (keeprecfiles 0) comes last. retry: a re-run of the retry list (recFilesUpload), which
     * adds nothing to the list again. False when no address is set.
     */
    public boolean uploadRecording(final String path, final String callId, final String user, final String caller, final String called, final boolean retry) {
        final boolean ftp = voiceRecFtpAddr.length() > 0;
        final boolean http = voiceRecHttpAddr.length() > 0 || secondaryUploadUrl.length() > 0;
        if (!ftp && !http) {
            return false;
        }
        // Mode 3 keeps the local file and mode 2 lets the last uploader remove it, following
        // keeprecfiles.
        final int mode = keepRecFiles > 0 ? 3 : 2;
        final String name = fileNameOf(path);
        final PhoneCore core = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (ftp) {
                        // When an HTTP upload follows, the FTP upload must keep the file, so it
                        // always gets mode 3.
                        int m = http ? 3 : mode;
                        Thread u = retry ? new FtpUploadThread(path, name, core, m, true, true)
                                : new FtpUploadThread(path, name, core, m, callId, user, caller, called);
                        u.start();
                        // join makes the uploads run one after the other, so the file is not
                        // removed while the second upload still reads it.
                        u.join();
                    }
                    if (http) {
                        Thread u = retry ? new HttpUploadThread(path, name, core, mode, true)
                                : new HttpUploadThread(path, name, core, mode, callId, user, caller, called);
                        u.start();
                        u.join();
                    }
                } catch (Throwable e) {
                    logException(2, "recording upload " + path, e);
                }
            }
        }, "recupload");
        // A daemon thread, so a slow upload does not keep the program from exiting.
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** The name,path pairs of the retry list (pendingUploads), each path once. */
    List<String[]> pendingUploadList() {
        List<String[]> l = new ArrayList<String[]>();
        Set<String> seen = new HashSet<String>();
        String[] f = pendingUploads.split(",", -1);
        // The list holds "name,path," entries, so the split ends with an empty field. A field
        // without a partner and a repeated path are skipped.
        for (int i = 0; i + 1 < f.length; i += 2) {
            if (f[i + 1].length() > 0 && seen.add(f[i + 1])) {
                l.add(new String[] { f[i], f[i + 1] });
            }
        }
        return l;
    }

    private void pendingUploadsChanged() {
        if (settings != null) {
            settings.asynccfgsave = currentTime();
        }
    }

    /** recFilesUpload: uploads the files of the retry list again; a file that is gone leaves the list. */
    public boolean retryUploads() {
        boolean any = false;
        for (String[] e : pendingUploadList()) {
            if (!fileExists(e[1])) {
                log(3, "WARNING, upload retry: " + e[1] + " is gone");
                // The entry is removed by its exact "name,path," text, which must match how it was
                // added.
                pendingUploads = pendingUploads.replace(e[0] + "," + e[1] + ",", "");
                pendingUploadsChanged();
                continue;
            }
            log(4, "EVENT, upload retry of " + e[1]);
            any |= uploadRecording(e[1], "", "", "", "", true);
        }
        return any;
    }

    /** recFilesDel: deletes the recordings of the retry list and the last recording, and empties the list. */
    public boolean deleteRecFiles() {
        List<String> paths = new ArrayList<String>();
        for (String[] e : pendingUploadList()) {
            paths.add(e[1]);
        }
        if (lastRecordFile.length() > 0) {
            paths.add(lastRecordFile);
        }
        for (String p : paths) {
            log(4, "EVENT, deleting recording " + p);
            deleteFile(p);
            // Copies of the recording in the other formats are deleted with it.
            for (String ext : new String[] { "wav", "mp3", "ogg", "gsm" }) {
                deleteFile(changeExtension(p, ext));
            }
        }
        lastRecordFile = "";
        // clearRecFiles is called first, so the list is emptied even when paths were found.
        return clearRecFiles() || paths.size() > 0;
    }

    /** recFilesClear: forgets the retry list; the files stay. */
    public boolean clearRecFiles() {
        boolean had = pendingUploads.length() > 0;
        pendingUploads = "";
        pendingUploadsChanged();
        return had;
    }

    /** The server's address for the SERVER placeholder of upload addresses (a sip: scheme dropped). */
    public String addressOf(String server) {
        String s = server == null ? "" : server.trim();
        // Only a leading sip: or sips: is dropped. A port stays.
        return s.replaceFirst("^sips?:", "");
    }

    // ------------------------------------------------------------------ HTTP and files

    /** Guards memoryDownload and downloadBuffer while a download into memory runs. */
    final Object downloadLock = new Object();

    /**
     * An HTTP(S) request: GET, or POST with post as its body when post is not empty or forcePost
     * (form data when it holds "=", else text). The answer's body, or null when the request fails
     * or the server answers 400 or more. Other URL schemes (ftp:) are read with URLConnection.
     */
    public byte[] httpFetch(String url, String post, boolean forcePost) {
        if (url == null || url.trim().length() < 1) {
            return null;
        }
        String u = url.trim();
        boolean isPost = forcePost || (post != null && post.length() > 0);
        try {
            // initHttps runs before an https connection is opened, so the settings it makes
            // already apply to this request.
            if (u.regionMatches(true, 0, "https", 0, 5)) {
                initHttps();
            }
            URLConnection c = new URL(u).openConnection();
            // The connect timeout is 10 s and the read timeout 30 s, so a dead server cannot hold
            // a task thread forever.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setAllowUserInteraction(false);
            HttpURLConnection h = c instanceof HttpURLConnection ? (HttpURLConnection) c : null;
            // A body is sent only over HTTP(S). Another scheme is always read as a plain download.
            if (isPost && h != null) {
                byte[] body = (post == null ? "" : post).getBytes("UTF-8");
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                // A body holding '=' after its first character is sent as a form, anything else as
                // plain text.
                h.setRequestProperty("Content-Type", post != null && post.indexOf('=') > 0 ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/plain; charset=UTF-8");
                // Fixed-length mode sets Content-Length and sends the body without buffering it a
                // second time.
                h.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = h.getOutputStream()) {
                    out.write(body);
                }
            }
            if (h != null) {
                // The status is read before the body: for 400 or more, getInputStream would throw
                // instead of letting the method log the code and give null.
                int code = h.getResponseCode();
                if (code >= 400) {
                    log(3, "WARNING, http " + (isPost ? "POST " : "GET ") + u + " answered " + intToStr(code));
                    h.disconnect();
                    return null;
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    b.write(buf, 0, n);
                }
                log(5, "EVENT, http " + (isPost ? "POST " : "GET ") + u + ": " + intToStr(b.size()) + " bytes");
                return b.toByteArray();
            }
        } catch (Throwable e) {
            logException(3, "http request " + u, e);
            return null;
        }
    }

    /** HTTP GET (post empty) or POST; the answer's text, "" when the request failed (tasks HTTP_REQ and HTTP_REQ_SCURL). */
    public String httpRequest(String url, String post) {
        byte[] b = httpFetch(url, post, false);
        return b == null ? "" : bytesToStr(b, 0, b.length);
    }

    /**
     * The server contact check (task API_REQ): the query (the contact list) goes as POST data to
     * the server's HTTP API address (http_addr); "" without one.
     */
    public String apiRequest(String query) {
        // httpAddr may be stored encrypted, so it is read through decrypt. A hidden value gives ""
        // and no request is made.
        String addr = decrypt(httpAddr).trim();
        if (addr.length() < 1) {
            log(3, "WARNING, api request without an http_addr");
            return "";
        }
        return httpRequest(addr, query == null ? "" : query);
    }

    /** A file name of the API: an absolute path as it is, else in the work directory. */
    public String apiFilePath(String name) {
        String n = name == null ? "" : name.trim();
        if (n.length() < 1) {
            return "";
        }
        // A relative name lands in the work folder, which ends with a separator.
        return new File(n).isAbsolute() ? n : workPath + n;
    }

    /**
     * Saves a file in the background: text as UTF-8 (task WRITE_TEXT_FILE), or raw, each character
     * of data one byte (task WRITE_BINARY_FILE). The file counts as pending (pendingFileWrites)
     * until written.
     */
    public boolean saveApiFile(String name, String data, boolean raw) {
        String path = apiFilePath(name);
        if (path.length() < 1) {
            return false;
        }
        synchronized (this) {
            // The path is wrapped in commas so that loadApiFile matches whole paths only: "a.txt"
            // does not match "ba.txt".
            pendingFileWrites = pendingFileWrites + "," + path + ",";
        }
        AsyncTaskThread t = new AsyncTaskThread(this);
        if (raw) {
            t.taskType = AsyncTaskThread.WRITE_BINARY_FILE;
            // ISO-8859-1 turns each character 0..255 into exactly that byte, so binary data that
            // came as text keeps its bytes.
            t.buffer = (data == null ? "" : data).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            t.param1 = t.buffer.length;
            t.param1Str = path;
        } else {
            t.taskType = AsyncTaskThread.WRITE_TEXT_FILE;
            t.param1Str = data == null ? "" : data;
            t.param2Str = path;
            t.flag = false;
        }
        t.start();
        return true;
    }

    /** A file's text (UTF-8), after a save of it still pending is done (at most 10 s); "" when it cannot be read. */
    public String loadApiFile(String name) {
        String path = apiFilePath(name);
        long end = now() + 10000;
        // A read waits, polling every 20 ms and at most 10 s, while a save of the same path is
        // still pending. After that it reads whatever is there.
        while (pendingFileWrites.contains("," + path + ",") && now() < end) {
            sleepMs(20);
        }
        return readFile(path);
    }

    /** Where remote files are: ftp_addr, else http_addr; "" when neither is set. */
    public String remoteFileAddress() {
        String a = decrypt(ftpAddr).trim();
        return a.length() > 0 ? a : decrypt(httpAddr).trim();
    }

    /** A file's address at addr: FILENAME replaced by the name, else "/" + name appended. */
    public String fileUrl(String addr, String name) {
        int ix = addr.indexOf("FILENAME");
        if (ix >= 0) {
            return addr.substring(0, ix) + name + addr.substring(ix + 8);
        }
        // Without FILENAME exactly one "/" joins address and name.
        return addr.endsWith("/") ? addr + name : addr + "/" + name;
    }

    static boolean isHttpUrl(String url) {
        String l = url.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /**
     * Saves data as the file name locally (work directory) and uploads it to the remote address:
     * FtpUploadThread for ftp_addr, else HttpUploadThread (multipart POST) for http_addr.
     */
    public boolean saveFileRemote(String name, String data) {
        String addr = remoteFileAddress();
        String path = apiFilePath(name);
        if (addr.length() < 1 || path.length() < 1) {
            log(3, "WARNING, save remote file without ftp_addr or http_addr: " + name);
            return false;
        }
        writeTextFile(data, path, false);
        String remoteName = fileNameOf(path);
        Thread t = isHttpUrl(addr) ? new HttpUploadThread(addr, path, remoteName, this) : new FtpUploadThread(addr, path, remoteName, this);
        t.start();
        return true;
    }

    /**
     * Downloads the file name from addr into localPath (wait: on this thread); true when bytes
     * came (or, not waiting, when the download started). An FTP address goes through FtpDownload,
     * where "" stands for its own default, ftp_addr.
     */
    public boolean downloadFile(String addr, String name, String localPath, boolean wait) {
        if (isHttpUrl(addr)) {
            final String url = fileUrl(addr, name);
            Runnable r = new Runnable() {
                public void run() {
                    byte[] b = httpFetch(url, "", false);
                    if (b == null || b.length < 1) {
                        reportError("ERROR: download failed", localPath);
                    } else {
                        writeBinaryFile(b, b.length, localPath);
                    }
                }
            };
            if (!wait) {
                new Thread(r, "HTTPDownload").start();
                return true;
            }
            r.run();
            return fileExists(localPath);
        }
        FtpDownload d = new FtpDownload(this, addr, name, localPath, FtpDownload.MODE_SAVE);
        if (!wait) {
            d.start();
            return true;
        }
        d.run();
        return getFileSize(localPath) > 0;
    }

    /** The text of the file name at addr (HTTP GET, or FtpDownload into memory, "" its default address); "" when none came. */
    public String downloadText(String addr, String name) {
        if (isHttpUrl(addr)) {
            return httpRequest(fileUrl(addr, name), "");
        }
        // One lock serializes memory downloads because FtpDownload fills the shared
        // downloadBuffer. Two at once would mix their texts.
        synchronized (downloadLock) {
            downloadBuffer = "";
            memoryDownload = 1;
            new FtpDownload(this, addr, name, "", FtpDownload.MODE_SAVE).run();
            String text = downloadBuffer;
            downloadBuffer = "";
            return text;
        }
    }

    /** Downloads the file name from the remote address into the work directory, in the background. */
    public boolean loadFileRemote(String name) {
        String addr = remoteFileAddress();
        String path = apiFilePath(name);
        if (addr.length() < 1 || path.length() < 1) {
            log(3, "WARNING, load remote file without ftp_addr or http_addr: " + name);
            return false;
        }
        // An FTP address is passed as "", so FtpDownload falls back to ftp_addr itself.
        return downloadFile(isHttpUrl(addr) ? addr : "", fileNameOf(path), path, false);
    }

    /** The text of the file name at the remote address; "" when none came. */
    public String loadFileRemoteSync(String name) {
        String addr = remoteFileAddress();
        if (addr.length() < 1 || name == null || name.trim().length() < 1) {
            log(3, "WARNING, load remote file without ftp_addr or http_addr: " + name);
            return "";
        }
        return downloadText(isHttpUrl(addr) ? addr : "", fileNameOf(name.trim()));
    }

    /** Opens (edit: edits) a downloaded file with the desktop's program for it, where there is a desktop. */
    public void openFile(boolean edit, String path) {
        try {
            if (java.awt.GraphicsEnvironment.isHeadless() || !java.awt.Desktop.isDesktopSupported()) {
                log(4, "EVENT, no desktop to open " + path);
                return;
            }
            java.awt.Desktop d = java.awt.Desktop.getDesktop();
            if (edit && d.isSupported(java.awt.Desktop.Action.EDIT)) {
                d.edit(new File(path));
            } else if (d.isSupported(java.awt.Desktop.Action.OPEN)) {
                d.open(new File(path));
            }
        } catch (Throwable e) {
            logException(3, "open file " + path, e);
        }
    }

    // ------------------------------------------------------------------ provisioning

    /**
     * Auto-provisioning, as applyConfiguration calls it with the server key (a server given
     * without domain or port). The configuration comes from ftp_autoprovisioning, else ftp_addr
     * (HTTP(S) or FTP, through FtpDownload): FILENAME in the address becomes "KEY.ini" (the config
     * file name when there is no key), an address without it gets "/KEY.ini" appended. The answer's
     * key=value lines are applied like a config file (getParameter shows them); its serveraddress,
     * or an answer that is one address alone, becomes provisionResult, which the loader takes as
     * the server. On success the key is stored as lastopcode. full: provisioning forced (state 3
     * or more); light: the periodic check; both only go to the log, as does mode. Then the contact
     * list (loadcontacts 4: "contacts.txt" from ftp_contacts, else ftp_addr) is downloaded into the
     * work directory and read into the contacts (as setContacts takes them).
     */
    public void provisionDevice(String key, boolean full, boolean light, int mode) {
        provisionResult = "";
        String k = key == null ? "" : key.trim();
        String addr = decrypt(ftpAutoProvisioning).trim();
        if (addr.length() < 1) {
            addr = decrypt(ftpAddr).trim();
        }
        log(4, "EVENT, autoprovisioning " + k + " (" + (full ? "full" : light ? "light" : "") + ", " + intToStr(mode) + ")");
        if (addr.length() < 1) {
            log(2, "WARNING, autoprovisioning without an address (ftp_autoprovisioning or ftp_addr)");
            return;
        }
        String text = downloadText(addr, k.length() > 0 ? k + ".ini" : configFileName).trim();
        if (text.length() < 1) {
            log(2, "WARNING, autoprovisioning: no configuration for " + k);
            return;
        }
        String server;
        // An answer without '=' or a line break is taken as one server address, not as a config
        // file.
        if (text.indexOf('=') < 0 && text.indexOf('\n') < 0) {
            server = text;
        } else {
            parseConfig(text, SOURCE_CONFIG);
            String v = lookupDefault(text, "serveraddress");
            server = v == null ? "" : v.trim();
            // Surrounding quotes are removed, as parseConfig does for the same line.
            if (server.length() > 1 && server.startsWith("\"") && server.endsWith("\"")) {
                server = server.substring(1, server.length() - 1);
            }
        }
        provisionResult = server;
        if (k.length() > 0) {
            putSetting("lastopcode", k);
        }
        log(4, "EVENT, autoprovisioning applied" + (server.length() > 0 ? ", server " + server : ""));

        String contacts = decrypt(ftpContacts).trim();
        if (contacts.length() < 1) {
            contacts = decrypt(ftpAddr).trim();
        }
        // The contact file is fetched on this thread (wait true), so the contacts are set only
        // after it was written.
        if (loadContacts >= 4 && contacts.length() > 0 && downloadFile(contacts, "contacts.txt", workPath + "contacts.txt", true)) {
            setContactList(readFile(workPath + "contacts.txt"));
        }
    }

    // ------------------------------------------------------------------ presence, contacts and lists

    /** The subscriptions of the running engine, null when the engine does not run. */
    public Subscriber activeSubscriber() {
        SipHandler h = sipHandler;
        Subscriber s = subscriber;
        return h != null && h.active && !h.stopping && s != null && s.sip == h ? s : null;
    }

    /** Our presence status: the last one set (lastpresence), "Available" when none was. */
    public String ourPresence() {
        return Subscriber.statusOrDefault(lastPresence);
    }

    /** The server API has an address (http_addr, where apiRequest sends the API_REQ task's request). */
    public boolean hasApiAddress() {
        return decrypt(httpAddr).trim().length() > 0;
    }

    /** The form fields of a server API request about a list of users: op, our username, the list, the API key. */
    public String apiQuery(String op, String users) {
        String key = decrypt(serverApiKey).trim();
        try {
            return "op=" + op + "&username=" + URLEncoder.encode(getSetting("username", ""), "UTF-8") + "&contacts="
                    + URLEncoder.encode(users == null ? "" : users, "UTF-8")
                    + (key.length() > 0 ? "&apikey=" + URLEncoder.encode(key, "UTF-8") : "");
        } catch (Throwable e) {
            return "op=" + op;
        }
    }

    /** A number or address as the lists and contacts compare it (Subscriber.numberKey). */
    public String numberKey(String number) {
        return Subscriber.numberKey(number);
    }

    /** A list as it is kept: the numberKey of each item (separated by commas, semicolons or lines), comma separated. */
    public String normalizeList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String item : (list == null ? "" : list).split("[,;\\r\\n]+")) {
            String k = numberKey(item);
            // Items that give the same numberKey are kept once, in the order of first appearance.
            if (k.length() > 0 && !inList(sb.toString(), k)) {
                sb.append(sb.length() > 0 ? "," : "").append(k);
            }
        }
        return sb.toString();
    }

    /** The list (comma separated, as kept) holds this number. */
    public boolean inList(String list, String number) {
        String k = numberKey(number);
        // Both sides are wrapped in commas so that only whole items match: "123" is not found in
        // "1234".
        return k.length() > 0 && ("," + (list == null ? "" : list) + ",").contains("," + k + ",");
    }

    /**
     * Why a caller is refused: 0 not blocked, 1 blacklisted, 2 not on the whitelist while blockmode
     * is 1 (whitelist only). A whitelisted number is never blocked.
     */
    public int blockType(String number) {
        String k = numberKey(number);
        // The whitelist is checked first, so a number on both lists is let through.
        if (inList(whitelist, k)) {
            return 0;
        }
        if (inList(blacklist, k)) {
            return 1;
        }
        return blockMode == 1 ? 2 : 0;
    }

    /** The caller (number, user or SIP address) is refused: blacklisted, or not whitelisted in whitelist-only mode. */
    public boolean isBlocked(String number) {
        int type = blockType(number);
        if (type > 0) {
            log(3, "EVENT, blocked " + number + (type == 1 ? " (blacklist)" : " (not on the whitelist)"));
        }
        return type > 0;
    }

    /** Sets the blacklist (true) or the whitelist, kept in the settings store. */
    public void setBlockList(boolean black, String list) {
        String l = normalizeList(list);
        if (black) {
            blacklist = l;
        } else {
            whitelist = l;
        }
        putSetting(black ? "blacklist" : "whitelist", l);
    }

    /** The contact ids (users or numbers), comma separated, as kept in the "contacts" setting. */
    public String contactList() {
        // The stored setting wins. The field is only the default when the setting is unset.
        contacts = getSetting("contacts", contacts).trim();
        return contacts;
    }

    void putContactList(String list) {
        contacts = list;
        putSetting("contacts", list);
    }

    /** A contact id made of a user, number or SIP address. */
    public String contactId(String dest) {
        return numberKey(dest);
    }

    /** The id of the contact with this id, SIP address, phone number, speed dial or name; "" when none. */
    public String findContact(String dest) {
        if (dest == null || dest.trim().length() < 1) {
            return "";
        }
        String d = dest.trim();
        String key = contactId(d);
        List<String> ids = Subscriber.split(contactList());
        for (String id : ids) {
            // An exact id match is tried before any field match, so a contact whose id equals the
            // destination wins over one that only has it as a phone number.
            if (id.equalsIgnoreCase(key)) {
                return id;
            }
        }
        for (String id : ids) {
            if ((key.length() > 0 && (key.equals(numberKey(contactField(id, "phone"))) || key.equals(numberKey(contactField(id, "sip")))))
                    || d.equals(contactField(id, "speeddial")) || d.equalsIgnoreCase(contactField(id, "name"))) {
                return id;
            }
        }
        return "";
    }

    /** A field of a contact: name, phone, sip or speeddial ("" when not set). */
    public String contactField(String id, String field) {
        return getSetting("contact_" + id + "_" + field, "");
    }

    /** Adds the contact when it is new; its id, "" when dest gives none. */
    public String addContact(String dest) {
        String id = findContact(dest);
        if (id.length() > 0) {
            return id;
        }
        id = contactId(dest);
        if (id.length() < 1) {
            return "";
        }
        String list = contactList();
        putContactList(list.length() > 0 ? list + "," + id : id);
        log(4, "EVENT, contact added: " + id);
        return id;
    }

    /** Sets a field of the contact dest (which is added when new). */
    public boolean setContactField(String dest, String field, String value) {
        String id = addContact(dest);
        if (id.length() < 1) {
            return false;
        }
        putSetting("contact_" + id + "_" + field, value == null ? "" : value.trim());
        return true;
    }

    /** Removes a contact and its fields; false when there was none. */
    public boolean removeContact(String dest) {
        String id = findContact(dest);
        if (id.length() < 1) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String x : Subscriber.split(contactList())) {
            if (!x.equalsIgnoreCase(id)) {
                sb.append(sb.length() > 0 ? "," : "").append(x);
            }
        }
        putContactList(sb.toString());
        for (String f : new String[] { "name", "phone", "sip", "speeddial" }) {
            removeSetting("contact_" + id + "_" + f, "");
        }
        return true;
    }

    /** Replaces the contact list (ids separated by commas, semicolons or spaces); the fields of dropped ids go. */
    public void setContactList(String list) {
        List<String> keep = new ArrayList<String>();
        for (String x : Subscriber.split(list)) {
            String id = contactId(x);
            if (id.length() > 0 && !keep.contains(id)) {
                keep.add(id);
            }
        }
        // Each dropped id is removed with its fields. The final write below then stores exactly
        // the kept ids.
        for (String old : Subscriber.split(contactList())) {
            if (!keep.contains(old)) {
                removeContact(old);
            }
        }
        putContactList(String.join(",", keep));
    }

    /** One contact as "id,name,phone,sip,speeddial" (commas inside fields become ';'); "" when none. */
    public String contactRecord(String dest) {
        String id = findContact(dest);
        if (id.length() < 1) {
            return "";
        }
        return id + "," + escape(contactField(id, "name")) + "," + escape(contactField(id, "phone")) + ","
                + escape(contactField(id, "sip")) + "," + escape(contactField(id, "speeddial"));
    }

    /** The last presence known of a contact or user: its PRESENCE notification line, "" when none. */
    public String presenceLine(String dest) {
        String id = findContact(dest);
        String line = Subscriber.PRESENCE_LINES.get(id.length() > 0 ? id : contactId(dest));
        return line == null ? "" : line;
    }

    // ---- network discovery: DNS through JNDI, the local address, connectivity ----

    /** SRV lookups for a server given as a domain without a port (RFC 3263); checksrvrecords=0 turns them off. */
    public int checkSrvRecords = 1;
    /** The InetCheckThread probes the server while the engine runs. */
    public boolean inetCheckEnabled = true;
    /** What the last connectivity probe found: 0 not known, 1 the server did not answer, 2 it did. */
    public volatile int inetState = 0;
    /** The local address towards the server at the last check; another one means another network. */
    String inetLocalAddress = "";

    /**
     * The DNS servers JNDI asks, as its provider URL: those of the dnsserver setting ("host",
     * "host:port", several separated by commas or spaces) as "dns://host:port", else "dns:" (the
     * resolvers the system is configured with).
     */
    String dnsProviderUrl() {
        StringBuilder sb = new StringBuilder();
        for (String s : getSetting("dnsserver", "").trim().split("[,\\s]+")) {
            if (s.length() < 1) {
                continue;
            }
            String host = hostPart(s);
            if (host.indexOf(':') >= 0) {
                host = "[" + host + "]";
            }
            // Several servers are joined with blanks, which JNDI takes as a list of provider URLs
            // to try in turn.
            sb.append(sb.length() > 0 ? " " : "").append("dns://").append(host).append(':').append(intToStr(portPart(s, 53)));
        }
        return sb.length() > 0 ? sb.toString() : "dns:";
    }

    /** The records of one type ("SRV", "A", "AAAA") of a name, asked through JNDI; empty when none or on failure. */
    List<String> dnsQuery(String name, String type) {
        List<String> out = new ArrayList<String>();
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", dnsProviderUrl());
        // JNDI waits 1000 ms for the first answer and retries twice, which keeps a lookup for a
        // missing record short.
        env.put("com.sun.jndi.dns.timeout.initial", "1000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        javax.naming.directory.DirContext ctx = null;
        try {
            ctx = new javax.naming.directory.InitialDirContext(env);
            javax.naming.directory.Attribute a = ctx.getAttributes(name, new String[] { type }).get(type);
            for (int i = 0; a != null && i < a.size(); i++) {
                out.add(String.valueOf(a.get(i)).trim());
            }
        } catch (Throwable e) {
            if (logLevel >= 5) {
                log(5, "EVENT, dns " + type + " " + name + ": " + e);
            }
        } finally {
            // The context is closed in every case, also after a failed query, so no DNS socket
            // stays open.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Throwable e) {
                }
            }
        }
        return out;
    }

    /** A name's addresses from DNS (JNDI): the A records, then the AAAA ones when IPv6 is on. */
    List<String> dnsAddresses(String name) {
        List<String> out = new ArrayList<String>();
        for (String a : dnsQuery(name, "A")) {
            out.add(normalizeAddress(a, 0, false));
        }
        // AAAA records are asked only with IPv6 enabled, so an IPv4-only setup never receives an
        // address it cannot reach.
        if (ipv6Enabled) {
            for (String a : dnsQuery(name, "AAAA")) {
                out.add(normalizeAddress(a, 0, false));
            }
        }
        return out;
    }

    /** A name's addresses from the system resolver (hosts file, the system's DNS); empty when none. */
    List<String> systemAddresses(String name) {
        List<String> out = new ArrayList<String>();
        try {
            for (InetAddress a : InetAddress.getAllByName(name)) {
                out.add(normalizeAddress(a.getHostAddress(), 0, false));
            }
        } catch (Throwable e) {
        }
        return out;
    }

    /**
     * A host's addresses for resolveHost: from the servers of the dnsserver setting when it names
     * any (the system resolver for names they do not know), else from the system resolver.
     */
    String[] lookupAll(String name) throws UnknownHostException {
        // With dnsserver set, JNDI asks those servers first. The system resolver is used when they
        // give nothing, so names from the hosts file still resolve.
        List<String> l = getSetting("dnsserver", "").trim().length() > 0 ? dnsAddresses(name) : new ArrayList<String>();
        if (l.isEmpty()) {
            l = systemAddresses(name);
        }
        // Both resolvers empty is reported as UnknownHostException, which resolveHost turns into
        // "".
        if (l.isEmpty()) {
            throw new UnknownHostException(name);
        }
        return l.toArray(new String[0]);
    }

    /** Keeps a lookup's addresses for the host (resolveHost's cache, alternativeAddress). */
    private void rememberAddresses(String name, List<String> list) {
        if (list.size() > 0) {
            synchronized (knownAddresses) {
                hostAddresses.put(name, list.toArray(new String[0]));
            }
        }
    }

    /**
     * The SRV records of a domain (task DNS_LOOKUP_SRV, the engine's server lookup): host is the
     * full record name ("_sip._udp.example.org") or a domain, for which _sip._udp (_sip._tcp with
     * forceTcp) is asked. The targets come as "host:port" separated by commas in the order to try
     * them (RFC 2782: lowest priority first, by weighted chance within one priority); "" when none.
     */
    public String lookupSrv(String host, boolean forceTcp, int caller) {
        String h = normalizeAddress(host, 0, false);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        if (h.length() < 1 || isIpAddress(h)) {
            return "";
        }
        // A name that starts with '_' is already a full SRV record name and is used as it is.
        // Otherwise _sip._udp is asked, or _sip._tcp when forceTcp is set.
        String name = h.startsWith("_") ? h : (forceTcp ? "_sip._tcp." : "_sip._udp.") + h;
        // priority, weight, port, target
        List<String[]> recs = new ArrayList<String[]>();
        for (String r : dnsQuery(name, "SRV")) {
            String[] f = r.split("\\s+");
            // The fields are priority, weight, port and target. A target of "." means the service
            // is not offered at this domain, so that record is dropped.
            if (f.length >= 4 && !f[3].equals(".")) {
                recs.add(f);
            }
        }
        // A priority that cannot be parsed sorts last as 65535. List.sort is stable, so equal
        // priorities keep DNS order before the weighted draw.
        recs.sort((a, b) -> Integer.compare(parseInt(a[0], 65535), parseInt(b[0], 65535)));
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        while (!recs.isEmpty()) {
            String prio = recs.get(0)[0];
            List<String[]> same = new ArrayList<String[]>();
            for (String[] r : recs) {
                if (parseInt(r[0], 65535) == parseInt(prio, 65535)) {
                    same.add(r);
                }
            }
            // The whole group of equal priority is taken out and ordered by weighted chance,
            // before the next higher priority number is looked at.
            recs.removeAll(same);
            while (!same.isEmpty()) {
                int total = 0;
                for (String[] r : same) {
                    total += Math.max(0, parseInt(r[1], 0));
                }
                // pick runs from 0 to total inclusive. For example, weights 10 and 30 give total
                // 40: picks 0..10 choose the first record (11 of 41 values), and 11..40 choose the
                // second. A weight of 0 is only chosen on pick 0 while it is first.
                int pick = total > 0 ? rnd.nextInt(total + 1) : 0;
                // When every weight is 0, total and pick are 0 and the first record is taken each
                // time, so the group keeps DNS order.
                String[] chosen = same.get(0);
                int sum = 0;
                for (String[] r : same) {
                    sum += Math.max(0, parseInt(r[1], 0));
                    if (sum >= pick) {
                        chosen = r;
                        break;
                    }
                }
                same.remove(chosen);
                // The trailing root dot is dropped from the target. A port that cannot be parsed
                // becomes 5060.
                String target = chosen[3].endsWith(".") ? chosen[3].substring(0, chosen[3].length() - 1) : chosen[3];
                sb.append(sb.length() > 0 ? "," : "").append(formatAddress(target, parseInt(chosen[2], 5060)));
            }
        }
        if (logLevel >= 4) {
            log(4, "EVENT, dns srv " + name + ": " + (sb.length() > 0 ? sb.toString() : "none"));
        }
        return sb.toString();
    }

    /** The first address of a host from DNS (task DNS_LOOKUP_A), asked through JNDI; all of them are remembered. "" when none. */
    public String lookupA(String host, boolean forceTcp, int caller) {
        String name = normalizeAddress(host, 0, false);
        if (isIpAddress(name)) {
            return name;
        }
        List<String> l = dnsAddresses(name);
        rememberAddresses(name, l);
        return l.isEmpty() ? "" : l.get(0);
    }

    /** lookupA through the system resolver instead (dnsResolverMode other than 0). */
    public String lookupAAlternative(String host, boolean forceTcp, int caller) {
        String name = normalizeAddress(host, 0, false);
        if (isIpAddress(name)) {
            return name;
        }
        List<String> l = systemAddresses(name);
        rememberAddresses(name, l);
        return l.isEmpty() ? "" : l.get(0);
    }

    /** The address remembered for a host from its last lookup ("" when none; with lookup, it is looked up then). */
    public String getCachedAddress(String host, boolean lookup) {
        String name = normalizeAddress(host, 0, false);
        if (name.length() < 1 || isIpAddress(name)) {
            return name;
        }
        synchronized (knownAddresses) {
            String[] list = hostAddresses.get(name);
            if (list != null && list.length > 0) {
                return list[0];
            }
        }
        return lookup ? resolveHost(name, false, true) : "";
    }

    /**
     * A host looked up again now, not from the cache (task DNSLOOKUP_G): through DNS, or the system
     * resolver with dnsResolverMode other than 0 (each falls back to the other for a name it does
     * not know). remember keeps the addresses. The first address, "" when none.
     */
    public String resolveAddress(String host, int caller, boolean forceTcp, boolean remember) {
        String name = normalizeAddress(host, 0, false);
        if (name.length() < 1 || isIpAddress(name)) {
            return name;
        }
        List<String> l = dnsResolverMode != 0 ? systemAddresses(name) : dnsAddresses(name);
        if (l.isEmpty()) {
            l = dnsResolverMode != 0 ? dnsAddresses(name) : systemAddresses(name);
        }
        if (remember) {
            rememberAddresses(name, l);
        }
        return l.isEmpty() ? "" : l.get(0);
    }

    /** A server host moved to ip (task DNSLOOKUP_G): ip comes first among its addresses; apply also shows it as the server's address. */
    public void setServerAddress(String host, String ip, boolean apply) {
        String name = normalizeAddress(host, 0, false);
        String a = normalizeAddress(ip, 0, false);
        if (name.length() < 1 || !isIpAddress(a)) {
            return;
        }
        synchronized (knownAddresses) {
            List<String> l = new ArrayList<String>();
            l.add(a);
            String[] old = hostAddresses.get(name);
            for (int i = 0; old != null && i < old.length; i++) {
                // The new address moves to the front. The older addresses follow in their order,
                // and a duplicate is dropped.
                if (!old[i].equals(a)) {
                    l.add(old[i]);
                }
            }
            hostAddresses.put(name, l.toArray(new String[0]));
            // Its failure record is dropped, so the moved address is not passed over.
            failedAddresses.remove(a);
        }
        if (apply && api != null && isServerHost(name)) {
            api.serveraddr = a;
        }
        log(3, "EVENT, server address of " + name + " is now " + a);
    }

    /**
     * The engine follows a server address that changed: over UDP the next message goes to the
     * new address; a TCP or TLS connection is made again.
     */
    public void resetTransports() {
        final SipHandler h = sipHandler;
        if (h == null || !h.active) {
            return;
        }
        // The change runs on the engine's own thread through post, so it does not race with the
        // engine's sending.
        h.post(() -> {
            // Over UDP only the target is resolved again. TCP and TLS must close and open their
            // connection.
            if (h.transport == 0 && h.udpSocket != null) {
                try {
                    h.resolveTarget();
                } catch (Throwable e) {
                    logException(3, "reset transports", e);
                }
            } else {
                h.closeTransport();
                h.openTransport();
            }
        });
    }

    /** The outbound proxy of the settings, else the server ("host[:port]", without "sip:"); "" when none. */
    String serverFromSettings() {
        String s = api != null ? api.cfgproxyaddress.trim() : "";
        if (s.length() < 1 && api != null) {
            s = api.GetFieldServer().trim();
        }
        if (s.length() < 1) {
            s = getSetting("serveraddress", "").trim();
        }
        // Only a lowercase-insensitive "sip:" prefix is dropped here. A "sips:" server keeps its
        // scheme.
        return s.toLowerCase(Locale.ROOT).startsWith("sip:") ? s.substring(4) : s;
    }

    /** A host the engine sends to: the server or proxy of the settings, or the host the engine resolved (an SRV target). */
    public boolean isServerHost(String host) {
        String a = normalizeAddress(host, 0, false);
        if (a.length() < 1) {
            return false;
        }
        SipHandler h = sipHandler;
        if (h != null && (a.equals(normalizeAddress(h.serverHost, 0, false)) || a.equals(normalizeAddress(h.targetHost, 0, false)))) {
            return true;
        }
        String proxy = api != null ? api.cfgproxyaddress : "";
        for (String s : new String[] { serverFromSettings(), proxy, getSetting("serveraddress", ""), serverAddress, proxyAddress }) {
            String x = s == null ? "" : s.trim();
            if (x.toLowerCase(Locale.ROOT).startsWith("sip:")) {
                x = x.substring(4);
            }
            if (x.length() > 0 && a.equals(normalizeAddress(x, 0, false))) {
                return true;
            }
        }
        return false;
    }

    /** Where connectivity is tested and the local address learnt: the engine's target, else the server of the settings; null when none. */
    InetSocketAddress serverSocketAddress() {
        SipHandler h = sipHandler;
        if (h != null && h.target != null) {
            return new InetSocketAddress(h.target, h.targetPort);
        }
        String s = serverFromSettings();
        // The cached address is used first, so this runs without a new DNS lookup on every probe.
        // The port defaults to 5060.
        String ip = s.length() > 0 ? resolveHost(hostPart(s), true, true) : "";
        return isIpAddress(ip) ? new InetSocketAddress(ip, portPart(s, 5060)) : null;
    }

    /**
     * The local address towards the server (task LOCAL_IP_FROM_GOOGLE): a UDP socket connected to
     * the server's address, which sends nothing, shows the interface the system would use. ""
     * without a server.
     */
    public String getLocalAddressFromGoogle() {
        InetSocketAddress to = serverSocketAddress();
        if (to == null) {
            return "";
        }
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet. It only makes the system choose the route
            // and the local address.
            s.connect(to);
            InetAddress local = s.getLocalAddress();
            // The wildcard address means the system chose no interface, which is reported as "".
            return local == null || local.isAnyLocalAddress() ? "" : addressToString(local);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * One reachability test of the server: over UDP a keep-alive (CRLF CRLF, which servers ignore)
     * from a connected socket, where an ICMP error means nothing listens; when nothing came back, a
     * TCP connect to the same port, which the host answers by accepting or refusing it. A TCP or
     * TLS connection of the engine that is up answers for itself. 2 reached, 1 not, 0 no server.
     */
    int probeServer(boolean quick) {
        InetSocketAddress to = serverSocketAddress();
        if (to == null) {
            return 0;
        }
        SipHandler h = sipHandler;
        // A TCP or TLS connection of the engine that is up proves the server is reachable, so no
        // probe is sent.
        if (h != null && h.transport != 0 && hasConnection()) {
            return 2;
        }
        // A quick probe waits 700 ms, a full one 1500 ms, for each step.
        int timeout = quick ? 700 : 1500;
        if (h == null || h.transport == 0) {
            try (DatagramSocket s = new DatagramSocket()) {
                // A connected UDP socket lets an ICMP port-unreachable answer surface as an
                // exception on receive. An unconnected socket would never see it.
                s.connect(to);
                s.setSoTimeout(timeout);
                // CRLF CRLF is the SIP keep-alive, which servers accept without answering an
                // error.
                byte[] ping = "\r\n\r\n".getBytes();
                s.send(new DatagramPacket(ping, ping.length));
                // Any datagram back means the server's host answered.
                s.receive(new DatagramPacket(new byte[1500], 1500));
                return 2;
            } catch (SocketTimeoutException silent) {
                // no ICMP error: the TCP connect below decides
            } catch (Throwable e) {
                return 1; // port unreachable, no route
            }
        }
        try (Socket t = new Socket()) {
            t.connect(to, timeout);
            return 2;
        } catch (ConnectException e) {
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            // "Connection refused" means the host is up and answered, so it counts as reached.
            // Timeouts and other connect errors count as not reached.
            return m.contains("refused") ? 2 : 1;
        } catch (Throwable e) {
            return 1;
        }
    }

    /** The engine's TCP or TLS connection to the server is up (UDP has none). */
    public boolean hasConnection() {
        SipHandler h = sipHandler;
        if (h == null) {
            return false;
        }
        if (h.transport == 1) {
            SocketConnection c = h.tcpConnection;
            return c != null && c.isConnected();
        }
        if (h.transport == 2) {
            TlsTransport t = h.tlsTransport;
            return t != null && t.isSocketReady();
        }
        return false;
    }

    /** False after a connectivity probe found the server unreachable. */
    public boolean isInternetOk() {
        return inetState != 1;
    }

    /**
     * The light check between InetCheckThread's rounds (first: at its start, only records the
     * state). True when something changed, so that the thread tests again at once: another local
     * address towards the server (the network changed: the server's host is looked up again,
     * task DNSLOOKUP_G), or a quick probe that found the server otherwise than the last test did.
     */
    public boolean checkInternet(boolean first) {
        String local = getLocalAddressFromGoogle();
        // The first call only records the current local address. Nothing can have changed yet.
        if (first) {
            inetLocalAddress = local;
            return false;
        }
        boolean changed = false;
        if (!local.equals(inetLocalAddress)) {
            log(3, "EVENT, network changed: local address " + inetLocalAddress + " -> " + local);
            inetLocalAddress = local;
            networkChangeState = 1;
            lookupServerAgain();
            changed = true;
        }
        int r = probeServer(true);
        if (r == 2) {
            lastInetOkTime = now();
        }
        // A probe with no server to test (0) never counts as a change.
        return changed || (r != 0 && r != inetState);
    }

    /**
     * Tests that the server can be reached (InetCheckThread; quick: short timeouts): 2 reached,
     * 1 not, 0 nothing to test. When it is reached again after a failed test, the server's host is
     * looked up again and the account registers again.
     */
    public int testConnectivity(boolean force, boolean quick) {
        int r = probeServer(quick);
        if (r == 0) {
            return 0;
        }
        int before = inetState;
        inetState = r;
        if (r == 2) {
            lastInetOkTime = now();
            // The lookup and the new registration happen only when the server comes back after a
            // failed test, not on every success.
            if (before == 1) {
                log(2, "EVENT, server reachable again: registering again");
                lookupServerAgain();
                SipHandler h = sipHandler;
                // The engine registers again only in states 1 to 3, not while it does not register
                // at all (0).
                if (h != null && h.active && !stopping && (h.regState == 1 || h.regState == 2 || h.regState == 3)) {
                    h.registerNow();
                }
            }
        } else if (before != 1) {
            log(2, "WARNING, server not reachable");
        }
        return r;
    }

    /** Starts task DNSLOOKUP_G for each server host that is a domain name and is not being looked up already. */
    void lookupServerAgain() {
        SipHandler h = sipHandler;
        List<String> hosts = new ArrayList<String>();
        hosts.add(hostPart(serverFromSettings()));
        if (h != null) {
            hosts.add(h.targetHost);
        }
        for (String x : hosts) {
            String name = normalizeAddress(x, 0, false);
            // pendingHostLookups is read and written under this object's lock, so two threads
            // cannot start the same lookup.
            synchronized (this) {
                if (!isDomainName(name) || pendingHostLookups.contains("," + name + ",")) {
                    continue;
                }
                // The list starts and ends with ',', as in ",a,b,", so the contains test above
                // matches whole names.
                pendingHostLookups = (pendingHostLookups.length() > 0 ? pendingHostLookups : ",") + name + ",";
            }
            new AsyncTaskThread(this, AsyncTaskThread.DNSLOOKUP_G, name, "false");
        }
    }

    /** The media-enhancement extension (the mediaenchext setting) may be tried: one is named and the transport is UDP. */
    public boolean isMediaenchAllowed() {
        return mediaEncExt != null && mediaEncExt.trim().length() > 0 && PhoneCore.transport == 0;
    }

    /**
     * The second init step (task COMMON_INIT2, once the IP stack is configured): the server, the
     * outbound proxy and the stun servers are looked up in the background (DnsResolver), and the
     * local address towards the server is learnt (task LOCAL_IP_FROM_GOOGLE).
     */
    public void commonInit2() {
        String proxy = api != null ? api.cfgproxyaddress : "";
        for (String s : new String[] { serverFromSettings(), proxy, PhoneCore.stunServer1, PhoneCore.stunServer2 }) {
            String x = s == null ? "" : s.trim();
            if (x.toLowerCase(Locale.ROOT).startsWith("sip:")) {
                x = x.substring(4);
            }
            String host = hostPart(x);
            if (isDomainName(host)) {
                new DnsResolver(this, host).start();
            }
        }
        new AsyncTaskThread(this, AsyncTaskThread.LOCAL_IP_FROM_GOOGLE);
    }

    // ------------------------------------------------------------------ tunnel (transports 3, 4, 5)
    //
    // The tunnel protocol, spoken through TlsTransport with the tunnel server:
    // - Handshake (transports 4 and 5 with xorMode >= 1): before its first message each side
    //   writes HANDSHAKE_LEN bytes, not xored, in a write of their own:
    //     [0] the sender's key K (type 3: K - keyOffset, or K - 7 when keyOffset <= 1)
    //     [1..4] "QVT1" (magic and version)
    //     [5] type: 1 the phone's, 2 the server's, 3 a key given with the offset
    //     [6] flags: bit 0 set when what the sender writes after it is xored with K
    //     [7] the bitwise complement of [0] (a check)
    //   A side that receives a handshake before it has sent its own answers with its own.
    // - Keys: each side's key is random, 1..127 (the phone's is sessionKey, one per engine);
    //   each side xors every byte it writes after its handshake with its own key (handshakes
    //   and keepalive answers stay plain); the receiver takes the peer's key from the peer's
    //   handshake.
    // - Frames: every message is written as "Da6A" + payload + "Da6A" in one write. The
    //   receiver delivers the bytes between two markers, so a frame split over two reads comes
    //   together, and a marker that starts a frame after one that ended it delivers nothing.
    //   A payload starting with 'g' is one RTP packet (after the 'g'), "CC:" starts a control
    //   text (the phone names a call's media connection with "CC:media <Call-ID>"), anything
    //   else is one SIP message. The server may also mark frames with the 6-byte marker
    //   [46 or frameMarker] [r] [r^frameKey1] [r^frameKey2] [r^frameKey3] [r^frameKey4], r any byte.
    // - Keepalive: the server writes "Da6A \r\nDa6A" alone; the phone answers "  \r\n" (plain).
    // - Payload coding (decode, encodeText): plain bytes, UTF-8 for text; the xor is the
    //   connection's.
    // Transport 3 is the same without handshake and xor; transport 5 first asks an HTTP proxy
    // (proxyAddressFor/proxyPortFor) for "CONNECT host:tlsPort".

    /** The handshake's magic and version, after the key byte. */
    public static final byte[] TUNNEL_MAGIC = { 'Q', 'V', 'T', '1' };
    /** The length of every handshake. */
    public static final int HANDSHAKE_LEN = 8;
    /** The frame marker that starts and ends every frame. */
    public static final byte[] FRAME_MARKER = { 'D', 'a', '6', 'A' };

    /** This engine's tunnel key (what it sends is xored with it): random, 1..127. */
    public byte sessionKey = (byte) (1 + new java.security.SecureRandom().nextInt(127));
    /** 0: the tunnel transports send plain; 1 or more: handshake and xor (transports 4 and 5). */
    public static int xorMode = 1;
    /** The offset of a type 3 handshake's key byte (7 when 1 or less). */
    public static int keyOffset = 0;
    /** The lead byte that TlsTransport takes for the 6-byte frame marker, besides 46 (46 itself by default). */
    public byte frameMarker = 46;
    /** The 6-byte frame marker's keys (bytes 2..5 are byte 1 xored with them); not all zero. */
    public byte frameKey1 = (byte) 0xA5;
    public byte frameKey2 = (byte) 0x5A;
    public byte frameKey3 = (byte) 0xC3;
    public byte frameKey4 = (byte) 0x3C;

    /**
     * Writes a handshake carrying key into dst (HANDSHAKE_LEN bytes): offsetKey gives the key
     * with keyOffset (type 3), server marks the server's handshake (type 2), xor says that what
     * follows is xored with the key. Returns its length, 0 when dst is too short.
     */
    public int buildHandshake(byte[] dst, int key, boolean offsetKey, boolean server, boolean xor) {
        if (dst == null || dst.length < HANDSHAKE_LEN) {
            return 0;
        }
        // A type 3 handshake sends the key minus the offset, and the receiver adds it back. For
        // example, with keyOffset 0 the offset is 7, so key 20 is sent as 13.
        dst[0] = offsetKey ? (byte) (key - (keyOffset <= 1 ? 7 : keyOffset)) : (byte) key;
        System.arraycopy(TUNNEL_MAGIC, 0, dst, 1, TUNNEL_MAGIC.length);
        dst[5] = (byte) (offsetKey ? 3 : server ? 2 : 1);
        dst[6] = (byte) (xor ? 1 : 0);
        // Byte 7 is the bitwise complement of byte 0, which handshakeType checks, so a frame that
        // only happens to start with the magic is not taken for a handshake.
        dst[7] = (byte) ~dst[0];
        return HANDSHAKE_LEN;
    }

    /** The type of the handshake at the start of buf[0..len) (1, 2 or 3; 3: key = buf[0] + keyOffset), 0 when it is none. */
    public int handshakeType(byte[] buf, int len) {
        if (buf == null || len < HANDSHAKE_LEN || buf.length < HANDSHAKE_LEN) {
            return 0;
        }
        for (int i = 0; i < TUNNEL_MAGIC.length; i++) {
            if (buf[1 + i] != TUNNEL_MAGIC[i]) {
                return 0;
            }
        }
        // A type outside 1..3 or a wrong check byte means the bytes are no handshake.
        if (buf[7] != (byte) ~buf[0] || buf[5] < 1 || buf[5] > 3) {
            return 0;
        }
        return buf[5];
    }

    /**
     * Decodes a tunnel payload: src[0..srcLen) goes to dst from dstOff (payloads are plain
     * bytes: it is a copy, clipped to dst). Returns dstOff + the decoded length.
     */
    public int decode(byte[] dst, int dstOff, byte[] src, int srcLen) {
        if (dst == null || src == null || dstOff < 0 || srcLen <= 0) {
            // With nothing to copy, dstOff comes back unchanged, and a negative dstOff comes back
            // as 0.
            return Math.max(0, dstOff);
        }
        // The copy is clipped to the room left in dst. A payload too large for the buffer is cut,
        // not refused.
        int n = Math.min(Math.min(srcLen, src.length), dst.length - dstOff);
        if (n <= 0) {
            return dstOff;
        }
        System.arraycopy(src, 0, dst, dstOff, n);
        return dstOff + n;
    }

    /** A text as a tunnel payload (what decode gives back): its UTF-8 bytes. */
    public static byte[] encodeText(String text) {
        return strToBytes(text);
    }

    /** One tunnel frame: "Da6A", 'g' for media, data[off..off+len), "Da6A". */
    public static byte[] tunnelFrame(byte[] data, int off, int len, boolean media) {
        int head = FRAME_MARKER.length + (media ? 1 : 0);
        // A frame is 4 + (1 for media) + len + 4 bytes. For example, a 100-byte RTP packet gives
        // 109.
        byte[] f = new byte[head + len + FRAME_MARKER.length];
        System.arraycopy(FRAME_MARKER, 0, f, 0, FRAME_MARKER.length);
        if (media) {
            f[FRAME_MARKER.length] = 'g';
        }
        System.arraycopy(data, off, f, head, len);
        System.arraycopy(FRAME_MARKER, 0, f, head + len, FRAME_MARKER.length);
        return f;
    }

    /**
     * The tunnel server as host:port for a SIP server: tunnelserveraddress, else the SIP server's
     * host; the port given there, else remotetunneltlsport, else tlsPort, else 443.
     */
    public String tunnelServer(String sipServer) {
        String a = tunnelServerAddress.trim();
        if (a.startsWith("sip:")) {
            a = a.substring(4);
        }
        String host = hostPart(a.length() > 0 ? a : sipServer == null ? "" : sipServer);
        // A port in tunnelserveraddress wins. The SIP server's own port is never used for the
        // tunnel.
        int port = a.length() > 0 ? portPart(a, 0) : 0;
        if (port <= 0) {
            // For example, with no tunnel server, SIP server "srv:5060" and no TLS ports set, the
            // result is "srv:443".
            port = remoteTunnelTlsPort > 0 ? remoteTunnelTlsPort : tlsPort > 0 ? tlsPort : 443;
        }
        return formatAddress(host, port);
    }

    /**
     * The HTTP proxy's host for reaching destination (transport 5's CONNECT): preferred when
     * given, else httpProxyAddress, else (checksystemhttpproxy) the system's proxy for https;
     * "" when there is none.
     */
    public String proxyAddressFor(String preferred, String destination) {
        if (preferred != null && preferred.trim().length() > 0) {
            return hostPart(preferred);
        }
        if (httpProxyAddress.trim().length() > 0) {
            return hostPart(httpProxyAddress);
        }
        InetSocketAddress sys = systemHttpProxy(destination);
        return sys == null ? "" : sys.getHostString();
    }

    /** The HTTP proxy's port for reaching destination, as proxyAddressFor finds the proxy; 0 when none. */
    public int proxyPortFor(int preferred, String destination) {
        if (preferred > 0) {
            return preferred;
        }
        if (httpProxyAddress.trim().length() > 0) {
            // A proxy from the settings without a port uses 8080.
            return httpProxyPort > 0 ? httpProxyPort : portPart(httpProxyAddress, 8080);
        }
        InetSocketAddress sys = systemHttpProxy(destination);
        return sys == null ? 0 : sys.getPort();
    }

    /** With checksystemhttpproxy: the system's (ProxySelector's) HTTP proxy for https://destination, else null. */
    InetSocketAddress systemHttpProxy(String destination) {
        if (checkSystemHttpProxy <= 0 || destination == null || destination.length() < 1) {
            return null;
        }
        try {
            // The system is asked for the proxy of an https URL, because the tunnel goes through
            // CONNECT.
            for (Proxy p : java.net.ProxySelector.getDefault().select(new java.net.URI("https://" + destination))) {
                if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
                    return (InetSocketAddress) p.address();
                }
            }
        } catch (Throwable e) {
            logException(4, "system proxy", e);
        }
        return null;
    }

    /** Stored passwords with passwordEncoding > 0 are kept base64-encoded; decode gives back the text. */
    public String convertPassword(boolean encode, String password) {
        if (password == null || password.length() < 1) {
            return "";
        }
        try {
            return encode ? Base64.getEncoder().encodeToString(password.getBytes("UTF-8"))
                    : new String(Base64.getDecoder().decode(password), "UTF-8");
        } catch (Throwable e) {
            // A value that is not valid base64 comes back as it is, so a password stored in plain
            // text still works.
            return password;
        }
    }

    /** The local address to use, as the localip setting gives it ("" leaves it to the engine). */
    public void setLocalIp(String ip) {
        localIp = ip == null ? "" : ip.trim();
    }

    /** The server in the window changed while the engine runs: it registers there. */
    public void serverAddressChanged() {
        SipHandler engine = sipHandler;
        if (engine != null && engine.active && engine.regState != 0) {
            engine.registerNow();
        }
    }

    /** The API ports of a service on Unix: the service set (18522 listen, 18521 connect). */
    public void setServiceApiPorts() {
        apiPort = 18522;
        apiSecondaryPort = 18522;
        apiConnectPort = 18521;
    }

    public int getActiveCallCount() {
        SipHandler engine = sipHandler;
        return engine == null ? 0 : engine.connectedCallCount();
    }

    public boolean isCallActive() {
        SipHandler engine = sipHandler;
        return engine != null && engine.callInProgress();
    }

    public boolean isReady() {
        SipHandler engine = sipHandler;
        return engine != null && engine.active;
    }

    /** The system load (1-minute average x 1000), 0 where the system does not tell. */
    public int getLoadValue() {
        double load = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        // For example, a load average of 0.75 gives 750. The JVM reports a negative value where
        // the system has none, which gives 0.
        return load < 0 ? 0 : (int) (load * 1000);
    }

    /** The names of the sound mixers, CRLF-separated (task REFRESH_MIXERS). */
    public String refreshMixers() {
        StringBuilder sb = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            sb.append(info.getName()).append("\r\n");
        }
        log(5, "EVENT, mixers: " + sb.toString().replace("\r\n", "; "));
        return sb.toString();
    }

    /** How many sound mixers the system has (task GET_MIXER_INFO). */
    public int getMixerInfo() {
        return javax.sound.sampled.AudioSystem.getMixerInfo().length;
    }

    /** 1 when a microphone and a speaker line can be had, 0 when not (task GET_AUDIO_CFG). */
    public int getAudioConfig() {
        // The test format is 8 kHz, 16 bit, mono, signed, little-endian.
        javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
        boolean in = javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.DataLine.Info(javax.sound.sampled.TargetDataLine.class, f));
        boolean out = javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.DataLine.Info(javax.sound.sampled.SourceDataLine.class, f));
        return in && out ? 1 : 0;
    }

    // ------------------------------------------------------------------ video (ffmpeg sends, ffplay shows)
    // A video call: Endpoint puts an m=video line (videoMLine) into its SDP; when the call connects
    // with a video port on both sides, startVideo runs the AsyncTaskThread tasks START_FFMPEG (RTP
    // to the peer's video port) and START_FFPLAY (our video port, through an SDP file); endCall
    // runs stopVideo. Codec strings are "NAME:pt" (e.g. "H264:96"); codec ids are the negative
    // ids of the tasks (-1020 H264, -1025 VP8, ...).

    static volatile boolean hasVideoFlag = false;
    public int keyFrameInterval = -1;
    public WindowHelper windowHelper = new WindowHelper(this);
    public String videoDevices = "";
    /** The processes this core started (registered by isProcessAlive): killProcesses ends only these. */
    final java.util.List<Process> startedProcesses = new java.util.concurrent.CopyOnWriteArrayList<Process>();
    final java.util.Map<Integer, Integer> videoPayloadTypes = new java.util.concurrent.ConcurrentHashMap<Integer, Integer>();
    private final java.util.Map<String, String> videoBinaries = new java.util.concurrent.ConcurrentHashMap<String, String>();

    public static boolean hasVideo() {
        return hasVideoFlag;
    }

    public static void setHasVideo(boolean on) {
        hasVideoFlag = on;
    }

    /** Video needs ffmpeg/ffplay, which exist for Windows, Linux and macOS. */
    public static boolean isVideoAvailable() {
        return isVideoSupportedOs();
    }

    /** Video is on for this core: has_video=true or video>=1 in the settings. */
    public boolean videoEnabled() {
        String hasVideoSetting = getSetting("has_video", "");
        if (hasVideoSetting.equalsIgnoreCase("true")) {
            hasVideoFlag = true;
        } else if (hasVideoSetting.equalsIgnoreCase("false")) {
            return false;
        }
        return isVideoAvailable() && (hasVideoFlag || getIntSetting("video", 0) > 0);
    }

    /** Settings: the payload type of a video codec id (loader keys h264_payload, vp8_payload ...). */
    public void setPayloadType(int pt, int codecId) {
        // Only dynamic payload types are taken. A static number from a setting is ignored.
        if (pt >= 96 && pt <= 127) {
            videoPayloadTypes.put(codecId, pt);
        }
    }

    int videoPt(int codecId, String key, int def) {
        int pt = getIntSetting(key, 0);
        // Dynamic payload types are 96 to 127. A setting outside that range falls back to the type
        // set through setPayloadType, then to def.
        if (pt < 96 || pt > 127) {
            Integer p = videoPayloadTypes.get(codecId);
            pt = p != null ? p : def;
        }
        return pt;
    }

    /** Our video codecs in preference order as "NAME:pt": H264 and VP8 (video_codec=vp8 puts VP8 first). */
    public java.util.List<String> videoCodecs() {
        java.util.List<String> l = new java.util.ArrayList<String>();
        l.add("H264:" + videoPt(-1020, "h264_payload", h264Payload >= 96 ? h264Payload : 96));
        l.add("VP8:" + videoPt(-1025, "vp8_payload", vp8Payload >= 96 ? vp8Payload : 97));
        String pref = getSetting("video_codec", prefVCodec).trim();
        if (pref.equalsIgnoreCase("vp8")) {
            java.util.Collections.reverse(l);
        }
        return l;
    }

    /** The codec name of a payload type in a "NAME/90000" rtpmap, upper case. */
    static String rtpName(String rtpmap) {
        return rtpmap == null ? "" : rtpmap.split("/")[0].trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * The video part of an endpoint's SDP ("" for none). An offer carries our codecs when video is
     * enabled (or was asked for by addVideo); an answer takes the first offered codec we have, or
     * refuses the stream with port 0 (RFC 3264 keeps the m-line count).
     */
    public String videoMLine(Endpoint ep, boolean answer) {
        try {
            boolean want = ep.videoWanted || videoEnabled();
            // An answer to an offer without video carries no video line at all, so the m-line
            // count matches the offer.
            if (answer && ep.remoteVideoPts.isEmpty()) {
                return "";
            }
            java.util.List<String> mine = videoCodecs();
            java.util.List<String> use = new java.util.ArrayList<String>();
            if (answer) {
                for (int pt : ep.remoteVideoPts) {
                    String name = rtpName(ep.remoteVideoRtpmap.get(pt));
                    for (String c : mine) {
                        // The first remote payload type we support wins, and its number is the
                        // peer's, not ours.
                        if (c.startsWith(name + ":")) {
                            use.add(name + ":" + pt);
                            break;
                        }
                    }
                    if (!use.isEmpty()) {
                        break;
                    }
                }
                if (!want || use.isEmpty() || ep.remoteVideoPort <= 0 || allocVideoPort(ep) <= 0) {
                    ep.videoCodec = "";
                    // The stream is refused with port 0 and the first offered payload type, and no
                    // codec is kept for it.
                    return "m=video 0 RTP/AVP " + ep.remoteVideoPts.get(0) + "\r\n";
                }
            } else {
                if (!want || allocVideoPort(ep) <= 0) {
                    return "";
                }
                use = mine;
            }
            StringBuilder b = new StringBuilder("m=video ").append(ep.videoPort).append(" RTP/AVP");
            for (String c : use) {
                b.append(' ').append(payloadTypeOf(c));
            }
            b.append("\r\n");
            if (videoBitrate > 0) {
                b.append("b=AS:").append(videoBitrate).append("\r\n");
            }
            for (String c : use) {
                int pt = payloadTypeOf(c);
                b.append("a=rtpmap:").append(pt).append(' ').append(codecNameOf(codecIdOf(c))).append("/90000\r\n");
                // Only H264 gets an fmtp line. Its profile defaults to "42e01f" and its
                // packetization-mode to 1.
                if (codecIdOf(c) == -1020) {
                    String lvl = profileLevelId.length() > 0 ? profileLevelId : "42e01f";
                    b.append("a=fmtp:").append(pt).append(" profile-level-id=").append(lvl).append(";packetization-mode=")
                        .append(videoPacketizationMode.length() > 0 ? videoPacketizationMode : "1").append("\r\n");
                }
            }
            b.append("a=sendrecv\r\n");
            if (answer) {
                ep.videoCodec = use.get(0);
            }
            return b.toString();
        } catch (Throwable e) {
            logException(3, "video sdp", e);
        }
        return "";
    }

    /** An even free UDP port pair for the endpoint's video (video_port as the base when set); the player binds it later. */
    public synchronized int allocVideoPort(Endpoint ep) {
        if (ep.videoPort > 0) {
            return ep.videoPort;
        }
        // The base is forced even, so RTP is even and RTCP the odd port after it. For example,
        // 5001 gives 5000.
        int base = videoPort > 0 ? videoPort & ~1 : 0;
        java.util.Random r = new java.util.Random();
        for (int i = 0; i < 50; i++) {
            // Without a base, even ports from 20000 to 39998 are drawn. With a base the ports go
            // up by two per try, for up to 50 tries.
            int p = base > 0 ? base + 2 * i : 20000 + 2 * r.nextInt(10000);
            // Both sockets only test that the pair is free and are closed again at once, so the
            // player can bind the pair.
            try (java.net.DatagramSocket a = new java.net.DatagramSocket(p); java.net.DatagramSocket b = new java.net.DatagramSocket(p + 1)) {
                ep.videoPort = p;
                ep.videoRtcpPort = p + 1;
                return p;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /** Starts or keeps video of a connected line when both sides have a video port; called by the SIP engine. */
    public void videoCheck(Endpoint ep) {
        try {
            if (ep == null || ep.videoPort <= 0 || ep.remoteVideoPort <= 0 || ep.videoCodec.length() < 1) {
                return;
            }
            if (videoEndpoint == ep && videoActive) {
                return;
            }
            startVideo(ep);
        } catch (Throwable e) {
            logException(3, "video check", e);
        }
    }

    /** Runs ffmpeg (our stream to the peer) and ffplay (the peer's stream) for a line. */
    public synchronized void startVideo(Endpoint ep) {
        // Only one line shows video at a time. Video of another line is stopped first.
        if (videoEndpoint != null && videoEndpoint != ep) {
            stopVideo(videoEndpoint);
        }
        videoEndpoint = ep;
        videoSessionId = ep.callId.length() > 0 ? ep.callId.replace(",", "") : Long.toString(System.currentTimeMillis());
        videoRecCodec = ep.videoCodec;
        videoPlayCodec = ep.videoCodec;
        String peerVideoAddress = ep.recordAddress();
        videoTargetAddress = hostPart(peerVideoAddress);
        videoRecPort = portPart(peerVideoAddress, ep.remoteVideoPort);
        videoTargetPort = ep.videoPort;
        remoteDisplayName = ep.peerName.length() > 0 ? ep.peerName : ep.peerNumber;
        if (ffmpegCameraCmd.length() < 1 && cmdVideoRecCamera.length() > 0) {
            ffmpegCameraCmd = cmdVideoRecCamera;
        }
        if (ffmpegScreenCmd.length() < 1 && cmdVideoRecScreen.length() > 0) {
            ffmpegScreenCmd = cmdVideoRecScreen;
        }
        if (ffplayPlayCmd.length() < 1 && cmdVideoPlay.length() > 0) {
            ffplayPlayCmd = cmdVideoPlay;
        }
        String fake = testSourceGraph();
        if (fake.length() > 0 && videoSource != 4 && cmdVideoRecCamera.length() < 1) {
            videoSource = 3;
            ffmpegCameraCmd = "FFMPEGPATH VGENERAL -f lavfi -i " + fake + " -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
        }
        createVideoSdp(ep, 2, "", "call");
        log(4, "EVENT, video on line " + ep.line + ": " + videoRecCodec + " to " + peerVideoAddress + ", playing port " + ep.videoPort);
        new AsyncTaskThread(this, AsyncTaskThread.START_FFMPEG, ep.line);
        new AsyncTaskThread(this, AsyncTaskThread.START_FFPLAY, ep.line, 2);
    }

    /**
     * The lavfi graph of ffmpeg's test pattern when it is the source: video_fakeinput names one
     * (e.g. "testsrc" or "testsrc=size=320x240:rate=10"; "none" or "0" turns the fallback off);
     * unset, it is used where no camera exists.
     */
    public String testSourceGraph() {
        String f = getSetting("video_fakeinput", videoFakeInput).trim();
        if (f.equalsIgnoreCase("none") || f.equals("0")) {
            return "";
        }
        if (f.length() > 0 && !f.equals("1") && !f.equalsIgnoreCase("true")) {
            return f;
        }
        // "1" or "true" always uses the test pattern. When unset, it is used only when no camera
        // is set and none is listed. VFPS is left for the task to fill in.
        if (f.length() > 0 || (videoDevice.length() < 1 && listDevices(1, false).length() < 1)) {
            return "testsrc=size=640x480:rate=VFPS";
        }
        return "";
    }

    /** Stops ffmpeg and ffplay of a line (null: whatever runs), with the VIDEO,STOP notifications. */
    public synchronized void stopVideo(Endpoint ep) {
        // A stop for another line than the one showing video is ignored.
        if (videoEndpoint == null || (ep != null && videoEndpoint != ep)) {
            return;
        }
        int line = videoEndpoint.line;
        videoEndpoint = null;
        videoActive = false;
        new AsyncTaskThread(this, AsyncTaskThread.STOP_FFMPEG, line, 0);
        new AsyncTaskThread(this, AsyncTaskThread.STOP_FFPLAY, line, 2);
    }

    /**
     * Writes the SDP that ffplay reads for the peer's stream (type 2: our video port, the
     * negotiated codec) into dataPath/videoSdpFile and returns its text. ep null: the current
     * video endpoint.
     */
    public String createVideoSdp(Endpoint ep, int type, String extra, String reason) {
        try {
            if (ep == null) {
                ep = videoEndpoint;
            }
            if (ep == null || ep.videoPort <= 0) {
                log(5, "WARNING, no video sdp (" + reason + "): no video port");
                return "";
            }
            String codec = ep.videoCodec.length() > 0 ? ep.videoCodec : videoPlayCodec;
            int pt = payloadTypeOf(codec);
            int id = codecIdOf(codec);
            String ip = sipHandler != null && sipHandler.localIp != null && sipHandler.localIp.length() > 0 ? sipHandler.localIp : getLocalIp();
            // An address with a colon is IPv6, so the SDP says IP6.
            String net = ip.indexOf(':') >= 0 ? "IP6" : "IP4";
            StringBuilder b = new StringBuilder();
            b.append("v=0\r\no=- 0 0 IN ").append(net).append(' ').append(ip).append("\r\ns=quarivia video\r\n");
            b.append("c=IN ").append(net).append(' ').append(ip).append("\r\nt=0 0\r\n");
            b.append("m=video ").append(ep.videoPort).append(" RTP/AVP ").append(pt).append("\r\n");
            b.append("a=rtpmap:").append(pt).append(' ').append(codecNameOf(id)).append("/90000\r\n");
            String fmtp = fmtpParams(ep, pt, false);
            if (fmtp.length() > 0) {
                b.append("a=fmtp:").append(pt).append(' ').append(fmtp).append("\r\n");
            }
            b.append(extra == null ? "" : extra);
            videoSdpFile = "video_play_" + ep.line + ".sdp";
            saveTextFile(b.toString(), dataPath + pathSeparator + videoSdpFile);
            return b.toString();
        } catch (Throwable e) {
            logException(3, "video sdp file", e);
        }
        return "";
    }

    /** "NAME:pt" or a number gives the payload type; a bare name gives our payload type for it. */
    public int payloadTypeOf(String codec) {
        if (codec == null) {
            return 96;
        }
        int c = codec.indexOf(':');
        if (c >= 0) {
            // "H264:96" gives 96 and "97" gives 97. A bare name such as "VP8" gives our configured
            // type for it.
            return parseInt(codec.substring(c + 1).trim(), 96);
        }
        int n = parseInt(codec.trim(), -1);
        if (n >= 0) {
            return n;
        }
        int id = codecIdOf(codec);
        return id == -1025 ? videoPt(-1025, "vp8_payload", 97) : videoPt(id, "h264_payload", 96);
    }

    /** The task's codec id of "NAME[:pt]"; H264 when unknown. */
    public int codecIdOf(String codec) {
        // A rtpmap form such as "VP8/90000" is understood as well. Anything unknown counts as
        // H264.
        String n = codec == null ? "" : codec.split("[:/]")[0].trim().toUpperCase(java.util.Locale.ROOT);
        switch (n) {
            case "VP8": return -1025;
            case "VP9": return -1028;
            case "H265": case "HEVC": return -1029;
            case "H263": case "H263-1998": return -1022;
            case "H261": return -1023;
            case "THEORA": return -1024;
            case "MP4V-ES": case "MPEG4": return -1021;
            case "MPV": return -1027;
            default: return -1020;
        }
    }

    /** The SDP encoding name of a codec id. */
    public String codecNameOf(int id) {
        switch (id) {
            case -1025: return "VP8";
            case -1028: return "VP9";
            case -1029: return "H265";
            case -1022: return "H263-1998";
            case -1023: return "H261";
            case -1024: return "THEORA";
            case -1021: return "MP4V-ES";
            case -1027: return "MPV";
            default: return "H264";
        }
    }

    /** The peer's fmtp of a video payload type ("" when none; ours for H264 when the peer gave none). */
    public String fmtpParams(Endpoint ep, int pt, boolean ours) {
        String f = ep == null || ours ? null : ep.remoteVideoFmtp.get(pt);
        if (f == null && ep != null && codecIdOf(ep.videoCodec) == -1020) {
            f = "packetization-mode=" + (videoPacketizationMode.length() > 0 ? videoPacketizationMode : "1");
        }
        // Commas become ';' so that the parameters fit the separator the fmtp readers split on.
        return f == null ? "" : f.replace(",", ";").trim();
    }

    static String fmtpValue(String fmtp, String key) {
        for (String p : fmtp.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                return kv[1].trim();
            }
        }
        return "";
    }

    /** A config parameter of the fmtp (config=, sprop-parameter-sets=), "" when none. */
    public String fmtpConfig(Endpoint ep, int pt) {
        String f = fmtpParams(ep, pt, false);
        String c = fmtpValue(f, "config");
        if (c.length() < 1) {
            c = fmtpValue(f, "sprop-parameter-sets");
        }
        return c.replace(",", ";");
    }

    /** The H264 packetization-mode of the peer, "1" when not given. */
    public String packetizationMode(Endpoint ep, int pt) {
        String m = fmtpValue(fmtpParams(ep, pt, false), "packetization-mode");
        return m.length() > 0 ? m : "1";
    }

    /** Reads profile-level-id into fmtpProfile/fmtpLevel/fmtpPixelFormat; false when absent or unusable. */
    public boolean parseH264Fmtp(String fmtp) {
        String id = fmtpValue(fmtp == null ? "" : fmtp, "profile-level-id");
        if (id.length() != 6) {
            return false;
        }
        try {
            int idc = Integer.parseInt(id.substring(0, 2), 16);
            int lvl = Integer.parseInt(id.substring(4, 6), 16);
            fmtpProfile = idc == 0x42 ? "baseline" : idc == 0x4d ? "main" : idc == 0x64 ? "high" : "";
            // Only baseline, main and high are known, and a level below 10 cannot be written as
            // "x.y".
            if (fmtpProfile.length() < 1 || lvl < 10) {
                return false;
            }
            // For example, "42e01f" gives profile 0x42, which is baseline, and level 0x1f = 31,
            // which is "3.1". The middle byte is not read.
            fmtpLevel = (lvl / 10) + "." + (lvl % 10);
            fmtpPixelFormat = "yuv420p";
            fmtpExtra = "";
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The quality preset of the tasks (video_quality; 0: their 720p default). */
    public int videoQuality(Endpoint ep, int pt) {
        return getIntSetting("video_quality", videoQuality);
    }

    /** Bandwidth cap in kbit/s: the peer's max-br or b=AS, else video_bitrate; 0 for none. */
    public int maxBandwidth(Endpoint ep, int pt) {
        int bandwidth = parseInt(fmtpValue(fmtpParams(ep, pt, false), "max-br"), 0);
        if (bandwidth <= 0 && ep != null) {
            bandwidth = ep.remoteVideoBandwidth;
        }
        if (bandwidth <= 0) {
            bandwidth = getIntSetting("video_bitrate", videoBitrate);
        }
        return Math.max(bandwidth, 0);
    }

    /** Frame rate cap: the peer's max-fr / framerate, else video_fps; 0 for none. */
    public int maxFramerate(Endpoint ep, int pt) {
        String f = fmtpParams(ep, pt, false);
        int frameRate = parseInt(fmtpValue(f, "max-fr"), 0);
        if (frameRate <= 0) {
            frameRate = parseInt(fmtpValue(f, "framerate"), 0);
        }
        if (frameRate <= 0) {
            frameRate = getIntSetting("video_fps", videoFps);
        }
        return Math.max(frameRate, 0);
    }

    public String playTypeName(int type) {
        return type == 5 ? "preview" : type == 6 ? "stream" : "play";
    }

    /**
     * The ffmpeg (ffmpeg=true) or ffplay binary: the configured path (video_recorder_path /
     * video_player_path, ffmpegexename / ffplayexename) when it exists, else the first on the
     * PATH or in the app folder; the bare name when none is found (exec searches the PATH).
     * refresh looks again.
     */
    public String getVideoBinaryPath(boolean ffmpeg, boolean refresh) {
        String name = ffmpeg ? "ffmpeg" : "ffplay";
        String cached = videoBinaries.get(name);
        if (cached != null && !refresh) {
            return cached;
        }
        String exe = isWindows() ? ".exe" : "";
        java.util.List<String> tries = new java.util.ArrayList<String>();
        String set = ffmpeg ? videoRecorderPath : videoPlayerPath;
        String exeName = ffmpeg ? ffmpegExeName : ffplayExeName;
        if (set.length() > 0) {
            tries.add(set);
        }
        if (exeName.length() > 0) {
            tries.add(exeName);
        }
        String path = System.getenv("PATH");
        for (String d : (path == null ? "" : path).split(java.io.File.pathSeparator)) {
            if (d.length() > 0) {
                tries.add(d + java.io.File.separator + name + exe);
            }
        }
        tries.add(appPath + name + exe);
        String found = "";
        for (String t : tries) {
            java.io.File f = new java.io.File(t);
            // The first existing executable file wins: the setting first, then the PATH in order,
            // then the app folder.
            if (f.isFile() && f.canExecute()) {
                found = f.getAbsolutePath();
                break;
            }
        }
        if (found.length() < 1) {
            log(3, "WARNING, " + name + " not found (PATH or settings)");
            // The bare name is cached too, so later calls do not search again until refresh.
            videoBinaries.put(name, name + exe);
            return name + exe;
        }
        log(5, "EVENT, " + name + " at " + found);
        videoBinaries.put(name, found);
        return found;
    }

    /** true when the binary was found as a file. */
    public boolean hasVideoBinary(boolean ffmpeg) {
        return new java.io.File(getVideoBinaryPath(ffmpeg, false)).isFile();
    }

    /** Cameras (kind 1) as CRLF lines: /dev/video* on Linux, ffmpeg's dshow/avfoundation list elsewhere. */
    public String listDevices(int kind, boolean refresh) {
        if (!refresh && videoDevices.length() > 0) {
            return videoDevices;
        }
        StringBuilder b = new StringBuilder();
        try {
            if (isLinux()) {
                java.io.File[] deviceFiles = new java.io.File("/dev").listFiles((d, n) -> n.matches("video[0-9]+"));
                if (deviceFiles != null) {
                    java.util.Arrays.sort(deviceFiles);
                    for (java.io.File f : deviceFiles) {
                        b.append(f.getPath()).append("\r\n");
                    }
                }
            } else if (hasVideoBinary(true)) {
                String[] cmd = isWindows() ? new String[] { getVideoBinaryPath(true, false), "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy" }
                        : new String[] { getVideoBinaryPath(true, false), "-hide_banner", "-f", "avfoundation", "-list_devices", "true", "-i", "" };
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // The output is read to its end before waitFor. A full pipe could otherwise stop
                // ffmpeg from exiting.
                String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
                boolean video = !isWindows();
                for (String l : out.split("\r?\n")) {
                    if (l.contains("video devices")) {
                        video = true;
                    } else if (l.contains("audio devices")) {
                        video = false;
                    }
                    int q = l.indexOf('"');
                    // On Windows, devices are the quoted names on lines marked "(video)".
                    // Elsewhere they are the "[n] name" lines after the video-devices header.
                    if (isWindows() && q >= 0 && l.contains("(video)")) {
                        b.append(l.substring(q + 1, l.indexOf('"', q + 1))).append("\r\n");
                    } else if (video && l.matches(".*\\[[0-9]+\\] .*") && !isWindows()) {
                        b.append(l.replaceFirst(".*\\[[0-9]+\\] ", "")).append("\r\n");
                    }
                }
            }
        } catch (Throwable e) {
            logException(4, "list video devices", e);
        }
        videoDevices = b.toString();
        return videoDevices;
    }

    public void loadVideoDevices() {
        String l = listDevices(1, true);
        log(4, "EVENT, video devices: " + (l.length() > 0 ? replaceSeparators(l, "\r\n", ",", true) : "none (ffmpeg's test pattern is the source)"));
    }

    /** At start-up (and on demand): looks the binaries up and lists the cameras once when video is on. */
    public void checkVideoDevices(int mode) {
        if (!videoEnabled() || videoDeviceTask != null) {
            return;
        }
        getVideoBinaryPath(true, mode > 0);
        getVideoBinaryPath(false, mode > 0);
        videoDeviceTask = new AsyncTaskThread(this, AsyncTaskThread.GET_VIDEO_DEVICES);
    }

    /** Null-safe; a process seen here is remembered as one of ours (killProcesses ends only those). */
    public boolean isProcessAlive(Process p) {
        if (p == null) {
            return false;
        }
        if (!startedProcesses.contains(p)) {
            // Dead processes are dropped each time a new one is added, so the list does not grow
            // over long runs.
            startedProcesses.removeIf(x -> !x.isAlive());
            startedProcesses.add(p);
        }
        return p.isAlive();
    }

    /** Ends a process and its children: TERM, then KILL after 1 s (at once with force). */
    public void terminateProcess(Process p, boolean force) {
        if (p == null) {
            return;
        }
        try {
            java.util.List<ProcessHandle> kids = new java.util.ArrayList<ProcessHandle>();
            // The children are collected first, while the parent still exists to list them.
            p.descendants().forEach(kids::add);
            if (force) {
                p.destroyForcibly();
            } else {
                p.destroy();
                // The process gets one second to end after a plain destroy, then it is killed.
                if (!p.waitFor(1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                }
            }
            for (ProcessHandle k : kids) {
                k.destroyForcibly();
            }
            p.waitFor(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            logException(4, "terminate process", e);
        }
        startedProcesses.remove(p);
    }

    /** The last resort of the stop tasks: ends the still running processes of this core whose command names name. */
    public void killProcesses(String name) {
        // The list is copy-on-write, so removing entries while iterating it is allowed.
        for (Process p : startedProcesses) {
            try {
                String cmd = p.info().command().orElse("");
                // Only the file name of the command is compared, by prefix, so "ffmpeg" also
                // matches "ffmpeg.exe".
                if (p.isAlive() && cmd.length() > 0 && new java.io.File(cmd).getName().startsWith(name)) {
                    log(4, "EVENT, ending leftover " + name + " process " + p.pid());
                    terminateProcess(p, true);
                } else if (!p.isAlive()) {
                    startedProcesses.remove(p);
                }
            } catch (Throwable e) {
            }
        }
    }

    // ------------------------------------------------------------------ push notifications

    /** Push through a gateway (fcmgateway) is what this platform supports: level 1. */
    public static int pushSupportLevel = 1;

    /**
     * The push mode now in force: pushState (0 off, 1 on, 2 direct, 3 through the gateway), 0
     * while push is unsupported.
     */
    public int getPushMode() {
        return pushSupportLevel < 1 ? 0 : pushState;
    }

    /**
     * The raw push status: 0 off; the idle status (12, 13, 23) while the phone rests in push idle;
     * else 10 + the mode (11-13) once the gateway took the registration, the mode (1-3) before.
     * forceCheck only logs (nothing here is cached).
     */
    public int getPushStatus(boolean forceCheck) {
        int mode = getPushMode();
        if (mode == 0) {
            return 0;
        }
        // While the phone rests in push idle, that idle status is reported as it is.
        if (idleStatus == 12 || idleStatus == 13 || idleStatus == 23) {
            return idleStatus;
        }
        // For example, mode 3 after the gateway took the registration gives 13, and before that 3.
        return fcmSent > 0 && mode >= 2 ? 10 + mode : mode;
    }

    /** Sets the push state (origin only goes to the log); turning it off forgets the gateway registration. */
    public void setPushState(int state, int origin) {
        if (state != pushState) {
            log(4, "EVENT, push state " + pushState + " -> " + state + " (" + origin + ")");
        }
        pushState = state;
        if (state == 0) {
            // Turning push off forgets the registration, so switching it on again registers anew.
            fcmSent = 0;
            pushRegistration = "";
            pushStatusText = "off";
        }
    }

    /** True when a push gateway address is set (fcmgateway). */
    public boolean isGatewayAvailable() {
        return fcmGateway.trim().length() > 0;
    }

    /** The application id registered with the gateway: packagename, else "". */
    public String resolvePackageName() {
        return packageName == null ? "" : packageName.trim();
    }

    /** A note kept in the settings store (saved with the settings). */
    public void setNote(String key, String value) {
        putSetting(key, value == null ? "" : value);
    }

    /** An EVENT line for the log and the caller (notification). */
    public void postEvent(String text) {
        log(4, text);
        sendNotification(text, 350);
    }

    /**
     * The pushnotifications setting (origin 7 the loader): 0-3 sets the push state, unless push
     * is locked and the value is not 0. A running stack in gateway mode registers at once.
     */
    public void applyPushNotifications(int value, int origin) {
        // Locked push may still be turned off. Only switching it on is refused.
        if (value < 0 || value > 3 || (value != 0 && pushLocked)) {
            return;
        }
        int old = getPushMode();
        setPushState(value, origin);
        // The registration task starts only when push goes from off to a mode of 2 or more and the
        // stack is alive.
        if (old == 0 && getPushMode() >= 2 && isGatewayAvailable() && sipHandler != null && sipHandler.isAlive()) {
            sipHandler.runTask(34, null, -1, "", "");
        }
    }

    /**
     * Task 34: registers this phone with the push gateway (fcmgateway: host:port or an http URL;
     * "/register" is added when no path is given) by an HTTP POST of one form-encoded line:
     * clientid, packagename, user (the SIP URI), address (the phone's SIP address), mode. On
     * "OK" fcmSent counts up and an "EVENT,push registered ..." notification follows; otherwise
     * a WARNING event. A registration the same as the last one taken (while push stayed on) is
     * not sent again: push switched on while the engine starts asks twice. Runs on the calling thread.
     */
    public synchronized boolean registerWithPushGateway() {
        String gw = fcmGateway.trim();
        if (gw.length() < 1) {
            return false;
        }
        String url = gw.startsWith("http://") || gw.startsWith("https://") ? gw : "http://" + gw;
        if (url.indexOf('/', url.indexOf("//") + 2) < 0) {
            url += "/register";
        }
        try {
            String body = "clientid=" + java.net.URLEncoder.encode(fcmClientId, "UTF-8")
                    + "&packagename=" + java.net.URLEncoder.encode(resolvePackageName(), "UTF-8")
                    + "&user=" + java.net.URLEncoder.encode(api == null ? "" : api.API_GetMySIPURI(false), "UTF-8")
                    + "&address=" + java.net.URLEncoder.encode(api == null ? "" : api.API_GetAddress(), "UTF-8")
                    + "&mode=" + getPushMode();
            // The same form line as the last one the gateway took is not sent again. It is reset
            // when push is turned off.
            if (body.equals(pushRegistration)) {
                return true;
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
            int code = c.getResponseCode();
            // The answer body is read only for status 200. Other codes go into the status text
            // with an empty answer.
            String answer = code == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8").trim() : "";
            c.disconnect();
            if (code == 200 && answer.startsWith("OK")) {
                fcmSent++;
                pushRegistration = body;
                pushStatusText = "registered with " + gw;
                postEvent("EVENT,push registered with gateway " + gw);
                return true;
            }
            pushStatusText = "gateway answered " + code + " " + answer;
        } catch (Throwable e) {
            pushStatusText = "gateway not reached: " + e;
        }
        postEvent("WARNING,push " + pushStatusText);
        return false;
    }

    // ------------------------------------------------------------------ RTP extra header

    /**
     * The rtpextraheader setting: the header extension's data as hex (spaces, ':' and '-' between
     * bytes allowed, an optional 0x), sent as it is after the profile word. null when it is not hex.
     */
    public byte[] parseRtpExtraHeader(String text) {
        if (text == null) {
            return null;
        }
        // Separators between the bytes are removed before the hex check. For example, "0x01:02-ab"
        // gives the bytes 01 02 ab.
        String h = text.trim().replaceAll("[\\s:\\-]", "");
        if (h.startsWith("0x") || h.startsWith("0X")) {
            h = h.substring(2);
        }
        // An odd number of digits is refused instead of guessing where a half byte belongs.
        if (h.length() < 2 || h.length() % 2 != 0 || !h.matches("[0-9a-fA-F]+")) {
            log(3, "WARNING, rtpextraheader is not hex: " + text);
            return null;
        }
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static class ExternApi {
        public String data = "";
        public int direction = 0;
        public String event = "";
        public String filter = "";
        public String url = "";
    }
}
