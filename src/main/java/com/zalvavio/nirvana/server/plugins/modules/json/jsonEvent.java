/*
 * Base class for the event JSON generators and a source of fixed error documents. An instance
 * either wraps a ready JSONObject, which generate returns as is, or is a subclass that overrides
 * generate. Each of the three static helpers builds a Nirvana-RealmServer-Exception object with a
 * timestamped comment and a description of what was not found. If building throws, the helper logs
 * at debug and returns null.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.nirvana.server.plugins.Constants;

import java.util.Date;

import org.json.JSONObject;

public class jsonEvent implements jsonGenerator
{
	/* ----------------------------------------------------------------------------------------------------------------------------
	 * Private Members
	 * ---------------------------------------------------------------------------------------------------------------------------- */
	JSONObject myDoc = null;
				
	public jsonEvent()
	{
		
	}
	
	
	public jsonEvent(JSONObject obj)
	{
		myDoc = obj;
	}

	public JSONObject generate()
	{
		return myDoc;
	}
	
	
	public static JSONObject getNoEvent(String fqn, long eid)
	{
		JSONObject ex;
		try
		{
			ex = new JSONObject();
			ex.put("Name","Nirvana-RealmServer-Exception");
			Date d = new Date();
			ex.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			// The eid is printed exactly as given, so a "last" request from the raw-data generator
			// shows here as Long.MAX_VALUE.
			ex.put("Description", "No event can be located in "+fqn+" with eid "+eid);
			return ex; 
		} catch (Exception e)
		{
			Constants.logger.debug("Failed to generate missing JSON event response.",e);
		}
		return null;		
	}
	
	public static JSONObject getNoChannel(String fqn)
	{
		JSONObject ex;
		try
		{
			ex = new JSONObject();
			ex.put("Name","Nirvana-RealmServer-Exception");
			Date d = new Date();
			ex.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			ex.put("Description", "No Channel can be located by the name of "+fqn);
			return ex; 
		} catch (Exception e)
		{
			Constants.logger.debug("Failed to generate empty JSON channel response.",e);
		}
		return null;		
	}
	
	public static JSONObject getNoData()
	{
		JSONObject ex;
		try
		{
			ex = new JSONObject();
			ex.put("Name","Nirvana-RealmServer-Exception");
			Date d = new Date();
			ex.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			ex.put("Description", "No data can be located");
			return ex; 
		} catch (Exception e)
		{
			Constants.logger.debug("Failed to generate empty JSON data response.",e);
		}
		return null;		
	}



}
