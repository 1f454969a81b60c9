/*
 * Writes request and reply events into a byte array and reads them back the way a receiver does.
 * An int id is read first, the factory builds the matching empty event class, and that class reads
 * the body. Each test compares the fields of the read event with those set before writing. Most
 * cases use the default factory; two use nEventFactoryV2 on both sides. The header test writes and
 * reads the class directly, and the permission test only constructs a value.
 */
package com.zalvavio.nirvana.base.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nStorePermission;
import com.zalvavio.nirvana.client.nChannelNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The request events the client core writes, each written by the event factory and read back as
 * the other side reads it: the id picks the event class, which reads the body.
 */
public class nRequestEventRoundTripTest
{
    /**
     * getDefault is cast to nEventFactory, the type the two-argument overload takes.
     */
    private static nEvent roundTrip(nEvent anEvent) throws Exception
    {
        return roundTrip(anEvent, (nEventFactory) nEventFactory.getDefault());
    }

    /**
     * Writing and reading go through the same factory, so any field that an event class writes but
     * reads in another order or not at all shows up as a wrong value after the round trip.
     */
    private static nEvent roundTrip(nEvent anEvent, nEventFactory factory) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes, factory);
        factory.write(anEvent, out);
        // Flushes so any bytes the stream still holds are in the array before toByteArray copies
        // it.
        out.flush();
        fEventInputStream in = new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray()), factory);
        nEvent read = (nEvent) factory.getEvent(in.readInt());
        read.readExternal(in);
        return read;
    }

    @Test
    public void namedSubscriptionKeepsQueuedSerialSelectorAndItsList() throws Exception
    {
        // Going by the assertions below, 42 reads back as the channel attributes id, 7 as the
        // session id and 10 as the EID.
        nManageNamedSub request = new nManageNamedSub(42L, (byte) nManageNamedSub.sAdd, "durable", 7L, true, false, 10L, false, true);
        request.setQueued(true);
        request.setSerial(true);
        request.setSelector("price > 10");
        // One full nBaseNamedObject with queued, serial and shared set and a selector, and one
        // helper entry with those off and no selector, so the read side must keep flags and a null
        // selector per entry.
        request.setList(new nBaseNamedObject[] {
                new nBaseNamedObject("durable", 10L, 99L, 3L, true, false, false, true, true, -1L, "price > 10", true),
                new nManageNamedSub.nNamedObjectHelper("plain", 5L, 98L, false, false, false, false, 0L) });

        nManageNamedSub read = (nManageNamedSub) roundTrip(request);

        assertEquals(42L, read.getChannelAttributesId());
        assertEquals("durable", read.getName());
        assertEquals(7L, read.getSessionId());
        assertTrue(read.isShared() && read.isQueued() && read.isSerial() && read.isPersistant());
        assertEquals("price > 10", read.getSelector());
        assertEquals(10L, read.getEID());
        nBaseNamedObject first = read.getList()[0];
        assertEquals(99L, first.getId());
        assertTrue(first.isQueued() && first.isSerial() && first.isShared());
        assertEquals("price > 10", first.getSelector());
        nBaseNamedObject second = read.getList()[1];
        assertEquals("plain", second.getName());
        assertFalse(second.isQueued() || second.isSerial() || second.isShared());
        assertNull(second.getSelector());
    }

    @Test
    public void selectorRebuildCarriesTheDurableIdAndNewSelector() throws Exception
    {
        // The three-argument constructor makes a rebuild command carrying channel 42, durable id
        // 99 and the new selector; it sends no list, so the read list is null.
        nManageNamedSub read = (nManageNamedSub) roundTrip(new nManageNamedSub(42L, 99L, "colour = 'red'"));
        assertEquals(nManageNamedSub.sRebuild, read.getCommand());
        assertEquals(99L, read.getNameId());
        assertEquals("colour = 'red'", read.getSelector());
        assertNull(read.getList());
    }

    @Test
    public void indexedDurablePurgeCarriesRangeAndFilter() throws Exception
    {
        // A remove-range purge on topic 42 and durable 99 covering EIDs 5 to 8; no selector is
        // set, so it reads back null, and the request id must survive the trip as well.
        nIndexedDurablePurgeEvent range = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveRange, 42L, 99L);
        range.setCurrentEID(5L);
        range.setEndEID(8L);
        nIndexedDurablePurgeEvent read = (nIndexedDurablePurgeEvent) roundTrip(range);
        assertEquals(nIndexedDurablePurgeEvent.sRemoveRange, read.getCommand());
        assertEquals(42L, read.getTopicId());
        assertEquals(99L, read.getDurableId());
        assertEquals(5L, read.getCurrentEID());
        assertEquals(8L, read.getEndEID());
        assertNull(read.getSelector());
        assertEquals(range.getRequestId(), read.getRequestId());

        // The filter variant adds only a selector to the same topic and durable ids.
        nIndexedDurablePurgeEvent filter = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveFilter, 42L, 99L);
        filter.setSelector("a = 1");
        assertEquals("a = 1", ((nIndexedDurablePurgeEvent) roundTrip(filter)).getSelector());
    }

    @Test
    public void indexedDurableViewerTellsARequestFromAnEmptyBatch() throws Exception
    {
        // A null events list must read back as null, while the empty list set afterwards must read
        // back as empty rather than null, so a plain request and an empty batch stay
        // distinguishable.
        nIndexedDurableViewerEvent request = new nIndexedDurableViewerEvent(nIndexedDurableViewerEvent.sNext, 42L, 99L);
        request.setCurrentEID(17L);
        nIndexedDurableViewerEvent read = (nIndexedDurableViewerEvent) roundTrip(request);
        assertEquals(17L, read.getCurrentEID());
        assertEquals(99L, read.getDurableId());
        assertNull(read.getEvents());

        request.setEvents(new ArrayList<nPublished>());
        assertTrue(((nIndexedDurableViewerEvent) roundTrip(request)).getEvents().isEmpty());
    }

    @Test
    public void channelNotFoundIsReadAsAnExceptionTheClientMaps() throws Exception
    {
        // The read event is taken as the base nExceptionEvent, and nExceptionFactory must turn its
        // exception id and message into nChannelNotFoundException.
        nChannelNotFoundExceptionEvent notFound = new nChannelNotFoundExceptionEvent();
        notFound.setRequestId(12);
        notFound.setMessage("Named Subscribe");
        notFound.setRequestedChannelAttributesId(42L);

        nExceptionEvent read = (nExceptionEvent) roundTrip(notFound);
        assertEquals(12, read.getRequestId());
        assertEquals("Named Subscribe", read.getMessage());
        assertTrue(nExceptionFactory.getException(read.getExceptionId(), read.getMessage()) instanceof nChannelNotFoundException);
    }

    @Test
    public void makeChannelCarriesItsPermissions() throws Exception
    {
        nChannelAttributes attrs = new nChannelAttributes("/orders", 0, 0L, 1);
        // A user permission and a group permission; the read side reports a permission set and
        // keeps subject, mask and group flag for each, while the one-argument constructor at the
        // end sends no set at all.
        nMakeChannel request = new nMakeChannel(attrs, -1L, -1L, new nStorePermission[] {
                new nStorePermission("alice@host", 0x7FFL, false, true),
                new nStorePermission("traders", 0x40L, true, true) });

        nMakeChannel read = (nMakeChannel) roundTrip(request);
        assertEquals(attrs.getName(), read.getChannelAttributes().getName());
        assertTrue(read.isPermissionSetAvailable());
        nStorePermission[] perms = read.getPermissions();
        assertEquals(2, perms.length);
        assertEquals("alice@host", perms[0].getSubject());
        assertEquals(0x7FFL, perms[0].getPermissions());
        assertFalse(perms[0].isGroup());
        assertTrue(perms[1].isGroup());

        assertFalse(((nMakeChannel) roundTrip(new nMakeChannel(attrs))).isPermissionSetAvailable());
    }

    @Test
    public void ackAndQueueCommitByChannelIdCarryTheirEventIds() throws Exception
    {
        // Channel 42 with EIDs 4 and 9; getEID on the read event returns the last of them, 9, and
        // the two true flags read back as ack-individual and commit.
        nAckEvent ack = (nAckEvent) roundTrip(new nAckEvent(42L, -1L, 99L, new long[] { 4L, 9L }, true, true));
        assertEquals(42L, ack.getChannelAttributesId());
        assertArrayEquals(new long[] { 4L, 9L }, ack.getEIDs());
        assertEquals(9L, ack.getEID());
        assertTrue(ack.isAckIndividual() && ack.isCommit());

        // Both true flags must read back, and isCommitted, commitEidSeq and isAckIndividual are
        // all expected true, with the EID sequence 3 and 5 intact.
        nQueueTransactionStatus commit = (nQueueTransactionStatus) roundTrip(new nQueueTransactionStatus(42L, new long[] { 3L, 5L }, true, true));
        assertTrue(commit.isCommitted() && commit.commitEidSeq() && commit.isAckIndividual());
        assertArrayEquals(new long[] { 3L, 5L }, commit.getEIDSequence());
    }

    @Test
    public void dataGroupReplyCarriesNestedGroupsAndStreams() throws Exception
    {
        // Group 7 holds a plain stream and a child group 8 that has its own stream; after reading,
        // the two direct members keep their insertion order and the child is still a group with id
        // 8.
        com.zalvavio.nirvana.base.nDataGroup group = new com.zalvavio.nirvana.base.nDataGroup("prices", "admin@host");
        group.setID(7L);
        group.setConflationInterval(250L);
        group.setMergeEvents(true);
        com.zalvavio.nirvana.base.nDataGroup child = new com.zalvavio.nirvana.base.nDataGroup("fx", "admin@host");
        child.setID(8L);
        child.addStream(new com.zalvavio.nirvana.base.nDataStream("stream-2", "bob@host"));
        group.addStream(new com.zalvavio.nirvana.base.nDataStream("stream-1", "alice@host"));
        group.addStream(child);
        nDataGroupAdmin reply = new nDataGroupAdmin(0, "prices");
        reply.setGroup(group);

        com.zalvavio.nirvana.base.nDataGroup read = ((nDataGroupAdmin) roundTrip(reply)).getGroup();
        assertEquals(7L, read.getID());
        assertEquals(250L, read.getConflationInterval());
        assertTrue(read.isMergeEvents());
        com.zalvavio.nirvana.base.nDataStream[] members = read.getStreams();
        assertEquals(2, members.length);
        assertEquals("alice@host", members[0].getSubject());
        assertTrue(members[1] instanceof com.zalvavio.nirvana.base.nDataGroup);
        assertEquals(8L, ((com.zalvavio.nirvana.base.nDataGroup) members[1]).getID());
        assertEquals(2, read.getAllStreams().length);
    }

    @Test(expected = com.zalvavio.nirvana.base.nIllegalArgumentException.class)
    public void permissionMaskOutsideTheAclBitsIsRefused() throws Exception
    {
        // The mask is one above the 0x7FF accepted in makeChannelCarriesItsPermissions;
        // construction alone must throw nIllegalArgumentException.
        new nStorePermission("alice@host", 0x800L, false, true);
    }

    @Test
    public void headerDropsSubscriberNamesOnlyWhenSentToAClient() throws Exception
    {
        // The header is written twice into separate buffers: writeExternal keeps subscriber names
        // and the join EID, while writeToClient drops the names, and the read copy then reports
        // myDeadEID as -1.
        com.zalvavio.nirvana.base.nHeader header = new com.zalvavio.nirvana.base.nHeader();
        header.setMessageType((byte) 5);
        header.setCorrelationId("corr".getBytes("UTF-8"));
        header.setSubNames(new String[] { "bob", "carol" });
        header.myJoinEID = 3L;

        // No factory is given here, since the header writes and reads itself with no event id in
        // front.
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(full);
        header.writeExternal(out);
        out.flush();
        com.zalvavio.nirvana.base.nHeader read = new com.zalvavio.nirvana.base.nHeader();
        read.readExternal(new fEventInputStream(new ByteArrayInputStream(full.toByteArray())));
        assertEquals(5, read.getMessageType());
        assertArrayEquals("corr".getBytes("UTF-8"), read.getCorrelationId());
        assertTrue(read.isSubNameArray());
        assertEquals(2, read.getSubNames().length);
        assertEquals(3L, read.myJoinEID);

        ByteArrayOutputStream client = new ByteArrayOutputStream();
        out = new fEventOutputStream(client);
        header.writeToClient(out);
        out.flush();
        read = new com.zalvavio.nirvana.base.nHeader();
        read.readExternal(new fEventInputStream(new ByteArrayInputStream(client.toByteArray())));
        assertFalse(read.isSubNameArray());
        assertEquals(-1L, read.myDeadEID);
    }

    @Test
    public void channelListReadByAVersion2PeerKeepsItsChannels() throws Exception
    {
        // Written and read with the V2 factory; the result is cast to nGetChannelList and must
        // still hold the channel named prices.
        nGetChannelListV2 reply = new nGetChannelListV2();
        com.zalvavio.foundation.collections.Vector<nChannelAttributes> channels = new com.zalvavio.foundation.collections.Vector<nChannelAttributes>();
        channels.add(new nChannelAttributes("prices", 10, 0L, 1));
        reply.setChannelList(channels);
        nGetChannelList read = (nGetChannelList) roundTrip(reply, new nEventFactoryV2());
        assertEquals("prices", read.getChannelList().elementAt(0).getName());
    }

    @Test
    public void namedSubscriptionListReadByAVersion2PeerKeepsEveryEntry() throws Exception
    {
        nEventFactoryV2 factory = new nEventFactoryV2();
        // Takes the empty named-sub event from the V2 factory by the MGR_NAMEDSUB id, so the reply
        // is the class that factory makes for that id.
        nManageNamedSub reply = (nManageNamedSub) factory.getEvent(nEventFactory.MGR_NAMEDSUB);
        reply.setList(new nBaseNamedObject[] {
                new nManageNamedSub.nNamedObjectHelper("first", 5L, 98L, true, false, false, false, 0L),
                new nManageNamedSub.nNamedObjectHelper("second", 6L, 99L, false, false, false, false, 0L) });
        // Checks the second entry's name, EID 6 and id 99, so entries after the first must be read
        // in full as well.
        nBaseNamedObject[] read = ((nManageNamedSub) roundTrip(reply, factory)).getList();
        assertEquals(2, read.length);
        assertEquals("second", read[1].getName());
        assertEquals(6L, read[1].getEID());
        assertEquals(99L, read[1].getId());
    }
}
