/*
 * Supplies the NIO driver factory for a bound host, and a flush that uses a piped stream's own
 * timed waitForFlush instead of a plain flush.
 */
package com.zalvavio.nirvana.server.jdk.v1_5;

import com.zalvavio.foundation.drivers.MonitoredOutputStream;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.nio.fExtendedDriverFactory;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;
import com.zalvavio.nirvana.server.jdk.nConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;

public class nConnectionFactoryImpl implements nConnectionFactory {
    public fDriverFactory create(String aBoundHost) {
        return new fExtendedDriverFactory(aBoundHost);
    }

    public void flushStream(OutputStream aStream, long aTimeout) throws IOException {
        // Only one MonitoredOutputStream layer is unwrapped; aTimeout applies only to an
        // fPipedOutputStream, and any other stream gets a plain flush with the timeout unused.
        OutputStream myStream = aStream;
        if (aStream instanceof MonitoredOutputStream) {
            myStream = ((MonitoredOutputStream) aStream).getBaseOutputStream();
        }

        if (myStream instanceof fPipedOutputStream) {
            fPipedOutputStream pStream = (fPipedOutputStream) myStream;

            pStream.waitForFlush(aTimeout);
        } else {
            myStream.flush();
        }
    }
}
