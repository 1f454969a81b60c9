/*
 * Keeps the ordered queue's bitset blocks in one random-access file, each block's bits
 * memory-mapped through the mapped memory manager and followed by a fixed-size metadata slot for
 * every bit. The file opens with a 12-byte header (version float, bits per block, metadata size),
 * then a run of block records: an 8-byte start offset (-1 marks a free record), the bit bytes,
 * then bitsPerBlock metadata slots. The constructor checks or rewrites the header and rebuilds the
 * in-memory block lists from the records. create reuses free records before appending new ones,
 * and emptied blocks go back to the free pool, with one held back in a cache. Metadata is read and
 * written by seeking into the same file.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMappedMemoryManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Collections;

public class fPersistentLongOrderedQueue extends fLongOrderedQueue
{
    /**
     * Header bytes: a 4-byte float version plus two 4-byte ints (bits per block, metadata size).
     */
    private static final int S_HEADER_SIZE = 12;
    
    private static final float S_VERSION = 1.0f;
    /**
     * Bytes of the long start offset that precede each block's bit bytes; a bitset's file offset
     * points just past it, so rewriting the start means seeking back by this amount.
     */
    private static final int S_BITSET_OVERHEAD = 8;
    
    /**
     * Prototype entry whose size() fixes the bytes per metadata slot and whose instance() makes
     * the copies returned by getMetaData.
     */
    private final fMetaData metaData;
    private final String filename;
    private final byte[] tempBuffer;
    private RandomAccessFile baseFile;
    /*
     * We cache 1 bitset, since in most situations the next bitset to required by a 
     * store values operation is the bitset before or after the bitset just emptied
     * therefore, to save moving around the MappedByteBuffer cache, since we will have to reload it anyway we hold
     * that bitset in this local variable, we know it's contents of all zeros.
     */
    private volatile fMappedBitSet cachedBitSet=null;
    /**
     * Scratch buffer sized to one metadata slot, shared by getMetaData and putMetaData; null when
     * no metadata is configured, which makes both of them throw.
     */
    private final ByteBuffer metaDataBuffer;
    
    /**
     * Construct a new fPersistentLongOrderedQueue load/create the bitset store from the given filename.
     * <p>
     * This defaults to a NullMetaData
     * @param filename the name of the file to load/save the data to/from
     * @param bitsize the number of bits in each block
     * @throws IOException if unable to open the file
     */
    fPersistentLongOrderedQueue(String filename, int bitsize) throws IOException
    {
        this(filename, bitsize, new NullMetaData());
    }


    /**
     * Construct a new fPersistentLongOrderedQueue load/create the bitset store from the given filename.
     * @param filename the name of the file to load/save the data to/from
     * @param bitsize the number of bits in each block
     * @param metaData the MetaData object required
     * @throws IOException if unable to open the file
     */
    public fPersistentLongOrderedQueue(String filename, int bitsize, fMetaData metaData) throws IOException
    {
        super(bitsize);
        this.filename = filename;
        this.metaData = metaData;
        // The two branches differ only in whether a slot buffer is made.
        if(this.metaData == null || this.metaData.size() == 0)
        {
            metaDataBuffer = null;
        }
        else
        {
            metaDataBuffer = ByteBuffer.allocate(this.metaData.size());
        }
        
        File file = new File(filename);
        boolean reload = file.exists();
        baseFile = new RandomAccessFile(filename,"rw");
        if(reload)
        {
            baseFile.seek(0);
            float version = baseFile.readFloat();
            if(version != S_VERSION) // Allow to detect in the future multiple version possible
            {
                versionUpdate();
            }
            int newmapsize = baseFile.readInt(); // The size of the Store
            int tmpSize = bitsize;
            if(newmapsize != bitsize)
            {
                Constants.log("Configuration does not match, configured:"+newmapsize+", while requested:"+bitsize+": Falling back to the original configured settings");
                bitsize = newmapsize;
            }
            int newmetasize = baseFile.readInt(); // Metadata Size
            if(newmetasize != metaData.size())
            {
                // A file of exactly header length holds no blocks, so the header can be rewritten
                // in place; otherwise the data is moved aside to filename_corrupted, replacing any
                // older copy, and a fresh empty file is started with reload cleared.
                boolean corrupted = file.length() == S_HEADER_SIZE;
                bitsize = tmpSize;
                if(corrupted)
                {
                    Constants.log("Header reload for "+filename+" seems to indicate a corrupted header, attempting to reset header");
                    Constants.log("Current Bit Size from header = "+tmpSize+" reloaded from header = "+newmapsize);
                    Constants.log("Current Metadata size = "+metaData.size()+" reloaded from header = "+newmetasize);
                    initialiseStore();
                }
                else
                {
                    Constants.log("Header reload for "+filename+" seems to indicate a corrupted header, renaming file to "+filename+"_corrupted");
                    File oldFile = new File(filename+"_corrupted");
                    if(oldFile.exists())
                    {
                        Constants.log("Rename file "+filename+"_corrupted, already exists, removing old version");
                        fFile.delete(oldFile);
                    }
                    baseFile.close();
                    fFile.rename(file, oldFile);
                    reload = false;
                    baseFile = new RandomAccessFile(filename,"rw");
                }
            }
        }
        bitsPerBlock = bitsize;
        // Whole bytes of bits per block: for 1003 bits, 1003/8=125, *8=1000, /8=125 bytes.
        bufferSize = (bitsize/8*8)/8;
        // The array is never written in this class, so it stays zeroed and is written as the blank
        // bit bytes of appended records; its length is also the bit-byte count used in every
        // offset calculation.
        tempBuffer = new byte[bufferSize];
        if(reload)
        {
            reload();
        }
        else
        {
            initialiseStore();
        }                
    }
    
    /**
     * Close the QueueQueue (flushing and closing all mapped buffers and files).
     * @throws IOException if an error occours
     */
    @Override
    public void close() throws IOException
    {
        // The cached bitset must reach the free pool first so its buffer is unmapped in the loop
        // below; the file is closed last because both steps still use it.
        resetCache();
        while(!unUsedMappedBitSets.isEmpty())
        {
            releaseBuffer(unUsedMappedBitSets.poll());
        }
        super.close();
        baseFile.close();
    }
    
    /**
     * Remove the file backing this QueueQueue.
     */
    @Override
    public void delete()
    {
        // Only removes the file on disk; it does not close the open handle or unmap buffers.
        File file = new File(filename);
        if(file.exists() && !file.delete())
        {
            Constants.log(fLogLevel.ERROR, "Unable to delete file "+filename);
        }
    }
    
    /**
     * Force all mapped byte buffers out to disk 
     */
    public void sync()
    {
        try
        {
            baseFile.getFD().sync();
        }
        catch (IOException e)
        {
            Constants.log(e);
        }
    }

    @Override
    protected void emptyBitSet(fMappedBitSet bitset)
    {
        // The first emptied bitset is held in the cache with its bits and file record left as they
        // are; a later emptied one pushes the cached one into the free pool and also joins the
        // pool itself, each with -1 written as its stored start.
        if(cachedBitSet == null)
        {
            cachedBitSet = bitset;
            return;
        }
        resetCache();
        resetBitSetFile(bitset);
        unUsedMappedBitSets.offer(bitset);        
    }

    private void resetBitSetFile(fMappedBitSet bitset)
    {
        try
        {
            // Overwrites the start-offset long before the bits with -1, which reload treats as a
            // free record.
            baseFile.seek(bitset.getFileOffset()-S_BITSET_OVERHEAD);
            baseFile.writeLong(-1L);
        }
        catch (IOException e)
        {
            Constants.log(fLogLevel.ERROR, e);
            Error err = new Error("Persistent BitSet: Unable to create new bitset");
            err.initCause(e);
            throw err;
        }
    }

    @Override
    fMappedBitSet findBitSet(Long aStartOffset, boolean aCreate)
    {
        if(cachedBitSet != null)
        {
            long start = cachedBitSet.getStartOffset();
            long end = start + cachedBitSet.size();
            // The cached block covers [start, start + size); for start 2048 and size 1024, offset
            // 3000 matches and 3072 does not. A match puts the block back into the active list
            // instead of creating a new one.
            if(start <= aStartOffset && aStartOffset < end)
            {
                fMappedBitSet ms=cachedBitSet;
                cachedBitSet = null;
                mappedBitSets.add(ms);
                return ms;                
            }
            // Any miss sends the cached block to the free pool before the lookup is delegated.
            resetCache();
        }
        return super.findBitSet(aStartOffset, aCreate);
    }

    private void resetCache()
    {
        if(cachedBitSet != null)
        {
            // The in-memory start is set to -1 as well as the file record.
            cachedBitSet.setStartOffset(-1L);
            unUsedMappedBitSets.offer(cachedBitSet);
            resetBitSetFile(cachedBitSet);
            cachedBitSet = null;            
        }
    }
    
    /**
     * Clear and reset the QueueQueue, clearing all bitsets and releasing all memory mapped buffers
     * <p>
     * The file is truncated and all references cleared
     */
    @Override
    public void clear()
    {
        if(cachedBitSet != null)
        {
            resetCache();
        }
        // Once the superclass has cleared its state, every buffer from both the free pool and the
        // active list is closed and unmapped, then any mapping still recorded for the file is
        // reported.
        super.clear();
        while(!unUsedMappedBitSets.isEmpty())
        {
            final fMappedBitSet mappedBitSet = unUsedMappedBitSets.poll();
            mappedBitSet.close();
            fMappedMemoryManager.getInstance().unmap(filename,baseFile,(MappedByteBuffer) mappedBitSet.getBuffer());
        }
        if(!mappedBitSets.isEmpty())
        {
            while(mappedBitSets.size() != 0)
            {
                final fMappedBitSet ms = mappedBitSets.remove(0);
                ms.close();
                fMappedMemoryManager.getInstance().unmap(filename,baseFile,(MappedByteBuffer) ms.getBuffer());
            }
        }            
        try
        {
            if(fMappedMemoryManager.getInstance().isMapped(filename))
            {
                fMappedMemoryManager.getInstance().report(filename);
            }
            // The file is truncated to nothing and initialiseStore rewrites the header, leaving a
            // store with no blocks.
            baseFile.setLength(0);
            baseFile.seek(0);
        }
        catch (IOException e)
        {
            Constants.log(fLogLevel.ERROR, e);
            Error err = new Error("Persistent BitSet: Unable to initialise store");
            err.initCause(e);
            throw err;
        }
        initialiseStore();
    }
    
    /**
     * Get the MetaData for the given key
     * @param key the key/entry to load the MetaData from
     * @return the loaded MetaData object
     */
    @Override
    public fMetaData getMetaData(long key)
    {
        try
        {
            if(metaDataBuffer == null)
            {
                throw new Error("No Meta Data defined");
            }
            // Keys whose block is not mapped give null; the slot is found from the block's file
            // offset and start offset through calculatePosition.
            fMappedBitSet bs = findBitSet(key,false);
            if(bs == null)
            {
                return null;
            }
            baseFile.seek(calculatePosition(key, bs.getFileOffset(), bs.getStartOffset()));
            byte[] data = new byte[metaData.size()];
            int read = baseFile.read(data);
            // read may return fewer bytes than asked, so reading continues until the slot is full
            // or the end of file is hit, which is reported through fileOperationFailure with null
            // returned.
            while(read != -1 && read!=metaData.size())
            {
                int readExtra = baseFile.read(data,read,data.length-read);
                if(readExtra == -1)
                {
                    read = -1;
                }
                else
                {
                    read+=readExtra;
                }
            }
            if(read == -1)
            {
                throw new IOException("Unable to read meta data, exceeded file size");
            }
            metaDataBuffer.clear();
            metaDataBuffer.put(data,0,data.length);
            metaDataBuffer.rewind();
            // A fresh instance is loaded each time, so callers never share the prototype or each
            // other's results.
            fMetaData cpy = metaData.instance();
            cpy.load(metaDataBuffer);
            return cpy;
        }
        catch (IOException e)
        {
            fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
        }
        return null;
    }

    /**
     * Store the MetaData for the given key
     * @param key the key/entry to store the MetaData of
     * @param md the MetaData to store
     */
    @Override
    public void putMetaData(long key, fMetaData md)
    {
        if(this.metaDataBuffer == null)
        {
            throw new Error("No Meta Data defined");
        }
        fMappedBitSet bs = findBitSet(key,false);
        try
        {
            if(bs == null)
            {
                throw new IOException("Value is not mapped, can not store meta data");
            }
            baseFile.seek(calculatePosition(key, bs.getFileOffset(), bs.getStartOffset()));
            metaDataBuffer.clear();
            md.save(metaDataBuffer);
            metaDataBuffer.rewind();
            // Writes the whole backing array, always exactly one slot of metaData.size() bytes.
            baseFile.write(metaDataBuffer.array());
        }
        catch (IOException e)
        {
            fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
        }
    }
    
    private long calculatePosition(long key, final long fileOffset, long bitOffset)
    {
        // Slot position = record's bit offset + bit bytes + (key - block start) * slot size; with
        // offset 20, 128 bit bytes, slot size 16, block start 0 and key 5 that is 20+128+80=228.
        return fileOffset+tempBuffer.length+(key-bitOffset)*metaData.size();
    }

    private void reload() throws IOException
    {
        long fileLen = baseFile.length();
        long pos = S_HEADER_SIZE;
        baseFile.seek(pos);
        // Walks the records from just after the header; the loop only runs while at least a start
        // long fits. With 64 bits and 4-byte slots each record spans 8+8+256=272 bytes, so records
        // begin at 12, 284, 556.
        while(pos  < fileLen - S_BITSET_OVERHEAD)
        {            
            long start = baseFile.readLong();
            pos+=S_BITSET_OVERHEAD;
            MappedByteBuffer in = fMappedMemoryManager.getInstance().map(filename,baseFile,pos,tempBuffer.length);
            fMappedBitSet mu = new fMappedBitSet(start,pos,in);
            if(mu.getStartOffset() == -1L)
            {
                unUsedMappedBitSets.add(mu);
            }
            else
            {
                // A block that was in use but now has no bits set is reset and pooled rather than
                // kept active.
                if(mu.isEmpty())
                {
                    mu.reset();
                    unUsedMappedBitSets.add(mu);
                }
                else
                {
                    mappedBitSets.add(mu);
                }
            }
            pos+=tempBuffer.length+(bitsPerBlock*metaData.size());
            baseFile.seek(pos);
        }
        // A leftover tail that does not make a whole record moves the file length to the end of
        // the last record walked.
        if(pos != fileLen)
        {
            Constants.log("Mismatch in size : pos:"+pos+" len:"+fileLen+" Resetting to "+pos);
            baseFile.setLength(pos);
        }
        // Blocks are read in file order, so they are sorted before the bit count is recalculated
        // from them.
        Collections.sort(mappedBitSets,sComparator);
        bitCount=calcSize();
    }

    private void initialiseStore()
    {
        try
        {
            baseFile.seek(0);
            baseFile.writeFloat(S_VERSION);
            baseFile.writeInt(bitsPerBlock);
            baseFile.writeInt(metaData.size());
            // The header is forced to disk before any block record can follow it.
            baseFile.getFD().sync();
        }
        catch (IOException e)
        {
            Constants.log(fLogLevel.ERROR, e);
            Error err = new Error("Persistent BitSet: Unable to initialise store");
            err.initCause(e);
            throw err;
        }        
    }

    private void versionUpdate()
    {
        
    }

    @Override
    protected fMappedBitSet create(long startOffset)
    {
        // Rounds down to the block boundary: offset 1500 with 1024 bits per block gives 1024.
        long calcStart=(startOffset/(long)bitsPerBlock)*(long)bitsPerBlock;
        fMappedBitSet bs;
        // A pooled record is reused in place: its stored start is rewritten and its metadata slots
        // are zeroed, while its mapped bit bytes are kept as they are.
        if(!unUsedMappedBitSets.isEmpty())
        {
            bs= unUsedMappedBitSets.poll();
            try
            {
                baseFile.seek(bs.getFileOffset()-S_BITSET_OVERHEAD);
                baseFile.writeLong(calcStart);
            }
            catch (IOException e)
            {
                Constants.log(fLogLevel.ERROR, e);
                Error err = new Error("Persistent BitSet: Unable to create new bitset");
                err.initCause(e);
                throw err;
            }
            bs.setStartOffset(calcStart);
            try
            {
                baseFile.seek(bs.getFileOffset()+tempBuffer.length);
                byte[] blank=new byte[metaData.size()*bitsPerBlock];
                baseFile.write(blank, 0, blank.length);
            }
            catch (IOException e)
            {
                Constants.log(fLogLevel.ERROR, e);
                Error err = new Error("Persistent BitSet: Unable to create new bitset");
                err.initCause(e);
                throw err;
            }
        }
        else
        {
            try
            {
                // Appends a new record at the end of the file: start long, blank bit bytes, then
                // the length is extended by the metadata region before the bit bytes are mapped.
                long endPos=baseFile.length();
                baseFile.seek(endPos);
                baseFile.writeLong(calcStart);
                baseFile.write(tempBuffer);
                long len = (long)metaData.size()*(long)bitsPerBlock;
                baseFile.setLength(baseFile.length()+len);
                MappedByteBuffer in = fMappedMemoryManager.getInstance().map(filename,baseFile,endPos+S_BITSET_OVERHEAD,tempBuffer.length);
                bs = new fMappedBitSet(calcStart,endPos+S_BITSET_OVERHEAD,in);                
            }
            catch (IOException e)
            {
                Constants.log(fLogLevel.ERROR, e);
                Error err = new Error("Persistent BitSet: Unable to create new bitset");
                err.initCause(e);
                throw err;
            }
        }
        return bs;
    }

    @Override
    public void releaseBuffer(fMappedBitSet mappedBitSet)
    {
        fMappedMemoryManager.getInstance().unmap(filename,baseFile,(MappedByteBuffer) mappedBitSet.getBuffer());
    }

    @Override
    public void writeMetaData(fEventOutputStream out, fMappedBitSet bs) throws IOException
    {
        // Using the block's own start as the key gives offset 0, so this reads the block's whole
        // metadata region into the event stream.
        baseFile.seek(calculatePosition(bs.getStartOffset(), bs.getFileOffset(), bs.getStartOffset()));
        byte[] metaData = new byte[this.metaData.size()*bitsPerBlock];
        if(baseFile.read(metaData,0,metaData.length) == -1)
        {            
            fBaseApplication.getApplication().fileOperationFailure("Unable to write the MetaData, file has been closed");
        }
        out.writeByteArray(metaData);
    }

    @Override
    public void readMetaData(fEventInputStream in, fMappedBitSet bs) throws IOException, ClassNotFoundException
    {
        // Writes a byte array from the stream back over the block's metadata region, the reverse
        // of writeMetaData.
        baseFile.seek(calculatePosition(bs.getStartOffset(), bs.getFileOffset(), bs.getStartOffset()));
        byte[] metaDataBytes = in.readByteArray();
        baseFile.write(metaDataBytes,0,metaDataBytes.length);
    }
}
