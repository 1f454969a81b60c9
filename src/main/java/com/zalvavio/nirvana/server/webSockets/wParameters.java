package com.zalvavio.nirvana.server.webSockets;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fAsciiByteArrayToPrimitiveType;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fURLHelper;

/**
 * wParameters provide access to the byte array extracted from the webSockets
 * protocol
 *
 * A byte array will form the wParameters object each of them indicated by a
 * unique identifier These parameters can be called by using methods with the
 * following signatures
 * 
 * getString(wParameterIdenifier) will return the parameter if it exists or else
 * it will return a null object
 *
 */
public class wParameters
{

    /**
     * Offsets where each parameter starts, i.e. its id byte. The entry at pos is the end boundary:
     * one past the closing '&', or length + 1 for the last value.
     */
    private int[] argumentMarkers;
    /**
     * Number of parameters found; only entries 0 to pos - 1 of argumentMarkers are starts.
     */
    private int pos;
    private byte[] buffer;
    private final boolean urlEncodedStrings;

    /**
     * If urlEncoding is true then the values provided should be url encoded, a
     * simple rewrite in place is used for the decoding
     * 
     * @param line        byte[] representing the parameters from the webSockets
     *                    stream
     * @param urlEncoding if this is the case then both the getString and byte[]
     *                    will be url decoded
     */
    public wParameters(byte[] line, boolean urlEncoding)
    {
        int lineLength = line.length;
        int separatorCount = 0;
        for (int i = 0; i < lineLength; i++)
        {
            if (line[i] == '&')
            {
                separatorCount++;
            }
        }
        // Sized from a first count of '&' so the second pass cannot run past the array; the +2
        // leaves room for the first start and the end boundary.
        argumentMarkers = new int[Math.max(20, separatorCount + 2)];
        // Entry 0 stays 0, because the first parameter starts at the beginning of the line.
        pos = 1;
        for (int i = 0; i < lineLength;)
        {
            if (line[i++] == '&')
            {
                // i has already moved past the '&', so it is the start of the next parameter.
                argumentMarkers[pos++] = i;
            }
        }

        // A trailing '&' or an empty line leaves a start equal to the length with nothing to read,
        // so it is dropped and that marker becomes the end boundary. An empty line gives pos 0,
        // and every getter returns its default.
        if (argumentMarkers[pos - 1] == line.length)
        {
            pos--;
        } else
        {
            // For "a=12&b=x" the markers are 0, 5, 9: a is read from 2 with length 5 - 3 = 2, and
            // b from 7 with length 9 - 8 = 1.
            argumentMarkers[pos] = line.length + 1;// put the marker outside of the array so that the size of the last element
                                // is correct
        }
        buffer = line;
        urlEncodedStrings = urlEncoding;
    }


