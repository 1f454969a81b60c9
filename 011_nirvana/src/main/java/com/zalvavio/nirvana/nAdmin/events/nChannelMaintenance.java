/*
 * Carries an admin maintenance request that names either a channel or sets an audit-maintenance
 * flag, and serializes it. Each one-argument constructor fills one mode: a channel name with the
 * flag false, or a null name with the flag from the caller. Writing and reading go through a
 * static handler table indexed by the stream factory's release identifier ordinal. The one
 * protocol writes the name string followed by the boolean.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nChannelMaintenance extends nEventAdmin
{
  private static final nEventSerialization<nChannelMaintenance>[] serialization;
  private String  myChannelName;
  private boolean myAuditMaint;

  static
  {
    // Version20Protocol is the only protocol supplied, and its handler serves the ordinal lookups
    // in performRead and performWrite.
    serialization = (nEventSerialization[]) EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
  }
  
  private static class Version20Protocol implements nChannelMaintenanceSerialization
  {
    public ReleaseIdentifiers getLowestSupportedRelease()
    {
      return ReleaseIdentifiers.R10_15_0_0;
    }

    public void performWrite(fEventOutputStream stream, nChannelMaintenance maint) throws IOException
    {
      // The name is written even in audit mode, where the boolean constructor left it null; the
      // reader restores it in the same position before the boolean.
      stream.writeString(maint.myChannelName);
      stream.writeBoolean(maint.myAuditMaint);
    }

    public void performRead(fEventInputStream stream, nChannelMaintenance maint) throws IOException
    {
      maint.myChannelName = stream.readString();
      maint.myAuditMaint = stream.readBoolean();
    }
  }
  
    private interface nChannelMaintenanceSerialization extends nEventSerialization<nChannelMaintenance> { }
  
  public nChannelMaintenance()
  {
    // Leaves the name null and the flag false until performRead overwrites both.
    super(44);
  }
  public nChannelMaintenance(String channelName)
  {
    this();
    myChannelName = channelName;
    myAuditMaint = false;
  }
  public nChannelMaintenance(boolean maintainAudit)
  {
    this();
    myChannelName = null;
    myAuditMaint = maintainAudit;
  }

  public boolean maintainAudit()
  {
    return myAuditMaint;
  }
  public String getChannelName()
  {
    return myChannelName;
  }

  protected void performWrite(fEventOutputStream stream) throws IOException
  {
    serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
  }

  protected void performRead(fEventInputStream stream) throws IOException
  {
    // Both fields are replaced from the stream whatever constructor built this object.
    serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
  }
  
  public String getEventName()
  {
    return "Channel Maintainance";
  }
}
