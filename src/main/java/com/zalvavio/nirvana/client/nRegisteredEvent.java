package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * This object contains a set of event properties which are linked to a remote group of properties
 *
 */
public class nRegisteredEvent 
{
	/* Set of properties for this event */
	private nEventProperties myMainProps;
	/**
	 * Pending changes are keyed by property path. For example, a top-level "price" change is
	 * stored under "<>price", and "bid" inside nested "quote" is stored under "<>quote<>bid".
	 */
	private final Hashtable<String, Object> myChangedProps = new Hashtable<String, Object>();
	
	/* Data part of the event */
	private byte[] myData;
	
	/* Event fields */
	private String myTag;
	private String myKeyName;
	private Object myKeyValue;
	private nRegisteredEvent.EventSink mySource;
	private boolean isTransactional;
	private long myLastUpdate;

	/**
	 * Creates a new nRegistered event
	 * @param aKeyName The key field name
	 * @param aKeyValue The key field value
	 * @param aSource The event sink channel
	 * @param aTransactional true if we are publishing transactionally
	 */
	protected nRegisteredEvent(String aKeyName, Object aKeyValue, nChannel aSource, boolean aTransactional)
	{
		myKeyName = aKeyName;
		myKeyValue = aKeyValue;
		myMainProps = new nEventProperties();
		mySource = new EventSink(aSource);
		isTransactional = aTransactional;
		// -1 means no changes are outstanding.
		myLastUpdate = -1;
		
		// establish the key value is in the properties
		addToProperties(myMainProps, myKeyName, myKeyValue);
		
		/* register the update listeners */
		registerListener(myMainProps, "");
	}
	
	/**
	 * Creates a new event
	 * @param aSource The event sink data group
	 */
	protected nRegisteredEvent(nDataGroup aSource)
	{
		myMainProps = new nEventProperties();
		mySource = new EventSink(aSource);
		isTransactional = false;
		myLastUpdate = -1;
		
		/* register the update listeners */
		registerListener(myMainProps, "");
	}
	
	
	/**
	 * Returns the primary key name
	 * @return the primary key name
	 */
	public String getPrimaryKeyName()
	{
		return myKeyName;
	}
	
	/**
	 * Returns the primary key value
	 * @return the primary key value
	 */
	public Object getPrimaryKeyValue()
	{
		return myKeyValue;
	}
	
	/**
	 * Returns the event tag
	 * @return the event tag
	 */
	public String getTag()
	{
		return myTag;
	}
	
	/**
	 * Sets the event tag
	 * @param aTag the tag
	 */
	public synchronized void setTag(String aTag)
	{
		myTag = aTag;
		// A tag or data change updates the timestamp but adds nothing to the changed properties,
		// so getChangeSize does not count it.
		myLastUpdate = fTimer.currentTimeMillis();
	}
	
	/**
	 * Returns the event properties
	 * @return the event properties
	 */
	public nEventProperties getProperties()
	{
		return myMainProps;
	}
	
	/**
	 * Returns the event data
	 * @return the event data
	 */
	public byte[] getData()
	{
		return myData;
	}
	
	/**
	 * Sets the event data
	 * @param aData The event data
	 */
	public synchronized void setData(byte[] aData)
	{
		myData = aData;
		myLastUpdate = fTimer.currentTimeMillis();
	}
	
	
	/**
	 * Returns the time in milliseconds since the last change
	 * @return the time in milliseconds since the last change, 0 means no changes outstanding
	 */
	public long timeSinceLastChange()
	{
		// Returns 0 both when nothing is outstanding and when a change happened within the same
		// millisecond.
		if (myLastUpdate != -1)
		{
			return fTimer.currentTimeMillis() - myLastUpdate;
		}
		return 0;
	}
	
	/**
	 * Returns the number of outstanding changes
	 * @return the number of outstanding changes
	 */
	public int getChangeSize()
	{
		return myChangedProps.size();
	}
	
