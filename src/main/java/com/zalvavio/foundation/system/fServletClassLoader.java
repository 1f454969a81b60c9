/*
 * Hands out one cached instance per class name, created with the no-argument constructor through a
 * URLClassLoader over a single directory. Each lookup compares the class file's current
 * modification time with the one recorded at creation; with reloading on, a change discards the
 * loader and every cached instance, then retries. A failure to load or instantiate yields null.
 * release drops one entry so the next call builds a fresh instance.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.base.fFile;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Loads servlet classes from a directory, reloading them when their class file changes.
 */
public class fServletClassLoader
{

  private String myClassDirectory;

  private ClassLoader myLoader;

  /**
   * Class name to fClassConfig, which holds the instance and the modification time seen when it
   * was created.
   */
  private Hashtable myLoadedClasses;

  private boolean myReload = true;

  public fServletClassLoader(String classDirectory, boolean reload)
  {
    myReload = reload;
    myClassDirectory = classDirectory;
    myLoadedClasses = new Hashtable();
    myLoader = createNewLoader();
  }

  public Object getInstance(String classname)
  {
    return locateObject(classname);
  }

  protected synchronized Object locateObject(String classname)
  {
    Object myResultObject = null;

    fClassConfig config = (fClassConfig) myLoadedClasses.get(classname);

    if (config == null)
    { // new object
      try
      {
        Class c = myLoader.loadClass(classname);
        // its a new object
        Object cls = c.newInstance();
        // The time is 0 when no class file exists in the directory, for example for a class served
        // by the parent loader, so such classes never trigger a reload.
        config = new fClassConfig(cls, classname, getClassLastModTime(classname));
        myLoadedClasses.put(classname, config);
      }
      catch (Throwable e)
      {
      }
    }
    else
    { // old object

      // Any difference, older or newer, triggers a reload; the retry recurses once, since the
      // cleared cache sends it down the new-object branch.
      if ((config.getLastModTime() != getClassLastModTime(classname)) && myReload == true)
      { // reload it
        // Reload Classes
        myLoader = createNewLoader();
        // All instances are dropped, not just this one, because they belong to the discarded
        // loader.
        myLoadedClasses.clear();
        return locateObject(classname);
      }
    }

      if (config != null)
        myResultObject = config.getObject();

    return myResultObject;
  }

  private long getClassLastModTime(String classname)
  {
    long retval = 0L;

    // Example: "a.b.C" with directory "/srv/cls/" gives "/srv/cls//a/b/C.class"; the first doubled
    // separator is then cut to "/srv/cls/a/b/C.class".
    String javafile = classname.replace('.', File.separatorChar);
    String classPath = myClassDirectory + File.separator + javafile + ".class";
    int idx = classPath.indexOf(File.separator + File.separator);

    if (idx != -1)
    {
      classPath = classPath.substring(0, idx) + classPath.substring(idx + 1);
      classPath.indexOf(File.separator + File.separator);
    }

    File classFile = new File(classPath);
    if (fFile.exists(classFile))
      retval = classFile.lastModified();

    return retval;

  }

  private ClassLoader createNewLoader()
  {
       try
       {
         String dirList[] = new String[] { myClassDirectory };
         URL myURLList[] = new URL[dirList.length];

         for (int i = 0; i < dirList.length; i++)
         {
           if (!dirList[i].endsWith(File.separator))
             dirList[i] = dirList[i] + File.separator;
           myURLList[i] = new File(dirList[i]).toURI().toURL();
         }

         // Parent-first delegation means classes the parent can see are never reloaded from the
         // directory.
         return new URLClassLoader(myURLList, getClass().getClassLoader());
       }
       catch (Throwable e)
       {
         return getClass().getClassLoader();
       }
  }

  public synchronized void release(String className)
  {
    myLoadedClasses.remove(className);
  }
}
