package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Asks for the URL of a realm to connect to, and the user name and password to connect with.
 * getResults gives RESULT (the URL), RESULT_username and RESULT_password; empty fields are left
 * out.
 */
public class nRealmConnectDialog extends nDialog
{
	private static final long serialVersionUID = 1L;
	private String myUrl = null;
	private String myUsername = null;
	private String myPassword = null;

	/**
	 * @param aParent the owning frame
	 * @param aUrl the URL shown at first, may be null
	 * @param aUsername the user name shown at first, may be null
	 */
	public nRealmConnectDialog(JFrame aParent, String aUrl, String aUsername)
	{
		super(aParent, "Connect to Realm", true);
		setName("Connect to Realm");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		init(new entryConfig[] {
				new entryConfig("Realm URL", true, aUrl),
				new entryConfig("Username", true, aUsername),
				new entryConfig("Password", true)});
	}

	/**
	 * An empty URL is refused and the dialog stays open.
	 */
	protected void OK_Button()
	{
		String url = getItemText(0).trim();
		if (url.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "The realm URL can not be empty", "Realm Connection Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		myUrl = url;
		myUsername = getItemText(1).trim();
		myPassword = getItemText(2);
		setVisible(false);
		dispose();
	}

	protected void cancel_Button()
	{
	}

	public void getResults(Hashtable aResults)
	{
		if (myUrl != null) aResults.put("RESULT", myUrl);
		if (myUsername != null && myUsername.length() > 0) aResults.put("RESULT_username", myUsername);
		if (myPassword != null && myPassword.length() > 0) aResults.put("RESULT_password", myPassword);
	}
}
