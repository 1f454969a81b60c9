package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Metric information panel - memory usage etc.
 * 
 */
public class nMetricPanel extends nBaseAdminPanel {
    /**
     * Current selected node
     * 
     */
    private nRealmNode myNode;

    private final JLabel myMemoryUsage = new JLabel("0");
    private final JLabel myMaxMemoryUsage = new JLabel("0");
    private final JLabel myMemoryPercentage = new JLabel("0");
    /**
     * Binary units, so 1 KB is 1024 bytes.
     */
    private static final double KILOBYTE = 1024;
    private static final double MEGABYTE = KILOBYTE * KILOBYTE;
    private static final double GIGABYTE = MEGABYTE * KILOBYTE;

    /**
     * Constructor
     * 
     */
    public nMetricPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            nConstants.logger.error(ex);
        }
    }
    /**
     * Initialise the components of this panel
     * 
     */
    void jbInit() {
        this.setLayout(new GridLayout(5, 1));
        fStatusPanel myEventPanel = new fStatusPanel();

        myEventPanel.addStatus(new JLabel("Current Memory Usage"), myMemoryUsage);
        myEventPanel.addStatus(new JLabel("Maximum Available Memory"), myMaxMemoryUsage);
        myEventPanel.addStatus(new JLabel("Current Memory Percentage"), myMemoryPercentage);

        myEventPanel.setName("Event Usage");
        this.add(myEventPanel);
    }
    /**
     * Get the name of this panel, used as the display tab name
     * 
     * @return The name of this Panel
     */
    public String getName() {
        return ("Metrics");
    }
    /**
     * Get the node being viewed by this panel
     * 
     * @return The instance current receiving events
     */
    public nNode getNode() {
        return (myNode);
    }
    /**
     * Get the tab icon for this panel
     * 
     * @return The tab icon for this panel
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getTabIcon()
     */
    public ImageIcon getTabIcon() {
        return fIconLoader.loadSmallImageIcon("ddr_memory.png");
    }
    /**
     * De-register from the node this panel is viewing
     */
    public void deregister() {
        if (myNode != null) {
            try {
                myNode.deleteObserver(this);
            } catch (Exception ex) {
            }
            myNode = null;
        }
    }
    /**
     * Register this panel with the specified node
     * 
     * @param n The nNode that this object is viewing
     */
    public void register(nNode n) {
        // Only a realm node is taken, and only when none is held. Calling register again without
        // deregister keeps the first node.
        if (myNode == null) {
            try {
                if (n instanceof nRealmNode) {
                    myNode = (nRealmNode) n;
                    myNode.addObserver(this);
                }
            } catch (Exception exception) {
                nConstants.logger.error(exception);
            }
        }
    }
    /**
     * Event notification
     * 
     * @param who The nNode who is sending the event
     * @param what The specific instance for an nProtectedNode that this event is sent
     */
    public void update(Observable who, Object what) {
        // Only realm node notifications are handled. The labels are changed on the event dispatch
        // thread.
        if (who instanceof nRealmNode) {
            // Queue up a runnable to update this node in the AWT thread...
            SwingUtils.runOnEventDispatchThread(new Runnable() {
                @Override
                public void run() {
                    final nRealmNode myNode = nMetricPanel.this.myNode;
                    if (myNode == null) {
                        return;
                    }
                    String free = "";
                    String used = "";
                    String capacity = "";
                    // When all three values are zero, every label shows N/A instead of zeros.
                    if (myNode.getHeapPercentage() == 0 && 
                            myNode.getUsedEventMemory() == 0 && 
                            myNode.getMaxHeapMemory() == 0) {
                        free = "N/A";
                        used = "N/A";
                        capacity = "N/A";
                    } else {
                        free = setGranularity(myNode.getUsedEventMemory());
                        used = setGranularity(myNode.getMaxHeapMemory());
                        double memory = myNode.getHeapPercentage();
                        // Two decimals, so 45.678 shows as "45.68 %". The decimal separator
                        // follows the default locale.
                        capacity = String.format("%.2f", memory) + " %";
                    }
                    myMemoryUsage.setText("" + free);
                    myMaxMemoryUsage.setText("" + used);
                    myMemoryPercentage.setText("" + capacity);
                }
            });
        }
    }
    /**
     * Helper method to format a byte count as B, KB, MB or GB.
     * @return String containing the formatted value and its unit
     */
    private String setGranularity(long value)
    {
        DecimalFormat f = new DecimalFormat("##.##");
        if (value < KILOBYTE)
        {
            // less than 1 Kilobyte
            return f.format(value) + " B";
        }
        else if (value >= KILOBYTE && value < MEGABYTE)
        {
            // Less than 1 Megabyte
            return f.format(value/KILOBYTE) + " KB";
        }
        else if (value >= MEGABYTE && value < GIGABYTE)
        {
            // Less than 1 Gigabyte
            return f.format(value/MEGABYTE) + " MB";
        }
        else
        {
            // 1 Gigabyte or more
            return f.format(value/GIGABYTE) + " GB";
        }
    }
}
