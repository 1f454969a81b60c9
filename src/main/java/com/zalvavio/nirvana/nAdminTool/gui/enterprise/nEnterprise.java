package com.zalvavio.nirvana.nAdminTool.gui.enterprise;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;

import java.util.Enumeration;
import java.util.Observer;

/**
 * The nEnterprise class defines the node that represents the administrated
 * 
 * <code>Enterprise</code> within the tree view.
 * 
 * <code>Enterprise</code> nodes contain:
 * <ul>
 * <li>All available <code>Realms</code></li>
 * <li>All available <code>Clusters</code></li>
 * <li>All available <code>Zones</code></li>
 * </ul>
 * 
 */
public class nEnterprise extends nContainer
{
  /**
   * These fields are null until the matching setter runs. getRealms, getClusters, getZones,
   * getClusterCount and setObserver dereference them, so all three setters must be called first.
   */
  private nRealms myRealms = null;
  private nClusters myClusters = null;
  private nZones myZones = null;

  /**
   * Create an enterprise object
   */
  public nEnterprise()
  {
    super("Universal Messaging Enterprise", null);
  }

  /**
   * Sets the Realms to be a part of the Enterprise object
   * 
   * @param aContainer the Realms
   */
  public void setRealms(nRealms aContainer)
  {
    myRealms = aContainer;
    try
    {
      // The field is assigned before addNode. If addNode throws, the container is still held and
      // used by the getters, but it is not a child node.
      addNode(myRealms);
    } catch (Exception e)
    {
    }
  }

  /**
   * Sets the Clusters to be a part of the Enterprise object
   * 
   * @param aContainer the Clusters
   */
  public void setClusters(nClusters aContainer)
  {
    myClusters = aContainer;
    try
    {
      addNode(myClusters);
    } catch (Exception e)
    {
    }
  }

  /**
   * Sets the Zones to be a part of the Enterprise object
   * 
   * @param aContainer the Zones
   */
  public void setZones(nZones aContainer)
  {
    myZones = aContainer;
    try
    {
      addNode(myZones);
    } catch (Exception e)
    {
    }
  }

  /**
   * Deletes a Cluster from the Enterprise object
   * 
   * @param aNode the Cluster node
   */
  public void delCluster(nClusterNode aNode)
  {
    try
    {
      // Removal is by name, so whichever cluster in the container has that name is removed, not
      // necessarily aNode itself.
      myClusters.delChild(aNode.getName());
    } catch (Exception e)
    {
    }
  }

  /**
   * Deletes a Zone from the Enterprise object
   * 
   * @param aNode the Zone node
   */
  public void delZone(nZoneNode aNode)
  {
    try
    {
      myZones.delChild(aNode.getName());
    } catch (Exception e)
    {
    }
  }

  /**
   * Gets a particular realm
   * 
   * @param aName The name of the realm
   * 
   */
  public nRealmNode getRealm(String aName)
  {
    nRealmNode aNode = null;
    try
    {
      // Returns null when no realm has that name or the lookup throws.
      aNode = (nRealmNode) myRealms.findNode(aName);
    } catch (Exception e)
    {
    }
    return aNode;
  }

  /**
   * Gets all the realms
   */
  public Enumeration getRealms()
  {
    return myRealms.getNodes();
  }

  /**
   * Gets the set of realms that belong to the enterprise that is currently being
   * managed
   * 
   * @return The Realms container object
   */
  public nRealms getRealmsContainer()
  {
    return myRealms;
  }

  /**
   * Sets the observer for all the containers and the enterprise node
   * 
   * @param aObserver The Observer
   */
  public void setObserver(Observer aObserver)
  {
    // Each container notifies only its own observers, so the observer is attached to the
    // enterprise and to each of the three containers.
    this.addObserver(aObserver);
    myRealms.addObserver(aObserver);
    myClusters.addObserver(aObserver);
    myZones.addObserver(aObserver);
  }

  /**
   * Gets all the cluster nodes in the enterprise
   * 
   * @return An enumeration of the nodes
   */
  public Enumeration getClusters()
  {
    return myClusters.getNodes();
  }

  /**
   * Gets the number of clusters
   * 
   * @return the number of clusters in the enterprise
   */
  public int getClusterCount()
  {
    // Counts the nodes in the Clusters container, which nClusters keeps free of empty clusters.
    return myClusters.getSize();
  }

  /**
   * Gets all the zones
   */
  public Enumeration getZones()
  {
    return myZones.getNodes();
  }

}
