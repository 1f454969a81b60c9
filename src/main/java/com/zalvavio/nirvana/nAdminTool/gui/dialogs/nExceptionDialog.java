package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The Class nExceptionDialog.
 */
class nExceptionDialog extends JDialog {
	
	/**
	 * Instantiates a new n exception dialog.
	 *
	 * @param parent the parent
	 * @param e the e
	 * @param display the display
	 */
	public nExceptionDialog(Component parent, Exception e, String display) {
			// Shows a plain message box from the constructor, using display as the title. This
			// JDialog itself is never made visible.
			JOptionPane.showMessageDialog(parent, e.getMessage(), display, JOptionPane.PLAIN_MESSAGE);
	}
}
