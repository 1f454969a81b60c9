package com.zalvavio.nirvana.client;

/**
 * An nEventListener that also receives the result of checking the signature of each event with
 * the subscription's nMessageValidator.
 */
public interface nSignedEventListener extends nEventListener
{
	/**
	 * Called with an event whose signature was checked.
	 * @param evt the event
	 * @param signature what the validator returned from its check
	 */
	public void go(nConsumeEvent evt, Object signature);

	/**
	 * Called with an event whose signature could not be checked.
	 * @param evt the event
	 * @param signature the signature the event carries
	 * @param ex the reason the check failed
	 */
	public void error(nConsumeEvent evt, byte[] signature, Exception ex);
}
