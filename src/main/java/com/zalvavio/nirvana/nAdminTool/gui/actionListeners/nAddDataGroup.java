/*
 * Opens the add-data-group dialog for the container selected in the namespace tree, but only when
 * that container has a realm node. Any exception is shown in an error dialog owned by the frame.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nAddDataGroup implements ActionListener
{
  private final nEnterpriseMainFrame myFrame;

  public nAddDataGroup(nEnterpriseMainFrame frame)
  {
    myFrame = frame;
  }

  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      nContainer nodeType = (nContainer)((nTreeNode)myFrame.getNameSpace().getLastSelectedPathComponent()).getUserObject();
      // A container with no realm node ends the action without any message.
      if (nodeType.getRealmNode()==null) return;
      nDialogHelper.getAddDataGroupDialog(nodeType);
    }
    catch (Exception Ex)
    {
      JOptionPane.showMessageDialog(myFrame, Ex.getMessage(), "Add Data Group Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

}
