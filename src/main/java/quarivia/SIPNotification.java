/*
 * Turns one comma-separated notification line from the phone engine into a typed object. The
 * static parse splits the line, pads it to at least 32 fields and picks a nested subclass by the
 * upper-cased first field. That subclass's Parse reads its fields by fixed position into protected
 * members, turns numeric codes and status words into the constants it declares, and keeps the raw
 * line for toString. Each object carries a PhoneCore in common whose helper methods Parse calls,
 * so the constructor must set it before Parse runs. A first word that matches no type gives the
 * private Invalid subclass, typed NOTIFICATION_INVALID.
 */
package quarivia;

public class SIPNotification
{
	/**
	 * Helper object whose methods (joinFrom, between, parseBoolOr, afterText, beforeText, isTrue
	 * and others) the Parse methods call. Every constructor assigns it, and the no-argument
	 * constructors used by parse take PhoneCore.defaultCore().
	 */
	protected PhoneCore common = null;

	/**
	 * ALL and INVALID sit below the codes of the real types. No Parse in this class sets ALL, and
	 * only getNotificationTypeText names it. INVALID is what a fresh object and the Invalid
	 * subclass carry.
	 */
	public final static int NOTIFICATION_ALL = -2;
	public final static int NOTIFICATION_INVALID = -1;
	/**
	 * Codes 0 to 34 match one-to-one the 35 type words accepted by parse. Each subclass's Parse
	 * stores its code in notification_type, where getNotificationType returns it.
	 */
	public final static int NOTIFICATION_STATUS = 0;
	public final static int NOTIFICATION_CDR = 1;
	public final static int NOTIFICATION_LOG = 2;				//type,text
	public final static int NOTIFICATION_EVENT = 3;
	public final static int NOTIFICATION_POPUP = 4;
	public final static int NOTIFICATION_LINE = 5;
	public final static int NOTIFICATION_REGISTER = 6;
	public final static int NOTIFICATION_PRESENCE = 7;
	public final static int NOTIFICATION_BLF = 8;
	public final static int NOTIFICATION_DTMF = 9;
	public final static int NOTIFICATION_INFO = 10;				//typetext,line,username,text
	public final static int NOTIFICATION_USSD = 11;				//line,statustext,text
	public final static int NOTIFICATION_CHAT = 12;				//line,(id),username,text
	public final static int NOTIFICATION_CHATREPORT = 13;		//line,username,status (0 init, 1 sending, 2 sent, 3 failed, 4 queued),statustext,group,md5,id
	public final static int NOTIFICATION_CHATCOMPOSING = 14;	//line,username,status ( 0 unknown, 1 typing, 2 idle)
	public final static int NOTIFICATION_START = 15;
	public final static int NOTIFICATION_STOP = 16;
	public final static int NOTIFICATION_SHOULDRESET = 17;
	public final static int NOTIFICATION_GROUP = 18;
	public final static int NOTIFICATION_VREC = 19;
	public final static int NOTIFICATION_PLAYREADY = 20;
	public final static int NOTIFICATION_SIP = 21;
	public final static int NOTIFICATION_BLOCK = 22;
	public final static int NOTIFICATION_VAD = 23;	
	public final static int NOTIFICATION_RTPE = 24;		//RTPE <line> <profile> <extension>	
	public final static int NOTIFICATION_RTPT = 25;		//RTPT <line> <type> <SQU> <ID> <SCT> <VF> <extension>
	public final static int NOTIFICATION_RTPSTAT = 26;	
	public final static int NOTIFICATION_CREDIT = 27;
	public final static int NOTIFICATION_RATING = 28;
	public final static int NOTIFICATION_MWI = 29;
	public final static int NOTIFICATION_SERVERCONTACTS = 30;
	public final static int NOTIFICATION_NEWUSER = 31;
	public final static int NOTIFICATION_ANSWER = 32;
	public final static int NOTIFICATION_VIDEO = 33;
	public final static int NOTIFICATION_SRS = 34;
	
	/**
	 * The whole line exactly as passed to parse, or the empty string for a null line. toString
	 * returns it.
	 */
	protected String notification_string = "";
	/**
	 * Stays NOTIFICATION_INVALID until a Parse overwrites it as its first step.
	 */
	protected int notification_type = NOTIFICATION_INVALID;
	/**
	 * Line number shared by the subclasses that carry one. Most read it from parts[1] with -1 when
	 * it is not a number. Register falls back to 0, INFO reads parts[2], Video reads parts[3], and
	 * VAD takes it from its key-value text with -2 as fallback.
	 */
	protected int line = -1;


	/**
	 * Returns the stored raw line, not a text rebuilt from the parsed fields.
	 */
	@Override
	public String toString()
	{
		return notification_string;
	}

	public int getNotificationType()
	{
		return notification_type;
	}
	
	/**
	 * Maps notification_type back to the type word that parse matched. For a parsed object it
	 * therefore gives the first field in upper case: "chat,..." gives "CHAT", and an unknown word
	 * gives "INVALID".
	 */
	public String getNotificationTypeText()
	{
		switch(notification_type)
		{
			case NOTIFICATION_ALL: return "ALL";
			case NOTIFICATION_INVALID: return "INVALID";
			case NOTIFICATION_STATUS:return "STATUS";
			case NOTIFICATION_CDR:return "CDR";
			case NOTIFICATION_LOG:return "LOG";
			case NOTIFICATION_EVENT:return "EVENT";
			case NOTIFICATION_POPUP:return "POPUP";
			case NOTIFICATION_LINE:return "LINE";
			case NOTIFICATION_REGISTER:return "REGISTER";
			case NOTIFICATION_PRESENCE:return "PRESENCE";
			case NOTIFICATION_BLF:return "BLF";
			case NOTIFICATION_DTMF:return "DTMF";
			case NOTIFICATION_INFO:return "INFO";
			case NOTIFICATION_ANSWER:return "ANSWER";
			case NOTIFICATION_USSD:return "USSD";
			case NOTIFICATION_CHAT:return "CHAT";
			case NOTIFICATION_CHATREPORT:return "CHATREPORT";
			case NOTIFICATION_CHATCOMPOSING:return "CHATCOMPOSING";
			case NOTIFICATION_START:return "START";
			case NOTIFICATION_STOP:return "STOP";
			case NOTIFICATION_SHOULDRESET:return "SHOULDRESET";
			case NOTIFICATION_GROUP:return "GROUP";
			case NOTIFICATION_VREC:return "VREC";
			case NOTIFICATION_PLAYREADY:return "PLAYREADY";
			case NOTIFICATION_SIP:return "SIP";
			case NOTIFICATION_BLOCK:return "BLOCK";
			case NOTIFICATION_VAD:return "VAD";
			case NOTIFICATION_RTPE:return "RTPE";
			case NOTIFICATION_RTPSTAT:return "RTPSTAT";
			case NOTIFICATION_CREDIT:return "CREDIT";
			case NOTIFICATION_RATING:return "RATING";
			case NOTIFICATION_MWI:return "MWI";
			case NOTIFICATION_SERVERCONTACTS:return "SERVERCONTACTS";
			case NOTIFICATION_NEWUSER:return "NEWUSER";
			case NOTIFICATION_RTPT:return "RTPT";
			case NOTIFICATION_VIDEO:return "VIDEO";
			case NOTIFICATION_SRS:return "SRS";
			// Reached only for a code outside -2..34; the number is appended through
			// PhoneCore.intText.
			default: return "UNKNWON"+PhoneCore.intText(notification_type);
		}
	}
	
	/**
	 * Each subclass's constructors run this one through the implicit super call before making
	 * their own assignment to common.
	 */
	protected SIPNotification()
	{
		common = PhoneCore.defaultCore();
	}
	/**
	 * Sets common directly. The nested subclasses' core-taking constructors do not call this one:
	 * they run the no-argument constructor first and then overwrite common with the given core.
	 */
	protected SIPNotification(PhoneCore core)
	{
		common = core;
	}

	/** The empty fields that pad a short line; joinFrom stops at the first of them. */
	static final String PAD = new String("");

	/**
	 * Turns a notification line into its class by the type word in the first field. Short lines
	 * are padded with empty fields, since each Parse reads its positions without a length check.
	 * An unknown type word gives an INVALID notification.
	 */
	public static SIPNotification parse(String notification)
	{
		// A null line is treated as empty. It splits to one empty field, matches no type word and
		// comes back as an Invalid notification with an empty raw text.
		if (notification == null)
			notification = "";
		// The -1 limit keeps trailing empty fields, so "DTMF,1," yields the three fields "DTMF",
		// "1" and "" instead of two. A field's index therefore never depends on what follows it.
		String[] fields = notification.split(",", -1);
		// At least 32 slots, so every fixed index read by a Parse exists, including the highest,
		// parts[26] in Video. A longer line keeps all its fields, so the joinFrom calls still see
		// its tail. For example, a 2-field line gets 32 slots and a 40-field line gets 40.
		String[] parts = new String[Math.max(fields.length, 32)];
		// Fill first, then copy the real fields over, so only the slots past the line's end keep
		// PAD.
		java.util.Arrays.fill(parts, PAD);
		System.arraycopy(fields, 0, parts, 0, fields.length);
		// The type word is trimmed and upper-cased with Locale.ROOT, so " status " and "Status"
		// both select Status and the match does not depend on the default locale. The remaining
		// fields are passed on untrimmed.
		switch (parts[0].trim().toUpperCase(java.util.Locale.ROOT))
		{
			// Each case builds the subclass with its no-argument constructor, so common becomes
			// PhoneCore.defaultCore(). Parse then fills it from the raw line and the padded
			// fields, and it is returned as a SIPNotification whose concrete class can be told
			// from getNotificationType.
			case "STATUS": { Status n = new Status(); n.Parse(notification, parts); return n; }
			case "CDR": { CDR n = new CDR(); n.Parse(notification, parts); return n; }
			case "LOG": { Log n = new Log(); n.Parse(notification, parts); return n; }
			case "EVENT": { Event n = new Event(); n.Parse(notification, parts); return n; }
			case "POPUP": { Popup n = new Popup(); n.Parse(notification, parts); return n; }
			case "LINE": { Line n = new Line(); n.Parse(notification, parts); return n; }
			case "REGISTER": { Register n = new Register(); n.Parse(notification, parts); return n; }
			case "PRESENCE": { Presence n = new Presence(); n.Parse(notification, parts); return n; }
			case "BLF": { BLF n = new BLF(); n.Parse(notification, parts); return n; }
			case "DTMF": { DTMF n = new DTMF(); n.Parse(notification, parts); return n; }
			case "INFO": { INFO n = new INFO(); n.Parse(notification, parts); return n; }
			case "USSD": { USSD n = new USSD(); n.Parse(notification, parts); return n; }
			case "CHAT": { Chat n = new Chat(); n.Parse(notification, parts); return n; }
			case "CHATREPORT": { ChatReport n = new ChatReport(); n.Parse(notification, parts); return n; }
			case "CHATCOMPOSING": { ChatComposing n = new ChatComposing(); n.Parse(notification, parts); return n; }
			case "START": { Start n = new Start(); n.Parse(notification, parts); return n; }
			case "STOP": { Stop n = new Stop(); n.Parse(notification, parts); return n; }
			case "SHOULDRESET": { ShouldReset n = new ShouldReset(); n.Parse(notification, parts); return n; }
			case "GROUP": { Group n = new Group(); n.Parse(notification, parts); return n; }
			case "VREC": { Vrec n = new Vrec(); n.Parse(notification, parts); return n; }
			case "PLAYREADY": { PlayReady n = new PlayReady(); n.Parse(notification, parts); return n; }
			case "SIP": { SIP n = new SIP(); n.Parse(notification, parts); return n; }
			case "BLOCK": { Block n = new Block(); n.Parse(notification, parts); return n; }
			case "VAD": { VAD n = new VAD(); n.Parse(notification, parts); return n; }
			case "RTPE": { RTPE n = new RTPE(); n.Parse(notification, parts); return n; }
			case "RTPT": { RTPT n = new RTPT(); n.Parse(notification, parts); return n; }
			case "RTPSTAT": { RTPStat n = new RTPStat(); n.Parse(notification, parts); return n; }
			case "CREDIT": { Credit n = new Credit(); n.Parse(notification, parts); return n; }
			case "RATING": { Rating n = new Rating(); n.Parse(notification, parts); return n; }
			case "MWI": { MWI n = new MWI(); n.Parse(notification, parts); return n; }
			case "SERVERCONTACTS": { ServerContacts n = new ServerContacts(); n.Parse(notification, parts); return n; }
			// The word NEWUSER maps to the NewContact class and its NOTIFICATION_NEWUSER code.
			case "NEWUSER": { NewContact n = new NewContact(); n.Parse(notification, parts); return n; }
			case "ANSWER": { Answer n = new Answer(); n.Parse(notification, parts); return n; }
			case "VIDEO": { Video n = new Video(); n.Parse(notification, parts); return n; }
			case "SRS": { SRS n = new SRS(); n.Parse(notification, parts); return n; }
			// Any other word lands here, the empty one included. Invalid fills itself through
			// Parse2 rather than a Parse method.
			default: { Invalid n = new Invalid(); n.Parse2(notification, parts); return n; }
		}
	}
	
	/**
	 * Private, so outside code only sees it as a SIPNotification typed NOTIFICATION_INVALID; its
	 * extra getters can be called only from within this class.
	 */
	private static class Invalid extends SIPNotification
	{
		public final static int TYPE_UNKNOWN = 0;
		public final static int TYPE_DEFAULT = 1;
		
