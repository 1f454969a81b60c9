package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.gui.base.fBaseAboutBox;
import com.zalvavio.foundation.gui.base.fBaseApplicationFrame;
import com.zalvavio.foundation.gui.base.fBaseSplashScreen;
import com.zalvavio.foundation.gui.graphs.fChartUpdater;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;

/**
 * The nMainFrame - the main frame for the Nirvana Administration GUI
 * This frame is split in two : left contains the namespace tree, right contains the admin
 * panels with the properties of the attached object.
 */
public final class nMainFrame extends fBaseApplicationFrame 
{
	/* Menu */
	private final JMenuBar jMenuBar1 = new JMenuBar();
	private final JMenu jMenuFile = new JMenu();
	private final JMenuItem jMenuFileExit = new JMenuItem();
	private final JMenu jMenuHelp = new JMenu();
	private final JMenuItem jMenuHelpAbout = new JMenuItem();
	private final JMenu jMenuCreate = new JMenu();
	private final JMenuItem jMenuCreateChannel = new JMenuItem();
	private final JMenuItem jMenuCreateQueue = new JMenuItem();

	private final BorderLayout borderLayout1 = new BorderLayout();
	private final nTreeRenderer myTreeRenderer = new nTreeRenderer();
	private nRealmNode myRealm;
	private final JSplitPane jSplitPane1 = new JSplitPane();
	private final JScrollPane jScrollPane1 = new JScrollPane();
	private fBaseSplashScreen mySplash;	
	/**
	 * Static, so a single updater is shared by every frame.
	 */
	private static final fChartUpdater myChartUpdater = new fChartUpdater(1000L);
	
	/**
	 * @return the current realm update chart thread.
	 */
	public static fChartUpdater getChartUpdater()
	{
		return myChartUpdater;
	}
		
	

