/*
 * Opens the admin tool's Swing dialogs from static methods, each parented on one JFrame that the
 * application hands over through registerFrame. Nearly every method follows the same steps: build
 * the dialog with the parent frame cast to Frame, centre it with centerDialogOnScreen, show it,
 * repaint the parent, then ask the dialog whether it was cancelled and, if not, have it copy its
 * results into a new Hashtable. Depending on the method, cancellation comes back as a null return,
 * an empty table, or a Boolean stored under DIALOG_CANCELLED. Most methods read the static frame
 * directly, so registerFrame must have run first, while getFrame blocks until a frame is
 * registered.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * nDialogHelper
 *
 * <p>
 * Helper class to return dialogs components and get the the registered parent
 * with the many dialogs
 * </p>
 */
public class nDialogHelper {
    // Ensure the class isn't instantiated
    private nDialogHelper() {
    }

    // Static field for the parent frame of all the dialogs
    private static JFrame myParent;

    /**
     * Monitor for myParent: registerFrame notifies on it and getFrame waits on it, so a thread
     * asking for the frame early sleeps until one is registered. The dialog methods read myParent
     * without taking this lock.
     */
    private static final Object myParent_lock = new Object();



    /**
     * Key under which the interface, multicast, shared memory and JNDI factory dialogs store a
     * Boolean saying whether the user cancelled; it is present in those tables whether or not
     * results were added.
     */
    public static final String DIALOG_CANCELLED = "DIALOG_CANCELLED";


    public static final String MODIFIED = "MODIFIED";

    public static final String CHANNEL_ATTRIBUTES = "CHANNEL_ATTRIBUTES";
    public static final String REALM = "REALM";
    public static final String DEAD_EVENT_STORE = "DEAD_EVENT_STORE";

    /**
     * Shows the channel edit dialog, asking for confirmation first when an
     * existing channel is edited
     *
     * @param node - the channel node
     * @param isNew - is it a new channel
     * @param channelList list of cluster wide nodes
     * @return Hashtable of the channel attributes, or null if not confirmed or cancelled
     */
    public static Hashtable getChannelDialog(nLeafNode node, boolean isNew, ArrayList<nNode> channelList) {
        // Filled by the edit dialog only when the user confirms and does not cancel; otherwise it
        // is dropped and null is returned.
        Hashtable modified = new Hashtable();
        // The realm handed to the edit dialog is the top of the node's parent chain, not its
        // direct parent; see locateRealm.
        nRealmNode rootNode = locateRealm(node);

        // Starts at 0, which is JOptionPane.YES_OPTION, so a new channel skips the confirmation
        // and goes straight to the edit dialog.
        int dialogResult = 0;
        if (!isNew) {
            dialogResult = JOptionPane
                    .showConfirmDialog(
                            (Component) myParent,
                            "This operation may need to delete and recreate the "
                                    + node.getName()
                                    + " with the edited attributes. This may impact clients that are using the "
                                    + node.getName() + ". Do you want to proceed?", "Warning",
                            JOptionPane.YES_NO_OPTION);
        }
        // Example: editing an existing channel and answering No gives NO_OPTION (1), and closing
        // the box gives CLOSED_OPTION (-1); both fail this test and fall through to the null
        // return.
        if (dialogResult == JOptionPane.YES_OPTION) {
            nChannelEdit ndc = new nChannelEdit((Frame) myParent, rootNode, node, isNew, channelList);

            centerDialogOnScreen(ndc);
            ndc.setVisible(true);
            // Requests a repaint within 1 ms and pulls focus back to the main frame once the
            // dialog has been dismissed.
            myParent.repaint(1);
            myParent.requestFocus();
            // The dialog is queried as soon as setVisible returns; its own cancel flag decides
            // between null and the filled table.
            if (ndc.wasCancelled()) {
                return null;
            }
            else {
                ndc.getResults(modified);
                return modified;
            }
        }
        return null;
    }
    public static nClusterCreationCallbackDialog getClusterCallbackDialog(){
        // Shown and handed back without reading any result, so the caller queries the returned
        // dialog itself; the frame is passed without the Frame cast the other methods use.
        nClusterCreationCallbackDialog ncd = new nClusterCreationCallbackDialog(myParent);
        centerDialogOnScreen(ncd);
        ncd.setVisible(true);
        return ncd;
    }

