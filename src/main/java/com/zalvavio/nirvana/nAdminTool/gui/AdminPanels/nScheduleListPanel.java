/*
 * Shows a realm's scheduler manager as an admin panel, with a table of schedulers above a config
 * panel in a vertical split and Add and Delete buttons below the table. register calls deregister,
 * fetches the manager from the realm node, observes it and each scheduler, builds the table model,
 * runs jbInit and then loads the existing schedulers into the model. The buttons only send
 * requests to the manager. The table changes when the manager notifies update, which runs add or
 * del on the Swing event thread.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.editor.fTaskManager;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nSchedulerTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSchedulerTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

public class nScheduleListPanel extends nBaseAdminPanel implements Observer
{
	/**
	 * Set by register from the realm node. jbInit, the button handlers and update all read it, so
	 * they need a successful register first.
	 */
	private nSchedulerManager myNode;

	private final JPanel mainPanel = new JPanel();
	private final JPanel schedulerListPanel = new JPanel();
	/**
	 * Edit panel for the selected row. del clears its editor text.
	 */
	private nSchedulerConfigPanel schedulerPanel = null;
	private final JPanel schedulerButtonPanel = new JPanel();
	private JSplitPane mainSplit = null;
	private JTable schedulers = null;
	private nSchedulerTableModel scheduleModel = null;

	 private final JButton addBtn = new JButton("Add New", fIconLoader.loadSmallImageIcon("add.png"));
	 private final JButton deleteBtn = new JButton("Delete", fIconLoader.loadSmallImageIcon("delete.png"));

	private JLabel tickIcon = null;

	void jbInit()
	{
		// Passes the manager's task and trigger names to the shared task manager before the table
		// and its editors are built.
		fTaskManager.getInstance().setTaskNames(this.myNode.getTaskNames().toArray(new String[0]));
		fTaskManager.getInstance().setTriggerNames(this.myNode.getTriggerNames().toArray(new String[0]));
		this.schedulers = new JTable(this.scheduleModel);		
		this.scheduleModel.setTable(this.schedulers);
		// Each column gets its own renderer instance, and every one reads the same model.
		for(int i=0;i<this.schedulers.getColumnCount();i++)
		{
			nSchedulerTableCellRenderer renderer = new nSchedulerTableCellRenderer(this.scheduleModel);
			this.schedulers.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		this.schedulers.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// Only left-button presses count. If no config panel exists, one is built and the
				// split is assembled. Otherwise the existing panel is told to show the newly
				// selected row.
				if(e.getButton()==MouseEvent.BUTTON1)
				{
					if(schedulerPanel==null)
					{
						schedulerPanel = new nSchedulerConfigPanel(schedulers,myNode);
						
						// Both containers are emptied so that the new split replaces the old
						// layout instead of being stacked beside it.
						mainPanel.removeAll();
						removeAll();
		
						mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, schedulerListPanel, schedulerPanel);
						schedulerListPanel.setMinimumSize(new Dimension(200, 200));

						mainPanel.add(mainSplit, BorderLayout.CENTER);
						add(mainPanel, BorderLayout.CENTER);
					}
					else
					{
						schedulerPanel.updateSelection();
					}
				}
			}
		});
		
		 addBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				add_actionPerformed(e);
			}
		});
		 deleteBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				delete_actionPerformed(e);
			}
		});
				
		
		this.setLayout(new BorderLayout());

		JScrollPane sp = new JScrollPane(this.schedulers);
	
		this.schedulerButtonPanel.setLayout(new GridLayout(1, 2));
		this.schedulerButtonPanel.add(this.addBtn);
		this.schedulerButtonPanel.add(this.deleteBtn);

		this.schedulerPanel = new nSchedulerConfigPanel(this.schedulers, this.myNode);

		this.mainPanel.removeAll();
		this.removeAll();

		this.mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.schedulerListPanel, this.schedulerPanel);

		this.mainPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.mainSplit, BorderLayout.CENTER);

		this.schedulerListPanel.setLayout(new BorderLayout());
		this.schedulerListPanel.add(sp, BorderLayout.CENTER);
		this.schedulerListPanel.add(this.schedulerButtonPanel, BorderLayout.SOUTH);
		// This minimum height is 125, while the mouse path sets 200 when it builds its own split.
		this.schedulerListPanel.setMinimumSize(new Dimension(200, 125));

		this.add(this.mainPanel, BorderLayout.CENTER);

		this.tickIcon = new JLabel(fIconLoader.loadSmallImageIcon("tick.png"));

		// Boolean cells use a centred tick-icon checkbox. tickIcon must already be loaded, because
		// nTableCellEditor reads it in its constructor.
		this.schedulers.setDefaultEditor(Boolean.class,
                new nTableCellEditor());
		
	}

	public String getName()
	{
		return "Scheduler";
	}

	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("time.png");
	}

	public void register(nNode n)
	{
		deregister();
		// The cast assumes a realm node, so any other nNode throws ClassCastException. A null
		// manager leaves the panel unbuilt and myNode null.
		this.myNode = ((nRealmNode)n).getSchedulerManager();
		if (this.myNode == null)
		{
			return;
		}
		this.myNode.addObserver(this);
		this.scheduleModel = new nSchedulerTableModel(this.myNode);
		// jbInit needs scheduleModel to exist, because it builds the JTable on it.
		jbInit();
		Enumeration channels = this.myNode.getNodes();
		while (channels.hasMoreElements())
		{
			nScheduler peer = (nScheduler) channels.nextElement();
			peer.addObserver(this);
			add(peer);
		}
	}

	public void deregister()
	{
		// myNode is not cleared here. register overwrites it right after the call.
		if (this.myNode != null)
		{
			this.myNode.deleteObserver(this);
			Enumeration old = this.myNode.getNodes();
			while (old.hasMoreElements())
			{
				((nScheduler) old.nextElement()).deleteObserver(this);
			}
		}
	}

	public void update(Observable subject, Object o)
	{
		// The manager must be the source, with a non-null argument. Notifications sent by
		// individual schedulers reach this method but are ignored.
		if ((o==null)||(!(subject instanceof nSchedulerManager)))
		{
			return;
		}
		if ((o instanceof nScheduler))
		{
			final nScheduler eo = (nScheduler)o;
			Runnable r = new Runnable()
			{
				public void run()
				{
					// A known scheduler with the same source is being removed; an unknown one is new
					if(scheduleModel.contains(eo))
					{
						// A listed scheduler whose name matches but whose source differs is left
						// in the table.
						nScheduler other = scheduleModel.find(eo.getName());
						if(eo.getSource().equals(other.getSource()))
						{
							del(eo);
						} 
					}
					else
					{
						add(eo);
					}
				}
			};
			// Swing table models must be changed on the event dispatch thread.
			SwingUtils.runOnEventDispatchThread(r);
		}
	}

	void add_actionPerformed(ActionEvent e)
	{
		try
		{
			// A null result leaves the manager untouched. A value of the wrong type under
			// SCHEDULE, SUBJECT or CLUSTER makes a cast throw, and the catch shows that in a
			// dialog.
			Hashtable ht = nDialogHelper.getScheduleDialog(this.myNode);
			if (ht != null)
			{
				String schedule = (String)ht.get("SCHEDULE");
				String subject = (String)ht.get("SUBJECT");
				Boolean cluster = (Boolean)ht.get("CLUSTER");
				
				// The new row appears only when the manager reports the scheduler back through
				// update.
				this.myNode.add(schedule, subject, cluster);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Add Schedule Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	void delete_actionPerformed(ActionEvent e)
	{
		try
		{
			int row = schedulers.getSelectedRow();
			if(row == -1)
			{
				JOptionPane.showMessageDialog(this, "Please click on a row to hightlight what to delete", "Delete Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The view row is mapped to the model row, so the right scheduler is picked when the
			// table is sorted or filtered.
			nScheduler sch = this.scheduleModel.elementAt(this.scheduleModel.getTable().convertRowIndexToModel(row));
			String itemMsg = "Remove "+sch.getName()+"?";
			// Only Yes deletes.
			int opt = JOptionPane.showConfirmDialog(this, itemMsg, "Confirm Deletion", JOptionPane.YES_NO_CANCEL_OPTION);
			if (opt == JOptionPane.YES_OPTION)
			{
				// The row is removed later, when update receives the manager's notification.
				this.myNode.delete(sch);
			}
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Delete Schedule Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void add(nScheduler s)
	{
		try
		{
			this.scheduleModel.add(s);
		    // Refreshes the whole table, not just the inserted row.
		    scheduleModel.fireTableDataChanged();
		}
		catch (Exception e)
		{
			// Failures are only printed, and the user sees nothing.
			e.printStackTrace();
		}
	}

	private void del(nScheduler s)
	{
		try
		{
			this.scheduleModel.remove(s);
			this.scheduleModel.fireTableDataChanged();
			// Clears the editor so the deleted schedule is no longer shown.
			this.schedulerPanel.editor.setText("");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class nTableCellEditor extends DefaultCellEditor
    {
        public nTableCellEditor()
        {
            // tickIcon must be non-null, so this editor can only be made after jbInit loads the
            // icon.
            super(new JCheckBox(tickIcon.getIcon()));
            ((JCheckBox)getComponent()).setHorizontalAlignment(JLabel.CENTER);
        }
    }
}
