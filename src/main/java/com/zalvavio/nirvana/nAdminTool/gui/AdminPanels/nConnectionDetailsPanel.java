package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel will show the details about a given connection
 *
 */
class nConnectionDetailsPanel extends JPanel
{
	private final JLabel myUser            = new JLabel("");		//!< user for this connection
	private final JLabel myHost            = new JLabel("");		//!< Host machine for the connection
	private final JLabel myProtocol        = new JLabel("");		//!< Protocol the connection is coming up
	private final JLabel myConnection      = new JLabel("");		//!< Realm connection
	private final JLabel myConnID          = new JLabel("");		//!< id for this connection
	private final JLabel myJavaVersion     = new JLabel("");		//!< Java version
	private final JLabel myOSName          = new JLabel("");		//!< Os name
	private final JLabel myOSVersion       = new JLabel("");		//!< Os version
	private final JLabel myBuildName       = new JLabel("");		//!< Product build name/number
	private final JLabel myBuildDate       = new JLabel("");		//!< Product build date
	private final JLabel isMulticastEnabled = new JLabel("");
	private final JLabel requirePriorityConnection = new JLabel("");
	private final JLabel mySessionName = new JLabel("");

	/**
	 * Default Constructor.
	 */
	public nConnectionDetailsPanel()
	{
		// Left column holds connection details and right column holds the client environment.
		// GridLayout(1,2) gives them equal width.
		fStatusPanel left_panel = new fStatusPanel();
		left_panel.addStatus(new JLabel("User:"), myUser);
		left_panel.addStatus(new JLabel("Host:"), myHost);
		left_panel.addStatus(new JLabel("Protocol:"), myProtocol);
		left_panel.addStatus(new JLabel("Connection:"), myConnection);
		left_panel.addStatus(new JLabel("Connection ID:"), myConnID);
		left_panel.addStatus(new JLabel("Multicast Enabled:"), isMulticastEnabled);
		left_panel.addStatus(new JLabel("Requested Priority Connection:"), requirePriorityConnection);

		fStatusPanel right_panel = new fStatusPanel();
		right_panel.addStatus(new JLabel("Language / Version:"), myJavaVersion);
		right_panel.addStatus(new JLabel("OS:"), myOSName);
		right_panel.addStatus(new JLabel("OS Version:"), myOSVersion);
		right_panel.addStatus(new JLabel("Build Number:"), myBuildName);
		right_panel.addStatus(new JLabel("Build Date:"), myBuildDate);
		right_panel.addStatus(new JLabel("Session Name:"), mySessionName);
		left_panel.setBorder(BorderFactory.createTitledBorder("Connection Details"));
		right_panel.setBorder(BorderFactory.createTitledBorder("Client Environment"));

		setLayout(new GridLayout(1,2));
		add(left_panel);
		add(right_panel);
		setName("Connection Details");
	}

	/**
	 * Update the details with the supplied details
	 * @param details the details to use.
	 */
	public void register(nConnectionDetails details)
	{
		// Expects at least one subject, whose first entry has the form user@host. For example,
		// "user1@host1" gives user "user1" and host "host1". With no '@', the whole subject is the
		// user and the host is empty.
		String sub = details.getSubject()[0];
		// Splits at the first '@', so any later '@' stays in the host part.
		int ep = sub.indexOf('@');
		myUser.setText((ep >= 0 ? sub.substring(0,ep) : sub).trim());
		myHost.setText(ep >= 0 ? sub.substring(ep+1).trim() : "");
		myProtocol.setText(details.getProtocol());
		myConnection.setText(details.getRealmName());
		myConnID.setText(details.getId());
		myJavaVersion.setText(details.getLanguageVersion());
		myOSName.setText(details.getOSName());
		myOSVersion.setText(details.getOSVersion());
		myBuildName.setText(details.getBuildNumber());
		myBuildDate.setText(details.getBuildDate());
		// Flags are shown as the text "true" or "false".
		isMulticastEnabled.setText(Boolean.toString(details.isMulticastEnabled()));
		requirePriorityConnection.setText(Boolean.toString(details.requirePriorityConnection()));
		mySessionName.setText(details.getSessionName());	
	}
}
