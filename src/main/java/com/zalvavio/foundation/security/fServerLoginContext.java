package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

/**
 * The fServerLoginContext is the base class for constructing any login contexts
 * for the server, it implements the APIs that need to be provided and helps
 * streamline login
 * 
 * 
 * 
 */
public abstract class fServerLoginContext extends fLoginContext {
	private static final byte[] sPolicyRequest = "<policy-file-request/>".getBytes();
	
	/**
	 * Represents the configured policy server for this context
	 */	 	
	protected static fPolicyServerHandler myPolicyHandler = null;
	
	/**
	 * Sets the policy server handler. It not set then no handling of policy req will be done.
	 * @param oHandler
	 */
	public static void setPolicyServer(fPolicyServerHandler oHandler) {
	    myPolicyHandler = oHandler;
		 
	}
	
	/**
	 * The connection interceptors
	 */
	protected static final Vector<fConnectionInterception> myInterceptors = new Vector<fConnectionInterception>();

	private static int myInterceptorDetectionSize = 0; 
	
	/**
	 * Adds an handler for a particular protocol
	 * 
	 * @param oInterceptor the interceptor to use
	 */
	public static void setInterceptor(fConnectionInterception oInterceptor) {
		fLogger.println(fLogger.sLog,"Adding " + oInterceptor.getName() + " to interception list" );
		boolean bInserted = false;
		
		if (myInterceptorDetectionSize < oInterceptor.getStreamOffset() + oInterceptor.getUniqueHeader().length) {
			myInterceptorDetectionSize = oInterceptor.getStreamOffset() + oInterceptor.getUniqueHeader().length;
		}
		
		for (int i=0;i<myInterceptors.size();i++) {
			if (myInterceptors.elementAt(i).getStreamOffset() < oInterceptor.getStreamOffset() ) {
				myInterceptors.add(i,oInterceptor);
				bInserted = true;
				break;
			}
		}
		if (bInserted == false) {
			myInterceptors.add(oInterceptor);
		}
		
	}
	/**
	 * If a login context has been defined it will be returned
	 * 
	 * @param strContext the name of the login context
	 * 
	 * @return the general fServerLoginContext
	 */
	public static fServerLoginContext getInstance(String strContext) {
		return fServerLoginContextFactory.getInstance().getContext(strContext);			
	}

	/** 
	 * Creates an instance of a fServerLoginContext
	 */
	public fServerLoginContext() {
	}
	
	/**
	 * Creates an instance of a fServerLoginContext
	 * 
	 * @param oSubject the server login identity
	 */
	public fServerLoginContext(fSubject oSubject) {
		super(oSubject);
	}
	
	/** Represents the remote connetion validator */
	protected fConnectionValidator myValidator;
	
	/**
	 * Whether web policy file requests are handled
	 */
	protected boolean enablePolicyServer;
	
	/**
	 * Sets the config for this fDefaultLoginContext
	 * 
	 * @param config the driver configuration
	 */
	public void setConfig(final fDriverConfig config) {
		if(config instanceof fSocketConfig) {
			enablePolicyServer =  ((fSocketConfig)config).isEnablePolicyServer();
		} else {
			enablePolicyServer = false;
		}
	}	
		
	/**
	 * Sets the validator to be used by this context
	 * when establishing a session
	 * 
	 * @param oValidator the remote connection validator
	 */
	public void setConnectionValidator(fConnectionValidator oValidator) {
		myValidator = oValidator;			
	}	
	
	/**
	 * Fetches the configured connection validator
	 * 
	 * @return the validator
	 */
	public fConnectionValidator getConnectionValidator() {
		return myValidator;
	}
	
	/**
	 * Fetches the address of the remote client
	 * 
	 * @param oDriver the driver to derive the address from
	 * @return the ip address of the connecting client
	 * 
	 * @throws fException on any connection error
	 */
	protected String getRemoteAddress(fDriver oDriver) throws fException {
		String sIP = "unknown";
		if (oDriver.getType().equalsIgnoreCase("nhp") == true) {
			sIP = ((fHTTPDSession)oDriver).getClientHost(); 
			if ( (sIP == null) || (sIP.equalsIgnoreCase("unknown") == true )) {				
				String sRemoteServerId = oDriver.getId();
				int iIndex = sRemoteServerId.lastIndexOf(":");
				if (iIndex != -1) {
					sIP = sRemoteServerId.substring(0, iIndex);
				} else {
					throw new fException("Authentication failed on remote address, connection ID was: " + sRemoteServerId);
				}
			}
		} else if (oDriver.getType().equalsIgnoreCase("shm") == true) {
			sIP = "localhost";
		} else {
			String sRemoteServerId = oDriver.getId();
			int iIndex = sRemoteServerId.lastIndexOf(":");
			if (iIndex != -1) {
				sIP = sRemoteServerId.substring(0, iIndex);
			} else {
				throw new fException("Authentication failed on remote address, connection ID was: " + sRemoteServerId);
			}
		} 
		return sIP;
	}
	
