package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class sUnsubscribeRequest extends sEventRequest {

    /**
     * getDestination reads index 0, and getReceipt and getSubscriptionId rely on the order of the
     * optional array.
     */
    private static String[] sRequiredHeaders = { "destination" };

    private static String[] sOptionalHeaders = { "receipt", "id" };

    @Override
    public sEventRequest createInstance() {
        return new sUnsubscribeRequest();
    }

    @Override
    public boolean isValid() {
        return validate(sRequiredHeaders, sOptionalHeaders);
    }

    @Override
    public nEvent process(ProtocolDriver aProtocolDriver,
            ProtocolEventFactory aFactory) {

        StompEventFactory factory = (StompEventFactory) aFactory;

        Vector list = factory.getSubscriptions().get(getDestination());

        // remove this subscription id from the ones held for the destination
        if (list != null) {

            // "*" matches the key stored by a SUBSCRIBE sent without an id.
            String id = getSubscriptionId();

            if (id == null) {
                id = "*";
            }

            list.remove(id);
            // send ping if more are left
            if (list.size() != 0) {
                return new nPing();
            }
        }

        // Reached when the last id is removed, when the list is already empty, or when the destination
        // has no list. An emptied list stays in the map.
        return getNirvanaEvent();
    }

    @Override
    public String getRequestName() {
        return "UNSUBSCRIBE";
    }

    public String getDestination() {
        return myHeader.get(sRequiredHeaders[0]);
    }

    public String getSubscriptionId() {
        return myHeader.get(sOptionalHeaders[1]);
    }

    @Override
    public String getReceipt() {
        return myHeader.get(sOptionalHeaders[0]);
    }

    public int getId() {
        return 0;
    }

    @Override
    public void readRequest(DataInputStream aDIS) throws IOException {
        super.readRequest(aDIS);
    }

    /**
     * @return uses the subscription and creates the unsubscribe event
     */
    public nEvent getNirvanaEvent() {
        return new nRemoveSub(ProtocolHelper
                .getStoreUniqueId(getDestination()), 0L);
    }
}
