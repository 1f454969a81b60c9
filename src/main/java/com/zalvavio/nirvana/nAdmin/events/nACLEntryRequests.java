package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * An event to maintain ACL entries. This
 * will add, modify or delete entries from the ACLs on an object (channel, queue, etc).
 */

public class nACLEntryRequests extends nSynchronous
{
  /** Event constant that indicates the entries should be added.
  */
  public static final byte sAdd  = 0;
  /** Event constant that indicates the entries should be modified.
  */
  public static final byte sMod = 1;
  /** Event constant that indicates the entries should be deleted.
  */
  public static final byte sDel = 2;
  

  /**
   * Each type flag is its own bit, so channels, queues and p2p combine in one byte. For example,
   * channels plus queues gives 3.
   */
  private static final byte sChannels = 1;
  private static final byte sQueues    = 2;
  private static final byte sP2P       = 4;
  private static final byte sRealm     = 8;
  
  private byte myCommand;
  private fAclEntry[] myEntries;
  private String []myNodes;
  private byte myTypeFlag;
  
  public nACLEntryRequests( byte aCommand, fAclEntry[] aEntries, String[] aNodeList, boolean aChannelsFlag, boolean aQueuesFlag, boolean aP2PFlag, boolean aRealmFlag )
  {
    // Event id 49 is the id nAdminEventFactory maps to this class.
    super(nEventFactory.SECURITY_REQUEST);

    myCommand = aCommand;
    myEntries = aEntries;
    myNodes = aNodeList;
    if ( aChannelsFlag )
    {
        myTypeFlag = sChannels;
    }
    // The values are distinct bits added to a flag that starts at 0, so the addition works like a
    // bitwise OR.
    if ( aQueuesFlag ) 
    {
        myTypeFlag += sQueues;
    }
    if ( aP2PFlag ) 
    {
        myTypeFlag += sP2P;
    }
    // Realm replaces the whole flag, so any channel, queue or p2p selection is discarded when
    // realm is set.
    if ( aRealmFlag )
    {
      myTypeFlag = sRealm;
    }
  }
  
  public nACLEntryRequests()
  {
  	super(nEventFactory.SECURITY_REQUEST);
  	// An empty entry array lets an instance made for reading be written without a null check. The
  	// node list stays null.
  	myEntries = new fAclEntry[0];
  }

  
   /** Returns true if channels have been specified in this event.
    @return a boolean value indicating whether channels have been specified.
   */
  public boolean setChannels()
  {
    return (myTypeFlag & sChannels)!=0;
  }
  
  /** Returns true if queues have been specified in this event.
   @return a boolean value indicating whether queues have been specified.
   */
  public boolean setQueues()
  {
    return (myTypeFlag & sQueues)!=0;
  }
  
  /** Returns true if p2ps have been specified in this event.
   @return a boolean value indicating whether p2ps have been specified.
  */
  public boolean setP2P()
  {
    return (myTypeFlag & sP2P)!=0;
  }
  
  public boolean setRealm()
  {
    return (myTypeFlag & sRealm)!= 0;
  }
  
  /** Fetches all the fAclEntries from the event.
   @return an array of all fAclEntries for the event.
  */
  public fAclEntry[] getEntries()
  {
    return myEntries;
  }

  /** Returns the constant field indicating an update (sAdd, sDel, sMod).
   @return a byte indicating the type of command for the update.
  */
  public byte getCommand()
  {
    return myCommand;
  }
  
  /** 
   * Fetches a list of all nodes for the event.
   * @return An array of all nodes the event will be applied to.
  */
  public String[] getNodes()
  {
    return(myNodes);
  }
  
  public nEvent createInstance()
  {
    return new nACLEntryRequests();
  }

  protected void performRead(fEventInputStream aInStream) throws IOException, ClassNotFoundException
  {
    // Field order must match performWrite: command, type flag, entry count, entries, node count,
    // nodes.
    super.performRead(aInStream);
    myCommand = aInStream.readByte();
    myTypeFlag = aInStream.readByte();
    
    int size = aInStream.readInt();
    // A negative entry count is rejected before any allocation.
    if ( size < 0 )
      throw new IOException("Invalid event detected");
    
    ArrayList<fAclEntry> entries = new ArrayList<fAclEntry>();
    for (int j=0;j<size;j++)
    {
      fAclEntry entry = new fAclEntry();
      entry.readExternal(aInStream);
      entries.add(entry);
    }
    myEntries = entries.toArray(new fAclEntry[entries.size()]);
    
    // The node count travels as a short, and performWrite casts the length to short, so a node
    // list must hold at most 32767 names.
    short nodes = aInStream.readShort();
    if ( nodes < 0 )
      throw new IOException("Invalid event detected");
    // A count of 0 leaves myNodes null. A null list and an empty list are both written as 0, so
    // both read back as null.
    if ( nodes != 0 )
    {
      myNodes = new String[nodes];
      for (int j=0;j<myNodes.length;j++)
      {
        myNodes[j] =aInStream.readString();
      }
    }
    
    // An event with no nodes is accepted only when it targets the realm.
    if ( myNodes == null && setRealm() == false )
       throw new IOException("Invalid event detected");

  }
  
  protected void performWrite(fEventOutputStream aOutStream) throws IOException
  {
    super.performWrite(aOutStream);

    aOutStream.writeByte(myCommand);
    aOutStream.writeByte(myTypeFlag);
    
    aOutStream.writeInt(myEntries.length);
    
    for (int j=0;j<myEntries.length;j++)
    {
      // Group subjects are rebuilt as an fAclGroup with the same name and privileges before
      // writing. The replacement is stored back into myEntries, so getEntries returns it after a
      // write.
      if ( myEntries[j].getSubject().isGroup() )
      {
        fAclEntry tmp = new fAclEntry(new fAclGroup(myEntries[j].getSubject().getName()),myEntries[j].getPriv());
        myEntries[j] = tmp;
      }
      myEntries[j].writeExternal(aOutStream);
    }
    
    if ( myNodes == null )
      aOutStream.writeShort((short)0);
    else
    {
      aOutStream.writeShort((short)myNodes.length);
      for (int j=0;j<myNodes.length;j++)
        aOutStream.writeString(myNodes[j]);
    }
  }
  
}
