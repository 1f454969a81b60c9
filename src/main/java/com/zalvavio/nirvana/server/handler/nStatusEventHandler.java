/*
 * Serves realm-administration requests on the requesting connection: server details, realm and
 * channel maps, reading and writing configuration, join information, and a timeout update that is
 * republished rather than answered. handleEvent first requires REALM_ADMIN on the local realm
 * node, then switches on the event id to a helper. The server-map and set-config helpers also
 * check REALM_CONFIGURATION. Most reply failures are swallowed. The timeout path needs
 * registerForEvents to have stored the dispatcher first.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fNetworkIPResolve;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nGetJoin;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.nJoinDetails;
import com.zalvavio.nirvana.nAdmin.nJoinInfo;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Handles realm status and configuration events: server, realm and channel maps,
* timeout values, configuration and join information
*/
public final class nStatusEventHandler extends nHandler
{
  public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.57 $";
  /**
   * Set by registerForEvents. serverTVals dispatches through it, so a timeout update handled
   * before registration would hit a null dispatcher.
   */
  private nEventDispatcher myRedispatcher;
  /**
   * Filled on the first handleEvent call and reused after that. The static helpers fetch the realm
   * node from aTlr themselves on every call.
   */
  private nSecureRealm myRealm = null;

  public nStatusEventHandler()
  {
  }
  /**
   * Routes seven event ids to this handler, each with a description, and keeps the dispatcher for
   * serverTVals.
   */
  public void registerForEvents(nEventDispatcher aDispatcher)
  {
    fLogger.log.report(fLogger.sSuccess,"Registering Status event handler");
    aDispatcher.addEventHandler(nEventFactory.SERVER_MAP,this,"Server details");
    aDispatcher.addEventHandler(nEventFactory.REALM_MAP,this,"Realm list");
    aDispatcher.addEventHandler(nEventFactory.CHANNEL_MAP,this,"Channel Map");
    aDispatcher.addEventHandler(nEventFactory.TIMEOUT_VALUES,this,"Time out values");
    aDispatcher.addEventHandler(nEventFactory.SET_CONFIG,this,"Setting of configuration");
    aDispatcher.addEventHandler(nEventFactory.REQUEST_CONFIG,this,"Request the current configuration");
    aDispatcher.addEventHandler(nEventFactory.GET_JOIN,this,"Request the join information");

    myRedispatcher = aDispatcher;
  }

