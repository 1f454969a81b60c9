/*
 * Tests the realm manager's GUI end to end against a live realm. startRealmAndManager runs a realm
 * as a separate process on a free loopback port and gives the manager that address through system
 * properties. It then calls the manager's main method and waits until the tree holds a realm node
 * whose namespace is complete. Every test reaches the one shared window through static fields and
 * drives it with the helpers: findTreeNode and select locate and click tree rows, menu picks popup
 * items, waitForDialog and click work dialogs, field reads private components by reflection, and
 * waitFor polls a condition until a deadline. Swing state is read and changed through
 * invokeAndWait or invokeLater; invokeLater is used where the action opens a dialog, so the test
 * thread stays free to find and close it.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.gui.fBooleanEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nACLPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nChannelSnoop;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nChannelStatus;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmInterfacesPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmPanel;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nChannelEdit;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nClusterCreationCallbackDialog;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nJNDIConFactory;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nPublishDialog;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nQueueEdit;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nDataContainer;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceConfig;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceTableModel;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the realm manager as a user does: it starts nRealmManager.main against a realm run as its
 * own process on a loopback port, then works its tree, menus' actions, dialogs and panels through
 * the Swing components. Needs a display (run under xvfb-run); skips itself when headless.
 */
public class nRealmManagerGuiTest
{
    /**
     * The realm process started before the tests; stop destroys it and waits for it to exit.
     */
    private static Process sRealm;
    /**
     * Temporary root holding the realm's data directory, the manager's home directory and the
     * files written by the export tests.
     */
    private static File sRoot;
    /**
     * The manager's main window, taken from Frame.getFrames after main returns; every test and
     * helper reaches the tree and panels through it.
     */
    private static nEnterpriseMainFrame sFrame;

    @BeforeClass
    public static void startRealmAndManager() throws Exception
    {
        // An Assume failure in a BeforeClass method marks every test of the class as skipped
        // rather than failed, so headless runs pass over the suite.
        Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
        sRoot = Files.createTempDirectory("g2gui").toFile();
        // The data path decides the realm's name: the directory between server and data, g2realm
        // here, is the name the first test expects, as h38added is further down.
        File data = new File(sRoot, "root/server/g2realm/data");
        data.mkdirs();
        // The realm process needs time to open its port, so the probe below decides when the
        // manager may connect.
        int port = RealmTestSupport.freePort();
        sRealm = RealmTestSupport.startRealmProcess(data, port);
        // Each failed connect returns false and waitFor tries again after 100 ms, for up to 60 s;
        // try-with-resources closes each probe socket at once.
        waitFor(60000, () -> {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        // Pointing user.home at a directory under the temporary root makes whatever the manager
        // keeps under the user's home land there.
        File home = new File(sRoot, "home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        // RNAME carries the realm's nsp address and must be set before main runs, since the
        // manager is started on the next line.
        System.setProperty("RNAME", "nsp://127.0.0.1:" + port);
        nRealmManager.main(new String[0]);
        // When several frames are main frames, the last one in getFrames order is kept.
        for (Frame f : Frame.getFrames())
        {
            if (f instanceof nEnterpriseMainFrame)
            {
                sFrame = (nEnterpriseMainFrame) f;
            }
        }
        assertNotNull("main window", sFrame);
        // Waiting for a realm node with a complete namespace keeps the tests from racing the
        // manager's first load of the tree.
        waitFor(60000, () -> findTreeNode(n -> n instanceof nRealmNode && ((nRealmNode) n).isNamespaceComplete()) != null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // sFrame and sRealm are null when setup was skipped or failed before they were set, hence
        // the checks.
        if (sFrame != null)
        {
            // Disposal runs on the event dispatch thread and completes before the realm process is
            // destroyed.
            SwingUtilities.invokeAndWait(() -> sFrame.dispose());
        }
        if (sRealm != null)
        {
            sRealm.destroy();
            // waitFor on the Process blocks until the destroyed realm has exited, so it no longer
            // holds its port or data directory.
            sRealm.waitFor();
        }
    }

    @Test(timeout = 60000)
    public void showsRealmInTreeAndItsStatusPanels() throws Exception
    {
        assertTrue(sFrame.isShowing());
        // A left click on the realm row selects it and shows its panels on the right.
        nTreeNode realm = select(n -> n instanceof nRealmNode);
        assertEquals("g2realm", ((nRealmNode) realm.getUserObject()).getName());
        // The realm panel with its status tabs and charts shows on the right.
        waitFor(20000, () -> !find(sFrame, nRealmPanel.class).isEmpty() && find(sFrame, nRealmPanel.class).get(0).isShowing());
        // Either a chart or a tabbed pane in the window counts as the status panels having been
        // built.
        waitFor(20000, () -> {
            List<org.jfree.chart.ChartPanel> charts = find(sFrame, org.jfree.chart.ChartPanel.class);
            return !charts.isEmpty() || !find(sFrame, javax.swing.JTabbedPane.class).isEmpty();
        });
    }

    @Test(timeout = 60000)
    public void createsChannelPublishesAndSnoopsAnEvent() throws Exception
    {
        // true makes select a right click, which opens the realm's popup menu for the next step.
        select(n -> n instanceof nRealmNode, true);
        menu("Create Channel");
        JDialog dlg = waitForDialog(nChannelEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelName", JTextField.class).setText("g2chan"));
        click(dlg, "OK");
        // The new channel shows in the tree only after the realm reports it, so the wait allows up
        // to 30 s; isChannel tells a channel from a queue.
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "g2chan".equals(n.getName()));
        assertTrue(((nLeafNode) chan.getUserObject()).isChannel());

        // Start the channel's snoop tab, then publish through the channel's popup menu: the
        // snoop table shows the event.
        select(n -> n == chan.getUserObject());
        // Selecting the channel builds its panels, among them the snoop tab.
        waitFor(20000, () -> !find(sFrame, nChannelSnoop.class).isEmpty());
        nChannelSnoop snoop = find(sFrame, nChannelSnoop.class).get(0);
        // The snoop sits in a tabbed pane; selecting its tab shows it before Start is clicked.
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JTabbedPane) snoop.getParent()).setSelectedComponent(snoop));
        click(snoop, "Start");
        // The snoop's table is read by reflection once; the later wait watches its row count.
        JTable table = field(snoop, "myTable", JTable.class);
        select(n -> n == chan.getUserObject(), true);
        menu("Publish");
        JDialog pub = waitForDialog(nPublishDialog.class);
        SwingUtilities.invokeAndWait(() -> field(pub, "txtData", JTextComponent.class).setText("hello from g2"));
        click(pub, "OK");
        // One row or more in the snoop table means the published event came back to the snoop.
        waitFor(20000, () -> table.getRowCount() >= 1);
    }

    @Test(timeout = 60000)
    public void createsQueue() throws Exception
    {
        select(n -> n instanceof nRealmNode, true);
        menu("Create Queue");
        JDialog dlg = waitForDialog(nQueueEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelName", JTextField.class).setText("g2queue"));
        click(dlg, "OK");
        nTreeNode q = waitForTreeNode(n -> n instanceof nLeafNode && "g2queue".equals(n.getName()));
        // A leaf that is not a channel is the queue created through the dialog.
        assertTrue(!((nLeafNode) q.getUserObject()).isChannel());
    }

    @Test(timeout = 60000)
    public void editsAChannelsCapacity() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The channel is created through the admin session with a capacity of 10, and the edit
        // below sets it to 77, so the test sees the value change.
        realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("g2edit", 10, 0, com.zalvavio.nirvana.client.nChannelAttributes.RELIABLE_TYPE));
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "g2edit".equals(n.getName()));
        select(n -> n == chan.getUserObject(), true);
        // The menu text names the channel, so only the item for g2edit matches.
        menu("Edit channel g2edit");
        // Edit warns that the channel may be re-created and asks to go on.
        click(waitForDialog(JDialog.class), "Yes");
        // Yes on the warning leads on to the edit dialog itself.
        JDialog dlg = waitForDialog(nChannelEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelCapacity", JTextField.class).setText("77"));
        click(dlg, "OK");
        // The tree leaf must report 77 as its maximum events; up to 30 s are allowed because the
        // edit may re-create the channel.
        waitFor(30000, () -> {
            nTreeNode edited = findTreeNode(n -> n instanceof nLeafNode && "g2edit".equals(n.getName()));
            return edited != null && ((nLeafNode) edited.getUserObject()).getAttributes().getMaxEvents() == 77;
        });
    }

