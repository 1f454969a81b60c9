/*
 * Counts the realms, channels and queues reachable from one container and shows the three totals
 * in labels. The panel observes the container, and each notification rebuilds all counts from zero
 * by walking the node tree, going down into realms and nested containers, then posts the numbers
 * to the event dispatch thread. The walking methods share the three counter fields, so
 * updateCounters must reset them before each walk.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

public class nContainerTotalsPanel extends nTotalsPanel implements Observer
{
    private final JLabel myRealmCount = new JLabel("0");
    private final JLabel myChannelCount = new JLabel("0");
    private final JLabel myQueueCount = new JLabel("0");
    private nContainer myNode;
    /**
     * Running totals filled in by parseNodes and parseRealm during one walk; they are only
     * meaningful right after updateCounters has finished a walk.
     */
    private int realmCount = 0;
    private int chanCount = 0;
    private int queueCount = 0;
    /**
     * Set only when the constructor was given a container, which makes a later register call do
     * nothing.
     */
    private boolean registered = false;
    /**
     * With a non-null container the panel starts observing at once and fills the labels; with null
     * it waits for register.
     */
    public nContainerTotalsPanel(nContainer c)
    {
        super();
        setLayout(new BorderLayout());
        fStatusPanel stat = new fStatusPanel("Totals");
        stat.addStatus(new JLabel("Realms"), this.myRealmCount);
        stat.addStatus(new JLabel("Channels"), this.myChannelCount);
        stat.addStatus(new JLabel("Queues"), this.myQueueCount);
        this.add(stat, BorderLayout.CENTER);
        if(c!=null)
        {
            registered = true;
            this.myNode=c;
            this.myNode.addObserver(this);
            updateCounters();
        }

    }
    @Override
    public void register(nContainer c)
    {
        // Only takes effect when the constructor received no container.
        if(registered==false)
        {
            this.myNode=c;
            this.myNode.addObserver(this);
            updateCounters();
        }
    }
    @Override
    public void deregister()
    {
        this.myNode.deleteObserver(this);
    }
    @Override
    public void update(Observable arg0, Object arg1)
    {
        updateCounters();
    }
    /**
     * Raw enumeration: each element is checked by type, and anything that is not a realm,
     * container or leaf is skipped without being counted.
     */
    private void parseNodes(Enumeration nodes)
    {
        while(nodes.hasMoreElements())
        {
            Object obj=nodes.nextElement();
            if(obj instanceof nRealmNode)
            {
                parseRealm((nRealmNode)obj);
            }
            else if(obj instanceof nContainer)
            {
                parseNodes(((nContainer)obj).getNodes());
            }
            else if(obj instanceof nLeafNode)
            {
                nLeafNode child=(nLeafNode)obj;
                // Every leaf counts once, as a channel when isChannel is true and otherwise as a
                // queue.
                if(child.isChannel())
                {
                    this.chanCount++;
                }
                else
                {
                    this.queueCount++;
                }
            }
        }
    }
    private void parse(nContainer container)
    {
        parseNodes(container.getNodes());
    }
    /**
     * The realm is counted before its children, so a realm holding another realm adds two.
     */
    private void parseRealm(nRealmNode realmNode)
    {
        realmCount++;
        parseNodes(realmNode.getNodes());
    }
    private void updateCounters()
    {
        // Without this reset each notification would add a full recount to the previous totals.
        this.realmCount=0;
        this.chanCount=0;
        this.queueCount=0;
        parse(this.myNode);
        final int realms=this.realmCount;
        final int chans=this.chanCount;
        final int queues=this.queueCount;
        // The labels are set on the event dispatch thread. The Runnable uses the totals as they
        // were when it was queued.
        SwingUtils.runOnEventDispatchThread(new Runnable(){
            @Override
            public void run()
            {
                myRealmCount.setText("" + realms);
                myChannelCount.setText("" + chans);
                myQueueCount.setText("" + queues);
            }
        });
    }

}
