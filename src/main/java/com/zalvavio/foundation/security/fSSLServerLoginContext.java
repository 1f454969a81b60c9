package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

/**
 * The fSSLServerLoginContext is specialised to enable checking of certificates
 * against appropriate trusts
 * 
 * 
 */
public class fSSLServerLoginContext 
	extends fDefaultServerLoginContext {
	/** Class version */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.47 $";
	
	
	private boolean requireClientAuth = true;
	
	private fDriverConfig config = null;
	
	/**
	 * Sets the config for this fDefaultLoginContext
	 * 
	 * @param config the driver configuration
	 */
	public void setConfig(final fDriverConfig config) {
		this.config = config;
		if (this.config != null && this.config instanceof fBaseSSLConfig) {
			requireClientAuth = ((fBaseSSLConfig) this.config).getCertRequired();
		}
	}
	
	/**
	 * Creates an instance of an fSSLServerLoginContext
	 */
	public fSSLServerLoginContext() {
		if(!requireClientAuth) {
			fLogger.log.report(fLogger.sSecurity, "SECURITY: Disabling client cert validation");
		}
	}
	
	/**
	 * Creates an instance of an fSSLServerLoginContext
	 * 
	 * @param oSubject server identity
	 * 
	 * @exception fException on any error setting the subject
	 */
	public fSSLServerLoginContext(fSubject oSubject) throws fException {
		super(oSubject);
		if(!requireClientAuth) {
			fLogger.log.report(fLogger.sSecurity, "SECURITY: Disabling client cert validation");
		}
	}
	
	/**
	 * Checks if the client connecting to the driver is allowed
	 * to connect.
	 * 
	 * @param drv the fdriver used for connection
	 * 
	 * @return the result of the authentication
	 * 
	 * @exception fException on any security error
	 */
	public fLoginResponse login(final fDriver drv) throws fException {
		try {
			fEventInputStream oInputStream = new fEventInputStream( drv.getInputStream() );
			fEventOutputStream oOutputStream = new fEventOutputStream( drv.getOutputStream() );
			fLoginResponse response =  login( drv, oInputStream, oOutputStream );
			drv.setTimeout(0);
			return response;
		} catch (Exception e) {
			fLogger.log.report(fLogger.sSecurity, "Authentication: Failed to authenticate " + e.toString() );
			fLogger.log.report(fLogger.sSecurity, e);
			throw new fException(e.toString());
		}
	}
	
	/**
	 * Checks if the client connecting to the driver is allowed
	 * to connect.
	 *
	 * @param oDriver The fDriver used for the connection
	 * @param oInputStream The input stream to use for the connection
	 * @param oOutputStream The output stream to use for the connection
	 * 
	 * @return the fLoginResponse to inform the client of authentication result
	 * 
	 * @exception Exception on any security error
	 */
	public fLoginResponse login(final fDriver oDriver, final fEventInputStream oInputStream, final fEventOutputStream oOutputStream) throws Exception {
		fDefaultResponse oResponse = null;
		
		if(requireClientAuth){
			try {
				final fSubject principal = loadSubject(oDriver,oInputStream,oOutputStream);
				if (principal == null) {
					oResponse = new fDefaultResponse(false);
					oResponse.setPolicyRequest(true);
					return oResponse;
				}
				
				fSubject sessionPrincipal = oDriver.getSubject();
				
				final Object first[] = sessionPrincipal.getPrincipals().toArray();
				
				final fPrincipal temp = (fPrincipal) principal.getPrincipals().toArray()[0];
	
				temp.setHashCode( first[first.length - 1].hashCode() - 1 );
				
				sessionPrincipal.getPrincipals().add(temp);
				
				oDriver.setTimeout(0);
	
				oResponse = checkSubject(oDriver, sessionPrincipal, oInputStream, oOutputStream);
			} catch (Exception e) {
				fLogger.println(fLogger.sFatal, e);
				fLogger.println(fLogger.sFatal, e.getMessage());
				oResponse = new fDefaultResponse(false);
				try {
					oOutputStream.writeExternalable( oResponse );
					oOutputStream.flush();
					oDriver.close();
				}catch (Exception e2) {}
			}
			return oResponse;
		} else {
			return super.login(oDriver, oInputStream, oOutputStream);
		}
	} // End public fLoginResponse login( ..
	
	/**
	 * Creates a fServerLoginContext of the same implementation class
	 * as this, with no subject set
	 * 
	 * @return the context
	 */
	public fServerLoginContext newInstance() {
		return new fSSLServerLoginContext();
	}
}
