/*
 * Version 6 factory: its getObject passes every id up, so it builds the same events as V7, but it
 * reports version 6 with compression on and multicast off.
 */
package com.zalvavio.nirvana.base.events;

/**
 * Version 6 Event factory
 * 
 */
public class nEventFactoryV6 extends nEventFactoryV7
{
    public nEventFactoryV6()
    {
        super();
    }

    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
			default:
				return super.getObject(anID);
        }
    }

    public boolean enableCompression()
    {
        return true;
    }

    public int getVersion()
    {
        return Version_6;
    }

    public boolean isMulticastEnabled()
    {
        return false;
    }
}
