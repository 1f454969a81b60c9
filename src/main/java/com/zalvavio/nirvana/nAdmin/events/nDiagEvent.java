/*
 * Carries an integer command code and a text message as a synchronous DIAG_COMMAND event,
 * serialized after the base event's own fields. A sender builds it with a code from the constant
 * table, and the message travels through setMessages and getMessages. performWrite sends the
 * message first and the command second, and performRead reads them back in that order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;

public class nDiagEvent extends nSynchronous
{
    /**
     * Both constructors start this as an empty string, so it is null only if setMessages is given
     * null.
     */
    private String myMsg;
    private int myDiagCommand;

    /**
     * The command codes run from 0 to 25 without gaps. The value travels as a plain int, so
     * performRead accepts any number, not only these.
     */
    public static final int sNoOp             = 0;
    public static final int sAll              = 1;
    public static final int sConnection       = 2;
    public static final int sJoins            = 3;
    public static final int sMemory           = 4;
    public static final int sChannels         = 5;
    public static final int sEnvironment      = 6;
    public static final int sThreads          = 7;
    public static final int sCluster          = 8;
    public static final int sReset            = 9;
    public static final int sThreadDump       = 10;
    public static final int sScheduler        = 11;
    public static final int sMemoryClear      = 12;
    public static final int sCloseMasterConnection = 13;
    public static final int sCloseSlaveConnections = 14;
    public static final int sConnectionMonitor = 15;
    public static final int sRollLogFile      = 16;
    public static final int sDataGroup        = 17;
    public static final int sSecurity         = 18;
    public static final int sDumpConfiguration = 19;
    public static final int sPriorityQueue    = 20;
    public static final int sListClusterConnections = 21;
    public static final int sDropSlaveConnections = 22;
    public static final int sDropMasterConnections = 23;
    public static final int sDisallowClusterConnection = 24;
    public static final int sAllowClusterConnection = 25;

    /**
     * Returns a blank instance with command sNoOp, which performRead then fills from the stream.
     */
    public nEvent createInstance()
    {
        return new nDiagEvent();
    }

    public nDiagEvent()
    {
        super(nEventFactory.DIAG_COMMAND);
        myMsg = "";
        myDiagCommand = sNoOp;
    }

    /**
     * Any int is accepted as the command; it is not checked against the constants.
     */
    public nDiagEvent(int aCommand)
    {
        super(nEventFactory.DIAG_COMMAND);
        myDiagCommand = aCommand;
        myMsg = "";
    }

    public String getMessages()
    {
        return myMsg;
    }

    public void setMessages(String aMsg)
    {
        myMsg = aMsg;
    }

    public int getCommand()
    {
        return myDiagCommand;
    }

    protected void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        // The base class fields come first on the wire, matching the order in performWrite.
        super.performRead(aEventInputStream);
        myMsg = aEventInputStream.readString();
        myDiagCommand = aEventInputStream.readInt();
    }

    protected void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.performWrite(aEventOutputStream);
        aEventOutputStream.writeString(myMsg);
        aEventOutputStream.writeInt(myDiagCommand);
    }
}
