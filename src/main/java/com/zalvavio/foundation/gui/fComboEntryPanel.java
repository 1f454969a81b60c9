/*
 * Shows a label followed by either a combo box or a read-only value label, chosen once by
 * isEditable at construction. setValue fills both widgets, and the getters always read the combo
 * box, whether or not it is shown.
 */
package com.zalvavio.foundation.gui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class fComboEntryPanel extends JPanel {
	JLabel myText = new JLabel();
	JComboBox<String> myEntryField = new JComboBox<String>();
	JLabel myValue = new JLabel();
  GridLayout gridLayout1 = new GridLayout();
  String myName;
  boolean isEditable;
  ActionListener myListener;
  boolean isHidden;

  public fComboEntryPanel() {
    this("Text Here");
    setOpaque(false);
  }
  public fComboEntryPanel(String s) {
    this(s,true,null);
  }
  public fComboEntryPanel(String s,boolean k) {
    this(s,k,null);
  }
  public fComboEntryPanel(String s,boolean k,boolean h) {
    this(s,k,h,null);
  }
  public fComboEntryPanel(String s,boolean k,ActionListener a) {
    setOpaque(false);
    myName = s;
    isEditable = k;
    myListener = a;
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Unlike the three-argument listener constructor, this one does not call setOpaque(false), so
   * panels built through it stay opaque.
   */
  public fComboEntryPanel(String s,boolean k,boolean h,ActionListener a) {
    myName = s;
    isEditable = k;
    isHidden = h;
    myListener = a;
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  void jbInit() throws Exception {
    myText.setText(myName);
    this.setLayout(gridLayout1);
    myText.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
    myEntryField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
    myValue.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
    this.add(myText, null);
    // Only one of the two widgets is added. With isEditable false, the combo is hidden but still
    // receives the values and answers getValue and getSelected.
    if (isEditable==true) {
        this.add(myEntryField, null);
        if (myListener != null) {
        	// The listener is attached only in editable mode, so a listener passed with isEditable
        	// false is never called.
        	myEntryField.addActionListener(myListener);
        }
    }
    else {
        this.add(myValue, null);
    }
  }

  public Object getValue(){
    return (myEntryField.getSelectedItem());
  }
  
  public void setValue(String label, String[] values){
  	myValue.setText(label);
  	// Replacing the model discards earlier items. A DefaultComboBoxModel built from a non-empty
  	// array starts with its first item selected.
  	myEntryField.setModel(new DefaultComboBoxModel<String>(values));
  }
  
  public void setSelected(int i) {
  	// An index of -1 clears the selection. Other out-of-range indexes make JComboBox throw
  	// IllegalArgumentException.
  	myEntryField.setSelectedIndex(i);
  }

  public int getSelected() {
  	return myEntryField.getSelectedIndex();
  }

	/**
  	 * Adds KeyListener to the underlying entry field.
	 * @param l
	 */
	public void addListenerToChanges(KeyListener l) {
		myEntryField.addKeyListener(l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the combo is disabled; myValue keeps its enabled state.
		myEntryField.setEnabled(enabled);
	}
}
