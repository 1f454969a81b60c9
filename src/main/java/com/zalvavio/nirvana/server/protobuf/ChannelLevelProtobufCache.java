/*
 * Keeps one lazily created DynamicMessage builder per message type key, backed by descriptors
 * parsed from raw FileDescriptorSet bytes given at construction. The constructor stores the byte
 * arrays and runs buildDescriptors. That method merges the arrays into one set, resolves each file
 * through the inherited buildWithDependencies, and stores the resulting map in the inherited
 * lookup field. allocateProtobufBuilder wraps the requested type bytes as a map key and creates a
 * ChannelBuilders entry on first use. That entry resolves its descriptor through getDescriptor and
 * keeps one builder, which is handed back on every later call for the same type.
 */
package com.zalvavio.nirvana.server.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.server.nConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is a cache of Protocol Buffer schemas
 * built from the supplied Protocol Buffer descriptors.
 *
 */
public class ChannelLevelProtobufCache extends fProtobufCache
{
    /**
     * Filled lazily by allocateProtobufBuilder in insertion order; buildDescriptors removes
     * entries whose attributes changed between builds.
     */
    private Map<ByteArrayWrapper, ChannelBuilders> protobufMap;
    /**
     * Attributes from the last build; null until buildDescriptors gets past its null check, then
     * compared with the next build to decide which cached builders to drop.
     */
    private Map<String, ArrayList<Long>> attributes = null;
    private final byte[][] protobufDescriptors;
    
    /**
     * Nothing to release.
     */
	public void close() 
    {
	}

    /**
     * Constructor
     * @param protobufType the protobuf message type used on the initialisation.
     * @param protobufDescriptors list of Protocol Buffer descriptors
     */
    ChannelLevelProtobufCache(String protobufType, byte[][] protobufDescriptors)
    {
    	this.protobufDescriptors = protobufDescriptors;
        try
        {
            protobufMap = new LinkedHashMap<ByteArrayWrapper, ChannelBuilders>();
        }
        catch(NullPointerException e)
        {
            nConstants.logger.warn("Event type not found.");
        }
        // Must run after protobufMap exists, because a build that finds changed attributes removes
        // entries from it.
        buildDescriptors();
    }

    /**
     * This method extracts the proto file descriptors from the supplied descriptors
     * and generates look up map
     */
    private synchronized void buildDescriptors()
    {
        DescriptorProtos.FileDescriptorSet.Builder fds = DescriptorProtos.FileDescriptorSet.newBuilder();

        // With null descriptors the method returns before touching attributes or lookup.
        if (protobufDescriptors == null)
        {
            return;
        }

        // Merges every array into fds as a side effect; the map returned by CollectDescriptors is
        // created empty and nothing adds to it.
        Map<String, ArrayList<Long>> newFiles = CollectDescriptors(fds);
        
        if (nConstants.logger.isDebugEnabled())
        {
        	nConstants.logger.debug("Finished checking Protocol Buffer descriptor files for changes");
        }
        
        if (attributes != null)
        {
            // Equal attribute maps mean nothing changed, so the previous lookup and cached
            // builders stay in place.
            if(newFiles.equals(attributes))
            {
                return;
            }
            else
            {
                Set<String> keys = attributes.keySet();
                for(String key: keys)
                {
                    ArrayList<Long> value1 = attributes.get(key);
                    ArrayList<Long> value2 = newFiles.get(key);

                    // An entry is dropped when its key is gone from the new map, or when either of
                    // its first two longs differs; e.g. old [10, 20] against new [10, 21] removes
                    // the builder stored under the key's converted bytes. Each list must hold at
                    // least two values.
                    if(value2 == null || (value1 != null &&
                            (value1.get(0).longValue() != value2.get(0).longValue() || value1.get(1).longValue() != value2.get(1).longValue())))
                    {
                        protobufMap.remove(new ByteArrayWrapper(fStringByteConverter.convert(key)));
                    }
                }
            }
        }
        else
        {
        	//there are no prior files.  Do nothing.
        } 
        // Recorded before the files are resolved, so a later resolution failure still leaves these
        // attributes as the baseline for the next comparison.
        attributes = newFiles;

        DescriptorProtos.FileDescriptorSet descriptorSet = fds.build();

        // Name index used when resolving dependencies; a repeated file name keeps the last proto
        // merged.
        Map<String, DescriptorProtos.FileDescriptorProto> nameToProto = new LinkedHashMap<String, DescriptorProtos.FileDescriptorProto>();
        for(DescriptorProtos.FileDescriptorProto file: descriptorSet.getFileList())
        {
            nameToProto.put(file.getName(), file);
        }

        Map<String, Descriptors.FileDescriptor> nameToDescriptor = new LinkedHashMap<String, Descriptors.FileDescriptor>();
        for(DescriptorProtos.FileDescriptorProto fileProto: descriptorSet.getFileList())
        {
            try
            {
                // A failure affects only this file: it is logged and the loop moves on to the next
                // file.
                buildWithDependencies(fileProto, nameToProto, nameToDescriptor);
            }
            catch(NullPointerException e)
            {
                nConstants.logger.warn("Protocol buffer dependency for" + fileProto.getName() + " could not be found");
            }
            catch (Descriptors.DescriptorValidationException e) 
            {
                nConstants.logger.warn("Could not parse Protobuf descriptor file");
            }
        }
        lookup = nameToDescriptor;
    }

