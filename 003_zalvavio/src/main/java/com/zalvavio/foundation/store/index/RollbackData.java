/*
 * Holds a per-entry redelivery count as fixed-size metadata that can be stored at a file offset or
 * written to an event stream. size reports 8 bytes, the width of the count, so entries can be laid
 * out at fixed offsets. load and save use the native codec at the given offset, while read and
 * write go through the event streams' long encoding.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fEventStreamConstants;
import com.zalvavio.foundation.persist.bitset.fMetaData;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RollbackData implements fMetaData<RollbackData> {

	private static final int S_BYTE_SIZE = 8; // Bytes in a long

	private volatile long redeliveryCount = 0;

	public RollbackData() {

	}

	public long getRedeliveryCount() {
		return redeliveryCount;
	}

	public void incrementRedeliveryCount() {
		this.redeliveryCount++;
	}

	@Override
	public RollbackData instance() {
		return new RollbackData();
	}

	@Override
	public int size() {
		return S_BYTE_SIZE;
	}

	@Override
	public void load(RandomAccessFile in, long offset) throws IOException {
		byte[] data = new byte[S_BYTE_SIZE];
		in.seek(offset);
		in.read(data, 0, S_BYTE_SIZE);
		redeliveryCount = fEventStreamConstants.decodeNative(S_BYTE_SIZE, data);
	}

	@Override
	public void save(RandomAccessFile out, long offset) throws IOException {
		byte[] data = new byte[S_BYTE_SIZE];
		fEventStreamConstants.encodeNative(redeliveryCount, S_BYTE_SIZE, data);
		out.seek(offset);
		out.write(data, 0, S_BYTE_SIZE);
	}

	@Override
	public void write(fEventOutputStream out) throws IOException {
		out.writeLong(redeliveryCount);
	}

	@Override
	public void read(fEventInputStream in) throws IOException {
		redeliveryCount = in.readLong();
	}
}
