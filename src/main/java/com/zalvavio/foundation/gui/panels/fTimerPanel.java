/*
 * Builds the calendar for a calendar trigger and wraps it in the matching editor panel:
 * fWeekdayPanel for a weekday calendar, fMonthlyPanel for a day-of-month calendar, and
 * fYearlyPanel otherwise. Exceptions from creating the calendar propagate to the caller.
 */
package com.zalvavio.foundation.gui.panels;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fDayOfMonthCalendar;
import com.zalvavio.foundation.calendar.fDayOfYearCalendar;
import com.zalvavio.foundation.calendar.fWeekdayCalendar;
import com.zalvavio.foundation.gui.panels.calendarPanels.fCalendarPanel;
import com.zalvavio.foundation.gui.panels.calendarPanels.fMonthlyPanel;
import com.zalvavio.foundation.gui.panels.calendarPanels.fWeekdayPanel;
import com.zalvavio.foundation.gui.panels.calendarPanels.fYearlyPanel;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class fTimerPanel extends JPanel
{
    fCalendar myActualCalendar;
    fCalendarPanel myPanel;

    public fTimerPanel(fMetaTrigger trigger) throws Exception
    {
        setLayout(new BorderLayout());
        myActualCalendar = fCalendar.createCalendar(trigger);
        // Any calendar that is neither weekday nor day-of-month is cast to fDayOfYearCalendar, so
        // another subtype would fail with ClassCastException.
        if (myActualCalendar instanceof fWeekdayCalendar)
            myPanel=new fWeekdayPanel((fWeekdayCalendar)myActualCalendar);
        else if (myActualCalendar instanceof fDayOfMonthCalendar)
            myPanel=new fMonthlyPanel((fDayOfMonthCalendar)myActualCalendar);
        else
            myPanel=new fYearlyPanel((fDayOfYearCalendar)myActualCalendar);
        
        
        add(myPanel, BorderLayout.CENTER);
        // The etched border goes on the inner calendar panel, not on this wrapper.
        myPanel.setBorder(BorderFactory.createEtchedBorder());
        
        
    }


}
