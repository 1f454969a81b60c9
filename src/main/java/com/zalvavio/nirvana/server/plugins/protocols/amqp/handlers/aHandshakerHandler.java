/*
 * Drives the AMQP endpoint lifecycle for one connection, opening connections, sessions and links
 * when the peer opens them, and closing or freeing them when the peer closes them. When a link
 * opens, the local terminus is copied from the remote one, and one of three things follows. A
 * receiver link may get a temporary channel created for a dynamic target. A
 * transaction-coordinator link is opened only for local transactions. A sender link becomes a
 * subscription request queued on the shared AMQPEventFactory. On close or detach, subscription and
 * named-object removal requests go through the same factory, and its callbacks finish the work.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPConfig;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aNamedObjectAddCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aNamedObjectRemoveCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aUserRemoveSubCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aUserSubCallback;
import com.zalvavio.nirvana.server.store.cChannelDeleteAgent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

import java.util.Map;

import org.apache.qpid.proton.amqp.DescribedType;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.DeleteOnClose;
import org.apache.qpid.proton.amqp.messaging.DeleteOnNoLinks;
import org.apache.qpid.proton.amqp.messaging.DeleteOnNoLinksOrMessages;
import org.apache.qpid.proton.amqp.messaging.DeleteOnNoMessages;
import org.apache.qpid.proton.amqp.messaging.LifetimePolicy;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Terminus;
import org.apache.qpid.proton.amqp.messaging.TerminusDurability;
import org.apache.qpid.proton.amqp.transaction.Coordinator;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.Target;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;

/**
 * Handles the AMQP connection, session and link open/close events.
 * Things like temporary (dynamic) source/destination nodes and durable subscriptions
 * are supported, and links to a local-transactions coordinator are accepted.
 */
public class aHandshakerHandler 
{

	/**
	 * Counter used only to build unique temporary channel names; it starts at zero per handler, so
	 * the first dynamic node gets suffix 1.
	 */
	private int tempChanID;
	/**
	 * Shared factory through which every request, link close, settlement mode and session identity
	 * passes; nearly every method needs it non-null, though onSessionRemoteOpen checks for null.
	 */
	private AMQPEventFactory myFactory;

	public aHandshakerHandler(AMQPEventFactory pf)
	{
		myFactory = pf;
	}
	
	/**
	 * Answers a peer open only when this side has not opened yet, so a repeated event does not
	 * open twice; the idle timeout is the server keep-alive interval cast to int.
	 */
	public void onConnectionRemoteOpen(Event evt)
	{
		Connection connection = evt.getConnection();
		if(connection.getLocalState() == EndpointState.UNINITIALIZED)
		{
			connection.getTransport().setIdleTimeout((int) nConstants.getKeepAliveInterval());
			connection.open();
		}
	}
	
	/**
	 * Starts the factory keep-alive task before the local session open, and only for a session not
	 * yet opened locally.
	 */
	public void onSessionRemoteOpen(Event evt) 
	{
		Session session = evt.getSession();
		if(session.getLocalState() == EndpointState.UNINITIALIZED)
		{
			if(myFactory != null) 
			{
				myFactory.setupKeepAliveTask();
			}
			
			session.open();
		}
	}
	
