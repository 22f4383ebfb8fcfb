/*
 * Uploads one local recording file to an HTTP or HTTPS server as a multipart/form-data POST on its
 * own thread. A constructor stores the file, the target URL or the default-URL mode, the keep mode
 * and the call details, and when phone.uploadRetry is positive it appends the file to
 * phone.pendingUploads. run() then expands placeholder tokens in the URL and the file name, opens
 * the connection in a retry loop that can switch the TLS version and simplify the path, streams
 * the file, and reads the response code. The result is reported through phone.sendEvent and
 * phone.log, and the local file is then deleted, left queued for a later retry, or kept. The TLS
 * version that last worked is held in static fields shared by every upload thread and written into
 * the process-wide https.protocols system property.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUploadThread extends Thread
{
	PhoneCore phone = null;
	String filePath = "";
	String fileName = "";
	/**
	 * Only the value 2 lets run() delete the local file, and the default 3 keeps it; only the
	 * keepingMode constructors change it.
	 */
	int keepMode = 3;
	/**
	 * True for the constructors without a URL argument that fall back to the phone's configured
	 * upload addresses; it also gates file deletion after the upload.
	 */
	boolean useDefaultUrl = false;
	boolean isRetry = false;
	
	String url = ""; 
	String callId = "";
	String user = "";
	String caller = "";
	String called = "";
	
	/**
	 * Static and shared by all upload threads: set after a successful upload and tried first on
	 * the next one, and while it is non-empty the retry loop skips its TLS-switch step.
	 */
	static String lastTlsProtocol = "";
	/**
	 * Static, so a version chosen or switched by one thread is the starting value for the next
	 * thread when nothing else overrides it.
	 */
	static String tlsProtocol = "";
	
	
	public void run()
	{
		try
		{
			boolean success = false;
			try
			{
				phone.onThreadStart("HTTPFileUpload");
								
				// With both filePath and fileName empty, run() returns here, so no events are sent
				// and the keep/delete step at the end is skipped.
				if (filePath.length() < 1) { filePath = fileName; }
				if (filePath.length() < 1) { return; }
				
				phone.checkpoint("http9");
				
				// Precedence: a version that has already worked, then phone.tlsVersion, then
				// whatever tlsProtocol already holds, and TLSv1.2 only when all three are empty.
				if (lastTlsProtocol.length() > 0) { tlsProtocol = lastTlsProtocol; } 
				else if (phone.tlsVersion.length() > 0) { tlsProtocol = phone.tlsVersion;	} 
				else if (tlsProtocol.length() < 1)	{ tlsProtocol = "TLSv1.2"; }
				
				PhoneCore.setSystemProperty("https.protocols", tlsProtocol);					
	
				URLConnection connection = null;
				OutputStream output = null;
				PrintWriter writer = null;
				BufferedInputStream input = null;
				File uploadFile = null;
	
				String charset = "UTF-8";
	
				String param = "filename";
	
				String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary value generated from the current time.
				String CRLF = "\r\n"; // Line separator required by multipart/form-data.
				int phase = 2;
				int responseCode = 200;
				
				String aUrl = "";
				
				int trycount;
	
				try
				{
					phase = 3;
					
					aUrl = url;
					
					// An explicit url always wins, and the two phone addresses are consulted in
					// order only in default-URL mode.
					if (aUrl.length() < 1)
					{
						if (useDefaultUrl) { aUrl = phone.voiceRecHttpAddr; }
					}
					
					if (aUrl.length() < 1)
					{
						if (useDefaultUrl) { aUrl = phone.secondaryUploadUrl; }
					}
					
					// The stored name is reduced through phone.getFileName, falling back to the
					// base name of filePath when that yields nothing.
					if (fileName.length() < 1) 
					{ 
						fileName = phone.getFileName(filePath); 
					} 
					else 
					{ 
						fileName = phone.getFileName(fileName); 
					}
					
					if (fileName.length() < 1)
					{
						fileName = phone.getBaseName(filePath);
					}
					
					phase = 4;
					
					int tokenPos = aUrl.indexOf("FILENAME");
					int tokenLength = 8;
					if (tokenPos < 0) { tokenPos = aUrl.indexOf("THEFILE"); tokenLength = 7; }
					if (tokenPos >= 0) 
					{ 
						phase = 5;
						aUrl = aUrl.substring(0, tokenPos) + fileName + aUrl.substring(tokenPos + tokenLength); 
					}
					
					// The order matters because DATE is a prefix of DATETIME: replacing DATE first
					// in "rec_DATETIME" would leave "rec_<date>TIME", and TIME would then be
					// replaced on its own.
					if (aUrl.indexOf("DATETIME") >= 0) { aUrl = phone.replaceText(aUrl, "DATETIME", PhoneCore.dateTimeString()); }
					if (aUrl.indexOf("DATE_TIME") >= 0) { aUrl = phone.replaceText(aUrl, "DATE_TIME", PhoneCore.dateTimeString()); }
					if (aUrl.indexOf("DATE") >= 0) { aUrl = phone.replaceText(aUrl, "DATE", PhoneCore.dateString()); }
					if (aUrl.indexOf("TIME") >= 0) { aUrl = phone.replaceText(aUrl, "TIME", PhoneCore.timeString()); }
					if (aUrl.indexOf("SERVER") >= 0) 
					{ 
						aUrl = phone.replaceText(aUrl, "SERVER", phone.valueToString(phone.getSetting(5343))); 
					}
					if (aUrl.indexOf("DATE") >= 0) { aUrl = phone.replaceText(aUrl, "DATE", PhoneCore.dateTimeString()); }
					
					// The call fields are substituted only when non-empty, so an empty value
					// leaves its token text in the URL.
					if (callId.length() > 0)
					{
						if (aUrl.indexOf("CALLID") >= 0) { aUrl = phone.replaceText(aUrl, "CALLID", callId); }						
					}
					
					if (user.length() > 0)
					{
						if (aUrl.indexOf("USER") >= 0) { aUrl = phone.replaceText(aUrl, "USER", user); }						
					}

					if (caller.length() > 0)
					{
						if (aUrl.indexOf("CALLER") >= 0) { aUrl = phone.replaceText(aUrl, "CALLER", caller); }						
					}

					if (called.length() > 0)
					{
						if (aUrl.indexOf("CALLED") >= 0) { aUrl = phone.replaceText(aUrl, "CALLED", called); }						
					}
					
					// The shared counter goes up once for every upload that gets this far, whether
					// or not the name contains COUNTER.
					PhoneCore.uploadCounter++;
					if (fileName.indexOf("COUNTER") >= 0) { fileName = phone.replaceText(fileName, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter)); }
					if (fileName.indexOf("DATETIME") >= 0) { fileName = phone.replaceText(fileName, "DATETIME", PhoneCore.dateTimeString()); }
					if (fileName.indexOf("DATE_TIME") >= 0) { fileName = phone.replaceText(fileName, "DATE_TIME", PhoneCore.dateTimeString()); }
					if (fileName.indexOf("DATE") >= 0) { fileName = phone.replaceText(fileName, "DATE", PhoneCore.dateString()); }
					if (fileName.indexOf("TIME") >= 0) { fileName = phone.replaceText(fileName, "TIME", PhoneCore.timeString()); }
					if (fileName.indexOf("SERVER") >= 0) { fileName = phone.replaceText(fileName, "SERVER", phone.valueToString(phone.getSetting(5343))); }
					if (fileName.indexOf("DATE") >= 0) { fileName = phone.replaceText(fileName, "DATE", PhoneCore.dateTimeString()); }

					if (callId.length() > 0)
					{
						if (fileName.indexOf("CALLID") >= 0) { fileName = phone.replaceText(fileName, "CALLID", callId); }						
					}
					
					if (user.length() > 0)
					{
						if (fileName.indexOf("USER") >= 0) { fileName = phone.replaceText(fileName, "USER", user); }						
					}

					if (caller.length() > 0)
					{
						if (fileName.indexOf("CALLER") >= 0) { fileName = phone.replaceText(fileName, "CALLER", caller); }						
					}

					if (called.length() > 0)
					{
						if (fileName.indexOf("CALLED") >= 0) { fileName = phone.replaceText(fileName, "CALLED", called); }						
					}

					// Backslashes become forward slashes and both quote characters become
					// underscores before the URL is ever opened.
					if (aUrl.contains("\\")) { aUrl = phone.replaceText(aUrl, "\\", "/"); }
					if (aUrl.contains("'")) { aUrl = phone.replaceText(aUrl, "'", "_"); }	
					if (aUrl.contains("\"")) { aUrl = phone.replaceText(aUrl, "\"", "_"); }	
					
					phone.log(phone.uploadLogLevel, "EVENT, http upload to: " + aUrl + " from file: " + filePath + " (" + fileName + ")");
					
					// Send request
	
					phase = 6;
					
					// The scheme check is case-sensitive per form: only a URL starting with
					// "https" or "HTTPS" triggers phone.initHttps().
					if (aUrl.indexOf("https") == 0 || aUrl.indexOf("HTTPS") == 0) { phone.initHttps(); }
					
					boolean retrySchemeHttp = false;
					boolean protocolSwitched = false;
					int retryMode = 0;
					
					phase = 64310;
					
					// Attempts run while trycount is 0 to 4, but retryMode ends them sooner.
					// Trace: the first attempt fails; attempt two flips TLSv1.2 to TLS and leaves
					// retryMode at 1; attempt three runs the path simplification and sets
					// retryMode to 4. A failure there is rethrown, so at most three attempts are
					// made.
					url_loop:
					for (trycount = 0; trycount <= 4; trycount++)
					{
						try
						{
							phase = 64311;
							
							// Each attempt discards the previous attempt's stream and connection
							// so that a fresh connection is opened.
							if (output != null) 
							{ 
								try { output.close(); } catch (Throwable ignore) {}
								output = null;
							}

							if (connection != null)
							{
								connection = null;
							}
							
							phase = 64000;
							
							if (trycount > 0)
							{
								// The TLS switch is attempted only while no version is remembered
								// from an earlier success. If the system property cannot be set,
								// retryMode advances so the same attempt goes straight on to the
								// path step.
								if (retryMode == 0)
								{
									if (lastTlsProtocol.length() < 1)
									{
										phase = 64001;
										String oldProtocol = tlsProtocol;
										
										// The version toggles: empty, TLS, TLSv1.1 or TLSv1.0
										// become TLSv1.2, and anything else becomes the generic
										// TLS.
										if (tlsProtocol.length() < 1 || tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") || tlsProtocol.equalsIgnoreCase("TLSv1.0"))
										{															
											tlsProtocol = "TLSv1.2";
										}
										else									
										{
											tlsProtocol = "TLS";
										}
										
										if (PhoneCore.setSystemProperty("https.protocols", tlsProtocol))
										{
											
											phone.log(5, "EVENT, retry with TLS version: " + tlsProtocol + " (old was: " + oldProtocol + ")");
											
											protocolSwitched = true;
										}
										else { retryMode++; }
									}
									else { retryMode++; }									
								}
								
								// Modes 1 and 2 only advance the counter, so a retry that did not
								// switch TLS reaches the path simplification in the same attempt.
								if (retryMode == 1) { retryMode++; }
								
								if (retryMode == 2)
								{
									phase = 64002;
									
									retryMode++;
								}
								
								if (retryMode == 3)
								{									
									phase = 64004;
									// Simplification runs only when the URL has a query mark, one
									// of these special characters, or ends in an audio extension;
									// otherwise this retry reuses the same URL.
									if (aUrl.contains("?") || aUrl.contains("|") || aUrl.contains("{") || aUrl.contains("}") || aUrl.contains("<") || aUrl.contains(">") || aUrl.contains("^") || aUrl.contains("'") || aUrl.contains("\"") || aUrl.contains("\\") || aUrl.contains("[") || aUrl.contains("]") || aUrl.endsWith(".wav") || aUrl.endsWith(".mp3") || aUrl.endsWith(".gsm") || aUrl.endsWith(".ogg"))
									{
										phase = 64005;
										if (retrySchemeHttp) { aUrl = "https" + aUrl.substring(4); }
										// A TLS version switched on the previous retry is flipped
										// back here, so this attempt pairs the original version
										// with the simplified path.
										if (protocolSwitched)
										{											
											if (tlsProtocol.length() < 1 || tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") || tlsProtocol.equalsIgnoreCase("TLSv1.0"))
											{															
												tlsProtocol = "TLSv1.2";
											}
											else									
											{
												tlsProtocol = "TLS";
											}
											
											PhoneCore.setSystemProperty("https.protocols", tlsProtocol);										
										}
										
										if (aUrl.contains("?")) { aUrl = phone.cutAt(aUrl, "?", true); }
										if (aUrl.contains("\\")) { aUrl = phone.replaceAll(aUrl, "\\", "/", true); }
										if (aUrl.contains("[")) { aUrl = phone.replaceAll(aUrl, "[", "_", true); }
										if (aUrl.contains("]")) { aUrl = phone.replaceAll(aUrl, "]", "_", true); }
										if (aUrl.contains("|")) { aUrl = phone.replaceAll(aUrl, "|", "_", true); }
										if (aUrl.contains("{")) { aUrl = phone.replaceAll(aUrl, "{", "_", true); }
										if (aUrl.contains("}")) { aUrl = phone.replaceAll(aUrl, "}", "_", true); }
										if (aUrl.contains("<")) { aUrl = phone.replaceAll(aUrl, "<", "_", true); }
										if (aUrl.contains(">")) { aUrl = phone.replaceAll(aUrl, ">", "_", true); }
										if (aUrl.contains("'")) { aUrl = phone.replaceAll(aUrl, "'", "_", true); }	
										if (aUrl.contains("\"")) { aUrl = phone.replaceAll(aUrl, "\"", "_", true); }								
										if (aUrl.contains("^")) { aUrl = phone.replaceAll(aUrl, "^", "_", true); }								
										if (aUrl.endsWith(".wav") || aUrl.endsWith(".mp3") || aUrl.endsWith(".gsm") || aUrl.endsWith(".ogg"))
										{
											int ix = aUrl.lastIndexOf("/");
											if (ix > 9) { aUrl = aUrl.substring(0, ix); }
										}
										
										phone.log(5, "EVENT, retry with changed http path: " + aUrl);
									}
								}							
								
								retryMode++; phase = 64006;								
							}
							
							phase = 65000;
							// openConnection does not connect yet, so every property below must be
							// set before getOutputStream.
							connection = new URL(aUrl).openConnection();
	
							phase = 65001;
							
							connection.setDoOutput(true); // Triggers POST.
							
							phase = 65002;
							
			                // A 10-second connect limit and a 20-second read limit, in
			                // milliseconds.
			                connection.setConnectTimeout(10000);
			                connection.setAllowUserInteraction(false);			                
			                connection.setReadTimeout(20000);
			                
			            	// These headers repeat the name and call details outside the multipart
			            	// body, and fields that were never given are sent as empty strings.
			            	connection.setRequestProperty("X-type", "fileupload");
							connection.setRequestProperty("X-filename", fileName);														
							connection.setRequestProperty("X-user", user);
							connection.setRequestProperty("X-caller", caller);
							connection.setRequestProperty("X-called", called);
							connection.setRequestProperty("X-callid", callId);
							
							connection.setRequestProperty("X-server", phone.valueToString(phone.getSetting(5343)));
							
							connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		                    
		                    // Chunked streaming (modes 3 and 4) takes effect only when set before the
		                    // output stream is opened, since that connects.
		                    if (phone.httpUploadMode == 3 || phone.httpUploadMode == 4)
		                    {
		                    	boolean useChunked = true;
		                    	
		                    	long fileSize = -2L;
		                    	
		                    	// Mode 3 chunks only files of at least 5 MiB (5242880 bytes); mode
		                    	// 4 always chunks, in 1 MiB pieces.
		                    	if (phone.httpUploadMode == 3)
		                    	{
		                    		fileSize = phone.getFileSize(filePath);
		                    		if (fileSize < 5242880L) { useChunked = false; }
		                    	}
		                    	
		                    	if (useChunked)
		                    	{
		                    		phone.log(5, "EVENT, http set chuned streaming " + PhoneCore.longToString(fileSize));
		                    		((HttpURLConnection)connection).setChunkedStreamingMode(1024 * 1024);
		                    	}
		                    	else
		                    	{
		                    		phone.log(5, "EVENT, http (warn) not set chuned streaming " + PhoneCore.longToString(fileSize));
		                    	}
		                    }
		                    
		                    phase = 65003;
							// This connects. On success the loop is left at once; on failure
							// control goes to the catch below for another attempt.
							output = connection.getOutputStream();
							
							break url_loop;
						}
						catch (Throwable e)
						{
							phone.logException(5, "upload error cannot open url oop: " + PhoneCore.intToString(phase) + " at trycount: " + PhoneCore.intToString(trycount) + " url: " + aUrl + " short: " + fileName, e);							
							
							// The error is rethrown to the outer handler once trycount reaches 4,
							// retryMode reaches 4, or the app or phone is shutting down.
							if (!(trycount < 4 && retryMode < 4 && !PhoneCore.appExiting && !phone.stopping))
							{
								throw e;
							}
						}
					}
					
	
					phase = 6003;
					writer = new PrintWriter(new OutputStreamWriter(output, charset), true); // true = autoFlush, important!
					
					phase = 6004;
					// Send param
					writer.append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
					writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
					writer.append(CRLF).append(param).append(CRLF).flush();
	
					phase = 6005;
					// Send binary file.
					uploadFile = new File(filePath);
					phase = 6006;
					writer.append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
					
					String contentType = "";
					// An extension found anywhere after the first character picks the audio type,
					// e.g. "a.wav.bak" is sent as audio/x-wav.
					if (fileName.indexOf(".wav") > 0)
					{
						contentType = "audio/x-wav";
					}
					else if (fileName.indexOf(".mp3") > 0)
					{
						contentType = "audio/mpeg";
					}						
					else if (fileName.indexOf(".gsm") > 0)
					{
						contentType = "audio/x-gsm";
					}
					else if (fileName.indexOf(".ogg") > 0)
					{
						contentType = "audio/ogg";
					}
					
					if (contentType.length() < 1)
					{
						// The fallback guesses from the last part of filePath rather than from
						// fileName, and a null or empty guess becomes application/octet-stream.
						try { contentType = URLConnection.guessContentTypeFromName(uploadFile.getName()); } catch (Throwable e) {}
					}
					
					if (contentType == null || contentType.length() < 1) { contentType = "application/octet-stream"; }						
	
					writer.append("Content-Type: " + contentType).append(CRLF);
					writer.append("Content-Transfer-Encoding: binary").append(CRLF);
					writer.append(CRLF).flush();
					
					phase = 6007;
					
					try
					{
						// Modes 1 and 2 use a fixed length only when the size is positive and fits
						// in an int: mode 2 always, and mode 1 only above 5 MiB. Any error here is
						// logged and the upload goes on.
						if (phone.httpUploadMode != 0 && phone.httpUploadMode < 3)
						{
							long fileSize = phone.getFileSize(filePath);
							if (fileSize > 0L && fileSize < 2147483646L)
							{
								if (phone.httpUploadMode == 2 || fileSize > 5242880L)
								{
									phone.log(5, "EVENT, http set precalculated content length " + PhoneCore.longToString(fileSize));
									((HttpURLConnection)connection).setFixedLengthStreamingMode((int)fileSize);
								}
							}
							else
							{
								phone.log(5, "EVENT, http (warn) content length was not preset " + PhoneCore.longToString(fileSize));
							}
						}
					}
					catch (Throwable e)
					{
						phone.logException(5, "http apply httpuploadmode", e);
					}					
					
					phone.waitForFile(filePath, 40000L);			
					
					// The file bytes are written straight to output rather than through writer,
					// which is why the part headers were flushed first: without that they could
					// arrive after the data.
					input = new BufferedInputStream(new FileInputStream(filePath));
					
					phase = 6008;
					// bytes counts only the file bytes, and success below requires it to be
					// greater than zero.
					int bytes = 0;
					
					phase = 11;
					
					byte[] buffer = new byte[2048];
					int length;
					while ((length = input.read(buffer)) != -1)
					{
						output.write(buffer, 0, length);
						bytes += length;
					}
					
					phase = 6009;
					
					try { output.flush(); } catch (Throwable e) { phone.logException(5, "http upload flush a", e); }
					
					writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
	
					// End of multipart/form-data.
					writer.append("--" + boundary + "--").append(CRLF).flush();
					
					phase = 6010;
										
					try { writer.flush(); } catch (Throwable e) { phone.logException(5, "http upload flush b", e); }
					try { output.flush(); } catch (Throwable e) { phone.logException(5, "http upload flush c", e); }
	
					try
					{
						// Reading the response code is what completes the request. If it throws,
						// the upload failed: the error goes on to the handler below.
						responseCode = ((HttpURLConnection)connection).getResponseCode();
						phone.log(5, "EVENT, http response: " + PhoneCore.intToString(responseCode));
					}
					catch (Throwable e)
					{
						phone.logException(4, "http upload cannot obtain response code", e);
						throw e;
					}
					
					phase = 6011;
					
					// Request is lazily fired whenever you need to obtain information about response.
					if ((responseCode >= 400) && (responseCode < 700))
					{		
						phone.sendEvent("VREC,-1,4,3," + aUrl + "," + "server response code " + PhoneCore.intToString(responseCode) + ",AUTO", 230);
	
						phone.log(phone.uploadLogLevel, 
								"WARNING, http upload server response code is " + PhoneCore.intToString(responseCode) 
								+ " with data uploaded " 
								+ PhoneCore.intToString(bytes) 
								+ " bytes for http upload to: " + aUrl  + " from file: " + filePath + " (" + fileName + ")");
					}				
					else if (bytes > 0)
					{						
						success = true;
											
						// Remembering the version here lets later uploads start with it and skip
						// the TLS-switch retry.
						if (tlsProtocol.length() > 0)
						{
							lastTlsProtocol = tlsProtocol;
						}
						
						// The file is removed from the comma-separated pending list by both its
						// path and its name, each with the trailing comma used when entries were
						// added, and the config-save time is stamped.
						if (phone.uploadRetry > 0 && phone.pendingUploads.length() > 0)
						{
							phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
							phone.pendingUploads = phone.pendingUploads.replace(fileName + ",", "");
							phone.pendingUploads = phone.pendingUploads.replace(filePath + ",", "");
							phone.pendingUploads = phone.pendingUploads.replace(fileName + ",", "");					
							phone.settings.asynccfgsave = PhoneCore.currentTime();
						}
						
						phone.sendEvent("VREC,-1,3,3," + aUrl + "," + "uploaded " + PhoneCore.intToString(bytes) + " bytes,AUTO", 231);
	
						phone.log(phone.uploadLogLevel, 
								"EVENT, http upload finished successfully " 
								+ PhoneCore.intToString(bytes) 
								+ " bytes for http upload to: " + aUrl  + " from file: " + filePath + " (" + fileName + ")");
					}
					else
					{
						phone.sendEvent("VREC,-1,4,3," + aUrl + "," + "no upload data,AUTO", 232);
						
						phone.log(phone.uploadLogLevel, 
								"WARNING, http no data uploaded " 
								+ PhoneCore.intToString(bytes) 
								+ " bytes for http upload to: " + aUrl  + " from file: " + filePath + " (" + fileName + ") to " + aUrl);
					}
				}
				catch (Throwable e)
				{
					// Any failure from URL building through the response lands here. The event
					// carries the escaped url field as given, not the expanded aUrl, while the log
					// line uses aUrl and the phase number reached.
					if (e != null)
					{
						phone.sendEvent("VREC,-1,4,3," + phone.escape(url) + "," + phone.escape("upload error7 " + e.getMessage()) + ",AUTO", 233);
					}
					else
					{
						phone.sendEvent("VREC,-1,4,3," + phone.escape(url) + "," + "upload error6" + ",AUTO", 234);
					}
					
					phone.logError(2, "http upload error1 to " + aUrl + " (" + fileName + " " + PhoneCore.intToString(phase) + ")", e);
				}
	
				try
				{
					// Each close is guarded on its own, so a failing input close still lets output
					// and writer be closed.
					if (input != null) 
					{ 
						try { input.close(); } catch (Throwable ignore) {}							
						input = null;
					}
					
					if (output != null) 
					{ 
						try { output.close(); } catch (Throwable ignore) {}
						output = null;
					}
					
					if (writer != null) 
					{ 
						try { writer.close(); } catch (Throwable ignore) {}
						writer = null; 
					}
	
					connection = null;
					uploadFile = null;
				}
				catch (Throwable e)
				{
					phone.logException(5, "http upload close err " + fileName, e);
				}
			}
			catch (Throwable e)
			{
				if (e != null)
				{
					phone.sendEvent("VREC,-1,4,3," + phone.escape(url) + "," + phone.escape("upload error x " + e.getMessage()) + ",AUTO", 235);
				}
				else
				{
					phone.sendEvent("VREC,-1,4,3," + phone.escape(url) + "," + "upload error x" + ",AUTO", 236);
				}
				
				phone.logError(2, "http upload error4 " + fileName, e);
			}
	
			try
			{
				// Deletion needs default-URL mode and keep mode 2, plus success, retries turned
				// off, or a failed retry when uploadRetry is 1. For example, with uploadRetry 0
				// the file is deleted even after a failure, and with uploadRetry 2 a failed retry
				// keeps it.
				if (useDefaultUrl && keepMode == 2 && (success || (phone.uploadRetry < 1) || (isRetry && phone.uploadRetry < 2)))
				{
					phone.log(5, "EVENT, removing local file " + filePath);
					phone.deleteFile(filePath);
					// Copies of the recording with the other audio extensions are removed along
					// with the uploaded file.
					phone.deleteFile(phone.changeExtension(filePath, "wav"));
					phone.deleteFile(phone.changeExtension(filePath, "mp3"));
					phone.deleteFile(phone.changeExtension(filePath, "ogg"));
					phone.deleteFile(phone.changeExtension(filePath, "gsm"));
					
					phone.lastRecordFile = "";							
				}
				else if (!success && phone.uploadRetry > 0 && !isRetry)
				{
					phone.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
					
					if (!phone.pendingUploads.contains(fileName + "," + filePath + ","))
					{
						phone.pendingUploads += fileName + "," + filePath + ",";
						phone.settings.asynccfgsave = PhoneCore.currentTime();
					}
				}
				else
				{
					phone.log(5, "EVENT, not removing local file i on cfg keep (" + PhoneCore.intToString(keepMode) + " / " + PhoneCore.intToString(phone.keepRecFiles) + ") " + filePath);
				}
			}
			catch (Throwable e)
			{
				phone.logError(2, "http upload error5 " + fileName, e);
			}
		}
		catch (Throwable e)
		{
			// Last resort for anything thrown by the error handling itself; only a fixed tag is
			// logged.
			PhoneCore.logFatal("FATALCATCH: " + "hv564ddsdhhh");
		}
	}
		
	/**
	 * Uses an explicit target URL and never deletes the local file. isRetry is still false here,
	 * so any positive uploadRetry adds a pending entry.
	 */
	public HttpUploadThread(String givenUrl, String filePath, String fileName, PhoneCore phone)
	{
		try
		{
			this.phone = phone;
			
			setName("HTTPUp2");
			
			useDefaultUrl = false;
			url = givenUrl;
			this.filePath = filePath;
			this.fileName = fileName;			
			
			this.phone.uploadStartTime = PhoneCore.currentTime();
			
			if (this.phone.uploadRetry > 0 && !isRetry)
			{
				this.phone.pendingUploads +=  this.fileName + "," + this.filePath + ",";
				this.phone.settings.asynccfgsave = PhoneCore.currentTime();				
			}
		}
		catch (Throwable e)
		{
			this.phone.logError(2, "HTTPUpload ctor2", e);	
		}		
	}
	
	/**
	 * Takes the phone from PhoneCore.getInstance() and sets no URL and no default-URL mode, so url
	 * stays empty.
	 */
	public HttpUploadThread(String filePath, String fileName)
	{
		try
		{
			phone = PhoneCore.getInstance();
			
			setName("HTTPUp2");
			
			useDefaultUrl = false;			
			this.filePath = filePath;
			this.fileName = fileName;			
			
			phone.uploadStartTime = PhoneCore.currentTime();
			
			if (phone.uploadRetry > 0 && !isRetry)
			{
				phone.pendingUploads +=  this.fileName + "," + this.filePath + ",";
				phone.settings.asynccfgsave = PhoneCore.currentTime();				
			}
		}
		catch (Throwable e)
		{
			// The null guard is needed because getInstance itself may be what failed.
			if (phone != null) { phone.logError(2, "HTTPUpload ctor3", e); }	
		}		
	}
	
	/**
	 * Default-URL upload with a keep mode. isretry is stored before the pending check, so an
	 * upload started as a retry does not add a second pending entry.
	 */
	public HttpUploadThread(String filePath, String fileName, PhoneCore phone, int keepingMode, boolean isretry)
	{
		
		try
		{
			this.phone = phone;
			
			setName("HTTPUp");
			
			useDefaultUrl = true;
			this.isRetry = isretry;
	
			this.filePath = filePath; 
			this.fileName = fileName;
			keepMode = keepingMode;		
	
			this.phone.uploadStartTime = PhoneCore.currentTime();
			
			if (this.phone.uploadRetry > 0 && !this.isRetry)
			{
				this.phone.pendingUploads +=  this.fileName + "," + this.filePath + ",";
				this.phone.settings.asynccfgsave = PhoneCore.currentTime();
			}
		}
		catch (Throwable e)
		{
			this.phone.logError(2, "HTTPFileUpload ctor", e);
		}
	}
		
	/**
	 * Default-URL upload that also carries call details, which fill the CALLID, USER, CALLER and
	 * CALLED tokens and the X- headers; it is never marked as a retry.
	 */
	public HttpUploadThread(String filePath, String fileName, PhoneCore phone, int keepingMode, String callId, String user, String caller, String called)
	{
		try
		{
			this.phone = phone;
			
			setName("HTTPU4p");
			
			useDefaultUrl = true;			
	
			this.filePath = filePath; 
			this.fileName = fileName;
			keepMode = keepingMode;
			
			this.callId = callId;
			this.user = user;
			this.caller = caller;
			this.called = called;		
	
			this.phone.uploadStartTime = PhoneCore.currentTime();
			
			if (this.phone.uploadRetry > 0 && !isRetry)
			{
				this.phone.pendingUploads += this.fileName + "," + this.filePath + ",";
				this.phone.settings.asynccfgsave = PhoneCore.currentTime();
			}
		}
		catch (Throwable e)
		{
			this.phone.logError(2, "HTTPFileUpload ctor", e);
		}
	}	
}
