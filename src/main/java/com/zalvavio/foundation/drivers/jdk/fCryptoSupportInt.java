package com.zalvavio.foundation.drivers.jdk;

import java.security.MessageDigest;

/**
 * Interface to specify the required crypto support methods
 *
 */
public interface fCryptoSupportInt
{
	/**
	 * Some basic methods required by the HTTP driver for example
	 * 
	 * @return a message digest for MD4 algorithm
	 */
	public MessageDigest getMD4Digest();
	
	
}
