package com.zalvavio.foundation.base;

/**
 * Holds the exception that caused an object (such as a connection) to close.
 */
public interface fExceptionHandler
{
	/**
	 * @param anException the cause to keep
	 */
	void setException(Throwable anException);

	/**
	 * @return the kept cause, or null
	 */
	Throwable getException();
}
