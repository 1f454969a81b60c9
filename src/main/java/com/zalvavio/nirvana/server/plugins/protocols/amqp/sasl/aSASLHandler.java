/*
 * Drives one connection's SASL negotiation. Each handleState call drains the engine's pending
 * bytes. The first call picks a mechanism from those the client offers and builds its event
 * handler. Later calls hand it only non-empty data. isComplete, getUser and isAuthenticated
 * delegate to that handler, so they rely on it existing, which isStarted reports.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import com.zalvavio.foundation.security.sasl.fSaslServerLoginContext;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;

import java.io.IOException;
import java.util.Arrays;

import javax.security.sasl.SaslException;

import org.apache.qpid.proton.engine.Sasl;

public class aSASLHandler
{
    private final ProtonEngine myEngine;
    private aSASLEventHandler myHandler = null;

    public aSASLHandler(ProtonEngine engine)
    {
        myEngine = engine;
    }


    public boolean isStarted()
    {
        return myHandler != null;
    }


    public boolean isComplete()
    {
        return myHandler.isComplete();
    }

    /*
        Reads the pending SASL data. On the first call a mechanism is chosen from
        those requested by the client; the data is then passed to its handler.
     */
    public void handleState(Sasl ss) throws Exception
    {
        // Sizes the buffer to the pending count and keeps reading until it is full. A negative
        // count inside the loop means the transport closed.
        byte[] received = new byte[ss.pending()];
        int len = ss.recv(received, 0, received.length);
        int read = len;

        while (len >= 0 && read < received.length)
        {
            len = ss.recv(received, read, (received.length - read));
            if (len < 0)
            {
                throw new IOException("Transport closed during SASL negotiation");
            }
            read += len;
        }

        // The mechanism is chosen only once, and its handler serves every later call.
        if (myHandler == null)
        {
            String[] mechs = ss.getRemoteMechanisms();
            String accepted = mechs == null ? null : fSaslServerLoginContext.getEnabledMechanism(mechs);

            if (aConstants.sDebug) {
                aConstants.log("SASL::>>" + myEngine.getSessionIDHex() + "] Requested mechanisms=" +
                    (mechs == null ? null : mechs.length + "/" + Arrays.asList(mechs)) + " => accepted=" + accepted);
            }

            if (accepted != null)
                myHandler = createEngine(accepted);
            // There is no handler when the client offered no enabled mechanism or createEngine
            // does not know the accepted one. AUTH is sent only if data arrived; otherwise the
            // exchange stays open for a later call.
            if (myHandler == null)
            {
                if (read > 0)
                    ss.done(Sasl.PN_SASL_AUTH);
            }
            else
            {
                myHandler.updateEngine(ss, received);
            }
        }
        else if (received.length != 0)
        {
            // After the first call, an empty read is not passed on to the handler.
            myHandler.updateEngine(ss, received);
        }
    }

    /**
     * Matches names case-insensitively, e.g. "plain" yields an aSASLPlain bound to this engine.
     * Any other name returns null.
     */
    private aSASLEventHandler createEngine(String mechanism) throws SaslException {

        if (mechanism.equalsIgnoreCase("ANONYMOUS"))
        {
            return new aSASLAnonymous();
        }

        if (mechanism.equalsIgnoreCase("PLAIN"))
        {
            return new aSASLPlain(myEngine);
        }

        if (mechanism.equalsIgnoreCase("CRAM-MD5"))
        {
            return new aSASLCramMD5();
        }

        if (mechanism.equalsIgnoreCase("DIGEST-MD5"))
        {
            return new aSASLDigestMD5();
        }

        return null;
    }

    public String getUser()
    {
        return myHandler.getUser();
    }

    public boolean isAuthenticated()
    {
        return myHandler.isAuthenticated();
    }
}
