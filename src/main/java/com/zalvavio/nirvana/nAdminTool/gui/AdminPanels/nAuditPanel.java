/*
 * Displays a Realm server's audit events in a sortable table, shows a before and after view of an
 * ACL change for the selected row, and can roll the server's audit file or stream events as text
 * lines to a chosen file. register attaches the panel to a node as an audit listener and installs
 * the table model. Each audit callback turns an event into an nDataContainer, appends it to the
 * model, trims the model below 500 rows and, while the panel itself is streaming, writes the
 * container's toString line. Selecting a row with the mouse or the arrow keys calls moved, which
 * builds or refreshes an ACLPanel whose one-row table is rendered by comparing the old and new ACL
 * entries column by column. Streaming state lives in myFileStream and streamer, guarded by the
 * panel's monitor; while streamer is set, it writes lines from its own listener registration
 * instead of the panel.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nAuditEvent;
import com.zalvavio.nirvana.nAdminAPI.nAuditListener;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nFileStream;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Panel showing the audit events of a Realm server.<br>
 * <br>
 * Selecting an ACL event shows the old and new ACL entry; the events can be
 * archived or streamed to a file.
 */
public class nAuditPanel extends nBaseAdminPanel implements nAuditListener{
	private final BorderLayout borderLayout1 = new BorderLayout();
 	/**
 	 * Node given to register and cleared by deregister; it is cast to nRealmNode for listener
 	 * registration, archiving and streaming.
 	 */
 	private nNode myNode;	
	/**
	 * Holds nDataContainer rows, left at 499 or fewer after each audit callback; the streaming
	 * code locks on it while reading every row.
	 */
	private final nAuditPanelTableModel auditModel = new nAuditPanelTableModel();


	/**
	 * CardLayout switcher for the lower pane: the SHOW card holds the acl panel and the NONE card
	 * is an empty panel.
	 */
	private final JPanel cards = new JPanel();
	/**
	 * Created lazily by the first ACL row selection and then reused; later selections only swap
	 * its table model through changeTableData.
	 */
	private ACLPanel myACLPanel = null;

	/**
	 * Single-cell grid that receives the titled scroll pane around myACLPanel.
	 */
	private final JPanel acl = new JPanel();
	private final JPanel none = new JPanel();
	
    private final JPanel dataPanel = new JPanel(new BorderLayout());
    private final JPanel archivePanel = new JPanel(new FlowLayout());
	private final JTable audits = new JTable();
    private final ImageIcon startStream = fIconLoader.loadSmallImageIcon("document_export.png");
    private final ImageIcon stopStream = fIconLoader.loadImageIcon("document_move.png");
	/**
	 * Toggles streaming; its text and icon switch between start and stop in
	 * SaveToFile_actionPerformed and in the AuditStreamer constructor.
	 */
	private final JButton SaveToFile = new JButton("Start Stream",startStream);
	
	/**
	 * Open output stream while streaming, null otherwise; a non-null value is what makes the next
	 * button press mean stop.
	 */
	private nFileStream myFileStream;
	/**
	 * Set only when the user chose to replay the whole audit file; while it is set the panel's own
	 * audit callback skips writing, so each event reaches the file through one listener only.
	 */
	private AuditStreamer streamer;

	private static final String NONE = "None";
	private static final String SHOW = "ACL Entry";
	
