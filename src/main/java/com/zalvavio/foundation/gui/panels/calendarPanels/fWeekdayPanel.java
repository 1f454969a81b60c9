/*
 * Shows a weekday calendar as one row of three cells: the next run date with the time left, a
 * one-row table of seven checkboxes for Sunday to Saturday, and the scheduled time. The WeekTable
 * model reads and writes the calendar's day mask directly, one bit per column, and each edit
 * refreshes the next-run labels. getUpdate returns the same calendar object the panel was built
 * with, so it carries any mask changes made here.
 */
package com.zalvavio.foundation.gui.panels.calendarPanels;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fWeekdayCalendar;
import com.zalvavio.foundation.utils.fUtilities;

import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class fWeekdayPanel extends fCalendarPanel
{
    private fWeekdayCalendar myCalendar;
    private JPanel myNextRunTime;
    private JTable myWeekTable;
    private JPanel myTimePanel;
    private WeekTable myModel;

    public fWeekdayPanel(fWeekdayCalendar weekDay)
    {
        myCalendar =  weekDay;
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
        // Editing the day mask calls update(), so the next run time shown is recomputed from the
        // new mask.
        myNextRunTime = new NextRunTime();

        // The model's setValueAt casts myNextRunTime, so the next-run panel must exist before any
        // edit reaches the table.
        myModel = new WeekTable();
        myWeekTable = new JTable(myModel);
        // With auto-resize off, the 30-pixel preferred widths set below are kept rather than
        // stretched to fill the cell; the loop count of 7 must match the model's column count.
        myWeekTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for(int i=0;i<7;i++)
        {
            myWeekTable.getColumnModel().getColumn(i).setPreferredWidth(30);
        }
        // The header is added by hand because the table is not inside a scroll pane, where JTable
        // would show it by itself.
        JPanel myWeekPanel = new JPanel();
        myWeekPanel.setLayout(new GridLayout(2,1));;
        myWeekPanel.add(myWeekTable.getTableHeader());
        myWeekPanel.add(myWeekTable);

        myTimePanel = new JPanel();
        myTimePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        myTimePanel.setLayout(new GridLayout(2,1));
        JLabel label = new JLabel("Time", SwingConstants.CENTER);
        myTimePanel.add(label);
        label = new JLabel ("", SwingConstants.CENTER);
        // An hour of -1 shows as an asterisk in place of the hour.
        if (myCalendar.getHour()==-1)
            label.setText("*:"+fUtilities.zeroFill(myCalendar.getMinute(), false));
        else
            label.setText(""+fUtilities.zeroFill(myCalendar.getHour(), false)+":"+fUtilities.zeroFill(myCalendar.getMinute(), false));
        label.setFont(new Font("Dialog", Font.PLAIN, 11));
        myTimePanel.add(label);
        add(myNextRunTime);
        add(myWeekPanel);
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

        public void update()
        {
            Date myDate = myCalendar.nextRunTime();
            // With no day ticked the calendar never runs, and both labels are left empty.
            myNextRun.setText(myDate == null ? "" : "On "+myDate.toString());
            myTimeTill.setText(myDate == null ? "" : "In "+fUtilities.convertDateToDuration(myDate));
            repaint();
        }
    }

    /**
     * Single-row table model over the day mask: column i stands for bit 1<<i, so Su is 1 and Sa is
     * 64.
     */
    class WeekTable extends AbstractTableModel
    {
        private String[] weekDays={"Su","Mo","Tu","We","Th","Fr","Sa"};

        public WeekTable()
        {
        }

        public int getColumnCount() { return weekDays.length; }
        /**
         * Matches the day abbreviation ignoring case, and returns -1 when none matches.
         */
        public int findColumn(String columnName)
        {
            for(int i=0;i<weekDays.length;i++)
            {
                if (weekDays[i].equalsIgnoreCase(columnName))
                    return i;
            }
            return -1;
        }
        /**
         * The row is ignored since there is only one; for example, column 3 (We) checks bit 8.
         */
        public Object getValueAt(int row, int col) {
            return new Boolean(myCalendar.willRunOn(1<<col));
        }
        public int getRowCount() { return 1;}
        public String getColumnName(int col) { return weekDays[col]; }

        /**
         * Boolean as the class of every column makes JTable draw and edit the cells as checkboxes.
         */
        public Class getColumnClass(int col)
        {
            return (Boolean.class);
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Set the value at the cell - update trigger accordingly
         */
        public void setValueAt(Object value, int row, int col)
        {
            
            // Only Boolean.FALSE clears the bit; any other value, null included, sets it. For
            // example, mask 62 (Mo to Fr) with Mo unticked gives 62 & ~2 = 60. The cast to byte
            // keeps the seven day bits, which all fit below 128.
            if (Boolean.FALSE.equals(value))
                myCalendar.setDayMask((byte)(myCalendar.getDayMask()&~(1<<col)));
            else
                myCalendar.setDayMask((byte)(myCalendar.getDayMask()|(1<<col)));
            ((NextRunTime)myNextRunTime).update();
            
        }
    }
}
