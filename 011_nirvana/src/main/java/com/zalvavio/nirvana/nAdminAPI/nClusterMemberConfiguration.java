package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * This class contains the config attributes for configuring a new member of a cluster
 */
public class nClusterMemberConfiguration implements nPkgCloseListener
{
    private nRealmNode myNode;
    private boolean canBeMaster;
    /**
     * True only when this object built the node itself. close() then closes the node; otherwise
     * the caller keeps ownership of it.
     */
    private boolean created=false;
    /**
     * Constructs a config for a cluster member
     * @param attributes
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(nSessionAttributes attributes) throws nBaseAdminException{
        this(new nRealmNode(attributes));
        // Set after delegation, so a node made here is closed by close().
        created=true;
    }
    /**
     * Constructs a config for a cluster member
     * @param url
     * @throws nIllegalArgumentException
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(String url) 
    	throws nIllegalArgumentException, nBaseAdminException
    {
    	// Ends in the attributes constructor, so created becomes true.
    	this(new nSessionAttributes(url));
    }

    /**
     * Constructs a config for a cluster member
     * @param node
     */
    public nClusterMemberConfiguration(nRealmNode node) {
        // The node comes from the caller, so created stays false and canBeMaster defaults to true.
        this(node,true);
    }

    /**
     *  Constructs a config for a cluster member
     * @param attributes
     * @param canMaster
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(nSessionAttributes attributes, boolean canMaster) throws nBaseAdminException
    {
        this(new nRealmNode((nSessionAttributes)attributes),canMaster);
        created=true;
    }
    /**
     * Constructs a config for a cluster member
     * @param url
     * @param canMaster
     * @throws nIllegalArgumentException
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(String url, boolean canMaster) 
    	throws nIllegalArgumentException, nBaseAdminException
    {
    	this(new nSessionAttributes(url),canMaster);
    }
    /**
     * Constructs a config for a cluster member
     * @param attributes
     * @param canMaster
     * @param clientName
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(nSessionAttributes attributes, boolean canMaster,String
            clientName) throws nBaseAdminException
    {
        this(new nRealmNode((nSessionAttributes)attributes,clientName),canMaster);
        created=true;
    }
    
    /**
     * Constructs a config for a cluster member
     * @param url
     * @param canMaster
     * @param clientName
     * @throws nIllegalArgumentException
     * @throws nBaseAdminException
     */
    public nClusterMemberConfiguration(String url, boolean canMaster,String
            clientName) throws nIllegalArgumentException, nBaseAdminException
    {
    	this(new nSessionAttributes(url),canMaster,clientName);
    }
    
    /**
     * Constructs a config for a cluster member
     * @param node
     * @param canMaster
     */
    public nClusterMemberConfiguration(nRealmNode node, boolean canMaster) {
        myNode = node;
        // Registering lets closed() drop the reference if the node is closed elsewhere.
        myNode.addCloseListener(this);
        canBeMaster = canMaster;
    }

    protected nRealmNode getNode()
    {
        return myNode;
    }

    protected boolean canBeMaster()
    {
        return canBeMaster;
    }

    public void close()
    {
        // Closes the node only if this object created it. The listener is removed in either case.
        if ((myNode != null) && (created))
            myNode.close();
        if (myNode != null)
        {
            myNode.delCloseListener(this);
            myNode = null;
        }
    }

    @Override
    public void closed(nRealmNode node)
    {
        // Notifications for other nodes are ignored. After close() myNode is null, so this branch
        // does not run.
        if (node.equals(myNode))
        {
            myNode.delCloseListener(this);
            myNode = null;
        }
    }
}
