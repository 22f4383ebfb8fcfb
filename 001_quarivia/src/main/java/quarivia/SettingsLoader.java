package quarivia;
import java.net.URL;
import java.util.Locale;

public class SettingsLoader {

	quarivia frame = null;
    PhoneCore settings = null;

    boolean initDone = false;
    boolean initStarted = false;

	public SettingsLoader(quarivia frame, PhoneCore settings) {
        this.frame = frame;
        this.settings = settings;
    }

    public void onInit()
    {
        try
        {
        	// Guards against running init twice. A second call returns before touching any state.
        	if (this.initStarted) 
            {
        		return;
            }
        	this.initStarted = true;
            if (this.settings != null) 
            {
            	this.settings.initFinished = false;
            }
        }
        catch (Throwable t1)
        {
        	this.settings.logException(5,"phone.OnInitInnn000", t1);
        }
        if ((this.frame!=null)&&(this.frame.mainthread != null))
        {
        	this.frame.PutToDebugLog(3,"EVENT, (warn) maint thread is not null on init a");
        }
        // Each step has its own catch, so a failure in one still lets the later steps run.
        try
        {
        	this.loadConfigSources();
        }
        catch (Throwable t2)
        {
        	this.settings.logException(5,"phone.OnInitInnn1", t2);
        }
        try
        {
        	this.loadSettings2();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn2", t);
        }
        try
        {
        	this.loadSettings();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn3", t);
        }
        try
        {
        	this.applyConfiguration();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn4", t);
        }
        try
        {
        	this.loadConfiguration();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn5", t);
        }
        try
        {
        	this.applyPreferences();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn6", t);
        }
        try
        {
        	this.initUi();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn7", t);
        }
    	// Any step above may have cleared settings. The command line and stored settings are then
    	// applied again so the cleared values are rebuilt.
    	if (this.settings.settingsCleared)
        {
    		this.settings.settingsCleared = false;
    		this.frame.PutToDebugLog(5,"EVENT,load config again on clearead B");
    		this.parseCommandLine();
        	this.settings.reloadSettings();
        	this.settings.settingsCleared = false;
        }
        try
        {
            // The command line is dropped once init is done, so a later parse starts from nothing.
            quarivia.commandline = "";
            this.settings.initFinished = true;
            PhoneCore.instance = this.settings;
            //count this instance only once
            if (!this.initDone)
            {
                this.initDone = true;
                PhoneCore.instanceCount++;
                if (PhoneCore.instanceCount > 1)
                {
                    //more than one instance runs in the same classloader
                    if (this.settings.traceLevel >= 2)
                    {
                    	this.settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                    }
                }
                else
                {
                    if (this.settings.traceLevel >= 5)
                    {
                    	this.settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                    }
                }
            }
            if (this.settings.logLevel >= 6)
            {
                this.frame.PutToDebugLog(6, "EVENT," + PhoneCore.appName + " main init finished");
            }
        }
        catch (Throwable t1)
        {
        	this.settings.logException(5,"phone.OnInitInnn888", t1);
        }
    }

	private void loadConfigSources() //on init
	{
	    // A status from 5 to 9 means loading already finished. Below 1, or 10 and above, the
	    // status restarts at 1 and loading runs again.
	    if ((this.frame.modulestatus >= 5) && (this.frame.modulestatus < 10))
	    {
	        this.frame.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.statusToStr(this.frame.modulestatus));
	        return;
	    }
	
