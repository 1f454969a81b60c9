/*
 * Handles data group administration requests that arrive as nDataGroupAdmin events. handleEvent
 * reads the command, runs a realm permission check for some commands, and passes the request to a
 * private method that reads and changes groups through the cDataGroupManager singleton. Each
 * private method replies on the requesting connection, either with the request event itself (often
 * with group clones attached) or with an nSecurity error that carries the request id. Changes mark
 * the manager as changed and send nStreamStatusUpdate messages to the listeners of the affected
 * group or of the default group. The public static addStream, delStream and sendInitialMapping
 * methods change one stream's membership, write audit records and push group mappings; the request
 * handlers here use them too.
 */
package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nSecurityException;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.conflation.nConflationEngine;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nDataStreamHandler;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Registered with the event dispatcher for DATA_GROUP_ADMIN events. It keeps no instance state, so
 * all shared state lives in cDataGroupManager, the local realm node and the nDataGroup objects.
 * Much of the group-mutating work is done outside any lock, except where a method synchronizes on
 * a group.
 */
public class nDataGroupAdminHandler extends nHandler {

    /**
     * Audit originator that the four-argument delStream passes on when send is false.
     */
    private static final String sUnknownOriginator = "unknown";

    /**
     * Audit originator used by the three-argument addStream, and by the four-argument delStream
     * when send is true.
     */
    private static final String sServerOriginator = "server";

    @Override
    public void registerForEvents(nEventDispatcher reg) {
        // Binds this handler to DATA_GROUP_ADMIN events so the dispatcher routes them to
        // handleEvent; the last argument is a label passed with the registration.
        reg.addEventHandler(nEventFactory.DATA_GROUP_ADMIN, this, "Data Group Management");
    }

