/*
 * Base class for synchronous events that carry a channel attributes object. The wire form is
 * whatever the superclass writes, followed by the attributes. performRead and performWrite must
 * keep that same order: superclass fields first, then the attributes.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public abstract class nBaseUser extends nSynchronous {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.10 $";

	/**
	 * Written after the superclass fields. performWrite and toString call methods on it, so it
	 * must be set before either is used.
	 */
	protected nChannelAttributes myChannelAttributes;

	/**
	 * Default Constructor is required to support clone
	 */
	public nBaseUser() {
	}

	/**
	 * @param id
	 *            - the id
	 * @param ca
	 *            - the channel attributes
	 * 
	 */
	public nBaseUser(int id, nChannelAttributes ca) {
		super(id);
		try {
			myChannelAttributes = ca;
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "nBaseUser error :"
					+ e.toString());
		}
	}

	/**
	 * Sets the channel attributes object.
	 */
	public void setChannelAttributes(nChannelAttributes val) {
		try {
			myChannelAttributes = val;
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "nBaseUser error :"
					+ e.toString());
		}
	}

	/**
	 * 
	 * @return the channel attributes
	 */
	public nChannelAttributes getChannelAttributes() {
		try {
			return myChannelAttributes;
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "nBaseUser error :"
					+ e.toString());
			return null;
		}
	}

	/**
	 * @see com.zalvavio.foundation.io.fExternalizable#performRead(fEventInputStream)
	 */
	protected void performRead(fEventInputStream e) throws IOException,
			ClassNotFoundException {
		super.performRead(e);
		// Each read builds a new attributes object, so a previously set instance is replaced
		// rather than filled in.
		myChannelAttributes = new nChannelAttributes();
		myChannelAttributes.readExternal(e);
	}

	/**
	 * @see com.zalvavio.foundation.io.fExternalizable#performWrite(fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream e) throws IOException {
		super.performWrite(e);
		// Mirrors performRead: superclass data first, then the attributes. Changing one side
		// without the other would misalign every field that follows.
		myChannelAttributes.writeExternal(e);
	}

	public String toString() {
		return super.toString() + " " + myChannelAttributes.toString();
	}
}
