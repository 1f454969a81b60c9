/*
 * Persists a server's cluster request id and expiry time in a 16-byte memory-mapped status file
 * under the data directory, with the id at offset 0 and the expiry at offset 8. A single instance
 * is built when the class loads. Its constructor opens or creates the file, loads or defaults both
 * values, and registers the object as a scheduled task. Id changes go through a throttled write,
 * and each scheduled execute writes any id the throttle skipped. close writes the latest id,
 * flushes the mapping and releases the file, after which saveRequestId does nothing.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.nClusterIdFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Keeps track of ClusterRequestIDs, also stores other status information,
 * expiry etc
 * 
 */
public class ServerStateManager extends fScheduledTask implements nClusterIdFactory {
    //starts up and loads state when first constructed
    private static final ServerStateManager myInstance = new ServerStateManager();
    /**
     * Open handle on the status file; it is null before creation succeeds and after close, and
     * saveRequestId returns early whenever it is null.
     */
    private RandomAccessFile myStatusFile;
    private MappedByteBuffer myMap;
    /**
     * Tick value from fTimer that must be passed before saveRequestId writes again; close sets it
     * to 0 so its final write is not skipped.
     */
    private long myNextUpdate;
    private long myExpiryTime;

    private long myClusterRequestId;
    /**
     * Last id written to the map; execute compares it with the current id to catch writes the
     * throttle held back.
     */
    private long mySavedId;

    public static ServerStateManager getInstance(){
        return myInstance;
    }

    private ServerStateManager(){
        // The same path is rebuilt in save when the map is missing.
        File statusFile = new File(fEnvironment.getDataDir() + File.separator +
                "RealmSpecific" + File.separator +
                "RealmStatus.nst");
        createFile(statusFile);
        //start the status manager
        fThreadScheduler.getInstance().addTask(this, 1000l);
    }

