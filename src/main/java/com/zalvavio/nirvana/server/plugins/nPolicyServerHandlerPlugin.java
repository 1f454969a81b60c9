package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fPolicyServerHandler;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.server.initialisation.nFinalTask;
import com.zalvavio.nirvana.server.plugins.extensions.policyServer.nPolicyServerHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Serves clientaccesspolicy.xml and crossdomain.xml from the policy directory, unless a client
 * supplied handler is loaded.
 */
public class nPolicyServerHandlerPlugin implements fPolicyServerHandler
{
	private static final String sPolicyFile = "clientaccesspolicy.xml";
	private static final String sCrossDomainFile = "crossdomain.xml";
		
	private String myPolicyPath;
	private nPolicyServerHandler myClientPolicyServer;
	
	/**
	 * Creates the policy server plugin.
	 * 
	 * @param policyDir directory holding the policy files
	 * @param clientClassName optional class name of a client supplied policy server handler
	 */
	public nPolicyServerHandlerPlugin(String policyDir, String clientClassName)
	{
		super();
				
		myPolicyPath = policyDir;
		
		// The name must be longer than one character. If loading fails, the default server is used
		// with a log entry. If the object is not an nPolicyServerHandler, the default is used with
		// no log entry.
		if (clientClassName != null && clientClassName.length() > 1)
		{
			try
			{
				Object obj = nFinalTask.getExtensionClassLoader().getInstance(clientClassName);
				if (obj instanceof nPolicyServerHandler)
				{
					myClientPolicyServer = (nPolicyServerHandler)obj;
					fLogger.println(fLogger.sLog, "Startup> PolicyServer is using client supplied "+myClientPolicyServer.getClass().toString());
				}
			}
			catch (Throwable ex)
			{
				fLogger.println(fLogger.sLog, "Startup> PolicyServer: Failed to load class "+clientClassName+", using default");
				fLogger.println(fLogger.sLog, ex);
			}
		}
	}
	
	/** 
	 * @see com.zalvavio.foundation.security.fPolicyServerHandler#handlePolicyRequest(com.zalvavio.foundation.drivers.fDriver, java.io.InputStream, java.io.OutputStream)
	 */
	public void handlePolicyRequest(fDriver driver, InputStream in,
			OutputStream out)
	{
		// The 60 second timeout is set before queueing. The request then runs on the plugin thread
		// pool, not the calling thread.
		driver.setTimeout(60000);
		
		nPolicyFileRequest req = new nPolicyFileRequest(driver, in, out);
		nPluginManager.getPluginThreadPool().addTask(req);
	}
	
	private class nPolicyFileRequest implements fTask
	{
		private OutputStream output;
		private InputStream input;
		private fDriver driver;
		
		/**
		 * Creates a queued policy file request.
		 * 
		 * @param driver the connection driver
		 * @param in the request stream
		 * @param out the response stream
		 */
		public nPolicyFileRequest(fDriver driver, InputStream in, OutputStream out)
		{
			super();
			
			this.driver = driver;
			input = in;
			output = out;
		}
		
		/**
		 * Whichever handler runs, the driver and both streams are closed here once it returns.
		 */
		public void execute()
		{
			try
			{
				if (myClientPolicyServer != null)
				{
					myClientPolicyServer.handlePolicyRequest(driver.getId(), input, output);
				}
				else
				{
					defaultPolicyServer(driver, input, output);
				}
			}
			finally
			{
				try{driver.close();}catch(Exception ex){}
				try
				{
					input.close();
					output.close();
				}catch(Exception ex){}
			}
		}

		/**
		 * Each request runs once and is never queued again.
		 */
		public boolean reQueue()
		{
			return(false);
		}
		
	}
	
	
	/**
	 * Reads exactly 22 bytes, the length of "<policy-file-request/>", one char per byte. End of
	 * stream and bytes 0x80 and above become negative, so toChars throws.
	 */
	private String read(InputStream in) throws IOException, EOFException, InterruptedIOException
	{
		StringBuffer sb = new StringBuffer(); 
		boolean running = true;
		
		while (running)
		{
			int value = in.read();
			sb.append(toChars((byte)value));
			if (sb.length() >= "<policy-file-request/>".length()) running = false;
		}
		
		return(sb.toString());
	}
	
