package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;

/**
 * Implementation of a nFilterEvent to allow filtering by
 * subject at the fanout level
 *
 */
public final class nSubjectFiltering implements nFilterEvent
{
    private      byte[] subscriber = null;
    private      byte[][] subscribers = null;
    private      ByteArrayWrapper subscriberWrappper = null;
    private      ByteArrayWrapper[] subscriberWrapppers = null;
    private      byte[] host = null;
    private      boolean domainWildCard = false;
    private      int id = -1;
    private      boolean hasFilter = false;
    private      boolean multipleUser = false;
    
    /**
     * Builds the filter from the subscriber details in the event header
     */
    public nSubjectFiltering(nPublished event)
    {
        // A null event leaves hasFilter false, so canSend accepts every connection.
        if (event == null) return;
        hasFilter = false;
        if (event.getHeader() != null)
        {
            try
            {
                nHeader header = event.getHeader();
                id = header.getSubId();
                host = header.getSubHost();
                multipleUser = header.isSubNameArray();
                if (multipleUser)
                {
                    subscribers = header.getSubNames();
                }
                else
                {
                    subscriber = header.getSubName();
                }
                // A leading '*' marks a suffix match. "*" on its own removes the host filter.
                // "*.example.com" keeps ".example.com" and sets domainWildCard.
                if (host != null && host.length > 0 && host[0] == '*')
                {
                    if (host.length == 1)
                    {
                        host = null;
                    }
                    else
                    {
                        domainWildCard = true;
                        byte[] newHost = new byte[host.length - 1];
                        System.arraycopy(host,1,newHost,0,newHost.length);
                        host = newHost;
                    }
                }
            }
            catch (Throwable t)
            {
                // A failure reading the header is only logged. The fields read before the failure
                // still decide the filter.
                fLogger.println(t);
            }
            // An id of 0 means the filter does not select a connection by id.
            if ((subscriber != null) || (subscribers != null) || (host != null) || (id != 0))
            {
                hasFilter = true;
            }
        }
    }
    
    /**
     * Determines whether this event is user only or not
     * @return true if filtered by user name(s) only
     */
    public boolean isUserOnly()
    {
        return ((subscriber != null) || (subscribers != null)) && (host == null);
    }
    
    /**
     * Is this event using multiple subscribers
     * @return true if multiple subscriber names are set
     */
    public boolean isMultipleUser()
    {
        return multipleUser;
    }
    
    /**
     * Gets the subscriber name for the event
     * @return the subscriber name
     */
    public ByteArrayWrapper getUser()
    {
        // Built on the first call and cached. subscriber is only set when the header did not carry
        // a name array.
        if (subscriberWrappper == null)
        {
            subscriberWrappper = new ByteArrayWrapper(subscriber);
        }
        return subscriberWrappper;
    }
    
    /**
     * Gets all subscriber names for the event
     * @return the subscriber names
     */
    public ByteArrayWrapper[] getUsers()
    {
        // Built on the first call and cached. subscribers is only set when isMultipleUser() is
        // true.
        if (subscriberWrapppers == null)
        {
            subscriberWrapppers= new ByteArrayWrapper[subscribers.length];
            for (int i=0;i<subscribers.length;i++)
            {
                subscriberWrapppers[i] = new ByteArrayWrapper(subscribers[i]);
            }
        }
        return subscriberWrapppers;
    }    
    
