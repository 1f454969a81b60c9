/*
 * Base for caches that turn protobuf file descriptor protos into message descriptors and look them
 * up by type name bytes. buildWithDependencies builds a file only after recursively building its
 * imports from a dictionary keyed by file name. It registers each top-level message type into a
 * lookup map. Subclasses supply that map and handle allocating dictionaries and builders.
 */
package com.zalvavio.foundation.base;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class fProtobufCache
{

	protected HashMap<ByteArrayWrapper, Descriptors.Descriptor> lookup;

	public Descriptors.Descriptor getDescriptor(byte[] typeName)
	{
		// Stays null until a subclass assigns it; until then every lookup returns null.
		if (lookup == null)
		{
			return (null);
		}
		return (lookup.get(new ByteArrayWrapper(typeName)));
	}

	/**
	 * Fills the lookup argument, which need not be the field of the same name. A dependency shared
	 * by several imports is built again on each visit.
	 */
	protected Descriptors.FileDescriptor buildWithDependencies(DescriptorProtos.FileDescriptorProto fdp, HashMap<String, DescriptorProtos.FileDescriptorProto> dict, HashMap<ByteArrayWrapper, Descriptors.Descriptor> lookup) throws Descriptors.DescriptorValidationException, UnsupportedEncodingException
	{
		ArrayList<Descriptors.FileDescriptor> buildDependencies = new ArrayList<Descriptors.FileDescriptor>();

		List<String> dependencies = fdp.getDependencyList();
		for (String dependentFile : dependencies)
		{
			DescriptorProtos.FileDescriptorProto dependentFileDescriptorProto = dict.get(dependentFile);
			buildDependencies.add(buildWithDependencies(dependentFileDescriptorProto, dict, lookup));
		}
		Descriptors.FileDescriptor fd;
		if (buildDependencies.isEmpty())
		{
			fd = Descriptors.FileDescriptor.buildFrom(fdp, new Descriptors.FileDescriptor[] {});
		} else
		{
			fd = Descriptors.FileDescriptor.buildFrom(fdp, buildDependencies.toArray(new Descriptors.FileDescriptor[buildDependencies.size()]));
		}
		for (Descriptors.Descriptor d : fd.getMessageTypes())
		{
			// Keys use the simple message name, so when two files define the same name only the
			// last one built remains. Nested types are not registered.
			lookup.put(new ByteArrayWrapper(fStringByteConverter.convert(d.getName())), d);
		}
		return (fd);
	}

	protected HashMap<ByteArrayWrapper, Descriptors.Descriptor> getLookup()
	{
		return (lookup);
	}

	public abstract void allocateProtobufDict(fBaseEvent evt);

	public abstract void deallocateProtobufDict(fBaseEvent evt);

	/**
	 * @param type the message type name, as bytes
	 * @return a builder for that type, to be given back through deallocateProtobufBuilder
	 */
	public abstract DynamicMessage.Builder allocateProtobufBuilder(byte[] type);

	/**
	 * @param type the message type name the builder was allocated for
	 * @param builder the builder to give back
	 */
	public abstract void deallocateProtobufBuilder(byte[] type, DynamicMessage.Builder builder);
}
