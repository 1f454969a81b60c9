package com.zalvavio.nirvana.client.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.IOException;

import org.junit.Test;

/**
 * Rules of the peer-to-peer services that need no realm: how a service advert and a client's
 * selector are read, how an event written to an event service is carried, and how reading ends
 * when a service closes.
 */
@SuppressWarnings("deprecation")
public class nP2PRulesTest
{
	/** The advert a server service subscribes with, as the factory of a client sees it. */
	@Test
	public void advertSelectorGivesNameDescriptionTypeAndSubject() throws Exception
	{
		String selector = "Name = `NirvanaP2PNameService' AND Desc = `Nirvana P2P Naming Service' AND Type = 1";
		nServiceInfo info = new nServiceInfo("conn:7", new String[] {"alice@host1"}, selector,
			nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:9")));
		assertEquals("NirvanaP2PNameService", info.getName());
		assertEquals("Nirvana P2P Naming Service", info.getDescription());
		assertEquals(nServiceFactory.nEventServiceType, info.getType());
		assertEquals("alice", info.myUser);
		assertEquals("host1", info.myHost);
		assertTrue(info.client);
	}

	/** The server learns a client's id from the client's reader selector; none gives 0. */
	@Test
	public void remoteIdIsReadFromTheSelector()
	{
		assertEquals(4294967297L, nService.parseRemoteId("nrvP2P.id is NULL OR nrvP2P.id = 4294967297"));
		assertEquals(0L, nService.parseRemoteId("server is NOT NULL and server = true"));
	}

	/** A remote service is known as realm/name, which the naming client uses to skip repeats. */
	@Test
	public void remoteServicesAreFoundByRealmAndName() throws Exception
	{
		nServiceFactory.nServiceInfoList list = new nServiceFactory.nServiceInfoList();
		nServiceInfo remote = new nServiceInfo("realmB", "Prices", "d", new nSessionAttributes("nsp://127.0.0.1:9"),
			new String[] {"bob@host2"}, nServiceFactory.nStreamServiceType);
		list.add(new nServiceFactory.nServiceInfoContainer(remote.getId(), remote));
		assertTrue(remote.isRemote());
		assertEquals(1, list.findId("realmB/Prices").length);
		assertEquals(0, list.findId("realmA/Prices").length);
		assertNull(list.findName("prices"));
	}

	/** The daemon reads the tag ("get") and the client the properties of what the other end wrote. */
	@Test
	public void writtenEventKeepsTagPropertiesAndDataUnderTheServiceKeys()
	{
		nEventProperties user = new nEventProperties();
		user.put("Event", "update");
		user.put("nrvP2P.cmd", 5);
		nEventProperties service = new nEventProperties();
		service.put("nrvP2P.id", 9L);
		nEventAttributes header = new nEventAttributes();

		nConsumeEvent sent = nEventService.wrap(new nConsumeEvent("get", user, (byte[])null), service, 199, header);
		assertEquals("get", sent.getEventTag());
		assertEquals("update", sent.getProperties().getString("Event"));
		assertEquals(9L, sent.getProperties().getLong("nrvP2P.id"));
		assertEquals(199, sent.getProperties().getInt("nrvP2P.cmd"));
		assertArrayEquals(new byte[0], sent.getEventData());
		assertSame(header, sent.getAttributes());
	}

	/** Events received before a close are still read; after them reading fails instead of waiting. */
	@Test(timeout = 5000)
	public void readingAfterCloseDrainsThenFails() throws Exception
	{
		nOutOfBandService oob = new nOutOfBandService(null);
		nConsumeEvent ev = new nConsumeEvent("urgent", new byte[] {1});
		oob.handleEvent(ev);
		oob.close();
		assertSame(ev, oob.read());
		try
		{
			oob.read();
			fail("read after close with nothing left must fail");
		}
		catch (IOException expected)
		{
		}
	}
}
