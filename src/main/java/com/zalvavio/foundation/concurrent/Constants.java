/*
 * Fixes the process-wide spin settings once, at class load. Spinning is enabled only when
 * CORE_SPIN is true and the machine has at least as many processors as CORE_COUNT requires;
 * otherwise a notice goes to the audit log and standard error. The SPIN_COUNT and SPIN_WAIT
 * properties override the defaults. When spinning is enabled and no spin count was given, one is
 * calibrated by timing System.nanoTime.
 */
package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

public  class Constants
{
	private static  final long DEFAULT_SPIN_COUNT = 1L;
	private static  final long DEFAULT_LOCK_WAIT = 500000L;

	public static final long SPIN_COUNT;
	public static final long LOCK_WAIT;
	public static final boolean sEnabled;

	static {
		
		boolean enabled = Boolean.parseBoolean(fEnvironment.getProperty("CORE_SPIN", fEnvironment.getCoreSpin()));

		if (enabled) {
			int cores;
			// This threshold of 8 is used only if the CORE_COUNT value read is not a number.
			int defVal = 8;
			try {
				String sValue = fEnvironment.getProperty("CORE_COUNT", fEnvironment.getCoreCount());
				defVal = Integer.parseInt(sValue);
			}
			catch ( @SuppressWarnings("unused") NumberFormatException e ){
			}
			cores = Runtime.getRuntime().availableProcessors();
			if (cores >= defVal) {
				enabled = true;
			} else {
				enabled = false;
				fLogger.println(fLogger.sAudit,"Environment:> Disabling Spin threads as there is not enough CPU cores detected. To obtain the best low latency result more than "+defVal+" cores are needed, however if you wish to override this set -DCORE_COUNT=n where n is the desired number of cores"); //$NON-NLS-1$                
				System.err.println("Environment:> Disabling Spin threads as there is not enough CPU cores detected. To obtain the best low latency result more than "+defVal+" cores are needed, however if you wish to override this set -DCORE_COUNT=n where n is the desired number of cores"); //$NON-NLS-1$                
			}
		} else {
			fLogger.println(fLogger.sAudit, "Environment:> Disabling high performance threads due to CORE_SPIN not being set, if low latency is required please set -DCORE_SPIN=true"); //$NON-NLS-1$                
			System.err.println("Environment:> Disabling high performance threads due to CORE_SPIN not being set, if low latency is required please set -DCORE_SPIN=true"); //$NON-NLS-1$                
		}

		// These flags record which properties parsed, so that values given explicitly are never
		// replaced below.
		boolean spinCountIsUnset = true;
		boolean lockWaitIsUnset = true;
		long spinCount = DEFAULT_SPIN_COUNT;
		long lockWait = DEFAULT_LOCK_WAIT;
		try {
			// Long.parseLong throws NumberFormatException for null as well as for malformed text,
			// so an absent property also keeps the default.
			spinCount = Long.parseLong(fEnvironment.getProperty("SPIN_COUNT"));
			spinCountIsUnset = false;
		} catch ( @SuppressWarnings("unused") NumberFormatException e ){
		}		
		
		try {
			lockWait = Long.parseLong(fEnvironment.getProperty("SPIN_WAIT"));
			lockWaitIsUnset = false;
		} catch ( @SuppressWarnings("unused") NumberFormatException e ){
		}		
		
		if (enabled) {
			if (spinCountIsUnset) {
				long timeOfSpinInNS = 10 * 1000 * 1000; // 10ms
				long spinCountPerPeriod = 0;
				long stopTime = System.nanoTime() + timeOfSpinInNS;

				// Counts how many busy-loop iterations fit in 10 ms of wall time.
				while (stopTime > System.nanoTime()) {
					spinCountPerPeriod++;
				}
				// Times one million nanoTime calls, so totalTime/1,000,000 is the mean cost of one
				// call in nanoseconds.
				long start = System.nanoTime();
				long iterations = 1000*1000;
				for (int i = 0; i < iterations; i++) {
					System.nanoTime();
				}
				long totalTime = System.nanoTime() - start;
				// The result is loops per 10 ms times the mean call cost, doubled. For example,
				// 2,000,000 loops with 25 ms for the million calls gives
				// 2,000,000*25,000,000/1,000,000*2 = 100,000,000.
				spinCount = ((spinCountPerPeriod * totalTime) / 1000000L) * 2;
			}
			// With spinning on, an unset wait becomes 1 instead of the 500000 default.
			if (lockWaitIsUnset) lockWait = 1L;
		}
		sEnabled = enabled;
		LOCK_WAIT = (int) lockWait;
		SPIN_COUNT = spinCount;
	}

}
