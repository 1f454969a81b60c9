/*
 * Configures the base mechanism class for DIGEST-MD5 with a single realm property.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import javax.security.sasl.SaslException;

/**
 * DIGEST-MD5 SASL Mechanism
 */
public class aSASLDigestMD5 extends aSASLBaseMechanism {
    /**
     * Read once from system configuration, and defaults to this server's host name.
     */
    private static final String DIGESTMD5_REALMS = fSystemConfiguration.getProperty(
            "Nirvana.amqp.sasl.digestmd5.realm", sServerName);

    public aSASLDigestMD5() throws SaslException
    {
        super("DIGEST-MD5", new String[][]{{"com.sun.security.sasl.digest.realm", DIGESTMD5_REALMS}});
    }
}
