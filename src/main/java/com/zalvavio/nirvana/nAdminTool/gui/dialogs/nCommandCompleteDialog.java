/*
 * Shows a small non-modal dialog with a 0–100 progress bar and a Cancel button, and serves as an
 * nCommandStatus callback. The running command calls status with its progress, and the value
 * returned tells it whether to continue. Clicking Cancel, releasing Escape on the focused button,
 * or closing the window all set the shared cont flag to false. From then on status returns false
 * and wasCancelled returns true.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.nirvana.nAdminAPI.nCommandStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class nCommandCompleteDialog extends javax.swing.JDialog
		implements nCommandStatus
{
	private final javax.swing.JPanel panel1 = new javax.swing.JPanel();
	private final javax.swing.JProgressBar jProgressBar1 = new javax.swing.JProgressBar();
	private final java.awt.BorderLayout borderLayout1 = new java.awt.BorderLayout();
	private final javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
	private final javax.swing.JButton Cancel = new javax.swing.JButton();
	/**
	 * Shared cancel flag. It is volatile so that a write made on the Swing event thread is seen by
	 * whichever thread calls status.
	 */
	private volatile boolean cont = true;

	public nCommandCompleteDialog(Frame _parent, String _title)
	{
		// Non-modal (false), so showing the dialog does not block, and the caller can keep running
		// and report progress.
		super(_parent, _title, false);
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Returns true if the user cancelled the operation.
	 */
	public boolean wasCancelled()
	{
		return !cont;
	}

	/**
	 * Component initialization
	 */
	void jbInit()
	{
		this.jProgressBar1.setMaximum(100);
		this.jProgressBar1.setMinimum(0);
		this.panel1.setLayout(this.borderLayout1);
		this.Cancel.setToolTipText("");
		this.Cancel.setText("Cancel");
		this.Cancel.addKeyListener(new java.awt.event.KeyListener()
		{
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
			}
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
			}
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				// Escape counts only when released while the Cancel button has keyboard focus.
				if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
				{
					nCommandCompleteDialog.this.cont = false;
				}
			}
		});
		// The button's action goes through the separate adapter class to Cancel_actionPerformed.
		this.Cancel.addActionListener(new nCommandCompleteDialog_Cancel_actionAdapter(this));
		this.panel1.setMaximumSize(new Dimension(250, 80));
		this.panel1.setMinimumSize(new Dimension(250, 70));
		this.panel1.setPreferredSize(new Dimension(250, 70));
		this.setResizable(false);
		this.getContentPane().add(this.panel1, BorderLayout.CENTER);
		// The progress bar fills the centre of panel1, and the button panel sits below it.
		this.panel1.add(this.jProgressBar1, BorderLayout.CENTER);
		this.panel1.add(this.jPanel1, BorderLayout.SOUTH);
		this.jPanel1.add(this.Cancel, null);
		// Closing the window counts as cancelling. The window is only marked cancelled here, not
		// disposed.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				nCommandCompleteDialog.this.cont = false;
			}
		});

	}
	@Override
	public boolean status(int _percentageComplete, long _cookie)
	{
		this.jProgressBar1.setValue(_percentageComplete);
		return this.cont;
	}

	void Cancel_actionPerformed(ActionEvent e)
	{
		this.cont = false;
	}
}
