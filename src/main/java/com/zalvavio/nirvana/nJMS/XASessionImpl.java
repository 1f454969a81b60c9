package com.zalvavio.nirvana.nJMS;

import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * A session whose work is committed by a transaction manager through its XAResource. While an XA
 * transaction is started on the resource, sent messages are held by the connection's resource
 * manager until the transaction commits. The session is transacted, and its own commit and
 * rollback are refused as JMS requires.
 */
public class XASessionImpl extends SessionImpl implements XASession
{
	public XASessionImpl(ConnectionImpl aConnection)
	{
		super(aConnection);
		isTransacted = true;
		myackmode = Session.SESSION_TRANSACTED;
		myResource = new XAResourceImpl(this, aConnection.myResourceMgr);
	}

	public Session getSession() throws javax.jms.JMSException
	{
		return this;
	}

	public XAResource getXAResource()
	{
		return myResource;
	}

	@Override
	public boolean getTransacted() throws javax.jms.JMSException
	{
		super.getTransacted();
		return true;
	}

	@Override
	public void commit() throws javax.jms.JMSException
	{
		throw new TransactionInProgressException("Commit is not allowed on an XA session");
	}

	@Override
	public void rollback() throws javax.jms.JMSException
	{
		throw new TransactionInProgressException("Rollback is not allowed on an XA session");
	}

	/**
	 * Acknowledges what the session's consumers received, when the XA transaction commits.
	 */
	void xaCommit() throws javax.jms.JMSException
	{
		doCommit();
	}

	/**
	 * Makes the session's consumers receive again what they received, when the XA transaction
	 * rolls back.
	 */
	void xaRollback() throws javax.jms.JMSException
	{
		super.rollback();
	}
}
