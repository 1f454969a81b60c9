/*
 * Builds the monitor panel for a selected realm or container node, showing CPU, memory and GC
 * charts, a totals panel, and tables of channel and connection usage. register finds the nearest
 * enclosing realm node, attaches the charts to it, observes the node and its interface manager,
 * and then calls jbInit to lay everything out. Realm nodes get a tabbed pane holding both a
 * channel table and a connection table, and a bandwidth chart per network interface; other
 * containers get only the channel table. Bar-graph buttons open non-modal chart dialogs, which are
 * tracked in myCharts and rebuilt by tableChanged when a table's sort column changes. deregister
 * undoes this and relies on register having run first, because it uses the totals panel and leaf
 * model that jbInit creates.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.base.fBaseApplicationFrame;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.graphs.f3DPieChart;
import com.zalvavio.foundation.gui.graphs.f3DVerticalBarChart;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.gui.table.fHeaderTable;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nBandwidthUsageChart;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nContainerTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nMemoryUsageChart;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConnectionUsageTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nRealmUsageTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * This panel shows 2 tables showing the current
 * communications statistics of all the leaf and connection nodes.
 * It creates the table models and adds them to a JScrollPane.
 * It also creates the memory usage chart and adds it to a panel
 *
 */

public class nRealmUsagePanel extends nBaseAdminPanel implements TableModelListener
{
	/**
	 * The node passed to register: either a realm node or a container somewhere beneath one, cast
	 * to nContainer.
	 */
	private nContainer myNode;

	/**
	 * Tabbed pane taken from nBaseAdminPanel in jbInit; the channel, connection and bandwidth tabs
	 * are all added to it.
	 */
	private JideTabbedPane tabbedPane;

	private final JScrollPane myLeafScrollPane = new JScrollPane();
	private nRealmUsageTableModel myLeafModel;

	private final JScrollPane myConnectionScrollPane = new JScrollPane();
	private nConnectionUsageTableModel myConnectionModel;

	/**
	 * These three charts always register against the enclosing realm node, even when myNode is a
	 * container below it.
	 */
	private final nMemoryUsageChart myMemoryChartPanel = new nMemoryUsageChart();
	private final nMemoryGCUsageChart myMemoryGCChartPanel = new nMemoryGCUsageChart();
	private final nCPUUsageChart myCPUUsagePanel = new nCPUUsageChart();

	private final ImageIcon connectionPieIcon = fIconLoader.loadSmallImageIcon("chart_pie.png");
	private final ImageIcon connectionBarIcon = fIconLoader.loadSmallImageIcon("chart_bar.png");

	private final JButton connectionPieGraph = new JButton("Pie Graph", connectionPieIcon);
	private final JButton channelPieGraph = new JButton("Pie Graph", connectionPieIcon);

	private final JButton connectionBarGraph = new JButton("Bar Graph", connectionBarIcon);
	private final JButton channelBarGraph = new JButton("Bar Graph", connectionBarIcon);

	private final JPanel connectionButtons = new JPanel(new FlowLayout());
	private final JPanel channelButtons = new JPanel(new FlowLayout());

	/**
	 * One bandwidth chart per network interface, keyed by interface name. It is filled in register
	 * and then kept current by update as the interface manager reports interfaces being added or
	 * removed.
	 */
	private final Hashtable<String,nBandwidthUsageChart> myInterfaceUsageCharts = new Hashtable<String,nBandwidthUsageChart>();
	/**
	 * Created on the first call to addBandwidthChart and null until then; update checks for null
	 * before adding or removing charts.
	 */
	private GradientPanel networkUsagePanels;
	/**
	 * Lists of open chart dialogs, keyed by table model class name, so leaf and connection charts
	 * are kept in separate lists. A dialog removes itself from its list when it closes.
	 */
	private final Hashtable<String, ArrayList<nChart>> myCharts = new Hashtable<String, ArrayList<nChart>>();
	
	/**
	 * Set by jbInit to an nRealmTotalsPanel for realm nodes and to an nContainerTotalsPanel for
	 * all other nodes.
	 */
	private nTotalsPanel myTotals;
	
