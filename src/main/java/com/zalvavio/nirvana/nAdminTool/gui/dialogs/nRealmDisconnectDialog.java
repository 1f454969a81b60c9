/*
 * Lists the names of the enterprise's realms in a combo box, in the order the enterprise
 * enumerates them, and records the chosen name when OK is pressed. OK and Cancel both hide and
 * dispose the dialog, and the caller then checks wasCancelled and reads the name through
 * getResults.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Picks one of the connected realms to disconnect from; getResults puts its name under RESULT.
 */
public class nRealmDisconnectDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nEnterprise myEnterprise;
	private final JComboBox cbRealms = new JComboBox();
	private String myResult = null;
	private boolean wasCancelled = false;

	public nRealmDisconnectDialog(Frame aParent, nEnterprise aEnterprise)
	{
		super(aParent, aEnterprise.getName());
		myEnterprise = aEnterprise;
		setTitle("Disconnect from a Realm");
		setName("Disconnect from a Realm");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	public void initOtherComponents()
	{
		Enumeration realms = myEnterprise.getRealms();
		while (realms.hasMoreElements())
		{
			// Each element is cast to nNode to get its name, and only the names are stored, so the
			// result is a name rather than a node.
			cbRealms.addItem(((nNode) realms.nextElement()).getName());
		}
		cbRealms.setName("Realms");
		JPanel realmPanel = new JPanel(new BorderLayout());
		realmPanel.setBorder(BorderFactory.createTitledBorder("Realm to disconnect from"));
		realmPanel.add(cbRealms, BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(realmPanel, BorderLayout.CENTER);
		getContentPane().add(buttons(this), BorderLayout.SOUTH);
	}

	/**
	 * The OK and Cancel buttons of the small dialogs in this package.
	 */
	static JPanel buttons(final nBaseDialog aDialog)
	{
		JButton ok = new JButton("OK");
		ok.setName("OK");
		// Each button calls back into the given dialog, so the same panel serves any nBaseDialog,
		// including nRealmDeleteDialog.
		ok.addActionListener(e -> aDialog.OkClicked());
		JButton cancel = new JButton("Cancel");
		cancel.setName("Cancel");
		cancel.addActionListener(e -> aDialog.CancelClicked());
		// Right alignment puts OK and then Cancel at the right edge of the panel.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(ok);
		panel.add(cancel);
		return panel;
	}

	/**
	 * With no realm to choose the dialog counts as cancelled.
	 */
	public void OkClicked()
	{
		// The cast holds because only names were added; an empty combo box gives null here.
		myResult = (String) cbRealms.getSelectedItem();
		wasCancelled = myResult == null;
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
		// After Cancel myResult is still null and nothing is added.
		if (myResult != null) aResults.put("RESULT", myResult);
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
