/*
 * Opens the add-realm dialog for the container selected in the namespace tree. Any exception is
 * reported in an error dialog owned by the frame, including a missing selection or a selection
 * that is not a tree node holding a container.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nAddRealm implements ActionListener
{
  private final nEnterpriseMainFrame myFrame;

  public nAddRealm(nEnterpriseMainFrame frame)
  {
    myFrame = frame;
  }

  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      nContainer nodeType = (nContainer)((nTreeNode)myFrame.getNameSpace().getLastSelectedPathComponent()).getUserObject();
      nDialogHelper.getAddRealmDialog(nodeType);
    }
    catch (Exception Ex)
    {
      JOptionPane.showMessageDialog(myFrame, Ex.getMessage(), "Add Realm Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

}
