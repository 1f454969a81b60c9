/*
 * Creates a new data group on the container's realm, or, in add mode, puts existing realm data
 * groups into the container's own data group. The constructor builds one of two forms, depending
 * on the mode, before pack. OkClicked does the realm work straight away. On any failure it shows
 * an error and keeps the dialog open. The caller reads the outcome through wasCancelled and
 * getResults after the dialog closes.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Creates a data group on the container's realm, or, in add mode, adds existing data groups of
 * the realm to the container's data group. A group created under a data group is added to it.
 * The work is done on OK; a failure is shown and the dialog stays open. getResults gives NAME for
 * a created group, or DATAGROUPS (a List of names) for added ones.
 */
public class nDataGroupCreateDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nContainer myContainer;
	private final boolean isAdd;
	private final JTextField txtName = new JTextField(20);
	private final JCheckBox chkMulticast = new JCheckBox("Multicast enabled");
	private final JTextField txtPriority = new JTextField("0", 4);
	private final JList lstGroups = new JList();
	/**
	 * Starts as an empty array, so a failed load in add mode leaves an empty list rather than a
	 * null.
	 */
	private nDataGroup[] myGroups = new nDataGroup[0];
	private String myName = null;
	private final List<String> myAdded = new ArrayList<String>();
	private boolean wasCancelled = false;

	/**
	 * @param aParent the owning frame
	 * @param aContainer the data groups container or data group the dialog was opened on
	 * @param aAdd true to add existing groups, false to create one
	 */
	public nDataGroupCreateDialog(Frame aParent, nContainer aContainer, boolean aAdd)
	{
		super(aParent, aContainer.getName());
		myContainer = aContainer;
		isAdd = aAdd;
		setTitle(aAdd ? "Add Data Groups to " + aContainer.getName() : "Create Data Group");
		setName(aAdd ? "Add Data Group" : "Create Data Group");
		// The window's close button does nothing, so the dialog ends only through OK or Cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	private nSession getSession()
	{
		return myContainer.getRealmNode().getSession();
	}

	public void initOtherComponents()
	{
		JPanel form;
		if (isAdd)
		{
			try
			{
				// A failure here is only logged, and the list then shows no groups.
				myGroups = getSession().getDataGroups();
			}
			catch (Exception e)
			{
				nConstants.logger.error(e);
			}
			// Names are filled in myGroups order, so a selected list index is also an index into
			// myGroups, which OkClicked relies on.
			String[] names = new String[myGroups.length];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = myGroups[i].getName();
			}
			lstGroups.setListData(names);
			lstGroups.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			lstGroups.setName("Data Groups");
			form = new JPanel(new BorderLayout());
			form.setBorder(BorderFactory.createTitledBorder("Data groups to add"));
			form.add(new JScrollPane(lstGroups), BorderLayout.CENTER);
		}
		else
		{
			txtName.setName("Data Group Name");
			chkMulticast.setName("Multicast");
			txtPriority.setName("Priority");
			form = new JPanel(new GridLayout(3, 2, 5, 5));
			form.setBorder(BorderFactory.createTitledBorder("Data group details"));
			form.add(new JLabel("Name:"));
			form.add(txtName);
			form.add(new JLabel("Priority:"));
			form.add(txtPriority);
			form.add(new JLabel(""));
			form.add(chkMulticast);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	public void OkClicked()
	{
		try
		{
			if (isAdd)
			{
				// Add mode needs the container to be a data group node. Any other container makes
				// this cast throw, and the outer catch shows the error and keeps the dialog open.
				nDataGroup parent = ((nDataGroupNode) myContainer).getDataGroup();
				for (int index : lstGroups.getSelectedIndices())
				{
					// If an add throws partway through the loop, groups added before it stay added
					// and stay recorded in myAdded.
					parent.add(myGroups[index]);
					myAdded.add(myGroups[index].getName());
				}
			}
			else
			{
				String name = txtName.getText().trim();
				if (name.length() == 0)
				{
					JOptionPane.showMessageDialog(this, "Data group name can not be empty", "Data Group Creation Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				int priority;
				try
				{
					// The text is trimmed first, so " 7 " gives 7. Negative values such as "-3"
					// are accepted.
					priority = Integer.parseInt(txtPriority.getText().trim());
				}
				catch (NumberFormatException e)
				{
					JOptionPane.showMessageDialog(this, "Priority must be a number", "Data Group Creation Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				nDataGroup group = getSession().createDataGroup(name, null, null, chkMulticast.isSelected(), priority);
				// A group created under a data group is also added to it. If that add throws, the
				// group already exists but myName stays null.
				if (myContainer instanceof nDataGroupNode)
				{
					((nDataGroupNode) myContainer).getDataGroup().add(group);
				}
				// Set only after the create, and any add, have succeeded, so NAME is reported only
				// for a finished creation.
				myName = name;
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Data Group Error", JOptionPane.ERROR_MESSAGE);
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
		if (myName != null) aResults.put("NAME", myName);
		// In add mode with nothing selected, OK still closes the dialog, but no DATAGROUPS key is
		// set.
		if (!myAdded.isEmpty()) aResults.put("DATAGROUPS", myAdded);
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
