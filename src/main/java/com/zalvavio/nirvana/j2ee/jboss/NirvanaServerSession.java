package com.zalvavio.nirvana.j2ee.jboss;

import com.zalvavio.foundation.logger.fLogger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.jboss.tm.TransactionManagerService;
import org.jboss.tm.XidFactoryMBean;
import org.jboss.tm.XidImpl;

/**
 * This class implements the ServerSession interface.
 * It is instantiated by the NirvanaServerSessionPool and contains a reference to the
 * Session/XASession and the MessageListener object used by a subscriber.
 */

public class NirvanaServerSession implements Runnable, ServerSession, MessageListener {
    // Used by this session to start callback;
    private NirvanaServerSessionPool myServerSessionPool;
    private Session mySession;
    private XASession myXASession;
    private TransactionManager myTXManager;
    private boolean myUseLocalTXFlag;
    private MessageListener myMessageListener;
    private XidFactoryMBean myTXIDFactory;

	static fLogger myLogger = fLogger.log;

    /**
     * Create a ServerSession.
     */
    NirvanaServerSession(NirvanaServerSessionPool pool,
                         Session session,
                         XASession xasession,
                         MessageListener listener,
                         boolean useLocalTX,
                         XidFactoryMBean txIDFactory) throws JMSException {
        // At least one session is required. If both are given, the XASession wins for the
        // listener, run and getSession.
        if (session == null && xasession == null) {
            // Either Session or XASession must not be null
            throw new JMSException("Session and XASession can not be both null");
        }
        if (pool == null ) {
            // Pool must not be null
            throw new JMSException("SessionPool can not be null");
        }
        myServerSessionPool = pool;
        mySession = session;
        myXASession = xasession;
        myMessageListener = listener;
        // A local one-phase transaction needs the XASession's XAResource, so the flag is forced
        // off without one.
        if (xasession == null) {
            useLocalTX = false;
        }
        myUseLocalTXFlag = useLocalTX;
        myTXIDFactory = txIDFactory;
        myLogger.report(1, "Creating [pool, Session, XASession, LocalTXFlag]: " + pool + ", " + session + ", " + xasession + ", " + useLocalTX);
        // Set the message listener
        if(xasession==null){
            // Registering this object routes every delivered message through onMessage below,
            // which wraps the delegate in a transaction.
            session.setMessageListener(this);
        }
        else{
            xasession.setMessageListener(this);
        }
        // Obtain Transaction Manager
        InitialContext iniCtx  = null;
        try {
            // The context is closed in finally whether or not the lookup succeeds. Close errors
            // are ignored so they cannot hide the lookup result.
            iniCtx = new InitialContext();
            myTXManager =
                (TransactionManager)iniCtx.lookup(TransactionManagerService.JNDI_NAME);
        } catch (Exception e) {
            // Any failure, including a bound object that is not a TransactionManager, ends up as
            // this JMSException.
            throw new JMSException("Unable to find TX Manager using the lookup name specified.");
        } finally {
            if (iniCtx != null) {
                try {
                    iniCtx.close();
                } catch (Exception ex) {
                	//Ignore
                }
            }
        }
    }

    /**
     * Returns the XASession if there is one, otherwise the Session.
     */
    public Session getSession() throws JMSException {
        if (myXASession != null) {
            return myXASession;
        } else {
            return mySession;
        }
    }

    /**
     * Have the server session execute all messages currently in the ServerSession's session.
     */
    public void run() {
    	// Throwable is caught so the executor's worker thread survives. The interrupt flag is
    	// cleared so a pooled thread does not carry it into its next task.
    	try { runImpl(); }
    	catch (Throwable ex) {
    		// RUN SHOULD NOT throw any exception
			myLogger.report(2, "An unexpected error occurred");
			myLogger.report(2, ex);
    	}
    	finally {
    		// Always clear the interrupted status
    		Thread.interrupted();
    	}
    }
    
    private void runImpl() {
    	myLogger.report(2, "Beginning Server Session Execution...");
		try {
    		if (myXASession == null) {
    			// Session.run delivers the loaded messages to the registered listener, that is, to
    			// this.onMessage.
    			mySession.run();
    		}
    		else {
    			myXASession.run();
    		}
		}
		finally {
			myLogger.report(2, "Recycling server session ...");
			// This is in finally so the session goes back to the pool even when run throws.
			recycle();
			myLogger.report(2, "Server Session Execution Complete");
		}
    }

