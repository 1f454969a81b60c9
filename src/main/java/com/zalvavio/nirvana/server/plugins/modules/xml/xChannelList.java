/*
 * Builds a DOM document that lists the channels in a supplied vector which the realm's subject may
 * subscribe to. Each such channel gets one Channel element, with its name made relative to the
 * realm root and its event counters. A RealmStatus element with JVM and server totals can follow
 * the channels. The constructor fixes the list, realm and name prefix, and setRealmStatus must be
 * called before generate for the status element to appear. generate builds a new document on each
 * call.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class xChannelList implements xGenerator
{
	/**
	 * Elements are cast to cChannelList in generate, so an element of any other type ends in the
	 * catch and a null result.
	 */
	private Vector myList;
	private String myFQN;
	private RealmAccess myRealm;
	private boolean myRealmStatus = false;

	public xChannelList(Vector myList, RealmAccess myRealm, String myFQN)
	{
		this.myList = myList;
		this.myFQN = myFQN;
		this.myRealm = myRealm;
	}

	public void setRealmStatus(boolean status)
	{
		this.myRealmStatus = status;
	}

	public Document generate()
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-ChannelList");

			// Counts every entry before the permission filter below, so this number can exceed the
			// count of Channel elements written.
			root.setAttribute("NumberOfChannels", "" + myList.size());
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			// Add Item Tag
			for (int count = 0; count < myList.size(); count++)
			{
				cChannelList currentChannel = ((cChannelList) myList.elementAt(count));

				// A channel whose check fails for CHANNEL_SUB against the realm subject is left
				// out entirely.
				if (!currentChannel.check(myRealm.getSubject(), nChannelList.CHANNEL_SUB, false))
					continue;
				Element item = null;

				String fqn = null;

				// Example of root stripping: root "/a" and channel "/a/b" give "/b", then "b" once
				// the leading slash is dropped. With root "/", the name "/x" becomes "x".
				String root2 = myRealm.getRoot();
				if (!root2.equals("/"))
				{
					fqn = currentChannel.getName().substring(root2.length());
				}
				else
				{
					fqn = currentChannel.getName();
				}

				if (fqn.startsWith("/"))
				{
					fqn = fqn.substring(1);
				}
				item = doc.createElement("Channel");
				item.setAttribute("Name", fqn);
				item.setAttribute("NumberEvents", "" + currentChannel.getNumberOfEvents());
				item.setAttribute("LastEventID", "" + currentChannel.getLastEID());
				item.setAttribute("EventsConsumed", "" + currentChannel.getEventsConsumed());
				item.setAttribute("EventsPublished", "" + currentChannel.getEventsPublished());
				// myFQN is prepended with no separator added, so a prefix "p/" and the name "b"
				// give "p/b".
				item.setAttribute("fqn", myFQN + fqn);
				root.appendChild(item);
			}

			if (myRealmStatus)
			{
				Runtime r = Runtime.getRuntime();
				Element myRealmStatus = doc.createElement("RealmStatus");
				myRealmStatus.setAttribute("RealmName", this.myRealm.getRealmName());
				myRealmStatus.setAttribute("TotalMemory", "" + r.totalMemory());
				myRealmStatus.setAttribute("FreeMemory", "" + r.freeMemory());
				// Thread.activeCount counts only the live threads in the current thread's group.
				myRealmStatus.setAttribute("Threads", "" + Thread.activeCount());
				myRealmStatus.setAttribute("TotalConnections", "" + cUserRequestManager.getTotalConnections());
				myRealmStatus.setAttribute("TotalPublished", "" + cChannelList.getTotalEventsPublished());
				myRealmStatus.setAttribute("TotalConsumed", "" + cChannelList.getTotalEventsConsumed());
				root.appendChild(myRealmStatus);
			}
			return doc;
		}
		catch (Throwable t)
		{
			// Any failure prints the trace to stdout and returns null, so callers must handle null.
			t.printStackTrace(System.out);
			return null;
		}
	}

}
