package com.zalvavio.foundation.base;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.Arrays;

/**
 * This class encapsulates the String to byte conversion with hashcode and
 * equals.
 * <p>
 */
public class fStringEntry {
	
	private static final byte[] NULLBYTES = new byte[0];
	private static final String EMPTY_STRING = "";

	
	private byte[] myData;
	private String myString;
	private int hash;

	/**
	 * Constructor creates a instance of the class using the supplied bytes
	 * passed in
	 *
	 * @param bytes
	 *            the parameter to instantiate the object with.
	 */
	public fStringEntry(byte[] bytes) {
		// A null array becomes the shared empty array, so getBytes never returns null for a
		// byte-built entry.
		myData = bytes==null?NULLBYTES:bytes;
	}

	public fStringEntry(String s) {
		myString = s;
	}

	public String getString() {
		if(myString!=null) return myString;
		// Empty data gives "" without calling the converter, and myString stays null, so this
		// check runs again on the next call.
		if(myData==null||myData.length==0) return EMPTY_STRING;
		myString = fStringByteConverter.convert(myData);
		return myString;

	}
	public byte[] getBytes() {
		if(myData==null){
			if(myString==null){
				// Reached only when the entry was built from a null String; such an entry equals
				// any entry with no bytes.
				myData = NULLBYTES;
			}else
				myData = fStringByteConverter.convert(myString);
		}
		return myData;

	}

	/**
	 * Equals methods compares 2 String class together returns true of False
	 *
	 * @param o
	 *            the parameter to compare equality
	 * @return boolean True is they are equal and false of not
	 */
	 public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof fStringEntry)) {
			return false;
		}
		fStringEntry other = (fStringEntry) o;
		if (!other.canEqual(this)) {
			return false;
		}
		// If both sides hold strings, they are compared directly with no conversion. Otherwise
		// both are compared as bytes, converting and caching on demand.
		if(myString!=null&&other.myString!=null)
			return myString.equals(other.myString);
		return Arrays.equals(getBytes(), other.getBytes());
	}

	public boolean canEqual(Object other) {
		return other instanceof fStringEntry;
	}
	public int hashCode() {
		// Zero means not yet computed. Content whose hash really is 0, such as an empty entry, is
		// recomputed on every call.
		if(hash==0) {
			byte[] chars = getBytes();
			for (int i = 0; i < chars.length; i++) {
				// Negative bytes are lifted by 256 so each byte counts as 0..255. For example,
				// byte -1 adds 255. Overflow simply wraps.
				if(chars[i]<0) {
					hash = 31 * hash + 256 +(chars[i]);
				}else {
					hash = 31 * hash + (chars[i]);
				}
			}
		}		return hash;
	}
	/**
	 * Only the sign of the result is meaningful. A null argument sorts after this entry, and
	 * objects of any other type are compared by their toString().
	 */
	protected int compare(Object o) {
		if(o==null) return -1;
		byte[] chars = getBytes();
		if(o instanceof fStringEntry) {
			fStringEntry s = (fStringEntry)o;
			return compareBytes(chars,s.getBytes());
		}
		if(o instanceof String) {
			String str = (String)o;
			try {
				return compareBytes(chars,fStringByteConverter.convert(str));
			}catch (Exception e) {
				//If we cannot convert the string to bytes will return as not equals
				return -1;
			}
		}
		if(o instanceof byte[]) {
			byte [] s = (byte [])o;
			return compareBytes(chars, s);
		}
		return compare(o.toString());
	}
	public fStringEntry copy(){
		if(myString!=null) return new fStringEntry(myString);
		// getBytes() fills myData from the string first, so the arraycopy below never sees null.
		byte[]bytes = new byte[getBytes().length];
		System.arraycopy(myData, 0, bytes, 0, myData.length);
		return new fStringEntry(bytes);
	}
	 public String toString() {
		 return getString();
	 }
	/**
	 * Bytes are compared signed, so values 0x80 and above sort before ASCII. A shorter prefix
	 * sorts first, e.g. {1,2} against {1,2,3} gives -1.
	 */
	private static int compareBytes(byte [] b1, byte[]b2){
		int i1 = b1.length;
		int i2 = b2.length;
		int min = Math.min(i1, i2);
		for(int i = 0;i<min;i++){
			byte c1 = b1[i];
			byte c2 = b2[i];
			if(c1!=c2){
				return c1-c2;
			}
		}
		return i1-i2;

	}
}
