package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * This class represents a configuration item. Listeners are informed of value changes via the update method
 * <p>
 * <b>DO NOT EXTEND THIS CLASS</b>
 * </p>
 * @see Observable
 * @see java.util.Observer
 */
public class nConfigEntry extends Observable implements SortedObject
{
  /**
   * The config entries type is unknown
   */
  public static final int UNKNONW= -100;
  
  /**
   * The config entry is a string
   */
  public static final int STRING = 0;
  
  /**
   * The config entry is an integer value
   */
  public static final int INT= 1;
  
  /**
   * The config entry is a long value
   */
  public static final int LONG= 2;
  
  /**
   * The config entry is a boolean value
   */
  public static final int BOOLEAN=  3;
  
  /**
   * The config entry is an enum, this will have a list of possible values
   */
  public static final int ENUM= 4;
  
  /**
   * The config entry is an integer value that has a range attached to it see getmax()/getmin()
   */
  public static final int RANGE= 5;
 
  private fConfigObject myParent;
  private String myName;
  private String myValue;
  private String myDesc;
  private String myWarning;
  private String[] myEnums;
  private boolean isReadOnly;
  private final boolean isAdvanced;

  /**
   * The base configuration object that this item belongs
   * @return the base configuration object that this item belongs
   */
  public fConfigObject getParent()
  {
    return myParent;
  }

  /**
   * Returns the name of this configuration entry
   * @return the name of this configuration entry
   */
  public String getName()
  {
    return myName;
  }

  /**
   * Returns the type of this configuration entry, or -1 if it cannot be determined
   * @return the type of this configuration entry, or -1 if it cannot be determined
   */
  public int getType()
  {
    // -1 means the parent or name is null, or the item is not found. It matches none of the type
    // constants, and it is not UNKNONW (-100).
    int retVal= -1;
    if (myParent != null && myName != null)
    {
      fConfigObjectItem obj= myParent.find(myName);
      if (obj != null)
      {
        retVal= obj.getType();
      }
    }    
    return retVal;
  }

  /**
   * Returns the min value of this configuration item if it is a range (only if the getType method returns {@link #RANGE})
   * @return the min value of this configuration item if it is a range (only if the getType method returns {@link #RANGE})
   */
  public long getMin()
  {
    long retVal= -1L;
    if (myParent != null && myName != null)
    {
      fConfigObjectItem obj= myParent.find(myName);
      if (obj != null)
      {
        retVal= obj.getMin();
      }
    }    
    return retVal;
  }

  /**
   * Returns the max value of this configuration item if it is a range (only if the getType method returns {@link #RANGE})
   * @return the max value of this configuration item if it is a range (only if the getType method returns {@link #RANGE})
   */
  public long getMax()
  {
    long retVal= -1L;
    if (myParent != null && myName != null)
    {
      fConfigObjectItem obj= myParent.find(myName);
      if (obj != null)
      {
        retVal= obj.getMax();
      }
    }    
    return retVal;

  }

  /**
   * Returns the value of this configuration entry
   * @return the value of this configuration entry
   */
  public String getValue()
  {
    return myValue;
  }

  /**
   * Returns the possible values for this Enum (only if the getType method returns {@link #ENUM})
   * @return the possible values for this Enum (only if the getType method returns {@link #ENUM})
   */
  public String[] getEnumarationNames()
  {
    return myEnums;
  }
  
  /**
   * Returns a description of this configuration item
   * @return a description of this configuration item
   */
  public String getDescription()
  {
    return myDesc;
  }

  /**
   * Returns a warning for this configuration item
   * @return a warning for this configuration item
   */
  public String getWarning()
  {
    return myWarning;
  }
  
  /**
   * Returns true if this configuration entry can not be changed
   * @return true if this configuration entry can not be changed
   */
  public boolean isReadOnly()
  {
    return isReadOnly;
  }
  
  /**
   * Long.MIN_VALUE and Long.MAX_VALUE mean "no bound" on that side, and both bounds are inclusive.
   * With min 0 and max 100, the value 150 gives "not in the range of 0 to 100". With min 0 and no
   * max, -1 gives "must be >= 0".
   */
  private String checkRange(long value, long min, long max) throws nAdminIllegalArgumentException {
    if (min != Long.MIN_VALUE) {
      if (max != Long.MAX_VALUE) {
        if (value < min || value > max) {
          throw new nAdminIllegalArgumentException(myName + " value supplied [" + value + "] not in the range of " + min + " to " + max);
        }
      } else if (value < min) {
        throw new nAdminIllegalArgumentException(myName + " value supplied [" + value + "] must be >= " + min);
      }
    } else if (max != Long.MAX_VALUE && value > max) {
      throw new nAdminIllegalArgumentException(myName + " value supplied [" + value + "] must < " + max);
    }
    return "OK";
  }
  