  /**
   * The return value comes only from keepAlive, which only the SET_CONFIG branch assigns. The
   * denied branch returns false directly.
   */
  public boolean handleEvent(nRequestHandler aRequestHandler, nEvent anEvent, long aTimeout)
  {

      fBaseConnection connection = aRequestHandler.getConnection();
      boolean keepAlive = false;
      fSubject clientSubject = connection.getSubject();

      if (myRealm == null)
        myRealm = aTlr.getLocalRealmNode();
      // Events that are not nSynchronous keep 0, so a denial reply for them carries request id 0.
      int aReqId = 0;
      if (anEvent instanceof nSynchronous)
        aReqId = ((nSynchronous)anEvent).getRequestId();

      // This one gate covers all seven event ids. Without REALM_ADMIN the client gets a single
      // nSecurity reply, and no helper runs.
      if (myRealm.check(clientSubject,nSecureRealm.REALM_ADMIN))
      {
          switch (anEvent.getId())
          {
              case nEventFactory.SERVER_MAP:
                serverMap(connection,(nServerMap)anEvent, clientSubject);
                break;
              case nEventFactory.SET_CONFIG:
                keepAlive = setConfig(connection,(nConfiguration)anEvent,clientSubject);
                break;
              case nEventFactory.REQUEST_CONFIG:
                requestConfig(connection,(nConfiguration)anEvent,clientSubject,aRequestHandler);
                break;
              case nEventFactory.REALM_MAP:
                realmMap(connection,(nRealmMap)anEvent);
                break;
              case nEventFactory.CHANNEL_MAP:
                channelMap(connection,(nChannelMap)anEvent);
                break;
              case nEventFactory.TIMEOUT_VALUES:
                serverTVals((nTimeOutUpdate)anEvent,aRequestHandler);
                break;
              case nEventFactory.GET_JOIN:
                getJoinInfo(connection,(nGetJoin)anEvent);
                break;
              // An unexpected id is only logged. No reply is sent and false is returned.
              default:
                fLogger.log.report(fLogger.sFatal,"nStatusEventHandler invoked for event unable to be handled "+anEvent.getId());
                break;
          }
      }
      else
      {
          fLogger.log.report(fLogger.sSecurity,"nStatusEventHandler: SECURITY: No privilege for attempted operation:"+clientSubject.toString() + " not authorized for any Realm Admin functions");
          nSecurity exEv = new nSecurity("SECURITY: No privilege for attempted operation:"+clientSubject.toString() + " not authorized for any Realm Admin functions", aReqId);
          try
          {
              sendReply(connection,exEv);
          }
          catch (Exception ex)
          {
          }
          return false;
      }
    return keepAlive;
  }
  private static void serverMap(fBaseConnection aConnection, nServerMap anEvent, fSubject aSubject)
  {
    nSecureRealm myRealm = aTlr.getLocalRealmNode();
      if (myRealm.check(aSubject,nSecureRealm.REALM_CONFIGURATION))
      {
          StringTokenizer st = new StringTokenizer(aConnection.getID(),":");
          String tmp = st.nextToken();
          nSynchronous s = anEvent;
          try
          {
              anEvent.setHostName(tmp);
              anEvent.setRealmName(aTlr.getLocalRealm());
          }
          catch (Exception tle)
          {
              // Replaces the outgoing reply, so the client gets the error instead of a partly
              // filled map.
              s = new nSecurity("Clustering not supported on this node",anEvent.getRequestId());
          }
          try
          {
              sendReply(aConnection,s);
          }
          catch (Exception lex)
          {
          }
      }
      else
      {
          try
          {
              fLogger.log.report(fLogger.sSuccess,"Not authorized for nServerMap request");
              sendReply(aConnection,new nSecurity("Not authorized for attempted operation",anEvent.getRequestId()));
          }
          catch (Exception acnl)
          {
          }

      }
  }  
/**
 * Applies each configuration object in turn, logging and skipping any that fail. It then echoes
 * the event to the sender and to every other handler registered for config updates. The sender's
 * echo comes first in the try, so if it throws the broadcast is skipped and the sender's
 * connection is closed. keepAlive is never set to true here.
 */
private static boolean setConfig(fBaseConnection aConnection, nConfiguration anEvent, fSubject aSubject)
  {
      fLogger.log.report(fLogger.sInformative,"Setting configuration : "+aSubject.toString());
      boolean keepAlive = false;
      nSecureRealm myRealm = aTlr.getLocalRealmNode();
      if (myRealm.check(aSubject,nSecureRealm.REALM_CONFIGURATION))
      {
          Vector v = anEvent.getConfigObjects();
          for(int i =0;i<v.size();i++)
          {
            try
            {
                fConfigManager.updateGroupConfig((fConfigObject)v.elementAt(i), true);
            }
            catch (Exception ctr)
            {
                fLogger.log.report(fLogger.sFailure,ctr);
            }
          }
        try
        {
          sendReply(aConnection, anEvent);
          com.zalvavio.foundation.collections.Vector tmpConfigRegister = cUserRequestHandler.getRegisteredConfigUpdates();
          int i =0;
          // i advances only after a successful send. After a failure, the removal shifts the next
          // handler into slot i.
          while (i<tmpConfigRegister.size())
          {
            nRequestHandler hnd = (nRequestHandler)tmpConfigRegister.elementAt(i);
            try
            {
              // Skips the sender, because it already got the event just above.
              if (hnd.getConnection() != aConnection)
                sendReply(hnd.getConnection(),anEvent);
              i++;
            }
            catch (Exception clse)
            {
              // Example: a failure at i=1 of 3 removes that handler, moves the former index 2 to 1
              // and retries at 1. The loop ends when every remaining handler has been sent to.
              tmpConfigRegister.remove(i);
              hnd.getConnection().close();
            }

          }
        }
        catch (Exception asl)
        {
          // Reached when the reply to the requesting connection throws, because that send is first
          // in this try.
          aConnection.close();
        }
    }
      else
      {
        try
        {
          sendReply(aConnection,new nSecurity("Not authorized for attempted operation",anEvent.getRequestId()));
          fLogger.log.report(fLogger.sSecurity,"Not authorized for attempted operation: SetConfiguration :"+aSubject.toString());
        }
        catch (Exception ne)
        {
        }
      }

      return keepAlive;
  }
  /**
   * Builds one nJoinInfo per channel, with outbound joins from the channel's own join handlers and
   * inbound joins matched from aTlr.getRJoins. Any exception aborts the whole reply. It is logged
   * and nothing is sent.
   */
  private static void getJoinInfo(fBaseConnection aConnection, nGetJoin anEvent)
  {
      // Join info to send back to the client
      com.zalvavio.foundation.collections.Vector retVal = new com.zalvavio.foundation.collections.Vector();

      try
      {
          // First get the Outbound Joins
          Iterator channelsIterator = aTlr.getChannelsIterator();
          while(channelsIterator.hasNext())
          {
              cChannelList channel = (cChannelList) channelsIterator.next();
              String channelname = channel.getName();
              nJoinInfo ji = new nJoinInfo (channelname);
              com.zalvavio.foundation.collections.Vector joins = channel.getJoins();
              if (joins != null)
              {
                  for (int i=0;i<joins.size();i++)
                  {
                      nJoinHandler handler = (nJoinHandler) joins.elementAt(i);
                      // If the handler key contains '@', the realm is the second '@'-separated
                      // part ("ch@realmB" gives "realmB"). Otherwise it is the destination
                      // channel's realm name.
                      if(handler.getKey().contains("@"))
                          ji.addOutbound(new nJoinDetails (handler.getKey().split("@")[1], handler.getDestination().getName(), handler.getLastEID(), handler.getSelector()));
                      else
                          ji.addOutbound(new nJoinDetails (handler.getDestination().getRealm().getName(), handler.getDestination().getName(), handler.getLastEID(), handler.getSelector()));
                  }
              }

              // Now the Inbound Joins
              ArrayList rjoins = aTlr.getRJoins();
              if (rjoins != null)
              {
                  // The trimmed channel name is compared against each remote join key below.
                  String tmp = channel.getAttributes().getName().trim();
                  for (int i=0; i < rjoins.size(); i++)
                  {
                      cRemoteJoinInfo rji = (cRemoteJoinInfo) rjoins.get(i);
                      String key = rji.getKey();
                      // Keeps the text after the first ':'. Example: "/src@realm1:/dest" gives
                      // "/dest", and a key with no ':' is kept whole because indexOf returns -1.
                      key = key.substring(key.indexOf(":")+1);

                      // If the /RemoteRealm/Channel is the same as the channel name.. then add the details to the currentNode.. currentNode being
                      // the channel we are processing at the time
                      if (tmp.compareTo(key.trim()) == 0)
                      {
                          // Create the join details object
                          // Get the realm name
                          key = rji.getKey();
                          key = key.substring(key.indexOf("@")+1);
                          // Continuing the example, the text after '@' is "realm1:/dest", so the
                          // realm is "realm1". If no ':' follows, substring throws and the outer
                          // catch drops the whole reply.
                          String realm_name = key.substring(0, key.indexOf(":"));

                          // Get the name of the channel
                          key = rji.getKey();
                          String channel_name = key.substring(0, key.indexOf("@"));

                          ji.addInbound(new nJoinDetails (realm_name, channel_name, rji.getUpdateEid(), null));
                      }
                  }
              }
              // Every channel is added, including those with no joins, so the reply has one entry
              // per channel.
              retVal.addElement(ji);

          }
          anEvent.setJoinInfo(retVal);
          sendReply(aConnection,anEvent);
      }
      catch (Exception e)
      {
          fLogger.log.report(fLogger.sFailure,e);
      }

  }
  /**
   * Copies every configuration group into the event and replies with it. Only after that does it
   * register the handler, so that later setConfig broadcasts reach it. If the reply fails, the
   * connection is closed before registration.
   */
  private static void requestConfig(fBaseConnection aConnection, nConfiguration anEvent,
                                    fSubject aSubject,nRequestHandler aHandler)
  {
    fLogger.log.report(fLogger.sInformative,"Requested configuration : "+aSubject.toString());

    Iterator i = fConfigManager.getGroups();
    Vector v = new Vector();
    while (i.hasNext())
    {
      v.addElement(i.next());
    }
    try
    {
      anEvent.setConfigObjects(v);
      sendReply(aConnection,anEvent);
      aHandler.registerForConfigUpdates();
    }
    catch (Exception ce)
    {
      aConnection.close();
    }
  }
  /**
   * Wraps the timeout update's bytes in an nPublished for the timeout channel and dispatches it
   * through myRedispatcher with the same request handler. No reply is sent, and nothing happens if
   * the channel does not exist.
   */
  private void serverTVals(nTimeOutUpdate aEvent,nRequestHandler aHandler)
  {
    nChannelList channel = aTlr.get_nChannel("/RealmSpecific/NirvanaTimeoutChannel");

    if (channel!=null)
    {
      long key = channel.getAttributes().getUniqueId();
      nPublished event = new nPublished(key,null,aEvent.toBytes(),(byte) 2,null,0L,true,null);
      myRedispatcher.dispachEvent(aHandler,event,0L);
    }
  }

