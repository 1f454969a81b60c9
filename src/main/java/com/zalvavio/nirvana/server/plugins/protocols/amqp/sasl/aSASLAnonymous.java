package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;

import org.apache.qpid.proton.engine.Sasl;

/**
 * ANONYMOUS SASL Mechanism: any client is accepted as the configured anonymous user.
 */
public class aSASLAnonymous extends aSASLEventHandler {

    @Override
    public void updateEngine(Sasl sasl, byte[] clientResponse) {
        // The client response is ignored; every exchange ends in OK after one call.
        sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
    }

    /**
     * @return whether the authentication state is ready
     */
    public boolean isComplete() {return true;}

    /**
     * isAuthenticated is inherited and stays false for this mechanism.
     */
    @Override
    public String getUser() {
        return aConstants.sConfig.getAnonymousUser();
    }
}
