package com.zalvavio.foundation.configuration.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A simple tree table component, using a JTree as a renderer (and editor)
 * for the cells in a particular column in the JTable.
 */

public class fTreeTable extends JTable {
	/** A subclass of JTree. */
	protected TreeTableCellRenderer tree;

	/**
	 * The tree is built first because the table model adapter needs it to map visible rows to
	 * nodes. The tree and table then share one selection, and the tree column gets the tree as
	 * both its renderer and its editor.
	 */
	public fTreeTable(fTreeTableModel treeTableModel) {
		super();

		// Create the tree. It will be used as a renderer and editor.
		tree = new TreeTableCellRenderer(treeTableModel);

		// Install a tableModel representing the visible rows in the tree.
		super.setModel(new fTreeTableModelAdapter(treeTableModel, tree));

		// Force the JTable and JTree to share their row selection models.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		// The tree's selection paths follow the wrapper's list selection model, which becomes the
		// table's model on the next line, so table and tree always select the same rows.
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		// Install the tree editor renderer and editor.
		setDefaultRenderer(fTreeTableModel.class, tree);
		// The editor never lets the table start editing. It only passes mouse events on to the
		// tree, so expand and collapse clicks still work.
		setDefaultEditor(fTreeTableModel.class, new TreeTableCellEditor());

		// No grid.
		setShowGrid(false);

		// No intercell spacing
		setIntercellSpacing(new Dimension(0, 0));

		// And update the height of the trees row to match that of
		// the table.
		if (tree.getRowHeight() < 1) {
			// This goes through the overridden setRowHeight below, so the tree also gets 18.
			setRowHeight(18);
		}
	}

	/**
	 * Returns the tooltip for the row under the mouse.
	 */
	public String getToolTipText(MouseEvent event) {
		return getTipforRow(rowAtPoint(event.getPoint()));
	}

	/**
	 * Looks up the row's value and node; no tooltip text is currently provided.
	 */
	private String getTipforRow(int row) {
		getModel().getValueAt(row, 0);
		((fTreeTableModelAdapter) getModel()).nodeForRow(row);
		return null;
	}

