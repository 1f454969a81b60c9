/*
 * Tracks the sent or received byte rate reported through the cStatusUpdate singleton and compares
 * it with a configured threshold. setup reads the threshold and property from a queue and
 * subscribes to cStatusUpdate only for a recognised property. update copies the matching rate from
 * each cConnectionByteRates notification and notifies this trigger's observers when the rate
 * changes. evaluate and getValue work only from that last copied rate, so no lookup happens at
 * evaluation time.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.nirvana.server.cConnectionByteRates;
import com.zalvavio.nirvana.server.cStatusUpdate;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Vector;

public class nConnectionTrigger extends fTrigger
    implements Observer
{
	/**
	 * Defaults to the sent rate; setup overrides it only for a recognised property name.
	 */
	private int myIdx=sBytesSentPerSecond;
    	private String  myConnection;
    	private long  myValue=-2;
    	/**
    	 * Before any rate arrives this is -1: with a threshold of 100 and a less-than operand,
    	 * evaluate already returns true and getValue returns -1.
    	 */
    	private long myCurrentValue=-1;
	
    private static final int sBytesSentPerSecond = 1 ;
    private static final int sBytesReceivedPerSecond = 2 ;

    public static void setupTriggerList (Vector<fTrigger> counterList){
        counterList.addElement(new nConnectionTrigger ("Connection","Performs actions on the specified connection"));
        counterList.addElement(new nConnectionTrigger ("Connection.bytesSentPerSecond","Refers to the number of bytes this connection sends per second"));
        counterList.addElement(new nConnectionTrigger ("Connection.bytesReceivedPerSecond","Refers to the number of bytes this connection receives per second"));
    }

    /** 
	 * Empty Constructor
	 */    
    public nConnectionTrigger (){
        
    }
	/** 
	 * constructor
	 */

    public nConnectionTrigger (String aName,String aDescription){
        super(aName,aDescription);
    }
    
    
    @Override
    public boolean evaluate(){
        boolean result = false;
        
        // An operand matching no case leaves the result false.
        switch(myOperand)
        {
            case EQUAL: /* == */
                result = (myCurrentValue == myValue);
                break;
            case LESS_THAN: /* < */
                result = (myCurrentValue < myValue);
                break;
            case GREATER_THAN: /* > */
                result = (myCurrentValue > myValue);
                break;
            case LESS_OR_EQUAL: /* <= */
                result = (myCurrentValue <= myValue);
                break;
            case GREATER_OR_EQUAL: /* >= */
                result = (myCurrentValue >= myValue);
                break;
            case NOT_EQUAL: /* != */
                result = (myCurrentValue != myValue);
                break;
        }
        
        return result;        
    }        
    
    @Override
    public String getValue(){
        return ""+myCurrentValue;
    }
    
    public void update(Observable arg0, Object arg1) {
        // Only byte-rate notifications count; instanceof is false for null, so other arguments are
        // dropped.
        if (arg1!= null && arg1 instanceof cConnectionByteRates) {
            cConnectionByteRates rate = (cConnectionByteRates)arg1;
            boolean changed = false;
            switch(myIdx){
                case sBytesSentPerSecond:
                    // Observers are notified only when the copied rate actually changes, not on
                    // every status update.
                    if(myCurrentValue != rate.getBytesSentRate()){
                        changed=true;
                        myCurrentValue = rate.getBytesSentRate();
                    }
                    break;
                case sBytesReceivedPerSecond:
                    if(myCurrentValue != rate.getBytesRecdRate()){
                        changed=true;
                        myCurrentValue = rate.getBytesRecdRate();
                    }
                default:
                    //Do Nothing
            }
            if(changed){
                setChanged();
                notifyObservers();
            }
            
        }
    }
    
    /** 
	 * the trigger has to instantiate itself based on the data for the queue
	 * @param aDataQueue the trigger data
	 * @return the configured trigger
	 */
    public fTrigger initialise (Queue<String> aDataQueue){
        nConnectionTrigger t = new nConnectionTrigger();
        t.setup(aDataQueue);
        return t;
    }
    
    public void setup (Queue aDataQueue ){
        // actionname
        aDataQueue.poll();
        // Queue order is action name, connection name, operand, threshold, then an optional
        // property name; a non-numeric threshold throws NumberFormatException out of setup and
        // initialise.
        this.myConnection = aDataQueue.poll().toString();
        super.setupOperand( aDataQueue.poll().toString());
        myValue = Long.parseLong(aDataQueue.poll().toString());
        
        // With no property name, or an unrecognised one, no subscription is made and the current
        // value stays -1.
        if (aDataQueue.size() !=0){
           String id = aDataQueue.poll().toString();
           if (id.equalsIgnoreCase("bytesSentPerSecond")){
               this.myIdx = sBytesSentPerSecond;
               cStatusUpdate.getInstance().addObserver(this);
           }
           if (id.equalsIgnoreCase("bytesReceivedPerSecond")){
               this.myIdx = sBytesReceivedPerSecond;
               cStatusUpdate.getInstance().addObserver(this);
           }
        }
    }
    public void close(){
        // Deregisters whether or not setup subscribed.
        cStatusUpdate.getInstance().deleteObserver(this);
    }
    /**
     * Get the different parameters this queue needs
     */
    @Override
    public Hashtable<String,String> getParameterNames()
    {
        Hashtable<String,String> s = super.getParameterNames();
        s.put("Name","Name of the counter");
        s.put("value","A long value to be used with the operand");
        return s;
    }    
}
