/*
 * Runs the server side of an HTTP tunnelling protocol, turning HTTP connect and request packets
 * into long-lived session drivers keyed by a numeric cookie. A connect packet does one of two
 * things. It may create a control session and park it in myUnauthorizedSessions. Or it may create
 * a long-poll or comet driver, which is put straight into mySessions and handed to the accept
 * handler. A later request packet carrying the cookie goes to its session in mySessions; if the
 * cookie belongs to a parked control session, that session is moved into mySessions, opened and
 * then accepted. Requests with no cookie or an unknown cookie get not-OK headers, and their
 * connection is closed.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fCometDriver;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.http.fHTTP10Driver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fLongPollDriver;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class fServerHTTPDriver extends fServerHTTPBaseDriver {
	
	
	public fServerHTTPDriver(fBaseDriverConfig config, fAcceptHandler acceptHandler) throws IOException {
		super(acceptHandler, (fHTTPConfig)config);
        // The NIO check only chooses which warning is logged; nothing in this constructor changes
        // the protocol version itself.
        if (fNIOManager.available() && config.isAllowNIO()) {
            fLogger.println(fLogger.sWarning, "Protocol: HTTPD: Enabling HTTP1.1 since NIO is enabled");
        }
        else {
            fLogger.println(fLogger.sWarning, "Protocol: HTTPD: Restricting to HTTP1.0 since NIO is not enabled");
        }
		commsInit();
	}
	
	@Override
	protected void handleRequestPacket(fHTTPHeader servInfo, fHTTPDriver currentDriver, InputStream is) throws Exception {
		// A zero cookie is treated as no cookie, so there is no session to route to: the client is
		// sent not-OK headers and the connection is dropped.
		if (servInfo.getLongCookie()!=0) {
            handleClientRequest(servInfo,currentDriver,is);
        }
        else {
            if (fLogger.canLog(fLogger.sWarning)) {
                // The raw cookie bytes are logged when present so a mismatched cookie can be
                // traced; a null cookie is reported as not supplied.
                if (servInfo.getCookie()!=null) {
                    fLogger.log.report(fLogger.sWarning, "Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + currentDriver.getId() + " Supplied Cookie: " + new String(servInfo.getCookie()));
                }
                else {
                    fLogger.log.report(fLogger.sWarning, "Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + currentDriver.getId() + " Supplied Cookie: <Not Supplied>");
                }
            }
			currentDriver.sendNotOKHeaders();
			currentDriver.close();
		}
	}
	
	
	@Override
	public fAcceptHandler getAcceptHandler() {
		return myAcceptHandler;
	}
	
    /**
     * Routes a request packet to the session registered under its cookie. An established session
     * in mySessions receives the body, and OK headers are sent only if pushData accepts it. A
     * session still parked in myUnauthorizedSessions gets its headers first, then the body, and is
     * then opened and handed to the accept handler. An unknown cookie ends with not-OK headers and
     * a closed connection.
     */
    protected void handleClientRequest(fHTTPHeader servInfo, 
            fHTTPDriver currentDriver, InputStream is) throws Exception {
                    
            long cookie = servInfo.getLongCookie();
            // mySessions is keyed by the boxed long cookie, the same key handleConnectPacket uses
            // when it stores long-poll and comet drivers.
            fHTTPInstanceDriver session = (fHTTPInstanceDriver) mySessions.get(cookie);

            if (session != null) {
                    // This method does not lock long-poll sessions, so their pushData calls for
                    // the same cookie are not serialised here, unlike every other session type
                    // below.
                    if (session instanceof fLongPollDriver) {
                            if (session.pushData(is,currentDriver,servInfo)) {
                                    servInfo.setCorsSupport(((fLongPollDriver)session).isCORSSupport());
                                    currentDriver.sendOKHeaders(servInfo,servInfo.isCometCloseRequest());
                            }
                    }
                    else {
	                    // Locking the session keeps two requests for the same cookie from pushing
	                    // data and writing headers to it at the same time.
	                    synchronized (session) {
	                            if (session.pushData(is, currentDriver, servInfo)) {
	                                    // Comet sessions copy their CORS and chunking settings
	                                    // into the header before it is written and honour a close
	                                    // request from the client; any other session type gets
	                                    // headers that never ask to close.
	                                    if (session instanceof fCometDriver){
	                                            servInfo.setCorsSupport(((fCometDriver)session).isCORSSupport());
	    
	                                            servInfo.setCometChunking(((fCometDriver)session).isChunking());
	                                            currentDriver.sendOKHeaders(servInfo,servInfo.isCometCloseRequest());
	                                    }
	                                    else {
	                                            currentDriver.sendOKHeaders(servInfo,false);                                
	                                    }
	                            }
	                    }
                    }

                    if (fLogger.canLog(fLogger.sSuccess)) {
                            fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: "
                            + session.getKey() + ": passing data to upstream driver "
                            + currentDriver.getId() + " Len:"
                            + servInfo.ContentLength() );
                    }
                    // A driver that cannot carry another request and is not marked allocated is
                    // closed once this single request has been handled.
                    if (!currentDriver.supportMultipleRequests() && !currentDriver.isAllocated()) {
                    		currentDriver.close();
                    }
            }
            else {
                    //Check for unathenticated sessions
                    session= (fHTTPInstanceDriver)myUnauthorizedSessions.get(new Long(cookie));
                    // A control session created by handleConnectPacket waits here until its first
                    // request arrives.
                    if (session!=null) {
                    		// The session is added to mySessions before it is opened, so from this
                    		// point further requests with the same cookie take the
                    		// established-session branch above.
                    		mySessions.put(session.getKey(), session);
                            synchronized (session) {
                                    if (session instanceof fCometDriver){
                                            servInfo.setCorsSupport(((fCometDriver)session).isCORSSupport());
                                            servInfo.setCometChunking(((fCometDriver)session).isChunking());                                
                                    }
                                    // On this path the headers are written before pushData, and
                                    // whether the client's close request is honoured depends on
                                    // fBaseCometDriver rather than fCometDriver.
                                    if (session instanceof fBaseCometDriver){
                                            currentDriver.sendOKHeaders(servInfo,servInfo.isCometCloseRequest());                                
                                    }
                                    else {
                                            currentDriver.sendOKHeaders(servInfo,false);                                
                                    }
                                    session.pushData(is, currentDriver, servInfo);
                            }
                            if (!currentDriver.supportMultipleRequests() && !currentDriver.isAllocated()) {
                            		currentDriver.close();
                            }

                            // If opening throws, the session is dropped from both maps and closed
                            // so its cookie no longer routes anywhere. The failure is logged
                            // unless fAuthenticationException.isReason matches reason 2.
                            try {
                            		session.open();
                            } catch (Throwable t) {
                                    if(fAuthenticationException.isReason(t, 2) == false) {
                                            fLogger.log.report(fLogger.sSuccess,"Protocol: HTTPD: Failed to connect session " + 
                                            currentDriver.getId() + " - " + t);
                                    }
                                    //make sure we always remove it from the session list and close
                                    myUnauthorizedSessions.remove(session.getKey());
                                    mySessions.remove(session.getKey());
                                    session.close();
                                    return;
                            }
                                
                            // The session is handed to the accept handler and removed from the
                            // parked set only after a successful open.
                            myAcceptHandler.accept(session, this);
                            myUnauthorizedSessions.remove(session.getKey());
				
                            if(fLogger.canLog(fLogger.sSuccess)) {
                                    fLogger.log.report(fLogger.sSuccess,"Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + currentDriver.getId());
                            }
                            if(fLogger.canLog(fLogger.sInformative)) {
                                    fLogger.println(fLogger.sInformative,"Protocol: HTTPD: Correctly established session " + fStringByteConverter.convert(session.getCookieAsBytes()));
                            }
                    }
                    else {
                    		if (fLogger.canLog(fLogger.sAudit)) {
                                if (servInfo.getCookie()!=null) {
                                    fLogger.log.report(fLogger.sAudit, "Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + currentDriver.getId() + " Supplied Cookie: " + new String(servInfo.getCookie()));
                                }
                                else {
                                    fLogger.log.report(fLogger.sAudit, "Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + currentDriver.getId() + " Supplied Cookie: <Not Supplied>");
                                }
                            }
                            currentDriver.sendNotOKHeaders();
                            currentDriver.close();
                    }
            }
    }
	
	/**
	 * Starts a new session for a connect packet. First, any session already registered under a
	 * non-zero cookie is closed and removed, and a cookie is generated if the client sent none.
	 * The connection type then picks between a parked control session, a long-poll driver and a
	 * comet driver.
	 */
	@Override
	protected void handleConnectPacket(fHTTPHeader servInfo, fHTTPDriver currentDriver) throws Exception {				
		
		if (servInfo.getLongCookie()!=0) {
			if (fLogger.canLog(fLogger.sSuccess)) {
				fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: Initialising multiple HTTP Nirvana protocol for " + currentDriver.getId() );
			}	
			fHTTPInstanceDriver session = (fHTTPInstanceDriver) mySessions.get(servInfo.getLongCookie());

			if (session!=null) {
				session.close();
				mySessions.remove(servInfo.getLongCookie());
			}
		}
		else {
			if (fLogger.canLog(fLogger.sSuccess)) {
				fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: Initialising HTTP Nirvana protocol for " + currentDriver.getId() );
			}
		}
		
	
		// A client subject is taken from the driver only on SSL connections; otherwise it stays
		// null, and handleCookie bases a generated cookie on the driver id instead.
		fSubject context = null;
		if (isSSL) {
			context = currentDriver.getSubject();
		}
		
		handleCookie(servInfo, context,currentDriver,myCookieId);
		
		fHTTPInstanceDriver ir = null;
			
		// Control sessions are moved onto an HTTP 1.0 driver wrapper and only parked in
		// myUnauthorizedSessions; handleClientRequest opens and accepts them later, when a request
		// carrying this cookie arrives.
		if (servInfo.getConnectionType() == fHTTPHeader.sConnectTypeConnect) { //Create a control session
			if (currentDriver instanceof fHTTP11Driver) {
				currentDriver = new fHTTP10Driver((fHTTP11Driver)currentDriver);
			}
            ir = new fHTTPDSession((fBaseHTTPDriver) currentDriver, myLoginCtx, context, servInfo.getLongCookie(), servInfo.ClientHostName(), this, servInfo.getCookie());
            ir.myServer = this;
            myUnauthorizedSessions.put(new Long(servInfo.getLongCookie()),ir);
            currentDriver.sendInitOKHeaders(servInfo);
		}
		else {
			// The long-poll driver takes its idle and active wait times from the HTTP
			// configuration; no init headers are sent on this path.
			if (servInfo.isLongPoll()) {
				ir = new fLongPollDriver(currentDriver,myLoginCtx,context,servInfo,this);
				ir.myServer = this;
				((fLongPollDriver)ir).setIdleWait(((fHTTPConfig)config).getAjaxLPIdleDelay());
				((fLongPollDriver)ir).setCompletionWait(((fHTTPConfig)config).getAjaxLPActiveDelay());
			}
			//Heartbeart style NSPs
			else if (servInfo.getConnectionType() == fHTTPHeader.sConnectTypeConnectJS) {
				// A chunking request from an HTTP 1.0 client is refused: any session under its
				// cookie is dropped from mySessions and the connection is closed.
				if (servInfo.isCometChunking() && servInfo.getVersion()==fHTTPHeader.sHTTPVersion10) {
					// check that they are HTTP1.1 
					currentDriver.sendNotOKHeaders();
					if (fLogger.canLog(fLogger.sSuccess)) {
						fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: Closed HTTP client handshake as request Chunked but HTTP version is 1.0 which is not possible driver ID: " + currentDriver.getId() );
					}
					mySessions.remove(servInfo.getLongCookie());
					currentDriver.close();
					return;
				}

				// Chunked comet keeps the current driver, while unchunked comet is moved to an
				// HTTP 1.0 wrapper before the init headers go out; the comet driver is built on
				// whichever driver remains.
				if (servInfo.isCometChunking()) {
					currentDriver.sendInitOKHeaders(servInfo);
				}
				else {
					// if HTTP10 then send standard headers
					if (currentDriver instanceof fHTTP11Driver) {
						currentDriver = new fHTTP10Driver((fHTTP11Driver)currentDriver);
					}
					currentDriver.sendInitOKHeaders(servInfo);
				}
				ir = new fCometDriver(currentDriver,myLoginCtx,context,servInfo,this);
				ir.myServer = this;
			}
			
			// ir is still null when the packet was neither long-poll nor a JavaScript connect, and
			// then no session is stored. Otherwise any driver still registered under the cookie is
			// closed and replaced, the new driver is accepted, and it is pushed the connection's
			// input stream.
			if (ir!=null) {
				fDriver current = (fDriver)mySessions.get(servInfo.getLongCookie());
				if (current!=null) {
					current.close();
					mySessions.remove(servInfo.getLongCookie());
				}
				mySessions.put(servInfo.getLongCookie(),ir);
				myAcceptHandler.accept(ir, this);
				ir.pushData(((fDriver) currentDriver).getInputStream(),currentDriver,servInfo);
			}
			
			if (fLogger.canLog(fLogger.sSuccess)) {
				fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + currentDriver.getId() );
			}			
			
		}
		
		// This is logged for every connect packet that reaches the end, including parked control
		// sessions that still wait for their first request.
		if (fLogger.canLog(fLogger.sSuccess)) {
			fLogger.log.report( fLogger.sSuccess, "Protocol: HTTPD: Waiting for client to finish initial handshake " + currentDriver.getId() );
		}
	}
	
	/*
	 * Creates a cookie if it was not suppled by the client.
	 */
	private static void handleCookie(fHTTPHeader servInfo, fSubject context, fHTTPDriver currentDriver, String cookieId) {
		// An end index of -1 shows the header carried no cookie. The generated id combines
		// myCookieId with the SSL subject's host and user when a subject is known, and otherwise
		// with the driver id twice. It is stored on the header that the rest of
		// handleConnectPacket reads.
		if (servInfo.getsCookieEndIdx()==-1) {
			if (context!=null) {
				servInfo.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookieId,context.getHost(),context.getUser())));
			}
			else {
				servInfo.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookieId,currentDriver.getId(),currentDriver.getId())));
			}
		}
	}
}
