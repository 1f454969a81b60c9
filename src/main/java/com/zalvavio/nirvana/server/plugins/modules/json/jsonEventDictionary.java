/*
 * Renders the dictionary of one channel event as JSON. The constructor only fixes the event id and
 * the fully qualified channel name. generate looks the event up through the realm on each call
 * and, if the event has a dictionary, converts it with handleDictionary. Each entry becomes a JSON
 * array with the value first and, when type embedding is on, BaseResource type constants after it.
 * Nested dictionaries and dictionary arrays are converted recursively.
 */
package com.zalvavio.nirvana.server.plugins.modules.json;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.Constants;
import com.zalvavio.nirvana.server.plugins.modules.REST.BaseResource;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonEventDictionary extends jsonEvent
{
	/* ----------------------------------------------------------------------------------------------------------------------------
	 * Private Members
	 * ---------------------------------------------------------------------------------------------------------------------------- */
	private nChannelList myChannel;
	private Hashtable myParams;
	private long myEID;
	private String myFQN;
	private RealmAccess myRealm;
	/**
	 * Read during every generate, so setTypeInfoEmbedding has to be called before generate to
	 * change the output.
	 */
	private boolean myTypeInfoFlag = true;

	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public jsonEventDictionary(nChannelList chan,RealmAccess realm, Hashtable params, String rootRealmAccess)
	{
		super();
		myChannel = chan;
		myParams = params;
		myRealm = realm; 
		
		if (myParams != null)
		{
			Enumeration keys = myParams.keys();
			// Defaults to the "last" value, but only when params is non-null; with null params the
			// eid stays 0.
			myEID = Long.MAX_VALUE;
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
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
		
		myFQN = rootRealmAccess;
		String chName = myChannel.getName();
		// A root of length 1, such as "/", is left in place. A longer root is cut off by its
		// length: root "/r" and name "/r/c" give "/c" and then "c".
		if (myRealm.getRoot().length()>1)
		{
			chName = myChannel.getName().substring(myRealm.getRoot().length());
		}
		if (chName.startsWith("/"))
			chName = chName.substring(1);
		myFQN += chName;
	}
	public void setTypeInfoEmbedding(boolean flag)
	{
		myTypeInfoFlag = flag;
	}
	
	// </editor-fold>

	public JSONObject generate()
	{
		try
		{
			// Looked up on every call, so repeated generate calls can return different events for
			// "last". A lookup exception is caught below and yields null, while a null result
			// yields the not-found document.
			nPublished pub = myRealm.locateEvent(myChannel, myEID);
			if (null == pub )
				return jsonEvent.getNoEvent(myFQN, myEID);
			JSONObject json = new JSONObject();
			json.put("Name","Nirvana-RealmServer-Dictionary");
			Date d = new Date();
			json.put("Comment", "Constructed by my-channels Nirvana REST-Plugin : "+d.toString());
			json.put("ChannelName", myFQN);
			// Unlike the raw-data generator, this reports the located event's own id, so "last"
			// shows the real eid.
			json.put("EID",""+pub.getEID());
			if (pub.getDictionary()!=null)
			{
				JSONObject internalJson = new JSONObject();
				json.put("Dictionary",handleDictionary(pub.getDictionary(),internalJson));
			}
			return json;
		} catch (Exception e)
		{
			Constants.logger.debug("Failed to generate JSON event dictionary",e);
		}
		return null;
	}
	

	/**
	 * Fills the supplied object with one entry per dictionary key and returns it; callers pass a
	 * fresh object at every level, nested ones included. Each entry is an array: for int[]{1,2}
	 * with type info on it is [[1,2], getTypeConstant("int[]"), getTypeConstant("int")]. The
	 * second name is the simple class name cut before its first bracket. With type info off the
	 * entry is just [[1,2]].
	 */
	protected JSONObject handleDictionary(fEventDictionary dict, JSONObject date) throws JSONException
	{
		Enumeration keys = dict.getKeysAsStrings();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			Object value = dict.get(key);
			JSONArray array = new JSONArray();
			if (value instanceof fEventDictionary)
			{
				JSONObject json = new JSONObject();
				array.put(handleDictionary((fEventDictionary)value,json));
				// A nested dictionary gets a single type constant, taken from its class's simple
				// name.
				if (myTypeInfoFlag) array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
				date.put(key, array);
			} else if (value instanceof String[])
			{
				String[] a = (String[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
				
			} else if (value instanceof int[]) {
				int[] a = (int[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);	
			} else if (value instanceof long[]) {
				long[] a = (long[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else if (value instanceof float[]) {
				float[] a = (float[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else if (value instanceof boolean[]) {
				boolean[] a = (boolean[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else if (value instanceof double[]) {
				double[] a = (double[]) value;
				JSONArray ja = new JSONArray();
				for (int i=0;i<a.length;i++)
				{
					ja.put(a[i]);
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else if (value instanceof byte[]) {
				// Bytes are sent as one Base64 string rather than as a JSON array of numbers.
				array.put(Base64.encode((byte[])(value)));
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else if (value instanceof fEventDictionary[]) {
				fEventDictionary[] a = (fEventDictionary[]) value;
				JSONArray ja = new JSONArray();
				// Each element is converted recursively into its own object, so the value becomes
				// an array of JSON objects.
				for (int i=0;i<a.length;i++)
				{
					JSONObject json = new JSONObject();
					ja.put(handleDictionary(a[i],json));
				}
				array.put(ja);
				if (myTypeInfoFlag) 
				{
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
					array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
				}
				date.put(key, array);
			} else {
				// Any other value is put as is, with a single type constant taken from its class's
				// simple name.
				array.put(value);
				if (myTypeInfoFlag) array.put(BaseResource.getTypeConstant(value.getClass().getSimpleName()));
				date.put(key, array);
			}
		}
		return date;
	}

}
