package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

/**
 * Creates admin sessions. They are recorded with the other vended sessions, so
 * close (inherited from nSessionFactory) closes and forgets them the same way.
 */
public class nAdminSessionFactory extends nSessionFactory
{
    /**
     * Creates an admin session as the environment's user, with no password.
     */
    public static nAdminSession createAdmin(nSessionAttributes aAttributes) throws nIllegalArgumentException
    {
        return createAdmin(aAttributes, null, fEnvironment.getUsername(), null);
    }

    /**
     * Creates an admin session.
     * @param aHandler told when the session is lost and reconnected; may be null
     */
    public static nAdminSession createAdmin(nSessionAttributes aAttributes, nReconnectHandler aHandler, String aUserName, String aPassword) throws nIllegalArgumentException
    {
        if (aAttributes == null)
        {
            throw new nIllegalArgumentException("Null nSessionAttributes supplied");
        }
        nAdminSession session = new nAdminSession(aAttributes, aHandler, aUserName, aPassword);
        recordSession(session);
        return session;
    }
}
