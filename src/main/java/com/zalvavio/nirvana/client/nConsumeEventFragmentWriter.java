package com.zalvavio.nirvana.client;

/**
 * This class takes consume events that are greater then a predetermined size, breaks them down into segments 
 * and adds the event properties ("nrvpub.fragments" the index of the last segment, "nrvpub.fragementcount" the number of the segment).
 * The segments are published to the configured channel or publisher.  The class {@link nConsumeEventFragmentReader} can be used to recombine these
 * pieces on the consuming side.
 * <p/>
 * 
 * A small example:
 * <p/>
 * <ul>
 * <li>Event of 1200 bytes published MaxSize is set to 512
 * <li>Since event size is larger then maxsize event is broken into 3 events of 512, 512 and 176 bytes
 * <li>   The three events are then sent with contents as follows:
 * <li> &nbsp;Event 0     
 * <ul><li>Properties -
 * <ul><li>nrvpub.fragments=2
 * <li>nrvpub.fragementcount=0
 * </ul></ul>
 * <li>Event 1     
 * <ul><li>Properties -
 * <ul><li>nrvpub.fragementcount=1
 * </ul></ul>
 * <li>Event 2     
 * <ul><li>Properties -
 * <ul><li>nrvpub.fragementcount=2
 * </ul></ul>
 * <li>
 * </ul>
 * <p/>
 * <b>Note 1</b> - If you have your own properties they are copied into the first event 
 * <p/>
 * <b>Note 2</b> - When writing to a channel the fragments are published within a single transaction
 * 
 *
 */
public class nConsumeEventFragmentWriter implements nEventPublisher
{

    private nAbstractChannel myStore;
    private nEventPublisher myPublisher;
    private int mySize;
    /** 
     * Constructs a nConsumeEventFragmentWriter instance
     * 
     * @param s The Store to write to / publish to
     * @param size The maxsize of each event to publish, 
     * @throws nIllegalArgumentException If either the store is null or the passed size is <=0 
     */
    public nConsumeEventFragmentWriter(nAbstractChannel s, int size) throws nIllegalArgumentException
    {
        if(size<=0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }
        if(s==null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        myStore = s;
        mySize = size;
    }

    /** 
     * Constructs a nConsumeEventFragmentWriter instance
     * 
     * @param s The publisher to publish to
     * @param size The maxsize of each event to publish, 
     * @throws nIllegalArgumentException If either the publisher is null or the passed size is <=0 
     */
    public nConsumeEventFragmentWriter(nEventPublisher s, int size) throws nIllegalArgumentException
    {
        if(size<=0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }
        if(s==null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        myPublisher = s;
        mySize = size;
    }
    
    /**
     * Publishes the event, splitting it into fragments of at most the configured size if it is larger.
     *
     * @param  e  An nConsumeEvent instance that holds the data to be published
     *
     * @throws   nTransactionException  An exception in the underlying transaction has occurred 
     *     during publication of this event.
     * @throws   nSessionNotConnectedException  If the session is not connected during the time
     *     the method is called. 
     * @throws   nSecurityException  A problem occurred when attempting to sign the event for signed
     *     events
     * @throws   nUnexpectedResponseException  The server sent an unexpected response
     * @throws   nRequestTimedOutException  The request timed out before the server 
     *     was able to send a response.
     * @throws   nSessionPausedException  If the session is paused when calling this method.
     * @throws   nChannelNotFoundException  The event could not be published because the channel 
     *     it was being published to was not found.
     * @throws   nIllegalArgumentException  The event or its data is null.  
     */
	public void publish(nConsumeEvent e) throws nTransactionException, nSessionPausedException, 
		nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, 
		nUnexpectedResponseException, nChannelNotFoundException, nIllegalArgumentException
	{
		if(e==null)
        {
            throw new nIllegalArgumentException("Null event");
        }
        if(e.getEventData()==null)
        {
            throw new nIllegalArgumentException("Null event data");
        }
        int maxSize = mySize;
        byte[] payload = e.getEventData();
        if(payload.length > mySize)
        {
            int fullcount = payload.length/maxSize;
            if(payload.length%maxSize != 0 )
                fullcount++;
            nEventProperties p;
            if(e.getProperties()!=null)
            {
                p = new nEventProperties(e.getProperties());
            }
            else
            {
                p= new nEventProperties();
                p.put("nrvpub.tag", e.getEventTag());
            }
            p.put("nrvpub.fragments", fullcount-1);
            nTransaction ts = null;
            if(myPublisher == null)
            {
                ts = nTransactionFactory.create(new  nTransactionAttributes(myStore));
            }
            maxSize = mySize;
            byte[] data;
            for(int i = 0;i<fullcount;i++)
            {
                if(((i+1)*mySize)>payload.length)
                {
                    maxSize=payload.length-(i*mySize);
                }
                data = new byte[maxSize];
                System.arraycopy(payload, (i*mySize), data, 0, data.length);
                p.put("nrvpub.fragementcount", i);
                nConsumeEvent event = new nConsumeEvent(p,data);
                event.setHeader(e.getHeader());
                if(myPublisher == null)
                {
                    ts.publish(event);
                }
                else
                {
                    myPublisher.publish(event);
                }
                p = new nEventProperties();
                
            }
            if(myPublisher == null)
            {
                ts.commit();
            }
        }
        else
        {
            if(myPublisher == null)
            {
            	nTransaction ts = nTransactionFactory.create(new  nTransactionAttributes(myStore));
            	ts.publish(e);
                ts.commit();
            }
            else
            {
                myPublisher.publish(e);
            }
        }

	}
}
