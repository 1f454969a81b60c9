/*
 * Wraps a URLConnection and exposes its response body through a pipe that a daemon thread fills.
 * The fURLInputStream thread polls the connection's stream for available bytes and copies them
 * into a PipedOutputStream, and callers read from the matching PipedInputStream. Closing the
 * stream stops the pump, closes the pipe and then closes the outer handler. startFlush, endFlush
 * and abort do nothing here.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.vm.VMHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class fDefaultMSURLHandler extends fDefaultURLHandler
{
  public fDefaultMSURLHandler(URL theURL,SSLSocketFactory aSf) throws IOException
  {
    // An SSL socket factory can only be applied to an HTTPS connection; passing one for any other
    // scheme makes the constructor throw an IOException.
    con = theURL.openConnection();
    if (aSf != null)
    {
      if (!(con instanceof HttpsURLConnection))
        throw new IOException("Unable to honour setting the defined SSL socket factory");
      ((HttpsURLConnection)con).setSSLSocketFactory(aSf);
    }
  }

  @Override
  public void startFlush()
  {

  }

  public void endFlush()
  {

  }

  public InputStream getInputStream() throws IOException
  {
    // The wrapper, and with it the pump thread, is created on the first call only, so a single
    // thread reads the connection's stream.
    if (myIs == null)
      myIs = new fURLInputStream(con.getInputStream());
    return myIs;
  }

  @Override
  public void connect() throws IOException
  {
    con.connect();
  }

  @Override
  public fHTTPResponse isResponseOK() throws IOException
  {
    InputStream aStr = null;
    // Fetching the input stream sends the request, so header field 0 then holds the raw status
    // line; the stream fetched here is closed before returning.
    aStr = con.getInputStream();
    String aResponse = con.getHeaderField(0);
    fHTTPResponse theRes = new fHTTPResponse(aResponse);
    aStr.close();
    return theRes;
  }

  public void abort()
  {
    return;
  }

  @Override
  public void close()
  {
    super.close();
  }

  public void setConnectTimeOut(int theValue)
  {
    con.setConnectTimeout(theValue);
  }

  /**
   * Reads are served only from the pipe; the thread started in the constructor is the pipe's only
   * writer.
   */
  public class fURLInputStream extends InputStream implements Runnable
  {
    private InputStream myBaseInputStream;
    private PipedOutputStream mySink;
    private PipedInputStream myIs;
    private boolean canRun = true;
    Thread myThread;

    public fURLInputStream(InputStream aInputStream) throws IOException
    {
      myBaseInputStream = aInputStream;
      mySink = new PipedOutputStream();
      myIs = new PipedInputStream(mySink);
      // The thread starts here because a read on the pipe blocks until the writer supplies data or
      // closes the sink.
      myThread = VMHelper.allocateThread(this);
      myThread.setDaemon(true);
      myThread.start();
    }

    public int read(byte[] theaData) throws IOException
    {
      return read(theaData, 0, theaData.length);
    }

    public int read(byte[] theaData, int offset, int length) throws IOException
    {
      return myIs.read(theaData, offset, length);
    }

    public int read() throws IOException
    {
      return myIs.read();
    }

    public void close() throws IOException
    {
      // canRun makes the sink close and the interrupt happen once; a second close only repeats the
      // reader close and the outer close.
      if (canRun)
      {
        canRun = false;
        mySink.close();
        // When run calls close itself at end of stream, the thread does not interrupt itself.
        if (myThread.isAlive() && myThread != Thread.currentThread())
        {
          myThread.setName("Awaiting close from read");
          myThread.interrupt();
        }
      }
      // The reader side stays open for pending data when the pumping thread closes.
      if (myThread != Thread.currentThread())
        myIs.close();
      // The outer close closes myIs, which is this stream, and that nested call comes back here;
      // the handler's isClosed flag then returns at once, so the recursion stops.
      fDefaultMSURLHandler.this.close();
    }

    public void run()
    {
      byte[] aBuff = new byte[1024];
      int aRead = 0;
      int iWaits = 0;
      int aCnt = 0;
      try
      {
        while (canRun)
        {
          try
          {
            aCnt = 0;
            iWaits = 0;
            // Polls at most twice, 100 ms apart, for at least 4 available bytes. After about 200
            // ms it reads whatever count is available, but at least 1 byte.
            while ((aCnt < 4) && (iWaits < 2) && canRun)
            {
              aCnt = myBaseInputStream.available();
              if (aCnt < 4)
              {
                iWaits++;
                Thread.sleep(100);
              }
            }
            // Example: if available returns 3000, the read is capped at 1024 bytes; if it still
            // returns 0 after both waits, 1 byte is requested, so read blocks until data or end of
            // stream.
            if (aCnt > aBuff.length)
              aCnt = aBuff.length;
            else if (aCnt < 1)
              aCnt = 1;
            
            if (canRun)
            {
              aRead = myBaseInputStream.read(aBuff, 0, aCnt);
              // At end of stream, close shuts the sink and clears canRun, so the reader gets -1
              // after draining the bytes already piped.
              if (aRead != -1)
              {
                mySink.write(aBuff, 0, aRead);
                mySink.flush();
              }
              else
                close();
             }
          }
          catch (Exception ex)
          {
            // Any failure, including an interrupt from close during the sleep, ends the pump and
            // closes both streams; errors during that shutdown are ignored.
            canRun = false;
            try
            {
              close();
              myBaseInputStream.close();
            }
            catch (Exception e)
            {
              // We are shutting down
            }
          }
        }
      }
      catch (Throwable ex)
      {
        try
        {
          close();
        }
        catch (IOException e)
        {
        }
      }
    }

  }
}
