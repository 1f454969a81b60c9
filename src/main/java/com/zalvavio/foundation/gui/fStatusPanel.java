/*
 * Builds a titled status box of label rows. Each addStatus or addLabel call puts a text label in
 * the left column and an icon label in the right column, and grows both grids together so the
 * entries line up. The icon label is remembered by the text label's text, so changeIcon can later
 * swap its icon. A vertical strip along the bottom holds the progress bars given to addBar. The
 * constructors differ only in the title and in whether the right column is shown.
 */
package com.zalvavio.foundation.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

public class fStatusPanel extends JPanel
{
    GridLayout gridLayout2;
    /**
     * Number of rows added so far. Both column grids are set to this many rows, so each status
     * lines up with its icon.
     */
    int count;
    GradientPanel headerPanel;
    GradientPanel dataPanel;
    GradientPanel basePanel;
    String myName;
    GridLayout gridLayout1;
    GridLayout gridLayout3;
    /**
     * Icon labels keyed by the status label's text at the time it was added. A second status with
     * the same text replaces the earlier entry.
     */
    Hashtable icons;

    public fStatusPanel()
    {
        gridLayout2 = new GridLayout();
        count = 0;
        headerPanel = new GradientPanel();
        dataPanel = new GradientPanel();
        basePanel = new GradientPanel();
        myName = " ";
        gridLayout1 = new GridLayout();
        gridLayout3 = new GridLayout();
        icons = new Hashtable();
        try
        {
            jbInit(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public fStatusPanel(String name)
    {
        gridLayout2 = new GridLayout();
        count = 0;
        headerPanel = new GradientPanel();
        dataPanel = new GradientPanel();
        basePanel = new GradientPanel();
        myName = " ";
        gridLayout1 = new GridLayout();
        gridLayout3 = new GridLayout();
        icons = new Hashtable();
        myName = name;
        try
        {
            jbInit(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With data false, the right-hand column is never added to the layout, though the add methods
     * still fill it and record its labels.
     */
    public fStatusPanel(String name, boolean data)
    {
        gridLayout2 = new GridLayout();
        count = 0;
        headerPanel = new GradientPanel();
        dataPanel = new GradientPanel();
        basePanel = new GradientPanel();
        myName = " ";
        gridLayout1 = new GridLayout();
        gridLayout3 = new GridLayout();
        icons = new Hashtable();
        myName = name;
        try
        {
            jbInit(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the titled border with one showing name. This override does not set Component's own
     * name property.
     */
    public void setName(String name)
    {
        myName = name;

        this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), myName));
    }

    /**
     * corePanel uses a default GridLayout of one row, so it lays out the header and, when data is
     * true, the data column side by side. The six-row setting on each column is replaced by the
     * row count on the first add.
     */
    void jbInit(boolean data) throws Exception
    {
        this.setBackground(GradientPanel.topColour);

        GradientPanel corePanel = new GradientPanel();

        this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), myName));
        corePanel.setLayout(gridLayout2);
        headerPanel.setLayout(gridLayout3);
        dataPanel.setLayout(gridLayout1);
        gridLayout1.setRows(6);
        gridLayout1.setColumns(1);
        gridLayout3.setRows(6);
        gridLayout3.setColumns(1);
        corePanel.add(headerPanel, null);
        if (data)
        {
            corePanel.add(dataPanel, null);
        }
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
        this.setLayout(new BorderLayout());
        this.add(corePanel, BorderLayout.CENTER);
        this.add(basePanel, BorderLayout.SOUTH);
        basePanel.setBackground(GradientPanel.topColour);
        headerPanel.setBackground(GradientPanel.topColour);
        corePanel.setBackground(GradientPanel.topColour);
        dataPanel.setBackground(GradientPanel.topColour);
    }

    /**
     * Sets the same tooltip on both labels, then adds them as the two-label version does.
     */
    public void addStatus(JLabel status, JLabel icon, String tip)
    {
        status.setToolTipText(tip);
        icon.setToolTipText(tip);
        addStatus(status, icon);
    }

    /**
     * After each add, both column grids are resized to count rows, so the nth status and the nth
     * icon share a row. For example, after three adds each column has three rows.
     */
    public void addStatus(JLabel status, JLabel icon)
    {
        status.setHorizontalAlignment(JLabel.LEFT);
        icon.setHorizontalAlignment(JLabel.RIGHT);
        status.setSize(50, status.getSize().height);
        icon.setSize(50, icon.getSize().height);
        status.setFont(new Font("Dialog", Font.PLAIN, 11));
        icon.setFont(new Font("Dialog", Font.PLAIN, 11));
        // The key is read now, so if the status label's text changes later, changeIcon still finds
        // the icon only under the old text.
        icons.put(status.getText(), icon);
        headerPanel.add(status, null);
        dataPanel.add(icon, null);
        count++;
        gridLayout1.setRows(count);
        gridLayout3.setRows(count);
        basePanel.setBackground(GradientPanel.topColour);
        icon.setBackground(GradientPanel.topColour);
        dataPanel.setBackground(GradientPanel.topColour);
        headerPanel.setBackground(GradientPanel.topColour);

    }

    /**
     * Wraps the icon in a new right-aligned label, which changeIcon can later update through the
     * status text.
     */
    public void addStatus(JLabel status, Icon icon)
    {
        status.setHorizontalAlignment(JLabel.LEFT);
        JLabel i = new JLabel(icon);
        i.setHorizontalAlignment(JLabel.RIGHT);
        status.setSize(50, status.getSize().height);
        i.setSize(50, i.getSize().height);
        status.setFont(new Font("Dialog", Font.PLAIN, 11));
        icons.put(status.getText(), i);
        headerPanel.add(status, null);
        dataPanel.add(i, null);
        count++;
        gridLayout1.setRows(count);
        gridLayout3.setRows(count);
        basePanel.setBackground(GradientPanel.topColour);
        headerPanel.setBackground(GradientPanel.topColour);
    }

    /**
     * Adds a status with an empty right-hand label. This keeps the columns aligned and gives
     * changeIcon a label to put an icon on.
     */
    public void addLabel(JLabel status)
    {
        status.setHorizontalAlignment(JLabel.LEFT);
        JLabel i = new JLabel("");
        i.setHorizontalAlignment(JLabel.RIGHT);
        status.setSize(50, status.getSize().height);
        i.setSize(50, i.getSize().height);
        status.setFont(new Font("Dialog", Font.PLAIN, 11));
        icons.put(status.getText(), i);
        headerPanel.add(status, null);
        dataPanel.add(i, null);
        count++;
        gridLayout1.setRows(count);
        gridLayout3.setRows(count);
        basePanel.setBackground(GradientPanel.topColour);
        headerPanel.setBackground(GradientPanel.topColour);
    }

    /**
     * Looks up the right-hand label by the status text it was added under and sets its icon. An
     * unknown text changes nothing, and the label is stored again under the same key.
     */
    public void changeIcon(String status, Icon icon)
    {
        JLabel old = (JLabel) icons.get(status);
        if (old != null)
        {
            old.setIcon(icon);
            icons.remove(status);
            icons.put(status, old);
        }
    }

    /**
     * Bars stack top to bottom in the box-layout strip below the columns.
     */
    public void addBar(JProgressBar bar)
    {
        basePanel.add(bar);
    }
}
