/*
 * Parks and unparks threads through LockSupport. At construction it checks whether short parks
 * really return quickly, and the result decides whether park scales its argument.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.base.fNanoSupport;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fThreadWait;
import com.zalvavio.foundation.threads.fThread;

import java.util.concurrent.locks.LockSupport;

public class fThreadWaitImpl implements fThreadWait {
	
	private boolean nanoSupport;

	public class fNanoSupportImpl implements fNanoSupport
	{
		public long nanoTime()
		{
			return System.nanoTime();
		}
	}
	
	public fThreadWaitImpl() {
		long start = System.currentTimeMillis();
		nanoSupport = false;
		for (int i = 0; i < 10; i++)
		{
			park(100);
		}
		// If ten parks of 100 each finish in under 100 ms, nanoSupport is set; during the probe
		// itself, park passes the value without scaling.
		nanoSupport = (System.currentTimeMillis() - start) < 100;
		fTimer.setNanoSupport(new fNanoSupportImpl());
	}
	
	public void park(long aNanos) {
		if (nanoSupport) {
			LockSupport.parkNanos(aNanos * fJDKHelper.sNanoMultiplier);
		} else {
			LockSupport.parkNanos(aNanos);
		}
	}

	public void unpark(Thread aThread) {
		LockSupport.unpark(aThread);
	}

	public void unpark(fThread aThread) {
		LockSupport.unpark(aThread.getNative());
	}
	
	public boolean supportNanoWait()
	{
		return nanoSupport;
	}
}
