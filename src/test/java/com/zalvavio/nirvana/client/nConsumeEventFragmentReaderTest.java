package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The fragment reader put together what the fragment writer split up.
 */
public class nConsumeEventFragmentReaderTest
{
    /**
     * A listener attached while a split event is under way gets the rest of it without its first
     * fragment; that rest is skipped and the next split event still comes through whole.
     */
    @Test
    public void fragmentsWithoutTheirFirstAreSkipped() throws Exception
    {
        List<nConsumeEvent> sent = new ArrayList<nConsumeEvent>();
        nConsumeEventFragmentWriter writer = new nConsumeEventFragmentWriter(sent::add, 4);
        writer.publish(new nConsumeEvent("t", "abcdefghij".getBytes(StandardCharsets.UTF_8)));
        writer.publish(new nConsumeEvent("t", "0123456789".getBytes(StandardCharsets.UTF_8)));
        List<String> got = new ArrayList<String>();
        nConsumeEventFragmentReader reader = new nConsumeEventFragmentReader(e -> got.add(new String(e.getEventData(), StandardCharsets.UTF_8)));
        for (nConsumeEvent e : sent.subList(1, sent.size()))
            reader.go(e);
        assertEquals(List.of("0123456789"), got);
    }
}
