/*
 * Guards HTTP plugin requests with realm-based authentication. createInstance turns a
 * configuration table into an instance: it parses AuthParameters with loadHash and builds the
 * authenticator and an optional interceptor in the constructor. It then fills the group and role
 * lists and sets the cookie, reload and token flags. isValid is the per-request entry point: it
 * tries the interceptor first and otherwise checks the Basic header through validate, which logs
 * the user in and applies the group and role lists. Rejections send a 401 through challenge and
 * throw, and successes add user headers and cookies; main copies users between two configured
 * stores.
 */
package com.zalvavio.nirvana.server.plugins.modules;

import com.zalvavio.foundation.authentication.fAuthenticator;
import com.zalvavio.foundation.authentication.fAuthenticatorFactory;
import com.zalvavio.foundation.authentication.fGroup;
import com.zalvavio.foundation.authentication.fPermission;
import com.zalvavio.foundation.authentication.fSSInterceptor;
import com.zalvavio.foundation.authentication.fSSInterceptorFactory;
import com.zalvavio.foundation.authentication.fSSUser;
import com.zalvavio.foundation.authentication.fUser;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.server.plugins.Cookie;
import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Authentication
{
    /**
     * Indexed by myMode, so BASIC and DIGEST must equal the positions of "Basic" and "Digest";
     * challenge and getAuthType both read it.
     */
    private String[] sTypes = { "Basic", "Digest" };
    public static final int BASIC = 0;
    public static final int DIGEST = 1;
    private String myRealm;
    private int myMode;
    private fAuthenticator myUsers;
    private fSSInterceptor myInterceptor;
    /**
     * When true, validate reloads the users before each header check; createInstance writes the
     * value in use back into the configuration when the key is blank or absent.
     */
    private boolean myDynamicReloadFlag = false;
    /**
     * Defaults to true. It controls the AUTHUSER, USERHOME and USERROLE cookies and whether
     * validate records the username on the stream.
     */
    private boolean myAddUserCookie = true;
    /**
     * Filled by createInstance from the comma-separated GroupNames and RoleNames keys after
     * construction. When either list is non-empty, a user must be in one listed group or hold one
     * listed role.
     */
    private Vector myGroupNames;
    private Vector myRoleNames;
    /**
     * The flag is set when AuthParameters holds a Token key. The value then decides token
     * generation for every Basic request in place of the per-request Token parameter, and also
     * whether isValid moves the token into a TOKEN cookie.
     */
    private boolean myPermanentRequestTokenFlag = false;
    private boolean myPermanentRequestTokenValue = false;

    /**
     * Dissect a string of key values pairs into a hashtable These are in the
     * format &lt;key&gt;&lt;space&gt;&lt;=&lt;space&gt;&lt;value&gt; or just
     * &lt;key&gt;=&lt;value&gt;
     * 
     * @param th
     *            the Hashtable to load into
     * @param raw
     *            the string of data
     */
    public static void loadHash(String raw, Hashtable th)
    {
        // Splitting on spaces handles both forms. For "a=1 b = 2 c 3", "a=1" is split at its first
        // '='; "b" takes the next token, skips the lone "=" and takes "2"; and "c" takes "3". A
        // token such as "b=" gives an empty value and the next token is read as a new key; a key
        // with nothing after it throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(raw, " ");
        String key = "";
        String value = "";
        while (st.hasMoreElements())
        {
            key = (String) st.nextElement();
            if (key.indexOf("=") != -1)
            {
                value = key.substring(key.indexOf("=") + 1);
                key = key.substring(0, key.indexOf("="));
            }
            else
            {
                value = (String) st.nextElement();
                if (value.equalsIgnoreCase("="))
                {
                    value = (String) st.nextElement();
                }
            }

            // A repeated key replaces the earlier value.
            th.put(key, value);
        }
    }

    /**
     * This creates the actual Object by reading the configuration Hashtable
     * which has been loaded from a properties file.
     * 
     * @param conf
     *            the configuration hastable
     * @return the Autentication object which can be used to perform
     *         authentication checks
     */
    public static Authentication createInstance(Hashtable conf)
    {
        // Stays null, and is returned as null, when AuthParameters or Security Realm is missing or
        // blank, or when anything in the outer block throws, including loadHash or the
        // constructor.
        Authentication a = null;
        try
        {
            String realm = "";
            String className = "";
            String pars = "";
            Vector list = null;
            if (conf.containsKey("Authenticator"))
            {
                className = (String) conf.get("Authenticator");
            }
            if (conf.containsKey("AuthParameters"))
            {
                pars = (String) conf.get("AuthParameters");
            }
            if (conf.containsKey("Security Realm"))
            {
                realm = conf.get("Security Realm").toString();
            }

            if ((pars.trim().length() > 0) && (realm.trim().length() > 0))
            {
                Hashtable table = new Hashtable();
                if (pars != null)
                {
                    loadHash(pars, table);
                }

                // An empty Authenticator name becomes null, so the constructor asks the factory
                // for its default authenticator.
                if (className.length() == 0)
                {
                    className = null;
                }

                a = new Authentication(className, realm, table, BASIC);
                // check for the permanent request token
                if (table.get("Token") != null)
                {
                    // Boolean.valueOf gives true only for "true" in any letter case, so any other
                    // Token text sets the value false while the flag stays set.
                    a.myPermanentRequestTokenFlag = true;
                    try
                    {
                        a.myPermanentRequestTokenValue = Boolean.valueOf((String) table.get("Token")).booleanValue();
                    }
                    catch (Throwable t)
                    {
                    }
                }

                // check to see if we need to add the dynamic reload
                try
                {
                    if (conf.containsKey("ReloadUserFileDynamically"))
                    {
                        String tmp = conf.get("ReloadUserFileDynamically").toString();
                        // A blank or missing value is replaced in conf by the current default, so
                        // the caller's own table ends up showing the setting in use.
                        if (tmp.trim().length() > 0)
                        {
                            a.setDynamicReload(Boolean.valueOf(tmp).booleanValue());
                        }
                        else
                        {
                            conf.put("ReloadUserFileDynamically", "" + a.myDynamicReloadFlag);
                        }
                    }
                    else
                    {
                        conf.put("ReloadUserFileDynamically", "" + a.myDynamicReloadFlag);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // check to see if we need to add the user name as a cookie
                try
                {
                    // Same rule as the reload setting: a blank or absent value writes the default
                    // true back into conf.
                    if (conf.containsKey("AddUserAsCookie"))
                    {
                        String tmp = conf.get("AddUserAsCookie").toString();
                        if (tmp.trim().length() > 0)
                        {
                            a.myAddUserCookie = Boolean.valueOf(tmp).booleanValue();
                        }
                        else
                        {
                            conf.put("AddUserAsCookie", "" + a.myAddUserCookie);
                        }
                    }
                    else
                    {
                        conf.put("AddUserAsCookie", "" + a.myAddUserCookie);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Get any groupnames
                try
                {
                    if (conf.containsKey("GroupNames"))
                    {
                        String tmp = (String) conf.get("GroupNames");
                        if (tmp != null)
                        {
                            // Tokens are not trimmed, so in "admins, users" the second name is "
                            // users" with its leading space. isValid and validate compare names
                            // with equals, so it must match a group name exactly.
                            StringTokenizer st = new StringTokenizer(tmp, ",");
                            while (st.hasMoreTokens())
                            {
                                String s = (String) st.nextElement();
                                a.myGroupNames.addElement(s);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Get any role names
                try
                {
                    if (conf.containsKey("RoleNames"))
                    {
                        String tmp = (String) conf.get("RoleNames");
                        if (tmp != null)
                        {
                            // Role names are stored as given; hasRole looks each one up by name in
                            // the authenticator when a request is checked.
                            StringTokenizer st = new StringTokenizer(tmp, ",");
                            while (st.hasMoreTokens())
                            {
                                String s = (String) st.nextElement();
                                a.myRoleNames.addElement(s);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception vle)
        {
            vle.printStackTrace();
        }
        return a;
    }

    /**
     * Return a hashtable of name/description pairs which should be displayed to
     * the user when requesting configuration options for this processor
     * 
     * @return a Hastable of name/description pairs
     */
    public static Hashtable getConfigurationNames(Hashtable h)
    {
        // Puts one description in the caller's table for each key that createInstance reads, and
        // returns that same table.
        h.put("Authenticator", "Name of authenticator to use, leave to use default, else classname to use");
        h.put("AuthParameters", "List of key=value string which is passed to the authenticators init function");
        h.put("Security Realm", "Name of the authentication realm");
        h.put("ReloadUserFileDynamically", "Choose true to have the user file get reloaded on each auth request");
        h.put("AddUserAsCookie", "Add the username to the sessions cookies");
        h.put("GroupNames", "A comma seperated list of groups which the user must be a member of at least one to be granted access");
        h.put("RoleNames", "A comma seperated list of roles which the user must have at least one of to be granted access");
        return h;
    }

    /**
     * Constructs a new Authenticator instance
     * 
     * @param className
     *            the classname of the fAuthenticator instance to use to check
     *            the credentials
     * @param sRealm
     *            the name of the realm which we want to authenticate users on
     * @param th
     *            the Hashtable of key value pairs which we want to pass to the
     *            fAuthenticator instance
     * @param type
     *            the type of authentication to perform (Non functional atm)
     * @throws IOException
     */
    public Authentication(String className, String sRealm, Hashtable th, int type) throws IOException
    {
        myRealm = sRealm;
        // These writers are set through static calls on fAuthenticator, so each new instance
        // points them at the plugin manager's current logs.
        fAuthenticator.setLogWriter(nPluginManager.getPluginLog());
        fAuthenticator.setErrorWriter(nPluginManager.getErrorLog());
        fAuthenticator.setAccessWriter(nPluginManager.getAccessLog());
        // With no class name, the factory picks the authenticator from the parameters alone. With
        // a name, a load failure is logged and construction goes on with myUsers left null.
        if (className == null)
        {
            myUsers = fAuthenticatorFactory.getInstance().getAuthenticator(th);
        }
        else
        {
            try
            {
                myUsers = fAuthenticatorFactory.getInstance().getAuthenticator(className, th);
                nPluginManager.logPluginMessage("Authentication successfully loaded " + myUsers.getName() + ", a " + className);
            }
            catch (Throwable t)
            {
                nPluginManager.logPluginException("Authentication unable to load Auth handler " + className);
                nPluginManager.logPluginException(t);
            }
        }

        // Have we got any interceptors which should perform the auth itself
        if (th.containsKey("SSInterceptor"))
        {
            String ssName = (String) th.get("SSInterceptor");
            try
            {
                myInterceptor = fSSInterceptorFactory.getInstance().getSSInterceptor(ssName, th);
                nPluginManager.logPluginMessage("Authentication successfully loaded " + myInterceptor.getName() + ", a " + ssName);
            }
            catch (Throwable t)
            {
                nPluginManager.logPluginMessage("Authentication unable to load SSInterceptor handler " + ssName);
                nPluginManager.logPluginException(t);
            }
        }
        myMode = type;
        // The lists are created after the authenticators, and createInstance adds the configured
        // names only once construction returns.
        myGroupNames = new Vector();
        myRoleNames  = new Vector();
    }

    /**
     * Cleanup the instance
     */
    public void close()
    {
        // Hands the authenticator and, when one was loaded, the interceptor back to the factories
        // that created them.
        fAuthenticatorFactory.getInstance().close(myUsers);
        if (myInterceptor != null)
        {
            fSSInterceptorFactory.getInstance().close(myInterceptor);
        }
    }

    /**
     * Checks whether the request carries a valid user, either through the
     * interceptor or through the request's authentication header
     */
    public synchronized boolean isValid(nHTTPInputStream stream, nHTTPOutputStream resp,String cookiePath) throws Exception
    {
        // Returns true on success and false only after a 302 redirect; every other rejection sends
        // a 401 through challenge and throws. The method is synchronized, so requests on one
        // instance are checked one at a time.
        if (myInterceptor != null)
        {
            // The interceptor reads the user from the request headers and parameters. With no
            // username, a redirect URL sends the client there; with neither a username nor a
            // redirect, the header check below runs.
            fSSUser fssu = myInterceptor.getSSUser(stream.getHeaders(),stream.getParameters());
            String su = fssu.getUsername();
            if (su != null)
            {
                boolean fail = true;
                // A token is appended to the recorded name, so user "alice" with token "T1" is
                // stored as "alice_T1", while the lookup below uses plain "alice".
                if (fssu.getToken() != null)
                {
                    stream.setUsername(su+"_"+fssu.getToken());
                }
                else
                {
                    stream.setUsername(su);
                }
                // Ensure the user is in the required list
                fUser auser = myUsers.getUser(su);
                if (auser == null)
                {
                    nPluginManager.logPluginException("User "+su+" is not a known user");
                    throw challenge(resp);
                }
                // With neither list configured, any known user the interceptor names is accepted.
                if((myGroupNames.size() > 0) || (myRoleNames.size() > 0))
		{
                    Enumeration e = auser.getGroups();
                    // The group loop stops at the first listed group. The role loop runs even when
                    // a group already matched, and clearing fail once is enough.
                    while(e.hasMoreElements() && fail)
                    {
                        fGroup group = (fGroup)e.nextElement();
                        for(int i=0;i<myGroupNames.size();i++)
                        {
                            if(myGroupNames.elementAt(i).equals(group.getName()))
                            {
                                fail = false;
                                break;
                            }
                        }
                    }
                    BitSet perms = auser.getPermissions();
                    for(int i=0;i<myRoleNames.size();i++)
                    {
                        if(hasRole(perms, (String)myRoleNames.elementAt(i)))
                        {
                            fail = false;
                            break;
                        }
                    }
                    // A redirect URL from the interceptor takes precedence over the 401 challenge
                    // for a user outside the lists.
                    if(fail && fssu.getRedirectURL() != null)
                    {
                        resp.setStatusCode(302);
                        resp.setHeader("Location",fssu.getRedirectURL());
                        resp.flush();
                        return false;
                    }
                    if(fail)
                    {
                        nPluginManager.logPluginException("User "+su+" is not a member of the required groups or roles");
                        throw challenge(resp);
                    }
                }
                /*
                 * Add a cookie if we've been instructed to
                 */
                if(myAddUserCookie)
                {
                    // Here the cookies depend only on myAddUserCookie; the header path below also
                    // requires a non-null cookiePath.
                    addUserCookie(resp, cookiePath, su);
                }
                // validate sets the same three headers for header logins, giving the client the
                // user's home id, description and total permissions.
                resp.setHeader("homeId",""+auser.getHomeId());
                resp.setHeader("userDesc",auser.getDescription());
                resp.setHeader("userPerms",""+auser.getTotalPermissions().toString());
                return true;

            }
            else if (fssu.getRedirectURL() != null)
            {
                resp.setStatusCode(302);
                resp.setHeader("Location",fssu.getRedirectURL());
                resp.flush();
                return false;
            }
        }

        // Reached when there is no interceptor, or when it named no user and gave no redirect.
        String auth = stream.getRemoteAuthentication();
        // A request without credentials always gets the 401 challenge, which prompts the client to
        // send them.
        if (auth == null)
        {
            throw challenge(resp);
        }

        // validate returns true or false without throwing. On false, the name decoded from the
        // header, or "unknown", is logged before the challenge.
        boolean valid = validate(auth,stream,resp);
        if(!valid)
        {
            nPluginManager.logPluginException("User "+getUsernameFromAuthString(auth)+" failed to login");
            throw challenge(resp);
        }
        // valid is always true from here on. The token that validate put in the token header is
        // moved into a TOKEN cookie only when the permanent Token setting is true; a token
        // requested by parameter stays in the header.
        if (valid&&(cookiePath != null)&&(myPermanentRequestTokenValue))
        {
            addTokenCookie(resp, cookiePath, resp.getHeader("token"));
            resp.removeHeader("token");//Do not set this as a header for all requests
        }

        if (valid&&(cookiePath != null)&&(myAddUserCookie))
        {
            // Any cookie string containing AUTHUSER counts, with its value taken after the first
            // '='; with several such cookies, the last one wins. The cookie is resent only when
            // absent or when the name differs ignoring case, which is logged as a session change.
            String[] cookies = stream.getCookies();
            String existingUser = null;
            if (cookies != null)
            {
                for (int i = 0; i < cookies.length; i++)
                {
                    if (cookies[i].indexOf("AUTHUSER") != -1)
                    {
                        existingUser = cookies[i].substring(cookies[i].indexOf("=") + 1);
                    }
                }
            }
            if (existingUser == null)
            {
                addUserCookie(resp, cookiePath, stream.getUsername());
            }
            else if ((stream.getUsername() != null) && (!stream.getUsername().equalsIgnoreCase(existingUser)))
            {
                addUserCookie(resp, cookiePath, stream.getUsername());
                nPluginManager.logPluginMessage("Session username changed from " + existingUser + " to " + stream.getUsername());
            }
        }
        return valid;
    }

    /**
     * The authenticator that holds the users and checks their passwords
     */
    public fAuthenticator getAuthenticator()
    {
        return myUsers;
    }

    /**
     * Get the Realm name
     * 
     * @return the name of the authentication realm
     */
    public String getRealm()
    {
        return myRealm;
    }

    public String decodeUser(nHTTPInputStream stream)
    {
        // Needs an authentication value with a space after the scheme and, once decoded, a ':'.
        // Returns the trimmed part before the first ':', for example "alice" from decoded
        // "alice:secret", and null for other schemes or in DIGEST mode.
        String auth = stream.getRemoteAuthentication();
        String type = "";
        int tInd = auth.indexOf(" ");
        if (tInd != -1)
        {
            type = auth.substring(0, tInd).trim();
        }

        if (type.startsWith("Basic") && (myMode == BASIC))
        {
            String userName = auth.substring(tInd + 1);
            String msg = new String(Base64.decode(userName));
            if (msg != null)
            {
                return msg.substring(0, msg.indexOf(":")).trim();
            }
        }
        return null;
    }

    private String getUsernameFromAuthString(String auth)
    {
        // Called only for the failed-login log line. It falls back to "unknown" when the decoded
        // text has no ':', so logging a malformed header still yields a name.
        String msg = "unknown";
        String userName = auth.substring(auth.indexOf(" ") + 1);
        String decoded = new String(Base64.decode(userName));
        if (decoded.indexOf(":") != -1)
        {
            msg = decoded.substring(0, decoded.indexOf(":")).trim();
        }
        return msg;
    }

    protected boolean validate(String auth,nHTTPInputStream stream,nHTTPOutputStream resp)
    {
        // The reload runs while holding the authenticator's monitor. An IOException is logged and
        // the check continues with the users already loaded.
        if (myDynamicReloadFlag)
        {
            synchronized (myUsers)
            {
                try
                {
                    myUsers.reload();
                }
                catch (IOException ioe)
                {
                    nPluginManager.logPluginException("Error during dynamic reload of users \n");
                    nPluginManager.logPluginException(ioe);
                }
            }
        }
        String type = "";
        
        try
        {
            // If we're in digest mode we don't know if its basic authentication yet
            // we might be in no auth at all mode
            int tInd = auth.indexOf(" ");
            if (tInd != -1)
            {
                type = auth.substring(0, tInd).trim();
            }

            // Only "Basic" credentials in BASIC mode are checked; any other scheme, or DIGEST
            // mode, returns false, which isValid turns into a 401.
            if (type.startsWith("Basic") && (myMode == BASIC))
            {
                boolean generateToken = false;
                // A permanent Token setting overrides the request and the parameter is ignored.
                // Without that setting, any Token parameter, whatever its value, asks for a token.
                if (myPermanentRequestTokenFlag)
                {
                    generateToken = myPermanentRequestTokenValue;
                }
                else
                {
                    try
                    {
                        Object tk = stream.getParameter("Token");
                        generateToken = (tk != null);
                    }
                    catch (Throwable t)
                    {
                    }
                }

                String userName = auth.substring(auth.indexOf(" ") + 1);
                String msg = new String(Base64.decode(userName));
                if (msg != null)
                {
                    // The split is at the first ':', so decoded "bob:a:b" gives user "bob" and
                    // password "a:b". Both parts are trimmed, so surrounding spaces in the
                    // password are dropped.
                    String un = msg.substring(0, msg.indexOf(":")).trim();
                    String pw = msg.substring(msg.indexOf(":") + 1).trim();
                    fUser auser = myUsers.getUser(un);
                    if (auser == null)
                    {
                        return false;
                    }
                    // A null result means the password was refused. The group and role check below
                    // can also clear it, so token != null is the single success test.
                    String token = auser.login(pw,generateToken,stream.getHeaders());

                    // Check that the user is allowed to get access via roles or
		    // groups
		    if((token != null) && ((myGroupNames.size() > 0) || (myRoleNames.size() > 0)) )
		    {
                        boolean fail = true;
                        Enumeration e = auser.getGroups();
			while(e.hasMoreElements() && fail)
                        {
                            fGroup group = (fGroup)e.nextElement();
                            for(int i=0;i<myGroupNames.size();i++)
                            {
                                if(myGroupNames.elementAt(i).equals(group.getName()))
                                {
                                    fail = false;
                                    break;
                                }
                            }
                        }
                        BitSet perms = auser.getPermissions();
                        for(int i=0;i<myRoleNames.size();i++)
                        {
                            if(hasRole(perms, (String)myRoleNames.elementAt(i)))
                            {
                                fail = false;
                                break;
                            }
                        }
                        if(fail)
                        {
                            token = null;
                        }
		    }

                    // The username is recorded on the stream only when user cookies are on, and
                    // isValid compares that name with the AUTHUSER cookie.
                    if (token != null)
                    {
                        if(myAddUserCookie)
                        {
                            stream.setUsername(un);
                        }
                        resp.setHeader("homeId",""+auser.getHomeId());
                        resp.setHeader("userDesc",auser.getDescription());
                        resp.setHeader("userPerms",""+auser.getTotalPermissions().toString());
			// The token goes out as a header here, and isValid may then move it into a cookie.
			if(generateToken)
			{
			   resp.setHeader("token",token);
			}
                    }

                    return token!=null;
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            // Any error, including decoded text without ':', ends as a refused login rather than
            // an exception.
            ex.printStackTrace();
            return false;
        }
    }

    public boolean containsUser(String username)
    {
        // Looks the name up in the current authenticator without checking any password.
        return myUsers.getUser(username) != null;
    }

    /**
     * Turns on/off reloading the users on each authentication request
     */
    public void setDynamicReload(boolean b)
    {
        myDynamicReloadFlag = b;
    }

    public String getAuthType()
    {
        // Gives "Basic" or "Digest" from the mode passed to the constructor; createInstance always
        // passes BASIC.
        return sTypes[myMode];
    }

    private void addUserCookie(nHTTPOutputStream resp, String cookiePath, String username) throws IOException
    {
        // Sets AUTHUSER, then USERHOME and USERROLE for the same user, all with cookiePath. The
        // helpers look the user up again in myUsers, so the name must belong to a known user.
        Cookie c = new Cookie("AUTHUSER", username);
        c.setPath(cookiePath);
        resp.addCookie(c);
        addHomeCookie(resp, cookiePath, username);
        addRoleCookie(resp, cookiePath, username);
    }

    private void addTokenCookie(nHTTPOutputStream resp, String cookiePath, String value) throws IOException
    {
        Cookie c = new Cookie("TOKEN", value);
        c.setPath(cookiePath);
        resp.addCookie(c);
    }

    private void addGroupCookie(nHTTPOutputStream resp, String cookiePath, String username) throws IOException
    {
        Enumeration e = myUsers.getUser(username).getGroups();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Joins the user's group ids with commas, so ids 3 and 7 give "3,7". first stays true only
        // when the user has no groups, and then no AUTHGROUPS cookie is added.
        while (e.hasMoreElements())
        {
            fGroup group = (fGroup) e.nextElement();
            if (!first)
            {
                sb.append(",");
            }
            first = false;
            sb.append(group.getId());
        }
        if (!first)
        {
            Cookie c = new Cookie("AUTHGROUPS", sb.toString());
            c.setPath(cookiePath);
            resp.addCookie(c);
        }
    }

    /**
     * Sends the 401 challenge and returns the exception that signals the rejection. For realm
     * "Sales" the challenge is "Basic realm=Sales", without quotes around the realm.
     */
    private Exception challenge(nHTTPOutputStream resp) throws IOException
    {
        resp.setStatusCode(401);
        resp.setHeader("WWW-Authenticate", sTypes[myMode] + " realm=" + myRealm);
        resp.setHeader("Content-Length", "0");
        resp.flush();
        // The exception is returned rather than thrown, so callers write throw challenge(resp) and
        // the 401 is already flushed before the exception propagates.
        return new Exception("User not authenticated");
    }

    private boolean hasRole(BitSet perms, String roleName)
    {
        // A role name the authenticator does not know counts as not held. Otherwise the user's
        // permission bit at that role's id decides, so a role with id 2 checks perms.get(2).
        fPermission p = myUsers.getPermission(roleName);
        return (p != null) && perms.get(p.getId());
    }

    private void addRoleCookie(nHTTPOutputStream resp, String cookiePath, String username) throws IOException
    {
        BitSet bs = myUsers.getUser(username).getPermissions();
	String roleNameStr = null;
        // Picks the first configured role the user holds, in configuration order, so with
        // RoleNames "Admin,Client" a user with both gets USERROLE=Admin. With no match, or no
        // roles configured, no cookie is sent.
        for(int i=0;i<myRoleNames.size();i++)
        {
            if(hasRole(bs, (String)myRoleNames.elementAt(i)))
            {
                roleNameStr = (String)myRoleNames.elementAt(i);
                break;
            }
        }
        if(roleNameStr == null)
        {
            return;
        }
        Cookie c = new Cookie("USERROLE", roleNameStr);
        c.setPath(cookiePath);
        resp.addCookie(c);
    }

    private void addGroupNamesCookie(nHTTPOutputStream resp, String cookiePath, String username) throws IOException
    {
        Enumeration e = myUsers.getUser(username).getGroups();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (e.hasMoreElements())
        {
            fGroup group = (fGroup) e.nextElement();
            if (!first)
            {
                sb.append(",");
            }
            first = false;
            // Joins the same way as addGroupCookie but with lower-cased names, so groups "Admins"
            // and "Ops" give "admins,ops" in USERGROUPS.
            sb.append(group.getName().toLowerCase());
        }
        if (!first)
        {
            Cookie c = new Cookie("USERGROUPS", sb.toString());
            c.setPath(cookiePath);
            resp.addCookie(c);
        }
    }

    private void addHomeCookie(nHTTPOutputStream resp, String cookiePath, String username) throws IOException
    {
        fUser auser = myUsers.getUser(username);
        // Users without a home id get no USERHOME cookie. The value is lower-cased here, unlike
        // the homeId header.
        if (auser.getHomeId() == null)
        {
            return;
        }
        Cookie c = new Cookie("USERHOME", auser.getHomeId().toLowerCase());
        c.setPath(cookiePath);
        resp.addCookie(c);
    }

    /**
     * Copies the groups and users of the store configured by the properties file args[0] into the
     * store configured by args[1], then saves the target. Each copied user gets permissions named
     * after their groups and the home id args[2].
     */
    public static void main(String[] args)
    {
        try
        {

            Properties prop = new Properties();
            prop.load(new FileInputStream(args[0]));
            Authentication unixPass = Authentication.createInstance(prop);
            Enumeration en = unixPass.myUsers.getUsers();
            Enumeration e = unixPass.myUsers.getGroups();

	    Properties prop2 = new Properties();
            prop2.load(new FileInputStream(args[1]));
	    Authentication newPass = Authentication.createInstance(prop2);
            // The five named permissions are added to the target only at ids that are still free,
            // so existing permissions are kept.
            if(newPass.myUsers.getPermission(4) == null)newPass.myUsers.addPermission(4,"Admin");
            if(newPass.myUsers.getPermission(3) == null)newPass.myUsers.addPermission(3,"Input");
            if(newPass.myUsers.getPermission(2) == null)newPass.myUsers.addPermission(2,"Broker");
            if(newPass.myUsers.getPermission(1) == null)newPass.myUsers.addPermission(1,"Client");
            if(newPass.myUsers.getPermission(0) == null)newPass.myUsers.addPermission(0,"Guest");
	    while(e.hasMoreElements())
	    {
		fGroup g = (fGroup)e.nextElement();
		newPass.myUsers.addGroup(g.getId(),g.getName(),g.getDescription());
	    }
	    while(en.hasMoreElements())
	    {
		fUser n = (fUser)en.nextElement();
		fUser user = newPass.myUsers.copyUser(n);
		e = n.getGroups();
		while(e.hasMoreElements())
		{
		    fGroup g = (fGroup)e.nextElement();
                    // A group whose name matches a permission grants that permission, so
                    // membership of group "Broker" sets the Broker permission. Users with no
                    // groups get neither a permission nor the home id, since both are set inside
                    // this loop.
                    fPermission p = newPass.myUsers.getPermission(g.getName());
                    if(p != null)
                    {
                        user.setPermission(p);
                    }
                    user.setHomeId(args[2]);
                    g.addUser(user);
		}
	    }
            newPass.myUsers.saveState();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
