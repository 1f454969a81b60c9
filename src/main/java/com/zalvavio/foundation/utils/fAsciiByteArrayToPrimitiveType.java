package com.zalvavio.foundation.utils;

/**
 * Class to handle high performance conversion of ASCII formatted byte arrays to primitive
 * types.
 */
public class fAsciiByteArrayToPrimitiveType
{
	/**
	 * Convert a byte array containing ASCII digits from through to an int
	 * @param buffer the byte array
	 * @param from the start index
	 * @param len the length to examine
	 * @return the int value
	 */
	public static int convertToInt( byte[] buffer, int from, int len) {
		// Leading non-digits are skipped while value is still 0, and the first non-digit after a
		// digit ends the parse. For example, " 42x7" gives 42. A minus sign is skipped like any
		// other non-digit, so "-5" gives 5.
		int value = 0;		

		for( int i = 0; i < len; i++) {
			byte src = buffer[from+i];

			if (src < '0' || src > '9'){
				if (value > 0) {
					return value;
				}
			} else {
				// src & 0x0f maps '0'..'9' (0x30..0x39) to 0..9. Values beyond int range wrap, as
				// Java int arithmetic does.
				value = value * 10 + (src & 0x0f);
			}
		}
		return value;
	}
	/**
	 * Convert a byte array containing ASCII digits from through to a float
	 * @param buffer the byte array
	 * @param from the start index
	 * @param len the length to examine
	 * @return the float value
	 */
	public static float convertToFloat(byte[] buffer, int from, int len)
	{
		// Digits after '.' build a separate whole number, which is scaled down at the end by 10 to
		// the power of the fraction digit count.
		float integer=0;
		float fraction=0;
		int i;
		boolean decimal=false;
		int decPlaces=0;
		for (i = 0; i < len; i++) {
			byte src = buffer[from + i];
			if (decimal)
			{
				if (src < '0' || src > '9')
				{
					break;
				}
				else
				{
					fraction = (fraction * 10) + (src & 0x0f);
				}
			}
			else
			{	
				if (src >= '0' && src <= '9')
				{
					integer = (integer * 10) + (src & 0x0f);
				}
				else if (src=='.')
				{
					decimal=true;
					// decPlaces holds the index just past the '.', so i - decPlaces later counts
					// the fraction digits.
					decPlaces=i+1;
				}
				else 
				{
					if (integer > 0)
					{
						break;
					}					
				}
			}
		}
		if (fraction > 0.0f)
		{
			// For "3.25": integer=3, fraction=25, i=4, decPlaces=2, so 25/10^2 adds 0.25 to give
			// 3.25. A zero fraction skips the division.
			integer+=fraction/(float)Math.pow(10,i-decPlaces);
		}
		return integer;
	}
	/**
	 * Convert a byte array containing ASCII digits from through to a double
	 * @param buffer the byte array
	 * @param from the start index
	 * @param len the length to examine
	 * @return the double value
	 */
	public static double convertToDouble(byte[] buffer, int from, int len)
	{
		// Same parsing rules as convertToFloat, with double accumulators.
		double integer=0;
		double fraction=0;
		int i;
		boolean decimal=false;
		int decPlaces=0;
		for (i = 0; i < len; i++) {
			byte src = buffer[from + i];
			if (decimal)
			{
				if (src < '0' || src > '9')
				{
					break;
				}
				else
				{
					fraction = (fraction * 10) + (src & 0x0f);
				}
			}
			else
			{	
				if (src >= '0' && src <= '9')
				{
					integer = (integer * 10) + (src & 0x0f);
				}
				else if (src=='.')
				{
					decimal=true;
					decPlaces=i+1;
				}
				else 
				{
					if (integer > 0)
					{
						break;
					}					
				}
			}
		}
		if (fraction > 0.0f)
		{
			integer+=fraction/Math.pow(10,i-decPlaces);
		}
		return integer;
	}	
	/**
	 * Convert a byte array containing ASCII digits from through to a long
	 * @param buffer the byte array
	 * @param from the start index
	 * @param len the length to examine
	 * @return the long value
	 */
	public static long convertToLong( byte[] buffer, int from, int len) {
		// Same parsing rules as convertToInt, with long accumulation.
		long value = 0;		

		for( int i = 0; i < len; i++) {
			byte src = buffer[from+i];

			if (src < '0' || src > '9'){
				if (value > 0) {
					return value;
				}
			} else {
				value = value * 10 + (src & 0x0f);
			}
		}
		return value;
	}
}
