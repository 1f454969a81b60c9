/*
 * Builds the event store behind an fStore from store attributes. It picks an event manager
 * implementation by store type and, for OFF_HEAP and PAGED, falls back to another implementation
 * when the first cannot be built. A manager that was built is checked for corruption, given the
 * sync batch settings and logged with its build time. It is then wrapped in fStoreImpl and, when
 * debug access is on, in fStoreDebug. One factory instance is made when the class loads and handed
 * out by getInstance; it keeps no other state.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fFileSyncManager;
import com.zalvavio.foundation.persist.fMemoryMappedManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fOffHeapManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.persist.fRelayEventManager;
import com.zalvavio.foundation.persist.fReliablenEventManager;

import java.io.IOException;

public class fStoreFactory
{

    /**
     * Given its only value by the static block at the end of the class, so getInstance never sees
     * it unset.
     */
    private static final fStoreFactory myInstance;

    private fStoreFactory()
    {
    }

    /**
     * Returns the single instance of this class
     * 
     * @return the instance of this class
     */
    public static fStoreFactory getInstance()
    {
        return myInstance;
    }

    /**
     * Creates a Store for the given attributes.
     * 
     * @param aAttributes
     *            the attributes for creating the store
     * @see fStoreAttributes
     * @return the store object for the given parameters
     * @throws IOException if no store could be constructed for the attributes
     */
    public fStore createStore(fStoreAttributes aAttributes) throws IOException
    {
        // Used only for the timing log line and names the branch actually taken, so an OFF_HEAP
        // request that fell back is logged as RELIABLE.
        String storeType = "";
        // Taken before construction, so the logged time covers building the manager and reloading
        // whatever it already holds.
        long startTime = System.currentTimeMillis();
        fEventManager myEventStore = null;
        final fStoreType type = aAttributes.getType();
        // SIMPLE and RELIABLE share one implementation and one log label; the flag passed in is
        // true only for RELIABLE.
        if (type == fStoreType.RELIABLE || type == fStoreType.SIMPLE)
        {
            storeType="RELIABLE"; 
            myEventStore = new fReliablenEventManager(aAttributes, aAttributes.getType() == fStoreType.RELIABLE);
        }

        else if (type == fStoreType.TRANSIENT)
        {
            storeType="TRANSIENT";
            myEventStore = new fRelayEventManager(aAttributes.getFileName());
        }
        else if (type == fStoreType.PERSISTENT)
        {
            storeType="PERSISTENT";
            // A non-positive events-per-spindle count, such as 0, selects the single-file manager;
            // a positive one, such as 10000, selects the multi-file manager, built here with true
            // and in the MIXED branch with false.
            if (aAttributes.getEventsPerSpindle() <= 0)
            {
                myEventStore = new fPersistantEventManager(aAttributes);
            }
            else
            {
                storeType="PERSISTENT-MULTI";
                myEventStore = new fMultiFileStoreManager(aAttributes, true);
            }
        }
        else if (type == fStoreType.MIXED)
        {
            if (aAttributes.getEventsPerSpindle() <= 0)
            {
                storeType="MIXED";
                myEventStore = new fMixedEventManager(aAttributes);
            }
            else
            {
                storeType="MIXED-MULTI";
                myEventStore = new fMultiFileStoreManager(aAttributes, false);
            }
        }
        else if (type == fStoreType.OFF_HEAP)
        {
            try
            {
                storeType="OFF_HEAP";                
                myEventStore = new fOffHeapManager(aAttributes);
            }
            catch(IOException e)
            {
                // Only an IOException leads to the fallback, a reliable manager built with true as
                // for RELIABLE; an IOException from that constructor leaves this method.
                fConstants.logger.log("Unable to load OffHeap Event Store, deferring to Reliable Event Store - "+e);
                storeType="RELIABLE";                                
                myEventStore = new fReliablenEventManager(aAttributes, true);
            }
        }
        else if (type == fStoreType.PAGED)
        {
            // Memory mapping is only attempted where the platform supports it,
            // otherwise fall back to a persistent store
            if (com.zalvavio.foundation.system.memory.Constants.sMappingSupported)
            {
                try
                {
                    storeType="PAGED";                
                    myEventStore = new fMemoryMappedManager(aAttributes);
                }
                catch(Exception e)
                {
                    // Any exception is swallowed here, leaving myEventStore null so the block
                    // below supplies a persistent manager.
                    fConstants.logger.log("Unable to load Memory Mapped Event Store, deferring to Persistent Event Store - "+e);
                }
            }
            // Reached both when mapping is unsupported and when the mapped manager failed to
            // build.
            if (myEventStore == null)
            {
                fConstants.logger.log("Unable to load Memory Mapped Event Store, functionality not supported on this platform due to JDK bugs");
                storeType="PERSISTENT";                
                myEventStore = new fPersistantEventManager(aAttributes);
            }
        }

        // Null here only when the type matched no branch, which includes a null type.
        if (myEventStore != null)
        {
            // Runs before the sync settings are applied and before wrapping, so callers receive
            // the store only after any repair attempt.
            checkForCorruption(myEventStore);
            setSyncManager(myEventStore, aAttributes);
            if (Constants.sDebug) { Constants.log(fLogLevel.LOG,"Constructed Store of type " + myEventStore.getClass().toString() + " with name " + myEventStore.getName() + " containing " + myEventStore.getNoEvents()); }
            Constants.log(fLogLevel.LOG,"Time to construct and reload store "+myEventStore.getName()+" with "+myEventStore.getNoEvents()+" took "+((System.currentTimeMillis()-startTime))+"ms, of type "+storeType);
            fStore storeImpl = new fStoreImpl(myEventStore, aAttributes);
            if (Constants.sDebugAccess)
            {
                storeImpl = new fStoreDebug(storeImpl);
            }
            return storeImpl;
        }
        else
        {
            throw new IOException("Invalid attributes supplied, unable to construct the appropriate store " + aAttributes.toString());
        }
    }

    /**
     * When the manager has no sync manager, the batch size and time from the attributes are not
     * applied at all.
     */
    private void setSyncManager(fEventManager aStore, fStoreAttributes aAttributes)
    {
        final fFileSyncManager fLSM = aStore.getSyncManager();
        if (fLSM != null)
        {
            fLSM.setSyncBatchSize(aAttributes.getSyncBatchSize());
            fLSM.setSyncBatchTime(aAttributes.getSyncBatchTime());
        }
    }

    private void checkForCorruption(fEventManager aStore)
    {
        // Only buffered managers expose a corruption flag. A corrupt one gets a single maintenance
        // pass with no listener and is used afterwards without the flag being checked again.
        if (((aStore instanceof fBufferedEventManager)) && (((fBufferedEventManager) aStore).isCorrupted()))
        {
            fConstants.logger.log("The file " + aStore.getName() + " appears to be a corrupt store. Attempting a store maintenance to correct problem.");
            aStore.performMaintenance();
        }
    }

    static
    {
        myInstance = new fStoreFactory();
    }
}
