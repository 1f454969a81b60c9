/*
 * Only the constructor sets the change point, new key and cookie. The arrays are kept and returned
 * by reference, so every holder shares them.
 */
package com.zalvavio.foundation.drivers.multicast;

// Holds the details of a pending encoding key change

public class changeKeyInfo {
	private long myChangekeyAt;
	private byte[] myNewKey;
	private byte[] myCookie;
	
	public changeKeyInfo(long changeKeyAt,byte[] newKey,byte[] cookie)
	{
		myChangekeyAt = changeKeyAt;
		myNewKey = newKey;
		myCookie = cookie;
	}

	public long getMyChangekeyAt() {
		return myChangekeyAt;
	}
	
	public byte[] getCookie() {
		return myCookie;
	}

	public byte[] getMyNewKey() {
		return myNewKey;
	}
}
