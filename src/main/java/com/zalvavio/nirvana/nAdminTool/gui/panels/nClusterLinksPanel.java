/*
 * Shows the members of a cluster in a single-selection table and maps the selected row back to a
 * cluster node. Nothing is built until the first register call, which keeps the node and creates
 * the border, model and table for it. getSelected reads the name in column 1 of the selected row
 * and looks it up in the main frame's cluster collection. deregister clears the node and table, so
 * the next register builds again.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nClusterLinksTableModel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class nClusterLinksPanel extends JPanel 
{
    private nClusterNode myNode;
    private nClusterLinksTableModel myModel;
    private JTable myTable;
    private final BorderLayout borderLayout1 = new BorderLayout();
    private nClusters clusters;

    /**
     * The table and model do not exist yet, so getSelected needs register to have run first.
     */
    public nClusterLinksPanel()
    {
        super();
    }

    private void jbInit()
    {
        // This cast requires the helper's frame to be an nEnterpriseMainFrame.
        clusters = ((nEnterpriseMainFrame)nDialogHelper.getFrame()).clusterNodes;
        this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),
                                          "Cluster Members"));
        this.setLayout(borderLayout1);
 
        myModel = new nClusterLinksTableModel(myNode);
        myTable = new JTable(myModel);
        myTable.setAutoCreateColumnsFromModel(false);
        myModel.setTable(myTable);
        this.add(new JScrollPane(myTable), BorderLayout.CENTER);
        myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    public nClusterNode getSelected()
    {
        // With no row selected, getSelectedRow returns -1, and that value goes straight to the
        // model.
        String theName = (String)myModel.getValueAt(myTable.getSelectedRow(),1);
        
        return clusters.getCluster(theName);
    }

    public void register(nClusterNode theNode)
    {
        // Only the first register takes effect; later calls are ignored until deregister clears
        // the node.
        if (myNode == null)
        {
            myNode = theNode;
    
            try
            {
                jbInit();
            }
            catch(Exception e)
            {
                // A build failure is only printed, and myNode stays set, so register will not
                // retry the build.
                e.printStackTrace();
            }
        }
    }

    public void deregister(nClusterNode theNode)
    {
        // The argument is ignored, and the panel is cleared whatever node is passed.
        myTable = null;
        myNode = null;
   }
}
