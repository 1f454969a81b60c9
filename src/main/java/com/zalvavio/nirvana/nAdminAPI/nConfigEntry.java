package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.logger.fLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * nConfigEntry represents a configuration entry
 *
 */
public class nConfigEntry extends Observable implements SortedObject
{
	/** Constant representing and unknown configuration type */
	public static final int UNKNONW = -100;
	/** Constant representing a string configuration type */
    public static final int STRING = 0;
    /** Constant representing a integer configuration type */
    public static final int INT = 1;
    /** Constant representing a long configuration type */
    public static final int LONG = 2;
    /** Constant representing a boolean configuration type */
    public static final int BOOLEAN = 3;
    /** Constant representing a enumeration configuration type */
    public static final int ENUM = 4;
	/** Constant representing a range configuration type */
    public static final int RANGE = 5;
	
	private fConfigObject myParent;
	private String myName;
	private String myValue;
	private String myDesc;
	private String myWarning;
    private String[] myEnums;
	private boolean isReadOnly;
    
    /**
     * Get the fConfigObject this config entry was extracted from
     * @return the fConfigObject
     */
    public fConfigObject getParent()
    {
    	return myParent;
    }
    
    /**
     * Get the configuration entry name
     * @return the name
     */
    public String getName()
    {
    	return myName;
    }

    /**
     * Get the configuration entry type {@link #INT}, {@link #LONG}, {@link #BOOLEAN}, {@link #STRING}, {@link #ENUM} or {@link #RANGE}.
     * @return the type or -1 if it cannot determine the type.
     */
    public int getType()
    {
    	try
    	{
    		// The item is looked up in the parent on every call. Any failure during the lookup
    		// returns -1 instead of throwing.
    		return myParent.find(myName).getType();
    	}
    	catch(Exception e)
    	{
    		return -1;
    	}
    }
    /**
     * Get the configuration entry's minimum value
     * @return the minimum value or -1 if it cannot determine.
     */
    public long getMin()
    {
     	try
    	{
    		return myParent.find(myName).getMin();
    	}
    	catch(Exception e)
    	{
    		return -1; 
    	}
    }
    
    /**
     * Get the configuration entry's maximum value
     * @return the maximum or -1 if it cannot determine.
     */
    public long getMax()
    {
    	try
    	{
    		return myParent.find(myName).getMax();
    	}
    	catch(Exception e)
    	{
    		return -1; 
    	}
    }

    /**
     * Get the configuration entry's value
     * @return the value
     */
    public String getValue()
    {
    	return myValue;
    }
    
    /**
     * Get all the possible enumerated values.
     * Any value returned by this method is also valid.
     * Will return null if this configuration entry is not an enumeration type
     * 
     * @return All possible enumerated values or null
     */
    public String[] getEnumarationNames()
    {
    	return myEnums;
    }
    
    /**
     * Get the configuration entry's description
     * @return the description
     */
    public String getDescription()
    {
    	return myDesc;
    }
    
    /**
     * Get the configuration entry's warning message if any
     * @return the warning message
     */
    public String getWarning()
    {
    	return myWarning;
    }
  	
    /**
     * Is this a read only configuration entry which the administrator cannot alter the value for.
     * @return true if read only.
     */
	public boolean isReadOnly()
	{
		return isReadOnly;
	}
	
	/**
	 * Check range
	 * @param value to be tested
	 * @param min bound
	 * @param max bound
	 * @return ok if there are no problems range wise
	 * @throws nAdminIllegalArgumentException in case of a problem
	 */
	private String checkRange(long value, long min, long max) throws nAdminIllegalArgumentException
	{
		// Long.MIN_VALUE and Long.MAX_VALUE mean that bound is absent. For example, min 0 with max
		// Long.MAX_VALUE rejects -1 with "must be >= 0". Callers ignore the "OK" result; only the
		// exception matters.
		if(min != Long.MIN_VALUE)
		{
			if(max != Long.MAX_VALUE)
			{
				if(value < min || value > max )
				  throw new nAdminIllegalArgumentException(myName + " value supplied [" + value+"] not in the range of "+ min + " to "+max)  ;				
			}
			else
				if(value < min)
					throw new nAdminIllegalArgumentException(myName + " value supplied [" + value+"] must be >= "+ min);
				else
					return "OK";
		}
		else if(max != Long.MAX_VALUE)
		{
			if(value > max)
				throw new nAdminIllegalArgumentException(myName + " value supplied [" + value+"] must < "+ max);
		}
		return "OK";
	}
	
