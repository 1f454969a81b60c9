/*
 * Shows the events held on a durable in a sortable table and lets the user step through them,
 * inspect one and purge it. Pressing Start reads the From and To fields into an event id range and
 * builds a DurableViewer, whose thread pulls events from the durable's viewer and passes each to
 * go. go either hands the event to update or stops the viewer once the To id is reached. update
 * builds a row container on that thread, then adds it to the shared table model on the Swing
 * thread, under a lock that releaseMemory also takes. Pause is a volatile flag the reading thread
 * polls, and Stop clears the flag that drives its loop, waits for the thread and resets the
 * widgets.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurableViewer;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nProtobufEvent;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Registers with the memory manager while shown, so its table can be trimmed under memory
 * pressure; getUsage always reports zero.
 */
public class nDurableSnoopPanel extends nBaseAdminPanel implements
		nEventListener, fMemoryUser
{
	private JTable myTable = new JTable();
	private nDataViewPanel dataview;
	private fSortableTableModel myTableModel = null;
	private final JPanel buttons = new JPanel();
	private final JPanel config = new JPanel();
	private JButton startBtn = null;
	private JButton stopBtn = null;
	private JButton pauseBtn = null;
	private final JTextField jfrom = new JTextField();
	private final JTextField jto = new JTextField();
	private final JTextField jfilter = new JTextField();
	private final JLabel lblfrom = new JLabel("From");
	private final JLabel lblto = new JLabel("To");
	private final JLabel lblfilter = new JLabel("Filter");
	private xmlHelper helper = null;
	private final JPopupMenu jEventMenu = new JPopupMenu();
	private final JMenuItem jMenuPurge = new JMenuItem("Purge Event");

	/**
	 * Last event id to show; while it is -1, before any Start, go passes every event to update.
	 */
	private long endeid = -1;
	private nNode myNode = null;
	/**
	 * Written on the Swing thread and read by the viewer thread, hence volatile; while true the
	 * viewer thread sleeps instead of reading.
	 */
	private volatile boolean paused = false;
	private DurableViewer myViewer = null;
	/**
	 * Fixed once in the constructor: snooping, Start and purging are offered only for shared or
	 * serial durables, and otherwise the table shows a single notice column.
	 */
	private boolean snoopEnabled = true;

	public nDurableSnoopPanel(nDurableNode node)
	{
		try
		{
			// Any value of this property, even an empty one, selects the alternate data view.
			if (fSystemConfiguration.getProperty("AlternateDataView") == null)
				dataview = new nDataViewPanel();
			else
				dataview = new nDataViewPanelAlternate();
			// Must be set before jbInit, which builds a different table depending on it.
			snoopEnabled = node.isShared() || node.isSerial();
			jbInit();
		} catch (Exception ex)
		{
		}
	}

	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("zoom.png");
	}

	/**
	 * Returns the name of the panel
	 * 
	 * @return the name of the panel
	 */
	@Override
	public String getName()
	{
		setToolTipText("This panel inspects the data contained on the selected Universal Messaging resource");
		return ("Snoop");
	}

	@Override
	public void deregister()
	{
		fMemoryManager.getInstance().delMemoryUser(this);
		if (myTableModel != null)
			myTableModel.removeAllElements();
		if (myNode != null)
			myNode = null;
	}

	@Override
	public void register(nNode myNode)
	{
		fMemoryManager.getInstance().addMemoryUser(this);

		if (this.myNode != null)
			this.myNode = null;
		this.myNode = myNode;
		if (snoopEnabled){
			// A model is built only for durable nodes, and each register call replaces it, so rows
			// from an earlier registration are dropped.
			if (this.myNode != null && this.myNode instanceof nDurableNode){
				myTableModel = new nDurableTableModel();
			}
			myTable.setModel(myTableModel);
			myTableModel.setTable(myTable);
		}
	}

	public nNode getNode()
	{
		return myNode;
	}

	/**
	 * Runs from the constructor before register has set myNode, so the instanceof test below finds
	 * myNode null and the table starts with no model until register supplies one.
	 */
	void jbInit()
	{
		this.setLayout(new BorderLayout());

		if (snoopEnabled)
		{
			if (myNode instanceof nDurableNode)
			{
				myTableModel = new nDurableTableModel();
			}
			myTable = new JTable(myTableModel);
			myTable.add(jEventMenu);

			myTable.addMouseListener(new MouseAdapter()
			{

				/**
				 * 
				 * Called whenever a mouse button is pressed in the table
				 * 
				 */
				public void mousePressed(MouseEvent e)
				{
					// The selected index belongs to the view; it is converted to a model index
					// because sorting can reorder rows.
					int row = myTable.getSelectedRow();
					if (e.getButton() == MouseEvent.BUTTON3)
					{
						if (row != -1)
						{
							nDataContainer edt = (nDataContainer) myTableModel.elementAt(
									myTableModel.getTable().convertRowIndexToModel(row));
							if (myNode instanceof nDurableNode)
							{
								nDurableNode node = (nDurableNode) myNode;
								if (node.isShared() || node.isSerial())
								{
									// Adding the same item on every right click leaves one entry,
									// since a Swing component has only one parent; its text is
									// refreshed with the clicked event's id.
									jEventMenu.add(jMenuPurge);
									jMenuPurge.setText("Purge Event [" + edt.eventId + "]");
								}
							}
							jEventMenu.show(myTable, e.getX(), e.getY());
						}
					}
				}
			});

			/**
			 * 
			 * Updates the data view whenever the selection in the table
			 * changes
			 * 
			 */
			myTable.getSelectionModel()
					.addListSelectionListener(new ListSelectionListener()
					{
						@Override
						public void valueChanged(ListSelectionEvent event)
						{
							// Intermediate events during a drag are ignored; a cleared selection
							// empties the data view.
							if (!event.getValueIsAdjusting())
							{
								int row = myTable.getSelectedRow();
								if (row != -1)
								{
									nDataContainer edt = (nDataContainer) myTableModel
											.elementAt(myTableModel.getTable().convertRowIndexToModel(row));
									dataview.update(edt.data, edt.props, edt.attrs);
								}
								else
								{
									dataview.update(null, null, null);
								}
							}
						}
					});

			jMenuPurge.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jMenuPurge_actionPerformed();
				}
			});
		}
		else
		{
			// A plain JTable with one centred header column serves as the notice; its default
			// model is a DefaultTableModel, so the cast below holds.
			DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
			dtcr.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
			dtcr.setBackground(this.getBackground());
			myTable = new JTable();
			myTable.getTableHeader().setDefaultRenderer(dtcr);
			((DefaultTableModel) myTable.getModel()).addColumn("The snoop operation is not available for this durable type");
			myTable.setEnabled(false);
			jfrom.setEnabled(false);
			jto.setEnabled(false);
			jfilter.setEnabled(false);
		}
		ImageIcon startIcon = fIconLoader.loadSmallImageIcon("control_play_blue.png");
		ImageIcon stopIcon = fIconLoader.loadSmallImageIcon("control_stop_blue.png");
		ImageIcon pauseIcon = fIconLoader.loadSmallImageIcon("control_pause_blue.png");

		startBtn = new JButton("Start", startIcon);
		stopBtn = new JButton("Stop", stopIcon);
		pauseBtn = new JButton("Pause", pauseIcon);

		startBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				startBtn_actionPerformed();
			}
		});
		startBtn.setEnabled(snoopEnabled);

		stopBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopBtn_actionPerformed();
			}
		});
		pauseBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pauseBtn_actionPerformed();
			}
		});

		// Stop and Pause become usable only once a viewer has started.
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
		myTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(myTable);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, dataview); 
		scrollPane.setMinimumSize(new Dimension(400, 120));

		this.add(config, BorderLayout.NORTH);
		this.add(splitPane, BorderLayout.CENTER);
		this.add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Asks for confirmation, then removes the selected event from the durable itself and
	 * afterwards from the table. Any exception from the cast, the lookup or the remove is shown in
	 * a dialog and logged.
	 */
	private void jMenuPurge_actionPerformed()
	{
		nDataContainer edt = null;
		int row = -1;
		try
		{
			nDurableNode myNode = (nDurableNode) this.myNode;
			row = myTable.getSelectedRow();
			if (!myNode.isShared() && !myNode.isSerial())
			{
				return;
			}
			edt = (nDataContainer) myTableModel.elementAt(myTableModel.getTable()
					.convertRowIndexToModel(row));
			int retvalue = JOptionPane.showConfirmDialog(this,
					"Are you sure you want to purge Event id " + edt.eventId, "Confirm Purge",
					JOptionPane.YES_NO_OPTION);
			if (retvalue == JOptionPane.YES_OPTION)
			{
				// The durable is changed first, so if that call throws, the row stays in the
				// table.
				myNode.getDurable().remove(edt.eventId.longValue());
				myTableModel.remove(edt);
				myTableModel.fireTableDataChanged();
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Purge caused an error "
					+ ex.getMessage(), "Durable Event Purge Error",
					JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(ex);
		}
	}

	/**
	 * Read-only columns taken from nDataContainer fields, with tooltips in the same order as the
	 * headers.
	 */
	static class nDurableTableModel extends fSortableTableModel
	{

		private final String[] myHeaders = { "Event Id", "Tag", "TTL",
				"Persistent" };
		private final String[] myToolTips = { "Event id of the event",
				"The tag given to the event", "The Time to live for the event",
				"If the event is persistent" };

		public String getToolTip(int column)
		{
			return myToolTips[column];
		}

		@Override
		public int getRowCount()
		{
			return (size());
		}

		@Override
		public int getColumnCount()
		{
			return (myHeaders.length);
		}

		@Override
		public String getColumnName(int column)
		{
			return (myHeaders[column]);
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		@Override
		public Class getColumnClass(int column)
		{
			// The column class comes from the first row, so sorting compares the Long and Boolean
			// values by their type; an empty table reports String.
			if (getValueAt(0, column) != null)
			{
				return getValueAt(0, column).getClass();
			}
			return String.class;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// Out-of-range rows and unknown columns yield null instead of throwing.
			if (row < size() && row > -1)
			{
				nDataContainer edt = (nDataContainer) elementAt(row);
				switch (column)
				{
				case 0:
					return edt.eventId;
				case 1:
					return edt.tag;
				case 2:
					return edt.ttl;
				case 3:
					return edt.persistent;
				}
			}
			return null;
		}
	}

	/**
	 * Removes entries from the end of the model until half remain, rounding down, so with 7 rows 3
	 * are kept. It always reports zero.
	 */
	public int releaseMemory(boolean forced)
	{
		if (myTableModel == null)
			return 0;
		int numberToKeep = ((myTableModel.size() / 2));
		synchronized (myTableModel)
		{
			while (myTableModel.size() > numberToKeep)
			{
				myTableModel
						.remove(myTableModel.elementAt(myTableModel.size() - 1));
			}
		}
		myTableModel.fireTableDataChanged();
		return 0;
	}

	public long getUsage()
	{
		return 0;
	}

	/**
	 * Adds the given event to the table, keeping it below 500 rows
	 */
	void update(nConsumeEvent ce)
	{
		try
		{
			final nDataContainer val = new nDataContainer();
			// Protobuf events get properties decoded against the parent leaf node's attributes; if
			// that fails for any reason, including a parent that is not a leaf node, the event's
			// own properties are used.
			if ((Object) ce instanceof nProtobufEvent)
			{
				try
				{
					nLeafNode ln = (nLeafNode) myNode.getParent();
					val.props = new nProtobufEventProperties((nProtobufEvent) (Object) ce, ln.getAttributes());
				}
				catch (Throwable t)
				{
					val.props = ce.getProperties();
				}
			}
			else
			{
				val.props = ce.getProperties();
			}
			val.eventId = ce.getEventID();
			val.tag = ce.getEventTag();
			val.ttl = ce.getTTL();
			val.persistent = ce.isPersistant();
			val.attrs = ce.getAttributes();
			// Raw bytes take precedence over an XML document. The document is encoded by one
			// xmlHelper that is created on first use and reused for later events. With neither,
			// data stays null.
			if (ce.getEventData() != null)
			{
				val.data = ce.getEventData();
			}
			else if (ce.getDocument() != null)
			{
				if (helper != null)
					helper.setDoc(ce.getDocument());
				else
				{
					helper = new xmlHelper(ce.getDocument());
				}
				val.data = helper.encode();
			}
			// Only the model change is posted to the Swing thread; the container is built on the
			// calling viewer thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					synchronized (myTableModel)
					{
						myTableModel.add(val);
						// Removes the last element while 500 or more remain, so the table peaks at
						// 499 rows.
						while (myTableModel.size() >= 500)
						{
							nDataContainer edt = (nDataContainer) myTableModel
									.elementAt(myTableModel.size() - 1);
							myTableModel.remove(edt);
						}
						myTableModel.fireTableDataChanged();
					}
				}
			});
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Posted to the Swing thread because it is also called from the viewer thread; it clears the
	 * rows and the detail view and returns the controls to the idle state.
	 */
	private void onDurableViewerStopped()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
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
		});
	}

	/**
	 * Called for each event read by the viewer thread. With To set to 10, ids below 10 are shown,
	 * id 10 stops the viewer without being shown, and higher ids are ignored here.
	 */
	public void go(nConsumeEvent ce)
	{
		long last_eventid = -1;
		long eventId = ce.getEventID();
		if (endeid < 0 || eventId < endeid)
			update(ce);
		else if (eventId == endeid)
			myViewer.stop();
	}

	/**
	 * Handles the press event of the button "Start"
	 */
	private void startBtn_actionPerformed()
	{
		try
		{
			String from = jfrom.getText();
			String to = jto.getText();
			String filter = jfilter.getText();
			// An empty or unparsable From starts at id 0, and an empty or unparsable To leaves the
			// upper bound at Long.MAX_VALUE.
			long sfrom = 0;
			if (from != null && from.length() > 0)
			{
				try
				{
					sfrom = Long.parseLong(from);
				}
				catch (Exception e)
				{
				}
			}
			endeid = Long.MAX_VALUE;
			if (to != null && to.length() > 0)
			{
				try
				{
					endeid = Long.parseLong(to);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				if (myNode instanceof nDurableNode)
				{
					nDurableNode ln = (nDurableNode) myNode;
					myViewer = new DurableViewer(ln, sfrom, endeid);
					myViewer.start();
				}
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, ex.getMessage(),
						"Error during subscribe", JOptionPane.ERROR_MESSAGE);
			}
			// The controls switch to the running state only if the viewer was created; when
			// createViewer failed, keepRunning stayed false and the constructor already queued the
			// reset to idle.
			if (!(myNode instanceof nDurableNode) || myViewer.keepRunning)
			{
				startBtn.setEnabled(false);
				stopBtn.setEnabled(true);
				pauseBtn.setEnabled(true);

				jfrom.setEnabled(false);
				jto.setEnabled(false);
				jfilter.setEnabled(false);
			}
		}
		catch (Exception ex)
		{
			handleException(ex);
		}
	}

	/**
	 * Handles the press event of the button "Stop"
	 */
	private void stopBtn_actionPerformed()
	{
		try
		{
			// Clears the loop flag, then waits up to ten seconds for the thread to end before the
			// table is cleared.
			if (myNode instanceof nDurableNode)
			{
				myViewer.stop();
				myViewer.waitUntilStopped();
			}
			onDurableViewerStopped();
		}
		catch (Exception ex)
		{
			handleException(ex);
		}
	}

	/**
	 * Handles the press event of the button "Pause"
	 */
	private void pauseBtn_actionPerformed()
	{
		// While paused, Stop and Start are both disabled, so Continue is the only way to resume
		// reading.
		if (paused == true)
		{
			pauseBtn.setText("Pause");
			stopBtn.setEnabled(true);
			startBtn.setEnabled(false);
			paused = false;
		}
		else
		{
			pauseBtn.setText("Continue");
			stopBtn.setEnabled(false);
			startBtn.setEnabled(false);
			paused = true;
		}
		jfrom.setEnabled(true);
		jto.setEnabled(true);
		jfilter.setEnabled(true);
	}

	/*
	 * The data container for the table
	 */
	private static class nDataContainer
	{
		Long eventId;
		String tag;
		Long ttl;
		Boolean persistent;
		byte[] data;
		nEventProperties props = null;
		nEventAttributes attrs = null;
	}

	/**
	 * Owns a viewer on the durable and a thread that reads from it; keepRunning is the stop
	 * signal, and it starts true only if createViewer succeeded.
	 */
	private class DurableViewer implements Runnable
	{
		private Thread viewerThread;
		volatile boolean keepRunning;
		nDurableViewer myViewer;
		final long myStartEID;
		final long myEndEID;

		/**
		 * Runs on the Swing thread and puts the controls in the running state with Pause disabled;
		 * Start's handler enables Pause afterwards if keepRunning is set.
		 */
		DurableViewer(nDurableNode node, long myStartEID, long myEndEID)
		{
			startBtn.setEnabled(false);
			stopBtn.setEnabled(true);
			pauseBtn.setEnabled(false);

			jfrom.setEnabled(false);
			jto.setEnabled(false);
			jfilter.setEnabled(false);
			this.myStartEID = myStartEID;
			this.myEndEID = myEndEID;
			try
			{
				myViewer = node.getDurable().createViewer();
				keepRunning = true;
			}
			catch (Exception e)
			{
				handleException(e);
				onDurableViewerStopped();
			}
		}

		public void start()
		{
			viewerThread = new Thread(this);
			viewerThread.start();
		}

		public void waitUntilStopped()
		{
			try
			{
				// Gives up after ten seconds, so the caller may continue while the thread is still
				// inside next.
				viewerThread.join(10000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		public void stop()
		{
			keepRunning = false;
		}

		@Override
		public void run()
		{
			// The loop ends when the flag is cleared, when the same id is read twice in a row, or
			// when an id falls outside the start and end range. A null from next means nothing is
			// available yet, so the thread sleeps two seconds and tries again.
			long last_eventid = -1;
			while (keepRunning)
			{
				nConsumeEvent ce;
				try
				{
					ce = myViewer.next();
					if (ce != null)
					{
						// With From 5 and To 20, an event id of 3 or 21 ends the loop at once, as
						// does reading id 7 twice in a row.
						if (ce.getEventID() == last_eventid
								|| ce.getEventID() < myStartEID
								|| ce.getEventID() > myEndEID)
						{
							return;
						}
						go(ce);
						last_eventid = ce.getEventID();
					}
					else
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (Exception e)
						{
						}
					}
				}
				catch (Exception e)
				{
					// A read failure is reported, the flag is cleared and the controls are reset;
					// the loop then exits once any pause is over.
					handleException(e);
					stop();
					onDurableViewerStopped();
				}
				// Checked after every read, so a pause takes effect before the next event is
				// fetched; it polls in one-second steps.
				while (paused == true)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception e)
					{
					}
				}
			}

		}
	}

	/**
	 * Handles any caught exception.
	 */
	void handleException(Exception ex)
	{
		// Shows the message in a dialog, then logs a fixed line followed by the exception.
		JOptionPane.showMessageDialog(this, ex.getMessage(),
				"Error during Durable Viewing", JOptionPane.ERROR_MESSAGE);
		nConstants.logger.error("Error Durable Viewing");
		nConstants.logger.error(ex);
	}
}