	/**
	 * Publishes the changes to the properties. Only the changes (and the key) are sent over the wire,
	 * in a transaction if this event is transactional.
	 * @throws nSecurityException 
	 * @throws nSessionPausedException 
	 * @throws nIllegalArgumentException 
	 * @throws nSessionNotConnectedException 
	 * @throws nTransactionException 
	 * @throws nRequestTimedOutException 
	 * @throws nChannelNotFoundException 
	 * @throws nUnexpectedResponseException 
	 */
	public void commitChanges() throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException
	{
		commitChanges(false);
	}
	
	/**
	 * Publishes the changes to the properties. Only the changes (and the key) are sent over the wire,
	 * in a transaction if this event is transactional.
	 * Optionally the entire set of properties will be sent over the wire (if full is true)
	 * @throws nSecurityException 
	 * @throws nSessionPausedException 
	 * @throws nIllegalArgumentException 
	 * @throws nSessionNotConnectedException 
	 * @throws nTransactionException 
	 * @throws nRequestTimedOutException 
	 * @throws nChannelNotFoundException 
	 * @throws nUnexpectedResponseException 
	 */
	public synchronized void commitChanges(boolean full) throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException
	{		
		nEventProperties delta = new nEventProperties();
		if (!full)
		{
			// The key is always sent with a delta; events built for a data group have no key name
			// and send none.
			if (myKeyName != null)
			{
				addToProperties(delta, myKeyName, myKeyValue);
			}
			Enumeration aKeys = myChangedProps.keys();
			while (aKeys.hasMoreElements())
			{
				String aKey = (String)aKeys.nextElement();
				processChanges(delta, aKey, myChangedProps.get(aKey));
			}
		}
		else
		{
			// A full update sends every property, not only the changed ones.
			delta.copy(myMainProps);
		}
		// Pending changes are cleared before publishing, so a publish that throws does not keep
		// them for the next commit.
		myChangedProps.clear();
		myLastUpdate = -1;
		// construct a new event
		nConsumeEvent anEvt = nConsumeEventFactory.create(myTag, delta, myData, 0, true);
		if (anEvt.getHeader()==null)
    {
      anEvt.setHeader(new nHeader());
    }
		// We will only allow merges on properties updates
		// we have to disallow them on full updates
		anEvt.getHeader().setAllowMerge(!full);
	  anEvt.getHeader().setRegistered(true);
		// On a channel, each transactional commit uses its own transaction.
		if (isTransactional)
		{
			mySource.publishTX(anEvt);
		}
		else
		{
			mySource.publish(anEvt);
		}
	}
	
	/**
	 * Fetches the changes from the event and returns as a consumable event
	 * @param full The full set of properties are added to the event
	 * @return a consumable representation of the changes
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nIllegalArgumentException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	protected synchronized nConsumeEvent getChangedEvent(boolean full) throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
	{	
		// Unlike commitChanges, this delta never includes the key, and nothing is published; the
		// pending changes are still cleared.
		nEventProperties delta = new nEventProperties();
		if (!full)
		{
			Enumeration aKeys = myChangedProps.keys();
			while (aKeys.hasMoreElements())
			{
				String aKey = (String)aKeys.nextElement();
				processChanges(delta, aKey, myChangedProps.get(aKey));
			}
		}
		else
		{
			delta.copy(myMainProps);
		}
		myChangedProps.clear();
		myLastUpdate = -1;
		// construct a new event
		nConsumeEvent anEvt = nConsumeEventFactory.create(myTag, delta, myData, 0, true);
		if (anEvt.getHeader() == null)
		{
			anEvt.setHeader(new nHeader());
		}
		// We will only allow merges on properties updates
		// we have to disallow them on full updates
		anEvt.getHeader().setAllowMerge(!full);
		anEvt.getHeader().setRegistered(true);
		return(anEvt);
	}
	
	/**
	 * The underlying Nirvana Data Group to which this event is associated
	 * @return the underlying Nirvana Data Group to which this event is associated
	 */
	protected nDataGroup getDataGroup()
	{
		return( mySource.myGroup );
	}
	