		/**
		 * Parse2 never assigns type, so it stays TYPE_UNKNOWN.
		 */
		protected int type = TYPE_UNKNOWN;
		protected String text = "";

		protected Invalid()
		{
			common = PhoneCore.defaultCore();
		}
		protected Invalid(PhoneCore core)
		{
			common = core;
		}
		public int getLine2()
		{
			return line;
		}
		public int getType2()
		{
			return type;
		}
		public String getText2()
		{
			return text;
		}

		/**
		 * Keeps the raw line even though the first word was not recognised, so toString still
		 * shows what arrived.
		 */
		protected void Parse2(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_INVALID;		
			this.notification_string = rawNotification;
			// Whatever the unknown word was, the second field is read as a line number (-1 when
			// not a number).
			line = PhoneCore.parseInt(parts[1], -1);				
			// Only the single field parts[2] is kept as text; any later fields remain only in the
			// raw line.
			text = parts[2];					
		}
	}
	
	/**
	 * Per-line state snapshot. The status word in parts[2] is mapped to a STATUS_ code, and the
	 * numeric fields parts[5] to parts[14] are range-checked into the state constants below. RTP
	 * counters follow from parts[16] unless that field starts with "CFROM".
	 */
	public static class Status extends SIPNotification
	{
		/**
		 * Parse derives status only from the text in parts[2], never from a number in the line.
		 */
		public final static int STATUS_UNKNOWN = 0;
		public final static int STATUS_NOTREADY = 1;
		public final static int STATUS_INITIALIZING = 2;
		public final static int STATUS_READY = 3;
		public final static int STATUS_OUTBAND = 4;
		public final static int STATUS_REGISTER = 5;
		public final static int STATUS_REGISTERED = 6;
		public final static int STATUS_REGISTERFAILED = 7;
		public final static int STATUS_UNREGISTER = 8;
		public final static int STATUS_SUBSCRIBE = 9;
		public final static int STATUS_MESSAGE = 10;
		public final static int STATUS_CALL_SETUP = 11;
		/**
		 * No text in Parse's chain maps to STATUS_CALL_ROUTED or STATUS_CALL_SESSIONPROGRESS; the
		 * word "Routed" gives STATUS_CALL_PROGRESS.
		 */
		public final static int STATUS_CALL_ROUTED = 12;
		public final static int STATUS_CALL_PROGRESS = 13;
		public final static int STATUS_CALL_SESSIONPROGRESS = 14;
		public final static int STATUS_CALL_RINGING = 15;
		public final static int STATUS_CALL_CONNECT = 16;
		public final static int STATUS_CALL_SPEAKING = 17;		
		public final static int STATUS_CALL_MIDCALL = 18;
		public final static int STATUS_CALL_MUTE = 19;
		public final static int STATUS_CALL_HOLD = 20;
		public final static int STATUS_CALL_FINISHING = 21;
		public final static int STATUS_CALL_FINISHED = 22;				
		public final static int STATUS_DELETABLE = 23;
		public final static int STATUS_ERROR = 24;
		
		
		/**
		 * Parse keeps parts[5] within DIRECTION_UNKNOWN..DIRECTION_IN; any other number, such as 7
		 * or -3, becomes DIRECTION_UNKNOWN.
		 */
		public final static int DIRECTION_UNKNOWN = 0;
		public final static int DIRECTION_OUT = 1;
		public final static int DIRECTION_IN = 2;
		/**
		 * Accepted range for parts[8] is -1..1; values outside fall back to NETWORK_STATE_UNKNOWN.
		 */
		public final static int NETWORK_STATE_UNKNOWN = -1;
		public final static int NETWORK_STATE_OFFLINE = 0;
		public final static int NETWORK_STATE_ONLINE = 1;
		/**
		 * Ordered so that Parse can clamp by comparison: below 0 becomes UNKNOWN and above 7
		 * becomes FAILED, while the raw value stays in registered_orig.
		 */
		public final static int REGISTER_STATE_UNKNOWN = 0;
		public final static int REGISTER_STATE_NOTNEEDED = 1;
		public final static int REGISTER_STATE_YES = 2;
		public final static int REGISTER_STATE_WORKING_YES = 3;
		public final static int REGISTER_STATE_WORKING_UNKNOWN = 4;
		public final static int REGISTER_STATE_WORKING_NO = 5;
		public final static int REGISTER_STATE_UNREGISTERED = 6;
		public final static int REGISTER_STATE_FAILED = 7;
		/**
		 * parts[10] is kept only within -1..2; otherwise it becomes CALL_STATE_UNKNOWN.
		 */
		public final static int CALL_STATE_UNKNOWN = -1;
		public final static int CALL_STATE_NO = 0;
		public final static int CALL_STATE_CONNECTING = 1;
		public final static int CALL_STATE_CONNECTED = 2;
		/**
		 * UNKNOWN is 1 here, between NO and PLAY. Parse accepts 0..4 and maps anything else, -1
		 * included, to MUTE_STATE_UNKNOWN.
		 */
		public final static int MUTE_STATE_NO = 0;
		public final static int MUTE_STATE_UNKNOWN = 1;
		public final static int MUTE_STATE_PLAY = 2;
		public final static int MUTE_STATE_REC = 3;
		public final static int MUTE_STATE_BOTH = 4;
		/**
		 * Same numbering as the mute codes, and also used for video_hold. The texts from
		 * getHoldText name the media direction that each value leaves open, with BOTH shown as
		 * "inactive".
		 */
		public final static int HOLD_STATE_NO = 0;
		public final static int HOLD_STATE_UNKNOWN = 1;
		public final static int HOLD_STATE_SENDONLY = 2;
		public final static int HOLD_STATE_RECVONLY = 3;
		public final static int HOLD_STATE_BOTH = 4;
		/**
		 * Accepted range for parts[13] is -1..3.
		 */
		public final static int ENCRYPTION_STATE_UNKNOWN = -1;
		public final static int ENCRYPTION_STATE_NO = 0;
		public final static int ENCRYPTION_STATE_YES_WEAK = 1;
		public final static int ENCRYPTION_STATE_YES = 2;
		public final static int ENCRYPTION_STATE_YES_STRONG = 3;
		/**
		 * Accepted range for parts[14] is -1..5.
		 */
		public final static int VIDEO_STATE_UNKNOWN = -1;
		public final static int VIDEO_STATE_NO = 0;
		public final static int VIDEO_STATE_INITIALIZED = 1;
		public final static int VIDEO_STATE_OFFERED = 2;
		public final static int VIDEO_STATE_RTPREADY = 3;
		public final static int VIDEO_STATE_STARTED = 4;
		public final static int VIDEO_STATE_STREAMING = 5;

		/**
		 * Raw status word from parts[2]; status holds the code that Parse derived from it.
		 */
		protected String statustext = "";
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String localname = "";
		protected int endpointtype = DIRECTION_UNKNOWN;
		protected String peerdisplayname = "";
		protected String callid = "";
		protected int online = NETWORK_STATE_UNKNOWN;
		/**
		 * Clamped copy of registered_orig, within 0..7 after Parse.
		 */
		protected int registered = REGISTER_STATE_UNKNOWN;
		/**
		 * Unclamped number from parts[9]. getRegisteredText reads this one, so values beyond the
		 * constants still show their number.
		 */
		protected int registered_orig = REGISTER_STATE_UNKNOWN;
		protected int incall = CALL_STATE_UNKNOWN;		
		protected int mute = MUTE_STATE_UNKNOWN;
		protected int hold = HOLD_STATE_UNKNOWN;
		protected int encrypted = ENCRYPTION_STATE_UNKNOWN;
		protected int video = VIDEO_STATE_UNKNOWN;
		/**
		 * Taken as text from parts[15].
		 */
		protected String group = "";
		/**
		 * RTP counters and statistics read from parts[16] onward. They keep -1, and serverstats
		 * keeps "", when parts[16] starts with "CFROM".
		 */
		protected long rtpsent = -1;
		protected long rtprec = -1;
		protected long rtploss = -1;
		protected int rtplosspercent = -1;
		/**
		 * Read from parts[20] and clamped to 0..4 like hold.
		 */
		protected int video_hold = HOLD_STATE_UNKNOWN;
		protected long video_rtpsent = -1;
		protected long video_rtprec = -1;
		/**
		 * The tail from parts[23] on, as returned by common.joinFrom.
		 */
		protected String serverstats = "";
		
		protected Status()
		{
			common = PhoneCore.defaultCore();
		}
		protected Status(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public String getStatusText()
		{
			return statustext;
		}
		public int getStatus()
		{
			return status;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getLocalname()
		{
			return localname;
		}
		public int getEndpointType()
		{
			return endpointtype;
		}
		public String getPeerDisplayname()
		{
			return peerdisplayname;
		}
		public String getCallID()
		{
			return callid;
		}
		public int getOnline()
		{
			return online;
		}
		/**
		 * Returns the clamped value; getRegisteredText shows the raw number instead.
		 */
		public int getRegistered()
		{
			return registered;
		}
		public int getIncall()
		{
			return incall;
		}
		public int getMute()
		{
			return mute;
		}
		public int getHold()
		{
			return hold;
		}
		public int getEncrypted()
		{
			return encrypted;
		}
		public int getVideo()
		{
			return video;
		}
		public String getGroup()
		{
			return group;
		}
		public long getRtpsent()
		{
			return rtpsent;
		}
		public long getRtprec()
		{
			return rtprec;
		}
		public long getRtploss()
		{
			return rtploss;
		}
		public int getRtplosspercent()
		{
			return rtplosspercent;
		}
		public int getVideoHold()
		{
			return video_hold;
		}
		public long getVideoRtpsent()
		{
			return video_rtpsent;
		}
		public long getVideoRtprec()
		{
			return video_rtprec;
		}
		public String getServerstats()
		{
			return serverstats;
		}
		
		/**
		 * Parse keeps endpointtype within 0..2, so a parsed object gets one of the three named
		 * texts.
		 */
		public String getEndpointTypeText()
		{
			switch(endpointtype)
			{
				case DIRECTION_UNKNOWN:return "unknown";
				case DIRECTION_OUT:return "out";
				case DIRECTION_IN:return "in";
				default: return "other"+PhoneCore.intText(endpointtype);
			}
		}
		public String getOnlineText()
		{
			switch(online)
			{
				case NETWORK_STATE_UNKNOWN:return "unknown";
				case NETWORK_STATE_OFFLINE:return "offline";
				case NETWORK_STATE_ONLINE:return "online";
				default: return "other"+PhoneCore.intText(online);
			}
		}
		/**
		 * Works from registered_orig, the unclamped value, unlike getRegistered.
		 */
		public String getRegisteredText()
		{
			// Every value from REGISTER_STATE_FAILED up is reported as "failed" plus its number: 9
			// gives "failed" followed by PhoneCore.intText(9). Negative values fall through to the
			// "other" branch of the switch.
			if (registered_orig >= REGISTER_STATE_FAILED) return "failed"+PhoneCore.intText(registered_orig);
			switch(registered_orig)
			{
				case REGISTER_STATE_UNKNOWN:return "unknown";
				case REGISTER_STATE_NOTNEEDED:return "not needed";
				case REGISTER_STATE_YES:return "registered";
				case REGISTER_STATE_WORKING_YES:return "working-yes";
				case REGISTER_STATE_WORKING_UNKNOWN:return "working";
				case REGISTER_STATE_WORKING_NO:return "working-no";
				case REGISTER_STATE_UNREGISTERED:return "unregistered";
				case REGISTER_STATE_FAILED:return "failed";
				default: return "other"+PhoneCore.intText(registered_orig);
			}
		}
		public String getIncallText()
		{
			switch(incall)
			{
				case CALL_STATE_UNKNOWN:return "unknown";
				case CALL_STATE_NO:return "no";
				case CALL_STATE_CONNECTING:return "connecting";
				case CALL_STATE_CONNECTED:return "connected";
				default: return "other"+PhoneCore.intText(incall);
			}
		}
		public String getMuteText()
		{
			switch(mute)
			{
				case MUTE_STATE_NO:return "no";
				case MUTE_STATE_UNKNOWN:return "unknown";
				case MUTE_STATE_PLAY:return "playback muted";
				case MUTE_STATE_REC:return "record muted";
				case MUTE_STATE_BOTH:return "muted";
				default: return "other"+PhoneCore.intText(mute);
			}
		}
		/**
		 * Reports hold as the media direction that is still allowed: HOLD_STATE_NO gives
		 * "sendrecv" and BOTH gives "inactive".
		 */
		public String getHoldText()
		{
			switch(hold)
			{
				case HOLD_STATE_NO:return "sendrecv";
				case HOLD_STATE_UNKNOWN:return "unknown";
				case HOLD_STATE_SENDONLY:return "sendonly";
				case HOLD_STATE_RECVONLY:return "recvonly";
				case HOLD_STATE_BOTH:return "inactive";
				default: return "other"+PhoneCore.intText(hold);
			}
		}
		public String getEncryptedText()
		{
			switch(encrypted)
			{
				case ENCRYPTION_STATE_UNKNOWN:return "unknown";
				case ENCRYPTION_STATE_NO:return "no";
				case ENCRYPTION_STATE_YES_WEAK:return "yes (weak)";
				case ENCRYPTION_STATE_YES:return "yes";
				case ENCRYPTION_STATE_YES_STRONG:return "yes (strong)";
				default: return "other"+PhoneCore.intText(encrypted);
			}
		}
		public String getVideodText()
		{
			switch(video)
			{
				case VIDEO_STATE_UNKNOWN:return "unknown";
				case VIDEO_STATE_NO:return "no";
				case VIDEO_STATE_INITIALIZED:return "initialized";
				case VIDEO_STATE_OFFERED:return "offered";
				case VIDEO_STATE_RTPREADY:return "ready";
				case VIDEO_STATE_STARTED:return "started";
				case VIDEO_STATE_STREAMING:return "streaming";
				default: return "other"+PhoneCore.intText(video);
			}
		}
		public String getVideoHoldText()
		{
			switch(video_hold)
			{
				case HOLD_STATE_NO:return "sendrecv";
				case HOLD_STATE_UNKNOWN:return "unknown";
				case HOLD_STATE_SENDONLY:return "sendonly";
				case HOLD_STATE_RECVONLY:return "recvonly";
				case HOLD_STATE_BOTH:return "inactive";
				default: return "other"+PhoneCore.intText(hold);
			}
		}
		/**
		 * Fills the snapshot in a fixed order: line and status text, the status code from that
		 * text, the positional fields, the optional RTP block, the clamped registration state, and
		 * finally the Base64 display name.
		 */
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_STATUS;
			this.notification_string = rawNotification;
			// -1 when parts[1] is not a number.
			line = PhoneCore.parseInt(parts[1], -1);
			statustext = parts[2];
			// The status text goes through a chain of case-insensitive equality tests and then
			// case-sensitive prefix tests, and the first test that matches wins. A new mapping
			// therefore only takes effect if it is placed before any test the same text already
			// passes. Several spellings share one code: "Registered." and "Registered" both give
			// STATUS_REGISTERED. "InCall" gives STATUS_CALL_CONNECT, but "In Call" gives
			// STATUS_CALL_SPEAKING. Longer texts fall to the prefixes: "In Call 00:42" gives
			// STATUS_CALL_SPEAKING and "Registration timeout" gives STATUS_REGISTER. Anything
			// unmatched is STATUS_UNKNOWN.
			if (statustext.equalsIgnoreCase("Unknown"))status=STATUS_UNKNOWN;
			else if (statustext.equalsIgnoreCase("Init"))status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Ready"))status=STATUS_READY;
			else if (statustext.equalsIgnoreCase("Outband"))status=STATUS_OUTBAND;

			else if (statustext.equalsIgnoreCase("Register"))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Unregister"))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("UnRegistered"))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("Unregistered."))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("Unregistered"))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("Unregistering"))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("Unregister..."))status=STATUS_UNREGISTER;
			else if (statustext.equalsIgnoreCase("Subscribe"))status=STATUS_SUBSCRIBE;
			else if (statustext.equalsIgnoreCase("Chat"))status=STATUS_MESSAGE;

			else if (statustext.equalsIgnoreCase("CallSetup"))status=STATUS_CALL_SETUP;
			else if (statustext.equalsIgnoreCase("Setup"))status=STATUS_CALL_SETUP;
			else if (statustext.equalsIgnoreCase("Calling"))status=STATUS_CALL_PROGRESS;
			else if (statustext.equalsIgnoreCase("InProgress"))status=STATUS_CALL_PROGRESS;
			else if (statustext.equalsIgnoreCase("Routed"))status=STATUS_CALL_PROGRESS;
			else if (statustext.equalsIgnoreCase("Ringing"))status=STATUS_CALL_RINGING;
			else if (statustext.equalsIgnoreCase("CallConnect"))status=STATUS_CALL_CONNECT;
			else if (statustext.equalsIgnoreCase("InCall"))status=STATUS_CALL_CONNECT;
			else if (statustext.equalsIgnoreCase("Muted"))status=STATUS_CALL_MUTE;
			else if (statustext.equalsIgnoreCase("Hold"))status=STATUS_CALL_HOLD;
			else if (statustext.equalsIgnoreCase("Speaking"))status=STATUS_CALL_SPEAKING;
			else if (statustext.equalsIgnoreCase("Midcall"))status=STATUS_CALL_MIDCALL;
			
			else if (statustext.equalsIgnoreCase("CallDisconnect"))status=STATUS_CALL_FINISHED;
			else if (statustext.equalsIgnoreCase("Finishing"))status=STATUS_CALL_FINISHING;
			else if (statustext.equalsIgnoreCase("Finished"))status=STATUS_CALL_FINISHED;
			else if (statustext.equalsIgnoreCase("Deletable"))status=STATUS_DELETABLE;
			else if (statustext.equalsIgnoreCase("Stop"))status=STATUS_DELETABLE;			
			else if (statustext.equalsIgnoreCase("Error"))status=STATUS_ERROR;
			
			else if (statustext.equalsIgnoreCase("Starting"))status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Starting..."))status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Start"))status=STATUS_INITIALIZING;
			
