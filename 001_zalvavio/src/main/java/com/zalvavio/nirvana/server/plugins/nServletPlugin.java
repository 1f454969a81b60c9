/*
 * Maps request paths under a mount point to servlet classes, loads and caches one instance per
 * class, and passes each HTTP method to that servlet's service method. init must run first: it
 * reads the plugin attributes, writes defaults back for missing ones, and builds the MIME table,
 * the list of allowed servlet names, per-class properties, a URLClassLoader and the authenticator.
 * setMount must also be called before any request, because locateServlet strips the mount's length
 * from every URI. Each request goes through validate, then locateServlet, which checks the allow
 * list (re-read when its file changes), loads and initialises the class, and rebuilds every cached
 * servlet in a fresh loader when a class file's modification time changes. destroy calls destroy
 * on each cached servlet and closes the authenticator.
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
import java.io.InputStream;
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
  protected String myMount;

  protected Authentication myAuth;

  private String myServletClassPath;

  /**
   * Cache of initialised servlets, keyed by the class name taken from the request path, with
   * nServletConfig values; locateServlet swaps in a new table during a reload.
   */
  protected Hashtable myLoadedClasses;

  /**
   * One nServletContext per servlet class name, built lazily by createContext and kept across
   * class reloads.
   */
  private Hashtable myContexts;

  private ClassLoader myLoader;

  /**
   * Starts true; EnableClassReload can turn off the modification-time rebuild in locateServlet.
   */
  private boolean myReload = true;
  
  protected nMimeTypes myMimeTypes;

  private Properties myProperties;

  protected Hashtable myPluginProperties;
  
  /**
   * Non-empty lines of the servlet config file, compared exactly against the requested class name
   * when myEnforceConfigFile is set.
   */
  protected Vector myConfiguredServlets;
  
  protected boolean myEnforceConfigFile;
  
  protected boolean myEnforceLoader;
  
  protected String myConfigFileName;

  /**
   * File modification time and size recorded by loadServletConfig; checkReloadOfServletConfig
   * compares them with the file to detect edits.
   */
  protected long myConfigChangeDate;
  
  protected long myConfigFileSize;
  
  protected long myLastConfigReload;

  /**
   * Default session timeout of 300, replaced by a parsed SessionTimeout attribute.
   */
  private int myTimeout = 300;

  public nServletPlugin()
  {

  }

  /**
   * Returns a new, uninitialised instance; the caller still has to call init and setMount on it.
   */
  public nPlugin makeInstance()
  {
    return new nServletPlugin();
  }

  public void init(Hashtable<String, String> pluginAttributes)
  {
    try
    {
      myPluginProperties = pluginAttributes;

      myLoadedClasses = new Hashtable();
      myContexts = new Hashtable();

      if (pluginAttributes.containsKey("ServletPath"))
      {
        myServletClassPath = pluginAttributes.get("ServletPath").toString();
      }

      // A ServletPath that is present but blank becomes the servlets directory under the plugin
      // root, and the resolved value is written back into the attributes.
      if (myServletClassPath != null)
      {
        myServletClassPath = myServletClassPath.trim();
        if (myServletClassPath.length() < 1)
        {
          myServletClassPath = nPluginManager.getPluginRoot() + File.separator
              + "servlets";

          pluginAttributes.put("ServletPath", myServletClassPath);
        }
      }

      if (pluginAttributes.containsKey("SessionTimeout"))
      {
        String sz = ((String) pluginAttributes.get("SessionTimeout")).toString();

        try
        {
          // A value is used if it is not blank after trimming. Otherwise the
          // default is written back into the attributes, so they show the value in effect. A value
          // that fails to parse leaves the default in place and the attribute unchanged.
          if (sz.trim().length() > 0)
          {
            myTimeout = Integer.parseInt(sz);
          } else
            pluginAttributes.put("SessionTimeout", myTimeout+"");
        }
        catch (Throwable e)
        {          
        }
      } else
      {
        pluginAttributes.put("SessionTimeout", myTimeout+"");
      }
      
      
      
      myEnforceLoader = true;
      if (pluginAttributes.containsKey("EnforceStrictClassLoader"))
      {
        try
        {
          String sz = pluginAttributes.get("EnforceStrictClassLoader").toString(); 
          // A trimmed value needs more than one character to be parsed. Boolean.valueOf gives true
          // only for a case-insensitive "true", so any other text turns strict loading off.
          if (sz.trim().length() > 1)
          {
            myEnforceLoader = Boolean.valueOf(sz).booleanValue();
          } else
            pluginAttributes.put("EnforceStrictClassLoader", myEnforceLoader+"");
        } catch (Throwable e)
        {          
        }
      } else
      {
        pluginAttributes.put("EnforceStrictClassLoader", myEnforceLoader+"");
      }

      
        myEnforceConfigFile = true;
        if (pluginAttributes.containsKey("EnforceConfigFile"))
        {
          try
          {
            String sz = pluginAttributes.get("EnforceConfigFile").toString(); 
            if (sz.trim().length() > 1)
            {
              myEnforceConfigFile = Boolean.valueOf(sz).booleanValue();
            } else
              pluginAttributes.put("EnforceConfigFile", myEnforceConfigFile+"");
          } catch (Throwable e)
          {          
          }
        } else
        {
          pluginAttributes.put("EnforceConfigFile", myEnforceConfigFile+"");
        }

      if (pluginAttributes.containsKey("EnableClassReload"))
      {
        try
        {
          String sz = pluginAttributes.get("EnableClassReload").toString(); 
          if (sz.trim().length() > 1)
          {
            myReload = Boolean.valueOf(sz).booleanValue();
          } else
            pluginAttributes.put("EnableClassReload", myReload+"");
        } catch (Throwable e)
        {          
        }
      } else
      {
        pluginAttributes.put("EnableClassReload", myReload+"");
      }
      // done stays false when MimeType is absent or its file fails to load, so the default table
      // is used in both cases.
      boolean done= false;
      if (pluginAttributes.containsKey("MimeType"))
      {
        String sz = pluginAttributes.get("MimeType").toString();
        try
        {
          myMimeTypes = new nMimeTypes(sz);
          done = true;
        } catch (IOException e)
        {
          nPluginManager.logPluginException(e);
         }
      }
      if (done==false) myMimeTypes = new nMimeTypes();

      // Without a ServletConfigFile the allow list is empty. With enforcement on (the default),
      // locateServlet then rejects every request.
      if (pluginAttributes.containsKey("ServletConfigFile"))
      {
       myConfigFileName = pluginAttributes.get("ServletConfigFile");     
       myConfiguredServlets = loadServletConfig(myConfigFileName);
      }
      else
      {
        myConfiguredServlets = new Vector();
        if (myEnforceConfigFile)
        {
          nPluginManager.logPluginException("Security: The servlet configuration file is enforced yet there are no servlets configured. This means NO servlets will be enabled");      
        }
        
      }
      
      // Properties keys take the form className.name; createContext later splits them per servlet.
      if (pluginAttributes.containsKey("Properties"))
      {
        String sz = pluginAttributes.get("Properties").toString();
        try
        {
          myProperties = new Properties();
          InputStream propIn = fFile.openFileInputStream(sz);
          try
          {
            myProperties.load(propIn);
          } finally
          {
            propIn.close();
          }
        } catch (Throwable e)
        {
          nPluginManager.logPluginException(e);
        }

      }

      // The loader has to be created after myServletClassPath is resolved above, because
      // createNewLoader adds that directory to its search path.
      myLoader = createNewLoader();
      myAuth = Authentication.createInstance(pluginAttributes);
    } catch (Throwable e)
    {
    }
  }

  public void destroy()
  {
    // Each cached servlet is destroyed before the table is cleared, so later requests would load
    // new instances.
    Enumeration classes = myLoadedClasses.elements();

    while (classes.hasMoreElements())
    {
      nServletConfig sc = (nServletConfig) classes.nextElement();
      if (sc.getServlet() != null)
      {
        sc.getServlet().destroy();
      }
    }
    myLoadedClasses.clear();
    if (myAuth != null)
    {
      myAuth.close();
    }

  }

  /**
   * Returns 0 to let the request go on. It returns -1 after setting status 403 when the
   * authenticator rejects the request. With no authenticator, every request passes.
   */
  private int validate(nHTTPInputStream request, nHTTPOutputStream response)
  throws Exception
  {
    if (myAuth != null)
    {
      if (myAuth.isValid(request, response,myMount) == true)
      {
        return 0;
      }
      response.setStatusCode(403);
      return -1;
    }
    return 0;
  }
  
  protected void checkReloadOfServletConfig()
  {
    if (myConfigFileName != null)
    {
      // The file is checked at most once per 5 seconds after the last load. For example, after a
      // load at time 10000, a call at 14000 does nothing and a call at 15001 compares the file's
      // time and size.
      if ((myLastConfigReload+5000) < System.currentTimeMillis())
      {
        File file = new File(myConfigFileName);
        if ((myConfigChangeDate != file.lastModified()) || (myConfigFileSize != file.length()) )
        {
          myConfiguredServlets = loadServletConfig(myConfigFileName);
        } 
      }
    } 
  }
  
  /**
   * Each non-empty line is stored as it is, without trimming. A missing file gives an empty list
   * but still updates myLastConfigReload. A read error is logged and returns an empty list without
   * updating the timestamp, so the next call after 5 seconds tries again.
   */
  protected Vector loadServletConfig(String fileName)
  {
    try
    {
      
      Vector servletNames = new Vector();
      
        File file = new File(fileName);
        if (file.exists())
        {
          FileInputStream fis= new FileInputStream(fileName);
          myConfigChangeDate = file.lastModified();
          myConfigFileSize = file.length();
          DataInputStream in = new DataInputStream(fis);
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
          String strLine;
          //Read File Line By Line
          while ((strLine = br.readLine()) != null)
          {
            if (strLine.length() > 0 )
              servletNames.add(strLine);
          }
          //Close the input stream
          in.close();
          
        }
        myLastConfigReload = System.currentTimeMillis();
      
        return servletNames;
      
    } catch (Exception e)
    {
     nPluginManager.logPluginException(e);
    }
    return new Vector();
  }

  /**
   * Searches the cached configurations one by one and matches names ignoring case. Returns null if
   * no servlet has been loaded under that name.
   */
  public Servlet getServlet(String name)
  {
    Enumeration servlets = myLoadedClasses.elements();

    while (servlets.hasMoreElements())
    {
      nServletConfig sc = (nServletConfig) servlets.nextElement();
      if (sc.getServletName().equalsIgnoreCase(name))
      {
        return sc.getServlet();
      }
    }

    return null;
  }

  public Enumeration getServlets()
  {
    Enumeration servlets = myLoadedClasses.elements();
    Vector results = new Vector();

    while (servlets.hasMoreElements())
    {
      results.addElement(((nServletConfig) servlets.nextElement()).getServlet());
    }

    return results.elements();
  }

  public Enumeration getServletNames()
  {
    Enumeration servlets = myLoadedClasses.elements();
    Vector results = new Vector();

    while (servlets.hasMoreElements())
    {
      results.addElement(((nServletConfig) servlets.nextElement()).getServletName());
    }

    return results.elements();
  }

  public ServletContext getContext(String name)
  {
    return (ServletContext) myContexts.get(name);
  }

  public String getMimeType(String path)
  {
    return (String)myMimeTypes.get(path);
  }

  public void doGet(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
  throws IOException
  {
    serviceRequest(isr, ot);
  }

  public void doPost(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
      throws IOException
  {
    serviceRequest(isr, ot);
  }

  public void doPut(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
      throws IOException
  {
    serviceRequest(isr, ot);
  }

  public void doDelete(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
      throws IOException
  {
    serviceRequest(isr, ot);
  }

  public void doHead(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
      throws IOException
  {
    serviceRequest(isr, ot);
  }

  public void doOptions(String hint, nHTTPInputStream isr, nHTTPOutputStream ot)
      throws IOException
  {
    serviceRequest(isr, ot);
  }

  /**
   * Authentication runs before the servlet is located, so a rejected request never loads a class.
   * A null servlet (not allowed, not found or not a servlet) leaves the response untouched here.
   */
  protected void serviceRequest(nHTTPInputStream isr, nHTTPOutputStream ot)
  {
    try
    {
      // First test that the connection validates
      if (validate(isr, ot) == 0)
      {
        Servlet servlet = locateServlet(isr.getRelativePath());
        if (servlet != null)
        {
          ServletContext ctx = servlet.getServletConfig().getServletContext();
          nHttpServletResponse resp = new nHttpServletResponse(ot);
          servlet.service(new nHttpServletRequest(isr, myAuth, ctx, ot), resp);
          try
          {
            // A SocketException at this point means the client has gone away and is ignored. Other
            // failures go to the handler below.
            resp.finish();
          } catch (SocketException se)
          {
            // Do nothing, socket has closed
          }
        }
      }
    } catch (Throwable e)
    {
      // Any failure, including one thrown by the servlet, is rendered as an exception page and
      // logged. If rendering fails too, the original exception is still logged after the inner
      // catch.
      try
      {
        StatusPageRenderer.addExceptionPage(isr, ot, e);
        nPluginManager.logPluginException(e);
      } catch (Exception e2)
      {
      }
      nPluginManager.logPluginException(e);
    }
  }

  private ClassLoader createNewLoader()
  {
    try
    {
      // The extension directory comes first, then the servlet path. A trailing separator is added
      // so each URL names a directory for the URLClassLoader.
      String[] dirs =
      { nPluginManager.getExtensionDirectory(), myServletClassPath };
      URL[] urls = new URL[dirs.length];
      for (int j = 0; j < dirs.length; j++)
      {
        if (dirs[j] != null)
        {
          if (dirs[j].endsWith(File.separator) == false)
          {
            dirs[j] = dirs[j] + File.separator;
          }
          urls[j] = new File(dirs[j]).toURI().toURL();
          nPluginManager.logPluginMessage("Adding " + urls[j]);
        }
      }
      // The plugin's own loader is the parent. Classes it can already see are therefore defined by
      // the parent, which is what the strict-loader check in locateServlet detects. If building
      // the loader fails, the plugin's own loader is used.
      return new URLClassLoader(urls, this.getClass().getClassLoader());
    } catch (Throwable e)
    {
      nPluginManager.logPluginException(e);
      return this.getClass().getClassLoader();
    }
  }

  protected ServletContext createContext(String className)
  {
    nServletContext ctx = (nServletContext) myContexts.get(className);

    Hashtable properties;
    if (ctx == null)
    {
      properties = new Hashtable();
      // Load any set properties
      if (myProperties != null)
      {
        Enumeration keys = myProperties.keys();
        while (keys.hasMoreElements())
        {
          String key = keys.nextElement().toString();
          // Only keys prefixed with the class name are copied, with the prefix removed. For
          // example, com.x.Foo.db=abc becomes db=abc in the context for com.x.Foo.
          if (key.startsWith(className + "."))
          {
            String value = myProperties.getProperty(key);
            properties.put(key.substring(className.length() + 1), value);
          }
        }
      }
      ctx = new nServletContext(myMount, this, properties);
      myContexts.put(className, ctx);
    }
    return ctx;
  }

  /**
   * Synchronized, so first loads and the reload rebuild, which calls this method recursively, do
   * not interleave. With mount "/servlets/" and URI "/servlets/com.x.Foo/extra", the name becomes
   * "com.x.Foo": substring(10) gives "com.x.Foo/extra", and the text from the first slash onward
   * is dropped.
   */
  protected synchronized Servlet locateServlet(String uri)
  {
    Servlet servlet = null;
    String servletName = uri.substring(myMount.length());
    if (servletName.indexOf("/") >= 0 )
      servletName = servletName.substring(0, servletName.indexOf("/"));

    // With enforcement on, the name must equal one of the config file lines exactly, case
    // included, or the request is logged and gets null.
    if (myEnforceConfigFile)
    {
      checkReloadOfServletConfig();
      boolean configFound = false;

      for (int i=0;i<myConfiguredServlets.size();i++)
      {
         if (myConfiguredServlets.elementAt(i).equals(servletName))
         {
           configFound = true;
           break;
         }
      }
      if (configFound == false)
      {
        nPluginManager.logPluginException("Security: Servlet "+servletName+" is not configured to be run");
        return null;
      }
    }
    nServletConfig conf = (nServletConfig) myLoadedClasses.get(servletName);
    if (conf == null)
    {
      try
      {
        Class klass = myLoader.loadClass(servletName);
        if (klass != null)
        {
          // With strict loading on, a class defined by a parent loader rather than myLoader is
          // rejected, even if it is a valid servlet.
          if (klass.getClassLoader() != myLoader && myEnforceLoader== true)
          {
            nPluginManager.logPluginException("Requested class <"+servletName+"> not found in class loader path");
            return null;
          }
        }
        if (klass != null)
        {
          Class kl = klass;
          boolean isServlet = false;
          // With enforcement on, the class also needs an ancestor whose name ends in "Servlet".
          // The walk stops at the first match or at the top of the hierarchy. With enforcement
          // off, only the Servlet assignability test applies.
          if (kl != null && myEnforceConfigFile)
          {
            while (kl.getSuperclass() != null && isServlet == false)
            {
              kl = kl.getSuperclass();
              isServlet = (kl != null && kl.getName().endsWith("Servlet"));
            }
          } else isServlet = true;
          if (isServlet && Servlet.class.isAssignableFrom(klass))
          {
            Object obj = klass.newInstance();
            if (obj instanceof Servlet)
            {
              // The config records the class file's current modification time, which later calls
              // compare to decide whether to reload. The servlet is initialised before it is
              // cached, so if init throws it is not cached and the next request tries again.
              conf = new nServletConfig((Servlet) obj, uri, getClassLastModTime(servletName), createContext(servletName));
              ((Servlet)obj).init(conf);
              myLoadedClasses.put(servletName, conf);            
            }
          } else 
          {
            nPluginManager.logPluginException("Request class is not a servlet");
          }
        }
      } catch (Throwable e)
      {
        nPluginManager.logPluginException(e);
      }
    } else if ((conf.getLastModTime() != getClassLastModTime(servletName)) && myReload)
    {
      // Need to reload classes
      myLoader = createNewLoader();

      // Keep the previously loaded classes
      Hashtable current = myLoadedClasses;

      // Recreate Servlets
      Enumeration e = current.elements();
      // The table is replaced before the loop. Each cached servlet is destroyed and then located
      // again by its config name under the new loader, which fills the new table. Finally the
      // requested URI is located again. A class with no file under ServletPath records 0 and keeps
      // matching 0, so it never triggers this rebuild.
      myLoadedClasses = new Hashtable();
      // Load instances into the new loader
      while (e.hasMoreElements())
      {
        nServletConfig servConf = (nServletConfig) e.nextElement();
        servConf.getServlet().destroy();
        locateServlet(servConf.getServletName());
      }

      // Drop the old configurations
      current.clear();


      // Create requested servlet
      return locateServlet(uri);
    }

    // conf is still null when loading failed or the class was rejected, so the caller gets null.
    if (conf != null)
    {
      servlet = conf.getServlet();
    }
    return servlet;
  }

  /**
   * Turns the dotted class name into a .class path under ServletPath and returns its modification
   * time, or 0 if the file does not exist. For example, "/srv/servlets/" plus com.x.Foo gives
   * "/srv/servlets//com/x/Foo.class", and removing the first doubled separator gives
   * "/srv/servlets/com/x/Foo.class".
   */
  private long getClassLastModTime(String servString)
  {
    String base = servString.replace('.', File.separatorChar);
    File fil;
    String tmpStr;
    long time = 0;
    // Try the servlet build dir
    tmpStr = myServletClassPath + File.separator + base + ".class";

    // Cleanup path of // eg /base/dir//path.class
    int pos = tmpStr.indexOf(File.separator + File.separator);
    if (pos != -1)
    {
      tmpStr =
        tmpStr.substring(0, pos) + tmpStr.substring(pos + 1, tmpStr.length());
      pos = tmpStr.indexOf(File.separator + File.separator);
    }

    fil = new File(tmpStr);
    if (fFile.exists(fil))
    {
      time = fil.lastModified();
    }
    return time;
  }

  public String getName()
  {
    return "ServletPlugin";
  }

  public String getMount()
  {
    return myMount;
  }
  
  /**
   * The default of 300 unless SessionTimeout parsed to another integer during init.
   */
  public int getTimeout()
  {
    return myTimeout;
  }

  public void setMount(String mt)
  {
    myMount = mt;
  }

  public String getDescription()
  {
    return "Servlet Runner plugin";
  }

  /**
   * Describes the attribute keys that init reads. Authentication.getConfigurationNames receives
   * the table and returns it with its own keys.
   */
  public Hashtable getConfigurationNames()
  {
    Hashtable configItems = new Hashtable();
    configItems.put("EnableClassReload",
      "If true the plugin will reload the servlet class if it changes");
    configItems.put("MimeType",
      "Name of the file to load the mime type information from");
    configItems.put("Properties", "File containing the servlet properties");
    configItems.put("ServletPath", "Directory to locate servlet classes");
    configItems.put("SessionTimeout",
      "Time in seconds to timeout Servlet Sessions when not in use");
    configItems.put("ServletConfigFile", "File which contains all the valid servlets which will run");
    configItems.put("EnforceConfigFile", "If true then only servlets within the ServletConfigFile will be executed");
    configItems.put("EnforceStrictClassLoader", "If true then only servlets loaded by the initial class loader will be executed. Any classes loaded by parent loaders will be ignored");
    return Authentication.getConfigurationNames(configItems);
  }

  public Authentication getAuthenticator()
  {
    return myAuth;
  }

}
