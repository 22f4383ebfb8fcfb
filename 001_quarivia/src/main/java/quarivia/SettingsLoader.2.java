package quarivia;

/*
 * Startup routine that reads the saved settings and applies the log, locale, network and
 * provisioning options, then runs the frame's init.
 */
public class SettingsLoader
{

    /**
     * Both must be assigned before loadSettings2 runs. The first reads are outside any try, so a
     * null here ends the method.
     */
    MainFrame frame = null;
    PhoneCore settings = null;

    /**
     * Reads log, platform and API port, locale, server, IP stack, provisioning and ED-137 settings
     * in that order, then runs the frame's jbInit last. Later steps read flags set by earlier
     * ones, such as isService and logLevel.
     */
    private void loadSettings2()
    {


        /**
         * ************************************************************************
         *
         * LOG* fields from file
         ************************************************************************
         */
        PhoneCore.passPhrase = settings.getString("passPhrase", PhoneCore.passPhrase);
        // The user directory and local profile are replaced only when the resolved path is
        // non-empty; both get the same value.
        String strlocalprofile = settings.normalizePath(settings.resolvePath(settings.getString("userdirectory", settings.userDirectory)));
        if (strlocalprofile.length() > 0)
        {
            settings.userDirectory = strlocalprofile;
            settings.localProfile = strlocalprofile;
        }
        settings.shortUserDirectory = settings.normalizePath(settings.resolvePath(settings.getString("shortuserdirectory", settings.shortUserDirectory)));
        settings.storageDir = settings.normalizePath(settings.resolvePath(settings.getString("storagedir", settings.storageDir)));
        // Directories are created only for non-empty paths. An empty storagedir or logpath creates
        // nothing.
        if (settings.storageDir.length() > 0)
        {
            settings.createDirectory(settings.storageDir);
        }
        settings.logPath = settings.normalizePath(settings.resolvePath(settings.getString("logpath", settings.logPath)));
        if (settings.logPath.length() > 0)
        {
            settings.createDirectory(settings.logPath);
        }

        // A throw anywhere in this block skips the rest of the log, platform and port steps. It is
        // logged with code 1 and loading goes on with the locale.
        try
        {
            // Both keys feed logView; logview is read second, so it wins when both are present.
            PhoneCore.logView = settings.getInt("canopenlogview", PhoneCore.logView);
            PhoneCore.logView = settings.getInt("logview", PhoneCore.logView);
            PhoneCore.maxLogLevel = settings.getInt("maxloglevel", PhoneCore.maxLogLevel);
            PhoneCore.minLogLevel = settings.getInt("minloglevel", PhoneCore.minLogLevel);
            settings.logLevel = settings.getInt("loglevel", settings.logLevel);
            PhoneCore.useLoggerThread = settings.getInt("useloggerthread", PhoneCore.useLoggerThread);
            settings.logPolling = settings.getInt("logpolling", settings.logPolling);
            // Applied here so the lines logged below use the new levels; applied again after
            // provisioning.
            settings.applyLogSettings();
            PhoneCore.extClockDiff = settings.getLong("extclockdiff", PhoneCore.extClockDiff);

            PhoneCore.fromExe = settings.getBool("fromexe", PhoneCore.fromExe);

            // Lowercased and trimmed. An empty value leaves every platform flag as it was. An
            // unknown non-empty name sets PhoneCore.platform but changes neither isWeb nor
            // isDesktop.
            String defaultplatform = settings.getString("platform", "").toLowerCase(PhoneCore.defaultLocale).trim();
            if (defaultplatform.length() > 0)
            {
                settings.onPlatformSet();
                PhoneCore.platform = defaultplatform;

                if (defaultplatform.equals("web"))
                {
                    PhoneCore.isWeb = true;
                    PhoneCore.isDesktop = false;
                }
                else
                {
                    if (defaultplatform.equals("desktop") || defaultplatform.equals("windesktop") || defaultplatform.equals("winservice") || defaultplatform.equals("winsdk")
                            || defaultplatform.equals("linmacservice") || defaultplatform.equals("macservice") || defaultplatform.equals("linservice") || defaultplatform.equals("linwinservice"))
                    {
                        PhoneCore.isWeb = false;
                        PhoneCore.isDesktop = true;
                    }
                }
                if (defaultplatform.equals("winservice"))
                {
                    PhoneCore.isService = true;
                }
                if (defaultplatform.equals("linmacservice") || defaultplatform.equals("macservice") || defaultplatform.equals("linservice") || defaultplatform.equals("linwinservice"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isUnixService = true;
                } else
                    if (defaultplatform.equals("winsdk"))
                    {
                        PhoneCore.isService = true;
                        PhoneCore.isSdk = true;
                    }
            }

            // Order matters here: a Unix service name already set isUnixService above, so it takes
            // this branch before webPortMode is checked. winservice and winsdk only set isService
            // or isSdk and fall to later branches.
            if (PhoneCore.isUnixService)
            {
                PhoneCore.isService = true;
                settings.setServiceApiPorts();
                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneCore.intToString(settings.apiConnectPort));
            }
            else
                if (PhoneCore.webPortMode)
                {
                    // In every fixed set the connect port is one below the primary port:
                    // 19422/19421, 18622/18621, 18522/18521, 18422/18421.
                    settings.apiPort = 0;
                    settings.apiSecondaryPort = 19422;
                    settings.apiConnectPort = 19421;

                    if (defaultplatform.equals("linmacservice") || defaultplatform.equals("macservice") || defaultplatform.equals("linservice") || defaultplatform.equals("winlinservice") || defaultplatform.equals("linwinservice"))
                    {
                        PhoneCore.isService = true;
                        PhoneCore.isUnixService = true;

                        settings.setServiceApiPorts();
                        frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneCore.intToString(settings.apiConnectPort));
                    }
                    else
                    {
                        frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneCore.intToString(settings.apiConnectPort));
                    }
                }
                else
                    if (PhoneCore.isSdk)
                    {
                        settings.apiPort = 18622;
                        settings.apiSecondaryPort = 18622;
                        settings.apiConnectPort = 18621;
                        frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneCore.intToString(settings.apiConnectPort));
                        // The SDK port set also turns off autoApiConfig.
                        settings.autoApiConfig = 0;
                    }
                    else
                        if (PhoneCore.isService)
                        {
                            settings.apiPort = 18522;
                            settings.apiSecondaryPort = 18522;
                            settings.apiConnectPort = 18521;
                            if (defaultplatform.equals("linmacservice") || defaultplatform.equals("macservice") || defaultplatform.equals("linservice") || defaultplatform.equals("winlinservice") || defaultplatform.equals("linwinservice"))
                            {
                                PhoneCore.isUnixService = true;
                                settings.setServiceApiPorts();
                                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneCore.intToString(settings.apiConnectPort));
                            }
                            else
                            {
                                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneCore.intToString(settings.apiConnectPort));
                            }
                        }
                        else
                            if (PhoneCore.isDesktop && ((settings.apiPort == 19422) || (settings.apiSecondaryPort == 0) || (settings.apiSecondaryPort == 19422)))
                            {
                                settings.apiPort = 18422;
                                settings.apiSecondaryPort = 18422;
                                settings.apiConnectPort = 18421;
                                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneCore.intToString(settings.apiConnectPort));
                            }
                            else
                            {
                                if (PhoneCore.isWeb)
                                {
                                    if (settings.apiPort == 18422)
                                    {
                                        settings.apiPort = 19422;
                                        settings.apiSecondaryPort = 0;
                                        settings.apiConnectPort = 19421;
                                        frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to p "
                                                + PhoneCore.intToString(settings.apiConnectPort));
                                    }
                                }
                            }

            settings.encV2ProxyMode = settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
            settings.encV2TMode = settings.getInt("encv2_tmode", settings.encV2TMode);

            // Above 9 turns on JSSE and HttpURLConnection debug output; above 7 turns on verbose
            // logging. Level 10 gets both.
            if (settings.logLevel > 9)
            {
                PhoneCore.setSystemProperty("javax.net.debug", "all");
                PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");

            }

            if (settings.logLevel > 7)
            {
                PhoneCore.verboseLog = true;
            }

            // Sets the default for file logging by level: below 2 off, above 4 on, 2 to 4
            // unchanged. canlogtofile is read afterwards, so an explicit file value always wins.
            if (settings.logLevel < 2)
            {
                if (settings.canLogToFile > 0)
                {
                    // default off for loglevel < 2
                    settings.canLogToFile = 0;
                }
            }
            else
            {
                if (settings.logLevel > 4)
                {

                    if (settings.canLogToFile < 1)
                    {
                        // default on for loglevel > 4
                        settings.canLogToFile = 1;
                    }
                }
            }

            // A missing or empty generatedhkeys value gives 0.
            frame.generatedhkeys = PhoneCore.strToInt(settings.getString("generatedhkeys", ""), 0);

            settings.canLogToFile = settings.getInt("canlogtofile", settings.canLogToFile);

            // logView above 2 always creates the log frame; logView 2 creates it only on an
            // interactive desktop with logLevel and currentLogLevel above 2. Otherwise the button
            // alone is decided below. With logView 2 and no match, the button is shown but no
            // frame is made; a negative logView always hides it.
            if ((PhoneCore.logView > 1) && ((PhoneCore.logView > 2) || ((settings.logLevel > 2) && (settings.currentLogLevel > 2) && !PhoneCore.isEmbedded && !PhoneCore.isWeb && !PhoneCore.isSdk && !PhoneCore.isHeadless && !PhoneCore.isService)))
            {
                frame.jButton16.setVisible(true);

                frame.logframe = new LogFrame(settings);
                frame.logframe.setTitle(settings.translate("Logs"));
                frame.logframe.setSize(640, 480);
                settings.setLogFrame(frame.logframe);
            }
            else
            {
                if ((PhoneCore.logView < 0) || ((PhoneCore.logView <= 1) && !((settings.logLevel > 2) && (settings.currentLogLevel > 2) && !PhoneCore.isEmbedded && !PhoneCore.isWeb && !PhoneCore.isSdk && !PhoneCore.isHeadless && !PhoneCore.isService)))
                {
                    frame.jButton16.setVisible(false);
                }
                else
                {
                    frame.jButton16.setVisible(true);
                }
            }

            frame.LogEnvironment();

        }
        catch (Throwable ea)
        {
            settings.logException(1, "phone.wp.logframe", ea);
        }


        /**
         * ************************************************************************
         *
         * LANGUAGE & LOCALE fields from file
         ************************************************************************
         */
        try
        {
            settings.setLocale(settings.getString("locale", ""));
            settings.setLanguage(settings.getString("language", ""));
            // languageId becomes -1 only when neither locale nor language yielded an id or a code.
            if ((PhoneCore.languageId < 1) && (PhoneCore.languageCode.length() < 1))
            {
                PhoneCore.languageId = -1;
            }
        }
        catch (Throwable ea)
        {
            settings.logException(2, "phone.lang", ea);
        }

        try
        {
            // Only a warning. The empty catch means this check can never stop loading.
            if (frame.mainthread != null)
            {
                frame.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }
        }
        catch (Throwable ea)
        {
        }

        /**
         * ************************************************************************
         *
         * cfg fields from file
         ************************************************************************
         */
        settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

        frame.PutToDebugLog(3, "EVENT," + PhoneCore.appName + " init (from  "
                + PhoneCore.intToString(frame.sipstackstartfrom) + " loglevel is " + PhoneCore.intToString(settings.logLevel) + ")");
        String serveraddr = "";
        // The first non-empty of serveraddress_orig (default PhoneCore.defaultServerAddress),
        // serveraddress_user and serveraddress wins. If all are empty, the server field is not
        // touched.
        serveraddr = settings.getString("serveraddress_orig", PhoneCore.defaultServerAddress);
        if (serveraddr.length() < 1)
        {
            serveraddr = settings.getString("serveraddress_user", "");
        }
        if (serveraddr.length() < 1)
        {
            serveraddr = settings.getString("serveraddress", "");
        }
        if (serveraddr.length() > 0)
        {
            frame.SetFieldServer(serveraddr, true, 1);
            settings.serverAddressChanged();
        }

        // upperserver is read after upperserveraddress, so it wins. Below, an empty address falls
        // back to the domain, then the IP, and an empty domain is then filled from the address.
        settings.upperServerAddress = settings.getString("upperserveraddress", settings.upperServerAddress).toLowerCase(PhoneCore.defaultLocale).trim();
        settings.upperServerAddress = settings.getString("upperserver", settings.upperServerAddress).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerDomain = settings.getString("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerIp = settings.getString("upperserverip", PhoneCore.upperServerIp).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperProxy = settings.getString("upperproxy", PhoneCore.upperProxy).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerTransport = settings.getInt("upperservertransport", PhoneCore.upperServerTransport);

        if ((settings.upperServerAddress.length() < 1) && (PhoneCore.upperServerDomain.length() > 0))
        {
            settings.upperServerAddress = PhoneCore.upperServerDomain;
        }
        if ((settings.upperServerAddress.length() < 1) && (PhoneCore.upperServerIp.length() > 0))
        {
            settings.upperServerAddress = PhoneCore.upperServerIp;
        }
        if ((PhoneCore.upperServerDomain.length() < 1) && (settings.upperServerAddress.length() > 0))
        {
            PhoneCore.upperServerDomain = settings.upperServerAddress;
        }
        if (settings.currentLogLevel >= 5)
        {
            settings.putToLog(5, "EVENT, upper server set0 to " + settings.upperServerAddress + " / " + PhoneCore.upperServerDomain + " / " + PhoneCore.upperProxy);
        }

        // fawlocalip is read first, then favlocalip overrides it when present.
        settings.favLocalIp = settings.getString("fawlocalip", settings.favLocalIp).trim();
        settings.favLocalIp = settings.getString("favlocalip", settings.favLocalIp).trim();
        settings.localSdpIp = settings.getString("localsdpip", settings.localSdpIp);
        settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);

        settings.localIp = settings.getString("localip", settings.localIp).trim();
        settings.setLocalIp(settings.localIp);

        settings.bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
        settings.bindIp = settings.getString("bindip", settings.bindIp);

        settings.handleSipAlg = settings.getInt("handlesipalg", settings.handleSipAlg);

        /**
         * ************************************************************************
         *
         * further config fields from java system environment
         ************************************************************************
         */

        if (PhoneCore.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
        {
            settings.ipv6Enabled = false;
            settings.ipv4Enabled = true;
        }

        if (PhoneCore.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
        {
            settings.ipv6Enabled = true;
            settings.preferIpv = 2;
        }

        settings.inet = settings.getInt("inet", settings.inet);
        settings.ipv6Enabled = settings.getBool("enableipv6", settings.ipv6Enabled);
        settings.ipv6Enabled = settings.getBool("hasipv6", settings.ipv6Enabled);
        settings.ipv4Enabled = settings.getBool("hasipv4", settings.ipv4Enabled);
        settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);
        settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
        settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);

        // Detection results are cleared on every init, so configureIpStack never sees values from
        // a previous run.
        settings.ipv6Detected = false;
        settings.ipv4Detected = false;
        settings.ipvState = 2;

        // Absent keys arrive as empty strings, except inet, which passes the current value in
        // string form, and the server and proxy, which pass the current values.
        settings.configureIpStack(settings.getString("inet", PhoneCore.inetToString(settings.inet)),
                settings.getString("hasipv4", ""), settings.getString("hasipv6", ""),
                settings.getString("preferipv", ""), settings.getString("listenonipv6", ""),
                settings.getString("bindip", ""),
                settings.getString("serveraddress", frame.GetFieldServer()),
                settings.getString("proxyaddress", PhoneCore.proxyAddress));
        if (settings.currentLogLevel >= 5)
        {

            settings.putToLog(5, "EVENT,ipv inet: " + PhoneCore.inetToString(settings.inet)
                    + ", ipv4: " + PhoneCore.boolToString(settings.ipv4Enabled)
                    + ", ipv6: " + PhoneCore.boolToString(PhoneCore.ipv6Supported && settings.ipv6Enabled)
                    + ", preferipv: " + PhoneCore.ipVersionToString(settings.preferIpv)
                    + ", listenipv6: " + PhoneCore.boolToString(settings.listenOnIpv6)
                    + ", cropscope: " + PhoneCore.boolToString(settings.cropIpv6ScopeId)
                    + ", bindip: " + settings.bindIp);
        }
        // Resolver task 9 starts here, after the IP stack is configured, unless skipResolver is
        // set.
        if (!settings.skipResolver)
        {
            new AsyncTaskThread(settings, 9);
        }


        settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();
        settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
        settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();
        settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();
        settings.autoProvisioning = settings.getInt("fautoprovisioning", settings.autoProvisioning);
        settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);
        // Reduced to 3 or 0. For example, 4 gives 3, 2 with ftp_addr gives 3, 1 with
        // ftp_autoprovisioning gives 3, and 2 without ftp_addr gives 0.
        if ((settings.autoProvisioning > 3) || ((settings.autoProvisioning > 1) && (settings.ftpAddr.length() > 0)) || ((settings.autoProvisioning > 0) && (settings.ftpAutoProvisioning.length() > 0)))
        {
            settings.autoProvisioning = 3;
        }
        else
        {
            settings.autoProvisioning = 0;
        }
        // Reduced to 4, or capped at 1. For example, 3 with ftp_addr gives 4, 2 with ftp_contacts
        // gives 4, and 3 with neither gives 1. Values 0 and 1 are kept.
        if ((settings.loadContacts > 4) || ((settings.loadContacts > 2) && (settings.ftpAddr.length() > 0)) || ((settings.loadContacts > 1) && (settings.ftpContacts.length() > 0)))
        {
            settings.loadContacts = 4;
        }
        else
        {
            if (settings.loadContacts > 1)
            {
                settings.loadContacts = 1;
            }
        }
        settings.applyLogSettings();

        // Applied right after reading. The PTT and RTP keys below are read after
        // applyEd137Settings, so their file values are what remain.
        settings.ed137 = settings.getInt("ed137", settings.ed137);
        settings.applyEd137Settings();

        settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
        settings.defPtt = settings.getInt("defptt", settings.defPtt);
        settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
        settings.pttId = settings.getInt("pttid", settings.pttId);
        settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

        try
        {
            // Counted on every init, so the reset fires on init 101, 202 and so on, or once
            // subsFailCount reaches 31. Either way an async config save is started.
            settings.initCounter = settings.initCounter + 1;
            // reset the subscription counters every 101st init or after too many failures
            if (PhoneCore.resetCountersEnabled && (settings.initCounter % 101 == 0 || settings.subsFailCount > 30))
            {

                if (settings.subsFailCount > 30)
                {
                    frame.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                }
                else
                {
                    frame.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                settings.subsState = 6;
                settings.subsIndex = -1;
                settings.subsCount = 0;
                settings.subsRetries = 0;
                settings.subsLastTarget = "";
                settings.subsLastCallId = "";
                settings.subsLastTag = "";
                settings.subsSent = 0;
                settings.subsReceived = 0;
                settings.subsErrors = 0;
                settings.subsTimeouts = 0;
                settings.subsPending = 0;
                settings.subsExpired = 0;
                settings.subsRefreshed = 0;
                settings.subsRejected = 0;
                settings.subsAccepted = 0;
                settings.subsFailCount = 0;
                if (settings.hasSubscriber && (settings.subscriber != null))
                {
                    settings.subscriber.reset();
                }
                frame.asynccfgsave = PhoneCore.startAsyncCfgSave();
            }

            // Shares the try with the counter reset, so a throw during the reset skips jbInit; it
            // is logged under "jbinit".
            frame.jbInit();

        }
        catch (Throwable e)
        {
            settings.logException(1, "jbinit", e);
        }
    }

}
