package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

//--------------------------------------------------------------------------------------
/**
 * This class is used to control sessions which require further processing before
 * they are properly 'opened'.
 * <P>The main usage of this class is to guard against DOS attacks which exploit
 * the threaded nature of drivers, forcing the server to use up all it's drivers.
 * Basically this class dumps idle unauthorised connections and generates an
 * exception if a threshold is passed.
 */
public class fDriverConnectionMonitor extends fScheduledTask
{
    private static final Vector<fDriverConnectionMonitor> sMyMonitors = new Vector<fDriverConnectionMonitor>();
    private final String2ObjectOpenAddressingHashMap<HostConnections> myTimeOutList;
    private final String myName;
    private long myTimeout;
    private int myMaxCount;
    private int myLevel;
    private boolean close;
    private boolean checkForDOS = true;
    
    //---------------------------------------------------------------------------
    /**
     * Get all the instances in vm
     *
     * @return Vector of all the live instances
     */
    public static Vector<fDriverConnectionMonitor> getMonitors()
    {
        return sMyMonitors;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Create a connection monitor used to govern connections to a specific service
     * on the server. This class monitors unauthorised connections, disconnecting
     * those that take too long to authenticate.
     *
     * @param aName the name to use when logging
     * @param aMaxCount the maximum number of connections per host for unauthorised connections
     * @param aTimeout the time to wait for authentication before disconnecting, in ms
     * @param aLevel level to log at
     */
    public fDriverConnectionMonitor(String aName, int aMaxCount, long aTimeout, int aLevel)
    {
        myTimeOutList = new String2ObjectOpenAddressingHashMap<HostConnections>();
        myMaxCount = aMaxCount;
        myTimeout = aTimeout;
        myLevel = aLevel;
        myName = aName;
        close = false;
        checkForDOS = System.getProperty("CheckForDOS","true").equalsIgnoreCase("true");
        fThreadScheduler.getInstance().addTask(this, 2000L);
        synchronized (sMyMonitors)
        {
            sMyMonitors.add(this);
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * Closes the monitor
     */
    public void close()
    {
        synchronized (sMyMonitors)
        {
            sMyMonitors.remove(this);
        }
        close = true;
        synchronized (myTimeOutList)
        {
            for (HostConnections h : myTimeOutList.values())
                h.closeAll();
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * Get the maximum count
     *
     * @return max count of the object
     */
    public int getMaxCount()
    {
        return myMaxCount;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Sets the maximum number of connections from a particular host before
     * denial of service exceptions are thrown
     *
     * @param aMaxCount max new count of the object
     */
    public void setMaxCount(int aMaxCount)
    {
        myMaxCount = aMaxCount;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Sets the time out for connections
     *
     * @param aTimeout the time to wait in ms for an unauthorised client to
     * authenticate;
     */
    public void setTimeOut(long aTimeout)
    {
        myTimeout = aTimeout;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Add an entry to the map, this method will throw an exception if a maximum number
     * of entries has been exceeded thus allowing the caller to close the driver. If
     * the count is exceeded, then an exceeded count is incremented.
     *
     * @param anEntry
     * @exception IOException when connections reach their maximum
     */
    public void add(fDriverMonitorEntry anEntry) throws IOException
    {
        if (close)
            return;
        
        if (fDriver.sDebug)
            fDriver.log(myName + "> Adding " + anEntry.toString() + " into monitor pool");
        
        synchronized (myTimeOutList)
        {
            HostConnections h = myTimeOutList.get(anEntry.getHostName());
            if (h == null)
            {
                h = new HostConnections(this);
                myTimeOutList.put(anEntry.getHostName(), h);
            }
            if (h.size() >= myMaxCount)
            {
                h.incrementExceedCount();
                if (checkForDOS)
                 throw new IOException(myName + "> Exceeded unauthorised connection count for " + anEntry.getHostName() + ", possible denial of service attack at level " + myLevel);
            }
            h.add(anEntry);
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * Removes an entry from the map after it has succesfully authenticated.
     *
     * @param anEntry
     */
    public void remove(fDriverMonitorEntry anEntry)
    {
        if (fDriver.sDebug)
            fDriver.log(myName + "> Removing " + anEntry + " from monitor pool");
        
        synchronized (myTimeOutList)
        {
            HostConnections h = myTimeOutList.get(anEntry.getHostName());
            if (h != null)
            {
                h.remove(anEntry);
                if (h.size() == 0)
                    myTimeOutList.remove(anEntry.getHostName());
            }
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * Mainly used for performance monitoring
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        String host;
        HostConnections hl;
        
        sb.append(myName).append(" level: ").append(myLevel).append(" Max Count: ").append(myMaxCount).append(" Timeout: ").append(myTimeout).append("\n");
        
        synchronized (myTimeOutList)
        {
            Iterator it = myTimeOutList.keySet().iterator();
            while (it.hasNext())
            {
                host = (String)it.next();
                hl = myTimeOutList.get(host);
                if (hl != null)
                {
                    sb.append("\tHost : ").append(host).append(" has ").append(hl.size()).append(" connections\n");
                    sb.append(hl.toString());
                }
            }
        }
        
        return sb.toString();
    }
    
    //---------------------------------------------------------------------------
    /**
     * Get the name
     *
     * @see com.zalvavio.foundation.threads.fScheduledTask#getName()
     */
    @Override
    public String getName()
    {
        return "Connection Security Monitor";
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.threads.fScheduledTask#reSchedule()
     */
    @Override
    public long reSchedule()
    {
        if (close)
            return -1;
        return 1000L;
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.threads.fScheduledTask#execute()
     */
    public void execute()
    {
        if (close)
            return;
        
        synchronized (myTimeOutList)
        {
            if (myTimeOutList.size() == 0)
                return;
            
            Iterator it = myTimeOutList.values().iterator();
            while (it.hasNext())
            {
                HostConnections h = (HostConnections)it.next();
                
                if (h.size() != 0)
                {
                    // inspect the list of connections on this host
                    h.validate();
                }
                else
                    it.remove();
            }
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * This class keeps track of connections for a single host
     */
    public static final class HostConnections
    {
        private final fDriverConnectionMonitor myMonitor;
        private final ArrayList<fDriverMonitorEntry> myList;
        private long myExceedCount;
        
        //---------------------------------------------------------------------------
        /**
         * Constructor
         *
         * @param aMonitor
         */
        public HostConnections(fDriverConnectionMonitor aMonitor)
        {
            myMonitor = aMonitor;
            myList = new ArrayList<fDriverMonitorEntry>();
            myExceedCount = 0;
        }
        
        //---------------------------------------------------------------------------
        /**
         * Remove an entry
         * @param anEntry
         * @return true if removed
         */
        public boolean remove(fDriverMonitorEntry anEntry)
        {
            return myList.remove(anEntry);
        }
        
        //---------------------------------------------------------------------------
        /**
         * Add an entry to myList
         *
         * @param anEntry
         */
        public void add(fDriverMonitorEntry anEntry)
        {
            myList.add(anEntry);
        }
        
        //---------------------------------------------------------------------------
        /**
         * Returns the size
         * @return size of the object
         */
        public int size()
        {
            return myList.size();
        }
        
        //---------------------------------------------------------------------------
        /**
         * Increments exceed count
         */
        public void incrementExceedCount()
        {
            myExceedCount++;
        }
        
        //---------------------------------------------------------------------------
        /**
         * Returns exceed count
         *
         * @return long exceed count
         */
        public long getExceedCount()
        {
            return myExceedCount;
        }
        
        //---------------------------------------------------------------------------
        /**
         * Close all the drivers
         */
        public void closeAll()
        {
            fDriver driver;
            while (myList.size() != 0)
            {
                driver = myList.remove(0).getDriver();
                try
                {
                    driver.abortAllIO();                    
                    driver.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        //---------------------------------------------------------------------------
        /**
         * This method is called by the monitor to validate entries for this bucket
         */
        public void validate()
        {
            long curTime = fTimer.getTicks();
            
            int i = 0;
            while (i < myList.size())
            {
                fDriverMonitorEntry fe = myList.get(i);
                
                if (fe.getTime() + myMonitor.myTimeout < curTime)
                {
                    if (!fe.getDriver().isClosed())
                        fLogger.log.report(fLogger.sFailure,
                                           myMonitor.myName + " : Authentication: Failed to authenticate, within timeout period " + fe.getDriver().toString() + "[" + fe.getDriver().getId() + "] Driver Connection Open State : " + fe.getDriver().isClosed());
                    // close driver, ensuring removal from list
                    myList.remove(i);
                    fe.getDriver().abortAllIO();
                    try
                    {
                        fe.getDriver().close();
                    }
                    catch (Exception dEx)
                    {
                    }
                }
                else
                    i++;
            }
            if (myExceedCount > 0)
                myExceedCount = myExceedCount * 5 / 6;
        }
        
        //---------------------------------------------------------------------------
        /**
         * Mainly used for performance monitoring
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            StringBuilder sb  = new StringBuilder();
            long curTime = fTimer.getTicks();
            
            for (fDriverMonitorEntry fe : myList)
            {
                String subject="";
                try
                {
                    subject = fe.getDriver().getSubject().toString();
                }
                catch (Throwable e)
                {
                }
                if (subject!=null)
                {
                sb.append("\t\t\t").append(fe.getDriver().getId()).append(" Subject:").append(subject).append(" expires in ").append(fe.getTime() + myMonitor.myTimeout - curTime).append(" ms\n");
                }
                else
                {
                    sb.append("\t\t\t").append(fe.getDriver().getId()).append(" expires in ").append(fe.getTime() + myMonitor.myTimeout - curTime).append(" ms\n");    
                }
            }
            
            return sb.toString();
        }
    }
}
