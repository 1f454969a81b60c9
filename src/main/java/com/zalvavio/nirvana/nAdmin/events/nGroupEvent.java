/*
 * Carries a group operation as a synchronous SECURITY_GROUP event; its type code decides what goes
 * on the wire: groups, group names, members or member names. writeExternal writes the type and
 * then, per type, a boolean presence flag ahead of each optional part. readExternal reads the type
 * and follows the same branches, so the two switches must stay in step. For member changes the
 * member part is present only when group names are present. A type outside 1 to 6, including the
 * default 0, carries nothing past the type code.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class nGroupEvent extends nSynchronous
{
    /**
     * Type codes set through the constructor or setType; each one selects a case in readExternal
     * and writeExternal.
     */
    public static final int GROUPS_STATUS = 6;
    public static final int REMOVE_GROUP_MEMBER = 5;
    public static final int ADD_GROUP_MEMBER = 4;
    public static final int GET_GROUPS = 3;
    public static final int REMOVE_GROUP = 2;
    public static final int ADD_GROUP = 1;
    private int type = 0;

    /**
     * groupNames and memberNames stay null until set or read, while the two collections start
     * empty in both constructors. writeExternal treats a null array and an empty array alike.
     */
    private String[] groupNames;
    private Collection<fAclGroup> myGroups;
    private Collection<fSubject> myMembers;
    private String[] memberNames;

    public nGroupEvent()
    {
        super(nEventFactory.SECURITY_GROUP);
        myGroups = new Vector<fAclGroup>();
        myMembers = new Vector<fSubject>();
    }

    public nGroupEvent(int aType)
    {
        super(nEventFactory.SECURITY_GROUP);
        type = aType;
        myGroups = new Vector<fAclGroup>();
        myMembers = new Vector<fSubject>();
    }

    /**
     * Returns a type-0 instance; readExternal then sets the type from the stream before reading
     * anything else.
     */
    public nEvent createInstance()
    {
        return new nGroupEvent();
    }

    public int getType()
    {
        return type;
    }

    public void setType(int aType)
    {
        type = aType;
    }

    public Collection<fAclGroup> getGroups()
    {
        return myGroups;
    }

    /**
     * The given collection replaces the one built by the constructor and must not be null, since
     * writeExternal calls size on it for the group types.
     */
    public void setGroups(Collection<fAclGroup> aGroups)
    {
        myGroups = aGroups;
    }

    /**
     * Adds to whichever collection is current, including one passed to setGroups.
     */
    public void addGroup(fAclGroup aGroup)
    {
        myGroups.add(aGroup);
    }

    public Collection<fSubject> getMembers()
    {
        return myMembers;
    }

    public void setMembers(Collection<fSubject> aMembers)
    {
        myMembers = aMembers;
    }

    public void readExternal(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        // The base event fields come before the type code, mirroring writeExternal.
        super.readExternal(aEventInputStream);

        // Read before any payload because it picks which layout follows; an unknown code reads no
        // further bytes.
        type = aEventInputStream.readInt();
        switch( type )
        {
            case ADD_GROUP:
            case GROUPS_STATUS:
                // ADD_GROUP and GROUPS_STATUS share one layout: a flag, then, if it is true, a
                // count and that many fAclGroup records appended to myGroups.
                boolean isGroups = aEventInputStream.readBoolean();
                if( isGroups )
                {
                    int count = aEventInputStream.readInt();
                    for( int i=0;i<count;i++){
                        fAclGroup group = new fAclGroup();
                        group.readExternal(aEventInputStream);
                        myGroups.add(group);
                    }
                }
                break;
            case REMOVE_GROUP:
                boolean isGroupNames = aEventInputStream.readBoolean();
                if( isGroupNames )
                {
                    groupNames = readStringArray(aEventInputStream);
                }
                break;
            // GET_GROUPS uses the same flag, count and record layout as ADD_GROUP.
            case GET_GROUPS:
                boolean isMyGroups = aEventInputStream.readBoolean();
                if( isMyGroups )
                {
                    int count = aEventInputStream.readInt();
                    for( int i=0;i<count;i++){
                        fAclGroup group = new fAclGroup();
                        group.readExternal(aEventInputStream);
                        myGroups.add(group);
                    }
                }
                break;
            case ADD_GROUP_MEMBER:
                boolean isGrpName = aEventInputStream.readBoolean();
                // Example: for one group and two members the stream holds true, 1, the group name,
                // true, 2, and then two subject records.
                if( isGrpName )
                {
                    groupNames = readStringArray(aEventInputStream);

                    // the member list is only sent along with group names
                    boolean isMembers = aEventInputStream.readBoolean();
                    if( isMembers )
                    {
                        int memberCount = aEventInputStream.readInt();
                        for( int i=0;i<memberCount;i++){
                            // Each member is built by fSubject.parseFromExternal, not by a no-arg
                            // constructor followed by readExternal.
                            fSubject aSub = fSubject.parseFromExternal(aEventInputStream);
                            myMembers.add(aSub);
                        }
                    }
                }
                break;
            case REMOVE_GROUP_MEMBER:
                // Same nesting as ADD_GROUP_MEMBER, except that members travel as plain name
                // strings read into memberNames.
                boolean isName = aEventInputStream.readBoolean();
                if( isName )
                {
                    groupNames = readStringArray(aEventInputStream);

                    // the member names are only sent along with group names
                    boolean isMembersNames = aEventInputStream.readBoolean();
                    if( isMembersNames )
                    {
                        memberNames = readStringArray(aEventInputStream);
                    }
                }
                break;
        }         
    }

    public void writeExternal(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.writeExternal(aEventOutputStream);
        aEventOutputStream.writeInt(type);

        switch( type )
        {
            case ADD_GROUP:
            case GROUPS_STATUS:
                // An empty collection is sent as a single false flag instead of a zero count, and
                // the reader then adds nothing.
                if( myGroups.size() > 0 )
                {
                    aEventOutputStream.writeBoolean(true);
                    aEventOutputStream.writeInt(myGroups.size());
                    Iterator<fAclGroup> itr = myGroups.iterator();
                    while( itr.hasNext() )
                    {
                        fAclGroup group = itr.next();
                        group.writeExternal(aEventOutputStream);
                    }
                }
                else 
                {
                    aEventOutputStream.writeBoolean(false);
                }
                break;
            case REMOVE_GROUP:
                // A null or empty array becomes a false flag; otherwise the count and names go out
                // in the form readStringArray expects.
                if( groupNames != null && groupNames.length > 0 )
                {
                    aEventOutputStream.writeBoolean(true);
                    aEventOutputStream.writeInt(groupNames.length);
                    for( String grp:groupNames )
                    {
                        aEventOutputStream.writeString(grp);
                    }
                }
                else 
                {
                    aEventOutputStream.writeBoolean(false);
                }
                break;
            case GET_GROUPS:
                if( myGroups.size() > 0 )
                {
                    aEventOutputStream.writeBoolean(true);
                    aEventOutputStream.writeInt(myGroups.size());
                    Iterator<fAclGroup> itr = myGroups.iterator();
                    while( itr.hasNext() )
                    {
                        fAclGroup group = itr.next();
                        group.writeExternal(aEventOutputStream);
                    }
                }else
                {
                    aEventOutputStream.writeBoolean(false);
                }
                break;
            case ADD_GROUP_MEMBER:
                if( groupNames != null && groupNames.length > 0 )
                {
                    aEventOutputStream.writeBoolean(true);
                    aEventOutputStream.writeInt(groupNames.length);
                    for( String grp:groupNames )
                    {
                        aEventOutputStream.writeString(grp);
                    }

                    // Members are written only inside the group-name branch, so if groupNames is
                    // null or empty, myMembers is not sent even when it has entries.
                    if( myMembers.size() > 0 )
                    {
                        aEventOutputStream.writeBoolean(true);
                        aEventOutputStream.writeInt(myMembers.size());
                        Iterator<fSubject> itr = myMembers.iterator();
                        while( itr.hasNext() )
                        {
                            fSubject subj = itr.next();
                            subj.writeExternal(aEventOutputStream);
                        }
                    }else
                    {
                        aEventOutputStream.writeBoolean(false);
                    }
                }
                else 
                {
                    aEventOutputStream.writeBoolean(false);
                }
                break;
            case REMOVE_GROUP_MEMBER:
                if( groupNames != null && groupNames.length > 0 )
                {
                    aEventOutputStream.writeBoolean(true);
                    aEventOutputStream.writeInt(groupNames.length);
                    for( String grp:groupNames )
                    {
                        aEventOutputStream.writeString(grp);
                    }

                    // memberNames likewise goes out only when group names are present.
                    if( memberNames != null && memberNames.length > 0 )
                    {
                        aEventOutputStream.writeBoolean(true);
                        aEventOutputStream.writeInt(memberNames.length);
                        for( String name:memberNames )
                        {
                            aEventOutputStream.writeString(name);
                        }
                    }
                    else 
                    {
                        aEventOutputStream.writeBoolean(false);
                    }
                }
                else 
                {
                    aEventOutputStream.writeBoolean(false);
                }
                break;
        }
    }

    /**
     * Reads an int count and then that many strings. A negative count throws IOException, and zero
     * gives an empty array. All three name-carrying cases use it, so it must match the
     * count-then-strings form that writeExternal writes.
     */
    private static String[] readStringArray(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        int count = aEventInputStream.readInt();
        if( count < 0 )
        {
            throw new IOException("Invalid array length: " + count);
        }
        Vector<String> list = new Vector<String>();
        for( int i=0;i<count;i++){
            list.add(aEventInputStream.readString());
        }
        return list.toArray(new String[list.size()]);
    }

    public String[] getGroupNames()
    {
        return groupNames;
    }

    /**
     * The array is kept by reference, so later changes to it show up in what writeExternal sends.
     */
    public void setGroupNames(String[] aList)
    {
        groupNames = aList;
    }

    public void setMemberNames(String[] aList)
    {
        memberNames = aList;
    }

    public String[] getMemberNames()
    {
        return memberNames;
    }
}
