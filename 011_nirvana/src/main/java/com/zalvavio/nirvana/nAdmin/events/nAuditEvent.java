/*
 * Holds a long key, an optional dictionary and two flags (a listener request and a replay marker),
 * and serializes them. performWrite and performRead look up a handler in a static table by the
 * ordinal of the stream factory's release identifier. The nested Version20Protocol writes and
 * reads in one fixed order: key, a dictionary-present boolean, the dictionary, request, then
 * replay. Both sides must keep that order in step, or every later field is misread.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nAuditEvent extends nEventAdmin
{
  private static final nEventSerialization<nAuditEvent>[] serialization;
  private long myKey;
  private boolean request;
  private boolean replay;
  
  static
  {
    // The array is indexed by ReleaseIdentifiers ordinal in performRead and performWrite;
    // Version20Protocol is the one protocol supplied to the loader here.
    serialization = (nEventSerialization[])EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
  }
  
  private static class Version20Protocol implements nAuditEventSerialization
  {
    public ReleaseIdentifiers getLowestSupportedRelease()
    {
      return ReleaseIdentifiers.R10_15_0_0;
    }

    public void performWrite(fEventOutputStream stream, nAuditEvent event) throws IOException
    {
      stream.writeLong(event.getKey());
      // The boolean written ahead of the dictionary tells the reader whether dictionary bytes
      // follow; a null dictionary writes only false.
      if (event.myDictionary == null)
      {
        stream.writeBoolean(false);
      }
      else
      {
        stream.writeBoolean(true);
        event.myDictionary.writeExternal(stream);
      }
      stream.writeBoolean(event.request);
      stream.writeBoolean(event.replay);
    }

    public void performRead(fEventInputStream stream, nAuditEvent event)
        throws IOException
    {
      event.setKey(stream.readLong());
      // When the flag is false the dictionary field is left as it was, not cleared.
      if (stream.readBoolean() == true)
      {
        event.myDictionary = new fEventDictionary();
        event.myDictionary.readExternal(stream);
      }
      event.request = stream.readBoolean();
      event.replay = stream.readBoolean();
    }
  }
  
  private interface nAuditEventSerialization extends nEventSerialization<nAuditEvent> { }
  
  public nAuditEvent()
  {
    super(78);
    myKey = 0;
    replay = false;
  }
  public nAuditEvent(boolean addAuditListener)
  {
    super(78);
    // addAuditListener becomes the request flag that addListener returns.
    request = addAuditListener;
    replay = false;
  }
  public nAuditEvent(boolean addAuditListener, boolean replay)
  {
    super(78);
    request = addAuditListener;
    this.replay = replay;
  }
  public nAuditEvent(fEventDictionary aSubject)
  {
    super(78);
    // The key stays 0 and request stays false with this constructor.
    setDictionary(aSubject);
    replay = false;
  }

  public long getKey()
  {
    return myKey;
  }
  public void setKey(long key)
  {
    myKey = key;
  }
  public boolean addListener()
  {
    return request;
  }
  public boolean replay()
  {
    return replay;
  }

  public void performRead(fEventInputStream stream) throws IOException
  {
    // The handler is chosen from the stream factory's release identifier, so the read must use the
    // same field order the matching write used.
    serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
  }
  
  public String getEventName()
  {
    return "Audit Event";
  }

  public void performWrite(fEventOutputStream stream) throws IOException
  {
    serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
  }
}