	    if ((this.frame.modulestatus < 1) || (this.frame.modulestatus >= 5))
	    {
	        this.frame.modulestatus = 1;
	    }
	    try
	    {
	        if (this.settings == null)
	        {
	        	this.settings = new PhoneCore();
	            this.frame.common = this.settings;
	            this.settings.init(this.frame);
	            this.frame.PutToDebugLog(4, "EVENT,common initialized1");
	        }
	    }
	    catch (Throwable t)
	    {
	        PhoneCore.logError("ERROR: err424", t);
	    }
	    this.settings.setContext("wmain");
	    this.frame.PutToDebugLog(5, "EVENT,on init");
	    try
	    {
	        // The default locale is saved only once, so a repeated init keeps the real original
	        // and not the forced English one.
	        if (this.frame.deflocale == null)
	        {
	            this.frame.deflocale = Locale.getDefault();
	        }
	        // The process-wide default locale is forced to English only for the plain desktop
	        // case. Server, embedded and mobile hosts keep their own locale.
	        if ((!PhoneCore.isServerMode) && (!PhoneCore.isEmbeddedMode) && (!PhoneCore.isMobileMode))
	        {
	            Locale.setDefault(Locale.ENGLISH);
	        }
	    }
	    catch (Throwable t)
	    {
	    	this.settings.logException(5,"phone.setlocaledef", t);
	    }
	    try
	    {
	        this.frame.blinkiglines = new int[6];
	        for (int i1 = 1; i1 <= 4; i1++)
	        {
	            this.frame.blinkiglines[i1] = 0;
	        }
	    }
	    catch (Throwable t1)
	    {
	    }
	    this.settings.settingsCleared = false;
	    try
	    {
	        if (quarivia.commandline.length() > 0)
	        {
	            // Every key is matched with a leading CRLF, so a key on the very first line is
	            // seen only if the command line starts with CRLF. This key is read first because
	            // it controls both resets below.
	            if (quarivia.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0)
	            {
	                this.settings.resetSettingsOnConfigChange = PhoneCore.parseInt((this.settings.getBetween(quarivia.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false)).trim(), this.settings.resetSettingsOnConfigChange);
	            }
	            //reset settings if the command line got changed
	            String OldCommandLine = this.settings.getSetting("oldcommandline","");
	            if (((this.settings.resetSettingsOnConfigChange > 1)) && (OldCommandLine.length() > 0))
	            {
	                // Only a fingerprint of the command line is stored. A reset happens only when
	                // an earlier fingerprint exists and differs, so the first run just records it
	                // at the next step.
	                if (!OldCommandLine.equalsIgnoreCase(this.settings.fingerprint(quarivia.commandline)))
	                {
	                    this.settings.resetSettings(0,19);
	                }
	            }
	            this.settings.putSetting("oldcommandline", this.settings.fingerprint(quarivia.commandline));
	
	            if (quarivia.commandline.indexOf("\r\nloglevel=") >= 0)
	            {
	                this.settings.logLevel = PhoneCore.parseInt((this.settings.getBetween(quarivia.commandline, "\r\nloglevel=", "\r\n", false)).trim(), this.settings.logLevel);
	                this.settings.applyLogLevel();
	            }
	
	            if (quarivia.commandline.indexOf("\r\nhandleexceptions=") >= 0)
	            {
	                PhoneCore.handleExceptions = PhoneCore.parseInt((this.settings.getBetween(quarivia.commandline, "\r\nhandleexceptions=", "\r\n", false)).trim(), PhoneCore.handleExceptions);
	            }
	            if (this.settings.resetSettingsOnConfigChange > 0)
	            {
	                // The match needs the exact text "resetsettings=true" followed by CRLF.
	                // Surrounding spaces or other casing are not recognised here.
	                if (quarivia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0)
	                {
	                    this.settings.resetSettings(0,18);
	                    if (this.settings.settingsCache != null) 
	                    {
	                    	this.settings.settingsCache.clear();
	                    }
	                    if (this.settings.paramCache != null) 
	                    {
	                    	this.settings.paramCache.clear();
	                    }
	                    if (this.settings.valueCache != null) 
	                    {
	                    	this.settings.valueCache.clear();
	                    }
	                    if (this.settings.stateCache != null) 
	                    {
	                    	this.settings.stateCache.clear();
	                    }
	                }
	            }
	        }
	    }
	    catch (Throwable t1)
	    {
	    	this.settings.logException(5,"phone preparse command line", t1);
	    }
	    
