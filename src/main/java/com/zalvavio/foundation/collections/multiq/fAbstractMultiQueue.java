/*
 * Presents a fixed array of inner queues as one queue. A put strategy decides which inner queue
 * each element goes to, and a pop strategy decides which inner queue serves pop and top.
 * Subclasses supply both strategies. All public queue operations are synchronized on this object,
 * and a separate element count lets pop answer empty without asking the strategy.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fPopStrategy;
import com.zalvavio.foundation.collections.fPutStrategy;
import com.zalvavio.foundation.collections.fQueue;

public abstract class fAbstractMultiQueue<T> implements fQueue<T>
{
	/**
	 * Package-private so that strategy classes in this package can index the inner queues
	 * directly.
	 */
	final fQueue[] myQueues;
	private final int myQueueNumber;
	private final int myInitialQueueSize;
	private final fPutStrategy<T> myPutStrategy;
	private final fPopStrategy<T> myPopStrategy;
	private int mySize = 0;

	public fAbstractMultiQueue(int queueNumber, int queueInitialSize) {
		myQueueNumber = queueNumber;
		myInitialQueueSize = queueInitialSize;
		myQueues = new fQueue[myQueueNumber];
		for (int i = 0; i < myQueueNumber; i++) {
			myQueues[i] = new Queue<T>(myInitialQueueSize);
		}
		// Runs only after every inner queue exists, because strategies read myQueues and
		// innerQueueCount.
		myPopStrategy = initPopStrategy();
		myPutStrategy = initPutStrategy();
	}

	protected abstract fPopStrategy<T> initPopStrategy();
	protected abstract fPutStrategy<T> initPutStrategy();

	@Override
	public synchronized void put(T object) {
		// Null elements are dropped before the count is touched, so mySize counts only elements
		// handed to the put strategy.
		if (object == null) {
			return;
		}
		myPutStrategy.put(object);
		mySize++;
	}

	public synchronized T pop() {
		if (mySize == 0) {
			return null;
		}
		T returnObject = myPopStrategy.pop();
		mySize--;
		return returnObject;
	}
	
	@Override
	public synchronized T top() {
		return myPopStrategy.top();
	}

	@Override
	public synchronized int size() {
		return mySize;
	}

	public int innerQueueCount() {
		return myQueueNumber;
	}

	public int innerQueueSize() {
		return myInitialQueueSize;
	}
	
}
