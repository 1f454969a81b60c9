package com.zalvavio.nirvana.client;

/**
 * An nDelete result object will be available from the
 * nIFutureResult once nManagerSession#deleteDataGroup(String)
 * operation is complete.  
 */
public class nDeleteResult extends nResult
{
    /**
     * This is true if the delete reference is referencing a channel type,
     * otherwise false if the delete reference is of queue type.
     */
	private boolean isChannel = true;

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
        return !isChannel;
    }

    @Override
    public boolean isChannel()
    {
        return isChannel;
    }

    @Override
    public nChannel getChannel()
    {
        // Always null, even for a channel delete; only the type flag and the attributes describe
        // what was removed.
        return null;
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
        
    protected nDeleteResult(nChannelAttributes myAttrs, boolean isChannel)
    {
        super(myAttrs);
        this.isChannel = isChannel;
    }

    protected nDeleteResult(nChannelAttributes myAttrs, nBaseClientException e)
    {
        // The error form leaves isChannel at its default of true, so a failed delete reports as a
        // channel and never as a queue.
        super(myAttrs, e);
    }
}
