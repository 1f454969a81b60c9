/*
 * Builds the admin view for one channel or queue node. register casts the node, calls jbInit to
 * lay out the Summary and Storage Properties tabs and the sub panel tabs, then fills every label
 * from the node's attributes and store properties. Sub panels collected in myPanels are added as
 * tabs and registered with the same node, and deregister later deregisters them and drops the
 * node. jbInit reads myNode, so register is the entry point, and deregister dereferences myNode,
 * so it must follow a register.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nQueueConsumerMainPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Panel that shows configuration options of an Universal Messaging channel
 *
 */
public class nChannelPanel extends nBaseAdminPanel
{
	private final BorderLayout borderLayout1 = new BorderLayout();
    private nLeafNode myNode;
    /**
     * Holds the sub panel tabs; deregister sets this and details to null, so register must not be
     * called again on the same instance afterwards.
     */
    private com.jidesoft.swing.JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
    private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
    private JPanel details = new JPanel();
    private final JLabel name = new JLabel();
    private final JLabel type = new JLabel();
    private final JLabel capacity = new JLabel();
    private final JLabel age = new JLabel();
    /**
     * Stays "Default" unless register finds the attributes flag a JMS or Merge engine.
     */
    private final JLabel engine = new JLabel("Default");
    private final JLabel engineLabel = new JLabel();
    private final JLabel deadEvent = new JLabel();
    private final JLabel priority = new JLabel();
    private final JLabel cacheOnReload = new JLabel();
    private final JLabel enableCaching= new JLabel();
    private final JLabel enableReadBuffering = new JLabel();
    private final JLabel honourCapacity = new JLabel();
    private final JLabel performAutoMaint = new JLabel();
    private final JLabel multicastEnabled = new JLabel();
    private final JLabel stampDictionary = new JLabel();
    private final JLabel eventsPerSpindle = new JLabel();
    private final JLabel readBufferSize = new JLabel();
    private final JLabel syncBatchTime= new JLabel();
    private final JLabel syncMaxBatchSize = new JLabel();
    private final JLabel syncOnEachWrite = new JLabel();
    private final JLabel fanoutarchivetarget = new JLabel();
    private final JLabel empty = new JLabel();

    /**
     * Added as a tab, registered and deregistered only when the node is a queue; it is kept out of
     * myPanels so the shared register and deregister loops skip it.
     */
    private final nQueueConsumerMainPanel queueConsumerInfoPanel = new nQueueConsumerMainPanel();

    /**
     * Created in jbInit; register appends a Dead Event Store row to it afterwards, so jbInit has
     * to run first.
     */
    private fStatusPanel cdetails = null;

    private final GridLayout gridLayout2 = new GridLayout();
    /**
     * Replaced by a fresh instance at the start of jbInit; register fills it with the publish keys
     * table.
     */
    private fStatusPanel ckeys = new fStatusPanel("Publish Keys");

