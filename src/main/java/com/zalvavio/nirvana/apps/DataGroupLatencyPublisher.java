/*
 * Publishes a steady stream of small timestamped events across a set of data groups, and at a
 * fixed interval a large event to the default data group, until the process is stopped. main
 * stores the command-line values as system properties, sizes the group array from DGNUM, and calls
 * doIt. doIt connects, creates the groups and starts the Publisher thread. Publisher reads its
 * rates and sizes from those same properties when it starts. DataGroupListener adds each stream
 * that appears in the default group to every created group, and both helpers share the session and
 * the array that doIt fills.
 */
package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.concurrent.locks.LockSupport;

/**
 * Example application that creates a publisher that publishes to a set of data groups. 
 * 
 *
 */
public class DataGroupLatencyPublisher extends nSampleApp
{

    private Publisher myPublisher;
    private DataGroupListener myDataGroupListener;
    private nSession mySession;
    /**
     * Filled by doIt with DataGroup0 up to DataGroupN-1 and shared by reference with the publisher
     * and the listener.
     */
    private nDataGroup[] myDataGroups;
    private int myPublishRate;

    public DataGroupLatencyPublisher()
    {
    }

    /**
     * Creates the session, datagroups and listener as well as sets the publisher off
     * @param args
     */
    public static void main(String[] args) throws nIllegalArgumentException, nSecurityException,
                                          nSessionAlreadyInitialisedException, nRealmUnreachableException,
                                          nSessionNotConnectedException, nRequestTimedOutException,
                                          nSessionPausedException, nUnexpectedResponseException
    {
        // DGNUM is read after processArgs and processEnvironmentVariables have run.
        // Integer.parseInt throws NumberFormatException if it is missing or not a number, which
        // stops main before any connection is made.
        DataGroupLatencyPublisher app = new DataGroupLatencyPublisher();
        app.processArgs(args);
        app.processEnvironmentVariables();
        int numDataGroups = Integer.parseInt(System.getProperty("DGNUM"));
        app.myDataGroups = new nDataGroup[numDataGroups];

        app.doIt();

    }

    /**
     * Creates the session from the RNAME realms with four threads, initialises it and refreshes
     * its server list. Only then does it create the groups and build the publisher and listener
     * that use them. The publisher runs on its own thread, so doIt returns as soon as it starts.
     */
    private void doIt() throws nIllegalArgumentException, nSecurityException, nSessionAlreadyInitialisedException,
                       nRealmUnreachableException, nSessionNotConnectedException, nRequestTimedOutException,
                       nSessionPausedException, nUnexpectedResponseException
    {
        // write handler type 2
        nConstants.setWriteHandlerType(nConstants.sDirectWriteHandler);

        mySession = nSessionFactory.create(new nSessionAttributes(parseRealmProperties(System.getProperty("RNAME"))));

        mySession.enableThreading(4);
        mySession.init();
        mySession.updateConnectionListWithServerList();
        mySession.getDataGroups(myDataGroupListener);

        System.out.println("Creating " + myDataGroups.length + " datagroups");
        // Names are "DataGroup" plus the index, so DGNUM 3 gives DataGroup0, DataGroup1 and
        // DataGroup2.
        for (int i = 0; i < myDataGroups.length; i++)
        {
            myDataGroups[i] = mySession.createDataGroup("DataGroup" + i);
        }

        System.out.println("Creating publisher and datagroup listener");

        myPublisher = new Publisher(mySession, myDataGroups);
        myDataGroupListener = new DataGroupListener(mySession, myDataGroups);
        System.out.println("Starting publisher...");
        myPublisher.start();
    }

    /**
     * Only case 1 has a break, so each argument count also sets every property to its left; for
     * example, 3 arguments set SMLEVENTSIZE, PUBRATE and DGNUM. Zero or more than five arguments
     * print usage but do not exit.
     */
    protected void processArgs(String[] args)
    {
        switch (args.length)
        {
            case 5:
                System.getProperties().put("LRGEVENTSIZE", args[4]);
            case 4:
                System.getProperties().put("LRGEVENTDELAY", args[3]);
            case 3:
                System.getProperties().put("SMLEVENTSIZE", args[2]);
            case 2:
                System.getProperties().put("PUBRATE", args[1]);
            case 1:
                System.getProperties().put("DGNUM", args[0]);
                break;
            default:
                Usage();
                UsageEnv();
                break;
        }
    }

    private static void Usage()
    {
        System.out.println("Usage ...\n");
        System.out.println("ndglatencypub <number of datagroups>\n");
        System.out.println("<Required Arguments> \n");
        System.out.println("<number of datagroups> - the number of datagroups to publish to");
        System.out.println("\n[Optional Arguments] \n");
        System.out.println("<publish rate> - the amount of time to wait in milliseconds between publishing events (default is 50)");
        System.out.println("<small event size> - the size of standard events in bytes (default is 32)");
        System.out.println("<large event rate> - the number of standard events which are published before publishing a large event (default is 100)");
        System.out.println("<large event size> - the size of large events in bytes (default is 400kb)");
        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }

    /**
     * a thread that publishes small events to the specified datagroups at the configured rate. After
     * every configured number of events it publishes a much larger event to the default datagroup
     */
    public static class Publisher extends Thread
    {
        private nSession mySession;
        private nDataGroup[] myDataGroups;

