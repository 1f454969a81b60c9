/*
 * Builds a JSON summary of a realm's channels for a REST response. generate walks the supplied
 * list and keeps each channel that passes a check against the realm's subject. For each kept
 * channel it emits the realm-relative name, the fully qualified name and the event counters, all
 * as strings. When the status flag is set it also adds a Realm object with JVM memory, thread
 * count and server-wide connection and event totals. Any exception while building is printed and
 * the result becomes null.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class jsonChannelList implements jsonGenerator
{
	// <editor-fold defaultstate="collapsed" desc="Private Members">
	private Vector myList;
	private String myFQN;
	private boolean myRealmStatus = false;
	private RealmAccess myRealm;

	// </editor-fold>

	public jsonChannelList(Vector list, RealmAccess r, String fqn, boolean s)
	{
		myList = list;
		myFQN = fqn;
		myRealm = r;
		myRealmStatus = s;
	}

	/**
	 * Returns null if an exception is thrown while building.
	 */
	public JSONObject generate()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("Name","Nirvana-RealmServer-ChannelList");
			// Counts every entry in the list, including any that the check below leaves out of
			// Channels.
			json.put("NumberOfChannels",""+myList.size());
			Date d = new Date();
			json.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			JSONArray jArray = new JSONArray();
			for (int i=0;i<myList.size();i++)
			{
				cChannelList chanList = (cChannelList) myList.elementAt(i);
				// Only channels whose check returns true are listed; the rest are skipped without
				// notice.
				if (chanList.check(myRealm.getSubject(), 0x0040, false))
				{
					String chName = null;
					String realmRoot = myRealm.getRoot();
					// Strips the realm root by its length, which assumes the name starts with it:
					// root "/a" and name "/a/b" give "/b", and dropping the leading slash then
					// gives "b".
					if (realmRoot.equals("/") == false) chName = chanList.getName().substring(realmRoot.length());
					else chName = chanList.getName();
					if (chName.startsWith("/"))
						chName = chName.substring(1);

					JSONObject j = new JSONObject();
					j.put("Name",chName);
					j.put("NumberEvents",""+chanList.getNumberOfEvents());
					j.put("LastEventID",""+chanList.getLastEID());
					j.put("EventsConsumed",""+chanList.getEventsConsumed());
					j.put("EventsPublished",""+chanList.getEventsPublished());
					j.put("fqn",myFQN+chName);
					jArray.put(j);
				}
			}
			json.put("Channels",jArray);
			Runtime runtime = Runtime.getRuntime();
			if (myRealmStatus)
			{
				JSONObject j = new JSONObject();
				j.put("RealmName",myRealm.getRealmName());
				j.put("TotalMemory",""+runtime.totalMemory());
				j.put("FreeMemory",""+runtime.freeMemory());
				j.put("Threads",""+(Thread.activeCount()));
				j.put("TotalConnections",""+cUserRequestManager.getTotalConnections());
				j.put("TotalPublished",""+cChannelList.getTotalEventsPublished());
				j.put("TotalConsumed",""+cChannelList.getTotalEventsConsumed());
				json.put("Realm",j);
			}		
			return json;
		}catch(Exception t)
		{
			t.printStackTrace(System.out);
		}
		return null;
	}

}
