/*
 * Contract for parking and waking threads, with implementations chosen per JVM.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.threads.fThread;

public interface fThreadWait {
	void park(long waitTime);
	void unpark(Thread t);
	void unpark(fThread t);
	boolean supportNanoWait();
}
