/*
 * Converts between Java strings and byte arrays with the UTF-8 byte layout, one to three bytes per
 * char. Encoding uses either the platform String encoder or a hand-written encoder, chosen once at
 * class load. Decoding always uses the hand-written decoder. The single-char overloads apply the
 * same byte rules to one character.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fObjectIds;

import java.io.UnsupportedEncodingException;

public class fStringByteConverter
{
	private static final boolean	sUseInBuiltEncoding;	
	private static final boolean	sUseInBuiltDecoding;
	
	/**
	 * Runs once at class load: Java versions starting with "1.6" or "1.5" take the hand-written
	 * encoder and all others use String.getBytes. The decoding flag is fixed to false.
	 */
	static
	{
		String tVersion=System.getProperty("java.version");	
		if(tVersion.startsWith("1.6") || tVersion.startsWith("1.5"))
		{
			sUseInBuiltEncoding=false;
		}
		else
		{
			sUseInBuiltEncoding=true;
		}
		// Decoding always uses the converter below
		sUseInBuiltDecoding=false;
	}
	
    public static byte[] convert(String aSourceString)
    {
      // A null or empty string gives an empty array rather than null, so callers can always take
      // its length.
      if(aSourceString != null && aSourceString.length() >= 1 )
      {
    	if(sUseInBuiltEncoding==true)
    	{
 	      try
	      {
	    	  return aSourceString.getBytes(fObjectIds.sc_StringEncoding);
	      }
	      catch(UnsupportedEncodingException e)
	      {
	    	  return aSourceString.getBytes();
	      }
        }
    	else
    	{
	    	// The first pass only counts bytes so the output array is exactly sized before the
	    	// second pass fills it; for example "aé" counts 1 + 2 = 3 bytes.
	    	int l = aSourceString.length();
	        int count = 0;
	        int i;
	
	        for(i = 0; i < l; i++)
	        {
	          if(aSourceString.charAt(i) < 0x80)
	            {
	              count++;
	            }
	            else if(aSourceString.charAt(i) < 0x800)
	            {
	              count +=2;
	            }
	            else
	            {
	              count +=3;
	            }
	        }
	
	        byte[] b = new byte[count];
	        int j = 0;
	        for(i = 0; i < l; i++)
	        {
	            if(aSourceString.charAt(i) < 0x80)
	            {
	              b[j++] = (byte)aSourceString.charAt(i);
	            }
	            else if(aSourceString.charAt(i) < 0x800)
	            {
	                // A two-byte char puts its top five bits after a 110 prefix and its low six
	                // after 10; 'é' (0xE9) becomes 0xC3 0xA9.
	                b[j++] = (byte)((aSourceString.charAt(i) >> 6) | 0xC0);
	                b[j++] = (byte)((aSourceString.charAt(i) & 0x3F) | 0x80);
	            }
	            else
	            {
	                // A three-byte char splits into 4 + 6 + 6 bits; '€' (0x20AC) becomes 0xE2 0x82
	                // 0xAC.
	                b[j++] = (byte)((aSourceString.charAt(i) >> 12) | 0xE0);
	                b[j++] = (byte)(((aSourceString.charAt(i) >> 6) &0x3F) | 0x80);
	                b[j++] = (byte)((aSourceString.charAt(i) & 0x3F) | 0x80);
	            }
	        }
	        return b;
    	}
      }
      else
      {
    	  return new byte[0] ;
      }
    }

 
  public static String convert(byte[] bytes)
  {
    if(bytes != null)
    {
      return convert(bytes, 0, bytes.length);
    }
    else
    {
      return "";
    }
  }
  
  public static String convert(byte[] aBuffer, int aOffset, int aLength)
  {
    if(aBuffer != null)
    {
    	if(sUseInBuiltDecoding ==true)
    	{
    		try
	        {
    			return new String(aBuffer, fObjectIds.sc_StringEncoding);
	        }
	        catch(UnsupportedEncodingException e)
	        {
	    	  return new String(aBuffer);
	        }
    	}
    	else
    	{
            // Each char takes at least one byte, so aLength chars is always enough room; i counts
            // the chars actually decoded, and only those become the String.
            char[] c = new char[aLength];
            int i = 0;
	        final int pLength = aLength + aOffset;
	        while(aOffset < pLength)
	        {
	            // The lead byte picks the width: high bit clear means one byte, 110 in the top
	            // bits means two, and anything else is read as three.
	            if((aBuffer[aOffset] & 0x80) == 0)
	            {
	                c[i] = (char) (aBuffer[aOffset++] & 0x7F);
	            }
	            else if((aBuffer[aOffset] & 0xE0) == 0xC0)
	            {
	                c[i] = (char) (((aBuffer[aOffset++]& 0x1F) << 6) | (aBuffer[aOffset++] & 0x3F));
	            }
	            else
	            {
	                c[i] = (char) (((aBuffer[aOffset++]& 0xF) << 12) | ((aBuffer[aOffset++] & 0x3F) << 6) | (aBuffer[aOffset++] & 0x3F));
	            }
	            i++;
	        }
	        return new String(c, 0, i);
    	}
    }
    else
    {
      return "";
    }
  }

  /**
   * Decodes one char at aOffset; the increments change only the local copy, so the caller must
   * advance its own offset by the char's width.
   */
  public static char convert(byte[] aBuffer, int aOffset)
  {
    if((aBuffer[aOffset] & 0x80) == 0)
    {
      return (char)(aBuffer[aOffset] & 0x7F);
    }
    else if((aBuffer[aOffset] & 0xE0) == 0xC0)
    {
       return (char) (((aBuffer[aOffset++]& 0x1F) << 6) | (aBuffer[aOffset] & 0x3F));
    }
    else
    {
       return (char) (((aBuffer[aOffset++]& 0xF) << 12) | ((aBuffer[aOffset++] & 0x3F) << 6) | (aBuffer[aOffset] & 0x3F));
    }
  }

  public static byte[] convert(char c)
  {
    int count = 0;
    if(c < 0x80)
    {
        count++;
    }
    else if(c < 0x800)
    {
        count +=2;
    }
    else
    {
        count +=3;
    }
    byte[] b = new byte[count];
    if(c < 0x80)
    {
        b[0] = (byte)c;
    }
    else if(c < 0x800)
    {
        b[0] = (byte)((c >> 6) | 0xC0) ;
        b[1] = (byte)((c & 0x3F) | 0x80);
    }
    else
    {
        b[0] = (byte)((c >> 12) | 0xE0);
        b[1] = (byte)(((c >> 6)&0x3F) | 0x80);
        b[2] = (byte)((c & 0x3F) | 0x80);
    }
    return b;
  }
}
