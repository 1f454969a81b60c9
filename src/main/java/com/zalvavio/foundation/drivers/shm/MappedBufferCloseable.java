package com.zalvavio.foundation.drivers.shm;

import java.io.IOException;

/**
 * One end of a memory mapped pipe. close() ends the pipe at once; the mapping and its file are
 * released later by the FileCareTaker through closeMappedResource().
 */
public interface MappedBufferCloseable
{
	public void close() throws IOException;

	public void closeMappedResource() throws IOException;
}
