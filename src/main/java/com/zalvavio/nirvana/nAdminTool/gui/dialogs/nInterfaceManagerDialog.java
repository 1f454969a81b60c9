/*
 * Shows one interface's name and status and lets the user start or stop it, offering only the
 * button that fits the current status plus Cancel. The constructor stores the status and message,
 * sets the title, then calls jbInit and pack. jbInit builds a details row and a buttons row. Each
 * button handler records an action code in myAction and closes the dialog. The caller reads that
 * code through getResults; Cancel or closing the window leaves the default INTERFACE_CANCEL value
 * of 2.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class nInterfaceManagerDialog extends JDialog
{
	private final JPanel mainPanel = new JPanel();
	private final JLabel lblInterfaceName = new JLabel( "Interface Name " );
	private final JLabel lblInterface = new JLabel();
	private final JLabel lblStatus = new JLabel( "Interface Status " );
	private final JLabel lblStatusText = new JLabel();
	private final JPanel details = new JPanel();
	private final JPanel buttons = new JPanel();
	private final JButton start = new JButton( "Start" );
	private final JButton stop = new JButton( "Stop" );
	private final JButton cancel = new JButton( "Cancel" );

	private final String myInterfaceName;
	private final String myStatusMsg;
	/**
	 * Starts as cancel, so closing the window without a button click reports no action.
	 */
	private int myAction = INTERFACE_CANCEL;
	private final int status;
	/**
	 * Indexed directly by status, so status must be 0 to 3; 2 shows "Paused".
	 */
	private static final String states[] = { "Stopped", "Started", "Paused", "Error" };

	/**
	 * Action codes stored under ACTION; the private cancel code 2 shares this number space.
	 */
	public static final int INTERFACE_STOP = 0;
	public static final int INTERFACE_START = 1;

	private static final int INTERFACE_CANCEL = 2;
	private static final int INTERFACE_STOPPED = 0;
	private static final int INTERFACE_STARTED = 1;
	private static final int INTERFACE_ERROR = 3;
	public static final String ACTION = "ACTION";

	public nInterfaceManagerDialog( Frame frame, String interfazeName, int interfaceStatus, boolean modal, String statusMsg )
	{
		// The superclass title is the bare name; it is replaced just below.
		super( frame, interfazeName, modal );
		
		status = interfaceStatus;
		myInterfaceName = interfazeName;
		String title = null;
		
		// Status 0 gives a "Start interface" title and 1 gives "Stop interface"; paused or error
		// leaves title null.
		if( status == 0 )
		{
			title = "Start interface : " + myInterfaceName;
		}
		else if( status == 1 )
		{
			title = "Stop interface : " + myInterfaceName;
		}

		setTitle( title );

		myStatusMsg = statusMsg;
		setResizable( false );
		
		try
		{
			// A layout failure is only logged, so the constructor still returns a dialog.
			jbInit();
			pack();
		}
		catch( Exception ex )
		{
			nConstants.logger.error( ex );
		}
	}

	public void getResults( Hashtable results )
	{
		// Stores myAction as an Integer; results must be non-null here.
		results.put( ACTION, myAction );
	}

	void jbInit()
	{
		mainPanel.setLayout( new GridLayout( 2, 1 ) );

		// The handlers listen for mouse clicks rather than action events.
		start.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				start_mouseClicked( e );
			}
		} );
		stop.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				stop_mouseClicked( e );
			}
		} );
		cancel.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				cancel_mouseClicked( e );
			}
		} );

		getContentPane().add( mainPanel );
		details.setLayout( new GridLayout( 2, 2 ) );
		buttons.setLayout( new GridLayout( 1, 3 ) );

		lblInterface.setText( myInterfaceName );
		details.add( lblInterfaceName );
		details.add( lblInterface );
		details.add( lblStatus );
		details.add( lblStatusText );

		// Only the error status 3 appends the message, e.g. "Error:" followed by statusMsg.
		if( status == INTERFACE_ERROR )
		{
			lblStatusText.setText( states[status] + ":" + myStatusMsg );
		}
		else
		{
			lblStatusText.setText( states[status] );
		}

		// Only a started interface gets Stop; stopped, paused and error all get Start. The other
		// button is never added, so two buttons show.
		if( status == INTERFACE_STARTED )
		{
			start.setEnabled( false );

			buttons.add( stop );
			stop.setEnabled( true );
		}
		else
		{
			start.setEnabled( true );

			buttons.add( start );
			stop.setEnabled( false );
		}

		buttons.add( cancel );

		mainPanel.add( details );
		mainPanel.add( buttons );
	}

	void cancel_mouseClicked( MouseEvent e )
	{
		setVisible( false );
		dispose();
	}

	void start_mouseClicked( MouseEvent e )
	{
		// Records 1 for the caller before the dialog closes.
		myAction = INTERFACE_START;
		setVisible( false );
		dispose();
	}

	void stop_mouseClicked( MouseEvent e )
	{
		// Records 0 for the caller before the dialog closes.
		myAction = INTERFACE_STOP;
		setVisible( false );
		dispose();
	}
}
