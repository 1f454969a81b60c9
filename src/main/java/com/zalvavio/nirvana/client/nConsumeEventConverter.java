package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class for converting the nConsumeEvent into nPublished message for sending to or receiving from a server
 * 
 *
 */
public class nConsumeEventConverter
{

    protected static xmlHelper subHelper = null;
    protected static xmlHelper pubHelper = null;
    private static final Object subHelper_lock = new Object();
    private static final Object pubHelper_lock = new Object();
    
    /** The threshold at which payloads will be compressed - if enabled - (in bytes) */
    public static final int sCompressionThreshold;
    /** The enable flag for payload compression */
    public static final boolean sCompressionEnabled;
    
    static
    {
        boolean enabled = false;
        String propertyStr = fEnvironment.getProperty("Nirvana_EnableCompression","false");
        try
        {
            enabled = Boolean.parseBoolean(propertyStr);
        }
        catch(Throwable t)
        {
            //Ignore
        }
        sCompressionEnabled = enabled;

        int threshold = 1000;
        propertyStr = fEnvironment.getProperty("Nirvana_CompressionThreshold","1000");
        try
        {
            threshold = Integer.parseInt(propertyStr);
        }
        catch(Throwable t)
        {
            //Ignore
        }
        sCompressionThreshold = threshold;
    }
    
    

    
    /**
     * Converts the nConsumeEvent into nPublish message
     * @param cevent The consumed event to convert
     * @param signer The message signer to use when signing a message
     * @param eid The eid to place onto the event
     * @param copy Flag to say that the dictionary should be copied, if this is the case then it means that
     *         the dictionary passed to the nConsumeEvent is not the same instance one as is set on the nPublished
     *         message
     * 
     * @return The converted nPublished message
     */
    protected static nPublished nConsumeEventToPublishRequest( nConsumeEvent cevent, nMessageSigner signer, long eid, boolean copy ) throws nSecurityException
    {
        byte type = 0;
        if ( cevent.isDom() )
        {
            type = 1;
            synchronized ( pubHelper_lock )
            {
                if ( pubHelper == null )
                {
                    pubHelper = new xmlHelper();
                }
                //Turn the DOM into a byte[] so it can be sent over the socket.
                cevent.encodeDomToBytes( pubHelper );                
            }
        }

        fEventDictionary dictionary = null;
        if ( cevent.getProperties() != null )
        {
            if(copy)
            {
                dictionary = new fEventDictionary();
                dictionary.copy(cevent.getProperties().myDictionary, true);
            }
            else
            {
                dictionary = cevent.getProperties().myDictionary;
            }
        }

        
        
        
        byte[] eventTag = null;
        
        if(cevent.getEventTag() != null)
        {
            try
            {
                eventTag = fStringByteConverter.convert(cevent.getEventTag());
            } 
            catch (Exception e)
            {
                eventTag = cevent.getEventTag().getBytes();
            }
        }
        

        byte[] sigBytes = null;
        if(signer!=null)
        {
            try
            {
                sigBytes = cevent.sign(signer);
                //Mark the event as signed
                type |=8;       
            }
            catch ( Exception ex )
            {
                throw new nSecurityException(ex.getMessage());
            }
             
        }
        
        byte[] data = cevent.getEventData();
        if(sCompressionEnabled)
        {
            if(data != null)
            {
                data = compress(cevent.getEventData());
                if(data.length != cevent.getEventData().length)
                {
                    nHeader h = cevent.getHeader();
                    if(h == null)
                    {
                        h = new nHeader();
                        cevent.setHeader(h);
                    }
                    h.setCompressed(true);
                }
            }
        }
        
        
        nPublished event = new nPublished(eid, eventTag, data, type,
                dictionary, cevent.getTTL(), cevent.isPersistant(),sigBytes);
        event.setTransient(cevent.isTransient());

        event.setHeader(cevent.getHeader());
        
        
        
        return event;
    }
    

    
    /**
     * Compress the data using GZIP if it meets the threshold etc...
     * @param data The data to compress
     * @return The potentially compressed data
     */
    public static byte[] compress(byte[] data)
    {
        if(!sCompressionEnabled)
        {
            return data;
        }
        
        if(data.length <= sCompressionThreshold)
        {
            return data;
        }

        byte[] ret_val = data;
        
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(sCompressionThreshold);
            GZIPOutputStream compressor = new GZIPOutputStream(byteStream);
            try
            {
                compressor.write(data);
                compressor.flush();
                compressor.finish();
            }
            finally
            {
                compressor.close();
            }
            ret_val = byteStream.toByteArray();
        }
        catch (IOException e)
        {
            // Returned uncompressed data
        }
        
