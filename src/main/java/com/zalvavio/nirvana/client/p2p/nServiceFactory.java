package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Vector;

/**
 * @deprecated This class has been deprecated and may be removed in a future release.
 * 
 */
@Deprecated
public class nServiceFactory extends Observable
{
	protected nSession 				mySession;
	protected nServiceInfoList 		myCurrentServices;
	protected nChannelAttributes 	myAttribs;
	protected nChannel 				myServiceInfo;
	protected String 				myUsername = null;
	protected nRemoteServiceClient 	myRemoteNamingServer = null;
	private ConnectionListener 		myListener;
	private boolean doClose = false;

	/**
	 * A static id representing a stream service.
	 */
	public static final int nStreamServiceType = 0;
	
	/**
	 * A static id representing an event service.
	 */
	public static final int nEventServiceType = 1;
	
	/**
	 * Constructs a new nserviceFactory which uses the supplied session
	 *
	 * @param aSession the session to use with this factory
	 * @exception nBaseClientException if the service factory is unable to subscribe to the P2P channel
	 */
	public nServiceFactory(nSession aSession) throws nBaseClientException
	{
		// The caller owns this session, so doClose stays false and close() leaves the session
		// open.
		mySession =aSession;
		myUsername=mySession.getSubjectObject().toString();
		init();
	}
	/**
	 * Constructs a new nserviceFactory which uses the internally constructed session from the specified session attributes
	 *
	 * @param aAttributes the session attributes to use to create a session
	 * @exception nBaseClientException if the service factory is unable to use the session attributes to create or subscribe to the P2P channel
	 */
	public nServiceFactory(nSessionAttributes aAttributes) throws nBaseClientException
	{
		this(aAttributes, null);
	}
	/**
	 * Constructs a new nserviceFactory which uses the internally constructed session from the specified session attributes and subject
	 *
	 * @param aAttributes the session attributes to use to create a session
	 * @param aSubject optional subject to use, the default session subject is used if not specified
	 * @exception nBaseClientException if the service factory is unable to use the session attributes to create or subscribe to the P2P channel
	 */
	public nServiceFactory(nSessionAttributes aAttributes, String aSubject) throws nBaseClientException
	{
		if (aAttributes==null) throw new nIllegalArgumentException("Null Session Attributes argument specified");
		try
		{
			// aSubject may be null; it is kept as the user name handed to every service this
			// factory creates.
			myUsername = aSubject;
			mySession =nSessionFactory.create(aAttributes, aSubject);
			mySession.init();
		}catch (nBaseClientException bi)
		{
			// The half-built session is closed before rethrowing so a failed init does not leave
			// it open; errors from that close are ignored.
			try
			{
				nSessionFactory.close(mySession);
			} catch (Exception e) {}
			throw bi;
		}
		mySession.enableThreading();
		// This factory created the session, so close() must close it too.
		doClose=true;
		init();
	}

	/**
	 * Find a service by a particular name
	 *
	 * @param aName the name of the service required
	 * @exception nIllegalArgumentException if an invalid argument is supplied
	 * @return an nserviceInfo class describing the service specified
	 */
	public final nServiceInfo findService(String aName) throws nIllegalArgumentException
	{
		if (aName == null) throw new nIllegalArgumentException("Null Service Name argument supplied");
		if (aName.trim().equals("")) throw new nIllegalArgumentException("0 length Service Name argument supplied");
		nServiceInfoContainer anInfo = null;
		synchronized (myCurrentServices)
		{
			for (int x=0; x<myCurrentServices.size(); x++)
			{
				anInfo = myCurrentServices.elementAt(x);
				// Names match case-insensitively, and only client-side entries count; services this
				// factory publishes itself are never returned.
				if (anInfo.myInfo.getName().equalsIgnoreCase(aName) && anInfo.myInfo.client) return anInfo.myInfo;
			}
		}
		return null;
	}
	protected void removeService(String aName) throws nIllegalArgumentException
	{
		if (aName == null) throw new nIllegalArgumentException("Null Service Name argument supplied");
		if (aName.trim().equals("")) throw new nIllegalArgumentException("0 length Service Name argument supplied");
		nServiceInfoContainer anInfo = null;
		synchronized (myCurrentServices)
		{
			for (int x=myCurrentServices.size()-1; x>=0; x--)
			{
				anInfo = myCurrentServices.elementAt(x);
				if (anInfo.myInfo.getName().equalsIgnoreCase(aName) && anInfo.myInfo.client) myCurrentServices.remove(x);
			}
		}
	}
	
