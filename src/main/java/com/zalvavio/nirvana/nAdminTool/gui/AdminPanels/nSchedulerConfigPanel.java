/*
 * Lets a user view and edit one scheduler: its script, its initial tasks, its triggers and its
 * calendar triggers, each shown in a tab. It works in one of two modes. Either it follows the
 * selected row of an external scheduler table, or it is bound to a single nScheduler, in which
 * case it also shows name, subject and cluster fields. Scheduler data flows into five sortable
 * table models through the add and addInitialTask methods. Apply and undo write script changes
 * through the scheduler table model, or discard them from it.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.editor.fSchedulerScriptEditorPane;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminAPI.nTask;
import com.zalvavio.nirvana.nAdminAPI.nTrigger;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nCalendarTriggerTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nTaskTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.renderers.nTriggerTableCellRenderer;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nCalendarTriggerTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSchedulerTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nTaskTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nTriggerTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Swing panel whose components are all built once in jbInit; later calls only refill the models
 * and the editor.
 */
class nSchedulerConfigPanel extends JPanel {

	private final JPanel mainPanel = new JPanel();
	private final JPanel schedulerPanel = new JPanel();
	private final JPanel editorPanel = new JPanel();
	private final JPanel initialTasksPanel = new JPanel();
	private final JPanel editorButtonPanel = new JPanel();
	
	private final JPanel schedulerInfo = new JPanel();
	private final JPanel detailsPanel = new JPanel();
	private final JPanel clusterPanel = new JPanel();
	private final JCheckBox cluster = new JCheckBox("Deploy to Cluster?");
	
	/**
	 * Name and subject entry fields are only laid out in single-scheduler mode.
	 */
	private final fEntryPanel name = new fEntryPanel("  Scheduler Name : ", false);
	private final fEntryPanel subject = new fEntryPanel("  Runtime subject : ", false);

	private final JideTabbedPane scheduleTab = new JideTabbedPane(SwingConstants.TOP);

	private JTable triggers = null;
	private JTable calendars = null;
	private JTable triggerTasks = null;
	private JTable calendarTasks = null;

	/**
	 * Each sortable model is linked to its JTable in jbInit through setTable, and that link is
	 * later used to convert view rows to model rows.
	 */
	private final fSortableTableModel triggerModel = new nTriggerTableModel();
	private final fSortableTableModel calendarModel = new nCalendarTriggerTableModel();
	private final fSortableTableModel triggerTasksModel = new nTaskTableModel();
	private final fSortableTableModel calendarTasksModel = new nTaskTableModel();
	private final fSortableTableModel initialTasksModel = new nTaskTableModel();

	/**
	 * Script editor, shared by updateSelection, apply and undo, which all read or replace its
	 * text.
	 */
	fSchedulerScriptEditorPane editor = null;

	/**
	 * Scroll panes for the task tables of the two trigger kinds; the mouse listeners test them for
	 * null before refilling the task tables.
	 */
	private JScrollPane scheduleTriggerTaskScroll = null;
	private JScrollPane scheduleCalendarTaskScroll = null;
	
	private final JButton applyBtn = new javax.swing.JButton("Apply Changes",fIconLoader.loadSmallImageIcon("tick.png"));
	private final JButton undoBtn = new javax.swing.JButton("Undo Changes",fIconLoader.loadSmallImageIcon("arrow_undo.png"));

	private JTable schedulers = null;
	
	/**
	 * Model of the scheduler list; in table mode it is taken from the given table, and in
	 * single-scheduler mode it is created over the manager.
	 */
	private nSchedulerTableModel scheduleModel = null;
	private final nSchedulerManager myMgr;
	/**
	 * Non-null only in single-scheduler mode; every method branches on this field to choose which
	 * mode it runs in.
	 */
	private nScheduler myNode;
	
	/**
	 * View row last read from the schedulers table; it is reused by undo when calling undoChanges.
	 */
	private int selectedRow = 0;

	/**
	 * Table mode: the table's model must be an nSchedulerTableModel, or the cast throws
	 * ClassCastException before jbInit runs.
	 */
	public nSchedulerConfigPanel(JTable table, nSchedulerManager mgr) {
		schedulers = table;
		scheduleModel = (nSchedulerTableModel) schedulers.getModel();
		myMgr = mgr;
		jbInit();
	}
	
