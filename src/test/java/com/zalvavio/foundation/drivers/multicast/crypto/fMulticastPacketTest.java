/*
 * Checks the crypto path of multicast packets: a payload is encrypted with a key and cookie under
 * its packet id, packed with a digest, unpacked against a second digest of the same algorithm and
 * cookie, and decrypted. Decrypting under another id must not give the plain bytes back, and one
 * flipped bit must fail the packet check. The second test feeds a multicast input stream one
 * sealed packet that starts with the marker, then an unsealed packet, and checks that only the
 * three data bytes after the marker are buffered.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.client.fMulticastInputStream;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;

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
		// Sender and receiver each build their own digest instance from the same algorithm and
		// cookie, so the check depends only on those inputs.
		byte[] packet = new fBuffer(42, payload).packBuffer(fCryptoHelper.getDigest(fCryptoHelper.sDigestAlgorithm, cookie));

		fDigest check = fCryptoHelper.getDigest(fCryptoHelper.sDigestAlgorithm, cookie);
		fBuffer received = new fBuffer(packet, packet.length, check);
		assertEquals(42, received.getId());
		fBufferDecoder decoder = new fBufferDecoder(key, cookie);
		// Decoding uses id 42, the same id given to encode.
		assertArrayEquals(plain, decoder.decode(42, received.getData(), received.getData().length));

		// the IV depends on the packet id, so decoding under another id does not give the data back
		try
		{
			// Under id 43, the decoder may either return different bytes or throw, and both
			// outcomes pass.
			byte[] other = decoder.decode(43, received.getData(), received.getData().length);
			assertEquals(false, java.util.Arrays.equals(plain, other));
		}
		catch (java.security.GeneralSecurityException expected)
		{
			// bad padding is the usual outcome
		}

		// Flipping one bit of the packed bytes must make the receiving constructor throw with the
		// check message.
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

	/**
	 * Once the stream has locked onto its marker, a packet that does not decrypt (here, 17 bytes
	 * that were never sealed) is dropped, not handed on as event bytes.
	 */
	@Test
	public void packetThatFailsToDecryptIsNotDelivered() throws Exception
	{
		byte[] key = fCryptoHelper.newKey();
		byte[] cookie = fCryptoHelper.newCookie();
		fMulticastInputStream stream = new fMulticastInputStream(null, new fBufferDecoder(key, cookie), new fAsyncReadListener()
		{
			public void dataReady()
			{
			}

			public void close()
			{
			}
		});
		// The first packet holds the marker followed by 'a', 'b' and 'c'.
		byte[] first = new byte[fMulticastConstants.sMyMarker.length + 3];
		System.arraycopy(fMulticastConstants.sMyMarker, 0, first, 0, fMulticastConstants.sMyMarker.length);
		first[first.length - 3] = 'a';
		first[first.length - 2] = 'b';
		first[first.length - 1] = 'c';
		stream.push(new fBuffer(1, new fBufferEncoder(key, cookie).encode(1, first, 0, first.length)));
		// A buffered size of 3 shows that the marker is not counted as data.
		assertEquals(3, stream.getBufferSize());

		// These 17 bytes were never encrypted; the buffered size staying at 3 shows the packet was
		// dropped.
		stream.push(new fBuffer(2, "not sealed at all".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(3, stream.getBufferSize());
	}
}
