package com.zalvavio.foundation.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.misc.Unsafe;

public class fUtilities
{
    private static final Unsafe unsafe;
    /**
     * Reads the JVM's private Unsafe singleton by reflection. If that fails, getUnsafe returns
     * null.
     */
    static 
    { 
        Unsafe unsafeTmp;
        try 
        { 
            Field field = Unsafe.class.getDeclaredField("theUnsafe"); 
            field.setAccessible(true); 
            unsafeTmp=(Unsafe)field.get(null);   
        } 
        catch(Exception e) 
        { 
            unsafeTmp = null;
        } 
        unsafe = unsafeTmp;
    }
    public static Unsafe getUnsafe()
    {
        return unsafe;
    }
    /**
     * Find next power of two
     *
     * @param a integer to find the next power of two for
     * @return Power of 2
     */
	public static int findNextPowerOfTwo(int a)
	{
		int answer = 1;
		// Capped at 2^30, the largest power of two an int holds, because doubling past it would
		// overflow to a negative value. Values of 1 or less give 1, 5 gives 8 and 8 gives 8.
		if(a>=1073741824) return 1073741824;
		while (answer < a)
			answer <<= 1;
		return answer;
	}
	
	/**
	 * Gets the memory address of the passed in ByteBuffer.
	 * This is a bit of a hack and may stop working in a future implementation of the NIO package.
	 * 
	 * @param bb the buffer whose address is required
	 * @return the buffers address
	 */
	public static long getMemoryAddress(ByteBuffer bb) {
		long address;
		try{
			// Calls the non-public address() method of the buffer's runtime class. Any failure
			// surfaces as a RuntimeException.
			Method m = bb.getClass().getDeclaredMethod("address");
			m.setAccessible(true);
			address = (Long) m.invoke(bb);
		}catch (Exception ex){
			throw new RuntimeException(ex);
		}
		return address;
	}

    /**
     * Convert a date to a duration
     *
     * @param d Date to convert
     * @return String representation of date
     */
    public static String convertDateToDuration(Date d)
    {
        return convertDatesToDuration(d, new Date());
    }

    /**
     * Convert a date to a duration based off of date
     *
     * @param d Date to use to base duration off.
     * @param d2 Date to convert to duration
     * @return String representation of date
     */
    public static String convertDatesToDuration(Date d, Date d2)
    {
    	long now = d.getTime(); 
    	long this1 = d2.getTime();
    	long diff = now - this1;
    	// The absolute difference is used, so argument order does not matter.
    	if(diff<0)
    	{
    		diff = diff*-1;
    	}
    	return convertDuration(diff);
    }
    
    public static String convertDuration(long diff)
    {
    	// Produces "[days ]HH:MM:SS.mmm", leaving out days when they are zero. For example,
    	// 90061001 ms gives "1 01:01:01.001".
    	long days = diff / (1000 * 60 * 60 * 24);
    	StringBuffer bldr = new StringBuffer();

    	if (days != 0)
    	{
    		bldr = bldr.append("").append(days).append(" ");
    	}
    	diff = diff % (1000 * 60 * 60 * 24);
    	long hours = diff / (60 * 60 * 1000);
    	bldr = bldr.append(zeroFill(hours,false)).append(":");
    	diff = diff % (60 * 60 * 1000);
    	long minutes = diff / (60 * 1000);
    	bldr = bldr.append(zeroFill(minutes,false)).append(":");
    	diff = diff % (60 * 1000);
    	long seconds = diff / 1000;
    	bldr = bldr.append(zeroFill(seconds,false)).append(".");
    	diff = diff % 1000;
    	long mills = diff;
    	bldr = bldr.append(zeroFill(mills,true));
    	return bldr.toString();
    }
    public static String zeroFill(long digit,boolean isMills)
    {
        // Pads to three digits for milliseconds and two otherwise; longer values are left as they
        // are.
        if(isMills)
        {
            if(digit<10)
            {
                return "00"+digit;
            }else if(digit<100)
            {
                return "0"+digit;
            }
            return ""+digit;
        }
        if(digit<10)
            return "0"+digit;
        return ""+digit;
    }

    /**
     * General string conversion util
     *
     * @param aL long to convert
     * @return string representation in Kb,Mb,Gb
     */
    public static String convertToUnits(long aL)
    {
        String arr[] =
        {
            "","KB",
            "MB","GB",
            "TB","PB","EB"
        };
        long tmp = aL;
        int i = 0;
        double div = aL;

        // Divides by 1024 per unit step and truncates to one decimal. For example, 1536 gives "1.5
        // KB" and 500 gives "500.0 " with an empty unit.
        while ( (tmp / (1024)) > 0)
        {
            i++;
            tmp /= 1024;
            div /= 1024;
        }
        return ""+(int)(div*10) / 10F + " " + arr[i];
    }

    public static String[] sortDesc(String[] s)
    {
    	// Bubble sort in place. Swapping whenever the later string compares lower leaves the array
    	// in ascending compareTo order.
    	for(int j = s.length; j>=0;j--)
    	{
    		for(int k = s.length-1; k>0;k--)
    		{
    			int t = 0;
    			t = s[k].compareTo(s[k-1]);
    			if(t<0)
    			{
    				String t2 = s[k];
    				s[k] = s[k-1];
    				s[k-1] = t2;
    			}
    		}
    	}
    	return s;
    }
    public static String[] sortAsc(String[] s)
    {
        // Swapping whenever the earlier string compares lower leaves the array in descending
        // compareTo order. The same array is returned.
        for (int i = 0; i < s.length; i++)
        {
            for (int j = 0; j < s.length-1; j++)
            {
                int t = 0;
                t = s[j].compareTo(s[j+1]);
                if(t<0)
                {
                    String t2 = s[j];
                    s[j] = s[j+1];
                    s[j + 1] = t2;
                }
            }
        }
        return s;
    }
    public static String[] sortHashKeyStrings(Hashtable h)
    {
    	// Every key must be a String. Keys come back in the order sortAsc produces.
    	String[] keys = new String[h.size()];
    	Enumeration enu = h.keys();
    	for (int i = 0; i < keys.length; i++)
		{
    		keys[i] = (String)enu.nextElement();
		}
    	return sortAsc(keys);
    }

    /**
     * Replaces every character a file name may not hold (\ / : * ? " &lt; &gt; | and control
     * characters) with '_'.
     *
     * @param aName the name, may be null
     * @return the cleaned name, or null for null
     */
    public static String checkForIllegalSymbols(String aName)
    {
        if (aName == null)
            return null;
        StringBuilder sb = new StringBuilder(aName.length());
        for (int i = 0; i < aName.length(); i++)
        {
            char c = aName.charAt(i);
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) != -1)
                sb.append('_');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Makes a name usable as a file name; a name that is empty once trimmed becomes
     * "descriptor_" followed by anIndex.
     *
     * @param aName the name
     * @param anIndex the 1-based number of the item the name belongs to
     * @return the file name
     */
    public static String formFileNameFormat(String aName, int anIndex)
    {
        String name = checkForIllegalSymbols(aName);
        if (name == null || name.trim().length() == 0)
            return "descriptor_" + anIndex;
        return name.trim();
    }
}
