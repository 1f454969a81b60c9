/*
 * Turns a published event, its header and its typed key/value dictionary into hand-assembled JSON
 * byte arrays, and parses a flat comma-separated byte form back into a dictionary. Each encoder
 * first measures every piece, allocates one exact-size array, then copies the pieces in with copy,
 * which returns the next write offset. toJSON for an event calls the header and dictionary
 * encoders. The dictionary encoder calls getEntryBytes for each value and convertArray for arrays,
 * so each value becomes a tagged pair [type,value] or a triple [-1,type,[items]]. Decoding runs
 * toDictionary and extractArray over one shared cursor that each call returns to its caller.
 */
package com.zalvavio.nirvana.server.webSockets.representation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fURLHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.webSockets.wConstants;

import java.io.IOException;
import java.util.Iterator;

/**
 * All members are static and the constructor is private, so the class is only a set of
 * encode/decode helpers with no instance state.
 */
public final class JSONConverter
{
  /**
   * Fixed JSON fragments kept as byte arrays so the encoders can sum their lengths and copy them
   * without building strings per call.
   */
  private static final byte[] jsonStart = "{".getBytes();
  private static final byte[] jsonEnd = "}".getBytes();
  private static final byte[] jsonComma = ",".getBytes();
  /**
   * The single comma byte that findNextComma compares against when scanning incoming buffers;
   * convertLongToArray also writes it directly.
   */
  private static final byte jsonCommaByte = 44;
  private static final byte[] jsonColon = ":".getBytes();
  private static final byte[] jsonQuote = "\"".getBytes();
  private static final byte[] jsonArrayStart = "[".getBytes();
  private static final byte[] jsonArrayEnd = "]".getBytes();
  /**
   * The composite fragments carry their own leading comma and opening quote, so the callers only
   * append the value and, for strings, a closing jsonQuote.
   */
  private static final byte[] jsonCNAME = "\"CNAME\":\"".getBytes();
  private static final byte[] jsonDataGroup = ",\"dg\":\"1\"".getBytes();
  private static final byte[] jsonData = ",\"Data\":\"".getBytes();
  private static final byte[] jsonTag = ",\"Tag\":\"".getBytes();
  private static final byte[] jsonEID = ",\"EID\":".getBytes();
  /**
   * Starts with a comma because the header is always appended after other event fields, and it
   * opens an object that toJSON(nHeader) closes with jsonEnd.
   */
  private static final byte[] jsonHeader = ",\"h\":{".getBytes();
  private static final byte[] jsonDictionary = ",\"Dictionary\":".getBytes();
  /**
   * Header field names. The ones ending in an opening quote are followed by an escaped string and
   * a jsonQuote; the rest take a bare number or true.
   */
  private static final byte[] jsonAllowMergeHeader = "\"_allowMerging\":".getBytes();
  private static final byte[] jsonPubHostHeader = "\"pubHost\":\"".getBytes();
  private static final byte[] jsonPubNameHeader = "\"pubName\":\"".getBytes();
  private static final byte[] jsonSubHostHeader = "\"subHost\":\"".getBytes();
  private static final byte[] jsonSubIDHeader = "\"subID\":".getBytes();
  private static final byte[] jsonMessageTypeHeader = "\"messageType\":".getBytes();
  private static final byte[] jsonTimeStampHeader = "\"timeStamp\":".getBytes();
  private static final byte[] jsonIsDeltaHeader = "\"_isDelta\":".getBytes();
  private static final byte[] jsonIsRedeliveredHeader = "\"_isRedelivered\":".getBytes();
  private static final byte[] jsonIsRegisteredHeader = "\"isRegistered\":".getBytes();
  private static final byte[] jsonDeadEIDHeader = "\"deadEID\":".getBytes();
  private static final byte[] jsonDeadEventChannelHeader = "\"deadEventChannel\":\"".getBytes();
  private static final byte[] jsonJoinEIDHeader = "\"joinEID\":".getBytes();
  private static final byte[] jsonJoinChannelHeader = "\"joinChannel\":\"".getBytes();
  private static final byte[] jsonJoinRealmHeader = "\"joinRealm\":\"".getBytes();
  private static final byte[] jsonJoinPathHeader = "\"joinPath\":\"".getBytes();
  private static final byte[] jsonMessageIDHeader = "\"messageID\":\"".getBytes();
  private static final byte[] jsonCorrelationIDHeader = "\"correlationID\":\"".getBytes();
  private static final byte[] jsonTypeHeader = "\"type\":\"".getBytes();
  private static final byte[] jsonExpirationHeader = "\"expiration\":".getBytes();
  private static final byte[] jsonDestinationHeader = "\"destination\":\"".getBytes();
  private static final byte[] jsonDeliveryModeHeader = "\"deliveryMode\":".getBytes();
  private static final byte[] jsonPriorityHeader = "\"priority\":".getBytes();
  private static final byte[] jsonUserIDHeader = "\"userID\":\"".getBytes();
  private static final byte[] jsonAppIDHeader = "\"appID\":\"".getBytes();
  private static final byte[] jsonReplyToHeader = "\"replyTo\":\"".getBytes();
  private static final byte[] jsonReplyToType = "\"replyToType\":".getBytes();
  /**
   * Only jsonTrue is used for header flags, since false flags are left out of the header entirely;
   * both are used for Boolean dictionary values.
   */
  private static final byte[] jsonTrue = "true".getBytes();
  private static final byte[] jsonFalse = "false".getBytes();

  /**
   * Type codes as they appear as a single byte in incoming buffers. Each is the ASCII byte of the
   * digit text in the matching dictionary*Type array below, so toDictionary's switch decodes
   * exactly the tags that the encoders write.
   */
  public static final byte jsonStringType = 48;
  public static final byte jsonLongType = 49;
  public static final byte jsonDoubleType = 50;
  public static final byte jsonBooleanType = 51;
  public static final byte jsonIntegerType = 52;
  public static final byte jsonFloatType = 53;
  public static final byte jsonCharType = 54;
  public static final byte jsonByteType = 55;
  public static final byte jsonShortType = 56;
  public static final byte jsonDictionaryType = 57;
  public static final byte jsonArrayType = 45;

