/*
 * Builds a "Comms" admin panel that holds network sub-panels as tabs: interfaces always, plus
 * multicast and shared memory only when the matching nRuntime flags are set at construction.
 * register passes a realm node to every sub-panel that was created, deregister releases them, and
 * getNode returns the node last registered.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;

public class nNetworkPanel extends nBaseAdminPanel
{
    private final nRealmInterfacesPanel myInterfacesPanel;
    /**
     * These two stay null when their runtime flag is off, so register and deregister check for
     * null before using them.
     */
    private nRealmMulticastPanel myMulticastPanel;
    private nRealmSharedMemoryPanel mySHMPanel;
    private nRealmNode myNode;

    public nNetworkPanel()
    {
        setName("Comms");
        myInterfacesPanel = new nRealmInterfacesPanel();

        JideTabbedPane tabbedPane = nBaseAdminPanel.getTabbedPane();
        tabbedPane.addTab("Interfaces", myInterfacesPanel.getTabIcon(),
                                        myInterfacesPanel);

        if (nRuntime.sEnableMulticast)
        {
            myMulticastPanel = new nRealmMulticastPanel();
            tabbedPane.addTab("Multicast", myMulticastPanel.getTabIcon(),
                                           myMulticastPanel);
        }

        if (nRuntime.sEnableSHM)
        {
            mySHMPanel = new nRealmSharedMemoryPanel();
            tabbedPane.addTab("Shared Memory", mySHMPanel.getTabIcon(),
                                               mySHMPanel);
        }

        tabbedPane.setTabPlacement(JideTabbedPane.TOP);
        this.setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
    }
    /**
     * Always returns "Comms", whatever name is set later.
     */
    public String getName()
    {
        return "Comms";
    }
    public void register(nNode node)
    {
        // Any other kind of node is ignored, so myNode and the sub-panels keep their earlier
        // registration.
        if (node instanceof nRealmNode)
        {
            myNode = (nRealmNode) node;
            myInterfacesPanel.register(node);

            if (myMulticastPanel != null)
            {
                myMulticastPanel.register(node);
            }

            if (mySHMPanel != null)
            {
                mySHMPanel.register(node);
            }
        }
    }
    
    /**
     * myNode is not cleared here, so getNode still returns the last realm node after
     * deregistering.
     */
    public void deregister()
    {
        myInterfacesPanel.deregister();

        if (myMulticastPanel != null)
        {
            myMulticastPanel.deregister();
        }

        if (mySHMPanel != null)
        {
            mySHMPanel.deregister();
        }
    }
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("dns.png");
    }

    public nNode getNode()
    {
        // Null until a realm node has been registered.
        return myNode;
    }
}
