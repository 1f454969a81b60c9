/*
 * A tab that shows a queue's status panel above a table of its connections. register passes the
 * node to the status panel, loads the queue's current connections into the table model and then
 * observes the queue node. Each update adds connections whose id the model lacks and removes those
 * whose id the queue no longer finds. deregister stops observing and deregisters the status panel,
 * so it needs a prior register, since qNode is null until then.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nQueueNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nQueueConnectionModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.ColumnHeaderToolTips;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

public class nQueueConsumerMainPanel extends nBaseAdminPanel implements TableModelListener
{
    private final JPanel statPanel = new JPanel();
    private final JScrollPane ConnectionScrollPane = new JScrollPane();
    private final JPanel myConnectionPanel = new JPanel(new GridBagLayout());
    private final JTable connections = new JTable();
    private final nQueueConnectionModel queueConnectionModel = new nQueueConnectionModel();
    private final nQueueStatusPanel queueStatusPanel = new nQueueStatusPanel();
    private nQueueNode qNode;

    public nQueueConsumerMainPanel()
    {
        super();
        setName("Queue Connection Info");
        // This panel listens to its own table model, but tableChanged does nothing.
        queueConnectionModel.addTableModelListener(this);
        connections.setModel(queueConnectionModel);
        queueConnectionModel.setTable(connections);

        connections.setCellSelectionEnabled(false);
        connections.setRowSelectionAllowed(true);
        connections.setEnabled(true);
        connections.setGridColor(fIconLoader.getBorderShadowColor());

        final JTableHeader header = connections.getTableHeader();

        final ColumnHeaderToolTips tips = new ColumnHeaderToolTips();

        // Each column's header tooltip comes from the model by column index; the tips listener
        // then follows mouse motion over the header.
        for (int count = 0; count < queueConnectionModel.getColumnCount(); count++)
        {
            tips.setToolTip(connections.getColumnModel().getColumn(count), queueConnectionModel.getToolTip(count));

        }
        header.addMouseMotionListener(tips);

        myConnectionPanel.setLayout(new BorderLayout());

        myConnectionPanel.add(connections, BorderLayout.CENTER);
        // The table sits inside a panel rather than directly in the viewport, so the header does
        // not go into the scroll pane's column header and is placed at the top of the panel by
        // hand.
        myConnectionPanel.add(connections.getTableHeader(), BorderLayout.NORTH);

        ConnectionScrollPane.setPreferredSize(new Dimension(400, 200));

        // Vertical scrolling only: the horizontal bar is never shown, so the columns must fit the
        // width.
        ConnectionScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        ConnectionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ConnectionScrollPane.getViewport().add(myConnectionPanel);

        JPanel connectionScrollPanel = new JPanel();
        connectionScrollPanel.setPreferredSize(new Dimension(400, 200));
        connectionScrollPanel.setLayout(new BorderLayout());
        connectionScrollPanel.add(ConnectionScrollPane, java.awt.BorderLayout.CENTER);
        connectionScrollPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader
                .getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Connection Details"));

        setLayout(new BorderLayout());

        // CardLayout with a single card, so the status panel fills the top area.
        statPanel.setLayout(new CardLayout());

        queueStatusPanel.setPreferredSize(new Dimension(400, 100));
        statPanel.add(queueStatusPanel);

        statPanel.setVisible(true);
        add(statPanel, BorderLayout.NORTH);
        add(connectionScrollPanel);

        setVisible(true);
    }

    public void register(nNode node)
    {
        // The node must be a queue node, or the cast fails.
        qNode = (nQueueNode) node;
        queueStatusPanel.register(node);

        // add the initial queue connections
        Iterator<nConnectionNode> it = qNode.getConnections();
        while(it.hasNext())
        {
            final nConnectionNode myNode = it.next();
            queueConnectionModel.add(myNode);
        }
        // The panel starts observing only after the initial load, so a notification cannot meet a
        // half-filled model.
        node.addObserver(this);
    }

    public void deregister()
    {
        qNode.deleteObserver(this);
        queueStatusPanel.deregister();
    }

    public void update(Observable o, Object arg)
    {
        Iterator<nConnectionNode> it = qNode.getConnections();
        while(it.hasNext())
        {
            final nConnectionNode myNode = it.next();
            // Connections are matched by id, so one already in the model is not added again.
            if (queueConnectionModel.find(myNode.getId())==null)
            {
                queueConnectionModel.add(myNode);
            }
        }

        // Removals are gathered first and applied afterwards, so the loop over model indices is
        // not thrown off by rows being removed while it runs.
        ArrayList<nConnectionNode> toRemove=new ArrayList<nConnectionNode>();
        for(int i=0;i<queueConnectionModel.size();i++)
        {
            String id = queueConnectionModel.getConnection(i).getId();
            nConnectionNode c=qNode.findConnection(id);
            if(c==null)
            {
                toRemove.add(queueConnectionModel.getConnection(i));
            }
        }

        for (nConnectionNode connectionNode : toRemove)
        {
            queueConnectionModel.remove(connectionNode);
        }
    }

    /**
     * Always returns "Consumer Info", whatever name was set in the constructor.
     */
    public String getName()
    {
        return "Consumer Info";
    }

    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("connect.png");
    }

    public String getToolTipText()
    {
        return "Shows currently connected consumers to this queue";
    }

    public void tableChanged(TableModelEvent e)
    {
    }

}
