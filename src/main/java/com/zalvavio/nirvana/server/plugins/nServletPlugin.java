/*
 * Runs servlet classes found under a configured directory for requests under this plugin's mount.
 * init turns the plugin properties into defaults, MIME types, an optional list of allowed servlets
 * and per-servlet context properties, then builds a URLClassLoader. Each do method hands the
 * request to serviceRequest, which authenticates, asks locateServlet for an instance and calls its
 * service method with wrapped request and response objects. locateServlet keeps one initialised
 * instance per class name and, when a class file's timestamp changes, swaps in a fresh loader and
 * re-creates every cached servlet; destroy tears those instances down.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.StatusPageRenderer;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nHttpServletRequest;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nHttpServletResponse;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nServletConfig;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nServletContext;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public class nServletPlugin implements nPlugin
{
    /**
     * Prefix of every request path; locateServlet cuts exactly this many characters before reading
     * the class name.
     */
    protected String myMount;
    protected Authentication myAuth;
    private String myServletClassPath;
    /**
     * Cache of initialised servlets keyed by the class name taken from the request path; replaced
     * by a new table on reload.
     */
    protected Hashtable<String, nServletConfig> myLoadedClasses;
    private Hashtable<String, nServletContext> myContexts;
    /**
     * Replaced on every class reload, so instances loaded earlier keep the old loader.
     */
    private ClassLoader myLoader;
    private boolean myReload = true;
    protected nMimeTypes myMimeTypes;
    private Properties myProperties;
    protected Hashtable myPluginProperties;
    /**
     * Raw non-empty lines of the servlet config file, matched exactly against class names when the
     * config file is enforced.
     */
    protected Vector myConfiguredServlets = new Vector();
    protected boolean myEnforceConfigFile;
    protected boolean myEnforceLoader;
    protected String myConfigFileName;
    /**
     * Timestamp and size of the config file at its last load, compared by
     * checkReloadOfServletConfig to detect edits.
     */
    protected long myConfigChangeDate;
    protected long myConfigFileSize;
    protected long myLastConfigReload;
    /**
     * Session timeout in seconds, 300 unless SessionTimeout overrides it.
     */
    private int myTimeout = 300;


    public nServletPlugin()
    {
    }
    
    @Override
    public nPlugin makeInstance()
    {
        return new nServletPlugin();
    }

    @Override
    public void init(Hashtable<String, String> aProperties)
    {
        try
        {
            myPluginProperties = aProperties;
            myLoadedClasses = new Hashtable<String, nServletConfig>();
            myContexts = new Hashtable<String, nServletContext>();
            String servletClassPath = myServletClassPath;
            if (aProperties.containsKey("ServletPath")) 
            {
              servletClassPath = aProperties.get("ServletPath");
            }
            if (servletClassPath != null)
            {
                servletClassPath = servletClassPath.trim();
                if (servletClassPath.length() < 1)
                {
                    // A blank ServletPath falls back to a servlets folder under the plugin root
                    // and is written back so the table shows the path in use.
                    servletClassPath = nPluginManager.getPluginRoot() + File.separator + "servlets";
                    aProperties.put("ServletPath", servletClassPath);
                }
            }
            myServletClassPath = servletClassPath;

            // Must run before the ServletConfigFile check, because it sets myEnforceConfigFile.
            putMissingProps(aProperties);
            
            boolean tmp5 = false;
            if (aProperties.containsKey("MimeType"))
            {
                String tmpMT = aProperties.get("MimeType");
                try
                {
                    myMimeTypes = new nMimeTypes(tmpMT);
                    tmp5 = true;
                }
                catch (IOException tmp503_501)
                {
                    nPluginManager.logPluginException(tmp503_501);
                }
            }
            // Default MIME types are used when no file is named or the named file failed to load.
            if (!tmp5)
            {
                myMimeTypes = new nMimeTypes();
            }
            // Without this key myConfiguredServlets stays empty and no reload check runs, since
            // myConfigFileName is null.
            if (aProperties.containsKey("ServletConfigFile"))
            {
                myConfigFileName = aProperties.get("ServletConfigFile");
                myConfiguredServlets = loadServletConfig(myConfigFileName);
            }
            else if (myEnforceConfigFile)
            {
                nPluginManager.logPluginException("Security: The servlet configuration file is enforced yet there are no servlets configured. This means NO servlets will be enabled");
            }
            if (aProperties.containsKey("Properties"))
            {
                String tmpPF = aProperties.get("Properties");
                try
                {
                    // An empty Properties object stays in place when the file name is blank or the
                    // file is absent, so createContext then finds no entries.
                    myProperties = new Properties();
                    if ((tmpPF != null) && (!tmpPF.isEmpty()) && (new File(tmpPF).exists()))
                    {
                        FileInputStream tmpIn = fFile.openFileInputStream(tmpPF);
                        try
                        {
                            myProperties.load(tmpIn);
                        }
                        finally
                        {
                            tmpIn.close();
                        }
                    }
                }
                catch (Throwable tmp560_558)
                {
                    nPluginManager.logPluginException(tmp560_558);
                }
            }
            // Built only after myServletClassPath is settled, since the loader's search path is
            // taken from it.
            myLoader = createNewLoader();
            myAuth = Authentication.createInstance(aProperties);
        }
        catch (Exception tmp586_584)
        {
            // An exception here skips the rest of init, so fields set later, such as myLoader and
            // myAuth, can remain null.
            nPluginManager.logPluginException(tmp586_584);
        }
    }

    protected void putMissingProps(Hashtable<String, String> aProperties) 
    {
      myTimeout = putIfAbsent(aProperties, "SessionTimeout", myTimeout);

      myEnforceLoader = putIfAbsent(aProperties, "EnforceStrictClassLoader", true);
      myEnforceConfigFile = putIfAbsent(aProperties, "EnforceConfigFile", true);
      

      myReload = putIfAbsent(aProperties, "EnableClassReload", myReload);
    }

    /**
     * Returns the parsed value, or aDefault when the key is missing, blank or unparsable. Missing
     * and blank keys get the default written back as text; an unparsable value is logged and left
     * in the table.
     */
    private static int putIfAbsent(Hashtable<String, String> aProperties, String aName, int aDefault)
    {
      int result = aDefault;
      if (aProperties.containsKey(aName)) 
      {
        String value = aProperties.get(aName);
        try
        {
          if (value.trim().length() > 0) 
          {
            result = Integer.parseInt(value);
          } else 
          {
            aProperties.put(aName, aDefault+"");
          }
        } catch (Exception e)
        {
          nPluginManager.logPluginException("Error while processing int property:"+aName+":"+e.getMessage());
        }
      } else 
      {
        aProperties.put(aName, ""+aDefault);
      }
      return result;
    }

    /**
     * Values of one character or less after trimming count as blank, so "1" or "y" are replaced by
     * the default. Longer values go through Boolean.valueOf, which yields true only for "true" in
     * any case: "yes" gives false.
     */
    private static boolean putIfAbsent(Hashtable<String, String> aProperties, String aName, boolean aDefault)
    {
      boolean result = aDefault;
      if (aProperties.containsKey(aName)) 
      {
        String value = aProperties.get(aName);
        try
        {
          if (value.trim().length() > 1) 
          {
            result = Boolean.valueOf(value);
          } else 
          {
            aProperties.put(aName, aDefault+"");
          }
        } catch (Exception e)
        {
          nPluginManager.logPluginException("Error while processing boolean property:"+aName+":"+e.getMessage());
        }
      } else 
      {
        aProperties.put(aName, ""+aDefault);
      }
      return result;
    }

    @Override
    public void destroy()
    {
        // Every cached servlet gets its destroy call before the cache is emptied.
        Enumeration<nServletConfig> tmpEnum = myLoadedClasses.elements();
        while (tmpEnum.hasMoreElements())
        {
            nServletConfig elem = tmpEnum.nextElement();
            if (elem.getServlet() != null)
            {
                elem.getServlet().destroy();
            }
        }
        myLoadedClasses.clear();
        if (myAuth != null)
        {
            myAuth.close();
        }
    }

    /**
     * Returns 0 when there is no authenticator or it accepts the request; otherwise sets status
     * 403 and returns -1, and serviceRequest then does nothing further.
     */
    private int validate(nHTTPInputStream req, nHTTPOutputStream resp) throws Exception
    {
        if (myAuth != null)
        {
            if (myAuth.isValid(req, resp, myMount))
          {
            return 0;
          }
            resp.setStatusCode(403);
          return -1;
        }
        return 0;
    }

    private void checkReloadOfServletConfig()
    {
      // Checks at most once per 5000 ms after the last load. Since myLastConfigReload changes only
      // on a load, once 5 s have passed each call inspects the file until it changes.
      if ((myConfigFileName != null) && (myLastConfigReload + 5000L < System.currentTimeMillis()))
      {
        File tmp_f = new File(myConfigFileName);
        if ((myConfigChangeDate != tmp_f.lastModified()) || (myConfigFileSize != tmp_f.length())) 
        {
          myConfiguredServlets = loadServletConfig(myConfigFileName);
        }
      }
    }
    
    /**
     * Lines are kept untrimmed, so "Hello " with a trailing space never matches "Hello"; empty
     * lines are skipped. A missing file or any exception yields an empty list, which rejects every
     * servlet while the config file is enforced.
     */
    private Vector loadServletConfig(String aFile)
    {
      try
      {
        Vector tmp_result = new Vector();
        File tmp_f = new File(aFile);
        if (tmp_f.exists())
        {
          FileInputStream tmp_fis = new FileInputStream(aFile);
          DataInputStream tmp_in = new DataInputStream(tmp_fis);
          BufferedReader tmp_br = new BufferedReader(new InputStreamReader(tmp_in));
          try
          {
            myConfigChangeDate = tmp_f.lastModified();
            myConfigFileSize = tmp_f.length();
            String tmp_strLine;
            while ((tmp_strLine = tmp_br.readLine()) != null)
            {
              if (tmp_strLine.length() > 0)
              {
                tmp_result.add(tmp_strLine);
              }
            }
          }
          finally
          {
            // Closing the file stream releases the file under the reader chain built on it.
            tmp_fis.close();
          }
        }
        myLastConfigReload = System.currentTimeMillis();
        return tmp_result;
      }
      catch (Exception tmpEx)
      {
        nPluginManager.logPluginException(tmpEx);
      }
      return new Vector();
    }

    public Servlet getServlet(String servlet)
    {
        Enumeration<nServletConfig> e = myLoadedClasses.elements();
        while (e.hasMoreElements())
        {
            nServletConfig sc = e.nextElement();
            // First cached config whose servlet name matches ignoring case wins; null when nothing
            // matches.
            if (sc.getServletName().equalsIgnoreCase(servlet))
            {
                return sc.getServlet();
            }
        }
        return null;
    }

    public Enumeration getServlets()
    {
        // Order follows Hashtable enumeration, which is unspecified.
        Enumeration<nServletConfig> e = myLoadedClasses.elements();
        Vector tmpVec = new Vector();
        while (e.hasMoreElements())
        {
            tmpVec.addElement(e.nextElement().getServlet());
        }
        return tmpVec.elements();
    }

    public Enumeration getServletNames()
    {
        Enumeration<nServletConfig> e = myLoadedClasses.elements();
        Vector tmpVec = new Vector();
        while (e.hasMoreElements())
        {
            tmpVec.addElement(e.nextElement().getServletName());
        }
        return tmpVec.elements();
    }

    public ServletContext getContext(String contextName)
    {
        // Contexts are keyed by servlet class name and only exist after createContext ran for that
        // servlet.
        return (ServletContext)myContexts.get(contextName);
    }

    public String getMimeType(String file)
    {
        return myMimeTypes.get(file);
    }

    @Override
    public void doGet(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    @Override
    public void doPost(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    @Override
    public void doPut(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    @Override
    public void doDelete(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    @Override
    public void doHead(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    @Override
    public void doOptions(String uri, nHTTPInputStream req, nHTTPOutputStream resp) throws IOException
    {
        serviceRequest(req, resp);
    }

    /**
     * A null servlet from locateServlet leaves the response untouched.
     */
    protected void serviceRequest(nHTTPInputStream req, nHTTPOutputStream resp)
    {
        try
        {
            if (validate(req, resp) == 0)
            {
                Servlet tmpServlet = locateServlet(req.getRelativePath());
                if (tmpServlet != null)
                {
                    // The context comes from the servlet's own config, which is the one
                    // createContext built for it.
                    ServletContext context = tmpServlet.getServletConfig().getServletContext();
                    nHttpServletResponse hResp = new nHttpServletResponse(resp);
                    tmpServlet.service(new nHttpServletRequest(req, myAuth, context, resp), hResp);
                    try
                  {
                        // Called after service to complete the response; a SocketException here is
                        // ignored, as it arises when the socket is gone.
                        hResp.finish();
                    }
                  catch (SocketException e)
                    {
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // If rendering the exception page fails, the error is still logged below.
            try
            {
                StatusPageRenderer.addExceptionPage(req, resp, e);
                nPluginManager.logPluginException(e);
            }
            catch (Exception ex)
            {
            }
            nPluginManager.logPluginException(e);
        }
    }

    private ClassLoader createNewLoader()
    {
        try
        {
            // The extension directory comes first, so URLClassLoader searches it before
            // ServletPath; a null entry is skipped and leaves a null slot.
            String[] tmpLoader = { nPluginManager.getExtensionDirectory(), myServletClassPath };

            URL[] urls = new URL[tmpLoader.length];
            for (int i = 0; i < tmpLoader.length; i++)
            {
                if (tmpLoader[i] == null)
                  continue;
                String tmpS = tmpLoader[i];
                // A trailing separator makes the URL end in '/', which URLClassLoader treats as a
                // directory rather than a JAR.
                if (!tmpS.endsWith(File.separator))
                {
                    tmpS = tmpS + File.separator;
                }
                urls[i] = new File(tmpS).toURI().toURL();
                nPluginManager.logPluginMessage("Adding " + urls[i]);
            }

            // Parent is the plugin's own loader, so normal parent-first delegation applies;
            // locateServlet checks which loader actually defined a class.
            return new URLClassLoader(urls, getClass().getClassLoader());
        }
        catch (Throwable e)
        {
            nPluginManager.logPluginException(e);
        }
        // On failure the plugin's own loader is used instead.
        return getClass().getClassLoader();
    }

    /**
     * Builds one context per servlet name on first use, copying properties with the name as
     * prefix: for name "Hello", "Hello.greeting=hi" becomes "greeting" = "hi".
     */
    protected ServletContext createContext(String name)
    {
        nServletContext tmpC = myContexts.get(name);

        if (tmpC == null)
        {
            Hashtable ht = new Hashtable();
            if (myProperties != null)
            {
                Enumeration keys = myProperties.keys();
                while (keys.hasMoreElements())
                {
                    String k = keys.nextElement().toString();
                    if (k.startsWith(name + "."))
                    {
                        String v = myProperties.getProperty(k);
                        ht.put(k.substring(name.length() + 1), v);
                    }
                }
            }

            tmpC = new nServletContext(myMount, this, ht);

            myContexts.put(name, tmpC);
        }
        return tmpC;
    }

    /**
     * Synchronized so the cache and loader are swapped atomically; the lock is reentrant, which
     * the recursive calls during reload rely on.
     */
    protected synchronized Servlet locateServlet(String servletPath)
    {
        String servletName = servletPath;
        // Assumes the path starts with the mount and the mount ends where the class name begins:
        // mount "/servlets/" and path "/servlets/com.x.Hello/more" give "com.x.Hello".
        servletName = servletName.substring(myMount.length());
        if (servletName.contains("/"))
        {
            servletName = servletName.substring(0, servletName.indexOf("/"));
        }
        // With enforcement the name must equal a config line exactly, after the file has possibly
        // been reloaded; an unlisted name is logged and yields null.
        if (myEnforceConfigFile) 
        {
          checkReloadOfServletConfig();
          boolean tmpFound = false;
          for (int i = 0; i < myConfiguredServlets.size(); i++) 
          {
            if (myConfiguredServlets.elementAt(i).equals(servletName)) 
            {
              tmpFound = true;
              break;
            }
          }
          if (!tmpFound) 
          {
            nPluginManager.logPluginException("Security: Servlet "+servletName+" is not configured to be run");
            return null; 
          }
        }
        nServletConfig servletConfig = myLoadedClasses.get(servletName);
        if (servletConfig == null)
        {
          try
          {
            Class<?> tmpCls = myLoader.loadClass(servletName);
            // Under parent-first delegation, a class visible to the plugin's own loader is defined
            // there rather than by myLoader, and is refused when strict loading is on.
            if ((tmpCls != null) && (tmpCls.getClassLoader() != myLoader) && (myEnforceLoader))
            {
              nPluginManager.logPluginException("Requested class <" + servletName + "> not found in class loader path");
              return null;
            }
            if (tmpCls == null) 
            {
              return null;              
            }
            Class<?> tmpC = tmpCls;
            boolean tmpIsServlet = false;
            // Only superclasses are checked, not the class itself: a class extending
            // javax.servlet.http.HttpServlet passes, while one directly implementing Servlet with
            // Object as parent fails.
            if (myEnforceConfigFile) 
            {
              while ((tmpC.getSuperclass() != null) && (!tmpIsServlet)) 
              {
                tmpC = tmpC.getSuperclass();
                tmpIsServlet = tmpC.getName().endsWith("Servlet");
              }
            } else 
            {
              tmpIsServlet = true;
            }
            
            if (tmpIsServlet) 
            {
              // Requires an accessible no-argument constructor; an instance that is not a Servlet
              // is dropped and the method returns null.
              Object tmpNewServlet = tmpCls.newInstance();
              if ((tmpNewServlet instanceof Servlet))
              {
                // init runs before caching, so if it throws nothing is cached and the next request
                // tries again.
                servletConfig = new nServletConfig((Servlet)tmpNewServlet, servletPath, getClassLastModTime(servletName), createContext(servletName));

                ((Servlet)tmpNewServlet).init(servletConfig);

                myLoadedClasses.put(servletName, servletConfig);
              }
            } else {
              nPluginManager.logPluginException("Request class is not a servlet");
            }
          }
          catch (Throwable tmpEx)
          {
            nPluginManager.logPluginException(tmpEx);
          }
        }
        else if ((servletConfig.getLastModTime() != getClassLastModTime(servletName)) && (myReload))
        {
            myLoader = createNewLoader();
            Hashtable oldServlets = myLoadedClasses;
            Enumeration<nServletConfig> e = oldServlets.elements();
            myLoadedClasses = new Hashtable();
            while (e.hasMoreElements())
            {
                nServletConfig tmpSC = e.nextElement();
                tmpSC.getServlet().destroy();
                locateServlet(tmpSC.getServletName());
            }
            oldServlets.clear();
            return locateServlet(servletPath);
        }
        if (servletConfig != null)
        {
            return servletConfig.getServlet();
        }
        return null;
    }

    private long getClassLastModTime(String clsName)
    {
        long lastmod = 0L;
        // "com.x.Hello" maps to "<ServletPath>/com/x/Hello.class"; 0 is returned when that file
        // does not exist.
        clsName = clsName.replace('.', File.separatorChar);
        clsName = myServletClassPath + File.separator + clsName + ".class";

        // Only the first doubled separator is collapsed, such as one produced by a ServletPath
        // ending in a separator.
        int ix = clsName.indexOf(File.separator + File.separator);
        if (ix != -1)
        {
            String tmpS = clsName.substring(0, ix) + clsName.substring(ix + 1);
            clsName = tmpS;
        }

        File f = new File(clsName);
        if (fFile.exists(f))
        {
            lastmod = f.lastModified();
        }
        return lastmod;
    }

    @Override
    public String getName()
    {
        return "ServletPlugin";
    }

    @Override
    public String getMount()
    {
        return myMount;
    }

    public int getTimeout()
    {
        return myTimeout;
    }

    @Override
    public void setMount(String mount)
    {
        myMount = mount;
    }

    @Override
    public String getDescription()
    {
        return "Servlet Runner plugin";
    }

    @Override
    public Hashtable getConfigurationNames()
    {
        Hashtable tmpH = new Hashtable();
        tmpH.put("EnableClassReload", "If true the plugin will reload the servlet class if it changes");
        tmpH.put("MimeType", "Name of the file to load the mime type information from");
        tmpH.put("Properties", "File containing the servlet properties");
        tmpH.put("ServletPath", "Directory to locate servlet classes");
        tmpH.put("SessionTimeout", "Time in seconds to timeout Servlet Sessions when not in use");
        tmpH.put("ServletConfigFile", "File which contains all the valid servlets which will run");
        tmpH.put("EnforceConfigFile", "If true then only servlets within the ServletConfigFile will be executed");
        tmpH.put("EnforceStrictClassLoader", "If true then only servlets loaded by the initial class loader will be executed. Any classes loaded by parent loaders will be ignored");
        // Authentication adds its own keys to the table before it is returned.
        return Authentication.getConfigurationNames(tmpH);
    }

    @Override
    public Authentication getAuthenticator()
    {
        return myAuth;
    }
}
