/*
 * Holds the single status manager, created when the class loads, which opens the status channel,
 * starts a StatusWatcher and a QueueReader on it, and passes results on to its
 * java.util.Observable observers.
 */
package com.zalvavio.nirvana.server.status;

import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.status.utils.QueueReader;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Observable;

public class ServerStatusManager extends Observable
{

    private final StatusWatcher watcher;
    private final QueueReader reader;
    private final static ServerStatusManager statusUpdate;

    /**
     * If the constructor throws, the stack trace is printed and statusUpdate stays null, so
     * getInstance returns null.
     */
    static
    {
	    ServerStatusManager stat = null;
	    try
		{
		    stat = new ServerStatusManager();
		} 
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	    
	    statusUpdate = stat;
	}
    
    public static ServerStatusManager getInstance()
    {
        return statusUpdate;
    }
    
    private ServerStatusManager() throws Exception
    {
        cChannelList list = nChannelMgntEventHandler.createStatusChannel();
        watcher = new StatusWatcher(this,list);
        reader = new QueueReader(list);
    }
    
    public void updateObservers(Object o)
    {
        // setChanged must come first, because notifyObservers does nothing unless the changed flag
        // is set.
        this.setChanged();
        notifyObservers(o);
    }

	public void close() 
	{
		watcher.close();
		reader.close();
	}

	public void sendInitialStatus(String streamId) 
	{
		watcher.sendInitialStatus(streamId);
	}
}
