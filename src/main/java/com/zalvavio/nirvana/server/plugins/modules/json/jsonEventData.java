/*
 * Resolves one channel event for raw data access. The constructor reads the EID parameter, builds
 * the fully qualified name, looks the event up through the realm once and takes any MimeType entry
 * from its dictionary. Callers can then read the bytes and MIME type directly, or call generate
 * for a JSON document with the payload in Base64 and the tag. A failed lookup leaves the event
 * null, so getData returns null and generate returns the not-found document.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.Constants;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class jsonEventData extends jsonEvent
{
	/* ----------------------------------------------------------------------------------------------------------------------------
	 * Private Members
	 * ---------------------------------------------------------------------------------------------------------------------------- */
	private nChannelList myChannel;
	private Hashtable myParams;
	private long myEID;
	private String myFQN;
	private nPublished pub;
	private String mimeType;
	private RealmAccess myRealm;
	
	
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public jsonEventData(nChannelList chan,RealmAccess realm,Hashtable params,String serverAccessName)
	{
		super();
		myChannel = chan;
		myParams = params;
		myRealm = realm; 
		
		if (myParams != null)
		{
			Enumeration keys = myParams.keys();
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				// The key is matched case-insensitively. "last" maps to Long.MAX_VALUE and "first"
				// to -1; any other value must parse as a long, or NumberFormatException leaves the
				// constructor. Without the key the eid stays 0.
				if (key.toString().equalsIgnoreCase("EID"))
				{
					String eidString = myParams.get(key).toString();
					if (eidString.equalsIgnoreCase("last"))
					{
						myEID = Long.MAX_VALUE;
					}else if (eidString.equalsIgnoreCase("first"))
					{
						myEID = -1;
					}else
					{
						myEID = Long.parseLong(eidString);
					}
				}
			}
		}
		myFQN = serverAccessName;
		// Unlike the list and dictionary generators, this does not strip the realm root; it only
		// removes a leading slash before appending the name to the access name.
		String chName = myChannel.getName();
		if (chName.startsWith("/"))
			chName = chName.substring(1);
		myFQN += chName;
		try
		{
			pub = realm.locateEvent(myChannel, myEID);
		}catch (Exception e)
		{
			// pub stays null; generate() then reports the missing event
		}
		if (pub != null && pub.getDictionary()!=null)
		{
			fEventDictionary dict = pub.getDictionary();
			if (dict.containsKey("MimeType"))
				mimeType = dict.get("MimeType").toString();
			else mimeType = null;
		}
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public boolean hasMimeType()
	{
		return (mimeType != null);
	}
	
	
	public byte[] getData()
	{
		if (pub != null)
			return pub.getData();
		else return null;
	}
	
	public JSONObject generate()
	{
		try
		{
			if (pub == null)
			{
				return jsonEvent.getNoEvent(myFQN, myEID);
			}
			JSONObject json = new JSONObject();
			json.put("Name","Nirvana-RealmServer-RawData");
			Date d = new Date();
			json.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			json.put("ChannelName", myFQN);
			// Reports the requested eid rather than the located event's own, so "last" appears as
			// Long.MAX_VALUE.
			json.put("EID",""+myEID);
			json.put("Data",Base64.encode(pub.getData()));
			if (pub.getTag()!=null)
			{
				// new String uses the platform default charset to turn the tag bytes into text.
				json.put("Tag",new String(pub.getTag()));
			}
			return json;
		} catch (Exception e)
		{
			Constants.logger.debug("Failed to generate JSON event data",e);
		}
		return null;
	}
	// </editor-fold>

}
