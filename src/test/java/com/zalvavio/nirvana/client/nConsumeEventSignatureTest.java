package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Signing an event with a passphrase and checking it on the receiving side.
 */
public class nConsumeEventSignatureTest
{
    @Test
    public void signedEventCarryingJoinPropertiesValidates() throws Exception
    {
        // an event received over a join carries nrvjoin. properties; it is signed and published on
        nEventProperties props = new nEventProperties();
        props.put("nrvjoin.origin", "realm2");
        props.put("colour", "blue");
        nConsumeEvent event = new nConsumeEvent("tag", props, "data".getBytes());
        byte[] sig = event.sign(new nPassphraseSigner("secret"));
        event.setSignature(sig);
        assertArrayEquals(sig, (byte[]) event.validate(new nPassphraseValidator("secret")));
    }
}
