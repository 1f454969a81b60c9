/*
 * Runs a daemon thread, created and started with the singleton, that logs per-connection traffic
 * and request timing for selected client subjects. Settings come from serverdebug.cfg before the
 * thread starts. A handler is tracked only if its subject matches the configured SubjectList.
 * Every delayTime milliseconds, run snapshots the tracked containers, samples each connection's
 * cumulative counters and appends one CSV row per connection to ClientLogging.csv. It can also log
 * memory usage. startRequest and endRequest feed each container's timing statistics, which run
 * resets after writing each row.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class nClientMonitor extends Thread
{   
    /**
     * Built during class initialisation; the constructor starts the thread, so the first call to
     * getInstance also starts monitoring.
     */
    private final static nClientMonitor mySMonitor = new nClientMonitor(); 
    public static nClientMonitor getInstance()
    {
        return mySMonitor;
    }
    
    /**
     * Relative to the working directory; it is created once here, and rows are written only while
     * it still exists.
     */
    private final File myTestFile;
    private final ArrayList<nHandlerContainer> myHandlers;
    private final ArrayList<String> mySubjectList;
    /**
     * Sleep between reports in milliseconds (default 2000); it is also the divisor when counts are
     * turned into per-second rates.
     */
    private int delayTime;
    private boolean logMemoryUsage;
    private boolean logToNirvanaLog;
    
    private nClientMonitor()
    {
        delayTime = 2000;
        myHandlers = new ArrayList<nHandlerContainer>();
        mySubjectList = new ArrayList<String>();
        logToNirvanaLog = false;
        logMemoryUsage = false;
        myTestFile = new File("ClientLogging.csv");
        try
        {
            myTestFile.createNewFile();
        }
        catch (IOException ioe)
        {
        }
        
        // Config is read before start() so the thread's first sleep already uses the configured
        // interval and subject list.
        loadConfigParameters();
        
        setDaemon(true);
        setName("my-Channels Connection monitor and logger");
        start();
    }
    
    /**
     * Shares the monitor lock with findContainer and the snapshot in run. Adding the same handler
     * twice creates two containers, and findContainer then returns only the first.
     */
    public synchronized void addClientHandler(cUserRequestHandler aHandler)
    {
        if(shouldAdd(aHandler))
        {
            nHandlerContainer container = new nHandlerContainer(aHandler);
            myHandlers.add(container);
        }
    }
    
    private boolean shouldAdd(cUserRequestHandler aHandler)
    {
        fSubject subject = aHandler.getConnection().getSubject();
        for(int i=0;i<mySubjectList.size();i++)
        {
            String subjectName = mySubjectList.get(i);
            if(subject.toString().equalsIgnoreCase(subjectName))
            {
                return true;
            }
        }
        for(int i=0;i<mySubjectList.size();i++)
        {
            String subjectName = mySubjectList.get(i);
            // Splits at the first '@'; entries without one never reach here because
            // parseProperties drops them.
            int atPos = subjectName.indexOf("@");
            if(atPos != -1)
            {
                String user = subjectName.substring(0, atPos);
                String host = subjectName.substring(atPos+1);
                
                if(user.equalsIgnoreCase("*") && host.equalsIgnoreCase("*"))
                {
                    return true;
                }
                else if(user.equalsIgnoreCase("*"))
                {
                    if(host.equalsIgnoreCase(subject.getHost()))
                        return true;
                }
                else if(host.equalsIgnoreCase("*"))
                {
                    if(user.equalsIgnoreCase(subject.getUser()))
                        return true;
                }
                
            }
        }
        return false;
    }
    
    public synchronized void delClientHandler(cUserRequestHandler aHandler)
    {
        nHandlerContainer container = findContainer(aHandler);
        if(container != null)
        {
            myHandlers.remove(container);
        }
    }
    
    /**
     * Handlers that were never registered have no container and are ignored, so callers can report
     * every request without checking registration.
     */
    public void startRequest(cUserRequestHandler aHandler)
    {
        nHandlerContainer container = findContainer(aHandler);
        if(container != null)
            container.startRequest();
    }
    
    public void endRequest(cUserRequestHandler aHandler)
    {
        nHandlerContainer container = findContainer(aHandler);
        if(container != null)
            container.endRequest();
    }
    
    protected synchronized nHandlerContainer findContainer(cUserRequestHandler aHandler)
    {
        for(int i=0;i<myHandlers.size();i++)
        {
            nHandlerContainer container = myHandlers.get(i);
            if(container.getHandler()==aHandler)
            {
                return container;
            }
        }
        return null;
    }
    
    /**
     * Keys are matched case-insensitively and in the enumeration order of Properties, which is
     * unspecified. Unrecognised keys are only logged.
     */
    private void parseProperties(Properties aProperties)
    {
        Enumeration e = aProperties.keys();
        while(e.hasMoreElements())
        {
            String key = e.nextElement().toString();
            if(key.equalsIgnoreCase("ReportInterval"))
            {
                String temp = aProperties.get(key).toString();
                try
                {
                    int tmp = Integer.parseInt(temp);
                    // Values of 1000 or less, or values that are not numbers, are ignored, leaving
                    // the previous interval (2000 by default).
                    if(tmp > 1000)
                    {
                        delayTime = tmp;
                        fLogger.println(fLogger.sInformative, "Monitor> Setting reporting interval to " + delayTime);
                    }
                }
                catch (Throwable th)
                {
                }
            }
            else if(key.equalsIgnoreCase("LogMemoryUsage"))
            {
                logMemoryUsage  = Boolean.valueOf(aProperties.get("LogMemoryUsage").toString()).booleanValue();
                if( logMemoryUsage )
                {
                    fLogger.println(fLogger.sInformative, "Monitor> Enabling the logging of realm memory usage");
                }
                else
                {
                    fLogger.println(fLogger.sInformative, "Monitor> Disabling the logging of realm memory usage");
                }
            }
            else if(key.equalsIgnoreCase("SubjectList"))
            {
                String temp = aProperties.get("SubjectList").toString();
                // Comma-separated list with each entry trimmed; entries without '@' are dropped,
                // so "a@*, b" adds only "a@*".
                StringTokenizer toks = new StringTokenizer(temp,",");
                while(toks.hasMoreElements())
                {
                    String tok = toks.nextElement().toString().trim();
                    if(tok.contains("@"))
                    {
                        mySubjectList.add(tok);
                        fLogger.println(fLogger.sInformative, "Monitor> Adding subject " + tok + " to monitor list");
                    }
                }                
            }
            else if(key.equalsIgnoreCase("LogToNirvanaLog"))
            {
                logToNirvanaLog = Boolean.valueOf(aProperties.get("LogToNirvanaLog").toString()).booleanValue();
                
            }
            else
            {
                fLogger.println(fLogger.sInformative, "Monitor> Unknown configuration parameter : " + key);
            }
        }
    }
    
    private void loadConfigParameters()
    {
        try
        {
            // Cleared first so that loading again does not duplicate subject entries.
            mySubjectList.clear(); // Cleanup
            final File f = new File("serverdebug.cfg");
            // Without the file the subject list stays empty, so shouldAdd rejects every handler
            // and no CSV rows are written.
            if ( f.exists() )
            {
                final FileInputStream input = new FileInputStream(f);
                final Properties properties = new Properties();
                try
                {
                    properties.load(input);
                }
                finally
                {
                    input.close();
                }
                parseProperties(properties);
            }
            else
            {
                fLogger.println(fLogger.sInformative, "MONITOR> Unable to locate serverdebug.cfg, disabling client session monitoring");
            }
        }
        catch (Throwable e)
        {
            // Any failure while loading is only logged, and settings already parsed before the
            // failure stay in effect.
            fLogger.println(e);
        }
    }
    
    public void run()
    {
        // The header is written once per thread lifetime, on the first cycle with tracked
        // handlers; because the file is opened in append mode, each server run adds another
        // header.
        int printHeader = 0;
        
        fLogger.println(fLogger.sInformative, "MONITOR> Starting realm usage monitor");
        while(true)
        {
            try
            {
                // The thread sleeps first, so the first report arrives one interval after startup.
                Thread.sleep(delayTime);

                if(logMemoryUsage)
                {
                    long currentUsage = fMemoryManager.getInstance().currentUsage();
                    long currentOOM = fMemoryManager.getInstance().getOutOfMemoryErrors();
                    long currentOOE = fMemoryManager.getInstance().getOutOfMemoryExceptions();
                    fLogger.println("Monitor> Memory Usage : " + currentUsage +"% , Out of memory errors raised : " + currentOOM + ",  Out of memory Exceptions intercepted : " + currentOOE);
                }
            
                final ArrayList<nHandlerContainer> handlers;
                synchronized(this)
                {
                    // The list is copied under the lock so the file I/O below runs without
                    // blocking addClientHandler or delClientHandler.
                    handlers = new ArrayList<nHandlerContainer>(myHandlers);
                }
                if(handlers.size() > 0)
                {
                    // If the file is deleted while running, it is not re-created and row writing
                    // stops.
                    if(myTestFile.exists())
                    {
                        FileOutputStream fw = new FileOutputStream(myTestFile,true);
                        try
                        {
                        if(printHeader == 0)
                        {
                            fw.write("Date,Session Id,Events Rx,Events Tx,Bytes Rx,Bytes Tx,Queue Size,Rx events/sec,Tx events/sec,Rx bytes/sec,Tx bytes/sec,total requests, ave request time, Max request time\r\n".getBytes());
                            printHeader++;
                        }
                        Date d = new Date();
                        StringBuffer sb;
                        for(int i=0;i<handlers.size();i++)
                        {
                            nHandlerContainer c = handlers.get(i);

                            // Previous totals are captured before updateCounts so that the
                            // differences are the activity over one interval. For example, bytes
                            // Tx going from 10,000 to 30,000 with delayTime 2000 gives
                            // 20,000/2000*1000 = 10,000 bytes/sec. The rate uses the nominal
                            // interval, not the measured elapsed time.
                            final double lastTxCount = c.getLastTx();
                            final double lastRxCount = c.getLastRx();
                            final double lastEventTxCount = c.getLastEventTx();
                            final double lastEventRxCount = c.getLastEventRx();
                            c.updateCounts();
                            final double txCount = c.getLastTx() - lastTxCount;
                            final double rxCount = c.getLastRx() - lastRxCount;
                            final double txRate = (txCount/(double)delayTime) * 1000.0;
                            final double rxRate = (rxCount /(double)delayTime) * 1000.0;
                            final double eventTxCount = c.getLastEventTx() - lastEventTxCount;
                            final double eventRxCount = c.getLastEventRx() - lastEventRxCount;
                            final double eventTxRate = (eventTxCount/(double)delayTime) * 1000.0;
                            final double eventRxRate = (eventRxCount /(double)delayTime) * 1000.0;
                            
                            sb = new StringBuffer(d.toString());
                            // Column order matches the header: cumulative event and byte totals,
                            // queue size, the four rates, then the request statistics.
                            sb.append(",").append(c.getId()).append(",").append(c.getLastEventRx()).append(",").append(c.getLastEventTx()).append(",").append(c.getLastRx()).append(",").append(c.getLastTx()).append(",").append(c.getQueueSize()).append(",").append(eventRxRate).append(",").append(eventTxRate).append(",").append(rxRate).append(",").append(txRate).append(",");
                            sb.append(c.getTotalRequests()).append(",").append(c.getAverageRequestTime()).append(",").append(c.getMaxRequestTime()).append("\r\n");
                            fw.write(sb.toString().getBytes());
                            // Average and maximum request times cover only the interval since the
                            // last row, while totalRequests keeps growing; a maximum of -1 means
                            // no request ended in that interval.
                            c.resetAverages();
                            if(logToNirvanaLog)
                            {
                                final String out = "Monitor> Client : " + sb.toString();
                                fLogger.println(fLogger.sLog, out);
                            }
                        }
                        }
                        finally
                        {
                            fw.close();
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Per-handler record of the connection counters from the last sample, plus request timing
     * statistics that are updated by request threads and read by the monitor thread.
     */
    public static class nHandlerContainer
    {
        private cUserRequestHandler myHandler;
        private int myLastRequestTime;
        private long myStartTime;
        
        private long lastTx;
        private long lastRx;
        private long lastQSize;
        private long lastEventTx;
        private long lastEventRx;
        
        private long aveRequests;
        private double aveRequestTime;
        private long maxRequestTime;
        private long totalRequests;

        public nHandlerContainer(cUserRequestHandler aHandler)
        {
            myHandler = aHandler;
            myLastRequestTime = 0;
            // -1 marks that no request is in progress; maxRequestTime -1 marks that no request has
            // been timed yet.
            myStartTime = -1;
            maxRequestTime = -1;
        }
        
        public cUserRequestHandler getHandler()
        {
            return myHandler;
        }
        
        public int getLastRequestTime()
        {
            return myLastRequestTime;
        }
        
        public synchronized void startRequest()
        {
            myStartTime = System.currentTimeMillis();
        }
        
        /**
         * Keeps a running mean without storing samples: total = average*count + last, then count++
         * and average = total/count. For example, an average of 10 over 3 requests plus a new 30
         * ms request gives (30+30)/4 = 15.
         */
        public synchronized void endRequest()
        {
            myLastRequestTime = (int)(System.currentTimeMillis() - myStartTime);
            myStartTime = -1;
            double totalTime = ((aveRequestTime * (double)aveRequests) + (double)myLastRequestTime);
            totalRequests++;
            aveRequests++;
            aveRequestTime = totalTime / (double)aveRequests;
            if(maxRequestTime < myLastRequestTime)
            {
                maxRequestTime = myLastRequestTime;
            }
        }
        
        /**
         * Only the per-interval figures are cleared; totalRequests is deliberately left
         * cumulative.
         */
        public synchronized void resetAverages()
        {
            aveRequestTime = 0;
            aveRequests = 0;
            maxRequestTime = -1;
        }
        
        public long getTotalRequests()
        {
            return totalRequests;
        }
        
        public double getAverageRequestTime()
        {
            return aveRequestTime;
        }
        
        public double getMaxRequestTime()
        {
            return maxRequestTime;
        }
        
        public long getLastTx()
        {
            return lastTx;
        }
        
        public long getLastRx()
        {
            return lastRx;
        }
        
        public long getQueueSize()
        {
            return lastQSize;
        }
        
        public long getLastEventRx()
        {
            return lastEventRx;
        }
        
        public long getLastEventTx()
        {
            return lastEventTx;
        }
        
        /**
         * Subject string followed by the connection ID in brackets; this fills the Session Id
         * column of the CSV.
         */
        public String getId()
        {
            return (myHandler.myConnection.getSubject().toString() + "[" + myHandler.myConnection.getID() + "]");
        }
        
        /**
         * Overwrites the sampled totals with the connection's current cumulative values; in the
         * code shown, only run calls it, once per interval, so the deltas computed there span
         * exactly one reporting cycle.
         */
        public void updateCounts()
        {
            lastQSize = myHandler.myConnection.getQueueSize();
            lastTx = myHandler.myConnection.getOutputByteCount();
            lastRx = myHandler.myConnection.getInputByteCount();
            lastEventTx = myHandler.myConnection.getEventTxCount();
            lastEventRx = myHandler.myConnection.getEventRxCount();
        }
    }
}
