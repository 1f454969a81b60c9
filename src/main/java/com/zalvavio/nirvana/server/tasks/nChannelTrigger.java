/*
 * Watches one channel and decides whether a configured condition on it holds. One prototype per
 * channel property is registered in a trigger list. initialise builds a fresh instance, and setup
 * reads its configuration from a queue, choosing either an index into the channel status's long
 * counters or, for the filter form, attaching an nFilteredEventHelper to the channel as a
 * connection. update passes notifications from the status object or the helper on to this
 * trigger's own observers, and evaluate then either compares the selected counter with myValue or
 * consumes the flag the helper set.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Vector;

public class nChannelTrigger extends fTrigger
implements Observer
 {   
     	/**
     	 * Threshold compared with the selected counter; it stays 0 when the configured value is
     	 * not a long and is kept as myFilter instead.
     	 */
     	private long  myValue;
	/**
	 * Index into nChannelStatus.myLongData chosen by setup from the property name, or sFilter for
	 * the filter form; it stays 0 when no property name is supplied.
	 */
	private int myIdx;
	private String  myChannel;
	private String  myFilter;
	private nFilteredEventHelper myEventFilterCon;
	/**
	 * Set by update when the helper reports a match and cleared by evaluate, so several matches
	 * between two evaluations produce a single true.
	 */
	private boolean hasTriggeredFilter;

    /**
     * Marker index for the filter form; evaluate tests for it before touching the counters.
     */
    private static final int sFilter = 11 ;
    
 /**
  * Each entry is an unconfigured prototype; the instances actually used are created by initialise.
  */
 public static void setupTriggerList (Vector<fTrigger> counterList){
        counterList.addElement(new nChannelTrigger ("Store","Performs actions on the specified channel"));
        counterList.addElement(new nChannelTrigger ("Store.freeSpace","Refers to the amount of free space in the store availble to be reclaimed"));
        counterList.addElement(new nChannelTrigger ("Store.connections","Refers to the number of connections to this channel"));
        counterList.addElement(new nChannelTrigger ("Store.usedSpace","Refers to the amount of space used by this channel"));
        counterList.addElement(new nChannelTrigger ("Store.numOfEvents","Refers to the number of events a channel contains"));
        counterList.addElement(new nChannelTrigger ("Store.filter","Specifies a filter string so that any event published to a channel " +
                                                    "that matches the filter will fire the trigger"));
    }
    
    protected cChannelList getChannel(){
        return tlr.getInstance().get_nChannel(myChannel);
    }
    /** 
	 * Empty Constructor
	 */    
    public nChannelTrigger (){
        
    }
	/** 
	 * constructor
	 */
    public nChannelTrigger (String aName,String aDescription){
        super(aName,aDescription);
    }
    public boolean evaluate(){

        // Filter form: true once after a match, then false until the helper reports another match.
        if(myIdx==sFilter){
            if(hasTriggeredFilter){
                hasTriggeredFilter=false;
                return true;
            }
            return false;
        }

        
        boolean result = false;
        cChannelList mgr = getChannel();
        if(mgr == null) return result;
        
        // The counter is read from the status object on every evaluation rather than taken from
        // notifications.
        nChannelStatus status = mgr.getStatus(false);
        if(status != null)
        {
            // Example: numOfEvents with a greater-than operand and value 1000 gives myIdx 4, so
            // the result is true once myLongData[4] exceeds 1000; an operand matching no case
            // leaves false.
            switch(myOperand)
            {
                case EQUAL: /* == */
                    result = (status.myLongData[myIdx] == myValue);
                    break;
                case LESS_THAN: /* < */
                    result = (status.myLongData[myIdx] < myValue);
                    break;
                case GREATER_THAN: /* > */
                    result = (status.myLongData[myIdx] > myValue);
                    break;
                case LESS_OR_EQUAL: /* <= */
                    result = (status.myLongData[myIdx] <= myValue);
                    break;
                case GREATER_OR_EQUAL: /* >= */
                    result = (status.myLongData[myIdx] >= myValue);
                    break;
                case NOT_EQUAL: /* != */
                    result = (status.myLongData[myIdx] != myValue);
                    break;
            }
        }
        
        return result;
    }        
    
    public String getValue(){
        // While a filter match has not yet been consumed by evaluate, the filter string is
        // reported instead of a counter.
        if(hasTriggeredFilter){
            return myFilter;
        }
        String res = "";
        cChannelList mgr = getChannel();
        if(mgr == null) return res;
        
        nChannelStatus status = mgr.getStatus(false);
        if(status != null){
            res = ""+status.myLongData[myIdx];
        }
        return res;
    }
    public void update(Observable arg0, Object arg1) {
        // Only the helper's notifications mark a filter hit; notifications from the status object
        // just pass through so observers can re-evaluate.
        if (arg1 instanceof nFilteredEventHelper) {
            hasTriggeredFilter = true;
        }
        setChanged();
        notifyObservers();
    }
    /** 
	 * the trigger has to instantiate itself based on the data for the queue
	 * @param aDataQueue the trigger data
	 * @return the configured trigger
	 */
    public fTrigger initialise (Queue<String> aDataQueue){
        // A new instance is configured, so the prototype from the trigger list is left untouched.
        nChannelTrigger t = new nChannelTrigger();
        t.setup(aDataQueue);
        return t;
    }
    
    /**
     * Queue order is action name, channel name, operand, value, then an optional property name;
     * poll removes each entry, so the caller's queue is consumed.
     */
    public void setup (Queue<String> aDataQueue){
        // actionname
        aDataQueue.poll();
        myChannel =  aDataQueue.poll();
        cChannelList mgr = getChannel();
        if(mgr != null)
        {
            // The status object is observed for every property, the filter form included, so
            // counter changes also reach this trigger's observers.
            mgr.getStatus(false).addObserver(this);
        }
        super.setupOperand( aDataQueue.poll());
        String value = null;
        try{
            value = aDataQueue.poll();
            // A value that is not a long is kept as the filter string; a null value also lands in
            // the catch, because Long.parseLong rejects null with NumberFormatException.
            myValue = Long.parseLong(value);
        }catch(NumberFormatException e){
            myFilter=value;
        }
        
        if (aDataQueue.size() !=0){
           String id =  aDataQueue.poll();
           if (id.equalsIgnoreCase("connections")){
               this.myIdx = 1;
           }
           else if (id.equalsIgnoreCase("usedSpace")){
               this.myIdx = 5;
           }
           else if (id.equalsIgnoreCase("numOfEvents")){
               this.myIdx = 4;
           }
           else if (id.equalsIgnoreCase("freeSpace")){
               this.myIdx = 9;
           }else if(id.equalsIgnoreCase("filter")){
               this.myIdx = sFilter;
               if(mgr!=null){
                   cChannelList    sum = mgr;
                   try {
                       // The helper is added as a connection so published events reach its write
                       // methods; any failure is logged and leaves the filter form with no source
                       // of matches.
                       myEventFilterCon = new nFilteredEventHelper(myFilter);
                       sum.addConnection(myEventFilterCon);
                       myEventFilterCon.addObserver(this);
                   } catch (Exception ex) {
                       fLogger.println(ex);
                   }
               }
           }
        }
    }
    /**
     * Get the different parameters this queue needs
     */
    public Hashtable<String,String> getParameterNames()
    {
        Hashtable<String,String> s = super.getParameterNames();
        s.put("Name","Name of the channel");
        s.put("value","A long value to be used with the operand");
        return s;
    }    
    
    
    /**
     * Removes the registrations made in setup; the channel is looked up by name again, so nothing
     * is removed if it can no longer be found.
     */
    public void close(){
        cChannelList mgr = getChannel();
        if(mgr!=null){
            nChannelStatus status = mgr.getStatus(false);
            status.deleteObserver(this);
            if (myIdx == sFilter) {
                try {
                    // Errors while detaching the filter helper are ignored so they do not stop the
                    // close.
                    mgr.deleteConnection(myEventFilterCon);
                } catch (Exception ex) {
                }
            }
        }
    }    
}
