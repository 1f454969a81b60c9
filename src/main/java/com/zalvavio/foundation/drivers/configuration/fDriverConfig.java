package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;

import java.io.IOException;

/**
 * fDriverConfig is the class representing the default configuration
 * settings for all drivers.
 *
 */
public class fDriverConfig extends com.zalvavio.foundation.security.fDefaultSecureObject implements fExternalable, SortedObject
{
    
    public static final long INTERFACE_CONNECT = 0x20L;
    
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.46 $";

    // Every driver instance will be given a name when its created.
    //
    protected String myName;

    // This is the String that describes the protocol to be used by this interface
    //
    protected String myProtocol;

    // This is a boolean that indicates to the realm if this driver should be started when the
    // realm is started.
    //
    protected boolean myAutoStart = true;

    // Flag to indicate if the driver can be advertised.
    //
    protected boolean myAdvertise = true;
    
    // This is a String representation of the IP adapter that this interface will be bound to.
    //
    protected String myAdapter;

    // This is the port number that this driver will use
    //
    protected int myPort;

    // This is value that represents the number of threads to allocate to this
    // driver.
    //
    protected int myPoolSize = 1;

    // Network backlog size for driver
    //
    protected int myBacklog = 100;

    /**
     * Authentication timeout in milliseconds, so 10000 is 10 seconds.
     */
    protected int myAuthTimeOut = 10000;

    protected String myAlias;

    protected boolean allowInterRealm = true;

    //Flag for preventing client connections to this advertised interface that can make up part of the realm network
    protected boolean allowClientConnections = true;

    //Flag for enabling or disabling websocket connections (Default: Enabled)
    protected boolean enableWebSockets = true;
    
    protected boolean hasExtraConfig = false;
    protected boolean hasCORSConfig = false;
    
    /**
     * 128 * 1024 = 131072 bytes. readOrigExternal sets 8192 instead.
     */
    public static final int DEFAULT_READ_BUFFER_SIZE  = 128 * 1024;
    public static final int DEFAULT_WRITE_BUFFER_SIZE = 128 * 1024;
    public static final boolean DEFAULT_ALLOW_NIO     = true;

    protected int myReadBufferSize = DEFAULT_READ_BUFFER_SIZE;
    protected int myWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;
    protected boolean allowNIO = DEFAULT_ALLOW_NIO;
    protected int selectorPoolSize = 2;
    
    protected boolean setForProxyForward = false;
    
    protected boolean enablePolicyServer = false;
    
    protected boolean enableHTTP1_1 = true;

    protected boolean nativeCometAllowed = true;
    
    protected boolean myEnableGZIP = true;
    
	/**
	 * This flag is not part of the serialized form and is not copied by the copy constructor, so a
	 * freshly read instance holds false.
	 */
	protected boolean isVirtual = false;

    /**
     * Default constructor
     */
    public fDriverConfig()
    {
        super(false,false);
    }

    /**
     *
     * @param name
     * @param protocol
     * @param adapter
     * @param port
     */
    public fDriverConfig(String name, String protocol, String adapter, int port)
    {
        this(name, protocol, adapter, port, true);
    }

    /**
     *
     * @param name
     * @param protocol
     * @param adapter
     * @param port
     * @param autoStart
     */
    public fDriverConfig(String name, String protocol, String adapter, int port, boolean autoStart)
    {
        super(false,false);
        myName = name;
        myProtocol = protocol;
        myAutoStart = autoStart;
        myPort = port;
        myAdapter = adapter;
    }

    /**
     * Create a new version of the supplied configuration object
     *
     * @param config fDriverConfig to copy
     */    
    public fDriverConfig(fDriverConfig config)
    {
        this.myName = config.myName;
        this.myProtocol = config.myProtocol;
        this.myAutoStart = config.myAutoStart;
        this.myAdvertise = config.myAdvertise;
        this.myAdapter = config.myAdapter;
        this.myPort = config.myPort;
        this.myPoolSize = config.myPoolSize;
        this.myBacklog = config.myBacklog;
        this.myAuthTimeOut = config.myAuthTimeOut;
        this.myAlias = config.myAlias;
        this.allowInterRealm = config.allowInterRealm;
        this.allowClientConnections= config.allowClientConnections;
        this.enableWebSockets = config.enableWebSockets;
        this.hasExtraConfig = config.hasExtraConfig;
        this.hasCORSConfig = config.hasCORSConfig;
        this.myReadBufferSize = config.myReadBufferSize;
        this.myWriteBufferSize = config.myWriteBufferSize;
        this.allowNIO = config.allowNIO;
        this.selectorPoolSize = config.selectorPoolSize;
        this.setForProxyForward = config.setForProxyForward;
        this.enablePolicyServer = config.enablePolicyServer;
        this.enableHTTP1_1 = config.enableHTTP1_1;
        this.nativeCometAllowed = config.nativeCometAllowed;
        this.myEnableGZIP = config.myEnableGZIP;
    }

    public String getName()
    {
        return myName;
    }

