package com.zalvavio.foundation.utils;

/**
 * Base64 encoding and decoding (RFC 4648). Encoding uses the standard alphabet with padding and
 * no line breaks. Decoding accepts the standard and the URL-safe alphabet, skips any other
 * character (such as white space or line breaks) and stops at the first '='.
 */
public class Base64
{
  private static final byte[] sAlphabet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

  /** Value of each input byte, -1 for a byte that is skipped, -2 for padding */
  private static final byte[] sDecode = new byte[256];

  static
  {
    java.util.Arrays.fill(sDecode, (byte) -1);
    for (int i = 0; i < sAlphabet.length; i++)
      sDecode[sAlphabet[i]] = (byte) i;
    sDecode['-'] = 62;
    sDecode['_'] = 63;
    sDecode['='] = -2;
  }

  private Base64()
  {
  }

  /**
   * @param aData the bytes to encode, may be null
   * @return the Base64 text, or null for null
   */
  public static String encode(byte[] aData)
  {
    if (aData == null)
      return null;
    return java.util.Base64.getEncoder().encodeToString(aData);
  }

  /**
   * @param aData the bytes to encode, may be null
   * @return the Base64 text as ASCII bytes, or null for null
   */
  public static byte[] encodeBytes(byte[] aData)
  {
    if (aData == null)
      return null;
    return java.util.Base64.getEncoder().encode(aData);
  }

  /**
   * @param aText the Base64 text, may be null
   * @return the decoded bytes, or null for null
   */
  public static byte[] decode(String aText)
  {
    if (aText == null)
      return null;
    byte[] aBuf = aText.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    int aEnd = decodeBytesRewrite(aBuf, 0, aBuf.length);
    byte[] aOut = new byte[aEnd];
    System.arraycopy(aBuf, 0, aOut, 0, aEnd);
    return aOut;
  }

  /**
   * Decodes aLength bytes of Base64 text starting at anOffset and writes the result over them,
   * starting at anOffset. Decoding never writes ahead of the text still to be read, so this is
   * safe in place.
   *
   * @param aBuffer the buffer holding the text
   * @param anOffset where the text starts
   * @param aLength the length of the text
   * @return the index just past the last decoded byte
   */
  public static int decodeBytesRewrite(byte[] aBuffer, int anOffset, int aLength)
  {
    int o = anOffset;
    int aBits = 0;
    int aCount = 0;
    int aEnd = anOffset + aLength;
    for (int i = anOffset; i < aEnd; i++)
    {
      int aVal = sDecode[aBuffer[i] & 0xff];
      if (aVal == -2)
        break;
      if (aVal < 0)
        continue;
      aBits = (aBits << 6) | aVal;
      aCount++;
      if (aCount == 4)
      {
        aBuffer[o++] = (byte) (aBits >>> 16);
        aBuffer[o++] = (byte) (aBits >>> 8);
        aBuffer[o++] = (byte) aBits;
        aBits = 0;
        aCount = 0;
      }
    }
    // 2 characters carry 1 byte, 3 characters carry 2; a single left-over character carries none
    if (aCount == 2)
    {
      aBuffer[o++] = (byte) (aBits >>> 4);
    }
    else if (aCount == 3)
    {
      aBuffer[o++] = (byte) (aBits >>> 10);
      aBuffer[o++] = (byte) (aBits >>> 2);
    }
    return o;
  }
}
