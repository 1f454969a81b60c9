/*
 * Builds a dialog for forming a new cluster from realms of an enterprise that are not yet in any
 * cluster. The user moves realm names between the Available list (held in known) and the Members
 * list (held in list), using the Add and Remove buttons or by double-clicking, and types a cluster
 * name. The constructor must run initComponents first, because initOtherComponents and init both
 * use the widgets it creates. OK checks for at least two members and a non-empty name, then copies
 * the members into masters. The caller then reads MASTERS, SLAVES and NAME through getResults.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class nClusterNew extends nBaseDialog
{
	/**
	 * Realm names shown in the Available list. init fills it with the realms whose getCluster() is
	 * null, and names removed from the Members list are added back at its end.
	 */
	private List<String>		known	= new ArrayList<String>();

	/**
	 * Both this list and masters are handed by reference to the caller in getResults; masters is
	 * added to only in OkClicked, after validation passes.
	 */
	private final ArrayList<String>	slaves = new ArrayList<String>();
	private final ArrayList<String>	masters = new ArrayList<String>();
	/**
	 * Realm names chosen as members and shown in lstMasters; OkClicked requires its size to be at
	 * least 2.
	 */
	private List<String>		list	= new ArrayList<String>();
	/**
	 * Set once listeners are registered, so that a second call to initOtherComponents adds no
	 * duplicate listeners.
	 */
	private boolean			selectionInitilised;
	private JTextField			txtClusterName;
	private JList				lstMasters;
	private JList				lstAvailableRealms;
	private JButton			btnRemoveKey;
	private JButton			btnAddKey;
	/**
	 * Set to true only by CancelClicked; a successful OK leaves it false.
	 */
	private boolean wasCancelled = false;
	private nEnterprise enterprise = null;


	/** Creates new form */
	public nClusterNew(final Frame _parent, final nEnterprise _enterprise)
	{
		// _enterprise is dereferenced here and again in init, so it must not be null.
		super(_parent, _enterprise.getName());
		setTitle("Create New Cluster");
		setResizable(true);
		this.enterprise = _enterprise;
		try
		{
			// initComponents later calls setResizable(false), which overrides the earlier
			// setResizable(true). Any exception thrown while building is only logged, so the
			// dialog can still appear partly initialised.
			initComponents();
			initOtherComponents();
			init();
		}
		catch (final Exception ee)
		{
			nConstants.logger.error(ee);
		}
	}


	/**
	 * Fills the Available list from the enterprise's realms, skipping each one that already
	 * belongs to a cluster; the Members list starts empty.
	 */
	void init()
	{
		Enumeration allRealms;

		allRealms = enterprise.getRealms();
		while (allRealms.hasMoreElements())
		{
			nRealmNode element = (nRealmNode) allRealms.nextElement();
			if (element.getCluster()==null)
			{
				this.known.add(element.getName());
			}
		}
		// setListData shows a snapshot array, so later changes to known or list appear only after
		// setListData is called again, which is why every move method calls it after each change.
		lstAvailableRealms.setListData(this.known.toArray());
		lstAvailableRealms.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		lstMasters.setListData(this.list.toArray());
		lstMasters.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	}

	/**
	 * Writes the current member list, the slaves list and the raw text of the name field into
	 * _values under the keys MASTERS, SLAVES and NAME.
	 */
	@Override
	public void getResults(Hashtable _values)
	{
		_values.put("MASTERS", this.masters);
		_values.put("SLAVES", this.slaves);
		_values.put("NAME", this.txtClusterName.getText());
	}

	@Override
	public boolean wasCancelled()
	{
		return this.wasCancelled;
	}
	@Override
	public void CancelClicked()
	{
		setVisible(false);
		this.wasCancelled = true;
		dispose();
	}

	/**
	 * Validates the choices and closes the dialog; on a failed check it shows an error and stays
	 * open with all state unchanged.
	 */
	@Override
	public void OkClicked()
	{
		// For example, with one realm moved across, size is 1, so the error appears and nothing is
		// copied.
		if (this.list.size()<2)
		{
			JOptionPane.showMessageDialog(this, "You cannot create clusters with less than 2 realms","Cluster create error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only null or zero length is rejected, so a name made only of spaces passes.
		if ((this.txtClusterName.getText() ==null) || (this.txtClusterName.getText().length() == 0))
		{
			JOptionPane.showMessageDialog(this, "Cluster name is not valid","Cluster Creation Error",JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Appends every member to masters in display order; each realm becomes a master.
		for (String realm : this.list)
		{
			this.masters.add(realm);
		}

		// If hiding or disposing throws, the message is shown in an error box instead of being
		// passed up.
		try
		{
			setVisible(false);
			dispose();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(),"Cluster Creation Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Handles the Remove button and moves every selected member back to the Available list. evt is
	 * not used, and the button passes null.
	 */
	void deselectRealmNew(MouseEvent evt)
	{
		List<String> selected = null;
		// get selectedValue
		selected = lstMasters.getSelectedValuesList();
		int[] selectedIndex = lstMasters.getSelectedIndices();
		// Walks the selection from the highest index to the lowest, so each removal leaves the
		// lower indices still to be removed valid. For example, with indices [1, 3], index 3 is
		// removed first and index 1 still points at the same item.
		for (int i = selected.size() - 1; i > -1; i--)
		{
			String item = null;
			if ("MASTERS".equals("MASTERS"))
			{
				item = selected.get(i);
				int index = selectedIndex[i];
				// An index of -1 stops the whole method, so any remaining items are left in place.
				if (index == -1)
				{
					return;
				}
				this.list.remove(index);
				lstMasters.setListData(this.list.toArray());
			}
			// The returned name is appended to the end of known, not put back at its former
			// position.
			this.known.add(item);
			lstAvailableRealms.setListData(this.known.toArray());

		}
	}

	/**
	 * Handles the Add button and the Enter key on it, and moves every selected Available realm
	 * into the Members list in selection order.
	 */
	void selectRealmNew()
	{
		List<String> selected = null;
		// get selectedValue
		selected = lstAvailableRealms.getSelectedValuesList();
		for (String item : selected)
		{
			// A null value ends the loop, so items after it are not moved.
			if (item == null)
			{
				return;
			}
			// Removes by value, so if the same name appears twice, only the first occurrence
			// leaves known.
			this.known.remove(item);
			this.list.add(item);
			lstMasters.setListData(this.list.toArray());
			lstAvailableRealms.setListData(this.known.toArray());
		}
	}

	/**
	 * Double-click handler for the Members list. It moves only one item, the lowest selected one,
	 * because getSelectedValue and getSelectedIndex both report the first selected entry. evt is
	 * not used.
	 */
	void deselectRealm(MouseEvent evt)
	{
		String selected = null;
		// get selectedValue
		if ("MASTERS".equals("MASTERS"))
		{
			selected = (String) lstMasters.getSelectedValue();
			int index = lstMasters.getSelectedIndex();
			// With nothing selected, the method returns before known is touched.
			if (index == -1)
			{
				return;
			}
			this.list.remove(index);
			lstMasters.setListData(this.list.toArray());
		}
		this.known.add(selected);
		lstAvailableRealms.setListData(this.known.toArray());
	}

	/**
	 * Double-click handler for the Available list. It moves only the lowest selected realm to the
	 * end of the Members list.
	 */
	void selectRealm(MouseEvent evt)
	{
		String selected = null;
		// get selectedValue
		selected = (String) lstAvailableRealms.getSelectedValue();
		if (selected == null)
		{
			return;
		}
		// Removes by index, not by name, so the entry removed is exactly the one whose value was
		// read.
		int index = lstAvailableRealms.getSelectedIndex();
		this.known.remove(index);
		this.list.add(selected);
		lstMasters.setListData(this.list.toArray());
		lstAvailableRealms.setListData(this.known.toArray());
	}

	/**
	 * Makes the two lists mutually exclusive. A selection in one list clears the other and enables
	 * only the matching button, Add for Available and Remove for Members.
	 */
	@Override
	public void initOtherComponents()
	{
		if (this.selectionInitilised)
		{
			return;
		}
		// Both buttons start disabled until the user selects something.
		this.btnRemoveKey.setEnabled(false);
		this.btnAddKey.setEnabled(false);
		lstMasters.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// clearSelection on the other list fires that list's listener, and this
				// empty-selection check makes it return at once, which stops the two listeners
				// from triggering each other. An empty selection also leaves the button states as
				// they were.
				if (lstMasters.isSelectionEmpty())
				{
					return;
				}
				lstAvailableRealms.clearSelection();
				btnRemoveKey.setEnabled(true);
				btnAddKey.setEnabled(false);
			}
		});
		lstAvailableRealms.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (lstAvailableRealms.isSelectionEmpty())
				{
					return;
				}
				lstMasters.clearSelection();
				btnRemoveKey.setEnabled(false);
				btnAddKey.setEnabled(true);
			}
		});
		this.selectionInitilised = true;
	}
	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	private void initComponents()
	{//GEN-BEGIN:initComponents
		JButton btnOk = new JButton();
		JPanel pClusterDetails = new JPanel();
		JLabel lblChannelKey = new JLabel();
		btnRemoveKey = new JButton();
		btnAddKey = new JButton();
		JLabel lblAvailableRealms = new JLabel();
		JLabel lblClusterName = new JLabel();
		txtClusterName = new JTextField();
		JScrollPane scrollPane1 = new JScrollPane();
		lstAvailableRealms = new JList();
		JScrollPane scrollPane2 = new JScrollPane();
		lstMasters = new JList();
		JButton btnCancel = new JButton();

		// The window's close control does nothing, so the dialog closes only through OK or Cancel,
		// and wasCancelled reports true only after Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		btnOk.setText("OK");
		btnOk.setMaximumSize(new Dimension(65, 23));
		btnOk.setMinimumSize(new Dimension(65, 23));
		btnOk.setPreferredSize(new Dimension(65, 23));
		btnOk.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okBtnAction(evt);
			}
		});

		pClusterDetails.setBorder(javax.swing.BorderFactory.createTitledBorder("Cluster Details"));

		pClusterDetails.setName("pClusterDetails"); // NOI18N
		pClusterDetails.setOpaque(false);
		lblChannelKey.setText("Cluster Members:");
		lblChannelKey.setName("lblChannelKey"); // NOI18N

		btnRemoveKey.setText("Remove");
		btnRemoveKey.setMaximumSize(new Dimension(65, 23));
		btnRemoveKey.setMinimumSize(new Dimension(65, 23));
		btnRemoveKey.setName("btnRemoveKey"); // NOI18N
		btnRemoveKey.setPreferredSize(new Dimension(65, 23));
		btnRemoveKey.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Passes null because deselectRealmNew ignores the event.
				btnRemoveKeyMouseClicked(null);
			}
		});

		btnAddKey.setText("Add");
		btnAddKey.setName("btnAddKey"); // NOI18N
		btnAddKey.setPreferredSize(new Dimension(65, 23));
		btnAddKey.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				selectRealmNew();
			}
		});
		// Enter is handled on key release while the Add button has focus, performing the same move
		// as clicking it.
		btnAddKey.addKeyListener(new java.awt.event.KeyListener()
		{
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
			}
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
			}
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
				{
					selectRealmNew();
				}
			}
		});

		lblAvailableRealms.setText("Available Realms:");
		lblAvailableRealms.setName("lblAvailableRealms"); // NOI18N

		lblClusterName.setText("Cluster Name:");
		lblClusterName.setName("lblClusterName"); // NOI18N

		txtClusterName.setName("txtClusterName"); // NOI18N

		// Single clicks only change the selection, which the selection listeners handle;
		// double-clicks move the item.
		lstAvailableRealms.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				lstAvailableRealmsMouseClicked(evt);
			}
		});

		scrollPane1.setViewportView(lstAvailableRealms);

		lstMasters.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				lstMastersMouseClicked(evt);
			}
		});

		scrollPane2.setViewportView(lstMasters);

		org.jdesktop.layout.GroupLayout pClusterDetailsLayout = new org.jdesktop.layout.GroupLayout(pClusterDetails);
		pClusterDetails.setLayout(pClusterDetailsLayout);
		pClusterDetailsLayout.setHorizontalGroup(
			pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.addContainerGap()
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(lblClusterName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 88, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
			.add(txtClusterName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE))
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 111, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(scrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 173, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
			.add(btnAddKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.add(btnRemoveKey, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))))
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(lblChannelKey)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 91, Short.MAX_VALUE))
			.add(scrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))))
			.addContainerGap())
			);
		pClusterDetailsLayout.setVerticalGroup(
			pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
			.add(lblClusterName)
			.add(txtClusterName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
			.add(lblAvailableRealms, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.add(lblChannelKey))
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(pClusterDetailsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pClusterDetailsLayout.createSequentialGroup()
			.add(btnAddKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(btnRemoveKey, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
			.add(scrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
			.add(scrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE))
			.addContainerGap())
			);
		lblAvailableRealms.getAccessibleContext().setAccessibleName("");

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelBtnAction(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
			.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
			.addContainerGap()
			.add(btnOk, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(btnCancel)
			.add(4, 4, 4))
			.add(layout.createSequentialGroup()
			.addContainerGap()
			.add(pClusterDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
			.addContainerGap(20, Short.MAX_VALUE))
			);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
			.addContainerGap()
			.add(pClusterDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
			.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
			.add(btnOk, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
			.add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
			.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			);
		pack();
	}//GEN-END:initComponents

	private void lstMastersMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstMastersMouseClicked
		// Only an exact click count of 2 triggers a move, so a triple click does not move the item
		// a second time.
		if (evt.getClickCount() == 2)
		{
			deselectRealm(evt);
		}
	}//GEN-LAST:event_lstMastersMouseClicked

	private void lstAvailableRealmsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstAvailableRealmsMouseClicked
		if (evt.getClickCount() == 2)
		{
			selectRealm(evt);
		}
	}//GEN-LAST:event_lstAvailableRealmsMouseClicked

	private void btnRemoveKeyMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnRemoveKeyMouseClicked
		deselectRealmNew(evt);
	}//GEN-LAST:event_btnRemoveKeyMouseClicked

	private void cancelBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelBtnAction
		CancelClicked();
	}//GEN-LAST:event_cancelBtnAction

	private void okBtnAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okBtnAction
		OkClicked();
	}//GEN-LAST:event_okBtnAction

}
