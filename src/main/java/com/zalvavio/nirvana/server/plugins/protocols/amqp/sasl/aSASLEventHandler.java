package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import org.apache.qpid.proton.engine.Sasl;

/**
 * Handles the SASL events of a single mechanism.
 * Must respond in a timely manner to updateEngine being called
 * in case the engine request data
 */
public abstract class aSASLEventHandler
{

    /**
     * Called with optional data during each exchange phase. Can
     * call sasl.send to send data or sasl.done once finished
     * @param sasl the sasl engine
     * @param clientResponse the client response data as a byte array
     */
    public abstract void updateEngine(Sasl sasl, byte[] clientResponse);

    /**
     * @return whether the authentication phase is now complete
     */
    public abstract boolean isComplete();

    /**
     * @return the authenticated id of the validated user
     */
    public abstract String getUser();

    /**
     * Defaults to false. Subclasses that record a verified outcome override this; ANONYMOUS keeps
     * the default.
     */
    public boolean isAuthenticated() {
        return false;
    }
}
