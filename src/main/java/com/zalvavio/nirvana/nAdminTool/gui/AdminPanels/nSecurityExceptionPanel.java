/*
 * Shows a fixed access-denied message: a bold red "Access Denied" heading above a wrapped
 * explanation, inside an etched border. register only stores the node it is given, and getNode
 * returns it; nothing else in the panel reads it.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

/**
 * A panel for when a security exception is thrown
 *
 */
public class nSecurityExceptionPanel extends nBaseAdminPanel
{
	
	
	private  JTextArea jTextArea1 = new JTextArea();
	private BorderLayout borderLayout1 = new BorderLayout();
	private nNode myNode;
	private JTextPane jTextPane1 = new JTextPane();

	/**
	 * Constructs a nSecurityExceptionPanel
	 * 
	 *
	 */
	public nSecurityExceptionPanel()
	{
		// Any exception from building the layout is printed and swallowed, so the panel can come
		// back partly built.
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	void jbInit() {
		jTextArea1.setFont(new java.awt.Font("Serif", java.awt.Font.PLAIN, 14));
		jTextArea1.setText("\n\nYou do not have authorisation to access this realm.\n\nPlease contact your system administrator for further assistance.");
		// Wrapping lets the long message fit the panel's width instead of running on as one line.
		jTextArea1.setLineWrap(true);
		this.setLayout(borderLayout1);
		jTextPane1.setFont(new java.awt.Font("Serif", java.awt.Font.BOLD, 16));
		jTextPane1.setForeground(Color.red);
		jTextPane1.setText("Access Denied");
		this.add(jTextArea1, BorderLayout.CENTER);
		this.add(jTextPane1, BorderLayout.NORTH);
		setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Gets the name 
	 * @return "Security Exception"
	 */
	public String getName(){
		return "Security Exception";
	}
	public nNode getNode() {
		return myNode;
	}

	public ImageIcon getTabIcon() {
		return fIconLoader.loadImageIcon("Error.gif");
	}
	/**
	 * Until this is called, getNode returns null.
	 */
	public void register(nNode aNode) {
		myNode = aNode;
	}
}
