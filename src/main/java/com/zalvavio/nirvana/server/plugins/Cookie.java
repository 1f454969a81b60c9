package com.zalvavio.nirvana.server.plugins;

/**
 * Plain holder of cookie attributes with no validation. Strings default to null, secure to false
 * and version to 0.
 */
public class Cookie {

	private String myName;
	private String myValue;
	private String myComment;
	private String myDomain;
	/**
	 * -1 means no max age has been set; getMaxAge documents negative values as allowed.
	 */
	private int myMaxAge=-1;
	private String myPath;
	private boolean isSecure;
	private int myVersion;
	
	/**
	 * Create a new cookie
	 * @param pName The name of the cookie
	 * @param pValue The value of the cookie
	 */
	public Cookie(String pName,String pValue)
	{
		// Name and value are stored as given; null is not rejected.
		myName=pName;
		myValue=pValue;
	}
	
	/**
	 * Get the cookie's comment
	 * @return the comment String
	 */
	public String getComment() {
		return myComment;
	}

	/**
	 * Get the Domain attribute of a cookie
	 * @return the Domain String
	 */
	public String getDomain() {
		return myDomain;
	}

	/**
	 * Get the maxage of the cookie specified in seconds
	 * @return the age of the cookie specified in seconds or a negative integer
	 */
	public int getMaxAge() {
		return myMaxAge;
	}

	/**
	 * Get the name of the cookie
	 * @return the name String
	 */
	public String getName() {
		return myName;
	}

	/**
	 * Get the path attribute of the cookie
	 * @return the path if valid otherwise a null string
	 */
	public String getPath() {
		return myPath;
	}

	/**
	 * Get the secure attribute of the cookie
	 * @return true if it is a secure cookie otherwise false
	 */
	public boolean getSecure() {
		return isSecure;
	}

	/**
	 * Get the value of the cookie
	 * @return the value String
	 */
	public String getValue() {
		return myValue;
	}

	/**
	 * Get the version of the cookie
	 * @return the version number
	 */
	public int getVersion() {
		return myVersion;
	}

	/**
	 * Set a comment for the cookie
	 * @param pComment the comment String
	 */
	public void setComment(String pComment) {
		myComment = pComment;
	}

	/**
	 * Set the Domain for the cookie
	 * @param pDomain the Domain string
	 */
	public void setDomain(String pDomain) {
		myDomain = pDomain;
	}

	/**
	 * Set the max age for the cookie
	 * @param pMaxAge the age specified in seconds
	 */
	public void setMaxAge(int pMaxAge) {
		myMaxAge = pMaxAge;
	}

	/**
	 * Set the path for the cookie
	 * @param pPath the path string
	 */
	public void setPath(String pPath) {
		myPath = pPath;
	}

	/**
	 * Specify if the cookie is to be secure or not
	 * @param pSecure true if the cookie is secure otherwise false
	 */
	public void setSecure(boolean pSecure) {
		isSecure = pSecure;
	}

	/**
	 * Set the value of the cookie
	 * @param pValue the value String
	 */
	public void setValue(String pValue) {
		myValue = pValue;
	}

	/**
	 * Set the version of the cookie
	 * @param pVersion the version integer
	 */
	public void setVersion(int pVersion) {
		myVersion = pVersion;
	}
	
}
