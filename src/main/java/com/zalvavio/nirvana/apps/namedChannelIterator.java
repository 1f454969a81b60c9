/*
 * Runs a console consumer that reads a channel through a shared named durable and reports
 * throughput. main copies command-line arguments into system properties via processArgs, reads
 * them back into static fields and locals, then calls doit on the instance held in mySelf. doit
 * finds the channel, adds the shared durable with the requested start event id, creates an
 * iterator over it with the optional selector, and starts a daemon thread whose run loop pulls
 * events and hands each to go. go acknowledges each event and keeps the window counters, while the
 * main thread waits for a key, then closes the session and shuts the factory down.
 */
package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

import java.io.BufferedInputStream;

public class namedChannelIterator extends nSampleApp implements nEventListener, Runnable
{
    /**
     * Set by main before doit runs and passed to the durable attributes as the start event id.
     */
    static long startEid;
    /**
     * Event filter handed to createIterator; stays null when SELECTOR is not set.
     */
    static String selector = null;
    /**
     * Durable name; main takes NAME, otherwise the user.name system property.
     */
    static String subname = null;
    static boolean persistent = false;
    /**
     * Event id expected next; go compares each arrival with it to report gaps.
     */
    private long lastEID = 0;
    private long startTime = 0;
    /**
     * Bytes of event data counted in the current summary window; cleared each time a summary is
     * due.
     */
    private long byteCount = 0;
    /**
     * -1 marks that no event has arrived yet, so the first call to go starts the timing window;
     * afterwards it counts events in the current window up to reportCount.
     */
    private int count = -1;
    /**
     * Never reset; doit prints it after the key press.
     */
    private int totalMsgs = 0;
    private int logLevel = 0;
    private int reportCount = 1000;
    private nChannelIterator iterator = null;
    private Thread channelReader = null;
    private nChannel myChannel;
    /**
     * The instance main creates; doit calls constructSession through it, so doit needs main to
     * have set it first.
     */
    private static namedChannelIterator mySelf = null;
    private nDurable named = null;