    /**
     * Runs only while no file is open. The file always ends up exactly 16 bytes: a longer file is
     * deleted and recreated empty, any other length is treated as new and resized, and only a file
     * already 16 bytes long is loaded. I/O errors are logged and leave the map null.
     */
    private synchronized void createFile(File statusFile) {
          if(myStatusFile == null) {
                 try {
                        try {
                               myStatusFile = new RandomAccessFile(statusFile, "rw");
                        } catch (IOException ioe) {
                               // The first open fails when the RealmSpecific directory is absent,
                               // so the directory is created and the open is retried once.
                               statusFile.getParentFile().mkdirs();
                               myStatusFile = new RandomAccessFile(statusFile, "rw");
                        }
                        if (myStatusFile.length() > 16) {
                               myStatusFile.close();
                               statusFile.delete();
                               myStatusFile = new RandomAccessFile(statusFile, "rw");
                        }
                        boolean load = true;
                        if (myStatusFile.length() != 16) {
                               load = false;
                               myStatusFile.setLength(16);
                        }
                        // The mapping's position starts at 0, which load relies on for its
                        // relative reads.
                        myMap = myStatusFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 16);
                        if (load == true) {
                               load();
                        } else { // new file so set sensible defaults
                               if (myExpiryTime == 0) {
                                      // Defaults to now plus the unlicensed hours in milliseconds;
                                      // for example 2.5 hours adds 2.5 * 3,600,000 = 9,000,000 ms.
                                      // A value already set through setExpiryTime is kept.
                                      myExpiryTime = System.currentTimeMillis()+(long)(nRuntime.getLicenseManager().getUnLicensedHours()*60.0*60.0*1000.0);
                               }
                               fLogger.println("Setting expiry time to " + ((myExpiryTime - System.currentTimeMillis()) / 60000) + " minutes");
                               // Writes the current id, 0 for a fresh instance, and the expiry
                               // into the new file.
                               save();
                        }
                 } catch (final IOException io) {
                        fLogger.println(0, io);
                 }
          }
    }

    @Override
    public String getName() {
        return "Server state manager";
    }

    /**
     * Returns the server expiry time
     * @return the expiry time in ms
     */
    public long getExpiryTime(){
        return myExpiryTime;
    }
    
    /**
     * Sets the server expiry time
     * @param exTime the expiry time in ms
     */
    public void setExpiryTime(long exTime){
        // Not synchronized; the value reaches the file through save, which reopens the file if the
        // map is null.
        this.myExpiryTime = exTime;
        fLogger.println("Setting expiry time to " + ((myExpiryTime - System.currentTimeMillis())/60000) +" minutes");
        try {
            save();
        } catch(IOException ioe){
            fLogger.println(ioe);
        }
    }

    @Override
    public long reSchedule() {
        return 1000l;
    }

    public synchronized void close() {
        // Resetting the throttle makes the following saveRequestId write the current id whatever
        // the tick.
        myNextUpdate = 0;
        //save the id
        saveRequestId();
        try {
            // force pushes the mapped bytes to the file before the file is closed.
            myMap.force();
            myMap = null;
            if(myStatusFile != null) {
                   myStatusFile.close();
                   myStatusFile = null;
            }
        } catch(IOException ioe){
            fLogger.println(ioe);
        }
    }

    @Override
    public long getClusterRequestId() {
        return myClusterRequestId;
    }

    @Override
    public synchronized void setClusterRequestId(long id) {
        // Equal ids and ids of 0 or less are ignored, so this method never sets the stored id to
        // zero or below.
        if(myClusterRequestId != id){
            if(id > 0) {
               myClusterRequestId = id;
               saveRequestId();
            }
        }
    }

    @Override
    public synchronized long incrementClusterRequestId() {
        //dont need atomics here as this is synched
        ++myClusterRequestId;
        saveRequestId();
        return myClusterRequestId;
    }

    private synchronized void saveRequestId() {
    	   if( myStatusFile == null ) return;
    	   long tk = fTimer.getTicks();
        // Writes at most once per 50 ticks. For example, a write at tick 100 sets the next allowed
        // tick to 150, so an id change at tick 120 is left to execute.
        if(myNextUpdate < tk) {
            mySavedId = myClusterRequestId;
            myNextUpdate = tk + 50;
            myMap.putLong(0, myClusterRequestId);
        }
    }

    /**
     * Waits for the InstanceLock.lck file in RealmSpecific to be deleted, then creates it again
     * holding a creation date. Each failed delete while the file still exists sleeps 1000 ms, and
     * after the 60th wait the process exits with status 0. If the file disappears between tries,
     * the loop ends. Interrupts are swallowed and the loop goes on.
     */
    public void checkForOtherInstance(){
        final File file = new File(fEnvironment.getDataDir() + File.separator +
                "RealmSpecific" + File.separator +
                "InstanceLock.lck");
        if(file.exists()){
            int count = 0;
            while(!file.delete()){
                if(file.exists()){
                    try {
                        Thread.sleep(1000);
                        fLogger.println(fLogger.sAudit,"Waiting for previous instance to exit");
                        ++count;
                        if(count == 60){
                            fLogger.println(fLogger.sAudit,"Unable to remove instance lock "+file.toString()+" exiting");
                            System.exit(0);
                        }
                    } catch (InterruptedException iex){}
                } else {
                    break;
                }
            }
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(file,"rw");
            Date date = new Date();
            raf.writeBytes("Nirvana Realm Created " + date.toString());
        }catch (IOException ioe){
            fLogger.println(ioe);
            return;
        }
    }

    private void load() throws IOException {
        // The two relative reads take offset 0 and then offset 8, so they must stay in this order.
        myClusterRequestId = myMap.getLong();
        if(myStatusFile.length()>8){// has server expiry been saved?
            myExpiryTime = myMap.getLong();
            fLogger.println("Loaded expiry time to " + ((myExpiryTime - System.currentTimeMillis())/60000) +" minutes");
        }else{ //default expiry from the unlicensed hours
            myExpiryTime = System.currentTimeMillis()+(long)(nRuntime.getLicenseManager().getUnLicensedHours()*60.0*60.0*1000.0);
            fLogger.println("Defaulting expiry time to " + ((myExpiryTime - System.currentTimeMillis())/60000) +" minutes");
            save();
        }
    }

    private void save() throws IOException {
          // With no map the values are not written directly. createFile reopens the file and
          // either loads it, replacing the in-memory values, or saves them into a new file.
          if( myMap != null ) {
                 myMap.putLong(0, myClusterRequestId);
                 
                 myMap.putLong(8, myExpiryTime);                
          } else {
                 File statusFile = new File(fEnvironment.getDataDir() + File.separator +
                               "RealmSpecific" + File.separator +
                               "RealmStatus.nst");
                 createFile(statusFile);
    	   }
    }

    @Override
    public void execute() {
        //every 1 sec
        if(mySavedId != myClusterRequestId){
            saveRequestId();
        }
    }

    /**
     * For each argument naming a directory that holds RealmStatus.nst, builds a manager, prints
     * that file's path with the manager's cluster request id, and closes the manager.
     */
    public static void main(String[] args) {
       for( int i = 0; i < args.length; i++ ) {
          File f = new File(args[i] + "/RealmStatus.nst");
          if( f.exists() ) {
             ServerStateManager mgr = new ServerStateManager();
             System.err.println(f.getAbsolutePath() + " ClusterRequestID:" + mgr.getClusterRequestId() );
             mgr.close();
          }          
       }
       
    }
}
