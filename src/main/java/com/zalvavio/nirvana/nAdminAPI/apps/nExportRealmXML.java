/*
 * Exports a realm's configuration to an XML file from the command line. The constructor drives the
 * whole run. First processArgs and getOptions take the file name from the first argument and the
 * realm url from the RNAME property, and turn the flags into an ImportExportParametersBuilder kept
 * in a field. Only then does it connect, wait for the whole namespace, export with those
 * parameters and marshal the result with JAXB. Afterwards closeNode closes either the cluster or
 * the realm, walking containers and child realm lists so that each reachable realm node is closed
 * once.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * This application is for exporting a Realm as XML
 */
public class nExportRealmXML extends nSampleApp
{
	
	/**
	 * Set by getOptions from the RNAME system property; the constructor reads this and the two
	 * fields below only after processArgs has run.
	 */
	private String realmUrl = null;
	private String fileName = null;
	/**
	 * Stays null until getOptions builds it, which happens only when at least one argument follows
	 * the file name.
	 */
	private ImportExportParametersBuilder exportParameters = null;

	/**
	 * Runs the whole export: parse the options, connect, wait for the namespace, write the realm
	 * to the file, then close every realm node that was reached. Any failure is printed, and the
	 * program then exits with status 1.
	 */
	public nExportRealmXML(String args[])
	{
		
		// Declared outside the try so the finally block can reach it; it is still null if parsing
		// or connecting fails, and closeNode accepts null.
		nRealmNode realm = null;
		Writer writer = null;
		boolean failed = false;
		// Parsing runs inside the try, so an IllegalArgumentException from getFilter is also
		// printed and ends with exit status 1.
		try
		{
			processArgs(args);
			report("Connecting to "+realmUrl);
			nSessionAttributes attrs = new nSessionAttributes(realmUrl);			
			realm = new nRealmNode(attrs);
			
			realm.waitForEntireNameSpace();
						
			NirvanaRealm realmXml = realm.exportConfiguration(exportParameters);
			
			// JAXB resolves this context path as a package, which must hold the bound classes,
			// including the NirvanaRealm passed to marshal.
			JAXBContext jaxbContext = JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml");
			Marshaller marsh = jaxbContext.createMarshaller();
			marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// The encoding named in the XML declaration matches the UTF-8 writer opened on the
			// next line, so the header agrees with the bytes written.
			marsh.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			// The file is created or truncated here; if an exception came earlier, writer stays
			// null and no file is touched.
			writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
			marsh.marshal(realmXml, writer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			failed = true;
		}
		finally
		{
		    // Runs after a failure as well, so realm connections are closed before the process
		    // exits.
		    closeNode(realm);
		}
		
		// The writer is closed only after the realm nodes; if marshal fails it is still non-null,
		// so the partly written file is closed as well.
		if (writer != null)
		{
		    try
		    {
		        writer.close();		    
		    }catch (IOException e)
		    {
                e.printStackTrace();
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
		new nExportRealmXML(args);
	}

    /**
     * Parses the arguments passed in on the command line. The first argument is the export file;
     * the realm url is taken from the RNAME system property.
     */
	protected void processArgs(String[] args)
	{
		// Zero arguments prints both usage texts and exits with 1. One argument sets the file, but
		// getOptions then receives null and also prints usage and exits, so an export needs the
		// file plus at least one flag.
		switch (args.length)
		{
		case 0:
			Usage();
			UsageEnv();
			System.exit(1);
			break;
		case 1:
			
			// After the environment help is printed, processing continues down the same
			// single-argument path and ends in usage and exit.
			if (args[0].equals("-?"))
			{
				UsageEnv();
			}
			
			System.setProperty("FILE",args[0]);

			getOptions(null);
			break;
		default:
		    // args[0] is also scanned by the option loop; a file name matches no flag unless it is
		    // spelled like one.
		    System.setProperty("FILE",args[0]);
			getOptions(args);
			break;
		}
	}

	public void getOptions(String[] aArgs)
	{
		realmUrl = System.getProperty("RNAME", null);
		
		if (realmUrl == null)
		{
			Usage();
			System.exit(1);
		}
		
		// Reads back the value processArgs has just stored, so the first argument always takes
		// precedence over any FILE property set beforehand.
		fileName = System.getProperty("FILE");
		
		if (fileName == null)
		{
			// we need an export file
			Usage();
			System.exit(1);
		}
		
		if(aArgs == null)
		{
            Usage();
            System.exit(1);		    
		}

		exportParameters = ImportExportParametersBuilder.createParametersBuilder();
		
		// Each branch only sets a processing flag to true or stores a filter, so the order of
		// flags does not matter and unknown arguments are ignored. If the same filter flag is
		// given twice, the last one wins.
		for(int i = 0; i < aArgs.length; i++)
		{
		    if (aArgs[i].equals("-all"))
		    {
		        exportParameters.enableAll();
		    }
		    else
		    if (aArgs[i].equals("-realmacl"))
		    {
		        exportParameters.setRealmAclProcessing(true);
		    }else
            if (aArgs[i].equals("-realms"))
            {
                exportParameters.setRealmsProcessing(true);
            }else
            if (aArgs[i].equals("-cluster"))
            {
                exportParameters.setClusterProcessing(true);
            }else
		    if (aArgs[i].equals("-realmcfg"))
		    {
		        exportParameters.setRealmCfgProcessing(true);
		    }else
		    if (aArgs[i].equals("-channels"))
		    {
		        exportParameters.setChannelsProcessing(true);
		    }else
		    if (aArgs[i].startsWith("-channelfilter"))
		    {
		        // startsWith lets the value follow in the same argument, as in
		        // -channelfilter=/perf.+ .
		        exportParameters.setChannelfilter(getFilter(aArgs[i]));
		    }else
		    if (aArgs[i].equals("-channelacls"))
		    {
		        exportParameters.setChannelAclsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-channelprotobufs"))
		    {
		        exportParameters.setChannelProtobufsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-jndi"))
		    {
		        exportParameters.setJndiProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-joins"))
		    {
		        exportParameters.setJoinsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-durables"))
		    {
		        exportParameters.setDurablesProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-queues"))
		    {
		        exportParameters.setQueuesProcessing(true);
		    }else
		    if (aArgs[i].startsWith("-queuefilter"))
		    {
		        exportParameters.setQueuefilter(getFilter(aArgs[i]));
		    }else
		    if (aArgs[i].equals("-queueacls"))
		    {
		        exportParameters.setQueueAclsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-queueprotobufs"))
		    {
		        exportParameters.setQueueProtobufsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-interfaces"))
		    {
		        exportParameters.setInterfacesProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-plugins"))
		    {
		        exportParameters.setPluginsProcessing(true);
		    }
		    else
		    if (aArgs[i].equals("-via"))
		    {
		        exportParameters.setViaProcessing(true);
		    }
		    else
            if (aArgs[i].equals("-scheduler"))
            {
                exportParameters.setSchedulerProcessing(true);
            }else
            if (aArgs[i].equals("-datagroups"))
            {
                exportParameters.setDatagroupsProcessing(true);
            }
            else
            if (aArgs[i].startsWith("-datagroupfilter"))
            {
                exportParameters.setDatagroupfilter(getFilter(aArgs[i]));
            }
		}
		
		
	}
	
	/**
	 * Splits on every '='. "-channelfilter=.*test.*,/perf.*" gives two tokens and returns
	 * ".*test.*,/perf.*". "-queuefilter=a=b" gives three tokens, and "-channelfilter=" gives one
	 * because split drops trailing empty strings; both of these throw.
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

	private static void Usage()
	{
		System.out.println("Usage ...\n");
		System.out.println("nexportrealmxml [export_file_location]\n");
		System.out.println("<Optional Arguments> -all -realms -cluster -realmacl -realmcfg -channels -jndi -channelfilter=<filter> -channeacls -channelprotobufs -datagroups -datagroupfilter=<filter> -joins -durables -queues -queuefilter=<filter> -queueacls -queueprotobufs -interfaces -plugins -via\n");
        System.out.println("\n<filter> values are a comma separated list of java regular expressions that can filter channel, queue or datagroup names respectively.");
        System.out.println("\nExample 1: nexportrealmxml test.xml -channels -channelfilter=/perf.+ \n will export only channels whose absolute path starts with /perf");
        System.out.println("\nExample 2: nexportrealmxml test.xml -channels -channelfilter=.+test \n will export only channels whose absolute path ends in test");
        System.out.println("\nExample 3: nexportrealmxml test.xml -channels -channelfilter=.*test.* \n will export only channels whose absolute path contains test");
        System.out.println("\nExample 4: nexportrealmxml test.xml -all -channelfilter=.*test.*,/perf.* \n will export everything with channels being restricted to those with absolute path containing test or starting with /perf");	    
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
	
	
	/**
     * Closes the node's cluster, or the node itself, together with all realm nodes reachable from it.
	 * @param aNode the realm node to close, may be null
     */
    private void closeNode(nRealmNode aNode)
    {
        if (aNode != null)
        {
            // A node that belongs to a cluster is closed through the cluster, so the other cluster
            // members are closed as well; otherwise only this realm and its child realms are
            // closed.
            nClusterNode cNode = aNode.getCluster();
            if (cNode != null)
            {
                closeClusterNodeRecursively(cNode);
            }else
            {
                closeRealmNodeRecursively(aNode);
            }
        }
    }
    
    
    /**
     * Gathers realm nodes from the cluster's entries, descending into containers, then closes the
     * cluster and then each gathered realm; entries of any other type are skipped.
     */
    private void closeClusterNodeRecursively(nClusterNode cn)
    {
        List<nRealmNode> nodesToClose = new ArrayList<nRealmNode>();

        // Collect the realm nodes, including those inside containers
        Enumeration en = cn.getNodes();
        while (en.hasMoreElements())
        {
            final Object obj = en.nextElement();
            if (obj instanceof nRealmNode)
            {
                nRealmNode rn = (nRealmNode) obj;
                addRealmToCloseList(rn, nodesToClose);
            }else if (obj instanceof nContainer)
            {
                nContainer c = (nContainer) obj;
                addContainerChildrenToCloseList(c, nodesToClose);
            }
        }
        
        cn.close();

        for(nRealmNode rn : nodesToClose)
            rn.close();
    }

    private void closeRealmNodeRecursively(nRealmNode aNode)
    {
        List<nRealmNode> nodesToClose= new ArrayList<nRealmNode>();
        addRealmToCloseList(aNode, nodesToClose);
        for(nRealmNode rn : nodesToClose)
            rn.close();
    }
    
    /**
     * Recurses through nested containers to any depth, passing each realm found to
     * addRealmToCloseList.
     */
    private void addContainerChildrenToCloseList(nContainer c,List<nRealmNode> aList)
    {
        Enumeration en = c.getNodes();
        while (en.hasMoreElements())
        {
            Object obj = en.nextElement();
            if (obj instanceof nRealmNode)
            {
                nRealmNode rn = (nRealmNode) obj;
                addRealmToCloseList(rn, aList);
            }else if (obj instanceof nContainer)
            {
                nContainer childC = (nContainer) obj;
                addContainerChildrenToCloseList(childC, aList);
            }
        }
    }
    
    private void addRealmToCloseList(nRealmNode aNode,List<nRealmNode> aList)
    {
        // The membership check keeps each realm in the list only once and stops the recursion when
        // realm lists lead back to a node already seen. As a result, a realm reached both from a
        // container and from a parent's realm list is closed only once.
        if (aList.contains(aNode))
            return;
        
        aList.add(aNode);
        
        // getRealmList is not typed, so assigning it to Vector<nRealmNode> is an unchecked
        // conversion.
        @SuppressWarnings("unchecked")
        Vector<nRealmNode> children = aNode.getRealmList();
        for(nRealmNode child:children)
        {
            addRealmToCloseList(child, aList);
        }
    }
    
    /**
     * Utility method for printing a message with the current date at the start<br>
     * Intended only for testing apps - not a recommended method of adding date <br>
     * to log messages.
     * @param aString the string to print.
     */
    public static void report(String aString)
    {
        Date now = new Date();
        System.out.println(now.toString() + " > " + aString);
    }
}
