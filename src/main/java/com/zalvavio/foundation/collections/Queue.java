package com.zalvavio.foundation.collections;

/**
 * Simple Queue implementation using a circular buffer.
 * 
 * 
 */
public class Queue<T> implements fQueue<T> {
	/**
	 * This returns the current class version
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";

	private fCircularBuffer myQueue;

	/**
	 * Constructor creates a Queue Object with default size 10.
	 */
	public Queue() {
		// Default capacity is 10.
		myQueue = new fCircularBuffer<T>(10, false, true);
	}
	/**
	 * Constructor creates a Queue Object with the given size.
	 * @param size
	 */
	public Queue(int size) {
		myQueue = new fCircularBuffer<T>(size, false, true);
	}
	/**
	 * Constructor creates a Queue Object from a supplied Queue Object instance
	 * 
	 * @param aQueue
	 *            the parameter to build the existing queue state from.
	 */
	public Queue(Queue aQueue) {
		// aQueue must not be null; the new buffer is built from aQueue's buffer.
		myQueue = new fCircularBuffer<T>(aQueue.myQueue);
	}
	public void put(T aObj){
		myQueue.put(aObj);
	}
	public T pop(){
		// The buffer is raw, so this cast is unchecked. The element type holds only as far as
		// put() enforced it.
		return (T) myQueue.get();
	}
	public int size(){
		return myQueue.size();
	}
	public T top(){
		return (T) myQueue.look();
	}

}
