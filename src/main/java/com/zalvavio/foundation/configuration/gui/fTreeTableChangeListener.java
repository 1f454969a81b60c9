/*
 * Table model listener that also receives tree-table changes as a ChangeEvent.
 */
package com.zalvavio.foundation.configuration.gui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;

public interface fTreeTableChangeListener extends TableModelListener
{
public void TreeTableChanged(ChangeEvent e);
}
