/*
 * Looks up each channel or queue named on the command line, prints its settings, and writes one
 * event to each result in a single session write. main requires the RNAME system property and lets
 * processArgs handle help requests. It then calls doit with the realm hosts and passes the raw
 * arguments as the names. While doit prints each find result, displayChannelDetails tallies it
 * into the static mySummary table by kind and storage type. main prints that table after doit and
 * the factory shutdown return.
 */
package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;

import java.util.HashMap;

/**
 * 
 * 
 *  This program finds the named channels or queues, displays their details
 *  and publishes a batch of events to them
 *
 */
public class BatchedPublish extends nSampleApp
{
    /**
     * Single instance created by main; doit calls constructSession through it, so main must assign
     * it before doit runs.
     */
    private static BatchedPublish mySelf = null;
    
    /**
     * Row indexes into mySummary: row 0 counts channels and row 1 counts queues.
     */
    private static final int sChannels = 0;
    private static final int sQueues = 1;
    
    /**
     * Column indexes into mySummary for the storage types counted by displayChannelDetails;
     * totTypes is the column count, so each of these must stay below it.
     */
    private static final int sPersist = 0;
    private static final int sMixed = 1;
    private static final int sReliable = 2;
    
    private static final int totTypes = 3;
    
    /**
     * Counts per kind and storage type, sized 2 by 3 from the index constants. It is static so
     * main can read what the instance's display methods wrote; for example, finding one reliable
     * queue makes mySummary[1][2] equal 1.
     */
    private static int[][] mySummary = new int[sQueues + 1][totTypes];
     
    public BatchedPublish()
    {
        super();
    }

    /**
     * Connects, runs one find for all names, and prints every result, which fills mySummary. It
     * then maps a new event to each result's channel or queue and writes the whole map in one
     * call. A paused session is ignored and the session is still closed. Any other exception
     * prints an ACL hint and returns before the close step.
     */
    private void doit(String[] someRealms, String[] names) throws nRealmUnreachableException
    {
        //Session connect
        mySelf.constructSession(someRealms);
        try
        {     
            
            // One attribute object per name, kept in argument order, so all names go to the server
            // in a single find call.
            nChannelAttributes[] attr = new nChannelAttributes[names.length];
            for ( int i = 0 ; i < attr.length ; i++ )
            {
                attr[i] = new nChannelAttributes(names[i]);
            }
            nFindResult[] answers = mySession.find(attr);

            if ( answers != null )
            {
                for( int i= 0 ; i < answers.length ; i++ )
                {
                    displayFindResultDetails(answers[i]);
                }
            }
            
            boolean useBatchPublish = false;
            
            if ( useBatchPublish == false )
            {
                // Each answer gets a fresh event as its map key, mapped to that answer's channel
                // or queue; for i = 2 the event has tag "2" and data "Message : 2".
                HashMap<nConsumeEvent, nAbstractChannel> myBatchEvents = new HashMap<nConsumeEvent, nAbstractChannel>();
                
                for ( int i = 0 ; i < answers.length ; i++ )
                {
                    nConsumeEvent eve = new nConsumeEvent("" + i, new String("Message : " + i).getBytes());
                    
                    nAbstractChannel chan = null;
                    // Anything not reported as a channel is taken from getQueue.
                    if ( answers[i].isChannel())
                    {
                        chan = answers[i].getChannel();
                    }
                    else
                    {
                        chan = answers[i].getQueue();
                    }
                    myBatchEvents.put(eve, chan);
                    
                    System.out.println("Writing event " + new String(eve.getEventData()) + " to " + answers[i].getAttributes().getFullName() );
                }
               
                // All events go to the server in one write after the loop, so every "Writing
                // event" line is printed before anything is sent.
                mySession.write(myBatchEvents,false);
            }
            else
            {
                int howMany = 10;
                
                nConsumeEvent[] cEvents = new nConsumeEvent[howMany];
                nAbstractChannel[] cChannels = new nAbstractChannel[answers.length];
                for ( int j = 0 ; j < howMany ; j++ )
                {
                    cEvents[j] = new nConsumeEvent("" + j, new String("Message : " + j).getBytes()); 
                }
                for ( int i = 0 ; i < answers.length ; i++ )
                {
                    System.out.println("Writing " + howMany + " events to " + answers[i].getAttributes().getFullName());
                    
                    if ( answers[i].isChannel())
                    {
                        cChannels[i] = answers[i].getChannel();
                    }
                    else
                    {
                        cChannels[i] = answers[i].getQueue();
                    }
                }
                
                mySession.write(cEvents,cChannels);
                Thread.sleep(2000);
            }
        }
        catch( nSessionPausedException sdfe ) 
        {
            //ignore
        } 
        catch ( Exception se )
        {        
            System.out.println("Insufficient permissions for the requested operation.");
            System.out.println("Please check the ACL settings on the server.");
            return;
        }
        
        //Session Close
        try { nSessionFactory.close(mySession); } catch (Exception e) { e.printStackTrace(); }
        
    }
    
