/*
 * A Swing tab that manages the connections of one node, built from two CardLayout decks that
 * switch together: the connection summary sits above the connection list, and the details view
 * sits above the status view. The embedded nConnectionPanel owns the table and the selected row.
 * It enables this panel's buttons when a row is selected and calls showStatus on a double-click,
 * and this panel reads the selection back through getConnectionDetails. register sets the node,
 * which decides how bounce and redirect find the realm to act on, and deregister detaches every
 * child listener.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nConnectionSummaryPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class nConnectionMainPanel extends nBaseAdminPanel{
	private final JPanel buttons = new JPanel();
	private nConnectionSummaryPanel summary;
	private nConnectionDetailsPanel conndetails;
	private final JPanel cardsUpper = new JPanel();
	private final JPanel cardsLower = new JPanel();
	
	private nConnectionPanel connections = null;
	private nConnectionStatus status = null;
	private static final String CONNS = "List";
	private static final String STATUS = "Status";
	private static final String SUMMARY = "Summary";
	private static final String DETAIL = "Detail";
	/**
	 * Package-private, like disconnect and redirect, so that nConnectionPanel can enable them when
	 * a row is selected.
	 */
	JButton show = null;
	private JButton list = null;
	JButton disconnect = null;
	JButton redirect = null;
	
	/**
	 * Set by register and cleared by deregister. Its type chooses the branch in
	 * disconnect_redirect_actionPerformed and decides whether the summary panel is registered.
	 */
	private nNode myNode = null;
		
	/** Action listener **/
	private final MyActionListener actionListener = new MyActionListener();
	/** Action listener **/
	private final MyRedirectActionListener redirectListener = new MyRedirectActionListener();
	/** Action listener **/
	private final MyListActionListener listListener = new MyListActionListener();
	/** Action listener **/
	private final MyShowActionListener showListener = new MyShowActionListener();
	
	/**
	 * Failures are only printed, so a failed construction leaves a partly built panel.
	 */
	public nConnectionMainPanel(){
		super();
		try {
			connections = new nConnectionPanel(this);
			// Both child panels must exist before jbInit, because jbInit adds them to the lower
			// deck.
			status = new nConnectionStatus();
			jbInit();
		} catch (Exception  e) {
			e.printStackTrace();
		}		
	}

	void jbInit() {
		setLayout(new BorderLayout());	
		
		this.setToolTipText("This panel shows and manages connections to " +
				" the selected Universal Messaging resource");
		
		final ImageIcon showIcon = fIconLoader.loadSmallImageIcon("zoom_in.png");
		final ImageIcon listIcon = fIconLoader.loadSmallImageIcon("zoom_out.png");
		final ImageIcon disconnectIcon = fIconLoader.loadSmallImageIcon("disconnect.png");
		final ImageIcon redirectIcon = fIconLoader.loadSmallImageIcon("arrow_branch.png");
		
		show = new JButton("Show Details", showIcon);
		list = new JButton("Show List", listIcon);
		disconnect = new JButton("Bounce", disconnectIcon);
		redirect = new JButton("Redirect", redirectIcon);
		
		status.setVisible(true);
		
		buttons.setLayout(new GridLayout(1, 4) );
		buttons.add(show, null);
		buttons.add(list, null);
		// In view-only mode the Bounce and Redirect buttons are still created, wired and disabled,
		// but they are never added to the button bar.
		if(!nDefaultManager.isViewOnly)
		{
			buttons.add(disconnect, null);
			buttons.add(redirect, null);
		}
		
		summary = new nConnectionSummaryPanel();
		conndetails = new nConnectionDetailsPanel();
		
		// Each deck pairs card names with panels, and show switches between them by name. The list
		// and summary cards are shown first.
		cardsLower.setLayout(new CardLayout());
		cardsLower.add(connections, CONNS);
		cardsLower.add(status, STATUS);
		((CardLayout)cardsLower.getLayout()).show(cardsLower, CONNS);
		cardsLower.setVisible(true);
		
		cardsUpper.setLayout(new CardLayout());
		cardsUpper.add(summary, SUMMARY);
		cardsUpper.add(conndetails, DETAIL);
		((CardLayout)cardsUpper.getLayout()).show(cardsUpper, SUMMARY);
		cardsUpper.setVisible(true);
		
		add(cardsUpper,BorderLayout.NORTH);
		add(cardsLower,BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setVisible(true);

		// Every button starts disabled. A row selection in the list enables Show Details, Bounce
		// and Redirect.
		show.setEnabled(false);
		list.setEnabled(false);
		disconnect.setEnabled(false);
		redirect.setEnabled(false);

		list.addActionListener(listListener);
		disconnect.addActionListener(actionListener);
		redirect.addActionListener(redirectListener);
		show.addActionListener(showListener);
	}
	
	public String getName() {
		return "Connections";
	}
	
	/**
	 * Delegates to the list panel, which returns null after its own deregister.
	 */
	public nNode getNode(){
		return connections.getNode();
	}
	
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("connect.png");
	}
	
	public void deregister() {
		list.removeActionListener(listListener);
		disconnect.removeActionListener(actionListener);
		redirect.removeActionListener(redirectListener);
		show.removeActionListener(showListener);
				
		connections.deregister();
		status.deregister();
		
		// The summary was registered only for realm or cluster nodes, so this test mirrors the one
		// in register.
		if((myNode instanceof nRealmNode)||(myNode instanceof nClusterNode))
		{
			summary.deregister();
		}
		myNode = null;
	}

	public void register(nNode myNode) {
		this.myNode = myNode;
		connections.register(myNode);
		if((myNode instanceof nRealmNode)||(myNode instanceof nClusterNode))
		{
			summary.register(myNode);
		}
		else
		{
			// For any other node kind, the summary card leaves the upper deck, so the SUMMARY name
			// no longer matches a card there.
			cardsUpper.remove(summary);
		}
	}

	/**
	 * Switches both decks to the detail cards. If no row is selected, details is null and only the
	 * cards and buttons change.
	 */
	private void show_actionPerformed(ActionEvent e) {
		((CardLayout)cardsLower.getLayout()).show(cardsLower, STATUS);
		((CardLayout)cardsUpper.getLayout()).show(cardsUpper, DETAIL);
		show.setEnabled(false);
		list.setEnabled(true);
		disconnect.setEnabled(false);
		redirect.setEnabled(false);
		nConnectionDetails details = connections.getConnectionDetails();
		if(details != null)
		{
			status.register(details);
			conndetails.register(details);
		}
	}

	/**
	 * Returns to the list view. Show Details is re-enabled because the table keeps its selected
	 * row.
	 */
	private void list_actionPerformed(ActionEvent e) {
		((CardLayout)cardsLower.getLayout()).show(cardsLower, CONNS);
		((CardLayout)cardsUpper.getLayout()).show(cardsUpper, SUMMARY);
		show.setEnabled(true);
		list.setEnabled(false);
		disconnect.setEnabled(false);
		redirect.setEnabled(false);
	}

	/**
	 * Called by the list panel on a double-click with the details of the selected row, so unlike
	 * show_actionPerformed it does not check for null.
	 */
	public void showStatus(nConnectionDetails details) {
		((CardLayout)cardsLower.getLayout()).show(cardsLower, STATUS);
		((CardLayout)cardsUpper.getLayout()).show(cardsUpper, DETAIL);
		show.setEnabled(false);
		list.setEnabled(true);
		disconnect.setEnabled(false);
		redirect.setEnabled(false);
		status.register(details);
		conndetails.register(details);	
	}	
	
	void disconnect_actionPerformed(ActionEvent e)
	{
		disconnect_redirect_actionPerformed("disconnect", e);
	}
	
	void redirect_actionPerformed(ActionEvent e)
	{
		disconnect_redirect_actionPerformed("redirect", e);
	}
	
	/**
	 * The mode is matched case-insensitively, and any value other than "redirect" bounces. Both
	 * modes act on the row currently selected in the list. Realm nodes ask for confirmation first
	 * and report any failure in a dialog. Leaf nodes act at once and print failures.
	 */
	void disconnect_redirect_actionPerformed(String mode, ActionEvent e)
	{
		// Null when no row is selected. The buttons that reach this method are enabled only after
		// a selection.
		nConnectionDetails details = connections.getConnectionDetails();
		if(myNode instanceof nRealmNode)
		{
			nRealmNode realm = (nRealmNode) myNode;
			try 
			{
				if(mode.equalsIgnoreCase("redirect"))
				{
					// YES falls through into the NO case, whose break only leaves the switch.
					// Closing the dialog returns CLOSED_OPTION, which matches no case, so nothing
					// is removed.
					switch (JOptionPane.showConfirmDialog(this,
							"Redirect connection Id : [ " + details.getId() + " ] to next RNAME?",
						"Confirm connection redirection", JOptionPane.YES_NO_OPTION)) {
					case JOptionPane.YES_OPTION:
						// The redirect form passes true as the second argument, while the bounce
						// form uses the one-argument call.
						realm.removeConnection(details.getId(), true);
					case JOptionPane.NO_OPTION:
						break;
					}
				}
				else
				{
					switch (JOptionPane.showConfirmDialog(this,
							"Bounce connection Id :  " + details.getId() + " ?",
						"Confirm connection bounce", JOptionPane.YES_NO_OPTION)) {
					case JOptionPane.YES_OPTION:
						realm.removeConnection(details.getId());
					case JOptionPane.NO_OPTION:
						break;
					}
				}
					
			}
			catch (Exception e1) 
			{
				// The mode word appears in the message, for example "Unable to complete the
				// connection redirect : <message>".
				JOptionPane.showMessageDialog(this, "Unable to complete the connection " + mode + " : " + e1.getMessage(),
						"Connection action failed", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(myNode instanceof nLeafNode)
		{
			// Walks up the parent chain from the leaf and stops at the first nRealmNode ancestor,
			// which performs the removal.
			nRealmNode realm = null;
			nNode parent = myNode.getParent();
			while(realm == null)
			{
				if(parent instanceof nRealmNode)
				{
					realm = (nRealmNode)parent;
				}
				else
				{
					parent = parent.getParent();
				}	
			}
			try 
			{
				if(mode.equalsIgnoreCase("redirect"))
				{
					realm.removeConnection(details.getId(), true);
				}
				else
				{
					realm.removeConnection(details.getId());
				}	
			} 
			catch (Exception e1) 
			{
				System.out.println("Error disconnecting from leaf node");
				e1.printStackTrace();
			}
		}
		// Runs after every attempt, whether it was confirmed, declined or failed. The buttons stay
		// off until the list selection changes.
		redirect.setEnabled(false);
		disconnect.setEnabled(false);
	}
	
	/**
	 * Wired to the Bounce button in jbInit.
	 */
	private class MyActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			disconnect_actionPerformed(e);
		}
	}

	private class MyRedirectActionListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			redirect_actionPerformed(e);
		}
	}
	
	private class MyListActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			list_actionPerformed(e);
		}
	}
	
	private class MyShowActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			show_actionPerformed(e);
		}
	}
	
}
