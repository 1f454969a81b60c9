// Stand-in for com.softwareag.security.jaas.login.SagCallbackHandler, the JAAS callback handler of
// an outside JAAS helper library that no public registry serves. It answers the standard name and
// password callbacks from a SagCredentials object, and hands the whole object to
// SagAbstractLoginModule subclasses.
package com.softwareag.security.jaas.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SagCallbackHandler implements CallbackHandler
{
    private final SagCredentials myCredentials;

    public SagCallbackHandler(SagCredentials aCredentials)
    {
        myCredentials = aCredentials;
    }

    /**
     * @return the credentials this handler answers from
     */
    public SagCredentials getCredentials()
    {
        return myCredentials;
    }

    public void handle(Callback[] aCallbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback cb : aCallbacks)
        {
            if (cb instanceof NameCallback)
            {
                ((NameCallback) cb).setName(myCredentials.getUserName());
            }
            else if (cb instanceof PasswordCallback)
            {
                // PasswordCallback keeps a copy of its own
                ((PasswordCallback) cb).setPassword(myCredentials.getPassword());
            }
            else
            {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