	/**
	 *	Create the panel
	 */
	public nAuditPanel()
	{
		// Initialization errors are printed and swallowed, so construction does not fail even if
		// the panel is only partly built.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	void jbInit()
	{
		setToolTipText("This panels shows audit events for the selected Universal Messaging Realm Server");
		// Only left-button presses refresh the detail pane for the selected row.
		audits.addMouseListener(new java.awt.event.MouseAdapter() {
		    public void mousePressed(MouseEvent e) {
		        if( e.getButton() == MouseEvent.BUTTON1 ) {
		            moved();
		        }
		    }
		});
		// Key release is used rather than key press, so the table selection has already moved to
		// the new row when moved reads it.
		audits.addKeyListener(new java.awt.event.KeyAdapter() {
		    public void keyReleased(KeyEvent e) {
		    	if(e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
		            moved();
		        }
		    }
		});
		
		setLayout(borderLayout1);
		cards.setLayout(new CardLayout());
		acl.setLayout(new GridLayout(1,1));

		// CardLayout shows the first card added, so the empty acl card is visible until moved
		// switches cards.
		cards.add(acl, SHOW);
		cards.add(none, NONE);	
		cards.setVisible(true);
		
		// The card pane becomes the lower half of the split, the audit table with its buttons the
		// upper half.
		JScrollPane pan = new JScrollPane(cards); 
		JScrollPane scroller = new JScrollPane(audits);  
		scroller.setMinimumSize(new Dimension(400, 250));
		dataPanel.add(scroller, BorderLayout.CENTER);
	    ImageIcon auditIcon = fIconLoader.loadSmallImageIcon("document_rename.png");
		final JButton archive = new JButton("Archive Audit",auditIcon);

		SaveToFile.setToolTipText("Press to start streaming to a file");
		SaveToFile.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        SaveToFile_actionPerformed(evt);
		    }
		});
		// View-only sessions get no archive button; the stream button is added in every case.
		if(!nDefaultManager.isViewOnly){
			archivePanel.add(archive);
		}
		archivePanel.add(SaveToFile);
		dataPanel.add(archivePanel, BorderLayout.NORTH);

		audits.setBorder(BorderFactory.createLineBorder(Color.black));
		audits.setCellSelectionEnabled(false);
		audits.setRowSelectionAllowed(true);
		audits.setEnabled(true);
		audits.setVisible(true);
		// Single selection means moved always reads exactly one row.
		audits.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    	
    	JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,dataPanel,pan);
        this.add(splitPane, BorderLayout.CENTER);
    	archive.addActionListener(new java.awt.event.ActionListener() {
    	    public void actionPerformed(java.awt.event.ActionEvent e) {
    	    	// The action event is not forwarded; archive_mouseClicked takes a MouseEvent and
    	    	// is given null.
    	    	archive_mouseClicked(null);
    	    }
        });	
	

	}

	/**
	 * Reads the selected view row, maps it to the model, and shows the ACL card when the event's
	 * object string contains ACL, otherwise the empty card.
	 */
	private void moved() {
        // A negative index means nothing is selected, so the lower pane stays as it was.
        if(auditModel.getTable().getSelectedRow() < 0) {
        	return;
        }
        // convertRowIndexToModel maps the sorted view row back to the model, for example view row
        // 0 may be model row 12 after sorting by date, so the right container is read.
        nDataContainer theContainer = (nDataContainer) auditModel.elementAt(auditModel.getTable().convertRowIndexToModel(auditModel.getTable().getSelectedRow()));
        
        int type = theContainer.event.getObjectType();
        if(theContainer.event.getObjectString().contains("ACL")) {
        	// 5: realm ACL, 6 and 7: channel / queue ACLs
        	if( type == 5 ) {
        		// The first ACL selection builds the panel and its titled scroll pane; later ones
        		// only rebuild the table model, so the same panel and border stay in place.
        		if(myACLPanel == null) {
        			myACLPanel = new ACLPanel(theContainer.currentpriv,theContainer.newpriv,false);
        			JScrollPane pane = new JScrollPane(myACLPanel);
        			pane.setBorder(BorderFactory.createTitledBorder("ACL Entry"));
        			acl.removeAll();
        			acl.add(pane);
        		} else {
        			myACLPanel.changeTableData(theContainer.currentpriv,theContainer.newpriv,false);
        		}
        	} else if(type == 7) {
        		if(myACLPanel == null) {
        			// Queue ACLs pass true so ACLPanel builds the queue column layout with purge,
        			// peek, push and pop.
        			myACLPanel = new ACLPanel(theContainer.currentpriv,theContainer.newpriv,true);
        			JScrollPane pane = new JScrollPane(myACLPanel);
        			pane.setBorder(BorderFactory.createTitledBorder("ACL Entry"));
        			acl.removeAll();
        			acl.add(pane);
        		} else {
        			myACLPanel.changeTableData(theContainer.currentpriv,theContainer.newpriv,true);
        		}
        	} else if(type == 6) {
        		if(myACLPanel == null) {
        			// Channel ACLs pass false and get the channel layout with last EID, subscribe,
        			// publish and named subscription.
        			myACLPanel = new ACLPanel(theContainer.currentpriv,theContainer.newpriv,false);
        			JScrollPane pane = new JScrollPane(myACLPanel);
        			pane.setBorder(BorderFactory.createTitledBorder("ACL Entry"));
        			acl.removeAll();
        			acl.add(pane);
        		} else {
        			myACLPanel.changeTableData(theContainer.currentpriv,theContainer.newpriv,false);
        		}
        	}
        	// Repaint picks up the swapped model before the ACL card is brought to the front.
        	myACLPanel.repaint();
        	((CardLayout)cards.getLayout()).show(cards, nAuditPanel.SHOW);
        } else {
        	((CardLayout)cards.getLayout()).show(cards, nAuditPanel.NONE);
        }
	}


	void archive_mouseClicked(MouseEvent e) {
    	// Asks the realm node to roll its audit file; any failure, including a node that is null
    	// or not an nRealmNode, is swallowed with no message to the user.
    	try {
    		((nRealmNode)myNode).rollAuditFile();
		}
		catch (Exception ex) {
		}		
	}

	public nNode  getNode()
	{
		return myNode;
	}
	

	/**
	 * Observer callback left empty; the table is fed only through audit.
	 */
	@Override
	public void update(Observable o, Object arg) {		
	}

	/**
	 * One audit row: the display columns, the raw event read by moved, and the decoded old and new
	 * ACL entries, which are null for non-ACL events, with newpriv also null unless the operation
	 * code is 2.
	 */
	private static class nDataContainer
	{
		/**
		 * Epoch milliseconds from the event timestamp; it stays 0 when the event carried only a
		 * text timestamp, which goes into dateStr instead.
		 */
		long date;
		String dateStr;
		String modifiedby;
		String objecttype;
		String action;
		String object;
		nAuditEvent event;
		nACLEntry currentpriv;
		nACLEntry newpriv;		
		
		/**
		 * Builds the line written to the stream file: date, type, object, action, originator, then
		 * for ACL types one Name(x), token per privilege. x is + or - giving the old entry's flag
		 * when there is no new entry or the flag changed, and N when old and new agree. For
		 * example old List true and new List false gives List Acls(+), while both true gives List
		 * Acls(N),.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder("");
			// Any object type other than the three ACL strings leaves the privilege part empty, so
			// the line ends with a trailing comma.
			if(objecttype.equals("REALMACL"))
			{				
				sb.append("Full(");
				if(newpriv == null || currentpriv.hasFullPrivileges() != newpriv.hasFullPrivileges())
					sb.append(currentpriv.hasFullPrivileges()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Access Realm("); 
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canAccessTheRealm() != ((nRealmACLEntry) newpriv).canAccessTheRealm())
					sb.append(((nRealmACLEntry) currentpriv).canAccessTheRealm()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Configure Realm(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canConfigureRealm() != ((nRealmACLEntry) newpriv).canConfigureRealm())
					sb.append(((nRealmACLEntry) currentpriv).canConfigureRealm()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Manage Channels(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canManageChannels() != ((nRealmACLEntry) newpriv).canManageChannels())
					sb.append(((nRealmACLEntry) currentpriv).canManageChannels()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Manage Joins(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canManageJoins() != ((nRealmACLEntry) newpriv).canManageJoins())
					sb.append(((nRealmACLEntry) currentpriv).canManageJoins()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Manage Realms(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canManageRealm() != ((nRealmACLEntry) newpriv).canManageRealm())
					sb.append(((nRealmACLEntry) currentpriv).canManageRealm()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Modify Acls(");
				if(newpriv == null || currentpriv.canModify() != newpriv.canModify())
					sb.append(currentpriv.canModify()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("List Acls(");
				if(newpriv == null || currentpriv.canList() != newpriv.canList())
					sb.append(currentpriv.canList()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Override Connections(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canOverrideConnectionCount() != ((nRealmACLEntry) newpriv).canOverrideConnectionCount())
					sb.append(((nRealmACLEntry) currentpriv).canOverrideConnectionCount()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Use Admin API(");
				if(newpriv == null || ((nRealmACLEntry) currentpriv).canUseAdminAPI() != ((nRealmACLEntry) newpriv).canUseAdminAPI())
					sb.append(((nRealmACLEntry) currentpriv).canUseAdminAPI()?"+),":"-),");
				else
					sb.append("N),");
			}
			else if(objecttype.equals("CHANACL"))
			{
				// Channel entries add last EID, purge, subscribe (read), publish (write) and named
				// subscription to the common full, modify and list flags.
				sb.append("Full(");
				if(newpriv == null || currentpriv.hasFullPrivileges() != newpriv.hasFullPrivileges())
					sb.append(currentpriv.hasFullPrivileges()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Last Eid("); 
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canGetLastEID() != ((nChannelACLEntry) newpriv).canGetLastEID())
					sb.append(((nChannelACLEntry) currentpriv).canGetLastEID()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Purge(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canPurge() != ((nChannelACLEntry) newpriv).canPurge())
					sb.append(((nChannelACLEntry) currentpriv).canPurge()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Subscribe(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canRead() != ((nChannelACLEntry) newpriv).canRead())
					sb.append(((nChannelACLEntry) currentpriv).canRead()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Publish(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canWrite() != ((nChannelACLEntry) newpriv).canWrite())
					sb.append(((nChannelACLEntry) currentpriv).canWrite()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Named Sub(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canUseNamedSubscription() != ((nChannelACLEntry) newpriv).canUseNamedSubscription())
					sb.append(((nChannelACLEntry) currentpriv).canUseNamedSubscription()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Modify Acls(");
				if(newpriv == null || currentpriv.canModify() != newpriv.canModify())
					sb.append(currentpriv.canModify()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("List Acls(");
				if(newpriv == null || currentpriv.canList() != newpriv.canList())
					sb.append(currentpriv.canList()?"+),":"-),");
				else
					sb.append("N),");
			}
			else if(objecttype.equals("QUEUEACL"))
			{		
				// Queue entries also use nChannelACLEntry, reporting read as Peek and write as
				// Push, plus Purge and Pop.
				sb.append("Full(");
				if(newpriv == null || currentpriv.hasFullPrivileges() != newpriv.hasFullPrivileges())
					sb.append(currentpriv.hasFullPrivileges()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Purge(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canPurge() != ((nChannelACLEntry) newpriv).canPurge())
					sb.append(((nChannelACLEntry) currentpriv).canPurge()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Peek(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canRead() != ((nChannelACLEntry) newpriv).canRead())
					sb.append(((nChannelACLEntry) currentpriv).canRead()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("Push(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canWrite() != ((nChannelACLEntry) newpriv).canWrite())
					sb.append(((nChannelACLEntry) currentpriv).canWrite()?"+),":"-),");
				else
					sb.append("N),");
								
				sb.append("Pop(");
				if(newpriv == null || ((nChannelACLEntry) currentpriv).canPop() != ((nChannelACLEntry) newpriv).canPop())
					sb.append(((nChannelACLEntry) currentpriv).canPop()?"+),":"-),");
				else
					sb.append("N),");	
				
				sb.append("Modify Acls(");
				if(newpriv == null || currentpriv.canModify() != newpriv.canModify())
					sb.append(currentpriv.canModify()?"+),":"-),");
				else
					sb.append("N),");
				
				sb.append("List Acls(");
				if(newpriv == null || currentpriv.canList() != newpriv.canList())
					sb.append(currentpriv.canList()?"+),":"-),");
				else
					sb.append("N),");
			}
			// Uses the numeric date field even for rows that only filled dateStr, so such lines
			// start with 0.
			return date+","+objecttype + "," + object + "," + action + "," + modifiedby + "," + sb; 
		}
	}
	
	/**
	 * Sortable model over nDataContainer rows with five columns; column 0 holds Long epoch time
	 * while hasNewDate is true and the text timestamp otherwise.
	 */
	public static class nAuditPanelTableModel   extends fSortableTableModel
	{
		/**
		 * Cleared by audit the first time an event lacks a Date and not set back anywhere here, so
		 * from then on every row shows dateStr, and rows stored earlier with only a numeric date
		 * show null.
		 */
		boolean hasNewDate = true;
		private final String[] myHeaders = { "Date", "Originator", "Type", "Action", "Object"};
		private final String[] myToolTips = {"Date of the modification", "The subject of the user who performed the modification", "What type of object was modified", "The action performed on the object", "The object name that was modified"};
		public nAuditPanelTableModel()
		{
		}

		/**
		 * Change a cell value and mark the data modified
		 *
		 * @param o
		 * @param rowIndex
		 * @param colIndex
		 *
		 * @see  fSortableTableModel#setValueAt(java.lang.Object, int, int)
		 */
		public void setValueAt( Object o, int rowIndex, int colIndex )
		{
			// Values must be Strings because the cast runs outside the try; column 0 has no case
			// and is left unchanged.
			final String str = (String) o;

			try
			{
				nDataContainer dc = (nDataContainer)this.elementAt(rowIndex);
				switch(colIndex)
				{
					case 1:
						dc.modifiedby = str;
						break;
					case 2:
						dc.objecttype = str;
						break;
					case 3:
						dc.action = str;
						break;
					case 4:
						dc.object = str;
						break;
					default:
						break;

				}
				// Whole-table refresh after any change; a bad row index is swallowed by the catch
				// below.
				this.fireTableDataChanged();
			}
			catch (final Exception ex)
			{

			}
		}

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			// Row count follows the element list held by the base model.
			return this.size();
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return myHeaders.length;
		}

		/**
		 * @param col
		 *
		 * @see  javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		public String getColumnName( int col )
		{
			return myHeaders[col];
		}

		/**
		 * No cell is editable
		 *
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable( int rowIndex, int colIndex )
		{
			return false;
		}

		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt( int rowIndex, int colIndex )
		{
			Object ret = null;

			// Unknown columns fall through the switch and return null.
			final nDataContainer dc = (nDataContainer)this.elementAt(rowIndex);
			switch (colIndex)
			{
				case 0:
					if(this.hasNewDate){
						ret = dc.date;
					}else{
						ret = dc.dateStr;
					}
					break;
				case 1:
					ret = dc.modifiedby;
					break;
				case 2:
					ret = dc.objecttype;
					break;
				case 3:
					ret = dc.action;
					break;
				case 4:
					ret = dc.object;
					break;
			}

			return ret;
		}


		/**
		 * @see  fSortableTableModel#getPreferedSize(int)
		 */
		public int getPreferedSize(int col)
		{
			// Every column gets 100 whatever its index.
			switch(col)
			{
				case 0:
					return 100;
				default:
					return 100;
			}
		}

		/**
		 * @see  fSortableTableModel#getToolTip(int)
		 */
		public String getToolTip(int col)
		{
			return myToolTips[col];
		}
		
		@Override
		public Class getColumnClass(int column){
			// Long selects the AuditDateRenderer that register installs for Long; once hasNewDate
			// is false the column is reported as plain text.
			if(column == 0 && this.hasNewDate){
				return Long.class;
			}
			return String.class;
		}
	}	
	
	@Override
	public String getName() {
		return "Audit";
	}

	/**
	 * Removes the listener and clears myNode; removal errors are swallowed so the node reference
	 * is cleared regardless.
	 */
	@Override
	public void deregister() {
		if (myNode != null)
		{
			try
			{
				((nRealmNode) myNode).delAuditListener ( this) ;
			}
			catch (Exception e)
			{}
			myNode = null;
		}	
	}

	@Override
	public void register(nNode n) {
		// A null node only clears the reference and leaves the earlier model and renderer in
		// place.
		myNode = n;
		if (myNode != null)
		{
			try
			{
				((nRealmNode)myNode).addAuditListener( this ) ;
			}
			catch (Exception ex)
			{}
			// Wraps the table's current Long renderer so the date column keeps its font and
			// selection colours.
			audits.setDefaultRenderer(Long.class, new AuditDateRenderer(audits.getDefaultRenderer(Long.class)));
			audits.setModel(auditModel);
			// Gives the model its JTable; moved reads the selection through this link, so rows can
			// only be inspected after register has run with a node.
			auditModel.setTable(audits);
		}	
	}

	/**
	 * Listener callback: converts each event into a row, decodes ACL entries for realm, channel
	 * and queue ACL events, writes the row to the stream file when the panel itself is streaming,
	 * and trims the oldest rows. Any exception is printed and that event is dropped.
	 */
	@Override
	public void audit(final nAuditEvent evt) {
		try
		{
			nDataContainer dc = new nDataContainer();
			// Events without a Date keep only their text timestamp and switch the whole date
			// column to text.
			if(evt.getTimestampDate() != null){
				dc.date = evt.getTimestampDate().getTime();
			}else{
				this.auditModel.hasNewDate = false;
				dc.dateStr = evt.getTimestamp();
			}
			dc.modifiedby = evt.getSubject();
			dc.objecttype = evt.getObjectString();
			dc.action = evt.getOperationString();
			dc.object = evt.getObjectName();	
			
			// realm ACL
			if(evt.getObjectType() == nAuditEvent.sRealmACL) {
				// Keeps the text after the first colon; with no colon indexOf gives -1, so the
				// whole name is kept. For x:user@host the subject becomes user@host.
				String object = dc.object.substring(dc.object.indexOf(":")+1);
				// A subject without @ is wrapped in nSecurityGroup as a group; one containing @ is
				// passed as a plain user@host string.
				if(!object.contains("@")) {
					nSecurityGroup g = new nSecurityGroup(object);
					dc.currentpriv = new nRealmACLEntry(g,evt.getOldValue());
					// Only operation code 2 fills a new entry to compare against; for other codes
					// newpriv stays null and displays show the old entry alone.
					if(evt.getOperation() == 2) {
						dc.newpriv = new nRealmACLEntry(g,evt.getNewValue());
					}
				} else {
					dc.currentpriv = new nRealmACLEntry(object, evt.getOldValue());
					if(evt.getOperation() == 2) {
						dc.newpriv = new nRealmACLEntry(object, evt.getNewValue());
					}
				}
			// channel or queue ACL
			} else if(evt.getObjectType() == nAuditEvent.sQueueACL || evt.getObjectType() == nAuditEvent.sChanACL) {
				// Channel and queue ACLs share nChannelACLEntry and the same group or user@host
				// split as realm ACLs.
				String object = dc.object.substring(dc.object.indexOf(":")+1);
				if(!object.contains("@")) {
					nSecurityGroup g = new nSecurityGroup(object);
					dc.currentpriv = new nChannelACLEntry(g,evt.getOldValue());
					if(evt.getOperation() == 2) {
						dc.newpriv = new nChannelACLEntry(g,evt.getNewValue());
					}
				} else {
					String name = dc.object.substring(dc.object.indexOf(":")+1);
					dc.currentpriv = new nChannelACLEntry(name,evt.getOldValue());
					if(evt.getOperation() == 2) {
						dc.newpriv = new nChannelACLEntry(name,evt.getNewValue());
					}
				}
			} else{
				dc.currentpriv = null;
				dc.newpriv = null;
			}
			
			
			// Kept so moved can read the object type and object string of the selected row.
			dc.event = evt;
			this.auditModel.add(dc);
			// The panel monitor guards myFileStream and streamer against the button handler
			// changing them mid-write; writing is skipped while an AuditStreamer owns the file.
			synchronized (this) {
				if(myFileStream != null && streamer == null){
					myFileStream.stream(dc.toString());
				}
			}
			
			synchronized (this.auditModel) {
				// Drops rows from index 0 until fewer than 500 remain, after the append: adding a
				// 500th row removes one, leaving 499.
				while(this.auditModel.size() >= 500){
					nDataContainer removeObject = (nDataContainer)this.auditModel.elementAt(0);
					this.auditModel.remove(removeObject);
				}
			}
			
			// Notifies the table after trimming so the view matches the final row set.
			this.auditModel.fireTableDataChanged();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Shows one ACL entry as a single-row table and, when a new entry is present, marks each
	 * privilege column as kept, added or removed. The renderer reads model, myOldAcl and myNewAcl
	 * at paint time, so those three must be updated together.
	 */
	public class ACLPanel extends JPanel implements TableModelListener {
		fSortableTableModel model = null;
		nACLEntry myOldAcl = null;
		nACLEntry myNewAcl = null;
		JScrollPane scroller = null;

		/**
		 * Shared label components handed out by the renderer for every Boolean cell; each call
		 * resets the tooltip before returning one.
		 */
		JLabel tickIcon;
		JLabel addIcon;
		JLabel delIcon;
		JLabel blankIcon;
		JLabel text;
		final JTable myTable = new JTable();
		
		public ACLPanel(nACLEntry oldentry,nACLEntry newentry,boolean isQueue) {
			super();
			try {
				// The fields must be set before constructTableModel, which reads myOldAcl and
				// myNewAcl rather than its own parameters.
				myOldAcl = oldentry;
				myNewAcl = newentry;
				
				model = constructTableModel(myOldAcl,myNewAcl,isQueue);
				myTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				myTable.setPreferredScrollableViewportSize(new Dimension(300,15));
				jbInit();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Rebuilds the table model for a newly selected event; constructTableModel installs it on
		 * myTable, which recreates its columns because auto-create is on.
		 */
		public void changeTableData(nACLEntry oldentry,nACLEntry newentry,boolean isQueue) {
			try {
				myOldAcl = oldentry;
				myNewAcl = newentry;
				
				model = constructTableModel(myOldAcl,myNewAcl,isQueue);
				myTable.setPreferredScrollableViewportSize(new Dimension(300,15));
				model.fireTableDataChanged();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Chooses the model by the old entry's class and isQueue: a channel entry gives the
		 * channel or queue layout, a realm entry the realm layout, and any other entry, including
		 * null, leaves the current model in place and returns it.
		 */
		private fSortableTableModel constructTableModel(nACLEntry oldAcl,
				nACLEntry newAcl, boolean isQueue) {

			if(oldAcl instanceof nChannelACLEntry)
			{
				if(!isQueue) {
					// Anonymous subclass fixes the column types (two String, the rest Boolean) and
					// reports every cell as not editable, so JTable opens no editor on any cell.
					model = new ChannelACLTableModel( (nChannelACLEntry)myOldAcl, (nChannelACLEntry)myNewAcl,isQueue) {
						public Class getColumnClass(int col) {
							switch (col) {
							case 0:
								return String.class;
							case 1:
								return String.class;
							default:
								return Boolean.class;
							}
						}
	
						public boolean isCellEditable(int row, int col) {
							switch (col) {
							case 0:
							case 1:
								return false;
							default:
								return false;
							}
						}
	
						public void setValueAt(Object data, int row, int col) {
							
							switch (col) {
							case 0:
								// Columns 0 and 1 are parsed as integers before reaching the base
								// model.
								super.setValueAt(new Integer(data.toString()), row, col);
								break;
							case 1:
								super.setValueAt(new Integer(data.toString()), row, col);
								break;
							default:
								super.setValueAt(data, row, col);
								break;
							}						
						}
					};
					myTable.setModel(model);
				} else {
					// Same overrides as the channel case, applied to the queue column layout.
					model = new QueueACLTableModel( (nChannelACLEntry)myOldAcl, (nChannelACLEntry)myNewAcl,isQueue) {
						public Class getColumnClass(int col) {
							switch (col) {
							case 0:
								return String.class;
							case 1:
								return String.class;
							default:
								return Boolean.class;
							}
						}
	
						public boolean isCellEditable(int row, int col) {
							switch (col) {
							case 0:
							case 1:
								return false;
							default:
								return false;
							}
						}
	
						public void setValueAt(Object data, int row, int col) {
							
							switch (col) {
							case 0:
								super.setValueAt(new Integer(data.toString()), row, col);
								break;
							case 1:
								super.setValueAt(new Integer(data.toString()), row, col);
								break;
							default:
								super.setValueAt(data, row, col);
								break;
							}						
						}
					};
					myTable.setModel(model);
				}
			}else if(oldAcl instanceof nRealmACLEntry)
			{
				// Same overrides again for the realm column layout.
				model = new RealmACLTableModel( (nRealmACLEntry)myOldAcl, (nRealmACLEntry)myNewAcl ) {
					public Class getColumnClass(int col) {
						switch (col) {
						case 0:
							return String.class;
						case 1:
							return String.class;
						default:
							return Boolean.class;
						}
					}

					public boolean isCellEditable(int row, int col) {
						switch (col) {
						case 0:
						case 1:
							return false;
						default:
							return false;
						}
					}

					public void setValueAt(Object data, int row, int col) {
						switch (col) {
						case 0:
							super.setValueAt(new Integer(data.toString()), row, col);
							break;
						case 1:
							super.setValueAt(new Integer(data.toString()), row, col);
							break;
						default:
							super.setValueAt(data, row, col);
							break;
						}
					}
				};
				myTable.setModel(model);
			}
			return model;
		}
		
		/**
		 * Loads the icon labels the renderer returns and installs the renderer and editor for
		 * Boolean columns.
		 */
		void jbInit() {
			tickIcon = new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));
			addIcon = new JLabel(fIconLoader.loadPngImageIcon("add.png"));
			delIcon = new JLabel(fIconLoader.loadPngImageIcon("delete.png"));
			blankIcon = new JLabel("");
			text = new JLabel("Text");

			setLayout(new GridLayout(1,1));
			nTableCellRenderer tableRenderer = new nTableCellRenderer();
			myTable.setRowSelectionAllowed(true);
			myTable.setAutoCreateColumnsFromModel(true);		
			myTable.sizeColumnsToFit(JTable.AUTO_RESIZE_ALL_COLUMNS);
			myTable.setBorder(BorderFactory.createLineBorder(Color.black));
			myTable.setDefaultRenderer(Boolean.class, tableRenderer);
			myTable.setDefaultEditor(Boolean.class,	new nTableCellEditor());
			myTable.setColumnSelectionAllowed(false);
			myTable.setDragEnabled(false);
			// The table is added directly rather than inside a scroll pane, so no column header is
			// shown; moved wraps the whole panel in a titled scroll pane.
			add(myTable);
		}
		
		/**
		 * Checkbox editor showing the tick icon, centred in the cell.
		 */
		public class nTableCellEditor extends DefaultCellEditor {
			public nTableCellEditor() {
				super(new JCheckBox(tickIcon.getIcon()));
				((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
			}
		}	
		
		public class nTableCellRenderer extends DefaultTableCellRenderer {
			/**
			 * With no new entry, shows a tick for a set flag and blank otherwise. With both
			 * entries, compares the old and new flag for the column: equal shows tick or blank
			 * from val, old true and new false shows the delete icon, old false and new true the
			 * add icon. For example column 9 with old canManageRealm false and new true renders
			 * addIcon.
			 */
			private Component getRenderedCompForRealm(boolean val, int col) {
				if(myNewAcl == null) {
					tickIcon.setToolTipText(((RealmACLTableModel) model).getToolTip(col));
					return (val ? tickIcon : blankIcon);
				} else {
					nRealmACLEntry theOldEntry = (nRealmACLEntry) myOldAcl;
					nRealmACLEntry theNewEntry = (nRealmACLEntry) myNewAcl;
					boolean oldVal = false;
					boolean newVal = false;
					// Columns not listed leave both flags false, so they fall into the
					// tick-or-blank branch.
					switch(col) {
						case 2:
							oldVal = theOldEntry.canList();
							newVal = theNewEntry.canList();
							break;
						case 3:
							oldVal = theOldEntry.canModify();
							newVal = theNewEntry.canModify();
							break;
						case 4:
							oldVal = theOldEntry.hasFullPrivileges();
							newVal = theNewEntry.hasFullPrivileges();
							break;
						case 5:
							oldVal = theOldEntry.canAccessTheRealm();
							newVal = theNewEntry.canAccessTheRealm();
							break;
						case 6:
							oldVal = theOldEntry.canConfigureRealm();
							newVal = theNewEntry.canConfigureRealm();
							break;						
						case 7:
							oldVal = theOldEntry.canManageChannels();
							newVal = theNewEntry.canManageChannels();
							break;
						case 8:
							oldVal = theOldEntry.canManageJoins();
							newVal = theNewEntry.canManageJoins();
							break;
						case 9:
							oldVal = theOldEntry.canManageRealm();
							newVal = theNewEntry.canManageRealm();
							break;						
						case 10:
							oldVal = theOldEntry.canOverrideConnectionCount();
							newVal = theNewEntry.canOverrideConnectionCount();
							break;
						case 11:
							oldVal = theOldEntry.canUseAdminAPI();
							newVal = theNewEntry.canUseAdminAPI();
							break;
						case 12:
							oldVal = theOldEntry.canManageDataGroups();
							newVal = theNewEntry.canManageDataGroups();
							break;
						case 13:
							oldVal = theOldEntry.canPublishToGlobalDataGroup();
							newVal = theNewEntry.canPublishToGlobalDataGroup();
							break;
						case 14:
							oldVal = theOldEntry.canTakeOwnershipOfDataGroup();
							newVal = theNewEntry.canTakeOwnershipOfDataGroup();
							break;
					}
					// Equivalent to oldVal == newVal; only a real change reaches the add or delete
					// icons.
					if (oldVal && newVal || (oldVal == false && newVal == false)) {
						if (val) {
							tickIcon.setToolTipText(((RealmACLTableModel) model).getToolTip(col));
							return tickIcon;
						}
						return blankIcon;
					} else if (oldVal && newVal == false) {
						delIcon.setToolTipText(((RealmACLTableModel) model).getToolTip(col));
						return delIcon;
					} else {
						addIcon.setToolTipText(((RealmACLTableModel) model).getToolTip(col));
						return addIcon;
					}
				}
			}
			
			/**
			 * Same decision as the realm version over the channel layout, columns 2 to 9.
			 */
			private Component getRenderedCompForChannel(boolean val, int col) {
				if(myNewAcl == null) {
					tickIcon.setToolTipText(((ChannelACLTableModel) model).getToolTip(col));
					return (val ? tickIcon : blankIcon);
				} else {
					nChannelACLEntry theOldEntry = (nChannelACLEntry) myOldAcl;
					nChannelACLEntry theNewEntry = (nChannelACLEntry) myNewAcl;
					boolean oldVal = false;
					boolean newVal = false;
					switch(col) {
						case 2:
							oldVal = theOldEntry.canList();
							newVal = theNewEntry.canList();
							break;
						case 3:
							oldVal = theOldEntry.canModify();
							newVal = theNewEntry.canModify();
							break;
						case 4:
							oldVal = theOldEntry.hasFullPrivileges();
							newVal = theNewEntry.hasFullPrivileges();
							break;
						case 5:
							oldVal = theOldEntry.canGetLastEID();
							newVal = theNewEntry.canGetLastEID();
							break;
						case 6:
							oldVal = theOldEntry.canPurge();
							newVal = theNewEntry.canPurge();
							break;						
						case 7:
							oldVal = theOldEntry.canRead();
							newVal = theNewEntry.canRead();
							break;
						case 8:
							oldVal = theOldEntry.canWrite();
							newVal = theNewEntry.canWrite();
							break;
						case 9:
							oldVal = theOldEntry.canUseNamedSubscription();
							newVal = theNewEntry.canUseNamedSubscription();
							break;						
					}
					if (oldVal == newVal) {
						if (val) {
							tickIcon.setToolTipText(((ChannelACLTableModel) model).getToolTip(col));
							return tickIcon;
						}
						return blankIcon;
					} else if (oldVal && newVal == false) {
						delIcon.setToolTipText(((ChannelACLTableModel) model).getToolTip(col));
						return delIcon;
					} else {
						addIcon.setToolTipText(((ChannelACLTableModel) model).getToolTip(col));
						return addIcon;
					}
				}
			}
			
			/**
			 * Queue layout, columns 2 to 8, where column 6 is read shown as peek and column 7
			 * write shown as push.
			 */
			private Component getRenderedCompForQueue(boolean val, int col) {
				if(myNewAcl == null) {
					tickIcon.setToolTipText(((QueueACLTableModel) model).getToolTip(col));
					return (val ? tickIcon : blankIcon);
				} else {
					nChannelACLEntry theOldEntry = (nChannelACLEntry) myOldAcl;
					nChannelACLEntry theNewEntry = (nChannelACLEntry) myNewAcl;
					boolean oldVal = false;
					boolean newVal = false;
					switch(col) {
						case 2:
							oldVal = theOldEntry.canList();
							newVal = theNewEntry.canList();
							break;
						case 3:
							oldVal = theOldEntry.canModify();
							newVal = theNewEntry.canModify();
							break;
						case 4:
							oldVal = theOldEntry.hasFullPrivileges();
							newVal = theNewEntry.hasFullPrivileges();
							break;
						case 5:
							oldVal = theOldEntry.canPurge();
							newVal = theNewEntry.canPurge();
							break;						
						case 6:
							oldVal = theOldEntry.canRead();
							newVal = theNewEntry.canRead();
							break;
						case 7:
							oldVal = theOldEntry.canWrite();
							newVal = theNewEntry.canWrite();
							break;
						case 8:
							oldVal = theOldEntry.canPop();
							newVal = theNewEntry.canPop();
							break;						
					}
					if (oldVal && newVal || (oldVal == false && newVal == false)) {
						if (val) {
							tickIcon.setToolTipText(((QueueACLTableModel) model).getToolTip(col));
							return tickIcon;
						}
						return blankIcon;
					} else if (oldVal && newVal == false) {
						delIcon.setToolTipText(((QueueACLTableModel) model).getToolTip(col));
						return delIcon;
					} else {
						addIcon.setToolTipText(((QueueACLTableModel) model).getToolTip(col));
						return addIcon;
					}
				}
			}
			
			/**
			 * Dispatches on the cell value's type and the model's class; val is the displayed
			 * value, which getValueAt forces to true for columns 2 and up when the entry has full
			 * privileges.
			 */
			public Component getTableCellRendererComponent(JTable table,Object obj, boolean isSelected, boolean hasFocus, int row, int col) {
				Component comp = null;
				if (obj instanceof Boolean) {
					if (model instanceof RealmACLTableModel) {
						comp = getRenderedCompForRealm(((Boolean) obj).booleanValue(),col);
					} else if (model instanceof ChannelACLTableModel) {
						comp = getRenderedCompForChannel(((Boolean) obj).booleanValue(),col);
					} else if (model instanceof QueueACLTableModel) {
						comp = getRenderedCompForQueue(((Boolean) obj).booleanValue(),col);
					}
				} else if (obj instanceof String) {
					// A queue model matches neither branch below, so the label keeps whatever
					// tooltip it last had.
					text.setText((String) obj);				
					if (model instanceof RealmACLTableModel) {
						text.setToolTipText(((RealmACLTableModel) model).getToolTip(col));
					} else if (model instanceof ChannelACLTableModel) {
						text.setToolTipText(((ChannelACLTableModel) model).getToolTip(col));
					}
					comp = text;
				}
				return comp;
			}
		}

		public void tableChanged(TableModelEvent e) {
			switch (e.getType()) {
			case TableModelEvent.UPDATE:
				break;
			}
		}
	}
	
	/**
	 * Single-row model over a queue ACL entry held in nChannelACLEntry, with nine columns: name,
	 * host and seven flags.
	 */
	private class QueueACLTableModel extends fSortableTableModel {
		private final String[] myHeaders = { "Name", "Host", "list", "modify", "full", "purge","peek","push","pop"};
		private final String[] myToolTips = { "Username to check the privileges for", "Hostname to bind the privileges to", "Can list the ACLs", "Can modify the ACLS", "Has complete control", "Can purge events from the queue", "Can peek events on the queue", "Can push events on the queue","Can pop events from the queue"};
		
		/**
		 * Row 0 is the first argument; constructTableModel passes the old entry first, so with
		 * getRowCount fixed at 1 the table shows the old entry and the second element is stored
		 * but not displayed.
		 */
		public QueueACLTableModel(nChannelACLEntry aNewEntry,
				nChannelACLEntry aOldEntry, boolean isQueue)
		{
			try
			{
				this.add(aNewEntry);
				this.add(aOldEntry);
				this.fireTableDataChanged();
			}
			catch (Exception ex)
			{
			}
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			// Fixed at one row, so only element 0 is displayed.
			return 1;
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return myHeaders.length;
		}
		
		public String getColumnName(int col)
		{
			return myHeaders[col];
		}

		public void setValueAt(Object val, int rowIndex, int colIndex)
		{
			// Unboxing happens before the try, so a null or non-Boolean value throws to the
			// caller; columns 0 and 1 have no case.
			boolean theVal = (Boolean)val;

			try
			{
				nChannelACLEntry theEntry = (nChannelACLEntry)this.elementAt(rowIndex);			
				
				switch(colIndex)
				{
					case 2:
						theEntry.setList(theVal);
						break;
					case 3:
						theEntry.setModify(theVal);
						break;
					case 4:
						theEntry.setFullPrivileges(theVal);
						break;
					case 5:
						theEntry.setPurge(theVal);
						break;
					case 6:
						theEntry.setRead(theVal);
						break;
					case 7:
						theEntry.setWrite(theVal);
						break;
					case 8:
						theEntry.setPop(theVal);
						break;
					default:
						break;
				}

				this.fireTableDataChanged();
			}
			catch (Exception ex)
			{
			}
		}

		/**
		 *
		 * @param rowIndex
		 * @param colIndex
		 *
		 * @see  javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int colIndex)
		{
			try
			{
				nChannelACLEntry theEntry = (nChannelACLEntry)this.elementAt(rowIndex);
				// Full privileges make every flag column read true whatever the individual flags
				// hold, so the renderer gets val true for all of them.
				if(colIndex>=2 && theEntry.hasFullPrivileges())
					return true;
				
				switch(colIndex)
				{
					case 0:
						return theEntry.getName();
					case 1:
						return theEntry.getHost();
					case 2:
						return theEntry.canList();
					case 3:
						return theEntry.canModify();
					case 4:
						return theEntry.hasFullPrivileges();
					case 5:
						return theEntry.canPurge();
					case 6:
						return theEntry.canRead();
					case 7:
						return theEntry.canWrite();
					case 8:
						return theEntry.canPop();
					default:
						break;				
				}
			}
			catch (Exception ex)
			{

			}

			// Reached for unknown columns or when the row lookup fails.
			return null;
		}

		public int getPreferedSize(int col)
		{
			switch(col)
			{
				default:
				// Every queue column gets 100.
				return 100;
			}
		}
		
		public String getToolTip(int col)
		{
			return myToolTips[col];
		}
		
		public Class getColumnClass(int col)
		{
			switch(col)
			{
				case 0:
				case 1:
					return String.class;
				default:
					return Boolean.class;
			}
		}
		
	}
	
	/**
	 * Single-row model over a channel ACL entry, with ten columns: name, host and eight flags.
	 */
	private class ChannelACLTableModel extends fSortableTableModel {
		private final String[] myHeaders = { "Name", "Host", "list", "modify", "full", "last EID", "purge","subscribe","publish","named"};
		private final String[] myToolTips = { "Username to check the privileges for", "Hostname to bind the privileges to", "Can list the ACLs", "Can modify the ACLS", "Has complete control", "Can get the last event ID", "Can purge events", "Can subscribe to events","Can publish events","Can use named subscription"};
		
	
		/**
		 * As with the queue model, the first argument becomes row 0, which is the old entry when
		 * called from constructTableModel.
		 */
		public ChannelACLTableModel(nChannelACLEntry aNewEntry,
				nChannelACLEntry aOldEntry, boolean isQueue)
		{
			try
			{
				this.add(aNewEntry);
				this.add(aOldEntry);
				this.fireTableDataChanged();
			}
			catch (Exception ex)
			{
			}
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			return 1;
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return myHeaders.length;
		}
		
		public String getColumnName( int col )
		{
			return myHeaders[col];
		}

		public void setValueAt(Object val, int rowIndex, int colIndex)
		{
			// Unboxing is outside the try, so a non-Boolean value throws to the caller.
			boolean theVal = (Boolean)val;

			try
			{
				nChannelACLEntry theEntry = (nChannelACLEntry)this.elementAt(rowIndex);			
				
				switch(colIndex)
				{
					case 2:
						theEntry.setList(theVal);
						break;
					case 3:
						theEntry.setModify(theVal);
						break;
					case 4:
						theEntry.setFullPrivileges(theVal);
						break;
					case 5:
						theEntry.setGetLastEID(theVal);
						break;
					case 6:
						theEntry.setPurge(theVal);
						break;
					case 7:
						theEntry.setRead(theVal);
						break;
					case 8:
						theEntry.setWrite(theVal);
						break;
					case 9:
						theEntry.setUseNamedSubscription(theVal);
						break;
					default:
						break;
				}

				this.fireTableDataChanged();
			}
			catch (Exception ex)
			{
			}
		}

		/**
		 *
		 * @param rowIndex
		 * @param colIndex
		 *
		 * @see  javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int colIndex)
		{
			try
			{
				nChannelACLEntry theEntry = (nChannelACLEntry)this.elementAt(rowIndex);
				// Full privileges report true for all flag columns before the switch is reached.
				if(colIndex>=2 && theEntry.hasFullPrivileges())
					return true;
				
				switch(colIndex)
				{
					case 0:
						return theEntry.getName();
					case 1:
						return theEntry.getHost();
					case 2:
						return theEntry.canList();
					case 3:
						return theEntry.canModify();
					case 4:
						return theEntry.hasFullPrivileges();
					case 5:
						return theEntry.canGetLastEID();
					case 6:
						return theEntry.canPurge();
					case 7:
						return theEntry.canRead();
					case 8:
						return theEntry.canWrite();
					case 9:
						return theEntry.canUseNamedSubscription();						
					default:
						break;				
				}
			}
			catch (Exception ex)
			{

			}

			// Reached for unknown columns or a failed row lookup.
			return null;
		}

		public int getPreferedSize(int col)
		{
			switch(col)
			{
				default:
				return 100;
			}
		}
		
		public String getToolTip(int col)
		{
			return myToolTips[col];
		}
		
		public Class getColumnClass(int col)
		{
			switch(col)
			{
				case 0:
				case 1:
					return String.class;
				default:
					return Boolean.class;
			}
		}

	}	
	
	
	/**
	 * Single-row model over a realm ACL entry, with fifteen columns: name, host and thirteen flags
	 * including the data group ones.
	 */
	private class RealmACLTableModel extends fSortableTableModel {
		private final String[] myHeaders = { "Name", "Host", "list", "modify", "full", "access","configure","channels","joins","realm","Override","admin API","manage DGs","pub DGs", "own DGs"};
		private final String[] myToolTips = { "Username to check the privileges for", "Hostname to bind the privileges to", "Can list the ACLs", "Can modify the ACLS", "Has complete control", "Allowed to connect to the realm", "Can change the realms configuration parameters", "Can add/delete channels","Can add/delete joins","Can add/delete realms","Can bypass the connection count restriction","Can use the Admin API", "Can manage data groups", "Can publish to default data group", "Can take ownership of data groups"};
		
	
		/**
		 * First argument becomes row 0, the old entry when called from constructTableModel.
		 */
		public RealmACLTableModel(nRealmACLEntry aNewEntry, nRealmACLEntry aOldEntry)
		{
			try
			{
				this.add(aNewEntry);
				this.add(aOldEntry);
				this.fireTableDataChanged();
			}
			catch (Exception ex)
			{
			}
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			return 1;
		}

		/**
		 *
		 * @see  javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return myHeaders.length;
		}
		
		public String getColumnName( int col )
		{
			return myHeaders[col];
		}

		public void setValueAt(Object val, int rowIndex, int colIndex)
		{
			// Name and host columns are not writable here; only flag columns are unboxed and
			// applied.
			if(colIndex!=0 && colIndex !=1) {
				boolean theVal = (Boolean)val;
	
				try
				{
					nRealmACLEntry theEntry = (nRealmACLEntry)this.elementAt(rowIndex);			
					
					switch(colIndex)
					{
						case 2:
							theEntry.setList(theVal);
							break;
						case 3:
							theEntry.setModify(theVal);
							break;
						case 4:
							theEntry.setFullPrivileges(theVal);
							break;
						case 5:
							theEntry.setAccessTheRealm(theVal);
							break;
						case 6:
							theEntry.setConfigureRealm(theVal);
							break;
						case 7:
							theEntry.setManageChannels(theVal);
							break;
						case 8:
							theEntry.setManageJoins(theVal);
							break;
						case 9:
							theEntry.setManageRealm(theVal);
							break;
						case 10:
							theEntry.setOverrideConnectionCount(theVal);
							break;
						case 11:
							theEntry.setUseAdminAPI(theVal);
							break;					
						case 12:
							theEntry.setManageDataGroups(theVal);
							break;
						case 13:
							theEntry.setPublishToGlobalDataGroup(theVal);
							break;
						case 14:
							// Column 14 continues into default, which only breaks.
							theEntry.setTakeOwnershipOfDataGroup(theVal);
						default:
							break;
					}
	
					this.fireTableDataChanged();
				}
				catch (Exception ex)
				{
				}
			}
		}

		/**
		 *
		 * @param rowIndex
		 * @param colIndex
		 *
		 * @see  javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int colIndex)
		{
			try
			{
				nRealmACLEntry theEntry = (nRealmACLEntry)this.elementAt(rowIndex);
				// Full privileges report true for all flag columns before the switch is reached.
				if(colIndex>=2 && theEntry.hasFullPrivileges())
					return true;
				
				switch(colIndex)
				{
					case 0:
						return theEntry.getName();
					case 1:
						return theEntry.getHost();
					case 2:
						return theEntry.canList();
					case 3:
						return theEntry.canModify();
					case 4:
						return theEntry.hasFullPrivileges();
					case 5:
						return theEntry.canAccessTheRealm();
					case 6:
						return theEntry.canConfigureRealm();
					case 7:
						return theEntry.canManageChannels();
					case 8:
						return theEntry.canManageJoins();
					case 9:
						return theEntry.canManageRealm();
					case 10:
						return theEntry.canOverrideConnectionCount();
					case 11:
						return theEntry.canUseAdminAPI();	
					case 12:
						return theEntry.canManageDataGroups();	
					case 13:
						return theEntry.canPublishToGlobalDataGroup();	
					case 14:
						return theEntry.canTakeOwnershipOfDataGroup();	
					default:
						break;				
				}
			}
			catch (Exception ex)
			{

			}

			return null;
		}

		public int getPreferedSize(int col)
		{
			switch(col)
			{
				default:
				// 75 for every realm column, narrower than the other layouts since there are
				// fifteen columns.
				return 75;
			}
		}
		
		public String getToolTip(int col)
		{
			return myToolTips[col];
		}
		
		public Class getColumnClass(int col)
		{
			switch(col)
			{
				case 0:
				case 1:
					return String.class;
				default:
					return Boolean.class;
			}
		}
	}	
	
	@Override
	public ImageIcon getTabIcon() {
		return fIconLoader.loadSmallImageIcon("error.png");
	}
	
    /**
     * Toggle: with no open stream it asks for a file and starts streaming, otherwise it stops the
     * current stream. Yes in the replay dialog clears the table and hands writing to an
     * AuditStreamer; No writes a header and every row currently held, up to 499, and then relies
     * on audit for new events.
     */
    void SaveToFile_actionPerformed(ActionEvent e) {
        if(this.myFileStream == null) {
            JFileChooser jfc = new JFileChooser();
            int returnVal = jfc.showSaveDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
            	try {
            		if(jfc.getSelectedFile().exists()) {
            			// Only an explicit No cancels; closing the dialog goes on and overwrites
            			// the file.
            			if(JOptionPane.showConfirmDialog(this, "Do you wish to overwrite " + jfc.getSelectedFile() + "?", "Audit Streaming - Overwrite file", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            				return;
            			}
            		}
            		int result = JOptionPane.showConfirmDialog(this, "Do you want to replay the entire audit file? Click 'Yes' to replay all, click 'No' to just replay last 20", "Audit Streaming", JOptionPane.YES_NO_OPTION);
            		// Held so audit cannot write between the stream being created and the streamer
            		// being assigned.
            		synchronized (this) {
                		this.myFileStream = new nFileStream(jfc.getSelectedFile().getAbsolutePath());
                        if(result == JOptionPane.YES_OPTION){
                        	auditModel.removeAllElements();
                        	auditModel.fireTableDataChanged();
                        	this.streamer = new AuditStreamer(this.myFileStream);
                        }else{
                        	this.myFileStream.start();
                        	this.myFileStream.stream("");
                        	this.myFileStream.stream("=================================================================");
                        	this.myFileStream.stream("");
                        	Date now = new Date();
                        	this.myFileStream.stream("Universal Messaging Audit file stream started " + now.toString());
                        	this.myFileStream.stream("");
                        	this.myFileStream.stream("=================================================================");
                        	
                        	SaveToFile.setText("Stop");
                        	SaveToFile.setIcon(this.stopStream);
            				synchronized (auditModel) {
            					// Locked on auditModel, the monitor audit holds while trimming, so
            					// no row is trimmed during this loop.
            					for (int i = 0; i < auditModel.size(); i++) {
            						nDataContainer dc = (nDataContainer) auditModel.elementAt(i);
            						this.myFileStream.stream(dc.toString());
            					}
            				}
                        }
                        
            		}
            	}catch (Exception ex) {
            		// Clearing the stream makes the next press start again instead of trying to
            		// stop.
            		synchronized (this) {
            			this.myFileStream = null;
            		}
            		JOptionPane.showMessageDialog(this, "Unable to stream the audit to file: " + ex.getMessage(), "Audit Streaming", JOptionPane.ERROR_MESSAGE);
				}
        		
            }
        } else {        	
        	synchronized (this) {
        		// AuditStreamer.stop also clears myFileStream, so both branches leave the panel
        		// idle.
        		if(this.streamer != null){
        			this.streamer.stop();
        			this.streamer = null;
        		}else{
              	  this.myFileStream.stop();
              	  this.myFileStream = null;
        		}
        	}
      	  
      	  SaveToFile.setText("Start");
      	  SaveToFile.setIcon(this.startStream);
        }
    	
    }
    
 
    /**
     * Second audit listener used for the full replay: the constructor registers with the node
     * through the two-argument addAuditListener with true, opens the file and writes a header, and
     * each event it receives becomes one toString line. It writes to the file only, not to the
     * table.
     */
    private class AuditStreamer implements nAuditListener {
    	
    	private nFileStream myStream;
    	public AuditStreamer(nFileStream stream){
			// Registration comes first; if it or opening the file fails, the error is printed and
			// the button keeps its start text.
			try {
				((nRealmNode)myNode).addAuditListener( this, true ) ;
				this.myStream = stream;
				this.myStream.start();
				this.myStream.stream("");
				this.myStream.stream("=================================================================");
				this.myStream.stream("");
				Date now = new Date();
				this.myStream.stream("Universal Messaging Audit file stream started " + now.toString());
				this.myStream.stream("");
				this.myStream.stream("=================================================================");
				
				SaveToFile.setText("Stop");
				SaveToFile.setIcon(stopStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
		@Override
		public void audit(nAuditEvent evt) {
			try
			{
				nDataContainer dc = new nDataContainer();
				// Assumes a Date timestamp; an event without one throws here and is printed and
				// skipped.
				dc.date = evt.getTimestampDate().getTime();
				dc.modifiedby = evt.getSubject();
				dc.objecttype = evt.getObjectString();
				dc.action = evt.getOperationString();
				dc.object = evt.getObjectName();
				
				if(evt.getObjectType() == nAuditEvent.sRealmACL) {
					// Unlike the panel's handler, every ACL subject goes in as a plain name
					// string, with no security group case.
					String object = dc.object.substring(dc.object.indexOf(":")+1);
					dc.currentpriv = new nRealmACLEntry(object,evt.getOldValue());
					if(evt.getOperation() == 2) {
						dc.newpriv = new nRealmACLEntry(object,evt.getNewValue());
					}
				} else if(evt.getObjectType() == nAuditEvent.sQueueACL || evt.getObjectType() == nAuditEvent.sChanACL) {
					String object = dc.object.substring(dc.object.indexOf(":")+1);
					dc.currentpriv = new nChannelACLEntry(object,evt.getOldValue());
					if(evt.getOperation() == 2) {
						dc.newpriv = new nChannelACLEntry(object,evt.getNewValue());
					}
				} else {
					dc.currentpriv = null;
					dc.newpriv = null;
				}
				// Synchronizes on the streamer rather than the panel; once stop has cleared
				// myStream, later events are not written.
				synchronized (this) {
					if(myStream != null){
						myStream.stream(dc.toString());
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}    			
		}
		
		/**
		 * Deregisters, closes the file and clears both its own stream and the panel's
		 * myFileStream; the panel calls it while holding its own monitor.
		 */
		public void stop(){
			try {
				((nRealmNode)myNode).delAuditListener( this );
				myStream.stop();
				myStream = null; 
				myFileStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    }
    
    /**
     * Shows column 0 as Date.toString of the epoch milliseconds while copying font and colours
     * from the wrapped renderer, so selection highlighting is kept; other columns use the wrapped
     * renderer unchanged.
     */
    private static class AuditDateRenderer implements TableCellRenderer {
    	
    	private final TableCellRenderer myRenderer;

    	public AuditDateRenderer(TableCellRenderer renderer){
    		this.myRenderer = renderer;
    	}

    	@Override
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    		// Called first so the delegate applies selection and focus colours, which are then
    		// copied onto the new label.
    		Component rendererComponent = this.myRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    		if(column == 0){
    			JLabel renderer = new JLabel();
    			renderer.setIcon(null);
    			// The Long is read as epoch milliseconds, so 1000 shows one second after the epoch
    			// in the local time zone.
    			renderer.setText((new Date((Long)value)).toString());
    			renderer.setFont(rendererComponent.getFont());
    			renderer.setBackground(rendererComponent.getBackground());
    			renderer.setForeground(rendererComponent.getForeground());
    			renderer.setOpaque(true);
    			return renderer;
    		}
    		return rendererComponent;
    	}
    }
}