    /**
     * Only handles help. No arguments or a lone -? prints both usage texts and exits with status
     * 0; any other arguments are left for main to pass on as names. System.exit stops the process,
     * so case 0 never falls through into case 1.
     */
    protected void processArgs(String[] args)
    {
        switch (args.length)
        {
            case 0:
                Usage();
                UsageEnv();
                System.exit(0);      
            case 1:
                if ( args[0].equals("-?") )
                {
                    Usage();
                    UsageEnv();
                    System.exit(0);
                }
                break;
            default:
                break;
        }
    }
    
    public static void main( String[] args )
    {
        mySelf = new BatchedPublish();
        mySelf.processEnvironmentVariables();
        String myRealmURL = null;
        
        // RNAME is read from the system properties after processEnvironmentVariables runs; if it
        // is absent, usage is printed and the process exits with status 1 before the arguments are
        // checked.
        if ( System.getProperty("RNAME") == null )
        {
            Usage();
            System.exit(1);
        }
        else
        {
            myRealmURL = System.getProperty("RNAME");
        }
        
        mySelf.processArgs(args);
        
        // Turns the RNAME value into the realm list that doit hands to constructSession.
        String[] realmHosts = mySelf.parseRealmProperties(myRealmURL);
        
        // Any exception from doit or shutdown is reported and the process exits with status 1,
        // so no summary is printed after a failure.
        try { mySelf.doit(realmHosts, args); nSessionFactory.shutdown(); } catch (Exception e) { e.printStackTrace(); System.exit(1); }
        
        int i = 0;
        int queueTotal = 0;
        int channelTotal = 0;
        int qTot ;
        
        System.out.println("\nSummary\n");
        
        // The queue row is printed first, then the channel row, each in reliable, persistent,
        // mixed order.
        i = sQueues;
        
        System.out.println("Queue Summary");
        
        System.out.println("  Reliable   : " + mySummary[i][sReliable] );
        System.out.println("  Persistent : " + mySummary[i][sPersist] );
        System.out.println("  Mixed      : " + mySummary[i][sMixed] );
         
        System.out.print("\nTotal Queues = ");
        for ( int j = 0 ; j < totTypes ; j++ )
            queueTotal += mySummary[sQueues][j];
        // The queue total is kept for the grand total; for example, 1 queue and 2 channels print
        // Total Queues = 1, Total Channels = 2 and Grand Total = 3.
        qTot = queueTotal;
        System.out.println(queueTotal);
        
        i = sChannels;
        
        System.out.println("\nChannel Summary");
        
        System.out.println("  Reliable   : " + mySummary[i][sReliable] );
        System.out.println("  Persistent : " + mySummary[i][sPersist] );
        System.out.println("  Mixed      : " + mySummary[i][sMixed] );
         
        System.out.print("\nTotal Channels = ");
        for ( int j = 0 ; j < totTypes ; j++ )
            channelTotal += mySummary[sChannels][j];
        System.out.println(channelTotal);
        
        System.out.println("\n\nGrand Total    = " + (qTot + channelTotal) + "\n\n");
    }

   
    /**
     * Routes one find result. Failures go to displayException on standard error, and channels and
     * queues go to displayChannelDetails with their attributes. A successful result that is
     * neither prints nothing and is not counted.
     */
    private void displayFindResultDetails( nFindResult fr )
    {
        if ( fr.wasSuccessful() == false )
        {
            displayException(fr);
        }
        else if (fr.isChannel())
        {
            displayChannelDetails(fr.getChannel().getChannelAttributes());
        }
        else if (fr.isQueue())
        {
            displayChannelDetails(fr.getQueue().getQueueAttributes());
        }              
    }
    
