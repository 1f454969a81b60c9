/*
 * Drives the audit panel's save-to-file action from a second thread while the test answers its
 * modal dialogs, then checks through reflection the table the panel holds. answer is public and
 * static so other GUI tests answer dialogs the same way.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import static org.junit.Assert.assertEquals;

import com.zalvavio.nirvana.nAdminAPI.nAuditEvent;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audit panel's table shows the audit rows the panel holds.
 */
public class nAuditPanelTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/** Waits for a shown dialog holding a T and acts on it on the event thread. */
	public static <T extends Component> void answer(Class<T> aType, Consumer<T> anAction) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, so a dialog has about ten seconds to appear before
		// the test fails.
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
			{
				// Matches on the content pane's first child, so only a showing dialog whose first
				// child is a T is answered.
				if (w.isShowing() && w instanceof JDialog && aType.isInstance(((JDialog) w).getContentPane().getComponent(0)))
				{
					// invokeAndWait blocks until the action has run on the event thread, so the
					// next answer call only searches after this dialog was handled.
					SwingUtilities.invokeAndWait(() -> anAction.accept(aType.cast(((JDialog) w).getContentPane().getComponent(0))));
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + aType.getSimpleName() + " shown");
	}

	@Test
	public void streamingWithReplayOfTheWholeFileEmptiesTheTable() throws Exception
	{
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		nAuditPanel panel = new nAuditPanel();
		panel.register(new nRealmNode(null, null, null, null));
		panel.audit(new nAuditEvent() {});
		Field audits = nAuditPanel.class.getDeclaredField("audits");
		audits.setAccessible(true);
		JTable table = (JTable) audits.get(panel);
		assertEquals(1, table.getRowCount());

		// The save action shows modal dialogs, so it runs on its own thread while this thread
		// answers them.
		Thread start = new Thread(() -> panel.SaveToFile_actionPerformed(null));
		start.start();
		File file = new File(myFolder.getRoot(), "audit.txt");
		answer(JFileChooser.class, chooser -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
		answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		// join waits at most ten seconds; the row count is checked whether or not the action
		// finished.
		start.join(10000);
		assertEquals(0, table.getRowCount());
	}
}