	/**
	 * Overridden to pass the new row height to the tree.
	 */
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// The tree is still null while the JTable superclass constructor runs. The inequality
		// check stops table and tree from forwarding the height back and forth forever.
		if (tree != null && tree.getRowHeight() != rowHeight) {
			tree.setRowHeight(getRowHeight());
		}
	}

	/**
	 * Overridden to message super and forward the method to the tree.
	 * Since the tree is not actually in the component hierarchy it will never receive this unless we forward it in this manner.
	 */
	public void updateUI() {
		super.updateUI();
		// The JTable superclass constructor calls updateUI before the tree field is assigned.
		if (tree != null) {
			tree.updateUI();
		}
	}

	/* Make sure the UI never tries to paint the editor. Returning -1 for the
	 * editing row when editing the tree column ensures the editor is never
	 * painted.
	 */
	public int getEditingRow() {
		return (getColumnClass(editingColumn) == fTreeTableModel.class) ? -1
				: editingRow;
	}

	/**
	 * Return the tree component, allows access to the JTree.
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * A specialized renderer that maps selection and background color from the
	 * fTreeTable class.
	 */
	public class TreeTableCellRenderer extends JTree implements
			TableCellRenderer {
		/**
		 * The table row being rendered; paint shifts the tree so this row lands at the cell's
		 * origin.
		 */
		protected int visibleRow;

		public TreeTableCellRenderer(TreeModel model) {
			super(model);
		}

		/**
		 * updateUI is overridden to set the colors of the Tree's renderer to match that of the table.
		 */
		public void updateUI() {
			super.updateUI();
			// Make the tree's cell renderer use the table's cell selection
			// colors.
			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer) {
				DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer) tcr);
				dtcr.setTextSelectionColor(UIManager
						.getColor("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor(UIManager
						.getColor("Table.selectionBackground"));
				dtcr.setBackgroundNonSelectionColor((new JPanel())
						.getBackground());
			}
		}

		/**
		 * Sets the row height of the tree, and forwards the row height to the  table.
		 */
		public void setRowHeight(int rowHeight) {
			// Heights of zero or less are ignored, so the tree keeps a fixed row height. The
			// inequality check stops the forwarding loop with the table.
			if (rowHeight > 0) {
				super.setRowHeight(rowHeight);
				if (fTreeTable.this != null
						&& fTreeTable.this.getRowHeight() != rowHeight) {
					fTreeTable.this.setRowHeight(getRowHeight());
				}
			}
		}

		/**
		 * This is overridden to set the height to match that of the JTable.
		 */
		public void setBounds(int x, int y, int w, int h) {
			// The tree is always as tall as the whole table and starts at y=0, so every row is
			// laid out; paint then shows a single row.
			super.setBounds(x, 0, w, fTreeTable.this.getHeight());
		}

		/**
		 * Subclassed to translate the graphics such that the last visible row will be drawn at 0,0.
		 */
		public void paint(Graphics g) {
			// For example, with a row height of 18 and visibleRow 3, this translates by -54 so row
			// 3 is drawn at y=0 of the cell.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		/**
		 * TreeCellRenderer method. Overridden to update the visible row.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());

			// The same tree instance serves every cell, so visibleRow must be set here before each
			// paint.
			visibleRow = row;
			return this;
		}
	}

	/**
	 * This TreeCellEditor implementation forwards all events from the
	 * JTable to the JTree editor for translation.
	 */
	public class TreeTableCellEditor extends fAbstractCellEditor implements
			TableCellEditor {
		public TreeTableCellEditor() {
			super();
		}

		/**
		 * Returns false after forwarding the event to the JTree editor so the JTable won't start editing the cell.  JTable still retains a handle
		 * on the editor so we can retrieve it later. 
		 */
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				// Finds the tree column, searching from the right. Only x is shifted by that
				// column's left edge; y is left alone because the tree spans the table from y=0.
				for (int counter = getColumnCount() - 1; counter >= 0; counter--) {
					if (getColumnClass(counter) == fTreeTableModel.class) {
						MouseEvent me = (MouseEvent) e;
						MouseEvent newME = new MouseEvent(tree, me.getID(), me
								.getWhen(), me.getModifiersEx(), me.getX()
								- getCellRect(0, counter, true).x, me.getY(),
								me.getClickCount(), me.isPopupTrigger());
						tree.dispatchEvent(newME);
						// Always false, so the table never enters editing mode.
						return false;
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * Returns the tree component.
		 */
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int r, int c) {
			return tree;
		}
	}

	/**
	 * ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
	 * to listen for changes in the ListSelectionModel it maintains. Once
	 * a change in the ListSelectionModel happens, the paths are updated
	 * in the DefaultTreeSelectionModel.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
		/** Set to true when we are updating the ListSelectionModel. */
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper() {
			super();
			// Every change to the list (table) selection is copied into the tree's selection
			// paths.
			getListSelectionModel().addListSelectionListener(
					createListSelectionListener());
		}

		/**
		 * This is overidden to do nothing if we're updating the ListSelection
		 * model.
		 */
		public void resetRowSelection() {
			// super.resetRowSelection updates the list selection from the tree paths. The flag
			// keeps the list listener from copying that change straight back into the paths.
			if (!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					super.resetRowSelection();
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		/**
		 * Creates and returns an instance of ListSelectionHandler.
		 */
		protected ListSelectionListener createListSelectionListener() {
			return new ListSelectionHandler();
		}

		/**
		 * If <code>updatingListSelectionModel</code> is false, this will
		 * reset the selected paths from the selected rows in the list
		 * selection model.
		 */
		protected void updateSelectedPathsFromSelectedRows() {
			if (!updatingListSelectionModel) {
				updatingListSelectionModel = true;
				try {
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();

					// An empty list selection (min and max -1) just leaves the tree selection
					// cleared.
					clearSelection();
					if (min != -1 && max != -1) {
						for (int counter = min; counter <= max; counter++) {
							if (listSelectionModel.isSelectedIndex(counter)) {
								// Rows the tree cannot map to a path give null and are skipped.
								TreePath selPath = tree.getPathForRow(counter);

								if (selPath != null) {
									addSelectionPath(selPath);
								}
							}
						}
					}
				} finally {
					updatingListSelectionModel = false;
				}
			}
		}

		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}

		/**
		 * Class responsible for calling updateSelectedPathsFromSelectedRows
		 * when the selection of the list changes.
		 */
		class ListSelectionHandler implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				updateSelectedPathsFromSelectedRows();
			}
		}
	}
}
