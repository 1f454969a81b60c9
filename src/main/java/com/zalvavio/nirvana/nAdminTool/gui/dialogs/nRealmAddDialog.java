/*
 * Dialog that takes a realm's RNAME and an optional mount point, and adds that realm under the
 * admin tree node it was opened on. OkClicked checks the fields and finds the realm node that owns
 * the container: the node itself, the realm behind a link, or the nearest such ancestor of any
 * other container. It refuses realms already in that node's cluster, then calls addRealm on that
 * realm node's session. realmNameAt and alreadyInCluster open short-lived sessions to the entered
 * RNAME and close them again. The mount checkbox shows or hides the mount point row, and Cancel
 * closes the dialog through CancelClicked.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * OkClicked, CancelClicked, getResults and wasCancelled are the methods the base dialog's comments
 * ask subclasses to provide; the constructor hands the container's name to nBaseDialog.
 */
public class nRealmAddDialog extends nBaseDialog {


	/**
	 * Set to true only by CancelClicked; a successful OK closes the dialog with it still false.
	 */
	private boolean wasCancelled;

	/* Editable components in the gui */
    private final nContainer myContainer;
	/**
	 * The single RNAME typed here becomes the one-entry interface list of the new realm.
	 */
	private JTextField txtRNAME;
	private JCheckBox chkMount;
	private JTextField txtMountPoint;
	private JLabel lblMountPoint;

    /**
     * The container decides which branch of OkClicked runs, so it is kept for the dialog's whole
     * life.
     */
    public nRealmAddDialog(Frame parent, nContainer cont) {
        super(parent, cont.getName());
		/* Initialize any instance variables */
		wasCancelled = false;
        myContainer = cont;

		// One leading slash is stripped for display, so an absolute path "/r1/dir" gives the title
		// "Add a realm to r1/dir".
		setTitle("Add a realm to "+((myContainer.getAbsolutePath().startsWith("/"))?myContainer.getAbsolutePath().substring(1):myContainer.getAbsolutePath()));
		setResizable(false);
		// A failure while building the components is only logged at failure level, so the
		// constructor still returns a dialog.
		try {
			initComponents();
			initOtherComponents();
		}catch (Exception e){
			fLogger.log.report(fLogger.sFailure, e);
		}
    }

