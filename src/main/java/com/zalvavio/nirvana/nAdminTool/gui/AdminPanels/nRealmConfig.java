/*
 * Shows a realm node's configuration groups in an editable tree table and pushes each edit back to
 * the realm. register must run before anything else, because it builds the model, then the table
 * and button layout through jbInit, and only then observes every config group. A double-click or
 * Enter opens editTable, which builds a dialog suited to the entry's type, validates the answer
 * and writes it into the model. The model's tree-table listener passes a list of entry updates to
 * updateRealmConfig. That method commits each affected group and rolls back the updates that
 * failed. Observer callbacks from the groups refresh the model and repaint the table.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.configuration.gui.fTreeTableChangeListener;
import com.zalvavio.foundation.configuration.gui.fTreeTableModelAdapter;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nConfigurationException;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeTable;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConfigModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConfigPair;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The Realm Config admin panel observes a realm node for config changes and displays the
 * settings in a table format for ease of modification
 */
public class nRealmConfig extends nBaseAdminPanel implements Observer {
	private nRealmNode myNode = null;

	/**
	 * The flag is static, so toggling it in one panel changes it for every instance in the JVM.
	 */
	public static boolean showAdvanced = false;

	private nConfigModel model;

	private nTreeTable treeTable;

	private final JButton showHideAdvanced = new JButton();

	public ImageIcon getTabIcon() {
		return fIconLoader.loadSmallImageIcon("cog.png");
	}

	void show_advanced_pressed(ActionEvent e) {
		// The button label doubles as the toggle state, so both label strings must match the ones
		// set in jbInit and in this method.
		if (showHideAdvanced.getText().equals("Show Advanced Config")) {
			showAdvanced = true;
			// updateUI re-renders the table so that rows are shown or hidden according to the new
			// flag.
			treeTable.updateUI();
			showHideAdvanced.setText("Hide Advanced Config");
			showHideAdvanced.setIcon(fIconLoader
					.loadSmallImageIcon("delete.png"));
		} else if (showHideAdvanced.getText().equals("Hide Advanced Config")) {
			showAdvanced = false;
			treeTable.updateUI();
			showHideAdvanced.setText("Show Advanced Config");
			showHideAdvanced.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
		}

	}

