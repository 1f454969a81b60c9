/*
 * Version 3 factory that differs from V4 in getObject only by building nPurgeV3 for PURGE; it
 * passes all other ids to super and reports version 3.
 */
package com.zalvavio.nirvana.base.events;

/**
 * V3 Support Factory
 */
public class nEventFactoryV3 extends nEventFactoryV4
{
    public nEventFactoryV3()
    {
        super();
    }

    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
            case PURGE:
                return new nPurgeV3();
			default:
				return super.getObject(anID);
        }
    }

    public int getVersion()
    {
        return Version_3;
    }
}
