package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;

public class fDefaultConnectionFactory implements fConnectionFactory
{
    /**
     * Establishes a Connection
     *
     * @param aDriverFactory the driver to use for the connection
     * @param anEventFactory the factory used for default events
     * @param aReadTimeout the number of ms to wait for a read to complete
     * @param useNagle whether nagle's algorithm will be used
     * @param theHandlerType the write handler for the connection
     * @return the connection this method has established
     * @exception Exception if establishing the connection failed in some way
     */
    public fConnection establishConnection(fDriverFactory aDriverFactory, fBaseEventFactory anEventFactory, int aReadTimeout, boolean useNagle, int theHandlerType)
        throws Exception
    {
        fDriver driver = aDriverFactory.connect(1);
        try
        {
            fEventInputStream eventIn = new fEventInputStream(driver.getInputStream(), anEventFactory, aReadTimeout);
            fEventOutputStream eventOut = new fEventOutputStream(driver.getOutputStream(), anEventFactory);
            // The first byte on the stream is the write handler type, sent before any event so the
            // peer reads it first. The cast keeps only the low 8 bits.
            eventOut.write( new byte[] { (byte)theHandlerType } );
            return new fConnection(driver, eventOut, eventIn, anEventFactory, true);
        }
        catch (Exception e)
        {
            try { driver.close(); } catch (Exception ignored) {}
            throw e;
        }
    }
}
