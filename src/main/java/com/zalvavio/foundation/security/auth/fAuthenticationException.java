package com.zalvavio.foundation.security.auth;

/**
 * Exception type that encapsulates authentication failures, exist for a number of reasons. 
 */
public class fAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Ordinal for a server redirecting a client to another server without resubmitting authentication credentials */
	public static final int REASON_REDIRECTED_NOAUTH = 1;
	
	/** Ordinal for a server to redirecting a client to another server without resubmitting authentication credentials */ 
	public static final int REASON_REDIRECTING_NOAUTH = 2;

	public fAuthenticationException() {
		reason = 0;
	}

	public fAuthenticationException(final Throwable cause) {
		this(null, cause, 0);
	}

	public fAuthenticationException(final String msg) {
		super(msg);
		reason = 0;
	}

	public fAuthenticationException(final String msg, final Throwable cause) {
		this(msg, cause, 0);
	}

	public fAuthenticationException(final int reason) {
		this.reason = reason;
	}

	public fAuthenticationException(final String msg, final Throwable cause, final int reason) {
		super((msg == null ? cause == null ? null : cause.toString() : msg+(cause == null ? "" : " :: "+cause)), cause);
		this.reason = reason;
	}

	
	/**
	 * Search for a particular reason in the causal chain for this Throwable 
	 * @param x
	 * @param reason
	 * @return true if the first fAuthenticationException in the chain has the given reason
	 */
	public static boolean isReason(final Throwable x, final int reason){
		Throwable temp = x;
		while(temp != null){
			if (temp instanceof fAuthenticationException)
				return ((fAuthenticationException)temp).reason == reason;
			temp = temp.getCause();
		}
		return false;
	}

	/** One of the REASON_xxx types */
	public final int reason;


}