    /**
     * Get an integer using the given identifier
     * 
     * @param id byte identifier for the int to be returned
     * @return returns found integer else returns 0
     */
    public final int getInt(byte id)
    {
        // Only the first parameter with a matching id byte is read, and later duplicates are
        // ignored. A missing id gives 0, the same as a stored 0.
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                // subtract the id, separator and & chars
                return fAsciiByteArrayToPrimitiveType.convertToInt(buffer, argumentMarkers[i] + 2,
                        argumentMarkers[i + 1] - (argumentMarkers[i] + 3));
            }
        }
        return 0;
    }

    /**
     * Get an long using the given identifier
     * 
     * @param id byte identifier for the long to be returned
     * @return returns found long else returns 0
     */
    public final long getLong(byte id)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                return fAsciiByteArrayToPrimitiveType.convertToLong(buffer, argumentMarkers[i] + 2,
                        argumentMarkers[i + 1] - (argumentMarkers[i] + 3));
            }
        }
        return 0;
    }

    /**
     * Get an boolean using the given identifier
     * 
     * @param id byte identifier for the boolean to be returned
     * @return returns found boolean else returns false
     */
    public final boolean getBoolean(byte id)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                try
                {
                    // Only the first value byte is tested, so "true", "T" and "tx" all read as
                    // true. A value too short to have that byte throws and is treated as not true.
                    if (buffer[argumentMarkers[i] + 2] == 'T' || buffer[argumentMarkers[i] + 2] == 't')
                    {
                        // +2 because we need to skip over id and separator
                        return true;
                    }
                } catch (Exception ex)
                {
                }
            }
        }
        return false;
    }

    /**
     * Get an decoded byte[] using the given identifier.
     * 
     * @param id byte identifier for the byte[] to be returned
     * @return returns found byte[] else returns null
     */
    public final byte[] getBase64DecodedByteArray(byte id)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                int size;
                // Both branches decode in place into buffer, so a second call for the same id
                // decodes the already decoded bytes again.
                if (urlEncodedStrings)
                {
                    // URLDecode gets the exclusive end (next marker - 1), and its result is passed
                    // on as the decoded length.
                    size = Base64.decodeBytesRewrite(buffer, argumentMarkers[i] + 2,
                            URLDecode(argumentMarkers[i] + 2, argumentMarkers[i + 1] - 1));
                } else
                {
                    // +2 because we need to skip over id and separator
                    size = Base64.decodeBytesRewrite(buffer, argumentMarkers[i] + 2,
                            argumentMarkers[i + 1] - (argumentMarkers[i] + 3));
                }
                // The Base64 result is used as an end index, so subtracting the value start gives
                // the number of bytes to copy.
                byte[] finalByte = new byte[size - (argumentMarkers[i] + 2)];
                System.arraycopy(buffer, argumentMarkers[i] + 2, finalByte, 0, finalByte.length);
                return finalByte;
            }
        }
        return null;
    }

    /**
     * Get starting and ending positions of a byte[] within the data array using the
     * given identifier. The end position may be decoded and include more than one
     * array
     * 
     * @param id byte identifier for the byte[] to be located
     * @return returns int array of 2 with start and end positions else returns null
     */
    public final int[] getDecodedPositions(byte id)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                try
                {
                    // Exclusive end of the value: the '&' position, or the buffer length for the
                    // last value.
                    int size = argumentMarkers[i + 1] - 1;
                    if (urlEncodedStrings)
                    {
                        // Turns the decoded length back into an end index; bytes past it keep
                        // their old content.
                        size = URLDecode(argumentMarkers[i] + 2, size) + (argumentMarkers[i] + 2);
                    }

                    int initialPos = argumentMarkers[i] + 2;
                    return new int[] { initialPos, size };
                } catch (Exception ex)
                {
                }
            }
        }
        return null;
    }

    /**
     * get a String using using the given identifier
     * 
     * @param id byte identifier for the String to be returned
     * @return returns found String else returns null
     */
    public final String getString(byte id)
    {
        int i;
        for (i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                break;
            }
        }

        // i equals pos only when no id matched.
        if (i < pos)
        {
            // subtract the id, separator and & chars
            int length = argumentMarkers[i + 1] - (argumentMarkers[i] + 3);
            try
            {
                // Decoding rewrites buffer in place before the String is built from it.
                if (urlEncodedStrings)
                {
                    return fStringByteConverter.convert(buffer, argumentMarkers[i] + 2,
                            URLDecode(argumentMarkers[i] + 2, argumentMarkers[i + 1] - 1));// +2 to skip over id and separator
                } else
                {
                    return fStringByteConverter.convert(buffer, argumentMarkers[i] + 2, length);// +2 to skip over id and separator
                }

            } catch (Exception ex)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * get a byte[] using using the given identifier
     * 
     * @param id byte identifier for the byte[] to be returned
     * @return returns found byte[] else returns null
     */
        public final  byte[] getByteArray(byte id)
        {
        	int i,length;
            for (i = 0; i < pos; i++)
            {
                if (buffer[argumentMarkers[i]] == id){
                    // A failed copy is swallowed and the search goes on to later parameters,
                    // ending in null.
                    try
                    {
                        // subtract the id, separator and & chars
                         length=argumentMarkers[i + 1] - (argumentMarkers[i] + 3);
                         byte[] tempBuffer=new byte[length];
                         System.arraycopy(buffer, argumentMarkers[i]+2, tempBuffer, 0, tempBuffer.length);
                         return tempBuffer;
                    } catch (Exception ex)
                    {
                    }
                }
            }
            return null;
        }

    /**
     * get a byte[] using using the given identifier according to whether the string
     * is decoded (url % encoding) or not
     * 
     * @param id byte identifier for the byte[] to be returned
     * @return returns found byte[] else returns null
     */
    public final byte[] getByteArrayURLDecodedIfNeeded(byte id)
    {
        return getByteArrayURLDecodedInt(id, false);
    }

    private byte[] getByteArrayURLDecodedInt(byte id, boolean forceDecode)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                // subtract the id, separator and & chars
                int size = argumentMarkers[i + 1] - (argumentMarkers[i] + 3);
                // Decodes only when the constructor asked for url encoding, then returns a copy of
                // the decoded bytes.
                if (isURLEncodedStrings())
                {
                    size = URLDecode(argumentMarkers[i] + 2, argumentMarkers[i + 1] - 1);
                }
                if (forceDecode)
                {
                    size = URLDecode(argumentMarkers[i] + 2, size + argumentMarkers[i] + 2);// +2 to skip over id and
                                                                                            // separator
                }

                byte[] tempBuffer = new byte[size];
                System.arraycopy(buffer, argumentMarkers[i] + 2, tempBuffer, 0, tempBuffer.length);
                return tempBuffer;

            }
        }
        return null;
    }

   

    /**
     * get an always decode url (% encoding) as String using the given identifier
     * according to whether the string is decoded (url % encoding) or not
     * 
     * @param id identifier for the String to be returned
     * @return returns found String else returns null
     */
    public final String getByteArrayURLDecodedString(byte id)
    {
        for (int i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                // subtract the id, separator and & chars
                int size = argumentMarkers[i + 1] - (argumentMarkers[i] + 3);
                // With url encoding on, the value is decoded twice, so "%2541" becomes "%41" and
                // then "A".
                if (isURLEncodedStrings())
                {
                    size = URLDecode(argumentMarkers[i] + 2, argumentMarkers[i + 1] - 1);
                }

                // Decode the byte[]
                size = URLDecode(argumentMarkers[i] + 2, size + argumentMarkers[i] + 2);// +2 to skip over id and separator

                return fStringByteConverter.convert(buffer, argumentMarkers[i] + 2, size);

            }
        }
        return null;
    }

    /**
     * Get byte[] positions instead of the full buffer within this wParameters using
     * the given identifier
     * 
     * @param id byte identifier for the byte[] to be located
     * @return returns int array of 2 with start and end of array else returns null
     */
    public final int[] getByteArrayPositions(byte id)
    {
        int i;
        for (i = 0; i < pos; i++)
        {
            if (buffer[argumentMarkers[i]] == id)
            {
                try
                {
                    int initialPos = argumentMarkers[i] + 2;
                    // ends exclusive
                    if (argumentMarkers[i + 1] > buffer.length)
                    {
                        // This writes the stored marker, not a copy, so every later lookup sees
                        // the lowered boundary.
                        argumentMarkers[i + 1] = argumentMarkers[i + 1] - 1;
                    }
                    int end = argumentMarkers[i + 1];

                    return new int[] { initialPos, end };
                } catch (Exception ex)
                {
                }
            }
        }

        return null;
    }

    /**
     * Returns the live array, including any in-place decoding already done by the getters.
     */
    public final byte[] getBuffer()
    {
        return buffer;
    }

    @Override
    public final String toString()
    {
        return fStringByteConverter.convert(buffer);
    }

    /**
     * 
     * @return true if the strings should be url decoded
     */
    public final boolean isURLEncodedStrings()
    {
        return urlEncodedStrings;
    }

   

    /**
     * url decode this byte wParameters object the buffer DIRECTLY
     */
    public final int URLDecode(int start, int end)
    {
        // Rewrites buffer between start and the exclusive index end; callers use the result as the
        // decoded length.
        return fURLHelper.decodeURLRewrite(buffer, start, end);
    }


}
