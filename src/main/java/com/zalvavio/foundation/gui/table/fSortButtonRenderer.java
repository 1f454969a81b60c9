/*
 * Renders JTable header cells as buttons that show each column's sort direction. setSelectedColumn
 * cycles the clicked column between down and up while resetting every other column to none, and
 * setPressedColumn marks one column as held down. getTableCellRendererComponent reads both on each
 * call to choose and set up one of three shared buttons: this one with its blank icon, or one of
 * the two arrow buttons. getState reports the stored direction for a column.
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

public class fSortButtonRenderer extends JButton implements TableCellRenderer
{
    public static final int DIRECTION_NONE = 0;

    public static final int DIRECTION_DOWN = 1;

    public static final int DIRECTION_UP = 2;

    private static final Insets ZERO_INSETS = new Insets(0,0,0,0);

    /**
     * -1 matches no JTable column, so no header is drawn pressed until setPressedColumn sets one.
     */
    private int myPushedCol = -1;

    /**
     * Column index to DIRECTION_DOWN or DIRECTION_UP; it holds at most one entry because
     * setSelectedColumn clears it before storing.
     */
    private Hashtable myState = new Hashtable();

    private JButton myDownBTN;

    private JButton myUpBTN;

    public fSortButtonRenderer()
    {
        setMargin(ZERO_INSETS);
        setHorizontalTextPosition(JButton.LEFT);
        setIcon(new fBlankIcon());
        renderUpButton();
        renderDownButton();
    }

    private void renderUpButton()
    {
        myUpBTN = new JButton();
        myUpBTN.setMargin(ZERO_INSETS);
        myUpBTN.setHorizontalTextPosition(JButton.LEFT);
        myUpBTN.setIcon(new fBevelArrowIcon(0, false, false));
        myUpBTN.setPressedIcon(new fBevelArrowIcon(0, false, true));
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
        JButton button = this;
        Object obj = myState.get(Integer.valueOf(column));
        // Any stored value other than DIRECTION_DOWN selects the up button.
        if (obj != null)
        {
            if (((Integer) obj).intValue() == DIRECTION_DOWN)
            {
                button = myDownBTN;
            }
            else
            {
                button = myUpBTN;
            }
        }

        if (value == null)
        {
            button.setText("");
        }
        else
        {
            button.setText(value.toString());
        }
        // Text and pressed state are set on every call because all header cells share these three
        // button instances.
        boolean isPressed = false;
        if (column == myPushedCol)
        {
            isPressed = true;
        }
        button.getModel().setArmed(isPressed);
        button.getModel().setPressed(isPressed);
        return button;
    }

    public void setPressedColumn(int col)
    {
        myPushedCol = col;
    }

    public void setSelectedColumn(int col)
    {
        // A negative index is ignored and the current state stays.
        if (col < 0)
        {
            return;
        }
        Object initObj = null;
        Object obj = initObj;

        obj = myState.get(Integer.valueOf(col));
        Integer newVal = null;

        // Clicking column 2 three times gives DOWN, UP, DOWN; clicking column 0 next gives it DOWN
        // and drops column 2, which then starts again at DOWN.
        if (obj == null)
        {
            newVal = Integer.valueOf(DIRECTION_DOWN);
        }
        else if (((Integer) obj).intValue() == DIRECTION_DOWN)
        {
            newVal = Integer.valueOf(DIRECTION_UP);
        }
        else
        {
            newVal = Integer.valueOf(DIRECTION_DOWN);
        }

        myState.clear();
        myState.put(Integer.valueOf(col), newVal);
    }

    public int getState(int col)
    {
        Object obj = myState.get(Integer.valueOf(col));
        if (obj != null)
        {
            if (((Integer) obj).intValue() == DIRECTION_DOWN)
            {
                return DIRECTION_DOWN;
            }
            return DIRECTION_UP;
        }
        return DIRECTION_NONE;
    }

}
