package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;

import java.io.IOException;
import java.util.Arrays;

public class AMQPDriver extends ProtocolDriver
{
    private byte version;

    public AMQPDriver(String aServiceName, fDriver aDriver, fEventInputStream anEIS, fEventOutputStream anEOS)
    {
        super((byte) 7, aServiceName, aDriver, anEIS, anEOS);
        // Read once per driver, so later Timeout changes apply only to drivers created afterwards.
        aDriver.setTimeout(AMQPConfig.getInstance().getTimeout());

        // peek at the protocol header to read the version byte, then push it back
        byte[] tmp = new byte[8];
        int read = 0;
        try
        {
            // Byte 4 is the first byte after the four-byte AMQP prefix. A short read leaves
            // version at 0 and an exception sets it to -1. The finally block pushes the bytes read back
            // so the header is read again later.
            read = anEIS.read(tmp);
            if (read == 8)
            {
                version = tmp[4];
            }
        }
        catch (Exception e)
        {
            version = -1;
        }
        finally
        {
            if (read > 0)
            {
                anEIS.rollback(Arrays.copyOf(tmp, read));
            }
        }
    }

    @Override
    public fConnection getConnection(fEventOutputStream eos, fEventInputStream eis, boolean autoReconnect, boolean confirmNotEquired)
    {
        return new aConnection(this, eos, eis, getFactory(), autoReconnect, confirmNotEquired);
    }

    public byte getVersion()
    {
        return version;
    }

    @Override
    public void close() throws IOException, fException
    {
        super.close();
    }

    public boolean supportAsyncWriting()
    {
        return false;
    }
}
