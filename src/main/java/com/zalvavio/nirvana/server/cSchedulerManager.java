/*
 * Holds the server's scheduler entries and saves them to scheduler.nst through nStorage. Each
 * entry is a source text compiled into one namespace and run by an nTaskManager under a subject.
 * Entries are keyed by the name of their compiled namespace. add compiles, stores and registers an
 * entry at once and del removes it, while loadState only rebuilds the stored entries and leaves
 * their registration to start; stop unregisters them and shuts the task manager down. When either
 * runtime flag disables scheduling, the map and task manager are null and add and del only log.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cRuntime;
import com.zalvavio.nirvana.server.storage.nStorage;
import com.zalvavio.nirvana.server.tasks.nTaskManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class cSchedulerManager extends nStorage
{
    private static final String sFile = "scheduler.nst";
    
    /**
     * Entries by namespace name; null when scheduling is disabled.
     */
    private final String2ObjectOpenAddressingHashMap<cScheduleEntry> mySource;

    private final nTaskManager myTaskManager;
    
    public static cSchedulerManager getInstance()
    {
        // Delegates to tlr's getScheduler.
        return tlr.getInstance().getScheduler();
    }


    public cSchedulerManager(String directory)
    {
        // The directory is joined to the file name with no separator added, so it needs its own
        // trailing separator.
        super(directory+sFile);
        
        // Both flags must be true; the same test guards start, stop, add and del.
        if (nRuntime.sEnableScheduling && cRuntime.sEnableScheduling)
        {
            mySource = new String2ObjectOpenAddressingHashMap<cScheduleEntry>();
            myTaskManager = new nTaskManager();
        }
        else
        {
            mySource = null;
            myTaskManager = null;
        }
    }

    public void close()
    {
        
    }

    public void start()
    {
        if (nRuntime.sEnableScheduling && cRuntime.sEnableScheduling)
        {
            // Registers entries read by loadState. A failing entry is logged as fatal and the
            // remaining entries still start.
            Iterator<cScheduleEntry> eI = mySource.values().iterator();
            while (eI.hasNext())
            {
                cScheduleEntry e = eI.next();
                try
                {
                    fLogger.println(fLogger.sLog,
                            "Startup: Starting schedule entry " + e.getName());   
                    myTaskManager.addNamespace(e.mySubject, e.myNamespace);
                    fLogger.println(fLogger.sLog,
                            "Startup: Started schedule entry " + e.getName());
                }
                catch (Throwable e1)
                {
                    fLogger.println(fLogger.sFatal,
                            "Startup: Scheduler unable to compile and link resulted in the following exception ");
                    fLogger.println(fLogger.sFatal, e1);
                }
            }
        }
    }

    public void stop()
    {
        if (nRuntime.sEnableScheduling && cRuntime.sEnableScheduling)
        {
            Iterator<cScheduleEntry> eI = mySource.values().iterator();
            while (eI.hasNext())
            {
                cScheduleEntry e = eI.next();
                try
                {
                    fLogger.println(fLogger.sLog,
                            "Shutdown: Shutting down schedule entry " + e.getName());
                    // Entries are removed by name; any failure is logged and the next entry is
                    // still tried before the manager shuts down.
                    myTaskManager.delNamespace(e.getName());
                }
                catch (Throwable e1)
                {
                    fLogger.println(fLogger.sFatal, e1);
                }
            }
            myTaskManager.shutdown();
        }
    }

    /**
     * @param aSubject the subject the tasks will operate under
     * @param aSource the source code for the namespace
     * @throws Exception
     */
    public void add(String aSubject, String aSource, boolean isClusterWide) throws Exception
    {
        if (nRuntime.sEnableScheduling && cRuntime.sEnableScheduling)
        {
            cScheduleEntry e = new cScheduleEntry(aSource, aSubject,isClusterWide);
            // Compiling supplies the name, so it must run before the duplicate check; it checks
            // the source against the task manager's task and trigger names.
            e.compile(this);
            String eName = e.getName();
            // A name already present throws Duplicate scheduler entry and leaves the existing
            // entry and the task manager untouched.
            if (!mySource.containsKey(eName))
            {
                mySource.put(e.getName(), e);
                fLogger.println(fLogger.sLog,
                        "Startup: Starting schedule entry " + e.getName());
                myTaskManager.addNamespace(e.mySubject, e.myNamespace);
                fLogger.println(fLogger.sLog,
                        "Startup: Started schedule entry " + e.getName());
                // Flags the change to the storage base class.
                setHasChanged();
            }
            else
                throw new Exception("Duplicate scheduler entry");
        }
        else
            fLogger.println(7,"Scheduler: Scheduler is not licensed to run on this server");
    }

    /**
     *
     * @param aNamespace the namespace to remove
     * @throws Exception
     */
    public void del(String aNamespace) throws Exception
    {
        if (nRuntime.sEnableScheduling && cRuntime.sEnableScheduling)
        {
            // No presence check is made; the name goes to both the map and delNamespace, and the
            // change is flagged regardless.
            mySource.remove(aNamespace);
            fLogger.println(fLogger.sLog,
                    "Shutdown: Shutting down schedule entry " + aNamespace); 
            myTaskManager.delNamespace(aNamespace);
            setHasChanged();
        }
        else
            fLogger.println(7,"Scheduler: Scheduler is not licensed to run on this server");
    }
    
    /**
     * @return the list of built in tasks
     */
    public Hashtable getHelp()
    {
        return myTaskManager.help();
    }
    
    /**
     * @return the list of static triggers
     */
    public Vector getTriggers()
    {
        return myTaskManager.getTriggerNames();
    }

    /**
     * @return the list of tasks
     */
    public Vector<String> getTasks()
    {
        return myTaskManager.getTaskNames();
    }

    /**
     *
     * @return 0 if scheduler does not exist
     */
    public int size()
    {
    	// Returns 0 when scheduling is disabled and the map was never created.
    	if (mySource == null) return 0;
        return mySource.size();
    }
    
    public Hashtable getCurrentConfig()
    {
        // Maps each entry name to a three-element array: subject text, source text, and the
        // cluster-wide flag as true or false.
        Hashtable t = new Hashtable();
        Iterator<cScheduleEntry> i = mySource.values().iterator();
        while (i.hasNext())
        {
            cScheduleEntry s = i.next();
            String [] v = new String[3];
            v[0] = s.mySubject.toString();
            v[1] = s.mySource;
            v[2] = ""+s.isClusterWide;
            t.put(s.getName(), v);
        }
        return t;
    }
    
    @Override
    public void loadState(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // When nRuntime disables scheduling, nothing is read from the stream.
        if (!nRuntime.sEnableScheduling)
        {
            fLogger.println("Scheduling not supported");
            return;
        }
        // The stream holds a count followed by that many entries in the format of
        // cScheduleEntry.writeExternal.
        int size = in.readInt();                   
        
        for (int x=0;x<size;x++)
        {
            cScheduleEntry e = new cScheduleEntry();
            try
            {
                e.readExternal(in);                    
                // Recompiles the source to recover the namespace and its name, which are not
                // stored.
                e.compile(this);
                // An entry whose name is already loaded replaces the earlier one, so the last of
                // several duplicate names wins.
                if (!mySource.containsKey(e.getName()))                    
                    mySource.put(e.getName(), e);
                else
                {
                    mySource.remove(e.getName());
                    mySource.put(e.getName(), e);       
                }
            }
            catch (Exception e1)
            {
                // A bad entry is logged and loading goes on with the next one.
                fLogger.log.report(fLogger.sFatal, e1);
            }
        }                
    }
    
    @Override
    public void saveState(fEventOutputStream out) throws IOException
    {
        // With scheduling disabled nothing is written, not even a count.
        if (mySource != null)
        {
            out.writeInt(mySource.size());
            Iterator<cScheduleEntry> i = mySource.values().iterator();
            while (i.hasNext())
            {
               i.next().writeExternal(out);
            }
        }        
    }

    @Override
    public void reset()
    {
        if (mySource != null)
        {
    		// Only the stored entries are cleared; namespaces already registered with the task
    		// manager are left alone.
    		mySource.clear();
    		setHasChanged();
        }
    }

    @Override
    public void clear()
    {
    }
    
    /**
     * One schedule: the source text, the subject it runs under, a cluster-wide flag, and the
     * namespace produced by compile.
     */
    private final static class cScheduleEntry
    {
        public String mySource;
        public fSubject mySubject;
        public fMetaNamespace myNamespace;
        public boolean isClusterWide;
       
        public cScheduleEntry(String aSource, String aSubject, boolean isClusterWide) throws Exception
        {
            super();
            mySource = aSource;
            mySubject = new fSubject(aSubject);
            this.isClusterWide = isClusterWide;
        }
       
        
        public cScheduleEntry()
        {
        }


        public String getName()
        { 
            // Null until compile has set the namespace.
            if (myNamespace != null)
                return myNamespace.getName();
            return null;  
        }

        private void compile(cSchedulerManager aContext) throws Exception
        {
            StringReader r = new StringReader(mySource);
            fScheduler s = new fScheduler(r, aContext.myTaskManager.getTaskNames(), aContext.myTaskManager.getTriggerNames());
            s.evaluate();
            Vector v = s.getNameSpace();
            // Only the first namespace is kept; a source that yields none makes elementAt throw
            // ArrayIndexOutOfBoundsException.
            myNamespace = (fMetaNamespace)v.elementAt(0);
            if ( v.size() > 1)            
                fLogger.println(fLogger.sLog,"Scheduler: Only one scheduler per entry is supported currently");
        }


        public void readExternal(fEventInputStream in) throws Exception
        {
            // Fields are read in the order writeExternal writes them: source, subject text, then
            // flag.
            mySource = in.readString();  
            mySubject = new fSubject(in.readString());
            isClusterWide = in.readBoolean();
        }

        public void writeExternal(fEventOutputStream out) throws IOException
        {
            out.writeString(mySource);
            out.writeString(mySubject.toString());
            out.writeBoolean(isClusterWide);
        }
        
    }
}
