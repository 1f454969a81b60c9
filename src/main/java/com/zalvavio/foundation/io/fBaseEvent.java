/*
 * Defines an event carried over a connection: an int id, a settable long key, a size, event and
 * header dictionaries, a TTL, raw data and a clone, plus marking and loopback hooks. It combines
 * fExternalable, Cloneable and fPrioritized, so every event also meets those contracts.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fPrioritized;

public abstract interface fBaseEvent extends fExternalable, Cloneable, fPrioritized
{
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.17 $";
	public abstract int getId();
	public abstract long getKey();
	public abstract void setKey(long key);
	public abstract int getSize();
	public abstract fEventDictionary getDictionary();
	public abstract fEventDictionary getHeaderDictionary();
	public abstract long getTTL();
	public abstract boolean isPersistant();
	public abstract fBaseEvent getClone();
	public abstract void setDictionary(fEventDictionary dictionary);
	public abstract byte[] getData();
	public abstract String getIndentifier();
	public abstract boolean isMarked();
	public abstract void setMarked();
	public abstract void processLoopback();
	public abstract boolean isOldVersion();
	public abstract boolean isSynchronous();
	public abstract void resetCache();
}
