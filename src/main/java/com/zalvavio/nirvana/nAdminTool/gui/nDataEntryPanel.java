/*
 * A Swing row that pairs a caption label with a text field. The constructor stores the caption and
 * the editable flag, then jbInit builds the row. Callers read and write the text through getValue
 * and setValue, and register action listeners directly on the field.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class nDataEntryPanel extends JPanel
{
	private final JLabel myText = new JLabel();
	public final JTextField myEntryField = new JTextField();
	private final GridLayout gridLayout1 = new GridLayout();
	private final String myName;
	/**
	 * Read only once, in jbInit during construction, so later changes have no effect on
	 * editability.
	 */
	private boolean enabled = true;

	public nDataEntryPanel(String sName, boolean enabled)
	{
		myName = sName;
		this.enabled = enabled;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void jbInit()
	{
		myText.setText(myName);
		// A default GridLayout puts every component in one row, so the label and field sit side by
		// side with equal widths.
		setLayout(gridLayout1);
		myEntryField.setText("");
		myEntryField.setHorizontalAlignment(SwingConstants.LEFT);
		add(myText, null);
		add(myEntryField, null);
		if (!enabled)
		{
			myEntryField.setEditable(false);
		}
	}

	public void setAlignment(int alignment)
	{
		myEntryField.setHorizontalAlignment(alignment);
	}

	public String getValue()
	{
		return myEntryField.getText();
	}

	public void setValue(String sValue)
	{
		myEntryField.setText(sValue);
	}
	
	public void addEventListener(ActionListener handler)
	{
		// A JTextField fires action events when the user presses Enter in it.
		myEntryField.addActionListener(handler);
	}
}
