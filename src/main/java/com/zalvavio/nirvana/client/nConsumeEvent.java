/*
 * Wraps the base consume event with client-side extras: it acknowledges and rolls back through
 * fixed flag pairs, signs and validates message content, reads header fields, and keeps a lazily
 * built attributes view. sign and validate feed the same bytes in the same order: the tag, then
 * the data, then each property key and value except the excluded prefixes. A validator therefore
 * recomputes exactly what the signer saw. The attributes view and the header share state, because
 * getAttributes installs a fresh attributes header when none exists. Every header getter falls
 * back to 0 or null when there is no header.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.nChannelQueue;

import java.util.Map;

import org.w3c.dom.Document;

public class nConsumeEvent
    extends com.zalvavio.nirvana.base.nConsumeEvent
{

    /**
     * Built on first use by getAttributes or replaced by setAttributes. It wraps the same header
     * object the event carries.
     */
    private nEventAttributes myAttributes;

    /**
     * Stays null until setDataGroupName is called.
     */
    private String myDataGroupName;
    
    public nConsumeEvent( byte[] aEventTag, byte[] aEventData )
    {
        super( aEventTag,aEventData );
    }

    public nConsumeEvent( String aEventTag, byte[] aEventData )
    {
        // The two-argument String constructor passes false for utf8Encoding.
        super( aEventTag,aEventData,false );
    }

    public nConsumeEvent( String aEventTag, byte[] aEventData, boolean utf8Encoding )
    {
        super( aEventTag,aEventData,utf8Encoding );
    }

    public nConsumeEvent( nEventProperties aProperties, byte[] aEventData )
    {
        // A properties-only event passes a null tag to the base constructor.
        super( null,aProperties,aEventData );
    }

    public nConsumeEvent( String aEventTag, nEventProperties aProperties, byte[] aEventData )
    {
        super( aEventTag,aProperties,aEventData );
    }

    public nConsumeEvent( String aEventTag, Document aDom )
    {
        super( aEventTag,aDom );
    }

    public nConsumeEvent( nEventProperties aProperties, Document aDom )
    {
        super( aProperties,aDom );
    }

    public void ack()
        throws Exception
    {
        ack( true,true );
    }

    public void rollback() 
        throws Exception 
    {
        rollback( true,false );
    }

    public String getDataGroupName() 
    {
        return myDataGroupName;
    }

    protected void setDataGroupName( String aDataGroupName ) 
    {
        myDataGroupName = aDataGroupName;
    }

    /**
     * Properties whose keys start with nrvpub. or nrvjoin. are not part of the signature.
     */
    private static boolean isSigned(String key)
    {
        // The match needs the dot, so a key such as "nrvpubx" is still signed while
        // "nrvpub.compressed" is not.
        return !key.startsWith( "nrvpub." ) && !key.startsWith( "nrvjoin." );
    }

    public byte[] sign( nMessageSigner signer )
        throws Exception
    {
        // The tag, data and properties are each fed only when present. A missing part adds no
        // bytes rather than a placeholder.
        if (null != getEventTag())
        {
            signer.update( fStringByteConverter.convert( getEventTag() ) );
        }
        if (null != getEventData())
        {
            signer.update( getEventData() );
        }
        if (null != getProperties())
        {
            // Properties are fed in the iterator's order, so validate only matches if the
            // properties iterate in the same order on the receiving side.
            nEventPropertiesIterator it = getProperties().getEntrySet();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                String key = entry.getKey().toString();
                if (isSigned(key))
                {
                    signer.update( fStringByteConverter.convert(key) );
                    signer.update( fStringByteConverter.convert(entry.getValue().toString()) );
                }
            }
        }
        return signer.sign();
    }

    public String getChannelName()
    {
        nChannelQueue c = getChannel();
        // Returns null when the event is not attached to a channel.
        if (null != c)
        {
            nChannelImpl imp = (nChannelImpl)c;
            return imp.getName();
        }
        return null;
    }

    public String getFullChannelName()
        throws nBaseClientException
    {
        nChannelQueue c = getChannel();
        if (null != c)
        {
            nChannelImpl imp = (nChannelImpl)c;
            nChannelAttributes attr = imp.getChannelAttributes();
            return attr.getFullName();
        }
        return null;
    }

    public long getTimestamp()
    {
        // Returns 0 when the event has no header.
        long l = 0;
        if (null != getHeader())
        {
            l = getHeader().getTimestamp();
        }
        return l;
    }

    public String getPublishUser()
    {
        String s = null;
        if (null != getHeader())
        {
            s = fStringByteConverter.convert( getHeader().getPubName() );
        }
        return s;
    }

    public String getPublishHost()
    {
        String s = null;
        if (null != getHeader())
        {
            s = fStringByteConverter.convert( getHeader().getPubHost() );
        }
        return s;
    }

    /**
     * Synchronized so that concurrent calls on one event don't interleave updates on a shared
     * validator. It starts the validator with the stored signature, replays sign's byte sequence,
     * checks it, then stops the validator.
     */
    public synchronized Object validate( nMessageValidator valid )
        throws Exception
    {
        byte[] sig = getSignature();
        // Fails before the validator is started, so no start/stop pair happens for an unsigned
        // event.
        if (null == sig)
        {
            throw new nIllegalArgumentException( "No signature found" );
        }
        valid.start( sig );
        if (null != getEventTag())
        {
            valid.update( fStringByteConverter.convert( getEventTag() ) );
        }
        if (null != getEventData())
        {
            valid.update( getEventData() );
        }
        if (null != getProperties())
        {
            nEventPropertiesIterator it = getProperties().getEntrySet();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                String key = entry.getKey().toString();
                // Keys with these prefixes include nrvpub.compressed and nrvpub.tag, which
                // nConsumeEventCompressWriter adds. sign skips them as well, so the check
                // matches whether or not they were present at signing time.
                if (isSigned(key))
                {
                    valid.update( fStringByteConverter.convert( key ) );
                    valid.update( fStringByteConverter.convert( entry.getValue().toString() ) );
                }
            }
        }
        Object out = valid.check( sig );
        valid.stop();
        return out;
    }

    protected void encodeDomToBytes( xmlHelper client ) 
    {
        // Non-DOM events are left untouched.
        if(!isDom())
            return;
        super.encodeDOM(client);
    }

    public boolean hasAttributes()
    {
        // Reports whether a header exists without creating one, unlike getAttributes.
        if (null == getHeader())
        {
            return false;
        }
        return true;
    }

    public nEventAttributes getAttributes()
    {
        // Built on first call only. If there is no header, a new attributes object is created and
        // its header is installed on the event, so later header reads see that object's state.
        if (null == myAttributes)
        {
            if (null == getHeader())
            {
                myAttributes = new nEventAttributes();
                this.setHeader(myAttributes.getHeader());
            }
            else
            {
                myAttributes = new nEventAttributes(getHeader());
            }
        }
        return myAttributes;
    }


    public void setAttributes( nEventAttributes aAttributes )
    {
        // A null argument clears the cached view but keeps the current header. The next
        // getAttributes call then rebuilds the view from that header.
        myAttributes = aAttributes;
        if (null != myAttributes)
        {
            setHeader( myAttributes.getHeader() );
        }
    }

    public void setSubscriberName(byte[] subscriberName) 
    {
        getAttributes().setSubscriberName(subscriberName);
    }

    /**
     * lower cases subscriber names, if you want case sensitive
     * then call setSubscriberName with the byte[] parameter
     */
    public void setSubscriberName(String subscriberName) throws Exception
    {
        // toLowerCase uses the default locale. "Alice" is stored as the UTF-8 bytes of "alice".
        getAttributes().setSubscriberName(subscriberName.toLowerCase().getBytes("UTF-8"));
    }

    public void setSubscriberNames(String[] subscriberName) throws nIllegalArgumentException
    {
        getAttributes().setSubscriberNames(subscriberName);
    }

    public void setSubscriberHost(byte[] subscriberHost) 
    {
        getAttributes().setSubscriberHost(subscriberHost);
    }
    
    @Override
    protected void setChannel(nChannelImpl chan) {
        super.setChannel(chan);
    }
    
    @Override
    protected void setNameId(long nameId) {
        super.setNameId(nameId);
    }
    
    @Override
    protected void setEndOfChannel(boolean endOfChannel) {
        super.setEndOfChannel(endOfChannel);
    }

    static nConsumeEvent create(nConsumeEvent old, byte[] data) 
    {
        // The copy keeps the properties and channel of the old event, but not its tag, header or
        // event ID.
        nConsumeEvent evt = new nConsumeEvent(old.getProperties(), data);
		nChannelQueue channel = old.getChannel();
		// The channel is copied only when it is an nChannelImpl, because that is the type
		// setChannel takes.
		if (channel instanceof nChannelImpl) 
        {
	   		evt.setChannel((nChannelImpl) channel);
		}
        return evt;
    }

}