	/**
	 * A method that returns an Enumeration of all the services, used in conjunction with event services
	 *
	 * @return an Enumeration of all known nserviceInfo objects
	 */
	public final Enumeration getAllServices()
	{
		// The services are copied into a new Vector, so the enumeration is not affected by later
		// changes to the service list.
		Vector aServiceList = new Vector();
		synchronized (myCurrentServices)
		{
			for (int x=0; x<myCurrentServices.size(); x++)
			{
				aServiceList.addElement(myCurrentServices.elementAt(x).myInfo);
			}
		}
		return aServiceList.elements();

	}

	/**
	 * Method for getting the number of services
	 *
	 *@return the number of services
	 */
	public int numberOfServices()
	{
		return myCurrentServices.size();
	}

	/**
	 * Close this services factory
	 */
	public final void close()
	{
		try
		{
			if (myRemoteNamingServer != null)
			{
				myRemoteNamingServer.close();
			}
			// Each entry is removed before its services are shut down. An exception ends this loop
			// and leaves the remaining entries in place.
			while (myCurrentServices.size() != 0)
			{
				nServiceInfoContainer anInfo = myCurrentServices.elementAt(0);
				myCurrentServices.remove(0);
				anInfo.myInfo.closeAll();
			}
		}
		catch (Exception bi)
		{
			fLogger.println(fLogger.sFailure,bi);
		}
		try
		{
			// The session is closed only when this factory created it. The listener is removed
			// afterwards, and any failure here is ignored.
			if (doClose)
			{
				nSessionFactory.close(mySession);
			}
			if (myListener != null) myServiceInfo.removeConnectionListener(myListener);
		}
		catch (Exception a) {}
	}
	/**
	 * Checks to see if the service factory is connected to a realm.
	 *
	 * @return True if the service factory is connected and false otherwise
	 */
	public final boolean isConnected()
	{
		return mySession.isConnected();
	}

	/**
	 * Connects to the specified service
	 * @param aService The service to connect to - e.g. <code>findService("ABC");</code>
	 * @return a new nservice object representing the connection
	 * @exception nBaseClientException if there is a problem subscribing to the service 
	 * @exception IOException if the service cannot be connected
	 */
	public final nService connectToService(nServiceInfo aService) throws nBaseClientException, IOException
	{
		return connectToService(aService,-1);
	}
	/**
	 * Connects to the specified service
	 * @param aService The service to connect to - e.g. <code>findService("ABC");</code>
	 * @param aTimeout time in milliseconds to wait for the service, -1 to wait indefinitely
	 * @return a new nservice object representing the connection
	 * @exception nBaseClientException if there is a problem subscribing to the service 
	 * @exception IOException if the service cannot be connected
	 */
	public final nService connectToService(nServiceInfo aService, long aTimeout) throws nBaseClientException, IOException
	{
		if (aService == null) throw new nIllegalArgumentException("Null Service Info argument specified");
		if (aTimeout < -1) throw new nIllegalArgumentException("Invalid timeout argument specified");
		
		long timeWaited=0;
		nService aRet = null;
		nServiceInfo info = aService;
		// findName is case-sensitive and matches any entry. When it finds nothing, the service is
		// looked up again with findService, and the info found that way is used instead of
		// aService.
		if (myCurrentServices.findName(aService.getName())==null)
		{
			info = null;
			// Polls once a second. With aTimeout 2500 the IOException comes after the third miss
			// (3000 > 2500); with 0 it comes after the first; -1 never gives up.
			while (info == null)
			{
				info = findService(aService.getName());
				if (info==null) 
				{
					try
					{
						Thread.sleep(1000);
					}catch (Exception e) {}
					timeWaited=timeWaited+1000;
					if (timeWaited>aTimeout && aTimeout!=-1) throw new IOException("Service failed to connect within the timeout specified");
				}
			}
		}
		if (info.getType()==nStreamServiceType)
		{
			// When this factory owns its session, the session is not passed to the service;
			// otherwise the caller's session is passed through.
			if (doClose)
			{
				aRet=new nStreamService(info, true, myUsername, false);	
			}
			else
			{
				aRet=new nStreamService(info, true, myUsername, mySession, false);
			}
		}
		else if (info.getType()==nEventServiceType)
		{
			if (doClose)
			{
				aRet=new nEventService(info, true, myUsername, false);	
			}
			else
			{
				aRet=new nEventService(info, true, myUsername, mySession, false);
			}
		}
		info.addService(aRet);
		return aRet;
	}