	/**
	 * Single-scheduler mode: the node's parent is cast to nSchedulerManager, so it must be one.
	 */
	public nSchedulerConfigPanel(nScheduler node) {
		myNode = node;
		myMgr = (nSchedulerManager) myNode.getParent();
		scheduleModel = new nSchedulerTableModel(myMgr);
		jbInit();
	}
	
	/**
	 * Reloads every view from the current scheduler, which is the selected row in table mode or
	 * myNode in single-scheduler mode.
	 */
	public void updateSelection(){
		nScheduler sched;
		if(myNode==null){
			selectedRow = schedulers.getSelectedRow();
			// The view row is mapped to a model row through the table stored in scheduleModel, so
			// a sorted table still picks the right scheduler.
			sched = scheduleModel.elementAt(scheduleModel.getTable().convertRowIndexToModel(selectedRow));
		}else{
			sched = myNode;
		}
		editor.setText(sched.getSource());
		// Clears all five models before refilling, so that rows from the previous scheduler do not
		// remain.
		triggerModel.removeAllElements();
		calendarModel.removeAllElements();
		initialTasksModel.removeAllElements();
		triggerTasksModel.removeAllElements();
		calendarTasksModel.removeAllElements();
		Vector schedTriggers = sched.getTriggers();
		for(int i = 0; i < schedTriggers.size(); i++){
			// add(nTrigger) routes each trigger to the calendar table or the trigger table by its
			// isCalendar flag.
			add((nTrigger) schedTriggers.elementAt(i));
		}
		Vector tks = sched.getInitialTasks();
		for(int i = 0; i < tks.size(); i++){
			addInitialTask((nTask) tks.elementAt(i));
		}
		
		triggerModel.fireTableDataChanged();
		calendarModel.fireTableDataChanged();
		triggerTasksModel.fireTableDataChanged();
		calendarTasksModel.fireTableDataChanged();
		initialTasksModel.fireTableDataChanged();
	}

