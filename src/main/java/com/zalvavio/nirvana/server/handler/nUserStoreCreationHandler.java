/*
 * Handles client requests to create one store or a batch of stores on the local realm, replying on
 * the request's connection with the created store's attributes or with an error event. handleEvent
 * holds the realm's store-modify lock for the whole request and hands off to the single or batch
 * path. Both paths check the channel-management privilege and then run each request through
 * createStore. createStore validates the name, licence, conflicts, dead event handler and on-disk
 * path length, then builds, secures and registers the store. Stores created locally are collected
 * so remote interest is told about them after creation, before or alongside the reply.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nStorePermission;
import com.zalvavio.nirvana.nAdmin.nNameSpaceRules;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.jmx.mbeans.mNodeStatus;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.store.nDeadEventHandler;
import com.zalvavio.nirvana.server.store.tempChannels.cChannelDeleteAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class nUserStoreCreationHandler
  extends nHandler
{
  private static final String PERSISTED_STORE_FILE_EXTENSION = ".mem";
  /**
   * Longest single path segment allowed, checked against each "/"-separated part of the store's
   * file name.
   */
  private static final int FILE_NAME_MAX = 255;
  
  /**
   * Upper bound on the absolute length of the worst-case store file path under the data directory.
   */
  private static final int PATH_MAX = 4096;
  
  /**
   * Hex text of the largest long, 16 characters; no long's hex string is longer, so this bounds
   * the unique-id part of a file name.
   */
  private static final String UNIQUE_ID_MAX = Long.toHexString(Long.MAX_VALUE);
  
  /**
   * Decimal text of the largest long, 19 characters, used as the widest possible numeric suffix
   * when estimating the full store path.
   */
  private static final String SUB_NUMBER_MAX = Long.toString(Long.MAX_VALUE);
  
  // Room left in a file name once the hex unique id and the file extension are appended
  private static final int CHANNEL_NAME_MAX = FILE_NAME_MAX - UNIQUE_ID_MAX.length() - ".mem".length();
  
  /**
   * Subscribes this handler to the single and batch create events; handleEvent must accept every
   * id registered here.
   */
  @Override
  public void registerForEvents(nEventDispatcher disp) {
    nConstants.logger.debug("Registering Channel Management Handler");
    disp.addEventHandler(nEventFactory.ADD_CHANNEL, this, "Create Channel");
    disp.addEventHandler(nEventFactory.ADD_CHANNELS, this, "Create Channels");
  }

  /**
   * Serialises all store creation on the realm's store-modify lock, so name and unique-id checks
   * in createStore cannot race another creation. If the wait is interrupted, the request is
   * dropped and false is returned without any reply. The lock is released in finally even if a
   * creation path throws.
   */
  @Override
  public boolean handleEvent(nRequestHandler rh, nEvent event, long event_enqueue_time) {
    fBaseConnection con = rh.getConnection();
    nSecureRealm nR = aTlr.getLocalRealmNode();
    try {
      aTlr.getStoreModifyLock().acquire();
    } catch (InterruptedException e) {
      return false;
    } 
    try {
      boolean returnVal = false;
      switch (event.getId())
      {
        case nEventFactory.ADD_CHANNEL:
          returnVal = userCreateChan(con, (nMakeChannel)event, nR, rh);
          break;
        case nEventFactory.ADD_CHANNELS:
          returnVal = userCreateChannels(con, (nMakeChannels)event, nR, rh);
          break;
        default:
          nConstants.logger.fatal("nUserEventHandler invoked for event unable to be handled " + event.getId());
          break;
      } 

      return returnVal;
    } finally {
      aTlr.getStoreModifyLock().release();
    } 
  }

  /**
   * A connection with no subject skips the privilege check; a subject without the manage-channels
   * right gets a security reply and an audit failure record. Returns true only when createStore
   * handed back the request event itself, which happens only on success; a null reply (external
   * store) sends nothing here.
   */
  private static boolean userCreateChan(fBaseConnection con, nMakeChannel event, nSecureRealm nr, nRequestHandler rh) {
    boolean returnVal = false;
    nChannelAttributes newAttrs = event.getChannelAttributes();
    if (con.getSubject() != null && 
      !nr.check(con.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS)) {
      nConstants.logger.log("SECURITY: No privilige for attempted operation :" + con.getSubject().toString() + " Channel management request");
      
      nSecurity s = new nSecurity("SECURITY: No privilege for attempted operation:" + con.getSubject().toString() + " Channel management request", event.getRequestId());
      
      logAuditRecord(event.getChannelAttributes().getChannelMode(), con.getSubject(), newAttrs.getName(), false);
      // The request is refused whatever happens here, so exceptions from the reply or callback are
      // ignored.
      try {
        sendReply(con, s);
        
        if (event.getCallback() != null)
          event.getCallback().response(event, s); 
      } catch (Exception e) {
        // the request is already refused; a failed reply is not reported
      } 
      return false;
    } 

    Collection<cChannelList> notifyOn = new LinkedList<cChannelList>();
    
    nEvent reply = createStore(event, con, notifyOn, rh);
    // Remote interest is told about the new store before the client hears of it.
    for (cChannelList l : notifyOn) {
      nRemoteInterestManager.getInstance().channelAdded(l);
    }

    if (reply != null) {
      // The callback runs before the reply is written; if either throws, the connection is closed
      // rather than left half-answered.
      try {
        if (event.getCallback() != null)
          event.getCallback().response(event, reply); 
        sendReply(con, reply);
      } catch (Exception e) {
        con.close();
      } 
      if (reply instanceof nMakeChannel) {
        returnVal = true;
      }
    } 
    return returnVal;
  }

  /**
   * Same privilege check as the single path, but the subject is used without a null test. Each
   * request in the batch is created independently, and its result, success or error event, lands
   * at the same index in the reply array. A null entry means an external store that was
   * redirected.
   */
  private static boolean userCreateChannels(fBaseConnection con, nMakeChannels event, nSecureRealm nr, nRequestHandler rh) {
    boolean returnVal = false;
    
    if (!nr.check(con.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS)) {
      nConstants.logger.log("SECURITY: No privilige for attempted operation :" + con.getSubject().toString() + " Channel management request");
      
      nSecurity s = new nSecurity("SECURITY: No privilege for attempted operation:" + con.getSubject().toString() + " Channel management request", event.getRequestId());
      
      fAudit.log.audit(con.getSubject().getUser() + "@" + con.getSubject().getHost(), "Unspecified", fAudit.sChannelFailure, fAudit.sCreate);
      
      try {
        sendReply(con, s);
      } catch (Exception e) {
        nConstants.logger.warn(e);
      } 
      return false;
    } 

    Collection<cChannelList> notifyOn = new LinkedList<cChannelList>();
    
    nMakeChannel[] reqs = (nMakeChannel[])event.getRequestAttributes();
    nEvent[] reply = new nEvent[reqs.length];
    // One failed request does not stop the rest of the batch.
    for (int i = 0; i < reqs.length; i++) {
      reply[i] = createStore(reqs[i], con, notifyOn, rh);
    }
    
    try {
      // All created stores are announced to remote interest in one call; a failure here is only
      // logged, since the stores already exist.
      cChannelList[] remotes = new cChannelList[notifyOn.size()];
      if (remotes.length > 0) {
        notifyOn.toArray(remotes);
        nRemoteInterestManager.getInstance().channelAdded(remotes);
      } 
    } catch (Exception e) {
      nConstants.logger.error(e);
    } 

    try {
      // The incoming event is reused as the response, with the request payload cleared so it is
      // not sent back.
      event.setRequestAttributes(null);
      event.setResponseAttributes(reply);
      sendReply(con, event);
    } catch (Exception e) {
      con.close();
    } 

    return returnVal;
  }

  /**
   * Returns the request event with its attributes updated on success, an error event on any
   * failure, or null when the store is external. Checks run in a fixed order, name, licence,
   * external, namespace conflict, existence, dead event handler, unique id, path length, so the
   * cheapest and most common refusals come first and nothing is built until all pass.
   */
  private static nEvent createStore(nMakeChannel event, fBaseConnection con, Collection<cChannelList> notifyOn, nRequestHandler rh) {
    nEvent reply = event;
    nChannelAttributes newAttrs = event.getChannelAttributes();

    String name = newAttrs.getName();

    if (name == null || name.isEmpty()) {
      nConstants.logger.warn("Channel name unset, ignoring request");
      return new nExceptionEvent(nExceptionFactory.nIllegalArgument, "CreateChannel", event.getRequestId());
    } 

    // When names are not case sensitive the lowercased name is written back, so the existence
    // check, unique id and audit all use one form; a failure to set it is only logged.
    if (!cConstants.isCaseSensitive()) {
      name = name.toLowerCase();
      
      try {
        newAttrs.setName(name);
      } catch (Exception e) {
        nConstants.logger.warn(e);
      } 
    } 
    nNameSpaceRules.translate(newAttrs, aTlr.get_nRealms());
    
    // A non-null result from checkLicense is a refusal; checkLicense may also clear the
    // cluster-wide flag on newAttrs.
    nEvent licenseEvent = checkLicense(event, newAttrs);
    if (licenseEvent != null) {
      return licenseEvent;
    }
    
    // External stores are never built here: one on another known realm gets a redirect, one on
    // this realm gets no reply at all, and an unknown realm gets an error.
    if (newAttrs.isExternal()) {
      nRealm r = newAttrs.getRealm();
      if (!r.getName().equals(aTlr.getLocalRealm())) {
        if (!aTlr.contains_nRealm(r.getName())) {
          nConstants.logger.error("Unable to locate remote realm:" + r);
          return new nExceptionEvent(nExceptionFactory.nUnknownRealm, "createChannels:" + r, event.getRequestId());
        } 
        sendRedirect(con, r, event.getRequestId(), newAttrs.getName());
      } 
      return null;
    } 
    cChannelList nCh = null;
    boolean conflict = false;
    try {
      // The conflict check reads the live store list, so it runs under the channel read lock,
      // released in finally.
      aTlr.getChannelLock().allocateReadAccess();
      conflict = nNameSpaceRules.checkForConficts(newAttrs.getName(), aTlr.getChannels());
    } finally {
      aTlr.getChannelLock().deallocateReadAccess();
    } 
    
    if (conflict) {
      nConstants.logger.log("Channel name clash " + name);
      logAuditRecord(event.getChannelAttributes().getChannelMode(), con.getSubject(), newAttrs.getName(), false);
      return new nExceptionEvent(nExceptionFactory.nNameSpaceConfict, "CreateChannels", event.getRequestId());
    } 
    if (aTlr.contains_nChannel(name)) {
      nConstants.logger.info("Channel already exists " + name);
      logAuditRecord(event.getChannelAttributes().getChannelMode(), con.getSubject(), newAttrs.getName(), false);
      return new nExceptionEvent(nExceptionFactory.nChannelAlreadyExists, "CreateChannels", event.getRequestId());
    } 
    
    fSubject owner = con.getSubject();
    // Without a connection subject, the wildcard subject becomes owner, so ACL entries and the
    // dead event handler publish check still have a subject.
    if (owner == null) {
      owner = new fSubject("*", "*");
    }
    cChannelList deadEventChannel = null;
    // A dead event handler id of -1 means none was requested. When one is given, it must exist,
    // match this store's cluster-wide setting, and let the owner publish to it.
    if (newAttrs.getDeadEventHandler() != -1L) {
      deadEventChannel = aTlr.get_nChannel(newAttrs.getDeadEventHandler());
      if (deadEventChannel == null) {
        return new nExceptionEvent(nExceptionFactory.nIllegalArgument, "Could not find dead event handler store that was provided", event.getRequestId());
      }
      
      if (deadEventChannel.getAttributes().isClusterWide() != newAttrs.isClusterWide()) {
        return new nExceptionEvent(nExceptionFactory.nIllegalArgument, "Cannot mix clustered and non clustered resources for Dead Event Handlers", event.getRequestId());
      }

      if (!deadEventChannel.check(owner, nChannelList.CHANNEL_PUB, true)) {
        return new nSecurity("SECURITY: No privilege for attempted operation:" + owner + " Operation : DeadEventHandler Publish/Push", event.getRequestId());
      }
    } 

    // Publish keys are dropped when the runtime does not support them or the channel mode is 101.
    if (!nRuntime.sSupportPublishKeys || newAttrs.getChannelMode() == 101) {
      if (newAttrs.getPublishKeys() != null && newAttrs.getPublishKeys().length > 0) {
        nConstants.logger.log("UserCreate> Publish keys are being cleared since its a queue and is not supported");
      }
      newAttrs.setPublishKeys(null);
    } 
    // The unique id is regenerated before the collision check and path check, both of which depend
    // on it.
    newAttrs.regenerateUniqueId();
    event.setChannelAttributes(newAttrs);
    cChannelList potentialClash = aTlr.get_nChannel(event.getChannelAttributes().getUniqueId());
    if (potentialClash != null) {
      nConstants.logger.fatal("Generated unique id based on channel name for channel " + name + " collides with existing channel on the server - " + potentialClash.getName());
      
      logAuditRecord(event.getChannelAttributes().getChannelMode(), con.getSubject(), newAttrs.getName(), false);
      return new nExceptionEvent(nExceptionFactory.nChannelAlreadyExists, "CreateChannels with colliding unique id", event.getRequestId());
    } 
    
    if (!hasValidPersistentPath(newAttrs)) {
      // CHANNEL_NAME_MAX works out to 255 - 16 - 4 = 235.
      String errorMesssage = "A name cannot exceed " + CHANNEL_NAME_MAX + ", directory name cannot exceed " + FILE_NAME_MAX + ", characters and a path cannot exceed " + PATH_MAX + " characters total.";
      
      fLogger.log.report(fLogger.sSecurity, "Attempt to create a store with an invalid name " + newAttrs.getName() + ". " + errorMesssage);
      
      logAuditRecord(newAttrs.getChannelMode(), con.getSubject(), newAttrs.getName(), false);
      return new nExceptionEvent(nExceptionFactory.nIllegalArgument, errorMesssage, event.getRequestId());
    } 

    long ver = event.getInitialEID();
    // Any negative initial event id is normalised to -1 before the store is built.
    if (ver < 0L) {
      ver = -1L;
    }

    nCh = new cChannelList(newAttrs, ver);

    fSubject serverSubject = nChannelList.getDefaultSuperUser();
    
    try {
      // A mask of -1 means none was supplied: the everyone group then gets full rights (2047, the
      // same eleven bits as 0x7FF) on "/naming/defaultContext" and the public mask elsewhere. A
      // supplied mask is cut to its low eleven bits, e.g. 0x1FFF becomes 0x7FF.
      if (event.getMask() == -1L) {
        long defaultMask;
        if (name.equalsIgnoreCase("/naming/defaultContext")) {
          defaultMask = 2047L;
        } else {
          defaultMask = nChannelList.CHANNEL_PUBLIC;
        }
        nCh.add(serverSubject, fSecurityManager.getInstance().getEveryoneGroup(), defaultMask);
      }
      else {
        long defaultMask = event.getMask() & 0x7FFL;
        nCh.add(serverSubject, fSecurityManager.getInstance().getEveryoneGroup(), defaultMask);
      } 
      
      // With an explicit permission set, the owner's rights come from
      // setPermissionsDuringCreation; a failure there closes the new store and returns its message
      // as an error event. Without one, the owner gets full rights.
      if (event.isPermissionSetAvailable()) {
        String errorMessage = setPermissionsDuringCreation(nCh, event, owner);
        if (errorMessage != null) {
          nCh.close();
          return new nExceptionEvent(37, errorMessage, event.getRequestId());
        } 
      } else {
        nCh.add(serverSubject, owner, 2047L);
      } 
      
      cStoreHelper.createEventManagementThread(nCh);
      // A cluster-wide store on a node that is not the cluster master keeps its event thread
      // paused after a dead event handler is attached.
      if (deadEventChannel != null) {
        nCh.setDeadEventHandler(deadEventChannel.getName());
        new nDeadEventHandler(nCh, deadEventChannel);
        if (newAttrs.isClusterWide() && !nClusterManager.getInstance().isMaster()) {
          nCh.getEventManagementThread().pause();
        }
      } 
      // Registration, auto-delete scheduling, recovery flags, the audit record and the reply
      // attributes are set together under the realm monitor, so other code synchronising on it
      // sees the store fully registered.
      synchronized (aTlr) {
        aTlr.add_nChannel(nCh);
        if (nCh.getAttributes().isAutoDelete()) {
          cChannelDeleteAgent.getInstance().add(nCh, rh);
        }
        if (newAttrs.isClusterWide()) {
          nCh.setRecovered(true, true);
        }
        nCh.setRecoveryStarted(true);
        logAuditRecord(event.getChannelAttributes().getChannelMode(), owner, name, true);

        ((nMakeChannel)reply).setChannelAttributes(nCh.getAttributes());
      } 
      if (nConstants.logger.isInfoEnabled()) {
        nConstants.logger.info("Created new channel " + name);
      }
      
      try {
        // JMX registration failures are ignored; the store is already live.
        if (cJVMConfig.sEnableJMX) {
          mNodeStatus.registerNode(nCh);
        }
      } catch (Throwable e) {}

      // Remote joins waiting for this destination are dropped now that it exists
      ArrayList<cRemoteJoinInfo> joins = aTlr.getRJoins();
      // The match is case-insensitive against the store's final name.
      if (joins != null) {
        for (int i = 0; i < joins.size(); i++) {
          cRemoteJoinInfo myJoin = joins.get(i);
          if (myJoin.getDestination().equalsIgnoreCase(newAttrs.getName())) {
            aTlr.removeRJoin(myJoin.getKey());
          }
        } 
      }
      
      // The store is queued for remote interest and only then has its startup completed.
      notifyOn.add(nCh);
      nCh.completeStartup();
    } catch (Throwable t) {
      reply = new nSecurity("SECURITY: No privilege for attempted operation:" + owner.toString() + " Create Channels", event.getRequestId());
      
      logAuditRecord(event.getChannelAttributes().getChannelMode(), owner, newAttrs.getName(), false);
      nConstants.logger.log(t);
    } 
    return reply;
  }
  
  /**
   * Nothing is audited when the subject is null. Mode 100 and all other modes are recorded with
   * different success and failure codes.
   */
  private static void logAuditRecord(int modeCode, fSubject subject, String channelName, boolean success) {
    if (subject != null)
      if (modeCode == 100) {
        fAudit.log.audit(subject.getUser() + "@" + subject.getHost(), channelName, success ? 1 : 12, fAudit.sCreate);
      }
      else {
        fAudit.log.audit(subject.getUser() + "@" + subject.getHost(), channelName, success ? 2 : 14, fAudit.sCreate);
      } 
  }
  
  /**
   * Runs every check and keeps only the last refusal, so one request failing several checks
   * reports the one nearest the end. Type 6 is refused unconditionally.
   */
  private static nEvent checkLicense(nMakeChannel event, nChannelAttributes newAttrs) {
    nEvent s = null;
    if (nRuntime.sMaxNoOfChannels != -1L && 
      aTlr.get_channelSize(false) > nRuntime.sMaxNoOfChannels) {
      nConstants.logger.log("SECURITY: Exceeded number of channels allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels);
      s = new nSecurity("SECURITY: Exceeded number of channels allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels, event
          .getRequestId());
    } 

    if (event.getChannelAttributes().getType() == 2 && 
      !nRuntime.sSupportPersistantChannels) {
      nConstants.logger.log("SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 1 && 
      !nRuntime.sSupportReliableChannels) {
      nConstants.logger.log("SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 4 && 
      !nRuntime.sSupportSimpleChannels) {
      nConstants.logger.log("SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 3 && 
      !nRuntime.sSupportMixedChannels) {
      nConstants.logger.log("SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 6) {
      nConstants.logger.log("SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 5 && 
      !nRuntime.sSupportTransientChannels) {
      nConstants.logger.log("SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 7 && 
      !nRuntime.sSupportOffHeapChannels) {
      nConstants.logger.log("SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    if (event.getChannelAttributes().getType() == 8 && 
      !nRuntime.sSupportOffHeapChannels) {
      nConstants.logger.log("SECURITY: Paged channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
      s = new nSecurity("SECURITY: Paged channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", event
          .getRequestId());
    } 
    
    // A cluster-wide request fails when clustering is disabled, or enabled but not active. If the
    // request asks to ignore cluster flag problems, it is instead downgraded to a local store by
    // clearing the flag on newAttrs.
    if (nRuntime.sEnableClustering && newAttrs
      .isClusterWide() && !nClusterManager.getInstance().isActive() || 
      !nRuntime.sEnableClustering && newAttrs.isClusterWide()) {
      if (!newAttrs.isIgnoreClusterFlagProblems()) {
        nConstants.logger.info("Clustering is not configured on this realm and will not create cluster wide channels");
        s = new nSecurity("Clustering is not configured on this realm and will not create cluster wide channels", event
            .getRequestId());
      } else {
        newAttrs.setClusterWide(false);
      } 
    } 
    return s;
  }

  /**
   * Applies the request's permission entries to the new store and returns null on success or an
   * error message. Entries are first keyed by subject so the owner can be given full rights unless
   * some entry equals the owner. A group that is missing or cannot be added ends the loop at once
   * with a message; failed user entries are gathered, e.g. "u1 u2 for store with name /s". Entries
   * applied before an early return stay on the store; the caller closes it.
   */
  private static String setPermissionsDuringCreation(cChannelList nCh, nMakeChannel event, fSubject owner) throws fException {
    fSubject serverSubject = nChannelList.getDefaultSuperUser();
    StringBuilder failedPermissionObjects = new StringBuilder();
    
    Map<fSubject, Long> permissionSet = new HashMap<fSubject, Long>();
    nStorePermission[] permissions = event.getPermissions();
    for (nStorePermission p : permissions) {
      permissionSet.put(p.isGroup() ? new fAclGroup(p.getSubject()) : new fSubject(p.getSubject()), Long.valueOf(p.getPermissions()));
    }
    
    // The owner gets full rights unless the request sets the owner's rights itself
    if (!permissionSet.keySet().contains(owner)) {
      nCh.add(serverSubject, owner, 2047L);
    }
    
    for (int i = 0; i < permissions.length; i++) {
      boolean memeberExists = true;
      String nameOfMember = permissions[i].getSubject();
      boolean isGroup = permissions[i].isGroup();
      boolean isSet = true;
      
      try {
        fSubject subject = isGroup ? new fAclGroup(nameOfMember) : new fSubject(nameOfMember);
        if (isGroup) {
          memeberExists = (aTlr.getSecurityGroupManager().getGroup(nameOfMember) != null);
        }
        // A missing group short-circuits the add, so nothing is applied for it.
        isSet = (memeberExists && nCh.add(serverSubject, subject, permissions[i].getPermissions()));
      } catch (fException e) {
        isSet = false;
      } 
      
      if (!isSet) {
        if (isGroup) {
          return String.format("%s does not exist. Permissions can be applied only for existing groups. Operation failed for store with name %s.", new Object
              [] { nameOfMember, event.getChannelAttributes().getName() });
        }
        failedPermissionObjects.append(nameOfMember).append(" ");
      } 
    } 

    if (failedPermissionObjects.length() == 0) {
      return null;
    }
    
    return failedPermissionObjects.append("for store with name " + event.getChannelAttributes().getName()).toString();
  }
  
  /**
   * Only types 1, 2, 3, 7 and 8 with a name have a store file: the name, then the hex unique id,
   * then ".mem". Every other store, or one with no name, gets null.
   */
  private static String getPersistentFilePath(nChannelAttributes attributes) {
    String storeName = attributes.getName();
    int type = attributes.getType();
    if (storeName != null && (type == 2 || type == 3 || type == 1 || type == 7 || type == 8)) {
      StringBuilder sb = new StringBuilder();
      sb.append(storeName).append(Long.toHexString(attributes.getUniqueId())).append(".mem");
      return sb.toString();
    } 
    return null;
  }
  
  /**
   * Stores without a file always pass. Otherwise each "/"-separated part must fit FILE_NAME_MAX;
   * for name "/a/b" the parts are "", "a" and "b" plus hex id plus ".mem". Then a worst-case path,
   * built from the data directory, the shared-queue name, 19 digits, 16 hex digits and ".mem",
   * must not exceed PATH_MAX once made absolute.
   */
  private static boolean hasValidPersistentPath(nChannelAttributes attributes) {
    String storeFile = getPersistentFilePath(attributes);
    
    if (storeFile != null) {
      String[] splitOnDir = storeFile.split("/");
      for (String subLevelPath : splitOnDir) {
        if (subLevelPath.length() > FILE_NAME_MAX) {
          return false;
        }
      } 
      // Longest path the store files could take on disk
      String fullStorePath = fEnvironment.getDataDir() + com.zalvavio.nirvana.server.nConstants.buildSharedQueueName(attributes
          .getName()) + SUB_NUMBER_MAX + UNIQUE_ID_MAX + ".mem";
      if ((new File(fullStorePath)).getAbsolutePath().length() > PATH_MAX) {
        return false;
      }
    } 
    
    return true;
  }
}
