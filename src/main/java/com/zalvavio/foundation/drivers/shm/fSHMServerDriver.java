/*
 * Server end of the shared-memory transport. It claims a base directory with a lock file, maps the
 * shared connectRequest area, and in performAccept answers one client handshake at a time before
 * building an fSHMDriver over a newly named pair of map files. The command slot goes from idle, to
 * active (written by a client), to confirm (written here once the map name, buffer size and echoed
 * client ID are published), and back to idle once the client has read them. close() releases the
 * lock, unmaps the area and deletes the lock and connectRequest files, while remove() queues an
 * accepted driver's files for deletion.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

/**
 * Server Side Shared Memory Driver
 *
 */
public class fSHMServerDriver extends fServerDriver
{
	private final DirectBufferAccess myBufferAccess;
	private final MappedByteBuffer myMap;
	private final File myMemoryMapPath;
	private final fSharedMemoryConfig myConfig;
	protected final fServerLoginContext	myContext = fServerLoginContext.getInstance("shm");
	private final FileLock lockChannel;
	private final File lockFile;
	private final FileOutputStream fos;
	private final MemoryMap myMemoryMap;
	private final int myBufferSize;
	/**
	 * Incremented once per handshake whose client ID arrived, giving map names /NirvanaMemoryMap1,
	 * /NirvanaMemoryMap2 and so on within one server instance.
	 */
	private long myCurrentId;
	// Lock files this JVM holds; a probe opened and closed on one of them would drop its lock.
	private static final Set<String> sHeldLockFiles = ConcurrentHashMap.newKeySet();
	
