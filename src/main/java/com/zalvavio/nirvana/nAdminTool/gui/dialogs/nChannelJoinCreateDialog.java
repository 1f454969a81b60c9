/*
 * Lets a user pick the destination realm and store for a new channel join, starting from a root
 * realm and an optional preset destination node. The constructor builds the widgets, then
 * initOtherComponents fills the realm combo with the root realm, its listed realms and cluster
 * names. OkClicked maps the chosen combo entry to a realm, looks the typed path up there, and
 * closes the dialog only when a leaf node is found. CancelClicked closes the dialog and flags it
 * as cancelled. A caller then checks wasCancelled and, if it is false, calls getResults, which
 * reads the remote and tonode fields that OkClicked left behind.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

public class nChannelJoinCreateDialog extends nBaseDialog
{
  /**
   * Destination node. It starts as the constructor's pTo and is overwritten by each findNode
   * result in OkClicked, including null when the path does not exist.
   */
  private nLeafNode tonode;
  private final nRealmNode root;
  /**
   * Realm matched from the combo selection in OkClicked. It stays null when the selection is the
   * root realm or the root's cluster, and getResults then reports root instead.
   */
  private nRealmNode remote;

  /**
   * Set only by CancelClicked. Because initComponents disables the window close button, Cancel and
   * a successful OK are the only ways the dialog is dismissed.
   */
  private boolean wasCancelled = false;
  /**
   * Keys under which getResults stores its two values; callers read the Hashtable back with these
   * same fields.
   */
  public static String selectedRealm = "SELECTEDREALM";
  public static String to = "TO";

  private javax.swing.JComboBox chToRealm;
  private javax.swing.JLabel lblToChannel;
  private javax.swing.JTextField txtToChannel;

  public nChannelJoinCreateDialog(java.awt.Frame parent, nRealmNode root, nLeafNode leaf, nLeafNode pTo)
  {
    // leaf is dereferenced for its name before the try block, so a null leaf raises out of the
    // constructor instead of being logged.
    super(parent, leaf.getName());
    this.setTitle("Create Channel Join");
    setResizable(true);

    tonode = pTo;   
    this.root = root;
    // Exceptions from building or filling the widgets are logged and swallowed, so construction
    // completes even if the combo was only partly filled.
    try
    {
      initComponents();
      initOtherComponents();
    }
    catch (Exception ex)
    {
      nConstants.logger.error(ex);
    }
  }
  
  public void initOtherComponents()
  {
    // The combo lists the root realm name first, then each listed realm in list order, then
    // cluster names. OkClicked and getResults match the selection back against these same names.
    chToRealm.addItem(root.getName());
    Vector realms = root.getRealmList();
    for (int ctr=0;ctr<realms.size();ctr++)
    {
      chToRealm.addItem(((nRealmNode)realms.elementAt(ctr)).getName());
    }
    // Get the clusters listed
    if (root.isClustered())
    {
      chToRealm.addItem(root.getCluster().getName());
      ArrayList al = new ArrayList();
      for (nRealmNode r:(Vector<nRealmNode>)realms)
      {
        // A failure while reading one realm's cluster is logged and only that realm is skipped.
        try
        {
          if (r.getCluster()!=null)
          {
            if (root.getCluster().hasMember(r))
            {
              continue;
            }
            
            String name = r.getCluster().getName();
            if (al.contains(name))
            {
              continue;
            }
            if (root.getCluster().getName().equals(name))
            {
              continue;
            }
            al.add(name);
            chToRealm.addItem(name);
          }
        }
        catch (Exception e)
        {
          nConstants.logger.error(e);
        }
      }
      
    }
    // Starts on the root realm, so pressing OK without changing the selection looks the path up in
    // root.
    chToRealm.setSelectedItem(root.getName());
    // A preset destination fills in the path and locks the field; OK still resolves that path
    // again in the chosen realm.
    if (tonode!=null)
    {
      txtToChannel.setText(tonode.getAbsolutePath());
      txtToChannel.setEditable(false);
    }
  }

  public boolean wasCancelled()
  {
    return wasCancelled;
  }

  /**
   * The caller should check wasCancelled before using getResults.
   */
  public void CancelClicked()
  {
    setVisible(false);
    wasCancelled = true;
    dispose();
  }

  /**
   * Root is reported when the selection is the root realm or the root's cluster. Any other entry
   * reports remote, which is only meaningful after OkClicked has run for the current selection.
   */
  public void getResults(Hashtable r)
  {
    if ((chToRealm.getSelectedItem().equals(root.getName())) || ((root.getCluster()!=null) && (chToRealm.getSelectedItem().equals(root.getCluster().getName())))) r.put(selectedRealm,root);
    else
      r.put(selectedRealm,remote);
    r.put(to,tonode);
  }

  public void OkClicked()
  {
    // Cleared first so that an earlier press cannot leave a stale realm behind when the selection
    // is now root or its cluster.
    remote = null;
    if (!chToRealm.getSelectedItem().equals(root.getName()))
    {
      Vector v = root.getRealmList();
      // Choosing the root's own cluster keeps remote null, so the lookup below runs against root.
      if ((root.getCluster()!=null) && (chToRealm.getSelectedItem().equals(root.getCluster().getName())))
      {
        
      }
      else
      for (int ctr=0;ctr<v.size();ctr++)
      {
        // For each realm the cluster-name check runs before the realm-name check, and the first
        // hit wins. A cluster entry therefore maps to the first listed realm in that cluster.
        // Example: selecting C2 with realms A (C1), B (C2), D (C2) sets remote to B.
        nRealmNode rn = (nRealmNode)v.elementAt(ctr);
        if ((rn.getCluster()!=null) && (rn.getCluster().getName().equals(chToRealm.getSelectedItem())))
        {
          remote = rn;
          break;
        }
        if (((nRealmNode)v.elementAt(ctr)).getName().equals(chToRealm.getSelectedItem()))
        {
          remote = (nRealmNode)v.elementAt(ctr);
          break;
        }
      }
    }
    // With a matched realm the path is looked up there; otherwise it is looked up in root. An
    // empty path leaves the dialog open with no message and tonode unchanged.
    if (remote != null)
    {
    	if (txtToChannel.getText() == null || txtToChannel.getText().length() == 0) {
    	
    	}
    	else {
	      try {
	    	  // The cast turns a non-leaf result into a ClassCastException, reported as "not a
	    	  // channel". Both error paths return with the dialog still open.
	    	  tonode = (nLeafNode) remote.findNode(txtToChannel.getText());
	      }  catch (nAdminIllegalArgumentException  e){
	    	  JOptionPane.showMessageDialog(this,"Invalid destination channel name for join","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
	          return;
	      } catch (ClassCastException e){
	    	  JOptionPane.showMessageDialog(this,"Invalid destination channel. Does not appear to be a channel","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
	          return;
	      }
	
	      // A null result is reported and the dialog stays open; only a found leaf node closes it.
	      if (tonode == null) {
	          JOptionPane.showMessageDialog(this,"Invalid destination channel name for join, channel does not exist","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
	      }
	      if (tonode != null) {
	          setVisible(false);
	          dispose();
	      }
	  }
    }
    else
    {
    	if (txtToChannel.getText() == null || txtToChannel.getText().length() == 0) {
			
    	}
    	else{
    
	    	try {
	    		// Same lookup and error handling as the branch above, but run against root.
	    		tonode = (nLeafNode) root.findNode(txtToChannel.getText());
	    	}  catch (nAdminIllegalArgumentException  e) {
	    		JOptionPane.showMessageDialog(this,"Invalid destination channel name for join","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
	   			return;
	    	} catch (ClassCastException e){
	    		JOptionPane.showMessageDialog(this,"Invalid destination channel. Does not appear to be a channel","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
	        	return;
	    	}
	
		    if (tonode == null) {
		        JOptionPane.showMessageDialog(this,"Invalid destination channel name for join, channel does not exist","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
		    }
		    else {
		        
		        setVisible(false);
		      	dispose();
		    }
    	}
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    javax.swing.JPanel pChanAttributes = new javax.swing.JPanel();
    javax.swing.JLabel lblToRealm = new javax.swing.JLabel();
    lblToChannel = new javax.swing.JLabel();
    txtToChannel = new javax.swing.JTextField();
    chToRealm = new javax.swing.JComboBox();
    javax.swing.JButton btnOK = new javax.swing.JButton();
    javax.swing.JButton btnCancel = new javax.swing.JButton();

    // The window close button does nothing, so the user must choose OK or Cancel.
    // setResizable(false) runs after the constructor's setResizable(true), so the dialog ends up a
    // fixed size.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setResizable(false);
    pChanAttributes.setBorder(javax.swing.BorderFactory.createTitledBorder("Join Attributes"));
    pChanAttributes.setName("pChanAttributes");
    pChanAttributes.setOpaque(false);
    lblToRealm.setText("To Realm:");
    lblToRealm.setName("lblToRealm");

    lblToChannel.setText("To Store:");
    lblToChannel.setName("lblToChannel");

    txtToChannel.setName("txtToChannel");

    chToRealm.setName("chToRealm");
    chToRealm.setEditable(false);

    org.jdesktop.layout.GroupLayout pChanAttributesLayout = new org.jdesktop.layout.GroupLayout(pChanAttributes);
    pChanAttributes.setLayout(pChanAttributesLayout);
    pChanAttributesLayout.setHorizontalGroup(
      pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(pChanAttributesLayout.createSequentialGroup()
        .addContainerGap()
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(org.jdesktop.layout.GroupLayout.TRAILING, pChanAttributesLayout.createSequentialGroup()
            .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblToChannel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblToRealm, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
              .add(org.jdesktop.layout.GroupLayout.LEADING, chToRealm, 0, 157, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, txtToChannel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE))
            .addContainerGap())
          .add(org.jdesktop.layout.GroupLayout.TRAILING, pChanAttributesLayout.createSequentialGroup()
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(154, 154, 154))
          .add(pChanAttributesLayout.createSequentialGroup()
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(154, 154, 154))))
    );
    pChanAttributesLayout.setVerticalGroup(
      pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(pChanAttributesLayout.createSequentialGroup()
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblToRealm)
          .add(chToRealm, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblToChannel)
          .add(txtToChannel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        )
    );

    btnOK.setText("OK");
    btnOK.setPreferredSize(new java.awt.Dimension(65, 23));
    btnOK.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        okBtnAction(evt);
      }
    });

    btnCancel.setText("Cancel");
    btnCancel.setMaximumSize(new java.awt.Dimension(47, 23));
    btnCancel.setMinimumSize(new java.awt.Dimension(47, 23));
    btnCancel.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        cancelBtnAction(evt);
      }
    });

    // Stacks the attribute panel above the OK and Cancel buttons, which share one row after a
    // fixed 179-pixel gap.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
          .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
            .addContainerGap()
            .add(pChanAttributes, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .add(layout.createSequentialGroup()
            .add(179, 179, 179)
            .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(pChanAttributes, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(btnOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(btnCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(19, Short.MAX_VALUE))
    );

    pack();
  }

  private void cancelBtnAction(java.awt.event.ActionEvent evt)
  {
    CancelClicked();
  }

  private void okBtnAction(java.awt.event.ActionEvent evt)
  {
    OkClicked();
  }
  
  
}
