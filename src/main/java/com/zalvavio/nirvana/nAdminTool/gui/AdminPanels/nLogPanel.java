/*
 * Shows log messages from the selected realm node or cluster node and can copy them to a file as
 * they arrive. register attaches the panel as a log listener on a realm node or as a listener on a
 * cluster node. Each report goes to the file stream first, while one is open, and then to the
 * on-screen log. The button toggles streaming: starting picks a file, writes a header and then the
 * messages already on screen, and stopping closes the stream. The panel's own monitor guards the
 * stream reference between reports and the button handler.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fLogPanel;
import com.zalvavio.nirvana.nAdminAPI.nClusterEventListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nLogListener;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nFileStream;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class nLogPanel
	extends nBaseAdminPanel
	implements nLogListener, nClusterEventListener
{
	/**
	 * Advanced log panel
	 * 
	 * @see fLogPanel
	 */
	private final fLogPanel myLogPanel = new fLogPanel(500);
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nNode myNode;
	private final JPanel jPanel1 = new JPanel();
	private final JPanel jPanel2 = new JPanel();
	private final BorderLayout borderLayout2 = new BorderLayout();
	private final JButton SaveToFile = new JButton();
	private final JPanel jPanel3 = new JPanel();
	private final JLabel FileName = new JLabel();
	private final GridLayout gridLayout1 = new GridLayout();
	/**
	 * Non-null only while streaming; read and replaced only while holding this panel's monitor.
	 */
	private nFileStream myFileStream;
	/**
	 * Icons for the button's start and stop states.
	 */
	private final ImageIcon startStream = fIconLoader.loadSmallImageIcon("document_export.png");
	private final ImageIcon stopStream = fIconLoader.loadSmallImageIcon("document_move.png");


	/**
	 * Constructor
	 * 
	 */
	public nLogPanel()
	{
		// Any exception from building the layout is discarded.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
		}
	}
	 
	/**
	 * 
	 * @return The tab icon for this panel
	 * 
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getTabIcon()
	 */
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("report.png");
	}
		/**
		 * Initialise this object
		 * 
		 */
		void jbInit()
		{
		 // The button sits at the left of a bordered bar along the top, with the file-name label
		 // beside it, and the log list fills the rest of the panel.
		 this.setLayout(borderLayout1);
		 this.setToolTipText("This panel shows the logfile messages for the selected Universal Messaging Realm Server");
		 myLogPanel.setBackground(this.getBackground());
		 jPanel1.setLayout(borderLayout2);
		 SaveToFile.setToolTipText("Stream the contents to a file");
		 SaveToFile.setIcon(startStream);
		 SaveToFile.setText("Start Stream");
		 SaveToFile.addActionListener(new ActionListener()
		 {
		  public void actionPerformed(ActionEvent e)
		  {
		   SaveToFile_actionPerformed(e);
		  }
		 });
		 FileName.setText("Press to start streaming to file");
		 jPanel3.setLayout(gridLayout1);
		 jPanel1.setBorder(BorderFactory.createEtchedBorder());
		 jPanel1.add(jPanel2, BorderLayout.WEST);
		 jPanel2.add(SaveToFile, null);
		 this.add(myLogPanel, BorderLayout.CENTER);
		 this.add(jPanel1, BorderLayout.NORTH);
		 jPanel1.add(jPanel3, BorderLayout.CENTER);
		 jPanel3.add(FileName, null);
		}
		 
		/**
		 * 
		 * @return The string name of this panel
		 */
	public String getName()
	{
		return ("Logfile");
	}
		/**
		 * 
		 * @return The node being viewed by this panel
		 */
	public nNode getNode()
	{
		return (myNode);
	}
		/**
		 * De-register from the node this panel is viewing
		 */
	public void deregister()
	{
		// The listener is removed in the same way it was added for the node's type; errors from
		// the realm call are ignored.
		if (myNode != null)
		{
			if(myNode instanceof nRealmNode)
			{
				try
				{
					((nRealmNode)myNode).delLogListener(this);
				}
				catch (Exception ex)
				{
				}
			}
			else if(myNode instanceof nClusterNode)
			{
				((nClusterNode)myNode).delListener(this);
			}
			myNode = null;
		}
	}
		
		/**
		 * Register this panel with the specified node
		 * 
		 * @param t
		 *                The nNode that this object is viewing
		 */
	public void register(nNode t)
	{
		// Only realm and cluster nodes are accepted; any other type leaves myNode unchanged, and
		// an earlier node is not detached here.
		if(t instanceof nRealmNode)
		{
			myNode = t;
			try
			{
				((nRealmNode)myNode).addLogListener(this);
			}
			catch (Exception ex)
			{
			}
		}
		else if(t instanceof nClusterNode)
		{
			myNode = t;
			try
			{
				
				((nClusterNode)myNode).addListener(this);
			}
			catch (Exception ex)
			{
			}
		}
	}
	/**
	 * Event notification
	 * 
	 * @param message
	 *                The event logfile message for the selected
	 *                nRealmNode
	 *                @see nLogListener
	 */
	public void report(String message)
	{
		// Holding the lock keeps the button handler from swapping or stopping the stream in the
		// middle of a message.
		synchronized(this)
		{
			if(myFileStream != null)
			{
				myFileStream.stream(message);
			}
			myLogPanel.report(message);
		}

	}
	/**
	 * Event notification
	 * 
	 * @param node
	 *                The node who is sending the event
	 * @param message
	 *                The event logfile message for the specified nRealmNode
	 */
	public void report(String node, String message)
	{
		// The node name is prefixed, e.g. node r1 with message started gives r1:>started.
		report(node + ":>" + message);
	}
	/**
	 * 
	 * @param e
	 */
	private void SaveToFile_actionPerformed(ActionEvent e)
	{
		// A null stream means streaming is off, so the click starts it; otherwise the click stops
		// it.
		if(myFileStream == null)
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setAcceptAllFileFilterUsed(true);
			if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			{

				if(chooser.getSelectedFile().exists())
				{
					// Only an explicit No cancels; closing the dialog goes on and overwrites the
					// file.
					if(JOptionPane.showConfirmDialog(this, "Do you wish to overwrite " + chooser.getSelectedFile() + "?", "Log Streaming - Overwrite file", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					{
						return;
					}
				}
				Exception failure = null;
				synchronized(this)
				{
					// An exception from here on clears the stream. It is reported once the lock
					// is released.
					myFileStream = new nFileStream(chooser.getSelectedFile().getAbsolutePath());
					try
					{
         					// The stream is started before anything is written, then a banner with
         					// the start time goes first.
         					myFileStream.start();
						myFileStream.stream("");
						myFileStream.stream("=================================================================");
						myFileStream.stream("");
						Date d = new Date();
						myFileStream.stream("Universal Messaging log file stream started " + d.toString());
						myFileStream.stream("");
						myFileStream.stream("=================================================================");


						SaveToFile.setText("Stop");
						SaveToFile.setIcon(stopStream);
						FileName.setText(myFileStream.getName());

                        // Messages already on screen are written from the last index of the list
                        // model down to 0; each element must be a JLabel.
                        for(int i = myLogPanel.getModel().getSize()-1; i >= 0; i--){
                            myFileStream.stream(((JLabel)myLogPanel.getModel().getElementAt(i)).getText());
                        }
					}
					catch (Exception ex)
					{
						failure = ex;
						// Clearing the stream stops report from writing to it; the button and
						// label are reset below, outside the lock.
						myFileStream = null;
					}
				}
				if(failure != null)
				{
					FileName.setText("Press to start streaming to file");
					SaveToFile.setText("Start Stream");
					SaveToFile.setIcon(startStream);
					JOptionPane.showMessageDialog(this, "Unable to stream to " + chooser.getSelectedFile() + ": " + failure.getMessage(), "Log Streaming", JOptionPane.ERROR_MESSAGE);
				}

			}
		}
		else
		{
			synchronized(this)
			{
				// Stopping under the lock means no report can write to a closed stream.
				myFileStream.stop();
				myFileStream = null;
			}
			FileName.setText("Press to start streaming to file");
			SaveToFile.setText("Start Stream");
			SaveToFile.setIcon(startStream);
		}
	}
	/**
	 * The cluster event callbacks do nothing; cluster nodes contribute only their log reports.
	 */
	public void memberAdded(nRealmNode arg0)
	{
	}
	public void memberDeleted(nRealmNode arg0)
	{
	}
	@Override
	public void quorumReached(nRealmNode arg0)
	{
	}
	@Override
	public void quorumLost()
	{
		
	}
	@Override
	public void statusUpdate(nClusterStatus status)
	{
		
	}
	@Override
	public void stateChange(nRealmNode arg0, String arg1) {
	}
}
