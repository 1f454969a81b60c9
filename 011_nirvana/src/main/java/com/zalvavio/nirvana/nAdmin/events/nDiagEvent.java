/*
 * Carries a diagnostic command code and a message string as an nSynchronousAdmin event.
 * performWrite and performRead first let the superclass handle its own data. They then pick a
 * serializer from the static table by the ordinal of the stream factory's release identifier.
 * Version20Protocol writes the message before the command code and reads them back in that order.
 * Both constructors start with an empty message, and the no-argument one sets sNoOp.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nDiagEvent extends nSynchronousAdmin
{
    /**
     * Loaded once from one Version20Protocol instance and shared by every nDiagEvent.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<nDiagEvent>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
    
    private static class Version20Protocol implements nDiagEventSerialization
	{
		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream out, nDiagEvent client) throws IOException {
			// The message goes first and the command second; performRead must mirror this order.
			out.writeString(client.myMsg);
			out.writeInt(client.myDiagCommand);
		}

		@Override
		public void performRead(fEventInputStream in, nDiagEvent client) throws IOException {
			client.myMsg = in.readString();
			client.myDiagCommand = in.readInt();
			
		}    	
    }
    
    private interface nDiagEventSerialization extends nEventSerialization<nDiagEvent>
    {
    	
    }
    

	private String myMsg;
	private int myDiagCommand;

	/**
	 * Command codes stored in myDiagCommand and returned by getCommand; the numbering skips 17 and
	 * 20.
	 */
	public static final int sNoOp = 0;
	public static final int sAll = 1;
	public static final int sConnection = 2;
	public static final int sJoins = 3;
	public static final int sMemory = 4;
	public static final int sChannels = 5;
	public static final int sEnvironment = 6;
	public static final int sThreads = 7;
	public static final int sCluster = 8;
	public static final int sReset = 9;
	public static final int sThreadDump = 10;
	public static final int sScheduler = 11;
	public static final int sMemoryClear = 12;
	public static final int sCloseMasterConnection = 13;
	public static final int sCloseSlaveConnections = 14;
	public static final int sConnectionMonitor = 15;
	public static final int sRollLogFile = 16;
	public static final int sSecurity = 18;
	public static final int sDumpConfiguration = 19;
	public static final int sListClusterConnections = 21;
	public static final int sDropSlaveConnections = 22;
	public static final int sDropMasterConnections = 23;
	public static final int sDisallowClusterConnection = 24;
	public static final int sAllowClusterConnection = 25;
	public static final int sGetAllStoresState = 26;
	public static final int sGetServerProtocolVersion = 27;
	public static final int sGetAliveInterRealmConnections = 28;
	public static final int sGetDurablesState = 29;
	public static final int sGetLogHeader = 30;
	public static final int sListIndexDurableConsumers = 31;
	public static final int sChangeConnectionFlowControl = 32;

	public nDiagEvent()
	{
		super(105);
		myMsg = "";
		myDiagCommand = sNoOp;
	}

	/**
	 * Any int is accepted as the command; nothing here checks it against the constants above.
	 */
	public nDiagEvent(int anDiagCommand)
	{
		super(105);
		myDiagCommand = anDiagCommand;
		myMsg = "";
	}

	public String getMessages()
	{
		return myMsg;
	}

	public void setMessages(String newMessage)
	{
		myMsg = newMessage;
	}

	public int getCommand()
	{
		return myDiagCommand;
	}

	/**
	 * The superclass data comes before this class's fields on the stream, so the super call must
	 * stay first to match performWrite.
	 */
	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

    @Override
    public String getEventName()
    {
        return "Internal Diagnostic command";
    }

	/**
	 * Mirrors performRead: superclass data, then the message and the command.
	 */
	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}
}