    /**
     * Intercept onMessage callback to bracket the delegate listener's onMessage in a transaction,
     * either a local one-phase one or one obtained from the Transaction Manager.
     */
    public void onMessage(Message data) {
		myLogger.report(2,
    		            "Executing onMessage callback [pool, Session, XASession, LocalTXFlag]: , " +
    		            mySession + ", " + myXASession + ", " + myUseLocalTXFlag);
		// This is set only on the local path. The finally block reads it to choose rollback or
		// commit.
		boolean optimizedTXRollbackFlag = false;
		XidImpl localTXId = null;
        javax.transaction.Transaction tx = null;
		try {
			if (myUseLocalTXFlag) {
				// Have no external transaction manager so use local optimized one phase
				localTXId = myTXIDFactory.newXid();
				// TMNOFLAGS starts a new branch. The finally block ends it before commit or
				// rollback.
				myXASession.getXAResource().start(localTXId, XAResource.TMNOFLAGS);
				myLogger.report(2, "Controlling TX (optimized single phase commit).");
			} else {
				// Begin TX via Transaction Manager
				myTXManager.begin();
				tx = myTXManager.getTransaction();
				if (myXASession != null) {
					// Enlist Nirvana XA resource
					XAResource res = myXASession.getXAResource();
					// A false result is treated as a failure, so the delegate is not invoked
					// outside the transaction.
					if (!tx.enlistResource(res)) {
						throw new JMSException("Error while enlisting XA resource");
					}
					myLogger.report(2, "Enlisted the XA Resource '"+res+"'.");
				}
			}
			myMessageListener.onMessage(data);
		}
		catch (Exception ex) {
			myLogger.report(2, "Error while executing server session: setting rollback only");
			myLogger.report(2, ex);
			if (myUseLocalTXFlag) {
 				optimizedTXRollbackFlag = true;
  			} else {
 				try {
	 				myLogger.report(2, "Marking TX for rollback via TX Manager.");
	 				tx.setRollbackOnly();
 				} catch (Exception e) {
					myLogger.report(2, "Error while setting RollbackOnly on TX");
					myLogger.report(2, e);
				}
			}
		}
		finally {
			try {
				if (myUseLocalTXFlag){
					// Since we have not external transaction manager, use a local one-phase when needed
					if (optimizedTXRollbackFlag) {
						myLogger.report(2, "Calling rollback TX (optimized single phase).");
						XAResource xr = myXASession.getXAResource();
						// end must precede rollback. TMSUCCESS is passed here even though the
						// branch is then rolled back.
						xr.end(localTXId, XAResource.TMSUCCESS);
						xr.rollback(localTXId);   // one phase
					} else {
						myLogger.report(2, "Calling commit TX (optimized single phase).");
						XAResource xr = myXASession.getXAResource();
						xr.end(localTXId, XAResource.TMSUCCESS);
						// true requests a one-phase commit with no prepare step.
						xr.commit(localTXId, true);  // onePhase
					}
				} else {
					javax.transaction.Transaction immediateTX = myTXManager.getTransaction();
					// The delegate must leave the same transaction on the thread. Otherwise commit
					// or rollback would act on another one.
					if (!tx.equals(immediateTX)) {
						throw new IllegalStateException("Incorrect TX used: Should be " +
							tx + " but instead was " + immediateTX);
					}
					// Any status other than MARKED_ROLLBACK or ACTIVE is left alone.
					if (tx.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
						// Explicitly being told to rollback the TX
						myLogger.report(2, "Calling Rollback on the JMS TX");
	 					myTXManager.rollback();
						// Rollback the JMS TX if there was an associated Session and it is an appropriate type
						if (myXASession == null && myServerSessionPool.isTransacted()) {
							mySession.rollback();
						}
					} else if (tx.getStatus() == Status.STATUS_ACTIVE) {
						// No exception occurred, proceed to attempt TX commit
						myLogger.report(2, "Calling Commit on the JMS TX");
	 					myTXManager.commit();
						// Commit the JMS TX if there was an associated Session and it is an appropriate type
						if (myXASession == null && myServerSessionPool.isTransacted()) {
							mySession.commit();
						}
					}
				}
			} catch (Exception ex) {
 				// Commit and rollback failures are only logged, so onMessage never throws to the
 				// session.
 				myLogger.report(2, ex);
 				myLogger.report(2, "Error occured while trying to commit or rollback session");
 			}
		}
		myLogger.report(2, "The onMessage callback is complete");
    }

    /**
     * Hands this server session to the pool's executor to be run.
     */
    public void start() throws JMSException {
    	myLogger.report(2, "Beginning session execution");
    	if (mySession != null || myXASession != null) {
    		try {
	    		// The executor runs this object's run method. An interrupt during the hand-off is
	    		// swallowed, and start returns normally.
	    		myServerSessionPool.getExecutor().execute(this);
    		} catch (InterruptedException ex) {
    			//Ignore
    		}
    	}
    	else {
    		throw new JMSException("Message Listener has not been set");
    	}
    }

    /**
     * Closes the Session and XASession, ignoring any errors.
     */
    void close() {
    	// Each session is closed separately and then nulled, so a second close does nothing.
    	if (mySession != null) {
    		try {
    			mySession.close();
    		} catch (Exception ex) {
    			//Ignore
    		}
    		mySession = null;
    	}
    	if (myXASession != null) {
    		try {
    			myXASession.close();
    		} catch (Exception ex) {
    			//Ignore
    		}
    		myXASession = null;
    	}
    	myLogger.report(2, "Nirvana Server Session Closed");
    }

    /**
     * Returns this server session to its pool.
     */
    void recycle() {
    	// The pool decides what happens to this session next.
    	myServerSessionPool.recycle(this);
    }
}
