/*
 * Shows an nRealmNode's thread-pool and buffer counters in a two-tab panel: a "Pools" tab with
 * seven counter labels above a table backed by nThreadTableModel, and a "Scheduler" tab holding an
 * nScheduledThreadPanel. register accepts only an nRealmNode and, while no node is held,
 * subscribes this panel, the table model and the scheduler panel to it. deregister unsubscribes
 * them in the same order, ignoring any exception, and clears the node. On each node notification,
 * update copies the node's counters into the labels on the event dispatch thread. jbInit has to
 * run first, because register and deregister use the model and scheduler panel it creates.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nScheduledThreadPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nThreadTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

/**
 * nRealmThreadPanel provides information on the realm's internal thread pool
 */
public class nRealmThreadPanel extends nBaseAdminPanel implements Observer
{
    
    private final BorderLayout borderLayout1 = new BorderLayout();
    private nThreadTableModel myModel;
    
    private final JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Each counter label shows "0" until the first notification from a registered node replaces
     * its text.
     */
    private final JLabel   myScheduledThreads = new JLabel("0");
    private final JLabel   myReused = new JLabel("0");
    private final JLabel   myVended = new JLabel("0");
    private final JLabel   myQueued = new JLabel("0");
    private final JLabel   myBufCreated = new JLabel("0");
    private final JLabel   myBufReused = new JLabel("0");
    private final JLabel   myFanoutBacklog = new JLabel("0");
    private final GradientPanel myListPanel = new GradientPanel();
    /**
     * The tabbed pane is obtained from the base class rather than constructed here, and jbInit
     * adds both tabs to it.
     */
    private final JideTabbedPane TabbedPanel = nBaseAdminPanel.getTabbedPane();
    private nScheduledThreadPanel scheduler;

    /**
     * Creates a new nRealmThreadPanel issuing calls to jbInit
     */
    public nRealmThreadPanel()
    {
        // An exception from jbInit is printed and construction still completes, so any component
        // jbInit had not yet created stays unset.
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
     * 
     * Initialises the GUI
     */
    void jbInit() {
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        fStatusPanel statusPanel = new fStatusPanel();
        statusPanel.addStatus(new JLabel("Scheduled Tasks"),myScheduledThreads);
        statusPanel.addStatus(new JLabel("Reused Threads"),myReused);
        statusPanel.addStatus(new JLabel("Vended Threads"),myVended);
        statusPanel.addStatus(new JLabel("Queued Threads"),myQueued);
        statusPanel.addStatus(new JLabel("Buffers Created"),myBufCreated);
        statusPanel.addStatus(new JLabel("Buffers Reused"),myBufReused);
        statusPanel.addStatus(new JLabel("Fanout backlog"),myFanoutBacklog);
        statusPanel.setName("Thread Monitor");
        panel.add(statusPanel,BorderLayout.NORTH);
        
        myModel = new nThreadTableModel();
        JTable table = new JTable(myModel);
        jScrollPane1.getViewport().add(table, null);
        myListPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Thread Pools"));
        myListPanel.setLayout(new BorderLayout());
        myListPanel.add(jScrollPane1, BorderLayout.CENTER);
        
        panel.add(myListPanel,BorderLayout.CENTER);
        
        // Tabs are added in order, so "Pools" comes before "Scheduler"; the whole tabbed pane then
        // fills this panel's centre.
        TabbedPanel.addTab("Pools", panel);
        
        scheduler = new nScheduledThreadPanel();
        TabbedPanel.addTab("Scheduler", scheduler);
        
        
        
        
        setToolTipText("This panel shows details of the realms thread pools");
        setLayout(borderLayout1);
        this.add(TabbedPanel, java.awt.BorderLayout.CENTER);
    }

    /**
     * Returns the name of the panel
     */
    public String getName(){return "Threads";}
    /**
     * Returns the node which the panel is interested by
     */
    public nNode getNode(){return myNode;}
    /**
     * Stays null until register receives an nRealmNode; register and deregister both test it to
     * decide whether to act.
     */
    private nRealmNode myNode;
    /**
     * Returns the icon to display in the tabs
     */
    public ImageIcon getTabIcon() {return fIconLoader.loadSmallImageIcon("widgets.png");}
    /**
     * Deregisters from the node and performs cleanup
     */
    public void deregister()
    {
        // Calling deregister on an unregistered panel does nothing.
        if (myNode != null)
        {
            try
            {
                myNode.deleteObserver(this);
                myModel.deregister();
                scheduler.deregister();
            }
            catch (Exception e) {}
            // The node is cleared even if an unsubscribe call threw, so a later register can
            // accept a new node.
            myNode = null;
        }
    }
    /**
     * Registers the panel on the specified node
     */
    public void register(nNode nod)
    {
        // A second register while a node is held is ignored; the caller must deregister first to
        // switch nodes.
        if (myNode == null)
        {
            try
            {
                // Any other nNode type leaves the panel unregistered and myNode null.
                if (nod instanceof nRealmNode)
                {
                    myNode = (nRealmNode) nod;
                    myNode.addObserver(this);
                    myModel.register(nod);
                    scheduler.register(myNode);
                    
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }

    public void update(Observable ob, Object obj){
        
        // Notifications from any other Observable are ignored.
        if (ob instanceof nRealmNode)
        {
            // The labels are Swing components, so their text is set on the event dispatch thread
            // rather than on the notifying thread. Values are read from the notifying node when the
            // runnable runs, and only while it is still the registered node.
            final nRealmNode source = (nRealmNode) ob;
            SwingUtils.runOnEventDispatchThread(new Runnable() {
                public void run() {
                    if (myNode != source) return;
                    myScheduledThreads.setText(""+source.getInternalSchedulerSize());
                    myReused.setText(""+source.getReUsedThreads());
                    myVended.setText(""+source.getVendedThreads());
                    myQueued.setText(""+source.getQueuedThreads());
                    myBufCreated.setText(""+source.getBuffersCreated());
                    myBufReused.setText(""+source.getBuffersReused());
                    myFanoutBacklog.setText(""+source.getFanoutBacklog());
                }
            });
        }
    }
}
