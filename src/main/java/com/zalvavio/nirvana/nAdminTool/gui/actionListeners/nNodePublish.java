/*
 * Opens the channel publish dialog for the node that the main frame reports as its popup target.
 * Any exception from the dialog is shown in a plain message box, and the frame's cursor is reset
 * to the default afterwards.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @exclude 
 * This class deals with the action of publishing to a
 * node in the nirvana namespace
 */
public class nNodePublish implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nNodePublish(nEnterpriseMainFrame myFrame) {
		this.myFrame = myFrame;
	}

	public void actionPerformed(ActionEvent e) {
		nNode aNirvanaNode = myFrame.getPopupNode();
		try {
			nDialogHelper.getChannelPublishDialog(aNirvanaNode);
			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(myFrame, "Error while editing: " + ex.getMessage());
		} finally {
			// This runs on success and on failure alike, so the frame always ends up with the
			// default cursor whether or not the dialog throws.
			myFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

}
