/*
 * Writes a store file holding a shared entry followed by a plain one, loads it with
 * nNamedSubscriberMgr, and checks that the shared entry is dropped while the next entry still
 * loads with its last ack.
 */
package com.zalvavio.nirvana.server.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalvavio.foundation.io.fEventOutputStream;

public class nNamedSubscriberMgrTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private static void writeEntry(fEventOutputStream aOut, String aName, long aLastAck, long aId, boolean aShared) throws Exception
	{
		aOut.writeString(aName);
		aOut.writeLong(aLastAck);
		aOut.writeLong(aId);
		// Shared adds 4 to the flag byte: "gone" gets 12 and "kept" gets 8.
		aOut.writeByte((byte) ((aShared ? 4 : 0) + 8));
		if (aShared)
		{
			// Only shared entries carry this long and string, so reading must step past them to
			// reach "kept".
			aOut.writeLong(77);
			aOut.writeString("queue-" + aName);
		}
	}

	@Test
	public void reloadReadsEntriesAfterASkippedSharedEntry() throws Exception
	{
		File tFile = new File(myFolder.getRoot(), "named.nst");
		fEventOutputStream tOut = new fEventOutputStream(new FileOutputStream(tFile));
		writeEntry(tOut, "gone", -2, 1, true);
		writeEntry(tOut, "kept", 10, 2, false);
		tOut.close();

		nNamedSubscriberMgr tMgr = new nNamedSubscriberMgr(tFile.getAbsolutePath(), 100, true, null);

		assertNull(tMgr.find("gone"));
		nNamedSubscriber tKept = tMgr.find("kept");
		assertNotNull(tKept);
		assertEquals(10, tKept.getLastAck());
	}
}
