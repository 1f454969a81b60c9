package com.zalvavio.nirvana.nAdminTool.gui.enterprise;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDuplicateNodeException;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

/**
 * The nRealms class is a container class for all the Realms that belong to an
 * enterprise
 */
public class nRealms extends nContainer
{
  /**
   * Credentials are keyed by node object. ConcurrentHashMap rejects null keys and values, so
   * entries are only put when both credentials are given.
   */
  Map<nContainer, String> userNames = new ConcurrentHashMap<nContainer, String>();
  Map<nContainer, String> passwords = new ConcurrentHashMap<nContainer, String>();

  /**
   * Create the nRealms class
   * 
   * @param aParent The parent object for the realms container
   */
  public nRealms(nEnterprise aParent)
  {
    super("Realms", aParent);
  }

  /**
   * Adds a realm to the enterprise in the Realm container
   * 
   * @param aNode The realm to add
   * 
   */
  public void addChild(nContainer aNode)
  {
    addChild(aNode, null, null);
  }

  /**
   * Adds a realm to the enterprise in the Realm container, remembering the
   * credentials used to access it
   * 
   * @param aNode The realm to add
   * @param userName The username to access the realm
   * @param password The password of the user
   * 
   */
  public void addChild(nContainer aNode, String userName, String password)
  {
    try
    {
      addRealmNode(aNode);

      // When either credential is null, nothing is stored, and any credentials already held for
      // this node stay as they were.
      if (userName != null && password != null)
      {
        userNames.put(aNode, userName);
        passwords.put(aNode, password);
      }
      setHasChanged(true);
      notifyObservers(aNode);
    } catch (nDuplicateNodeException e)
    {
      JOptionPane.showMessageDialog(null, e.getMessage(), " Duplicate Node Error ", JOptionPane.WARNING_MESSAGE);
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Deletes a realm from the Realm container
   * 
   * @param aName The name of the realmNode to delete
   * 
   */
  public void delChild(String aName)
  {
    try
    {
      nNode node = findNode(aName);
      delNode(node);
      setHasChanged(true);
      notifyObservers(node);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This method will return a specific realm from the Realm container
   * 
   * @param aName The name of the realm
   * @return The realm node, or null if it could not be found
   */
  public nRealmNode getRealm(String aName)
  {
    nRealmNode temp = null;
    try
    {
      temp = (nRealmNode) findNode(aName);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return temp;
  }

  /**
   * This method is used to get the number of clusters managed by this
   * enterprise.
   * 
   * @return The amount of clusters this enterprise manages
   */
  public int getNumOfClusters()
  {
    // Counts distinct cluster names. For example, realms A and B in cluster C1, realm D in C2 and
    // realm E in no cluster give 2.
    ArrayList<String> l = new ArrayList<String>();

    try
    {
      Enumeration<nRealmNode> e = getNodes();
      while (e.hasMoreElements())
      {
        nRealmNode node = e.nextElement();

        nClusterNode cluster = node.getCluster();
        if (cluster != null)
        {
          if (!l.contains(cluster.getName()))
          {
            l.add(cluster.getName());
          }
        }
      }
    } catch (Exception e1)
    {
      e1.printStackTrace();
    }

    return l.size();
  }

  /**
   * This method will return all the realms in the Realm container
   * 
   * @return A list of all the realm nodes that belong to the enterprise
   */
  public ArrayList<nNode> getRealmsList()
  {
    // Builds a new list on each call, so changing it does not change the container. The elements
    // are the same node objects.
    ArrayList<nNode> realms = new ArrayList<nNode>(myNodes.size());
    for (int i = 0; i < myNodes.size(); i++)
    {
      realms.add((nNode) myNodes.elementAt(i));
    }
    return realms;

  }

  /**
   * This method will return all the realms in the Realm container
   * 
   * @return A list of all the realm nodes that belong to the enterprise
   */
  public Enumeration getRealms()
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

  /**
   * @param mRealmNode the realm node to look for
   * @return true if the realm node is held in this container
   */
  public boolean containsRealm(nRealmNode mRealmNode)
  {
    // Looks up by the node object rather than by name.
    nNode containsRealmNode = (nNode) myNodes.find(mRealmNode);
    return (containsRealmNode != null);
  }

  /**
   * Returns null when the node was added without both credentials.
   */
  public String getPassword(nContainer aNode)
  {
    return passwords.get(aNode);
  }
  
  public String getUsername(nContainer aNode)
  {
    return userNames.get(aNode);
  }
}
