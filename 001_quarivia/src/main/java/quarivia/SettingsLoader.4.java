package quarivia;
import javax.swing.JOptionPane;

/**
 * Copies configuration into the settings instance and PhoneCore static fields, and sets the video
 * buttons on the frame. frame and settings must both be assigned before loadConfiguration runs.
 */
public class SettingsLoader {
    PhoneFrame frame = null;
    PhoneCore settings = null;
    /**
     * Four separate try blocks each catch Throwable silently. A failure stops only the rest of its
     * own block, so fields assigned before it stay set and later ones keep their previous values.
     * Because of this, a null frame or settings never surfaces as an error.
     */
    private void loadConfiguration() {
        try {
            frame.PutToDebugLog(5, "EVENT, " + settings.debugTag + " trigger txr");
            settings.checkLicense();
            // State 1 reports a failure and state 2 a success. Any other state shows nothing. The
            // dialogs are modal and block the calling thread until dismissed.
            if (settings.licenseState == 1) {
                if (settings.demoOnAbort == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
                }
            } else if (settings.licenseState == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
            }


            // def is derived from the previous useTunneling and currTunneledCall, before lines 55
            // to 58 reload them. Moving the reads above this would change the default given for
            // "cfgusetunneling". If currTunneledCall exceeds 102 and tunneling cannot be used, the
            // default is 0. Any value of 2 or more collapses to 2.
            int def = PhoneCore.useTunneling;
            if (PhoneCore.useTunneling != 0 && settings.currTunneledCall > 102 && !PhoneCore.canUseTunneling()) {
                def = 0;
            } else if (PhoneCore.useTunneling >= 2) {
                def = 2;
            }

            // Mode 1 reads the setting, 0 forces encryption off and 2 forces it on. Any other mode
            // leaves useEncryption as it was.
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

                // Lowercasing with PhoneCore.locale makes the match case-insensitive. The current
                // value is passed along with the string.
                PhoneCore.useEncryption = settings.parseBool(encr_val.toLowerCase(PhoneCore.locale).trim(), PhoneCore.useEncryption);
            } else if (settings.encryptionMode == 0) {
                PhoneCore.useEncryption = false;
            } else if (settings.encryptionMode == 2) {
                PhoneCore.useEncryption = true;
            }
            // With encryption on but no key, secureMode falls back to 0, except that values of 5
            // or more are kept.
            if (PhoneCore.useEncryption && PhoneCore.encryptionKey.length() < 1) {
                if (PhoneCore.secureMode < 5) {
                    PhoneCore.secureMode = 0;
                }
            }

            // This reload comes after def was computed, so the tunneling check above saw the
            // previous value.
            settings.currTunneledCall = settings.getIntSetting("currtunneledcall", settings.currTunneledCall);
            // "usetunneling" is read after "cfgusetunneling" and wins when both are present. def
            // only applies when neither key is set.
            PhoneCore.useTunneling = settings.getIntSetting("cfgusetunneling", def);
            PhoneCore.allowSwitchToTunnel = settings.getIntSetting("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
            PhoneCore.useTunneling = settings.getIntSetting("usetunneling", PhoneCore.useTunneling);
            // Tunneling mode 1 is only turned off when there is no encryption key and any of these
            // holds: protocolCode is not 21, encryption is off, or no tunnel address is set. It is
            // also only turned off when registration looks required.
            if (PhoneCore.useTunneling == 1) {
                if (PhoneCore.protocolCode != 21 || PhoneCore.useEncryption == false || settings.tunnelAddress.length() < 1) {
                    if (PhoneCore.encryptionKey.length() < 1) {
                        // Registration counts as required when the server field is empty. It also
                        // counts when a server is set but both the auth username and the username
                        // are empty.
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
            // A server field containing wsServerMarker always sets connectionMode 2 and raises
            // featureLevel to at least 40. Only transports below 3 are switched to 7; values 3 and
            // up are kept.
            if (frame.GetFieldServer().indexOf(settings.wsServerMarker) >= 0) {
                if (PhoneCore.transport < 3) {
                    PhoneCore.transport = 7;
                }
                PhoneCore.connectionMode = 2;
                // featureLevel is only raised here, never lowered.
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

            // encryptionMode is changed here after the first block has already used it. The forced
            // value 2 only affects useEncryption the next time this method runs.
            // getEncryptionMethod is called up to three times.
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

            // Each pair reads the plain key first, then the "cfg" key, so the "cfg" key wins when
            // both are set. mediatos over udptos and aec_fast_manual over doaec_fast_manual follow
            // the same rule.
            settings.networkSpeed = settings.getIntSetting("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getIntSetting("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getIntSetting("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getIntSetting("cfgcpuspeed", settings.cpuSpeed);

            settings.setQos = settings.getIntSetting("setqos", settings.setQos);
        } catch (Throwable e) {
        }

        // custom SIP and SDP values
        try {
            // This inner catch keeps a failure in the custom values from skipping the RTP, SIPREC,
            // extern API and video settings that follow.
            try {
                settings.sipUui = settings.getStringSetting("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getIntSetting("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getStringSetting("lineseparator", settings.lineSeparator);

                // The config value takes priority. The system property (standalone) or the applet
                // parameter is consulted only when it is empty. A literal "null" in any case means
                // no value. SIP headers pass false to addCustomValue, while the SDP fields below
                // pass true.
                String custom_val = settings.getStringSetting("customsipheader", "").trim();
                if (custom_val.length() > 0) {
                    settings.customSipHeaders = settings.addCustomValue(settings.customSipHeaders, custom_val, false);
                } else {
                    if (frame.isStandalone) {
                        custom_val = System.getProperty("customsipheader", "null");
                    } else {
                        // getParameter is called twice for the same key. A null result falls back
                        // to "null", which means no value.
                        if (frame.getParameter("customsipheader") != null) {
                            custom_val = frame.getParameter("customsipheader");
                        } else {
                            custom_val = "null";
                        }
                    }
                    // The empty branch intentionally does nothing for a missing or "null" value,
                    // so customSipHeaders keeps what it had.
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
            // A header is parsed only when the raw setting is non-empty. Otherwise rtpExtraHeader
            // keeps its previous value.
            if (extra_header.length() > 0) {
                settings.rtpExtraHeader = settings.parseRtpExtraHeader(extra_header);
            }
            settings.rtpExtraHeaderProfile = settings.getIntSetting("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getIntSetting("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            settings.apiKey = settings.getStringSetting("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getStringSetting("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getStringSetting("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getStringSetting("archive", settings.archive).trim();
            // Of the three salt keys, the last one present wins, so "apiv2md5salt" overrides the
            // other two.
            PhoneCore.serverSalt = settings.getStringSetting("serversalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getStringSetting("serverapisalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getStringSetting("apiv2md5salt", PhoneCore.serverSalt);
            // Unlike most keys here, this one falls back to "" rather than the current value. A
            // missing key clears any earlier address. Lines 224, 226 and 227 behave the same.
            PhoneCore.httpServerAddress = settings.getStringSetting("httpserveraddress", "").trim();

            settings.bargeInHeader = settings.getStringSetting("bargeinheader", settings.bargeInHeader).trim();
            settings.siprecSrc = settings.getIntSetting("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getStringSetting("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getIntSetting("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getIntSetting("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getIntSetting("siprec_srs_hide", settings.siprecSrsHide);
            // SIPREC values above 1 are clamped to 1 unless featureLevel is 50 or more, or it is
            // 40 to 49 with extraLicense of at least 1. For example, featureLevel 45 with
            // extraLicense 0 turns siprec_src 3 into 1 and logs a warning.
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

            PhoneCore.stunServer = settings.getStringSetting("stunserver", "").trim();
            PhoneCore.stunServer2 = settings.getStringSetting("stunserver2", "").trim();
            PhoneCore.remoteHttpPort = settings.getIntSetting("remotehttpport", PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = settings.getIntSetting("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);

            settings.mediaTos = settings.getIntSetting("udptos", settings.mediaTos);
            settings.mediaTos = settings.getIntSetting("mediatos", settings.mediaTos);
            settings.sigTos = settings.getIntSetting("sigtos", settings.sigTos);

            settings.aecFastManual = settings.getIntSetting("doaec_fast_manual", settings.aecFastManual);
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
            // When only one of the two file transfer locations is set, it is copied to the other.
            // When both are set, both are kept as given.
            if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1) {
                PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
            } else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1) {
                PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;
            }

            // The web location always ends in a separator afterwards. For example, "files" becomes
            // "files/", while "files/" and "files\" are left unchanged. An empty value stays
            // empty.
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
            int localip;
            int networktype;

            int do_local = 0;
            int i = -1;
            int notok_count = 0;
            // Extern API slots run from i = -1 to 99; slot -1 reads the unnumbered keys such as
            // "externapi_url". The i < 0 test always admits the first pass, and the loop stops
            // after five consecutive empty slots. For example, with slots -1, 0 and 1 filled and
            // no fallback, slots 2 to 6 are empty and the loop breaks at i = 6.
            while ((i < 100) && ((i < 0) || (notok_count <= 4))) {
                String si = "";
                if (i >= 0) {
                    si = PhoneCore.intToString(i);
                }
                url = settings.getStringSetting("externapi" + si + "_url", "");
                data = settings.getStringSetting("externapi" + si + "_data", "");
                event = settings.getStringSetting("externapi" + si + "_event", "");
                filter = settings.getStringSetting("externapi" + si + "_filter", "");
                localip = settings.getIntSetting("externapi" + si + "_line", -9);
                networktype = settings.getIntSetting("externapi" + si + "_dir", -9);
                // A literal "null" in any case counts as unset, the same as an empty string.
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

                // The key is built from the configured values before any fallback below, so
                // last_key always records what the settings held, not the PhoneCore.externApi*
                // values.
                key = url + "_" + data + "_" + event + "_" + filter + "_" + PhoneCore.intToString(localip) + "_" + PhoneCore.intToString(networktype);
                // A slot whose six values match the last stored slot, ignoring case, is treated as
                // empty. It counts toward the five-miss limit and is not written. last_key only
                // advances when a slot is stored.
                if (key.equalsIgnoreCase(last_key)) {
                    url = "";
                }
                // The PhoneCore.externApi* values fill at most one slot, the first empty one.
                // do_local stops them from filling every later gap as well.
                if (url.length() < 1) { // fall back once to the unnumbered values
                    if (do_local == 0 && PhoneCore.externApiUrl.length() > 0) {
                        do_local = 1;
                        url = PhoneCore.externApiUrl;
                        data = PhoneCore.externApiData;
                        event = PhoneCore.externApiEvent;
                        filter = PhoneCore.externApiFilter;
                        localip = PhoneCore.externApiLine;
                        networktype = PhoneCore.externApiDir;
                    }
                }
                if (url.length() < 1) {
                    notok_count++;
                    if (notok_count > 4) {
                        break;
                    } else {
                        i++;
                        continue;
                    }
                } else {
                    // Any stored slot resets the miss count, so gaps of up to four empty slots
                    // between entries are tolerated.
                    notok_count = 0;
                }
                last_key = key;

                // The slot index passed here can be -1 for the unnumbered entry. The line value
                // read into localip is not copied to exapi.
                PhoneCore.ExternApi exapi = settings.getExternApi(i);
                exapi.url = url;
                exapi.data = data;
                exapi.event = event;
                exapi.filter = filter;
                exapi.direction = networktype;

                i++;
            }

            // video settings
            if (PhoneCore.isVideoAvailable()) {
                // Only "true" or "false" (any case) changes the video flag. Other values leave it
                // as it was.
                String dummy_str = settings.getStringSetting("has_video", "");
                if (dummy_str.equalsIgnoreCase("true")) {
                    PhoneCore.setHasVideo(true);
                } else if (dummy_str.equalsIgnoreCase("false")) {
                    PhoneCore.setHasVideo(false);
                }

                int video_setting = frame.ProcessCfgvideo(-1);
                // Video settings are read when video is already on, or when ProcessCfgvideo(-1)
                // returns more than 2.
                if (PhoneCore.hasVideo() || video_setting > 2) {
                    settings.videoPlatform = settings.getIntSetting("video_platform", settings.videoPlatform);
                    // "video_module" is read after "video_platform" and wins when both are given.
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

                    settings.videoKeyframes = settings.getIntSetting("video_keyframes", settings.videoKeyframes);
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

                    // Each codec has two keys, and the later one wins. setPayloadType runs once
                    // per key present, so it can run twice for one codec. A key is applied only
                    // when its string value is non-empty.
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

                    // "video_fwidth" and "video_fheight" override "video_width" and "video_height"
                    // when both are set.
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

                    // The "video_" prefixed key wins over the plain one, here and for sprop below.
                    settings.profileLevelId = settings.getStringSetting("profilelevelid", settings.profileLevelId);
                    settings.profileLevelId = settings.getStringSetting("video_profilelevelid", settings.profileLevelId);
                    settings.videoPacketizationMode = settings.getStringSetting("video_packetizationmode", settings.videoPacketizationMode);

                    settings.videoFfConfig = settings.getStringSetting("video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getStringSetting("video_extraparams", settings.videoExtraParams);
                    settings.sprop = settings.getStringSetting("sprop", settings.sprop);
                    settings.sprop = settings.getStringSetting("video_sprop", settings.sprop);
                    settings.videoFfConfig = settings.getStringSetting("video_ffconfig", settings.videoFfConfig);
                    // On video platform 1, an fps of 3 or more or any video level forces sprop and
                    // videoFfConfig to "d". This overrides whatever was configured, so it must
                    // stay after both reads.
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
                    // "video_device" overrides "video_webcamname". Only a non-empty name is
                    // normalized.
                    settings.videoDevice = settings.getStringSetting("video_webcamname", settings.videoDevice);
                    settings.videoDevice = settings.getStringSetting("video_device", settings.videoDevice);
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
            // This runs in its own try, so buttons are still updated when the video block above
            // threw. Video is forced off whenever it is unavailable, before the buttons are set.
            if (!PhoneCore.isVideoAvailable()) {
                PhoneCore.setHasVideo(false);
            }
            // Both video buttons are always shown and enabled together, or hidden and disabled
            // together.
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

                // When video is on, videoSendSdp is at least 1. The auto-accept default of 5 with
                // auto-send 1 applies only when both are below 1. If either is configured, both
                // are kept.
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
}
