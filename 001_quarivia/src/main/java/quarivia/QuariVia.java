package quarivia;

import java.io.*;
import java.net.*;
import java.util.*;
import java.awt.Color;
import javax.net.ssl.*;

import javax.swing.*;

public class QuariVia extends javax.swing.JPanel {
    // GEN-BEGIN QuariVia
    public long asynccfgsave = 0L;
    public int asyncneedproxyauthui = 0;
    public boolean auto_call = false;
    public boolean auto_capabilityrequest = false;
    public boolean auto_natkeepalive = false;
    public int auto_register = 0;
    public int[] blinkiglines = null;
    public JButton button1 = null;
    public JButton button2 = null;
    public JButton button3 = null;
    public JButton button4 = null;
    public JButton button5 = null;
    public String cfgproxyaddress = "";
    public String color_background = "";
    public String color_buton_background = "";
    public String color_buton_foreground = "";
    public String color_edit_background = "";
    public String color_edit_foreground = "";
    public String color_label_background = "";
    public String color_label_foreground = "";
    public String color_other_foreground = "";
    public static String commandline = "";
    public PhoneCore common = null;
    public Locale deflocale = null;
    public Color deftextcolor = null;
    public JTextField field_authusername = null;
    public JTextField field_callto = null;
    public JTextField field_displayname = null;
    public JPasswordField field_password = null;
    public JTextField field_server = null;
    public JTextField field_username = null;
    public int generatedhkeys = 0;
    public boolean hascalltosetting = false;
    public boolean isStandalone = false;
    public boolean iscompact = false;
    public JButton jButton1 = null;
    public JButton jButton10 = null;
    public JButton jButton11 = null;
    public JButton jButton12 = null;
    public JButton jButton13 = null;
    public JButton jButton14 = null;
    public JButton jButton15 = null;
    public JButton jButton16 = null;
    public JButton jButton17 = null;
    public JButton jButton18 = null;
    public JButton jButton19 = null;
    public JButton jButton2 = null;
    public JButton jButton20 = null;
    public JButton jButton21 = null;
    public JButton jButton22 = null;
    public JButton jButton23 = null;
    public JButton jButton24 = null;
    public JButton jButton25 = null;
    public JButton jButton26 = null;
    public JButton jButton27 = null;
    public JButton jButton28 = null;
    public JButton jButton29 = null;
    public JButton jButton3 = null;
    public JButton jButton30 = null;
    public JButton jButton31 = null;
    public JButton jButton4 = null;
    public JButton jButton5 = null;
    public JButton jButton6 = null;
    public JButton jButton7 = null;
    public JButton jButton8 = null;
    public JButton jButton9 = null;
    public JCheckBox jCheckBox1 = null;
    public JLabel jLabel1 = null;
    public JLabel jLabel1xx = null;
    public JLabel jLabel2 = null;
    public JLabel jLabel3 = null;
    public JLabel jLabel4 = null;
    public JScrollPane jScrollPane1 = null;
    public JSlider jSlider1 = null;
    public JSlider jSlider2 = null;
    public JSlider jSlider3 = null;
    public JSlider jSlider4 = null;
    public JTextArea jTextArea1 = null;
    public JLabel label1 = null;
    public JLabel label2 = null;
    public JLabel label3 = null;
    public JLabel label4 = null;
    public JLabel label5 = null;
    public JLabel label7 = null;
    public LogFrame logframe = null;
    public SipHandler mainthread = null;
    public javax.swing.Timer maintimer = null;
    public int modulestatus = 0;
    public String origproxyaddress = "";
    public String proxyaddr = "";
    public int proxyport = 0;
    public int runtimerdone = 0;
    public String serveraddr = "";
    public String serverdomainandport = "";
    public int serverport = 0;
    public int sipstackstartfrom = 0;
    public static int stopfromapi = 0;
    public boolean usestatuscolors = false;
    public String usr_proxydomainandport = "";
    public Wpapi wpapi = null;
    public boolean wpthreadrunning = false;
    public boolean wrongserveraddress = false;
    public boolean API_Accept(int a0) { return false; }
    public boolean API_AcceptStrict(int a0) { return false; }
    public boolean API_AddContact(String a0) { return false; }
    public boolean API_AddLog(String a0) { return false; }
    public boolean API_AddLog(int a0, String a1) { return false; }
    public boolean API_AddToBlacklist(String a0) { return false; }
    public boolean API_AddToWhitelist(String a0) { return false; }
    public boolean API_AddVideo(int a0, int a1, int a2) { return false; }
    public boolean API_Call(int a0, String a1) { return false; }
    public boolean API_Call(int a0, String a1, int a2) { return false; }
    public boolean API_CallEx(int a0, String a1, int a2) { return false; }
    public boolean API_CapabilityRequest() { return false; }
    public boolean API_CapabilityRequest(String a0, String a1) { return false; }
    public boolean API_CheckBLF(String a0) { return false; }
    public void API_CheckConnection() {}
    public boolean API_CheckPresence(String a0) { return false; }
    public boolean API_CheckVoicemail() { return false; }
    public boolean API_CheckVoicemail(int a0) { return false; }
    public boolean API_ClearCredentials() { return false; }
    public boolean API_Conf(String a0) { return false; }
    public boolean API_ConfEx(int a0, String a1, boolean a2, int a3) { return false; }
    public boolean API_CredentialsChanged(String a0, String a1) { return false; }
    public boolean API_DelContact(String a0) { return false; }
    public boolean API_DelSettings() { return false; }
    public boolean API_DelSettings(int a0) { return false; }
    public boolean API_DisableBLF(String a0) { return false; }
    public boolean API_Dtmf(int a0, String a1) { return false; }
    public boolean API_ED137PTT(int a0, int a1, int a2) { return false; }
    public void API_Exit() {}
    public void API_ExitEx() {}
    public boolean API_Forward(int a0, String a1) { return false; }
    public int API_GetAccountRegState(String a0, String a1, String a2, String a3, boolean a4, boolean a5) { return 0; }
    public String API_GetAccountRegStateString(String a0, String a1, String a2, String a3, boolean a4, boolean a5) { return ""; }
    public String API_GetAddress() { return ""; }
    public String API_GetAltWorkdir() { return ""; }
    public String API_GetAudioDevice(int a0) { return ""; }
    public String API_GetAudioDeviceList(int a0) { return ""; }
    public String API_GetBindir() { return ""; }
    public String API_GetBlacklist() { return ""; }
    public String API_GetCallerID() { return ""; }
    public String API_GetCallerID(int a0) { return ""; }
    public String API_GetCallerID(int a0, int a1) { return ""; }
    public String API_GetConfigHash() { return ""; }
    public String API_GetContact(String a0) { return ""; }
    public String API_GetContactName(String a0) { return ""; }
    public String API_GetContactPhone(String a0) { return ""; }
    public String API_GetContactPresence(String a0) { return ""; }
    public String API_GetContactPresenceStr(String a0) { return ""; }
    public String API_GetContactSIP(String a0) { return ""; }
    public String API_GetContactSpeedDial(String a0) { return ""; }
    public String API_GetContacts() { return ""; }
    public String API_GetDeviceID() { return ""; }
    public String API_GetDiscReasonText(String a0) { return ""; }
    public String API_GetGlobalStatus() { return ""; }
    public String API_GetIncomingDisplay(int a0) { return ""; }
    public String API_GetLastCallDetails() { return ""; }
    public String API_GetLastRecFileName() { return ""; }
    public String API_GetLastRecInvite() { return ""; }
    public String API_GetLastRecSIPMessage(String a0) { return ""; }
    public String API_GetLastSentInvite() { return ""; }
    public int API_GetLine() { return 0; }
    public String API_GetLineDetails(int a0) { return ""; }
    public String API_GetLineParameter(int a0, String a1) { return ""; }
    public int API_GetLineStatus(int a0) { return 0; }
    public String API_GetLineStatusText(int a0) { return ""; }
    public String API_GetLogPath() { return ""; }
    public String API_GetMAC() { return ""; }
    public byte[] API_GetMedia(int a0) { return null; }
    public String API_GetMySIPURI(boolean a0) { return ""; }
    public SIPNotification API_GetNotification() { return null; }
    public String API_GetParameter(String a0) { return ""; }
    public String API_GetPresenceStatus() { return ""; }
    public String API_GetProfileStatusText(String a0) { return ""; }
    public String API_GetRegFailReason(boolean a0) { return ""; }
    public String API_GetSDPField(int a0, String a1) { return ""; }
    public String API_GetSIPHeader(int a0, String a1) { return ""; }
    public String API_GetSIPMessage(int a0, int a1, int a2) { return ""; }
    public String API_GetStatus(int a0) { return ""; }
    public String API_GetStatus(int a0, int a1) { return ""; }
    public int API_GetStatusId(int a0) { return 0; }
    public String API_GetVersion() { return ""; }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public int API_GetVolume(int a0) { return 0; }
    public int API_GetVolume(int a0, int a1) { return 0; }
    public String API_GetWhitelist() { return ""; }
    public String API_GetWorkdir() { return ""; }
    public String API_HTTPGet(String a0) { return ""; }
    public boolean API_HTTPKeepAlive() { return false; }
    public boolean API_HTTPPost(String a0, String a1) { return false; }
    public String API_HTTPReq(String a0, String a1) { return ""; }
    public boolean API_HTTPReqAsync(String a0, String a1) { return false; }
    public boolean API_Hangup() { return false; }
    public boolean API_Hangup(int a0) { return false; }
    public boolean API_Hangup(int a0, String a1) { return false; }
    public int API_HiddenLine() { return 0; }
    public boolean API_Hold(int a0, boolean a1) { return false; }
    public boolean API_HoldChange(int a0) { return false; }
    public boolean API_Ignore(int a0) { return false; }
    public boolean API_Info(int a0, String a1) { return false; }
    public int API_IsEncrypted() { return 0; }
    public int API_IsInCall() { return 0; }
    public boolean API_IsIncomingVideo() { return false; }
    public int API_IsMuted(int a0) { return 0; }
    public int API_IsOnHold(int a0) { return 0; }
    public boolean API_IsOnline() { return false; }
    public boolean API_IsRegistered() { return false; }
    public int API_IsRegisteredEx() { return 0; }
    public boolean API_IsSpeaking() { return false; }
    public boolean API_IsTerminated() { return false; }
    public String API_LoadFile(String a0) { return ""; }
    public boolean API_LoadFileRemote(String a0) { return false; }
    public String API_LoadFileRemoteSync(String a0) { return ""; }
    public void API_MightStop() {}
    public boolean API_Mute(int a0, boolean a1) { return false; }
    public boolean API_MuteEx(int a0, boolean a1, int a2) { return false; }
    public boolean API_NATKeepAlive(String a0) { return false; }
    public boolean API_NeedRatingRequest() { return false; }
    public boolean API_NewUser(String a0) { return false; }
    public String API_NextCallID(String a0) { return ""; }
    public void API_NoUnregister() {}
    public boolean API_NumExists() { return false; }
    public SIPNotification API_ParseNotification(String a0) { return null; }
    public boolean API_PeerIsMizu(int a0) { return false; }
    public boolean API_PlaySound(int a0, String a1, int a2, boolean a3, boolean a4, boolean a5, int a6, String a7, boolean a8) { return false; }
    public String API_Poll(boolean a0) { return ""; }
    public String API_PollSync(boolean a0) { return ""; }
    public boolean API_PushContactlist(String a0) { return false; }
    public boolean API_RTPHeaderExtension(int a0, int a1, String a2) { return false; }
    public boolean API_RTPHeaderExtension(int a0, int a1, int a2) { return false; }
    public String API_RTPStat(int a0) { return ""; }
    public boolean API_ReStart() { return false; }
    public boolean API_RecFiles_Clear() { return false; }
    public boolean API_RecFiles_Del() { return false; }
    public boolean API_RecFiles_Upload() { return false; }
    public boolean API_Record(int a0) { return false; }
    public boolean API_Register() { return false; }
    public boolean API_Register(String a0, String a1, String a2, String a3, String a4, boolean a5) { return false; }
    public boolean API_RegisterEx(String a0) { return false; }
    public boolean API_Registered() { return false; }
    public boolean API_Reject(int a0) { return false; }
    public boolean API_RejectEx(int a0, String a1) { return false; }
    public boolean API_SaveFile(String a0, String a1) { return false; }
    public boolean API_SaveFileRaw(String a0, String a1) { return false; }
    public boolean API_SaveFileRemote(String a0, String a1) { return false; }
    public boolean API_SendChat(String a0, String a1) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2, String a3) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2, String a3, int a4) { return false; }
    public boolean API_SendChatIsComposing(int a0, String a1) { return false; }
    public boolean API_SendSIP(String a0) { return false; }
    public boolean API_SendSIPMessage(int a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_SendSMS(int a0, String a1, String a2) { return false; }
    public boolean API_SendSMS(int a0, String a1, String a2, String a3, int a4) { return false; }
    public boolean API_SendUSSD(int a0, String a1, String a2) { return false; }
    public boolean API_SendVideoRTP(int a0, byte[] a1, int a2) { return false; }
    public boolean API_ServerIsMizu() { return false; }
    public void API_SetAChange() {}
    public boolean API_SetAudioDevice(int a0, String a1) { return false; }
    public boolean API_SetAudioDevice(int a0, String a1, int a2) { return false; }
    public void API_SetBChange() {}
    public boolean API_SetBlacklist(String a0) { return false; }
    public boolean API_SetContact(String a0, String a1) { return false; }
    public boolean API_SetContactName(String a0, String a1) { return false; }
    public boolean API_SetContactPhone(String a0, String a1) { return false; }
    public boolean API_SetContactSIP(String a0, String a1) { return false; }
    public boolean API_SetContactSpeedDial(String a0, String a1) { return false; }
    public boolean API_SetContactStatus(String a0, String a1) { return false; }
    public boolean API_SetContacts(String a0) { return false; }
    public boolean API_SetCredentials() { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2) { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_SetCredentialsMD5(String a0, String a1, String a2, String a3) { return false; }
    public boolean API_SetLine(int a0) { return false; }
    public boolean API_SetLineEx(String a0) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, String a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, boolean a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, int a2, int a3) { return false; }
    public boolean API_SetLineParameter(int a0, String a1, long a2, int a3) { return false; }
    public boolean API_SetNotificationListener(SIPNotificationListener a0) { return false; }
    public boolean API_SetParameter(String a0, String a1) { return false; }
    public boolean API_SetParameter(String a0, boolean a1) { return false; }
    public boolean API_SetParameter(String a0, int a1) { return false; }
    public boolean API_SetParameter(String a0, long a1) { return false; }
    public boolean API_SetParameters(String a0) { return false; }
    public boolean API_SetPresenceStatus(String a0) { return false; }
    public boolean API_SetSDPField(int a0, String a1, int a2) { return false; }
    public boolean API_SetSIPHeader(int a0, String a1) { return false; }
    public boolean API_SetSSID(String a0) { return false; }
    public boolean API_SetSSLContext(SSLContext a0) { return false; }
    public boolean API_SetSpeakerMode(boolean a0) { return false; }
    public boolean API_SetUUI(int a0, String a1, int a2) { return false; }
    public boolean API_SetVolume(int a0, int a1) { return false; }
    public boolean API_SetVolume(int a0, int a1, int a2) { return false; }
    public boolean API_SetVolumeIn(int a0) { return false; }
    public boolean API_SetVolumeOut(int a0) { return false; }
    public boolean API_SetWhitelist(String a0) { return false; }
    public int API_ShouldReset() { return 0; }
    public boolean API_ShouldResetBeforeCall() { return false; }
    public void API_Start() {}
    public boolean API_StartRing(int a0) { return false; }
    public boolean API_StartStack() { return false; }
    public void API_Stop(boolean a0) {}
    public boolean API_StopRing(int a0) { return false; }
    public boolean API_StopVideo(int a0, int a1) { return false; }
    public boolean API_StreamSoundBuff(int a0, int a1, byte[] a2, int a3) { return false; }
    public boolean API_StreamSoundStream(int a0, int a1, InputStream a2) { return false; }
    public boolean API_Test() { return false; }
    public String API_TestEcho(String a0) { return ""; }
    public boolean API_Transfer(int a0, String a1) { return false; }
    public boolean API_Unregister(String a0, String a1, int a2, int a3) { return false; }
    public boolean API_Unsubscribe() { return false; }
    public String API_VAD() { return ""; }
    public String API_VAD(int a0) { return ""; }
    public void API_VideoAccept(int a0, int a1, boolean a2) {}
    public boolean API_VideoDisplayAccept() { return false; }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return 0; }
    public boolean API_VoiceRecord() { return false; }
    public boolean API_VoiceRecord(String a0) { return false; }
    public boolean API_VoiceRecord(int a0) { return false; }
    public boolean API_VoiceRecord(int a0, int a1) { return false; }
    public boolean API_VoiceRecord(int a0, int a1, String a2) { return false; }
    public boolean API_VoiceRecord(int a0, int a1, String a2, int a3) { return false; }
    public boolean API_WaitFor() { return false; }
    public boolean API_WaitFor(int a0) { return false; }
    public int CallIDToLine(String a0) { return 0; }
    public void DoStop(int a0) {}
    public String GetFieldAuthusername() { return ""; }
    public String GetFieldCallto() { return ""; }
    public String GetFieldDisplayname() { return ""; }
    public String GetFieldPwd() { return ""; }
    public String GetFieldServer() { return ""; }
    public String GetFieldUsername() { return ""; }
    public void InitJSObj() {}
    public String LineToCallID(int a0) { return ""; }
    public void LoadSettings() {}
    public void LoadVolumeSettings(boolean a0) {}
    public void LogEnvironment() {}
    public void PlayRingToneInner(boolean a0, int a1, boolean a2) {}
    public int ProcessCfgvideo(int a0) { return 0; }
    public void PutToDebugLog(int a0, String a1) {}
    public void QuariviaTick() {}
    public void SaveAllSettings() {}
    public void SetCodec(String a0) {}
    public void SetFieldAuthusername(String a0) {}
    public void SetFieldCallto(String a0, boolean a1) {}
    public void SetFieldDisplayname(String a0) {}
    public void SetFieldPwd(String a0) {}
    public void SetFieldServer(String a0, boolean a1, int a2) {}
    public void SetFieldUsername(String a0) {}
    public void SetPrefCodec(String a0) {}
    public void SetPrefVCodec(String a0) {}
    public void SetStatusText(String a0) {}
    public void SetVCodec(String a0) {}
    public void TranslateGUI() {}
    public URL getDocumentBase() { return null; }
    public String getParameter(String a0) { return ""; }
    public int getParameter(String a0, int a1) { return 0; }
    public void jbInit() {}
    public void parseDOCParams(String a0) {}
    // GEN-END QuariVia

}
