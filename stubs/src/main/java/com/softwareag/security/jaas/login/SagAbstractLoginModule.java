// Stand-in for com.softwareag.security.jaas.login.SagAbstractLoginModule, the base JAAS login
// module of an outside JAAS helper library that no public registry serves. A subclass only checks
// the credentials (authenticate); this class fetches them from the callback handler, and on commit
// puts them among the subject's private credentials and, if asked to, adds a user principal.
package com.softwareag.security.jaas.login;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class SagAbstractLoginModule implements LoginModule
{
    /** Login module option that sets createUserPrincipal */
    private static final String OPTION_CREATE_USER_PRINCIPAL = "create_user_principal";

    /** "true" makes commit add a principal named after the authenticated user */
    protected String createUserPrincipal;

    private Subject mySubject;
    private CallbackHandler myCallbackHandler;
    private SagCredentials myCredentials;
    private Principal myPrincipal;
    private boolean mySucceeded;

    /**
     * Called from initialize, once the options are read.
     */
    protected abstract void initConfiguration();

    /**
     * @param aCredentials the credentials to check
     * @return true if they are valid
     * @throws LoginException if they cannot be checked
     */
    protected abstract boolean authenticate(SagCredentials aCredentials) throws LoginException;

    public void initialize(Subject aSubject, CallbackHandler aHandler, Map<String, ?> aSharedState, Map<String, ?> anOptions)
    {
        mySubject = aSubject;
        myCallbackHandler = aHandler;
        Object opt = anOptions == null ? null : anOptions.get(OPTION_CREATE_USER_PRINCIPAL);
        createUserPrincipal = opt == null ? null : opt.toString();
        initConfiguration();
    }

    public boolean login() throws LoginException
    {
        mySucceeded = false;
        SagCredentials creds = getCredentials();
        if (!authenticate(creds))
        {
            throw new FailedLoginException("Authentication failed for user=" + creds.getUserName());
        }
        myCredentials = creds;
        mySucceeded = true;
        return true;
    }

    /**
     * Takes the credentials from a SagCallbackHandler, or builds them from the name and password
     * callbacks of any other handler.
     */
    private SagCredentials getCredentials() throws LoginException
    {
        if (myCallbackHandler == null)
        {
            throw new LoginException("No callback handler to obtain credentials");
        }
        if (myCallbackHandler instanceof SagCallbackHandler)
        {
            SagCredentials creds = ((SagCallbackHandler) myCallbackHandler).getCredentials();
            if (creds == null)
            {
                throw new LoginException("No credentials supplied");
            }
            return creds;
        }
        NameCallback nc = new NameCallback("username: ");
        PasswordCallback pc = new PasswordCallback("password: ", false);
        try
        {
            myCallbackHandler.handle(new Callback[] { nc, pc });
        }
        catch (IOException | UnsupportedCallbackException e)
        {
            throw new LoginException("Failed to obtain credentials - " + e);
        }
        SagCredentials creds = new SagCredentials();
        creds.setUserName(nc.getName());
        creds.setPassword(pc.getPassword());
        pc.clearPassword();
        return creds;
    }

    public boolean commit() throws LoginException
    {
        if (!mySucceeded)
        {
            return false;
        }
        if (mySubject.isReadOnly())
        {
            throw new LoginException("Subject is read-only");
        }
        if (!mySubject.getPrivateCredentials().contains(myCredentials))
        {
            mySubject.getPrivateCredentials().add(myCredentials);
        }
        if ("true".equalsIgnoreCase(createUserPrincipal) && myCredentials.getUserName() != null)
        {
            myPrincipal = new UserPrincipal(myCredentials.getUserName());
            mySubject.getPrincipals().add(myPrincipal);
        }
        return true;
    }

    public boolean abort() throws LoginException
    {
        if (!mySucceeded)
        {
            return false;
        }
        logout();
        return true;
    }

    /**
     * Removes the principal this module added. The credentials stay with the subject, so the
     * caller can still pass them on after logging out.
     */
    public boolean logout() throws LoginException
    {
        if (myPrincipal != null && !mySubject.isReadOnly())
        {
            mySubject.getPrincipals().remove(myPrincipal);
        }
        myPrincipal = null;
        myCredentials = null;
        mySucceeded = false;
        return true;
    }

    /**
     * The principal of an authenticated user.
     */
    private static final class UserPrincipal implements Principal, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String myName;

        UserPrincipal(String aName)
        {
            myName = aName;
        }

        public String getName()
        {
            return myName;
        }

        public boolean equals(Object o)
        {
            return o instanceof UserPrincipal && myName.equals(((UserPrincipal) o).myName);
        }

        public int hashCode()
        {
            return myName.hashCode();
        }

        public String toString()
        {
            return "UserPrincipal[" + myName + "]";
        }
    }
}
