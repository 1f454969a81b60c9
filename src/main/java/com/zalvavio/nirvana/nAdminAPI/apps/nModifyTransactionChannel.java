package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.io.BufferedInputStream;

/**
 * Connects to a realm and changes the settings of its transaction channel
 * (type, time to live and capacity).
 * 
 * At the end of all this it just disconnects the realm.
 *  
 */
@SuppressWarnings("deprecation")
public class nModifyTransactionChannel extends nSampleApp
{
 	/**
	 * Realm URL to connect to
	 */
	private String realmUrl	= null;
	
	/**
	 * Built from realmUrl, and printed when the user is not authorised.
	 */
	private nSessionAttributes attr = null;

	/**
	 * Realm connection
	 */
	private nRealmNode realm = null;
	
	/**
	 * The maximum number of events the channel can hold
	 */
	private int maxEvents = 0;
	
	/**
	 * The Transaction Time to Live
	 */
	private long ttl = 0;
	
	/**
	 * The channel type (1 reliable, 2 persistent, 3 mixed)
	 */
	private int type = 3;
	
	
    /**
     * Constructor
     * @param args
     */
    public nModifyTransactionChannel( String[] args )
    {
        try 
        {
        	processArgs( args );

        	System.out.println("Connecting to " + realmUrl);
            attr = new nSessionAttributes( realmUrl );
        	
        	realm = new nRealmNode( attr );
            
            if( realm.isAuthorised() == false )
            {
 		 		System.out.println( "User not authorised on this node " + attr );
                return;
			}

			realm.changeTransactionChannel( type , ttl, maxEvents);
            
			System.out.println("Press any key to quit !");
    		BufferedInputStream in = new BufferedInputStream(System.in);
    		// A read failure is ignored so that the realm is still closed and the factory shut
    		// down.
    		try
    		{
    			in.read();
    		}
    		catch(Exception e){}
            
            // The realm node is closed before the session factory is shut down.
            realm.close();
            
            nSessionFactory.shutdown();
            
		} 
        catch (Exception e) 
        {
		  	e.printStackTrace();
		}
    }
    
    /**
     * Method for parsing the command line arguments. Reads the realm URL from the
     * RNAME property and extracts the channel type, ttl and capacity.
     * 
     * @param args the command line arguments array.
     */
    public void getOptions(String[] args) 
    {
    	// If RNAME is not set, realmUrl stays null.
    	realmUrl = System.getProperty("RNAME", null);
    	if( args == null )return;
    	
    	int i = 0;
    	while (i < args.length)
		{
			if( args[i].equalsIgnoreCase("-t"))
			{
				try 
				{
					i++;
					// The letter after -t (args[i], wherever -t stands) is put in the TYPE property
					// and read from there; a missing one is reported. An unknown letter leaves type
					// unchanged. For example "-t P" gives type 2.
					System.setProperty("TYPE", args[i]);
					if(System.getProperty("TYPE") != null)
					{
						String channelType = System.getProperty("TYPE"); 
						if(channelType.equalsIgnoreCase("R"))
							type = 1;
						else if(channelType.equalsIgnoreCase("P"))
							type = 2;
						else if(channelType.equalsIgnoreCase("M"))
							type = 3;
					}
					else type = 3;
				}
				catch( Exception e ){System.out.println( "Invalid parameter passed for channel type" );}					
			}
			else if( args[i].equalsIgnoreCase("-a"))
			{
				try 
				{
					i++;
					// A missing or non-numeric value is caught and only reported, so ttl keeps its
					// earlier value.
					ttl = Long.parseLong( args[i] );
				}
				catch( Exception e ){System.out.println( "Invalid parameter passed for channel ttl" );}					
			}
			else if( args[i].equalsIgnoreCase("-c"))
			{
				try 
				{
					i++;
					maxEvents = Integer.parseInt( args[i] );
				}
				catch( Exception e ){System.out.println( "Invalid parameter passed for capacity" );}					
			} 
    		else System.out.println( "Unrecognized parameter passed" );
    			
			// This step skips the flag, and the i++ inside a branch skips its value, so each
			// recognised flag takes two entries.
			i += 1;
		}
    }
   
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processArgs(String[] args) 
	{
		if( args.length == 0 ) 
		{
			// Passing null sets only realmUrl, before the usage text is shown and the process
			// exits with status 1.
			getOptions( null );
			Usage();
	      	System.exit(1);	
		}	
	   	
		// Two entries set only TYPE and four also set TTL. Any other count sets those of TYPE
		// (args[1]), TTL (args[3]) and CAP (args[5]) that are given; "-?" first shows the help.
		switch( args.length )
		{
			case 2:
				if(args[0].equals("-?"))UsageEnv();
				   
				System.setProperty("TYPE"  	 	, args[1] );
				getOptions( args );
				break;
			case 4:
				if(args[0].equals("-?"))UsageEnv();
				
				System.setProperty("TYPE"  	 	, args[1] );
				System.setProperty("TTL"  	 	, args[3] );
				getOptions( args );
				break;
			default:
				if(args[0].equals("-?"))
				{
					Usage();
					UsageEnv();
					System.exit(0);
				}
				if(args.length > 1)System.setProperty("TYPE"  	 	, args[1] );
				if(args.length > 3)System.setProperty("TTL"  	 	, args[3] );
				if(args.length > 5)System.setProperty("CAP"  	 	, args[5] );
				getOptions( args );
				break;
		}
	}
	
	 
	/**
	 * @param args
	 */
	public static void main( String[] args )
	{
		nModifyTransactionChannel.processEnvironmentVariables();
		// The constructor does all the work: it parses the arguments, connects and changes the
		// channel.
		new nModifyTransactionChannel( args );
	}
	
	private static void Usage()
	{
		System.out.println("Usage ...\n");
		System.out.println("nModifyTransactionChannel <-t S|R|P|M|T> <-a ttl> <-c capacity>\n");
		System.out.println("\n[Optional Arguments] \n");
		System.out.println("<-t channel type> - One of either R (reliable) P (persistent) M (mixed)");
		System.out.println("<-a channel ttl> - the number of milliseconds each tx object will be held by the txManager");
		System.out.println("<-c channel capacity> - the maximum number of tx objects held by the txManager");
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
}
