package com.zalvavio.foundation.gui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A node's observers hear of each child added to it or removed from it.
 */
public class fNodeTest
{
	@Test
	public void observersHearOfAddedAndRemovedChildren() throws Exception
	{
		fNode root = new fNode("root", null);
		fNode a = new fNode("a", null);
		fNode b = new fNode("b", null);
		final List<Object> heard = new ArrayList<Object>();
		root.addObserver((o, arg) -> heard.add(arg));

		root.addChild(a);
		root.addChild(b);
		root.removeChild(a);
		root.removeChild(0);

		assertEquals(List.of(a, b, a, b), heard);
	}
}
