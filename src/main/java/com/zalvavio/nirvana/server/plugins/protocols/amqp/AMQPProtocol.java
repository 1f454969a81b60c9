/*
 * Plugs AMQP 1.0.0 into the server's protocol manager, recognising the protocol by a four-byte
 * ASCII signature. For each accepted connection it creates an AMQPDriver, which peeks at the
 * version byte of the header, and then an AMQPEventFactory bound to that driver. Construction also
 * loads the AMQP configuration singleton.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolManager;
import com.zalvavio.nirvana.server.cUserRequestManager;

import java.io.UnsupportedEncodingException;

public class AMQPProtocol extends ProtocolManager
{
    private static final String sProtocolName  = "AMQP";

    /**
     * Filled once in the static block below with the ASCII bytes of "AMQP", which every AMQP
     * header starts with.
     */
    private static final byte[] sProtocolStream;
    private static final byte sMajorVersion = 1;
    private static final byte sMinorVersion = 0;
    private static final byte sRevision = 0;

    static
    {
        sProtocolStream = new byte[4];
        try
        {
            byte[] tmp = sProtocolName.getBytes("US-ASCII");
            // Copies exactly four bytes, which is the length of "AMQP".
            System.arraycopy(tmp, 0, sProtocolStream, 0, sProtocolStream.length);
        }
        catch (UnsupportedEncodingException e)
        {
            // No ASCII support?!?!?
        }
    }

    public AMQPProtocol()
    {
        // The version text is built by string concatenation of the three bytes, giving "1.0.0".
        super(sProtocolName, sMajorVersion + "." + sMinorVersion + "." + sRevision, sProtocolStream, 0);
        aConstants.log("Startup> Completing " + sProtocolName + " Protocol Interception");

        // Touching the singleton runs its constructor, so settings such as the driver timeout are
        // read before any connection arrives.
        AMQPConfig.getInstance();// ensure the configuration is loaded
    }

    @Override
    public ProtocolDriver createDriver(fDriver aDriver, fEventInputStream anEIS, fEventOutputStream anEOS, byte[] anInitialBytes)
    {
        return new AMQPDriver(sProtocolName, aDriver, anEIS, anEOS);
    }

    @Override
    public ProtocolEventFactory createEventFactory(ProtocolDriver aDriver)
    {
        return new AMQPEventFactory(aDriver);
    }

    @Override
    public void startConnection(ProtocolEventFactory aFactory, ProtocolDriver aDriver)
    {
    }

    
    @Override
    public void completeConnection(ProtocolEventFactory aFactory, ProtocolDriver aDriver, cUserRequestManager aQueue)
    {
    }
}