  /**
  * Sends the known realms, except the parent realm, back to the client
  * @param aConnection the connection to reply to
  * @param anEvent the realm map request
  */
  private static void realmMap(fBaseConnection aConnection,nRealmMap anEvent)
  {
      Iterator nRealmsIterator = aTlr.get_nRealms();
      while(nRealmsIterator.hasNext())
      {
          nSecureRealm realm= (nSecureRealm) nRealmsIterator.next();
          // Only the parent realm is excluded, by name. Each realm sent is a new nSecureRealm
          // built from the stored one's fields, with its connections passed through
          // translateConnections.
          if (!realm.getName().equals(aTlr.getParentRealm()))
          {
              nSecureRealm r = new nSecureRealm(realm.getName(),
                                                fNetworkIPResolve.translateConnections(realm.getConnections()));
              r.setMountPoint(realm.getMountPoint());
              r.setACL(realm.getACL(),false);
              r.setRemoteClusterName(realm.getRemoteClusterName());
              anEvent.addRealm(r);
          }
      }
      try
      {
          sendReply(aConnection,anEvent);
      }
      catch (Exception klce)
      {
      }
  }
  /**
   * Holds the aTlr monitor while collecting, then replies outside it, even when no channel was
   * added.
   */
  private static void channelMap(fBaseConnection aConnection, nChannelMap anEvent)
  {
      synchronized (aTlr)
      {
          // With no requested channel, every non-hidden channel is listed. Each channel is read
          // under its own lock, and its ACL under the ACL's lock.
          if (anEvent.getRequestChannel() == null)
          {
              Iterator channelsIterator = aTlr.getChannelsIterator();
              while(channelsIterator.hasNext())
              {
                  nChannelList channel = (nChannelList) channelsIterator.next();
                  synchronized (channel)
                  {
                      if (!channel.isHidden())
                      {
                          // Each ACL entry is rebuilt into a new list. An entry whose copy throws
                          // is left out of the reply without notice.
                          fAclList dup = new fAclList();
                          fAclList acl = channel.getACL();
                          synchronized (acl)
                          {
                              Iterator i = acl.getIterator();
                              while(i.hasNext())
                              {
                                  fAclEntry ent = (fAclEntry) i.next();
                                  try
                                  {
                                      fAclEntry ace = new fAclEntry(ent.getSubject(),ent.getPriv());
                                      dup.add(ace);
                                  }
                                  catch (Exception allex)
                                  {
                                  }
                              }
                          }

                          nSecureChannel cl = new nSecureChannel(channel.getAttributes(),dup);
                          anEvent.addChannel(cl);
                      }
                  }
              }
          }
          else
          {
                try
                {
                    // With a requested channel, one lookup by name. A hidden channel gives an
                    // empty map, and an unknown one is logged. Its ACL object is passed in as it
                    // is, not rebuilt, and any Throwable here is swallowed.
                    nChannelList channel = aTlr.get_nChannel(anEvent.getRequestChannel());
                    if (channel!=null)
                    {
                      if (!channel.isHidden())
                      {
                        nSecureChannel cl = new nSecureChannel(channel.getAttributes(),channel.getACL());
                        anEvent.addChannel(cl);
                      }
                    }
                    else
                    {
                        fLogger.log.report(fLogger.sFailure,"Unable to locate specified channel "+anEvent.getRequestChannel());
                    }
                }
                catch (Throwable all)
                {
                }
          }
      }
      try
      {
          sendReply(aConnection,anEvent);
      }
      catch (Exception ilst)
      {
      }
  }
}
