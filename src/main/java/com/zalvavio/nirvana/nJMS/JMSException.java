package com.zalvavio.nirvana.nJMS;

/**
 * The provider's own JMSException. Code of this package throws it where the cause lies in the
 * provider or the client API rather than in the caller's use of JMS; it is a javax.jms.JMSException,
 * so callers need not know it.
 */
public class JMSException extends javax.jms.JMSException
{
	private static final long serialVersionUID = 1L;

	public JMSException(String aReason)
	{
		super(aReason);
	}

	public JMSException(String aReason, String anErrorCode)
	{
		super(aReason, anErrorCode);
	}
}
