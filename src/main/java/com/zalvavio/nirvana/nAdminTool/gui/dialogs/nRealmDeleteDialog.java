/*
 * Fills a combo box with the names of the realms that the session of the container's realm node
 * lists, keeping the nRealm array in the same order so a selected index maps straight back to its
 * realm. OK asks for confirmation and then deletes that realm through the same session. Cancel, or
 * OK with nothing selected, closes the dialog as cancelled, and getResults never adds anything.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Removes one of the realms known to the container's realm. The realm is chosen from those the
 * realm's session lists, and removed on OK after a confirmation; a failure is shown and the
 * dialog stays open.
 */
public class nRealmDeleteDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nContainer myContainer;
	private final JComboBox cbRealms = new JComboBox();
	/**
	 * Starts as an empty array, so a missing session or a failed lookup leaves the combo box empty
	 * instead of the loop below meeting null.
	 */
	private nRealm[] myRealms = new nRealm[0];
	private boolean wasCancelled = false;

	public nRealmDeleteDialog(Frame aParent, nContainer aContainer)
	{
		super(aParent, aContainer.getName());
		myContainer = aContainer;
		setTitle("Remove a Realm from " + aContainer.getName());
		setName("Remove Realm");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The combo box is filled before pack, so the dialog is sized to the loaded names.
		initOtherComponents();
		pack();
	}

	private nSession getSession()
	{
		// A container that is itself a realm node supplies its own session; any other container
		// goes through getRealmNode, and a null there gives a null session.
		nRealmNode realm = myContainer instanceof nRealmNode ? (nRealmNode) myContainer : myContainer.getRealmNode();
		return realm == null ? null : realm.getSession();
	}

	public void initOtherComponents()
	{
		try
		{
			nSession session = getSession();
			if (session != null) myRealms = session.getRealms();
		}
		catch (Exception e)
		{
			// A failed lookup is only logged, and the dialog still opens with nothing to choose.
			nConstants.logger.error(e);
		}
		for (nRealm realm : myRealms)
		{
			cbRealms.addItem(realm.getName());
		}
		cbRealms.setName("Realms");
		JPanel realmPanel = new JPanel(new BorderLayout());
		realmPanel.setBorder(BorderFactory.createTitledBorder("Realm to remove"));
		realmPanel.add(cbRealms, BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(realmPanel, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	public void OkClicked()
	{
		int index = cbRealms.getSelectedIndex();
		// An empty combo box reports -1, which closes the dialog as cancelled.
		if (index < 0)
		{
			CancelClicked();
			return;
		}
		nRealm realm = myRealms[index];
		// Answering No returns without closing, so another realm can be chosen.
		if (JOptionPane.showConfirmDialog(this, "Remove realm " + realm.getName() + "?", "Confirm Removal", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			return;
		}
		try
		{
			// The session is looked up again here rather than reused from initOtherComponents.
			getSession().deleteRealm(realm);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Realm Removal Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
			return;
		}
		setVisible(false);
		dispose();
	}

	public void CancelClicked()
	{
		wasCancelled = true;
		setVisible(false);
		dispose();
	}

	public void getResults(Hashtable aResults)
	{
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
