package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;

import java.io.File;
import java.util.Date;

/**
 * This application is for importing a Realm configuration from XML
 */
public class nImportRealmXML extends nSampleApp
{
	
	private String realmUrl = null;
	private String fileName = null;

	private ImportExportParametersBuilder importParameters = null;
	
	/**
	 * Connects to RNAME, waits for the namespace, parses the file and applies it with the selected
	 * options. Failures are printed, and the program then exits with status 1.
	 */
	private nImportRealmXML(String args[])
	{
		
		nRealmNode realm = null;
		boolean failed = false;
		try
		{
			processArgs(args);
			report("Connecting to "+realmUrl);
			nSessionAttributes attrs = new nSessionAttributes(realmUrl);			
			realm = new nRealmNode(attrs);
			// This passes a limit of 5000, unlike the export tool, which waits without one.
			realm.waitForEntireNameSpace(5000);
			
			// The file is parsed only after connecting, so a malformed file is reported after the
			// connection has been made.
			NirvanaRealm importObj = NirvanaRealmParser.getNirvanaRealm(fileName);
			
			realm.importConfiguration(importObj, importParameters);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			failed = true;
		}
		finally
		{
		    // The session factory is shut down after the node is closed, and only when a node was
		    // created.
		    if (realm != null)
		    {
		        realm.close();
		        nSessionFactory.shutdown();
		    }
		}
		if (failed)
		{
			System.exit(1);
		}
	}

	public static void main(String[] args)
	{
		processEnvironmentVariables();
		new nImportRealmXML(args);
	}

    /**
     * Parses the arguments passed in on the command line. The first argument is the file to import;
     * the realm url is taken from the RNAME system property.
     */
	protected void processArgs(String[] args)
	{
		switch (args.length)
		{
		case 0:
			Usage();
			UsageEnv();
			System.exit(1);
			break;
		case 1:
			
			if (args[0].equals("-?"))
			{
				UsageEnv();
			}
			
			// The file name reaches getOptions through the FILE system property.
			System.setProperty("FILE",args[0]);

			// A null aArgs means usage and exit, so at least one option must follow the file name.
			getOptions(null);
			break;
		default:
		    System.setProperty("FILE",args[0]);
			getOptions(args);
			break;
		}
	}