    /**
     * Can the event be sent to the connection
     * @param conn connection to test against
     * @return true if it can, false otherwise
     */
    public boolean canSend(fBaseConnection conn)
    {
        boolean result = true;
        if (hasFilter)
        {
            // A subscriber id takes precedence over everything else. Names and host are not
            // checked.
            if (id != 0)
            {
                return (conn.getUniqueId() == id);
            }
            fSubject principals = null;
            // For queue request connections, the remote peer's subject is used rather than the
            // local one.
            if (!(conn instanceof nQueueRequestConnection))
            {
                principals = conn.getSubject();
            }
            else
            {
                principals = ((nQueueRequestConnection) conn).getRemoteSubject();
            }

            // For queue request connections, the remote user and host bytes are compared. The host
            // is checked only after the name has matched. The subscribers array is compared
            // against the remote user and against principals from index 1 upward.
            if (conn instanceof nQueueRequestConnection)
            {
                nQueueRequestConnection nqConn = ((nQueueRequestConnection)conn);
                byte[] user = nqConn.getRemoteSubjectBytes();
                byte[] srcHost = nqConn.getRemoteHostBytes();
                if (subscriber != null)
                {
                    result = equals(subscriber,user);
                }
                if (subscribers != null)
                {
                    result = isSubscriber(user);
                }
                if ((host != null) && result)
                {
                    if (domainWildCard)
                    {
                        result = domainWildCard(host,srcHost);
                    }
                    else
                    {
                        result = equals(host,srcHost);
                    }
                }
                
                // Check the users
                int principalCount = 1;
                if (principals != null)
                {
                    principalCount = principals.getNumberOfPrincipals();
                }
                // Extra principals, from index 1 onward, are tried only after the first comparison
                // has failed.
                if (!result && principalCount > 1)
                {
                    for (int i = 1;i < principals.getNumberOfPrincipals();i++)
                    {
                        user = principals.getPrincipalByte(i);
                        if (subscriber != null)
                        {
                            result = equals(subscriber,user);
                        }
                        if (result)
                        {
                            break;
                        }
                        if (subscribers != null)
                        {
                            result = isSubscriber(user);
                        }
                    }
                }
                return result;
            }
            
            // A connection without a subject passes the filter.
            if (conn.getSubject() == null)
            {
                return result;
            }
            byte[] user = conn.getSubject().getUserByte();
            if (subscriber != null)
            {
                result = equals(subscriber,user);
            }
            if (subscribers != null)
            {
                result = isSubscriber(user);
            }
            
            // Check the users
            int principalCount = 1;
            if (principals != null)
            {
                principalCount = principals.getNumberOfPrincipals();
            }
            if (!result && principalCount > 1)
            {
                for (int i = 1;i < principals.getNumberOfPrincipals();i++)
                {
                    user = principals.getPrincipalByte(i);
                    if (subscriber != null)
                    {
                        result = equals(subscriber,user);
                    }
                    if (result)
                    {
                        break;
                    }
                    if (subscribers != null)
                    {
                        result = isSubscriber(user);
                    }
                }
            }
            
            
            // The host is checked last, and only when a user has matched.
            if ((host != null) && result)
            {
                byte[] fromHost = conn.getSubject().getHostByte();
                if (domainWildCard)
                {
                    result = domainWildCard(host,fromHost);
                }
                else
                {
                    result = equals(host,fromHost);
                }
            }
           
        }
        return result;
    }

    /**
     * Is the user one of the subscriber names
     * @param user user name bytes
     * @return true if any subscriber name equals it
     */
    private boolean isSubscriber(byte[] user)
    {
        for (byte[] potential : subscribers)
        {
            if (equals(potential,user))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * String compare but working on bytes
     * @param a array 1
     * @param b array 2
     * @return true if they are the same
     */
    private static boolean equals(byte[] a, byte[] b)
    {
        if (a.length != b.length)
        {
            return false;
        }
        for (int i = 0;i < a.length;i++)
        {
            if (a[i] != b[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * There is support for host like *.example.com where 
     * names like udp.example.com would match. this is not
     * a standard wildcard as it does not use "."s as part of
     * the match. 
     * 
     * @param sample string to match eg *.example.com
     * @param against hostname to test against eg udp.example.com
     * @return true if they mathc, false otherwise
     */
    private static boolean domainWildCard(byte[] sample, byte[] against)
    {
        if (sample.length > against.length)
        {
            return false;
        }
        // Compares the tail of against with sample. For example, ".example.com" (12 bytes) against
        // "udp.example.com" (15 bytes) starts at index 3.
        int pos = against.length - sample.length;
        int toMatch = 0;
        for (int i = pos; i < against.length;i++)
        {
            if (against[i] != sample[toMatch++])
            {
                return false;
            }
        }
        return true;
    }
}
