/*
 * A plain mutable holder of three strings (subject, remote host, forward host) and three longs
 * (received count, sent count, connect time), each reached through its own getter and setter with
 * no checks or derived values. It implements fExternalable so it can be passed where
 * stream-externalizable values are expected; the state lives only in these fields, and no setter
 * depends on another having been called first.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nFanoutStatus implements fExternalable
{

    /**
     * All six fields start at Java defaults, null for the strings and 0 for the counts and time,
     * until a setter assigns them.
     */
    private String mySubject;
    private String myRemoteHost;
    private String myForwardHost;
    private long   myReceivedCount;
    private long   mySentCount;
    private long   myConnectTime;

    public String getSubject()
    {
        return mySubject;
    }

    public void setSubject(String mySubject)
    {
        this.mySubject = mySubject;
    }

    public String getRemoteHost()
    {
        return myRemoteHost;
    }

    public void setRemoteHost(String myRemoteHost)
    {
        this.myRemoteHost = myRemoteHost;
    }

    public String getForwardHost()
    {
        return myForwardHost;
    }

    public void setForwardHost(String myForwardHost)
    {
        this.myForwardHost = myForwardHost;
    }

    public long getReceivedCount()
    {
        return myReceivedCount;
    }

    public void setReceivedCount(long myReceivedCount)
    {
        this.myReceivedCount = myReceivedCount;
    }

    public long getSentCount()
    {
        return mySentCount;
    }

    public void setSentCount(long mySentCount)
    {
        this.mySentCount = mySentCount;
    }

    public long getConnectTime()
    {
        return myConnectTime;
    }

    public void setConnectTime(long myConnectTime)
    {
        this.myConnectTime = myConnectTime;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
    }

}
