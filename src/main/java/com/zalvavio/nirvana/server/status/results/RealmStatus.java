/*
 * Collects realm-wide figures into one fEventDictionary and either publishes it as an event or
 * turns part of it into status log entries. getRealmStatus builds the dictionary on its first call
 * and caches it, so toEvent and addLogEntries read the same snapshot. The only exception is free
 * disk space, which addLogEntries reads from the file system on each call. The CPU-load and
 * event-memory keys are written only when their sources are available, so readers must check for
 * them.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.system.memory.fOffHeapAllocator;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.metric.nEventMemoryUsage;
import com.zalvavio.nirvana.server.status.StatusLogAbbreviation;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.RealmStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Set;

public class RealmStatus extends StatusResult<RealmStatusCollector> 
{
    /**
     * Divisor for byte-to-megabyte conversion. With long division, 1,572,864 bytes becomes 1 MB
     * because the fraction is dropped.
     */
    private static final long MEGABYTE = 1024 * 1024;

    private static final String TOTAL_MEMORY_KEY = "Total";
    private static final String FREE_MEMORY_KEY = "Free";
    private static final String TOTAL_DIRECT_MEMORY_KEY = "MaxDirect";
    private static final String USED_DIRECT_MEMORY_KEY = "UsedDirect";
    private static final String USED_EVENT_MEMORY_KEY = "UsageValue";
    private static final String CPU_LOAD_KEY = "CpuLoad";
    private static final String CONSUMED_EVENTS_KEY = "Consumed";
    private static final String PUBLISHED_EVENTS_KEY = "Published";

    /**
     * Cached snapshot filled by the first getRealmStatus call and returned unchanged afterwards.
     */
    private fEventDictionary dictionary;

    public RealmStatus(RealmStatusCollector statusCollector)
    {
        super(statusCollector);
    }

    @Override
    public nPublished toEvent() 
    {
        fEventDictionary eventMessage = getRealmStatus();
        // The event carries an empty byte payload, and all status values travel in the dictionary.
        return statusCollector.produceEvent(new byte[0], eventMessage);
    }

    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries) 
    {
        fEventDictionary eventMessage = getRealmStatus();

        long freeMemoryMB = eventMessage.getLong( FREE_MEMORY_KEY) / MEGABYTE;
        logEntries.add( new StatusLogEntry( StatusLogAbbreviation.FREE_MEMORY, String.valueOf( freeMemoryMB ) ) );

        // Free direct memory is derived as total minus used. For example, 536,870,912 total and
        // 134,217,728 used gives 402,653,184 bytes, logged as 384.
        long freeDirectMemoryMB = ( eventMessage.getLong( TOTAL_DIRECT_MEMORY_KEY ) - eventMessage.getLong( USED_DIRECT_MEMORY_KEY ) )
                / MEGABYTE;
        logEntries.add( new StatusLogEntry( StatusLogAbbreviation.FREE_DIRECT_MEMORY, String.valueOf( freeDirectMemoryMB ) ) );

        // This key exists only when nEventMemoryUsage was active while the dictionary was built,
        // so the null check avoids reading an absent value.
        if( eventMessage.get(USED_EVENT_MEMORY_KEY) != null )
        {
            DecimalFormat df = new DecimalFormat( "##.##" );
            // The double division keeps the fraction, so 1,572,864 bytes gives 1.5. The "##.##"
            // pattern writes "1.5" using the default locale's decimal separator.
            double usedMemory = (double) eventMessage.getLong( USED_EVENT_MEMORY_KEY ) / MEGABYTE;
            logEntries.add( new StatusLogEntry( StatusLogAbbreviation.USED_EVENT_MEMORY, df.format( usedMemory ) ) );
        }

        // CPU load is present only if the collector had CPU stats at build time.
        if( eventMessage.get(CPU_LOAD_KEY) != null )
        {
            // The "0.0#" pattern always shows one to two decimals, and the separator is forced to
            // '.'. For example, 0.5 gives "0.5" and 2.0 gives "2.0" in every locale.
            DecimalFormat df = new DecimalFormat("0.0#");
            DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
            decimalSymbols.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(decimalSymbols);
            double cpuLoad = eventMessage.getDouble( CPU_LOAD_KEY );
            logEntries.add( new StatusLogEntry( StatusLogAbbreviation.CPU_LOAD, df.format( cpuLoad ) ) );
        }

        // Usable space of the data directory is queried on each call and is not part of the cached
        // dictionary.
        long unallocatedSpace = new File( fEnvironment.getDataDir() ).getUsableSpace();
        logEntries.add( new StatusLogEntry( StatusLogAbbreviation.FREE_DISK_SPACE,String.valueOf(unallocatedSpace / MEGABYTE ) ) );

        logEntries.add( new StatusLogEntry( StatusLogAbbreviation.CONSUMED_EVENTS_COUNT,String.valueOf( eventMessage.getInt( CONSUMED_EVENTS_KEY ) ) ) );
        logEntries.add( new StatusLogEntry( StatusLogAbbreviation.PUBLISHED_EVENTS_COUNT,String.valueOf( eventMessage.getInt( PUBLISHED_EVENTS_KEY ) ) ) );			    
    }

    public fEventDictionary getRealmStatus() 
    {
        if( dictionary != null )
        {
            return dictionary;
        }

        // GC stats are executed before any dictionary entry is written, and GCCount and GCTime are
        // read from the same GC stats object further down.
        statusCollector.getGCStats().execute();

        Date now = new Date();
        fEventDictionary d = new fEventDictionary();
        d.put("Name", statusCollector.getEventTag() );
        d.put("Start", statusCollector.getStartTime() );
        d.put("Now", now.getTime());
        d.put(TOTAL_MEMORY_KEY, fMemoryManager.getInstance().getTotalMemory());
        d.put(FREE_MEMORY_KEY, fMemoryManager.getInstance().getFreeMemory());
        d.put("Threads", Thread.activeCount());
        d.put("PausedPublishing", cConstants.sPauseServerPublishing);
        d.put("Connections", cUserRequestManager.getTotalConnections());
        d.put("Current", cUserRequestManager.getCurrentConnectionSize());
        d.put(PUBLISHED_EVENTS_KEY, cChannelList.getTotalEventsPublished()); 
        d.put(CONSUMED_EVENTS_KEY, cChannelList.getTotalEventsConsumed());
        d.put("AclUpd", tlr.getInstance().realmACLChange());
        d.put("RealmName", tlr.getInstance().getLocalRealm());
        d.put("Realms", tlr.getInstance().getNumberOfRealms());
        d.put("GCCount", statusCollector.getGCStats().getTotalGC());
        d.put("GCTime", statusCollector.getGCStats().getTotalGCTime());
        d.put(TOTAL_DIRECT_MEMORY_KEY, fOffHeapAllocator.getAllocator().getTotalDirectMemory());
        d.put(USED_DIRECT_MEMORY_KEY, fOffHeapAllocator.getAllocator().getUsedDirectMemory());

        // CPU stats may be null on the collector, in which case CpuLoad is left out of the
        // dictionary entirely.
        if (statusCollector.getCPUStats() != null)
        {
            d.put(CPU_LOAD_KEY, statusCollector.getCPUStats().getCPUTime());
        }
        if (nEventMemoryUsage.getInstance().isActive())
        {
            d.put(USED_EVENT_MEMORY_KEY, nEventMemoryUsage.getInstance().getValue());
            d.put("UsageMaxValue", nEventMemoryUsage.getInstance().getMaxValue());
        }
        dictionary = d;
        return dictionary;

    }
}
