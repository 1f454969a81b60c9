/*
 * Adds a schedule to the scheduler manager of the realm selected in the namespace tree, using the
 * values the schedule dialog returns. Any exception is reported in an error dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class nAddScheduler implements ActionListener
{
  private final nEnterpriseMainFrame myFrame;

  public nAddScheduler(nEnterpriseMainFrame frame)
  {
    myFrame = frame;
  }

  @SuppressWarnings("unchecked")
  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      nTreeNode branchNode = (nTreeNode)myFrame.getNameSpace().getLastSelectedPathComponent();
      // The selection must hold an nRealmNode; any other object fails the cast and ends in the
      // error dialog.
      nRealmNode realm = (nRealmNode)branchNode.getUserObject();
      nSchedulerManager en = realm.getSchedulerManager();
      Hashtable<String,Object> data = nDialogHelper.getScheduleDialog(en);
      // A null result from the dialog adds nothing.
      if (data!=null)
      {
        // The dialog's table supplies the schedule and subject strings and the cluster flag under
        // these keys.
        en.add((String)data.get("SCHEDULE"),(String)data.get("SUBJECT"),(Boolean)data.get("CLUSTER"));
      }
    }
    catch (Exception Ex)
    {
      JOptionPane.showMessageDialog(myFrame, Ex.getMessage(), "Add Schedule Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

}