	/**
	 * Ensure that existing properties are updated and new ones are added
	 * @param aProps
	 * @param aPath
	 * @param aValue
	 */
	private void processChanges(nEventProperties aProps, String aPath, Object aValue)
	{
		// Strips the leading separator: "<>quote<>bid" becomes "quote<>bid".
		if (aPath.startsWith("<>")) aPath = aPath.substring(2);
		
		// is this the top root entry
		if (aPath.indexOf("<")==-1 || aPath.indexOf(">")==-1)
		{
			// A path without brackets is a leaf, for example "bid", and is stored directly.
			addToProperties(aProps, aPath, aValue);
		}
		else
		{
			// only nested property paths ("<>") are followed
			int aIdx = aPath.indexOf("<");
			if (aIdx==-1 || aPath.charAt(aIdx+1) != '>') return;
			// For "quote<>bid", the key is "quote" and the recursion continues with "<>bid".
			String aKey = aPath.substring(0, aIdx);
			
			Object aTmp = aProps.get(aKey);
			// A missing intermediate level is created. If a non-properties value already sits at
			// that key, the change is dropped.
			if (aTmp == null)
			{
				nEventProperties aTmpProps = new nEventProperties();
				aProps.put(aKey, aTmpProps);
				processChanges(aTmpProps, aPath.substring(aIdx), aValue);
			}
			else if ((aTmp instanceof nEventProperties))
			{
				processChanges((nEventProperties)aTmp, aPath.substring(aIdx), aValue);
			}
		}		
	}
	