    public void setName(String name)
    {
        myName = name;
    }

    public String getProtocol()
    {
        return myProtocol;
    }

    /**
     * @return the protocol as a PROTOCOL_IDENTIFIER, or null if it is not a known protocol
     */
    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
    {
        try
        {
            return fConnectionDetails.PROTOCOL_IDENTIFIER.values()[fConnectionDetails.getProtocolType(myProtocol)];
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean canAdvertise()
    {
        return myAdvertise;
    }

    public void setAdvertise(boolean canAdvertise)
    {
        myAdvertise = canAdvertise;
    }

    public String getAdapter()
    {
        return myAdapter;
    }

    public void setAdapter(String adapter)
    {
        myAdapter = adapter;
    }

    public void setPort(int port)
    {
        myPort = port;
    }

    public int getPort()
    {
        return myPort;
    }

    public String getURL()
    {
        return  myProtocol + "://" + myAdapter + ":"  + myPort;
    }

    public boolean getAutoStart()
    {
        return myAutoStart;
    }

    public void setAutoStart(boolean autostart)
    {
        myAutoStart = autostart;
    }

    /**
     * Returns the value of the interface authentication timeout.
     *
     * @return int
     */
    public int getAuthTimeOut()
    {
        return myAuthTimeOut;
    }

    /**
     * Set the time out time for authentication
     *
     * @param nTime int value in milliseconds
     */
    public void setAuthTimeOut(int nTime)
    {
        myAuthTimeOut = nTime;
    }

    /**
     * @return Returns the allowInterRealm.
     */
    public boolean isAllowInterRealm()
    {
        return this.allowInterRealm;
    }

    /**
     * @param allowInterRealm The allowInterRealm to set.
     */
    public void setAllowInterRealm(boolean allowInterRealm)
    {
        this.allowInterRealm = allowInterRealm;
    }

    /**
     * @return Returns the allowClientConnections.
     */
    public boolean isAllowClientConnections()
    {
        return allowClientConnections;
    }

    /**
     * @param allowClientConnections The allowClientConnections to set
     */
    public void setAllowClientConnections(boolean allowClientConnections)
    {
        this.allowClientConnections = allowClientConnections;
    }

	/**
	 * Ordering and matching are by name only, so comparisons against a long always return false.
	 */
	public boolean lessThan(long other)
	{
		return false;
	}

	public boolean equals(long other)
	{
		return false;
	}

	/**
	 * Orders by myName against either a name String or another config, and any other type is never
	 * less. A null name sorts first.
	 */
	public boolean lessThan(Object other)
	{
		int nRet;
		if(other instanceof String)
		{
			nRet = compare((String)other);
		}
		else if(other instanceof fDriverConfig)
		{
			nRet = compare(((fDriverConfig)other).myName);
		}
		else
			return false;

		if(nRet < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Equality is by name only. A config equals a String holding its name, and two configs with
	 * the same name are equal whatever their other settings.
	 */
	public boolean equals(Object obj)
    {
        return isMatch(obj);
    }

    /**
     * The hash is based on the name alone to stay consistent with equals. A null name hashes to 0,
     * and compare treats two null names as equal.
     */
    public int hashCode()
    {
        return (myName == null) ? 0 : myName.hashCode();
    }

	public boolean isMatch(Object other)
	{
		if( other instanceof String)
		{
			return ( compare( (String)other ) == 0);
		}
		else if( other instanceof fDriverConfig )
		{
			return ( compare( ((fDriverConfig)other).myName ) == 0);
		}
		else
		{
			return false;
		}
	}

	/**
	 * The field order here is the wire layout. readExternal, and the prefix read by
	 * readOldExternal and readOrigExternal, must follow it exactly.
	 */
	public void writeExternal(fEventOutputStream to) throws IOException
    {
        
        to.writeString(myName);
        to.writeString(myProtocol);
        to.writeString(myAdapter);
        to.writeBoolean(myAutoStart);
        to.writeBoolean(myAdvertise);
        to.writeInt(myPort);
        to.writeInt(myPoolSize);
        to.writeInt(myBacklog);
        to.writeInt(myAuthTimeOut);
        to.writeBoolean(allowInterRealm);
        to.writeInt(myReadBufferSize);
        to.writeInt(myWriteBufferSize);

        // The boolean tells the reader whether an alias string follows; a null alias writes only
        // false.
        to.writeBoolean(myAlias != null);
        if(myAlias != null)
        {
        	to.writeString(myAlias);
        }	
        
        // Bits 8, 16 and 32 are set when their feature is off, so default-on settings leave them
        // clear. For example, allowNIO and nativeCometAllowed on with everything else at its
        // default gives 1 + 64 + 128 = 193. The compound addition narrows this to byte -63, and
        // the bit tests in readExternal still see 0x01, 0x40 and 0x80.
        byte driverFlags = 0;
        if(allowNIO)
            driverFlags+=1;
        if(setForProxyForward)
            driverFlags+=2;
        if(enablePolicyServer)
            driverFlags+=4;
        if(!allowClientConnections) 
            driverFlags+=8;
        if(!enableHTTP1_1) 
            driverFlags+=16;
        if(!enableWebSockets) 
            driverFlags+=32;
        if(nativeCometAllowed)
            driverFlags+=64;
        
        // High bit marks that the extended flags long follows
        driverFlags+=128;
        
        to.writeByte(driverFlags);

        // fHTTPConfig sets hasExtraConfig and hasCORSConfig before calling this method. Its
        // readExternal uses these bits, restored here, to decide which sections follow.
        long clientFlags = 0;
		if(hasExtraConfig)
			clientFlags += 0x01;
		if(hasCORSConfig)
			clientFlags += 0x02;
		if(myEnableGZIP)
			clientFlags += 0x04;
        to.writeLong(clientFlags);
                
        // Read back unconditionally after the flags, whether or not the high bit was set.
        to.writeInt(selectorPoolSize);
        
        // The secure-object state comes last, and every reader calls super.readExternal last as
        // well.
        super.writeExternal(to);
    }

    public void readExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        myName = from.readString();
        myProtocol = from.readString();
        myAdapter = from.readString();
        myAutoStart = from.readBoolean();
        myAdvertise = from.readBoolean();
        myPort = from.readInt();
        myPoolSize = from.readInt();
        myBacklog = from.readInt();
        myAuthTimeOut = from.readInt();
        allowInterRealm = from.readBoolean();
        myReadBufferSize = from.readInt();
        myWriteBufferSize = from.readInt();

        if(from.readBoolean())
        {
        	myAlias = from.readString();
        }	
        
        // The inverted bits 0x08, 0x10 and 0x20 read back as true when clear, matching
        // writeExternal.
        byte flags = from.readByte();
        allowNIO = (flags & 0x01) != 0;
        setForProxyForward = (flags & 0x02) != 0;
        enablePolicyServer  = (flags & 0x04) != 0 ;
        allowClientConnections = (flags & 0x08) == 0;
        enableHTTP1_1  = (flags & 0x10) == 0 ;
        enableWebSockets = (flags & 0x20) == 0;
        nativeCometAllowed = (flags & 0x40) != 0;

        // Without the high bit no long follows, and the three client flags keep their current
        // values.
        if((flags & 0x80) != 0)
        {
            long cflags = from.readLong();
    		hasExtraConfig = (cflags & 0x01) != 0;
    		hasCORSConfig = (cflags & 0x02) != 0; 
    		myEnableGZIP = (cflags & 0x04) != 0;
        }
        
        selectorPoolSize = from.readInt();
        
        super.readExternal(from);
    }

    /**
     * Reads the older layout, which ends after the alias. It has no flags byte, client flags or
     * selector pool size, so those fields keep their current values.
     */
    public void readOldExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        
        myName = from.readString();
        myProtocol = from.readString();
        myAdapter = from.readString();
        myAutoStart = from.readBoolean();
        myAdvertise = from.readBoolean();
        myPort = from.readInt();
        myPoolSize = from.readInt();
        myBacklog = from.readInt();
        myAuthTimeOut = from.readInt();
        allowInterRealm = from.readBoolean();
        myReadBufferSize = from.readInt();
        myWriteBufferSize = from.readInt();
    	if(from.readBoolean())
    	{
    		myAlias = from.readString();
    	}	
        
        super.readExternal(from);
    }
    
    /**
     * Reads the oldest layout, which also lacks the inter-realm flag and the buffer sizes. These
     * are set to true and 8192 bytes instead of being read.
     */
    public void readOrigExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        
        myName = from.readString();
        myProtocol = from.readString();
        myAdapter = from.readString();
        myAutoStart = from.readBoolean();
        myAdvertise = from.readBoolean();
        myPort = from.readInt();
        myPoolSize = from.readInt();
        myBacklog = from.readInt();
        myAuthTimeOut = from.readInt();
        allowInterRealm = true;
        myReadBufferSize = 8192;
        myWriteBufferSize = 8192;
    	if(from.readBoolean())
    	{
    		myAlias = from.readString();
    	}	
        
        super.readExternal(from);
    }
    
    /**
     * Null-safe name comparison: a null name sorts before any non-null name, and two nulls compare
     * equal.
     */
    private int compare(String other )
	{
		if(myName == null)
			return other == null ? 0 : -1;
		if(other == null)
			return 1;
		return myName.compareTo(other);
	}

    /**
     * Returns the number of threads for the driver
     * @return int - the number of threads for the driver
     */
    public int getThreadCount()
    {
        // Always returns 1 here; fBaseDriverConfig overrides it to return myPoolSize.
        return 1;
    }

    /**
     * Returns the backlog for the driver
     * @return int - the backlog for the driver
     */
    public int getBacklog()
    {
        return myBacklog;
    }

    public void setVirtual(boolean val){
    	isVirtual=val;
    }
    
    public boolean isVirtual(){
    	return isVirtual;
    }
}
