/*
 * Turns a numeric error code plus a message into either a client exception object or a readable
 * error string. The int constants are the shared code table, and both static methods switch over
 * the same subset of it. Any code without a case in a switch, such as -1, 15, 19 to 31 and 32 to
 * 35, falls to that switch's default. getException then builds a plain nBaseClientException, and
 * getErrorMessage prefixes just "Error: ". The class holds no instance state, so callers use it
 * only through its static methods.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;

public class nExceptionFactory
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.20 $";
	/**
	 * Has no case in either switch, so it always takes the default branch.
	 */
	public static final int unknown = -1;
	public static final int nChannelNotFound = 0;
	public static final int nUnknownRealm = 1;
	public static final int nChannelAlreadyExists = 2;
	public static final int nRealmAlreadyBound = 3;
	public static final int nRealmNotReachable = 4;
	public static final int nRealmNotFound = 5;
	public static final int nUserAlreadySubscribed = 6;
	public static final int nSelectorParser = 7;
	public static final int nUserNotSubscribed = 8;
	public static final int nExceededLimit = 9;
	public static final int nTransactionNoSuchTXID = 10;
	public static final int nNameSpaceConfict = 11;
	public static final int nDuplicateJoin = 12;
	public static final int nNamedBound = 13;
	public static final int nNameDoesNotExist = 14;
	public static final int nSchedulerGrammer = 15;
	
	public static final int nRealmInUse = 16;
	public static final int nClusterNotReady = 17;
	public static final int nIllegalChanMode = 18;
	public static final int disconnected = 19;
	public static final int reconnected = 20;
	public static final int tryAgain = 21;
	public static final int nIllegalArgument = 22;
	public static final int sessionPaused = 23;
	public static final int sessionNotConnected = 24;
	public static final int nSecurity = 25;
	public static final int nUnexpected = 26;
	public static final int nRequestTimedOut = 27;
	public static final int nSessionAlreadyInitialised = 28;
	public static final int nIllegalState = 29;
	public static final int nTransaction = 30;
	public static final int nTransactionIncomplete = 31;
	
	public static final int nDataGroupDeleted = 32;
	
	public static final int nDataGroupReadOnly = 33;
	public static final int nZoneAlreadyExistsException = 34;
	
	public static final int nZoneDoesNotExistException = 35;
	
	
	/**
	 * Default constructor
	 *
	 */
	public nExceptionFactory()
	{
		// Every member is static, so an instance carries nothing and this only chains to Object.
		super();
	}
	/**
	 * returns an instance of a nBaseClientException given an error code
	 * @param errorCode the error code.
	 * @param message the error message.
	 * @return the error
	 */
	public static nBaseClientException getException(int errorCode, String message)
	{
		// Starts as null, but each case and the default assign it, so the method never returns
		// null.
		nBaseClientException e = null; 
		switch (errorCode)
		{
		case nChannelNotFound: 
			e = new nChannelNotFoundException(message); break;

		case nUnknownRealm: 
			e = new nUnknownRemoteRealmException(message); break;

		case nChannelAlreadyExists: 
			e = new nChannelAlreadyExistsException(message); break;

		case nRealmAlreadyBound: 
			e = new nRealmAlreadyBoundException(message); break;

		case nRealmNotReachable: 
			e = new nRealmUnreachableException(message); break;

		case nRealmNotFound: 
			e = new nRealmNotFoundException(message); break;

		case nUserAlreadySubscribed: 
			e = new nChannelAlreadySubscribedException(message); break;

		case nSelectorParser: 
			e = new nSelectorParserException(message); break;
			
		case nUserNotSubscribed: 
			e = new nUserNotSubscribedException(message); break;

		case nExceededLimit: 
			e = new nExceededLimitException(message); break;
			
		case nTransactionNoSuchTXID: 
			e = new nTransactionNoSuchTXIDException(message); break;
			
		case nNameSpaceConfict: 
			e = new nNameSpaceConflictException(message); break;

		case nDuplicateJoin: 
			e = new nDuplicateJoinException(message); break;
			
		// Named in full because a same-package class with this simple name exists, and it extends
		// Exception rather than nBaseClientException.
		case nNamedBound:
			e = new com.zalvavio.nirvana.client.nNameAlreadyBoundException(message); break;

		case nNameDoesNotExist:
			e = new nNameDoesNotExistException(message); break;
			
		// This code has a dedicated message text in getErrorMessage but no exception subclass
		// here, so callers see the base type.
		case nClusterNotReady:
			e = new nBaseClientException(message); break;

		case nRealmInUse:
			e = new nRealmInUseException(message); break;
	
		case nIllegalChanMode:
			e = new nIllegalChannelMode(message); break;
	
		case nIllegalArgument:
			// Named in full because this type is not among the imports.
			e = new com.zalvavio.nirvana.client.nIllegalArgumentException(message); break;
			
			// Reached by every code with no case above, including -1, so an unrecognised code
			// still yields a throwable client exception.
			default:
				e =  new nBaseClientException(message);
		}
			return e; 
	}
	/**
	 * returns a formated string for a given error code and a given error message.
	 * @param errorCode the error code
	 * @param message the error message
	 * @return a formated string
	 */
