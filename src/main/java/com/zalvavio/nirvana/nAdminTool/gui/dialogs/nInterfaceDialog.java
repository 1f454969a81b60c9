/*
 * Collects the protocol, adapter, port and auto-start choice for a new server interface and builds
 * the matching nInterface subtype from them. jbInit lays out a six-row label/control grid and
 * wires OK and Cancel. okBtn_mouseClicked runs when OK is pressed or Enter is hit in the port or
 * adapter field; it validates the fields and stores the built object in myInterface. getResults
 * then copies that object into the caller's table under INTERFACE, and adds nothing while
 * myInterface is still null.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;

import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class nInterfaceDialog extends JDialog implements ActionListener
{
	/**
	 * Holds all twelve components in a 6x2 grid: five label/control rows followed by the OK/Cancel
	 * row.
	 */
	private final JPanel panel1 = new JPanel();
	/**
	 * Entries are matched by exact string equality against the protocol constants in
	 * okBtn_mouseClicked, so changing an item's text means changing its constant.
	 */
	private final Choice ifProtocol = new Choice();
	private final JTextField ifPort = new JTextField();
	private final JTextField ifAdapter = new JTextField();
	private final JCheckBox auto = new JCheckBox();

	/**
	 * Read-only display field; okBtn_mouseClicked never reads it.
	 */
	private final JTextField interfaceRealm = new JTextField();
	private final JButton okBtn = new JButton(fIconLoader.loadSmallImageIcon("check.png"));
	private final JButton cancelBtn = new JButton(fIconLoader.loadSmallImageIcon("arrow_undo.png"));
	private final JLabel jLabel3 = new JLabel();
	private final JLabel jLabel4 = new JLabel();
	private final JLabel jLabel5 = new JLabel();
	private final JLabel jLabel6 = new JLabel();
	private final JLabel jLabel7 = new JLabel();
	/**
	 * Constant that defines how the GUI represents the
	 * NirvanaSocketProtocol interface type
	 */
	protected static final String NSP = "NSP (Socket Protocol)";
	/**
	 * Constant that defines how the GUI represents the
	 * NirvanaHTTPProtocol interface type
	 */
	protected static final String NHP = "NHP (HTTP Protocol)";
	/**
	 * Constant that defines how the GUI represents the
	 * SSL secured NirvanaSocketProtocol interface type
	 */
	protected static final String NSPS = "NSPS (Secure Socket Protocol)";
	/**
	 * Constant that defines how the GUI represents the
	 * SSL secured NirvanaHTTPProtocol interface type
	 */
	protected static final String NHPS = "NHPS (Secure HTTP Protocol)";
	/**
	 * Constant that defines how the GUI represents the
	 * RDMA Protocol interface type
	 */
	protected static final String RDMA = "RDMA Protocol";

	/**
	 * Interface built by the last successful OK; null until one succeeds.
	 */
	private nInterface myInterface = null;
	
	/**
	 * Key under which getResults stores the built interface.
	 */
	public static final String INTERFACE = "INTERFACE";

	@Override
	public void actionPerformed(ActionEvent actionevent)
	{
		// Both text fields register this listener, so pressing Enter in either one acts like
		// pressing OK.
		okBtn_mouseClicked(null);
	}
	/**
	 * Returns the results of the dialog
	 */
	public void getResults(Hashtable results)
	{
		// With no table or nothing built yet, the caller's table is left untouched.
		if (results == null || myInterface==null)
		{
			return;
		}
		
		results.put(INTERFACE, myInterface);
	}
	
	void jbInit()
	{
		// The six rows by two columns match the components added below in row order.
		panel1.setLayout( new GridLayout(6,2));

		ifProtocol.addItem( NSP );
		ifProtocol.addItem( NHP );
		ifProtocol.addItem( NSPS );
		ifProtocol.addItem( NHPS );

		ifPort.setText("");
		// Defaults to the IPv4 wildcard address.
		ifAdapter.setText("0.0.0.0");
		interfaceRealm.setEditable(false);

		ifPort.addActionListener(this);
		ifAdapter.addActionListener(this);
		// Auto start is checked by default and is passed as the third constructor argument of
		// whichever interface is built.
		auto.setSelected(true);

		okBtn.setText("OK");
		okBtn.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				okBtn_mouseClicked(null);
			}
		});
		cancelBtn.setText("Cancel");
		cancelBtn.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelBtn_mouseClicked(null);
			}
		});
		jLabel3.setText("Interface Protocol:");
		jLabel4.setText("Interface Port:");
		jLabel5.setText("Interface Adapter:");
		jLabel6.setText("Parent Realm:");
		jLabel7.setText("Auto Start" );
		
		this.getContentPane().add(panel1);
		panel1.add(jLabel3);
		panel1.add(ifProtocol, null);
		panel1.add(jLabel4, null);
		panel1.add(ifPort, null);
		panel1.add(jLabel5, null);
		panel1.add(ifAdapter, null);
		panel1.add(jLabel6, null);
		panel1.add(interfaceRealm, null);
		panel1.add(jLabel7, null);
		panel1.add(auto, null);
		panel1.add(okBtn, null);
		panel1.add(cancelBtn, null);
		// Fixed size rather than pack(), so new rows need this height raised.
		this.setSize(400, 155);

	}
	
	void cancelBtn_mouseClicked(MouseEvent e)
	{
		// Closes without changing myInterface.
		setVisible(false);
		dispose();
	}

	void okBtn_mouseClicked(MouseEvent e)
	{
		String protocol = ifProtocol.getSelectedItem();
		String port = ifPort.getText();
		String adapterName = ifAdapter.getText();
		int p;
		
		// Only an exactly empty adapter is rejected; a value of spaces passes, since nothing is
		// trimmed.
		if(adapterName.equals("")){
			JOptionPane.showMessageDialog( this, "Interface adapter can not be empty", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try{
			// An empty port gets the range message rather than the parse-error message below.
			if(port.equals("")) {
				JOptionPane.showMessageDialog( this, "Interface port must be between 1 and 65535 (inclusive)", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Integer.valueOf throws NumberFormatException for text such as "abc" or
			// "99999999999", which the catch below reports as "Interface port value can not be
			// abc".
			Integer i = Integer.valueOf(port);
			// For example "0" or "70000" is refused; returning before dispose keeps the dialog
			// open so the user can correct it.
			if(i.intValue() < 1 || i.intValue() > 65535){
				JOptionPane.showMessageDialog( this, "Interface port must be between 1 and 65535 (inclusive)", "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			p = i;
		}catch (Exception ex)
		{
			JOptionPane.showMessageDialog( this, "Interface port value can not be " + port, "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try
		{
			// The selected text picks the class: NSP gives nSocketInterface, NHP gives
			// nHTTPInterface, NSPS gives nSSLInterface and NHPS gives nHTTPSInterface.
			if (protocol.equals(NSP))
			{
				myInterface = new nSocketInterface(adapterName ,p ,auto.isSelected());
			}
			else if (protocol.equals(NHP))
			{
				myInterface = new nHTTPInterface(adapterName, p, auto.isSelected());
			}
			else if (protocol.equals(NSPS))
			{			
				myInterface = new nSSLInterface(adapterName, p, auto.isSelected());
			} 
			else if (protocol.equals(NHPS))
			{			
				myInterface = new nHTTPSInterface(adapterName, p, auto.isSelected());
			} 
		}
		catch(nAdminIllegalArgumentException aia) 
		{
			// The constructor's rejection text is shown as is, and myInterface keeps whatever
			// value it had before.
			JOptionPane.showMessageDialog( this, aia.getMessage(), "Interface Creation Error", JOptionPane.ERROR_MESSAGE);
		}
		setVisible(false);
		this.dispose();
	}

}
