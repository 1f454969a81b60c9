/*
 * Shows events held on a channel, queue or data group in a sortable table, with a detail view of
 * the selected event below it. register picks a table model that matches the node type. Start
 * reads the From, To and Filter fields and then does one of three things: it subscribes this panel
 * to a channel, it starts a QueuePeeker thread that peeks a queue, or it creates a DGSnooper that
 * attaches a snoop stream to a data group. All three paths deliver events to go, which hands
 * events below the end id to update; update adds rows on the Swing event thread, and the event
 * equal to the end id ends the read. register must run before Start, Stop or the menu actions,
 * because findRealm and the model both depend on myNode.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nDataViewPanel;
import com.zalvavio.nirvana.nAdminTool.gui.nDataViewPanelAlternate;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nProtobufEventProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that enables administrators to view what messages are being publish on a
 * given channel / queue.
 */
public class nChannelSnoop extends nBaseAdminPanel implements nEventListener, fMemoryUser {

    /**
     * jbInit replaces this table with one built around the model, and register later swaps in a
     * fresh model.
     */
    private JTable myTable = new JTable();
    private nDataViewPanel dataview;

    /**
     * Stays null until register assigns a model for a leaf or data group node. The listeners read
     * this field at the time they run, so they pick up whichever model is current.
     */
    private fSortableTableModel myTableModel = null;
    private final JPanel buttons = new JPanel();
    private final JPanel config = new JPanel();

    private JButton startBtn = null;
    private JButton stopBtn = null;
    private JButton pauseBtn = null;

    /**
     * The From, To and Filter inputs are read by startBtn_actionPerformed and are disabled while a
     * read is active.
     */
    private final JTextField jfrom = new JTextField();
    private final JTextField jto = new JTextField();
    private final JTextField jfilter = new JTextField();

    private final JLabel lblfrom = new JLabel("From");
    private final JLabel lblto = new JLabel("To");
    private final JLabel lblfilter = new JLabel("Filter");
    /**
     * Reused across calls to update to turn document-based events into bytes for the detail view.
     */
    private xmlHelper helper = null;
    private final JPopupMenu jEventMenu = new JPopupMenu();
    private final JMenuItem jMenuPurge = new JMenuItem("Purge Event");
    private final JMenuItem jMenuRepublish = new JMenuItem("Edit & Republish Event");

    /**
     * Id of the last event passed to go, or -1 before any event arrives. Continue resubscribes
     * from the id after this one.
     */
    private long currenteid = -1;
    /**
     * Last event id to display. A negative value means no bound in go; Start sets it to
     * Long.MAX_VALUE unless the To field parses as a number.
     */
    private long endeid = -1;
    /**
     * View row that the purge or republish action last acted on.
     */
    private int selectedRow = -1;
    private nNode myNode = null;
    private boolean paused = false;
    /**
     * Active queue reader and data group snooper. Each Start on the matching node type replaces
     * them.
     */
    private QueuePeeker myPeeker = null;
    private DGSnooper mySnooper = null;

    /**
     * Constructor
     */
    public nChannelSnoop() {
        // Any non-null AlternateDataView system property selects the alternate detail panel. An
        // exception during setup is swallowed, which leaves the panel only partly built.
        try {
            if (fSystemConfiguration.getProperty("AlternateDataView") == null) {
                dataview = new nDataViewPanel();
            } else {
                dataview = new nDataViewPanelAlternate();
            }
            jbInit();
        } catch (Exception e) {
        }
    }

    /**
     * Gets the icon for this panel
     * 
     * @return ImageIcon
     */
    public ImageIcon getTabIcon() {
        return fIconLoader.loadSmallImageIcon("zoom.png");
    }

    /**
     * Gets the name for this panel
     * 
     * @return String
     */
    public String getName() {
        // Each call also sets the tooltip as a side effect.
        setToolTipText("This panel inspects the data contained on the selected Universal Messaging resource");
        return "Snoop";
    }