	/**
	 * Shared Memory Driver (IPC)
	 *
	 * @param sharedMemoryConfig - Server Shared Memory Config Object
	 * @param callback - The callback interface to notify upon driver life
	 * cycle events.
	 * @throws IOException if the directory is invalid, already in use or cannot be mapped
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	public fSHMServerDriver(fSharedMemoryConfig sharedMemoryConfig, fAcceptHandler callback) throws IOException
	{
		super(callback, sharedMemoryConfig);
		myConfig = sharedMemoryConfig;
		// The checked path is written back into the config, so later calls to getBaseDirectory
		// return it.
		String path = fixDirectory(myConfig.getBaseDirectory());
		myConfig.setBaseDirectory(path);
		myMemoryMapPath = new File(myConfig.getBaseDirectory());
		lockFile = new File(myConfig.getBaseDirectory()+File.separator+"umSHMDriver.lck");
		if (!myMemoryMapPath.exists())
		{
			myMemoryMapPath.mkdirs();
		}
		else if(lockFile.exists())
		{
			// A lock file left by an earlier run is removed. If another server still holds its
			// lock, or it cannot be deleted, the directory is treated as in use by another server.
			if(sHeldLockFiles.contains(lockFile.getCanonicalPath()))
			{
				throw new IOException("SHM folder "+sharedMemoryConfig.getBaseDirectory()+" already in use, unable to start driver.");
			}
			// The file is opened in append mode so the probe does not truncate it; a null from
			// tryLock means another process holds the lock.
			FileOutputStream probe = new FileOutputStream(lockFile, true);
			try
			{
				FileLock probeLock = probe.getChannel().tryLock();
				if(probeLock == null)
				{
					throw new IOException("SHM folder "+sharedMemoryConfig.getBaseDirectory()+" already in use, unable to start driver.");
				}
				probeLock.release();
			}
			catch(OverlappingFileLockException e)
			{
				// Thrown when this JVM already holds an overlapping lock on the file through
				// another channel.
				throw new IOException("SHM folder "+sharedMemoryConfig.getBaseDirectory()+" already in use, unable to start driver.");
			}
			finally
			{
				probe.close();
			}
			if(!lockFile.delete())
			{
				throw new IOException("SHM folder "+sharedMemoryConfig.getBaseDirectory()+" already in use, unable to start driver.");
			}
		}
		// The lock is held for the driver's lifetime; lock() blocks until it is granted, and the
		// recorded canonical path makes a later constructor in this JVM reject the directory
		// without probing.
		fos = new FileOutputStream(lockFile);
		lockChannel= fos.getChannel().lock();
		sHeldLockFiles.add(lockFile.getCanonicalPath());
		myMemoryMap = new MemoryMap(sharedMemoryConfig.getBaseDirectory()+"/connectRequest", SHMConstants.sAcceptFileSize); 
		myMap = myMemoryMap.getMap();
		myMap.order(ByteOrder.nativeOrder()); 
	
		myBufferAccess = new DirectBufferAccess(myMap);

		
		// The 8-byte zero at sNameLenPos clears both ints the client reads there, the name length
		// and the buffer size.
		myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
		myBufferAccess.putLongVolatile(SHMConstants.sRandomId, 0L);
		myBufferAccess.putLongVolatile(SHMConstants.sNameLenPos, 0L);
		
		myCurrentId = 0L;
		// An authentication timeout of 0 becomes 30000, the deadline for the remaining steps of
		// each handshake in performAccept.
		if(myConfig.getAuthTimeOut() == 0)
		{
			myConfig.setAuthTimeOut(30000);
		}
		
		if(fDriver.sDebug)
		{
			fLogger.println("SHM> Creating SHM Server driver bound to directory : "+myMemoryMapPath);
		}
		myBufferSize = fUtilities.findNextPowerOfTwo(myConfig.getBufferSize());
		// Called only after the lock, map and shared slots are ready.
		start();
	}

	private String fixDirectory(String path) throws IOException
	{
		// Only absolute forms pass: a leading slash, or a drive-letter path whose lower-case form
		// starts with a file system root. On a system with root C:\, the path C:\shm passes, while
		// a relative path such as shm/dir throws.
		if(path.startsWith("/"))
		{
			return path;
		}
		
		File[] rootDriveLetters = File.listRoots();
		String newPath = path.toLowerCase();
		if(Pattern.matches("[a-zA-Z]:.*", path))
		{
			for(int i=0;i < rootDriveLetters.length;i++)
			{
				String rootPath = rootDriveLetters[i].getAbsolutePath().toLowerCase();
				if(newPath.startsWith(rootPath))
				{
					return path;
				}
			}
		}
		throw new IOException("Invalid path : "+path);
	}
	
	/*
	 * @see com.zalvavio.foundation.drivers.fServerDriver#validate(com.zalvavio.foundation.drivers.fDriver)
	 */
	@Override
	public boolean validate(fDriver driver) throws IOException
	{
		return true;
	}

	@Override
	public void setAuthenticationTimeout(long timeout) 
	{
	}

	/*
	 * @see com.zalvavio.foundation.drivers.fServerDriver#close()
	 */
	@Override
	public void close() throws IOException 
	{
		// The base driver is closed before the buffer access and map are released; performAccept
		// checks isClosed between its waits.
		super.close();		
		myBufferAccess.close();
		try
		{
			Thread.sleep(100L);
		}
		catch(InterruptedException e)
		{}
		myMemoryMap.close();
		
		// The path is removed from the set before the release, so a new server in this JVM can
		// probe and reuse the directory.
		sHeldLockFiles.remove(lockFile.getCanonicalPath());
		lockChannel.release();
		fos.close();
		
		lockFile.delete(); 
		File connectFile = new File(myConfig.getBaseDirectory()+"/connectRequest");
		if (connectFile.exists())
		{
			if (!connectFile.delete())
			{
				fLogger.println("SHM> Unable to remove the connectRequest file");
			}
		}		
	}
	
	@Override
	public synchronized void remove(fDriver driver)
	{
		super.remove(driver);
		fSHMDriver shmDriver = (fSHMDriver)driver;
		// The driver must be an fSHMDriver; its map file name is queued for deletion.
		FileCareTaker.getsInstance().pushForDelete(shmDriver.getFileName());		
	}
	
