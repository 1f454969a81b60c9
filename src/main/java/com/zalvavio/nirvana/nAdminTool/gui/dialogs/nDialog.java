/*
 * Builds a resizable dialog with one input row per entry configuration plus OK and Cancel buttons,
 * and passes the button outcomes on to subclasses. A subclass constructs the dialog and then must
 * call init, which creates the rows, registers the listeners and lays everything out; until then
 * the dialog is empty. OK runs the OK_Button hook and clears wasCancelled, while Cancel runs
 * cancel_Button, then hides and disposes the dialog and sets wasCancelled. Entered values are read
 * back by row index through getItemText, in the same order as the array passed to init.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminTool.gui.nDataEntryPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class nDialog extends JDialog
        implements ActionListener
{
    private final JPanel mainpanel = new JPanel();
    private final JPanel inputpanel = new JPanel();
    private final JPanel inputitems = new JPanel();
    private final JPanel buttonpanel = new JPanel();
    private final JButton okBtn = new JButton(fIconLoader.loadSmallImageIcon("check.png"));
    private final JButton cancelBtn = new JButton(fIconLoader.loadSmallImageIcon("arrow_undo.png"));

    /**
     * Holds the rows in creation order, so the panel at index i belongs to entries[i] given to
     * init.
     */
    private final ArrayList<nDataEntryPanel> panels = new ArrayList<>();

    String myTitle = null;
    /**
     * Starts false and becomes true only when Cancel is pressed; OK sets it back to false.
     */
    boolean wasCancelled = false;

    public boolean wasCancelled() {
        return this.wasCancelled;
    }

    nDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        setResizable(true);
    }

    /**
     * Expects a non-null array, whose length sets both the grid row count and the dialog height.
     */
    void init(entryConfig[] entries)
    {
        this.okBtn.setText("  OK  ");
        // The buttons react to any activation, from the mouse or the keyboard; no MouseEvent is
        // passed to the handlers.
        this.okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nDialog.this.okBtn_mouseClicked(null);
            }
        });
        this.cancelBtn.setText("Cancel");
        this.cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nDialog.this.cancelBtn_mouseClicked(null);
            }
        });

        for (entryConfig entry :  entries)
        {
            addDataItem(entry);
        }

        Container contentPane = getContentPane();
        contentPane.add(this.mainpanel);

        // Each margin is a panel holding a three-space label, which gives blank padding on all
        // four sides of the input rows.
        JPanel northmargin = new JPanel();
        northmargin.setLayout(new GridLayout(1, 2));
        northmargin.add(new JLabel("   "));

        JPanel southmargin = new JPanel();
        southmargin.setLayout(new GridLayout(1, 2));
        southmargin.add(new JLabel("   "));

        JPanel eastmargin = new JPanel();
        eastmargin.setLayout(new GridLayout(1, 2));
        eastmargin.add(new JLabel("   "));

        JPanel westmargin = new JPanel();
        westmargin.setLayout(new GridLayout(1, 2));
        westmargin.add(new JLabel("   "));

        this.mainpanel.setLayout(new BorderLayout());

        this.inputpanel.setLayout(new BorderLayout());

        // Uses one column with one row per entry, so the rows stack vertically in array order.
        this.inputitems.setLayout(new GridLayout(entries.length, 1));

        this.inputpanel.add(northmargin, "North");
        this.inputpanel.add(this.inputitems, "Center");
        this.inputpanel.add(southmargin, "South");
        this.inputpanel.add(eastmargin, "East");
        this.inputpanel.add(westmargin, "West");

        this.buttonpanel.setLayout(new FlowLayout());
        this.buttonpanel.add(this.okBtn);
        this.buttonpanel.add(this.cancelBtn);

        this.mainpanel.add(this.inputpanel, "Center");
        this.mainpanel.add(this.buttonpanel, "South");

        // Height grows with the row count: three entries give a dialog 250 by 210 pixels.
        setSize(new Dimension(250, 70 * entries.length));
    }

    /**
     * Events from the data entry panels arrive here because the dialog registers itself on each
     * panel; this path runs OK_Button without changing wasCancelled.
     */
    public void actionPerformed(ActionEvent ae) {
        OK_Button();
    }

    void cancelBtn_mouseClicked(MouseEvent e) {
        cancel_Button();
        // The OK path neither hides nor disposes the dialog; only Cancel does both here.
        setVisible(false);
        this.wasCancelled = true;
        dispose();
    }

    void okBtn_mouseClicked(MouseEvent e)
    {
        OK_Button();
        this.wasCancelled = false;
    }

    private void addDataItem(entryConfig entry)
    {
        nDataEntryPanel panel = new nDataEntryPanel(entry.getEntry(), entry.isEnabled());
        // defaultVal is null when the two-argument entryConfig constructor was used.
        panel.setValue(entry.defaultVal);
        panel.addEventListener(this);
        panel.setEnabled(entry.enabled);
        this.inputitems.add(panel);
        this.panels.add(panel);
    }

    String getItemText(int item) {
        // Throws IndexOutOfBoundsException for an index outside the rows created by init.
        return this.panels.get(item).myEntryField.getText();
    }

    protected abstract void OK_Button();

    protected abstract void cancel_Button();

    /**
     * Describes one input row: the text passed to the panel, whether the row can be edited, and an
     * optional starting value.
     */
    protected static class entryConfig
    {
        private final String entry;
        private final boolean enabled;
        private final String defaultVal;

        public entryConfig(String entry, boolean enabled)
        {
            this(entry, enabled, null);
        }

        public entryConfig(String entry, boolean enabled, String defaultValue)
        {
            this.entry = entry;
            this.enabled = enabled;
            this.defaultVal = defaultValue;
        }

        public String getEntry() {
            return this.entry;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
