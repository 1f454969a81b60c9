package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class to hold the required headers and get/setting values
 */
public class sSubscribeRequest extends sEventRequest {

    private static String[] sRequiredHeaders = { "destination" };

    private static String[] sOptionalHeaders = { "receipt", "ack", "selector",
            "id" };

    @Override
    public sEventRequest createInstance() {
        return new sSubscribeRequest();
    }

    @Override
    public boolean isValid() {
        return validate(sRequiredHeaders, sOptionalHeaders);
    }

    @Override
    public nEvent process(ProtocolDriver aProtocolDriver,
            ProtocolEventFactory aFactory) {

        StompEventFactory factory = (StompEventFactory) aFactory;
        boolean addedToExisting = true;

        // subscriptions maps each destination to a Vector of subscription ids. addedToExisting
        // records whether the destination already had a list before this request.
        Vector list = factory.getSubscriptions().get(getDestination());

        // first store on the factory that you have subscribed to this channel
        // as you add it to the channel as an interested party
        if (list == null) {
            addedToExisting = false;
            list = new Vector();
            // create a new shared map
            factory.getSubscriptions().put(getDestination(), list);
        }

        // we need to store this value in the map
        // it's in a vector because a particular channel can have multiple
        // interested parties,
        String id = getSubscriptionId();

        if (id == null) {
            // A frame without an id is stored as "*", so only one id-less subscription per
            // destination is accepted; a second one only sets an error.
            id = "*";
        }

        // A duplicate id leaves the list unchanged, but processing still goes on to return an
        // event.
        if (!list.contains(id)) {
            list.add(id);
        } else {
            setErrorMessage("ID, " + id
                    + " already subscribed to the destination "
                    + getDestination());
        }

        if (getAckMode() != null) {
            String mode = getAckMode();
            // "client" needs no extra handling here. Only "client-individual" sets an error, and
            // that comparison is case-sensitive, unlike this one.
            if (mode.equalsIgnoreCase("client")) {

            } else if (mode.equals("client-individual")) {
                setErrorMessage("Individual event ack not currently supported, "
                        + getDestination());
            }

            // the destination already has a subscription, so return a ping
            // instead of a second subscribe
            if (addedToExisting) {
                return new nPing();
            }

        }

        // returns a ping if the destination does not exist
        return getNirvanaEvent();
    }

    @Override
    public String getRequestName() {
        return "SUBSCRIBE";
    }

    public String getDestination() {
        return myHeader.get(sRequiredHeaders[0]);
    }

    @Override
    public String getReceipt() {
        return myHeader.get(sOptionalHeaders[0]);
    }

    public String getAckMode() {
        return myHeader.get(sOptionalHeaders[1]);
    }

    public String getSelector() {
        return myHeader.get(sOptionalHeaders[2]);
    }

    public String getSubscriptionId() {
        return myHeader.get(sOptionalHeaders[3]);
    }

    public int getId() {
        return 0;
    }

    @Override
    public void readRequest(DataInputStream aDIS) throws IOException {
        super.readRequest(aDIS);
    }

    /**
     * @return Returns the nEvent that represents this sRequest
     */
    public nEvent getNirvanaEvent() {

        if (ProtocolHelper.storeExists(getDestination())) {
            // The selector is null when no selector header was sent.
            nUserSubscribe event = new nUserSubscribe(ProtocolHelper
                    .getStoreUniqueId(getDestination()), 0L, getSelector(), -1L,
                    -1L, false);
            event.setUseMulticast(false);
            return event;
        } else {
            errorMessage = "Destination specified, " + getDestination()
                    + ", does not exist on the server";
            return new nPing();
        }
    }
}
