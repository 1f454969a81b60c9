/*
 * Renders JTable header cells as buttons, marking at most one column as selected by drawing it
 * with a second button that carries an arrow icon. setSelectedColumn records the chosen column in
 * myState, setPressedColumn records which column is drawn pressed, and
 * getTableCellRendererComponent reads both on every call to pick and set up one of the two shared
 * buttons.
 */
package com.zalvavio.foundation.gui.table;

import com.zalvavio.foundation.gui.fBevelArrowIcon;
import com.zalvavio.foundation.gui.fBlankIcon;

import java.awt.Component;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class fSelectButton extends JButton implements TableCellRenderer
{
    public static final int DIRECTION_NONE = 0;

    public static final int DIRECTION_DOWN = 1;

    private static final Insets ZERO_INSETS = new Insets(0,0,0,0);

    private int myPushCol = -1;

    /**
     * Maps a column index to DIRECTION_DOWN; setSelectedColumn clears it before storing, so it
     * holds zero or one entry.
     */
    private Hashtable myState = new Hashtable();

    private JButton myDownBTN;

    public fSelectButton()
    {
        setIcon(new fBlankIcon());
        setMargin(ZERO_INSETS);
        setHorizontalTextPosition(JButton.LEFT);
        renderDownButton();
    }

    private void renderDownButton()
    {
        myDownBTN = new JButton();
        myDownBTN.setMargin(ZERO_INSETS);
        myDownBTN.setHorizontalTextPosition(JButton.LEFT);
        myDownBTN.setIcon(new fBevelArrowIcon(1, false, false));
        myDownBTN.setPressedIcon(new fBevelArrowIcon(1, false,
                true));
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
        Integer i = Integer.valueOf(column);
        JButton button = this;
        Object obj = myState.get(i);
        // A column with no entry falls back to this button and its blank icon.
        if (obj != null && ((Integer) obj).intValue() == DIRECTION_DOWN)
        {
            button = myDownBTN;
        }

        // The same two buttons serve every header cell, so text and pressed state are set on each
        // call; otherwise a cell would keep the previous cell's values.
        if (value == null)
        {
            button.setText("");
        }
        else
        {
            button.setText(value.toString());
        }
        boolean isPressed = false;
        if (column == myPushCol)
        {
            isPressed = true;
        }
        button.getModel().setPressed(isPressed);
        button.getModel().setArmed(isPressed);
        return button;
    }

    public void setPressedColumn(int col)
    {
        myPushCol = col;
    }
    
    public void setSelectedColumn(int col)
    {
        // A negative index is ignored and the earlier selection stays.
        if (col<0) return;
        
        Integer icol = Integer.valueOf(col);
        Object obj = null;
        
        obj = myState.get(icol);
        // Reselecting a column stores DIRECTION_DOWN again, so its direction never changes.
        myState.clear();
        myState.put(icol, Integer.valueOf(DIRECTION_DOWN));
    }
    
    public int getState(int col)
    {
        Integer icol = Integer.valueOf(col);
        Object obj = myState.get(icol);
        if (obj==null) return DIRECTION_NONE;
        return DIRECTION_DOWN;
    }
}