    @Test(timeout = 120000)
    public void editingAQueueKeepsAllItsEvents() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // A persistent queue with no capacity limit (0) receives the large events.
        com.zalvavio.nirvana.client.nQueue queue = realm.getSession().createQueue(new com.zalvavio.nirvana.client.nChannelAttributes("g2bigq", 0, 0, com.zalvavio.nirvana.client.nChannelAttributes.PERSISTENT_TYPE));
        // Events of 1 MB, which take longer than 2 ms each to copy.
        for (int i = 0; i < 50; i++)
        {
            queue.push(new com.zalvavio.nirvana.client.nConsumeEvent("e" + i, new byte[1000000]));
        }
        // Waiting until the leaf reports all 50 events makes the edit start from the full queue,
        // 50 events of 1,000,000 bytes, or about 50 MB.
        nTreeNode q = waitForTreeNode(n -> n instanceof nLeafNode && "g2bigq".equals(n.getName()) && ((nLeafNode) n).getCurrentNumberOfEvents() == 50);
        select(n -> n == q.getUserObject(), true);
        menu("Edit queue g2bigq");
        click(waitForDialog(JDialog.class), "Yes");
        JDialog dlg = waitForDialog(nQueueEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelCapacity", JTextField.class).setText("1000"));
        click(dlg, "OK");
        // The edit copies the queue to g2bigqtmp and back, then drops g2bigqtmp.
        waitFor(90000, () -> {
            nTreeNode edited = findTreeNode(n -> n instanceof nLeafNode && "g2bigq".equals(n.getName()));
            return edited != null && ((nLeafNode) edited.getUserObject()).getAttributes().getMaxEvents() == 1000
                && findTreeNode(n -> "g2bigqtmp".equals(n.getName())) == null;
        });
        // findQueue through the session counts the events independently of the tree, so all 50
        // must have come through the copy and back.
        assertEquals(50, realm.getSession().findQueue(new com.zalvavio.nirvana.client.nChannelAttributes("g2bigq")).size());
    }

