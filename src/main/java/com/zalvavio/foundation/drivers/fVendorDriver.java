package com.zalvavio.foundation.drivers;

/**
 * A driver that vends other drivers (a server driver). Vended drivers keep a reference to it so
 * that they can be removed when they close and count the bytes they move.
 */
public interface fVendorDriver
{
	public void remove(fDriver aDriver);

	public fUsage getUsage();
}