	/**
	 * Registers a nEventPropertyChangeListener with the specified event properties
	 * @param aProps The event properties
	 * @param aPath The path to the specific properties
	 */
	private void registerListener(nEventProperties aProps, String aPath)
	{
		// Nested properties get the path "<>name", and array elements get "<i>name", for example
		// "<0>items".
		aProps.registerListener(new UpdateListener(aPath, myKeyName, this));
		Enumeration en =aProps.getKeysAsStrings();
		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement();
			Object value = aProps.get(key);
			if (value  instanceof nEventProperties)
			{
				registerListener((nEventProperties)value, aPath+"<>"+key);
			}
			else if (value instanceof nEventProperties[])
			{
				nEventProperties[] values = (nEventProperties[])value;
				for (int i=0;i<values.length;i++)
				{
					registerListener(values[i], aPath+"<"+i+">"+key);
				}
			}
		}
	}
	
	/**
	 * Adds the key, value pair to the event properties
	 * @param aProps The event properties
	 * @param aKey The key
	 * @param aVal The value
	 */
	private void addToProperties(nEventProperties aProps, String aKey, Object aVal)
	{
		// Nested properties go through put; other values are written straight into the dictionary.
		if (aVal instanceof nEventProperties)
		{
			aProps.put(aKey, (nEventProperties)aVal);
		}
		else
		{
			aProps.myDictionary.put(aKey, aVal);
		}
	}
	
	/**
	 * Event property change listener
	 */
	private static class UpdateListener implements nEventPropertyChangeListener
    {
        private final String myPath;
        private final String myKey;
        private final nRegisteredEvent myEvent;
        public UpdateListener(String aPath, String aKey, nRegisteredEvent aEvent)
        {
            myPath = aPath;
            myKey = aKey;
            myEvent = aEvent;
        }
        
        /* (non-Javadoc)
         * @see com.zalvavio.nirvana.client.nEventPropertyChangeListener#added(java.lang.String, java.lang.Object, java.lang.Object)
         */
        public void added(String aPropertyName, Object aNewValue, Object aOldValue)
        {
        	// A value equal to the old one is not recorded as a change.
        	if (! aNewValue.equals(aOldValue))
        	{
        		// Locks the same monitor as commitChanges, so a change cannot land between a
        		// commit's copy and its clear.
        		synchronized (myEvent)
        		{
        			myEvent.myChangedProps.remove(myPath+"<>"+aPropertyName);
        			myEvent.myChangedProps.put(myPath+"<>"+aPropertyName, aNewValue);
        			// Newly added nested properties get their own listener, so later edits inside
        			// them are tracked under the longer path.
        			if (aNewValue instanceof nEventProperties)
        			{
        				((nEventProperties)aNewValue).registerListener(new UpdateListener(myPath+"<>"+aPropertyName, myEvent.myKeyName, myEvent));
        			}
        			myEvent.myLastUpdate = fTimer.currentTimeMillis();
        		}
        	}
        }

		/* (non-Javadoc)
		 * @see com.zalvavio.nirvana.client.nEventPropertyChangeListener#deleted(java.lang.String)
		 */
		public void deleted(String aPropertyName)
		{
			synchronized (myEvent)
			{
				// Deleting the key property is never recorded.
				if (aPropertyName.equals(myKey)) return;
				myEvent.myChangedProps.remove(myPath + "<>" + aPropertyName);
				myEvent.myChangedProps.put(myPath + "<>" + aPropertyName,
						"<NRVUPD_KEY_DELETED>");
				myEvent.myLastUpdate = fTimer.currentTimeMillis();
			}
		}
    }
	
	/**
	 * Helper class to publish either to a group or a channel
	 */
	private static class EventSink
    {
		/* channel or group */
		protected final nChannel myChannel;
		/**
		 * Exactly one of the channel or the group is non-null, depending on which constructor was
		 * used.
		 */
		protected final nDataGroup myGroup;

		/**
		 * Creates a EventSink for a channel
		 * @param aChannel
		 */
		public EventSink(nChannel aChannel)
		{
			myChannel = aChannel;
			myGroup = null;
		}
		
		/**
		 * Creates an eventsink for a group
		 * @param aGroup
		 */
		public EventSink(nDataGroup aGroup)
		{
			myGroup = aGroup;
			myChannel = null;
		}
		
		/**
		 * Publish the event to the channel or group
		 * @param aEvent The event
		 * @throws nIllegalArgumentException
		 * @throws nSecurityException
		 * @throws nRequestTimedOutException
		 * @throws nSessionPausedException
		 * @throws nSessionNotConnectedException
		 */
		public void publish(nConsumeEvent aEvent)
				throws nIllegalArgumentException, nSecurityException,
				nRequestTimedOutException, nSessionPausedException,
				nSessionNotConnectedException
		{
			if (myChannel != null)
			{
				myChannel.publish(aEvent);
			}
			else
			{
				myGroup.getSession()
						.writeDataGroup(aEvent, myGroup, false, true);
			}
		}

		/**
		 * Publish the event transactionally to the channel or group
		 * @param aEvent The event
		 * @throws nIllegalArgumentException
		 * @throws nSecurityException
		 * @throws nRequestTimedOutException
		 * @throws nSessionPausedException
		 * @throws nSessionNotConnectedException
		 * @throws nTransactionException
		 * @throws nUnexpectedResponseException
		 * @throws nChannelNotFoundException
		 */
		public void publishTX(nConsumeEvent aEvent)
						throws nIllegalArgumentException, nSecurityException,
						nRequestTimedOutException, nSessionPausedException,
						nSessionNotConnectedException, nTransactionException,
						nUnexpectedResponseException, nChannelNotFoundException
		{
			if (myChannel != null)
			{
				// The transaction is created, used for this single event and committed at once.
				nTransaction nt = nTransactionFactory
						.create(new nTransactionAttributes(myChannel));
				nt.publish(aEvent);
				nt.commit();
			}
			else
			{
				myGroup.getSession()
						.writeDataGroup(aEvent, myGroup, true, true);
			}
		}
    }
}
