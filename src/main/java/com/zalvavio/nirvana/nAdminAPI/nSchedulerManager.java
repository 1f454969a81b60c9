package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nSchedulerConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The node under a realm that holds its schedules (nScheduler). It reads them from the realm when
 * made; adding and deleting go to the realm, and the tree follows the scheduler events the realm
 * pushes back.
 */
public class nSchedulerManager extends nContainer
{
    private final Vector<String> myTaskNames;
    private final Vector<String> myTriggerNames;

    nSchedulerManager(nRealmNode aRealm) throws nBaseClientException
    {
        super("Scheduler", aRealm);
        nSchedulerConfiguration config = aRealm.mySession.getSchedulerConfig();
        myTaskNames = config.getTasks();
        myTriggerNames = config.getTriggers();
        Hashtable<String, String[]> current = config.getCurrentConfig();
        Enumeration<String> names = current.keys();
        while (names.hasMoreElements())
        {
            String name = names.nextElement();
            // {subject, source, cluster wide}
            String[] entry = current.get(name);
            try
            {
                addNode(new nScheduler(this, name, entry[1], entry[0], Boolean.parseBoolean(entry[2])));
            }
            catch (Exception e)
            {
                nConstants.logger.warn("Scheduler " + name + " could not be added: " + e);
            }
        }
    }

    /**
     * The task names a schedule may use
     */
    public Vector<String> getTaskNames()
    {
        return myTaskNames;
    }

    /**
     * The trigger names a schedule may use
     */
    public Vector<String> getTriggerNames()
    {
        return myTriggerNames;
    }

    /**
     * Asks the realm to run a new schedule.
     * @param aSource the schedule's source
     * @param aSubject the subject (user@host) it runs as
     * @param aClusterWide also run it on the other members of the realm's cluster
     */
    public void add(String aSource, String aSubject, boolean aClusterWide) throws nBaseAdminException
    {
        validate(aSource);
        try
        {
            getRealmNode().mySession.addScheduler(aSource, aSubject, aClusterWide);
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to add the schedule: " + e.getMessage(), e);
        }
    }

    /**
     * Asks the realm to stop and remove the schedule.
     */
    public void delete(nScheduler aScheduler) throws nBaseClientException
    {
        getRealmNode().mySession.delScheduler(aScheduler.getName(), aScheduler.isClusterWide());
    }

    /**
     * Checks that the source parses, with the task and trigger names of the realm.
     * @throws nAdminIllegalArgumentException with the parser's message if not
     */
    public void validate(String aSource) throws nAdminIllegalArgumentException
    {
        try
        {
            constructScheduler(aSource).evaluate();
        }
        catch (Exception e)
        {
            throw new nAdminIllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * A parser for the source, not yet run
     */
    fScheduler constructScheduler(String aSource)
    {
        return new fScheduler(new ByteArrayInputStream(aSource.getBytes(StandardCharsets.UTF_8)), myTaskNames, myTriggerNames);
    }

    /**
     * Removes the schedule and tells the observers. Unlike other containers the manager stays
     * under its realm when it holds no schedule.
     */
    protected void delNode(nNode aNode) throws nBaseAdminException, nNodeException
    {
        synchronized (myNodes)
        {
            myNodes.remove(aNode);
        }
        setChanged();
        notifyObservers(aNode);
    }
}
