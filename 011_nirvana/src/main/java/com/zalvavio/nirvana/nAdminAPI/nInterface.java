package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * An interface is typically used to specify connectivity/protocol
 * settings between the Enterprise Server and another party e.g. another
 * Enterprise Server or a client.
 */
public abstract class nInterface extends nBaseInterface {
    /**
     * These are the inclusive millisecond bounds enforced by setAuthTimeOut.
     */
    public static final int AUTH_TIME_MIN_VALUE = 100;
    public static final int AUTH_TIME_MAX_VALUE = 600000;

    protected int myBacklog = 100;
    protected int myAuthTimeOut = 10000;
    private String myAdapterAlias;
    /**
     * The default buffer sizes come from the client constants when the object is created. The
     * config constructor overwrites them.
     */
    private int myRecvBufferSize = com.zalvavio.nirvana.client.nConstants.getSocketReceiveBufferSize();
    private int mySendBufferSize =  com.zalvavio.nirvana.client.nConstants.getSocketSendBufferSize();
    private boolean allowForInterRealmComms=true;
    private boolean allowClientConnections=true;
    private boolean allowNIO=true;
    protected int myPoolSize = 10;
    private int selectThreadSize =2;
    protected boolean enablePolicyServer= false;
    protected boolean myAdvertise = true;

    /**
     * Returns the allow NIO setting.
     *
     * @return boolean - the allowNIO setting.
     */
    public boolean isAllowNIO()
    {
    	return allowNIO;
    }
    
    /**
     * Sets the allow NIO setting.
     *
     * @param boolean - the allowNIO setting.
     */
    public void setAllowNIO(boolean allowNio)
    {
    	this.allowNIO = allowNio;
    }
    
    /**
     * Returns the selector pool size
     *
     * @return int - the selectThreadSize.
     */
    public int getSelectThreadSize()
    {
    	return selectThreadSize;
    }
    
    /**
     * Sets the selector pool size
     *
     * @param int - the selectThreadSize.
     */
    public void setSelectThreadSize(int size)
    {
    	// Unlike setThreadCount, this accepts any value without a range check.
    	this.selectThreadSize = size;
    }
    
    /**
     * Returns the allowForInterRealmComms setting.
     *
     * @return boolean - the allowForInterRealmComms setting.
     */
    public boolean isInterRealmAllow()
    {
    	return allowForInterRealmComms;
    }
    
    /**
     * Sets the allowForInterRealmComms setting.
     *
     * @param boolean - the allowForInterRealmComms setting.
     */
    public void setInterRealmAllow(boolean allow)
    {
    	allowForInterRealmComms = allow;
    }
    
    /**
     * Returns the boolean value of allowing clients to connect to this interface.
     *
     * @return boolean - the allow client connection setting.
     */
    public boolean isClientConnectionsAllowed() {
    	return allowClientConnections;
    }
    
    /**
     * Sets the boolean value to allow client to connect to this interface.
     *
     * @param boolean - the allow client connection setting.
     */
    public void setAllowClientConnections(boolean clientConnect) {
        allowClientConnections = clientConnect;
    }
    
    /**
     * Returns the send buffer size.
     *
     * @return int - the send buffer size.
     */
    public int getSendBufferSize()
    {
    	return mySendBufferSize;
    }

    /**
     * Sets the send buffer size.
     *
     * @param int - the send buffer size.
     */
    public void setSendBufferSize(int size)
    {
    	// There is no range check here; any int, including zero or a negative value, is stored and
    	// later written to the config.
    	if (this.mySendBufferSize != size) {
    		this.mySendBufferSize = size;
    	}
    }

    /**
     * Returns the receive buffer size.
     *
     * @return int - the receive buffer size.
     */
    public int getRecvBufferSize()
    {
    	return myRecvBufferSize;
    }

    /**
     * Sets the receive buffer size.
     *
     * @param int - the receive buffer size.
     */
    public void setRecvBufferSize(int size)
    {
    	// There is no range check here; any int, including zero or a negative value, is stored and
    	// later written to the config.
    	if (this.myRecvBufferSize != size) {
    		this.myRecvBufferSize = size;
    	}
    }


    /**
     * Returns the advertise setting.
     *
     * @return boolean - the advertise setting.
     */
    public boolean canAdvertise()
    {

    	return myAdvertise;
    }

    /**
     * Sets the advertise setting.
     *
     * @param boolean - the advertise setting.
     */
    public void setAdvertise(boolean advertise)
    {

    	this.myAdvertise = advertise;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
	// The string form is the interface URL, so two interfaces with the same URL print alike.
	return getURL();
    }

    /**
     * Returns the current backlog setting.
     *
     * @return int
     *            the current backlog setting.
     */
    public int getBacklog() 
    {
	return myBacklog;
    }

