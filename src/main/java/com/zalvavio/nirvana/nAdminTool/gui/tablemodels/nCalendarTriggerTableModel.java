/*
 * Presents a list of nTrigger schedules as a read-only sortable table, with one row per trigger.
 * Each row shows an occurrence name, a time of day, seven weekday flags, a day of the month and a
 * month. getValueAt reads each cell straight from the trigger at that row and formats time and day
 * through two private helpers. Any failure while reading a cell leaves that cell empty.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nTrigger;

public class nCalendarTriggerTableModel extends fSortableTableModel
{  
	private final String[] myHeaders = {"Occurance", "Time", "Mo", "Tu", "We", "Th","Fr", "Sa", "Su", "Date", "Month"};
	private final String[] myToolTips= {"Type of trigger object specified", "Time of day", "Scheduled for mondays" , "Scheduled for tuesdays" , "Scheduled for wednesdays",
			"Scheduled for thursdays", "Scheduled for fridays","Scheduled for saturdays", "Scheduled for sundays", "A specific day of the month", "Month Of Year"};

	public int  getRowCount() {
		return size();
	}

	public int getColumnCount(){
		return myHeaders.length;
	}

	public String getColumnName(int col){
		return myHeaders[col];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Reads under the model's own lock, so a read waits for any other code that synchronizes
		// on this model.
		synchronized (this) {
			try
			{
				nTrigger data = (nTrigger) elementAt(rowIndex);
				switch (columnIndex)
				{
				case 0:
					return data.getName();
				case 1:
					return getTime(data);
				case 2:
					return data.onMonday();
				case 3:
					return data.onTuesday();
				case 4:
					return data.onWednesday();
				case 5:
					return data.onThursday();
				case 6:
					return data.onFriday();
				case 7:
					return data.onSaturday();
				case 8:
					return data.onSunday();
				case 9:
					return getDay(data.getDay());
				case 10:
					return data.getMonth();
				}
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}

	public int getPreferedSize(int columnIndex)
	{
		return 100;
	}
	public String getToolTip(int i){
		return myToolTips[i];
	}
	/**
	 * Columns 2 to 8 report Boolean, which Swing's JTable renders as check boxes; the other
	 * columns are text.
	 */
	public Class getColumnClass(int col) {
		switch(col)
		{
		case 0:
		case 1:
		case 9:
		case 10:
			return String.class;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return Boolean.class;
		default:
			return String.class;
		}
	}      

	private String getTime(nTrigger trigger)
	{
		// Hourly triggers have no fixed hour, so the hour is shown as xx.
		if (trigger.getType()==nTrigger.HOURLY){
			return "xx:"+trigger.getMinutes();
		}
		return trigger.getHour()+":"+trigger.getMinutes();
	}

	private String getDay(String dayStr)
	{
		// A non-numeric day throws NumberFormatException here, which getValueAt catches, so the
		// cell is left empty. Example: "22" gives "22nd" and "11" gives "11th".
		int day = Integer.parseInt(dayStr);
		String str;
		switch (day){
		case 1:
		case 21:
		case 31:
			str = "st";
			break;
		case 2:
		case 22:
			str = "nd";
			break;
		case 3:
		case 23:
			str = "rd";
			break;
		default:
			str = "th";
		}

		return dayStr+str;
	}
}
