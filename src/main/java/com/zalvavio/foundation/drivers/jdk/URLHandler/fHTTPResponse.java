package com.zalvavio.foundation.drivers.jdk.URLHandler;

/**
 * The status code and description of an HTTP response.
 */
public class fHTTPResponse
{
  private int myResponse = -1;
  private String myDescription;

  public fHTTPResponse()
  {
  }

  /**
   * Parses a raw status line such as "HTTP/1.1 200 OK". A line that cannot be parsed leaves the
   * code at -1.
   *
   * @param aStatusLine the status line, may be null
   */
  public fHTTPResponse(String aStatusLine)
  {
    if (aStatusLine == null)
      return;
    String aLine = aStatusLine.trim();
    int aStart = aLine.indexOf(' ');
    if (aStart == -1)
      return;
    String aRest = aLine.substring(aStart + 1).trim();
    int aEnd = aRest.indexOf(' ');
    String aCode = (aEnd == -1) ? aRest : aRest.substring(0, aEnd);
    try
    {
      myResponse = Integer.parseInt(aCode);
    }
    catch (NumberFormatException ex)
    {
      myResponse = -1;
    }
    myDescription = (aEnd == -1) ? "" : aRest.substring(aEnd + 1).trim();
  }

  public int getResponse()
  {
    return myResponse;
  }

  public void setResponse(int aResponse)
  {
    myResponse = aResponse;
  }

  public String getDescription()
  {
    return myDescription;
  }

  public void setDescription(String aDescription)
  {
    myDescription = aDescription;
  }

  public String toString()
  {
    return myResponse + " " + myDescription;
  }
}
