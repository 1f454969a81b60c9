package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * This helper class is used to pass information to cluster members when creating or configuring clients
 */
public class nClusterMemberConfiguration implements nPkgCloseListener
{
    private nRealmNode myNode;
    private boolean canBeMaster;
    /**
     * True only when this object built the nRealmNode itself from session attributes or a realm
     * name; close() then also closes that node, but never a node passed in by the caller.
     */
    private boolean created=false;

    /**
     * Constructor creating a nClusterMemberConfiguration with nSession information.
     * @param g The nSessionAttributes to create the nClusterMemberConfiguration with
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(nSessionAttributes g) throws nBaseAdminException
    {
        this(new nRealmNode(g));
        created=true;
    }

    /**
     * Constructor creating a nClusterMemberConfiguration with a realm name
     * @param rname The realm name to create the nClusterMemberConfigurtion with
     * @throws nIllegalArgumentException If the realm name is invalid
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(String rname) throws nIllegalArgumentException, nBaseAdminException
    {
        // The realm name is turned into session attributes, so this path also owns the node and
        // closes it in close().
        this(new nSessionAttributes(rname));
    }
    
    public nClusterMemberConfiguration(nRealmNode node)
    {
        this(node,true);
    }

    /**
     * Constructor to create a nClusterMemberConfiguration with a node and the ability to specify wether the member can be elected master
     * @param g The nSessionAttributes to create the nClusterMemberConfiguration with
     * @param canBeMaster If the node should be allowed to be elected as the master node if a lattice election takes place
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(nSessionAttributes g, boolean canBeMaster) throws nBaseAdminException
    {
        this(new nRealmNode(g),canBeMaster);
        created=true;
    }

    /**
     * Constructor to create a nClusterMemberConfiguration with a realm name and the ability to specify wether the member can be elected master
     * @param rname The realm name to create the nClusterMemberConfigurtion with
     * @param canBeMaster If the node should be allowed to be elected as the master node if a lattice election takes place
     * @throws nIllegalArgumentException If the realm name is invalid
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(String rname, boolean canBeMaster) throws nIllegalArgumentException, nBaseAdminException
    {
        this(new nSessionAttributes(rname),canBeMaster);
    }

    /**
     * Constructor to create a nClusterMemberConfiguration with a realm name and the ability to specify wether the member can be elected master and whether they are part of a specific site, this is used with multi site topologies
     * @param g The nSessionAttributes to create the nClusterMemberConfiguration with
     * @param canBeMaster If the node should be allowed to be elected as the master node if a lattice election takes place
     * @param site The name of the site which the realm node is part of
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(nSessionAttributes g, boolean canBeMaster,String site) throws nBaseAdminException
    {
        this(new nRealmNode(g,site),canBeMaster);
        created=true;
    }

    /**
     * Constructor to create a nClusterMemberConfiguration with a realm name and the ability to specify wether the member can be elected master and whether they are part of a specific site, this is used with multi site topologies
     * @param rname The realm name to create the nClusterMemberConfigurtion with
     * @param canBeMaster If the node should be allowed to be elected as the master node if a lattice election takes place
     * @param site The name of the site which the realm node is part of
     * @throws nIllegalArgumentException If the realm name is invalid
     * @throws nBaseAdminException 
     */
    public nClusterMemberConfiguration(String rname, boolean canBeMaster,String site) throws nIllegalArgumentException, nBaseAdminException
    {
        this(new nSessionAttributes(rname),canBeMaster,site);
    }

    public nClusterMemberConfiguration(nRealmNode node, boolean canBeMaster)
    {
    	this.myNode = node;
    	// Every constructor ends here, so the node is always registered and closed() can drop it
    	// if it closes elsewhere. node must not be null.
    	this.myNode.addCloseListener(this);
    	this.canBeMaster = canBeMaster;
    }

    protected nRealmNode getNode()
    {
        return this.myNode;
    }
    
    protected boolean canBeMaster()
    {
        return this.canBeMaster;
    }

    protected void close()
    {
    	// myNode is cleared before the owned node is closed, so any later closed() call sees null
    	// rather than this node.
    	nRealmNode node = myNode;
    	myNode = null;
    	if(node!=null)node.delCloseListener(this);
    	if(node!=null && created)node.close();
    }

	/**
	 * Acts only on the node this configuration holds: it stops listening to it and drops it, after
	 * which getNode() returns null.
	 */
	public void closed(nRealmNode n) {
		if(n.equals(myNode)) {
			myNode.delCloseListener(this);
			myNode = null;
		}
	}
	
}
