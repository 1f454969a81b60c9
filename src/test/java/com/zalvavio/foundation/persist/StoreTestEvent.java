/*
 * Provides a minimal persistent event for store tests, with a long key and a text. writeExternal
 * writes the key and then the string, and readExternal reads them back in that same order. Factory
 * maps id 77 to a fresh default instance, which readExternal then fills. Most of the other
 * fBaseEvent methods return fixed values or do nothing.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;

/**
 * Test helper: a small persistent event (key and text) and the factory the stores use to rebuild it.
 */
public class StoreTestEvent implements fBaseEvent
{
	private long myKey;
	private String myText;

	public StoreTestEvent()
	{
		// Key -1 and empty text; this is what Factory.getEvent hands out before readExternal
		// overwrites both fields.
		this(-1, "");
	}

	public StoreTestEvent(long aKey, String aText)
	{
		myKey = aKey;
		myText = aText;
	}

	public String getText() { return myText; }
	public int getId() { return Factory.ID; }
	public long getKey() { return myKey; }
	public void setKey(long aKey) { myKey = aKey; }
	/**
	 * Counts text characters, not encoded bytes: "ab" gives 14, and so does a two-character text
	 * outside ASCII.
	 */
	public int getSize() { return 12 + myText.length(); }
	public fEventDictionary getDictionary() { return null; }
	public fEventDictionary getHeaderDictionary() { return null; }
	public long getTTL() { return 0; }
	public boolean isPersistant() { return true; }
	public fBaseEvent getClone() { return new StoreTestEvent(myKey, myText); }
	public void setDictionary(fEventDictionary aDictionary) { }
	/**
	 * Encodes with the platform's default charset.
	 */
	public byte[] getData() { return myText.getBytes(); }
	public String getIndentifier() { return "StoreTestEvent"; }
	public boolean isMarked() { return false; }
	public void setMarked() { }
	public void processLoopback() { }
	public boolean isOldVersion() { return false; }
	public boolean isSynchronous() { return false; }
	public void resetCache() { }
	public int getPriority() { return 0; }

	public void writeExternal(fEventOutputStream aOut) throws IOException
	{
		// Field order here must match readExternal, since the fields are read back in sequence
		// with nothing else to tell them apart.
		aOut.writeLong(myKey);
		aOut.writeString(myText);
	}

	public void readExternal(fEventInputStream aIn) throws IOException, ClassNotFoundException
	{
		myKey = aIn.readLong();
		myText = aIn.readString();
	}

	public String toString()
	{
		return "StoreTestEvent[" + myKey + "," + myText + "]";
	}

	/** The factory named on the command line of the store dump programs */
	public static class Factory extends fBaseEventFactory
	{
		/**
		 * The same id is returned by getId, so getEventId followed by getEvent round-trips to a
		 * new StoreTestEvent.
		 */
		static final int ID = 77;

		public int getEventId(fBaseEvent aEvent) { return aEvent.getId(); }
		/**
		 * Any other id gives null.
		 */
		public fBaseEvent getEvent(int aId) { return aId == ID ? new StoreTestEvent() : null; }
		public void write(fBaseEvent aEvent, fEventOutputStream aOut) throws IOException { aEvent.writeExternal(aOut); }
		public fBaseEvent read(fConnection aConn, fOutOfBandEventHandler[] aHandlers) { return null; }
		public int getVersion() { return 1; }
		public void close() { }
		public boolean isMulticastEnabled() { return false; }
	}
}
