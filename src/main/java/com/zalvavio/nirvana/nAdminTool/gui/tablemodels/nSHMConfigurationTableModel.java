/*
 * Keeps a one-row Swing table in step with a realm's shared-memory interface and lets the user
 * edit its directory, buffer size and timeout. register stores the node, observes its interface
 * manager and each shared-memory interface status, then fills the row. deregister removes those
 * observers and clears myNode. Each notification with a non-null argument re-scans the manager's
 * interfaces, copies the shared-memory interface into myData, switches the panel's add control,
 * and refreshes the table on the event dispatch thread. Edits change only myData, and nothing in
 * this class writes them back to the interface.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmSharedMemoryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class nSHMConfigurationTableModel  extends AbstractTableModel implements Observer {	
	private final String[] myHeaders = new String[]{"Name","Directory","Buffer Size","Timeout"};
	private final String[] myToolTips = new String[]{"Name of the interface","Path to create shared memory files","Size of the each memory file", "Timeout specified in Milliseconds"};;
	
	/**
	 * The shared-memory interface last seen. Null means the row has no content, and getValueAt
	 * checks this before reading myData.
	 */
	private nSharedMemoryInterface myInterface;
	private nDataContainer myData;
	private nRealmNode myNode;
	


	private final nRealmSharedMemoryPanel myPanel;

	

		
	public nSHMConfigurationTableModel(nRealmSharedMemoryPanel panel)
	{
		myPanel = panel;

	}
	
	/**
	 * The count is always one row. When no interface is known, getValueAt returns null for every
	 * cell, so the row shows blank.
	 */
	@Override
	public int getRowCount() {return 1;}

	
	@Override
	public int getColumnCount() {return myHeaders.length;}


	public void register(nNode aNode)
	{
		myNode = (nRealmNode)aNode;
		// Because the model also observes the manager, interfaces added or removed later trigger
		// update, not just changes to the statuses present now.
		myNode.getInterfaceManager().addObserver(this);
		Vector v = myNode.getInterfaceManager().getInterfaces();
		for (int i=0;i<v.size();i++)
		{
			nInterfaceStatus status = (nInterfaceStatus)v.elementAt(i);
			if (status.getInterface() instanceof nSharedMemoryInterface )
			{
				status.addObserver(this);
				myInterface = (nSharedMemoryInterface)status.getInterface();
				// The 0 is autoboxed to a non-null Integer, so update does not take its early
				// return for a null argument.
				update(status, 0);
			}
		}
	}
	
	public void deregister()
	{
		myNode.getInterfaceManager().deleteObserver(this);
		Vector v = myNode.getInterfaceManager().getInterfaces();
		for (int i=0;i<v.size();i++)
		{
			((nInterfaceStatus)v.elementAt(i)).deleteObserver(this);
		}
		myNode=null;
	}
	
	
	@Override
	public String getColumnName(int col) { return myHeaders[col]; }
	
	@Override
	public void update(Observable o, Object arg) {
		
		if (arg == null)
		{
			return;
		}
		try
		{
			Vector v = myNode.getInterfaceManager().getInterfaces();
			boolean found = false;
			for (int i=0;i<v.size();i++)
			{
				nInterfaceStatus status = (nInterfaceStatus)v.elementAt(i);
				
				// If several shared-memory interfaces exist, each one overwrites myInterface and
				// myData in turn, so the row shows the last one in the manager's order.
				if (status.getInterface() instanceof nSharedMemoryInterface)
				{
					myInterface = (nSharedMemoryInterface)status.getInterface();
					myData = new nDataContainer();
					myData.bufferSize=myInterface.getBufferSize();
					myData.timeout=myInterface.getTimeout();
					myData.name=myInterface.getName();
					myData.directoryPath=myInterface.getDirectoryPath();
					found = true;
					// The panel is changed only on the event dispatch thread. Its add control is
					// disabled while a shared-memory interface exists.
					SwingUtils.runOnEventDispatchThread(new Runnable(){
						@Override
						public void run()
						{
							myPanel.disableAdd();
						}
					});
				}
			}
			if (! found)
			{
				if (arg instanceof String)
				{
					// If none is found and the argument is a String name the manager can no longer
					// find, the row is cleared and add is re-enabled. Any other argument leaves
					// myInterface as it was.
					if (myNode.getInterfaceManager().findInterface((String)arg) == null)
					{
						myInterface=null;
						SwingUtils.runOnEventDispatchThread(new Runnable(){
							@Override
							public void run()
							{
								myPanel.enableAdd();
							}
						});					}
				}
			}
			// The refresh is queued for every non-null notification, found or not, so listeners
			// hear of it on the event dispatch thread whatever thread called update.
			SwingUtils.runOnEventDispatchThread(new Runnable(){
				@Override
				public void run()
				{
					fireTableDataChanged();
				}
			});
		}
		catch (Throwable e)
		{
			// Any failure is logged and not passed on. This includes a null myNode when update
			// runs before register or after deregister.
			nConstants.logger.fatal(e);
		}
	}
	
	/**
	 * Only the name column is locked. Every other index, including ones past the last column,
	 * reports editable.
	 */
	@Override
	public boolean isCellEditable(int row, int col) 
	{ 
		switch (col)
		{
			case 0:
				return false;
			case 1:
			case 2:
			case 3:
			default:
				return true;
		}
	}
	
	/**
	 * Writes go only to the myData copy. Column 0 and unknown columns are ignored, and no change
	 * event is fired here.
	 */
	@Override
	public void setValueAt(Object aValue, int row, int col)
	{ 
		switch (col)
		{
			case 1: 
				myData.directoryPath = (String)aValue;
				break;
			case 2: 
				// The Integer casts rely on getColumnClass reporting Integer for columns 2 and 3,
				// so JTable's default number editor hands back Integer values.
				myData.bufferSize = (Integer)aValue;
				break;
			case 3: 
				myData.timeout = (Integer)aValue;
				break;
		}
	}

	@Override
    public Object getValueAt(int row, int col) {
    	if (myInterface==null)
    	{
    		return null;
    	}
        switch (col) {
			case 0:
				return myData.name;
			case 1:
				return myData.directoryPath;
	        case 2: 
	        	return myData.bufferSize;
	        case 3: 
	        	return myData.timeout;
        }
        return null;
    }
	
	/**
	 * Preferred widths are 150 for the name column and 100 for the rest.
	 */
	public int getPreferedSize( int col )
	{
		if ( col == 0 )
		{
			return 150;
		}
		return 100;
	}

	
	public String getToolTip( int col )
	{
		return myToolTips[col];
	}
		
	@Override
	public Class getColumnClass(int columnIndex) {
		switch (columnIndex)
		{
			case 0:
			case 1:
				return String.class;
			case 2:
			case 3:
				return Integer.class;
			default:
				return String.class;
		}
	}



	/**
	 * Holds the values shown in the single row. update rebuilds it from the interface, and
	 * setValueAt changes it in place.
	 */
	private static class nDataContainer
	{
		public String name;
		public String directoryPath;
		public int bufferSize;
		public int timeout;
	}
}
