/*
 * Resets the phone's configuration to one fixed profile by writing constants straight into static
 * PhoneCore fields and into fields of the PhoneCore instance given to the constructor.
 * applyDefaults only forwards to loadDefaults, so the two are interchangeable. The instance fields
 * are written through the stored settings reference, so the object must be built with the
 * one-argument constructor; with the no-argument constructor settings stays null and the first
 * instance assignment throws a NullPointerException. Calling it again simply rewrites the same
 * values.
 */
package quarivia;

public class DefaultSettings {
	PhoneCore settings = null;

	private static boolean defaultsLoaded = false;

	public DefaultSettings() {
	}

	/**
	 * Keeps the PhoneCore whose instance fields loadDefaults writes, alongside the static ones.
	 */
	public DefaultSettings(PhoneCore settings) {
		this.settings = settings;
	}

	public void applyDefaults() {
		loadDefaults();
	}

	public void loadDefaults() {
	
		// The check reads buildLevel before it is set to 3 further down, so on a repeat call
		// neither branch runs.
		if (PhoneCore.buildLevel < 1) {
			PhoneCore.buildKey = "w9an1klpegh74azno5dwbgt";
		}
		else if (PhoneCore.buildLevel < 2) {
			PhoneCore.buildKey = "h2b1a9hnqx7gj3ppkqn6j";
			
		}
	
	PhoneCore.buildKey = "h39idbfqw7116ghh";

// Both instance and static fields are set here, so the settings target must already exist; values
// are assigned in sequence with no validation.
settings.logLevel = 5;
PhoneCore.trialMode = false;
PhoneCore.startupDelay = 0;
PhoneCore.demoMode = false;
PhoneCore.transportMode = 2;
PhoneCore.encryptedLicense = "encrypohd__7__YP3OLaWGNpOrQY6dYHs4YhiRRRRQcHBQWF4nMg3AUfHCIPACHg7vLo6qUZq+MD7wDeTCX6GVNcMZEfRwNrCYAUECFeXTIhD5L0bsO5MGVf==";
PhoneCore.retryLimit = 10;
PhoneCore.reconnectAttempts = 3;
PhoneCore.autoReconnect = true;
PhoneCore.forceTls = false;
PhoneCore.forceStun = false;
PhoneCore.forceIce = false;
PhoneCore.maxLines = 4;
PhoneCore.maxCalls = 4;
PhoneCore.codecMode = 2;
PhoneCore.jitterBufferSize = 40;
// From here on any code reading PhoneCore.buildLevel sees 3.
PhoneCore.buildLevel = 3;
PhoneCore.startYear = 2025;
PhoneCore.startMonth = 3;
PhoneCore.startDay = 10;
PhoneCore.endYear = 2025;
PhoneCore.endMonth = 6;
PhoneCore.endDay = -1;
PhoneCore.registerMode = 2;
PhoneCore.presenceMode = 1;
PhoneCore.chatMode = 1;
PhoneCore.videoMode = 1;
PhoneCore.conferenceMode = 1;
PhoneCore.callTransferMode = 2;
PhoneCore.allowCallForward = true;
PhoneCore.voicemailMode = 1;
PhoneCore.recordingMode = 1;
PhoneCore.natMode = 2;
settings.sipEnabled = true;
settings.sipMode = 2;
PhoneCore.keepAliveMode = 2;
settings.mediaMode = 2;
PhoneCore.dtmfMode = 1;
PhoneCore.echoCancelMode = 1;
PhoneCore.agcMode = 1;
PhoneCore.noiseSuppressionMode = 1;
PhoneCore.autoAnswer = false;
PhoneCore.ringtoneMode = 1;
PhoneCore.proxyPort = -1;
PhoneCore.useProxy = false;
PhoneCore.useTunnel = false;
PhoneCore.tunnelPort = -1;
PhoneCore.buildDate = "4/9/2024 16:52:22";
PhoneCore.vendorWebsite = "www.phone-vendor.example";
PhoneCore.serverAddressHint = "VoIP server address (domain or IP:port)";
PhoneCore.vendorName = "AcmeCorp";
PhoneCore.vendorHash = "6190565b7a4cc409c70e83fff7cc9739";
// These encoded strings are stored as given; nothing in this method reads or checks their
// contents.
settings.encryptedAccount = "encrypted__6__UwJ8XFYKDQRbWwBfVG1UYQR+QklEQ0IAbEpSAXM=";
PhoneCore.encryptedServers = "encrypted__6__UQB8WVgMCQVbXQRYWWteYAR8QUFBQkwKYktXBnJaWAwMBF9aBl5TPlZlB3xBT01KRg9nRlsC";
settings.encryptedRealm = "encrypted__6__Uwd7XlEBAAVYXQRdVWlT";
PhoneCore.encryptedUpstream = "encrypted__6__UAR6VVYICgJZWQRbU2pRZAB7QUo=";
settings.encryptedBackupServers = "encrypted__6__Uwd5W1YMCQVWUQddVm5UYwl7Qk1HRUcOZEtaBnJVUA4KAlleBF1WZ1ZkBHRDSUZKTQ9mS1AMcl9RAQgDVlECUVFuVWcJdENNREFDDGNDUAJ/VVYLCQtcWANbU2ZWYAZ0RU5BRUMBYkNVB31aWQkMAVlRBllXal4=";
PhoneCore.encryptedProxies = "encrypted__6__UwJ/XlQICAdZXgReUm9fZwV4Rk1EQEYPY0tXBXNdUwAAAVxdVwtTZ15iBHpESkNCRgxkQ1ECfl9XDwAHW1kCWVVmVWQEdUNLREtBD21LVAR8VVIKWgtYXwRQWWZWZwJ1Q0pHQ0EB";
settings.encryptedStunServers = "encrypted__6__UwR5XlgBCwVbUQJaVW9RYAN/TUBMQ0IIYEFUAXhVWQsIAFlYB15QbVJqCHpBSUdERQtlRFcGf11UCQ==";
PhoneCore.encryptedGateway = "encrypted__6__VgZ/XlQOCwFeWgVdV29RYgN1Rk9HS0UOYUpUAXg=";
PhoneCore.configDate = "4/9/2024 16:52:22";
PhoneCore.settingsDate = "4/9/2024 16:52:22";
PhoneCore.buildNumber = 4838;
}
}
