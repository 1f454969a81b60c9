/*
 * A client login context that lets a caller in without credentials: login returns a successful
 * fDefaultResponse without any exchange over the driver, logout does nothing, and
 * getSubject(Object[]) ignores its arguments and returns null.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

/** fAnonymousLoginContext.java:anonymous login context
  * <BR><B>Description:</B><BR>
  * This class allow anonymous access to the server if available.
  *
  */

public class fAnonymousLoginContext extends fDefaultLoginContext {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";


	public fAnonymousLoginContext(){
		super();
	}

	/**
	 * The subject still goes to the parent constructor, though getSubject(Object[]) returns null
	 * regardless.
	 */
	public fAnonymousLoginContext(fSubject pSubject) {
		super(pSubject);
	}

	public fSubject getSubject(Object[] pArgs) {
		return null;
	}

	public fLoginResponse login(final fDriver pDrv) throws fException {
		return new fDefaultResponse(true);
	}

	public void logout(final fDriver pDrv) {
	}

	public void setResource(final String pName, final Object[] pArgs) throws fException {
		super.setResource(pName,pArgs);
	}

}