	/**
	 * Creates an Event based service with the specified name and description
	 *
	 * @param aName name of the service to create - e.g. "ABC"
	 * @param aDesc description of the service to create - e.g. "Example Service"
	 * @return  a new nServerService class representing the server side of the service
	 * @exception nBaseClientException if name or description is null or the service cannot be created
	 */
	public final nServerService createEventService(String aName, String aDesc) throws nBaseClientException 
	{
		return createEventService(aName, aDesc, -1);
	}
	
	public final nServerService createEventService(String aName, String aDesc, long aTimeout) throws nBaseClientException
	{
		if (aName == null) throw new nIllegalArgumentException("Null service name argument specified");
		if (aDesc == null) throw new nIllegalArgumentException("Null service description argument specified");
		// nServiceInfo normalises the name, so "/My Service.v1" is published as "My-Service-v1".
		nServiceInfo aServerService = new nServiceInfo(aName, aDesc, mySession, nEventServiceType);
		return new nServerService(aServerService, myAttribs, myUsername, aTimeout);
	}

	/**
	 * Creates an Stream based service with the specified name and description
	 *
	 * @param aName name of the service to create - e.g. "ABC"
	 * @param aDesc description of the service to create - e.g. "Example Service"
	 * @return  a new nServerService class representing the server side of the service
	 * @exception nBaseClientException if name or description is null or the service cannot be created
	 */
	public final nServerService createStreamService(String aName, String aDesc) throws nBaseClientException 
	{
		return createStreamService(aName, aDesc, -1);
	}
	
	private nServerService createStreamService(String aName, String aDesc, long aTimeout) throws nBaseClientException
	{
		if (aName == null) throw new nIllegalArgumentException("Null service name argument specified");
		if (aDesc == null) throw new nIllegalArgumentException("Null service description argument specified");
		nServiceInfo aServerService = new nServiceInfo(aName, aDesc, mySession, nStreamServiceType);
		return new nServerService(aServerService, myAttribs, myUsername, aTimeout);
	}

	private void handleNewConnection(String id,String[] aSubject,String aSelector)
	{
		nServiceInfo anInfo = new nServiceInfo(id,aSubject,aSelector,mySession);

		// A selector without a backquote yields no name and is ignored.
		if (anInfo.getName() == null) return;
		nServiceInfoContainer aContainer = new nServiceInfoContainer(id,anInfo);
		try
		{
			// A service with the same name is already known. The existing info is reused so that
			// the nService objects attached to it get the reconnect callbacks, and it is stored
			// under the new connection id.
			if (findService(aContainer.myInfo.getName())!=null)
			{
				//This service may have bounced - we have found a service of the same name and possibly a different session ID
				nServiceInfo anOtherInfo = findService(aContainer.myInfo.getName());
				removeService(anOtherInfo.getName());
				aContainer = new nServiceInfoContainer(id,anOtherInfo);
				anOtherInfo.serviceReconnected();
				//Notify any service listeners we have now got this service
				try
				{
					setChanged();
					notifyObservers(aContainer.myInfo);
				}
				catch (Throwable tt)
				{
				}
				try
				{
					myCurrentServices.add(aContainer);
				}catch (Exception bi)
				{
				}
				String anOldId = anOtherInfo.getId();
				//Reset the ID of the service to the new sessionID
				anOtherInfo.resetId(id);
				//Check to see if this was a real bounce or a subnetwork bounce
				if (anOldId.equalsIgnoreCase(anInfo.getId())) return;
				// Both ids are compared up to the first ':' of the new id. When the prefixes
				// match, the existing services are kept and the method ends here.
				if (anOldId.regionMatches(true,0,anInfo.getId(),0,anInfo.getId().indexOf(":"))) return;
				// The ids differ, so every service on the old info is shut down and entries of
				// this name are cleared; the add below then puts the container back.
				anOtherInfo.closeAll();

				//There may be duplicates of this service in the list
				synchronized (myCurrentServices)
				{
					for (int x=myCurrentServices.size()-1; x>=0; x--)
					{
						if (myCurrentServices.elementAt(x).myInfo.getName().equals(aContainer.myInfo.getName())) myCurrentServices.remove(x);
					}
				}
			}
		}catch (nIllegalArgumentException biexp)
		{
			//Should never happen but report it
			fLogger.println(fLogger.sFailure,biexp);
		}
		try
		{
			myCurrentServices.add(aContainer);
		}catch (Exception bi)
		{
			fLogger.println(fLogger.sFailure,bi);
		}
		setChanged();
		// Observers get the info parsed from this connection, even when the list now holds the
		// reused one.
		notifyObservers(anInfo);

		//If we have just found the naming service and a remote service client has not been created do so
		if ((anInfo.getName().equalsIgnoreCase("NirvanaP2PNameService") && myRemoteNamingServer==null))
		{
			try
			{
				myRemoteNamingServer = new nRemoteServiceClient(anInfo,this);
			}catch (Exception e)
			{
			}
		}
	}

