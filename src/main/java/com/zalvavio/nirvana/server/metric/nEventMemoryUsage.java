package com.zalvavio.nirvana.server.metric;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.metric.fMetric;
import com.zalvavio.foundation.metric.fMetricData;
import com.zalvavio.foundation.metric.fMetricManager;
import com.zalvavio.foundation.metric.fMetricType;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.tlr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MetricManager metric for monitoring event usage
 */
public class nEventMemoryUsage implements fMetric
{
    private static final nEventMemoryUsage myEventUsage = new nEventMemoryUsage();
    /**
     * Polling intervals shrink as event memory use rises: 4000 below 50%, then 2000, 1000, 500 and
     * 250 per ten-percent band, down to 125 at 90% and over.
     */
    private static final long MIN_INTERVAL = 125;
    private static final long EIGHTY_INTERVAL = 250;
    private static final long SEVENTY_INTERVAL = 500;
    private static final long SIXTY_INTERVAL = 1000;
    private static final long FIFTY_INTERVAL = 2000;
    private static final long MAX_INTERVAL = 4000;
    private Map<Integer,Long> intervals;
    private long interval = 0;
    private long myValue = 0;
    private long myMaxValue = 0;
    /**
     * Volatile so that a flag changed by setActive or close on another thread is seen by the next
     * reSchedule.
     */
    private volatile boolean isActive = true;
    private final fMetricType type = fMetricType.EVENT_USAGE;
    private fMetricData calculatedData;
    
    /**
     * Constructor
     */
    private nEventMemoryUsage()
    {
    }
    
    
    /**
     * Return singleton
     * @return event memory usage singleton
     */
    public static nEventMemoryUsage getInstance()
    {
        return myEventUsage;
    }
    
    /**
     * Set the intervals that polling will occur 
     * over during the Metric lifetime.
     */
    public void setIntervals()
    {
        // Keys are the lower bound of each ten-percent band and must cover 50 to 90, because
        // calculateInterval looks up every band in that range.
        intervals = new HashMap<Integer,Long>();
        intervals.put(50,FIFTY_INTERVAL);
        intervals.put(60,SIXTY_INTERVAL);
        intervals.put(70,SEVENTY_INTERVAL);
        intervals.put(80,EIGHTY_INTERVAL);
        intervals.put(90,MIN_INTERVAL);
    }
    
    
    /**
     * Initialize the Metric
     */
    public void init()
    {
        setIntervals();
        fMetricData data = calculateData();
        try
        {
        	// A percentage outside 0 to 100 falls back to the slowest interval and is logged, so
        	// init still registers the metric.
        	interval = calculateInterval(getPercentage(data));
        }
        catch (nIllegalArgumentException e)
        {
        	interval = MAX_INTERVAL;
        	nConstants.logger.warn(e);
        }
        // Registered last, so the interval is already set when the manager first asks for it.
        fMetricManager.getInstance().register(this);
    }
    
    
    /**
     * Gets the Metric Data set
     */
    public fMetricData getData() 
    {
        // Null until the first call, since init does not store the data it calculates.
        return calculatedData;
    }

    
    
    /**
     * When the Metric is polled, this is called
     */
    public fMetricData call()
    {
     
    	// Each poll refreshes the cached data, the value and maximum, and the interval returned by
    	// the next reSchedule.
    	calculatedData = calculateData();
		myValue = calculatedData.getValue();
    	myMaxValue = calculatedData.getMaxValue();
    	//calculate our next interval based on stats
    	
    	try 
    	{
			interval = calculateInterval(getPercentage(calculatedData));
		}
    	catch (nIllegalArgumentException e) 
    	{
			interval = MAX_INTERVAL;
			nConstants.logger.warn(e);
		}
        return calculatedData;
    }

    
    /**
     * Reschedules based on current metrics
     */
    public long reSchedule()
    {
        if (isActive == false) return -1;
        return this.interval;
    }

    
    /**
     * Is Metric enabled
     */
    public boolean isActive()
    {
        return isActive;
    }

    /** 
     * Set activeness of Metric
     */
    public void setActive(boolean isActive)
    {
        if (this.isActive != isActive)
        {
            this.isActive = isActive;
            if (this.isActive)
            {
                fMetricManager.getInstance().register(this);
                
                nConstants.logger.log("MetricManager: Event usage metric enabled");
            }
            else
            {
                fMetricManager.getInstance().deregister(this);
            
                nConstants.logger.log("MetricManager: Event usage metric disabled");
            }
        }

    }

    /**
     * Get the Metric Type 
     */
    public fMetricType getType()
    {
        return type;
    }


    /**
     * The currently calculated value
     * @return value
     */
    public long getValue()
    {
        return myValue;
    }

    /**
     * The currently calculated maximum value
     * @return max value
     */
    public long getMaxValue()
    {
        return myMaxValue;
    }
    

    /**
     * Calculates the memory percentage used by events and calculates correct polling 
     * interval based on that value.
     */
    public static long calculateInterval(double percentage) throws nIllegalArgumentException
	{
    	// Worked example: 67.3 floors to band 60 and gives 1000; 100 gives 100, capped to 90, and
    	// gives 125; 49.9 gives 4000.
    	if (percentage < 0 || percentage > 100.0) throw new nIllegalArgumentException("Percentage must be between 0 and 100");
	
    	if (percentage < 50.0)
    	{
    		return MAX_INTERVAL;
    	}
    	
    	// 100% falls into the highest (90) bucket
    	int bucket = Math.min((int)(Math.floor(percentage / 10) * 10), 90);
    	
    	// Needs setIntervals to have run on the singleton first, otherwise the map is null.
    	return getInstance().intervals.get(bucket).longValue();
	}
   
    
    /**
     * Closes the Metric
     */
    public void close()
    {
    	// Only clears the flag, so reSchedule returns -1; unlike setActive(false) it does not
    	// deregister.
    	this.isActive = false;
    }

    /**
     * Calculates the data for the Metric
     * @return metric data
     */
	private fMetricData calculateData()
	{
		long size = 0;
		try
		{
			// The channel read lock is held while iterating so the channel list is not changed
			// underneath; it is released in finally.
			tlr.getInstance().getChannelLock().allocateReadAccess();
			Iterator channels = tlr.getInstance().getChannels();
			nChannelList chan;
			while (channels.hasNext())
			{
				chan = (nChannelList) channels.next();
				if (chan.getAttributes().getType() != 8)
				{
					// The store is the channel's event manager; its memory usage is summed.
					fEventManager manager = chan.getStore();
					if (manager != null)
					{
						size += manager.getUsage();
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an error the size summed so far is still reported.
			nConstants.logger.error(e);
		}
		finally
		{
			tlr.getInstance().getChannelLock().deallocateReadAccess();
		}
		// The value is the summed event store size and the maximum is total memory, so the
		// percentage is their ratio.
		return new fMetricData(fMetricType.EVENT_USAGE, size, fMemoryManager.getInstance().getTotalMemory());
	}

	
	/**
	 * Get metric percentage using live calculated data
	 * @param data Metric data
	 * @return percentage, 0 if max == 0
	 */
	private static double getPercentage(fMetricData data)
	{
		double percentage = 0D;
		double maxValue = data.getMaxValue();
		// Worked example: 300 of 1200 gives 25.0. A zero maximum gives 0 and so the slowest
		// interval.
		if(maxValue != 0) percentage =  (data.getValue() /  maxValue)  * 100D;	
		
		return percentage;
	}
}