	/**
	 * The listeners are held in fields so that deregister can remove the same instances that
	 * jbInit added.
	 */
	private final ConnectionActionListener connectionAction = new ConnectionActionListener();
	private final ChannelActionListener channelAction = new ChannelActionListener();
	private final ConnectionBarActionListener connectionBarAction = new ConnectionBarActionListener();
	private final ChannelBarActionListener channelBarAction = new ChannelBarActionListener();
	
	
	/**
	 * Order matters: the charts are registered and the interface charts are built before jbInit
	 * runs, so the layout adds chart panels that already have a node. A node that is not an
	 * nContainer fails the cast.
	 */
	public void register(nNode node)
	{
		myNode = (nContainer)node;
		myMemoryChartPanel.register(getRealmNode(node));
		myMemoryGCChartPanel.register(getRealmNode(node));
		myCPUUsagePanel.register(getRealmNode(node));
		// Only realm nodes track interfaces. The charts built here are not placed in the panel
		// yet; addBandwidthChart does that, and each chart is given this panel so that it can call
		// back.
		if(myNode instanceof nRealmNode == true){
			
			Vector<nInterfaceStatus> interfaces = getRealmNode(myNode).getInterfaceManager().getInterfaces();
			Iterator<nInterfaceStatus> interator = interfaces.iterator();
			nInterfaceStatus status;
			while (interator.hasNext()) {
				status = interator.next();
				nBandwidthUsageChart chart = new nBandwidthUsageChart(this,status);
				chart.register(getRealmNode(node));
				myInterfaceUsageCharts.put(status.getInterface().getName(),chart);
			}
			// Observing the interface manager lets update add and remove bandwidth charts as
			// interfaces appear and disappear.
			getRealmNode(myNode).getInterfaceManager().addObserver(this);	
		}
		
		// update acts only on notifications from the interface manager, so notifications from the
		// node itself are ignored there.
		node.addObserver(this);
		jbInit();
	}
	
	/**
	 * Reverses register and jbInit: it detaches the charts, the totals panel, the table listener,
	 * the observers and the button listeners. Calling it before register throws, because myTotals
	 * and myLeafModel are still null.
	 */
	public void deregister()
	{
		myMemoryChartPanel.deregister();
		myMemoryGCChartPanel.deregister();
		myCPUUsagePanel.deregister();
		Enumeration enumeration = myInterfaceUsageCharts.elements();
		while(enumeration.hasMoreElements()){
			nBandwidthUsageChart chart = (nBandwidthUsageChart)enumeration.nextElement();
			chart.deregister();
		}
		
		myTotals.deregister();
		myLeafModel.removeTableModelListener(this);
		getRealmNode(myNode).deleteObserver(myLeafModel);
		myNode.deleteObserver(this);
		// A realm that no longer has an interface manager is skipped here instead of being
		// dereferenced.
		if(getRealmNode(myNode).getInterfaceManager() != null){
			getRealmNode(myNode).getInterfaceManager().deleteObserver(this);
		}
		connectionPieGraph.removeActionListener(connectionAction);
		channelPieGraph.removeActionListener(channelAction);
		connectionBarGraph.removeActionListener(connectionBarAction);
		channelBarGraph.removeActionListener(channelBarAction);

	}
	
	/**
	 * Walks up the parent chain recursively until it reaches a realm node. For example, a
	 * container two levels below a realm takes two recursive calls before the cast succeeds.
	 */
	private nRealmNode getRealmNode(nNode node){
		if(node instanceof nRealmNode == true){

			return (nRealmNode)node;
		}else{
			return getRealmNode(node.getParent());
		}
	}
	
	/**
	 * If the third party libraries exist then the option will exist to create graphs
	 * @return true if this is the case
	 */
	private boolean checkForThirdPartyLibs()
	{
		try
		{
			// Class.forName throws when the chart library class cannot be loaded. Catching
			// Throwable also covers linkage errors, so any failure here means no graph buttons are
			// shown.
			return (Class.forName("org.jfree.chart.ChartColor") != null);
		}catch(Throwable t)
		{
			return false;
		}
	}

