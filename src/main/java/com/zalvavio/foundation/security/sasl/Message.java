package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * SASL exchange messages over the event streams (client or server-based).
 */
public class Message
{
    public final static String PROTONAME = "NirvanaSASL"; 
    public final static byte[] NULLMSG = new byte[0];
    public static final byte STATUS_MORE = (byte) 1;               // SASL-protocol status-bytes
    public static final byte STATUS_PASS = (byte) 2;
    public static final byte STATUS_FAIL = (byte) 3;
    public static final byte STATUS_REDIRECT_NOAUTH = (byte) 4;
    
    protected final fEventInputStream is;                          // Underlying control-stream for contextual read+write access
    protected final fEventOutputStream os;
    
    public Message(fEventInputStream p_is, fEventOutputStream p_os)
    {
        is = p_is;
        os = p_os;
    }


    /**
     * Read a message.
     * 
     * @return The message bytes, or null if the peer sent no message.
     * @throws IOException On underlying I/O problems.
     */
    public byte[] readMessage()
        throws IOException, ClassNotFoundException
    {
        return is.readBoolean() ? is.readByteArray() : null;
    }
    
    
    /**
     * 
     * @param msg Message to send. If msg==null, only the no-message marker is sent.
     * @throws IOException On underlying I/O problems.
     */
    protected void write(byte[] msg)
        throws IOException
    {
        os.writeBoolean(msg != null);
        if (msg != null)
            os.writeByteArray(msg);
    }
}
