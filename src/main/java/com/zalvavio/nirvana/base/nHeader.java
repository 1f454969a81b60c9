/*
 * Holds an event's header fields and moves them between three forms: plain fields, a byte stream
 * led by a word of flags, and a dictionary keyed by JMS style names. getObjectFromString is the
 * one place that maps a name to a field and decides whether it counts as set. getObjectKeys,
 * convertToDictionary and toString all go through it, so a new dictionary field needs a constant,
 * a place in sAllKeys and a case there and in convertFromDictionary. write and readExternal share
 * the flag bits and must handle the optional fields in the same order. Unset is marked by null for
 * arrays, by 0 for the timestamp, expiration, TTL, subscriber id and redelivery count, and by -1
 * for the three event ids.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fMissingKeyHandler;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The standard header of a published event: the JMS style fields (delivery mode, priority,
 * message type, ids, destination, reply to ...), the publisher and subscriber filters, and the
 * join and dead event details the server adds.
 * <p>
 * On the wire a header is a long of flags telling which fields follow, then the fields in the
 * order of the flags. In the old event layout the header travels inside the event's dictionary
 * under the JMS names (JMSDeliveryMode, JMSPriority, ...): convertToDictionary and
 * convertFromDictionary move it there and back, and getObjectFromString answers those names for a
 * dictionary that uses the header as its missing key handler.
 */
public class nHeader implements fMissingKeyHandler
{
	/** Names of the message types 0 to 7, indexed by getMessageType() */
	public static final String[] sMessageTypes = {"Message", "MapMessage", "BytesMessage", "ObjectMessage",
			"StreamMessage", "TextMessage", "ProtobufMessage", "XMLMessage"};

	public static final String sDeliveryMode = "JMSDeliveryMode";
	public static final String sPriority = "JMSPriority";
	public static final String sMessageType = "JMSMsgType";
	public static final String sReplyType = "JMSReplyToType";
	public static final String sTimestamp = "JMSTimestamp";
	public static final String sExpiration = "JMSExpiration";
	public static final String sCorrelationId = "JMSCorrelationID";
	public static final String sMessageId = "JMSMessageID";
	public static final String sType = "JMSType";
	public static final String sDestination = "JMSDestination";
	public static final String sApplicationId = "JMSXAppID";
	public static final String sUserId = "JMSXUserID";
	public static final String sReplyToName = "JMSReplyTo";
	public static final String sRedelivered = "JMSRedelivered";
	public static final String sRedeliveredCount = "JMSXDeliveryCount";
	public static final String sPubName = "nrvpub.name";
	public static final String sPubHost = "nrvpub.host";
	public static final String sSubName = "nrvsub.name";
	public static final String sSubHost = "nrvsub.host";
	public static final String sSubId = "nrvsub.id";
	public static final String sJoinChannel = "nrvjoin.channel";
	public static final String sJoinRealm = "nrvjoin.realm";
	public static final String sJoinPath = "nrvjoin.path";
	public static final String sJoinEID = "nrvjoin.eid";
	public static final String sDeadEventChannel = "nrvdead.channel";
	public static final String sDeadEID = "nrvdead.eid";

	/**
	 * Every name constant above appears here exactly once, and this order fixes the order of keys
	 * in getObjectKeys, the dictionary and toString. Some fields have no name here and so are lost
	 * in the dictionary form: TTL, the original transaction id, the list of subscriber names and
	 * the merge, registered, delta, compressed and immediate markers.
	 */
	private static final String[] sAllKeys = {sDeliveryMode, sPriority, sMessageType, sReplyType, sTimestamp,
			sExpiration, sCorrelationId, sMessageId, sType, sDestination, sApplicationId, sUserId, sReplyToName,
			sRedelivered, sRedeliveredCount, sPubName, sPubHost, sSubName, sSubHost, sSubId, sJoinChannel,
			sJoinRealm, sJoinPath, sJoinEID, sDeadEventChannel, sDeadEID};

