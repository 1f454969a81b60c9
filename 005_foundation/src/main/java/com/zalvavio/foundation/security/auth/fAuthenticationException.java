/*
 * Signals an authentication failure and carries an integer reason code beside the message, where 0
 * means no specific reason; isReason searches a cause chain for the first such exception and tests
 * its code.
 */
package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.base.fException;

public class fAuthenticationException extends fException {
	private static final long	serialVersionUID	= 1L;

  /**
   * Indicates authentication was not required but user was redirected.
   */
  public static final int REASON_REDIRECTED_NOAUTH = 1;

  /**
   * Indicates authentication was not required but user is being redirected.
   */
  public static final int REASON_REDIRECTING_NOAUTH = 2;
  
  /**
   * Zero unless set through the int or three-argument constructors.
   */
  public final int reason;
  
	public fAuthenticationException() {
		super();
		reason = 0;
	}

	public fAuthenticationException(Throwable cause) {
	  this(null, cause, 0);
	}

	public fAuthenticationException(String reason) {
		super(reason);
		this.reason = 0;
	}

  public fAuthenticationException(String reason, Throwable cause) {
    this(reason, cause, 0);
  }
  
  public fAuthenticationException(int reason) {
    this.reason = reason;
  }

  public fAuthenticationException(String reason, Throwable cause, int code) {
    // Reason alone, cause text alone, or both joined, e.g. ("Bad login", new IOException()) gives
    // "Bad login :: java.io.IOException"; null when both are null.
    super((reason == null ? (cause == null ? null : cause.toString()) : reason + (cause == null ? "" : " :: " + cause)), cause);
    this.reason = code;
  }
  
  /**
   * Only the outermost fAuthenticationException in the chain is compared, so a matching code
   * deeper down is ignored; false for null or a chain without one.
   */
  public static boolean isReason (Throwable t, int code) {
    while (t != null) {
      if (t instanceof fAuthenticationException)
        return ((fAuthenticationException)t).reason == code;
      t = t.getCause();
    }
    return false;
  }
}
