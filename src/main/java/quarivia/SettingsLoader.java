/*
 * Loads and applies startup configuration for a QuariVia frame and its PhoneCore settings object,
 * then prepares the frame's widgets and starts its main timer. onInit is the single entry point.
 * It runs loadConfigSources, loadBaseSettings, loadSettings, applyConfiguration,
 * loadConfiguration, applyPreferences and initUi in that order, each inside its own try, so one
 * failing stage is logged and the next still runs. Values come from config files, the document URL
 * query, the CRLF-separated text in QuariVia.commandline and stored settings. They land in
 * PhoneCore fields, many of them static, and in frame fields. Later stages read what earlier ones
 * wrote, such as frame.iscompact, auto_call and the transport, so the order matters.
 */
package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;
import java.awt.Color;
import javax.swing.UIManager;
import javax.swing.ImageIcon;
import javax.swing.Timer;
import java.net.URL;
import java.util.Locale;

/**
 * Both fields are package-private. settings is replaced only by loadConfigSources, and only when
 * it is null; that also points frame.common at the new object.
 */
public class SettingsLoader {

	/**
	 * Target of almost every stage: its fields, setters and Swing widgets are written directly.
	 * Only onInit and applyConfiguration test it for null; the other stages assume it is set.
	 */
	QuariVia frame = null;
    /**
     * The settings store and parameter reader. It may be null at construction; loadConfigSources
     * then creates a PhoneCore, calls init with the frame and uses it from then on.
     */
    PhoneCore settings = null;

    /**
     * Set the first time onInit reaches its final block, so PhoneCore.instanceCount is incremented
     * at most once per loader.
     */
    boolean initDone = false;
    /**
     * Re-entry guard for onInit. It is set before any stage runs and is never cleared here, so a
     * second call returns at once, including one made from inside a stage.
     */
    boolean initStarted = false;

	/**
	 * Only stores the two references; no configuration is read until onInit is called.
	 */
	public SettingsLoader(QuariVia frame, PhoneCore settings) {
        this.frame = frame;
        this.settings = settings;
    }

    /**
     * Runs the whole startup sequence once. The stage order is fixed because each stage reads
     * values the earlier ones set: sources and command line first, then base and per-parameter
     * settings, then applyConfiguration, loadConfiguration and applyPreferences, and finally
     * initUi, which starts the main timer. Each stage has its own catch with a distinct log tag,
     * so an exception ends only that stage. The closing block publishes this settings object as
     * PhoneCore.instance and marks initFinished.
     */
    public void onInit()
    {
        try
        {
        	// A second call returns before touching anything, so the stages and the instance count
        	// run only on the first call.
        	if (this.initStarted) 
            {
        		return;
            }
        	this.initStarted = true;
            if (this.settings != null) 
            {
            	// initFinished stays false from here until the final block sets it true, covering
            	// the whole time the stages run.
            	this.settings.initFinished = false;
            }
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn000", t);
        }
        // Only a warning: a main thread left over from earlier does not stop the initialization.
        if ((this.frame!=null)&&(this.frame.mainthread != null))
        {
        	this.frame.PutToDebugLog(3,"EVENT, (warn) maint thread is not null on init a");
        }
        try
        {
        	// First stage: picks and parses the config files, URL query and command line, and may
        	// reset stored settings.
        	this.loadConfigSources();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn1", t);
        }
        try
        {
        	// Reads log, platform, network and provisioning basics and ends by calling
        	// frame.jbInit.
        	this.loadBaseSettings();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn2", t);
        }
        try
        {
        	// Reads the long list of per-feature parameters into settings and PhoneCore fields.
        	this.loadSettings();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn3", t);
        }
        try
        {
        	// Sets up the frame's JS object and volumes, auto_call, the server, proxy and user
        	// name fields, and runs auto-provisioning.
        	this.applyConfiguration();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn4", t);
        }
        try
        {
        	// Checks the license, tunneling and encryption, custom SIP/SDP values, external API
        	// slots and video settings.
        	this.loadConfiguration();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn5", t);
        }
        try
        {
        	// Decides codec, echo cancellation, denoise and AGC modes and applies the
        	// look-and-feel and colors.
        	this.applyPreferences();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn6", t);
        }
        try
        {
        	// Fills the GUI fields, shows or hides widgets and starts the main Swing timer.
        	this.initUi();
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn7", t);
        }
    	// A clear of the settings raised during the later stages is handled like the one inside
    	// loadConfigSources: the command line is parsed again and the settings are reloaded. The
    	// flag is reset both before and after, so a clear raised by the reload itself is dropped
    	// rather than handled again.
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
            // The command line text is discarded once startup ends; parseCommandLine returns at
            // once for an empty string.
            QuariVia.commandline = "";
            this.settings.initFinished = true;
            // The last loader to finish its init becomes the published instance, so with several
            // loaders in one classloader PhoneCore.instance refers to the most recent one.
            PhoneCore.instance = this.settings;
            //count this instance only once
            if (!this.initDone)
            {
                this.initDone = true;
                // Static count of loaders that finished init in this classloader. Example: a
                // second loader sees 2 and logs at level 2 when traceLevel is 2 or more; a sole
                // loader sees 1 and logs only at trace level 5 or more.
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
            // Final marker in the debug log, written only at log level 6 or more.
            if (this.settings.logLevel >= 6)
            {
                this.frame.PutToDebugLog(6, "EVENT," + PhoneCore.appName + " main init finished");
            }
        }
        catch (Throwable t)
        {
        	this.settings.logException(5,"phone.OnInitInnn888", t);
        }
    }

	/**
	 * Gathers configuration from every source in a fixed order. First come the command-line
	 * switches that control resets and logging, then the main config file, the shared config file,
	 * the document URL query, stored settings via frame.LoadSettings, the full command line and
	 * loadFirstSettings. Stored settings may be reset when the command line fingerprint, the
	 * server details or the version change. The method ends by setting configLoaded.
	 */
	private void loadConfigSources() //on init
	{
	    // modulestatus 5 to 9 means init already ran, so nothing is read again. Example: 7 returns
	    // here; 3 continues.
	    if ((this.frame.modulestatus >= 5) && (this.frame.modulestatus < 10))
	    {
	        this.frame.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.statusToStr(this.frame.modulestatus));
	        return;
	    }
	
	    // Any status outside 1..4 is restarted at 1. Example: 0 or 12 becomes 1, while 3 is kept.
	    if ((this.frame.modulestatus < 1) || (this.frame.modulestatus >= 5))
	    {
	        this.frame.modulestatus = 1;
	    }
	    try
	    {
	        if (this.settings == null)
	        {
	        	// A fresh PhoneCore is created only when none was passed in. It is attached to the
	        	// frame as common before init runs, so the frame and this loader share the same
	        	// object.
	        	this.settings = new PhoneCore();
	            this.frame.common = this.settings;
	            this.settings.init(this.frame);
	            this.frame.PutToDebugLog(4, "EVENT,common initialized1");
	        }
	    }
	    catch (Throwable t)
	    {
	        // Logged through the static logger because settings may still be null here.
	        PhoneCore.logError("ERROR: err424", t);
	    }
	    this.settings.setContext("wmain");
	    this.frame.PutToDebugLog(5, "EVENT,on init");
	    try
	    {
	        // The original default locale is saved only when nothing was saved before, so a later
	        // run does not record the English default set below.
	        if (this.frame.deflocale == null)
	        {
	            this.frame.deflocale = Locale.getDefault();
	        }
	        // Outside server, embedded and mobile modes the JVM-wide default locale becomes
	        // English, which affects every later locale-sensitive call in the process.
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
	        // Six slots, of which this loop writes 1 to 4; slots 0 and 5 keep Java's default 0.
	        this.frame.blinkinglines = new int[6];
	        for (int i = 1; i <= 4; i++)
	        {
	            this.frame.blinkinglines[i] = 0;
	        }
	    }
	    catch (Throwable t)
	    {
	    }
	    // Cleared here so that the check after the command line pass reacts only to a clear that
	    // happens during this method.
	    this.settings.settingsCleared = false;
	    try
	    {
	        // These early lookups read single keys straight from the raw command line text. Each
	        // key must follow a CRLF, as in "\r\nloglevel=5\r\n", and its value runs up to the
	        // next CRLF.
	        if (QuariVia.commandline.length() > 0)
	        {
	            if (QuariVia.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0)
	            {
	                // Parsed before the fingerprint check below, which depends on it; a value that
	                // does not parse keeps the current setting.
	                this.settings.resetSettingsOnConfigChange = PhoneCore.parseInt((this.settings.getBetween(QuariVia.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false)).trim(), this.settings.resetSettingsOnConfigChange);
	            }
	            //reset settings if the command line got changed
	            String oldCommandLineFingerprint = this.settings.getSetting("oldcommandline","");
	            // A reset on command line change needs resetSettingsOnConfigChange of 2 or more
	            // and a fingerprint from an earlier run. On the very first run nothing is stored
	            // yet, so only the new fingerprint is saved.
	            if (((this.settings.resetSettingsOnConfigChange > 1)) && (oldCommandLineFingerprint.length() > 0))
	            {
	                if (!oldCommandLineFingerprint.equalsIgnoreCase(this.settings.fingerprint(QuariVia.commandline)))
	                {
	                    // Same reset call and code as the server details check further down.
	                    this.settings.resetSettings(0,19);
	                }
	            }
	            // Always stored, so the next start compares against this command line.
	            this.settings.putSetting("oldcommandline", this.settings.fingerprint(QuariVia.commandline));
	
	            if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0)
	            {
	                // Applied at once so the rest of loading logs at the requested level.
	                this.settings.logLevel = PhoneCore.parseInt((this.settings.getBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false)).trim(), this.settings.logLevel);
	                this.settings.applyLogLevel();
	            }
	
	            if (QuariVia.commandline.indexOf("\r\nhandleexceptions=") >= 0)
	            {
	                PhoneCore.handleExceptions = PhoneCore.parseInt((this.settings.getBetween(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false)).trim(), PhoneCore.handleExceptions);
	            }
	            // An explicit resetsettings=true line clears stored settings when
	            // resetSettingsOnConfigChange is 1 or more. The text must match exactly, so
	            // "resetsettings=1" does not trigger it.
	            if (this.settings.resetSettingsOnConfigChange > 0)
	            {
	                if (QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0)
	                {
	                    this.settings.resetSettings(0,18);
	                    // The four caches are emptied after the reset; each is tested for null
	                    // first.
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
	    catch (Throwable t)
	    {
	    	this.settings.logException(5,"phone preparse command line", t);
	    }
	    
	    // Main config file lookup, where the first hit wins: configFileName as given, then under
	    // appPath, workPath, basePath (only if it differs from workPath) and userPath (only if it
	    // differs from basePath). When configFileName is not wpcfg.ini, the same order is tried
	    // again for wpcfg.ini. If no file is found, configPath stays empty and parsing is skipped.
	    try
	    {
	    	String configPath = "";
	    	String configText = "";
	        if (this.settings.fileExists(PhoneCore.configFileName))
	        {
	            configPath = PhoneCore.configFileName;
	        }
	        else if (this.settings.fileExists(this.settings.appPath + PhoneCore.configFileName))
	        {
	            configPath = this.settings.appPath + PhoneCore.configFileName;
	        }
	        else if (this.settings.workPath.length() > 0
	            && this.settings.fileExists(this.settings.workPath + PhoneCore.configFileName))
	        {
	            configPath = this.settings.workPath + PhoneCore.configFileName;
	        }
	        else if (this.settings.basePath.length() > 0
	            && !this.settings.workPath.equals( this.settings.basePath )
	            && this.settings.fileExists(this.settings.basePath + PhoneCore.configFileName))
	        {
	            configPath = this.settings.basePath + PhoneCore.configFileName;
	        }
	        else if (this.settings.userPath.length() > 0
	            && !this.settings.userPath.equals( this.settings.basePath)
	            && this.settings.fileExists(this.settings.userPath + PhoneCore.configFileName))
	        {
	            configPath = this.settings.userPath + PhoneCore.configFileName;
	        }
	        else if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini"))
	        {
	            if (this.settings.fileExists("wpcfg.ini"))
	            {
	                configPath = "wpcfg.ini";
	            }
	            else if (this.settings.fileExists(this.settings.appPath + "wpcfg.ini" ))
	            {
	                configPath = this.settings.appPath + "wpcfg.ini";
	            }
	            else if (this.settings.workPath.length() > 0
	                && this.settings.fileExists(this.settings.workPath + "wpcfg.ini"))
	            {
	                configPath = this.settings.workPath + "wpcfg.ini";
	            }
	            else if (this.settings.basePath.length() > 0
	                && !this.settings.workPath.equals(this.settings.basePath)
	                && this.settings.fileExists(this.settings.basePath + "wpcfg.ini"))
	            {
	                configPath = this.settings.basePath + "wpcfg.ini";
	            }
	            else if (this.settings.userPath.length() > 0
	                && !this.settings.userPath.equals(this.settings.basePath )                  
	                && this.settings.fileExists(this.settings.userPath + "wpcfg.ini"))
	            {
	                configPath = this.settings.userPath + "wpcfg.ini";
	            }
	        }
	        if (configPath.length() > 0)
	        {
	            this.frame.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configPath);
	            configText = this.settings.readFile(configPath);
	            // The previous server details are read before parsing, so a change can be
	            // detected.
	            String oldServerDetails = this.settings.getSetting("oldserverdetails", ""); //get old server details
	            // parseConfig applies the file and returns its server details string, which is
	            // compared with the stored one.
	            String serverDetails = this.settings.parseConfig(configText, PhoneCore.SOURCE_CONFIG); //reset settings if oldServerDetails got changed
	            // A reset on server change needs resetSettingsOnConfigChange of 2 or more, old and
	            // new details both non-empty and different, and settings not already cleared.
	            // Example: stored "a", the file gives "b" and the flag is 2, so settings are
	            // reset.
	            if (this.settings.resetSettingsOnConfigChange > 1 && !this.settings.settingsCleared && serverDetails.length() > 0 &&
	                oldServerDetails.length() > 0 && !serverDetails.equalsIgnoreCase(oldServerDetails))
	            {
	                if (this.settings.resetSettings(0,19))
	                {
	                    // After a successful reset the same text is parsed again with source code
	                    // 1011, so the file's values are put back into the cleared store.
	                    this.settings.parseConfig(configText, 1011);
	                }
	            } 
	            if (serverDetails.length() > 0)
	            {
	                // Only non-empty details replace the stored ones, so a file without them keeps
	                // the previous value for the next comparison.
	                this.settings.putSetting("oldserverdetails", serverDetails); // store old server details
	            }
	        }
	    }
	    catch (Throwable t)
	    {
		    this.settings.logException(5,"phone.fileparams", t);
	    }
	    
	    // Shared config lookup: sharedConfigFileName as given, then under appPath, basePath and
	    // userPath (when userPath differs from basePath); workPath is not searched. The file is
	    // parsed after the main one, with SOURCE_SHARED.
	    try
	   {
	    	String configPath = "";
	    	String configText = "";
	        if (this.settings.fileExists(PhoneCore.sharedConfigFileName))
	        {
	            configPath = PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.fileExists(this.settings.appPath + PhoneCore.sharedConfigFileName))
	        {
	            configPath = this.settings.appPath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.basePath.length() > 0
	            && this.settings.fileExists(this.settings.basePath + PhoneCore.sharedConfigFileName))
	        {
	            configPath = this.settings.basePath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.userPath.length() > 0
	            && !this.settings.userPath.equals(this.settings.basePath)
	            && this.settings.fileExists(this.settings.userPath + PhoneCore.sharedConfigFileName))
	        {
	            configPath = this.settings.userPath + PhoneCore.sharedConfigFileName;
	        }
	        else if (this.settings.fileExists(PhoneCore.sharedConfigFileName))
	        {
	            configPath = PhoneCore.sharedConfigFileName;
	        }
	
	        if (configPath.length() > 0)
	        {
	            this.frame.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + configPath);
	            configText = this.settings.readFile(configPath);
	            this.settings.parseConfig(configText, PhoneCore.SOURCE_SHARED);
	        }
	    }
	    catch (Throwable t)
	    {
	    	this.settings.logException(5,"phone.fileparams", t);
	    }

	    // URL query parameters are skipped when skipUrlParams is set. The document URL comes from
	    // settings, or from the frame when settings has none; a failure there is ignored.
	    if (!PhoneCore.skipUrlParams)
	    {
	        try
	        {
	            URL documentBase = this.settings.getDocumentUrl();
	            if (documentBase == null)
	            {
	                try
	                {
	                    documentBase = this.frame.getDocumentBase();
	                }
	                catch (Throwable t)
	                {
	                }
	            }
	            if (documentBase != null)
	            {
	                String allUrl = "";
	                allUrl = documentBase.toString();
	                if (allUrl != null && allUrl.indexOf("?") > -1)
	                {
                    this.settings.log(5, "EVENT,read doc parameters");

	                    // Everything after the first question mark is passed on. Example: a URL
	                    // ending in "page?a=1&b=2" gives "a=1&b=2"; any fragment stays attached.
	                    String query = allUrl.substring(allUrl.indexOf("?") + 1);
	                    frame.parseDOCParams(query);
	                }
	            }
	        }
	        catch (Throwable t)
	        {
	            // Errors are logged unless the app runs in quiet or embedded mode.
	            if (!PhoneCore.isQuietMode && !PhoneCore.isEmbeddedMode)
	            {
	            	this.settings.logException(5, "phone.loadurlparams", t);
	            }
	        }
	    }
	    
	    // Stored settings load first, then the command line is applied on top, then the core
	    // values are read by loadFirstSettings.
	    this.frame.LoadSettings();
	    parseCommandLine();
	    loadFirstSettings(true);
	
