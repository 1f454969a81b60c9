/*
 * Answers administrative diagnostic requests by building plain-text reports about the running
 * server; some commands also change server state. registerForEvents binds this handler to
 * DIAG_COMMAND events. handleEvent checks that the caller's subject holds realm admin rights, then
 * either passes the event to performDiagnostics or replies with a security event.
 * performDiagnostics switches on the event's command, calls one or more of the static report
 * builders, stores the combined text on the same event and sends it back on the requesting
 * connection. The report builders read shared server singletons such as the realm, thread
 * scheduler, memory manager, cluster manager and data group manager, and keep no state in this
 * class.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnectionKeepAlive;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fEventManagementThread.fCacheMonitor;
import com.zalvavio.foundation.persist.fEventManagementThread.fCapacityMonitor;
import com.zalvavio.foundation.persist.fEventManagementThread.fMaintenanceMonitor;
import com.zalvavio.foundation.persist.fEventManagementThread.fTTLMonitor;
import com.zalvavio.foundation.security.fAclEntryFactory;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fNetworkIPResolve;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cStatusUpdate;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.io.nClusterConnectionManager;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nStateManager;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nPhysicalConnection;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.nClientConnectionHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.security.nSecurityManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Performs various diagnostic functions for the Server
 */

public class nDiagManager extends nHandler
{


	/**
	 * Register for events
	 */
	public void registerForEvents(nEventDispatcher dispatcher)
	{
		fLogger.log.report(fLogger.sSuccess,"Registering User event handler"); //$NON-NLS-1$
		// Only DIAG_COMMAND events are registered, under the label Diagnostics, so the dispatcher
		// sends every diagnostic request to handleEvent on this object.
		dispatcher.addEventHandler(nEventFactory.DIAG_COMMAND, this,"Diagnostics"); //$NON-NLS-1$
	}


	/**
	 * Handle an oustanding diag event
	 */
   public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
   {
	  // The admin check below is made against the subject attached to the requesting connection,
	  // not against anything carried in the event.
	  fBaseConnection c = handler.getConnection();
	  fSubject subject = c.getSubject();
	  		  
	  // The local realm node from aTlr is what grants or refuses admin rights for every diagnostic
	  // command, including the read-only reports.
	  nSecureRealm secRealm = aTlr.getLocalRealmNode();
	  
	  // The request id stays 0 for events that are not nSynchronous. It is used only to tag the
	  // security reply on the refusal path.
	  int id = 0;
	  if ( event instanceof nSynchronous)
	  {
	    id = ((nSynchronous)event).getRequestId();
	  }
	  
	  // Only subjects that pass the REALM_ADMIN check reach performDiagnostics. The cast requires
	  // the dispatched event to be an nDiagEvent, else a ClassCastException is thrown.
	  if (secRealm.check(subject, nSecureRealm.REALM_ADMIN))
	  {
		performDiagnostics(c, (nDiagEvent)event);
	  }
	  else
	  {
		fLogger.log.report(fLogger.sSecurity,"nDiagnosticManager: SECURITY No privilege for attempted operation"); //$NON-NLS-1$
		nSecurity ex = new nSecurity("SECURITY: No privilege for attempted operation",id); //$NON-NLS-1$
		  // A failure to send the refusal is ignored and the connection stays open. A failed reply
		  // in performDiagnostics closes the connection instead.
		  try
		{
			sendReply(c, ex);
		} catch (Exception e1)
		{
		}
	  }
	  // Returns false on both the allowed and the refused path.
	  return false;
   }
	   
