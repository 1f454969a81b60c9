/*
 * Locates one event at generate time and renders it as an XML document, with its payload in Base64
 * and its tag as text. When the lookup finds nothing, generate returns the shared no-event
 * document instead. The constructor resolves the EID parameter and the display name that both
 * outputs use.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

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

public class xEventXml extends xEvent
{
	private nChannelList myChannel;
	private Hashtable myParams;
	/**
	 * Stays 0 without an EID parameter. "last" maps to Long.MAX_VALUE and "first" to -1.
	 */
	private long myEID;
	private String myFQN;
	private RealmAccess myRealm;

	public xEventXml(nChannelList channel, RealmAccess r, Hashtable params, String fqn)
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
		// The root length is always cut off, so with root "/" the name "/x" loses its slash here
		// and becomes "x".
		String cName = myChannel.getName().substring(myRealm.getRoot().length());
		if (cName.startsWith("/"))
		{
			cName = cName.substring(1);
		}
		myFQN += cName;
	}

	public Document generate()
	{
		try
		{
			nPublished pub = myRealm.locateEvent(myChannel, myEID);
			if (pub == null)
			{
				return xEvent.getNoEvent(myFQN, myEID);
			}

			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-XMLData");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			Element data = doc.createElement("EventData");
			data.setAttribute("ChannelName", myFQN);
			// Writes the requested EID rather than the event's own id.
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
			// Any failure, including one in the lookup, returns null without logging.
			return null;
		}
	}

}
