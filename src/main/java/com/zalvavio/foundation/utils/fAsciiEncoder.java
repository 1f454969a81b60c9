package com.zalvavio.foundation.utils;

/**
 * Writes numbers as ASCII decimal text, the reverse of fAsciiByteArrayToPrimitiveType.
 */
public class fAsciiEncoder
{
  private fAsciiEncoder()
  {
  }

  public static byte[] encodeInt(int aVal)
  {
    byte[] aBuf = new byte[11];
    int aStart = encodeLong(aVal, aBuf);
    byte[] aOut = new byte[aBuf.length - aStart];
    System.arraycopy(aBuf, aStart, aOut, 0, aOut.length);
    return aOut;
  }

  /**
   * Writes the digits of aVal right-aligned at the end of aBuffer, which must hold at least 20
   * bytes for any long.
   *
   * @return the index of the first byte written
   */
  public static int encodeLong(long aVal, byte[] aBuffer)
  {
    int aPos = aBuffer.length;
    boolean isNegative = aVal < 0;
    // Works on the negative value so that Long.MIN_VALUE needs no special case
    long aNeg = isNegative ? aVal : -aVal;
    do
    {
      aBuffer[--aPos] = (byte) ('0' - (aNeg % 10));
      aNeg /= 10;
    }
    while (aNeg != 0);
    if (isNegative)
      aBuffer[--aPos] = '-';
    return aPos;
  }

  public static byte[] encodeDouble(double aVal)
  {
    return String.valueOf(aVal).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  public static byte[] encodeFloat(float aVal)
  {
    return String.valueOf(aVal).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }
}
