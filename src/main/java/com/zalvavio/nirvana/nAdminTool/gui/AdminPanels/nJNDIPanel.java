/*
 * Shows the JNDI namespace of the registered realm node as a Swing tree and lets the user create,
 * edit and delete the connection factories, queues and topics bound in it. Bindings are grouped
 * under six static category nodes by the class name that Context.list reports for each binding.
 * register stores the node and computes the provider URL. When the panel gains an ancestor,
 * panelShown checks for the "/naming/defaultContext" channel; if it exists the tree is loaded,
 * otherwise the user is offered to create it. Each operation builds a new InitialContext into the
 * shared ictx field, acts, closes it, and then refresh re-lists one category. The inner renderer
 * owns the popup menus and the mouse listener, and it records the clicked node and selection paths
 * that the operations read.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.tree.fSortableMutableTreeNode;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nJNDIConFactory;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.Constants;
import com.zalvavio.nirvana.nJMS.DestinationImpl;
import com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.QueueImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicImpl;
import com.zalvavio.nirvana.nJMS.XAConnectionFactoryImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class nJNDIPanel extends nBaseAdminPanel implements KeyListener,AncestorListener
{
	/**
	 * Class name put under Context.INITIAL_CONTEXT_FACTORY by getInitialContext, so every context
	 * this panel opens comes from that factory.
	 */
	private static final String sNirvanaContextFactory = "com.zalvavio.nirvana.nSpace.NirvanaContextFactory";
	
	/**
	 * Value for Context.SECURITY_AUTHENTICATION; getCredentials adds it only together with a
	 * username and a password.
	 */
	private static final String sSimpleAuthenticationType = "simple";
	
	/**
	 * Class name given to the tree's root pair; the renderer matches it to show folder icons, and
	 * showMenu has no branch for it, so clicking the root opens no popup.
	 */
	private static final String sInitialContext = "javax.naming.InitialContext";
	/**
	 * Class names compared with NameClassPair.getClassName: loadChildren and refresh use them to
	 * choose a category, showMenu uses them to choose a popup or edit action, and the renderer
	 * uses them to choose icons.
	 */
	private static final String sConnectionFactory = "javax.jms.ConnectionFactory";
	private static final String sXAConnectionFactory = "javax.jms.XAConnectionFactory";
	private static final String sTopicConnectionFactory = "javax.jms.TopicConnectionFactory";
	private static final String sQueueConnectionFactory = "javax.jms.QueueConnectionFactory";
	private static final String sQueue = "javax.jms.Queue";
	private static final String sTopic = "javax.jms.Topic";
	
	/**
	 * Marker class name for the category nodes; showMenu treats any node carrying it as a category
	 * and then tells the six apart by display name.
	 */
	private static final String sContainer = "javax.naming.NamingContext";
	
	/**
	 * The names of these pairs are both the labels shown in the tree and the keys showMenu
	 * compares to pick a "New ..." popup, so renaming a label changes both.
	 */
	private static final NameClassPair connectionFactoryncp = new NameClassPair("Connection Factories",nJNDIPanel.sContainer);
	private static final NameClassPair qconnectionFactoryncp = new NameClassPair("Queue Connection Factories",nJNDIPanel.sContainer);
	private static final NameClassPair tconnectionFactoryncp = new NameClassPair("Topic Connection Factories",nJNDIPanel.sContainer);
	private static final NameClassPair xaconnectionFactoryncp = new NameClassPair("XA Connection Factories",nJNDIPanel.sContainer);
	private static final NameClassPair qncp = new NameClassPair("Queues",nJNDIPanel.sContainer);
	private static final NameClassPair tncp = new NameClassPair("Topics",nJNDIPanel.sContainer);
	/**
	 * The category nodes are static, so every panel instance shares them; loadChildren clears them
	 * and adds them to the current root, and that add detaches them from whatever tree held them
	 * before.
	 */
	private static final DefaultMutableTreeNode cfroot = new fSortableMutableTreeNode(nJNDIPanel.connectionFactoryncp);
	private static final DefaultMutableTreeNode qcfroot = new fSortableMutableTreeNode(nJNDIPanel.qconnectionFactoryncp);
	private static final DefaultMutableTreeNode tcfroot = new fSortableMutableTreeNode(nJNDIPanel.tconnectionFactoryncp);
	private static final DefaultMutableTreeNode xacfroot = new fSortableMutableTreeNode(nJNDIPanel.xaconnectionFactoryncp);
	private static final DefaultMutableTreeNode qroot = new fSortableMutableTreeNode(nJNDIPanel.qncp);
	private static final DefaultMutableTreeNode troot = new fSortableMutableTreeNode(nJNDIPanel.tncp);
	/**
	 * Static, so choosing "Do not ask again" in askToCreateDefaultContext silences the prompt for
	 * every instance of this panel; nothing in this class sets it back to true.
	 */
	private static boolean showJNDICreateDialog = true;
	private static final char dot = '.';
	private static final char slash = '/';
	/**
	 * resolveHost treats these three host values as the local machine and puts the local host name
	 * in their place.
	 */
	private static final String ALL_BIND_ADDRESS= "0.0.0.0";
	private static final String LOCAL_HOST_ADDRESS = "127.0.0.1";
	private static final String LOCAL_HOST_DOMAIN = "localhost";
	
	/**
	 * Null until createTree runs; each loadJNDITree replaces it with a new JTree.
	 */
	private JTree myTree = null;
	private final GradientPanel treePanel = new GradientPanel();
	/**
	 * Overwritten by every getInitialContext call. Each operation assigns it, uses it and closes
	 * it, so it holds only the most recently opened context.
	 */
	private Context ictx = null;
	/**
	 * Replaced in createTree; delete and edit operations read its myLastRightClickNode to build
	 * dialog titles and to find the binding to edit.
	 */
	private nJNDITreeRenderer myTreeRenderer = null;
	private final JButton btnRefresh = new JButton("Refresh",fIconLoader.loadSmallImageIcon("joins.png"));
	private final JButton btnCreateJNDIContext = new JButton("Create JNDI Context",fIconLoader.loadSmallImageIcon("add.png"));
	private nRealmNode myNode;
	private nSession mySession;
	/**
	 * Set by showMenu before any popup opens; getSelectedNodes and the delete methods read it, so
	 * those methods rely on a prior showMenu call.
	 */
	private TreePath[] mySelectionTreePaths;
	/**
	 * Either one resolved remote id, or for a cluster the resolved ids of all nodes joined by
	 * commas; used as Context.PROVIDER_URL and shown in brackets as the root label.
	 */
	private String providerURL;
	/**
	 * Once true, panelShown does nothing; the Refresh button and resetView set it back to false so
	 * the next panelShown checks and loads again.
	 */
	private boolean initialized = false;
	/**
	 * Last known clustered state of myNode; update compares against it so the view resets only
	 * when membership actually flips.
	 */
	private boolean isInCluster = false;
	private nDefaultManager defaultManager;
	/**
	 * The ancestor listener calls panelShown each time the panel is added to a shown hierarchy.
	 * Exceptions from jbInit are only printed, so construction still completes.
	 */
	public nJNDIPanel(nDefaultManager defaultManager)
	{
		this.defaultManager = defaultManager;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		addAncestorListener(this);
	}

	/**
	 * Puts the namespace panel in the centre and a two-column bar holding the create and refresh
	 * buttons at the bottom.
	 */
	void jbInit()
	{
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(1,2));
		p.add(btnCreateJNDIContext);
		btnCreateJNDIContext.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Runs after the click handler returns; the tree is loaded only if
				// createJndiContext reports success.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (createJndiContext())
							loadJNDITree();
					}
				});
				
			}
		});
		p.add(btnRefresh);
		btnRefresh.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Clearing the flag first makes panelShown check the context and rebuild the tree
				// instead of returning at once.
				initialized = false;
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						panelShown();
					}
				});
					
			}
		});
		setToolTipText("This panel shows and manages JNDI for the selected Universal Messaging Realm Server");
		treePanel.setBorder(BorderFactory.createTitledBorder("NameSpace"));
		setLayout(new BorderLayout());
		add("Center",treePanel);
		add("South",p);
		setBorder(BorderFactory.createEtchedBorder());
	}

	
	private void createTree()
	{
		// create a new tree only while a node is registered
		if (myNode == null)
			return;
		// The URL is recomputed here because cluster membership may have changed since register
		// computed it.
		updateProviderUrl();
		fSortableMutableTreeNode root = new fSortableMutableTreeNode(new NameClassPair("[" + providerURL + "]", nJNDIPanel.sInitialContext));
		myTree = new JTree(root);
		
		// The custom model filters any multi-selection down to nodes of one class name, so a
		// delete action covers only one kind of binding.
		myTree.setSelectionModel(new LeafOnlyTreeSelectionModel());
		myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

		myTree.setEditable(false);
		myTreeRenderer = new nJNDITreeRenderer();
		
		myTree.setCellRenderer(myTreeRenderer);
		// The panel's keyTyped toggles expansion of the selected path when '*' is typed.
		myTree.addKeyListener(this);
		
		// The previous tree's scroll pane is removed so that only the new tree is shown.
		treePanel.removeAll();
		treePanel.setLayout(new GridLayout(1, 1));
		JScrollPane pane = new JScrollPane(myTree);
		treePanel.add(pane);
		treePanel.repaint();
	}
	
	
	/**
	 * Standalone: the resolved remote id of the node's session. Cluster: each node's resolved id,
	 * in enumeration order, joined with commas, e.g. ids "a" and "b" give "a,b". Any exception is
	 * swallowed, which leaves providerURL at its earlier value.
	 */
	private void updateProviderUrl()
	{	
		try
		{
			if (myNode.getCluster()== null)
				providerURL = resolveHost(myNode.getSession().getRemoteId());
			else
			{
				nClusterNode cluster = myNode.getCluster();
				Enumeration<nNode> nodes = cluster.getNodes();
				String [] remoteIds = new String[cluster.getSize()];
				int i=0;
				while (nodes.hasMoreElements())
				{
					// The cast requires every cluster member to be an nRealmNode; otherwise the
					// ClassCastException is swallowed below and the URL is not updated.
					remoteIds[i] = resolveHost(((nRealmNode)nodes.nextElement()).getSession().getRemoteId());
					i++;
				}
				
				providerURL = Arrays.asList(remoteIds).stream()
										.collect(Collectors.joining(","));
			}
		}
		catch(Exception ex){}
	}
	
	
	/**
	 * Parses the address. An shm address is returned unchanged. A wildcard or loopback host is
	 * replaced by the local host name, and any other host goes through
	 * InetAddress.getByName(host).getHostName(). On any failure the error is logged at debug level
	 * and the input string is returned as given.
	 */
	private static String resolveHost(String remoteAddress)
	{
		fConnectionDetails incoming = null;
		try
		{
			incoming =  new fConnectionDetails(remoteAddress);
			int port = incoming.getPort();
			String originalHost = incoming.getHost();
			
			// Addresses of type shm skip host resolution entirely.
			if (fConnectionDetails.PROTOCOL_IDENTIFIER.shm.equals(incoming.getType()))
			{
				return remoteAddress;
			}
			
			String resolvedHost;
			if (originalHost.equals(ALL_BIND_ADDRESS) || originalHost.equals(LOCAL_HOST_ADDRESS) || originalHost
					.equalsIgnoreCase(LOCAL_HOST_DOMAIN) )
			{
				resolvedHost =  InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostName();
			}
			else
				resolvedHost = InetAddress.getByName(originalHost).getHostName();
			
			// Driver type, port and file part are kept from the parsed address, and only the host
			// changes.
			return buildUrl(incoming.getDriverType(), resolvedHost, port,incoming.getFile());
		} catch (Exception e1)
		{
			nConstants.logger.debug("Could not resolve "+ remoteAddress, e1);
		}
		
		return remoteAddress;
		
	}
	
	private static String buildUrl(fConnectionDetails.PROTOCOL_IDENTIFIER driverType,String resolvedHost, int port, String file)
	{
		return driverType+ "://" + resolvedHost + ":" + port + file;
	}

	/**
	 * Synchronized with the initialized flag, so repeated show events load the tree once. When the
	 * channel is missing the flag stays false, so every later show can prompt again unless
	 * prompting was turned off.
	 */
	private synchronized void panelShown()
	{
		if (!initialized && myNode != null)
		{
			if (checkJNDIContextExists())
			{
				btnCreateJNDIContext.setEnabled(false);
				loadJNDITree();
				initialized = true;
			}
			else
			{
				btnCreateJNDIContext.setEnabled(true);
				askToCreateDefaultContext();
			}
		}
	}

	/**
	 * True only if findChannel succeeds for "/naming/defaultContext" on the node, or on every
	 * cluster node. The first nBaseClientException, such as a channel-not-found, ends the check
	 * with false.
	 */
	private boolean checkJNDIContextExists()
	{
		boolean bRet = false;
		if (myNode != null)
		{
			if (myNode.getCluster() == null)
			{
				try
				{
					nChannelAttributes construction = new nChannelAttributes("/naming/defaultContext");
					myNode.getSession().findChannel(construction);
					bRet = true;
				}
				catch (nBaseClientException ex)
				{
				}
			}
			else
			{
				try
				{
					
					
					Enumeration<nNode> e=myNode.getCluster().getNodes();
					
					nChannelAttributes construction = new nChannelAttributes("/naming/defaultContext");
					
					while (e.hasMoreElements()) {
						nRealmNode node=(nRealmNode) e.nextElement();
						node.getSession().findChannel(construction);
					}
					
					bRet = true;
				}
				catch (nBaseClientException ex)
				{
				}

			}
		}
		return bRet;
	}
	/**
	 * Empties the namespace panel and re-enables the create button; the tree is rebuilt the next
	 * time panelShown runs.
	 */
	private void resetView(){
		initialized = false;
		btnCreateJNDIContext.setEnabled(true);
		treePanel.removeAll();
	}
	/**
	 * Order matters: createTree must set myTree before loadChildren reads its model, and the
	 * channel subscription is made once the tree is shown.
	 */
	private void loadJNDITree()
	{
		btnCreateJNDIContext.setEnabled(false);
		createTree();
		loadChildren();
		registerNamingContextChannelListener();
		
	}

	/**
	 * Runs only while mySession is null. It opens a separate admin session from the node's session
	 * attributes and subscribes to the naming channel, so changes to that channel can reset the
	 * view. On an nBaseClientException the session is closed and cleared, and a later load
	 * retries.
	 */
	private void registerNamingContextChannelListener()
	{
		if (mySession == null)
		{
			try
			{
				mySession = nAdminSessionFactory.createAdmin(myNode.getSession().getAttributes());
				mySession.init();
				nChannelAttributes construction = new nChannelAttributes("/naming/defaultContext");
				nChannel jndiChannel = mySession.findChannel(construction);
				jndiChannel.addSubscriber(new nEventListener()
				{
					public void go(nConsumeEvent event)
					{
						// Only events with id -2 reset the view; every other event is ignored.
						if (event.getEventID() == -2)
						{
							SwingUtils.runOnEventDispatchThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Runs on the event dispatch thread. Closing and clearing
									// mySession lets the next loadJNDITree subscribe again with a
									// new session.
									resetView();
									if (mySession != null)
									{
										mySession.close();
										mySession = null;
									}
								}
							});
						}

					}
				});
			}
			catch (nBaseClientException ex)
			{
				if (mySession != null)
					mySession.close();
				mySession = null;
			}
		}
	}

	/**
	 * The option array maps to return values by index: "Yes" gives 0 (YES_OPTION), "No" gives 1
	 * (NO_OPTION) and "Do not ask again" gives 2, which equals CANCEL_OPTION. Closing the dialog
	 * returns -1 and is treated like "No".
	 */
	private void askToCreateDefaultContext()
	{
		if (showJNDICreateDialog)
		{
			int iRet = JOptionPane.showOptionDialog(this, 
					"Do you want to create the JNDI Context?", 
					"Create JNDI context", 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					new Object[] { "Yes", "No", "Do not ask again"}, 
					JOptionPane.NO_OPTION);
			
			// A successful create loads the tree, which disables the button; on failure the button
			// stays enabled so the user can retry.
			if (iRet == JOptionPane.YES_OPTION)
			{
				if (createJndiContext())
				{
					loadJNDITree();
				}
				else
					btnCreateJNDIContext.setEnabled(true);
			}
			else if (iRet == JOptionPane.CANCEL_OPTION)
				showJNDICreateDialog = false;
		}
	}

	/**
	 * Standalone: success means an InitialContext could be built for providerURL. Cluster: if any
	 * node already has the naming channel, an error dialog is shown and false is returned;
	 * otherwise the context is built. Every failure path returns false.
	 */
	private boolean createJndiContext(){
		boolean bRet = false;
		if (myNode.getCluster()== null)
		{
			Context ctx =getInitialContext();
			if (ctx != null)
				bRet = true;
		}
		else
		{
			//Check if we already have a JNDI Context for this cluster;
			//If any of them have a context, ask the user to manually delete all of them first.
			try
			{
				
				Enumeration<nNode> e=myNode.getCluster().getNodes();
				
				nChannelAttributes construction = new nChannelAttributes("/naming/defaultContext");
				boolean fail=false;
				
				// The scan stops at the first node whose findChannel succeeds; a node that throws
				// is taken to have no context.
				while (e.hasMoreElements()) {
					nRealmNode node=(nRealmNode) e.nextElement();
					try{
						node.getSession().findChannel(construction);
						fail=true;
						break;
					}catch (nBaseClientException ex)
					{
					}
				}
				if (fail)
				{
					JOptionPane.showMessageDialog(this, 
							"At least one of the cluster nodes already has a JNDI context.\nManually delete the \"naming/defaultContext\" channel on all nodes and try again.", 
							"JNDI Context creation error!", 
							JOptionPane.ERROR_MESSAGE);
					return bRet;
				}
				
				if (getInitialContext() != null)
					bRet = true;
				
			}
			catch (nBaseClientException ex)
			{
			}
		}
		return bRet;
	}
	
	/**
	 * Builds the environment from the factory class, providerURL and any stored credentials, then
	 * stores the new context in ictx as well as returning it.
	 */
	private Context getInitialContext()
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		try
		{
			env.put(Context.INITIAL_CONTEXT_FACTORY, sNirvanaContextFactory);
			env.put(Context.PROVIDER_URL, providerURL);
			getCredentials(env);
			ictx = new InitialContext(env);
		}
		catch (NamingException ex)
		{
			ictx = null;
		}
		// On NamingException the error is swallowed and null is returned.
		return ictx;
	}

	/**
	 * Closes whatever context ictx currently holds; a NamingException is only printed.
	 */
	private void closeContext()
	{
		try
		{
			if (ictx != null)
				ictx.close();
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads stored credentials for myNode. If both are null and the node is clustered, it tries
	 * each cluster member that is an nContainer and stops at the first giving both. Security
	 * entries are added only when both values are non-null, e.g. a username with a null password
	 * adds none.
	 */
	private void getCredentials(Hashtable<String, String> env)
	{
		nRealms realms = defaultManager.getMainFrame().realmNodes;
		String username = realms.getUsername(myNode);
		String password = realms.getPassword(myNode);
		
		if (username== null && password == null && myNode.isClustered())
		{
			Enumeration<nNode> nodes = myNode.getCluster().getNodes();
			while (nodes.hasMoreElements())
			{
				nNode next = nodes.nextElement();
				if (next instanceof nContainer)
				{
					nContainer container = (nContainer)next;
					username = realms.getUsername(container);
					password = realms.getPassword(container);
					if(username != null && password != null){
						break;
					}
				}
			}
		}
		if(username != null && password != null){

			env.put(Context.SECURITY_AUTHENTICATION,sSimpleAuthenticationType);
			env.put(Context.SECURITY_PRINCIPAL,username);
			env.put(Context.SECURITY_CREDENTIALS,password);
		}
	}
	
	/**
	 * Returns the NameClassPair name of each selected path in selection order. These names come
	 * from Context.list("") on the root, so they are used directly as bind names.
	 */
	private String [] getSelectedNodes()
	{
		String [] selectedNodes = new String[mySelectionTreePaths.length];
		for (int i=0; i < selectedNodes.length; i++)
		{
			NameClassPair ncp = ((NameClassPair) ((DefaultMutableTreeNode)mySelectionTreePaths[i].getLastPathComponent()).getUserObject());			
			selectedNodes[i] = ncp.getName();
		}		
		return selectedNodes;
	}
	
	/**
	 * Opens a context, asks for confirmation (naming the right-clicked node for one item, or
	 * giving the count for several), then unbinds each selected name. A cancel returns from inside
	 * try, but the finally block still closes the context and refreshes the category.
	 */
	private void deleteQueueFactory()
	{

		try
		{
			ictx = getInitialContext();
			
			int length = mySelectionTreePaths.length;
			String [] selectedPaths = getSelectedNodes();
			
			if (length == 1)
			{
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete Queue Connection Factory "+((NameClassPair) 
								myTreeRenderer.myLastRightClickNode.getUserObject()).getName()+" ?") != JOptionPane.OK_OPTION)
					return;
			}
			else
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete the "+length+" selected Queue Connection Factories ?") != JOptionPane.OK_OPTION)
					return;
			
			// Stops at the first unbind that throws; names already unbound stay unbound, and the
			// error dialog names the right-clicked node.
			for (int i=0; i < selectedPaths.length; i++)
			{
				ictx.unbind(selectedPaths[i]);
			}
			
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
								ex.getMessage(), 
								"Error Deleting Queue Connection Factory "+
								((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName(), 
								JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
			}
			// Refreshes even after a cancel or an error, so the category reflects what the context
			// now holds.
			refresh(nJNDIPanel.qcfroot,nJNDIPanel.sQueueConnectionFactory);
		}	
	}
	
	/**
	 * The dialog result maps "N" to the binding name, "R" to the value wrapped in a
	 * DestinationImpl, and "SD" to the durable choice. A null "N" returns before any context is
	 * opened. rebind replaces any existing binding of the same name.
	 */
	private void createTopicFactory()
	{		
		Hashtable<String,Object> resultHash = nDialogHelper.getJNDIConnectionFactoryDialog(myNode, 
									providerURL, 
									nJNDIConFactory.DEFAULT_DURABLE_STATE);
		
		final String newBinding = (String)resultHash.get("N");
		String rnameBinding = (String)resultHash.get("R");
		nJNDIConFactory.DurableState sharedDurableState = (nJNDIConFactory.DurableState)resultHash.get("SD");
		if (newBinding == null)
			return;
				
		try
		{
			TopicConnectionFactoryImpl tcf = new TopicConnectionFactoryImpl(new DestinationImpl(rnameBinding));
			setCFDurableTypes(sharedDurableState, tcf);
			ictx = getInitialContext();
			ictx.rebind(newBinding, tcf);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Creating Topic Factory", 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
		}
	
		refresh(nJNDIPanel.tcfroot,nJNDIPanel.sTopicConnectionFactory);	
		
	}
	
	
	/**
	 * Same flow as createTopicFactory, but it binds a plain ConnectionFactoryImpl and refreshes
	 * the connection factory category.
	 */
	private void createConFactory()
	{		
		Hashtable<String,Object> resultHash = nDialogHelper.getJNDIConnectionFactoryDialog(myNode, providerURL, 
				nJNDIConFactory.DEFAULT_DURABLE_STATE);
		
		String connectName = (String)resultHash.get("N");
		String RNAME = (String)resultHash.get("R");
		nJNDIConFactory.DurableState sharedDurableState = (nJNDIConFactory.DurableState)resultHash.get("SD");
		
		if (connectName == null)
			return;
				
		try
		{
			ConnectionFactoryImpl cf = new ConnectionFactoryImpl(new DestinationImpl(RNAME));
			setCFDurableTypes(sharedDurableState, cf);
			ictx = getInitialContext();
			ictx.rebind(connectName,cf);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Creating Factory", 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
		}
	
		refresh(nJNDIPanel.cfroot,nJNDIPanel.sConnectionFactory);	
		
	}

	/**
	 * Copies the dialog's Named, Shared or Serial choice onto the factory. Any other state, such
	 * as DISABLED, leaves the factory's durable type unchanged, and a null state throws
	 * NullPointerException from the switch.
	 */
	void setCFDurableTypes(nJNDIConFactory.DurableState sharedDurableState, ConnectionFactoryImpl cf)
	{
		switch(sharedDurableState){
		case Named:
			cf.setDurableType(nDurableAttributes.nDurableType.Named);
			break;
		case Shared:
			cf.setDurableType(nDurableAttributes.nDurableType.Shared);
			break;
		case Serial:
			cf.setDurableType(nDurableAttributes.nDurableType.Serial);
			break;
		}
	}
	
	/**
	 * Reverse of setCFDurableTypes; any durable type other than Shared or Serial is reported as
	 * Named.
	 */
	private nJNDIConFactory.DurableState durableTypeToSharedState(ConnectionFactoryImpl cf)
	{
		nJNDIConFactory.DurableState durableState = nJNDIConFactory.DurableState.Named;
		//first set default value of Named
		
		if(cf.getDurableType() == nDurableAttributes.nDurableType.Shared)
		{
			durableState = nJNDIConFactory.DurableState.Shared;
		}
		else if (cf.getDurableType() == nDurableAttributes.nDurableType.Serial)
		{
			durableState = nJNDIConFactory.DurableState.Serial;
		}
		
		return durableState;
	}
	
	/**
	 * Opens the dialog with durable state DISABLED. "R" is passed as a plain string to
	 * XAConnectionFactoryImpl, not wrapped in a DestinationImpl as the other factories are.
	 */
	private void createXAConFactory()
	{			
		Hashtable<String,Object> resultHash = nDialogHelper.getJNDIConnectionFactoryDialog(myNode, 
				providerURL, 
				nJNDIConFactory.DurableState.DISABLED);
		
		String newBinding =(String)resultHash.get("N");
		String rnameBinding = (String)resultHash.get("R");
		if (newBinding == null)
			return;
		
		try
		{
			XAConnectionFactoryImpl xacf = new XAConnectionFactoryImpl(rnameBinding);
			ictx = getInitialContext();
			ictx.rebind(newBinding, xacf);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Creating Factory", 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
		}
	
		refresh(nJNDIPanel.xacfroot,nJNDIPanel.sXAConnectionFactory);	
		
	}	
	
	
	/**
	 * Same confirm, unbind and refresh flow as deleteQueueFactory, applied to the topic connection
	 * factory category.
	 */
	private void deleteTopicFactory()
	{
		try
		{
			ictx = getInitialContext();
			
			int length = mySelectionTreePaths.length;
			String [] selectedPaths = getSelectedNodes();
			
			
			
			if (length == 1)
			{
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete Topic Connection Factory "+
								((NameClassPair) myTreeRenderer.myLastRightClickNode.getUserObject()).getName()
								+" ?") != JOptionPane.OK_OPTION)
					return;
			}
			else
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete the "+length+" selected Topic Connection Factories ?") 
						!= JOptionPane.OK_OPTION)
					return;
			
			for (int i=0; i < selectedPaths.length; i++)
			{
				ictx.unbind(selectedPaths[i]);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Deleting Topic Connection Factory "+
							((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName(), 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
			refresh(nJNDIPanel.tcfroot,nJNDIPanel.sTopicConnectionFactory);
		}
	}
	
	/**
	 * Same confirm, unbind and refresh flow as deleteQueueFactory, applied to the connection
	 * factory category.
	 */
	private void deleteConFactory()
	{
		try
		{
			ictx = getInitialContext();
			int length = mySelectionTreePaths.length;
			String [] selectedPaths = getSelectedNodes();
			
			if (length == 1)
			{
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete Connection Factory "+
						((NameClassPair) myTreeRenderer.myLastRightClickNode.getUserObject()).getName()+" ?") 
						!= JOptionPane.OK_OPTION)
					return;
			}
			else
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete the "+length+" selected Connection Factories ?") !=
							JOptionPane.OK_OPTION)
					return;
			
			for (int i=0; i < selectedPaths.length; i++)
			{
				ictx.unbind(selectedPaths[i]);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Deleting Factory "+
							((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName(), 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
		refresh(nJNDIPanel.cfroot,nJNDIPanel.sConnectionFactory);
		}
	}
	
	/**
	 * Looks up the right-clicked binding and casts it to ConnectionFactoryImpl. It takes the old
	 * durable state, the properties and a copy of the dynamic properties, then shows the edit
	 * dialog with the object itself. If the dialog was not cancelled and a change is found, the
	 * old name is unbound and the object is bound under "N". The finally block always closes the
	 * context and refreshes the given category.
	 */
	private void editConFactory(DefaultMutableTreeNode parent, String classType)
	{
		try
		{
			
			ictx = getInitialContext();
			String aValue = ((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName();
			ConnectionFactoryImpl obj = (ConnectionFactoryImpl) ictx.lookup(aValue);
			
			
			// Queue and XA factories keep DISABLED, so isConnectionFactoryChanged compares the
			// dialog's state against DISABLED for them.
			nJNDIConFactory.DurableState sharedDurableState = nJNDIConFactory.DurableState.DISABLED;
			if(classType.equals(nJNDIPanel.sTopicConnectionFactory) || classType.equals(nJNDIPanel.sConnectionFactory))
			{
				sharedDurableState = durableTypeToSharedState(obj);
			}
			fEventDictionary evtDic=obj.getProperties();
			// Copied before the dialog runs, because the dialog receives obj itself; the copy is
			// what isConnectionFactoryChanged treats as the old dynamic properties.
			Hashtable<String, Object> previousEvtPrps = new Hashtable<String, Object>(obj.getDynamicProperties());
			
			Hashtable<String,Object> resultHash = nDialogHelper.getJNDIConnectionFactoryEditDialog(myNode, aValue,obj);
													
			// The result must contain DIALOG_CANCELLED; if it is missing, the unboxing throws, and
			// the error dialog is shown.
			boolean dialogCancelled = ((Boolean)resultHash.get("DIALOG_CANCELLED")).booleanValue();
			String newName = (String)resultHash.get("N");
			
			if (!dialogCancelled &&	isConnectionFactoryChanged(aValue,resultHash, sharedDurableState, obj,evtDic,previousEvtPrps))
			{
				// unbind followed by bind, rather than rebind, so that a rename removes the old
				// name; if bind then fails, the object is left unbound and the error dialog is
				// shown.
				ictx.unbind(aValue);
				ictx.bind(newName,obj);
			}
		}
		catch (Exception ex)
		{
				JOptionPane.showMessageDialog(this, 
						ex.getMessage(), 
						"Error Editing Factory "
								+((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName(), 
						JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}

			refresh(parent, classType);
		}
			
	}
	
	/**
	 * Same confirm, unbind and refresh flow as deleteQueueFactory, applied to the XA connection
	 * factory category.
	 */
	private void deleteXAConFactory()
	{
		try
		{
			ictx = getInitialContext();
			
			int length = mySelectionTreePaths.length;
			String [] selectedPaths = getSelectedNodes();
			
			if (length == 1)
			{
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete XA Connection Factory "+
								((NameClassPair) myTreeRenderer.myLastRightClickNode.getUserObject()).getName()+
								" ?") != JOptionPane.OK_OPTION)
					return;
			}
			else
				if (JOptionPane.showConfirmDialog(this, 
						"Are you sure you wish to delete the "+length+" selected XA Connection Factories ?")
						 != JOptionPane.OK_OPTION)
					return;
					
			for (int i=0; i < selectedPaths.length; i++)
			{
				ictx.unbind(selectedPaths[i]);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, 
							ex.getMessage(), 
							"Error Deleting XA Factory "+
							((NameClassPair)myTreeRenderer.myLastRightClickNode.getUserObject()).getName(), 
							JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(); 
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
		refresh(nJNDIPanel.xacfroot,nJNDIPanel.sXAConnectionFactory);
		}
	}		

	/**
	 * Prompts for a name; cancelling returns null, which ends the method. For a non-wildcard name
	 * it creates a mixed-type queue channel at the slash path, then binds a QueueImpl under the
	 * typed name. E.g. "orders.eu" creates channel "orders/eu" bound as "orders.eu", while
	 * "orders.*" is only bound.
	 */
	private void createQueue()
	{
		String connectName = JOptionPane.showInputDialog(this, "Please Enter the Queue Name: ");
		if (connectName == null)
			return;
		
		nChannelAttributes construction = new nChannelAttributes();
		boolean rebind = false;
		try
		{
			ictx = getInitialContext();
			
			if (!connectName.endsWith(nJNDIPanel.slash+"*") && !connectName.endsWith(nJNDIPanel.dot+"*"))
			{
				construction.setName(connectName.replace(nJNDIPanel.dot, nJNDIPanel.slash));
				construction.setType(nChannelAttributes.MIXED_TYPE);
				construction.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
				// A capacity of 0 or below leaves the channel's max events unset; a positive value
				// also sets honour-capacity-when-full.
				int maxEvents = Constants.getGlobalStoreCapacity();
				if (maxEvents > 0)
				{
				    construction.setMaxEvents(maxEvents);
				    construction.getProperties().setHonorCapacityWhenFull(true);
				}
				// On a cluster the channel is created cluster-wide so that every node gets it.
				if (myNode.getCluster() != null){
					construction.setClusterWide(true);
				}
				myNode.getSession().createQueue(construction);
			}
		}
		catch (nChannelAlreadyExistsException ex)
		{
			rebind = true;
		}
		catch (nSecurityException ex1)
		{
			JOptionPane.showMessageDialog(this,
						ex1.getMessage(),
						"Security Error Creating Queue",
						JOptionPane.ERROR_MESSAGE);
			closeContext();
			return;
		}
		catch (Exception ex2)
		{
			JOptionPane.showMessageDialog(this,
						ex2.getMessage(),
						"Error Creating Queue",
						JOptionPane.ERROR_MESSAGE);
			ex2.printStackTrace();
			closeContext();
			return;
		}

		try
		{
			QueueImpl obs = new QueueImpl(connectName);
			if (rebind)
				ictx.rebind(connectName,obs);
			else
				ictx.bind(connectName,obs);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, 
							e.getMessage(), 
							"Error Creating Queue", 
							JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(); 
			// This return is inside try, so the finally block still closes the context and
			// refreshes the queue category.
			return;
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
			refresh(nJNDIPanel.qroot,nJNDIPanel.sQueue);
		}
	}
	
	/**
	 * Asks for confirmation before opening a context. Then, for each selected name, it deletes the
	 * queue channel at the slash path and unbinds the name. A missing channel is ignored and the
	 * name is still unbound. A security error shows a dialog and stops the loop before that name
	 * is unbound. Other channel errors are shown, but the unbind is still attempted.
	 */
	private void deleteQueue()
	{
		int length = mySelectionTreePaths.length;
		String [] selectedPaths = getSelectedNodes();
		String namingName = "";
		
		if (length == 1)
		{
			if (JOptionPane.showConfirmDialog(this, 
					"Are you sure you wish to delete Queue "+
							((NameClassPair) myTreeRenderer.myLastRightClickNode.getUserObject()).getName()+" ?") != JOptionPane.OK_OPTION)
				return;
		}
		else
			if (JOptionPane.showConfirmDialog(this, 
					"Are you sure you wish to delete the "+length+" selected Queues ?") != JOptionPane.OK_OPTION)
				return;
		
		ictx = getInitialContext();
		for (int i=0; i < selectedPaths.length; i++)
		{
			namingName = selectedPaths[i];
			nChannelAttributes construction = new nChannelAttributes();

			try
			{
				construction.setName(namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash));
				construction.setType(nChannelAttributes.MIXED_TYPE);
				myNode.getSession().deleteQueue(construction);
			}
			catch (nChannelNotFoundException ex)
			{
                
			}
			catch (nSecurityException ex1)
			{
				JOptionPane.showMessageDialog(this,
						ex1.getMessage(),
						"Security Error Deleting Queue",
						JOptionPane.ERROR_MESSAGE);
				// Leaves the loop, so this name and all later ones keep their bindings.
				break;
			}
			catch (Exception ex2)
			{
				JOptionPane.showMessageDialog(this,
						ex2.getMessage(),
						"Error Deleting Queue",
						JOptionPane.ERROR_MESSAGE);
				ex2.printStackTrace();
			}
		
			try
			{
				ictx.unbind(namingName);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, 
								ex.getMessage(), 
								"Error Deleting Queue "+namingName, 
								JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
		
			if (!namingName.endsWith(nJNDIPanel.slash+"*"))
				namingName = namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash);
			else
				if (!namingName.endsWith(nJNDIPanel.dot+"*"))
					namingName = namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash);
		}
		
		try
		{
			ictx.close();
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}
		
		refresh(nJNDIPanel.qroot,nJNDIPanel.sQueue);
	}
	
	/**
	 * Same flow as createQueue, but it creates a topic channel with createChannel and also applies
	 * the useJMSEngine setting from Constants.
	 */
	private void createTopic()
	{
		String connectName = JOptionPane.showInputDialog(this, "Please Enter the Topic Name: ");
		if (connectName == null)
			return;
		
		boolean rebind = false;
		nChannelAttributes construction = new nChannelAttributes();
		
		try
		{
			ictx = getInitialContext();
			
			// ".*" is the same text as dot + "*", so wildcard detection matches createQueue.
			if (!connectName.endsWith(nJNDIPanel.slash+"*") && !connectName.endsWith(".*"))
			{
				construction.setName(connectName.replace(nJNDIPanel.dot, nJNDIPanel.slash));
				construction.setType(nChannelAttributes.MIXED_TYPE);
				construction.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
				construction.useJMSEngine(Constants.useJMSEngine());
				int maxEvents = Constants.getGlobalStoreCapacity();
				if (maxEvents > 0)
				{
				    construction.setMaxEvents(maxEvents);
				    construction.getProperties().setHonorCapacityWhenFull(true);
				}
				
				if (myNode.getCluster() != null){
					construction.setClusterWide(true);
				}
				myNode.getSession().createChannel(construction);
			}	
		}
		catch (nChannelAlreadyExistsException ex)
		{
			rebind = true;
		}
		catch (nSecurityException ex1)
		{
			JOptionPane.showMessageDialog(this,
						ex1.getMessage(),
						"Security Error Creating Topic",
						JOptionPane.ERROR_MESSAGE);
			closeContext();
			return;
		}
		catch (Exception ex2)
		{
			JOptionPane.showMessageDialog(this,
						ex2.getMessage(),
						"Error Creating Topic",
						JOptionPane.ERROR_MESSAGE);
			ex2.printStackTrace();
			closeContext();
			return;
		}
		
		try
		{
			TopicImpl obs = new TopicImpl(connectName);
			if (rebind)
				ictx.rebind(connectName,obs);
			else
				ictx.bind(connectName,obs);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, 
							e.getMessage(), 
							"Error Creating Topic", 
							JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(); 
			return;
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}
			refresh(nJNDIPanel.troot,nJNDIPanel.sTopic);
		}
		
	}
	
	/**
	 * Same flow as deleteQueue, but it removes channels with deleteChannel; a security error
	 * likewise stops the loop before that name is unbound.
	 */
	private void deleteTopic()
	{
		int length = mySelectionTreePaths.length;
		String [] selectedPaths = getSelectedNodes();
		String namingName = "";
		
		if (length == 1)
		{
			if (JOptionPane.showConfirmDialog(this, 
					"Are you sure you wish to delete Topic "+((NameClassPair) 
							myTreeRenderer.myLastRightClickNode.getUserObject()).getName()+" ?") != JOptionPane.OK_OPTION)
				return;
		}
		else
			if (JOptionPane.showConfirmDialog(this, 
					"Are you sure you wish to delete the "+length+" selected Topics ?") != JOptionPane.OK_OPTION)
				return;
		
		ictx = getInitialContext();
		for (int i=0; i < selectedPaths.length; i++)
		{
			namingName = selectedPaths[i];
			nChannelAttributes construction = new nChannelAttributes();
			
			try
			{
				construction.setName(namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash));
				construction.setType(nChannelAttributes.MIXED_TYPE);
				myNode.getSession().deleteChannel(construction);
			}
			catch (nChannelNotFoundException ex)
			{
			}
			catch (nSecurityException ex1)
			{
				JOptionPane.showMessageDialog(this,
						ex1.getMessage(),
						"Security Error Deleting Topic",
						JOptionPane.ERROR_MESSAGE);
				break;
			}
			catch (Exception ex2)
			{
				JOptionPane.showMessageDialog(this,
						ex2.getMessage(),
						"Error Deleting Topic",
						JOptionPane.ERROR_MESSAGE);
				ex2.printStackTrace();
			}
		
			try
			{
				ictx.unbind(namingName);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, 
								ex.getMessage(), 
								"Error Deleting Topic "+namingName, 
								JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
			
			if (!namingName.endsWith(nJNDIPanel.slash+"*"))
				namingName = namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash);
			else
				if (!namingName.endsWith(nJNDIPanel.dot+"*"))
					namingName = namingName.replace(nJNDIPanel.dot, nJNDIPanel.slash);
		}
		
		try
		{
			ictx.close();
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}
		refresh(nJNDIPanel.troot,nJNDIPanel.sTopic);
	}
	
	/**
	 * Same flow as createTopicFactory without a durable choice; errors are shown in a dialog but
	 * not printed.
	 */
	private void createQueueFactory()
	{		
		Hashtable<String,Object> resultHash = nDialogHelper.getJNDIConnectionFactoryDialog(myNode, 
									providerURL, 
									nJNDIConFactory.DurableState.DISABLED);
		
		String newBinding = (String)resultHash.get("N");
		String rnameBinding = (String)resultHash.get("R");
		if (newBinding == null)
			return;
		try
		{
			QueueConnectionFactoryImpl qcf = new QueueConnectionFactoryImpl(new DestinationImpl(rnameBinding));
			ictx = getInitialContext();
			ictx.rebind(newBinding, qcf);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error Creating Queue Factory", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				ictx.close();
			}
			catch (NamingException ex1)
			{
				ex1.printStackTrace();
			}	
		}
		refresh(nJNDIPanel.qcfroot,nJNDIPanel.sQueueConnectionFactory);
	}

	/**
	 * Opens the context on the calling thread, then on the event dispatch thread rebuilds only
	 * subroot from Context.list(""), keeping entries whose class name equals objectClassType
	 * exactly. The context is closed inside the deferred task, after the listing.
	 */
	private void refresh(
			final DefaultMutableTreeNode subroot,
			final String objectClassType
			)
	{
		final Context ctx = getInitialContext();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{

				subroot.removeAllChildren();
				try
				{
					NamingEnumeration<NameClassPair> list = ctx.list("");
					
					while (list.hasMoreElements())
					{
						NameClassPair ncp = list.nextElement();
						if (ncp.getClassName().equals(objectClassType))
							subroot.add(new fSortableMutableTreeNode(ncp));
					}
					((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(subroot);
					// Expanding the path to the first child also expands the category itself; an
					// empty category is left as it was.
					if (subroot.getChildCount() > 0)
						expandAll(new TreePath(subroot.getFirstChild()));
				}
				catch (NamingException ex)
				{
					ex.printStackTrace();
				}
				try
				{
					ctx.close();
				}
				catch (NamingException ex1)
				{
					ex1.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Clears the root and the six shared category nodes, then attaches the categories in a fixed
	 * order: connection, topic, queue and XA factories, then topics, then queues. It lists the
	 * context root once and files each pair by exact class name; other class names are not shown.
	 * It must run after createTree.
	 */
	private void loadChildren()
	{
		fSortableMutableTreeNode top =((fSortableMutableTreeNode)myTree.getModel().getRoot());
		top.removeAllChildren();
		cfroot.removeAllChildren();
		tcfroot.removeAllChildren();
		qcfroot.removeAllChildren();
		xacfroot.removeAllChildren();
		troot.removeAllChildren();
		qroot.removeAllChildren();

		top.add(nJNDIPanel.cfroot);
		top.add(nJNDIPanel.tcfroot);
		top.add(nJNDIPanel.qcfroot);
		top.add(nJNDIPanel.xacfroot);
		top.add(nJNDIPanel.troot);
		top.add(nJNDIPanel.qroot);
		
		Context ctx = getInitialContext();
		try
		{
			NamingEnumeration<NameClassPair> list = ctx.list("");
			
			while (list.hasMoreElements())
			{
				NameClassPair ncp = list.nextElement();
				
				if (ncp.getClassName().equals(nJNDIPanel.sConnectionFactory))
				{
					cfroot.add(new fSortableMutableTreeNode(ncp));
				}
				else if (ncp.getClassName().equals(nJNDIPanel.sTopicConnectionFactory))
				{
					tcfroot.add(new fSortableMutableTreeNode(ncp));
				}
				else if (ncp.getClassName().equals(nJNDIPanel.sQueueConnectionFactory))
				{
					qcfroot.add(new fSortableMutableTreeNode(ncp));
				}
				else if (ncp.getClassName().equals(nJNDIPanel.sXAConnectionFactory))
				{
					xacfroot.add(new fSortableMutableTreeNode(ncp));
				}
				else if (ncp.getClassName().equals(nJNDIPanel.sQueue))
				{
					qroot.add(new fSortableMutableTreeNode(ncp));
				}
				else if (ncp.getClassName().equals(nJNDIPanel.sTopic))
				{
					troot.add(new fSortableMutableTreeNode(ncp));
				}
			}
		}
		catch (NamingException ex)
		{
			ex.printStackTrace();
		}
		try
		{
			ctx.close();
		}
		catch (NamingException ex1)
		{
			ex1.printStackTrace();
		}
		// Expands every node from the root down, so all bindings are visible after a load.
		expandAll(new TreePath(((DefaultTreeModel)myTree.getModel()).getRoot()));
	}

	/**
	 * Depth-first: children are expanded before their parent. The cast relies on every node being
	 * an fSortableMutableTreeNode, which holds for all nodes this class creates.
	 */
	private void expandAll(TreePath parent)
	{
		fSortableMutableTreeNode node = (fSortableMutableTreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0)
		{
			for (Enumeration<TreeNode> e = node.children(); e.hasMoreElements();)
			{
				TreeNode n = e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(path);
			}
		}
		myTree.expandPath(parent);
	}

	public nNode getNode()
	{
		return myNode;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg)
	{
		if (o == null)
			return;
		if (myNode == o)
		{
			final boolean clustered = myNode.getCluster() != null;
			if(clustered != isInCluster)
			{
				isInCluster = clustered;
				SwingUtils.runOnEventDispatchThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						resetView();
					}
				});
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getName()
	 */
	public String getName()
	{
		return "JNDI";
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#deregister()
	 */
	public void deregister()
	{
		resetView();
		if (myNode != null)
		{
			myNode.deleteObserver(this);
			myNode = null;
			if (mySession != null)
			{
				try
				{
					mySession.close();
				}
				catch (Exception e)
				{
					//Eat it;
				}
				finally
				{
					mySession = null;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#register(com.zalvavio.nirvana.nAdminAPI.nNode)
	 */
	public void register(nNode node)
	{
		resetView();
		
		myNode = (nRealmNode) node;
		if (myNode != null)
		{
			myNode.addObserver(this);
			isInCluster = myNode.getCluster() != null;
			updateProviderUrl();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getTabIcon()
	 */
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("sitemap.png");
	}
	

	
	/**
	 * Selection model that keeps only the paths whose nodes share the class name of the first selected node.
	 */
	private static class LeafOnlyTreeSelectionModel extends DefaultTreeSelectionModel
	{
		/**
		 * The paths whose user object has the given class name, or, for null, the class name of
		 * the first path; none for a null array.
		 */
		private static TreePath[] sameClass(TreePath[] pPaths, String className)
		{
			ArrayList<TreePath> alst = new ArrayList<TreePath>();
			int ilen = pPaths != null ? pPaths.length : 0;
			for (int i = 0; i < ilen; i++)
			{
				NameClassPair lastPathComponent = (NameClassPair) ((DefaultMutableTreeNode) pPaths[i].getLastPathComponent()).getUserObject();
				if (className == null)
					className = lastPathComponent.getClassName();
				if (className.equals(lastPathComponent.getClassName()))
					alst.add(pPaths[i]);
			}
			return alst.toArray(new TreePath[alst.size()]);
		}

		public void setSelectionPaths(TreePath[] pPaths)
		{
			// Passing null for the class name makes the first path decide, e.g. selecting [queue
			// A, topic B] keeps only A. If nothing remains, including for null or empty input, the
			// current selection is left as it is rather than cleared.
			TreePath[] alst = sameClass(pPaths, null);
			if (alst.length != 0)
				super.setSelectionPaths(alst);
		}

		public void addSelectionPaths(TreePath[] pPaths)
		{
			// Paths added to a selection (ctrl-click) must share the class name of the current
			// selection too.
			TreePath current = getSelectionPath();
			// With nothing selected yet, or null input, the default behaviour applies unfiltered.
			if (current == null || pPaths == null)
			{
				super.addSelectionPaths(pPaths);
				return;
			}
			// Filters against the lead selected path's class, e.g. ctrl-clicking a topic while a
			// queue is selected adds nothing.
			TreePath[] alst = sameClass(pPaths, ((NameClassPair) ((DefaultMutableTreeNode) current.getLastPathComponent()).getUserObject()).getClassName());
			if (alst.length != 0)
				super.addSelectionPaths(alst);
		}
	}
	
	public void keyPressed(KeyEvent event){}
	public void keyReleased(KeyEvent event){}
	/**
	 * Typing '*' toggles expansion of the lead selected path; the key is ignored when nothing is
	 * selected.
	 */
	public void keyTyped(KeyEvent event)
	{
		if (event.getKeyChar() == '*')
		{
			TreePath currentSelection = myTree.getSelectionPath();
			if (currentSelection != null)
			{
				if (myTree.isExpanded(currentSelection))
					myTree.collapsePath(currentSelection);
				else
					myTree.expandPath(currentSelection);
			}
		}
	}
	
	/**
	 * Draws every cell by reconfiguring and returning the same JLabel. It also owns the create and
	 * delete popups and adds the mouse listener that routes clicks to the panel's operations. Its
	 * constructor reads myTree, so the tree must exist first.
	 */
	public class nJNDITreeRenderer extends JLabel implements TreeCellRenderer
	{
		/**
		 * Set for each cell in getTreeCellRendererComponent, then applied according to the
		 * expanded flag.
		 */
		transient Icon closedIcon;

		transient Icon openIcon;

		Color textSelectionColor;

		Color textNonSelectionColor;

		Color borderSelectionColor;

		/**
		 * Category popups hold one "New ..." item each; the leaf popups hold a Delete item whose
		 * text showMenu rewrites to match the selection count.
		 */
		final JPopupMenu cfpopup = new JPopupMenu();

		final JPopupMenu qfpopup = new JPopupMenu();

		final JPopupMenu tfpopup = new JPopupMenu();
		
		final JPopupMenu xacfpopup = new JPopupMenu();

		final JPopupMenu qpopup = new JPopupMenu();

		final JPopupMenu tpopup = new JPopupMenu();

		final JMenuItem cfmenu = new JMenuItem("New Connection Factory");

		final JMenuItem qfmenu = new JMenuItem("New Queue Connection Factory");

		final JMenuItem tfmenu = new JMenuItem("New Topic Connection Factory");

		final JMenuItem xacfmenu = new JMenuItem("New XA Connection Factory");
		
		final JMenuItem qmenu = new JMenuItem("New Queue");

		final JMenuItem tmenu = new JMenuItem("New Topic");
		
		final JPopupMenu cfdelpopup = new JPopupMenu();
		
		final JMenuItem cfdelmenu = new JMenuItem("Delete");
		
		final JPopupMenu qcfdelpopup = new JPopupMenu();
		
		final JMenuItem qcfdelmenu = new JMenuItem("Delete");
		
		final JPopupMenu tcfdelpopup = new JPopupMenu();
		
		final JMenuItem tcfdelmenu = new JMenuItem("Delete");
		
		final JPopupMenu xacfdelpopup = new JPopupMenu();
		
		final JMenuItem xacfdelmenu = new JMenuItem("Delete");
		
		final JPopupMenu qdelpopup = new JPopupMenu();
		
		final JMenuItem qdelmenu = new JMenuItem("Delete");
		
		final JPopupMenu tdelpopup = new JPopupMenu();
		
		final JMenuItem tdelmenu = new JMenuItem("Delete");
		
		/**
		 * Temporary variable that maintains the reference to the lastClickNode.
		 */
		DefaultMutableTreeNode myLastRightClickNode = null;
		

		/**
		 * Wires each Delete item to the panel's matching delete method and each New item to its
		 * create method, then listens for clicks on the tree.
		 */
		public nJNDITreeRenderer()
		{
			setHorizontalAlignment(LEFT);
			setClosedIcon(fIconLoader.loadSmallImageIcon("folder_closed.png"));
			setOpenIcon(fIconLoader.loadSmallImageIcon("folder_open.png"));
			setTextSelectionColor();
			setBorderSelectionColor(new Color(102, 102, 153));// darker blue
			cfpopup.add(cfmenu);
			qfpopup.add(qfmenu);
			tfpopup.add(tfmenu);
			xacfpopup.add(xacfmenu);
			qpopup.add(qmenu);
			tpopup.add(tmenu);
			cfdelpopup.add(cfdelmenu);
			qcfdelpopup.add(qcfdelmenu);
			tcfdelpopup.add(tcfdelmenu);
			xacfdelpopup.add(xacfdelmenu);
			qdelpopup.add(qdelmenu);
			tdelpopup.add(tdelmenu);
			cfdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteConFactory();
				}});
			
			qcfdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteQueueFactory();
				}});
			
			tcfdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteTopicFactory();
				}});
			
			xacfdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteXAConFactory();
				}});
			
			qdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteQueue();
				}});
			
			tdelmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					deleteTopic();
				}});
			
			cfmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createConFactory();
				}});
			qfmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createQueueFactory();
				}});
			
			tfmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createTopicFactory();
				}});
			
			xacfmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createXAConFactory();
				}});
			
			qmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createQueue();
				}});
			
			tmenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					createTopic();
				}});


			// Click
			myTree.addMouseListener(new MouseAdapter()
			{
				// A left double-click opens the edit action in edit mode; a right-click of any
				// count opens the popup for the clicked node.
				public void mouseClicked(MouseEvent e)
				{
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
					{
						showMenu(e, true);
					}
					else if (e.getButton() == MouseEvent.BUTTON3)
					{
						showMenu(e);
					}
				}

			});
		}
		private void showMenu(MouseEvent e){
			showMenu(e, false);
		}
		/**
		 * Records the tree selection. If the clicked path is not part of it, only that path is
		 * targeted, without changing what the tree shows as selected. Category nodes get their
		 * "New ..." popup in either mode. Factories are edited in edit mode; queues and topics
		 * have no edit branch, so a double-click on them opens the delete popup.
		 */
		private void showMenu(MouseEvent e, boolean editMode)
		{
			TreePath path = myTree.getPathForLocation(e.getX(), e.getY());
			mySelectionTreePaths = myTree.getSelectionPaths();
			// Clicking empty space returns, although the selection has already been stored above.
			if (path == null)
				return;
			if (!isPathInSelection(path))
			{
				mySelectionTreePaths= new TreePath[] {path};
			}
			
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) path.getLastPathComponent();
			myLastRightClickNode = dmtn;
			NameClassPair ncp = (NameClassPair) dmtn.getUserObject();
			//noLeaf
			if (ncp.getClassName().equals(nJNDIPanel.sContainer))
			{
				if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.cfroot.getUserObject())
								.getName()))
					cfpopup.show(e.getComponent(), e.getX(), e.getY());
				else if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.qcfroot.getUserObject())
								.getName()))
					qfpopup.show(e.getComponent(), e.getX(), e.getY());
				else if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.tcfroot.getUserObject())
								.getName()))
					tfpopup.show(e.getComponent(), e.getX(), e.getY());
				else if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.xacfroot.getUserObject())
								.getName())) 
					xacfpopup.show(e.getComponent(), e.getX(), e.getY());
				else if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.qroot.getUserObject())
								.getName())) 
					qpopup.show(e.getComponent(), e.getX(), e.getY());
				else if (ncp.getName().equals(
						((NameClassPair) nJNDIPanel.troot.getUserObject())
								.getName())) 
					tpopup.show(e.getComponent(), e.getX(), e.getY());
			}
			//Leaf
			else if (ncp.getClassName().equals(
					nJNDIPanel.sConnectionFactory))
			{
				if(editMode)
				{
					editConFactory(nJNDIPanel.cfroot, nJNDIPanel.sConnectionFactory);
				}
				else
				{
					// The label follows the target count, e.g. three selected factories give
					// "Delete 3 Connection Factories".
					if (mySelectionTreePaths.length > 1)
						cfdelmenu.setText("Delete "+mySelectionTreePaths.length+" Connection Factories");
					else
						cfdelmenu.setText("Delete Connection Factory");
					cfdelpopup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			else if (ncp.getClassName().equals(
					nJNDIPanel.sQueueConnectionFactory))
			{
				if(editMode)
				{
					editConFactory(nJNDIPanel.qcfroot, nJNDIPanel.sQueueConnectionFactory);
				}
				else
				{
					if (mySelectionTreePaths.length > 1)
						qcfdelmenu.setText("Delete "+mySelectionTreePaths.length+" Queue Connection Factories");
					else
						qcfdelmenu.setText("Delete Queue Connection Factory");
					qcfdelpopup.show(e.getComponent(), e.getX(), e.getY());	
				}
			}
			else if (ncp.getClassName().equals(
					nJNDIPanel.sTopicConnectionFactory))
			{
				if(editMode)
				{
					editConFactory(nJNDIPanel.tcfroot, nJNDIPanel.sTopicConnectionFactory);
				}
				else
				{
					if (mySelectionTreePaths.length > 1)
						tcfdelmenu.setText("Delete "+mySelectionTreePaths.length+" Topic Connection Factories");
					else
						tcfdelmenu.setText("Delete Topic Connection Factory");
					tcfdelpopup.show(e.getComponent(), e.getX(), e.getY());			
				}
			}
			else if (ncp.getClassName().equals(
					nJNDIPanel.sXAConnectionFactory))
			{
				if(editMode)
				{
					editConFactory(nJNDIPanel.xacfroot, nJNDIPanel.sXAConnectionFactory);
				}
				else
				{
					if (mySelectionTreePaths.length > 1)
						xacfdelmenu.setText("Delete "+mySelectionTreePaths.length+" XA Connection Factories");
					else
						xacfdelmenu.setText("Delete XA Connection Factory");
					xacfdelpopup.show(e.getComponent(), e.getX(), e.getY());					
				}
			}
			else if (ncp.getClassName().equals(nJNDIPanel.sQueue))
			{
				if (mySelectionTreePaths.length > 1)
					qdelmenu.setText("Delete "+mySelectionTreePaths.length+" Queues");
				else
					qdelmenu.setText("Delete Queue");
				qdelpopup.show(e.getComponent(), e.getX(), e.getY());					
			}
			else if (ncp.getClassName().equals(nJNDIPanel.sTopic))
			{
				if (mySelectionTreePaths.length > 1)
					tdelmenu.setText("Delete "+mySelectionTreePaths.length+" Topics");
				else
					tdelmenu.setText("Delete Topic");
				tdelpopup.show(e.getComponent(), e.getX(), e.getY());			
			}
		}
		
		/**
		 * Uses TreePath.equals, which compares the paths' components in order, so any path to the
		 * same nodes matches.
		 */
		private boolean isPathInSelection(TreePath path)
		{
			if (mySelectionTreePaths== null || mySelectionTreePaths.length == 0)
				return false;
			for (TreePath treePath : mySelectionTreePaths) {
				if (treePath.equals(path))
					return true;
			}
			return false;
		}

		public void setOpenIcon(Icon newIcon)
		{
			openIcon = newIcon;
		}

		public Icon getOpenIcon()
		{
			return openIcon;
		}

		public void setClosedIcon(Icon newIcon)
		{
			closedIcon = newIcon;
		}

		public Icon getClosedIcon()
		{
			return closedIcon;
		}

		public void setTextSelectionColor()
		{
			// A fixed blue, applied as the foreground of selected cells.
			textSelectionColor = java.awt.Color.blue;
		}

		public Color getTextSelectionColor()
		{
			return textSelectionColor;
		}

		public Color getTextNonSelectionColor()
		{
			return textNonSelectionColor;
		}

		public void setBorderSelectionColor(Color newColor)
		{
			borderSelectionColor = newColor;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{


			// Chooses the icon pair by class name: folders for the root and the categories,
			// connect.png for all four factory kinds, channel.png for topics and queue.png for
			// queues. The label is reused, so a class name that matches none of these keeps the
			// icons of the previously drawn cell.
			setEnabled(true);

			DefaultMutableTreeNode dmtnValue = (DefaultMutableTreeNode) value;
			NameClassPair userObject = (NameClassPair) (dmtnValue.getUserObject());
			String className = userObject.getClassName();
			if (className.equals(nJNDIPanel.sInitialContext))
			{
				setClosedIcon(fIconLoader.loadSmallImageIcon("folder_closed.png"));
				setOpenIcon(fIconLoader.loadSmallImageIcon("folder_open.png"));
			}
			else if (className.equals(nJNDIPanel.sContainer))
			{
				setClosedIcon(fIconLoader.loadSmallImageIcon("folder_closed.png"));
				setOpenIcon(fIconLoader.loadSmallImageIcon("folder_open.png"));
			}
			else
				if (className.equals(nJNDIPanel.sConnectionFactory))
				{
					setOpenIcon(fIconLoader.loadSmallImageIcon("connect.png"));
					setClosedIcon(fIconLoader.loadSmallImageIcon("connect.png"));
				}
				else
					if (className.equals(nJNDIPanel.sTopicConnectionFactory))
					{
						setOpenIcon(fIconLoader.loadSmallImageIcon("connect.png"));
						setClosedIcon(fIconLoader.loadSmallImageIcon("connect.png"));
					}
					else
						if (className.equals(nJNDIPanel.sQueueConnectionFactory))
						{
							setOpenIcon(fIconLoader.loadSmallImageIcon("connect.png"));
							setClosedIcon(fIconLoader.loadSmallImageIcon("connect.png"));
						}
						else
							if (className.equals(nJNDIPanel.sXAConnectionFactory))
							{
								setOpenIcon(fIconLoader.loadSmallImageIcon("connect.png"));
								setClosedIcon(fIconLoader.loadSmallImageIcon("connect.png"));
							}
							else
								if (className.equals(nJNDIPanel.sTopic))
								{
									setOpenIcon(fIconLoader.loadSmallImageIcon("channel.png"));
									setClosedIcon(fIconLoader.loadSmallImageIcon("channel.png"));
								}
								else
									if (className.equals(nJNDIPanel.sQueue))
									{
										setOpenIcon(fIconLoader.loadSmallImageIcon("queue.png"));
										setClosedIcon(fIconLoader.loadSmallImageIcon("queue.png"));
									}

			setText(userObject.getName());
			// Only expanded nodes use the open icon; leaves are never expanded, but the two icons
			// are the same for every leaf kind.
			if (expanded)
				setIcon(getOpenIcon());
			else
				setIcon(getClosedIcon());
			if (selected)
				setForeground(getTextSelectionColor());
			else
				setForeground(getTextNonSelectionColor());
			return this;
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.AncestorEvent)
	 */
	@Override
	public void ancestorAdded(AncestorEvent event)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				nJNDIPanel.this.panelShown();
			}
		});
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.AncestorEvent)
	 */
	@Override
	public void ancestorRemoved(AncestorEvent event) {}
	/* (non-Javadoc)
	 * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.AncestorEvent)
	 */
	@Override
	public void ancestorMoved(AncestorEvent event){}
	
	
	
	/**
	 * True when some key of the first dictionary has non-null values in both dictionaries that are
	 * not equal. Keys whose value is null or missing on either side are skipped, and keys present
	 * only in the second are never checked. E.g. {a:1,b:2} against {a:1,b:3} gives true, while
	 * {a:1} against {a:1,c:5} gives false.
	 */
	private boolean compareEventDictonary(fEventDictionary fEvtDic,fEventDictionary fEvtDic2 )
	{
	
		// The raw cast lets the key set be iterated as fStringEntry items whose strings are then
		// used as lookup keys.
		Iterator<fStringEntry> keySet=((Set<fStringEntry>) (Set) fEvtDic.getKeySet()).iterator();
		while (keySet.hasNext())
		{
			fStringEntry string = keySet.next();
			
			Object firstObj=fEvtDic.get(string.getString());
			Object secondObj=fEvtDic2.get(string.getString());
			if (secondObj==null || firstObj==null) {
			}else
				if (!secondObj.equals(firstObj)) {
					return true;
				}
			}
		
		return false;
	}
	
	/**
	 * Reports a change when "N" is a non-empty new name, when "SD" differs from the old durable
	 * state, or when "R" is a non-empty new value; the durable and "R" changes are written into
	 * obj here. Only when "R" is unchanged are the dynamic properties and dictionary compared with
	 * their pre-dialog copies. E.g. N "cf2" against the old name "cf1" gives true, while an empty
	 * N counts as no rename.
	 */
	private boolean isConnectionFactoryChanged(String aValue,Hashtable<String,Object> modifications,nJNDIConFactory.DurableState sharedDurableState, ConnectionFactoryImpl obj,fEventDictionary fEvtDic,Hashtable<String, Object> previousEvtPrps)
	{
		boolean modified = false;
		String nameBinding = (String)modifications.get("N");
		String rnameBinding = (String)modifications.get("R");
		nJNDIConFactory.DurableState newSharedDurableState  = (nJNDIConFactory.DurableState)modifications.get("SD");
		if (nameBinding != null && nameBinding.length() > 0 && !nameBinding.equals(aValue))
		{
				modified = true;
		}

		if(newSharedDurableState != null && newSharedDurableState != sharedDurableState)
		{
			// Applies the new durable choice to obj, so the caller's bind stores the updated
			// factory.
			setCFDurableTypes(newSharedDurableState,obj);
			modified = true;
		}
		if (rnameBinding != null && rnameBinding.length() > 0 && !rnameBinding.equals(obj.getRNAME()))
		{
			obj.setRNAME(rnameBinding);
			modified = true;
		}else
			if (!obj.getDynamicProperties().equals(previousEvtPrps)||compareEventDictonary(fEvtDic,obj.getProperties())) {
				modified = true;
			}
		
		return modified;
	}
}
