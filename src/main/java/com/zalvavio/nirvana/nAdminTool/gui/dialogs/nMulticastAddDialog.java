/*
 * Collects the settings for one new multicast configuration and, on OK, builds the
 * nMulticastConfiguration object locally without applying it. The constructor lays out the form.
 * OkClicked either stores the built object in myConfig and closes, or shows the error and keeps
 * the form open for another try. After a cancel, myConfig stays null, getResults adds nothing and
 * wasCancelled reports true.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Builds a new multicast configuration for a realm from the address, adapter, mode and uses
 * entered; getResults puts it under INTERFACE. The caller adds it to the realm.
 */
public class nMulticastAddDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final JTextField txtAddress = new JTextField(20);
	private final JTextField txtAdapter = new JTextField("0.0.0.0", 20);
	/**
	 * The position of the chosen entry in the Mode array becomes the mode byte in OkClicked, so
	 * that array's order defines the stored value.
	 */
	private final JComboBox cbMode = new JComboBox(nMulticastConfiguration.Mode);
	/**
	 * Auto start and data groups start checked; cluster and channels start unchecked.
	 */
	private final JCheckBox chkAutostart = new JCheckBox("Auto start", true);
	private final JCheckBox chkCluster = new JCheckBox("Use for cluster");
	private final JCheckBox chkDataGroups = new JCheckBox("Use for data groups", true);
	private final JCheckBox chkChannels = new JCheckBox("Use for channels");
	/**
	 * Set only by a successful OkClicked; it stays null after a cancel or a failed attempt.
	 */
	private nMulticastConfiguration myConfig = null;
	private boolean wasCancelled = false;

	public nMulticastAddDialog(Frame aParent, nRealmNode aRealm)
	{
		super(aParent, aRealm.getName());
		setTitle("Add multicast configuration to " + aRealm.getName());
		setName("Add Multicast");
		// Closing from the window frame is ignored; the shown code hides and disposes the dialog
		// only in OkClicked and CancelClicked.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	public void initOtherComponents()
	{
		txtAddress.setName("Multicast Address");
		txtAdapter.setName("Adapter");
		cbMode.setName("Mode");
		// Zero rows means as many rows as needed in two columns, so each label pairs with its
		// field and the four check boxes fill two rows of two.
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createTitledBorder("Multicast configuration"));
		form.add(new JLabel("Multicast address:"));
		form.add(txtAddress);
		form.add(new JLabel("Adapter:"));
		form.add(txtAdapter);
		form.add(new JLabel("Mode:"));
		form.add(cbMode);
		form.add(chkAutostart);
		form.add(chkCluster);
		form.add(chkDataGroups);
		form.add(chkChannels);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	/**
	 * The address and adapter are checked by the configuration itself; a refusal is shown and the
	 * dialog stays open.
	 */
	public void OkClicked()
	{
		String address = txtAddress.getText().trim();
		// The text is trimmed first, so an address of only spaces is refused here as empty.
		if (address.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "The multicast address can not be empty", "Multicast Configuration Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try
		{
			nMulticastConfiguration config = new nMulticastConfiguration(address, txtAdapter.getText().trim(), chkAutostart.isSelected());
			// The index is cast to a byte, so the first Mode entry gives 0 and the second gives 1.
			config.setMode((byte) cbMode.getSelectedIndex());
			config.setUseForCluster(chkCluster.isSelected());
			config.setUseForDataGroups(chkDataGroups.isSelected());
			config.setUseForChannel(chkChannels.isSelected());
			// Assigned only after every setter succeeds, so an exception leaves myConfig
			// unchanged.
			myConfig = config;
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Multicast Configuration Error", JOptionPane.ERROR_MESSAGE);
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
		if (myConfig != null) aResults.put("INTERFACE", myConfig);
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
