/*
 * Admin tab that shows a node's streams in a single-card CardLayout, with a connection summary
 * strip above it. The constructor builds the streams panel, then jbInit lays out summary and
 * cards. Register must come before deregister, because the stored node decides whether the summary
 * is also deregistered. Only realm nodes are passed to the summary; for any other node it is
 * removed from the panel.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nConnectionSummaryPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class nDataGroupMainPanel extends nBaseAdminPanel
{
    private nConnectionSummaryPanel summary;
    private final JPanel cards = new JPanel();
    private nStreamsPanel streams=null;
    private static final String CONNS = "List";
    /**
     * Node from the last register call; it stays null until then.
     */
    private nNode myNode=null;
    
    public nDataGroupMainPanel()
    {
        try
        {
            // The streams panel must exist before jbInit adds it as the only card; an exception
            // here is printed and leaves the panel partly built.
            streams = new nStreamsPanel();
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    void jbInit()
    {
        // Set layout managers and layout of main panels etc.
        this.setLayout(new BorderLayout());
        this.setToolTipText("This panel shows and manages connections to " +
                             " the selected Universal Messaging resource"); //$NON-NLS-1$
        cards.setLayout(new CardLayout());
        cards.add(streams,CONNS);
        ((CardLayout)cards.getLayout()).show(cards,CONNS);
        cards.setVisible(true);
        summary = new nConnectionSummaryPanel();
        
        this.add(summary,BorderLayout.NORTH);
        this.add(cards,  BorderLayout.CENTER);
        this.setVisible(true);
    }
    public String getName()
    {
        return "Streams"; //$NON-NLS-1$
    }
    public nNode getNode()
    {
        return streams.getNode();
    }
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("datastream.png");
    }
    public void deregister()
    {
        streams.deregister();
        // This mirrors register: the summary was registered only for realm nodes, so a null or
        // non-realm node skips it.
        if (myNode instanceof nRealmNode) summary.deregister();
        cards.removeAll();
    }
    public void register(nNode myNode)
    {
        this.myNode=myNode;
        streams.register(myNode);
        
        if (myNode instanceof nRealmNode)
        {
            summary.register(myNode);
        } else
        {
            this.remove(summary);
        }
    }
    
}
