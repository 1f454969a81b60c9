/*
 * Builds an fTreeTable over an nPluginTableModel with two entries and checks, through the table's
 * model adapter, how rows map to visible tree nodes. It covers which cells are editable and what
 * column metadata the adapter reports. It also checks that tree-model events reach listeners and,
 * on the event dispatch thread, the table.
 */
package com.zalvavio.foundation.configuration.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nPluginTableModel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

/**
 * The tree table as the plug-in and realm configuration screens build it: the table rows are the
 * nodes the tree shows, so they follow expanding and collapsing. Headless: no window is shown.
 */
public class fTreeTableTest
{
	/**
	 * One entry as a three-value row: name, value, description.
	 */
	private static Vector<String> row(String aName, String aValue, String aDescription)
	{
		Vector<String> v = new Vector<String>();
		v.add(aName);
		v.add(aValue);
		v.add(aDescription);
		return v;
	}

	private static nPluginTableModel model()
	{
		Vector<Object> data = new Vector<Object>();
		data.add(row("port", "9000", "listen port"));
		data.add(row("host", "localhost", "bind address"));
		// Two entries, port and host, under the model's root.
		return new nPluginTableModel(data);
	}

	@Test
	public void rowsFollowTheExpandedNodes()
	{
		nPluginTableModel model = model();
		fTreeTable table = new fTreeTable(model);
		// The table's model is the adapter that turns table rows into the nodes the tree currently
		// shows.
		fTreeTableModelAdapter adapter = (fTreeTableModelAdapter) table.getModel();

		// A tree opens with its root expanded.
		assertEquals(3, adapter.getRowCount());
		assertSame(model.getRoot(), adapter.nodeForRow(0));

		table.getTree().collapseRow(0);
		assertEquals(1, adapter.getRowCount());
		table.getTree().expandRow(0);
		assertEquals(3, adapter.getRowCount());
		assertEquals("host", adapter.getValueAt(2, 0));
		assertEquals("localhost", adapter.getValueAt(2, 1));
		assertEquals("bind address", adapter.getValueAt(2, 2));

		table.getTree().expandRow(1);
		// Expanding row 1 (port) adds its three children: 3 + 3 = 6.
		assertEquals(6, adapter.getRowCount());
		// The second entry moved down below the first one's three children.
		assertEquals("host", adapter.getValueAt(5, 0));

		// Collapsing the root hides everything under it, so row 4 now lies past the last row.
		table.getTree().collapseRow(0);
		assertEquals(1, adapter.getRowCount());
		// A row the tree does not show has no node and no values.
		assertEquals(null, adapter.nodeForRow(4));
		assertEquals(null, adapter.getValueAt(4, 1));
	}

	@Test
	public void onlyTheTreeColumnIsEditable()
	{
		fTreeTable table = new fTreeTable(model());
		fTreeTableModelAdapter adapter = (fTreeTableModelAdapter) table.getModel();
		table.getTree().expandRow(0);

		// Row 1 exists once the root is expanded. Only column 0, the tree column, is editable.
		assertTrue(adapter.isCellEditable(1, 0));
		assertFalse(adapter.isCellEditable(1, 1));
		// Row 9 does not exist, so even the tree column reports it as not editable.
		assertFalse(adapter.isCellEditable(9, 0));
		// The tree column reports the fTreeTableModel interface as its class, not a data type.
		assertEquals(fTreeTableModel.class, adapter.getColumnClass(0));
		assertEquals("Value", adapter.getColumnName(1));
	}

	@Test
	public void childIndexAndListenersFollowTheModel() throws Exception
	{
		nPluginTableModel model = model();
		Object root = model.getRoot();
		Object second = model.getChild(root, 1);
		assertEquals(1, model.getIndexOfChild(root, second));
		// A row that is not among the root's children, and null, both give -1.
		assertEquals(-1, model.getIndexOfChild(root, row("other", "", "")));
		assertEquals(-1, model.getIndexOfChild(root, null));

		final List<TreeModelEvent> events = new ArrayList<TreeModelEvent>();
		TreeModelListener listener = new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e)
			{
				events.add(e);
			}

			public void treeNodesInserted(TreeModelEvent e)
			{
			}

			public void treeNodesRemoved(TreeModelEvent e)
			{
			}

			public void treeStructureChanged(TreeModelEvent e)
			{
			}
		};
		// Registered before the table is built, so this list holds only what this listener hears.
		model.addTreeModelListener(listener);
		fTreeTable table = new fTreeTable(model);
		final List<TableModelEvent> tableEvents = new ArrayList<TableModelEvent>();
		table.getModel().addTableModelListener(e -> tableEvents.add(e));

		// Reports a change to child index 1, the second entry, under the root.
		model.fireTreeNodesChanged(model, new Object[] {root}, new int[] {1}, new Object[] {second});
		assertEquals(1, events.size());
		assertSame(second, events.get(0).getChildren()[0]);
		// The table hears of it once the tree has, on the event dispatch thread.
		EventQueue.invokeAndWait(() -> { });
		// One change to the tree gives exactly one table event.
		assertEquals(1, tableEvents.size());

		model.removeTreeModelListener(listener);
		// After removal the listener hears nothing more, so the count stays 1.
		model.fireTreeNodesChanged(model, new Object[] {root}, new int[] {1}, new Object[] {second});
		assertEquals(1, events.size());
	}
}