	/**
	 * Fetches the subject from the session
	 * 
	 * @param oInputStream the input stream to read from
	 * 
	 * @return the subject of the connceted client
	 * 
	 * @throws ClassNotFoundException if unable to construct subject
	 * @throws IOException if unable to read from server
	 * @throws fException if any other server error occurs
	 */
	protected fSubject loadSubject(fDriver oDriver, fEventInputStream oInputStream, fEventOutputStream oOutputStream) throws ClassNotFoundException, IOException, fException {
		byte[] tmpBuffer = new byte[1];
		tmpBuffer[0] = oInputStream.readByte();
		oInputStream.rollback(tmpBuffer);
		if (tmpBuffer[0] == sPolicyRequest[0] && enablePolicyServer ) {
			if (myPolicyHandler != null) {
				fLogger.println(fLogger.sInformative,"Web policy request received for " + oDriver.getId());
				myPolicyHandler.handlePolicyRequest(oDriver, oInputStream, oOutputStream);
			} else {
				fLogger.println(fLogger.sInformative,"Web policy request received for " + oDriver.getId() + " but no policy server configured");
				try {
					oInputStream.close();
					oOutputStream.close();
				}catch (Exception e) {}
				try {
					oDriver.close();
				} catch (fException e) {}
			}
			return null;
		}
        if (myInterceptors.size() != 0) {
            int iBytes = Math.min(oInputStream.available(), myInterceptorDetectionSize);
            final byte[] buffer = new byte[iBytes];
            boolean bRolledBack = false;
            int iBytesRead = oInputStream.read(buffer, 0, iBytes);
            for (int i=0;i<myInterceptors.size();i++) {
                fConnectionInterception oInterceptor = myInterceptors.elementAt(i);
                if ((oInterceptor.getStreamOffset() + oInterceptor.getUniqueHeader().length) <= iBytesRead) {
                    byte uniqueHeader[] = oInterceptor.getUniqueHeader();
                    int startPos = oInterceptor.getStreamOffset();

                    boolean isOk = true;
                    for (int j = 0; j < uniqueHeader.length; j++) {
                        if (buffer[startPos + j] != uniqueHeader[j]) {
                            isOk = false;
                            break;
                        }
                    }
                    if (isOk) {
                        fLogger.println(fLogger.sInformative, "Found connection for interceptor " + oInterceptor.getName());
                        if (!bRolledBack) {
                            oInputStream.rollback(buffer);
                            bRolledBack = true;
                        }
                        if (oInterceptor.isRestricted()) {
                            fLogger.println(3, "License does not permit creating an AMQP, MQTT or STOMP connection");
                            throw new fException("License does not permit creating an AMQP, MQTT or STOMP connection");
                        }
                        try {
                            if (oInterceptor.acceptDriver(oDriver, oInputStream, oOutputStream, buffer)) {
                                return null;
                            }
                        } catch (Throwable t) {
                            fLogger.println("Failed to intercept connection correctly, see following stack trace for details");
                            fLogger.println(t);
                            throw new IOException(t.getMessage());
                        }
                    }
                }
            }
            if (!bRolledBack) {
                oInputStream.rollback(buffer);
            }
        }
		fSubject oReturnSubject = new fSubject();
		oReturnSubject.readExternal(oInputStream);
		return oReturnSubject;		
	}
	
	/**
	 * Access to the configured subject validator
	 * @return the subject validator
	 */
	public fSubjectValidatitor getSubjectValidator() {
		return mySubjectValidator;
	}

	/**
	 * Set the subject validator
	 * @param mySubjectValidator
	 */
	public void setSubjectValidator(fSubjectValidatitor mySubjectValidator) {
		this.mySubjectValidator = mySubjectValidator;
	}

	/** Represents the subject validator */
	protected fSubjectValidatitor mySubjectValidator;
	

	/** Class version */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.30 $";

	/**
	 * Creates a fServerLoginContext of the same implementation class
	 * as this, with no subject set
	 * 
	 * @return the context
	 */	
	public abstract fServerLoginContext newInstance();	
}