	/**
	 * Based on the options provided on the command line, this sets up the optional parameters for import, e.g. importing channel or not, importing channel acls or not, etc. 
	 * @param aArgs the command line arguments
	 */
	void getOptions(String[] aArgs)
	{
		realmUrl = System.getProperty("RNAME", null);
		
		if (realmUrl == null)
		{
			showUsageAndExit();
		}
		
		fileName = System.getProperty("FILE");
		
		if (fileName == null)
		{
			showUsageAndExit();
		}
		
		// check file exists
		if(!new File(fileName).exists()){
			System.out.println("The specified file does not exist");
			showUsageAndExit();
		}
		
		if(aArgs == null)
		{
			showUsageAndExit();		    
		}

		importParameters = ImportExportParametersBuilder.createParametersBuilder();
		
		// This is applied after the loop, so -nocluster overrides -all and -cluster whatever their
		// order.
		boolean noCluster = false;
		
		for (String aArg : aArgs)
    {
      if (aArg.equals("-all"))
      {
        importParameters.enableAll();
      }
      else if (aArg.equalsIgnoreCase("-nocluster"))
      {
        // The match is case-insensitive, so "-noCluster" as printed in the report also matches.
        // Every other option is case-sensitive.
        noCluster = true;
      }      
      else if (aArg.equals("-realms"))
      {
        importParameters.setRealmsProcessing(true);
      }
			else if (aArg.equals("-cluster"))
			{
				importParameters.setClusterProcessing(true);
			}
      else if (aArg.equals("-realmacl"))
      {
        importParameters.setRealmAclProcessing(true);
      } 
      else if (aArg.equals("-realmcfg"))
      {
        importParameters.setRealmCfgProcessing(true);
      } 
      else if (aArg.equals("-channels"))
      {
        importParameters.setChannelsProcessing(true);
      } 
      else if (aArg.startsWith("-channelfilter"))
      {
        importParameters.setChannelfilter(getFilter(aArg));
      } 
      else if (aArg.equals("-channelacls"))
      {
        importParameters.setChannelAclsProcessing(true);
      } 
      else if (aArg.equals("-channelprotobufs"))
      {
        importParameters.setChannelProtobufsProcessing(true);
      }       
      else if (aArg.equals("-joins"))
      {
        importParameters.setJoinsProcessing(true);
      } 
      else if (aArg.equals("-queues"))
      {
        importParameters.setQueuesProcessing(true);
      } 
      else if (aArg.startsWith("-queuefilter"))
      {
        importParameters.setQueuefilter(getFilter(aArg));
      } 
      else if (aArg.equals("-queueacls"))
      {
        importParameters.setQueueAclsProcessing(true);
      } 
      else if (aArg.equals("-queueprotobufs"))
      {
        importParameters.setQueueProtobufsProcessing(true);
      } 
      else if (aArg.equals("-interfaces"))
      {
        importParameters.setInterfacesProcessing(true);
      } 
      else if (aArg.equals("-plugins"))
      {
        importParameters.setPluginsProcessing(true);
      } 
      else if (aArg.equals("-via"))
      {
        importParameters.setViaProcessing(true);
      }
			else if (aArg.equals("-datagroups"))
      {
        importParameters.setDatagroupsProcessing(true);
      } 
			else if (aArg.startsWith("-datagroupfilter"))
      {
        importParameters.setDatagroupfilter(getFilter(aArg));
      }
			else if (aArg.equals("-durables"))
      {
        importParameters.setDurablesProcessing(true);
      }
			else if (aArg.equals("-jndi"))
      {
        importParameters.setJndiProcessing(true);
      }
			else if (aArg.equals("-scheduler"))
      {
        importParameters.setSchedulerProcessing(true);
      }
    }
		
		// -nocluster excludes the cluster configuration from the import
		if (noCluster == true)
		{
			report("Cluster configuration not being loaded due to -noCluster flag");
			importParameters.setClusterProcessing(false); 
		}
	}
	
	/**
	 * Returns the text after a single '=': "-datagroupfilter=/x.*" gives "/x.*". No value, or a
	 * second '=', throws IllegalArgumentException, which the constructor catches and prints.
	 */
	private String getFilter(String input)
  {
	    String[] tokens = input.split("=");
        if(tokens.length != 2)
        {
            throw new IllegalArgumentException("Wrong filter: "+input+" Use '='!");
        }        
        return tokens[1];
    }
	
	/**
	 * Prints usage to console and exits with a code 1
	 */
	private void showUsageAndExit()
	{
		Usage();
		System.exit(1);
	}

	/**
   * Outputs usage information for program.
   */
	private static void Usage()
	{
		System.out.println("Usage ...\n");
		System.out.println("nimportrealmxml file_name\n");
		System.out.println("<Optional Arguments> -all -realmacl -realmcfg -channels -durables -jndi -channelfilter=<filter> -channelacls -channelprotobufs -queues -queuefilter=<filter> -queueacls -queueprotobufs -interfaces -datagroups -datagroupfilter=<filter>\n");
        System.out.println("\n<filter> values are a comma separated list of java regular expressions that can filter channel, queue or datagroup names respectively.");
        System.out.println("\nExample 1: nimportrealmxml test.xml -channels -channelfilter=/perf.+ \n will import only channels whose absolute path starts with /perf");
        System.out.println("\nExample 2: nimportrealmxml test.xml -channels -channelfilter=.+test \n will import only channels whose absolute path ends in test");
        System.out.println("\nExample 3: nimportrealmxml test.xml -channels -channelfilter=.*test.* \n will import only channels whose absolute path contains test");
        System.out.println("\nExample 4: nimportrealmxml test.xml -all -channelfilter=.*test.*,/perf.* \n will import everything with channels being restricted to those with absolute path containing test or starting with /perf");	    
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
	
	/**
   * Utility method for printing a message with the current date at the start<br>
   * Intended only for testing apps - not a recommended method of adding date <br>
   * to log messages.
   * @param aString the string to print.
   */
    private static void report(String aString)
	{
		Date now = new Date();
		System.out.println(now.toString() + " > " + aString);
	}
	
}
