/*
 * Opens or creates a file and maps it read-write from offset 0, then preloads the pages. The pipe
 * reader and writer also call the static map and unmap helpers directly. close unmaps the buffer
 * before closing the file.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MemoryMap
{
    private final RandomAccessFile myRandomFile;
    private final MappedByteBuffer myMap;

    public MemoryMap(String fileName, int byteCount) throws IOException
    {
        File f = new File(fileName);
        if ( f.exists() == false)
        {
            if ( f.getParentFile() != null && f.getParentFile().mkdirs() == false )
            {
                if ( !f.getParentFile().exists() )
                {
                    fLogger.println("SHM> Unable to make the directories required : " + fileName);
                }
            }
        }
        else if (byteCount == -1)
        {
            byteCount = (int)f.length();
        }
        myRandomFile = new RandomAccessFile(f, "rw");
        try
        {
            myMap = map(myRandomFile.getChannel(),byteCount);
            myMap.load();
        }
        catch (IOException | RuntimeException e)
        {
            myRandomFile.close();
            throw e;
        }
    }

    public int getMapSize()
    {
        return myMap.capacity();
    }

    public void close() throws IOException
    {
        unmap(myRandomFile.getChannel(),myMap);
        myMap.clear();
        myRandomFile.close();
    }

    public void flush() throws IOException 
    {
        myRandomFile.getChannel().force(true);
    }

    public MappedByteBuffer getMap()
    {
        return myMap;
    }

    public static MappedByteBuffer map(FileChannel aFileChannel, long aMapSize) throws IOException
    {
        return aFileChannel.map(FileChannel.MapMode.READ_WRITE, 0,  aMapSize);
    }

    public static void unmap(FileChannel aFileChannel, MappedByteBuffer aBuffer)
    {
        try
        {
            // Looks up a static unmap(MappedByteBuffer) declared on the channel's runtime class
            // and invokes it reflectively. A failure is only logged, at failure level.
            Class<?> c=aFileChannel.getClass();
            if (c!=null)
            {
                Method unMapMethod=c.getDeclaredMethod("unmap", new Class[]{MappedByteBuffer.class});
                if (unMapMethod!=null)
                {
                    unMapMethod.setAccessible(true);
                    unMapMethod.invoke(null, new Object[]{aBuffer});
                }
            }
        }
        catch (Exception e)
        {
            if (fLogger.canLog(fLogger.sFailure))
                fLogger.println(fLogger.sFailure,e);
        }
    }
}