	/**
	 * Routes an opened link by kind: a coordinator target is tested first, then receivers, then
	 * senders.
	 */
	public void onLinkRemoteOpen(Event evt) 
	{
		Link link = evt.getLink();
		if (link != null) 
		{
			Target t = link.getRemoteTarget();
			if(t instanceof Coordinator)
			{
				Coordinator coord = (Coordinator)t;
				Symbol[] coordCaps = coord.getCapabilities();
				// Only the first capability is checked; a coordinator asking for any other
				// capability, or none, is left unopened with only a debug log.
				if (coordCaps != null && coordCaps.length > 0 && coordCaps[0].toString().equals("amqp:local-transactions"))
				{
					link.open();
				}
				else
				{
					if(aConstants.sDebug)
					{
						aConstants.log("[" + myFactory.getSessionID()+"] Received link open with TX Coordinator target but without capabilities set");
					}
				}
			}
			else if (evt.getLink() instanceof Receiver) 
			{
				// copy over target and source to local
				link.setSource(link.getRemoteSource());
				// A receiver always adopts the remote terminus, so dynamic-node handling later
				// writes its generated address into that shared target object.
				link.setTarget(link.getRemoteTarget());
				processReceiver(link);
			} 
			else if (evt.getLink() instanceof Sender) 
			{
				// A sender attached without a source is taken to resume a durable subscription by
				// link name; its source is rebuilt from the named object's channel.
				if(link.getLocalState() == EndpointState.UNINITIALIZED)
				{
					link.setSource(link.getRemoteSource());
					link.setTarget(link.getRemoteTarget());
					if(link.getSource() == null)
					{
						// -1 means the factory knows no named object under this link name.
						long namedChannelID = myFactory.getNamedObjectChannelID(link.getName());
						if(namedChannelID != -1)
						{
							cChannelList store = ProtocolHelper.getcChannelList(namedChannelID);
							if(store != null)
							{
								Source source = new Source();
								source.setAddress(store.getName());
								// Unsettled-state durability makes processSender take its durable
								// case 2, so the named subscription is managed rather than a plain
								// subscribe.
								source.setDurable(TerminusDurability.UNSETTLED_STATE);
								link.setSource(source);
							}
							else
							{
								if(aConstants.sDebug)
								{
									aConstants.log("[" + myFactory.getSessionID() + "] Could not find store for named object");
								}
							}
						}
						else
						{
							if(aConstants.sDebug)
							{
								aConstants.log("[" + myFactory.getSessionID() + "] Cannot find named ID");
							}
						}
					}
				}
				else
				{
					// The already-initialised path repeats the same copy and source rebuild, so
					// both states reach processSender with a rebuilt source.
					link.setSource(link.getRemoteSource());
					link.setTarget(link.getRemoteTarget());
					if(link instanceof Sender)
					{
						if(link.getSource() == null)
						{
							long namedChannelID = myFactory.getNamedObjectChannelID(link.getName());
							if(namedChannelID != -1)
							{
								cChannelList store = ProtocolHelper.getcChannelList(namedChannelID);
								if(store != null)
								{
									Source source = new Source();
									source.setAddress(store.getName());
									source.setDurable(TerminusDurability.UNSETTLED_STATE);
									link.setSource(source);
								}
								else
								{
									if(aConstants.sDebug)
									{
										aConstants.log("[" + myFactory.getSessionID() + "] Could not find store for named object");
									}
								}
							}
							else
							{
								if(aConstants.sDebug)
								{
									aConstants.log("[" + myFactory.getSessionID() + "] Cannot find named ID");
								}
							}
						}
					}
				}
				// Runs in both local states; with a still-null source processSender returns
				// without opening or closing the link.
				processSender(link);
			}
		}
	}
	
	
	
	/**
	 * Closes and frees only if not already closed locally, so a second close event does nothing.
	 */
	public void onConnectionRemoteClose(Event evt)
	{
		Connection connection = evt.getConnection();
		if (connection.getLocalState() != EndpointState.CLOSED) 
		{
			connection.close();
			connection.free();
		}
	}

	/**
	 * Same guard as for connections: a session already closed locally is neither closed nor freed
	 * again.
	 */
	public void onSessionRemoteClose(Event evt)
	{
		Session session = evt.getSession();
		
		if (session.getLocalState() != EndpointState.CLOSED) 
		{
			session.close();
			session.free();
		}
	}
	
