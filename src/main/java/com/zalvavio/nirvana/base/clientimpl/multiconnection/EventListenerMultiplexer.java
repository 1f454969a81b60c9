/*
 * Funnels events from several hidden connections into one public channel list. The constructor
 * makes one HiddenEventListener per connection index, from 0 up to the count. When an event
 * arrives, the listener has the StoreGroup overwrite its event id with a new public id, and
 * sometimes record a mapping back to the hidden id and connection. It then pushes the event onto
 * the public store's channel list.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

import java.util.ArrayList;
import java.util.List;

public class EventListenerMultiplexer {

    private final List<nEventListener> hiddenEventListeners;
    private final StoreGroup storeGroup;
    private final nClientChannelList publicStore;

    public EventListenerMultiplexer(StoreGroup storeGroup, nStoreManagerHelper storeManagerHelper,
            int countOfConnections, boolean horizontalScalability) {
        this.storeGroup = storeGroup;
        // The public channel list is resolved once here and shared by every listener.
        this.publicStore = storeManagerHelper.getBaseChannel(storeGroup.getPublicStore()).getChannelList();
        this.hiddenEventListeners = new ArrayList<nEventListener>();
        // Position i becomes that listener's connectionLocation, which StoreGroup uses to index
        // its hidden store array. The count must therefore not exceed the number of hidden stores.
        for (int i = 0; i < countOfConnections; i++) {
            this.hiddenEventListeners.add(new HiddenEventListener(this, i, horizontalScalability));
        }
    }

    public List<nEventListener> getHiddenEventListeners() {
        return this.hiddenEventListeners;
    }

    private static class HiddenEventListener implements nEventListener {

        private final EventListenerMultiplexer eventListenerMultiplexer;
        private final int connectionLocation;
        /**
         * Passed to StoreGroup as storeEventMapping; when false, no mapping is kept, so the public
         * id cannot later be resolved back to its hidden id.
         */
        private final boolean horizontalScalability;

        HiddenEventListener(EventListenerMultiplexer eventListenerMultiplexer, int connectionLocation,
                boolean horizontalScalability) {
            this.eventListenerMultiplexer = eventListenerMultiplexer;
            this.connectionLocation = connectionLocation;
            this.horizontalScalability = horizontalScalability;
        }

        @Override
        public void go(nConsumeEvent nConsumeEvent) {
            // This check comes before allocation, so a suppressed event uses no public id and
            // leaves no mapping.
            if (nConsumeEvent.getEventID() == -2l) {
                Constants.logger.trace("Received a channel deleted event, suppressing");
                return;
            }

            // allocateEvent rewrites the event id in place before the push, so readers of the
            // public list only ever see public ids.
            this.eventListenerMultiplexer.storeGroup.allocateEvent(nConsumeEvent, this.connectionLocation,
                    this.horizontalScalability);
            this.eventListenerMultiplexer.publicStore.push(nConsumeEvent, nConsumeEvent.getSignature());
        }
    }

}
