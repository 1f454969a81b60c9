/*
 * Lists a realm's active connections as rows of strings. add turns each nConnectionDetails into a
 * row container, splitting the subject into name and host, and remove drops the first row whose
 * stored details carry the same connection id. getConnection maps a view row index to the model
 * through the attached table, so it stays correct when the table is sorted or filtered.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

/**
 * <code>nRealmConnectionTableModel</code> keeps a list of the active connections to
 * a realm
 */
public class nRealmConnectionTableModel extends nConnectionTableModel
{
	private final String[] myHeaders = new String[] { "protocol", "user", "host", "connection", "language", "name", "build number" };
	private final String[] myToolTips = new String[] { "Protocol used for the session", "Username for the connection", "Hostname for the connection", "Unique connection ID", "The language that the connection was made from", "The session name set from the client API", "Build number of the client API" };

	@Override
	public void setValueAt(Object aValue, int row, int column)
	{
		// Only String values are accepted; the cast happens before the try, so other types throw
		// to the caller.
		String value = (String) aValue;
		try
		{
			nDataContainer container = (nDataContainer) elementAt(row);
			boolean changed = true;
			switch (column)
			{
				case 0:
					container.protocol = value;
					break;
				case 1:
					container.name = value;
					break;
				case 2:
					container.host = value;
					break;
				case 3:
					container.id = value;
					break;
				case 4:
					container.language = value;
					break;
				case 5:
					container.sessionName = value;
					break;
				case 6:
					container.buildNumber = value;
					break;
				default:
					// An unknown column leaves the row untouched and fires no change event.
					changed = false;
					break;
			}
			if (changed)
			{
				fireTableDataChanged();
			}
		}
		catch (Exception e)
		{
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
	public Object getValueAt(int row, int column)
	{
		try
		{
			// Out-of-range rows and unknown columns both yield null.
			if (row >= size() || row <= -1)
			{
				return null;
			}
			nDataContainer container = (nDataContainer) elementAt(row);
			switch (column)
			{
				case 0:
					return container.protocol;
				case 1:
					return container.name;
				case 2:
					return container.host;
				case 3:
					return container.id;
				case 4:
					return container.language;
				case 5:
					return container.sessionName;
				case 6:
					return container.buildNumber;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	@Override
	public String getToolTip(int aColumn)
	{
		return myToolTips[aColumn];
	}

	@Override
	public void add(nRealmNode aNode, nConnectionDetails aDetails)
	{
		// Only the first subject element is used. Without '@' it is all name, with an empty host.
		// For example, "user@host" gives name "user" and host "host".
		String user = aDetails.getSubject()[0];
		nDataContainer container = new nDataContainer();
		container.id = aDetails.getId();
		int pos = user.indexOf('@');
		container.name = (pos >= 0 ? user.substring(0, pos) : user).trim();
		container.host = pos >= 0 ? user.substring(pos + 1).trim() : "";
		container.protocol = aDetails.getProtocol();
		container.language = aDetails.getLanguageVersion();
		// Keeping the details lets remove match rows by id and lets getConnection return them.
		container.details = aDetails;
		container.sessionName = aDetails.getSessionName();
		container.buildNumber = aDetails.getBuildNumber();
		add(container);
		fireTableDataChanged();
	}

	@Override
	public void remove(nConnectionDetails aDetails)
	{
		for (int i = 0; i < size(); i++)
		{
			nDataContainer container = (nDataContainer) elementAt(i);
			// Ids are compared with equals; only the first match is removed, and the table is
			// refreshed even when nothing matched.
			if (container.details.getId().equals(aDetails.getId()))
			{
				removeAt(i);
				break;
			}
		}
		fireTableDataChanged();
	}

	private static class nDataContainer
	{
		String id;
		String name;
		String host;
		String protocol;
		String language;
		nConnectionDetails details;
		String sessionName;
		String buildNumber;
	}

	@Override
	public nConnectionDetails getConnection(int index)
	{
		// index is a view row; convertRowIndexToModel maps it to the model row before the lookup.
		return ((nDataContainer) elementAt(getTable().convertRowIndexToModel(index))).details;
	}
}
