/*
 * Lists the streams of a data group node in a single-selection table and keeps the list current
 * through data group callbacks. register fills a fresh model from the group's streams and
 * subscribes the panel as the group's listener. After that, addedStream and deletedStream add or
 * remove rows, while the group-level callbacks do nothing. deregister unsubscribes and empties the
 * model. For a node of any other type, the current model is bound to the table without reading any
 * streams.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nStreamTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nStreamTableModelImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class nStreamsPanel extends nBaseAdminPanel implements nDataGroupListener, TableModelListener
{
    private final BorderLayout borderLayout1 = new BorderLayout();
    private nNode myNode = null;
    /**
     * Replaced by register for each data group node; any other node keeps whatever model is here,
     * an empty one at first.
     */
    private nStreamTableModel myModel = new nStreamTableModelImpl();
    private final JScrollPane jScrollPane1 = new JScrollPane();
    private final JTable streams = new JTable();
    
    public nStreamsPanel()
    {
        super();
        try{jbInit();}catch(Exception e){e.printStackTrace();}
    }

    void jbInit()
    {
        this.setLayout(borderLayout1);
        streams.setBorder(BorderFactory.createLineBorder(Color.black));
        streams.setCellSelectionEnabled(false);
        streams.setRowSelectionAllowed(true);
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(streams, null);
        streams.setEnabled(true);
        streams.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Also sets the panel's tooltip each time the tab name is requested.
     */
    public String getName()
    {
        this.setToolTipText("This panel shows and manages all connections to the selected Node");
        return "Connections";
    }
    
    public nNode getNode()
    {
        return myNode;
    }

    
    public void tableChanged(TableModelEvent e)
    {
    }

    /**
     * Does nothing when no node is registered. The model is emptied but stays on the table, so it
     * shows no rows until the next register.
     */
    public void deregister()
    {
        if (myNode != null)
        {
            if (myNode instanceof nDataGroupNode)
            {
                ((nDataGroupNode)myNode).removeListener(this);
            }
            myModel.removeTableModelListener(this);
            myModel.removeAllElements();
            myNode = null;
        }
    }

    /**
     * The listener is added before the existing streams are read, and a failure while reading
     * leaves it subscribed.
     */
    public void register(nNode newnode)
    {
        // A null node is stored as-is and skips all binding, which leaves deregister with nothing
        // to do.
        myNode = newnode;
        if (myNode != null)
        {
            try
            {
                if (myNode instanceof nDataGroupNode)
                {
                    myModel = new nStreamTableModelImpl();
                    ((nDataGroupNode)myNode).addListener(this);
                    Iterator<nDataStream> i = ((nDataGroupNode)myNode).getDataGroup().getStreams();
                    while (i.hasNext())
                    {
                        myModel.add(i.next());
                    }
                }
            }
            catch(Exception e)
            {
                // the model keeps whatever streams were read before the failure
            }
            // Binding happens outside the try, so the table shows the model even when reading the
            // streams failed.
            myModel.addTableModelListener(this);
            streams.setModel(myModel);
            myModel.setTable(streams);
        }
    }

    public void update(Observable o, Object arg)
    {
        
    }

    public void addedStream(nDataGroup dataGroup,
                            nDataStream stream,
                            int seqID)
    {
        myModel.add(stream);
    }

    /**
     * Group-level events are ignored; only stream additions and removals change the table.
     */
    public void createdGroup(nDataGroup dataGroup)
    {   
    }
    
    public void addedGroup(nDataGroup dataGroup,
                           nDataGroup stream,
                           int seqID)
    {   
    }

    public void deletedGroup(nDataGroup dataGroup)
    {   
    }
    
    /**
     * Removes the stream's row; the sequence id and forced-unsubscribe flag are not used.
     */
    public void deletedStream(nDataGroup dataGroup,
                              nDataStream stream,
                              int seqID,
                              boolean forcedUnsub)
    {
        myModel.del(stream);   
    }
    
    public void removedGroup(nDataGroup dataGroup,
                                      nDataGroup stream,
                                      int seqID)
    {
    }
}
