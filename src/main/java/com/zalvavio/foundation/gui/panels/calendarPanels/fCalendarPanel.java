/*
 * Base for calendar editor panels; each subclass returns its calendar from getUpdate.
 */
package com.zalvavio.foundation.gui.panels.calendarPanels;

import com.zalvavio.foundation.calendar.fCalendar;

import javax.swing.JPanel;

public abstract class fCalendarPanel extends JPanel
{
    public fCalendarPanel()
    {
    }

    public abstract fCalendar getUpdate();

}
