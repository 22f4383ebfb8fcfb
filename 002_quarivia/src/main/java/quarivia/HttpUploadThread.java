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

public class HttpUploadThread extends Thread {

	e3 engine = null;
	String filePath = "";
	String fileName = "";
	int mode = 3;
	boolean useDefaults = false;
	boolean retry = false;
	String urlTemplate="";

	public HttpUploadThread(String fp, String fn, e3 eng, int mod, boolean re) {
		try {
			engine=eng;
			setName("HTTPUp");
			useDefaults = true;
			retry=re;
			filePath = fp;
			fileName = fn;
			mode = mod;
			engine.Km = e3.dk();
			// When m1 > 0 the file is put in the pending list up front, so it survives a crash; a
			// successful upload removes it again.
			if(engine.m1>0 && !retry){
				engine.zm=engine.zm+fileName+","+filePath+",";
				engine.f5.asynccfgsave=e3.dk();
			}
		} catch (Throwable th) {
			engine.if__13(2, "HTTPFileUpload ctor", th);
		}
	}
	
	String callId = "";
	String user = "";
	String caller = "";
	String called = "";
	
	public HttpUploadThread(String fp, String fn, e3 eng, int mod, String cid, String u, String c, String m) {
		try {
			engine=eng;
			setName("HTTPU4p");
			useDefaults = true;
			filePath = fp;
			fileName = fn;
			mode = mod;
			callId = cid;
			user = u;
			caller = c;
			called = m;
			engine.Km = e3.dk();
			if(engine.m1>0 && !retry){
				engine.zm=engine.zm+fileName+","+filePath+",";
				engine.f5.asynccfgsave=e3.dk();
			}
		} catch (Throwable th) {
			engine.if__13(2, "HTTPFileUpload ctor", th);
		}
	}

	public HttpUploadThread(String urlt, String fp, String fn, e3 eng) {
		try {
			engine=eng;
			setName("HTTPUp2");
			useDefaults = false;
			urlTemplate=urlt;
			filePath = fp;
			fileName = fn;
			engine.Km = e3.dk();
			if(engine.m1>0 && !retry){
				engine.zm=engine.zm+fileName+","+filePath+",";
				engine.f5.asynccfgsave=e3.dk();
			}
		} catch (Throwable th) {
			engine.if__13(2, "HTTPUpload ctor2", th);
		}	
	}

	/**
	 * Uses the engine returned by e3.c2(); without a URL template or defaults, up stays empty and
	 * opening the URL fails, which is logged.
	 */
	public HttpUploadThread(String fp, String fn) {
		try {
			engine=e3.c2();
			setName("HTTPUp2");
			useDefaults = false;
			filePath = fp;
			fileName = fn;
			engine.Km = e3.dk();
			if(engine.m1>0 && !retry){
				engine.zm=engine.zm+fileName+","+filePath+",";
				engine.f5.asynccfgsave=e3.dk();
			}
		} catch (Throwable th) {
			if(engine!=null)engine.if__13(2, "HTTPUpload ctor3", th);
		}	
	}
	

	OutputStream stream = null;
	PrintWriter writer = null;
	URLConnection connection = null;
	BufferedInputStream sourceStream = null;

	String charset = "UTF-8";
	String param = "filename";

