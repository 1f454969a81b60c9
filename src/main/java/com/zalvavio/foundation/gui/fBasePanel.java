package com.zalvavio.foundation.gui;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * This is the base class for all panels
 */
public class fBasePanel extends JPanel {

	public fBasePanel() {
		this(true);
	}

	/**
	 * Sets a double buffered panel
	 *
	 * @param buffered
	 */
	public fBasePanel(boolean buffered) {
		super(buffered);
	}

	/**
	 * Gets the icon for this panel
	 *
	 * @return The panel icon
	 */
	public ImageIcon getTabIcon()
	{
		// Default icon used by subclasses that don't override this.
		return fIconLoader.loadImageIcon("About.gif");
	}

	/**
	 * De-register event listeners
	 */
	public void deregister()
	{

	}

	/**
	 * Gets the node this panel is linked too
	 * @return the linked node, null by default
	 */
	public fNode getNode()
	{
		return null;
	}

	/**
	 * Gets the name of this panel
	 */
	public String getName()
	{
		// This replaces Component.getName, so setName has no effect here. Subclasses are expected
		// to override it.
		return "must set";
	}
}
