/*
 * Tracks servlet HttpSessions for a plugin mount, attaches a lazily created nSession to each under
 * a realm attribute, and tears sessions down once idle. The constructor registers the object with
 * fThreadScheduler. execute then periodically copies the tracked list and destroys sessions idle
 * longer than myTimeout, while reSchedule returns 10000 until finish clears run. getSession puts
 * request sessions into the list, and get_nSession builds a client session per realm. destroy
 * aborts transactions, closes nSessions, strips attributes and invalidates the session. The list
 * is changed only under this instance's monitor; a static mutex guards the client counter and
 * finish's write of run.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.authentication.fAuthenticator;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.server.plugins.nPlugin;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class nSessionManagement extends fScheduledTask implements nAsyncExceptionListener
{
    /**
     * Timeout in seconds. It is set as each tracked session's max inactive interval, and
     * multiplied by 1000 it gives myTimeout.
     */
    public static final int sDefaultTimeout = 300;
    /**
     * Static, so every instance shares it. It guards myClientCount and the write of run in finish.
     */
    private static Object mutex = new Object();
    /**
     * Static counter, starting at 100, that gives each loop URL a distinct number across all
     * instances.
     */
    private static int myClientCount = 100;
    /**
     * Tracked HttpSessions. They are added and removed only inside blocks synchronized on this
     * instance.
     */
    private Vector myList;
    private boolean run = true;
    private String myMount;
    /**
     * Idle limit in milliseconds, 300 × 1000 = 300000, which execute compares against each
     * session's last access time.
     */
    private long myTimeout = (sDefaultTimeout*1000);
    private HttpServlet myServlet;
    /**
     * Null until assigned; getAuthenticator returns null in that case.
     */
    protected nPlugin myPlugin;
    
    public nSessionManagement(String mount, HttpServlet servlet)
    {
        myList = new Vector();
        myMount  = mount;
        myServlet = servlet;
        // Registers with the scheduler using 10000, the same interval reSchedule returns while run
        // is true.
        fThreadScheduler.getInstance().addTask(this, 10000);
    }
    
    public void log(String msg)
    {
        myServlet.log(msg);
    }
    
    public void log(String msg, Throwable exc)
    {
        myServlet.log(msg,exc);
    }
    
    /**
     * Clears run so reSchedule returns -1, then drains the list in passes. Each pass copies and
     * empties myList under the monitor, and destroys the copies outside it so destroy can take the
     * monitor itself. The outer loop repeats if add inserted more sessions in the meantime.
     */
    public void finish()
    {
        synchronized(mutex)
        {
            run = false;
        }
        while (myList.size() != 0)
        {
            Vector tmp = null;
            synchronized(this)
            {
                tmp = new Vector(myList);
                myList.removeAllElements();
            }
            while (tmp.size() != 0)
            {
                HttpSession ss = (HttpSession)tmp.remove(0);
                destroy(ss);
            }   
        }
    }
    
    public String getMount()
    {
        return myMount;
    }
    
    /**
     * A session already in the list is ignored, so repeated calls keep one entry and set the
     * inactive interval only on the first add.
     */
    public synchronized void add(HttpSession session, String user)
    {
        if (myList.contains(session) == false)
        {
            session.setMaxInactiveInterval(sDefaultTimeout);
            myList.add(session);
        }
    }
    
    /**
     * Null and empty input both give null. Any other value is decoded as Base64 text.
     */
    public static byte[] decodeFromString(String val)
    {
        if (val != null)
        {
            if (val.length() > 0)
            {
                return Base64.decode(val);
            }
            return null;
        }
        return null;
    }
    
    /**
     * Returns the nSession found under the realm attribute. If there is none, it returns null when
     * checkOnly is set, and otherwise creates a new nSession. Creation also yields null when the
     * factory or init throws.
     */
    public nSession get_nSession(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean checkOnly, String realm)
    {
        Object tmp = session.getAttribute(realm);
        nSession nSess = null;
        
        if (tmp instanceof nSession)
        {
            nSess = (nSession)tmp;
        }
        
        if (nSess == null)
        {
            if (checkOnly)
            {
                return null;
            }
            String user = request.getRemoteUser();
            if (user == null)
            {
                // A claimed SUBJECT is taken only when the realm checks no passwords (as any client
                // then names its own user); else the request acts for the default user
                byte[] encodedStr = fAuthentication.authenticationEnabled ? null : decodeFromString(request.getParameter("SUBJECT"));
                if (encodedStr != null)
                {
                    user = new String(encodedStr);
                }
                if (user == null)
                {
                    user = "nvliteuser";
                }
            }
            // The user is lower-cased and a single leading slash is dropped, so "/Admin" becomes
            // "admin".
            user = user.toLowerCase();
            
            if (user.startsWith("/"))
            {
                user=user.substring(1);
            }
            String remoteHost = null;
            
            synchronized (mutex)
            {
                remoteHost = "loop://"+request.getRemoteHost()+":"+myClientCount+++"/"+user;
            }
            
            // The loop URL is saved under realm + ":Rname". This method does not store the
            // nSession under realm, so a later call finds it only if the caller stores it there.
            session.setAttribute(realm+":Rname", remoteHost);
            
            try {
                nSessionAttributes attrs = new nSessionAttributes(remoteHost);
                nSess = nSessionFactory.create(attrs, user);
                // Threading is disabled before init. This object is then registered for
                // asynchronous errors, which handleException logs through the servlet.
                nSess.enableThreading(false);
                nSess.init();
                nSess.addAsyncExceptionListener(this);
            }catch (Exception e) {
                if (nWXConstants.debug)
                {
                    e.printStackTrace();
                }
                myServlet.log("Failed to create nSession", e);
                // On failure any partly built nSession is closed, with close errors ignored, and
                // null is returned.
                if (nSess != null)
                {
                    try {
                        nSessionFactory.close(nSess);
                    }catch (Throwable t)
                    {
                    }
                    nSess = null;
                }
            }
        }
        return nSess;
    }
    
    public void reset(HttpServletRequest requestParam, HttpSession session, String baseName)
    {
        reset(requestParam, session, baseName, false);
    }
    
    /**
     * Closes every nSession whose attribute name starts with baseName. It then removes those
     * attributes, except names ending in Access, reject or ResetCallback, which survive the reset.
     */
    public void reset(HttpServletRequest requestParam, HttpSession session, String baseName, boolean reset)
    {
        String remoteUser = requestParam.getRemoteUser();
        
        java.util.Enumeration ma = session.getAttributeNames();
        String name = null;
        Vector list = new Vector();
        
        myServlet.log(requestParam.getRemoteHost()+":"+session.getId()+" Reset called for ["+remoteUser+"]"+baseName);
        
        while (ma.hasMoreElements())
        {
            name = (String)ma.nextElement();
            if ( name.startsWith(baseName))
            {
                list.add(name);
                Object obj = session.getAttribute(name);
                if (obj instanceof com.zalvavio.nirvana.client.nSession)
                {
                    try {
                        nSessionFactory.close((nSession)obj);
                    }catch (Throwable t)
                    {
                    }
                }
                
            }
        }
        
        // Names are removed only after the enumeration has finished, so the attribute set is not
        // changed while it is being enumerated.
        for (int i=0;i<list.size();i++)
        {
            String tmpName = (String)list.elementAt(i);
            
            if ((tmpName.endsWith("Access") == false) && (tmpName.endsWith("reject") == false) && (tmpName.endsWith("ResetCallback") == false))
            {
                session.removeAttribute(tmpName);
            }
        }
    }
    
    public int size()
    {
        return myList.size();
    }
    
    /**
     * The index must be within the list's size; otherwise Vector.elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized HttpSession get(int i)
    {
        return (HttpSession)myList.elementAt(i);
    }

    /**
     * A linear scan that matches session ids ignoring case, returning null when none matches.
     */
    public synchronized HttpSession get(String id)
    {
        for (int i=0;i<myList.size();i++)
        {
            if (((HttpSession)myList.elementAt(i)).getId().equalsIgnoreCase(id))
            {
                return (HttpSession)myList.elementAt(i);
            }
        }
        return null;
    }
    
    /**
     * Returns the user of the first subject, or "unknownuser" when any step throws, for example on
     * an empty subject array.
     */
    public String getNSessionSubject(nSession sess)
    {
        String subject = "unknownuser";
        try {
            subject = sess.getSubject()[0].getUser();
        }catch (Exception e)
        {
            
        }
        return subject;
    }
    
    /**
     * Tears one session down in order: it drops the session from the list, aborts every
     * nTransaction attribute, closes every nSession attribute, removes all attributes and
     * invalidates the session. Every transaction is aborted in a full pass before any nSession is
     * closed.
     */
    public void destroy(HttpSession session)
    {
        if (nWXConstants.debug)
        {
            System.err.println("nSessionManagement destroy() called on "+session.getId());
        }
        // Entries are matched both by object identity and by an id equal ignoring case.
        synchronized(this)
        {
            int size = myList.size();
            myList.remove(session);
            
            for (int i = 0; i < myList.size(); i++)
            {
                HttpSession sess = (HttpSession)myList.elementAt(i);
                if (sess == session)
                {
                    myList.removeElementAt(i);
                }
                if (sess.getId().equalsIgnoreCase(session.getId()))
                {
                    myList.removeElementAt(i);
                }
            }
        }
        Enumeration iter = session.getAttributeNames();
        
        myServlet.log("Destroy called on "+session.getId());
        
        // Errors from single aborts and from the enumeration are swallowed so the remaining
        // teardown still runs.
        try {
            while (iter.hasMoreElements())
            {
                String key = iter.nextElement().toString();
                Object obj = session.getAttribute(key);
                if (obj instanceof nTransaction)
                {
                    nTransaction tx = (nTransaction)obj;
                    try {
                        tx.abort();
                    }catch (Exception e)
                    {
                        
                    }
                }
            }
        }catch (Throwable t)
        {
            
        }
        
        // Every attribute name is collected, not only the nSession ones, so the loop below empties
        // the session completely.
        Vector toRemove = new Vector();
        try {
            iter = session.getAttributeNames();
            while (iter.hasMoreElements())
            {
                String key = iter.nextElement().toString();
                toRemove.add(key);
                
                Object obj = session.getAttribute(key);
                
                if (obj instanceof nSession)
                {
                    nSession ses = (nSession)obj;
                    if (ses!= null)
                    {
                        if (nWXConstants.debug)
                        {
                            System.err.println("nSessionManagement deleting session for "+getNSessionSubject(ses)+" "+session.getId());
                        }
                        ses.close();
                    }
                }
            }
        }catch (Throwable e)
        {
            
        }
        // This bit is really important as if you try and remove an attribute WHILST looping
        // over attributes you will ge a concurrent modification exception
        for (int i=0;i<toRemove.size();i++)
        {
            session.removeAttribute(toRemove.elementAt(i).toString());
        }
        
        // Invalidation comes last because getAttribute and removeAttribute throw
        // IllegalStateException on an invalidated session.
        session.invalidate();
    }
    
    /**
     * Scans through the session for all attribute keys and removes all
     * those that contain the prefix strings. 
     * 
     * @param session - the session to scan
     */
    public void scanForIdleSessions(HttpSession session)
    {
        Enumeration iter = session.getAttributeNames();
        Vector prefix = new Vector();
        if (prefix.size() != 0)
        {
	        iter = session.getAttributeNames();
	        while (iter.hasMoreElements())
	        {
	            String key = (String)iter.nextElement();
	            
	            for (int i=0;i<prefix.size();i++)
	            {
	                if (key.startsWith((String)prefix.elementAt(i)))
	                {
	                    session.removeAttribute(key);
	                }
	            }
	        }
        }
    }
    
    /**
     * Returns 10000 while run holds and -1 once finish has cleared it.
     */
    public long reSchedule()
    {
        if (run)
        {
            return 10000;
        }
        return -1;
    }
    
    public String getName()
    {
        return "Plugin HTTP Servlet session timeout manager";
    }
    
    /**
     * Copies the list under the monitor and then checks each session outside it. For example, a
     * last access at 1000 with a timeout of 300000 and now at 301500 gives nextscan -500, so that
     * session is destroyed. Sessions with nextscan of zero or more go to scanForIdleSessions. Any
     * Throwable is logged instead of escaping to the scheduler.
     */
    public void execute()
    {
        try {
            Vector toDestroy = new Vector();
            
            Vector tmp = null;
            synchronized(this)
            {
                tmp = new Vector(myList);
            }
            if (tmp.size() > 0)
            {
                nPluginManager.logPluginException("Session scanning " + tmp.size() + " sessions");
            }
            long now = System.currentTimeMillis();
            
            for (int i=0;i<tmp.size();i++)
            {
                HttpSession session = (HttpSession)tmp.elementAt(i);
                long nextscan = (session.getLastAccessedTime()+myTimeout) - now;
                
                Enumeration iter = session.getAttributeNames();
                String user = null;
                if (iter.hasMoreElements())
                {
                    String key = (String)iter.nextElement();
                    int idx = key.indexOf(":");
                    if (idx >= 0)
                    {
                        user = key.substring(0, idx);
                    }
                }
                
                
                if (nextscan < 0)
                {
                    toDestroy.add(session);
                }else {
                    scanForIdleSessions(session);
                }
            }
            
            // destroy already drops the session from myList. The inner loop removes at most one
            // further identical entry, ending early by setting j to the list size.
            for (int i=0;i<toDestroy.size();i++)
            {
                HttpSession session = (HttpSession)toDestroy.elementAt(i);
                long idleTime = now - session.getLastAccessedTime();
                
                nPluginManager.logPluginException("Session being destroyed " + session.getId() + " Idle for " + idleTime + "ms");
                if (nWXConstants.debug)
                {
                    System.err.println("nSessionManagement runloop destroying idle session : "+session.getId()+" Idle for "+idleTime+"ms");
                }
                destroy(session);
                synchronized(this)
                {
                    for (int j=0;j<myList.size();j++)
                    {
                        if ((HttpSession)myList.elementAt(j) == session)
                        {
                            myList.remove(j);
                            j = myList.size();
                        }
                    }
                }
            }
        }catch (Throwable e)
        {
            nPluginManager.logPluginException(e);
        }
    }
    
    /**
     * Synchronized on the same monitor as add, which it calls re-entrantly.
     */
    public synchronized HttpSession getSession(HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        
        // Parameter F selects the path. Values 16 and 11 return the current session, possibly
        // null, without tracking it, and 200 forces a session with freshly loaded headers. A
        // non-numeric F makes parseInt throw NumberFormatException.
        String nRQ = request.getParameter("F");
        int iRQ = 0;
        if (nRQ!= null)
        {
            iRQ = Integer.parseInt(nRQ);
        }
        
        if ((iRQ == 16) || (iRQ == 11))            
        {
            return session;
        }
        
        // getSession(true) reuses an existing session, so F=200 creates one only when none exists.
        // After this the session is non-null, and the branch below only confirms it is tracked.
        if (iRQ == 200)
        {
            session = request.getSession(true);
            loadDetails(request, session);
            add(session, request.getRemoteUser());
        }
        
        if (session == null)
        {
            // If there is no session currently we need to create one
            session = request.getSession(true);
            loadDetails(request, session);
            add(session, request.getRemoteUser());
        }else {
            if (myList.contains(session) == false)
            {
                // If the current session is not in our list of valid sessions we
                // need to add it.
                add(session, request.getRemoteUser());
            }
        }
        return session;
    }
    
    /**
     * Stores a Hashtable of all request headers under "Headers", skipping any header name that
     * contains NSESSIONID (a case-sensitive match).
     */
    private void loadDetails(HttpServletRequest request, HttpSession session)
    {
        Hashtable headers = new Hashtable();
        
        for(Enumeration e= request.getHeaderNames();e.hasMoreElements();)
        {
            String name= (String)e.nextElement();
            String value= request.getHeader(name);
            
            if (name.indexOf("NSESSIONID")==-1)
            {
                headers.put(name, value); 
            }
        }
        
        session.setAttribute("Headers", headers);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nAsyncExceptionListener#handleException(com.zalvavio.nirvana.client.nBaseClientException)
     */
    public void handleException(nBaseClientException exception)
    {
        log("Asynchronous exception raised:",exception);        
    }

    /**
     * Gets the authenticator used by the plugin
     * @return The fAuthenticator
     */
	public fAuthenticator getAuthenticator() {
		// Null when no plugin is assigned; otherwise the call passes through the plugin's
		// getAuthenticator().
		if (myPlugin == null)
		{
			return null;
		}
		return myPlugin.getAuthenticator().getAuthenticator();
	}

    
}
