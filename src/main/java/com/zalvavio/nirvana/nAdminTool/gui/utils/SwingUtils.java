package com.zalvavio.nirvana.nAdminTool.gui.utils;

import javax.swing.SwingUtilities;

/**
 * Swing helpers shared by the admin tool's panels and actions.
 */
public final class SwingUtils
{
	private SwingUtils()
	{
	}

	/**
	 * Runs the task at once when called on the event dispatch thread, else queues it there and
	 * returns without waiting, so a caller holding a lock the dispatch thread needs cannot deadlock.
	 */
	public static void runOnEventDispatchThread(Runnable aTask)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			aTask.run();
		}
		else
		{
			SwingUtilities.invokeLater(aTask);
		}
	}
}