	  /**
	 * Perform user requested diagnostic
	 */
	public void performDiagnostics(fBaseConnection connection, nDiagEvent event)
	{
		// messages starts empty so the append-based cases (data group, configuration, security,
		// slave close) build on an empty string. sJoins and sReset leave it empty, so their reply
		// carries no text.
		String messages = ""; //$NON-NLS-1$


		
		// Each case fills messages with one report or an action result. The single reply is sent
		// after the switch, so every command, known or not, gets exactly one reply.
		switch (event.getCommand())
		{
		case nDiagEvent.sNoOp: // no operation
			messages = "No Operation requested"; //$NON-NLS-1$
			break;
		case nDiagEvent.sConnection: // connections
			messages = diagConnections();
			break;
		case nDiagEvent.sJoins:
			messages = ""; //$NON-NLS-1$
			break;
		case nDiagEvent.sMemory: // memory
			messages = diagMemory();
			break;
		case nDiagEvent.sChannels: // channels
			messages = diagChannels();
			break;
		case nDiagEvent.sEnvironment: // environment
			messages = diagEnvironment();
			break;
		case nDiagEvent.sThreads: // threads
			messages = diagThreads();
			break;
		case nDiagEvent.sCluster: // cluster view
			messages = diagCluster();
			break;
		case nDiagEvent.sReset:
			break;
		// Builds one report in a fixed order: environment, memory, threads, connections, an empty
		// join section, channels, cluster, connection monitors, thread dump, data groups and realm
		// configuration. The sections from channels onward have no blank-line separators, so their
		// layout depends on each helper's own trailing newlines.
		case nDiagEvent.sAll: // everything
			String buf = "";						 //$NON-NLS-1$			
			buf +="Environment Diagnostic : \n";     //$NON-NLS-1$
			buf +=diagEnvironment(); 
			buf +="\n\n";
			buf +="Memory Diagnostic : \n";          //$NON-NLS-1$
			buf +=diagMemory(); 
			buf +="\n\n";
			buf +="Thread Diagnostic : \n";			 //$NON-NLS-1$
			buf +=diagThreads();	  				
			buf +="\n\n";
			buf +="Connection Diagnostic : \n";		 //$NON-NLS-1$		
			buf +=diagConnections();	
			buf +="\n\n";
			buf +="Join Diagnostic : \n";			 //$NON-NLS-1$
			buf +=""; //$NON-NLS-1$
			buf +="\n\n";
			buf +="Channel Diagnostic : \n";		 //$NON-NLS-1$
			buf +=diagChannels();

			buf +="Cluster Diagnostic : \n";		 //$NON-NLS-1$
			buf +=diagCluster();

			buf +="Connection Monitoring : \n";		 //$NON-NLS-1$
			buf +=getConnectionMonitorPools();
			
			buf +="Thread Dump : \n";				 //$NON-NLS-1$
			// threadDump returns null if producing the dump failed, and string concatenation then
			// appends the text null to the report.
			buf += threadDump();
			
			buf +="Data Groups : \n";				 //$NON-NLS-1$
			buf += dataGroup();
			
			buf +="Realm Configuration : \n";		 //$NON-NLS-1$
			buf += dumpRealmConfiguration();
			buf +="\n\n";
			messages = buf;

			break;
		case nDiagEvent.sThreadDump: // thread dump
			String buf2 = threadDump();
			messages = buf2;
			break;
		case nDiagEvent.sScheduler: // scheduler dump
			String buf3 = scheduler();
			messages = buf3;
			break;
		// Reads the free-memory figure from fMemoryManager and asks its memory users to release
		// memory, with the flag true and a target of that figure plus 100000000. It then runs a
		// JVM garbage collection and reads the figure again. For example, a free figure of
		// 40000000 gives a target of 140000000. Both report lines come from getFreeMemory, so
		// comparing them shows the change.
		case nDiagEvent.sMemoryClear: // free memory
			String buf5 =""; //$NON-NLS-1$
			buf5 += "Memory used before : " + fMemoryManager.getInstance().getFreeMemory() + "\n";		 //$NON-NLS-1$ //$NON-NLS-2$
			fMemoryManager.getInstance().callMemoryUsers(fMemoryManager.getInstance().getFreeMemory()+100000000L,true);
			Runtime rt = Runtime.getRuntime();
			rt.gc();
			buf5 += "Memory used after  : " + fMemoryManager.getInstance().getFreeMemory() + "\n";		 //$NON-NLS-1$ //$NON-NLS-2$
			messages = buf5;
			break;
		// Both close commands share this branch. The command is checked again for each connection
		// to decide whether the master connection or the non-master connections are reset.
		case nDiagEvent.sCloseSlaveConnections: // reset slaves
		case nDiagEvent.sCloseMasterConnection: // reset master
			// This branch is gated on isStarted, while manageClusterConnections checks
			// isClusterActive for the related drop commands.
			if (nClusterManager.isStarted())
			{
				nClusterConnectionManager connMgr = nClusterManager.getInstance().getConnectionManager();
				java.util.List<nConnection> connections = connMgr.getConnections();
				String m = nClusterManager.getInstance().getMasterName();
				// With no known master name, no connection is reset and messages stays empty.
				if (m != null)
				{
					for (nConnection conn : connections)
					{
						String name = conn.getRemoteRealm().getName();
						boolean isMaster = m.equals(name);
						if (isMaster && event.getCommand() == nDiagEvent.sCloseMasterConnection)
						{
							// This line assigns messages, so only the master's line is kept. Slave
							// closes append, giving one line per reset connection.
							messages = "Closing connection with " + name; //$NON-NLS-1$
							conn.reset();
						}
						else if (isMaster == false && event.getCommand() == nDiagEvent.sCloseSlaveConnections)
						{
							messages += "Closing connection with " + name + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
							conn.reset();
						}
					}
				}
			}
			else
			{
				messages = "Cluster not configured"; //$NON-NLS-1$
			}
			break;
		case nDiagEvent.sConnectionMonitor: // connection listeners
			messages = getConnectionMonitorPools();
			break;
		case nDiagEvent.sRollLogFile: // roll log files
			fLogger.rollFile();
			messages = "Rolled log files"; //$NON-NLS-1$
			break;
		case nDiagEvent.sDataGroup: // data groups
			messages +=  dataGroup();
			break;
		case nDiagEvent.sDumpConfiguration: // realm configuration
			messages +=  dumpRealmConfiguration();
			break;
		case nDiagEvent.sSecurity: // security
			messages +=  security();
			break;
		case nDiagEvent.sPriorityQueue: // priority queue
			messages =  diagPriorityQueue();
			break;
		case nDiagEvent.sListClusterConnections: // list cluster connections
			// manageClusterConnections chooses by its argument: -1 lists connections, 1 resets the
			// non-master connections and 0 resets the master connection.
			messages =  manageClusterConnections(-1);
			break;
		case nDiagEvent.sDropSlaveConnections: // close cluster slaves
			messages =  manageClusterConnections(1);
			break;
		case nDiagEvent.sDropMasterConnections: // close cluster master
			messages =  manageClusterConnections(0);
			break;
		case nDiagEvent.sDisallowClusterConnection: // disallow cluster communication
			// The two flags are static, so they affect every connection attempt in this process.
			// They stay set until cleared, as the branch for command 25 does.
			nPhysicalConnection.setDisallowOutGoingConnects(true);
			nClientConnectionHandler.setDisallowInterRealmConnectAttempts(true);
			messages =  "Successfully disallowed cluster communication"; //$NON-NLS-1$
			break;
		// Command 25 is matched by its literal value. It sets both flags from the disallow branch
		// back to false.
		case 25: // allow cluster communication
			nPhysicalConnection.setDisallowOutGoingConnects(false);
			nClientConnectionHandler.setDisallowInterRealmConnectAttempts(false);
			messages =  "Successfully allowed cluster communication"; //$NON-NLS-1$
			break;
		// Any command not matched above gets an abort message in the reply rather than an
		// exception.
		default:
			messages = "Unknown diagnostic requested.. Aborting"; //$NON-NLS-1$
			break;
		}
		// The reply reuses the incoming event, so the requester gets back its own event with the
		// messages filled in.
		event.setMessages(messages);
		try
		{
			sendReply(connection, event);
		} 
		catch (Exception e)
		{
			// If the reply cannot be sent, the requesting connection is closed.
			connection.close();
		}
	}

