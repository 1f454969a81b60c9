/*
 * Top-level realm view: a details header above a tabbed pane of sub-panels, chosen at construction
 * and with several left out in view-only mode. register binds a realm node. If its namespace is
 * incomplete, it starts a daemon thread that waits for the rest. If the node is authorised, it
 * observes the node and registers the sub-panels; otherwise a security exception tab replaces
 * them. update swaps in that same tab if authorisation is later lost. It also tracks containers
 * still in the realm and recursively deletes containers or leaf nodes that have gone, moving the
 * selection to the parent when the current node is removed. deregister unwinds sub-panels, the
 * node observer and every tracked container.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nTree;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmDetailsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.tree.TreePath;

public class nRealmPanel extends nBaseAdminPanel
{
    private final BorderLayout borderLayout1 = new BorderLayout();
    private nRealmNode myNode;
    private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
    /**
     * List order is tab order; register, deregister and update all walk this list.
     */
    private final ArrayList<nBaseAdminPanel> myPanels  = new ArrayList<nBaseAdminPanel>();
    /**
     * Iterating a copy-on-write set lets deregister loop safely while update adds containers, and
     * the set keeps a container reported twice only once.
     */
    private final CopyOnWriteArraySet<nContainer> myContainers = new CopyOnWriteArraySet<nContainer>();
    private nRealmDetailsPanel details;
    private final nDefaultManager myManager;
    /**
     * The Constructor
     */
    public nRealmPanel( nDefaultManager manager)
    {
        myManager = manager;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * initialise the gui
     */
    void jbInit()
    {
        jTabbedPane1.setName("realmTabs");
        setOpaque(false);
        setBackground(GradientPanel.topColour);
        myPanels.add( new nRealmStatus());
        myPanels.add( new nMonitoringPanel());
        // jbInit runs from the constructor before register, so myNode is still null when this
        // panel is built.
        myPanels.add( new nSecurityPanel( myNode));

        // The view-only flag is read once here; changing it later adds or removes no tabs.
        if(!nDefaultManager.isViewOnly)
        {
            myPanels.add( new nNetworkPanel());
        }

        myPanels.add( new nConfiguredRealmsPanel());
        if( !nDefaultManager.isViewOnly)
        {
            myPanels.add( new nRealmConfig());
        }
        if( !nDefaultManager.isViewOnly && nRuntime.sEnhancedAdminFunction)
        {
            myPanels.add( new nScheduleListPanel());
        }

        try
        {
            // If nJNDIPanel's classes cannot be loaded, the NoClassDefFoundError is caught and the
            // JNDI tab is simply left out.
            if( !nDefaultManager.isViewOnly)
                myPanels.add( new nJNDIPanel(myManager));
        }
        catch (NoClassDefFoundError err)
        {
             
        }

        this.setLayout(borderLayout1);
        details = new nRealmDetailsPanel(); 
        add(jTabbedPane1, BorderLayout.CENTER);
        add(details, BorderLayout.NORTH);

        for( nBaseAdminPanel temp : myPanels)
        {
            jTabbedPane1.addTab(temp.getName(), temp.getTabIcon(), temp, temp.getToolTipText());
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#register(com.zalvavio.nirvana.nAdminAPI.nNode)
     */
    @Override
    public void register(nNode node)
    {
        // A node that is not an nRealmNode throws ClassCastException here.
        myNode = (nRealmNode)node;
        if (!myNode.isNamespaceComplete())
        {
            Thread nameSpaceBackground = new Thread(new NameSpaceRunner(myNode));
            // As a daemon thread it cannot keep the JVM alive, and register does not wait for it.
            nameSpaceBackground.setDaemon(true);   
            nameSpaceBackground.start();
        }
        if( myNode.isAuthorised()) 
        {
           myNode.addObserver(this);      
           // The index is advanced by hand because removing item i shifts the next panel into i.
           // For [A, Sched, B] on an embedded server, Sched is removed at i=1, B moves to 1 and is
           // checked without incrementing.
           for( int i = 0; i < myPanels.size();)
            {
                nBaseAdminPanel temp = myPanels.get(i);
                // The schedule panel is registered whether or not the session is connected; every
                // other panel needs a connected session.
                if (temp instanceof nScheduleListPanel )
                {
                    if (myNode.isAnEmbeddedServer())
                    {
                        jTabbedPane1.remove(temp);
                        myPanels.remove(i);
                        continue;
                    }
                    temp.register(myNode);
                    i++;
                    continue;
                }
                if( myNode.getSession() != null && myNode.getSession().isConnected())
                {
                    temp.register(myNode);
                }
                i++;
            }
        }
        else
        {
            // The panels stay in myPanels but are neither shown nor registered.
            jTabbedPane1.removeAll();
            nSecurityExceptionPanel exceptionPanel = new nSecurityExceptionPanel();
            jTabbedPane1.addTab(exceptionPanel.getName(), exceptionPanel.getTabIcon(), exceptionPanel, exceptionPanel.getToolTipText());
        }
        // The details header is registered in both the authorised and the unauthorised case.
        details.register( myNode);
    }

    private static class NameSpaceRunner implements Runnable
    {
        private final nRealmNode rNode;
        public NameSpaceRunner(nRealmNode node)
        {
            rNode = node;
        }
        @Override
        public void run()
        {
            rNode.waitForEntireNameSpace();
        }
        
    }
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#deregister()
     */
    @Override
    public void deregister()
    {
        for( nBaseAdminPanel myPanel : myPanels)
        {
            myPanel.deregister();
        }
        myNode.deleteObserver(this);
        for( nContainer container : myContainers)
        {
            container.deleteObserver(this);
        }
        myContainers.clear();
    }

    public nNode getNode()
    {
        return myNode;
    }

    @Override
    public void update( Observable obs, Object obj)
    {
        // Every notification checks authorisation. On loss, myPanels is cleared, so a later
        // deregister has no sub-panels to unregister.
        if( !myNode.isAuthorised()) 
        {
            SwingUtils.runOnEventDispatchThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A panel that was never registered may throw here; the tabs are swapped anyway.
                    for( nBaseAdminPanel myPanel : myPanels)
                    {
                        try
                        {
                            myPanel.deregister();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    myPanels.clear();
                    jTabbedPane1.removeAll();
                    nSecurityExceptionPanel exceptionPanel = new nSecurityExceptionPanel();
                    jTabbedPane1.addTab(exceptionPanel.getName(), exceptionPanel.getTabIcon(), exceptionPanel, exceptionPanel.getToolTipText());
                }
            });
        }
        if (obj != null )
        {
            if (obj instanceof nContainer)
            {
                try
                {
                    // A null from findNode means the container is no longer in the realm's tree.
                    // Otherwise it is observed and tracked so its own changes also reach update.
                    if (myNode.findNode((nContainer)obj, true) == null)
                        removeNodes((nContainer)obj);
                    else
                    {
                        ((nContainer)obj).addObserver(this);
                        myContainers.add((nContainer)obj);
                    }
                }
                catch (Throwable t) {}
            }
            else if (obj instanceof nLeafNode)
            {
                try
                {
                    if (myNode.findNode((nLeafNode)obj, true) == null)
                    {
                        // The current node is read before removal so the reference check below
                        // compares against the selection from before the delete.
                        final nNode currentNode = myManager.getCurrentNode();
                        removeNodes((nLeafNode)obj);
                        if (currentNode == (nNode)obj)
                        {
                            SwingUtils.runOnEventDispatchThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Selection moves to the removed node's parent, and the tree
                                    // selects the parent of its selected node.
                                    myManager.setCurrentNode(((nNode)obj).getParent());
                                    nTree tree = myManager.getMainFrame().getNameSpace();
                                    tree.setSelectionPath(new TreePath(tree.getSelectedNode().getParent()));
                                }
                            });
                        }
                    }
                }
                catch (Throwable t) {}
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void removeNodes( nNode node )
    {
        try
        {
            // A node that is neither a container nor a leaf is not deleted.
            boolean remove = false;
            if (node instanceof nContainer)
            {
                // Recursion is depth-first, so each child's deletion is requested before its
                // container's.
                Enumeration<nNode> nodes = ((nContainer)node).getNodes();
                while( nodes.hasMoreElements())
                {
                    removeNodes(nodes.nextElement());
                }
                remove = true;
            }
            else if ( node instanceof nLeafNode)
            {
                remove = true;
            }
            
            if( remove)
            {
                SwingUtils.runOnEventDispatchThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        myManager.deleteNode( node);
                    }
                });
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getName()
     */
    @Override
    public String getName()
    {
        // Used as this panel's tab title.
        return "Realms";
    }
}