	public void run() {
		try {
			boolean anySuccessfulUpload = false;
			try {
				engine.cr("HTTPFileUpload");
				int code = 0;
				if (filePath.length() < 1)
					filePath = fileName;
				if (filePath.length() < 1) {
					return;
				}
				
				engine.cY("http9");
				
				// The protocol that last succeeded wins, then the engine setting, then any value
				// left from a prior run, then TLSv1.2 as the default.
				if(preferredTls.length()>0){					
					tlsProtocol=preferredTls;
				}
				else if(engine.hS.length()>0){
					tlsProtocol=engine.hS;
				}
				else if(tlsProtocol.length()<1){
					tlsProtocol="TLSv1.2";
				}
				
				e3.U("https.protocols", tlsProtocol);
				
				int tlserr=0;
				
				// Boundary comes from the current time in hex; it only has to differ from the file
				// bytes in practice.
				String boundary = Long.toHexString(System.currentTimeMillis());
				String lineEnd = "\r\n";
				int step = 2;
				String up="";
				try {
					step = 3;
					up = urlTemplate;
					if(up.length()<1&&useDefaults)up = engine.uY;
					if(up.length()<1&&useDefaults)up = engine.Se;
					if (fileName.length() < 1)
						fileName = engine.ag(filePath);	
					else fileName = engine.ag(fileName);
					if (fileName.length() < 1)
						fileName = engine.aw(filePath);	
					step = 4;
					int pos = up.indexOf("FILENAME");
					if(pos<0)pos = up.indexOf("THEFILE");
					if(pos>=0){
						step = 5;
						// The offset 8 is the length of "FILENAME" and "THEFILE "; with "THEFILE"
						// (7 chars) one more character after the placeholder is also dropped.
						up = up.substring(0, pos) + fileName + up.substring(pos + 8);
					}
					// DATETIME and DATE_TIME must be replaced before DATE and TIME, or those
					// shorter tokens would split the longer ones.
					if(up.indexOf("DATETIME")>=0)up=engine.byte__10(up, "DATETIME", e3.ak());
					if(up.indexOf("DATE_TIME")>=0)up=engine.byte__10(up, "DATE_TIME", e3.ak());
					if(up.indexOf("DATE")>=0)up=engine.byte__10(up, "DATE", e3.cm());
					if(up.indexOf("TIME")>=0)up=engine.byte__10(up, "TIME", e3.u());
					if(up.indexOf("SERVER")>=0)up=engine.byte__10(up, "SERVER", engine.o(engine.Y(5343)));
					// Second DATE pass catches any DATE that the earlier TIME or SERVER values
					// brought in.
					if(up.indexOf("DATE")>=0)up=engine.byte__10(up, "DATE", e3.ak());
					
					if(callId.length() > 0 && up.indexOf("CALLID")>=0)up=engine.byte__10(up, "CALLID", callId);
					if(user.length() > 0 && up.indexOf("USER")>=0)up=engine.byte__10(up, "USER", user);
					if(caller.length() > 0 && up.indexOf("CALLER")>=0)up=engine.byte__10(up, "CALLER", caller);
					if(called.length() > 0 && up.indexOf("CALLED")>=0)up=engine.byte__10(up, "CALLED", called);
					
					
					// The static counter grows on every upload, also those whose file name has no
					// COUNTER token, so numbers may skip.
					e3.X0++;
					if(fileName.indexOf("COUNTER")>=0)fileName=engine.byte__10(fileName, "COUNTER", e3.ae(e3.X0));
					if(fileName.indexOf("DATETIME")>=0)fileName=engine.byte__10(fileName, "DATETIME", e3.ak());
					if(fileName.indexOf("DATE_TIME")>=0)fileName=engine.byte__10(fileName, "DATE_TIME", e3.ak());
					if(fileName.indexOf("DATE")>=0)fileName=engine.byte__10(fileName, "DATE", e3.cm());
					if(fileName.indexOf("TIME")>=0)fileName=engine.byte__10(fileName, "TIME", e3.u());
					if(fileName.indexOf("SERVER")>=0)fileName=engine.byte__10(fileName, "SERVER", engine.o(engine.Y(5343)));
					if(fileName.indexOf("DATE")>=0)fileName=engine.byte__10(fileName, "DATE", e3.ak());
					
					if(callId.length() > 0 && fileName.indexOf("CALLID")>=0)fileName=engine.byte__10(fileName, "CALLID", callId);
					if(user.length() > 0 && fileName.indexOf("USER")>=0)fileName=engine.byte__10(fileName, "USER", user);
					if(caller.length() > 0 && fileName.indexOf("CALLER")>=0)fileName=engine.byte__10(fileName, "CALLER", caller);
					if(called.length() > 0 && fileName.indexOf("CALLED")>=0)fileName=engine.byte__10(fileName, "CALLED", called);
					
					if(up.contains("\\"))up=engine.byte__10(up, "\\", "/");
					if(up.contains("'"))up=engine.byte__10(up, "'", "_");
					if(up.contains("\""))up=engine.byte__10(up, "\"", "_");
					
					engine.if__11(engine.IV, "EVENT, http upload to: " + up+" from file: "+filePath+" (" + fileName + ")");

					step = 6;
					if (up.indexOf("https") == 0
							|| up.indexOf("HTTPS") == 0) {
						engine.cl();
					}

					boolean retrWithOtherPath =false;
					boolean retrWithOtherTls =false;
					
					step = 64310;
					// each retry escalates: other TLS version, then a sanitized path
					trycount:
					for (int i = 0; i <= 4; i++) {
						try {
							step = 64311;
							if (stream != null) {
								try {
									stream.close();
								} catch (Throwable ca) {
								}	
								stream = null;
							}
							if (connection != null) {
								connection = null;
							}
							step = 64000;
							if(i>0){
								if(tlserr==0){
									if(preferredTls.length()<1){
										step = 64001;

										String oldProtocol=tlsProtocol;
										
										
										// Toggles between "TLSv1.2" and the generic "TLS": empty,
										// TLS, TLSv1.1 and TLSv1.0 become TLSv1.2, anything else
										// becomes TLS. Skipped when a protocol already worked
										// earlier (preferredTls set), since that one is kept.
										if(tlsProtocol.length()<1||tlsProtocol.equalsIgnoreCase("TLS")||tlsProtocol.equalsIgnoreCase("TLSv1.1")||tlsProtocol.equalsIgnoreCase("TLSv1.0"))tlsProtocol="TLSv1.2";
										else tlsProtocol="TLS";
										if(e3.U("https.protocols", tlsProtocol)){										
											engine.if__11(5, "EVENT, retry with TLS version: " +tlsProtocol+" (old was: "+oldProtocol+")");
											retrWithOtherTls=true;
										}
										else tlserr++;
									}else tlserr++;
								}
								// tlserr 1 and 2 are passed through without action, so after a TLS
								// switch (or a failed switch) the following attempts step toward
								// the path rewrite at tlserr 3.
								if(tlserr==1)tlserr++;
								if(tlserr==2){
									step = 64002;
									tlserr++;
								}
								if(tlserr==3){
									step = 64004;
									// The path is rewritten only if the URL holds characters that
									// often break a request line, or ends in an audio file name.
									if(up.contains("?")||up.contains("|")||up.contains("{")||up.contains("}")||up.contains("<")||up.contains(">")||up.contains("^")||up.contains("'")||up.contains("\"")||up.contains("\\")||up.contains("[")||up.contains("]")||up.endsWith(".wav")||up.endsWith(".mp3")||up.endsWith(".gsm")||up.endsWith(".ogg")){
										step = 64005;
										if(retrWithOtherPath){
											// Assumes up begins with "http"; the first four
											// characters are replaced with "https".
											up = "https"+up.substring(4);
										}		        															
										if(retrWithOtherTls){
											// Flips the TLS choice back, undoing the switch made
											// on the earlier retry, so the rewritten path is tried
											// with the other protocol too.
											if(tlsProtocol.length()<1||tlsProtocol.equalsIgnoreCase("TLS")||tlsProtocol.equalsIgnoreCase("TLSv1.1")||tlsProtocol.equalsIgnoreCase("TLSv1.0"))tlsProtocol="TLSv1.2";
											else tlsProtocol="TLS";						
											e3.U("https.protocols", tlsProtocol);
										}														
										if(up.contains("?"))up=engine.do__22(up, "?",true);
										
										if(up.contains("\\"))up=engine.a(up,"\\", "/",true);
										if(up.contains("["))up=engine.a(up,"[", "_",true);
										if(up.contains("]"))up=engine.a(up,"]", "_",true);
										if(up.contains("|"))up=engine.a(up,"|", "_",true);
										if(up.contains("{"))up=engine.a(up,"{", "_",true);
										if(up.contains("}"))up=engine.a(up,"}", "_",true);
										if(up.contains("<"))up=engine.a(up,"<", "_",true);
										if(up.contains(">"))up=engine.a(up,">", "_",true);
										if(up.contains("'"))up=engine.a(up,"'", "_",true);
										if(up.contains("\""))up=engine.a(up,"\"", "_",true);
										if(up.contains("^"))up=engine.a(up,"^", "_",true);
										if(up.endsWith(".wav")||up.endsWith(".mp3")||up.endsWith(".gsm")||up.endsWith(".ogg")){
											pos = up.lastIndexOf("/");
											if(pos>9)up=up.substring(0, pos);
										}
										
										engine.if__11(5, "EVENT, retry with changed http path: "+up);
									}
								}
								tlserr++;
								step = 64006;
							}
							step = 65000;
							connection = new URL(up).openConnection();
							step = 65001;
							connection.setDoOutput(true);
							step = 65002;
							connection.setConnectTimeout(10000);
							connection.setAllowUserInteraction(false);
							connection.setReadTimeout(20000);
							connection.setRequestProperty("X-type",
									"fileupload");
							connection.setRequestProperty("X-filename",
									fileName);
							connection.setRequestProperty("X-user", user);
							connection.setRequestProperty("X-caller", caller);
							connection.setRequestProperty("X-called", called);
							connection.setRequestProperty("X-callid", callId);
							connection.setRequestProperty("X-server",
									engine.o(engine.Y(5343)));
							connection.setRequestProperty("Content-Type",
									"multipart/form-data; boundary="
											+ boundary);
							step = 65003;
							stream = connection.getOutputStream();
						} catch (Throwable thf) {
							engine.a(5, "upload error cannot open url oop: "
									+ e3.ae(step) + " at trycount: "
									+ e3.ae(i) + " url: " + up
									+ " short: " + fileName, thf);
							// Retries only while attempts and TLS escalation steps remain, and
							// only when neither e3.p0 nor engine.u9 is set; otherwise the error
							// goes to the outer handler and no data is sent.
							if (i < 4 && tlserr<4) {
								if(!e3.p0&&!engine.u9){
									continue trycount;
								}
							}
							throw thf;
						}	
						// Reached only once getOutputStream succeeded.
						break trycount;
					}
					step = 6003;
					writer = new PrintWriter(new OutputStreamWriter(
							stream, charset), true);
					step = 6004;
					writer.append("--" + boundary).append(lineEnd);
					writer.append(
							"Content-Disposition: form-data; name=\"param\"")
							.append(lineEnd);
					writer.append(
							"Content-Type: text/plain; charset=" + charset)
							.append(lineEnd);
					writer.append(lineEnd).append(param).append(lineEnd)
							.flush();
					step = 6005;
					File binaryFile = new File(filePath);

					step = 6006;
					writer.append("--" + boundary).append(lineEnd);
					writer.append(
							"Content-Disposition: form-data; name=\"file\"; filename=\""
									+ fileName + "\"")
							.append(lineEnd);
					String contentType = "";
					// indexOf > 0 needs at least one character before the extension, so a name
					// like ".wav" falls through to guessing.
					if(fileName.indexOf(".wav")>0){
						contentType = "audio/x-wav";
					}else if(fileName.indexOf(".mp3")>0){
						contentType = "audio/mpeg";
					}else if(fileName.indexOf(".gsm")>0){
						contentType = "audio/x-gsm";
					}else if(fileName.indexOf(".ogg")>0){
						contentType = "audio/ogg";
					}
					
					if(contentType.length()<1)
						try {
							contentType =URLConnection.guessContentTypeFromName(binaryFile.getName());
						} catch (Throwable th) {
						}
					if(contentType==null || contentType.length()<1){
						contentType="application/octet-stream";
					}
					writer.append(
							"Content-Type: "
									+ contentType)
							.append(lineEnd);
					writer.append("Content-Transfer-Encoding: binary").append(
							lineEnd);
					writer.append(lineEnd);
					writer.flush();
					step = 6007;
					
					try {
						// K6 1 or 2 sets fixed-length streaming from the file size: mode 2 always,
						// mode 1 only above 5 MB (5242880). Sizes must fit an int, so 2 GB or more
						// are not preset.
						if (engine.K6 != 0 && engine.K6 < 3) { 
							long len2 = engine.bc(filePath);
					        if (len2 >0 && len2 < 2147483646) {
								if(engine.K6 == 2 || len2>5242880){								
									engine.if__11(5, "EVENT, http set precalculated content length " + e3.case__2(len2));
									((HttpURLConnection) connection)
											.setFixedLengthStreamingMode((int)len2);
								}
							}	
							else engine.if__11(5, "EVENT, http (warn) content length was not preset " + e3.case__2(len2));
						} else if (engine.K6 == 3 || engine.K6 == 4) {
							int chunksize = 1048576;
							long len2 = -2;
							boolean should = true;
							// K6 3 uses 1 MB chunked streaming only for files of at least 5 MB; K6
							// 4 always chunks.
							if(engine.K6 == 3){
								len2 = engine.bc(filePath); 
								if (len2 <5*1024*1024) {
									should= false;
								}
							}
							if (should) {
								engine.if__11(5, "EVENT, http set chuned streaming " + e3.case__2(len2));
								((HttpURLConnection) connection).setChunkedStreamingMode(chunksize);
							} else {
								engine.if__11(5, "EVENT, http (warn) not set chuned streaming " + e3.case__2(len2));
							}
						}
					} catch (Throwable th) {
						engine.a(5, "http apply httpuploadmode", th);
					}
					engine.new__12(filePath, 40000);
					sourceStream = new BufferedInputStream(
							new FileInputStream(binaryFile));
					step = 6008;
					int len = 0;
					int total = 0;
					byte[] bbuf = new byte[2048];
					step = 11;
					while ((len = sourceStream.read(bbuf)) != -1) {
						stream.write(bbuf, 0, len);
						total += len;
					}
					step = 6009;
					try {
						stream.flush();
					} catch (Throwable th) {
						engine.a(5, "http upload flush a", th);
					}
					writer.append(lineEnd).flush();
					writer.append("--" + boundary + "--").append(lineEnd)
							.flush();
					step = 6010;
					try {
						writer.flush();
					} catch (Throwable th) {
						engine.a(5, "http upload flush b", th);
					}
					try {
						stream.flush();
					} catch (Throwable th) {
						engine.a(5, "http upload flush c", th);
					}

					// If no response code can be read the upload counts as accepted (200), so
					// success then rests only on total > 0.
					code = 200;
					try {
						code = ((HttpURLConnection) connection)
								.getResponseCode();
						engine.if__11(5, "EVENT, http response: "+e3.ae(code));
					} catch (Throwable thr) {
						engine.a(4, "http upload cannot obtain response code", thr);
					}
					step = 6011;
					// Codes 400..699 are failures even when bytes were sent; the file stays in the
					// pending list for retry.
					if(code>=(int)400&&code<(int)700){
						engine.byte__9("VREC,-1,4,3," + up+ ",server response code " + e3.ae(code)+",AUTO", 230);
						engine.if__11(engine.IV, "WARNING, http upload server response code is " + e3.ae(code)+" with data uploaded "+e3.ae(total)+" bytes for http upload to: " + up+" from file: "+filePath+" (" + fileName + ")");
					}
					else if(total > 0){
						anySuccessfulUpload=true;
						if(tlsProtocol.length()>0){
							// Remember the working protocol for later uploads; it is static and so
							// shared by all threads.
							preferredTls=tlsProtocol;
						}
						if(engine.m1>0&&engine.zm.length()>0){
							// Each name is removed twice, covering both orders of the
							// "fileName,filePath," pair added in the constructor.
							engine.zm=engine.zm.replace(filePath+",", "");
							engine.zm=engine.zm.replace(fileName+",", "");
							engine.zm=engine.zm.replace(filePath+",", "");
							engine.zm=engine.zm.replace(fileName+",", "");
							engine.f5.asynccfgsave=e3.dk();
						}
						engine.byte__9("VREC,-1,3,3," + up+ ",uploaded " + e3.ae(total)+" bytes,AUTO", 231);
						engine.if__11(engine.IV, "EVENT, http upload finished successfully " + e3.ae(total)+" bytes for http upload to: " + up+" from file: "+filePath+" (" + fileName + ")");
					}
					else {
						engine.byte__9("VREC,-1,4,3,"+up+",no upload data,AUTO", 232);
						engine.if__11(engine.IV, "WARNING, http no data uploaded " + e3.ae(total)+" bytes for http upload to: " + up+" from file: "+filePath+" (" + fileName + ") to " + up);
					}

				} catch (Throwable ex) {					
					if (ex != null) {
						engine.byte__9("VREC,-1,4,3,"+engine.bS(urlTemplate) + "," + engine.bS("upload error7 " + ex.getMessage())+",AUTO", 233);
					} else {
						engine.byte__9("VREC,-1,4,3,"+engine.bS(urlTemplate) + ",upload error6,AUTO", 234);
					}
					engine.if__13(2, "http upload error1 to " + up + " (" + fileName + " " + e3.ae(step) + ")", ex);
				}
				
				try {
					if (sourceStream != null)
						try {
							sourceStream.close();
						} catch (Throwable ea) {
						}	;
					if (stream != null)
						try {
							stream.close();
						} catch (Throwable ea) {
						}	;
					if (writer != null)
						try {
							writer.close();
						} catch (Throwable ea) {
						};
					sourceStream=null;
					stream=null;;
					writer = null;
					connection=null;
				} catch (Throwable th) {
					engine.a(5, "http upload close err " + fileName, th);
				}
				
			} catch (Throwable th) {
				if (th != null) {
					engine.byte__9("VREC,-1,4,3,"+engine.bS(urlTemplate) + "," + engine.bS("upload error x " + th.getMessage())+",AUTO", 235);
				} else {
					engine.byte__9("VREC,-1,4,3,"+engine.bS(urlTemplate) + ",upload error x,AUTO", 236);
				}
				engine.if__13(2, "http upload error4 " + fileName,
						th);
			}
			
			try {
				// Local file and its audio siblings are deleted only in mode 2 with defaults, and
				// only when the upload succeeded, no retry list is kept (m1 < 1), or this is a
				// retry and m1 < 2.
				if (useDefaults
						&& (mode == 2)&&(anySuccessfulUpload||(engine.m1 < 1)||(retry&&engine.m1 < 2))) {
					engine.if__11(5, "EVENT, removing local file " + filePath);
						engine.case__10(filePath);
						String[] fp3={engine.g(filePath,"wav"),engine.g(filePath,"mp3"),engine.g(filePath,"ogg"),engine.g(filePath,"gsm")};
						for(String f3:fp3){
							engine.case__10(f3);
						}			
						engine.yI="";
					return;
				} else if(!anySuccessfulUpload&&engine.m1 > 0&&!retry){
					engine.if__11(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
					String fileNames=fileName+","+filePath+",";
					if(!engine.zm.contains(fileNames)){
						engine.zm=engine.zm+fileName+","+filePath+",";
						engine.f5.asynccfgsave=e3.dk();
					}
					return;
				}
				engine.if__11(5, "EVENT, not removing local file i on cfg keep ("+e3.ae(mode)+" / "+e3.ae(engine.pl)+") " + filePath);
			} catch(Throwable th) {
				engine.if__13(2, "http upload error5 " + fileName,
						th);
			}
		} catch(Throwable th) {
			e3.aK("FATALCATCH: hv564ddsdhhh");
		}
	}
	
    static String preferredTls ="";
    static String tlsProtocol="";
}
