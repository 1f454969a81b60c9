package com.zalvavio.foundation.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * <p>Stream for reading incoming messages</p>
 *
 *
 */
public class fEventDataInput extends fEventInputStream
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";
    private DataInput myInput;

    /**
     * Constructs a fEventinput stream object
     *
     * @param anInput The data input to read from
     * @throws IOException
     */
    public fEventDataInput(DataInput anInput) throws IOException
    {
        super();
        myInput = anInput;
        myMaxBufferSize = -1;
    }

    public void close()
    {
        super.close();
    }

    public byte readByte() throws IOException
    {
        return myInput.readByte();
    }

    public int available() throws IOException
    {
        // Always 0, so callers cannot tell from this how many bytes are ready.
        return 0;
    }

    protected void readComplete( byte[] aBuffer, int aLength ) throws IOException
    {
        // readFully blocks until aLength bytes arrive, or throws EOFException at end of input.
        myInput.readFully(aBuffer, 0, aLength);
    }
}