	    try
	    {
	    	String Foldername = "";
	    	String configFile = "";
	        // Lookup order: current directory, appPath, workPath, basePath (skipped when equal to
	        // workPath), then userPath (skipped when equal to basePath). The first file found
	        // wins.
	        if (this.settings.fileExists(PhoneCore.configFileName))
	        {
	            Foldername = PhoneCore.configFileName;
	        }
	        else if (this.settings.fileExists(this.settings.appPath + PhoneCore.configFileName))
	        {
	            Foldername = this.settings.appPath + PhoneCore.configFileName;
	        }
	        else if (this.settings.workPath.length() > 0
	            && this.settings.fileExists(this.settings.workPath + PhoneCore.configFileName))
	        {
	            Foldername = this.settings.workPath + PhoneCore.configFileName;
	        }
	        else if (this.settings.basePath.length() > 0
	            && !this.settings.workPath.equals( this.settings.basePath )
	            && this.settings.fileExists(this.settings.basePath + PhoneCore.configFileName))
	        {
	            Foldername = this.settings.basePath + PhoneCore.configFileName;
	        }
	        else if (this.settings.userPath.length() > 0
	            && !this.settings.userPath.equals( this.settings.basePath)
	            && this.settings.fileExists(this.settings.userPath + PhoneCore.configFileName))
	        {
	            Foldername = this.settings.userPath + PhoneCore.configFileName;
	        }
	        else if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini"))
	        {
	            if (this.settings.fileExists("wpcfg.ini"))
	            {
	                Foldername = "wpcfg.ini";
	            }
	            else if (this.settings.fileExists(this.settings.appPath + "wpcfg.ini" ))
	            {
	                Foldername = this.settings.appPath + "wpcfg.ini";
	            }
	            else if (this.settings.workPath.length() > 0
	                && this.settings.fileExists(this.settings.workPath + "wpcfg.ini"))
	            {
	                Foldername = this.settings.workPath + "wpcfg.ini";
	            }
	            else if (this.settings.basePath.length() > 0
	                && !this.settings.workPath.equals(this.settings.basePath)
	                && this.settings.fileExists(this.settings.basePath + "wpcfg.ini"))
	            {
	                Foldername = this.settings.basePath + "wpcfg.ini";
	            }
	            else if (this.settings.userPath.length() > 0
	                && !this.settings.userPath.equals(this.settings.basePath )                  
	                && this.settings.fileExists(this.settings.userPath + "wpcfg.ini"))
	            {
	                Foldername = this.settings.userPath + "wpcfg.ini";
	            }
	        }
	        if (Foldername.length() > 0)
	        {
	            this.frame.PutToDebugLog(5, "EVENT,read config wpcfgini from " + Foldername);
	            configFile = this.settings.readFile(Foldername);
	            String oldServerDetails = this.settings.getSetting("oldserverdetails", ""); //get old server details
	            // Mode 1 returns the server details found in the file. If they differ from the
	            // stored ones, settings are reset and the same file is parsed again with mode
	            // 1011, so its values are reapplied on top of the cleared settings.
	            String serverDetails = this.settings.parseConfig(configFile, 1); //reset settings if oldServerDetails got changed
	            // The settingsCleared check keeps the file from causing a second reset when the
	            // command line already cleared settings in this run.
	            if (this.settings.resetSettingsOnConfigChange > 1 && !this.settings.settingsCleared && serverDetails.length() > 0 &&
	                oldServerDetails.length() > 0 && !serverDetails.equalsIgnoreCase(oldServerDetails))
	            {
	                if (this.settings.resetSettings(0,19))
	                {
	                    this.settings.parseConfig(configFile, 1011);
	                }
	            } 
	            if (serverDetails.length() > 0)
	            {
	                this.settings.putSetting("oldserverdetails", serverDetails); // store old server details
	            }
	        }
	    }
	    catch (Throwable t1)
	    {
		    this.settings.logException(5,"phone.fileparams", t1);
	    }
	    
