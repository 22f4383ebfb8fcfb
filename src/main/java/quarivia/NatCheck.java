/*
 * Runs a one-shot NAT check on its own thread. It binds a UDP socket to an even port chosen from
 * the owner's settings, optionally waits for the Mediaench helper, then sends a fixed request to
 * STUN or NAT servers and reads replies carrying a public address and port. From those replies it
 * sets the owner's stunPublicIp/Port, publicIp/Port, natMatch and natLocalPort. Progress shows
 * through the owner's natCheckState (1 checking, 2 checked, 3 bind failed), bindingPort and
 * natCheckFailed. terminate() may be called from another thread; it sets the stop flag and closes
 * the socket, so a blocked receive throws and the loops exit.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NatCheck extends Thread {

	InetAddress serverAddress = null;
	PhoneCore owner = null;
	/**
	 * Set by terminate() from another thread and polled between binds, sends and receives;
	 * volatile so the checking thread sees the change.
	 */
	volatile boolean stopped = false;
	/**
	 * Bound by checkNat() and shared with terminate(), which may close and clear it; checkNat()
	 * also closes and clears it when it ends.
	 */
	DatagramSocket socket = null;
	/**
	 * When true, the wait for Mediaench to load is skipped.
	 */
	boolean mediaenchDisabled = false;

  /**
   * Only stores the owner; the check itself starts when the thread is started and run() executes.
   */
  public NatCheck(PhoneCore _owner) {
  
  	setName("Natcheck");
  	owner=_owner;

  }

  /**
   * Stamps natCheckStart with the start time, runs checkNat(), then sets natCheckStart to 1 and
   * clears the owner's natCheckThread reference; every Throwable is swallowed, so the thread ends
   * quietly.
   */
  @Override
  public void run() {
		try {
			owner.registerThread("natcheck");
	  	if (owner!=null) owner.natCheckStart=PhoneCore.currentTime();
			checkNat();
	  	if (owner!=null) owner.natCheckStart=1;
	  	if (owner!=null) owner.natCheckThread=null;
		} catch (Throwable _ex) {}
  }

  
  /**
   * Callable from any thread: the flag ends the loops at their next check, and closing the socket
   * makes a pending receive throw, which checkNat() ignores. Exceptions are swallowed, so callers
   * need no handling.
   */
  public void terminate() {
  	try {
  	
	  	stopped=true;
	  	if (socket!=null) {
	
	  		logEvent(5,("EVENT,udp nat terminated"));
			try { socket.close(); } catch (Throwable _ex) {}
	  		socket=null;
	
	  	}
  	} catch (Throwable _ex) {}
  }
  
  /**
   * Levels 0 and 1 always pass; higher levels are dropped when they exceed the owner's logLevel.
   * The tag is appended before the text goes to owner.log.
   */
  void logEvent(int minlevel, String event) {
		if (owner==null) return;
		if (minlevel>1 && minlevel>owner.logLevel) return;
		
		event += " [stun natcheck]";
		
		owner.log(minlevel,event);
  }
	
	
  public void checkNat() {

	  // Stays 1 unless the request loop is reached; it is reset to 0 before sending and set back
	  // to 1 on the first non-empty reply, so the failure marking at the end applies only when the
	  // loop ran without any reply.
	  int answered = 1;

	  try {  //for the port

		int altbindport, bindport;
		long requestStart;
		String requestText = "GG2";
		String s = "";
		boolean bound = false;
		socket=null;
		// Appears only in error log text, so a logged number such as 1406 points to the send to
		// the second server.
		int progressStep=0;

		try {

			progressStep=1;

			owner.natCheckState=1; // checking

			int portChoice=0;

			// Port choice order: random port, configured local port, preferred port, last bound
			// port above 1024, then the same with lower limits, then the NAT local or public port,
			// else a random port. portChoice records the branch for the logs.
			if (owner.useRandomPort) {
				bindport = owner.randomPort(10000, 20000);
				portChoice=1;
			} else if (owner.localPort>70 && owner.localPort!=16100) {
				bindport = owner.localPort;
				portChoice=2;
			} else if (owner.preferredPort>70) {
				bindport = owner.preferredPort;
				portChoice=3;
			} else if (owner.boundPort>1024) {
				bindport=owner.boundPort;
				portChoice=4;
			} else if (owner.localPort>0 && owner.localPort!=16100) {
				bindport = owner.localPort;
				portChoice=5;
			} else if (owner.preferredPort>0) {
				bindport = owner.preferredPort;
				portChoice=6;
			} else if (owner.natLocalPort>0) {
				bindport = owner.natLocalPort;
				portChoice=7;
			} else if (owner.publicPort > 0) {
				bindport = owner.publicPort;
				portChoice=8;
			} else {
				// The wide range picks from 10000 to 63000 instead of 10000 to 20000.
				if(owner.wideRange || PhoneCore.wideRangeDefault) {
					bindport = owner.randomPort(10000, 63000);
					portChoice=9;
				} else {
					portChoice=10;
					bindport = owner.randomPort(10000, 20000);
				}

				if (bindport % 2 != 0) bindport++; // to get even numbers
			}

			progressStep=2;
			// Every chosen port ends up even, e.g. 16101 becomes 16102; the bind loop then steps
			// by two, so each attempt stays even.
			if (bindport % 2 != 0) bindport++; // to get even numbers

			altbindport = bindport;

			bound=false;
			boolean tried=false;
			owner.bindingPort=-12;
			// Tries up to 15 even ports from the chosen one (c, c+2 ... c+28); the first that
			// binds wins. Example: starting at 16102 with 16102 and 16104 busy, 16106 is used. A
			// failed bind marks tried, so a later success is logged as a retry success.
			for (int c=altbindport;c<altbindport+30;c+=2) {

				try {

					owner.bindingPort=c;

					socket = new DatagramSocket(c);

					if (c==altbindport) socket.setReuseAddress(true);
					if (owner.debugLevel >=3) logEvent(3,("EVENT,udp nat bind to port "+ PhoneCore.intToStr(c)+" (byf: "+PhoneCore.intToStr(portChoice)+")"));
					altbindport=c; bindport=c; bound=true;
					break;

				} catch (Throwable _ex) {

					if (owner.debugLevel >=3) { owner.logError(3,"udp nat bind ("+PhoneCore.intToStr(c)+"/"+PhoneCore.intToStr(portChoice)+")",_ex); }
					tried=true;

				}
				// Checked after each attempt, so terminate() can cut the search short and leave
				// bound false.
				if (stopped) break;
			}
			if (tried && bound && owner.debugLevel >=3) logEvent(3,("EVENT,udp nat bind succ to port "+ PhoneCore.intToStr(altbindport)+" (byf: "+PhoneCore.intToStr(portChoice)+")"));

			// The return skips the final failure marking, so a bind failure leaves natCheckState 3
			// but does not set natCheckFailed.
			if (!bound) {
				socket = null;
				owner.natCheckState=3;//fail
				owner.bindingPort=-12;
				return;
			}

			// Stored as boundPort too, so the next check can reuse it through the boundPort>1024
			// branch unless an earlier branch applies.
			if (altbindport > 0)  { // use real bind port for public address
				owner.lastBoundPort=altbindport;
				owner.boundPort=altbindport;
			}

			progressStep=3;

			try {

				progressStep=4;
				// Runs only when media encryption is enabled globally and allowed by the owner; a
				// Mediaench instance is created on first use and kept on the owner.
				if (PhoneCore.enableMediaEnc>0 && owner.isMediaenchAllowed()) {

					progressStep=5;

					long mstart=PhoneCore.currentTime();

					if (owner.mediaench==null) owner.mediaench=new Mediaench(owner,0, true);

					// The persisted fail counter gates the wait: at 17 or more the owner's
					// mediaenchWaitMs is set to 0, and at 4 or more this run does not wait.
					// Success resets it to 0; a failure raises it by one only while it is below 7.
					int mediaenchFails=owner.getStatInt("stat_mediaenchfailcount",0);
					if (mediaenchFails>=17) owner.mediaenchWaitMs=0; // too many fails
					boolean firstWait=true;

					if (owner.mediaenchWaitMs>0 && !mediaenchDisabled && mediaenchFails<4) { // only if not failed too often
						progressStep=6;
						// Polls every 100 ms until status reaches 2 or the wait time passes, e.g.
						// a 3000 ms wait gives at most 30 polls; a false from sleepMs also ends
						// the wait.
						for (int m=0;m<owner.mediaenchWaitMs/100;m++) { // wait for load
							if (PhoneCore.currentTime()-mstart>owner.mediaenchWaitMs) break;
							if (owner.mediaench.status<2) {
								if (firstWait) {
									firstWait=false;
									if (owner.debugLevel >=4) logEvent(4,("EVENT,waiting for mediaench to load and init"));
								}
								if (PhoneCore.sleepMs(100)==false) break;
							} else {
								break;
							}
						}
					}

					progressStep=7;

					// Status 5 or above counts as success.
					if (owner.mediaench.status>=5) {
						if (owner.debugLevel >=4) logEvent(4,("EVENT,mediaench upnp ok "+PhoneCore.intToStr(owner.mediaench.status) + " "+PhoneCore.intToStr(Mediaench.statusCode)));
						if (mediaenchFails>0) owner.setStatInt("stat_mediaenchfailcount",0);
					} else {
						if (owner.debugLevel >=4) logEvent(4,("EVENT,mediaench upnp fail "+PhoneCore.intToStr(owner.mediaench.status) + " "+PhoneCore.intToStr(Mediaench.statusCode)));
						if (mediaenchFails<7)
							owner.setStatInt("stat_mediaenchfailcount",mediaenchFails+1);
					}
				}

			} catch (Throwable _ex) {
				// Errors in this block are logged with progressStep and do not stop the NAT check; the
				// request loop still runs.
				owner.logError(2,"upnp nat inin ("+PhoneCore.intToStr(progressStep)+")",_ex);
			}

			progressStep=8;

			// The request bytes are reused for every send; replies go into a 1600-byte buffer, and
			// each receive waits at most 1.2 s.
			byte requestData[] = PhoneCore.strToBytes(requestText);  //calc once only
			String natServerIp="";
			String secondServerIp="";
			byte replyBuffer[] = new byte[1600];
			requestStart = PhoneCore.currentTime();
			int stunAnswerCount = 0; // how many stun answers
			socket.setSoTimeout(1200); //mSec
			answered=0;
			String lastServer = "";
			String lastMapping = "";

			// Without a configured NAT server, the name is derived from the server domain, and a
			// fixed fallback address is used when it does not resolve to a valid IP.
			if (owner.natServer.length()<1) {
				owner.natServer=owner.resolveHost("mnt."+owner.serverDomain);
				if (!owner.isValidIp(owner.natServer)) owner.natServer="203.0.113.180";
			}

			progressStep=9;

			// Each round sends requests and then waits for one reply. Rounds end early on stop, on
			// the 10 s overall limit, or when a reply decides the NAT result.
			for (int retry=0;retry<5;retry++) {  // ask the servers and wait for answers

				progressStep=10;
				if (stopped) break;

				// A host:port value is split once and the port stored in the static field, so
				// later rounds and later checks reuse the stripped host.
				if (PhoneCore.stunServer1.length()>1) {

					progressStep=11;

					if (owner.hasPort(PhoneCore.stunServer1)) {
						PhoneCore.stunPort1=owner.parsePort(PhoneCore.stunServer1,PhoneCore.stunPort1);
						PhoneCore.stunServer1=owner.stripPort(PhoneCore.stunServer1);
					}
					socket.send(new DatagramPacket(requestData, requestData.length, InetAddress.getByName(PhoneCore.stunServer1),PhoneCore.stunPort1));
					progressStep=12;
					if (PhoneCore.stunServer2.length()>1) {
						if (owner.hasPort(PhoneCore.stunServer2)) {
							PhoneCore.stunPort2=owner.parsePort(PhoneCore.stunServer2,PhoneCore.stunPort2);
							PhoneCore.stunServer2=owner.stripPort(PhoneCore.stunServer2);
						}
						socket.send(new DatagramPacket(requestData, requestData.length, InetAddress.getByName(PhoneCore.stunServer2),PhoneCore.stunPort2));
						progressStep=13;
					}

				} else {

					progressStep=14;

					// Uses the owner's NAT server and a second fixed server, each with a fixed
					// fallback address; sent records whether any request went out this round, and
					// a round that sent nothing ends the loop.
					boolean sent = false;
					natServerIp=owner.resolveHost(owner.natServer);
					if (stopped) break;
					progressStep=1401;
					if (!owner.isValidIp(natServerIp)) natServerIp="203.0.113.180";

					progressStep=1402;
					if (!lastServer.equals(owner.natServer)) {
						progressStep=1408;
						sent=true;
						InetAddress srvaddr = InetAddress.getByName(natServerIp);
						progressStep=1409;
						if (srvaddr==null) progressStep=1423;
						socket.send(new DatagramPacket(requestData,requestData.length,srvaddr,PhoneCore.stunPort1));
					}
					progressStep=1403;
					secondServerIp=owner.resolveHost("voipserver.example");
					if (stopped) break;
					progressStep=1404;
					if (!owner.isValidIp(secondServerIp)) secondServerIp="203.0.113.179";
					progressStep=1405;
					// The second server is skipped once lastServer equals its fallback address;
					// from the third round on, the request then goes to the NAT server address on
					// the second STUN port, unless that address answered last.
					if (!lastServer.equals("203.0.113.179")) {
						sent=true;
						progressStep=1406;
						InetAddress srvaddr = InetAddress.getByName(secondServerIp);
						progressStep=1410;
						if (srvaddr==null) progressStep=1421;
						socket.send(new DatagramPacket(requestData,requestData.length,srvaddr,PhoneCore.stunPort2));
					} else if (retry>1 && !lastServer.equals("203.0.113.180")) {
						sent=true;
						progressStep=1407;
						InetAddress srvaddr = InetAddress.getByName(natServerIp);
						progressStep=1411;
						if (srvaddr==null) progressStep=1422;
						socket.send(new DatagramPacket(requestData,requestData.length,srvaddr,PhoneCore.stunPort2));
					}
					progressStep=15;
					if (!sent) break;
				}

				if (stopped) break;

				progressStep=16;
				DatagramPacket replyPacket = null;
				try {
					replyPacket = new DatagramPacket(replyBuffer,replyBuffer.length);
					socket.receive(replyPacket);
				} catch (Throwable _ex) {} // throws on timeout and when the socket was closed

				// requestStart is set once, so the 10 s limit covers all rounds together.
				if (stopped || owner.stopping || (PhoneCore.currentTime() - requestStart) > 10000) break; // overall time limit
				// replyPacket is created before receive, so after a timeout it is still non-null
				// and keeps the full 1600-byte length; the length checks below then skip it.
				if (replyPacket != null) {
					progressStep=17;
					if (replyPacket.getLength()>0 && replyPacket.getLength()<replyBuffer.length) { owner.lastPacketTime=PhoneCore.currentTime(); owner.packetTimeoutCount=0; }

					if (replyPacket.getLength()<=1550) {

						// An empty datagram after 5 s ends the loop; otherwise a 1 ms pause
						// follows.
						if (replyPacket.getLength()<1) {
							if ((PhoneCore.currentTime() - requestStart) > 5000) break;
							PhoneCore.sleepMs(1); // suppress busyloop
						} else {

							progressStep=18;
							// Any non-empty reply counts as answered, whether or not it parses.
							answered=1;
							String replyAddr = owner.addressToString(replyPacket.getAddress());
							int replyPort = replyPacket.getPort();
							s = PhoneCore.bytesToStr(replyPacket.getData(), 0, replyPacket.getLength());

							progressStep=19;

							// The reply text is read as "... is ADDR:PORT;k1= X;k2=...". A reply
							// with " is " but no ':' and then ';' after it is not read.
							int u = s.indexOf(" is ");
							if (u > 0 && s.indexOf(':', u) > 0 && s.indexOf(';', u) > s.indexOf(':', u)) {

								progressStep=20;
								String mappingText = s.substring(u + 4);
								String pubaddr = mappingText.substring(0, mappingText.indexOf(':'));
								String pubPortText = mappingText.substring(mappingText.indexOf(':') + 1, mappingText.indexOf(';'));

								// check the timecode
								progressStep=21;
								// The field between ";k1= " and ";k2=" is decoded and read as
								// year-month; it is kept only for years 2021 to 2069 and months 0
								// to 13, and is then valid until now plus 1000 times
								// randomBetween(5,186). The parse defaults 0 and 99 fall outside
								// those ranges, and any exception leaves the timecode unchanged.
								u = mappingText.indexOf(";k1= ");
								if (u>0) {
									try {
										String element = mappingText.substring(u+5,mappingText.indexOf(";k2="));
										element = owner.decodeField(element);
										int codeYear=PhoneCore.strToInt(element.substring(0,element.indexOf('-')),0);
										int codeMonth=PhoneCore.strToInt(element.substring(element.indexOf('-')+1),99);
										if (codeYear>2020 && codeYear<2070 && codeMonth>=0 && codeMonth<=13) {
											owner.timecodeYear=codeYear; owner.timecodeMonth=codeMonth;
											owner.timecodeValidUntil=PhoneCore.currentTime()+1000*owner.randomBetween(5,186);
										}
									} catch (Throwable _ex) {}
								}

								progressStep=22;
								pubaddr=owner.normalizeAddress(pubaddr,10,false);
								int pubport = PhoneCore.strToInt(pubPortText, 0);
								progressStep=23;
								// Other replies are ignored and the next round runs.
								if (pubport > 0 && pubaddr.length() > 3 && owner.isValidIp(pubaddr) && !owner.isLocalAddress(pubaddr) && !owner.isBlockedAddress(pubaddr)) {

									progressStep=24;

									++stunAnswerCount; // count the stun answers
									owner.stunPublicIp = pubaddr;
									owner.stunPublicPort = pubport;
									owner.addKnownAddress(pubaddr);

									if (owner.debugLevel>=6) logEvent(6,("EVENT,stun answer received for local: "+ owner.formatAddress(owner.getLocalIp(),bindport)+" as extern: "+owner.formatAddress(pubaddr,pubport)+" from server: "+owner.formatAddress(replyAddr,replyPort)));
									else if (owner.debugLevel>=5) logEvent(5,("EVENT,stun answer received for local: "+ owner.formatAddress(owner.getLocalIp(),bindport)+" as extern: "+owner.formatAddress(pubaddr,pubport)+" from server port: "+PhoneCore.intToStr(replyPort)));

									progressStep=25;
									// With natDetectMode 0 or below, or modes 1 and 3 when the
									// public port differs from the bound one, this reply decides:
									// a changed port sets natMatch 0 and clears natFlag from 1; an
									// unchanged port just ends detection.
									if (PhoneCore.natDetectMode <= 0 || (PhoneCore.natDetectMode!=2 && PhoneCore.natDetectMode<4 && pubport!=altbindport)) {
										if (pubport!=altbindport) {  // not same as from bind
											if (owner.debugLevel>=3) logEvent(3,("EVENT,udp nat not simmetric. local: "+ owner.formatAddress(owner.getLocalIp(),bindport)+" public: "+owner.formatAddress(pubaddr,pubport)+" oldchanged: "+owner.formatAddress(owner.publicIp,owner.publicPort)) );
											owner.natMatch=0;
											if (PhoneCore.natFlag==1) {
												PhoneCore.natFlag=0;
											}
											break;
										}
										if (owner.debugLevel>=3) logEvent(3,("EVENT,udp nat skip stun detect"));
										break;
									}

									// The mapping is tested in order: equal to the stored public
									// address, confirmed by a second server (or mode 3 and above),
									// adopted by mode 4 and above, or changed since the last
									// reply.
									progressStep=26;

									// natMatch 2 needs two different servers (lastServer versus replyAddr)
									// that reported the same address:port (lastMapping).
									if (pubport==this.owner.publicPort && pubaddr.equalsIgnoreCase(this.owner.publicIp)) {
										// already changed to this address
										if (pubport==altbindport && lastServer.length()>0 && !lastServer.equals(replyAddr) && lastMapping.equals(this.owner.formatAddress(pubaddr,pubport))) owner.natMatch=2;
										else if (PhoneCore.natDetectMode==2 && lastServer.length()>0 && !lastServer.equals(replyAddr) && lastMapping.equals(this.owner.formatAddress(pubaddr,pubport))) owner.natMatch=2;
										else if (PhoneCore.natDetectMode==3 && pubport==altbindport) owner.natMatch=2;
										else if (PhoneCore.natDetectMode>=4) owner.natMatch=1;
										// This branch does not break, so the loop keeps asking
										// servers.
										if (owner.debugLevel>=3) logEvent(3,("EVENT,stun addr is same as already changed addr: "+owner.formatAddress(owner.publicIp,owner.publicPort)+" match: "+PhoneCore.intToStr(owner.natMatch)));
									} else if (PhoneCore.natDetectMode>=3 || ( lastServer.length()>0 && !lastServer.equals(replyAddr) && lastMapping.equals(this.owner.formatAddress(pubaddr,pubport)))) {

										progressStep=27;
										// publicIp is filled only when shorter than 3 characters;
										// publicPort only when below 3 and the mode is 2 or 4 and
										// above, or the bound port equals the configured
										// localPort.
										if (this.owner.publicIp.length()<3) {
											owner.publicIpAlt=pubaddr;
											owner.publicIp = pubaddr;
										}
										if (this.owner.publicPort < 3 && (PhoneCore.natDetectMode==2 || PhoneCore.natDetectMode>=4 || altbindport==this.owner.localPort)) {
											owner.publicPortAlt=pubport;
											this.owner.publicPort = pubport;
										}
										// natMatch 1 means the public address matches; it becomes
										// 2 when a second server confirmed the same mapping and
										// the port equals the bound port or the stored public
										// port.
										if (pubaddr.equalsIgnoreCase(this.owner.publicIp)) {
											owner.natMatch=1;
											if (pubport==altbindport || this.owner.publicPort==pubport) { // changed port same as already
												if (lastServer.length()>0 && !lastServer.equals(replyAddr) && lastMapping.equals(this.owner.formatAddress(pubaddr,pubport))) owner.natMatch=2;
											}
										}
										// Unless random ports are used, the bound port is kept so
										// a later port choice can fall back to natLocalPort.
										if (!owner.useRandomPort) owner.natLocalPort = altbindport;

										progressStep=28;
										owner.addKnownAddress(pubaddr);
										owner.addKnownAddress(owner.formatAddress(pubaddr,pubport));

										if (owner.debugLevel>=3) logEvent(3,("EVENT,udp nat detected public: "+owner.formatAddress(pubaddr,pubport)+" match: "+PhoneCore.intToStr(owner.natMatch)+" private: "+ owner.formatAddress(owner.getLocalIp(),bindport)+" public: "+owner.formatAddress(owner.publicIp,owner.publicPort)));
										// A confirmed mapping ends the request loop.
										break;

									} else if (PhoneCore.natDetectMode>=4) {
										// Mode 4 and above adopts the first acceptable address
										// without a second server, and mode 5 and above also the
										// port; the loop continues.
										progressStep=29;
										if (owner.publicIp.length()<4) {
											owner.publicIpAlt=pubaddr;
											owner.publicIp = pubaddr;
											owner.addKnownAddress(pubaddr);
										}
										if (PhoneCore.natDetectMode>=5 && owner.publicPort < 4) {
											owner.publicPortAlt = pubport;
											owner.publicPort = pubport;
										}
										if (pubaddr.equalsIgnoreCase(this.owner.publicIp)) {
											owner.natMatch=1;
										}
									} else if (lastMapping.length() > 0 && !lastMapping.equals(this.owner.formatAddress(pubaddr, pubport))) {
										// A mapping that differs from the previous server's marks
										// the NAT unstable: natMatch 0, natFlag cleared from 1,
										// loop ends.
										progressStep=30;
										if (owner.debugLevel>=3) logEvent(3,("EVENT,udp nat not stable. local: "+ owner.formatAddress(owner.getLocalIp(),bindport)+" public: "+owner.formatAddress(pubaddr,pubport)+" oldchanged: "+owner.formatAddress(owner.publicIp,owner.publicPort)) );
										owner.natMatch=0;
										if (PhoneCore.natFlag==1) {
											PhoneCore.natFlag=0;
										}
										break;
									}

									progressStep=31;
									// Rounds that did not break record this server and mapping, so
									// the next reply is compared against them.
									lastServer = replyAddr;
									lastMapping = this.owner.formatAddress(pubaddr, pubport);
									if (owner.debugLevel>=3) logEvent(3,("EVENT,udp nat from first server "+lastMapping));
								}
							}
						}
					}
				}
			}

			// Reached however the loop ended, including with no reply at all; state 2 only means
			// the check ran.
			owner.natCheckState=2; // checked
			owner.bindingPort=-12;

		} catch(Throwable _ex) { if (owner!=null)  owner.logError(2,"udp nat in ("+PhoneCore.intToStr(progressStep)+") ",_ex); if (!stopped && owner!=null && _ex!=null && _ex.getMessage()!=null && _ex.getMessage().indexOf("cess deni")>0) owner.accessDenied=true; }

		// Closes the socket after normal completion and after a caught error; terminate() may
		// already have cleared it.
		if (socket!=null) {
			socket.close();
			socket=null;
		}

	  } catch (Throwable _ex) { if (owner!=null) owner.logError(2,"udp nat ex ",_ex); } // port

	// natCheckFailed is set only when the request loop started and no non-empty reply came; errors
	// before the loop leave answered at 1.
	if (answered==0 && owner!=null) try { // failed
		owner.natCheckFailed=true;
		owner.bindingPort=-12;
	} catch (Throwable _ex) {}
	
  }

}
