/*
 * Builds a class loader for plugins by collecting URLs from each given directory: a direct
 * "classes" subdirectory, the files directly inside it that match no excluded suffix, and every
 * file at any depth below its other subdirectories. The constructor gathers these through init and
 * getFullFileListForPath into one list, in the order the directories are given, and wraps them in
 * fActualClassLoaded with this class's own loader as parent. When nothing is found,
 * getActualClassLoader returns that parent loader itself, so callers always get a loader.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Builds a class loader over the jar and class files found in a set of
 * plugin directories.
 */
public class fClassLoader {
  /**
   * Set once by the constructor: the plugin loader, or this class's own loader when no URL was
   * collected.
   */
  private ClassLoader myURLClassLoader = null;
  private URL[] myURLList;


	/**
	 * pathDirectories must not be null; entries that are not directories add nothing. A null
	 * excludeFileSuffixes turns suffix filtering off.
	 */
	public fClassLoader(String[] pathDirectories, String[] excludeFileSuffixes)
  {
    Vector urlList = new Vector();
    for (int i = 0; i < pathDirectories.length; i++)
      init(pathDirectories[i], urlList, excludeFileSuffixes);

    if (urlList.size() > 0)
    {
      myURLList = new URL[urlList.size()];
      urlList.toArray(myURLList);

      // The level check avoids building one log string per URL when informative logging is off.
      if (fLogger.canLog(fLogger.sInformative))
      {
        for (int i = 0; i < myURLList.length; i++)
          fLogger.println(fLogger.sInformative, "Plugin Class Loader Loading " + myURLList[i].toString());
      }

      // URLClassLoader asks its parent first, so a class visible to this class's own loader wins
      // over a plugin copy with the same name.
      myURLClassLoader = new fActualClassLoaded(myURLList, super.getClass().getClassLoader());
    }
    else 
    {
      myURLClassLoader = super.getClass().getClassLoader();
    }
  }

  public ClassLoader getActualClassLoader()
  {
    return myURLClassLoader;  
  }

  private void init(String dirPath, Vector parentURLList, String[] excludeFileSuffixes)
  {

    File prov = new File(dirPath);
    if (!prov.isDirectory())
    {
      return;
    }
    File files[] = prov.listFiles();

    Vector dirList = new Vector();
    Vector fileList = new Vector();

    File thisFile = null;

    boolean basePathHasClassesDir = false;
    for (int i = 0; i < files.length; i++)
    {
              if (files[i].isDirectory())
              {
               // A subdirectory named "classes" in any letter case is not walked; it is added
               // below as one directory URL, so its class files resolve by package path.
               if (!files[i].getName().equalsIgnoreCase("classes"))
                dirList.addElement(files[i]);
               else
                 basePathHasClassesDir = true;
              }
              else
              {
                  if (excludeFileSuffixes != null)
                {
                  boolean matchedListExclusion = false;
                  for (int s = 0; s < excludeFileSuffixes.length; s++)
                  {
                    // A file is dropped if its absolute path ends with any listed suffix; this
                    // filter applies only to files directly in dirPath, not to those found later
                    // under subdirectories.
                    if (files[i].getAbsolutePath().endsWith(excludeFileSuffixes[s]))
                      matchedListExclusion = true;
                  }
                          if (!matchedListExclusion)
                            fileList.addElement(files[i]);
                }
                else
                        fileList.addElement(files[i]); 
              }
    }
      
    if (basePathHasClassesDir)
    {
      // File.toURI ends the URL with '/' when the directory exists, and URLClassLoader treats such
      // a URL as a class folder rather than a jar.
      String dirName = dirPath + File.separator + "classes" + File.separator;
      try
      {
          File classDirectoty = new File(dirName);
          parentURLList.addElement(classDirectoty.toURI().toURL());
      }
      catch (Exception e)
      {
        fLogger.log.report(fLogger.sInformative, "fClassLoader, Could not add classes directory! "+dirName);
      }
    }
    
    // URLs are appended as classes directory, then top-level files, then nested files;
    // URLClassLoader searches them in list order, so the first copy of a duplicated class wins.
    for (int i = 0; i < fileList.size(); i++)
    {
      
      try
      {
                thisFile = (File)fileList.elementAt(i);
                parentURLList.addElement(thisFile.toURI().toURL());
      }
      catch (Exception e)
      {
          fLogger.log.report(fLogger.sInformative, "fClassLoader, Could not add classes directory! "+thisFile.toString());                
      }
    }
    
    for (int i = 0; i < dirList.size(); i++)
    {
      // Every file under the subdirectory, jar or not, becomes its own URL; the subdirectories
      // themselves are never added as class folders.
      Vector newFiles = getFullFileListForPath(((File)dirList.elementAt(i)).getAbsolutePath());
      
      for (int j = 0; j < newFiles.size(); j++)
      {
        thisFile = (File)newFiles.elementAt(j);

        try
        {
            parentURLList.addElement(thisFile.toURI().toURL());
        }
        catch (MalformedURLException me)
        {
          fLogger.log.report(fLogger.sInformative, "fClassLoader, Could not add file: "+thisFile.getAbsolutePath());                             
        }
      }
    }

  }

  /**
   * URLClassLoader whose lookups pass through the log method and otherwise behave exactly as the
   * superclass does.
   */
  protected class fActualClassLoaded extends URLClassLoader
  {
    
          public fActualClassLoaded(URL[] list, ClassLoader core)
          {
                super(list, core);
          }

          protected Class findClass(String name) throws ClassNotFoundException
          {
                log("Looking for "+name);
                Class myClass = super.findClass(name);
                if(myClass!=null)
                  log("Found "+myClass.getName());
                else
                  log("Not found "+name);
                return myClass;
          }

          public Class loadClass(String name) throws ClassNotFoundException
          {
            log("Loading for "+name);
            return super.loadClass(name);
          }
          
          public InputStream getResourceAsStream(String name)
          {
            return super.getResourceAsStream(name);
          }
  }

  /**
   * Depth-first walk returning every non-directory file below statingPath; a path that is not a
   * directory yields an empty Vector.
   */
  private Vector getFullFileListForPath(String statingPath)
  {
    Vector results = new Vector();

    File prov = new File(statingPath);

         if (!prov.isDirectory())
               return results;

    File files[] = prov.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isDirectory())
        results.addAll(getFullFileListForPath(files[i].getAbsolutePath()));
      else
        results.addElement(files[i]);
    }

    return results;
  }

  /**
   * Does nothing, so the messages built by fActualClassLoaded are discarded.
   */
  private void log(String logEntry)
  {
  }
}
