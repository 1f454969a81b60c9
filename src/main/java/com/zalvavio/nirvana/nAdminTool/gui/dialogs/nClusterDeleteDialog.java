/*
 * Lists the names of the enterprise's clusters in a combo box and records the one the user picks
 * for removal. The constructor builds the widgets and then fills the combo from the enterprise's
 * cluster enumeration. OK stores the selected name and closes the dialog, while Cancel sets a flag
 * and closes it. The caller then reads wasCancelled and getResults, which returns the stored name
 * under the key RESULT. Nothing in this class deletes a cluster itself.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A convenience dialog that lets the user choose a cluster to delete.
 */
@SuppressWarnings("rawtypes")
public class nClusterDeleteDialog extends nBaseDialog
{

    /**
     * Set on every OK click, including one that is rejected because nothing is selected, and null
     * until the first OK. Because of this, callers should check wasCancelled before trusting it.
     */
    private String name = null;
    /**
     * Only CancelClicked sets this. The window's close button is configured to do nothing, so the
     * dialog closes only through OK or Cancel.
     */
    private boolean wasCancelled = false;
    private nEnterprise enterprise=null;
    
    public nClusterDeleteDialog( Frame parent, nEnterprise ent )
    {
        // The base dialog receives the enterprise name. initComponents later calls
        // setResizable(false), which overrides the true set here, so the dialog ends up
        // fixed-size.
        super( parent, ent.getName() );
        setTitle("Delete Cluster");
        setResizable( true );
        this.enterprise = ent;
        // initComponents must run before initList because initList fills knownClusters, which
        // initComponents creates. Any exception from either is logged and swallowed, so
        // construction still succeeds with whatever was built.
        try {
			initComponents();
			initList();
		} catch (Exception e) {
			nConstants.logger.error(e);
		}
    }

    private void initList()
    {
    	// Names are added in enumeration order. The first name added becomes the combo's
    	// selection, so with one or more clusters OK already has a value before the user chooses.
    	Enumeration en = enterprise.getClusters();
    	while(en.hasMoreElements())
    	{
    		nClusterNode node = (nClusterNode) en.nextElement();
    		knownClusters.addItem(node.getName());
    	}
    }
    
    public void OkClicked()
    {
            // getSelectedItem returns null when the combo is empty, for example when the
            // enterprise has no clusters. In that case the check below shows an error and keeps
            // the dialog open.
            name = (String) this.knownClusters.getSelectedItem();
        if (name == null || name.length() == 0)
        {
            JOptionPane.showMessageDialog (this, "Please specify a cluster name to remove", "Cluster Delete Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // If hiding or disposing throws, the exception text is shown and the dialog stays up with
        // name already set.
        try {
        		setVisible( false );
                dispose();
		} catch (Exception e) {
            JOptionPane.showMessageDialog (this, e.getMessage(), "Cluster Delete Error", JOptionPane.ERROR_MESSAGE);
		}
    }

    public void CancelClicked()
    {
        setVisible( false );
        wasCancelled = true;
        dispose();
    }

    public void getResults( Hashtable res )
    {
        // Stores whatever OK last read, which may be a rejected or null value if the user
        // cancelled.
        res.put( "RESULT", name );
    }

    public boolean wasCancelled()
    {
        return wasCancelled;
    }

    /**
     * Has no body; every widget of this dialog is set up in initComponents.
     */
    public void initOtherComponents() {
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Only the combo is kept in a field. The buttons, panel and label are locals, reachable
		// afterwards only through their listeners and the layout.
		final JButton okBtn = new JButton();
		final JButton cancelBtn = new JButton();
		final JPanel pNewChannel = new JPanel();
		knownClusters = new JComboBox();
		final JLabel lblRealmName = new JLabel();

		// Ignoring the window close button forces the user to leave through OK or Cancel, so
		// wasCancelled and name always reflect one of those paths.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		okBtn.setText("OK");
		okBtn.setMaximumSize(new java.awt.Dimension(65, 23));
		okBtn.setMinimumSize(new java.awt.Dimension(65, 23));
		okBtn.setPreferredSize(new java.awt.Dimension(65, 23));
		okBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOKokBtnAction(evt);
			}
		});

		cancelBtn.setText("Cancel");
		cancelBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelcancelBtnAction(evt);
			}
		});

		pNewChannel.setBorder(javax.swing.BorderFactory.createTitledBorder("Choose the cluster to delete below"));

		knownClusters.setName("knownClusters");

		lblRealmName.setText("Cluster:");
		lblRealmName.setName("lblRealmName");

		// Inside the titled panel, the label is fixed at 42 pixels wide, followed by an 18-pixel
		// gap. The combo prefers 177 pixels and grows to fill any extra width.
		org.jdesktop.layout.GroupLayout pNewChannelLayout = new org.jdesktop.layout.GroupLayout(
				pNewChannel);
		pNewChannel.setLayout(pNewChannelLayout);
		pNewChannelLayout
				.setHorizontalGroup(pNewChannelLayout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								pNewChannelLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(lblRealmName,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												42,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.add(
												18,
												18,
												18)
										.add(
												knownClusters,
												0,
												177, Short.MAX_VALUE)
										.addContainerGap()));
		pNewChannelLayout.setVerticalGroup(pNewChannelLayout.createParallelGroup(
				org.jdesktop.layout.GroupLayout.LEADING).add(pNewChannelLayout.createSequentialGroup().addContainerGap().add(
				pNewChannelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(lblRealmName).add(
						knownClusters, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap(
				org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// The outer layout stacks the panel above a right-aligned OK/Cancel row. Both buttons are
		// 23 pixels high.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(
								org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup().addContainerGap().add(
										layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
												org.jdesktop.layout.GroupLayout.TRAILING,
												layout.createSequentialGroup().add(okBtn,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(
														org.jdesktop.layout.LayoutStyle.RELATED).add(cancelBtn)).add(
												pNewChannel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(pNewChannel,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(cancelBtn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(okBtn, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap(
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE)));

		// Sizes the window to the preferred sizes set above; it is called last so that all
		// components and layouts exist when sizes are computed.
		pack();
	}// </editor-fold>

    /**
     * Both button handlers simply forward to the public CancelClicked and OkClicked methods, which
     * can also be called directly.
     */
    private void btnCancelcancelBtnAction(java.awt.event.ActionEvent evt) {
        CancelClicked();
    }

    private void btnOKokBtnAction(java.awt.event.ActionEvent evt) {
        OkClicked();
    }

    // Variables declaration - do not modify
    private javax.swing.JComboBox knownClusters;
    // End of variables declaration

}
