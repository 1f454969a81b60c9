/*
 * Looks up every name given on the command line as a channel or queue on the realm named by the
 * RNAME property, using one batched find call. It prints the attributes and store properties of
 * each result and tallies its storage type into a shared per-kind counter table. It then sends one
 * event to each result in a single batched write, closes the session and shuts the session factory
 * down. main prints the counter totals last, and it still prints them when the lookup or write
 * failed.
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

public class BatchedPublish extends nSampleApp
{
	/**
	 * Single instance created by main; the static entry point reaches the session and instance
	 * methods through it.
	 */
	private static BatchedPublish mySelf = null;
	
	/**
	 * Row indexes of mySummary (channel or queue) used by displayChannelDetails and main.
	 */
	private static final int sChannels = 0;
	private static final int sQueues = 1;
	/**
	 * Column indexes of mySummary for the storage type; totTypes is the column count that main
	 * sums over.
	 */
	private static final int sPersist = 0;
	private static final int sMixed = 1;
	private static final int sReliable = 2;
	private static final int totTypes = 3;
		
	/**
	 * Counts found stores by kind and storage type, filled only by displayChannelDetails and read
	 * by main after doit returns; a store of any other type is counted nowhere.
	 */
	private static int [][] mySummary = new int[2][3];
	
	/**
	 * Connects first; constructSession sits outside the try, so its exception propagates to main,
	 * which then skips the factory shutdown but still prints the summary.
	 */
	private void doit(String []aRealmDef, String [] aNames) throws nRealmUnreachableException
	{
		mySelf.constructSession(aRealmDef);
		try
		{			
			// One attribute object per name, so a single find request covers every name.
			nChannelAttributes [] attrs = new nChannelAttributes[aNames.length];
			for (int i=0;i<attrs.length;i++)
			{
				attrs[i] = new nChannelAttributes(aNames[i]);	
			}
			nFindResult [] results = mySession.find(attrs);
			
			if(results != null)
			{
				for (int i=0;i<results.length;i++)
				{
					// Prints details and updates mySummary before anything is written, so the
					// summary reflects what was found even if the write fails.
					displayFindResultDetails(results[i]);
				}
			}
			
			boolean myChannel = false;
			if (!myChannel)
			{	
				HashMap<nConsumeEvent,nAbstractChannel> lEvents = new HashMap<nConsumeEvent,nAbstractChannel>();
				for(int i=0;i<results.length;i++)
				{
					// Event i gets tag "i" and the bytes of "Message : i" in the platform default
					// charset, and is paired with results[i], so with names a and b two events are
					// sent, "Message : 0" to the first result and "Message : 1" to the second.
					nConsumeEvent e = new nConsumeEvent(""+i, ("Message : "+i).getBytes());
					lEvents.put(e, 
							(results[i].isChannel()? results[i].getChannel():results[i].getQueue()));
					System.out.println("Writing event "+new String(e.getEventData()) +
							" to "+results[i].getAttributes().getFullName());
				}
				// All events go to the server in one call rather than one call per destination.
				mySession.write(lEvents, false);
			}
			else
			{
				int howMany=10;
				nConsumeEvent []lEvents = new nConsumeEvent[howMany];
				nAbstractChannel[] lChannels = new nAbstractChannel[results.length];
				for (int i=0;i<howMany;i++)
				{
					lEvents[i] = new nConsumeEvent(""+i, ("Message : "+i).getBytes());
				}
				
				for (int i=0;i<results.length;i++)
				{
					System.out.println("Writing "+howMany+" events to "+
							results[i].getAttributes().getFullName());
					lChannels[i] = (results[i].isChannel()? results[i].getChannel():results[i].getQueue());
				}
				mySession.write(lEvents, lChannels);

				Thread.sleep(2000);
			}
		}
		catch (nSessionPausedException lE)
		{
		}
		catch (Exception lException)
		{
			// Any other failure is reported with its cause and returns before the session
			// close below. A paused session instead falls through to the close.
			System.out.println("The requested operation failed : " + lException);
			System.out.println("If this is a permission error, please check the ACL settings on the server.");
			return ;
		}
		try
		{
			// A close failure is only printed; doit still returns normally and main goes on to
			// shut down the factory.
			nSessionFactory.close(mySession);
		}
		catch (Exception lE)
		{
			lE.printStackTrace();	
		}
		
	}
	
	/**
	 * Runs after the RNAME check in main and only handles help; names are used straight from the
	 * argument array. No arguments prints usage and exits with status 0, the lone argument "-?"
	 * does the same, and any other input passes through unchanged.
	 */
	protected void processArgs(String [] aNameArgs)
	{
		switch (aNameArgs.length)
		{
			// No break is needed after case 0 because System.exit ends the process before the
			// fall-through to case 1.
			case 0  : Usage(); UsageEnv(); System.exit(0);
			case 1 : 
					if (aNameArgs[0].equals("-?"))
					{
						Usage(); UsageEnv(); System.exit(0);
					}
		}
	}

	public static void main(String[] aA)
	{
		mySelf = new BatchedPublish();
		// RNAME is read only after processEnvironmentVariables has run, and a missing value ends
		// the process with status 1.
		BatchedPublish.processEnvironmentVariables();
		
		String lRealmName = null;
		if (System.getProperty("RNAME") != null)
		{
			lRealmName = System.getProperty("RNAME");
		}
		else
		{
			Usage();
			System.exit(1);
		}	
		mySelf.processArgs(aA);
		String [] lRealmDef = BatchedPublish.parseRealmProperties(lRealmName);
		try
		{
			mySelf.doit(lRealmDef, aA);
			nSessionFactory.shutdown(); 
		}
		catch (Exception lException)
		{
			lException.printStackTrace();
		}
		
		int lTotal = 0;
		System.out.println("\nSummary\n");
		System.out.println("Queue Summary");
		System.out.println("  Reliable   : "+mySummary[sQueues][sReliable]);
		System.out.println("  Persistent : "+mySummary[sQueues][sPersist]);
		System.out.println("  Mixed      : "+mySummary[sQueues][sMixed]);
		System.out.print("\nTotal Queues = ");
		// The sum runs in the loop update, adding each storage-type column of the queue row; for
		// example reliable 2, persistent 1, mixed 0 prints 3.
		for(int i=0;i<totTypes;lTotal+=mySummary[sQueues][i++]);
		System.out.println(lTotal);
		// Queue total is kept because lTotal is reset and reused for the channel row.
		int lTotQueues = lTotal;
		
		System.out.println("\nChannel Summary");
		System.out.println("  Reliable   : "+mySummary[sChannels][sReliable]);
		System.out.println("  Persistent : "+mySummary[sChannels][sPersist]);
		System.out.println("  Mixed      : "+mySummary[sChannels][sMixed]);
		System.out.print("\nTotal Channels = ");
		lTotal=0;
		for(int i=0;i<totTypes;lTotal+=mySummary[sChannels][i++]);
		System.out.println(lTotal);
		
		
		
		// Grand total adds both rows, so 3 queues and 4 channels print 7.
		System.out.println("\n\nGrand Total    = "+(lTotQueues+lTotal)+"\n\n");
	}

	
    /**
     * A failed lookup goes to stderr; a success that is neither channel nor queue prints nothing
     * and is not counted.
     */
    private void displayFindResultDetails(nFindResult aFindResult)
    {
        if (!aFindResult.wasSuccessful())
        {
            displayException(aFindResult);
        }
        else
        {
            if (aFindResult.isChannel())
            {
                nChannelAttributes attrs = aFindResult.getChannel().getChannelAttributes();
                displayChannelDetails(attrs);
            }
            else if (aFindResult.isQueue())
            {
                nChannelAttributes attrs = aFindResult.getQueue().getQueueAttributes();
                displayChannelDetails(attrs);
            }
        }  
    }
    
    private void displayChannelDetails(nChannelAttributes attrs)
    {
        String lChannelOrQueue = "Channel";
        int lChan = sChannels;
        
        // Queue mode switches both the label and the mySummary row; "Queue  " is padded to the
        // width of "Channel" so the printed columns line up.
        if (attrs.getChannelMode() == nChannelAttributes.QUEUE_MODE)
        {
            lChannelOrQueue ="Queue  ";
            lChan = sQueues;
        }
        
        System.out.println("******************************");
        System.out.println("  Type is a " + lChannelOrQueue);
        System.out.println("  " + lChannelOrQueue + " Name         : " + attrs.getName());
        System.out.println("  " + lChannelOrQueue + " Capacity     : " + attrs.getMaxEvents());
        System.out.println("  " + lChannelOrQueue + " Time to live : " + attrs.getTTL());
        String lStorageType = "";
        
        switch (attrs.getType())
        {
            case nChannelAttributes.PERSISTENT_TYPE :
                lStorageType ="PERSISTENT";
                mySummary[lChan][sPersist]++;
                break;
            case nChannelAttributes.MIXED_TYPE :
                lStorageType ="MIXED";
                mySummary[lChan][sMixed]++;
                break;
            case nChannelAttributes.RELIABLE_TYPE :
                lStorageType ="RELIABLE";
                mySummary[lChan][sReliable]++;
                break;
        }
        
        System.out.println("  " + lChannelOrQueue + " Storage type : " + lStorageType);
        
        nStoreProperties rStoreProperties = attrs.getProperties();
        System.out.println("Displaying Store Properties:");

        if (rStoreProperties.getClientMergeEngineClassname() != null)
            System.out.println("\tClient Merge Engine Classname : "
                    + rStoreProperties.getClientMergeEngineClassname());
        
        if (rStoreProperties.getFanoutArchiveTarget() != null)
            System.out.println("\tFanout Archive Target : "
                    + rStoreProperties.getFanoutArchiveTarget());
               
        System.out.println("\tCache on reload : " + rStoreProperties.getCacheOnReload());
        
        // The sync batch size and time are printed only when sync on each write is enabled.
        if (rStoreProperties.canSyncOnEachWrite())
        {
            System.out.println("\tSync file system on write : " + rStoreProperties.canSyncOnEachWrite());
            System.out.println("\tSync batch size : " + rStoreProperties.getSyncMaxBatchSize());
            System.out.println("\tSync batch time : " + rStoreProperties.getSyncBatchTime());
        }
            
        System.out.println("\tCache enabled : " + rStoreProperties.getEnableCaching());
        
        // The read buffer size is printed only when buffered reads are enabled.
        if (rStoreProperties.getEnableReadBuffering())
        {
            System.out.println("\tBuffered read enabled : " + rStoreProperties.getEnableReadBuffering());
            System.out.println("\tRead Buffer size : " + rStoreProperties.getReadBufferSize());
            
        }
            
        System.out.println("\tHonour capacity when full : " + rStoreProperties.getHonorCapacityWhenFull());
        System.out.println("\tAutomatic maintenance enabled : " + rStoreProperties.getPerformAutomaticMaintenance());
        
        System.out.println("  Displaying Publish Keys");
        nChannelPublishKeys[] keys = attrs.getPublishKeys();
        // An absent or empty key array prints just the start and end markers.
        if ((keys != null) && (keys.length > 0))
        {
            for (int j = 0; j < keys.length; j++)
            {
                System.out.println("    Key " + keys[j].getName() + " depth "
                        + keys[j].getDepth());
            }
        }
        System.out.println("  End Of Publish Keys");
        System.out.println("******************************");
        System.out.println("");
    }
	
    /**
     * Names the store from the request attributes, since a failed result has no channel or queue
     * to read them from.
     */
    private void displayException(nFindResult aReslt)
    {
        System.err.println("******************************");
        System.err.println("  Request generated an exception for " + aReslt.getAttributes().getName());
        System.err.println("   : " + aReslt.getException().getMessage());
        System.err.println("******************************");
        System.err.println("");
    }
    
	
	private static void Usage()
    {
        System.out.println("Usage ...\n");
        System.out.println("BatchedPublish <name> <name> <name>.....\n");
        System.out.println("<Arguments> \n");
        System.out.println("<name> - The name(s) of the channels to find");
        
        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }
}
