/*
 * Feeds each configuration class a one-entry fConfigObject built by group, then checks the static
 * setting it changes, or for NHPScanTime the minimum the class reports. Setup points DATADIR and
 * BASEDIR at a new temp folder before any test runs.
 */
package com.zalvavio.nirvana.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.threads.fThread;

/**
 * Configuration groups apply the values an administrator stores in them.
 */
public class ConfigureTest
{
	@BeforeClass
	public static void useTempFolder() throws Exception
	{
		File root = Files.createTempDirectory("cfgtest").toFile();
		System.setProperty("DATADIR", root.getAbsolutePath());
		System.setProperty("BASEDIR", root.getAbsolutePath());
	}

	private static fConfigObject group(String key, String value, int type) throws Exception
	{
		fConfigObject obj = new fConfigObject();
		// The widest long bounds leave range checks to the configuration class under test.
		obj.addKeyValuePair(key, value, type, Long.MIN_VALUE, Long.MAX_VALUE);
		return obj;
	}

	private static long minimumOf(cBaseConfig config, String key)
	{
		// Linear search by name. An absent entry fails the test with an AssertionError rather than
		// returning a default.
		for (cConfigEntry entry : config.getEntries())
		{
			if (entry.getName().equals(key))
			{
				return entry.getMin();
			}
		}
		throw new AssertionError("no entry " + key);
	}

	@Test
	public void storeReadBufferSizeWithinTheMaximumIsApplied() throws Exception
	{
		new cEventManagementConfig().configure(group("StoreReadBufferSize", "4096", 1));
		assertEquals(4096, fBufferedEventManager.getBufferSize());
	}

	@Test
	public void queueSizeAndSyncPingSizeApplySeparately() throws Exception
	{
		nClusterConfig config = new nClusterConfig();
		config.configure(group("QueueSize", "777", 2));
		config.configure(group("SyncPingSize", "55", 1));
		assertEquals(777L, nClusterConfig.sRequestQueueSize);
		assertEquals(55, nClusterConfig.sMaxClusterEvents);
	}

	@Test
	public void serverStateFlushIsApplied() throws Exception
	{
		new cConstantConfig().configure(group("ServerStateFlush", "250", 2));
		assertEquals(250L, cConstants.myStateSaveInterval);
	}

	@Test
	public void nhpScanTimeCanBeLoweredAfterAHigherValue() throws Exception
	{
		cConstantConfig config = new cConstantConfig();
		config.configure(group("NHPScanTime", "10000", 2));
		// After 10000 is applied, the reported minimum must still allow a value of 5000 or less,
		// so the setting can be lowered again.
		assertTrue(minimumOf(config, "NHPScanTime") <= 5000);
	}

	@Test
	public void threadPoolItemsAfterAnUnreadableOneAreApplied() throws Exception
	{
		// soon cannot be read as a number. ThreadIdleQueueSize, added after it, must still be
		// applied as 7.
		fConfigObject obj = group("ConnectionThreadWaitTime", "soon", 2);
		obj.addKeyValuePair("ThreadIdleQueueSize", "7", 1, Long.MIN_VALUE, Long.MAX_VALUE);
		new cThreadPoolConfig().configure(obj);
		assertEquals(7, fThread.sMyReuseSize);
	}

	@Test
	public void updateDescriptorsIntervalIsApplied() throws Exception
	{
		// Protobuf support is switched on first, so the interval is applied in the enabled state.
		cProtobufConfig.setEnabled(true);
		new cProtobufConfig().configure(group("UpdateDescriptorsInterval", "12345", 1));
		assertEquals(12345, cProtobufConfig.updateDescriptorsInterval);
	}
}