    /**
     * Merges all supplied descriptors into the FileDescriptorSet builder.
     *
     * @param fds the file descriptor set the protobuf descriptors (if any) are merged into.
     * @return a new, empty map of descriptor attributes
     */
	private Map<String, ArrayList<Long>> CollectDescriptors(DescriptorProtos.FileDescriptorSet.Builder fds) 
	{
        // Returned unchanged; only fds is modified by this method.
        Map<String, ArrayList<Long>> newFiles = new LinkedHashMap<String, ArrayList<Long>>();

        if (protobufDescriptors == null)
        {
            return newFiles;
        }
        
		for(byte[] d : protobufDescriptors)
		{
		    try
		    {
		        // FileDescriptorSet's file field is repeated, so each merge appends that array's
		        // files to those already gathered; an array that fails to parse is logged as text
		        // and skipped.
		        fds.mergeFrom(d); // fds is a FileDescriptorSet proto message builder
		    }
		    catch(Exception e)
		    {
		        nConstants.logger.warn("Non-descriptor file: " + new String(d));
		    }
		}

		return newFiles;
	}


	@Override
    public synchronized DynamicMessage.Builder allocateProtobufBuilder(byte[] type)
    {
        ByteArrayWrapper byteArray = new ByteArrayWrapper(type);
        if(protobufMap.containsKey(byteArray))
        {
            // Cache hit: reuse the entry's builder, which is null while no descriptor has been
            // found.
            return protobufMap.get(byteArray).allocateBuilder();
        }
        else
        {
            // Created under this method's lock, so concurrent callers end up with one entry per
            // distinct key.
            ChannelBuilders m = new ChannelBuilders(type);
            if(nConstants.logger.isDebugEnabled())
            {
                nConstants.logger.debug("Created Protocol Buffer builder for " + new ByteArrayWrapper(type).toString());
            }
            protobufMap.put(byteArray, m);
            return m.allocateBuilder();
        }
    }

    /**
     * Empty: the builder stays owned by its ChannelBuilders entry for reuse.
     */
    @Override
    public synchronized void deallocateProtobufBuilder(byte[] type, DynamicMessage.Builder dm)
    {
    }
    
    private class ChannelBuilders
    {
    	/**
    	 * Created once per type and returned to every caller of that type, so all of them work on
    	 * the same builder object.
    	 */
    	private Message.Builder builder;
        private final byte[] bytes;
        
        ChannelBuilders(byte[] bytes)
        {
            this.bytes = bytes;
            Descriptors.Descriptor descriptor = getDescriptor(this.bytes);
            // A missing descriptor is not fatal; builder stays null and allocateBuilder retries
            // the lookup.
            if (descriptor != null)
            {
            	builder = DynamicMessage.newBuilder(descriptor);
            }
            else
            {
            	nConstants.logger.info("No descriptor for a received Protocol Buffer event");
            }
        }
        
        private synchronized DynamicMessage.Builder allocateBuilder()
        {
        	if (builder == null)
        	{
                Descriptors.Descriptor descriptor = getDescriptor(this.bytes);
                if (descriptor == null)
                {
                	return null;
                }
                else
                {
                 	builder = DynamicMessage.newBuilder(descriptor);
                }
        	}
            // The cast holds because builder is only ever assigned results of
            // DynamicMessage.newBuilder.
            return (DynamicMessage.Builder) builder;
        }
    }
   
}