        return ret_val;
    }
    
    
    /**
     * Decompress the passed data
     * @param data The data to decompress
     * @return The decompressed data
     */
    public static byte[] decompress(byte[] data)
    {
        byte[] ret_val = data;
        
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            GZIPInputStream decompressor = new GZIPInputStream(byteStream);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            
            byte[] buffer = new byte[1000];
            boolean loop = true;
            int bytesRead = 0;
            try
            {
                while(loop)
                {
                    bytesRead = decompressor.read(buffer, 0, buffer.length);
                    if(bytesRead > 0)
                    {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    else
                    {
                        loop = false;
                    }
                }
            }
            finally
            {
                decompressor.close();
            }
            
            ret_val = outputStream.toByteArray();
        }
        catch (IOException e)
        {
            // Return uncompressed data
        }
        
        return ret_val;

    }

    
    /**
     * Takes the received nPublished and converts it into an event that can be consumed by a client application.
     * 
     * @param event The received event
     * @return The converted consumable event
     */
    protected static nConsumeEvent nPublishedTonConsumeEvent(nPublished event)
    {
        nConsumeEvent cevent;
        Document doc;
        
        byte[] data = event.getData();
        if(event.getHeader()!=null && event.getHeader().isCompressed())
        {
            data = decompress(event.getData());
        }
        
        if (event.isDom())
        {
            synchronized ( subHelper_lock )
            {
                if(subHelper == null)
                {
                    subHelper = new xmlHelper();
                }
                subHelper.decode(data);
                doc = subHelper.getDoc();
            
                //Are there properties?
                if ( event.getDictionary() == null )
                {
                    //Just a Doc so construct
                    cevent = nConsumeEventFactory.create( fStringByteConverter.convert(event.getTag()), doc, event.getTTL(), event.isPersistant());
                }
                else
                {
                    //Both properties and Doc
                    nEventProperties ep = new nEventProperties( event.getDictionary() );
                    cevent = nConsumeEventFactory.create(ep,doc, event.getTTL(), event.isPersistant());
                }
            }
        }    
        else 
        {   
            //Message type 6 marks a protobuf event
            if(event.getHeader() != null && event.getHeader().getMessageType() == nProtobufEvent.sProtobufMessageType)
            {
                cevent = nProtobufEventFactory.create(event.getTag(), data, event.getHeader().getType(), event.getTTL(), event.isPersistant());
            }
            else if(event.getDictionary() != null)
            {
                nEventProperties ep = new nEventProperties( event.getDictionary() );
                String t = null;
                if(event.getTag()!=null)
                {
                    t = fStringByteConverter.convert(event.getTag());
                }
                cevent = nConsumeEventFactory.create(t,ep,data,event.getTTL(), event.isPersistant());
            }
            else
            {
                //Just a byte array so construct
                cevent = nConsumeEventFactory.create(event.getTag(), data,event.getTTL(),event.isPersistant());
            }

        }
        
        cevent.setEventID(event.getEID());
        cevent.setHeader(event.getHeader());
        if(event.getSignature()!=null)
        {
            cevent.setSignature(event.getSignature());
        }
        cevent.setTransient(event.isTransient());
        cevent.setEndOfChannel(event.isEndOfChannel());
        cevent.multicastDelivered(event.isMulticastDelivered());
        return cevent;
    }

}
