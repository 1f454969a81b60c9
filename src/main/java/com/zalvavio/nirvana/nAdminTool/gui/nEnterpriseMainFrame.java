/*
 * Builds the main window of a Swing administration tool: an enterprise tree of realms, clusters
 * and zones on the left and a content manager panel on the right. The constructor reads a realms
 * properties file, builds the nEnterprise root with its realm, cluster and zone containers, and
 * shows a splash screen. It then starts loaders and waits on mutex for a bounded time before
 * laying out the tree, menus and split pane. Opening a profile disconnects all realms, loads the
 * new file and rebuilds through reLoad, while Save writes the realms properties back. Realm nodes
 * observe-notify this frame so new clusters and zone updates reach the tree containers, and
 * exiting closes every realm before System.exit.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.base.fCopywrite;
import com.zalvavio.foundation.gui.base.fBaseAboutBox;
import com.zalvavio.foundation.gui.base.fBaseApplicationFrame;
import com.zalvavio.foundation.gui.base.fBaseSplashScreen;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneUpdate;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmPanel;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterCreate;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterDelete;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nMousePopup;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmConnection;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmDisconnect;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneCreate;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nZoneDelete;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;

public class nEnterpriseMainFrame extends fBaseApplicationFrame implements Observer
{

    /**
     * Filled from getContentPane in jbInit and reInit, and used as the holder of the split pane.
     */
    private JPanel contentPane;
    private final JMenuBar jMenuBar = new JMenuBar();
    private final JMenu jMenuFile = new JMenu();
    private final JMenuItem jMenuFileExit = new JMenuItem();
    private final JMenuItem jMenuFileSave = new JMenuItem();
    private final JMenuItem jMenuFileSaveAs = new JMenuItem();
    private final JMenuItem jMenuFileOpen = new JMenuItem();
    private final JMenuItem jMenuFileCloseAll = new JMenuItem();
    private final JMenuItem jMenuFileEdit = new JMenuItem();
    private final JMenu jMenuHelp = new JMenu();
    private final JMenuItem jMenuHelpAbout = new JMenuItem();
    private final JMenu jMenuCluster = new JMenu();
    private final JMenu jMenuZone = new JMenu("Zone");
    private final JMenu jMenuConnect = new JMenu();
    private final JMenuItem jMenuConnectToRealm = new JMenuItem("Connect to a Realm");
    private final JMenuItem jMenuDisconnectFromRealm = new JMenuItem("Disconnect from a Realm");    
    private final JMenuItem jMenuCreateCluster = new JMenuItem();
    private final JMenuItem jMenuDeleteCluster = new JMenuItem();
    private final JMenuItem jMenuCreateZone = new JMenuItem("Create Zone");
    private final JMenuItem jMenuDeleteZone = new JMenuItem("Delete Zone");
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * One renderer instance, installed on each tree that jbInit or reInit creates.
     */
    private final nTreeRenderer myTreeRenderer = new nTreeRenderer();

    /**
     * Root of the displayed tree; reLoad replaces it and its three containers with fresh
     * instances, so the tree and manager are rebuilt against the new root.
     */
    public com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise myEnterprise;
    public com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms realmNodes;
    public com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters clusterNodes;
    public com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones zoneNodes;
    /**
     * Realm nodes keyed by node name; a second node with the same name replaces the first. jbInit
     * and reInit copy entries missing from realmNodes into it, disconnectFromAllRealms removes
     * them, and jvmExit closes each one.
     */
    public final Hashtable<String,nRealmNode> myRealms = new Hashtable<String,nRealmNode>();

    /**
     * Initial window size in pixels, applied by both jbInit and reInit.
     */
    private static final int sWidth = 1280, sHeight=768;
    private final JSplitPane jSplitPane1 = new JSplitPane();
    private final JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Right-hand panel, created anew by each jbInit or reInit call and pointed at the enterprise
     * root.
     */
    private nDefaultManager myManager;
    private fBaseSplashScreen mySplash;
    private nTree nNameSpace;
    private nNode myPopupNode;

    /**
     * Path or file URL of the realms file that Save and Edit Details write to and that the file
     * choosers preselect; Save As and Open Profile change it.
     */
    public String configSaveFile; 
    /**
     * Location of lastopened.cfg in the user's home, which records the profile to reopen on the
     * next start.
     */
    private String configLastOpenedFile;
    public String myRname;
    /**
     * Realm entries loaded from the profile. Its size is compared with realmNodes in the startup
     * wait loop, and disconnectFromAllRealms removes entries by connection URL and then clears it.
     */
    public Properties realms;
    public JLabel jStatus;
    /**
     * Monitor that startLoad and startReLoad wait on while the realm loaders run.
     */
    public final Object mutex = new Object();


    /**
     * Opens in full administration mode rather than view-only.
     */
    public nEnterpriseMainFrame()
    {
        this(false);
    }

    /**
     * The view-only flag is stored in a static on nDefaultManager, so jbInit, reInit and the menus
     * read it from there. The realms file is read before startLoad, because its wait loop compares
     * realms.size() with the loaded realm nodes.
     */
    public nEnterpriseMainFrame(boolean viewOnly)
    {
        nDefaultManager.isViewOnly = viewOnly;
        com.zalvavio.nirvana.client.nConstants.setReconnectImmediately(true);
        // Enables window events so that processWindowEvent sees WINDOW_CLOSING and can shut the
        // process down.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        readRealmsConfigFile();
        myEnterprise = new com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise();
        realmNodes = new com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms(myEnterprise);
        clusterNodes = new com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters(myEnterprise);
        zoneNodes = new com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones(myEnterprise);
        // The root must know its three containers before the tree is built from it in jbInit.
        myEnterprise.setZones(zoneNodes);
        myEnterprise.setClusters(clusterNodes);
        myEnterprise.setRealms(realmNodes);
        mySplash = new fBaseSplashScreen();
        // Picks the splash title from the runtime feature flag and the view-only choice; only the
        // view-only enhanced case also changes the splash icon.
        if (nRuntime.sEnhancedAdminFunction) {
            if (viewOnly) {
                mySplash.setAppName("Enterprise Viewer");
                mySplash.setIconString(fCopywrite.fCorporateLogoViewier);
            }
            else {
                mySplash.setAppName("Universal MessagingEnterprise Manager");
            }
        }
        else {
            mySplash.setAppName("JMS Enterprise Manager");
        }
        mySplash.setCopyright("  Copyright (c) Example Vendor. All rights reserved");
        mySplash.setVisible(true);
        // Blocks the constructor until the realms have loaded or the wait has timed out, then
        // hides the splash.
        startLoad();
    }
    
    /**
     * Rebuilds the enterprise root and containers from scratch, then reloads realms from the
     * current realms entries. The splash is not shown again, and the menu bar built by jbInit is
     * kept.
     */
    void reLoad(){
        myEnterprise = new nEnterprise();
        realmNodes = new nRealms(myEnterprise);
        clusterNodes = new nClusters(myEnterprise);
        zoneNodes = new nZones(myEnterprise);
        myEnterprise.setZones(zoneNodes);
        myEnterprise.setClusters(clusterNodes);
        myEnterprise.setRealms(realmNodes);        
        startReLoad();
    }

    public nTree getNameSpace()
    {
        return nNameSpace;
    }

    /**
     * Starts the loaders and waits on mutex before building the window. Each pass waits up to 1000
     * ms but always adds 1000 to elapsedMs, so the loop makes at most five passes: after the
     * fifth, elapsedMs is 5000 and it breaks. An early notify shortens the real wait. With an
     * empty realms file, realmNodes stays at 0, so all five passes run.
     */
    void startLoad()
    {
        try
        {
            jStatus=new JLabel();

            final long timeoutMs = 5000;
            long elapsedMs = 0;
            final int iterMs = 1000;
            // wait() needs the monitor held; it releases mutex while waiting and reacquires it
            // before the loop condition is checked again.
            synchronized(mutex) {
                new LazyLoader(this);
                new nInitialRealmLoad(this);
                while (realms.size() != realmNodes.getSize() || realmNodes.getSize() == 0) {
                    mutex.wait(iterMs);
                    elapsedMs += iterMs;
                    if (elapsedMs >= timeoutMs) {
                        break;
                    }
                }
            }
            // Any exception here is only printed, and the splash is hidden below in every case.
            this.jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        mySplash.setVisible(false);
    }
    
    /**
     * Same bounded wait as startLoad, but without LazyLoader and without touching the splash. It
     * finishes with reInit instead of jbInit.
     */
    void startReLoad()
    {
        try
        {
            final long timeoutMs = 5000;
            long elapsedMs = 0;
            final int iterMs = 1000;
            synchronized(mutex)
            { 
                new nInitialRealmLoad(this);
                while (realms.size() != realmNodes.getSize() || realmNodes.getSize() == 0) {
                    mutex.wait(iterMs);
                    elapsedMs += iterMs;
                    if (elapsedMs >= timeoutMs) {
                        break;
                    }
                }
            }
            this.reInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates and registers a realm node. The constructor's exceptions pass to the caller, and in
     * that case nothing is added to myRealms.
     */
    nRealmNode connectToRealm(nSessionAttributes attributes,
            String realmName,
            String rname) throws Exception
            {
        nRealmNode node = new nRealmNode(attributes,realmName,rname);
        myRealms.put(node.getName(),node);
        node.addObserver(this);
        return node;
            }

    /**
     * Registers an already built node, so that update receives its cluster and zone notifications.
     */
    void connectToRealm(nRealmNode node)
    {
        myRealms.put(node.getName(), node);
        node.addObserver(this);
    }
    
    /**
     * Tears down every realm in realmNodes and empties realms. Failures while reading connection
     * details, clusters or zones are swallowed for that realm, so it is still removed and closed.
     * An error outside those inner blocks stops the loop and is shown in a dialog and logged.
     */
    void disconnectFromAllRealms()
    {
        try
        {
            Enumeration e = realmNodes.getRealms();
            while(e.hasMoreElements())
            {
                nRealmNode n = (nRealmNode)e.nextElement();
                String url = "";
                try {
                	// The first connection detail is the key used in realms. One trailing '/' is
                	// cut below, so "x/" becomes "x" before removal.
                	url = n.getSession().getAttributes().getConnectionDetail(0);
                }catch (Exception ex) {
                	//do nothing
                }
              
                if (url.endsWith("/"))
                {
              	  url = url.substring(0, url.length()-1);
                }
                
                    if(n != null)
                    {
                        if(n.getCluster() != null)
                        {
                            try
                            {
                                // Runs when this realm has a cluster and removes and closes every
                                // cluster of the enterprise, not only this realm's.
                                Enumeration clusters = myEnterprise.getClusters();
                                while(clusters.hasMoreElements())
                                {
                                    nClusterNode clusNode = (nClusterNode)clusters.nextElement();
                                    myEnterprise.delCluster(clusNode);
                                    clusNode.close();
                                }
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                        if(n.getZoneManager() != null)
                        {
                            try
                            {
                                // Runs when this realm has a zone manager and removes every zone
                                // of the enterprise from the tree.
                                Enumeration zones = myEnterprise.getZones();
                                while(zones.hasMoreElements())
                                {
                                    nZoneNode zoneNode = (nZoneNode)zones.nextElement();
                                    myEnterprise.delZone(zoneNode);
                                }
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                        realms.remove(url);
                        myRealms.remove(n.getName());
                        realmNodes.delChild(n.getName());
                        n.close();
                    }
            }
            // Clears any realms entries whose keys did not match a connection URL above.
            realms.clear();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(),"Realm Disconnect Error",JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(e);
        }
    }

    /**
     * Rebuilds the tree and the right panel after reLoad without creating menus again. Adding to
     * the split pane with LEFT or RIGHT replaces the component previously on that side.
     */
    private void reInit()
    {
        contentPane = (javax.swing.JPanel) this.getContentPane();


        // Realms registered in myRealms but not yet present in the fresh realmNodes are added so
        // that they appear in the new tree.
        Enumeration<nRealmNode> e = myRealms.elements();
        while (e.hasMoreElements())
        {
            nRealmNode realm = e.nextElement();
            if (!realmNodes.containsRealm(realm))
            {
                realmNodes.addChild(realm);
            }
        }
        nNameSpace = new nTree(myEnterprise);
        // Row 0 is the enterprise root, which the manager also starts on.
        nNameSpace.setSelectionRow(0);

        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(sWidth, sHeight));
        jScrollPane1.setPreferredSize(new Dimension(120, 330));
        try
        {
            if (nRuntime.sEnhancedAdminFunction) {
                if (nDefaultManager.isViewOnly) {
                    setTitle("Universal Messaging Enterprise Viewer");
                }
                else {
                    if (!"10.7.0.3.140269".equals("BuildIdentifier")) {
                        // convertToVersion keeps the first two dot-separated fields, so the title
                        // ends in "10.7".
                        setTitle("Universal Messaging Enterprise Manager "+ convertToVersion("10.7.0.3.140269"));
                    }
                    else
                        setTitle("Universal Messaging Enterprise Manager");
                }
            }
            else {
                setTitle("Universal Messaging JMS Enterprise Manager");
            }
        }
        catch (Exception e1)
        {
            setTitle("Universal Messaging Enterprise Manager - Access Denied");
        }
        nNameSpace.setRowHeight(22);
        // Here key presses trigger checkForChange, whereas jbInit uses key releases.
        nNameSpace.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                checkForChange();
            }
        });
        nNameSpace.addMouseListener(new nMousePopup(this));
        nNameSpace.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                nNameSpace_keyTyped(e);
            }
        });
        nNameSpace.setCellRenderer(myTreeRenderer);
        ToolTipManager.sharedInstance().registerComponent(nNameSpace);
        // A new manager replaces the previous one; the split pane's RIGHT add below swaps it in.
        myManager = new nDefaultManager(this);
        myManager.setCurrentNode(myEnterprise);
        jSplitPane1.add(jScrollPane1, JSplitPane.LEFT);
        jSplitPane1.add(myManager, JSplitPane.RIGHT);
        jScrollPane1.getViewport().add(nNameSpace, null);
        jScrollPane1.setMinimumSize(new Dimension(150, 200));
        jSplitPane1.setResizeWeight(0.4);
        contentPane.add(jSplitPane1, BorderLayout.CENTER);

        mySplash.setCopyright("Complete");
        
    }

    /**
     * First-time layout, called once from startLoad after the wait. The tree must exist before the
     * listeners, renderer and scroll pane are attached to it, and the menu bar is built only here.
     */
    private void jbInit()
    {
        mySplash.setCopyright("Loading images");

        contentPane = (javax.swing.JPanel) this.getContentPane();

        mySplash.setCopyright("Creating name space");
        // Adds realms registered through connectToRealm during loading that realmNodes does not
        // already hold.
        Enumeration<nRealmNode> e = myRealms.elements();
        while (e.hasMoreElements())
        {
            nRealmNode realm = e.nextElement();
            if (!realmNodes.containsRealm(realm))
            {
                realmNodes.addChild(realm);
            }
        }
        nNameSpace = new nTree(myEnterprise);
        nNameSpace.setSelectionRow(0);

        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(sWidth, sHeight));
        jScrollPane1.setPreferredSize(new Dimension(120, 330));
        try
        {
            if (nRuntime.sEnhancedAdminFunction) {
                if (nDefaultManager.isViewOnly) {
                    setTitle("Universal Messaging Enterprise Viewer");
                }
                else {
                    if (!"10.7.0.3.140269".equals("BuildIdentifier")) {
                    	setTitle("Universal Messaging Enterprise Manager "+ convertToVersion("10.7.0.3.140269"));
                    }
                    else
                        setTitle("Universal Messaging Enterprise Manager");
                }
            }
            else {
                setTitle("Universal Messaging JMS Enterprise Manager");
            }
        }
        catch (Exception e1)
        {
            setTitle("Universal Messaging Enterprise Manager - Access Denied");
        }
        jMenuFile.setText("File");


        jMenuFileSave.setText("Save");
        jMenuFileSave.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileSave_actionPerformed(e);
            }
        });

        jMenuFileSaveAs.setText("Save As...");
        jMenuFileSaveAs.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileSaveAs_actionPerformed(e);
            }
        });

        jMenuFileEdit.setText("Edit Details");
        jMenuFileEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileEdit_actionPerformed(e);
            }
        });

        jMenuFileCloseAll.setText("Close All");
        jMenuFileCloseAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileCloseAll_actionPerformed(e);
            }
        });

        jMenuFileOpen.setText("Open Profile");
        jMenuFileOpen.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileOpen_actionPerformed(e);
            }
        });

        jMenuFileExit.setText("Exit");
        jMenuFileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jvmExit();
            }
        });

        jMenuConnect.setText("Connections");

        jMenuConnectToRealm.setText("Connect To Realm");
        jMenuConnectToRealm.addActionListener(new nRealmConnection(this));
      
        jMenuDisconnectFromRealm.setText("Disconnect From Realm");
        jMenuDisconnectFromRealm.addActionListener(new nRealmDisconnect(this));
        
        jMenuHelp.setText("Help");

        jMenuHelpAbout.setText("About");
        jMenuHelpAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuHelpAbout_actionPerformed(e);
            }
        });
        // In view-only mode the Cluster menu keeps an empty title and items without text or
        // listeners, but it is still added to the bar below.
        if (!nDefaultManager.isViewOnly) {

            jMenuCluster.setText("Cluster");

            jMenuCreateCluster.setText("Create New Cluster");
            jMenuCreateCluster.addActionListener(new nClusterCreate(this));
            // Cluster items are enabled only when nRuntime.sEnableClustering is set.
            jMenuCreateCluster.setEnabled(nRuntime.sEnableClustering);

            jMenuDeleteCluster.setText("Delete a Cluster");
            jMenuDeleteCluster.addActionListener(new nClusterDelete(this));
            jMenuDeleteCluster.setEnabled(nRuntime.sEnableClustering);
        }
        // The Zone items always have their labels, but they get listeners only outside view-only
        // mode.
        if (!nDefaultManager.isViewOnly) {
            jMenuCreateZone.addActionListener(new nZoneCreate(this));
            jMenuDeleteZone.addActionListener(new nZoneDelete(this));
        }
        nNameSpace.setRowHeight(22);
        // Keyboard navigation updates the right panel once the key is released, after the tree
        // selection has moved.
        nNameSpace.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                checkForChange();
            }

        });
        nNameSpace.addMouseListener(new nMousePopup(this));
        // Typed keys are forwarded to the tree's own keyPressed handler.
        nNameSpace.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                nNameSpace_keyTyped(e);
            }
        });
        nNameSpace.setCellRenderer(myTreeRenderer);
        ToolTipManager.sharedInstance().registerComponent(nNameSpace);
        
        // Menu order: Open, Edit, Save, Save As, then Close All and Exit after separators.
        jMenuFile.add(jMenuFileOpen);
        jMenuFile.add(jMenuFileEdit);
        jMenuFile.add(jMenuFileSave);
        jMenuFile.add(jMenuFileSaveAs);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileCloseAll);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileExit);
        jMenuHelp.add(jMenuHelpAbout);
        jMenuConnect.add(jMenuConnectToRealm);
        jMenuConnect.add(jMenuDisconnectFromRealm);
        jMenuCluster.add(jMenuCreateCluster);
        jMenuCluster.add(jMenuDeleteCluster);
        jMenuZone.add(jMenuCreateZone);
        jMenuZone.add(jMenuDeleteZone);

        jMenuBar.add(jMenuFile);
        jMenuBar.add(jMenuConnect);
        jMenuBar.add(jMenuCluster);
        jMenuBar.add(jMenuZone);
        jMenuBar.add(jMenuHelp);
        this.setJMenuBar(jMenuBar);


        // Left scroll pane holding the tree, right manager panel; resize weight 0.4 gives the tree
        // 40% of any extra width.
        mySplash.setCopyright("Configuring active panels");

        myManager = new nDefaultManager(this);
        myManager.setCurrentNode(myEnterprise);
        jSplitPane1.add(jScrollPane1, JSplitPane.LEFT);
        jSplitPane1.add(myManager, JSplitPane.RIGHT);
        jScrollPane1.getViewport().add(nNameSpace, null);
        jScrollPane1.setMinimumSize(new Dimension(150, 200));
        jSplitPane1.setResizeWeight(0.4);
        contentPane.add(jSplitPane1, BorderLayout.CENTER);

        mySplash.setCopyright("Complete");

    }

    /**
     * Null for either path gives false. A single leading '/' is dropped from each, so "/a/b" and
     * "a/b" match; the first separators must sit at the same index, and all segments are
     * compared ignoring case.
     */
    public boolean sameTreeBranch(String s1, String s2)
    {
        // Example: "/A/b" against "a/B" loses its leading '/', both separators sit at index 1, and
        // "A" equals "a" ignoring case. Then "/b" against "/B" recurses to "b" against "B", which
        // is true. "a/bc" against "ab/c" fails on separator index 1 versus 2.
        if (s1 == null)
            return false;
        if (s2 == null)
            return false;
        if (s1.indexOf('/') == 0)
            s1 = s1.substring(1, s1.length());
        if (s2.indexOf('/') == 0)
            s2 = s2.substring(1, s2.length());
        int s1Sep = s1.indexOf('/');
        int s2Sep = s2.indexOf('/');
        if (s1Sep != s2Sep)
            return false;
        if (s1Sep != -1 && !s1.substring(0, s1Sep).equalsIgnoreCase(s2.substring(0, s2Sep)))
            return false;
        // The substring keeps the separator, which the recursive call drops as its leading '/'.
        if (s1Sep != -1)
            return sameTreeBranch(s1.substring(s1Sep), s2.substring(s2Sep));
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Joins the first two dot-separated tokens: "10.7.0.3.140269" gives "10.7". With only one
     * token, minor stays null and "10" gives "10.null".
     */
    private static String convertToVersion(String getBuildIdentifier) {
    	String major = null;
		String minor = null;
		
		StringTokenizer strTok = new StringTokenizer(getBuildIdentifier.trim(),".");
		if (strTok.hasMoreElements()) {
			major = strTok.nextElement().toString();
			if (strTok.hasMoreElements()) {
				minor = strTok.nextElement().toString();
			}
		}
		return major + "." + minor;
    }
    
    public nNode getPopupNode()
    {
        return myPopupNode;
    }

    public void setPopupNode(nNode node)
    {
        myPopupNode = node;
    }

    /**
     * The superclass runs first so registered window listeners still fire; a closing window then
     * ends the whole process through jvmExit.
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);
        if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING)
            jvmExit();
    }

    /**
     * Passes typed keys on to the tree's keyPressed.
     */
    private void nNameSpace_keyTyped(KeyEvent e)
    {
        nNameSpace.keyPressed(e);
    }

    /**
     * getPathForLocation returns null when no row lies under the point; the resulting
     * NullPointerException is caught, and null is returned.
     */
    public nTreeNode getTreeNodeForLocation(int x,
            int y)
    {
        try {
            return (nTreeNode) nNameSpace.getPathForLocation(x, y).getLastPathComponent();
        } catch (NullPointerException ne) {
            //do nothing
        }
        return null;
    }

    /**
     * Shows the selected node in the right panel. A realm node is shown only once
     * isNamespaceComplete reports true, otherwise the panel keeps its current node. Every other
     * user object is cast to nNode and shown, and a failing cast is printed.
     */
    public void checkForChange()
    {
        try
        {
            DefaultMutableTreeNode n = nNameSpace.getSelectedNode();
            if (n != null)
            {
                nNode node = (nNode) n.getUserObject();
                if (node instanceof nRealmNode)
                {
                    if (((nRealmNode) node).isNamespaceComplete())
                    {
                        myManager.setCurrentNode(node);
                    }
                }
                else
                    myManager.setCurrentNode((nNode) n.getUserObject());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Called by observed realm nodes. A cluster node argument is added to the cluster container,
     * an nZoneUpdate is forwarded with its source to the zone container, and any other argument is
     * ignored.
     */
    @Override
    public void update(Observable o,
            Object arg)
            {
        if (arg instanceof nClusterNode)
        {
            nClusterNode node = (nClusterNode) arg;
            clusterNodes.addChild(node);
            return;
        }
        if (arg instanceof nZoneUpdate)
        {
            zoneNodes.update(o, arg);
        }
            }

    /**
     * Read realm configuration file. Load connections configuration from the
     * provided realm configuration file. If the file path is not valid, the
     * default realm configuration file is used instead.
     */
    private void readRealmsConfigFile() {
        // Must be set before retrieveRealmsConfigFilePath, which may read lastopened.cfg from this
        // path.
        configLastOpenedFile = fSystemConfiguration.getProperty("user.home") + File.separator + "lastopened.cfg";
        configSaveFile = retrieveRealmsConfigFilePath();
        // Starts empty, so a missing or unreadable file leaves no realms to load.
        realms = new Properties();

        try {
            File realmsConfigFile;
            try {
                realmsConfigFile = getRealmsConfigFile(configSaveFile);
            }
            catch (URISyntaxException | IllegalArgumentException e) {
                configSaveFile = getDefaultRealmsConfigFilePath();
                nConstants.logger.error("\"" + configSaveFile
                        + "\" is not a valid file URL. Enterprise Manager will try to load the realms list from the default configuration file "
                        + configSaveFile + ".");
                realmsConfigFile = getRealmsConfigFile(configSaveFile);
            }
            // A missing file is not an error; realms just stays empty.
            if (realmsConfigFile.exists()) {
                loadRealms(realmsConfigFile);
            }
        } catch (Exception e) {
            nConstants.logger.error(e);
        }
    }

    /**
     * Get the path of the realm configuration file. First try to get the realm
     * configuration file path from the property ENTMGRPROFILE. If missing,
     * try to get the last opened configuration file path.
     *
     * @return the full path of the realm configuration file to load
     */
    private String retrieveRealmsConfigFilePath() {
        final String realmConfigFilePath = fSystemConfiguration.getProperty("ENTMGRPROFILE", "");

        // An unset or empty ENTMGRPROFILE falls through to lastopened.cfg, and from there to the
        // default path.
        if (realmConfigFilePath == null || realmConfigFilePath.isEmpty()) {
            return getLastOpenedRealmsConfigFile();
        }

        return realmConfigFilePath;
    }

    /**
     * Get the file at the URL specified. First try getting the file as a URL,
     * otherwise treat the value as a plain file path.
     *
     * @param configFilePath the URL of the file being requested
     *
     * @return the file at the URL specified
     *
     * @throws URISyntaxException if the file path is malformed
     */
    private File getRealmsConfigFile(String configFilePath) throws URISyntaxException {
        // A value with a protocol, such as "file:/x/realms.cfg", is parsed as a URL and turned
        // into a File through its URI. A plain path such as "/x/realms.cfg" throws
        // MalformedURLException and is used directly. toURI can throw URISyntaxException, and new
        // File(URI) throws IllegalArgumentException for non-file URIs; readRealmsConfigFile
        // catches both.
        URL realmsFileURL;
        try {
            realmsFileURL = new URL(configFilePath);
        } catch (MalformedURLException e) {
            realmsFileURL = null;
        }
        return (realmsFileURL != null) ? new File(realmsFileURL.toURI()) : new File(configFilePath);
    }

    /**
     * Load the realm configuration which includes the list of all
     * available connections (UM server details).
     *
     * @param realmsConfigFile the realms configuration file to load
     * @throws IOException if we have file access problems
     */
    private void loadRealms(File realmsConfigFile) throws IOException {
        // Properties.load adds to the existing entries, so callers that switch profiles clear
        // realms first.
        try (FileInputStream fileInputStream = new FileInputStream(realmsConfigFile)) {
            realms.load(fileInputStream);
        }
    }

    /**
     * Get the last opened realms configuration file path from the file
     * "lastopened.cfg". If missing, provide the default file path.
     *
     * @return the file path with the list of connections used from Enterprise
     * Manager the last time it was used
     */
    private String getLastOpenedRealmsConfigFile() {
        final Properties lastOpenedFile = new Properties();

        try {
            File configFile = new File(configLastOpenedFile);
            if (configFile.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
                    lastOpenedFile.load(fileInputStream);
                }
            }
        } catch (Exception e) {
            nConstants.logger.error("Error opening " + configLastOpenedFile, e);
        }

        // Falls back to the default path when the file or its LastOpened key is missing.
        return lastOpenedFile.getProperty("LastOpened", getDefaultRealmsConfigFilePath());
    }

    /**
     * Save the current listed property with the name of the realms
     * configuration file currently used from Enterprise Manager. This file is
     * then used for future sessions of Enterprise Manager.
     *
     * @param realmsConfigFile the realm configuration file path
     */
    private void saveLastOpenedFile(File realmsConfigFile) {
        // Uses the same monitor as the Open and Close All handlers, which call this while already
        // holding it. A write failure only shows a dialog.
        synchronized (this) {
            Properties lastOpenedFile = new Properties();
            lastOpenedFile.setProperty("LastOpened", realmsConfigFile.getAbsolutePath());
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(configLastOpenedFile)) {
                    lastOpenedFile.store(fileOutputStream, "");
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "The last opened file could not saved.", "Save Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Get the default realm configuration file path.
     *
     * @return the default realm configuration file path
     */
    private String getDefaultRealmsConfigFilePath() {
        return fSystemConfiguration.getProperty("user.home") + File.separator + "realms.cfg";
    }

    /**
     * Save the connections configuration (list of UM server details) to the
     * provided configuration file path. If there are no connections, the file
     * is deleted.
     *
     * @param realmsConfigFile the connections configuration file to save
     * @throws IOException if we have file access problems
     */
    private void saveRealms(File realmsConfigFile) throws IOException {
        // An empty realm set deletes the file, so the next start finds no file and loads nothing.
        if (realms.size() == 0) {
            realmsConfigFile.delete();
        }
        else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(realmsConfigFile)) {
                realms.store(fileOutputStream, "Universal Messaging Enterprise Manager - Connection Configuration");
            }
        }
    }

    /**
     * Save the current connections configuration (list of UM server details)
     * to a configuration file path corresponding to the provided path.
     *
     * @param realmsConfigFilePath the path of the connections configuration file to save
     * @throws Exception if file access is done incorrectly
     */
    void saveRealms(String realmsConfigFilePath) throws Exception {
        // Accepts either a file URL or a plain path, resolved as in getRealmsConfigFile.
        saveRealms(getRealmsConfigFile(realmsConfigFilePath));
    }

    /**
     * Closes every realm in myRealms and then ends the JVM with status 0. A failing close does not
     * stop the loop: runtime exceptions are printed, and other throwables are logged with a
     * position such as "2/3". The 500 ms pause happens only when at least one realm was
     * registered.
     */
    private void jvmExit()
    {
        int count = 0;
        int numCons = myRealms.size();
        // Close every realm connection before exiting
        for (nRealmNode myRealmNode : myRealms.values()) {
            count++;
            try{
                myRealmNode.close();
            }catch(Throwable th){
                if (th instanceof RuntimeException)
                    th.printStackTrace();
                else 
                    nConstants.logger.info("Disconnect failed on realm " + count + "/" + numCons + " on JVM shutdown - " + th);
            }
        }
        
        // Short pause after closing connections
        if (numCons != 0){
            try{
                Thread.sleep(500);
            }catch(Exception e){}
        }
        System.exit(0);
    }

    /**
     * Daemon thread that starts itself from its constructor and builds an nRealmPanel from the
     * frame's myManager as read when run executes. Being a daemon, it never keeps the JVM alive.
     */
    static private class LazyLoader extends Thread
    {
        private final nEnterpriseMainFrame mainFrame;
        
        public LazyLoader(nEnterpriseMainFrame mainFrame)
        {
            this.mainFrame = mainFrame;
            setDaemon(true);
            setName("Lazy Loader");
            start();
        }

        @Override
        public void run()
        {
            new nRealmPanel(mainFrame.myManager);
        }

    }

    /**
     * Writes the current realms to configSaveFile; errors are shown and logged.
     */
    private void jMenuFileSave_actionPerformed(ActionEvent e)
    {
        try {
            saveRealms(configSaveFile);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Connection Save Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

    /**
     * Saves before updating configSaveFile and lastopened.cfg, so a failed write jumps to the
     * catch and leaves both unchanged.
     */
    private void jMenuFileSaveAs_actionPerformed(ActionEvent e)
    {
        try {
            JFileChooser chooser = new SaveAsFileChooser();
            chooser.setSelectedFile(getRealmsConfigFile(configSaveFile));
            int result = chooser.showSaveDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                final File file = new File(chooser.getSelectedFile().getAbsolutePath());
                saveRealms(file);
                configSaveFile = file.getAbsolutePath();
                saveLastOpenedFile(file);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Connection Save Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

    /**
     * A null result from the dialog means nothing is saved; otherwise the edited realms are
     * written at once to configSaveFile.
     */
    private void jMenuFileEdit_actionPerformed(ActionEvent e)
    {
        try {
            if (nDialogHelper.getEditConnectionsDialog(myEnterprise, realms) == null) {
                return;
            }
            saveRealms(configSaveFile);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Connection Info Edit Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

    /**
     * Realms are disconnected, and realms cleared, before the new file loads, so its entries are
     * not merged with the old ones. configSaveFile is updated before reLoad, and lastopened.cfg is
     * written only after reLoad returns. Any failure inside shows the same invalid-file dialog.
     */
    private void jMenuFileOpen_actionPerformed(ActionEvent e)
    {
        try
        {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(getRealmsConfigFile(configSaveFile));
            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                synchronized (this) {
                    try {
                        disconnectFromAllRealms();
                        final File file = new File(chooser.getSelectedFile().getAbsolutePath());
                        loadRealms(file);
                        configSaveFile = file.getAbsolutePath();
                        reLoad();
                        saveLastOpenedFile(file);
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(this,
                                "This does not appear to be a valid file",
                                "Profile Open Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Connection Info Edit Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

    /**
     * Disconnects everything but keeps configSaveFile. A later Save with no realms therefore
     * deletes that file.
     */
    private void jMenuFileCloseAll_actionPerformed(ActionEvent e)
    {
        try
        {
            synchronized (this)
            {
                try
                {
                    disconnectFromAllRealms();
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(this,
                            "This does not appear to be a valid file",
                            "Profile Open Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Connection Info Edit Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(ex);
        }
    }

    private void jMenuHelpAbout_actionPerformed(ActionEvent e)
    {
        fBaseAboutBox dlg = new fBaseAboutBox(this);
        dlg.setAppName("Universal Messaging : 10.7.0.3.140269", "10.7.0.3.140269");
        dlg.setCopyright("  Copyright (c) Example Vendor. All rights reserved");
        dlg.setVisible(true);
    }

    /**
     * Exposes the current right-hand panel; reInit replaces it, so the reference is valid only
     * until the next reload.
     */
    public nContentManager getManager()
    {
        return myManager;
    }

    /**
     * Asks before overwriting an existing file. Yes approves, No or closing the prompt keeps the
     * chooser open, and Cancel dismisses the chooser as cancelled. A new file name is approved
     * without asking.
     */
    private class SaveAsFileChooser extends JFileChooser
    {
        @Override
        public void approveSelection() {
            if (getSelectedFile().exists())
            {
                int result = JOptionPane.showConfirmDialog(this,
                        "The file already exists. Do you want to overwrite it?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
                switch(result)
                {
                    case JOptionPane.YES_OPTION:
                        super.approveSelection();
                        return;
                    case JOptionPane.NO_OPTION:
                        return;
                    case JOptionPane.CLOSED_OPTION:
                        return;
                    case JOptionPane.CANCEL_OPTION:
                        cancelSelection();
                        return;
                }
            }
            super.approveSelection();
        }
    }
}
