/*
 * Describes the server's client-connection tuning settings as a list of entries and applies
 * incoming configuration items to the static settings of the networking classes. getEntries reads
 * each setting's current value from those classes' static state, so the list mirrors whatever
 * values are in place at call time. configure walks a configuration object's items and writes each
 * recognised key back into that same state. The class holds only two settings of its own, the
 * priority read mode and the spin-lock client cap, and both are static, so every instance shares
 * them. setInitialDefaults writes two fixed values that configure can later overwrite.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.io.fConnectionAsyncSpinLockReadHandler;
import com.zalvavio.foundation.io.fConnectionPeakWriteHandler;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fWriteHandlerFlushManager;
import com.zalvavio.foundation.threads.fProcessNIOQueue;

/**
 * Implements the configuration listener so that configure receives the whole item list in one
 * call. Instances keep no per-instance state, so every instance reads and writes the same statics.
 */
public class cConnectionConfig extends cBaseConfig implements fConfigurationListener
{
    /**
     * Used both as the name passed to the base constructor and as the result of getName. Because
     * it is a non-final static, reassigning it changes getName for every instance but not the name
     * already handed to the base class.
     */
    public static String sName = "Connection Config";
    /**
     * The three read modes have values 0, 1 and 2, which follow the order Disabled, Selector
     * Based, Thread Spin given in the PriorityReadType hint; that is why the entry's range is 0 to
     * 2.
     */
    public static final int sPriorityReadDisabled = 0;
    public static final int sPriorityReadSelect = 1;
    public static final int sPrioritySpinLock = 2;    
    
    /**
     * The current priority read mode stays selector based until a PriorityReadType item arrives.
     * configure stores the raw integer without checking it against these constants.
     */
    public static int sPriorityReadingType = sPriorityReadSelect;
    /**
     * This is half the processor count using integer division. For example, 8 processors give 4
     * and a single processor gives 0. The matching entry allows values from 0 up to the full
     * processor count.
     */
    public static int sMaxSpinLockClients = Runtime.getRuntime().availableProcessors() / 2;
    
    public cConnectionConfig()
    {
        // The description and the two false flags are passed unchanged to cBaseConfig.
        super(sName, "Client Connection Configuration", false, false);
    }
    
    public String getName()
    {
        return sName;
    }
    
