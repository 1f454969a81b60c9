/*
 * Find request for a user on a channel. It serializes exactly the nBaseUser fields and adds none
 * of its own.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nUserFind extends nBaseUser
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";

    @Override
    public nEvent createInstance()
    {
        return new nUserFind();
    }

    public nUserFind()
    {

    }

    /**
     * Only this constructor passes USER_FIND and the channel attributes to nBaseUser. The
     * no-argument form, used by createInstance, passes neither.
     */
    public nUserFind(nChannelAttributes channelAttributes)
    {
        super(nEventFactory.USER_FIND, channelAttributes);
    }

    /**
     * Adds nothing to the nBaseUser layout. nUserFindV2 and nUserFindV4 replace these methods
     * rather than call them.
     */
    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.performRead(in);
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
    }

}