	/**
	 * Every branch requires isClusterActive. When the cluster is not active, or type is not -1, 0
	 * or 1, the result is an empty string and no connection is touched.
	 */
	protected static String manageClusterConnections(int type)
	{
		String response = ""; //$NON-NLS-1$
		if (type == 0 && nClusterManager.isClusterActive())
		{
			//Close Master
			response += "Closing Cluster Master connections\n"; //$NON-NLS-1$
			nClusterManager clstMgr = nClusterManager.getInstance();
			// The master connection is found by the master name from the cluster manager. The name
			// printed in the report is read back from that connection's remote realm.
			nConnection masterConn = clstMgr.getConnectionManager().getConnection(clstMgr.getMasterName());
			String realmName = masterConn.getRemoteRealm().getName();
			response += "\t" + realmName + " connection being reset\n"; //$NON-NLS-1$ //$NON-NLS-2$
			masterConn.reset();
		}
		else if (type == 1 && nClusterManager.isClusterActive())
		{
			//Close Slaves
			response += "Closing Cluster Slave connections\n"; //$NON-NLS-1$
			nClusterManager clstMgr = nClusterManager.getInstance();
			// getConnectionExcluding with the master name gives every cluster connection except
			// the master's, and each of them is reset and reported on its own indented line.
			Collection<nConnection> conn = clstMgr.getConnectionManager().getConnectionExcluding(clstMgr.getMasterName());
			for (nConnection connection : conn)
			{
				String realmName = connection.getRemoteRealm().getName();
				response += "\t" + realmName + " connection being reset\n"; //$NON-NLS-1$ //$NON-NLS-2$
				connection.reset();
			}
		}
		else if (type == -1 && nClusterManager.isClusterActive())
		{
			// The listing walks all cluster connections, master included. Each gets one line with
			// its alive flag, queue size and reset count.
			response += "Listing Cluster Slave connections\n"; //$NON-NLS-1$
			nClusterManager clstMgr = nClusterManager.getInstance();
			java.util.List<nConnection> conns = clstMgr.getConnectionManager().getConnections();
			for (nConnection connection : conns)
			{
				String realmName = connection.getRemoteRealm().getName();
				response += "\t" + realmName + " connection :"; //  $NON-NLS-1$
				response += " is alive:" + connection.isAlive(); //  $NON-NLS-1$
				response += " QueueSize:" +connection.getQueueSize(); //  $NON-NLS-1$
				response += " Reset:" + connection.getResetCount()+ "\n" ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return response;
	}

	protected static String dumpRealmConfiguration()
	{
		// Concatenates the toString output of the realm, the security manager and the driver
		// manager, with a tab-indented title before the second and third sections.
		String response = tlr.getInstance().toString();
		response += "\n\n\t\tSecurity Manager\n\n"; //$NON-NLS-1$
		response += nSecurityManager.getInstance().toString();
		response += "\n\n\t\tInterface Manager\n\n"; //$NON-NLS-1$
		response += cDriverManager.getInstance().toString();
		
		return response;
	}
	
	protected static String security()
	{
		// The ACL entry factory's toString is prefixed with a heading and blank line.
		String response = "Known ACL entries\n\n"; //$NON-NLS-1$
		response += fAclEntryFactory.getInstance().toString();
		return response;
	}

	/**
	 * Reports in three parts at nesting level 0: the default group's direct streams from
	 * getStreams as registered clients, then the default group itself with all its streams, then
	 * each group returned by getDataGroups(null).
	 */
	protected static String dataGroup()
	{
		StringBuilder response = new StringBuilder();
		
		nDataStream[] streams = cDataGroupManager.getInstance().getDefaultGroup().getStreams();
		response.append("Registered Clients\n\n"); //$NON-NLS-1$
		response.append(dumpStream(streams, 0));
		
		response.append("\nDefault Data Group\n\n"); //$NON-NLS-1$
		response.append(dumpGroup(cDataGroupManager.getInstance().getDefaultGroup(), 0));
		
		response.append("\nKnown Groups\n\n"); //$NON-NLS-1$
		Collection<nDataGroup> groups = cDataGroupManager.getInstance().getDataGroups(null);

		for (nDataGroup dataGroup : groups)
		{
			response.append(dumpGroup(dataGroup, 0));
		}

		return response.toString();
	}
	
	private static String dumpGroup(nDataGroup dataGroup, int nestingLevel)
	{
		// The indent is nestingLevel plus one tabs, so level 0 gives one tab and level 2 gives
		// three. It is built before the null check, and a null group still returns an empty
		// string.
		StringBuilder indent = new StringBuilder("\t"); //$NON-NLS-1$
		for (int i = 0; i < nestingLevel; i++)
		{
			indent.append("\t"); //$NON-NLS-1$
		}
		
		if(dataGroup == null) return ""; //$NON-NLS-1$
		
		// Member streams are rendered one level deeper, and dumpStream renders a nested group one
		// level deeper again. A subgroup of a level-0 group is therefore dumped at level 2, with
		// three tabs.
		nDataStream[] streams = dataGroup.getAllStreams();
		
		StringBuilder response = new StringBuilder(indent + dataGroup.getName() + " mapped to ID:" + dataGroup.getID() + " Number of streams:" + dataGroup.totalChildren() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The Members heading is written only when the group has at least one stream.
		if(streams != null && streams.length != 0)
		{
			response.append(indent).append("Members:\n"); //$NON-NLS-1$
			response.append(dumpStream(streams, nestingLevel+1));
		}
		// Null listener entries are skipped. The Registered Listeners heading is repeated before
		// every non-null listener rather than written once.
		for (fBaseConnection c : dataGroup.getListeners())
		{
			if (c == null) continue;
			response.append("\nRegistered Listeners\n"); //$NON-NLS-1$
			response.append("\t"); //$NON-NLS-1$
			response.append(c.getID());
			response.append(" owned by "); //$NON-NLS-1$
			response.append(c.getSubject().toString());
			response.append("\n"); //$NON-NLS-1$
		}
		response.append("\n"); //$NON-NLS-1$
		
		return response.toString();
	}
	
	private static String dumpStream(nDataStream[] streams, int nestingLevel)
	{
		// A null array gives an empty string, and null entries inside the array are skipped below.
		if(streams == null) return ""; //$NON-NLS-1$
		
		StringBuilder response = new StringBuilder();
		StringBuilder indent = new StringBuilder("\t"); //$NON-NLS-1$
		for (int i = 0; i < nestingLevel; i++)
		{
			indent.append("\t"); //$NON-NLS-1$
		}
		
		for (nDataStream dataStream : streams)
		{
			// nDataGroup entries recurse into dumpGroup, so groups and plain streams can be mixed
			// in one array and nest to any depth.
			if(dataStream instanceof nDataGroup)
			{
				response.append(dumpGroup((nDataGroup)dataStream, nestingLevel+1));
			}
			else if(dataStream != null)
			{
				// A stream with a user object is treated as a local client: the object is cast to
				// cUserRequestHandler to report its connection ID. A stream without one is
				// reported with its realm name as the remote node.
				if(dataStream.getUserObject() != null)
				{
					response.append(indent).append(dataStream.getName()).append(" owned by ").append(dataStream.getSubject()).append(" on connection ").append(((cUserRequestHandler)dataStream.getUserObject()).getConnection().getID()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
				else
				{
					response.append(indent).append(dataStream.getName()).append(" owned by ").append(dataStream.getSubject()).append(" on Remote Node ").append(dataStream.getRealmName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}
		}
		
		return response.toString();
	}
	/**
	 * Writes nJDKHelper's thread dump into an in-memory buffer and converts the bytes with
	 * fStringByteConverter. Any exception is swallowed and null is returned, which callers
	 * concatenate unchanged.
	 */
	protected static String threadDump()
	{
		String msg = null;
 		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			nJDKHelper.produceThreadDump(baos);
			baos.flush();
			msg = fStringByteConverter.convert(baos.toByteArray());
			baos.close();
		}
		catch (Exception sh){;}
		return msg;
	}

	protected static String getConnectionMonitorPools()
	{
		// Each monitor's toString is appended with no separator. The cast throws
		// ClassCastException if an element of the Vector is not an fDriverConnectionMonitor.
		Vector pools = fDriverConnectionMonitor.getMonitors();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pools.size(); i++)
		{
			sb.append(((fDriverConnectionMonitor)pools.elementAt(i)).toString());
		}
		return sb.toString();
	}

	protected static String scheduler()
	{
		// Lists scheduled tasks one per line, each as a description plus a time value. Keep-alive
		// tasks are left out, whereas diagThreads lists them.
		String str = ""; //$NON-NLS-1$
		Enumeration e = fThreadScheduler.getInstance().listTasks();
		while(e.hasMoreElements())
		{
			fScheduledTask s = (fScheduledTask)e.nextElement();
			
			// time is the task's getTime minus the current fTimer ticks: a task at 10500 with
			// ticks at 10000 shows 500. A negative value means getTime is already behind the
			// current ticks.
			long time = s.getTime() - fTimer.getTicks();
			// The four channel monitor types get a descriptive prefix with the monitored name. Any
			// other task except keep-alives is printed by its own getName.
			if(s instanceof fTTLMonitor)
			{
				fTTLMonitor ttlmon = (fTTLMonitor)s;
				str += "Channel TTL Monitor task for " + ttlmon.getName() +", " + time +"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if(s instanceof fCapacityMonitor)
			{
				fCapacityMonitor capmon = (fCapacityMonitor)s;
				str += "Channel Capacity Monitor task for " + capmon.getName() +", " + time +"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if(s instanceof fMaintenanceMonitor)
			{
				fMaintenanceMonitor mntmon = (fMaintenanceMonitor)s;
				str += "Channel Maintenance Monitor task for " + mntmon.getName() +", " + time +"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if(s instanceof fCacheMonitor)
			{
				fCacheMonitor cachemon = (fCacheMonitor)s;
				str += "Channel Cache Monitor task for " + cachemon.getName() +", " + time +"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (s instanceof fConnectionKeepAlive)
			{
				continue;
			}
			else
			{
				str += s.getName() +", " + time +"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}
		
		return str;
	}
	protected static String diagCluster()
	{
		// Any Throwable while building the cluster report is logged as a warning and replaced by a
		// fixed marker line, so the sAll report still continues past this section.
		try
		{
			String message = ""; //$NON-NLS-1$
			nClusterConfiguration nClstConf = tlr.getInstance().getClusterConfig();
			nClusterManager clstr = nClusterManager.getInstance();
		
			StringBuilder sb = new StringBuilder();
			sb.append("Cluster Diagnostics\n\n"); //$NON-NLS-1$	
			// A configuration with zero members is reported as an undefined cluster, with no
			// master or member lines.
			if (nClstConf.size() == 0)
			{
				sb.append("Cluster is not defined \n");
			}
			else
			{
				sb.append("Static Cluster configuration :- \n");//$NON-NLS-1$
				sb.append("Name of Cluster = ").append(nClstConf.getName()).append("\n");//$NON-NLS-1$ //$NON-NLS-2$
				sb.append("Master "+clstr.getMasterName()).append("\n");
				sb.append("Number of members = ").append(nClstConf.size()).append("\n");//$NON-NLS-1$ //$NON-NLS-2$
				for (int i=0; i < nClstConf.size(); i++)
				{
					nClusterMember m = nClstConf.get(i);
					// The local node is matched by case-insensitive name and gets only a name
					// line. Every other member also gets its online status and its adapter list.
					if (tlr.getInstance().getLocalRealm().equalsIgnoreCase(m.getName()))
					{
						sb.append("  Local Node - Name = ").append(m.getName()).append("\n");//$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						sb.append("  Name = ").append(m.getName());//$NON-NLS-1$
						if (clstr.isOnline(m.getName()))
						{
							sb.append(" is Online in the cluster");
						}
						else
						{
							sb.append(" is Offline from the cluster");
						}
						sb.append("\n    Adapters\n");	//$NON-NLS-1$
						// The adapters are found by looking up the realm entry with the member's
						// name, and each element is printed through its toString.
						com.zalvavio.foundation.collections.Vector driverInf = tlr.getInstance().get_nRealm(m.getName()).getConnections();
						for (int j=0; j < driverInf.size(); j++)
						{
							sb.append("      ").append((driverInf.elementAt(j)).toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
			message = sb.toString();   
			return(message);
		}
		catch(Throwable e)
		{
			fLogger.log.report(fLogger.sWarning, e);
			return("<<<<<<< Server Side Exception >>>>>>>>\n"); //$NON-NLS-1$
		}
	}

	protected static String diagEnvironment()
	{
		// Lists every JVM system property as name = value, then each realm interface with its
		// name, protocol, port and bound adapter.
		StringBuilder infoBuffer = new StringBuilder("---------------------------\n"); //$NON-NLS-1$
		infoBuffer.append("JVM Environment values\n"); //$NON-NLS-1$
		infoBuffer.append("---------------------------\n\n"); //$NON-NLS-1$

		Enumeration e = System.getProperties().propertyNames();

		while(e.hasMoreElements())
		{
			String property = e.nextElement().toString();

			infoBuffer.append(property).append(" = ").append(System.getProperty(property)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		infoBuffer.append("\n---------------------------\n"); //$NON-NLS-1$
		infoBuffer.append("Realm Interfaces\n"); //$NON-NLS-1$
		infoBuffer.append("---------------------------\n\n"); //$NON-NLS-1$

		// The adapters come from the driver manager reached through tlr, and each one's
		// fDriverConfig supplies the printed values.
		Iterator<nDriverStatus> adapters = tlr.getDriverManager().getAdapters();
		while (adapters.hasNext())
		{
			nDriverStatus status = adapters.next();
			fDriverConfig config = status.getConfig();
			infoBuffer.append("\t").append(config.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			// No newline follows the port, so protocol, port and bound adapter share one line.
			infoBuffer.append("\t\t").append(config.getProtocol()).append(" on port ").append(config.getPort());  //$NON-NLS-1$ //$NON-NLS-2$
			infoBuffer.append("\t\tbound to ").append(config.getAdapter()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			if (config.getAdapter().equalsIgnoreCase("0.0.0.0")) //$NON-NLS-1$
			{
				String[] addresses = fNetworkIPResolve.getLocalHostAddresses();
				if (addresses != null) for (String a : addresses)
				{
					infoBuffer.append("\t\t\tTranslating to ").append(a).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return infoBuffer.toString();
	}

	protected static String diagThreads()
	{
		// Has two sections: scheduled tasks with a time labelled ms, computed as in scheduler, and
		// statistics for each thread pool registered with fMonitor.
		StringBuilder infoBuffer = new StringBuilder();

		infoBuffer.append("----------------------------\n"); //$NON-NLS-1$
		infoBuffer.append("Scheduled tasks\n\n"); //$NON-NLS-1$

		Enumeration e = fThreadScheduler.getInstance().listTasks();

		while(e.hasMoreElements())
		{
			fScheduledTask s = (fScheduledTask)e.nextElement();
			long time = s.getTime() - fTimer.getTicks();
			// The instanceof chain is checked in order and the first match wins. Tasks that match
			// none are printed by class name, so every scheduled task appears in the output.
			if (s instanceof fConnectionKeepAlive)
			{
				fConnectionKeepAlive a = (fConnectionKeepAlive)s;
				infoBuffer.append("\tKeepAlive Task for ID=[").append(a.getID()).append("], ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if(s instanceof fTTLMonitor)
			{
				fTTLMonitor ttlmon = (fTTLMonitor)s;
				infoBuffer.append("\tChannel TTL Monitor task for ").append(ttlmon.getName()).append(", ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if(s instanceof fCapacityMonitor)
			{
				fCapacityMonitor capmon = (fCapacityMonitor)s;
				infoBuffer.append("\tChannel Capacity Monitor task for ").append(capmon.getName()).append(", ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if(s instanceof fMaintenanceMonitor)
			{
				fMaintenanceMonitor mntmon = (fMaintenanceMonitor)s;
				infoBuffer.append("\tChannel Maintenance Monitor task for ").append(mntmon.getName()).append(", ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if(s instanceof fCacheMonitor)
			{
				fCacheMonitor cachemon = (fCacheMonitor)s;
				infoBuffer.append("\tChannel Cache Monitor task for ").append(cachemon.getName()).append(", ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (s instanceof cDriverManager.IntegrityCheck)
			{
				infoBuffer.append("\tRealm driver integrity check task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (s instanceof cStatusUpdate.nConnectionWatcher)
			{
				infoBuffer.append("\tRealm connection integrity check task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if (s instanceof cUserRequestManager.ClientHandshakeTimout)
			{
				infoBuffer.append("\tClient connection timeout task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else  if (s instanceof nClusterManager.ClusterHeartBeat)
			{
				infoBuffer.append("\tCluster HeartBeat task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else  if (s instanceof nStateManager.nClusterLatticeUpdate)
			{
				infoBuffer.append("\tCluster Lattice Update task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else  if (s instanceof nStateManager.DelayedConnection)
			{
				infoBuffer.append("\tCluster Delayed connection task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else  if (s instanceof nUserTXEventHandler.PublishTask)
			{
				infoBuffer.append("\tDelayed publish task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else  if (s instanceof nPhysicalConnection)
			{
				infoBuffer.append("\tRealm remote connection task, ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else
			{
				infoBuffer.append("\t").append(s.getClass().toString()).append(", ").append(time).append("ms\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}

		infoBuffer.append("\n\n-------------------------------\n"); //$NON-NLS-1$
		infoBuffer.append("Thread Pools\n\n"); //$NON-NLS-1$
		// The enumeration variable is reused for the fMonitor list once the scheduler tasks are
		// done.
		e = fMonitor.getInstance().list();

		while(e.hasMoreElements())
		{
			fMonitorable monitor = (fMonitorable)e.nextElement();
			
			// Other fMonitorable kinds registered with fMonitor are skipped. Each pool line gives
			// size, idle count, queued tasks and total added tasks.
			if(monitor instanceof fThreadPool)
			{
				fThreadPool p = (fThreadPool)monitor;
				infoBuffer.append("\t ").append(p.getName()).append(" \thas ").append(p.getSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				infoBuffer.append(" threads allocated, with \t").append(p.getIdleCount()).append(" idle threads, \t") ; //$NON-NLS-1$ //$NON-NLS-2$
				infoBuffer.append(p.getTaskQueue()).append(" tasks queued and \t").append(p.getTotalAddedTasks()).append(" tasks added\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		
		return infoBuffer.toString();
	}


	/**
	 * Perform a diagnostic on the server connections
	 */
	public static String diagConnections()
	{
		// The output starts with the recovery daemon's own report, then has one block per client
		// connection.
		StringBuilder infoBuffer = new StringBuilder();

		tlr theTlr = tlr.getInstance();
		cRecoveryDaemon daemon = cRecoveryDaemon.getDaemon();

		infoBuffer.append(daemon.toString());


		// Deal with the connections
		Iterator<cUserRequestManager> iter = cUserRequestManager.getCurrentConnections();

		infoBuffer.append("Active Connections = ").append(cUserRequestManager.getCurrentConnectionSize()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		// Clients are numbered from 0 in iteration order. The number is only a position in this
		// report, while the Connection Id line identifies the connection.
		int idx = 0;

		while(iter.hasNext())
		{
			cUserRequestManager mgr = iter.next();
			cUserRequestHandler handler = mgr.getHandler();
			infoBuffer.append("Client number ").append(idx++).append(" Using protocol ").append(handler.getProtocol()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			fBaseConnection c = handler.getConnection();
			infoBuffer.append("  Connection Id ").append(c.getID()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			infoBuffer.append("  Connection Subject = ").append(c.getSubject()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			infoBuffer.append("  Connection Stats,  Received bytes ").append(c.getInputByteCount()).append(" sent bytes ").append(c.getOutputByteCount()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			infoBuffer.append("  Connection Stats,  Received time ").append(c.getLastRxTime()).append(" sent time ").append(c.getLastTxTime()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			infoBuffer.append("  Connection Queue size ").append(c.getQueueSize()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$


			// Look to see if there are any subscriptions (events on both 
			// existing and recovered channel delivery lists

			Iterator<cChannelList> tlrIter = theTlr.getChannels();

			// Every channel is checked against every connection, so the work grows with the number
			// of connections times the number of channels.
			while(tlrIter.hasNext())
			{
				cChannelList channel =tlrIter.next();
				if(channel.containsConnection(c))
				{
					infoBuffer.append("Registed with channel ").append(channel.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if(daemon.inRecovery(c, channel))
				{
					infoBuffer.append("Connection in recovery for channel ").append(channel.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

				}

				// A non-null disconnected list for the channel marks the connection as in XOFF /
				// high water mode. The cast requires that list to be a cClientReconnectionHandler.
				cClientReconnectionHandler list = (cClientReconnectionHandler)c.getDisconnectedList(channel);

				if(list != null)
				{
					infoBuffer.append("Connection in XOFF / High Water mode for channel ").append(channel.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		return infoBuffer.toString();
	}

	/**
	 * Perform a diagnostic on the server channels
	 */
	public static String diagChannels()
	{
		// For each channel, reports normal connections, recovery objects, the index manager, queue
		// requests, recovery daemon connections, named subscribers, channel iterators and
		// listeners.
		StringBuilder infoBuffer = new StringBuilder("Store Diagnostics\n\n"); //$NON-NLS-1$

		// A Throwable anywhere prints its stack trace, and the text built so far is still
		// returned.
		try
		{
			Iterator iter = aTlr.getChannels();

			while(iter.hasNext())
			{
				cChannelList chan = (cChannelList)iter.next();

				infoBuffer.append("Store:").append(chan.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

				fBaseConnection[] connections = chan.getConnections();

				if(connections != null && connections.length > 0)
				{
					for(int k=0;k<connections.length;k++)
					{
						infoBuffer.append(" Connection ").append(connections[k].getID()).append(" in normal channel connection list\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}


				// Look for any recovery connections


				for(int k=0;k<chan.getRecoveryConnectionSize();k++)
				{
					// Each recovery entry is first named by class. It is then detailed if it is a
					// transactional queue delivery, a plain queue delivery or a bare connection;
					// other kinds get only the class line.
					Object obj = chan.getRecoveryConnection(k);

					infoBuffer.append(" Object ").append(obj.getClass().toString()).append(" in recovery\n"); //$NON-NLS-1$ //$NON-NLS-2$

					if(obj instanceof nAsyncTransactionQueueDelivery)
					{
						nAsyncTransactionQueueDelivery ct = (nAsyncTransactionQueueDelivery)obj;
						infoBuffer.append(" Async Transactional Queue Delivery ").append(ct.getConnection().getID()); //$NON-NLS-1$
						infoBuffer.append(" [ AtWindow=").append(ct.getCommitManager().atWindow()).append(" Exceeded:").append(ct.getCommitManager().exceededWindow()).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						infoBuffer.append(ct.getCommitManager().toString());
					}
					else if(obj instanceof nQueueDelivery)
					{
						nQueueDelivery cdel = (nQueueDelivery)obj;
						infoBuffer.append(" Queue Delivery ").append(cdel.getConnection().getID()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else if(obj instanceof fBaseConnection)
					{
						fBaseConnection c = (fBaseConnection)obj;
						infoBuffer.append(" Connection ").append(c.getID()).append(" in recovery\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				infoBuffer.append("Store Index Manager\n"); //$NON-NLS-1$
				infoBuffer.append(chan.getEventIndexManager().toString() + "\n"); //$NON-NLS-1$

				// Queue requests are walked by index and described by class. Transactional
				// deliveries also show their commit manager's window state and full toString.
				for(int k=0;k<chan.getQueueRequestsSize();k++)
				{
					nConnectionDelivery cdel = chan.getQueueDelivery(k);

					infoBuffer.append(" Queue Request ").append(cdel.getClass().toString()).append("\n");					 //$NON-NLS-1$ //$NON-NLS-2$
					
					if(cdel instanceof nAsyncTransactionQueueDelivery)
					{
						nAsyncTransactionQueueDelivery ct = (nAsyncTransactionQueueDelivery)cdel;
						infoBuffer.append(" Async Transactional Queue Delivery ").append(ct.getConnection().getID()); //$NON-NLS-1$
						infoBuffer.append(" [ AtWindow=").append(ct.getCommitManager().atWindow()).append(" Exceeded:").append(ct.getCommitManager().exceededWindow()).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						infoBuffer.append(ct.getCommitManager().toString());
					}
					else if (cdel instanceof nQueueDelivery)
					{
						nQueueDelivery cqdel = (nQueueDelivery)cdel;
						infoBuffer.append(" Queue Delivery ").append(cqdel.getConnection().getID()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				infoBuffer.append(" Recovery connections\n"); //$NON-NLS-1$
				infoBuffer.append(cRecoveryDaemon.getDaemon().getConnections(chan));
				infoBuffer.append("Named Objects\n"); //$NON-NLS-1$
				// Each named subscriber gets one line with its IDs, acknowledgement and window
				// positions, binding and flags.
				Collection<nNamedSubscriber> subscribers = chan.getNamedManager().get();
				for(nNamedSubscriber sub : subscribers)
				{
					infoBuffer.append("\t"); //$NON-NLS-1$
					infoBuffer.append(sub.getName());
					infoBuffer.append(" ID:"); //$NON-NLS-1$
					infoBuffer.append(sub.getUniqueId());
					infoBuffer.append(" EID:"); //$NON-NLS-1$
					infoBuffer.append(sub.getCurrentEID());
					infoBuffer.append(" Window EID:"); //$NON-NLS-1$
					infoBuffer.append(sub.getWindowEID());
					infoBuffer.append(" LastAck:"); //$NON-NLS-1$
					infoBuffer.append(sub.getLastAck());
					infoBuffer.append(" Bind ID:"); //$NON-NLS-1$
					infoBuffer.append(sub.getBound());
					infoBuffer.append(" Cluster Wide:"); //$NON-NLS-1$
					infoBuffer.append(sub.isClusterWide());
					infoBuffer.append(" Persistent:"); //$NON-NLS-1$
					infoBuffer.append(sub.isPersistent());
					infoBuffer.append(" PriorityEnabled:"); //$NON-NLS-1$
					infoBuffer.append(sub.isPriorityEnabled());
					infoBuffer.append("\n"); //$NON-NLS-1$
					// The Bound to line appears only when the subscriber has a connection.
					if(sub.getConnection()!=null)
					{
						infoBuffer.append("\t\t Bound to ").append(sub.getConnection().getID()).append(" isAlive:").append(sub.getConnection().isAlive()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if(sub.isPriorityEnabled())
					{
						infoBuffer.append("\tPriority Queue:\n"); //$NON-NLS-1$
						List<nNamedQueueEntry> queue = sub.getPriorityQueue();
						for (int i = 0; i < queue.size(); i++)
						{
							nNamedQueueEntry entry = queue.get(i);
							// Each priority queue entry is shown with its position and its request
							// handler's connection ID. The alive flag printed is that of the
							// subscriber's bound connection.
							if(sub.getConnection()!=null)
							{
								infoBuffer.append("\t\t").append(i).append(" ").append(entry.getRequestHandler().getConnection().getID()).append(" isAlive:").append(sub.getConnection().isAlive()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							}
							else
							{
								infoBuffer.append("\t\t").append(i).append(" ").append(entry.getRequestHandler().getConnection().getID()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
					}
				}
				infoBuffer.append("Channel Iterator\n"); //$NON-NLS-1$
				// Channel iterator connections are listed by ID only, one per line.
				com.zalvavio.nirvana.base.nConnectionArray channelIterators = chan.getChannelIterators();
				Iterator<fBaseConnection> subIter = channelIterators.iterator();
				while(subIter.hasNext())
				{
					fBaseConnection c = subIter.next();
					infoBuffer.append("\t" + c.getID() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				fBaseConnection[] listeners = chan.getConnectionListeners();
				// The Channel Listeners heading is written only when at least one listener exists.
				if(listeners != null && listeners.length > 0)
				{
					infoBuffer.append("Channel Listeners\n"); //$NON-NLS-1$
					for(int k=0;k<listeners.length;k++)
					{
						infoBuffer.append("\t\tConnection ").append(listeners[k].getID()).append(" Alive :").append(listeners[k].isAlive()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				infoBuffer.append("\n\n"); //$NON-NLS-1$
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return infoBuffer.toString();
	}


	/**
	 * Perform a diagnostic on the server memory
	 */
	protected static String diagMemory()
	{
		StringBuilder infoBuffer = new StringBuilder();

		fMemoryManager mem = fMemoryManager.getInstance();

		infoBuffer.append("Memory Model = "); //$NON-NLS-1$

		// Models 0, 1 and 2 map to Small, Medium and Large. Any other value leaves the model text
		// blank, and the newline below still ends the line.
		switch(mem.getMemoryModel())
		{
		case 0:
			infoBuffer.append("Small\n"); //$NON-NLS-1$
			break;
		case 1:
			infoBuffer.append("Medium\n"); //$NON-NLS-1$
			break;
		case 2:
			infoBuffer.append("Large\n"); //$NON-NLS-1$
			break;
		}

		infoBuffer.append("\n"); //$NON-NLS-1$

		infoBuffer.append("Free Memory  = ").append(mem.getFreeMemory()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		infoBuffer.append("Total Memory = ").append(mem.getTotalMemory()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		infoBuffer.append("Out of Memory Count = ").append(mem.getOutOfMemoryErrors()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		return infoBuffer.toString();
	}
	
	public static String diagPriorityQueue()
	{
		// Looks up one fixed channel path and one named subscriber in it, and returns the
		// connection IDs in that subscriber's priority queue in queue order.
		StringBuilder sb = new StringBuilder();		
		cChannelList channelList = aTlr.get_nChannel("/container1/container2/PRIORITYTEST"); //$NON-NLS-1$
		nNamedSubscriber s = channelList.getNamedManager().find("Priority-APAC-Trade1"); //$NON-NLS-1$
		List<nNamedQueueEntry> queue = s.getPriorityQueue();
		Iterator<nNamedQueueEntry> queueIterator = queue.iterator();
		while (queueIterator.hasNext())
		{
			nNamedQueueEntry e = queueIterator.next();
			// Only the part after the last colon of each connection ID is kept: IDs a:b:7 and c:9
			// give 7,9. An ID without a colon is kept whole.
			String[] connID = e.getRequestHandler().getConnection().getID().split(":"); //$NON-NLS-1$
			sb.append(connID[connID.length-1]).append(',');
		}
		// The trailing comma is dropped, and an empty queue gives an empty string.
		return sb.length() == 0 ? "" : sb.substring(0,sb.length()-1); //$NON-NLS-1$
	}
}
