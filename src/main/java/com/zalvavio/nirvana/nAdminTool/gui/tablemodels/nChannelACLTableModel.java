/*
 * Edits the access-control list of one channel node as a table, with one row per ACL entry, a
 * subject column and six Boolean permission columns. The constructor loads the node's entries into
 * two parallel lists, myAcls holding the entries and myEntries holding editable copies of their
 * flags, and registers as an observer of the ACL. Edits change only the flag copies and mark them
 * changed. commit writes those copies back into the entries and sends the list to the node, while
 * abort reloads everything from the node. The two lists must stay index-aligned, because every
 * write-back pairs them by position.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class nChannelACLTableModel extends nACLTableModel implements Observer
{
	private nLeafNode myChannel;
	private String[] myHeaders= {"Subject", 	"Manage ACL"	,"Full","Purge", 		"Subscribe",  "Publish", 	"Named"};
	private Vector vHeaders = new Vector();
	private String[] myToolTips= {"Username to check the privileges for", "Can Manage the ACLs", "Has complete control", "Can purge events",   "Can subscribe to events",  "Can publish events", "Can use named subscription"};
	private boolean container = false;
	public nChannelACLTableModel(nLeafNode node)
	{
		// One width per column, indexed like myHeaders; getPreferedSize reads from it.
		myColWidths = new int[]{120 			,120			,120		,120, 			120 		,120 						,120};

		for (int i = 0; i < myHeaders.length; i++)
		{
			vHeaders.add(myHeaders[i]);
		}
		myChannel = node;
		try
		{
			myACL = myChannel.getACLs();
			// Observing the ACL lets update refresh rows when entries change or groups are
			// deregistered.
			myACL.addObserver(this);
			for (int i = 0; i < myACL.size(); i++)
			{
				nACLEntry entry = myACL.get(i);
				myAcls.add(entry);
				myEntries.add(createData(entry));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Stops observing the ACL and drops the node. After this, getRowCount reports no rows unless
	 * this is the container variant.
	 */
	public void dispose(){
		if (myACL != null) myACL.deleteObserver(this);
		myChannel = null;
	}

	/**
	 * Container variant with no channel or ACL loaded; getRowCount still reports the list size for
	 * it.
	 */
	public nChannelACLTableModel(){
		container = true;
	}


	public int getRowCount()
	{
		if (myChannel==null){
			if (!container) return 0;
		}
		return size();
	}

	public int getColumnCount()
	{
		return myHeaders.length;
	}

	public String getColumnName(int col)
	{
		return myHeaders[col];
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// aValue must be a Boolean.
		boolean oo = ((Boolean) aValue).booleanValue();
		try
		{
			nDataContainer dc = (nDataContainer) myEntries.get(rowIndex);
			switch (columnIndex)
			{
			// Manage ACL sets list and modify together, then full is recomputed, so unticking this
			// column also clears full.
			case 1:
				dc.canList = oo;
				dc.canMod = oo;
				dc.hasFull = alreadyHasFullPrivilege(dc);
				fireTableDataChanged();
				break;
			// Full sets or clears every permission at once.
			case 2:
				dc.hasFull = oo;
				dc.canList = oo;
				dc.canMod = oo;
				dc.canPurge=oo;
				dc.canRead=oo;
				dc.canWrite=oo;
				dc.canUseNamedSubscription=oo;
				fireTableDataChanged();
				break;
			case 3:
				dc.canPurge = oo;
				dc.hasFull = alreadyHasFullPrivilege(dc);
				fireTableDataChanged();
				break;
			case 4:
				dc.canRead = oo;
				dc.hasFull = alreadyHasFullPrivilege(dc);
				fireTableDataChanged();
				break;
			case 5:
				dc.canWrite = oo;
				dc.hasFull = alreadyHasFullPrivilege(dc);
				fireTableDataChanged();
				break;
			case 6:
				dc.canUseNamedSubscription = oo;
				dc.hasFull = alreadyHasFullPrivilege(dc);
				fireTableDataChanged();
				break;
			}
			// The last-event-ID right follows the other four: it is set when any of purge, read,
			// write or named subscription is set. Example: with only read ticked it is true, and
			// with all four cleared it is false. Any column, even column 0, marks the row changed.
			dc.canGetLastEID=(dc.canPurge || dc.canRead || dc.canWrite || dc.canUseNamedSubscription);
			dc.hasChanged = true;
		}
		catch (Exception e)
		{ 
		}

	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			nDataContainer dc = (nDataContainer) myEntries.get(rowIndex);
			if (columnIndex>0)
			{
				// A full-privilege row shows every permission column ticked, whatever its
				// individual flags are.
				if (dc.hasFull)
				{
					return new Boolean(true);
				}
			}
			switch (columnIndex)
			{
			case 0:
				return dc.subject;
			case 1:
				return new Boolean(dc.canList && dc.canMod);
			case 2:
				return new Boolean(dc.hasFull);
			case 3:
				// Taken together, these three returns give exactly canPurge, and the same pattern
				// holds for columns 4 to 6.
				if (dc.canPurge && !dc.canGetLastEID)
					return new Boolean(true);
				if (!dc.canPurge)
					return new Boolean(false);
				return new Boolean(dc.canPurge && dc.canGetLastEID);
			case 4:
				if (dc.canRead && !dc.canGetLastEID)
					return new Boolean(true);
				if (!dc.canRead)
					return new Boolean(false);
				return new Boolean(dc.canRead && dc.canGetLastEID);
			case 5:
				if (dc.canWrite && !dc.canGetLastEID)
					return new Boolean(true);
				if (!dc.canWrite)
					return new Boolean(false);
				return new Boolean(dc.canWrite && dc.canGetLastEID);
			case 6:
				if (dc.canUseNamedSubscription && !dc.canGetLastEID)
					return new Boolean(true);
				if (!dc.canUseNamedSubscription)
					return new Boolean(false);
				return new Boolean(dc.canUseNamedSubscription && dc.canGetLastEID);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public int getPreferedSize(int columnIndex)
	{
		return myColWidths[columnIndex];
	}
	public String getToolTip(int i)
	{
		return myToolTips[i];
	}

	public nACLEntry createACLEntry(nSecurityGroup grp) throws nAdminIllegalArgumentException
	{
		return new nChannelACLEntry(grp);
	}

	public Class getColumnClass(int col) {

		if (col>0){
			return Boolean.class;
		}      
		return String.class;
	}      


	public void commit()
	{
		// Clones of the current entries, kept so the ACL can be restored if the write to the node
		// fails.
		ArrayList v = new ArrayList();
		try
		{
			for (int i = 0; i < myACL.size(); i++)
			{
				v.add(myACL.get(i).clone());
			}
			// The ACL is rebuilt from myAcls in table order, so added and deleted rows are
			// reflected. Only rows marked changed get their flags written.
			myACL.removeAll();
			for (int i=0; i<myEntries.size(); i++)
			{
				nDataContainer data = (nDataContainer) myEntries.get(i);
				nACLEntry entry= (nACLEntry)myAcls.elementAt(i);

				if (data.hasChanged)
				{
					entry.setModify(data.canMod);
					entry.setList(data.canList);
					entry.setFullPrivileges(data.hasFull);
					// These bit positions match the ones createData reads: 9 last event ID, 6
					// read, 7 purge, 5 write and 11 named subscription.
					entry.getBitset().set(9, data.canGetLastEID);
					entry.getBitset().set(6, data.canRead);
					entry.getBitset().set(7, data.canPurge);
					entry.getBitset().set(5, data.canWrite);
					entry.getBitset().set(11, data.canUseNamedSubscription);
					data.hasChanged = false;
				}
				myACL.add(entry);
			}
			// Sends the whole rebuilt list to the channel in one call; a failure here or above
			// goes to the catch.
			myChannel.setACLs(myACL);
		}
		catch (Exception e)
		{
			// On failure, the ACL and the table are rebuilt from the clones and unsaved edits are
			// discarded.
			nDialogHelper.getExceptionDialog(e, "Channel ACL Exception");
			myACL.removeAll();
			clear();
			try{
				for (int i=0; i<v.size();i++)
				{
					myACL.add((nACLEntry)v.get(i));
					add(myACL.get(i));
				}
				fireTableDataChanged();
			}
			catch (Exception a){}
		}
	}

	public void abort()
	{
		try
		{
			// Discards edits by replacing the ACL with a fresh fetch from the node and rebuilding
			// both lists from it.
			myACL = myChannel.getACLs();
			clear();
			for (int i = 0; i < myACL.size(); i++)
			{
				add((nChannelACLEntry) myACL.get(i));
			}
		}
		catch (Exception e)
		{
			nDialogHelper.getExceptionDialog(e, "Channel ACL Exception");
		}
		fireTableDataChanged();
	}

	public void add(String subject, String userName)
	{
		try
		{
			nChannelACLEntry entry = new nChannelACLEntry(subject, userName);
			add(entry);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void add(Object entr)
	{
		// Both lists grow together, so row i in myEntries always describes entry i in myAcls.
		nACLEntry en = (nACLEntry) entr;
		myEntries.add(createData(en));
		myAcls.add(en);
		fireTableDataChanged();
	}

	public void delete(nACLEntry e)
	{
		try
		{
			// The position is found before removal so the matching flag row can be removed at the
			// same index. An entry not in the list gives -1, and the resulting exception is
			// swallowed.
			int pos = myAcls.indexOf(e);
			myAcls.remove(e);
			myEntries.remove(pos);
			fireTableDataChanged();
		}
		catch (Exception ex)
		{
		}
	}







	/**
	 * Observer callback. Row changes are posted to the Swing event thread through SwingUtils.
	 */
	public void update(Observable arg0, Object arg1)
	{

		try
		{
			if (arg1 instanceof fDeregisterGroupUpdate)
			{
				fDeregisterGroupUpdate upd = (fDeregisterGroupUpdate) arg1;
				try
				{
					upd.getfAclGroup().deleteObserver(this);
				}
				catch (Exception e)
				{
				}
				// A deregistered group loses its entry in the ACL; the table rows are not touched
				// here.
				myACL.remove(myACL.find(upd.getfAclGroup().getName()));
			}
			else
			{
				if (arg1 instanceof nACLEntry)
				{
					final nACLEntry entry = (nACLEntry)arg1;

					// if the lookup fails, the entry is dropped from the table
					try
					{
						if (myACL.find(entry)!=null) {
							SwingUtils.runOnEventDispatchThread(new Runnable()
							{
								public void run()
								{
									// Delete followed by add rebuilds the row from the entry and
									// moves it to the end of the table.
									delete(entry);
									add(entry);
								}
							});
						}
					}
					catch(Throwable t)
					{
						SwingUtils.runOnEventDispatchThread(new Runnable()
						{
							public void run()
							{
								delete(entry);
							}
						});
					}
					// Queued after the row change, so the table repaints once that change has run.
					SwingUtils.runOnEventDispatchThread(new Runnable()
					{
						public void run()
						{
							fireTableDataChanged();
						}
					});
				}
			}
		}
		catch(Throwable t)
		{
			nConstants.logger.fatal(t);
		}
	}

	/**
	 * Variant for channel entries that reads the named getters. Here the last-event-ID flag is
	 * derived from the other four rights rather than read.
	 */
	private nDataContainer createData(nChannelACLEntry entry)
	{
		nDataContainer ret = new nDataContainer();
		ret.user = entry.getName();
		ret.host = entry.getHost();
		ret.subject = entry.getSubject();
		if (entry.hasFullPrivileges())
		{
			ret.canList = true;
			ret.canMod = true;
			ret.hasFull = true;
			ret.canGetLastEID = true;
			ret.canPurge = true;
			ret.canRead = true;
			ret.canWrite = true;
			ret.canUseNamedSubscription = true;			
		}
		else
		{
			ret.canList = entry.canList();
			ret.canMod = entry.canModify();
			ret.hasFull = entry.hasFullPrivileges();
			ret.canPurge = entry.canPurge();
			ret.canRead = entry.canRead();
			ret.canWrite = entry.canWrite();
			ret.canUseNamedSubscription = entry.canUseNamedSubscription();
			if (ret.canPurge || ret.canRead || ret.canWrite || ret.canUseNamedSubscription)
			{
				ret.canGetLastEID = true;
			}
		}
		return ret;
	}

	/**
	 * Builds a row's flag copy from an entry's bitset. A full-privilege entry gets every flag set,
	 * whatever its bits are.
	 */
	private nDataContainer createData(nACLEntry entry)
	{
		nDataContainer ret = new nDataContainer();
		ret.user = entry.getName();
		ret.host = entry.getHost();
		ret.subject = entry.getSubject();
		if (entry.hasFullPrivileges())
		{
			ret.canList = true;
			ret.canMod = true;
			ret.hasFull = true;
			ret.canGetLastEID = true;
			ret.canPurge = true;
			ret.canRead = true;
			ret.canWrite = true;
			ret.canUseNamedSubscription = true;
		}
		else
		{
			BitSet set = entry.getBitset();
			ret.canList = entry.canList();
			ret.canMod = entry.canModify();
			ret.hasFull = entry.hasFullPrivileges();
			ret.canGetLastEID = set.get(9);
			ret.canPurge = set.get(7);
			ret.canRead = set.get(6);
			ret.canWrite = set.get(5);
			ret.canUseNamedSubscription = set.get(11);
		}
		return ret;
	}

	private static class nDataContainer
	{
		String user;
		String host;
		String subject;
		boolean canList;
		boolean canMod;
		boolean hasFull;
		boolean canGetLastEID;
		boolean canPurge;
		boolean canRead;
		boolean canWrite;
		boolean canUseNamedSubscription;
		boolean hasChanged;
		nChannelACLEntry entry;
	} 

	/**
	 * Writes changed flags into the entries through the channel setters and returns the live
	 * myAcls list without sending it to the node. Every entry must be an nChannelACLEntry or the
	 * cast fails.
	 */
	public Vector getAclEntries(){
		for (int i=0; i<myEntries.size(); i++)
		{
			nDataContainer data = (nDataContainer) myEntries.get(i);
			nChannelACLEntry entry= (nChannelACLEntry)myAcls.elementAt(i);

			if (data.hasChanged)
			{
				entry.setModify(data.canMod);
				entry.setList(data.canList);
				entry.setFullPrivileges(data.hasFull);
				entry.setGetLastEID(data.canGetLastEID);
				entry.setRead(data.canRead);
				entry.setPurge(data.canPurge);
				entry.setWrite(data.canWrite);
				entry.setUseNamedSubscription(data.canUseNamedSubscription);
				data.hasChanged = false;
			}
		}
		return myAcls;
	}

	/**
	 * True only when all six editable permissions are set; canGetLastEID is not part of the test.
	 */
	private boolean alreadyHasFullPrivilege(nDataContainer data){
		return (data.canList && data.canMod && data.canPurge && data.canRead && data.canWrite && data.canUseNamedSubscription);
	}

}
