/*
 * Backs a two-column tree table of configuration groups. The root shows the basic groups directly
 * or, when the realm panel's advanced flag is set, a basic and an advanced category label whose
 * children are the groups wrapped in nGroup, with each entry appearing as an nConfigPair leaf.
 * Edits made through setValueAt are written straight into the nConfigEntry and recorded with their
 * previous value in an uncommitted list, and rollback undoes one record at a time. Listeners added
 * with addTreeTableChangeListener receive that list as the source of a ChangeEvent, after which it
 * is cleared; with the instant flag set, every edit fires at once.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.configuration.gui.fAbstractTreeTableModel;
import com.zalvavio.foundation.configuration.gui.fTreeTableChangeListener;
import com.zalvavio.foundation.configuration.gui.fTreeTableModel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nConfigurationException;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmConfig;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

public class nConfigModel extends fAbstractTreeTableModel
{
    /**
     * Holds fTreeTableChangeListener registrations as class and listener pairs;
     * fireTreeTableChange walks it.
     */
    private final EventListenerList listenerList = new EventListenerList();
    /**
     * Groups keyed by their name; a later group with the same name replaces the earlier one, both
     * in the constructor and in update.
     */
    private final HashMap<String,nConfigGroup> myGroups = new HashMap<String,nConfigGroup>();
    /**
     * Edits already applied to entries but not yet handed to listeners; each record keeps the
     * entry and its value before the edit so rollback can restore it.
     */
    private final ArrayList<nConfigEntryUpdate> myUncommittedUpdates = new ArrayList<nConfigEntryUpdate>();

    /**
     * Once switched on by setUpdateListenersInstantly it stays on; while it is off, setValueAt
     * only records edits.
     */
    private boolean updateInstantly = false;

    /**
     * getColumnCount reports two columns from this array, and getColumnName and getColumnClass
     * index into the arrays directly.
     */
    private static final String [] cNames = new String[]{"Parameter","Value"};
    private static final Class [] cTypes = new Class[]{fTreeTableModel.class, String.class};

    /**
     * These labels are the category nodes under the root when the advanced flag is set, and
     * getChildren recognises them by substring.
     */
    public static final String basicConf = "Basic Configuration";
    public static final String advancedConf = "Advanced Configuration";
    
    /**
     * Builds the name-keyed group map and gives the root a default label, which the public
     * constructor then replaces.
     */
    private nConfigModel(nConfigGroup[] configEntries)
    {
        // The parent receives no root; the root field is assigned below, once the groups are in
        // place.
        super(null);
        for (nConfigGroup nConfigGroup : configEntries)
        {
            this.myGroups.put(nConfigGroup.getName(), nConfigGroup);
        }
        root = new nConfigModelRoot("Configuration");

    }
    
    public nConfigModel(String name, nConfigGroup[] configEntries)
    {
        this(configEntries);
        root = new nConfigModelRoot(name);
    }
    
    /**
     * @param string of the group name to retrieve
     */
    public nConfigGroup getGroup(String string)
    {
        return this.myGroups.get(string);
    }
    
    
    /**
     * Writes an edited cell into the backing entry: the group comes from getParentGroup and the
     * entry from the node's text, which for an nConfigPair is its key. For an enumeration the
     * chosen name is stored as its position, so picking the third name stores "2". A null value,
     * or a name not in the list, leaves the entry unchanged and records nothing.
     */
    @Override
	public void setValueAt(Object value, Object node, int column)
	{
		if (value == null)
		{
			return;
		}
		
		nConfigGroup parent = getParentGroup(node);
		nConfigEntry prop = null;
		String oldVal = null;
		try
		{
			prop = parent.find(node.toString());
			// type 4 is an enumeration entry, stored as the index of the chosen name
			if ( prop.getType() ==  nConfigEntry.ENUM )
			{
				String [] enums = prop.getEnumarationNames();
				for ( int i = 0 ; i < enums.length ; i++ )
				{
					if ( value.equals( enums[i] ) )
					{
						oldVal = prop.getValue();
						prop.setValue("" + i );
						break;
					}
				}
				// oldVal is set only when a name matched, so null here means the chosen text is
				// not one of the enumeration names.
				if ( oldVal == null )
				{
					return;
				}
			}
			else
			{
				oldVal = prop.getValue();
				prop.setValue((String) value);
			}
			// Records are equal when both entry and old value match, so editing one entry from "a"
			// to "b" and then to "c" keeps two records, with old values "a" and "b".
			nConfigEntryUpdate nEntryUpdate = new nConfigEntryUpdate(prop, oldVal);
			
			if ( ! this.myUncommittedUpdates.contains(nEntryUpdate))
			{
			    this.myUncommittedUpdates.add(nEntryUpdate);
			}
		}
		catch ( nAdminIllegalArgumentException e)
		{
			if ( prop != null )
			{
				nConstants.logger.warn("Unable to set value for " + prop.getName() + " to " + value + " value not allowed");
			}
			nConstants.logger.warn(e.getMessage());
		}
		catch ( nConfigurationException e)
		{
            nConstants.logger.warn("Unable to set value for " + prop.getName() + " to " + value + " entry is read only");
			nConstants.logger.warn(e.getMessage());
		}

        // Reached after success and after a logged failure alike; with the instant flag set,
        // listeners get the pending list and it is then emptied.
        if (getUpdateListenersInstantly())
        {
            UpdateAllListeners();
        }
    }

    public void setUpdateListenersInstantly()
    {
        this.updateInstantly = true;
    }

    @Override
    public int getChildCount(Object o)
    {
        Object[] children = getChildren(o);
        return (children == null) ? 0 : children.length;
    }

    @Override
    public Object getChild(Object o, int i)
    {
        // Each call rebuilds, and for groups re-sorts, the children, so the index refers to the
        // order produced at that moment.
        return getChildren(o) != null ? getChildren(o)[i] : null;
    }

    @Override
    public boolean isLeaf(Object o)
    {
        // Only entries are leaves; the root, the category labels and the groups answer false even
        // when they have no children.
        return (o instanceof nConfigPair) ? true : false;    
    }

    @Override
    public int getColumnCount()
    {
        return cNames.length;
    }

    @Override
    public String getColumnName(int i)
    {
        return cNames[i];
    }

    @Override
    public Class getColumnClass(int i)
    {
        return cTypes[i];
    }

    boolean getUpdateListenersInstantly()
    {
        return this.updateInstantly;
    }
    
    /**
     * Column 0 shows the group name and column 1 the fixed text "Group"; column 2 gives the
     * description, while a SecurityException or any other column yields null.
     */
    public String getConfigGroupColumnValue(nConfigGroup value, int column)
    {
        try
        {
            switch (column)
            {
                case 0:
                    return value.getName();
                case 1:
                    return "Group";
                case 2:
                    return value.getDescription();
            }
        }
        catch (SecurityException e)
        {
            return null;
        }
        return null;
    }
    
    /**
     * Dispatches on node kind. Category labels show an empty cell, and a String naming a group is
     * resolved through the map and rerouted. Groups and nGroup wrappers use the group columns,
     * entries show key and value, and the root shows its name and "Root". Anything else is printed
     * to standard output and yields null.
     */
    @Override
    public Object getValueAt(Object value, int column)
    {
        if (value instanceof String)
        {
            if (value.equals(basicConf) || value.equals(advancedConf))
            {
                return "";
            }

            nConfigGroup group = this.myGroups.get((String) value);

            if (group != null)
            {
                return getValueAt(group, column);
            }
        }
        if (value instanceof nConfigGroup)
        {
            return getConfigGroupColumnValue((nConfigGroup) value, column);
        }
        if (value instanceof nGroup)
        {
            return getConfigGroupColumnValue(((nGroup)value).myGroup, column);
        }

        if (value instanceof nConfigPair)
        {
            nConfigPair pair = (nConfigPair) value;
            try
            {
                switch (column)
                {
                    case 0:
                        return pair.getKey();
                    case 1:
                    	// type 4 is an enumeration entry; show the name for the stored index
                    	if ( pair.getType() == nConfigEntry.ENUM )
                    	{
                    		// The stored value is parsed as an index into the names, so a stored
                    		// "1" shows the second name.
                    		return pair.getEnumerationNames()[Integer.parseInt(pair.getValue())];
                    	}
                    	else
                    	{
                    		return pair.getValue();
                    	}
                    case 2:
                        return pair.getDescription();
                }
            }
            catch (SecurityException e)
            {
                return null;
            }
        }
        if (value instanceof nConfigModelRoot)
        {
            nConfigModelRoot p = (nConfigModelRoot) value;
            switch (column)
            {
                case 0:
                    return p.getName();
                case 1:
                    return "Root";
                case 2:
                    return "";
            }
        }
        System.out.println("Returning null in getValue with: "+value.toString()+" "+value.getClass().getName());
        return null;

    }

    /**
     * Adds a group or replaces the one with the same name; listeners are not notified here.
     */
    public void update(nConfigGroup temp)
    {
        this.myGroups.put(temp.getName(), temp);
    }
    
    public void addTreeTableChangeListener(fTreeTableChangeListener l)
    {
        this.listenerList.add(fTreeTableChangeListener.class, l);
    }

    
    /**
     * Firing must come before clearing because listeners receive the list itself as the event
     * source; clearing first would hand them an empty list.
     */
    void UpdateAllListeners()
    {
    	fireTreeTableChange();		
    	this.myUncommittedUpdates.clear();
    }
    
    /**
     * Builds a node's children on every call. A category label yields one nGroup per group, built
     * with false for basic and true for advanced; wrappers of size 0 are dropped and the rest
     * sorted by natural ordering, which Arrays.sort requires them to have. An nGroup yields its
     * items, the root yields the two labels or, without the advanced flag, the basic groups
     * directly, and any other node yields null.
     */
    Object[] getChildren(Object value)
    {
        boolean advanced = nRealmConfig.showAdvanced;

        if (value instanceof String)
        {
            if (((String) value).contains(nConfigModel.basicConf))
            {
                LinkedList<Object> list = new LinkedList<Object>();
                for (nConfigGroup group : this.myGroups.values())
                {
                    nGroup t = new nGroup(group, false);
                    if (t.getSize() > 0)
                        list.add(t);
                }
               
                Object [] objects = list.toArray();
                Arrays.sort(objects);
                return objects;
            }
            else if (((String) value).contains(nConfigModel.advancedConf))
            {
                LinkedList<Object> list = new LinkedList<Object>();
                for (nConfigGroup group : this.myGroups.values())
                {
                    nGroup t = new nGroup(group, true);
                    if (t.getSize() > 0)
                        list.add(t);
                }

                Object [] objects = list.toArray();
                Arrays.sort(objects);
                return objects;
            }
        }
        if (value instanceof nGroup)
        {
            nGroup group = (nGroup) value;

            return group.getItems();
        }
        if (value instanceof nConfigModelRoot)
        {
            if (advanced)
            {
                return new Object[] { nConfigModel.basicConf, nConfigModel.advancedConf };
            }
            return getChildren(nConfigModel.basicConf);
        }
        return null;

    }


	/**
	 * EventListenerList stores class and listener in alternating slots, so the walk steps by two
	 * from the end; each matching listener is called while holding the update list's monitor.
	 */
	void fireTreeTableChange()
    {
        Object[] listeners = this.listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == fTreeTableChangeListener.class)
            {
                synchronized (myUncommittedUpdates)
                {
                    ((fTreeTableChangeListener) listeners[i + 1]).TreeTableChanged(new ChangeEvent(myUncommittedUpdates));
                }
            }
        }
    }
	
    /**
     * Writes the recorded old value back into the entry and drops the first equal record from the
     * pending list; the record is removed even when the write fails or the entry is null.
     */
    public void rollback(nConfigEntryUpdate nUpdate)
    {
		nConfigEntry prop = null;
		String oldVal = null;
		
		try
		{
		    prop = nUpdate.getMyEntry();
		    oldVal = nUpdate.getOldValue();
		    if (prop != null)
		    {
		        prop.setValue(nUpdate.getOldValue());
		    }

		}
		catch ( nAdminIllegalArgumentException e)
		{
			if ( prop != null )
			{
				nConstants.logger.warn("Unable to rollback value for " + prop.getName() + " to " + oldVal + " value not allowed");
			}
			nConstants.logger.warn(e.getMessage());
		}
		catch ( nConfigurationException e)
		{
            nConstants.logger.warn("Unable to rollback value for " + prop.getName() + " to " + oldVal + " entry is read only");
			nConstants.logger.warn(e.getMessage());
		}
		
		this.myUncommittedUpdates.remove(nUpdate);
    }
    
	/**
	 * An entry node names its group through its parent entry. Any other node is looked up by its
	 * text in every group, ignoring exceptions, and the first group whose find returns an entry
	 * wins; null means no group matched.
	 */
	private nConfigGroup getParentGroup(Object node)
    {
        if (node instanceof nConfigPair)
        {  
            String groupName = ((nConfigPair) node).getEntry().getParent().getGroupName();
            return this.myGroups.get(groupName);
        }
        
        for (nConfigGroup group : this.myGroups.values())
        {
            try 
            {
                nConfigEntry temp = group.find(node.toString());
                if (temp != null)
                {
                    return group;
                }
            }
            catch(Exception e)
            {}
        }
        return null;
    }

    /**
     * Label-only root node; toString returns the label so the tree can display it.
     */
    public static class nConfigModelRoot
    {
        private String myName = null;

        public nConfigModelRoot(String n)
        {
            this.myName = n;
        }

        public String getName()
        {
            return this.myName;
        }

        @Override
        public String toString()
        {
            return getName();
        }
    }

	/**
	 * Undo record for one edit, holding the entry and its value from before the edit.
	 */
	public static class nConfigEntryUpdate
	{		
	    private final nConfigEntry myEntry;
	    private final String oldValue;
	    
	    public nConfigEntryUpdate(nConfigEntry nEntry, String old)
	    {
	        this.myEntry = nEntry;
	        this.oldValue = old;
	    }

	    public nConfigEntry getMyEntry()
	    {
	        return this.myEntry;
	    }

	    public String getOldValue()
	    {
	        return this.oldValue;
	    }

	    /**
	     * Equality by entry and old value is what the contains check in setValueAt and the remove
	     * in rollback rely on.
	     */
	    @Override
	    public boolean equals(Object obj)
	    {
	        if (this == obj)
	            return true;
	        if (obj == null || getClass() != obj.getClass())
	            return false;
	        
	        nConfigEntryUpdate rhs = (nConfigEntryUpdate) obj;
	        
	        if (! this.myEntry.equals(rhs.myEntry))
	           return false;
	        
	        return this.oldValue.equals(rhs.oldValue);
	        
	    }

	    /**
	     * Combines the same two fields that equals compares, so equal records hash alike.
	     */
	    @Override
	    public int hashCode()
	    {
	        return 31 * this.myEntry.hashCode() + this.oldValue.hashCode();
	    }
	    
	    
	}
}
