package com.zalvavio.foundation.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * DataOutputStream that can be pointed at another stream, so one instance can be reused.
 */
public class fDataOutputStream extends DataOutputStream
{
	public fDataOutputStream(OutputStream anOutputStream)
	{
		super(anOutputStream);
	}

	/**
	 * Writes to anOutputStream from now on and starts the written count again
	 * @param anOutputStream the new target
	 */
	public void reset(OutputStream anOutputStream)
	{
		out = anOutputStream;
		written = 0;
	}
}
