/*
 * Wraps an already built DOM document so it can be returned through xGenerator, and offers static
 * builders for error documents. Each static builder makes a fresh document with a
 * Nirvana-RealmServer-Exception root, a timestamp comment and one Exception element whose
 * Description says what could not be found. If the parser cannot be created they return null
 * without logging anything.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Simple class which generates an xml document from an Event.
*/
public class xEvent implements xGenerator 
{
	/**
	 * Returned unchanged by generate; stays null when the no-argument constructor is used.
	 */
	Document myDoc;
	
	public xEvent() { this.myDoc = null;}

	public xEvent(Document doc) { this.myDoc = doc;}
	
	/**
	 * Hands back the same stored instance on every call, so changes made by one caller are seen by
	 * later calls.
	 */
	public Document generate() {return myDoc;}
	
	/**
	 * Both arguments are joined into the description by string concatenation, so a null channel
	 * name appears as the text "null".
	 */
	public static Document getNoEvent(String channelName , long eid) 
	{
		Document res;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			res = db.newDocument();
			Element root = res.createElement("Nirvana-RealmServer-Exception");
			res.appendChild(root);
			Date d= new Date();
			Comment comment = res.createComment("Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			root.appendChild(comment);
			Element exception = res.createElement("Exception");
			exception.setAttribute("Description", "No event can be located in "+channelName+" with eid "+ eid);
			root.appendChild(exception);

		}catch(Exception e)
		{
			// Failure is silent here, unlike the generators that print a stack trace.
			return null;
		}
		
		return res;
	}
	/**
	 * Same layout as getNoEvent, but the description names only the channel.
	 */
	public static Document getNoChannel(String channelName) 
	{
		Document res;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			res = db.newDocument();
			Element root = res.createElement("Nirvana-RealmServer-Exception");
			res.appendChild(root);
			Date d= new Date();
			Comment comment = res.createComment("Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			root.appendChild(comment);
			Element exception = res.createElement("Exception");
			exception.setAttribute("Description", "No Channel can be located by the name of "+channelName);
			root.appendChild(exception);

		}catch(Exception e)
		{
			return null;
		}
		
		return res;
	}
	/**
	 * Generic fallback with a fixed description and no inputs.
	 */
	public static Document getNoData() 
	{
		Document res;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			res = db.newDocument();
			Element root = res.createElement("Nirvana-RealmServer-Exception");
			res.appendChild(root);
			Date d= new Date();
			Comment comment = res.createComment("Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			root.appendChild(comment);
			Element exception = res.createElement("Exception");
			exception.setAttribute("Description", "No data can be located");
			root.appendChild(exception);

		}catch(Exception e)
		{
			return null;
		}
		
		return res;
	}
	
	
	
}