    /**
     * Seeds sixteen buffer managers and four flush threads. These are the values that
     * BufferManagerCount and NetworkMonitorThreads report in getEntries until configure sets
     * others.
     */
    @Override
    public void setInitialDefaults()
    {
        fNIOManager.setBufferManagerSize(16);
        fWriteHandlerFlushManager.getInstance().setFlushCount(4);

    }
    /**
     * Builds one entry per setting in a fixed order. Each entry carries the key, the current value
     * as text, a description, a hint, an integer kind code and a minimum and maximum. Values are
     * read fresh from static state on every call, so a call made after configure shows the applied
     * values.
     */
    @Override
    public cConfigEntry[] getEntries()
    {
        // A raw Vector holds the entries until they are copied into a typed array at the end.
        Vector list = new Vector();
        // Each key here must equal, ignoring case, a string compared in configure; otherwise an
        // edited value would never be applied.
        list.add(new cConfigEntry("IdleSessionTimeout", Long.toString(cConstants.myIdleSessionDelay), "If there has been no communication from a client for the configured number of milliseconds, the client is deemed idle and is disconnected. This typically occurs when there are network issues between a client and the server.", "If the value is too low, the chance of disconnecting a valid session is high", 2, 10000, Long.MAX_VALUE));
        list.add(new cConfigEntry("HandshakeTimeout", Integer.toString(cConstants.getHandshakeTimeout()), " \tThe number of milliseconds that the server will wait for the session to be established. Default is 1000, i.e. 1 second", "A small number will impact slow connections", 1, 1000, Long.MAX_VALUE));
        list.add(new cConfigEntry("ConnectionDelay", Long.toString(cConstants.myConnectionDelay), "When the server has exceeded the connection count, how long to hold on to the connection before disconnecting. Default is 60000.", "If this is too low the server will be busy with reconnection attempts", 2, 10, 60000));
        // The lower bound is -1 rather than 0 because -1 is the no-limit value described in this
        // entry.
        list.add(new cConfigEntry("MaxNoOfConnections", Integer.toString(cConstants.sMaxNoOfConnections), "Sets the maximum concurrent connections to the server, -1 indicates no restriction, default is -1. ", "Reducing this to a small number will cause clients to be rejected", 1, -1, Long.MAX_VALUE));
        list.add(new cConfigEntry("KeepAlive", Long.toString(fConnection.getKeepAlive()), "The number of milliseconds the server will wait before sending a heartbeat. Default is 60000. ", "A small number will cause undue network traffic", 2, 5000, Long.MAX_VALUE));
        list.add(new cConfigEntry("FlexKeepAlive", Long.toString(fConnection.getFlexKeepAlive()), "The number of milliseconds the server will wait before sending a heartbeat for Adobe Flex clients. Default is 25000. ", "A small number will cause undue network traffic", 2, 5000, 60000));
        // Boolean settings, here and further down, use kind 3 with the full long range as bounds.
        list.add(new cConfigEntry("EnablePriorityMessaging", Boolean.toString(fPriorityQueueFactory.sPriorityQueuesEnabled),"Enables server side prioritisation of messages sent to clients. This is false by default", "Select true to enable priority messaging", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        list.add(new cConfigEntry("PriorityQueueCount", Integer.toString(fPriorityQueueFactory.sPriorityQueueNumber), "Sets the number of queues to divide priority levels between, up to a maximum of 10 queues.","Select a number between 2 and 10",1, 2, 10));
        // The high and low water marks have minimums of 100 and 50, and the low mark's hint says
        // it must stay below the high mark. configure sets each mark on its own.
        list.add(new cConfigEntry("QueueHighWaterMark", Integer.toString(fConnectionSettings.getHWMark()),"The number of events in a client output queue before the server stops sending events. Default is 100.","A small number will cause undue work on the server",1,100, Long.MAX_VALUE));
        list.add(new cConfigEntry("QueueLowWaterMark", Integer.toString(fConnectionSettings.getLWMark()),"The number of events in the clients queue before the server resumes sending events. Default is 50.","Must be less than the high water mark",1, 50, Long.MAX_VALUE));
        // The value is built by string concatenation because sMyReadCount is read as a field
        // rather than through a getter. The allowed range is 1 to 20.
        list.add(new cConfigEntry("ReadCount", ""+fConnectionAsyncReadHandler.sMyReadCount, "Number of times the thread will loop around waiting for an event to be delivered before returning","Usefull if reading large bursty events from clients",2, 1, 20));
        list.add(new cConfigEntry("OutputBlockSize", Integer.toString(fEventOutputStream.getDefaultBufferSize()),"The size of the application-level buffer used when streaming events. If the size is exceeded during streaming, the buffer is immediately emptied, and its contents transmitted over the network. Typically, each connection has its own buffer for outbound streaming. Default is 1400. ","A small number increases network overhead, a large number increases memory requirements",1,100, Long.MAX_VALUE));
        
        
        // The six wh entries tune peak write handling. All but whMaxEventsPerSecond are fields of
        // fConnectionPeakWriteHandler; the last one lives in fConnectionSettings.
        list.add(new cConfigEntry("whMaxEventsBeforeFlush",""+fConnectionPeakWriteHandler.sMaxNoEventsBeforeFlush, "Total number of events that can be sent before a flush must be done","If this number is too small then too many flushes will result",2,1, 10000));
        list.add(new cConfigEntry("whMaxTimeBetweenFlush",""+fConnectionPeakWriteHandler.sMaxTimeBetweenFlushes, "Total number of milliseconds to wait before a flush is done","If this number is too large then latencies will increase",2,1, 1000));
        list.add(new cConfigEntry("whEventThresholdCount",""+fConnectionPeakWriteHandler.sPeakCountSize, "Number of events to exceed in the whEventThresholdTime to detect a peak","This number should be small enough to trigger peaks",2,1, 2000));
        list.add(new cConfigEntry("whEventThresholdTime",""+fConnectionPeakWriteHandler.sPeakDetectSize, "Number of milliseconds to sample the event rate to detect peaks","If too large then detecting peaks may be delayed",2,1, 2000));
        list.add(new cConfigEntry("whPeakTrailDelay",""+fConnectionPeakWriteHandler.sPeakWriteTrailDelay, "When a peak is detected how long to stay in this state before returning to normal","If this is too large then latencies may be larger then expected",2,100, 5000));
        list.add(new cConfigEntry("whMaxEventsPerSecond",""+fConnectionSettings.sMyMaxNoOfEventsPerSecond, "Specifies the total number of events per second that a realm will send to clients before switching modes into peak mode","If this number is small then the server will go into peak mode too soon and latencies will start to increase",2,1000, Long.MAX_VALUE));
        
        
        list.add(new cConfigEntry("BufferQueueSize", ""+fConnectionDetails.sBufferSize, "Number of buffers to queue before we stop reading from the socket.","If this is small we would block and performance may drop, the larger it is the more memory we use",1,10, 1000));
        list.add(new cConfigEntry("MaxBufferSize", Integer.toString(cConstants.getMaxBufferSize()), "The maximum buffer size that the server will accept. Default is 1048576.", "The larger the size the more memory overhead",1, 1024, Long.MAX_VALUE));
        // The value is read from the flush manager singleton, whose count setInitialDefaults seeds
        // at 4. The description says the change needs a restart, and configure only stores the new
        // count.
        list.add(new cConfigEntry("NetworkMonitorThreads", ""+fWriteHandlerFlushManager.getInstance().getFlushCount(), "The number of threads to allocate to flushing client data, Please note this will only take effect after a restart", "Depending on the number of concurrent clients the latencies during load my be higher then expected",2,2, 100));
        list.add(new cConfigEntry("MaxWriteCount",""+fProcessNIOQueue.getLoopCount(),"When writing many events to a client the write pool thread may continue to send the events before returning to the pool to process other clients requests. So, for example if its set to 5, then the thread will send 5 events from the clients queue to the client before returning to the pool to process another request.","If this number is small it creates additional CPU overhead",1,5, 100));
        // These five buffer entries, along with NIOSelectArray further down, are always listed.
        // configure applies them only while fNIOManager.available() is true.
        list.add(new cConfigEntry("UseDirectBuffering",""+fNIOManager.useDirectByteBuffers(),"If true the server will allocate DirectByteBuffers to use for network I/O, else the server will use HeapByteBuffers, the main difference is where the JVM will allocate memory for the buffers the DirectByteBuffers perform better","For the best performance the DirectByteBuffers would be better",3 ,Long.MIN_VALUE, Long.MAX_VALUE));
        list.add(new cConfigEntry("AllowBufferReuse",""+fNIOManager.allowBufferReuse(),"If set to true then buffers will be allocated from the buffer pool and once finished with returned to the pool. If set to false then buffers are allocated on the fly and then left for the system to free them. It is best to leave this set to true.","For object creation limitiation it would be best to set this to true",3 ,Long.MIN_VALUE, Long.MAX_VALUE));
        list.add(new cConfigEntry("BufferPoolSize", ""+fNIOManager.getBufferCount(), "The underlying Nirvana IO utilizes buffers from a pool. By default we preload the pool with this number of buffers. As the reads/writes require buffers they are allocated from this pool, then once used are cleared and returned. If the size is too small we end up creating and destroying buffers, if too large we have a pool of buffers which are not used taking up memory.", "If too small the server may spend time creating them when needed",1,100, 10000));
        list.add(new cConfigEntry("BufferManagerCount",""+fNIOManager.getBufferManagerSize(), "The number of Buffer Managers that the server will allocate. This is used during startup to size and manage the netowrk buffers. ", "This does not need to be large but rule of thumbe would be 1 per core",1,1, 256));
        list.add(new cConfigEntry("BufferSize",""+fNIOManager.getBufferSize(),"This specifies the default size of the network buffers that Nirvana uses for its NIO. If small, then Nirvana will require more buffers (up to the maximum specified by BufferPoolSize) to send an event. If too large, then memory may be wasted on large, unused buffers. These buffers are reused automatically by the server, and are used to transfer data from the upper application layer to the network. So, for example, the server might use all BufferPoolSize buffers to stream from 1 application level buffer (depending on the relative sizes of the buffers). An efficient size would be about 40% more than the average client event, or 5K (whichever is largest).","If too small the server will send many small buffers",1,1024, 1048576));
        list.add(new cConfigEntry("IdleDriverTimeout",""+fServerDriver.myInactiveDriverTimeout ,"Specifies the time in milliseconds that a communications driver can be idle before being deemed as inactive. When this happens the server will automatically close and remove the driver", "This must be greater than the keep alive timeout else all connections will be closed due to inactivity",1,120000, Long.MAX_VALUE));
        // Enumerated settings use kind 4 and put the choice names in the hint. The 1 to 5 range
        // excludes 0, which configure still accepts and maps as its comment shows.
        list.add(new cConfigEntry("WriteHandlerType",""+fConnectionSettings.sMyWriteHandlerType ,"Specifies the type of write handler to use", "<Parameters Default, Buffered, Direct, Peak, Flush, Queued/>",4,1, 5));
        // Reports sPriorityReadingType as a number, so the selector-based default appears as 1.
        list.add(new cConfigEntry("PriorityReadType",""+sPriorityReadingType ,"If enabled then high priority sessions will be enabled to run spin locks waiting to read", "<Parameters Disabled, Selector Based, Thread Spin/>",4,0, 2));
        // Kind 5 is used only here. The upper bound is computed on each call from the processor
        // count, so it can differ between machines.
        list.add(new cConfigEntry("PriorityReadSpinLockMaxConnections",""+sMaxSpinLockClients ,"Maximum number of clients allowed to allocate high priority spin locks", "",5,0, Runtime.getRuntime().availableProcessors()));
        list.add(new cConfigEntry("PriorityReadSpinLockTime",""+fConnectionAsyncSpinLockReadHandler.spinTime ,"Maximum number of clients allowed to allocate high priority spin locks", "",1,1, 10000));
        list.add(new cConfigEntry("CometReadTimeout",""+fServerHTTPBaseDriver.getReadTimeOut() ,"Specifies the time the server will wait for a client to complete sending the data", "",1,1000, 120000));
        list.add(new cConfigEntry("NIOSelectArray",""+SelectorThread.sUseArray ,"Specifies that the low level processing will use an array and not an iterator", "",3,Long.MIN_VALUE, Long.MAX_VALUE));
        
        // The copy keeps insertion order, so each entry's array index matches its position above.
        cConfigEntry[] arr = new cConfigEntry[list.size()];
        for(int i=0;i<list.size();i++)
        {
            // The cast is needed because the Vector is untyped; only cConfigEntry objects are
            // added above.
            arr[i] = (cConfigEntry) list.elementAt(i);
        }
        return arr;
    }

    /**
     * Applies items in the order getObjects returns them and matches keys ignoring case, so a key
     * that appears twice ends up with the later value. Unknown keys fail every test and are
     * skipped without notice. The bounds listed in getEntries are not consulted here; each parsed
     * value is passed on as it is.
     */
    @Override
    public void configure(fConfigObject config)
    {
        java.util.List<fConfigObjectItem> itms = config.getObjects();
        for(fConfigObjectItem itm : itms)
        {
            // The try wraps each item separately. A value that fails to parse, or a setter that
            // throws, skips only that item, and the loop continues with the next.
            try
            {
                if (itm.getKey().equalsIgnoreCase("IdleSessionTimeout"))
                {
                    // Stored as a long, matching the Long.toString used to report it in
                    // getEntries.
                    cConstants.myIdleSessionDelay = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("HandshakeTimeout"))
                {
                    cConstants.setHandshakeTimeout(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("ConnectionDelay"))
                {
                    cConstants.myConnectionDelay = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("MaxNoOfConnections"))
                {
                    cConstants.sMaxNoOfConnections = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("FlexKeepAlive"))
                {
                    fConnection.setFlexKeepAlive(itm.getValueAsLong());
                }else
                if (itm.getKey().equalsIgnoreCase("KeepAlive"))
                {
                    fConnection.setKeepAlive(itm.getValueAsLong());
                }else
                if (itm.getKey().equalsIgnoreCase("EnablePriorityMessaging"))
                {
                    fPriorityQueueFactory.sPriorityQueuesEnabled = itm.getValueAsBoolean();
                }else
                if (itm.getKey().equalsIgnoreCase("PriorityQueueCount"))
                {
                    fPriorityQueueFactory.sPriorityQueueNumber = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("QueueHighWaterMark"))
                {
                    fConnectionSettings.setHWMark(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("QueueLowWaterMark"))
                {
                    fConnectionSettings.setLWMark(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("ReadCount"))
                {
                    // The value is read as a long and narrowed to int, so values outside the int
                    // range wrap. For example, 4294967297 becomes 1.
                    fConnectionAsyncReadHandler.sMyReadCount = (int) itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whMaxEventsBeforeFlush"))
                {
                    // The five peak write handler fields below take longs, unlike most settings in
                    // this chain.
                    fConnectionPeakWriteHandler.sMaxNoEventsBeforeFlush = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whMaxTimeBetweenFlush"))
                {
                    fConnectionPeakWriteHandler.sMaxTimeBetweenFlushes = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whEventThresholdCount"))
                {
                    fConnectionPeakWriteHandler.sPeakCountSize = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whEventThresholdTime"))
                {
                    fConnectionPeakWriteHandler.sPeakDetectSize = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whPeakTrailDelay"))
                {
                    fConnectionPeakWriteHandler.sPeakWriteTrailDelay = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("whMaxEventsPerSecond"))
                {
                    fConnectionSettings.sMyMaxNoOfEventsPerSecond = itm.getValueAsLong();
                }else
                if (itm.getKey().equalsIgnoreCase("BufferQueueSize"))
                {
                    fConnectionDetails.sBufferSize = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("MaxBufferSize"))
                {
                    cConstants.setMaxBufferSize(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("OutputBlockSize"))
                {
                    fEventOutputStream.setDefaultBufferSize(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("NetworkMonitorThreads"))
                {
                    // Changes the count on the same singleton that setInitialDefaults set to 4.
                    fWriteHandlerFlushManager.getInstance().setFlushCount(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("MaxWriteCount"))
                {
                    fProcessNIOQueue.setLoopCount(itm.getValueAsInt());
                }else
                if (itm.getKey().equalsIgnoreCase("IdleDriverTimeout"))
                {
                    fServerDriver.myInactiveDriverTimeout = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("WriteHandlerType"))
                {
                    // The raw value is stored first and replaced below when it is 0, so once this
                    // block finishes the field never holds 0.
                    fConnectionSettings.sMyWriteHandlerType = itm.getValueAsInt();
                    // "Default" (0) selects handler type 3
                    if (itm.getValueAsInt() == 0)
                    {
                        fConnectionSettings.sMyWriteHandlerType = 3;
                    }
                }else
                    
                    if (itm.getKey().equalsIgnoreCase("CometReadTimeout"))
                    {
                        fServerHTTPBaseDriver.setReadTimeOut(itm.getValueAsInt());
                    }else
                if (itm.getKey().equalsIgnoreCase("PriorityReadType"))
                {
                    // Any integer is stored here; values outside 0 to 2 are not rejected.
                    sPriorityReadingType = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("PriorityReadSpinLockMaxConnections"))
                {
                    // Overwrites the processor-based default computed when the class loaded.
                    sMaxSpinLockClients = itm.getValueAsInt();
                }else
                if (itm.getKey().equalsIgnoreCase("PriorityReadSpinLockTime"))
                {
                    fConnectionAsyncSpinLockReadHandler.spinTime= itm.getValueAsInt();
                }
            
                
                // This block runs after the chain above for every item rather than as another else
                // branch, so the NIO keys are tested even when an earlier key matched. While
                // fNIOManager is unavailable, these six keys are ignored.
                if (fNIOManager.available())
                {
                    if (itm.getKey().equalsIgnoreCase("BufferSize"))
                    {
                        fNIOManager.setBufferSize(itm.getValueAsInt());
                    }else 
                    if (itm.getKey().equalsIgnoreCase("BufferPoolSize"))
                    {
                        fNIOManager.setBufferCount(itm.getValueAsInt());
                    }else 
                    if (itm.getKey().equalsIgnoreCase("AllowBufferReuse"))
                    {
                        fNIOManager.allowBufferReuse(itm.getValueAsBoolean());
                    }else 
                    if (itm.getKey().equalsIgnoreCase("UseDirectBuffering"))
                    {
                        fNIOManager.setDirectByteBuffers(itm.getValueAsBoolean());
                    }else
                    if (itm.getKey().equalsIgnoreCase("BufferManagerCount"))
                    {
                        // Overrides the 16 written by setInitialDefaults.
                        fNIOManager.setBufferManagerSize(itm.getValueAsInt());
                    }else
                    if (itm.getKey().equalsIgnoreCase("NIOSelectArray"))
                    {
                        SelectorThread.sUseArray = itm.getValueAsBoolean();
                    }
                }
            }catch(Exception e)
            {
                // Only the key and the exception text are printed, and nothing is rethrown, so the
                // caller of configure is not told that a setting was dropped.
                System.err.println("Unable to apply configuration item " + itm.getKey() + ": " + e);
                
            }
        }
    }

    

}