    @Test(timeout = 60000)
    public void addsAnAclEntryToAChannel() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The channel is created only when the tree lacks it.
        if (findTreeNode(n -> n instanceof nLeafNode && "g2acl".equals(n.getName())) == null)
        {
            realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("g2acl"));
        }
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "g2acl".equals(n.getName()));
        select(n -> n == chan.getUserObject());
        waitFor(20000, () -> !find(sFrame, nACLPanel.class).isEmpty());
        nACLPanel acl = find(sFrame, nACLPanel.class).get(0);
        // invokeLater keeps the test thread free while Add opens its input dialog.
        SwingUtilities.invokeLater(() -> click(acl, "Add"));
        // The Add button asks for user@host in an input dialog.
        JDialog input = waitForDialog(JDialog.class);
        // The input dialog has one text field, so the first field found receives the entry.
        SwingUtilities.invokeAndWait(() -> find(input, JTextField.class).get(0).setText("g2user@localhost"));
        click(input, "OK");
        // Apply sends the new entry; the wait then polls the leaf's ACL until it lists it.
        click(acl, "Apply");
        waitFor(20000, () -> ((nLeafNode) chan.getUserObject()).getACLs().contains("g2user@localhost"));
    }

    @Test(timeout = 30000)
    public void opensJndiConnectionFactoryDialog() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The dialog is opened directly through nDialogHelper rather than a menu; invokeLater
        // leaves the test thread free to find it.
        SwingUtilities.invokeLater(() -> nDialogHelper.getJNDIConnectionFactoryDialog(realm, "g2factory", nJNDIConFactory.DEFAULT_DURABLE_STATE));
        JDialog dlg = waitForDialog(nJNDIConFactory.class);
        // The factory name passed in shows in the dialog's name field.
        assertEquals("g2factory", field(dlg, "txtConFactRName", JTextField.class).getText());
        click(dlg, "Cancel");
        // Cancel must close the dialog within 10 s.
        waitFor(10000, () -> !dlg.isShowing());
    }

    @Test(timeout = 30000)
    public void clusterCreationCallbackDialogShowsProgress() throws Exception
    {
        AtomicReference<nClusterCreationCallbackDialog> d = new AtomicReference<nClusterCreationCallbackDialog>();
        // The dialog is built, given 2 stores and shown on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            d.set(new nClusterCreationCallbackDialog(null));
            d.get().setStores(2);
            d.get().setVisible(true);
        });
        // status is called from the test thread, not the event dispatch thread, and the dialog
        // must still be showing afterwards.
        d.get().status("store1", 5, 10, 1);
        assertTrue(d.get().isShowing());
        SwingUtilities.invokeAndWait(() -> d.get().dispose());
    }

    // ---- helpers

    interface NodeTest
    {
        /**
         * Predicate on an admin node; lambdas in the tests and helpers implement it to pick tree
         * nodes.
         */
        boolean test(nNode n);
    }

    /**
     * Walks the whole tree on the event dispatch thread with depthFirstEnumeration from the
     * model's root, testing each node whose user object is an nNode. Every match replaces the
     * previous one, so the last match in that enumeration's order is returned, and null when
     * nothing matches. Nodes holding other user objects are skipped, never passed to the
     * predicate.
     */
    private static nTreeNode findTreeNode(NodeTest t) throws Exception
    {
        AtomicReference<nTreeNode> found = new AtomicReference<nTreeNode>();
        SwingUtilities.invokeAndWait(() -> {
            Object root = sFrame.getNameSpace().getModel().getRoot();
            for (Enumeration<?> e = ((nTreeNode) root).depthFirstEnumeration(); e.hasMoreElements();)
            {
                nTreeNode tn = (nTreeNode) e.nextElement();
                if (tn.getUserObject() instanceof nNode && t.test((nNode) tn.getUserObject()))
                {
                    found.set(tn);
                }
            }
        });
        return found.get();
    }

    /**
     * Polls findTreeNode for up to 30 s until the predicate matches, then returns the result of a
     * fresh search.
     */
    private static nTreeNode waitForTreeNode(NodeTest t) throws Exception
    {
        waitFor(30000, () -> findTreeNode(t) != null);
        return findTreeNode(t);
    }

    /** Clicks the node's row in the tree as the mouse does (a right click opens its popup menu). */
    private static nTreeNode select(NodeTest t, boolean popup) throws Exception
    {
        // The node is awaited first, so a row that the realm has not reported yet is not clicked.
        nTreeNode tn = waitForTreeNode(t);
        SwingUtilities.invokeAndWait(() -> {
            nTree tree = sFrame.getNameSpace();
            TreePath path = new TreePath(tn.getPath());
            // Expanding the parent and scrolling make the row visible; getPathBounds gives no
            // bounds for a hidden row.
            tree.expandPath(path.getParentPath());
            tree.scrollPathToVisible(path);
            Rectangle r = tree.getPathBounds(path);
            // The click lands in the middle of the row: for bounds at x 20 and width 80, x is 20 +
            // 40 = 60.
            int x = r.x + r.width / 2;
            int y = r.y + r.height / 2;
            // A right click uses button 3 and its down mask; a left click uses button 1.
            int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
            int mask = popup ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
            long now = System.currentTimeMillis();
            // The press carries the button-down mask and, for a right click, the popup-trigger
            // flag; the release carries neither, so one press opens the popup at most once.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, popup, button));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, button));
        });
        return tn;
    }

    /**
     * Plain left click on the first matching node.
     */
    private static nTreeNode select(NodeTest t) throws Exception
    {
        return select(t, false);
    }

    /** Picks a showing menu item, as after a right click on a tree row. */
    private static void menu(String text) throws Exception
    {
        // Holds the matched item from the polling lambda until it is clicked on the event dispatch
        // thread.
        AtomicReference<JMenuItem> item = new AtomicReference<JMenuItem>();
        // Every window's components are searched for up to 10 s; the text must match exactly and
        // the item must be showing and enabled, so hidden items of earlier menus do not match.
        waitFor(10000, () -> {
            for (Window w : Window.getWindows())
            {
                for (JMenuItem m : find(w, JMenuItem.class))
                {
                    if (text.equals(m.getText()) && m.isShowing() && m.isEnabled())
                    {
                        item.set(m);
                        return true;
                    }
                }
            }
            return false;
        });
        // invokeLater keeps the test thread free if the item opens a dialog; clearing the selected
        // path closes the popup once the item has run.
        SwingUtilities.invokeLater(() -> {
            item.get().doClick();
            javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    /**
     * Returns the first showing window in Window.getWindows order that is an instance of the given
     * type; JDialog.class thus accepts any showing dialog. Polls for up to 20 s.
     */
    private static JDialog waitForDialog(Class<? extends JDialog> type) throws Exception
    {
        AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        waitFor(20000, () -> {
            for (Window w : Window.getWindows())
            {
                if (type.isInstance(w) && w.isShowing())
                {
                    found.set((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private static void click(Container c, String text)
    {
        // The first button in find's order whose text equals the given text exactly is clicked, so
        // "  OK  " with its spaces differs from "OK". No match throws an AssertionError.
        Runnable r = () -> {
            for (AbstractButton b : find(c, AbstractButton.class))
            {
                if (text.equals(b.getText()))
                {
                    b.doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + text);
        };
        // On the event dispatch thread the search runs in place, since invokeAndWait throws an
        // Error there; this lets tests call click inside invokeLater.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e)
        {
            // An AssertionError thrown by the search arrives wrapped in the exception from
            // invokeAndWait and is rethrown wrapped.
            throw new AssertionError(e);
        }
    }

    /**
     * Collects c itself when it is of the type, then every descendant, parent before children and
     * children in getComponents order; other windows are not searched.
     */
    private static <T> List<T> find(Component c, Class<T> type)
    {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(c))
        {
            out.add(type.cast(c));
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                out.addAll(find(child, type));
            }
        }
        return out;
    }

    /**
     * Reads a private field by name, looking first in the object's own class and then in each
     * superclass, so a field declared in a subclass hides one of the same name above it. The value
     * is cast to the requested type, and a wrong type fails with a ClassCastException. Reaching
     * the top of the hierarchy without the field throws an AssertionError.
     */
    private static <T> T field(Object o, String name, Class<T> type)
    {
        try
        {
            for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass())
            {
                try
                {
                    Field f = k.getDeclaredField(name);
                    f.setAccessible(true);
                    return type.cast(f.get(o));
                }
                catch (NoSuchFieldException e)
                {
                    // look in the super class
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * The condition is checked before any sleep, so one already true returns at once. The deadline
     * is checked only after a false result, so the wait can exceed millis by one check and one 100
     * ms sleep. A null result counts as false, and an exception from the condition ends the wait.
     */
    private static void waitFor(long millis, Callable<Boolean> c) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(c.call()))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    @Test(timeout = 120000)
    public void panelsSnoopShowsNewEventsPastItsRowCap() throws Exception
    {
        // A channel snoop holds at most 499 rows; past that the oldest rows go and the newest
        // events must still be shown.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The channel is created through the session, so publishing below needs no dialog.
        com.zalvavio.nirvana.client.nChannel channel = realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("g2snoopcap"));
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "g2snoopcap".equals(n.getName()));
        select(n -> n == chan.getUserObject());
        AtomicReference<nChannelSnoop> snoop = new AtomicReference<nChannelSnoop>();
        // Only the snoop bound to this channel's node is taken; snoops of other channels can also
        // be in the window.
        waitFor(20000, () -> {
            for (nChannelSnoop s : find(sFrame, nChannelSnoop.class))
            {
                if (s.getNode() == chan.getUserObject())
                {
                    snoop.set(s);
                    return true;
                }
            }
            return false;
        });
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JTabbedPane) snoop.get().getParent()).setSelectedComponent(snoop.get()));
        click(snoop.get(), "Start");
        // 520 events are published, 21 more than the 499 rows the snoop holds, so the oldest rows
        // must go.
        for (int i = 0; i < 520; i++)
        {
            channel.publish(new com.zalvavio.nirvana.client.nConsumeEvent("g2cap", ("event " + i).getBytes()));
        }
        JTable table = field(snoop.get(), "myTable", JTable.class);
        // The model is read on the event dispatch thread on each poll; the wait ends when any
        // row's first column holds 519 as a Long, the number of the last event when the channel's
        // first event is 0.
        waitFor(60000, () -> {
            AtomicReference<Boolean> shown = new AtomicReference<Boolean>(false);
            SwingUtilities.invokeAndWait(() -> {
                for (int r = 0; r < table.getModel().getRowCount(); r++)
                {
                    if (Long.valueOf(519).equals(table.getModel().getValueAt(r, 0)))
                    {
                        shown.set(true);
                    }
                }
            });
            return shown.get();
        });
        // Stop ends the snoop before the next test.
        click(snoop.get(), "Stop");
    }

    @Test(timeout = 60000)
    public void realmPanelsDeleteMemberAfterSwitchingGroupAsksForAMember() throws Exception
    {
        // Both groups hold the same member. After picking that member in the first group, a click
        // on the second group leaves no member picked: Delete Member asks for one instead of
        // offering to remove the first group's member from the second group.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // Groups are made through the admin API; only a missing group is registered, with the
        // shared member g2mem@localhost.
        com.zalvavio.nirvana.nAdminAPI.nSecurityGroupManager groups = realm.getSecurityGroupManager();
        for (String g : new String[] {"g2grpA", "g2grpB"})
        {
            if (groups.getGroup(g) == null)
            {
                groups.registerSecurityGroup(g);
                groups.registerGroupMember(g, new com.zalvavio.nirvana.client.nSubject("g2mem@localhost"));
            }
        }
        // A left click on the realm shows its panels, among them the security group panel.
        select(n -> n == realm);
        waitFor(20000, () -> !find(sFrame, com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nSecurityGroupPanel.class).isEmpty());
        javax.swing.JPanel panel = find(sFrame, com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nSecurityGroupPanel.class).get(0);
        // myTable lists the groups and myTable2 the members of the group picked in it.
        JTable groupTable = field(panel, "myTable", JTable.class);
        JTable memberTable = field(panel, "myTable2", JTable.class);
        waitFor(20000, () -> realmPanelsRowOf(groupTable, "g2grpA") >= 0 && realmPanelsRowOf(groupTable, "g2grpB") >= 0);
        // The order matters: pick group A, wait for its members, pick the first member, then pick
        // group B.
        realmPanelsClickCell(groupTable, realmPanelsRowOf(groupTable, "g2grpA"));
        waitFor(20000, () -> memberTable.getRowCount() > 0);
        realmPanelsClickCell(memberTable, 0);
        realmPanelsClickCell(groupTable, realmPanelsRowOf(groupTable, "g2grpB"));
        // invokeLater keeps the test thread free while Delete Member opens its dialog.
        SwingUtilities.invokeLater(() -> click(panel, "Delete Member"));
        JDialog dlg = waitForDialog(JDialog.class);
        // Label texts are gathered on the event dispatch thread before the dialog is closed.
        List<String> texts = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            for (javax.swing.JLabel l : find(dlg, javax.swing.JLabel.class))
            {
                texts.add(String.valueOf(l.getText()));
            }
        });
        // OK closes a message; No declines a removal, so the member stays in group B whichever
        // dialog came up.
        for (AbstractButton b : find(dlg, AbstractButton.class))
        {
            if ("OK".equals(b.getText()) || "No".equals(b.getText()))
            {
                click(dlg, b.getText());
                break;
            }
        }
        waitFor(10000, () -> !dlg.isShowing());
        // The gathered texts are the failure message, so a wrong dialog shows what it said.
        assertTrue(texts.toString(), texts.toString().contains("No group member currently selected"));
    }

    /**
     * Returns the view index of the last row whose first column equals value, or -1; the table is
     * read on the event dispatch thread.
     */
    private static int realmPanelsRowOf(JTable t, String value) throws Exception
    {
        AtomicReference<Integer> row = new AtomicReference<Integer>(-1);
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < t.getRowCount(); r++)
            {
                if (value.equals(t.getValueAt(r, 0)))
                {
                    row.set(r);
                }
            }
        });
        return row.get();
    }

    /** Clicks the first cell of the row as the mouse does. */
    private static void realmPanelsClickCell(JTable t, int row) throws Exception
    {
        // Only MOUSE_CLICKED is sent, in the middle of the row's first cell, without press or
        // release.
        SwingUtilities.invokeAndWait(() -> {
            Rectangle r = t.getCellRect(row, 0, false);
            int x = r.x + r.width / 2;
            int y = r.y + r.height / 2;
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test(timeout = 60000)
    public void actionsCreatesChannelWithColonInPublishKeyName() throws Exception
    {
        // A publish key is listed as "name:depth"; a colon in the name must not stop OK.
        select(n -> n instanceof nRealmNode, true);
        menu("Create Channel");
        JDialog dlg = waitForDialog(nChannelEdit.class);
        SwingUtilities.invokeAndWait(() -> {
            field(dlg, "txtChannelName", JTextField.class).setText("e1keys");
            // A transient channel keeps no publish keys.
            field(dlg, "cbChannelType", javax.swing.JComboBox.class).setSelectedItem("Reliable");
        });
        // New opens the key editor, and Save adds the key before OK creates the channel.
        click(dlg, "New");
        SwingUtilities.invokeAndWait(() -> {
            // With name "a:b" and depth 2 the key is listed as "a:b:2", so two colons appear in
            // the listing.
            field(dlg, "txtChanKeyInput", JTextField.class).setText("a:b");
            field(dlg, "spChanKeyDepth", javax.swing.JSpinner.class).setValue(2);
        });
        click(dlg, "Save");
        click(dlg, "OK");
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "e1keys".equals(n.getName()));
        // The channel read back must hold exactly the one key, with the colon kept in its name and
        // its depth of 2.
        com.zalvavio.nirvana.client.nChannelPublishKeys[] keys = ((nLeafNode) chan.getUserObject()).getAttributes().getPublishKeys();
        assertEquals(1, keys.length);
        assertEquals("a:b", keys[0].getName());
        assertEquals(2, keys[0].getDepth());
    }

    /** OK of the connect dialog works when activated without a mouse click (space key, doClick). */
    @Test(timeout = 30000)
    public void dialogsConnectDialogOkWorksWithoutMouseClick() throws Exception
    {
        AtomicReference<com.zalvavio.foundation.collections.Hashtable> result = new AtomicReference<com.zalvavio.foundation.collections.Hashtable>();
        // The dialog helper returns its result only when the dialog closes, so it runs through
        // invokeLater and stores the result for the test thread.
        SwingUtilities.invokeLater(() -> result.set(nDialogHelper.getConnectToRealmDialog("nsp://127.0.0.1:9", null)));
        JDialog dlg = waitForDialog(com.zalvavio.nirvana.nAdminTool.gui.dialogs.nRealmConnectDialog.class);
        try
        {
            // The button's text carries spaces on both sides and click matches it exactly; doClick
            // presses it with no mouse event.
            click(dlg, "  OK  ");
            waitFor(10000, () -> result.get() != null);
            // The RESULT entry holds the address the dialog was opened with.
            assertEquals("nsp://127.0.0.1:9", result.get().get("RESULT"));
        }
        finally
        {
            // Disposal in finally closes the dialog even when the wait or assertion fails.
            SwingUtilities.invokeAndWait(() -> dlg.dispose());
        }
    }

    @Test(timeout = 90000)
    public void interfacesBasicTabReloadsAliasAndPolicyServerTheRealmChanged() throws Exception
    {
        // Selecting the realm shows its panels, including the interfaces panel.
        nRealmNode realm = (nRealmNode) select(n -> n instanceof nRealmNode).getUserObject();
        waitFor(20000, () -> !find(sFrame, nRealmInterfacesPanel.class).isEmpty());
        nRealmInterfacesPanel panel = find(sFrame, nRealmInterfacesPanel.class).get(0);
        int port = RealmTestSupport.freePort();
        // A new socket interface on a free port gives the test a row no other test uses.
        realm.getInterfaceManager().addInterface(new nSocketInterface("127.0.0.1", port));
        AtomicReference<nInterfaceConfig> basic = new AtomicReference<nInterfaceConfig>();
        // Each poll reads the panel's model on the event dispatch thread and, for the row whose
        // interface uses the new port, keeps the nInterfaceConfig among its config objects; the
        // model can be null before the panel has loaded.
        waitFor(30000, () -> {
            SwingUtilities.invokeAndWait(() -> {
                nInterfaceTableModel model = field(panel, "myModel", nInterfaceTableModel.class);
                for (int i = 0; model != null && i < model.size(); i++)
                {
                    nDataContainer c = model.getDataAt(i);
                    if (c.getInterface().getInterface().getPort() == port)
                    {
                        for (Object o : field(c, "myConfigObjects", List.class))
                        {
                            if (o instanceof nInterfaceConfig)
                            {
                                basic.set((nInterfaceConfig) o);
                            }
                        }
                    }
                }
            });
            return basic.get() != null;
        });
        // The interface the Basic tab shows; changed is the same object, so a later identity check
        // tells whether the tab took up a new one.
        nInterface shown = field(basic.get(), "myInterface", nInterface.class);
        nSocketInterface changed = (nSocketInterface) shown;
        try
        {
            // Another admin changes the interface: the realm sends it back as a new object, and
            // the Basic tab must show its values, or Apply writes the old ones onto it.
            changed.setAdapterAlias("127.0.0.1:" + port);
            // The policy server flag is flipped rather than set, so the change shows whatever its
            // current value.
            changed.enablePolicyServer(!changed.isPolicyServerEnabled());
            boolean policy = changed.isPolicyServerEnabled();
            realm.getInterfaceManager().modInterface(changed);
            // A different object in myInterface means the tab received the interface the realm
            // sent back.
            waitFor(30000, () -> field(basic.get(), "myInterface", nInterface.class) != shown);
            // An empty invokeAndWait lets event-thread work queued before it run first, so the
            // fields below are read after the tab updated.
            SwingUtilities.invokeAndWait(() -> {});
            assertEquals("127.0.0.1:" + port, field(basic.get(), "myAlias", fEntryPanel.class).getValue());
            assertEquals(policy, field(basic.get(), "myPolicyServer", fBooleanEntryPanel.class).getValue());
        }
        finally
        {
            // The interface is removed in finally so later tests do not see it.
            realm.getInterfaceManager().delInterface(changed);
        }
    }

    @Test(timeout = 60000)
    public void treeRefusesAddingAnotherKindToTheSelection() throws Exception
    {
        // Ctrl-click adds to the selection; a channel added to a selected realm must be refused,
        // since Delete casts every selected item to the kind of the first.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        if (findTreeNode(n -> n instanceof nLeafNode && "a1sel".equals(n.getName())) == null)
        {
            realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("a1sel"));
        }
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "a1sel".equals(n.getName()));
        nTreeNode realmNode = findTreeNode(n -> n == realm);
        AtomicReference<Integer> count = new AtomicReference<Integer>();
        // The realm row is selected first, then the channel row is added to the selection.
        SwingUtilities.invokeAndWait(() -> {
            nTree tree = sFrame.getNameSpace();
            tree.setSelectionPath(new TreePath(realmNode.getPath()));
            tree.addSelectionPath(new TreePath(chan.getPath()));
            count.set(tree.getSelectionCount());
        });
        // A count of 1 means the tree kept the realm alone and refused the channel.
        assertEquals(1, (int) count.get());
    }

    @Test(timeout = 60000)
    public void deleteKeyOnATopLevelRealmAsksNoConfirmation() throws Exception
    {
        // A realm with no enclosing realm cannot be removed by Delete, so no "Remove the Realm"
        // confirmation may be asked for.
        nTreeNode realmNode = findTreeNode(n -> n instanceof nRealmNode);
        nTree tree = sFrame.getNameSpace();
        // The realm row becomes the only selection before Delete is pressed.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(realmNode.getPath())));
        // keyPressed is called directly on the tree with Delete; invokeLater keeps the test thread
        // free if a dialog opens.
        SwingUtilities.invokeLater(() -> tree.keyPressed(new java.awt.event.KeyEvent(tree, java.awt.event.KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.CHAR_UNDEFINED)));
        // An empty invokeAndWait returns only after the key handling ran, or while a dialog it
        // opened is up, so the check below sees its result.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows())
        {
            // A showing Confirm Deletion dialog is answered No before the test fails, so later
            // tests are not blocked by it.
            if (w instanceof JDialog && w.isShowing() && "Confirm Deletion".equals(((JDialog) w).getTitle()))
            {
                click(w, "No");
                throw new AssertionError("asked to confirm a removal that cannot happen");
            }
        }
    }

    @Test(timeout = 60000)
    public void exportKeepsChannelAttributesWhenQueueAclsAreExportedToo() throws Exception
    {
        // Channel definitions plus queue ACLs without queue definitions: the channel keeps its
        // attributes, not just its name.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        if (findTreeNode(n -> n instanceof nLeafNode && "a1export".equals(n.getName())) == null)
        {
            // The channel is created with a capacity of 55, which the exported entry must carry.
            realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("a1export", 55, 0, com.zalvavio.nirvana.client.nChannelAttributes.RELIABLE_TYPE));
        }
        waitForTreeNode(n -> n instanceof nLeafNode && "a1export".equals(n.getName()));
        // The export writes into the temporary root; the flags select channel definitions and
        // queue ACLs, as the comment above says.
        File out = new File(sRoot, "a1export.xml");
        new com.zalvavio.nirvana.nAdminTool.gui.utils.nExport(realm, out.getPath(), false, false, false, false,
                true, false, false, false, false, true, false, false, false, false, false, false);
        String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // The pattern matches the opening ChannelAttributesEntry tag whose name is a1export, with
        // or without a leading slash.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<ChannelAttributesEntry[^>]*name=\"/?a1export\"[^>]*>").matcher(xml);
        assertTrue(xml, m.find());
        // The capacity must be in the same tag that names the channel, matched by the pattern
        // above.
        assertTrue(m.group(), m.group().contains("capacity=\"55\""));
    }

    @Test(timeout = 60000)
    public void exportKeepsTheGzipThresholdOfHttpAndHttpsInterfaces() throws Exception
    {
        // The JavaScript config exported for an nhp and an nhps interface keeps the minimum bytes
        // before GZIP the realm reports for it, not 0.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        com.zalvavio.nirvana.nAdminAPI.nHTTPInterface http = new com.zalvavio.nirvana.nAdminAPI.nHTTPInterface("127.0.0.1", RealmTestSupport.freePort(), false);
        com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface https = new com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface("127.0.0.1", RealmTestSupport.freePort(), false);
        // Both interfaces are added on free ports and removed again in finally.
        realm.getInterfaceManager().addInterface(http);
        realm.getInterfaceManager().addInterface(https);
        try
        {
            List<String> expected = new ArrayList<String>();
            // Each poll rebuilds the expected values from every HTTP interface the realm lists,
            // its own and others, and ends when both added interfaces are listed.
            waitFor(30000, () -> {
                expected.clear();
                int ours = 0;
                for (Object o : realm.getInterfaceManager().getInterfaces())
                {
                    nInterface i = ((com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus) o).getInterface();
                    if (i instanceof com.zalvavio.nirvana.nAdminAPI.nHTTPInterface)
                    {
                        expected.add("" + ((com.zalvavio.nirvana.nAdminAPI.nHTTPInterface) i).getMinimumBytesBeforeGZIP());
                        ours += (i.getPort() == http.getPort() || i.getPort() == https.getPort()) ? 1 : 0;
                    }
                }
                return ours == 2;
            });
            File out = new File(sRoot, "a1interfaces.xml");
            // The flags select the interfaces' configuration for the export.
            new com.zalvavio.nirvana.nAdminTool.gui.utils.nExport(realm, out.getPath(), false, false, false, false,
                    false, false, false, false, false, false, true, false, false, false, false, false);
            String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            List<String> exported = new ArrayList<String>();
            // Every JavascriptConfigEntry's threshold is collected as a string of digits.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<JavascriptConfigEntry[^>]*minimumBytesBeforeGZIP=\"(\\d+)\"").matcher(xml);
            while (m.find())
            {
                exported.add(m.group(1));
            }
            // Both lists are sorted, so they are compared as collections of values, not by order:
            // if the realm reports 512 for each interface, the export must hold 512 twice, not 0.
            java.util.Collections.sort(expected);
            java.util.Collections.sort(exported);
            assertEquals(xml, expected, exported);
        }
        finally
        {
            realm.getInterfaceManager().delInterface(http);
            realm.getInterfaceManager().delInterface(https);
        }
    }

    @Test(timeout = 60000)
    public void durableSnoopPanelOfANamedDurableDeregistersAndReleasesMemory() throws Exception
    {
        // A named durable is neither shared nor serial, so its snoop panel has no table model.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The channel and its named durable are created only when the tree lacks the channel.
        if (findTreeNode(n -> n instanceof nLeafNode && "a1dur".equals(n.getName())) == null)
        {
            com.zalvavio.nirvana.client.nChannel channel = realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("a1dur"));
            channel.getDurableManager().add(com.zalvavio.nirvana.client.nDurableAttributes.create(
                    com.zalvavio.nirvana.client.nDurableAttributes.nDurableType.Named, "a1named"));
        }
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "a1dur".equals(n.getName()));
        com.zalvavio.nirvana.nAdminAPI.nTopicNode topic = (com.zalvavio.nirvana.nAdminAPI.nTopicNode) chan.getUserObject();
        // The durable appears in the topic's list only after the realm reports it, hence the wait.
        waitFor(30000, () -> !topic.getDurableList().isEmpty());
        com.zalvavio.nirvana.nAdminAPI.nDurableNode durable = topic.getDurableList().get(0);
        assertTrue(!durable.isShared() && !durable.isSerial());
        SwingUtilities.invokeAndWait(() -> {
            // The panel is built and used on the event dispatch thread; releaseMemory must return
            // 0, and deregister must complete without throwing.
            com.zalvavio.nirvana.nAdminTool.gui.panels.nDurableSnoopPanel panel = new com.zalvavio.nirvana.nAdminTool.gui.panels.nDurableSnoopPanel(durable);
            panel.register(durable);
            assertEquals(0, panel.releaseMemory(true));
            panel.deregister();
        });
    }

    @Test(timeout = 60000)
    public void channelStatusRegisteredAgainRunsOneUpdateTask() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        if (findTreeNode(n -> n instanceof nLeafNode && "h38status".equals(n.getName())) == null)
        {
            realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("h38status"));
        }
        nLeafNode chan = (nLeafNode) waitForTreeNode(n -> n instanceof nLeafNode && "h38status".equals(n.getName())).getUserObject();
        // A status panel built by the test, not shown in the window, so only its own tasks are
        // counted.
        nChannelStatus panel = new nChannelStatus();
        SwingUtilities.invokeAndWait(() -> {
            // Registering twice for the same channel must leave one update task, not two.
            panel.register(chan);
            panel.register(chan);
        });
        // Three update intervals give the scheduled tasks time to run at least once.
        Thread.sleep(3 * realm.getUpdateInterval());
        int most = 0;
        // Five samples, 50 ms apart, with the highest count kept, so a moment in which one task is
        // briefly off the list does not hide a second one.
        for (int sample = 0; sample < 5; sample++, Thread.sleep(50))
        {
            int count = 0;
            for (Enumeration<?> e = com.zalvavio.foundation.threads.fThreadScheduler.getInstance().listTasks(); e.hasMoreElements();)
            {
                Object task = e.nextElement();
                // A task counts when its class is nested in nChannelStatus and its this$0 field,
                // the inner class's reference to its enclosing instance, is this panel.
                if (task.getClass().getEnclosingClass() == nChannelStatus.class && field(task, "this$0", Object.class) == panel) count++;
            }
            most = Math.max(most, count);
        }
        // Deregistering before the assertion removes the task even when the count is wrong.
        SwingUtilities.invokeAndWait(panel::deregister);
        assertEquals(1, most);
    }

    @Test(timeout = 60000)
    public void purgeDialogRefusesAStartEidThatIsNotANumber() throws Exception
    {
        // Start "1O" (letter O) with End 4 must not purge from 0 to 4.
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        com.zalvavio.nirvana.client.nChannel channel = realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("h36purge"));
        // Ten events, so a purge of events 0 to 4 would show in the count.
        for (int i = 0; i < 10; i++)
        {
            channel.publish(new com.zalvavio.nirvana.client.nConsumeEvent("p", new byte[1]));
        }
        nTreeNode chan = waitForTreeNode(n -> n instanceof nLeafNode && "h36purge".equals(n.getName()));
        select(n -> n == chan.getUserObject(), true);
        menu("Purge Events");
        // The dialog class is loaded by name and narrowed to JDialog so waitForDialog accepts it.
        JDialog dlg = waitForDialog(Class.forName("com.zalvavio.nirvana.nAdminTool.gui.dialogs.nPurgeStoreDialog").asSubclass(JDialog.class));
        SwingUtilities.invokeAndWait(() -> {
            field(dlg, "txtFrom", JTextField.class).setText("1O");
            field(dlg, "txtTo", JTextField.class).setText("4");
        });
        // invokeLater keeps the test thread free while OK opens the error message.
        SwingUtilities.invokeLater(() -> click(dlg, "OK"));
        assertTrue(messageDialog("Purge Error").contains("start EID"));
        // The message is closed by messageDialog; Cancel then closes the purge dialog.
        click(dlg, "Cancel");
        // All 10 events must still be there after the refused purge.
        assertEquals(10, channel.getEventCount());
    }

    @Test(timeout = 120000)
    public void editingAQueueThatCannotBeWrittenShowsTheErrorAndKeepsItsEvents() throws Exception
    {
        // The setter for the write right is passed in, so the helper clears that right from the
        // queue's ACL.
        editQueueWithout("h36nowrite", com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry::setWrite);
    }

    @Test(timeout = 120000)
    public void editingAQueueThatCannotBeReadShowsTheErrorAndKeepsItsEvents() throws Exception
    {
        // Same run as above with the read right cleared.
        editQueueWithout("h36noread", com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry::setRead);
    }

    /** Edits a queue of 5 events whose ACL lacks one right: the edit must fail and keep them. */
    private static void editQueueWithout(String name, java.util.function.BiConsumer<com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry, Boolean> right) throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // A persistent queue of 5 events of 10 bytes each, created through the session.
        com.zalvavio.nirvana.client.nQueue queue = realm.getSession().createQueue(new com.zalvavio.nirvana.client.nChannelAttributes(name, 0, 0, com.zalvavio.nirvana.client.nChannelAttributes.PERSISTENT_TYPE));
        for (int i = 0; i < 5; i++)
        {
            queue.push(new com.zalvavio.nirvana.client.nConsumeEvent("e" + i, new byte[10]));
        }
        // Waiting until the leaf reports all 5 events makes the edit start from the full queue.
        nLeafNode leaf = (nLeafNode) waitForTreeNode(n -> n instanceof nLeafNode && name.equals(n.getName()) && ((nLeafNode) n).getCurrentNumberOfEvents() == 5).getUserObject();
        // The right is cleared before the edit starts.
        setRight(leaf, right, false);
        select(n -> n == leaf, true);
        menu("Edit queue " + name);
        click(waitForDialog(JDialog.class), "Yes");
        JDialog dlg = waitForDialog(nQueueEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelCapacity", JTextField.class).setText("1000"));
        click(dlg, "OK");
        // The error arrives in a dialog titled Message, and its text must start with "Error while
        // editing".
        String text = messageDialog("Message");
        assertTrue(text, text.startsWith("Error while editing"));
        // The right is restored before the events are counted.
        setRight(leaf, right, true);
        // The session must still count all 5 events after the failed edit.
        assertEquals(5, realm.getSession().findQueue(new com.zalvavio.nirvana.client.nChannelAttributes(name)).size());
    }

    @Test(timeout = 120000)
    public void copyingAQueueThatCannotBeReadShowsTheError() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // A persistent queue holding one event, created and filled through the session.
        realm.getSession().createQueue(new com.zalvavio.nirvana.client.nChannelAttributes("h38copy", 0, 0, com.zalvavio.nirvana.client.nChannelAttributes.PERSISTENT_TYPE))
            .push(new com.zalvavio.nirvana.client.nConsumeEvent("e", new byte[10]));
        nLeafNode leaf = (nLeafNode) waitForTreeNode(n -> n instanceof nLeafNode && "h38copy".equals(n.getName()) && ((nLeafNode) n).getCurrentNumberOfEvents() == 1).getUserObject();
        // The read right is cleared before copying.
        setRight(leaf, com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry::setRead, false);
        select(n -> n == leaf, true);
        menu("Copy queue h38copy");
        JDialog dlg = waitForDialog(nQueueEdit.class);
        SwingUtilities.invokeAndWait(() -> field(dlg, "txtChannelName", JTextField.class).setText("h38copy2"));
        click(dlg, "OK");
        String text = messageDialog("Message");
        // The right is restored before the assertion, so a failed assertion does not leave the
        // queue without it.
        setRight(leaf, com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry::setRead, true);
        assertTrue(text, text.startsWith("Error while copying"));
    }

    @Test(timeout = 180000)
    public void addingARealmToAFolderWithoutMountPointMountsItUnderItsOwnName() throws Exception
    {
        nRealmNode realm = (nRealmNode) findTreeNode(n -> n instanceof nRealmNode).getUserObject();
        // The channel's path makes h38dir a folder in the tree.
        realm.getSession().createChannel(new com.zalvavio.nirvana.client.nChannelAttributes("h38dir/ch"));
        File data = new File(sRoot, "root/server/h38added/data");
        int port = RealmTestSupport.freePort();
        // A second realm, named h38added after its data directory, on its own free port.
        Process other = RealmTestSupport.startRealmProcess(data, port);
        try
        {
            // Connecting and closing again waits up to 60 s until the second realm accepts
            // sessions.
            com.zalvavio.nirvana.client.nSessionFactory.close(RealmTestSupport.connect(port, 60000));
            // Right click on the folder h38dir, which is a container but not a realm.
            select(n -> n instanceof com.zalvavio.nirvana.nAdminAPI.nContainer && !(n instanceof nRealmNode) && "h38dir".equals(n.getName()), true);
            menu("Add A Realm");
            JDialog dlg = waitForDialog(com.zalvavio.nirvana.nAdminTool.gui.dialogs.nRealmAddDialog.class);
            SwingUtilities.invokeAndWait(() -> field(dlg, "txtRNAME", JTextField.class).setText("nsp://127.0.0.1:" + port));
            // invokeLater keeps the test thread free while OK adds the realm.
            SwingUtilities.invokeLater(() -> click(dlg, "OK"));
            AtomicReference<com.zalvavio.nirvana.client.nRealm> added = new AtomicReference<com.zalvavio.nirvana.client.nRealm>();
            // Polls the first realm's list of realms until one named h38added shows up.
            waitFor(60000, () -> {
                for (com.zalvavio.nirvana.client.nRealm r : realm.getSession().getRealms())
                    if ("h38added".equals(r.getName())) added.set(r);
                return added.get() != null;
            });
            // The added realm is removed again before the assertion, so a failure does not leave
            // it behind.
            realm.getSession().deleteRealm(added.get());
            // The folder's path plus the realm's own name gives /h38dir/h38added.
            assertEquals("/h38dir/h38added", added.get().getMountPoint());
        }
        finally
        {
            // The second realm's process is stopped in finally, whatever the outcome.
            RealmTestSupport.stopRealmProcess(other, data);
        }
    }

    /** Sets or clears the right, and full privileges, in every ACL entry of the leaf. */
    private static void setRight(nLeafNode leaf, java.util.function.BiConsumer<com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry, Boolean> right, boolean on) throws Exception
    {
        // Each entry's full privileges and the given right are set to on, and the changed list is
        // written back to the leaf in one setACLs call.
        com.zalvavio.nirvana.nAdminAPI.nACL acl = leaf.getACLs();
        for (int i = 0; i < acl.size(); i++)
        {
            ((com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry) acl.get(i)).setFullPrivileges(on);
            right.accept((com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry) acl.get(i), on);
        }
        leaf.setACLs(acl);
    }

    /** Waits for the message dialog of this title, closes it and returns its text. */
    private static String messageDialog(String title) throws Exception
    {
        AtomicReference<JDialog> d = new AtomicReference<JDialog>();
        waitFor(30000, () -> {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                {
                    d.set((JDialog) w);
                }
            }
            return d.get() != null;
        });
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> find(d.get(), javax.swing.JLabel.class).forEach(l -> text.append(l.getText())));
        click(d.get(), "OK");
        return text.toString();
    }
}
