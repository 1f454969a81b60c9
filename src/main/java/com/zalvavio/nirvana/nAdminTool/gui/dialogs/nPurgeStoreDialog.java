/*
 * Shows a Swing dialog that collects a start EID, an end EID and a filter for one node, and passes
 * the purge to an nPurgeHelper built from that node. The constructor builds the widgets. Then
 * setup either locks all three fields for a full purge or enables them. OK runs OkClicked: a full
 * purge asks for confirmation first; otherwise setParams parses the fields into from, to and
 * purgeFilter, and their combination picks purgeWithFilter, purgeFromTo or purgeFromToWithFilter.
 * Validation messages and exceptions from those three calls leave the dialog open, while Cancel
 * and other OK outcomes hide and dispose it.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nPurgeHelper;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

class nPurgeStoreDialog
	extends nBaseDialog
{

	private nPurgeHelper purger;

	private JTextField txtFilter;

	private JTextField txtFrom;

	private JTextField txtTo;

    /**
     * Set once by the constructor; when true, OK performs a confirmed full purge and the three
     * text fields are never parsed.
     */
    private boolean purgeAll = false;
    private boolean wasCancelled = false;
    /**
     * -2 marks a start entry that could not be parsed. to also stays -2 when End EID is blank or
     * not a number, which OkClicked reads as "no range given".
     */
    private long from = 0;
    private long to = -2;
    private String purgeFilter = null;
    /**
     * Drives the success message in OkClicked. It is set false by Cancel, a declined full-purge
     * confirmation, purgeAll returning false, or an exception.
     */
    private boolean isSuccessful = true;

    nPurgeStoreDialog(Frame parent, nNode node, boolean purgeall)
	{
		super(parent, node.getName());

        this.purgeAll = purgeall;
		purger = new nPurgeHelper(node);
		// The title needs the helper's node type and name, so it can only be set once purger
		// exists.
		this.setTitle("Purge " + purger.getNodeType() + " " + purger.getNodeName());
		initComponents();
        // setup must follow initComponents because it writes to text fields that are created
        // there; calling it first would throw NullPointerException.
        setup();
    }

    private void setup()
	{
		if (purgeAll)
		{
            // These texts are only shown, because OkClicked skips setParams when purgeAll is set.
            txtFrom.setText("PURGE ALL");
			txtTo.setText("PURGE ALL");
			txtFilter.setText("PURGE ALL");

			txtFrom.setEnabled(false);
			txtTo.setEnabled(false);
			txtFilter.setEnabled(false);
		}
		else
		{
			txtFilter.setEnabled(true);
			txtFrom.setEnabled(true);
			txtTo.setEnabled(true);
		}
	}

	public void getResults(Hashtable table)
	{

	}

    public boolean wasCancelled()
	{

		return wasCancelled;
    }

    public void CancelClicked()
	{

        // The flags are set before dispose so they are already final when the window goes away.
        isSuccessful = false;
		this.setVisible(false);
		wasCancelled = true;
		dispose();
	}
	/**
	 * A blank Start EID gives 0, and one that is not a number gives -2, which OkClicked refuses
	 * for a range. Blank start, end "100" and no filter gives purgeFromTo(0, 100).
	 */
	private void setParams()
	{
		from = 0;
		try
		{
			// Long.parseLong rejects padding, so "5 " fails here; its trimmed text is not blank,
			// so from becomes -2.
			from = Long.parseLong(txtFrom.getText());
		}
		catch(Exception e)
		{
			if (txtFrom.getText().trim().length() > 0) from = -2;
		}
		// Reset on every call so a value from an earlier OK press cannot leak into this one.
		to = -2;
		try
		{
			to = Long.parseLong(txtTo.getText());
		}
		catch(Exception e)
		{
			// The return still runs the finally block, so purgeFilter is refreshed whatever End
			// EID holds. Example: end "abc", filter "x>1" gives to = -2 and purgeFilter "x>1".
			return;
		}
		finally
		{
			purgeFilter = txtFilter.getText();;
		}
	}

	private void purgeAll()
	{
		try
		{
			int retVal =  JOptionPane.showConfirmDialog(this, "Are you sure you want to purge ALL events from the "+purger.getNodeType()+" ["+purger.getNodeName()+"]", "Warning", JOptionPane.YES_NO_OPTION);
			
			// Any answer other than Yes, including closing the confirm box, sets isSuccessful
			// false. That only suppresses the success message, because OkClicked still closes the
			// dialog.
			if ((retVal == JOptionPane.YES_OPTION )) 
 				isSuccessful = purger.purgeAll();
			else
				isSuccessful = false;
		}
		catch(Exception e)
		{
				isSuccessful = false;
				// Errors are reported here instead of thrown, so OkClicked's catch never sees them
				// and the dialog closes after this message.
				JOptionPane.showMessageDialog(this, "Purge caused an error " + e.getMessage(), "Purge Error", JOptionPane.ERROR_MESSAGE);
		}
	}

    public void OkClicked()
	{

        // Reset because a failed OK leaves the dialog open for another try with isSuccessful still
        // false.
        isSuccessful = true;
        try
		{
			if (purgeAll)
			{
				purgeAll();
			}
			else
			{
				setParams();
				// A missing end EID means a filter-only purge, and any start EID is ignored.
				// Example: start "10", end blank, filter "a" calls purgeWithFilter("a").
				if (to == -2)
				{
					if(purgeFilter != null && purgeFilter.length()>0)
						purger.purgeWithFilter(purgeFilter);
					else
					{
						JOptionPane.showMessageDialog(this, "Invalid entry for end EID", "Purge Error", JOptionPane.ERROR_MESSAGE);
						// Returning without dispose keeps the dialog open so the entry can be
						// corrected.
						return;
					}
				}
				else if (from == -2)
				{
					JOptionPane.showMessageDialog(this, "Invalid entry for start EID", "Purge Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				else
				{
					// An empty filter text gives a plain range purge, for example purgeFromTo(0,
					// 100).
					if(purgeFilter == null || purgeFilter.length()<=0)
					{
						purger.purgeFromTo(from,to);
					}
					else
					{
						//filtering on durables not currently supported.
						if(purger.getNodeType().equals(nPurgeHelper.NodeType.CHANNEL.toString()) ||
							purger.getNodeType().equals(nPurgeHelper.NodeType.QUEUE.toString()) )
							{
								purger.purgeFromToWithFilter(from,to,purgeFilter);
							}
						else
						{
							JOptionPane.showMessageDialog(this, "Cannot purge with startEID , endEID and Filter on a durable.", "Purge Unsupported Operation", JOptionPane.INFORMATION_MESSAGE);
							return;
						}
					}
				}
			}
			
        }
        catch(Exception e)
		{
            // Exceptions from the range and filter purges land here and leave the dialog open.
            JOptionPane.showMessageDialog(this, "Purge caused an error " + e.getMessage(), "Purge Error", JOptionPane.ERROR_MESSAGE);
            isSuccessful = false;
            return;
        }

        // Outside a full purge, isSuccessful is still true at this point whenever the purge calls
        // returned without throwing.
        if (isSuccessful) JOptionPane.showMessageDialog(this, "Successfully purged events", "Purge Success", JOptionPane.INFORMATION_MESSAGE);
        setVisible(false);
        dispose();
	}

	public void initOtherComponents()
	{

	}

    private void initComponents()
	{
		JPanel pChanAttributes = new JPanel();
		JLabel lblFrom = new JLabel();
		JLabel lblTo = new JLabel();
		JLabel lblFilter = new JLabel();
		txtFrom = new JTextField();
        txtTo = new JTextField();
        txtFilter = new JTextField();
        JButton okButton = new JButton();
        JButton cancelButton = new JButton();

        // The frame's close box does nothing, so wasCancelled is set through the Cancel button
        // rather than by closing the window.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        pChanAttributes.setBorder(BorderFactory.createTitledBorder("Purge Attributes"));
        pChanAttributes.setName("pChanAttributes");
        pChanAttributes.setOpaque(false);

        lblFrom.setText("Start EID:");
        lblFrom.setName("lblFrom");

        lblTo.setText("End EID:");
        lblTo.setName("lblTo");

        lblFilter.setText("Filter:");
        lblFilter.setName("lblFilter");

        txtFrom.setName("txtFrom");

        txtTo.setName("txtTo");

        txtFilter.setName("txtFilter");

 		GroupLayout pChanAttributesLayout = new GroupLayout(pChanAttributes);
 		pChanAttributes.setLayout(pChanAttributesLayout);
 		// Labels sit in a leading column and the text fields in a stretchable column beside it;
 		// the 32-pixel gap after lblTo pads it out to the width of the other labels.
 		pChanAttributesLayout.setHorizontalGroup(
 			pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
 			.add(pChanAttributesLayout.createSequentialGroup()
 				.addContainerGap()
 				.add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
 					.add(pChanAttributesLayout.createSequentialGroup()
 						.add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
 							.add(lblFrom, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
 							.add(lblFilter, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
 						.addPreferredGap(LayoutStyle.RELATED)
)
 					.add(pChanAttributesLayout.createSequentialGroup()
 						.add(lblTo, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
 						.add(32, 32, 32))
)
 				.add(pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
 					.add(GroupLayout.TRAILING, txtTo, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
 					.add(txtFrom, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
 					.add(txtFilter, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE))
 				.addContainerGap())
		);
 		pChanAttributesLayout.setVerticalGroup(
 			pChanAttributesLayout.createParallelGroup(GroupLayout.LEADING)
 			.add(pChanAttributesLayout.createSequentialGroup()
 				.add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
 					.add(lblFrom)
 					.add(txtFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
 				.addPreferredGap(LayoutStyle.RELATED)
 				.add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
 					.add(lblTo)
 					.add(txtTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
 				.addPreferredGap(LayoutStyle.RELATED)
 				.add(pChanAttributesLayout.createParallelGroup(GroupLayout.BASELINE)
 					.add(txtFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
 					.add(lblFilter))
 				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
  		okButton.setText("OK");
        okButton.setPreferredSize(new Dimension(65, 23));
        // The listeners delegate to the public OkClicked and CancelClicked, so the same actions
        // can also be started without the buttons.
        okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				okBtnAction(evt);
			}
		}
);
 		cancelButton.setText("Cancel");
        cancelButton.setMaximumSize(new Dimension(47, 23));
        cancelButton.setMinimumSize(new Dimension(47, 23));
        cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				cancelBtnAction(evt);
			}
		}
);
 		GroupLayout layout = new GroupLayout(getContentPane());
 		getContentPane().setLayout(layout);
 		layout.setHorizontalGroup(
 			layout.createParallelGroup(GroupLayout.LEADING)
 			.add(layout.createSequentialGroup()
 				.addContainerGap()
 				.add(layout.createParallelGroup(GroupLayout.LEADING)
 					.add(GroupLayout.TRAILING, pChanAttributes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
 					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
 						.add(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
 						.addPreferredGap(LayoutStyle.RELATED)
 						.add(cancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
 				.addContainerGap())
		);
 		layout.setVerticalGroup(
 			layout.createParallelGroup(GroupLayout.LEADING)
 			.add(layout.createSequentialGroup()
 				.addContainerGap()
 				.add(pChanAttributes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
 				.addPreferredGap(LayoutStyle.RELATED)
 				.add(layout.createParallelGroup(GroupLayout.BASELINE)
 					.add(okButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
 					.add(cancelButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
 				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
        // pack runs after both layouts are set so the non-resizable dialog takes its preferred
        // size.
        pack();
    }

    private void cancelBtnAction(ActionEvent event)
	{

		CancelClicked();
	}

    private void okBtnAction(ActionEvent event)
	{

		OkClicked();
    }
}
