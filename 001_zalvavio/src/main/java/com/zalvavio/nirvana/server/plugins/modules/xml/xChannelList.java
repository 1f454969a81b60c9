/*
 * Builds an XML DOM listing the channels in a supplied vector, optionally followed by JVM and
 * realm statistics. The constructor stores the channel vector, the realm access and a name prefix,
 * and setRealmStatus decides whether generate adds a RealmStatus element. generate filters
 * channels through a permission check and writes each remaining one with its name relative to the
 * realm root. Any failure while building is printed and reported as a null document.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
	Generates an XML document representing the channels which reside in this realm.
*/
public class xChannelList implements xGenerator 
{

	/**
	 * generate casts every element to cChannelList, so the vector must hold only that type.
	 */
	private Vector myList;
	private String myFQN;
	private RealmAccess myRealm;
	private boolean myRealmStatus =false;
	
	/**
	 * fqn is prepended to each relative channel name as is, with no separator added.
	 */
	public xChannelList(Vector list, RealmAccess realm, String  fqn)
	{
		this.myList = list;
		this.myFQN = fqn;
		this.myRealm = realm;
	}
	
	public void setRealmStatus(boolean status) { this.myRealmStatus = status;}

	/**
		@see xGenerator#generate()
	*/
	public Document generate() 
	{
		Document res;
		 
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();

			res = builder.newDocument();
			
			Element root = res.createElement("Nirvana-RealmServer-ChannelList");
			// The count covers every vector entry, including channels later skipped by the
			// permission check, so it can exceed the number of Channel elements.
			root.setAttribute("NumberOfChannels", ""+myList.size());
			res.appendChild(root);
			Date d= new Date();
			Comment comment = res.createComment("Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			root.appendChild(comment);
			
			for(int i =0;i<myList.size();i++)
			{
				cChannelList ch = (cChannelList)myList.elementAt(i);
				// only list channels the subject has permission 64 on
				if (!ch.check(myRealm.getSubject(), 64L, false)){continue;}
				Object secchk = null;
				String root2key =myRealm.getRoot();
				String  tst;
				
				// Strips the realm root from the name, e.g. root "/a" and channel "/a/b" give
				// "/b", then "b" after the slash removal below; a name shorter than the root
				// throws and ends in the null result.
				if (!root2key.equals("/"))
				{
					tst = ch.getName().substring(root2key.length());
				} else
				{
					tst=ch.getName();
				}
				
				if (tst.startsWith("/")){tst=tst.substring(1);}
				
				Element channel = res.createElement("Channel");
				channel.setAttribute("Name", (tst));
				// A channel without an event manager reports 0 events rather than failing.
				channel.setAttribute("NumberEvents", ch.getEventManager()!=null?""+ch.getEventManager().getNoEvents():"0");
				channel.setAttribute("LastEventID", ""+ch.getLastEID());
				channel.setAttribute("EventsConsumed", ""+ch.getEventsConsumed());
				channel.setAttribute("EventsPublished", ""+ch.getEventsPublished());
				channel.setAttribute("fqn", myFQN +( tst));
				root.appendChild(channel);
			}
			
			// These figures cover the whole JVM and static totals, not just the channels listed
			// above.
			if(myRealmStatus == true )
			{
				Runtime rt = Runtime.getRuntime();
				Element realmStatus = res.createElement("RealmStatus");
				
				realmStatus.setAttribute("RealmName", myRealm.getRealmName());
				realmStatus.setAttribute("TotalMemory", ""+rt.totalMemory() );
				realmStatus.setAttribute("FreeMemory", ""+rt.freeMemory());
				realmStatus.setAttribute("Threads",""+ Thread.activeCount());
				realmStatus.setAttribute("TotalConnections", ""+ cUserRequestManager.getTotalConnections());
				realmStatus.setAttribute("TotalPublished", ""+cChannelList.getTotalEventsPublished()); 
				realmStatus.setAttribute("TotalConsumed", ""+cChannelList.getTotalEventsConsumed()); 
				root.appendChild(realmStatus);
			}
			
		} catch(Throwable e)
		{
			// Errors as well as exceptions are printed to standard output and turned into null, so
			// callers must check the result.
			e.printStackTrace(System.out);
			return null;
		}
		
		return res;
	}

}
