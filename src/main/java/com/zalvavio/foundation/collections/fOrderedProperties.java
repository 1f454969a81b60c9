package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.base.fException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * 
 * A properties file that rejects duplicate keys.
 */

public class fOrderedProperties implements Serializable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.14 $";
	/**
	 * A Hashtable, so list, keys and store walk entries in hash order, not the order they were
	 * added.
	 */
	private Hashtable<String,String> props;
	
  	/**
  	 * Constructor.  initialise the hashtable for the values
  	 */
  	public fOrderedProperties()
  	{
  		props = new Hashtable<String,String>();
  	}
  
  	/**
  	 * removes a single property from the list
  	 * 
  	 * @param key			property key
  	 * @exception Exception thrown if a problem occurs
  	 */
  	public void remove(String key) throws Exception
  	{
  		// Removing an absent key is an error, not a no-op.
  		if(!props.containsKey(key))
  		{
  			throw new fException(key + " not found !");
  		}
  		props.remove(key);
  	}
  	
  	/**
  	 * the number of properties
  	 * 
  	 * @return number of properties
  	 */
  	public int size()
  	{
  		return props.size();
  	}
  	
  
  	/**
     * returns the value of the property
     * 
     * @param key			property key
     * @return the value of the property
     * @exception Exception thrown if the key is not found
     */
    public String getProperty(String key) throws Exception
    {
        if(!props.containsKey(key))
        {
            throw new fException(key + " not found !");
        }
        return props.get(key);
    }

    /**
     * returns true if key exists
     * 
     * @param key			property key
     * @return true if key exists
     */
    public boolean containsKey(String key)
    {
        return props.containsKey(key);
    }
    

  	/**
  	 * Lists all the properties to stream
  	 * 
  	 * @param stream		stream to display properties to
  	 */
  	public void list(PrintStream stream)
  	{
  		String key;
  		String value;
  		Enumeration enumeration = props.keys();
  		while(enumeration.hasMoreElements())
  		{
  			key = (String)enumeration.nextElement();
  			value = props.get(key).toString();
  			stream.println(key + "\t\t=\t\t" + value);
  		}
  	}
  
	/**
	 * Adds a new property
	 * 
	 * @param key			property key
	 * @param value			property value
	 * @exception Exception thrown if property already found
	 */
  	public void put(String key,String value) throws Exception
  	{
  		this.setProperty(key,value);
  	}
  
  	/**
  	 * Adds a new property
  	 * 
  	 * @param key			property key
  	 * @param value			property value
  	 * @exception Exception thrown if property already found
  	 */
  	public void setProperty(String key,String value) throws Exception
  	{
  		// Duplicate keys are rejected, so load fails on a file that repeats a key.
  		if(props.containsKey(key))
  		{
  			throw new fException(key + " already found within fOrderedProperties");
  		}
  		props.put(key,value);
  	}
  	
  	public Enumeration keys()
    {
        return props.keys();
    }
  	
  	/**
  	 * Load the properties from a inputstream.  Splitting each key value on the '=' char. 
  	 * 
  	 * @param stream		InputStream to read the properties from
  	 * @exception Exception thrown if any problem occurs
  	 */
  	public void load(InputStream stream) throws Exception
  	{
  		String line;
  		// The table is replaced before reading, so a failure part way leaves only the lines read
  		// so far.
  		props = new Hashtable<String,String>();
  		// Reads with the platform default charset, as store writes with it.
  		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
  		while(true)
  		{
  			line = reader.readLine();
  			if(line==null)break;
  			// Only lines that are empty or start exactly with # are skipped; indented comments are
  			// parsed.
  			if(!(line.equals("")) && !line.startsWith("#"))
  			{
  				// Consecutive '=' count as one delimiter, and a third token is rejected, so values
  				// cannot contain '='. A line with no '=' fails at the second nextToken.
  				StringTokenizer tok = new StringTokenizer(line,"=");
  				if(tok.countTokens()>2)
  				{
  					throw new fException("malformed property line !");
  				}
  				String key = tok.nextToken();
  				// Only one space is trimmed from each end: " a  " becomes "a ". Tabs are kept.
  				if(key.endsWith(" "))
  				{
  					key = key.substring(0,key.length()-1);
  				}
  				if(key.startsWith(" "))
                {
                    key = key.substring(1,key.length());
                }
  				String value = tok.nextToken();
  				if(value.endsWith(" "))
                {
                    value = value.substring(0,value.length()-1);
                }
  				if(value.startsWith(" "))
                {
                    value = value.substring(1,value.length());
                }
  				this.setProperty(key, value);
  			}
  		}
  	}
  	
  	/**
  	 * Store the properties to a stream.  Doesn't store if the value is a fOrderedProperty object 
  	 * 
  	 * @param stream
  	 * @param comments
  	 * @exception Exception thrown if any problem occurs
  	 */
  	public void store(OutputStream stream,String comments) throws Exception
  	{
  		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
  		// A null comments argument throws here. A header not already starting with # gets "# "
  		// added.
  		if(comments.startsWith("#") == true)
  		{
  			writer.write(comments);
  			writer.newLine();
  			writer.flush();
  		}
  		else
  		{			
  			String outbuff = "# "+comments;
  			writer.write(outbuff);
  			writer.newLine();
  			writer.flush();
  		}
  		String key;
  		Object value;
  		String val;
  		Enumeration enumeration = props.keys();
  		while(enumeration.hasMoreElements())
  		{
  			key = (String)enumeration.nextElement();
  			value = props.get(key);
  			if(!(value instanceof fOrderedProperties))
  			{
  				val = value.toString();
  				// Written as "key = value", which load reads back by trimming the single spaces.
  				writer.write(key+" = "+val);
  				writer.newLine();
  				writer.flush();
  			}
  		}
  	}
}
