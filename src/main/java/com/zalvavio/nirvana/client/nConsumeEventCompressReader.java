/*
 * Decompresses events on their way to a wrapped listener. go looks for the nrvpub.compressed
 * length property written by nConsumeEventCompressWriter and gunzips the payload up to that
 * length. It then rebuilds the event, either as a tagged event when nrvpub.tag is present or from
 * the remaining properties, and copies the event ID across. Events without the marker reach the
 * wrapped listener unchanged.
 */
package com.zalvavio.nirvana.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class nConsumeEventCompressReader
    implements nEventListener
{

    private nEventListener myListener;

    public nConsumeEventCompressReader( nEventListener aListener )
        throws nIllegalArgumentException
    {
        if (null == aListener)
        {
            throw new nIllegalArgumentException( "Null listener" );
        }
        myListener = aListener;
    }

    public void go( nConsumeEvent aEvent )
    {
        // evt keeps pointing at the incoming event until a replacement is fully built. If an
        // IOException occurs first, the listener receives the original event.
        nConsumeEvent evt = aEvent;
        if (null != aEvent.getProperties())
        {
            nEventProperties props = aEvent.getProperties();
            if (props.containsKey( "nrvpub.compressed" ))
            {
                try
                {
                    // This is the uncompressed length the writer stored, and it is used as the
                    // exact number of bytes to read.
                    int len = aEvent.getProperties().getInt( "nrvpub.compressed" );
                    if (len < 0)
                    {
                        throw new IOException( "Invalid uncompressed length " + len );
                    }
                    ByteArrayInputStream bstr = new ByteArrayInputStream( aEvent.getEventData() );
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (GZIPInputStream gzs = new GZIPInputStream( bstr ))
                    {
                    // The buffer is at most 8192 bytes. A length of 0 gives an empty buffer, so
                    // the loop is skipped and the event data is empty.
                    byte[] chunk = new byte[Math.min( len,8192 )];
                    // a single read may return fewer bytes than requested
                    int total = 0;
                    while (total < len)
                    {
                        // Each read is capped at the bytes still needed. For len 10000, the reads
                        // ask for 8192 and then 1808.
                        int n = gzs.read( chunk,0,Math.min( chunk.length,len - total ) );
                        if (n < 0)
                        {
                            // If the stream ends early, decoding stops and the event holds fewer
                            // bytes than len.
                            break;
                        }
                        out.write( chunk,0,n );
                        total += n;
                    }
                    }
                    byte[] buf = out.toByteArray();
                    // The tag is present only when the writer built the properties itself, so the
                    // event is rebuilt as a plain tagged event without properties.
                    if (props.containsKey( "nrvpub.tag" ))
                    {
                        evt = new nConsumeEvent( props.getString( "nrvpub.tag" ),buf );
                    }
                    else
                    {
                        // props is the incoming event's own property object, so the marker is also
                        // removed from the original event.
                        props.remove( "nrvpub.compressed" );
                        evt = new nConsumeEvent( props,buf );
                    }
                    evt.setEventID( aEvent.getEventID() );
                }
                catch (IOException e)
                {
                }
            }
        }
        myListener.go( evt );
    }

}