	/**
	 * Any exception from the close sequence is printed and swallowed, so one bad link does not
	 * break event dispatch.
	 */
	public void onLinkRemoteClose(Event evt) 
	{
		try
		{
			Link link = evt.getLink();
			if (link != null) 
			{
				// Order matters here. Subscription removal is queued first, then the named object
				// removal, and closeLink runs last. If the named object's channel is gone, the
				// link is closed and the method returns.
				if(link.getLocalState() != EndpointState.CLOSED)
				{
					// Queues the subscription removal for sender links before any named-object
					// removal is scheduled.
					handleLinkClose(evt);
					
					String linkName = link.getName();
					long namedObjectChannelID = myFactory.getNamedObjectChannelID(linkName);
					if (namedObjectChannelID != -1)
					{
						cChannelList store = ProtocolHelper.getcChannelList(namedObjectChannelID);
						if(store == null)
						{
							if(aConstants.sDebug)
							{
								aConstants.log("### On Link Remote close trying to remove named object state channel is not there.");
							}
							myFactory.closeLink(link);
							return;
						}
						// The removal request carries the link name and session id so the named
						// subscription created for this link is the one targeted; its callback
						// gets the link and factory.
						nManageNamedSub namedSub = new nManageNamedSub(store.getAttributes(), (byte)1, linkName, myFactory.getSessionID(), true, nClusterManager.isClusterActive(), -1, false, false);
						namedSub.setCallback(new aNamedObjectRemoveCallback(link, myFactory));
						namedSub.setMarked();
						
						myFactory.addRequest(namedSub);
						if(aConstants.sDebug)
							aConstants.log("### Scheduled removal of named object "+linkName);
						
						// Pause briefly after scheduling the named object removal
						try
						{
							// An interrupt during the pause is ignored, so closeLink still runs
							// afterwards.
							Thread.sleep(1000);
						}
						catch (InterruptedException ex)
						{
						}
					}
					if(aConstants.sDebug)
						aConstants.log("### Closing link with name "+link.getName());
					myFactory.closeLink(link);
				}
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Unlike a remote close, detach queues only the subscription removal and no named-object
	 * removal before the factory detaches the link.
	 */
	public void onLinkRemoteDetach(Event event)
	{
		handleLinkClose(event);
		
		Link link = event.getLink();
		myFactory.detachLink(link);
	}
	
	public void onLinkInit(Event event)
	{
		if(aConstants.sDebug)
		{
			aConstants.log("[" + myFactory.getSessionID()+"] Link init " + event.getLink());
		}
	}
	
	/**
	 * Only sender links hold subscriptions, so receiver links pass through with no effect.
	 */
	public void handleLinkClose(Event evt)
	{
		if(evt.getLink() instanceof Sender)
		{
			Sender senderLink = (Sender)evt.getLink();
			Source s = (Source) senderLink.getSource();
			String addr = aConstants.getAddressWithCheck(senderLink);
			
			if(addr != null)
			{
				TerminusDurability durableCaps = null;
				if(s != null)
				{
					durableCaps = s.getDurable();
				}
				
				boolean needsRemoving = false;
				boolean needsNManagedRemoval = false;
				String linkName = null;
				if(durableCaps != null)
				{
					// Durability values follow the AMQP standard: 1 is configuration and 2 is
					// unsettled-state; 0, 3 and anything else leave the subscription treated as
					// non-durable.
					switch(TerminusDurability.get(durableCaps.getValue()).getValue().intValue())
					{
						case 1:
						{
							//Durable
							needsRemoving = true;
							needsNManagedRemoval = false;
							linkName = senderLink.getName();
						}
						break;
						case 2:
						{
							//Durable
							needsRemoving = true;
							needsNManagedRemoval = true;
							linkName = senderLink.getName();
						}
						break;	
						case 0:
						case 3:
						default:
						{
							
						}
					}
				}
				
				try
				{
					cChannelList store = aConstants.lookupStore(addr);
					if(store != null)
					{
						nRemoveSub removeEvent = null;
						if(needsRemoving)
						{
							// A durable subscriber is matched by link name in the channel's named
							// manager; if it is missing, removal still proceeds with -1 in place
							// of a named subscriber id.
							nNamedSubscriber namedSub = store.getNamedManager().find(linkName);
							if(namedSub == null)
							{
								if(aConstants.sDebug)
								{
									aConstants.log("[" + myFactory.getSessionID() + "] Requested unsubscribe of durable subscriber " + linkName + " but no such named object exists, still removing subscription");
								}
								removeEvent = new nRemoveSub(store.getAttributes().getUniqueId(), -1);
							}
							else
							{
								removeEvent = new nRemoveSub(store.getAttributes().getUniqueId(), namedSub.getUniqueId());
							}
						}
						else
						{
							removeEvent = new nRemoveSub(store.getAttributes().getUniqueId(), -1);
						}
						
						// The callback holds the event, factory and link, so the result of the
						// removal is handled asynchronously after the request is queued.
						removeEvent.setCallback(new aUserRemoveSubCallback(removeEvent, myFactory, evt.getLink()));
						myFactory.addRequest(removeEvent);
					}
					else
					{
						// This message is logged even when debug is off, unlike most lookups in
						// this class.
						aConstants.log("[" + myFactory.getSessionID()+"] Unable to find address " + addr);
					}
				}
				catch(nIllegalArgumentException e)
				{
					fLogger.println(e);
				}
			}
			else
			{
				if(aConstants.sDebug)
				{
					aConstants.log("[" + myFactory.getSessionID() + "] WARNING: Received link local close callback with no address, ignoring");
				}
			}
		}
	}
	
	/**
	 * Opens a receiver link unless its target is missing or dynamic-node creation fails.
	 */
	private void processReceiver(Link link)
	{
		if(aConstants.sDebug)
		{
			aConstants.log("[" + myFactory.getSessionID()+"] Link Local Open processing Receiver : " + link.toString());
		}
		
		//Use the settlement mode requested by the remote sender.
		myFactory.setSenderSettlementMode(link.getRemoteSenderSettleMode());
		
		// The cast assumes a messaging target; coordinator targets never reach here because
		// onLinkRemoteOpen routes them separately.
		org.apache.qpid.proton.amqp.messaging.Target localTarget = (org.apache.qpid.proton.amqp.messaging.Target)link.getTarget();
		
		if(localTarget == null)
		{
			if(aConstants.sDebug)
			{
				aConstants.log("[" + myFactory.getSessionID()+"] Link Local Open called but target is null, ignoring...");
			}
			return;
		}
		boolean sendLinkOpen = true;
		
		if(localTarget.getDynamic())
		{
			// A false return means handleDynamicNode already closed the link or hit an error, so
			// opening must be skipped.
			sendLinkOpen = handleDynamicNode(localTarget, link);
		}
		
		if (sendLinkOpen)
		{
			link.open();
		}
	}
	
	/**
	 * Turns a sender link into a subscription on an existing channel, or closes it with an AMQP
	 * error condition.
	 */
	private void processSender(Link link)
	{
		try
		{
			//Set the preferred settlement mode of the receiver. Only options are first or second.
			myFactory.setReceiverSettlementMode(link.getRemoteReceiverSettleMode());
			
			Sender senderLink = (Sender)link;
			Source localSource = (Source) senderLink.getSource();
			
			if(localSource == null)
			{
				if(aConstants.sDebug)
				{
					aConstants.log("[" + myFactory.getSessionID()+"] Link Local Open called but source is null, ignoring...");
				}
				return;
			}
			if(aConstants.sDebug)
			{
				aConstants.log("[" + myFactory.getSessionID()+"] Link Local Open processing Sender : " + localSource.toString());
			}
			
			if(localSource.getDynamic())
			{
				// Creates the temporary channel and writes its generated address into localSource
				// before the address is read below.
				if(!handleDynamicNode(localSource, link))
				{
					return;
				}
			}
			
			String address = localSource.getAddress();
			int timeout = localSource.getTimeout().intValue();
			// Topic versus queue decides where delivery starts and whether a named subscription is
			// used.
			boolean isTopic = checkIsTopic(localSource);
			String addr = aConstants.getAddressWithCheck(senderLink);
			
			if(addr == null)
			{
				fLogger.println("This seems to be counter to the AMQP standard\n. Address should not be null");
				ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:invalid-field"), "Address is null");
				myFactory.closeLink(senderLink, errorEvent);
				return;
			}
			
			TerminusDurability durableCaps = localSource.getDurable();
			
			boolean needsRemoving = false;
			boolean needsNManagedRemoval = false;
			String linkName = null;
			if(durableCaps != null)
			{
				// Same durability decoding as handleLinkClose; any other value leaves the
				// subscription non-durable.
				switch(TerminusDurability.get(durableCaps.getValue()).getValue().intValue())
				{
					case 1:
					{
						//Durable
						needsRemoving = true;
						needsNManagedRemoval = false;
						linkName = link.getName();
					}
					break;
					case 2:
					{
						//Durable
						needsRemoving = true;
						needsNManagedRemoval = true;
						linkName = link.getName();
					}
					break;	
				}
			}
			cChannelList store = aConstants.lookupStore(addr);
			if(store != null)
			{
				//Start delivery after the last event currently in the store.
				long sendFrom = store.getLastEID() + 1;
				// The selector comes from the remote source's filter map; only a key named
				// jms-selector is used, and if several keys match, the last one read wins.
				Map filterMap = (Source)senderLink.getRemoteSource() != null ? ((Source)senderLink.getRemoteSource()).getFilter() : null;
				String filter = null;
				if(filterMap != null && filterMap.size() > 0)
				{
					for (int i = 0; i < filterMap.size(); i++)
					{
						Symbol sym = (Symbol)filterMap.keySet().toArray()[i];
						if(sym.toString().equals("jms-selector"))
						{
							DescribedType describedType = (DescribedType)filterMap.get(sym);
							filter = (String)describedType.getDescribed();
						}
					}
				}			
				
				nUserSubscribe subEvent = null;
				
				if(isTopic)
				{
					// Durable topic: only the named-subscription request is queued here, and the
					// prepared subscribe event rides in its callback.
					if(needsRemoving)
					{
						// The removal flag is true only for unsettled-state durability, and
						// sendFrom also tells the named subscriber where to begin.
						nManageNamedSub namedSub = new nManageNamedSub(store.getAttributes(), (byte)0, linkName, myFactory.getSessionID(), needsNManagedRemoval, nClusterManager.isClusterActive(), sendFrom, false, false);
						//Contains subscription data.
						subEvent = new nUserSubscribe(store.getAttributes().getUniqueId(), sendFrom, filter, -1, -1, false);
						namedSub.setCallback(new aNamedObjectAddCallback(subEvent, link, myFactory));
						myFactory.addRequest(namedSub);	
					}
					else
					{
						subEvent = new nUserSubscribe(store.getAttributes().getUniqueId(), sendFrom, filter, -1, -1, false);
						subEvent.setCallback(new aUserSubCallback(subEvent, myFactory, senderLink));
						myFactory.addRequest(subEvent);
					}
				}
				else
				{
					// Queue subscriptions start from event id 0 rather than the store's last id,
					// so existing events are delivered.
					subEvent = new nUserSubscribe(store.getAttributes().getUniqueId(), 0, filter, -1, -1, false);
					subEvent.setCallback(new aUserSubCallback(subEvent, myFactory, senderLink));
					myFactory.addRequest(subEvent);
				}	
			}
			else
			{
				fLogger.println("Channel is not found- it should be already created\n. ");
				ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:not-found"), "Store not found :" + addr);
				myFactory.closeLink(senderLink, errorEvent);
			}
		}
		catch (nIllegalArgumentException e)
		{
			fLogger.println(e);
			if(aConstants.sDebug)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first capability containing "topic" or "queue" decides, so "temporary-queue" means
	 * queue; e.g. capabilities [shared, temporary-topic] give true.
	 */
	private boolean checkIsTopic(Terminus term) 
	{
		boolean isTopic = false;
		boolean checked = false;
		Symbol[] caps = term.getCapabilities();
		
		if(caps != null)
		{
			for(Symbol capability :  caps)
			{
				if(capability.toString().contains("topic"))
				{
					isTopic = true;
					checked = true;
					break;
				}
				else if(capability.toString().contains("queue"))
				{
					isTopic = false;
					checked = true;
					break;
				}
			}
		}
		
		// With no deciding capability, the address prefix is tried; both prefix tests run, and the
		// queue test is second, so it wins if both match.
		if(!checked)
		{
			fLogger.println("Not found proper capability defining destination type. We are expecting 'temporary-topic','temporary-queue','queue', 'topic'.");
			String addr = term.getAddress();
			if (addr!=null)
			{
				if(addr.startsWith(aConstants.TOPIC_PREFIX))
				{
					isTopic = true;
					checked = true;
				}
				if(addr.startsWith(aConstants.QUEUE_PREFIX))
				{
					isTopic = false;
					checked = true;
				}
			}
			// If neither capability nor prefix decided, default node mode 1 makes it a topic; any
			// other mode leaves it a queue.
			if ((!checked) && (AMQPConfig.getInstance().getDefaultNodeMode() == 1))
			{
				isTopic = true;
			}
		}
		
		return isTopic;
	}
	
	/**
	 * Returns true only when a new temporary channel was created and the caller may continue;
	 * every false return has already closed the link with an error, except an
	 * nIllegalArgumentException, which is only logged.
	 */
	private boolean handleDynamicNode(Terminus term, final Link link)
	{
		String address = aConstants.getAddress(term);
		// Default auto-delete option, kept unless a lifetime policy below says otherwise.
		int deleteOnOption = 0x01;
		
		boolean isTopic = checkIsTopic(term);
		
		if(address == null) 
		{
			String pathDef = "/temp/";
			if(isTopic)
			{
				pathDef = pathDef + "topic";
			}
			else
			{
				pathDef = pathDef + "queue";
			}
			
			// Builds the name from the incremented counter and the link name's hash in hex, e.g.
			// counter 9 becomes a and hash 255 becomes ff, giving /temp/topica_ff; a negative hash
			// gives sixteen hex digits.
			String name = pathDef + Long.toHexString(++tempChanID) + "_" +Long.toHexString(link.getName().hashCode());
			// The generated address is written into the caller's terminus, so processSender and
			// the peer see it.
			term.setAddress(name);
			
			Map props = term.getDynamicNodeProperties();
			if(props != null)
			{
				// Map the AMQP lifetime policy to the channel auto-delete option
				LifetimePolicy lp = (LifetimePolicy) props.get(Symbol.valueOf("lifetime-policy"));
				if(lp != null)
				{
					if(lp instanceof DeleteOnClose)
					{
						//Delete option below is the default value.
						deleteOnOption = 0x01;
					}
					else if(lp instanceof DeleteOnNoLinks)
					{
						// DeleteOnClose gives 1, DeleteOnNoLinks 2, DeleteOnNoMessages 3 and
						// DeleteOnNoLinksOrMessages 4; any other policy keeps 1.
						deleteOnOption = 0x02;
					}
					else if(lp instanceof DeleteOnNoMessages)
					{
						deleteOnOption = 0x03;
					}
					else if(lp instanceof DeleteOnNoLinksOrMessages)
					{
						deleteOnOption = 0x04;
					}
				}
			}
			
			try
			{
				// The name is expected to be new; finding an existing store is rejected below as a
				// failed unique-name scheme.
				cChannelList store = aConstants.lookupStore(name);
				if(store == null)
				{
					// 128 is the REALM_MANAGE_CHANNELS permission
					if(tlr.getInstance().getLocalRealmNode().check(myFactory.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
					{
						// Created as a mixed channel; topics get normal mode with the JMS engine,
						// queues get queue mode.
						nChannelAttributes attrs = new nChannelAttributes(name, 0, 0L, nConstants.CHAN_MIXED);
						if(isTopic)
						{
							attrs.setChannelMode(nConstants.CHAN_MODE_NORMAL);
						}
						else
						{
							attrs.setChannelMode(nConstants.CHAN_MODE_QUEUE);	
						}
						attrs.setClusterWide(nClusterManager.isClusterActive());
						if(isTopic)
						{
							attrs.setUseJMSEngine(true);
						}
						attrs.setAutoDelete(true);
						fEventDictionary md = new fEventDictionary();
						// The auto-delete option is carried in channel metadata under autodelopt,
						// next to the auto-delete flag set above.
						md.put("autodelopt",deleteOnOption);
						attrs.setMetaData(md);
						
						store = aConstants.getStore(attrs, myFactory.getSubject());
						
						if(store != null)
						{
							// Registers the new channel with the delete agent along with a request
							// handler for this connection.
							cChannelDeleteAgent.getInstance().add(store, new nRequestHandler(myFactory.getConnection()));
						}
						else
						{
							fLogger.println("Temp channel with name:" + name +" can not be created");
							ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:not-found"), "Store not found " + name);
							myFactory.closeLink(link, errorEvent);
							return false;
						}
					}
					else
					{
						// A subject without channel-management rights gets unauthorized-access,
						// and no channel is created.
						fLogger.println("AMQP Channel("+name+") can not be created. User: "+myFactory.getSubject().getName()+" has no REALM_MANAGE_CHANNELS rights.");
						ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:unauthorized-access"), "No REALM_MANAGE_CHANNELS ACL to create: "+ name);
						myFactory.closeLink(link, errorEvent);
						return false;
					}
				}
				else
				{
					fLogger.println("We found an existing temp channel. This should not happen- seems our unique name creation is false");
					ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:invalid-field"), "We are trying to create dynamic node which already exists: "+ name);
					myFactory.closeLink(link, errorEvent);
					return false;
				}
			}
			catch(nIllegalArgumentException e)
			{
				if(aConstants.sDebug)
				{
					e.printStackTrace();
				}
				fLogger.println(e);
				return false;
			}
		}
		else
		{
			fLogger.println("This seems to be counter to the AMQP standard\n. Address of dynamic node should be unset on Receiver side");
			ErrorCondition errorEvent = new ErrorCondition(Symbol.getSymbol("amqp:invalid-field"), "When creating dynamic node address field should be empty. Current: "+ address);
			myFactory.closeLink(link, errorEvent);
			return false;
		}
		// Reached only on the path where the new channel was created and registered with the
		// delete agent.
		return true;
	}

}