    /**
     * Sets the backlog.
     *
     * @param myBacklog
     *            the socket related backlog setting. Must be between 1 and 1000.
     * @throws nAdminIllegalArgumentException
     *            thrown if the backlog is not between 1 and 1000.
     */
    public void setBacklog(final int myBacklog) throws nAdminIllegalArgumentException 
    {
	// The bounds are inclusive: 1 and 1000 are accepted, 0 and 1001 throw.
	if (myBacklog < 1 || myBacklog > 1000) 
	{
	    throw new nAdminIllegalArgumentException("Backlog must be between 1 and 1000");
	}
	this.myBacklog = myBacklog;
    }

    /**
     * Returns the number of threads.
     *
     * @return the number of threads.
     */
    public int getThreadCount() 
    {
	return myPoolSize;
    }

    /**
     * Returns the protocol identifier of this interface.
     *
     * @return String the protocol identifier.
     */
    public String getProtocol()
    {
	return protocolIdentifier.toString();
    }

    /**
     * Returns the timeout waiting for interface authentication
     *
     * @return the timeout setting
     */
    public int getAuthTimeOut() 
    {
	return myAuthTimeOut;
    }

    /** 
     * @return the adapter alias
     */
    public String getAdapaterAlias() 
    {
	return myAdapterAlias;
    }

    /**
     * @param mAdapterAlias the adapter alias to set
     */
    public void setAdapterAlias(String mAdapterAlias) 
    {
	this.myAdapterAlias = mAdapterAlias;
    }

    /**
     * Sets the authentication time out.
     *
     * @param myAuthTimeOut
     *            the time to set - must be between 100 and 600000 milliseconds.
     * @throws nAdminIllegalArgumentException
     *            thrown if the timeout value is not between 100 and 600000.
     */
    public void setAuthTimeOut(final int myAuthTimeOut) throws nAdminIllegalArgumentException 
    {
	// Both bounds are inclusive and in milliseconds: 100 ms up to 600000 ms, which is 10 minutes.
	// The default of 10000 is 10 seconds.
	if (myAuthTimeOut < AUTH_TIME_MIN_VALUE || myAuthTimeOut > AUTH_TIME_MAX_VALUE) 
	{
	    throw new nAdminIllegalArgumentException("Timeout must be between "+ AUTH_TIME_MIN_VALUE +" and "+ AUTH_TIME_MAX_VALUE);
	}
	this.myAuthTimeOut = myAuthTimeOut;
    }

    /**
     * Sets the thread count.
     *
     * @param myPoolSize
     *            the thread count setting. Must be between 1 and 1024.
     * @throws nAdminIllegalArgumentException
     *            thrown if the thread count is not between 1 and 1024.
     */
    public void setThreadCount(final int myPoolSize) throws nAdminIllegalArgumentException 
    {
	// The bounds are inclusive: 1 to 1024 threads.
	if (myPoolSize < 1 || myPoolSize > 1024) 
	{
	    throw new nAdminIllegalArgumentException("ThreadCount must be between 1 and 1024");
	}
	this.myPoolSize = myPoolSize;
    }

    private nACL myACLs = null;
    private nInterfaceManager myManager;

    /**
     * Returns the via list applied to this interface.
     *
     * @return the via list applied to this interface.
     */
    public nACL getViaList() 
    {
	// This creates the list lazily, so the method never returns null. It is not synchronized,
	// unlike setViaList.
	if (myACLs == null)
	{
	    myACLs = new nACL();
	}
	return myACLs;
    }

    /**
     * Sets the via list for this interface and, if its contents changed,
     * pushes the updated ACL to the interface manager.
     *
     * @param list
     *            The via list to be set for this interface.
     * @throws nBaseAdminException
     * @throws nNodeException
     * @throws nInsufficientPrivilegesException
     */
    public void setViaList(nACL list)
    throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException 
    {
	synchronized (this) 
	{
	    // This is an identity test. Passing the instance already held keeps it, and its own change
	    // flag still decides whether a push happens.
	    if (myACLs != list) 
	    {
		myACLs = list;
	    }
	}
	// This lock is taken only after the lock on this is released. A null list leaves myACLs null,
	// so this statement throws NullPointerException rather than nBaseAdminException.
	synchronized (myACLs)
	{
	    try 
	    {
		// The ACL is pushed only when its shape changed. resetChange runs only after setACL
		// returns, so a failed push leaves the change flag set and the next call retries it.
		if (myACLs.changedShape())
		{
		    fDriverConfig config = convert();
		    myManager.setACL(config);
		    myACLs.resetChange();
		}			        
	    } catch (Throwable e) 
	    {
		// Any Throwable, including a null manager, is rethrown as nBaseAdminException carrying
		// only the message text.
		throw new nBaseAdminException("Failed to convert ACL request:"+ e.getMessage());
	    }
	}
    }

    /**
     * Sets the interface manager used to apply ACL changes.
     *
     * @param manager
     *            the interface manager.
     */
    public void setManager(nInterfaceManager manager)
    {
    	this.myManager = manager;
    }

    /**
     * Creates a new instance of this class.
     */
    protected nInterface() 
    {
	super();
    }