public static String getErrorMessage(int errorCode, String message)
{
	// Each call builds a fresh buffer, so concurrent callers share nothing.
	StringBuffer b = new StringBuffer();
	
	switch (errorCode)
	{
	case nChannelNotFound: 
		// The channel codes are worded as "Store" in the text, so code 0 with message "x" gives
		// "Store Not Found Error: x".
		return b.append("Store Not Found Error: ").append(message).toString();
	
	case nUnknownRealm: 
		return b.append("Unknown Remote Realm Error: ").append(message).toString();
	
	case nChannelAlreadyExists: 
		return b.append("Store Already Exists Error: ").append(message).toString();
	
	case nRealmAlreadyBound: 
		return b.append("Realm Already Bound Error: ").append(message).toString();
	
	case nRealmNotReachable: 
		return b.append("Realm Unreachable Error: ").append(message).toString();
	
	case nRealmNotFound: 
		return b.append("Realm Not Found Error: ").append(message).toString();
	
	case nUserAlreadySubscribed: 
		return b.append("Store Already Subscribed Error: ").append(message).toString();

	case nSelectorParser: 
		return b.append("Selector Parser Error: ").append(message).toString();
		
	case nUserNotSubscribed: 
		return b.append("User Not Subscribed Error: ").append(message).toString();
		
	case nExceededLimit: 
		return b.append("Exceeded Limit Error: ").append(message).toString();
		
	case nTransactionNoSuchTXID: 
		return b.append("No such Transaction ID Error: ").append(message).toString();	
					
	case nNameSpaceConfict: 
		return b.append("Namespace Conflict Error: ").append(message).toString();	

	case nDuplicateJoin: 
		return b.append("Duplicate Join Error: ").append(message).toString();				

	case nNamedBound: 
		return b.append("Name Already Bound Error: ").append(message).toString();
		

	case nNameDoesNotExist: 
		return b.append("Name Does Not Exist Error: ").append(message).toString();	
			
	case nClusterNotReady: 
		return b.append("Cluster Not Ready Error: ").append(message).toString();
		

	case nRealmInUse: 
		return b.append("Realm in Use Error: ").append(message).toString();	
			
	case nIllegalChanMode: 
		return b.append("Illegal Store Mode Error: ").append(message).toString();
		

	case nIllegalArgument: 
		return b.append("Illegal Argument Error: ").append(message).toString();
		
		// For example, code 99 with message "x" gives "Error: x", and a null message is appended
		// as the text "null".
		default:
			return b.append("Error: ").append(message).toString(); 
	}
}
}
