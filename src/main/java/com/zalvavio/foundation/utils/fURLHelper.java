package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;

/**
 * Helper class for URLCode Escaping. 
 */
public class fURLHelper
{
 
  /**
   * Decoding runs in place: the write index "length" never passes the read index "ri", because
   * each %XY triple reads three bytes and writes one. For example, "a%20b" with start 0 and end 5
   * becomes "a b" and returns 3. Bytes after the returned count keep their old values.
   */
  private static final byte sPercent = (byte)'%';
  private static final byte sQuote = (byte)'"';
  private static final byte sRSol = (byte)'\\';
  private static final byte sSol = (byte)'/';
  private static final byte sBS = (byte)'\b';
  private static final byte sFF = (byte)'\f';
  private static final byte sNL = (byte)'\n';
  private static final byte sCR = (byte)'\r';
  private static final byte sHT = (byte)'\t';
  private static final byte sBSA = (byte)'b';
  private static final byte sFFA = (byte)'f';
  private static final byte sNLA = (byte)'n';
  private static final byte sCRA = (byte)'r';
  private static final byte sHTA = (byte)'t';
  
  /**
   * Decodes a buffer that is URLEncoded in place. 
   * This will rewrite the buffer that was passed in to a decoded buffer using the start and end indexes.
   * 
   * @param data the buffer to be decoded.
   * @param start the start index to begin decoding
   * @param end the end index to stop decoding
   * @return the number of decoded bytes written from the start index
   */
  public static int decodeURLRewrite(byte[] data,int start,int end){
    int length = start;
    int ri = start;
    for ( ; ri < end; ++ri)
    {
        // A '%' needs both hex digits before end, so a '%' in either of the last two positions is
        // copied as is.
        if ( data[ri] == '%' && (ri+2)<end)
        {
            int b1 = hexURLCodeToAscii ( data[ri+1]);
            int b2 = hexURLCodeToAscii ( data[ri+2]);
            data[length] = (byte)((b1 << 4) | b2);
            ri += 2;
        }
        else{
          data[length] = data[ri];
        }
        length++;
    }
    return length-start;
  }
  
  /**
   * Converts a single encoded byte to its hex value
   * @param val to be converted
   * @return the int value of the character
   */
  private static int hexURLCodeToAscii (byte val)
  {
      int test = val;
      // Lowercase 'a' to 'f' and uppercase 'A' to 'F' both give 10 to 15.
      if (test >= 'a')
      {
          return test - 'a' + 0X0A;
      }
      else if (test > '9')
      {
          return test - 'A' + 0X0A;
      }
      else
      {
          return test - '0';
      }
  }
  
  /**
   * Escapes a JSON content to make it browser safe
   * 
   * @param data to be thus escaped
   * @return the escaped byte array
   */
  public static byte[] escapeJSON(byte[] data) {
    // The first pass sizes the output. Quote, backslash and slash each add one byte, while percent
    // and the five control characters each add two.
    int newChars = data.length;
    boolean control = false;
    for(byte b : data)
    {
      if (b == sQuote || b == sRSol || b == sSol){
        newChars++;
      }
      else if (b == sPercent || b == sBS || b == sFF || b == sNL || b == sCR || b == sHT){
        newChars+=2;
      }
      else if (b >= 0 && b < 0X20){
        control = true;
      }
    }
    // When nothing needs escaping, the input array itself is returned, not a copy.
    if(newChars == data.length && !control)
      return data;

    byte[] buf = fMemoryManager.getInstance().allocateBuffer(newChars);
    boolean error = false;
    int j = 0;
    // The loop is driven by output positions, so it ends exactly when the sized buffer is full.
    // For example, a quote followed by 'a' becomes backslash, quote, 'a'.
    for (int i = 0; j < newChars; ++i,++j)
    {
      if (data[i] == sQuote || data[i] == sRSol || data[i] == sSol)
      {
        buf [j++] = sRSol;
        buf [j] = data[i];
      }
      else if (data[i] == sBS)
      {
        buf [j++] = sRSol;
        buf [j++] = sRSol;
        buf [j] = sBSA;
      }
      else if (data[i] == sFF)
      {
        buf [j++] = sRSol;
        buf [j++] = sRSol;
        buf [j] = sFFA;
      }
      else if (data[i] == sNL)
      {
        buf [j++] = sRSol;
        buf [j++] = sRSol;
        buf [j] = sNLA;
      }
      else if (data[i] == sCR)
      {
        buf [j++] = sRSol;
        buf [j++] = sRSol;
        buf [j] = sCRA;
      }
      else if (data[i] == sHT)
      {
        buf [j++] = sRSol;
        buf [j++] = sRSol;
        buf [j] = sHTA;
      }
      else if (data[i] == sPercent)
      {
        buf [j++] = data[i];
        buf [j++] = (byte)'2';
        buf [j] = (byte)'5';
      }
      else if (data[i] >= 0 && data[i] < 0X20)
      {
        buf[j] = (byte)'?';
        error = true;
      }
      else
      {
        buf[j] = data[i];
      }
    }
    if (error) {
    	fLogger.log.report(fLogger.sInformative,"JSON Encoder: Illegal binary data for javascript escaped to a  ?.");
    }
    return buf;
  }
	/**
	 * Escapes one JSON character to make it browser safe
	 * @param c to be escaped
	 * @return an escaped byte array
	 */
	public static byte[] escapeJSON(char c) {
		// Follows the same rules as the array form, but a new buffer is always returned.
		int newChars = 1;
		if (c == sQuote || c == sRSol || c == sSol){
			newChars++;
		} else if (c == sBS || c == sFF || c == sNL || c == sCR || c == sHT
				|| c == '%') {
			newChars += 2;
		}
		byte[] buf;
		if (newChars > 1) {
			buf = fMemoryManager.getInstance().allocateBuffer(newChars);
			if (newChars == 2) {
				buf[0] = sRSol;
				buf[1] = (byte) c;
			} else if ((byte) c == sBS) {
				buf[0] = sRSol;
				buf[1] = sRSol;
				buf[2] = sBSA;
			} else if ((byte) c == sFF) {
				buf[0] = sRSol;
				buf[1] = sRSol;
				buf[2] = sFFA;
			} else if ((byte) c == sNL) {
				buf[0] = sRSol;
				buf[1] = sRSol;
				buf[2] = sNLA;
			} else if ((byte) c == sCR) {
				buf[0] = sRSol;
				buf[1] = sRSol;
				buf[2] = sCRA;
			} else if ((byte) c == sHT) {
				buf[0] = sRSol;
				buf[1] = sRSol;
				buf[2] = sHTA;
			} else if (c == '%') {
				buf[0] = (byte) c;
				buf[1] = (byte)'2';
				buf[2] = (byte)'5';
			}
		} else {
			if (c >= 0 && c < 32) {
				buf = fMemoryManager.getInstance().allocateBuffer(1);
				buf[0] = (byte)'?';
				fLogger.log.report(fLogger.sInformative,"JSON Encoder: Illegal binary data for javascript escaped to a  ?.");
			} else {
				buf = fStringByteConverter.convert(c);
			}
		}
		
		return buf;
	}

}
