/*
 * Keeps connections to remote realms in a concurrent map keyed by realm name and gives every
 * stored connection the same event handler. getOrCreate looks up a name and, if it is absent, asks
 * an nConnectionFactory to build a connection under a lock, so two callers racing for the same
 * realm do not both create one. add, replace, del and clear change the map without that lock and
 * rely on the map's own thread safety. getAll returns snapshot copies of the values.
 */
package com.zalvavio.nirvana.server.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * List object to store connection objects created by an nConnectionManager
 * instance.
 */
public class nConnectionCollection
{

    private final ConcurrentHashMap<String, nConnection> myConnections;
    /*
     * This is the handler to put on all connections added to this collection
     */
    private final nEventHandler myHandler;
    /**
     * This lock guards only the check-then-create in getOrCreate, so an add or del can still
     * interleave with a creation.
     */
    private final Object createConLock = new Object();

    nConnectionCollection(nEventHandler handler)
    {
        this.myHandler = handler;
        this.myConnections = new ConcurrentHashMap<String, nConnection>();
    }

    nConnection getOrCreate(String realmName, nConnectionFactory factory) throws IOException
    {
        nConstants.logger.debug("getOrCreate connection to " + realmName);
        // A null name returns null before any lookup, because a ConcurrentHashMap cannot take a
        // null key.
        if (realmName == null)
        {
            return null;
        }
        nConnection con = null;
        synchronized (createConLock)
        { 
            con = myConnections.get(realmName);
            if (con == null)
            {
                con = factory.createAndRegister(realmName, this.myHandler);
                // A null result from the factory is not stored, so the next call for the same name
                // tries to connect again.
                if (con != null)
                {
                    myConnections.put(realmName, con);
                     nConstants.logger.debug("Adding an inter realm link with " + realmName);
                }
            }
        }
        if (con == null)
        {
            nConstants.logger.debug("Failed to get or create the nConnection to " + realmName);
        }
        return con;
    }

    /**
     * Remove and return the connection associated with the specified name. If
     * none exists no action is taken.
     * 
     * @param name
     *            identifier for the connection
     * @return The removed connection
     */
    public nConnection del(String name)
    {
        nConnection con = myConnections.remove(name);
        if (con != null)
        {
            nConstants.logger.info("Closing an inter realm link with " + con.getRemoteRealm().getName());
            
        }
        else
        {
            nConstants.logger.debug("No connection found to remove for " + name);
        }
        return con;
    }

    /**
     * Returns the number of connections in the collection
     * 
     * @return number of connection in the collection
     */
    public int size()
    {
        return myConnections.size();
    }

    void replace(nConnection connection)
    {
        nConstants.logger.debug("Replacing connection " + connection.getRemoteRealm());
        // The key is taken from the connection's own remote realm name, so any existing entry for
        // that realm is overwritten.
        myConnections.put(connection.getRemoteRealm().getName(), connection);
        connection.setHandler(myHandler);
    }

    List<nConnection> getAll(String skip)
    {
        List<nConnection> con = new ArrayList<nConnection>(myConnections.values());
        if (skip != null)
        {
            // This removes the object stored under skip from the copy. If the name is absent, the
            // lookup gives null, and since the map never holds null values the copy is unchanged.
            con.remove(myConnections.get(skip));
        }
        return con;
    }

    public void add(nConnection cmuxer)
    {
        nConstants.logger.debug("Adding an inter realm link with " + cmuxer.getRemoteRealm().getName());
        myConnections.put(cmuxer.getRemoteRealm().getName(), cmuxer);
        cmuxer.setHandler(this.myHandler);

    }

    public List<nConnection> getAll()
    {
        return new ArrayList<nConnection>(myConnections.values());
    }

    public void clear()
    {
        myConnections.clear();
    }

    public nConnection get(String realmName)
    {
        // Uses the same null guard as getOrCreate, returning null instead of letting the map
        // throw.
        return realmName != null ? myConnections.get(realmName) : null;
    }

    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder("Connection Collection:\n");
        List<nConnection> conns = getAll();
        for(nConnection type : conns){
            buff.append(type.getRemoteRealm().getName()).append("::").append(" isAlive:").append(type.isAlive()).append(" Name:").append(type.getName()).append(" Id:").append(type.getSessionId()).append("\n");
        }
        return buff.toString();
    }

}