	// Flags of the wire form, one per optional field or boolean
	private static final long fTimestamp = 1L;
	private static final long fExpiration = 1L << 1;
	private static final long fCorrelationId = 1L << 2;
	private static final long fMessageId = 1L << 3;
	private static final long fType = 1L << 4;
	private static final long fDestination = 1L << 5;
	private static final long fApplicationId = 1L << 6;
	private static final long fUserId = 1L << 7;
	private static final long fReplyToName = 1L << 8;
	private static final long fPubName = 1L << 9;
	private static final long fPubHost = 1L << 10;
	private static final long fSubName = 1L << 11;
	private static final long fSubHost = 1L << 12;
	private static final long fSubId = 1L << 13;
	private static final long fJoinChannel = 1L << 14;
	private static final long fJoinRealm = 1L << 15;
	private static final long fJoinPath = 1L << 16;
	private static final long fJoinEID = 1L << 17;
	private static final long fDeadEventChannel = 1L << 18;
	private static final long fDeadEID = 1L << 19;
	private static final long fRedelivered = 1L << 20;
	private static final long fRedeliveredCount = 1L << 21;
	private static final long fAllowMerge = 1L << 22;
	private static final long fRegistered = 1L << 23;
	private static final long fDelta = 1L << 24;
	private static final long fCompressed = 1L << 25;
	private static final long fImmediate = 1L << 26;
	private static final long fSubNames = 1L << 27;
	private static final long fTTL = 1L << 28;
	/**
	 * Bits 30 to 63 have no meaning; readExternal does not test them, so a stream with them set
	 * reads as if they were clear.
	 */
	private static final long fOriginalTransactionEID = 1L << 29;

	public byte myReplyType;
	public byte myDeliveryMode;
	/**
	 * Priority has no flag and is always written, so a new header goes out with priority 4 unless
	 * it is changed.
	 */
	public byte myPriority = 4;
	public byte myMessageType;
	public long myTimestamp;
	public long myExpiration;
	public long myTTL;
	/**
	 * -1 means no original transaction event. write sends the long only when the value differs
	 * from -1, and readExternal restores -1 when the flag is absent; myJoinEID and myDeadEID
	 * follow the same rule.
	 */
	public long myOriginalTransactionEID = -1;
	public byte[] myCorrelationId;
	public byte[] myMessageId;
	public byte[] myType;
	public byte[] myDestination;
	public byte[] myApplicationId;
	public byte[] myUserId;
	public byte[] myReplyToName;
	public byte[] myPubName;
	public byte[] myPubHost;
	public byte[] mySubName;
	public byte[] mySubHost;
	/**
	 * Set by setSubNames or by a read whose flags hold the list; setSubName, setSubNames(null) and
	 * a read without the list all clear it.
	 */
	public byte[][] mySubNames;
	public int mySubId;
	public byte[] myJoinChannel;
	public byte[] myJoinRealm;
	public byte[] myJoinPath;
	public long myJoinEID = -1;
	public byte[] myDeadEventChannel;
	public long myDeadEID = -1;
	public boolean redelivered;
	public int redeliveredCount;
	private boolean isAllowMerge;
	private boolean isRegistered;
	private boolean isDelta;
	private boolean isCompressed;
	private boolean isImmediate;
	/**
	 * Kept in memory only: neither write nor readExternal carries it, and getClone does not copy
	 * it, so a clone starts with it false.
	 */
	private boolean isReadOnly;

	public nHeader()
	{
	}

