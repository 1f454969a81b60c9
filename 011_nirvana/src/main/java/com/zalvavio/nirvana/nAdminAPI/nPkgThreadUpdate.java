/*
 * Runs one background thread that brings up an admin node for a linked realm under a parent realm
 * node, retrying the connection until it succeeds or the parent is closed. The constructor builds
 * the linked realm's client object and session attributes, taking the TLS settings from the
 * parent. It creates the working node, attaches it either at the top level or through a link node
 * at its mount point, and starts the thread. run calls process, which connects with doubling
 * delays and rotating URLs, then close, which detaches the listener and either closes the working
 * node or wakes waiters and re-parents it. A static counter tracks the threads that have not
 * finished.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogLevel;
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
    /**
     * Counts instances whose run has not finished. It is incremented in the constructor and
     * decremented in run's finally block, or in the constructor when it throws.
     */
    private static AtomicInteger myActiveCount = new AtomicInteger(0);

    /**
     * True when every instance constructed so far has either finished run or failed in its
     * constructor.
     */
    static boolean haveAllCompleted()
    {
        return myActiveCount.get() == 0;
    }

    /**
     * Volatile because the parent's close notification sets it on another thread while process
     * polls it between attempts. After a failed attempt, the loop sees the flag only once the
     * current delay has elapsed.
     */
    private volatile boolean closed = false;

    private nRealmNode myWorkingRealm;
    private nRealm myBRealm;
    private nRealmNode myRealm;

    @Override
    public void closed(nRealmNode aNode)
    {
        // Compares against the parent node with isMatch; only the close of that node stops
        // reconnection.
        if (aNode.isMatch(myRealm))
        {
            closed = true;
        }
    }

    nPkgThreadUpdate(nRealmNode n, nSecureRealm r, String aDNSName, String aNameLocation)
    {
        // Counted before any step that can fail, so the failure path below can decrement it back.
        myActiveCount.incrementAndGet();
        myRealm = n;
        myRealm.addCloseListener(this);

        try
        {
            myBRealm = new nRealm(r.getName(), r.getConnections());
            if (r.getMountPoint() != null)
            {
                myBRealm.setMountPoint(r.getMountPoint());
            }
        }
        catch (nIllegalArgumentException ex)
        {
        }

        try
        {
            // The keystore, truststore, cipher and protocol settings all come from the parent
            // node's attributes; only the URLs come from the linked realm.
            nSessionAttributes attr = getnSessionAttributes(constructSessionURL(r), myRealm.myAttr.getKeyStorePath(), myRealm.myAttr.getKeyStorePass(),
                            myRealm.myAttr.getKeyStoreCert(), myRealm.myAttr.getTrustStorePath(), myRealm.myAttr.getTrustStorePass(),
                            myRealm.myAttr.getEnabledCiphers(), myRealm.myAttr.getSSLProtocol());

            myWorkingRealm = new nRealmNode(attr, null, aDNSName, aNameLocation);
            myWorkingRealm.myUsername = myRealm.myUsername;
        }
        catch (nIllegalArgumentException e)
        {
            nConstants.logger.error(e);
            myRealm.delCloseListener(this);
            // Undoes the listener registration and the count before rethrowing as an unchecked
            // exception, because no thread will run to undo them in close.
            myActiveCount.decrementAndGet();
            throw new IllegalArgumentException(e);
        }

        myWorkingRealm.myRealm = myBRealm;
        myWorkingRealm.myName = r.getName();

        // A missing or root mount point places the node directly under the parent and notifies the
        // parent's listeners. Any other mount point is instead parsed into the parent's namespace
        // through a new link node.
        if ((r.getMountPoint() == null) || r.getMountPoint().equalsIgnoreCase("/"))
        {
            myWorkingRealm.myName = r.getName();
            myRealm.triggerUpdates(myWorkingRealm, false);
        }
        else
        {
            try
            {
                myWorkingRealm.myParent = myRealm;
                nLinkNode l = new nLinkNode(myWorkingRealm, myRealm, r.getMountPoint());
                myRealm.myLinkNodes.add(l);
                myRealm.parseName(r.getMountPoint(), l);
            }
            catch (Exception e)
            {

            }
        }
        setDaemon(true);
        try
        {
            // The node is added to the parent's realm list before the thread starts, so it is
            // visible while the connection is still pending.
            myRealm.myRealmNodes.add(myWorkingRealm);
        }
        catch (Exception e)
        {

        }
        setName("UM AdminAPI - Connection Establishment Thread");
        // start is the constructor's last step, so run sees every field set above.
        start();
    }

    private static nSessionAttributes getnSessionAttributes(String[] urls, String aKeystorePath, String aKeystorePass, String aKeystoreCert,
                    String aTruststorePath, String aTruststorePass, String[] aAllEnabledCiphers, String aAllSSLProtocol)
                    throws nIllegalArgumentException
    {
        nSessionAttributes newAttr = new nSessionAttributes(urls);
        newAttr.setKeystore(aKeystorePath, aKeystorePass, aKeystoreCert);
        newAttr.setTruststore(aTruststorePath, aTruststorePass);
        newAttr.setEnabledCiphers(aAllEnabledCiphers);
        newAttr.setSSLProtocol(aAllSSLProtocol);
        return newAttr;
    }

    /**
     * The reconnect delay starts at 30 s and doubles after each failure while below this cap: 30,
     * 60, 120, 240 s, then 240 s for every later attempt.
     */
    private static final long MAX_RECONNECT_DELAY = 240 * 1000L;
    private long reconnectDelay = 30 * 1000L;

    private void process()
    {
        boolean success = false;

        // Loops until a connection succeeds or the parent closes. Only nBaseAdminException leads
        // to a retry; any other exception leaves process and is logged in run.
        while (!success && !closed)
        {
            try
            {
                myWorkingRealm.connectToRealm();
                success = true;

                // After connecting, the mount point recorded on myBRealm is copied onto the realm
                // object the working node holds. A rejected mount point is logged, and the
                // connection still counts as made.
                if (myBRealm.getMountPoint() != null)
                {
                    try
                    {
                        myWorkingRealm.myRealm.setMountPoint(myBRealm.getMountPoint());
                    }
                    catch (nIllegalArgumentException e1)
                    {
                        nConstants.logger.error(e1);
                    }
                }

                // An empty name is replaced by the name the connected realm reports.
                if (myWorkingRealm.getName().equals(""))
                {
                    myWorkingRealm.myName = myWorkingRealm.getRealm().getName();
                }
            }
            catch (nBaseAdminException ex)
            {
                if (nConstants.logger.canLog(fLogLevel.ERROR))
                {
                    nConstants.logger.error("nPkgThreadUpdate: Unable to connect to linked realm " + myBRealm.getName());
                    nConstants.logger.trace(ex);
                }

                // Try sleeping for a bit so we can see if the realm recovers.
                if (nConstants.logger.canLog(fLogLevel.ERROR))
                {
                    nConstants.logger.error("nPkgThreadUpdate: Delaying reconnection attempt to linked realm " + myBRealm.getName() + " by " + reconnectDelay
                                    + "ms.");
                }

                try
                {
                    Thread.sleep(reconnectDelay);
                }
                catch (InterruptedException ie)
                {
                    // ignore
                }
                if (reconnectDelay < MAX_RECONNECT_DELAY)
                {
                    reconnectDelay *= 2;
                }

                // The URLs rotate left by one, so the next attempt starts with the next address:
                // a, b, c becomes b, c, a. The attributes are rebuilt with the parent's TLS
                // settings, and any failure keeps the old list.
                String[] newURL = new String[myWorkingRealm.myAttr.getNumberOfConnections()];
                try
                {
                    // Round-robin through the list of URLs
                    for (int i = 0; i < newURL.length - 1; i++)
                    {
                        newURL[i] = myWorkingRealm.myAttr.getConnectionDetail(i + 1);
                    }
                    newURL[newURL.length - 1] = myWorkingRealm.myAttr.getConnectionDetail(0);
                    myWorkingRealm.myAttr = getnSessionAttributes(newURL, myRealm.myAttr.getKeyStorePath(), myRealm.myAttr.getKeyStorePass(),
                                    myRealm.myAttr.getKeyStoreCert(), myRealm.myAttr.getTrustStorePath(), myRealm.myAttr.getTrustStorePass(),
                                    myRealm.myAttr.getEnabledCiphers(), myRealm.myAttr.getSSLProtocol());
                }
                catch (Exception e1)
                {
                }
            }
        }

    }

    private void close()
    {
        // Deregisters first on both paths. If the parent has closed, the working node is closed
        // too and no waiter is woken.
        myRealm.delCloseListener(this);
        if (closed)
        {
            myWorkingRealm.close();
            return;
        }
        synchronized (myWorkingRealm.myCompletedObject)
        {
            // Wakes threads waiting on the working node's completion object. For a mounted realm,
            // it then moves the node under the node found at the mount point's parent path, looked
            // up from the root: /a/b gives /a. If no node is found, the current parent is kept.
            myWorkingRealm.myCompletedObject.notifyAll();

            try
            {
                String mountPoint = null;
                nRealm r = myWorkingRealm.getRealm();
                if (r != null)
                {
                    mountPoint = r.getMountPoint();
                }
                if (mountPoint != null)
                {
                    String newPos = mountPoint.substring(0, mountPoint.lastIndexOf("/"));
                    nRealmNode rn = (nRealmNode) myWorkingRealm.getRootNode();
                    nNode finalNode = rn.findNode(newPos, false);
                    if (finalNode != null)
                    {
                        myWorkingRealm.myParent = finalNode;
                    }
                }
            }
            catch (nAdminIllegalArgumentException ex)
            {
                // handle silently
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            process();
        }
        catch (Exception ex)
        {
            nConstants.logger.error(ex);
        }
        finally
        {
            // For "normal" completion and for exception handling
            close();
            // Decremented after close, so haveAllCompleted turns true only once cleanup is done.
            myActiveCount.decrementAndGet();
        }
    }

    private static String[] constructSessionURL(nSecureRealm r)
    {
        // Each connection keeps its position in the first part of the result. There, nhp and nhps
        // entries are replaced by nsp and nsps URLs with the same host, port and file. The
        // original strings are appended after all of them, followed by every shm entry.
        String[] sessionURL = new String[r.getConnections().size()];
        List<String> nHPs = new ArrayList<String>();
        List<String> shm = new ArrayList<String>();
        for (int y = 0; y < r.getConnections().size(); y++)
        {
            sessionURL[y] = r.getConnections().elementAt(y).toString();
            fConnectionDetails details = (fConnectionDetails) r.getConnections().elementAt(y);
            if (details.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp)
            {
                nHPs.add(details.toString());
                sessionURL[y] = fConnectionDetails.getURL(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp.toString(), details.getHost(), details.getPort(), details.getFile());
            }
            if (details.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps)
            {
                nHPs.add(details.toString());
                sessionURL[y] = fConnectionDetails.getURL(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps.toString(), details.getHost(), details.getPort(), details.getFile());
            }
            if (details.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm)
            {
                shm.add(details.toString());
            }
        }
        // The length is the connection count plus the nhp and nhps entries plus the shm entries.
        // For one nhp and one shm connection, the result is the nsp form, the shm string, the
        // original nhp string, then the shm string again.
        String[] realmURLs = new String[sessionURL.length + nHPs.size() + shm.size()];
        int n = 0;
        for (int x = 0; x < sessionURL.length; x++)
        {
            realmURLs[n++] = sessionURL[x];
        }
        for (int x = 0; x < nHPs.size(); x++)
        {
            realmURLs[n++] = nHPs.get(x);
        }
        for (int x = 0; x < shm.size(); x++)
        {
            realmURLs[n++] = shm.get(x);
        }
        return realmURLs;
    }
}