    public void doit(String argv[], String channelName, int logLevel, int reportCount)
    {
        this.logLevel = logLevel;
        this.reportCount = reportCount;
        mySelf.constructSession(argv);

        try
        {
            // First we need to go find the externalised channel
            nChannelAttributes cattr = new nChannelAttributes();
            cattr.setName(channelName);
            myChannel = mySession.findChannel(cattr);
            // Create the new shared container
            nDurableAttributes attr = nDurableAttributes.create(nDurableAttributes.nDurableType.Shared, subname);
            attr.setStartEID(startEid);
            named = myChannel.getDurableManager().add(attr);
            // The iterator must exist before the reader thread starts, because run calls getNext
            // on it straight away.
            iterator = myChannel.createIterator(named, selector);
            channelReader = new Thread(this);
            // As a daemon thread the reader does not keep the JVM alive once doit returns.
            channelReader.setDaemon(true);
            channelReader.start();
            System.out.println("Press any key to quit !");
            BufferedInputStream bis = new BufferedInputStream(System.in);
            try
            {
                // Blocks the main thread until a byte arrives on standard input; a read error is
                // ignored and shutdown follows as if a key had been pressed.
                bis.read();
            }
            catch (Exception e)
            {
            }
            System.out.println("Finished. Consumed total of " + totalMsgs);
        }
        catch (nChannelNotFoundException e)
        {
            // Each failure caught while finding the channel, adding the durable or creating the
            // iterator prints a hint and exits with status 1, so the close and shutdown below run
            // only when setup succeeded.
            System.out.println("The channel specified could not be found.");
            System.out.println("Please ensure that the channel exists in the REALM you connect to.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nSecurityException e)
        {
            System.out.println("Insufficient permissions for the requested operation.");
            System.out.println("Please check the ACL settings on the server.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nSessionNotConnectedException e)
        {
            System.out.println("The session object used is not physically connected to the Nirvana Realm.");
            System.out.println("Please ensure the realm is running and check your RNAME value.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nUnexpectedResponseException e)
        {
            System.out.println("The Nirvana REALM has returned an unexpected response.");
            System.out.println("Please ensure the Nirvana REALM and client API used are compatible.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nUnknownRemoteRealmException e)
        {
            System.out.println("The channel specified resided in a remote realm which could not be found.");
            System.out.println("Please ensure the channel name specified is correct.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nRequestTimedOutException e)
        {
            System.out.println("The requested operation has timed out waiting for a response from the REALM.");
            System.out.println("If this is a very busy REALM ask your administrator to increase the client timeout values.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (nBaseClientException e)
        {
            System.out.println("An error occured while creating the Channel Attributes object.");
            e.printStackTrace();
            System.exit(1);
        }
        // Close failures are ignored so that the factory shutdown still runs.
        try
        {
            nSessionFactory.close(mySession);
        }
        catch (Exception e)
        {
        }
        nSessionFactory.shutdown();
    }

    /**
     * This method is used to process the command line parameters, overridding
     * any of the regular environment settings for running the samples.
     * 
     * @param args
     *            the command line arguments
     */
    protected void processArgs(String[] args)
    {
        // Cases fall through with no break, so each count sets its own property and those of all
        // shorter counts; e.g. the three arguments chan sub 10 set START=10, NAME=sub and
        // CHANNAME=chan. More than eight arguments match default and set nothing.
        switch (args.length)
        {
            case 8:// All set therefore fall to fill in all environment
                // properties
                System.getProperties().put("SELECTOR", args[7]);
            case 7:// Fall to fill in the rest
                System.getProperties().put("PERSIST", args[6]);
            case 6:// Fall down to fill in the rest
                System.getProperties().put("CLUSTER", args[5]);
            case 5:// Fall down to fill in the rest
                System.getProperties().put("COUNT", args[4]);
            case 4:
                System.getProperties().put("DEBUG", args[3]);
            case 3:
                System.getProperties().put("START", args[2]);
            case 2:// If we have 2 we must have channel name
                System.getProperties().put("NAME", args[1]);
            case 1:
                // Check for "-?" to show help
                if (args[0].equals("-?") == true)
                {
                    // Help exits after printing; "-?" is never used as the channel name.
                    usage();
                    UsageEnv();
                    System.exit(1);
                }
                // If this is set then we must have come in from command line
                System.getProperties().put("CHANNAME", args[0]);
                break;
            default:
                break;
        }
    }

    public static void main(String[] args)
    {
        mySelf = new namedChannelIterator();
        mySelf.processArgs(args);
        // Fill in all the environment properties
        nSampleApp.processEnvironmentVariables();
        // If the CHANNAME has not been set then we arent in business
        String channelName = null;
        // Without CHANNAME, whatever set it, the usage text is printed and the program exits with
        // status 1.
        if (System.getProperty("CHANNAME") != null)
            channelName = System.getProperty("CHANNAME");
        else
        {
            namedChannelIterator.usage();
            System.exit(1);
        }
        startEid = -1;
        if (System.getProperty("START") != null)
            try
            {
                // Parsed as a long; a missing or unparseable value leaves -1.
                startEid = Long.parseLong(System.getProperty("START"));
            }
            catch (Exception e)
            {
            }
        // Log level defaults to 1, which prints only the periodic summaries in go; a non-numeric
        // DEBUG keeps 1.
        int logLevel = 1;
        if (System.getProperty("DEBUG") != null)
            try
            {
                logLevel = Integer.parseInt(System.getProperty("DEBUG"));
            }
            catch (Exception e)
            {
            }
        // A non-numeric COUNT keeps 1000. A COUNT of 0 or less never equals the running count in
        // go, which is at least 1 when compared, so no summary is ever printed.
        int reportCount = 1000;
        if (System.getProperty("COUNT") != null)
            try
            {
                reportCount = Integer.parseInt(System.getProperty("COUNT"));
            }
            catch (Exception e)
            {
            }

        selector = System.getProperty("SELECTOR");
        if (System.getProperty("NAME") != null)
            subname = System.getProperty("NAME");
        else
            subname = System.getProperty("user.name");
        // Only a case-insensitive true sets the flag; any other value leaves it false.
        if ((System.getProperty("PERSIST") != null) && (System.getProperty("PERSIST").equalsIgnoreCase("true") == true))
            persistent = true;
        // Next get the realm details (e.g. the realm servers to connect to/IP
        // ports etc)
        String realmArgString = null;
        // RNAME is required like CHANNAME; its value is split into the realm arguments that doit
        // passes to constructSession.
        if (System.getProperty("RNAME") != null)
            realmArgString = System.getProperty("RNAME");
        else
        {
            namedChannelIterator.usage();
            System.exit(1);
        }
        String[] realmArgs = new String[4];
        // Turn the realm argument into useable parameters
        realmArgs = nSampleApp.parseRealmProperties(realmArgString);
        // doit returns only after the key press, the session close and the factory shutdown.
        mySelf.doit(realmArgs, channelName, logLevel, reportCount);

    }

    public void go(nConsumeEvent ce)
    {
        try
        {
            // The event is acknowledged before it is counted; a failed ack is printed and the
            // event is still counted and logged.
            ce.ack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The first event opens the window, so its arrival time is the start time and it counts as
        // event 1 of that window.
        if (count == -1)
        {
            startTime = System.currentTimeMillis();
            count = 0;

        }
        count++;
        totalMsgs++;
        // Example: with reportCount 1000 and 250 ms since the window start, Evt/Sec is 1000 * 1000
        // / 250 = 4000; both rates use integer division.
        if (count == reportCount)
        {
            count = 0;
            long endTime = System.currentTimeMillis();
            if (logLevel >= 1)
            {
                // Equal times would divide by zero, so that case prints a separate message
                // instead.
                if (endTime != startTime)
                {
                    System.out.println("Received " + reportCount + " in " + (endTime - startTime) + " Evt/Sec = "
                            + ((reportCount * 1000) / (endTime - startTime)) + " Bytes/sec="
                            + ((byteCount * 1000) / (endTime - startTime)));
                    System.out.println("Bandwidth data : Bytes Tx [" + mySession.getOutputByteCount() + "] Bytes Rx ["
                            + mySession.getInputByteCount() + "]");
                }
                else
                    System.out.println("Received " + reportCount + " faster than the system millisecond counter");
            }
            // The next window starts at this event; the byte counter is cleared here and this
            // event's bytes are added below, so each window's byte total begins with the event
            // that closed the previous window.
            startTime = endTime;
            byteCount = 0;
        }
        // Example: lastEID starts at 0; if the first event has id 5, ids 0 to 4 are reported as
        // expired and lastEID becomes 6, and a following event 6 just advances it to 7.
        if (lastEID != ce.getEventID())
        {
            System.out.println("Expired event range " + lastEID + " - " + (ce.getEventID() - 1));
            lastEID = ce.getEventID() + 1;
        }
        else
            lastEID++;
        byte[] eventData = ce.getEventData();
        if (eventData != null)
            byteCount += eventData.length;

        // Level 2 adds each event id; level 3 also prints the tag, the data as text, the
        // attributes and the properties.
        if (logLevel >= 2)
        {
            System.out.println("Event id : " + ce.getEventID());
            if (logLevel >= 3)
            {
                System.out.println("Event tag : " + ce.getEventTag());
                System.out.println("Event data : " + (eventData == null ? null : new String(eventData)));
                if (ce.hasAttributes())
                    displayEventAttributes(ce.getAttributes());
                nEventProperties nep = ce.getProperties();
                if (nep != null)
                    displayEventProperties(nep);
            }
        }
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // Block until the next event arrives
                nConsumeEvent theEvent = iterator.getNext(-1);
                if (theEvent != null)
                    go(theEvent);
            }
            catch (nRequestTimedOutException e)
            {
                // A timeout only repeats the wait.
                continue;
            }
            catch (Exception e)
            {
                // Any other exception ends the reader thread for good; the main thread still waits
                // for its key press.
                break;
            }
        }
    }

    /**
     * Printed for -? and when CHANNAME or RNAME is missing, each time followed by exit with status
     * 1.
     */
    private static void usage()
    {
        System.out.println("Usage ...\n");
        System.out
                .println("nnamediterator <channel name> [name] [start eid] [debug] [count] [cluster wide] [persistent] [selector] \n");
        System.out.println("<Required Arguments> \n");
        System.out.println("<channel name> - Channel name parameter for the channel to subscribe to");
        System.out.println("\n[Optional Arguments] \n");
        System.out
                .println("[name] - Specifies the unique name to be used for a named subscription (default: OS username) ");
        System.out
                .println("[start eid] - The Event ID to start subscribing from if name subscriber is to be created (doesn't already exist)");

        System.out
                .println("[debug] - The level of output from each event, 0 - none, 1 - summary, 2 - EIDs, 3 - All");
        System.out
                .println("[count] - The number of events to wait for before printing out summary information (default: 1000) ");
        System.out.println("[cluster wide] - DEPRECATED: Specifies whether the named object is to be used across a cluster (default: false) ");
        System.out
                .println("[persistent] - DEPRECATED: Specifies whether the named object state is to be stored to disk or held in server memory (default: false) ");
        System.out.println("[selector] - The event filter string to use");
        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }
}
