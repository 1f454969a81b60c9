/*
 * Shows one trigger with its tasks stacked top to bottom. A calendar trigger is shown by an
 * fTimerPanel; any other trigger is flattened into its leaf triggers and listed with
 * fListCellRenderer. Both kinds are followed by the trigger's task list, and non-calendar triggers
 * also by their else-task list.
 */
package com.zalvavio.foundation.gui.panels;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.scheduler.parser.fBinaryTrigger;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class fTriggerListPanel extends JPanel
{
    private fTaskListPanel myTasks, myElseTasks;
    private fMetaTrigger myTrigger;
    private JList myList;
    private JScrollPane myScrollPane = new JScrollPane();

    public fTriggerListPanel(fMetaTrigger trigger)
    {
        myTrigger = trigger;

        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Flattens binary triggers into their leaf triggers
    private void processTrigger(fMetaTrigger t, Vector myColl)
    {
        if (t instanceof fBinaryTrigger)
        {
            fBinaryTrigger binTrig = (fBinaryTrigger)t;

            // Visiting the left subtree before the right keeps leaf order; for example, (A op B)
            // op C lists A, B, C.
            processTrigger(binTrig.getLHS(), myColl);
            processTrigger(binTrig.getRHS(), myColl);
        }
        else 
        {
            myColl.addElement(t);    
        }
    }

    private void jbInit() throws Exception
    {
        Vector myColl = new Vector();

        if (myTrigger.isCalendar())
        {
            // fTimerPanel may throw; the exception leaves jbInit and is printed by the
            // constructor, leaving the panel partly built.
            add(new fTimerPanel(myTrigger));
        }
        else
        {
            processTrigger(myTrigger,myColl);
            
            myList = new JList(myColl);
            myList.setCellRenderer(new fListCellRenderer());
            
            this.setLayout(new BorderLayout());
            this.add(myScrollPane, BorderLayout.CENTER);
            myScrollPane.getViewport().add(myList, null);
        }
        // This replaces the layout after the first child was added, so every child, timer or list
        // included, stacks vertically in add order.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        myTasks = new fTaskListPanel(myTrigger.getTasks());
        add(myTasks);
        if (!myTrigger.isCalendar())
        {
            myElseTasks = new fTaskListPanel(myTrigger.getElseTasks());
            add(myElseTasks);
        }
    }

}
