/*
 * Creates a cluster from the realms chosen in the cluster dialog. The work runs on a thread of its
 * own, so the dialogs and the creation calls do not block the thread that fired the action. Master
 * realms fill the arrays first and slaves follow, each with a member configuration flagged master
 * or not. If any master already has channels, the user is asked whether to migrate them; yes
 * creates the cluster with a progress callback dialog. The new node is added under the frame's
 * cluster tree node, and failures are both shown and logged.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nClusterCreationCallbackDialog;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class nClusterCreate implements ActionListener
{
  private final nEnterpriseMainFrame myFrame;

  public nClusterCreate(nEnterpriseMainFrame frame)
  {
    myFrame = frame;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // The constructor starts the thread, so the new object does not need to be kept.
    new ClusterCreation();
  }

  public class ClusterCreation extends Thread
  {
    public ClusterCreation()
    {
      setName("Cluster Creation");
      start();
    }

    @SuppressWarnings("unchecked")
    public void run()
    {
      try
      {
        Hashtable<String,Object> rc = nDialogHelper.getClusterDialog(myFrame.myEnterprise);
        if (rc==null)
        {
          return;
        }
        ArrayList<String> s = (ArrayList<String>)rc.get("SLAVES");
        ArrayList<String> m = (ArrayList<String>)rc.get("MASTERS");
        String name = (String)rc.get("NAME");
        // Masters take indexes 0 to m-1 and slaves follow; with 2 masters and 3 slaves, the slaves
        // sit at indexes 2, 3 and 4.
        nRealmNode[] nodes = new nRealmNode[s.size()+m.size()];
        nClusterMemberConfiguration[] config = new nClusterMemberConfiguration[s.size()+m.size()];

        // localStores counts the masters that have channels, while numStores keeps the channel
        // count of the last such master and is not a sum. For masters with 4, 0 and 6 channels,
        // these end as 2 and 6.
        int localStores=0;
        int numStores = 0;
        for (int x=0;x<m.size();x++)
        {
          String n = m.get(x);
          nodes[x] = myFrame.myRealms.get(n);
          int channels = nodes[x].getSession().getChannels().length;
          if (channels!=0)
          {
            localStores++;
            numStores=channels;
          }
          config[x] = new nClusterMemberConfiguration(nodes[x], true);
        }
        for (int x=0;x<s.size();x++)
        {
          String n = s.get(x);
          nodes[x+m.size()] = myFrame.myRealms.get(n);
          config[x+m.size()] = new nClusterMemberConfiguration(nodes[x+m.size()], false);
        }
        nClusterNode cn= null;
        if (localStores!=0)
        {
          if (JOptionPane.showConfirmDialog(myFrame, "Local stores detected in potential master nodes. Do you want to migrate them?","Cluster Creation", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
          {
            nClusterCreationCallbackDialog db = nDialogHelper.getClusterCallbackDialog();
            try
            {
              db.setStores(numStores);
              cn = nClusterNode.create(name, config, true,db);
            }
            finally
            {
              // The callback dialog is closed whether creation succeeds or throws.
              db.close();
            }
          }
          else
          {
            // Declining migration creates the cluster with the plain call.
            cn = nClusterNode.create(name, config);
          }
        }
        else
        {
          cn = nClusterNode.create(name, config);
        }
        myFrame.clusterNodes.addChild(cn);
      }
      catch (Exception Ex)
      {
        JOptionPane.showMessageDialog(myFrame, Ex.getMessage(), "Cluster Creation Error",
            JOptionPane.ERROR_MESSAGE);
        nConstants.logger.error(Ex);
      }
    }
  }
}
