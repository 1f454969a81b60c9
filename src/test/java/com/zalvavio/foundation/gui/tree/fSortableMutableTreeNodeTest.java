package com.zalvavio.foundation.gui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Comparator;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The deferred sort reorders a node's children on the event thread, where the tree reads them.
 */
public class fSortableMutableTreeNodeTest
{
	private static volatile boolean sSortedOffEventThread;

	@Test
	public void deferredSortRunsOnTheEventThread() throws Exception
	{
		fSortableMutableTreeNode node = new fSortableMutableTreeNode("root")
		{
			@Override
			protected Comparator<Object> createTreeNodeComparator()
			{
				final Comparator<Object> byName = super.createTreeNodeComparator();
				return (a, b) -> {
					sSortedOffEventThread |= !SwingUtilities.isEventDispatchThread();
					return byName.compare(a, b);
				};
			}
		};
		node.add(new fSortableMutableTreeNode("b"));
		node.add(new fSortableMutableTreeNode("a"));

		// As the scheduler thread runs it.
		node.new Sort().execute();
		SwingUtilities.invokeAndWait(() -> { });

		assertFalse("children sorted off the event thread", sSortedOffEventThread);
		assertEquals("a", node.getChildAt(0).toString());
	}
}