	/**
	 * Create the nAdminTool frame :
	 * Create and Display the splash screen
	 */
	public nMainFrame() 
	{		
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Get the RNAME and parse
		String aRname = fSystemConfiguration.getProperty("RNAME");
		// RNAME may list several comma-separated connection details, all passed to the session
		// attributes.
		String []aParam = parseRealmProperties(aRname);

		try
		{
			// Create, set and show the splash screen
			mySplash = new fBaseSplashScreen();
			mySplash.setAppName("Realm Manager");
			mySplash.setVisible(true);
			mySplash.setCopyright("Connecting to Realm Server : "+aRname);

			// Get the session attributes and connect to the Realm
			nSessionAttributes nsa = new nSessionAttributes(aParam);
			nsa.setName("Enterprise Manager");
			// Same retry scheme as the realm loader: a prompt, then five silent retries before the
			// next prompt.
			boolean connected = false;
			int retryAttempt = 0;
			int countDown = 0;			
			while (!connected)
			{
				try
				{
					connectToRealm(nsa);
					connected = true;

				}
				catch(nBaseAdminException e)
				{
					if (countDown == 0)
					{
						// Any answer other than OK, including closing the dialog, stops retrying.
						if (JOptionPane.showConfirmDialog(this,
							"Unable to establish communications with the RealmServer : "+aRname, 
							"Retry Connection",
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						{
							break;
						}
						else
						{
							mySplash.setCopyright("Retrying to connect to Realm Server - Retry Attempt "+retryAttempt);
							retryAttempt++;
							countDown = 5;
						}
					}
					else
					{
						mySplash.setCopyright("Retrying to connect to Realm Server - Retry Attempt "+retryAttempt);
						retryAttempt++;
						countDown--;
					}
				}
			}
			// Without a connection the process exits with status 1 and the GUI is never built.
			if (!connected)
			{
				mySplash.setVisible(false);
				System.exit(1);
			}

			// Now let's instantiate the GUI
			jbInit();

			// We're done -> turn off the Splash
			mySplash.setVisible(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Connect to the Realm
	private void connectToRealm(nSessionAttributes nsa) throws Exception 
	{
		// The connection is made by the nRealmNode constructor; its admin exceptions drive the
		// retry loop.
		myRealm = new nRealmNode(nsa);
	}

	// The main "build" method
	// This method will instantiate the menu, the content-pane and layout the GUI
	private void jbInit() 
	{
		// Update the splash
		mySplash.setCopyright("Loading images");

		// Get the content pane
		JPanel thisPanel = (JPanel) this.getContentPane();

		// Update the splash
		mySplash.setCopyright("Creating name space");

		// Create the tree
		nTree thisTree = new nTree(myRealm);
		thisTree.setBackground(thisPanel.getBackground());
		// Selects the first row when the tree opens.
		thisTree.setSelectionRow(0);

		// The border layout
		thisPanel.setLayout(borderLayout1);

		// Set the default size
		this.setSize(new Dimension(800, 600));

		// Scroll pane and splitter
		jScrollPane1.setPreferredSize(new Dimension(120, 330));

		// Set the title
		try
		{
			// The title shows the first connection detail. If it cannot be read, the "Access
			// Denied" title is used.
			this.setTitle("my-channels / Nirvana Realm Manager @ "+myRealm.getSession().getAttributes().getConnectionDetail(0));
		}
		catch(Exception e)
		{
			this.setTitle("my-channels / Nirvana Realm Manager - Access Denied");
		}

		// Set up the File menu
		jMenuFile.setText("File");
		jMenuFileExit.setText("Exit");
		jMenuFileExit.addActionListener
		(
			new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					jMenuFileExit_actionPerformed(e);
				}
			}
		);

		// Set up the Help menu
		jMenuHelp.setText("Help");
		jMenuHelpAbout.setText("About");	
		jMenuHelpAbout.addActionListener
		(
			new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					jMenuHelpAbout_actionPerformed(e);
				}
			}
		);

		thisTree.setRowHeight(22);
		thisTree.setCellRenderer(myTreeRenderer);
		ToolTipManager.sharedInstance().registerComponent(thisTree);
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);		
		jMenuCreate.add(jMenuCreateChannel);
		jMenuCreate.add(jMenuCreateQueue);
		jMenuBar1.add(jMenuFile);
		jMenuBar1.add(jMenuCreate);
		jMenuBar1.add(jMenuHelp);
		setJMenuBar(jMenuBar1);


		// Let's create the other panels
		mySplash.setCopyright("Configuring active panels");
		nDefaultManager dManager = new nDefaultManager(null);
		// The right-hand panel starts on the realm node.
		dManager.setCurrentNode(myRealm);
		jSplitPane1.add(jScrollPane1, "left");
		jSplitPane1.add(dManager, "right");
		thisPanel.add(new JLabel(), BorderLayout.SOUTH);

		jScrollPane1.getViewport().add(thisTree, null);
		jScrollPane1.setMinimumSize(new Dimension(150,200));
		thisPanel.add(jSplitPane1, BorderLayout.CENTER);
		
		mySplash.setCopyright("Complete");
	}
	
	// Actual action for exiting the App
	private static void jMenuFileExit_actionPerformed(ActionEvent e) 
	{
		System.exit(0);
	}

	// Shows the About Box
	private void jMenuHelpAbout_actionPerformed(ActionEvent e) 
	{
		fBaseAboutBox about = new fBaseAboutBox(this);
		
		
		about.setAppName("Nirvana Realm Manager", "Build 140269");
		about.setVisible(true);
	}

	// Closing the Frame via the standard close button
	protected void processWindowEvent(WindowEvent e) 
	{
		// The close button ends the whole application after normal window handling.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) 
		{
			jMenuFileExit_actionPerformed(null);
		}
	}
	
	/**
	 * Parse the RNAME and return the elements
	 * @param aRname RNAME to parse
	 * @return the parsed elements
	 */
	private static String []parseRealmProperties(String aRname)
	{
		// StringTokenizer skips empty tokens, so "a,,b" yields ["a", "b"].
		StringTokenizer st = new StringTokenizer(aRname,",");
		String []aReturn = new String[st.countTokens()];
		for (int i=0;i<aReturn.length;i++)
		{
			aReturn[i] = st.nextToken();
		}		
		return aReturn;
	}
}