	public byte getReplyType() { return myReplyType; }
	public void setReplyType(byte aType) { myReplyType = aType; }
	public byte getDeliveryMode() { return myDeliveryMode; }
	public void setDeliveryMode(byte aMode) { myDeliveryMode = aMode; }
	public byte getPriority() { return myPriority; }
	public void setPriority(byte aPriority) { myPriority = aPriority; }
	public byte getMessageType() { return myMessageType; }
	public void setMessageType(byte aType) { myMessageType = aType; }
	public long getTimestamp() { return myTimestamp; }
	public void setTimestamp(long aTime) { myTimestamp = aTime; }
	public long getExpiration() { return myExpiration; }
	public void setExpiration(long anExpiration) { myExpiration = anExpiration; }
	public long getTTL() { return myTTL; }
	public void setTTL(long aTTL) { myTTL = aTTL; }
	public long getOriginalTransactionEID() { return myOriginalTransactionEID; }
	public void setOriginalTransactionEID(long anEID) { myOriginalTransactionEID = anEID; }
	public byte[] getCorrelationId() { return myCorrelationId; }
	public void setCorrelationId(byte[] anId) { myCorrelationId = anId; }
	public byte[] getMessageId() { return myMessageId; }
	public void setMessageId(byte[] anId) { myMessageId = anId; }
	public byte[] getType() { return myType; }
	public void setType(byte[] aType) { myType = aType; }
	public byte[] getDestination() { return myDestination; }
	public void setDestination(byte[] aDestination) { myDestination = aDestination; }
	public byte[] getApplicationId() { return myApplicationId; }
	public void setApplicationId(byte[] anId) { myApplicationId = anId; }
	public byte[] getUserId() { return myUserId; }
	public void setUserId(byte[] anId) { myUserId = anId; }
	public byte[] getReplyToName() { return myReplyToName; }
	public void setReplyToName(byte[] aName) { myReplyToName = aName; }
	public byte[] getPubName() { return myPubName; }
	public void setPubName(byte[] aName) { myPubName = aName; }
	public byte[] getPubHost() { return myPubHost; }
	public void setPubHost(byte[] aHost) { myPubHost = aHost; }
	public byte[] getSubHost() { return mySubHost; }
	public void setSubHost(byte[] aHost) { mySubHost = aHost; }
	public int getSubId() { return mySubId; }
	public void setSubId(int anId) { mySubId = anId; }
	public boolean isRedelivered() { return redelivered; }
	public void setRedelivered(boolean flag) { redelivered = flag; }
	public int getRedeliveredCount() { return redeliveredCount; }
	public void setRedeliveredCount(int aCount) { redeliveredCount = aCount; }
	/**
	 * Called with a byte argument, Java picks this overload over the int one; the value widens
	 * with its sign, so a byte of -1 gives a count of -1.
	 */
	public void setRedeliveredCount(byte aCount) { redeliveredCount = aCount; }
	public boolean isAllowedMerge() { return isAllowMerge; }
	public void setAllowMerge(boolean flag) { isAllowMerge = flag; }
	public boolean isRegistered() { return isRegistered; }
	public void setRegistered(boolean flag) { isRegistered = flag; }
	public boolean isDelta() { return isDelta; }
	public void setDelta(boolean flag) { isDelta = flag; }
	public boolean isCompressed() { return isCompressed; }
	public void setCompressed(boolean flag) { isCompressed = flag; }
	public boolean isImmediate() { return isImmediate; }
	public void setImmediate(boolean flag) { isImmediate = flag; }
	public boolean isReadOnly() { return isReadOnly; }
	public void setReadOnly(boolean flag) { isReadOnly = flag; }

	/**
	 * @return the single subscriber name, or the first of the names set with setSubNames
	 */
	public byte[] getSubName()
	{
		return mySubName;
	}

	/**
	 * Sets one subscriber name; any list of names set before is dropped.
	 */
	public void setSubName(byte[] aName)
	{
		// Clearing the list keeps isSubNameArray false and stops write from sending a list that no
		// longer matches the single name.
		mySubName = aName;
		mySubNames = null;
	}

