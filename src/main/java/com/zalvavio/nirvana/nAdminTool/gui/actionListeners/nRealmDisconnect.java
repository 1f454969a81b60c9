/*
 * Removes a realm connection from the admin tool. The menu action asks which realm to drop and
 * refuses when its first connection URL matches the frame's default RNAME. It then asks for
 * confirmation and calls disconnectRealm. nRealmConnection also calls disconnectRealm when it
 * replaces a connection. disconnectRealm takes the realm out of the frame's realmNodes, myRealms
 * and realms collections, drops its zone membership when there is one, and closes the realm node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * @exclude 
 * This class deals with the action of removing a realm from an enterprise
 */
public class nRealmDisconnect implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nRealmDisconnect(nEnterpriseMainFrame parent) {
		this.myFrame = parent;
	}

	/**
	 * Package-private, so nRealmConnection can reuse it. The realm name keys the first two
	 * removals, and url keys the third.
	 */
	static void disconnectRealm(nRealmNode localRealm, nEnterpriseMainFrame frame, String url)
	{
		frame.realmNodes.delChild(localRealm.getName());
		frame.myRealms.remove(localRealm.getName());
		frame.realms.remove(url);

		nZone zn;
		try {
			// Looking up the zone goes through the realm's session. If the session is not
			// connected, the error is logged and the zone step is skipped.
			zn = localRealm.getZoneManager().getZone();

			if (zn != null) {
				// A realm is removed from the zone view only when it is listed there as a member
				// of that zone.
				if (frame.zoneNodes.containsZoneMember(localRealm, zn)) {
					frame.zoneNodes.removeZoneNode(localRealm, zn);
				}
			}
		} catch (nSessionNotConnectedException e) {
			nConstants.logger.error(e.getMessage());
		} finally {
			// The realm is closed even when the zone lookup fails, so the connection is released
			// in both cases.
			localRealm.close();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		try {
			// A null result means the dialog was cancelled, so nothing is disconnected.
			Hashtable<String, String> params = nDialogHelper.getRealmDisconnectDialog(myFrame.myEnterprise);
			if (params == null) return;

			String realmName = params.get("RESULT");
			nRealmNode realm = myFrame.realmNodes.getRealm(realmName);
			String url = "";
			// The realm's URL is read from the first connection detail of its session. If no realm
			// matches the chosen name, this throws, and the catch below reports it.
			url = realm.getSession().getAttributes().getConnectionDetail(0);

			//strip a trailing slash so the url can be compared with the default RNAME
			if (url.endsWith("/")) {
				// For example, "a/b/" becomes "a/b", so it can match an RNAME written without the
				// slash.
				url = url.substring(0,url.length()-1);
			}

			// The default RNAME connection is never removed from here; the user is told to change
			// the configuration instead.
			if (url.equals(myFrame.myRname)) {
				JOptionPane.showMessageDialog(myFrame, "Cannot remove connection to default RNAME [" + myFrame.myRname + "]. Please remove the contents of your realms.cfg file, and change your RNAME manually to permanently remove this connection", "Realm Disconnection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			int realmChoice = JOptionPane.showConfirmDialog(myFrame, "Disconnect from " + realm.getName() + "?", "Confirm Disconnect", JOptionPane.YES_NO_CANCEL_OPTION);
			// Only an explicit Yes goes ahead. No, Cancel or closing the dialog all abort.
			if (realmChoice != JOptionPane.YES_OPTION) return;

			disconnectRealm(realm, myFrame, url);

		} catch (Exception ex) {
			// Any failure in the steps above is shown to the user and also logged.
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Realm Disconnect Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(ex);
		}
	}

}
