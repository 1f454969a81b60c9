package com.zalvavio.nirvana.client;

/**
 * Factory for creating nConsumeEvent events with a time to live and persistence flag set.
 *
 */

public class nConsumeEventFactory
{

    /**
     * Creates an nConsumeEvent that is a byte array.
     *       
     * @param  bEventTag  Event tag with which to publish the event.  The consumer of an event 
     *         uses the tag for application specific processing.
     * @param  bData  Data for the event.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(byte[] bEventTag, byte[] bData,long lTimeToLive,boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(bEventTag,bData);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;
    }
    
    /**
     * Creates an nConsumeEvent that is a byte array.
     *       
     * @param  sEventTag  Event tag with which to publish the event.  The consumer of an event 
     *         uses the tag for application specific processing.
     * @param  bData  Data for the event.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(String sEventTag, byte[] bData,long lTimeToLive,boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(sEventTag,bData);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;
        
    }
    
    /**
     * Creates an nConsumeEvent that may contain an XML document or an arbitrary
     * byte array.

     * @param  sEventTag  Event tag with which to publish the event.  The consumer of an event 
     *         uses the tag for application specific processing.
     * @param  bData  Data for the event.
     * @param  cDOM  Determines whether the data supplied is a byte array (False) or contains
     *         an XML document (True).
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(String sEventTag, byte[] bData, boolean cDOM,long lTimeToLive, boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(sEventTag,bData,cDOM);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;        
    }

    /**
     * Creates an event that is a byte array with event properties included. 
     *      
     * @param  oEventProperties  Event properties
     * @param  bData  Data for the event.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(nEventProperties oEventProperties, byte[] bData,long lTimeToLive, boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(oEventProperties,bData);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;        

    }
    
    /**
     * Creates an event that is a byte array with event properties included. 
     *      
     * @param  sEventTag  Event tag with which to publish the event.  The consumer of an event 
     *         uses the tag for application specific processing.
     * @param  oEventProperties  Event properties
     * @param  bData  Data for the event.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(String sEventTag,nEventProperties oEventProperties, byte[] bData,long lTimeToLive, boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(sEventTag,oEventProperties,bData);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;
    }
    
    
    /**
     * Creates an event that contains an W3C XML document and event properties. 
     * 
     * @param  oEventProperties  Event properties
     * @param  oDom  Event XML data.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(nEventProperties oEventProperties, org.w3c.dom.Document oDom, long lTimeToLive, boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(oEventProperties,oDom);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;
    }
    
    /**
     * Creates an event that is contains an W3C XML document. 
     * 
     * @param  sEventTag  Event tag with which to publish the event.
     * @param  oDom  Event XML data.
     * @param  lTimeToLive  The time to live of the event. The value is specified in milliseconds.
     *         0 means no expiry.
     * @param  cPersistant  Boolean flag indicating whether this event should be persisted.
     * 
     */
    public static nConsumeEvent create(String sEventTag, org.w3c.dom.Document oDom, long lTimeToLive, boolean cPersistant)
    {
        nConsumeEvent event = new nConsumeEvent(sEventTag,oDom);
        event.setTTL(lTimeToLive);
        event.setPersistant(cPersistant);
        return event;
        
    }
}
