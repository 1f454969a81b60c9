/*
 * Static helpers that open files and streams, test for existence or readability, read whole files,
 * and rename or delete with retries. Each open path passes an IOException through checkException
 * before rethrowing it, and checkException reports file descriptor exhaustion to the registered
 * fBaseApplication. Rename and delete take their retry count and wait time from that application,
 * falling back to 10 attempts and 500 ms, and report a file operation failure to it once all
 * attempts fail.
 */
package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class fFile
{
	public static boolean exists( String filename )
	{
		return (exists(filename, false));
	}
	
	public static boolean exists( String filename, boolean checkPermissions )
	{
		return (exists(new File(filename), checkPermissions));
	}
	
	public static boolean exists( File f )
	{
		return (exists(f, false));
	}
	
	/**
	 * With checkRead false only existence is tested; otherwise the file must also open for
	 * reading, so a file that exists but cannot be read returns false.
	 */
	public static boolean exists( File f, boolean checkRead )
	{
		boolean result=false;
		if( !checkRead ) {
			return (f.exists());
		}
		
		FileInputStream fis = null;
		try {
			if( f.exists() ) {
				fis = new FileInputStream( f );
				fis.close();
				result=true;
			} else {
				result=false;
			}
		} catch ( IOException iox ) {
			// A failed open is reported through checkException but does not propagate; the caller
			// only sees false.
			checkException( iox );
			result =false;
		} finally  {
			try {
				if( fis != null ) {
					fis.close();
				}
			} catch( IOException io ) {
				// void
			}
		}
		return (result);
	}
	
	public static FileInputStream openFileInputStream(File f) throws IOException
	{
		try {
			return (new FileInputStream(f));
		} catch( IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
	public static FileInputStream openFileInputStream(String filename) throws IOException
	{
		try {
			return(new FileInputStream(filename));
		}  catch( IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
	public static FileOutputStream openFileOutputStream(File f) throws IOException
	{
		try {
			return (openFileOutputStream(f,false));
		} catch( IOException iox ) {
			checkException(iox);
			throw (iox);
		}
	}
	
	public static FileOutputStream openFileOutputStream(File f, boolean append) throws IOException
	{
		try {
			return (new FileOutputStream(f,append));
		} catch( IOException iox ) {
			checkException(iox);
			throw (iox);
		}
	}
	
	public static FileOutputStream openFileOutputStream(String filename) throws IOException
	{
		try {
			return (openFileOutputStream(filename,false));
		} catch( IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
	/**
	 * Unlike the File overloads, this one first creates any missing parent directories, so writing
	 * to logs/a/b.txt works even when logs/a does not exist yet.
	 */
	public static FileOutputStream openFileOutputStream(String filename, boolean append) throws IOException
	{
		try {
			File f = new File(filename);
			if( !f.exists() )
			{
				File dir = f.getParentFile();
				if( dir != null)
				{
					dir.mkdirs();
				}
			}
			return (new FileOutputStream(f,append));
		} catch( IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
	public static RandomAccessFile openRandomAccessFile(File f, String mode) throws IOException
	{
		try {
			return (new RandomAccessFile(f,mode));
		} catch (IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
	public static RandomAccessFile openRandomAccessFile(String filename, String mode) throws IOException
	{
		try {
			return (new RandomAccessFile(filename,mode));
		} catch (IOException iox ) {
			checkException( iox );
			throw (iox);
		}
	}
	
    public static void checkException(IOException iox)
    {
		// Only descriptor exhaustion is escalated, and it is detected by matching text in the
		// exception message; other IOExceptions are left to the caller.
		if(iox.getMessage().contains("Too many open files"))
		{
			if( fBaseApplication.getApplication() != null ) {
				fBaseApplication.getApplication().fileDescriptorError( iox.getMessage() );
			}
		}
    }

	/**
	 * Perform a file re-name
	 * 
	 * @param source
	 *            the source file
	 * @param target
	 *            the target file name
	 */
	public static boolean rename(File source, File target) {
		// A missing source fails at once, with no retries and no failure report.
		if (!source.exists()) {
			return (false);
		}
		// An existing target is removed through delete, with the same retry rules, and if that
		// delete fails the rename returns false.
		if (target.exists()) {
			if (!delete(target)) {
				return (false);
			}
		}
		int count = 10;
		long timeout = 500;
		if (fBaseApplication.getApplication() != null) {
			count = fBaseApplication.getApplication().getFileRetryCount();
			timeout = fBaseApplication.getApplication().getFileTimeout();
		}
		int loop = 0;
		for (; loop < count; loop++) {
			if (!source.renameTo(target)) {
				try {
					Thread.sleep(timeout);
				} catch (Exception e) {
				}
			} else {
				break;
			}
		}

		// loop reaches count only when every attempt failed; with the defaults that is 10 attempts
		// and up to 5 seconds of sleeping. A count of 0 makes no attempt, reports a failure and
		// returns false.
		if (loop >= count) {
			if (fBaseApplication.getApplication() != null) {
				fBaseApplication.getApplication().fileOperationFailure("Unable to rename " + source.toString() + " to " + target.toString());
			}
		}

		return (loop < count);
	}

	/**
	 * Java 6 does not have this method - unless you use new File( filename ).toPath() to convert 
	 * @param f - the file to be read
	 * @return the contents of the file as an array of bytes
	 * @throws IOException
	 */
	public static byte[] readAllBytes(File f) throws IOException
	{
		if(!f.exists()) throw new FileNotFoundException("File " + f.toString() + ": not found");
		// The buffer is sized from the file length at this moment. The loop stops when the buffer
		// is full or read signals end of stream, so the result always has that length.
		byte b[] = new byte[(int) f.length()];
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			int off = 0;
			int n;
			while( off < b.length && (n = fin.read(b, off, b.length - off)) > 0 ) {
				off += n;
			}
		} finally {
			if( fin != null ) {
				fin.close();
			}
		}
		return (b);
	}

	/**
	 * Perform a file deletion
	 * 
	 * @param f
	 *            the file to be deleted
	 */
	public static boolean delete(File f) {
		int loop = 0;
		int count = 10;
		long timeout = 500;
		if (fBaseApplication.getApplication() != null) {
			count = fBaseApplication.getApplication().getFileRetryCount();
			timeout = fBaseApplication.getApplication().getFileTimeout();
		}
		for (; loop < count; loop++) {
			// A failed delete of a file that no longer exists counts as success, so deleting a
			// missing file returns true after one attempt.
			if (!f.delete()) {
				if( f.exists() )
				{
					try {
						Thread.sleep(timeout);
					} catch (Exception e) {
					}
				}
				else
				{
					break;
				}
			} else {
				break;
			}
		}

		// The failure report is skipped if the file has vanished by now, but the method still
		// returns false.
		if (loop >= count) {
			if (fBaseApplication.getApplication() != null) {
				if( f.exists() ) {
					fBaseApplication.getApplication().fileOperationFailure("Unable to delete " + f.toString());
				}
			}
		}
		return (loop < count);
	}
}
