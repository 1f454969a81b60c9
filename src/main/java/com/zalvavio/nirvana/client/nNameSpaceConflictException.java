package com.zalvavio.nirvana.client;

public class nNameSpaceConflictException extends nBaseClientException {
	/** Create an exception with the default message */
	public nNameSpaceConflictException() {
		super("There is a confict in the name space and the attempted operation failed",11,nNameSpaceConfict); //$NON-NLS-1$
	}

	/**
	 * Helper exception with additional information on the conflict
	 * 
	 * @param cname The channel that conflicted
	 */
	public nNameSpaceConflictException(String cname) {
		super("There is a confict in the name space and the attempted operation failed:" + cname,11,nNameSpaceConfict); //$NON-NLS-1$
	}
}
