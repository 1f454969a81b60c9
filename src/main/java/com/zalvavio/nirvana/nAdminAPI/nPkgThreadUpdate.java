/*
 * Connects the admin model to another realm in the background. The constructor builds a second
 * nRealmNode for the realm an nSecureRealm describes, attaches it to the calling realm (directly,
 * or through a link node at its mount point) and starts itself as a daemon thread. run keeps
 * calling connectToRealm, rotating the connection URL list after each failure, until it connects
 * or the parent realm closes; close then either reparents or closes the working realm. A static
 * counter tracks threads that have been constructed but have not yet finished.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class nPkgThreadUpdate extends fThread implements nPkgCloseListener
{

    private nRealm myBRealm;
    private nRealmNode myWorkingRealm;
    private nRealmNode myRealm;
    private volatile boolean closed = false;
    /**
     * Incremented at the start of the constructor and decremented when the constructor fails or
     * when run ends, so haveAllCompleted is true only when no such thread is pending.
     */
    private static AtomicInteger myActiveCount = new AtomicInteger(0);
    
    protected static boolean haveAllCompleted()
    {
        return myActiveCount.get() == 0;
    }
    
    /**
     * Set from the close-listener callback when the parent realm closes; process checks it before
     * each attempt so retrying stops.
     */
    public void closed(nRealmNode node)
    {
        if (node.isMatch(myRealm))
            closed = true;
    }

    public nPkgThreadUpdate(nRealmNode aRealm, nSecureRealm nsr, String username, String password)
    {
        myActiveCount.incrementAndGet();
        myRealm = aRealm;
        myRealm.addCloseListener(this);
        
        // myBRealm keeps the realm's name, connections and mount point. If nRealm rejects them it
        // stays null and the setup continues without it.
        try
        {
            myBRealm = new nRealm(nsr.getName(), nsr.getConnections());
            if (nsr.getMountPoint() != null)
            {
                myBRealm.setMountPoint(nsr.getMountPoint());
            }
        }
        catch (nIllegalArgumentException e1)
        {

        }

        // A rejected connection list undoes the close-listener registration and the counter
        // increment before being rethrown as IllegalArgumentException, so no thread starts.
        try
        {
            String[] connectionURLs = constructSessionURL(nsr);
            nSessionAttributes attr = new nSessionAttributes(connectionURLs);    
            myWorkingRealm = new nRealmNode(attr, null, username, password);
            myWorkingRealm.myUsername = myRealm.myUsername;
        }
        catch (nIllegalArgumentException e)
        {
            myRealm.delCloseListener(this);
            myActiveCount.decrementAndGet();
            throw new IllegalArgumentException(e);
        }
        myWorkingRealm.myRealm = myBRealm;
        myWorkingRealm.myName = nsr.getName();

        // With no mount point, or with "/" as the mount point, the working realm is announced to
        // the parent's listeners. Otherwise it becomes a child reached through a link node placed
        // at the mount path.
        if (nsr.getMountPoint() == null || nsr.getMountPoint().equalsIgnoreCase("/"))
        {
            myWorkingRealm.myName = nsr.getName();

            myRealm.triggerUpdates(myWorkingRealm, false);
        }
        else
        {
            try
            {
                myWorkingRealm.myParent = aRealm;
                nLinkNode n = new nLinkNode(myWorkingRealm, aRealm, nsr.getMountPoint());
                aRealm.myLinkNodes.add(n);
                aRealm.parseName(nsr.getMountPoint(), n);
            }
            catch (Exception e)
            {
            }
        }
        setDaemon(true);
        try
        {
            myRealm.myRealmNodes.add(myWorkingRealm);
        }
        catch (Exception ex)
        {

        }
        setName("UM AdminAPI - Connection Establishment Thread");

        // The thread starts only after the working realm has been added to myRealmNodes.
        start();
    }

    /**
     * Retries with no delay between attempts until connected or closed. After connecting, it
     * copies myBRealm's mount point to the connected realm and replaces an empty name with the
     * realm's own name.
     */
    private void process()
    {
        boolean connected = false;
        
        while (!connected && !closed)
        {
            try
            {
                myWorkingRealm.connectToRealm();
                connected = true;
                if (myBRealm != null && myBRealm.getMountPoint() != null)
                {
                    try
                    {
                        myWorkingRealm.myRealm.setMountPoint(myBRealm.getMountPoint());
                    }
                    catch (nIllegalArgumentException e)
                    {
                        fLogger.log.report(fLogger.sFailure, e);
                    }
                }

                if (myWorkingRealm.getName().equals(""))
                {
                    myWorkingRealm.myName = myWorkingRealm.getRealm().getName();
                }
            }
            catch (nBaseAdminException e1)
            {
                fLogger.log.report(fLogger.sFailure, e1);
                // Rotate the connection list so the next attempt starts with the next URL
                String[] connectionURIs = new String[myWorkingRealm.myAttr.getNumberOfConnections()];
                try
                {
                    // For URLs [a, b, c] this builds [b, c, a], and the session attributes are
                    // replaced with the rotated list.
                    for (int i = 0; i < connectionURIs.length - 1; i++)
                    {
                        connectionURIs[i] = myWorkingRealm.myAttr.getConnectionDetail(i + 1);
                    }
                    connectionURIs[(connectionURIs.length - 1)] = myWorkingRealm.myAttr.getConnectionDetail(0);
                    myWorkingRealm.myAttr = new nSessionAttributes(connectionURIs);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * If the parent closed first, the working realm is closed. Otherwise threads waiting on
     * myCompletedObject are woken, and a mounted realm is moved under the node at its mount
     * point's parent path; for example, "/a/b" gives "/a". If no such node is found, the parent
     * set in the constructor stays.
     */
    private void close()
    {
        myRealm.delCloseListener(this);
        if (closed)
        {
            myWorkingRealm.close();
            return;
        }
        synchronized (myWorkingRealm.myCompletedObject)
        {

            myWorkingRealm.myCompletedObject.notifyAll();
            try
            {
                String workingRealmMountPoint = null;
                nRealm workingRealm = myWorkingRealm.getRealm();

                if (workingRealm != null)
                {
                    workingRealmMountPoint = workingRealm.getMountPoint();
                }

                if (workingRealmMountPoint != null)
                {
                    String parentFileName = workingRealmMountPoint.substring(0, workingRealmMountPoint.lastIndexOf("/"));

                    nRealmNode wrapper = (nRealmNode) myWorkingRealm.getRootNode();
                    nNode node = wrapper.findNode(parentFileName, false);
                    if (node != null)
                    {
                        myWorkingRealm.myParent = node;
                    }
                }
            }
            catch (nAdminIllegalArgumentException e2)
            {

            }
        }
    }

    /**
     * close and the counter decrement sit in finally, so both run even when process throws.
     */
    public void run()
    {
        try
        {
            process();
        }catch(Exception ex){fLogger.log.report(fLogger.sFailure,ex);}
        finally{
        close();
        myActiveCount.decrementAndGet();}
    }

    /**
     * Builds the session URL list. Each connection keeps its position, except that s_nhp and
     * s_nhps entries are rewritten to the s_nsp or s_nsps protocol with the same host and port.
     * The original s_nhp/s_nhps strings and then the s_shm strings are appended after them. For
     * example, one s_nhp entry plus one s_shm entry gives four URLs: the rewritten entry, the shm
     * entry, the original entry and the shm entry again.
     */
    private static String[] constructSessionURL(nSecureRealm nsr)
    {
        String[] connectionDetails = new String[nsr.getConnections().size()];

        List<String> httpCons = new ArrayList<String>();
        List<String> shmCons = new ArrayList<String>();
        for (int j = 0; j < nsr.getConnections().size(); j++)
        {
            connectionDetails[j] = nsr.getConnections().elementAt(j).toString();
            
            fConnectionDetails con = (fConnectionDetails) nsr.getConnections().elementAt(j);

            if (con.getType() == fConnectionDetails.s_nhp)
            {
                httpCons.add(con.toString());

                connectionDetails[j] = fConnectionDetails.getProtocolString(fConnectionDetails.s_nsp) + "://" + con.getHost() + ":" + con.getPort();

            }
            if (con.getType() == fConnectionDetails.s_nhps)
            {
                httpCons.add(con.toString());

                connectionDetails[j] = fConnectionDetails.getProtocolString(fConnectionDetails.s_nsps) + "://" + con.getHost() + ":" + con.getPort();
            }
            if (con.getType() == fConnectionDetails.s_shm)
            {
                shmCons.add(con.toString());
            }
        }
        String[] connectionURIs = new String[connectionDetails.length + httpCons.size() + shmCons.size()];
        int connectURIsCounter = 0;
        for (int i = 0; i < connectionDetails.length; i++)
        {
            connectionURIs[connectURIsCounter] = connectionDetails[i];
            connectURIsCounter++;
        }
        for (int i = 0; i < httpCons.size(); i++)
        {
            connectionURIs[connectURIsCounter] = httpCons.get(i);
            connectURIsCounter++;
        }
        for (int i = 0; i < shmCons.size(); i++)
        {
            connectionURIs[connectURIsCounter] = shmCons.get(i);
            connectURIsCounter++;
        }

        return connectionURIs;
    }
}
