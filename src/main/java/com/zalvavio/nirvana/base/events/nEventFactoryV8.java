package com.zalvavio.nirvana.base.events;

/**
 * Class to support Version 8 Events, with its own named subscriber management and queue pop events
 * 
 */
public class nEventFactoryV8 extends nEventFactory
{
    public nEventFactoryV8()
    {
        super();
    }

    /**
     * Overrides named subscriber management and queue pop. nEventFactoryV2 overrides both ids
     * again.
     */
    @Override
    protected nEvent getObject(int anID)
    {
        switch(anID)
        {
        case MGR_NAMEDSUB:
            return new nManageNamedSubV8();
        case QUEUE_POP:
            return new nPopQueueV8();
        default:
            return super.getObject(anID);
        }
    }

    @Override
    public int getVersion()
    {
        return Version_8;
    }
}
