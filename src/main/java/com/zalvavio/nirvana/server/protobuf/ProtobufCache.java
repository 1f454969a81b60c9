/*
 * Caches, per message type, the Descriptors.Descriptor found for that type's bytes, and hands out
 * a new DynamicMessage builder from it on each request. Construction records the type name and the
 * raw descriptor arrays. buildDescriptors then merges the arrays into one FileDescriptorSet,
 * resolves every file with the inherited buildWithDependencies, and stores the name-to-descriptor
 * map in the inherited lookup field. allocateProtobufBuilder creates a Builders entry per type key
 * on first request, and deallocateProtobufBuilder relies on that entry already existing.
 */
package com.zalvavio.nirvana.server.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.server.nConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * This class is a cache of Protocol Buffer schemas
 * built from the supplied Protocol Buffer descriptors.
 *
 */
public class ProtobufCache extends fProtobufCache
{
    /**
     * Entries per wrapped type key, created on demand; allocateProtobufBuilder recreates the map
     * itself if it is null.
     */
    private HashMap<ByteArrayWrapper, Builders> protobufMap;
    /**
     * Attributes from the previous build, null before the first; a change drops the affected
     * entries.
     */
    private HashMap<String, ArrayList<Long>> attributes = null;
    private final byte[][] protobufDescriptors;
    /**
     * Type name given at construction; read back only through getProtobufType.
     */
    protected String protobufType;

    /**
     * Constructor
     * @param protobufType the protobuf message type used on the initialisation.
     * @param protobufDescriptors list of Protocol Buffer descriptors
     */
    public ProtobufCache(String protobufType, byte[][] protobufDescriptors) throws IOException, Descriptors.DescriptorValidationException
    {
        this.protobufType = protobufType;
        this.protobufDescriptors = protobufDescriptors;
        try
        {
            protobufMap = new HashMap<ByteArrayWrapper, Builders>();
        }
        catch(NullPointerException e)
        {
            nConstants.logger.warn("Event type not found.");
        }
        // Needs protobufMap and protobufDescriptors set first, since the build reads the arrays
        // and may remove map entries.
        buildDescriptors();
    }

    public String getProtobufType()
    {
        return protobufType;
    }

    /**
     * This method extracts the proto file descriptors from the supplied descriptors
     * and generates look up map
     */
    private synchronized void buildDescriptors()
    {
        DescriptorProtos.FileDescriptorSet.Builder fds = DescriptorProtos.FileDescriptorSet.newBuilder();

        // Null descriptors end the build early, leaving attributes null and lookup untouched.
        if (protobufDescriptors == null)
        {
            return;
        }

        HashMap<String, ArrayList<Long>> newFiles = CollectDescriptors(fds);
        
        if (nConstants.logger.isDebugEnabled())
        {
        	nConstants.logger.debug("Finished checking Protocol Buffer descriptor files for changes");
        }
        
        if (attributes != null)
        {
            // Unchanged attributes keep the previous lookup and all cached entries.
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

                    // An old key missing from the new map, or a change in its first or second long
                    // (e.g. [5, 7] becoming [5, 8]), removes the entry stored under the key's
                    // converted bytes. Lists must have at least two elements.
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
        attributes = newFiles;

        DescriptorProtos.FileDescriptorSet descriptorSet = fds.build();

        // Name-to-proto index for dependency resolution; HashMap keeps no order, and a duplicate
        // name keeps the last file.
        HashMap<String, DescriptorProtos.FileDescriptorProto> nameToProto = new HashMap<String, DescriptorProtos.FileDescriptorProto>();
        for(DescriptorProtos.FileDescriptorProto file: descriptorSet.getFileList())
        {
            nameToProto.put(file.getName(), file);
        }

        HashMap<String, Descriptors.FileDescriptor> nameToDescriptor = new HashMap<String, Descriptors.FileDescriptor>();
        for(DescriptorProtos.FileDescriptorProto fileProto: descriptorSet.getFileList())
        {
            try
            {
                // Errors are handled per file: each is logged, then the next file is tried, so one
                // bad file does not block the rest.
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
	private HashMap<String, ArrayList<Long>> CollectDescriptors(DescriptorProtos.FileDescriptorSet.Builder fds) 
	{
		
        // Nothing is added to this map, so callers get it back empty; the useful output is what
        // gets merged into fds.
        HashMap<String, ArrayList<Long>> newFiles = new HashMap<String, ArrayList<Long>>();

        if (protobufDescriptors == null)
        {
            return newFiles;
        }
        for(byte[] d : protobufDescriptors)
        {
            try
            {
                // FileDescriptorSet's file field is repeated, so each merge appends this array's
                // files to those already in fds.
                fds.mergeFrom(d); // fds is a FileDescriptorSet proto message builder
            }
            catch(Exception e)
            {
                // An array that is not a descriptor set is logged by decoding its bytes with the
                // platform charset, then skipped.
                nConstants.logger.warn("Non-descriptor file: " + new String(d));
            }
        }
		return newFiles;
	}


	@Override
    public synchronized DynamicMessage.Builder allocateProtobufBuilder(byte[] type)
    {
		DynamicMessage.Builder builder =null;
        ByteArrayWrapper byteArray = new ByteArrayWrapper(type);
        // Recreates the map when it is null, so allocation can still go ahead.
        if (protobufMap == null)
        {
        	 protobufMap = new HashMap<ByteArrayWrapper, Builders>();
        }
        	
        if(protobufMap.containsKey(byteArray))
        {
            builder = protobufMap.get(byteArray).allocateBuilder();
        }
        else
        {
            // Creating the entry looks up the descriptor once; if that fails, each later
            // allocateBuilder call tries again.
            Builders m = new Builders(type);
            if(nConstants.logger.isDebugEnabled())
            {
                nConstants.logger.debug("Created Protocol Buffer builder for " + new ByteArrayWrapper(type).toString());
            }
            protobufMap.put(byteArray, m);
            // Reads back the entry just stored, so a new key gives the same kind of result as a
            // cache hit: a new builder or null.
            builder = protobufMap.get(byteArray).allocateBuilder();
        }
        return builder;
    }

    @Override
    public synchronized void deallocateProtobufBuilder(byte[] type, DynamicMessage.Builder dm)
    {
		// Precondition: this type was allocated before; otherwise get returns null and the call
		// throws NullPointerException. The release itself does nothing.
		protobufMap.get(new ByteArrayWrapper(type)).deallocateBuilder(dm);
    }
    
    private class Builders
    {
    	/**
    	 * Kept once found; stays null until getDescriptor returns one for these bytes.
    	 */
    	private Descriptors.Descriptor descriptor;
        private final byte[] bytes;
        
        Builders(byte[] bytes)
        {
            this.bytes = bytes;
            descriptor = getDescriptor(this.bytes);
            if (descriptor == null)
            {
            	nConstants.logger.info("No descriptor for a received Protocol Buffer event");
            }
        }
        
        public synchronized DynamicMessage.Builder allocateBuilder()
        {
        	// The descriptor lookup is retried on each allocation, and null is returned until one
        	// exists. Every caller gets a new, empty builder.
        	if (descriptor == null)
        	{
                descriptor = getDescriptor(this.bytes);
                if (descriptor == null)
                {
                	return null;
                }
        	}
            return DynamicMessage.newBuilder(descriptor);
        }

        /**
         * Each allocation gets a new builder, so releasing one does nothing.
         */
        public synchronized void deallocateBuilder(DynamicMessage.Builder builder)
        {
        	//Dont do anything 
        }

    }
}