    /** A class must implement this method if it actually uses the OK button */
    public void OkClicked() {
        // Passed as the name of the new nRealm; only the folder branch without a mount point
        // replaces it, with the name the server reports.
        String realmName = "unknown";
        String rname = txtRNAME.getText();
        String mountPoint = txtMountPoint.getText();

		if (realmName.equals("")) {
			JOptionPane.showMessageDialog(this, "Realm name can not be empty", "Realm Add Error",
					JOptionPane.ERROR_MESSAGE);
			return;

		}
		// An empty RNAME stops here with the dialog still open, so the user can correct it.
		if (rname.equals("")) {
			JOptionPane.showMessageDialog(this, " Realm details must describe an interface on the new realm", "Realm Add Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A relative mount point gains a leading slash, so "sub" becomes "/sub"; an empty one
		// stays empty and means "no mount point".
		if (!mountPoint.equals("")) {
			if (!mountPoint.startsWith("/")) {
				mountPoint = "/" + mountPoint;
			}
		}

		try {
			// nRealm and nSessionAttributes take an array of interfaces; this dialog always
			// supplies exactly one.
			String[] rnames = new String[1];
			rnames[0] = rname;
			// The node type picks how the owning realm node is found and how the mount point is
			// built.
			if (myContainer instanceof nRealmNode) {
				nRealmNode rn = (nRealmNode) myContainer;
				// When the realm is already a cluster member, the user has been told and the
				// dialog stays open.
				if (alreadyInCluster(rn, rnames)) {
					return;
				}

				// The new realm is added through the owning realm node's own session, not through
				// the temporary one below.
				nSession tree = rn.getSession();
				nRealm newRealm = new nRealm(realmName, rnames);
				if (!mountPoint.equals("")) {
					newRealm.setMountPoint(mountPoint);
				}

				// Check if already clustered correctly
				nSession session = nSessionFactory.create(new nSessionAttributes(rname));
				// Read through a throwaway session to the entered RNAME; the finally closes it
				// even when init throws.
				boolean isClustered;
				try {
					session.init();
					isClustered = session.isMemberOfCluster();
				} finally {
					session.close();
				}
				// Together these two tests let the add go on only when neither realm is clustered.
				if (isClustered != rn.isClustered()) {
					JOptionPane.showMessageDialog(this, "Cannot add a clustered realm to a non-clustered realm or vice versa.",
							"Operation Not Permitted", JOptionPane.ERROR_MESSAGE);
					// Unlike the other refusals, this one closes the dialog and marks it
					// cancelled.
					CancelClicked();
					return;
				} else if (isClustered && rn.isClustered()) {
					JOptionPane.showMessageDialog(this, "Cannot add a clustered realm to a clustered realm.",
							"Operation Not Permitted", JOptionPane.ERROR_MESSAGE);
					CancelClicked();
					return;
				}

				tree.addRealm(newRealm);

			} else if (myContainer instanceof nLinkNode) {
				// A link is resolved to the realm node it points at, and the add then proceeds as
				// for a realm node, without the clustering check.
				nLinkNode link = (nLinkNode) myContainer;
				nRealmNode rn = link.getRealmNode();
				if (alreadyInCluster(rn, rnames)) {
					return;
				}

				nSession tree = rn.getSession();
				nRealm newRealm = new nRealm(realmName, rnames);
				if (!mountPoint.equals("")) {
					newRealm.setMountPoint(mountPoint);
				}
				tree.addRealm(newRealm);
			} else if (myContainer instanceof nContainer) {
				// Climbs the parents until the first realm node, or link (resolved to its realm
				// node), is met; rn stays null if neither is found.
				nRealmNode rn = null;
				nContainer cont = myContainer;
				nNode root = cont.getParent();
				while (root != null) {
					if (root instanceof nRealmNode) {
						rn = (nRealmNode) root;
						break;
					}
					if (root instanceof nLinkNode) {
						rn = ((nLinkNode) root).getRealmNode();
						break;
					}
					root = root.getParent();
				}
				if (alreadyInCluster(rn, rnames)) {
					return;
				}

				nSession tree = rn.getSession();

				// Mount points here are relative to the realm. A folder path "dir" becomes "/dir",
				// and mount "/x" then gives "/dir/x". With no mount point, the name the realm at
				// RNAME gives itself is appended instead, also with a leading slash.
				String pathFromRealm = cont.getRelativePath(rn);
				if (!pathFromRealm.startsWith("/")) {
					pathFromRealm = "/" + pathFromRealm;
				}
				nRealm newRealm = new nRealm(realmName, rnames);
				if (!mountPoint.equals("")) {
					newRealm.setMountPoint(pathFromRealm + mountPoint);
				} else {
					// Asks the server at RNAME for its own name; a returned "r2" becomes "/r2",
					// appended to the folder path.
					realmName = realmNameAt(rnames);
					if (!realmName.startsWith("/")) {
						realmName = "/" + realmName;
					}
					newRealm.setMountPoint(pathFromRealm + realmName);
				}
				tree.addRealm(newRealm);
			}
			// Reached only when no step threw and no check refused, so a success closes the dialog
			// with wasCancelled still false.
			setVisible(false);
	        dispose();
		} catch (Exception err) {
            // Any failure, from a session, the cluster check or addRealm, is shown by its message
            // and the dialog stays open for another try.
            JOptionPane.showMessageDialog(this, err.getMessage(), "Add Realm Error", JOptionPane.ERROR_MESSAGE);
            return;
		}
    }

	/**
	 * The name the realm at rnames gives itself, asked through a temporary session that is then
	 * closed.
	 */
	private String realmNameAt(String[] rnames) throws Exception {
		// A new session to the given interfaces is created, initialised, asked its server realm
		// name and closed in the finally, also when init fails.
		nSession session = nSessionFactory.create(new nSessionAttributes(rnames));
		try {
			session.init();
			return session.getServerRealmName();
		} finally {
			nSessionFactory.close(session);
		}
	}

	/**
	 * When rn is in a cluster, a temporary session to the entered RNAME fetches that server's
	 * realm name and is then closed. If the realm is already a member of rn's cluster, the user
	 * is told and true is returned: the add is refused and the dialog stays open.
	 */
	private boolean alreadyInCluster(nRealmNode rn, String[] rnames) throws Exception {
		// With no owning realm node or no cluster, nothing is asked of the server and the add is
		// allowed.
		if (rn == null || rn.getCluster() == null) {
			return false;
		}
		// Cluster membership is tested by the name the entered server gives itself, not by the
		// RNAME text.
		String currentRealm = realmNameAt(rnames);
		if (rn.getCluster().hasMember(currentRealm)) {
			JOptionPane.showMessageDialog(this,
					"Operation not permitted. These realms are already added as part of the same cluster.",
					"Realm Add Error", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		return false;
	}

    /** A class must implement this method if it actually uses the cancel button */
    public void CancelClicked() {
        // Also called by OkClicked when the clustering rules refuse the add, so that path also
        // reports cancelled.
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    /** Stores the dialog result under the key RESULT */
	public void getResults(com.zalvavio.foundation.collections.Hashtable results) {
		// RESULT is false whether the dialog ended through OK or Cancel.
		results.put("RESULT", false);
	}

	/** Dialog boxes should implement this method
	 * @return boolean true if the user chose not to go ahead with the dialog
	 */
	public boolean wasCancelled(){
		return wasCancelled;

	}

	/**
	 * The row is shown when the box is ticked and hidden when it is cleared; the text in the field
	 * is kept in both cases.
	 */
	private void chkMountClicked(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_chkMountClicked
		if (chkMount.isSelected()){
			txtMountPoint.setVisible(true);
			lblMountPoint.setVisible(true);
		} else {
			txtMountPoint.setVisible(false);
			lblMountPoint.setVisible(false);
		}
	}//GEN-LAST:event_chkMountClicked

	/** equivalent of StartBuilder/CustomCreator for other custom components */
	public void initOtherComponents() {
		// Must run after initComponents, which creates these fields; they start hidden to match
		// the unticked checkbox.
		txtMountPoint.setVisible(false);
		lblMountPoint.setVisible(false);
	}

	/**
	 * Builds the components, wires the listeners, lays out the panel and the buttons, and packs
	 * the dialog.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		JPanel pMount = new JPanel();
		JLabel lblRNAME = new JLabel();
		txtRNAME = new JTextField();
		txtMountPoint = new JTextField();
		lblMountPoint = new JLabel();
		chkMount = new JCheckBox();
		JLabel lblMount = new JLabel();
		JButton btnOKokBtn = new JButton();
		JButton btnCancelcancelBtn = new JButton();

		// The window's close control does nothing here; the dialog is closed through the OK and
		// Cancel paths.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);

		pMount.setBorder(BorderFactory.createTitledBorder("Enter the realm RNAME & Mount Point below"));

		lblRNAME.setText("RNAME:");
		lblRNAME.setName("lblRealmName");

		txtRNAME.setName("txtRNAME");

		txtMountPoint.setName("txtMount");

		lblMountPoint.setText("Mount Point:");
		lblMountPoint.setName("lblRealmName");

		chkMount.setName("chkMount");
		// A change listener can fire on more than a tick, such as a press or rollover, but the
		// handler only reads isSelected, so extra calls change nothing.
		chkMount.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				chkMountStateChanged(evt);
			}
		});

		lblMount.setText("Mount in Namespace :");

		GroupLayout pMountLayout = new GroupLayout(pMount);
		pMount.setLayout(pMountLayout);
		// Two columns: labels on the left, and the RNAME field, checkbox and mount field on the
		// right, all growing with the panel width.
		pMountLayout.setHorizontalGroup(
			pMountLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, pMountLayout.createSequentialGroup()
					.addContainerGap()
					.add(pMountLayout.createParallelGroup(GroupLayout.LEADING)
						.add(lblMount, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(lblMountPoint, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
						.add(lblRNAME, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE))
					.addPreferredGap(LayoutStyle.RELATED)
					.add(pMountLayout.createParallelGroup(GroupLayout.LEADING)
						.add(GroupLayout.TRAILING, txtRNAME, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
						.add(chkMount, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
						.add(txtMountPoint, GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Rows from top to bottom: RNAME, the mount checkbox, then the mount point, with a fixed
		// gap of 11 before the last row.
		pMountLayout.setVerticalGroup(
			pMountLayout.createParallelGroup(GroupLayout.LEADING)
				.add(pMountLayout.createSequentialGroup()
					.addContainerGap()
					.add(pMountLayout.createParallelGroup(GroupLayout.BASELINE)
						.add(lblRNAME)
						.add(txtRNAME, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.UNRELATED)
					.add(pMountLayout.createParallelGroup(GroupLayout.BASELINE)
						.add(chkMount)
						.add(lblMount, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
					.add(11, 11, 11)
					.add(pMountLayout.createParallelGroup(GroupLayout.BASELINE)
						.add(lblMountPoint)
						.add(txtMountPoint, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

		// The OK button is pinned to 65 by 23 so the layout cannot stretch it.
		btnOKokBtn.setText("OK");
		btnOKokBtn.setMaximumSize(new Dimension(65, 23));
		btnOKokBtn.setMinimumSize(new Dimension(65, 23));
		btnOKokBtn.setPreferredSize(new Dimension(65, 23));
		btnOKokBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnOKokBtnAction(evt);
			}
		});

		btnCancelcancelBtn.setText("Cancel");
		btnCancelcancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelcancelBtnAction(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The mount panel fills the width and the OK and Cancel buttons sit in a row below it at
		// the right.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.add(layout.createParallelGroup(GroupLayout.TRAILING)
						.add(GroupLayout.LEADING, pMount, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(layout.createSequentialGroup()
							.add(btnOKokBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.RELATED)
							.add(btnCancelcancelBtn)))
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.add(pMount, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(layout.createParallelGroup(GroupLayout.BASELINE)
						.add(btnCancelcancelBtn, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
						.add(btnOKokBtn, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

		// Sizes the dialog from the preferred sizes before initOtherComponents hides the mount
		// row.
		pack();
	}//GEN-END:initComponents

	/**
	 * Relays the Cancel button to CancelClicked.
	 */
	private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelcancelBtnAction
	{//GEN-HEADEREND:event_btnCancelcancelBtnAction
		CancelClicked();
	}//GEN-LAST:event_btnCancelcancelBtnAction

	/**
	 * Relays the OK button to OkClicked, which closes the dialog only when the add succeeds.
	 */
	private void btnOKokBtnAction(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnOKokBtnAction
	{//GEN-HEADEREND:event_btnOKokBtnAction
		OkClicked();
	}//GEN-LAST:event_btnOKokBtnAction

	/**
	 * Relays checkbox changes to chkMountClicked, which shows or hides the mount row.
	 */
	private void chkMountStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_chkMountStateChanged
	{//GEN-HEADEREND:event_chkMountStateChanged
		chkMountClicked(evt);
	}//GEN-LAST:event_chkMountStateChanged


}
