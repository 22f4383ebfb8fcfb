package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;
import java.awt.Color;
import javax.net.ssl.*;

public class PhoneCore {
    // GEN-BEGIN PhoneCore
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
    public float actualRegisterExpiresDiv = 0;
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
    public static String appName = "";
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
    public int autoCfgSave = 0;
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
    public int callForwardOnNoAnswerTimeout = 0;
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
    public int checkSrvRecords = 0;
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
    public static String configFileName = "";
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
    public int currentLogLevel = 0;
    public String customSdpFields = "";
    public String customSdpMediaFields = "";
    public String customSipHeaders = "";
    public String dataPath = "";
    public static boolean dbgEnabled = false;
    public static boolean debugEnabled = false;
    public int debugLevel = 0;
    public int debugStreaming = 0;
    public String debugTag = "";
    public int defMute = 0;
    public int defPtt = 0;
    public int defSetHolded = 0;
    public int defSetHoldedVideo = 0;
    public int defSetMuted = 0;
    public int defaultLocalPort = 0;
    public static Locale defaultLocale = null;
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
    public static int featureLevel = 0;
    public String ffmpegCameraCmd = "";
    public Object ffmpegCheckLock = null;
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
    public int frameKey1 = 0;
    public int frameKey2 = 0;
    public int frameKey3 = 0;
    public int frameKey4 = 0;
    public int frameMarker = 0;
    public static boolean fromExe = false;
    public String ftpAddr = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int ftpLogLevel = 0;
    public String ftpUrl = "";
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
    public static boolean guiEnabled = false;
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
    public static boolean hasGui = false;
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
    public int iconLevel = 0;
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
    public boolean inetCheckEnabled = false;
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
    public long keepAliveInterval = 0L;
    public static int keepAliveMode = 0;
    public int keepAliveType = 0;
    public boolean keepConnection = false;
    public int keepDeviceAwakeInCall = 0;
    public boolean keepFieldServer = false;
    public int keepOldCustomValues = 0;
    public Process keepProcess = null;
    public int keepRecFiles = 0;
    public int keepRecordMode = 0;
    public int keepVideoSdpOnHold = 0;
    public int keyFrameInterval = 0;
    public static int keyOffset = 0;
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
    public int lastRegisterTime = 0;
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
    public static Locale locale = null;
    public int logCaptureLevel = 0;
    public static int logFrameLevel = 0;
    public int logLevel = 0;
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
    public static int messagingMode = 0;
    public static int minLevel = 0;
    public static int minLogLevel = 0;
    public static int minValue = 0;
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
    public String notificationPrefix = "";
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
    public int opusBitrate = 0;
    public int opusChannels = 0;
    public int opusComplexity = 0;
    public int opusDtx = 0;
    public String opusExt = "";
    public int opusFec = 0;
    public int opusLoss = 0;
    public boolean opusOnMac32bit = false;
    public int opusPacketLoss = 0;
    public int opusPayload = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    public int opusSampleRate = 0;
    public int opusSwbPayload = 0;
    public int opusUwbPayload = 0;
    public int opusVbr = 0;
    public int opusWbPayload = 0;
    public long ownerThreadId = 0L;
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public String pAssertedIdentity = "";
    public String pReferredIdentity = "";
    public static String packageName = "";
    public int packetTimeoutCount = 0;
    public java.util.HashMap<String, String> paramCache = null;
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
    public java.util.List<String> pendingLogs = null;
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
    public static int provisionLevel = 0;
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
    public static int pushSupportLevel = 0;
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
    public String recordUploadUrl = "";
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
    public static int routeMode = 0;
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
    public byte sessionKey = 0;
    public int setFinalCodec = 0;
    public int setInstanceId = 0;
    public int setQos = 0;
    public int setRInstance = 0;
    public int setRoutePath = 0;
    public int setServerFromTarget = 0;
    public QuariVia settings = null;
    public java.util.HashMap<String, String> settingsCache = null;
    public boolean settingsCleared = false;
    public static String settingsDate = "";
    public static String sharedConfigFileName = "";
    public String shortUserDirectory = "";
    public boolean showButton1 = false;
    public boolean showButton18 = false;
    public boolean showButton19 = false;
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
    public java.util.HashMap<String, String> stateCache = null;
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
    public static int textMessaging = 0;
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
    public int traceLevel = 0;
    public int trafficClass = 0;
    public int transferDelay = 0;
    public int transferType = 0;
    public int transferWithReplace = 0;
    public int translateMode = 0;
    public static int transport = 0;
    public static int transportMode = 0;
    public int transportSetting = 0;
    public static boolean trialMode = false;
    public static int trtDefault = 0;
    public static int trtFlag = 0;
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
    public int uploadRetryMode = 0;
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
    public java.util.HashMap<String, String> valueCache = null;
    public static String vendorHash = "";
    public static String vendorName = "";
    public static String vendorWebsite = "";
    public static boolean verboseLog = false;
    public static String versionName = "";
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
    public int videoKeyframes = 0;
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
    public String voipDomain = "";
    public int volumeControls = 0;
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
    public WindowHelper windowHelper = null;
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
    public static int xorMode = 0;
    public String addCustomValue(String a0, String a1, boolean a2) { return ""; }
    public void addKnownAddress(String a0) {}
    public String addPort(String a0, int a1) { return ""; }
    public int addressFamily(String a0, int a1) { return 0; }
    public String addressOf(String a0) { return ""; }
    public String addressToString(InetAddress a0) { return ""; }
    public String addressToString(InetSocketAddress a0) { return ""; }
    public boolean aecSupported() { return false; }
    public String afterText(String a0, String a1) { return ""; }
    public String alternativeAddress(String a0) { return ""; }
    public String apiRequest(String a0) { return ""; }
    public void applyEd137Settings() {}
    public void applyEncryptionSeries() {}
    public void applyImsSettings() {}
    public void applyLogLevel() {}
    public void applyLogSettings() {}
    public void applyPushNotifications(int a0, int a1) {}
    public void attach(QuariVia a0) {}
    public String basicAuth(String a0, String a1, String a2) { return ""; }
    public String beforeText(String a0, String a1) { return ""; }
    public void beginBackgroundWork(String a0) {}
    public void beginLightWork(String a0) {}
    public void beginMediaWork(String a0) {}
    public String between(String a0, String a1, String a2) { return ""; }
    public String between(String a0, String a1, String a2, boolean a3) { return ""; }
    public static String boolToStr(boolean a0) { return ""; }
    public static String boolToString(boolean a0) { return ""; }
    public static String boolToText(boolean a0) { return ""; }
    public int buildHandshake(byte[] a0, int a1, boolean a2, boolean a3, boolean a4) { return 0; }
    public static String bytesToStr(byte[] a0, int a1, int a2) { return ""; }
    public static String bytesToString(byte[] a0, int a1, int a2) { return ""; }
    public static String bytesToText(byte[] a0, int a1, int a2) { return ""; }
    public boolean canAskProxyAuth() { return false; }
    public boolean canMonitor() { return false; }
    public boolean canReregister() { return false; }
    public static boolean canUseTunneling() { return false; }
    public String changeExtension(String a0, String a1) { return ""; }
    public boolean changeIdle(boolean a0, int a1, boolean a2) { return false; }
    public void checkGeo(boolean a0) {}
    public boolean checkInternet(boolean a0) { return false; }
    public void checkLicense() {}
    public void checkLicense(String a0) {}
    public void checkVideoDevices(int a0) {}
    public void checkpoint(String a0) {}
    public void cleanCodecs() {}
    public int codecIdOf(String a0) { return 0; }
    public String codecNameOf(int a0) { return ""; }
    public void commonInit2() {}
    public void configureIpStack(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) {}
    public String convertPassword(boolean a0, String a1) { return ""; }
    public void createDirectory(String a0) {}
    public String createVideoSdp(String a0, int a1, String a2, String a3) { return ""; }
    public int currentLevel() { return 0; }
    public static long currentTime() { return 0L; }
    public static String currentTimeText() { return ""; }
    public String cutAt(String a0, String a1, boolean a2) { return ""; }
    public static String dateString() { return ""; }
    public static String dateTimeString() { return ""; }
    public int decode(byte[] a0, int a1, byte[] a2, int a3) { return 0; }
    public static String decodeBytes(byte[] a0, int a1, int a2) { return ""; }
    public String decodeCredential(String a0) { return ""; }
    public String decodeField(String a0) { return ""; }
    public String decodeString(String a0) { return ""; }
    public String decodeValue(String a0, int a1) { return ""; }
    public String decrypt(String a0) { return ""; }
    public String decryptString(String a0) { return ""; }
    public static PhoneCore defaultCore() { return null; }
    public String defaultNumberRewriteRules() { return ""; }
    public void deleteFile(String a0) {}
    public String deriveConfigFileEx(String a0) { return ""; }
    public String digestAuth(String a0, String a1, String a2, String a3, String a4) { return ""; }
    public void displayLccError() {}
    public void downloadTlsCert(boolean a0) {}
    public static byte[] encodeText(String a0) { return null; }
    public void enterActiveState(String a0) {}
    public void enterBusyState(String a0) {}
    public void enterIdleState(String a0) {}
    public String escape(String a0) { return ""; }
    public String escapeField(String a0) { return ""; }
    public String extractBetween(String a0, String a1, String a2) { return ""; }
    public boolean fileExists(String a0) { return false; }
    public String fileNameOf(String a0) { return ""; }
    public String fingerprint(String a0) { return ""; }
    public String firstItem(String a0, String a1, boolean a2) { return ""; }
    public String fmtpConfig(Endpoint a0, int a1) { return ""; }
    public String fmtpParams(Endpoint a0, int a1, boolean a2) { return ""; }
    public String formatAddress(String a0, int a1) { return ""; }
    public static String formatBool(boolean a0) { return ""; }
    public static String formatInt(int a0) { return ""; }
    public String formatLabel(String a0) { return ""; }
    public static String formatLong(long a0) { return ""; }
    public int getActiveCallCount() { return 0; }
    public String getApiParameter(String a0) { return ""; }
    public String getAppTitle() { return ""; }
    public int getAudioConfig() { return 0; }
    public String getBaseName(String a0) { return ""; }
    public String getBetween(String a0, String a1, String a2, boolean a3) { return ""; }
    public boolean getBool(String a0, boolean a1) { return false; }
    public boolean getBoolParam(String a0, boolean a1) { return false; }
    public String getCachedAddress(String a0, boolean a1) { return ""; }
    public int getConnectionType() { return 0; }
    public int getCpuSpeed() { return 0; }
    public URL getDocumentUrl() { return null; }
    public int getEncryptionMethod() { return 0; }
    public ExternApi getExternApi(int a0) { return null; }
    public String getFileName(String a0) { return ""; }
    public long getFileSize(String a0) { return 0L; }
    public boolean getFlagSetting(String a0, boolean a1) { return false; }
    public static PhoneCore getInstance() { return null; }
    public int getInt(String a0, int a1) { return 0; }
    public int getIntParam(String a0, int a1) { return 0; }
    public boolean getIntSetting(String a0, boolean a1) { return false; }
    public int getIntSetting(String a0, int a1) { return 0; }
    public int getLoadValue() { return 0; }
    public String getLocalAddressFromGoogle() { return ""; }
    public String getLocalIp() { return ""; }
    public long getLong(String a0, long a1) { return 0L; }
    public long getLongParam(String a0, int a1) { return 0L; }
    public long getLongParam(String a0, long a1) { return 0L; }
    public int getMixerInfo() { return 0; }
    public int getNetworkQuality() { return 0; }
    public int getNetworkState() { return 0; }
    public String getParameter(int a0) { return ""; }
    public String getProfileKey() { return ""; }
    public int getPushMode() { return 0; }
    public int getPushStatus(boolean a0) { return 0; }
    public String getRaw(String a0) { return ""; }
    public String getRawSetting(String a0) { return ""; }
    public String getRuntimeValue(int a0) { return ""; }
    public String getSetting(String a0, String a1) { return ""; }
    public String getSetting(int a0) { return ""; }
    public int getStatInt(String a0, int a1) { return 0; }
    public String getStoredValue(String a0) { return ""; }
    public String getString(String a0, String a1) { return ""; }
    public String getStringParam(String a0, String a1) { return ""; }
    public String getStringSetting(String a0, String a1) { return ""; }
    public static String getSystemProperty(String a0) { return ""; }
    public String getVideoBinaryPath(boolean a0, boolean a1) { return ""; }
    public void handleUserLicenseKey(String a0) {}
    public int handshakeType(byte[] a0, int a1) { return 0; }
    public boolean hasConnection() { return false; }
    public boolean hasPort(String a0) { return false; }
    public static boolean hasVideo() { return false; }
    public String hostForPort(int a0) { return ""; }
    public String hostPart(String a0) { return ""; }
    public String httpRequest(String a0, String a1) { return ""; }
    public boolean inIdleMode() { return false; }
    public static String inetToString(int a0) { return ""; }
    public void init(QuariVia a0) {}
    public void initHttps() {}
    public static void initThread(String a0) {}
    public static String intText(int a0) { return ""; }
    public static String intToStr(int a0) { return ""; }
    public static String intToString(int a0) { return ""; }
    public static String intToText(int a0) { return ""; }
    public static String ipVersionToString(int a0) { return ""; }
    public boolean isAcceptedHostName(String a0) { return false; }
    public boolean isActive() { return false; }
    public boolean isAecAllowed() { return false; }
    public boolean isBlockedAddress(String a0) { return false; }
    public boolean isBusy() { return false; }
    public boolean isCallActive() { return false; }
    public boolean isCustomHost() { return false; }
    public boolean isDomainName(String a0) { return false; }
    public boolean isGatewayAvailable() { return false; }
    public boolean isInternetOk() { return false; }
    public boolean isIpAddress(String a0) { return false; }
    public boolean isLanAddress(String a0) { return false; }
    public static boolean isLinux() { return false; }
    public boolean isLocalAddress(String a0) { return false; }
    public boolean isMac() { return false; }
    public boolean isMediaenchAllowed() { return false; }
    public boolean isProcessAlive(Process a0) { return false; }
    public boolean isReady() { return false; }
    public boolean isRestricted() { return false; }
    public boolean isSameSubnet(String a0, String a1) { return false; }
    public boolean isServerHost(String a0) { return false; }
    public boolean isSet(String a0) { return false; }
    public boolean isTrue(String a0) { return false; }
    public boolean isTrueValue(String a0, boolean a1) { return false; }
    public boolean isValidIp(String a0) { return false; }
    public static boolean isVideoAvailable() { return false; }
    public static boolean isVideoSupportedOs() { return false; }
    public static boolean isWindows() { return false; }
    public String joinFrom(String[] a0, int a1) { return ""; }
    public void killProcesses(String a0) {}
    public String listDevices(int a0, boolean a1) { return ""; }
    public void loadVideoDevices() {}
    public int loadVolume(boolean a0, int a1) { return 0; }
    public void log(int a0, String a1) {}
    public void logDebugException(int a0, String a1, Throwable a2) {}
    public static void logError(String a0, Throwable a1) {}
    public void logError(int a0, String a1, Throwable a2) {}
    public void logEvent(int a0, String a1) {}
    public void logException(int a0, String a1, Throwable a2) {}
    public static void logFatal(String a0) {}
    public void logNetworkError(int a0, String a1, Throwable a2) {}
    public static void logStatic(int a0, String a1) {}
    public void logWarning(String a0) {}
    public static String longToStr(int a0) { return ""; }
    public static String longToStr(long a0) { return ""; }
    public static String longToString(long a0) { return ""; }
    public String lookupA(String a0, boolean a1, int a2) { return ""; }
    public String lookupAAlternative(String a0, boolean a1, int a2) { return ""; }
    public String lookupDefault(String a0, String a1) { return ""; }
    public String lookupSrv(String a0, boolean a1, int a2) { return ""; }
    public static byte[] makeEncryptKey(String a0) { return null; }
    public void markActive(String a0) {}
    public void markAddressFailed(String a0) {}
    public void markIdle(String a0) {}
    public void markMonitoring(String a0) {}
    public int maxBandwidth(Endpoint a0, int a1) { return 0; }
    public int maxFramerate(Endpoint a0, int a1) { return 0; }
    public void migrateSettings() {}
    public int networkType() { return 0; }
    public String normalizeAddress(String a0, int a1, boolean a2) { return ""; }
    public String normalizeDeviceName(String a0) { return ""; }
    public String normalizeKey(String a0) { return ""; }
    public String normalizePath(String a0) { return ""; }
    public String normalizeUploadName(String a0) { return ""; }
    public static long now() { return 0L; }
    public String numToString(int a0) { return ""; }
    public static String numberToStr(int a0) { return ""; }
    public void onConnectionProblem() {}
    public void onPlatformSet() {}
    public void onThreadStart(String a0) {}
    public void openFile(boolean a0, String a1) {}
    public String packetizationMode(Endpoint a0, int a1) { return ""; }
    public boolean parseBool(String a0, boolean a1) { return false; }
    public boolean parseBoolOr(String a0, boolean a1) { return false; }
    public Color parseColor(String a0, Color a1) { return null; }
    public String parseConfig(String a0, int a1) { return ""; }
    public boolean parseH264Fmtp(String a0) { return false; }
    public static int parseInt(String a0, int a1) { return 0; }
    public static int parseIntDef(String a0, int a1) { return 0; }
    public static long parseLong(String a0, int a1) { return 0L; }
    public int parsePort(String a0, int a1) { return 0; }
    public byte[] parseRtpExtraHeader(String a0) { return null; }
    public int payloadTypeOf(String a0) { return 0; }
    public String playTypeName(int a0) { return ""; }
    public int portPart(String a0, int a1) { return 0; }
    public void postEvent(String a0) {}
    public boolean prefersHttpTransport() { return false; }
    public void preparePresence() {}
    public void prepareSsl() {}
    public void provisionDevice(String a0, boolean a1, boolean a2, int a3) {}
    public String proxyAddressFor(String a0, String a1) { return ""; }
    public int proxyPortFor(int a0, String a1) { return 0; }
    public void putIntSetting(String a0, int a1) {}
    public void putSetting(String a0, String a1) {}
    public void putToLog(int a0, String a1) {}
    public int randomBetween(int a0, int a1) { return 0; }
    public int randomInt(int a0, int a1) { return 0; }
    public int randomPort(int a0, int a1) { return 0; }
    public String readFile(String a0) { return ""; }
    public String readSetting(String a0) { return ""; }
    public String readTextFile(String a0) { return ""; }
    public String refreshMixers() { return ""; }
    public void registerThread(String a0) {}
    public void reloadSettings() {}
    public String removeFirstItem(String a0, String a1, boolean a2) { return ""; }
    public void removeSetting(String a0, String a1) {}
    public String replaceAll(String a0, String a1, String a2, boolean a3) { return ""; }
    public String replaceLineValue(String a0, String a1, String a2, String a3) { return ""; }
    public String replaceSeparators(String a0, String a1, String a2, boolean a3) { return ""; }
    public String replaceText(String a0, String a1, String a2) { return ""; }
    public String replaceToken(String a0, String a1, String a2) { return ""; }
    public void reportCrashLog(String a0) {}
    public void reportError(String a0, String a1) {}
    public void reportException(int a0, String a1, Throwable a2) {}
    public static void reportStaticException(String a0, Throwable a1) {}
    public boolean resetSettings(int a0, int a1) { return false; }
    public void resetTransports() {}
    public String resolveAddress(String a0, int a1, boolean a2, boolean a3) { return ""; }
    public String resolveHost(String a0) { return ""; }
    public String resolveHost(String a0, boolean a1, boolean a2) { return ""; }
    public String resolveHost(String a0, int a1) { return ""; }
    public String resolvePackageName() { return ""; }
    public String resolvePath(String a0) { return ""; }
    public String resolveValue(String a0) { return ""; }
    public static void restoreSystemSettings() {}
    public void saveIntSetting(String a0, int a1) {}
    public void saveSetting(String a0, int a1) {}
    public void saveStringSetting(String a0, String a1) {}
    public void saveTextFile(String a0, String a1) {}
    public void scheduleTimedJob() {}
    public void sendEvent(String a0, int a1) {}
    public void sendNotification(String a0, int a1) {}
    public void sendStatus(String a0, int a1) {}
    public void serverAddressChanged() {}
    public void setContext(String a0) {}
    public void setCurrentTask(String a0) {}
    public static void setHasVideo(boolean a0) {}
    public void setIntSetting(String a0, int a1) {}
    public void setLanguage(String a0) {}
    public void setLocalIp(String a0) {}
    public void setLocale(String a0) {}
    public void setLogFrame(LogFrame a0) {}
    public void setNote(String a0, String a1) {}
    public boolean setParameter(String a0, String a1, boolean a2, int a3, boolean a4) { return false; }
    public void setPayloadType(int a0, int a1) {}
    public void setPushState(int a0, int a1) {}
    public void setServerAddress(String a0, String a1, boolean a2) {}
    public void setServiceApiPorts() {}
    public void setStatInt(String a0, int a1) {}
    public static boolean setSystemProperty(String a0, String a1) { return false; }
    public void setUploadAddresses(String a0) {}
    public static boolean showDeviceSettings() { return false; }
    public void showWarning(String a0) {}
    public static void sleepMillis(long a0) {}
    public static boolean sleepMs(int a0) { return false; }
    public int socketBufferSize(boolean a0, int a1, int a2) { return 0; }
    public String[] splitCommandLine(String a0) { return null; }
    public static long startAsyncCfgSave() { return 0L; }
    public static String stateToString(int a0) { return ""; }
    public static void staticThreadStarted(String a0) {}
    public static String statusToStr(int a0) { return ""; }
    public void storeParameter(String a0, String a1) {}
    public boolean strToBool(String a0) { return false; }
    public static byte[] strToBytes(String a0) { return null; }
    public static int strToInt(String a0, int a1) { return 0; }
    public String stripPort(String a0) { return ""; }
    public String substringAfter(String a0, String a1, boolean a2) { return ""; }
    public String substringBefore(String a0, String a1, boolean a2) { return ""; }
    public void terminateProcess(Process a0, boolean a1) {}
    public int testConnectivity(boolean a0, boolean a1) { return 0; }
    public void threadCheckpoint(String a0) {}
    public void threadStarted(String a0) {}
    public static long tickCount() { return 0L; }
    public static String tickToStr(long a0) { return ""; }
    public static String timeString() { return ""; }
    public static byte[] toBytes(String a0) { return null; }
    public static String toDecimalStr(int a0) { return ""; }
    public static float toFloat(String a0, float a1) { return 0; }
    public String toKeySuffix(String a0) { return ""; }
    public String toSettingKey(String a0) { return ""; }
    public static String toStr(int a0) { return ""; }
    public static String toText(int a0) { return ""; }
    public void trace(String a0) {}
    public void traceStep(String a0) {}
    public String translate(String a0) { return ""; }
    public static String transportToString(int a0) { return ""; }
    public String trimUser(String a0) { return ""; }
    public boolean useShortConnectTimeout() { return false; }
    public String valueToString(String a0) { return ""; }
    public int videoQuality(Endpoint a0, int a1) { return 0; }
    public void waitForFile(String a0, long a1) {}
    public boolean wasReachable(String a0) { return false; }
    public String withExtension(String a0, String a1) { return ""; }
    public void writeBinaryFile(byte[] a0, int a1, String a2) {}
    public void writeTextFile(String a0, String a1, boolean a2) {}
    // GEN-END PhoneCore

    static class ExternApi {
    // GEN-BEGIN ExternApi
    public String data = "";
    public int direction = 0;
    public String event = "";
    public String filter = "";
    public String url = "";
    // GEN-END ExternApi
    }
}