    /**
     * Validate a new value for the entry
     * @param value to be tested
     * @throws nAdminIllegalArgumentException in case of a problem
     */
	public void validateNewValue(String value)	throws nAdminIllegalArgumentException
	{

		// These defaults apply if the lookup fails. UNKNONW then hits the default case in
		// validate, so any value is accepted.
		int type = UNKNONW;
		long min = Long.MIN_VALUE;
		long max = Long.MAX_VALUE;
		try
		{
			fConfigObjectItem item = myParent.find(myName);
			
			type = item.getType();
			min = item.getMin();
			max = item.getMax();
		}
		catch(Exception e)
		{
			fLogger.log.report(fLogger.sFatal,e);
		}
		validate(type,value,min,max);
	}
	
	 /**
     * Set a new value for the entry
     * @param value to be use
     * @throws nAdminIllegalArgumentException in case of a problem
     */
	public void setValue(String value) throws nAdminIllegalArgumentException, nConfigurationException
	{
		// The read-only check comes first, so a read-only entry reports that even for a null
		// value.
		if(isReadOnly)
			throw new nConfigurationException("Cannot modify the value for "+myName+". Config entry is read only");

		if(value == null)
		{
			throw new nAdminIllegalArgumentException("new value cannot be null for " + myName);
		}
		
		int type = UNKNONW;
		long min = Long.MIN_VALUE;
		long max = Long.MAX_VALUE;
		try
		{
			fConfigObjectItem item = myParent.find(myName);
			
			type = item.getType();
			min = item.getMin();
			max = item.getMax();
		}
		catch(Exception e)
		{
			fLogger.log.report(fLogger.sFatal,e);
		}
		// Validation runs before the assignment, so a rejected value leaves myValue untouched.
		validate(type,value,min,max);
		this.myValue = value;
		
		try
		{
			// A failure to write into the parent is ignored. The local value and the observers are
			// still updated.
			myParent.changeKeyValuePair(myName,this.myValue,false);
		}
		catch(Exception e)
		{			
		}
		setChanged();

		try
		{
			// Observers receive the new value string. Their exceptions are logged, not thrown,
			// because the value is already stored.
			notifyObservers(value);
		}
		catch(Exception e)
		{
			fLogger.log.report(fLogger.sFatal,e);
		}
	}
	
