package quarivia;

public class QuariViaController
{
	QuariVia frame = null;
	StackCore settings = null;

	/**
	 * Copies the stored settings onto the frame in three separate try blocks, so a failure in one
	 * block does not stop the next. The second and third blocks swallow every Throwable without
	 * logging.
	 */
	private void applyConfiguration()
	{
		int whichpart = 0;
		try
		{
			whichpart = 1;
			if (frame == null)
			{
				whichpart = 2;
				settings.logEvent(1, "ERROR, wp is null on init");
				return;
			}
			whichpart = 3;
			frame.InitJSObj();
			whichpart = 4;
			frame.LoadVolumeSettings(true);
			frame.LoadVolumeSettings(false);
		}
		catch (Throwable e)
		{
			// whichpart holds the last step reached, so the log shows where it threw: 1 means
			// before the null check, 3 means InitJSObj, 4 means volume loading.
			settings.logError(3, "init 43434 (" + StackCore.toText(whichpart) + ")", e);
		}
		try
		{
			// A non-empty "call" setting always takes precedence over "autocall". callMode picks
			// the second argument: true above 1, false at 1, and the current auto_call at 0.
			if (settings.callMode > 0)
			{
				if (settings.callMode > 1)
				{
					if (settings.getSetting("call", "").length() > 0)
						frame.auto_call = settings.getIntSetting("call", true);
					else
						frame.auto_call = settings.getIntSetting("autocall", true);
				}
				else if (settings.getSetting("call", "").length() > 0)
					frame.auto_call = settings.getIntSetting("call", false);
				else
					frame.auto_call = settings.getIntSetting("autocall", false);
			}
			else if (settings.getSetting("call", "").length() > 0)
				frame.auto_call = settings.getIntSetting("call", frame.auto_call);
			else
				frame.auto_call = settings.getIntSetting("autocall", frame.auto_call);
		}
		catch (Throwable e)
		{
		}
		try
		{
			// A server is appended only if the list is non-empty, lacks it and contains the
			// "uppersrv" marker. It is added lowercased and comma-wrapped, e.g. "a,uppersrv" plus
			// "X" gives "a,uppersrv,,x,".
			if (settings.upperServer.length() > 0 && StackCore.serverList.length() > 0 && StackCore.serverList.indexOf(settings.upperServer) < 0 && StackCore.serverList.indexOf("uppersrv") >= 0)
				StackCore.serverList = StackCore.serverList + "," + settings.upperServer.toLowerCase(StackCore.locale) + ",";
			if (StackCore.altServer.length() > 0 && StackCore.serverList.length() > 0 && StackCore.serverList.indexOf(StackCore.altServer) < 0 && StackCore.serverList.indexOf("uppersrv") >= 0)
				StackCore.serverList = StackCore.serverList + "," + StackCore.altServer.toLowerCase(StackCore.locale) + ",";
			String userServer = settings.getSetting("serveraddress_user", "").trim();
			String origServer = settings.getSetting("serveraddress_orig", StackCore.defaultServer).trim();
			// Fallback order is serveraddress_orig, then serveraddress, then the user-entered
			// address.
			if (origServer.trim().length() < 1)
			{
				origServer = settings.getSetting("serveraddress", StackCore.defaultServer).trim();
				if (origServer.trim().length() < 1)
					origServer = userServer;
			}
			String server = settings.getSetting("s63g45", origServer).trim();
			if (server.length() > 0 && server.equalsIgnoreCase("mizu"))
				server = "voip." + settings.voipDomain;
			frame.wrongserveraddress = false;
			// Known placeholder values count as unconfigured, so the server is cleared rather than
			// used.
			if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0 || server.equalsIgnoreCase("yoursipdomain.com") || server.equalsIgnoreCase("SERVER_ADDRESS") || server.equalsIgnoreCase("VOIPSERVER") || server.equalsIgnoreCase("SIPSERVER"))
			{
				frame.wrongserveraddress = true;
				server = "";
				settings.logEvent(1, "ERROR, the serveraddress is not configured");
				frame.SetStatusText("Serveraddress is not configured");
			}
			// the server key comes from the first address given without domain or port
			int serverSource = 0;
			if (userServer.length() > 0 && userServer.indexOf(".") < 0 && userServer.indexOf(":") < 0)
			{
				serverSource = 1;
				settings.serverKey = settings.normalizeKey(userServer);
			}
			else if (server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0)
			{
				serverSource = 2;
				settings.serverKey = settings.normalizeKey(server);
			}
			else if (settings.upperServer.length() > 0 && settings.upperServer.indexOf(".") < 0 && settings.upperServer.indexOf(":") < 0 && StackCore.serverLevel > 0)
			{
				serverSource = 3;
				settings.serverKey = settings.normalizeKey(settings.upperServer);
			}
			else if (StackCore.altServer.length() > 0 && StackCore.altServer.indexOf(".") < 0 && StackCore.altServer.indexOf(":") < 0 && StackCore.serverLevel > 0)
			{
				serverSource = 4;
				settings.serverKey = settings.normalizeKey(StackCore.altServer);
			}
			else if (settings.getRawSetting("serveraddress").length() > 0 && settings.getRawSetting("serveraddress").indexOf(".") < 0 && settings.getRawSetting("serveraddress").indexOf(":") < 0)
			{
				serverSource = 5;
				settings.serverKey = settings.normalizeKey(settings.getRawSetting("serveraddress"));
			}
			else if (settings.getRawSetting("upperserver").length() > 0 && settings.getRawSetting("upperserver").indexOf(".") < 0 && settings.getRawSetting("upperserver").indexOf(":") < 0 && StackCore.serverLevel > 0)
			{
				serverSource = 6;
				settings.serverKey = settings.normalizeKey(settings.getRawSetting("upperserver"));
			}
			else if (settings.getRawSetting("upperserverdomain").length() > 0 && settings.getRawSetting("upperserverdomain").indexOf(".") < 0 && settings.getRawSetting("upperserverdomain").indexOf(":") < 0 && StackCore.serverLevel > 0)
			{
				serverSource = 7;
				settings.serverKey = settings.normalizeKey(settings.getRawSetting("upperserverdomain"));
			}
			else if (userServer.length() > 0)
				settings.serverKey = settings.normalizeKey(userServer);
			else if (server.length() > 0)
				settings.serverKey = settings.normalizeKey(server);
			else if (settings.upperServer.length() > 0)
				settings.serverKey = settings.normalizeKey(settings.upperServer);
			else if (StackCore.altServer.length() > 0)
				settings.serverKey = settings.normalizeKey(StackCore.altServer);
			// Precedence is the user address when the server is unset, then forcedServer unless
			// forceFlag is set and a server exists, then defaultServer.
			if (!settings.isSet(server) && settings.isSet(userServer))
				server = userServer;
			if (StackCore.forcedServer.length() > 0 && (!settings.forceFlag || server.length() < 1))
				server = StackCore.forcedServer;
			if (!settings.isSet(server) && settings.isSet(StackCore.defaultServer))
				server = StackCore.defaultServer;
			if (settings.upperList.length() > 0 && StackCore.serverLevel > 0)
			{
				if (!settings.isSet(settings.upperServer) && settings.isSet(StackCore.altServer))
				{
					settings.upperServer = StackCore.altServer;
					settings.logEvent(5, "EVENT, upper server set1 to " + settings.upperServer);
				}
				else if (!settings.isSet(settings.upperServer) && settings.isSet(StackCore.thirdServer) && StackCore.serverLevel > 1)
				{
					settings.upperServer = StackCore.thirdServer;
					settings.logEvent(5, "EVENT, upper server set2 to " + settings.upperServer);
				}
			}
			String proxy = settings.getSetting("proxyaddress", StackCore.defaultProxy).trim();
			// A bare server name with a proxy containing a dot or colon after its first character
			// sets the source to -1. Provisioning then runs only when provisionLevel is 2 or more.
			if (serverSource > 0 && server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0 && proxy.length() > 0 && (proxy.indexOf(".") > 0 || proxy.indexOf(":") > 0))
				serverSource = -1;
			// Setting provisionState to 3 or more provisions with (true, false, 1); 1 or 2 uses
			// (false, true, 2). 4 means neither server nor proxy is set.
			settings.provisionState = 0;
			if (StackCore.provisionLevel > 0 && (serverSource > 0 || StackCore.provisionLevel >= 2))
			{
				settings.provisionState = 1;
				if (!StackCore.provisionDisabled && settings.provisionMode != 1)
				{
					if (!settings.isSet(server) && !settings.isSet(proxy))
						settings.provisionState = 4;
					else if (StackCore.provisionLevel >= 3)
						settings.provisionState = 3;
					else if (settings.upperList.length() > 0 && StackCore.serverLevel > 1 && !settings.isSet(settings.upperServer))
						settings.provisionState = 3;
					else if (settings.serverKey.length() > 0)
					{
						settings.lastOpcode = settings.getRawSetting("lastopcode");
						// A serverKey differing from the stored last opcode forces provisioning.
						if (settings.lastOpcode.length() > 0 && !settings.serverKey.equals(settings.lastOpcode))
							settings.provisionState = 3;
					}
				}
				else
					settings.provisionState = 0;
				// With an upper list, a forced state 3 drops to 2 and takes the lighter path, but
				// 4 is kept.
				if (settings.provisionState == 3 && settings.upperList.length() > 0)
					settings.provisionState = 2;
				settings.logEvent(5, "EVENT, autoprovisioning check " + StackCore.toText(StackCore.provisionLevel) + " " + StackCore.toText(settings.provisionState) + " " + StackCore.toText(serverSource) + " " + server + " " + settings.upperServer);
				if (settings.provisionState >= 3)
				{
					settings.provisionDevice(settings.serverKey, true, false, 1);
					if (settings.provisionResult.length() > 0)
					{
						// On success the provisioned address replaces the server and the state is
						// capped at 1.
						if (settings.provisionState > 1)
							settings.provisionState = 1;
						server = settings.provisionResult;
						settings.logEvent(5, "EVENT, upperserver after autoprovisioning a is: " + server);
					}
					else
					{
						settings.logEvent(1, "ERROR, autoprovisioning failed");
						frame.SetStatusText("Autoprovisioning failed");
						settings.logEvent(5, "EVENT, upperserver after autoprovisioning b is: " + server);
					}
				}
				else if (settings.provisionState >= 1)
				{
					settings.provisionDevice(settings.serverKey, false, true, 2);
					if (settings.provisionResult.length() > 0)
					{
						if (settings.provisionState > 1)
							settings.provisionState = 1;
						server = settings.provisionResult;
						settings.logEvent(5, "EVENT, upperserver after autoprovisioning c is: " + server);
					}
					else
						settings.logEvent(5, "EVENT, upperserver after autoprovisioning d is: " + server);
				}
			}
			// Checked again because the user, forced, default or provisioned address may still be
			// a placeholder.
			if (server.length() < 1)
				frame.wrongserveraddress = true;
			else if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0)
			{
				frame.wrongserveraddress = true;
				server = "";
				settings.logEvent(1, "ERROR, the serveraddress is not configured correctly");
				frame.SetStatusText("Serveraddress is not configured correctly");
			}
			// An empty voipDomain matches every server, since indexOf("") returns 0.
			if (server.indexOf(settings.voipDomain) >= 0)
			{
				// Route mode becomes 7 unless it is already below 3, and minValue is raised to at
				// least 40. If a later server is outside the domain, mode 7 is reverted to
				// trtDefault when that is 0 or more.
				if (StackCore.routeMode < 3)
					StackCore.routeMode = 7;
				StackCore.trtFlag = 2;
				if (StackCore.minValue < 40)
					StackCore.minValue = 40;
				if (settings.logLevel >= 5)
					settings.logEvent(5, "EVENT,set iswsptrt1 to " + StackCore.toText(StackCore.routeMode));
			}
			else if (StackCore.routeMode == 7 && StackCore.trtDefault >= 0)
			{
				StackCore.routeMode = StackCore.trtDefault;
				if (settings.logLevel >= 5)
					settings.logEvent(5, "EVENT,set iswsptrt2 to " + StackCore.toText(StackCore.routeMode));
			}
			StackCore.gatewayDomain = settings.getSetting("gateway", StackCore.gatewayDomain).trim();
			// The later key wins when both are present.
			StackCore.gatewayDomain = settings.getSetting("trough_serverdomainandport", StackCore.gatewayDomain).trim();
			StackCore.gatewayAddr = settings.getSetting("gatewayaddr", StackCore.gatewayAddr).trim();
			StackCore.gatewayAddr = settings.getSetting("trough_serveraddr", StackCore.gatewayAddr).trim();
			StackCore.defaultProxy = settings.getSetting("proxyaddress", StackCore.defaultProxy).trim();
			frame.cfgproxyaddress = settings.getSetting("proxyaddress", "").trim();
			if (frame.cfgproxyaddress.length() < 1)
				frame.cfgproxyaddress = settings.getSetting("sipproxy", "").trim();
			if (frame.cfgproxyaddress.length() < 1)
				frame.cfgproxyaddress = StackCore.defaultProxy;
			// The default callee only fills an empty field.
			if (StackCore.calltoDefault.length() > 0 && frame.GetFieldCallto().length() < 1)
				frame.SetFieldCallto(StackCore.calltoDefault, true);
			// With a forced server, the configured proxy is applied only if it equals the default
			// proxy.
			if (frame.cfgproxyaddress.length() > 0 && (StackCore.forcedServer.length() < 1 || frame.cfgproxyaddress.equalsIgnoreCase(StackCore.defaultProxy)))
			{
				frame.usr_proxydomainandport = frame.cfgproxyaddress;
				frame.origproxyaddress = frame.usr_proxydomainandport;
			}
			// For transport 2, port 5061 is appended where none is given. The server gets it only
			// when no proxy is configured.
			if (settings.transport == 2)
			{
				if (frame.cfgproxyaddress.length() > 0 && !settings.hasPort(frame.cfgproxyaddress))
					frame.cfgproxyaddress = settings.addPort(frame.cfgproxyaddress, 5061);
				if (frame.usr_proxydomainandport.length() > 0 && !settings.hasPort(frame.usr_proxydomainandport))
					frame.usr_proxydomainandport = settings.addPort(frame.usr_proxydomainandport, 5061);
				if (server.length() > 0 && !settings.hasPort(server) && frame.cfgproxyaddress.length() < 1)
					server = settings.addPort(server, 5061);
			}
			if (server.length() > 0)
				frame.SetFieldServer(server, true, 2);
			// This field value becomes the fallback default for callerid and username below.
			if (settings.fixedUsername.length() > 0)
				frame.SetFieldUsername(settings.fixedUsername);
			String _username = settings.trimUser(settings.getSetting("username", ""));
			String _sipusername = settings.trimUser(settings.getSetting("sipusername", ""));
			String _oldusername = settings.getSetting("oldusername", "");
			String _oldsipusername = settings.getSetting("oldsipusername", "");
			// Both names are set and differ, while the cached old names match each other.
			// Whichever current name equals the cached one is cleared with its cache entry,
			// checking sipusername first.
			if (_username.length() > 0 && _sipusername.length() > 0 && !_username.equals(_sipusername) && _oldusername.length() > 0 && _oldsipusername.length() > 0 && _oldusername.equals(_oldsipusername))
			{
				if (_oldusername.equals(_sipusername))
				{
					frame.PutToDebugLog(5, "EVENT,clear old cached sipusername " + _sipusername);
					settings.removeSetting("sipusername", "");
					settings.removeSetting("oldsipusername", "");
				}
				else if (_oldusername.equals(_username))
				{
					frame.PutToDebugLog(5, "EVENT,clear old cached username " + _username);
					settings.removeSetting("username", "");
					settings.removeSetting("oldusername", "");
				}
			}
			String _callerid = frame.GetFieldUsername();
			_callerid = settings.trimUser(settings.getSetting("callerid", _callerid));
			String _username2 = settings.trimUser(settings.getSetting("username", _callerid));
			String _usera = settings.getSetting("t47r41", _username2).trim();
			// The sample pair USERNAME/PASSWORD with no password set counts as no username.
			if (_usera.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_usera = "";
			frame.SetFieldUsername(_usera);
			frame.GetFieldAuthusername();
			_sipusername = frame.GetFieldAuthusername();
			_sipusername = settings.trimUser(settings.getSetting("sipusername", _sipusername));
			_sipusername = settings.trimUser(settings.getSetting("authusername", _sipusername));
			if (_sipusername.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_sipusername = _usera;
			if (_sipusername.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_sipusername = "";
			// If callerid differs from the username, the username becomes the auth name and
			// callerid is shown as the username. For example, username 1001 and callerid 5551234
			// give auth 1001 and username 5551234.
			if ((_sipusername.equals(_usera) || _sipusername.length() < 1) && settings.getSetting("callerid", _usera).length() > 0)
			{
				String _tmp = settings.trimUser(settings.getSetting("callerid", _usera));
				if (!_tmp.equals(_usera))
				{
					_sipusername = _usera;
					_usera = _tmp;
					frame.SetFieldUsername(_usera);
				}
			}
			frame.SetFieldAuthusername(_sipusername);
			settings.authMode = -1;
			frame.PutToDebugLog(5, "EVENT,sipusername (auth) is " + _sipusername);
			frame.PutToDebugLog(5, "EVENT,username (callerid) is " + _usera);
			frame.PutToDebugLog(5, "EVENT,callto is " + StackCore.calltoDefault + " " + frame.GetFieldCallto());
			frame.SetFieldDisplayname(settings.getSetting("displayname", frame.GetFieldDisplayname()));
		}
		catch (Throwable e) {}
	}
}
