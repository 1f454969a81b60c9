/*
 * Checks toString for nested properties: a nested nEventProperties value prints as its contents
 * "[b:1 ]" without the outer key, and an array of them prints with index prefixes as "0[ 0 b:1 ]".
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * How event properties print.
 */
public class nEventPropertiesTest
{
    @Test
    public void nestedPropertiesPrintTheirContents()
    {
        nEventProperties inner = new nEventProperties();
        inner.put("b", 1);
        nEventProperties props = new nEventProperties();
        props.put("n", inner);
        assertEquals("[b:1 ]", props.toString());
        props = new nEventProperties();
        props.put("a", new nEventProperties[] {inner});
        assertEquals("0[ 0 b:1 ]", props.toString());
    }
}
