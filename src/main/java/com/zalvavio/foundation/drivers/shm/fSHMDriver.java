/*
 * Client and accepted-side ends of a shared-memory connection, each built from two memory-mapped
 * files that carry one direction each. The client constructor runs a handshake through a shared
 * connectRequest map to learn a per-connection map name and buffer size. Both constructors then
 * call setupStreams with the suffixes swapped, so one side's output file is the other side's
 * input. Each instance is registered with SHMDriverTimeOutMonitor and a JVM shutdown hook until
 * close() removes both and releases the streams and any connect map.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/**
 * Client Side Shared Memory Driver
 * 
 *
 */
public class fSHMDriver extends fDriver
{
	private MemoryMappedInputStream myInputStream;
	private MemoryMappedOutputStream myOutputStream;
	/**
	 * Set only by the client constructor; the accepted-side constructor leaves this and dba null,
	 * which is why close() checks them.
	 */
	private MemoryMap serverConnectMap;
	private DirectBufferAccess dba;
	private String myFileName = null;
	private String myPathName = null;
	private long myTimeout = 10000;
	private final CloseExitHandler myCloseHandler;
	
	/**
	 * Create a new Shared Memory Driver object
	 *
	 * @param name - the directory path used to connect to the server
	 * @throws IOException if the connection to the server cannot be established
	 */
	public fSHMDriver(String name, fLoginContext context) throws IOException
	{
		super(context);
		try
		{
			connectToServer(name);
			SHMDriverTimeOutMonitor.getInstance().add(this);
			myCloseHandler = new CloseExitHandler();
		}
		catch(IOException e)
		{
			// The partial handshake is undone here because no driver object will exist to close
			// the map and buffer access later.
			if(serverConnectMap != null)
			{
				try
				{
					serverConnectMap.close();
				}
				catch (Exception e1)
				{
				}
			}
			if(dba != null)
			{
				dba.close();
			}
			throw e;
		}
	}

	/**
	 * Accepted-side constructor used by the server after a handshake: it reads the _srv_out file
	 * and writes the _srv_in file, the reverse of the client, and builds its ID from the absolute
	 * directory path.
	 */
	public fSHMDriver(File baseFileDirectory, String memMapName, int bufferSize, fLoginContext context) throws IOException
	{
		super(context);
		setupStreams(baseFileDirectory, memMapName, "_srv_out", "_srv_in", bufferSize);
		this.myID = baseFileDirectory.getAbsolutePath()+memMapName;
		this.myType = "shm";
		SHMDriverTimeOutMonitor.getInstance().add(this);
		myCloseHandler = new CloseExitHandler();
	}
	
	@Override
	public boolean isIPC()
	{
		return true;
	}