    public static Hashtable getScheduleDialog(nSchedulerManager schedulerManager) {
        Hashtable schedule = new Hashtable();
        // A null manager is reported as an exception rather than a null return, so callers must
        // catch it; null is kept for the cancelled case below.
        if (schedulerManager == null) {
            throw new UnsupportedOperationException(
                    "Scheduling cannot be initialised. Does the current license support scheduling?");
        }
        else {
            nSchedulerDialog nsd = new nSchedulerDialog((Frame) myParent, schedulerManager);
            centerDialogOnScreen(nsd);
            nsd.setVisible(true);
            myParent.repaint();
            if (nsd.wasCancelled()) {
                return null;
            }
            else {

                String scheduleString = nsd.getScheduleString();
                // Stored under fixed keys: SCHEDULE holds the schedule text, CLUSTER the
                // cluster-wide flag and SUBJECT the subject, and callers read them back by these
                // names.
                Boolean clusterWide = nsd.isClusterWide();
                String subject = nsd.getSubject();
                schedule.put("SCHEDULE", scheduleString);
                schedule.put("CLUSTER", clusterWide);
                schedule.put("SUBJECT", subject);
                return schedule;
            }

        }
    }

    /**
     * Returns the dialog for getting information on attributes to save exported
     * configuration to
     *
     * @param node the realm
     * @param remote is it a remote export
     * @return Hashtable
     */
    public static Hashtable getExportDialog(nRealmNode node, boolean remote) {
        // Null on cancel; otherwise the dialog copies its results into this table.
        Hashtable table = new Hashtable();

        nXMLDialog nxd = new nXMLDialog((Frame) myParent, node, remote);
        centerDialogOnScreen(nxd);
        nxd.setVisible(true);
        myParent.repaint();
        if (nxd.wasCancelled()) {
            return null;
        }
        else {
            nxd.getResults(table);
            return table;
        }
    }

    /**
     * Returns the dialog for adding a new realm to a container
     *
     * @param container the container node
     * @return Hashtable
     */
    public static Hashtable getAddRealmDialog(nContainer container) {
        // Nothing is added to this table here, so it comes back empty whether the dialog was
        // confirmed or cancelled.
        Hashtable table = new Hashtable();

        nRealmAddDialog nxd = new nRealmAddDialog((Frame) myParent, container);
        centerDialogOnScreen(nxd);
        nxd.setVisible(true);
        myParent.repaint();
        return table;
    }

    public static Hashtable getZoneCreateDialog(nEnterprise enterprise) {
        Hashtable table = new Hashtable();

        // The enterprise is the only input; null signals cancel, as with the zone delete and zone
        // edit dialogs below.
        nZoneCreateDialog nxd = new nZoneCreateDialog((Frame) myParent, enterprise);
        centerDialogOnScreen(nxd);
        nxd.setVisible(true);
        myParent.repaint();
        if (nxd.wasCancelled()) {
            return null;
        }
        else {
            nxd.getResults(table);
            return table;
        }
    }

    public static Hashtable getDeleteZoneDialog(nEnterprise enterprise) {
        Hashtable table = new Hashtable();

        nZoneDeleteDialog ndrd = new nZoneDeleteDialog((Frame) myParent, enterprise);
        centerDialogOnScreen(ndrd);
        ndrd.setVisible(true);
        myParent.repaint();
        if (ndrd.wasCancelled()) {
            return null;
        }
        else {
            ndrd.getResults(table);
            return table;
        }
    }

    public static Hashtable getZoneModifyDialog(nEnterprise enterprise, nZoneNode zoneNode) {
        Hashtable table = new Hashtable();

        // The zone being edited is passed in alongside the enterprise, so the dialog starts from
        // that zone's current settings.
        nZoneEdit ndrd = new nZoneEdit((Frame) myParent, enterprise, zoneNode);
        centerDialogOnScreen(ndrd);
        ndrd.setVisible(true);
        myParent.repaint();
        if (ndrd.wasCancelled()) {
            return null;
        }
        else {
            ndrd.getResults(table);
            return table;
        }
    }
    public static Hashtable getClusterDialog(nEnterprise enterprise){
        Hashtable table = new Hashtable();

        // Same build, centre, show, repaint and cancel check as the zone dialogs, here for a new
        // cluster.
        nClusterNew ndrd = new nClusterNew((Frame) myParent, enterprise);
        centerDialogOnScreen(ndrd);
        ndrd.setVisible(true);
        myParent.repaint();
        if (ndrd.wasCancelled()) {
            return null;
        }
        else {
            ndrd.getResults(table);
            return table;
        }

    }

