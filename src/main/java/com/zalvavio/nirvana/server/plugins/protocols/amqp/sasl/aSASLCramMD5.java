/*
 * Supplies the CRAM-MD5 mechanism name to the base mechanism class and overrides nothing else.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import javax.security.sasl.SaslException;

/**
 * CRAM-MD5 SASL Mechanism
 */
public class aSASLCramMD5 extends aSASLBaseMechanism
{
    public aSASLCramMD5() throws SaslException
    {
        super("CRAM-MD5");
    }
}
