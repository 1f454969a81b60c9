/*
 * Opens the channel-creation dialog for the realm behind the selected tree node. The enterprise,
 * realm-list and cluster-list nodes are ignored. For a cluster node, the first non-null member
 * realm is used, and every cluster status must hold an online entry under its own name; otherwise
 * an error dialog explains why and nothing opens. For other containers the dialog receives null.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

public class nClusterCreateChannel implements ActionListener
{
  private final nEnterpriseMainFrame myFrame;

  public nClusterCreateChannel(nEnterpriseMainFrame frame)
  {
    myFrame = frame;
  }

  @SuppressWarnings("unchecked")
  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      nContainer nodeType = (nContainer)((nTreeNode)myFrame.getNameSpace().getLastSelectedPathComponent()).getUserObject();
      if ((nodeType instanceof nEnterprise)||
          (nodeType instanceof nRealms)||(nodeType instanceof nClusters))
      {
        return;
      }
      nRealmNode realm = null;
      if (nodeType instanceof nClusterNode)
      {
        nClusterNode cnode = (nClusterNode)nodeType;
        Vector<nClusterStatus> cs = cnode.getClusterConnectionStatus();
        // The loop stops at the first non-null member; if there are no members or all are null,
        // realm stays null.
        Enumeration<nRealmNode> e = cnode.getNodes();
        while (e.hasMoreElements())
        {
          realm = e.nextElement();
          if (realm!=null) break;
        }       
        for (int i=0;i<cs.size();i++)
        {
          nClusterStatus cstatus = cs.elementAt(i);
          // Each status is looked up under its own name; a missing entry is reported as a cluster
          // that has not formed yet.
          nClusterStatusEntry status = cstatus.getStatus(cstatus.getName());
          if (status==null)
          {
            JOptionPane.showMessageDialog(myFrame, "Cannot create channel on cluster "+cnode.getName()+" until cluster is formed", "Cluster Channel Creation Error",
                JOptionPane.ERROR_MESSAGE);
            return;
          }
          if (!status.isOnline())
          {
            JOptionPane.showMessageDialog(myFrame, "Cannot create channel on cluster "+cnode.getName()+" "+status.getName()+" is offline", "Cluster Channel Creation Error",
                JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      }
      nDialogHelper.getChannelCreationDialog(realm);
    }
    catch (Exception Ex)
    {
      String msg = Ex.getMessage();
      // Some exceptions carry no message, so toString gives the dialog something to show.
      if (msg==null)
      {
        msg = Ex.toString();
      }
      JOptionPane.showMessageDialog(myFrame, msg, "Cluster Channel Creation Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

}
