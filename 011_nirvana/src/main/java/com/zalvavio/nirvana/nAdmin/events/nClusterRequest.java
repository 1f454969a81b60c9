/*
 * Carries one cluster command code, with a cluster name, a remote realm name, a site name and two
 * flags. For member listings it also carries a member array and an nLatticeMember status.
 * writeExternal writes the superclass data first, then the command, the cluster name, a flag byte
 * and an optional site name, and last only the fields that command needs. readExternal reads the
 * same sequence back in the same order, so the two methods must change together. The command code
 * set at construction decides which command-specific fields are sent; fields set for other
 * commands are not written.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class nClusterRequest extends nSynchronousAdmin
{
    
    /**
     * Command codes stored in myCommand. readExternal and writeExternal switch on them to decide
     * the extra fields, and getCommandName switches on them for its label. A new code with no case
     * in the first two sends nothing extra, and getCommandName reports it as Unknown.
     */
    public static final int sCreate = 1;
    public static final int sAddMember = 10;
    public static final int sInsertRequest = 15;
    public static final int sGetMembers = 20;
    public static final int sDelMember = 30;
    public static final int sDestroy = 40;
    public static final int sUpdate = 50;
    public static final int sSessionRequest = 100;
    
    private int myCommand;
    private String myClusterName;
    private String myRemoteRealmName;
    private String[] myClusterMembers;
    private nLatticeMember myStatus;
    /**
     * One field is shared by canBeMaster, getDeleteStore, setDeleteStore and
     * setMasterOrDeleteStoreFlag. It starts true and is sent as bit 1 of the flag byte.
     */
    private boolean masterOrDeleteStoreFlag=true;
    private String mySiteName;
    private boolean isPrimeSite;
    
	public nClusterRequest()
    {
        super(102);
    }
    
    public nClusterRequest(int command)
    {
        this();
        myCommand = command;
    }
    
    /**
     * The realm must not be null, because its name is read at once and only the name is kept.
     */
    public nClusterRequest(int command, nSecureRealm realm)
    {
        this(command);
        myRemoteRealmName = realm.getName();
    }
    
    public nClusterRequest(int command, String clustername)
    {
        this(command);
        myClusterName = clustername;
    }
    
    public nClusterRequest(int command, String clustername, nSecureRealm realm)
    {
        this(command);
        myClusterName = clustername;
        myRemoteRealmName = realm.getName();
    }
    
    public String[] getClusterMembers()
    {
        return myClusterMembers;
    }
    
    public void setClusterMembers(String[] members)
    {
        myClusterMembers = members;
    }
    
    public String getClusterName(){
        return myClusterName;
    }
    
    /**
     * Writes the isSync field inherited from the superclass.
     */
    public void setSynchronous(boolean sync)
    {
        isSync = sync;
    }
    
    public String getRemoteRealmName()
    {
        return myRemoteRealmName;
    }
    
    public void setRemoteRealmName(String name)
    {
        myRemoteRealmName = name;
    }
    
    public void setStatus(nLatticeMember status)
    {
        this.myStatus = status;
    }
    public nLatticeMember getStatus()
    {
        return myStatus;
    }
    
    public boolean isPrimeSite()
    {
        return isPrimeSite;
    }

    public void setPrimeSite(boolean isPrimeSite)
    {
        this.isPrimeSite = isPrimeSite;
    }

    public String getSiteName()
    {
        return mySiteName;
    }

    public void setSiteName(String siteName)
    {
        mySiteName = siteName;
    }

    public int getCommand()
    {
        return myCommand;
    }

    /**
     * Gets whether the request can be from a master realm or a deletion of a realm
     * @return boolean masterOrDeleteStoreFlag
     */
    public boolean canBeMaster()
    {
        return masterOrDeleteStoreFlag;
    }
    
    /**
     * gets the deletestore flag
     * @return boolean can indicate that a delete store has occurred
     */
    public boolean getDeleteStore()
    {
        return masterOrDeleteStoreFlag;
    }
    
    /**
     * Sets the deletestore flag
     * @param canBeMaster set true if this is indicating its from a master realm or if it indicates its a deletion request
     */
    public void setDeleteStore(boolean canBeMaster)
    {
        masterOrDeleteStoreFlag=canBeMaster;
    }

    /**
     * Reads in the order writeExternal writes: superclass data, command, cluster name, flag byte,
     * the site name when bit 4 is set, then the command-specific data. For example, a flag byte of
     * 5 gives masterOrDeleteStoreFlag true and isPrimeSite false, and the site name is read next.
     */
    @Override
	public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
       myCommand = in.readInt();
       myClusterName = in.readString();
       byte flags = in.readByte();
       masterOrDeleteStoreFlag = (flags & 1) != 0;
       isPrimeSite = (flags & 2) != 0;
       if ((flags & 4) != 0){
           mySiteName = in.readString();
       }
       // An empty cluster name is stored as null, so callers see null rather than an empty string.
       if (myClusterName.length() == 0)
       {
           myClusterName = null;
       }
        switch (myCommand)
        {
            case sAddMember:
            case sInsertRequest:
            case sUpdate:
                myRemoteRealmName = in.readString();
                break;
            case sGetMembers:
                // A count of -1 marks a reply with no member list; any lower value means a corrupt
                // stream and is rejected with an IOException.
                int size = in.readInt();
                if (size < -1){
                    throw new IOException("Invalid cluster member count: " + size);
                }
                // For a real count, the remote realm name comes next, then that many member names,
                // then the status. A count of 0 gives an empty array and still reads a status.
                if (size!=-1){
                    myRemoteRealmName = in.readString();
                    List<String> members = new ArrayList<String>();
                    for (int i=0;i<size;i++){
                        members.add(in.readString());
                    }
                    myClusterMembers = members.toArray(new String[0]);
                    myStatus = new nLatticeMember();
                    myStatus.readExternal(in);
                }
                else{
                	// With no member list the cluster name is cleared too, even if one was read
                	// above.
                	myClusterName=null;
                }
                break;
            case sDelMember:
                myRemoteRealmName = in.readString();
                break;
            case sSessionRequest:
                myRemoteRealmName = in.readString();
                break;
            default:
                break;
        }
    }
    
    /**
     * The flag byte packs masterOrDeleteStoreFlag as 1, isPrimeSite as 2 and the presence of a
     * site name as 4; true, true and a site name give 7. The site name itself is written only when
     * bit 4 is set, which readExternal relies on.
     */
    @Override
	public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        out.writeInt(myCommand);
        out.writeString(myClusterName);
        byte flags = 0;
        if (masterOrDeleteStoreFlag){
            flags = 1;
        }
        if (isPrimeSite) {
        	flags += 2;
        }
        if (mySiteName != null){
            flags += 4;
        }
        out.writeByte(flags);
        if (mySiteName != null){
            out.writeString(mySiteName);
        }
        switch(myCommand)
        {
            case sAddMember:
            case sInsertRequest:
            case sUpdate:
                out.writeString(myRemoteRealmName);
                break;
            case sGetMembers:
                // A null member array is sent as count -1 with nothing after it. Otherwise the
                // status is written after the members, so myStatus must be set whenever the
                // members are.
                if (myClusterMembers == null){
                    out.writeInt(-1);
                }
                else{
                    out.writeInt(myClusterMembers.length);
                    out.writeString(myRemoteRealmName);
                    for (int i=0;i<myClusterMembers.length;i++){
                        out.writeString(myClusterMembers[i]);
                    }
                    myStatus.writeExternal(out);
                }
                break;
            case sDelMember:
                out.writeString(myRemoteRealmName);
                break;
            case sSessionRequest:
                out.writeString(myRemoteRealmName);
                break;
            default:
                    break;
        }
    }

    @Override
    public String getEventName()
    {
        return "Cluster Request";
    }

	public void setClusterName(String myClusterName) {
		this.myClusterName = myClusterName;
	}

	public void setMasterOrDeleteStoreFlag(boolean masterOrDeleteStoreFlag) {
		this.masterOrDeleteStoreFlag = masterOrDeleteStoreFlag;
	}

	/**
	 * Includes only the fields that are non-null; the command name, isPrimeSite and the request id
	 * always appear.
	 */
	@Override
	public String toString()
    {
	    StringBuilder b = new StringBuilder(128).append("nClusterRequest [");
	    
	    b.append("command=").append(getCommandName(myCommand));
	    
	    if(myClusterName != null)
	    {
    	    b.append(", clusterName=").append(myClusterName);
	    }
	    if(myRemoteRealmName != null)
	    {
    	    b.append(", remoteRealm=").append(myRemoteRealmName);
	    }
	    if(myClusterMembers != null)
	    {
    	    b.append(", clusterMembers={").append(Arrays.toString(myClusterMembers)).append('}');
	    }
	    if(myStatus != null)
	    {
    	    b.append(", status=").append(myStatus);
	    }
	    if(mySiteName != null)
	    {
    	    b.append(", siteName=").append(mySiteName);
	    }
	    b.append(", isPrimeSite=").append(isPrimeSite);
	    b.append(", requestId=").append(getRequestId());
	    
	    b.append(']');
	    
	    return b.toString();
    }
	

	/**
	 * Maps a command code to a readable name; an unlisted code such as 7 gives "Unknown:7".
	 */
	private String getCommandName(int aCommand)
    {
        switch (aCommand)
        {
            case sCreate : return "Create";
            case sAddMember : return "AddMember";
            case sInsertRequest : return "InsertRequest";
            case sGetMembers : return "GetMembers";
            case sDelMember : return "DelMember";
            case sDestroy : return "Destroy";
            case sUpdate : return "Update";
            case sSessionRequest : return "SessionRequest";
            default: return "Unknown:" + aCommand;
        }
    }
}