	/**
	 * Sets several subscriber names; getSubName then returns the first.
	 */
	public void setSubNames(String[] names)
	{
		// A null array clears both the list and the single name, so afterwards neither the sub
		// name flag nor the list flag is written.
		if (names == null)
		{
			mySubNames = null;
			mySubName = null;
			return;
		}
		mySubNames = new byte[names.length][];
		for (int i = 0; i < names.length; i++)
		{
			mySubNames[i] = fStringByteConverter.convert(names[i]);
		}
		// An empty array leaves a list of length 0 and an empty, non-null name. write then still
		// sets the sub name flag and sends an empty byte array, and, when the list is included,
		// sends the list flag with a count of 0.
		mySubName = (names.length > 0) ? mySubNames[0] : new byte[0];
	}

	/**
	 * True after setSubNames with a non-null array, even an empty one, or after reading a stream
	 * whose flags held the list.
	 */
	public boolean isSubNameArray()
	{
		return mySubNames != null;
	}

	public byte[][] getSubNames()
	{
		return mySubNames;
	}

	/**
	 * @return a copy; arrays are shared, as they are never changed in place
	 */
	public nHeader getClone()
	{
		nHeader clone = new nHeader();
		clone.myReplyType = myReplyType;
		clone.myDeliveryMode = myDeliveryMode;
		clone.myPriority = myPriority;
		clone.myMessageType = myMessageType;
		clone.myTimestamp = myTimestamp;
		clone.myExpiration = myExpiration;
		clone.myTTL = myTTL;
		clone.myOriginalTransactionEID = myOriginalTransactionEID;
		clone.myCorrelationId = myCorrelationId;
		clone.myMessageId = myMessageId;
		clone.myType = myType;
		clone.myDestination = myDestination;
		clone.myApplicationId = myApplicationId;
		clone.myUserId = myUserId;
		clone.myReplyToName = myReplyToName;
		clone.myPubName = myPubName;
		clone.myPubHost = myPubHost;
		clone.mySubName = mySubName;
		clone.mySubHost = mySubHost;
		clone.mySubNames = mySubNames;
		clone.mySubId = mySubId;
		clone.myJoinChannel = myJoinChannel;
		clone.myJoinRealm = myJoinRealm;
		clone.myJoinPath = myJoinPath;
		clone.myJoinEID = myJoinEID;
		clone.myDeadEventChannel = myDeadEventChannel;
		clone.myDeadEID = myDeadEID;
		clone.redelivered = redelivered;
		clone.redeliveredCount = redeliveredCount;
		clone.isAllowMerge = isAllowMerge;
		clone.isRegistered = isRegistered;
		clone.isDelta = isDelta;
		clone.isCompressed = isCompressed;
		clone.isImmediate = isImmediate;
		return clone;
	}