	private void connectToServer(String name) throws IOException
	{

		if (SHMConstants.sDebug)
		{
			fDriver.log("SHM> Connecting to server on path : " + name);
		}
		File baseFileDirectory = new File(name);
		String connectRequestFileName = name + "/connectRequest";
		serverConnectMap = new MemoryMap(connectRequestFileName, SHMConstants.sAcceptFileSize); 
		MappedByteBuffer buffer = serverConnectMap.getMap();
		buffer.order(ByteOrder.nativeOrder()); 
	
		dba = new DirectBufferAccess(buffer);

		
		boolean serverActive = false;
		
		// Each attempt posts a nonzero random ID so this client can tell whether the confirm it
		// sees is meant for it; zero is skipped because the server treats zero as not yet sent.
		Random sRandom = new Random(System.nanoTime());
		// One deadline covers every retry, so a client that keeps losing the slot to others still
		// fails after 20000 ticks.
		long timeOut = fTimer.getTicks()+20000;
		long nanoId = 0;
		while(serverActive == false)
		{
			while(dba.getLongVolatile(SHMConstants.sCommandPos) != SHMConstants.idle && timeOut > fTimer.getTicks())
			{
				LockSupport.parkNanos(1L);
			}
			
			if(dba.getLongVolatile(SHMConstants.sCommandPos) != SHMConstants.idle)
			{
				throw new IOException("SHM> Client timed out waiting for server to respond on "+connectRequestFileName);
			}

			if(SHMConstants.sDebug)
			{
				fDriver.log("SHM> Setting flag to active : "+name);
			}
		
			// Active is written before the ID, and the server waits for a nonzero ID after it sees
			// active.
			dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.active);
			
			nanoId = sRandom.nextLong();
			while(nanoId == 0)
			{
				nanoId = sRandom.nextLong();
			}
			
			dba.putOrderedLong(SHMConstants.sRandomId, nanoId);
			while(dba.getLongVolatile(SHMConstants.sCommandPos) != SHMConstants.confirm && timeOut > fTimer.getTicks())
			{
				LockSupport.parkNanos(1L);
			}

			if(dba.getLongVolatile(SHMConstants.sCommandPos) != SHMConstants.confirm)
			{
				throw new IOException("SHM> Client timed out waiting for server to respond");				
			}
			
			// A different echoed ID means the confirm belongs to another client, so the loop waits
			// for idle again and retries.
			if(dba.getLongVolatile(SHMConstants.sRandomId) == nanoId)
			{
				serverActive = true;
			}
		}
	
		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Server confirmed connection, reading in specific file");
		}

		// The server writes two consecutive ints at sNameLenPos, the name length and then the
		// buffer size, plus the name bytes at sNamePos, all before it sets confirm.
		buffer.position(SHMConstants.sNameLenPos);
		int nameLength = buffer.getInt();
		int bufferSize = buffer.getInt();

		byte[] mapFileName = new byte[nameLength];
		buffer.position(SHMConstants.sNamePos);
		buffer.get(mapFileName);
		
		// Reset the serverConnect flag to 0 so the handshake is now
		// complete
		dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.idle);
		String mapName = fStringByteConverter.convert(mapFileName);
		// For example, path /tmp/shm and map name /NirvanaMemoryMap1 give the ID
		// /tmp/shm/NirvanaMemoryMap1.
		myID = name+mapName;
		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Creating streams on "+baseFileDirectory+mapName);
		}

		setupStreams(baseFileDirectory, mapName, "_srv_in", "_srv_out", bufferSize);
	}

	private void setupStreams(File baseFileDirectory, String mapName, String inSuffix, String outSuffix, int bufferSize) throws IOException
	{
		myFileName = baseFileDirectory+mapName;
		myPathName = baseFileDirectory.getAbsolutePath();
		File readFile = new File(baseFileDirectory, mapName+inSuffix);
		File writeFile = new File(baseFileDirectory, mapName+outSuffix);
		
		// An existing file is reused, and a failed create is only logged.
		if (!readFile.createNewFile())
		{
			fLogger.println("Shared Memory Driver> Unable to create base file " + readFile.getName() + " - exists=" + readFile.exists());
		}
		if (!writeFile.createNewFile())
		{
			fLogger.println("Shared Memory Driver> Unable to create base file " + writeFile.getName() + " - exists=" + writeFile.exists());
		}

		// The output stream is created before the input stream, and the input stream and
		// waitForReader are each given 10000 as their limit.
		myOutputStream = new MemoryMappedOutputStream(writeFile, bufferSize, this);
		try
		{
			myInputStream = new MemoryMappedInputStream(readFile, bufferSize, this, 10000L);
			myOutputStream.waitForReader(10000L);
		}
		catch(IOException e)
		{
			// Close failures are ignored, including on an input stream that was never created, so
			// the original exception is the one rethrown.
			try
			{
				myOutputStream.close();
			}
			catch (Exception e1)
			{
			}
			try
			{
				myInputStream.close();
			}
			catch (Exception e1)
			{
			}
			throw e;
		}
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fDriver#close()
	 */
	@Override
	public void close() throws IOException, fException
	{
		// Deregistration comes first, so neither the timeout monitor nor the shutdown hook still
		// holds a driver that is being closed.
		SHMDriverTimeOutMonitor.getInstance().remove(this);
		myCloseHandler.shutdown();
		super.close();
		myOutputStream.close();
		myInputStream.close();
		if(serverConnectMap != null)
		{
			serverConnectMap.close();
		}
		if(dba != null)
		{
			dba.close();
		}
	}
	
	/**
	 * Test if the connection has timed out
	 * 
	 * @return whether the connection has timed out
	 */
	public boolean hasTimedOut()
	{
		return myInputStream.hasTimedOut();
	}

	/**
	 * Get the file name of the driver
	 * 
	 * @return the file name of the driver
	 */
	public String getFileName()
	{
		// Directory string plus map name; the server passes it to FileCareTaker when it removes
		// the driver.
		return myFileName;
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fDriver#getSubject()
	 */
	@Override
	public fSubject getSubject()
	{
		// When no subject has been set, each call returns a new anonymous subject without storing
		// it.
		if (mySubject == null)
			return new fSubject("anonymous@localhost");
		else
			return mySubject;
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fDriver#setSubject(com.zalvavio.foundation.security.fSubject)
	 */
	@Override
	public void setSubject(fSubject s)
	{
		this.mySubject = s;
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fDriver#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException
	{
		return myInputStream;
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fDriver#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return myOutputStream;
	}

	@Override
	public void setTimeout(int l)
	{
		myTimeout = l;
	}

	@Override
	public int getTimeout()
	{
		return (int)myTimeout;
	}
	
	@Override
	public String getId()
	{
		return myID;
	}

	@Override
	public String getLocalId()
	{
		return myID;
	}

	@Override
	public int getLocalPort()
	{
		return 0;
	}

	@Override
	public boolean supportAsyncReading()
	{
		return false;
	}

	@Override
	public boolean supportAsyncWriting()
	{
		return false;
	}

	@Override
	public fConnectionDetails getConnectionDetails()
	{
		try
		{
			// Uses the absolute directory path recorded by setupStreams, and returns null if the
			// details cannot be built.
			return new fConnectionDetails("shm://"+myPathName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public boolean isSecure()
	{
		return false;
	}
	
	private class CloseExitHandler extends Thread
	{
		CloseExitHandler()
		{
			// Registering in the constructor means any driver left open is closed at JVM exit.
			Runtime.getRuntime().addShutdownHook(this);
		}
		
		public void shutdown()
		{
			try
			{
				// Errors are swallowed, such as the IllegalStateException the runtime throws when
				// close() runs inside the hook during shutdown.
				Runtime.getRuntime().removeShutdownHook(this);
			}
			catch(Throwable e)
			{
			}	
		}
		
		@Override
		public void run()
		{
			try
			{
				// Exceptions are dropped so that shutdown continues.
				fSHMDriver.this.close();
			}
			catch(Exception e){}
		}
	}
	
}