    /**
     * Builds the summary, storage properties and sub panel tabs
     */
    void jbInit()
    {
        ckeys = new fStatusPanel("Publish Keys");

        type.setText("type");
        capacity.setText("capacity");
        age.setText("age");
        engineLabel.setText("Engine");

        cdetails = new fStatusPanel("Attributes");
        cdetails.setPreferredSize(new Dimension(200, 100));
        cdetails.addStatus(new JLabel("Name"), name);
        cdetails.addStatus(new JLabel("Type"), type);
        cdetails.addStatus(new JLabel("TTL (ms)"), age);
        cdetails.addStatus(new JLabel("Capacity"), capacity);
        cdetails.addStatus(engineLabel, engine);

        details.setLayout(gridLayout2);


        //Storage Properties
        final fStatusPanel leftStatus = new fStatusPanel("");
        leftStatus.setPreferredSize(new Dimension(200, 100));
        leftStatus.addStatus(new JLabel("Priority"), priority);
        leftStatus.addStatus(new JLabel("Cache On Reload"), cacheOnReload);
        leftStatus.addStatus(new JLabel("Enable Caching"), enableCaching);
        leftStatus.addStatus(new JLabel("Honour Capacity"), honourCapacity);
        leftStatus.addStatus(new JLabel("Enable Read Buffering"), enableReadBuffering);
        leftStatus.addStatus(new JLabel("Read Buffer Size"), readBufferSize);
        leftStatus.addStatus(new JLabel("MulticastEnabled"), multicastEnabled);

        final fStatusPanel rightStatus = new fStatusPanel("");
        rightStatus.setPreferredSize(new Dimension(200, 100));
        rightStatus.addStatus(new JLabel("Auto Maintenance"), performAutoMaint);
        rightStatus.addStatus(new JLabel("Sync Each Write"), syncOnEachWrite);
        rightStatus.addStatus(new JLabel("Sync Batch Time (ms)"), syncBatchTime);
        rightStatus.addStatus(new JLabel("Sync Batch Size"), syncMaxBatchSize);
        rightStatus.addStatus(new JLabel("Fanout Archive Target"), fanoutarchivetarget);
        rightStatus.addStatus(new JLabel("Stamp Dictionary"), stampDictionary);
        rightStatus.addStatus(new JLabel("Events / Spindle"), eventsPerSpindle);

        JPanel storagePanel = new JPanel();
        storagePanel.setLayout(new GridLayout());
        storagePanel.add(leftStatus);
        storagePanel.add(rightStatus);


        // details uses a GridLayout, which ignores the BorderLayout constraints, so components
        // fill equal cells in the order added: for channels the attributes, then the publish keys
        // if the runtime supports them; for queues the attributes alone.
        if (myNode.isChannel())
        {
            details.add(cdetails, BorderLayout.WEST);
            if (nRuntime.sSupportPublishKeys) details.add(ckeys, null);
        }
        else details.add(cdetails, BorderLayout.NORTH);

        // The list order becomes the tab order: Status first, then Joins when supported and not
        // view-only, ACL, Durables for channels when not view-only, and Snoop when supported and
        // not view-only.
        myPanels.add(new nChannelStatus());
        if (nRuntime.sSupportJoins&& !nDefaultManager.isViewOnly) myPanels.add(new nChannelJoinInfo());
        nACLPanel aclPanel = new nACLPanel(myNode);
        aclPanel.setName("ACL");
        myPanels.add(aclPanel);
        if (myNode.isChannel() && !nDefaultManager.isViewOnly)
        {
            myPanels.add(new nChannelDurables());
        }

        if (nRuntime.sSupportSnoop&& !nDefaultManager.isViewOnly) myPanels.add(new nChannelSnoop());

        this.setLayout(borderLayout1);

        // Sub panel tabs take the centre, while the Summary and Storage Properties tabs sit above
        // them in the north.
        add(jTabbedPane1, BorderLayout.CENTER);
        com.jidesoft.swing.JideTabbedPane infoPanel = new com.jidesoft.swing.JideTabbedPane(JTabbedPane.TOP);
        jTabbedPane1.setName("tabs"); //$NON-NLS-1$

        infoPanel.addTab("Summary", details);
        infoPanel.addTab("Storage Properties", storagePanel);


        add(infoPanel, BorderLayout.NORTH);

        for (nBaseAdminPanel pnl: myPanels)
        {
            // Each tab uses the sub panel's own name, icon and tooltip; the ACL panel's name is
            // set explicitly above.
            jTabbedPane1.addTab(pnl.getName(), pnl.getTabIcon(), pnl, pnl.getToolTipText());
        }
        // For queues the consumer tab comes last; for channels register appends the connection tab
        // instead, after jbInit returns.
        if (myNode.isQueue())
        {
            jTabbedPane1.addTab(queueConsumerInfoPanel.getName(), queueConsumerInfoPanel.getTabIcon(), queueConsumerInfoPanel, queueConsumerInfoPanel.getToolTipText());
        }
    }

