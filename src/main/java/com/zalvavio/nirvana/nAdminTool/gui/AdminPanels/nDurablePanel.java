/*
 * Shows one durable node from the admin API as a Swing panel: a "Status" tab with detail and
 * status labels, a chart of outstanding against pending events and a table of connections, plus a
 * "Snoop" tab. register must run first. It binds the node, finds the owning realm for the table
 * model, builds the layout through jbInit, loads the current connections, and then observes both
 * the node and its parent topic. Observer callbacks arrive at update, which either moves the
 * selection away when the durable disappears from its topic or queues doUpdate on the event thread
 * to refresh labels, chart and table rows. deregister removes the observers and the chart
 * registration, and clears the node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.client.nSerialDurable;
import com.zalvavio.nirvana.client.nSharedDurable;
import com.zalvavio.nirvana.nAdminAPI.nDurableConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTree;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nDurableSnoopPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nDurableConnectionModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.ColumnHeaderToolTips;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

public class nDurablePanel extends nBaseAdminPanel implements TableModelListener  {

    private static final long KB = 1024;
    private static final long MB = (1024*1024);
    private static final long GB = (1024*1024*1024);
    /**
     * The L on the first factor makes the whole product long; in int arithmetic 2^40 would
     * overflow, while GB (2^30) still fits in an int.
     */
    private static final long TB = (1024L*1024*1024)*1024;

    private static final String NameToolTip = "Name of this durable";
    private static final String TypeToolTip = "Type of durable: Shared, Serial, Priority, durable";
    private static final String SelectorToolTip = "Filter that this durable is using to receive events";
    private static final String LastEIDToolTip = "Last Event ID on this Durable";
    private static final String StoreSizeToolTip = "Current size of the store in Bytes unless specified";
    private static final String TotalEventsToolTip = "Current count of events on the durable including pending";
    private static final String TotalPendingToolTip = "Current count of events awaiting to be acknowledged or rolled back";
    private static final String LastReadToolTip = "Timestamp of the last event that was read (consumed)";
    private static final String LastWriteToolTip = "Timestamp of the last event that was written to the durable (published)";
    private static final String CurrentConnectionsToolTip = "Number of connections to the durable";
            
    /**
     * Appended to a row's tooltip when its value is shown through a popup label because it is
     * longer than 50 characters.
     */
    private static final String ExpandToolTip = ". Click to expand.";

    /**
     * Set in register and nulled in deregister; doUpdate returns early while it is null.
     */
    private nDurableNode myNode;
    private final JideTabbedPane myTabbedPanel = nBaseAdminPanel.getTabbedPane();
    /**
     * Each entry is registered with the node in register, then deregistered and dropped in
     * deregister.
     */
    private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();

    /**
     * Not final because jbInit may replace it with a popup label; mySelector below is handled the
     * same way.
     */
    private JLabel myName = new JLabel();
    private final JLabel myTypeFlag = new JLabel();
    private JLabel mySelector = new JLabel();
    private final JLabel currentConnections = new JLabel();
    private final JLabel myLastEID = new JLabel();
    private final JLabel myStoreSize = new JLabel();
    private final JLabel myTotalEvents = new JLabel();
    private final JLabel myTotalPending = new JLabel();
    private final JLabel myLastRead = new JLabel();
    private final JLabel myLastWrite = new JLabel();
    /**
     * Fed one point per doUpdate: node depth as the first series and transaction depth as the
     * second.
     */
    private final fDualChart myEventChart = new fDualChart("Events", "Outstanding", "Pending", 100,false);
    
    /**
     * Created in register before jbInit runs, because jbInit adds it as the "Snoop" tab.
     */
    private nDurableSnoopPanel myDurableSnoop;
    
    private final JScrollPane ConnectionScrollPane = new JScrollPane();
    private final JPanel myConnectionPanel = new JPanel(new GridBagLayout());
    
    private final JTable connections = new JTable();
    private final nDurableConnectionModel myTableModel = new nDurableConnectionModel();
    private final nDefaultManager myManager;
    
    /**
     * Observed so that update can tell when this durable is removed from its topic.
     */
    private nTopicNode parentNode;
    
    /**
     * Only stores the manager; no node is known yet, so the layout is built later in register.
     */
    public nDurablePanel(nDefaultManager manager)
    {
        super();
        myManager = manager;
    }

    /**
     * Requires myNode and myDurableSnoop to be set. It builds the tabs and finishes by queueing a
     * first refresh.
     */
    void jbInit()
    {
        String tip = NameToolTip;
        String name = myNode.getName();
        
        // For example, a 60-character name gets a popup label, and its tooltip becomes "Name of
        // this durable. Click to expand."
        if (name.length() > 50) {
            myName = new nLongTextPopupLabel(name,"Name");
            tip = tip.concat(ExpandToolTip);
        }else{
            myName.setText(name);
        }
        // The store size row is never shown
        boolean fullSized = false;
        
        // Shared is tested before serial; a node that is neither is labelled "Durable".
        if (myNode.isShared())
            myTypeFlag.setText("Shared");
        else if (myNode.isSerial())
            myTypeFlag.setText("Serial");
        else
            myTypeFlag.setText("Durable");
        
        String selectorTip = SelectorToolTip;
        String selector = myNode.getDurable().getSelector();
        // A null selector shows "N/A". A selector over 50 characters swaps in a popup label, so
        // later selector updates in doUpdate go to that label.
        if (selector != null) {
            if (selector.length() <= 50) {
                mySelector.setText(selector);
            }else{
                mySelector = new nLongTextPopupLabel(selector,"Selector");
                selectorTip = selectorTip.concat(ExpandToolTip);
            }
        }else{
            mySelector.setText("N/A");
        }
        
        fStatusPanel detailsPanel = new fStatusPanel("Details");
        detailsPanel.setPreferredSize(new Dimension(200,100));
        detailsPanel.addStatus(new JLabel("Name"), myName, tip);
        detailsPanel.addStatus(new JLabel("Durable Type"), myTypeFlag, TypeToolTip);
        detailsPanel.addStatus(new JLabel("Selector"), mySelector, selectorTip);
        detailsPanel.addStatus(new JLabel("Connections"), currentConnections, CurrentConnectionsToolTip);

        fStatusPanel statusPanel = new fStatusPanel("Status");
        statusPanel.setPreferredSize(new Dimension(200,100));
        statusPanel.addStatus(new JLabel("Last EID"), myLastEID, LastEIDToolTip);
        
        if (fullSized)
        statusPanel.addStatus(new JLabel("Store Size"), myStoreSize, StoreSizeToolTip);
        
        statusPanel.addStatus(new JLabel("Total Events"), myTotalEvents, TotalEventsToolTip);
        statusPanel.addStatus(new JLabel("Total Pending"), myTotalPending, TotalPendingToolTip);
        // Last Read and Last Write rows are added only for shared or serial durables, although
        // doUpdate sets both labels for every type.
        if (myNode.isShared() || myNode.isSerial())
        {
            statusPanel.addStatus(new JLabel("Last Read"), myLastRead, LastReadToolTip);
            statusPanel.addStatus(new JLabel("Last Write"), myLastWrite, LastWriteToolTip);
        }

        JPanel dataPanel = new JPanel();
        dataPanel.setBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()));
        dataPanel.setLayout(new GridLayout());
        dataPanel.add(detailsPanel);
        dataPanel.add(statusPanel);
        
        JPanel chartPanel = new JPanel();
        chartPanel.setPreferredSize(new Dimension(400,100));
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(myEventChart,BorderLayout.CENTER);
    
        chartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()),"Durable Status"));
        
        // The main frame's chart updater keeps this chart until deregister removes it.
        nMainFrame.getChartUpdater().addChart(myEventChart);
        
        JPanel durablePanel = new JPanel();
        durablePanel.setLayout(new BorderLayout());
        durablePanel.add(dataPanel,BorderLayout.NORTH);
        durablePanel.add(chartPanel, BorderLayout.SOUTH);
        durablePanel.setBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()));
        
        myTableModel.addTableModelListener(this);
        connections.setModel(myTableModel);
        myTableModel.setTable(connections);
        connections.setCellSelectionEnabled(false);
        connections.setRowSelectionAllowed(true); 
        connections.setEnabled(true);
    
        connections.setGridColor(fIconLoader.getBorderShadowColor());
        JTableHeader tHeader = connections.getTableHeader();
        ColumnHeaderToolTips tips = new ColumnHeaderToolTips();
        // Column header tooltips come from the model, one for each column index.
        for (int i=0;i<myTableModel.getColumnCount();i++) {
            tips.setToolTip(connections.getColumnModel().getColumn(i), myTableModel.getToolTip(i));
        }
        tHeader.addMouseMotionListener(tips);
        
        // The GridBagLayout given at construction is replaced here. The header is added by hand
        // because the scroll pane's view is this panel rather than the table, so the table does
        // not install its own header.
        myConnectionPanel.setLayout(new BorderLayout());
        myConnectionPanel.add(connections, BorderLayout.CENTER);
        myConnectionPanel.add(connections.getTableHeader(), BorderLayout.NORTH);
        
        ConnectionScrollPane.setPreferredSize(new Dimension(400,200));
        ConnectionScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        ConnectionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ConnectionScrollPane.getViewport().add(myConnectionPanel);
        
        JPanel connectionPanel = new JPanel();
        connectionPanel.setPreferredSize(new Dimension(400,200));
        connectionPanel.setLayout(new BorderLayout());
        connectionPanel.add(ConnectionScrollPane, BorderLayout.CENTER);        
        connectionPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor()),"Connection Details"));
        
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        infoPanel.add(durablePanel, BorderLayout.NORTH);
        infoPanel.add(connectionPanel, BorderLayout.CENTER);
                
        this.setLayout(new BorderLayout());
        this.add(myTabbedPanel, BorderLayout.CENTER);
        
        myTabbedPanel.add("Status",infoPanel);
        myTabbedPanel.add("Snoop", myDurableSnoop);
        // With null arguments update takes its else branch and queues doUpdate, which fills the
        // labels with initial values.
        update(null,null);
    }
    
    /**
     * Runs the setup sequence. The snoop panel must exist before jbInit, and the node observer is
     * added only after the table holds the current connections.
     */
    public void register(nNode node)
    {
        myNode = ((nDurableNode)node);
        myDurableSnoop = new nDurableSnoopPanel(myNode);
        
        // Walk up the tree to the owning realm
        nRealmNode realm = null;
        nNode current = myNode.getParent();
        // Requires an nRealmNode somewhere above the durable; the loop ends only when one is
        // found.
        while(realm == null)
        {
            if (current instanceof nRealmNode)
                realm = ((nRealmNode)current);
            else current = current.getParent();
        }
        
        myTableModel.register(realm);
        
        // The parent is cast to nTopicNode, so a durable whose parent is not a topic node fails
        // here with a ClassCastException.
        parentNode = (nTopicNode) myNode.getParent();
        parentNode.addObserver(this);
        
        // A failure while building the layout is printed and registration continues.
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        for(nBaseAdminPanel panel:myPanels) {
            panel.register(myNode);
        }
        
        // Loads the connections that exist now. The doUpdate queued by jbInit later adds only ids
        // that the model does not yet hold, so no row is added twice.
        Iterator conns = myNode.getConnections();
        nDurableConnectionNode conn;
        while(conns.hasNext())
        {
            conn = (nDurableConnectionNode) conns.next();
            myTableModel.add(conn);
        }
        
        
        myNode.addObserver(this);
        myDurableSnoop.register(node);
    }

    public void deregister()
    {
        // Reverses the registrations made in register and jbInit, so the chart updater and both
        // observed nodes stop referring to this panel.
        nMainFrame.getChartUpdater().delChart(myEventChart);
        myEventChart.reset();
        
        myNode.deleteObserver(this);
        for(nBaseAdminPanel panel:myPanels)
        {
            panel.deregister();
        }
        myPanels.clear();
        parentNode.deleteObserver(this);
        // Queued doUpdate calls that run after this point return at once.
        myNode = null;
    }

    public nNode getNode()
    {
        return myNode;
    }

    public void update(Observable o, Object arg)
    {           
        // Only a topic notification carrying a durable is checked for removal. The durable counts
        // as removed when the topic no longer finds one by that name. Every other notification
        // goes to doUpdate.
        if ((o instanceof nTopicNode) && (arg instanceof nDurableNode))
        { 
            // The displayed durable was removed: move the selection to its parent
            if (parentNode.getDurable(((nDurableNode)arg).getName()) == null)
            { 
                // Acts only when the removed durable is the manager's current node. The tree
                // selection moves to the parent of the selected tree node later on the event
                // thread, while the manager's current node switches to the topic at once.
                if (myManager.getCurrentNode() == arg)
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run(){
                            nTree nameSpace = myManager.getMainFrame().getNameSpace();
                            nameSpace.setSelectionPath(new TreePath(nameSpace.getSelectedNode().getParent()));
                        }
                    });
                    myManager.setCurrentNode(parentNode);
                }
            }
        }else{
            // Labels, chart and table are changed through invokeLater, so the refresh runs on the
            // Swing event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run(){
                    doUpdate(o,arg);
                }
            });
        }
    }
    
    private void doUpdate(Observable o, Object arg) {
        if (myNode == null) return;
        // The empty-string concatenation turns the long into its decimal text.
        myTotalEvents.setText(""+myNode.getDepth());
        myStoreSize.setText(convertToUnits(myNode.getStoreSize()));
        myTotalPending.setText(""+myNode.getTransactionDepth());        
        myLastEID.setText(""+myNode.getLastEventId());
        myLastWrite.setText(convertToDate(myNode.getLastWriteTime()));
        myLastRead.setText(convertToDate(myNode.getLastReadTime()));
        myEventChart.addData(myNode.getDepth(), myNode.getTransactionDepth());
        
        Iterator conns = myNode.getConnections();
        nDurableConnectionNode conn;
        int count=0;
        // count includes every connection on the node, and any connection whose id the model lacks
        // is added.
        while(conns.hasNext())
        {
            conn = (nDurableConnectionNode) conns.next();
            count++;
            if (myTableModel.find(conn.getId()) == null) 
                myTableModel.add(conn);
        }
        currentConnections.setText(""+count);
        
        // Drop table rows whose connection is gone from the durable
        ArrayList<nDurableConnectionNode> list = new ArrayList<nDurableConnectionNode>();
        String key;
        // Rows are collected first and removed afterwards, so removing inside the index loop
        // cannot shift later rows and skip one.
        for(int x=0;x<myTableModel.size();x++)
        {
            key = myTableModel.getConnection(x).getId();
            conn = myNode.findConnection(key);
            if (conn == null) list.add(myTableModel.getConnection(x));
        }
        
        for(nDurableConnectionNode remove:list)
            myTableModel.remove(remove);
        
        // The selector label is refreshed only when the notification carries an nSharedDurable or
        // an nSerialDurable.
        if ((arg instanceof nSharedDurable) || (arg instanceof nSerialDurable))
        {
            if (myNode.getDurable().getSelector() != null) {
                mySelector.setText(myNode.getDurable().getSelector());
            }else{
                mySelector.setText("N/A");
            }
        }
        
    }
    /**
     * Each test is strictly greater-than, and division truncates. For example, 1536 gives "1KB";
     * exactly 1024 gives "1024" with no suffix; exactly 1048576 gives "1024KB"; 3.5 GB gives
     * "3GB".
     */
    private String convertToUnits(long bytes) {
        if (bytes > TB)
        {
            long units = (bytes / TB);
            return (""+ units+"TB");
        }
        if (bytes > GB)
        {
            long units = (bytes / GB);
            return (""+ units+"GB");
        }
        if (bytes > MB)
        {
            long units = (bytes / MB);
            return (""+ units+"MB");
        }
        if (bytes > KB)
        {
            long units = (bytes / KB);
            return (""+ units+"KB");
        }
        return ""+bytes;
    }
    
    /**
     * Uses Date.toString, which formats in the default time zone; a time of 0 gives the epoch.
     */
    private String convertToDate(long time)
    {
        return (new Date(time)).toString();
    }

    /**
     * Reads the name from the bound node, so it needs a registered node and throws once deregister
     * has cleared myNode.
     */
    public String getName() {
        return myNode.getName();
    }

    /**
     * Registered as a listener on the connection model in jbInit, but it does nothing with the
     * events.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        
    }
}
