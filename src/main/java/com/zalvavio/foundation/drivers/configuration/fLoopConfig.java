/*
 * Describes a loopback channel built from fixed values, with no fields of its own, so its write
 * and read methods, for the current, older and original formats, only delegate to the base class.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Class to hold neccessary Loopback configuration items for construction of a
 * Loopback channel.
 * 
 */
public class fLoopConfig extends fBaseDriverConfig
{
	/** 
     * 
     * Default constructor
     */
	public fLoopConfig()
	{
		// Every instance starts from these same constants, since the only constructor takes no
		// arguments.
		super("loop","loop","0.0.0.0",0);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// Any field added here must be written after super and read back in the same order in each
		// read method.
		super.writeExternal(out);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}
	@Override
	public void readOrigExternal(fEventInputStream aIn)
			throws IOException, ClassNotFoundException {
		super.readOrigExternal(aIn);
	}
	@Override
	public void readOldExternal(fEventInputStream aIn)
			throws IOException, ClassNotFoundException {
		super.readOldExternal(aIn);
	}
}
