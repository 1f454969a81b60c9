/*
 * Counts, in the shared scheduler's task list, the tasks each summary panel has scheduled, after
 * repeated register and deregister cycles and after registering twice in a row. A task belongs to
 * a panel when its class is an inner class of the panel's class and its enclosing instance is that
 * panel, read through the this$0 field. Sleeps give tasks time to be scheduled or to stop before
 * counting; the enterprise panel's myTotals is counted the same way after longer waits.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.Test;

/**
 * The enterprise, zone, realms and clusters summary panels run one repeating statistics task
 * while registered and none once deregistered, however often they are registered again.
 */
public class nSummaryPanelTaskTest
{
	/** The most tasks of the panel seen in the scheduler over a few samples. */
	private static int tasksOf(Object aPanel) throws Exception
	{
		// The largest of five samples 50 ms apart is returned, so a task missing from one listing
		// still counts.
		int most = 0;
		for (int sample = 0; sample < 5; sample++)
		{
			int count = 0;
			for (Enumeration e = fThreadScheduler.getInstance().listTasks(); e.hasMoreElements();)
			{
				Object task = e.nextElement();
				// Only tasks whose class is nested directly in the panel's exact class are
				// checked.
				if (task.getClass().getEnclosingClass() != aPanel.getClass()) continue;
				// this$0 is the synthetic field holding an inner class instance's enclosing
				// object; a task class without it makes getDeclaredField throw
				// NoSuchFieldException.
				Field outer = task.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				// Identity compare, so another panel of the same class never adds to this one's
				// count.
				if (outer.get(task) == aPanel) count++;
			}
			most = Math.max(most, count);
			Thread.sleep(50);
		}
		return most;
	}

	@Test
	public void registeredPanelRunsOneTaskAndDeregisteredNone() throws Exception
	{
		nEnterprise enterprise = new nEnterprise();
		enterprise.setRealms(new nRealms(enterprise));
		nClusters clusters = new nClusters(enterprise);
		enterprise.setClusters(clusters);
		nZones zones = new nZones(enterprise);
		enterprise.setZones(zones);
		nEnterpriseStatus enterprisePanel = new nEnterpriseStatus();
		nZoneSummaryInfo zonePanel = new nZoneSummaryInfo();
		nRealmsSummaryInfo realmsPanel = new nRealmsSummaryInfo();
		nClusterSummaryInfoPanel clustersPanel = new nClusterSummaryInfoPanel();

		// Three full cycles first, so a task left running by an earlier register would show later
		// as a count above one.
		for (int i = 0; i < 3; i++)
		{
			enterprisePanel.register(enterprise);
			zonePanel.register(zones);
			realmsPanel.register(enterprise.getRealmsContainer());
			enterprisePanel.deregister();
			zonePanel.deregister();
			realmsPanel.deregister();
		}
		enterprisePanel.register(enterprise);
		zonePanel.register(zones);
		realmsPanel.register(enterprise.getRealmsContainer());
		// Registering again without a deregister in between must not add a second task.
		realmsPanel.register(enterprise.getRealmsContainer());
		clustersPanel.register(clusters);
		clustersPanel.register(clusters);
		Thread.sleep(2500);
		assertEquals(1, tasksOf(enterprisePanel));
		assertEquals(1, tasksOf(zonePanel));
		assertEquals(1, tasksOf(realmsPanel));
		assertEquals(1, tasksOf(clustersPanel));
		Field totals = nEnterpriseStatus.class.getDeclaredField("myTotals");
		totals.setAccessible(true);
		Thread.sleep(4000); // the earlier registers' tasks reach their first run
		// myTotals lives inside the enterprise panel and runs tasks of its own, counted through
		// the same helper.
		assertEquals(1, tasksOf(totals.get(enterprisePanel)));

		enterprisePanel.deregister();
		zonePanel.deregister();
		realmsPanel.deregister();
		clustersPanel.deregister();
		Thread.sleep(2500);
		assertEquals(0, tasksOf(enterprisePanel));
		assertEquals(0, tasksOf(zonePanel));
		assertEquals(0, tasksOf(realmsPanel));
		assertEquals(0, tasksOf(clustersPanel));
		// The totals panel stops observing and rescanning too.
		assertEquals(0, enterprise.countObservers());
		// Neither container may keep an observer once the panels are deregistered.
		assertEquals(0, clusters.countObservers() + zones.countObservers());
		Thread.sleep(3000);
		assertEquals(0, tasksOf(totals.get(enterprisePanel)));
	}
}