        public Publisher(nSession session, nDataGroup[] dataGroups)
        {
            mySession = session;
            myDataGroups = dataGroups;
        }

        /**
         * Runs until an exception ends it; the exception is printed and the thread stops without
         * retrying.
         */
        public void run()
        {
            try
            {
                nDataGroup defaultGroup = mySession.getDefaultDataGroup();
                // Integer.getInteger falls back to the default when a property is absent or not an
                // integer. The rate is in milliseconds and is multiplied as a long, so 50 becomes
                // 50,000,000 nanoseconds without int overflow.
                int publishRate = Integer.getInteger("PUBRATE", 50);
                long publishRateNanos = publishRate * 1000000L;
                int largeEventDelay = Integer.getInteger("LRGEVENTDELAY", 100);
                int largeEventSize = Integer.getInteger("LRGEVENTSIZE", 400 * 1024);
                int smallEventSize = Integer.getInteger("SMLEVENTSIZE", 32);
                // publish a large event every X events

                int eventCount = 0;
                
                System.out.println(
                        String.format("Publisher: Publishing small events to %d datagroups, with a size of %d each. Every %d events a large event of size %d will be published to the default data group. Waiting %d nanoseconds between publish attempts", 
                                myDataGroups.length, smallEventSize, largeEventDelay, largeEventSize, publishRateNanos));
                
                while (true)
                {
                    // Each pass writes one small event to every group in array order and pauses
                    // publishRateNanos after each write. With 4 groups and the default rate, a
                    // pass takes about 200 milliseconds, since parkNanos can also return early.
                    for (int i = 0; i < myDataGroups.length; i++)
                    {
                        byte[] data = new byte[smallEventSize];
                        long currentTime = System.nanoTime();
                        int temp = 56;
                        // The first eight bytes hold System.nanoTime in big-endian order, with
                        // shifts of 56, 48 and so on down to 0; the rest of the buffer stays zero.
                        // A size below 8 throws ArrayIndexOutOfBoundsException, which the outer
                        // catch prints before the thread ends.
                        for (int x = 0; x < 8;x++)
                        {
                            data[x] = (byte)((currentTime >> temp) & 0xFF);
                            temp -= 8;
                        }
                        
                        nConsumeEvent myEvent = new nConsumeEvent("small", data);
                        myEvent.getAttributes();
                        mySession.writeDataGroup(myEvent, myDataGroups[i]);
                        
                        eventCount++;
                        
                        LockSupport.parkNanos(publishRateNanos);
                        
                        // eventCount also counts large events. With the default of 100, the first
                        // large event follows small event 100 and raises the count to 101; the
                        // next comes when small events bring it to 200, 99 small events later. A
                        // delay of 0 makes the modulo throw ArithmeticException and ends the
                        // thread.
                        if ((eventCount % largeEventDelay) == 0)
                        {
                            data = new byte[largeEventSize];
                            currentTime = System.nanoTime();
                            temp = 56;
                            for (int x = 0; x < 8;x++)
                            {
                                data[x] = (byte)((currentTime >> temp) & 0xFF);
                                temp -= 8;
                            }
                            
                            myEvent = new nConsumeEvent("large", data);
                            myEvent.getAttributes();
                            
                            // Large events go to the default group instead of the test groups, and
                            // they also carry the send time in their first eight bytes.
                            mySession.writeDataGroup(myEvent, defaultGroup);
                            eventCount++;
                            LockSupport.parkNanos(publishRateNanos);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * a datagroup listener which listens to the default datagroup and adds each new stream to
     * the set of passed in data groups. 
     * 
     *
     */
    public static class DataGroupListener implements nDataGroupListener
    {

        private nSession mySession;
        private nDataGroup[] myDataGroups;
        private nDataGroup defaultDataGroup;

        /**
         * Registers this listener by asking the session for the default group, and keeps that
         * group so addedStream can compare IDs.
         */
        public DataGroupListener(nSession session, nDataGroup[] dataGroups) throws nSecurityException,
                                                                           nRequestTimedOutException,
                                                                           nSessionPausedException,
                                                                           nSessionNotConnectedException,
                                                                           nUnexpectedResponseException
        {
            mySession = session;
            myDataGroups = dataGroups;
            defaultDataGroup = mySession.getDefaultDataGroup(this);
        }

        @Override
        public void addedStream(nDataGroup group, nDataStream stream, int count)
        {
            // Only additions to the default group are acted on. The ID check ignores additions to
            // any other group, including the ones this method itself makes to the test groups.
            if (group.getID() == defaultDataGroup.getID())
            {
                System.out.println(String.format("DataGroupListener: adding stream %s to the test datagroups", stream.getSubject()));
                for (int i = 0; i < myDataGroups.length; i++)
                {
                    // A failure for one group is printed and the loop still tries the remaining
                    // groups.
                    try
                    {
                        myDataGroups[i].add(stream);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The remaining group and stream callbacks are required by the interface and do nothing
         * here.
         */
        @Override
        public void createdGroup(nDataGroup group)
        {
        }

        @Override
        public void deletedGroup(nDataGroup group)
        {
        }

        @Override
        public void deletedStream(nDataGroup group, nDataStream stream, int count, boolean removed)
        {
        }

        @Override
        public void addedGroup(nDataGroup parent, nDataGroup group, int count)
        {
        }

        @Override
        public void removedGroup(nDataGroup parent, nDataGroup group, int count)
        {
        }
    }

}
