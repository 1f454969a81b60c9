/*
 * Keeps remote join records in memory, keyed by each record's key, and persists them through the
 * nStorage save and load cycle as a count followed by each record's externalised form. A separate
 * random-access status file holds 8-byte long values. allocateRJoinHandle hands out their offsets,
 * and getRJoinData and updateRJoin read or overwrite them. Saving, resetting or clearing the map
 * never touches the status file.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The remote join storage stores information about all the remote joins
 */
public class nRemoteJoinStorage extends nStorage {
  private final static String sFile = "rjoins.nst";

  private final String2ObjectOpenAddressingHashMap<cRemoteJoinInfo> rjoins = new String2ObjectOpenAddressingHashMap<>();
  private RandomAccessFile myRJoinData = null;

  /**
   * Creates the remote join storage
   * 
   * @param storeDir the directory prefix of the storage file
   */
  public nRemoteJoinStorage(String storeDir) {
    super(storeDir + sFile);

    // The status file path comes from the environment's data directory, not from storeDir, so it
    // is separate from the file nStorage saves to.
    final File f = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "rjoinStatus.nst");

    try {
      this.myRJoinData = fFile.openRandomAccessFile(f, "rw");
    } catch (Exception e) {
      fLogger.log.report(fLogger.sFailure, e);
    }
  }

  @Override
  public void close() {
    try {
      myRJoinData.close();
    } catch (IOException e) {
    }
  }

  public boolean containsRJoin(String rjid) {
    return rjoins.containsKey(rjid);
  }

  public cRemoteJoinInfo getRJoin(String rjid) {
    return rjoins.get(rjid);
  }

  public void addRJoin(cRemoteJoinInfo info) {
    try {
      rjoins.put(info.getKey(), info);
      if (cConstants.sJoinDebug) {
        fLogger.println(fLogger.sLog, "JoinDebug> Added Remote Join: key:" + info.getKey() + " Type:" + info.toString());
      }
    } catch (Exception e) {
      fLogger.log.report(fLogger.sFailure, e);
    }
    // The changed flag is set even when the put failed, so the next save still rewrites the map.
    setHasChanged();
  }

  public void removeRJoin(String rjid) {
    cRemoteJoinInfo toRemove = rjoins.remove(rjid);
    if (toRemove != null) {
      if (cConstants.sJoinDebug) {
        fLogger.println(fLogger.sLog, "JoinDebug> Deleted Remote Join: key:" + rjid);
      }
    } else {
      if (cConstants.sJoinDebug) {
        fLogger.println(fLogger.sLog, "JoinDebug> Unable to Deleted Remote Join: key:" + rjid);
      }
    }

    // Marks the storage changed whether or not a record was actually removed.
    setHasChanged();
  }

  public ArrayList<cRemoteJoinInfo> getRJoins() {
    return new ArrayList<cRemoteJoinInfo>(rjoins.values());
  }

  /**
   * Overwrites the 8-byte long at a byte offset, normally a handle returned by
   * allocateRJoinHandle.
   */
  public void updateRJoin(long position, long value) {
    synchronized (myRJoinData) {
      try {
        myRJoinData.seek(position);
        myRJoinData.writeLong(value);
      } catch (Exception e) {
        fLogger.log.report(fLogger.sFailure, e);
      }
    }
  }

  public long getRJoinData(long position) {
    synchronized (myRJoinData) {
      try {
        myRJoinData.seek(position);
        return myRJoinData.readLong();
      } catch (Exception e) {
        fLogger.log.report(fLogger.sFailure, e);
      }
    }
    // Reached only after a read error, so a 0 result cannot be told apart from a stored zero.
    return 0;
  }

  public long allocateRJoinHandle() {
    long handle = 0;

    synchronized (myRJoinData) {
      try {
        // The handle is the current file length, and writing a zero long there grows the file by 8
        // bytes; a 16-byte file yields handle 16 and becomes 24 bytes long. updateRJoin re-enters
        // the same monitor, so reading the length and writing happen as one step.
        handle = myRJoinData.length();
        updateRJoin(handle, 0);
      } catch (Exception e) {
        fLogger.log.report(fLogger.sFailure, e);
      }
    }

    return handle;
  }

  @Override
  public void reset() {
    // Only the in-memory map is emptied; the status file and the changed flag are left as they
    // are.
    rjoins.clear();
  }

  @Override
  public void clear() {
    rjoins.clear();
  }

  @Override
  public void saveState(fEventOutputStream out) throws IOException {
    // write current length
    out.writeInt(rjoins.size());
    for (cRemoteJoinInfo info : rjoins.values()) {
      info.writeExternal(out);
    }
  }

  @Override
  public void loadState(fEventInputStream in) throws IOException, ClassNotFoundException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      cRemoteJoinInfo rji = new cRemoteJoinInfo();
      rji.readExternal(in);
      try {
        // Loaded records are not marked as changed because they already match the file just read.
        rjoins.put(rji.getKey(), rji);
      } catch (Exception e) {
        fLogger.log.report(fLogger.sFailure, e);
      }
    }
  }
}