	/**
	 * @return the names of the header values that are set
	 */
	public Collection<String> getObjectKeys()
	{
		// The eight values for delivery mode, priority, message type, reply type, timestamp,
		// expiration, redelivered and redelivery count are primitives, so they are always listed,
		// even at 0 or false. The other names are listed only when getObjectFromString treats them
		// as set.
		Collection<String> keys = new ArrayList<String>();
		for (String key : sAllKeys)
		{
			if (getObjectFromString(key) != null)
			{
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * @return the value of the header field with this JMS style name, or null if it is unset or
	 *         the name is not a header name
	 */
	public Object getObjectFromString(String aKey)
	{
		if (aKey == null) return null;
		// A switch on a String compares with equals, so names must match exactly, including case;
		// for example "jmspriority" falls to default and gives null.
		switch (aKey)
		{
		case sDeliveryMode: return Byte.valueOf(myDeliveryMode);
		case sPriority: return Byte.valueOf(myPriority);
		case sMessageType: return Byte.valueOf(myMessageType);
		case sReplyType: return Byte.valueOf(myReplyType);
		case sTimestamp: return Long.valueOf(myTimestamp);
		case sExpiration: return Long.valueOf(myExpiration);
		case sCorrelationId: return asString(myCorrelationId);
		case sMessageId: return asString(myMessageId);
		case sType: return asString(myType);
		case sDestination: return asString(myDestination);
		case sApplicationId: return asString(myApplicationId);
		case sUserId: return asString(myUserId);
		case sReplyToName: return asString(myReplyToName);
		case sRedelivered: return Boolean.valueOf(redelivered);
		case sRedeliveredCount: return Integer.valueOf(redeliveredCount);
		case sPubName: return asString(myPubName);
		case sPubHost: return asString(myPubHost);
		case sSubName: return asString(mySubName);
		case sSubHost: return asString(mySubHost);
		// Subscriber id 0 counts as unset, matching write, which leaves the id off the wire at 0.
		case sSubId: return (mySubId != 0) ? Integer.valueOf(mySubId) : null;
		case sJoinChannel: return asString(myJoinChannel);
		case sJoinRealm: return asString(myJoinRealm);
		case sJoinPath: return asString(myJoinPath);
		// Only values of 0 or more count as set here, so the unset marker -1 returns null and the
		// name is left out of getObjectKeys.
		case sJoinEID: return (myJoinEID > -1) ? Long.valueOf(myJoinEID) : null;
		case sDeadEventChannel: return asString(myDeadEventChannel);
		case sDeadEID: return (myDeadEID > -1) ? Long.valueOf(myDeadEID) : null;
		default: return null;
		}
	}

	public Object getObjectFromBytes(byte[] aKey)
	{
		// The key bytes are turned into a String with fStringByteConverter and looked up as a
		// name, so a null key and an unknown name both give null.
		return (aKey == null) ? null : getObjectFromString(fStringByteConverter.convert(aKey));
	}

	private static String asString(byte[] aValue)
	{
		// Null stays null, so getObjectKeys and convertToDictionary can tell an unset array field
		// from a set one.
		return (aValue == null) ? null : fStringByteConverter.convert(aValue);
	}

	/**
	 * @return a new dictionary holding the header values that are set, under their JMS names
	 */
	public fEventDictionary getDictionary()
	{
		// Each call returns a fresh dictionary; since the eight primitive values always have a
		// value, it is never empty.
		fEventDictionary dict = new fEventDictionary();
		convertToDictionary(dict);
		return dict;
	}

	/**
	 * Puts the header values that are set into the dictionary, under their JMS names.
	 */
	public void convertToDictionary(fEventDictionary aDictionary)
	{
		for (String key : sAllKeys)
		{
			Object value = getObjectFromString(key);
			// A null value fails every instanceof test, so unset fields are skipped. Each boxed
			// value is unboxed and passed to put as a primitive of its own type; priority, for
			// example, goes in as the byte 4.
			if (value instanceof Byte) aDictionary.put(key, ((Byte) value).byteValue());
			else if (value instanceof Long) aDictionary.put(key, ((Long) value).longValue());
			else if (value instanceof Integer) aDictionary.put(key, ((Integer) value).intValue());
			else if (value instanceof Boolean) aDictionary.put(key, ((Boolean) value).booleanValue());
			else if (value instanceof String) aDictionary.put(key, (String) value);
		}
	}

	/**
	 * Takes the header values out of a dictionary written by convertToDictionary; the keys are
	 * removed from the dictionary.
	 *
	 * @return true if the dictionary held any header value
	 */
	public boolean convertFromDictionary(fEventDictionary aDictionary)
	{
		boolean found = false;
		for (String key : sAllKeys)
		{
			// Only keys that are present are touched; fields whose names are absent keep their
			// current values instead of being reset.
			if (!aDictionary.containsKey(key)) continue;
			Object value = aDictionary.get(key);
			// The key is removed before the null test, so a key mapped to null is dropped from the
			// dictionary yet does not make the result true.
			aDictionary.remove(key);
			if (value == null) continue;
			found = true;
			switch (key)
			{
			// The casts require a Number for the numeric names and a Boolean for JMSRedelivered. A
			// String under JMSPriority, for example, throws ClassCastException and stops the loop,
			// with the keys handled before it already removed.
			case sDeliveryMode: myDeliveryMode = ((Number) value).byteValue(); break;
			// byteValue narrows without a range check: an Integer 300 under JMSPriority becomes
			// 300 - 256 = 44.
			case sPriority: myPriority = ((Number) value).byteValue(); break;
			case sMessageType: myMessageType = ((Number) value).byteValue(); break;
			case sReplyType: myReplyType = ((Number) value).byteValue(); break;
			case sTimestamp: myTimestamp = ((Number) value).longValue(); break;
			case sExpiration: myExpiration = ((Number) value).longValue(); break;
			case sCorrelationId: myCorrelationId = bytes(value); break;
			case sMessageId: myMessageId = bytes(value); break;
			case sType: myType = bytes(value); break;
			case sDestination: myDestination = bytes(value); break;
			case sApplicationId: myApplicationId = bytes(value); break;
			case sUserId: myUserId = bytes(value); break;
			case sReplyToName: myReplyToName = bytes(value); break;
			case sRedelivered: redelivered = ((Boolean) value).booleanValue(); break;
			case sRedeliveredCount: redeliveredCount = ((Number) value).intValue(); break;
			case sPubName: myPubName = bytes(value); break;
			case sPubHost: myPubHost = bytes(value); break;
			// Only the single name is set; unlike setSubName, this leaves any list in mySubNames
			// as it was.
			case sSubName: mySubName = bytes(value); break;
			case sSubHost: mySubHost = bytes(value); break;
			case sSubId: mySubId = ((Number) value).intValue(); break;
			case sJoinChannel: myJoinChannel = bytes(value); break;
			case sJoinRealm: myJoinRealm = bytes(value); break;
			case sJoinPath: myJoinPath = bytes(value); break;
			case sJoinEID: myJoinEID = ((Number) value).longValue(); break;
			case sDeadEventChannel: myDeadEventChannel = bytes(value); break;
			case sDeadEID: myDeadEID = ((Number) value).longValue(); break;
			default: break;
			}
		}
		return found;
	}

	private static byte[] bytes(Object aValue)
	{
		// A byte array is kept as it is; any other value becomes bytes through its toString, so a
		// Long 42 under a string name becomes the converted text "42".
		if (aValue instanceof byte[]) return (byte[]) aValue;
		return fStringByteConverter.convert(aValue.toString());
	}

	public void writeExternal(fEventOutputStream anOut) throws IOException
	{
		write(anOut, true);
	}

	/**
	 * Writes the header as sent to a client: the list of subscriber names, which only the server
	 * uses to route the event, is left out.
	 */
	public void writeToClient(fEventOutputStream anOut) throws IOException
	{
		write(anOut, false);
	}

	/**
	 * The flag word is built from the fields first and then written, followed by the four fixed
	 * bytes and only the fields whose bit is set, so flags and payload always agree. For example,
	 * a header with timestamp 5, redelivered true and no other optional field gets flags 1 | 1 <<
	 * 20 = 1048577. After the flags come reply type, delivery mode, priority, message type and the
	 * long 5; redelivered adds no payload.
	 */
	private void write(fEventOutputStream anOut, boolean withSubNames) throws IOException
	{
		long flags = 0;
		if (myTimestamp != 0) flags |= fTimestamp;
		if (myExpiration != 0) flags |= fExpiration;
		if (myCorrelationId != null) flags |= fCorrelationId;
		if (myMessageId != null) flags |= fMessageId;
		if (myType != null) flags |= fType;
		if (myDestination != null) flags |= fDestination;
		if (myApplicationId != null) flags |= fApplicationId;
		if (myUserId != null) flags |= fUserId;
		if (myReplyToName != null) flags |= fReplyToName;
		if (myPubName != null) flags |= fPubName;
		if (myPubHost != null) flags |= fPubHost;
		if (mySubName != null) flags |= fSubName;
		if (mySubHost != null) flags |= fSubHost;
		if (mySubId != 0) flags |= fSubId;
		if (myJoinChannel != null) flags |= fJoinChannel;
		if (myJoinRealm != null) flags |= fJoinRealm;
		if (myJoinPath != null) flags |= fJoinPath;
		if (myJoinEID != -1) flags |= fJoinEID;
		if (myDeadEventChannel != null) flags |= fDeadEventChannel;
		if (myDeadEID != -1) flags |= fDeadEID;
		if (redelivered) flags |= fRedelivered;
		if (redeliveredCount != 0) flags |= fRedeliveredCount;
		if (isAllowMerge) flags |= fAllowMerge;
		if (isRegistered) flags |= fRegistered;
		if (isDelta) flags |= fDelta;
		if (isCompressed) flags |= fCompressed;
		if (isImmediate) flags |= fImmediate;
		// When withSubNames is false the list is left out of the flags, so the receiver gets only
		// mySubName and its readExternal clears any list.
		if (withSubNames && mySubNames != null) flags |= fSubNames;
		if (myTTL != 0) flags |= fTTL;
		if (myOriginalTransactionEID != -1) flags |= fOriginalTransactionEID;

		// Reply type, delivery mode, priority and message type have no flag and are sent every
		// time, even at 0.
		anOut.writeLong(flags);
		anOut.writeByte(myReplyType);
		anOut.writeByte(myDeliveryMode);
		anOut.writeByte(myPriority);
		anOut.writeByte(myMessageType);
		if ((flags & fTimestamp) != 0) anOut.writeLong(myTimestamp);
		if ((flags & fExpiration) != 0) anOut.writeLong(myExpiration);
		if ((flags & fCorrelationId) != 0) anOut.writeByteArray(myCorrelationId);
		if ((flags & fMessageId) != 0) anOut.writeByteArray(myMessageId);
		if ((flags & fType) != 0) anOut.writeByteArray(myType);
		if ((flags & fDestination) != 0) anOut.writeByteArray(myDestination);
		if ((flags & fApplicationId) != 0) anOut.writeByteArray(myApplicationId);
		if ((flags & fUserId) != 0) anOut.writeByteArray(myUserId);
		if ((flags & fReplyToName) != 0) anOut.writeByteArray(myReplyToName);
		if ((flags & fPubName) != 0) anOut.writeByteArray(myPubName);
		if ((flags & fPubHost) != 0) anOut.writeByteArray(myPubHost);
		if ((flags & fSubName) != 0) anOut.writeByteArray(mySubName);
		if ((flags & fSubHost) != 0) anOut.writeByteArray(mySubHost);
		if ((flags & fSubId) != 0) anOut.writeInt(mySubId);
		if ((flags & fJoinChannel) != 0) anOut.writeByteArray(myJoinChannel);
		if ((flags & fJoinRealm) != 0) anOut.writeByteArray(myJoinRealm);
		if ((flags & fJoinPath) != 0) anOut.writeByteArray(myJoinPath);
		if ((flags & fJoinEID) != 0) anOut.writeLong(myJoinEID);
		if ((flags & fDeadEventChannel) != 0) anOut.writeByteArray(myDeadEventChannel);
		if ((flags & fDeadEID) != 0) anOut.writeLong(myDeadEID);
		// After the dead event id come the redelivery count, the subscriber list, TTL and the
		// original transaction id. readExternal follows the same sequence; inserting or moving a
		// field here shifts everything after it.
		if ((flags & fRedeliveredCount) != 0) anOut.writeInt(redeliveredCount);
		if ((flags & fSubNames) != 0)
		{
			// The count goes out as an int, then each name as its own byte array, in list order.
			anOut.writeInt(mySubNames.length);
			for (byte[] name : mySubNames) anOut.writeByteArray(name);
		}
		if ((flags & fTTL) != 0) anOut.writeLong(myTTL);
		if ((flags & fOriginalTransactionEID) != 0) anOut.writeLong(myOriginalTransactionEID);
	}

	public void readExternal(fEventInputStream anIn) throws IOException, ClassNotFoundException
	{
		// Every field except isReadOnly is assigned here, either from the stream or with its unset
		// value, so nothing from an earlier state survives a read.
		long flags = anIn.readLong();
		myReplyType = anIn.readByte();
		myDeliveryMode = anIn.readByte();
		myPriority = anIn.readByte();
		myMessageType = anIn.readByte();
		// Absent values fall back to the same markers that write tests for, so a header passed
		// through writeExternal and then readExternal gets back every field the stream carries.
		myTimestamp = ((flags & fTimestamp) != 0) ? anIn.readLong() : 0;
		myExpiration = ((flags & fExpiration) != 0) ? anIn.readLong() : 0;
		myCorrelationId = ((flags & fCorrelationId) != 0) ? anIn.readByteArray() : null;
		myMessageId = ((flags & fMessageId) != 0) ? anIn.readByteArray() : null;
		myType = ((flags & fType) != 0) ? anIn.readByteArray() : null;
		myDestination = ((flags & fDestination) != 0) ? anIn.readByteArray() : null;
		myApplicationId = ((flags & fApplicationId) != 0) ? anIn.readByteArray() : null;
		myUserId = ((flags & fUserId) != 0) ? anIn.readByteArray() : null;
		myReplyToName = ((flags & fReplyToName) != 0) ? anIn.readByteArray() : null;
		myPubName = ((flags & fPubName) != 0) ? anIn.readByteArray() : null;
		myPubHost = ((flags & fPubHost) != 0) ? anIn.readByteArray() : null;
		mySubName = ((flags & fSubName) != 0) ? anIn.readByteArray() : null;
		mySubHost = ((flags & fSubHost) != 0) ? anIn.readByteArray() : null;
		mySubId = ((flags & fSubId) != 0) ? anIn.readInt() : 0;
		myJoinChannel = ((flags & fJoinChannel) != 0) ? anIn.readByteArray() : null;
		myJoinRealm = ((flags & fJoinRealm) != 0) ? anIn.readByteArray() : null;
		myJoinPath = ((flags & fJoinPath) != 0) ? anIn.readByteArray() : null;
		myJoinEID = ((flags & fJoinEID) != 0) ? anIn.readLong() : -1;
		myDeadEventChannel = ((flags & fDeadEventChannel) != 0) ? anIn.readByteArray() : null;
		myDeadEID = ((flags & fDeadEID) != 0) ? anIn.readLong() : -1;
		redelivered = (flags & fRedelivered) != 0;
		redeliveredCount = ((flags & fRedeliveredCount) != 0) ? anIn.readInt() : 0;
		isAllowMerge = (flags & fAllowMerge) != 0;
		isRegistered = (flags & fRegistered) != 0;
		isDelta = (flags & fDelta) != 0;
		isCompressed = (flags & fCompressed) != 0;
		isImmediate = (flags & fImmediate) != 0;
		// Reset before the optional list, so that a stream without one, such as output of
		// writeToClient, leaves no list from an earlier read.
		mySubNames = null;
		if ((flags & fSubNames) != 0)
		{
			int count = anIn.readInt();
			// A negative count would make the array allocation throw NegativeArraySizeException,
			// so it is reported as an IOException that names the value.
			if (count < 0) throw new IOException("Invalid subscriber name count " + count);
			mySubNames = new byte[count][];
			for (int i = 0; i < count; i++) mySubNames[i] = anIn.readByteArray();
		}
		myTTL = ((flags & fTTL) != 0) ? anIn.readLong() : 0;
		myOriginalTransactionEID = ((flags & fOriginalTransactionEID) != 0) ? anIn.readLong() : -1;
	}

	public String toString()
	{
		// Lists only the keys getObjectKeys returns, looking each up a second time, for example
		// nHeader[JMSDeliveryMode=0, JMSPriority=4, ...]; fields without a name, such as TTL,
		// never appear.
		StringBuilder sb = new StringBuilder("nHeader[");
		boolean first = true;
		for (String key : getObjectKeys())
		{
			if (!first) sb.append(", ");
			sb.append(key).append('=').append(getObjectFromString(key));
			first = false;
		}
		return sb.append(']').toString();
	}
}
