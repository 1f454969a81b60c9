/*
 * Stores variable-size regions in one file as records, each a 1-byte live flag, a 4-byte size,
 * then that many payload bytes, and hands out fMap views onto the payloads. allocate appends a
 * zero-filled record. delete clears the flag, zeroes the payload and adds it to the empty count.
 * On open, reload walks the records to rebuild the live list and the empty count. When empty bytes
 * pass half the file, fManagerTask renames the file with a "_tmp" suffix and starts a fresh one
 * under the original name. Pool threads then copy the live maps into it and repoint them, and the
 * temp file is deleted once the queue empties. The manager's monitor guards the file handle for
 * all of this and for every fMap access.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.LinkedList;

public class fMapFileManager
{
	/**
	 * Current store; compaction replaces it, while maps not yet moved still hold the previous
	 * store object.
	 */
	protected fFileStore myFileStore;
	/**
	 * Live maps in the order they were added; delete removes entries.
	 */
	protected Vector myMaps = new Vector();
	private fManagerTask myReOrderTask = new fManagerTask();

	protected static class fFileStore
	{
		protected RandomAccessFile myFile;
		protected String myName;
		/**
		 * Total payload bytes of records flagged deleted; their 5-byte headers are not counted.
		 */
		private long myEmpty = 0;
	}

	public fMapFileManager(String fileName) throws IOException
	{
		this(fileName, false);
	}

	public fMapFileManager(String fileName, boolean overwrite) throws IOException
	{
		File tempFile = new File(fileName);
		boolean exists = fFile.exists(tempFile);
		// Overwrite deletes an existing file, so reload is skipped and the file starts empty.
		if (overwrite && exists)
		{
			tempFile.delete();
			exists = false;
		}

		myFileStore = new fFileStore();
		myFileStore.myName = fileName;
		myFileStore.myFile = fFile.openRandomAccessFile(tempFile, "rw");
		if (exists)
		{
			try
			{
				// reload reads from position 0, where a freshly opened file stands; the handle is
				// closed on failure so it is not left open.
				reload();
			}
			catch (IOException e)
			{
				myFileStore.myFile.close();
				throw e;
			}
		}
	}

	public synchronized void close() throws IOException
	{
		// wait releases the monitor so the task's synchronized steps can run; each wait ends
		// within a second to recheck the flag.
		while (myReOrderTask.isScheduled == true)
		{
			try
			{
				wait(1000);
			}
			catch (Exception e)
			{
			}
		}
		myFileStore.myFile.close();
		myMaps.removeAllElements();
		myFileStore.myEmpty = 0;
	}

	public synchronized fMap allocate(int size) throws IOException
	{
		// Example: size 11 appended at length L puts the header at L to L+4 and the payload at L+5
		// to L+15, so the file grows by 16.
		myFileStore.myFile.seek(myFileStore.myFile.length());
		myFileStore.myFile.writeBoolean(true);
		myFileStore.myFile.writeInt(size);
		long offset = myFileStore.myFile.getFilePointer();
		for (int x = 0; x < size; x++)
		{
			myFileStore.myFile.write(0);
		}
		fMap res = new fMap(this, size, offset);
		myMaps.add(res);
		return res;
	}

	public synchronized void delete(fMap map) throws IOException
	{
		myMaps.remove(map);
		map.delete();
		// Stepping back 5 bytes from the payload (flag byte plus int size) reaches the flag byte.
		map.myFileStore.myFile.seek(map.getFilePointer() - 5);
		map.myFileStore.myFile.writeBoolean(false);
		map.myFileStore.myFile.skipBytes(4);
		for (int x = 0; x < map.getSize(); x++)
		{
			map.myFileStore.myFile.write(0);
		}
		map.myFileStore.myEmpty += map.getSize();
		// Integer percentage of the file that is deleted payload; for example, myEmpty 520 in a
		// 1000-byte file gives 52, which schedules compaction.
		long filePercent = (map.myFileStore.myEmpty * 100) / map.myFileStore.myFile.length();
		if (filePercent > 50 && !myReOrderTask.isScheduled)
		{
			myReOrderTask.schedule();
		}
	}

	public Enumeration<fMap> getMaps()
	{
		return myMaps.elements();
	}

	private void reload() throws IOException
	{
		// Each pass reads a 5-byte header and skips the payload, so the loop stops exactly at the
		// end of the file.
		while (myFileStore.myFile.length() != myFileStore.myFile.getFilePointer())
		{
			boolean exists = myFileStore.myFile.readBoolean();
			int size = myFileStore.myFile.readInt();
			if (exists)
			{
				myMaps.add(new fMap(this, size, myFileStore.myFile.getFilePointer()));
			}
			else
			{
				myFileStore.myEmpty += size;
			}
			myFileStore.myFile.skipBytes(size);
		}
	}

	private class fManagerTask implements fTask
	{
		/**
		 * True from schedule until reQueue finds the queue empty; close and delete read it.
		 */
		private boolean isScheduled = false;
		private LinkedList myQueue = new LinkedList();
		private fFileStore myOldFile = null;

		public fManagerTask()
		{
		}

		public void schedule()
		{
			if (!isScheduled)
			{
				isScheduled = true;
				synchronized (fMapFileManager.this)
				{
					// Maps still refer to this store object; reopening its handle onto the renamed
					// file lets them read their old data until they are moved.
					myOldFile = myFileStore;
					try
					{
						myFileStore.myFile.close();
						File oldFile = new File(myFileStore.myName);
						File oldFile2 = new File(myFileStore.myName + "_tmp");
						if (fFile.exists(oldFile2))
						{
							oldFile2.delete();
						}
						fFile.rename(oldFile, oldFile2);
						myFileStore.myFile = fFile.openRandomAccessFile(oldFile2, "rw");
						// The new store under the original name starts empty with myEmpty 0;
						// allocate and moveMap append to it.
						myFileStore = new fFileStore();
						myFileStore.myFile = fFile.openRandomAccessFile(myOldFile.myName, "rw");
						myFileStore.myName = myOldFile.myName;
					}
					catch (Exception e)
					{
						fLogger.println(fLogger.sFailure, e);
						// Falls back to the original store so the maps keep a usable handle.
						myFileStore = myOldFile;
						isScheduled = false;
						// If the rename happened but the new file was not opened, the temp file is
						// renamed back before the original name is reopened.
						try
						{
							myFileStore.myFile.close();
							File curFile = new File(myFileStore.myName);
							File tmpFile = new File(myFileStore.myName + "_tmp");
							if (!fFile.exists(curFile) && fFile.exists(tmpFile))
							{
								fFile.rename(tmpFile, curFile);
							}
							myFileStore.myFile = fFile.openRandomAccessFile(curFile, "rw");
						}
						catch (Exception e2)
						{
							fLogger.println(fLogger.sFailure, e2);
						}
						return;
					}
					// Snapshot of the maps to move; maps allocated later already live in the new
					// store and are not queued.
					for (int m = 0; m < myMaps.size(); m++)
					{
						myQueue.add(myMaps.elementAt(m));
					}
				}
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}

		public boolean reQueue()
		{
			// An empty queue ends compaction: the old handle is closed and the temp file deleted.
			isScheduled = myQueue.size() != 0;
			if (!isScheduled)
			{
				try
				{
					myOldFile.myFile.close();
					File oldFile2 = new File(myOldFile.myName + "_tmp");
					oldFile2.delete();
				}
				catch (Exception e)
				{
				}
			}
			return isScheduled;
		}

		public void execute()
		{
			if (myQueue.size() == 0)
			{
				return;
			}
			int count = 0;
			while (myQueue.size() != 0 && count < 10)
			{
				fMap cur = (fMap)myQueue.remove();
				try
				{
					// The lock is taken per map, so other callers can interleave between moves.
					synchronized (fMapFileManager.this)
					{
						// Maps deleted after queueing are skipped; their records stay only in the
						// temp file that gets deleted.
						if (!cur.deleted)
						{
							moveMap(cur);
						}
					}
				}
				catch (Exception e)
				{
					fLogger.println(fLogger.sFailure, e);
				}
			}
		}

		/**
		 * Appends a fresh record to the new store, reads the whole payload through the old store,
		 * then repoints the map and writes the payload. The read must come before the map is
		 * repointed, and the caller's cursor is restored at the end.
		 */
		private void moveMap(fMap map) throws IOException
		{
			int size = map.getSize();
			int offset = map.myOffset;

			myFileStore.myFile.seek(myFileStore.myFile.length());
			myFileStore.myFile.writeBoolean(true);
			myFileStore.myFile.writeInt(size);
			long filepos = myFileStore.myFile.getFilePointer();
			byte[] bt = new byte[size];
			map.reset();
			map.read(bt);
			map.reset();
			map.myFilePointer = filepos;
			map.myFileStore = myFileStore;
			map.write(bt);
			map.myOffset = offset;
		}
	}

	/**
	 * Manual exercise against a fixed path: checks that existing maps hold an 11-byte pattern (a
	 * long and three booleans), deletes half of them so compaction can start, allocates 1000 more
	 * maps and expects a write past 11 bytes to throw.
	 */
	public static void main(String[] args)
	{
		try
		{
			fMapFileManager mngr = new fMapFileManager("c:/tempFile");

			Enumeration en = mngr.getMaps();
			int count = 0;
			while (en.hasMoreElements())
			{
				count++;
				fMap curMap = (fMap)en.nextElement();
				curMap.reset();
				if (curMap.readLong() != -4995072469926809587L)
				{
					System.out.println("Did not read long");
				}
				if (!curMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
				if (curMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
				if (curMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
			}
			System.out.println("Processed " + count);
			while (mngr.myMaps.size() > count / 2)
			{
				mngr.delete((fMap)mngr.myMaps.elementAt(0));
			}
			fMap lastMap = null;
			System.out.println("Sleeping for 10 seconds");
			Thread.sleep(10000);
			for (int x = 0; x < 1000; x++)
			{
				lastMap = mngr.allocate(11);
				lastMap.reset();
				lastMap.writeLong(-4995072469926809587L);
				lastMap.writeBoolean(true);
				lastMap.writeBoolean(false);
				lastMap.writeBoolean(false);
				lastMap.reset();
				if (lastMap.readLong() != -4995072469926809587L)
				{
					System.out.println("Did not read long");
				}
				if (!lastMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
				if (lastMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
				if (lastMap.readBoolean())
				{
					System.out.println("Did not read boolean");
				}
			}
			try
			{
				lastMap.writeBoolean(false);
				System.out.println("This should fail...");
			}
			catch (Exception e)
			{
				System.out.println("OK");
			}
			mngr.close();
		}
		catch (Throwable t)
		{
			fLogger.println(fLogger.sFailure, t);
		}
	}
}
