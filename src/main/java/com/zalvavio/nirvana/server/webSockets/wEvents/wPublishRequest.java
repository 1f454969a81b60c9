/*
 * Turns a WebSocket publish request into a server publish event and writes the reply.
 * getNirvanaEvent reads the base64 tag and data, the optional JSON dictionary and the TTL from the
 * shared request parameters. It wraps them in an nPublished aimed at the looked-up channel's
 * unique id, or yields a ping carrying the factory's request id when no channel was found.
 * createHeader and parseJMSHeaders fill an optional header from a bit mask and a comma-separated
 * value list, both read from the same parameters. sendResponse reports failure for a security
 * event or a missing channel, and success with the channel name otherwise.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fURLHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.webSockets.representation.JSONConverter;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wPublishRequest extends wBaseChannelEvent {

	// protocol defn
	public static final byte sHeaderValue = 'H';
	/**
	 * 'K' carries an int bit mask of which header fields are sent, and 'H' carries the value list,
	 * whose values must appear in ascending bit order with one value per set bit.
	 */
	public static final byte sHeaderKey = 'K';
	
	public wPublishRequest(wParameters parms, wEventFactory factory) {
		super(parms, factory);
	}

	/**
	 * wTXPublishCommit uses this form to reuse its own parameters and pass on the channel it
	 * already looked up.
	 */
	public wPublishRequest(wParameters parms, wEventFactory factory, cChannelList cl) {
		super(parms, factory, cl);
	}

	/**
	 * Tag and data both arrive base64 encoded and are returned decoded.
	 */
	public final byte[] getTag() {
		return myParameters.getBase64DecodedByteArray(sTag);
	}

	public final byte[] getData() {
		return myParameters.getBase64DecodedByteArray(sData);
	}

	/**
	 * Returns null when no dictionary parameter is present; otherwise the bytes are URL-decoded if
	 * needed and parsed as JSON, and any IOException goes to the caller.
	 */
	public final fEventDictionary getDictionary() throws IOException {
		byte[] dict = myParameters.getByteArrayURLDecodedIfNeeded(sDictionary);
		if (dict != null) {
			return JSONConverter.toDictionary(dict);		
		} else {
			return null;
		}
	}

	public final long getTTL() {
		return myParameters.getLong(sTTL);
	}

	@Override
	public final nEvent getNirvanaEvent() {
		// A missing channel yields a ping with the factory's request id, so there is still an
		// event to send; sendResponse then reports the channel as not found.
		if (getChannel() != null) {
			byte[] tag = getTag();
			byte[] data = getData();
			fEventDictionary dictionary = null;
			// A bad dictionary does not fail the publish: the exception is printed only in debug
			// mode and the event goes out with a null dictionary.
			try {
				dictionary = getDictionary();
			} catch (Exception ex) {
				if (wConstants.sDebug) {
					ex.printStackTrace();
				}
			}
			long ttl = getTTL();
			// The header set below is null when the mask is zero or the value list cannot be used.
			nPublished req = new nPublished(getChannel().getAttributes().getUniqueId(), tag, data, (byte) 0, dictionary, ttl, true, null);
			req.setHeader(createHeader());
			req.setId(9);
			return req;
		} else {
			return new nPing(myFactory.getRequestId());
		}
	}
	
	/**
	 * Returns null when the mask is zero, when the value positions are absent or outside the
	 * buffer, or when the mask asks for more of the first seven fields than there are values.
	 */
	private nHeader createHeader()
	{
		nHeader header = null;
		int keyBitMask = myParameters.getInt(sHeaderKey);
		if(keyBitMask == 0)
		{
			return null;
		}
		
		//Yes, we have a header, so dig in
		byte[] buffer = myParameters.getBuffer();
		// positions[0] and positions[1] bound the value list inside the shared buffer, start
		// inclusive and end exclusive, as the loops below use them.
		int[] positions = myParameters.getDecodedPositions(sHeaderValue);
		if(buffer == null || positions == null || positions.length < 2 ||
				positions[0] < 0 || positions[1] < positions[0] || positions[1] > buffer.length)
		{
			return null;
		}
		
		//We assume that the header value is JSON in the format [aa,bb,cc,dd...]
		//N.B. - Every value is treated as a string. e.g [yes,yes,myname..]
		//SO we have to translate the positions into the specific commas that
		//represent the end of values.

		int commaCount=0;
		// This first pass only counts commas to size the boundary array: one slot per comma plus a
		// start and an end bound.
		for(int i=positions[0];i<positions[1];i++)
		{
			if(buffer[i]==',')
			{
				commaCount++;
			}
		}

		int elementCounter=0;
		int[] commaLocations = new int[commaCount+2];
		int bufferCounter=positions[0];
		// Slot 0 sits one before the first value, so every value i runs from commaLocations[i]+1
		// up to commaLocations[i+1]. For example, positions [10,13] over "a,b" with the comma at
		// 11 give [9,11,13]: value 0 is byte 10 and value 1 is byte 12.
		commaLocations[elementCounter++]=positions[0]-1;
		
		//Check we are not looking outside the boundries
		while(bufferCounter < positions[1])
		{
			if(buffer[bufferCounter]==',')
			{
				commaLocations[elementCounter++]=bufferCounter;
			}
			
			bufferCounter++;
		}

		//N.B. - we have allocated space for the close comma already - which
		//could be equal to positions[1] if only one element - 
		//We cannot ever wipe over from the parameter buffer into the
		//comma locations since there will always be the close curly brackets
		if(commaLocations[elementCounter]==0)
		{
			commaLocations[elementCounter]=positions[1];
		}
		
		// Only bits 0x01 to 0x40 are counted here. Each set bit consumes one value, so more set
		// bits than values would index past the boundary array.
		if(Integer.bitCount(keyBitMask & 0x7F) > elementCounter)
		{
			return null;
		}
		
		header = new nHeader();
		
		// element indexes the next unread value. Fields are taken in bit order, and each set bit
		// advances it, including the merge flag, whose value is skipped rather than read.
		int element=0;
		//Top line (Note: ALL come back as strings!)
		if((keyBitMask&1)!=0)
		{
			header.setAllowMerge(true);
			element++;
		}
		//Routing stuff.
		if((keyBitMask&2)!=0)
		{
			// The length returned by decodeURLRewrite over the value's byte range sizes the copy
			// taken from the value's start.
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setPubHost(b);
			element++;
		}
		if((keyBitMask&4)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setPubName(b);
			element++;
		}
		if((keyBitMask&8)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setSubHost(b);
			element++;
		}
		if((keyBitMask&0x10)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setSubName(b);
			element++;
		}
		if((keyBitMask&0x20)!=0)
		{
			// Numeric fields pass an offset and a length, not a start and an end, to the ASCII
			// converters.
			int i = fAsciiByteArrayToPrimitiveType.convertToInt
			                   (buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			header.setSubId(i);
			element++;
		}
		if((keyBitMask&0x40)!=0)
		{
			int messageType = fAsciiByteArrayToPrimitiveType.convertToInt
						(buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			// Only the low byte of the parsed number is kept; for example, 258 becomes 2.
			header.setMessageType((byte)(messageType&0xff));
			element++;
		}
		// The fields for bits 0x80 to 0x20000 are read only for message types 0 to 6, and only
		// when enough values remain after the ones already consumed; otherwise they stay unset and
		// the header is still returned.
		if(header.getMessageType()>-1 && header.getMessageType()<7 &&
				Integer.bitCount(keyBitMask & 0x3FF80) <= elementCounter - element)
		{
			parseJMSHeaders(header, keyBitMask, buffer, commaLocations, element);
		}
		return header;
	}
	
	/**
	 * Continues reading values from index element in bit order. element is a local copy, so the
	 * caller's counter does not move.
	 */
	private void parseJMSHeaders(nHeader header, int keyBitMask, byte[]buffer, int[]commaLocations,int element)
	{
		if((keyBitMask&0x80)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setMessageId(b);
			element++;
		}
		if((keyBitMask&0x100)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setCorrelationId(b);
			element++;
		}
		
		if((keyBitMask&0x200)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setType(b);
			element++;
		}

		if((keyBitMask&0x400)!=0)
		{
			// Expiration is the only field here parsed as a long.
			long l = fAsciiByteArrayToPrimitiveType.convertToLong
	                   (buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			header.setExpiration(l);
			element++;
		}
		
		if((keyBitMask&0x800)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setDestination(b);
			element++;
		}
		
		if((keyBitMask&0x1000)!=0)
		{
			int mode = fAsciiByteArrayToPrimitiveType.convertToInt
                               (buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			header.setDeliveryMode((byte)(mode&0xff));
			element++;
		}
		
		if((keyBitMask&0x2000)!=0)
		{
			int priority = fAsciiByteArrayToPrimitiveType.convertToInt
	                   (buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			header.setPriority((byte)(priority&0xff));
			element++;
		}
		
		if((keyBitMask&0x4000)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setUserId(b);
			element++;
		}
		
		if((keyBitMask&0x8000)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setApplicationId(b);
			element++;
		}
		
		if((keyBitMask&0x10000)!=0)
		{
			byte[]b = new byte[fURLHelper.decodeURLRewrite
			                   (buffer,commaLocations[element]+1,commaLocations[element+1])];
			System.arraycopy(buffer,commaLocations[element]+1,b,0,b.length);
			header.setReplyToName(b);
			element++;
		}
		
		// The last field does not advance element, since nothing follows it.
		if((keyBitMask&0x20000)!=0)
		{
			int replyType = fAsciiByteArrayToPrimitiveType.convertToInt
	                   (buffer,commaLocations[element]+1,commaLocations[element+1]-(commaLocations[element]+1));
			header.setReplyType((byte)(replyType&0xff));
		}
	}
	

	@Override
	public final void sendResponse(fBaseEvent fBE, fStreamWrapperInterface wrapper) throws IOException {
		// A security refusal is checked before the channel lookup, so it wins even when the
		// channel is missing. Each branch writes a flag, a separator and one string.
		wrapper.writeStartResponse(getRequestId(), wConstants.sPublish);
		if (fBE instanceof nSecurity) {
			wrapper.writeBoolean(false);
			wrapper.writeArraySeparator();
			wrapper.writeString(((nSecurity) fBE).getMessage());
		} else if (getChannel() == null) {
			wrapper.writeBoolean(false);
			wrapper.writeArraySeparator();
			wrapper.writeString(sChannelNotFound);
		} else {
			wrapper.writeBoolean(true);
			wrapper.writeArraySeparator();
			wrapper.writeString(getName());
		}
		wrapper.writeEndResponse();
	}
}
