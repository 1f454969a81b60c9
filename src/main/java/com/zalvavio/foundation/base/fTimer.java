package com.zalvavio.foundation.base;

import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Timer keeps track of current timer.

 */
public final class fTimer {
	/** @exclude */
	static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.31 $";
	

	
	/**
	 * Tick period in milliseconds. Each tick adds this amount, so tick values are milliseconds
	 * too.
	 */
	private static final long sMyTick = 20;


	private static long myLastCheck = 0;
	private static final Sequence myTicks = new Sequence();

	
	private static final fTimer sMyTimer = new fTimer();
	private static final LinkedList<fMinuteListener> myMinuteListeners = new LinkedList<fMinuteListener>();



	
	private long myLastMilliseconds = 0;

	
	
	private static class MinuteTimer extends TimerTask{

		public MinuteTimer(){

		}
		/** @exclude */
		public void run(){
			long myCurrent = System.currentTimeMillis();
			// Rounds up to the next whole minute. At 125000 the delay is 55000 and listeners get t
			// = 180000, not the current time.
			long delay = 60000 -(myCurrent%60000);
			long t = myCurrent + delay;
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners from inside tick().
			LinkedList<fMinuteListener> listeners = new LinkedList<fMinuteListener>();
			synchronized(myMinuteListeners){
				if(myMinuteListeners.size()>0){
					for(int i = 0;i<myMinuteListeners.size();i++){
						listeners.add(myMinuteListeners.get(i));
					}
				}
			}
			for (fMinuteListener listener : listeners) {
				listener.tick(t);
			}
		}
	}
	private fTimer() {
		myLastMilliseconds = System.currentTimeMillis();
		final TickTimer tick = new TickTimer();
		Timer timer = VMHelper.getTimer("UM Transport high accuracy tick timer");
		VMHelper.scheduleAtFixedRate(timer, tick, sMyTick, sMyTick);
		// Both tasks share one Timer. The minute task starts 60s after construction, not on a
		// minute boundary; only the time it passes is aligned.
		VMHelper.scheduleAtFixedRate(timer,new MinuteTimer(), 60000, 60000);
	}

	private static class TickTimer extends TimerTask{
		public TickTimer(){

		}
		/** @exclude */
		public void run(){
			myTicks.addAndGet(sMyTick);
		}
	}

	 /**
	 * This returns the timer adjustment.
	 *
	 * @return long the timer adjustment
	 */
	public static long getAdjustment() {
		return 0;
	}



	/**
	 * Returns the current tick.
	 * @return the current tick
	 */
	public static long getTicks(){
		return myTicks.get();
	}

	/**
	 * Converts a tick into an aproximate millisecond value.
	 * 
	 * @param aTick
	 *            The supplied tick
	 * 
	 * @return The millisecond equiv. Accuracy to 20ms
	 */
	public static long convertTickToMillis(long aTick){
		// Ticks are milliseconds, so the tick difference is a millisecond offset from the cached
		// time. Current tick 1000 and aTick 960 give lastMillis - 40.
		long myDiff = myTicks.get()-aTick;
		return sMyTimer.myLastMilliseconds - myDiff;
	}



	/**
	 * Converts a millisecond value to tick
	 * @param aMillis The millis to convert
	 *
	 * @return The aprox. equiv. tick value
	 */
	public static long convertMillisToTick(long aMillis){
		// The inverse of convertTickToMillis. It is based on the last cached milliseconds, so the
		// result can be up to one tick behind.
		long diff = sMyTimer.myLastMilliseconds - aMillis;
		return myTicks.get() - diff;
	}


	/**
	 * Returns an accurate current time in millis if not enough ticks have
	 * accured it uses System.currentTimeMillis()
	 *
	 * @return long The time
	 */
	public static long currentTimeMillis(){
		long currentTick = myTicks.get();
		// The clock is read again only when a new tick has arrived. Calls within the same 20ms
		// tick return the same value.
		if(myLastCheck<currentTick){
			myLastCheck = currentTick;
			sMyTimer.myLastMilliseconds = System.currentTimeMillis();
		}
		return sMyTimer.myLastMilliseconds;
	}
	
	public static void addMinuteListener(fMinuteListener aListener){
		synchronized(myMinuteListeners){
			myMinuteListeners.add(aListener);
		}
	}
	


	public static void delMinuteListener(fMinuteListener tl){
		synchronized(myMinuteListeners){
			myMinuteListeners.remove(tl);
		}
	}

	public static long nanoTime() {
		return System.nanoTime();

	}

	public static void setNanoSupport(fNanoSupport support) {
	}

}
