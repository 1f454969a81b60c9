/*
 * Declares one callback that implementers use to set up a panel for a given integer row.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

public interface nRealmInterfacesPanelInterface {
	public void setPanelForInterface(int row);
}
