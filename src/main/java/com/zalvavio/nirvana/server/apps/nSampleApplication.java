/*
 * Starts an embedded realm server in this process, opens a session to it over a loop URL and finds
 * or creates the channel "fred". It publishes 100 events of 1024 zero bytes each, then subscribes
 * this object so that go prints each delivered event id. After a one-second pause it stops the
 * server and exits the JVM.
 */
package com.zalvavio.nirvana.server.apps;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.server.api.nServerManager;

public class nSampleApplication implements nEventListener {
    public nSampleApplication() {
        try {
            nServerManager lLocalServer = new nServerManager("MyRealm");
            lLocalServer.start();
            nSession lSession = nSessionFactory.create(new nSessionAttributes("loop://localhost:0"));
            lSession.init();
            nChannelAttributes lAtt = new nChannelAttributes();
            lAtt.setName("fred");
            nChannel lChannel = null;
            // Any exception from the lookup is taken to mean the channel is absent, so the channel
            // is created instead.
            try {
                lChannel = lSession.findChannel(lAtt);
            } catch (Exception ex) {
                lChannel = lSession.createChannel(lAtt);
            }
            for (int lC = 0; lC < 100; lC++) {
                lChannel.publish(new nConsumeEvent("Internal Local", new byte[1024]));
            }
            // The subscription is added only after all 100 publishes have been made.
            lChannel.addSubscriber(this, 0L);
            Thread.sleep(1000L);
            lLocalServer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This line runs after both success and failure, so the process exits with status 0 either
        // way.
        System.exit(0);
    }

    public static void main(String[] args) {
        new nSampleApplication();
    }

    /**
     * Invoked for each event delivered to this subscriber; prints the event id.
     */
    @Override
    public void go(nConsumeEvent event) {
        System.out.println("Event received " + event.getEventID());
    }
}
