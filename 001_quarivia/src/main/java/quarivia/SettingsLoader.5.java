package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Copies configured values into settings and applies the resulting codec, audio and appearance
 * choices to frame.
 */
public class SettingsLoader {
  
  PhoneWindow frame = null;

  PhoneCore settings = null;
    
  /**
   * Applies configured audio, codec and UI preferences from settings to frame. Each stage has its
   * own try block, so a failure in one stage does not stop the later ones. Only the codec stage
   * logs its failure.
   */
  private void applyPreferences() {
    try {
      // Each read passes the current value as the default, so an absent key leaves the field as it
      // was and the frame is updated only for a non-empty value.
      settings.codec = settings.getString("codec", settings.codec);
      if (settings.codec.length() > 0) {
        frame.SetCodec(settings.codec);
      }
      settings.prefCodec = settings.getString("prefcodec", settings.prefCodec);
      if (settings.prefCodec.length() > 0) {
        frame.SetPrefCodec(settings.prefCodec);
      }
      settings.vCodec = settings.getString("vcodec", settings.vCodec);
      // "video_codec" is read after "vcodec", so it wins when both are configured. The same order
      // applies to the preferred video codec below.
      settings.vCodec = settings.getString("video_codec", settings.vCodec);
      if (settings.vCodec.length() > 0) {
        frame.SetVCodec(settings.vCodec);
      }
      settings.prefVCodec = settings.getString("prefvcodec", settings.prefVCodec);
      settings.prefVCodec = settings.getString("video_prefcodec", settings.prefVCodec);
      if (settings.prefVCodec.length() > 0) {
        frame.SetPrefVCodec(settings.prefVCodec);
      }
      if (settings.configMode==0) {
        settings.configMode=2;
      }
    } catch (Throwable t) {
    }
    try {
    // The -1 default marks the key as absent, and then plcOn keeps its current value. A value of 0
    // turns plc off and any value of 1 or more turns it on.
    settings.plcRaw = settings.getInt("plc_orig", -1);
    if(settings.plcRaw>=0) {
      if (settings.plcRaw<1) {
            settings.plcOn=false;
          } else {
            settings.plcOn=true;
          }
    }
    // Records the resulting plc state whether or not the key was present.
    settings.plcSaved = settings.plcOn;
    settings.denoiseRaw = settings.getInt("denoise_orig", settings.denoiseRaw);
    settings.agcRaw = settings.getInt("agc_orig", settings.agcRaw);
    settings.aecCalculated = settings.getInt("doaeccalculated", settings.aecCalculated);
    settings.aecType = settings.getRaw("aec_orig");
    // An "aectype" entry, when present, replaces the raw "aec_orig" value.
    settings.aecType = settings.getString("aectype", settings.aecType);
    settings.hardwareMedia = settings.getInt("hardwaremedia", settings.hardwareMedia);
    if (settings.aecType.length()>0) {
      // Wrapping the list in commas makes each token match only as a whole entry. For example
      // "1,volume" becomes ",1,volume,", which matches ",1," and ",volume,", while a token such as
      // "10" never matches ",1,".
      String xs = "," + settings.aecType + ",";
      frame.PutToDebugLog(5, "EVENT, selected aec is (" + PhoneCore.intToText(settings.aecMode) + ") " + xs);
      // flags parsed from the comma separated aec type list
      boolean calcd = false;
      boolean none = false;
      boolean soft = false;
      boolean hard = false;
      boolean fast = false;
      boolean volu = false;
      if (xs.length()<3)
        calcd = true;
      if (xs.indexOf(",-1,")>=0 || xs.indexOf(",auto,")>=0)
        calcd = true;
      if (xs.indexOf(",0,")>=0 || xs.indexOf(",none,")>=0)
        none = true;
      if (xs.indexOf(",1,")>=0 || xs.indexOf(",software,")>=0)
        soft = true;
      if (xs.indexOf(",2,")>=0 || xs.indexOf(",hardware,")>=0)
        hard = true;
      if (xs.indexOf(",3,")>=0 || xs.indexOf(",fast,")>=0)
        fast = true;
      if (xs.indexOf(",4,")>=0 || xs.indexOf(",volume,")>=0)
        volu = true;
      // A list with no recognised entry is treated as automatic.
      if (calcd==false && none==false && soft==false && hard==false && fast==false && volu==false)
        calcd = true;
      // Automatic wins over everything else in the list, so "auto,software" behaves like "auto".
      if (calcd==true) {
        none = false;
        soft = false;
        hard = false;
        fast = false;
        volu = false;
      }
      // "none" counts only when it is the only recognised entry. Combined with any other flag it
      // is dropped.
      if (none==true) {
        if (calcd==true || soft==true || hard==true || fast==true || volu==true) {
          none = false;
        }
      }
      frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
      // Mode and orig are reset before selection, so a list without none, software or automatic
      // still leaves aecOrig at 0.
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
      // Fast takes precedence over hardware, so "fast,hardware" sets only aecFast. Volume is
      // applied separately below.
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
        // Decides aecMode from aecOrig. An aecOrig of 0 turns it off and 2 turns it on as mode 1.
        // An aecOrig of 1 (automatic) falls through the offset, cached-result and level checks
        // below. If the list named only hardware, fast or volume, aecOrig stays 0 and aecMode ends
        // at 0.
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
             // For automatic mode, a strong offset overrides the cached result. An offset of -18
             // or lower turns aec on and 18 or higher turns it off. Between those, a cached
             // aecCalculated of 1 or 2 is used. After that, ±9 decides, and only then the current
             // level.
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
                 if (settings.aecOffset<=-9) {
                   settings.aecMode = 1;
                 } else if (settings.aecOffset>=9) {
                   settings.aecMode = 0;
                   frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
                 } else {
                   // When agc or denoise was requested above 1, the level needed to enable aec
                   // drops from 1150 to 850.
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
          // Only in automatic mode are aecFast and aecNative values of 1 resolved here to 2 or 0.
          // Explicit values are left as set.
          if (calcd==true) {
            // automatic mode: keep the optional aec parts only with a usable level
            if (settings.aecFast==1) {
              // With aec on, fast needs a level of at least 1000. Otherwise it needs a level above
              // 750.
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
              // Native aec is kept only above level 550.
              if (settings.currentLevel()>550) {
                settings.aecNative = 2;
              } else {
                settings.aecNative = 0;
              }
            }
          }
        
      }
    // The presence of the key is checked as a string because denoiseRaw keeps its previous value
    // when the key is absent. Mapping: below 1 is off, 2 gives mode 1, above 2 gives mode 2, and 1
    // is decided by level. The native flag is set only when hardwareMedia is not 1.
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
           // This relies on aecMode already being computed above. With aec off, denoise needs a
           // level above 1600 (mode 2) or 1350 (mode 1). Otherwise the thresholds are 1450 and
           // 1250.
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
    // Same mapping as denoise. The automatic case reads both aecMode and denoiseMode, so this
    // block must stay after both of them.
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
               // With aec off, agc needs a level above 1550 for mode 2 or above 1300 for mode 1.
               // With aec on, mode 1 already starts above 1100.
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
    frame.PutToDebugLog(5,"EVENT, autovalues aec: " + PhoneCore.intToText(settings.aecMode) + ", aecfast: " + PhoneCore.intToText(settings.aecFast) + ", aecvol: " + 
      PhoneCore.intToText(settings.aecVolume) + ", aecnative: " + PhoneCore.intToText(settings.aecNative) + ", aecorig: " + PhoneCore.intToText(settings.aecOrig) + ", agc: " + PhoneCore.intToText(settings.agcMode) + 
      ", denoise: " + PhoneCore.intToText(settings.denoiseMode) + ", plc: " + PhoneCore.boolToText(settings.plcOn));
    } catch(Throwable t) {
    }
    try {
      // With automatic mode on (or negative while debug is enabled), slots G through R are capped
      // at 1 if any primary slot is above 1. This applies only when the settings are ready and at
      // least one entry is enabled.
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
      // Overrides every automatic audio decision above. It must stay after them so aec, denoise,
      // gate and agc end up off when aec is not allowed.
      if (settings.isAecAllowed()==false) {
        frame.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
        settings.aecMode = 0;
        settings.denoiseMode = 0;
        settings.aecGate = 0;
        settings.agcMode = 0;
      }
      // Quality and network gating applies only when serverDomain is not contained in the frame's
      // server string. An empty serverDomain is always contained, so the gating is skipped then.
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
        // Slot A is already cleared below quality 40, so the next check only matters for
        // qualityLevel 40 to 49.
        if (PhoneCore.qualityLevel<40) {
          settings.codecSlotA = 0;
        }
        if (PhoneCore.qualityLevel<50 && settings.codecSlotA>0 && PhoneCore.uqMode!=3 && PhoneCore.naMode !=  4 && PhoneCore.productName.equalsIgnoreCase("acmemobile")==false && PhoneCore.productName.equalsIgnoreCase("acmedesktop")==false && settings.isCustomHost()==false) {
          settings.codecSlotA = 0;
        }
        if (PhoneCore.qualityLevel<=20) {
          settings.slotZ = 0;
        }
        if (PhoneCore.minLevel<1) {
          settings.stunEnabled = false;
        }
      }
      // Mirrors and snapshots are taken after gating, so I/J follow G/H and N/O/P follow K/L/M.
      // This replaces any capping done on them earlier.
      settings.prevD = settings.codecSlotD;
      settings.codecSlotI = settings.codecSlotG;
      settings.codecSlotJ = settings.codecSlotH;
      settings.prevE = settings.codecSlotE;
      settings.codecSlotN = settings.codecSlotK;
      settings.codecSlotO = settings.codecSlotL;
      settings.codecSlotP = settings.codecSlotM;
      // Codecs whose id is unavailable are disabled regardless of the steps above.
      if (settings.g729Id == PhoneCore.unavailable) {
        frame.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
        settings.codecG729 = 0;
      }
      if (settings.slotFId == PhoneCore.unavailable) {
        settings.codecSlotF = 0;
      }
      // Q and R depend on the same id and are disabled together.
      if (settings.slotQId == PhoneCore.unavailable) {
        settings.codecSlotQ = 0;
        settings.codecSlotR = 0;
      }
      // If no codec ends at level 2, C is raised to 2 and B to at least 1, so at least one codec
      // always stays at level 2. The mirrored slots are not checked because they copy checked
      // ones.
      if (settings.codecSlotA<2 && settings.codecSlotB<2 && settings.codecSlotC<2 && settings.codecG729<2 && settings.codecSlotD<2 && settings.codecSlotF<2 && settings.codecSlotG<2 && settings.codecSlotH<2 && settings.codecSlotE<2 && settings.codecSlotK<2 && settings.codecSlotL<2 && settings.codecSlotM<2 && settings.codecSlotQ<2 && settings.codecSlotR<2) {
        settings.codecSlotC = 2;
        if (settings.codecSlotB<1) {
          settings.codecSlotB = 1;
        }
      }
      
    } catch(Throwable t) {
      settings.logError(3, "init 0002", t);
    }
      // This call is outside any try, so an exception from it leaves the method and skips the look
      // and feel and colour steps.
      if (settings.reloadSettings) {
        frame.LoadSettings();
      }
      // All look and feel and colour handling below runs only when useLookAndFeel is set.
      if (PhoneCore.useLookAndFeel) {
        try {
          // Names are matched case-insensitively. An unknown name leaves the current look and feel
          // unchanged, and "platform" and "system" are equivalent.
          String lookandfeel = settings.getString("lookandfeel", "").trim();
          if (lookandfeel.length() > 0) {
            if (lookandfeel.equalsIgnoreCase("motif")) {
              UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("nimbus")) {
              // Nimbus is looked up among the installed look and feels by name. If it is not
              // installed, nothing changes.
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
              UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
            } else if (lookandfeel.equalsIgnoreCase("platform")) {
              UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (lookandfeel.equalsIgnoreCase("system")) {
              UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
          }
        } catch (Throwable t) {
        }
        // Each colour group has its own try so a bad value in one group does not skip the others.
        try {
          String color_background = settings.getString("color_background", "");
          // The raw string is stored on the frame even when empty.
          frame.color_background = color_background;
          // A black background switches the default text colour to white and applies it to label5
          // at once.
          if (color_background!=null && (color_background.toLowerCase(PhoneCore.locale)).equalsIgnoreCase("black")) {
            frame.deftextcolor = Color.white;
            frame.label5.setForeground(frame.deftextcolor);
          }
          if (color_background.length()>0) {
            // The current colour is passed as the second argument, so parseColor has a value to
            // fall back on.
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
            frame.field_username.setForeground(settings.parseColor(color_edit_foreground, frame.field_username.getBackground()));
            frame.field_server.setForeground(settings.parseColor(color_edit_foreground, frame.field_server.getBackground()));
            frame.field_password.setForeground(settings.parseColor(color_edit_foreground, frame.field_password.getBackground()));
            frame.field_callto.setForeground(settings.parseColor(color_edit_foreground, frame.field_callto.getBackground()));
          }
        } catch (Throwable t) {
        }
        try {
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
        // When device settings are shown, jButton23 is relabelled to open device selection.
        if (PhoneCore.showDeviceSettings()) {
          frame.jButton23.setText("Settings");
          frame.jButton23.setToolTipText("Select audio and video device");
        }
        // The result is compared by identity with the yellow default passed in. The frame keeps
        // its own status colours only when parseColor returns that same object.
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

}