	/**
	 * Perform an accept on this driver implementation. 
	 *
	 * @return An accepted fDriver.
	 * @throws IOException if the driver is closed or the handshake fails
	 */
	@Override
	public fDriver performAccept() throws IOException
	{		
		// spinWhileEqual is given 10000 per call and returns the command value; while that value
		// is still idle, the loop only checks whether the driver was closed.
		while(SHMConstants.idle == myBufferAccess.spinWhileEqual(SHMConstants.sCommandPos, SHMConstants.idle, 10000L))
		{
			if(super.isClosed())
			{
				throw new IOException("SHM Server Driver: Driver Closed");
			}
		}
		
		long timeOut = fTimer.getTicks()+myConfig.getAuthTimeOut();
		
		if(SHMConstants.sDebug)
		{
			fDriver.log("Detected incoming client connection on : "+myMemoryMapPath);
		}
	
		// A client writes active before its ID, so the ID may still be zero here, and zero means
		// not yet sent.
		long nanoId = myBufferAccess.getLongVolatile(SHMConstants.sRandomId);			
		while(isClosed() == false && nanoId == 0 && timeOut > fTimer.getTicks())
		{
			LockSupport.parkNanos(1L);
			nanoId = myBufferAccess.getLongVolatile(SHMConstants.sRandomId);			
		}

		if(isClosed())
		{
			throw new IOException("Driver has been closed");
		}
	
		if(nanoId == 0)
		{
			// Resetting to idle lets the next client start a handshake.
			myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
			throw new IOException("SHM> Server timed out waiting for remote ID to be sent");
		}

		myCurrentId++;
		String mapName = "/NirvanaMemoryMap"+myCurrentId;
		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Creating new memory map files for communication : "+myMemoryMapPath+mapName);
		}
		

		// Stale files with the same names are deleted; a failed delete is only logged.
		File outF = new File(myMemoryMapPath, mapName+"_srv_out");
		if(outF.exists())
		{
			if(!outF.delete())
			{
				fLogger.println("SHM> Unable to delete base file " + outF.getName());
			}
		}
		
		File inF = new File(myMemoryMapPath, mapName+"_srv_in");
		if(inF.exists())
		{
			if(!inF.delete())
			{
				fLogger.println("SHM> > Unable to delete base file " + inF.getName());	
			}
		}
		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Sending file name to incoming client");
		}
		
		// The name, then its length (mapName.length(), the character count) and the buffer size,
		// then the echoed ID are all written before confirm, so a client that sees confirm reads a
		// complete reply.
		myMap.position(SHMConstants.sNamePos);
		myMap.put(fStringByteConverter.convert(mapName));
		myMap.position(SHMConstants.sNameLenPos);
		myMap.putInt(mapName.length());
		myMap.putInt(myBufferSize);
		myBufferAccess.putLongVolatile(SHMConstants.sRandomId, nanoId);
		//notify client we have created file
		myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.confirm);

		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Waiting for confirmation");
		}

		
		// The client sets the slot back to idle after reading the reply; the wait ends on that
		// change or on the deadline.
		while(myBufferAccess.getLongVolatile(SHMConstants.sCommandPos) == SHMConstants.confirm  && timeOut > fTimer.getTicks())
		{
			LockSupport.parkNanos(1L);
		}


		// Clearing the ID makes the next handshake wait for a fresh nonzero ID.
		myBufferAccess.putOrderedLong(SHMConstants.sRandomId, 0L);

		// If the slot still reads confirm, the client never finished, so it is reset to idle for
		// others.
		if(myBufferAccess.getLongVolatile(SHMConstants.sCommandPos)==SHMConstants.confirm)
		{
			myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
			throw new IOException("SHM> Server timed out waiting for handshake completion");			
		}
		if(SHMConstants.sDebug)
		{
			fDriver.log("SHM> Completed connection handshake with client");
		}
		
		// The accepted side reads _srv_out and writes _srv_in, the mirror of the client.
		return new fSHMDriver(myMemoryMapPath, mapName, myBufferSize, myContext);
	}

	@Override
	public String getName() throws IOException 
	{
		return "Shared Memory Driver";
	}
}
