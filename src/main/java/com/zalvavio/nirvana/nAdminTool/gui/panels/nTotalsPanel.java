/*
 * Base for panels that are attached to a container node with register and detached with
 * deregister.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.nirvana.nAdminAPI.nContainer;

public abstract class nTotalsPanel extends GradientPanel
{
	public abstract void register(nContainer node);

	public abstract void deregister();
}
