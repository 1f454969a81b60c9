/*
 * Lists the members of one chosen security group of a realm as a single-column table of subject
 * names. setSelectedGroup records the group name, and update rebuilds the rows from that group's
 * members. It keeps myEntries and myAcls in the same order, so one index addresses both. The model
 * observes the realm's security-group manager and each group's subject, and every notification
 * simply rebuilds. dispose removes those observers and clears the realm, after which the table
 * reports no rows.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/*
 * Security Group Members Table
 */

public class nSecurityGroupMembersTableModel extends fSortableTableModel implements Observer
{
	private nRealmNode myRealm;
	private Collection<nSubject> myMembers = new ArrayList<nSubject>();
	protected nACL myACL;
	/**
	 * Holds the subject or ACL entry behind each row, at the same index as its row in myEntries,
	 * which delete relies on.
	 */
	protected Vector myAcls = new Vector();
	private String[] myHeaders = new String[] { "Subject" };
	private String groupName; 

	/**
	 * host is set only by add(String, String). Rows built from subjects leave it null, so column 1
	 * shows null for them.
	 */
	class nDataContainer
	{
		String user;
		String host;
		Boolean hasChanged;
	}

	public nSecurityGroupMembersTableModel(nRealmNode realm) 
	{
		realm.getSecurityGroupManager().addObserver(this);
		
		try 
		{
			myRealm = realm;
		} catch (Exception e)
		{
				
		}
	}

	public void dispose()
	{
		if (myACL != null)
		{
			myACL.deleteObserver(this);
		}

		if (myRealm != null)
		{
			try
			{
				myRealm.getSecurityGroupManager().deleteObserver(this);
				for (nSecurityGroup s : myRealm.getSecurityGroupManager().getGroups().toArray(new nSecurityGroup[]{}))
				{
					s.getSubject().deleteObserver(this);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		myRealm = null;

	}

	private nDataContainer createData(nSubject sub) {
		nDataContainer container = new nDataContainer();

		container.user = sub.getName();

		return container;
	}

	/**
	 * Returns zero rows once dispose has cleared myRealm.
	 */
	public int getRowCount() {
		
		if (myRealm != null) {

			return myEntries.size();
		} else
			return 0;
	}

	public int getColumnCount() {
		return myHeaders.length;

	}
	
	@Override
	public String getColumnName(int col) {
		return myHeaders[col];
	}

	/**
	 * Only columns other than 0 and 1 mark the row as changed, and the value itself is not stored.
	 */
	public void setValueAt(Object value, int row, int col)
	{
		if(col != 0 && col != 1)
		{
			try 
			{
				((nDataContainer)myEntries.get(row)).hasChanged = true; 
			}
			catch (Exception e)
			{
				
			}
		}
	}

	public Object getValueAt(int row, int col) {
		try {
			nDataContainer c = (nDataContainer) myEntries.get(row);
			switch (col) {
			case 0:
				return c.user;
			case 1:
				return c.host;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Columns 2 and above report Boolean; the rest report String.
	 */
	public Class getColumnClass(int columnIndex) {
		if (columnIndex >= 2)
			return Boolean.class;
		else
			return String.class;
	}

	public void add(String user, String host) {
		try {
			nRealmACLEntry entry = new nRealmACLEntry(user, host);
			nDataContainer container = new nDataContainer();
			container.user = user;
			container.host = host;
			myEntries.add(container);
			myAcls.add(entry);
			fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike add(String, String), this fires no change event.
	 */
	public void add(final Object aEntry)
	{
		nSubject sub = (nSubject)aEntry;
		myEntries.add(createData(sub));
		myAcls.add(sub);
	}

	/**
	 * The index is read before the removal so the matching row can be dropped from myEntries. An
	 * entry not in myAcls gives index -1, and the exception that follows is swallowed.
	 */
	public void delete(nACLEntry entry) {
		try {
			int index = myAcls.indexOf(entry);
			myAcls.remove(entry);
			myEntries.remove(index);
			fireTableDataChanged();
		} catch (Exception e) {

		}
	}

	@Override
	public void update(Observable o, Object arg) {
		update();
	}

	public void setSelectedGroup(Object e) 
	{
		groupName = (String) e;
		update();

	}
	
	public void update() 
	{
		try {	
			// Both lists are cleared together so their indices stay aligned for the rebuild below.
			myMembers.clear();
			myEntries.clear();
			myAcls.clear();
			
			for (nSecurityGroup s : myRealm.getSecurityGroupManager().getGroups().toArray(new nSecurityGroup[]{}))
			{  
				// Because every group's subject is observed, a change to any group, not only the
				// selected one, triggers a rebuild.
				s.getSubject().addObserver(this);
				// The match ignores case, so a selected name "Admins" picks a group named
				// "admins". A null groupName matches no group.
				if(s.getName().equalsIgnoreCase(groupName))
				{
					myMembers =  s.getMembers();
				}
			}
			
			if(myMembers != null && !myMembers.isEmpty())
			{
				for (int i = 0; i < myMembers.size(); i++) 
				{
					nSubject sub = (nSubject) myMembers.toArray()[i];
					myAcls.add(sub);
					myEntries.add(createData(sub));
				}
			}
			
			// The refresh is posted to the event dispatch thread. A failure during the rebuild is
			// swallowed, and no refresh is posted for it.
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				@Override
				public void run()
				{
					fireTableDataChanged();					
				}
			});
		} catch (Exception e) {

		}
	}
}
