/*
 * A server login context that accepts every login: login returns a successful fDefaultResponse
 * without reading from the driver. The subject is built afterwards from a user name passed to
 * getSubject, and newInstance hands out fresh copies with no subject.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;

/** fAnonymousServerLoginContext.java:anonymous server login context
  * <BR><B>Description:</B><BR>
  * This class allow anonymous access to the server if available.
  *
  */

public class fAnonymousServerLoginContext extends fDefaultServerLoginContext {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";

	public fAnonymousServerLoginContext(){
		super();
	}

	/**
	 * Always throws, so a subject can only be set through getSubject(Object[]) after construction.
	 */
	public fAnonymousServerLoginContext(fSubject pSubject) throws fException {
	  throw new fException("Subject needs to be a result of authentication on the server side");
	}

	public fLoginResponse login(final fDriver pDrv) throws fException {
	  return new fDefaultResponse(true);
	}

	public void logout(final fDriver pDrv) {
		
	}

	protected void init() {
	}

	public fSubject getSubject(Object[] pArgs) {
    // An empty array or a non-String first argument raises an exception that is logged. The
    // subject then stays unchanged and is still returned.
    try {
      String user = (String)pArgs[0];
      fPrincipal princ = new fPrincipal(user);
      Vector p = new Vector();
      p.add(princ);
      setSubject(new fSubject(p,null,null));
    } catch (Exception e) {
      fLogger.log.report(fLogger.sFailure,e);
    }
		return getSubject();
	}

	public fServerLoginContext newInstance() {
		return new fAnonymousServerLoginContext(); 
	}

}
