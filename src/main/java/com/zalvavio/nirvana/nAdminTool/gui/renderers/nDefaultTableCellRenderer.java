/*
 * Supplies the shared tick, blank and text labels that the other renderers reuse. Its base
 * rendering maps true to the tick, null or false to the blank, and strings to the text label, with
 * no tool tips.
 */
package com.zalvavio.nirvana.nAdminTool.gui.renderers;

import com.zalvavio.foundation.gui.fIconLoader;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class nDefaultTableCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Field access is package level, so the subclasses in this package can reconfigure these
	 * labels directly.
	 */
	final JLabel tickIcon = new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));
	final JLabel blankIcon = new JLabel("");
	final JLabel text = new JLabel("");

	public nDefaultTableCellRenderer()
	{
		// JLabel is transparent by default; making it opaque lets the yellow or white background
		// set per cell actually paint. Subclass constructors run this first.
		text.setOpaque(true);
		blankIcon.setOpaque(true);
		tickIcon.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel r = null;

		if (value == null)
		{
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
