/*
 * Builds a JSON summary of a realm's channels. The summary has a header with a channel count and a
 * timestamped comment, one entry for each channel that passes a check against the realm subject,
 * and an optional block of JVM and realm-wide counters. The constructor only stores its inputs,
 * and all the work happens in generate. Channel names are made relative to the realm root and then
 * appended to the supplied FQN.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class jsonChannelList implements jsonGenerator{

	private Vector myList;
	private String myFQN;
	private RealmAccess myRealm;
	private boolean myRealmStatus=false;
	public jsonChannelList(Vector aList, RealmAccess aRealmAccess, String aFQN,boolean displayRealm)
	{
		myList=aList;
		myFQN=aFQN;
		myRealm=aRealmAccess;
		myRealmStatus=displayRealm;
	}

	public JSONObject generate() {
		try
		{
			JSONObject root=new JSONObject();

			root.put("Name", "Nirvana-RealmServer-ChannelList");
			// This counts every channel in the list, including those the check below skips, so it
			// can be larger than the length of the Channels array.
			root.put("NumberOfChannels", ""+myList.size());

			Date d = new Date();	
			root.put("Comment", "Constructed by examplecorp Nirvana REST-Plugin : "+d.toString());

			JSONArray array=new JSONArray();
			for(int i=0;i<myList.size();i++)
			{
				cChannelList channelList=(cChannelList)myList.elementAt(i);
				// A channel is listed only when check returns true for the realm subject with 64L
				// and false; any other channel is left out without notice.
				if(channelList.check(myRealm.getSubject(), 64L,false))
				{
					String ehost=null;
					String root0 = myRealm.getRoot();
					String name = channelList.getName();
					// The root prefix is cut off unless the root is "/". For example, root
					// "/sales" and name "/sales/orders" give "/orders", and the slash step below
					// turns that into "orders". A name shorter than the root throws, which makes
					// generate return null.
					if(!root0.equals("/"))
					{
						name=channelList.getName().substring(root0.length());
					}
					else
					{
						name=channelList.getName();
					}
					if(name.startsWith("/"))
					{
						name=name.substring(1);
					}

					JSONObject channel=new JSONObject();
					channel.put("Name", name);			
					// A channel with no event manager reports "0" events.
					channel.put("NumberEvents", (channelList.getEventManager()!=null?""+channelList.getEventManager().getNoEvents():"0"));
					channel.put("LastEventID", ""+channelList.getLastEID());
					channel.put("EventsConsumed", ""+channelList.getEventsConsumed());
					channel.put("EventsPublished", ""+channelList.getEventsPublished());
					// The fqn is a plain concatenation, so myFQN must already end with any
					// separator that is wanted.
					channel.put("fqn" , myFQN+name);

					array.put(channel);
				}
			}
			root.put("Channels",array);	

			Runtime rt=Runtime.getRuntime();
			// The realm block is added only when displayRealm was true. Its memory figures are the
			// current JVM values in bytes, and like every number here they are stored as strings.
			if(myRealmStatus)
			{
				JSONObject realm=new JSONObject();
				realm.put("RealmName", myRealm.getRealmName());
				realm.put("TotalMemory", ""+rt.totalMemory());
				realm.put("FreeMemory", ""+rt.freeMemory());
				realm.put("Threads", ""+Thread.activeCount());
				realm.put("TotalConnections", ""+cUserRequestManager.getTotalConnections());
				realm.put("TotalPublished", ""+cChannelList.getTotalEventsPublished());
				realm.put("TotalConsumed", ""+cChannelList.getTotalEventsConsumed());
				
				
				root.put("Realm", realm);
			}
			return root;
		}
		catch(Exception t)
		{
			// Any exception yields null; the trace goes to standard output.
			t.printStackTrace(System.out);
		}
		return null;
	}

	
}
