/*
 * Adapts a set of configuration groups to a two-column tree table. A root node has every group as
 * a child, each group has one leaf per key, and each leaf reads and writes its value through the
 * group that owns it. Groups are kept in a map by group name. A node can be the root, a group, a
 * group-name string or a key wrapper, and key wrappers are created fresh on every children lookup.
 * setValueAt and update both record the affected group in a modified list.
 */
package com.zalvavio.foundation.configuration.gui;

import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.logger.fLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class fConfigObjectModel extends fAbstractTreeTableModel
{
  public static String sClassVersion="$Name: not supported by cvs2svn $ - $Revision: 1.16 $";
  /**
   * Read by column index alongside myColumnNames; both arrays have two entries, so valid columns
   * are 0 and 1.
   */
  static final Class[] myColumnTypes = new Class[] 
  {
    fTreeTableModel.class, String.class
   
  };
  
  static final String[] myColumnNames =new String[]
  {
    "Parameter", "Value" 
	
  };

  /**
   * Keyed by group name, so a later group with the same name replaces the earlier one.
   */
  private final HashMap<String, fConfigObject> myGroups = new HashMap<String, fConfigObject>();
  /**
   * setValueAt checks for duplicates before adding to this list, but update adds without checking.
   */
  private final ArrayList<fConfigObject> myModifiedGroups = new ArrayList<fConfigObject>();

  
  public fConfigObjectModel(fConfigObject[] argObjects)
  {
    // The root is assigned only after the groups are loaded.
    super(null);
    for(fConfigObject o:argObjects)
      myGroups.put(o.getGroupName(), o);
    root = new fConfigRoot("Configuration",true);
  }
  
  public fConfigObjectModel(String rootName, fConfigObject[] argObjects)
  {
    this(argObjects);
    // Replaces the default-named root built by the delegated constructor.
    root = new fConfigRoot(rootName,true);
  }

  protected fConfigObject getGroup(String argName)
  {
    return myGroups.get(argName);
  }
  
  public void setValueAt(Object aValue, Object node, int column)
  {
    // The group is recorded as modified before the value is checked or changed. That happens even
    // when aValue is null or the change later fails.
    fConfigObject targetGroup = getParentGroup(node);
    if(!myModifiedGroups.contains(targetGroup))
        myModifiedGroups.add(targetGroup);
    if(aValue == null) return;
    try 
    { 
      // For a key leaf, toString gives the key. Failures are logged and not rethrown.
      targetGroup.changeKeyValuePair(node.toString(), (String)aValue,false);
    } catch(fConfigException e) 
    { 
      fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
    }
  }

  public int getChildCount(Object node) 
  {
    int count = 0;
    // getChildren builds its array twice here. Leaves and unrecognised nodes return null, which
    // gives a count of 0.
    if(getChildren(node) != null) 
      count = getChildren(node).length;
    
    return count;
  }

  public Object getChild(Object node, int i) 
  {
    return getChildren(node) != null?getChildren(node)[i]:null;
  }

  public boolean isLeaf(Object node) 
  {
    return node instanceof fConfigPair;
  }

  public int getColumnCount() 
  {
    return myColumnNames.length;
  }

  /**
   * Counts groups plus their keys, without the root. For example, two groups holding 3 and 4 keys
   * give 2 + 3 + 4 = 9.
   */
  public int getTotalRowCount()
  {
    int count = 0;
    count += myGroups.size();
    Iterator<fConfigObject> it = myGroups.values().iterator();
    while(it.hasNext())
      count+=getChildCount(it.next());
    return count;
  }
  
  public String getColumnName(int column) 
  {
    return myColumnNames[column];
  }

  public Class getColumnClass(int column) 
  {
    return myColumnTypes[column];
  }

  public Object getValueAt(Object node, int column)
  {
    // A string naming a known group is resolved to that group. Unknown strings fall through to the
    // later checks.
    if(node instanceof String)
    {
      fConfigObject tConf = myGroups.get(node);
      if(tConf != null)
        return getValueAt(tConf, column);
    }
    if(node instanceof fConfigObject)
    {
      fConfigObject g = (fConfigObject)node;
      try
      {
        switch(column)
        {
          case 0:
            return g.getGroupName();
          case 1:
            // Group rows show a fixed label in the Value column.
            return "Group";
          case 2:
            return g.getGroupDescription();
            default:
              return null;
        }
      } catch (SecurityException e)
      {
        return null;
      }
    }
    
    if(node instanceof fConfigPair)
    {
      fConfigPair cp = (fConfigPair)node;
      try
      {
        switch(column)
        {
          case 0:
            return cp.getKey();
          case 1:
            return cp.getValue();
          case 2:
            return cp.getDescription();
            default:
              return null;
        }
      } catch (SecurityException e)
      {
        return null;
      }
    }
    if(node instanceof fConfigRoot)
    {
      fConfigRoot cr = (fConfigRoot)node;
      switch(column)
      {
       case 0:
         return cr.getName();
       case 1:
         return "Root";
       case 2:
         return "";
      }

    }
    // Reached for unrecognised node types and for root columns outside 0 to 2.
    System.err.println("Returning null in getValue with: "+node.toString()+" "+ node.getClass().getName());
    return null;
  }

  public void update(fConfigObject argObject)
  {
    myGroups.put(argObject.getGroupName(), argObject);
    myModifiedGroups.add(argObject);
  }
  
  protected Object[] getChildren(Object node)
  {
    if(node instanceof String)
    {
      String s = (String)node;
      fConfigObject conf = myGroups.get(s);
      if(conf != null)
        return getChildren(conf);
    }
    if(node instanceof fConfigObject)
    {
      fConfigObject g = (fConfigObject)node;
      // The array is sized from getSize. If building a pair throws, its slot stays null and the
      // index still advances.
      Object[] returnArray = new Object[g.getSize()];
      int index = 0;
      
      // The raw double cast treats the entries of getObjects as configuration items.
      Iterator<fConfigObjectItem> it = ((List<fConfigObjectItem>)(List)g.getObjects()).iterator();
      while(it.hasNext())
      {
        fConfigObjectItem coi = it.next();
        try
        {
          returnArray[index++] = new fConfigPair(coi.getKey(),g);
        } catch (Exception e)
        {
          fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
        }
      }
      
      return returnArray;
    }
    if(node instanceof fConfigRoot)
    {
      // Groups appear in HashMap iteration order, not in insertion order.
      Object[] returnArray = new Object[myGroups.size()];
      int index =0;
      
      Iterator<fConfigObject> it = myGroups.values().iterator();
      while(it.hasNext())
        returnArray[index++] = it.next();
      return returnArray;
    }
    return null;
  }
  
  /**
   * Returns the first group, in map iteration order, whose lookup of the key text has a non-null
   * value. If several groups hold the key, any of them may be returned. Returns null when no group
   * holds it.
   */
  private fConfigObject getParentGroup(Object argKey)
  {
    Iterator<fConfigObject> it = myGroups.values().iterator();
    while(it.hasNext())
    {
      fConfigObject o = it.next();
      if((o.find(argKey.toString())).getValue() != null)
        return o;
    }
    return null;
  }
  
  public static class fConfigRoot{
    private String myName = null;
    /**
     * Stored and reported by isVisible. Both model constructors pass true.
     */
    private boolean show=false;
    public fConfigRoot(String argName, boolean argShow)
    {
      myName = argName;
      show = argShow;
    }
    
    public String getName(){
      return myName;
    }
    
    public boolean isVisible(){
      return show;
    }
    
    public String toString()
    {
      return getName();
    }
  }
  
  /**
   * Holds only the key and its parent group. Value, description and warning are re-read from the
   * parent on each call, so a pair reflects later changes.
   */
  public static class fConfigPair
  {
    private String myKey = null;
    private fConfigObject myParent = null;
    
    public fConfigPair(String argKey,fConfigObject argParent)
    {
      myKey = argKey;
      myParent = argParent;
    }
    
    public void setValue(String argValue)
    {
      try
      {
        myParent.changeKeyValuePair(myKey, argValue,false);
      } catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
      }
    }

    public boolean isReadOnly(){
      return myParent.isReadOnly();
    }

    public String getDescription()
    {
      try
      {
        return myParent.find(myKey).getDescription();
      } catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
      }
      return null;
    }
    
    public String getWarning()
    {
      try
      {
        return myParent.find(myKey).getWarning();
      } catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
      }
      return null;
    }
    
    /**
     * Returns the key length plus the value length; for example, "port" with value "8080" gives 8.
     * Returns -1 when the lookup fails, such as for a missing key.
     */
    public int getSize()
    {
      try
      {
        return (myKey.length()+myParent.find(myKey).getValue().length());
      } catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
      }
      return -1;
    }
    
    public String getKey()
    {
      return myKey;
    }
    
    public String getValue()
    {
      try
      {
        return myParent.find(myKey).getValue();
      } catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, "ConfigObjectModel error :" +e.toString());
      }
      return null;
    }
    
    public String toString()
    {
      return getKey();
    }
  }

}
