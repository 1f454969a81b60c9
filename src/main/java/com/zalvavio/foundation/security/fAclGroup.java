/*
 * Access-control group that holds individual subjects and nested groups, and is itself a subject.
 * Members live in one map keyed by their string form. Two indexes cover wildcard subjects: user
 * "*" matched by host, and host "*" matched by user. A third map holds subgroups by lowercased
 * name. Every change notifies observers. Each parent observes its subgroups, so a change anywhere
 * bubbles up the nesting. lookup and contains search the whole nesting depth-first. Serialisation
 * stores member subjects in full but subgroups by name only. Members added with a TTL are passed
 * to a lazily scheduled fGroupTTLManager.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class fAclGroup extends fSubject implements Observer
{
    /**
     * Direct members keyed by their toString value; nested groups are kept apart in myGroups.
     */
    private final ConcurrentMap<String,fSubject> myMembers;
    /**
     * Subjects whose user is "*", keyed by lowercased host, so one entry matches any user on that
     * host.
     */
    private final SubjectIndexer myHosts;
    /**
     * Subjects whose host is "*", keyed by lowercased user, so one entry matches that user on any
     * host.
     */
    private final SubjectIndexer myNames;
    /**
     * Nested groups keyed by lowercased name; each one has this group registered as its observer.
     */
    private final GroupIndexer myGroups;
    /**
     * A nested Observable subclass is needed because Observable.setChanged is protected.
     */
    protected final fACLGroupObservable membersObservable = new fACLGroupObservable();
    
    /**
     * Scheduled task that removes subjects added with a TTL once it has expired
     */
    private fGroupTTLManager ttlManager;
    /**
     * Passed to the TTL manager only when that manager is first created, so it must be set before
     * the first addAll with a TTL.
     */
    private fGroupTimeout manager;
    
    
    public fAclGroup()
    {
        myMembers = new ConcurrentHashMap<String, fSubject>();       
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
    }

    public fAclGroup(String name)
    {
        super(name);
        myMembers = new ConcurrentHashMap<String, fSubject>();  
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
    }
    
    /**
     * Goes through add so indexes and observer links are built exactly as for later additions.
     */
    public fAclGroup(String name, List<fSubject> members)
    {
        super(name);
        myMembers = new ConcurrentHashMap<String, fSubject>();    
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
        
        for(fSubject s : members)
        {
            add(s);
        }
    }
    
    /**
     * addAll the passed in elements for the collection
     * @param members
     */
    public void addAll(Collection <fSubject> members)
    {
       for(fSubject s : members)
       {
           add(s);
       }
    }
    public void add(fSubject s)
    {
        // Registering as observer lets changes inside the subgroup reach this group's observers
        // through update.
        if(s instanceof fAclGroup)
        {
            ((fAclGroup)s).addObserver(this);
            myGroups.put(s.getName().toLowerCase(), (fAclGroup) s);
        }
        else if(s != null)
        {
            // A subject without a user is logged and left out of every map.
            if(s.getUser() != null)
            {
                myMembers.put(s.toString(),s);
                // A subject that is "*" on both user and host lands in both indexes.
                if(s.getUser().equals("*"))
                {
                    myHosts.put(s.getHost(), s);
                }
                if(s.getHost().equals("*"))
                {
                    myNames.put(s.getUser(), s);
                }
            }else
            {
                fLogger.println(fLogger.sLog, "Found corrupted data during the add of "+s.toString()+" into group "+this.getName());
            }
        }
        // Observers are notified on every call, even when s was null or rejected.
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
    }
    
    /**
     * Add an Observer to this group object
     * @param obs Object to observe this object
     */
    public void addObserver(Observer obs)
    {
        membersObservable.addObserver(obs);
    }
    
    /**
     * Delete an Observer from this object
     * @param obs Object to observe this object
     */
    public void deleteObserver(Observer obs)
    {
        membersObservable.deleteObserver(obs);
    }
    
    /**
     * Snapshot of direct members followed by direct subgroups; members of subgroups are not
     * expanded.
     */
    public List <fSubject> getMembers()
    {
        List<fSubject> tempList = new ArrayList<fSubject>(); 
        
        for(fSubject thisSubject : myMembers.values())
        {
            tempList.add(thisSubject);          
        }
        
        Iterator <fAclGroup> groupIter = myGroups.myMapping.values().iterator();
        
        while(groupIter.hasNext())
        {
            fSubject thisSubject = groupIter.next();
            tempList.add(thisSubject);          
        }
        
        return tempList;        
    }
    
    public boolean contains(String key)
    {
        key = key.toLowerCase();
        
        // Checks direct member keys and subgroup names first, then recurses into each subgroup.
        if(myMembers.containsKey(key) || myGroups.myMapping.containsKey(key))
        {
            return true;
        }else
        {
            if (myGroups.myMapping.size() > 0){
            	Set<Map.Entry<String, fAclGroup>> set = myGroups.myMapping.entrySet(); 
            	Iterator<Map.Entry<String, fAclGroup>> groupsIterator = set.iterator();
            	while(groupsIterator.hasNext() ) {
            		Map.Entry<String, fAclGroup> pair = groupsIterator.next();
            		fAclGroup aclGroup = pair.getValue();
            		if (aclGroup.contains(key))return true;
            	}
            }
            return false;
        }
        
    }
        
    public fSubject get (String key)
    {
        return myMembers.get(key.toLowerCase());
    }
    
    public fSubject get (fSubject sub)
    {
        return myMembers.get(sub.toString());
    }
    
    /**
     * Clears the wildcard indexes and any subgroup under the subject's key, and unhooks this group
     * from that subgroup. It notifies observers before returning the removed member, or null.
     */
    public fSubject remove(fSubject sub)
    {
        if("*".equals(sub.getUser())) myHosts.remove(sub.getHost());
        if("*".equals(sub.getHost())) myNames.remove(sub.getUser());
        fAclGroup g = myGroups.lookup(sub.getKey().toLowerCase());
        myGroups.remove(sub.getKey().toLowerCase());
        if(g != null) g.deleteObserver(this);
        
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
        
        return myMembers.remove(sub.toString());                
    }
    
    public fSubject remove(String key)
    {
        key = key.toLowerCase();
        // Tries plain members first; only when none matches is the key treated as a subgroup name.
        fSubject s = myMembers.remove(key);
        
        if(s != null)
        {
            if("*".equals(s.getUser())) myHosts.remove(s.getHost());
            if("*".equals(s.getHost())) myNames.remove(s.getUser());
        }else
        {
            fAclGroup g = myGroups.lookup(key);
            myGroups.remove(key);
            if(g != null) g.deleteObserver(this);
        }
        
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
        
        return s;
    }
    
    /**
     * returns a match for the given subject or
     * null if none are found
     * 
     * @param sub The subject to match in the group
     * @return The actual matching subject
     */
    public fSubject lookup(fSubject sub)
    {
    	// Search order: exact key, host-"*" subject by user, user-"*" subject by host, subgroup by
    	// name, then each subgroup's own lookup.
    	fSubject s = myMembers.get(sub.getKey().toLowerCase());
        if(s == null) s = myNames.lookup(sub.getUser());
        if(s == null) s = myHosts.lookup(sub.getHost());
        if(s == null) s = myGroups.lookup(sub.getName().toLowerCase());
        // Depth-first: the first subgroup that yields a match ends the search.
        if(s == null && myGroups.myMapping.size() > 0){
            /* We need to check if this subject is member of subgroups */
        	Set<Map.Entry<String, fAclGroup>> set = myGroups.myMapping.entrySet(); 
        	Iterator<Map.Entry<String, fAclGroup>> groupsIterator = set.iterator();
        	while(groupsIterator.hasNext() ) {
        		Map.Entry<String, fAclGroup> pair = groupsIterator.next();
        		fAclGroup aclGroup = pair.getValue();
        		s = aclGroup.lookup(sub);
        		if (s!=null)return s;
        	}
        }
        return s;
    }
    
    public boolean isGroup()
    {
        return true;
    }
        
    public String toString()
    {
        String s = "Group: "+getName();
        
        if(myMembers != null)
        {
            s += myMembers.toString();
        }
        if(myGroups != null)
        {
            s += myGroups.toString();
        }
        if(myHosts != null)
        {
            s+=myHosts.toString(); 
        }
        if(myNames != null)
        {
            s+=myNames.toString(); 
        }
        
        return s;
    }
    
    /**
     * A group has no separate user, so its key serves as both user and name.
     */
    public String getUser()
    {
        return m_key;
    }
    
    /**
     * Read object from the event queue stream
     * @param in stream to read object from
     */
    public void readExternal(fEventInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        // The leading int tags the layout. 2 means a full group: the mask, then
        // readExternalfAclGroup. Other non-zero values go to the subject reader.
        int type = in.readInt();
        
        if(type == 2)
        {
            mask = in.readLong();
            readExternalfAclGroup(in);
        }else if(type == 0)
        {
            readExternal(in);
        }else
        {
            readExternalfSubject(in, type);
        }
        
    }   
    
    /**
     * Read an object from the event queue stream
     * @param in stream to read object from
     */
    public void readExternalfAclGroup(fEventInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        // Layout: key, member count, then per member a tag int, mask and body, then subgroup count
        // and names.
        m_key = in.readString();
        
        fSubject temp;
        
        int size = in.readInt();
        
        for(int count = 0; count < size; count++)
        {
            // Tag 0 reads a plain subject; any other tag reads a nested group recursively.
            if(in.readInt() == 0)
            {
                temp = new fSubject();
                temp.mask = in.readLong();
                temp.readExternalfSubject(in, in.readInt());
            }else
            {
                temp = new fAclGroup();
                temp.mask = in.readLong();
                ((fAclGroup)temp).readExternalfAclGroup(in);                
            }
            
            // Added through add so indexes, observers and notifications match in-memory additions.
            add(temp);
        }
        
        int gsize = in.readInt();
        
        
        fAclGroup group;
        String groupName;
        
        for(int count = 0; count < gsize; count++)
        {
            groupName = in.readString();
            // Only names are stored for subgroups, so each is rebuilt as an empty group observed
            // by this one.
            group = new fAclGroup(groupName);
            group.addObserver(this);
            
            myGroups.put(groupName.toLowerCase(), group);
        }
    }   
    
    /**
     * Write object to the event queue stream
     * @param out stream to write object to
     */
    public void writeExternal(fEventOutputStream out) throws java.io.IOException
    {
        // Writes tag 2 so readExternal picks the group branch on the way back.
        out.writeInt(2);
        out.writeLong(this.mask);
        out.writeString(m_key);

        Object s[] = myMembers.values().toArray();
        out.writeInt(s.length);
        
        for(Object a : s  )
        {
            ((fSubject)a).writeExternal(out);
        }
        
        // Subgroups are written by name only, which matches the empty placeholders
        // readExternalfAclGroup builds.
        Object g[] = myGroups.myMapping.values().toArray();
        out.writeInt(g.length);
        
        for(Object obj : g)
        {
            out.writeString(((fAclGroup)obj).getName());
        }
    }
    
    /**
     * addAll the passed in elements for the collection with a TTL which will auto remove the subjects
     * once that time has expired
     * @param members
     * @param ttl
     */
    public void addAll(Collection <fSubject> members, long ttl)
    {
        // The TTL manager is created and scheduled once, on the first timed addAll, with the
        // scheduler's delay taken from reSchedule.
        if(ttlManager == null)
        {
            ttlManager = new fGroupTTLManager(this,5000,manager);
            fThreadScheduler.getInstance().addTask(ttlManager, ttlManager.reSchedule());
        }
        
       for(fSubject s : members)
       {
           // Registers the expiry before adding, so each subject is tracked by the time observers
           // hear of it.
           ttlManager.add(s, ttl);
           add(s);
       }
    }

    public void setManager(fGroupTimeout newTimeout)
    {
        manager = newTimeout;   
    }

    /**
     * Deregister this group
     */
    public void deregister()
    {
        // Observers hear the deregistration first, while still attached; only then are all
        // observers dropped.
        membersObservable.setChanged();  
        membersObservable.notifyObservers(new fDeregisterGroupUpdate(this));
        membersObservable.dereg();
    }
    
    public Collection <fAclGroup> getGroups()
    {
        return myGroups.myMapping.values();
    }

    public void update(Observable o, Object arg)
    {
        // A subgroup announcing deregistration is detached and removed here, and observers get a
        // null argument.
        if(arg instanceof fDeregisterGroupUpdate)
        {
            fDeregisterGroupUpdate up = (fDeregisterGroupUpdate) arg;
            try
            {
                up.getfAclGroup().deleteObserver(this);
            }catch(Exception e)
            {                
            }
            myGroups.remove(up.getfAclGroup().getName().toLowerCase());
            
            membersObservable.setChanged();  
            membersObservable.notifyObservers(null);
        }
        else
        {
            // Any other change in a subgroup is forwarded with its original argument, so
            // notifications climb every level of nesting.
            membersObservable.setChanged();  
            membersObservable.notifyObservers(arg);
        }
        
        
        
    }
    
    public String getName()
    {
        return m_key;
    }
    
    /**
     * Uses putIfAbsent, so the first subject under a key wins and later ones with the same key are
     * ignored.
     */
    private static final class SubjectIndexer
    {
        private final ConcurrentMap<String,fSubject> myMapping;
        
        public SubjectIndexer()
        {
            myMapping = new ConcurrentHashMap<String,fSubject>();
        }
        
        public void put(String key, fSubject s)
        {
            key = key.toLowerCase();
            myMapping.putIfAbsent(key, s);
        }
        
        public fSubject lookup(String key)
        {
            key = key.toLowerCase();
            return myMapping.get(key);            
        }
        
        public void remove(String key)
        {
            key = key.toLowerCase();
            myMapping.remove(key);
        }
        
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            
            for(fSubject s : myMapping.values())
            {
                sb.append(s.toString());
            }
            
            return sb.toString();
        }        
    }
    
    private static final class GroupIndexer 
    {
        private final ConcurrentMap<String,fAclGroup> myMapping;   
        
        public GroupIndexer()
        {
            myMapping = new ConcurrentHashMap<String,fAclGroup>();
        }
        
        public void put(String key, fAclGroup g)
        {
            key = key.toLowerCase();
            // Unlike SubjectIndexer, a later group under the same name replaces the earlier one.
            myMapping.put(key, g);
        }
        
        public fAclGroup lookup(String key)
        {
            key = key.toLowerCase();
            return myMapping.get(key);            
        }
        
        public void remove(String key)
        {
            key = key.toLowerCase();
            myMapping.remove(key);
        }
        
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            
            for(fAclGroup s : myMapping.values())
            {
                sb.append(s.toString());
            }
            
            return sb.toString();
        }
        
        
    }
    /**
     * Widens setChanged to public so the enclosing class can call it, and exposes deleteObservers
     * as dereg.
     */
    private final static class fACLGroupObservable extends Observable
    {
        public void dereg()
        {
            super.deleteObservers();
        }
        
        @Override
        public void setChanged()
        {
            super.setChanged();
        }
    }
    
    /**
     * Demo: adds two subjects with a 20000 TTL and one with 1000, prints the group, waits, then
     * prints it again.
     */
    public static void main(String[] args)
    {
        fAclGroup ttl = new fAclGroup("myChannels");
        
        Collection<fSubject> thisCollection = new ArrayList<fSubject>();
        thisCollection.add(new fSubject("alpha","host1"));
        thisCollection.add(new fSubject("bravo","host2"));
        ttl.addAll(thisCollection, 20000L);
        
        thisCollection.clear();
        thisCollection.add(new fSubject("charlie","host3"));
        ttl.addAll(thisCollection, 1000L);
        
        System.out.println(ttl.toString());
        
        try
        {
            // Waits 11 seconds so the group can be printed again after the 1000 TTL has passed.
            Thread.sleep(11000L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        System.out.println(ttl.toString());
    }
}