	/**
	 * Configures the panel components ands layout
	 */
	void jbInit() {
		this.setLayout(new BorderLayout());
		JScrollPane scrollpane = null;
		showHideAdvanced.setText("Show Advanced Config");
		showHideAdvanced.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
		// jbInit runs on every register, but the button is a single final field, so this guard
		// stops repeated registrations from stacking duplicate listeners.
		if (showHideAdvanced.getActionListeners().length == 0) {
			showHideAdvanced.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					show_advanced_pressed(e);
				}
			});
		}

		treeTable = createTreeTable();
		scrollpane = new JScrollPane(treeTable);
		this.add(scrollpane);
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(showHideAdvanced);
		this.add(buttons, BorderLayout.SOUTH);

		super.setOpaque(false);

		// trigger centralised commit of changes for table and rollback on failure
		model.addTreeTableChangeListener(new fTreeTableChangeListener() {

			// The change event carries the pending entry updates, and all committing happens
			// centrally in updateRealmConfig.
			public void TreeTableChanged(ChangeEvent e) {
				updateRealmConfig(e);
			}

			public void tableChanged(final TableModelEvent evt) {
			}
		});
	}

	private void updateRealmConfig(ChangeEvent e) {
		// Rollbacks wait until every commit has been attempted, so the list being iterated is not
		// disturbed by model changes.
		ArrayList<nConfigModel.nConfigEntryUpdate> rolbackList = (ArrayList<nConfigModel.nConfigEntryUpdate>) e
				.getSource();
		ArrayList<nConfigModel.nConfigEntryUpdate> failedList = new ArrayList<nConfigModel.nConfigEntryUpdate>();
		for (nConfigModel.nConfigEntryUpdate eUpdate : rolbackList) {
			try {
				nConfigEntry entry = eUpdate.getMyEntry();
				// The whole group that owns the entry is committed. Several updates in one group
				// therefore commit that group several times.
				nConfigGroup group = myNode.getConfigGroup(entry.getParent()
						.getGroupName());
				myNode.commitConfig(group);
			} catch (nConfigurationException ex) {
				JOptionPane
				.showMessageDialog(
						this,
						ex.getMessage(),
						"Configuration Error : " + ex.getMessage(),
						JOptionPane.ERROR_MESSAGE);
				nConstants.logger
				.error("nAdminAPI error : Could not commit configuration : "
						+ ex.toString());
				// Each failing update shows its own error dialog, so three failures produce three
				// dialogs.
				failedList.add(eUpdate);
			}
		}
		for (nConfigModel.nConfigEntryUpdate eUpdate : failedList) {
			model.rollback(eUpdate);
		}
	}

	/**
	 * Overridden update method. When an observed config group changes it is
	 * automatically reloaded.
	 */
	public void update(Observable o, Object arg) {
		// Notifications from anything other than a config group skip the model refresh but still
		// trigger the focus and repaint below.
		if (o instanceof nConfigGroup) {
			nConfigGroup g = (nConfigGroup) o;
			model.update(g);
		}
		// model.update runs on the notifying thread, while focus and repaint are moved onto the
		// event dispatch thread.
		SwingUtils.runOnEventDispatchThread(new Runnable() {
			public void run() {
				requestFocus();
				treeTable.repaint();
			}
		});
	}

	public String getName() {
		// Each call also sets the tooltip as a side effect.
		setToolTipText("This panel displays and manages config settings for the Universal Messaging Realm Server");
		return "Config";
	}

	/**
	 * This method is called when the user selects this panel. It creates a new
	 * <CODE>nConfigModel</CODE>, to be used as the model for the table
	 * contained in this panel,. It then instantiates the window components
	 * 
	 * @param node
	 *            The <CODE>nRealmNode</CODE> associated with this
	 *            <CODE>nRealmConfig</CODE> object
	 */
	public void register(nNode node) {
		// A node that is not a realm node causes a ClassCastException here.
		nRealmNode n = (nRealmNode) node;
		// Observation of the previous node's groups stops first, so stale groups cannot feed the
		// new model.
		if (myNode != null) {
			stopObservingAllGroups(myNode);
		}
		myNode = n;
		// The model must exist before jbInit, because createTreeTable and the change listener both
		// use it.
		model = createModel("[ " + n.getName() + " ] Realm Properties",
				getConfigGroups(n));
		jbInit();
		model.setUpdateListenersInstantly();
		// Observation starts last, so no update can arrive before the model and table exist.
		startObservingAllGroups(myNode);
	}

	/**
	 * This function is called when the user selects another node in the main
	 * tree, removing this panel from the GUI. It handles removes the callbacks
	 * and removes the references to the nRealmNode object
	 */
	public void deregister() {
		// Repeated calls do nothing once myNode has been cleared.
		if (myNode != null) {
			stopObservingAllGroups(myNode);
			myNode = null;
		}
	}

	private void startObservingAllGroups(nRealmNode node) {
		Enumeration<nConfigGroup> confGrps = node.getConfigGroups();
		while (confGrps.hasMoreElements()) {
			nConfigGroup g = confGrps.nextElement();
			g.addObserver(this);
		}
	}

	private void stopObservingAllGroups(nRealmNode node) {
		Enumeration<nConfigGroup> confGrps = node.getConfigGroups();
		while (confGrps.hasMoreElements()) {
			nConfigGroup g = confGrps.nextElement();
			g.deleteObserver(this);
		}
	}

	nConfigModel createModel(String n, nConfigGroup[] grps) {
		return new nConfigModel(n, grps);
	}

	private static nConfigGroup[] getConfigGroups(nRealmNode node) {
		// The loop stops at whichever runs out first. If the enumeration yields fewer groups than
		// the reported length, the trailing slots stay null.
		nConfigGroup[] ret = new nConfigGroup[node.getConfigGroupsLength()];
		Enumeration<nConfigGroup> configGroups = node.getConfigGroups();
		for (int i = 0; configGroups.hasMoreElements() && i < ret.length; i++) {
			nConfigGroup cg = configGroups.nextElement();
			ret[i] = cg;
		}
		return ret;
	}

	public boolean isCellEditable(EventObject e) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	nTreeTable createTreeTable() {
		nTreeTable newTreeTable = new nTreeTable(model);
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.registerComponent(newTreeTable);
		newTreeTable.getTree().setEditable(false);
		newTreeTable.setCellSelectionEnabled(false);
		newTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Column 1 holds the editable value and column 0 holds the entry name, as editTable's
		// reads also assume.
		newTreeTable.setEditingColumn(1);

		TableColumnModel columns = newTreeTable.getColumnModel();
		columns.setColumnSelectionAllowed(false);
		newTreeTable.getTableHeader().setReorderingAllowed(false);
		newTreeTable.setColumnSelectionAllowed(false);
		newTreeTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double-click opens the editor. A single click just selects the row.
				if (e.getClickCount() == 2) {
					editTable();
				}
			}
		});
		newTreeTable.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				return;
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					editTable();
				}
			}

			public void keyReleased(KeyEvent e) {
				return;
			}
		});
		return newTreeTable;
	}

	void generateChangeEvent(int rowIndex){
		// getSelectedRow returns -1 when no row is selected. Otherwise only column 1 of that row
		// is reported as changed.
		if(rowIndex!=-1){
			AbstractTableModel md = (AbstractTableModel)treeTable.getModel();
			md.fireTableChanged(new TableModelEvent(md, rowIndex, rowIndex, 1));
		}
	}

	private void editTable() {
		fTreeTableModelAdapter model = (fTreeTableModelAdapter) treeTable
		.getModel();

		// The tree node and the table row index refer to the same selected row, because the tree
		// is rendered inside the table.
		Object sel = treeTable.getTree().getLastSelectedPathComponent();
		int selectedRow = treeTable.getSelectedRow();

		if (sel instanceof nConfigPair) {
			nConfigPair configPair = (nConfigPair) sel;
			if(configPair.isReadOnly()){
				JOptionPane
				.showMessageDialog(
						this,
						"Modifications are not allowed on read only parameters",
						"Parameter Modification Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// This entry is refused even when it is not flagged read-only.
			if(configPair.getEntry().getName().equalsIgnoreCase("JMXRMIServerURLString")){
				JOptionPane
				.showMessageDialog(
						this,
						"Modifications are not allowed on read only parameters",
						"Parameter Modification Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}


			// A warning attached to the entry must be confirmed with Yes, and any other answer
			// cancels the edit.
			if(configPair.getWarning()!=null && configPair.getWarning().length()>0){
				int result = JOptionPane.showConfirmDialog(this, configPair.getWarning()+". Do you want to continue?", "Warning", JOptionPane.YES_NO_OPTION);
				if(result != JOptionPane.YES_OPTION){
					return ;
				}
			}

			// get current value
			String original = (String) model.getValueAt(selectedRow, 1);
			Object[] choices = null;
			String msg = "Please enter a new value for "
				+ model.getValueAt(selectedRow, 0) + " : ";
			String current = original;

			// type codes: 1 and 2 numeric, 3 boolean, 4 enumeration, 5 bounded range
			if (configPair.getType() == nConfigEntry.INT
					|| configPair.getType() == nConfigEntry.LONG) {
				// A maximum of Long.MAX_VALUE means there is no upper bound. For example, a
				// minimum of 0 produces a prompt that asks only for a value >= 0.
				if ((configPair.getMax()) == Long.MAX_VALUE) {
					msg = "Please enter a new value  >= "
						+ configPair.getMin() + " for "
						+ model.getValueAt(selectedRow, 0) + " : ";
				} else {
					msg = "Please enter a new value for "
						+ model.getValueAt(selectedRow, 0) + " between "
						+ configPair.getMin() + " and " + configPair.getMax()
						+ " : ";
				}
			} else if (configPair.getType() == nConfigEntry.BOOLEAN) {
				msg = "Please select true or false for "
					+ model.getValueAt(selectedRow, 0) + " : ";
				// The current value is listed first so that it appears as the default choice.
				if (original.equalsIgnoreCase("true")) {
					Object[] c = { "true", "false" };
					choices = c;
				} else {
					Object[] c = { "false", "true" };
					choices = c;
				}
			} else if (configPair.getType() == nConfigEntry.ENUM) {

				choices = configPair.getEnumerationNames();
				msg = "Please enter a new value for "
					+ model.getValueAt(selectedRow, 0) + " : ";
			} else if (configPair.getType() == nConfigEntry.RANGE) {
				// The range yields max minus min choices starting at min, so the maximum itself is
				// not offered. For example, min 1 and max 5 gives the choices 1, 2, 3 and 4.
				int number = (int) (configPair.getMax() - configPair.getMin());
				Object[] c = new Object[number];
				for (int k = 0; k < c.length; k++) {
					c[k] = "" + (configPair.getMin() + k);
				}
				choices = c;
				msg = "Please enter a new value for "
					+ model.getValueAt(selectedRow, 0) + " : ";
			}
			// With null choices the dialog shows a free text field, and otherwise a selection
			// list. Cancel returns null.
			String modifiedValue = (String) JOptionPane.showInputDialog(this,
					msg, "Config Parameter Modification",
					JOptionPane.QUESTION_MESSAGE, null, choices, current);
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			this.repaint();
			try {
				// A cancelled, empty or unchanged value skips validation and the model write, but
				// the change event below still fires.
				if ((modifiedValue != null && modifiedValue.length() > 0)
						&& !(modifiedValue.equals(original))) {
					// Validation runs before setValueAt, so a rejected value never reaches the
					// model or the commit path.
					configPair.validate(modifiedValue);
					model.setValueAt(modifiedValue, selectedRow, 1);
				}
				generateChangeEvent(selectedRow); 
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				this.repaint();
			} catch (nAdminIllegalArgumentException ex) {
				// On a rejected value the error is shown and the model keeps its previous value.
				JOptionPane.showMessageDialog(this, ex.getMessage(),
						"Illegal value for config parameter "
						+ configPair.getKey(), JOptionPane.ERROR_MESSAGE);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				this.repaint();
				return;
			}
		}
	}
}
