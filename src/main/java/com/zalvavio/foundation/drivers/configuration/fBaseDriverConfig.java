package com.zalvavio.foundation.drivers.configuration;

/**
 * The Base configuration for a driver.
 *
 */
public class fBaseDriverConfig extends com.zalvavio.foundation.drivers.configuration.fDriverConfig
{
    public fBaseDriverConfig()
    {
    }

    /**
     * @param name Driver instance name.
     * @param protocol String that identifies the protocol type.
     * @param adapter String representation of the IP address/Hostname where the driver is to be bound.
     * @param port Integer value for the port that this driver will bind to.
     */
    public fBaseDriverConfig(String name, String protocol, String adapter, int port)
    {
        // Auto-start defaults to true when it is not given.
        this(name, protocol, adapter, port, true);
    }

    /**
     * @param name Driver instance name.
     * @param protocol String that identifies the protocol type.
     * @param adapter String representation of the IP address/Hostname where the driver is to be bound.
     * @param port Integer value for the port that this driver will bind to.
     * @param autoStart Indicates whether or not this driver should be started automatically
     */
     public fBaseDriverConfig(String name, String protocol, String adapter, int port, boolean autoStart)
    {
        super(name, protocol, adapter, port, autoStart);
    }

    /**
     * Returns the alias string for this interface.
     * @return String - Name of the alias for this interface
     */
    public String getAlias()
    {
        return myAlias;
    }

    /**
     * Sets the alias name for this interface.  Set to null to remove the alias.
     * @param alias String - Alias of this interface
     */
    public void setAlias(String alias)
    {
        myAlias = alias;
    }

    /**
     * @return int - Returns the drivers backlog size.
     */
    public int getBacklog()
    {
        // Returns the same value as the base getBacklog; myBacklog is serialized by
        // fDriverConfig.writeExternal.
        return myBacklog;
    }

    /**
     * @param backlog - Sets the drivers backlog size
     */
    public void setBacklog(int backlog)
    {
        myBacklog = backlog;
    }

    /**
     * Returns the number of threads to allocate to this driver
     * @return int - the number of threads to allocate to this driver
     */
    public int getThreadCount()
    {
        // Overrides the base version, which always returns 1, so only drivers built on this class
        // report the configured myPoolSize (default 1).
        return myPoolSize;
    }

    /**
     * Sets the number of threads to allocate to this driver
     * @param nThreads - the number of threads to allocate to this driver
     */
    public void setThreadCount(int nThreads)
    {
        // Stored in myPoolSize, which getThreadCount here returns and which fDriverConfig
        // serializes.
        myPoolSize = nThreads;
    }

    /**
     * @return int - Returns the size of the read buffer used by sockets connections to this driver (bytes).
     */
    public int getReadBufferSize()
    {
        return myReadBufferSize;
    }

    /**
     * @param size The new size of the read buffer to be used by socket connections to this driver (bytes).
     */
    public void setReadBufferSize(int size)
    {
        myReadBufferSize = size;
    }

    /**
     * @return int - Returns the size of the write buffer used by sockets connections to this driver (bytes).
     */
    public int getWriteBufferSize()
    {
        return myWriteBufferSize;
    }

    /**
     * @param size The new size of the write buffer to be used by socket connections to this driver (bytes).
     */
    public void setWriteBufferSize(int size)
    {
        myWriteBufferSize = size;
    }

    /**
     * Written as bit 0x01 of the driver flags byte and defaults to DEFAULT_ALLOW_NIO (true).
     */
    public boolean isAllowNIO()
    {
        return allowNIO;
    }

    public void setAllowNIO(boolean allowNIO)
    {
        this.allowNIO = allowNIO;
    }

    /**
     * Defaults to 2 and is serialized as an int after the flags in fDriverConfig.writeExternal.
     */
    public int getSelectorPoolSize()
    {
        return selectorPoolSize;
    }

    public void setSelectorPoolSize(int size)
    {
        selectorPoolSize = size;
    }

    /**
     * Serialized as bit 0x02 of the driver flags byte and defaults to false.
     */
    public boolean useForProxyForward()
    {
        return setForProxyForward;
    }

    /**
     * Enables this driver's use in proxy forward routing.
     *
     * @param setForProxyForward Enables proxy forward routing for this driver
     */
    public void setForProxyForward(boolean setForProxyForward)
    {
        this.setForProxyForward = setForProxyForward;
    }

}
