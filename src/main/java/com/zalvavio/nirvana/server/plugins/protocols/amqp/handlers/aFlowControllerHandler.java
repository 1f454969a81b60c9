package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;

import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;

/**
 * Link credit: receiving links (client publishers) are given the configured credit and topped up
 * when half of it is used; a sending link (subscriber) that gets credit back resumes the channels
 * paused for lack of it.
 */
public class aFlowControllerHandler
{
    private final int myCredit;
    private final AMQPEventFactory myFactory;

    public aFlowControllerHandler(int aCredit, AMQPEventFactory aFactory)
    {
        myCredit = aCredit;
        myFactory = aFactory;
    }

    /**
     * Gives a newly attached receiving link its credit.
     */
    public void onLinkRemoteOpen(Event anEvent)
    {
        Link link = anEvent.getLink();
        if (link instanceof Receiver)
        {
            topUp((Receiver) link);
        }
    }

    /**
     * After a delivery on a receiving link, tops its credit up again once it falls to half.
     */
    public void onDelivery(Event anEvent)
    {
        Link link = anEvent.getLink();
        if (link instanceof Receiver)
        {
            topUp((Receiver) link);
        }
    }

    public void onLinkFlow(Event anEvent)
    {
        Link link = anEvent.getLink();
        if (link instanceof Sender)
        {
            if (link.getCredit() > 0 && (myFactory.isPaused() || myFactory.getPausedMapping().isPaused()))
            {
                if (aConstants.sDebug)
                {
                    aConstants.log("[" + myFactory.getSessionIDHex() + "] Credit of " + link.getCredit() + " restored on link " + link.getName() + ", resuming");
                }
                // Channels paused by the factory's own writes and by the engine's queue are
                // resumed by their own side.
                if (myFactory.isPaused())
                {
                    myFactory.resume();
                }
                if (myFactory.getPausedMapping().isPaused())
                {
                    myFactory.getPausedMapping().resume(myFactory);
                }
            }
        }
        else if (link instanceof Receiver)
        {
            topUp((Receiver) link);
        }
    }

    private void topUp(Receiver aReceiver)
    {
        int credit = aReceiver.getCredit();
        if (credit <= myCredit / 2)
        {
            aReceiver.flow(myCredit - credit);
            myFactory.scheduleWrite();
        }
    }
}
