/*
 * Lets the user pick a descriptor file and, on OK, sends its bytes through the realm's session as
 * the new protobuf definitions of the node's channel or queue. chooseFile only records the
 * selection in myFile and the label. Nothing is read until OkClicked, which looks the destination
 * up at that moment. getResults reports the file name only when a file was chosen and the dialog
 * was not cancelled.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Replaces the protobuf descriptor set of a channel or queue with one read from a file chosen
 * here. The update is sent on OK; a failure is shown and the dialog stays open. getResults puts
 * the file's name under DESCRIPTOR.
 */
public class nProtobufEditDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nLeafNode myLeaf;
	private final JLabel lblFile = new JLabel("No file chosen");
	/**
	 * One chooser is kept for the dialog's life, so reopening it starts in the directory used
	 * last.
	 */
	private final JFileChooser myChooser = new JFileChooser();
	private File myFile = null;
	private boolean wasCancelled = false;

	public nProtobufEditDialog(Frame aParent, nLeafNode aLeaf)
	{
		super(aParent, aLeaf.getName());
		myLeaf = aLeaf;
		setTitle("Update protobuf descriptor of " + aLeaf.getName());
		setName("Update Protobuf");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	public void initOtherComponents()
	{
		// The label shows the first current descriptor name, if there is one, until a file is
		// chosen.
		String[] names = myLeaf.getAttributes().getProtobufDescriptorNames();
		if (names != null && names.length > 0) lblFile.setText("Current: " + names[0]);
		lblFile.setName("Descriptor");
		JButton choose = new JButton("Choose descriptor file...");
		choose.setName("Choose");
		choose.addActionListener(e -> chooseFile());
		JPanel form = new JPanel(new BorderLayout(5, 5));
		form.setBorder(BorderFactory.createTitledBorder("Protobuf descriptor set"));
		form.add(lblFile, BorderLayout.CENTER);
		form.add(choose, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	private void chooseFile()
	{
		// Cancelling the chooser keeps any earlier choice in myFile.
		if (myChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			myFile = myChooser.getSelectedFile();
			lblFile.setText(myFile.getName());
		}
	}

	public void OkClicked()
	{
		if (myFile == null)
		{
			JOptionPane.showMessageDialog(this, "No descriptor file chosen", "Protobuf Update Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try
		{
			// The whole file is sent as a single descriptor set, in an array of one.
			byte[][] sets = new byte[][] {fFile.readAllBytes(myFile)};
			nSession session = myLeaf.getRealm().getSession();
			// The node's attributes locate it on the session as a channel or, otherwise, as a
			// queue.
			nAbstractChannel channel = myLeaf.isChannel() ? session.findChannel(myLeaf.getAttributes())
					: session.findQueue(myLeaf.getAttributes());
			channel.updateProtobufDefinitions(sets);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Protobuf Update Error", JOptionPane.ERROR_MESSAGE);
			// The error is also logged before returning, so the dialog stays open for another
			// file.
			nConstants.logger.error(e);
			return;
		}
		setVisible(false);
		dispose();
	}

	public void CancelClicked()
	{
		wasCancelled = true;
		setVisible(false);
		dispose();
	}

	public void getResults(Hashtable aResults)
	{
		// Only the file's name is reported, not its path.
		if (myFile != null && !wasCancelled) aResults.put("DESCRIPTOR", myFile.getName());
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
