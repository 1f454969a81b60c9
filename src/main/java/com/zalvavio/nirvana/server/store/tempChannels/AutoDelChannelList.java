package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * This is the actual data that we put into the HashTable for the auto delete
 * functionality: It stores the 'connection' the channel is on and the channel
 * list
 */

class AutoDelChannelList extends nChannelAttributes {

	/**
	 * Policy byte read from the channel metadata key "autodelopt"; 0 when there is no channel.
	 */
	private final byte autoDelPolicy;
	private final cChannelList chan;
	private final AutoDelPolicy policy;
	private fBaseConnection chanConnection;

	/**
	 * Constructor
	 * @param chan the channel
	 */
	public AutoDelChannelList(cChannelList chan)
	{
		this(chan, null);
	}

	/**
	 * Constructor
	 * @param chan
	 * @param chanConnection
	 */
	public AutoDelChannelList(cChannelList chan, fBaseConnection chanConnection)
	{
		// Copies the channel's unique ID into the inherited field, so the manager can delete by
		// getUniqueId().
		if(chan!=null)
			uniqueId = chan.getAttributes().getUniqueId();

		this.chanConnection = chanConnection;
		this.chan = chan;
		if(this.chan != null)
		{
	        this.autoDelPolicy = chan.getAttributes().getMetaData().getByte("autodelopt");
	        
	        // policy byte taken from the channel meta data
	        switch(autoDelPolicy)
	        {
	            case 1: this.policy=new AutoDelChannelList.OnClose();         break;
	            case 2: this.policy=new AutoDelChannelList.OnCloseNoConn();   break;
	            case 3: this.policy=new AutoDelChannelList.OnNoMsg();         break;
	            case 4: this.policy=new AutoDelChannelList.OnNoConnNoMsg();   break;

	            default: this.policy=new AutoDelChannelList.OnCloseNoConn();   break;
	        }
		}else{
	        // Without a channel there is no policy, so shouldDelete always returns false.
	        this.autoDelPolicy=0;
	        this.policy=null;
		}

	}

	/**
	 * Set the connection object
	 * @param chanConnection
	 */
	public void setConnection(fBaseConnection chanConnection)
	{
		this.chanConnection = chanConnection;
	}

	/**
	 * @return cConnection
	 */
	public fBaseConnection getConnection()
	{
		return chanConnection;
	}

	
	public byte getAutoDelPolicy()
	{
	    return autoDelPolicy;
	}
	
	/**
	 * Return the channel POJO
	 * @return cChannel
	 */
	public cChannelList getChan()
	{
		return chan;
	}

	/**
	 * Return the hash code for the channel
	 */
	public int hashCode()
	{
		// Hashes like the wrapped channel, so a proxy lands in the same bucket as its channel.
		return chan != null?chan.hashCode():0;
	}

	/**
	 * Do a match to see if this is the right channel
	 * @param obj
	 */
	public boolean equals(Object obj)
	{
        // Another proxy is compared through its channel. Any other object is passed to isMatch as
        // it is.
        if(obj instanceof AutoDelChannelList)
            return this.chan.isMatch(((AutoDelChannelList)obj).getChan());


		return chan.isMatch(obj);
	}

	/**
	 * Checks to see if this channel should be deleted from the server
	 * @return boolean
	 */
	public boolean shouldDelete()
	{
	    if(policy != null)
	        return policy.shouldDelete(chan, chanConnection);
	    else
	        return false;
	}
	
	
	/**
	 * Policy 2 and the default. Deletes only when the stored connection is gone or dead, nobody is
	 * connected, no requests are queued and no iterators are open.
	 */
	private static class OnCloseNoConn implements AutoDelPolicy{

        @Override
        public boolean shouldDelete(cChannelList list,fBaseConnection connection)
        {
            boolean liveConnection=(connection!=null && connection.isAlive());
            boolean open_iterator=list.getIteratorManager().size()!=0;
            
            return !liveConnection  
                 && !list.hasConnections() 
                 && list.getQueueRequestsSize()<=0 
                 && !open_iterator;   
        } 
	    
	}
	 
    /**
     * Policy 1. Deletes once the stored connection is null or dead, whatever the subscribers or
     * events.
     */
    private static class OnClose implements AutoDelPolicy{

        @Override
        public boolean shouldDelete(cChannelList list, fBaseConnection connection)
        {
            boolean liveConnection=(connection!=null && connection.isAlive());
            
            return !liveConnection;   
        } 
        
    } 
	 
    /**
     * Policy 4. Ignores the stored connection; needs no connections, no queued requests and no
     * events.
     */
    private static class OnNoConnNoMsg implements AutoDelPolicy{

        @Override
        public boolean shouldDelete(cChannelList list,fBaseConnection connection)
        {
            return !list.hasConnections() 
                 && list.getQueueRequestsSize() <=0 
                 && list.getNumberOfEvents()    <=0;   
        } 
        
    } 
	
    /**
     * Policy 3. Deletes once the channel holds no events.
     */
    private static class OnNoMsg implements AutoDelPolicy{

        @Override
        public boolean shouldDelete(cChannelList list,fBaseConnection connection)
        {
            return list.getNumberOfEvents()<=0;   
        } 
        
    } 

}
