/*
 * Tracks one boolean fact about the cluster, chosen at configuration: whether quorum is held,
 * whether a named node is master or slave, or whether it is online. setup reads the configuration
 * from a queue and, if the cluster manager has started, subscribes to its state manager. update
 * recomputes the fact on each state notification and notifies this trigger's observers only when
 * the fact flips. evaluate compares the last recorded value with the configured boolean using an
 * equal or not-equal operand.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Vector;

public class nClusterTrigger extends fTrigger
implements Observer
{
    /**
     * Codes stored in myCommandIdx; the switch in update dispatches on them.
     */
    private static final int sIsMaster = 1;
    private static final int sHasquorum = 2;
    private static final int sNodeOnline = 3;
    private static final int sIsSlave    = 4;

    private String myNode;
    /**
     * Stays -1 when setup does not recognise the property name, so update changes nothing and
     * myCurBoolValue stays false.
     */
    private int myCommandIdx = -1;
    /**
     * Configured boolean to compare against; myCurBoolValue holds the last observed state and
     * starts false.
     */
    private boolean myBoolValue;
    private boolean myCurBoolValue ;

    public static void setupTriggerList (Vector <fTrigger> counterList)
    {
        counterList.addElement(new nClusterTrigger ("Cluster","Triggers on cluster events"));
        counterList.addElement(new nClusterTrigger ("Cluster.hasquorum","Triggers when the cluster achieves quorum"));        
        counterList.addElement(new nClusterTrigger ("Cluster.isMaster","Triggers when this node is the master"));        
        counterList.addElement(new nClusterTrigger ("Cluster.isSlave","Triggers when this node is a slave"));        
        counterList.addElement(new nClusterTrigger ("Cluster.nodeOnline","Triggers when the specified node is online to the realm"));
    }    

    public nClusterTrigger ()
    {
        //Empty Constructor
        myCurBoolValue = false;
    }

    public nClusterTrigger (String aName,String aDescription)
    {
        super(aName,aDescription);
    }

    @Override
        public boolean evaluate()
    {
        boolean result = false;
        
        // Until the cluster manager has started, the trigger reports false whatever the operand.
        if(nClusterManager.isStarted())
        {
            switch(myOperand)
            {
                // Operand codes 0 and 5 are the equal and not-equal forms, and any other code
                // gives false. Example: value true with == on isMaster is true only after update
                // has seen the node in the master state.
                case 0: /* == */
                    result = (myCurBoolValue == myBoolValue);
                    break;
                case 5: /* != */
                    result = (myCurBoolValue != myBoolValue);
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }   
    
    @Override
        public String getValue()
    {
        String res = "";
        //Currently not applicable
        return res;
    }

    /** 
	 * the trigger has to instantiate itself based on the data for the queue
	 * @param aDataQueue the trigger data
	 * @return the configured trigger
	 */
    @Override
    public fTrigger initialise (Queue <String> aDataQueue)
    {
        nClusterTrigger t = new nClusterTrigger();
        t.setup(aDataQueue);
        return t;
    }
    
    /**
     * Get the different parameters this queue needs
     */
    @Override
    public Hashtable<String,String> getParameterNames()
    {
        // Built fresh instead of extending the superclass table, so only these four keys are
        // offered.
        Hashtable <String,String> s = new Hashtable <String,String>();
        s.put("Name","This can be hasquorum or isMaster or nodeOnline");
        s.put("Operand","This can be ==, or !=");
        s.put("value","A long value to be used with the operand");
        s.put("validation","hasquorum, isMaster, nodeOnline, isSlave");
        return s;
    }

        /**
         * Five entries are polled in order: action name, node name, operand, value, property name;
         * the property name is dereferenced directly, so it must be present.
         */
        public void setup (Queue <String> aDataQueue )
    {
        aDataQueue.poll();

        this.myNode = aDataQueue.poll();
        super.setupOperand(aDataQueue.poll());

        String value = aDataQueue.poll();

        String id = aDataQueue.poll();

        if (id.equalsIgnoreCase("hasquorum"))
        {
            myCommandIdx = sHasquorum;
        }
        else if (id.equalsIgnoreCase("isMaster"))
        {
            myCommandIdx = sIsMaster;
        }
        else if (id.equalsIgnoreCase("isSlave"))
        {
            myCommandIdx = sIsSlave;
        }
        else if (id.equalsIgnoreCase("nodeOnline"))
        {
            myCommandIdx = sNodeOnline;
        }
        // Boolean.valueOf gives true only for the text true in any letter case; anything else,
        // null included, gives false.
        myBoolValue = Boolean.valueOf(value);

        // Subscription happens only if the cluster is already running when setup runs; otherwise
        // this instance receives no state notifications from here.
        if(nClusterManager.isStarted())
        {
            nClusterManager.getInstance().getStateManager().addObserver(this);
        }        
    }
    @Override
    public void close()
    {
        if(nClusterManager.isStarted())
        {
            nClusterManager.getInstance().getStateManager().deleteObserver(this);
        }
    }

    @Override
        public void update(Observable o, Object arg)
    {
        // The node lookup runs for every property but only matters for the master and slave
        // checks.
        nLatticeMember mbr = nClusterManager.getInstance().getStateManager().getNodeState(myNode);
        int state = -1;
        if (mbr != null)
        {
            state = mbr.getState();
        }
        boolean isState;
        switch(myCommandIdx)
        {
            case sHasquorum:
                if (myCurBoolValue != nClusterManager.getInstance().getStateManager().hasquorum())
                {
                    myCurBoolValue = nClusterManager.getInstance().getStateManager().hasquorum();
                    setChanged();
                    notifyObservers();
                }
                break;
            case sIsMaster:
                // An unknown node leaves the previous value in place instead of counting as not
                // master.
                if (mbr == null) return;
                isState = (state == nState.sMasterState);
                if (myCurBoolValue != isState)
                {
                    myCurBoolValue = isState;
                    setChanged();
                    notifyObservers();
                }
                break;
            case sIsSlave:
                if (mbr == null) return;
                isState = (state == nState.sSlaveState);
                if (myCurBoolValue != isState)
                {
                    myCurBoolValue = isState;
                    setChanged();
                    notifyObservers();
                }
                break;                
            case sNodeOnline:
                // Online status is rechecked only for notifications whose argument is a String;
                // others are ignored for this property.
                if (arg instanceof String)
                {
                    if (myCurBoolValue != nClusterManager.getInstance().isOnline(myNode))
                    {
                        myCurBoolValue = nClusterManager.getInstance().isOnline(myNode);
                        setChanged();
                        notifyObservers();
                    }
                }
                break;
        }
    }

}
