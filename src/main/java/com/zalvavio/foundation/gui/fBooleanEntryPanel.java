/*
 * Shows a fixed label beside a check box in a grid layout. It exposes the box's selected state,
 * change listeners and enabled state, so callers never touch the check box directly.
 */
package com.zalvavio.foundation.gui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class fBooleanEntryPanel extends JPanel {
	JLabel myText = new JLabel();
	String myName;
	JCheckBox mySelection = new JCheckBox();
  GridLayout gridLayout1 = new GridLayout();

  public fBooleanEntryPanel() {
    this("Text Here");
  }
  public fBooleanEntryPanel(String s) {
    myName = s;
    try {
      // jbInit reads myName, so it must run after the assignment. Any exception is printed and the
      // panel is left partly built.
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  void jbInit() throws Exception {
    myText.setText(myName);
    myText.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
    this.setLayout(gridLayout1);
    this.add(myText, null);
    this.add(mySelection, null);
    
    // The panel is transparent so the parent's background shows through behind the label and box.
    setOpaque(false);
  }
	/**
	 * @return boolean
	 */
	public boolean getValue() {
		return mySelection.isSelected();
	}

	/**
	 * @param b
	 */
	public void setValue(boolean b) {
		mySelection.setSelected(b);
	}

	/**
	 * @param l
	 */
	public void addListenerToChanges(ChangeListener l) {
		mySelection.addChangeListener(l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		// Only the panel itself would be disabled, so the state is passed on to the check box as
		// well.
		super.setEnabled(enabled);
		mySelection.setEnabled(enabled);
	}

}