	    try
	   {
	    	String Foldername = "";
	    	String configFile = "";
	        if (this.settings.fileExists(PhoneCore.sharedConfigFileName))
	        {
	            Foldername = PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.fileExists(this.settings.appPath + PhoneCore.sharedConfigFileName))
	        {
	            Foldername = this.settings.appPath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.basePath.length() > 0
	            && this.settings.fileExists(this.settings.basePath + PhoneCore.sharedConfigFileName))
	        {
	            Foldername = this.settings.basePath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.userPath.length() > 0
	            && !this.settings.userPath.equals(this.settings.basePath)
	            && this.settings.fileExists(this.settings.userPath + PhoneCore.sharedConfigFileName))
	        {
	            Foldername = this.settings.userPath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.fileExists(PhoneCore.sharedConfigFileName))
	        {
	            Foldername = PhoneCore.sharedConfigFileName;
	        }
	
	        if (Foldername.length() > 0)
	        {
	            this.frame.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + Foldername);
	            configFile = this.settings.readFile(Foldername);
	            this.settings.parseConfig(configFile, 111);
	        }
	    }
	    catch (Throwable t1)
	    {
	    	this.settings.logException(5,"phone.fileparams", t1);
	    }

	    if (!PhoneCore.skipUrlParams)
	    {
	        try
	        {
	            URL DocumentBase = this.settings.getDocumentUrl();
	            if (DocumentBase == null)
	            {
	                try
	                {
	                    DocumentBase = this.frame.getDocumentBase();
	                }
	                catch (Throwable t)
	                {
	                }
	            }
	            if (DocumentBase != null)
	            {
	                String allUrl = "";
	                allUrl = DocumentBase.toString();
	                if (allUrl != null && allUrl.indexOf("?") > -1)
	                {
                    this.settings.log(5, "EVENT,read doc parameters");

	                    // Everything after the first "?" is passed on as the query string.
	                    String query = allUrl.substring(allUrl.indexOf("?") + 1);
	                    frame.parseDOCParams(query);
	                }
	            }
	        }
	        catch (Throwable t)
	        {
	            if (!PhoneCore.isQuietMode && !PhoneCore.isEmbeddedMode)
	            {
	            	this.settings.logException(5, "phone.loadurlparams", t);
	            }
	        }
	    }
	    
	    // Order sets precedence. Stored settings load first, then command-line entries are applied
	    // over them, then the version and reset checks run on the combined result.
	    this.frame.LoadSettings();
	    parseCommandLine();
	    loadFirstSettings(true);
	
	    if (this.settings.settingsCleared)
	    {
	        this.settings.settingsCleared = false;
	        this.frame.PutToDebugLog(5, "EVENT,load config again on clearead A");
	        parseCommandLine();
	        this.settings.reloadSettings();
	        this.loadFirstSettings(false);
	        this.settings.settingsCleared = false;
	    }
	    this.settings.configLoaded = true;
	}
	
	private void parseCommandLine() {
        try
	    {
	        if (quarivia.commandline.length() < 1)
	        {
	            return;
	        }
	        String key = "", line = "", value = "", apiValue = "";
	        int count = 0;
	        if (this.settings.traceLevel >= 5)
	        {
	        	this.settings.log(5, "EVENT,read commandline parameters");
	        }
	        // Caps the loop at 2000 lines. Any lines past that stay in quarivia.commandline.
	        for (int i = 0; i < 2000; i++)
	        {
	            if (quarivia.commandline.length() < 1)
	            {
	                break;
	            }
	            line = this.settings.substringBefore(quarivia.commandline, "\r\n", false);
	            // This consumes quarivia.commandline: each pass cuts off the first CRLF-terminated
	            // line, so the string is empty once parsing ends and a second call finds nothing
	            // left unless it was refilled.
	            quarivia.commandline = this.settings.substringAfter(quarivia.commandline, "\r\n", false);
	            String paramname = "";
	            String pValue = "";
	            // Lines under 3 characters cannot hold a key, a separator and a value, so they are
	            // skipped. '=' is checked before ':', so a line with both splits at '='.
	            if (line.length() >= 3)
	            {
	                if (line.indexOf('=') > 0)
	                {
	                    paramname = this.settings.substringBefore(line, "=", false);
	                    pValue = this.settings.substringAfter(line, "=", false);
	                }
	                else if (line.indexOf(':') > 0)
	                {
	                    paramname = this.settings.substringBefore(line, ":", false);
	                    pValue = this.settings.substringAfter(line, ":", false);
	                }
	                key = paramname.trim();
	                value = pValue.trim();
	                // A line with no separator leaves the key empty and is dropped. Keys starting
	                // with '#', '/' or '-' are treated as comment lines. An empty value never
	                // overrides anything.
	                if (key.length() < 1 || value.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-')
	                {
	                    continue;
	                }
	                apiValue = this.settings.getApiParameter(key);
	                if (apiValue.length() > 0)
	                {
	                    if (this.settings.logLevel > 5)
	                    {
	                        this.frame.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
	                    }
	                    continue; //dont add cmdln parameter value if set by API 
	                }
	                //strip surrounding quotes
	                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"')
	                {
	                    value = value.substring(1, value.length() - 1).trim();
	                }
	                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"')
	                {
	                    key = key.substring(1, key.length() - 1).trim();
	                }
	
	                boolean parseFile = false;
	                String ii_extra = this.settings.resolveValue(value);
	                // "DEF" asks for the built-in default of this key, and a key with no default
	                // is skipped. "NULL" stores an empty value. "undefined" leaves the current
	                // value untouched.
	                if (ii_extra.length() == 3 && ii_extra.equals("DEF"))
	                {
	                	ii_extra = this.settings.lookupDefault(this.settings.defaultParams, key);
	                    if (ii_extra == null)
	                    {
	                        continue;
	                    }
	                    parseFile = true;
	                }
	                else if (ii_extra.length() == 4 && ii_extra.equals("NULL"))
	                {
	                    ii_extra = "";
	                    parseFile = true;
	                }
	                else if (ii_extra.length() == 9 && ii_extra.equals("undefined"))
	                {
	                    continue;
	                }
	                this.settings.storeParameter(key, ii_extra);
	                if (this.settings.setParameter(key, ii_extra, true, 777, parseFile))
	                {
	                    this.settings.paramsChanged = true;
	                }
	            }
	        }
	    }
	    catch (Throwable t)
	    {
	    	this.settings.logException(5,"phone.commandlineparams", t);
	    }
	}
	
	
	private void loadFirstSettings(boolean loadAll)
	{
	    try
	    {
	        //always load those
	        PhoneCore.handleExceptions = settings.getIntSetting("handleexceptions", PhoneCore.handleExceptions);
	        // A negative stored value is replaced with 1.
	        if (PhoneCore.handleExceptions < 0)
	        {
	            PhoneCore.handleExceptions = 1;
	        }
	        PhoneCore.changeSystemSettings = settings.getIntSetting("changesystemsettings", PhoneCore.changeSystemSettings);
	        if (PhoneCore.changeSystemSettings == 0)
	        {
	            PhoneCore.restoreSystemSettings();
	        }
	        String z1 = settings.normalizePath( settings.getSetting("configfilename", ""));
	        if ( z1.length() > 0)
	        {
	        	settings.configFile = z1;
	        	// When no extended name is stored, it is derived from the main config file name.
	        	settings.configFileEx = settings.normalizePath( settings.getSetting("configfilenameex", settings.deriveConfigFileEx(z1)));
	        }
	        settings.singleInstance = settings.getIntParam("singleinstance", settings.singleInstance);
	        settings.autoCfgSave = settings.getIntSetting("autocfgsave", settings.autoCfgSave);
	        // On the reload path only the settings above are refreshed. The version checks and
	        // reset below run once per load.
	        if (loadAll == false)
	        {
	            return;
	        }
	        int lz = 20;
	        boolean qx = settings.parseBool(settings.getSetting("resetsettings", ""), false);
	        PhoneCore.configVersion = settings.getIntSetting("configversion", PhoneCore.configVersion);
	        PhoneCore.prevConfigVersion = settings.getIntSetting("prevconfigversion", PhoneCore.prevConfigVersion);
	        settings.resetSettingsOnVersionChange = settings.getIntSetting("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
	        settings.resetSettingsOnConfigChange = settings.getIntSetting("resetsettingsonconfigchange", settings.resetSettingsOnConfigChange);
	        if (PhoneCore.prevConfigVersion != PhoneCore.configVersion)
	        {
	            // A changed config version resets settings only when the version is positive, no
	            // reset is already pending, and the reset policy is above 1. The new version is
	            // recorded in every case, so the same change never triggers twice.
	            if ((PhoneCore.configVersion > 0) && (!qx) && ( settings.resetSettingsOnVersionChange > 1))
	            {
	                qx = true;
	                // 201 replaces the default reset code 20 when the reset comes from a config
	                // version change.
	                lz = 201;
	            }
	            settings.putIntSetting("prevconfigversion", PhoneCore.configVersion);
	        }
	        int ok1 = PhoneCore.parseInt(settings.getStoredValue("lastcfgfileversion"), 0);
	        // Only a stored version from 1 to 999999999 can trigger a reset. Zero (missing or
	        // unparsable) just records the current file version.
	        if ( settings.resetSettingsOnVersionChange > 1 && ok1 != settings.cfgFileVersion 
	            && ok1 >= 1 && ok1 <= 999999999)
	        {
	        	settings.putIntSetting("lastcfgfileversion", settings.cfgFileVersion);
	            qx = true;
	        }
	        else if (ok1 != settings.cfgFileVersion)
	        {
	        	settings.putIntSetting("lastcfgfileversion", settings.cfgFileVersion);
	        }
	        // On mobile, a missing file version means no earlier run stored one, so older settings
	        // are migrated first.
	        if ( ok1 < 1 && PhoneCore.isMobileMode)
	        {
	        	settings.migrateSettings();
	        }
	        if (qx)
	        {
	        	settings.resetSettings(0, lz);
	        }
	    }
	    catch (Throwable t)
	    {
	    	settings.logException(5, "phone.LoadFirstSettings", t);
	    }
	}

}
