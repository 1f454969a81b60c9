package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Use this class if your popup dialog
 * will be having a dependency on the node being right clicked iso
 * a particular node
 *
 */
public abstract class nBasePopupMenu extends JPopupMenu
{
    /**
	 * 
	 * @param e the mouse event
	 * @param node the node the popup is associated with
	 */
    public abstract void setContext(MouseEvent e, nNode node);
}
