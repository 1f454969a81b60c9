/*
 * Builds events from the form and publishes them on OK, to a channel, a queue or a data group
 * depending on the node's type. The second constructor pre-fills the fields from an existing event
 * and sets isRepublish. That flag both adds the purge check box to the form and lets getResults
 * report it. OkClicked parses the count, then calls createEvent and publish once per event, so
 * each event is built afresh from the current text. Any exception from parsing, building or
 * publishing ends the loop, is shown and logged, and leaves the dialog open.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Publishes events, built from the fields, to a channel, a queue or a data group (a data groups
 * container publishes to the realm's default group). The event may be filled in from an event
 * taken from the store, and then the original may be marked for removal: getResults puts that
 * choice under PURGE. Properties are written one "key=value" per line. The publishing is done on
 * OK; a failure is shown and the dialog stays open.
 */
public class nPublishDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nNode myNode;
	/**
	 * True only when built from an event; it decides whether the purge box is shown and whether
	 * PURGE can be true.
	 */
	private final boolean isRepublish;
	private final JTextField txtTag = new JTextField(25);
	private final JTextField txtTTL = new JTextField("0", 8);
	private final JTextField txtCount = new JTextField("1", 8);
	private final JCheckBox chkPersistent = new JCheckBox("Persistent");
	private final JCheckBox chkPurge = new JCheckBox("Remove the original event");
	private final JTextArea txtData = new JTextArea(6, 30);
	private final JTextArea txtProperties = new JTextArea(4, 30);
	private boolean wasCancelled = false;

	public nPublishDialog(Frame aParent, nNode aNode)
	{
		this(aParent, aNode, null);
	}

	/**
	 * @param aEvent the event the fields start from, or null for empty fields
	 */
	public nPublishDialog(Frame aParent, nNode aNode, nConsumeEvent aEvent)
	{
		super(aParent, aNode.getName());
		myNode = aNode;
		isRepublish = aEvent != null;
		setTitle("Publish to " + aNode.getName());
		setName("Publish Event");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		// Filling runs after the layout and overwrites the defaults, such as the TTL of "0".
		if (aEvent != null) fill(aEvent);
		pack();
	}

	public void initOtherComponents()
	{
		txtTag.setName("Tag");
		txtTTL.setName("TTL");
		txtCount.setName("Count");
		chkPersistent.setName("Persistent");
		chkPurge.setName("Purge");
		txtData.setName("Data");
		txtProperties.setName("Properties");
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel("Tag:"));
		fields.add(txtTag);
		fields.add(new JLabel("TTL (ms):"));
		fields.add(txtTTL);
		fields.add(new JLabel("Number of events:"));
		fields.add(txtCount);
		fields.add(chkPersistent);
		// An empty label holds the grid cell when there is no purge box, keeping the two-column
		// rows aligned.
		fields.add(isRepublish ? chkPurge : new JLabel(""));
		JPanel data = new JPanel(new BorderLayout());
		data.setBorder(BorderFactory.createTitledBorder("Event data"));
		data.add(new JScrollPane(txtData), BorderLayout.CENTER);
		JPanel props = new JPanel(new BorderLayout());
		props.setBorder(BorderFactory.createTitledBorder("Event properties (key=value per line)"));
		props.add(new JScrollPane(txtProperties), BorderLayout.CENTER);
		JPanel centre = new JPanel(new BorderLayout());
		centre.add(data, BorderLayout.CENTER);
		centre.add(props, BorderLayout.SOUTH);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.NORTH);
		getContentPane().add(centre, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	private void fill(nConsumeEvent aEvent)
	{
		if (aEvent.getEventTag() != null) txtTag.setText(aEvent.getEventTag());
		// Event data is shown as UTF-8 text, and createEvent encodes it back the same way.
		if (aEvent.getEventData() != null) txtData.setText(new String(aEvent.getEventData(), StandardCharsets.UTF_8));
		txtTTL.setText(String.valueOf(aEvent.getTTL()));
		chkPersistent.setSelected(aEvent.isPersistant());
		nEventProperties props = aEvent.getProperties();
		if (props != null)
		{
			StringBuilder sb = new StringBuilder();
			Enumeration keys = props.getKeysAsStrings();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				// Each property becomes one key=value line, the form parseProperties reads back.
				sb.append(key).append('=').append(props.get(key)).append('\n');
			}
			txtProperties.setText(sb.toString());
		}
	}

	/**
	 * @return the properties in the text, or null when there are none; a line without '=' is
	 *         refused
	 */
	static nEventProperties parseProperties(String aText)
	{
		// Stays null while no non-blank line is seen, so blank text gives an event without
		// properties.
		nEventProperties props = null;
		for (String line : aText.split("\n"))
		{
			if (line.trim().length() == 0) continue;
			int eq = line.indexOf('=');
			// An index of 0 refuses a line starting with '=', which would give an empty key, as
			// well as a line with no '=' at all.
			if (eq <= 0) throw new IllegalArgumentException("Property line \"" + line + "\" is not key=value");
			if (props == null) props = new nEventProperties();
			// Only the first '=' splits the line, and only the key is trimmed, so "a = b=c" gives
			// key "a" and value " b=c".
			props.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
		return props;
	}

	nConsumeEvent createEvent()
	{
		// A TTL that is not a whole number throws here, and OkClicked shows the error.
		long ttl = Long.parseLong(txtTTL.getText().trim());
		byte[] data = txtData.getText().getBytes(StandardCharsets.UTF_8);
		nEventProperties props = parseProperties(txtProperties.getText());
		nConsumeEvent event = props == null ? new nConsumeEvent(txtTag.getText(), data)
				: new nConsumeEvent(txtTag.getText(), props, data);
		event.setTTL(ttl);
		event.setPersistant(chkPersistent.isSelected());
		return event;
	}

	public void OkClicked()
	{
		try
		{
			int count = Integer.parseInt(txtCount.getText().trim());
			// A count of 3 publishes three separate events; a count of 0 or less publishes none
			// and still closes the dialog. If the third of five fails, the first two stay
			// published.
			for (int i = 0; i < count; i++)
			{
				publish(createEvent());
			}
		}
		catch (Exception e)
		{
			// Falls back to toString when the exception has no message.
			JOptionPane.showMessageDialog(this, e.getMessage() == null ? e.toString() : e.getMessage(), "Event Publish Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
			return;
		}
		setVisible(false);
		dispose();
	}

	private void publish(nConsumeEvent aEvent) throws Exception
	{
		// Channels take the event through publish, queues through push.
		if (myNode instanceof nLeafNode)
		{
			nLeafNode leaf = (nLeafNode) myNode;
			nSession session = leaf.getRealm().getSession();
			if (leaf.isChannel())
			{
				session.findChannel(leaf.getAttributes()).publish(aEvent);
			}
			else
			{
				session.findQueue(leaf.getAttributes()).push(aEvent);
			}
		}
		else if (myNode instanceof nDataGroupNode || myNode instanceof nDataGroupsContainer)
		{
			nDataGroup group = myNode instanceof nDataGroupNode ? ((nDataGroupNode) myNode).getDataGroup()
					: ((nDataGroupsContainer) myNode).getDefaultDataGroup().getDataGroup();
			((nContainer) myNode).getRealmNode().getSession().writeDataGroup(aEvent, group);
		}
		else
		{
			// Any other node type is refused here, and OkClicked shows the message.
			throw new IllegalArgumentException("Events can not be published to " + myNode.getName());
		}
	}

	public void CancelClicked()
	{
		wasCancelled = true;
		setVisible(false);
		dispose();
	}

	public void getResults(Hashtable aResults)
	{
		// Always puts a Boolean, even after a cancel; it is true only for a republish with the box
		// checked.
		aResults.put("PURGE", Boolean.valueOf(isRepublish && chkPurge.isSelected()));
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
