/*
 * Gives a client a handle on one channel or queue. Each operation builds a request event around
 * the channel attributes nca and sends it through the owning session. The reply is then matched:
 * the expected reply type gives the result, nSecurity becomes nSecurityException, and
 * nExceptionEvent is turned into a typed exception by nExceptionFactory and rethrown when it
 * matches a declared type. Anything else goes to handleUnexpectedResponse. The per-channel client
 * list is looked up from the session by the channel's unique id on first use and kept in
 * myChannelList. The subscribe paths register the listener there before writing the subscribe
 * event and remove it again when the write or the reply fails.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nGetJoin;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelQueue;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Fields such as nca, requestPurge, myLastEID, mySelector, myNamedSubId, myNamedSub, myAutoAck,
 * isSharedNamedObject and myLastAck are not declared here; they come from the superclass chain and
 * are written by the subscribe, unsubscribe and ack methods below.
 */
public class nChannelImpl extends nChannelQueue
{
	/**
	 * Starts null and is filled by the first method that needs it, via
	 * mySession.findChannel(nca.getUniqueId()); once non-null it is not replaced. removeSubscriber
	 * and the non-reset path of the seven-argument addSubscriber check for a null lookup result;
	 * the other lookups use the result directly.
	 */
	protected nClientChannelList myChannelList = null;
	/**
	 * Set once by the constructor, which rejects null, so every method here can call through it;
	 * all requests of the class leave through this session.
	 */
	protected nSession mySession = null;
	/**
	 * Written only by the named-object addSubscriber, so the last named object subscribed with
	 * stays referenced by this instance after that call returns; validateSelector is the only
	 * reader.
	 */
	private nNamedObject keepInTheHeap;

