/*
 * Describes one member of a cluster lattice: its cluster member record, the master it reports, its
 * state and a name-sorted set of nLatticeEntry objects. A local member, whose name matches the
 * name given to the constructor, takes its state from the engine monitor and writes its request id
 * from the id factory. Remote copies take both values from readExternal. update merges a freshly
 * read copy into this one and reports whether anything changed, and setOffline clears the master
 * and the state and marks every entry offline. The class also serves as its own fallback id
 * factory, which returns zero ids.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

public class nLatticeMember
  implements SortedObject, fExternalable, nClusterIdFactory
{
  /**
   * State value stored by setOffline; getState reports it only for a member that is not local.
   */
  private static int sOffLineState = 3;
  private nClusterMember myMember;
  private String myMaster;
  private int myState;
  private final SortedVector myEntries;
  private boolean isOnline = false;
  private boolean isLocal = false;

  private nClusterEngineStateMonitor myEngine = null;
  private nClusterIdFactory myFactory = null;
  private long myLastClusterRequestId;

  public nLatticeMember()
  {
    this.myEntries = new SortedVector();
  }

  /**
   * member must be non-null, and name is compared with its name ignoring case to decide whether
   * this member is local and online.
   */
  public nLatticeMember(String name, nClusterMember member, nClusterEngineStateMonitor engine, nClusterIdFactory factory) {
    this.myEntries = new SortedVector();

    this.myMember = member;
    if (this.myMember.getName().equalsIgnoreCase(name))
    {
      this.isOnline = true;
      this.isLocal = true;
    }

    this.myFactory = factory;
    // Without a factory this instance answers getClusterRequestId, which returns 0, so a local
    // member then writes 0 as its request id.
    if (this.myFactory == null)
    {
      this.myFactory = this;
      if (this.isLocal)
      {
        System.out.println("This is a potential issue, since if we are local we should have the server state manager object here");
      }
    }

    // getState reads the engine only when the member is local.
    this.myEngine = engine;
  }

  /**
   * Copies the member, the master and the entries; the entry objects are shared with the source.
   * State, flags, engine and factory keep their defaults, so the copy is offline and not local and
   * reports state 0.
   */
  public nLatticeMember(nLatticeMember copy)
  {
    this.myMember = copy.myMember;
    this.myMaster = copy.myMaster;
    this.myEntries = new SortedVector();

    for (int pos = 0; pos < copy.myEntries.size(); pos++)
    {
      try
      {
        // An entry whose add throws is left out without notice.
        this.myEntries.add(copy.myEntries.elementAt(pos));
      }
      catch (Exception localException)
      {
      }
    }
  }

  public boolean isLocal() {
    return this.isLocal;
  }

  public long getLastClusterRequestId() {
    return this.myLastClusterRequestId;
  }

  public void setLastClusterRequestId(long lastClusterRequestId) {
    this.myLastClusterRequestId = lastClusterRequestId;
  }

  /**
   * A local member reports the live engine state; any other reports the value last set by
   * readExternal, update or setOffline.
   */
  public int getState() {
    if (this.isLocal) {
      return this.myEngine.getState();
    }
    return this.myState;
  }

  public void setMaster(String master) {
    this.myMaster = master;
  }

  public String getMaster() {
    return this.myMaster;
  }

  public String getName() {
    return this.myMember.getName();
  }
  public boolean canBeMaster() {
    return this.myMember.canBeMaster();
  }
  public boolean isPrimeSite() {
    return this.myMember.isPrimeSite();
  }
  public String getSiteName() {
    return this.myMember.getSiteName();
  }

  /**
   * Returns the held vector, so changes to it show up in writeExternal, update and getNoOnline.
   */
  public SortedVector getEntries()
  {
    return this.myEntries;
  }

  /**
   * Looks the name up through the case-sensitive name comparison of nLatticeEntry.
   */
  public nLatticeEntry find(String name)
  {
    return (nLatticeEntry)this.myEntries.find(name);
  }

  public void add(nLatticeEntry entry)
  {
    try
    {
      // An entry named after this member, ignoring case, is marked online before it is inserted.
      if (entry.getName().equalsIgnoreCase(this.myMember.getName()))
      {
        entry.setOnline();
      }
      this.myEntries.add(entry);
    }
    catch (Exception e)
    {
      fLogger.println(e);
    }
  }

  public boolean lessThan(long timestamp)
  {
    return false;
  }

  public boolean equals(long timestamp) {
    return false; } 
  public boolean lessThan(Object o) {
    return compare(o) < 0;
  }

  public boolean isMatch(Object o) {
    return compare(o) == 0;
  }

  /**
   * Orders members by case-sensitive name; any other object type compares as -1.
   */
  private int compare(Object o) {
    if ((o instanceof nLatticeMember))
    {
      nLatticeMember member = (nLatticeMember)o;
      return this.myMember.getName().compareTo(member.getName());
    }if ((o instanceof String))
    {
      return this.myMember.getName().compareTo((String)o);
    }

    return -1;
  }

  @Deprecated
  public boolean equals(Object o) {
    return isMatch(o);
  }

  public int hashCode() {
    if ((this.myMember == null) || (this.myMember.getName() == null)) {
      return 0;
    }
    return this.myMember.getName().hashCode();
  }

  /**
   * The field order must match readExternal. The state is written as getState reports it, and
   * the request id follows only when local.
   */
  public void writeExternal(fEventOutputStream stream)
    throws IOException
  {
    this.myMember.writeExternal(stream);
    stream.writeBoolean(this.myMaster != null);
    if (this.myMaster != null)
    {
      stream.writeString(this.myMaster);
    }
    stream.writeInt(this.myEntries.size());
    for (int pos = 0; pos < this.myEntries.size(); pos++)
    {
      ((nLatticeEntry)this.myEntries.elementAt(pos)).writeExternal(stream);
    }
    // Written through getState, so a local member sends its engine state, which the reader stores
    // as a plain value.
    stream.writeInt(getState());
    stream.writeBoolean(this.isLocal);
    if (this.isLocal)
    {
      // A member using the fallback factory writes 0 here.
      stream.writeLong(this.myFactory.getClusterRequestId());
    }
  }

  public void readExternal(fEventInputStream stream) throws IOException, ClassNotFoundException
  {
    this.myMember = new nClusterMember();
    this.myMember.readExternal(stream);
    // A flag comes before the master and says whether a string follows, so a null master comes
    // back as null.
    if (stream.readBoolean())
    {
      this.myMaster = stream.readString();
    }
    else
    {
      this.myMaster = null;
    }
    int size = stream.readInt();
    // Entries are appended to the existing vector, and an entry whose add throws is dropped.
    for (int pos = 0; pos < size; pos++)
    {
      nLatticeEntry entry = new nLatticeEntry();
      entry.readExternal(stream);
      try
      {
        this.myEntries.add(entry);
      }
      catch (Exception localException)
      {
      }
    }
    this.myState = stream.readInt();
    // The request id is present only when the writer was local; otherwise it reads as 0. isLocal
    // itself is not restored.
    if (stream.readBoolean())
    {
      this.myLastClusterRequestId = stream.readLong();
    }
    else
    {
      this.myLastClusterRequestId = 0L;
    }
  }

  public void setOnline()
  {
    this.isOnline = true;
  }

  public void setOffline() {
    this.isOnline = false;
    this.myMaster = null;
    this.myState = sOffLineState;

    for (int pos = 0; pos < this.myEntries.size(); pos++)
    {
      ((nLatticeEntry)this.myEntries.elementAt(pos)).setOffline();
    }
  }

  public boolean isOnline()
  {
    return this.isOnline;
  }

  /**
   * Counts the entries whose online flag is set; an empty set gives 0.
   */
  public int getNoOnline()
  {
    int online = 0;

    for (int pos = 0; pos < this.myEntries.size(); pos++)
    {
      nLatticeEntry entry = (nLatticeEntry)this.myEntries.elementAt(pos);
      if (entry.isOnline())
      {
        online++;
      }
    }
    return online;
  }

  /**
   * Copies the online flag, master, state and entries from member where they differ and returns
   * true if any of them changed.
   */
  public boolean update(nLatticeMember member)
  {
    boolean amended = false;

    if (this.isOnline != member.isOnline)
    {
      amended = true;
      this.isOnline = member.isOnline;
    }

    if ((this.myMaster == null) && (member.myMaster != null))
    {
      amended = true;
      this.myMaster = member.myMaster;
    }
    else if ((this.myMaster != null) && (member.myMaster == null))
    {
      this.myMaster = null;
      amended = true;
    }
    else if (((this.myMaster != null) || (member.myMaster != null)) && (!this.myMaster.equals(member.myMaster)))
    {
      amended = true;
      this.myMaster = member.myMaster;
    }

    if (this.myState != member.myState)
    {
      amended = true;
      this.myState = member.myState;
    }
    // Different entry counts replace this list with member's entry objects. Equal counts are
    // compared by position, and only the online flag is copied; names at each position are not
    // compared.
    if (this.myEntries.size() != member.myEntries.size())
    {
      amended = true;
      this.myEntries.removeAllElements();
      for (int pos = 0; pos < member.myEntries.size(); pos++)
      {
        try
        {
          this.myEntries.add((nLatticeEntry)member.myEntries.elementAt(pos));
        }
        catch (Exception localException)
        {
        }
      }
    }
    else
    {
      for (int pos = 0; pos < member.myEntries.size(); pos++)
      {
        nLatticeEntry inThis = (nLatticeEntry)this.myEntries.elementAt(pos);
        nLatticeEntry inMine = (nLatticeEntry)member.myEntries.elementAt(pos);
        if (inThis.isOnline() != inMine.isOnline())
        {
          amended = true;
          if (inMine.isOnline())
            inThis.setOnline();
          else
            inThis.setOffline();
        }
      }
    }
    return amended;
  }

  /**
   * Fallback factory methods keep no id and always return 0.
   */
  public long getClusterRequestId() {
    return 0L;
  }

  /**
   * The fallback keeps no id, so setting one has no effect.
   */
  public void setClusterRequestId(long id) {
  }

  public long incrementClusterRequestId() {
    return 0L;
  }

  public nClusterMember getMember()
  {
    return this.myMember;
  }
}
