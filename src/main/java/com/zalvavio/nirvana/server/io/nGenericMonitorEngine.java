/*
 * Keeps a registry of inter realm links, one per remote realm name, held both in a name-keyed map
 * for lookup and in a list for indexed iteration and snapshot copies. Every change to either
 * collection happens inside a lock on the map, so the two stay in step. Incoming links arrive
 * through accept and outgoing ones through addConnection, and each is given the one shared event
 * handler. Events come back through run into the subclass's process method. Callers can look up,
 * replace, delete, list, reset or close links, and closeAll also closes the handler.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareCallbackTask;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class nGenericMonitorEngine extends nAcceptHandler implements BatchAwareCallbackTask
{
    /**
     * Holds the same connections as myConnections in insertion order; it is only read or changed
     * while holding the lock on myConnections.
     */
    private final ArrayList<nConnection> myConnectionList;
    private final String2ObjectOpenAddressingHashMap<nConnection> myConnections;
    /**
     * One handler shared by every connection this engine takes on; it is chosen once in the
     * constructor and closed by closeAll.
     */
    protected final nEventHandler myHandler;
    protected boolean active = true;
    private final String myDescription;
    
    public nGenericMonitorEngine(final nRegisteredChannels info, final String repDescription, final boolean batched)
    {
        super(info);
        this.myDescription = repDescription;
        // The batching handler is used only when the caller asks for batching and
        // Constants.sEnabled is also true; otherwise a plain handler is used.
        if (batched && Constants.sEnabled)
        {
            this.myHandler = new nBatchedEventHandler(this);
        }
        else
        {
            this.myHandler = new nEventHandler(this);
        }
        this.myConnections = new String2ObjectOpenAddressingHashMap<>();
        this.myConnectionList = new ArrayList<>();
    }
    
    @Override
    public void accept(final String name, final String type, final nConnection con)
    {
        try
        {
            fLogger.println("Accepting an inter realm link with " + con.getRemoteRealm().getName());
            
            // Lookup and insert run under one lock, so two links for the same realm arriving
            // together cannot both be stored.
            synchronized (this.myConnections)
            {
                final nConnection oldCon = this.myConnections.get(con.getRemoteRealm().getName());
                // The first link per realm name wins; a later one with the same name is logged
                // with this engine's description and is left out of the map and list.
                if (oldCon == null)
                {
                    this.myConnections.put(con.getRemoteRealm().getName(), con);
                    this.myConnectionList.add(con);
                }
                else
                {
                    fLogger.println("Already have an inter realm link with " + con.getRemoteRealm().getName() + " so ignoring new connection " + this.myDescription);
                }
            }
        }
        catch (final Exception e)
        {
            fLogger.log.report(fLogger.sFatal, e);
        }
        // Runs whether the link was stored, ignored as a duplicate, or hit a reported exception,
        // so the connection is given the handler in every case.
        con.setHandler(this.myHandler);
    }
    
    public void closeAll()
    {
        synchronized (this.myConnections)
        {
            // The list is cleared first, then each map entry is removed through the iterator
            // before its connection is closed, leaving both collections empty.
            this.myConnectionList.clear();
            final Iterator<nConnection> iterator = this.myConnections.values().iterator();
            while (iterator.hasNext())
            {
                final nConnection con = iterator.next();
                iterator.remove();
                con.close();
            }
        }
        this.myHandler.close();
    }
    
    public void resetAll()
    {
        final ArrayList<nConnection> conList;
        synchronized (this.myConnections)
        {
            // Copies the list under the lock and resets outside it, so slow resets do not hold the
            // lock that adding and deleting need.
            conList = new ArrayList<>(this.myConnectionList);
        }
        for (final nConnection connection : conList)
        {
            connection.reset();
        }
    }
    
    public int getCommsQueueSize()
    {
        int count = 0;
        synchronized (this.myConnections)
        {
            for (int x = 0; x < this.myConnectionList.size(); x++)
            {
                final nConnection irc = this.myConnectionList.get(x);
                // Only live links with a non-null physical connection count; for example, two live
                // links with queue sizes 3 and 5 plus a dead one give 8.
                if (irc.isAlive() && irc.getConnection() != null)
                {
                    count += irc.getConnection().getQueueSize();
                }
            }
        }
        return count;
    }
    
    public void dumpConnections()
    {
        int count = 0;
        for (final nConnection con : this.myConnections.values())
        {
            // Numbers entries from 0 in the map's iteration order.
            fLogger.println("Inter Realm Links-> " + (count++) + ") " + con.getRemoteRealm().getName() + " Alive=" + con.isAlive());
        }
    }
    
    public nConnection getConnection(final String name)
    {
        synchronized (this.myConnections)
        {
            // A null name returns null without touching the map.
            if (name != null)
            {
                return this.myConnections.get(name);
            }
            return null;
        }
    }
    
    protected void replaceConnection(final nConnection conn) throws Exception
    {
        synchronized (this.myConnections)
        {
            // Drops whatever link had the same realm name from both map and list, then stores the
            // new one, so it ends up stored even if no link was there before.
            final nConnection oldCon = this.myConnections.remove(conn.getRemoteRealm().getName());
            this.myConnectionList.remove(oldCon);
            this.myConnections.put(conn.getRemoteRealm().getName(), conn);
            this.myConnectionList.add(conn);
        }
    }
    
    public ArrayList<nConnection> getConnections()
    {
        return getConnectionExcluding(null);
    }
    
    public ArrayList<nConnection> getConnectionExcluding(final String excludeName)
    {
        ArrayList<nConnection> ret;
        synchronized (this.myConnections)
        {
            ret = new ArrayList<nConnection>(this.myConnectionList);
        }
        // Filters a snapshot taken under the lock: with a name, only links to that realm are
        // removed, dead or not; without one, only dead links are removed. For A alive, B dead and
        // C alive, null gives A and C, while "A" gives B and C.
        for (int x = 0; x < ret.size(); x++)
        {
            final nConnection con = ret.get(x);
            if (excludeName != null)
            {
                if (con.getRemoteRealm().getName().equals(excludeName))
                {
                    // Stepping x back re-checks the index that the next element shifted into.
                    ret.remove(x--);
                }
            }
            else if (!con.isAlive())
            {
                ret.remove(x--);
            }
        }
        return ret;
    }
    
    protected void addConnection(final nConnection con)
    {
        try
        {
            fLogger.println("Adding an inter realm link with " + con.getRemoteRealm().getName());
            synchronized (this.myConnections)
            {
                // Uses the same first-wins rule as accept, but the duplicate message leaves out
                // the description.
                final nConnection oldCon = this.myConnections.get(con.getRemoteRealm().getName());
                if (oldCon == null)
                {
                    this.myConnections.put(con.getRemoteRealm().getName(), con);
                    this.myConnectionList.add(con);
                }
                else
                {
                    fLogger.println("Already have an inter realm link with " + con.getRemoteRealm().getName() + " so ignoring new connection");
                }
            }
        }
        catch (final Exception e)
        {
            fLogger.log.report(fLogger.sSuccess, e);
        }
        // As in accept, the handler is set even when the link was not stored.
        con.setHandler(this.myHandler);
    }
    
    public int size()
    {
        // Counts map entries only, without taking the lock.
        return this.myConnections.size();
    }
    
    public nConnection delConnection(final String name)
    {
        synchronized (this.myConnections)
        {
            nConnection ret = this.myConnections.remove(name);
            // An unknown name returns null and closes nothing; otherwise the link leaves both
            // collections, is closed, then logged.
            if (ret != null)
            {
                this.myConnectionList.remove(ret);
                ret.close();
                fLogger.println("Closing an inter realm link with " + ret.getRemoteRealm().getName());
            }
            return ret;
        }
    }
    
    @Override
    public void closed(final String name, final String type, final nConnection connection)
    {
        // Clears the connection's handler; the link is not removed from the map or list here,
        // which is left to delConnection or closeAll.
        connection.setHandler(null);
    }
    
    @Override
    public void run(final Object context, final boolean released)
    {
        // The context must be an nEvent whose source is an nConnection, or these casts throw
        // ClassCastException.
        final nEvent evt = (nEvent) context;
        process((nConnection) evt.getEventSource(), evt);
    }
    
    public abstract void process(final nConnection p0, final nEvent p1);
}
