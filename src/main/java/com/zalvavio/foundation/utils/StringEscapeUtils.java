package com.zalvavio.foundation.utils;

/**
 * Turns XML entity references back into the characters they stand for.
 */
public class StringEscapeUtils
{
  private StringEscapeUtils()
  {
  }

  /**
   * Replaces &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and numeric references (&amp;#65;
   * &amp;#x41;). Anything else, including unknown entities, is left as it is.
   *
   * @param aText the text, may be null
   * @return the unescaped text, or null for null
   */
  public static String unescapeXml(String aText)
  {
    if (aText == null || aText.indexOf('&') == -1)
      return aText;
    StringBuilder aOut = new StringBuilder(aText.length());
    int i = 0;
    while (i < aText.length())
    {
      char c = aText.charAt(i);
      int aSemi = (c == '&') ? aText.indexOf(';', i + 1) : -1;
      if (aSemi == -1)
      {
        aOut.append(c);
        i++;
        continue;
      }
      String aName = aText.substring(i + 1, aSemi);
      String aRep = null;
      if (aName.equals("lt"))
        aRep = "<";
      else if (aName.equals("gt"))
        aRep = ">";
      else if (aName.equals("amp"))
        aRep = "&";
      else if (aName.equals("quot"))
        aRep = "\"";
      else if (aName.equals("apos"))
        aRep = "'";
      else if (aName.startsWith("#") && aName.length() > 1)
      {
        try
        {
          int aCode = (aName.charAt(1) == 'x' || aName.charAt(1) == 'X')
              ? Integer.parseInt(aName.substring(2), 16)
              : Integer.parseInt(aName.substring(1));
          aRep = new String(Character.toChars(aCode));
        }
        catch (IllegalArgumentException ex)
        {
          aRep = null;
        }
      }
      if (aRep == null)
      {
        aOut.append(c);
        i++;
      }
      else
      {
        aOut.append(aRep);
        i = aSemi + 1;
      }
    }
    return aOut.toString();
  }
}
