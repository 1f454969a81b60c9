package com.zalvavio.foundation.system.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Window pages handed out by the window allocator over a mapped file of large pages.
 */
public class fMemoryPageWindowFileAllocatorTest
{
	@Rule
	public TemporaryFolder myTemp = new TemporaryFolder();

	/**
	 * Small pages of 1024 in large pages of 16 * 1024 + 16: window 16 is the first of the second
	 * large page. Releasing window 0 frees slot 0 again, so the next window takes its place and
	 * leaves window 16's data alone.
	 */
	@Test
	public void releasedWindowIsReusedAndOtherWindowsKeepTheirData() throws Exception
	{
		File file = new File(myTemp.getRoot(), "windows.mem");
		fMemoryPageWindowFileAllocator allocator = new fMemoryPageWindowFileAllocator(file.getAbsolutePath(), 1000, 10000, 2 * 16400);
		try
		{
			fMemoryPage[] windows = new fMemoryPage[17];
			for (int i = 0; i < windows.length; i++)
				windows[i] = (fMemoryPage) allocator.allocate(i);
			windows[16].putLong(0, 1616L);

			allocator.release(windows[0]);
			fMemoryPage next = (fMemoryPage) allocator.allocate(17);
			next.putLong(0, 17L);

			assertSame(windows[0].myMap, next.myMap);
			assertEquals(windows[0].myMapOffset, next.myMapOffset);
			assertEquals(1616L, windows[16].getLong(0));
		}
		finally
		{
			allocator.close();
		}
	}
}
