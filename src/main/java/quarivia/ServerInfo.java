/*
 * Holds what the phone knows about one candidate server: its kind, address, port and running
 * counters of tries, connects and working sessions. The counters are kept in PhoneCore's integer
 * settings under a key built from serverKey, once globally and once per profile, so they survive
 * restarts. decayStats reads both copies and shrinks large counters. saveAllStats writes both
 * copies back. serverName turns a kind constant into a label for logs.
 */
package quarivia;

public class ServerInfo {
   public static final int SERVER_UNKNOWN = 0;
   public static final int SERVER_MAIN_FIN = 1;
   public static final int SERVER_BACKUP_FIN = 2;
   public static final int SERVER_MAIN = 3;
   public static final int SERVER_ALTIP = 4;
   public static final int SERVER_BACKUP = 5;
   public static final int SERVER_JPROXY_BUILTIN = 6;
   public static final int SERVER_JPROXY_DYNAMIC = 7;
   /**
    * Upper bound for the kind constants; serverName treats any value at or above it as out of
    * range.
    */
   public static final int SERVER_MAX = 8;
   boolean statsDirty = false;
   int serverType = SERVER_UNKNOWN;
   int preferredServer = -3;
   String serverHost = "";
   String serverKey = "";
   byte[] addressBytes = null;
   int serverPort = -1;
   int lastError = -1;
   int retryDelay = -1;
   int lastRtt = -1;
   String label = "";
   String description = "";
   int tryCount = 0;
   int successCount = 0;
   int connectCount = 0;
   int workingCount = 0;
   int lastSuccessTime = -1;
   int lastFailTime = -1;
   PhoneCore settings = null;
   /**
    * Shared across all instances and bumped once in each constructor to give every object its own
    * instanceId.
    */
   static int instanceCount = 0;
   int instanceId = 0;

   public ServerInfo(PhoneCore settings) {
      this.settings = settings;
      ++instanceCount;
      this.instanceId = instanceCount;
   }

   /**
    * The per-profile read comes second and is passed the globally loaded values as defaults, so it
    * wins wherever a per-profile entry exists. Only connect and working counts are shrunk, and
    * only together: with connectCount 45 and workingCount -50 both get divided by 3, giving 15 and
    * -16 (integer division truncates toward zero). Nothing is saved here.
    */
   void decayStats() {
      this.loadStats(false);
      this.loadStats(true);
      if (this.connectCount > 40 || this.connectCount < -40 || this.workingCount > 40 || this.workingCount < -40) {
         this.connectCount /= 3;
         this.workingCount /= 3;
      }

   }

   void loadStats(boolean perProfile) {
      // The key looks like "encv2_srv_<serverKey>_stat_connect", with the profile key inserted
      // before "stat_" in the per-profile case.
      String prefix = "encv2_srv_" + this.serverKey + "_";
      if (perProfile) {
         prefix = prefix + this.settings.getProfileKey() + "_";
      }

      this.tryCount = this.settings.getIntSetting(prefix + "stat_trycount", this.tryCount);
      this.connectCount = this.settings.getIntSetting(prefix + "stat_connect", this.connectCount);
      this.workingCount = this.settings.getIntSetting(prefix + "stat_working", this.workingCount);
   }

   void saveAllStats() {
      this.saveStats(false);
      this.saveStats(true);
   }

   void saveStats(boolean perProfile) {
      String prefix = "encv2_srv_" + this.serverKey + "_";
      if (perProfile) {
         prefix = prefix + this.settings.getProfileKey() + "_";
      }

      this.settings.setIntSetting(prefix + "stat_trycount", this.tryCount);
      this.settings.setIntSetting(prefix + "stat_connect", this.connectCount);
      this.settings.setIntSetting(prefix + "stat_working", this.workingCount);
   }

   /**
    * tryCount is left alone; only the two counters are zeroed and then written to both the global
    * and per-profile keys.
    */
   void resetStats() {
      this.connectCount = 0;
      this.workingCount = 0;
      this.saveAllStats();
   }

   String currentServerName() {
      return this.serverName(-1);
   }

   /**
    * A type of 0 or below, or 8 or above, falls back to this object's serverType, so serverName(0)
    * gives this server's label and not "SRV_UNKNOWN". currentServerName relies on this by passing
    * -1.
    */
   String serverName(int type) {
      if (type <= SERVER_UNKNOWN || type >= SERVER_MAX) {
         type = this.serverType;
      }

      switch(type) {
      case SERVER_UNKNOWN:
         return "SRV_UNKNOWN";
      case SERVER_MAIN_FIN:
         return "SRV_MAIN_FIN";
      case SERVER_BACKUP_FIN:
         return "SRV_BACKUP_FIN";
      case SERVER_MAIN:
         return "SRV_MAIN";
      case SERVER_ALTIP:
         return "SRV_ALTIP";
      case SERVER_BACKUP:
         return "SRV_BACKUP";
      case SERVER_JPROXY_BUILTIN:
         return "SRV_JPROXY_BUILTIN";
      case SERVER_JPROXY_DYNAMIC:
         return "SRV_JPROXY_DYNAMIC";
      case SERVER_MAX:
         return "SRV_MAX";
      default:
         return "SRV_INVALID";
      }
   }

   boolean isFinServer() {
      return this.serverType == SERVER_MAIN_FIN || this.serverType == SERVER_BACKUP_FIN;
   }

   static boolean isFinType(int type) {
      return type == SERVER_MAIN_FIN || type == SERVER_BACKUP_FIN;
   }
}
