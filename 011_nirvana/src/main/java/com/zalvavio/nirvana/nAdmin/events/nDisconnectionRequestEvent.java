package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

/**
 * Request to drop one connection. It can also ask that a redirect and/or a reset message be sent
 * to the client.
 */
public class nDisconnectionRequestEvent extends nEventAdmin {
	
	@SuppressWarnings("unchecked")
    private static final nEventSerialization<nDisconnectionRequestEvent>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
	
	private static class Version20Protocol implements nDisconnectionRequestEventSerialization
	{
		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream out, nDisconnectionRequestEvent client) throws IOException {
			out.writeString(client.myConnectionID);
			// Flags byte: 1 means send a redirect, 2 means send a reset. Both together give 3.
			byte flags = 0;
            if (client.sendRedirect){
                flags = 1;
            }
            if (client.sendReset){
                flags += 2;
            }
            out.writeByte(flags);
		}

		@Override
		public void performRead(fEventInputStream in, nDisconnectionRequestEvent client) throws IOException {
			client.myConnectionID = in.readString();
            // Bits other than 1 and 2 are ignored on read.
            byte flags = in.readByte();
            client.sendRedirect = (flags & 1) != 0;
            client.sendReset = (flags & 2) != 0;
		}    	
	}
	
	private interface nDisconnectionRequestEventSerialization extends nEventSerialization<nDisconnectionRequestEvent>
	{
		
	}
	
	
	/**
	 * With no arguments, the event names no connection and both flags are false.
	 */
	private String myConnectionID = null;
    private boolean sendRedirect = false;
    private boolean sendReset = false;

	/**
	 * Create new nDisconnectionRequestEvent
	 */
    public nDisconnectionRequestEvent()
	{
		super(43);
	}

	/**
	 * Create new nDisconnectionRequestEvent for a specific connection
	 * 
	 * @param aConnectionID
	 *            The connection ID
     * @param sendRedirect Whether a redirect message should be sent to disconnected client
     * @param sendReset Whether a reset message should be sent to disconnected client
	 */
	public nDisconnectionRequestEvent(String aConnectionID, boolean sendRedirect, boolean sendReset)
	{
		this();
		myConnectionID = aConnectionID;
        this.sendRedirect = sendRedirect;
        this.sendReset = sendReset;
	}

	/**
	 * Get the connection ID
	 * 
	 * @return Returns the connection ID
	 */
	public String getConnectionID()
	{
		return myConnectionID;
	}

    /**
     * Get the sendRedirect flag
     * 
     * @return Returns the sendRedirect flag
     */
    public boolean sendRedirection()
    {
        return sendRedirect;
    }

    /**
     * Get the sendReset flag
     * 
     * @return Returns the sendReset flag
     */
    public boolean sendReset()
    {
        return sendReset;
    }

	/**
	 * This type always reports itself as not synchronous.
	 */
	@Override
	public boolean isSynchronous()
	{
		return false;
	}

	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
		// The table is indexed by the stream's release ordinal, so that release must have an
		// entry.
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

    @Override
    public String getEventName()
    {
        return "Disconnect User";
    }
}
