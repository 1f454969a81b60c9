/*
 * Holds a zone's member nodes under the zone's name and records whether those members are cluster
 * nodes or realm nodes. The constructors only call addNode for each given node. add and delete
 * change membership, mark the container changed and then notify observers with ZONE_ADD_NODE or
 * ZONE_DELETE_NODE.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;

import java.util.ArrayList;

public final class nZoneNode extends nContainer{
	public static final String ZONE_ADD_NODE = "ZONE_ADD_NODE";
	public static final String ZONE_DELETE_NODE = "ZONE_DELETE_NODE";
	private final nZone zone;
    private final boolean clusterNode;

    public nZoneNode(nZone zone, nNode myName, ArrayList<nRealmNode> availableNodes) throws nBaseAdminException
    {
    	super(zone.getName(), myName);
    	this.zone = zone;
        clusterNode = false;
        for ( nNode node : availableNodes )
        {
            addNode(node);   
        }
    } 
    
    public nZoneNode(ArrayList<nClusterNode> availableNodes, nZone zone, nNode myName) throws nBaseAdminException
    {
    	super(zone.getName(), myName);
    	this.zone = zone;
        clusterNode = true;
        for ( nNode node : availableNodes )
        {
        	addNode(node);   
        }
    } 
    
    public nZoneNode(nZone zone, nNode myName, nNode otherNode) throws nBaseAdminException
    {
    	super(zone.getName(), myName);
    	this.zone = zone;
        // The flag follows the single node's runtime type, so a realm node gives false.
        clusterNode = otherNode instanceof nClusterNode; 
        addNode(otherNode); 
    } 
    
    
    public void add( nNode node )  throws nBaseAdminException, nBaseClientException
    { 
    	addNode(node);
        // The container is marked changed before observers are notified of the addition.
        setHasChanged(true);
        this.notifyObservers(ZONE_ADD_NODE);
    }

    public void delete( nNode node )  throws nBaseAdminException, nBaseClientException
    {
    	delNode(node);
        setHasChanged(true);
        this.notifyObservers(ZONE_DELETE_NODE);
    }
    
    public boolean hasMember( Object m )
    {
        // Looks up the inherited myNodes map, so a null entry means the object is not a member.
        return (myNodes.get(m) !=null );
    }

    public nZone getZone(){ return zone;}
    
    public boolean isClusterNode(){ return clusterNode; }
    
    /**
     * Tells how many clusters this zone node has
     * 
     * @return number of cluster in the node (0 if no clusters)
     */
	public int getNumberOfClusters(){
		int clusters = 0;
		// A realm-node zone always reports 0, while a cluster zone with three members reports 3.
		if ( clusterNode ){
			clusters = getSize();
		}
		
		return clusters;
	}
}