	/**
	 * Builds the tables, tabs, buttons and layout, then fills them from the current scheduler if
	 * there is one; any exception is printed and the panel may be left partly built.
	 */
	void jbInit() {
		try {
			triggers = new JTable(triggerModel);
			triggerModel.setTable(triggers);
			// Each column gets its own renderer instance, and every renderer is bound to that
			// table's model.
			for(int i=0;i<triggers.getColumnCount();i++){
				nTriggerTableCellRenderer rend1 = new nTriggerTableCellRenderer((nTriggerTableModel) triggerModel);
				triggers.getColumnModel().getColumn(i).setCellRenderer(rend1);
			}
			triggerTasks = new JTable(triggerTasksModel);
			triggerTasksModel.setTable(triggerTasks);
			for(int i=0;i<triggerTasks.getColumnCount();i++){
				nTaskTableCellRenderer rend1 = new nTaskTableCellRenderer((nTaskTableModel) triggerTasksModel);
				triggerTasks.getColumnModel().getColumn(i).setCellRenderer(rend1);
			}

			calendars = new JTable(calendarModel);
			calendarModel.setTable(calendars);
			for(int i=0;i<calendars.getColumnCount();i++){
				nCalendarTriggerTableCellRenderer rend1 = new nCalendarTriggerTableCellRenderer((nCalendarTriggerTableModel) calendarModel);
				calendars.getColumnModel().getColumn(i).setCellRenderer(rend1);
			}
			
			calendarTasks = new JTable(calendarTasksModel);
			calendarTasksModel.setTable(calendarTasks);
			for(int i=0;i<calendarTasks.getColumnCount();i++){
				nTaskTableCellRenderer rend1 = new nTaskTableCellRenderer((nTaskTableModel) calendarTasksModel);				
				calendarTasks.getColumnModel().getColumn(i).setCellRenderer(rend1);
			}	
			
			JTable initialTable = new JTable(initialTasksModel);			
			initialTasksModel.setTable(initialTable);
			for(int i=0;i<initialTable.getColumnCount();i++){
				nTaskTableCellRenderer rend1 = new nTaskTableCellRenderer((nTaskTableModel) initialTasksModel);				
				initialTable.getColumnModel().getColumn(i).setCellRenderer(rend1);
			}

			editor = new fSchedulerScriptEditorPane();
			
			
			JScrollPane scheduleEditorScroll = new JScrollPane(editor);
			editorPanel.setLayout(new BorderLayout());
			editorPanel.add(scheduleEditorScroll, BorderLayout.CENTER);
			JScrollPane triggerScroll = new JScrollPane(triggers);
			scheduleTriggerTaskScroll = new JScrollPane(triggerTasks);
			// Trigger list on top and the selected trigger's tasks below; the minimum size on the
			// top pane keeps the divider from collapsing it.
			JSplitPane spTrigger = new JSplitPane(JSplitPane.VERTICAL_SPLIT, triggerScroll, scheduleTriggerTaskScroll);
			triggerScroll.setMinimumSize(new Dimension(200,100));


			// calendar tasks
			JScrollPane calendarScroll = new JScrollPane(calendars);
			scheduleCalendarTaskScroll = new JScrollPane(calendarTasks);
			JSplitPane spCalendar = new JSplitPane(JSplitPane.VERTICAL_SPLIT, calendarScroll, scheduleCalendarTaskScroll);
			calendarScroll.setMinimumSize(new Dimension(200,100));
			
			nScheduler sched= null;
			if(myNode==null){
				selectedRow = schedulers.getSelectedRow();
				// In table mode with no selection, getSelectedRow returns -1, sched stays null and
				// the tables start empty.
				if(selectedRow >= 0){
					sched = scheduleModel.elementAt(scheduleModel.getTable().convertRowIndexToModel(selectedRow));
				}
			}else{
				sched = myNode;
				name.setValue(myNode.getName());
				subject.setValue(myNode.getSubject());
				cluster.setSelected(myNode.isClusterWide());
				detailsPanel.setLayout(new GridLayout(2,1));
				detailsPanel.add(name);
				// Fills the subject field from the realm session's first subject as user@host; the
				// manager's parent must be an nRealmNode.
				subject.setValue(((nRealmNode)myMgr.getParent()).getSession().getSubject()[0].getUser() + "@" + 
						((nRealmNode)myMgr.getParent()).getSession().getSubject()[0].getHost());
				detailsPanel.add(subject);
				
				clusterPanel.setLayout(new BorderLayout());
				clusterPanel.add(cluster, BorderLayout.CENTER);
				cluster.setFont(new Font("Dialog", Font.PLAIN, 11));
				
				// Two stacked rows: the name and subject fields, then the cluster checkbox; the
				// block is only added to mainPanel in single-scheduler mode.
				schedulerInfo.setLayout(new GridLayout(2,1));
				schedulerInfo.add(detailsPanel);
				schedulerInfo.add(clusterPanel);
				schedulerInfo.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Scheduler Details"));
			}
			
			JScrollPane intailTaskScroll = new JScrollPane(initialTable);
			initialTasksPanel.setLayout(new BorderLayout());
			initialTasksPanel.add(intailTaskScroll, BorderLayout.CENTER);
			
			
			// Tab order is script, initial tasks, triggered tasks, calendar tasks; addTab order
			// decides the tab indices.
			scheduleTab.addTab("Script Editor",
					fIconLoader.loadSmallImageIcon("pencil.png"), editorPanel,
					editorPanel.getToolTipText());
			
			scheduleTab.addTab("Initial Tasks",
					fIconLoader.loadSmallImageIcon("hammer.png"), initialTasksPanel,
					initialTasksPanel.getToolTipText());
			
			scheduleTab.addTab("Triggered Tasks",
					fIconLoader.loadSmallImageIcon("time_go.png"), spTrigger, spTrigger.getToolTipText());
			
			scheduleTab.addTab("Calendar Tasks",
					fIconLoader.loadSmallImageIcon("calendar.png"), spCalendar, spCalendar.getToolTipText());
			

			schedulerPanel.setLayout(new BorderLayout());
			schedulerPanel.add(scheduleTab, BorderLayout.CENTER);

			triggerTasksModel.fireTableDataChanged();
			initialTasksModel.fireTableDataChanged();

			// mouse clicks
			triggers.addMouseListener(new MouseAdapter() {

				// Only a left-button press refills the task table; a press that leaves no row
				// selected (row -1) returns early.
				public void mousePressed(MouseEvent e) {

					if (e.getButton() == MouseEvent.BUTTON1) {
						int selectedRow = triggers.getSelectedRow();
						if (selectedRow < 0) {
							return;
						}
						// The trigger is looked up by model row, so the lookup stays right when
						// the table is sorted.
						nTrigger trgConfig = (nTrigger) triggerModel.elementAt(triggerModel.getTable().convertRowIndexToModel(selectedRow));
						if (scheduleTriggerTaskScroll == null) {
							scheduleTriggerTaskScroll = new JScrollPane(triggerTasks);
							Vector task = trgConfig.getTasks();
							for (int i = 0; i < task.size(); i++) {
								nTask nta = (nTask) task.elementAt(i);
								add(nta);
							}
							Vector elseTask = trgConfig.getElseTasks();
							for (int i = 0; i < elseTask.size(); i++) {
								nTask nta = (nTask) elseTask.elementAt(i);
								add(nta);
							}
						} else {
							// Clears the task table first, then adds the trigger's tasks followed
							// by its else-tasks. add(nTask) picks the target model from each
							// task's isCalendar flag, not from the table that was clicked.
							triggerTasksModel.removeAllElements();
							Vector task = trgConfig.getTasks();
							for (int i = 0; i < task.size(); i++) {
								nTask nta = (nTask) task.elementAt(i);
								add(nta);
							}
							Vector elseTask = trgConfig.getElseTasks();
							for (int i = 0; i < elseTask.size(); i++) {
								nTask nta = (nTask) elseTask.elementAt(i);
								add(nta);
							}
							triggerTasksModel.fireTableDataChanged();
						}
					}

				}
			});
			calendarTasksModel.fireTableDataChanged();
			calendarTasksModel.fireTableDataChanged();

			// Same as the trigger listener, but reads the selected calendar trigger and clears the
			// calendar task model.
			calendars.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {

					if (e.getButton() == MouseEvent.BUTTON1) {
						int selectedRow = calendars.getSelectedRow();
						if (selectedRow < 0) {
							return;
						}
						nTrigger trgConfig = (nTrigger) calendarModel.elementAt(calendarModel.getTable().convertRowIndexToModel(selectedRow));
						if (scheduleCalendarTaskScroll == null) {
							scheduleCalendarTaskScroll = new JScrollPane(calendarTasks);
							Vector task = trgConfig.getTasks();
							for (int i = 0; i < task.size(); i++) {
								nTask nta = (nTask) task.elementAt(i);
								add(nta);
							}
							Vector elseTask = trgConfig.getElseTasks();
							for (int i = 0; i < elseTask.size(); i++) {
								nTask nta = (nTask) elseTask.elementAt(i);
								add(nta);
							}
						} else {
							calendarTasksModel.removeAllElements();
							Vector task = trgConfig.getTasks();
							for (int i = 0; i < task.size(); i++) {
								nTask nta = (nTask) task.elementAt(i);
								add(nta);
							}
							Vector elseTask = trgConfig.getElseTasks();
							for (int i = 0; i < elseTask.size(); i++) {
								nTask nta = (nTask) elseTask.elementAt(i);
								add(nta);
							}
							calendarTasksModel.fireTableDataChanged();

						}
					}

				}
			});

