package com.zalvavio.foundation.utils;

/**
 * Reads configuration values from the system properties. A property that cannot be read (for
 * example where a security manager forbids it) counts as not set.
 */
public class fSystemConfiguration
{
  private fSystemConfiguration()
  {
  }

  public static String getProperty(String aKey)
  {
    return getProperty(aKey, null);
  }

  public static String getProperty(String aKey, String aDefault)
  {
    try
    {
      return System.getProperty(aKey, aDefault);
    }
    catch (SecurityException ex)
    {
      return aDefault;
    }
  }

  /**
   * @return true for "true" in any case, false for any other value, aDefault when not set
   */
  public static boolean getBoolean(String aKey, boolean aDefault)
  {
    String aValue = getProperty(aKey);
    if (aValue == null)
      return aDefault;
    return Boolean.parseBoolean(aValue.trim());
  }

  /**
   * @return the value as an int, or aDefault when not set or not a number
   */
  public static int getInt(String aKey, int aDefault)
  {
    String aValue = getProperty(aKey);
    if (aValue == null)
      return aDefault;
    try
    {
      return Integer.parseInt(aValue.trim());
    }
    catch (NumberFormatException ex)
    {
      return aDefault;
    }
  }
}