	final void handleRemoteService(nEventProperties aProps) throws Exception
	{
		// Adverts from this factory's own realm are skipped, since those services are already
		// known through the channel.
		if (aProps.getString("RealmName").equalsIgnoreCase(mySession.getServerRealmName())) return;
		nServiceInfo anInfo = new nServiceInfo(aProps.getString("RealmName"),aProps.getString("Name"),aProps.getString("Desc"),new nSessionAttributes(aProps.getStringArray("Rname")),aProps.getStringArray("Subject"),aProps.getInt("Type"));
		nServiceInfoContainer aContainer = new nServiceInfoContainer(anInfo.getId(),anInfo);
		try
		{
			myCurrentServices.add(aContainer);
		}catch (Exception bi)
		{
			fLogger.println(fLogger.sFailure,bi);
		}
		setChanged();
		notifyObservers(anInfo);
	}

	private void handleDelConnection(String id)
	{
		// Matching entries are only marked offline and stay in the list, so a later connection
		// with the same name takes the reconnect path.
		nServiceInfoContainer[] infos = myCurrentServices.findId(id);
		if (infos != null)
		{
			for (int x=0; x<infos.length; x++)
			{
				infos[x].myInfo.serviceDisconnected();
				setChanged();
				notifyObservers(infos[x].myInfo);
			}
		}
	}

	private void init() throws nBaseClientException
	{
		// Every factory shares this channel, and the first one to use it creates it.
		myAttribs = new nChannelAttributes("/-p2p/serviceinfo",0,0,nChannelAttributes.SIMPLE_TYPE);
		try
		{
			myServiceInfo = mySession.findChannel(myAttribs);
		}catch (nChannelNotFoundException bi)
		{
			myServiceInfo = mySession.createChannel(myAttribs);
		}
		// The list has to exist before the listener is added, because the listener callbacks read
		// and change it.
		myCurrentServices = new nServiceInfoList();
		myListener = new ConnectionListener();
		myServiceInfo.addConnectionListener(myListener,true);
	}

	/**
	 * Container class for storing the ID and <code>nServiceInfo</code> in a list
	 */
	public static final class nServiceInfoContainer
	{
		final String myConnectionId;
		final nServiceInfo myInfo;
		/**
		 * Numeric connection IDs are not used, so these never match.
		 */
		public boolean lessThan(long aConId){return false;}
		public boolean equals(long aConId){return false;}

