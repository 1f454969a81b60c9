/*
 * Tracks the selected row of an interfaces list and tells the parent panel which interface to
 * show. On each final, non-adjusting selection event it collects the selected indices. It switches
 * the parent's panel only when the first selected index changes. When the parent is the concrete
 * nRealmInterfacesPanel, it also enables or disables that panel's remove, apply and cancel
 * buttons. An empty selection falls back to the row last remembered by getSelectedRow.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmInterfacesPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmInterfacesPanelInterface;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class nInterfaceSelectionListener implements ListSelectionListener
{
	/**
	 * -1 means no row selected.
	 */
	private int mySelectedRow = -1;
	/**
	 * Updated only by getSelectedRow, which remembers any row other than -1.
	 */
	private int myLastSelectedRow = -1;
	private final nRealmInterfacesPanelInterface myParent;
	private ListSelectionModel myListSelectionModel = null;

	/**
	 * Sets the list selection model and parent panel
	 * 
	 * @param listSelectionModel the list selection model
	 * @param parent the parent panel
	 */
	public nInterfaceSelectionListener(ListSelectionModel listSelectionModel,
			nRealmInterfacesPanelInterface parent)
	{
		myListSelectionModel = listSelectionModel;
		myParent = parent;
	}

	/**
	 * Called whenever there is a change to the selection
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		nRealmInterfacesPanelInterface parent = myParent;
		if (parent == null)
		{
			return;
		}

		// Events fired while the selection is still changing, such as during a drag, are skipped.
		if (!e.getValueIsAdjusting())
		{
			int[] indices =
					getListSelectedPositions(myListSelectionModel.getMinSelectionIndex(),
							myListSelectionModel.getMaxSelectionIndex());
			if (indices.length == 0)
			{
				mySelectedRow = myLastSelectedRow;
				if(parent instanceof nRealmInterfacesPanel)
				{
					((nRealmInterfacesPanel)parent).enableRemoveButton(false);
					((nRealmInterfacesPanel)parent).enableApplyButton(false);
					((nRealmInterfacesPanel)parent).enableCancelButton(false);
				}
			}
			else
			{
				// Selecting the row that is already current does not reload the parent's panel.
				if (mySelectedRow != indices[0])
				{
					mySelectedRow = indices[0];
					parent.setPanelForInterface(mySelectedRow);
				}
				if(parent instanceof nRealmInterfacesPanel)
				{
					((nRealmInterfacesPanel)parent).enableRemoveButton(true);
					((nRealmInterfacesPanel)parent).enableApplyButton(true);
					((nRealmInterfacesPanel)parent).enableCancelButton(true);
				}
			}
		}

	}

	/**
	 * Get the currently selected row
	 * 
	 * @return the selected row
	 */
	public int getSelectedRow()
	{
		if (mySelectedRow != -1)
		{
			myLastSelectedRow = mySelectedRow;
		}
		return mySelectedRow;
	}

	/**
	 * Scans every index from min to max and keeps the selected ones. For example, min 2 and max 5
	 * with rows 2 and 4 selected give a temporary array of length 4, which is trimmed to {2, 4}.
	 */
	int[] getListSelectedPositions(int minIndex, int maxIndex)
	{
		if (minIndex != -1 && maxIndex != -1)
		{
			int[] islct = new int[maxIndex - minIndex + 1];
			int cnt = 0;
			for (int i = minIndex; i <= maxIndex; ++i)
			{
				if (myListSelectionModel.isSelectedIndex(i))
				{
					islct[cnt++] = i;
				}
			}

			int[] rv = new int[cnt];
			System.arraycopy(islct, 0, rv, 0, cnt);
			return rv;
		}
		else
		{
			return new int[0];
		}
	}

	/**
	 * Set the currently selected row
	 * 
	 * @param ind the index to set
	 */
	public void setSelectedRow(int ind)
	{
		// Values below -1 are ignored; -1 clears the selection.
		if (ind >= -1)
		{
			mySelectedRow = ind;
		}
	}
}