    @Override
    public void register(nNode node)
     {
         // Throws ClassCastException for nodes that are not leaf nodes.
         myNode = (nLeafNode) node;
         // A failure inside jbInit is printed and register carries on, so labels are still filled
         // even if the layout stopped partway.
         try
         {
             jbInit();
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }

         if (myNode.isChannel())
         {
             // Added after jbInit so it lands as the last tab and is still included in the
             // registration loop below.
             nConnectionMainPanel tmp = new nConnectionMainPanel();
             myPanels.add(tmp);
             jTabbedPane1.addTab(tmp.getName(), tmp.getTabIcon(), tmp, tmp.getToolTipText());
         }
         else
         {
             // Registered separately because it is not part of myPanels.
             queueConsumerInfoPanel.register(myNode);
         }


         nChannelAttributes attrs = myNode.getAttributes();
         for (nBaseAdminPanel bas: myPanels)
         {
             bas.register(myNode);
         }

         name.setText(myNode.getName());
         // Type constants map to a display word; any other value shows "Unknown".
         switch (attrs.getType())
         {
         case nChannelAttributes.RELIABLE_TYPE:
             type.setText("Reliable");
             break;
         case nChannelAttributes.PERSISTENT_TYPE:
             type.setText("Persistent");
             break;
         case nChannelAttributes.MIXED_TYPE:
             type.setText("Mixed");
             break;
         default:
             type.setText("Unknown");
         }
         // Capacity and TTL are shown as the raw numbers from the attributes.
         capacity.setText("" + attrs.getMaxEvents());
         age.setText("" + attrs.getTTL());

         // If both flags are set, Merge Engine wins because it is written second.
         if (attrs.isJMSEngine()) engine.setText("JMS Engine");
         if (attrs.isMergeEngine()) engine.setText("Merge Engine");
         // The dead event store row is only added when the node finds one, and it appears below
         // the Engine row.
         nLeafNode deadEventStore = myNode.findDeadEventStore();
         if (deadEventStore != null)
         {
             deadEvent.setText(deadEventStore.getName());
             cdetails.addStatus(new JLabel("Dead Event Store"), deadEvent);
         }


         // The keys table is built only for channels with a non-null key array; ckeys is visible
         // only if jbInit placed it, which needs publish key support.
         if ((attrs.getPublishKeys() != null)&&myNode.isChannel())
         {
            final JTable tbl = new JTable();
            tbl.getTableHeader().setReorderingAllowed(false);
            tbl.getTableHeader().setFont(new Font("Courrier", 10, 10));
            // Table and scroll pane take the attributes panel's preferred size (200 by 100) so the
            // two Summary cells match.
            tbl.setPreferredScrollableViewportSize(cdetails.getPreferredSize());
            final TableModel model = createPubKeysTableModel(myNode);
             tbl.setModel(model);
             final JScrollPane scroll = new JScrollPane(tbl);
             scroll.setMaximumSize(cdetails.getPreferredSize());
             scroll.setPreferredSize(cdetails.getPreferredSize());
             final JPanel tmp = new JPanel(true);
             tmp.setLayout(new BorderLayout());
             tmp.add(scroll,BorderLayout.CENTER);
             ckeys.setLayout(new BorderLayout());
             ckeys.add(tmp,BorderLayout.CENTER);
         }

         // With no store properties, every Storage Properties label stays empty.
         if (attrs.getProperties() != null)
         {
             nStoreProperties props = attrs.getProperties();
             cacheOnReload.setText("" + props.getCacheOnReload());
             enableCaching.setText("" + props.getEnableCaching());
             enableReadBuffering.setText("" + props.getEnableReadBuffering());

             // Read buffer size only means something when buffering is on, so otherwise it shows
             // N/A.
             if (props.getEnableReadBuffering()){
                 readBufferSize.setText("" + props.getReadBufferSize());
             }else{
                 readBufferSize.setText("N/A");
             }

             honourCapacity.setText("" + props.getHonorCapacityWhenFull());
             multicastEnabled.setText("" + props.enableMulticast());
             performAutoMaint.setText("" + props.getPerformAutomaticMaintenance());

             syncOnEachWrite.setText("" + props.canSyncOnEachWrite());
             // Batch time and batch size are shown only when sync on each write is reported true;
             // otherwise both read N/A.
             if (props.canSyncOnEachWrite()){
                 syncBatchTime.setText("" + props.getSyncBatchTime());
                 syncMaxBatchSize.setText("" + props.getSyncMaxBatchSize());
             }else{
                 syncBatchTime.setText("N/A");
                 syncMaxBatchSize.setText("N/A");
             }

             if (props.getFanoutArchiveTarget() != null)
             {
                 fanoutarchivetarget.setText(props.getFanoutArchiveTarget());
             }
             else
             {
                 fanoutarchivetarget.setText("N/A");
             }


             priority.setText("" + props.getPriority());

             // Disabled shows "false", enabled shows "true", and any other stamping value shows
             // "default".
             switch (props.getStampDictionary())
             {
             case nChannelAttributes.DICTIONARY_STAMPING_DISABLED:

                 stampDictionary.setText("false");
                 break;
             case nChannelAttributes.DICTIONARY_STAMPING_ENABLED:
                 stampDictionary.setText("true");
                 break;
             default:
                 stampDictionary.setText("default");
             }
             eventsPerSpindle.setText("" + props.getMultiFileEventsPerSpindle());

         }
     }