  /**
   * This traverses any validation associated with the config item and throws
   * if the value does not pass it.  This method should be used to
   * determine if setValue will succeed.
   * 
   * @param newValue
   * @throws nAdminIllegalArgumentException 
   */
  public void validateNewValue(String newValue) throws nAdminIllegalArgumentException {
    // If the lookup throws, the error is only logged and the type stays UNKNONW with no bounds, so
    // validate accepts any value.
    int type= UNKNONW;
    long min= Long.MIN_VALUE;
    long max= Long.MAX_VALUE;
    try {
      fConfigObjectItem obj= myParent.find(myName);
      type = obj.getType();
      min= obj.getMin();
      max= obj.getMax();
    } catch (Exception ex) {
      nConstants.logger.fatal(ex);
    }
    validate(type, newValue, min, max);
  }
  
  
  /**
   * Sets the value of this configuration item, listeners will be notified that the value has changed.
   * @param newValue the new value to set
   * @throws nAdminIllegalArgumentException If the value is invalid i.e. an int expected in the range 0-100, the null, or one of a list of enum values etc 
   * @throws nConfigurationException If this configuration entry cannot be changed this exception will be thrown
   */
  public void setValue(String newValue) throws nAdminIllegalArgumentException, nConfigurationException
  {
		// Read-only is checked before null, so a read-only entry always reports
		// nConfigurationException.
		if(isReadOnly)
    {
	  throw new nConfigurationException("Cannot modify the value for " + myName + ". Config entry is read only");
    }
	if (newValue == null) {
      throw new nAdminIllegalArgumentException("new value cannot be null for " + myName);
    }

    int type= UNKNONW;
    long min= Long.MIN_VALUE;
    long max= Long.MAX_VALUE;
    try {
      fConfigObjectItem obj= myParent.find(myName);
      type = obj.getType();
      min= obj.getMin();
      max= obj.getMax();
    } catch (Exception ex) {
      nConstants.logger.fatal(ex);
    }
    validate(type, newValue, min, max);
    
    // The local value changes before the parent is written. A failed write to the parent is only
    // logged at debug level, so the two can differ while observers still get the new value.
    myValue = newValue;
    try {
      myParent.changeKeyValuePair(myName, myValue, false);
    } catch (Exception e) {
      nConstants.logger.debug("Failed to set new value for: " + myName + " value: " + myValue, e);
    }
    setChanged();
    try {
      notifyObservers(newValue);
    } catch (Exception e) {
      nConstants.logger.fatal(e);
    }
  }

  /**
   * INT and RANGE both parse as int, so text outside the int range is reported as "not an integer"
   * even if min and max would allow it. The nAdminIllegalArgumentException is rethrown so a range
   * message is not replaced by a type message. STRING and UNKNONW accept any text.
   */
  private void validate(int type, String newValue, long min, long max) throws nAdminIllegalArgumentException {
    switch(type) {
      case INT:
      case RANGE:
        try {
          int v = Integer.parseInt(newValue);
          checkRange(v, min, max);
        } catch (nAdminIllegalArgumentException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new nAdminIllegalArgumentException("Invalid type [" + newValue + "] must be an integer value for " + myName);
        }
        break;
      case LONG:
        try {
          long v = Long.parseLong(newValue);
          checkRange(v, min, max);
        } catch (nAdminIllegalArgumentException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new nAdminIllegalArgumentException("Invalid type [" + newValue + "] must be a long value for " + myName);
        }
        break;
      case BOOLEAN:
        // The case is ignored, so "TRUE" passes and is stored exactly as given.
        if (!(newValue.equalsIgnoreCase("true") || newValue.equalsIgnoreCase("false"))) {
          throw new nAdminIllegalArgumentException("Invalid type [" + newValue + "] must be either true or false for " + myName);
        }
        break;
      case ENUM:
        validateEnum(newValue);
        break;
      default:
        break;
    }
  }

