/*
 * Shows the durables of one channel node in a sortable Swing table, keeps the table live, and lets
 * the user delete the selected durable. register clears old state, loads the node's durable list
 * into both myTableData and the model, then observes the channel node; each loaded durable node is
 * observed too. Notifications are passed to the event dispatch thread, where updateDurablesTable
 * decides whether a durable was removed, added or changed. The table holds at most 500 rows,
 * dropping the earliest-added row and its observer when the cap is passed. The selected row is
 * saved before each change and selected again afterwards, with view and model indexes converted
 * because the table can be sorted.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class nChannelDurables extends nBaseAdminPanel
{

	/**
	 * Row cap enforced by removeOldestDurablesIfNecessary; updateDurablesTable also checks for
	 * exactly this size to decide whether to rebuild the table.
	 */
	private static final int MAX_DURABLES_IN_TABLE = 500;
	/**
	 * Column indexes used by getValueAt, setValueAt and getColumnClass; they must follow the order
	 * of myHeaders.
	 */
	private static final int COL_DURABLE_NAME = 0;
	private static final int COL_EVENTID = 1;
	private static final int COL_OUTSTANDING_EVENTS = 2;
	private static final int COL_DURABLE_TYPE = 3;
	private static final int COL_FILTER = 4;
	private static final int COL_READ_TIME = 5;
	private static final int COL_WRITE_TIME = 6;

	/**
	 * jbInit replaces this with a table bound to myTableModel; register rebinds the model and
	 * gives it the table so view and model row indexes can be converted.
	 */
	private JTable myTable = new JTable();
	private final fSortableTableModel myTableModel = new nDataTableModel();
	private final JPanel buttons = new JPanel();
	/**
	 * Rows in the order they were added, kept alongside myTableModel; index 0 counts as the oldest
	 * when trimming, so both lists must always change together.
	 */
	private final ArrayList<nDataContainer> myTableData = new ArrayList<nDataContainer>();
	/**
	 * Cast to nTopicNode in several methods, so only topic nodes can be registered.
	 */
	private nNode myNode = null;

	public nChannelDurables()
	{
		super();
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getTabIcon()
	 */
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("user.png");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getName()
	 */
	public String getName()
	{
		// Sets the panel tooltip as a side effect on every call.
		setToolTipText("This panel allows you to unbind and destroy durables associated with channels");
		return "Durables";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#deregister()
	 */
	public void deregister()
	{
		if (myNode != null)
		{
			// Observers on the durables are removed while myNode is still set, because the durable
			// list is read from it.
			deleteObserverFromAllDurableNodes(((nTopicNode) myNode).getDurableList());
			myNode.deleteObserver(this);
			myNode = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#register(com.zalvavio .nirvana.nAdminAPI.nNode)
	 */
	public void register(nNode aNode)
	{
		// Dropping the previous node's observers and rows first keeps its notifications out of the
		// new table.
		deregister();
		myTableModel.removeAllElements();
		myTableData.clear();
		myNode = aNode;
		myTable.setModel(myTableModel);
		myTableModel.setTable(myTable);
		loadDurables();
		// The channel node is observed only after the initial load has filled the table.
		myNode.addObserver(this);
	}

	/**
	 * @return Returns the node.
	 */
	public nNode getNode()
	{
		return myNode;
	}

	/**
	 * Called by the channel node or by an observed durable node; only an nDurableNode argument is
	 * handled, and the table work is run on the event dispatch thread, where Swing models must be
	 * changed.
	 */
	public void update(Observable obs, Object obj)
	{
		if (obj instanceof nDurableNode)
		{
			final nDurableNode updatedDurableNode = (nDurableNode) obj;

			SwingUtils.runOnEventDispatchThread(new Runnable()
			{

				public void run()
				{
					updateDurablesTable(updatedDurableNode);
				}
			});
		}
	}

	void jbInit()
	{
		setLayout(new BorderLayout());
		myTable = new JTable(myTableModel);
		ImageIcon delete = fIconLoader.loadSmallImageIcon("vcard_delete.png");
		JButton destroyBtn = new JButton("Delete Durable", delete);
		destroyBtn.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				destroyBtn_actionPerformed(e);
			}
		});

		buttons.setLayout(new FlowLayout());
		buttons.add(destroyBtn);
		myTable.setBorder(BorderFactory.createLineBorder(Color.black));
		// Single selection, so the delete action and the selection restore deal with at most one
		// row.
		myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane tableSP = new JScrollPane(myTable);
		tableSP.setMinimumSize(new Dimension(400, 120));

        JLabel infoLbl = new JLabel("* The number of outstanding events for Non-Shared subscribers is an estimation - it does not take into account unacknowledged, purged and filtered out events");

		JPanel container = new JPanel(new BorderLayout());
        container.add(tableSP, BorderLayout.CENTER);
        container.add(infoLbl, BorderLayout.SOUTH);

		add(container, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	private void destroyBtn_actionPerformed(ActionEvent e)
	{
		try
		{
			// The live channel is found through the node's realm session. This method never edits
			// the table; a row is removed only when updateDurablesTable sees the durable missing
			// from the node's list.
			nTopicNode node = (nTopicNode) myNode;
			nChannel myChannel = node.getRealm().getSession().findChannel(node.getAttributes());
			int response;

			int selectedRow = myTable.getSelectedRow();
			// The empty-table check comes before the selection check, so an empty table gives the
			// more specific message.
			if (myTableModel.size() == 0)
			{
				JOptionPane.showMessageDialog(this, "No durables found for this channel", "Cannot delete non existent durable", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (selectedRow == -1)
			{
				JOptionPane.showMessageDialog(this, "No durables selected, please choose a durable to delete", "Please select a durable", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The selected view row is converted to a model row because sorting can reorder the
			// view.
			nDataContainer selected = (nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow));
			response = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the durable " + selected.name, "Confirm delete", JOptionPane.YES_NO_OPTION);
			// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so choosing Yes deletes the
			// durable.
			if (response == JOptionPane.OK_OPTION)
			{
				myChannel.getDurableManager().delete(myChannel.getDurableManager().get(selected.name));
			}
		}
		catch (Exception ioe)
		{
			// Any failure in lookup, confirmation or deletion is reported with the exception's
			// message.
			JOptionPane.showMessageDialog(this, ioe.getMessage(), "Error destroying durable", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void loadDurables()
	{
		List<nDurableNode> nodes= ((nTopicNode)myNode).getDurableList();
		// With fireChanges false, rows are added without events, and one fireTableDataChanged
		// follows. Trimming runs after each add, so for 600 durables only the last 500 in list
		// order remain.
		for(nDurableNode node:nodes) addDataContainerForDurableNode(node, nodes, false);
		myTableModel.fireTableDataChanged();
	}

	private void updateDurablesTable(nDurableNode durableNode)
	{
		// The selection is saved before any change so it can be restored afterwards.
		nDataContainer selectedDataContainer = getSelectedDataContainer();
		List<nDurableNode> nodes = ((nTopicNode)myNode).getDurableList();
		// A durable that is no longer in the node's current list is treated as deleted.
		if (!nodes.contains(durableNode))
		{
			nDataContainer node = findDataContainerForDurableNode(durableNode);
			if (node != null)
			{
				// When the table is full and the node still lists at least as many durables, some
				// durables trimmed earlier could fill the freed slot, so the table is rebuilt.
				// Example: 500 rows and 520 listed durables, so the reload adds all 520 and then
				// trims to the last 500.
				if(myTableData.size() == MAX_DURABLES_IN_TABLE && (myTableData.size() <= nodes.size()))
				{
					myTableModel.removeAllElements();
					myTableData.clear();
					myTableModel.fireTableDataChanged();
					// Observers are removed before loadDurables adds one to every listed durable
					// again.
					deleteObserverFromAllDurableNodes(nodes);
					loadDurables();
					// The rebuilt rows are new objects, so the saved selection is matched to its
					// new container by name.
					selectedDataContainer = refreshDataContainerInstance(selectedDataContainer);
					selectTableRowForDataContainer(selectedDataContainer);
				}
				else
				{
					removeDataContainerFromTableModel(node);
					selectTableRowForDataContainer(selectedDataContainer);
				}
			}
		}
		else
		{
			addOrUpdateDurableNode(durableNode, selectedDataContainer);
		}
	}
	
	private void addOrUpdateDurableNode(nDurableNode durableNode, nDataContainer selectedDataContainer)
	{
		nTopicNode topicNode = nTopicNode.class.cast(myNode);
		List<nDurableNode> nodes = topicNode.getDurableList();
		nDataContainer node = findDataContainerForDurableNode(durableNode);
		if(node == null)
		{
			addDataContainerForDurableNode(durableNode, nodes,true);
			selectTableRowForDataContainer(selectedDataContainer);
		}
		else
		{
			// Only a change in event id or depth refreshes the row; a change to filter, type or
			// read/write time alone leaves the row as it was.
			if(node.eventId.longValue() != durableNode.getLastEventId()
					|| node.queueLength.longValue() != durableNode.getDepth())
			{
				updateDataContainerFromDurableNode(node, durableNode);
				myTableModel.fireTableDataChanged();
				selectTableRowForDataContainer(selectedDataContainer);
			}
		}
	}

	private nDataContainer findDataContainerForDurableNode(nDurableNode durableNode)
	{
		for(nDataContainer node:myTableData)
		{
			// Names are the only key; if two durables share a name, the first match wins.
			if(node.name.equals(durableNode.getName())) return node;
		}
		return null;
	}

	private nDurableNode findDurableNodeForDataContainer(nDataContainer dataContainer, List<nDurableNode> durableNodes)
	{
		for(nDurableNode node:durableNodes)
		{
			if(node.getName().equals(dataContainer.name)) return node;
		}
		return null;
	}

	private void addDataContainerForDurableNode(nDurableNode durableNode, List<nDurableNode> nodes, boolean fireChanges)
	{
		nDataContainer container = new nDataContainer();
		updateDataContainerFromDurableNode(container,durableNode);
		myTableData.add(container);
		myTableModel.add(container);
		if(fireChanges)
		{
			// The row index is looked up after the add and used for the insert event.
			int index = myTableModel.indexOf(container);
			myTableModel.fireTableRowsInserted(index,index);
		}
		// Each displayed durable is observed so its changes reach update; trimming removes this
		// observer when the row is dropped.
		durableNode.addObserver(this);
		// Trimming runs after the add, so a new row at the cap pushes out the oldest one.
		removeOldestDurablesIfNecessary(nodes, fireChanges);
	}

	private void updateDataContainerFromDurableNode(nDataContainer dataContainer, nDurableNode durableNode)
	{
		dataContainer.name = durableNode.getName();
		dataContainer.eventId = durableNode.getLastEventId();
		dataContainer.queueLength = durableNode.getDepth();
		if(durableNode.isShared())
		{
			// Shared takes precedence over serial; a durable that is neither is shown as
			// "Durable".
			dataContainer.durableType = nDurableAttributes.nDurableType.Shared.toString();
		}
		else
		{
			if(durableNode.isSerial())
				dataContainer.durableType = nDurableAttributes.nDurableType.Serial.toString();
			else
				dataContainer.durableType = "Durable";
		}
		dataContainer.filter = durableNode.getDurable().getSelector();
		// Times are formatted with Date.toString in the default time zone and stored as strings,
		// which getColumnClass reports as String.
		dataContainer.readTime = new Date(durableNode.getLastReadTime()).toString();
		dataContainer.writeTime = new Date(durableNode.getLastWriteTime()).toString();
	}

	private void removeDataContainerFromTableModel(nDataContainer container)
	{
		// The row is read before removal, because indexOf gives -1 once the container is gone.
		int row = myTableModel.indexOf(container);
		myTableData.remove(container);
		myTableModel.remove(container);
		myTableModel.fireTableRowsDeleted(row,row);
	}

	private void removeOldestDurablesIfNecessary(List<nDurableNode> nodes, boolean fireTableChange)
	{
		while(myTableData.size() > MAX_DURABLES_IN_TABLE)
		{
			// Index 0 of myTableData is the earliest added row, not necessarily the first row in
			// the model. Its row is read before removal for the delete event.
			nDataContainer oldestNode = myTableData.get(0);
			int row = myTableModel.indexOf(oldestNode);
			myTableModel.remove(oldestNode);
			myTableData.remove(oldestNode);
			if(fireTableChange)
			{
				myTableModel.fireTableRowsDeleted(row,row);
			}
			nDurableNode oldestDurable = findDurableNodeForDataContainer(oldestNode, nodes);
			// The durable may already be missing from the node's list, in which case no observer
			// is removed.
			if(oldestDurable != null) oldestDurable.deleteObserver(this);
		}
	}
	
	private nDataContainer getSelectedDataContainer()
	{
		int selectedRow = myTable.getSelectedRow();
		if(selectedRow != -1) return (nDataContainer)myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow));
		return null;
	}

	private void selectTableRowForDataContainer(nDataContainer dataContainer)
	{
		if(dataContainer != null)
		{
			int row = myTableModel.indexOf(dataContainer);
			if(row != -1)
			{
				// The model index is converted to a view index because the table may be sorted.
				row = myTableModel.getTable().convertRowIndexToView(row);
				myTable.setRowSelectionInterval(row, row);
			}
		}
	}

	private nDataContainer refreshDataContainerInstance(nDataContainer dataContainer)
	{
		if(dataContainer != null)
		{
			Iterator<nDataContainer> iter = myTableData.iterator();
			while(iter.hasNext())
			{
				nDataContainer container = iter.next();
				if(container.name.equals(dataContainer.name)) return container;
			}
		}
		return null;
	}

	private void deleteObserverFromAllDurableNodes(List<nDurableNode> nodes)
	{
		for(nDurableNode node:nodes) node.deleteObserver(this);
	}

	private static class nDataTableModel extends fSortableTableModel
	{
		/**
		 * Header order sets the column indexes that the COL_ constants name.
		 */
		private final String[] myHeaders =
		{ "Durable", "Event Id", "Outstanding Events*", "Durable Type", "Filter", "Last Read",
					"Last Write" };
		/**
		 * One tooltip per column, in header order; getToolTip indexes this array directly.
		 */
		private final String[] myToolTips =
		{ "The name given to the subscriber",
					"Current Event id of the durable",
					"The number of events stored due to this durable (only valid for shared and serial durable.)",
					"Durable Type - Durable, Shared, Serial",
					"Current Filter of the Durable",
					"Timestamp of the last event that was read (consumed)",
					"Timestamp of the last event that was written to the durable (published)" };

		public nDataTableModel()
		{
		}

		/**
		 * Only the name and event id columns can be written, and isCellEditable always returns
		 * false, so only code reaches this method; any cast or row error is ignored.
		 */
		public void setValueAt(Object aObject, int aRowIndex, int aColumnIndex)
		{
			try
			{
				nDataContainer val;
				val = (nDataContainer) elementAt(aRowIndex);

				switch (aColumnIndex)
				{
					case COL_DURABLE_NAME:
					{
						val.name = (String) aObject;
						fireTableDataChanged();
						break;
					}
					case COL_EVENTID:
					{
						val.eventId = (Long) aObject;
						fireTableDataChanged();
						break;
					}
				}
			}
			catch (Exception ex)
			{
				// Do nothing
			}
		}

		public int getRowCount()
		{
			return size();
		}

		public int getColumnCount()
		{
			return myHeaders.length;
		}

		public String getColumnName(int column)
		{
			return myHeaders[column];
		}

		public boolean isCellEditable(int rowIndex, int mColIndex)
		{
			return false;
		}

		/**
		 * A bad row index or any other failure returns null instead of throwing.
		 */
		public Object getValueAt(int aRowIndex, int aColumnIndex)
		{
			try
			{
				nDataContainer val = (nDataContainer) elementAt(aRowIndex);

				switch (aColumnIndex)
				{
					case COL_DURABLE_NAME:
						return val.name;
					case COL_EVENTID:
						return val.eventId;
					case COL_OUTSTANDING_EVENTS:
						return val.queueLength;
					case COL_DURABLE_TYPE:
						return val.durableType;
					case COL_FILTER:
						return val.filter;
					case COL_READ_TIME:
						return val.readTime;
					case COL_WRITE_TIME:
						return val.writeTime;
					default:
						return null;
				}
			}
			catch (Exception e)
			{
				return null;
			}
		}

		public int getPreferedSize(int aColumn)
		{
			return 100;
		}
		
		public String getToolTip(int aColumn)
		{
			return myToolTips[aColumn];
		}
		
		/**
		 * Long for event id and outstanding events gives the table numeric values; an unknown
		 * column returns null.
		 */
		public Class getColumnClass(int column)
		{
			switch (column)
			{
				case COL_DURABLE_NAME:
				case COL_DURABLE_TYPE:
				case COL_FILTER:
				case COL_READ_TIME:
				case COL_WRITE_TIME:
					return String.class;

				case COL_EVENTID:
					return Long.class;
				case COL_OUTSTANDING_EVENTS:
					return Long.class;
			}
			return null;
		}
	}

	/**
	 * One table row, filled by updateDataContainerFromDurableNode; name is the key used for
	 * lookup, rebuild and selection restore.
	 */
	private static class nDataContainer
	{
		String name;
		Long eventId;
		Long queueLength;
		String durableType;
		String filter;
		String readTime;
		String writeTime;
	}

}
