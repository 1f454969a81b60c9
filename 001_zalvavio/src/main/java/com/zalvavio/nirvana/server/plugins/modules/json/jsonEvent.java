/*
 * Wraps a ready-made JSONObject so it can be returned through jsonGenerator. It also offers static
 * builders for error documents, each with the exception name, a timestamped comment and a
 * description. Every builder returns null if building fails.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import java.util.Date;

import org.json.JSONObject;

public class jsonEvent implements jsonGenerator {

	JSONObject myDoc=null;
	
	
	public jsonEvent(JSONObject aDoc)
	{
		myDoc=aDoc;
	}
	
	/**
	 * With this constructor myDoc stays null, so generate returns null unless a subclass overrides
	 * it, as jsonEventList does.
	 */
	public jsonEvent()
	{
	}
	
	public JSONObject generate() {
		return myDoc;
	}

	public static JSONObject getNoEvent(String aName, long aEID)
	{
		try
		{
			JSONObject root=new JSONObject();
			root.put("Name", "Nirvana-RealmServer-Exception");
			Date d = new Date();	
			root.put("Comment", "Constructed by examplecorp Nirvana REST-Plugin : "+d.toString());
			// The channel name and eid are put into the text exactly as they were given.
			root.put("Description", "No event can be located in "+aName+" with eid "+aEID);
			return root;
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
	
	public static JSONObject getNoChannel(String aName)
	{
		try
		{
			JSONObject root=new JSONObject();
			root.put("Name", "Nirvana-RealmServer-Exception");
			Date d = new Date();	
			root.put("Comment", "Constructed by examplecorp Nirvana REST-Plugin : "+d.toString());
			root.put("Description", "No Channel can be located by the name of "+aName);
			return root;
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
	
	
	public static JSONObject getNoData()
	{
		try
		{
			JSONObject root=new JSONObject();
			root.put("Name", "Nirvana-RealmServer-Exception");
			Date d = new Date();	
			root.put("Comment", "Constructed by examplecorp Nirvana REST-Plugin : "+d.toString());
			root.put("Description", "No data can be located");
			return root;
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
}