  /**
   * Outgoing type tags written as text as the first element of each [type,value] entry; the array
   * tag is the two-byte text -1, which is why toDictionary skips three bytes after seeing the
   * array code.
   */
  private static final byte[] dictionaryStringType = String.valueOf(0).getBytes();
  private static final byte[] dictionaryLongType = String.valueOf(1).getBytes();
  private static final byte[] dictionaryDoubleType = String.valueOf(2).getBytes();
  private static final byte[] dictionaryBooleanType = String.valueOf(3).getBytes();
  private static final byte[] dictionaryIntegerType = String.valueOf(4).getBytes();
  private static final byte[] dictionaryFloatType = String.valueOf(5).getBytes();
  private static final byte[] dictionaryCharType = String.valueOf(6).getBytes();
  private static final byte[] dictionaryByteType = String.valueOf(7).getBytes();
  private static final byte[] dictionaryShortType = String.valueOf(8).getBytes();
  private static final byte[] dictionaryDictionaryType = String.valueOf(9).getBytes();
  private static final byte[] dictionaryArrayType = String.valueOf(-1).getBytes();

  /**
   * Encodes an event as one JSON object in this order: CNAME, optional dg, EID, optional Base64
   * Data and Tag, optional Dictionary, then the header object. The channel name is copied as
   * given, with no escaping. With asciiEncode false, the EID is written as a two-number array from
   * convertLongToArray instead of a single ASCII number.
   */
  public static byte[] toJSON(nPublished event, boolean includeDataGroup, byte[] channelName, boolean asciiEncode)
  {
    // The size pass must count exactly the bytes the copy pass writes. An undercount makes
    // System.arraycopy throw, and an overcount leaves zero bytes at the end of the result.
    int size = 0;

    // Accounts for the opening brace; the closing brace is added at the end of the size pass.
    size += 1;
    size += (jsonQuote.length + jsonCNAME.length + channelName.length);
    byte[] eid;
    if (asciiEncode)
      eid = wConstants.asciiEncode(event.getEID());
    else
      eid = convertLongToArray(event.getEID());
    size += (jsonEID.length + eid.length);
    if (includeDataGroup)
      size += jsonDataGroup.length;
    // Data and tag are Base64-encoded once here, and the same arrays are reused in the copy pass
    // so the counted length matches what is written.
    byte[] data = null;
    if (event.getData() != null)
    {
      data = Base64.encodeBytes(event.getData());
      size += jsonData.length + jsonQuote.length + data.length;
    }
    byte[] tag = null;
    if (event.getTag() != null)
    {
      tag = Base64.encodeBytes(event.getTag());
      size += jsonTag.length + jsonQuote.length + tag.length;
    }
    // The header and dictionary encoders return null for a missing header, a missing dictionary or
    // a protobuf dictionary, and then the field is left out.
    byte[] header = toJSON(event.getHeader(), asciiEncode);
    if (header != null)
      size += header.length;
    // Each fragment before this one ends with a value, and jsonDictionary starts with a comma, so
    // the dictionary needs no separate separator.
    byte[] dic = toJSON(event.getDictionary(), asciiEncode);
    if (dic != null)
      size += jsonDictionary.length + dic.length;
    size += 1;

    // For an event with only CNAME and EID, the size is 1 + quote + CNAME prefix + name + EID
    // prefix + eid + 1, matching the copies below byte for byte.
    byte[] out = new byte[size];
    int pos = copy(jsonStart, out, 0);
    // Nested copy calls write the prefix first, then the value at the offset the prefix call
    // returned.
    pos = copy(channelName, out, copy(jsonCNAME, out, pos));
    pos = copy(jsonQuote, out, pos);

    if (includeDataGroup)
      pos = copy(jsonDataGroup, out, pos);

    pos = copy(eid, out, copy(jsonEID, out, pos));

    if (event.getData() != null)
    {
      pos = copy(data, out, copy(jsonData, out, pos));
      pos = copy(jsonQuote, out, pos);
    }
    if (event.getTag() != null)
    {
      pos = copy(tag, out, copy(jsonTag, out, pos));
      pos = copy(jsonQuote, out, pos);
    }
    if (dic != null)
    {
      pos = copy(dic, out, copy(jsonDictionary, out, pos));

    }
    // The header goes last and brings its own leading comma, because jsonHeader begins with one.
    if (header != null)
      pos = copy(header, out, pos);

    copy(jsonEnd, out, pos);

    return out;
  }

