/*
 * Runs every conflation engine on one shared pool of scheduled threads. add() runs an engine once
 * after that engine's interval. Engines call add() again from publish and run to keep firing while
 * events keep arriving.
 */
package com.zalvavio.nirvana.server.conflation;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class nConflationScheduler
{
	/**
	 * Pool size comes from the CONFLATION_POOL_SIZE system property and is 4 when that property is
	 * unset.
	 */
	public static final int myPoolSize = Integer.getInteger("CONFLATION_POOL_SIZE", 4);
    private ScheduledThreadPoolExecutor myScheduler;
    private static nConflationScheduler myInstance;
    
    static
    {
        // Single instance, built when the class loads, that getInstance returns.
        myInstance = new nConflationScheduler();
    }
    
    public static nConflationScheduler getInstance()
    {
        return myInstance;
    }
    
    public nConflationScheduler()
    {
        myScheduler = new ScheduledThreadPoolExecutor( myPoolSize);
    }
    
    public void add(nConflationEngine engine)
    {
        myScheduler.schedule(engine, engine.getInterval(), TimeUnit.MILLISECONDS);
    }
}
