package com.zalvavio.nirvana.base.events;

/**
 * Class to support Version 7 Events, with its own find and subscribe event
 * 
 */
public class nEventFactoryV7 extends nEventFactoryV8
{
    public nEventFactoryV7()
    {
        super();
    }

    /**
     * Differs from version 8 only in the find and subscribe event.
     */
    @Override
    protected nEvent getObject(int anID)
    {
        switch(anID)
        {
        case FIND_SUBSCRIBE:
            return new nFindAndSubscribeV7();
        default:
            return super.getObject(anID);
        }
    }

    @Override
    public int getVersion()
    {
        return Version_7;
    }

}