	/**
	 * This method initialises most of the panel.
	 */
	void jbInit()
	{
		setLayout(new BorderLayout());

		JPanel temp = new JPanel();
		temp.setLayout(new BorderLayout());

		JPanel charts = new JPanel();
		// Zero rows with three columns gives one row of three equal cells, one each for memory, GC
		// and CPU.
		charts.setLayout(new GridLayout(0,3));
		charts.add(myMemoryChartPanel);
		charts.add(myMemoryGCChartPanel);
		charts.add(myCPUUsagePanel);
		
		temp.add(charts, BorderLayout.CENTER);
	

		if(myNode instanceof nRealmNode == true){
			myTotals = new nRealmTotalsPanel(getRealmNode(myNode));
		}else{
			myTotals = new nContainerTotalsPanel(myNode);
		}
		temp.add(myTotals,BorderLayout.EAST);
		
		// Charts and totals sit across the top of the panel, and the usage tables fill the center.
		add(temp, BorderLayout.NORTH);


		//Setup the graph creation actionlisteners
		connectionPieGraph.addActionListener(connectionAction);
		channelPieGraph.addActionListener(channelAction);

		connectionBarGraph.addActionListener(connectionBarAction);
		channelBarGraph.addActionListener(channelBarAction);

		tabbedPane = nBaseAdminPanel.getTabbedPane();

		// The model receives this panel as well as the node. Listening to the model lets
		// tableChanged rebuild open charts when its sort column changes.
		myLeafModel = new nRealmUsageTableModel(myNode,this);
		myLeafModel.addTableModelListener(this);
		GradientPanel leafPanel = new GradientPanel();
		leafPanel.setLayout(new BorderLayout());

		final fHeaderTable leafTable = new fHeaderTable(myLeafModel);

		myLeafScrollPane.setViewportView(leafTable);

		leafPanel.add(myLeafScrollPane, BorderLayout.CENTER);

		// Only the bar button goes on the channel button row.
		channelButtons.add(channelBarGraph);
		// The button row is added only when the chart library class loads; the table is shown
		// either way.
		if(checkForThirdPartyLibs())
			leafPanel.add(channelButtons, BorderLayout.SOUTH);
		tabbedPane.addTab("Top Channel Usage", leafPanel);
		// Realm nodes also get the connection table and place the whole tabbed pane in the center.
		// Other containers place the leaf panel in the center directly.
		if(myNode instanceof nRealmNode == true){
			
			//create the connection table model and listen for its changes
			myConnectionModel = new nConnectionUsageTableModel(myNode,this);
			myConnectionModel.addTableModelListener(this);

			GradientPanel connectionPanel = new GradientPanel();

			connectionPanel.setLayout(new BorderLayout());

			final fHeaderTable connectionTable = new fHeaderTable(myConnectionModel);

			myConnectionScrollPane.setViewportView(connectionTable);

			connectionPanel.add(myConnectionScrollPane, BorderLayout.CENTER);
			
			connectionButtons.add(connectionBarGraph);
			if(checkForThirdPartyLibs())
				connectionPanel.add(connectionButtons, BorderLayout.SOUTH);
			tabbedPane.addTab("Top Connection Usage", connectionPanel);
			add(tabbedPane, BorderLayout.CENTER);
		}else{
			add(leafPanel, BorderLayout.CENTER);
		}
	}
	
