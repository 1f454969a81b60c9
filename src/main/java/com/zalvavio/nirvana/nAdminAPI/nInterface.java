/*
 * Holds the admin-side settings of one network interface (worker pool size, backlog,
 * authentication timeout, socket buffer sizes, permission flags, selector size and its ACL) and
 * moves them between this object and the driver configuration types. The constructors fill the
 * fields from a stored config, convert writes them back into one, and setViaList pushes a changed
 * ACL through the interface manager. Setters for backlog, thread count and auth timeout reject
 * out-of-range values; the other setters store what they are given.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;

abstract public class nInterface extends nBaseInterface
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.44 $";

	/**
	 * These defaults stay in effect unless the fBaseDriverConfig constructor or a setter replaces
	 * them.
	 */
	protected int myPoolSize = 4;
	protected int myBacklog = 100;
	protected int myAuthTimeOut = 10000;
	private String myAlias;
	private int myRecvBufferSize = 65536;
    private int mySendBufferSize = 65536;
    private boolean allowForInterRealmComms = true;
    private boolean allowClientConnections = true;
    private boolean allowNIO = true;
    private int selectThreadSize = 8;
    private boolean useForProxyForward = false;
    
	protected boolean enablePolicyServer = false;

	protected boolean myAdvertise = true;
	/**
	 * May be null; getViaList and convert create an empty list when it is, and setViaList can
	 * replace it.
	 */
	private nACL myACLs = null;
	/**
	 * Receives ACL updates in setViaList; it is set by the config constructors or setManager and
	 * must be present before a changed list is applied.
	 */
	private nInterfaceManager myManager;

	public boolean isAllowNIO() {
        return allowNIO;
    }
	
    public void setAllowNIO(boolean aAllowNio) {
        allowNIO = aAllowNio;
    }
    
	
    public int getSelectThreadSize() {
        return selectThreadSize;
    }
	
    public void setSelectThreadSize(int aSelectThreadSize) {
        selectThreadSize = aSelectThreadSize;
    }
    
	public boolean isInterRealmAllow() {
        return allowForInterRealmComms;
    }

	public void setInterRealmAllow(boolean aAllowForInterRealmComms) {
        allowForInterRealmComms = aAllowForInterRealmComms;
    }

	public boolean isClientConnectionsAllowed() {
        return allowClientConnections;
    }

	public void setAllowClientConnections(boolean aAllowClientConnections) {
        allowClientConnections = aAllowClientConnections;
    }

	public int getSendBufferSize() {
        return mySendBufferSize;
    }

	public void setSendBufferSize(int sendBufferSize) {
        this.mySendBufferSize = sendBufferSize;
    }

	public int getRecvBufferSize() {
        return myRecvBufferSize;
    }

	public void setRecvBufferSize(int recvBufferSize) {
        this.myRecvBufferSize = recvBufferSize;
    }

	public boolean useForProxyForward() {
        return useForProxyForward;
    }

	public void setUseForProxyForward(boolean aUseForProxyForward) {
        useForProxyForward = aUseForProxyForward;
    }

	public boolean canAdvertise()
	{
		return myAdvertise;
	}

	public void setAdvertise(boolean aAdvertise)
	{
		myAdvertise = aAdvertise;
	}

	/**
	 * Renders the interface as the URL built by the base class.
	 */
	public String toString()
	{
		return getURL();
	}

	public int getBacklog()
	{
		return myBacklog;
	}

	/**
	 * Accepts 1 to 1000 inclusive; for example 0 or 1001 throw and leave the previous backlog in
	 * place.
	 */
	public void setBacklog(int aBacklog) throws nAdminIllegalArgumentException
	{
		if (aBacklog<1 | aBacklog>1000)
		{
			throw new nAdminIllegalArgumentException("Backlog must be between 1 and 1000");
		}
		myBacklog = aBacklog;
	}

	public int getThreadCount()
	{
		return myPoolSize;
	}

	public String getProtocol()
	{
		return myProtocol;
	}

	public int getAuthTimeOut()
	{
		return myAuthTimeOut;
	}

	public String getAdapaterAlias()
	{
		return myAlias;
	}

	public void setAdapterAlias(String aAlias)
	{
		myAlias = aAlias;
	}

	/**
	 * Accepts 100 to 600000 inclusive; the default of 10000 lies inside that range, and a rejected
	 * value leaves the field unchanged.
	 */
	public void setAuthTimeOut(int aTimeOut) throws nAdminIllegalArgumentException
	{
		if (aTimeOut<100 | aTimeOut>600000)
		{
			throw new nAdminIllegalArgumentException("timeout must be between 100 and 600000");
		}
		myAuthTimeOut = aTimeOut;
	}

	/**
	 * Accepts 1 to 1024 inclusive; convert copies this pool size into the config's thread count.
	 */
	public void setThreadCount(int aCount) throws nAdminIllegalArgumentException
	{
		if (aCount<1  | aCount>1024)
		{
			throw new nAdminIllegalArgumentException("ThreadCount must be between 1 and 1024");
		}
		myPoolSize = aCount;
	}

	/**
	 * Never returns null: a missing list is replaced by a new empty one, so callers can edit it in
	 * place and pass it back to setViaList.
	 */
	public nACL getViaList()
	{
		if (myACLs==null)
		{
			myACLs= new nACL();
		}
		return myACLs;
	}

	/**
	 * Stores the list, then only if its changedShape flag is set builds a full driver config with
	 * convert() and hands it to the manager's setACL. Any failure, the manager's included, is
	 * rethrown as nBaseAdminException carrying the original message.
	 */
	public void setViaList(nACL aList) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
	{
		synchronized(this)
		{
			if (myACLs != aList)
				myACLs = aList;
		}
		// Locks the list object itself, so other code holding the same lock cannot interleave with
		// conversion and resetChange.
		synchronized(myACLs)
		{
			try
			{
				if (myACLs.changedShape())
				{
					fDriverConfig myConfig = this.convert();
					myManager.setACL(myConfig);
					// Cleared only after setACL returns; if it throws, the flag stays set and a
					// later call sends the list again.
					myACLs.resetChange();
				}
			}
			catch (Throwable t)
			{
				throw new nBaseAdminException("Failed to convert ACL request:"+t.getMessage());
			}
		}
	}

	public void setManager(nInterfaceManager aMananger)
	{
		myManager = aMananger;
	}
	
	protected nInterface()
	{

	}
	
	protected nInterface(String aName, String aProtocol, String aAdapter, int aPort) throws nAdminIllegalArgumentException
	{
		this( aName,  aProtocol,  aAdapter,  aPort, true);
		
	}
		
	protected nInterface(String aName, String aProtocol, String aAdapter, int aPort, boolean onDisk) throws nAdminIllegalArgumentException
	{
		super(aName, aProtocol,aAdapter,aPort,onDisk);
	}
	
	/**
	 * Copies every general setting from the stored config, overriding the field defaults.
	 */
	protected nInterface(fBaseDriverConfig aConfig, nInterfaceManager aManager) throws nAdminIllegalArgumentException
	{
		super(aConfig,aManager);
		myManager = aManager;
		synchronized(this)
		{
			try
			{
				// A conversion failure is logged and leaves the list null; getViaList and convert
				// then fall back to an empty list.
				myACLs = convertToAdminAPI(aConfig.getACL());
			}
			catch (nBaseAdminException ex)
			{
				nConstants.logger.error("Failed to convert the stored ACL of interface " + getName(), ex);
			}
		}
		myPoolSize = aConfig.getThreadCount();
		myBacklog = aConfig.getBacklog();
		myAuthTimeOut = aConfig.getAuthTimeOut();
		myAdvertise = aConfig.canAdvertise();
		myAutoStart = aConfig.getAutoStart();
		myAlias = aConfig.getAlias();
		mySendBufferSize = aConfig.getWriteBufferSize();
		myRecvBufferSize = aConfig.getReadBufferSize();
		allowForInterRealmComms = aConfig.isAllowInterRealm();
		allowClientConnections = aConfig.isAllowClientConnections();
        allowNIO = aConfig.isAllowNIO();
        selectThreadSize = aConfig.getSelectorPoolSize();
		
		useForProxyForward = aConfig.useForProxyForward();
	}
	
	/**
	 * Only the manager and the ACL come from this config; the other settings keep their field
	 * defaults.
	 */
	protected nInterface(fDriverConfig aConfig, nInterfaceManager aManager) throws nAdminIllegalArgumentException
	{
		super(aConfig,aManager);
		myManager = aManager;
		synchronized(this)
		{
			try
			{
				myACLs = convertToAdminAPI(aConfig.getACL());
			}
			catch (nBaseAdminException ex)
			{
				nConstants.logger.error("Failed to convert the stored ACL of interface " + getName(), ex);
			}
		}
	}
	
	
	/**
	 * Writes these fields into the config after the base class has written its own.
	 */
	protected void convert(fBaseDriverConfig aConfig)
	{
		super.convert(aConfig);
		try
		{
			// Clears the target list first so entries removed here do not survive. A conversion
			// error reaches the caller, so a config without its ACL entries is never sent.
			aConfig.getACL().clear();
			if (myACLs == null)
			{
				myACLs= new nACL();
			}
			convertTofAclList(myACLs,aConfig.getACL());
		}
		catch (Exception e )
		{
			throw new IllegalStateException("Failed to convert the ACL of interface " + getName() + ": " + e.getMessage(), e);
		}

		aConfig.setAdvertise(myAdvertise);
		aConfig.setBacklog(myBacklog);
		aConfig.setAuthTimeOut(myAuthTimeOut);
		aConfig.setThreadCount(myPoolSize);
		// A null alias leaves whatever alias the config already holds.
		if (myAlias!=null)
		{
			aConfig.setAlias(myAlias);
		}
		aConfig.setWriteBufferSize(mySendBufferSize);
		aConfig.setReadBufferSize(myRecvBufferSize);
		
		aConfig.setAllowInterRealm(allowForInterRealmComms);
		aConfig.setAllowClientConnections(allowClientConnections);
		 
		aConfig.setAllowNIO(allowNIO);
        aConfig.setSelectorPoolSize(selectThreadSize);
		aConfig.setForProxyForward(useForProxyForward);
		
	}		

}
