package com.zalvavio.foundation.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file and reloads it when the file has changed on disk. A file that is
 * missing or cannot be read gives empty properties.
 */
public class propertiesLoader
{
  private final File myFile;
  private long myLastModified;
  private Properties myProperties;

  public propertiesLoader(String aFileName)
  {
    myFile = new File(aFileName);
    load();
  }

  /**
   * @return the properties as last loaded
   */
  public synchronized Properties get()
  {
    return myProperties;
  }

  /**
   * Reloads the file if its modification time differs from the one last loaded.
   *
   * @return true if the file was reloaded
   */
  public synchronized boolean propertiesChanged()
  {
    if (myFile.lastModified() == myLastModified)
      return false;
    load();
    return true;
  }

  private synchronized void load()
  {
    Properties aProps = new Properties();
    myLastModified = myFile.lastModified();
    try (InputStream aIn = new FileInputStream(myFile))
    {
      aProps.load(aIn);
    }
    catch (IOException ex)
    {
      // Missing or unreadable: keep the empty set
    }
    myProperties = aProps;
  }
}