    /**
     * Finds the realm by walking up to the nearest realm node, or to a link node's realm. If
     * neither is found it returns null, and the caller's getSession throws into its catch.
     */
    private nRealmNode findRealm() {
        // The walk begins at the parent, so myNode must be non-null. A link node ends the walk
        // with the realm it refers to instead of continuing upward.
        nNode p = myNode.getParent();
        while (p != null) {
            if (p instanceof nRealmNode) {
                return (nRealmNode) p;
            } else if (p instanceof nLinkNode) {
                return ((nLinkNode) p).getRealmNode();
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Deregisters the node from this panel
     */
    public void deregister() {
        // stopBtn is enabled only while a read is running, so the stop path runs only for an
        // active read. While paused, Stop is disabled, and the subscription was already removed by
        // Pause.
        fMemoryManager.getInstance().delMemoryUser(this);
        if (stopBtn.isEnabled()) {
            stopBtn_actionPerformed(null);
        }
        myTableModel.removeAllElements();
        if (myNode != null) {
            myNode = null;
        }

    }

    /**
     * Each registration builds a new, empty model for a leaf or data group node. For any other
     * node type the previous model stays bound to the table.
     */
    public void register(nNode node) {
        fMemoryManager.getInstance().addMemoryUser(this);
        if (myNode != null) {
            myNode = null;
        }

        myNode = node;
        if (myNode != null) {
            if (myNode instanceof nLeafNode) {
                myTableModel = new nDataTableModel();
            } else if (myNode instanceof nDataGroupNode) {
                myTableModel = new nDataGroupDataTableModel();
            }
        }

        // setTable links the model back to the table. The listeners rely on that link when they
        // call getTable().convertRowIndexToModel to map sorted view rows to model rows.
        myTable.setModel(myTableModel);
        myTableModel.setTable(myTable);
    }

    public nNode getNode() {
        return this.myNode;
    }

    /**
     * When called from the constructor, myNode is still null, so neither branch runs and the table
     * is built with a null model until register runs.
     */
    void jbInit() {
        this.setLayout(new BorderLayout());
        if (myNode instanceof nLeafNode) {
            myTableModel = new nDataTableModel();
        } else if (myNode instanceof nDataGroupNode) {
            myTableModel = new nDataGroupDataTableModel();
        }
        myTable = new JTable(myTableModel);
        myTable.add(jEventMenu);
        myTable.addMouseListener(new MouseAdapter() {

            // Acts on a right-click only when a row is already selected, and uses that selected
            // row rather than the row under the pointer. The purge item is offered only for leaf
            // nodes.
            public void mousePressed(MouseEvent me) {
                int row = myTable.getSelectedRow();
                if ((me.getButton() == MouseEvent.BUTTON3) && row != -1) {
                    // Maps the view row to the model index because sorting reorders the view. For
                    // example, if sorting puts model row 3 at view row 0, selecting view row 0
                    // reads elementAt(3).
                    nDataContainer d = (nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(row));
                    if (myNode instanceof nLeafNode) {
                        final nLeafNode leaf = (nLeafNode) myNode;
                        jEventMenu.add(jMenuPurge);
                        jMenuPurge.setText("Purge Event [" + d.eventId + "]");
                    }
                    jEventMenu.add(jMenuRepublish);
                    jMenuRepublish.setText("Edit & Republish Event [" + d.eventId + "]");
                    jEventMenu.show(myTable, me.getX(), me.getY());
                }
            }
        });
        myTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            // Ignores the intermediate selection events and acts once the selection settles. It
            // shows the chosen row's bytes, properties and attributes, or clears the detail view
            // when nothing is selected.
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int selectedRow = myTable.getSelectedRow();
                    if (selectedRow != -1) {
                        nDataContainer d = (nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow));
                        dataview.update(d.data, d.props, d.attrs);
                    } else {
                        dataview.update(null, null, null);
                    }
                }
            }
        });



        jMenuPurge.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                jMenuPurge_actionPerformed(ae);
            }
        });
        jMenuRepublish.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                jMenuRepublish_actionPerformed(ae);
            }
        });


        final javax.swing.ImageIcon play = fIconLoader.loadSmallImageIcon("control_play_blue.png");
        final javax.swing.ImageIcon stop = fIconLoader.loadSmallImageIcon("control_stop_blue.png");
        final javax.swing.ImageIcon pause = fIconLoader.loadSmallImageIcon("control_pause_blue.png");

        startBtn = new JButton("Start", play);
        stopBtn = new JButton("Stop", stop);
        pauseBtn = new JButton("Pause", pause);
        startBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                startBtn_actionPerformed(ae);
            }
        });
        stopBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                stopBtn_actionPerformed(ae);
            }
        });
        pauseBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                pauseBtn_actionPerformed(ae);
            }
        });
        // Only Start is usable until a read begins.
        stopBtn.setEnabled(false);
        pauseBtn.setEnabled(false);
        // Three rows of label and field pairs: From, To and Filter.
        config.setLayout(new GridLayout(3, 2));
        buttons.setLayout(new FlowLayout());
        buttons.add(startBtn);
        buttons.add(stopBtn);
        buttons.add(pauseBtn);
        config.add(lblfrom);
        config.add(jfrom);
        config.add(lblto);
        config.add(jto);
        config.add(lblfilter);
        config.add(jfilter);
        myTable.setBorder(BorderFactory.createLineBorder(Color.black));
        myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane tableScroll = new JScrollPane(myTable);
        // The table sits above the detail view, and the minimum size keeps about 120 pixels of
        // table visible when the divider moves.
        JSplitPane jsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, dataview);
        tableScroll.setMinimumSize(new Dimension(400, 120));
        this.add(config, BorderLayout.NORTH);
        this.add(jsplit, BorderLayout.CENTER);
        this.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Asks for confirmation, then purges the event by id on the server through the channel or
     * queue found by the node's attributes. The local row is removed only after the server call
     * returns, and any failure is shown in a dialog and logged.
     */
    private void jMenuPurge_actionPerformed(ActionEvent e) {
        try {
            // The menu offers purge only for leaf nodes, so this cast holds on that path.
            nLeafNode node = (nLeafNode) myNode;
            selectedRow = myTable.getSelectedRow();
            nDataContainer d = (nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow));

            int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to purge Event id " + d.eventId, "Confirm Purge", JOptionPane.YES_NO_OPTION);
            // Answering No, or closing the dialog, leaves both the server and the table unchanged.
            if (option != JOptionPane.YES_OPTION) {
                return;
            }
            nRealmNode realm = findRealm();
            nSession mySession = realm.getSession();
            if (myNode instanceof nLeafNode) {
                // Get node attributes
                nChannelAttributes attr = node.getAttributes();
                if (node.isChannel()) {
                    nChannel channel = mySession.findChannel(attr);
                    channel.purgeEvent(d.eventId);
                } else {
                    nQueue queue = mySession.findQueue(attr);
                    queue.purgeEvent(d.eventId);
                }
                myTableModel.remove(d);
                myTableModel.fireTableDataChanged();
            }

        } catch (Exception e2) {
            JOptionPane.showMessageDialog(this, e2.getMessage(), "Event Purge Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(e2);
        }

    }

    /**
     * Opens the publish dialog for the node and the selected row's event. A null result means the
     * user cancelled, and then nothing else happens.
     */
    private void jMenuRepublish_actionPerformed(ActionEvent e) {
        try {
            nNode node = myNode;
            selectedRow = myTable.getSelectedRow();
            nDataContainer d = (nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow));

            nRealmNode realm = findRealm();

            Hashtable props = nDialogHelper.getChannelPublishDialog(node, ((nDataContainer) myTableModel.elementAt(myTableModel.getTable().convertRowIndexToModel(selectedRow))).event);
            if (props == null) {
                // operation cancelled
                return;
            }


            nSession mySession = realm.getSession();
            if (myNode instanceof nLeafNode) {
                // The PURGE entry in the dialog result decides whether the original event is
                // purged. Only channels are purged; for queues the original stays.
                Boolean removePrevious = (Boolean) props.get("PURGE");
                if (removePrevious) {
                    // Get node attributes
                    nLeafNode leaf = (nLeafNode) myNode;
                    nChannelAttributes attr = leaf.getAttributes();
                    if (leaf.isChannel()) {
                        nChannel channel = mySession.findChannel(attr);
                        channel.purgeEvent(d.eventId);
                        myTableModel.remove(d);
                        myTableModel.fireTableDataChanged();
                    }
                }

            }

        } catch (Exception e2) {
            JOptionPane.showMessageDialog(this, e2.getMessage(), "Event Publish Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(e2);
        }




    }

    /**
     * One table row: fields copied from a consumed event, plus the event itself so it can be
     * republished. The leaf model shows persistant, and the data group model shows groupName.
     */
    private static class nDataContainer {

        Long eventId;
        String tag;
        Long ttl;
        Boolean persistant;
        String groupName;
        byte[] data;
        nEventProperties props = null;
        nEventAttributes attrs = null;
        nConsumeEvent event;
    }

    /**
     * Column layout for channel and queue events: id, tag, TTL and persistence.
     */
    public static class nDataTableModel extends fSortableTableModel {

        private final String[] myHeaders = new String[]{"Event Id", "Tag", "TTL", "Persistent"};
        private final String[] myToolTips = new String[]{"Event id of the event", "The tag given to the event", "The Time to live for the event", "If the event is persistent"};

        /**
         * The column index selects which field to overwrite. A value of the wrong type throws a
         * ClassCastException, which is swallowed and leaves the row unchanged.
         */
        public void setValueAt(Object value, int row, int column) {
            try {
                nDataContainer d = (nDataContainer) this.elementAt(row);
                switch (column) {
                    case 0:
                        d.eventId = (Long) value;
                        fireTableDataChanged();
                        break;
                    case 1:
                        d.tag = (String) value;
                        fireTableDataChanged();
                        break;
                    case 2:
                        d.ttl = (Long) value;
                        fireTableDataChanged();
                        break;
                    case 3:
                        d.persistant = (Boolean) value;
                        fireTableDataChanged();
                        break;
                }
            } catch (Exception e) {
            }
        }

        public int getRowCount() {
            return this.size();
        }

        public int getColumnCount() {
            return myHeaders.length;
        }

        public String getColumnName(int column) {
            return myHeaders[column];
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Object getValueAt(int row, int column) {
            // Returns null for a row outside 0..size-1 or an unknown column, so renderers asked
            // for a row that was just removed get an empty cell.
            if ((row < this.size()) && (row > -1)) {
                nDataContainer d = (nDataContainer) this.elementAt(row);
                switch (column) {
                    case 0:
                        return d.eventId;
                    case 1:
                        return d.tag;
                    case 2:
                        return d.ttl;
                    case 3:
                        return d.persistant;
                }
            }
            return null;
        }

        public int getPreferedSize(int iCol) {
            return 100;
        }

        public String getToolTip(int columnIndex) {
            return myToolTips[columnIndex];
        }

        @Override
        public Class getColumnClass(int column) {
            // Takes the column class from the first row's value, for example Long for the id
            // column when rows exist. An empty table or a null value falls back to String.class.
            if (this.getValueAt(0, column) != null) {
                return this.getValueAt(0, column).getClass();
            }
            return String.class;
        }
    }

    /**
     * Column layout for data group events, which adds the group name and drops the persistence
     * flag.
     */
    public static class nDataGroupDataTableModel extends fSortableTableModel {

        private final String[] myHeaders = new String[]{"Event Id", "DataGroup ID", "Tag", "TTL"};
        private final String[] myToolTips = new String[]{"Event id of the event", "ID of DataGroup the event was published from", "The tag given to the event", "The Time to live for the event"};

        public void setValueAt(Object value, int row, int column) {
            try {
                nDataContainer d = (nDataContainer) this.elementAt(row);
                switch (column) {
                    case 0:
                        d.eventId = (Long) value;
                        fireTableDataChanged();
                        break;
                    case 1:
                        d.groupName = (String) value;
                        fireTableDataChanged();
                        break;
                    case 2:
                        d.tag = (String) value;
                        fireTableDataChanged();
                        break;
                    case 3:
                        d.ttl = (Long) value;
                        fireTableDataChanged();
                        break;
                }
            } catch (Exception e) {
            }
        }

        public int getRowCount() {
            return this.size();
        }

        public int getColumnCount() {
            return myHeaders.length;
        }

        public String getColumnName(int column) {
            return myHeaders[column];
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Any failure, such as a stale row index, is swallowed and yields an empty cell.
         */
        public Object getValueAt(int row, int column) {
            try {
                nDataContainer d = (nDataContainer) this.elementAt(row);
                switch (column) {
                    case 0:
                        return d.eventId;
                    case 1:
                        return d.groupName;
                    case 2:
                        return d.tag;
                    case 3:
                        return d.ttl;
                }
            } catch (Exception e) {
            }
            return null;
        }

        public int getPreferedSize(int iCol) {
            return 100;
        }

        public String getToolTip(int columnIndex) {
            return myToolTips[columnIndex];
        }

        @Override
        public Class getColumnClass(int column) {
            // The types are fixed here rather than read from the first row, so sorting works even
            // on an empty table.
            switch (column) {
                case 0:
                    return Long.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return Long.class;
            }
            return null;
        }
    }

    /**
     * Called by the memory manager. It halves the table by dropping rows from the highest index;
     * for example, 499 rows gives a target of 249, so 250 rows are removed. It locks the model
     * like the adder in update, so a trim and an add do not interleave.
     */
    public int releaseMemory(boolean forcerelease) {
        int size = myTableModel.size() / 2;
        synchronized (myTableModel) {
            while (myTableModel.size() > size) {
                myTableModel.remove(myTableModel.elementAt(myTableModel.size() - 1));
            }
        }
        myTableModel.fireTableDataChanged();
        return 0;
    }

    public long getUsage() {
        return 0;
    }

    /**
     * Runs on whatever thread delivers the event: the channel subscription callback, the queue
     * reader thread or the data group stream. It builds the row there and adds it on the Swing
     * event thread. Any exception drops the event silently.
     */
    void update(nConsumeEvent event) {

        try {
            final nDataContainer d = new nDataContainer();

            // Protobuf events on a leaf node get properties decoded with the channel attributes.
            // Any Throwable from that decoding falls back to the event's plain properties.
            if ((event instanceof nProtobufEvent) && (myNode instanceof nLeafNode)) {
                try {
                    d.props = new nProtobufEventProperties((nProtobufEvent) event, ((nLeafNode) myNode).getAttributes());
                } catch (Throwable t) {
                    d.props = event.getProperties();
                }
            } else {
                d.props = event.getProperties();
            }

            d.eventId = event.getEventID();
            d.groupName = event.getDataGroupName();
            d.tag = event.getEventTag();
            d.ttl = event.getTTL();
            d.persistant = event.isPersistant();
            d.attrs = event.getAttributes();
            // Raw bytes take precedence. A document-only event is encoded through the shared
            // helper, and an event with neither leaves data null.
            if (event.getEventData() != null) {
                d.data = event.getEventData();
            } else if (event.getDocument() != null) {
                if (helper != null) {
                    helper.setDoc(event.getDocument());
                } else {
                    helper = new xmlHelper(event.getDocument());
                }
                d.data = helper.encode();
            }
            d.event = event;

            // The model is changed only on the event thread, and under its own lock because
            // releaseMemory trims it from the memory manager's caller.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    synchronized (myTableModel) {
                        myTableModel.add(d);

                        // Caps the model below 500 rows by removing entries from the highest index, the
                        // oldest (add puts new rows at index 0), so at most 499 remain after each add.
                        // With 499 rows, adding a 500th removes the entry at index 499.
                        while (myTableModel.size() >= 500) {
                            final nDataContainer r = (nDataContainer) myTableModel.elementAt(myTableModel.size() - 1);
                            myTableModel.remove(r);
                        }
                        myTableModel.fireTableDataChanged();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the panel to its idle state: no rows, no detail, Start and the inputs enabled, and
     * Stop and Pause disabled.
     */
    private void onQueueReaderStopped() {
        myTableModel.removeAllElements();
        myTableModel.fireTableDataChanged();
        dataview.update(null, null, null);
        stopBtn.setEnabled(false);
        startBtn.setEnabled(true);
        pauseBtn.setEnabled(false);
        jfrom.setEnabled(true);
        jto.setEnabled(true);
        jfilter.setEnabled(true);
    }

    /**
     * Entry point for every event source: the channel subscription, QueuePeeker.run and
     * DGSnooper.onMessage.
     */
    public void go(nConsumeEvent event) {

        // Recorded for every event, including ones past the end id, because Continue resumes from
        // this value.
        currenteid = event.getEventID();
        // For example, with endeid 100, event 99 is displayed, event 100 ends the read without
        // being displayed, and event 101 is neither displayed nor ends anything.
        if ((endeid < 0) || (currenteid < endeid)) {
            update(event);
        } else if (currenteid == endeid) {
            // Ends a queue peek or data group snoop directly. Otherwise finds the realm like the
            // button handlers, stopping at the nearest realm node or a link node's realm.
            try {
                if ((myNode instanceof nLeafNode) && ((nLeafNode) myNode).isQueue()) {
                    if (myPeeker != null) {
                        myPeeker.stop();
                    }
                } else if (myNode instanceof nDataGroupNode) {
                    if (mySnooper != null) {
                        // This only stops onMessage from forwarding events. The snoop stream and
                        // admin session stay open until DGSnooper.stop runs.
                        mySnooper.running = false;
                    }
                } else {
                    nRealmNode realm = findRealm();
                    nSession mySession = realm.getSession();
                    nChannelAttributes attr = null;
                    if (myNode instanceof nLeafNode) {
                        attr = ((nLeafNode) myNode).getAttributes();
                    }
                    nChannel channel = mySession.findChannel(attr);
                    channel.removeSubscriber(this);
                }
            } catch (Exception e) {
            }
        }
    }

    void startBtn_actionPerformed(ActionEvent e) {
        try {
            nRealmNode realm = findRealm();
            nSession mySession = realm.getSession();

            String from = jfrom.getText();
            String to = jto.getText();

            String filter = jfilter.getText();
            long fromN = 0;

            // Blank or non-numeric input keeps the defaults. For example, From "abc" and To "250"
            // give fromN 0 and endeid 250, and a blank To gives Long.MAX_VALUE.
            if ((from != null) && (from.length() > 0)) {
                try {
                    fromN = Long.parseLong(from);
                } catch (Exception exc) {
                }
            }
            endeid = Long.MAX_VALUE;
            if ((to != null) && (to.length() > 0)) {
                try {
                    endeid = Long.parseLong(to);
                } catch (Exception exc) {
                }
            }
            try {
                if (myNode instanceof nLeafNode) {
                    nLeafNode leaf = (nLeafNode) myNode;
                    // A leaf that is not a channel is read as a queue. The previous peeker is told
                    // to stop before the new one starts. The early return skips the button updates
                    // below because the QueuePeeker constructor already set them, with Pause left
                    // disabled.
                    if (!leaf.isChannel()) {
                        if (myPeeker != null) {
                            myPeeker.stop();
                        }
                        nChannelAttributes attr = leaf.getAttributes();
                        myPeeker = new QueuePeeker(attr, mySession, filter, fromN, endeid);
                        myPeeker.start();
                        return;
                    } else {
                        nChannel channel = mySession.findChannel(leaf.getAttributes());
                        // Events from fromN onward that match the filter arrive through go.
                        channel.addSubscriber(this, filter, fromN);
                    }
                } else if (myNode instanceof nDataGroupNode) {
                    nDataGroupNode dgn = (nDataGroupNode) myNode;
                    nDataGroup group = dgn.getDataGroup();
                    // The constructor attaches the snoop stream. A failure there surfaces as an
                    // IllegalStateException and is reported by the catch below. The filter field
                    // is not used for data groups.
                    mySnooper = new DGSnooper(fromN, endeid, group);
                }
            } catch (Exception exc) {
                JOptionPane.showMessageDialog(this, exc.getMessage(), "Error during subscribe", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Reached only after a subscription or snoop has been set up without error.
            startBtn.setEnabled(false);
            stopBtn.setEnabled(true);
            pauseBtn.setEnabled(true);
            jfrom.setEnabled(false);
            jto.setEnabled(false);
            jfilter.setEnabled(false);

        } catch (Exception exc) {
        }
    }

    void stopBtn_actionPerformed(ActionEvent e) {
        try {
            nRealmNode realm = findRealm();
            nSession mySession = realm.getSession();
            try {
                nChannelAttributes attr = null;
                if (myNode instanceof nLeafNode) {
                    attr = ((nLeafNode) myNode).getAttributes();
                }
                if (myNode instanceof nLeafNode) {
                    // A leaf that is not a queue is treated as a channel subscription.
                    if (!((nLeafNode) myNode).isQueue()) {
                        nChannel channel = mySession.findChannel(attr);
                        channel.removeSubscriber(this);
                    } else if (((nLeafNode) myNode).isQueue() && myPeeker != null) {
                        myPeeker.stop();
                        // Waits up to 10 seconds for the reader thread to leave its loop before
                        // the table is cleared.
                        myPeeker.waitUntilStopped();
                    }
                } else if (myNode instanceof nDataGroupNode) {
                    if (mySnooper != null) {
                        mySnooper.stop();
                    }
                } else {
                    nChannel channel = mySession.findChannel(attr);
                    channel.removeSubscriber(this);
                }
            } catch (Exception exc) {
                JOptionPane.showMessageDialog(this, exc.getMessage(), "Error during unsubscribe", JOptionPane.ERROR_MESSAGE);
            }
            // Runs even when unsubscribing failed, because the inner catch only reports the error.
            // A failure to find the realm or session skips this reset.
            this.onQueueReaderStopped();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    void pauseBtn_actionPerformed(ActionEvent e) {
        try {
            nRealmNode realm = findRealm();
            nSession mySession = realm.getSession();
            // Continue resubscribes from the event after currenteid, the id of the last event passed to go, with
            // the current filter. Pause removes the subscription. Both only act on leaf nodes
            // through findChannel. The input fields are re-enabled in either state.
            if (paused) {
                String filter = jfilter.getText();
                try {
                    if (myNode instanceof nLeafNode) {
                        nChannel channel = mySession.findChannel(((nLeafNode) myNode).getAttributes());
                        // For example, if the last event was 41, reading resumes at 42. When no
                        // event has arrived yet, -1 is passed unchanged.
                        channel.addSubscriber(this, filter, currenteid < 0 ? currenteid : currenteid + 1);
                    }
                } catch (Exception exc) {
                    JOptionPane.showMessageDialog(this, exc.getMessage(), "Error during subscribe", JOptionPane.ERROR_MESSAGE);
                }
                pauseBtn.setText("Pause");
                stopBtn.setEnabled(true);
                startBtn.setEnabled(false);
                paused = false;
            } else {
                try {
                    if (myNode instanceof nLeafNode) {
                        nChannel channel = mySession.findChannel(((nLeafNode) myNode).getAttributes());
                        channel.removeSubscriber(this);
                    }
                } catch (Exception exc) {
                    JOptionPane.showMessageDialog(this, exc.getMessage(), "Error during unsubscribe", JOptionPane.ERROR_MESSAGE);
                }
                pauseBtn.setText("Continue");
                // While paused, both Start and Stop are disabled, so only Continue changes the
                // state.
                stopBtn.setEnabled(false);
                startBtn.setEnabled(false);
                paused = true;
            }
            jfrom.setEnabled(true);
            jto.setEnabled(true);
            jfilter.setEnabled(true);
        } catch (Exception exc) {
        }
    }

    /**
     * Inner class for a DG snoop
     *
     */
    private class DGSnooper implements nDataStreamListener {

        final long myStartEID;
        final long myEndEID;
        final nDataGroup myGroup;
        nDataStream snoopStream;
        nSession mySession;
        boolean running;

        /**
         * Opens a separate admin session to the realm's first connection detail and creates a
         * stream with this object as listener, then registers that stream as a snoop on the group.
         * Failures are printed and rethrown so startBtn_actionPerformed can report them.
         */
        DGSnooper(long startEID, long endEID, nDataGroup dataGroup) {
            myStartEID = startEID;
            myEndEID = endEID;
            myGroup = dataGroup;
            running = true;

            try {
                // For any other node type, the stream and session stay null.
                if (myNode instanceof nDataGroupNode) {
                    nDataGroupNode dgn = (nDataGroupNode) myNode;
                    nRealmNode realmNode = dgn.getRealmNode();
                    mySession = nAdminSessionFactory.createAdmin(new nSessionAttributes(new String[]{realmNode.getSession().getAttributes().getConnectionDetail(0)}));
                    snoopStream = mySession.init(this);
                    myGroup.addSnoop(snoopStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        /**
         * Removes the snoop before closing the session that owns its stream, clears the running
         * flag and resets the panel to idle. Exceptions are only printed.
         */
        void stop() {
            try {
                myGroup.removeSnoop(snoopStream);
                nAdminSessionFactory.close(mySession);
                running = false;
                myTableModel.removeAllElements();
                myTableModel.fireTableDataChanged();
                dataview.update(null, null, null);
                stopBtn.setEnabled(false);
                startBtn.setEnabled(true);
                pauseBtn.setEnabled(false);
                jfrom.setEnabled(true);
                jto.setEnabled(true);
                jfilter.setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void onMessage(nConsumeEvent event) {
            if (running) {
                long eid = -1;

                try {
                    eid = event.getEventID();
                    // The range is inclusive, and events with id -1 are dropped. For example, with
                    // start 10 and end 20, event 20 passes, and go then clears running because it
                    // equals the end id.
                    if ((eid != -1) && (eid >= myStartEID) && (eid <= myEndEID)) {
                        go(event);
                    }
                } catch (Exception ex) {
                    // Any failure ends the snoop before the error is reported.
                    stop();
                    handleException(ex);
                }
            }
        }
    }

    /**
     * Inner class for a Queue peeker
     *
     */
    private class QueuePeeker implements Runnable {

        private Thread readerThread;
        /**
         * Written from the event thread by stop and read by the reader thread on each loop pass,
         * so it is volatile.
         */
        volatile boolean keepRunning;
        nQueueReader reader;
        nQueuePeekContext ctx;
        nQueue myQueue;
        final long myStartEID;
        final long myEndEID;

        /**
         * Creates and queue reader to read events from the specified queue
         *
         * @param qAttrs the queue attributes used to identify the queue that we
         * need to shadow
         * @param mySession the session to create the queue reader on
         * @param filter The filter to apply to events on the queue
         * @param startEID The event ID to start at
         */
        QueuePeeker(nChannelAttributes qAttrs, nSession mySession, String filter, long startEID, long endEID) {
            // The buttons switch to the reading state before the queue is looked up. If the lookup
            // fails, onQueueReaderStopped puts them back.
            startBtn.setEnabled(false);
            stopBtn.setEnabled(true);
            pauseBtn.setEnabled(false);
            jfrom.setEnabled(false);
            jto.setEnabled(false);
            jfilter.setEnabled(false);

            myStartEID = startEID;
            myEndEID = endEID;

            try {
                myQueue = mySession.findQueue(qAttrs);
                reader = myQueue.createReader(new nQueueReaderContext());
                // A null or empty filter is passed as the empty string.
                ctx = nQueueReader.createContext(10, ((filter == null) || (filter.length() == 0) ? "" : filter));
                // Set only after the reader and context exist. When setup fails, it stays false
                // and run exits at once.
                keepRunning = true;

            } catch (Exception e) {
                handleException(e);
                onQueueReaderStopped();
            }
        }

        public void start() {
            // Passes the panel's myPeeker field, which startBtn_actionPerformed assigns to this
            // instance before calling start.
            readerThread = VMHelper.allocateThread(myPeeker);
            readerThread.start();
        }

        public void waitUntilStopped() {
            try {
                // Gives up after 10 seconds, and an interrupt also ends the wait without error.
                readerThread.join(10000);
            } catch (InterruptedException e) {
            }
        }

        public void stop() {
            keepRunning = false;
        }

        /**
         * The queue peeker runnable, this will read the queue and add events to
         * the queue table
         */
        public void run() {
            // lastEid carries across batches so a repeated id ends the current batch.
            nConsumeEvent[] events = null;
            long lastEid = -1;
            while (keepRunning) {
                try {
                    events = reader.peek(ctx);
                    if (events != null) {
                        for (nConsumeEvent event : events) {
                            // A batch stops at the first event that repeats the last id or falls
                            // outside the range. For example, with start 5, end 8 and a batch of
                            // 6, 7, 9, events 6 and 7 are shown and 9 ends the batch.
                            if ((lastEid == event.getEventID()) || (event.getEventID() < myStartEID) || (event.getEventID() > myEndEID)) {
                                break;
                            }
                            go(event);
                            lastEid = event.getEventID();
                        }
                        // After any non-null batch the loop peeks again without sleeping.
                        continue;
                    }

                    if (ctx.hasMore() && (events != null)) {
                        continue;
                    }

                    // Reached when peek returns null; the loop sleeps 2 seconds before the next
                    // peek.
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    // Any failure ends the loop after the error is reported.
                    handleException(e);
                    stop();
                    // This runs on the reader thread; the panel is reset on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            onQueueReaderStopped();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared by both readers and the queue setup. The dialog is shown from whichever thread calls
     * it, and the error is then logged.
     */
    void handleException(Exception e) {

        JOptionPane.showMessageDialog(this, e.getMessage(), "Error during Queue peek", JOptionPane.ERROR_MESSAGE);
        nConstants.logger.error("Error peeking channel");
        nConstants.logger.error(e);
    }
}
