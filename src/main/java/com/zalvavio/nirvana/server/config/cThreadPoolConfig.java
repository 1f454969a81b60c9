/*
 * Exposes thread pool and connection sizing settings that belong to other classes: the common
 * pool, the read and write pools, the idle thread queue, the scheduler, and the user request
 * manager's connection threads and unauthorised connection limit. It keeps no values of its own.
 * getEntries reads each current setting from the class that owns it, and configure writes each
 * matching item straight back through that class's setter or static field. A listing after
 * configure therefore shows the live values, including changes made by other code.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.threads.fProcessPooledQueue;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cUserRequestManager;

public class cThreadPoolConfig extends cBaseConfig implements fConfigurationListener {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.25 $";

	/**
	 * Display name returned by getName and passed to the base constructor.
	 */
	public static String sName = "Thread Pool Config";

	public cThreadPoolConfig() {
		super(sName,"Thread Pool Configuration", false, true);
	}

	public String getName() {
		return sName;
	}
	/**
	 * Empty because this class has no fields to reset; the values reported are whatever the owning
	 * classes currently hold.
	 */
	@Override
	public void setInitialDefaults() {
	}

	@Override
	public cConfigEntry[] getEntries() {
		Vector vector = new Vector();
		// Every value is read live; the common pool size, for example, comes from
		// getMaxThreadCount, while configure sets it through setMaxSize.
		vector.add(new cConfigEntry("CommonPoolThreadSize", "" + fThreadPool.getCommonThreadPool().getMaxThreadCount(), "Maximum number of thread to allocate to the common thread pool","Needs to reflect the requirements of the server and application", 1, 5, 1000));
		vector.add(new cConfigEntry("ConnectionThreadPoolMaxSize", "" + cUserRequestManager.getMaxConThreadCount(), "The maximum number of threads allocated to establish client connections","If this number is too small then connections may be left waiting for a thread to process it", 1, 10, Long.MAX_VALUE));
		vector.add(new cConfigEntry("ConnectionThreadPoolMinSize", "" + cUserRequestManager.getMinConThreadCount(), "The minimum number of threads allocated to establish client connections","If too large then the server will have many idle threads", 1, 4, 100));
		vector.add(new cConfigEntry("ConnectionThreadWaitTime", "" + cUserRequestManager.getTimeToWaitForClient(), "The time for the thread to wait for the client to finalise the connection","If too low then slow linked clients may not be able to establish a connection", 1, 10000, 300000));
		vector.add(new cConfigEntry("EnableConnectionThreadPooling", "" + nRuntime.sEnableThreadPooling, "If true then if NIO is available it will be available for interfaces to use it and then all reads/writes will be done via the Read/Write thread pools. If NIO is not available then a limited used write thread pool is used.","Requires a realm restart before it takes effect", 3, Long.MIN_VALUE, Long.MAX_VALUE));
		vector.add(new cConfigEntry("ReadThreadPoolMaxSize", "" + fConnectionAsyncReadHandler.getMaxThreadCount(), "The maximum number of threads that will be allocated to the read pool. If NIO is not available this should be set to the maximum number of clients that is expected to connect. If NIO is available then this number would be best to keep under 20.","If this number is too small then requests may be left waiting for a thread to process it", 1, 4, Long.MAX_VALUE));
		vector.add(new cConfigEntry("ReadThreadPoolMinSize", "" + fConnectionAsyncReadHandler.getMinThreadCount(), "This is the number of threads that will always be present in the read thread pool. If this is too small then the thread pool will be requesting new threads from the idle queue more often.","If too large then the server will have many idle threads", 1, 4, Long.MAX_VALUE));
		vector.add(new cConfigEntry("ThreadIdleQueueSize", "" + fThread.sMyReuseSize, "When threads are released from various pools since they no longer need them they end up in the idle queue. If this idle queue exceeds this number the threads are destroyed. By specifying this number to be large enough to accommodate enough idle threads so that if any thread pool requires to expand then they can be reused.","If large then the server may have many idle threads not doing anything", 5, 5, 50));
		vector.add(new cConfigEntry("WriteThreadPoolMaxSize", "" + fProcessPooledQueue.getMaxThreadCount(), "The maximum number of threads that will be allocated to the write pool. If NIO is not available this should be set to the maximum number of clients that is expected to connect. If NIO is available then this number would be best to keep under 20.","If too small then the server may block writes if serving many slow clients", 1, 5, Long.MAX_VALUE));
		vector.add(new cConfigEntry("WriteThreadPoolMinSize", "" + fProcessPooledQueue.getMinThreadCount(), "This is the number of threads that will always be present in the write thread pool. If this is too small then the thread pool will be requesting new threads from the idle queue more often.","If too large the server may have many idle threads", 1, 5, Long.MAX_VALUE));
		vector.add(new cConfigEntry("SchedulerPoolSize", Integer.toString(fThreadScheduler.getInstance().getThreadPoolSize()), "The number of threads assigned to the scheduler, default is 2.","This value should be in the range of 1 - 100", 5, 1, 100));
		vector.add(new cConfigEntry("MaxUnauthorisedCount", "" + cUserRequestManager.getMaxUnauthorisedCount(), "The maximum outstanding unauthorized connections per hostname (or ip address if host name is unavailable)","This value should be in the range of 10 - 10000", 1, 10, 10000));
		// Unlike cProtobufConfig, no try surrounds the additions, so a failure reading any setting
		// reaches the caller instead of yielding a shorter list.
		cConfigEntry[] entrys = new cConfigEntry[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			entrys[i] = (cConfigEntry) vector.elementAt(i);
		}
		return entrys;
	}


	@Override
	public void configure(fConfigObject object) {
		// Items are applied in the order getObjects returns them. Each min and max pair is set by
		// separate calls, so any check inside those setters sees the other bound as it stood at
		// that moment.
		for(fConfigObjectItem item: object.getObjects())
			try {
				// Keys match case-insensitively; unmatched keys are ignored.
				if (item.getKey().equalsIgnoreCase("EnableConnectionThreadPooling")) {
					// Only the text true, in any case, enables pooling, and the same value is
					// passed to fNIOManager so both end up agreeing after this item.
					nRuntime.sEnableThreadPooling = item.getValue().equalsIgnoreCase("true");
					fNIOManager.setAvailable(nRuntime.sEnableThreadPooling);
				} else if (item.getKey().equalsIgnoreCase("WriteThreadPoolMaxSize")) {
					fProcessPooledQueue.setMaxThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("WriteThreadPoolMinSize")) {
					fProcessPooledQueue.setMinThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("ReadThreadPoolMaxSize")) {
					fConnectionAsyncReadHandler.setMaxThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("ReadThreadPoolMinSize")) {
					fConnectionAsyncReadHandler.setMinThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("ThreadIdleQueueSize")) {
					// Written directly as a static field, with no setter involved.
					fThread.sMyReuseSize = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("ConnectionThreadPoolMaxSize")) {
					cUserRequestManager.setMaxConThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("ConnectionThreadPoolMinSize")) {
					cUserRequestManager.setMinConThreadCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("ConnectionThreadWaitTime")) {
					// The only item read as a long rather than an int.
					cUserRequestManager.setTimeToWaitForClient(item.getValueAsLong());
				}else if (item.getKey().equalsIgnoreCase("CommonPoolThreadSize")) {
					fThreadPool.getCommonThreadPool().setMaxSize(item.getValueAsInt());
				}
				else if (item.getKey().equalsIgnoreCase("SchedulerPoolSize")) {
					// Goes through the scheduler's getInstance, so it resizes the pool of that
					// shared instance.
					fThreadScheduler.getInstance().setThreadPoolSize(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("MaxUnauthorisedCount")) {
					cUserRequestManager.setMaxUnauthorisedCount(item.getValueAsInt());
				}
			} catch (Exception ex) {
				// Only the failing item is skipped. Settings applied before it stay in place, and
				// later items are still applied, as in the other configurators.
				System.err.println("Unable to apply configuration item " + item.getKey() + ": " + ex);
			}
	}
}
