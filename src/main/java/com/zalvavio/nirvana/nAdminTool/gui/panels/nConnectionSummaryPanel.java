package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

/**
 * Displays a summary of the connections on the nirvana node
 */
public class nConnectionSummaryPanel extends fStatusPanel implements Observer
{
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");
    private final JLabel myConnectionRate = new JLabel("0");
    /**
     * -1 means no sample has been taken yet. updateCounts then takes the first reading as the
     * baseline.
     */
    private long myLastConnection = -1L;
    private long myLastTime = -1L;
    private nNode myNode;

    public nConnectionSummaryPanel()
    {
        super();
        addStatus(new JLabel("Total"), this.myTotalConnections);
        addStatus(new JLabel("Current"), this.myCurrentConnections);
        addStatus(new JLabel("Rate"), this.myConnectionRate);
        JLabel unlimited = new JLabel("Unlimited");
        addStatus(new JLabel("Allowed"), unlimited);

        super.setName("Connection Summary");
    }

    /**
     * Register interest with the supplied node
     *
     * @param aNode -
     *            node to register interest with
     */
    public void register(nNode aNode)
    {
        // The start time and the connection baseline are reset here, so the first update after
        // re-registration takes a fresh baseline.
        this.myLastTime = System.currentTimeMillis();
        this.myLastConnection = -1L;
        deregister();
        if (aNode instanceof nClusterNode)
        {
            // For a cluster, each member realm is observed too, so an update from any member
            // triggers a recount of the whole cluster.
            Enumeration<nRealmNode> en = ((nClusterNode) aNode).getNodes();
            while (en.hasMoreElements())
            {
                nRealmNode node = en.nextElement();
                node.addObserver(this);
            }
        }
        this.myNode = aNode;
        // aNode must not be null; this line dereferences it.
        this.myNode.addObserver(this);
    }

    /**
     * Deregister from the current node if we already have one.
     */
    public void deregister()
    {
        if (this.myNode != null)
        {
            this.myNode.deleteObserver(this);
            if (this.myNode instanceof nClusterNode)
            {
                Enumeration<nRealmNode> en = ((nClusterNode) this.myNode).getNodes();
                while (en.hasMoreElements())
                {
                    en.nextElement().deleteObserver(this);
                }
            }
            this.myNode = null;
        }
    }

    /**
     * Updates the aggregate counts for a realm node
     *
     * @param aRealmNode -
     *            realm to get the counts for
     */
    void updateCounts(nRealmNode aRealmNode)
    {
        if (this.myLastTime == -1)
        {
            this.myLastTime = System.currentTimeMillis();
        }
        if (this.myLastConnection == -1)
        {
            this.myLastConnection = aRealmNode.getTotalConnections();
        }

        // Elapsed seconds since myLastTime. myLastTime is moved to the current time on each
        // sample.
        long now = System.currentTimeMillis();
        float x = (now - this.myLastTime) / 1000f;
        this.myLastTime = now;
        // New connections are scaled by 10 and the result is truncated to long, which keeps one
        // decimal place. For example, 25 new connections over 2.0 s gives 250 / 2.0 = 125, shown
        // as 12.5. If x is 0, the float division gives Infinity or NaN instead of throwing.
        long t = (aRealmNode.getTotalConnections() - this.myLastConnection) * 10L;
        double r = (long) (t / x);
        this.myConnectionRate.setText("" + (r / 10.0));

        this.myCurrentConnections.setText("" + aRealmNode.getCurrentConnections());
        this.myTotalConnections.setText("" + aRealmNode.getTotalConnections());
        // This becomes the baseline for the next delta.
        this.myLastConnection = aRealmNode.getTotalConnections();
    }

    /**
     * Updates the aggregate counts for a cluster node
     *
     * @param aClusterNode -
     *            cluster to get the counts for
     */
    void updateCounts(nClusterNode aClusterNode)
    {
        if (this.myLastTime == -1)
        {
            this.myLastTime = System.currentTimeMillis();
        }
        // The first update seeds the baseline with the cluster-wide total, so the first rate shown
        // is 0.
        if (this.myLastConnection == -1)
        {
            int total = 0;

            Enumeration<nRealmNode> en = aClusterNode.getNodes();
            while (en.hasMoreElements())
            {
                nRealmNode node = en.nextElement();
                total = (int) (total + node.getTotalConnections());
            }
            this.myLastConnection = total;
        }

        // Totals are summed across all member realms on every update.
        int total = 0;
        int current = 0;

        Enumeration<nRealmNode> en = aClusterNode.getNodes();
        while (en.hasMoreElements())
        {
            nRealmNode node = en.nextElement();
            total = (int) (total + node.getTotalConnections());
            current = current + node.getCurrentConnections();
        }

        long now = System.currentTimeMillis();
        float x = (now - this.myLastTime) / 1000f;
        this.myLastTime = now;
        long t = (total - this.myLastConnection) * 10L;
        double r = (long) (t / x);
        this.myConnectionRate.setText("" + (r / 10.0));

        this.myCurrentConnections.setText("" + current);
        this.myTotalConnections.setText("" + total);
        this.myLastConnection = total;
    }

    /**
     * Updates the aggregate counts for a leaf node
     *
     * @param aLeafNode -
     *            leaf to get the counts for
     */
    private void updateCounts(final nLeafNode aLeafNode)
    {
        // The leaf supplies its own rate. Its values are applied to the labels on the event
        // dispatch thread.
        SwingUtils.runOnEventDispatchThread(new Runnable(){

            @Override
            public void run()
            {
                nConnectionSummaryPanel.this.myConnectionRate.setText("" + aLeafNode.getConnectionRate());
                nConnectionSummaryPanel.this.myCurrentConnections.setText("" + aLeafNode.getCurrentNoOfConnections());
                nConnectionSummaryPanel.this.myTotalConnections.setText("" + aLeafNode.getTotalNoOfConnections());
            }});
    }

    /**
     * Called when the node has new data available
     *
     * @param aNode -
     *            the node which generated the update
     * @param anObj -
     *            can be used dependent on the application to send additional
     *            information, generally not used
     */
    @Override
    public void update(Observable aNode, Object anObj)
    {
        // The type of the registered node is tested, not the source. For a cluster, any member's
        // notification recomputes the aggregate.
        if (this.myNode instanceof nClusterNode)
        {
            // the registered node is a cluster
            updateCounts((nClusterNode) this.myNode);
        }
        else if (aNode instanceof nRealmNode)
        {
            // the registered node is not a cluster and the update came from a realm
            updateCounts((nRealmNode) aNode);
        }
        else if (aNode instanceof nLeafNode)
        {
            // the registered node is not a cluster and the update came from a leaf
            updateCounts((nLeafNode) aNode);
        }
    }
}
