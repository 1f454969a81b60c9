/*
 * Forwards the Cancel button's action events to Cancel_actionPerformed on the dialog it was built
 * with, which sets that dialog's cancel flag.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import java.awt.event.ActionEvent;

class nCommandCompleteDialog_Cancel_actionAdapter
		implements java.awt.event.ActionListener
{
	private final nCommandCompleteDialog adaptee;
	nCommandCompleteDialog_Cancel_actionAdapter(nCommandCompleteDialog adaptee)
	{
		this.adaptee = adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.adaptee.Cancel_actionPerformed(e);
	}
}