		/**
		 * Constructs a new nserviceInfoContainer
		 *
		 * @param id The connection ID of the serviceInfo to store
		 * @param info the nserviceInfo to store
		 */
		public nServiceInfoContainer(String id,nServiceInfo info)
		{
			myConnectionId=id;
			myInfo=info;
		}
		/**
		 * The argument is compared against this container, not the other way round, so lessThan(x)
		 * is true when this id sorts after x. A String is matched against the connection id, an
		 * nServiceInfo against this info's id, and any other type never matches.
		 */
		private int compare(Object rhs)
		{
			if (rhs instanceof String)
			{
				return ((String)rhs).compareTo(myConnectionId);
			}
			else if (rhs instanceof nServiceInfo)
			{
				return ((nServiceInfo)rhs).getId().compareTo(myInfo.getId());
			}
			else if (rhs instanceof nServiceInfoContainer)
			{
				return ((nServiceInfoContainer)rhs).myConnectionId.compareTo(myConnectionId);
			}
			return 1;
		}
		public boolean lessThan(Object aCon) {return (compare(aCon) < 0);}
		public boolean isMatch(Object aCon) {return (compare(aCon)==0);}
		@Override
		@Deprecated
		public boolean equals(Object aCon) {return isMatch(aCon);}


		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			// The hash uses only the connection id; a null id gives 0.
			return myConnectionId==null?0:myConnectionId.hashCode();
		}
	}

	static final class nServiceInfoList
	{
		private Vector myVector;

		public nServiceInfoList()
		{
			myVector = new Vector();
		}

		public synchronized nServiceInfoContainer findName(String name)
		{
			nServiceInfoContainer aRet;
			for (int x=0; x<myVector.size(); x++)
			{
				aRet = (nServiceInfoContainer)myVector.elementAt(x);
				// The name match is exact and case-sensitive, unlike findService.
				if (aRet.myInfo.getName().equals(name)) return aRet;
			}
			return null;
		}

		/**
		 * Returns every entry whose info id equals id; with no match the array is empty, never
		 * null.
		 */
		public nServiceInfoContainer[] findId(String id)
		{
			nServiceInfoContainer aRet;
			Vector aTemp = new Vector();
			for (int x=0; x<myVector.size(); x++)
			{
				aRet = (nServiceInfoContainer)myVector.elementAt(x);
				if (aRet.myInfo.getId().equals(id))
				{
					aTemp.add(aRet);
				}
			}
			nServiceInfoContainer[] aFinal = new nServiceInfoContainer[aTemp.size()];
			for (int x=0; x<aTemp.size(); x++)
			{
				aFinal[x] = (nServiceInfoContainer)aTemp.elementAt(x);
			}
			return aFinal;
		}

		public int indexOf(nServiceInfo aInfo)
		{
			int anIndex = -1;
			for (int x=0; x<myVector.size(); x++)
			{
				if (((nServiceInfoContainer)myVector.elementAt(x)).myInfo.getName().equals(aInfo.getName())) return x;
			}
			return anIndex;
		}

		public void add(nServiceInfoContainer aContainer)
		{
			myVector.add(aContainer);
		}

		public nServiceInfoContainer elementAt(int i)
		{
			return (nServiceInfoContainer)myVector.elementAt(i);
		}

		public void remove(int i)
		{
			myVector.removeElementAt(i);
		}

		public int size()
		{
			return myVector.size();
		}

		/**
		 * An identical instance is removed first if found; otherwise the first entry that equals
		 * the container is removed. At most one entry is removed.
		 */
		public void del(nServiceInfoContainer aContainer)
		{
			for (int x=0; x<myVector.size(); x++)
			{
				if (myVector.elementAt(x) == aContainer)
				{
					myVector.removeElementAt(x);
					return;
				}
				else if (myVector.elementAt(x).equals(aContainer))
				{
					myVector.removeElementAt(x);
					return;
				}
			}
		}
	}

	final class ConnectionListener implements nChannelConnectionListener
	{
		public final void newConnection(String id,String[] aSubject,String aSelector,String peerversion,String peerSessionVersion, String peerProdId, String encryption, String manuFac, String p2pVer, String protoVer, boolean isCluster, boolean isSupportsReplayTTL)
		{
			// Each " OR " part is handled as its own service under the same connection id. For
			// example, "A OR B OR C" is handled as "A", "B" and "C".
			if (aSelector.indexOf(" OR ")!=-1)
			{
				//Multiple selector
				int anIndex  = aSelector.indexOf(" OR ");
				int anOldIndex = 0;
				while (anIndex != -1)
				{
					String aCurSelector = aSelector.substring(anOldIndex,anIndex);
					handleNewConnection(id,aSubject,aCurSelector);
					anOldIndex=anIndex+4;
					// Once the index has been set to the selector length, the last part has been
					// handled and the loop ends.
					if (anIndex!=aSelector.length())
					{
						anIndex  = aSelector.indexOf(" OR ",anIndex+4);
						if (anIndex==-1)
						{
							anIndex=aSelector.length();
						}
					}
					else
					{
						anIndex=-1;
					}
				}
			}
			else
			{
				handleNewConnection(id,aSubject,aSelector);
			}
		}

		public final void delConnection(String id)
		{
			handleDelConnection(id);
		}
	}
}
