/*
 * Connects the admin tool to a realm. A dialog collects the URL, username and password. A
 * short-lived admin session to that URL then reads the name the server gives its realm. If the
 * frame already holds a realm of that name, a clustered one is refused; otherwise the user must
 * confirm replacing the old connection, which is then disconnected. The probe session is closed,
 * and the realm is loaded through nInitialRealmLoad with the entered details. The menu action just
 * calls connectToRealm with no preset URL or username.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nInitialRealmLoad;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * @exclude 
 * This class deals with the action of adding a realm to an enterprise
 */
public class nRealmConnection implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nRealmConnection(nEnterpriseMainFrame parent) {
		this.myFrame = parent;
	}

	public static void connectToRealm(nEnterpriseMainFrame frame, String url, String username)
	{
		Hashtable<String, String> params = nDialogHelper.getConnectToRealmDialog(url, username);
		// A null map means the dialog was dismissed, so nothing is connected or loaded.
		if (params == null) return;

		url = params.get("RESULT");
		username = params.get("RESULT_username");
		String password = params.get("RESULT_password");

		if (url != null) {
			nSession session = null;
			try
			{
				// This session is used only to learn the server's realm name, which is the key
				// frame.realmNodes is searched by.
				session = nAdminSessionFactory.createAdmin(new nSessionAttributes(url));
				session.init();
				String rname = session.getServerRealmName();
				nRealmNode realm = frame.realmNodes.getRealm(rname);
				if (realm != null) {
					if (realm.isClustered())
					{
						JOptionPane.showMessageDialog(frame, "You are already connected to clustered realm " + realm.getName() + " as " + realm.getSession().getUsername() + ".\nYou must disconnect first, to change that.", "Invalid Action", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Declining keeps the existing connection as it is. Accepting removes the old
					// realm from the frame and closes it before the fresh load below.
					if (JOptionPane.showConfirmDialog(frame, "The realm server is already connected. Would you like to update the realm connection details?", "Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					{
						return;
					}
					//need to disconnect from the old realm
					nRealmDisconnect.disconnectRealm(realm, frame, url);
				}
			} catch (nIllegalArgumentException nie) {
				// A malformed URL stops here, so no load is attempted.
				JOptionPane.showMessageDialog(frame, "Invalid Realm URL. Please check the Realm URL ", "Realm URL Input issue", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (Exception e) {

			} finally {
				// The probe session is closed after a match, an early return or a failure. Any
				// exception from closing it is ignored.
				try {
					nAdminSessionFactory.close(session);
				} catch (nIllegalArgumentException e1) {
				}
			}
		}
			
		//load the realm
		final String furl = url;
		final String fun = username;
		final String fpw = password;
		// The load is reached whenever the method has not returned earlier. This includes a null
		// URL, where the probe is skipped, and other probe exceptions, which the empty catch
		// passes over.
		new nInitialRealmLoad(frame, furl,fun,fpw);
	}

	public void actionPerformed(ActionEvent e) {
		connectToRealm(myFrame, null, null);
	}

}