			// Initial population mirrors updateSelection but skips clearing, because the models
			// are still empty at this point.
			if(sched!=null){
				editor.setText(sched.getSource());
				Vector schedTriggers = sched.getTriggers();
				for(int i = 0; i < schedTriggers.size(); i++){
					add((nTrigger) schedTriggers.elementAt(i));
				}
				Vector tks = sched.getInitialTasks();
				for(int i = 0; i < tks.size(); i++){
					addInitialTask((nTask) tks.elementAt(i));
				}
			}
			applyBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					apply_actionPerformed(e);
				}
			});
			
			undoBtn.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					undo_actionPerformed(e);
				}
			});
			
			// mainPanel holds the optional details on top, the tabs in the centre and the
			// Apply/Undo buttons at the bottom.
			this.setLayout(new BorderLayout());
			mainPanel.setLayout(new BorderLayout());
			if(myNode!=null){
				mainPanel.add(schedulerInfo, BorderLayout.NORTH);
			}
			mainPanel.add(schedulerPanel, BorderLayout.CENTER);
			mainPanel.add(editorButtonPanel, BorderLayout.SOUTH);
		
			editorButtonPanel.setLayout(new GridLayout(1,2));
			editorButtonPanel.add(applyBtn);
			editorButtonPanel.add(undoBtn);
			
			this.add(mainPanel,BorderLayout.CENTER);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overrides Component.getName and always returns the same label, whatever name was set on the
	 * component.
	 */
	public String getName(){
		return "Entries";
	}
	
	/**
	 * Validates the editor script through the manager before anything else; a validation exception
	 * skips the apply and is shown in the error dialog.
	 */
	void apply_actionPerformed(ActionEvent e) {
		try{
			myMgr.validate(editor.getText());
			if(myNode==null){
				selectedRow = schedulers.getSelectedRow();
				// In table mode the user must have a scheduler row selected, otherwise nothing is
				// applied.
				if(selectedRow == -1){
					JOptionPane.showMessageDialog(this, "Please click on a row to hightlight what changes to apply", "Apply Changes Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				nScheduler sched = scheduleModel.elementAt(scheduleModel.getTable().convertRowIndexToModel(selectedRow));
				scheduleModel.applyChanges(this, sched, editor.getText());
			}else{
				nScheduler sched = myNode;
				// Single-scheduler mode also sends the subject field and the cluster checkbox,
				// which the table-mode overload does not take.
				scheduleModel.applyChanges(this, sched, editor.getText(), subject.getValue(), cluster.isSelected());
			}
			// Refreshes the scheduler list so that it reflects the applied change.
			scheduleModel.fireTableDataChanged();	
		}catch(Exception ex){
			//Error, notify user
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Modify Schedule Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Restores the editor text from the scheduler's stored source after confirmation; any
	 * exception is shown in a dialog.
	 */
	void undo_actionPerformed(ActionEvent e){
		try{
			nScheduler sched;
			if(myNode==null){
				selectedRow = schedulers.getSelectedRow();
				if(selectedRow == -1){
					JOptionPane.showMessageDialog(this, "Please click on a row to hightlight what to undo", "Undo Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				sched = scheduleModel.elementAt(scheduleModel.getTable().convertRowIndexToModel(selectedRow));		
			}else{
				sched = myNode;
			}
			// Only YES continues; No, Cancel or closing the dialog leave the edits in place.
			if(JOptionPane.showConfirmDialog(this, "This will undo any changes you have made to the script, are you sure you want to continue?", "Confirm Undo",
					JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION){
				editor.setText(sched.getSource());
				if(myNode==null){
					// Table mode passes the view row read above, not a converted model row, to
					// undoChanges.
					scheduleModel.undoChanges(this, selectedRow);
					scheduleModel.fireTableDataChanged();
				}else{
					// Single-scheduler mode resets the cluster flag and the subject field from the
					// scheduler's stored values.
					cluster.setSelected(sched.isClusterWide());
					subject.setValue(sched.getSubject());
				}
			}
		}catch(Exception ex){
			//Error, notify user
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Undo Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Calendar triggers go to the calendar table and all other triggers go to the trigger table.
	 * Each add fires a full data-changed event, and any exception is only printed.
	 */
	void add(nTrigger trg) {
		try {			if (trg.isCalendar()) {
				calendarModel.add(trg);
				calendarModel.fireTableDataChanged();
			} else {
				triggerModel.add(trg);
				triggerModel.fireTableDataChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Routes a task to the calendar task model or the trigger task model by its own isCalendar
	 * flag; a failure is printed and that task is skipped.
	 */
	void add(nTask tks) {
		try {
			if (tks.isCalendar()) {
				calendarTasksModel.add(tks);
				calendarTasksModel.fireTableDataChanged();
			} else {
				triggerTasksModel.add(tks);
				triggerTasksModel.fireTableDataChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends to the initial tasks table and refreshes it; exceptions are printed, not thrown.
	 */
	private void addInitialTask(nTask task) {
		try {
			initialTasksModel.add(task);
			initialTasksModel.fireTableDataChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
