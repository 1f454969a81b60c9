/*
 * Serves as the base generator for event views. An instance either wraps a ready-made document
 * that generate hands back unchanged, or is subclassed to build one. Each static helper builds a
 * fresh error document with a Nirvana-RealmServer-Exception root, a timestamp comment and a single
 * Exception element whose Description attribute carries the message. Subclasses fall back on
 * getNoEvent when no event is found.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class xEvent implements xGenerator
{
	/**
	 * Stays null under the no-argument constructor, so generate returns null unless a subclass
	 * overrides it.
	 */
	Document myDoc = null;

	public xEvent()
	{

	}

	public xEvent(Document d)
	{
		this.myDoc = d;
	}

	public Document generate()
	{
		return this.myDoc;
	}

	/**
	 * Example: fqn "chan" and eid 5 give the description "No event can be located in chan with eid
	 * 5". A parser configuration failure yields null instead of a document.
	 */
	public static Document getNoEvent(String fqn, long eid)
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-Exception");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			Element exception = doc.createElement("Exception");
			exception.setAttribute("Description", "No event can be located in " + fqn + " with eid " + eid);

			root.appendChild(exception);

			return doc;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Same layout as getNoEvent, but the message names only the channel.
	 */
	public static Document getNoChannel(String fqn)
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-Exception");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			Element exception = doc.createElement("Exception");
			exception.setAttribute("Description", "No Channel can be located by the name of " + fqn);

			root.appendChild(exception);

			return doc;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Same layout again, with a fixed message and no parameters.
	 */
	public static Document getNoData()
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element root = doc.createElement("Nirvana-RealmServer-Exception");
			doc.appendChild(root);

			// Add Comment
			Date today = new Date();
			root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

			Element exception = doc.createElement("Exception");
			exception.setAttribute("Description", "No data can be located");

			root.appendChild(exception);

			return doc;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