    /**
     * Creates a new interface with the specified name, protocol, host and port.
     * The interface will automatically be started.
     *
     * @param name
     *            the name for the interface.
     * @param protocol
     *            the protocol identifier for this type of interface.
     * @param host
     *            the IP address to listen on.
     * @param port
     *            the port to listen on.
     */
    protected nInterface(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String host, int port) throws nAdminIllegalArgumentException
    {
	// This delegates with autoStart set to true.
	this(name, protocol, host, port, true);
    }

    /**
     * Creates a new interface with the specified name, protocol, host and port.
     *
     * @param name
     *            the name for the interface.
     * @param protocol
     *            the protocol identifier for this type of interface.
     * @param host
     *            the IP address to listen on.
     * @param port
     *            the port to listen on.
     * @param autoStart
     *            if true, the interface will automatically be started when
     *            created.
     */
    protected nInterface(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String host, int port, boolean autoStart) throws nAdminIllegalArgumentException
    {
	super(name, protocol, host, port, autoStart);
    }

    /**
     * Creates a new instance of this class initialized with the values from the
     * supplied <code>fBaseDriverConfig</code> object.
     *
     * @param cfg
     *            the <code>fBaseDriverConfig</code> object used to initialize
     *            the instance.
     */
    protected nInterface(fBaseDriverConfig cfg,nInterfaceManager manager) throws nAdminIllegalArgumentException 
    {
	super(cfg,manager);
	// The manager is assigned so that a later setViaList can push ACL changes through it.
	myManager = manager;
	synchronized (this) 
	{
	    try 
	    {
		// If conversion fails, the error is logged and myACLs stays null. getViaList and convert
		// later replace it with an empty nACL.
		myACLs = convertToAdminAPI(cfg.getACL());
	    } catch (nBaseAdminException e) 
	    {
		nConstants.logger.error("Failed to convert the stored ACL of interface " + getName(), e);
	    }
	}

	// The values read from cfg here skip the range checks in setThreadCount, setBacklog and
	// setAuthTimeOut, so out-of-range settings can be loaded this way.
	myPoolSize = cfg.getThreadCount();
	myBacklog = cfg.getBacklog();
	myAuthTimeOut = cfg.getAuthTimeOut();
        
        myAdvertise = cfg.canAdvertise();
        myAutoStart = cfg.getAutoStart();
        this.myAdapterAlias = cfg.getAdapterAlias();
        this.mySendBufferSize = cfg.getWriteBufferSize();
        this.myRecvBufferSize = cfg.getReadBufferSize();
        this.allowForInterRealmComms = cfg.isAllowInterRealm();
        this.allowClientConnections = cfg.isAllowClientConnections();
        this.allowNIO = cfg.isAllowNIO();
        this.selectThreadSize = cfg.getSelectorPoolSize();
    }

    /**
     * Creates a new instance of this class initialized with the values from the
     * supplied <code>fDriverConfig</code> object.
     *
     * @param cfg
     *            the <code>fDriverConfig</code> object used to initialize the
     *            instance.
     */
    protected nInterface(fDriverConfig cfg,nInterfaceManager manager) throws nAdminIllegalArgumentException 
    {
	super(cfg,manager);
	myManager = manager;
	// In this constructor only the manager and the ACL are set here. The other settings of this
	// class keep their field defaults.
	synchronized (this) 
	{
	    try 
	    {
		myACLs = convertToAdminAPI(cfg.getACL());
	    } catch (nBaseAdminException e) 
	    {
		nConstants.logger.error("Failed to convert the stored ACL of interface " + getName(), e);
	    }
	}
    }

    /**
     * Copies all settings of the instance into the supplied
     * <code>fBaseDriverConfig</code> object.
     *
     * @param cfg
     *            the config object to copy the settings into.
     */
    protected void convert(fBaseDriverConfig cfg) 
    {
	super.convert(cfg);
	try 
	{
	    // The target ACL is cleared first so it holds only myACLs' entries. A failure reaches the
	    // caller, so a config without its ACL entries is never sent.
	    cfg.getACL().clear();
	    if (myACLs == null)
	    {
		myACLs = new nACL();
	    }
	    convertTofAclList(myACLs, cfg.getACL());
	} catch (Exception e)
	{
	    throw new IllegalStateException("Failed to convert the ACL of interface " + getName() + ": " + e.getMessage(), e);
	}

	cfg.setAdvertise(myAdvertise);
	cfg.setBacklog(myBacklog);
	cfg.setAuthTimeOut(myAuthTimeOut);
	cfg.setThreadCount(myPoolSize);
        // A null alias leaves whatever alias cfg already holds.
        if(myAdapterAlias!=null) {
           cfg.setAdapterAlias(myAdapterAlias);
        }
        cfg.setWriteBufferSize(mySendBufferSize);
        cfg.setReadBufferSize(myRecvBufferSize);
        cfg.setAllowInterRealm(allowForInterRealmComms);
        cfg.setAllowClientConnections(allowClientConnections);
        cfg.setAllowNIO(allowNIO);
        cfg.setSelectorPoolSize(selectThreadSize);
    }
}
