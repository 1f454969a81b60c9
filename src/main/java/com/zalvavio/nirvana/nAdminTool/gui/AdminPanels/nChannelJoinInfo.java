/*
 * Shows the inbound and outbound joins of one leaf node (a channel or a queue) in a table, with
 * the selected join's filter text underneath and buttons to add or delete joins. register() loads
 * the node's current joins into JoinTableModel and then observes the node, whose notifications
 * reach update(nJoinDetails) to add or drop rows. The model in turn observes each join it holds
 * and repaints on any change, queuing every list change on the event dispatch thread. The shared
 * selectedRow field ties together the mouse listener, row removal, the renderer's highlight and
 * the delete handler.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nJoinDetails;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Class for viewing the joins associated with a particular channel
 */
public class nChannelJoinInfo extends nBaseAdminPanel {

	/**
	 * Replaced in jbInit by a table bound to myTableModel.
	 */
	private JTable myTable = new JTable();
	private final JTextArea mySelectorText = new JTextArea();

	private final JoinTableModel myTableModel = new JoinTableModel();

	private final JPanel panel1 = new JPanel();
	private final JButton addBtn = new JButton("Add Join", fIconLoader.loadSmallImageIcon("add.png"));
	private final JButton deleteBtn = new JButton("Delete Join", fIconLoader.loadSmallImageIcon("delete.png"));

	/**
	 * Index into the model's data of the last left-clicked row, or -1 for none; removeJoinDetails
	 * shifts or clears it so it keeps naming the same join.
	 */
	private int selectedRow = -1;

	private nLeafNode myNode = null;

	/**
	 * Creates a <code>nChannelJoinInfo</code> object
	 */
	public nChannelJoinInfo() {
		// A failure while building the UI is only printed, leaving the panel partly built.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImageIcon getTabIcon() {
		return fIconLoader.loadSmallImageIcon("joins.png");
	}

	public String getName() {
		setToolTipText("This panel shows Joins used to route data to and from this Universal Messaging resource");
		return "Joins";
	}

	@Override
	public void deregister() {
		if (myNode != null) {
			myNode.deleteObserver(this);
			myNode = null;
		}
		removeAll();
	}

	@Override
	public void register(nNode node) {
		// The previous node is detached first so its notifications stop reaching this panel once
		// another node is shown.
		if (myNode != null) {
			myNode.deleteObserver(this);
			myNode = null;
		}
		// Iterates over a copy because removeJoinDetails may change data at once when already on
		// the event dispatch thread.
		for (nJoinDetails old : new ArrayList<nJoinDetails>(myTableModel.data)) {
			myTableModel.removeJoinDetails(old);
		}
		// The node must be an nLeafNode, otherwise this cast throws ClassCastException.
		myNode = (nLeafNode) node;

		Enumeration inboundJoins = myNode.getInboundJoins();
		while (inboundJoins.hasMoreElements()) {
			nJoinDetails details = (nJoinDetails) inboundJoins.nextElement();
			myTableModel.addJoinDetails(details);
		}

		Enumeration outboundJoins = myNode.getOutboundJoins();
		while (outboundJoins.hasMoreElements()) {
			nJoinDetails details = (nJoinDetails) outboundJoins.nextElement();
			myTableModel.addJoinDetails(details);
		}
		if (myNode.isQueue()) {
			addBtn.setEnabled(false);
		}
		// Observing starts only after the initial load, so notifications apply to a table that
		// already holds the node's joins.
		myNode.addObserver(this);

	}

	public void update(Observable obs, Object obj) {
		if (obj instanceof nJoinDetails) {
			update((nJoinDetails) obj);
		}
	}

	/**
	 * The node's list matching the join's direction is searched (outbound when this node is the
	 * source), so found means the node still lists the join. A row already shown is dropped only
	 * when its details are flagged removed; an unknown join is added only if found. For example, a
	 * new outgoing join present in getOutboundJoins gets a row, while a notification for an
	 * unlisted unknown join is ignored.
	 */
	private void update(nJoinDetails details) {
		boolean found = false;

		Enumeration outboundJoins;

		if (details.isSource()) { // this is a join from this to somewhere
			outboundJoins = myNode.getOutboundJoins();
		} else {
			outboundJoins = myNode.getInboundJoins();
		}

		while (outboundJoins.hasMoreElements() && !found) {
			nJoinDetails present = (nJoinDetails) outboundJoins.nextElement();
			if (present.equals(details)) {
				found = true;
				break;
			}
		}

		// contains reads data directly, so an add still queued on the event dispatch thread is not
		// seen; addJoinDetails rechecks for duplicates when it runs.
		if (myTableModel.contains(details)) { // already there apply updates
			if (details.isRemoved()) {
				myTableModel.removeJoinDetails(details);
			}
		} else {
			if (found) { // add new one.
				myTableModel.addJoinDetails(details);
			}
		}
	}

