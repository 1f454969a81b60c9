/*
 * Builds queues of prioritized elements. The no-argument form returns the lock-free linked queue
 * with sPriorityQueueNumber levels. The two-argument form returns a synchronized multi-queue whose
 * put strategy picks an inner queue from the priority and whose pop strategy serves the
 * highest-index non-empty inner queue. The pop strategy remembers the inner queue its last top
 * found, so the following pop takes from that same queue.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fPopStrategy;
import com.zalvavio.foundation.collections.fPutStrategy;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;

public final class fPriorityQueueFactory
{
	
	public static boolean sPriorityQueuesEnabled = false;
	public static int sPriorityQueueNumber = 10;
	/**
	 * This is read once, when the class is initialized.
	 */
	public static int sPriorityQueueSize = fConnectionSettings.getHWMark();

	private fPriorityQueueFactory() {

	}

	public static fQueue<fPrioritized> createPriorityQueue() {
		return new fConcurrentLinkedPriorityQueue(sPriorityQueueNumber);
	}

	public static fQueue<fPrioritized> createPriorityQueue(int queueNumber, int queueInitialSize) {
		return new fPriorityQueue(queueNumber, queueInitialSize);
	}

	private static class fPriorityQueue extends fAbstractMultiQueue<fPrioritized>
	{
		public fPriorityQueue(int queueNumber, int queueInitialSize) {
			super(queueNumber, queueInitialSize);
		}

		@Override
		protected fPopStrategy<fPrioritized> initPopStrategy() {
			return new fReversePopStrategy<fPrioritized>(this);
		}

		@Override
		protected fPutStrategy<fPrioritized> initPutStrategy() {
			return new fPriorityPutStrategy<fPrioritized>(this);
		}
		
	}

	private static class fPriorityPutStrategy<T extends fPrioritized> implements fPutStrategy<T>
	{
		private fAbstractMultiQueue<T> myMultiQueue;
		
		public fPriorityPutStrategy(fAbstractMultiQueue<T> multiQueue) {
			myMultiQueue = multiQueue;
		}

		@Override
		public void put(T object) {
			int queueNumber = calcQueueNumber(object.getPriority(), myMultiQueue.innerQueueCount());
			myMultiQueue.myQueues[queueNumber].put(object);
		}

		private static int calcQueueNumber(int priority, int queueNumber) {
			// Scales priorities 1 to 10 onto indexes 0 to queueNumber-1. For example, priority 7
			// with 5 queues gives ceil(3.5) - 1 = 3, and priority 10 gives queueNumber - 1.
			return (int) Math.ceil(priority * queueNumber / 10.0) - 1;
		}
	}

	public static class fReversePopStrategy<T> implements fPopStrategy<T>
	{
		private fAbstractMultiQueue myMultiQueue;
		/**
		 * -1 means no inner queue is remembered from top.
		 */
		private int currentTop = -1;

		public fReversePopStrategy(fAbstractMultiQueue multiQueue) {
			myMultiQueue = multiQueue;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T pop() {
			// Pops from the queue chosen by the last top without checking its size again, then
			// forgets that choice.
			if (currentTop != -1) {
				final T object = (T) myMultiQueue.myQueues[currentTop].pop();
				currentTop = -1;
				return object;
			}
			// Scans from the highest index down, matching the put mapping in which a higher
			// priority lands at a higher index.
			for (int i = myMultiQueue.innerQueueCount() - 1; i >= 0; i--) {
				if (myMultiQueue.myQueues[i].size() > 0) {
					return (T) myMultiQueue.myQueues[i].pop();
				}
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T top() {
			for (int i = myMultiQueue.innerQueueCount() - 1; i >= 0; i--) {
				if (myMultiQueue.myQueues[i].size() > 0) {
					currentTop = i;
					return (T) myMultiQueue.myQueues[i].top();
				}
			}
			return null;
		}
		
	}
}
