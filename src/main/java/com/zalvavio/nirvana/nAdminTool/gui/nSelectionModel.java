package com.zalvavio.nirvana.nAdminTool.gui;

import javax.swing.DefaultListSelectionModel;

/**
 * nSelection model for the Trees
 */

public class nSelectionModel extends DefaultListSelectionModel 
{
	/**
	 * New setSelectionInterval method - avoids the root selection
	 * @param index0 lower index for interval
	 * @param index1 higher index for interval 
	 */	
	public void setSelectionInterval(int index0, int index1)
	{
		// Row 0 (the root) is moved to 1, so the root is never selected; for example (0, 3)
		// selects rows 1 to 3.
		if (index0 == 0)
		{
			index0=1;
		}
		if (index1 == 0)
		{
			index1=1;
		}
		super.setSelectionInterval(index0, index1);
	}

	/**
	 * New addSelectionInterval method - avoids the root selection
	 * @param index0 lower index for interval
	 * @param index1 higher index for interval 
	 */		
	public void addSelectionInterval(int index0, int index1)
	{
		// Same root-avoiding rule as setSelectionInterval.
		if (index0 == 0)
		{
			index0=1;
		}
		if (index1 == 0)
		{
			index1=1;
		}
		super.addSelectionInterval(index0, index1);
	}	
}
