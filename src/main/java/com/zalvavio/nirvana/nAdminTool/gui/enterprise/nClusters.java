package com.zalvavio.nirvana.nAdminTool.gui.enterprise;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * The nClusters class is a container class for all the Clusters that belong to
 * an enterprise
 */
public class nClusters extends nContainer implements Observer
{

  /**
   * Create the nClusters class
   * 
   * @param aParent The parent object for the clusters container
   */
  public nClusters(nEnterprise aParent)
  {
    super("Clusters", aParent);
  }

  /**
   * Adds a Cluster to the enterprise in the Cluster container
   * 
   * @param aNode The Cluster to add
   * 
   */
  public void addChild(nContainer aNode)
  {
    try
    {
      // The cluster is observed before it is added, so later changes to it reach update(). There,
      // its realms are added to the Realms container, and the cluster is removed once it is empty.
      aNode.addObserver(this);
      addNode(aNode);
      setHasChanged(true);
      // Observers receive the cluster node itself as the argument, so they can tell which cluster
      // was added.
      notifyObservers(aNode);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Deletes a Cluster from the Cluster container
   * 
   * @param aName The name of the ClusterNode to delete
   * 
   */
  public void delChild(String aName)
  {
    try
    {
      nNode node = findNode(aName);
      // Observation stops before removal, so a removed cluster no longer drives update().
      node.deleteObserver(this);
      delNode(node);
      setHasChanged(true);
      notifyObservers(node);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This method will return a specific Cluster from the Cluster container
   * 
   * @param aName The name of the ClusterNode to get
   * 
   * @return The ClusterNode, or null if it could not be found
   */
  public nClusterNode getCluster(String aName)
  {
    nClusterNode temp = null;
    try
    {
      temp = (nClusterNode) findNode(aName);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return temp;
  }

  /**
   * This method will return all the Clusters in the Cluster container
   * 
   * @return A list of all the Clusters that belong to the enterprise
   */
  public Enumeration getClusters()
  {
    try
    {
      return getNodes();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /*
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable o, Object arg)
  {

    if (o instanceof nClusterNode)
    {
      try
      {
        nClusterNode mClusterNode = (nClusterNode) o;
        /*
         * An empty Cluster node is removed; otherwise ensure that a Realm node
         * belonging to the Cluster has been added to the Realm container
         */
        if (mClusterNode.getSize() == 0)
        {
          // An empty cluster is removed by name. delChild also detaches this container as its
          // observer.
          delChild(mClusterNode.getName());
        } else if (arg instanceof nRealmNode)
        {
          if (mClusterNode.hasMember((nRealmNode) arg))
          {
            nRealmNode aChild = (nRealmNode) arg;
            // The cast holds because the constructor only accepts an nEnterprise as parent.
            nRealms mClusterNodes = ((nEnterprise) getParent()).getRealmsContainer();
            Enumeration e = mClusterNodes.getNodes();
            // flag stays true only if no realm in the Realms container has the same name. The
            // match is by name, so a different node object with an equal name counts as already
            // present.
            boolean flag = true;
            while (e.hasMoreElements())
            {
              nRealmNode mRealmNode = (nRealmNode) e.nextElement();
              if (mRealmNode.getName().equals(aChild.getName()))
                flag = false;
            }
            if (flag)
            {
              mClusterNodes.addChild(aChild);
            }
          }
        }
      } catch (Exception e)
      {
        // Runtime exceptions print a stack trace, while checked exceptions are only logged at info
        // level with the update argument.
        if (e instanceof RuntimeException)
        {
          e.printStackTrace();
        } else
        {
          nConstants.logger.info("Failed to handle update for ClusterNode observable=" + arg + " - " + e);
        }
      }
    }
  }
}
