package com.zalvavio.nirvana.nAdminTool.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * The namespace filter of a realm: which tree nodes below it stay visible. Headless; the realm
 * nodes are built unconnected, since the filter only looks at names.
 */
public class nFilteredTreeModelTest
{
	/** A realm node that holds only its name, never connected. */
	private static nRealmNode realm(String aName) throws Exception
	{
		Constructor<nRealmNode> c = nRealmNode.class.getDeclaredConstructor(nSessionAttributes.class, nNode.class, String.class, String.class);
		c.setAccessible(true);
		nRealmNode realm = c.newInstance(null, null, null, null);
		Field name = nNode.class.getDeclaredField("myName");
		name.setAccessible(true);
		name.set(realm, aName);
		return realm;
	}

	private static DefaultMutableTreeNode add(DefaultMutableTreeNode aParent, Object aUser)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(aUser);
		aParent.add(node);
		return node;
	}

	@Test
	public void filterKeepsMatchesTheirFoldersAndOtherRealms() throws Exception
	{
		nRealmNode realm = realm("realm1");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(realm);
		DefaultMutableTreeNode orders = add(root, "orders");
		add(orders, "tradeEvents");
		add(orders, "audit");
		add(root, "prices");
		DefaultMutableTreeNode other = add(root, realm("realm2"));
		add(other, "misc");
		nFilteredTreeModel model = new nFilteredTreeModel(new DefaultTreeModel(root));

		assertEquals(3, model.getChildCount(root));
		model.applyFilter("trade", realm);
		assertEquals("trade", model.getFilter(realm));
		// "orders" stays for the match inside it, "prices" goes, the other realm always stays.
		assertEquals(2, model.getChildCount(root));
		assertSame(orders, model.getChild(root, 0));
		assertSame(other, model.getChild(root, 1));
		assertEquals(1, model.getIndexOfChild(root, other));
		assertEquals(-1, model.getIndexOfChild(root, root.getChildAt(1)));
		assertEquals(1, model.getChildCount(orders));
		// The other realm has no filter of its own.
		assertEquals(1, model.getChildCount(other));

		model.applyFilter("", realm);
		assertNull(model.getFilter(realm));
		assertEquals(3, model.getChildCount(root));
	}
}
