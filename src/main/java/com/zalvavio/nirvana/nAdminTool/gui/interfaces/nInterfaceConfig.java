/*
 * Builds a settings panel for one network interface. jbInit copies the interface's current values
 * into boolean and text entry widgets and lays them out in a grid. It adds a policy-server toggle
 * for socket interfaces, but only when the runtime flag is set, or an HTTP 1.1 toggle for HTTP
 * interfaces. One shared inner listener keeps the NIO-dependent widgets enabled or disabled while
 * the user edits. updateConfig reloads the widgets from another interface without rebuilding the
 * layout. commit writes back each field that differs from the interface and reports whether any
 * setter ran.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fBooleanEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;

import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class nInterfaceConfig extends GradientPanel implements nInterfaceCommit
{
	/**
	 * The interface being shown and edited. updateConfig replaces it, and commit and the listener
	 * both read it, so they always act on the most recent one.
	 */
	private nInterface myInterface;

	private final fBooleanEntryPanel myAutoStart = new fBooleanEntryPanel("Autostart Interface"); //$NON-NLS-1$
	private final fBooleanEntryPanel myAdvertise = new fBooleanEntryPanel("Advertise Interface"); //$NON-NLS-1$
	private final fBooleanEntryPanel myAllowNIO = new fBooleanEntryPanel("Enable NIO"); //$NON-NLS-1$
	private final fBooleanEntryPanel myAllowClientConnections = new fBooleanEntryPanel("Allow Client Connections"); //$NON-NLS-1$
	/**
	 * This toggle and the policy-server toggle below are always created, but each is added to the
	 * panel and wired to the listener only for the matching interface type.
	 */
	private final fBooleanEntryPanel myAllowHTTP1_1 = new fBooleanEntryPanel("Enable HTTP 1.1"); //$NON-NLS-1$
	private final fBooleanEntryPanel myPolicyServer = new fBooleanEntryPanel("Enable Policy Server"); //$NON-NLS-1$
	private final fBooleanEntryPanel myCluster = new fBooleanEntryPanel("Allow for InterRealm"); //$NON-NLS-1$
	private final fEntryPanel myRXSize = new fEntryPanel("Receive Buffersize"); //$NON-NLS-1$
	private final fEntryPanel myTXSize = new fEntryPanel("Send Buffersize"); //$NON-NLS-1$
	private final fEntryPanel myAuthTimeout = new fEntryPanel("Auth Time"); //$NON-NLS-1$
	private final fEntryPanel myBackLog = new fEntryPanel("BackLog"); //$NON-NLS-1$
	private final fEntryPanel myThreadCount = new fEntryPanel("Accept Threads"); //$NON-NLS-1$
	private final fEntryPanel myAlias = new fEntryPanel("Alias"); //$NON-NLS-1$
	private final fEntryPanel mySelectThreadSize = new fEntryPanel("Select Threads"); //$NON-NLS-1$

	/**
	 * Created with the default single row; jbInit then sets it to 7 rows, so the column count
	 * follows from how many widgets are added.
	 */
	private final GridLayout gridLayout1 = new GridLayout();

	/**
	 * One instance is shared by every widget. Its handlers read the NIO toggle no matter which
	 * widget fired.
	 */
	private final elementListener listener = new elementListener();

	/**
	 * Any exception from jbInit is printed, not rethrown. A null interface makes jbInit fail at
	 * its first getter, right after the layout is set, which leaves an empty panel.
	 */
	public nInterfaceConfig(nInterface anInterface)
	{
		myInterface = anInterface;
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Setup GUI components
	 */
	void jbInit()
	{
		setLayout(gridLayout1);
		// Numbers are shown as decimal strings built with string concatenation; commit parses them
		// back with Integer.parseInt.
		myAutoStart.setValue(myInterface.willAutostart());
		myAdvertise.setValue(myInterface.canAdvertise());
		myAuthTimeout.setValue("" + myInterface.getAuthTimeOut()); //$NON-NLS-1$
		myBackLog.setValue("" + myInterface.getBacklog()); //$NON-NLS-1$
		myThreadCount.setValue("" + myInterface.getThreadCount()); //$NON-NLS-1$
		myAlias.setValue(myInterface.getAdapaterAlias());
		myRXSize.setValue(""+myInterface.getRecvBufferSize()); //$NON-NLS-1$
		myTXSize.setValue(""+myInterface.getSendBufferSize()); //$NON-NLS-1$
		myCluster.setValue(myInterface.isInterRealmAllow());
		myAllowNIO.setValue(myInterface.isAllowNIO());
		mySelectThreadSize.setValue("" + myInterface.getSelectThreadSize()); //$NON-NLS-1$
		myAllowClientConnections.setValue(myInterface.isClientConnectionsAllowed());
		// The select-thread field can be edited only while NIO is ticked. The listener and
		// updateConfig apply the same rule again.
		mySelectThreadSize.setEnabled(myAllowNIO.getValue());

		myAutoStart.addListenerToChanges(listener);
		myAdvertise.addListenerToChanges(listener);
		myAuthTimeout.addListenerToChanges(listener);
		myBackLog.addListenerToChanges(listener);
		myThreadCount.addListenerToChanges(listener);
		myAlias.addListenerToChanges(listener);
		myRXSize.addListenerToChanges(listener);
		myTXSize.addListenerToChanges(listener);
		myCluster.addListenerToChanges(listener);
		myAllowNIO.addListenerToChanges(listener);
		mySelectThreadSize.addListenerToChanges(listener);
		myAllowClientConnections.addListenerToChanges(listener);

		myAutoStart.setToolTipText("Tells the server to automatically start the interface"); //$NON-NLS-1$
		myAdvertise.setToolTipText("Tell the server if this interface is to be sent to clients"); //$NON-NLS-1$
		myAuthTimeout.setToolTipText("The time the server will wait for the client to finish authentication"); //$NON-NLS-1$
		myBackLog.setToolTipText("The size of the IP socket queue"); //$NON-NLS-1$
		myThreadCount.setToolTipText("Number of threads processing the accepted sockets"); //$NON-NLS-1$
		myAlias.setToolTipText("Sets an alias for this interface. In the form HOST:PORT"); //$NON-NLS-1$
		myRXSize.setToolTipText("The size of the receive buffer for the socket"); //$NON-NLS-1$
		myTXSize.setToolTipText("The size of the send  buffer for the socket"); //$NON-NLS-1$
		myCluster.setToolTipText("Use this interface for inter realm communications, like clusters, joins etc"); //$NON-NLS-1$
		myAllowNIO.setToolTipText("Enables or disables the use of NIO on this interface"); //$NON-NLS-1$
		mySelectThreadSize.setToolTipText("Set the number of threads allocated to select"); //$NON-NLS-1$
		myAllowClientConnections.setToolTipText("Specifies if clients can connect to this interface"); //$NON-NLS-1$

		// With no column count set, the grid derives columns from the rows. For example, 13
		// widgets (5 toggles, the policy or HTTP toggle, and 7 text fields) need ceil(13/7) = 2
		// columns; 12 widgets also give 2.
		gridLayout1.setRows(7);
		add(myAutoStart, null);
		add(myAdvertise, null);
		add(myCluster, null);
		add(myAllowClientConnections, null);
		add(myAllowNIO, null);
		// The socket and HTTP branches exclude each other. The policy toggle also needs the static
		// runtime flag, which is read only here at build time.
		if (myInterface instanceof nSocketInterface)
		{
			
			if(nRuntime.sEnablePolicyServer)
			{
				myPolicyServer.addListenerToChanges(listener);
				myPolicyServer
						.setValue(((nSocketInterface) myInterface).isPolicyServerEnabled());
				myPolicyServer.setToolTipText("Enables the interface to responded to policy requests"); //$NON-NLS-1$
				add(myPolicyServer, null);
			}
		}
		else
		{
			if (myInterface instanceof nHTTPInterface)
			{
				myAllowHTTP1_1.addListenerToChanges(listener);
				myAllowHTTP1_1.setValue(((nHTTPInterface) myInterface)
						.isHTTP_1_1_Enabled());
				myAllowHTTP1_1.setToolTipText("Enables the interface for HTTP 1.1 support"); //$NON-NLS-1$
				add(myAllowHTTP1_1, null);
				// Uses the interface's NIO value, which equals the NIO widget's value at this
				// point because it was just loaded from the interface.
				myAllowHTTP1_1.setEnabled(myInterface.isAllowNIO());
			}
		}
		// The text fields are added after all the toggles, so they fill the grid cells after them.
		add(myAuthTimeout, null);
		add(myBackLog, null);
		add(myThreadCount, null);
		add(myAlias);
		add(myRXSize);
		add(myTXSize);
		add(mySelectThreadSize);
	}

	/**
	 * Update panel with new interface
	 * @param anInt - new interface
	 */
	@Override
	public void updateConfig(nInterface anInt)
	{
		// Only values and enabled states are refreshed. The widgets on screen stay as jbInit added
		// them for the first interface.
		myInterface = anInt;
		myAutoStart.setValue(myInterface.willAutostart());
		myAdvertise.setValue(myInterface.canAdvertise());
		myAuthTimeout.setValue("" + myInterface.getAuthTimeOut()); //$NON-NLS-1$
		myBackLog.setValue("" + myInterface.getBacklog()); //$NON-NLS-1$
		myThreadCount.setValue("" + myInterface.getThreadCount()); //$NON-NLS-1$
		myAlias.setValue(myInterface.getAdapaterAlias());
		myRXSize.setValue(""+myInterface.getRecvBufferSize()); //$NON-NLS-1$
		myTXSize.setValue(""+myInterface.getSendBufferSize()); //$NON-NLS-1$
		myCluster.setValue(myInterface.isInterRealmAllow());
		myAllowNIO.setValue(myInterface.isAllowNIO());
		mySelectThreadSize.setValue("" + myInterface.getSelectThreadSize()); //$NON-NLS-1$
		mySelectThreadSize.setEnabled(myAllowNIO.getValue());
		myAllowClientConnections.setValue(myInterface.isClientConnectionsAllowed());
		if (myInterface instanceof nSocketInterface)
		{
			// Set whether or not the runtime flag is on; commit ignores this toggle when the flag
			// is off.
			myPolicyServer.setValue(((nSocketInterface) myInterface).isPolicyServerEnabled());
		}
		if (myInterface instanceof nHTTPInterface)
		{
			myAllowHTTP1_1.setValue(((nHTTPInterface) myInterface)
					.isHTTP_1_1_Enabled());
			myAllowHTTP1_1.setEnabled(myInterface.isAllowNIO());
		}
	}

	/**
	 * Called when the user wishes to commit the changes to the interface.	
	 * 
	 * @return true if a commit is necessary, false otherwise.
	 */
	@Override
	public boolean commit() throws Exception
	{
		boolean mustCommit = false;

		// The trimmed alias is compared case-insensitively, with a null stored alias treated as
		// empty. So changing "Host:9000" to "host:9000" is not written, while blanking the field
		// clears the alias by setting it to null.
		String al = myAlias.getValue().trim();
		String orig = myInterface.getAdapaterAlias();
		if (orig == null)
		{
			orig = ""; //$NON-NLS-1$
		}
		if (!al.equalsIgnoreCase(orig))
		{
			if (al.length() == 0)
			{
				myInterface.setAdapterAlias(null);
				mustCommit = true;
			}
			else
			{
				myInterface.setAdapterAlias(al);
				mustCommit = true;
			}
		}

		// Each boolean is written only when the widget differs from the interface, and every write
		// marks the commit as needed.
		if (myInterface.willAutostart() != myAutoStart.getValue())
		{
			myInterface.setAutostart(myAutoStart.getValue());
			mustCommit = true;
		}
		if (myInterface.canAdvertise() != myAdvertise.getValue())
		{
			myInterface.setAdvertise(myAdvertise.getValue());
			mustCommit = true;
		}
		if (myInterface.isInterRealmAllow() != myCluster.getValue())
		{
			myInterface.setInterRealmAllow(myCluster.getValue());
			mustCommit = true;
		}
		// Turning NIO off also unticks HTTP 1.1 here. Because this runs before the HTTP check
		// further down, HTTP 1.1 is switched off in the same commit if it was on.
		if (myInterface.isAllowNIO() != myAllowNIO.getValue())
		{
			mustCommit = true;
			myInterface.setAllowNIO(myAllowNIO.getValue());
			if(!myInterface.isAllowNIO())
			{
				myAllowHTTP1_1.setValue(false);
			}
		}
		if (myInterface.isClientConnectionsAllowed()!= myAllowClientConnections.getValue())
		{
			mustCommit = true;
			myInterface.setAllowClientConnections(myAllowClientConnections.getValue());
		}
		// A blank or non-numeric field makes parseInt throw NumberFormatException out of commit.
		// Setters that already ran, such as the alias and the booleans, have by then changed the
		// interface.
		if (Integer.parseInt(myAuthTimeout.getValue()) != myInterface.getAuthTimeOut())
		{
			myInterface.setAuthTimeOut(Integer.parseInt(myAuthTimeout.getValue()));
			mustCommit = true;
		}
		if (Integer.parseInt(myBackLog.getValue()) != myInterface.getBacklog())
		{
			myInterface.setBacklog(Integer.parseInt(myBackLog.getValue()));
			mustCommit = true;
		}
		if (Integer.parseInt(myThreadCount.getValue()) != myInterface.getThreadCount())
		{
			myInterface.setThreadCount(Integer.parseInt(myThreadCount.getValue()));
			mustCommit = true;
		}
		if (Integer.parseInt(myRXSize.getValue()) != myInterface.getRecvBufferSize())
		{
			myInterface.setRecvBufferSize(Integer.parseInt(myRXSize.getValue()));
			mustCommit = true;
		}
		if (Integer.parseInt(myTXSize.getValue()) != myInterface.getSendBufferSize())
		{
			myInterface.setSendBufferSize(Integer.parseInt(myTXSize.getValue()));
			mustCommit = true;
		}
		if (Integer.parseInt(mySelectThreadSize.getValue()) != myInterface.getSelectThreadSize())
		{
			myInterface.setSelectThreadSize(Integer.parseInt(mySelectThreadSize.getValue()));
			mustCommit = true;
		}
		if (myInterface instanceof nSocketInterface)
		{
			nSocketInterface i = (nSocketInterface) myInterface;
			// A policy-server change is skipped entirely while the runtime flag is off.
			if (nRuntime.sEnablePolicyServer && i.isPolicyServerEnabled() != myPolicyServer.getValue())
			{
				i.enablePolicyServer(myPolicyServer.getValue());
				mustCommit = true;
			}
		}
		else
		{
			if (myInterface instanceof nHTTPInterface)
			{
				nHTTPInterface i = (nHTTPInterface) myInterface;
				if (i.isHTTP_1_1_Enabled() != myAllowHTTP1_1.getValue())
				{
					i.enabled_HTTP_1_1(myAllowHTTP1_1.getValue());
					mustCommit = true;
				}
			}
		}

		// True if at least one setter was called on the interface.
		return mustCommit;
	}

	/**
	 * Cancel button has been pressed.
	 */
	@Override
	public boolean cancel()
	{
		// Changes neither the widgets nor the interface.
		return true;
	}

	/**
	 * stateChanged and keyReleased run the same sync logic, so toggle clicks and typed keys both
	 * recompute which widgets are enabled.
	 */
	private class elementListener implements ChangeListener, KeyListener
	{

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// For HTTP interfaces, turning NIO off disables and unticks HTTP 1.1. Turning NIO back
			// on only enables the toggle again; it does not restore the tick.
			if (myInterface instanceof nHTTPInterface)
			{
				myAllowHTTP1_1.setEnabled(myAllowNIO.getValue());
				if(!myAllowNIO.getValue())
				{
					myAllowHTTP1_1.setValue(false);
				}
			}
			mySelectThreadSize.setEnabled(myAllowNIO.getValue());
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (myInterface instanceof nHTTPInterface)
			{
				myAllowHTTP1_1.setEnabled(myAllowNIO.getValue());
				if(!myAllowNIO.getValue())
				{
					myAllowHTTP1_1.setValue(false);
				}
			}
			mySelectThreadSize.setEnabled(myAllowNIO.getValue());
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
		}

	}
}
