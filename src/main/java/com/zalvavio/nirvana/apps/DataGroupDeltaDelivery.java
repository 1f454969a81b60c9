/*
 * Creates three data groups, adds the session's own stream to each, and registers one event per
 * group. Each event's properties are first committed as a full version and then changed over
 * repeated rounds. main only builds the instance; processArgs reads RNAME and the optional count
 * and then calls doit, so all work runs from processArgs. The session is built with this object as
 * its listener, and onMessage prints the events delivered to it. closeSession both closes the
 * session and shuts down the factory.
 */
package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRegisteredEvent;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransactionException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Date;

/**
 * This example creates three data groups and registers an event to each group.
 * It then commits delta changes to these events after a short time delay
 */
public class DataGroupDeltaDelivery extends nSampleApp implements nDataStreamListener
{
    /**
     * Single instance set by main; doit calls constructSession through it.
     */
    private static DataGroupDeltaDelivery mySelf = null;

    /**
     * Sets up the groups and events, then runs numUpdates rounds of changes. Commit failures
     * during setup close the session and leave doit. The paused, security, not-connected,
     * unexpected-response and timeout errors caught at the end print a hint and end the process
     * with status 1.
     */
    private void doit(String[] someRealms, int numUpdates) throws nBaseClientException
    {
        // Session construction and establishment of Nirvana REALM connection.
        mySelf.constructSession(someRealms, this);

        try
        {
            //create 3 different datagroups
            nDataGroup AUDgroup = mySession.createDataGroup("AUDGroup");
            nDataGroup GBPgroup = mySession.createDataGroup("GBPGroup");
            nDataGroup EURgroup = mySession.createDataGroup("EURGroup");

            //add our own stream to the datagroups created
            AUDgroup.add(myStream);
            GBPgroup.add(myStream);
            EURgroup.add(myStream);

            System.out.println("Creating and registering events");

            nRegisteredEvent AUDevent = null;
            nRegisteredEvent GBPevent = null;
            nRegisteredEvent EURevent = null;

            try
            {
                //create events for each datagroup
                AUDevent = AUDgroup.createRegisteredEvent();
                nEventProperties AUDprops = AUDevent.getProperties();
                AUDprops.put("bid", 0.8999d);
                AUDprops.put("offer", 0.9999d);
                AUDprops.put("description", "Australian Dollar");
                AUDprops.put("time", new Date().toString());

                GBPevent = GBPgroup.createRegisteredEvent();
                nEventProperties GBPprops = GBPevent.getProperties();
                GBPprops.put("bid", 0.8999d);
                GBPprops.put("offer", 0.9999d);
                GBPprops.put("description", "English Pound");
                GBPprops.put("time", new Date().toString());

                EURevent = EURgroup.createRegisteredEvent();
                nEventProperties EURprops = EURevent.getProperties();
                EURprops.put("bid", 0.8999d);
                EURprops.put("offer", 0.9999d);
                EURprops.put("description", "Euro");
                EURprops.put("time", new Date().toString());

                try
                {
                    //commit the changes to each new datagroup, this results in the attributes / event being sent to the realm and eventually any listeners
                    AUDevent.commitChanges(true);
                    GBPevent.commitChanges(true);
                    EURevent.commitChanges(true);
                }
                catch (nTransactionException tce)
                {
                    // A setup commit failure closes the session, which also shuts down the
                    // factory, and then the exception leaves doit for processArgs to print.
                    System.out.println("Could not commit transaction.");
                    tce.printStackTrace();
                    closeSession();
                    throw tce;
                }
                catch (nChannelNotFoundException cnfe)
                {
                    System.out.println("Channel could not be found.");
                    cnfe.printStackTrace();
                    closeSession();
                    throw cnfe;
                }

            }
            catch (nIllegalArgumentException e)
            {
                e.printStackTrace();
            }

            System.out.println("All events are now registered and committed to the server");

            //now we have registered and committed our events we can start to send delta changes
            //after a short time we will republish our events with only minor changes
            for (int x = 0;x < numUpdates;x++)
            {
                // Each round changes AUD's bid and adds a name, updates GBP's prices and time, and
                // updates EUR's prices, time and description, committing each event in turn. With
                // the default count of 10 and three 2-second sleeps per round, a run takes about
                // 60 seconds.
                try
                {
                    AUDevent.getProperties().put("bid", 0.7999d);
                    AUDevent.getProperties().put("name", "Jordan");
                    AUDevent.commitChanges();
                    Thread.sleep(2000);

                    GBPevent.getProperties().put("offer", 1.567d);
                    GBPevent.getProperties().put("bid", 1.67888d);
                    GBPevent.getProperties().put("time", new Date().toString());
                    GBPevent.commitChanges();
                    Thread.sleep(2000);

                    EURevent.getProperties().put("offer", 1.567d);
                    EURevent.getProperties().put("bid", 1.67888d);
                    EURevent.getProperties().put("time", new Date().toString());
                    EURevent.getProperties().put("description", "Euro dollar / USD");
                    EURevent.commitChanges(true);
                    Thread.sleep(2000);
                }
                catch (nSessionNotConnectedException snce)
                {
                    // A dropped connection blocks here, polling once a second until the session
                    // reports it is connected again. The round that failed is not repeated; the
                    // loop goes straight to the next one.
                    while (mySession.isConnected() == false)
                    {
                        System.out.println("Disconnected from Nirvana, Sleeping for 1 second...");
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
                catch (nBaseClientException bce)
                {
                    System.out.println("Exception : " + bce.toString());
                    // Other client errors end the loop. The session is closed and the factory shut
                    // down first; then either an outer catch exits the process or the exception leaves doit.
                    closeSession();
                    throw bce;
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep is printed and the loop moves on to its next round.
                    System.out.println("Thread Interrupted");
                    e.printStackTrace();
                }
            }
        }
        catch (nSessionPausedException spe)
        {
            // Each outer handler prints a hint for the operator and ends the process with status
            // 1.
            System.out.println("Session has been paused, please resume the session");
            System.exit(1);
        }
        catch (nSecurityException se)
        {
            System.out.println("Insufficient permissions for the requested operation.");
            System.out.println("Please check the ACL settings on the server.");
            System.exit(1);
        }
        catch (nSessionNotConnectedException snce)
        {
            System.out.println("The session object used is not physically connected to the Nirvana realm.");
            System.out.println("Please ensure the realm is up and check your RNAME value.");
            System.exit(1);
        }
        catch (nUnexpectedResponseException ure)
        {
            System.out.println("The Nirvana REALM has returned an unexpected response.");
            System.out.println("Please ensure the Nirvana REALM and client API used are compatible.");
            System.exit(1);
        }
        catch (nRequestTimedOutException toe)
        {
            System.out.println("The requested operation has timed out waiting for a response from the REALM.");
            System.out.println("If this is a very busy REALM ask your administrator to increase the client timeout values.");
            System.exit(1);
        }

        // close session
        closeSession();

    }

    /**
     * Closes the session, ignoring any error, then shuts down the session factory. It runs at the
     * end of doit and on the failure paths before they rethrow.
     */
    private void closeSession()
    {
        try
        {
            nSessionFactory.close(mySession);
        }
        catch (Exception e)
        {
            // ignore
        }
        nSessionFactory.shutdown();
    }
    
    /**
     * callback that will contain the full event details on each update
     */
    public void onMessage(nConsumeEvent event)
    {
        // Prints the group, id, tag and delta flag of each delivered event. It then prints the
        // attributes when present and the properties when non-null, through displayEventAttributes
        // and displayEventProperties.
        System.out.println("Group : " + event.getDataGroupName());
        System.out.println("Event id : " + event.getEventID());
        System.out.println("Event tag : " + event.getEventTag());
        System.out.println("Is Delta : " + event.getAttributes().isDelta());
        if (event.hasAttributes())
        {
            displayEventAttributes(event.getAttributes());
        }

        nEventProperties props = event.getProperties();
        if( props != null )
        {
            displayEventProperties(props);
        }
    }
    
    /**
     * Does all the work: it requires RNAME, reads an optional round count that defaults to 10, and
     * runs doit. Client exceptions leaving doit are printed and the method returns.
     */
    @Override 
    protected void processArgs( String[] args )
    {
        String realm = "";
        // realm:
        if ( System.getProperty("RNAME") == null )
        {
            Usage();
            System.exit(1);
        }
        else
        {
            realm = System.getProperty("RNAME");
        }

        int numUpdates = 10;
        if (args.length > 0)
        {
            // Only the first argument is read; for example, 3 runs three rounds. A non-numeric
            // value throws NumberFormatException before any connection is made.
            numUpdates = Integer.parseInt(args[0]);
        }

        try
        {
            mySelf.doit(parseRealmProperties(realm), numUpdates);  
        }
        catch( nBaseClientException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * processArgs runs doit itself, so main only creates the instance and hands over the
     * arguments.
     */
    public static void main(String[] args)
    {
        mySelf = new DataGroupDeltaDelivery();
        mySelf.processArgs(args);
    }

    private static void Usage()
    {
        System.out.println("Usage ...\n");
        System.out.println("DataGroupDeltaDelivery [count] \n");
        System.out.println("[Optional Arguments] \n");
        System.out.println("[count] - the number of times to commit the registered events");
    }

}
