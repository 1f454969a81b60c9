/*
 * Builds the right-click menu for a single channel or queue in the namespace tree, and retargets
 * it each time it opens. The constructor binds each item to an action listener that holds the main
 * frame. It also sets each item's starting enabled state from the view-only flag, or from join
 * support for the join item. setContext then relabels the copy, edit and join items for the
 * clicked node and decides whether join and maintenance are allowed. It records the node on the
 * frame as the popup node and then shows the menu over the namespace component.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeCopy;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeDelete;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeEdit;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeJoin;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeMaintainance;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodePublish;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodePurge;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodePurgeAll;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nUpdateProtobuf;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public class nLeafNodePopupMenu extends nBasePopupMenu
{
    /**
     * Copy, edit, join and maintenance are fields because setContext changes their text or enabled
     * state on every call; the other items are constructor locals set only once.
     */
    private final JMenuItem jNodeCopy = new JMenuItem("Copy");
    private final JMenuItem jNodeEdit = new JMenuItem("Edit");
    private final JMenuItem jNodeMaintainance = new JMenuItem("Perform Maintainance");
    private final JMenuItem jNodeJoin = new JMenuItem("Create Channel Join");
    /**
     * Used by setContext to record the popup node and to find the component the menu is shown on.
     */
    private final nEnterpriseMainFrame myFrame;

    public nLeafNodePopupMenu(nEnterpriseMainFrame frame)
    {
        myFrame = frame;
        jNodeEdit.addActionListener(new nNodeEdit(frame));
        jNodeCopy.addActionListener(new nNodeCopy(frame));
        JMenuItem tmpMenuPublish = new JMenuItem("Publish");
        tmpMenuPublish.addActionListener(new nNodePublish(frame));
        jNodeJoin.addActionListener(new nNodeJoin(frame));
        // Here join depends only on runtime join support; view-only mode is not checked for join
        // until setContext handles a channel.
        jNodeJoin.setEnabled(nRuntime.sSupportJoins);
        JMenuItem tmpMenuPurge = new JMenuItem("Purge Events");
        tmpMenuPurge.addActionListener(new nNodePurge(frame));
        JMenuItem tmpMenuPurgeAll = new JMenuItem("Purge All Events");
        tmpMenuPurgeAll.addActionListener(new nNodePurgeAll(frame));
        JMenuItem tmpMenuUpdatePB = new JMenuItem("Update Protocol Buffers");
        tmpMenuUpdatePB.addActionListener(new nUpdateProtobuf(frame));
        jNodeMaintainance.addActionListener(new nNodeMaintainance(frame));
        JMenuItem tmpMenuDelete = new JMenuItem("Delete ...");
        tmpMenuDelete.setName("Delete");
        tmpMenuDelete.addActionListener(new nNodeDelete(frame));

        // In view-only mode every item except join starts disabled.
        tmpMenuPurge.setEnabled(!nDefaultManager.isViewOnly);
        tmpMenuPurgeAll.setEnabled(!nDefaultManager.isViewOnly);
        tmpMenuUpdatePB.setEnabled(!nDefaultManager.isViewOnly);
        jNodeEdit.setEnabled(!nDefaultManager.isViewOnly);
        jNodeCopy.setEnabled(!nDefaultManager.isViewOnly);
        jNodeJoin.setEnabled(nRuntime.sSupportJoins);
        jNodeEdit.setEnabled(!nDefaultManager.isViewOnly);
        tmpMenuDelete.setEnabled(!nDefaultManager.isViewOnly);
        tmpMenuPublish.setEnabled(!nDefaultManager.isViewOnly);
        jNodeMaintainance.setEnabled(!nDefaultManager.isViewOnly);

        add(jNodeEdit);
        add(jNodeCopy);
        add(tmpMenuPublish);
        add(jNodeJoin);
        add(tmpMenuPurge);
        add(tmpMenuPurgeAll);
        add(tmpMenuUpdatePB);
        add(jNodeMaintainance);
        // The separator sets Delete apart from the other actions.
        addSeparator();
        add(tmpMenuDelete);
    }

    /**
     * The node must be an nLeafNode, or the cast throws ClassCastException. A leaf that is neither
     * a channel nor a queue keeps the labels and join state from the previous call, because
     * neither branch runs.
     */
    public void setContext(MouseEvent e, nNode n)
    {
        nLeafNode ln = (nLeafNode) n;
        if (ln.isChannel())
        {
            jNodeCopy.setText("Copy channel " + ln.getName());
            jNodeEdit.setText("Edit channel " + ln.getName());

            jNodeJoin.setText("Join channel " + ln.getName());
            // A channel can be joined only when the tool is not view-only and the runtime supports
            // joins.
            jNodeJoin.setEnabled(!nDefaultManager.isViewOnly && nRuntime.sSupportJoins);
        }
        else if (ln.isQueue())
        {
            jNodeCopy.setText("Copy queue " + ln.getName());
            jNodeEdit.setText("Edit queue " + ln.getName());

            jNodeJoin.setText("Join channel");
            // A queue gets a generic join label and a disabled join item, whatever the view-only
            // or join-support settings are.
            jNodeJoin.setEnabled(false);
        }
        // Maintenance is offered only for mixed or persistent storage types, and never in
        // view-only mode. A node of any other type gets a disabled item even for an editing user.
        jNodeMaintainance.setEnabled(!nDefaultManager.isViewOnly && (ln.getAttributes().getType() == nChannelAttributes.MIXED_TYPE || ln.getAttributes().getType() == nChannelAttributes.PERSISTENT_TYPE));
        // The node is stored on the frame before the menu is shown, so the frame holds it as the
        // popup node while the menu is open.
        myFrame.setPopupNode(n);
        // The event's x and y are used unchanged as positions on the namespace component.
        show(myFrame.getNameSpace(), e.getX(), e.getY());
    }
}
