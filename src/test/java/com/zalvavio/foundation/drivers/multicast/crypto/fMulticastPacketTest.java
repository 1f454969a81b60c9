package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.drivers.multicast.fBuffer;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class fMulticastPacketTest
{
	@Test
	public void packetsRoundTripAndATamperedPacketFailsItsCheck() throws Exception
	{
		byte[] key = fCryptoHelper.newKey();
		byte[] cookie = fCryptoHelper.newCookie();
		byte[] plain = "some event bytes".getBytes(StandardCharsets.US_ASCII);

		byte[] payload = new fBufferEncoder(key, cookie).encode(42, plain, 0, plain.length);
		byte[] packet = new fBuffer(42, payload).packBuffer(fCryptoHelper.getDigest(fCryptoHelper.sDigestAlgorithm, cookie));

		fDigest check = fCryptoHelper.getDigest(fCryptoHelper.sDigestAlgorithm, cookie);
		fBuffer received = new fBuffer(packet, packet.length, check);
		assertEquals(42, received.getId());
		fBufferDecoder decoder = new fBufferDecoder(key, cookie);
		assertArrayEquals(plain, decoder.decode(42, received.getData(), received.getData().length));

		// the IV depends on the packet id, so decoding under another id does not give the data back
		try
		{
			byte[] other = decoder.decode(43, received.getData(), received.getData().length);
			assertEquals(false, java.util.Arrays.equals(plain, other));
		}
		catch (java.security.GeneralSecurityException expected)
		{
			// bad padding is the usual outcome
		}

		packet[10] ^= 1;
		try
		{
			new fBuffer(packet, packet.length, check);
			fail("tampered packet accepted");
		}
		catch (IOException expected)
		{
			assertEquals("CRC on packet failed", expected.getMessage());
		}
	}
}
