/*
 * Shows live status of a realm's multicast instances, one row per status record, across eight
 * columns from resource name to total packets sent. register observes the realm node itself and
 * calls update to load the first rows. Only notices from a realm node are acted on, whatever their
 * argument. The status list is fetched on the calling thread, but the row vector is swapped and
 * the table refreshed on the event dispatch thread.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nMulticastConfigurationStatus;
import com.zalvavio.nirvana.nAdminAPI.nMulticastManager;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model used to show the status of the multicast instances of a realm
 */
public class nMulticastTableModel extends AbstractTableModel implements Observer {
	private final String[] myHeaders = { "Resource", "Name", "Client Count", "Bytes Sent", "Retransmits","Resets", "Unacked Queue Size", "Total Sent"};
	private final String[] myToolTips = { "Name of the resource that the multicast instance is bound to", "Name of the Multicast Instance", "Number of clients currently connected", "Bytes Sent", "Retransmitted Packets","Connections Reset", "Unacked Queue Size", "Total Packets Sent"};
	private Vector myConfigs = new Vector();
	private nRealmNode myNode;


	public void register(nNode node) {
		myNode = (nRealmNode) node;
		myNode.addObserver(this);
		// Passing null works because update checks only the type of the observable, not the
		// argument.
		update(node, null);
	}

	public void deregister() {
		myNode.deleteObserver(this);
		myNode = null;
	}

	public int getRowCount() {
		return myConfigs.size();
	}

	public int getColumnCount() {
		return myHeaders.length;
	}

	public String getColumnName(final int aIndex) {
		return myHeaders[aIndex];
	}

	public void update(Observable o, Object arg) {

		try {
			if (o instanceof nRealmNode) 
			{
				// With no node, as after deregister, or with no multicast manager, the table is
				// cleared to an empty vector.
				nMulticastManager man = myNode == null?null:myNode.getMulticastManager();
				// Final so that the queued Runnable below can capture it.
				final Vector newConfigs;
				if (man == null)
				{
					newConfigs = new Vector();
				}
				else
				{
					newConfigs = man.getMulticastConfigurationStatus();
				}
				// Rows are swapped in and table events are fired on the event dispatch thread
				// whether the rows were cleared or replaced.
				SwingUtils.runOnEventDispatchThread(new Runnable() {
		            public void run() {
		            	myConfigs = newConfigs;
		    			fireTableDataChanged();
		            }
		        });
			}
		} catch (Throwable th) {
		    nConstants.logger.fatal(th);
		}

	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// There is no bounds check here: a row index outside the vector makes elementAt throw.
		nMulticastConfigurationStatus rowData = (nMulticastConfigurationStatus) myConfigs.elementAt(rowIndex);
		switch (columnIndex) {
			case 0: return rowData.getResourceName();
			case 1: return rowData.getMulticastName();
			case 2: return rowData.getCurrentClientCount();
			case 3: return rowData.getBytesSent();
			case 4: return rowData.getRetransmittedPackets();
			case 5: return rowData.getResetsSent();
			case 6: return rowData.getUnAckedPacketQueueSize();
			case 7: return rowData.getTotalPacketsSent();
		}
		return null;
	}

	public int getPreferedSize(int aIndex) {
		// The resource column gets 150; all other columns get 100.
		if (aIndex == 0) {
			return 150;
		} else {
			return 100;
		}
	}
	public String getToolTip(int aIndex) {
		return myToolTips[aIndex];
	}

	public Class getColumnClass(int aIndex) {
		// The first two columns are text and the six counters report Integer; any other index
		// falls back to String.
		switch (aIndex) {
			case 0:  return String.class;
			case 1:  return String.class;
			case 2:  return Integer.class;
			case 3:  return Integer.class;
			case 4:  return Integer.class;
			case 5:  return Integer.class;
			case 6:  return Integer.class;
			case 7:  return Integer.class;
				
			default: return String.class;
		}
	}
}
