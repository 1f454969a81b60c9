/*
 * Keeps one protobuf descriptor cache per channel name, built from raw serialized descriptor byte
 * arrays. getInstance creates a cache the first time a channel is seen, and the constructor fills
 * it at once through RemoteDescriptorChecker.execute, which calls buildDescriptors.
 * buildDescriptors merges every byte array into one FileDescriptorSet, indexes its files by name
 * and builds each file with its dependencies into a fresh lookup map. That map then replaces the
 * inherited lookup in one assignment.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class nChannelLevelProtobufCache extends nProtobufCache
{
	/**
	 * Maps a channel name to its cache; after the first call for a channel, later descriptors
	 * passed for that name are not used.
	 */
	private static Map<String, nChannelLevelProtobufCache> myInstances = new HashMap<String, nChannelLevelProtobufCache>();
    private byte[][] protobufDescriptors;
    private HashMap<String, ArrayList<Long>> attributes = null;

    public static nChannelLevelProtobufCache getInstance(String channelName, byte[][] descriptors)
    {
    	// If the constructor throws, nothing is stored and the final get returns null for this
    	// channel.
    	if(myInstances.get(channelName) == null)
    	{
    		try
    		{
    			nChannelLevelProtobufCache instance = new nChannelLevelProtobufCache(descriptors);
    	        myInstances.put(channelName, instance);
    	        return instance;
    		}
    		catch (Exception e)
    		{
    			fLogger.log.report(fLogger.sWarning,"Unable to create protobuf cache object");
			}
    	}
        return myInstances.get(channelName);
    }
    
    private nChannelLevelProtobufCache(byte[][] descriptors)
    {
        // An empty lookup is installed first, so the cache still has a map when building returns
        // early or a NullPointerException is caught.
        this.setLookup(new HashMap<ByteArrayWrapper, Descriptors.Descriptor>());
        try
        {
            nChannelLevelProtobufCache.RemoteDescriptorChecker checker = new nChannelLevelProtobufCache.RemoteDescriptorChecker(descriptors, this);
            // execute is called directly here, so buildDescriptors runs on the calling thread
            // before the constructor continues.
            checker.execute();
            buildDescriptors(descriptors);
        }
        catch (NullPointerException e)
        {
            fLogger.log.report(fLogger.sWarning,"Event type not found.");
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void buildDescriptors(byte[][] protobufDescriptors)
    {
        this.protobufDescriptors = protobufDescriptors;

        DescriptorProtos.FileDescriptorSet.Builder fdsb = DescriptorProtos.FileDescriptorSet.newBuilder();
       
        // With null input the field is set to null and the existing lookup is left unchanged.
        if (protobufDescriptors == null)
        {
            // No descriptors found
            return;
        }
        
        HashMap<String, ArrayList<Long>> result = CollectDescriptors(fdsb);

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.log.report(fLogger.sSuccess,"Finished checking Protocol Buffer descriptor files for changes");

        // When the collected result equals the stored attributes, the rebuild is skipped and the
        // current lookup stays in place.
        if (attributes != null && result.equals(attributes))
        {
            return;
        }
        attributes = result;
        DescriptorProtos.FileDescriptorSet descriptorSet = fdsb.build();

        // The name index lets buildWithDependencies resolve each dependency by its file name
        // within the same merged set.
        HashMap<String, DescriptorProtos.FileDescriptorProto> protosByName = new HashMap<String, DescriptorProtos.FileDescriptorProto>();
        for (DescriptorProtos.FileDescriptorProto proto : descriptorSet.getFileList())
        {
            protosByName.put(proto.getName(), proto);
        }

        HashMap<ByteArrayWrapper, Descriptors.Descriptor> newlookup = new HashMap<ByteArrayWrapper, Descriptors.Descriptor>();

        for (DescriptorProtos.FileDescriptorProto proto : descriptorSet.getFileList())
        {
            // A failure for one file is logged and the loop goes on, so newlookup keeps the
            // descriptors built from the other files.
            try
            {
                this.buildWithDependencies(proto, protosByName, newlookup);
            }
            catch (NullPointerException e)
            {
                fLogger.log.report(fLogger.sWarning,"Protocol buffer dependency for" + proto.getName() + " could not be found");
            }
            catch (Descriptors.DescriptorValidationException e)
            {
                fLogger.log.report(fLogger.sWarning,"Could not parse Protobuf descriptor file");
            }
            catch (UnsupportedEncodingException e)
            {
                fLogger.log.report(fLogger.sWarning,"Could not parse Protobuf descriptor file due to a unsupported encoding");
            }
        }
        // The whole map is swapped in a single assignment, so the lookup is never left half built.
        this.setLookup(newlookup);
    }

    private HashMap<String, ArrayList<Long>> CollectDescriptors(DescriptorProtos.FileDescriptorSet.Builder fdsb)
    {
        HashMap<String, ArrayList<Long>> result = new HashMap<String, ArrayList<Long>>();
        if (this.protobufDescriptors == null)
        {
            return result;
        }
        for (byte[] element : this.protobufDescriptors)
        {
            try
            {
                // Each merge appends that array's file entries to the builder, so files from all
                // arrays end up in one set in array order.
                fdsb.mergeFrom(element);
            }
            catch (Exception e)
            {
                // An array that fails to merge is logged as text in the platform default charset
                // and skipped.
                fLogger.log.report(fLogger.sWarning,"Non-descriptor file: " + new String(element));
            }
        }
        return result;
    }

    void setLookup(HashMap<ByteArrayWrapper, Descriptors.Descriptor> newlookup)
    {
        this.lookup = newlookup;        
    }

    private static class RemoteDescriptorChecker extends fScheduledTask
    {
        private final nChannelLevelProtobufCache pbCache;
        private static final int pollingTime = 60000;
        private final byte[][] descriptors;

        RemoteDescriptorChecker(byte[][] descriptors, nChannelLevelProtobufCache pbCache)
        {
            this.pbCache = pbCache;
            this.descriptors = descriptors;
        }

        /**
         * Returns the fixed polling interval of 60000 as the delay before this task runs again.
         */
        public long reSchedule()
        {
            return pollingTime;
        }

        @Override
        public void execute()
        {
            this.pbCache.buildDescriptors(this.descriptors);
        }
    }
}
