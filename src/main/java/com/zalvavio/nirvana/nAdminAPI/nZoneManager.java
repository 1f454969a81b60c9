package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;

/**
 * This class allows the client to join and leave zones and triggers zone updates on the realm node.
 */
public final class nZoneManager implements nPkgCloseListener
{
    private final nRealmNode myRealmNode;
    private nZone myZone = null;   

	/**
	 * Constructs a default instance
	 * 
	 * @param node the realm node to use for the instance
	 */
	protected nZoneManager(nRealmNode node)
	{
        myRealmNode = node;
        // Registers for close notices first, so the manager hears of the realm closing even if
        // reading the zone fails.
        myRealmNode.addCloseListener(this);		
        
        try {
        	nAdminSession sess = myRealmNode.mySession;
            if (null != sess ) {                	
            	setZone(sess.getZone());            	
            }            
        } catch (nBaseClientException e) {
        	// A failed zone lookup is only logged at level 3, and the zone stays null.
        	if (fLogger.canLog(fLogger.sFailure)) {
        		fLogger.log.report(fLogger.sFailure, "Failed to retrieve Zone on initialisation");
        	}
		}		
	}    

	/**
	 * Notification the node has been closed
	 * 
	 * @param target the node that has been closed
	 */
    public void closed(nRealmNode target) {
        // Only a close of this manager's own realm node triggers close.
        if (myRealmNode.isMatch(target)) {
            close();
        }
    }

	/**
	 * Indicates the ZoneManager has been closed.
	 */
    public void close(){
    	
    }    

	/**
	 * Creates a transient zone object.
	 * 
	 * @param zoneName the name of the Zone
	 * @return A Zone object
	 */
	public static nZone createZone(String zoneName)
	{
		return new nZone(zoneName);
	}

	/**
	 * Get the Zone that this client is currently a member of.
	 * 
	 * @return the zone this client is a member of, or null
	 */
	public nZone getZone() throws nSessionNotConnectedException
	{
		return myZone;
	}   

	/**
	 * Notify the ZoneManager that the session has reconnected
	 * 
	 * @throws nBaseClientException if the zone cannot be retrieved from the session
	 */
	void reconnected() throws nBaseClientException {
	    nAdminSession sess = myRealmNode.mySession;
	    if (null != sess ) {                	
        	setZone(sess.getZone());            	
        }	    
	}
	   
	/**
	 * Join a particular zone
	 * 
	 * @param zone the zone to join
	 * @return always true
	 * @throws nAdminIllegalArgumentException if the zone is not valid
	 * @throws nBaseClientException if there is a communication issue with the server
	 */
	public boolean joinZone(nZone zone) throws nAdminIllegalArgumentException, nBaseClientException
	{
	    nAdminSession sess = myRealmNode.mySession;
        if ((null != sess )) {                	
            sess.joinZone(zone);            	
        }
		// Returns true even when there is no session and nothing was sent. myZone is not changed
		// here.
		return true;
	}

	/**
	 * Leave the given zone
	 * 
	 * @param zone the Zone to leave
	 * @return true if a session was available to leave the zone
	 * @throws nAdminIllegalArgumentException If the zone to leave is not valid.
	 * @throws nBaseClientException if there is a communication issue with the server
	 */
	public boolean leaveZone(nZone zone) throws nAdminIllegalArgumentException, nBaseClientException
	{
	    nAdminSession sess = myRealmNode.mySession;
        if ((null != sess )) {                	
            sess.leaveZone(zone);
            return true;                
        }
        return false;
	}

	/**
	 * Sets the current zone; a null zone removes the current one
	 * 
	 * @param z the zone to use
	 */
	void setZone(nZone z)
	{
	    // A null zone clears the current one through removeZone, which sends a leave update only
	    // if a zone was set.
	    if(null == z){
	        removeZone(myZone);
	        return;
	    }
		// A join update is sent on every non-null call, even for the zone already held.
		myZone = z;
		// update type 0 is a zone join
		myRealmNode.triggerUpdates(new nZoneUpdate(myZone, nZoneUpdate.JOIN),false);
	}
	   /**
     * Remove the current zone
     * 
     * @param z the zone to remove
     */
    void removeZone(nZone z)
    {
        // Nothing happens unless z equals the current zone.
        if (null != myZone && myZone.equals(z)) {
        	myZone = null;
            // update type 1 is a zone leave
            myRealmNode.triggerUpdates(new nZoneUpdate(z, nZoneUpdate.LEAVE),false);
        }
    }	
}
