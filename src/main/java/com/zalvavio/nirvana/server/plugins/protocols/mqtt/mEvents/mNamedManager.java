package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * Provides methods for managing Named Subscriptions made against
 * Nirvana channels on behalf of an MQTT client. Subscription names
 * are built from the client ID followed by the QoS level.
 *
 */
public class mNamedManager 
{
	private final mEventFactory myFactory;
	private final String myName;


	public mNamedManager(mEventFactory factory)
	{
		myFactory = factory;
		myName = "mqtt_" + myFactory.getContext().getClientID() + "_";
	}

	/**
	 * Examines all durable managers looking for subscriptions that have the client name
	 * within them. These subscriptions are then removed as part of the clean session flag
	 * being set or the subscription is non persistent.
	 */
	public void scanAndCleanNamedObjects()
	{
		Iterator<nDurableNameManager> names = nDurableNameManager.getIteratorOfAllManagers();

		while (names.hasNext())
		{
			nDurableNameManager manager = names.next();
			cChannelList channel = manager.getOwnerChannel();

			if (!channel.getName().equals("/com/softwareag/um/mqtt/session_status"))
			{
				Iterator<nDurableImpl> it = ((Collection<nDurableImpl>) (Collection) manager.get()).iterator();

				while (it.hasNext())
				{
					final nDurableImpl nd = it.next();

					if (testName(myName, nd.getName()))
					{
						int qos = mNamedManager.getQoS(nd.getName());
						removeNamedObject(manager.getOwningChannelID(), nd.getUniqueId(), qos);
						mConstants.DebugLog("Clearing subscription to " + channel.getName() + " due to clean session flag set, or the Named Object is not persistent", -1L);
					}
				}
			}
		}
	}


	/**
	 * This method will create a new Named Subscription against the remote server.
	 * If this is clustered, the subscription will be propagated across to
	 * the clustered servers.
	 * @param id The ID of the channel to add the named Subscription for
	 * @param persistant If this Named Object should be persisted or not
	 * @param qos The QoS level for the specific client subscription
	 * @param eid The starting EID for this named object
	 */
	public void addNamedObject(long id, boolean persistant, int qos, long eid)
	{
		myFactory.getRequestManager().userDispatchEvent(new nManageNamedSub(id, (byte) 0, myName + qos, persistant, ProtocolHelper.isClustered(), eid, false,
		        false), myFactory);
	}


	/**
	 * Removes the Named Subscription from a given channel
	 * @param id The ID of the channel to remove the subscription from
	 * @param eventId The Nirvana internal ID of the named Subscription
	 * @param qos The QoS Level for the specific client subscription 
	 */
	public void removeNamedObject(long id, long eventId, int qos)
	{
		nManageNamedSub mnn = new nManageNamedSub(id, (byte) 1, myName + qos, false, false, -1, false, false);
		mnn.setNameId(eventId);
		myFactory.getRequestManager().userDispatchEvent(mnn, myFactory);
	}


	/**
	 * This method remove the Named Subscription from the server and recreates it with a new position
	 * 
	 * @param uuid The channel ID to add the Named Subscription to
	 * @param named The Named Subscription to be replaced
	 * @param qos The QoS Level for the specific client subscription
	 */
	public void replace(long uuid, nDurableImpl named, int qos)
	{
		long dif = named.getCurrentEID();
		myFactory.getRequestManager().userDispatchEvent(new nManageNamedSub(uuid, (byte) 1, named.getName(), named.isPersistent(), ProtocolHelper.isClustered(), -1L, false,
		        false), myFactory);
		myFactory.getRequestManager().userDispatchEvent(new nManageNamedSub(uuid, (byte) 0, myName + qos, !myFactory.isCleanSession(), ProtocolHelper.isClustered(), dif,
		        false, false), myFactory);
	}


	/**
	 * Looks for a Named Subscription that has the client details associated with it
	 * @param cl The channel to look for the Named Subscription on
	 * @return The Named object associated with this client, or null
	 */
	public nDurableImpl lookupNameObject(cChannelList cl)
	{
		if (cl != null)
		{
			synchronized(cl) 
			{
				nDurableNameManager manager = cl.getDurableManager();
				final String name = myName;

				if (manager != null)
				{
					Iterator<nDurableImpl> it = ((Collection<nDurableImpl>) (Collection) manager.get()).iterator();

					while (it.hasNext())
					{
						nDurableImpl cl2 = it.next();

						if (testName(name, cl2.getName()))
							return cl2;
					}
				}
			}
		}

		return null;
	}



	/**
	 * This static method will remove an MQTT Clients name from all channels. This
	 * can be done from within the MQTT session manager as it's running at a system
	 * level, not tied to session context
	 * @param clientID The client ID who's name is to be removed.
	 */
	public static void removeAllSubscriptions(String clientID)
	{
		Iterator<nDurableNameManager> names = nDurableNameManager.getIteratorOfAllManagers();
		final String name = "mqtt_" + clientID + "_";

		while (names.hasNext())
		{
			nDurableNameManager manager = names.next();
			cChannelList channel = manager.getOwnerChannel();

			if (!channel.getName().equals("/com/softwareag/um/mqtt/session_status"))
			{
				Iterator<nDurableImpl> it = ((Collection<nDurableImpl>) (Collection) manager.get()).iterator();

				while (it.hasNext())
				{
					final nDurableImpl nd = it.next();

					if (testName(name, nd.getName()))
					{
						mConstants.DebugLog("Clearing subscription to " + channel.getName() + " due to Session timeout", -1L);
						nManageNamedSub mnn = new nManageNamedSub(channel.getAttributes().getUniqueId(), (byte) 1, nd.getName(), false, false, -1, false, false);
						mnn.setNameId(nd.getUniqueId());
						mSessionStateManager.getInstance().getRequestManager().systemDispatchEvent(mnn);
					}
				}
			}
		}
	}

	/**
	 * Given a client prefix and a prefixed name this method determines if the name follows
	 * the same format as a client subscription object.
	 * 
	 * @param clientName The client prefix.
	 * @param name Prefixed name.
	 * @return True if the name relates to a client related Named object.
	 */
	public static boolean testName(String clientName, String name)
	{
		return name.startsWith(clientName) && name.length() == clientName.length() + 1;
	}


	/**
	 * Extracts the QoS Value from a client prefixed Named object.
	 * @param name The client prefixed name
	 * @return The QoS Level
	 */
	public static int getQoS(String name)
	{
		return Integer.parseInt(name.substring(name.length() - 1));
	}
}
