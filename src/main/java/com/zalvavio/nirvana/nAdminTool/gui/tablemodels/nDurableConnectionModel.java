package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nDurableConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * Table model listing the connections of a durable
 * </p>
 */
public class nDurableConnectionModel extends fSortableTableModel
{
	/**
	 * Headers and tooltips are indexed in parallel by column, so both arrays must stay the same
	 * length and in the same order as the switches below.
	 */
	private final String[] myHeaders = {"ID","Name","Mode","Max Pending", "Acknowledged","Rolled Back", "Pending", "Last Read"};
	private final String[] myToolTips = {"Connection Id","Connection Name","Client subscription mode, either subscription based or getNext", "Window size specified by the client","Total acknowledged events","Total rolled back events",
			"Events queued waiting to be acknowledge or rolled back","Last time the session acknowledged, rolled back or read an event from the Durable"};
	private nRealmNode myRealm;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class getColumnClass(int columnIndex)
	{
		// Each class must match the type that getValueAt returns for that column.
		switch (columnIndex)
		{
		case 0: return String.class;
		case 1: return String.class;
		case 2: return String.class;
		case 3: return Integer.class;
		case 4: return Long.class;
		case 5: return Long.class;
		case 6: return Long.class;
		case 7: return String.class;
		default:
			break;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount()
	{
		return size();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount()
	{
		return (myHeaders.length);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(int column)
	{
		return myHeaders[column];
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			nDurableConnectionNode myNode = ((nDataContainer) elementAt(rowIndex)).myNode;
			switch (columnIndex)
			{
			case 6: return (myNode.getTransactionDepth());
			case 0: return (myNode.getId());
			case 1:				{
				nConnectionDetails details = ((nDataContainer) elementAt(rowIndex)).details;
				if (details != null)
				{
					return (details.getSessionName());
				}
				// Falls back to the id when the realm had no details for this connection.
				return (myNode.getId());
			
			}
			case 2:				return (myNode.isAsync() ? "Async" : "Sync");
			case 3:				return (myNode.getWindowSize());
			case 4:				return (myNode.getEventsAcked());
			case 5:				return (myNode.getEventsRolled());
			case 7:			{
					// A zero time gives the start of the epoch in the local time zone.
					String lastRead = new Date(myNode.getLastReadTime()).toString();
					return  lastRead;
			}}
		}
		catch (Exception e)
		{
			// Any failure, such as a row removed between counting and rendering, yields a null
			// cell instead of an exception.
			return null;
		}
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String getToolTip(int index)
	{
		return myToolTips[index];
	}	
	
	/**
	 * Determines if the table model holds the  connection with the specified id 
	 * @param id the connection id
	 * @return true if the connection is already in the model
	 */
	public boolean contains(String id)
	{
		return find(id) != null;
	}
	
	/**
	 * Finds a node given an id
	 * @param id the id of the node to find
	 * @return the nDataContainer containing the node or null if it was not found
	 */
	public nDataContainer find(String id)
	{
		for (int i = 0; i < size(); i++)
		{
			if (((nDataContainer) elementAt(i)).myNode.getId().equals(id))
			{
				return (((nDataContainer) elementAt(i)));
			}
		}
		return null;
	}
	
	/**
	 * Adds the specified connection to the model
	 * @param myNode to add
	 */
	public void add(nDurableConnectionNode myNode)
	{
		// Matching on id keeps one row per connection and refreshes an existing one in place.
		nDataContainer existing = find(myNode.getId());
		if (existing != null)
		{
			existing.close();
			existing.myNode = myNode;
			myNode.addObserver(existing);
		}
		else
		{
			nDataContainer newConn = new nDataContainer(myNode);
			add(newConn);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Removes  specified connection from the model
	 * @param myNode to remove
	 */
	public void remove(nDurableConnectionNode myNode)
	{
		for (int i = 0; i < size(); i++)
		{
			if (((nDataContainer) elementAt(i)).myNode.getId().equals(myNode.getId()))
			{
				nDataContainer d = ((nDataContainer) elementAt(i));
				// The observer is detached first, so a removed node no longer triggers table
				// refreshes.
				d.close();
				removeAt(i);
				break;
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Returns the connection for the specified row
	 * @param row the row of the connection in the model
	 * @return the connection
	 */
	public nDurableConnectionNode getConnection(int row)
	{
		// The row is a view index; it is converted because sorting can reorder rows relative to
		// the model.
		nDataContainer container = ((nDataContainer) elementAt(getTable().convertRowIndexToModel(row)));
		if (container != null)
		{
			return container.myNode;
		}
		return null;
	}
	/**
	 * Adds a reference to the nRealm object so that
	 * connection details can be found for the connections
	 * @param e The realm to register
	 */
	public void register(nRealmNode e)
	{
		myRealm = e;
		
	}
	private class nDataContainer implements Observer
	{
		nDurableConnectionNode myNode;
		/**
		 * @param node the durable connection node to hold
		 */
		nDataContainer(nDurableConnectionNode node)
		{
			this.myNode = node;
			// Reads myRealm, so register must be called before a new connection is added, or this
			// throws a NullPointerException.
			details = myRealm.getConnectionDetails(myNode.getId());
			myNode.addObserver(this);
		}
		nConnectionDetails details;

		public void close()
		{
			myNode.deleteObserver(this);
		}
		@Override
		public String toString()
		{
			return myNode.getId();
		}
		/**
		 * Called when the observed node changes; refreshes the table
		 * on the event dispatch thread
		 * {@inheritDoc}  
		 */
		@Override
		public void update(Observable o, Object arg)
		{
			// Node updates may arrive on any thread, but Swing models must fire their events on
			// the event dispatch thread.
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				
				@Override
				public void run()
				{
					fireTableDataChanged();
				}
			});
			
		}
		
	}

}
