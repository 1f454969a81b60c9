/*
 * Builds one JSON page of a channel's events, starting at a chosen event ID. The page carries
 * links to the next page, the first and last events, and each event's dictionary, XML or byte
 * payload. The constructor turns the channel name into a root-relative FQN and picks the start
 * EID. generate then asks the realm for up to 20 events and describes each one.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class jsonEventList extends jsonEvent{

	nChannelList myChannel;
	Hashtable myParams;
	long myStartEID=0;
	private String myFQN;
	private RealmAccess myRealm;
	
	public jsonEventList(nChannelList aChannel, RealmAccess aRealmAccess, Hashtable parameters, String aFQN)
	{
		myChannel=aChannel;
		myParams=parameters;
		myFQN=aFQN;
		myRealm=aRealmAccess;
		
		String root=myRealm.getRoot();
		String name = myChannel.getName();
		// Only a root longer than one character is cut off, so root "/" leaves the name unchanged.
		// The cut uses the trimmed length of the root.
		if(root.length()>1)
		{
			name=name.substring(root.trim().length());
		}
		if(name.startsWith("/"))
		{
			name=name.substring(1);
		}
		myFQN=myFQN+name;
		
		
		// By default the page starts at the first stored key. With no event manager it starts at
		// 0.
		if(aChannel.getEventManager()!=null)
		{
			myStartEID=aChannel.getEventManager().getFirstStoredKey();
		}
				
		if(parameters!=null)
		{
			// A parameter key equal to "EID", in any case, overrides the start. If several keys
			// match, the one enumerated last wins. A value that is not numeric makes the
			// constructor throw NumberFormatException.
			Enumeration keys=parameters.keys();
			while(keys.hasMoreElements())
			{
				String name2 = keys.nextElement().toString();
				if(name2.equalsIgnoreCase("EID"))
				{
					myStartEID=Long.parseLong(parameters.get(name2).toString());
				}
			}
		}
	}
	public JSONObject generate() {
		try
		{
			JSONObject root=new JSONObject();
			root.put("Name", "Nirvana-RealmServer-EventList");
			Date d = new Date();	
			root.put("Comment", "Constructed by examplecorp Nirvana REST-Plugin : "+d.toString());
			
			// The 20-slot buffer caps the page size. The return value of listEvents is taken as
			// the number of filled slots, counted from index 0.
			Object[] data=new Object[20];
			int events=myRealm.listEvents(myChannel, myStartEID, data);
			root.put("ChannelName", myFQN);
			
			// When there are no events, the EID range and the navigation links are left out, and
			// Events stays an empty array.
			if(events!=0)
			{
				nPublished event1=(nPublished)data[0];
				nPublished event2=(nPublished)data[events-1];
				root.put("StartEID", ""+event1.getEID());
				root.put("LastEID", ""+event2.getEID());
				// The next page starts one past the last EID listed. For example, events 40 to 59
				// give "?EID=60".
				root.put("NextLink", myFQN+"?EID="+(event2.getEID()+1));
				root.put("LastEvent", myFQN+"?Data=Dictionary&EID=last");
				root.put("FirstEvent", myFQN+"?Data=Dictionary&EID=first");
				
			}
			
		
			JSONArray array=new JSONArray();
			for(int i=0;i<events;i++)
			{
				nPublished event=(nPublished)data[i];
				JSONObject jsonEvt=new JSONObject();
				jsonEvt.put("EID", ""+event.getEID());
				if(event.getTag()!=null)
				{
					jsonEvt.put("Tag", new String(event.getTag()));
				}
				if(event.getDictionary()!=null)
				{
					jsonEvt.put("hasDictionary", "true");
					jsonEvt.put("DictionaryLink", myFQN+"?Data=Dictionary&EID="+event.getEID());
				}
				
				// Null or empty data gets neither DataSize nor a payload link. isDom decides
				// between the XML link and the byte link.
				if(event.getData()!=null && event.getData().length!=0)
				{
					jsonEvt.put("DataSize", ""+event.getData().length);
					if(event.isDom())
					{
						jsonEvt.put("hasXML", "true");
						jsonEvt.put("XMLLink", myFQN+"?Data=XML&EID="+event.getEID());
					}
					else
					{
						jsonEvt.put("hasByte", "true");
						jsonEvt.put("ByteLink", myFQN+"?Data=Byte&EID="+event.getEID());
					}
				}
				
				
				array.put(jsonEvt);
			}
			root.put("Events", array);
			return root;
		}
		catch(Exception jse)
		{
			// Any failure is printed to standard error and yields null.
			jse.printStackTrace();
			return null;
		}
	}
	
}
