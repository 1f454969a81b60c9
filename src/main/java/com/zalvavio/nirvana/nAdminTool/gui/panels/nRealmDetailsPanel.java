/*
 * Shows the name, thread count, uptime, last server time and publish-paused flag of one realm node
 * in an etched block. register stores the node, subscribes to it and fills the labels at once.
 * After that, only notifications with a null argument cause a refresh, and the refresh runs on the
 * Swing event thread. updatePanel picks one of three displays from the node's state, and labels
 * that the chosen branch does not set keep their earlier text.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class nRealmDetailsPanel extends JPanel implements Observer
{
	private final JLabel lblName = new JLabel("Name: ");
	private final JLabel txtName = new JLabel();
	private final JLabel lblThreads = new JLabel("Threads: ");
	private final JLabel txtThreads = new JLabel();
	private final JLabel lblUptime = new JLabel("Realm UpTime: ");
	private final JLabel txtUptime = new JLabel();
	private final JLabel lblLastUpdate = new JLabel("Last Update: ");
	private final JLabel txtLastUpdate = new JLabel();
	private final JLabel lblPublishState = new JLabel("Publish state: ");
	private final JLabel txtPublishState = new JLabel();
	
	private nRealmNode myNode;
	
	public nRealmDetailsPanel()
	{
		jbInit();
	}
	
	public void register(nRealmNode node)
	{
		this.myNode = node;
		this.myNode.addObserver(this);
		updatePanel();
	}
	
	/**
	 * Builds the layout only; the value labels stay empty until register calls updatePanel.
	 */
	void jbInit()
	{
		setBorder(BorderFactory.createEtchedBorder());
		setBackground(GradientPanel.topColour);
		setLayout(new GridLayout(1,1));
		fStatusPanel sp = new fStatusPanel("Realm Details");
		sp.setBackground(GradientPanel.topColour);
		
		
		sp.addStatus(lblName, txtName);
		sp.addStatus(lblThreads, txtThreads);
		sp.addStatus(lblUptime, txtUptime);
		sp.addStatus(lblLastUpdate, txtLastUpdate);
		sp.addStatus(lblPublishState, txtPublishState);
		
		add(sp);
	}
	
	private void updatePanel()
	{
		// An unauthorised node shows its own name and a notice in the thread row; the other rows
		// are left unchanged.
		if (!myNode.isAuthorised()){

			txtName.setText(myNode.getName());
			txtThreads.setText("Unathorised access");
		}else if (!myNode.isNamespaceComplete() || myNode.getRealm()==null || myNode.getServerTime()==null || myNode.getStartTime()==null ){

			// This branch is taken while the namespace is incomplete or any of realm, server time
			// or start time is null: the realm name is shown when it is known, and three rows show
			// Waiting.
			if (myNode.getRealm()!=null){
				txtName.setText(myNode.getRealm().getName());
			}else{
				txtName.setText("Unknown");
			}
			txtThreads.setText("Waiting");
			txtUptime.setText("Waiting");
			txtLastUpdate.setText("Waiting");
		}
		else{
		
			txtName.setText(myNode.getRealm().getName());
			txtThreads.setText(""+ myNode.getNoOfThreads());
			// Uptime is server time minus start time in milliseconds. For example, a server time
			// 90000 ms after the start passes 90000 to convertDuration for display.
			txtUptime.setText(fUtilities.convertDuration(myNode.getServerTime().getTime() -  myNode.getStartTime().getTime() ));
			txtLastUpdate.setText(myNode.getServerTime().toString() );
			// The publish row is set only in this branch, to true or false depending on whether
			// the server reports that publishing is paused.
			txtPublishState.setText( String.valueOf(myNode.isServerPausedPublishing()) );
			
		}
		
	}
	
	@Override
	public void update(Observable obs, Object obj)
	{
		// Notifications that carry an argument are ignored; only a null argument triggers a
		// repaint.
		if (obj==null){
			SwingUtils.runOnEventDispatchThread(new Runnable(){

				@Override
				public void run() {
					updatePanel();
					
				}});
			
		}
	}


}
