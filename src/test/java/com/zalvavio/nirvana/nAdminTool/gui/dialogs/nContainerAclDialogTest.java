/*
 * Feeds the channel ACL dialog a small realm export through its importAcl field and drives its
 * channel combo box, checking the table's row count as the selection moves between a channel with
 * one ACL entry and a channel with none. It then starts the namespace import on a second thread
 * and cancels its name prompt with the answer helper from nAuditPanelTest. Private fields are
 * reached by reflection through field.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import static org.junit.Assert.assertEquals;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nAuditPanelTest;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nImportACLs;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The container ACL dialog's table shows the ACL that Apply would set.
 */
public class nContainerAclDialogTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private static Field field(String aName) throws Exception
	{
		Field f = nContainerAclDialog.class.getDeclaredField(aName);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void importingNoAclEntriesEmptiesTheTable() throws Exception
	{
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		File xml = myFolder.newFile("realm.xml");
		// Channel a has one ACL entry and channel b has no permission set at all, so they should
		// show one row and zero rows.
		Files.write(xml.toPath(), ("<NirvanaRealm name=\"r\" exportDate=\"2024-01-01\"><ChannelSet>"
			+ "<ChannelEntry><ChannelAttributesEntry name=\"a\"/><ChannelPermissionSet>"
			+ "<ChannelACLEntry name=\"bob\" host=\"*\" publish=\"true\"/></ChannelPermissionSet></ChannelEntry>"
			+ "<ChannelEntry><ChannelAttributesEntry name=\"b\"/></ChannelEntry></ChannelSet></NirvanaRealm>").getBytes("UTF-8"));
		nContainerAclDialog dialog = new nContainerAclDialog(null, new nContainer("c", null) {}, false, nContainerAclDialog.CHANNEL);
		field("importAcl").set(dialog, new nImportACLs(xml.getPath()));
		JComboBox list = (JComboBox) field("channelsList").get(dialog);
		JTable table = (JTable) field("myTable").get(dialog);
		// Adding the first item to an empty combo box selects it, so a's single entry is shown
		// before b is ever chosen.
		list.addItem("a");
		list.addItem("b");
		assertEquals(1, table.getRowCount());
		list.setSelectedItem("b");
		assertEquals(0, table.getRowCount());

		// Import from the namespace, cancelled at its name prompt.
		list.setSelectedItem("a");
		assertEquals(1, table.getRowCount());
		// The namespace action shows a modal prompt, so it runs off this thread while answer
		// cancels it.
		Thread prompt = new Thread(() -> dialog.NamespaceAcl_actionPerformed(null));
		prompt.start();
		nAuditPanelTest.answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
		prompt.join(10000);
		// After the cancel, the table is required to be empty rather than keep channel a's row.
		assertEquals(0, table.getRowCount());
		// Disposing hides the dialog, so later answer calls, which only look at showing windows,
		// never find it.
		dialog.dispose();
	}
}
