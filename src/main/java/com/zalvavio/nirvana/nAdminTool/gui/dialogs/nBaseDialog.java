package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the admin tool's modal entry dialogs. nDialogHelper shows one, and once setVisible(true)
 * returns asks wasCancelled() and, if not, reads the entries through getResults.
 */
public abstract class nBaseDialog extends JDialog implements nDialogCommonActions
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param aParent the frame owning the dialog
	 * @param aName the name of the node the dialog works on, used as the first title
	 */
	public nBaseDialog(Frame aParent, String aName)
	{
		super(aParent, aName, true);
	}
}
