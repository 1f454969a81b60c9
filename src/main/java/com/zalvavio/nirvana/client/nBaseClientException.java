/*
 * A checked exception carrying an integer ID and an error code. The public constants are the
 * codes: each is "UM_" followed by a name, so nChannelNotFound is "UM_channelNotFound". Subclasses
 * and callers choose a code and an ID through the constructors.
 */
package com.zalvavio.nirvana.client;

/**
 * Base client exception carrying an ID and an error code.
 */
public class nBaseClientException extends Exception {
	/**
	 * This code is what the message-only constructor assigns.
	 */
	public final static String unknown = getPrefix() + "unknown";
	public final static String nChannelNotFound = getPrefix() + "channelNotFound";
	public final static String nUnknownRealm = getPrefix() + "unknownRealm";
	public final static String nChannelAlreadyExists = getPrefix() + "channelAlreadyExists";
	public final static String nRealmAlreadyBound = getPrefix() + "realmAlreadyBound";
	public final static String nRealmNotReachable = getPrefix() + "realmNotReachable";
	public final static String nRealmNotFound = getPrefix() + "realmNotFound";
	public final static String nUserAlreadySubscribed = getPrefix() + "userAlreadySubscribed";
	public final static String nSelectorParser = getPrefix() + "selectorParserError";
	public final static String nUserNotSubscribed = getPrefix() + "userNotSubscribed";
	public final static String nExceededLimit = getPrefix() + "exceededLimit";
	public final static String nTransactionNoSuchTXID = getPrefix() + "noSuchTransaction";
	public final static String nNameSpaceConfict = getPrefix() + "namespaceConflict";

	public final static String nDuplicateJoin = getPrefix() + "duplicateJoin";

	public final static String nNamedBound = getPrefix() + "nameAlreadyBound";
	public final static String nNameDoesNotExist = getPrefix() + "namedDoesNotExist";
	public final static String nSchedulerGrammer = getPrefix() + "schedulerGrammarError";     
	public final static String nRealmInUse = getPrefix() + "realmInUse";
	public final static String nClusterNotReady = getPrefix() + "clusterNotReady";
	public final static String nIllegalChanMode = getPrefix() + "illegalChannelMode";
	
	/**
	 * These are plain strings like the others; nothing in this class links a code to any subclass
	 * or ID.
	 */
	public final static String disconnected = getPrefix() + "disconnected";
	public final static String reconnected = getPrefix() + "reconnected";
	
	public final static String tryAgain = getPrefix() + "tryAgain";

	public final static String nIllegalArgument = getPrefix() + "illegalArgument";
	public final static String sessionPaused = getPrefix() + "sessionPaused";
	public final static String sessionNotConnected = getPrefix() + "sessionNotConnected";
	public final static String nSecurity = getPrefix() + "securityException";
	public final static String nUnexpected = getPrefix() + "unexpectedResponse";
	public final static String nRequestTimedOut = getPrefix() + "requestTimedOut";
	public final static String nSessionAlreadyInitialised = getPrefix() + "sessionAlreadyInitialised";
	public final static String nIllegalState = getPrefix() + "illegalState";
	public final static String nTransaction = getPrefix() + "transactionError";
	public final static String nTransactionIncomplete = getPrefix() + "transactionIncomplete";
	public final static String nDataGroupDeleted = getPrefix() + "dataGroupDeleted";
	public final static String nDataGroupReadOnly = getPrefix() + "dataGroupReadOnly";

	/**
	 * Called while the static fields above are initialised. It returns a literal, so every
	 * constant gets the same prefix whatever the declaration order.
	 */
	private static String getPrefix() {
		return "UM_";
	}

	/**
	 * -1 when built from a message alone; otherwise whatever the caller passes, unchecked.
	 */
	private final int ID;
	/**
	 * Not checked against the constants above, so any string, null included, can be stored.
	 */
	private final String errorCode;

	public nBaseClientException(String message) {
		super(message);
		ID = -1;
		errorCode=unknown;
	}

	public nBaseClientException(String message, int id, String code) {
		super(message);
		ID = id;
		errorCode=code;
	}

	/**
	 * Passing cause to Exception makes it what getCause() returns and what stack traces show.
	 */
	public nBaseClientException(String message, int id, String code, Throwable cause) {
		super(message, cause);
		ID = id;
		errorCode=code;
	}

	public int getID()
	{
		return ID;
	}
	
	/**
	 * Final, so no subclass can report a code other than the one fixed at construction.
	 */
	public final String getErrorCode()
	{
		return errorCode;
	}
}
