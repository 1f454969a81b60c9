/*
 * Toggles a name filter on the realm node selected in the namespace tree. actionPerformed reads
 * the node's filtered flag. When the flag is clear it asks for a filter string and applies it
 * through the tree's nFilteredTreeModel; when it is set it applies an empty string to clear the
 * filter. The flag on nTreeNode is the only state, and isFiltered reports it for the same
 * selection.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nFilteredTreeModel;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * An item action listener to filter the namespace
 * 
 */
public class nRealmNamespaceFilter implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;

    /**
     * Default constructor
     * 
     * @param aFrame
     *            enterprise main frame object
     */
    public nRealmNamespaceFilter(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    /**
     * Return whether the namespace is filtered
     * 
     * @return true if the namespace is filtered else false
     */
    public boolean isFiltered()
    {
        // Throws NullPointerException when nothing is selected.
        nTreeNode node = ((nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent());
        return node.isFiltered();
    }

    /**
     * handle the event
     */
    @SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent event)
    {
        try
        {
            nTreeNode node = ((nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent());
            // The tree model must be an nFilteredTreeModel, otherwise the cast throws and the
            // error dialog is shown.
            nFilteredTreeModel model = (nFilteredTreeModel) myFrame.getNameSpace().getModel();

            if (node.isFiltered() == false)
            {
                Hashtable params = nDialogHelper.getFilterDialog("Namespace Filter String");
                if (params == null)
                    return;
                String filter = (String) params.get("Filter");
                // A null or empty string leaves the node unfiltered, so the next action opens the
                // dialog again.
                if (filter != null && filter.length() > 0)
                {
                    model.applyFilter(filter, (nRealmNode) node.getUserObject());
                    node.setFiltered(true);
                    // Tells the tree that everything below the node changed, so it redraws the
                    // filtered children.
                    model.nodeStructureChanged(node);
                }
            }
            else
            {
                model.applyFilter("", (nRealmNode) node.getUserObject());
                node.setFiltered(false);
                model.nodeStructureChanged(node);
            }

        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Realm Namespace Filter Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(e);
        }
    }
}
