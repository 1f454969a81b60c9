/*
 * Declares the row count, column count and cell value accessors abstract on top of the sortable
 * table base, for subclasses to supply.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;

/**
 * Abstract base for sortable dynamic table models
 *
 */	public abstract class nDynamicModelInterface extends fSortableTableModel {
		public abstract int getRowCount() ;
		
		public abstract int getColumnCount() ;
		
		public abstract Object getValueAt(int row, int col) ;
}
