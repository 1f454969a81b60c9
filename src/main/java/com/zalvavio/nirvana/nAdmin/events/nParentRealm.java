/*
 * Carries an nRealm and an optional old parent name as a non-synchronous PARENT_REALM event.
 * performWrite sends the realm's own serialized form followed by the old parent string.
 * performRead builds a new nRealm and reads both back in that order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

public class nParentRealm extends nEvent
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.2 $";

    private nRealm myRealm;
    private String myOldParent;

    public nEvent createInstance()
    {
        return new nParentRealm();
    }

    public nParentRealm()
    {
        super(nEventFactory.PARENT_REALM);
    }

    /**
     * Sets no old parent, so getOldParent returns null.
     */
    public nParentRealm(nRealm aRealm)
    {
        super(nEventFactory.PARENT_REALM);
        myRealm = aRealm;
        this.myOldParent = null;
    }

    public nParentRealm(String aOldParent, nRealm aRealm)
    {
        super(nEventFactory.PARENT_REALM);
        myRealm = aRealm;
        myOldParent = aOldParent;
    }

    public nRealm getRealm()
    {
        return myRealm;
    }

    public boolean isSynchronous()
    {
        return false;
    }

    public String getOldParent()
    {
        return myOldParent;
    }

    protected void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        // A fresh nRealm is created on every read, so any realm held before is replaced rather
        // than updated.
        myRealm = new nRealm();
        myRealm.readExternal(aEventInputStream);
        myOldParent = aEventInputStream.readString();
    }

    /**
     * myRealm must be set before writing, because its writeExternal is called directly. The no-arg
     * form used by createInstance has no realm until performRead runs.
     */
    protected void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        myRealm.writeExternal(aEventOutputStream);
        aEventOutputStream.writeString(myOldParent);
    }
}
