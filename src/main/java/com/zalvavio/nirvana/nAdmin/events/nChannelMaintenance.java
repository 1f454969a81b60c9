/*
 * Carries one channel-maintenance request. The request holds either a channel name, with the audit
 * flag false, or an audit-maintenance flag with no channel name. Both fields are serialized as a
 * string followed by a boolean, and performRead reads them back in the same order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nChannelMaintenance extends nEvent
{
    static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.2 $";

    private String myChannelName;
    private boolean myAuditMaint;

    public nEvent createInstance()
    {
        return new nChannelMaintenance();
    }
    
    /**
     * Used by createInstance to make an empty event that is then filled through performRead; it
     * passes no event id to the superclass.
     */
    public nChannelMaintenance()
    {
        
    }
    
    public nChannelMaintenance(String myChannelName)
    {
        super(nEventFactory.MAINTAIN_CHANNEL);

        this.myChannelName = myChannelName;
        this.myAuditMaint = false;
    }
    
    /**
     * Audit form: the channel name is left null, so receivers tell the two kinds apart by
     * maintainAudit() and a null name.
     */
    public nChannelMaintenance(boolean anAuditMaint)
    {
        super(nEventFactory.MAINTAIN_CHANNEL);

        this.myChannelName = null;
        this.myAuditMaint = anAuditMaint;
    }
    
    public boolean maintainAudit()
    {
        return this.myAuditMaint;
    }
    
    public String getChannelName()
    {
        return this.myChannelName;
    }

    /**
     * The field order here must match performRead exactly, because the stream holds no field tags.
     */
    protected void performWrite(fEventOutputStream aOutStream) throws IOException
    {
        aOutStream.writeString(myChannelName);
        aOutStream.writeBoolean(myAuditMaint);
    }

    protected void performRead(fEventInputStream aInStream) throws IOException, ClassNotFoundException
    {
        this.myChannelName = aInStream.readString();
        this.myAuditMaint = aInStream.readBoolean();
    }

}
