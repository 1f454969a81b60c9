package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;

import java.util.Enumeration;
import java.util.List;
import java.util.Observable;

/**
 * This class represents a configuration group object
 * <p>
 * <B>DO NOT EXTEND THIS CLASS</B>
 * </p>
 */
public class nConfigGroup extends Observable implements SortedObject
{
  private String myName;
  private String myDescription;
  private SortedVector myEntries;
  private fConfigObject myObject;
  private boolean isReadOnly;
  
  /**
   * Returns the named configuration entry for this group, null is returned if the item cannot be found
   * @param itemName the name of the configuration item
   * @return the named configuration entry for this group, null is returned if the item cannot be found
   * @throws nAdminIllegalArgumentException If itemName is null
   */
  public nConfigEntry find(String itemName)throws nAdminIllegalArgumentException
  {
    if (itemName == null)
    {
      throw new nAdminIllegalArgumentException("Item name is null");
    }
    // nConfigEntry matches a plain String by its name, which is what lets the name alone serve as
    // the key here.
    return (nConfigEntry) myEntries.get(itemName);
  }
  
  /**
   * Returns an enumeration of all of the configuration entries belonging to this groups
   * @return an enumeration of all of the configuration entries belonging to this groups
   */
  public Enumeration getItems()
  {
    return myEntries.elements();
  }
     
  /**
   * Returns the number of items in this group
   * @return the number of items in this group
   */
  public int Length()
  {
    return myEntries.size();
  }
  
  /**
   * Return the name of this group
   * @return the name of this group
   */
  public String getName()
  {
    return myName;
  }
          
  /**
   * Return a description of this group.
   * @return a description of this group.
   */
  
  public String getDescription()
  {
    return myDescription;
  }
  
  /**
   * NOT USED
   */
  public boolean lessThan(long id)
  {
    return false;
  }
  
  /**
   * Returns true if all the sub items of this configuration object are read only
   * @return true if all the sub items of this configuration object are read only
   */
  public boolean isReadOnly()
  {
	  return isReadOnly;
  }
    
  /**
   * NOT USED
   */
  public boolean equals(long id) 
  {
    return false;
  }

  /**
   * Compares by group name
   */
  public boolean lessThan(Object id)
  {
    return compare(id) < 0;    
  }

  /**
   * Matches by group name
   */
  public boolean isMatch(Object id)
  {
    return compare(id) == 0;    
  }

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
   * Creates a new instance of nConfigGroup
   * @param base the base configuration object for this group
   * @throws Exception If any error occurs in constructing the configuration entries encountered, an exception will be thrown
   */
  protected nConfigGroup(fConfigObject base) throws Exception
  {
    myObject= base;
    myName = base.getGroupName();
    myDescription = base.getGroupDescription();
    myEntries = new SortedVector();
    isReadOnly = base.isReadOnly();
    // Every element of getObjects is cast to fConfigObjectItem. If any entry fails to build, the
    // whole group fails to build.
    for (fConfigObjectItem entry : (List<fConfigObjectItem>) (List) base.getObjects())
    {
      myEntries.add(new nConfigEntry(base, entry.getKey()));
    }    
  }
  
  /**
   * NOT FOR PUBLIC USE
   * @exclude
   */
  protected fConfigObject getBaseConfigObject()
  {
    return myObject;
  }

  /**
   * NOT FOR PUBLIC USE
   * @exclude
   */
  protected void update(fConfigObject obj)
  {
    // Existing entries whose value differs (ignoring case) are refreshed, and keys not seen before
    // become new entries. Entries absent from obj are never removed. Errors are caught per item
    // (a failed refresh is logged), so one bad item does not stop the rest.
    for (fConfigObjectItem entry : (List<fConfigObjectItem>) (List) obj.getObjects())
    {
      nConfigEntry ournew = (nConfigEntry) myEntries.get(entry.getKey());
      if (ournew != null)
      {
        try
        {
          if (!ournew.getValue().equalsIgnoreCase(entry.getValue()))
          {
						// The entry may refuse the change, for example when it is read-only, yet
						// the group still notifies with that entry.
						ournew.update(obj);
						setChanged();
						try {
							notifyObservers(ournew);
						} catch (Exception ex) {
							nConstants.logger.fatal(ex);
						}
          }
        }
        catch (Exception e)
        {
          nConstants.logger.fatal(e);
        }
      }
      else
      {
        try
        {
          ournew= new nConfigEntry(obj, entry.getKey());
          myEntries.add(ournew);
          setChanged();
          notifyObservers(ournew);
        }
        catch (Exception e)
        {
        }
      }      
    }
  }

  /**
   * As in nConfigEntry, a String compares by name and anything else, null included, compares as
   * -1.
   */
  private int compare(Object o)
  {
    if (o instanceof String)
    {
      return myName.compareTo((String) o);
    }
    else if (o instanceof nConfigGroup)
    {
      return myName.compareTo(((nConfigGroup)o).myName);
    }
    return -1;
  }
}
