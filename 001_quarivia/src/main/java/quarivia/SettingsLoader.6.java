package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * <p>Applies the loaded settings to the phone's GUI and starts the main timer.</p>
 *
 */
public class SettingsLoader  {
    quarivia_2 frame = null;
    PhoneCore settings = null;
    boolean initDone = false;

    /**
     * Applies settings to the frame in a fixed order. Each block has its own catch-all, so a
     * failure in one step still lets the later steps run, and most failures are dropped without
     * logging.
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
            settings.md5Auth =
                    settings.readSetting("md5");

            // The literal value "MD5AUTH" counts as no digest, so the plain password path below is
            // used.
            if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) {
                settings.md5Auth = "";
            }


            settings.jsCallbackName =
                    settings.getSetting("webphonetojs", "webphonetojs");

            // When a digest is given, the password field is cleared rather than filled.
            if (settings.md5Auth.length() > 0) {
                // password given as md5
                frame.SetFieldPwd("");
            } else {
                // Password lookup chain: "password" falls back to defaultPassword, and the second
                // key, when present, overrides that result.
                String p1 =
                        settings.getSetting("password", settings.defaultPassword);
                String p2 =
                        settings.getSetting("f83bgg63sp", p1).trim();
                // ignore the placeholder PASSWORD / USERNAME values
                if (p2 != null && p2.equals("PASSWORD") && settings.readSetting("username").equals("USERNAME")) {
                    p2 = "";
                }
                if (p2 != null) {
                    p2 = p2.trim();
                }
                // With passwordEncoding above 0 the stored value is decoded before it reaches the
                // field.
                if (settings.passwordEncoding > 0) {
                    p2 = settings.convertPassword(false, p2);
                }

                // if password was not defined in constructor, then get it from field
                if (p2 == null || p2.length() < 1) {
                    p2 = frame.GetFieldPwd();
                }

                frame.SetFieldPwd(p2);

            }
        } catch (Throwable tt2) {
        }

        try {
            // Mode 1 means automatic: two sliders (2) in advanced mode, a single volume (3)
            // otherwise. This must run before the slider block below, which only tests for 0 and
            // 3.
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
            // example, if only "to" is set, p4 is its value.
            if (settings.presetCallto.length() > 0) {
                callto = settings.presetCallto;
            }
            String p1 =
                    settings.getSetting("callto", callto);
            String p2 =
                    settings.getSetting("destination", p1);
            String p3 =
                    settings.getSetting("to", p2);
            String p4 =
                    settings.getSetting("nwn7a3plgt", p3);
            // Only ever set to true here, never cleared.
            if (p4.length() > 0) {
                frame.hascalltosetting = true;
            }
            frame.SetFieldCallto(p4, true);
        } catch (Throwable ttt2) {
        }

        try {
            // buttons' modes
            if (settings.restrictedMode) {
                frame.button2.setEnabled(false);
                frame.jButton15.setEnabled(false);
                frame.jButton13.setEnabled(false);
            }
            // The compact layout hides the account fields and shows jButton14 and jButton15. The
            // full layout does the reverse.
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
            // Each trace level reveals one more button: at level 1 only jButton20 stays visible,
            // level 2 adds jButton21, level 3 adds jButton22, and level 4 or more keeps all four.
            // Outside advanced mode all four are hidden. Buttons are only hidden here, never
            // shown.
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
        } catch (Throwable ttt2) {
        }

        // Hide server line.
        if (PhoneCore.hideServer == true) {
            // Runs after the compact/full block, so it overrides the setVisible(true) calls made
            // there.
            try {
                frame.label4.setVisible(false);
                frame.field_server.setVisible(false);
            } catch (Throwable ab) {
            }
        }

        // hide account line
        if (settings.hideAccount == true) {
            // Also overrides the full-layout visibility set above.
            try {
                frame.field_username.setVisible(false);
                frame.field_password.setVisible(false);
                frame.field_server.setVisible(false);
                frame.jCheckBox1.setVisible(false);
                frame.label2.setVisible(false);
                frame.label1.setVisible(false);
            } catch (Throwable ab) {
            }
        }

        // hide buttons
        try {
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

        } catch (Throwable abb) {
        }

        // hide sliders
        try {
            // 0 hides every volume control, 3 shows the single-volume sliders with icon buttons,
            // and any other value keeps the two-slider layout.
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
                // Icons load only at iconLevel 2 or higher with the GUI enabled. If loading fails,
                // the icon buttons are hidden so they don't show up empty.
                if (settings.iconLevel >= 2 && PhoneCore.guiEnabled) {
                    // add icons
                    try {
                        ClassLoader classLoader = frame.getClass().getClassLoader();
                        URL url = classLoader.getResource("quarivia/speaker.jpg");
                        URL url2 = classLoader.getResource("quarivia/micro.jpg");
                        ImageIcon imageIcon =
                                new ImageIcon(url);
                        frame.jButton26.setIcon(imageIcon);
                        ImageIcon imageIcon2 =
                                new ImageIcon(url2);
                        frame.jButton27.setIcon(imageIcon2);
                    } catch (Throwable icc) {
                        settings.logError(4, "phone.icons", icc);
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
            if (PhoneCore.messagingMode != -1 && PhoneCore.messagingMode <= 4) {
                frame.jButton15.setVisible(false);
                frame.jButton13.setVisible(false);
            } else if (PhoneCore.messagingMode == 4 || PhoneCore.messagingMode == 5) {
                frame.jButton13.setText("SMS");
            }
            if (settings.uiLevel < 2) {
                frame.jButton14.setVisible(false);
                frame.button2.setVisible(false);
            }
            // show logo
            if (settings.showLogo == true && PhoneCore.guiEnabled == true) {
                try {
                    URL url =
                            frame.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    ImageIcon imageIcon =
                            new ImageIcon(url);
                    frame.jButton28.setIcon(imageIcon);
                    frame.jButton28.setVisible(true);
                } catch (Throwable lgo) {
                    settings.logError(4, "phone.logo", lgo);
                    frame.jButton28.setVisible(false);
                }
            } else {
                frame.jButton28.setVisible(false);
            }
        } catch (Throwable aeb) {
        }

        // set volumes
        try {
            // Each pair (1 with 3, 2 with 4) makes the same loadVolume call and differs only in
            // the fallback, so both layouts start at the same level.
            frame.jSlider1.setValue(settings.loadVolume(true, frame.jSlider1.getValue()));
            frame.jSlider2.setValue(settings.loadVolume(false, frame.jSlider2.getValue()));
            frame.jSlider3.setValue(settings.loadVolume(true, frame.jSlider3.getValue()));
            frame.jSlider4.setValue(settings.loadVolume(false, frame.jSlider4.getValue()));

        } catch (Throwable abc) {
            settings.logError(2, "phone.setvol", abc);
        }
        // hide trace area
        if (PhoneCore.showTraceArea == false) {
            frame.jTextArea1.setVisible(false);
            frame.button5.setVisible(false);
            frame.button3.setVisible(false);
            frame.button4.setVisible(false);
            frame.jTextArea1.setVisible(false);
            frame.jScrollPane1.setVisible(false);
        }

        try {
            // A fixed server replaces the field and locks it, unless keepFieldServer is set and
            // the field already has a value.
            if (PhoneCore.fixedServer.length() > 0 && !(settings.keepFieldServer == true && frame.GetFieldServer().length() >= 1)) {
                frame.SetFieldServer(PhoneCore.fixedServer, true, 4);
                frame.field_server.setEnabled(false);
            }
            if (PhoneCore.fixedUsername.length() > 0) {
                frame.SetFieldAuthusername(PhoneCore.fixedUsername);
                frame.field_authusername.setEnabled(false);
                // username
                frame.SetFieldUsername(PhoneCore.fixedUsername);
                frame.field_username.setEnabled(false);
            }
            // Runs after the password handling above, so a fixed password wins over any loaded
            // one.
            if (PhoneCore.fixedPassword.length() > 0) {
                frame.SetFieldPwd(PhoneCore.fixedPassword);
                frame.field_password.setEnabled(false);
            }

            if (PhoneCore.fixedCallto.length() > 0) {
                frame.SetFieldCallto(PhoneCore.fixedCallto, true);
            }

            // Runs after the fixed server, so the default only fills a field that is still empty.
            if (PhoneCore.defaultServer.length() > 0 && frame.GetFieldServer().length() < 1) {
                frame.SetFieldServer(PhoneCore.defaultServer, true, 5);
            }
        } catch (Throwable aosaa) {
        }

        // show log frame
        if (frame.logframe != null && PhoneCore.logFrameLevel > 1 && (PhoneCore.logFrameLevel > 2 || (settings.logLevel > 2 && settings.traceLevel > 2 && PhoneCore.silentMode == false && PhoneCore.hiddenMode == false && PhoneCore.embeddedMode == false && PhoneCore.serviceMode == false && PhoneCore.headlessMode == false))) {
            try {
                frame.logframe.setVisible(true);
            } catch (Throwable ttag) {
            }
        }

        // init timer
        try {
            // runtimerdone is 1 while the timer is being set up and 2 once it is running. It stays
            // at 1 if setup throws.
            frame.runtimerdone = 1;
            if (frame.wpthreadrunning == false) {
                // Runs one tick right away when the worker thread is not running, instead of
                // waiting a full interval.
                frame.QuariviaTick();
            }


            int tickintval =
                    settings.tickSetting;
            // A value below 1 means automatic: 40 ms when audioMode is 0 and an audio device
            // exists, otherwise 100 ms.
            if (tickintval < 1) {
                if (settings.audioMode == 0 && settings.audioDevice != null) {
                    tickintval = 40;
                } else {
                    tickintval = 100;
                }
            }

            // Records the interval actually used.
            settings.tickInterval = tickintval;
            // This is a javax.swing.Timer, so TickListener runs on the Swing event thread.
            frame.maintimer = new Timer(tickintval,
                    new TickListener(frame));
            frame.maintimer.start();
            frame.runtimerdone = 2;

            if (PhoneCore.guiEnabled) {
                frame.TranslateGUI();
            }
        } catch (Throwable ttt2) {
        }

        try {
            new AsyncTaskThread(settings, 46);
        } catch (Throwable ta28) {
        }

        // Autoactions
        try {
            frame.PutToDebugLog(3, "EVENT," + PhoneCore.appName + " init finished2");

            // A status from 2 to 4 is kept, and anything else is reset to 2.
            if (frame.modulestatus >= 2 &&
                    frame.modulestatus < 5) {
            } else {
                frame.modulestatus = 2;
            }
        } catch (Throwable et5) {
            settings.logError(2, "phone.autoactions", et5);
        }
    }

}
