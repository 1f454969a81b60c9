/*
 * Fetches one event from a channel up front and exposes three views of it: its raw bytes, the
 * MimeType entry of its dictionary, and an XML rendering with the payload in Base64. The
 * constructor reads the EID request parameter, builds the display name and calls locateEvent once.
 * getData, getMimeType and generate all read that stored result, so later changes to the channel
 * are not seen.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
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

public class xEventData extends xEvent
{
	private nChannelList myChannel;
	private Hashtable myParams;
	/**
	 * Stays 0 when params is null or has no EID key. "last" maps to Long.MAX_VALUE and "first" to
	 * -1 before the value is passed to locateEvent.
	 */
	private long myEID;
	private String myFQN;
	private nPublished pub;
	private String mimeType;
	private RealmAccess myRealm;

	public xEventData(nChannelList channel, RealmAccess r, Hashtable params, String fqn)
	{
		myChannel = channel;
		myParams = params;
		myRealm = r;
		if(params!=null)
		{
			Enumeration enum1 = myParams.keys();
			while (enum1.hasMoreElements())
			{
				String s = enum1.nextElement().toString();
				// The key match ignores case, so "eid" also counts. A value that is neither
				// keyword nor a number makes parseLong throw NumberFormatException out of the
				// constructor.
				if (s.equalsIgnoreCase("EID"))
				{
					String value = params.get(s).toString();
					if (value.equalsIgnoreCase("last"))
					{
						myEID = Long.MAX_VALUE;
					}
					else
					{
						if (value.equalsIgnoreCase("first"))
						{
							myEID = -1;
						}
						else
						{
							myEID = Long.parseLong(value);
						}
					}
				}
			}
		}
		myFQN = fqn;

		String cName = myChannel.getName();
		if (cName.startsWith("/"))
		{
			cName = cName.substring(1);
		}
		// Only a leading slash is dropped here, and the realm root stays in the name, unlike in
		// xEventDictionary.
		myFQN += cName;

		try
		{
			// A lookup failure is swallowed and leaves pub null, which generate turns into a
			// no-event document.
			pub = myRealm.locateEvent(myChannel, myEID);
		}
		catch (Exception e)
		{
		}
		// mimeType remains null when there is no event or no dictionary, so hasMimeType returns
		// false in those cases.
		if (pub != null && pub.getDictionary() != null)
		{
			fEventDictionary d = pub.getDictionary();
			if (d.containsKey("MimeType"))
			{
				mimeType = d.get("MimeType").toString();
			}
			else
			{
				mimeType = null;
			}
		}
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public boolean hasMimeType()
	{
		if (mimeType != null)
		{
			return true;
		}
		return false;
	}

	public byte[] getData()
	{
		if (pub != null)
		{
			return pub.getData();
		}
		return null;
	}

	public Document generate()
	{
		try
		{
			if (pub == null)
			{
				return xEvent.getNoEvent(myFQN, myEID);
			}

			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-RawData");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			Element data = doc.createElement("EventData");
			data.setAttribute("ChannelName", myFQN);
			// Writes the requested value, so EID=last shows as 9223372036854775807 rather than the
			// id of the event found.
			data.setAttribute("EID", "" + myEID);
			Element raw = doc.createElement("Data");
			raw.appendChild(doc.createCDATASection(Base64.encode(pub.getData())));
			data.appendChild(raw);
			if (pub.getTag() != null)
			{
				Element tag = doc.createElement("Tag");
				tag.appendChild(doc.createCDATASection(new String(pub.getTag())));
				data.appendChild(tag);
			}
			root.appendChild(data);

			return doc;
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