	/**
	 * Code points below 0x10000 give one char; higher ones give a surrogate pair. For example,
	 * 0x1F600 gives 0xD83D then 0xDE00.
	 */
	public static char[] toChars(int codePoint) {
        if (codePoint < 0 || codePoint > Character.MAX_CODE_POINT) {
            throw new IllegalArgumentException();
        }
        if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
            return new char[] { (char) codePoint };
        }
        char[] result = new char[2];
        toSurrogates(codePoint, result, 0);
        return result;
    }
	
	static void toSurrogates(int codePoint, char[] dst, int index) { 
	        // We write elements "backwards" to guarantee all-or-nothing 
	        dst[index+1] = (char)((codePoint & 0x3ff) + Character.MIN_LOW_SURROGATE); 
	        dst[index] = (char)((codePoint >>> 10) + 
	                            (Character.MIN_HIGH_SURROGATE - (Character.MIN_SUPPLEMENTARY_CODE_POINT >>> 10))); 
	} 
	
	
	/**
	 * Serves the policy files from the policy directory for each
	 * policy-file-request read from the connection.
	 * 
	 * @param driver the connection driver
	 * @param in the request stream
	 * @param out the response stream
	 */
	private void defaultPolicyServer(fDriver driver, InputStream in, OutputStream out)
	{
		StringBuffer sb = new StringBuffer();
		boolean running = true;
		// The default server shortens the timeout to 10 seconds. A client handler keeps the 60
		// seconds.
		driver.setTimeout(10000);
		
		// Any Throwable, including a read timeout, ends the request and is logged. execute then
		// closes the connection.
		try
		{
			// With fewer than 22 bytes available, one fixed-length request is read and answered
			// with clientaccesspolicy.xml plus a line separator. Otherwise requests are read as
			// lines.
			if (in.available() < "<policy-file-request/>".length())
			{
				PrintWriter pw = new PrintWriter(out, true);
				String tmp = read(in);
			
				if (tmp.equals("<policy-file-request/>"))
				{
					byte[] buffer = loadFile(myPolicyPath+File.separator+sPolicyFile);
					if (buffer != null)
					{
						pw.println(new String(buffer));
						pw.flush();
					}
				}
				return;
			}
			
			int total = 0;
			while (running)
			{
				Thread.sleep(10);
				int ch = 0;
				int raw = 0;
				// The byte cast maps 0xFF to -1, which ends this pass. End of stream ends the
				// request too, since the client has gone.
				while  (((raw=in.read())!=-1)&&((ch=(byte)raw)>-1))
				{
					// Any byte below 20 decimal, including zero, CR and LF, ends the current line.
					if (ch == 0 || ch < 20)
					{
						String policyLine = new String(sb.toString());
						
						if (policyLine.equals("<policy-file-request/>"))
						{
							// Send policy file
							byte[] buffer = loadFile(myPolicyPath+File.separator+sPolicyFile);
							byte[] crossDomain = loadFile(myPolicyPath+File.separator+sCrossDomainFile);
							
							total = 0;
							if (buffer != null)
							{
								// Each file is followed by a zero byte. total counts only file
								// bytes, so 100 and 50 byte files give 150.
								out.write(buffer);
								out.write(0);
								total += buffer.length;
							}
							if (crossDomain!=null)
							{
								out.write(crossDomain);
								out.write(0);
								total+=crossDomain.length;
							}
							Date d = new Date();
							String msg = "";
							// The access line reports 404 when neither file exists and 200
							// otherwise. Output is flushed only in the 200 case.
							if (buffer==null && crossDomain==null)
							{
								nPluginManager.logPluginException("Can not locate file "+sCrossDomainFile+" or  "+sPolicyFile+" in the directory "+myPolicyPath);
								msg = driver.getId() + " - - [" + d.toString()
										+ "] \"policy-file-request\" " + "404 "+total+" " + "\"PolicyServerHandlerPlugin\"";
							}
							else
							{
								out.flush();
								msg = driver.getId() + " - - [" + d.toString()
										+ "] \"policy-file-request\" " + "200 "+total+" " + "\"PolicyServerHandlerPlugin\"";
							}
							nPluginManager.logAccessPluginMessage(msg);
						}
						else if (policyLine.equals("exit"))
						{
							total = 0;
							running = false;
							break;
						}
						// Lines that are neither a request nor "exit" are discarded.
						sb.setLength(0);
					}
					else
					{
						byte[] b =new byte[1];
						b[0] = (byte)ch;
						// Each byte is decoded on its own with the platform default charset.
						sb.append(new String(b));
					}
				}
				if (raw == -1)
				{
					running = false;
				}
			}
			
			
		}
		catch(Throwable t)
		{
			nPluginManager.logPluginException(t);
		}
	}

	
	/**
	 * Reads a whole file.
	 * 
	 * @param fileName the file to read
	 * @return the file contents, or null if the file does not exist
	 * @throws IOException if the file cannot be read
	 */
	private byte[] loadFile(String fileName) throws IOException
	{
		byte[] buffer=null;
        File file = new File(fileName);
        FileInputStream in=null;

        if (file.exists())
        {
            // The length is cast to int, so files of 2 GB or more do not fit.
            int fileSize = (int) file.length();
            buffer = new byte[fileSize];
            
            try 
            {
            	in = new FileInputStream(file);            	
            	int offset = 0;
            	// read may return fewer bytes than asked, so the loop runs until the whole file is
            	// in the buffer.
            	while (offset < fileSize)
            	{
            		int count = in.read(buffer, offset, fileSize-offset);
            		if (count == -1)
            		{
            			throw new IOException("Unexpected end of file reached");
            		}
            		offset+=count;
            	}
            } 
            finally 
            {
                try 
                {
                    if (in != null) in.close();
                } 
                catch (IOException e)
                {
                }
            }
            return(buffer);
        }
           
        fLogger.println("Can not locate file <"+fileName+"> for policy server");
        return(null);
	}

}