	    // If a reset happened during the steps above, the command line is applied again and
	    // settings are reloaded. loadFirstSettings(false) then reads only its always-loaded
	    // values, so the version and reset checks do not run a second time.
	    if (this.settings.settingsCleared)
	    {
	        this.settings.settingsCleared = false;
	        this.frame.PutToDebugLog(5, "EVENT,load config again on clearead A");
	        parseCommandLine();
	        this.settings.reloadSettings();
	        this.loadFirstSettings(false);
	        this.settings.settingsCleared = false;
	    }
	    // Marks that configuration sources were read, whatever the earlier steps did.
	    this.settings.configLoaded = true;
	}
	
	/**
	 * Consumes QuariVia.commandline line by line and feeds each key/value pair to settings with
	 * SOURCE_CMDLINE. A line splits at its first '=' or, when there is none, at its first ':';
	 * either must come after at least one character. Keys already set through the API,
	 * comment-like keys and empty values are skipped. The whole loop runs inside one try, so an
	 * exception stops the remaining lines.
	 */
	private void parseCommandLine() {
        try
	    {
	        // Empty command line: nothing to parse.
	        if (QuariVia.commandline.length() < 1)
	        {
	            return;
	        }
	        String key = "", line = "", value = "", apiValue = "";
	        int count = 0;
	        if (this.settings.traceLevel >= 5)
	        {
	        	this.settings.log(5, "EVENT,read commandline parameters");
	        }
	        // Caps the loop at 2000 lines. Any lines past that stay in QuariVia.commandline.
	        for (int i = 0; i < 2000; i++)
	        {
	            if (QuariVia.commandline.length() < 1)
	            {
	                break;
	            }
	            line = this.settings.substringBefore(QuariVia.commandline, "\r\n", false);
	            // This consumes QuariVia.commandline: each pass cuts off the first CRLF-terminated
	            // line, so the string is empty once parsing ends and a second call finds nothing
	            // left unless it was refilled.
	            QuariVia.commandline = this.settings.substringAfter(QuariVia.commandline, "\r\n", false);
	            String paramname = "";
	            String pValue = "";
	            // Three characters is the shortest pair, as in "a=b"; shorter lines are dropped.
	            if (line.length() >= 3)
	            {
	                // '=' takes priority over ':' anywhere in the line. Example: "a:b=c" gives key
	                // "a:b" and value "c", while "x:1" gives key "x" and value "1". A separator at
	                // index 0 does not count.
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
	                // With no separator both parts stay empty and the line is skipped by the next
	                // test.
	                key = paramname.trim();
	                value = pValue.trim();
	                // Lines whose key starts with '#', '/' or '-' are treated as comments or
	                // switches and skipped, as are pairs with an empty key or value after
	                // trimming.
	                if (key.length() < 1 || value.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-')
	                {
	                    continue;
	                }
	                // A value set earlier through the API wins over the command line. This lookup
	                // uses the key as written, before surrounding quotes are removed below.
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
	                    // Surrounding double quotes are removed from the value and the rest is
	                    // trimmed. Example: abc wrapped in double quotes becomes abc; a value made
	                    // of just two quotes becomes empty.
	                    value = value.substring(1, value.length() - 1).trim();
	                }
	                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"')
	                {
	                    key = key.substring(1, key.length() - 1).trim();
	                }
	
	                boolean parseFile = false;
	                String resolvedValue = this.settings.resolveValue(value);
	                // Three literal results are special. "DEF" is replaced by the key's entry in
	                // defaultParams, and a missing default drops the line. "NULL" becomes an empty
	                // value. Both of these set parseFile. "undefined" drops the line. The length
	                // tests before equals do not change the outcome.
	                if (resolvedValue.length() == 3 && resolvedValue.equals("DEF"))
	                {
	                	resolvedValue = this.settings.lookupDefault(this.settings.defaultParams, key);
	                    if (resolvedValue == null)
	                    {
	                        continue;
	                    }
	                    parseFile = true;
	                }
	                else if (resolvedValue.length() == 4 && resolvedValue.equals("NULL"))
	                {
	                    resolvedValue = "";
	                    parseFile = true;
	                }
	                else if (resolvedValue.length() == 9 && resolvedValue.equals("undefined"))
	                {
	                    continue;
	                }
	                // The pair is stored first and then applied; paramsChanged is set only when
	                // setParameter reports a change.
	                this.settings.storeParameter(key, resolvedValue);
	                if (this.settings.setParameter(key, resolvedValue, true, PhoneCore.SOURCE_CMDLINE, parseFile))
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
	
	
	/**
	 * Reads the settings needed before the rest of init. The first part always runs: exception
	 * handling, system settings, config file names, singleinstance and autocfgsave. With loadAll
	 * it also compares version counters and decides on at most one reset of stored settings. It is
	 * called with false on the second pass after a reset, so the version checks run once.
	 */
	private void loadFirstSettings(boolean loadAll)
	{
	    try
	    {
	        //always load those
	        PhoneCore.handleExceptions = settings.getIntSetting("handleexceptions", PhoneCore.handleExceptions);
	        // Negative handleExceptions values are forced to 1.
	        if (PhoneCore.handleExceptions < 0)
	        {
	            PhoneCore.handleExceptions = 1;
	        }
	        PhoneCore.changeSystemSettings = settings.getIntSetting("changesystemsettings", PhoneCore.changeSystemSettings);
	        // A value of 0 restores earlier system settings right away.
	        if (PhoneCore.changeSystemSettings == 0)
	        {
	            PhoneCore.restoreSystemSettings();
	        }
	        // A stored config file name replaces configFile; configFileEx then comes from its own
	        // setting, or is derived from that name when absent.
	        String storedConfigFile = settings.normalizePath( settings.getSetting("configfilename", ""));
	        if ( storedConfigFile.length() > 0)
	        {
	        	settings.configFile = storedConfigFile;
	        	settings.configFileEx = settings.normalizePath( settings.getSetting("configfilenameex", settings.deriveConfigFileEx(storedConfigFile)));
	        }
	        settings.singleInstance = settings.getIntParam("singleinstance", settings.singleInstance);
	        settings.autoCfgSave = settings.getIntSetting("autocfgsave", settings.autoCfgSave);
	        if (loadAll == false)
	        {
	            return;
	        }
	        // resetCode 20 is used when the reset comes from the resetsettings setting or the cfg
	        // file version, and 201 when it comes from a config version change.
	        int resetCode = 20;
	        // An explicit resetsettings value starts resetNeeded true; parseBool falls back to
	        // false when the value is empty.
	        boolean resetNeeded = settings.parseBool(settings.getSetting("resetsettings", ""), false);
	        PhoneCore.configVersion = settings.getIntSetting("configversion", PhoneCore.configVersion);
	        PhoneCore.prevConfigVersion = settings.getIntSetting("prevconfigversion", PhoneCore.prevConfigVersion);
	        settings.resetSettingsOnVersionChange = settings.getIntSetting("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
	        settings.resetSettingsOnConfigChange = settings.getIntSetting("resetsettingsonconfigchange", settings.resetSettingsOnConfigChange);
	        // On a config version change a reset is requested only if configVersion is positive,
	        // no reset is already pending and resetSettingsOnVersionChange is 2 or more. Example:
	        // prev 3, current 4 and flag 2 give a reset with code 201. The new version is stored
	        // in every case.
	        if (PhoneCore.prevConfigVersion != PhoneCore.configVersion)
	        {
	            if ((PhoneCore.configVersion > 0) && (!resetNeeded) && ( settings.resetSettingsOnVersionChange > 1))
	            {
	                resetNeeded = true;
	                resetCode = 201;
	            }
	            settings.putIntSetting("prevconfigversion", PhoneCore.configVersion);
	        }
	        // lastcfgfileversion defaults to 0 when absent.
	        int lastCfgFileVersion = PhoneCore.parseInt(settings.getStoredValue("lastcfgfileversion"), 0);
	        // A change of cfg file version resets settings only when the stored version is in
	        // 1..999999999 and resetSettingsOnVersionChange is 2 or more; the code stays at what
	        // was chosen above. Example: stored 0 means there is no earlier version, so only the
	        // new one is written.
	        if ( settings.resetSettingsOnVersionChange > 1 && lastCfgFileVersion != settings.cfgFileVersion 
	            && lastCfgFileVersion >= 1 && lastCfgFileVersion <= 999999999)
	        {
	        	settings.putIntSetting("lastcfgfileversion", settings.cfgFileVersion);
	            resetNeeded = true;
	        }
	        else if (lastCfgFileVersion != settings.cfgFileVersion)
	        {
	        	settings.putIntSetting("lastcfgfileversion", settings.cfgFileVersion);
	        }
	        // On mobile, a missing stored cfg file version means settings are migrated.
	        if ( lastCfgFileVersion < 1 && PhoneCore.isMobileMode)
	        {
	        	settings.migrateSettings();
	        }
	        // All the reasons above lead to at most one reset call.
	        if (resetNeeded)
	        {
	        	settings.resetSettings(0, resetCode);
	        }
	    }
	    catch (Throwable t)
	    {
	    	settings.logException(5, "phone.LoadFirstSettings", t);
	    }
	}




    /**
     * Reads the settings every later stage depends on: directories and log options, platform flags
     * and API ports, language, server and upper-server addresses, local IP and IP stack,
     * auto-provisioning and ed137 options. It starts the resolver task once the IP stack is set,
     * may reset the subscription counters and ends with frame.jbInit. Most reads pass the current
     * field value as the fallback, so an absent key keeps it.
     */
    private void loadBaseSettings()
    {


        /**
         * ************************************************************************
         *
         * LOG* fields from file
         ************************************************************************
         */
        PhoneCore.passPhrase = settings.getString("passPhrase", PhoneCore.passPhrase);
        // The user directory is resolved and normalized; only a non-empty result replaces
        // userDirectory, and it also becomes localProfile.
        String strlocalprofile = settings.normalizePath(settings.resolvePath(settings.getString("userdirectory", settings.userDirectory)));
        if (strlocalprofile.length() > 0)
        {
            settings.userDirectory = strlocalprofile;
            settings.localProfile = strlocalprofile;
        }
        settings.shortUserDirectory = settings.normalizePath(settings.resolvePath(settings.getString("shortuserdirectory", settings.shortUserDirectory)));
        settings.storageDir = settings.normalizePath(settings.resolvePath(settings.getString("storagedir", settings.storageDir)));
        // Storage and log directories are created as soon as they are known, so later file writes
        // find them.
        if (settings.storageDir.length() > 0)
        {
            settings.createDirectory(settings.storageDir);
        }
        settings.logPath = settings.normalizePath(settings.resolvePath(settings.getString("logpath", settings.logPath)));
        if (settings.logPath.length() > 0)
        {
            settings.createDirectory(settings.logPath);
        }

        try
        {
            // logview is read after canopenlogview and so overrides it when both are given.
            PhoneCore.logView = settings.getInt("canopenlogview", PhoneCore.logView);
            PhoneCore.logView = settings.getInt("logview", PhoneCore.logView);
            PhoneCore.maxLogLevel = settings.getInt("maxloglevel", PhoneCore.maxLogLevel);
            PhoneCore.minLogLevel = settings.getInt("minloglevel", PhoneCore.minLogLevel);
            settings.logLevel = settings.getInt("loglevel", settings.logLevel);
            PhoneCore.useLoggerThread = settings.getInt("useloggerthread", PhoneCore.useLoggerThread);
            settings.logPolling = settings.getInt("logpolling", settings.logPolling);
            // Applied only after all log keys are read, and again near the end of this method.
            settings.applyLogSettings();
            PhoneCore.extClockDiff = settings.getLong("extclockdiff", PhoneCore.extClockDiff);

            PhoneCore.fromExe = settings.getBool("fromexe", PhoneCore.fromExe);

            // Platform names are lowercased with PhoneCore.defaultLocale and trimmed before
            // matching.
            String platformName = settings.getString("platform", "").toLowerCase(PhoneCore.defaultLocale).trim();
            if (platformName.length() > 0)
            {
                // onPlatformSet runs before PhoneCore.platform holds the new name.
                settings.onPlatformSet();
                PhoneCore.platform = platformName;

                // "web" selects web and the desktop and service names select desktop; any other
                // name leaves both flags as they were.
                if (platformName.equals("web"))
                {
                    PhoneCore.isWeb = true;
                    PhoneCore.isDesktop = false;
                }
                else
                {
                    if (platformName.equals("desktop") || platformName.equals("windesktop") || platformName.equals("winservice") || platformName.equals("winsdk")
                            || platformName.equals("linmacservice") || platformName.equals("macservice") || platformName.equals("linservice") || platformName.equals("linwinservice"))
                    {
                        PhoneCore.isWeb = false;
                        PhoneCore.isDesktop = true;
                    }
                }
                // Service flags: winservice is a plain service, the four unix-style names also set
                // isUnixService, and winsdk sets isService and isSdk.
                if (platformName.equals("winservice"))
                {
                    PhoneCore.isService = true;
                }
                if (platformName.equals("linmacservice") || platformName.equals("macservice") || platformName.equals("linservice") || platformName.equals("linwinservice"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isUnixService = true;
                } else
                    if (platformName.equals("winsdk"))
                    {
                        PhoneCore.isService = true;
                        PhoneCore.isSdk = true;
                    }
            }

            // API port selection, where the first matching branch wins: unix service, then
            // webPortMode, then SDK, then other services, then a desktop still holding web-style
            // ports, then a web run still holding desktop ports. Each branch writes apiPort,
            // apiSecondaryPort and apiConnectPort as a set, or leaves them to setServiceApiPorts.
            if (PhoneCore.isUnixService)
            {
                PhoneCore.isService = true;
                settings.setServiceApiPorts();
                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneCore.intToString(settings.apiConnectPort));
            }
            else
                if (PhoneCore.webPortMode)
                {
                    // Web port mode uses no primary port, 19422 as secondary and 19421 to connect;
                    // a unix-style platform name still switches to service ports.
                    settings.apiPort = 0;
                    settings.apiSecondaryPort = 19422;
                    settings.apiConnectPort = 19421;

                    if (platformName.equals("linmacservice") || platformName.equals("macservice") || platformName.equals("linservice") || platformName.equals("winlinservice") || platformName.equals("linwinservice"))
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
                        // SDK ports; automatic API configuration is turned off.
                        settings.apiPort = 18622;
                        settings.apiSecondaryPort = 18622;
                        settings.apiConnectPort = 18621;
                        frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneCore.intToString(settings.apiConnectPort));
                        settings.autoApiConfig = 0;
                    }
                    else
                        if (PhoneCore.isService)
                        {
                            // Windows-style service ports; the unix names move to
                            // setServiceApiPorts instead.
                            settings.apiPort = 18522;
                            settings.apiSecondaryPort = 18522;
                            settings.apiConnectPort = 18521;
                            if (platformName.equals("linmacservice") || platformName.equals("macservice") || platformName.equals("linservice") || platformName.equals("winlinservice") || platformName.equals("linwinservice"))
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
                                // A desktop run that still has the web defaults (apiPort 19422, or
                                // secondary 0 or 19422) moves to 18422/18422/18421. Example:
                                // apiPort 19422 gives 18422.
                                settings.apiPort = 18422;
                                settings.apiSecondaryPort = 18422;
                                settings.apiConnectPort = 18421;
                                frame.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneCore.intToString(settings.apiConnectPort));
                            }
                            else
                            {
                                if (PhoneCore.isWeb)
                                {
                                    // The reverse case: a web run still on desktop port 18422
                                    // moves to 19422, no secondary port and connect port 19421.
                                    // Other ports are left alone.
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

            // Above level 9, JVM-wide SSL and HTTP debug output is turned on through system
            // properties, which affects the whole process.
            if (settings.logLevel > 9)
            {
                PhoneCore.setSystemProperty("javax.net.debug", "all");
                PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");

            }

            if (settings.logLevel > 7)
            {
                PhoneCore.verboseLog = true;
            }

            // File logging default by log level: below 2 it is forced off, above 4 it is forced
            // on, and levels 2 to 4 keep it. Example: level 5 with canLogToFile 0 gives 1. The
            // canlogtofile key read below overrides the default either way.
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

            // Parsed with a fallback of 0 when the text is not a number.
            frame.generatedhkeys = PhoneCore.strToInt(settings.getString("generatedhkeys", ""), 0);

            settings.canLogToFile = settings.getInt("canlogtofile", settings.canLogToFile);

            // Log window choice. logView above 2 always creates the LogFrame. logView 2 creates it
            // only when both log levels exceed 2 and the app is not embedded, web, SDK, headless
            // or service. Otherwise only the button's visibility is set: hidden for a negative
            // logView, or for 0 and 1 when those conditions fail. Example: logView 2 with the
            // conditions failing shows the button without a LogFrame.
            if ((PhoneCore.logView > 1) && ((PhoneCore.logView > 2) || ((settings.logLevel > 2) && (settings.currentLogLevel > 2) && !PhoneCore.isEmbedded && !PhoneCore.isWeb && !PhoneCore.isSdk && !PhoneCore.isHeadless && !PhoneCore.isService)))
            {
                frame.jButton16.setVisible(true);

                // The LogFrame is 640x480, titled with the translated "Logs" and handed to
                // settings.setLogFrame.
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
        catch (Throwable e)
        {
            // Any failure in the logging or platform block is logged at level 1, and the method
            // continues with the language settings.
            settings.logException(1, "phone.wp.logframe", e);
        }


        /**
         * ************************************************************************
         *
         * LANGUAGE & LOCALE fields from file
         ************************************************************************
         */
        try
        {
            // The locale is applied before the language.
            settings.setLocale(settings.getString("locale", ""));
            settings.setLanguage(settings.getString("language", ""));
            // With neither a language id nor a language code, languageId becomes -1.
            if ((PhoneCore.languageId < 1) && (PhoneCore.languageCode.length() < 1))
            {
                PhoneCore.languageId = -1;
            }
        }
        catch (Throwable e)
        {
            settings.logException(2, "phone.lang", e);
        }

        try
        {
            if (frame.mainthread != null)
            {
                frame.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }
        }
        catch (Throwable e)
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
        // Server address chain: serveraddress_orig (falling back to defaultServerAddress), then
        // serveraddress_user, then serveraddress. The first non-empty value goes into the frame's
        // server field with source 1, followed by serverAddressChanged.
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

        // upperserver is read after upperserveraddress and wins when both exist. All upper-server
        // values are lowercased with defaultLocale and trimmed.
        settings.upperServerAddress = settings.getString("upperserveraddress", settings.upperServerAddress).toLowerCase(PhoneCore.defaultLocale).trim();
        settings.upperServerAddress = settings.getString("upperserver", settings.upperServerAddress).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerDomain = settings.getString("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerIp = settings.getString("upperserverip", PhoneCore.upperServerIp).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperProxy = settings.getString("upperproxy", PhoneCore.upperProxy).toLowerCase(PhoneCore.defaultLocale).trim();
        PhoneCore.upperServerTransport = settings.getInt("upperservertransport", PhoneCore.upperServerTransport);

        // Fills gaps between the three upper-server values: the address falls back to the domain,
        // then to the IP, and the domain falls back to the address. Example: with only
        // upperserverip set, address and domain both equal that IP.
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

        // favlocalip is read after fawlocalip and overrides it.
        settings.favLocalIp = settings.getString("fawlocalip", settings.favLocalIp).trim();
        settings.favLocalIp = settings.getString("favlocalip", settings.favLocalIp).trim();
        settings.localSdpIp = settings.getString("localsdpip", settings.localSdpIp);
        settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);

        // The trimmed local IP is passed through setLocalIp.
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
            // A JVM preference for IPv4 turns IPv6 off and IPv4 on. The IPv6 check below runs
            // afterwards, so when both JVM properties are true IPv6 ends up enabled with preferIpv
            // 2. The config keys read next override both.
            settings.ipv6Enabled = false;
            settings.ipv4Enabled = true;
        }

        if (PhoneCore.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
        {
            settings.ipv6Enabled = true;
            settings.preferIpv = 2;
        }

        // Config keys override the JVM-derived values; hasipv6 is read after enableipv6 and wins.
        settings.inet = settings.getInt("inet", settings.inet);
        settings.ipv6Enabled = settings.getBool("enableipv6", settings.ipv6Enabled);
        settings.ipv6Enabled = settings.getBool("hasipv6", settings.ipv6Enabled);
        settings.ipv4Enabled = settings.getBool("hasipv4", settings.ipv4Enabled);
        settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);
        settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
        settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);

        // Detection results are cleared and ipvState is set to 2 before configureIpStack runs.
        settings.ipv6Detected = false;
        settings.ipv4Detected = false;
        settings.ipvState = 2;

        // configureIpStack gets the raw key texts, empty when a key is absent. inet defaults to
        // the current inet as text, serveraddress to the frame's server field and proxyaddress to
        // PhoneCore.proxyAddress.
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
        // The resolver task (COMMON_INIT2) starts here, after the IP stack is configured, unless
        // skipResolver is set.
        if (!settings.skipResolver)
        {
            new AsyncTaskThread(settings, AsyncTaskThread.COMMON_INIT2);
        }


        // Provisioning and contact sources are read before autoProvisioning and loadContacts are
        // normalized below.
        settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();
        settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
        settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();
        settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();
        settings.autoProvisioning = settings.getInt("fautoprovisioning", settings.autoProvisioning);
        settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);
        // autoProvisioning collapses to 3 or 0. It becomes 3 when above 3, when above 1 with
        // ftp_addr set, or when above 0 with ftp_autoprovisioning set; otherwise it becomes 0.
        // Example: 2 without any address gives 0; 1 with ftp_autoprovisioning gives 3.
        if ((settings.autoProvisioning > 3) || ((settings.autoProvisioning > 1) && (settings.ftpAddr.length() > 0)) || ((settings.autoProvisioning > 0) && (settings.ftpAutoProvisioning.length() > 0)))
        {
            settings.autoProvisioning = 3;
        }
        else
        {
            settings.autoProvisioning = 0;
        }
        // loadContacts becomes 4 when above 4, when above 2 with ftp_addr set, or when above 1
        // with ftp_contacts set. Other values above 1 drop to 1, and 0, 1 or negatives stay.
        // Example: 3 without an ftp address gives 1.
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
        // Second call, made after the later log-related reads.
        settings.applyLogSettings();

        settings.ed137 = settings.getInt("ed137", settings.ed137);
        // ed137 is applied right after it is read.
        settings.applyEd137Settings();

        settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
        settings.defPtt = settings.getInt("defptt", settings.defPtt);
        settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
        settings.pttId = settings.getInt("pttid", settings.pttId);
        settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

        try
        {
            // initCounter grows by one on every call. Example: on the 202nd call 202 % 101 is 0,
            // so the counters reset if resetCountersEnabled is set.
            settings.initCounter = settings.initCounter + 1;
            // reset the subscription counters every 101st init or after too many failures
            if (PhoneCore.resetCountersEnabled && (settings.initCounter % 101 == 0 || settings.subsFailCount > 30))
            {

                // The log line names the cause; a subsFailCount over 30 is reported even when the
                // periodic case also applies.
                if (settings.subsFailCount > 30)
                {
                    frame.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                }
                else
                {
                    frame.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                // subsState goes to 6 and subsIndex to -1, the target and ids are emptied, and
                // every counter, including subsFailCount, is zeroed.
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
                // The subscriber object is reset only when it is present and hasSubscriber is set.
                if (settings.hasSubscriber && (settings.subscriber != null))
                {
                    settings.subscriber.reset();
                }
                // A config save is started asynchronously and its handle is kept on the frame.
                frame.asynccfgsave = PhoneCore.startAsyncCfgSave();
            }

            // Runs in the same try as the counter reset, so an exception there skips frame.jbInit.
            frame.jbInit();

        }
        catch (Throwable e)
        {
            settings.logException(1, "jbinit", e);
        }
    }



	/**
	 * Reads per-feature parameters through the getXxxParam readers, most with the current field
	 * value as fallback, so an absent key keeps the value. Where several keys map to one field
	 * they are read in sequence and the last present key wins. Some values are then adjusted by
	 * license level, load or other fields. The large block from REGISTER onwards has one catch, so
	 * an exception there skips everything after it and sets initErrorState to 3.
	 */
	private void loadSettings()
	{
			// Above log level 4, logWindowMode becomes at least 1, button 29 is enabled and shown,
			// and label7 is hidden.
			if(settings.logLevel>4){
				if(settings.logWindowMode<1)
					settings.logWindowMode=1;
				frame.jButton29.setEnabled(true);
				frame.jButton29.setVisible(true);
				frame.label7.setVisible(false);
			}

			try{
				// With labelMode below 3, label7 shows the formatted labelText or is hidden when
				// the text is empty; higher modes leave label7 alone.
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
			// The compact layout is parsed with Boolean.valueOf, so only "true" in any case
			// counts, and "yes" or "1" give false. The default follows compactDefault.
			if ( (settings!=null) && (settings.compactDefault) )
				frame.iscompact=Boolean.valueOf(settings.getStringParam("compact", "true")).booleanValue();
			else
				frame.iscompact=Boolean.valueOf(settings.getStringParam("compact", "false")).booleanValue();
			// Auto-call follows the compact layout except in simple mode; applyConfiguration later
			// reads the call and autocall keys and may change it again.
			frame.auto_call=frame.iscompact;
			if(PhoneCore.simpleMode)
				frame.auto_call=false;
		}
		catch (Throwable e) {}
        //-------------------------------------
        try {
			PhoneCore.serverAddress=settings.getStringParam("serveraddress", PhoneCore.preconfigServerAddress).trim();

			settings.displaySipUsername=settings.getBoolParam("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName=settings.getBoolParam("displaydisplayname", settings.displayDisplayName);

			// The key bytes are rebuilt from fastencryptkey on every load, even when the key did
			// not change.
			settings.fastEncrypt=settings.getBoolParam("fastencrypt", settings.fastEncrypt);
			PhoneCore.fastEncryptKey=settings.getStringParam("fastencryptkey", PhoneCore.fastEncryptKey);
			settings.fastEncryptKeyData=PhoneCore.makeEncryptKey(PhoneCore.fastEncryptKey);

			// Turning off either display flag hides both its label and its field.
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

			// Registration. The register value is first tested with isTrueValue, which sets both
			// auto-register flags to at least 1 or to 0. Exact strings then decide: "false" or "0"
			// turn registration and mustConnect off, "true" or "2" keep at least 1, and "2" also
			// sets mustConnect. Any other value, including an empty one, leads to a decision based
			// on the credentials found.
			String registerValue=settings.getStringParam("register", "");
			if(settings.isTrueValue(registerValue,false)) {
				if(frame.auto_register<1)
					frame.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
			}
			else {
				frame.auto_register=0;
				settings.autoRegister=0;
			}

			if(registerValue.equals("false")||registerValue.equals("0")){
				frame.auto_register=0;
				settings.autoRegister=0;
				settings.mustConnect=false;
			}
			else if(registerValue.equals("true")||registerValue.equals("2")){
				if(frame.auto_register<1)
					frame.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
				if(registerValue.equals("2")){
					settings.mustConnect=true;
				}
			}
			else{
				// No explicit register value: registerStatus is reset, and the decision below
				// depends on the credentials found.
				settings.registerStatus=0;
				// User name search, where the first non-empty value wins: the frame's username
				// field, its auth username field, then the keys username, t47r41, sipusername,
				// authusername, sipuser, user, usr and callerid. Most go through decodeCredential;
				// user and usr do not.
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

				settings.credentialState=-1;
				// Password search, where the first non-empty value wins: password (defaulting to
				// settings.password), sippassword, pwd, f83bgg63sp and md5; pwd and md5 are not
				// decoded.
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

				// Simple mode keeps only auto-register values of 2 or more. Otherwise a user with
				// a password hash, or a user with a password, raises both to at least 1; the
				// USERNAME and PASSWORD placeholders and the MD5AUTH hash do not count. With no
				// usable credentials, values below 2 drop to 0. Example: user "alice" with
				// password "x" and no hash gives 1.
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
				else if( (user!=null)&&(password!=null)&&(user.length()>0)&&(password.length()>0) && ( !user.equals("USERNAME")&&(!password.equals("PASSWORD"))))
				{
					if (frame.auto_register<1)
						frame.auto_register=1;
					if(settings.autoRegister<1)
						settings.autoRegister=1;
				}
				else
				{
					if(frame.auto_register<2)
						frame.auto_register=0;
					if(settings.autoRegister<2)
						settings.autoRegister=0;
				}
			}

			// settings.autoRegister is overwritten with the frame's value, so the frame field
			// decides the final result.
			settings.autoRegister=frame.auto_register;
			// Both flags use Boolean.valueOf, so only the text "true" in any case enables them.
			frame.auto_capabilityrequest=Boolean.valueOf(settings.getStringParam("capabilityrequest", "false")).booleanValue();
			frame.auto_natkeepalive=Boolean.valueOf(settings.getStringParam("natkeepalive", "false")).booleanValue();

		} catch (Throwable e) {}

  //------------------------------------------
		//2. WPAPI
 	 	 //------------------------------------------
    	try {
    			// WPAPI listener and connection settings; each keeps its current value when its
    			// key is absent.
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
    			// Rewrite rules start from the defaults; filters, numpxrewrite and numrewriterules
    			// are read in that order, each replacing the earlier value when present.
    			settings.numberRewriteRules= settings.defaultNumberRewriteRules();

    			settings.numberRewriteRules=settings.getStringParam("filters", settings.numberRewriteRules).trim();
				settings.numberRewriteRules=settings.getStringParam("numpxrewrite", settings.numberRewriteRules).trim();
				settings.numberRewriteRules=settings.getStringParam("numrewriterules", settings.numberRewriteRules).trim();
				settings.numberRewriteRulesAdv=settings.getStringParam("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();
				if((settings.logLevel>=5)&&((settings.numberRewriteRules.length()>0)||(settings.numberRewriteRulesAdv.length()>0)))
					frame.PutToDebugLog(5,"EVENT, number rewrite rules: "+settings.numberRewriteRules+" / "+settings.numberRewriteRulesAdv);
				settings.blacklist=settings.getStringParam("blacklist", settings.blacklist).trim();
				settings.whitelist=settings.getStringParam("whitelist", settings.whitelist).trim();
				settings.blockMode=settings.getIntParam("blockmode", settings.blockMode);

				settings.mediaEncExt=settings.getStringParam("mediaenchext", settings.mediaEncExt).trim();

				PhoneCore.brandId=settings.getIntParam("brandid", PhoneCore.brandId);

				// PRESENCE
				settings.preparePresence();
				// Presence is prepared before the keys are read. An enablePresence already at 3 or
				// more is not read from the key, and -1 becomes 1.
				if(PhoneCore.enablePresence<3)
					PhoneCore.enablePresence=settings.getIntParam("enablepresence", PhoneCore.enablePresence);
				if(PhoneCore.enablePresence==-1)
					PhoneCore.enablePresence=1;
				settings.enablePresenceSip=settings.getIntParam("enablepresencesip", settings.enablePresenceSip);
				if((PhoneCore.enablePresence==1)||(PhoneCore.enablePresence==-1))
				{
					// With presence at 1, a per-value key, enablepresencesip_ plus the suffix
					// built from a runtime value, can override the general enablepresencesip.
					settings.enablePresenceSip=settings.getIntParam("enablepresencesip_"+settings.toKeySuffix(settings.getRuntimeValue(75149)), settings.enablePresenceSip);
				}
				// As with presence, an enableBlf of 3 or more is not read from the key.
				if(PhoneCore.enableBlf<3)
					PhoneCore.enableBlf=settings.getIntParam("enableblf", PhoneCore.enableBlf);

				//------------------------------------------------
    			String systemUser=settings.getStringParam("systemusername", "").trim();
    			// A new system user name is stored only when it is non-empty, differs from the
    			// current one and is not the USERNAME placeholder.
    			if((systemUser.length()>0)&&(!PhoneCore.systemUsername.equals(systemUser)) && ( !systemUser.equals("USERNAME") ))
    			{
    				PhoneCore.systemUsername=systemUser;
    				settings.saveStringSetting("systemusername", PhoneCore.systemUsername);
    			}
				//-----
				settings.jTime=settings.getStringParam("jtime", settings.jTime);
				// jhour and jmin default to -1 on every load; the timed job is scheduled only for
				// a jmin of 0 or more.
				settings.jHour=settings.getIntParam("jhour", -1);
				settings.jMin=settings.getIntParam("jmin", -1);
				if(settings.jMin>=0){
					settings.scheduleTimedJob();
				}
				PhoneCore.packageName=settings.getStringParam("packagename", PhoneCore.packageName).trim();
				PhoneCore.fcmClientId=settings.getStringParam("fcmclientid", PhoneCore.fcmClientId).trim();
				PhoneCore.fcmGateway=settings.getStringParam("fcmgateway", PhoneCore.fcmGateway).trim();
				// lasthasfcm is read only while the field still holds -5.
				if(PhoneCore.lastHasFcm==-5) PhoneCore.lastHasFcm=settings.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);
				// Push settings are applied when forced or not configured yet, with
				// pushNotificationsDefault as the fallback.
				if(settings.forcePushSettings||(settings.pushConfigured!=true))
					settings.applyPushNotifications(settings.getIntParam("pushnotifications", PhoneCore.pushNotificationsDefault),7);

				// brandname is read after brandnamestr and wins.
				PhoneCore.brandName=settings.getStringParam("brandnamestr", PhoneCore.brandName).trim();
				PhoneCore.brandName=settings.getStringParam("brandname", PhoneCore.brandName).trim();
				PhoneCore.licenseId=settings.getStringParam("licenseid", PhoneCore.licenseId).trim();

				PhoneCore.tunnelServerAddress=settings.getStringParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
				PhoneCore.preconfigServerAddress=settings.getStringParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();

				settings.opusExt=settings.getStringParam("opusext", settings.opusExt).trim();

				//-------------

				settings.dropDuplicatePackets=settings.getIntParam("dropduplicatepackets", settings.dropDuplicatePackets);

				///-----------------------------
				String presenceValue=settings.getStringParam("lastpresence", settings.lastPresence);
				// A non-empty lastpresence is kept; "invisible" records the current time in
				// invisibleSince, and any other value clears it to 0.
				if(presenceValue.length()>0){
					settings.lastPresence=presenceValue;
					if(settings.lastPresence.equalsIgnoreCase("invisible"))
						settings.invisibleSince=PhoneCore.currentTime();
					else
						settings.invisibleSince=0;
				}
				settings.proxyUser=settings.getStringParam("proxyusername", settings.proxyUser).trim();
				settings.proxyPassword=settings.getStringParam("proxypassword", settings.proxyPassword).trim();
				settings.remoteProxyUsername=settings.getStringParam("remoteproxyusername", settings.remoteProxyUsername).trim();
				settings.remoteProxyPassword=settings.getStringParam("remoteproxypassword", settings.remoteProxyPassword).trim();
				settings.acceptText=settings.getStringParam("accepttext", settings.acceptText).trim();
				settings.rejectText=settings.getStringParam("rejecttext", settings.rejectText).trim();
				settings.getSockLocalIp=settings.getIntParam("getsocklocalip", settings.getSockLocalIp);

				//--------------------
				//codec pt
				if(settings.getStringParam("g7221payload", "").length()>0){
					// Each payload key is read only when present, and its number is then
					// registered with setPayloadType under that codec's constant.
					settings.g7221Payload=settings.getIntParam("g7221payload", settings.g7221Payload);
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

				// A positive opusallpayload puts the same payload number into all four opus
				// payload fields.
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
					// The license text is rebuilt from licensedTo, versionName, the description
					// and the new contact.
					settings.licenseText=settings.licensedTo+","+PhoneCore.versionName+" "+settings.licenseDescription+". "+settings.licenseContact;
				}
				PhoneCore.sdpSessionName=settings.getStringParam("sdpsessionname", PhoneCore.sdpSessionName).trim();
				settings.remoteDeviceId=settings.getStringParam("rdeviceid", settings.remoteDeviceId).trim();
				settings.supportList=settings.getStringParam("supportlist", settings.supportList).trim();
				settings.deviceAddress=settings.getStringParam("deviceaddress", settings.deviceAddress).trim();
				settings.email=settings.getStringParam("email", settings.email).trim();
				PhoneCore.sipProto=settings.getStringParam("sipproto", PhoneCore.sipProto).trim();
				// A colon is appended when missing. Example: "sips" becomes "sips:", while "sip:"
				// stays.
				if((PhoneCore.sipProto.length()>0) && (PhoneCore.sipProto.charAt(PhoneCore.sipProto.length()-1)!=':'))
					PhoneCore.sipProto=PhoneCore.sipProto+":";

				// IMS options are applied only when ims3gpp or ims3gp is given; ims3gpp is read
				// last and wins.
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

				// With SMS enabled, an unset (negative) composing flag and offline chat become 0
				// before the sendchatiscomposing key can set them.
				if((PhoneCore.ims3gppSms>0)&&(PhoneCore.sendChatIsComposing<0)) PhoneCore.sendChatIsComposing=0;
				if((PhoneCore.ims3gppSms>0)&&(PhoneCore.offlineChat<0)) PhoneCore.offlineChat=0;

				PhoneCore.sendChatIsComposing=settings.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);


				// enable_3pcc overrides 3pcc. Values above 1 need license level 40, otherwise they
				// drop to 1; the warning is shown only when the 3pcc key itself was given.
				PhoneCore.enable3pcc=settings.getIntParam("3pcc", PhoneCore.enable3pcc);
				PhoneCore.enable3pcc=settings.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
				if((PhoneCore.enable3pcc>1)&&(PhoneCore.licenseLevel<40))
				{
					PhoneCore.enable3pcc=1;

				if(settings.getStringParam("3pcc", "").length()>0)
					settings.showWarning("WARNING, 3PCC "+settings.licenseWarningText);
				}

				settings.tlsVersion=settings.getStringParam("tlsversion", settings.tlsVersion).trim();

				// Transport: itransport, then transport as a number. A negative result falls back
				// to defaultTransport, then to the current transport, then to 0. Example: -1, -1
				// and 1 give 1. TLS (2) needs license level 40, otherwise TCP (1) is used with a
				// warning.
				int itransport=settings.getIntParam("itransport", settings.transportSetting);
				settings.transportSetting=settings.getIntParam("transport", itransport);
				int transportValue=settings.transportSetting;
				if(transportValue<0)
					transportValue=settings.defaultTransport;
				if(transportValue<0)
					transportValue=settings.transport;
				if(transportValue<0)
					transportValue=0;
				settings.transport=transportValue;
				if((settings.transport==2) &&(PhoneCore.licenseLevel<40)){
					settings.transport=1;
					settings.showWarning("WARNING, TLS "+settings.licenseWarningText);
				}

				// A textual transport overrides the number: udp gives 0, tcp 1, tls 2 when
				// licensed and otherwise 1 with a warning, and http 2.
				String transportName=settings.getStringParam("transport", "");
				if(transportName.equalsIgnoreCase("udp")){settings.transport=0;settings.transportSetting=0;}
				else if(transportName.equalsIgnoreCase("tcp")){settings.transport=1;settings.transportSetting=1;}
				else if(transportName.equalsIgnoreCase("tls")){
					if(PhoneCore.licenseLevel>=40){settings.transport=2;settings.transportSetting=2;}
					else {settings.transport=1;settings.transportSetting=1;
					settings.showWarning("WARNING, TLS "+settings.licenseWarningText);}
				}
				else if(transportName.equalsIgnoreCase("http")){settings.transport=2;settings.transportSetting=2;}

				//media encryption
				settings.mediaEncryption=settings.getIntParam("mediaenc", settings.mediaEncryption);
				// mediaencryption overrides mediaenc, and the result is kept as
				// mediaEncryptionOriginal.
				settings.mediaEncryption=settings.getIntParam("mediaencryption", settings.mediaEncryption);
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
				// showServerInput 1 is resolved now: 0 when a server is already known, else 2.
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

				// ssidMatched is set only when an SSID code is configured and the ssidcode key
				// matches it, ignoring case.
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

				// serveraddressfirst fills directServerAddress only when it is still empty.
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

				// Connection types 3, 4 and 5 without a direct server use connectMode 2 and turn
				// STUN off unless useStun is 5 or more; the STUN keys below can set it again.
				if(((settings.getConnectionType()==3)||(settings.getConnectionType()==4)||(settings.getConnectionType()==5))&&(PhoneCore.directServerAddress.length()<1)){
					settings.connectMode=2;
					if(PhoneCore.useStun<5)
						PhoneCore.useStun=0;
				}

				settings.useRport=settings.getIntParam("userport", settings.useRport);
				settings.useRport=settings.getIntParam("use_rport", settings.useRport);

				// Four STUN keys are read in sequence and the last present one wins; values above
				// 5 become 2.
				PhoneCore.useStun=settings.getIntParam("usestun", PhoneCore.useStun); //--------
				PhoneCore.useStun=settings.getIntParam("use_stun", PhoneCore.useStun);
				PhoneCore.useStun=settings.getIntParam("use_fast_stun", PhoneCore.useStun);
				PhoneCore.useStun=settings.getIntParam("fast_stun", PhoneCore.useStun);
				if(PhoneCore.useStun>5) PhoneCore.useStun=2;

				// The same four keys are read again from the frame's parameters with default 1; a
				// result below 1 turns RTP STUN off before the rtpstun keys are read.
				int ustun=frame.getParameter("usestun", 1);
				ustun=frame.getParameter("use_stun", ustun);
				ustun=frame.getParameter("use_fast_stun", ustun);
				ustun=frame.getParameter("fast_stun", ustun);

				if(ustun<1) PhoneCore.rtpStun=0;

				PhoneCore.rtpStun=settings.getIntParam("rtpstun", PhoneCore.rtpStun);
				PhoneCore.rtpStun=settings.getIntParam("use_rtpstun", PhoneCore.rtpStun);

				if((PhoneCore.rtpStun==0)&&(PhoneCore.p2pRtp<2)) { }

				// RTP STUN 1 is changed to -1 when a runtime address is on the LAN, or when it
				// shares a subnet with the address stored for it.
				if(PhoneCore.rtpStun==1){
					if(settings.isLanAddress(settings.getRuntimeValue(45562))) {
						PhoneCore.rtpStun=-1; ///no ice on local addresses

						if(settings.logLevel>=5)
							settings.putToLog(5,"EVENT, turn off rtp stun on lan a "+settings.getRuntimeValue(45562));
					}
					else {
						String storedSubnetAddress=settings.getStoredValue(settings.toSettingKey(settings.getRuntimeValue(45563)));
						if(settings.isSameSubnet(storedSubnetAddress,settings.getRuntimeValue(45563))) {
							PhoneCore.rtpStun=-1; ///no ice on the same subnet

							if(settings.logLevel>=5)
								settings.putToLog(5,"EVENT, turn off rtp stun on same subnet a "+settings.getStoredValue(settings.toSettingKey(settings.getRuntimeValue(45563)))+" "+settings.getRuntimeValue(45563));
						}
					}

				}
				settings.dnsRecordTimeout=settings.getIntParam("dnsrecordtimeout", settings.dnsRecordTimeout);

				// Peer-to-peer RTP keys are read in sequence, with use_fast_ice last.
				PhoneCore.p2pSignaling=settings.getIntParam("p2psignaling", PhoneCore.p2pSignaling); //--------
				PhoneCore.p2pRtp=settings.getIntParam("p2prtp", PhoneCore.p2pRtp);
				PhoneCore.p2pRtp=settings.getIntParam("fast_ice", PhoneCore.p2pRtp);
				PhoneCore.p2pRtp=settings.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
				PhoneCore.p2pRtpEncrypt=settings.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);
				// Logged at level 5 when peer-to-peer RTP is off.
				if(PhoneCore.p2pRtp<1) {
					settings.putToLog(5,"EVENT, not using p2prtp");
				}
				// aqtest above 0 turns peer-to-peer RTP and STUN off.
				settings.aqTest=settings.getIntParam("aqtest", settings.aqTest); //--------
				//////---------------------------------
				if(settings.aqTest>0){
					PhoneCore.p2pRtp=0;
					PhoneCore.useStun=0;
				}
				//-----------------------------------
				settings.waitForStun=settings.getIntParam("waitforstun", settings.waitForStun); //--------
				settings.mediaenchWaitMs=settings.getIntParam("waitformediaench", settings.mediaenchWaitMs); //--------

				PhoneCore.enableMediaEnc= settings.getIntParam("enablemediaench", PhoneCore.enableMediaEnc);
				// enablemediaench 0 turns native audio off; the usenativeaudio key read much later
				// can turn it on again.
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
					// Codec enables: each codec has several alias keys read in sequence, so the
					// last present alias wins. Opus WB is fed first by opus, useopus and use_opus,
					// then by the opuswb aliases.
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
					settings.opusPacketLoss=settings.getIntParam("opus_cfg_loss", settings.opusPacketLoss);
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
					// alwaysAllowLowCodec 1 is cleared as soon as any of the listed explicit codec
					// keys is present.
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
					// redialonfail 0 caps allowRecall at 1, 1 raises it to at least 3, and the
					// default 2 leaves it as it is; the allowrecall key then overrides.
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
					settings.allowRecall=settings.getIntParam("allowrecall", settings.allowRecall);
					settings.jitterSize=settings.getIntParam("jittersize", settings.jitterSize);
					// A jittersize outside 0..6 falls back to 3.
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

					// Streaming keys are read only with a streaming license; otherwise a warning
					// is shown when any of three streaming keys is given.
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

					// Extra accounts are read only above license level 30.
					if(PhoneCore.licenseLevel>30){
						settings.extraRegisterAccounts=settings.getStringParam("extraregisteraccounts", settings.extraRegisterAccounts);
						settings.oldFcmAccounts=settings.getStringParam("oldfcmaccounts", settings.oldFcmAccounts);
					}

					settings.acceptSrvExpire=settings.getIntParam("acceptsrvexpire", settings.acceptSrvExpire);
					settings.registerInterval=settings.getLongParam("registerinterval", settings.registerInterval);

					settings.actualRegisterExpiresVal=settings.getLongParam("actualregisterexpires_val", settings.actualRegisterExpiresVal);
					// The divisor is read only when given, with 2.0 as the fallback passed to
					// toFloat.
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
					// usecommdevice 0 maps to focusAudio 1 and 1 to 2; the focusaudio key read
					// later overrides.
					PhoneCore.useCommDevice=usecommdev;
					if(usecommdev==0) settings.focusAudio=1;
					else if(usecommdev==1) settings.focusAudio=2;

					// An unset disableSameCall gets a default by mode: 1 for endpoint, desktop and
					// console modes and 0 for web, simple and applet modes. The key then
					// overrides.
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

						// Voice recording needs license level 30 and a voice record license;
						// otherwise it is turned off with a warning.
						if((settings.voiceRecording>0)&&((PhoneCore.licenseLevel<30)||(PhoneCore.voiceRecordLicense<1))){
							settings.voiceRecording=0;
							settings.showWarning("WARNING,voice record "+settings.licenseWarningText);
						}

					// When voicerecording is given, a changed value is saved as
					// lastepvoicerecording. Otherwise the stored value is read and replaced only
					// when it is below 1 and differs.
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

					// On Android, a given androidvoicerecording key alone decides voice recording.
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
					// Synced voice recording needs enableAudioStreams of 3 or more.
					if(settings.enableAudioStreams<3)
						settings.syncVoiceRec=0;

					settings.voiceRecordingBuff=settings.getIntParam("voicerecordingbuff", settings.voiceRecordingBuff);
					settings.voiceRecFilename=settings.getIntParam("voicerecfilename", settings.voiceRecFilename);
					settings.voiceRecordingUploadSec=settings.getIntParam("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
					// uploadretry is read after ftpretry and wins.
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
					// the HTTP proxy that transport 5 asks for CONNECT (host[:port])
					settings.httpProxyAddress=settings.getStringParam("httpproxyaddress", settings.httpProxyAddress).trim();
					settings.httpProxyPort=settings.getIntParam("httpproxyport", settings.httpProxyPort);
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
					// ppPhone sets a fixed profile and send mode. It turns portKnockSend and
					// handleFeKey on only while they are unset (negative). The portknock and
					// handlefekey keys read next still override them.
					if(PhoneCore.ppPhone>0){
						PhoneCore.phoneProfile=3;
						PhoneCore.sendToMode=2;
						if(PhoneCore.portKnockSend<0)
							PhoneCore.portKnockSend=1;
						if(PhoneCore.handleFeKey<0)
						PhoneCore.handleFeKey=1;
					}

					PhoneCore.portKnockSend=settings.getIntParam("portknock", PhoneCore.portKnockSend);
					PhoneCore.handleFeKey=settings.getIntParam("handlefekey", PhoneCore.handleFeKey);

					frame.PutToDebugLog(5,"EVENT, ppphone is "+PhoneCore.intToStr(PhoneCore.ppPhone)+"/"+PhoneCore.intToStr(PhoneCore.portKnockSend)+"/"+PhoneCore.intToStr(PhoneCore.handleFeKey));

					settings.checkSubscriptionState=settings.getIntParam("checksubscriptionstate", settings.checkSubscriptionState);
					settings.ackForAuthRequest=settings.getIntParam("ackforauthrequest", settings.ackForAuthRequest);

					// Timers: timer and timer3 below 1 become 10, and timer2 outside 1..1000
					// becomes 10. A timer2 other than 10 sets idleTimeout to timer2 * 12000, so 5
					// gives 60000; the idletimeut key read later can still override it.
					settings.timer1=settings.getLongParam("timer", settings.timer1);
					settings.timer2=settings.getLongParam("timer2", settings.timer2);
					settings.timer3=settings.getLongParam("timer3", settings.timer3);

					if(settings.timer1<1)
						settings.timer1=10;

					if(settings.timer3<1) //avoid zero
						settings.timer3=10;

					if((settings.timer2<1)||(settings.timer2>1000)) //avoid zero
						settings.timer2=10;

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

			// charset_sip is read after charset and wins.
			PhoneCore.sipCharset=settings.getStringParam("charset", PhoneCore.sipCharset);
			PhoneCore.sipCharset=settings.getStringParam("charset_sip", PhoneCore.sipCharset);
			PhoneCore.bytesCharset=settings.getStringParam("charset_bytes", PhoneCore.bytesCharset);
			PhoneCore.mediaCharset=settings.getStringParam("charset_media", PhoneCore.mediaCharset);

			// An unsupported SIP charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself
			// was the name, and to empty when that is unsupported too. Example: an unknown name
			// becomes UTF-8. An illegal name makes Charset.isSupported throw; the exception is
			// logged and the value stays as given.
			if(PhoneCore.sipCharset.length()>0) {

				try{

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
					
					settings.logDebugException(5,"phone.charset_sip not supported",e);
				}
			}
			// The same fallback applies to the bytes charset.
			if(PhoneCore.bytesCharset.length()>0) {

				try{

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
					// Alias pairs: the second key of each pair is read last and wins.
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
					PhoneCore.guiEnabled=settings.getBoolParam("hasgui", PhoneCore.guiEnabled);

					settings.localAddrFromSock= settings.getIntParam("localaddrfromsock", settings.localAddrFromSock);
					settings.udpConnect=settings.getIntParam("udpconnect", settings.udpConnect);
					settings.optionsAnswer=settings.getIntParam("optionsanswer", settings.optionsAnswer);
					settings.voicemail=settings.getIntParam("voicemail", settings.voicemail);
					settings.voicemailFailed=settings.getIntParam("voicemailfailed", settings.voicemailFailed);

					// adbtlc triggers one of two frame API calls for two specific values; any
					// other value does nothing.
					int esreason=settings.getIntParam("adbtlc",0);
					if(esreason==741)
						frame.API_SetBChange();
					else if(esreason==914){
						frame.API_SetAChange();
					}
					// Voicemail needs license level 30.
					if(PhoneCore.licenseLevel<30)
						settings.voicemail=0;

					PhoneCore.voicemailNumber=settings.getStringParam("voicemailnum", PhoneCore.voicemailNumber);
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

					// checkMicrophone 2 turns the device recorder on, and -1 turns it off.
					settings.checkMicrophone=settings.getIntParam("checkmicrophone", settings.checkMicrophone);
					if(settings.checkMicrophone==2)
						settings.useAudioDeviceRecord=true;
					else if (settings.checkMicrophone==-1)
						settings.useAudioDeviceRecord=false;

					// An explicit useaudiodevicerecord key adjusts both fields. As true or false
					// it is read as a boolean and checkMicrophone is moved to match: true lifts -1
					// to 0, and false drops 2 to 1. As -1, 0, 1 or 2 it sets both: -1 gives off
					// and 0, 0 gives on and 0, 1 gives on and 1, and 2 gives on and 2.
					if(settings.getStringParam("useaudiodevicerecord", "").length()>0)
					{
						settings.useAudioDeviceRecord=settings.getBoolParam("useaudiodevicerecord", settings.useAudioDeviceRecord);

						String strmic=settings.getStringParam("useaudiodevicerecord", "");
						if(  (strmic.equalsIgnoreCase("false"))||(strmic.equalsIgnoreCase("true")) )
						{
							if( (settings.useAudioDeviceRecord)&&(settings.checkMicrophone==-1) )
								settings.checkMicrophone=0;
							else if ( (!settings.useAudioDeviceRecord)&&(settings.checkMicrophone==2) )
								settings.checkMicrophone=1;

						}
						else if( (strmic.equals("-1"))||(strmic.equals("0"))||(strmic.equals("1"))||(strmic.equals("2")) ){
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
					// A pending next call id is consumed: once read, the stored value is cleared.
					settings.nextCallId=settings.getStringParam("nextcallid",settings.nextCallId);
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

					// sipkeepalive false turns off the keep-alive by setting its interval to 0.
					if(!settings.getBoolParam("sipkeepalive", true)){
						settings.keepAliveInterval=0L;
					}

					settings.rtpKeepAliveInterval=settings.getLongParam("rtpkeepaliveival", settings.rtpKeepAliveInterval);
					settings.rtpKeepAliveMultiplier=settings.getLongParam("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);

					settings.keepAliveType=settings.getIntParam("keepalivetype", settings.keepAliveType);

					settings.reconnectOnNoKeepAlive=settings.getIntParam("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);

					settings.presenceExpire=settings.getLongParam("presenceexpiresec", settings.presenceExpire);
					settings.presenceExpire=settings.getLongParam("presenceexpire", settings.presenceExpire);

					// ringtimeout overrides ringtimeot.
					settings.ringTimeout=settings.getLongParam("ringtimeot", settings.ringTimeout);
					settings.ringTimeout=settings.getLongParam("ringtimeout", settings.ringTimeout);
					settings.callTimeout=settings.getLongParam("calltimeout", settings.callTimeout);

					// No call timeout means a maximum call duration of 64800000 ms, which is 18
					// hours; otherwise the timeout itself is used.
					if(settings.callTimeout<1)
						settings.maxCallDuration=64800000L;
					else
						settings.maxCallDuration=settings.callTimeout;

					settings.idleTimeout=settings.getLongParam("idletimeut", settings.idleTimeout);

					// Four alias keys are read, with incomingcallpopup last and winning.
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

					// A non-empty messagedlg opens a modal confirm dialog, which blocks loading
					// until it is closed.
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

					// vadStat 1 becomes 2 under a load above 1500. A vadStat above 1 raises
					// vadMode to 4 unless vadMode is 1 or already 4 or more; alwaysvad and vad
					// then override.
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

					// aec2 defaults to 1. Below 1 it turns aecFast off; above 1 it sets aecFast 2,
					// and above 2 also aecVolume 2; exactly 1 sets aecFast 2 only when aec exceeds
					// 2. An aecFast of 1 with aec on but unsupported becomes 2. The aec_fast and
					// aec_volume keys override, and an aec below 1 clears an aecFast of 1.
					int aec2Value=settings.getIntParam("aec2",1);
					if(aec2Value<1){
						settings.aecFast=0;

					}
					else if(aec2Value>1) {
						settings.aecFast=2;
						if(aec2Value>2) {
							settings.aecVolume=2;
						}
					}
					else if(settings.aec>2){
						settings.aecFast=2;
					}

					if( (settings.aecFast==1) && (settings.aec>0) && (!settings.aecSupported()) )
						settings.aecFast=2;

					settings.aecFast=settings.getIntParam("aec_fast", settings.aecFast);
					settings.aecVolume=settings.getIntParam("aec_volume", settings.aecVolume);
					settings.aecVolumeChange=settings.getIntParam("aecvolumechange", settings.aecVolumeChange);

					if(settings.aec<1) {
						if(settings.aecFast==1){
							settings.aecFast=0;
						}
					}

					settings.denoise=settings.getIntParam("denoise", settings.denoise);
					settings.silenceSuppress=settings.getIntParam("silencesupress", settings.silenceSuppress);

					// silencesupress -1 means automatic: it becomes 0, or 1 under a load above
					// 1000 with no active call, unless silenceSuppressForce is already 0. The
					// force key read next sets the final value when it is 0 or 1.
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

					settings.silenceSuppressForce=settings.getIntParam("silencesupressforce", settings.silenceSuppressForce);
					if(settings.silenceSuppressForce==0)
						settings.silenceSuppress=0;
					else if(settings.silenceSuppressForce==1)
						settings.silenceSuppress=1;

					// A load above 2000 raises stabilityMode to at least 3.
					if( (PhoneCore.stabilityMode<3)&&(settings.getLoadValue()>2000))
							PhoneCore.stabilityMode=3;

					settings.agc=settings.getIntParam("agc", settings.agc);

					settings.denoise=settings.getIntParam("denoise", settings.denoise);
					// silencesupress_fast defaults to the silenceSuppress value just decided.
					settings.silenceSuppressFast=settings.getIntParam("silencesupress_fast", settings.silenceSuppress);
					settings.agc=settings.getIntParam("agc", settings.agc);

					settings.agcFast= settings.getIntParam("agc_fast", settings.agcFast);

					// Without AEC support and with aec below 3, all audio processing is switched
					// off.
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
				    // displayvolumecontrols false hides volume, true raises hasVolume to at least
				    // 1, and other text leaves it.
				    String showvolume=settings.getStringParam("displayvolumecontrols", "");
				    if(showvolume.equalsIgnoreCase("false")){
					settings.hasVolume=0;
				    }
				    else if(showvolume.equalsIgnoreCase("true")) {

						if(settings.hasVolume<1)
							settings.hasVolume=1;
				    }

					//-------------
					int hasChatValue=settings.getIntParam("haschat", -2);
					// Chat: textmessaging, when -1 or more, is used as is. Otherwise haschat maps
					// 0 to 0, 1 to 3, 2 to 5, 3 to 6 and 4 to -1. Other values, or neither key,
					// leave textMessaging unchanged.
					int textMessagingValue=settings.getIntParam("textmessaging", -2);
					//-----
					if(textMessagingValue>=-1)
						PhoneCore.textMessaging=textMessagingValue;
					else
					{
						if(hasChatValue>=0){

							switch(hasChatValue)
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
					// An unset displayChat becomes 1 on mobile, and 0 without a GUI, without a
					// chat UI or on Android; in other cases it stays negative.
					if( PhoneCore.displayChat<0 ){

						if(PhoneCore.isMobile){
							PhoneCore.displayChat=1;
						}
						else if( (!PhoneCore.guiEnabled)||(PhoneCore.cannotLoadChatUi)||(PhoneCore.isAndroid) ){
							PhoneCore.displayChat=0;
						}
					}
				    settings.hasCall=settings.getIntParam("hascall", settings.hasCall);
				    settings.volumeIcons=settings.getIntParam("volumeicons", settings.volumeIcons);

					settings.pwdEncrypted=settings.getIntParam("pwdencrypted", settings.pwdEncrypted);

			PhoneCore.encryptionMethod= settings.getIntParam("encryptionmethod",PhoneCore.encryptionMethod);
			PhoneCore.encryptionSeries= settings.getIntParam("encryptionseries",PhoneCore.encryptionSeries);
			// An encryption series above 1 is applied at once.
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
					// autocfgsave is read again here; 0 hides the save checkbox.
					settings.autoCfgSave= settings.getIntParam("autocfgsave",settings.autoCfgSave);

					settings.asyncFileSave= settings.getIntParam("asyncfilesave",settings.asyncFileSave);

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

					// The autoaccept key is used only when enableautoaccept is absent: true gives
					// 3 and anything else gives 1.
					if((settings.getStringParam("autoaccept", "").length()>0)&&(settings.getStringParam("enableautoaccept", "").length()<1))
					{
						if(settings.getBoolParam("autoaccept", false))
							settings.enableAutoAccept=3;
						else
							settings.enableAutoAccept=1;
					}


					settings.autoAcceptDelay= settings.getIntParam("autoacceptdelay",settings.autoAcceptDelay);

					// autoacceptheader overrides autoacceptsipheader; both are lowercased with
					// PhoneCore.locale.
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

					// When rejectonvoipbusy is given, 3 means automatic: 0 under a load below 770
					// and 1 otherwise. 0 turns rejectOnBusy on and other values turn it off. The
					// rejectonbusy key read below overrides.
					int rejectonbusy=3;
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

					// Forward targets are trimmed; autoanswer_forward below may rewrite them.
					settings.callForwardOnBusy=settings.getStringParam("callforwardonbusy", settings.callForwardOnBusy).trim();
					settings.callForwardAlways=settings.getStringParam("callforwardalways", settings.callForwardAlways).trim();
					settings.callForwardOnNoAnswer=settings.getStringParam("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();

					settings.callForwardOnNoAnswerTimeout=settings.getIntParam("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);

					settings.allowTransferNotConnectedCalls=settings.getBoolParam("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
					settings.rejectOnBusy=settings.getBoolParam("rejectonbusy", settings.rejectOnBusy);

					settings.maxSimCalls=settings.getIntParam("maxsimcalls", settings.maxSimCalls);
					settings.autoHold=settings.getIntParam("autohold", settings.autoHold);
					settings.detectDtmf=settings.getIntParam("detectdtmf", settings.detectDtmf);



					// autoanswer_forward presets for 0..5 only. 0 clears forwarding and
					// auto-answer with enableAutoAccept 1. 1 clears forwarding and turns
					// auto-answer on with 3. 2 forwards always, taking the first non-empty of the
					// always, busy, no-answer and on-no-answer targets. 3 forwards on no answer
					// using the no-answer, always or busy target and clears always. 4 and 5 clear
					// the always and no-answer targets with autoIgnore 1 or 2. Other values change
					// nothing.
					int autoAnswerForward=settings.getIntParam("autoanswer_forward",-1);

					if(autoAnswerForward>=0){
						if(autoAnswerForward==0)
						{
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.callForwardOnNoAnswer="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=1;
						}
						else if(autoAnswerForward==1)
						{
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.callForwardOnNoAnswer="";
							settings.autoIgnore=0;
							settings.autoAnswer=true;
							settings.enableAutoAccept=3;
						}
						else if(autoAnswerForward==2){

							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.callForwardOnBusy;
							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.noAnswerForward;
							if(settings.callForwardAlways.length()<1) settings.callForwardAlways=settings.callForwardOnNoAnswer;

							settings.noAnswerForward="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoAnswerForward==3){

							if(settings.noAnswerForward.length()<1) settings.noAnswerForward=settings.callForwardAlways;
							if(settings.noAnswerForward.length()<1) settings.noAnswerForward=settings.callForwardOnBusy;

							settings.callForwardAlways="";
							settings.autoIgnore=0;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoAnswerForward==4){
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.autoIgnore=1;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
						else if(autoAnswerForward==5){
							settings.callForwardAlways="";
							settings.noAnswerForward="";
							settings.autoIgnore=2;
							settings.autoAnswer=false;
							settings.enableAutoAccept=0;
						}
					}
					//--------------
					PhoneCore.xDidChange=settings.getIntParam("xdidchange", PhoneCore.xDidChange);

					// xdidchange counts down by one on each load and is saved, so it reaches 0
					// after that many loads. Example: 3 is stored as 2.
					if( PhoneCore.xDidChange>0){
						PhoneCore.xDidChange--;
						 settings.saveIntSetting("xdidchange", PhoneCore.xDidChange);
					}

					settings.recAudioBuffers=settings.getIntParam("recaudiobuffers", settings.recAudioBuffers);
					settings.recAudioMode=settings.getIntParam("recaudiomode", settings.recAudioMode);
					// notificationevents is read last and wins, and its value is also kept as the
					// default.
					settings.notificationEvents=settings.getIntParam("polling", settings.notificationEvents);
					settings.notificationEvents=settings.getIntParam("jsscriptpoll", settings.notificationEvents);

					settings.notificationEvents=settings.getIntParam("notificationevents", settings.notificationEvents);
					settings.notificationEventsDefault=settings.notificationEvents;
					settings.jsEvents=settings.getIntParam("events", settings.jsEvents);

					// javascriptevents is the last of the event aliases and wins.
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
					// backgroundcalls -1 sets callReceiver to -1, 0 turns any non-zero receiver
					// into 1, and 1 sets 2; other values leave callreceiver as read.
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
					
					// customcontenttype is read last and wins.
					settings.infoContentType=settings.getStringParam("contenttype", settings.infoContentType);
					settings.infoContentType=settings.getStringParam("customcontenttype", settings.infoContentType);

					settings.sendEarlyDtmf=settings.getIntParam("sendearlydtmf",	settings.sendEarlyDtmf);
					settings.pcmaEncMode=settings.getIntParam("pcmaencmode",	settings.pcmaEncMode);

					// With no media timeout, the notify value is read as an int with 0 as
					// fallback; otherwise it is read as a long that keeps the current value.
					settings.mediaTimeout=settings.getLongParam("mediatimeout",	settings.mediaTimeout);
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
					PhoneCore.offlineChat=settings.getIntParam("offlinechat", PhoneCore.offlineChat);
					PhoneCore.offlineChatText=settings.getStringParam("offlinechat", PhoneCore.offlineChatText).trim();
					PhoneCore.chatAcceptAsOk=settings.getIntParam("chatacceptasok", PhoneCore.chatAcceptAsOk);
					PhoneCore.base64Chat=settings.getIntParam("base64chat", PhoneCore.base64Chat);
					
					settings.useNativeAudioTurnedOffAt=settings.getIntParam("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);
					settings.sendEarlyAck=settings.getIntParam("sendearlyack", settings.sendEarlyAck);


                    // Early media: "true" gives 5 and "false" 2; a number n above 0 gives n + 3,
                    // and 0 stays 0. Example: "2" gives 5. For numbers the earlymedia key then
                    // overrides; for true and false it is not read.
                    String earlymedia=settings.getStringParam("sendearlymedia", "");
				 	if(earlymedia.equals("true")) 
						settings.earlyMedia=5;
					else if(earlymedia.equals("false"))
						settings.earlyMedia=2;
					else {

						int earlyMediaLevel = settings.getIntParam("sendearlymedia", -1);
						if(earlyMediaLevel>=0){

							if(earlyMediaLevel>0) {
								earlyMediaLevel+=3;
							}
							settings.earlyMedia= earlyMediaLevel;
						}
						
						settings.earlyMedia=settings.getIntParam("earlymedia",settings.earlyMedia);

					}


    	}catch(Throwable e){

			// Any exception in the long block above lands here, and the remaining keys are
			// skipped.
			settings.initErrorState=3;
			settings.logError(3,"init 0",e);
		}
	}


    /**
     * Checks the license and shows its result, settles tunneling and encryption, and switches
     * transport for servers under wsServerMarker. It then reads custom SIP/SDP values, the RTP
     * extra header, SIPREC, STUN, file transfer and external API slots, then the video settings.
     * Finally it shows or hides the video buttons. Each block has its own catch, and most swallow
     * errors silently.
     */
    private void loadConfiguration() {
        try {
            frame.PutToDebugLog(5, "EVENT, " + settings.debugTag + " trigger txr");
            // The license check may change licenseState: 1 shows an error dialog and 2 a success
            // dialog, both modal.
            settings.checkLicense();
            if (settings.licenseState == 1) {
                if (settings.demoOnAbort == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
                }
            } else if (settings.licenseState == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
            }


            // def is derived from the previous useTunneling and currTunneledCall, before the reads
            // further down reload them. Moving the reads above this would change the default given
            // for "cfgusetunneling". If currTunneledCall exceeds 102 and tunneling cannot be used,
            // the default is 0. Any value of 2 or more collapses to 2.
            int def = PhoneCore.useTunneling;
            if (PhoneCore.useTunneling != 0 && settings.currTunneledCall > 102 && !PhoneCore.canUseTunneling()) {
                def = 0;
            } else if (PhoneCore.useTunneling >= 2) {
                def = 2;
            }

            // encryptionMode 1 reads the first non-empty of encrypt, encrypted, useencryption and
            // use_encryption; 0 forces encryption off and 2 forces it on.
            if (settings.encryptionMode == 1) {
                // read the encryption setting, trying each accepted key in turn
                String encr_val = settings.getStringSetting("encrypt", "");
                if (encr_val.length() < 1) {
                    encr_val = settings.getStringSetting("encrypted", "");
                }
                if (encr_val.length() < 1) {
                    encr_val = settings.getStringSetting("useencryption", "");
                }
                if (encr_val.length() < 1) {
                    encr_val = settings.getStringSetting("use_encryption", "");
                }

                PhoneCore.useEncryption = settings.parseBool(encr_val.toLowerCase(PhoneCore.locale).trim(), PhoneCore.useEncryption);
            } else if (settings.encryptionMode == 0) {
                PhoneCore.useEncryption = false;
            } else if (settings.encryptionMode == 2) {
                PhoneCore.useEncryption = true;
            }
            // Encryption without a key lowers secureMode to 0 unless it is 5 or more.
            if (PhoneCore.useEncryption && PhoneCore.encryptionKey.length() < 1) {
                if (PhoneCore.secureMode < 5) {
                    PhoneCore.secureMode = 0;
                }
            }

            // usetunneling is read after cfgusetunneling and overrides it.
            settings.currTunneledCall = settings.getIntSetting("currtunneledcall", settings.currTunneledCall);
            PhoneCore.useTunneling = settings.getIntSetting("cfgusetunneling", def);
            PhoneCore.allowSwitchToTunnel = settings.getIntSetting("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
            PhoneCore.useTunneling = settings.getIntSetting("usetunneling", PhoneCore.useTunneling);
            // Tunneling 1 is kept outright with protocolCode 21, encryption on and a tunnel
            // address. Otherwise, when there is no encryption key, it is turned off if the server
            // field is empty or both user name fields are empty. Example: a server with only an
            // auth user name keeps it.
            if (PhoneCore.useTunneling == 1) {
                if (PhoneCore.protocolCode != 21 || PhoneCore.useEncryption == false || settings.tunnelAddress.length() < 1) {
                    if (PhoneCore.encryptionKey.length() < 1) {
                        int register_req = 0;
                        if (frame.GetFieldServer().length() < 1) {
                            register_req = 1;
                        } else if (frame.GetFieldAuthusername().length() >= 1 || frame.GetFieldUsername().length() >= 1) {
                            register_req = 0;
                        } else {
                            register_req = 1;
                        }

                        if (register_req == 1) {
                            frame.PutToDebugLog(5, "EVENT,disable tunneling 1");
                            PhoneCore.useTunneling = 0;
                        }
                    }
                }
            }

        } catch (Throwable e) {
        }

        try {
            // Same transport switch as in applyConfiguration, applied to the server field as it
            // stands at this point.
            if (frame.GetFieldServer().indexOf(settings.wsServerMarker) >= 0) {
                if (PhoneCore.transport < 3) {
                    PhoneCore.transport = 7;
                }
                PhoneCore.connectionMode = 2;
                if (PhoneCore.featureLevel < 40) {
                    PhoneCore.featureLevel = 40;
                }

                if (settings.logLevel >= 5) {
                    settings.putToLog(5, "EVENT,set iswsptrt3 to " + PhoneCore.transportToString(PhoneCore.transport));
                }
            } else if (PhoneCore.transport == 7 && PhoneCore.savedTransport >= 0) {
                PhoneCore.transport = PhoneCore.savedTransport;
                if (settings.logLevel >= 5) {
                    settings.putToLog(5, "EVENT,set iswsptrt4 to " + PhoneCore.transportToString(PhoneCore.transport));
                }
            }

            // Encryption methods 3, 4 and 5 set encryptionMode 2 and turn off secureMode and
            // signaling encryption; encryption without a key turns those two off as well.
            if (settings.getEncryptionMethod() == 3 || settings.getEncryptionMethod() == 4 || settings.getEncryptionMethod() == 5) {
                settings.encryptionMode = 2;
                PhoneCore.secureMode = 0;
                settings.encryptSignaling = 0;
            } else if (PhoneCore.useEncryption) {
                if (PhoneCore.encryptionKey.length() < 1) {
                    settings.encryptSignaling = 0;
                    PhoneCore.secureMode = 0;
                }
            }

            // cfgnetworkspeed and cfgcpuspeed are read last and win.
            settings.networkSpeed = settings.getIntSetting("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getIntSetting("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getIntSetting("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getIntSetting("cfgcpuspeed", settings.cpuSpeed);

            settings.setQos = settings.getIntSetting("setqos", settings.setQos);
        } catch (Throwable e) {
        }

        // custom SIP and SDP values
        try {
            try {
                settings.sipUui = settings.getStringSetting("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getIntSetting("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getStringSetting("lineseparator", settings.lineSeparator);

                // Custom SIP headers: a non-empty setting is added directly. Otherwise a
                // standalone run reads the JVM system property and an embedded run the frame
                // parameter; a missing value or the text "null" adds nothing. The SDP field blocks
                // below follow the same rule, passing true to addCustomValue.
                String custom_val = settings.getStringSetting("customsipheader", "").trim();
                if (custom_val.length() > 0) {
                    settings.customSipHeaders = settings.addCustomValue(settings.customSipHeaders, custom_val, false);
                } else {
                    if (frame.isStandalone) {
                        custom_val = System.getProperty("customsipheader", "null");
                    } else {
                        if (frame.getParameter("customsipheader") != null) {
                            custom_val = frame.getParameter("customsipheader");
                        } else {
                            custom_val = "null";
                        }
                    }
                    if (custom_val == null || custom_val.equalsIgnoreCase("null")) {
                    } else {
                        settings.customSipHeaders = settings.addCustomValue(settings.customSipHeaders, custom_val, false);
                    }
                }

                custom_val = settings.getStringSetting("customsdpfield", "").trim();
                if (custom_val.length() > 0) {
                    settings.customSdpFields = settings.addCustomValue(settings.customSdpFields, custom_val, true);
                } else {
                    if (frame.isStandalone) {
                        custom_val = System.getProperty("customsdpfield", "null");
                    } else {
                        if (frame.getParameter("customsdpfield") != null) {
                            custom_val = frame.getParameter("customsdpfield");
                        } else {
                            custom_val = "null";
                        }
                    }
                    if (custom_val == null || custom_val.equalsIgnoreCase("null")) {
                    } else {
                        settings.customSdpFields = settings.addCustomValue(settings.customSdpFields, custom_val, true);
                    }
                }

                custom_val = settings.getStringSetting("customsdpmediafield", "").trim();
                if (custom_val.length() > 0) {
                    settings.customSdpMediaFields = settings.addCustomValue(settings.customSdpMediaFields, custom_val, true);
                } else {
                    if (frame.isStandalone) {
                        custom_val = System.getProperty("customsdpmediafield", "null");
                    } else {
                        if (frame.getParameter("customsdpmediafield") != null) {
                            custom_val = frame.getParameter("customsdpmediafield");
                        } else {
                            custom_val = "null";
                        }
                    }
                    if (custom_val == null || custom_val.equalsIgnoreCase("null")) {
                    } else {
                        settings.customSdpMediaFields = settings.addCustomValue(settings.customSdpMediaFields, custom_val, true);
                    }
                }

            } catch (Throwable e) {
            }

            // RTP extra header
            String extra_header = settings.getRawSetting("rtpextraheader");
            // The raw RTP extra header text is parsed only when present.
            if (extra_header.length() > 0) {
                settings.rtpExtraHeader = settings.parseRtpExtraHeader(extra_header);
            }
            settings.rtpExtraHeaderProfile = settings.getIntSetting("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getIntSetting("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            settings.apiKey = settings.getStringSetting("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getStringSetting("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getStringSetting("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getStringSetting("archive", settings.archive).trim();
            PhoneCore.serverSalt = settings.getStringSetting("serversalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getStringSetting("serverapisalt", PhoneCore.serverSalt);
            // apiv2md5salt is read last of the three salt keys and wins.
            PhoneCore.serverSalt = settings.getStringSetting("apiv2md5salt", PhoneCore.serverSalt);
            // Unlike most keys here, this one falls back to "" rather than the current value. A
            // missing key clears any earlier address. The continouscallto, stunserver and
            // stunserver2 keys below behave the same.
            PhoneCore.httpServerAddress = settings.getStringSetting("httpserveraddress", "").trim();

            settings.bargeInHeader = settings.getStringSetting("bargeinheader", settings.bargeInHeader).trim();
            settings.siprecSrc = settings.getIntSetting("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getStringSetting("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getIntSetting("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getIntSetting("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getIntSetting("siprec_srs_hide", settings.siprecSrsHide);
            // SIPREC above 1 needs feature level 40 plus an extra license, or level 50; otherwise
            // both values are capped at 1 with a warning. Example: level 45 without an extra
            // license caps them.
            if (settings.siprecSrc > 1 || settings.siprecSrs > 1) {
                if (PhoneCore.featureLevel < 40 || (PhoneCore.featureLevel < 50 && PhoneCore.extraLicense < 1)) {
                    if (settings.siprecSrc > 1) {
                        settings.siprecSrc = 1;
                    }
                    if (settings.siprecSrs > 1) {
                        settings.siprecSrs = 1;
                    }
                    settings.logWarning("WARNING, SIPREC " + settings.licenseInfo);
                }
            }

            settings.notificationPrefix = settings.getStringSetting("wpnotificationprefix", settings.notificationPrefix).trim();
            settings.continuousCallTo = settings.getStringSetting("continouscallto", "").trim();

            PhoneCore.stunServer1 = settings.getStringSetting("stunserver", "").trim();
            PhoneCore.stunServer2 = settings.getStringSetting("stunserver2", "").trim();
            PhoneCore.remoteHttpPort = settings.getIntSetting("remotehttpport", PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = settings.getIntSetting("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);

            settings.mediaTos = settings.getIntSetting("udptos", settings.mediaTos);
            // mediatos is read after udptos and wins.
            settings.mediaTos = settings.getIntSetting("mediatos", settings.mediaTos);
            settings.sigTos = settings.getIntSetting("sigtos", settings.sigTos);

            settings.aecFastManual = settings.getIntSetting("doaec_fast_manual", settings.aecFastManual);
            // aec_fast_manual wins over doaec_fast_manual.
            settings.aecFastManual = settings.getIntSetting("aec_fast_manual", settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getIntSetting("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);

            settings.stunIsNotOkCount = settings.getIntSetting("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getIntSetting("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getIntSetting("stunisnotokcount3", settings.stunIsNotOkCount3);
            settings.vibrate = settings.getIntSetting("vibrate", settings.vibrate);
            settings.vibrateOnCall = settings.getIntSetting("vibrateoncall", settings.vibrateOnCall);

            settings.allCallCount = settings.getIntSetting("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getIntSetting("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getIntSetting("lastcodecused", settings.lastCodecUsed);

            settings.audioDeviceHash = settings.getIntSetting("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getIntSetting("audiodevicehash2", settings.audioDeviceHash2);

            settings.statJitterStart = settings.getIntSetting("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getIntSetting("stat_jitter_all", settings.statJitterAll);

            settings.exitMethod = settings.getIntSetting("exitmethod", settings.exitMethod);
            PhoneCore.fastExit = settings.getIntSetting("fastexit", PhoneCore.fastExit);
            PhoneCore.systemExit = settings.getIntSetting("systemexit", PhoneCore.systemExit);
            settings.exitUrl = settings.getStringSetting("exiturl", settings.exitUrl).trim();

            PhoneCore.knownDomain = settings.getStringSetting("knowndomain", PhoneCore.knownDomain).trim();
            PhoneCore.knownIp = settings.getStringSetting("knownip", PhoneCore.knownIp).trim();

            settings.skipAudioDevFail = settings.getFlagSetting("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort = settings.getIntSetting("remotetcptunnelingrport", settings.remoteTcpTunnelingPort);


            PhoneCore.fileTransferUrl = settings.getStringSetting("filetransferurl", PhoneCore.fileTransferUrl);
            PhoneCore.fileTransferWeb = settings.getStringSetting("filetransfer_web", PhoneCore.fileTransferWeb);
            // Each file transfer address fills the other when only one is set, and the web address
            // gets a trailing slash unless it already ends in a slash or backslash. Example:
            // "files" becomes "files/".
            if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1) {
                PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
            } else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1) {
                PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;
            }

            if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '/' && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '\\') {
                PhoneCore.fileTransferWeb += "/";
            }

            PhoneCore.fileTransferFtp = settings.getStringSetting("filetransfer_ftp", PhoneCore.fileTransferFtp);
            PhoneCore.profilePicFtp = settings.getStringSetting("profilepic_ftp", PhoneCore.profilePicFtp);
            PhoneCore.profilePicDownloadUrl = settings.getStringSetting("profilepic_download_url", PhoneCore.profilePicDownloadUrl);
            PhoneCore.contactExportFtp = settings.getStringSetting("contactexport_ftp", PhoneCore.contactExportFtp);
            PhoneCore.quariviaForVideoUrl = settings.getStringSetting("webphoneforvideo_url", PhoneCore.quariviaForVideoUrl);

            String key = "";
            String last_key = "";
            String url, data, event, filter;
            int apiLine;
            int apiDir;

            // External API slots. Slot -1 reads the unnumbered keys such as externapi_url, then
            // slots 0 to 99 read externapi0_url and so on. The loop stops after five empty slots
            // in a row or at slot 100. Example: with only the unnumbered slot and slot 2 set,
            // slots 3 to 7 are empty and the loop ends at slot 7.
            int usedFallback = 0;
            int i = -1;
            int notok_count = 0;
            while ((i < 100) && ((i < 0) || (notok_count <= 4))) {
                String slotSuffix = "";
                if (i >= 0) {
                    slotSuffix = PhoneCore.intToString(i);
                }
                url = settings.getStringSetting("externapi" + slotSuffix + "_url", "");
                data = settings.getStringSetting("externapi" + slotSuffix + "_data", "");
                event = settings.getStringSetting("externapi" + slotSuffix + "_event", "");
                filter = settings.getStringSetting("externapi" + slotSuffix + "_filter", "");
                apiLine = settings.getIntSetting("externapi" + slotSuffix + "_line", -9);
                apiDir = settings.getIntSetting("externapi" + slotSuffix + "_dir", -9);
                // The text "null" in any case counts as empty.
                if (url.equalsIgnoreCase("null")) {
                    url = "";
                }
                if (data.equalsIgnoreCase("null")) {
                    data = "";
                }
                if (event.equalsIgnoreCase("null")) {
                    event = "";
                }
                if (filter.equalsIgnoreCase("null")) {
                    filter = "";
                }

                // The joined values identify a slot; a slot that repeats the last accepted one is
                // treated as empty.
                key = url + "_" + data + "_" + event + "_" + filter + "_" + PhoneCore.intToString(apiLine) + "_" + PhoneCore.intToString(apiDir);
                if (key.equalsIgnoreCase(last_key)) {
                    url = "";
                }
                // The PhoneCore.externApi* values fill at most one slot, the first empty one.
                // usedFallback stops them from filling every later gap as well.
                if (url.length() < 1) { // fall back once to the unnumbered values
                    if (usedFallback == 0 && PhoneCore.externApiUrl.length() > 0) {
                        usedFallback = 1;
                        url = PhoneCore.externApiUrl;
                        data = PhoneCore.externApiData;
                        event = PhoneCore.externApiEvent;
                        filter = PhoneCore.externApiFilter;
                        apiLine = PhoneCore.externApiLine;
                        apiDir = PhoneCore.externApiDir;
                    }
                }
                // Empty slots count toward the stop limit, and a used slot resets the count.
                if (url.length() < 1) {
                    notok_count++;
                    if (notok_count > 4) {
                        break;
                    } else {
                        i++;
                        continue;
                    }
                } else {
                    notok_count = 0;
                }
                // last_key is updated only for accepted slots.
                last_key = key;

                // The slot index passed here can be -1 for the unnumbered entry. The line value
                // read into apiLine is not copied to exapi.
                PhoneCore.ExternApi exapi = settings.getExternApi(i);
                exapi.url = url;
                exapi.data = data;
                exapi.event = event;
                exapi.filter = filter;
                exapi.direction = apiDir;

                i++;
            }

            // video settings
            if (PhoneCore.isVideoAvailable()) {
                // has_video changes the video flag only for true or false; other text leaves it.
                String hasVideoValue = settings.getStringSetting("has_video", "");
                if (hasVideoValue.equalsIgnoreCase("true")) {
                    PhoneCore.setHasVideo(true);
                } else if (hasVideoValue.equalsIgnoreCase("false")) {
                    PhoneCore.setHasVideo(false);
                }

                // A cfgvideo value above 2 also enables reading the video keys when the video flag
                // is off.
                int video_setting = frame.ProcessCfgvideo(-1);
                if (PhoneCore.hasVideo() || video_setting > 2) {
                    settings.videoPlatform = settings.getIntSetting("video_platform", settings.videoPlatform);
                    settings.videoPlatform = settings.getIntSetting("video_module", settings.videoPlatform);
                    settings.videoStartPlay = settings.getIntSetting("video_startplay", settings.videoStartPlay);
                    settings.videoStopOnStop = settings.getIntSetting("video_stoponstop", settings.videoStopOnStop);
                    settings.videoHoldOnStop = settings.getIntSetting("video_holdonstop", settings.videoHoldOnStop);
                    settings.videoRecorderPath = settings.getStringSetting("video_recorder_path", settings.videoRecorderPath);
                    settings.videoPlayerPath = settings.getStringSetting("video_player_path", settings.videoPlayerPath);
                    settings.cmdVideoDevices = settings.getStringSetting("cmd_video_devices", settings.cmdVideoDevices);
                    settings.cmdVideoPlay = settings.getStringSetting("cmd_video_play", settings.cmdVideoPlay);
                    settings.cmdVideoPlaySelf = settings.getStringSetting("cmd_video_play_self", settings.cmdVideoPlaySelf);
                    settings.cmdVideoPlaySelfStream = settings.getStringSetting("cmd_video_play_self_stream", settings.cmdVideoPlaySelfStream);
                    settings.cmdVideoRecCamera = settings.getStringSetting("cmd_video_rec_camera", settings.cmdVideoRecCamera);
                    settings.cmdVideoRecScreen = settings.getStringSetting("cmd_video_rec_screen", settings.cmdVideoRecScreen);
                    settings.videoTestMode = settings.getIntSetting("video_testmode", settings.videoTestMode);
                    settings.videoTestPlay = settings.getIntSetting("video_testplay", settings.videoTestPlay);
                    settings.videoDownload = settings.getIntSetting("video_download", settings.videoDownload);
                    settings.ffmpegExeName = settings.getStringSetting("ffmpegexename", settings.ffmpegExeName);
                    settings.ffplayExeName = settings.getStringSetting("ffplayexename", settings.ffplayExeName);
                    settings.videoDownloadWin = settings.getStringSetting("video_download_win", settings.videoDownloadWin);
                    settings.videoDownloadLin = settings.getStringSetting("video_download_lin", settings.videoDownloadLin);
                    settings.videoDownloadOsx = settings.getStringSetting("video_download_osx", settings.videoDownloadOsx);

                    settings.keyFrameInterval = settings.getIntSetting("video_keyframes", settings.keyFrameInterval);
                    settings.videoBorder = settings.getIntSetting("video_border", settings.videoBorder);
                    settings.videoAlwaysOnTop = settings.getIntSetting("video_alwaysontop", settings.videoAlwaysOnTop);
                    settings.videoPreviewAlwaysOnTop = settings.getIntSetting("video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);
                    settings.videoPreviewWidth = settings.getIntSetting("video_preview_fwidth", settings.videoPreviewWidth);
                    settings.videoPreviewHeight = settings.getIntSetting("video_preview_fheight", settings.videoPreviewHeight);
                    settings.videoLeft = settings.getIntSetting("video_left", settings.videoLeft);
                    settings.videoTop = settings.getIntSetting("video_top", settings.videoTop);
                    settings.videoPreviewLeft = settings.getIntSetting("video_preview_left", settings.videoPreviewLeft);
                    settings.videoPreviewTop = settings.getIntSetting("video_preview_top", settings.videoPreviewTop);

                    settings.videoTitleRemote = settings.getStringSetting("video_title_remote", settings.videoTitleRemote);
                    settings.videoTitleLocalDirect = settings.getStringSetting("video_title_local_direct", settings.videoTitleLocalDirect);
                    settings.videoTitleLocalStream = settings.getStringSetting("video_title_local_stream", settings.videoTitleLocalStream);
                    settings.videoFakeInput = settings.getStringSetting("video_fakeinput", settings.videoFakeInput);
                    settings.videoSendSdp = settings.getIntSetting("video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getIntSetting("video_autoaccept", settings.videoAutoAccept);
                    settings.videoAutoSendOnRec = settings.getIntSetting("video_autosendonrec", settings.videoAutoSendOnRec);
                    settings.videoAutoSend = settings.getIntSetting("video_autosend", settings.videoAutoSend);
                    settings.videoRecorderLaunchMode = settings.getIntSetting("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getIntSetting("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getIntSetting("video_downloadmode", settings.videoDownloadMode);

                    // Payload keys come in pairs; the second key of each pair is read last and
                    // wins, and each read also registers the payload with setPayloadType.
                    if (settings.getStringSetting("video_h264payload", "").length() > 0) {
                        settings.h264Payload = settings.getIntSetting("video_h264payload", settings.h264Payload);
                        settings.setPayloadType(settings.h264Payload, -1020);
                    }
                    if (settings.getStringSetting("h264_payload", "").length() > 0) {
                        settings.h264Payload = settings.getIntSetting("h264_payload", settings.h264Payload);
                        settings.setPayloadType(settings.h264Payload, -1020);
                    }
                    if (settings.getStringSetting("h265_payload", "").length() > 0) {
                        settings.h265Payload = settings.getIntSetting("h265_payload", settings.h265Payload);
                        settings.setPayloadType(settings.h265Payload, -1029);
                    }
                    if (settings.getStringSetting("video_h265_payload", "").length() > 0) {
                        settings.h265Payload = settings.getIntSetting("video_h265_payload", settings.h265Payload);
                        settings.setPayloadType(settings.h265Payload, -1029);
                    }
                    if (settings.getStringSetting("video_h263payload", "").length() > 0) {
                        settings.h263Payload = settings.getIntSetting("video_h263payload", settings.h263Payload);
                        settings.setPayloadType(settings.h263Payload, -1022);
                    }
                    if (settings.getStringSetting("h263_payload", "").length() > 0) {
                        settings.h263Payload = settings.getIntSetting("h263_payload", settings.h263Payload);
                        settings.setPayloadType(settings.h263Payload, -1022);
                    }
                    if (settings.getStringSetting("vp8_payload", "").length() > 0) {
                        settings.vp8Payload = settings.getIntSetting("vp8_payload", settings.vp8Payload);
                        settings.setPayloadType(settings.vp8Payload, -1028);
                    }
                    if (settings.getStringSetting("video_vp8_payload", "").length() > 0) {
                        settings.vp8Payload = settings.getIntSetting("video_vp8_payload", settings.vp8Payload);
                        settings.setPayloadType(settings.vp8Payload, -1028);
                    }
                    if (settings.getStringSetting("vp9_payload", "").length() > 0) {
                        settings.vp9Payload = settings.getIntSetting("vp9_payload", settings.vp9Payload);
                        settings.setPayloadType(settings.vp9Payload, -1028);
                    }
                    if (settings.getStringSetting("video_vp9_payload", "").length() > 0) {
                        settings.vp9Payload = settings.getIntSetting("video_vp9_payload", settings.vp9Payload);
                        settings.setPayloadType(settings.vp9Payload, -1028);
                    }
                    if (settings.getStringSetting("video_mpeg4payload", "").length() > 0) {
                        settings.mpeg4Payload = settings.getIntSetting("video_mpeg4payload", settings.mpeg4Payload);
                        settings.setPayloadType(settings.mpeg4Payload, -1021);
                    }
                    if (settings.getStringSetting("mpeg4_payload", "").length() > 0) {
                        settings.mpeg4Payload = settings.getIntSetting("mpeg4_payload", settings.mpeg4Payload);
                        settings.setPayloadType(settings.mpeg4Payload, -1021);
                    }
                    settings.videoRelay = settings.getIntSetting("video_relay", settings.videoRelay);
                    settings.videoRelayOpenNat = settings.getIntSetting("video_relay_opennat", settings.videoRelayOpenNat);
                    settings.videoSuppressLocalRtp = settings.getIntSetting("video_suppresslocalrtp", settings.videoSuppressLocalRtp);

                    settings.videoQuality = settings.getIntSetting("video_quality", settings.videoQuality);
                    settings.videoExitMethod = settings.getIntSetting("video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getStringSetting("video_exiturl", settings.videoExitUrl).trim();

                    settings.videoMuxer = settings.getStringSetting("video_muxer", settings.videoMuxer);
                    settings.videoMlibDirPlay = settings.getStringSetting("video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getStringSetting("video_mlibdirrec", settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getStringSetting("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getStringSetting("video_sdpfilename", settings.videoSdpFileName);

                    settings.videoVenc = settings.getStringSetting("video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getIntSetting("video_caching", settings.videoCaching);
                    settings.videoFps = settings.getIntSetting("video_fps", settings.videoFps);
                    settings.videoLevel = settings.getStringSetting("video_level", settings.videoLevel);
                    settings.videoProfile = settings.getStringSetting("video_profile", settings.videoProfile);
                    settings.videoPixelFmt = settings.getStringSetting("video_pixelfmt", settings.videoPixelFmt);
                    settings.videoVWidth = settings.getIntSetting("video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getIntSetting("video_vheight", settings.videoVHeight);

                    // video_fwidth and video_fheight win over video_width and video_height.
                    settings.videoWidth = settings.getIntSetting("video_width", settings.videoWidth);
                    settings.videoWidth = settings.getIntSetting("video_fwidth", settings.videoWidth);
                    settings.videoHeight = settings.getIntSetting("video_height", settings.videoHeight);
                    settings.videoHeight = settings.getIntSetting("video_fheight", settings.videoHeight);

                    settings.videoBitrate = settings.getIntSetting("video_bitrate", settings.videoBitrate);
                    settings.videoJitter = settings.getIntSetting("video_jitter", settings.videoJitter);
                    settings.videoRtpRewrite = settings.getIntSetting("video_rtprewrite", settings.videoRtpRewrite);
                    settings.videoPayloadRewrite = settings.getIntSetting("video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getIntSetting("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);

                    settings.videoSeparateJvm = settings.getIntSetting("video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getIntSetting("video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getIntSetting("video_networkcache", settings.videoNetworkCache);
                    settings.videoPreview = settings.getIntSetting("video_preview", settings.videoPreview);

                    settings.videoLaunchType = settings.getIntSetting("mvidelaunch_type", settings.videoLaunchType);
                    settings.videoPort = settings.getIntSetting("video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getIntSetting("video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getIntSetting("video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getIntSetting("video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getIntSetting("video_codec_use", settings.videoCodecUse);

                    settings.profileLevelId = settings.getStringSetting("profilelevelid", settings.profileLevelId);
                    settings.profileLevelId = settings.getStringSetting("video_profilelevelid", settings.profileLevelId);
                    settings.videoPacketizationMode = settings.getStringSetting("video_packetizationmode", settings.videoPacketizationMode);

                    settings.videoFfConfig = settings.getStringSetting("video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getStringSetting("video_extraparams", settings.videoExtraParams);
                    settings.sprop = settings.getStringSetting("sprop", settings.sprop);
                    settings.sprop = settings.getStringSetting("video_sprop", settings.sprop);
                    settings.videoFfConfig = settings.getStringSetting("video_ffconfig", settings.videoFfConfig);
                    // For video platform 1, an fps of 3 or more, or a non-empty video level,
                    // replaces sprop and videoFfConfig with "d".
                    if ((settings.videoFps >= 3 && settings.videoPlatform == 1) || (settings.videoLevel.length() > 0 && settings.videoPlatform == 1)) {
                        settings.sprop = "d";
                        settings.videoFfConfig = "d";
                    }
                    settings.videoRecordParams = settings.getStringSetting("video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getStringSetting("video_codecparams", settings.videoCodecParams);

                    settings.videoIp = settings.getStringSetting("video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getStringSetting("video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getStringSetting("video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getStringSetting("video_screen_ip", settings.videoScreenIp);

                    settings.videoHtmlPageName = settings.getStringSetting("video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getStringSetting("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getStringSetting("video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoDevice = settings.getStringSetting("video_webcamname", settings.videoDevice);
                    settings.videoDevice = settings.getStringSetting("video_device", settings.videoDevice);
                    // A given device name is normalized.
                    if (settings.videoDevice.length() > 0) {
                        settings.videoDevice = settings.normalizeDeviceName(settings.videoDevice);
                    }

                    settings.videoMrl = settings.getStringSetting("video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getStringSetting("video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getStringSetting("video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getStringSetting("video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getStringSetting("video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getStringSetting("video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getStringSetting("video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getStringSetting("video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getStringSetting("video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getStringSetting("video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getStringSetting("video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getStringSetting("video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getStringSetting("video_addparam3", settings.videoAddParam3);

                    settings.videoPlayerMrl = settings.getStringSetting("video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getStringSetting("video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getStringSetting("video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getStringSetting("video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getStringSetting("video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getStringSetting("video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getStringSetting("video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getStringSetting("video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getStringSetting("video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getStringSetting("video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getStringSetting("video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getStringSetting("video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getStringSetting("video_player_addparam3", settings.videoPlayerAddParam3);

                    settings.videoRecMrl = settings.getStringSetting("video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getStringSetting("video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getStringSetting("video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getStringSetting("video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getStringSetting("video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getStringSetting("video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getStringSetting("video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getStringSetting("video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getStringSetting("video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getStringSetting("video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getStringSetting("video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getStringSetting("video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getStringSetting("video_rec_addparam3", settings.videoRecAddParam3);

                    settings.videoScreenMrl = settings.getStringSetting("video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getStringSetting("video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getStringSetting("video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getStringSetting("video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getStringSetting("video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getStringSetting("video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getStringSetting("video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getStringSetting("video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getStringSetting("video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getStringSetting("video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getStringSetting("video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getStringSetting("video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getStringSetting("video_screen_addparam3", settings.videoScreenAddParam3);
                }
            }
        } catch (Throwable e) {
        }
        // enable or disable the video buttons
        try {
            // Video unavailable at platform level also clears the video flag, so both buttons are
            // disabled and hidden.
            if (!PhoneCore.isVideoAvailable()) {
                PhoneCore.setHasVideo(false);
            }
            if (!PhoneCore.hasVideo()) {
                frame.jButton30.setEnabled(false);
                frame.jButton30.setVisible(false);
                frame.jButton31.setEnabled(false);
                frame.jButton31.setVisible(false);
            } else { // video is approved
                frame.jButton30.setEnabled(true);
                frame.jButton30.setVisible(true);
                frame.jButton31.setEnabled(true);
                frame.jButton31.setVisible(true);

                // With video on, videoSendSdp becomes at least 1; when neither auto-accept nor
                // auto-send is set they default to 5 and 1.
                if (settings.videoSendSdp < 1) {
                    settings.videoSendSdp = 1;
                }
                if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable e) {
        }
    }

  

    
  /**
   * Applies codec preferences to the frame, then derives the echo cancellation, denoise and AGC
   * modes from the *_orig settings, the aec type list, aecOffset and currentLevel. It then caps
   * and disables codec slots by mode, quality level and availability, and keeps at least one slot
   * preferred. When useLookAndFeel is set it applies the Swing look-and-feel and the colors for
   * labels, fields, buttons and sliders.
   */
  private void applyPreferences() {
    try {
      // Each codec choice is passed to the frame only when non-empty.
      settings.codec = settings.getString("codec", settings.codec);
      if (settings.codec.length() > 0) {
        frame.SetCodec(settings.codec);
      }
      settings.prefCodec = settings.getString("prefcodec", settings.prefCodec);
      if (settings.prefCodec.length() > 0) {
        frame.SetPrefCodec(settings.prefCodec);
      }
      // video_codec and video_prefcodec win over vcodec and prefvcodec.
      settings.vCodec = settings.getString("vcodec", settings.vCodec);
      settings.vCodec = settings.getString("video_codec", settings.vCodec);
      if (settings.vCodec.length() > 0) {
        frame.SetVCodec(settings.vCodec);
      }
      settings.prefVCodec = settings.getString("prefvcodec", settings.prefVCodec);
      settings.prefVCodec = settings.getString("video_prefcodec", settings.prefVCodec);
      if (settings.prefVCodec.length() > 0) {
        frame.SetPrefVCodec(settings.prefVCodec);
      }
      // configMode 0 becomes 2.
      if (settings.configMode==0) {
        settings.configMode=2;
      }
    } catch (Throwable t) {
    }
    try {
    // plc_orig defaults to -1, meaning absent, which keeps plcOn; 0 or less turns it off and 1 or
    // more on. plcSaved then copies the result.
    settings.plcRaw = settings.getInt("plc_orig", -1);
    if(settings.plcRaw>=0) {
      if (settings.plcRaw<1) {
            settings.plcOn=false;
          } else {
            settings.plcOn=true;
          }
    }
    settings.plcSaved = settings.plcOn;
    settings.denoiseRaw = settings.getInt("denoise_orig", settings.denoiseRaw);
    settings.agcRaw = settings.getInt("agc_orig", settings.agcRaw);
    settings.aecCalculated = settings.getInt("doaeccalculated", settings.aecCalculated);
    // aectype overrides aec_orig when present.
    settings.aecType = settings.getRaw("aec_orig");
    settings.aecType = settings.getString("aectype", settings.aecType);
    settings.hardwareMedia = settings.getInt("hardwaremedia", settings.hardwareMedia);
    if (settings.aecType.length()>0) {
      // The list is wrapped in commas so each token is matched whole. Example: "software,volume"
      // becomes ",software,volume,", which sets soft and volu.
      String aecTypeList = "," + settings.aecType + ",";
      frame.PutToDebugLog(5, "EVENT, selected aec is (" + PhoneCore.intToText(settings.aecMode) + ") " + aecTypeList);
      // flags parsed from the comma separated aec type list
      boolean calcd = false;
      boolean none = false;
      boolean soft = false;
      boolean hard = false;
      boolean fast = false;
      boolean volu = false;
      if (aecTypeList.length()<3)
        calcd = true;
      // Tokens may be numbers or names: -1/auto, 0/none, 1/software, 2/hardware, 3/fast and
      // 4/volume.
      if (aecTypeList.indexOf(",-1,")>=0 || aecTypeList.indexOf(",auto,")>=0)
        calcd = true;
      if (aecTypeList.indexOf(",0,")>=0 || aecTypeList.indexOf(",none,")>=0)
        none = true;
      if (aecTypeList.indexOf(",1,")>=0 || aecTypeList.indexOf(",software,")>=0)
        soft = true;
      if (aecTypeList.indexOf(",2,")>=0 || aecTypeList.indexOf(",hardware,")>=0)
        hard = true;
      if (aecTypeList.indexOf(",3,")>=0 || aecTypeList.indexOf(",fast,")>=0)
        fast = true;
      if (aecTypeList.indexOf(",4,")>=0 || aecTypeList.indexOf(",volume,")>=0)
        volu = true;
      // No known token means automatic. Automatic then clears every other choice, and none is
      // dropped when combined with another token.
      if (calcd==false && none==false && soft==false && hard==false && fast==false && volu==false)
        calcd = true;
      if (calcd==true) {
        none = false;
        soft = false;
        hard = false;
        fast = false;
        volu = false;
      }
      if (none==true) {
        if (calcd==true || soft==true || hard==true || fast==true || volu==true) {
          none = false;
        }
      }
      frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
      // Mode and origin start at 0. none keeps 0, software gives 2 and automatic gives 1, checked
      // in that order. Hardware, fast or volume alone leave both at 0. Example: "hardware" gives
      // aecOrig 0 and aecNative 2.
      settings.aecMode = 0;
      settings.aecOrig = 0;
      if (none==true) {
          settings.aecOrig = 0;
          settings.aecMode = 0;
          frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
        } else if (soft==true) {
          settings.aecOrig = 2;
          settings.aecMode = 2;
        } else if (calcd==true) {
          settings.aecOrig = 1;
          settings.aecMode = 1;
        }
      // none clears fast, native and volume; otherwise fast sets aecFast 2, or hardware sets
      // aecNative 2 when fast is absent.
      if (none==true) {
            settings.aecFast = 0;
            settings.aecNative = 0;
            settings.aecVolume = 0;
          } else {
            if (fast==true) {
              settings.aecFast = 2;
            } else if (hard==true) {
              settings.aecNative = 2;
            }
          }
      if (volu==true) {
            settings.aecVolume = 2;
          }
        // Final aecMode: origin 0 gives 0 and origin 2 gives 1. For origin 1, aecOffset and
        // aecCalculated decide, with currentLevel as a last resort. Example: offset 5,
        // aecCalculated 0, agcRaw 2 and level 900 pass every earlier test and reach the level
        // check, giving 1.
        if (settings.aecOrig<1) {
            settings.aecMode = 0;
            frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
          } else if (settings.aecOrig>1) {
            settings.aecMode = 1;
          } else if ((settings.aecOffset >= 0) && (settings.aecCalculated == 1)) {
            settings.aecMode = 0;
            frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
          } else if ((settings.aecOffset <= 0) && (settings.aecCalculated == 2)) {
            settings.aecMode = 1;
          } else {
             // Large offsets decide alone: -18 or less turns AEC on, and 18 or more turns it off.
             if (settings.aecOffset<=-18) {
               settings.aecMode = 1;
             } else if (settings.aecOffset>=18) {
               settings.aecMode = 0;
               frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
             } else {
               if (settings.aecCalculated == 1) {
                 settings.aecMode = 0;
                 frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
               } else if (settings.aecCalculated == 2) {
                 settings.aecMode = 1;
               } else {
                 // Medium offsets: -9 or less turns AEC on and 9 or more off. Between them the
                 // level decides: above 850 when AGC or denoise raw is above 1, else above 1150.
                 if (settings.aecOffset<=-9) {
                   settings.aecMode = 1;
                 } else if (settings.aecOffset>=9) {
                   settings.aecMode = 0;
                   frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
                 } else {
                   if (settings.agcRaw>1 || settings.denoiseRaw>1) {
                       if (settings.currentLevel()>850) {
                         settings.aecMode = 1;
                       } else {
                          settings.aecMode = 0;
                          frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 8");
                       }
                     } else {
                         if (settings.currentLevel()>1150) {
                           settings.aecMode = 1;
                         } else {
                            settings.aecMode = 0;
                            frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 9");
                         }
                     }
                 }
               }
             }
          }
          // In automatic mode, an aecFast or aecNative of 1 left from earlier settings is settled
          // by level. aecFast becomes 2 with AEC on and a level of 1000 or more, or with AEC off
          // and a level above 750, and 0 otherwise. aecNative becomes 2 above level 550 and 0
          // otherwise.
          if (calcd==true) {
            // automatic mode: keep the optional aec parts only with a usable level
            if (settings.aecFast==1) {
              if (settings.aecMode==1 && settings.currentLevel()<1000) {
                settings.aecFast = 0;
              } else if (settings.aecMode>1 && settings.currentLevel()<750) {
                settings.aecFast = 0;
              } else {
                if (settings.currentLevel()>750) {
                  settings.aecFast = 2;
                } else {
                  settings.aecFast = 0;
                }
              }
            }
            if (settings.aecNative==1) {
              if (settings.currentLevel()>550) {
                settings.aecNative = 2;
              } else {
                settings.aecNative = 0;
              }
            }
          }
        
      }
    // A given denoise_orig sets the denoise mode: 0 or less turns it off, above 2 gives mode 2 and
    // 2 gives mode 1, with native denoise set too unless hardwareMedia is 1. Raw 1 lets the level
    // decide, using thresholds 1600/1350 when AEC is off and AGC raw is at most 1, else 1450/1250.
    // Example: raw 1, AEC on and level 1300 give 1.
    if (settings.getString("denoise_orig", "").length()>0) {
       if (settings.denoiseRaw<1) {
           settings.denoiseMode = 0;
           settings.denoiseNative = 0;
         } else if (settings.denoiseRaw>2) {
           settings.denoiseMode = 2;
           if (settings.hardwareMedia!=1) {
             settings.denoiseNative = 2;
           }
         } else if (settings.denoiseRaw>1) {
           settings.denoiseMode = 1;
           if (settings.hardwareMedia!=1) {
             settings.denoiseNative = 1;
           }
         } else {
           if (settings.aecMode<=0 && settings.agcRaw<=1 && settings.agcRaw<=1) {
               if (settings.currentLevel()>1600) {
                 settings.denoiseMode = 2;
               } else if (settings.currentLevel()>1350) {
                 settings.denoiseMode = 1;
               } else {
                 settings.denoiseMode = 0;
               }
           } else {
             if (settings.currentLevel()>1450) {
               settings.denoiseMode = 2;
             } else if (settings.currentLevel()>1250) {
               settings.denoiseMode = 1;
             } else {
               settings.denoiseMode = 0;
             }
           }
         }
    }
    // A given agc_orig sets the AGC mode the same way, with native AGC unless hardwareMedia is 1.
    // Raw 1 lets the level decide: with AEC on, above 1550 gives 2 and above 1100 gives 1; with
    // AEC off the thresholds are 1550 and 1300.
    if (settings.getString("agc_orig", "").length()>0) {
       if (settings.agcRaw<1) {
           settings.agcNative = 0;
           settings.agcMode = 0;
         } else if (settings.agcRaw>2) {
           if (settings.hardwareMedia!=1) {
             settings.agcNative = 2;
           }
           settings.agcMode = 2;
         } else if (settings.agcRaw>1) {
           if (settings.hardwareMedia!=1) {
             settings.agcNative = 1;
           }
           settings.agcMode = 1;
         } else {
           if (settings.aecMode>0) {
               if (settings.denoiseMode>1) {
                 if (settings.currentLevel()>1400) {
                   settings.agcMode = 2;
                 }
               }
               if (settings.currentLevel()>1550) {
                 settings.agcMode = 2;
               } else if (settings.currentLevel()>1100) {
                 settings.agcMode = 1;
               } else {
                 settings.agcMode = 0;
               }
           } else {
               if (settings.currentLevel()>1550) {
                 settings.agcMode = 2;
               } else if (settings.currentLevel()>1300) {
                 settings.agcMode = 1;
               } else {
                 settings.agcMode = 0;
               }
           }
         }
    }
    // One log line sums up the chosen modes.
    frame.PutToDebugLog(5,"EVENT, autovalues aec: " + PhoneCore.intToText(settings.aecMode) + ", aecfast: " + PhoneCore.intToText(settings.aecFast) + ", aecvol: " + 
      PhoneCore.intToText(settings.aecVolume) + ", aecnative: " + PhoneCore.intToText(settings.aecNative) + ", aecorig: " + PhoneCore.intToText(settings.aecOrig) + ", agc: " + PhoneCore.intToText(settings.agcMode) + 
      ", denoise: " + PhoneCore.intToText(settings.denoiseMode) + ", plc: " + PhoneCore.boolToText(settings.plcOn));
    } catch(Throwable t) {
    }
    try {
      // When automatic mode is active (positive, or negative with debugging on), at least one of
      // the main slots is above 1, settings are ready and something is enabled, slots G to R are
      // capped at 1.
      if ((settings.autoMode>0 || (settings.autoMode<0 && PhoneCore.dbgEnabled)) && (settings.codecSlotA>1 || settings.codecSlotB>1 || settings.codecSlotC>1 || settings.codecG729>1 || settings.codecSlotD>1 || settings.codecSlotE>1 || settings.codecSlotF>1) && settings.isReady( ) && settings.enabledCount>0) {
        if (settings.codecSlotG>1) {
          settings.codecSlotG = 1;
        }
        if (settings.codecSlotH>1) {
          settings.codecSlotH = 1;
        }
        if (settings.codecSlotI>1) {
          settings.codecSlotI = 1;
        }
        if (settings.codecSlotJ>1) {
          settings.codecSlotJ = 1;
        }
        if (settings.codecSlotK>1) {
          settings.codecSlotK = 1;
        }
        if (settings.codecSlotL>1) {
          settings.codecSlotL = 1;
        }
        if (settings.codecSlotM>1) {
          settings.codecSlotM = 1;
        }
        if (settings.codecSlotN>1) {
          settings.codecSlotN = 1;
        }
        if (settings.codecSlotO>1) {
          settings.codecSlotO = 1;
        }
        if (settings.codecSlotP>1) {
          settings.codecSlotP = 1;
        }
        if (settings.codecSlotQ>1) {
          settings.codecSlotQ = 1;
        }
        if (settings.codecSlotR>1) {
          settings.codecSlotR = 1;
        }
      }
      // If AEC is not allowed, AEC, denoise, the gate and AGC are all turned off.
      if (settings.isAecAllowed()==false) {
        frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
        settings.aecMode = 0;
        settings.denoiseMode = 0;
        settings.aecGate = 0;
        settings.agcMode = 0;
      }
      // Outside the configured server domain, slots are turned off by quality level and network
      // mode, with cleanCodecs run between the steps. An empty serverDomain is found in any
      // string, so in that case this block is skipped.
      if (frame.serverdomainandport.indexOf(settings.serverDomain)<0) {
        if (PhoneCore.qualityLevel<30) {
          settings.codecG729 = 0;
        }
        if (PhoneCore.qualityLevel<40) {
          settings.codecSlotG = 0;
        }
        if (PhoneCore.qualityLevel<40) {
          settings.codecSlotH = 0;
        }
        if (PhoneCore.qualityLevel<=20) {
          settings.codecSlotD = 0;
        }
        if (PhoneCore.qualityLevel<40 && PhoneCore.networkMode<2) {
          settings.codecSlotK = 0;
        }
        if (PhoneCore.qualityLevel<40 && PhoneCore.networkMode<2) {
          settings.codecSlotL = 0;
        }
        if (PhoneCore.qualityLevel<40 && PhoneCore.networkMode<2) {
          settings.codecSlotM = 0;
        }
        if (PhoneCore.qualityLevel<=20 && PhoneCore.networkMode<2) {
          settings.codecSlotE = 0;
        }
        settings.cleanCodecs(); 
        if (PhoneCore.qualityLevel<=20) {
          settings.codecSlotF = 0;
        }
        if (PhoneCore.qualityLevel<40) {
          settings.forceOff = false;
        }
        if (PhoneCore.qualityLevel<40) {
          settings.codecSlotA = 0;
        }
        // Slot A is cleared below quality level 50 unless uqMode is 3, naMode is 4, the product is
        // one of two named products, or the host is custom.
        if (PhoneCore.qualityLevel<50 && settings.codecSlotA>0 && PhoneCore.uqMode!=3 && PhoneCore.naMode !=  4 && PhoneCore.productName.equalsIgnoreCase("acmemobile")==false && PhoneCore.productName.equalsIgnoreCase("acmedesktop")==false && settings.isCustomHost()==false) {
          settings.codecSlotA = 0;
        }
        if (PhoneCore.qualityLevel<=20) {
          settings.slotZ = 0;
        }
        // A minLevel below 1 turns STUN off in this branch.
        if (PhoneCore.minLevel<1) {
          settings.stunEnabled = false;
        }
      }
      settings.prevD = settings.codecSlotD;
      settings.codecSlotI = settings.codecSlotG;
      settings.codecSlotJ = settings.codecSlotH;
      settings.prevE = settings.codecSlotE;
      settings.codecSlotN = settings.codecSlotK;
      settings.codecSlotO = settings.codecSlotL;
      settings.codecSlotP = settings.codecSlotM;
      // Codecs whose id is marked unavailable are turned off; Q being unavailable also clears R.
      if (settings.g729Id == PhoneCore.unavailable) {
        frame.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
        settings.codecG729 = 0;
      }
      if (settings.slotFId == PhoneCore.unavailable) {
        settings.codecSlotF = 0;
      }
      if (settings.slotQId == PhoneCore.unavailable) {
        settings.codecSlotQ = 0;
        settings.codecSlotR = 0;
      }
      // If no slot is above 1, C becomes 2 and B at least 1, so at least one codec stays
      // preferred.
      if (settings.codecSlotA<2 && settings.codecSlotB<2 && settings.codecSlotC<2 && settings.codecG729<2 && settings.codecSlotD<2 && settings.codecSlotF<2 && settings.codecSlotG<2 && settings.codecSlotH<2 && settings.codecSlotE<2 && settings.codecSlotK<2 && settings.codecSlotL<2 && settings.codecSlotM<2 && settings.codecSlotQ<2 && settings.codecSlotR<2) {
        settings.codecSlotC = 2;
        if (settings.codecSlotB<1) {
          settings.codecSlotB = 1;
        }
      }
      
    } catch(Throwable t) {
      settings.logError(3, "init 0002", t);
    }
      // reloadSettings makes the frame load its settings again at this point.
      if (settings.reloadSettings) {
        frame.LoadSettings();
      }
      // The look-and-feel and colors are applied only with useLookAndFeel.
      if (PhoneCore.useLookAndFeel) {
        try {
          String lookandfeel = settings.getString("lookandfeel", "").trim();
          if (lookandfeel.length() > 0) {
            // Known names map to Swing look-and-feel classes. nimbus is searched among the
            // installed ones, platform and system both use the system class, and unknown names are
            // ignored. A class missing on this JVM throws, and the exception is swallowed.
            if (lookandfeel.equalsIgnoreCase("motif")) {
              UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("nimbus")) {
              for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                  if ("Nimbus".equals(info.getName())) {
                      UIManager.setLookAndFeel(info.getClassName());
                      break;
                  }
              }
            } else if (lookandfeel.equalsIgnoreCase("metal")) {
              UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("windows")) {
              UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("mac")) {
              UIManager.setLookAndFeel("com.apple.laf.AquaLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("platform")) {
              UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (lookandfeel.equalsIgnoreCase("system")) {
              UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
          }
        } catch (Throwable t) {
        }
        try {
          String color_background = settings.getString("color_background", "");
          frame.color_background = color_background;
          // A black background switches the default text color to white and applies it to label5.
          if (color_background!=null && (color_background.toLowerCase(PhoneCore.locale)).equalsIgnoreCase("black")) {
            frame.deftextcolor = Color.white;
            frame.label5.setForeground(frame.deftextcolor);
          }
          // parseColor receives the current color as its fallback.
          if (color_background.length()>0) {
            frame.setBackground(settings.parseColor(color_background, frame.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_foreground = settings.getString("color_foreground", "");
          if (color_foreground.length()>0) {
            frame.setForeground(settings.parseColor(color_foreground, frame.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
          // Label colors are stored on the frame and applied to each label.
          String color_label_background = settings.getString("color_label_background", "");
          frame.color_label_background = color_label_background;
          if (color_label_background.length()>0) {
            frame.label1.setBackground(settings.parseColor(color_label_background, frame.label1.getBackground()));
            frame.label2.setBackground(settings.parseColor(color_label_background, frame.label2.getBackground()));
            frame.label3.setBackground(settings.parseColor(color_label_background, frame.label3.getBackground()));
            frame.label4.setBackground(settings.parseColor(color_label_background, frame.label4.getBackground()));
            frame.label5.setBackground(settings.parseColor(color_label_background, frame.label5.getBackground()));
            frame.label7.setBackground(settings.parseColor(color_label_background, frame.label7.getBackground()));
            frame.jLabel2.setBackground(settings.parseColor(color_label_background, frame.jLabel2.getBackground()));
            frame.jLabel3.setBackground(settings.parseColor(color_label_background, frame.jLabel3.getBackground()));
            frame.label7.setBackground(settings.parseColor(color_label_background, frame.label7.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_label_foreground = settings.getString("color_label_foreground", "");
          frame.color_label_foreground = color_label_foreground;
          if (color_label_foreground.length()>0) {
            frame.label1.setForeground(settings.parseColor(color_label_foreground, frame.label1.getForeground()));
            frame.label2.setForeground(settings.parseColor(color_label_foreground, frame.label2.getForeground()));
            frame.label3.setForeground(settings.parseColor(color_label_foreground, frame.label3.getForeground()));
            frame.label4.setForeground(settings.parseColor(color_label_foreground, frame.label4.getForeground()));
            frame.label5.setForeground(settings.parseColor(color_label_foreground, frame.label5.getForeground()));
            frame.label7.setForeground(settings.parseColor(color_label_foreground, frame.label7.getForeground()));
            frame.jLabel2.setForeground(settings.parseColor(color_label_foreground, frame.jLabel2.getForeground()));
            frame.jLabel3.setForeground(settings.parseColor(color_label_foreground, frame.jLabel3.getForeground()));
            frame.label7.setForeground(settings.parseColor(color_label_foreground, frame.label7.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_edit_background = settings.getString("color_edit_background", "");
          frame.color_edit_background = color_edit_background;
          if (color_edit_background.length()>0) {
            frame.field_username.setBackground(settings.parseColor(color_edit_background, frame.field_username.getBackground()));
            frame.field_server.setBackground(settings.parseColor(color_edit_background, frame.field_server.getBackground()));
            frame.field_password.setBackground(settings.parseColor(color_edit_background, frame.field_password.getBackground()));
            frame.field_callto.setBackground(settings.parseColor(color_edit_background, frame.field_callto.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_edit_foreground = settings.getString("color_edit_foreground", "");
          frame.color_edit_foreground = color_edit_foreground;
          if (color_edit_foreground.length()>0) {
            frame.field_username.setForeground(settings.parseColor(color_edit_foreground, frame.field_username.getForeground()));
            frame.field_server.setForeground(settings.parseColor(color_edit_foreground, frame.field_server.getForeground()));
            frame.field_password.setForeground(settings.parseColor(color_edit_foreground, frame.field_password.getForeground()));
            frame.field_callto.setForeground(settings.parseColor(color_edit_foreground, frame.field_callto.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
          // Button colors are stored on the frame and applied to the main buttons.
          String color_buton_background = settings.getString("color_buton_background", "");
          frame.color_buton_background = color_buton_background;
          if (color_buton_background.length()>0) {
            frame.jButton14.setBackground(settings.parseColor(color_buton_background, frame.jButton14.getBackground()));
            frame.jButton15.setBackground(settings.parseColor(color_buton_background, frame.jButton15.getBackground()));
            frame.jButton16.setBackground(settings.parseColor(color_buton_background, frame.jButton16.getBackground()));
            frame.jButton23.setBackground(settings.parseColor(color_buton_background, frame.jButton23.getBackground()));
            frame.button1.setBackground(settings.parseColor(color_buton_background, frame.button1.getBackground()));
            frame.jButton20.setBackground(settings.parseColor(color_buton_background, frame.jButton20.getBackground()));
            frame.jButton21.setBackground(settings.parseColor(color_buton_background, frame.jButton21.getBackground()));
            frame.jButton22.setBackground(settings.parseColor(color_buton_background, frame.jButton22.getBackground()));
            frame.jButton24.setBackground(settings.parseColor(color_buton_background, frame.jButton24.getBackground()));
            frame.jButton13.setBackground(settings.parseColor(color_buton_background, frame.jButton13.getBackground()));
            frame.button2.setBackground(settings.parseColor(color_buton_background, frame.button2.getBackground()));
            frame.jButton18.setBackground(settings.parseColor(color_buton_background, frame.jButton18.getBackground()));
            frame.jButton25.setBackground(settings.parseColor(color_buton_background, frame.jButton25.getBackground()));
            frame.jButton17.setBackground(settings.parseColor(color_buton_background, frame.jButton17.getBackground()));
            frame.jButton19.setBackground(settings.parseColor(color_buton_background, frame.jButton19.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_buton_foreground = settings.getString("color_buton_foreground", "");
          frame.color_buton_foreground = color_buton_foreground;
          if (color_buton_foreground.length()>0) {
            frame.jButton14.setForeground(settings.parseColor(color_buton_foreground, frame.jButton14.getForeground()));
            frame.jButton15.setForeground(settings.parseColor(color_buton_foreground, frame.jButton15.getForeground()));
            frame.jButton16.setForeground(settings.parseColor(color_buton_foreground, frame.jButton16.getForeground()));
            frame.jButton23.setForeground(settings.parseColor(color_buton_foreground, frame.jButton23.getForeground()));
            frame.button1.setForeground(settings.parseColor(color_buton_foreground, frame.button1.getForeground()));
            frame.jButton20.setForeground(settings.parseColor(color_buton_foreground, frame.jButton20.getForeground()));
            frame.jButton21.setForeground(settings.parseColor(color_buton_foreground, frame.jButton21.getForeground()));
            frame.jButton22.setForeground(settings.parseColor(color_buton_foreground, frame.jButton22.getForeground()));
            frame.jButton24.setForeground(settings.parseColor(color_buton_foreground, frame.jButton24.getForeground()));
            frame.jButton13.setForeground(settings.parseColor(color_buton_foreground, frame.jButton13.getForeground()));
            frame.button2.setForeground(settings.parseColor(color_buton_foreground, frame.button2.getForeground()));
            frame.jButton18.setForeground(settings.parseColor(color_buton_foreground, frame.jButton18.getForeground()));
            frame.jButton25.setForeground(settings.parseColor(color_buton_foreground, frame.jButton25.getForeground()));
            frame.jButton17.setForeground(settings.parseColor(color_buton_foreground, frame.jButton17.getForeground()));
            frame.jButton19.setForeground(settings.parseColor(color_buton_foreground, frame.jButton19.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
          // Dial pad colors are applied to jButton1 through jButton12 but are not stored on the
          // frame.
          String color_buton_dial_background = settings.getString("color_buton_dial_background", "");
          if (color_buton_dial_background.length()>0) {
            frame.jButton1.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton1.getBackground()));
            frame.jButton2.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton2.getBackground()));
            frame.jButton3.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton3.getBackground()));
            frame.jButton4.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton4.getBackground()));
            frame.jButton5.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton5.getBackground()));
            frame.jButton6.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton6.getBackground()));
            frame.jButton7.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton7.getBackground()));
            frame.jButton8.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton8.getBackground()));
            frame.jButton9.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton9.getBackground()));
            frame.jButton10.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton10.getBackground()));
            frame.jButton11.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton11.getBackground()));
            frame.jButton12.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton12.getBackground()));
            frame.jButton1.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton1.getBackground()));
            frame.jButton1.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton1.getBackground()));
            frame.jButton1.setBackground(settings.parseColor(color_buton_dial_background, frame.jButton1.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_buton_dial_foreground = settings.getString("color_buton_dial_foreground", "");
          if (color_buton_dial_foreground.length()>0) {
            frame.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton1.getForeground()));
            frame.jButton2.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton2.getForeground()));
            frame.jButton3.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton3.getForeground()));
            frame.jButton4.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton4.getForeground()));
            frame.jButton5.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton5.getForeground()));
            frame.jButton6.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton6.getForeground()));
            frame.jButton7.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton7.getForeground()));
            frame.jButton8.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton8.getForeground()));
            frame.jButton9.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton9.getForeground()));
            frame.jButton10.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton10.getForeground()));
            frame.jButton11.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton11.getForeground()));
            frame.jButton12.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton12.getForeground()));
            frame.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton1.getForeground()));
            frame.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton1.getForeground()));
            frame.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, frame.jButton1.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
          // Checkbox and slider background; unlike the foreground below, it is not stored on the
          // frame.
          String color_other_background = settings.getString("color_other_background", "");
          if (color_other_background.length()>0) {
            frame.jCheckBox1.setBackground(settings.parseColor(color_other_background, frame.jCheckBox1.getBackground()));
            frame.jSlider1.setBackground(settings.parseColor(color_other_background, frame.jSlider1.getBackground()));
            frame.jSlider2.setBackground(settings.parseColor(color_other_background, frame.jSlider2.getBackground()));
            frame.jSlider3.setBackground(settings.parseColor(color_other_background, frame.jSlider3.getBackground()));
            frame.jSlider4.setBackground(settings.parseColor(color_other_background, frame.jSlider4.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
          String color_other_foreground = settings.getString("color_other_foreground", "");
          frame.color_other_foreground = color_other_foreground;
          if (color_other_foreground.length()>0) {
            frame.jCheckBox1.setForeground(settings.parseColor(color_other_foreground, frame.jCheckBox1.getForeground()));
            frame.jSlider1.setForeground(settings.parseColor(color_other_foreground, frame.jSlider1.getForeground()));
            frame.jSlider2.setForeground(settings.parseColor(color_other_foreground, frame.jSlider2.getForeground()));
            frame.jSlider3.setForeground(settings.parseColor(color_other_foreground, frame.jSlider3.getForeground()));
            frame.jSlider4.setForeground(settings.parseColor(color_other_foreground, frame.jSlider4.getForeground()));
          }
        } catch (Throwable t) {
        }
        try {
        // With device settings shown, button 23 is relabelled as the settings button.
        if (PhoneCore.showDeviceSettings()) {
          frame.jButton23.setText("Settings");
          frame.jButton23.setToolTipText("Select audio and video device");
        }
        // Compared by reference: only a result other than the Color.yellow object passed as
        // fallback turns off the status colors and applies the color to both status labels.
        Color statuscolor = settings.parseColor(settings.getString("color_status", ""), Color.yellow);
        if (statuscolor!=Color.yellow) {
          frame.usestatuscolors = false;
          frame.label5.setForeground(statuscolor);
          frame.jLabel1xx.setForeground(statuscolor);
        }
        } catch (Throwable t) {
        }
      }
  }



    /**
     * Prepares the GUI once all settings are known. It fills the password and callto fields,
     * applies the compact, advanced and restricted layouts, and hides buttons and sliders. It then
     * sets volumes, applies fixed and default values, shows the log frame, runs a first tick and
     * starts the repeating Swing timer. Finally it starts the delayed startup tasks and sets
     * modulestatus. Each group has its own catch.
     */
    private void initUi() {
        // Set textfield values.
        try {
            PhoneCore.appUrl =
                    settings.getSetting("wphoneappurl", PhoneCore.appUrl);
            settings.realm =
                    settings.getSetting("realm", settings.realm);
            settings.privacy =
                    settings.getSetting("privacy", settings.privacy);
            settings.pReferredIdentity =
                    settings.getSetting("p_referred_identity",
                    settings.pReferredIdentity);
            settings.pAssertedIdentity =
                    settings.getSetting("p_asserted_identity",
                    settings.pAssertedIdentity);
            settings.remotePartyId =
                    settings.getSetting("remote_party_id", settings.remotePartyId);
            // The md5 value is read raw; the MD5AUTH placeholder counts as none.
            settings.md5Auth =
                    settings.readSetting("md5");

            if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) {
                settings.md5Auth = "";
            }


            // The JS callback name defaults to webphonetojs.
            settings.jsCallbackName =
                    settings.getSetting("webphonetojs", "webphonetojs");

            // An md5 value means there is no plain password, so the field is emptied.
            if (settings.md5Auth.length() > 0) {
                // password given as md5
                frame.SetFieldPwd("");
            } else {
                // Password: password (default defaultPassword), then f83bgg63sp overriding it.
                String passwordSetting =
                        settings.getSetting("password", settings.defaultPassword);
                String password =
                        settings.getSetting("f83bgg63sp", passwordSetting).trim();
                // ignore the placeholder PASSWORD / USERNAME values
                if (password != null && password.equals("PASSWORD") && settings.readSetting("username").equals("USERNAME")) {
                    // The PASSWORD placeholder is dropped only when the username setting is the
                    // USERNAME placeholder too.
                    password = "";
                }
                if (password != null) {
                    password = password.trim();
                }
                // A passwordEncoding above 0 decodes the value with convertPassword.
                if (settings.passwordEncoding > 0) {
                    password = settings.convertPassword(false, password);
                }

                // if password was not defined in constructor, then get it from field
                if (password == null || password.length() < 1) {
                    // An empty result keeps whatever the field already held.
                    password = frame.GetFieldPwd();
                }

                frame.SetFieldPwd(password);

            }
        } catch (Throwable e) {
        }

        try {
            // volumeControls 1 becomes 2 in advanced mode and 3 otherwise.
            if (settings.volumeControls == 1) {
                if (settings.advancedMode == true) {
                    settings.volumeControls = 2;
                } else {
                    settings.volumeControls = 3;
                }
            }

            // callto
            String callto = frame.GetFieldCallto();
            // Destination precedence: the preset value replaces the field, then "callto",
            // "destination", "to" and the last key each override the previous value when set. For
            // example, if only "to" is set, calltoResult is its value.
            if (settings.presetCallto.length() > 0) {
                callto = settings.presetCallto;
            }
            String calltoValue =
                    settings.getSetting("callto", callto);
            String destinationValue =
                    settings.getSetting("destination", calltoValue);
            String toValue =
                    settings.getSetting("to", destinationValue);
            String calltoResult =
                    settings.getSetting("nwn7a3plgt", toValue);
            // hascalltosetting records that some callto source gave a value.
            if (calltoResult.length() > 0) {
                frame.hascalltosetting = true;
            }
            frame.SetFieldCallto(calltoResult, true);
        } catch (Throwable e) {
        }

        try {
            // buttons' modes
            if (settings.restrictedMode) {
                // Restricted mode disables three buttons.
                frame.button2.setEnabled(false);
                frame.jButton15.setEnabled(false);
                frame.jButton13.setEnabled(false);
            }
            // The compact layout shows buttons 14 and 15 and hides the server, account and display
            // name rows. The full layout does the reverse but leaves the display name row as it
            // is.
            if (frame.iscompact) {
                frame.jButton14.setVisible(true);
                frame.jButton15.setVisible(true);
                frame.label4.setVisible(false);
                frame.field_server.setVisible(false);
                frame.label1.setVisible(false);
                frame.field_password.setVisible(false);
                frame.jCheckBox1.setSelected(false);
                frame.label2.setVisible(false);
                frame.field_username.setVisible(false);
                frame.label1.setVisible(false);
                frame.field_password.setVisible(false);

                frame.jLabel4.setVisible(false);
                frame.jLabel1.setVisible(false);
                frame.field_displayname.setVisible(false);
                frame.field_authusername.setVisible(false);
            } else {
                frame.jButton14.setVisible(false);
                frame.jButton15.setVisible(false);
                frame.label4.setVisible(true);
                frame.field_server.setVisible(true);
                frame.label1.setVisible(true);
                frame.field_password.setVisible(true);
                frame.jCheckBox1.setSelected(true);
                frame.label2.setVisible(true);
                frame.field_username.setVisible(true);
                frame.label1.setVisible(true);
                frame.field_password.setVisible(true);
            }
            // Trace buttons are off in basic mode; otherwise traceButtonLevel shows them in the
            // order 20, 21, 22, 24. Example: level 2 shows 20 and 21 and hides 22 and 24; level 4
            // or more hides none.
            if (settings.advancedMode == false) {
                frame.jButton20.setVisible(false);
                frame.jButton21.setVisible(false);
                frame.jButton22.setVisible(false);
                frame.jButton24.setVisible(false);
            } else if (settings.traceButtonLevel < 1) {
                frame.jButton20.setVisible(false);
                frame.jButton21.setVisible(false);
                frame.jButton22.setVisible(false);
                frame.jButton24.setVisible(false);
            } else if (settings.traceButtonLevel < 2) {
                frame.jButton21.setVisible(false);
                frame.jButton22.setVisible(false);
                frame.jButton24.setVisible(false);
            } else if (settings.traceButtonLevel < 3) {
                frame.jButton22.setVisible(false);
                frame.jButton24.setVisible(false);
            } else if (settings.traceButtonLevel < 4) {
                frame.jButton24.setVisible(false);
            }
        } catch (Throwable e) {
        }

        // Hide server line.
        if (PhoneCore.hideServer == true) {
            // hideServer hides the server row after the layout above, overriding the compact
            // choice.
            try {
                frame.label4.setVisible(false);
                frame.field_server.setVisible(false);
            } catch (Throwable e) {
            }
        }

        // hide account line
        if (settings.hideAccount == true) {
            // hideAccount hides the account fields, the checkbox and their labels.
            try {
                frame.field_username.setVisible(false);
                frame.field_password.setVisible(false);
                frame.field_server.setVisible(false);
                frame.jCheckBox1.setVisible(false);
                frame.label2.setVisible(false);
                frame.label1.setVisible(false);
            } catch (Throwable e) {
            }
        }

        // hide buttons
        try {
            // Each show flag can only hide its button here; none is made visible.
            if (settings.showButton1 == false) {
                frame.button1.setVisible(false);
            }
            if (settings.showButton25 == false) {
                frame.jButton25.setVisible(false);
            }

            if (settings.showButton18 == false) {
                frame.jButton18.setVisible(false);
            }

            if (settings.showButton19 == false) {
                frame.jButton19.setVisible(false);
            }

            if (settings.showButton23 == false) {
                frame.jButton23.setVisible(false);
            }
            if (settings.button17Mode == 0) {
                frame.jButton17.setVisible(false);
            }

        } catch (Throwable e) {
        }

        // hide sliders
        try {
            // Volume controls: 0 hides every slider and icon button, 3 keeps the single pair of
            // sliders 3 and 4 with icon buttons, and any other value keeps sliders 1 and 2.
            if (settings.volumeControls == 0) {
                frame.jSlider1.setVisible(false);
                frame.jSlider2.setVisible(false);
                frame.jLabel2.setVisible(false);
                frame.jLabel3.setVisible(false);
                frame.jSlider3.setVisible(false);
                frame.jSlider4.setVisible(false);
                frame.jButton26.setVisible(false);
                frame.jButton27.setVisible(false);
            } else if (settings.volumeControls == 3) { // select single volume
                frame.jSlider1.setVisible(false);
                frame.jSlider2.setVisible(false);
                frame.jLabel2.setVisible(false);
                frame.jLabel3.setVisible(false);
                if (settings.iconLevel >= 2 && PhoneCore.guiEnabled) {
                    // add icons
                    try {
                        // Icons load from the frame's class loader. A missing resource gives a
                        // null URL, ImageIcon then throws, and both icon buttons are hidden.
                        ClassLoader classLoader = frame.getClass().getClassLoader();
                        URL url = classLoader.getResource("quarivia/speaker.jpg");
                        URL microUrl = classLoader.getResource("quarivia/micro.jpg");
                        ImageIcon imageIcon =
                                new ImageIcon(url);
                        frame.jButton26.setIcon(imageIcon);
                        ImageIcon microIcon =
                                new ImageIcon(microUrl);
                        frame.jButton27.setIcon(microIcon);
                    } catch (Throwable e) {
                        settings.logError(4, "phone.icons", e);
                        frame.jButton26.setVisible(false);
                        frame.jButton27.setVisible(false);
                    }
                }
            } else { // select two sliders
                frame.jSlider3.setVisible(false);
                frame.jSlider4.setVisible(false);
                frame.jButton26.setVisible(false);
                frame.jButton27.setVisible(false);
            }

            // hide buttons
            if (PhoneCore.textMessaging != -1 && PhoneCore.textMessaging < 4) {
                // textMessaging 0 to 3, and negatives other than -1, hide the chat buttons; 4 and
                // 5 relabel button 13 as SMS; -1 and values of 6 or more leave them.
                frame.jButton15.setVisible(false);
                frame.jButton13.setVisible(false);
            } else if (PhoneCore.textMessaging == 4 || PhoneCore.textMessaging == 5) {
                frame.jButton13.setText("SMS");
            }
            // A uiLevel below 2 hides button 14 and button2.
            if (settings.uiLevel < 2) {
                frame.jButton14.setVisible(false);
                frame.button2.setVisible(false);
            }
            // show logo
            if (settings.showLogo == true && PhoneCore.guiEnabled == true) {
                // Logo loading fails the same way as the icons and then hides the logo button.
                try {
                    URL url =
                            frame.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    ImageIcon imageIcon =
                            new ImageIcon(url);
                    frame.jButton28.setIcon(imageIcon);
                    frame.jButton28.setVisible(true);
                } catch (Throwable e) {
                    settings.logError(4, "phone.logo", e);
                    frame.jButton28.setVisible(false);
                }
            } else {
                frame.jButton28.setVisible(false);
            }
        } catch (Throwable e) {
        }

        // set volumes
        try {
            // Sliders 1 and 3 use the first volume kind and sliders 2 and 4 the second; each falls
            // back to its current value.
            frame.jSlider1.setValue(settings.loadVolume(true, frame.jSlider1.getValue()));
            frame.jSlider2.setValue(settings.loadVolume(false, frame.jSlider2.getValue()));
            frame.jSlider3.setValue(settings.loadVolume(true, frame.jSlider3.getValue()));
            frame.jSlider4.setValue(settings.loadVolume(false, frame.jSlider4.getValue()));

        } catch (Throwable e) {
            settings.logError(2, "phone.setvol", e);
        }
        // hide trace area
        if (PhoneCore.showTraceArea == false) {
            // Without a trace area, its text area, buttons and scroll pane are all hidden.
            frame.jTextArea1.setVisible(false);
            frame.button5.setVisible(false);
            frame.button3.setVisible(false);
            frame.button4.setVisible(false);
            frame.jTextArea1.setVisible(false);
            frame.jScrollPane1.setVisible(false);
        }

        try {
            // fixedServer replaces and locks the server field unless keepFieldServer is set and
            // the field already has a value.
            if (PhoneCore.fixedServer.length() > 0 && !(settings.keepFieldServer == true && frame.GetFieldServer().length() >= 1)) {
                frame.SetFieldServer(PhoneCore.fixedServer, true, 4);
                frame.field_server.setEnabled(false);
            }
            // A fixed user name fills and locks both the auth and the username fields.
            if (PhoneCore.fixedUsername.length() > 0) {
                frame.SetFieldAuthusername(PhoneCore.fixedUsername);
                frame.field_authusername.setEnabled(false);
                // username
                frame.SetFieldUsername(PhoneCore.fixedUsername);
                frame.field_username.setEnabled(false);
            }
            if (PhoneCore.fixedPassword.length() > 0) {
                frame.SetFieldPwd(PhoneCore.fixedPassword);
                frame.field_password.setEnabled(false);
            }

            if (PhoneCore.fixedCallto.length() > 0) {
                frame.SetFieldCallto(PhoneCore.fixedCallto, true);
            }

            // defaultServer fills only an empty field.
            if (PhoneCore.defaultServer.length() > 0 && frame.GetFieldServer().length() < 1) {
                frame.SetFieldServer(PhoneCore.defaultServer, true, 5);
            }
        } catch (Throwable e) {
        }

        // show log frame
        if (frame.logframe != null && PhoneCore.logFrameLevel > 1 && (PhoneCore.logFrameLevel > 2 || (settings.logLevel > 2 && settings.traceLevel > 2 && PhoneCore.silentMode == false && PhoneCore.hiddenMode == false && PhoneCore.embeddedMode == false && PhoneCore.serviceMode == false && PhoneCore.headlessMode == false))) {
            // The log frame is shown when it exists and logFrameLevel is above 2, or above 1 with
            // both log levels above 2 and none of the silent, hidden, embedded, service or
            // headless modes.
            try {
                frame.logframe.setVisible(true);
            } catch (Throwable e) {
            }
        }

        // init timer
        try {
            // runtimerdone is 1 while the timer is being set up and 2 once it runs. Without a
            // running worker thread, one tick runs right away.
            frame.runtimerdone = 1;
            if (frame.wpthreadrunning == false) {
                frame.QuariviaTick();
            }


            int tickintval =
                    settings.tickSetting;
            // A tickSetting below 1 picks 40 ms when audioMode is 0 with an audio device and 100
            // ms otherwise; the value is kept as tickInterval.
            if (tickintval < 1) {
                if (settings.audioMode == 0 && settings.audioDevice != null) {
                    tickintval = 40;
                } else {
                    tickintval = 100;
                }
            }

            settings.tickInterval = tickintval;
            // A javax.swing.Timer repeats by default and delivers each tick on the Swing event
            // thread.
            frame.maintimer = new Timer(tickintval,
                    new TickListener(frame));
            frame.maintimer.start();
            frame.runtimerdone = 2;

            // The GUI is translated only when a GUI exists.
            if (PhoneCore.guiEnabled) {
                frame.TranslateGUI();
            }
        } catch (Throwable e) {
        }

        try {
            // The delayed startup tasks start after the timer; failures are ignored.
            new AsyncTaskThread(settings, AsyncTaskThread.DELAYED_STARTUP_TASKS);
        } catch (Throwable e) {
        }

        // Autoactions
        try {
            frame.PutToDebugLog(3, "EVENT," + PhoneCore.appName + " init finished2");

            // A modulestatus of 2 to 4 is kept; anything else, such as the 1 set in
            // loadConfigSources, becomes 2.
            if (frame.modulestatus >= 2 &&
                    frame.modulestatus < 5) {
            } else {
                frame.modulestatus = 2;
            }
        } catch (Throwable e) {
            settings.logError(2, "phone.autoactions", e);
        }
    }



	/**
	 * Sets up the frame's JS object and volumes and picks auto_call. It extends the server list,
	 * works out the server, server key and provisioning state, and runs auto-provisioning. It
	 * switches transport for servers under wsServerMarker, then fills the gateway, proxy, server,
	 * user name, auth name and display name. A null frame ends the method early; the other blocks
	 * swallow errors.
	 */
	private void applyConfiguration()
	{
		// whichpart records progress for the error message. Example: a failure inside
		// LoadVolumeSettings is logged with 4.
		int whichpart = 0;
		try
		{
			whichpart = 1;
			if (frame == null)
			{
				whichpart = 2;
				settings.logEvent(1, "ERROR, wp is null on init");
				// Returns from the whole method, skipping every block below.
				return;
			}
			whichpart = 3;
			frame.InitJSObj();
			whichpart = 4;
			// Volume settings load for both directions.
			frame.LoadVolumeSettings(true);
			frame.LoadVolumeSettings(false);
		}
		catch (Throwable e)
		{
			settings.logError(3, "init 43434 (" + PhoneCore.toText(whichpart) + ")", e);
		}
		try
		{
			// auto_call default: true for callMode above 1, false for callMode 1, and the current
			// value otherwise. A non-empty call key is used in preference to autocall.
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
			// When the server list contains uppersrv but not the upper or alternative server, that
			// server is appended between commas, lowercased with PhoneCore.locale.
			if (settings.upperServer.length() > 0 && PhoneCore.serverList.length() > 0 && PhoneCore.serverList.indexOf(settings.upperServer) < 0 && PhoneCore.serverList.indexOf("uppersrv") >= 0)
				PhoneCore.serverList = PhoneCore.serverList + "," + settings.upperServer.toLowerCase(PhoneCore.locale) + ",";
			if (PhoneCore.altServer.length() > 0 && PhoneCore.serverList.length() > 0 && PhoneCore.serverList.indexOf(PhoneCore.altServer) < 0 && PhoneCore.serverList.indexOf("uppersrv") >= 0)
				PhoneCore.serverList = PhoneCore.serverList + "," + PhoneCore.altServer.toLowerCase(PhoneCore.locale) + ",";
			// Server chain: serveraddress_orig (default defaultServer), then serveraddress, then
			// serveraddress_user; s63g45 overrides the result when present.
			String userServer = settings.getSetting("serveraddress_user", "").trim();
			String origServer = settings.getSetting("serveraddress_orig", PhoneCore.defaultServer).trim();
			if (origServer.trim().length() < 1)
			{
				origServer = settings.getSetting("serveraddress", PhoneCore.defaultServer).trim();
				if (origServer.trim().length() < 1)
					origServer = userServer;
			}
			String server = settings.getSetting("s63g45", origServer).trim();
			// One reserved name is expanded to the voip host under wsServerMarker.
			if (server.length() > 0 && server.equalsIgnoreCase("mizu"))
				server = "voip." + settings.wsServerMarker;
			frame.wrongserveraddress = false;
			// Placeholder server names are rejected: the field is flagged wrong, the server is
			// emptied, and an error is logged and shown.
			if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0 || server.equalsIgnoreCase("yoursipdomain.com") || server.equalsIgnoreCase("SERVER_ADDRESS") || server.equalsIgnoreCase("VOIPSERVER") || server.equalsIgnoreCase("SIPSERVER"))
			{
				frame.wrongserveraddress = true;
				server = "";
				settings.logEvent(1, "ERROR, the serveraddress is not configured");
				frame.SetStatusText("Serveraddress is not configured");
			}
			// the server key comes from the first address given without domain or port
			int serverSource = 0;
			// The bare-name checks on upperServer, altServer and the raw upper keys also need
			// serverLevel above 0. With no bare name, the key falls back to the first non-empty of
			// the user, main, upper and alternative servers, and serverSource stays 0.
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
			else if (settings.upperServer.length() > 0 && settings.upperServer.indexOf(".") < 0 && settings.upperServer.indexOf(":") < 0 && PhoneCore.serverLevel > 0)
			{
				serverSource = 3;
				settings.serverKey = settings.normalizeKey(settings.upperServer);
			}
			else if (PhoneCore.altServer.length() > 0 && PhoneCore.altServer.indexOf(".") < 0 && PhoneCore.altServer.indexOf(":") < 0 && PhoneCore.serverLevel > 0)
			{
				serverSource = 4;
				settings.serverKey = settings.normalizeKey(PhoneCore.altServer);
			}
			else if (settings.getRawSetting("serveraddress").length() > 0 && settings.getRawSetting("serveraddress").indexOf(".") < 0 && settings.getRawSetting("serveraddress").indexOf(":") < 0)
			{
				serverSource = 5;
				settings.serverKey = settings.normalizeKey(settings.getRawSetting("serveraddress"));
			}
			else if (settings.getRawSetting("upperserver").length() > 0 && settings.getRawSetting("upperserver").indexOf(".") < 0 && settings.getRawSetting("upperserver").indexOf(":") < 0 && PhoneCore.serverLevel > 0)
			{
				serverSource = 6;
				settings.serverKey = settings.normalizeKey(settings.getRawSetting("upperserver"));
			}
			else if (settings.getRawSetting("upperserverdomain").length() > 0 && settings.getRawSetting("upperserverdomain").indexOf(".") < 0 && settings.getRawSetting("upperserverdomain").indexOf(":") < 0 && PhoneCore.serverLevel > 0)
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
			else if (PhoneCore.altServer.length() > 0)
				settings.serverKey = settings.normalizeKey(PhoneCore.altServer);
			// Server fallbacks in order: the user server when the server is unset, forcedServer
			// when forceFlag is off or no server remains, then defaultServer.
			if (!settings.isSet(server) && settings.isSet(userServer))
				server = userServer;
			if (PhoneCore.forcedServer.length() > 0 && (!settings.forceFlag || server.length() < 1))
				server = PhoneCore.forcedServer;
			if (!settings.isSet(server) && settings.isSet(PhoneCore.defaultServer))
				server = PhoneCore.defaultServer;
			// With an upper list and serverLevel above 0, an unset upper server takes altServer,
			// or thirdServer when serverLevel is above 1.
			if (settings.upperList.length() > 0 && PhoneCore.serverLevel > 0)
			{
				if (!settings.isSet(settings.upperServer) && settings.isSet(PhoneCore.altServer))
				{
					settings.upperServer = PhoneCore.altServer;
					settings.logEvent(5, "EVENT, upper server set1 to " + settings.upperServer);
				}
				else if (!settings.isSet(settings.upperServer) && settings.isSet(PhoneCore.thirdServer) && PhoneCore.serverLevel > 1)
				{
					settings.upperServer = PhoneCore.thirdServer;
					settings.logEvent(5, "EVENT, upper server set2 to " + settings.upperServer);
				}
			}
			String proxy = settings.getSetting("proxyaddress", PhoneCore.defaultProxy).trim();
			// A bare server name with a proxy containing a dot or colon after its first character
			// sets the source to -1. Provisioning then runs only when autoProvisioning is 2 or more.
			if (serverSource > 0 && server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0 && proxy.length() > 0 && (proxy.indexOf(".") > 0 || proxy.indexOf(":") > 0))
				serverSource = -1;
			// provisionState is 0 when off, and 1 when autoProvisioning is on and the source is a
			// bare name or autoProvisioning is 2 or more. It rises to 4 with neither server nor
			// proxy. It rises to 3 for autoProvisioning 3 or more, a missing upper server at
			// serverLevel above 1, or a lastopcode different from serverKey. Disabled provisioning
			// or provisionMode 1 gives 0, and 3 with an upper list becomes 2.
			settings.provisionState = 0;
			if (PhoneCore.autoProvisioning > 0 && (serverSource > 0 || PhoneCore.autoProvisioning >= 2))
			{
				settings.provisionState = 1;
				if (!PhoneCore.provisionDisabled && settings.provisionMode != 1)
				{
					if (!settings.isSet(server) && !settings.isSet(proxy))
						settings.provisionState = 4;
					else if (PhoneCore.autoProvisioning >= 3)
						settings.provisionState = 3;
					else if (settings.upperList.length() > 0 && PhoneCore.serverLevel > 1 && !settings.isSet(settings.upperServer))
						settings.provisionState = 3;
					else if (settings.serverKey.length() > 0)
					{
						settings.lastOpcode = settings.getRawSetting("lastopcode");
						if (settings.lastOpcode.length() > 0 && !settings.serverKey.equals(settings.lastOpcode))
							settings.provisionState = 3;
					}
				}
				else
					settings.provisionState = 0;
				if (settings.provisionState == 3 && settings.upperList.length() > 0)
					settings.provisionState = 2;
				settings.logEvent(5, "EVENT, autoprovisioning check " + PhoneCore.toText(PhoneCore.autoProvisioning) + " " + PhoneCore.toText(settings.provisionState) + " " + PhoneCore.toText(serverSource) + " " + server + " " + settings.upperServer);
				// States 3 and 4 call provisionDevice one way and states 1 and 2 the other. A
				// non-empty provisionResult replaces the server and lowers the state to 1.
				// Example: autoProvisioning 1, bare server corp and lastopcode corp stay at state
				// 1 and take the second call.
				if (settings.provisionState >= 3)
				{
					settings.provisionDevice(settings.serverKey, true, false, 1);
					if (settings.provisionResult.length() > 0)
					{
						if (settings.provisionState > 1)
							settings.provisionState = 1;
						server = settings.provisionResult;
						settings.logEvent(5, "EVENT, upperserver after autoprovisioning a is: " + server);
					}
					else
					{
						// A failed provisioning of the first kind is logged and shown, and the
						// server keeps its earlier value.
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
			// After provisioning the server is checked again: an empty one is flagged wrong, and
			// placeholder names are rejected as before.
			if (server.length() < 1)
				frame.wrongserveraddress = true;
			else if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0 || server.equalsIgnoreCase("SERVER_ADDRESS") || server.equalsIgnoreCase("VOIPSERVER") || server.equalsIgnoreCase("SIPSERVER"))
			{
				frame.wrongserveraddress = true;
				server = "";
				settings.logEvent(1, "ERROR, the serveraddress is not configured correctly");
				frame.SetStatusText("Serveraddress is not configured correctly");
			}
			// An empty wsServerMarker matches every server, since indexOf("") returns 0.
			if (server.indexOf(settings.wsServerMarker) >= 0)
			{
				// Route mode becomes 7 unless it is already below 3, and featureLevel is raised to at
				// least 40. If a later server is outside the domain, mode 7 is reverted to
				// savedTransport when that is 0 or more.
				if (PhoneCore.transport < 3)
					PhoneCore.transport = 7;
				PhoneCore.connectionMode = 2;
				if (PhoneCore.featureLevel < 40)
					PhoneCore.featureLevel = 40;
				if (settings.logLevel >= 5)
					settings.logEvent(5, "EVENT,set iswsptrt1 to " + PhoneCore.toText(PhoneCore.transport));
			}
			else if (PhoneCore.transport == 7 && PhoneCore.savedTransport >= 0)
			{
				PhoneCore.transport = PhoneCore.savedTransport;
				if (settings.logLevel >= 5)
					settings.logEvent(5, "EVENT,set iswsptrt2 to " + PhoneCore.toText(PhoneCore.transport));
			}
			// The trough_ keys win over gateway and gatewayaddr.
			PhoneCore.gatewayDomain = settings.getSetting("gateway", PhoneCore.gatewayDomain).trim();
			PhoneCore.gatewayDomain = settings.getSetting("trough_serverdomainandport", PhoneCore.gatewayDomain).trim();
			PhoneCore.gatewayAddr = settings.getSetting("gatewayaddr", PhoneCore.gatewayAddr).trim();
			PhoneCore.gatewayAddr = settings.getSetting("trough_serveraddr", PhoneCore.gatewayAddr).trim();
			// defaultProxy is replaced by proxyaddress first, so the chain below ends with that
			// same value.
			PhoneCore.defaultProxy = settings.getSetting("proxyaddress", PhoneCore.defaultProxy).trim();
			// Proxy chain: proxyaddress, then sipproxy, then defaultProxy.
			frame.cfgproxyaddress = settings.getSetting("proxyaddress", "").trim();
			if (frame.cfgproxyaddress.length() < 1)
				frame.cfgproxyaddress = settings.getSetting("sipproxy", "").trim();
			if (frame.cfgproxyaddress.length() < 1)
				frame.cfgproxyaddress = PhoneCore.defaultProxy;
			// calltoDefault fills only an empty callto field.
			if (PhoneCore.calltoDefault.length() > 0 && frame.GetFieldCallto().length() < 1)
				frame.SetFieldCallto(PhoneCore.calltoDefault, true);
			// The proxy becomes the user proxy unless a forced server exists and the proxy differs
			// from defaultProxy.
			if (frame.cfgproxyaddress.length() > 0 && (PhoneCore.forcedServer.length() < 1 || frame.cfgproxyaddress.equalsIgnoreCase(PhoneCore.defaultProxy)))
			{
				frame.usr_proxydomainandport = frame.cfgproxyaddress;
				frame.origproxyaddress = frame.usr_proxydomainandport;
			}
			// For TLS, port 5061 is added to the proxies and to the server when they carry no
			// port; the server gets it only when no proxy is configured.
			if (settings.transport == 2)
			{
				if (frame.cfgproxyaddress.length() > 0 && !settings.hasPort(frame.cfgproxyaddress))
					frame.cfgproxyaddress = settings.addPort(frame.cfgproxyaddress, 5061);
				if (frame.usr_proxydomainandport.length() > 0 && !settings.hasPort(frame.usr_proxydomainandport))
					frame.usr_proxydomainandport = settings.addPort(frame.usr_proxydomainandport, 5061);
				if (server.length() > 0 && !settings.hasPort(server) && frame.cfgproxyaddress.length() < 1)
					server = settings.addPort(server, 5061);
			}
			// Only a non-empty server is written, with source 2.
			if (server.length() > 0)
				frame.SetFieldServer(server, true, 2);
			if (settings.fixedUsername.length() > 0)
				frame.SetFieldUsername(settings.fixedUsername);
			// Stale cached names: when username and sipusername differ and both old copies are
			// equal, the one still matching the old copy is removed together with its old copy.
			// Example: old copies a, username b and sipusername a remove sipusername.
			String _username = settings.trimUser(settings.getSetting("username", ""));
			String _sipusername = settings.trimUser(settings.getSetting("sipusername", ""));
			String _oldusername = settings.getSetting("oldusername", "");
			String _oldsipusername = settings.getSetting("oldsipusername", "");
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
			// Displayed user name chain: the current field, then callerid, username and t47r41,
			// each overriding when present.
			String _callerid = frame.GetFieldUsername();
			_callerid = settings.trimUser(settings.getSetting("callerid", _callerid));
			String _usernameOrCallerid = settings.trimUser(settings.getSetting("username", _callerid));
			String _fieldUsername = settings.getSetting("t47r41", _usernameOrCallerid).trim();
			// The USERNAME placeholder together with the PASSWORD placeholder and no password set
			// empties the name.
			if (_fieldUsername.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_fieldUsername = "";
			frame.SetFieldUsername(_fieldUsername);
			frame.GetFieldAuthusername();
			// Auth name chain: the current auth field, then sipusername and authusername. A
			// placeholder is replaced by the displayed name, and emptied if it is still the
			// placeholder.
			_sipusername = frame.GetFieldAuthusername();
			_sipusername = settings.trimUser(settings.getSetting("sipusername", _sipusername));
			_sipusername = settings.trimUser(settings.getSetting("authusername", _sipusername));
			if (_sipusername.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_sipusername = _fieldUsername;
			if (_sipusername.equals("USERNAME") && settings.getRawSetting("password").equals("PASSWORD") && settings.passwordSet.length() < 1)
				_sipusername = "";
			// When the auth name is empty or equal to the displayed name and callerid differs, the
			// displayed name becomes the auth name and callerid is shown instead. Example:
			// username 100 and callerid Reception give auth 100 and displayed Reception.
			if ((_sipusername.equals(_fieldUsername) || _sipusername.length() < 1) && settings.getSetting("callerid", _fieldUsername).length() > 0)
			{
				String _calleridOrUser = settings.trimUser(settings.getSetting("callerid", _fieldUsername));
				if (!_calleridOrUser.equals(_fieldUsername))
				{
					_sipusername = _fieldUsername;
					_fieldUsername = _calleridOrUser;
					frame.SetFieldUsername(_fieldUsername);
				}
			}
			frame.SetFieldAuthusername(_sipusername);
			// authMode is set to -1 after the names are set.
			settings.authMode = -1;
			frame.PutToDebugLog(5, "EVENT,sipusername (auth) is " + _sipusername);
			frame.PutToDebugLog(5, "EVENT,username (callerid) is " + _fieldUsername);
			frame.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.calltoDefault + " " + frame.GetFieldCallto());
			// The display name keeps the field's value when no displayname is set.
			frame.SetFieldDisplayname(settings.getSetting("displayname", frame.GetFieldDisplayname()));
		}
		catch (Throwable e) {}
	}
}
