/*
 * Keeps a global protobuf cache that periodically scans a configured directory of descriptor-set
 * files, rebuilds message descriptors when the files change, and hands out pooled DynamicMessage
 * builders per message type. A scheduled DescriptorFileChecker calls buildDescriptors. That method
 * merges every file into one FileDescriptorSet, writes the merged set to fdset.desc in the output
 * directory, drops builders whose source file changed, and replaces the inherited lookup map.
 * Published events of message type 6 are decoded into dictionaries with a borrowed builder, which
 * is then returned to its per-type pool. Builder maps and build steps run under the instance lock.
 */
package com.zalvavio.nirvana.server;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.config.cProtobufConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class ProtobufCache extends fProtobufCache {

    
    /**
     * Set by every constructor call, subclass constructors included, so the most recently
     * constructed instance wins.
     */
    private static ProtobufCache myInstance;
    
    /**
     * Maps each descriptor file name to [length, lastModified] from the previous scan. Null means
     * the next scan treats every file as new.
     */
    private HashMap<String, ArrayList<Long>> attributes = null;
 
    /**
     * Per-type builder pools, keyed by the type bytes carried in event headers.
     */
    private HashMap<ByteArrayWrapper, Builders> protobufMap;
    /**
     * Not set in this class; ChannelLevelProtobufCache fills it from the channel attributes.
     */
    protected String protobufType;


    /**
     * Creates the instance on demand only when event filtering is on; otherwise it returns
     * whatever a constructor last stored, possibly null. The exception thrown after creation is
     * caught at once, so the new instance is still returned and only a warning and a stack trace
     * are emitted.
     */
    public static ProtobufCache getInstance() {
		if (myInstance == null && cProtobufConfig.filterProtobufEvents) {
			try {
				System.err
						.println("Protobuf creation occured too early !!!!!!");
				myInstance = new ProtobufCache();
				throw new Exception("Too Early!!!");
			} catch (Exception e) {
				fLogger.log.report(fLogger.sWarning,
						"Unable to create protobuf cache object");
				e.printStackTrace();

			}
		}
		return myInstance;
	}

    /**
     * Clears the singleton's attributes, not this instance's. The next scheduled scan then skips
     * the equality shortcut and rebuilds the lookup map from the files on disk.
     */
    public void close() {
        
    	if (getInstance() != null)
    	{
    		getInstance().attributes = null;
    	}
    }
    
    /**
     * Only registers the directory checker with the thread scheduler. The first scan happens when
     * that task first runs, not here.
     */
    public ProtobufCache() throws IOException, Descriptors.DescriptorValidationException {
        try {
            DescriptorFileChecker dfc = new DescriptorFileChecker();
            protobufMap = new HashMap<ByteArrayWrapper, Builders>();
            fThreadScheduler.getInstance().addTask(dfc, 10);
            myInstance = this;
        } catch (NullPointerException e) {
            fLogger.log.report(fLogger.sWarning, "Event type not found.");
        } 
    }

    /**
     * Scheduled task that rescans the descriptor directory at the configured update interval.
     */
    private class DescriptorFileChecker extends fScheduledTask {

        @Override
        public long reSchedule() {
            if( !cProtobufConfig.enabled){
                return -1;
            }
            return cProtobufConfig.updateDescriptorsInterval;
        }

        @Override
        public String getName() {            
            return "ProtoBuf file descriptor monitor";
        }

        public void execute() {
            if( !cProtobufConfig.enabled){
                return;
            }

            // Always calls ProtobufCache's private buildDescriptors, even when the outer object is
            // a subclass, because private methods are not overridden.
            buildDescriptors();
        }
    }

    /**
     * Scans the files and returns early if nothing changed since the previous scan. Otherwise it
     * evicts builders for changed or removed files, writes the merged set, then rebuilds all
     * descriptors into a new map. Returns without touching the cache when the input directory does
     * not exist.
     */
    private synchronized void buildDescriptors() {
        DescriptorProtos.FileDescriptorSet.Builder builder = DescriptorProtos.FileDescriptorSet.newBuilder();
        File descriptorDir = new File(cProtobufConfig.getProtobufDescInDir());
        if (!descriptorDir.exists()) {
            return;
        }        
        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, "Checking Protocol Buffer descriptor files for changes"); //$NON-NLS-1$
        }
        HashMap<String, ArrayList<Long>> tmpAttributes = CollectDescriptors(descriptorDir, builder);
        

        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, "Finished checking Protocol Buffer descriptor files for changes"); //$NON-NLS-1$
        }

        // Check for changed descriptors 
        // Go through the original (i.e. unchanged) hashmap, and check against the new one
        if (attributes != null) {
            
            
            if (tmpAttributes.equals(attributes)) { 
                // They are equal, so no changes have been made and nothing needs to be done
                return;
            }

            Set<String> keys = attributes.keySet();
            for (String key : keys) 
            {
                ArrayList<Long> list1 = attributes.get(key);
                ArrayList<Long> list2 = tmpAttributes.get(key);
                // Only remove values from the lookup cache if the values have changed
                if (list2 == null || 
                    (list1 != null && (list1.get(0).longValue() != list2.get(0).longValue() || list1.get(1).longValue() != list2.get(1).longValue()))) {
                            // Example: a file whose recorded length goes from 120 to 140 removes
                            // the builder entry keyed by the bytes of that file's name; entries
                            // under other keys stay pooled.
                            protobufMap.remove(new ByteArrayWrapper(fStringByteConverter.convert(key)));                    
                    }
            }

        }

        // Stored before the new set is written and built, so the same files are not reprocessed on
        // the next scan even if building fails.
        attributes = tmpAttributes;

        DescriptorProtos.FileDescriptorSet fileDescriptors = builder.build();

        HashMap<String, DescriptorProtos.FileDescriptorProto> fileDescriptorsByName = new HashMap<String, DescriptorProtos.FileDescriptorProto>();

        // Create a hashmap of all the descriptors found, stored by file name
        for (DescriptorProtos.FileDescriptorProto fdp : fileDescriptors.getFileList()) {
            fileDescriptorsByName.put(fdp.getName(), fdp);
        }

        FileOutputStream fos = null;
        try {
           
            // The merged set is rewritten to fdset.desc in the output directory on every change. A
            // failed write is logged and does not stop the descriptor build below.
            fos = new FileOutputStream(cProtobufConfig.getProtobufDescSetOutDir() + "/fdset.desc");
            try {
                fos.write(fileDescriptors.toByteArray());
            } finally {
                // Closed in finally, so a failed write does not leave the stream open.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            fLogger.log.report(fLogger.sWarning, "Descriptor file could not be found");
        } catch (IOException e) {
            fLogger.log.report(fLogger.sWarning, "Unable to read descriptor file");
        }

        // Descriptors go into a fresh map, so lookup is replaced only after every file has been
        // processed.
        HashMap<ByteArrayWrapper, Descriptors.Descriptor> tmp = new HashMap<ByteArrayWrapper, Descriptors.Descriptor>();
        // For each file, check the dependencies are satisfied and build descriptors
        for (DescriptorProtos.FileDescriptorProto fdp : fileDescriptors.getFileList()) {
            try {
                // Each file is handled on its own; a failing file is logged and the remaining
                // files are still added to tmp.
                buildWithDependencies(fdp, fileDescriptorsByName, tmp);
            } catch (NullPointerException e) {
                fLogger.log.report(fLogger.sWarning, "Protocol buffer dependency for" + fdp.getName() +  " could not be found");
            } catch (Descriptors.DescriptorValidationException e) {
                fLogger.log.report(fLogger.sWarning, "Could not parse Protobuf descriptor file");
            } catch (UnsupportedEncodingException e) {
                fLogger.log.report(fLogger.sWarning, "Could not parse Protobuf descriptor file due to a unsupported encoding");
            }
        }
        lookup = tmp;
    }

    /**
     * Walks the directory recursively, merging every regular file into the builder and recording
     * its length and modification time by file name. Files with the same name in different
     * subdirectories share one attribute key, and the later one overwrites the earlier. Any
     * exception for an entry, including a parse failure, is logged and the walk moves on to the
     * next entry.
     */
    private HashMap<String, ArrayList<Long>> CollectDescriptors(File dir, DescriptorProtos.FileDescriptorSet.Builder builder) {
        HashMap<String, ArrayList<Long>> tmpAttributes = new HashMap<String, ArrayList<Long>>();
        
        if (dir == null) {
            return tmpAttributes;
        }
        
        // listFiles returns null when the path is not a directory or cannot be read.
        if (dir.listFiles() == null) {
            return tmpAttributes;
        }
        
        for (File f : dir.listFiles()) {
            try {
                if (f.isDirectory()) {
                    tmpAttributes.putAll(CollectDescriptors(f,builder));
                } else {
                    // File length and modification time
                    ArrayList<Long> list = new ArrayList<Long>();
                    list.add(f.length());
                    list.add(f.lastModified());
                    tmpAttributes.put(f.getName(), list);
                    // Attributes are recorded before parsing, so an unparseable file still counts
                    // for change detection.
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        builder.mergeFrom(fis);
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception e) {
                fLogger.log.report(fLogger.sWarning, "Non-descriptor file: " + f.getName()); //$NON-NLS-1$
            }
        }
        return tmpAttributes;
    }
    
    /**
     * Only nPublished events are decoded; other event types are ignored.
     */
    @Override
    public void allocateProtobufDict(fBaseEvent published) {
   		if (published instanceof nPublished) {
   			allocateProtobufDict((nPublished) published);
    	}
    }
    
    /**
     * Decodes message-type 6 events when protobuf support and event filtering are on, skipping
     * events that already carry a dictionary. The builder is borrowed from this cache's pool and
     * returned right after decoding. An exception is printed, and the event is left without a
     * dictionary.
     */
    public void allocateProtobufDict(nPublished event) {
        if (!cProtobufConfig.enabled) {
            return;
        }
        if (event.getHeader() != null) {
            if (cProtobufConfig.filterProtobufEvents && event.getHeader().getMessageType() == 6) {                    
            	if (event.getDictionary() != null)
            	{
            		return;
            	}
                try {
                    DynamicMessage.Builder b = allocateProtobufBuilder(event.getHeader().myType);
                    fProtobufDictionary dict =  new fProtobufDictionary(b, event.getData());                    
                    deallocateProtobufBuilder(event.getHeader().myType, b);
                    event.setDictionary(dict);
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            }
        }
    }

    @Override    
    public void deallocateProtobufDict(fBaseEvent event) {
        if (!cProtobufConfig.enabled) {
            return;
        }
        if (event == null) {
            return;
        }
        
        
        if (event.getDictionary() != null && event.getDictionary().isTransient() && !cProtobufConfig.cacheEventFilter ) {
        
            event.setDictionary(null);
            
        }
    }

    /**
     * Returns a builder for the given type bytes, creating the type's pool on first request.
     * Returns null when no descriptor is known for the type.
     */
    public synchronized DynamicMessage.Builder allocateProtobufBuilder(byte[] bytes) {
        ByteArrayWrapper baw = new ByteArrayWrapper(bytes);
        if (protobufMap == null) {
            protobufMap = new HashMap<ByteArrayWrapper, Builders>();
        }

        if (protobufMap.containsKey(baw)) {
            return protobufMap.get(baw).allocateBuilder();
        }

        Builders b = new Builders(bytes);

        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, "Created Protocol Buffer builder for " + new ByteArrayWrapper(bytes).toString()); //$NON-NLS-1$
        }
        protobufMap.put(baw, b);
        return protobufMap.get(baw).allocateBuilder();
    }

    /**
     * The type must already have a pool from allocateProtobufBuilder, because the entry is fetched
     * without a null check.
     */
    public synchronized void deallocateProtobufBuilder(byte[] type, DynamicMessage.Builder builder) {
        protobufMap.get(new ByteArrayWrapper(type)).deallocateBuilder(builder);

    }

    public String getProtobufType(){
    	return protobufType;
    }
    
    /**
     * Pool of builders for one message type. Once a descriptor is available, it is filled with
     * minimumProtobufBuilders clones of a fresh builder.
     */
    private class Builders {
        private LinkedList<DynamicMessage.Builder> builders;
        private final byte[] bytes;
        /**
         * Counts copies handed out because the pool was down to its last builder.
         */
        public long createdBuilderOnFly;
        /**
         * Counts returned builders that were discarded because the pool was over its maximum.
         */
        public long destroyedBuilderBlewMax;
        Builders(byte[] bytes) {
            this.bytes = bytes;
            Descriptors.Descriptor descriptor = getDescriptor(this.bytes);
            if (descriptor != null) {
                builders = new LinkedList<DynamicMessage.Builder>();
                DynamicMessage.Builder b = DynamicMessage.newBuilder(descriptor);
                for (int i = 0; i < cProtobufConfig.minimumProtobufBuilders; i++)
                    builders.add(b.clone());
            } else {
                fLogger.log.report(fLogger.sInformative, "No descriptor for a received Protocol Buffer event");
            }
        }

        public synchronized DynamicMessage.Builder allocateBuilder() {
            // A missing descriptor at construction leaves builders null, so each allocation
            // retries the descriptor lookup until one is found.
            if (builders == null) {
                Descriptors.Descriptor descriptor = getDescriptor(bytes);
                if (descriptor == null) {
                    return null;
                }

                builders = new LinkedList<DynamicMessage.Builder>();
                DynamicMessage.Builder b = DynamicMessage.newBuilder(descriptor);
                for (int i = 0; i < cProtobufConfig.minimumProtobufBuilders; i++)
                    builders.add(b.clone());
            }

            // Keep the last pooled builder and hand out a copy of it
            if (builders.size() == 1) {
                createdBuilderOnFly++;
                return builders.getFirst().clone();
            }
            // Example with minimumProtobufBuilders = 3: the first two calls remove pooled
            // builders, leaving one. The third and later calls get clones of that last builder
            // until builders are returned.
            return builders.removeFirst();
        }

        /**
         * Returned builders go to the end of the pool. The size check runs before adding, so with
         * maximumProtobufBuilders = 4 a pool of 4 grows to 5, and only a pool of 5 or more
         * discards. Null builders, and types whose pool was never created, are ignored.
         */
        public synchronized void deallocateBuilder(DynamicMessage.Builder b) {
        	if ((builders != null) && (b != null))
        	{
        		if (builders.size() > cProtobufConfig.maximumProtobufBuilders)
        		{
        			destroyedBuilderBlewMax++;
        		}else
        		{
        			builders.addLast(b);
        		}
        	}
        }
    }



}
