/*
 * Lists up to twenty events of a channel, starting from an event id, as JSON for paging. The
 * constructor builds the realm-relative fully qualified name and picks the start id: the channel's
 * first eid, unless an EID parameter overrides it. generate asks the realm to fill a twenty-slot
 * buffer and emits each returned event's eid, tag and links to its dictionary and raw bytes. When
 * any events come back it also adds the covered eid range and links to the next page and to the
 * first and last events.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class jsonEventList extends jsonEvent
	{
		/* ----------------------------------------------------------------------------------------------------------------------------
		 * Private Members
		 * ---------------------------------------------------------------------------------------------------------------------------- */
		nChannelList myChannel;
		Hashtable myParams;
		long myStartEID = 0;
		private String myFQN;
		private RealmAccess myRealm;
		
		// <editor-fold defaultstate="collapsed" desc="Constructors">
		public jsonEventList(nChannelList chan,RealmAccess realm,Hashtable params, String rootRealmAccess)
		{
			super();
			myChannel = chan;
			myParams = params;
			myFQN = rootRealmAccess;
			myRealm = realm;
			String realmRoot = myRealm.getRoot();
			String chName = myChannel.getName();
			if (realmRoot.length()>1)
			{
				// A root longer than one character is cut off by length: root "/r" and name "/r/c"
				// give "/c", then "c".
				chName = chName.substring(realmRoot.trim().length());
			}
			if (chName.startsWith("/"))
				chName = chName.substring(1);
			
			myFQN += chName;
			
			myStartEID = chan.getFirstEID();
			if (myParams != null)
			{
				Enumeration keys = myParams.keys();
				while(keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					if (key.toString().equalsIgnoreCase("EID"))
					{
						// Only a numeric value is accepted here; "first" or "last" throw
						// NumberFormatException out of the constructor.
						myStartEID = Long.parseLong(myParams.get(key).toString());
					}
				}
			}
		}
		// </editor-fold>
	
		public JSONObject generate()
		{
			try
			{
				JSONObject ret = new JSONObject();
				ret.put("Name","Nirvana-RealmServer-EventList");
				Date d = new Date();
				ret.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
				fBaseEvent[] events = new fBaseEvent[20];
				// The return value is the number of leading buffer slots that were filled, and
				// only those are read below.
				int numEvents = myRealm.listEvents(myChannel, myStartEID, events);
				ret.put("ChannelName", myFQN);
				if (numEvents!=0)
				{
					nPublished ev = (nPublished)events[0];
					nPublished nev = (nPublished)events[numEvents-1];
					ret.put("StartEID", ""+ev.getEID());
					ret.put("LastEID", ""+nev.getEID());
					// NextLink continues right after the last listed event: for events 5 to 24 it
					// points at EID=25.
					ret.put("NextLink",myFQN+"?EID="+(nev.getEID()+1));
					ret.put("LastEvent",myFQN+"?Data=Dictionary&EID=last");
					ret.put("FirstEvent",myFQN+"?Data=Dictionary&EID=first"); 
				}
				JSONArray eventArray = new JSONArray();
				for (int i=0;i<numEvents;i++)
				{
					nPublished ev = (nPublished)events[i];
					JSONObject internal = new JSONObject();
					internal.put("EID",""+ev.getEID());
					if (ev.getTag()!= null)
					{
						internal.put("Tag",new String(ev.getTag()));
					}
					if (ev.getDictionary() != null)
					{
						internal.put("hasDictionary","true");
						internal.put("DictionaryLink",myFQN+"?Data=Dictionary&EID="+ev.getEID());
					}
					// Events with null or empty data get no size and no byte link.
					if ((ev.getData() != null) && (ev.getData().length!=0))
					{
						internal.put("DataSize",""+ev.getData().length);
						internal.put("hasByte","true");
						internal.put("ByteLink",myFQN+"?Data=Byte&EID="+ev.getEID());
					}
					eventArray.put(internal);
				}
				ret.put("Events",eventArray);
				return ret;
			} catch (Exception je)
			{
				je.printStackTrace();
			}
			return null;
		}
		
		
		

	}
