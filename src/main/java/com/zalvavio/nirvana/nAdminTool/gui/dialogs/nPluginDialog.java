package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nInterfacePluginConfiguration;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Picks one of the plug-ins an interface supports and the URL path it is mounted on. getResults
 * gives the chosen plug-in under NAME and the path under FILEPATH.
 */
public class nPluginDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final JComboBox cbPlugins;
	private final JTextField txtPath = new JTextField("/", 20);
	private nInterfacePluginConfiguration myPlugin = null;
	private String myPath = null;
	private boolean wasCancelled = false;

	/**
	 * @param aParent the owning frame
	 * @param aPlugins the nInterfacePluginConfiguration of each plug-in offered
	 */
	public nPluginDialog(Frame aParent, Vector aPlugins)
	{
		super(aParent, "Plugin");
		cbPlugins = new JComboBox(aPlugins);
		setTitle("Add Plugin");
		setName("Add Plugin");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	public void initOtherComponents()
	{
		cbPlugins.setName("Plugin");
		txtPath.setName("Mount Point");
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createTitledBorder("Plugin"));
		form.add(new JLabel("Plugin:"));
		form.add(cbPlugins);
		form.add(new JLabel("Mount point:"));
		form.add(txtPath);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	/**
	 * A plug-in and a mount point are both needed; a mount point gets a leading "/" if it lacks
	 * one.
	 */
	public void OkClicked()
	{
		String path = txtPath.getText().trim();
		if (cbPlugins.getSelectedItem() == null || path.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Choose a plugin and enter its mount point", "Plugin Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		myPlugin = (nInterfacePluginConfiguration) cbPlugins.getSelectedItem();
		myPath = path.startsWith("/") ? path : "/" + path;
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
		if (myPlugin != null) aResults.put("NAME", myPlugin);
		if (myPath != null) aResults.put("FILEPATH", myPath);
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
