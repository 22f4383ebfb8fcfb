package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread that downloads one file through URLConnection, into localPath or, when memoryDownload is
 * set, into downloadBuffer.
 */
public class FtpDownload extends Thread {

	public static final int MODE_SAVE=0;
	public static final int MODE_OPEN=1;

	PhoneCore owner=null;
	
	String url="";
	String fileName="";
	String localPath="";
	int mode=MODE_SAVE;
	
	public FtpDownload(PhoneCore _owner, String _url, String _fileName, String _localPath, int _mode) {

		owner=_owner;
		url=_url;
		fileName=_fileName;
		localPath=_localPath;
		mode=_mode;

	}
	
  public FtpDownload(String _fileName, String _localPath) {
  	owner=PhoneCore.getInstance();
  	fileName=_fileName;
  	localPath=_localPath;
  }

  // hides the user info part (user:password@) of an url for logging
  private static String maskCredentials(String u) {
  	int start = u.indexOf("//");
  	if (start < 0) return u;
  	int end = u.indexOf('/', start + 2);
  	int at = u.lastIndexOf('@', end < 0 ? u.length() : end);
  	if (at < start + 2) return u;
  	return u.substring(0, start + 2) + "***" + u.substring(at);
  }
  
	@Override
	public void run() {
	
		int progressStep=0;
		
	try { 

		int bytesread=0;

	try { 

		progressStep=1;

		owner.registerThread("FTPDownload");
		owner.traceStep("ftp8");
	

  	progressStep=2;
		// An empty fileName is taken from the URL tail after the last pathSeparator, and an empty
		// localPath from the tail of fileName.
		if (fileName.length()<1) {
  		if (url.length()>0 && url.lastIndexOf(owner.pathSeparator)>=0) fileName=url.substring(url.lastIndexOf(owner.pathSeparator)+1);
  		else fileName=url;
		}
		if (localPath.length()<1) {
  		if (fileName.length()>0 && fileName.lastIndexOf(owner.pathSeparator)>=0) localPath=fileName.substring(fileName.lastIndexOf(owner.pathSeparator)+1);
  		else localPath=fileName;
		}
		
			if (url.length()<1) url=owner.ftpAddr;

			if (url.length()<1 && owner.serverMode>=2) {
		  	String value=owner.decryptString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
		  	url=owner.decryptString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+value+"@"+owner.formatAddress(owner.serverDomain,27)+"/FILENAME";
			}
	
  		// Example: ".../dir/FILENAME" with fileName "a.bin" gives ".../dir/a.bin". A placeholder
  		// at index 0 is not replaced.
  		int pos = url.indexOf("FILENAME");
  		if (pos>0) {
  			progressStep=5;
  				url = url.substring(0,pos) + fileName  + url.substring(pos+8);
  		} else if (url.length()>0) {
  			url=url+"/"+fileName;
  		} else url=fileName;
			// ";type=i" is appended unless "type=" appears after the first character.
			if (url.indexOf("type=")<1)
				url = url + ";type=i"; // binary transfer

			owner.log(owner.ftpLogLevel,"EVENT, ftp download from: "+maskCredentials(url)+" to file: "+localPath);
			
			progressStep=6;
			BufferedInputStream sourceIn=null;
			FileOutputStream out = null;
			try {
			
			  progressStep=7;
				URL sourceUrl = new URL(url);
	
	 			progressStep=8;
				URLConnection sourceConnection = sourceUrl.openConnection();
	
	 			progressStep=9;
	 			sourceConnection.setConnectTimeout(10000); // ms
	 			sourceConnection.setReadTimeout(10000);
	 			sourceConnection.setAllowUserInteraction(false);

				progressStep=10;	 			
				sourceIn = new BufferedInputStream(sourceConnection.getInputStream());
  
				// get the Fileoutputstream when needed
				progressStep=11;

				// The output file is created only after the input stream opened, so a failed
				// connection leaves no file.
				if (owner.memoryDownload==0) out = new FileOutputStream(localPath);

				progressStep=12;
			  int len=0;
				byte buffer[] = new byte[1024];
			  while ((len = sourceIn.read(buffer)) >= 0) {
			  	
						if (owner.memoryDownload != 0) owner.downloadBuffer+=PhoneCore.decodeBytes(buffer,0,len);
						else if (out!=null) out.write(buffer, 0, len);		
				   bytesread+=len;
			  }

				progressStep=13;

		} catch(Throwable _ex) { owner.logException(2,"ftp dowload error A ("+PhoneCore.intToStr(progressStep)+")",_ex); }
			
			try {
				if (out!=null) out.close();
				if (sourceIn!=null) sourceIn.close();
			} catch(Throwable _ex) {}
			
			// Reset after every attempt, so each in-memory download must set it again.
			owner.memoryDownload = 0;
			
			if (bytesread>0) owner.log(owner.ftpLogLevel,"EVENT, ftp download finished successfully "+PhoneCore.intToStr(bytesread)+" bytes from "+maskCredentials(url)+" to file: "+localPath);
			else owner.log(2,"WARNING, ftp download failed from "+maskCredentials(url)+" to file: "+localPath);
			
			if (bytesread>0 && mode==MODE_OPEN) owner.openFile(false, localPath);
	
	} catch(Throwable _ex) { owner.logException(2,"ftp dowload error B ("+PhoneCore.intToStr(progressStep)+")",_ex); }

	try {
  	owner.memoryDownload = 0;

  	// A zero-length download is reported as a failure too.
  	if (bytesread<1) owner.reportError("ERROR: download failed",localPath);
	} catch(Throwable _ex) { owner.logException(2,"ftp dowload error BB ("+PhoneCore.intToStr(progressStep)+")",_ex); }

	} catch(Throwable _ex) {
	
	  PhoneCore.logFatal("FATALCATCH: hv99955aadsd");
  
	}
		
	}

}