	/**
	 * Validate the configuration value against the type
	 * @param type the configuration type
	 * @param value the value to be tested
	 * @param min the minimum value for the numeric types
	 * @param max the maximum value for the numeric types
	 * @throws nAdminIllegalArgumentException in case of a problem
	 */
	private void validate(int type, String value, long min, long max) throws nAdminIllegalArgumentException
	{
		switch(type)
		{
			case STRING:
		        break;
			case INT:
		        try
		        {
		            // Integer.parseInt rejects text outside the int range, so such text fails with
		            // the type message before any range check.
		            checkRange(Integer.parseInt(value),min,max);
		        }
			    catch(nAdminIllegalArgumentException e)
		        {
		            // This catch comes before the generic one so the range message is not replaced
		            // by the type message.
		            throw e;
		        }
				catch(Exception e)
		        {
		            throw new nAdminIllegalArgumentException("Invalid type [" + value + "] must be an integer value for " + myName);
		        }
			    break;
			case LONG:
		         try
		         {
		            checkRange(Long.parseLong(value),min,max);
		        }
		        catch(nAdminIllegalArgumentException e)
		        {
		            throw e;
		        }
		        catch(Exception e)
		        {
		            throw new nAdminIllegalArgumentException("Invalid type [" + value + "] must be a long value for " + myName);
		        }
				 break;
			case BOOLEAN:
		        if(!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))  
		            throw new nAdminIllegalArgumentException("Invalid type [" + value + "] must be either true or false for " + myName);
				break;
			case ENUM:
      			validateEnum(value);
      			break;				
			// STRING, RANGE and unknown types accept any value.
			default: break;
		}
		
	}
	
	/**
	 * Accepts either an index from 0 to length-1 or an exact, case-sensitive name. For enums
	 * [A,B,C]: "2" and "B" pass, "3" fails the range check, and "b" fails. Needs myEnums to have
	 * been filled by the constructor.
	 */
	private void validateEnum(String value) throws nAdminIllegalArgumentException
	{
		try
		{
			checkRange(Integer.parseInt(value),0,myEnums.length-1);
		}
		catch(NumberFormatException e)
		{
	      // Only non-numeric text gets here. A numeric index out of range throws from checkRange
	      // and is never matched by name.
	      boolean flag = true;
	      for(int i=0;i<myEnums.length;i++)
	      {
		       if(myEnums[i].equals(value))
		       {
		          flag = false;
		          break;
		       }
	      }
	      if(flag)
	      {
	          throw new nAdminIllegalArgumentException(myName + " value supplied [" + value + "] not any of the possible values " + Arrays.asList(myEnums).toString()) ;
	      }
		}
	}
	

	/**
	 * Test if this configuration entry is less then an integer. 
	 * Will always return false as this configuration entry has no numeric base
	 * @param i the value to be tested
	 * @return false
	 */
	public boolean lessThan(long i) 
	{
		return false;
	}
	/**
	 * Test if this configuration entry is equal to an integer. 
	 * Will always return false as this configuration entry has no numeric base
	 * @param i the value to be tested
	 * @return false
	 */	
	public boolean equals(long i)
	{
		return false;
	}
	/**
	 * Is this less than the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is less than
	 */	
	public boolean lessThan(Object o)
	{
		return compare(o) < 0;
	}
	
	/**
	 * Is this match the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is equal
	 */	
	public boolean isMatch(Object o)
	{
		return compare(o) == 0;
	}
	
	/**
	 * Is this match the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is equal
	 * @deprecated
	 */	
	public boolean equals(Object o)
	{
		// Equality is by name only and matches hashCode. A String equal to the name also counts as
		// a match.
		return isMatch(o);
	}
	/**
	 * Get the hashcode for this object
	 * @return hashcode
	 */
	public int hashCode()
	{
		return myName == null ? 0 : myName.hashCode();
	}

	/**
	 * Advanced entries are those to change only with care, as the realm's configuration item marks them.
	 * @return true if advanced, false if not or if it cannot determine.
	 */
	public boolean isAdvanced()
	{
		try
		{
			return myParent.find(myName).isAdvanced();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Create a config entry
	 * @param parent
	 * @param key
	 */
	protected nConfigEntry(fConfigObject parent, String key) throws Exception
	{
		myParent = parent;
		myName = key;
		fConfigObjectItem item = myParent.find(myName);
		myValue = item.getValue();
		myDesc = item.getDescription();
	    // Read-only comes from the whole parent object, not from the single item.
	    isReadOnly = parent.isReadOnly();
	    
	    String theAlarm = item.getWarning();  
	    // For ENUM, the warning text carries the value list. Given "Pick one <Parameters A, B
	    // ,C/>", the warning becomes "Pick one" and the enums become [A,B,C]. Without
	    // "<Parameters", both myWarning and myEnums stay null.
	    if(item.getType() == ENUM)
	    {
	    	int index = theAlarm.indexOf("<Parameters");
	       if(index != -1)
	       {
	    	   myWarning = theAlarm.substring(0,index).trim();
	    	   String temp = theAlarm.substring(index+"<Parameters".length());
		       String pars = temp.substring(0,temp.indexOf("/>"));
		       StringTokenizer tok = new StringTokenizer(pars,",");
		       ArrayList tempArray = new ArrayList();
		       while(tok.hasMoreElements())
		       {
		     	  tempArray.add(tok.nextElement().toString().trim());
		       }           
		       myEnums = new String [tempArray.size()];
		       for(int i=0;i<tempArray.size();i++)
		       {   
		     	  String str = (String)tempArray.get(i);
		     	  myEnums[i] = str;
		       }
	       }
	    }
	    else
	    {
	  	  myWarning =  theAlarm; 
	    }
	}
	
	/**
	 * Update the config entry value to match the new config object
	 * @param newParent the configuration object which shows the true value
	 */
	protected void update(fConfigObject newParent)
	{
		try
		{
			String newValue = newParent.find(myName).getValue();
			// The comparison is case-sensitive, so a change only in case is applied.
			if(!myValue.equals(newValue))
			{
				// A read-only entry takes the realm value directly and notifies observers. Otherwise,
				// going through setValue applies validation, the parent write and notification. It
				// writes into the original parent, not newParent, and any failure is silently dropped.
				if(isReadOnly)
				{
					myValue = newValue;
					setChanged();
					notifyObservers(newValue);
				}
				else
					setValue(newValue);
			}
		}
		catch(Exception e)
		{
			
		}
	}
    
    private int compare(Object i)
    {
    	// Objects other than a String or an entry compare as -1. lessThan is then true and isMatch
    	// is false.
    	int comp = -1;
    	if(i instanceof String)
    		comp = myName.compareTo((String)i);
    	else if (i instanceof nConfigEntry)
    		comp = myName.compareTo(((nConfigEntry)i).myName);
    	
    	return comp;
    }
}
