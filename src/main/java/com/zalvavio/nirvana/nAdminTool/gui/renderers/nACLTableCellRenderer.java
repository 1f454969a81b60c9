/*
 * Renders ACL table cells with the three shared labels from the default renderer: a tick for true,
 * a blank for null or false, and centred text for strings. Each label carries the model's tool tip
 * for its column. Selected rows get a yellow background and other rows white, and the base
 * constructor makes the labels opaque so that these colours paint.
 */
package com.zalvavio.nirvana.nAdminTool.gui.renderers;

import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nACLTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class nACLTableCellRenderer extends nDefaultTableCellRenderer
{
	private final nACLTableModel myModel;
	
	public nACLTableCellRenderer(nACLTableModel model)
	{
		myModel = model;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel r = null;
		if (value == null)
		{
			// The tool tip depends only on the column, so every row of a column shows the same
			// hint.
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
					// Only this renderer centres its text; the other renderers leave the label's
					// default alignment.
					text.setHorizontalAlignment(SwingConstants.CENTER);
					r = text;
				}
			}
		}
		return r;
	}
}
