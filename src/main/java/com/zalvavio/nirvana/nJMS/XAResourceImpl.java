package com.zalvavio.nirvana.nJMS;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of one XA session. start() makes the session hold its sends under the
 * transaction id; commit and rollback are carried out by the connection's resource manager.
 */
public class XAResourceImpl implements XAResource
{
	private final XASessionImpl mySession;
	private final XAResourceManagerImpl myManager;
	private int myTimeout = 0;

	XAResourceImpl(XASessionImpl aSession, XAResourceManagerImpl aManager)
	{
		mySession = aSession;
		myManager = aManager;
	}

	XASessionImpl getSession()
	{
		return mySession;
	}

	public void start(Xid xid, int flags) throws XAException
	{
		if (xid == null)
		{
			throw new XAException(XAException.XAER_INVAL);
		}
		myManager.enlist(xid, this);
		mySession.setCurrentXATxId(xid);
	}

	public void end(Xid xid, int flags) throws XAException
	{
		try
		{
			mySession.unsetXid(xid);
		}
		catch (javax.jms.JMSException ex)
		{
			throw new XAException(XAException.XAER_INVAL);
		}
	}

	public int prepare(Xid xid) throws XAException
	{
		return myManager.prepare(xid);
	}

	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		myManager.commit(xid);
	}

	public void rollback(Xid xid) throws XAException
	{
		myManager.rollback(xid);
	}

	public void forget(Xid xid) throws XAException
	{
		myManager.forget(xid);
	}

	/**
	 * Transactions are held in memory only, so none is left to recover.
	 */
	public Xid[] recover(int flag) throws XAException
	{
		return new Xid[0];
	}

	public boolean isSameRM(XAResource other) throws XAException
	{
		return (other instanceof XAResourceImpl) && (((XAResourceImpl) other).myManager == myManager);
	}

	public int getTransactionTimeout() throws XAException
	{
		return myTimeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		myTimeout = seconds;
		return true;
	}
}
