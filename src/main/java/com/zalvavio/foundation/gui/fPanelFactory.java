/*
 * Creates the display panel for a given tree node.
 */
package com.zalvavio.foundation.gui;

public interface fPanelFactory
{
	public fBasePanel createPanel(fNode aNode);
}
