package com.zalvavio.foundation.gui;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

public class fDefaultManager extends JPanel implements fContentManager {
	private static final long serialVersionUID = 1L;
	protected fBasePanel myCurrentPanel=null;
	protected fNode myCurrentNode;
	protected BorderLayout borderLayout1 = new BorderLayout();
	protected Hashtable<fNode,fBasePanel> myPanels = new Hashtable<fNode,fBasePanel>();
	protected fPanelFactory myFactory;

	public fDefaultManager(fPanelFactory factory) {
		try {
			myFactory=factory;
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the current node to change the panel being displayed
	 * @param node
	 */
	public void setCurrentNode(fNode node) {
		// Null and the node already shown are ignored, so the panel is not rebuilt or re-added.
		if (node==null) return;
		if (myCurrentNode == node) return;
		
		// Panels are cached per node and built by the factory only once.
		fBasePanel panel = myPanels.get(node);
		if (panel==null) {
			if (node.isLinkNode()){
				// if this is a link node, use the panel of the linked node
				panel = myPanels.get(node.myLink);
				if (panel==null) {
					panel = myFactory.createPanel(node.myLink);
					myPanels.put(node.myLink,panel);
				}
			} else {
				panel = myFactory.createPanel(node);
				// The factory must not return null, because Hashtable rejects null values.
				myPanels.put(node,panel);
			}
		}
		
		if (panel!=null) {
			if (myCurrentNode!=null) {
				remove(myCurrentPanel);				
			}
			
			myCurrentNode=node;
			add(panel,BorderLayout.CENTER);
			myCurrentPanel =panel;
				
			repaint();
			// Revalidate after the add so the new panel is laid out.
			myCurrentPanel.revalidate();
		}
	}
	
	/**
	 * Loads all the node panels from the current node down
	 */
	public void preCacheNodes() {
		if (myCurrentNode ==null) return;
		loadNode(myCurrentNode);
	}
	
	private void loadNode(fNode node) {
		Enumeration nodes = node.getChildren();
		while (nodes.hasMoreElements()) {
			fNode subNode = (fNode)nodes.nextElement();
			
			fBasePanel panel = myPanels.get(subNode);
			// Only children without a cached panel are recursed into, so a subtree under an
			// already cached child is not visited.
			if (panel==null) {				
				panel = myFactory.createPanel(subNode);
				myPanels.put(subNode,panel);
				
				loadNode(subNode);
			}
		}
	}

	/**
	 * @return The current node being displaed
	 */
	public fNode getCurrentNode() {
		return myCurrentNode;
	}

	private void jbInit() throws Exception {
		setLayout(borderLayout1);
	}
}
