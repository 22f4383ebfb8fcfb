package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpUploadThread extends Thread {
    PhoneCore phone = null;
    String filePath = "";
    String uploadName = "";
    int mode = 3;
    boolean useDefaults = false;
    String targetUrl = "";
    String callId = "";
    String userName = "";
    String callerId = "";
    String calledId = "";
    boolean userTriggered = false;

    boolean keepFile = false;

    /**
     * Each constructor records upload activity and, when retries are enabled and the file is not
     * kept, appends "name,path," to the pending list and schedules a settings save, so an
     * interrupted upload can be retried later.
     */
    public FtpUploadThread(String filePath, String uploadName, PhoneCore phone, int mode) {
        try {
            setName("FTPUp");
            useDefaults = true;
            this.phone = phone;
            this.filePath = filePath;
            this.uploadName = uploadName;
            this.mode = mode;
            this.phone.uploadActivityTime = PhoneCore.now();
            if ((this.phone.uploadRetry > 0) && (!this.keepFile)) {
                // This constructor and the next append the name as given, without the normalizing
                // that the others apply.
                this.phone.pendingUploads = (this.phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                this.phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            this.phone.logError(2, "FTPUpload ctor", e);
        }
    }

    public FtpUploadThread(String filePath, String uploadName, PhoneCore phone, int mode, boolean userTriggered, boolean keepFile) {
        try {
            setName("FTPUp7");
            useDefaults = true;
            this.userTriggered = userTriggered;
            this.keepFile = keepFile;
            this.phone = phone;
            this.filePath = filePath;
            this.uploadName = uploadName;
            this.mode = mode;
            phone.uploadActivityTime = PhoneCore.now();
            if ((phone.uploadRetry > 0) && (!this.keepFile)) {
                phone.pendingUploads = (phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            phone.logError(2, "FTPUpload ctor", e);
        }
    }

    public FtpUploadThread(String filePath, String uploadName, PhoneCore phone, int mode, String callId, String userName, String callerId, String calledId) {
        try {
            setName("FTPUp4");
            useDefaults = true;
            this.phone = phone;
            this.filePath = filePath;
            this.uploadName = uploadName;
            this.mode = mode;
            this.phone.uploadActivityTime = PhoneCore.now();
            this.callId = callId;
            this.userName = userName;
            this.callerId = callerId;
            this.calledId = calledId;
            if ((this.phone.uploadRetry > 0) && (!this.keepFile)) {
                if (this.uploadName.length() < 1) {
                    this.uploadName = this.phone.normalizeUploadName(this.filePath);
                } else {
                    this.uploadName = this.phone.normalizeUploadName(this.uploadName);
                }
                this.phone.pendingUploads = (this.phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                this.phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            this.phone.logError(2, "FTPUpload ctor", e);
        }
    }

    public FtpUploadThread(String targetUrl, String filePath, String uploadName, PhoneCore phone) {
        try {
            setName("FTPUp2");
            useDefaults = false;
            this.targetUrl = targetUrl;
            this.phone = phone;
            this.filePath = filePath;
            this.uploadName = uploadName;
            this.phone.uploadActivityTime = PhoneCore.now();
            if ((this.phone.uploadRetry > 0) && (!this.keepFile)) {
                if (this.uploadName.length() < 1) {
                    this.uploadName = this.phone.normalizeUploadName(this.filePath);
                } else {
                    this.uploadName = this.phone.normalizeUploadName(this.uploadName);
                }
                this.phone.pendingUploads = (this.phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                this.phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            this.phone.logError(2, "FTPUpload ctor2", e);
        }
    }

    public FtpUploadThread(String targetUrl, String filePath, String uploadName, PhoneCore phone, boolean userTriggered) {
        try {
            setName("FTPUp27");
            this.userTriggered = userTriggered;
            useDefaults = false;
            this.targetUrl = targetUrl;
            this.phone = phone;
            this.filePath = filePath;
            this.uploadName = uploadName;
            this.phone.uploadActivityTime = PhoneCore.now();
            if ((this.phone.uploadRetry > 0) && (!this.keepFile)) {
                if (this.uploadName.length() < 1) {
                    this.uploadName = this.phone.normalizeUploadName(this.filePath);
                } else {
                    this.uploadName = this.phone.normalizeUploadName(this.uploadName);
                }
                this.phone.pendingUploads = (this.phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                this.phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            this.phone.logError(2, "FTPUpload ctor2", e);
        }
    }

    public FtpUploadThread(String filePath, String uploadName) {
        try {
            setName("FTPUp2");
            useDefaults = false;
            phone = PhoneCore.getInstance();
            this.filePath = filePath;
            this.uploadName = uploadName;
            phone.uploadActivityTime = PhoneCore.now();
            if ((phone.uploadRetry > 0) && (!this.keepFile)) {
                if (this.uploadName.length() < 1) {
                    this.uploadName = phone.normalizeUploadName(this.filePath);
                } else {
                    this.uploadName = phone.normalizeUploadName(this.uploadName);
                }
                phone.pendingUploads = (phone.pendingUploads + this.uploadName + "," + this.filePath + ",");
                phone.settings.asynccfgsave = PhoneCore.now();
            }
        } catch (Throwable e) {
            phone.logError(2, "FTPUpload ctor3", e);
        }
    }

    @Override
    public void run() {
        try {
            boolean uploadOk = false;

            String shownTarget = "";
            try {
                phone.threadStarted("FTPUpload");

                // With no file path the upload name is used as the path; when both are empty there
                // is nothing to upload.
                if (filePath.length() < 1) {
                    filePath = uploadName;
                }
                if (filePath.length() < 1) {
                    return;
                }
                phone.threadCheckpoint("ftp9");
                BufferedInputStream fileIn = null;
                OutputStream targetOut = null;

                int stage = 2;

                phone.uploadActivityTime = PhoneCore.now();
                try
                {
                    stage = 3;

                    // A mode below 1 falls back first to the record mode, then to the default
                    // mode.
                    if (mode < 1) {
                        mode = phone.recordUploadMode;
                    }
                    if (mode < 1) {
                        mode = phone.defaultUploadMode;
                    }
                    // Target order: explicit URL, then the record URL (only for default uploads),
                    // then the general upload URL, then a built-in host when the fallback level is
                    // 2 or more.
                    String target = this.targetUrl;
                    if (target.length() < 1) {
                        if (useDefaults) {
                            target = phone.voiceRecFtpAddr;
                        }
                    }
                    if (target.length() < 1) {
                        target = phone.uploadUrl;
                    }
                    shownTarget = target;
                    if ((target.length() < 1) &&
                            (phone.uploadFallbackLevel >= 2))
                    {
                        String userInfo = "";
                        if (useDefaults) {
                            userInfo = phone.decodeString("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
                        } else {
                            userInfo = phone.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
                        }
                        target = phone.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + userInfo + "@" + phone.decodeValue(phone.uploadHost, 27) + "/FILENAME";
                    }

                    // The name is normalized here even if a constructor already did it.
                    if (uploadName.length() < 1) {
                        uploadName = phone.normalizeUploadName(filePath);
                    } else {
                        uploadName = phone.normalizeUploadName(uploadName);
                    }
                    if (uploadName.length() < 1) {
                        uploadName = phone.fileNameOf(filePath);
                    }
                    stage = 4;

                    int tokenPos = target.indexOf("FILENAME");
                    int tokenLength = 8;
                    if (tokenPos < 0) {
                        tokenPos = target.indexOf("THEFILE");
                        tokenLength = 7;
                    }
                    if (tokenPos >= 0)
                    {
                        stage = 5;
                        target = target.substring(0, tokenPos) + uploadName + target.substring(tokenPos + tokenLength);
                    }
                    else if (target.length() > 0)
                    {
                        target = target + "/" + uploadName;
                    }
                    else if (target.length() < 1)
                    {
                        target = uploadName;
                    }
                    // DATETIME and DATE_TIME are replaced before DATE and TIME because those
                    // shorter tokens occur inside them and would otherwise break the longer ones.
                    if (target.indexOf("DATETIME") >= 0) {
                        target = phone.replaceToken(target, "DATETIME", PhoneCore.dateTimeString());
                    }
                    if (target.indexOf("DATE_TIME") >= 0) {
                        target = phone.replaceToken(target, "DATE_TIME", PhoneCore.dateTimeString());
                    }
                    if (target.indexOf("DATE") >= 0) {
                        target = phone.replaceToken(target, "DATE", PhoneCore.dateString());
                    }
                    if (target.indexOf("TIME") >= 0) {
                        target = phone.replaceToken(target, "TIME", PhoneCore.timeString());
                    }
                    if (target.indexOf("SERVER") >= 0) {
                        target = phone.replaceToken(target, "SERVER", phone.addressOf(phone.getParameter(5343)));
                    }
                    // The counter advances on every upload and is substituted into the upload name
                    // and into the target, which already holds the name.
                    PhoneCore.uploadCounter += 1;
                    if (uploadName.indexOf("COUNTER") >= 0) {
                        uploadName = phone.replaceToken(uploadName, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter));
                        target = phone.replaceToken(target, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter));
                    }
                    // Each call field replaces its token only when non-empty, so empty fields
                    // leave the token text in the URL. CALLER is replaced before CALLED, yet
                    // "CALLER" is not part of "CALLED", so the order does not matter.
                    if ((this.callId.length() > 0) &&
                            (target.indexOf("CALLID") >= 0 )) {
                        target = phone.replaceToken(target, "CALLID", this.callId);
                    }
                    if ((this.userName.length() > 0) &&
                            (target.indexOf("USER") >= 0 )) {
                        target = phone.replaceToken(target, "USER", this.userName);
                    }
                    if ((this.callerId.length() > 0) &&
                            (target.indexOf("CALLER") >= 0 )) {
                        target = phone.replaceToken(target, "CALLER", this.callerId);
                    }
                    if ((this.calledId.length() > 0) &&
                            (target.indexOf("CALLED") >= 0 ))
                        target = phone.replaceToken(target, "CALLED", this.calledId);

                    // Adds binary transfer type ";type=i" unless a "type=" is already present
                    // after the first character.
                    if (target.indexOf("type=") < 1) {
                        target = target + ";type=i";
                    }
                    shownTarget = target;
                    // hide the credentials part of the url in the logs unless detailed logging is on
                    if ((shownTarget.indexOf('@') > 0) && (phone.logLevel < 5)) {
                        shownTarget = shownTarget.substring(shownTarget.indexOf('@'));
                    }
                    phone.log(phone.eventLogLevel, "EVENT, ftp upload to: " + shownTarget + " from file: " + filePath + " (" + uploadName + ")");

                    stage = 6;

                    // Waits up to 40 s for the file to become available before opening it.
                    phone.waitForFile(filePath, 40000L);

                    fileIn = new BufferedInputStream(new FileInputStream(filePath));

                    byte[] buf = new byte[2048];
                    int read = 0;
                    int blockLength = 0;

                    stage = 7;
                    URL url = new URL(target);

                    stage = 8;
                    if (url == null)
                    {
                        phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",cannot create url," + (this.userTriggered ? "USER" : "AUTO"), 221);
                        phone.log(2, "ERROR, cannot create ftp url " + uploadName);
                    }
                    else
                    {
                        stage = 88;
                        URLConnection urlconnection = url.openConnection();
                        stage = 9;
                        if (urlconnection == null)
                        {
                            phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",cannot open connection," + (this.userTriggered ? "USER" : "AUTO"), 222);
                            phone.log(2, "ERROR, cannot open ftp connection for  ftp upload to: " + shownTarget + " from file: " + filePath + " (" + uploadName + ")");
                        }
                        else
                        {
                            stage = 99;
                            phone.uploadActivityTime = PhoneCore.now();

                            stage = 99001;

                            // Connection attempts time out after 10 s and each read after 30 s, so
                            // a stalled server cannot hang the thread forever.
                            urlconnection.setConnectTimeout(10000);
                            urlconnection.setReadTimeout(30000);
                            urlconnection.setAllowUserInteraction(false);

                            stage = 99002;
                            targetOut = urlconnection.getOutputStream();

                            stage = 99003;
                            if (targetOut == null)
                            {
                                phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",cannot open stream," + (this.userTriggered ? "USER" : "AUTO"), 223);
                                phone.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + shownTarget + " from file: " + filePath + " (" + uploadName + ")");
                            }
                            else
                            {
                                stage = 10;
                                phone.uploadActivityTime = PhoneCore.now();
                                stage = 11;

                                // Activity time is refreshed after each 2048-byte block so the
                                // upload counts as alive while data is moving.
                                while ((blockLength = fileIn.read(buf)) != -1) {
                                    stage = 111;
                                    targetOut.write(buf, 0, blockLength);
                                    stage = 112;
                                    read += blockLength;
                                    phone.uploadActivityTime = PhoneCore.now();
                                    stage = 113;
                                }
                                stage = 12;
                                // A failed flush is an upload error like a failed write; after it,
                                // success is judged by whether any bytes were read and written.
                                targetOut.flush();
                                if (read > 0)
                                {
                                    uploadOk = true;
                                    if ((phone.uploadRetry > 0) &&
                                            (phone.pendingUploads.length() > 0))
                                    {
                                        // Both path and name are removed from the pending list;
                                        // each is replaced twice to clear a duplicate entry.
                                        phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
                                        phone.pendingUploads = phone.pendingUploads.replace(uploadName + ",", "");
                                        phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
                                        phone.pendingUploads = phone.pendingUploads.replace(uploadName + ",", "");

                                        phone.settings.asynccfgsave = PhoneCore.now();
                                    }
                                    phone.sendStatus("VREC,-1,3,2," + phone.escapeField(shownTarget) + ",uploaded " + PhoneCore.intToString(read) + " bytes," + (this.userTriggered ? "USER" : "AUTO"), 224);
                                    phone.log(phone.eventLogLevel, "EVENT, ftp upload finished successfully " + PhoneCore.intToString(read) + " bytes for ftp upload to: " + shownTarget + " from xfile: " + filePath + " (" + uploadName + ")");
                                }
                                else
                                {
                                    phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",no upload data," + (this.userTriggered ? "USER" : "AUTO"), 225);
                                    phone.log(phone.eventLogLevel, "WARNING, ftp upload error no data uploaded " + PhoneCore.intToString(read) + " bytes for ftp upload to: " + shownTarget + " from xfile: " + filePath + " (" + uploadName + ")");
                                }
                            }
                        }
                    }
                }
                catch (Throwable thr)
                {
                    if (thr != null) {
                        phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + "," + phone.escapeField("upload error " + thr.getMessage()) + "," + (this.userTriggered ? "USER" : "AUTO"), 226);
                    } else {
                        phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",upload error," + (this.userTriggered ? "USER" : "AUTO"), 227);
                    }
                    if (phone.logLevel >= 5) {
                        phone.logError(2, "ftp upload error1 (" + uploadName + " " + PhoneCore.intToString(stage) + ") to " + shownTarget, thr);
                    } else {
                        phone.logError(2, "ftp upload error1 (" + uploadName + " " + PhoneCore.intToString(stage) + ")", thr);
                    }
                }
                // Streams are closed whether or not the transfer succeeded; the stage number in
                // the error logs shows where a failure happened.
                try
                {
                    phone.uploadActivityTime = PhoneCore.now();
                    if (fileIn != null) {
                        fileIn.close();
                    }
                    if (targetOut != null) {
                        targetOut.close();
                    }
                }
                catch (Throwable thr)
                {
                    phone.logError(4, "ftp upload error3 " + uploadName, thr);
                }
            }
            catch (Throwable thx)
            {
                if (thx != null) {
                    phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + "," + phone.escapeField("upload error x " + thx.getMessage()) + "," + (this.userTriggered ? "USER" : "AUTO"), 228);
                } else {
                    phone.sendStatus("VREC,-1,4,2," + phone.escapeField(shownTarget) + ",upload error x," + (this.userTriggered ? "USER" : "AUTO"), 229);
                }
                phone.logError(2, "ftp upload error4 " + uploadName, thx);
            }
            try
            {
                // In mode 2 with default targets, the recording and its other audio formats are
                // deleted after success, or when retries are off, or when kept with retry mode
                // below 2.
                if ((this.useDefaults) && (this.mode == 2) && ((uploadOk) || (phone.uploadRetry < 1) || ((this.keepFile) && (phone.uploadRetry < 2))))
                {
                    phone.log(5, "EVENT, removing local file " + filePath);
                    phone.deleteFile(filePath);
                    phone.deleteFile(phone.withExtension(filePath, "wav"));
                    phone.deleteFile(phone.withExtension(filePath, "mp3"));
                    phone.deleteFile(phone.withExtension(filePath, "ogg"));
                    phone.deleteFile(phone.withExtension(filePath, "gsm"));
                    phone.lastRecordFile = "";
                }
                else if ((!uploadOk) && (phone.uploadRetry > 0) && (!this.keepFile))
                {
                    phone.log(5, "EVENT, not removing local file a " + filePath);
                    // A failed upload is put back on the pending list once, skipping an entry that
                    // already exists, so a later retry can pick it up.
                    if (!phone.pendingUploads.contains(uploadName + "," + filePath + ",")) {
                        phone.pendingUploads = (phone.pendingUploads + uploadName + "," + filePath + ",");
                        phone.settings.asynccfgsave = PhoneCore.now();
                    }
                }
                else
                {
                    phone.log(5, "EVENT, not removing local file b " + filePath);
                }
                phone.uploadActivityTime = PhoneCore.now(); return;
            }
            catch (Throwable thx)
            {
                phone.logError(2, "ftp upload error5 " + uploadName, thx);
            }
        }
        catch (Throwable e)
        {
            PhoneCore.logFatal("FATALCATCH: hv564ddsd");
        }
    }
}