	/**
	 * @return the node being shown
	 */
	public nNode getNode() {
		return myNode;
	}

	/**
	 * event must be a valid row index, since the model reads data.get(event).
	 */
	private void TableRow_Selected(int event) {
		String text = myTableModel.getSelectorValueAt(event);
		mySelectorText.setText(text);
	}

	void jbInit() {
		this.setLayout(new BorderLayout());
		myTable = new JTable(myTableModel);

		// A left press records the selection, shows its filter, and enables Delete only for
		// outgoing joins (column 0 true means this node is the source).
		myTable.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					selectedRow = myTable.getSelectedRow();
					TableRow_Selected(selectedRow);
					Boolean isSource = (Boolean) myTableModel.getValueAt(selectedRow, 0);
					if (isSource) {
						deleteBtn.setEnabled(true);
					} else {
						deleteBtn.setEnabled(false);
					}
				}
			}
		});

		panel1.setLayout(new GridLayout(1, 2));

		addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBtn_actionPerformed(e);
			}
		});

		deleteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteBtn_actionPerformed(e);
			}
		});
		
		// Delete stays disabled until an outgoing row is clicked.
		deleteBtn.setEnabled(false);

		panel1.add(addBtn);
		panel1.add(deleteBtn);

		myTable.setBorder(BorderFactory.createLineBorder(Color.black));
		// Single selection keeps selectedRow pointing at one join.
		myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// One renderer serves every column class so the selected-row highlight covers whole rows.
		nJoinTableCellRenderer tableRenderer = new nJoinTableCellRenderer();
		myTable.setDefaultRenderer(Boolean.class, tableRenderer);
		myTable.setDefaultRenderer(String.class, tableRenderer);
		myTable.setDefaultRenderer(Integer.class, tableRenderer);
		myTable.setDefaultRenderer(Long.class, tableRenderer);

		myTable.setCellSelectionEnabled(true);
		myTable.setColumnSelectionAllowed(false);
		myTable.setRowSelectionAllowed(true);

		JScrollPane tableScroll = new JScrollPane(myTable);
		tableScroll.setBorder(BorderFactory.createTitledBorder("Join Routing Table"));

		JScrollPane selectorText = new JScrollPane(mySelectorText);
		mySelectorText.setEditable(false);
		selectorText.setBorder(BorderFactory.createTitledBorder("Join Routing Filter"));

		JSplitPane theSplitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, selectorText);
		// Minimum sizes bound how far the split divider can be dragged.
		tableScroll.setMinimumSize(new Dimension(400, 300));
		selectorText.setMinimumSize(new Dimension(130, 100));

		this.add(theSplitPanel, BorderLayout.CENTER);
		this.add(panel1, BorderLayout.SOUTH);
	}

	/**
	 * Rows are nJoinDetails in insertion order; the model observes each held join and reloads the
	 * whole table when any of them changes.
	 */
	private class JoinTableModel extends AbstractTableModel implements Observer {
		final String[] columnNames = { "Type", "Remote Node", "Filtered", "Hop Count", "Event Id", "Allow Purge",
				"Archival" };
		final Class[] columnClasses = { Boolean.class, String.class, Boolean.class, Integer.class, Long.class,
				Boolean.class, Boolean.class };
		final ArrayList<nJoinDetails> data = new ArrayList<nJoinDetails>();

		/**
		 * The observer is attached at once but the list change runs on the event dispatch thread;
		 * the duplicate check there keeps each join on one row, and the new row is appended so its
		 * index is size - 1 (with 3 rows it becomes row 3).
		 */
		public void addJoinDetails(final nJoinDetails details) {
			details.addObserver(this);
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() {
					if (data.contains(details)) {
						return;
					}
					data.add(details);
					fireTableRowsInserted(data.size() - 1, data.size() - 1);
				}

			});
		}

		/**
		 * Before deleting, selectedRow is kept aligned: removing the selected row clears the
		 * filter text and the selection, removing a row above it shifts it up by one. For example,
		 * with row 4 selected, removing row 1 leaves selectedRow at 3.
		 */
		public void removeJoinDetails(final nJoinDetails details) {
			details.deleteObserver(this);
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() {
					final int index = data.indexOf(details);
					if (index < 0) {
						return;
					}

					if (index == selectedRow) {
						mySelectorText.setText("");
						selectedRow = -1;
					} else if (index < selectedRow) {
						selectedRow--;
					}

					data.remove(details);
					fireTableRowsDeleted(index, index);
				}

			});
		}

		public boolean contains(nJoinDetails details) {
			return data.contains(details);
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.size();
		}

		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		public Class getColumnClass(int columnIndex) {
			return columnClasses[columnIndex];
		}

		public String getSelectorValueAt(int rowIndex) {
			nJoinDetails details = data.get(rowIndex);
			return details.getSelector();
		}

		/**
		 * Column 1 is the remote node's path relative to its own realm, with "@" and the realm
		 * name appended only when that realm differs from this node's. Column 2 is true when the
		 * selector is non-empty. Any exception while reading the details yields a null cell.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			try {
				nJoinDetails details = data.get(rowIndex);
				if (columnIndex == 0) {
					return details.isSource();
				} else if (columnIndex == 1) {
					if (details.getRemoteNode().getRealm().equals(myNode.getRealm())) {
						return details.getRemoteNode().getRelativePath(details.getRemoteNode().getRealm());
					} else {
						return details.getRemoteNode().getRelativePath(details.getRemoteNode().getRealm()) + "@"
								+ details.getRemoteNode().getRealm().getName();
					}
				} else if (columnIndex == 2) {
					return !details.getSelector().equals("");
				} else if (columnIndex == 3) {
					return details.getHopCount();
				} else if (columnIndex == 4) {
					return details.getLastEID();
				} else if (columnIndex == 5) {
					return details.allowPurgeRequests();
				} else if (columnIndex == 6) {
					return details.isArchival();
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Every cell reports editable whenever cell selection is on, which jbInit enables.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return myTable.getCellSelectionEnabled();
		}

		/**
		 * Fired by a held nJoinDetails; the refresh is queued on the event dispatch thread because
		 * the notification may come from another thread.
		 */
		@Override
		public void update(Observable o, Object arg) {
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() {
					fireTableDataChanged();
				}

			});
		}
	}

	/**
	 * Class for rendering the cells in the join table
	 */
	public class nJoinTableCellRenderer extends DefaultTableCellRenderer {

		/**
		 * A single label is reconfigured for each cell rather than creating one per cell.
		 */
		private final JLabel myComponent = new JLabel();
		private final ImageIcon myOutgoingIcon;
		private final ImageIcon myIncomingIcon;

		/**
		 * Creates a <code>nJoinTableCellRenderer</code> object
		 */
		public nJoinTableCellRenderer() {
			myOutgoingIcon = fIconLoader.loadSmallImageIcon("arrow_left.png");
			myIncomingIcon = fIconLoader.loadSmallImageIcon("arrow_right.png");
			myComponent.setHorizontalAlignment(SwingConstants.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			myComponent.setHorizontalAlignment(SwingConstants.CENTER);
			// Highlighting follows the panel's selectedRow, not Swing's isSelected flag; opacity
			// is set only on the highlighted branch and stays set on the reused label afterwards.
			if (selectedRow == row) {
				myComponent.setBackground(Color.yellow);
				myComponent.setOpaque(true);
			} else {
				myComponent.setBackground(Color.white);
			}

			if (value instanceof Boolean) {
				if (column == 0) {
					if (((Boolean) value).booleanValue() == true) {
						myComponent.setIcon(myOutgoingIcon);
						myComponent.setText("Outgoing");
					} else {
						myComponent.setIcon(myIncomingIcon);
						myComponent.setText("Incoming");
					}
				}
				// Filtered, Allow Purge and Archival booleans render as text without an icon.
				if (column == 2 || column == 5 || column == 6) {
					if (((Boolean) value).booleanValue() == true) {
						myComponent.setIcon(null);
						myComponent.setText("True");
					} else {
						myComponent.setIcon(null);
						myComponent.setText("False");
					}
				}
			} else if (value instanceof String) {
				myComponent.setIcon(null);
				myComponent.setText((String) value);
				myComponent.setHorizontalAlignment(SwingConstants.LEFT);
			} else if (value instanceof Integer) {
				myComponent.setIcon(null);
				myComponent.setText(value.toString());
			} else if (value instanceof Long) {
				myComponent.setIcon(null);
				myComponent.setText(value.toString());
			} else {
				myComponent.setText(value.toString());
			}
			return myComponent;
		}
	}

	/**
	 * Walks up from the node's parent to the topmost ancestor, which must be an nRealmNode, and
	 * passes it to the join dialog. A null result means no join is made. The dialog's FROM and TO
	 * replace the current node as endpoints; an empty or missing HOPS means -1. Archival joins
	 * take only the target and filter, other joins also take hops and the purge flag. The table is
	 * not touched here.
	 */
	void addBtn_actionPerformed(ActionEvent e) {
		try {

			nLeafNode from = myNode;
			nNode realm = myNode.getParent();
			while (realm.getParent() != null) {
				realm = realm.getParent();
			}

			Hashtable joinData = nDialogHelper.getJoinCreationDialog((nRealmNode) realm, from, null);
			if (joinData != null) {
				from = (nLeafNode) joinData.get("FROM");
				nLeafNode to = (nLeafNode) joinData.get("TO");
				int hops = -1;
				String filter = (String) joinData.get("FILTER");
				String hopStr = (String) joinData.get("HOPS");
				// A non-numeric hop count throws here and is reported by the catch below.
				if (!(hopStr == null || hopStr.length() == 0)) {
					hops = Integer.parseInt(hopStr);
				}
				boolean purge = false;
				purge = Boolean.valueOf(joinData.get("ALLOW").toString());
				boolean archive = Boolean.valueOf(joinData.get("ARCHIVE").toString());
				if (archive) {
					from.archiveJoin(to, filter);
				} else {
					from.join(to, true, hops, filter, purge);
				}
			}
		} catch (Exception err) {
			JOptionPane.showMessageDialog(this, err.getMessage());
			err.printStackTrace();
		}
	}

	/**
	 * Only outgoing rows can be deleted; the direction is rechecked because selectedRow may have
	 * changed since the button was enabled.
	 */
	void deleteBtn_actionPerformed(ActionEvent e) {
		try {
			if (myTableModel.data.size() > 0) {
				if (selectedRow >= 0) {
					
					Boolean isSource = (Boolean) myTableModel.getValueAt(selectedRow, 0);
					if (isSource) {
						deleteBtn.setEnabled(true);
					}else {
						JOptionPane.showMessageDialog((Component) this, "You must select the source channel of the join in order to delete it",
								"Join Deletion Error", JOptionPane.ERROR_MESSAGE);
						deleteBtn.setEnabled(false);
						return;
					}
					
					nJoinDetails details = myTableModel.data.get(selectedRow);
					
					// The join is deleted through the local session's channel for this node,
					// resolving the target in the remote realm's session.
					nRealmNode from = myNode.getRealm();
					nSession localSession = from.getSession();
					nRealmNode to = details.getRemoteNode().getRealm();
					nSession remoteSession = to.getSession();
					
					nChannel fromChannel = localSession.findChannel(myNode.getAttributes());
					String toChannel = (String) myTableModel.getValueAt(selectedRow, 1);
					
					// A displayed name such as "/a/b@r2" splits into resource "/a/b" and realm
					// "r2"; the node is looked up in the local realm when "r2" is its name,
					// otherwise in the remote realm, and if found its path relative to the remote
					// realm is used.
					if(toChannel.contains("@")) {
						String realName = toChannel.substring(toChannel.indexOf('@') +1);
						String resourceName = toChannel.substring(0, toChannel.indexOf('@'));
						toChannel = resourceName;
						nLeafNode newNode;
						if(realName.equals(from.getName())) {
							newNode = (nLeafNode) from.findNode(resourceName);
						}else {
							newNode = (nLeafNode) to.findNode(resourceName);
						}
						if(newNode!=null) {
							toChannel = newNode.getRelativePath(to);
						}
					}else {
						// Without "@" the display is already relative to the remote realm; it is
						// rebuilt from the node only when both realm names match.
						if(to.getName().equals(from.getName())) {
							toChannel = details.getRemoteNode().getRelativePath(to);
						}
					}
					// The attributes carry only the target name, used to look up the destination.
					nChannelAttributes destinationAttributes = new nChannelAttributes(toChannel, 0, 0L, nChannelAttributes.MIXED_TYPE);
					
					// The target is first looked up as a channel; an nIllegalChannelMode then
					// makes it be looked up as a queue.
					try {
						fromChannel.deleteJoin(remoteSession.findChannel(destinationAttributes));
					}catch (nIllegalChannelMode e1) {						
						fromChannel.deleteJoin(remoteSession.findQueue(destinationAttributes));
					}
					
					// The row itself is not removed here.
					mySelectorText.setText(""); // clear the filter text
					deleteBtn.setEnabled(false);
				} else {
					JOptionPane.showMessageDialog((Component) this, "You must select a join in order to delete it",
							"Join Deletion Error", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				// With no rows there is nothing to delete, so the button is turned off.
				deleteBtn.setEnabled(false);
			}

		} catch (Exception err) {
			// Delete failures are shown to the user and printed.
			JOptionPane.showMessageDialog(this, err.getMessage());
			err.printStackTrace();
		}
	}
}