	/**
	 * The first call creates a single-column panel inside a scroll pane and adds it as the
	 * "Bandwidth Usage" tab. Each call then adds every chart held in myInterfaceUsageCharts to
	 * that panel.
	 */
	public void addBandwidthChart(nBandwidthUsageChart chart){
		if(networkUsagePanels == null){
			networkUsagePanels = new GradientPanel();
			// Zero rows with one column stacks the charts vertically, adding a row for each chart.
			GridLayout old=new GridLayout(0,1);
			networkUsagePanels.setLayout(old);
			JScrollPane temp=new JScrollPane(networkUsagePanels);
			tabbedPane.add("Bandwidth Usage", temp);
			
		}
		Enumeration enumeration = myInterfaceUsageCharts.elements();
		while(enumeration.hasMoreElements()){
			nBandwidthUsageChart tmpChart = (nBandwidthUsageChart)enumeration.nextElement();
			networkUsagePanels.add(tmpChart);
		}
	}

	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("magnifier.png");
	}

	/**
	 * Setting the tooltip here is a side effect of every call. The string returned is the tab
	 * label.
	 */
	public String getName() {
		this.setToolTipText("This panel shows the current usage levels of the selected Universal Messaging resource");
		return "Monitor";
	}
	
	

	/************** Chart Creation Code ***************/

		void connectionPieGraph_actionPerformed(ActionEvent e) {
			// With a null parent, the error dialog is not tied to any window of this panel.
			Component parentPanel=null;
			// A chart needs at least one row; an empty table shows an error dialog instead of a
			// chart.
			if(myConnectionModel.getRowCount()>0)
			{
				fBaseApplicationFrame frame = new fBaseApplicationFrame("Connection Pie Graph");
				// The model's current sort mode is used as the column index to chart, so the chart
				// shows whatever column the table is sorted by.
				nChart chart = new nChart(frame, nChart.PIE, nChart.CONNECTION, myConnectionModel, myConnectionModel.getSortMode());
				ArrayList<nChart> tempArrayList;
				// Gets or creates the list for this model class. Removing the key and putting the
				// same list back leaves the map holding that list with the new chart added. For
				// example, with two connection charts open, the list grows to three.
				if(myCharts.get(myConnectionModel.getClass().getName()) == null)
				{
					tempArrayList = new ArrayList<nChart>();
				}else
				{
					tempArrayList = myCharts.get(myConnectionModel.getClass().getName());
					myCharts.remove(myConnectionModel.getClass().getName());
				}

				tempArrayList.add(chart);
				myCharts.put(myConnectionModel.getClass().getName(), tempArrayList);
				
				// Non-modal, so the admin panel stays usable while the chart is open.
				chart.setModal(false);
				frame.validate();
				frame.pack();
				chart.setVisible(true);
				chart.requestFocus();
				
			}else
			{
				JOptionPane.showMessageDialog(parentPanel,
						"Cannot create chart with 0 rows in the selection",
						"Graph Warning",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Same flow as the pie handler above, but builds a bar chart.
		 */
		void connectionBarGraph_actionPerformed(ActionEvent e) {
			Component parentPanel=null;
			if(myConnectionModel.getRowCount()>0)
			{
				fBaseApplicationFrame frame = new fBaseApplicationFrame("Connection Bar Graph");
				nChart chart = new nChart(frame, nChart.BAR, nChart.CONNECTION, myConnectionModel, myConnectionModel.getSortMode());
				ArrayList<nChart> tempArrayList;
				if(myCharts.get(myConnectionModel.getClass().getName()) == null)
				{
					tempArrayList = new ArrayList<nChart>();
				}else
				{
					tempArrayList = myCharts.get(myConnectionModel.getClass().getName());
					myCharts.remove(myConnectionModel.getClass().getName());
				}

				tempArrayList.add(chart);
				myCharts.put(myConnectionModel.getClass().getName(), tempArrayList);
				
				chart.setModal(false);
				frame.validate();
				frame.pack();
				chart.setVisible(true);
				chart.requestFocus();
				
			}else
			{
				JOptionPane.showMessageDialog(parentPanel,
						"Cannot create chart with 0 rows in the selection",
						"Graph Warning",
						JOptionPane.ERROR_MESSAGE);
			}	
		}

		/**
		 * Same flow as the connection handlers, but charts the leaf table, with its dialogs kept
		 * under the leaf model's class name.
		 */
		void channelPieGraph_actionPerformed(ActionEvent e) {
			Component parentPanel=null;
			if(myLeafModel.getRowCount()>0)
			{
				fBaseApplicationFrame frame = new fBaseApplicationFrame("Channel Pie Graph");
				nChart chart = new nChart(frame, nChart.PIE, nChart.CHANNEL, myLeafModel, myLeafModel.getSortMode());
				ArrayList<nChart> tempArrayList;
				if(myCharts.get(myLeafModel.getClass().getName()) == null)
				{
					tempArrayList = new ArrayList<nChart>();
				}else
				{
					tempArrayList = myCharts.get(myLeafModel.getClass().getName());
					myCharts.remove(myLeafModel.getClass().getName());
				}
				tempArrayList.add(chart);
				myCharts.put(myLeafModel.getClass().getName(), tempArrayList);
				chart.setModal(false);
				frame.validate();
				frame.pack();
				chart.setVisible(true);
				chart.requestFocus();
			}else
			{
				JOptionPane.showMessageDialog(parentPanel,
						"Cannot create chart with 0 rows in the selection",
						"Graph Warning",
						JOptionPane.ERROR_MESSAGE);
			}	
		}
		/**
		 * The bar version of the channel handler; this is the one wired to the visible channel
		 * button.
		 */
		void channelBarGraph_actionPerformed(ActionEvent e) {
			Component parentPanel=null;
			if(myLeafModel.getRowCount()>0)
			{
				fBaseApplicationFrame frame = new fBaseApplicationFrame("Channel Bar Graph");
				nChart chart = new nChart(frame, nChart.BAR, nChart.CHANNEL, myLeafModel, myLeafModel.getSortMode());
				ArrayList<nChart> tempArrayList;
				if(myCharts.get(myLeafModel.getClass().getName()) == null)
				{
					tempArrayList = new ArrayList<nChart>();
				}else
				{
					tempArrayList = myCharts.get(myLeafModel.getClass().getName());
					myCharts.remove(myLeafModel.getClass().getName());
				}

				tempArrayList.add(chart);
				myCharts.put(myLeafModel.getClass().getName(), tempArrayList);
				
				chart.setModal(false);
				frame.validate();
				frame.pack();
				chart.setVisible(true);
				chart.requestFocus();
			}else
			{
				JOptionPane.showMessageDialog(parentPanel,
						"Cannot create chart with 0 rows in the selection",
						"Graph Warning",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		
		/**
		 * Dialog that draws one column of a table model as a pie or a bar chart. PIE and BAR index
		 * chartTypes, and CHANNEL and CONNECTION index objectTypes, so these constants must stay 0
		 * and 1.
		 */
		private class nChart extends JDialog
		{
			
			public static final int PIE = 0;
			public static final int BAR = 1;
			
			public static final int CHANNEL = 0;
			public static final int CONNECTION = 1;
			

			
			/**
			 * These arrays make up the title. For example, BAR with CONNECTION and a column named
			 * "Rate" gives "Connection Bar Graph Showing Rate".
			 */
			private final String[] chartTypes = {"Pie Graph","Bar Graph"};
			private final String[] objectTypes = {"Channel","Connection"};
			
			

			String myTitle = null;
			AbstractTableModel myModel = null;
			/**
			 * These defaults are always overwritten by the constructor.
			 */
			int myColIdx = 1;
			int myType = BAR;
			int myObject = CHANNEL;
			
			/**
			 * Each build sets only one of these, depending on myType.
			 */
			f3DPieChart piechart = null;
			f3DVerticalBarChart barchart = null;
			


			/**
			 * Stores the settings and then builds the content. A build failure is printed, and the
			 * dialog is kept with whatever was built.
			 */
			public nChart(JFrame parentFrame, int iType, int iObject, AbstractTableModel model, int colIdx)
			{
				super(parentFrame);
				myTitle = objectTypes[iObject] + " " + chartTypes[iType] + " Showing " + model.getColumnName(colIdx);
				myModel = model;
				myColIdx = colIdx;
				myType = iType;
				myObject = iObject;
				try
				{
					jbInit();

				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			/**
			 * Called by tableChanged to switch the chart to a new column. It rebuilds the content
			 * in place and shows the dialog again.
			 */
			public void setChart(final int iType,final int iObject,final AbstractTableModel model,final int colIdx)
			{
				myTitle = objectTypes[iObject] + " " + chartTypes[iType] + " Showing " + model.getColumnName(colIdx);
				myModel = model;
				myColIdx = colIdx;
				myType = iType;
				myObject = iObject;
				try {
					// reInit is used instead of jbInit so that a second window listener is not
					// added; the one added by jbInit stays attached.
					reInit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setVisible(true);
			}

			@SuppressWarnings("unchecked")
			void jbInit()
			{
				this.setTitle(myTitle);
				this.setSize(600, 400);
				// The dialog starts hidden; the creating handler shows it after packing the frame.
				this.setVisible(false);
				this.setResizable(true);
				getContentPane().setLayout( new BorderLayout() );

				JPanel tempPanel = new JPanel(true);
				tempPanel.setLayout(new BorderLayout());

				JScrollPane scrollPane;
				if(myType == PIE){
					piechart = new f3DPieChart(myModel,myTitle,myColIdx);
					scrollPane = new JScrollPane(piechart);
				}else{
					barchart = new f3DVerticalBarChart(myTitle,objectTypes[myObject],myModel.getColumnName(myColIdx),myModel,myColIdx);
					scrollPane = new JScrollPane(barchart);
				}
				tempPanel.add(scrollPane, BorderLayout.CENTER);
				
				JPanel buttons = new JPanel();
				// With a nonzero row count, GridLayout derives the columns from the number of
				// components: one button in one row gives one column, so Close spans the full
				// width.
				buttons.setLayout(new GridLayout(1,2));

				final JButton close = new JButton("Close");
				close.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) { close_clicked(e); }
				});
				
				// Closing the window goes through close_clicked, so a dialog closed from its title
				// bar also leaves myCharts.
				addWindowListener(new WindowListener(){

					public void windowOpened(WindowEvent arg0) {
					}
					public void windowClosing(WindowEvent arg0) {
						close_clicked(arg0);						
					}
					public void windowClosed(WindowEvent arg0) {	}
					public void windowIconified(WindowEvent arg0) {}
					public void windowDeiconified(WindowEvent arg0) {}
					public void windowActivated(WindowEvent arg0) {}
					public void windowDeactivated(WindowEvent arg0) {}
					
				});
				buttons.add(close);

				this.getContentPane().add(tempPanel,BorderLayout.CENTER);
				this.getContentPane().add(buttons, BorderLayout.SOUTH);
				this.requestFocus();

			}
			
			/**
			 * Same layout as jbInit, but it first clears the old content with removeAll and adds
			 * no window listener.
			 */
			void reInit()
			{
				this.setTitle(myTitle);
				this.setSize(600, 400);
				this.getContentPane().removeAll();
				this.setResizable(true);
				getContentPane().setLayout( new BorderLayout() );

				JPanel tempPanel = new JPanel(true);
				tempPanel.setLayout(new BorderLayout());

				JScrollPane scrollPane;
				if(myType == PIE){
					piechart = new f3DPieChart(myModel,myTitle,myColIdx);
					scrollPane = new JScrollPane(piechart);
				}else{
					barchart = new f3DVerticalBarChart(myTitle,objectTypes[myObject],myModel.getColumnName(myColIdx),myModel,myColIdx);
					scrollPane = new JScrollPane(barchart);
				}
				tempPanel.add(scrollPane, BorderLayout.CENTER);
				
				JPanel buttons = new JPanel();
				buttons.setLayout(new GridLayout(1,2));

				final JButton close = new JButton("Close");
				close.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) { close_clicked(e); }
				});
				buttons.add(close);

				this.getContentPane().add(tempPanel,BorderLayout.CENTER);
				this.getContentPane().add(buttons, BorderLayout.SOUTH);
				this.requestFocus();

			}

			/**
			 * The dialog does not record which list holds it, so both the leaf and the connection
			 * lists are searched before it is disposed.
			 */
			private void close_clicked(Object event)
			{				
				setVisible(false);
				if(myLeafModel != null)
				{
					if(myCharts.get(myLeafModel.getClass().getName()) != null)
					{
						ArrayList<nChart> tempArrayList = myCharts.get(myLeafModel.getClass().getName());
						if(tempArrayList.contains(this))
						{
							tempArrayList.remove(this);
						}
					}
				}
				
				if(myConnectionModel != null)
				{
					if(myCharts.get(myConnectionModel.getClass().getName()) != null)
					{
						ArrayList<nChart> tempArrayList = myCharts.get(myConnectionModel.getClass().getName());
						if(tempArrayList.contains(this))
						{
							tempArrayList.remove(this);
						}
					}
				}
				dispose();
			}
		};
		
		/**
		 * Runs on every change to the leaf or connection model. It reads the new sort mode and
		 * rebuilds each open chart for that model class whose column differs. For example, a chart
		 * on column 1 becomes a chart on column 3 after the table is sorted by column 3. Any
		 * exception, such as a cast failure for another kind of source model, is printed and
		 * ignored.
		 */
		public void tableChanged(TableModelEvent e) {
			try
			{
				AbstractTableModel model = (AbstractTableModel)e.getSource();
				int newColIdx = 1;
				if(model instanceof nRealmUsageTableModel)
				{
					newColIdx = ((nRealmUsageTableModel)model).getSortMode();
				}else
				{
					newColIdx = ((nConnectionUsageTableModel)model).getSortMode();
				}
				ArrayList<nChart> tempArrayList;
				if(myCharts.get(model.getClass().getName()) != null)
				{
					tempArrayList = myCharts.get(model.getClass().getName());
					for(nChart chart:tempArrayList)
					{
						// Charts already on the sort column are left alone, which avoids
						// rebuilding them on data-only changes.
						if(chart.myColIdx != newColIdx)
						{
							chart.setChart(chart.myType, chart.myObject, model, newColIdx);
						}
					}
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Thin adapters that forward button clicks to the handler methods above.
		 */
		private class ConnectionActionListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) 
			{
				connectionPieGraph_actionPerformed(e);
			}
		}
		private class ChannelActionListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) 
			{
				channelPieGraph_actionPerformed(e);
			}
		}
		private class ConnectionBarActionListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) 
			{
				connectionBarGraph_actionPerformed(e);
			}
		}
		private class ChannelBarActionListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) 
			{
				channelBarGraph_actionPerformed(e);
			}
		}

		public void update(Observable o, final Object arg) {
			if(o instanceof nInterfaceManager){
				// Swing components are added and removed only on the event dispatch thread,
				// whatever thread sent the notification.
				SwingUtils.runOnEventDispatchThread(new Runnable()
				{
					public void run()
					{
						if(arg instanceof nInterfaceStatus){
							nInterfaceStatus status = (nInterfaceStatus)arg;
							// New interfaces are charted at once; the chart is shown now only if the bandwidth tab exists.
							nBandwidthUsageChart chart = new nBandwidthUsageChart(nRealmUsagePanel.this,status);
							chart.register(getRealmNode(myNode));
							myInterfaceUsageCharts.put(status.getInterface().getName(), chart);
							if(networkUsagePanels != null){
								networkUsagePanels.add(chart);
							}
						}else if(arg instanceof String){
							// A String argument is the name of a removed interface. Its chart is
							// deregistered and taken off the panel if present; removing an unknown
							// name from the map changes nothing.
							nBandwidthUsageChart chart = myInterfaceUsageCharts.get(arg);
							if(chart != null){
								chart.deregister();
								if(networkUsagePanels != null){
									networkUsagePanels.remove(chart);
								}
							}
							myInterfaceUsageCharts.remove(arg);
						}
					}
				});
			}
			
		}
		
		// CPU Usage
		
		public static class nCPUUsageChart extends GradientPanel implements Observer
		{
			/**
			 * Plots two series, the latest CPU reading and a running average.
			 */
			private final fDualChart myCPUChart = new fDualChart("CPU Usage","CPU","Average", 100f);
			
			private nRealmNode myNode;
			
			/**
			 * The last ten CPU readings, newest at index 0.
			 */
			private long[] cpuAve;
			private long cpuUsage;
			
			public nCPUUsageChart()
			{
				jbInit();
			}

			/**
			 * Register this chart with a node
			 * @param node the nRealmNode to register
			 */
			public void register(nRealmNode node)
			{
				myNode = node;
				cpuUsage = (long)myNode.getCPUUsage();
				// Filling every slot with the first reading makes the first average equal that
				// reading instead of pulling it toward zero.
				cpuAve = new long[10];
				
				for(int i = 0;i<cpuAve.length;i++){
					cpuAve[i] = cpuUsage;
				}
				
				myNode.addObserver(this);
				// The chart is also handed to the shared chart updater, and deregister removes it
				// from there.
				nMainFrame.getChartUpdater().addChart(myCPUChart);
			}
			
			/**
			 * Deregister this chart from its node
			 */
			public void deregister()
			{
				myCPUChart.reset();
				// The null check lets deregister run safely on a chart that was never registered.
				if(myNode != null)
					myNode.deleteObserver(this);
				nMainFrame.getChartUpdater().delChart(myCPUChart);
			}
			
			private void jbInit()
			{
				this.setLayout(new BorderLayout());
				this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),"CPU Usage"));
				this.add(myCPUChart, BorderLayout.CENTER);
			}
			
			/**
			 * Only null-argument notifications trigger a sample. The array shifts right, dropping
			 * the oldest reading, and the new reading goes in slot 0.
			 */
			public void update(Observable obs, Object obj)
			{
				if(obj == null)
				{
					cpuUsage = (long)myNode.getCPUUsage();
					System.arraycopy(cpuAve, 0, cpuAve, 1, cpuAve.length-1);
					cpuAve[0] = cpuUsage;
					long sum = 0;
					for(int i =0;i<cpuAve.length;i++){
						sum += cpuAve[i];
					}
					// Integer division truncates. For example, nine slots of 20 plus a new 30 sum
					// to 210, giving an average of 21.
					long average = sum/cpuAve.length;
					myCPUChart.addData(cpuUsage, average, System.currentTimeMillis());

				}
			}
		}
		
		// GC Usage
		
		public static class nMemoryGCUsageChart extends GradientPanel implements Observer
		{
			private final fDualChart myMemoryChart = new fDualChart("JVM GC Statistics","GC Count","Time in GC");
			
			private nRealmNode myNode;
			/**
			 * Baselines for the GC count and GC time, set in register and reset after each sample.
			 */
			private long rate;
			private long time;
			
			public nMemoryGCUsageChart()
			{
				jbInit();
			}

			/**
			 * Register this chart with a node
			 * @param node the nRealmNode to register
			 */
			public void register(nRealmNode node)
			{
				myNode = node;
				time = myNode.getTotalGCTime();
				rate = myNode.getTotalGCCount();
				
				myNode.addObserver(this);
				nMainFrame.getChartUpdater().addChart(myMemoryChart);
			}
			
			/**
			 * Deregister this chart from its node
			 */
			public void deregister()
			{
				myMemoryChart.reset();
				if(myNode != null)
					myNode.deleteObserver(this);
				nMainFrame.getChartUpdater().delChart(myMemoryChart);
			}
			
			private void jbInit()
			{
				this.setLayout(new BorderLayout());
				this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),"JVM GC Stats"));
				this.add(myMemoryChart, BorderLayout.CENTER);
			}
			
			public void update(Observable obs, Object obj)
			{
				if(obj == null)
				{
					// Plots the GC activity since the last sample, not the totals. For example, if
					// the count goes from 100 to 104, the chart gets 4. The baselines then move to
					// the current totals.
					myMemoryChart.addData(myNode.getTotalGCCount()-rate, myNode.getTotalGCTime()-time, System.currentTimeMillis());
					time = myNode.getTotalGCTime();
					rate = myNode.getTotalGCCount();
				}
			}
			
		}
}
