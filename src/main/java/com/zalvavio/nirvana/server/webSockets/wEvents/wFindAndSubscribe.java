/*
 * Parses a batch subscription request into one synchronous find-and-subscribe event and writes a
 * result back for each channel. getNirvanaEvent reads the count from 'E' and a comma-separated
 * list from 'N' in which each subscription spans four fields. It keeps the parsed subscriptions in
 * a field that sendResponse indexes by result position, so getNirvanaEvent must run before
 * sendResponse.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fURLHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wFindAndSubscribe extends wBaseEvent
{
	private nSubscriptionAttributes[] subscriptions;

	public wFindAndSubscribe( wParameters someParameters, wEventFactory someFactory)
	{
		super(someParameters, someFactory);
	}

	public final nEvent getNirvanaEvent()
	{
		int aCount = myParameters.getInt(wBaseEvent.sEID);
		int[] somePositions = myParameters.getByteArrayPositions(wBaseEvent.sChannelName);
		int aIndex = somePositions[0];
		byte[] someData = myParameters.getBuffer();
		if(myParameters.isURLEncodedStrings())
		{
			// With URL-encoded strings the field is decoded in place, and its end is moved to the
			// start plus the value URLDecode returns.
			somePositions[1] = aIndex+myParameters.URLDecode(aIndex, somePositions[1]-1);
		}
		int aLen = somePositions[1];
		
		int aCommaCount = 0;
		// The first pass only counts commas so the offsets array can be sized. It stops at the
		// field end or at the buffer end, whichever comes first.
		for(int i=aIndex;i<aLen && i<someData.length;i++)
		{
			if(someData[i]==(byte)',')
			{
				aCommaCount++;
			}
		}
		// Each subscription needs four fields, which is commaCount+1 fields in all. For example, a
		// count of 2 needs 7 commas, since (7+1)/4 = 2. A count of zero or less is rejected.
		if(aCount < 1 || aCount > (aCommaCount+1)/4)
		{
			throw new IllegalArgumentException("Invalid subscription count");
		}
		subscriptions = new nSubscriptionAttributes[aCount];
		int[] commas = new int[aCommaCount+1];
		
		int aIndex1 = 0;
		// Slot 0 holds a virtual comma just before the field, so the first field starts at
		// commas[0]+1 like every other field.
		commas[aIndex1++]=aIndex-1;
		
		for(int i=aIndex;i<aLen && i<someData.length;i++)
		{
			if(someData[i]==(byte)',')
			{
				commas[aIndex1++]=i;
			}
		}
		int aCommaIndex = 0;
		for(int i=0;i<subscriptions.length;i++)
		{
			// By default the length is the raw gap between the commas, and an empty field gives 0.
			// A non-empty third field is URL-rewrite decoded in place, and the length becomes the
			// value that call returns.
			int aLengthChannel = commas[aCommaIndex+3] - commas[aCommaIndex+2]-1;
			
			//Check if there was a value between the commas
			if((commas[aCommaIndex+3] - commas[aCommaIndex+2])>1)
			{
				aLengthChannel = fURLHelper.decodeURLRewrite(someData, commas[aCommaIndex+2]+1, commas[aCommaIndex+3]);
			}
			
			// The first and third fields become strings and the second becomes a long; the cursor
			// then advances four commas to the next subscription.
			subscriptions[i] = new nSubscriptionAttributes(
					fStringByteConverter.convert(someData, commas[aCommaIndex]+1, commas[aCommaIndex+1] - (commas[aCommaIndex]+1)),
					fStringByteConverter.convert(someData, commas[aCommaIndex+2]+1, aLengthChannel),
					fAsciiByteArrayToPrimitiveType.convertToLong(someData, commas[aCommaIndex+1], commas[aCommaIndex+2] - commas[aCommaIndex+1]));
			aCommaIndex+=4;
		}
		
		nFindAndSubscribe aFindAndSub = new nFindAndSubscribe(subscriptions);
		aFindAndSub.setSynchronous(true);
		return aFindAndSub;
	}

	public final void sendResponse( fBaseEvent aReplyEvent,fStreamWrapperInterface aBaseEncoder) throws IOException
	{
		aBaseEncoder.writeStartResponse(getRequestId(), wConstants.sAddBatchSub);
		// Each result is written as an array of channel name, success flag, then store alias or
		// error message. Results are paired with subscriptions by index, so there cannot be more
		// results than parsed subscriptions.
		if(aReplyEvent instanceof nFindAndSubscribe)
		{
			nFindAndSubscribe aResult = (nFindAndSubscribe) aReplyEvent;
			fExternalable[] results = aResult.getResults();
			boolean aFirst = true;
			for (int i = 0; i < results.length; i++)
			{
				fExternalable res = results[i];
				if ( !aFirst )
					aBaseEncoder.writeArraySeparator();
				else
				{
					aFirst = false;
				}
	
				aBaseEncoder.writeArrayStart();
				aBaseEncoder.writeString(subscriptions[i].getChannelName());
				aBaseEncoder.writeArraySeparator();
				if ( res instanceof nChannelAttributes )
				{
					aBaseEncoder.writeBoolean(true);
					aBaseEncoder.writeArraySeparator();
					aBaseEncoder.writeString(myFactory.getStoreAlias(((nChannelAttributes)res).getUniqueId()));
				}
				else
				{
					// For a failure, exception and security results supply their message, with
					// null written as an empty string. Any other result type gets only the flag
					// and a separator.
					aBaseEncoder.writeBoolean(false);
					aBaseEncoder.writeArraySeparator();
					if ( res instanceof nExceptionEvent )
					{
						aBaseEncoder.writeString(((nExceptionEvent)res).getMessage()!=null?((nExceptionEvent)res).getMessage():"");
					}
					else if ( res instanceof nSecurity )
					{
						aBaseEncoder.writeString(((nSecurity)res).getMessage()!=null?((nSecurity)res).getMessage():"");
					}
				}
				aBaseEncoder.writeArrayEnd();
			}
		}
		else
		{
			// Any reply type other than a find-and-subscribe result produces just a false flag.
			aBaseEncoder.writeBoolean(false);
		}
		aBaseEncoder.writeEndResponse();
	}
}
