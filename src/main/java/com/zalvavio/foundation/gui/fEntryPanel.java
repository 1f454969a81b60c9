/*
 * Shows a label beside one input chosen at construction: a text field, a password field, or a
 * read-only label when the panel is not editable. Each constructor stores the name, flags and
 * optional action listener, then calls jbInit, which lays the two components out in a grid.
 * setValue writes the same text into all three value components. getValue reads the password field
 * in password mode and the text field otherwise.
 */
package com.zalvavio.foundation.gui;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class fEntryPanel extends JPanel
{
	JLabel myText = new JLabel();
	JTextField myEntryField = new JTextField();
	JPasswordField myPasswordField=new JPasswordField();
	JLabel myValue = new JLabel();
	/**
	 * With no arguments the grid puts every added component in one row, so the label and the input
	 * share the width equally.
	 */
	GridLayout gridLayout1 = new GridLayout();
	
	String myName;
	/**
	 * Read by jbInit to pick the input; isPassword is read again by getValue to pick which field
	 * to read.
	 */
	boolean isEditable;
	boolean isPassword;
	ActionListener myListener;

	public fEntryPanel()
	{
		this("Text Here");
		setOpaque(false);
	}

	public fEntryPanel(String name)
	{
		this(name,true,null);
	}

	public fEntryPanel(String name, boolean editable)
	{
		this(name,editable,null);
	}

	public fEntryPanel(String name, boolean editable, boolean password)
	{
		this(name,editable,password,null);
	}

	public fEntryPanel(String name, boolean editable, ActionListener listener)
	{
		setOpaque(false);
		myName=name;
		isEditable=editable;
		myListener = listener;

		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public fEntryPanel(String name, boolean editable, boolean password, ActionListener listener)
	{
		myName=name;
		isEditable=editable;
		isPassword=password;
		myListener = listener;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void jbInit() throws Exception
	{
		myText.setText(myName);
		setLayout(gridLayout1);
		myEntryField.setText("");		
		myText.setFont(new Font("Dialog", Font.PLAIN, 11));	
		myEntryField.setFont(new Font("Dialog", Font.PLAIN, 11));	
		myValue.setFont(new Font("Dialog", Font.PLAIN, 11));	
		add(myText, null);
		if (isEditable)
		{
			if (isPassword)
			{
				myPasswordField.setText(myValue.getText());
				if (myListener!=null) myPasswordField.addActionListener(myListener);
				add(myPasswordField,null);
			}
			else
			{
				add(myEntryField, null);
				if (myListener!=null) myEntryField.addActionListener(myListener);
			}
		}
		else
		{
			add(myValue,null);
		}
	}

	public void setAlignment(int alignment)
	{
		myEntryField.setHorizontalAlignment(alignment);
	}

	public String getValue()
	{
		// A read-only panel shows myValue but still returns the text field's contents, which
		// setValue keeps equal to the displayed text.
		if (isPassword) return String.valueOf(myPasswordField.getPassword()); else return  myEntryField.getText();
	}

	public void setValue(String value)
	{
		myPasswordField.setText(value);
		myEntryField.setText(value);
		myValue.setText(value);
	}

	public void addListenerToChanges(KeyListener listener)
	{
		// The key listener is attached to both the plain text field and the password field.
		myEntryField.addKeyListener(listener);
		myPasswordField.addKeyListener(listener);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// The plain text field and the password field follow the enabled state.
		myEntryField.setEnabled(b);
		myPasswordField.setEnabled(b);
	}
}
