/*
 * Builds a per-channel protobuf cache once, from descriptor byte arrays passed in at construction,
 * rather than from a watched directory. The constructor merges the byte arrays into one
 * FileDescriptorSet and resolves each file's dependencies into the inherited lookup map. Calls to
 * allocateProtobufBuilder then create one Builders entry per type key on first use.
 * allocateProtobufDict decodes qualifying published events into dictionaries by fetching the
 * channel's cache from ProtobufCacheLookup and borrowing a builder from it. The builder map is
 * guarded by the instance lock.
 */
package com.zalvavio.nirvana.server;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.config.cProtobufConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class ChannelLevelProtobufCache extends ProtobufCache {

    /**
     * Per-file (length, modification time) pairs from the last build; null until the first build
     * stores the collected map. This is separate from the private field of the same name in
     * ProtobufCache.
     */
    private HashMap<String, ArrayList<Long>> attributes = null;
 
    /**
     * Builder holders keyed by message type bytes. Private fields are not shared with subclasses,
     * so this map is distinct from ProtobufCache's own map.
     */
    private HashMap<ByteArrayWrapper, Builders> protobufMap;
    /**
     * Serialized FileDescriptorSet messages taken from the channel attributes. When null,
     * buildDescriptors returns early and leaves the lookup map untouched.
     */
    private final byte[][] protobufDescriptors;
    private static final boolean limitToOneMessage = false;

    /**
     * Overrides ProtobufCache.close, so closing a channel cache never clears the global instance's
     * attributes.
     */
    @Override
    public void close() {
        
    }
    
    /**
     * The implicit ProtobufCache constructor runs before this body. Each instance therefore also
     * schedules that class's descriptor-directory task and becomes the instance
     * ProtobufCache.getInstance returns.
     */
    public ChannelLevelProtobufCache(String protobufType, byte[][] protobufDescriptors) throws IOException, Descriptors.DescriptorValidationException {
    	this.protobufType = protobufType;
    	this.protobufDescriptors = protobufDescriptors;
        try {
            protobufMap = new HashMap<ByteArrayWrapper, Builders>();
        } catch (NullPointerException e) {
            fLogger.log.report(fLogger.sWarning, "Event type not found.");
        } 
        // Runs only once, since nothing in this class reschedules its own build. Changed channel
        // descriptors need a new instance, which ProtobufCacheLookup.rebuild creates.
        buildDescriptors();
    }


    /**
     * Follows the same sequence as ProtobufCache.buildDescriptors, minus the directory scan and
     * the descriptor-set file output. It collects, compares with the previous attributes, drops
     * stale builders, then rebuilds every descriptor into a fresh map and swaps it in.
     */
    private synchronized void buildDescriptors() {
        DescriptorProtos.FileDescriptorSet.Builder builder = DescriptorProtos.FileDescriptorSet.newBuilder();
        if (protobufDescriptors ==  null) {
        	return;
        }        
        // The returned map is always empty here, so only the merged builder carries information
        // forward.
        HashMap<String, ArrayList<Long>> tmpAttributes = CollectDescriptors(builder);
        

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
                            // Keys are file names from the attribute map, converted to bytes so
                            // they match the type-key form used by protobufMap.
                            protobufMap.remove(new ByteArrayWrapper(fStringByteConverter.convert(key)));                    
                    }
            }

        }

        // Stored before the descriptors are built, so this set of attributes becomes the baseline
        // even if building later fails.
        attributes = tmpAttributes;

        DescriptorProtos.FileDescriptorSet fileDescriptors = builder.build();

        HashMap<String, DescriptorProtos.FileDescriptorProto> fileDescriptorsByName = new HashMap<String, DescriptorProtos.FileDescriptorProto>();

        // Create a hashmap of all the descriptors found, stored by file name
        for (DescriptorProtos.FileDescriptorProto fdp : fileDescriptors.getFileList()) {
            fileDescriptorsByName.put(fdp.getName(), fdp);
        }

        HashMap<ByteArrayWrapper, Descriptors.Descriptor> tmp = new HashMap<ByteArrayWrapper, Descriptors.Descriptor>();
        // For each file, check the dependencies are satisfied and build descriptors
        for (DescriptorProtos.FileDescriptorProto fdp : fileDescriptors.getFileList()) {
            try {
                // Failures are caught per file, so one bad file leaves the descriptors already
                // added to tmp in place and the loop moves on.
                buildWithDependencies(fdp, fileDescriptorsByName, tmp);
            } catch (NullPointerException e) {
                fLogger.log.report(fLogger.sWarning, "Protocol buffer dependency for" + fdp.getName() +  " could not be found");
            } catch (Descriptors.DescriptorValidationException e) {
                fLogger.log.report(fLogger.sWarning, "Could not parse Protobuf descriptor file");
            } catch (UnsupportedEncodingException e) {
                fLogger.log.report(fLogger.sWarning, "Could not parse Protobuf descriptor file due to a unsupported encoding");
            }
        }
        // Readers of lookup switch from the old map to the fully built new one in a single
        // assignment.
        lookup = tmp;
    }

    /**
     * Merges each byte array into the shared builder. Protobuf appends the repeated file entries,
     * so three arrays of two files each yield six FileDescriptorProtos. An array that fails to
     * parse is logged and skipped.
     */
    private HashMap<String, ArrayList<Long>> CollectDescriptors(DescriptorProtos.FileDescriptorSet.Builder builder) {
        HashMap<String, ArrayList<Long>> tmpAttributes = new HashMap<String, ArrayList<Long>>();
        
        if (protobufDescriptors ==  null) {
        	return tmpAttributes;
        }
        
        for (byte[] b : protobufDescriptors) {
            try {
                builder.mergeFrom(b);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sWarning, "Non-descriptor file: " + new String(b)); //$NON-NLS-1$
            }    
        }
        
        return tmpAttributes;
    }
    
    /**
     * Decodes message-type 6 events when protobuf support and event filtering are on and this
     * cache has descriptors. The builder comes from the cache registered for the event's channel
     * id, which need not be this instance. An existing dictionary is not checked first, and an
     * invalid dictionary is discarded rather than set.
     */
    @Override
    public void allocateProtobufDict(nPublished event) {
        if (!cProtobufConfig.enabled) {
            return;
        }
        if (protobufDescriptors !=  null) {
            
            
            if (event.getHeader() != null) {
                if (cProtobufConfig.filterProtobufEvents && event.getHeader().getMessageType() == 6) {
                    
                    try
                    {
						ProtobufCache cache = ProtobufCacheLookup.getCache(event.getChannelAttributesId());
						
						DynamicMessage.Builder b = cache.allocateProtobufBuilder(event.getHeader().getType());					
						fProtobufDictionary dict =  new fProtobufDictionary(b, event.getData());
						// The builder is handed back right after decoding; how it is pooled
						// depends on the cache class that lent it.
						cache.deallocateProtobufBuilder(event.getHeader().getType(), b);
							
						if (dict.isValid()) {
							event.setDictionary(dict);
						}                     
                    } catch (Exception e) {
                        // Building the warning text reads the header and channel id again. A
                        // failure there is caught, so logging never lets an exception escape this
                        // method.
                        try
                        {
                            fLogger.log.report(fLogger.sWarning, "Could not allocate protobuf dictionary: " + e.getMessage() + 
                                " Type: " + Arrays.toString(event.getHeader().getType()) + " - Channel ID: " + event.getChannelAttributesId());
                            
                        }
                        catch (Exception ex)
                        {
                            fLogger.log.report(fLogger.sWarning, "Exception during protobuf allocation failure" );                               
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates the Builders entry for a type on first request and reuses it afterwards. An entry
     * removed by buildDescriptors is recreated here on the next request.
     */
    @Override    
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

    @Override
    public synchronized void deallocateProtobufBuilder(byte[] type, DynamicMessage.Builder builder) {
        // The type must have been allocated earlier through allocateProtobufBuilder, because the
        // entry is fetched without a null check.
        protobufMap.get(new ByteArrayWrapper(type)).deallocateBuilder(builder);

    }
   
    
    /**
     * Holds one builder per message type, created from the descriptor once one is available.
     */
    private class Builders {
        private Message.Builder builder;
        private final byte[] bytes;

        /**
         * If no descriptor is known yet, builder stays null and allocateBuilder retries the lookup
         * on each call.
         */
        Builders(byte[] builderBytes) {
            this.bytes = builderBytes;
            Descriptors.Descriptor descriptor = getDescriptor(bytes);
            if (descriptor != null) {
                builder = DynamicMessage.newBuilder(descriptor);
            } else {
                fLogger.log.report(fLogger.sInformative, "No descriptor for a received Protocol Buffer event");
            }
        }

        /**
         * Once a builder exists, every call returns that same object. Returns null while no
         * descriptor is known for the type bytes.
         */
        public synchronized DynamicMessage.Builder allocateBuilder() {
            if (builder == null) {
                Descriptors.Descriptor descriptor = getDescriptor(bytes);
                if (descriptor == null) {
                    return null;
                }

                builder = DynamicMessage.newBuilder(descriptor);
            }           
            return (DynamicMessage.Builder) builder;
        }

        public synchronized void deallocateBuilder(DynamicMessage.Builder b) {
            // The single shared builder is kept, nothing is pooled
        }
    }

}
