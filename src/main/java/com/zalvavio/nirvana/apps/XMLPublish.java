/*
 * Publishes the contents of one XML file a given number of times to a named channel, or pushes it
 * to a queue of that name when the lookup reports queue mode. Command-line arguments are copied
 * into the CHANNAME, FILENAME and COUNT system properties, which main reads back together with
 * RNAME before calling doit. doit connects, finds the store, parses the file into the doc field,
 * sends every event and, for a channel, prints a throughput figure derived from event ids. Each
 * client error type prints advice and exits with status 1, which skips the session close and
 * factory shutdown at the end of doit.
 */
package com.zalvavio.nirvana.apps;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Works through one instance held in mySelf, whose doc field carries the parsed file from the
 * parsing step to the publish loop.
 */
@Deprecated
public class XMLPublish extends nSampleApp
{
    private Document doc;
    
    private static XMLPublish mySelf = null;

	/**
	 * Exactly one of chan and queue is set after the lookup, and the publish loop tests chan to
	 * choose between publish and push.
	 */
	private void doit(String[] aRealmDef, String aName, int aCount, String aFilename)
	{
		mySelf.constructSession(aRealmDef);
		try
		{
			nChannelAttributes attrs = new nChannelAttributes();
			attrs.setName(aName);
			nChannel chan=null;
			nQueue queue =null;
            
			long start = 0;
			try
			{
				chan = mySession.findChannel(attrs);
				// Last event id before publishing; the id difference afterwards gives the count of
				// events this run added.
				start = chan.getLastEID();
			}
			catch (nIllegalChannelMode lE)
			{
				// Queue fallback leaves chan null and start at 0, so no rate is printed later.
				queue = mySession.findQueue(attrs);
			}
			
			File f = new File(aFilename);
			if (!f.exists())
			{
				System.out.println("File : "+aFilename+" does not exist !");
				System.exit(1);
			}
			InputStream lIs = null;

			try
			{
				lIs = new FileInputStream(f);
				DOMParser lParser = new DOMParser();
				// do not resolve external entities or DTDs
				lParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				lParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				lParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	
				lParser.parse(new InputSource(lIs));
				doc = lParser.getDocument();
			}
			catch (Exception lE){lE.printStackTrace();}
			finally
			{
			    if (lIs != null)
		        {
			        try
                    {
                        lIs.close();
                    }
                    catch (Exception lIoe){}
		        }
		    }
			
			// A file that could not be read or parsed ends the process with status 1.
			if (doc == null)
			{
				System.exit(1);
			}
			xmlHelper h = new xmlHelper(doc);
			
			// Event size is the length of the helper's encoding of the parsed document.
			System.out.println("Starting publish of "+aCount+" events of size "+h.encode().length);
			long ts = System.currentTimeMillis();
			for (int i=0;i<aCount;i++)
			{
				// Every event carries the same document, tagged "XML-0", "XML-1" and so on.
				if (chan != null)
					chan.publish("XML-"+i,doc);
				else
					queue.push("XML-"+i, doc);
			}
            if (chan != null)
            {
				long count = chan.getLastEID()-start;
				// Adding 1 ms keeps the divisor above zero; for example 500 events over 249 ms
				// give 500000 / 250 = 2000, which is events per second.
				long secs = (count * 1000) / (System.currentTimeMillis()+1-ts);
				// Bytes per second is the event rate times the encoded size, so 2000 events/sec of
				// a 1024-byte document prints 2048000.
				long bytes = secs * h.encode().length;
				System.out.println("Events = "+count+" Events/sec = "+secs + " Bytes/Sec = "+bytes);
            }
		}
		catch (nChannelNotFoundException lException)
		{
			System.out.println("The channel specified could not be found.");
			System.out.println("Please ensure that the channel exists in the REALM you connect to.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nSecurityException lException)
		{
			System.out.println("Insufficient permissions for the requested operation.");
			System.out.println("Please check the ACL settings on the server.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nSessionNotConnectedException lException)
		{
			System.out.println("The session object used is not physically connected to the Nirvana realm.");
			System.out.println("Please ensure the realm is up and check your RNAME value.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nUnexpectedResponseException lException)
		{
			System.out.println("The Nirvana REALM has returned an unexpected response.");
			System.out.println("Please ensure the Nirvana REALM and client API used are compatible.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nUnknownRemoteRealmException lException)
		{
			System.out.println("The channel specified resided in a remote realm which could not be found.");
			System.out.println("Please ensure the channel name specified is correct.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nRequestTimedOutException lException)
		{
			System.out.println("The requested operation has timed out waiting for a response from the REALM.");
			System.out.println("If this is a very busy REALM ask your administrator to increase the client timeout values.");
			lException.printStackTrace();
			System.exit(1);
		}
		catch (nBaseClientException lException)
		{
			// Other client exceptions from the lookup or publish calls reach this handler too,
			// despite its message.
			System.out.println("An error occured while creating the Channel Attributes object.");
			lException.printStackTrace();
			System.exit(1);
		}
		try
		{
			// Close errors are ignored so that the factory shutdown still runs.
			nSessionFactory.close(mySession);
		}
		catch (Exception lE)
		{
		}
		nSessionFactory.shutdown(); 
	}
	
	protected void processArgs(String [] aNameArgs)
	{
		// Cases fall through on purpose: three arguments set COUNT, FILENAME and CHANNAME, two set
		// the last two, and one sets only CHANNAME. "-?" prints environment help but does not
		// exit, so it also becomes the channel name. Four or more arguments set nothing.
		switch (aNameArgs.length)
		{
			case 3 : System.getProperties().put("COUNT",aNameArgs[2]);
            case 2 : System.getProperties().put("FILENAME",aNameArgs[1]);
			case 1  : 
							if (aNameArgs[0].equals("-?"))
							{
								UsageEnv();
							}
							System.getProperties().put("CHANNAME",aNameArgs[0]);
						break;
		}
	}

	public static void main(String[] aA)
	{
		mySelf = new XMLPublish();
		mySelf.processArgs(aA);
		XMLPublish.processEnvironmentVariables();
		
		String lChannelName = null;
		
		if (System.getProperty("CHANNAME") != null)
		{
			lChannelName = System.getProperty("CHANNAME");
		}
		else
		{
			Usage();
			System.exit(1);
		}

		// Defaults to 10 events, and a COUNT that does not parse as an int keeps that default.
		int count = 10;
		if (System.getProperty("COUNT") != null)
		{
			try
			{
				count = Integer.parseInt(System.getProperty("COUNT"));
			}
			catch (Exception lE){}
		}
		
		String lFilename = System.getProperty("FILENAME");
		if (lFilename == null)
		{
			System.out.println("No file name supplied");
			Usage();
			System.exit(1);
		}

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
		
		String argValues[] = new String[4];
			
		
		String [] lRealmDef = XMLPublish.parseRealmProperties(lRealmName);
		mySelf.doit(lRealmDef, lChannelName, count, lFilename);
	}
	
	private static void Usage()
	{
		System.out.println("Usage ...\n");
		System.out.println("nxmlpub <channel name> <xml file> [count] [size] \n");
		System.out.println("<Required Arguments> \n");
		System.out.println("<channel name> - Channel name parameter for the channel to publish to");
		System.out.println("<xml file> - The full path of the xml file to publish ");
		System.out.println("\n[Optional Arguments] \n");
		System.out.println("[count] -The number of events to publish (default: 10)");
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
}
