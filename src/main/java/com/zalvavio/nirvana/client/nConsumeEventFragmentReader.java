package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;

/**
 * This class can be used to reconstruct events delivered to an nEventListener with the 
 * nrvpub properties (see {@link nConsumeEventFragmentWriter} how those get set in the first place).
 */
public class nConsumeEventFragmentReader implements nEventListener
{

    private nEventListener myListener;
    private Vector myEvents;
    private int count;
    private int buffSize;
    /**
     * A wrapper for an nEventListener that can be used to reconstruct events delivered to an nEventListener with the 
     * nrvpub properties   
     * 
     * @param  listener nEventListener where the reconstructed events will be delivered.
     */
    public nConsumeEventFragmentReader(nEventListener listener)
    {
        count = 0;
        buffSize=0;
        myListener = listener;
    }
    /**
     * Take the supplied event, check for internal partial messages, if completed message pass the completed event on
     * 
     * @param e 
     */
    public void go(nConsumeEvent e)
    {
        nConsumeEvent retVal = e;
        if(e.getProperties()!=null)
        {
            if(e.getProperties().containsKey("nrvpub.fragments"))
            {
                myEvents = new Vector();
                count = e.getProperties().getInt("nrvpub.fragments");
                myEvents.addElement(e);
                buffSize=e.getEventData().length;
                //this is the first event, store it and wait for the rest
                return;
            }
            if(e.getProperties().containsKey("nrvpub.fragementcount"))
            {
                if(myEvents == null)
                {
                    //no first fragment seen yet, cannot rebuild this composite
                    return;
                }
                int ndx = e.getProperties().getInt("nrvpub.fragementcount");
                if(ndx != count)
                {
                    //not the last event, don't dump to client, build up and wait
                    buffSize=buffSize+e.getEventData().length;
                    myEvents.addElement(e);
                    return;
                }
                else
                {
                    //This is the last event of the composite, need to build up data and dump to client
                    myEvents.addElement(e);
                    int at = 0;
                    buffSize=buffSize+e.getEventData().length;
                    byte[] data = new byte[buffSize];
                    for(int i=0;i<myEvents.size();i++)
                    {
                        nConsumeEvent cEvent = (nConsumeEvent)myEvents.elementAt(i);
                        System.arraycopy(cEvent.getEventData(), 0, data, at, cEvent.getEventData().length);
                        at = at+cEvent.getEventData().length;
                    }
                    nConsumeEvent cEvent = (nConsumeEvent)myEvents.elementAt(0);
                    String tag = null;
                    if(cEvent.getProperties().containsKey("nrvpub.tag"))
                    {
                        tag = cEvent.getProperties().getString("nrvpub.tag");
                    }
                    if(tag == null)
                    {
                        nEventProperties props = cEvent.getProperties();
                        props.remove("nrvpub.fragments");
                        props.remove("nrvpub.fragementcount");
                        nConsumeEvent c = nConsumeEvent.create(cEvent, data);
                        retVal=c;
                    }
                    else
                    {
                        nConsumeEvent c = new nConsumeEvent(tag,data);
                        retVal=c;
                    }
                    retVal.setEventID(e.getEventID());
                    retVal.setHeader(e.getHeader());
                }
                
            }
        }
        myListener.go(retVal);
    }
}
