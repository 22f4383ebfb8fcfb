package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies startup parameters into the PhoneCore instance, PhoneCore statics and the quarivia_2
 * frame. Both fields start null and must be set before loadSettings runs.
 */
public class SettingsLoader
{
    quarivia_2 frame=null;
	PhoneCore settings=null;

	/**
	 * Reads every parameter in a fixed order. Most reads pass the current value as the default, so
	 * a missing key keeps what is already there. When several keys feed one field, the key read
	 * later overrides the earlier ones. Each try block swallows its own failure, so an error skips
	 * only the rest of that block. The first step is outside any try, so a null settings or frame
	 * throws out of this method.
	 */
	private void loadSettings()
	{
			// High log levels force at least log window mode 1 and show jButton29.
			if(settings.logLevel>4){
				if(settings.logWindowMode<1)
					settings.logWindowMode=1;
				frame.jButton29.setEnabled(true);
				frame.jButton29.setVisible(true);
				// label7 stays hidden in this mode: setting its text further down never makes it
				// visible again.
				frame.label7.setVisible(false);
			}

			try{
				// Only label modes below 3 use labelText. An empty text hides the label, and any
				// failure here is ignored.
				if(PhoneCore.labelMode<3){
					if(PhoneCore.labelText.length()>0){
						frame.label7.setText(settings.formatLabel(PhoneCore.labelText));
					}
					else
						frame.label7.setVisible(false);
				}
			}
			catch (Throwable e) {}

		//aux settings
			//-------------------------------------
		try{
			// Boolean.valueOf is true only for "true" in any case. Any other text, including "1"
			// or "yes", gives false.
			if ( (settings!=null) && (settings.compactDefault) )
				frame.iscompact=Boolean.valueOf(settings.getStringParam("compact", "true")).booleanValue();
			else
				frame.iscompact=Boolean.valueOf(settings.getStringParam("compact", "false")).booleanValue();
			// Compact mode implies auto_call, except in simpleMode where auto_call is always off.
			frame.auto_call=frame.iscompact;
			if(PhoneCore.simpleMode)
				frame.auto_call=false;
		}
		catch (Throwable e) {}
        //-------------------------------------
        try {
			// The default comes from preconfigServerAddress as it stands now. The
			// preconfig_serveraddress key is read further down, so it does not affect
			// serverAddress in this pass.
			PhoneCore.serverAddress=settings.getStringParam("serveraddress", PhoneCore.preconfigServerAddress).trim();

			// Hiding is one-way: a true value never re-shows fields hidden earlier.
			settings.displaySipUsername=settings.getBoolParam("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName=settings.getBoolParam("displaydisplayname", settings.displayDisplayName);

			settings.fastEncrypt=settings.getBoolParam("fastencrypt", settings.fastEncrypt);
			PhoneCore.fastEncryptKey=settings.getStringParam("fastencryptkey", PhoneCore.fastEncryptKey);
			// Must follow the key read above, because the key data is derived from the final key
			// string.
			settings.fastEncryptKeyData=PhoneCore.makeEncryptKey(PhoneCore.fastEncryptKey);

			if(!settings.displaySipUsername)
			{
				frame.jLabel1.setVisible(false);
				frame.field_authusername.setVisible(false);
			}
			if(!settings.displayDisplayName)
			{
				frame.jLabel4.setVisible(false);
				frame.field_displayname.setVisible(false);
			}

        } catch (Throwable e) {settings.logError(3,"cannot load displayauthname",e);
			}

//General settings:
    //-------------------------------------
		try{
			PhoneCore.debugEnabled=settings.getBoolParam("debug", PhoneCore.debugEnabled);

			settings.allowHttpUserInteraction=settings.getBoolParam("allowhttpuserinteraction", settings.allowHttpUserInteraction);

		} catch (Throwable e) {}
	//------------------------
	//1. REGISTER
		//-----------------------------------------
		try{
			settings.startSipStack=settings.getIntParam("startsipstack", settings.startSipStack);

			String li=settings.getStringParam("register", "");
			// isTrueValue only pre-sets the mode; the exact text checks below decide it.
			if(settings.isTrueValue(li,false)) {
				if(frame.auto_register<1)
					frame.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
			}
			else {
				frame.auto_register=0;
				settings.autoRegister=0;
			}

			// The text form decides the mode. "false" or "0" turns registration off and clears
			// mustConnect. "true" or "2" raises registration to at least 1, and "2" also sets
			// mustConnect. Any other value, including empty, derives the mode from the credentials
			// found below.
			if(li.equals("false")||li.equals("0")){
				frame.auto_register=0;
				settings.autoRegister=0;
				settings.mustConnect=false;
			}
			else if(li.equals("true")||li.equals("2")){
				// Values already above 1 are kept; only 0 or less is raised to 1.
				if(frame.auto_register<1)
					frame.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
				// Only "2", not "true", also requires a connection.
				if(li.equals("2")){
					settings.mustConnect=true;
				}
			}
			else{
				settings.registerStatus=0;
				// Username lookup: the GUI fields first, then the parameters in the order shown.
				// The first non-empty result wins. The "user" and "usr" values are used as given,
				// without decodeCredential.
				String user=frame.GetFieldUsername() ;
				if(user.length()<1)
					user=frame.GetFieldAuthusername() ;
				if(user.length()<1)
					user=settings.decodeCredential(settings.getStringParam("username", user));

				if(user.length()<1)
					user=settings.decodeCredential( settings.getStringParam("t47r41", user).trim() );
				if(user.length()<1)
				{
					user=settings.decodeCredential(settings.getStringParam("sipusername", user));
					if(user.length()<1)
						user=settings.decodeCredential(settings.getStringParam("authusername", user));
					if(user.length()<1)
						user=settings.decodeCredential(settings.getStringParam("sipuser", user));
					if(user.length()<1)
						user=settings.getStringParam("user", user);
					if(user.length()<1)
						user=settings.getStringParam("usr", user);
					if(user.length()<1)
						user=settings.decodeCredential(settings.getStringParam("callerid", user));
				}

				// Reset before the password is decoded.
				settings.credentialState=-1;
				// Password lookup in priority order, first non-empty wins. The stored password is
				// the default of the first key. The "pwd" and "md5" values are used as given,
				// without decodeCredential.
				String password=settings.decodeCredential(settings.getStringParam("password", settings.password));

				if(password.length()<1)
				{
					password=settings.decodeCredential(settings.getStringParam("sippassword", password).trim());
					if(password.length()<1)
						password=settings.getStringParam("pwd", password).trim();
				}
				if(password.length()<1)
					password=settings.decodeCredential( settings.getStringParam("f83bgg63sp", password).trim() );
				if(password.length()<1)
					password=settings.getStringParam("md5", password);

				// In simpleMode, credentials never switch registration on: values below 2 are
				// cleared, 2 or more are kept.
				if(PhoneCore.simpleMode)
				{
					if(frame.auto_register<2)
						frame.auto_register=0;
					if(settings.autoRegister<2)
						settings.autoRegister=0;
				}
				else if((user!=null)&&(settings.passwordHash!=null)&&(user.length()>0)&&(settings.passwordHash.length()>0)&&(!user.equals("USERNAME")) && (!settings.passwordHash.equalsIgnoreCase("MD5AUTH")) )
				{
					if(frame.auto_register<1)
						frame.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
				}
				else if( (user!=null)&&(password!=null)&&(user.length()>0)&&(password.length()>0) && ( !user.equals("USERNAME")||(!password.equals("PASSWORD"))))
				{
					if (frame.auto_register<1)
						frame.auto_register=1;
					if(settings.autoRegister<1)
						settings.autoRegister=1;
				}
				else
				{
					// No usable credentials: clear registration unless it was already set to 2 or
					// more.
					if(frame.auto_register<2)
						frame.auto_register=0;
					if(settings.autoRegister<2)
						settings.autoRegister=0;
				}
			}

			// frame.auto_register is the value that counts: this copies it over whatever the
			// register branches left in settings.autoRegister.
			settings.autoRegister=frame.auto_register;
			// Both default to false when absent; only "true" in any case enables them.
			frame.auto_capabilityrequest=Boolean.valueOf(settings.getStringParam("capabilityrequest", "false")).booleanValue();
			frame.auto_natkeepalive=Boolean.valueOf(settings.getStringParam("natkeepalive", "false")).booleanValue();

		} catch (Throwable e) {}

  //------------------------------------------
		//2. WPAPI
 	 	 //------------------------------------------
    	try {
    			settings.wpapiCache=settings.getIntParam("wpapicahche", settings.wpapiCache);
    			settings.wpapiConnectAddress=settings.getStringParam("wpapiconnecttoaddress", settings.wpapiConnectAddress).trim();
    			settings.wpapiListenIp=settings.getStringParam("wpapilistenip", settings.wpapiListenIp);
    			settings.wpapiListenPort=settings.getIntParam("wpapilistenport", settings.wpapiListenPort);
    			settings.wpapiListenPortTls=settings.getIntParam("wpapilistenporttls", settings.wpapiListenPortTls);
				PhoneCore.wpapiForceTls=settings.getIntParam("wpapiforcetls", PhoneCore.wpapiForceTls);

				settings.wpapiUdpListenPort=settings.getIntParam("wpapiudplistenport", settings.wpapiUdpListenPort);

    			settings.maxLogSize=settings.getLongParam("maxlogsize", settings.maxLogSize);
				PhoneCore.waveHeaderLen=settings.getIntParam("waveheaderlen", PhoneCore.waveHeaderLen);
    			settings.wpapiConnectPort=settings.getIntParam("wpapiconnectport", settings.wpapiConnectPort);

			settings.canUseUdpNotifications=settings.getIntParam("canuseudpnotifications", settings.canUseUdpNotifications);

    			settings.techPrefix=settings.getStringParam("techprefix", settings.techPrefix).trim();
    			settings.numberRewriteRules= settings.defaultNumberRewriteRules();

    			// Starts from the built-in default, then filters, numpxrewrite and numrewriterules
    			// in turn. Each later key, when set, replaces the earlier result.
    			settings.numberRewriteRules=settings.getStringParam("filters", settings.numberRewriteRules).trim();
				settings.numberRewriteRules=settings.getStringParam("numpxrewrite", settings.numberRewriteRules).trim();
				settings.numberRewriteRules=settings.getStringParam("numrewriterules", settings.numberRewriteRules).trim();
				settings.numberRewriteRulesAdv=settings.getStringParam("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
				// Logs only at level 5 or more and only when either rule set is non-empty.
				if((settings.logLevel>=5)&&((settings.numberRewriteRules.length()>0)||(settings.numberRewriteRulesAdv.length()>0)))
					frame.PutToDebugLog(5,"EVENT, number rewrite rules: "+settings.numberRewriteRules+" / "+settings.numberRewriteRulesAdv);
				settings.blacklist=settings.getStringParam("blacklist", settings.blacklist).trim();
				settings.whitelist=settings.getStringParam("whitelist", settings.whitelist).trim();
				settings.blockMode=settings.getIntParam("blockmode", settings.blockMode);

				settings.mediaEncExt=settings.getStringParam("mediaenchext", settings.mediaEncExt).trim();

				PhoneCore.brandId=settings.getIntParam("brandid", PhoneCore.brandId);

				// PRESENCE
				settings.preparePresence();
				// Values of 3 or more are fixed and are not taken from the parameter. A resulting
				// -1 is mapped to 1.
				if(PhoneCore.enablePresence<3)
					PhoneCore.enablePresence=settings.getIntParam("enablepresence", PhoneCore.enablePresence);
				if(PhoneCore.enablePresence==-1)
					PhoneCore.enablePresence=1;
				settings.enablePresenceSip=settings.getIntParam("enablepresencesip", settings.enablePresenceSip);
				// In this mode a key suffixed with a value derived from the runtime value can
				// override enablepresencesip for that value.
				if((PhoneCore.enablePresence==1)||(PhoneCore.enablePresence==-1))
				{
					settings.enablePresenceSip=settings.getIntParam("enablepresencesip_"+settings.toKeySuffix(settings.getRuntimeValue(75149)), settings.enablePresenceSip);
				}
				// As with presence, values of 3 or more are not overridden.
				if(PhoneCore.enableBlf<3)
					PhoneCore.enableBlf=settings.getIntParam("enableblf", PhoneCore.enableBlf);

				//------------------------------------------------
    			String lastuser=settings.getStringParam("systemusername", "").trim();
    			// The new system username is persisted only when it is non-empty, differs from the
    			// current one and is not the "USERNAME" placeholder.
    			if((lastuser.length()>0)&&(!PhoneCore.systemUsername.equals(lastuser)) && ( !lastuser.equals("USERNAME") ))
    			{
    				PhoneCore.systemUsername=lastuser;
    				settings.saveStringSetting("systemusername", PhoneCore.systemUsername);
    			}
				//-----
				settings.jTime=settings.getStringParam("jtime", settings.jTime);
				// Both default to -1 on every load rather than keeping earlier values. Only jmin
				// decides whether the job is scheduled; jhour is not checked here.
				settings.jHour=settings.getIntParam("jhour", -1);
				settings.jMin=settings.getIntParam("jmin", -1);
				if(settings.jMin>=0){
					settings.scheduleTimedJob();
				}
				PhoneCore.packageName=settings.getStringParam("packagename", PhoneCore.packageName).trim();
				PhoneCore.fcmClientId=settings.getStringParam("fcmclientid", PhoneCore.fcmClientId).trim();
				PhoneCore.fcmGateway=settings.getStringParam("fcmgateway", PhoneCore.fcmGateway).trim();
				// Read only while lastHasFcm still holds -5. Once set, the stored value is no
				// longer consulted.
				if(PhoneCore.lastHasFcm==-5) PhoneCore.lastHasFcm=settings.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);
				// Applied only when forced or not yet configured, so a configured push state is
				// not reapplied on every load.
				if(settings.forcePushSettings||(settings.pushConfigured!=true))
					settings.applyPushNotifications(settings.getIntParam("pushnotifications", PhoneCore.pushNotificationsDefault),7);

				PhoneCore.brandName=settings.getStringParam("brandnamestr", PhoneCore.brandName).trim();
				// brandname overrides brandnamestr when both are set.
				PhoneCore.brandName=settings.getStringParam("brandname", PhoneCore.brandName).trim();
				PhoneCore.licenseId=settings.getStringParam("licenseid", PhoneCore.licenseId).trim();

				PhoneCore.tunnelServerAddress=settings.getStringParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
				// Read after serverAddress has already used the old value as its default, so this
				// only matters for later loads.
				PhoneCore.preconfigServerAddress=settings.getStringParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();

				settings.opusExt=settings.getStringParam("opusext", settings.opusExt).trim();

				//-------------

				settings.dropDuplicatePackets=settings.getIntParam("dropduplicatepackets", settings.dropDuplicatePackets);

				///-----------------------------
				String spres=settings.getStringParam("lastpresence", settings.lastPresence);
				// An empty lastpresence keeps both lastPresence and invisibleSince unchanged.
				// Otherwise "invisible", in any case, stamps the current time and every other
				// value clears the stamp.
				if(spres.length()>0){
					settings.lastPresence=spres;
					if(settings.lastPresence.equalsIgnoreCase("invisible"))
						settings.invisibleSince=PhoneCore.currentTime();
					else
						settings.invisibleSince=0;
				}
				settings.proxyUsername=settings.getStringParam("proxyusername", settings.proxyUsername).trim();
				settings.proxyPassword=settings.getStringParam("proxypassword", settings.proxyPassword).trim();
				settings.remoteProxyUsername=settings.getStringParam("remoteproxyusername", settings.remoteProxyUsername).trim();
				settings.remoteProxyPassword=settings.getStringParam("remoteproxypassword", settings.remoteProxyPassword).trim();
				settings.acceptText=settings.getStringParam("accepttext", settings.acceptText).trim();
				settings.rejectText=settings.getStringParam("rejecttext", settings.rejectText).trim();
				settings.getSockLocalIp=settings.getIntParam("getsocklocalip", settings.getSockLocalIp);

				//--------------------
				//codec pt
				if(settings.getStringParam("g7221payload", "").length()>0){
					settings.g7221Payload=settings.getIntParam("g7221payload", settings.g7221Payload);
					// The negative codes passed here identify the codec to setPayloadType.
					settings.setPayloadType(settings.g7221Payload,-1014);
				}

				if(settings.getStringParam("g7221uwbpayload", "").length()>0)
				{
					settings.g7221UwbPayload=settings.getIntParam("g7221uwbpayload", settings.g7221UwbPayload);
					settings.setPayloadType(settings.g7221UwbPayload,-1015);
				}

				if(settings.getStringParam("ilbcpayload", "").length()>0)
				{
					settings.ilbcPayload=settings.getIntParam("ilbcpayload", settings.ilbcPayload);
					settings.setPayloadType(settings.ilbcPayload,-108);
				}

				if(settings.getStringParam("speexpayload", "").length()>0){
					settings.speexPayload=settings.getIntParam("speexpayload", settings.speexPayload);
					settings.setPayloadType(settings.speexPayload,-103);
				}
				if(settings.getStringParam("speexwbpayload", "").length()>0){
					settings.speexWbPayload=settings.getIntParam("speexwbpayload", settings.speexWbPayload);
					settings.setPayloadType(settings.speexWbPayload,-104);
				}
				if(settings.getStringParam("speexuwbpayload", "").length()>0){
					settings.speexUwbPayload=settings.getIntParam("speexuwbpayload", settings.speexUwbPayload);
					settings.setPayloadType(settings.speexUwbPayload,-105);
				}

				if(settings.getStringParam("opuspayload", "").length()>0){
					settings.opusPayload=settings.getIntParam("opuspayload", settings.opusPayload);
					settings.setPayloadType(settings.opusPayload,-109);
				}
				if(settings.getStringParam("opuswbpayload", "").length()>0){
					settings.opusWbPayload=settings.getIntParam("opuswbpayload", settings.opusWbPayload);
					settings.setPayloadType(settings.opusWbPayload,-1011);
				}
				if(settings.getStringParam("opusuwbpayload", "").length()>0){
					settings.opusUwbPayload=settings.getIntParam("opusuwbpayload", settings.opusUwbPayload);
					settings.setPayloadType(settings.opusUwbPayload,-1013);
				}
				if(settings.getStringParam("opusswbpayload", "").length()>0){
					settings.opusSwbPayload=settings.getIntParam("opusswbpayload", settings.opusSwbPayload);
					settings.setPayloadType(settings.opusSwbPayload,-1012);
				}

				// A positive value overwrites all four Opus payload fields at once. It does not
				// call setPayloadType, so only the fields change.
				int opuspayload=settings.getIntParam("opusallpayload",0);
				if(opuspayload>0){
					settings.opusPayload=opuspayload;
					settings.opusWbPayload=opuspayload;
					settings.opusUwbPayload=opuspayload;
					settings.opusSwbPayload=opuspayload;
				}

				//--------------------

				settings.opusChannels=settings.getIntParam("opuschannels", settings.opusChannels);
				settings.g7221Bitrate=settings.getIntParam("g7221bitrate", settings.g7221Bitrate);
				settings.g7221UwbBitrate=settings.getIntParam("g7221uwbbitrate", settings.g7221UwbBitrate);
				PhoneCore.userAgent=settings.getStringParam("useragent", PhoneCore.userAgent).trim();

				if(settings.getStringParam("licensecontact", "").length()>0){
					settings.licenseContact=settings.getStringParam("licensecontact", settings.licenseContact).trim();
					// Rebuilt only when licensecontact is given. For example "Name,1.0 Basic.
					// mail" comes from licensedTo "Name", versionName "1.0", licenseDescription
					// "Basic" and contact "mail".
					settings.licenseText=settings.licensedTo+","+PhoneCore.versionName+" "+settings.licenseDescription+". "+settings.licenseContact;
				}
				PhoneCore.sdpSessionName=settings.getStringParam("sdpsessionname", PhoneCore.sdpSessionName).trim();
				settings.remoteDeviceId=settings.getStringParam("rdeviceid", settings.remoteDeviceId).trim();
				settings.supportList=settings.getStringParam("supportlist", settings.supportList).trim();
				settings.deviceAddress=settings.getStringParam("deviceaddress", settings.deviceAddress).trim();
				settings.email=settings.getStringParam("email", settings.email).trim();
				PhoneCore.sipProto=settings.getStringParam("sipproto", PhoneCore.sipProto).trim();
				// Ensures a trailing colon, for example "sips" becomes "sips:". An empty value
				// stays empty.
				if((PhoneCore.sipProto.length()>0) && (PhoneCore.sipProto.charAt(PhoneCore.sipProto.length()-1)!=':'))
					PhoneCore.sipProto=PhoneCore.sipProto+":";

				// The IMS profile is applied only when one of the two keys is present. ims3gpp
				// wins over ims3gp. The ims3gpp_* keys below are read afterwards, so an explicit
				// key overrides anything applyImsSettings sets.
				if(settings.getStringParam("ims3gpp", "").length()>0
						||(settings.getStringParam("ims3gp", "").length()>0))
				{
					PhoneCore.ims3gpp=settings.getIntParam("ims3gp", PhoneCore.ims3gpp);
					PhoneCore.ims3gpp=settings.getIntParam("ims3gpp", PhoneCore.ims3gpp);
					settings.applyImsSettings();
				}
				PhoneCore.ims3gppMinPhoneLen=settings.getIntParam("ims3gpp_minphonelen", PhoneCore.ims3gppMinPhoneLen);
				PhoneCore.ims3gppPhoneNum=settings.getIntParam("ims3gpp_phonenum", PhoneCore.ims3gppPhoneNum);
				PhoneCore.ims3gppAuthUname=settings.getIntParam("ims3gpp_authuname", PhoneCore.ims3gppAuthUname);
				PhoneCore.ims3gppSms=settings.getIntParam("ims3gpp_sms", PhoneCore.ims3gppSms);
				PhoneCore.ims3gppSmsMultipart=settings.getIntParam("ims3gpp_sms_multipart", PhoneCore.ims3gppSmsMultipart);
				PhoneCore.ims3gppSmsc=settings.getStringParam("ims3gpp_smsc", PhoneCore.ims3gppSmsc);
				PhoneCore.ims3gppUssd=settings.getIntParam("ims3gpp_ussd", PhoneCore.ims3gppUssd);

				// With IMS SMS on, negative values become 0. The sendchatiscomposing key is read
				// right after and offlinechat much later, so explicit keys still win.
				if((PhoneCore.ims3gppSms>0)&&(PhoneCore.sendChatIsComposing<0)) PhoneCore.sendChatIsComposing=0;
				if((PhoneCore.ims3gppSms>0)&&(PhoneCore.offlineChat<0)) PhoneCore.offlineChat=0;

				PhoneCore.sendChatIsComposing=settings.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);


				PhoneCore.enable3pcc=settings.getIntParam("3pcc", PhoneCore.enable3pcc);
				PhoneCore.enable3pcc=settings.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
				// Values above 1 need licenseLevel 40 or more and are lowered to 1 otherwise. The
				// warning is shown only when the "3pcc" key was used, not "enable_3pcc".
				if((PhoneCore.enable3pcc>1)&&(PhoneCore.licenseLevel<40))
				{
					PhoneCore.enable3pcc=1;

				if(settings.getStringParam("3pcc", "").length()>0)
					settings.showWarning("WARNING, 3PCC "+settings.licenseWarningText);
				}

				settings.tlsVersion=settings.getStringParam("tlsversion", settings.tlsVersion).trim();

				// Numeric path: transport overrides itransport. A negative value falls back to
				// defaultTransport, then to the current transport, then to 0.
				int itransport=settings.getIntParam("itransport", settings.transportSetting);
				settings.transportSetting=settings.getIntParam("transport", itransport);
				int stransport=settings.transportSetting;
				if(stransport<0)
					stransport=settings.defaultTransport;
				if(stransport<0)
					stransport=settings.transport;
				if(stransport<0)
					stransport=0;
				settings.transport=stransport;
				// Transport 2 needs licenseLevel 40 or more and is lowered to 1 otherwise.
				// transportSetting keeps the requested value on this path.
				if((settings.transport==2) &&(PhoneCore.licenseLevel<40)){
					settings.transport=1;
					settings.showWarning("WARNING, TLS "+settings.licenseWarningText);
				}

				// The name form runs after the numeric path and overrides it. udp maps to 0, tcp
				// to 1 and tls to 2 (1 below licenseLevel 40). http also maps to 2. Names are
				// matched in any case; other text leaves the numeric result.
				String smode=settings.getStringParam("transport", "");
				if(smode.equalsIgnoreCase("udp")){settings.transport=0;settings.transportSetting=0;}
				else if(smode.equalsIgnoreCase("tcp")){settings.transport=1;settings.transportSetting=1;}
				else if(smode.equalsIgnoreCase("tls")){
					if(PhoneCore.licenseLevel>=40){settings.transport=2;settings.transportSetting=2;}
					else {settings.transport=1;settings.transportSetting=1;
					settings.showWarning("WARNING, TLS "+settings.licenseWarningText);}
				}
				else if(smode.equalsIgnoreCase("http")){settings.transport=2;settings.transportSetting=2;}

				//media encryption
				settings.mediaEncryption=settings.getIntParam("mediaenc", settings.mediaEncryption);
				settings.mediaEncryption=settings.getIntParam("mediaencryption", settings.mediaEncryption);
				// Snapshot of the configured value after both keys have been applied.
				settings.mediaEncryptionOriginal=settings.mediaEncryption;
				settings.strictSrtp=settings.getIntParam("strictsrtp", settings.strictSrtp);
				settings.permissiveSrtpDecode=settings.getIntParam("permissivesrtpdecode", settings.permissiveSrtpDecode);
				settings.srtpSuite=settings.getStringParam("srtp_suite", settings.srtpSuite);

				settings.multipleSigStreams=settings.getIntParam("multiplesigstreams", settings.multipleSigStreams);
				settings.autoRegisterExtra=settings.getIntParam("autoregisterextra", settings.autoRegisterExtra);
				settings.autoUnregisterExtra=settings.getIntParam("autounregisterextra", settings.autoUnregisterExtra);

				settings.udpPacketLoss1=settings.getIntParam("autotransport_udppacketloss1", settings.udpPacketLoss1);
				settings.udpPacketLoss2=settings.getIntParam("autotransport_udppacketloss2", settings.udpPacketLoss2);

				settings.translateMode=settings.getIntParam("translatemode", settings.translateMode);
				settings.udpReadTimeout=settings.getIntParam("udpreadtimeout", settings.udpReadTimeout);
				PhoneCore.showServerInput=settings.getIntParam("showserverinput", PhoneCore.showServerInput);
				PhoneCore.autoProvisioning=settings.getIntParam("autoprovisioning", PhoneCore.autoProvisioning);
				// 1 is resolved here: 0 when a server is already known, 2 when none is.
				if(PhoneCore.showServerInput==1)
				{
					if(PhoneCore.knownServer.length()>0)//have server.
						PhoneCore.showServerInput=0;
					else
						PhoneCore.showServerInput=2;
					}

				PhoneCore.autoTransportDetect=settings.getBoolParam("autotransportdetect", PhoneCore.autoTransportDetect);
				settings.canTransportSwitch=settings.getBoolParam("canstransportswitch", settings.canTransportSwitch);
				settings.canTryUdpDirectEp=settings.getBoolParam("cantryudpdirectep", settings.canTryUdpDirectEp);
				PhoneCore.allowSimpleUdpEncrypt=settings.getBoolParam("allowsimpleudpencrypt", PhoneCore.allowSimpleUdpEncrypt);

				// ssidMatched is only ever set to 1 here, never reset, and only when a code is
				// configured and the parameter matches it in any case.
				if(PhoneCore.ssidCode.length()>0)
				{
					String sSSIDCode=settings.getStringParam("ssidcode", "").trim();
					if(sSSIDCode.equalsIgnoreCase(PhoneCore.ssidCode) )
						PhoneCore.ssidMatched=1;
				}
				//--------------------

				settings.autoTransportUdp=settings.getBoolParam("autotransport_udp", settings.autoTransportUdp);
				settings.autoTransportTcpDirect=settings.getBoolParam("autotransport_tcpdirect", settings.autoTransportTcpDirect);
				settings.autoTransportTcpDirect2=settings.getBoolParam("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
				settings.autoTransportTcpProxy=settings.getBoolParam("autotransport_tcpproxy", settings.autoTransportTcpProxy);
				settings.autoTransportTcpProxySocks=settings.getBoolParam("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
				settings.autoTransportTcpRemoteProxySocks=settings.getBoolParam("autotransport_tcpremoteproxysocks", settings.autoTransportTcpRemoteProxySocks);

				settings.autoTransportRemoteProxyConnect=settings.getBoolParam("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
				settings.autoTransportTls=settings.getBoolParam("autotransport_tls", settings.autoTransportTls);
				settings.autoTransportRemoteTunnel=settings.getBoolParam("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
				settings.autoTransportProxyConnect=settings.getBoolParam("autotransport_proxyconnect", settings.autoTransportProxyConnect);
				PhoneCore.autoTransportHttp=settings.getBoolParam("autotransport_http", PhoneCore.autoTransportHttp);

	  			PhoneCore.extraHeaders= settings.getIntParam("extraheaders", PhoneCore.extraHeaders);

				PhoneCore.directServerAddress=settings.getStringParam("directserveraddress", PhoneCore.directServerAddress).trim();
				PhoneCore.directServerDomain=settings.getStringParam("directserverdomain", PhoneCore.directServerDomain).trim();
				PhoneCore.backupServer=settings.getStringParam("backupserver", PhoneCore.backupServer).trim();
				PhoneCore.backupServerDomain=settings.getStringParam("backupserverdomain", PhoneCore.backupServerDomain).trim();

				// serveraddressfirst is used only when no direct server address is set.
				if(PhoneCore.directServerAddress.length()<1){
      			PhoneCore.directServerAddress=settings.getStringParam("serveraddressfirst", "").trim();
      		}
				//-------------------Audio

				settings.audioDeviceIn=settings.getStringParam("audiodevicein", settings.audioDeviceIn).trim();
				settings.audioDeviceOut=settings.getStringParam("audiodeviceout", settings.audioDeviceOut).trim();
				settings.audioDeviceRing=settings.getStringParam("audiodevicering", settings.audioDeviceRing).trim();
				settings.profileStatusText=settings.getStringParam("profilestatustext", settings.profileStatusText).trim();

				settings.changeCodecForConf=settings.getIntParam("changecodecforconf", settings.changeCodecForConf);
				settings.allowRuntimeCodecChange=settings.getIntParam("allowruntimecodecchange", settings.allowRuntimeCodecChange);

				// Connection types 3, 4 and 5 without a direct server force connectMode 2 and
				// clear STUN below 5. The usestun keys read next can still turn it back on.
				if(((settings.getConnectionType()==3)||(settings.getConnectionType()==4)||(settings.getConnectionType()==5))&&(PhoneCore.directServerAddress.length()<1)){
					settings.connectMode=2;
					if(PhoneCore.useStun<5)
						PhoneCore.useStun=0;
				}

				settings.useRport=settings.getIntParam("userport", settings.useRport);
				settings.useRport=settings.getIntParam("use_rport", settings.useRport);

				PhoneCore.useStun=settings.getIntParam("usestun", PhoneCore.useStun); //--------
				PhoneCore.useStun=settings.getIntParam("use_stun", PhoneCore.useStun);
				// The four STUN keys are read in turn; the last one set wins.
				PhoneCore.useStun=settings.getIntParam("use_fast_stun", PhoneCore.useStun);
				PhoneCore.useStun=settings.getIntParam("fast_stun", PhoneCore.useStun);
				// Values above 5 are folded to 2.
				if(PhoneCore.useStun>5) PhoneCore.useStun=2;

				// A separate read through the frame's parameters, defaulting to 1. Below 1 it
				// clears rtpStun, but the rtpstun keys read next still override that.
				int ustun=frame.getParameter("usestun", 1);
				ustun=frame.getParameter("use_stun", ustun);
				ustun=frame.getParameter("use_fast_stun", ustun);
				ustun=frame.getParameter("fast_stun", ustun);

				if(ustun<1) PhoneCore.rtpStun=0;

				PhoneCore.rtpStun=settings.getIntParam("rtpstun", PhoneCore.rtpStun);
				PhoneCore.rtpStun=settings.getIntParam("use_rtpstun", PhoneCore.rtpStun);

				if((PhoneCore.rtpStun==0)&&(PhoneCore.p2pRtp<2)) { }

				// rtpStun 1 becomes -1 (off) when the checked runtime address is on the LAN, or
				// when it shares a subnet with the address last stored for it.
				if(PhoneCore.rtpStun==1){
					if(settings.isLanAddress(settings.getRuntimeValue(45562))) {
						PhoneCore.rtpStun=-1; ///no ice on local addresses

						if(settings.logLevel>=5)
							settings.putToLog(5,"EVENT, turn off rtp stun on lan a "+settings.getRuntimeValue(45562));
					}
					else {
						String st2=settings.getStoredValue(settings.toSettingKey(settings.getRuntimeValue(45563)));
						if(settings.isSameSubnet(st2,settings.getRuntimeValue(45563))) {
							PhoneCore.rtpStun=-1; ///no ice on the same subnet

							if(settings.logLevel>=5)
								settings.putToLog(5,"EVENT, turn off rtp stun on same subnet a "+settings.getStoredValue(settings.toSettingKey(settings.getRuntimeValue(45563)))+" "+settings.getRuntimeValue(45563));
						}
					}

				}
				settings.dnsRecordTimeout=settings.getIntParam("dnsrecordtimeout", settings.dnsRecordTimeout);

				PhoneCore.p2pSignaling=settings.getIntParam("p2psignaling", PhoneCore.p2pSignaling); //--------
				PhoneCore.p2pRtp=settings.getIntParam("p2prtp", PhoneCore.p2pRtp);
				// fast_ice and use_fast_ice override p2prtp in that order.
				PhoneCore.p2pRtp=settings.getIntParam("fast_ice", PhoneCore.p2pRtp);
				PhoneCore.p2pRtp=settings.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
				PhoneCore.p2pRtpEncrypt=settings.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);
				if(PhoneCore.p2pRtp<1) {
					settings.putToLog(5,"EVENT, not using p2prtp");
				}
				settings.aqTest=settings.getIntParam("aqtest", settings.aqTest); //--------
				//////---------------------------------
				if(settings.aqTest>0){
					PhoneCore.p2pRtp=0;
					PhoneCore.useStun=0;
				}
				//-----------------------------------
				settings.waitForStun=settings.getIntParam("waitforstun", settings.waitForStun); //--------
				settings.waitForMediaEnc=settings.getIntParam("waitformediaench", settings.waitForMediaEnc); //--------

				PhoneCore.enableMediaEnc= settings.getIntParam("enablemediaench", PhoneCore.enableMediaEnc);
				// useNativeAudio is cleared here, but the usenativeaudio key read much later can
				// set it again.
				if(PhoneCore.enableMediaEnc==0){
					settings.useNativeAudio=0;
				}
				settings.doubleSendRtp=settings.getIntParam("doublesendrtp", settings.doubleSendRtp);
				settings.disableNagle=settings.getIntParam("disablenagle", settings.disableNagle);
				settings.allowShortPackets=settings.getIntParam("allowshortpackets", settings.allowShortPackets);
				settings.allowEcho=settings.getIntParam("allowecho", settings.allowEcho);
				settings.checkSystemHttpProxy=settings.getIntParam("checksystemhttpproxy", settings.checkSystemHttpProxy);
				settings.pastMaxCallCount=settings.getIntParam("pastmaxcallcount", settings.pastMaxCallCount);
				settings.multipleRtp=settings.getIntParam("multiplertp", settings.multipleRtp);
				settings.userDirType=settings.getIntParam("userdirtype", settings.userDirType);

					    //----------
				//audio settings
					    //------------

				settings.useGsm=settings.getIntParam("gsm", settings.useGsm);  //-------
					settings.useGsm=settings.getIntParam("usegsm", settings.useGsm);
					settings.useGsm=settings.getIntParam("use_gsm", settings.useGsm);
				
				settings.useIlbc=settings.getIntParam("ilbc", settings.useIlbc);  //-------
					settings.useIlbc=settings.getIntParam("useilbc", settings.useIlbc);
					settings.useIlbc=settings.getIntParam("use_ilbc", settings.useIlbc);

				settings.useSpeex=settings.getIntParam("speex", settings.useSpeex);  //-------
					settings.useSpeex=settings.getIntParam("speexnb", settings.useSpeex);
					settings.useSpeex=settings.getIntParam("usespeex", settings.useSpeex);
					settings.useSpeex=settings.getIntParam("use_speex", settings.useSpeex);
					settings.useSpeex=settings.getIntParam("usespeexnb", settings.useSpeex);
					settings.useSpeex=settings.getIntParam("use_speexnb", settings.useSpeex);

				settings.useSpeexWb=settings.getIntParam("speexwb", settings.useSpeexWb);  //--------
					settings.useSpeexWb=settings.getIntParam("usespeexwb", settings.useSpeexWb);
					settings.useSpeexWb=settings.getIntParam("use_speexwb", settings.useSpeexWb);

				settings.useSpeexUwb=settings.getIntParam("speexuwb", settings.useSpeexUwb);  //--------
					settings.useSpeexUwb=settings.getIntParam("usespeexuwb", settings.useSpeexUwb);
					settings.useSpeexUwb=settings.getIntParam("use_speexuwb", settings.useSpeexUwb);

				settings.useOpusNb=settings.getIntParam("opusnb", settings.useOpusNb);  //-------
					settings.useOpusNb=settings.getIntParam("useopusnb", settings.useOpusNb);
					settings.useOpusNb=settings.getIntParam("use_opusnb", settings.useOpusNb);

				settings.useOpusWb=settings.getIntParam("opus", settings.useOpusWb);  //-------
					settings.useOpusWb=settings.getIntParam("useopus", settings.useOpusWb);
					settings.useOpusWb=settings.getIntParam("use_opus", settings.useOpusWb);

				// The "opus" and "opuswb" families both feed useOpusWb. The "opuswb" keys are read
				// later and win.
				settings.useOpusWb=settings.getIntParam("opuswb", settings.useOpusWb);  //-------
					settings.useOpusWb=settings.getIntParam("useopuswb", settings.useOpusWb);
					settings.useOpusWb=settings.getIntParam("use_opuswb", settings.useOpusWb);

				settings.useOpusUwb=settings.getIntParam("opusuwb", settings.useOpusUwb);  //-------
					settings.useOpusUwb=settings.getIntParam("useopusuwb", settings.useOpusUwb);
					settings.useOpusUwb=settings.getIntParam("use_opusuwb", settings.useOpusUwb);

				settings.useOpusSwb=settings.getIntParam("opusswb", settings.useOpusSwb);  //-------
					settings.useOpusSwb=settings.getIntParam("useopusswb", settings.useOpusSwb);
					settings.useOpusSwb=settings.getIntParam("use_opusswb", settings.useOpusSwb);

					settings.useG7221=settings.getIntParam("g7221", settings.useG7221);  //-------
					settings.useG7221=settings.getIntParam("g.722.1", settings.useG7221);
					settings.useG7221=settings.getIntParam("useg7221", settings.useG7221);
					settings.useG7221=settings.getIntParam("use_g7221", settings.useG7221);

					settings.useG7221Uwb=settings.getIntParam("g7221uwb", settings.useG7221Uwb);
					settings.useG7221Uwb=settings.getIntParam("useg7221uwb", settings.useG7221Uwb);
					settings.useG7221Uwb=settings.getIntParam("use_g7221uwb", settings.useG7221Uwb);

					settings.opusFec=settings.getIntParam("opus_cfg_fec", settings.opusFec);
					settings.opusAnyRate=settings.getIntParam("opus_cfg_anyrate", settings.opusAnyRate);
					settings.opusAutoBiw=settings.getIntParam("opus_autobiw", settings.opusAutoBiw);
					settings.opusDtx=settings.getIntParam("opus_cfg_dtx", settings.opusDtx);
					settings.opusVbr=settings.getIntParam("opus_cfg_vbr", settings.opusVbr);
					settings.opusLoss=settings.getIntParam("opus_cfg_loss", settings.opusLoss);
					settings.opusComplexity=settings.getIntParam("opus_cfg_complexity", settings.opusComplexity);
					settings.opusSampleRate=settings.getIntParam("opus_cfg_samplerate", settings.opusSampleRate);
					settings.opusBitrate=settings.getIntParam("opus_cfg_bitrate", settings.opusBitrate);
					settings.opusBandwidth=settings.getIntParam("opus_cfg_bw", settings.opusBandwidth);
					settings.opusReopenCount=settings.getIntParam("opus_reopencount", settings.opusReopenCount);
					settings.opusReopenRate=settings.getIntParam("opus_reopenrate", settings.opusReopenRate);
					settings.wrongPubRegDetected=settings.getIntParam("wrongpubregdetected", settings.wrongPubRegDetected);

					settings.strictIp=settings.getBoolParam("strictip", settings.strictIp);
					settings.needUnregister=settings.getBoolParam("needunregister", settings.needUnregister);
					settings.showToasts=settings.getBoolParam("showtoasts", settings.showToasts);

					settings.disableWbForPstn=settings.getIntParam("disablewbforpstn", settings.disableWbForPstn);
					settings.optimizeCodecOnConf=settings.getIntParam("optimizecodeconconf", settings.optimizeCodecOnConf);
					settings.detectLanPeers=settings.getIntParam("detectlanpeers", settings.detectLanPeers);
					settings.disableWbOnMac=settings.getIntParam("disablewbonmac", settings.disableWbOnMac);
					settings.releaseAfterWidebandCheck=settings.getBoolParam("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
					settings.reopenWithDifferentSampleRate=settings.getIntParam("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
					settings.callRetryOnReject=settings.getIntParam("callretryonreject", settings.callRetryOnReject);
					settings.canLoadG729=settings.getIntParam("canloadg729", settings.canLoadG729);
					settings.canLoadGsm=settings.getIntParam("canloadgsm", settings.canLoadGsm);
					
					PhoneCore.alwaysAllowLowCodec=settings.getIntParam("alwaysallowlowcodec", PhoneCore.alwaysAllowLowCodec);
					// An explicit request for any listed codec cancels alwaysAllowLowCodec 1. Only
					// key presence counts, not the value.
					if( (PhoneCore.alwaysAllowLowCodec==1) 
						&& (  (settings.getStringParam("useg729", "").length()>0)
							 ||(settings.getStringParam("use_g729", "").length()>0)
							 ||(settings.getStringParam("use_pcmu", "").length()>0)
							 ||(settings.getStringParam("usepcmu", "").length()>0)
							 ||(settings.getStringParam("use_pcma", "").length()>0)

							 ||(settings.getStringParam("use_opus", "").length()>0)
							 ||(settings.getStringParam("use_opuswb", "").length()>0)
							 ||(settings.getStringParam("use_opusuwb", "").length()>0)
							 ||(settings.getStringParam("use_speexwb", "").length()>0)
							 ||(settings.getStringParam("usespeex", "").length()>0)
							 ||(settings.getStringParam("use_speexuwb", "").length()>0)
							 
							 ||(settings.getStringParam("use_gsm", "").length()>0)
							 ||(settings.getStringParam("use_ilbc", "").length()>0)
						) 
					  )
					{
						PhoneCore.alwaysAllowLowCodec=0;
					}
					
					settings.useG729=settings.getIntParam("g729", settings.useG729);//-------------
					settings.useG729=settings.getIntParam("g.729", settings.useG729);
					settings.useG729=settings.getIntParam("useg729", settings.useG729);
					settings.useG729=settings.getIntParam("use_g729", settings.useG729);

					settings.playRing=settings.getIntParam("playring", settings.playRing);//-------------
					settings.tonePlayerMode=settings.getIntParam("toneplayermode", settings.tonePlayerMode);
					settings.playDisc=settings.getIntParam("playdisc", settings.playDisc);//-------------
					

					settings.idleSeconds=settings.getLongParam("idleseconds", settings.idleSeconds);

					settings.usePcmu=settings.getIntParam("pcmu", settings.usePcmu);//-------------
					settings.usePcmu=settings.getIntParam("usepcmu", settings.usePcmu);
					settings.usePcmu=settings.getIntParam("use_pcmu", settings.usePcmu);
					settings.usePcma=settings.getIntParam("pcma", settings.usePcma);
					settings.usePcma=settings.getIntParam("usepcma", settings.usePcma);
					settings.usePcma=settings.getIntParam("use_pcma", settings.usePcma);
					settings.useH264=settings.getIntParam("h264", settings.useH264); //-------------
					settings.useH264=settings.getIntParam("use_h264", settings.useH264);
					settings.useH265=settings.getIntParam("h265", settings.useH265); //-------------
					settings.useH265=settings.getIntParam("use_h265", settings.useH265);
					settings.useH261=settings.getIntParam("use_h261", settings.useH261);
					settings.useH263=settings.getIntParam("h263", settings.useH263); //-------------
					settings.useH263=settings.getIntParam("use_h263", settings.useH263);
					settings.useMpeg4=settings.getIntParam("use_mpeg4", settings.useMpeg4);
					settings.useMpeg2=settings.getIntParam("use_mpeg2", settings.useMpeg2);
					settings.useMpeg1=settings.getIntParam("use_mpeg1", settings.useMpeg1);
					settings.useVp8=settings.getIntParam("v8", settings.useVp8);
					settings.useVp8=settings.getIntParam("use_v8", settings.useVp8);
					settings.useVp8=settings.getIntParam("use_vp8", settings.useVp8);
					settings.useVp9=settings.getIntParam("v9", settings.useVp9); //-------------
					settings.useVp9=settings.getIntParam("use_v9", settings.useVp9);
					settings.useVp9=settings.getIntParam("use_vp9", settings.useVp9);
					settings.useTheora=settings.getIntParam("use_theora", settings.useTheora);
					
					//-----------------------------
					settings.maxJitterPackets=settings.getIntParam("maxjitterpackets", settings.maxJitterPackets);
					settings.codecRetry=settings.getBoolParam("codecretry", settings.codecRetry);
					//-----------------------------
					int redialonfail=settings.getIntParam("redialonfail", 2);
					// redialonfail defaults to 2, which changes nothing. 0 caps allowRecall at 1
					// and 1 raises it to at least 3. The allowrecall key read next overrides
					// either.
					if(redialonfail==0)
					{
						if(settings.allowRecall>1)
							settings.allowRecall=1;
					}
					else if(redialonfail==1)
					{
						if(settings.allowRecall<3)
							settings.allowRecall=3;
					}
					// Read after the redialonfail adjustment, so an explicit value wins.
					settings.allowRecall=settings.getIntParam("allowrecall", settings.allowRecall);
					settings.jitterSize=settings.getIntParam("jittersize", settings.jitterSize);
					// Valid range 0 to 6; anything outside becomes 3.
					if((settings.jitterSize<0)||(settings.jitterSize>6))
                            settings.jitterSize=3;
					//----------------
					settings.allowSpeedup=settings.getIntParam("allowspeedup", settings.allowSpeedup);
					settings.allowFirstDrop=settings.getIntParam("allowfirstdrop", settings.allowFirstDrop);
					//----------------
					settings.rtpPort=settings.getIntParam("rtpport", settings.rtpPort);
					settings.incRtpPort=settings.getIntParam("incrtpport", settings.incRtpPort);
					//----------
					settings.signalingPort=settings.getIntParam("signalingport", settings.signalingPort);
					//------------
					settings.disableWriteToDesktop=settings.getIntParam("disablewritetodesktop", settings.disableWriteToDesktop);

					settings.natOpenPackets=settings.getIntParam("natopenpackets", settings.natOpenPackets);
					settings.natOpenPacketsAlways=settings.getIntParam("natopenpacketsalways", settings.natOpenPacketsAlways);
					settings.streamSoundIsRtp=settings.getIntParam("streamsoundisrtp", settings.streamSoundIsRtp);

					// Streaming keys are honoured only when streaming is allowed. Otherwise any of
					// the three main keys only raises a license warning.
					if( PhoneCore.streamingAllowed>=1)
					{
						settings.sendMediaMode=settings.getIntParam("sendmedia_mode", settings.sendMediaMode);
						settings.sendMediaMType=settings.getIntParam("sendmedia_mtype", settings.sendMediaMType);
						settings.sendMediaDir=settings.getIntParam("sendmedia_dir", settings.sendMediaDir);
						settings.sendMediaType=settings.getIntParam("sendmedia_type", settings.sendMediaType);
						settings.sendMediaType=settings.getIntParam("sendmedia_atype", settings.sendMediaType);
						settings.sendMediaLine=settings.getIntParam("sendmediaout_line", settings.sendMediaLine);
						settings.sendMediaLine=settings.getIntParam("sendmedia_line", settings.sendMediaLine);
						settings.sendMediaMarks=settings.getIntParam("sendmedia_marks", settings.sendMediaMarks);
						settings.sendMediaInConf=settings.getIntParam("sendmediain_conf", settings.sendMediaInConf);
						settings.sendMediaInTo=settings.getIntParam("sendmediain_to", settings.sendMediaInTo);
						settings.sendMediaOutTo=settings.getIntParam("sendmediaout_to", settings.sendMediaOutTo);
						settings.sendMediaFrom=settings.getIntParam("sendmedia_from", settings.sendMediaFrom);
						settings.sendMediaToIp=settings.getStringParam("sendmedia_to_ip", settings.sendMediaToIp);

						settings.sendMediaSeq= settings.getIntParam("sendmedia_seq",settings.sendMediaSeq);

					}
					else if((settings.getStringParam("sendmediain_to", "").length()>0)
							||(settings.getStringParam("sendmediaout_to", "").length()>0)
							||(settings.getStringParam("sendmedia_mode", "").length()>0) ){

						settings.showWarning("WARNING,streaming "+settings.licenseWarningText);
					}
					//-----------------------
					settings.natOpenPacketType=settings.getIntParam("natopenpackettype", settings.natOpenPacketType);

					settings.rejectCallsFromUnknown=settings.getIntParam("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
					settings.rejectCallTo=settings.getIntParam("rejectcallto", settings.rejectCallTo);
					//----------------
					settings.allowReinit=settings.getIntParam("allowreinit", settings.allowReinit);
					settings.setRInstance=settings.getIntParam("setrinstance", settings.setRInstance);
					settings.setInstanceId=settings.getIntParam("setinstanceid", settings.setInstanceId);
					settings.setRoutePath=settings.getIntParam("setroutepath", settings.setRoutePath);
					settings.ciscoTest=settings.getIntParam("ciscotest", settings.ciscoTest);

					// Extra accounts need licenseLevel above 30; below that the keys are ignored.
					if(PhoneCore.licenseLevel>30){
						settings.extraRegisterAccounts=settings.getStringParam("extraregisteraccounts", settings.extraRegisterAccounts);
						settings.oldFcmAccounts=settings.getStringParam("oldfcmaccounts", settings.oldFcmAccounts);
					}

					settings.acceptSrvExpire=settings.getIntParam("acceptsrvexpire", settings.acceptSrvExpire);
					settings.registerInterval=settings.getLongParam("registerinterval", settings.registerInterval);

					settings.actualRegisterExpiresVal=settings.getLongParam("actualregisterexpires_val", settings.actualRegisterExpiresVal);
					// Read only when present. 2.0 is the value toFloat falls back to.
					if(settings.getStringParam("actualregisterexpires_div", "").length()>0)
						settings.actualRegisterExpiresDiv=PhoneCore.toFloat(settings.getStringParam("actualregisterexpires_div", ""),2.0F);

					//-------------
					settings.allowList=settings.getStringParam("allowlist", settings.allowList);
					settings.blfUserList=settings.getStringParam("blfuserlist", settings.blfUserList);
					settings.presenceUserList=settings.getStringParam("presenceuserlist", settings.presenceUserList);
					settings.exContactList=settings.getStringParam("excontactlist", settings.exContactList);
					settings.authType=settings.getIntParam("authtype", settings.authType);

					settings.newDialogForRefer=settings.getIntParam("newdialogforrefer", settings.newDialogForRefer);
					settings.useServerDomainForRefer=settings.getIntParam("useserverdomainforrefer", settings.useServerDomainForRefer);

					settings.allowRecordRouteComma=settings.getIntParam("allowrecordroutecomma", settings.allowRecordRouteComma);
					settings.rrOrder=settings.getIntParam("rrorder", settings.rrOrder);

					settings.maxLines=settings.getIntParam("maxlines", settings.maxLines);
					settings.maxLinesEx=settings.getIntParam("maxlinesex", settings.maxLinesEx);
					settings.maxLinesEx=settings.getIntParam("maxlineex", settings.maxLinesEx);

					settings.maxSigStreams=settings.getIntParam("maxsigstreams", settings.maxSigStreams);
					settings.discMode=settings.getIntParam("discmode", settings.discMode);
					settings.checkLastSdpConnect=settings.getIntParam("checklastsdpconnect", settings.checkLastSdpConnect);
					settings.transferType=settings.getIntParam("transfertype", settings.transferType);
					settings.allowReplace=settings.getIntParam("allowreplace", settings.allowReplace);
					settings.replaceType=settings.getIntParam("replacetype", settings.replaceType);
					settings.enableDirectCalls=settings.getIntParam("enabledirectcalls", settings.enableDirectCalls);
					settings.setServerFromTarget=settings.getIntParam("setserverfromtarget", settings.setServerFromTarget);
					settings.targetCanBeRawAddress=settings.getIntParam("targetcanberawaddress", settings.targetCanBeRawAddress);
					settings.enableTransferToOtherDomains=settings.getIntParam("enabletranfertootherdomains", settings.enableTransferToOtherDomains);
					settings.sendRegisterNotifications=settings.getIntParam("sendregisternotifications", settings.sendRegisterNotifications);
					settings.sendBlockNotifications=settings.getIntParam("sendblocknotifications", settings.sendBlockNotifications);

					settings.fineTuneHistory=settings.getStringParam("finetunehistory", settings.fineTuneHistory);

					PhoneCore.askForWhitelist=settings.getIntParam("askforwhitelist", PhoneCore.askForWhitelist);
					PhoneCore.scheduledWakeupStarted=settings.getIntParam("scheduledwakeupstarted", PhoneCore.scheduledWakeupStarted);
					PhoneCore.serviceClassName=settings.getStringParam("serviceclassname", PhoneCore.serviceClassName);//android
					PhoneCore.operationMode=settings.getIntParam("operation_mode", PhoneCore.operationMode);//android
					PhoneCore.runService=settings.getIntParam("runservice", PhoneCore.runService);//android
					PhoneCore.scheduledWakeup=settings.getIntParam("scheduledwakeup", PhoneCore.scheduledWakeup);

					if(settings.getStringParam("dtmfpayload", "").length()>0){
						settings.dtmfPayload=settings.getIntParam("dtmfpayload", settings.dtmfPayload);

						settings.setPayloadType(settings.dtmfPayload,-1030);
					}

					settings.checkViaAddress=settings.getIntParam("checkviaaddress", settings.checkViaAddress);
					settings.audioBufferLength=settings.getIntParam("audiobufferlength", settings.audioBufferLength);
					settings.enableAudioStreams=settings.getIntParam("enableaudiostreams", settings.enableAudioStreams);
					settings.debugStreaming=settings.getIntParam("debugstreaming", settings.debugStreaming);
					settings.hideUsernamePwdInput=settings.getBoolParam("hideusernamepwdinput", settings.hideUsernamePwdInput);
					//transfer
					settings.transferDelay= settings.getIntParam("transferdelay", settings.transferDelay);

					settings.transferWithReplace=settings.getIntParam("transferwithreplace", settings.transferWithReplace);
					settings.transferWithReplace=settings.getIntParam("transfwithreplace", settings.transferWithReplace);
					settings.inverseTransfer=settings.getIntParam("inversetransfer", settings.inverseTransfer);
					settings.disconIncomingRefer=settings.getIntParam("disconincomingrefer", settings.disconIncomingRefer);
					settings.subscribeForTransfer=settings.getIntParam("subscribefortransfer", settings.subscribeForTransfer);

					PhoneCore.webrtcServerAddress=settings.getStringParam("webrtcserveraddress", PhoneCore.webrtcServerAddress);
					settings.videoPortFfmpegSendTo=settings.getIntParam("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
					settings.videoPortFfplayListen=settings.getIntParam("video_port_ffplaylisten", settings.videoPortFfplayListen);
	//-------------
					settings.holdOnTransfer=settings.getIntParam("holdontransfer", settings.holdOnTransfer);
					settings.unholdOnTransfer=settings.getIntParam("unholdontransfer", settings.unholdOnTransfer);
					settings.waitForTransferNotify=settings.getIntParam("waitfortransfernotify", settings.waitForTransferNotify);
					//
					settings.musicOnHold=settings.getIntParam("musiconhold", settings.musicOnHold);
					settings.musicOnHoldFile=settings.getStringParam("musiconholdfile", settings.musicOnHoldFile);//-------
					settings.holdType=settings.getIntParam("holdtypeonhold", settings.holdType);
					settings.holdType=settings.getIntParam("holdtype", settings.holdType);
					settings.muteOnHold=settings.getIntParam("muteonhold", settings.muteOnHold);
					settings.holdExplicit=settings.getIntParam("holdexplicite", settings.holdExplicit); //-------
					//
					settings.defMute=settings.getIntParam("defmute", settings.defMute);//-------
					settings.defSetMuted=settings.getIntParam("defsetmuted", settings.defSetMuted);//-------
					settings.defSetHolded=settings.getIntParam("defsetholded", settings.defSetHolded);//-------
					settings.defSetHoldedVideo=settings.getIntParam("defsetholdedvideo", settings.defSetHoldedVideo);

					settings.keepVideoSdpOnHold=settings.getIntParam("keepvideosdponhold", settings.keepVideoSdpOnHold);//-------
					//--------------------
					PhoneCore.allowCallRedirect=settings.getIntParam("allowcallredirect", PhoneCore.allowCallRedirect);//-------

					settings.diversion=settings.getIntParam("diversion", settings.diversion);//-------
					settings.callForwardCode=settings.getIntParam("callforwardcode", settings.callForwardCode);
					settings.autoForwardReason=settings.getStringParam("autoforwardreason", settings.autoForwardReason);
					PhoneCore.upnpNat=settings.getIntParam("upnpnat", PhoneCore.upnpNat);

					PhoneCore.checkVolumeLevel=settings.getIntParam("checkvolumelevel", PhoneCore.checkVolumeLevel);

					//AUDIO
					int usecommdev=settings.getIntParam("usecommdevice", PhoneCore.useCommDevice);
					PhoneCore.useCommDevice=usecommdev;
					// Maps 0 to focusAudio 1 and 1 to 2; other values leave focusAudio unchanged.
					// The focusaudio key read later overrides.
					if(usecommdev==0) settings.focusAudio=1;
					else if(usecommdev==1) settings.focusAudio=2;

					// A negative value is resolved by run mode: 1 for endpoint, service, desktop
					// and console, 0 for web, simple and applet. With no mode set it stays
					// negative. The key read next overrides either way.
					if(PhoneCore.disableSameCall<0){
						if( (PhoneCore.endpointMode)||(PhoneCore.serviceEndpointMode) ) {
							PhoneCore.disableSameCall=1;
						}
						else if( (PhoneCore.webMode)||(PhoneCore.simpleMode)||(PhoneCore.appletMode) ) {
							PhoneCore.disableSameCall=0;
						}
						else if( (PhoneCore.desktopMode)||(PhoneCore.consoleMode) ) {
							PhoneCore.disableSameCall=1;
						}
					}
					PhoneCore.disableSameCall= settings.getIntParam("disablesamecall", PhoneCore.disableSameCall);

					settings.forceReregister=settings.getIntParam("forcereregister", settings.forceReregister);
					settings.searchForLocalAddress= settings.getIntParam("searchforlocaladdress", settings.searchForLocalAddress);
					settings.acceptHoldChange=settings.getIntParam("acceptholdchange", settings.acceptHoldChange);

					settings.addContactToRoute= settings.getIntParam("addcontacttoroute", settings.addContactToRoute);
					settings.httpContentLength= settings.getIntParam("httpcontentlength", settings.httpContentLength);


					settings.playbackStreamFormat= settings.getIntParam("playbacksteamformat", settings.playbackStreamFormat);
					settings.realtimePlayback= settings.getIntParam("realtimeplayback", settings.realtimePlayback);
					settings.voiceRecording= settings.getIntParam("voicerecording", settings.voiceRecording);

						// Recording needs licenseLevel 30 or more and voiceRecordLicense 1 or
						// more. Otherwise it is forced off with a warning.
						if((settings.voiceRecording>0)&&((PhoneCore.licenseLevel<30)||(PhoneCore.voiceRecordLicense<1))){
							settings.voiceRecording=0;
							settings.showWarning("WARNING,voice record "+settings.licenseWarningText);
						}

					// With an explicit voicerecording key, the persisted copy follows it whenever
					// it differs. Without the key, the stored copy is loaded and overwritten only
					// while it is below 1 and differs.
					if(settings.getStringParam("voicerecording", "").length()>0)
					{
						if(settings.lastEpVoiceRecording!=settings.voiceRecording)
						{
							settings.lastEpVoiceRecording=settings.voiceRecording;
							settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
						}
					}
					else
					{
						settings.lastEpVoiceRecording=settings.getIntParam("lastepvoicerecording", settings.lastEpVoiceRecording);
						if( (settings.lastEpVoiceRecording<1)&&(settings.lastEpVoiceRecording!=settings.voiceRecording) )
						{
							settings.lastEpVoiceRecording=settings.voiceRecording;
							settings.saveIntSetting("lastepvoicerecording", settings.lastEpVoiceRecording);
						}
					}


					settings.keepRecFiles=settings.getIntParam("keeprecfiles", settings.keepRecFiles);

					if(PhoneCore.isAndroid&&(settings.getStringParam("androidvoicerecording", "").length()>0))
					{
						if(settings.getBoolParam("androidvoicerecording", false)==true)
							settings.voiceRecording=1;
						else
							settings.voiceRecording=0;
					}

					String sUploadAddrs=settings.getStringParam("voicerecupload", "").trim();
					if(sUploadAddrs.length()>0)
						settings.setUploadAddresses(sUploadAddrs);

					settings.voiceRecFormat=settings.getIntParam("voicerecformat", settings.voiceRecFormat);
					settings.syncVoiceRec=settings.getIntParam("syncvoicerec", settings.syncVoiceRec);
					settings.maxVoiceRecDiff=settings.getIntParam("maxvoicerecdiff", settings.maxVoiceRecDiff);
					// Synced recording needs enableAudioStreams 3 or more and is forced off
					// otherwise.
					if(settings.enableAudioStreams<3)
						settings.syncVoiceRec=0;

					settings.voiceRecordingBuff=settings.getIntParam("voicerecordingbuff", settings.voiceRecordingBuff);
					settings.voiceRecFilename=settings.getIntParam("voicerecfilename", settings.voiceRecFilename);
					settings.voiceRecordingUploadSec=settings.getIntParam("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
					settings.uploadRetry=settings.getIntParam("ftpretry", settings.uploadRetry); //upload retry
					settings.uploadRetry=settings.getIntParam("uploadretry", settings.uploadRetry); //upload retry
					settings.httpUploadMode=settings.getIntParam("httpuploadmode", settings.httpUploadMode);
					settings.voiceRecFilenamePrefix=settings.getStringParam("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);

					settings.voiceRecFtpAddr=settings.getStringParam("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
					settings.voiceRecHttpAddr=settings.getStringParam("voicerechttp_addr", settings.voiceRecHttpAddr).trim();

					//-------
					settings.httpRecStreaming=settings.getIntParam("httprecstreaming", settings.httpRecStreaming);

					settings.waitForUnregister=settings.getLongParam("waitforunregister", settings.waitForUnregister);

					settings.unregExtraAccounts=settings.getIntParam("unregextraccounts", settings.unregExtraAccounts);
					settings.clearCredentialsOnUnreg=settings.getIntParam("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);

					settings.disconUnregister=settings.getIntParam("disconunregister", settings.disconUnregister);
					settings.callerIdDisplay=settings.getIntParam("calleriddisplay", settings.callerIdDisplay);
					PhoneCore.autoUnregister=settings.getLongParam("autounregister", PhoneCore.autoUnregister);

					settings.rejectAction=settings.getIntParam("rejectaction", settings.rejectAction);

					settings.useHttpProxy=settings.getIntParam("usehttpproxy", settings.useHttpProxy);
					settings.useHttpProxy=settings.getIntParam("use_httpproxy", settings.useHttpProxy);
					settings.httpMode=settings.getIntParam("httpmode", settings.httpMode);

					settings.favorizeContactAddr=settings.getIntParam("favorizecontactaddr", settings.favorizeContactAddr);
					settings.fixTheContactPort=settings.getIntParam("fixthecontactport", settings.fixTheContactPort);
					//
					settings.checkTargetBranch=settings.getIntParam("checktargetbranch", settings.checkTargetBranch);

					settings.contactAddress=settings.getIntParam("contactaddress", settings.contactAddress);

					settings.contactAddressTransport=settings.getIntParam("contactaddresstransport", settings.contactAddressTransport);
					settings.contactAddressFailback=settings.getIntParam("contactaddressfailback", settings.contactAddressFailback);

					settings.unbindBeforeReregister=settings.getIntParam("unbindbeforereregister", settings.unbindBeforeReregister);
					settings.syncIncomingSignaling=settings.getIntParam("syncincomingsignaling", settings.syncIncomingSignaling);
					settings.audioQueueMaxSize=settings.getIntParam("audioqueuemaxsize", settings.audioQueueMaxSize);

					settings.audioRecThread=settings.getIntParam("audiorecthread", settings.audioRecThread);
					settings.audioPlayThread=settings.getIntParam("audioplaythread", settings.audioPlayThread);
					settings.audioPlayThread2=settings.getIntParam("audioplaythread2", settings.audioPlayThread2);
					settings.asyncAudioOpen=settings.getIntParam("asyncaudioopen", settings.asyncAudioOpen);
					settings.disconTransfer=settings.getIntParam("discontransfer", settings.disconTransfer);
					settings.allowVendorServices=settings.getIntParam("allowmizuservices", settings.allowVendorServices);

					settings.networkChecks=settings.getIntParam("networkchecks", settings.networkChecks);
					settings.networkChecksDomain=settings.getStringParam("networkchecksdomain", settings.networkChecksDomain);

					PhoneCore.ppPhone=settings.getIntParam("ppphone", PhoneCore.ppPhone);
					// ppPhone sets a fixed profile and send mode. It turns portKnock and
					// handleFeKey on only while they are unset (negative). The portknock and
					// handlefekey keys read next still override them.
					if(PhoneCore.ppPhone>0){
						PhoneCore.phoneProfile=3;
						PhoneCore.sendToMode=2;
						if(PhoneCore.portKnock<0)
							PhoneCore.portKnock=1;
						if(PhoneCore.handleFeKey<0)
						PhoneCore.handleFeKey=1;
					}

					PhoneCore.portKnock=settings.getIntParam("portknock", PhoneCore.portKnock);
					PhoneCore.handleFeKey=settings.getIntParam("handlefekey", PhoneCore.handleFeKey);

					frame.PutToDebugLog(5,"EVENT, ppphone is "+PhoneCore.intToStr(PhoneCore.ppPhone)+"/"+PhoneCore.intToStr(PhoneCore.portKnock)+"/"+PhoneCore.intToStr(PhoneCore.handleFeKey));

					settings.checkSubscriptionState=settings.getIntParam("checksubscriptionstate", settings.checkSubscriptionState);
					settings.ackForAuthRequest=settings.getIntParam("ackforauthrequest", settings.ackForAuthRequest);

					settings.timer1=settings.getLongParam("timer", settings.timer1);
					settings.timer2=settings.getLongParam("timer2", settings.timer2);
					settings.timer3=settings.getLongParam("timer3", settings.timer3);

					// Timers below 1 become 10, which avoids zero intervals. timer2 is also
					// capped: above 1000 it becomes 10.
					if(settings.timer1<1)
						settings.timer1=10;

					if(settings.timer3<1) //avoid zero
						settings.timer3=10;

					if((settings.timer2<1)||(settings.timer2>1000)) //avoid zero
						settings.timer2=10;

					// A non-default timer2 derives idleTimeout as timer2 times 12000, for example
					// 5 gives 60000. The idletimeut key read later overrides it.
					if(settings.timer2!=10)
						settings.idleTimeout=settings.timer2*12000L;

					settings.mainLogicWaitMultiplier=settings.getIntParam("mainlogicwaitmultiplier", settings.mainLogicWaitMultiplier);

					settings.audioRecorder=settings.getIntParam("audiorecorder", settings.audioRecorder);
					settings.useRoutingApi=settings.getIntParam("useroutingapi", settings.useRoutingApi);
					settings.audioPlayer=settings.getIntParam("audioplayer", settings.audioPlayer);
					settings.speakerphonePlayer=settings.getIntParam("speakerphoneplayer", settings.speakerphonePlayer);
					settings.speakerphoneOutput=settings.getIntParam("speakerphoneoutput", settings.speakerphoneOutput);

					PhoneCore.audioManagerMode= settings.getIntParam("audiomanagermode", PhoneCore.audioManagerMode); //android
					PhoneCore.audioPlayerUsage= settings.getIntParam("audioplayerusage", PhoneCore.audioPlayerUsage);//android

					settings.incomingCallAlert=settings.getIntParam("incomingcallalert", settings.incomingCallAlert);
					settings.forceWifi=settings.getIntParam("forcewifi", settings.forceWifi);
					settings.honorDataSaver=settings.getIntParam("honordatasaver",settings.honorDataSaver);
					settings.honorDnd=settings.getIntParam("honordnd",settings.honorDnd);
					settings.dndExceptions=settings.getStringParam("dndexceptions", settings.dndExceptions);
					settings.honorAirplane=settings.getIntParam("honorairplan", settings.honorAirplane);
					settings.aSpeakerMode=settings.getIntParam("aspeakermode", settings.aSpeakerMode);
					settings.autoUseBluetooth=settings.getIntParam("autousebluetooth", settings.autoUseBluetooth);

			settings.acceptHeader=settings.getStringParam("acceptheader", settings.acceptHeader);
			settings.allowEventsHeader=settings.getStringParam("alloweventsheader", settings.allowEventsHeader);

			PhoneCore.sipCharset=settings.getStringParam("charset", PhoneCore.sipCharset);
			PhoneCore.sipCharset=settings.getStringParam("charset_sip", PhoneCore.sipCharset);
			PhoneCore.bytesCharset=settings.getStringParam("charset_bytes", PhoneCore.bytesCharset);
			PhoneCore.mediaCharset=settings.getStringParam("charset_media", PhoneCore.mediaCharset);

			if(PhoneCore.sipCharset.length()>0) {

				try{

					// An unsupported name falls back to UTF-8, or to ISO-8859-1 if UTF-8 itself
					// was given. If that also fails, the charset is cleared.
					if(!Charset.isSupported(PhoneCore.sipCharset)){
						if(!PhoneCore.sipCharset.equalsIgnoreCase("UTF-8"))
							PhoneCore.sipCharset="UTF-8";
						else
							PhoneCore.sipCharset="ISO-8859-1";

						if(!Charset.isSupported(PhoneCore.sipCharset))
							PhoneCore.sipCharset="";


					}
				}
				catch (Throwable e) {
					
					// An illegal charset name makes isSupported throw. This catch only logs it, so
					// the name stays as given.
					settings.logDebugException(5,"phone.charset_sip not supported",e);
				}
			}
			if(PhoneCore.bytesCharset.length()>0) {

				try{

					// Same fallback as the SIP charset above.
					if(!Charset.isSupported(PhoneCore.bytesCharset)){
						if(!PhoneCore.bytesCharset.equalsIgnoreCase("UTF-8"))
							PhoneCore.bytesCharset="UTF-8";
						else
							PhoneCore.bytesCharset="ISO-8859-1";

						if(!Charset.isSupported(PhoneCore.bytesCharset))
							PhoneCore.bytesCharset="";
					}

				}
				catch (Throwable e) {
					
					settings.logDebugException(5,"phone.charset_bytes not supported",e);
				}
			}

					settings.focusAudio=settings.getIntParam("focusaudio", settings.focusAudio);
					settings.speakerMode=settings.getIntParam("speakermode", settings.speakerMode);
					settings.enableRtcp=settings.getBoolParam("enablertcp", settings.enableRtcp);
					settings.enableRtcp=settings.getBoolParam("rtcp", settings.enableRtcp);
					settings.enablePrack=settings.getBoolParam("enableprack", settings.enablePrack);
					settings.enablePrack=settings.getBoolParam("prack", settings.enablePrack);
					settings.sendSessionId=settings.getIntParam("sessionid", settings.sendSessionId);
					settings.sendSessionId=settings.getIntParam("sendsessionid", settings.sendSessionId);
					settings.sendRegistrationEvent=settings.getBoolParam("sendregistrationevent", settings.sendRegistrationEvent);
					PhoneCore.alternateLocalPorts=settings.getStringParam("alternatelocalports", PhoneCore.alternateLocalPorts);
					//----------
					settings.hasConnect=settings.getBoolParam("hasconnect", settings.hasConnect);
					PhoneCore.hasGui=settings.getBoolParam("hasgui", PhoneCore.hasGui);

					settings.localAddrFromSock= settings.getIntParam("localaddrfromsock", settings.localAddrFromSock);
					settings.udpConnect=settings.getIntParam("udpconnect", settings.udpConnect);
					settings.optionsAnswer=settings.getIntParam("optionsanswer", settings.optionsAnswer);
					settings.voicemail=settings.getIntParam("voicemail", settings.voicemail);
					settings.voicemailFailed=settings.getIntParam("voicemailfailed", settings.voicemailFailed);

					// Only these two values trigger a frame call; any other value, including the
					// default 0, does nothing.
					int esreason=settings.getIntParam("adbtlc",0);
					if(esreason==741)
						frame.API_SetBChange();
					else if(esreason==914){
						frame.API_SetAChange();
					}
					// Voicemail needs licenseLevel 30 or more and is forced off below it.
					if(PhoneCore.licenseLevel<30)
						settings.voicemail=0;

					PhoneCore.voicemailNumber=settings.getStringParam("voicemailnum", PhoneCore.voicemailNumber);
					// Overrides the mustConnect value set by the register mode above.
					settings.mustConnect=settings.getBoolParam("mustconnect", settings.mustConnect);
					settings.preferUserSettings=settings.getBoolParam("preferusersettings", settings.preferUserSettings);
					settings.hasHold=settings.getBoolParam("hashold", settings.hasHold);
						settings.hasMute=settings.getBoolParam("hasmute", settings.hasMute);

					settings.checkSrvRecords=settings.getIntParam("checksrvrecords", settings.checkSrvRecords);

					settings.checkMultiARecords=settings.getIntParam("checkmultiarecords", settings.checkMultiARecords);
					settings.dnsCanFailover=settings.getIntParam("dnscanfailower", settings.dnsCanFailover);
					settings.dnsCanFailover=settings.getIntParam("srvcanfailower", settings.dnsCanFailover);
					settings.srvAllWeight=settings.getIntParam("srvallweight", settings.srvAllWeight);
					settings.hasRedial=settings.getBoolParam("hasredial", settings.hasRedial);

					settings.refreshMixers=settings.getIntParam("refreshmixers", settings.refreshMixers);
					settings.mediaOpenRst=settings.getIntParam("mediaopenrst", settings.mediaOpenRst);
					settings.mediaOpenTimeout=settings.getLongParam("mediaopentimeout", settings.mediaOpenTimeout);

					settings.useAudioDevicePlayback=settings.getBoolParam("useaudiodeviceplayback", settings.useAudioDevicePlayback);

					settings.checkMicrophone=settings.getIntParam("checkmicrophone", settings.checkMicrophone);
					// checkMicrophone 2 forces recording through the audio device and -1 turns it
					// off. Other values leave the current setting.
					if(settings.checkMicrophone==2)
						settings.useAudioDeviceRecord=true;
					else if (settings.checkMicrophone==-1)
						settings.useAudioDeviceRecord=false;

					if(settings.getStringParam("useaudiodevicerecord", "").length()>0)
					{
						settings.useAudioDeviceRecord=settings.getBoolParam("useaudiodevicerecord", settings.useAudioDeviceRecord);

						String strmic=settings.getStringParam("useaudiodevicerecord", "");
						// "true"/"false" keep checkMicrophone consistent. Recording on clears -1
						// to 0, and recording off lowers 2 to 1.
						if(  (strmic.equalsIgnoreCase("false"))||(strmic.equalsIgnoreCase("true")) )
						{
							if( (settings.useAudioDeviceRecord)&&(settings.checkMicrophone==-1) )
								settings.checkMicrophone=0;
							else if ( (!settings.useAudioDeviceRecord)&&(settings.checkMicrophone==2) )
								settings.checkMicrophone=1;

						}
						else if( (strmic.equals("-1"))||(strmic.equals("0"))||(strmic.equals("1"))||(strmic.equals("2")) ){
							// The string is already one of the four values, so -2 is never
							// returned here.
							switch(PhoneCore.parseIntDef(strmic,-2))
							{
								case -1:
								settings.useAudioDeviceRecord=false;
								settings.checkMicrophone=0;
								break;
								case 0:
								settings.useAudioDeviceRecord=true;
								settings.checkMicrophone=0;
								break;
								case 1:
								settings.useAudioDeviceRecord=true;
								settings.checkMicrophone=1;
								break;
								case 2:
								settings.useAudioDeviceRecord=true;
								settings.checkMicrophone=2;
								break;
							}

						}
					}
					settings.hasConference=settings.getBoolParam("hasconference", settings.hasConference);

					settings.conferenceAddAllLines= settings.getIntParam("conference_addalllines",settings.conferenceAddAllLines);
					settings.conferenceTrackLines= settings.getIntParam("conference_tracklines",settings.conferenceTrackLines);

					settings.hasAudio=settings.getBoolParam("hasaudio", settings.hasAudio);
					PhoneCore.logToConsole=settings.getIntParam("logtoconsole", PhoneCore.logToConsole);
					PhoneCore.logcat=settings.getBoolParam("logcat", PhoneCore.logcat);
					PhoneCore.systemOut=settings.getBoolParam("systemout", PhoneCore.systemOut);

					PhoneCore.logQueueSize=settings.getIntParam("logquesize", PhoneCore.logQueueSize);
					settings.changeAudioDevImmediate=settings.getBoolParam("changeaudiodevimmediate", settings.changeAudioDevImmediate);
					settings.autoAcceptPresenceRequests=settings.getIntParam("autoacceptpresencrequests", settings.autoAcceptPresenceRequests);
					settings.forceGc=settings.getIntParam("forcegc", settings.forceGc);
					settings.invRecordRoute=settings.getBoolParam("invrecordroute", settings.invRecordRoute);
					settings.changeSpToRing=settings.getIntParam("changesptoring", settings.changeSpToRing);
					settings.nextCallId=settings.getStringParam("nextcallid",settings.nextCallId);
					// A next call id is used once: it is cleared from storage as soon as it is
					// read.
					if(settings.nextCallId.length()>0)
						settings.saveStringSetting("nextcallid","");

					settings.ringCode=settings.getIntParam("ringcode", settings.ringCode);
					PhoneCore.sendSessionProgress=settings.getIntParam("sendsessionprogress", PhoneCore.sendSessionProgress);

					settings.discCode=settings.getIntParam("disccode", settings.discCode);
					settings.disableLocalhostQuery=settings.getIntParam("disablelocalhostquery", settings.disableLocalhostQuery);
					settings.userRejectDiscCode=settings.getIntParam("userrejectdisccode", settings.userRejectDiscCode);
					settings.autoRejectDiscCode=settings.getIntParam("autorejectdisccode", settings.autoRejectDiscCode);
					settings.blockRejectCode=settings.getIntParam("blockrejectcode", settings.blockRejectCode);

					settings.keepAliveInterval=settings.getLongParam("keepaliveival", settings.keepAliveInterval);

					// sipkeepalive false disables keep-alive regardless of keepaliveival.
					if(!settings.getBoolParam("sipkeepalive", true)){
						settings.keepAliveInterval=0L;
					}

					settings.rtpKeepAliveInterval=settings.getLongParam("rtpkeepaliveival", settings.rtpKeepAliveInterval);
					settings.rtpKeepAliveMultiplier=settings.getLongParam("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);

					settings.keepAliveType=settings.getIntParam("keepalivetype", settings.keepAliveType);

					settings.reconnectOnNoKeepAlive=settings.getIntParam("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);

					settings.presenceExpire=settings.getLongParam("presenceexpiresec", settings.presenceExpire);
					settings.presenceExpire=settings.getLongParam("presenceexpire", settings.presenceExpire);

					settings.ringTimeout=settings.getLongParam("ringtimeot", settings.ringTimeout);
					settings.ringTimeout=settings.getLongParam("ringtimeout", settings.ringTimeout);
					settings.callTimeout=settings.getLongParam("calltimeout", settings.callTimeout);

					// A callTimeout below 1 uses the fixed fallback for maxCallDuration instead of
					// 0.
					if(settings.callTimeout<1)
						settings.maxCallDuration=64800000L;
					else
						settings.maxCallDuration=settings.callTimeout;

					settings.idleTimeout=settings.getLongParam("idletimeut", settings.idleTimeout);

					settings.incomingCallPopup=settings.getIntParam("hasincomigcall", settings.incomingCallPopup);
					settings.incomingCallPopup=settings.getIntParam("hasincomingcall", settings.incomingCallPopup);
					settings.incomingCallPopup=settings.getIntParam("hasincomingcallpopup", settings.incomingCallPopup);
					settings.incomingCallPopup=settings.getIntParam("incomingcallpopup", settings.incomingCallPopup);
					settings.hasLogo=settings.getBoolParam("haslogo", settings.hasLogo);
					settings.stereoMode=settings.getBoolParam("stereomode", settings.stereoMode);
					settings.startRecordingFirst=settings.getBoolParam("startrecordingfirst", settings.startRecordingFirst);
					settings.enableAecOnMac=settings.getBoolParam("enableaeconmac", settings.enableAecOnMac);
					settings.opusOnMac32bit=settings.getBoolParam("opusonmac32bit", settings.opusOnMac32bit);

					settings.sendRtpOnMuted=settings.getBoolParam("sendrtponmuted", settings.sendRtpOnMuted);
					settings.checkHeadset=settings.getBoolParam("checkheadset", settings.checkHeadset);

					PhoneCore.fcmSent=settings.getIntParam("fcmsent",PhoneCore.fcmSent);
					settings.sendRtpOnFailed=settings.getIntParam("sendrtponfailed",settings.sendRtpOnFailed);
					settings.sendRtpOnDisabled=settings.getIntParam("sendrtpondisabled",settings.sendRtpOnDisabled);

					// showConfirmDialog is modal and blocks this thread until closed. The answer
					// is ignored.
					String messagedlg=settings.getStringParam("messagedlg","");
					if(messagedlg.length()>0)
					    JOptionPane.showConfirmDialog(null, messagedlg, "Quarivia -Message", JOptionPane.DEFAULT_OPTION);

					settings.sendMac=settings.getBoolParam("sendmac", settings.sendMac);
					settings.sendSipLine=settings.getStringParam("sendsipline", settings.sendSipLine);
//---ring
					settings.ringtone=settings.getStringParam("ringtone", settings.ringtone);
					settings.ringtoneOut=settings.getStringParam("ringtoneout", settings.ringtoneOut);
					settings.playDtmfSound=settings.getIntParam("playdtmfsound", settings.playDtmfSound);
					settings.beepOnConnect=settings.getIntParam("beeponconnect", settings.beepOnConnect);
					settings.beepOnIncoming=settings.getIntParam("beeponincoming", settings.beepOnIncoming);
					settings.ringInCall=settings.getIntParam("ringincall", settings.ringInCall);
					settings.geolocation=settings.getIntParam("geolocation", settings.geolocation);
					settings.altExternPublicIp=settings.getIntParam("altexternpublicip", settings.altExternPublicIp);
					settings.extCheckLocalIp=settings.getIntParam("extchecklocalip", settings.extCheckLocalIp);
					settings.beepType=settings.getIntParam("beeptype", settings.beepType);
					settings.systemBeepType= settings.getIntParam("systembeeptype",settings.systemBeepType);
					settings.beepFrequency=settings.getIntParam("beepfrequency", settings.beepFrequency);

					settings.vadStatInterval=settings.getLongParam("vadstat_ival", settings.vadStatInterval);
					settings.enableNoMicVoiceWarning=settings.getIntParam("enablenomicvoicewarning",settings.enableNoMicVoiceWarning);
					settings.vadStat=settings.getIntParam("vadstat", settings.vadStat);

					// Under load above 1500, vadStat 1 is raised to 2. vadStat above 1 then forces
					// vadMode 4 unless it is 1 or already 4 or more. The vad keys read next still
					// override.
					if((settings.vadStat==1)&&(settings.getLoadValue()>1500))
							settings.vadStat=2;

					if((settings.vadStat>1)&&(settings.vadMode<4)&&(settings.vadMode!=1)){ settings.vadMode=4; }

					settings.vadMode=settings.getIntParam("alwaysvad", settings.vadMode);
					settings.vadMode=settings.getIntParam("vad", settings.vadMode);
					settings.forceVad=settings.getIntParam("forcevad", settings.forceVad);

					settings.vadByLine=settings.getIntParam("vadbyline", settings.vadByLine);

					settings.proximitySensor=settings.getIntParam("proximitysensor", settings.proximitySensor);
					settings.plc=settings.getBoolParam("plc", settings.plc);
					settings.aec=settings.getIntParam("aec", settings.aec);

					// aec2 defaults to 1. Below 1 disables fast AEC. Above 1 selects fast mode 2,
					// and above 2 also sets aecVolume 2. At exactly 1, aec above 2 selects mode 2.
					int naec2=settings.getIntParam("aec2",1);
					if(naec2<1){
						settings.aecFast=0;

					}
					else if(naec2>1) {
						settings.aecFast=2;
						if(naec2>2) {
							settings.aecVolume=2;
						}
					}
					else if(settings.aec>2){
						settings.aecFast=2;
					}

					// Fast mode 1 falls back to 2 when AEC is on but unsupported. The aec_fast key
					// read next can still set any value.
					if( (settings.aecFast==1) && (settings.aec>0) && (!settings.aecSupported()) )
						settings.aecFast=2;

					settings.aecFast=settings.getIntParam("aec_fast", settings.aecFast);
					settings.aecVolume=settings.getIntParam("aec_volume", settings.aecVolume);
					settings.aecVolumeChange=settings.getIntParam("aecvolumechange", settings.aecVolumeChange);

					// Fast mode 1 is dropped when AEC is off.
					if(settings.aec<1) {
						if(settings.aecFast==1){
							settings.aecFast=0;
						}
					}

					settings.denoise=settings.getIntParam("denoise", settings.denoise);
					settings.silenceSuppress=settings.getIntParam("silencesupress", settings.silenceSuppress);

					// -1 means automatic. It is on only under load above 1000 with no active call,
					// and only if the force value is not 0. The force value checked here is the
					// one before silencesupressforce is read below.
					if(settings.silenceSuppress==-1){
						settings.silenceSuppress=0;

						if( (settings.getLoadValue()>1000) && (settings.getActiveCallCount()<1) )
						{
							if(settings.silenceSuppressForce!=0){
								frame.PutToDebugLog(5,"EVENT, auto enable silence supress on slow network");
								settings.silenceSuppress=1;
							}
						}
					}

					// The force value, when 0 or 1, overrides whatever the automatic choice gave.
					settings.silenceSuppressForce=settings.getIntParam("silencesupressforce", settings.silenceSuppressForce);
					if(settings.silenceSuppressForce==0)
						settings.silenceSuppress=0;
					else if(settings.silenceSuppressForce==1)
						settings.silenceSuppress=1;

					// Heavy load, above 2000, raises stabilityMode to at least 3.
					if( (PhoneCore.stabilityMode<3)&&(settings.getLoadValue()>2000))
							PhoneCore.stabilityMode=3;

					settings.agc=settings.getIntParam("agc", settings.agc);

					settings.denoise=settings.getIntParam("denoise", settings.denoise);
					// Defaults to the current silenceSuppress, not to its own previous value.
					settings.silenceSuppressFast=settings.getIntParam("silencesupress_fast", settings.silenceSuppress);
					settings.agc=settings.getIntParam("agc", settings.agc);

					settings.agcFast= settings.getIntParam("agc_fast", settings.agcFast);

					// Without AEC support, aec below 3 turns AEC, denoise, silence suppression and
					// AGC all off, after their keys. aec 3 or more skips this check.
					if(settings.aec<3){
						if(!settings.aecSupported()) {
							frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 0");

							settings.aec=0;
							settings.denoise=0;
							settings.silenceSuppress=0;
							settings.agc=0;
						}
					}
				    settings.codecFrameCount=settings.getIntParam("codecframecount", settings.codecFrameCount);
					settings.useLastRecvFrameCount=settings.getIntParam("uselastrecvframecount", settings.useLastRecvFrameCount);
				    settings.ptime=settings.getIntParam("ptime", settings.ptime);
					settings.incCodecFrameCount= settings.getIntParam("inccodecframecount", settings.incCodecFrameCount);
					settings.incCodecFrameCountHttp= settings.getIntParam("inccodecframecounthttp", settings.incCodecFrameCountHttp);
					settings.autoServerSelect=settings.getBoolParam("autoserverselect", settings.autoServerSelect);

					settings.hasVolume=settings.getIntParam("hasvolume", settings.hasVolume);
				    // "false" hides volume controls. "true" shows them at least at level 1. Other
				    // text leaves hasvolume.
				    String showvolume=settings.getStringParam("displayvolumecontrols", "");
				    if(showvolume.equalsIgnoreCase("false")){
					settings.hasVolume=0;
				    }
				    else if(showvolume.equalsIgnoreCase("true")) {

						if(settings.hasVolume<1)
							settings.hasVolume=1;
				    }

					//-------------
					int littss=settings.getIntParam("haschat", -2);
					int genttss=settings.getIntParam("textmessaging", -2);
					//-----
					if(genttss>=-1)
						PhoneCore.textMessaging=genttss;
					else
					{
						if(littss>=0){

							switch(littss)
							{
								case 0: //no chat
									PhoneCore.textMessaging=0;
									break;
								case 1:
									PhoneCore.textMessaging=3;
									break;
								case 2:
									PhoneCore.textMessaging=5;
									break;
									case 3:
										PhoneCore.textMessaging=6;
										break;
								case 4:
									PhoneCore.textMessaging=-1;
									break;
							}
						}
					}

					PhoneCore.displayChat=settings.getIntParam("displaychat", PhoneCore.displayChat);
					// A negative value is resolved: 1 on mobile, 0 without a GUI, when the chat UI
					// cannot load, or on Android. Otherwise it stays negative.
					if( PhoneCore.displayChat<0 ){

						if(PhoneCore.isMobile){
							PhoneCore.displayChat=1;
						}
						else if( (!PhoneCore.hasGui)||(PhoneCore.cannotLoadChatUi)||(PhoneCore.isAndroid) ){
							PhoneCore.displayChat=0;
						}
					}
				    settings.hasCall=settings.getIntParam("hascall", settings.hasCall);
				    settings.volumeIcons=settings.getIntParam("volumeicons", settings.volumeIcons);

					settings.pwdEncrypted=settings.getIntParam("pwdencrypted", settings.pwdEncrypted);

			PhoneCore.encryptionMethod= settings.getIntParam("encryptionmethod",PhoneCore.encryptionMethod);
			PhoneCore.encryptionSeries= settings.getIntParam("encryptionseries",PhoneCore.encryptionSeries);
			// Applied only for series above 1.
			if(PhoneCore.encryptionSeries>1) {
				settings.applyEncryptionSeries();
			}

					settings.aecRecBuffCount= settings.getIntParam("aecrecbuffcount",settings.aecRecBuffCount);

					settings.secondaryStatus= settings.getIntParam("secondarystatus",settings.secondaryStatus);
					settings.stats= settings.getIntParam("stats",settings.stats);
					settings.stats= settings.getIntParam("jsscripstats",settings.stats);
					settings.stats2= settings.getIntParam("stats2",settings.stats2);
					settings.rtpStat= settings.getIntParam("rtpstat",settings.rtpStat);
					settings.sipMsgNotifications= settings.getIntParam("sipmsgnotifications",settings.sipMsgNotifications);
					settings.quariviaToJsMode= settings.getIntParam("webphonetojsmode",settings.quariviaToJsMode);
					settings.keepDeviceAwakeInCall= settings.getIntParam("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);
					settings.httpSessionTimeout=settings.getLongParam("httpsessiontimeout",settings.httpSessionTimeout);
					settings.aecFilterLength= settings.getIntParam("aecfilterlength",settings.aecFilterLength);
					settings.playSideAec= settings.getIntParam("playsideaec",settings.playSideAec);
					settings.checkIfSdpReceived= settings.getIntParam("checkifsdpreceived",settings.checkIfSdpReceived);
					settings.autoCfgSave= settings.getIntParam("autocfgsave",settings.autoCfgSave);

					settings.asyncFileSave= settings.getIntParam("asyncfilesave",settings.asyncFileSave);

					// autoCfgSave 0 hides jCheckBox1.
					if(settings.autoCfgSave==0){
						frame.jCheckBox1.setVisible(false);
					}
					settings.unlockPhone= settings.getBoolParam("unlockphone",settings.unlockPhone);

					settings.multilineGui= settings.getBoolParam("multilinegui",settings.multilineGui);
					settings.handleAppletStop= settings.getBoolParam("handleappletstop",settings.handleAppletStop);

					settings.cpuAlwaysPartialLock= settings.getBoolParam("cpualwayspartiallock",settings.cpuAlwaysPartialLock);
					settings.cpuPartialLock= settings.getBoolParam("cpupartiallock",settings.cpuPartialLock);

					settings.autoMute= settings.getIntParam("automute",settings.autoMute);

					settings.disableTransferRequests= settings.getIntParam("disabletransferrequests",settings.disableTransferRequests);
					settings.strictSsrc= settings.getIntParam("strictssrc",settings.strictSsrc);
					settings.acceptSettingsFromSip= settings.getIntParam("acceptsettingsfromsip",settings.acceptSettingsFromSip);
					settings.enableAutoAccept= settings.getIntParam("enableautoaccept",settings.enableAutoAccept);

					// The older autoaccept key applies only when enableautoaccept is absent: true
					// gives 3, false gives 1.
					if((settings.getStringParam("autoaccept", "").length()>0)&&(settings.getStringParam("enableautoaccept", "").length()<1))
					{
						if(settings.getBoolParam("autoaccept", false))
							settings.enableAutoAccept=3;
						else
							settings.enableAutoAccept=1;
					}


					settings.autoAcceptDelay= settings.getIntParam("autoacceptdelay",settings.autoAcceptDelay);

					// Lower-cased with PhoneCore.locale. autoacceptheader overrides
					// autoacceptsipheader.
					settings.autoAcceptHeader=settings.getStringParam("autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(PhoneCore.locale);
					settings.autoAcceptHeader=settings.getStringParam("autoacceptheader", settings.autoAcceptHeader).toLowerCase(PhoneCore.locale);


					settings.autoIgnore=settings.getIntParam("autoignore", settings.autoIgnore);

					settings.checkNativeCall=settings.getIntParam("checknativecall", settings.checkNativeCall);
					PhoneCore.nativeCallIntegration= settings.getIntParam("nativecallintegration",PhoneCore.nativeCallIntegration);
					settings.hideAutoCalls=settings.getIntParam("hideautocalls", settings.hideAutoCalls);
						settings.hideAutoCalls=settings.getIntParam("hideautocall", settings.hideAutoCalls);


					settings.useNativeAudio=settings.getIntParam("usenativeaudio", settings.useNativeAudio);
					settings.preinitWinAudio=settings.getIntParam("preinitwinaudio", settings.preinitWinAudio);
					PhoneCore.checkVolumeSettings=settings.getIntParam("checkvolumesettings", PhoneCore.checkVolumeSettings);
					PhoneCore.separateChatDialog=settings.getIntParam("separatechatdiag", PhoneCore.separateChatDialog);
					PhoneCore.notifyChatId=settings.getIntParam("nitifychatid", PhoneCore.notifyChatId);
					 PhoneCore.notifyChatId=settings.getIntParam("notifychatid", PhoneCore.notifyChatId);

					settings.rejectOnPhoneBusy=settings.getIntParam("rejectonphonebusy", settings.rejectOnPhoneBusy);

					int rejectonbusy=3;
					// Only an explicit rejectonvoipbusy key changes rejectOnBusy here. 3 picks 0
					// when the load value is below 770, else 1. Then 0 means reject. The
					// rejectonbusy key read below overrides this.
					if(settings.getStringParam("rejectonvoipbusy", "").length()>0){
					
						rejectonbusy=settings.getIntParam("rejectonvoipbusy",3);
						if(rejectonbusy==3){
							if(settings.getLoadValue()<770)
								rejectonbusy=0;
							else
								rejectonbusy=1;
						}
						if(rejectonbusy==0)
							settings.rejectOnBusy=true;
						else
							settings.rejectOnBusy=false;
					}

					settings.callForwardOnBusy=settings.getStringParam("callforwardonbusy", settings.callForwardOnBusy).trim();
					settings.callForwardAlways=settings.getStringParam("callforwardalways", settings.callForwardAlways).trim();
					settings.callForwardOnNoAnswer=settings.getStringParam("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();

					settings.callForwardOnNoAnswerTimeout=settings.getIntParam("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);

					settings.allowTransferNotConnectedCalls=settings.getBoolParam("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
					// Overrides the rejectonvoipbusy result above.
					settings.rejectOnBusy=settings.getBoolParam("rejectonbusy", settings.rejectOnBusy);

					settings.maxSimCalls=settings.getIntParam("maxsimcalls", settings.maxSimCalls);
					settings.autoHold=settings.getIntParam("autohold", settings.autoHold);
					settings.detectDtmf=settings.getIntParam("detectdtmf", settings.detectDtmf);



					int autoan=settings.getIntParam("autoanswer_forward",-1);

					// Preset modes, all applied after the individual forward and auto-accept keys.
					// 0 is ring, 1 is auto answer, 2 is forward always, 3 is forward on no answer,
					// 4 and 5 are autoIgnore 1 and 2. Negative means no preset.
					if(autoan>=0){
						if(autoan==0)
						{
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.callForwardOnNoAnswer="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=1;
						}
						else if(autoan==1)
						{
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.callForwardOnNoAnswer="";
							settings.autoIgnore=0;
							settings.autoAnswer=true;
							settings.enableAutoAccept=3;
						}
						else if(autoan==2){

							// Forward always takes the first non-empty of on-busy, no-answer and
							// on-no-answer targets.
							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.callForwardOnBusy;
							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.noAnswerForward;
							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.callForwardOnNoAnswer;

							settings.noAnswerForward="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoan==3){

							// The no-answer target takes forward always, then on-busy, when it is
							// empty.
							if(settings.noAnswerForward.length()<1) settings.noAnswerForward=settings.callForwardAlways;
							if(settings.noAnswerForward.length()<1) settings.noAnswerForward=settings.callForwardOnBusy;

							settings.callForwardAlways="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoan==4){
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.autoIgnore=1;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoan==5){
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.autoIgnore=2;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
					}
					//--------------
					PhoneCore.xDidChange=settings.getIntParam("xdidchange", PhoneCore.xDidChange);

					// Counts down once per load and is persisted, for example 3 is saved as 2. It
					// stops at 0.
					if( PhoneCore.xDidChange>0){
						PhoneCore.xDidChange--;
						 settings.saveIntSetting("xdidchange", PhoneCore.xDidChange);
					}

					settings.recAudioBuffers=settings.getIntParam("recaudiobuffers", settings.recAudioBuffers);
					settings.recAudioMode=settings.getIntParam("recaudiomode", settings.recAudioMode);
					// polling, jsscriptpoll and notificationevents in turn, the last one set wins.
					// The result is also kept as the default.
					settings.notificationEvents=settings.getIntParam("polling", settings.notificationEvents);
					settings.notificationEvents=settings.getIntParam("jsscriptpoll", settings.notificationEvents);

					settings.notificationEvents=settings.getIntParam("notificationevents", settings.notificationEvents);
					// Snapshot of the final value after all three keys.
					settings.notificationEventsDefault=settings.notificationEvents;
					settings.jsEvents=settings.getIntParam("events", settings.jsEvents);

					settings.jsEvents=settings.getIntParam("jsscriptevents", settings.jsEvents);
					settings.jsEvents=settings.getIntParam("jsscriptevent", settings.jsEvents);
					settings.jsEvents=settings.getIntParam("javascriptevents", settings.jsEvents);

					settings.notificationsSingleton=settings.getIntParam("notificationssingleton",	settings.notificationsSingleton);
					settings.notificationEventThread=settings.getIntParam("notificationeventthread",	settings.notificationEventThread);
					settings.mainTimer=settings.getIntParam("maintimer",	settings.mainTimer);
					settings.setFinalCodec=settings.getIntParam("setfinalcodec",	settings.setFinalCodec);
					settings.autoDisableCodec=settings.getIntParam("autodisablecodec",	settings.autoDisableCodec);
					settings.sendHighLoadNotifications=settings.getIntParam("sendhighloadnotifications",	settings.sendHighLoadNotifications);
					settings.checkPermissions=settings.getIntParam("checkpermissions",	settings.checkPermissions);
					settings.answerWithAllCodec=settings.getIntParam("answerwithallcodec",	settings.answerWithAllCodec);
					settings.ignorePrevHoldState=settings.getIntParam("ignoreprevholdstate",	settings.ignorePrevHoldState);
					settings.dtmfMode=settings.getIntParam("dtmfmode",	settings.dtmfMode);
					settings.dtmfWait=settings.getIntParam("dtmfwait",	settings.dtmfWait);
					settings.dtmfDuration=settings.getIntParam("dtmfduration",	settings.dtmfDuration);

					settings.callReceiver=settings.getIntParam("callreceiver",	settings.callReceiver);
					// -2 means absent. -1 gives -1, 0 gives 1 unless callReceiver is already 0,
					// and 1 gives 2. Other values leave callreceiver as read.
					switch(settings.getIntParam("backgroundcalls",-2)){
						case -1:
							settings.callReceiver=-1;
							break;
						case 0:
							if(settings.callReceiver!=0)
								settings.callReceiver=1;
						break;
						case 1:
							settings.callReceiver=2;
						break;
					}

					settings.pushType=settings.getIntParam("pushtype",	settings.pushType);
				    settings.infoContentType=settings.getStringParam("infocontenttype", settings.infoContentType);
					
					settings.infoContentType=settings.getStringParam("contenttype", settings.infoContentType);
					settings.infoContentType=settings.getStringParam("customcontenttype", settings.infoContentType);

					settings.sendEarlyDtmf=settings.getIntParam("sendearlydtmf",	settings.sendEarlyDtmf);
					settings.pcmaEncMode=settings.getIntParam("pcmaencmode",	settings.pcmaEncMode);

					settings.mediaTimeout=settings.getLongParam("mediatimeout",	settings.mediaTimeout);
					// Without a media timeout the notify value defaults to 0 rather than keeping
					// its previous value.
					if( settings.mediaTimeout<1 ){
						settings.mediaTimeoutNotify=settings.getIntParam("mediatimeoutnotify",	0);
					}
					else {
						settings.mediaTimeoutNotify= settings.getLongParam("mediatimeoutnotify",	settings.mediaTimeoutNotify);
					}
					settings.maxSipMessageSize=settings.getIntParam("maxsipmessagesize",	settings.maxSipMessageSize);
					settings.maxMaxSipMessageSize=settings.getIntParam("maxmaxsipmessagesize",	settings.maxMaxSipMessageSize);

					PhoneCore.normalizeNumber=settings.getIntParam("normalizenumber",	PhoneCore.normalizeNumber);
					settings.canCloseAudioLine=settings.getIntParam("cancloseaudioline",	settings.canCloseAudioLine);

					settings.noStopRing=settings.getIntParam("nostopring",	settings.noStopRing);

					settings.stopRingBeforePlay=settings.getIntParam("stopringbeforeplay",	settings.stopRingBeforePlay);
					settings.singleAudioStream=settings.getIntParam("singleaudiostream",	settings.singleAudioStream);
					settings.forceSingleAudioStream=settings.getIntParam("forcesingleautiostream",	settings.forceSingleAudioStream);
					settings.strictAudioCheck=settings.getIntParam("strictaudiocheck",	settings.strictAudioCheck);
					settings.jsAsyncSend=settings.getIntParam("jsasyncsend",	settings.jsAsyncSend);
					settings.separateAudioPlayerForEp=settings.getIntParam("separateaudioplayerforep",	settings.separateAudioPlayerForEp);


					settings.dnsLookup=settings.getIntParam("dnslookup",	settings.dnsLookup);
					settings.saveDnsResults=settings.getIntParam("savednsresults",	settings.saveDnsResults);

					settings.waitForClose=settings.getIntParam("waitforclose",	settings.waitForClose);
					PhoneCore.destroyMode=settings.getIntParam("destroymode",	PhoneCore.destroyMode);
					PhoneCore.shutdownHook=settings.getIntParam("shudownhook",	PhoneCore.shutdownHook);

					settings.tlsPolicy=settings.getIntParam("tlspolicy",	settings.tlsPolicy);
					settings.tlsClientCertType=settings.getStringParam("tlsclientcerttype",	settings.tlsClientCertType);
					settings.tlsClientCertFile=settings.getStringParam("tlsclientcertfile",	settings.tlsClientCertFile);
					settings.tlsClientCertPass=settings.getStringParam("tlsclientcertpass",	settings.tlsClientCertPass);
					settings.tlsContext=settings.getStringParam("tlscontext",	settings.tlsContext);

					settings.sipDomain=settings.getStringParam("sipdomain",	settings.sipDomain);
					PhoneCore.ssidVal=settings.getStringParam("ssidval", PhoneCore.ssidVal);
					settings.increasePriority=settings.getBoolParam("increasepriority",settings.increasePriority);
					// The same key is read twice: as a number into offlineChat and as text into
					// offlineChatText.
					PhoneCore.offlineChat=settings.getIntParam("offlinechat", PhoneCore.offlineChat);
					PhoneCore.offlineChatText=settings.getStringParam("offlinechat", PhoneCore.offlineChatText).trim();
					PhoneCore.chatAcceptAsOk=settings.getIntParam("chatacceptasok", PhoneCore.chatAcceptAsOk);
					PhoneCore.base64Chat=settings.getIntParam("base64chat", PhoneCore.base64Chat);
					
					settings.useNativeAudioTurnedOffAt=settings.getIntParam("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);
					settings.sendEarlyAck=settings.getIntParam("sendearlyack", settings.sendEarlyAck);


                    // "true" gives 5 and "false" gives 2. A number above 0 is shifted by 3 (1
                    // gives 4, 2 gives 5), 0 stays 0, and negative or missing leaves the current
                    // value. Only on this path can earlymedia override.
                    String earlymedia=settings.getStringParam("sendearlymedia", "");
				 	if(earlymedia.equals("true")) 
						settings.earlyMedia=5;
					else if(earlymedia.equals("false"))
						settings.earlyMedia=2;
					else {

						int isearlymedia = settings.getIntParam("sendearlymedia", -1);
						if(isearlymedia>=0){

							if(isearlymedia>0) {
								isearlymedia+=3;
							}
							settings.earlyMedia= isearlymedia;
						}
						
						settings.earlyMedia=settings.getIntParam("earlymedia",settings.earlyMedia);

					}


    	}catch(Throwable e){

			// Reaching this catch means every read after the failing one kept its previous value.
			// initErrorState 3 records that partial load.
			settings.initErrorState=3;
			settings.logError(3,"init 0",e);
		}
	}

}
