package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Represents an interface to Enterprise Server that utilises Shared memory as its transport layer
 */
public class nSharedMemoryInterface extends nInterface
{

    public static final int sDefaultBufferSize = 1024000;
    public static final int sDefaultTimeout = 20000;

    /**
     * Constructor
     * @param aTimerValue the timeout value, capped at Integer.MAX_VALUE
     * @throws nAdminIllegalArgumentException thrown if values are invalid
     */
    public nSharedMemoryInterface(long aTimerValue) throws nAdminIllegalArgumentException
    {
        // The adapter field holds the shared memory directory, as getDirectoryPath shows.
        super("unassigned", fConnectionDetails.PROTOCOL_IDENTIFIER.shm, "localhost", 9000, true);
        // The timeout field is an int, so larger values are capped rather than cast. Casting
        // 3000000000L would wrap to -1294967296.
        if (aTimerValue > Integer.MAX_VALUE)
        {
            myAuthTimeOut = Integer.MAX_VALUE;
        }
        else
        {
            myAuthTimeOut = (int) aTimerValue;
        }
        setBufferSize(sDefaultBufferSize);
        
        // Disable interRealm joins for shared memory
        setInterRealmAllow(false);
        
    }
    /**
     * Constructor
     * @param aAdapter location of server interface
     * @throws nAdminIllegalArgumentException thrown if adapter value is empty or nul filled
     */
    public nSharedMemoryInterface(String aAdapter) throws nAdminIllegalArgumentException
    {
        super("unassigned", fConnectionDetails.PROTOCOL_IDENTIFIER.shm, aAdapter, 9000, true);
        myAuthTimeOut = sDefaultTimeout;
        setBufferSize(sDefaultBufferSize);
        
        // Disable interRealm joins for shared memory
        setInterRealmAllow(false);
    }

    /**
     * Overridden to ignore its argument, so neither the constructors nor config loading can turn
     * inter-realm joins on.
     */
    public void setInterRealmAllow(boolean isInterRealmAllowed)
    {
        // Force interRealm joins off.
    }
    
    public boolean isInterRealmAllow()
    {
        return false;
    }
    
    /**
     * @return the directory path
     */
    public String getDirectoryPath()
    {
        return myAdapter;
    }

    /**
     * Sets the shared memory directory
     * @param aPath the directory to use for shared memory
     */
    public void setDirectoryPath(String aPath)
    {
        myAdapter = aPath;
    }


    /**
     * @return the shared memory buffer size
     */
    public int getBufferSize()
    {
        return getRecvBufferSize();
    }
    
    /**
     * @param aBufferSize the size of the shared memory buffer
     */
    public void setBufferSize(int aBufferSize)
    {
        // The shared memory buffer size is stored as the base class receive buffer size.
        setRecvBufferSize(aBufferSize);
    }

    /**
     * Sets the timeout for accept reads and writes to the shared memory buffer
     * @param aTime the time in milliseconds
     */
    public void setTimeout(int aTime)
    {
        myAuthTimeOut = aTime;
    }

    /**
     * @return the timout value for shared memory reads and writes
     */
    public int getTimeout()
    {
        return myAuthTimeOut;
    }

    /**
     * Return the connection URL for this interface
     * @return the URL 
     */
    public String getURL()
    {
        return protocolIdentifier + "://" + myAdapter;
    }

    protected nSharedMemoryInterface()
    {
        super();
    }

    protected nSharedMemoryInterface(fSharedMemoryConfig aConfig, nInterfaceManager aManager) throws nAdminIllegalArgumentException
    {
        super(aConfig, aManager);
        setBufferSize(aConfig.getBufferSize());
        setTimeout(aConfig.getTimeout());
        // This has no effect, since setInterRealmAllow ignores the value. The flag always ends up
        // false.
        setInterRealmAllow(aConfig.isAllowInterRealm());
    }
    protected fDriverConfig convert()
    {
        // The config is built directly rather than through a base convert, so only name,
        // directory, buffer size, timeout and the inter-realm flag are carried.
        fSharedMemoryConfig aConfig = new fSharedMemoryConfig(getName(), getDirectoryPath(), getBufferSize(), getTimeout());
        aConfig.setAllowInterRealm(isInterRealmAllow());
        return aConfig;
    }
}
