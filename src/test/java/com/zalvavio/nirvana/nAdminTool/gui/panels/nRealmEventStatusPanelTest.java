package com.zalvavio.nirvana.nAdminTool.gui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The rates shown for a realm cover the events since the previous notice, also when the notice
 * comes on another thread and its update waits its turn on the event thread.
 */
public class nRealmEventStatusPanelTest
{
	private static class Realm extends nRealmNode
	{
		volatile long myPublished;
		volatile long myConsumed;

		Realm()
		{
			super(null, null, null, null);
		}

		@Override
		public long getTotalPublished()
		{
			return myPublished;
		}

		@Override
		public long getTotalSubscribed()
		{
			return myConsumed;
		}
	}

	private static String text(nRealmEventStatusPanel aPanel, String aField) throws Exception
	{
		Field f = nRealmEventStatusPanel.class.getDeclaredField(aField);
		f.setAccessible(true);
		return ((JLabel) f.get(aPanel)).getText();
	}

	@Test
	public void ratesCountTheEventsSinceThePreviousNotice() throws Exception
	{
		Realm realm = new Realm();
		nRealmEventStatusPanel panel = new nRealmEventStatusPanel();
		panel.register(realm);
		Thread.sleep(100);
		realm.myPublished = 1000;
		realm.myConsumed = 500;

		// The event thread is busy (painting, say) while the realm's notice comes in.
		CountDownLatch busy = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try
			{
				busy.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		panel.update(realm, null);
		busy.countDown();
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals("1000", text(panel, "myEventsPublished"));
		float published = Float.parseFloat(text(panel, "myPublishedRate"));
		float consumed = Float.parseFloat(text(panel, "myConsumedRate"));
		// 1000 and 500 events over the same time since register.
		assertTrue("published per second " + published, published > 0);
		assertEquals(2, published / consumed, 0.01);
	}
}