	/**
	 * Both arguments are checked before any field is set, so a rejected call leaves no partially
	 * built instance.
	 */
	protected nChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes attr, nSession session) throws nIllegalArgumentException
	{
		if(attr == null)
			throw new nIllegalArgumentException("Invalid Channel Attributes : null");
		if(session == null)
			throw new nIllegalArgumentException("Invalid Session : null");
		// Stores a newly constructed attributes object built from attr, not attr itself.
		nca = new com.zalvavio.nirvana.base.nChannelAttributes(attr);
		mySession = session;
	}

	/**
	 * Passes the caller's timeout straight to the session; the session does the wait and raises
	 * the timeout.
	 */
	@Override
	public nEvent writeEvent(nEvent event, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		return mySession.writeEvent(event, timeout);
	}

	/**
	 * Every request in this class goes through this overload, so the session's own timeout applies
	 * to all of them.
	 */
	public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		return mySession.writeEvent(event);
	}
	/**
	 * Each call constructs a new client-side nChannelAttributes from nca, so callers that chain
	 * calls on the result get a separate wrapper each time.
	 */
	protected nChannelAttributes getChannelAttributes()
	{
		return new nChannelAttributes(nca);
	}

	/**
	 * Returns the stored nca object itself, not a new one.
	 */
	public com.zalvavio.nirvana.base.nChannelAttributes getBaseChannelAttributes()
	{
		return nca;
	}
	/**
	 * The server answers with an nGetLastEID that carries the id. Security replies and
	 * channel-not-found errors become their own exceptions; any other exception id goes to
	 * handleUnexpectedResponse, which puts the id and message into the text. Connection, pause and
	 * timeout exceptions come straight from writeEvent.
	 */
	protected long getLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nGetLastEID(nca));
		if (resp instanceof nGetLastEID)
		{
			return ((nGetLastEID) resp).getEID();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		// The factory maps the wire exception id and message back to a client exception object;
		// only the types this method declares are rethrown as such.
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		// Reached for a null reply, an unrelated event type, or an exception event of a type this
		// method does not declare.
		throw handleUnexpectedResponse(resp, "getLastEID");
	}

	/**
	 * Same request and reply handling as getLastEID, but with the nGetLastStoredEID event, so the
	 * server reports the last stored id rather than the last id.
	 */
	protected long getLastStoredEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException  
	{
		nEvent resp = writeEvent(new nGetLastStoredEID(nca));
		if (resp instanceof nGetLastStoredEID)
		{
			return ((nGetLastStoredEID) resp).getEID();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getLastStoredEID");
	}
	
	/**
	 * Asks the server to delete the named object identified by obj.myId. Any nManageNamedSub reply
	 * counts as success. There is no nSecurity branch here, so a security reply ends in
	 * handleUnexpectedResponse like any other unmatched reply.
	 */
	public void delNamedObject(nNamedObject obj) throws nSecurityException, nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if (obj == null) throw new nIllegalArgumentException("Must supply a valid named object");
		// action 1: delete
		nManageNamedSub nms = new nManageNamedSub(nca, (byte) 1, null, mySession.myServerSessionId, false);
		nms.setNameId(obj.myId);
		nEvent resp = writeEvent(nms);

		// The reply's contents are not read; its type alone signals success.
		if (resp instanceof nManageNamedSub)
			return;
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "delNamedObject");
	}
	
	/**
	 * Same request shape and reply mapping as delNamedObject, with action 3 instead of 1, so the
	 * object is unbound rather than deleted.
	 */
	public void unbindNamedObject(nNamedObject obj) throws nSecurityException, nChannelNotFoundException, nNameDoesNotExistException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if (obj == null) throw new nIllegalArgumentException("Must supply a valid named object");
		// action 3: unbind
		nManageNamedSub nms = new nManageNamedSub(nca, (byte) 3, null, mySession.myServerSessionId, false);
		nms.setNameId(obj.myId);
		nEvent resp = writeEvent(nms);

		if (resp instanceof nManageNamedSub)
			return;
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "unbindNamedObject");
	}
	/**
	 * The cluster-wide check runs locally before any request: asking for a cluster-wide object on
	 * a channel whose attributes are not cluster wide fails at once without a round trip. On
	 * success the reply's object is returned without setChannel, unlike createSharedNamedObject.
	 */
	protected nNamedObject createNamedObject(String name, boolean durable, boolean clusterWide, long windowSize, boolean unbindOnExit) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException
	{
		if (myChannelList == null)
		{
			// The channel list is needed here only to read the channel's cluster-wide flag for the
			// check below.
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}
		if (clusterWide && (myChannelList.getAttributes().isClusterWide() == false))
		{
			throw new nUnexpectedResponseException("Channel is not cluster wide, yet the named object is request as being cluster wide");
		}
		
		// action 0: create
		nEvent resp = writeEvent(new nManageNamedSub(nca, (byte) 0, name, mySession.myServerSessionId, durable, clusterWide, windowSize, unbindOnExit));
		if (resp instanceof nManageNamedSub)
		{
			// The server's nManageNamedSub reply carries the created or bound object.
			return ((nManageNamedSub) resp).getObject();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nNameAlreadyBoundException)
			{
				throw (nNameAlreadyBoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "createNamedObject");
	}

	/**
	 * Creates the durable the attributes describe, or binds the durable of that name the server
	 * already has (the server decides; recover is not sent). The reply's named object decides
	 * the kind of durable returned.
	 */
	public nDurable createDurable(nDurableAttributes attributes, boolean recover) throws nNameAlreadyBoundException, nIllegalArgumentException,
			nUnexpectedResponseException, nSecurityException, nRequestTimedOutException, nChannelNotFoundException, nSelectorParserException,
			nSessionPausedException, nSessionNotConnectedException
	{
		// Rejected locally, because the next statement reads every field of attributes.
		if (attributes == null) throw new nIllegalArgumentException("Must supply valid durable attributes");
		// Action 0 is the same create action that createNamedObject uses; this overload takes
		// persistence, cluster-wide, start EID, priority and shared flags from attributes.
		nManageNamedSub request = new nManageNamedSub(nca, (byte) 0, attributes.getName(), mySession.myServerSessionId, attributes.isPersistent(),
				attributes.isClusterWide(), attributes.getStartEID(), attributes.isPriorityEnabled(), attributes.isShared());
		// Queued, serial and selector are set on the request after construction, so all three
		// travel in the same single request.
		request.setQueued(attributes.isQueued());
		request.setSerial(attributes.isSerial());
		request.setSelector(attributes.getSelector());
		nEvent resp = writeEvent(request);
		// Success needs a non-empty object list in the reply; an nManageNamedSub with a null or
		// empty list drops through to handleUnexpectedResponse.
		if (resp instanceof nManageNamedSub && ((nManageNamedSub) resp).getList() != null && ((nManageNamedSub) resp).getList().length > 0)
		{
			nNamedObject obj = ((nManageNamedSub) resp).getObject();
			// The object is tied to this channel before nDurable.create wraps it, and the durable
			// gets a new nChannel around this implementation.
			obj.setChannel(this);
			return nDurable.create(new nChannel(this, false), obj);
		}
		if (resp instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) resp).getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			// Four server exception types are passed back as themselves; nSelectorParserException
			// is among them because the selector is checked by the server, not by
			// validateSelector.
			if (bce instanceof nChannelNotFoundException) throw (nChannelNotFoundException) bce;
			if (bce instanceof nNameAlreadyBoundException) throw (nNameAlreadyBoundException) bce;
			if (bce instanceof nIllegalArgumentException) throw (nIllegalArgumentException) bce;
			if (bce instanceof nSelectorParserException) throw (nSelectorParserException) bce;
		}
		throw handleUnexpectedResponse(resp, "createDurable");
	}

	/**
	 * Rolls back the given events of the durable with the given id (called by the connection
	 * managers).
	 */
	public void sendNamedRollback(long[] eids, long nameId, boolean sync, boolean commit) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		// Delegates to the five-argument overload with -1 in its first position; eids, nameId and
		// the flags pass through unchanged.
		sendNamedRollback(-1, eids, nameId, sync, commit);
	}

	/**
	 * Acknowledges the events of the durable with the given id (called by indexed durables).
	 */
	public void sendNamedAck(long[] eids, long nameId, boolean sync, boolean commit) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		// The five-argument overload records the last element of eids as the last ack; with an
		// empty array it records the -1 given here.
		sendNamedAck(-1, eids, nameId, sync, commit);
	}

	/**
	 * Differs from createNamedObject in three ways: the request's last flag is true and
	 * unbindOnExit is false, the returned object is bound to this channel, and
	 * nIllegalArgumentException is mapped as well. Error texts from handleUnexpectedResponse carry
	 * the label "createNamedObject".
	 */
	protected nNamedObject createSharedNamedObject(String name, boolean durable, boolean clusterWide, long windowSize) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException, nIllegalArgumentException
	{
		if (myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}
		if ( clusterWide && (myChannelList.getAttributes().isClusterWide() == false))
		{
			throw new nUnexpectedResponseException("Channel is not cluster wide, yet the named object is request as being cluster wide");
		}
		// The trailing true is the extra argument that createNamedObject does not pass;
		// unbindOnExit is fixed to false.
		nManageNamedSub request = new nManageNamedSub(nca, (byte) 0, name, mySession.myServerSessionId, durable, clusterWide, windowSize, false, true);
		nEvent resp = writeEvent(request);
		if (resp instanceof nManageNamedSub)
		{
			nNamedObject rtn = ((nManageNamedSub) resp).getObject();
			// Binding the object to this channel here means the caller can use it without calling
			// setChannel itself.
			rtn.setChannel(this);
			return rtn;
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nNameAlreadyBoundException)
			{
				throw (nNameAlreadyBoundException) bce;
			}
			else if (bce instanceof nIllegalArgumentException)
			{
				throw (nIllegalArgumentException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "createNamedObject");
	}
	
	/**
	 * Uses action 2 with the given name and 0 in the session-id position. Only the first object of
	 * the reply's list is used. A reply with a null or empty list returns null rather than
	 * throwing, so callers must check for null.
	 */
	public nDurable getNamedObject(String name) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException
	{
		// action 2: get
		nEvent resp = writeEvent(new nManageNamedSub(nca, (byte) 2, name, 0, false));
		if (resp instanceof nManageNamedSub)
		{
			nNamedObject[] objs = ((nManageNamedSub) resp).getList();
			if (objs != null && objs.length > 0)
			{
				// The object is bound to this channel before it is wrapped, matching what
				// createDurable does.
				objs[0].setChannel(this);
				return nDurable.create(new nChannel(this, false), objs[0]);
			}
			return null;
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nNameDoesNotExistException)
			{
				throw (nNameDoesNotExistException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getNamedObject");
	}

	/**
	 * Same action 2 request with a null name; the reply's list is returned exactly as received, so
	 * it may be null or empty.
	 */
	protected nNamedObject[] getNamedObject() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nManageNamedSub(nca, (byte) 2, null, 0, false));
		if (resp instanceof nManageNamedSub)
		{
			return ((nManageNamedSub) resp).getList();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getNamedObject");
	}

	/**
	 * The context supplies index, window size, the has-more flag and the selector. The nPeekQueue
	 * reply is returned itself, so the caller reads the peeked events from it.
	 */
	protected nPeekQueue peekQueue(nQueuePeekContext context) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException  
	{
		nEvent resp = writeEvent(new nPeekQueue(nca, context.getIndex(), context.getWindowSize(), context.hasMore(), context.getSelector()));
		if (resp instanceof nPeekQueue)
		{
			return (nPeekQueue) resp;
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "peekQueue");
	}

	/**
	 * The nGetDetails reply is wrapped in a new nQueueDetails; the same mapping as the other
	 * queries applies to failures.
	 */
	protected nQueueDetails getQueueDetails() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nGetDetails(nca));
		if (resp instanceof nGetDetails)
		{
			nGetDetails det = (nGetDetails) resp;
			return new nQueueDetails(det);
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getQueueDetails");
	}

	/**
	 * Sends the same nGetLastEID request as getLastEID but reads the event count from the reply,
	 * so getting both values costs two round trips.
	 */
	protected int getEventCount() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nGetLastEID(nca));
		if (resp instanceof nGetLastEID)
		{
			return ((nGetLastEID) resp).getEventCount();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getEventCount");
	}
	
	/**
	 * Purges ids startEid to endEid, filtered by sel. The sync flag on the request also decides
	 * here whether the reply is examined at all.
	 */
	protected void purgeEvents(long startEid, long endEid, String sel, boolean sync, boolean purgeDesc) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException  
	{
		nPurge purge  = new nPurge(nca, startEid, endEid, sel, purgeDesc);
		purge.setSyncFlag(sync);
		nEvent resp = writeEvent(purge);
		// In the non-sync case the reply is never inspected, so security or exception replies are
		// not reported to the caller.
		if (!sync)
		{
			return;
		}
		if (resp instanceof nPurge)
		{
			return;
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "purgeEvents");
	}
	
	/**
	 * The reply from writeEvent is discarded, so only exceptions thrown by writeEvent itself reach
	 * the caller; a server error reply is not turned into an exception here.
	 */
	protected void deleteJoin(String fromRealmName) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		writeEvent(new nDelJoin(fromRealmName, nca));
	}
	
	/**
	 * Sets the source channel's realm before sending. When the two sessions are on different
	 * realms, from's realm must also be known to this session or nRealmNotFoundException is thrown
	 * before anything is sent. The delete reply is not examined.
	 */
	protected void deleteJoin(nChannelImpl from) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException  
	{
		// Names compare without case, so "RealmA" and "realma" count as the same realm and take
		// the else branch.
		if (from.mySession.getServerRealmName().equalsIgnoreCase(mySession.getServerRealmName()) == false)
		{
			// The realm object comes from from's session, but its name is looked up in this
			// session to prove this side knows it.
			nRealm realm = from.mySession.getRealm(from.mySession.getServerRealmName());
			if (mySession.getRealm(realm.getName()) == null)
			{
				throw new nRealmNotFoundException(realm.getName());
			}
			from.getChannelAttributes().setRealm(realm);
		}
		else
		{
			// Same realm: this session's own realm object is set on the source attributes.
			from.getChannelAttributes().setRealm(mySession.getRealm(mySession.getServerRealmName()));
		}
		
		// The request carries the source channel's base attributes and this channel's nca.
		writeEvent(new nDelJoin(from.getChannelAttributes().myAttributes, nca));
	}

	/**
	 * Delegates with sharedJoin set to false.
	 */
	protected void joinChannel(nChannelImpl from, boolean isTransient, int priority, String selector, boolean maintainPriority) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException   
	{
		joinChannel(from, isTransient, priority, selector, maintainPriority, false);
	}
	/**
	 * Joins from into this channel. Order: selector check, realm resolution as in deleteJoin, a
	 * clustered/non-clustered check for remote joins, then a local rejection of simple and
	 * transient types for this channel. Only after all of these is the nAddJoin sent.
	 */
	protected void joinChannel(nChannelImpl from, boolean isTransient, int priority, String selector, boolean maintainPriority, boolean sharedJoin) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException  
	{
		validateSelector(selector);
		if (from.mySession.getServerRealmName().equalsIgnoreCase(mySession.getServerRealmName()) == false)
		{
			nRealm realm = from.mySession.getRealm(from.mySession.getServerRealmName());
			if (mySession.getRealm(realm.getName()) == null)
			{
				throw new nRealmNotFoundException(realm.getName());
			}
			if (from.getChannelAttributes().isClusterWide() && getChannelAttributes().isClusterWide())
			{
				if (from.getChannelAttributes().getName().equals(getChannelAttributes().getName()))
				{
					// remote cluster wide joins are not handled separately
				}
			}
			// A non-clustered source joined into a clustered channel across realms is rejected.
			// The != compares realm references, and it runs before the setRealm below changes
			// from's realm.
			if (from.getChannelAttributes().isClusterWide() == false && getChannelAttributes().isClusterWide())
			{
				if (from.getChannelAttributes().getRealm()!=getChannelAttributes().getRealm())
				{
					throw new nIllegalArgumentException("Cannot create a remote join from a clustered channel to a non-clustered channel");
				}
			}
			
			from.getChannelAttributes().setRealm(realm);
		}
		else
		{
			// Same-realm case: the source gets this session's realm, as in deleteJoin.
			from.getChannelAttributes().setRealm(mySession.getRealm(mySession.getServerRealmName()));
		}
		
		// type 4: simple channel
		if (getChannelAttributes().getType() == nChannelAttributes.SIMPLE_TYPE)
		{
			throw new nIllegalArgumentException("Invalid source channel type for joins, SIMPLE is not supported");
		}
		
		// type 5: transient channel
		if (getChannelAttributes().getType() == nChannelAttributes.TRANSIENT_TYPE)
		{
			throw new nIllegalArgumentException("Invalid source channel type for joins, TRANSIENT is not supported");
		}
		// The request carries both attribute sets plus priority, transient flag, selector,
		// maintainPriority and sharedJoin; only an nAddJoin reply counts as success.
		nEvent resp = writeEvent(new nAddJoin(nca, from.getChannelAttributes().myAttributes, priority, isTransient, selector, maintainPriority, sharedJoin));
		if (resp instanceof nAddJoin)
		{
			return;
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			// A duplicate join reported by the server reaches the caller as
			// nDuplicateJoinException.
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nRealmNotFoundException)
			{
				throw (nRealmNotFoundException) bce;
			}
			else if (bce instanceof nDuplicateJoinException)
			{
				throw (nDuplicateJoinException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "joinChannel");
	}
	
	/**
	 * Returns the join list carried by the nGetJoin reply as received; both channel-not-found and
	 * realm-not-found are mapped.
	 */
	protected nJoinInformation[] getJoinInformation() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nGetJoin(nca));
		if (resp instanceof nGetJoin)
		{
			return ((nGetJoin) resp).getInfo();
		}
		if (resp instanceof nSecurity)
		{
			nSecurity sec = (nSecurity) resp;
			throw new nSecurityException(sec.getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent ex = (nExceptionEvent) resp;
			nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			if (bce instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException) bce;
			}
			else if (bce instanceof nRealmNotFoundException)
			{
				throw (nRealmNotFoundException) bce;
			}
		}
		throw handleUnexpectedResponse(resp, "getJoinInformation");
	}
	
	/**
	 * Converts the event with the signer, this channel's unique id and the session's
	 * cloneDictionary, then writes it. The reply is not read. Connection and pause exceptions
	 * propagate.
	 */
	protected void publish(nConsumeEvent e, nMessageSigner signer) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException
	{
		nPublished p = nConsumeEventConverter.nConsumeEventToPublishRequest(e, signer, nca.getUniqueId(), mySession.cloneDictionary);
		try
		{
			writeEvent(p);
		}catch(nRequestTimedOutException t)
		{
			// a timeout is not passed on to the caller
		}
	}

	/**
	 * Plain subscription from lastEID, with no validator and reset false, so the listener is
	 * registered in the channel list.
	 */
	protected void addSubscriber(nEventListener el, String selector,long lastEID) throws nSecurityException, nChannelNotFoundException,
			nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException
	{
		addSubscriber(el, selector, lastEID, null, false);
	}
	/**
	 * Passes reset true: the listener is neither added to nor removed from the channel list, so it
	 * must already be registered; the subscription is re-sent starting at resetTo.
	 */
	protected void resetSubscriber(nEventListener el, String selector, long resetTo) throws nSecurityException, nChannelNotFoundException,
	nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException
	{
		addSubscriber(el, selector, resetTo, null, true);
	}
	/**
	 * Fixes maintainPriority and infiniteWindowSize to false.
	 */
	protected void addSubscriber(nEventListener el, String selector, long lastEID, nMessageValidator validator, boolean reset) throws nSecurityException, nChannelNotFoundException,
			nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
			nSelectorParserException
	{
		addSubscriber(el, selector, lastEID, validator, reset, false, false);
	}
	
	/**
	 * Non-named subscribe. The listener is registered locally first, unless reset; then the purge
	 * flag is worked out and an nUserSubscribe is sent. The subscription fields change only after
	 * an nUserSubscribe reply. Every failure path removes the listener again when this call added
	 * it.
	 */
	public void addSubscriber(nEventListener el, String selector, long lastEID, nMessageValidator validator, boolean reset, boolean maintainPriority, boolean infiniteWindowSize) throws nSecurityException, nChannelNotFoundException,
	nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
	nSelectorParserException
	{
		validateSelector(selector);
		
		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}
		
		
		// On reset the listener is already in the list, so neither the registration nor the
		// not-found check happens.
		if(!reset)
		{
			if(myChannelList == null)
			{
				fLogger.log
				.report(
						1,
						"nChannelImpl.addSub failed to find channel" + "n for nca=" + nca.getUniqueId() + "/" + nca);
				
				throw new nChannelNotFoundException();
			}
			
			// addSub may throw nChannelAlreadySubscribedException before any request is sent.
			myChannelList.addSub(el, validator, this);
		}
		
		
		// request a purge for multiplexers that ask for it, channel watchers and channels with publish keys
		requestPurge = false;
		// Example: a plain listener on a channel whose attributes list one publish key gets true;
		// with a null or empty key array it gets false.
		if(el instanceof nSubscriberMultiplexer)
		{
			requestPurge = ((nSubscriberMultiplexer)el).requestPurge();
		} 
		else if(el instanceof nChannelWatcher)
		{
			requestPurge = true;
		} 
		else if(myChannelList.getAttributes().getPublishKeys() != null && myChannelList.getAttributes().getPublishKeys().length > 0) 
		{
			requestPurge = true;
		}
		
		// Cleared because this path never subscribes through a named object.
		isSharedNamedObject = false;

		// -1 in both the named-object id and session id positions marks a subscription with no
		// named object.
		nUserSubscribe sub = new nUserSubscribe(nca,lastEID,selector,-1,-1,requestPurge, infiniteWindowSize);
		sub.setMaintainPriority(maintainPriority);
		nEvent reply = null;

		// Each of the three exceptions writeEvent can throw is caught only to undo the
		// registration, then rethrown unchanged.
		try
		{
			reply = writeEvent(sub);
		} catch (nSessionNotConnectedException ex)
		{
			if (!reset) myChannelList.deleteSub(el);
			throw ex;
		}catch (nSessionPausedException ex)
		{
			if (!reset) myChannelList.deleteSub(el);
			throw ex;
		}catch (nRequestTimedOutException e)
		{
			if (!reset) myChannelList.deleteSub(el);
			throw e;
		}

		if(reply instanceof nUserSubscribe)
		{
			// Subscribe OK...
			myLastEID = lastEID;
			mySelector = selector;
			this.myMaintainPriority = maintainPriority;
			this.myIsInfiniteWindow = infiniteWindowSize;

			if(com.zalvavio.nirvana.base.nConstants.debug)
				fLogger.println(fLogger.sLog,"nUserSub response received for " + getName());
			return;
		}
		else
		{
			// Any reply other than nUserSubscribe removes a listener registered by this call before
			// an exception is thrown.
			if (!reset) myChannelList.deleteSub(el);

			// The listener was already removed above, so each exception below leaves the channel
			// list as it was before the call (or untouched on reset).
			if(reply instanceof nSecurity)
			{
				nSecurity err = (nSecurity) reply;
				throw new nSecurityException(err.getMessage());
			} else if (reply instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) reply;
				nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
				if (bce instanceof nChannelNotFoundException)
				{
					throw (nChannelNotFoundException) bce;
				}
				else if (bce instanceof nChannelAlreadySubscribedException)
				{
					throw (nChannelAlreadySubscribedException) bce;
				}
				else if (bce instanceof nSelectorParserException)
				{
					throw (nSelectorParserException) bce;
				}
			}
			throw handleUnexpectedResponse(reply, "addSubscriber");
		}
	}

	/**
	 * Registers the listener and works out requestPurge exactly as addSubscriber does, but sends
	 * nothing to the server. It then resets the last EID to 0 and the selector to null, so a later
	 * reSubscribe with a null selector sends none.
	 */
	protected void setupSubscription(nEventListener el) throws  nChannelAlreadySubscribedException
	{
		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}

		// No validator is attached; nChannelAlreadySubscribedException from addSub is the only
		// declared failure.
		myChannelList.addSub(el, (nMessageValidator) null, this);

		requestPurge = false;
		if(el instanceof nSubscriberMultiplexer)
		{
			requestPurge = ((nSubscriberMultiplexer)el).requestPurge();
		} 
		else if(el instanceof nChannelWatcher)
		{
			requestPurge = true;
		} 
		else if(myChannelList.getAttributes().getPublishKeys() != null && myChannelList.getAttributes().getPublishKeys().length > 0) 
		{
			requestPurge = true;
		}
		
		myLastEID = 0L;
		mySelector = null;
	}

	/**
	 * Removes the current listener synchronously and subscribes it again from lastEID. The removal
	 * is finished before the new subscribe is sent.
	 */
	protected void reSubscribe(String selector, long lastEID) throws nSecurityException, nChannelNotFoundException,
			nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
	{
		validateSelector(selector);

		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}

		// The listener is taken from the channel list, so the same object is subscribed again.
		nEventListener currentSub = myChannelList.getSubscriber();

		removeSubscriber(currentSub, true);

		// A null selector keeps the previous one: removeSubscriber does not clear mySelector, so
		// e.g. a selector set by an earlier subscribe is sent again.
		if(selector == null)
		{
			addSubscriber(currentSub, mySelector, lastEID);
		} else
		{
			addSubscriber(currentSub, selector, lastEID);
		}
	}
	
	/**
	 * Re-subscribes the current listener through namedObject with the new selector.
	 * removeSubscriber clears myNamedSub and myNamedSubId but not myAutoAck, so the previous
	 * auto-ack setting carries into the new subscription; the priority listener becomes null.
	 */
	protected void reSubscribe( nNamedObject namedObject, String selector) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nNameAlreadyBoundException, nNameDoesNotExistException
	{
		validateSelector(selector);

		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}

		nEventListener currentSub = myChannelList.getSubscriber();

		removeSubscriber(currentSub, true);

		addSubscriber(currentSub, namedObject, selector, null, myAutoAck, null);
	}
	

	/**
	 * Like the six argument form; the start event id is not used, as a named object resumes from
	 * where it was acknowledged.
	 */
	public void addSubscriber(nEventListener el, nNamedObject namedObject, String selector, nMessageValidator val, boolean autoAck, int startEID, nNamedPriorityListener namedPriorityListener) throws nSecurityException,
	nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
	nSelectorParserException, nNameAlreadyBoundException, nNameDoesNotExistException, nIllegalArgumentException
	{
		// Checked here because the six-argument form reads namedObject.myId unconditionally.
		if (namedObject == null) throw new nIllegalArgumentException("Must supply a valid named object");
		addSubscriber(el, namedObject, selector, val, autoAck, namedPriorityListener);
	}

	/**
	 * Subscribes through a named object, which the server tracks by id. The listener and priority
	 * listener are registered before the request, and the named state is set before the write. On
	 * any failure the listener is removed and the id, auto-ack and name are reset. A shared
	 * object's channel list is also registered under the attributes id the server returns.
	 */
	protected void addSubscriber(nEventListener el, nNamedObject namedObject, String selector,nMessageValidator val, boolean autoAck, nNamedPriorityListener namedPriorityListener) throws nSecurityException,
	nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
	nSelectorParserException, nNameAlreadyBoundException, nNameDoesNotExistException
	{
		validateSelector(selector);
		
		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}
		
		// Setup the named object....
		if (namedObject != null)
		{
			// Unacked events of this channel are then managed by the named object's manager.
			setUnackedEventManager(namedObject.getUnackedEventManager());

		}
		
		
		myChannelList.addSub(el, val, this);
		// Replaces any previous priority listener; a null argument is stored as given.
		myChannelList.setNamedPriorityListener(namedPriorityListener);
		

		// request a purge for multiplexers that ask for it, channel watchers and channels with publish keys
		requestPurge = false;
		if(el instanceof nSubscriberMultiplexer)
		{
			requestPurge = ((nSubscriberMultiplexer)el).requestPurge();
		} 
		else if(el instanceof nChannelWatcher)
		{
			requestPurge = true;
		} 
		else if(myChannelList.getAttributes().getPublishKeys() != null && myChannelList.getAttributes().getPublishKeys().length > 0) 
		{
			requestPurge = true;
		}

		// The window is the configured maximum of unacked events; the request carries the object
		// id and this session's server id, and infinite window is always false on this path.
		nUserSubscribe sub = new nUserSubscribe(nca,nConstants.getMaxUnackedEvents(),selector,namedObject.myId,mySession.myServerSessionId,requestPurge, false);
		nEvent reply = null;

		// Set the named subscription state before writing the subscribe event
		myNamedSubId = namedObject.myId;
		myAutoAck = autoAck;

		myNamedSub = namedObject.getName();

		isSharedNamedObject = namedObject.isShared();
		// Kept so the named object stays referenced by this instance after the call returns.
		keepInTheHeap = namedObject;
		myWindowSize = nConstants.getMaxUnackedEvents();

		// Any client exception from the write, including a timeout or pause, reaches the caller as
		// nSessionNotConnectedException after the listener and named state are reset;
		// isSharedNamedObject and myWindowSize keep the values just set.
		try
		{
			reply = writeEvent(sub);
		} catch(nBaseClientException ex)
		{
			myChannelList.deleteSub(el);
			myNamedSubId = -1;
			myAutoAck = false;
			myNamedSub = null;
			throw new nSessionNotConnectedException();
		}

		if(reply instanceof nUserSubscribe)
		{
			// Subscribe OK...
			mySelector = selector;
			if(com.zalvavio.nirvana.base.nConstants.debug)
				fLogger.println(fLogger.sLog,"nUserSub response received for " + getName());
			
			// register the channel list under the channel attributes id returned by the server
			if(namedObject.isShared())
			{
				// A failure here is only logged; the subscription stays in place and the method
				// still returns normally.
				try
				{
					long attrId = ((nUserSubscribe)reply).getChannelAttributesId();
					// The server's attributes id becomes a second key for the same channel list in
					// the session.
					this.mySession.addToChannelList(attrId,this.myChannelList);
				}
				catch(Exception ex)
				{
					if(ex instanceof nSessionNotConnectedException || ex instanceof nRequestTimedOutException)
						fLogger.println("Failed to add channel-attributes-id to list - " + ex);
					else
						fLogger.println(ex);
				}
			}
			return;
		} else
		{
			// Undoes the registration and named state before mapping the reply to an exception.
			myChannelList.deleteSub(el);
			//Reset
			myNamedSubId = -1;
			myAutoAck = false;
			myNamedSub = null;

			if(reply instanceof nSecurity)
			{
				nSecurity err = (nSecurity) reply;
				throw new nSecurityException(err.getMessage());
			} else if (reply instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) reply;
				nBaseClientException bce = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
				if (bce instanceof nChannelNotFoundException)
				{
					throw (nChannelNotFoundException) bce;
				}
				else if (bce instanceof nChannelAlreadySubscribedException)
				{
					throw (nChannelAlreadySubscribedException) bce;
				}
				else if (bce instanceof nSelectorParserException)
				{
					throw (nSelectorParserException) bce;
				}
				else if(bce instanceof nNameDoesNotExistException)
				{
					throw(nNameDoesNotExistException) bce;
				}
				else if(bce instanceof nNameAlreadyBoundException)
				{
					throw(nNameAlreadyBoundException) bce;
				}
			}
			throw handleUnexpectedResponse(reply, "addSubscriber");
		}
	}

	/**
	 * Acknowledges eids with the given window and commit flag; true in the last constructor
	 * position marks an ack, false a rollback. myLastAck changes only on an nAckEvent reply.
	 * Example: eids {5, 7, 9} records 9; an empty array with lastEID 12 records 12.
	 */
	@Override
	protected void sendNamedAck(long lastEID, long []eids, long windowSize, boolean sync, boolean commit) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		nAckEvent ack = new nAckEvent(nca,lastEID,windowSize,eids, commit, true);
		ack.setSynchronous(sync);
		nEvent reply = null;
		reply = writeEvent(ack);
		
		if(reply instanceof nAckEvent)
		{
			if (eids.length > 0)
			{
				this.myLastAck = eids[eids.length - 1];
			}
			else
			{
				this.myLastAck = lastEID;
			}
			nAckEvent ackEvent = (nAckEvent)reply;
			// An event carried in the ack reply is passed to the session's asynchronous handling.
			if (ackEvent.getEvent() != null)
			{
				mySession.handleAsynchronousEvents(ackEvent.getEvent());
			}
		} else 
		{
			if(reply instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) reply;
				nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			}
		}		
	}

	/**
	 * Same request as sendNamedAck with false as the last constructor flag, so the events are
	 * rolled back; myLastAck is not updated on this path.
	 */
	@Override
	protected void sendNamedRollback(long lastAck, long[] eids, long windowSize, boolean sync, boolean commit) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException	{
		nAckEvent ack = new nAckEvent(nca,lastAck,windowSize,eids, commit, false);
		ack.setSynchronous(sync);
		nEvent reply = null;
		reply = writeEvent(ack);
		
		if(reply instanceof nAckEvent)
		{
			nAckEvent ackEvent = (nAckEvent)reply;
			if (ackEvent.getEvent() != null)
			{
				mySession.handleAsynchronousEvents(ackEvent.getEvent());
			}
		} else 
		{
			if(reply instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) reply;
				nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
			}
		}		
	}
	
	
	/**
	 * Asynchronous removal of the given listener.
	 */
	protected void removeSubscriber(nEventListener el) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		removeSubscriber(el, false);
	}
	
	/**
	 * Removes the subscription of this channel, whatever its listener.
	 */
	public void removeSubscriber(boolean sync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// When no list has been found yet, a null listener is passed and the two-argument form
		// looks the list up again.
		removeSubscriber(myChannelList != null ? myChannelList.getSubscriber() : null, sync);
	}

	/**
	 * Sends nRemoveSub for this channel, then removes the listener locally and clears the named
	 * state. The reply is not examined. If writeEvent throws, the listener and named state are
	 * left as they were. When no channel list can be found, nothing is sent.
	 */
	public void removeSubscriber(nEventListener el, boolean sync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
	{
		if(myChannelList == null)
		{
			myChannelList = mySession.findChannel(nca.getUniqueId());
		}
		nRemoveSub sub = null;
		if(myChannelList != null)
		{
			nEvent reply = null;
			// -1 tells the server this is a plain subscription; otherwise myNamedSubId names the
			// named object to detach.
			if(myNamedSub == null) //Not a NamedSubscriber
			{
				sub = new nRemoveSub(nca.getUniqueId(),-1);	
			} else
			{
				sub = new nRemoveSub(nca.getUniqueId(),myNamedSubId);
			}
			sub.setSynchronous(sync);
			reply = writeEvent(sub);
			// Done after the write returns, so the listener stays registered while the request is
			// in flight.
			myChannelList.deleteSub(el);

			myNamedSub = null;
			myNamedSubId = -1;
		} 
	}

	/**
	 * The name comes from nca, not from the channel list.
	 */
	protected String getName()
	{
		return nca.getName();
	}
	/**
	 * Asynchronous form of the two-argument method.
	 */
	protected void addConnectionListener(nChannelConnectionListener l) 
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		addConnectionListener(l,false);
	}

	/**
	 * A null listener does nothing, and a listener already bound is rejected before any request.
	 * The listener is registered before the connection subscribe is sent, and removed again if the
	 * write throws.
	 */
	protected void addConnectionListener(nChannelConnectionListener l, boolean sync) 
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if(l != null)
		{
			nClientChannelList cl = mySession.findChannel(nca.getUniqueId());

			if (cl.containsListener(l))
			{
				throw new nIllegalArgumentException("A Connection Listener is already bound");
			}
			
			cl.addConnectionListener(l);
			
			nConnectionSubscribe csub = new nConnectionSubscribe(nca,true);
			csub.setSynchronous(sync);
			nEvent ev = null;
			try
			{
				ev = writeEvent(csub);
			} catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException ex)
			{
				cl.delConnectionListener(l);
				throw ex;
			}
			// Only a non-null reply clears the channel list's asynchronous queue.
			if (ev != null)
				{
				cl.clearAsyncQueue();
				}
		}
	}

	/**
	 * The unsubscribe request is sent only when the last listener is removed. Example: with two
	 * listeners bound, removing one sends nothing, and removing the second sends the request.
	 */
	protected void removeConnectionListener(nChannelConnectionListener l) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nClientChannelList cl = mySession.findChannel(nca.getUniqueId());
		if(cl != null)
		{
			cl.delConnectionListener(l);
			if (cl.hasListeners() == false)
				{
				nConnectionSubscribe csub = new nConnectionSubscribe(nca,false);
				writeEvent(csub);
				}
		}
	}

	/**
	 * Unlike removeConnectionListener, the unsubscribe request is sent even when no channel list
	 * is found; its reply is not read.
	 */
	protected void removeAllConnectionListener() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nClientChannelList cl = mySession.findChannel(nca.getUniqueId());
		if(cl != null)
		{
			cl.delAllConnectionListener();
		}
		nConnectionSubscribe csub = new nConnectionSubscribe(nca,false);
		nEvent ev = writeEvent(csub);
	}
	
	
	/**
	 * Looks the list up fresh on every call and neither reads nor sets myChannelList.
	 */
	public nClientChannelList getChannelList()
	{
		return mySession.findChannel(nca.getUniqueId());
	}
	
	protected int getType()
	{
		return nca.getType();
	}
	
	/**
	 * The selector is not checked here; a bad selector is reported by the server and mapped to
	 * nSelectorParserException by the callers.
	 */
	protected void validateSelector(String selector) throws nSelectorParserException
	{
		// no selector validation is done on the client
		if (keepInTheHeap != null)
		{
			keepInTheHeap.isShared();
		}	
	}
	
	/**
	 * Commits up to and including eid. The reply is not read; the returned object is the request
	 * that was sent.
	 */
	@Override
	protected nQueueTransactionStatus commit(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException 	{
		nQueueTransactionStatus status =  new nQueueTransactionStatus(nca.getUniqueId(), eid, true);
		writeEvent(status);
		return status;
	}
	/**
	 * An empty array returns null and sends nothing; otherwise the listed ids are sent with the
	 * caller's sync flag.
	 */
	protected nQueueTransactionStatus commit(long[]eids, boolean sync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException 	
	{
		if (eids.length == 0)
			{
			return null;
			}
		nQueueTransactionStatus status =  new nQueueTransactionStatus(nca.getUniqueId(), eids, true, true, sync);
		writeEvent(status);
		return status;
	}
	/**
	 * Single-id rollback; same shape as commit(long) with false in the last argument.
	 */
	@Override
	protected nQueueTransactionStatus rollback(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException {
		nQueueTransactionStatus status =  new nQueueTransactionStatus(nca.getUniqueId(), eid, false);
		writeEvent(status);
		return status;
	}
	/**
	 * Rollback of the listed ids that also passes currentMax; an empty array returns null without
	 * a request.
	 */
	protected nQueueTransactionStatus rollback(long[] eids, long currentMax, boolean sync)throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		if (eids.length == 0)
			{
			return null;
			}
		nQueueTransactionStatus status =  new nQueueTransactionStatus(nca.getUniqueId(), eids, currentMax, sync);
		writeEvent(status);
		return status;
	}
	/**
	 * Same as commit(long[], boolean) but with false as the commit flag; an empty array returns
	 * null.
	 */
	protected nQueueTransactionStatus rollback(long[] eids, boolean sync) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException{
		if (eids.length == 0)
			{
			return null;
			}
		nQueueTransactionStatus status =  new nQueueTransactionStatus(nca.getUniqueId(), eids, false, true, sync);
		writeEvent(status);
		return status;
	}

	/**
	 * Commits every event consumed from the queue up to and including eid.
	 */
	public void commitAllEventsUpToAndIncluding(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// The status object from commit is dropped.
		commit(eid);
	}

	/**
	 * Commits only the given events consumed from the queue.
	 */
	public void commitOnlyTheseEvents(long[] eids) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// Always sent with sync true.
		commit(eids, true);
	}

	/**
	 * Rolls back every event consumed from the queue up to and including eid.
	 */
	public void rollbackAllEventsUpToAndIncluding(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// The status object from rollback is dropped.
		rollback(eid);
	}

	/**
	 * Rolls back only the given events consumed from the queue.
	 */
	public void rollbackOnlyTheseEvents(long[] eids) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{
		// Always sent with sync true.
		rollback(eids, true);
	}

	/**
	 * Does not look the channel list up, so it returns false until some other method has set
	 * myChannelList.
	 */
	public boolean isSubscribed() {

		if(myChannelList != null)
		{
			return myChannelList.isSubscribed();
		}
		return false;
	}
	
	
	/**
	 * Returns the exception rather than throwing it, so callers write throw
	 * handleUnexpectedResponse(...) and the compiler sees the method end there. Example: an
	 * exception event gives "op class [id]: message", any other event gives "op class" plus its
	 * toString, and a null reply gives just op.
	 */
	protected nUnexpectedResponseException handleUnexpectedResponse(nEvent resp, String op) throws nUnexpectedResponseException
	{
		if (resp != null)
		{
			if (resp instanceof nExceptionEvent)
			{
				return new nUnexpectedResponseException(op + " " + resp.getClass().getName()+ " ["+((nExceptionEvent)resp).getExceptionId()+"]: "+((nExceptionEvent)resp).getMessage());
			}
			return new nUnexpectedResponseException(op + " " + resp.getClass().getName()+ " "+resp.toString());
		}
		return new nUnexpectedResponseException(op);
	}

	/**
	 * Only sets the flag; nothing is sent to the server.
	 */
	protected void setSharedNamedObject(boolean isShared)
	{
		this.isSharedNamedObject = isShared;
		
	}

}