    /**
     * Prints one channel or queue and adds it to mySummary. The mode check picks both the summary
     * row and a label padded to seven characters, the same width as "Channel", so the printed
     * columns line up.
     */
    private void displayChannelDetails( nChannelAttributes ca )
    {
        int i = sChannels;
        String type = "Channel";
        // 101 is the queue channel mode
        if ( ca.getChannelMode() == 101 )
        {
            type = "Queue  ";
            i = sQueues;
        }
        
        System.out.println("******************************");
        System.out.println("  Type is a " + type);
        System.out.println("  " + type + " Name         : " + ca.getName());
        System.out.println("  " + type + " Capacity     : " + ca.getMaxEvents() );
        System.out.println("  " + type + " Time to live : " + ca.getTTL());
        
        String strType = "";
        // Storage types 1, 2 and 3 map to reliable, persistent and mixed. Any other value leaves
        // the label empty and is not counted, so it never appears in the totals.
        switch( ca.getType() )
        {
            case 1:
                strType = "RELIABLE";
                mySummary[i][sReliable]++;
                break;
            case 2:
                strType = "PERSISTENT";
                mySummary[i][sPersist]++;
                break;
            case 3:
                strType = "MIXED";
                mySummary[i][sMixed]++;
                break;
            default: break;
        }
        
        System.out.println("  " + type + " Storage type : " + strType);
        
        nStoreProperties nsyncProps = ca.getProperties();
        System.out.println("Displaying Store Properties:");
        // Optional store settings are printed only when set: the merge engine name when non-null,
        // the sync batch values only when sync on each write is on, and the read buffer size only
        // when buffered reads are on.
        if (nsyncProps.getClientMergeEngineClassname() != null)
        {
            System.out.println("\tClient Merge Engine Classname : " + nsyncProps.getClientMergeEngineClassname());
        }
        System.out.println("\tCache on reload : " + nsyncProps.getCacheOnReload());
        if (nsyncProps.canSyncOnEachWrite())
        {
            System.out.println("\tSync file system on write : " + nsyncProps.canSyncOnEachWrite());
            System.out.println("\tSync batch size : " + nsyncProps.getSyncMaxBatchSize());
            System.out.println("\tSync batch time : " + nsyncProps.getSyncBatchTime());
        }
        System.out.println("\tCache enabled : " + nsyncProps.getEnableCaching());
        if (nsyncProps.getEnableReadBuffering())
        {
            System.out.println("\tBuffered read enabled : " + nsyncProps.getEnableReadBuffering());
            System.out.println("\tRead Buffer size : " + nsyncProps.getReadBufferSize());
        }
        System.out.println("\tHonour capacity when full : " + nsyncProps.getHonorCapacityWhenFull());
        System.out.println("\tAutomatic maintenance enabled : " + nsyncProps.getPerformAutomaticMaintenance());
   
        System.out.println("  Displaying Publish Keys");
        
        nChannelPublishKeys[] keys = ca.getPublishKeys();
        
        // A null or empty key list prints just the header and footer lines.
        if ( keys != null && keys.length > 0)
        {
            for ( int j= 0 ; j < keys.length ; j++ )
            {
                System.out.println("    Key " + keys[j].getName() + " depth " + keys[j].getDepth());
            }
        }
        System.out.println("  End Of Publish Keys");
        System.out.println("******************************");
        System.out.println("");
    }
    
    /**
     * Reports a failed lookup on standard error, giving the requested name and the exception
     * message.
     */
    private void displayException( nFindResult fr)
    {
        System.err.println("******************************");
        System.err.println("  Request generated an exception for " + fr.getAttributes().getName());
        System.err.println("   : " + fr.getException().getMessage());
        System.err.println("******************************");
        System.err.println("");
    }
        
    /**
     * Prints the argument help; processArgs follows it with UsageEnv for the environment
     * variables.
     */
    private static void Usage()
    {
        System.out.println("Usage ...\n");
        System.out.println("BatchedPublish <name> <name> <name>.....\n");
        System.out.println("<Arguments> \n");
        System.out.println("<name> - The name(s) of the channels to find");
        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }

}
