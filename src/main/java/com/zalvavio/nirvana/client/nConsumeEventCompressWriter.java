/*
 * Compresses event payloads with GZIP before publishing them. It publishes either through a
 * wrapped publisher or through a store's channel, depending on which constructor was used. The
 * compressed form replaces the event only when it is smaller than the original data. In that case,
 * the uncompressed length goes into the nrvpub.compressed property, and when the event had no
 * properties its tag goes into nrvpub.tag. nConsumeEventCompressReader uses both of these to
 * rebuild the event.
 */
package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class nConsumeEventCompressWriter
    implements nEventPublisher
{

    /**
     * Each constructor sets exactly one of myStore and myPublisher. publish uses myPublisher when
     * it is set and otherwise the store's channel.
     */
    private nAbstractChannel myStore;

    private nEventPublisher myPublisher;

    public nConsumeEventCompressWriter( nAbstractChannel aStore )
        throws nIllegalArgumentException
    {
        if (null == aStore)
        {
            throw new nIllegalArgumentException( "Null store" );
        }
        myStore = aStore;
    }

    public nConsumeEventCompressWriter( nEventPublisher aPublisher )
        throws nIllegalArgumentException
    {
        if (null == aPublisher)
        {
            throw new nIllegalArgumentException( "Null publisher" );
        }
        myPublisher = aPublisher;
    }

    public void publish( nConsumeEvent aEvent )
        throws nTransactionException,nSessionPausedException,nSessionNotConnectedException,nSecurityException,nRequestTimedOutException,nUnexpectedResponseException,nChannelNotFoundException,nIllegalArgumentException
    {
        if (null == aEvent)
        {
            throw new nIllegalArgumentException( "Null event" );
        }
        byte[] dat = aEvent.getEventData();
        if (null == dat)
        {
            throw new nIllegalArgumentException( "Null event data" );
        }
        nConsumeEvent evt = aEvent;
        ByteArrayOutputStream bstr = new ByteArrayOutputStream();
        try
        {
            byte[] buf = aEvent.getEventData();
            GZIPOutputStream gzs = new GZIPOutputStream( bstr );
            gzs.write( buf );
            gzs.flush();
            // finish writes the GZIP trailer before the bytes are taken, so the reader sees a
            // complete stream.
            gzs.finish();
            gzs.close();
            buf = bstr.toByteArray();
            // Compression is kept only if it shrinks the data. For example, 10000 bytes that
            // compress to 300 are replaced, while short data whose GZIP overhead makes the output
            // larger is published as it was.
            if (buf.length < dat.length)
            {
                boolean needev = null != aEvent.getProperties();
                nEventProperties props;
                if (needev)
                {
                    // The properties are copied so the caller's event keeps its original
                    // properties without the marker.
                    props = new nEventProperties( aEvent.getProperties() );
                }
                else
                {
                    props = new nEventProperties();
                    // With no properties to carry it, the tag is stored as a property so the
                    // reader can rebuild a tagged event.
                    props.put( "nrvpub.tag",aEvent.getEventTag() );
                }
                // The original length is recorded, and the reader reads exactly this many bytes.
                props.put( "nrvpub.compressed",dat.length );
                evt = new nConsumeEvent( props,buf );
            }
        }
        catch (IOException e)
        {
            // The IOException from compression is rethrown as nUnexpectedResponseException,
            // carrying only its message.
            throw new nUnexpectedResponseException( e.getMessage() );
        }
        if (null == myPublisher)
        {
            myStore.myChannel.publish( evt,null );
        }
        else
        {
            myPublisher.publish( evt );
        }
    }

}