    public static Hashtable getClusterModifyDialog(nEnterprise enterprise,nClusterNode clusterNode, ArrayList<String> members) {
        Hashtable table = new Hashtable();
        // The try covers building, showing and reading the edit dialog, so a failure at any of
        // these steps ends in the null return below instead of reaching the caller.
        try
        {
            nClusterEdit ndrd = new nClusterEdit((Frame) myParent, enterprise, clusterNode,members);
            centerDialogOnScreen(ndrd);
            ndrd.setVisible(true);
            myParent.repaint();
            if (ndrd.wasCancelled()) {
                return null;
            }
            else {
                ndrd.getResults(table);
                return table;
            }
        }
        catch(nSecurityException nsEx)
        {
            // The parent is null here, so the warning is placed by Swing's default for an
            // ownerless dialog rather than over the main frame.
            JOptionPane.showMessageDialog(null, "Unable to perform selected operation : Please check if all Nodes are up  or the user has sufficient permissions", " WARNING ", JOptionPane.WARNING_MESSAGE);
            // A security failure is both shown to the user and logged; the generic catch below
            // only logs.
            nConstants.logger.error(nsEx);
        }
        catch(Exception ex)
        {
            nConstants.logger.error(ex);
        }
        // Reached only after one of the catches; a cancelled dialog has already returned null
        // above.
        return null;
    }
public static Hashtable getDeleteClusterDialog(nEnterprise enterprise){
    Hashtable table = new Hashtable();

    // Delete counterpart of getClusterDialog: null on cancel, otherwise the dialog's choices in
    // the table.
    nClusterDeleteDialog ndrd = new nClusterDeleteDialog((Frame) myParent, enterprise);
    centerDialogOnScreen(ndrd);
    ndrd.setVisible(true);
    myParent.repaint();
    if (ndrd.wasCancelled()) {
        return null;
    }
    else {
        ndrd.getResults(table);
        return table;
    }
}
    public static Hashtable getClusterLinkDialog(nClusterNode node, nClusters clustersPanel){
        Hashtable table = new Hashtable();

        // The clusters panel is handed to the dialog along with the node; nothing else in this
        // method uses it.
        nClusterLinkDialog ndrd = new nClusterLinkDialog((Frame) myParent, node,clustersPanel);
        centerDialogOnScreen(ndrd);
        ndrd.setVisible(true);
        myParent.repaint();
        if (ndrd.wasCancelled()) {
            return null;
        }
        else {
            ndrd.getResults(table);
            return table;
        }

    }
    /**
     * Returns the dialog for disconnecting from a nRealm
     *
     * @param enterprise the enterprise
     * @return Hashtable
     */
    public static Hashtable getRealmDisconnectDialog(nEnterprise enterprise) {
        Hashtable table = new Hashtable();

        // Null on cancel; otherwise the disconnect choices copied into the table.
        nRealmDisconnectDialog ndrd = new nRealmDisconnectDialog((Frame) myParent, enterprise);
        centerDialogOnScreen(ndrd);
        ndrd.setVisible(true);
        myParent.repaint();
        if (ndrd.wasCancelled()) {
            return null;
        }
        else {
            ndrd.getResults(table);
            return table;
        }
    }

    public static Hashtable getEditConnectionsDialog(nEnterprise enterprise,
            Properties connectedRealms) {
        Hashtable table = new Hashtable();

        // The currently connected realms are passed in as Properties so the dialog can show and
        // change them.
        nRealmEditConnectionsDialog nrecd = new nRealmEditConnectionsDialog((Frame) myParent,
                enterprise, connectedRealms);
        centerDialogOnScreen(nrecd);
        nrecd.setVisible(true);
        myParent.repaint();
        if (nrecd.wasCancelled()) {
            return null;
        }
        else {
            nrecd.getResults(table);
            return table;
        }
    }


