/*
 * Renders cells of the interface status table, choosing a component by column: column 1 gets one
 * of three shared buttons (error, running or stopped), column 4 gets a new progress bar whose look
 * depends on the row's column-1 state, and every other column gets a centred label. The state in
 * column 1 is parsed from a String, and the interface details and tool tips come from the model
 * cast to nInterfaceTableModel. Non-button cells then get a yellow or white background by
 * selection.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmInterfacesPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shared by all cells, so each render call resets the text, icon and tool tip of the button it
 * returns.
 */
public class nStatusCellRenderer extends DefaultTableCellRenderer
{
	private final ImageIcon myErrorIcon = fIconLoader.loadSmallImageIcon("traffic_lights_yellow.png");
	private final ImageIcon myRunningIcon = fIconLoader.loadSmallImageIcon("traffic_lights_green.png");
	private final ImageIcon myStoppedIcon = fIconLoader.loadSmallImageIcon("traffic_lights_red.png");
	private JButton stoppedBtn = new JButton("Start Interface", myStoppedIcon);
	private JButton runningBtn = new JButton("Stop Interface", myRunningIcon);
	private JButton errorBtn = new JButton("Interface Error", myErrorIcon);
	private final fSortableTableModel myModel;
	
	/**
	 * The panel argument is not stored; only the model is kept, for row lookups and tool tips.
	 */
	public nStatusCellRenderer(fSortableTableModel aModel, nRealmInterfacesPanel ifPanel)
	{
        this.myModel = aModel;
        runningBtn.setEnabled(true);
        runningBtn.setOpaque(true);
        stoppedBtn.setOpaque(true);
        errorBtn.setOpaque(true);
	}

	
    /**
     * When column 1 holds a code matching none of the three states, no branch sets c1, and null is
     * returned.
     */
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        Component c1 = null;
        if(column == 1)
        {
        	// state codes: 3 = error, 1 = running, 0 = stopped
        	int state = Integer.parseInt((String)value);
        	// The view row is passed straight to the model to fetch the interface whose name fills
        	// the tool tips.
        	nInterfaceStatus status = ((nInterfaceTableModel)this.myModel).getInterfaceAtRow(row);
            if(state == nInterfaceStatus.ERROR)
            {
            	errorBtn.setToolTipText(((nInterfaceTableModel)this.myModel).getToolTip(column));;
	        	errorBtn.setHorizontalAlignment(SwingConstants.CENTER);
	        	errorBtn.setIcon(myErrorIcon);
	        	errorBtn.setText("Error");
	            errorBtn.setToolTipText(status.getInterface().getName()+" caused errors starting : "+status.getErrorMessage());
	        	c1 = errorBtn;
            }
            if(state == nInterfaceStatus.STARTED)
            {
            	runningBtn.setIcon(myRunningIcon);
            	runningBtn.setText("Running");
            	runningBtn.setToolTipText("Click to stop "+status.getInterface().getName());
            	c1 = runningBtn;
            }
            if(state == nInterfaceStatus.STOPPED)
            {
            	stoppedBtn.setIcon(myStoppedIcon);
            	stoppedBtn.setText("Stopped");
            	stoppedBtn.setToolTipText("Click to start "+status.getInterface().getName());
            	c1 = stoppedBtn;
            }
        }
        else
	        if(column == 4)
	        {
	        	JProgressBar jBar = new JProgressBar();
	        	
	        	// The bar reads the same row's state from column 1 through the table, not from its
	        	// own value, so an error or stopped interface shows an empty bar whatever load is
	        	// stored.
	        	int state = Integer.parseInt((String)table.getValueAt(row, 1));
	        	if(state == nInterfaceStatus.ERROR)
	        	{
	        		jBar.setMaximum(10);
	        		jBar.setValue(0);
	        		jBar.setForeground(Color.green);
	        		jBar.setBackground(Color.red);
	        	}
	        	else
	        		if(state == nInterfaceStatus.STOPPED)
		        	{
		        		jBar.setMaximum(10);
		        		jBar.setValue(0);
		        		jBar.setForeground(Color.green);
		        		jBar.setBackground(Color.orange);
		        	}
	        		else
	        		{
		        		// The load value is read on a scale of 0 to 10. Below 5 reads "Idle", 5 to
		        		// 7 "Working", and 8 or more "Busy", so a value of "6" shows a bar six
		        		// tenths full labelled "Working".
		        		jBar.setMaximum(10);
		        		jBar.setValue(Integer.parseInt(value.toString()));
		        		jBar.setForeground(Color.green);
		        		jBar.setBackground(Color.orange);
		        		jBar.setToolTipText(((nInterfaceTableModel)this.myModel).getToolTip(column));;
		        		jBar.setStringPainted(true);
		        		if(jBar.getValue() < 5)
		        			jBar.setString("Idle");
		        		else
		        			if(jBar.getValue() < 8)			        		
		        				jBar.setString("Working");
		        			else
		        				jBar.setString("Busy");
	        		}
	        	
	            // Returned straight away, so the selection colouring below is never applied to the
	            // bar.
	            return jBar;
	        }
	        else
	        {
	            // A new label per call, made opaque so the background set below is painted.
	            JLabel label = new JLabel();
	            label.setIcon(null);
	            label.setHorizontalAlignment(SwingConstants.CENTER);
	            label.setText((String)value);
	            label.setToolTipText(((nInterfaceTableModel)this.myModel).getToolTip(column));;
	            label.setOpaque(true);
	            c1 =  label;
	        }
        
        // Column 1 is skipped so the status buttons keep their own look whether or not the row is
        // selected.
        if(isSelected)
        {
        	if(column != 1)
        		c1.setBackground(Color.yellow);
        }
        else
        {
        	if(column != 1)
        		c1.setBackground(Color.white);
        }
        return c1;
    }
}
