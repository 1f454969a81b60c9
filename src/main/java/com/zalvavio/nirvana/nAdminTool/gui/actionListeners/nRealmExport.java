/*
 * Exports the configuration of the realm selected in the namespace tree to an XML file. The export
 * dialog returns a file name and a set of yes/no options. Each option is parsed to a boolean and
 * passed, together with the realm, to a new nExport. That construction runs inside a SwingWorker's
 * doTheWork. The result, complete or failed, is shown through SwingUtils on the event dispatch
 * thread. Problems found before the worker starts are reported directly in an error box.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nExport;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Export the configuration of an entire Realm to an XML file
 */
public class nRealmExport implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nRealmExport(nEnterpriseMainFrame frame) {
		super();
		this.myFrame = frame;
	}

	public void actionPerformed(ActionEvent event) {
		//store off existing cursor
		Cursor oldCursor = myFrame.getCursor();
		// The selection and realm are final, and each flag is assigned only once, so the anonymous
		// worker can capture all of them.
		try {
			final Object tp = myFrame.getNameSpace().getLastSelectedPathComponent();
			final nRealmNode realm = (nRealmNode) ((nTreeNode) tp).getUserObject();

			Hashtable<String, Object> params = nDialogHelper.getExportDialog(realm, false);
			// A null map means the user cancelled. This return skips the cursor reset at the end,
			// but the cursor has not been changed yet.
			if (params == null) return;

			// The wait cursor is set only once the options have been chosen, so a cancelled dialog
			// leaves the cursor untouched.
			myFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Each option is read through its string form. Boolean.parseBoolean gives true only
			// for "true", ignoring case. A missing key makes toString throw NullPointerException,
			// which the outer catch reports.
			boolean cluster = Boolean.parseBoolean(params.get("CLUSTER").toString()); // $codepro.audit.disable checkToStringResult,
			boolean realms = Boolean.parseBoolean(params.get("REALMS").toString());
			boolean realmAcl = Boolean.parseBoolean(params.get("REALMACL").toString());
			boolean realmCfg = Boolean.parseBoolean(params.get("REALMCFG").toString());

			boolean channels = Boolean.parseBoolean(params.get("CHANNELS").toString());
			boolean channelAcls = Boolean.parseBoolean(params.get("CHANNELACLS").toString());
			boolean joins = Boolean.parseBoolean(params.get("JOINS").toString());
			boolean durables = Boolean.parseBoolean(params.get("DURABLES").toString());

			boolean queues = Boolean.parseBoolean(params.get("QUEUES").toString());
			boolean queueAcls = Boolean.parseBoolean(params.get("QUEUEACLS").toString());

			boolean interfaces = Boolean.parseBoolean(params.get("INTERFACES").toString());
			boolean plugins = Boolean.parseBoolean(params.get("PLUGINS").toString());
			boolean via = Boolean.parseBoolean(params.get("VIA").toString());
			boolean scheduler = Boolean.parseBoolean(params.get("SCHEDULER").toString());
			boolean datagroups = Boolean.parseBoolean(params.get("DATAGROUPS").toString());
			boolean jndi = Boolean.parseBoolean(params.get("CHANNELJNDI").toString());

			// The file name is the one value taken from the map as a String, not parsed as a flag.
			final String fileName = (String) params.get("FILENAME");
			SwingWorker sw1 = new SwingWorker() {
				/** @exclude  */
				@Override
				public Object doTheWork() {
					try {

						// The export is carried out by the nExport constructor itself. The
						// instance is not kept or used after construction.
						new nExport(realm, fileName, cluster, realms, realmAcl, realmCfg, channels, channelAcls, joins, durables, queues, queueAcls, interfaces, plugins, via, scheduler, datagroups, jndi);
						// The completion message is passed to the event dispatch thread through
						// SwingUtils rather than shown directly from doTheWork.
						SwingUtils.runOnEventDispatchThread(new Runnable() {
							/** @exclude  */
							public void run() {
								JOptionPane.showMessageDialog(myFrame, "The export is complete", "Export Complete", JOptionPane.INFORMATION_MESSAGE);
							}
						});
					} catch (final Exception e) {

						// The message is copied into a final local so the anonymous Runnable below
						// can use it.
						final String errorMessage = e.getMessage();
						SwingUtils.runOnEventDispatchThread(new Runnable() {
							/** @exclude  */
							public void run() {
								JOptionPane.showMessageDialog(myFrame, errorMessage, "Export XML Error", JOptionPane.ERROR_MESSAGE);
							}
						});
						nConstants.logger.error(e);
					}
					// The worker's result is null in both outcomes. Success and failure show up
					// only through the dialogs and the log.
					return null;
				}
			};
			// Starting the worker is the last step inside the try. The cursor reset below runs
			// once startWorker returns.
			sw1.startWorker();
		} catch (Exception e) {
			// This box covers failures before the worker starts, such as an empty or non-realm
			// selection or a missing option key. It includes the exception's simple class name
			// because the message alone may be empty.
			JOptionPane.showMessageDialog(myFrame, "Error occured during XML export: " + e.getClass().getSimpleName() + " :" + e.getMessage(), "Export XML Error",
					JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
		}
		//reset cursor
		myFrame.setCursor(oldCursor);
	}

}
