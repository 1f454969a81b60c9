/*
 * Carries the outcome of a data group lookup. Each of the three constructors records one of a
 * found channel, a found queue or the exception from a failed lookup. Every accessor simply defers
 * to the base result.
 */
package com.zalvavio.nirvana.client;

/**
 * An nFind result object will be available from the nIFutureResult once
 * nManagerSession#findDataGroup(String) operation completes.
 */
public class nFindResult extends nResult
{
    @Override
    public boolean wasSuccessful()
    {
        return super.wasSuccessful();
    }

    @Override
    public nBaseClientException getException()
    {
        return super.getException();
    }

    @Override
    public boolean isQueue()
    {
        return super.isQueue();
    }

    @Override
    public boolean isChannel()
    {
        return super.isChannel();
    }

    @Override
    public nChannel getChannel()
    {
        return super.getChannel();
    }

    @Override
    public nQueue getQueue()
    {
        return super.getQueue();
    }

    @Override
    public nChannelAttributes getAttributes()
    {
        return super.getAttributes();
    }
    
    /**
     * The overload is chosen by the static type of the second argument, so a bare null literal
     * there would be ambiguous and must be cast.
     */
    protected nFindResult(nChannelAttributes myAttrs, nChannel channel)
    {
        super(myAttrs, channel);
    }

    protected nFindResult(nChannelAttributes myAttrs, nQueue queue)
    {
        super(myAttrs, queue);
    }

    protected nFindResult(nChannelAttributes myAttrs, nBaseClientException e)
    {
        super(myAttrs, e);
    }
}
