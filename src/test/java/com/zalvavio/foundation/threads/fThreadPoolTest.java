package com.zalvavio.foundation.threads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class fThreadPoolTest
{
	/**
	 * A fixed size pool (minimum equal to maximum) is resized by setSize, as the server drivers do
	 * when their thread count is changed.
	 */
	@Test
	public void setSizeResizesAFixedPool() throws Exception
	{
		fThreadPool tPool = new fThreadPool("SizeTest", 2, 0, 0, 5, 2);
		try
		{
			tPool.setSize(4);
			assertEquals(4, tPool.getSize());
			tPool.setSize(1);
			assertEquals(1, tPool.getSize());
		}
		finally
		{
			tPool.close();
		}
	}
}