			else if (statustext.equalsIgnoreCase("Idle"))status=STATUS_READY;			
			else if (statustext.equalsIgnoreCase("Idle."))status=STATUS_READY;
			else if (statustext.equalsIgnoreCase("Not Registered"))status=STATUS_READY;
			else if (statustext.equalsIgnoreCase("Ready"))status=STATUS_READY;
			else if (statustext.equalsIgnoreCase("Initialized"))status=STATUS_READY;

			else if (statustext.equalsIgnoreCase("Connecting"))status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Connecting..."))status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Securing"))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Register"))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Register..."))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Registering"))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Registering..."))status=STATUS_REGISTER;
			else if (statustext.equalsIgnoreCase("Register Failed"))status=STATUS_REGISTERFAILED;
			else if (statustext.equalsIgnoreCase("No network"))status=STATUS_REGISTERFAILED;
			else if (statustext.equalsIgnoreCase("Server address unreachable"))status=STATUS_REGISTERFAILED;
			
			else if (statustext.equalsIgnoreCase("Registered"))status=STATUS_REGISTERED;
			else if (statustext.equalsIgnoreCase("Registered."))status=STATUS_REGISTERED;
			else if (statustext.equalsIgnoreCase("Accept"))status=STATUS_CALL_CONNECT;
			
			else if (statustext.equalsIgnoreCase("Starting Call"))status=STATUS_CALL_SETUP;
			else if (statustext.equalsIgnoreCase("Call"))status=STATUS_CALL_SETUP;
			else if (statustext.equalsIgnoreCase("Call Initiated"))status=STATUS_CALL_SETUP;			
			
			else if (statustext.equalsIgnoreCase("Calling"))status=STATUS_CALL_PROGRESS;
			else if (statustext.equalsIgnoreCase("Calling..."))status=STATUS_CALL_PROGRESS;
			else if (statustext.equalsIgnoreCase("Ringing"))status=STATUS_CALL_RINGING;
			else if (statustext.equalsIgnoreCase("Ringing..."))status=STATUS_CALL_RINGING;
			else if (statustext.equalsIgnoreCase("Incoming"))status=STATUS_CALL_RINGING;
			else if (statustext.equalsIgnoreCase("Incoming..."))status=STATUS_CALL_RINGING;
			
			else if (statustext.equalsIgnoreCase("In Call"))status=STATUS_CALL_SPEAKING;
			else if (statustext.equalsIgnoreCase("Hangup"))status=STATUS_CALL_FINISHING;
			else if (statustext.equalsIgnoreCase("Call Finished"))status=STATUS_CALL_FINISHED;

			else if (statustext.equalsIgnoreCase("Chat"))status=STATUS_MESSAGE;
			else if (statustext.equalsIgnoreCase("Messaging"))status=STATUS_MESSAGE;
			
			else if (statustext.equalsIgnoreCase("Not started")) status=STATUS_NOTREADY;
			else if (statustext.equalsIgnoreCase("Connect Failed")) status=STATUS_NOTREADY;
			else if (statustext.equalsIgnoreCase("Waiting for network...")) status=STATUS_INITIALIZING;
			else if (statustext.equalsIgnoreCase("Verifying...")) status=STATUS_INITIALIZING;
			
			else if (statustext.startsWith("In Call")) status=STATUS_CALL_SPEAKING;
			else if (statustext.startsWith("Speaking")) status=STATUS_CALL_SPEAKING;
			else if (statustext.startsWith("Muted")) status=STATUS_CALL_MUTE;
			else if (statustext.startsWith("Hold")) status=STATUS_CALL_HOLD;
			else if (statustext.startsWith("Transfer")) status=STATUS_CALL_MIDCALL;
			else if (statustext.startsWith("Regist")) status=STATUS_REGISTER;
			else if (statustext.startsWith("Unreg")) status=STATUS_UNREGISTER;
			else if (statustext.startsWith("Start")) status=STATUS_INITIALIZING;
			else if (statustext.startsWith("Call")) status=STATUS_CALL_SETUP;
			else status=STATUS_UNKNOWN;
			
			// Positions 3 to 15 follow in a fixed order. On a short line the missing fields are
			// the padding from parse, and numbers go through PhoneCore.parseInt with the fallback
			// given on each line.
			peername = parts[3];
			localname = parts[4];
			// Parsed and then clamped: "2" stays DIRECTION_IN, while "5" becomes
			// DIRECTION_UNKNOWN.
			endpointtype = PhoneCore.parseInt(parts[5], DIRECTION_UNKNOWN);
			if ((endpointtype < DIRECTION_UNKNOWN) || (endpointtype > DIRECTION_IN)) endpointtype = DIRECTION_UNKNOWN;
			peerdisplayname = parts[6];
			callid = parts[7];
			// A call id given in square brackets, like "[abc@host]", is replaced with what
			// common.between returns for the "[" and "]" markers. The length check leaves a lone
			// "[" as it is.
			if ((callid.length() > 1) && (callid.charAt(0) == '['))
			{
				callid = common.between(callid,"[","]");
			}
			online = PhoneCore.parseInt(parts[8], NETWORK_STATE_UNKNOWN);
			if ((online < NETWORK_STATE_UNKNOWN) || (online > NETWORK_STATE_ONLINE)) online = NETWORK_STATE_UNKNOWN;
			// Stored raw here; the clamped registered is derived from it only after the RTP block.
			registered_orig = PhoneCore.parseInt(parts[9], REGISTER_STATE_UNKNOWN);
			incall = PhoneCore.parseInt(parts[10], CALL_STATE_UNKNOWN);
			if ((incall < CALL_STATE_UNKNOWN) || (incall > CALL_STATE_CONNECTED)) incall = CALL_STATE_UNKNOWN;
			mute = PhoneCore.parseInt(parts[11], MUTE_STATE_UNKNOWN);
			// Out-of-range values become MUTE_STATE_UNKNOWN, which is 1, not the -1 used by
			// several other fields.
			if ((mute < MUTE_STATE_NO) || (mute > MUTE_STATE_BOTH)) mute = MUTE_STATE_UNKNOWN;
			hold = PhoneCore.parseInt(parts[12], HOLD_STATE_UNKNOWN);
			if ((hold < HOLD_STATE_NO) || (hold > HOLD_STATE_BOTH)) hold = HOLD_STATE_UNKNOWN;
			encrypted = PhoneCore.parseInt(parts[13], ENCRYPTION_STATE_UNKNOWN);	
			if ((encrypted < ENCRYPTION_STATE_UNKNOWN) || (encrypted > ENCRYPTION_STATE_YES_STRONG)) encrypted = ENCRYPTION_STATE_UNKNOWN;
			video = PhoneCore.parseInt(parts[14], VIDEO_STATE_UNKNOWN);	
			if ((video < VIDEO_STATE_UNKNOWN) || (video > VIDEO_STATE_STREAMING)) video = VIDEO_STATE_UNKNOWN;			
			group = parts[15];
			// A parts[16] starting with "CFROM" marks a line without the RTP block, so rtpsent
			// through serverstats keep their initial -1 or "". Any other value, including the
			// padding of a short line, is read as the RTP counters.
			if (!parts[16].startsWith("CFROM"))
			{
				rtpsent = PhoneCore.parseLong(parts[16], -1);
				rtprec = PhoneCore.parseLong(parts[17], -1);
				rtploss = PhoneCore.parseInt(parts[18], -1);
				rtplosspercent = PhoneCore.parseInt(parts[19], -1);
				video_hold = PhoneCore.parseInt(parts[20], HOLD_STATE_UNKNOWN);	
				// Same 0..4 range check as hold, with HOLD_STATE_UNKNOWN for anything else.
				if ((video_hold < HOLD_STATE_NO) || (video_hold > HOLD_STATE_BOTH)) video_hold = HOLD_STATE_UNKNOWN;			
				video_rtpsent = PhoneCore.parseLong(parts[21], -1);
				video_rtprec = PhoneCore.parseLong(parts[22], -1);
				// The rest of the fields from parts[23] on, taken through common.joinFrom.
				serverstats = common.joinFrom(parts, 23);
			}
			// Clamped copy of the raw value: -2 becomes REGISTER_STATE_UNKNOWN and 12 becomes
			// REGISTER_STATE_FAILED, while registered_orig keeps the raw number for
			// getRegisteredText.
			registered = registered_orig;
			if (registered < REGISTER_STATE_UNKNOWN)registered = REGISTER_STATE_UNKNOWN;
			else if (registered > REGISTER_STATE_FAILED) registered = REGISTER_STATE_FAILED;			
			
			// A display name sent as "_BASE64_" plus encoded text has the 8-character prefix
			// removed and is then decoded. If decoding throws anything, the name is left as the
			// undecoded text without its prefix.
			if (peerdisplayname.startsWith("_BASE64_"))
			{
				peerdisplayname = peerdisplayname.substring(8);
				try
				{
					peerdisplayname = Base64Codec.decode(peerdisplayname);
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
	
	/**
	 * Holds the peer list of a line.
	 */
	public static class Group extends SIPNotification
	{
		protected String peers = "";
		
		protected Group()
		{
			common = PhoneCore.defaultCore();
		}
		protected Group(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public String getPeers()
		{
			return peers;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_GROUP;
			this.notification_string = rawNotification;
			line = PhoneCore.parseInt(parts[1], -1);
			// Only the single field parts[2] is kept, so text after a further comma is not part of
			// peers.
			peers = parts[2];	
		}
	}

	/**
	 * Call record: line, peer, caller, called and peer address from parts[1] to parts[5], connect
	 * time and duration as longs, then the disconnecting party and its reason.
	 */
	public static class CDR extends SIPNotification
	{
		/**
		 * The DISCBY codes are read from parts[8] without clamping. Other numbers stay in
		 * discparty, and getDiscPartyText shows the raw field for them.
		 */
		public final static int DISCBY_NOTSET = 0;
		public final static int DISCBY_LOCAL = 1;
		public final static int DISCBY_REMOTE = 2;
		public final static int DISCBY_UNKNOWN = 3;
		
		protected String peername = "";
		protected String caller = "";
		protected String called = "";
		protected String peeraddress = "";
		protected long connecttime = 0;
		protected long duration = 0;
		/**
		 * Raw text of parts[8], kept so getDiscPartyText can show values outside the four codes.
		 */
		protected String discparty_orig = "";
		protected int discparty = DISCBY_NOTSET;
		protected String discreason = "";

		
		protected CDR()
		{
			common = PhoneCore.defaultCore();
		}
		protected CDR(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getCaller()
		{
			return caller;
		}
		public String getCalled()
		{
			return called;
		}
		public String getPeerAddress()
		{
			return peeraddress;
		}
		public long getConnectTime()
		{
			return connecttime;
		}
		public long getDuration()
		{
			return duration;
		}
		public int getDiscParty()
		{
			return discparty;
		}
		public String getDiscReason()
		{
			return discreason;
		}
		public String getDiscPartyText()
		{
			switch(discparty)
			{
				case DISCBY_NOTSET:return "not set";
				case DISCBY_LOCAL:return "local";
				case DISCBY_REMOTE:return "remote";
				case DISCBY_UNKNOWN:return "unknown";
				// For example, parts[8] "7" gives discparty 7 and the text "7"; a non-number such
				// as "peer" gives DISCBY_NOTSET, so the text is "not set".
				default: return discparty_orig;
			}
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_CDR;
			this.notification_string = rawNotification;
			line = PhoneCore.parseInt(parts[1], -1);
			peername = parts[2];
			caller = parts[3];
			called = parts[4];
			peeraddress = parts[5];
			// Both are read as long with 0 as the fallback when the field is not a number.
			connecttime = PhoneCore.parseLong(parts[6], 0);
			duration = PhoneCore.parseLong(parts[7], 0);
			discparty_orig = parts[8];
			discparty = PhoneCore.parseInt(discparty_orig, DISCBY_NOTSET);
			// Only the single field parts[9] is kept as the reason.
			discreason = parts[9];
		}
	}
	
	/**
	 * Carries only the line number from parts[1]; the rest of the line stays in the raw text.
	 */
	public static class Line extends SIPNotification
	{
		protected Line()
		{
			common = PhoneCore.defaultCore();
		}
		protected Line(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_LINE;
			this.notification_string = rawNotification;
			line = PhoneCore.parseInt(parts[1], -1);
		}
	}
	
	/**
	 * Log entry with a severity word in parts[1] and the message from parts[2] on.
	 */
	public static class Log extends SIPNotification
	{
		/**
		 * TYPE_RTP exists only for Log; Event uses the same numbers for the first four words but
		 * has no RTP.
		 */
		public final static int TYPE_EVENT = 0;
		public final static int TYPE_WARNING = 1;
		public final static int TYPE_ERROR = 2;
		public final static int TYPE_CRITICAL = 3;
		public final static int TYPE_RTP = 4;
		
		protected int type = TYPE_EVENT;
		protected String typetext = "";
		protected String text = "";
		
		protected Log()
		{
			common = PhoneCore.defaultCore();
		}
		protected Log(PhoneCore core)
		{
			common = core;
		}
		public int getType()
		{
			return type;
		}
		public String getTypeText()
		{
			return typetext;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_LOG;
			this.notification_string = rawNotification;
			// typetext keeps the raw word even when it is not recognised; only type falls back.
			typetext = parts[1];
			// Matched case-insensitively. An unknown word such as "DEBUG" gives TYPE_EVENT, yet
			// typetext stays "DEBUG" and the word is not added to the text.
			if (typetext.equalsIgnoreCase("EVENT")) type = TYPE_EVENT;
			else if (typetext.equalsIgnoreCase("WARNING")) type = TYPE_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR")) type = TYPE_ERROR;
			else if (typetext.equalsIgnoreCase("CRITICAL")) type = TYPE_CRITICAL;
			else if (typetext.equalsIgnoreCase("RTP")) type = TYPE_RTP;
			else type = TYPE_EVENT;
			// The message is the tail joined by common.joinFrom from parts[2] on.
			text = common.joinFrom(parts, 2);
		}
	}

	/**
	 * Voicemail indication: a flag, the mailbox number, the recipient, a message count and a free
	 * message tail.
	 */
	public static class MWI extends SIPNotification
	{
		public final static int ENUM_VAL1 = 0;
		public final static int ENUM_VAL2 = 1;

		protected boolean has = false;
		protected String vmnumber = "";
		protected String to = "";
		protected int count = 0;
		protected String message = "";
		
		protected MWI()
		{
			common = PhoneCore.defaultCore();
		}
		
		protected MWI(PhoneCore core)
		{
			common = core;
		}
		
		public boolean getHasMessage()
		{
			return has;
		}
		public String getVMNumber()
		{
			return vmnumber;
		}
		
		public String getTo()
		{
			return to;
		}
		
		public int getCount()
		{
			return count;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_MWI;
			this.notification_string = rawNotification;
			// Parsed by common.parseBoolOr, with false when the field does not parse.
			has = common.parseBoolOr(parts[1], false);
			vmnumber = parts[2];
			to = parts[3];
			// 0 when parts[4] is not a number.
			count = PhoneCore.parseInt(parts[4], 0);	
			// The message is the tail joined by common.joinFrom from parts[5] on.
			message = common.joinFrom(parts, 5);
		}
	}
	
	/**
	 * Announces a user: username from parts[1], display name from parts[2] on, decoded when it is
	 * Base64-prefixed.
	 */
	public static class NewContact extends SIPNotification
	{
		protected String username = "";
		protected String displayname = "";
		
		protected NewContact()
		{
			common = PhoneCore.defaultCore();
		}
		
		protected NewContact(PhoneCore core)
		{
			common = core;
		}
		
		public String getUsername()
		{
			return username;
		}
		
		public String getDisplayname()
		{
			return displayname;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_NEWUSER;
			this.notification_string = rawNotification;
			username = parts[1];
			// The display name is joined first and decoded afterwards, so the prefix check applies
			// to the joined text.
			displayname = common.joinFrom(parts, 2);
			// Same handling as elsewhere: the 8-character prefix is cut, and a failed decode
			// leaves the undecoded text.
			if (displayname.startsWith("_BASE64_"))
			{
				displayname = displayname.substring(8);
				try
				{
					displayname = Base64Codec.decode(displayname);
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
	
	/**
	 * Engine event with an optional severity word. Unlike Log, a missing or unknown severity word
	 * is treated as the start of the message.
	 */
	public static class Event extends SIPNotification
	{
		public final static int TYPE_EVENT = 0;
		public final static int TYPE_WARNING = 1;
		public final static int TYPE_ERROR = 2;
		public final static int TYPE_CRITICAL = 3;
		
		protected int type = TYPE_EVENT;
		protected String typetext = "";
		protected String text = "";
		
		protected Event()
		{
			common = PhoneCore.defaultCore();
		}
		protected Event(PhoneCore core)
		{
			common = core;
		}
		public int getType()
		{
			return type;
		}
		public String getTypeText()
		{
			return typetext;
		}
		public String getText()
		{
			return text;
		}
		
		/**
		 * Matches the same first four words as Log, but a word it does not know becomes part of
		 * the text instead of a type.
		 */
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_EVENT;
			this.notification_string = rawNotification;
			typetext = parts[1];
			// Records that parts[1] was text, so the final step must not overwrite text with the
			// tail from parts[2].
			boolean typeerror = false;
			if (typetext.equalsIgnoreCase("EVENT")) type = TYPE_EVENT;
			else if (typetext.equalsIgnoreCase("WARNING")) type = TYPE_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR")) type = TYPE_ERROR;
			else if (typetext.equalsIgnoreCase("CRITICAL")) type = TYPE_CRITICAL;
			else 
			{
				// For example, "EVENT,Call ended" gives TYPE_EVENT, typetext "EVENT" and text
				// joined from parts[1], so "Call ended" is kept. "EVENT,WARNING,Low battery" gives
				// TYPE_WARNING and text from parts[2].
				type = TYPE_EVENT;
				typetext = "EVENT";
				typeerror = true;
				text = common.joinFrom(parts, 1);
			}
			// Runs only when parts[1] was a known severity word.
			if (!typeerror) text = common.joinFrom(parts, 2);
		}
	}
	
	/**
	 * Information message with a type word, a line number, a peer and a free text tail.
	 */
	public static class INFO extends SIPNotification
	{
		/**
		 * The INFO_ codes are numbered differently from those of Log and Event: ERROR is 1 here
		 * but 2 there.
		 */
		public final static int INFO_UNKNOWN = 0;
		public final static int INFO_ERROR = 1;
		public final static int INFO_WARNING = 2;
		public final static int INFO_OK = 3;
		public final static int INFO_REC = 4;
		protected int type = INFO_UNKNOWN;
		protected String typetext = "";
		protected String peername = "";
		protected String text = "";
		
		protected INFO()
		{
			common = PhoneCore.defaultCore();
		}
		protected INFO(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public int getType()
		{
			return type;
		}
		public String getTypeText()
		{
			return typetext;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_INFO;
			this.notification_string = rawNotification;
			// The type word comes before the line number here, so the line is read from parts[2],
			// not parts[1].
			typetext = parts[1];
			line = PhoneCore.parseInt(parts[2], -1);
			peername = parts[3];
			// Free text is the tail joined from parts[4] on.
			text = common.joinFrom(parts, 4);
			// Type words REC, OK, WARNING and ERROR are matched case-insensitively; anything else
			// gives INFO_UNKNOWN, while typetext keeps the word.
			if (typetext.equalsIgnoreCase("REC"))type = INFO_REC;
			else if (typetext.equalsIgnoreCase("OK"))type = INFO_OK;
			else if (typetext.equalsIgnoreCase("WARNING"))type = INFO_WARNING;
			else if (typetext.equalsIgnoreCase("ERROR"))type = INFO_ERROR;
			else type = INFO_UNKNOWN;
		}
	}
	
	/**
	 * Digit message for a line: the line number from parts[1] and the single field parts[2] as the
	 * message.
	 */
	public static class DTMF extends SIPNotification
	{
		protected String msg = "";
		
		protected DTMF()
		{
			common = PhoneCore.defaultCore();
		}
		protected DTMF(PhoneCore core)
		{
			common = core;
		}	
		public int getLine()
		{
			return line;
		}
		public String getMsg()
		{
			return msg;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_DTMF;
			this.notification_string = rawNotification;
			line = PhoneCore.parseInt(parts[1], -1);
			msg = parts[2];
		}
	}
	
	/**
	 * USSD result for a line, with a numeric state and a free text tail.
	 */
	public static class USSD extends SIPNotification
	{
		/**
		 * The state comes from the number in parts[2] without a range check: "2" gives
		 * USSD_RECEIVED, "9" stays 9, and a non-number gives USSD_UNKNOWN.
		 */
		public final static int USSD_UNKNOWN = -1;
		public final static int USSD_FAILED = 0;
		public final static int USSD_SENT = 1;
		public final static int USSD_RECEIVED = 2;
	
		protected int status = USSD_UNKNOWN;
		protected String statustext = "";
		protected String text = "";
		
		protected USSD()
		{
			common = PhoneCore.defaultCore();
		}
		protected USSD(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public int getStatus()
		{
			return status;
		}
		public String getStatusText()
		{
			return statustext;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_USSD;
			this.notification_string = rawNotification;
			line = PhoneCore.parseInt(parts[1], -1);
			statustext = parts[2];
			// Text is the tail joined from parts[3] on.
			text = common.joinFrom(parts, 3);
			status = PhoneCore.parseInt(statustext, USSD_UNKNOWN);
		}
	}
	
	/**
	 * Text to show the user, taken from the single field parts[1].
	 */
	public static class Popup extends SIPNotification
	{
		protected String text = "";
		
		protected Popup()
		{
			common = PhoneCore.defaultCore();
		}
		protected Popup(PhoneCore core)
		{
			common = core;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_POPUP;
			this.notification_string = rawNotification;
			text = parts[1];
		}
	}
	
	/**
	 * Presence of a peer: address, status word, details, display name and email. The status code
	 * is derived from the two words.
	 */
	public static class Presence extends SIPNotification
	{
		/**
		 * Several words fold onto each code. For example, "CallMe", "Available", "Open" and
		 * "Exists" all give PRESENCE_ONLINE.
		 */
		public final static int PRESENCE_UNKNOWN = 0;
		public final static int PRESENCE_OFFLINE = 1;
		public final static int PRESENCE_DND = 2;
		public final static int PRESENCE_AWAY = 3;
		public final static int PRESENCE_BUSY = 4;
		public final static int PRESENCE_ONLINE = 5;
		public final static int PRESENCE_PENDING = 6;
		
		protected int status = PRESENCE_UNKNOWN;
		protected String statustext = "";
		protected String details = "";
		protected String peername = "";
		protected String displayname = "";
		protected String email = "";
		protected Presence()
		{
			common = PhoneCore.defaultCore();
		}
		protected Presence(PhoneCore core)
		{
			common = core;
		}
		public int getStatus()
		{
			return status;
		}
		public String getStatusText()
		{
			return statustext;
		}
		public String getDetails()
		{
			return details;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getPeerDisplayname()
		{
			return displayname;
		}
		public String getEmail()
		{
			return email;
		}
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_PRESENCE;
			this.notification_string = rawNotification;
			// Fixed positions: peer 1, status word 2, details 3, display name 4, email 5, each a
			// single field.
			peername = parts[1];
			statustext = parts[2];
			details = parts[3];
			displayname = parts[4];
			email = parts[5];
			// The code is chosen in four passes, and the first hit wins: exact case-insensitive
			// matches on details, then on statustext, then substring matches on the lower-cased
			// statustext, then on the lower-cased details. Details therefore win over the status
			// word: details "Busy" with status "Open" gives PRESENCE_BUSY. A free phrase falls to
			// the substring passes, so status "Away for lunch" with empty details gives
			// PRESENCE_AWAY. Nothing matching gives PRESENCE_UNKNOWN.
			if (details.equalsIgnoreCase("CallMe"))status=PRESENCE_ONLINE;
			else if (details.equalsIgnoreCase("Available"))status=PRESENCE_ONLINE;
			else if (details.equalsIgnoreCase("Open"))status=PRESENCE_ONLINE;
			else if (details.equalsIgnoreCase("Pending"))status=PRESENCE_PENDING;
			else if (details.equalsIgnoreCase("Other"))status=PRESENCE_UNKNOWN;
			else if (details.equalsIgnoreCase("CallForward"))status=PRESENCE_BUSY;
			else if (details.equalsIgnoreCase("CallSetup"))status=PRESENCE_BUSY;
			else if (details.equalsIgnoreCase("Speaking"))status=PRESENCE_BUSY;
			else if (details.equalsIgnoreCase("Busy"))status=PRESENCE_BUSY;
			else if (details.equalsIgnoreCase("Idle"))status=PRESENCE_AWAY;
			else if (details.equalsIgnoreCase("DoNotDisturb"))status=PRESENCE_DND;
			else if (details.equalsIgnoreCase("DND"))status=PRESENCE_DND;
			else if (details.equalsIgnoreCase("Unknown"))status=PRESENCE_UNKNOWN;
			else if (details.equalsIgnoreCase("Away"))status=PRESENCE_AWAY;
			else if (details.equalsIgnoreCase("Offline"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Closed"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Close"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Unreacheable"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Unregistered"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Unregister"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Invisible"))status=PRESENCE_OFFLINE;
			else if (details.equalsIgnoreCase("Exists"))status=PRESENCE_ONLINE;
			else if (details.equalsIgnoreCase("NotExists"))status=PRESENCE_UNKNOWN;
			else if (details.equalsIgnoreCase("Unknown"))status=PRESENCE_UNKNOWN;
			else if (details.equalsIgnoreCase("Not Set"))status=PRESENCE_UNKNOWN;
			else if (statustext.equalsIgnoreCase("CallMe"))status=PRESENCE_ONLINE;
			else if (statustext.equalsIgnoreCase("Available"))status=PRESENCE_ONLINE;
			else if (statustext.equalsIgnoreCase("Open"))status=PRESENCE_ONLINE;
			else if (statustext.equalsIgnoreCase("Pending"))status=PRESENCE_PENDING;
			else if (statustext.equalsIgnoreCase("Other"))status=PRESENCE_UNKNOWN;
			else if (statustext.equalsIgnoreCase("CallForward"))status=PRESENCE_BUSY;
			else if (statustext.equalsIgnoreCase("CallSetup"))status=PRESENCE_BUSY;
			else if (statustext.equalsIgnoreCase("Speaking"))status=PRESENCE_BUSY;
			else if (statustext.equalsIgnoreCase("Busy"))status=PRESENCE_BUSY;
			else if (statustext.equalsIgnoreCase("Idle"))status=PRESENCE_AWAY;
			else if (statustext.equalsIgnoreCase("DoNotDisturb"))status=PRESENCE_DND;
			else if (statustext.equalsIgnoreCase("DND"))status=PRESENCE_DND;
			else if (statustext.equalsIgnoreCase("Unknown"))status=PRESENCE_UNKNOWN;
			else if (statustext.equalsIgnoreCase("Away"))status=PRESENCE_AWAY;
			else if (statustext.equalsIgnoreCase("Offline"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Closed"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Close"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Unreacheable"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Unregistered"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Unregister"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Invisible"))status=PRESENCE_OFFLINE;
			else if (statustext.equalsIgnoreCase("Exists"))status=PRESENCE_ONLINE;
			else if (statustext.equalsIgnoreCase("NotExists"))status=PRESENCE_UNKNOWN;
			else if (statustext.equalsIgnoreCase("Unknown"))status=PRESENCE_UNKNOWN;
			else if (statustext.equalsIgnoreCase("Not Set"))status=PRESENCE_UNKNOWN;
			else if (statustext.toLowerCase().contains("callme"))status=PRESENCE_ONLINE;
			else if (statustext.toLowerCase().contains("available"))status=PRESENCE_ONLINE;
			else if (statustext.toLowerCase().contains("open"))status=PRESENCE_ONLINE;
			else if (statustext.toLowerCase().contains("pending"))status=PRESENCE_PENDING;
			else if (statustext.toLowerCase().contains("other"))status=PRESENCE_UNKNOWN;
			else if (statustext.toLowerCase().contains("callforward"))status=PRESENCE_BUSY;
			else if (statustext.toLowerCase().contains("callsetup"))status=PRESENCE_BUSY;
			else if (statustext.toLowerCase().contains("speaking"))status=PRESENCE_BUSY;
			else if (statustext.toLowerCase().contains("busy"))status=PRESENCE_BUSY;
			else if (statustext.toLowerCase().contains("idle"))status=PRESENCE_AWAY;
			else if (statustext.toLowerCase().contains("donotdisturb"))status=PRESENCE_DND;
			else if (statustext.toLowerCase().contains("dnd"))status=PRESENCE_DND;
			else if (statustext.toLowerCase().contains("unknown"))status=PRESENCE_UNKNOWN;
			else if (statustext.toLowerCase().contains("away"))status=PRESENCE_AWAY;
			else if (statustext.toLowerCase().contains("offline"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("closed"))status=PRESENCE_OFFLINE;				
			else if (statustext.toLowerCase().contains("close"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("unreacheable"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("unregistered"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("unregister"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("invisible"))status=PRESENCE_OFFLINE;
			else if (statustext.toLowerCase().contains("exists"))status=PRESENCE_ONLINE;
			else if (statustext.toLowerCase().contains("notexists"))status=PRESENCE_UNKNOWN;
			else if (statustext.toLowerCase().contains("unknown"))status=PRESENCE_UNKNOWN;
			else if (statustext.toLowerCase().contains("not set"))status=PRESENCE_UNKNOWN;
			else if (details.toLowerCase().contains("callme"))status=PRESENCE_ONLINE;
			else if (details.toLowerCase().contains("available"))status=PRESENCE_ONLINE;
			else if (details.toLowerCase().contains("open"))status=PRESENCE_ONLINE;
			else if (details.toLowerCase().contains("pending"))status=PRESENCE_PENDING;
			else if (details.toLowerCase().contains("other"))status=PRESENCE_UNKNOWN;
			else if (details.toLowerCase().contains("callforward"))status=PRESENCE_BUSY;
			else if (details.toLowerCase().contains("callsetup"))status=PRESENCE_BUSY;
			else if (details.toLowerCase().contains("speaking"))status=PRESENCE_BUSY;
			else if (details.toLowerCase().contains("busy"))status=PRESENCE_BUSY;
			else if (details.toLowerCase().contains("idle"))status=PRESENCE_AWAY;
			else if (details.toLowerCase().contains("donotdisturb"))status=PRESENCE_DND;
			else if (details.toLowerCase().contains("dnd"))status=PRESENCE_DND;
			else if (details.toLowerCase().contains("unknown"))status=PRESENCE_UNKNOWN;
			else if (details.toLowerCase().contains("away"))status=PRESENCE_AWAY;
			else if (details.toLowerCase().contains("offline"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("closed"))status=PRESENCE_OFFLINE;				
			else if (details.toLowerCase().contains("close"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("unreacheable"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("unregistered"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("unregister"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("invisible"))status=PRESENCE_OFFLINE;
			else if (details.toLowerCase().contains("exists"))status=PRESENCE_ONLINE;
			else if (details.toLowerCase().contains("notexists"))status=PRESENCE_UNKNOWN;
			else if (details.toLowerCase().contains("unknown"))status=PRESENCE_UNKNOWN;
			else if (details.toLowerCase().contains("not set"))status=PRESENCE_UNKNOWN;
			else status=PRESENCE_UNKNOWN;
			
			// A "_BASE64_" display name is cut and decoded; on any failure it keeps the undecoded
			// text without the prefix.
			if (displayname.startsWith("_BASE64_"))
			{
				displayname = displayname.substring(8);
				try
				{
					displayname = Base64Codec.decode(displayname);
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
	
	/**
	 * Busy-lamp state of a monitored peer: peer, direction word, dialog state word and call id,
	 * each from a single field.
	 */
	public static class BLF extends SIPNotification
	{
		/**
		 * The DIR codes come from the words "initiator" (OUT) and "receiver" (IN); anything else,
		 * including "undefined" or an empty field, is DIR_UNDEFINED.
		 */
		public final static int DIR_UNDEFINED = 0;
		public final static int DIR_OUT = 1;
		public final static int DIR_IN = 2;
		/**
		 * STATUS_UNKNOWN is 5, not 0, so the default of status is not the first code.
		 */
		public final static int STATUS_TRYING = 0;
		public final static int STATUS_PROCEEDING = 1;
		public final static int STATUS_EARLY = 2;
		public final static int STATUS_CONFIRMED = 3;
		public final static int STATUS_TERMINATED = 4;
		public final static int STATUS_UNKNOWN = 5;
		public final static int STATUS_FAILED = 6;
		
		protected int status = STATUS_UNKNOWN;
		protected int direction = DIR_UNDEFINED;
		protected String directiontext = "";
		protected String statustext = "";
		protected String peerusrname = "";
		protected String callid = "";
		
		protected BLF()
		{
			common = PhoneCore.defaultCore();
		}	
		protected BLF(PhoneCore core)
		{
			common = core;
		}
		public int getStatus()
		{
			return status;
		}
		public int getDirecton()
		{
			return direction;
		}
		public String getDirectionText()
		{
			return directiontext;
		}
		public String getStatusText()
		{
			return statustext;
		}
		public String getPeer()
		{
			return peerusrname;
		}
		public String getCallid()
		{
			return callid;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_BLF;
			this.notification_string = rawNotification;
			// Fixed positions: peer 1, direction 2, state 3, call id 4.
			peerusrname = parts[1];
			directiontext = parts[2];
			statustext = parts[3];
			callid = parts[4];
			// State words are matched case-insensitively. "Confirmed" gives STATUS_CONFIRMED, and
			// an empty or unknown word gives STATUS_UNKNOWN, while statustext keeps the raw word.
			if (statustext.equalsIgnoreCase("trying"))status = STATUS_TRYING;
			else if (statustext.equalsIgnoreCase("proceeding"))status = STATUS_PROCEEDING;
			else if (statustext.equalsIgnoreCase("early"))status = STATUS_EARLY;
			else if (statustext.equalsIgnoreCase("confirmed"))status = STATUS_CONFIRMED;
			else if (statustext.equalsIgnoreCase("terminated"))status = STATUS_TERMINATED;
			else if (statustext.equalsIgnoreCase("unknown"))status = STATUS_UNKNOWN;
			else if (statustext.equalsIgnoreCase("failed"))status = STATUS_FAILED;
			else status = STATUS_UNKNOWN;
			
			// Direction text is kept raw in directiontext; only direction falls back.
			if (directiontext.equalsIgnoreCase("undefined"))direction = DIR_UNDEFINED;
			else if (directiontext.equalsIgnoreCase("initiator"))direction = DIR_OUT;
			else if (directiontext.equalsIgnoreCase("receiver"))direction = DIR_IN;
			else direction = DIR_UNDEFINED;		
		}
	}
	
	/**
	 * Reply to a request sent to the engine, carrying the result text and the request it answers,
	 * both cut out of one free text.
	 */
	public static class Answer extends SIPNotification
	{
		protected String text = "";
		protected String request = "";
		protected String answer = "";
		
		protected Answer()
		{
			common = PhoneCore.defaultCore();
		}	
		protected Answer(PhoneCore core)
		{
			common = core;
		}
		public String getText()
		{
			return text;
		}
		
		public String getRequest()
		{
			return request;
		}
		
		public String getResult()
		{
			return answer;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_ANSWER;
			this.notification_string = rawNotification;		
			// Everything after the type word is joined first, because the result and the request
			// are found by markers in the text, not by field position.
			text = common.joinFrom(parts, 1);	
			// answer is the trimmed text after "RESULT:", cut at the first REQUEST marker. The
			// more specific markers are tried first: ", REQUEST:", then ", REQUEST", then
			// "REQUEST", and finally a bare ", ". For example, "x,RESULT: 42, REQUEST:
			// balance,EOFANSWER" gives answer "42". Text with no "RESULT:" becomes the answer as a
			// whole.
			if (text.contains("RESULT:"))
			{
				answer = common.afterText(text,"RESULT:").trim();
				if (answer.contains(", REQUEST:"))	answer = common.beforeText(answer,", REQUEST:").trim();
				else if (answer.contains(", REQUEST"))	answer = common.beforeText(answer,", REQUEST").trim();
				else if (answer.contains("REQUEST"))	answer = common.beforeText(answer,"REQUEST").trim();
				else if (answer.contains(", "))	answer = common.beforeText(answer,", ").trim();
			}
			else
			{
				answer = text.trim();
			}
			// The request is the trimmed text after ", REQUEST:", or after a bare "REQUEST:" if
			// that form is absent. It is cut at ",EOFANSWER", else at "EOFANSWER", else at the
			// first comma. For text "RESULT: 42, REQUEST: balance,EOFANSWER" the part after ",
			// REQUEST:" is "balance,EOFANSWER", which is cut to "balance".
			if (text.contains(", REQUEST:"))
			{
				request = common.afterText(text,", REQUEST:").trim();
				if (request.contains(",EOFANSWER"))
				{
					request = common.beforeText(request,",EOFANSWER").trim();
				}
				else if (request.contains("EOFANSWER"))
				{
					request = common.beforeText(request,"EOFANSWER").trim();
				}
				else if (request.contains(","))
				{
					request = common.beforeText(request,",").trim();
				}
			}
			else if (text.contains("REQUEST:"))
			{
				// Same cutting rules as above, for text that has "REQUEST:" without the leading
				// comma and space.
				request = common.afterText(text,"REQUEST:").trim();
				if (request.contains(",EOFANSWER"))
				{
					request = common.beforeText(request,",EOFANSWER").trim();
				}
				else if (request.contains("EOFANSWER"))
				{
					request = common.beforeText(request,"EOFANSWER").trim();
				}
				else if (request.contains(","))
				{
					request = common.beforeText(request,",").trim();
				}
			}
			else
			{
				// No request marker at all leaves the request empty, while the answer above is
				// still set.
				request = "";
			}
		}
	}

	/**
	 * Registration progress of an account line, with a numeric result, a text, a main-account
	 * flag, a push mode, the user and a reason tail.
	 */
	public static class Register extends SIPNotification
	{
		/**
		 * The numeric result in parts[2] is stored without a range check, so codes other than
		 * these four pass through as they are.
		 */
		public final static int STATUS_INPROGRESS = 0;
		public final static int STATUS_SUCCESS = 1;
		public final static int STATUS_FAILED = 2;
		public final static int STATUS_UNREGISTERED = 3;
		/**
		 * Push mode codes read from parts[5], also without a range check.
		 */
		public final static int FCM_NO = 0;
		public final static int FCM_MAIN = 1;
		public final static int FCM_SECONDARY = 2;
		public final static int FCM_UNREG = 3;
	
		protected int status = STATUS_INPROGRESS;
		protected boolean main = true;
		protected int fcm = FCM_NO;
		protected String text = "";
		protected String user = "";
		protected String reason = "";

		
		protected Register()
		{
			common = PhoneCore.defaultCore();
		}
		protected Register(PhoneCore core)
		{
			common = core;
		}
		public int getLine()
		{
			return line;
		}
		public int getStatus()
		{
			return status;
		}
		public String getText()
		{
			return text;
		}
		
		public boolean getIsMain()
		{
			return main;
		}
		
		public int getFcm()
		{
			return fcm;
		}
		
		public String getUser()
		{
			return user;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_REGISTER;
			this.notification_string = rawNotification;
			// Unlike most types, the line falls back to 0 rather than -1 when parts[1] is not a
			// number.
			line = PhoneCore.parseInt(parts[1], 0);
			status = PhoneCore.parseInt(parts[2], STATUS_INPROGRESS);
			text = parts[3];
			// Defaults to true when parts[4] does not parse, so a short line counts as the main
			// account.
			main = common.parseBoolOr(parts[4], true);
			fcm = PhoneCore.parseInt(parts[5], FCM_NO);
			user = parts[6];
			// The reason is the tail joined from parts[7] on.
			reason = common.joinFrom(parts, 7);
		}
	}
	
	/**
	 * Block-list decision, with a list type number in parts[1] and a message tail.
	 */
	public static class Block extends SIPNotification
	{
		public final static int TYPE_UNKNOWN = 0;
		public final static int TYPE_BLACKLIST = 1;
		public final static int TYPE_WHITELIST = 2;
		
		protected int type = TYPE_UNKNOWN;
		protected int type_orig = TYPE_UNKNOWN;
		protected String typetext = "";
		protected String message = "";
		
		protected Block()
		{
			common = PhoneCore.defaultCore();
		}
		protected Block(PhoneCore core)
		{
			common = core;
		}
		
		public int getType()
		{
			return type;
		}
		
		/**
		 * Reads type_orig, so an out-of-range number such as 5 shows as "unknown" plus its number,
		 * while getType returns TYPE_UNKNOWN.
		 */
		public String getTypeText()
		{
			switch(type_orig)
			{
				case TYPE_UNKNOWN:return "unknown";
				case TYPE_BLACKLIST:return "blacklist";
				case TYPE_WHITELIST:return "whitelist";
				default: return "unknown"+PhoneCore.intText(type_orig);
			}
		}
		
		public String getMessage()
		{
			return message;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_BLOCK;
			this.notification_string = rawNotification;
			// Raw list number is kept for getTypeText; type below is the clamped copy.
			type_orig = PhoneCore.parseInt(parts[1], TYPE_UNKNOWN);
			message = common.joinFrom(parts, 2);
			type = type_orig;
			// Values outside 0..2 become TYPE_UNKNOWN.
			if ((type < TYPE_UNKNOWN) || (type > TYPE_WHITELIST)) type = TYPE_UNKNOWN;
		}	
	}
	
	/**
	 * Carries the free text from parts[1] on, joined by common.joinFrom, without further parsing.
	 */
	public static class Credit extends SIPNotification
	{
		protected String text = "";
		
		protected Credit()
		{
			common = PhoneCore.defaultCore();
		}
		protected Credit(PhoneCore core)
		{
			common = core;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_CREDIT;
			this.notification_string = rawNotification;
			text = common.joinFrom(parts, 1);
		}
	}
	
	/**
	 * Like Credit: the text from parts[1] on, kept unparsed.
	 */
	public static class Rating extends SIPNotification
	{
		protected String text = "";
		
		protected Rating()
		{
			common = PhoneCore.defaultCore();
		}
		protected Rating(PhoneCore core)
		{
			common = core;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_RATING;
			this.notification_string = rawNotification;
			text = common.joinFrom(parts, 1);
		}
	}
	
	/**
	 * Like Credit: the text from parts[1] on, kept unparsed.
	 */
	public static class ServerContacts extends SIPNotification
	{
		protected String text = "";
		
		protected ServerContacts()
		{
			common = PhoneCore.defaultCore();
		}
		protected ServerContacts(PhoneCore core)
		{
			common = core;
		}
		public String getText()
		{
			return text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_SERVERCONTACTS;
			this.notification_string = rawNotification;
			text = common.joinFrom(parts, 1);
		}
	}
	
	/**
	 * SIP message as seen by the engine, with a direction word, the remote address and the
	 * message.
	 */
	public static class SIP extends SIPNotification
	{
		public final static int DIRECTION_UNKNOWN = 0;
		public final static int DIRECTION_OUT = 1;
		public final static int DIRECTION_IN = 2;
		
		protected int direction = DIRECTION_UNKNOWN;
		/**
		 * Raw direction word; direction holds the code matched from it.
		 */
		protected String direction_text = "";
		protected String address = "";
		protected String message = "";
		
		protected SIP()
		{
			common = PhoneCore.defaultCore();
		}
		protected SIP(PhoneCore core)
		{
			common = core;
		}
		public int getDirection()
		{
			return direction;
		}
		public String getDirectionText()
		{
			return direction_text;
		}
		public String getAddress()
		{
			return address;
		}
		public String getMessage()
		{
			return message;
		}
		
		/**
		 * "in" and "out" are matched case-insensitively, and anything else gives
		 * DIRECTION_UNKNOWN. The message is joined from parts[3] on; a "_BASE64_" prefix (the
		 * engine's, to keep the message's line breaks in one line) is decoded.
		 */
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_SIP;
			this.notification_string = rawNotification;
			direction_text = parts[1];
			// The address is the single field parts[2].
			address = parts[2];
			message = common.joinFrom(parts, 3);
			if (message.startsWith("_BASE64_"))message = Base64Codec.decode(message.substring(8));
			if (direction_text.equalsIgnoreCase("in"))direction = DIRECTION_IN;
			else if (direction_text.equalsIgnoreCase("out"))direction = DIRECTION_OUT;
			else direction = DIRECTION_UNKNOWN;
		}
	}
	
	/**
	 * Incoming chat message, with an optional message id, an optional group and an optional
	 * multipart position, all taken out of the message text.
	 */
	public static class Chat extends SIPNotification
	{
		protected String peername = "";
		protected String text = "";
		/**
		 * The trimmed message after Base64 decoding and the removal of the GROUP and MULTIPART
		 * prefixes; text keeps the field as received.
		 */
		protected String msg = "";
		protected String group = "";
		/**
		 * Stay at -1 and 0 when the message has no MULTIPART prefix.
		 */
		protected int multipart_current = -1;
		protected int multipart_total = 0;
		/**
		 * -1 unless the protocol level is above 0 and parts[2] holds a number.
		 */
		protected int id = -1;
		
		protected Chat()
		{
			common = PhoneCore.defaultCore();
		}
		protected Chat(PhoneCore core)
		{
			common = core;
		}	
		public int getLine()
		{
			return line;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getText()
		{
			return text;
		}
		public String getMsg()
		{
			return msg;
		}
		
		public String getGroup()
		{
			return group;
		}		
		public int getMultiparCurrent()
		{
			return multipart_current;
		}
		public int getMultiparTotal()
		{
			return multipart_total; 	
		}
		public int getID()
		{
			return id; 
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_CHAT;
			this.notification_string = rawNotification;		
			line = PhoneCore.parseInt(parts[1], -1);
			// Shift applied to every later position: 0 without the id field, 1 with it.
			int add = 0;
			// newer protocol levels carry a message id right after the line
			if (PhoneCore.protocolLevel > 0)
			{
				id = PhoneCore.parseInt(parts[2], -1);
				add = 1;
			}
			peername = parts[2+add];
			// The message is the single field at 3+add.
			text = parts[3+add];
			msg = text.trim();
			// Decoding comes before the GROUP and MULTIPART checks, so those prefixes are found
			// inside the decoded text. A failed decode keeps the text without its 8-character
			// prefix.
			if (msg.startsWith("_BASE64_"))
			{
				msg = msg.substring(8);
				try
				{
					msg = Base64Codec.decode(msg);
				}
				catch (Throwable e)
				{
				}
			}
			
			// The group prefix is checked before the multipart prefix, so a message may carry both
			// in that order: "GROUP:team:MULTIPART:2/5:hello" gives group "team", then part 2 of 5
			// with message "hello", with common.substringBefore and substringAfter splitting at
			// the colon.
			if (msg.startsWith("GROUP:"))
			{
				// 6 is the length of "GROUP:".
				msg = msg.substring(6);
				group = common.substringBefore(msg, ":", false).trim();
				msg = common.substringAfter(msg, ":", false).trim();
			}

			if (msg.startsWith("MULTIPART:"))
			{
				// 10 is the length of "MULTIPART:". The field before the next colon has the form
				// "current/total".
				msg = msg.substring(10);
				String multipartField = common.substringBefore(msg, ":", false).trim();
				msg = common.substringAfter(msg, ":", false).trim();
				String partNumberText = common.substringBefore(multipartField, "/", false).trim();
				String partCountText = common.substringAfter(multipartField, "/", false).trim();
				// A non-number gives -1 for the current part and 0 for the total, the same values
				// as when there is no prefix.
				multipart_current = PhoneCore.parseInt(partNumberText, -1);
				multipart_total = PhoneCore.parseInt(partCountText, 0);
			}
		}
	}

	/**
	 * Delivery report for a sent chat message: line, peer, numeric state, state text, group, hash
	 * field and message id.
	 */
	public static class ChatReport extends SIPNotification
	{
		public final static int STATUS_UNKNOWN = -1;
		public final static int STATUS_INIT = 0;
		public final static int STATUS_SENDING = 1;
		public final static int STATUS_SENT = 2;
		public final static int STATUS_FAILED = 3;
		public final static int STATUS_QUEUED = 4;
	
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String statustext = "";
		protected String group = "";
		protected String md5 = "";
		protected int id = -1;
		
		protected ChatReport()
		{
			common = PhoneCore.defaultCore();
		}
		protected ChatReport(PhoneCore core)
		{
			common = core;
		}		
		public int getLine()
		{
			return line;
		}
		public int getStatus()
		{
			return status;
		}
		public String getStatusText()
		{
			return statustext;
		}
		public String getPeer()
		{
			return peername;
		}
		public String getGroup()
		{
			return group;
		}
		public String getMD5()
		{
			return md5;
		}		
		public int getID()
		{
			return id; 
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_CHATREPORT;
			this.notification_string = rawNotification;		
			line = PhoneCore.parseInt(parts[1], -1);
			peername = parts[2];
			status = PhoneCore.parseInt(parts[3], STATUS_UNKNOWN);
			statustext = parts[4];
			group = parts[5];
			md5 = parts[6];
			// -1 when parts[7] is not a number.
			id = PhoneCore.parseInt(parts[7], -1);
			// Values outside -1..4 become STATUS_UNKNOWN, so getStatus stays within the declared
			// codes.
			if ((status < STATUS_UNKNOWN) || (status > STATUS_QUEUED)) status = STATUS_UNKNOWN;
		}
	}

	/**
	 * Typing indicator of a chat peer, with a numeric state in parts[3].
	 */
	public static class ChatComposing extends SIPNotification
	{
		public final static int STATUS_UNKNOWN = 0;
		public final static int STATUS_TYPING = 1;
		public final static int STATUS_IDLE = 2;
	
		protected int status = STATUS_UNKNOWN;
		protected String peername = "";
		protected String statustext = "";
		protected String statustext_orig = "";
		
		protected ChatComposing()
		{
			common = PhoneCore.defaultCore();
		}
		protected ChatComposing(PhoneCore core)
		{
			common = core;
		}	
		public int getLine()
		{
			return line;
		}
		public int getStatus()
		{
			return status;
		}
		public String getPeer()
		{
			return peername;
		}
		/**
		 * For a number outside 0..2, Parse leaves it in status unclamped, and this returns the raw
		 * field instead of a name.
		 */
		public String getStatusText()		//status (0: unknown, 1: typing, 2: idle)
		{
			switch(status)
			{
				case STATUS_UNKNOWN:return "unknown";
				case STATUS_TYPING:return "typing";
				case STATUS_IDLE:return "idle";
				default:return statustext_orig;
			}
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_CHATCOMPOSING;
			this.notification_string = rawNotification;		
			line = PhoneCore.parseInt(parts[1], -1);
			peername = parts[2];
			statustext_orig = parts[3];
			// Parsed without a range check: "1" gives STATUS_TYPING, "7" stays 7, and a non-number
			// gives STATUS_UNKNOWN.
			status = PhoneCore.parseInt(statustext_orig, STATUS_UNKNOWN);
		}
	}
	
	/**
	 * Signals that a part of the engine started; parts[1] names which part by word or number.
	 */
	public static class Start extends SIPNotification
	{
		public final static int START_API = 0;
		public final static int START_SIP = 1;
	
		protected int what = START_API;
		protected String whattext_orig = "";
		protected String whattext = "";
		
		protected Start()
		{
			common = PhoneCore.defaultCore();
		}
		protected Start(PhoneCore core)
		{
			common = core;
		}		
		public int getWhat()
		{
			return what;
		}
		public String getWhatText()
		{
			switch(what)
			{
				case START_API:return "api";
				case START_SIP:return "sip";
				default:return whattext_orig;
			}
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_START;
			this.notification_string = rawNotification;		
			// Raw field, kept for getWhatText.
			whattext_orig = parts[1];
			// The words "api" and "sip" are matched case-insensitively first; other text is read
			// as a number.
			if (whattext_orig.equalsIgnoreCase("api")) what = START_API;
			else if (whattext_orig.equalsIgnoreCase("sip")) what = START_SIP;
			else 
			{
				what = PhoneCore.parseInt(whattext_orig, START_API);
				// Any number other than 0 or 1, or a field that does not parse, ends as START_API:
				// "1" gives START_SIP, while "7" and "" give START_API.
				if ((what != START_API) && (what != START_SIP))what = START_API;
			}
		}
	}
	
	/**
	 * Mirror of Start for the stop signal, with the same word and number rules.
	 */
	public static class Stop extends SIPNotification
	{
		public final static int STOP_API = 0;
		public final static int STOP_SIP = 1;
	
		protected int what = STOP_API;
		protected String whattext_orig = "";
		protected String whattext = "";
		
		protected Stop()
		{
			common = PhoneCore.defaultCore();
		}
		protected Stop(PhoneCore core)
		{
			common = core;
		}		
		public int getWhat()
		{
			return what;
		}
		public String getWhatText()
		{
			switch(what)
			{
				case STOP_API:return "api";
				case STOP_SIP:return "sip";
				default:return whattext_orig;
			}
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_STOP;
			this.notification_string = rawNotification;			
			whattext_orig = parts[1];
			if (whattext_orig.equalsIgnoreCase("api")) what = STOP_API;
			else if (whattext_orig.equalsIgnoreCase("sip")) what = STOP_SIP;
			else 
			{
				what = PhoneCore.parseInt(whattext_orig, STOP_API);
				// As in Start, anything but 0 or 1 becomes STOP_API.
				if ((what != STOP_API) && (what != STOP_SIP))what = STOP_API;
			}
		}
		
	}
	
	/**
	 * Request to reset, with its reason from the single field parts[1].
	 */
	public static class ShouldReset extends SIPNotification
	{
		protected String reason = "";
		
		protected ShouldReset()
		{
			common = PhoneCore.defaultCore();
		}
		protected ShouldReset(PhoneCore core)
		{
			common = core;
		}
		
		public String getReason()
		{
			return reason;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_SHOULDRESET;
			this.notification_string = rawNotification;			
			reason = parts[1];
		}	
	}
	
	/**
	 * Recording state of a call line: stage and storage type as numbers, then the path, the reason
	 * and the source word.
	 */
	public static class Vrec extends SIPNotification
	{
		public final static int STAGE_DISABLED = 0;
		public final static int STAGE_INIT = 1;
		public final static int STAGE_SAVING = 2;
		public final static int STAGE_SAVED = 3;
		public final static int STAGE_FAILED = 4;
		public final static int STAGE_UNKNWON = 5;
		
		public final static int TYPE_UNKNOWN = 0;
		public final static int TYPE_FILE = 1;
		public final static int TYPE_FTP = 2;
		public final static int TYPE_HTTP = 3;
		public final static int TYPE_SERVER = 4;
		public final static int TYPE_SIPREC = 5;
		
		public final static int SOURCE_USER = 0;
		public final static int SOURCE_SIPREC = 1;
		public final static int SOURCE_AUTO = 2;
		public final static int SOURCE_UNKNOWN = 3;
		
		protected int stage = STAGE_UNKNWON;
		/**
		 * Raw stage number kept for getStatusText; stage is the clamped copy returned by
		 * getStatus.
		 */
		protected int stage_orig = STAGE_UNKNWON;
		protected int type = TYPE_UNKNOWN;
		/**
		 * Raw type number kept for getTypeText; type is the clamped copy.
		 */
		protected int type_orig = TYPE_UNKNOWN;
		protected String path = "";
		protected String reason = "";
		protected int source = SOURCE_UNKNOWN;
		protected String source_text = "";
		
		protected Vrec()
		{
			common = PhoneCore.defaultCore();
		}
		protected Vrec(PhoneCore core)
		{
			common = core;
		}		
		public int getLine()
		{
			return line;
		}
		public int getStatus()
		{
			return stage;
		}
		/**
		 * Works from stage_orig, so an out-of-range stage such as 8 shows as "unknown" plus its
		 * number, while getStatus returns STAGE_UNKNWON.
		 */
		public String getStatusText()
		{
			switch(stage_orig)
			{
				case STAGE_DISABLED:return "disabled";
				case STAGE_INIT:return "init";
				case STAGE_SAVING:return "saving";
				case STAGE_SAVED:return "saved";
				case STAGE_FAILED:return "failed";
				case STAGE_UNKNWON:return "unknown";
				default: return "unknown"+PhoneCore.intText(stage_orig);
			}
		}
		public int getType()
		{
			return type;
		}
		public String getTypeText()
		{
			switch(type_orig)
			{
				case TYPE_UNKNOWN:return "unknown";
				case TYPE_FILE:return "file";
				case TYPE_FTP:return "ftp";
				case TYPE_HTTP:return "http";
				case TYPE_SERVER:return "server";
				case TYPE_SIPREC:return "siprec";
				default: return "unknown"+PhoneCore.intText(type_orig);
			}
		}
		public String getPath()
		{
			return path;
		}
		public String getReason()
		{
			return reason;
		}
		public int getSource()
		{
			return source;
		}
		public String getSourceText()
		{
			return source_text;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_VREC;
			this.notification_string = rawNotification;		
			line = PhoneCore.parseInt(parts[1], -1);
			// A non-number stage falls back to STAGE_UNKNWON and a non-number type to
			// TYPE_UNKNOWN.
			stage_orig = PhoneCore.parseInt(parts[2], STAGE_UNKNWON);
			type_orig = PhoneCore.parseInt(parts[3], TYPE_UNKNOWN);
			path = parts[4];
			reason = parts[5];
			source_text = parts[6];
			stage = stage_orig;
			// Stages outside 0..5 become STAGE_UNKNWON, for example -1 or 6.
			if ((stage < STAGE_DISABLED) || (stage > STAGE_UNKNWON)) stage = STAGE_UNKNWON;
			type = type_orig;
			// Types outside 0..5 become TYPE_UNKNOWN.
			if ((type < TYPE_UNKNOWN) || (type > TYPE_SIPREC)) type = TYPE_UNKNOWN;
			// Source words are matched case-insensitively; anything else, including an empty
			// field, gives SOURCE_UNKNOWN while source_text keeps the word.
			if (source_text.equalsIgnoreCase("USER")) source = SOURCE_USER;
			else if (source_text.equalsIgnoreCase("SIPREC")) source = SOURCE_SIPREC;
			else if (source_text.equalsIgnoreCase("AUTO")) source = SOURCE_AUTO;
			else source = SOURCE_UNKNOWN;			
		}
	}

	/**
	 * Tells that playback is ready on a line, with the call id from the single field parts[2].
	 */
	public static class PlayReady extends SIPNotification
	{
		protected String callid = "";
		
		protected PlayReady()
		{
			common = PhoneCore.defaultCore();
		}
		protected PlayReady(PhoneCore core)
		{
			common = core;
		}			
		public int getLine()
		{
			return line;
		}
		public String getCallID()
		{
			return callid;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_PLAYREADY;
			this.notification_string = rawNotification;			
			line = PhoneCore.parseInt(parts[1], -1);
			callid = parts[2];
		}
		
	}
	
	/**
	 * Voice activity readings for one line, given as "key: value" pairs separated by spaces inside
	 * the single field parts[1].
	 */
	public static class VAD extends SIPNotification
	{
		/**
		 * Raw parameter text, returned by getParameters; Parse works on a local copy rather than
		 * on this field.
		 */
		protected String str = "";
		protected boolean local_vad = false;
		protected long local_avg = -1;
		protected long local_max = -1;
		protected boolean local_speaking = false;
		protected boolean remote_vad = false;
		protected long remote_avg = -1;
		protected long remote_max = -1;
		protected boolean remote_speaking = false;
		
		protected VAD()
		{
			common = PhoneCore.defaultCore();
		}
		protected VAD(PhoneCore core)
		{
			common = core;
		}			
		public int getLine()
		{
			return line;
		}
		
		public String getParameters()
		{
			return str;
		}

		public boolean getLocalValid()
		{
			return local_vad;
		}
		
		public long getLocalAvg()
		{
			return local_avg;
		}
		
		public long getLocalMax()
		{
			return local_max;
		}
		
		public boolean getLocalSpeaking()
		{
			return local_speaking;
		}
		
		public boolean getRemoteValid()
		{
			return remote_vad;
		}
		
		public long getRemoteAvg()
		{
			return remote_avg;
		}
		
		public long getRemoteMax()
		{
			return remote_max;
		}
		
		public boolean getRemoteSpeaking()
		{
			return remote_speaking;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_VAD;
			this.notification_string = rawNotification;	
			// A trailing space is appended so that the last pair also has a closing " " for
			// common.between to stop at.
			String params = parts[1]+" ";
			line = PhoneCore.parseInt(common.between(params,"line: ", " ",false).trim(), -2);
			local_vad =  common.parseBoolOr(common.between(params,"local_vad: ", " ",false).trim(), false);
			local_avg =  PhoneCore.parseLong(common.between(params,"local_avg: ", " ",false).trim(), -1);
			local_max =  PhoneCore.parseLong(common.between(params,"local_max: ", " ",false).trim(), -1);
			local_speaking =  common.parseBoolOr(common.between(params,"local_speaking: ", " ",false).trim(), false);
			remote_vad =  common.parseBoolOr(common.between(params,"remote_vad: ", " ",false).trim(), false);
			remote_avg =  PhoneCore.parseLong(common.between(params,"remote_avg: ", " ",false).trim(), -1);
			remote_max =  PhoneCore.parseLong(common.between(params,"remote_max: ", " ",false).trim(), -1);
			remote_speaking =  common.parseBoolOr(common.between(params,"remote_speaking: ", " ",false).trim(), false);
		}
	}
	
	/**
	 * RTP extension data for a line: a profile number and the extension text.
	 */
	public static class RTPE extends SIPNotification
	{
		protected int profile = 0;
		protected String extension = "";
		
		protected RTPE()
		{
			common = PhoneCore.defaultCore();
		}
		protected RTPE(PhoneCore core)
		{
			common = core;
		}			
		public int getLine()
		{
			return line;
		}
		
		public int getProfile()  
		{
			return profile;
		}
		
		public String getExtension()  
		{
			return extension;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_RTPE;
			this.notification_string = rawNotification;				
			line = PhoneCore.parseInt(parts[1], -1);
			// The profile falls back to 0 when parts[2] is not a number.
			profile = PhoneCore.parseInt(parts[2], 0);
			// The extension is the tail joined from parts[3] on.
			extension = common.joinFrom(parts, 3);
		}
	}

	/**
	 * Push-to-talk state carried in RTP for a line: a type number, three flags, an id and the
	 * extension text.
	 */
	public static class RTPT extends SIPNotification
	{
		public final static int PTT_UNKNOWN = -1;
		public final static int PTT_OFF = 0;
		public final static int PTT_ON = 1;
		public final static int PTT_ON_COUPLING = 2;
		public final static int PTT_ON_PRIORITY = 3;
		public final static int PTT_ON_EMERGENCY = 4;
		
		protected int type = PTT_UNKNOWN;
		protected int type_orig = PTT_UNKNOWN;
		protected boolean SQU = false;
		protected int id = 0;
		protected String sfield = "";
		protected boolean SCT = false;
		protected boolean VF = false;
		protected String extension = "";
		
		protected RTPT()
		{
			common = PhoneCore.defaultCore();
		}
		protected RTPT(PhoneCore core)
		{
			common = core;
		}			
		public int getLine()
		{
			return line;
		}
		public int getType()
		{
			return type;
		}
		/**
		 * Reads type_orig, so a number outside -1..4 shows as "unknown" plus its number, while
		 * getType returns PTT_UNKNOWN.
		 */
		public String getTypeText()
		{
			switch(type_orig)
			{
				case PTT_UNKNOWN:return "unknown";
				case PTT_OFF:return "OFF";
				case PTT_ON:return "ON";
				case PTT_ON_COUPLING:return "COUPLING";
				case PTT_ON_PRIORITY:return "PRIORITY";
				case PTT_ON_EMERGENCY:return "EMERGENCY";
				default: return "unknown"+PhoneCore.intText(type_orig);
			}
		}
		public boolean getSQU()
		{
			return SQU;
		}
		
		public int getID()
		{
			return id;
		}
		public boolean getSCT()
		{			
			return SCT;
		}		
		public boolean getVF()
		{			
			return VF;
		}
		public String getExtension()  
		{
			return extension;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_RTPT;
			this.notification_string = rawNotification;	
			line = PhoneCore.parseInt(parts[1], -1);
			type_orig = PhoneCore.parseInt(parts[2], PTT_UNKNOWN);
			// The three flags at positions 3, 5 and 6 are read with common.isTrue; the id between
			// them is a number with fallback 0.
			SQU = common.isTrue(parts[3]);
			id = PhoneCore.parseInt(parts[4], 0);
			SCT = common.isTrue(parts[5]);
			VF = common.isTrue(parts[6]);
			// The extension is the tail joined from parts[7] on.
			extension = common.joinFrom(parts, 7);
			type = type_orig;
			// Values outside -1..4 become PTT_UNKNOWN, for example 5.
			if ((type < PTT_UNKNOWN) || (type > PTT_ON_EMERGENCY)) type = PTT_UNKNOWN;
		}
	}
	
	/**
	 * Media quality summary: a quality number and four counters.
	 */
	public static class RTPStat extends SIPNotification
	{
		public final static int QUALITY_UNKNOWN = -1;
		public final static int QUALITY_NO = 0;
		public final static int QUALITY_LOWEST = 1;
		public final static int QUALITY_LOW = 2;
		public final static int QUALITY_MEDIUM = 3;
		public final static int QUALITY_HIGH = 4;
		public final static int QUALITY_HIGHEST = 5;
		
		protected int quality = QUALITY_UNKNOWN;
		protected int quality_orig = QUALITY_UNKNOWN;
		protected long sent = 0;
		protected long rec = 0;
		protected long issues = 0;
		protected long loss = 0;
		
		protected RTPStat()
		{
			common = PhoneCore.defaultCore();
		}
		protected RTPStat(PhoneCore core)
		{
			common = core;
		}			
		public int getQuality()
		{
			return quality;
		}
		public String getQualityText()
		{
			// Reads quality_orig, so a number outside -1..5 shows as "unknown" plus its number.
			switch(quality_orig)
			{
				case QUALITY_UNKNOWN:return "unknown";
				case QUALITY_NO:return "no";
				case QUALITY_LOWEST:return "very bad";
				case QUALITY_LOW:return "bad";
				case QUALITY_MEDIUM:return "medium";
				case QUALITY_HIGH:return "good";
				case QUALITY_HIGHEST:return "excellent";
				default: return "unknown"+PhoneCore.intText(quality_orig);
			}
		}
		public long getSent()
		{
			return sent;
		}
		public long getRec()
		{
			return rec;
		}
		public long getIssues()
		{
			return issues;
		}
		public long getLoss()
		{
			return loss;
		}

		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_RTPSTAT;
			this.notification_string = rawNotification;	
			quality_orig = PhoneCore.parseInt(parts[1], QUALITY_UNKNOWN);
			// Each counter falls back to 0 when its field is not a number.
			sent = PhoneCore.parseLong(parts[2], 0);
			rec = PhoneCore.parseLong(parts[3], 0);
			issues = PhoneCore.parseLong(parts[4], 0);
			loss = PhoneCore.parseLong(parts[5], 0);
			quality = quality_orig;
			// Values outside -1..5 become QUALITY_UNKNOWN, for example 9.
			if ((quality < QUALITY_UNKNOWN) || (quality > QUALITY_HIGHEST)) quality = QUALITY_UNKNOWN;
		}
	}
	
	/**
	 * Start or stop of a video stream, with 26 positional fields from parts[1] to parts[26]. The
	 * padding from parse guarantees that all of them exist.
	 */
	public static class Video extends SIPNotification
	{
		public final static int VIDEO_UNKNOWN = 0;
		public final static int VIDEO_START = 1;
		public final static int VIDEO_STOP = 2;
		
		public final static int TYPE_UNKNOWN = 0;
		public final static int TYPE_CACHE = 1;
		public final static int TYPE_PLAY = 2;
		public final static int TYPE_REC = 3;
		public final static int TYPE_SCREEN = 4;
		public final static int TYPE_PREVIEW_DIRECT = 5;
		public final static int TYPE_PREVIEW_STREAM = 6;
		
		protected int startstop = VIDEO_UNKNOWN;
		protected String startstop_text = "";
		protected int type = TYPE_UNKNOWN;
		/**
		 * Raw type number kept for getTypeText; type is the clamped copy.
		 */
		protected int type_orig = TYPE_UNKNOWN;
		protected String reason = "";
		protected String ip = "";
		protected int port = -1;
		protected String codec = "";
		protected int payload = -1;
		protected int quality = -1;
		protected int bw = -1;
		protected int max_bw = -1;
		protected int fps = -1;
		protected int max_fps = -1;
		protected int width = -1;
		protected int height = -1;
		protected int profilelevelid = -1;
		protected String profile = "";
		protected String pixelfmt = "";
		protected String level = "";
		protected String pm = "";
		protected String sprop = "";
		protected String srtp_alg = "";
		protected String srtp_key = "";
		protected String srtp_remotekey = "";
		protected String device = "";
		protected String fmtp = "";
		
		protected Video()
		{
			common = PhoneCore.defaultCore();
		}
		protected Video(PhoneCore core)
		{
			common = core;
		}		

		public int getStartOrStop()
		{
			return startstop;
		}
		public String getStartOrStopText()
		{
			return startstop_text;
		}
		public int getType()
		{
			return type;
		}
		/**
		 * Reads type_orig, so a missing or non-number parts[2], stored as -1, shows as "unknown"
		 * plus the number, while getType returns TYPE_UNKNOWN.
		 */
		public String getTypeText()
		{
			switch(type_orig)
			{
				case TYPE_UNKNOWN:return "unknown";
				case TYPE_CACHE:return "caching";
				case TYPE_PLAY:return "playback";
				case TYPE_REC:return "record";
				case TYPE_SCREEN:return "record_screen";
				case TYPE_PREVIEW_DIRECT:return "preview_direct";
				case TYPE_PREVIEW_STREAM:return "preview_stream";
				default: return "unknown"+PhoneCore.intText(type_orig);
			}
		}
		public int getLine()
		{
			return line;
		}
		public String getReason()
		{
			return reason;
		}
		public String getIp()
		{
			return ip;
		}		
		public int getPort()
		{
			return port;
		}		
		public String getCodec()
		{
			return codec;
		}		
		public int getPayload()
		{
			return payload;
		}		
		public int getQuality()
		{
			return quality;
		}		
		public int getBw()
		{
			return bw;
		}		
		public int getMaxBw()
		{
			return max_bw;
		}		
		public int getFps()
		{
			return fps;
		}		
		public int getMaxFps()
		{
			return max_fps;
		}		
		public int getWidth()
		{
			return width;
		}		
		public int getHeight()
		{
			return height;
		}		
		public int getProfilelevelid()
		{
			return profilelevelid;
		}		
		public String getProfile()
		{
			return profile;
		}		
		public String getPixelfmt()
		{
			return pixelfmt;
		}		
		public String getLevel()
		{
			return level;
		}		
		public String getPm()
		{
			return pm;
		}		
		public String getSprop()
		{
			return sprop;
		}		
		public String getSrtpAlg()
		{
			return srtp_alg;
		}		
		public String getSrtpKey()
		{
			return srtp_key;
		}		
		public String getSrtpRemoteKey()
		{
			return srtp_remotekey;
		}		
		public String getDevice()
		{
			return device;
		}
		public String getFmtp()
		{
			return fmtp;
		}
		
		protected void Parse(String rawNotification, String[] parts)
		{
			notification_type = NOTIFICATION_VIDEO;
			this.notification_string = rawNotification;		
			startstop_text = parts[1];
			// The fallback here is -1, below TYPE_UNKNOWN; the clamp at the end still maps it to
			// TYPE_UNKNOWN for getType.
			type_orig = PhoneCore.parseInt(parts[2], -1);
			line = PhoneCore.parseInt(parts[3], -1);
			reason = parts[4];
			ip = parts[5];
			// Every numeric field falls back to -1, the same as its initial value.
			port = PhoneCore.parseInt(parts[6], -1);
			codec = parts[7];
			payload = PhoneCore.parseInt(parts[8], -1);
			quality = PhoneCore.parseInt(parts[9], -1);
			bw = PhoneCore.parseInt(parts[10], -1);
			max_bw = PhoneCore.parseInt(parts[11], -1);
			fps = PhoneCore.parseInt(parts[12], -1);
			max_fps = PhoneCore.parseInt(parts[13], -1);
			width = PhoneCore.parseInt(parts[14], -1);
			height = PhoneCore.parseInt(parts[15], -1);
			profilelevelid = PhoneCore.parseInt(parts[16], -1);
			profile = parts[17];
			pixelfmt = parts[18];
			level = parts[19];
			pm = parts[20];
			sprop = parts[21];
			srtp_alg = parts[22];
			srtp_key = parts[23];
			srtp_remotekey = parts[24];
			device = parts[25];
			fmtp = parts[26];
			// The words "START" and "STOP" are matched case-insensitively; anything else gives
			// VIDEO_UNKNOWN while startstop_text keeps the word.
			if (startstop_text.equalsIgnoreCase("START")) startstop = VIDEO_START;
			else if (startstop_text.equalsIgnoreCase("STOP")) startstop = VIDEO_STOP;
			else startstop = VIDEO_UNKNOWN;
			type = type_orig;
			// Values outside 0..6 become TYPE_UNKNOWN: -1 from a missing field and 7 both end
			// there.
			if ((type < TYPE_UNKNOWN) || (type > TYPE_PREVIEW_STREAM)) type = TYPE_UNKNOWN;			
		}
	}
	
	/**
	 * Recording session data: line, session id, call id, then session id, user id, address of
	 * record and name for each of two participants, and the codec. Each is read from a single
	 * field at positions 1 to 12.
	 */
	public static class SRS extends SIPNotification
	{
		protected String session_id = "";
		protected String sip_callid = "";
		protected String sipsessionid1 = "";
		protected String userid1 = "";
		protected String aor1 = "";
		protected String name1 = "";
		protected String sipsessionid2 = "";
		protected String userid2 = "";
		protected String aor2 = "";
		protected String name2 = "";
		protected String codec = "";
		
		protected SRS()
		{
			common = PhoneCore.defaultCore();
		}
		protected SRS(PhoneCore core)
		{
			common = core;
		}		
		
		public int getLine()
		{
			return line;
		}
		
		public String getSessionID()
		{
			return session_id;
		}
		
		public String getCallID()
		{
			return sip_callid;
		}
		
		public String getSIPSessionID1()
		{
			return sipsessionid1;
		}
		
		public String getUserID1()
		{
			return userid1;
		}
		
		public String getAOR1()
		{
			return aor1;
		}
		
		public String getName1()
		{
			return name1;
		}
		
		public String getSIPSessionID2()
		{
			return sipsessionid2;
		}
		
		public String getUserID2()
		{
			return userid2;
		}
		
		public String getAOR2()
		{
			return aor2;
		}
		
		public String getName2()
		{
			return name2;
		}
		
		public String getCodec()
		{
			return codec;
		}

		protected void Parse(String rawNotification, String[] parts)	
		{
			notification_type = NOTIFICATION_SRS;
			notification_string = rawNotification;
			// -1 when parts[1] is not a number; the other fields are kept as text.
			line = PhoneCore.parseInt(parts[1], -1);
			session_id = parts[2];
			sip_callid = parts[3];
			sipsessionid1 = parts[4];
			userid1 = parts[5];
			aor1 = parts[6];
			name1 = parts[7];
			sipsessionid2 = parts[8];
			userid2 = parts[9];
			aor2 = parts[10];
			name2 = parts[11];
			codec = parts[12];
		}
	}
}
