/*
 * Builds a list of per-adapter interface statuses for a status event. It walks the adapters from
 * cDriverManager and matches multicast ones by name to servers from fMulticastManager.
 * getInterfaceStatuses computes the list on its first call and caches it, so the event from
 * toEvent and any later reads share one snapshot.
 */
package com.zalvavio.nirvana.server.status.results;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nInterfaceStatus;
import com.zalvavio.nirvana.nAdmin.nMulticastStatus;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.InterfaceCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class InterfaceStatus  extends StatusResult<InterfaceCollector>
{
    private Collection<nInterfaceStatus> interfaceStatuses;

    public InterfaceStatus(InterfaceCollector statusCollector) 
    {
        super(statusCollector);
    }

    public nPublished toEvent() 
    {
        // Delegates packing to the collector, using the cached list, which is built here if no
        // earlier call has built it.
        return statusCollector.packAndProduceEvent(getInterfaceStatuses());
    }

    @Override
    public void addLogEntries(Set<StatusLogEntry> logEntries)
    {

    }

    /**
     * Returns the cached collection once built, so adapters or servers that change after the first
     * call are not reflected in this result object.
     */
    public Collection<nInterfaceStatus> getInterfaceStatuses()
    {
        if( interfaceStatuses != null )
        {
            return interfaceStatuses;
        }

        Collection<nInterfaceStatus> statuses = new ArrayList<nInterfaceStatus>();
        Iterator<nDriverStatus> adapterIt = cDriverManager.getInstance().getAdapters();
        while( adapterIt.hasNext() )
        {
            nDriverStatus driverStatus = adapterIt.next();
            // Multicast adapters are paired by name with the multicast servers, and each matching
            // server adds one nMulticastStatus. An adapter with no matching server adds nothing,
            // and two matching servers add two entries.
            if( driverStatus.getConfig() instanceof fMulticastConfig )
            {
                Iterator<fMulticastServer> serverIt = fMulticastManager.getInstance().getServers();
                while( serverIt.hasNext() )
                {
                    fMulticastServer fMulticastServer = serverIt.next();
                    if( fMulticastServer.getConfig().getName().equals( driverStatus.getConfig().getName() ) )
                    {
                        statuses.add( new nMulticastStatus( driverStatus.getConfig().getName(), driverStatus.getStatus(),
                                                            0, 0, fMulticastServer ) );
                    }
                }
            }
            else
            {
                // Every non-multicast adapter contributes exactly one entry, carrying its server
                // driver rather than a multicast server.
                statuses.add( new nInterfaceStatus( driverStatus.getConfig().getName(), driverStatus.getStatus(), 0, 0,
                                                    driverStatus.getServerDriver() ) );
            }
        }

        interfaceStatuses = statuses;
        return interfaceStatuses;
    }
}
