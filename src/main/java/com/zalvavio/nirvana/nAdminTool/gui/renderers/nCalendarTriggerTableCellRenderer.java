/*
 * Renders calendar trigger table cells through the three labels inherited from the default
 * renderer: a tick for true, a blank for null or false, and the value's text for strings. Each
 * chosen label takes the model's tool tip for its column, with a yellow background when selected
 * and white otherwise.
 */
package com.zalvavio.nirvana.nAdminTool.gui.renderers;

import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nCalendarTriggerTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

public class nCalendarTriggerTableCellRenderer extends nDefaultTableCellRenderer
{
	private final nCalendarTriggerTableModel myModel;
	
	public nCalendarTriggerTableCellRenderer(nCalendarTriggerTableModel model)
	{
		myModel = model;
	}

	/**
	 * The same label objects are reconfigured and returned for every cell. JTable paints each one
	 * straight away, so no state needs to survive between calls. The row, focus and table
	 * arguments play no part.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel r = null;

		if (value == null)
		{
			blankIcon.setToolTipText(myModel.getToolTip(column));
			if (isSelected)
			{
				blankIcon.setBackground(Color.yellow);
			}
			else
			{
				blankIcon.setBackground(Color.white);
			}
			r = blankIcon;
		}
		else
		{
			if (value instanceof Boolean)
			{
				if (((Boolean) value).booleanValue())
				{
					tickIcon.setToolTipText(myModel.getToolTip(column));
					if (isSelected)
					{
						tickIcon.setBackground(Color.yellow);
					}
					else
					{
						tickIcon.setBackground(Color.white);
					}
					r = tickIcon;
				}
				else
				{
					blankIcon.setToolTipText(myModel.getToolTip(column));
					if (isSelected)
					{
						blankIcon.setBackground(Color.yellow);
					}
					else
					{
						blankIcon.setBackground(Color.white);
					}
					r = blankIcon;
				}
			}
			else
			{
				if (value instanceof String)
				{
					text.setText((String) value);
					text.setToolTipText(myModel.getToolTip(column));
					if (isSelected)
					{
						text.setBackground(Color.yellow);
					}
					else
					{
						text.setBackground(Color.white);
					}
					r = text;
				}
			}
		}
		return r;
	}
}
