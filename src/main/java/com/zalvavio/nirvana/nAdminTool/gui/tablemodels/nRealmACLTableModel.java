/*
 * Presents a realm's ACL as an editable grid of permission checkboxes, one row per ACL entry. Each
 * row is an nDataContainer built by createData, which unpacks the entry's full-privilege flag,
 * list/modify flags and selected bitset indices into booleans. setValueAt edits only those
 * booleans and marks the row changed. Nothing reaches the realm until commit writes changed rows
 * back into their entries and calls setACLs, while abort reloads every row from the realm. Between
 * construction and dispose the model observes the realm's ACL list, replacing or dropping rows
 * when entries are reported.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class nRealmACLTableModel extends nACLTableModel implements Observer
{
	private nRealmNode myRealm;
	/**
	 * Column order here is the index used by getValueAt, setValueAt, myToolTips and the widths set
	 * in the constructor, so all of them must change together.
	 */
	private final String[] myHeaders = new String[] { "Name", "Manage ACL", "Full", "Access", "Configure", "Channels", "Realm", "Admin API", "Manage DataGroups", "Pub DataGroups", "Own DataGroups" };
	private final String[] myToolTips = new String[] { "Username to check the privileges for", "Can Manage the ACLs", "Has complete control", "Allowed to connect to the realm", "Can change the realms configuration parameters", "Can add/delete channels & joins", "Can add/delete realms", "Can use the Admin API",
			"Can add/del and manage DataGroups", "Can publish to DataGroups", "Can take ownership of DataGroups" };

	/**
	 * Creates a new <code>nRealmACLTableModel</code> for the realm passed in
	 *
	 * @param aRealmNode
	 *            the node that this ACL is for
	 */
	public nRealmACLTableModel(nRealmNode aRealmNode)
	{
		// Any exception in this block is swallowed, leaving the model with whatever rows were
		// added before it.
		try
		{
			myColWidths = new int[] { 150, 120, 70, 100, 100, 100, 70, 100, 150, 150, 150 };
			myRealm = aRealmNode;
			myACL = myRealm.getACLs();
			// Observing the list lets update react to entry changes until dispose detaches it.
			myACL.addObserver(this);
			for (int i = 0; i < myACL.size(); i++)
			{
				add((nRealmACLEntry) myACL.get(i));
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void dispose()
	{
		// Detaching first stops update from touching rows after disposal, and clearing myRealm
		// makes getRowCount report zero.
		myACL.deleteObserver(this);
		myRealm = null;
	}

	/**
	 * Full privileges switch every flag on regardless of the stored bits; otherwise each flag
	 * comes from list/modify or a fixed bitset index, the same indices commit writes back.
	 */
	private nDataContainer createData(nRealmACLEntry aEntry)
	{
		nDataContainer aData = new nDataContainer();
		aData.user = aEntry.getSubject();
		if (aEntry.hasFullPrivileges())
		{
			aData.canList = true;
			aData.canMod = true;
			aData.hasFull = true;
			aData.canAccess = true;
			aData.canConfigure = true;
			aData.canManageChannels = true;
			aData.canManageJoins = true;
			aData.canManageRealm = true;
			aData.canOverrideConnectionCount = true;
			aData.canUseAdminAPI = true;
			aData.canManageDataGroups = true;
			aData.canPublishToGlobalDataGroups = true;
			aData.canTakeOwnershipOfDataGroups = true;
		}
		else
		{
			aData.canList = aEntry.canList();
			aData.canMod = aEntry.canModify();
			aData.hasFull = aEntry.hasFullPrivileges();
			aData.canAccess = aEntry.getBitset().get(8);
			aData.canConfigure = aEntry.getBitset().get(10);
			aData.canManageChannels = aEntry.getBitset().get(7);
			aData.canManageRealm = aEntry.getBitset().get(5);
			aData.canUseAdminAPI = aEntry.getBitset().get(4);
			aData.canManageDataGroups = aEntry.getBitset().get(12);
			aData.canPublishToGlobalDataGroups = aEntry.getBitset().get(13);
			aData.canTakeOwnershipOfDataGroups = aEntry.getBitset().get(14);
			// These two flags are derived rather than read: admin API use implies overriding the
			// connection count, and managing channels implies managing joins, so each pair shows
			// and edits as one column.
			if (aData.canUseAdminAPI)
			{
				aData.canOverrideConnectionCount = true;
			}
			if (aData.canManageChannels)
			{
				aData.canManageJoins = true;
			}
		}
		// Keeping the entry lets commit update it in place.
		aData.entry = aEntry;
		return aData;
	}

	@Override
	public int getRowCount()
	{
		if (myRealm == null)
		{
			return 0;
		}
		else
		{
			return size();
		}
	}

	@Override
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return myHeaders[column];
	}

	@Override
	public void setValueAt(Object aValue, int row, int column)
	{
		// The name column is read-only; every other column expects a Boolean from the checkbox
		// editor, cast before the try.
		if (column == 0) return;
		boolean value = ((Boolean) aValue).booleanValue();
		try
		{
			nDataContainer data = (nDataContainer) myEntries.get(row);
			switch (column)
			{
				case 1:
					// Manage ACL stands for both list and modify, matching getValueAt, which shows
					// it ticked only when both are set.
					data.canList = data.canMod = value;
					break;
				case 2:
					// Full toggles every flag together, so unticking it also clears all other
					// permissions of the row.
					data.canList = data.canMod = data.hasFull = data.canAccess = data.canConfigure = data.canManageChannels = data.canManageJoins = data.canManageRealm = data.canOverrideConnectionCount = data.canUseAdminAPI = data.canManageDataGroups = data.canPublishToGlobalDataGroups = data.canTakeOwnershipOfDataGroups = value;
					break;
				case 3:
					data.canAccess = value;
					break;
				case 4:
					data.canConfigure = value;
					break;
				case 5:
					data.canManageChannels = data.canManageJoins = value;
					break;
				case 6:
					data.canManageRealm = value;
					break;
				case 7:
					data.canUseAdminAPI = data.canOverrideConnectionCount = value;
					break;
				case 8:
					data.canManageDataGroups = value;
					break;
				case 9:
					data.canPublishToGlobalDataGroups = value;
					break;
				case 10:
					data.canTakeOwnershipOfDataGroups = value;
					break;
			}
			fireTableDataChanged();
			// hasChanged tells commit to rewrite this row's entry; rows never edited keep their
			// entry's bits untouched.
			data.hasChanged = true;
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		try
		{
			nDataContainer tmp = (nDataContainer) myEntries.get(row);
			// A row with full privileges shows every permission column ticked, whatever its
			// individual flags hold.
			if (column >= 1 && tmp.hasFull)
			{
				return true;
			}
			switch (column)
			{
				case 0:
					return tmp.user;
				case 1:
					if (tmp.canList && tmp.canMod)
					{
						return true;
					}
					else
					{
						return false;
					}
				case 2:
					return tmp.hasFull;
				case 3:
					return tmp.canAccess;
				case 4:
					return tmp.canConfigure;
				case 5:
					// Whatever canManageJoins holds, this branch chain returns canManageChannels.
					if (tmp.canManageChannels && !tmp.canManageJoins)
					{
						return true;
					}
					else if (!tmp.canManageChannels)
					{
						return false;
					}
					else if (tmp.canManageChannels && tmp.canManageJoins)
					{
						return true;
					}
				case 6:
					return tmp.canManageRealm;
				case 7:
					// Likewise this chain returns canUseAdminAPI.
					if (tmp.canUseAdminAPI && !tmp.canOverrideConnectionCount)
					{
						return true;
					}
					else if (!tmp.canUseAdminAPI)
					{
						return false;
					}
					else if (tmp.canUseAdminAPI && tmp.canOverrideConnectionCount)
					{
						return true;
					}
				case 8:
					return tmp.canManageDataGroups;
				case 9:
					return tmp.canPublishToGlobalDataGroups;
				case 10:
					return tmp.canTakeOwnershipOfDataGroups;
			}
		}
		catch (Exception e)
		{
			// Errors such as a row index past the end are printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	public int getPreferedSize(int aCol)
	{
		// Returns the width set in the constructor for column aCol; an index outside 0 to 10
		// throws.
		return myColWidths[aCol];
	}

	@Override
	public String getToolTip(int aColumn)
	{
		return myToolTips[aColumn];
	}

	@Override
	public nACLEntry createACLEntry(nSecurityGroup aEntry) throws nAdminIllegalArgumentException
	{
		// Used for new group rows: wraps the security group in a realm ACL entry.
		return new nRealmACLEntry(aEntry);
	}

	@Override
	public Class getColumnClass(int c)
	{
		// Every column but the name is Boolean, so the table renders them as checkboxes.
		if (c >= 1)
		{
			return Boolean.class;
		}
		return String.class;
	}

	/**
	 * Commit all the entries in the table to the realm node
	 *
	 */
	@Override
	public void commit()
	{
		// Clones of the current entries are kept so the list and the table can be restored if
		// writing to the realm fails.
		ArrayList aEntriesList = new ArrayList();
		try
		{
			for (int i = 0; i < myACL.size(); i++)
			{
				aEntriesList.add(((nRealmACLEntry) myACL.get(i)).clone());
			}
			// The ACL list is rebuilt from the table rows in table order, so rows deleted from the
			// table drop out and added rows go in.
			myACL.removeAll();
			for (int i = 0; i < size(); i++)
			{
				nDataContainer container = (nDataContainer) myEntries.get(i);
				nRealmACLEntry entry = container.entry;
				if (container.hasChanged)
				{
					entry.setModify(container.canMod);
					entry.setList(container.canList);
					entry.getBitset().set(8, container.canAccess);
					entry.getBitset().set(10, container.canConfigure);
					entry.setFullPrivileges(container.hasFull);
					entry.getBitset().set(7, container.canManageChannels);
					entry.getBitset().set(5, container.canManageRealm);
					entry.getBitset().set(4, container.canUseAdminAPI);
					entry.getBitset().set(13, container.canPublishToGlobalDataGroups);
					entry.getBitset().set(12, container.canManageDataGroups);
					entry.getBitset().set(14, container.canTakeOwnershipOfDataGroups);

					// channel management also grants join management rights
					entry.getBitset().set(6, container.hasFull || container.canManageChannels);
					// Bit 9 is derived the same way from admin API use; createData never reads
					// bits 6 and 9 and recomputes the matching flags instead.
					entry.getBitset().set(9, container.hasFull || container.canUseAdminAPI);
					container.hasChanged = false;
				}
				myACL.add(entry);
			}
			// The whole rebuilt list is sent; if this or any earlier step throws, the catch
			// reports it and restores the cloned pre-commit entries into both the list and the
			// table, discarding the edits.
			myRealm.setACLs(myACL);
		}
		catch (Exception e)
		{
			nDialogHelper.getExceptionDialog(e, "Realm ACL Exception");
			myACL.removeAll();
			clear();
			try
			{
				for (nRealmACLEntry entry : (ArrayList<nRealmACLEntry>) aEntriesList)
				{
					myACL.add(entry);
					add(entry);
				}
				fireTableDataChanged();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Rollback the table to as it was when it was opened
	 *
	 */
	@Override
	public void abort()
	{
		try
		{
			// Re-reads the ACL from the realm and rebuilds every row, dropping all unsaved edits
			// and hasChanged marks.
			myACL = myRealm.getACLs();
			clear();
			for (int i = 0; i < myACL.size(); i++)
			{
				add((nRealmACLEntry) myACL.get(i));
			}
		}
		catch (Exception e)
		{
			nDialogHelper.getExceptionDialog(e, "Realm ACL Exception");
		}
		fireTableDataChanged();
	}

	/**
	 * Add a new <code>nRealmACLEntry</code> with the given username and host
	 *
	 * @param aUsername
	 *            the new username
	 * @param aHost
	 *            the new host
	 */
	@Override
	public void add(String aUsername, String aHost)
	{
		try
		{
			// The new row exists only in the table until commit sends it.
			add(new nRealmACLEntry(aUsername, aHost));
			fireTableDataChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void add(nSecurityGroup group)
	{
		try
		{
			add(new nRealmACLEntry(group));
			fireTableDataChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Add a new entry to the table
	 *
	 * @param aEntry
	 *            The new entry to add
	 */
	@Override
	public void add(Object aEntry)
	{
		// myAcls and myEntries are appended together so one row index addresses the same entry in
		// both, which delete relies on.
		myAcls.add((nRealmACLEntry) aEntry);
		nRealmACLEntry entry = (nRealmACLEntry) aEntry;
		myEntries.add(createData(entry));
		fireTableDataChanged();
	}

	@Override
	public void delete(nACLEntry aEntry)
	{
		try
		{
			// The index is taken before removal so the row container at the same position can be
			// removed; an entry not present gives -1, and the resulting exception is ignored.
			int i = myAcls.indexOf(aEntry);
			myAcls.remove(aEntry);
			myEntries.remove(i);
			fireTableDataChanged();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void update(Observable o, final Object arg)
	{
		try
		{
			// A deregistered group's entry is removed from the ACL list by name; its table row is
			// left as it is.
			if ((arg instanceof fDeregisterGroupUpdate))
			{
				fDeregisterGroupUpdate deregUpdate = (fDeregisterGroupUpdate) arg;
				myACL.remove(myACL.find(deregUpdate.getfAclGroup().getName()));
			}
			if (arg instanceof nACLEntry)
			{
				final nACLEntry entry = (nACLEntry) arg;
				try
				{
					// For an entry known to the ACL list, the row is deleted and re-added on the
					// event thread so createData rebuilds its flags; the re-added row moves to the
					// end.
					if (myACL.find(entry) != null)
					{
						SwingUtils.runOnEventDispatchThread(new Runnable()
						{
							@Override
							public void run()
							{
								delete(entry);
								add(entry);
							}
						});
					}
				}
				catch (Throwable en)
				{
					// Need to make sure all rows are flushed out of the table.
					SwingUtils.runOnEventDispatchThread(new Runnable()
					{
						@Override
						public void run()
						{
							delete(entry);
						}
					});
				}
				// A refresh is queued for every reported entry, whether or not its row changed.
				SwingUtils.runOnEventDispatchThread(new Runnable()
				{
					@Override
					public void run()
					{
						fireTableDataChanged();
					}
				});
			}
		}
		catch (Throwable t)
		{
			nConstants.logger.fatal(t);
		}
	}

	/**
	 * One table row: the flags unpacked from its entry, plus hasChanged, which marks the row for
	 * commit.
	 */
	private static class nDataContainer
	{
		String user;
		String host;
		boolean canList;
		boolean canMod;
		boolean hasFull;
		boolean canAccess;
		boolean canConfigure;
		boolean canManageChannels;
		boolean canManageJoins;
		boolean canManageRealm;
		boolean canOverrideConnectionCount;
		boolean canUseAdminAPI;
		boolean canManageDataGroups;
		boolean canPublishToGlobalDataGroups;
		boolean canTakeOwnershipOfDataGroups;
		boolean hasChanged;
		nRealmACLEntry entry;
	}
}
