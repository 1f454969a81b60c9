/*
 * Keeps an editable copy of an interface's via list as table rows, with a single column showing
 * each entry's subject. The constructor reads the list, observes it and copies its entries into
 * rows. add and delete change only the rows until commit rebuilds the list from them and sends it
 * back with setViaList, while abort reloads the rows from the interface. Change notices from the
 * observed list are applied on the event dispatch thread, and dispose ends observation.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceViaEntry;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Table model showing the via list ACL of an interface
 */
public class nInterfaceACLTableModel extends nACLTableModel implements Observer {
	private nInterface myInterface;
	private final String[] myHeaders = {"Name"};
	private final String[] myToolTips = {"Username to check the privileges for", "Hostname to bind the privileges to"};
	
	/**
	 * Any failure while reading or observing the via list is swallowed, so the model can start
	 * with fewer rows or none.
	 */
	public nInterfaceACLTableModel(nInterface aInterface) {
		super();
		myColWidths = new int[] {120};
		myInterface = aInterface;
		try {
			myACL = myInterface.getViaList();
			myACL.addObserver(this);
			for (int i = 0; i < myACL.size(); i++) {
				add(myACL.get(i));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After this, getRowCount reports zero because the interface reference is cleared.
	 */
	public void dispose()
	{
	       myACL.deleteObserver(this);
	       myInterface = null;
	}
	
	public int getRowCount() {
		if (myInterface == null || myACL == null) {
			return 0;
		}
		return size();
	}

	public int getColumnCount() {
		return myHeaders.length;
	}

	public String getColumnName(int column) {
		return myHeaders[column];
	}

	public void setValueAt(Object value, int row, int col) {
		return;
	}

	/**
	 * Any failure, such as a row index past the end, yields null; only column 0 has a value.
	 */
	public Object getValueAt(int row, int column) {
		try {
			nACLEntry entry = (nACLEntry) myEntries.get(row);
			switch (column) {
				case 0:
					return entry.getSubject();
			}
		} catch (Exception e) {
		}
		return null;
	}
	public int getPreferedSize(int column) {
		return myColWidths[column];
	}
	public String getToolTip(int column) {
		return myToolTips[column];
	}
	public nACLEntry createACLEntry(nSecurityGroup group) throws nAdminIllegalArgumentException {
		return new nInterfaceViaEntry(group);
	}
	/**
	 * Column 0 is text; any higher index reports Boolean.
	 */
	public Class getColumnClass(int column) {
		if (column >= 1)
			return Boolean.class;
		else
			return String.class;
	}
	/**
	 * Do a COMMIT
	 */
	public void commit() {
		// Clones of the current entries are kept so that a failed commit can put them back.
		ArrayList entries = new ArrayList();
		try {
			for (int i = 0; i < myACL.size(); i++) {
				entries.add(myACL.get(i).clone());
			}
			// The list is emptied and refilled in row order, so it matches the table exactly
			// before it is sent to the interface.
			myACL.removeAll();
			for (int i = 0; i < size(); i++) {
				nACLEntry entry = (nACLEntry) myEntries.get(i);
				myACL.add(entry);
			}
			myInterface.setViaList(myACL);
		} catch (Exception e) {
			nDialogHelper.getExceptionDialog(e, "Interface ACL Exception");
			// Restore the entries that were in place before the failed commit
			myACL.removeAll();
			removeAllElements();
			try {
				for (int i = 0; i < entries.size(); i++) {
					myACL.add((nACLEntry) entries.get(i));
					// The list was emptied above, so index i is the entry just appended, and each
					// row mirrors the restored list.
					add(myACL.get(i));
				}
				fireTableDataChanged();
			} catch (Exception e1) {
			}

		}
	}
	/**
	 * Do a ABORT
	 */
	public void abort() {
		try {
			// The interface's current via list replaces the local one and the rows are rebuilt
			// from it, which discards uncommitted edits.
			myACL = myInterface.getViaList();
			removeAllElements();
			for (int i = 0; i < myACL.size(); i++) {
				add(myACL.get(i));
			}
		} catch (Exception e) {
			nDialogHelper.getExceptionDialog(e, "Interface ACL Exception");
		}
		fireTableDataChanged();
	}
	public void delete(nACLEntry aEntry) {
		try {
			remove(aEntry);
			fireTableDataChanged();
		} catch (Exception e) {
		}
	}
	public Object elementAt(int index) {
		return myEntries.get(index);
	}
	public void add(String aName, String aHost) {
		try {
			add(new nACLEntry(aName, aHost));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every row is also appended to myAcls; a failure there is only printed and the row stays.
	 */
	public void add(Object object) {
		final nACLEntry entry = (nACLEntry) object;
		super.add(entry);
		try {
			myAcls.add(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fireTableDataChanged();
	}
	
	/**
	 * A group deregistration removes that group's entry, looked up by name, from the list. For an
	 * entry notice, if the entry is still in the list its row is deleted and added again; if the
	 * lookup throws, the row is only deleted. Row changes and the refresh are queued on the event
	 * dispatch thread.
	 */
	public void update(Observable o, Object arg) {
		try {
			if (arg instanceof fDeregisterGroupUpdate) {
				fDeregisterGroupUpdate modelUpdate = (fDeregisterGroupUpdate) arg;
				nACLEntry entry = myACL.find(modelUpdate.getfAclGroup().getName());
				myACL.remove(entry);
			}
			if (arg instanceof nACLEntry) {
				final nACLEntry entry = (nACLEntry) arg;
				
				try
				{
				 
					if (myACL.find(entry) != null)
					{
	    				SwingUtils.runOnEventDispatchThread(new Runnable() {
	                        public void run() {
	                        	delete(entry);	    	                            
	                            add(entry);	
	                        }
	                    });
					}
				}
				catch(Throwable th)
				{
    				SwingUtils.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            delete(entry);
                        }
                    });
				}
				SwingUtils.runOnEventDispatchThread(new Runnable() {
		            public void run() {
		                fireTableDataChanged();
		            }
		        });
	        }
		} catch (Throwable th) {
		    nConstants.logger.fatal(th);
		}
	}
}
