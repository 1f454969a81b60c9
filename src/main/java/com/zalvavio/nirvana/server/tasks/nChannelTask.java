/*
 * Provides the scheduler's "Store" actions: turning automatic maintenance on or off, creating
 * channels and queues, and purging, publishing to, maintaining or deleting existing stores.
 * setupTaskList registers prototype instances that carry only a name and description. initialise
 * parses a parameter queue into a new configured instance and returns it only if validate accepts
 * the action. execute branches on the action: the create actions build attributes and call
 * createStore, while the store actions run once per store returned by getStore. createStore checks
 * resource limits and type support, then registers the store, audits the creation, saves state and
 * drops remote joins aimed at the new name.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.Vector;

public class nChannelTask extends fActionTask 
{
	/**
	 * Either one store name or "*", which getStore matches case-insensitively to mean every
	 * channel.
	 */
	protected String myStore;
	protected String myAction;
	/**
	 * Positional arguments left after the action and store name; execute always works on a copy,
	 * so the task can run again with the same arguments.
	 */
	protected Queue<Object> myParameters;

	public nChannelTask(String aName, String aDescription) 
	{
		super(aName, aDescription);
	}
	
	public static void setupTaskList(Vector<fActionTask> aList)
	{
		aList.addElement(new nChannelTask("Store", "Performs actions on the specified Store"));
		aList.addElement(new nChannelTask("Store.publish", "Publishes an event to a Store (data, tag, key=value:key=value)"));
		aList.addElement(new nChannelTask("Store.purge", "Purges events in a Store, parameters (Store [, start, end, filter])"));
		aList.addElement(new nChannelTask("Store.maintain", "Releases any unused disk space, parameters (Store)"));
		aList.addElement(new nChannelTask("Store.createChannel", "Creates a Channel on the realm, parameters (Store, TimeToLive, Capacity, Type)"));
		aList.addElement(new nChannelTask("Store.createQueue", "Creates a Queue on the realm, parameters (Store, TimeToLive, Capacity, Type)"));
		aList.addElement(new nChannelTask("Store.disableMaintenance", "Disables the automatic running of maintenance on channel stores"));
		aList.addElement(new nChannelTask("Store.enableMaintenance", "Enables the automatic running of maintenance on channel stores"));						
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable<String,String> getParameterNames() 
	{
		Hashtable ret = new Hashtable();
		ret.put("Name", "Name of the Store to perform the task on");
		return ret;
	}

	/**
	 * For a single name the lookup result is added even if it is null; execute skips null entries.
	 */
	protected Vector<nChannelList> getStore()
	{
		Vector<nChannelList> aList = new Vector<nChannelList>();
		if (myStore.equalsIgnoreCase("*"))
		{
			Iterator<nChannelList> i = tlr.getInstance().getChannels();
			while (i.hasNext()) aList.addElement(i.next());
		}
		else aList.addElement(tlr.getInstance().get_nChannel(myStore));
		return aList;
	}
	
	public void setup(Queue<String> params)
	{
		// Discards the head of the queue and takes the next element as the store name.
		params.poll();
		myStore = params.poll();
	}

	/**
	 * Example: ["Store", "purge", "orders", "0", "100"] discards "Store" and yields action
	 * "purge", store "orders" and parameters ["0", "100"]. With only an action left, myStore stays
	 * null. An unrecognised action returns null instead of a task.
	 */
	public fActionTask initialise(Queue<String> params) 
	{
		nChannelTask task = null;
		task = new nChannelTask(super.getName(), super.getDescription());
		params.poll();
		task.myAction = params.poll();
	
		if (params.size() != 0)
		{
			task.myStore = params.poll();
		}
		task.myParameters = new LinkedList<Object>(params);
		if (!task.validate()) return null;
		return task;
	}

	public boolean validate()
	{
		// Accepts "delete" as well, though no prototype for it is registered in setupTaskList.
		if (myAction == null) return false;
		if (myAction.equalsIgnoreCase("purge") ||
			myAction.equalsIgnoreCase("publish") ||
			myAction.equalsIgnoreCase("maintain") ||
			myAction.equalsIgnoreCase("delete") ||
			myAction.equalsIgnoreCase("createChannel") ||
			myAction.equalsIgnoreCase("createQueue") ||
			myAction.equalsIgnoreCase("enableMaintenance") ||
			myAction.equalsIgnoreCase("disableMaintenance")

		) return true;
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public void execute()
	{
		// Polling this copy leaves myParameters intact for later executions.
		Queue copy = new LinkedList(myParameters);
		try
		{
			if(myAction.equalsIgnoreCase("enableMaintenance"))
			{
				fLogger.println(fLogger.sSecurity, "Enabling the automatic perform maintenance on the realm");
				fEventManagementThread.setEnableAutoMaintenance(true);
				return;
			} else if(myAction.equalsIgnoreCase("disableMaintenance"))
			{
				fLogger.println(fLogger.sSecurity, "Disabling the automatic perform maintenance on the realm");
				fEventManagementThread.setEnableAutoMaintenance(false);
				return;
			} else if (myAction.equalsIgnoreCase("createChannel"))
			{
				// Arguments are TTL, capacity and type, in that order. Example: ["60000", "500",
				// "persistent"] gives TTL 60000, max events 500 and type 2. A type word with an
				// unrecognised first letter keeps type 1. Parse errors are logged and return
				// without setting myStatus.
				try {
					// Types: 1 reliable, 2 persistent, 3 mixed, 4 simple, 5 transient, 6 jdbc, 7 off heap
					nChannelAttributes attr = new nChannelAttributes();
					attr.setName(myStore);
					attr.setType(1);
					attr.setChannelMode(100);
					if (copy.size()>0)
						attr.setTTL(Long.parseLong(copy.poll().toString()));
					if (copy.size()>0)
						attr.setMaxEvents(Integer.parseInt(copy.poll().toString()));
					if (copy.size()>0)						
					{
						String p = ((String)copy.poll()).toLowerCase();
						if (p.startsWith("r"))
							attr.setType(1);
						else if (p.startsWith("s"))
							attr.setType(4);
						else if (p.startsWith("m"))
							attr.setType(3);
						else if (p.startsWith("p"))
							attr.setType(2);
						else if (p.startsWith("t"))
							attr.setType(5);
						else if (p.startsWith("o"))
							attr.setType(7);	
						else if (p.startsWith("j"))
							attr.setType(6);
					}
					createStore(attr);
				} catch (Exception e)
				{
					fLogger.println(e);
					return;
				}
			} else if (myAction.equalsIgnoreCase("createQueue"))
			{
				// Same as createChannel but with mode 101. Only r, s, m, o and p select a type, so
				// "transient" or "jdbc" leave the queue at type 1.
				try {
					nChannelAttributes attr = new nChannelAttributes();
					attr.setName(myStore);
					attr.setType(1);
					attr.setChannelMode(101);
					
					if (copy.size()>0)
						attr.setTTL(Long.parseLong(copy.poll().toString()));
					if (copy.size()>0)
						attr.setMaxEvents(Integer.parseInt(copy.poll().toString()));
					if (copy.size()>0)						
					{
						String p = ((String)copy.poll()).toLowerCase();
						if (p.startsWith("r"))
							attr.setType(1);
						else if (p.startsWith("s"))
							attr.setType(4);
						else if (p.startsWith("m"))
							attr.setType(3);
						else if (p.startsWith("o"))
							attr.setType(7);							
						else if (p.startsWith("p"))
							attr.setType(2);
					}
					createStore(attr);
				} catch (Exception e)
				{
					fLogger.println(e);
					return;
				}
			} else 
			{
				Vector<nChannelList> aList = this.getStore();
				// copy is refilled for each store, so with "*" every store sees the same
				// positional parameters.
				for (int i=0;i<aList.size();i++)
				{
					copy = new LinkedList(myParameters);
					cChannelList aStore = (cChannelList)aList.elementAt(i);
					// Skips a name that the registry did not resolve.
					if (aStore==null) continue;
					if(myAction.equalsIgnoreCase("purge"))
					{
						// With no arguments the range is 0 to Long.MAX_VALUE with no filter. A
						// filter string given as the third argument is compiled and added as a
						// rule. A compile failure is logged and rethrown to the outer catch, which
						// sets myStatus to 1.
						long aPurgeStart = 0;
						long aPurgeEnd = Long.MAX_VALUE;
						fFilter aFilter = null;
						if (copy.size()>0)
							aPurgeStart = Long.parseLong(copy.poll().toString());
						if (copy.size()>0)
							aPurgeEnd = Long.parseLong(copy.poll().toString());
						if (copy.size()>0)
						{
							try
							{
								String aString = (String)copy.poll();
								aFilter = new fFilter();
								if(aFilter == null)
								{
									aFilter = new fFilter("Selector Filter");
								}
								aFilter.addRule(new MessageFilter(aString).createFilter(), 3);
							}
							catch(Exception e)
							{
								fLogger.println(e);
								throw e;
							}
						}
						aStore.purgeEvents(aPurgeStart, aPurgeEnd, aFilter);
					} else if(myAction.equalsIgnoreCase("publish"))
					{						
						//Store.publish, Publishes an event to a Store specifed by <name>, parameters(data, tag, key=value:key=value)
						String aData = null;
						String aTag = "Store.publish";
						String aKeys = null;
						// Data, tag and keys are polled together once any parameter exists. A
						// missing tag keeps the default, and missing keys poll as null.
						if (copy.size()>0)
						{
							aData = (String)copy.poll();
							if (copy.size()>0) aTag = (String)copy.poll();
							aKeys = (String)copy.poll();
						}
						int aTtl = 0;
						fEventDictionary dict = null;
						byte msgArray[] = null;
						// Example: "a=1:b=2" yields {a=1, b=2}. A pair without "=" makes nextToken
						// throw; the catch stops parsing and keeps the pairs already added.
						if (aKeys != null) {
							dict = new fEventDictionary();
							try {
								StringTokenizer keyTokenizer = new StringTokenizer(aKeys, ":");
								while (keyTokenizer.hasMoreTokens()) {
									String key = keyTokenizer.nextToken();
									StringTokenizer valueTokenizer = new StringTokenizer(key,"=");
									dict.put(valueTokenizer.nextToken(), valueTokenizer.nextToken());
								}
							} catch (Exception e) {
							}
						}
						// Built with TTL 0 and no message array, then copied, and the copy is
						// written to the store's fanout engine.
						nPublished aPublishedEvent = new nPublished(aStore.getAttributes().getUniqueId(),
										fStringByteConverter.convert(aTag),
										fStringByteConverter.convert(aData),
										(byte)aTtl, dict, 0L, true, msgArray);
						nPublished aPE = new nPublished(aPublishedEvent);
						aStore.getFanoutEngine().write(aPE);						
					} else if (myAction.equalsIgnoreCase("maintain")) 
					{
						// Runs maintenance only on stores that report isRestarted.
						if (aStore.isRestarted())
							aStore.getEventManager().performMaintenance();
					} else if (myAction.equalsIgnoreCase("delete")) 
					{
						aStore.getEventManager().destroy(true);
					}
				}
			}
		} catch (Exception e)
		{
			// Marks the task as failed for anything thrown outside the create branches' own
			// catches.
			myStatus = 1;
			fLogger.log.report(fLogger.sWarning, e);
		}		
	}

	public void close() {}
	public String help()
	{
		String a = "Store task\n";
		a += "Store.publish(<name>, data, tag, key=value:key=value), ";
		a += "Publishes an event to a store specifed by <name>\n";
		a += "Store.purge(<name>, start, eid, 'Filter String'), ";
		a += "Purges events in a store, parameters (<name> [, start, end, filter])\n";
		a += "Store.maintain(<name>), Releases any unused disk space.\n";
		a += "Store.delete(<name>), Removes a Store from the realm, specified \n";
		a += "Store.createChannel(<name>, TimeToLive, Capacity, Type), Creates a Store on the realm, parameters (Store,<Channel/Queue> TimeToLive, Capacity, Type)\n";
		a += "Store.createQueue(<name>, TimeToLive, Capacity, Type), Creates a Store on the realm, parameters (Store, TimeToLive, Capacity, Type)\n";
		a += "Store.enableMaintenance(), Enables the automatic running of maintenance on stores";
		a += "Store.disableMaintenance(), Disables the automatic running of maintenance on stores";
		return a;
	}
	/**
	 * Throws when the resource limit is exceeded or when a persistent, reliable, simple or
	 * transient type is not supported; mixed and off-heap types only log. If a store with the name
	 * already exists, nothing happens.
	 */
	public static void createStore(nChannelAttributes myIncomming) throws Exception
	{
		tlr reg = tlr.getInstance();

		// -1 disables the resource-count check.
		if(nRuntime.sMaxNoOfChannels != -1)
		{
			long aChans = reg.get_NumberOfResources(false);
			if(aChans > nRuntime.sMaxNoOfChannels)
			{

				fLogger.log.report(fLogger.sSecurity, "SECURITY: Channel/Queue Creation() Exceeded number of resources allowed on this server : Allowed = "+nRuntime.sMaxNoOfChannels);

				throw new Exception("SECURITY: Channel/Queue Creation() Exceeded number of resources allowed on this server : Allowed = "+nRuntime.sMaxNoOfChannels);
			}
		}
		if(myIncomming.getType() == 2 && !nRuntime.sSupportPersistantChannels)
		{

			fLogger.log.report(fLogger.sSecurity, "SECURITY: Persistent channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");

			throw new Exception("SECURITY: Persistent channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}
		if(myIncomming.getType() == 1 && !nRuntime.sSupportReliableChannels)
		{

			fLogger.log.report(fLogger.sSecurity, "SECURITY: Reliable channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");

			throw new Exception("SECURITY: Reliable channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}
		if(myIncomming.getType() == 4 && !nRuntime.sSupportSimpleChannels)
		{

			fLogger.log.report(fLogger.sSecurity, "SECURITY: Simple channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");

			throw new Exception("SECURITY: Simple channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}
		if(myIncomming.getType() == 5 && !nRuntime.sSupportTransientChannels)
		{

			fLogger.log.report(fLogger.sSecurity, "SECURITY: Transient channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");

			throw new Exception("SECURITY: Transient channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}

		if(myIncomming.getType() == 3 && !nRuntime.sSupportMixedChannels)
		{
			fLogger.log.report(fLogger.sSecurity, "SECURITY: Mixed channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}
		
		if (myIncomming.getType() == 7 && !nRuntime.sSupportOffHeapChannels)
		{
			fLogger.log.report(fLogger.sSecurity, "SECURITY: Off Heap channel type is not supported on this server. Please contact "+nRuntime.sCoName+" support");
		}

		if(!reg.contains_nChannel(myIncomming.getName()))
		{
			// The unique id is generated from the attributes before the store object is built from
			// them.
			myIncomming.setUniqueId(cStoreHelper.generateUniqueId(myIncomming));

			// Mode 101 is a queue
			if(!nRuntime.sSupportPublishKeys || (myIncomming.getChannelMode() == nConstants.CHAN_MODE_QUEUE))
			{
				// Publish keys are cleared for queues and whenever the runtime does not support
				// them.
				myIncomming.setPublishKeys(null);
			}

			fEventDictionary dict = null;
			cChannelList cl = new cChannelList(myIncomming);
			// Adds an access entry for the super user with the everyone group and CHANNEL_PUBLIC
			// before the store is registered.
			cl.add(nChannelList.getSuperUser(), fSecurityManager.getInstance().getEveryoneGroup(), nChannelList.CHANNEL_PUBLIC);
			cStoreHelper.createEventManagementThread(cl);
			// Registration and its audit record are done under the registry's lock; normal-mode
			// channels are audited with code 1 and other modes with code 2.
			synchronized (reg)
			{
				reg.add_nChannel(cl);
				if(myIncomming.getChannelMode() == nConstants.CHAN_MODE_NORMAL)
				{
					if(fAudit.log.willAudit(1))
					{
						fAudit.log.audit("scheduler@localhost", myIncomming.getName(), 1, 0);
					}
				} else if(fAudit.log.willAudit(2))
				{
					fAudit.log.audit("scheduler@localhost", myIncomming.getName(), 2, 0);
				}
			}

			if(fLogger.canLog(fLogger.sInformative)) fLogger.log.report(fLogger.sInformative, "Created new channel "+myIncomming.getName());

			// State is saved after registration, so the saved state includes the new store.
			nHandler.saveState();

			// Removes any remote join whose destination matches the new store name, ignoring case.
			ArrayList aR = reg.getRJoins();
			if(aR != null)
			{
				for(int i=0;i<aR.size();i++)
				{
					cRemoteJoinInfo remote = (cRemoteJoinInfo) aR.get(i);
					if(remote.getDestination().equalsIgnoreCase(myIncomming.getName()))
					{
						reg.removeRJoin(remote.getKey());
					}
				}
			}
		}
	}

}
