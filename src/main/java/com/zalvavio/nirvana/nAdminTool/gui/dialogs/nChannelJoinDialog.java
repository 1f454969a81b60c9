/*
 * Collects the settings for a join from a fixed source channel to a fixed destination store in a
 * given realm: a filter, a hop count, and purge and archival flags. The constructor builds the
 * widgets, whose labels and visibility depend on whether the destination is a queue, and then
 * initOtherComponents prefills them. OkClicked validates the hop count and closes the dialog only
 * on a valid value. CancelClicked closes it and flags cancellation. The caller then checks
 * wasCancelled and reads getResults, which returns the text captured by the last OK press plus the
 * current checkbox states.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import javax.swing.JOptionPane;

public class nChannelJoinDialog extends nBaseDialog
{
  /**
   * The caller fixes the source and destination and they are shown read-only; this dialog never
   * looks nodes up.
   */
  private final nLeafNode fromnode;
  private nLeafNode tonode;
  private nRealmNode remote = null;

  private boolean wasCancelled = false;
  /**
   * Text captured when OK is pressed. It is null until then and reset to null after a failed
   * validation, so getResults called before a valid OK reports null for both FILTER and HOPS.
   */
  private String myFilter = null;
  private String myHops = null;

  private javax.swing.JCheckBox chkAllowPurge;
  private javax.swing.JCheckBox chkArchival;
  /**
   * Shows the realm name read-only; the realm cannot be changed in this dialog.
   */
  private javax.swing.JTextField chToRealm;
  private javax.swing.JLabel lblToChannel;
  private javax.swing.JTextField txtFilter;
  private javax.swing.JTextField txtFrom;
  private javax.swing.JTextField txtHopCount;
  private javax.swing.JTextField txtToChannel;
  
  public nChannelJoinDialog(java.awt.Frame parent, nRealmNode r, nLeafNode fromNode, nLeafNode pTo)
  {
    // fromNode is dereferenced before the try block, so a null source raises out of the
    // constructor.
    super(parent, fromNode.getName());
    this.setTitle("Create Channel Join");
    setResizable(true);
    fromnode = fromNode;
    tonode = pTo;
    remote = r;
    // initComponents reads tonode.isQueue(), so a null pTo raises there. The catch logs it, and
    // initOtherComponents then never runs.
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
    // Any failure here, such as a null realm, is caught and logged by the constructor.
    chToRealm.setText( remote.getName());
    if (fromnode!=null)
    {
      txtFrom.setText(fromnode.getAbsolutePath());
      txtFrom.setEditable(false);
    }
    if (tonode!=null)
    {
      txtToChannel.setText(tonode.getAbsolutePath());
      txtToChannel.setEditable(false);
    }
    // Defaults are an empty filter and a hop count of 10, which passes validation unchanged.
    txtFilter.setText("");
    txtHopCount.setText("10");
  }

  /**
   * The hop count is returned as the raw text, not the parsed number. The checkboxes are read at
   * call time and stored as "true" or "false" strings; for example, archival ticked and purge not
   * gives ARCHIVE "true" and ALLOW "false".
   */
  public void getResults(Hashtable r)
  {
	r.put("FILTER", myFilter);
    r.put("HOPS", myHops);
    r.put("FROM", fromnode);
    r.put("TO", tonode);
    r.put("ALLOW", chkAllowPurge.isSelected()+ "");
    r.put("ARCHIVE", chkArchival.isSelected() + "");
    
  }

  public boolean wasCancelled()
  {
    return wasCancelled;
  }

  public void CancelClicked()
  {
    setVisible(false);
    wasCancelled = true;
    dispose();
  }

  /**
   * The filter text is taken as typed, with no check. The hop count must be non-empty and parse to
   * 0 or more: "0" and "10" pass, while "-1", "abc", " 5" and values beyond int range fail. On
   * failure the dialog stays open. The hop count text is validated and returned even when archival
   * has disabled its field.
   */
  public void OkClicked()
  {
	myFilter = txtFilter.getText();
	myHops = txtHopCount.getText();
	if (myHops.equals("") || parseHops(myHops) < 0) {
		JOptionPane.showMessageDialog(this, "Please enter a hop count greater than or equal to 0","Join Configuration Error",JOptionPane.ERROR_MESSAGE);
		myFilter = null;
		myHops = null;
	}
	else {
		setVisible(false);
		dispose();
	}
  }

  // Returns -1 when the hop count is not a number
  private int parseHops(String hops)
  {
    // Integer.parseInt rejects spaces, non-digits and out-of-range values with
    // NumberFormatException. Returning -1 lets OkClicked treat all of these as a negative count.
    try
    {
      return Integer.parseInt(hops);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    javax.swing.JPanel pChanAttributes = new javax.swing.JPanel();
    javax.swing.JLabel lblFrom = new javax.swing.JLabel();
    javax.swing.JLabel lblToRealm = new javax.swing.JLabel();
    lblToChannel = new javax.swing.JLabel();
    javax.swing.JLabel lblFilter = new javax.swing.JLabel();
    javax.swing.JLabel lblHopCount = new javax.swing.JLabel();
    txtFrom = new javax.swing.JTextField();
    txtToChannel = new javax.swing.JTextField();
    txtFilter = new javax.swing.JTextField();
    chToRealm = new javax.swing.JTextField();
    javax.swing.JLabel lblAllowPurge = new javax.swing.JLabel();
    chkAllowPurge = new javax.swing.JCheckBox();
    txtHopCount = new javax.swing.JTextField();
    javax.swing.JLabel lblIsArchival = new javax.swing.JLabel();
    chkArchival = new javax.swing.JCheckBox();
    javax.swing.JButton btnOK = new javax.swing.JButton();
    javax.swing.JButton btnCancel = new javax.swing.JButton();

    // The close button does nothing, so only Cancel or OK with a valid hop count dismisses the
    // dialog. setResizable(false) runs after the constructor's setResizable(true), so the dialog
    // ends up a fixed size.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setResizable(false);
    pChanAttributes.setBorder(javax.swing.BorderFactory.createTitledBorder("Join Attributes"));
    pChanAttributes.setName("pChanAttributes");
    pChanAttributes.setOpaque(false);
    lblFrom.setText("From Channel:");
    lblFrom.setName("lblFrom");

    lblToRealm.setText("To Realm:");
    lblToRealm.setName("lblToRealm");

    // The label text depends on the destination type; chkArchivalActionPerformed later overwrites
    // it.
    if (tonode.isQueue()){
    	lblToChannel.setText("To Store (Queue):");
    }else{
    	lblToChannel.setText("To Store (Channel):");
    }
    lblToChannel.setName("lblToChannel");

    lblFilter.setText("Filter:");
    lblFilter.setName("lblFilter");

    lblHopCount.setText("Hop Count:");
    lblHopCount.setName("lblHopCount");

    txtFrom.setName("txtFrom");

    txtToChannel.setName("txtToChannel");
    txtToChannel.setEditable(false);

    txtFilter.setName("txtFilter");

    chToRealm.setName("chToRealm");
    chToRealm.setEditable(false);

    lblAllowPurge.setText("Allow Purge:");
    lblAllowPurge.setName("lblAllowPurge");

    chkAllowPurge.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    chkAllowPurge.setMargin(new java.awt.Insets(0, 0, 0, 0));
    
    // Queue destinations hide the purge controls. Nothing here selects the checkbox, so it stays
    // unselected and ALLOW reports "false" unless it is changed elsewhere.
    if (tonode.isQueue()){
    	lblAllowPurge.setVisible(false);
    	chkAllowPurge.setVisible(false);
    }
    
    txtHopCount.setName("txtFilter");

    lblIsArchival.setText("Archival:");
    lblIsArchival.setName("lblIsArchival");

    chkArchival.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    chkArchival.setMargin(new java.awt.Insets(0, 0, 0, 0));
    chkArchival.setName("");
    // Toggling archival switches whether the hop count and purge controls are enabled and changes
    // the destination label.
    chkArchival.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        chkArchivalActionPerformed(evt);
      }
    });

    // Labels go in a left column and text fields in a right column, followed by the purge and
    // archival rows, each a label plus a checkbox.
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
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblToRealm, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                .add(lblFilter, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
                .add(org.jdesktop.layout.GroupLayout.LEADING, lblHopCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 103, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
              .add(lblFrom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 98, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
              .add(org.jdesktop.layout.GroupLayout.LEADING, chToRealm, 0, 157, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, txtToChannel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, txtFrom, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, txtFilter, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
              .add(txtHopCount, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE))
            .addContainerGap())
          .add(org.jdesktop.layout.GroupLayout.TRAILING, pChanAttributesLayout.createSequentialGroup()
            .add(lblAllowPurge, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(chkAllowPurge)
            .add(154, 154, 154))
          .add(pChanAttributesLayout.createSequentialGroup()
            .add(lblIsArchival, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(chkArchival)
            .add(154, 154, 154))))
    );
    // Rows run top to bottom: source, realm, destination, filter, hop count, purge, archival.
    pChanAttributesLayout.setVerticalGroup(
      pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(pChanAttributesLayout.createSequentialGroup()
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblFrom)
          .add(txtFrom, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblToRealm)
          .add(chToRealm, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblToChannel)
          .add(txtToChannel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblFilter)
          .add(txtFilter, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(lblHopCount)
          .add(txtHopCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
          .add(lblAllowPurge)
          .add(chkAllowPurge))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(pChanAttributesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(lblIsArchival)
          .add(chkArchival))
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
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

    // Stacks the panel above the OK and Cancel row, which starts after a fixed 179-pixel gap.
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

  /**
   * Turning archival on disables the hop count and purge controls and labels the destination as an
   * archive queue. Turning it off re-enables the hop count, re-enables purge only for non-queue
   * destinations, and sets the plain "To Store:" label rather than the queue or channel variant.
   * Disabling keeps the values: a ticked purge box still reports ALLOW "true".
   */
  private void chkArchivalActionPerformed(java.awt.event.ActionEvent evt)
  {
    if (chkArchival.isSelected()){
    	txtHopCount.setEnabled(false);
    	chkAllowPurge.setEnabled(false);
    	lblToChannel.setText("Archive Queue:");
    }else{
    	txtHopCount.setEnabled(true);
    	if (tonode.isQueue()){
    		chkAllowPurge.setEnabled(false);
    	}else{
    		chkAllowPurge.setEnabled(true);
    	}
    	lblToChannel.setText("To Store:");
    }
  }
  
  
}
