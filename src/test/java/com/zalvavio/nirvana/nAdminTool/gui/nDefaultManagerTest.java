package com.zalvavio.nirvana.nAdminTool.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nClusterSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nEnterprisePanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmsSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/**
 * The right-hand side of the admin tool: the panel shown for the selected node, built once per
 * node and dropped when the node goes. With the enterprise's own nodes, which need no realm; the
 * panels' tabbed panes need a display (xvfb-run), so it skips itself when headless.
 */
public class nDefaultManagerTest
{
	private static Component shown(nDefaultManager aManager)
	{
		return aManager.getComponentCount() == 0 ? null : aManager.getComponent(0);
	}

	@Test
	public void eachNodeKeepsItsOwnPanelUntilDeleted()
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Built as the main frame builds them.
		nEnterprise enterprise = new nEnterprise();
		nRealms realms = new nRealms(enterprise);
		nClusters clusters = new nClusters(enterprise);
		enterprise.setZones(new nZones(enterprise));
		enterprise.setRealms(realms);
		enterprise.setClusters(clusters);
		nDefaultManager manager = new nDefaultManager(null);

		manager.setCurrentNode(enterprise);
		Component enterprisePanel = shown(manager);
		assertTrue(enterprisePanel instanceof nEnterprisePanel);
		assertSame(enterprise, manager.getCurrentNode());

		manager.setCurrentNode(realms);
		assertTrue(shown(manager) instanceof nRealmsSummaryPanel);
		assertEquals(1, manager.getComponentCount());
		manager.setCurrentNode(clusters);
		assertTrue(shown(manager) instanceof nClusterSummaryPanel);

		// Back to a node seen before: its panel is reused, not built again.
		manager.setCurrentNode(enterprise);
		assertSame(enterprisePanel, shown(manager));
		// Null changes nothing.
		manager.setCurrentNode(null);
		assertSame(enterprise, manager.getCurrentNode());

		// Deleting the shown node empties the view; its panel is built anew when it comes back.
		manager.deleteNode(enterprise);
		assertNull(manager.getCurrentNode());
		assertNull(shown(manager));
		manager.setCurrentNode(enterprise);
		assertTrue(shown(manager) instanceof nEnterprisePanel);
		assertTrue(shown(manager) != enterprisePanel);
	}
}
