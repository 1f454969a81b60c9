/*
 * Shows a day-of-year calendar as one row of three equal cells: the next run date with the time
 * left until it, an empty spacer, and the scheduled time. The calendar is stored before the
 * components are built, since NextRunTime reads it through the outer field during construction,
 * and getUpdate returns that same object.
 */
package com.zalvavio.foundation.gui.panels.calendarPanels;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fDayOfYearCalendar;
import com.zalvavio.foundation.utils.fUtilities;

import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class fYearlyPanel extends fCalendarPanel
{
    private fDayOfYearCalendar myCalendar;
    private JPanel myNextRunTime;
    private JTable myWeekTable;
    private JPanel myTimePanel;

    public fYearlyPanel(fDayOfYearCalendar year)
    {
        myCalendar = year;
        // Exceptions while building are printed and swallowed, leaving the panel with whatever was
        // added so far.
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public fCalendar getUpdate()
    {
        return myCalendar;
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridLayout(1,3));
        myNextRunTime = new NextRunTime();


        JPanel mySpacer = new JPanel();
        myTimePanel = new JPanel();
        myTimePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        myTimePanel.setLayout(new GridLayout(2,1));
        JLabel label = new JLabel("Time", SwingConstants.CENTER);
        myTimePanel.add(label);
        label = new JLabel ("", SwingConstants.CENTER);

        // Hour -1 is shown as an asterisk before the minute; any other hour is written out and
        // joined to the minute with a colon.
        if (myCalendar.getHour()==-1)
            label.setText("*:"+fUtilities.zeroFill(myCalendar.getMinute(), false));
        else
            label.setText(""+fUtilities.zeroFill(myCalendar.getHour(), false)+":"+fUtilities.zeroFill(myCalendar.getMinute(), false));
        
        label.setFont(new Font("Dialog", Font.PLAIN, 11));
        myTimePanel.add(label);
        // Add order gives the left-to-right order of the grid cells.
        add(myNextRunTime);
        add(mySpacer);
        add(myTimePanel);
    }

    class NextRunTime extends JPanel
    {
        private JLabel myNextRun;
        private JLabel myTimeTill;

        public NextRunTime()
        {
            setLayout(new GridLayout(2,1));
            myNextRun = new JLabel();
            myTimeTill = new JLabel();
            myNextRun.setFont(new Font("Dialog", Font.PLAIN, 11));
            myTimeTill.setFont(new Font("Dialog", Font.PLAIN, 11));

            update();

            add(myNextRun);
            add(myTimeTill);
        }

        /**
         * Reads the next run time once; update is called only from the constructor here, so the
         * labels are not refreshed afterwards.
         */
        public void update()
        {
            Date myDate = myCalendar.nextRunTime();
            myNextRun.setText("On "+myDate.toString());
            myTimeTill.setText("In "+fUtilities.convertDateToDuration(myDate));
            repaint();
        }
    }
}
