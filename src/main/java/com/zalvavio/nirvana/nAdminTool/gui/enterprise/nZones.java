package com.zalvavio.nirvana.nAdminTool.gui.enterprise;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneUpdate;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * The nZones class is a container that holds all the zone nodes in the
 * system
 */
public class nZones extends nContainer implements Observer
{
  /**
   * A nZone node has been added to the Zones container.
   */
  public static final String ZONE_ADD = "ZONE_ADD";
  /**
   * A nZone node has been deleted from the Zones container.
   */
  public static final String ZONE_DELETE = "ZONE_DELETE";

  /**
   * Creates a Zones container
   * 
   * @param aRoot
   *          The root node of the tree
   */
  public nZones(nEnterprise aRoot)
  {
    super("Zones", aRoot);
  }

  /**
   * Adds a nZoneNode to the Zones container
   * 
   * @param aNode
   *          The nZoneNode to add
   */
  public void addChild(nContainer aNode)
  {
    try
    {
      addNode(aNode);
      setHasChanged(true);
      // Unlike nRealms and nClusters, observers receive the ZONE_ADD marker rather than the node.
      notifyObservers(ZONE_ADD);
    } catch (Exception e)
    {
    }
  }

  /**
   * Deletes a nZoneNode from the Zones container
   * 
   * @param aName
   *          The nZoneNode to delete
   */
  public void delChild(String aName)
  {
    try
    {
      delNode(findNode(aName));
      setHasChanged(true);
      // Observers receive the ZONE_DELETE marker, not the removed node.
      notifyObservers(ZONE_DELETE);
    } catch (Exception e)
    {
    }
  }

  /**
   * Gets all the nZoneNodes in the Zone container
   * 
   * @return The set of nZoneNodes in the container
   */
  public Enumeration getZones()
  {
    try
    {
      return getNodes();
    } catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Gets a specific nZoneNode
   * 
   * @param aName
   *          The name of the nZoneNode
   * @return The nZoneNode
   */
  public nZoneNode getZone(String aName)
  {
    Enumeration<nZoneNode> e = getNodes();
    while (e.hasMoreElements())
    {
      nZoneNode aNode = e.nextElement();
      // Linear scan with case-sensitive equals. The first zone with that name is returned.
      if (aNode.getName().equals(aName))
      {
        return aNode;
      }
    }
    return null;
  }

  /**
   * tests to see if this node already exists in the container
   * 
   * @param aName
   *          the name used to represent the node
   * @return true if the node is associated with this container
   */
  private boolean containsZone(String aName)
  {
    return getZone(aName) != null;
  }

  /**
   * @return the number of clusters that have been deployed into Zones.
   */
  public int getNumberOfClusters()
  {
    int retValue = 0;
    Enumeration<nZoneNode> e = getNodes();
    while (e.hasMoreElements())
    {
      // Sums each zone node's own count, so the total is not de-duplicated across zones.
      retValue += e.nextElement().getNumberOfClusters();
    }
    return retValue;
  }

  @Override
  public void update(Observable o, Object arg)
  {
    if (o instanceof nRealmNode)
    {
      nRealmNode aChild = (nRealmNode) o;
      // A realm that belongs to a cluster is placed in zones as its cluster node. A standalone
      // realm stands for itself.
      nContainer temp = aChild;
      if (aChild.getCluster() != null)
      {
        temp = aChild.getCluster();
      }
      if (arg instanceof nZoneUpdate)
      {
        nZoneUpdate aUpdate = (nZoneUpdate) arg;
        nZone mZone = aUpdate.getZone();
        // operation 0 adds the node to the zone, 1 removes it
        switch (aUpdate.operation())
        {
          case nZoneUpdate.JOIN:
            addZoneNode(temp, mZone);
            break;
          case nZoneUpdate.LEAVE:
            removeZoneNode(temp, mZone);
            break;
        }
      }
    }
  }

  /**
   * Used as part of the update process from the interface
   * 
   * @param aChild
   *          the node to add
   * @param aZone
   *          the zone to add to
   */
  public void addZoneNode(nNode aChild, nZone aZone)
  {
    // The first member of an unknown zone creates the zone node with that member, and observers
    // get ZONE_ADD.
    if (!containsZone(aZone.getName()))
    {
      try
      {
        addChild(new nZoneNode(aZone, this, aChild));
      } catch (Exception e)
      {
      }
    } else
    {
      try
      {
        nZoneNode theZone = getZone(aZone.getName());
        if (!theZone.hasMember(aChild))
        {
          // hasMember keeps a node from being added twice to the same zone.
          theZone.add(aChild);
          // Only the changed flag is set here; no notification is sent for a member added to an
          // existing zone.
          setHasChanged(true);
        }

      } catch (Exception e)
      {
      }
    }
  }

  /**
   * Removes a node from the zones container
   * 
   * @param aChild
   *          the node to remove
   * @param aZone
   *          the zone to remove the node from
   */
  public void removeZoneNode(nNode aChild, nZone aZone)
  {
    try
    {
      nZoneNode theZone = getZone(aZone.getName());
      if (theZone != null)
      {
        theZone.delete(aChild);
        // The zone is removed once its last member leaves, mirroring its creation on the first
        // add.
        if (theZone.getSize() == 0)
        {
          delChild(theZone.getName());
        }
      }
    } catch (Exception e)
    {
    }
  }

  /**
   * @param mClusterNode
   *          the node to look for
   * @param mZone
   *          the zone to look in
   * @return true if the node is a member of the zone
   */
  public boolean containsZoneMember(nNode mClusterNode, nZone mZone)
  {
    try
    {
      nZoneNode theZone = getZone(mZone.getName());

      // An unknown zone has no members.
      if (theZone == null)
        return false;
      return theZone.hasMember(mClusterNode);
    } catch (Exception e)
    {
    }
    return false;
  }
}
