/*
 * Exposes the server's event storage settings as one configuration group. getEntries reports each
 * setting's current value, read from static getters and fields on the store, scheduling and JMS
 * classes, along with a description, a hint and bounds. configure writes incoming values back to
 * those same statics. The class keeps no instance state, so what getEntries returns is whatever
 * configure or other code last set. Settings that affect transactions are also pushed to the local
 * and cluster transaction handlers and their uncommitted event file stores, but only when the new
 * value differs from the current one.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.nirvana.server.store.cChannelDeleteAgent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cJMSEngineWorker;
import com.zalvavio.nirvana.server.store.transaction.cUnCommitManagerConstants;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.transactions.cTXHandler;
import com.zalvavio.nirvana.server.transactions.cTXManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * As a configuration listener, configure is the callback that applies a batch of items, while
 * getEntries describes the same keys for display.
 */
public class cEventManagementConfig extends cBaseConfig implements fConfigurationListener {

    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.33 $"; //$NON-NLS-1$
    /**
     * Public and non-final, and read by both the constructor and getName, so both report whatever
     * it holds at the time of the call.
     */
    public static String sName = "Event Storage";

    public cEventManagementConfig() {
        super(sName, "Event Storage Management", false, false);
    }
    public String getName() {
        return(sName);
    }
    /**
     * Left empty because no defaults are stored here: getEntries reads every value live from the
     * managers' statics.
     */
    public void setInitialDefaults() {
    }
    public cConfigEntry[] getEntries() {
		// Each entry below is built from the setting's live value, so after configure sets
		// CacheAge to 90000, the next call reports "90000" rather than the 60000 named in the
		// description.
		Vector entries = new Vector();
		// Arguments are key, current value as text, description, hint, an integer code, then a
		// lower and an upper bound; the keys must match, ignoring case, those tested in configure.
		entries.add( new cConfigEntry("ActiveDelay",Long.toString(fEventManagementThread.getMinScheduleTime()),"The time in milliseconds that an active channel will delay between scans. Default is 1000.","The smaller the number the more active the server",2,100,Long.MAX_VALUE));
		entries.add( new cConfigEntry("AutoDeleteScan",Long.toString(cChannelDeleteAgent.sMyRescheduleTime),"Specifies the number of milliseconds between scans on AutoDelete stores to see if they should be deleted","The larger this time frame the more AutoDelete stores potentially not deleted on the server",1,1000,500000L));
		entries.add(new cConfigEntry("AutoMaintenanceThreshold", "" + cConstants.sMyMaintThreshold, "Sets the percentage free before an auto maintenance is performed", "Allows the client to specify when the server should run maintenance on the internal stores. New threshold will be applied on existing stores after restart.", 2, 0, 100));
		entries.add(new cConfigEntry("MaintenanceFileSizeThreshold", "" + fBufferedEventManager.getMaintenanceThresholdFileSize(), "Sets the File Size in bytes that will allow the maintenance to be performed if AutoMaintainOnFileLimit is set", "Allows the client to specify the minimum file size on which maintenance could be performed",1, 1024000, Long.MAX_VALUE));
		entries.add(new cConfigEntry("MaintenanceMemoryThreshold", "" + fBufferedEventManager.getMaintenanceMemoryThreshold(), "Maximum size in memory for any topic or queue to reach before maintenance of the in memory cache is cleaned up", "Allows the client to specify when the server should run maintenance on the in memory cache of any topic or queue", 1, 1024*1024, Long.MAX_VALUE));
		// Boolean settings pass Long.MIN_VALUE and Long.MAX_VALUE, so their bounds place no limit
		// on the value.
		entries.add(new cConfigEntry("AutoMaintainSystemStores", "" + fBufferedEventManager.getAutoMaintainSystemStores(), "Whether internal system stores will have maintenance performed automatically by the server", "Allows the server to automatically perform maintenance on internal system stores", 3, Long.MIN_VALUE, Long.MAX_VALUE));
		entries.add(new cConfigEntry("AutoMaintainOnFileLimit", "" + fBufferedEventManager.getAutoMaintainOnFileLimit(), "Whether file stores will have maintenance executed only when the\u00a0MaintenanceFileSizeThreshold is reached", "Allows the client to specify whether file maintenance can per performed only when MaintenanceFileSizeThreshold is reached",3, Long.MIN_VALUE, Long.MAX_VALUE));
		entries.add( new cConfigEntry("CacheAge",Long.toString(fEventManagementThread.getCacheAge()),"The time in ms that cached events will be kept in memory for. Default is 60000.","The larger this value the more memory that will be utilised",2,1000,Long.MAX_VALUE));
		entries.add( new cConfigEntry("IdleDelay",Long.toString(fEventManagementThread.getMaxScheduleTime()),"The time in milliseconds that an idle channel will delay between scans. Default is 60000.","The smaller the number the more active the server",2,5000,Long.MAX_VALUE));
		entries.add( new cConfigEntry("JMSEngineAutoPurgeTime",""+cJMSEngineWorker.sMyScheduledTime,"Defines the interval between clean up of JMS Engine resources","If this number is large then the topic will containe many unrequired events",2,5000,600000));
		entries.add( new cConfigEntry("PageSize",Integer.toString(fEventManager.getPageSize()),"The size in page size to use for the event store","This value sets the number of events/page",2,10,100000));
		// The bounds 1 and 4 agree with the valid range of 1-4 stated in the hint.
		entries.add( new cConfigEntry("ThreadPoolSize",Integer.toString(fEventManagementThread.getThreadPoolSize()),"The number of threads allocated to perform the management task on the channels. Default is 1.","The more channels a server has the larger this number should be, valid values (1-4)",5,1,4));
		entries.add( new cConfigEntry("EnableStoreCaching",""+fBufferedEventManager.getAllowCaching(),"If true the server will try and cache events in memory after they have been written/read","Please note the server will need to be rebooted for this to take effect",3,Long.MIN_VALUE,Long.MAX_VALUE));
		entries.add( new cConfigEntry("EnableStoreReadBuffering",""+fBufferedEventManager.getEnableBufferedReads(),"If true the server will buffer the reads from the store. This will increase replay performance greatly","Please note the server will need to be rebooted for this to take effect",3,Long.MIN_VALUE,Long.MAX_VALUE));
		entries.add( new cConfigEntry("StoreReadBufferSize",Integer.toString(fBufferedEventManager.getBufferSize()),"Size of the buffer to use during reads from the store in bytes","Please note the server will need to be rebooted for this to take effect",1,1024,3000000));
		entries.add( new cConfigEntry("SyncServerFiles",""+cConstants.sSyncPrivateStores,"If true the server will sync each file operation for its internal files","If true adds additional overhead to the server machines and can reduce overall performance",3,Long.MIN_VALUE,Long.MAX_VALUE));
		entries.add(new cConfigEntry("SyncBatchSize", "" + fBufferedEventManager.getDefaultBatchSize(), "Specifies the maximum size before the sync call is made", "The lower this value the the more sync calls made and the more overhead incurred",1, 1, 1000));
		entries.add(new cConfigEntry("SyncTimeLimit", "" + fBufferedEventManager.getMaxTimeBetweenSync(), "Specifies the maximum time in milliseconds that will be allowed before the sync is called", "The lower this value the more file sync calls and the more overhead incurred",1,1, 1000));
		// The bounds 0 to 2 allow three values, one for each of the three options listed in the
		// hint.
		entries.add(new cConfigEntry("QueueDeliveryPersistencePolicy", "" + cConstants.sQueueDeliveryPersistencePolicy, "Sets the Queue Delivery Persistence Policy", "<Parameters NoPersist/NoSync, Persist/NoSync, Persist/Sync/>",4, 0, 2));
		entries.add(new cConfigEntry("EnableBufferingKey", "" + fEventManager.isEnableBufferMapping(), "If set will use memory mapped files for last EID buffering", "If set will improve performance for all event stores", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        // Copies the Vector into a typed array in insertion order, so callers see the entries in
        // the order they were added above.
        cConfigEntry[] myRet = new cConfigEntry[entries.size()];
        for(int i=0;i<entries.size();i++) myRet[i] = (cConfigEntry)entries.elementAt(i);
        return(myRet);
    }
	/**
	 * Walks every item and tests its key against each known setting in turn. The first match
	 * applies the value and continues to the next item. A key that matches nothing reaches the end
	 * of the loop and is ignored without any report.
	 */
	public void configure(fConfigObject aConfig) {
		Collection items = aConfig.getObjects();
		Iterator it = items.iterator();
		while(it.hasNext()) {
			final fConfigObjectItem myItem = (fConfigObjectItem)it.next();
			// Each item has its own try, so a value that throws on reading or applying skips only
			// that item and the loop goes on with the rest.
			try {
  		    	// equalsIgnoreCase lets a key such as "cacheage" or "CACHEAGE" match the same
  		    	// setting.
  		    	if (myItem.getKey().equalsIgnoreCase("CacheAge")) {
	                fEventManagementThread.setCacheAge(myItem.getValueAsLong());
	                continue;
		        }
                if (myItem.getKey().equalsIgnoreCase("PageSize")) {
	                fEventManager.setPageSize(myItem.getValueAsInt());
	                continue;
		        }
                if (myItem.getKey().equalsIgnoreCase("ThreadPoolSize")) {
                    fEventManagementThread.setThreadPoolSize(myItem.getValueAsInt());
                    continue;
                }
                if (myItem.getKey().equalsIgnoreCase("ActiveDelay")) {
                    fEventManagementThread.setMinScheduleTime(myItem.getValueAsLong());
                    continue;
                }
                if (myItem.getKey().equalsIgnoreCase("IdleDelay")) {
                    fEventManagementThread.setMaxScheduleTime(myItem.getValueAsLong());
                    continue;
                }
				if (myItem.getKey().equalsIgnoreCase("JMSEngineAutoPurgeTime")) {
	                cJMSEngineWorker.sMyScheduledTime = myItem.getValueAsLong();
					continue;
		        }
				if (myItem.getKey().equalsIgnoreCase("EnableStoreCaching")) {
                    fBufferedEventManager.setAllowCaching(myItem.getValueAsBoolean());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("EnableStoreReadBuffering")) {
                    fBufferedEventManager.setsEnableBufferedReads(myItem.getValueAsBoolean());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("StoreReadBufferSize")) {
                    // A size above cConstants.getMaxBufferSize() is dropped without notice and the
                    // previous buffer size stays in effect; a size equal to the maximum is
                    // accepted.
                    if (myItem.getValueAsInt() <= cConstants.getMaxBufferSize()) {
                        fBufferedEventManager.setBufferSize(myItem.getValueAsInt());
                    }
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("AutoDeleteScan")) {
					cChannelDeleteAgent.sMyRescheduleTime =  myItem.getValueAsLong();
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("MaintenanceFileSizeThreshold")) {
					fBufferedEventManager.setMaxFileSize(myItem.getValueAsInt());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("MaintenanceMemoryThreshold")) {
					fBufferedEventManager.setMaxMemSize(myItem.getValueAsInt());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("AutoMaintainSystemStores")) {
					fBufferedEventManager.setAutoMaintainSystemStores(myItem.getValueAsBoolean());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("AutoMaintainOnFileLimit")) {
					fBufferedEventManager.setAutoMaintainOnFileLimit(myItem.getValueAsBoolean());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("QueueDeliveryPersistencePolicy")) {
					int policy = myItem.getValueAsInt();
					// Nothing is pushed when the policy is unchanged, so repeating the same
					// configuration does not touch the transaction stores again.
					if (cConstants.sQueueDeliveryPersistencePolicy != policy) {
						cConstants.sQueueDeliveryPersistencePolicy = policy;
						// The static is written before the handlers are looked up. If a later step
						// throws, the new value stays recorded, and a repeat call with that value
						// takes the unchanged path and does nothing. updateStoreProperties runs
						// once for each of the "local" and "cluster" handlers that exists, so it
						// can run twice, once, or not at all.
						cTXHandler prepMan = cTXManager.getInstance().getManager("local");
						if (prepMan != null) {
							cUnCommitManagerConstants.updateStoreProperties(policy);
						}
						prepMan = cTXManager.getInstance().getManager("cluster");
						if (prepMan != null) {
							cUnCommitManagerConstants.updateStoreProperties(policy);
						}
					}
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("SyncServerFiles")) {
					// Follows the same compare, store and push pattern as the persistence policy,
					// but sets sync on each handler and on that handler's uncommitted event file
					// store.
					boolean isSync = myItem.getValueAsBoolean();
					if (cConstants.sSyncPrivateStores != isSync) {
						cConstants.sSyncPrivateStores = isSync;
						cTXHandler txHandler = cTXManager.getInstance().getManager("local");
						if (txHandler != null) {
							txHandler.setSync(isSync);
							// getInstance(false) goes with the "local" handler and
							// getInstance(true) with the "cluster" one; each store is reached only
							// when its handler is present.
							cChannelList em = cUnCommittedEventManager.getInstance(false).getFileStore();
							em.setSync(isSync);
						}
						txHandler = cTXManager.getInstance().getManager("cluster");
						if (txHandler != null) {
							txHandler.setSync(isSync);
							cChannelList em = cUnCommittedEventManager.getInstance(true).getFileStore();
							em.setSync(isSync);
						}
					}
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("AutoMaintenanceThreshold")) {
					// Compared against cConstants.sMyMaintThreshold, so a threshold equal to the
					// current one reaches neither handler nor store.
					int policy = myItem.getValueAsInt();
					if (cConstants.sMyMaintThreshold != policy) {
						cConstants.sMyMaintThreshold = policy;
						cTXHandler prepMan = cTXManager.getInstance().getManager("local");
						if (prepMan != null) {
							// The handler receives the value as its percent free, and its file
							// store's event management thread receives it as the maintenance
							// threshold; the getEntries hint says existing stores only pick it up
							// after a restart.
							prepMan.setPercentFree(policy);
							cChannelList em = cUnCommittedEventManager.getInstance(false).getFileStore();
							em.getEventManagementThread().setMaintThreshold(policy);
						}
						prepMan = cTXManager.getInstance().getManager("cluster");
						if (prepMan != null) {
							prepMan.setPercentFree(policy);
							cChannelList em = cUnCommittedEventManager.getInstance(true).getFileStore();
							em.getEventManagementThread().setMaintThreshold(policy);
						}
					}
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("SyncBatchSize")) {
					int batchSize = myItem.getValueAsInt();
					// The current value is taken from fBufferedEventManager's default batch size,
					// which is also what getEntries reports, so the comparison and the displayed
					// value share one source.
					if (fBufferedEventManager.getDefaultBatchSize() != batchSize) {
						fBufferedEventManager.setDefaultBatchSize(batchSize);
						cTXHandler prepMan = cTXManager.getInstance().getManager("local");
						if (prepMan != null) {
							prepMan.setSyncBatchSize(batchSize);
							cChannelList em = cUnCommittedEventManager.getInstance(false).getFileStore();
							em.setSyncBatchSize(batchSize);
						}
						prepMan = cTXManager.getInstance().getManager("cluster");
						if (prepMan != null) {
							prepMan.setSyncBatchSize(batchSize);
							cChannelList em = cUnCommittedEventManager.getInstance(true).getFileStore();
							em.setSyncBatchSize(batchSize);
						}
					}
					continue;
				}	
				// Applied straight to fEventManager with no change check and no push to the
				// transaction handlers.
				if (myItem.getKey().equalsIgnoreCase("EnableBufferingKey")) {
					fEventManager.setEnableBufferMapping(myItem.getValueAsBoolean());
					continue;
				}
				if (myItem.getKey().equalsIgnoreCase("SyncTimeLimit")) {
					int timeLimit = myItem.getValueAsInt();
					// Like SyncBatchSize, the stored limit is updated first and then passed as the
					// sync batch time to each handler that exists and to its uncommitted event
					// file store.
					if (fBufferedEventManager.getMaxTimeBetweenSync() != timeLimit) {
						fBufferedEventManager.setMaxTimeBetweenSync(timeLimit);
						cTXHandler prepMan = cTXManager.getInstance().getManager("local");
						if (prepMan != null) {
							prepMan.setSyncBatchTime(timeLimit);
							cChannelList em = cUnCommittedEventManager.getInstance(false).getFileStore();
							em.setSyncBatchTime(timeLimit);
						}
						prepMan = cTXManager.getInstance().getManager("cluster");
						if (prepMan != null) {
							prepMan.setSyncBatchTime(timeLimit);
							cChannelList em = cUnCommittedEventManager.getInstance(true).getFileStore();
							em.setSyncBatchTime(timeLimit);
						}
					}
					continue;
				}												
			} catch (Exception e) {
				//If we get an exception just ignore the value
			}
		}	
	}
}
