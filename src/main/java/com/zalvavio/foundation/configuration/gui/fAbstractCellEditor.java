/*
 * Tells the registered CellEditorListeners when editing stops or is cancelled, walking the
 * listener list from its end so the listener added last hears first. Each listener gets a new
 * ChangeEvent whose source is this editor.
 */
package com.zalvavio.foundation.configuration.gui;

import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

/**
 * Base cell editor holding the editor listeners; it has no value of its own and never refuses to
 * stop editing.
 */
public class fAbstractCellEditor implements CellEditor
{
	protected EventListenerList listenerList = new EventListenerList();

	public Object getCellEditorValue()
	{
		return null;
	}

	public boolean isCellEditable(EventObject aEvent)
	{
		return true;
	}

	public boolean shouldSelectCell(EventObject aEvent)
	{
		// Returning false asks the table not to change its selection when editing starts.
		return false;
	}

	public boolean stopCellEditing()
	{
		// Listeners are told before true is returned, so they see the edit end first.
		fireEditingStopped();
		return true;
	}

	public void cancelCellEditing()
	{
		fireEditingCanceled();
	}

	public void addCellEditorListener(CellEditorListener aListener)
	{
		listenerList.add(CellEditorListener.class, aListener);
	}

	public void removeCellEditorListener(CellEditorListener aListener)
	{
		listenerList.remove(CellEditorListener.class, aListener);
	}

	protected void fireEditingStopped()
	{
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList keeps (class, listener) pairs in one array; with two listeners the
		// length is 4, so i visits 2 then 0.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == CellEditorListener.class)
			{
				((CellEditorListener) listeners[i + 1]).editingStopped(new ChangeEvent(this));
			}
		}
	}

	protected void fireEditingCanceled()
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == CellEditorListener.class)
			{
				((CellEditorListener) listeners[i + 1]).editingCanceled(new ChangeEvent(this));
			}
		}
	}
}
