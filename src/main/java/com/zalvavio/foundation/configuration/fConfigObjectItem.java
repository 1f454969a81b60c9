package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This class represents a configuration item.
 */
public class fConfigObjectItem extends fBaseTransportObject implements Comparable<fConfigObjectItem>
{
	//The name of this key
	private String myKey;
    // The type of this config object
	private int myType = -1;
    // The description of this config object
	private String myDescription;
    // The warning of this config object
	private String myWarning;
    // The min value of this config object
	private long myMin = -1;
    // The max value of this config object
	private long myMax = -1;
    // The value of this config object
	private String myValue;
    // Is this config object advanced ?
	private boolean myAdvanced;

	/**
	 * Create a new ConfigObjectItem
	 * 
	 * @param key The key
	 * @param value The value
	 * @param desc The desc
	 * @param warning The warning
	 * @param type The type
	 * @param min The min
	 * @param max The max
	 */
	public fConfigObjectItem(String key,String value,String desc,String warning,int type,long min,long max) 
	{
		// No validation: the value is not checked against type, min or max.
		this.myKey = key;
		this.myValue = value;
		this.myType = type;
		this.myMin = min;
		this.myMax=max;
		this.myDescription=desc;
		this.myWarning=warning;
	}

    /**
     * Returns the key value 
     * @return the key
     */
	final public  String getKey()
	{
		return myKey;
	}

    /**
     * Returns the object value
     * @return the value
     */
	final public  String getValue()
	{
		return myValue;
	}

    /**
     * Returns the type of this config object
     * @return the type 
     */
	final public  int getType()
	{
		return myType;
	}

    /**
     * Returns the description of this config object
     * @return the description
     */
	final public  String getDescription()
	{
		return myDescription;
	}

    /**
     * Returns the warning of this config object
     * @return the warning
     */
	final public  String getWarning()
	{
		return myWarning;
	}

    /**
     * Returns the min of this config object
     * @return the min 
     */
	final public  long getMin()
	{
		return myMin;
	}

	/**
	 * Return the max of this config object
	 * @return the max
	 */
	final public  long getMax()
	{
		return myMax;
	}

	/**
	 * Returns whether this config object is advanced, to change only with care
	 * @return true if advanced
	 */
	final public boolean isAdvanced()
	{
		return myAdvanced;
	}

	/**
	 * Marks this config object advanced or not
	 * @param advanced true if advanced
	 */
	final public void setAdvanced(boolean advanced)
	{
		this.myAdvanced=advanced;
	}

	/**
	 * Set the value of this config object
	 * @param value the value to set
	 */
	final protected void setValue(String value)
	{
		// Changes memory only; the owning fConfigObject is responsible for writing the file.
		this.myValue=value;
	}

	/**
	 * Returns the value of this config object as an integer
	 * @return the int
	 */
	final public int getValueAsInt(){
		// Throws NumberFormatException for a non-integer or null value. The declared type is not
		// consulted.
		return Integer.parseInt(myValue);
	}

	/**
	 * Returns the value of this config object as a boolean
	 * @return the boolean
	 */
	final public boolean getValueAsBoolean(){
		// Anything other than "true" (case ignored) gives false, including null.
		return Boolean.parseBoolean(myValue);
	}

	/**
	 * Returns the value of this config object as a long
	 * @return the long
	 */
	final public long getValueAsLong(){
		// Throws NumberFormatException for a non-numeric or null value.
		return Long.parseLong(myValue);
	}
	
	/**
	 * Write the externalized object to the stream
	 * @param out the outputstream
	 * @throws IOException any exception
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// This order must match readExternal here and the inline read in
		// fConfigObject.readExternal.
		out.writeString(myKey);
		out.writeString(myValue);
		out.writeString(myDescription);
		out.writeString(myWarning);
		out.writeInt(myType);
		out.writeLong(myMin);
		out.writeLong(myMax);
		out.writeBoolean(myAdvanced);
	}

	/**
	 * Read from the configuration object item from the stream 
	 */
	public void readExternal(fEventInputStream in) throws IOException,ClassNotFoundException
	{
			this.myKey = in.readString();
			this.myValue = in.readString();
			this.myDescription = in.readString();
			this.myWarning = in.readString();
			this.myType = in.readInt();
			this.myMin = in.readLong();
			this.myMax = in.readLong();
			this.myAdvanced = in.readBoolean();
	}

	//Used to keep the items of a group sorted by key
	final public int compareTo(fConfigObjectItem gg)
	{
		// Keys must be non-null. Ordering is case-sensitive, as given by String.compareTo.
		return this.myKey.compareTo(gg.myKey);
	}


}
