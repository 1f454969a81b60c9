/*
 * Builds one instance of each server initialisation task and keeps two orderings of them. start()
 * runs the startup list front to back, and stop() runs the shutdown list front to back. Both lists
 * hold the same objects, so whatever a task sets up in its start is what its stop tears down. Each
 * task call is wrapped so that a Throwable from one task is printed and the sequence carries on
 * with the next. Before any task is stopped, stop() flags shutdown globally and shuts down
 * uncommitted-event handling, the log listeners and the memory manager.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.system.fForceExitThread;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nClientConnectionHandler;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;

public class nInitTask implements fApplicationControl
{
	/**
	 * Tasks in the order stop() calls them. This is a separate ordering, not the reverse of
	 * startup: for example, connTask stops first, while envTask, which starts first, stops last.
	 */
	private final Vector<fApplicationControl> myShutdownList;
	private final Vector<fApplicationControl> myStartupList;

	public nInitTask() 
	{
		super();
		myShutdownList = new Vector<fApplicationControl>();
		myStartupList = new Vector<fApplicationControl>();
		
		nEnvironmentTask envTask = new nEnvironmentTask();
		nBaseTask baseTask = new nBaseTask();
		nChannelQueueTask chanQTask = new nChannelQueueTask();
		nDurableTask durableTask = new nDurableTask();
		nMetricTask metricTask = new nMetricTask();
		nJoinTask joinTask = new nJoinTask();
		nValidateTask vTask = new nValidateTask();
		nSecurityTask sTask = new nSecurityTask();
		nClusterTask cTask = new nClusterTask();
		nNamespaceTask namespaceTask = new nNamespaceTask();
		nDriverTask dTask = new nDriverTask();
		nTransactionMgrTask tTask = new nTransactionMgrTask();
		nFinalTask finalTask = new nFinalTask();
		// The client connection handler is a shared singleton taken from getInstance rather than a
		// new object. It sits in both lists like the other tasks.
		nClientConnectionHandler cntHandler = nClientConnectionHandler.getInstance();
		nConfigTask confTask = new nConfigTask();
		nSchedulerTask schedTask = new nSchedulerTask();
		nConnectionTask connTask = new nConnectionTask();
		nFinaliseStoreTask finStoreTask = new nFinaliseStoreTask();
		nJMXManager jmxManager = new nJMXManager();
		nClientTask clientTask = new nClientTask();
		nProtoBufTask protobufTask = new nProtoBufTask();
		nRemoteInterestTask interestTask = new nRemoteInterestTask();
		
		// ZONES
		nZoneTask zoneTask = new nZoneTask();
		nProtocolManagerTask protocolTask = new nProtocolManagerTask();
		
		nChannelTestForInterestTask testForInterestTask = new nChannelTestForInterestTask();
		
		
		// *** NEVER CHANGE ORDER WITHOUT CHECKING AND INFORMING OTHER DEVELOPERS
		// -------------STARTUP SEQUENCE
		myStartupList.add(envTask);
		myStartupList.add(confTask);
		myStartupList.add(baseTask);
		myStartupList.add(sTask);
		myStartupList.add(vTask);
		myStartupList.add(zoneTask);
		myStartupList.add(interestTask);
		myStartupList.add(chanQTask);
		// durables are loaded once the stores they belong to are
		myStartupList.add(durableTask);
		myStartupList.add(metricTask);
		myStartupList.add(tTask);
		myStartupList.add(connTask);
		myStartupList.add(namespaceTask);
		myStartupList.add(cTask);
		// ACCEPT CLIENT CONNECTIONS
		myStartupList.add(cntHandler);
		myStartupList.add(finStoreTask);
		myStartupList.add(jmxManager);
		// REQURIES PLUGIN LOADER AND CONFIG
		myStartupList.add(protobufTask);
		myStartupList.add(protocolTask);
		myStartupList.add(dTask);
		// REQUIRES CHANNELS
		myStartupList.add(joinTask);
		// CRONJOB
		myStartupList.add(schedTask);
		myStartupList.add(finalTask);
		
		myStartupList.add(testForInterestTask);
		
		myStartupList.add(clientTask);
		
		
		//---------------SHUTDOWN SEQUENCE
		myShutdownList.add(connTask);
		myShutdownList.add(dTask);
		myShutdownList.add(clientTask);
		myShutdownList.add(cTask);
		myShutdownList.add(finalTask);
		myShutdownList.add(protocolTask);
		myShutdownList.add(schedTask);
		
		myShutdownList.add(cntHandler);
		myShutdownList.add(jmxManager);
		myShutdownList.add(protobufTask);
		myShutdownList.add(finStoreTask);
		myShutdownList.add(namespaceTask);
		myShutdownList.add(confTask);
		myShutdownList.add(joinTask);	
		myShutdownList.add(zoneTask);
		myShutdownList.add(metricTask);
		myShutdownList.add(durableTask);
		myShutdownList.add(chanQTask);
		myShutdownList.add(interestTask);
		myShutdownList.add(tTask);
		myShutdownList.add(sTask);
		myShutdownList.add(vTask);
		myShutdownList.add(baseTask);

		myShutdownList.add(envTask);
	}

	public void start()
	{
		// Later tasks run even when an earlier one they rely on threw partway through its start.
		// For example, if the security task fails, validation still runs next.
		for(int i=0;i<myStartupList.size();i++)
		{
			fApplicationControl c = myStartupList.elementAt(i);
			try
			{
				c.start();
			}catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		fLogger.println(fLogger.sLog,"Startup: Realm Server Startup sequence completed");
	}
	public void stop()
	{
		fLogger.println(fLogger.sLog,"Shutdown: Realm Server shutdown sequence started");
		// Set before any task is stopped, so code that reads sShutdownActive can see that shutdown
		// is under way while the tasks close.
		cConstants.sShutdownActive = true;
		cUnCommittedEventManager.shutdown();
		fLogger.log.delAllListeners();
		fLogger.println(fLogger.sLog,"Shutdown: Disabling main Memory Manager monitor tasks");
		fMemoryManager.getInstance().shutdown();
		
		// Created before the task loop with a 10000 value and a message about forced termination
		// after 10 seconds. It is cancelled after the task loop has finished and the logger has
		// been stopped.
		fForceExitThread e1 = new fForceExitThread(10000,"Shutdown: Realm Server shutdown sequence interrupted after 10 seconds and process being forced to terminate");
		
		for(int i=0;i<myShutdownList.size();i++)
		{
			fApplicationControl c = myShutdownList.elementAt(i);
			try
			{
				c.stop();
			}catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		fLogger.log.report(fLogger.sLog,"Shutdown: Realm Server completed shutdown sequence, process exiting normally");
		fLogger.stop();
		fLogger.setOut(System.out);
		e1.cancel();
		System.out.println("Realm shutdown complete");
	}
	
}
