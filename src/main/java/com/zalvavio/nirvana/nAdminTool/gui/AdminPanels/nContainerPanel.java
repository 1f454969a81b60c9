package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * <code>nContainerPanel</code> displays all the status panels for a Container
 */
public class nContainerPanel extends nBaseAdminPanel
{

    private final BorderLayout borderLayout1 = new BorderLayout();
    private nContainer myNode;
    private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
    private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
    private final JPanel details = new JPanel();


    /**
     * Default Constructor
     */
    public nContainerPanel()
    {
        super();
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds GUI components on panel
     */
    void jbInit()
    {

        details.setBorder(BorderFactory.createEtchedBorder());

        // The order of this list fixes the tab order, and it is also the order used for register
        // and deregister.
        myPanels.add(new nContainerStatus());
        myPanels.add(new nRealmUsagePanel());
        
        this.setLayout(borderLayout1);
        details.setLayout(new GridLayout(1, 2));
        this.add(jTabbedPane1, BorderLayout.CENTER);
        this.add(details, BorderLayout.NORTH);
        
        
        for(nBaseAdminPanel p : myPanels)
        {
            // Each child panel supplies its own tab name, icon and tooltip.
            jTabbedPane1.addTab(p.getName(), p.getTabIcon(), p, p.getToolTipText());
        }        
    }

    /**
     * Register a node with the panel
     */
    public void register(nNode aNode)
    {
        // The node must be an nContainer, or this cast throws.
        myNode = (nContainer) aNode;
        myNode.addObserver(this);

        for(nBaseAdminPanel p : myPanels)
        {
            // Every child panel is registered with the same container.
            p.register(myNode);
        }        
    }

    /**
     * Deregister node from panel
     */
    public void deregister()
    {
        for(nBaseAdminPanel p : myPanels)
        {
            // Children are released first. register must have run before this call, or the next
            // line meets a null node.
            p.deregister();
        }        

        myNode.deleteObserver(this);
    }

    /**
     * @return Return the current registered node
     */
    public nNode getNode()
    {
        return myNode;
    }

    /**
     * Update Observer
     */
    public void update(Observable o, Object arg)
    {
    }



    /**
     * Get the name of the panel (text on tab)
     * 
     * @return the name of the panel
     */
    public String getName()
    {
        return "Folders";
    }
}