    @Override
    public void deregister()
    {
        final nChannelPanel me = this;
        final JideTabbedPane tabbedPane = jTabbedPane1;
        myNode.deleteObserver(me);
        // The tab removal is queued on the event thread and works on the local copy, because the
        // field is set to null further down before the queued task runs.
        EventQueue.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                tabbedPane.removeAll();
            }
        });
        // Sub panels are deregistered before the list is cleared, mirroring the register loop; the
        // queue consumer panel is handled separately, as in register.
        for (nBaseAdminPanel pnl: myPanels)
        {
            pnl.deregister();
        }
        if (myNode.isQueue())
        {
            queueConsumerInfoPanel.deregister();
        }
        myPanels.clear();
        me.remove(details);
        me.remove(jTabbedPane1);
        jTabbedPane1 = null;
        details.removeAll();
        details = null;
        // Cleared last because the queue check above still needs the node.
        myNode = null;
    }

    /**
     * Returns a read-only two-column model (KEY, DEPTH) over the node's publish keys; register
     * only calls it after checking the key array is non-null.
     */
    private TableModel createPubKeysTableModel(final nLeafNode thenode)
    {

        return new  AbstractTableModel()
        {
            // The key array is read once when the model is made, so the table shows a snapshot and
            // does not follow later changes.
            private final nChannelPublishKeys keys[] = thenode.getAttributes().getPublishKeys();
            private final String colNames[] = { "KEY", "DEPTH" };

            @Override
            public int getRowCount()
            {
                return keys.length;
            }

            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public String getColumnName(int col)
            {
                return colNames[col];
            }

            @Override
            public Object getValueAt(int row, int col)
            {
                // A key whose name or depth read throws yields an empty cell; any column other
                // than 0 or 1 also gives null.
                switch (col)
                {
                    case 0:
                        try
                        {
                            return keys[row].getName();
                        } catch (Exception ex)
                        {
                            return null;
                        }
                    case 1:
                        try
                        {
                            return keys[row].getDepth();
                        } catch (Exception ex)
                        {
                            return null;
                        }
                }
                return null;
            }


        };

    }

    public nNode getNode()
    {
        // Null before register and after deregister.
        return myNode;
    }

	/**
	 * Observer notifications are ignored, so the labels keep the values read during register.
	 */
	@Override
	public void update(Observable o, Object arg) {
		//No Op
	}

	@Override
	public String getName() {
		return "Channels";
	}

}
