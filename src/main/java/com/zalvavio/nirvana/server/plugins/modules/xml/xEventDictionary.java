/*
 * Renders the properties dictionary of one channel event as XML, recursing into nested
 * dictionaries and dictionary arrays. The constructor parses the EID parameter and builds a
 * channel name relative to the realm root. generate looks the event up on every call and returns
 * the shared no-event document if none is found. Otherwise it hands the dictionary to
 * handleDictionary, which walks its keys and appends one element per entry. setIncludeTypeInfo
 * adds Type or ArrayType attributes derived from each value's Java class.
 */
package com.zalvavio.nirvana.server.plugins.modules.xml;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.REST.BaseResource;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class xEventDictionary extends xEvent
{
	private nChannelList myChannel;
	private Hashtable myParams;
	private long myEID;
	private String myFQN;
	private RealmAccess myRealm;
	/**
	 * Read by handleDictionary during generate, so it must be set before generate to take effect.
	 */
	private boolean myTypeInfoFlag=false;
	
	public void setIncludeTypeInfo( boolean val )
	{
		this.myTypeInfoFlag=val;
	}

	public xEventDictionary(nChannelList channel, RealmAccess r, Hashtable params, String fqn)
	{
		myChannel = channel;
		myParams = params;
		myRealm = r;
		if(params!=null)
		{
			Enumeration enum1 = myParams.keys();
			// When params is present the default is Long.MAX_VALUE. When params is null, myEID
			// stays 0.
			myEID = Long.MAX_VALUE;
			while (enum1.hasMoreElements())
			{
				String s = enum1.nextElement().toString();
				// Keys match without regard to case, and "first" maps to -1. A non-numeric value
				// makes parseLong throw from the constructor.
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
		// Example: root "/a" and channel "/a/b" give "/b", then "b". With root "/" (length 1), the
		// name is only stripped of its leading slash.
		if (this.myRealm.getRoot().length() > 1)
		{
			cName = myChannel.getName().substring(this.myRealm.getRoot().length());
		}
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
			if (pub != null)
			{
				Document doc = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.newDocument();

				Element root = doc.createElement("Nirvana-RealmServer-Dictionary");
				doc.appendChild(root);

				// Add Comment
				Date today = new Date();
				root.appendChild(doc.createComment("Constructed by my-channels Nirvana REST-Plugin : " + today.toString()));

				Element data = doc.createElement("DictionaryData");
				data.setAttribute("ChannelName", myFQN);
				// Unlike xEventData, this writes the EID of the event found, so a request for
				// EID=last reports the real id.
				data.setAttribute("EID", "" + pub.getEID());

				if (pub.getDictionary() != null)
				{
					Element d = doc.createElement("Dictionary");
					d.setNodeValue("/");
					handleDictionary(pub.getDictionary(), doc, d);
					data.appendChild(d);
				}
				root.appendChild(data);

				return doc;
			}
			else {
				return xEvent.getNoEvent(myFQN, myEID);
			}
		}
		catch (Exception e)
		{
			// A failure prints a stack trace to standard error and returns null, so callers must
			// handle null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks every key of d, appends one child per entry to parent, and returns parent itself. A
	 * nested fEventDictionary becomes a Dictionary element filled by a recursive call. String,
	 * int, long, float, boolean and double arrays become a DataArray of indexed ArrayItem children
	 * holding CDATA. A byte array becomes one Base64 CDATA block. An fEventDictionary array
	 * becomes ArrayItems, each filled recursively. Anything else becomes a Data element holding
	 * value.toString(). The chain of instanceof tests decides the branch, so a new array type
	 * needs its own test before the final fallback.
	 */
	protected Element handleDictionary(fEventDictionary d, Document doc, Element parent)
	{
		Enumeration enum1 = d.getKeysAsStrings();
		while (enum1.hasMoreElements())
		{
			String key = enum1.nextElement().toString();
			// A null value would reach value.toString in the fallback branch and throw
			// NullPointerException, so generate would return null.
			Object value = d.get(key);
			if (value instanceof fEventDictionary)
			{
				Element item = doc.createElement("Dictionary");
				item.setAttribute("Key", key);
				item.setNodeValue(key);
				parent.appendChild(item);
				// item is already attached before the recursion, and the reassignment only
				// receives the same element back.
				item = handleDictionary((fEventDictionary) value, doc, item);
			}
			else
			{
				Element item;
				if (value instanceof String[])
				{
					item = doc.createElement("DataArray");
					item.setAttribute("Key", key);
					String[] values = (String[]) value;
					for (int count = 0; count < values.length; count++)
					{
						String cv = values[count];
						Element index = doc.createElement("ArrayItem");
						// Index counts from 0, so a three-element array yields Index values 0, 1
						// and 2.
						index.setAttribute("Index", "" + count);
						index.appendChild(doc.createCDATASection(cv));
						item.appendChild(index);
					}					
					
					if( myTypeInfoFlag )
					{
						// The simple class name is cut at its first bracket: "String[]" gives
						// "String" and "int[]" gives "int". That base type name is what
						// getTypeConstant receives.
						item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
					}
					
					parent.appendChild(item);
				}
				else
				{
					if (value instanceof int[])
					{
						item = doc.createElement("DataArray");
						item.setAttribute("Key", key);
						int[] values = (int[]) value;
						for (int count = 0; count < values.length; count++)
						{
							int cv = values[count];
							Element index = doc.createElement("ArrayItem");
							index.setAttribute("Index", "" + count);
							index.appendChild(doc.createCDATASection("" + cv));
							item.appendChild(index);
						}
						if( myTypeInfoFlag )
						{
							item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
						}						
						parent.appendChild(item);
					}
					else
					{
						if (value instanceof long[])
						{
							item = doc.createElement("DataArray");
							item.setAttribute("Key", key);
							long[] values = (long[]) value;
							for (int count = 0; count < values.length; count++)
							{
								long cv = values[count];
								Element index = doc.createElement("ArrayItem");
								index.setAttribute("Index", "" + count);
								index.appendChild(doc.createCDATASection("" + cv));
								item.appendChild(index);
							}						
							
							if( myTypeInfoFlag )
							{								
								item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
							}							
							parent.appendChild(item);
						}
						else
						{
							if (value instanceof float[])
							{
								item = doc.createElement("DataArray");
								item.setAttribute("Key", key);
								float[] values = (float[]) value;
								for (int count = 0; count < values.length; count++)
								{
									float cv = values[count];
									Element index = doc.createElement("ArrayItem");
									index.setAttribute("Index", "" + count);
									index.appendChild(doc.createCDATASection("" + cv));
									item.appendChild(index);
								}						
								
								if( myTypeInfoFlag )
								{
									item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
								}								
								parent.appendChild(item);
							}
							else
							{
								if (value instanceof boolean[])
								{
									item = doc.createElement("DataArray");
									item.setAttribute("Key", key);
									boolean[] values = (boolean[]) value;
									for (int count = 0; count < values.length; count++)
									{
										boolean cv = values[count];
										Element index = doc.createElement("ArrayItem");
										index.setAttribute("Index", "" + count);
										index.appendChild(doc.createCDATASection("" + cv));
										item.appendChild(index);
									}							
									
									if( myTypeInfoFlag )
									{
										item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
									}									
									parent.appendChild(item);
								}
								else
								{
									if (value instanceof double[])
									{
										item = doc.createElement("DataArray");
										item.setAttribute("Key", key);
										double[] values = (double[]) value;
										for (int count = 0; count < values.length; count++)
										{
											double cv = values[count];
											Element index = doc.createElement("ArrayItem");
											index.setAttribute("Index", "" + count);
											index.appendChild(doc.createCDATASection("" + cv));
											item.appendChild(index);
										}		
										
										if( myTypeInfoFlag )
										{
											item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
										}										
										parent.appendChild(item);
									}
									else
									{
										if (value instanceof byte[])
										{
											item = doc.createElement("DataArray");
											item.setAttribute("Key", key);
											byte[] values = (byte[]) value;
											// The bytes are not split into ArrayItems. The whole
											// array is Base64-encoded into a single CDATA section
											// directly under DataArray.
											item.appendChild(doc.createCDATASection(com.zalvavio.foundation.utils.Base64.encode(values)));
											if( myTypeInfoFlag )
											{
												item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
											}											
											parent.appendChild(item);
										}
										else
										{
											if (value instanceof fEventDictionary[])
											{
												item = doc.createElement("DataArray");
												item.setAttribute("Key", key);
												fEventDictionary[] values = (fEventDictionary[]) value;
												for (int count = 0; count < values.length; count++)
												{
													fEventDictionary cv = values[count];
													Element index = doc.createElement("ArrayItem");
													index.setAttribute("Index", "" + count);
													// The recursive call fills each ArrayItem in place
													// and returns that same element.
													index = handleDictionary(cv, doc, index);
													item.appendChild(index);
												}							
												
												if( myTypeInfoFlag )
												{
													item.setAttribute("ArrayType", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName().substring(0, value.getClass().getSimpleName().indexOf("["))));
												}												
												parent.appendChild(item);
											}
											else
											{
												// The fallback covers scalars such as String,
												// Integer or Long, rendered through toString.
												item = doc.createElement("Data");
												item.setAttribute("Key", key);
												item.appendChild(doc.createCDATASection(value.toString()));
												
												if( myTypeInfoFlag)
												{
													// Here the full simple name, for example "Integer",
													// is passed, since there are no brackets to strip.
													item.setAttribute("Type", ""+BaseResource.getTypeConstant(value.getClass().getSimpleName()));
												}
												parent.appendChild(item);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return parent;
	}
}
