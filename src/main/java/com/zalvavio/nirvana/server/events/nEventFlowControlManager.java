package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.metric.fMetricData;
import com.zalvavio.foundation.metric.fMetricListener;
import com.zalvavio.foundation.metric.fMetricManager;
import com.zalvavio.foundation.metric.fMetricType;
import com.zalvavio.nirvana.base.nConstants;

/**
 * Singleton which provides Event Flow Control capabilities. Manages
 * throttling of sending threads based on the utilization of the eventq
 * data structure of the host Nirvana node.
 */
public class nEventFlowControlManager implements fMetricListener
{

	//    
	// Constants used to represent the
	// thresholds where the manager will
	// throttle publishers if the eventq 
	// is heavily used.
	//
	private static final int sThrottlePublisherThresholdOne = 90; //percent
	/**
	 * Thresholds are checked from highest to lowest, and each band is bounded above by the next
	 * threshold up.
	 */
	private static final int sThrottlePublisherThresholdTwo = 80; //percent
	private static final int sThrottlePublisherThresholdThree = 70; //percent

	// Singleton
	private static final nEventFlowControlManager myInstance = new nEventFlowControlManager();

	// The "waittime" associated with the 3 thresholds (ms)
	// Defaults to four fifths, two thirds and half of the TXPUBWAIT time
	private long myWaitTimeThresholdOne =  (nConstants.getTXPUBWAIT() / 5) * 4; 
	/**
	 * Dividing before multiplying truncates. For example, a TXPUBWAIT of 1000 gives 800, 666 and
	 * 500 ms.
	 */
	private long myWaitTimeThresholdTwo =  (nConstants.getTXPUBWAIT() / 3) * 2; 
	private long myWaitTimeThresholdThree = nConstants.getTXPUBWAIT() / 2; 

	// The current waittime associated with the highest
	// eventq threshold trip point.
	private volatile long currentWaitTime = 0;

	/**
	 * Private constructor
	 */
	private nEventFlowControlManager()
	{
		// register for metric updates.
		fMetricManager.getInstance().addMetricListener(this, fMetricType.EVENT_USAGE);
	}


	// Is the component enabled
	private boolean enabled = false;

	/**
	 * Access the current instance
	 * @return The singleton instance of the Event flow control manager
	 */
	public static nEventFlowControlManager getInstance()
	{
		return myInstance;
	}

	/**
	 * Return the current wait time
	 * @return Current wait time. 0 if non eventq blockages reached.
	 */
	long waitTime()
	{
		// A value of 0 means no throttling.
		return currentWaitTime;
	}

	
	/**
	 * Update listener method for the object
	 */
	public synchronized void update(fMetricData aData)
	{
		// attempt to manage only if the
		// update is for eventq usage and we're enabled
		if (aData.getType() == fMetricType.EVENT_USAGE && enabled)
		{
			// Get us a % based value
			double percentage = ((double)aData.getValue() / (double)aData.getMaxValue()) * 100;

			// set currentWaitTime to the expected wait time value based
			// on threshold trip points.
			if (percentage >= sThrottlePublisherThresholdOne && currentWaitTime != myWaitTimeThresholdOne)
			{
				currentWaitTime = myWaitTimeThresholdOne;
				nConstants.logger.log("FlowControl: Entering flow control state ThrottlePublisherThresholdOne (" + sThrottlePublisherThresholdOne + 
						"%), throttle time " + myWaitTimeThresholdOne + "ms");
			}
			else if (percentage >= sThrottlePublisherThresholdTwo && percentage < sThrottlePublisherThresholdOne && currentWaitTime != myWaitTimeThresholdTwo)
			{
				currentWaitTime = myWaitTimeThresholdTwo;
				nConstants.logger.log("FlowControl: Entering flow control state ThrottlePublisherThresholdTwo (" + sThrottlePublisherThresholdTwo + 
						"%), throttle time " + myWaitTimeThresholdTwo + "ms");
			}
			else if (percentage >= sThrottlePublisherThresholdThree && percentage < sThrottlePublisherThresholdTwo && currentWaitTime != myWaitTimeThresholdThree)
			{
				currentWaitTime = myWaitTimeThresholdThree;
				nConstants.logger.log("FlowControl: Entering flow control state ThrottlePublisherThresholdThree (" + sThrottlePublisherThresholdThree + 
						"%), throttle time " + myWaitTimeThresholdThree + "ms");
			}
			else if (percentage < sThrottlePublisherThresholdThree && currentWaitTime != 0)
			{
				currentWaitTime = 0;
				nConstants.logger.log("FlowControl: Exiting throttling flow control state, throttle time 0");
			}
		}
		else
			currentWaitTime = 0;
	}


	/**
	 * The wait time threshold number one
	 * 
	 * @return Wait time associated with threshold number one
	 */
	public long getWaitTimeThresholdOne()
	{
		return myWaitTimeThresholdOne;
	}


	/** 
	 * Set the wait time threshold number one
	 * @param aWaitTime Wait time associated with threshold number one
	 */
	public void setWaitTimeThresholdOne(long aWaitTime)
	{
		// The setters are not synchronized. A new value takes effect on the next update that falls
		// in that band.
		myWaitTimeThresholdOne = aWaitTime;
	}


	/**
	 * The wait time threshold number two
	 * 
	 * @return Wait time associated with threshold number two
	 */
	public long getWaitTimeThresholdTwo()
	{
		return myWaitTimeThresholdTwo;
	}

	/** 
	 * Set the wait time threshold number two
	 * @param aWaitTime Wait time associated with threshold number two
	 */
	public void setWaitTimeThresholdTwo(long aWaitTime)
	{
		myWaitTimeThresholdTwo = aWaitTime;
	}


	/** 
	 * The wait time threshold number three
	 * 
	 * @return Wait time associated with threshold number three
	 */
	public long getWaitTimeThresholdThree()
	{
		return myWaitTimeThresholdThree;
	}

	/**
	 * Set the wait time threshold number three
	 * @param aWaitTime Wait time associated with threshold number three
	 */
	public void setWaitTimeThresholdThree(long aWaitTime)
	{
		myWaitTimeThresholdThree = aWaitTime;
	}

	/**
	 * Is the component enabled 
	 * 
	 * @return true if enabled and will manage channel eventq usage
	 */
	public boolean isEnabled()
	{
		return enabled;
	}


	/**
	 * enable the component
	 */
	public synchronized void enable()
	{
		enabled = true;
		// Cleared on enable so a wait time from before the component was disabled is not applied
		// again.
		currentWaitTime = 0;
		nConstants.logger.log("FlowControl: Event Flow Control enabled");
	}

	/**
	 * Disable the component
	 */
	public synchronized void disable()
	{
		enabled = false;
		currentWaitTime = 0;
		nConstants.logger.log("FlowControl: Event Flow Control disabled");
	}
}
