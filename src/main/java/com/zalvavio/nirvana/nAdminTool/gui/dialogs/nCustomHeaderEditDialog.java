package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Edits one custom HTTP header row: its key, its value and the user agents it is sent to.
 * getResults puts them under RESULTS as a String[3] in that order.
 */
public class nCustomHeaderEditDialog extends nDialog
{
	private static final long serialVersionUID = 1L;
	private String[] myResults = null;

	/**
	 * @param aParent the owning frame
	 * @param aKey the header key shown at first ("" for a new row)
	 * @param aValue the header value shown at first
	 * @param aUserAgents the user agents shown at first
	 */
	public nCustomHeaderEditDialog(Frame aParent, String aKey, String aValue, String aUserAgents)
	{
		super(aParent, "Custom Header", true);
		setName("Custom Header");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		init(new entryConfig[] {
				new entryConfig("Header Key", true, aKey),
				new entryConfig("Header Value", true, aValue),
				new entryConfig("User Agents", true, aUserAgents)});
	}

	/**
	 * A header needs a key; without one the dialog stays open.
	 */
	protected void OK_Button()
	{
		String key = getItemText(0).trim();
		if (key.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "The header key can not be empty", "Custom Header Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		myResults = new String[] {key, getItemText(1), getItemText(2)};
		setVisible(false);
		dispose();
	}

	protected void cancel_Button()
	{
	}

	public void getResults(Hashtable aResults)
	{
		if (myResults != null) aResults.put("RESULTS", myResults);
	}
}
