/*
 * Produces one page of an event listing for a channel, starting at a given EID, with navigation
 * links built from the channel's display name. The constructor sets the start EID from the
 * channel's first EID or from an EID parameter. generate asks the realm for up to 20 events into a
 * fixed array. It then writes a Details element, plus one Event element per fetched event with
 * links to that event's dictionary and byte views.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class xEventList extends xEvent
{
	nChannelList myChannel;
	Hashtable myParams;
	long myStartEID = 0;
	private String myFQN;
	private RealmAccess myRealm;

	public xEventList(nChannelList channel, RealmAccess r, Hashtable params, String fqn)
	{
		myChannel = channel;
		myParams = params;
		myFQN = fqn;
		myRealm = r;
		String root = myRealm.getRoot();
		String cName = myChannel.getName();
		if (root.length() > 1)
		{
			// Example: root "/a" and channel "/a/b" give "/b", then "b".
			cName = cName.substring(root.trim().length());
		}
		if (cName.startsWith("/"))
		{
			cName = cName.substring(1);
		}
		myFQN += cName;

		// Defaults to the channel's first EID. Unlike the single-event views, "first" and "last"
		// are not accepted here and make parseLong throw.
		myStartEID = channel.getFirstEID();
		if (params != null)
		{
			Enumeration enum1 = params.keys();
			while (enum1.hasMoreElements())
			{
				String s = enum1.nextElement().toString();
				if (s.equalsIgnoreCase("EID"))
				{
					myStartEID = Long.parseLong(params.get(s).toString());
				}
			}
		}
	}

	public Document generate()
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-EventList");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			// The 20-slot array caps a page at 20 events, and listEvents returns how many slots it
			// filled.
			fBaseEvent[] events = new fBaseEvent[20];
			int fetched = myRealm.listEvents(myChannel, myStartEID, events);
			Element det = doc.createElement("Details");
			det.setAttribute("ChannelName", myFQN);
			// When nothing is fetched, Details carries only ChannelName and no Event elements
			// follow.
			if (fetched != 0)
			{
				nPublished first = (nPublished) events[0];
				nPublished last = (nPublished) events[fetched - 1];
				det.setAttribute("StartEID", "" + first.getEID());
				det.setAttribute("LastEID", "" + last.getEID());
				// Example: events 10 to 29 give NextLink "<name>?EID=30", so the next page starts
				// right after this one.
				det.setAttribute("NextLink", myFQN + "?EID=" + (last.getEID() + 1));
				det.setAttribute("LastEvent", myFQN + "?Data=Dictionary&EID=last");
				det.setAttribute("FirstEvent", myFQN + "?Data=Dictionary&EID=first");
			}
			root.appendChild(det);
			for (int count = 0; count < fetched; count++)
			{
				nPublished currentEvt = (nPublished) events[count];
				Element item = doc.createElement("Event");
				item.setAttribute("EID", "" + currentEvt.getEID());
				// Tag bytes are turned into text with the platform default charset.
				if (currentEvt.getTag() != null)
					item.setAttribute("Tag", new String(currentEvt.getTag()));

				if (currentEvt.getDictionary() != null)
				{
					item.setAttribute("hasDictionary", "true");
					item.setAttribute("DictionaryLink", myFQN + "?Data=Dictionary&EID=" + currentEvt.getEID());
				}
				// Null payloads and empty payloads both get no byte link.
				if (currentEvt.getData() != null && currentEvt.getData().length != 0)
				{
					item.setAttribute("DataSize", "" + currentEvt.getData().length);
					item.setAttribute("hasByte", "true");
					item.setAttribute("ByteLink", myFQN + "?Data=Byte&EID=" + currentEvt.getEID());
				}
				root.appendChild(item);
			}
			return doc;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
