/*
 * Feeds a tree table of plugin settings built on a shared vector that is held by reference. A
 * RootNode sits at the top and its children are the vector's elements. Each nPluginConfiguration
 * expands into its entries, and nPluginConfigEntry nodes are leaves. getChildCount, getChild and
 * getValueAt each choose their behaviour by the node's runtime type.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.configuration.gui.fAbstractTreeTableModel;
import com.zalvavio.foundation.configuration.gui.fTreeTableModel;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;

import java.util.Vector;

public class nPluginTableModel extends fAbstractTreeTableModel
{
	private final Vector myBaseVector;
	private static final String[] cNames =
	{
	    "Parameter",
	    "Value",
	    "Description"
	};
	private static final Class[] cTypes =
	{
	    fTreeTableModel.class,
	    String.class,
	    String.class
	};

	public nPluginTableModel(Vector vector)
	{
		super(null);
		myBaseVector = vector;
		// Setup root of tree
		this.root = new RootNode();
	}

	public int getChildCount(Object node)
	{
		if (node instanceof RootNode)
		{
			return myBaseVector.size();
		}
		if (node instanceof Vector)
		{
			return ((Vector) node).size();
		}
		if (node instanceof nPluginConfiguration)
		{
			return ((nPluginConfiguration) node).size();
		}
		if (node instanceof nPluginConfigEntry)
		{
			return 0;
		}
		// Unknown node types count as leaves.
		return 0;
	}

	public Object getChild(Object parent, int index)
	{
		if (parent instanceof RootNode)
		{
			// The root's children are looked up through the Vector branch, using the base vector.
			return getChild(myBaseVector, index);
		}
		if (parent instanceof Vector)
		{
			return ((Vector) parent).elementAt(index);
		}
		if (parent instanceof nPluginConfiguration)
		{
			return ((nPluginConfiguration) parent).elementAt(index);
		}
		if (parent instanceof nPluginConfigEntry)
		{
			return ((nPluginConfigEntry) parent).getName();
		}
		return null;
	}

	public int getColumnCount()
	{
		return cNames.length;
	}

	public String getColumnName(int column)
	{
		return cNames[column];
	}

	public Class getColumnClass(int column)
	{
		return cTypes[column];
	}

	public Object getValueAt(Object node, int column)
	{
		// A plain Vector node shows the element at the column's index, so column 1 shows element
		// 1.
		if (node instanceof Vector)
		{
			Vector vec = (Vector) node;
			return vec.elementAt(column);
		}
		if (node instanceof nPluginConfiguration)
		{
			nPluginConfiguration rowData = (nPluginConfiguration) node;
			switch (column)
			{
			case 0:
				return rowData.getName();
			case 1:
				return rowData.getMountPoint();
			case 2:
				// The description column of a configuration row always shows fixed text.
				return "URL File Path";
			default:
				// Columns beyond the third show their own index as text, such as "3" for column 3.
				return "" + column;
			}
		}
		if (node instanceof nPluginConfigEntry)
		{
			nPluginConfigEntry rowData = (nPluginConfigEntry) node;
			switch (column)
			{
			case 0:
				return rowData.getName();
			case 1:
				return rowData.getValue();
			case 2:
				return rowData.getDescription();
			default:
				return "" + column;
			}
		}
		// The root and any unknown node have no cell values.
		return null;
	}

	/**
	 * Cells are read-only: edits are dropped.
	 */
	public void setValueAt(Object value, Object node, int column)
	{

	}

	/**
	 * These methods change the shared vector directly, and no tree change event is fired here.
	 */
	public void add(nPluginConfiguration plug)
	{
		myBaseVector.addElement(plug);
	}

	public void remove(nPluginConfiguration plug)
	{
		myBaseVector.remove(plug);
	}

    public Vector
    getData()
    {
        return(myBaseVector);
    }

	public static class RootNode
	{
		private String myName = null;

		public RootNode()
		{
			myName = "Plugin Configuration";
		}

		public String getName()
		{
			return myName;
		}

		public String toString()
		{
			return getName();
		}
	}
}