    /**
     * Returns false on every path. Recover-client requests skip the switch entirely. Group create,
     * delete, list and listener commands check realm permissions here before dispatch, and a
     * failed check sends an nSecurity reply with the request id and skips the command. Stream and
     * publisher commands skip this step and rely on per-group ownership checks in their own
     * methods. A command not matched by any case gets no reply.
     */
    @Override
    public boolean handleEvent(nRequestHandler rh, nEvent evt, long opaque) {
        nDataGroupAdmin ev = (nDataGroupAdmin) evt;
        int command = ev.getCommand();
        // Recovery is tested before the switch, and no realm permission check runs for it.
        if (command == nDataGroupAdmin.sRecoverClient) {
            recoverClient(rh, ev);
            return false;
        }

        switch (ev.getCommand()) {
            case nDataGroupAdmin.sAddGroup:
                // A group name means a nested add of one group into another, which relies on
                // per-group ownership checks instead of the realm check in the other branch.
                boolean nameGroup = ((nDataGroupAdmin) evt).getGroupName() != null;
                if (nameGroup) {
                    addGroupToGroup(rh, ev);
                } else {
                    // Creating a top-level group needs REALM_MANAGE_DATA_GROUPS. On failure an
                    // nSecurity reply goes back and the break skips addGroup, so no group is
                    // created.
                    fSubject updater = rh.getConnection().getSubject();
                    nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                    boolean check = realm.check(updater, nSecureRealm.REALM_MANAGE_DATA_GROUPS);
                    if (!check) {
                        nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                        try {
                            nDataStreamHandler.sendReply(rh.getConnection(), s);
                        } catch (Exception e) {
                            // A failed error reply is only logged; the request is then dropped
                            // with no other response.
                            nConstants.logger.warn(e);
                        }
                        break;
                    }
                    addGroup(rh, ev);
                }
                break;
            // Bulk creation needs the same manage permission as a single top-level add, checked
            // once for the whole batch.
            case nDataGroupAdmin.sAddGroups:
                fSubject updater = rh.getConnection().getSubject();
                nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                boolean check = realm.check(updater, nSecureRealm.REALM_MANAGE_DATA_GROUPS);
                if (!check) {
                    nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                    break;
                }
                addGroups(rh, ev);
                break;
            case nDataGroupAdmin.sDelGroup:
                // With a group name this removes one group from another through ownership checks;
                // without one, the named group itself is deleted after the manage permission
                // check.
                if (((nDataGroupAdmin) evt).getGroupName() != null) {
                    delGroupFromGroup(rh, ev);
                } else {
                    fSubject del = rh.getConnection().getSubject();
                    nSecureRealm realmm = tlr.getInstance().getLocalRealmNode();
                    boolean check3 = realmm.check(del, nSecureRealm.REALM_MANAGE_DATA_GROUPS);
                    if (!check3) {
                        nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                        try {
                            nDataStreamHandler.sendReply(rh.getConnection(), s);
                        } catch (Exception e) {
                            nConstants.logger.warn(e);
                        }
                        break;
                    }
                    delGroup(rh, ev);
                }
                break;
            case nDataGroupAdmin.sDelGroups:
                fSubject updater2 = rh.getConnection().getSubject();
                nSecureRealm realm2 = tlr.getInstance().getLocalRealmNode();
                boolean check2 = realm2.check(updater2, nSecureRealm.REALM_MANAGE_DATA_GROUPS);
                if (!check2) {
                    nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                    break;
                }
                delGroups(rh, ev);
                break;
            case nDataGroupAdmin.sGetAll:
                fSubject subGet = rh.getConnection().getSubject();
                nSecureRealm realmGet = tlr.getInstance().getLocalRealmNode();
                // Listing is allowed with either the manage or the take-ownership permission;
                // getAll then decides whether the result is filtered by the caller's subject.
                boolean checkGet = realmGet.check(subGet, nSecureRealm.REALM_MANAGE_DATA_GROUPS) == true || realmGet.check(subGet, nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS) == true;
                if (!checkGet) {
                    nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                    break;
                }
                getAll(rh, ev);
                return false;
            case nDataGroupAdmin.sGetDefault:
                fSubject updaterDef = rh.getConnection().getSubject();
                nSecureRealm realmDef = tlr.getInstance().getLocalRealmNode();
                // Same rule as listing: either the manage or the take-ownership permission lets
                // the caller read the default group.
                boolean checkDef = realmDef.check(updaterDef, nSecureRealm.REALM_MANAGE_DATA_GROUPS) || realmDef.check(updaterDef, nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                if (!checkDef) {
                    nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                    break;
                }
                getDefault(rh, ev);
                return false;
            // Stream and publisher membership commands go straight to their methods, which run
            // checkOwner or an inline ownership test on the target group.
            case nDataGroupAdmin.sAddStream:
                addStreams(rh, ev);
                return false;
            case nDataGroupAdmin.sDelStream:
                delStreams(rh, ev);
                return false;
            case nDataGroupAdmin.sAddPublishers:
                addPublisher(rh, ev);
                return false;
            case nDataGroupAdmin.sDelPublishers:
                delPublisher(rh, ev);
                return false;
            // Listener registration needs the manage permission; addListener itself replies with a
            // null group when the name is unknown.
            case nDataGroupAdmin.sAddListener:
                fSubject subList = rh.getConnection().getSubject();
                nSecureRealm realmList = tlr.getInstance().getLocalRealmNode();
                boolean checkList = realmList.check(subList, nSecureRealm.REALM_MANAGE_DATA_GROUPS);
                if (!checkList) {
                    nSecurity s = new nSecurity("DataGroup> User has no privilege for attempted operation", ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                    break;
                }
                addListener(rh, ev);
                break;
        }
        return false;
    }

    /**
     * Restores a reconnecting client's registrations. It can register the connection on the
     * default group and put that group's clone in the reply, register it with all groups, and add
     * it back as a listener of each named group that still exists. Here the streams array holds
     * group names. Names with no matching group are skipped with no error. It always replies with
     * ev.
     */
    private void recoverClient(nRequestHandler rh, nDataGroupAdmin ev) {
        if (ev.hasRegisterListener()) {
            cDataGroupManager.getInstance().registerListener(rh);
            ev.setGroup(cDataGroupManager.getInstance().getDefaultGroup().getClone());
        }
        if (ev.hasGroupRegistration()) {
            cDataGroupManager.getInstance().registerListenerToAllGroups(rh);
            cDataGroupManager.getInstance().registerListener(rh);
        }
        String[] streams = ev.getStreams();
        Vector<nDataGroup> v = new Vector<nDataGroup>();
        // Example: for names {"a","b"} where only "a" exists, the connection becomes a listener of
        // a and the vector holds one clone.
        for (String data : streams) {
            nDataGroup g = cDataGroupManager.getGroup(data);
            if (g != null) {
                g.addListener(rh.getConnection());
                v.add(g.getClone());
            }
        }
        // Stream names are cleared from the reply. setGroups runs only when at least one group
        // matched, so an empty result leaves the reply's groups as they were.
        ev.resetStreams();
        if (v.size() != 0) {
            ev.setGroups(v);
        }
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), ev);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Adds the subject named by ev.getName() as a publisher of the group named by
     * ev.getGroupName(). The caller must own the group or hold REALM_TAKE_OWNERSHIP_DATA_GROUPS;
     * in the second case it becomes an owner as a side effect. For a global group the new
     * publisher itself must hold REALM_PUBLISH_GLOBAL_DATA_GROUPS. An unknown group or any
     * exception leads to the generic internal error reply.
     */
    private void addPublisher(nRequestHandler rh, nDataGroupAdmin ev) {
        nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
        if (grp != null) {
            try {
                // This is the same rule as checkOwner, written inline so the refusal can carry a
                // manage-specific message and return at once.
                if (!grp.containsOwner(rh.getConnection().getSubject())) {
                    nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                    boolean owner = realm.check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                    if (owner == false) {
                        nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not have permission to manage this datagroup ", 0);
                        s.setRequestId(ev.getRequestId());
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                        return;
                    }
                    grp.addOwner(rh.getConnection().getSubject());
                    cDataGroupManager.getInstance().setHasChanged();
                }
                // The publisher's identity comes from the request's name field, not from the
                // caller's connection subject.
                fSubject sub = new fSubject(ev.getName());
                boolean add = true;
                if (grp.isGlobal()) {
                    nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                    add = realm.check(sub, nSecureRealm.REALM_PUBLISH_GLOBAL_DATA_GROUPS);
                }
                if (add) {
                    grp.addPublisher(sub);
                    cDataGroupManager.getInstance().setHasChanged();
                    nDataStreamHandler.sendReply(rh.getConnection(), ev);
                } else {
                    nSecurity s = new nSecurity("DataGroup> User " + ev.getName() + " does not have permission to publish", 0);
                    s.setRequestId(ev.getRequestId());
                    nDataStreamHandler.sendReply(rh.getConnection(), s);
                }
                // This return skips the fallback below; only a missing group or a caught exception
                // reaches the internal error reply.
                return;
            } catch (Exception e) {
                nConstants.logger.warn(e);
            }
        }
        nSecurity s = new nSecurity("Internal Server error", 0);
        s.setRequestId(ev.getRequestId());
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), s);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Mirrors addPublisher. The same ownership rule applies, then the publisher is removed by name
     * with no global-group check. Exceptions are caught without logging and fall through to the
     * internal error reply.
     */
    private void delPublisher(nRequestHandler rh, nDataGroupAdmin ev) {
        nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
        if (grp != null) {
            try {
                if (!grp.containsOwner(rh.getConnection().getSubject())) {
                    nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                    boolean owner = realm.check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                    if (owner == false) {
                        nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not have permission to manage this DataGroup ", 0);
                        s.setRequestId(ev.getRequestId());
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                        return;
                    }
                    grp.addOwner(rh.getConnection().getSubject());
                    cDataGroupManager.getInstance().setHasChanged();
                }
                // delPublisher takes the plain name string, while addPublisher takes an fSubject
                // built from that name.
                grp.delPublisher(ev.getName());
                cDataGroupManager.getInstance().setHasChanged();
                nDataStreamHandler.sendReply(rh.getConnection(), ev);
                return;
            } catch (Exception e) {
            }
        }
        nSecurity s = new nSecurity("Internal Server error", 0);
        s.setRequestId(ev.getRequestId());
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), s);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Returns true when the subject already owns grp. It also returns true when the subject holds
     * REALM_TAKE_OWNERSHIP_DATA_GROUPS; in that case the subject is first added as an owner and
     * the manager is marked changed, so the grant persists. Callers therefore rely on it to test
     * and to change ownership. An exception is logged and the method returns whatever owner held
     * at that point.
     */
    private boolean checkOwner(nDataGroup grp, fSubject subject) {
        boolean owner = false;
        try {
            owner = grp.containsOwner(subject);
            if (owner == false) {
                nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                boolean permission = realm.check(subject, nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                if (permission) {
                    grp.addOwner(subject);
                    cDataGroupManager.getInstance().setHasChanged();
                    owner = true;
                }
            }
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
        return owner;
    }

    /**
     * Replies with a clone of the named group, or with a null group when the name is unknown. When
     * registration is requested, the connection becomes a listener of the group. It is also made a
     * stream-deleted listener unless it already listens to the default group.
     */
    private void addListener(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup g = cDataGroupManager.getGroup(ev.getName());
            if (g == null) {
                ev.setGroup(null);
                nDataStreamHandler.sendReply(rh.getConnection(), ev);
                return;
            }
            ev.setGroup(g.getClone());
            if (ev.hasRegisterListener()) {
                g.addListener(rh.getConnection());
                boolean add = false;
                // Membership of the default group's listeners is tested by connection ID; only
                // connections not found there get the stream-deleted registration.
                if (!cDataGroupManager.getInstance().getDefaultGroup().containsListener(rh.getConnection().getID())) {
                    add = true;
                }
                if (add) {
                    g.addStreamDeletedListener(rh.getConnection());
                }
            }
            nDataStreamHandler.sendReply(rh.getConnection(), ev);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Creates a top-level group when the name is new. For an existing group it grants ownership
     * and publish rights to a caller with take-ownership permission. Either way the reply carries
     * the group's clone. A new group is never global, takes the request's priority, multicast and
     * conflation settings, and makes the caller both publisher and owner. A caller without
     * take-ownership permission on an existing group still gets the clone and can still register
     * as a listener.
     */
    private void addGroup(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup g = cDataGroupManager.getGroup(ev.getName());
            if (g == null) {
                boolean isGlobal = false;
                g = cDataGroupManager.getInstance().addGroup(ev.getName(), rh.getConnection().getSubject().toString(), false, isGlobal, ev.getPriority());
                g.setEnableMulticast(ev.isEnableMulticast());
                if (ev.isEnableMulticast()) {
                    // Multicast registration happens only when the group is created; requesting
                    // multicast for an existing group changes nothing here.
                    nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(g);
                }
                // A positive interval turns on conflation; zero or negative leaves the group
                // without an engine. A snapshot implementation is built only when merging is
                // requested, so otherwise the engine gets null for it.
                if (ev.getConflationInterval() > 0) {
                    g.setConflationInterval(ev.getConflationInterval());
                    g.setMergeEvents(ev.getConflationMerge());
                    nDataGroupConflationFanout sender = new nDataGroupConflationFanout(g, nDataGroupPublisher.myInstance.getEngine());
                    nDataGroupSnapshotImpl impl = null;
                    if (ev.getConflationMerge()) {
                        impl = new nDataGroupSnapshotImpl(g);
                    }
                    g.setConflationEngine(new nConflationEngine(ev.getConflationInterval(), ev.getConflationMerge(), sender, impl, ev.isDeleteReplacedEvents()));
                    g.setDeleteExpiredEvents(ev.isDeleteReplacedEvents());
                }
                g.addPublisher(rh.getConnection().getSubject());
                g.addOwner(rh.getConnection().getSubject());
                // Update type 11 for the new group goes to the default group's listeners, with the
                // default group's monitor held while the listener array is read and the update
                // sent.
                nStreamStatusUpdate update = new nStreamStatusUpdate(11, g, g.getSubject());
                synchronized (cDataGroupManager.getInstance().getDefaultGroup()) {
                    cDataGroupManager.getInstance().sendUpdate(update, cDataGroupManager.getInstance().getDefaultGroup().getListeners());
                }
            } else {
                nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                boolean owner = realm.check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                if (owner) {
                    g.addOwner(rh.getConnection().getSubject());
                    g.addPublisher(rh.getConnection().getSubject());
                }
            }
            // The manager is marked changed on both branches, including an existing group where
            // the caller had no take-ownership permission.
            cDataGroupManager.getInstance().setHasChanged();
            ev.setGroup(g.getClone());
            // Listener registration follows the same pattern as addListener, including the
            // default-group test for stream-deleted notices.
            if (ev.hasRegisterListener()) {
                g.addListener(rh.getConnection());
                boolean add = false;
                if (!cDataGroupManager.getInstance().getDefaultGroup().containsListener(rh.getConnection().getID())) {
                    add = true;
                }
                if (add) {
                    g.addStreamDeletedListener(rh.getConnection());
                }
            }
            nDataStreamHandler.sendReply(rh.getConnection(), ev);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Nests the group named by ev.getName() inside the parent named by ev.getGroupName(), creating
     * the child if needed. The parent must exist and must not be global, and the caller must own
     * it (checkOwner may grant ownership). An existing child needs the same ownership. The caller
     * becomes a publisher of the child, parent listeners are told of the link, and each stream in
     * the child gets a new mapping. nSecurityException messages go back to the client; other
     * exceptions are only logged and get no reply.
     */
    private void addGroupToGroup(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
            nDataGroup newGrp = cDataGroupManager.getGroup(ev.getName());
            if (nConstants.logger.isTraceEnabled()) {
                nConstants.logger.trace("DataGroup> Adding group " + ev.getName() + " to group " + ev.getGroupName());
            }
            if (grp == null) {
                nSecurity s = new nSecurity("No such group", 0);
                s.setRequestId(ev.getRequestId());
                nDataStreamHandler.sendReply(rh.getConnection(), s);
                return;
            }
            // A global parent refuses nesting with the ownership message, whatever permissions the
            // caller holds.
            if (grp.isGlobal()) {
                nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                s.setRequestId(ev.getRequestId());
                nDataStreamHandler.sendReply(rh.getConnection(), s);
                return;
            }
            boolean authorised = checkOwner(grp, rh.getConnection().getSubject());
            if (authorised) {
                if (newGrp == null) {
                    // A new child is non-global and the caller is added as owner directly. Unlike
                    // addGroup, no multicast registration is made.
                    newGrp = cDataGroupManager.getInstance().addGroup(ev.getName(), rh.getConnection().getSubject().toString(), false, false, ev.getPriority());
                    newGrp.addOwner(rh.getConnection().getSubject());
                    if (ev.getConflationInterval() > 0) {
                        newGrp.setConflationInterval(ev.getConflationInterval());
                        newGrp.setMergeEvents(ev.getConflationMerge());
                        nDataGroupConflationFanout sender = new nDataGroupConflationFanout(newGrp, nDataGroupPublisher.myInstance.getEngine());
                        nDataGroupSnapshotImpl impl = null;
                        if (ev.getConflationMerge()) {
                            impl = new nDataGroupSnapshotImpl(newGrp);
                        }
                        newGrp.setConflationEngine(new nConflationEngine(ev.getConflationInterval(), ev.getConflationMerge(), sender, impl, ev.isDeleteReplacedEvents()));
                        newGrp.setDeleteExpiredEvents(ev.isDeleteReplacedEvents());
                        cDataGroupManager.getInstance().setHasChanged();
                    }
                    // Creation of the child is sent only to the parent's listeners, not to the
                    // default group's listeners as addGroup does.
                    nStreamStatusUpdate update = new nStreamStatusUpdate(11, newGrp, newGrp.getSubject());
                    cDataGroupManager.getInstance().sendUpdate(update, grp.getListeners());
                } else {
                    boolean check = checkOwner(newGrp, rh.getConnection().getSubject());
                    if (check == false) {
                        nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                        s.setRequestId(ev.getRequestId());
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                        return;
                    }
                }
                // This runs for a new or an existing child, so the caller ends up a publisher of
                // the child either way.
                newGrp.addPublisher(rh.getConnection().getSubject());
                cDataGroupManager.getInstance().setHasChanged();
                ev.setGroup(grp.getClone());
                grp.addStream(newGrp);
                // After the link, parent listeners get a type 14 update naming the child. Then
                // every stream already in the child (snoop included, through getAllStreams) gets a
                // mapping update that lists its groups.
                nStreamStatusUpdate update = new nStreamStatusUpdate(14, grp.getID(), newGrp.getName(), grp.getSubject());
                cDataGroupManager.getInstance().sendUpdate(update, grp.getListeners());
                sendInitialMapping(newGrp.getAllStreams(), newGrp);
                // With registration, the caller listens to the parent. It gets stream-deleted
                // notices only if its connection ID is not among the default group's listeners.
                // Then every default-group listener is also added as a listener of the parent.
                if (ev.hasRegisterListener()) {
                    grp.addListener(rh.getConnection());
                    boolean add = true;
                    fBaseConnection[] listeners = cDataGroupManager.getInstance().getDefaultGroup().getListeners();
                    if (listeners != null) {
                        for (fBaseConnection c : listeners) {
                            if (c.getID().equals(rh.getConnection().getID())) {
                                add = false;
                                break;
                            }
                        }
                    }
                    if (add) {
                        grp.addStreamDeletedListener(rh.getConnection());
                    }
                    listeners = cDataGroupManager.getInstance().getDefaultGroup().getListeners();
                    if (listeners != null) {
                        for (fBaseConnection c : listeners) {
                            grp.addListener(c);
                        }
                    }
                }
                nDataStreamHandler.sendReply(rh.getConnection(), ev);
                if (nConstants.logger.isTraceEnabled()) {
                    nConstants.logger.trace("DataGroup> Group " + newGrp.getName() + " successfully added to " + grp.getName());
                }
            } else {
                nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                s.setRequestId(ev.getRequestId());
                nDataStreamHandler.sendReply(rh.getConnection(), s);
            }
        } catch (nSecurityException nse) {
            // Security failures thrown by the manager or group calls above are sent to the client
            // using the exception's message.
            nConstants.logger.warn(nse);
            nSecurity s = new nSecurity(nse.getMessage(), 0);
            s.setRequestId(ev.getRequestId());
            try {
                nDataStreamHandler.sendReply(rh.getConnection(), s);
            } catch (Exception e) {
                nConstants.logger.warn(e);
            }
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Bulk creation. For each name in ev.getStreams() it finds or creates a non-global group and
     * collects it for the reply, a new nDataGroupAdmin with the same command and request id.
     * Unlike addGroup, the caller becomes publisher of a new group only with
     * REALM_PUBLISH_GLOBAL_DATA_GROUPS and is never added as owner. Existing groups are returned
     * without changes to ownership or settings. An exception stops the rest of the batch and sends
     * no reply, but groups already created remain.
     */
    private void addGroups(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            String[] streams = ev.getStreams();
            Vector<nDataGroup> v = new Vector<nDataGroup>();
            for (String data : streams) {
                nDataGroup g = cDataGroupManager.getGroup(data);
                if (g == null) {
                    // The caller's subject string is passed as the creator, the same as in the
                    // single-group addGroup.
                    g = cDataGroupManager.getInstance().addGroup(data, rh.getConnection().getSubject().toString(), false, false, ev.getPriority());
                    nSecureRealm realm = tlr.getInstance().getLocalRealmNode();
                    boolean owner = realm.check(rh.getConnection().getSubject(), nSecureRealm.REALM_PUBLISH_GLOBAL_DATA_GROUPS);
                    if (owner) {
                        g.addPublisher(rh.getConnection().getSubject());
                        cDataGroupManager.getInstance().setHasChanged();
                    }
                    g.setEnableMulticast(ev.isEnableMulticast());
                    if (ev.isEnableMulticast()) {
                        nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(g);
                    }
                    // Conflation setup matches addGroup: positive interval only, and a snapshot
                    // implementation only when merging.
                    if (ev.getConflationInterval() > 0) {
                        g.setConflationInterval(ev.getConflationInterval());
                        g.setMergeEvents(ev.getConflationMerge());
                        nDataGroupConflationFanout sender = new nDataGroupConflationFanout(g, nDataGroupPublisher.myInstance.getEngine());
                        nDataGroupSnapshotImpl impl = null;
                        if (ev.getConflationMerge()) {
                            impl = new nDataGroupSnapshotImpl(g);
                        }
                        g.setConflationEngine(new nConflationEngine(ev.getConflationInterval(), ev.getConflationMerge(), sender, impl, ev.isDeleteReplacedEvents()));
                        g.setDeleteExpiredEvents(ev.isDeleteReplacedEvents());
                    }
                    // Each new group's creation is sent to the default group's listeners. Unlike
                    // addGroup, this is done without holding the default group's monitor.
                    nStreamStatusUpdate update = new nStreamStatusUpdate(11, g, g.getSubject());
                    cDataGroupManager.getInstance().sendUpdate(update, cDataGroupManager.getInstance().getDefaultGroup().getListeners());
                }
                // With registration, the caller and every default-group listener are added as
                // listeners of each returned group, new or existing.
                if (ev.hasRegisterListener()) {
                    g.addListener(rh.getConnection());
                    fBaseConnection[] listeners = cDataGroupManager.getInstance().getDefaultGroup().getListeners();
                    for (fBaseConnection c : listeners) {
                        g.addListener(c);
                    }
                }
                // The group object itself goes into the reply vector, whereas the single-group
                // methods reply with getClone().
                v.add(g);
            }
            nDataGroupAdmin reply = new nDataGroupAdmin(ev.getCommand());
            reply.setGroups(v);
            reply.setRequestId(ev.getRequestId());
            nDataStreamHandler.sendReply(rh.getConnection(), reply);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Unlinks the child named by ev.getName() from the parent named by ev.getGroupName().
     * Authorisation runs checkOwner on each group that exists, which can grant ownership as a side
     * effect. A missing parent counts as authorised at this stage. The unlink happens only when
     * both groups exist. Exceptions give an internal error reply.
     */
    private void delGroupFromGroup(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
            nDataGroup remove = cDataGroupManager.getGroup(ev.getName());
            if (nConstants.logger.isTraceEnabled()) {
                nConstants.logger.trace("DataGroup> Removing group " + ev.getName() + " from group " + ev.getGroupName());
            }
            // Example: parent missing and child present gives authorised true from the null test,
            // then the child's checkOwner decides. If that passes, the later block is skipped
            // because grp is null, and the client gets 'No such group'.
            boolean authorised = grp == null || checkOwner(grp, rh.getConnection().getSubject());
            if (authorised && remove != null) {
                authorised = checkOwner(remove, rh.getConnection().getSubject());
            }
            if (authorised == false) {
                nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                s.setRequestId(ev.getRequestId());
                nDataStreamHandler.sendReply(rh.getConnection(), s);
                return;
            }
            boolean removed = false;
            boolean ownership = false;
            if (remove != null && grp != null) {
                // Parent ownership is tested again, with a second take-ownership grant if needed.
                // Only when this also fails is the ownership flag set, which selects the
                // publisher-list message instead of 'No such group'.
                boolean owner = grp.containsOwner(rh.getConnection().getSubject());
                if (!owner) {
                    owner = tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS);
                    if (owner) {
                        try {
                            grp.addOwner(rh.getConnection().getSubject());
                            cDataGroupManager.getInstance().setHasChanged();
                        } catch (Exception e) {
                        }
                    }
                }
                if (owner) {
                    grp.delStream(remove.getName());
                    // Parent listeners get a type 13 update naming the removed child.
                    nStreamStatusUpdate update = new nStreamStatusUpdate(13, grp.getID(), remove.getName(), grp.getSubject());
                    cDataGroupManager.getInstance().sendUpdate(update, grp.getListeners());
                    removed = true;
                } else {
                    ownership = true;
                }
            }
            // removed is true only when both groups existed and the parent ownership test passed;
            // all other outcomes send an nSecurity reply.
            if (removed) {
                try {
                    nDataStreamHandler.sendReply(rh.getConnection(), ev);
                } catch (Exception e) {
                    nConstants.logger.warn(e);
                }
            } else {
                if (ownership) {
                    nSecurity s = new nSecurity("Unable to remove the DataGroup since user not found in the publisher list", 0);
                    s.setRequestId(ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                } else {
                    nSecurity s = new nSecurity("No such group", 0);
                    s.setRequestId(ev.getRequestId());
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                }
            }
            if (nConstants.logger.isTraceEnabled()) {
                nConstants.logger.trace("DataGroup> Group " + ev.getName() + " successfully removed from " + ev.getGroupName());
            }
        } catch (Exception e) {
            nConstants.logger.warn(e);
            nSecurity s = new nSecurity("Internal server error", 0);
            s.setRequestId(ev.getRequestId());
            try {
                nDataStreamHandler.sendReply(rh.getConnection(), s);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Deletes a top-level group if the caller owns it or can take ownership, then closes and
     * clears its conflation engine. A refusal is audited as a data group delete failure and
     * answered with the ownership message. An unknown name gets 'No such group', and exceptions
     * give an internal error reply.
     */
    private void delGroup(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup grp = cDataGroupManager.getGroup(ev.getName());
            if (grp != null) {
                fSubject subj = rh.getConnection().getSubject();
                boolean owner = checkOwner(grp, subj);
                if (owner) {
                    cDataGroupManager.getInstance().removeGroup(grp.getName(), subj.toString());
                    // The engine is closed after the manager removes the group, then cleared so
                    // the group no longer refers to it.
                    if (grp.getConflationEngine() != null) {
                        grp.getConflationEngine().close();
                        grp.setConflationEngine(null);
                    }
                    try {
                        nDataStreamHandler.sendReply(rh.getConnection(), ev);
                    } catch (Exception e) {
                        nConstants.logger.warn(e);
                    }
                } else {
                    fAudit.log.audit(subj.toString(), grp.getName(), fAudit.sDataGroupFailure, fAudit.sDelete);
                    nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                    s.setRequestId(ev.getRequestId());
                    nDataStreamHandler.sendReply(rh.getConnection(), s);
                }
            } else {
                nSecurity s = new nSecurity("No such group", 0);
                s.setRequestId(ev.getRequestId());
                nDataStreamHandler.sendReply(rh.getConnection(), s);
            }
        } catch (Exception e) {
            nConstants.logger.warn(e);
            nSecurity s = new nSecurity("Internal server error", 0);
            s.setRequestId(ev.getRequestId());
            try {
                nDataStreamHandler.sendReply(rh.getConnection(), s);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Deletes each named group in order. The first group the caller cannot own stops the loop with
     * an audited refusal, and earlier deletions stay in place. Names with no group are skipped. If
     * nothing was removed the reply is 'No such group'. Example: for {a, b, c} with a owned and b
     * not, a is deleted, b is refused and audited, and c is never examined.
     */
    private void delGroups(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            String[] streams = ev.getStreams();
            boolean removed = false;
            for (String data : streams) {
                nDataGroup g = cDataGroupManager.getGroup(data);
                if (g != null) {
                    // The caller's subject is read on each pass, and checkOwner may grant
                    // ownership of each group in turn.
                    fSubject subj = rh.getConnection().getSubject();
                    boolean owner = checkOwner(g, subj);
                    if (owner) {
                        cDataGroupManager.getInstance().removeGroup(data, subj.toString());
                        removed = true;
                        if (g.getConflationEngine() != null) {
                            g.getConflationEngine().close();
                            g.setConflationEngine(null);
                        }
                    } else {
                        fAudit.log.audit(subj.toString(), g.getName(), fAudit.sDataGroupFailure, fAudit.sDelete);
                        nSecurity s = new nSecurity("DataGroup> User " + rh.getConnection().getSubject().toString() + " does not own this DataGroup", 0);
                        s.setRequestId(ev.getRequestId());
                        nDataStreamHandler.sendReply(rh.getConnection(), s);
                        return;
                    }
                }
            }
            if (removed) {
                try {
                    nDataStreamHandler.sendReply(rh.getConnection(), ev);
                } catch (Exception e) {
                    nConstants.logger.warn(e);
                }
            } else {
                nSecurity s = new nSecurity("No such group", 0);
                s.setRequestId(ev.getRequestId());
                try {
                    nDataStreamHandler.sendReply(rh.getConnection(), s);
                } catch (Exception ee) {
                    nConstants.logger.warn(ee);
                }
            }
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Lists groups that match ev.getName() for the caller. Callers with take-ownership permission,
     * or whose check passes for the all-bits permission value, get an unfiltered list (subject
     * null). Others get what the manager returns for their subject. The default group's clone is
     * added only for callers with manage or take-ownership permission or the all-bits value.
     * Registration with no name subscribes the caller to all groups and the default group; with a
     * name, only to the groups returned.
     */
    private void getAll(nRequestHandler rh, nDataGroupAdmin ev) {
        try {
            nDataGroup def = cDataGroupManager.getInstance().getDefaultGroup();
            boolean hasAccess = tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS) || tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), 0xFFFFFFFFFFFFFFFFl);
            fSubject subj = null;
            if (hasAccess == false) {
                subj = rh.getConnection().getSubject();
            }
            // A null subject is the unfiltered case; a non-null subject is passed so the manager
            // can restrict the result for that caller.
            Collection<nDataGroup> all = cDataGroupManager.getInstance().getDataGroups(ev.getName(), subj);
            if (tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), 0xFFFFFFFFFFFFFFFFl) || tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), nSecureRealm.REALM_MANAGE_DATA_GROUPS) || tlr.getInstance().getLocalRealmNode().check(rh.getConnection().getSubject(), nSecureRealm.REALM_TAKE_OWNERSHIP_DATA_GROUPS)) {
                ev.setGroup(def.getClone());
            }
            ev.setGroups(all);
            if (ev.hasRegisterListener()) {
                if (ev.getName() == null) {
                    cDataGroupManager.getInstance().registerListenerToAllGroups(rh);
                    cDataGroupManager.getInstance().registerListener(rh);
                } else {
                    cDataGroupManager.getInstance().registerListenerToGroups(rh, all);
                }
            }
            try {
                nDataStreamHandler.sendReply(rh.getConnection(), ev);
            } catch (Exception e) {
                nConstants.logger.warn(e);
            }
        } catch (Throwable e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Replies with a clone of the default group, first registering the connection as its listener
     * when requested. It always tries to reply and only logs a failed send.
     */
    private void getDefault(nRequestHandler rh, nDataGroupAdmin ev) {
        if (ev.hasRegisterListener()) {
            cDataGroupManager.getInstance().registerListener(rh);
        }
        ev.setGroup(cDataGroupManager.getInstance().getDefaultGroup().getClone());
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), ev);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Adds streams from the default group, looked up by name, to the group named by
     * ev.getGroupName() after checkOwner. When the group holds retained events, the additions run
     * under the group's monitor. Those events are then sent only to the newly added streams, and
     * the published, subscribed and last-EID values are updated. The success reply comes from
     * addStreamsProcess. On the error path the reply carries msg, which is still the 'Unable to
     * locate group' text if an exception was caught.
     */
    private void addStreams(nRequestHandler rh, nDataGroupAdmin ev) {
        String msg = null;
        nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
        msg = "DataGroup> Unable to locate group " + ev.getGroupName();
        if (grp != null) {
            try {
                boolean owner = checkOwner(grp, rh.getConnection().getSubject());
                if (owner) {
                    String[] streams = ev.getStreams();
                    // Example: two newly added streams and five retained events add 5 to the
                    // published count and 10 to the subscribed count, and the last EID becomes the
                    // fifth event's EID.
                    if (grp.hasEvents()) {
                        synchronized (grp) {
                            ArrayList<nDataStream> added = new ArrayList<nDataStream>();
                            msg = addStreamsProcess(added, streams, grp, rh, ev);
                            // Streams that were already members are not in added, so they never
                            // receive the retained events again.
                            if (added.size() > 0) {
                                nDataStream[] arr = new nDataStream[added.size()];
                                arr = added.toArray(arr);
                                nPublished[] events = grp.getEvents();
                                nDataGroupPublisher.myInstance.getEngine().sendEvents(arr, events, true);
                                grp.incrementPublishedCount(events.length);
                                grp.incrementSubscribedCount(arr.length * events.length);
                                if (events.length > 0) {
                                    nPublished event = events[events.length - 1];
                                    grp.setLastEid(event.getEID());
                                }
                            }
                        }
                        if (nConstants.logger.isInfoEnabled()) {
                            nConstants.logger.info("DataGroup> Added " + streams.length + " streams to DataGroup:" + grp.getName() + ", now contains " + (grp.getStreams() == null ? "0" : grp.getStreams().length) + " streams");
                        }
                        return;
                    }
                    // Without retained events no list is collected, and the returned message is
                    // ignored because addStreamsProcess has already replied.
                    addStreamsProcess(null, streams, grp, rh, ev);
                    return;
                } else {
                    msg = "Unable to add stream to group, subject not found in owner list";
                }
            } catch (Exception e) {
                nConstants.logger.warn(e);
            }
        }
        nConstants.logger.error(msg);
        nSecurity s = new nSecurity(msg, 0);
        s.setRequestId(ev.getRequestId());
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), s);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Looks up each name in the default group; unknown names are logged and skipped. A stream is
     * added only if it is not already a member, checked in the snoop or normal set according to
     * ev.isSnoopStream(). Added streams go into returnValues when it is non-null. ev is sent as
     * the reply after the loop, then the method returns 'Stream already a member' if any name was
     * a duplicate, else an empty string.
     */
    private String addStreamsProcess(List<nDataStream> returnValues, String[] streams, nDataGroup grp, nRequestHandler rh, nDataGroupAdmin ev) throws Exception {
        String msg = "";
        for (String data : streams) {
            nDataStream s = cDataGroupManager.getInstance().getDefaultGroup().get(data);

            if (s != null) {
                if ((ev.isSnoopStream() == true && grp.getSnoop(s.getName()) == null) || (ev.isSnoopStream() == false && grp.get(s.getName()) == null)) {
                    if (returnValues != null) {
                        returnValues.add(s);
                    }
                    // addStream writes audit records with the caller's subject string as
                    // originator, then notifies group listeners and sends the stream its mapping.
                    addStream(s, grp, ev.isSnoopStream(), rh.getConnection().getSubject().toString());
                    if (ev.isSnoopStream()) {
                        if (nConstants.logger.isInfoEnabled()) {
                            nConstants.logger.info("DataGroup> Added " + s.getName() + " (total of " + streams.length + " streams) snoop streams to DataGroup:" + grp.getName() + ", now contains " + (grp.getAllStreams() == null ? "0" : grp.getAllStreams().length) + " streams (Including snoop)");
                        }
                    } else {
                        if (nConstants.logger.isInfoEnabled()) {
                            nConstants.logger.info("DataGroup> Added " + s.getName() + " (total of " + streams.length + " streams) to DataGroup:" + grp.getName() + ", now contains " + (grp.getStreams() == null ? "0" : grp.getStreams().length) + " streams");
                        }
                    }
                } else {
                    msg = "Stream already a member";
                }
            } else {
                nConstants.logger.error("DataGroup> Unable to locate stream " + data);
            }
        }
        nDataStreamHandler.sendReply(rh.getConnection(), ev);
        return msg;
    }

    /**
     * Removes one stream, named by ev.getName(), from the group, looking it up in the snoop or
     * normal set. The reply goes out before delStream runs, and the same ev reply is sent when the
     * stream is not a member. Removal passes send as false, so the audit action is 7 and the
     * update carries false.
     */
    private void delStreams(nRequestHandler rh, nDataGroupAdmin ev) {
        nDataGroup grp = cDataGroupManager.getGroup(ev.getGroupName());
        if (grp != null) {
            boolean owner = checkOwner(grp, rh.getConnection().getSubject());
            if (owner) {
                nDataStream stream = null;
                if (ev.isSnoopStream()) {
                    stream = grp.getSnoop(ev.getName());
                } else {
                    stream = grp.get(ev.getName());
                }
                if (stream != null) {
                    sendReply(rh, ev);
                    if (nConstants.logger.isTraceEnabled()) {
                        nConstants.logger.trace("DataGroup> Client requested deletion of stream from connection " + rh.getConnection().getID() + ", subject " + rh.getConnection().getSubject() + ". Disconnecting from stream " + stream.getName() + " part of " + grp.getName());
                    }
                    delStream(stream, grp, false, ev.isSnoopStream(), rh.getConnection().getSubject().toString());
                } else {
                    nConstants.logger.error("DataGroup> Stream not part of the group");
                    sendReply(rh, ev);
                }
            } else {
                nConstants.logger.error("DataGroup> User does not own this group, unable to delete stream");
                nSecurity s = new nSecurity("DataGroup> User does not own this group, unable to delete stream", 0);
                s.setRequestId(ev.getRequestId());
                sendReply(rh, s);
            }
        } else {
            nSecurity s = new nSecurity("DataGroup> Stream <" + ev.getName() + "> not part of group " + ev.getGroupName(), 0);
            s.setRequestId(ev.getRequestId());
            sendReply(rh, s);
        }
    }

    /**
     * Wraps nDataStreamHandler.sendReply and logs a failed send instead of passing it on.
     */
    private void sendReply(nRequestHandler rh, nSynchronous s) {
        try {
            nDataStreamHandler.sendReply(rh.getConnection(), s);
        } catch (Exception e) {
            nConstants.logger.warn(e);
        }
    }

    /**
     * Server-side add with 'server' as the audit originator.
     */
    public static void addStream(nDataStream stream, nDataGroup grp, boolean snoop) throws Exception {
        addStream(stream, grp, snoop, sServerOriginator);
    }

    /**
     * Adds a stream to the data group.
     */
    public static void addStream(nDataStream stream, nDataGroup grp, boolean snoop, String auditOriginator) throws Exception {
        // The update type is 1 for a normal stream and 3 for a snoop stream; the audit category
        // also follows the snoop flag.
        int type = 1;
        if (snoop) {
            grp.addSnoopStream(stream);
            if (fAudit.log.willAudit(fAudit.sSnoopStream)) {
                // The audit target is subject:name:group, built only when that audit category is
                // enabled.
                StringBuffer targetData = new StringBuffer();
                targetData.append(stream.getSubject()).append(":").append(stream.getName()).append(":").append(grp.getName());
                fAudit.log.audit(auditOriginator, targetData.toString(), fAudit.sSnoopStream, fAudit.sAdd);
            }
            type = 3;
        } else {
            grp.addStream(stream);
            if (fAudit.log.willAudit(fAudit.sDataStream)) {
                StringBuffer targetData = new StringBuffer();
                targetData.append(stream.getSubject()).append(":").append(stream.getName()).append(":").append(grp.getName());
                fAudit.log.audit(auditOriginator, targetData.toString(), fAudit.sDataStream, fAudit.sAdd);
            }
        }
        // Only the counter increment is synchronized on the group; the membership change above
        // happens before the lock is taken.
        synchronized (grp) {
            grp.incrementStreamCount();
        }
        // Group listeners learn of the new member first, then the stream's own connection gets the
        // group mapping.
        nStreamStatusUpdate update = new nStreamStatusUpdate(type, grp.getID(), stream.getName(), stream.getSubject());
        cDataGroupManager.getInstance().sendUpdate(update, grp.getListeners());
        sendInitialMapping(stream, grp);
    }

    /**
     * Remove a stream from the data group and send the update to the data group
     * listeners. Does nothing if the stream or the group is null.
     * 
     * @param stream
     *            the stream to delete
     * @param grp
     *            the datagroup
     */
    public static void delStream(nDataStream stream, nDataGroup grp, boolean send, boolean snoop) {
        // Example: send true records 'server' as originator, send false records 'unknown'.
        delStream(stream, grp, send, snoop, send ? sServerOriginator : sUnknownOriginator);
    }

    public static void delStream(nDataStream stream, nDataGroup grp, boolean send, boolean snoop, String originator) {
        if (stream == null || grp == null) {
            return;
        }
        // type stays 0 when delStream or delSnoopStream returns null. In that case no audit
        // record, count change or update happens, so a repeated delete has no effect.
        int type = 0;
        // The audit action is 8 when send is true and 7 otherwise; the same flag is carried in the
        // listener update.
        int auditType = send ? 8 : 7;
        if (snoop) {
            if (grp.delSnoopStream(stream.getName()) != null) {
                if (fAudit.log.willAudit(fAudit.sSnoopStream)) {
                    StringBuilder targetData = new StringBuilder();
                    targetData.append(stream.getSubject()).append(":").append(stream.getName()).append(":").append(grp.getName());
                    fAudit.log.audit(originator, targetData.toString(), fAudit.sSnoopStream, auditType);
                }
                type = 4;
                grp.decrementStreamCount();
            }
        } else {
            if (grp.delStream(stream.getName()) != null) {
                if (fAudit.log.willAudit(fAudit.sDataStream)) {
                    StringBuilder targetData = new StringBuilder();
                    targetData.append(stream.getSubject()).append(":").append(stream.getName()).append(":").append(grp.getName());
                    fAudit.log.audit(originator, targetData.toString(), fAudit.sDataStream, auditType);
                }
                type = 2;
                grp.decrementStreamCount();
            }
        }
        // An update goes out only after a removal: type 2 for a normal stream, 4 for a snoop
        // stream.
        if (type != 0) {
            nStreamStatusUpdate update = new nStreamStatusUpdate(type, grp.getID(), stream.getName(), stream.getSubject(), send);
            cDataGroupManager.getInstance().sendUpdate(update, grp.getListeners());
        }
    }

    /**
     * Send DataGroup ID to stream mapping
     * 
     * @param streams
     *            The streams to send the mapping to
     * @param grp
     *            The group to supply the mapping
     */
    public static void sendInitialMapping(nDataStream[] streams, nDataGroup grp) {
        // The update is built once and shared by every stream in the array; each stream's user
        // object decides whether it is written anywhere.
        nStreamStatusUpdate update = createStreamUpdate(grp);
        for (nDataStream stream : streams) {
            sendInitialMappingToStream(stream, update);
        }
    }

    /**
     * Send DataGroup ID to stream mapping
     * 
     * @param stream
     *            The stream to send the mapping to
     * @param grp
     *            The group to supply the mapping
     */
    public static void sendInitialMapping(nDataStream stream, nDataGroup grp) {
        // Skips building the update when the stream has no user object, since
        // sendInitialMappingToStream would then have no connection to write to.
        if (stream.getUserObject() != null) {
            nStreamStatusUpdate update = createStreamUpdate(grp);
            sendInitialMappingToStream(stream, update);
        }
    }

    /**
     * Only streams whose user object is a cUserRequestHandler get the update, written straight to
     * that handler's connection; write failures are ignored.
     */
    private static void sendInitialMappingToStream(nDataStream stream, nStreamStatusUpdate update) {
        if (stream.getUserObject() != null && stream.getUserObject() instanceof cUserRequestHandler) {
            cUserRequestHandler rh = (cUserRequestHandler) stream.getUserObject();
            try {
                rh.getConnection().write(update);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when sSendInitialMappingToAllClients is true. Otherwise it lists grp first,
     * followed by whatever groups getGroupsContaining appends, and pairs their IDs and names by
     * index. Example: for a group with ID 5, if the manager appends groups with IDs 9 and 12, ids
     * becomes {5, 9, 12} and names lines up with them.
     */
    private static nStreamStatusUpdate createStreamUpdate(nDataGroup grp) {
        nStreamStatusUpdate update = null;
        if (cDataStreamConfig.sSendInitialMappingToAllClients == false) {
            // Partial mapping update
            ArrayList<nDataGroup> list = new ArrayList<nDataGroup>();
            list.add(grp);
            cDataGroupManager.getInstance().getGroupsContaining(list, grp);
            long[] ids = new long[list.size()];
            String[] names = new String[list.size()];
            for (int x = 0; x < list.size(); x++) {
                ids[x] = list.get(x).getID();
                names[x] = list.get(x).getName();
            }
            update = new nStreamStatusUpdate(ids, names);
        }
        return update;
    }
}