    public static Hashtable getConnectToRealmDialog(String host, String port) {
        // Unlike most methods here, the parent comes from getFrame, which waits until a frame has
        // been registered instead of using myParent as it stands.
        JFrame parent = getFrame();
        Hashtable table = new Hashtable();

        nRealmConnectDialog ndc = new nRealmConnectDialog(parent, host, port);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        // Repaints the local reference taken from getFrame above, not the field.
        parent.repaint();
        if (ndc.wasCancelled()) {
            return null;
        }
        else {
            ndc.getResults(table);
            return table;
        }

    }

    /**
     * Returns the dialog for removing a realm from a container
     *
     * @param container the container node
     * @return Hashtable
     */
    public static Hashtable getDelRealmDialog(nContainer container) {
        Hashtable table = new Hashtable();

        // As with getAddRealmDialog, nothing is read back, so the returned table is always empty.
        nRealmDeleteDialog ndc = new nRealmDeleteDialog((Frame) myParent, container);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        return table;
    }

    /**
     * Returns a dialog that allows the user to publish an event to a channel
     *
     * @param node - the channel node
     * @return Hashtable of the publish attributes, or null if cancelled
     */
    public static Hashtable getChannelPublishDialog(nNode node) {
        Hashtable table = new Hashtable();

        // Null on cancel; otherwise the dialog copies its publish settings into the table.
        nPublishDialog nps = new nPublishDialog((Frame) myParent, node);
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        myParent.repaint();
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            nps.getResults(table);
            return table;
        }

    }

    /**
     * Returns a dialog that allows the user to publish an event to a channel
     *
     * @param node - the channel node
     * @param consumeEvent - the event to prefill the dialog with
     * @return Hashtable of the publish attributes, or null if cancelled
     */
    public static Hashtable getChannelPublishDialog(nNode node, nConsumeEvent consumeEvent) {
        Hashtable table = new Hashtable();

        // Same as the overload above, but the dialog is built from an existing consumed event so
        // its fields start prefilled.
        nPublishDialog nps = new nPublishDialog((Frame) myParent, node, consumeEvent);
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        myParent.repaint();
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            nps.getResults(table);
            return table;
        }

    }

    /**
     * Returns a dialog that  allows the user to create a channel
     *
     * @param rootNode - the RealmNode
     * @return Hashtable of the channel attributes, empty if cancelled
     */
    public static Hashtable getChannelCreationDialog(nRealmNode rootNode) {
        Hashtable propertyList = new Hashtable();

        nChannelEdit ndc = new nChannelEdit((Frame) myParent, rootNode);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (ndc.wasCancelled()) {
            // Cancelling returns the empty table rather than null, so callers detect a cancel by
            // the table having no entries.
            return propertyList;
        }
        else {
            ndc.getResults(propertyList);
            return propertyList;
        }
    }

    /**
     * Returns a dialog that allows the user to create a channel
     *
     * @param rootNode - the RealmNode
     * @param errorText - error text to display
     * @return Hashtable of the channel attributes, empty if cancelled
     */
    public static Hashtable getChannelCreationDialog(nRealmNode rootNode, String errorText) {
        Hashtable propertyList = new Hashtable();

        nChannelEdit ndc = new nChannelEdit((Frame) myParent, rootNode, errorText);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        // Same outcome as the overload above in a single guarded call: results are added only when
        // not cancelled, and the table is returned either way.
        if (!ndc.wasCancelled()) {
            ndc.getResults(propertyList);
        }
        return propertyList;
    }

    /**
     * Returns a dialog that creates a new data group on a container
     *
     * @param container the parent container
     * @return Hashtable
     */
    public static Hashtable getCreateDataGroupDialog(nContainer container) {
        Hashtable propertyList = new Hashtable();

        // The third argument is false here and true in getAddDataGroupDialog; that flag is the
        // only difference between the two methods.
        nDataGroupCreateDialog ndc = new nDataGroupCreateDialog((Frame) myParent, container, false);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (ndc.wasCancelled()) {
            return null;
        }
        else {
            ndc.getResults(propertyList);
            return propertyList;
        }
    }

    /**
     * Returns a dialog that adds a data group to a container
     *
     * @param container the parent container
     * @return Hashtable
     */
    public static Hashtable getAddDataGroupDialog(nContainer container) {
        Hashtable propertyList = new Hashtable();

        nDataGroupCreateDialog ndc = new nDataGroupCreateDialog((Frame) myParent, container, true);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (ndc.wasCancelled()) {
            return null;
        }
        else {
            ndc.getResults(propertyList);
            return propertyList;
        }
    }

    /**
     * Returns a dialog that allows a data group to be deleted from a container.
     *
     * @param container the parent container
     * @return Hashtable
     */
    public static Hashtable getDeleteDataGroupDialog(nContainer container) {
        Hashtable propertyList = new Hashtable();

        // Null on cancel; otherwise the dialog records which data group to delete in the table.
        nDataGroupDeleteDialog ndgd = new nDataGroupDeleteDialog((Frame) myParent, container);
        centerDialogOnScreen(ndgd);
        ndgd.setVisible(true);
        myParent.repaint();
        if (ndgd.wasCancelled()) {
            return null;
        }
        else {
            ndgd.getResults(propertyList);
            return propertyList;
        }
    }

    /**
     * Returns a dialog that allows a ChannelAcl to be applied to a container.
     *
     * @param container the parent container
     * @return Hashtable
     */
    public static Hashtable getContainerChannelAclDialog(nContainer container) {
        Hashtable table = new Hashtable();

        // The last argument is 0 here and 1 in getContainerQueueAclDialog, with everything else
        // identical; no results are read, so the table is returned empty.
        nContainerAclDialog nsd = new nContainerAclDialog((Frame) myParent, container, true,
                0);
        centerDialogOnScreen(nsd);
        nsd.setVisible(true);
        myParent.repaint();
        return table;

    }

    /**
     * Returns the dialog that allows a QueueAcl to be applied to a container
     *
     * @param container the container node
     * @return Hashtable
     */
    public static Hashtable getContainerQueueAclDialog(nContainer container) {
        Hashtable table = new Hashtable();

        nContainerAclDialog nsd = new nContainerAclDialog((Frame) myParent, container, true,
                1);
        centerDialogOnScreen(nsd);
        nsd.setVisible(true);
        myParent.repaint();
        return table;

    }

    /**
     * Returns a dialog that allows the user to create a queue
     *
     * @param rootNode - the RealmNode
     * @return Hashtable of the queue attributes, empty if cancelled
     */
    public static Hashtable getQueueCreationDialog(nRealmNode rootNode) {
        Hashtable propertyList = new Hashtable();

        // Like the channel creation dialog, a cancel yields an empty table rather than null.
        nQueueEdit nqe = new nQueueEdit((Frame) myParent, rootNode);
        centerDialogOnScreen(nqe);
        nqe.setVisible(true);
        myParent.repaint();

        if (!nqe.wasCancelled()) {
            nqe.getResults(propertyList);
        }
        return propertyList;
    }

    public static nCommandCompleteDialog getCommandCompleteDialog(String message) {
        // Only built and positioned; the caller decides when to show it. Centring uses whatever
        // size the dialog has straight after construction.
        nCommandCompleteDialog cc = new nCommandCompleteDialog((Frame) myParent, message);
        centerDialogOnScreen(cc);
        return cc;
    }

    /**
     * Returns a dialog that allows the user to create a queue
     *
     * @param rootNode - the RealmNode
     * @return Hashtable of the queue attributes, empty if cancelled
     */
    public static Hashtable getQueueCreationDialog(nRealmNode rootNode, String errorText) {
        Hashtable propertyList = new Hashtable();

        // Same as the overload above, with errorText passed to the dialog.
        nQueueEdit nqe = new nQueueEdit((Frame) myParent, rootNode, errorText);
        centerDialogOnScreen(nqe);
        nqe.setVisible(true);
        myParent.repaint();

        if (!nqe.wasCancelled()) {
            nqe.getResults(propertyList);
        }
        return propertyList;
    }

    /**
     * Returns a dialog that allows the user to create a join
     *
     * @param rootNode - the RealmNode
     * @param cFrom - the From channel
     * @param cTo - the To channel
     * @return Hashtable of join attributes
     */
    public static Hashtable getJoinCreationDialog(nRealmNode rootNode, nLeafNode cFrom,
            nLeafNode cTo) {
        Hashtable propertyList = new Hashtable();

        // Holds the first dialog's choices only; it seeds the second dialog and is never returned.
        Hashtable propertyList1 = new Hashtable();
        nChannelJoinCreateDialog njc = new nChannelJoinCreateDialog((Frame) myParent, rootNode,
                cFrom, cTo);
        centerDialogOnScreen(njc);
        njc.setVisible(true);
        // Cancelling the first step returns null before the second dialog is built, and the
        // repaint below is skipped on that path.
        if (njc.wasCancelled()) {
            return null;
        }
        myParent.repaint();
        // Select to channel
        njc.getResults(propertyList1);
        // Second step: the realm and target channel come from the first dialog's results under
        // SELECTEDREALM and TO, cast to nRealmNode and nLeafNode.
        nChannelJoinDialog nj = new nChannelJoinDialog((Frame) myParent,
                (nRealmNode) propertyList1.get("SELECTEDREALM"), cFrom, (nLeafNode) propertyList1
                        .get("TO"));
        centerDialogOnScreen(nj);
        nj.setVisible(true);
        if (nj.wasCancelled()) {
            return null;
        }
        myParent.repaint();
        // Only the second dialog's results are returned; the first dialog's table is discarded.
        nj.getResults(propertyList);
        return propertyList;
    }

    public static Hashtable getPurgeDialog(nNode node) {
        // Never filled: a non-null, empty table means the user went ahead, and null means
        // cancelled.
        Hashtable purge = new Hashtable();
        // false here and true in getPurgeAllDialog; otherwise the two methods match.
        nPurgeStoreDialog nps = new nPurgeStoreDialog((Frame) myParent, node, false);
        try {
            // Packing sets the dialog's size before centerDialogOnScreen reads getWidth and
            // getHeight; if it fails, the error is logged and the dialog is still centred and
            // shown at whatever size it has.
            nps.pack();
        }catch(Exception ex)
        {
            nConstants.logger.error(ex);
        }
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            myParent.repaint();
        }
        return purge;
    }
    
    public static Hashtable getProtobufUpdateDialog(nLeafNode node){
        Hashtable table = new Hashtable();
        // The dialog's parent comes from getFrame, which waits for registration, but the repaint
        // below still uses myParent directly.
        nProtobufEditDialog nps = new nProtobufEditDialog(getFrame(),node);
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        myParent.repaint();
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            nps.getResults(table);
            return table;
        }

    }

    public static Hashtable getFilterDialog(String selectedFilter) {
        Hashtable filter = new Hashtable();
        nFilterDialog nps = new nFilterDialog((Frame) myParent,selectedFilter);
        try {
            // Packed before centring for the same reason as the purge dialogs.
            nps.pack();
        }catch(Exception ex)
        {
            nConstants.logger.error(ex);
        }
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            myParent.repaint();
        }
        // Reached only when not cancelled, because the cancel branch returns null; the dialog's
        // filter choices then go into the table.
        nps.getResults(filter);
        return filter;
    }

    public static Hashtable getPurgeAllDialog(nNode node) {
        Hashtable purge = new Hashtable();
        // Same flow as getPurgeDialog: null on cancel, otherwise an empty table.
        nPurgeStoreDialog nps = new nPurgeStoreDialog((Frame) myParent, node, true);
        try
        {
            nps.pack();
        }catch(Exception ex)
        {
            nConstants.logger.error(ex);
        }
        centerDialogOnScreen(nps);
        nps.setVisible(true);
        if (nps.wasCancelled()) {
            return null;
        }
        else {
            myParent.repaint();
        }
        return purge;
    }

    public static Hashtable getInterfaceCreationDialog(nRealmNode node) {
        Hashtable propertyList = new Hashtable();

        nInterfaceAddDialog ndc = new nInterfaceAddDialog((Frame) myParent, node);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (!ndc.wasCancelled()) {
            ndc.getResults(propertyList);
        }

        // Stored after any results, so this key is in every returned table. Example: a cancel
        // gives a table holding only DIALOG_CANCELLED=true; a confirm gives the dialog's entries
        // plus DIALOG_CANCELLED=false.
        propertyList.put(DIALOG_CANCELLED, ndc.wasCancelled());
        return propertyList;
    }

    public static Hashtable getMulticastCreationDialog(nRealmNode node) {
        Hashtable propertyList = new Hashtable();

        // Same contract as getInterfaceCreationDialog: the table is never null and the cancel flag
        // is always set.
        nMulticastAddDialog ndc = new nMulticastAddDialog((Frame) myParent, node);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (!ndc.wasCancelled()) {
            ndc.getResults(propertyList);
        }
        propertyList.put(DIALOG_CANCELLED, ndc.wasCancelled());
        return propertyList;
    }
    public static Hashtable getSharedMemoryCreationDialog(nRealmNode node)
    {
        Hashtable propertyList = new Hashtable();

        // Same contract as getInterfaceCreationDialog, for a shared memory interface.
        nSHMAddDialog ndc = new nSHMAddDialog((Frame) myParent, node);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (!ndc.wasCancelled()) {
            ndc.getResults(propertyList);
        }
        propertyList.put(DIALOG_CANCELLED, ndc.wasCancelled());
        return propertyList;
    }
    public static Hashtable getInterfaceManagerDialog(String id,int port,String externalID) {
        Hashtable propertyList = new Hashtable();

        nInterfaceControlDialog ndc = new nInterfaceControlDialog((Frame) myParent,id,port,externalID);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        // Results are read without a cancel check, so the table holds whatever the dialog reports
        // however it was closed.
        ndc.getResults(propertyList);
        return propertyList;
    }
    public static Hashtable getJNDIConnectionFactoryDialog(nRealmNode realm, String jndiTypeName,nJNDIConFactory.DurableState state){
        Hashtable propertyList = new Hashtable();

        // The state argument goes straight to the dialog; getJNDIConnectionFactoryEditDialog
        // builds the same dialog class from an existing ConnectionFactoryImpl instead.
        nJNDIConFactory ndc = new nJNDIConFactory((Frame) myParent, realm, jndiTypeName,state);
        centerDialogOnScreen(ndc);
        ndc.setVisible(true);
        myParent.repaint();
        if (!ndc.wasCancelled()) {
            ndc.getResults(propertyList);
        }
        propertyList.put(DIALOG_CANCELLED, ndc.wasCancelled());
        return propertyList;
    }
    public static Hashtable getJNDIConnectionFactoryEditDialog(nRealmNode realm, String jndiTypeName,ConnectionFactoryImpl connFact){
            Hashtable propertyList = new Hashtable();

            nJNDIConFactory ndc = new nJNDIConFactory((Frame) myParent, realm, jndiTypeName, connFact);
            centerDialogOnScreen(ndc);
            ndc.setVisible(true);
            myParent.repaint();
            if (!ndc.wasCancelled()) {
                ndc.getResults(propertyList);
            }
            // Same DIALOG_CANCELLED contract as the creation variant above.
            propertyList.put(DIALOG_CANCELLED, ndc.wasCancelled());
            return propertyList;

    }
    public static Hashtable getPluginAddDialog(Vector plugins) {
        Hashtable table = new Hashtable();
        // Null on cancel; otherwise the plugin settings chosen from the given list are copied into
        // the table.
        nPluginDialog nsd = new nPluginDialog((Frame) myParent,plugins);
        centerDialogOnScreen(nsd);
        nsd.setVisible(true);
        myParent.repaint();
        if (nsd.wasCancelled()) {
            return null;
        }
        else {
            nsd.getResults(table);
            return table;
        }
    }


    /**
     * Places the dialog so its centre sits on the screen's centre, using the size it has at call
     * time, so it must already be sized. Example: on a 1920x1080 screen a 600x400 dialog lands at
     * (660, 340); a 0x0 dialog lands at (960, 540).
     */
    private static void centerDialogOnScreen(JDialog dialogC) {
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        int dialogHeight = dialogC.getHeight();
        int dialogWidth = dialogC.getWidth();
        // Clamping keeps the top-left corner on screen. Example: a 2400-wide dialog on a 1920-wide
        // screen is treated as 1920 wide, giving x = 0 instead of -240.
        if (dialogHeight > screenHeight)
            dialogHeight = screenHeight;
        if (dialogWidth > screenWidth)
            dialogWidth = screenWidth;
        dialogC.setLocation((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
    }

    /**
     * Shows the queue edit dialog, asking for confirmation first when an
     * existing queue is edited
     *
     * @param node - the queue node
     * @param isNew - is it a new queue
     * @param queueList list of cluster wide nodes
     * @return Hashtable of the queue attributes, or null if not confirmed or cancelled
     */
    public static Hashtable getQueueDialog(nLeafNode node, boolean isNew, ArrayList<nNode> queueList) {
        Hashtable propertyList = new Hashtable();

        // The realm is the root of the tree found by locateRealm, not the queue's direct parent.
        nRealmNode rootNode = locateRealm(node);
        int dialogResult = 0;
        // Same gate as getChannelDialog: dialogResult stays 0, equal to YES_OPTION, for a new
        // queue, so only existing queues are asked to confirm.
        if (!isNew) {
            dialogResult = JOptionPane
                    .showConfirmDialog(
                            (Component) myParent,
                            "This operation may need to delete and recreate the "
                                    + node.getName()
                                    + " with the edited attributes. This may impact clients that are using the "
                                    + node.getName() + ". Do you want to proceed?", "Warning",
                            JOptionPane.YES_NO_OPTION);
        }
        if (dialogResult == JOptionPane.YES_OPTION) {
            // Built with the node, the isNew flag and the cluster-wide list so one dialog class
            // serves both creating and editing.
            nQueueEdit nqe = new nQueueEdit((Frame) myParent, rootNode, node, isNew, queueList);
            centerDialogOnScreen(nqe);
            nqe.setVisible(true);
            myParent.repaint(1);
            myParent.requestFocus();
            if (nqe.wasCancelled()) {
                return null;
            }
            else {
                nqe.getResults(propertyList);
                return propertyList;
            }
        }
        else {
            // Reached when the user declines the warning; cancelling inside the edit dialog
            // returns null above.
            return null;
        }
    }


    /**
     * Show custom exception dialog
     *
     * @param ex - the Exception to show
     * @param exString - the Exception string to show
     */
    public static void getExceptionDialog(Exception ex, String exString) {
        // The dialog is created but neither centred nor made visible here; anything further
        // happens in its constructor.
        new nExceptionDialog((Frame) myParent, ex, exString);
    }
    public static Hashtable getCustomHeaderDialog(nInterface node){
        // Only HTTP interfaces have this dialog; any other interface, and null, returns null
        // before anything is shown.
        if (!(node instanceof nHTTPInterface))
            return null;

        Hashtable table = new Hashtable();

        nCustomHeaderDialog nsd = new nCustomHeaderDialog((Frame) myParent, (nHTTPInterface)node);
        centerDialogOnScreen(nsd);
        nsd.setVisible(true);
        myParent.repaint();
        if (nsd.wasCancelled()) {
            return null;
        }
        else {
            nsd.getResults(table);
            return table;
        }
    }
    public static Hashtable getCustomHeaderEditDialog(String httpInterfaceId,String customHeaderName,String customHeaderValue){
        Hashtable table = new Hashtable();

        // Null on cancel; otherwise the edited header name and value are copied into the table.
        nCustomHeaderEditDialog nsd = new nCustomHeaderEditDialog((Frame) myParent,httpInterfaceId,customHeaderName,customHeaderValue);
        centerDialogOnScreen(nsd);
        nsd.setVisible(true);
        myParent.repaint();
        if (nsd.wasCancelled()) {
            return null;
        }
        else {
            nsd.getResults(table);
            return table;
        }

    }

    /**
     * Registers a frame with this class for other frames to get services from
     *
     * @param parent - the parent Frame
     */
    public static void registerFrame(JFrame parent) {
        // Setting the frame under the lock and waking every waiter lets any thread blocked in
        // getFrame continue; calling this again swaps the parent for every later dialog.
        synchronized(myParent_lock) {
            myParent = parent;
            myParent_lock.notifyAll();
        }
    }
    public static JFrame getFrame(){
        synchronized(myParent_lock) {
            // Loops instead of waiting once: each wait ends after at most 1000 ms or a notify and
            // the field is re-checked. An interrupt is swallowed and the wait resumes, so this
            // returns only once a frame is set.
            while( myParent == null) {
                try {
                    myParent_lock.wait(1000);
                } catch( InterruptedException e) {

                }
            }
        }
    // Read after leaving the synchronized block, so the value is whatever the field holds at that
    // moment.
    return myParent;
    }

    private static nRealmNode locateRealm(nNode node)
    {
        // Starts from the node's parent, so the node must have one, otherwise the next line fails.
        nNode parent = node.getParent();

        // Climbs until a node has no parent. Example: for a queue under a folder under a realm,
        // parent starts as the folder, the folder's parent is the realm so it steps up, and the
        // realm's parent is null so it stops there.
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }

        // The top node is cast to nRealmNode, so the root of the tree must be a realm node.
        return (nRealmNode) parent;
    }

}
