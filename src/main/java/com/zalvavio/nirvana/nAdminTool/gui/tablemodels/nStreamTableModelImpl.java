/*
 * Lists data streams as rows of user, host and stream id. Each row is a small container whose
 * toString is the id, so the base class's del can find it by stream name.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.client.nDataStream;

public class nStreamTableModelImpl extends nStreamTableModel
{
	private final String[] myHeaders = {"user", "host", "stream id"};
	private final String[] myToolTips = {"User Name that corresponds to the Data Stream", "Host Name that corresponds to the Data Stream", "Unique stream identifier"};

	@Override
	public void setValueAt(Object aValue, int aRow, int aCol)
	{
		// A value that isn't a String fails the cast and, like any other error, is silently
		// ignored; columns past 2 change nothing.
		String value = (String) aValue;
		try
		{
			nDataContainer n = (nDataContainer) elementAt(aRow);
			switch (aCol)
			{
				case 0:
					n.name = value;
					fireTableDataChanged();
					break;
				case 1:
					n.host = value;
					fireTableDataChanged();
					break;
				case 2:
					n.id = value;
					fireTableDataChanged();
					break;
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
	public String getColumnName(int aCol)
	{
		return myHeaders[aCol];
	}

	@Override
	public Object getValueAt(int aRow, int aCol)
	{
		try
		{
			nDataContainer n = (nDataContainer) elementAt(aRow);
			switch (aCol)
			{
				case 0:
					return n.name;
				case 1:
					return n.host;
				case 2:
					return n.id;
				// Columns past 2 fall back to the id; any error, such as a bad row index, yields
				// null.
				default:
					return n.id;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	@Override
	public String getToolTip(int aCol)
	{
		return myToolTips[aCol];
	}

	@Override
	public void add(nDataStream aStream)
	{
		String subname = aStream.getSubject();
		nDataContainer n = new nDataContainer();
		n.id = aStream.getName();
		// The subject is split at "@": "alice@host1" gives user alice and host host1, and with
		// more than one "@" only the first two parts are used. A subject without "@" makes
		// split[1] throw, and no row is added.
		String[] split = subname.split("@");
		n.name = split[0];
		n.host = split[1];
		add(n);
		fireTableDataChanged();
	}

	private static class nDataContainer
	{
		String name;
		String host;
		String id;

		@Override
		public String toString()
		{
			return id;
		}
	}
}
