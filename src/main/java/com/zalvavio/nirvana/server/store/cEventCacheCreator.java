package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.nirvana.base.events.nPublished;

/**
 * cEventCacheCreator creates the event cache for events
 */
public class cEventCacheCreator
{
	/**
	 * One buffer is reused for every event. It is only touched inside synchronized createCache and
	 * is reset before each return.
	 */
	private final fByteArrayOutputStream myBAOS;
	private final fEventOutputStream myEOS;

	public cEventCacheCreator()
	{
		super();
		try
		{
			myBAOS = new fByteArrayOutputStream();
			myEOS = new fEventOutputStream(myBAOS, true);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Function is synchronized as we might have a couple of threads trying to access this at once...
	 * @param e
	 */
	public final synchronized void createCache(nPublished e, final boolean partialCache)
	{
		try
		{
			e.generateCache(myEOS);
			myEOS.flush();
		}
		catch (Throwable ex)
		{
			//can't do caching here!
			myBAOS.reset();
			return;
		}
		
		try
		{
			e.setCache(myBAOS.toByteArray(), partialCache);
		}
		catch (OutOfMemoryError ex)
		{
			//no more memory available trigger clean up
			fMemoryManager.getInstance().outOfMemoryHandler();			
			//try again or fail		
			try
			{
				e.setCache(myBAOS.toByteArray());
			}
			catch (Throwable ex3)
			{
				//the second attempt to assign the cache failed as well
				fLogger.log.report(fLogger.sLog, "Cache: Unable to create the cache due to memory restraints - " + ex3);
				e.resetCache();
			}
		}
		catch (Throwable ex3)
		{
			e.resetCache();
			fLogger.log.report(fLogger.sWarning, ex3);
		}
		//reset the byte array for reuse
		myBAOS.reset();
		
	}
 }
