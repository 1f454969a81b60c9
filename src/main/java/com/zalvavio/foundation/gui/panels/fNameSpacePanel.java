/*
 * Builds a tabbed view of one namespace: an Initial tab listing its initial tasks, then one tab
 * per trigger in the trigger vector's order. Calendar triggers get an Every tab with a clock icon,
 * other triggers get a When tab, and each tab holds an fTriggerListPanel for that trigger.
 */
package com.zalvavio.foundation.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class fNameSpacePanel extends JPanel
{
    private JTabbedPane myPane = new JTabbedPane(JTabbedPane.TOP);
    private fMetaNamespace myNamespace;

    public fNameSpacePanel(fMetaNamespace ns)
    {
        myNamespace=ns;
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new BorderLayout());
        myPane.addTab("Initial", new fTaskListPanel(myNamespace.getInitialTasks()));

        // Tab titles repeat across triggers of the same kind, so the tabs are told apart only by
        // position.
        for(int i=0;i<myNamespace.getTrigger().size();i++)
        {
            fMetaTrigger t = (fMetaTrigger)myNamespace.getTrigger().elementAt(i);
            if (t.isCalendar())
                myPane.addTab("Every", fIconLoader.loadImageIcon("Clock.gif"), new fTriggerListPanel(t));
            else
                myPane.addTab("When", fIconLoader.loadImageIcon("ExecuteProject.gif"), new fTriggerListPanel(t));
        }
        this.add(myPane, BorderLayout.CENTER);
    }
}