  /**
   * Builds the ,"h":{...} fragment in two passes. The first pass sums the length of every present
   * field and counts them. The second pass writes them in nearly the same order, decrementing
   * count and writing a comma only while fields remain, so exactly count-1 commas appear. Returns
   * null for a null header.
   */
  public static byte[] toJSON(nHeader hdr, boolean asciiEncode)
  {
    if (hdr == null)
      return null;

    // count holds the number of fields that will be written, so the allocation can add one comma
    // between each pair.
    int size = 0;
    int count = 0;
    size += jsonHeader.length;
    if (hdr.isAllowedMerge())
    {
      size += (jsonAllowMergeHeader.length + jsonTrue.length);
      count++;
    }
    if (hdr.getPubHost() != null)
    {
      size += (jsonPubHostHeader.length + fURLHelper.escapeJSON(hdr.getPubHost()).length + jsonQuote.length);
      count++;
    }
    if (hdr.getPubName() != null)
    {
      size += (jsonPubNameHeader.length + fURLHelper.escapeJSON(hdr.getPubName()).length + jsonQuote.length);
      count++;
    }
    if (hdr.getSubHost() != null)
    {
      size += (jsonSubHostHeader.length + fURLHelper.escapeJSON(hdr.getSubHost()).length + jsonQuote.length);
      count++;
    }
    // Numeric fields are encoded once into local arrays. In the write pass, a non-null local array
    // stands in for "this field is present".
    byte[] sid = null;
    if (hdr.getSubId() > 0)
    {
      sid = wConstants.asciiEncode(hdr.getSubId());
      size += (jsonSubIDHeader.length + sid.length);
      count++;
    }
    byte[] mt = null;
    // A message type of -1 means no type, so the field is omitted.
    if (hdr.getMessageType() != -1)
    {
      mt = wConstants.asciiEncode((short)hdr.getMessageType());
      size += (jsonMessageTypeHeader.length + mt.length);
      count++;
    }
    // Zero or negative timestamps, expirations and dead EIDs are treated as absent.
    byte[] ts = null;
    if (hdr.getTimestamp() > 0L)
    {
      if (asciiEncode)
        ts = wConstants.asciiEncode(hdr.getTimestamp());
      else
        ts = convertLongToArray(hdr.getTimestamp());
      size += (jsonTimeStampHeader.length + ts.length);
      count++;
    }
    if (hdr.isDelta())
    {
      size += (jsonIsDeltaHeader.length + jsonTrue.length);
      count++;
    }
    if (hdr.isRedelivered())
    {
      size += (jsonIsRedeliveredHeader.length + jsonTrue.length);
      count++;
    }
    if (hdr.isRegistered())
    {
      size += (jsonIsRegisteredHeader.length + jsonTrue.length);
      count++;
    }
    byte[] deid = null;
    // The dead-event channel is only considered when a positive dead EID exists, so a channel
    // without an EID is never written.
    if (hdr.myDeadEID > 0L)
    {
      if (asciiEncode)
        deid = wConstants.asciiEncode(hdr.myDeadEID);
      else
        deid = convertLongToArray(hdr.myDeadEID);
      size += (jsonDeadEIDHeader.length + deid.length);
      count++;

      if (hdr.myDeadEventChannel != null)
      {
        size += (jsonDeadEventChannelHeader.length + fURLHelper.escapeJSON(hdr.myDeadEventChannel).length + jsonQuote.length);
        count++;
      }

    }

    byte[] jeid = null;
    // The join fields use -1 as absent, so a join EID of 0 is still written along with any join
    // channel, realm and path.
    if (hdr.myJoinEID > -1L)
    {
      if (asciiEncode)
        jeid = wConstants.asciiEncode(hdr.myJoinEID);
      else
        jeid = convertLongToArray(hdr.myJoinEID);
      size += (jsonJoinEIDHeader.length + jeid.length);
      count++;

      if (hdr.myJoinChannel != null)
      {
        size += (jsonJoinChannelHeader.length + fURLHelper.escapeJSON(hdr.myJoinChannel).length + jsonQuote.length);
        count++;
      }
      if (hdr.myJoinRealm != null)
      {
        size += (jsonJoinRealmHeader.length + fURLHelper.escapeJSON(hdr.myJoinRealm).length + jsonQuote.length);
        count++;
      }
      if (hdr.myJoinPath != null)
      {
        size += (jsonJoinPathHeader.length + fURLHelper.escapeJSON(hdr.myJoinPath).length + jsonQuote.length);
        count++;
      }
    }
    byte[] et = null;
    byte[] delMode = null;
    byte[] prior = null;
    byte[] replyTo = null;

    // The message id through reply type fields are only counted for message types 0 to 6. The
    // write pass returns before writing them under the opposite condition, so the count and the
    // writes still agree.
    if ((hdr.getMessageType() >= 0) && (hdr.getMessageType() < 7))
    {
      if (hdr.getMessageId() != null)
      {
        size += (jsonMessageIDHeader.length + fURLHelper.escapeJSON(hdr.getMessageId()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getCorrelationId() != null)
      {
        size += (jsonCorrelationIDHeader.length + fURLHelper.escapeJSON(hdr.getCorrelationId()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getType() != null)
      {
        size += (jsonTypeHeader.length + fURLHelper.escapeJSON(hdr.getType()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getExpiration() > 0L)
      {
        if (asciiEncode)
          et = wConstants.asciiEncode(hdr.getExpiration());
        else
          et = convertLongToArray(hdr.getExpiration());
        size += (jsonExpirationHeader.length + et.length);
        count++;
      }
      if (hdr.getDestination() != null)
      {
        size += (jsonDestinationHeader.length + fURLHelper.escapeJSON(hdr.getDestination()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getDeliveryMode() > 0)
      {
        delMode = wConstants.asciiEncode((short)hdr.getDeliveryMode());
        size += (jsonDeliveryModeHeader.length + delMode.length);
        count++;
      }
      if (hdr.getPriority() > 0)
      {
        prior = wConstants.asciiEncode((short)hdr.getPriority());
        size += (jsonPriorityHeader.length + prior.length);
        count++;
      }
      if (hdr.getUserId() != null)
      {
        size += (jsonUserIDHeader.length + fURLHelper.escapeJSON(hdr.getUserId()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getApplicationId() != null)
      {
        size += (jsonAppIDHeader.length + fURLHelper.escapeJSON(hdr.getApplicationId()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getReplyToName() != null)
      {
        size += (jsonReplyToHeader.length + fURLHelper.escapeJSON(hdr.getReplyToName()).length + jsonQuote.length);
        count++;
      }
      if (hdr.getReplyType() > 0)
      {
        replyTo = wConstants.asciiEncode((short)hdr.getReplyType());
        size += (jsonReplyToType.length + replyTo.length);
        count++;
      }
    }

    // Adds one byte for the closing brace written by jsonEnd.
    size++;
    // Adds count-1 comma bytes, or none when no field is present. For example, with timestamp and
    // isDelta present: the size is the jsonHeader length + both fields + 1, plus one comma.
    byte[] out = new byte[size + (count == 0 ? count : count - 1)];
    // Each block below writes its field and lowers count; a comma follows only while count is
    // above zero, so the last field written has none.
    int pos = copy(jsonHeader, out, 0);

    if (hdr.isAllowedMerge())
    {
      pos = copy(jsonAllowMergeHeader, out, pos);
      pos = copy(jsonTrue, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }

    if (hdr.getPubHost() != null)
    {
      pos = copy(jsonPubHostHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getPubHost()), out, pos);
      pos = copy(jsonQuote, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
    }
    if (hdr.getPubName() != null)
    {
      pos = copy(jsonPubNameHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getPubName()), out, pos);
      pos = copy(jsonQuote, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.getSubHost() != null)
    {
      pos = copy(jsonSubHostHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getSubHost()), out, pos);
      pos = copy(jsonQuote, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (sid != null)
    {
      pos = copy(jsonSubIDHeader, out, pos);
      pos = copy(sid, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (mt != null)
    {
      pos = copy(jsonMessageTypeHeader, out, pos);
      pos = copy(mt, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (ts != null)
    {
      pos = copy(jsonTimeStampHeader, out, pos);
      pos = copy(ts, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.isDelta())
    {
      pos = copy(jsonIsDeltaHeader, out, pos);
      pos = copy(jsonTrue, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.isRedelivered())
    {
      pos = copy(jsonIsRedeliveredHeader, out, pos);
      pos = copy(jsonTrue, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.isRegistered())
    {
      pos = copy(jsonIsRegisteredHeader, out, pos);
      pos = copy(jsonTrue, out, pos);
      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    // The dead-event channel is written only inside this block, matching the size pass, which only
    // counted it when the dead EID was present.
    if (deid != null)
    {
      pos = copy(jsonDeadEIDHeader, out, pos);
      pos = copy(deid, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
      if (hdr.myDeadEventChannel != null)
      {
        pos = copy(jsonDeadEventChannelHeader, out, pos);
        pos = copy(fURLHelper.escapeJSON(hdr.myDeadEventChannel), out, pos);
        pos = copy(jsonQuote, out, pos);

        count--;
        if (count > 0)
          pos = copy(jsonComma, out, pos);
      }
    }
    if (jeid != null)
    {
      pos = copy(jsonJoinEIDHeader, out, pos);
      pos = copy(jeid, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
      if (hdr.myJoinChannel != null)
      {
        pos = copy(jsonJoinChannelHeader, out, pos);
        pos = copy(fURLHelper.escapeJSON(hdr.myJoinChannel), out, pos);
        pos = copy(jsonQuote, out, pos);

        count--;
        if (count > 0)
          pos = copy(jsonComma, out, pos);
      }
      if (hdr.myJoinRealm != null)
      {
        pos = copy(jsonJoinRealmHeader, out, pos);
        pos = copy(fURLHelper.escapeJSON(hdr.myJoinRealm), out, pos);
        pos = copy(jsonQuote, out, pos);

        count--;
        if (count > 0)
          pos = copy(jsonComma, out, pos);
      }
      if (hdr.myJoinPath != null)
      {
        pos = copy(jsonJoinPathHeader, out, pos);
        pos = copy(fURLHelper.escapeJSON(hdr.myJoinPath), out, pos);
        pos = copy(jsonQuote, out, pos);

        count--;
        if (count > 0)
          pos = copy(jsonComma, out, pos);
      }
    }
    // delMode is only non-null for message types 0 to 6, so writing it before the early return
    // below still matches what the size pass counted.
    if (delMode != null)
    {
      pos = copy(jsonDeliveryModeHeader, out, pos);
      pos = copy(delMode, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
    }

    // Headers outside the 0 to 6 range end here. None of the fields after this point were counted
    // for them, so count has already reached zero.
    if ((hdr.getMessageType() == -1) || (hdr.getMessageType() > 6))
    {
      pos = copy(jsonEnd, out, pos);
      return out;
    }

    if (hdr.getMessageId() != null)
    {
      pos = copy(jsonMessageIDHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getMessageId()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.getCorrelationId() != null)
    {
      pos = copy(jsonCorrelationIDHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getCorrelationId()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.getType() != null)
    {
      pos = copy(jsonTypeHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getType()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (et != null)
    {
      pos = copy(jsonExpirationHeader, out, pos);
      pos = copy(et, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
    }
    if (hdr.getDestination() != null)
    {
      pos = copy(jsonDestinationHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getDestination()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (prior != null)
    {
      pos = copy(jsonPriorityHeader, out, pos);
      pos = copy(prior, out, pos);
      count--;
      if (count > 0) {
        pos = copy(jsonComma, out, pos);
      }
    }
    if (hdr.getUserId() != null)
    {
      pos = copy(jsonUserIDHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getUserId()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.getApplicationId() != null)
    {
      pos = copy(jsonAppIDHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getApplicationId()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    if (hdr.getReplyToName() != null)
    {
      pos = copy(jsonReplyToHeader, out, pos);
      pos = copy(fURLHelper.escapeJSON(hdr.getReplyToName()), out, pos);
      pos = copy(jsonQuote, out, pos);

      count--;
      if (count > 0)
        pos = copy(jsonComma, out, pos);
    }
    // The reply type is the last field that can be written, so it never needs a trailing comma.
    if (replyTo != null)
    {
      pos = copy(jsonReplyToType, out, pos);
      pos = copy(replyTo, out, pos);
    }

    pos = copy(jsonEnd, out, pos);

    return out;
  }

  /**
   * Converts an event dictionary into a json object; returns null for a null or protobuf dictionary.
   */
  public static byte[] toJSON(fEventDictionary dic, boolean asciiEncode)
  {
    // A protobuf dictionary is returned as null, so the event encoder leaves out the Dictionary
    // field rather than writing an empty object.
    if((dic == null) || (dic instanceof fProtobufDictionary))
    {
      return null;
    }
    // Each entry is built as its own array with its leading comma included, then all entries are
    // joined between the braces.
    int size = jsonStart.length + jsonEnd.length;
    Iterator<fStringEntry> itr = dic.getKeySet().iterator();
    // Sized by dic.getSize(), so the key-set iterator is expected to yield exactly that many keys.
    // A longer key set would overrun this array.
    byte[][] entries = new byte[dic.getSize()][];
    int i = 0;
    while (itr.hasNext())
    {
      fStringEntry key = itr.next();
      // Each value comes back as a complete JSON array such as [type,value]. It goes after "key":
      // unchanged, and the key bytes themselves are not escaped.
      byte[] value = getEntryBytes(key, dic, asciiEncode);
      int entrySize = jsonQuote.length + key.getBytes().length + 
          jsonQuote.length + jsonColon.length + value.length;
      // Only entries after the first carry a leading comma, giving {"a":[...],"b":[...]} without a
      // trailing separator.
      if(i > 0)
        entrySize += jsonComma.length;
      
      byte[] entry = new byte[entrySize];
      int pos = 0;
      if(i > 0)
        pos = copy(jsonComma, entry, pos); 
      
      pos = copy(jsonQuote, entry, pos);
      pos = copy(key.getBytes(), entry, pos);
      pos = copy(jsonQuote, entry, pos);
      
      pos = copy(jsonColon, entry, pos);
      pos = copy(value, entry, pos);
      
      entries[i++] = entry;
      size += entrySize;
    }
    
    byte[] ret = new byte[size];
    
    int pos = copy(jsonStart, ret, 0);
    for(byte[] bytes : entries)
    {
      pos = copy(bytes, ret, pos);
    }
    
    pos = copy(jsonEnd, ret, pos);
    
    return ret;
  }
    
  /**
   * Copies all of from into to at start and returns the offset just past it, so calls can be
   * chained to fill a buffer sequentially.
   */
  private static int copy(byte[] from, byte[] to, int start)
  {
    System.arraycopy(from, 0, to, start, from.length);
    start += from.length;

    return start;
  }

  /**
   * Picks the wire form from the value's runtime class. Strings, fStringEntry values and chars
   * become [tag,"escaped"]. Numbers and booleans become [tag,value]. Nested dictionaries become
   * [9,{...}]. Any other class is handed to convertArray.
   */
  private static byte[] getEntryBytes(fStringEntry key, fEventDictionary dic, boolean asciiEncode)
  {
    Object v = dic.getNative(key);
    // A missing value is encoded as an empty string, so a key is never dropped from the output.
    if (v == null)
    {
      v = "";
    }
    if ((v instanceof fStringEntry) || (v instanceof String))
    {
        byte[] buf;
        if(v instanceof String)
        {
            buf = fStringByteConverter.convert((String) v);
        }
        else
        {
            buf = ((fStringEntry)v).getBytes();
        }
        
        // Strings are JSON-escaped after conversion to bytes, so the quotes added by
        // createDictionaryEntryString enclose escaped content.
        buf = fURLHelper.escapeJSON(buf);
        return createDictionaryEntryString(buf,dictionaryStringType);
    }
    // Long values follow the asciiEncode flag. With it false, they become the nested [high,low]
    // pair from convertLongToArray, for example [1,[0,5]] for 5.
    if ((v instanceof Long))
    {
      byte[] b;
      if (asciiEncode)
        b = wConstants.asciiEncode(((Long)v).longValue());
      else {
        b = convertLongToArray((Long)v);
      }
      return createDictionaryEntry(b, dictionaryLongType);
    }
    if ((v instanceof Double))
    {
      return createDictionaryEntry(wConstants.asciiEncode(((Double)v).doubleValue()), dictionaryDoubleType);
    }
    if ((v instanceof Boolean))
    {
      byte[] b;
      if (((Boolean)v).booleanValue())
        b = jsonTrue;
      else {
        b = jsonFalse;
      }
      return createDictionaryEntry(b, dictionaryBooleanType);
    }
    // The byte is widened to short before encoding, so negative bytes stay negative in the text.
    // Byte arrays in convertArray are instead masked to 0..255.
    if ((v instanceof Byte))
    {
      return createDictionaryEntry(wConstants.asciiEncode((short)((Byte)v).byteValue()), dictionaryByteType);
    }
    if ((v instanceof Integer))
    {
      return createDictionaryEntry(wConstants.asciiEncode(((Integer)v).intValue()), dictionaryIntegerType);
    }
    if ((v instanceof Float))
    {
      return createDictionaryEntry(wConstants.asciiEncode(((Float)v).floatValue()), dictionaryFloatType);
    }
    if ((v instanceof Character))
    {
      return createDictionaryEntryString(fURLHelper.escapeJSON(((Character)v).charValue()), dictionaryCharType);
    }
    if ((v instanceof Short))
    {
      return createDictionaryEntry(wConstants.asciiEncode(((Short)v).shortValue()), dictionaryShortType);
    }
    // A nested dictionary reuses the dictionary encoder, so its body is a full {...} object inside
    // the [9,...] pair.
    if ((v instanceof fEventDictionary))
    {
      return createDictionaryEntry(toJSON((fEventDictionary)v, asciiEncode), dictionaryDictionaryType);
    }

    // Every scalar type is tested above, so only arrays reach convertArray.
    return convertArray(v, asciiEncode);
  }

  /**
   * Encodes an array as [-1,elementTag,[e1,e2,...]]. The branch chosen by the runtime array class
   * sets the element tag and whether each element is quoted. Strings and chars are escaped and
   * quoted; numeric items are written bare. Nested dictionaries are written as full objects.
   */
  private static byte[] convertArray(Object array, boolean asciiEncode)
  {
    byte[][] entries = (byte[][])null;
    byte[] arrayBytes = null;
    boolean useQuotes = false;

    // The fixed part covers two opening and two closing brackets, two commas and the -1 tag. Each
    // branch then adds its items and length-1 separators, and the element tag is added at
    // allocation.
    int size = jsonArrayStart.length * 2 + jsonArrayEnd.length * 2 + jsonComma.length * 2 + dictionaryArrayType.length;
    int pos = 0;

    // For a String[] of "a" and "bc", the size becomes 8 + 1 separator + (1+2) + (2+2) = 16.
    // Adding the 1-byte tag gives 17, the length of [-1,0,["a","bc"]].
    if ((array instanceof String[]))
    {
      useQuotes = true;
      arrayBytes = dictionaryStringType;
      String[] types = (String[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = fURLHelper.escapeJSON(fStringByteConverter.convert(types[i]));
        size += entries[i].length + jsonQuote.length * 2;
      }
    }
    else if (((array instanceof int[])) || ((array instanceof Integer[])))
    {
      arrayBytes = dictionaryIntegerType;
      int[] types = (int[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = wConstants.asciiEncode(types[i]);
        size += entries[i].length;
      }
    }
    else if (((array instanceof long[])) || ((array instanceof Long[])))
    {
      arrayBytes = dictionaryLongType;
      long[] types = (long[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);

      if (asciiEncode)
      {
        for (int i = 0; i < types.length; i++)
        {
          entries[i] = wConstants.asciiEncode(Long.valueOf(types[i]).longValue());
          size += entries[i].length;
        }
      }
      else
      {
        for (int i = 0; i < types.length; i++)
        {
          entries[i] = convertLongToArray(Long.valueOf(types[i]));
          size += entries[i].length;
        }
      }
    }
    else if (((array instanceof double[])) || ((array instanceof Double[])))
    {
      arrayBytes = dictionaryDoubleType;
      double[] types = (double[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = wConstants.asciiEncode(types[i]);
        size += entries[i].length;
      }

    }
    else if (((array instanceof boolean[])) || ((array instanceof Boolean[])))
    {
      arrayBytes = dictionaryBooleanType;
      boolean[] types = (boolean[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = wConstants.asciiEncode(types[i]);
        size += entries[i].length;
      }
    }
    else if (((array instanceof float[])) || ((array instanceof Float[])))
    {
      arrayBytes = dictionaryFloatType;
      float[] types = (float[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = wConstants.asciiEncode(types[i]);
        size += entries[i].length;
      }
    }
    else if (((array instanceof char[])) || ((array instanceof Character[])))
    {
      useQuotes = true;
      arrayBytes = dictionaryCharType;
      char[] types = (char[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = fURLHelper.escapeJSON(types[i]);
        size += entries[i].length + jsonQuote.length * 2;
      }
    }
    else if (((array instanceof byte[])) || ((array instanceof Byte[])))
    {
      arrayBytes = dictionaryByteType;
      byte[] types = (byte[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        // Masking with 0xFF writes each byte as an unsigned value from 0 to 255. On decode, the
        // value is cast back to byte, which restores the original signed value.
        entries[i] = wConstants.asciiEncode(0xFF & types[i]);
        size += entries[i].length;
      }
    }
    else if (((array instanceof short[])) || ((array instanceof Short[])))
    {
      arrayBytes = dictionaryShortType;
      short[] types = (short[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        entries[i] = wConstants.asciiEncode(types[i]);
        size += entries[i].length;
      }
    }
    else if ((array instanceof fEventDictionary[]))
    {
      arrayBytes = dictionaryDictionaryType;
      fEventDictionary[] types = (fEventDictionary[])array;
      entries = new byte[types.length][];

      size += (types.length - 1);
      for (int i = 0; i < types.length; i++)
      {
        // Each nested dictionary is encoded as a complete {...} object, and its length counts
        // toward this array's size.
        entries[i] = toJSON(types[i], asciiEncode);
        size += entries[i].length;
      }

    }

    // Each branch counted length - 1 commas, which is -1 for an empty array.
    byte[] ret = new byte[size + arrayBytes.length + (entries.length == 0 ? 1 : 0)];

    // The writes produce the outer bracket, -1, comma, element tag and comma, then the inner
    // bracket that holds the items.
    pos = copy(jsonArrayStart, ret, pos);

    pos = copy(dictionaryArrayType, ret, pos);

    pos = copy(jsonComma, ret, pos);
    pos = copy(arrayBytes, ret, pos);

    pos = copy(jsonComma, ret, pos);
    pos = copy(jsonArrayStart, ret, pos);

    // Separators go before every item except the first, giving length-1 commas and matching the
    // size pass.
    for (int i = 0; i < (entries == null ? 0 : entries.length); i++)
    {
      if (i > 0)
      {
        pos = copy(jsonComma, ret, pos);
      }
      if (useQuotes)
      {
        pos = copy(jsonQuote, ret, pos);
        pos = copy(entries[i], ret, pos);
        pos = copy(jsonQuote, ret, pos);
      }
      else
      {
        pos = copy(entries[i], ret, pos);
      }
    }
    // Two closing brackets end the inner item list and the outer triple.
    pos = copy(jsonArrayEnd, ret, pos);
    pos = copy(jsonArrayEnd, ret, pos);

    return ret;
  }

  /**
   * Wraps an already encoded value as [tag,value]. The first parameter is the value bytes and the
   * second is the tag, which is written first.
   */
  private static byte[] createDictionaryEntry(byte[] type, byte[] subsType)
  {
    int totalSize = jsonArrayStart.length;
    totalSize += type.length;
    totalSize += subsType.length;
    totalSize += jsonComma.length;
    totalSize += jsonArrayEnd.length;

    int pos = 0;
    byte[] ret = new byte[totalSize];
    pos = copy(jsonArrayStart, ret, pos);

    pos = copy(subsType, ret, pos);

    pos = copy(jsonComma, ret, pos);
    pos = copy(type, ret, pos);

    pos = copy(jsonArrayEnd, ret, pos);
    return ret;
  }

  /**
   * Same as createDictionaryEntry, but the value is wrapped in quotes. Callers must pass already
   * escaped bytes, since nothing is escaped here.
   */
  private static byte[] createDictionaryEntryString(byte[] data, byte[] subsType)
  {
    int totalSize = jsonArrayStart.length;
    totalSize += data.length;
    totalSize += subsType.length;
    totalSize += jsonComma.length;
    totalSize += jsonArrayEnd.length;
    totalSize += jsonQuote.length * 2;
    int pos = 0;
    byte[] ret = new byte[totalSize];
    pos = copy(jsonArrayStart, ret, pos);
    pos = copy(subsType, ret, pos);
    pos = copy(jsonComma, ret, pos);
    pos = copy(jsonQuote, ret, pos);
    pos = copy(data, ret, pos);
    pos = copy(jsonQuote, ret, pos);
    pos = copy(jsonArrayEnd, ret, pos);

    return ret;
  }

  /**
   * Parses the whole buffer into a new dictionary. The nested decode calls write their decoded
   * bytes back into buf, so the caller's array is modified.
   */
  public static fEventDictionary toDictionary(byte[] buf)
    throws IOException
  {
    fEventDictionary ret = new fEventDictionary();
    toDictionary(ret, buf, 0, buf.length);
    return ret;
  }

  /**
   * Returns the index of the first comma at or after start, or finish when none is found, so the
   * last field in a buffer ends at finish.
   */
  private static int findNextComma(byte[] buf, int start, int finish)
  {
    for (; start < finish; start++)
    {
      if (buf[start] == jsonCommaByte)
      {
        return start;
      }
    }
    return start;
  }

  /**
   * Reads repeated key,type,value groups until finish and returns the cursor position. Keys and
   * string values go through decodeURLRewrite. Its return value is used as the decoded length, and
   * the bytes are then copied from buf, so decoding happens within buf.
   */
  private static int toDictionary(fEventDictionary dic, byte[] buf, int start, int finish)
    throws IOException
  {
    while (start < finish)
    {
      // The key scan starts one byte past start, so the key itself is at least one byte long
      // before its comma.
      int index = findNextComma(buf, start + 1, finish);

      byte[] key = new byte[start + fURLHelper.decodeURLRewrite(buf, start, index) - start];
      System.arraycopy(buf, start, key, 0, key.length);
      start = index + 1;

      // After the key's comma, the next byte is the type code. Most cases skip that code and the
      // comma after it with start += 2, then read up to the next comma.
      switch (buf[start])
      {
      case jsonLongType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, fAsciiByteArrayToPrimitiveType.convertToLong(buf, start, index - start));
        start = index + 1;
        break;
      case jsonArrayType:
        // start + 3 steps over the two-byte -1 array tag and its comma to reach the element type
        // code that extractArray reads.
        start = extractArray(dic, key, buf, start + 3, finish);
        break;
      case jsonStringType:
        start += 2;
        index = findNextComma(buf, start, finish);

        // A string longer than the configured maximum buffer size aborts the whole parse with an
        // IOException.
        if (index - start > cConstants.getMaxBufferSize())
        {
          throw new IOException("Incoming dictionary too large");
        }

        // The key is sized from the decoded length, so any escape sequences that shrank during
        // decoding are not included in the stored bytes.
        byte[] stringData = new byte[start + fURLHelper.decodeURLRewrite(buf, start, index) - start];
        System.arraycopy(buf, start, stringData, 0, stringData.length);
        dic.put(key, stringData);

        start = index + 1;
        break;
      case jsonDoubleType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, Double.valueOf(fAsciiByteArrayToPrimitiveType.convertToDouble(buf, start, index - start)));
        start = index + 1;
        break;
      case jsonBooleanType:
        start += 2;
        index = findNextComma(buf, start, finish);

        // Any value starting with f or F is false; everything else, including an empty value, is
        // true.
        if ((buf[start] == 102) || (buf[start] == 70))
          dic.put(key, false);
        else {
          dic.put(key, true);
        }
        start = index + 1;
        break;
      case jsonCharType:
        start += 2;
        index = findNextComma(buf, start, finish);

        // The decode result is ignored here, and only the first character at start is converted
        // and stored.
        fURLHelper.decodeURLRewrite(buf, start, index);
        dic.put(key, fStringByteConverter.convert(buf, start));
        start = index + 1;
        break;
      case jsonIntegerType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, index - start));
        start = index + 1;
        break;
      case jsonFloatType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, fAsciiByteArrayToPrimitiveType.convertToFloat(buf, start, index - start));
        start = index + 1;
        break;
      case jsonByteType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, (byte)fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, index - start));
        // index already points at the comma, so this search returns index again and start ends
        // just past it, as in the other cases.
        start = findNextComma(buf, index, finish);
        start += 1;
        break;
      case jsonShortType:
        start += 2;
        index = findNextComma(buf, start, finish);
        dic.put(key, (short)fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, index - start));
        start = index + 1;
        break;
      case jsonDictionaryType:
        // The nested parse runs until finish rather than to a closing marker, so every entry after
        // this point is placed in the nested dictionary.
        start += 2;
        fEventDictionary d = new fEventDictionary();
        start = toDictionary(d, buf, start, finish);
        dic.put(key, d);
        break;
      // An unknown type code skips one byte, and the loop then reads a new key from there.
      default:
        start++;
      }
    }
    return start;
  }

  /**
   * Reads the element type code, a comma, the element count and a comma, then count
   * comma-separated items. It stores a typed array under key and returns the cursor just past the
   * last item.
   */
  private static int extractArray(fEventDictionary dic, byte[] key, byte[] buf, int start, int finish)
    throws IOException
  {
    byte type = buf[start];
    start += 2;
    int index = findNextComma(buf, start, finish);
    int count = fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, index - start);
    start = index + 1;

    // A negative count, or one above the configured maximum buffer size, is rejected before any
    // array is allocated.
    if ((count < 0) || (count > cConstants.getMaxBufferSize()))
    {
      throw new IOException("Incoming dictionary too large");
    }
    // Except for dictionary arrays, every element takes at least one byte, so a count greater than
    // the remaining bytes plus one cannot be genuine and is rejected. For example, count 10 with 4
    // bytes left fails.
    if ((type != jsonDictionaryType) && (count > finish - start + 1))
    {
      throw new IOException("Incoming dictionary too large");
    }

    switch (type)
    {
    case jsonLongType:
      long[] longArray = new long[count];
      for (int i = 0; i < longArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        longArray[i] = fAsciiByteArrayToPrimitiveType.convertToLong(buf, start, pos - start);
        start = pos + 1;
      }

      dic.put(key, longArray);
      break;
    case jsonDoubleType:
      double[] doubleArray = new double[count];
      for (int i = 0; i < doubleArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        doubleArray[i] = fAsciiByteArrayToPrimitiveType.convertToDouble(buf, start, pos - start);
        start = pos + 1;
      }

      dic.put(key, doubleArray);
      break;
    case jsonBooleanType:
      boolean[] booleanArray = new boolean[count];
      for (int i = 0; i < booleanArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        // As in the scalar case, an item counts as false only when its first byte is f or F.
        booleanArray[i] = ((buf[start] != 102) && (buf[start] != 70));
        start = pos + 1;
      }

      dic.put(key, booleanArray);
      break;
    case jsonCharType:
      char[] charArray = new char[count];
      for (int i = 0; i < charArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        fURLHelper.decodeURLRewrite(buf, start, pos);
        charArray[i] = fStringByteConverter.convert(buf, start);
        start = pos + 1;
      }

      dic.put(key, charArray);
      break;
    case jsonStringType:
      String[] stringArray = new String[count];
      for (int i = 0; i < stringArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);

        if (pos - start > cConstants.getMaxBufferSize())
        {
          throw new IOException("Incoming dictionary too large");
        }

        // Each item is decoded in place, and only the decoded length is turned into a String, so
        // escapes are resolved in the stored value.
        int stringSize = fURLHelper.decodeURLRewrite(buf, start, pos);
        stringArray[i] = fStringByteConverter.convert(buf, start, start + stringSize - start);
        start = pos + 1;
      }

      dic.put(key, stringArray);
      break;
    case jsonIntegerType:
      int[] intArray = new int[count];
      start = index + 1;
      for (int i = 0; i < intArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        intArray[i] = fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, pos - start);
        start = pos + 1;
      }

      dic.put(key, intArray);
      break;
    case jsonByteType:
      byte[] byteArray = new byte[count];
      for (int i = 0; i < byteArray.length; i++)
      {
        // This case reuses index as the cursor, so after the loop index points at the last item's
        // comma, or at finish.
        index = findNextComma(buf, start, finish);
        byteArray[i] = ((byte)fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, index - start));
        start = index + 1;
      }

      dic.put(fStringByteConverter.convert(key), byteArray);
      start = index + 1;
      break;
    case jsonShortType:
      short[] shortArray = new short[count];
      for (int i = 0; i < shortArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        shortArray[i] = ((short)fAsciiByteArrayToPrimitiveType.convertToInt(buf, start, pos - start));
        start = pos + 1;
      }

      dic.put(key, shortArray);
      break;
    case jsonFloatType:
      float[] floatArray = new float[count];
      for (int i = 0; i < floatArray.length; i++)
      {
        int pos = findNextComma(buf, start, finish);
        floatArray[i] = fAsciiByteArrayToPrimitiveType.convertToFloat(buf, start, pos - start);
        start = pos + 1;
      }

      dic.put(key, floatArray);
      break;
    // Each nested dictionary runs its own toDictionary loop up to finish, so the first element
    // consumes every remaining byte before the next element starts.
    case jsonDictionaryType:
      fEventDictionary[] dicArray = new fEventDictionary[count];
      for (int i = 0; i < dicArray.length; i++)
      {
        fEventDictionary d = new fEventDictionary();
        start = toDictionary(d, buf, start, finish);
        dicArray[i] = d;
      }
      dic.put(key, dicArray);
    }

    return start;
  }

  /**
   * Splits a long into its high and low 32-bit halves and writes them as [high,low]; a negative
   * value is stored as its magnitude with bit 31 of the high half set. For example, 5000000000
   * gives halves 1 and 705032704, and -1 gives 2147483648 and 1.
   */
  private static byte[] convertLongToArray(long value)
  {
    boolean negative = false;
    if (value < 0L)
    {
      negative = true;
      value = Math.abs(value);
    }
    long part1;
    long part2;
    // Because value is non-negative here, the high half fits in 31 bits, which leaves bit 31 free
    // for the sign flag.
    part1 = value>>32;
    part2 = value & 0xFFFFFFFFL;
    if (negative)
      part1 |= 2147483648L;
    byte[] buf1;
    byte[] buf2;
    buf1 = wConstants.asciiEncode(part1);
    buf2 = wConstants.asciiEncode(part2);

    // The extra byte holds the separating comma between the two halves.
    byte[] ret = new byte[buf1.length + buf2.length + jsonArrayStart.length + jsonArrayEnd.length + 1];
    int pos = 0;
    ret[(pos++)] = jsonArrayStart[0];
    System.arraycopy(buf1, 0, ret, pos, buf1.length);
    pos += buf1.length;
    ret[(pos++)] = jsonCommaByte;
    System.arraycopy(buf2, 0, ret, pos, buf2.length);
    pos += buf2.length;
    ret[(pos++)] = jsonArrayEnd[0];

    return ret;
  }

  /**
   * A private constructor prevents instances, since everything in the class is static.
   */
  private JSONConverter()
  {
  }
}
