package com.zalvavio.nirvana.nAdminAPI;

import java.util.Observable;

/**
 * An interface of a realm as the admin API sees it: its configuration (getInterface), whether it
 * runs, and the usage figures the realm last sent for it. Observers are told when either changes.
 */
public class nInterfaceStatus extends Observable
{
    /** Status values, as the realm reports them */
    public static final int STOPPED = 0;
    public static final int STARTED = 1;
    public static final int PAUSED = 2;
    public static final int ERROR = 3;

    private nInterface myInterface;
    private int myStatus;
    private String myErrorMessage;
    private com.zalvavio.nirvana.nAdmin.nInterfaceStatus myStats;

    nInterfaceStatus(nInterface aInterface, int aStatus, String aErrorMessage)
    {
        myInterface = aInterface;
        myStatus = aStatus;
        myErrorMessage = aErrorMessage;
    }

    public nInterface getInterface()
    {
        return myInterface;
    }

    void setInterface(nInterface aInterface)
    {
        myInterface = aInterface;
        setChanged();
    }

    /**
     * @return STOPPED, STARTED, PAUSED or ERROR
     */
    public int getStatus()
    {
        return myStatus;
    }

    public void setStatus(int aStatus)
    {
        myStatus = aStatus;
        setChanged();
    }

    /**
     * @return why the interface is in error, or null
     */
    public String getErrorMessage()
    {
        return myErrorMessage;
    }

    void setErrorMessage(String aMessage)
    {
        myErrorMessage = aMessage;
        setChanged();
    }

    /**
     * Takes the usage figures the realm sent and tells the observers.
     */
    void update(com.zalvavio.nirvana.nAdmin.nInterfaceStatus aStats)
    {
        myStats = aStats;
        myStatus = aStats.getStatus();
        setChanged();
        notifyObservers();
    }

    public long getTotalConnections()
    {
        return myStats == null ? 0 : myStats.getTotalConnections();
    }

    public long getTotalFailedConnections()
    {
        return myStats == null ? 0 : myStats.getFailedConnections();
    }

    /**
     * @return total time spent authenticating connections, in ms
     */
    public long getTotalAuthenticationTime()
    {
        return myStats == null ? 0 : myStats.getAuthTime();
    }

    /**
     * @return accept threads now idle
     */
    public int getCurrentIdleCount()
    {
        return myStats == null ? 0 : myStats.getIdleThreads();
    }

    /**
     * @return how often the accept thread pool ran out of threads
     */
    public int getPoolExhaused()
    {
        return myStats == null ? 0 : myStats.getExhaustedCount();
    }

    /**
     * @return time connections waited for an accept thread, in ms
     */
    public long getWaitTime()
    {
        return myStats == null ? 0 : myStats.getExhaustedTime();
    }

    /**
     * @return bytes read per second
     */
    public int getReadBandWidth()
    {
        return myStats == null ? 0 : (int) myStats.getByteRX();
    }

    /**
     * @return bytes written per second
     */
    public int getWriteBandWidth()
    {
        return myStats == null ? 0 : (int) myStats.getByteTX();
    }

    /**
     * @return bytes read in all, or -1 if the realm does not monitor bandwidth
     */
    public long getTotalReads()
    {
        return myStats == null ? com.zalvavio.nirvana.nAdmin.nInterfaceStatus.BANDWITH_TOTAL_UNINITIALIZED : myStats.getReadTotal();
    }

    /**
     * @return bytes written in all, or -1 if the realm does not monitor bandwidth
     */
    public long getTotalWrites()
    {
        return myStats == null ? com.zalvavio.nirvana.nAdmin.nInterfaceStatus.BANDWITH_TOTAL_UNINITIALIZED : myStats.getWriteTotal();
    }

    public String toString()
    {
        return myInterface == null ? super.toString() : myInterface.toString();
    }
}