  /**
   * An enum value may be a zero-based index or an exact, case-sensitive name. With enums {a,b,c},
   * "2" and "c" pass, while "3" fails the range check and "C" fails the name check. fnd stays true
   * until a name matches.
   */
  private void validateEnum(String newValue) throws nAdminIllegalArgumentException {
    try {
      int v = Integer.parseInt(newValue);
      checkRange(v, 0, myEnums.length - 1);
    } catch (NumberFormatException except) {
      boolean fnd = true;
      for (int x = 0; x < myEnums.length; x++) {
        if (myEnums[x].equals(newValue)) {
          fnd = false;
          break;
        }
      }
      if (fnd) {
        throw new nAdminIllegalArgumentException(myName + " value supplied [" + newValue + "] not any of the possible values " + Arrays.asList(myEnums));
      }
    }
  }
      
  
  /**
   * NOT USED
   */
  public boolean lessThan(long id)
  {
    return false;
  }

  /**
   * NOT USED
   */
  public boolean equals(long id) 
  {
    return false;
  }

  /**
   * Compares by entry name
   */
  public boolean lessThan(Object id)
  {
    return compare(id) < 0;
  }

  /**
   * Matches by entry name
   */
  public boolean isMatch(Object id)
  {
    return compare(id) == 0;
  }
  
  /**
   * An entry equals another entry with the same name, or a String holding its name. hashCode uses
   * only the name to stay consistent with this.
   */
  @Override
  public boolean equals(Object id)
  {
    return isMatch(id);
  }  
  
  @Override
  public int hashCode()
  {
    return (myName == null ? 0 : myName.hashCode());
  }
  
  /**
   * This method returns whether this a an entry that is advanced or not. If 'true', then this entry should be used carefully,
   * since it will have deep effect on the realm being controlled.
   * @return true if this entry is an advanced entry
   */
  public boolean isAdvanced()
  {
    return isAdvanced;
  }
  
  /**
   * Creates a new instance of nConfigEntry
   * @param parent The parent configuration object this this entry belongs to
   * @param key The name of this entry
   * @throws Exception Any error will throw an exception i.e un-parsable value
   */
  protected nConfigEntry(fConfigObject parent, String key) throws Exception
  {
    myParent = parent;
    myName = key;
    fConfigObjectItem obj= myParent.find(myName);
    myValue = obj.getValue();
    myDesc = obj.getDescription();
    isAdvanced = obj.isAdvanced();
    // The read-only flag comes from the parent object, so every entry built from one parent shares
    // it.
    isReadOnly = parent.isReadOnly();
    String warn= obj.getWarning();
    if (obj.getType() == ENUM)
    {
      // enum values are listed in the warning text as "<Parameters a,b,c/>"
      int warnIndex = warn.indexOf("<Parameters");
      if ( warnIndex != -1 )
      {
        // The text before the tag becomes the warning. The text between the tag and "/>" is split
        // on commas and trimmed. "Pick one <Parameters a, b ,c/>" gives the warning "Pick one" and
        // the enums [a,b,c]. Without the tag, both myWarning and myEnums stay null.
        myWarning = warn.substring(0, warnIndex).trim();
        warn = warn.substring(warnIndex + "<Parameters".length());
        warn = warn.substring(0, warn.indexOf("/>"));
        
        StringTokenizer tokens = new StringTokenizer(warn, ",");
        List<String> list = new ArrayList<String>();
        while (tokens.hasMoreElements())
        {
          list.add(tokens.nextElement().toString().trim());
        }
        myEnums = new String[list.size()];
        for (int x = 0; x < list.size(); x++)
        {
          myEnums[x] = list.get(x);
        }
      }
    }
    else
    {
      myWarning = warn;
    }
  }

  /**
   * NOT FOR PUBLIC USE
   * @exclude
   */
  protected void update(fConfigObject parent)
  {
    try
    {
      String value = parent.find(myName).getValue();
      // A change in letter case only is not applied. Any exception from setValue is swallowed, so
      // for a read-only entry the new value never arrives here.
      if(!myValue.equalsIgnoreCase(value))
      {
			  setValue(value);
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Any other argument, including null, compares as -1: it never matches and always counts as
   * less-than.
   */
  private int compare(Object o)
  {
    if (o instanceof String)
    {
      return myName.compareTo((String) o);
    }
    else if (o instanceof nConfigEntry)
    {
      return myName.compareTo(((nConfigEntry)o).myName);
    }
    return -1;
  }
}
