package com.zalvavio.foundation.authentication;

/**
 * What a single sign-on interceptor found in a request: the user it vouches for, with a session
 * token if it has one, or else where to send the browser to sign on. Any of them may be null.
 */
public class fSSUser
{
    private final String myUsername;
    private final String myToken;
    private final String myRedirectURL;

    public fSSUser(String username, String token, String redirectURL)
    {
        myUsername    = username;
        myToken       = token;
        myRedirectURL = redirectURL;
    }

    /**
     * @return the signed-on user, or null when the request carries none
     */
    public String getUsername()
    {
        return myUsername;
    }

    public String getToken()
    {
        return myToken;
    }

    /**
     * @return where to send a request without a signed-on user, or null
     */
    public String getRedirectURL()
    {
        return myRedirectURL;
    }
}
