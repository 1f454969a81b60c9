/*
 * Shows a scrolling, size-capped log of text messages in a JList, with newer batches above older
 * ones. report applies the optional filter string and passes each message to the nListModel. The
 * model queues the message in the panel's myQueue and schedules at most one pending run on the
 * Swing event thread through invokeLater. run then drains the queue, turns each message into a
 * shaded JTextField row and notifies the list's listeners. setFilterString also prunes rows
 * already shown.
 */
package com.zalvavio.foundation.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class fLogPanel extends JPanel
{
    protected BorderLayout borderLayout1 = new BorderLayout();
    protected JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Pending messages not yet turned into rows. run swaps in a fresh vector under the model's
     * lock, and add appends under that same lock, so each message lands in exactly one batch.
     */
    protected Vector<String> myQueue = new Vector<String>();
    private nListModel logModel;
    private JList logList;
    /**
     * Largest number of rows kept. Once it is reached, updateList reuses the bottom row instead of
     * creating a new field.
     */
    private int mySize;
    private String myFilter;
    private Color myAltColor;
    /**
     * Starts null and is taken from the default background of the first JTextField that updateList
     * creates; plain rows are painted with it.
     */
    private Color myBckColor;

    /**
     * Renders each row by returning the model's own JTextField, so the colours and opacity set in
     * updateList show. Any other value is drawn as its toString text in this one shared field.
     */
    class ListRenderer extends JTextField implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            if (value instanceof JTextField)
            {
                return (JTextField) value;
            }
            else
            {
                this.setText(value.toString());
                return this;
            }
        }
    }

    class nListModel implements ListModel, Runnable
    {
        Vector<JTextField> myList = new Vector<JTextField>();
        Vector<ListDataListener> myListeners = new Vector<ListDataListener>();
        /**
         * True while a run is scheduled but not finished, so a burst of add calls causes only one
         * invokeLater. For example, three adds before the event thread runs give one run that
         * drains all three.
         */
        boolean updated = false;
        /**
         * odd says whether the current band of three rows is the shaded one, and count counts rows
         * into that band.
         */
        boolean odd = false;
        int count = 0;

        /** Tells the listeners that the whole list may have changed; callers hold this model's lock */
        private void fireContentsChanged()
        {
            if (myListeners.size() != 0)
            {
                ListDataEvent e = new ListDataEvent(this, 0, 0, myList.size());
                for (int i = 0; i < myListeners.size(); i++)
                {
                    myListeners.elementAt(i).contentsChanged(e);
                }
            }
        }

        /**
         * Removes rows whose text lacks filter in place. i is not advanced after a removal, so the
         * element shifted into slot i is checked too. Listeners are notified once at the end.
         */
        public void filter(String filter)
        {
            synchronized (this)
            {
                int i = 0;
                while (i < myList.size())
                {
                    if (!myList.elementAt(i).getText().contains(filter))
                    {
                        myList.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
                fireContentsChanged();
            }
        }

        public void add(String text)
        {
            synchronized (this)
            {
                myQueue.addElement(text);
            }

            try
            {
                synchronized (this)
                {
                    if (!updated)
                    {
                        updated = true;
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
            catch (Throwable e)
            {

            }
        }

        public int getSize()
        {
            return myList.size();
        }

        /**
         * An index past the end is answered with the last row.
         */
        public JTextField getElementAt(int i)
        {
            if (i < getSize())
                return myList.elementAt(i);
            else
                return getElementAt(getSize() - 1);
        }

        public synchronized void addListDataListener(ListDataListener ml)
        {
            myListeners.addElement(ml);
        }

        public synchronized void removeListDataListener(ListDataListener ml)
        {
            myListeners.removeElement(ml);
        }

        private void updateList(String line)
        {
            JTextField newNote;

            // When the list is full, the bottom (oldest) row's field is detached and reused with
            // the new text, so the row count stays at mySize.
            if (myList.size() == mySize)
            {
                newNote = myList.elementAt(myList.size() - 1);
                myList.removeElementAt(myList.size() - 1);
                newNote.setText(line);
            }
            else
            {
                newNote = new JTextField(line);
                if (fLogPanel.this.myBckColor == null)
                {
                    fLogPanel.this.myBckColor = newNote.getBackground();
                }

            }
            newNote.setBorder(new CompoundBorder());
            // Rows are shaded in alternating bands of three
            if (odd)
            {
                count++;
                if (count == 3)
                {
                    odd = false;
                    count = 0;
                }                
                newNote.setBackground(myAltColor);
                newNote.setOpaque(true);
                
            }
            else
            {
                newNote.setBackground(myBckColor);
                newNote.setOpaque(false);
                count++;
                if (count == 3)
                {
                    odd = true;
                    count = 0;
                }                
            }
            // Each new row goes in at index 0, so newer batches appear above older ones.
            myList.insertElementAt(newNote, 0);
        }

        public void run()
        {
            Vector myLQueue;

            synchronized (this)
            {
                myLQueue = myQueue;
                myQueue = new Vector<String>();
            }

            // Entries are taken from the end of the batch and each is inserted at row 0. So a
            // batch a, b, c ends up as rows a, b, c above the earlier rows.
            while (myLQueue.size() != 0)
            {
                String newNode = (String) myLQueue.elementAt(myLQueue.size() - 1);
                myLQueue.removeElementAt(myLQueue.size() - 1);
                this.updateList(newNode);
            }

            // Clearing updated here lets the next add schedule a new run. Messages queued while
            // this run was draining wait in the new myQueue until that run happens.
            synchronized (this)
            {
                updated = false;
                fireContentsChanged();
            }
        }
    }

    /**
     * size caps the row count. The model and renderer are set up in jbInit, and if that throws,
     * the panel is left without them.
     */
    public fLogPanel(int size)
    {
        logList = new JList();
        myAltColor = new Color(240,240,255);
        myBckColor = null;
        myFilter = null;
        mySize = size;

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void jbInit() throws Exception
    {
        logModel = new nListModel();
        this.setLayout(borderLayout1);
        logList.setModel(logModel);
        logList.setBackground(Color.white);
        logList.setCellRenderer(new ListRenderer());
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(logList, null);
    }

    public ListModel getModel()
    {
        return this.logModel;
    }

    public synchronized Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    /**
     * With a filter set, only messages containing it are queued. Other messages are dropped, not
     * kept for a later filter change.
     */
    public void report(String message)
    {
        if (myFilter != null)
        {
            if (message.contains(myFilter))
                logModel.add(message);
        }
        else
            logModel.add(message);
    }

    /**
     * Setting a filter prunes the current rows. Setting null only stops filtering new messages;
     * rows already removed are not restored.
     */
    public void setFilterString(String s)
    {
        myFilter = s;
        if (myFilter != null)
            logModel.filter(myFilter);
    }
    public String getFilterString()
    {
        return myFilter;
    }
}
