/*
 * Produces an XML page of events from one channel, starting at a chosen event id, with links for
 * paging and for fetching each event's parts. The constructor makes the channel path relative to
 * the realm root, appends it to the fqn prefix, and picks the start EID, using the first stored
 * key unless an EID parameter overrides it. generate asks the realm to fill a 20-slot array
 * through listEvents, then writes a Details element and one Event element for each slot that was
 * returned.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
	Simple class which generates an xml document from the events in a channel.
*/
public class xEventList extends xEvent {
	nChannelList myChannel;
	Hashtable myParams;
	/**
	 * Stays 0 when the channel has no event manager and no EID parameter is given.
	 */
	long myStartEID = 0;
	private String  myFQN ;
	private RealmAccess myRealm;
	
	public xEventList(nChannelList channel, RealmAccess realm, Hashtable params, String  fqn) {
		myChannel = channel;
		myParams = params;
		this.myFQN = fqn;
		this.myRealm = realm;
		
		String root2key =myRealm.getRoot();
		String  tst = channel.getName();
		
		// A root of "/" has length 1 and is not stripped; with root "/r" and name "/r/c" the
		// result is "/c", then "c", so myFQN becomes the prefix plus "c".
		if (root2key.length()>1)
		{
			tst = tst.substring(root2key.trim().length());
		} 
		
		if (tst.startsWith("/")){tst=tst.substring(1);}
		myFQN += tst;
		
		if (channel.getEventManager()!=null){
			this.myStartEID = channel.getEventManager().getFirstStoredKey();
		}
		// The key is matched case-insensitively and its value is parsed as a long, so a
		// non-numeric value makes the constructor throw NumberFormatException.
		if (params != null) {
			Enumeration enu = params.keys();
			while (enu.hasMoreElements()) {
				Object temp = enu.nextElement();
				if (temp.toString().equalsIgnoreCase("EID"))
					myStartEID = Long.parseLong(params.get(temp).toString());
			}
		}
	}

	@Override
	public Document generate() 
	{
		Document res;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			res = db.newDocument();
			Element root = res.createElement("Nirvana-RealmServer-EventList");
			res.appendChild(root);
			Date d= new Date();
			Comment comment = res.createComment("Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			root.appendChild(comment);
			
			// listEvents fills this array and returns how many slots it used; that count drives
			// the loop below.
			Object[] o = new Object[20];
			
			int length = this.myRealm.listEvents(myChannel, myStartEID, o);
			
			Element details = res.createElement("Details");
			details.setAttribute("ChannelName",myFQN);
			// With no events, Details carries only ChannelName and no paging links.
			if (length != 0) {
		
				nPublished s = (nPublished) o[0];
				nPublished f = (nPublished) o[length - 1];
				details.setAttribute("StartEID", ""+s.getEID());
				details.setAttribute("LastEID", ""+f.getEID());
				// Points one past the last returned event, e.g. last EID 41 gives "?EID=42", which
				// becomes the start EID of the next page.
				details.setAttribute("NextLink", myFQN+"?EID="+(f.getEID()+1));
				details.setAttribute("LastEvent", myFQN+"?Data=Dictionary&EID=last");
				details.setAttribute("FirstEvent", myFQN+"?Data=Dictionary&EID=first");
			}
			
			root.appendChild(details);

			for (int i = 0; i < length; i++) {
				nPublished na = (nPublished) o[i];
				Element event = res.createElement("Event");
				event.setAttribute("EID", ""+na.getEID());
				
				// Tag bytes are decoded with the platform default charset.
				if (na.getTag() != null){event.setAttribute("Tag", new String(na.getTag()));}
				if (na.getDictionary() != null) {
					event.setAttribute("hasDictionary", "true");
					event.setAttribute("DictionaryLink", myFQN+"?Data=Dictionary&EID="+na.getEID());
				}
				
				// Missing or empty data adds no size or link; isDom chooses between the XML link
				// and the byte link.
				if (na.getData() != null && na.getData().length != 0) {
					event.setAttribute("DataSize", ""+na.getData().length);
					if (na.isDom()) {
						event.setAttribute("hasXML", "true");
						event.setAttribute("XMLLink", myFQN+"?Data=XML&EID="+na.getEID());
					} else {
						event.setAttribute("hasByte", "true");
						event.setAttribute("ByteLink", myFQN+"?Data=Byte&EID="+na.getEID());
					}
				}
				root.appendChild(event);
			}

			
		}
		catch(Exception e)
		{
			// The trace goes to standard error and the caller gets null instead of a document.
			e.printStackTrace();
			return null;
		}
		
		return res;
	}
	

}
