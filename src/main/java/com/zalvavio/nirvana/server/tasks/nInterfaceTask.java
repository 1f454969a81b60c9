/*
 * Builds and runs scheduler actions that control server interfaces through the cDriverManager
 * singleton. setupTaskList registers template instances; initialise copies one and fills it from a
 * queued definition of a skipped first token, an action, an optional interface name and an
 * optional value, and validate rejects unknown actions. execute dispatches on the action ignoring
 * case. Most setting changes edit the interface config, then stop the interface, pass the config
 * to mod and start it again. Any exception sets myStatus to 1 and is logged as a warning.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.cDriverManager;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * This class handles the tasks which actually do things
 */
public class nInterfaceTask extends fActionTask
{
	/**
	 * Action keyword, matched ignoring case; null until initialise sets it, and validate rejects a
	 * null action.
	 */
	private String myAction;
	/**
	 * Interface name; stays null when the definition ends after the action, as for startAll or
	 * stopAll, which need no name.
	 */
	private String myInterface;
	/**
	 * Trimmed value text, read per action: Long.parseLong for authTime, Boolean.valueOf for the
	 * flag actions, or passed with the current number to calculateValue for threads and backlog.
	 */
	private String myValue;
	
	/**
	 * Initialises the list of tasks for the interface
	 * @param aActionList the list of tasks to fill
	 */
	public static void setupTaskList(Vector<fActionTask> aActionList)
	{
		// These entries are templates for the scheduler's list; runnable tasks come from their
		// initialise method.
		aActionList.addElement(new nInterfaceTask("Interface", "Performs actions on the specified interface"));
		aActionList.addElement(new nInterfaceTask("Interface.stop", "Stops the interface"));
		aActionList.addElement(new nInterfaceTask("Interface.start", "Starts the interface"));
		aActionList.addElement(new nInterfaceTask("Interface.stopAll", "Stops all known interfaces"));
		aActionList.addElement(new nInterfaceTask("Interface.startAll", "Starts all known interfaces"));
		aActionList.addElement(new nInterfaceTask("Interface.authTime", "Changes the time required for a client to authenticate"));
		aActionList.addElement(new nInterfaceTask("Interface.threads", "Changes the number of threads used to accept new connections"));
		aActionList.addElement(new nInterfaceTask("Interface.backlog", "Changes the number of sockets the OS will store in the back log queue"));
		aActionList.addElement(new nInterfaceTask("Interface.autoStart", "Changes whether the interface will autostart at startup"));
		aActionList.addElement(new nInterfaceTask("Interface.advertise", "Changes whether the interface will be visable in API calls"));
		aActionList.addElement(new nInterfaceTask("Interface.certificateValidation", "Changes whether the server will validate the client certificate"));
	}
	/**
	 * The constructor
	 */
	public nInterfaceTask(String aName, String aDescription)
	{
		super(aName, aDescription);
	}

	/**
	 * Return the parametrs needed for this task
	 */
	public Hashtable<String,String> getParameterNames()
	{
		Hashtable<String,String> aHash = new Hashtable<String,String>();
		
		// Only the interface name is described; initialise reads the action and value by position.
		aHash.put("Name", "Name of the channel to perform the task on");
		return aHash;
	}

	public void setup(Queue<String> aQueue)
	{
	}

	/**
	 * Returns a task which will perform the required action
	 * @param aQueue the task from the properties file
	 */
	public fActionTask initialise(Queue<String> aQueue)
	{
		// A fresh instance is filled in, so the registered template keeps no per-definition state.
		nInterfaceTask aInterface = new nInterfaceTask(super.getName(), super.getDescription());
		// The first token is dropped; the action is the second token.
		aQueue.poll();
		aInterface.myAction = aQueue.poll();
		if (aQueue.size() != 0)
		{
			aInterface.myInterface = aQueue.poll();
		}
		// The size check keeps trim from running on the null that poll returns on an empty queue,
		// so a definition such as "Interface stopAll" leaves both fields null.
		if (aQueue.size() != 0)
		{
			aInterface.myValue = aQueue.poll().trim();
		}
		
		// A null return tells the caller that the definition was rejected.
		if(aInterface.validate() == false)
		{
			return null;
		}
		
		return aInterface;
	}

	/**
	 * Validates that the task setup is ok
	 * @return true if it is false if it isnt
	 */
	public boolean validate()
	{
		if (myAction == null)
		{
			return false;
		}
		// Only the action is checked; a missing interface name or value surfaces in execute
		// instead.
		if (!myAction.equalsIgnoreCase("stop")
				&& !myAction.equalsIgnoreCase("start") 
				&& !myAction.equalsIgnoreCase("startAll") 
				&& !myAction.equalsIgnoreCase("stopAll") 
				&& !myAction.equalsIgnoreCase("authTime") 
				&& !myAction.equalsIgnoreCase("backlog")
				&& !myAction.equalsIgnoreCase("autoStart")
				&& !myAction.equalsIgnoreCase("advertise")
				&& !myAction.equalsIgnoreCase("certificateValidation")
				&& !myAction.equalsIgnoreCase("threads"))
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns the help text for this task
	 */
	public String help()
	{
		return "";
	}

	/**
	 * Closes the task
	 */
	public void close()
	{
	}

	/**
	 * Runs the task
	 */
	public void execute()
	{
		try
		{
			// Because validate runs first, one of these branches always matches an initialised
			// task.
			if (myAction.equalsIgnoreCase("start"))
			{
				cDriverManager.getInstance().start(myInterface);
			}
			else if (myAction.equalsIgnoreCase("stop"))
			{
				cDriverManager.getInstance().stop(myInterface);
			}
			else if (myAction.equalsIgnoreCase("startAll"))
			{
				cDriverManager.getInstance().startAll();
			}
			else if (myAction.equalsIgnoreCase("stopAll"))
			{
				cDriverManager.getInstance().stopAll();
			}
			else if (myAction.equalsIgnoreCase("threads"))
			{
				// find returns null for an unknown name, and the branch then does nothing and
				// reports no error.
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					int aCurrent = aDriver.getServerDriver().getCurrentThreadSize();
					// The new size is set on the running driver and recorded in its config, with
					// no restart, unlike the later settings.
					aCurrent = (int)calculateValue((long)aCurrent, myValue);
					
					aDriver.getServerDriver().setCurrentThreadSize(aCurrent);
					fBaseDriverConfig aCon = (fBaseDriverConfig) aDriver.getConfig();
					aCon.setThreadCount(aCurrent);
				}
			}

			else if (myAction.equalsIgnoreCase("authTime"))
			{
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					// A missing or non-numeric value throws here and is caught below, leaving the
					// interface untouched.
					long aCurrent = Long.parseLong(myValue);

					aDriver.getServerDriver().setAuthenticationTimeout(aCurrent);
					fBaseDriverConfig aCon = (fBaseDriverConfig) aDriver.getConfig();
					aCon.setAuthTimeOut((int)aCurrent);
					// The interface is stopped before mod receives the changed config and started
					// again after it; the backlog and flag branches repeat this order.
					cDriverManager.getInstance().stop(aCon.getName());
					cDriverManager.getInstance().mod(aCon);
					cDriverManager.getInstance().start(aCon.getName());
				}
			}

			else if (myAction.equalsIgnoreCase("backlog"))
			{
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					fBaseDriverConfig aCon = (fBaseDriverConfig) aDriver.getConfig();
					// The backlog is read from the config, not from the running driver as threads
					// is.
					int aCurrent = aCon.getBacklog();
					aCurrent = (int) calculateValue((long)aCurrent, myValue);
					aCon.setBacklog(aCurrent);
					cDriverManager.getInstance().stop(aCon.getName());
					cDriverManager.getInstance().mod(aCon);
					cDriverManager.getInstance().start(aCon.getName());
				}
			}
			else if (myAction.equalsIgnoreCase("autoStart"))
			{
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					// Boolean.valueOf gives true only for "true" in any case; any other text, or
					// null, gives false.
					boolean aChange = Boolean.valueOf(myValue).booleanValue();
					fDriverConfig aCon = aDriver.getConfig();
					aCon.setAutoStart(aChange);
					cDriverManager.getInstance().stop(aCon.getName());
					cDriverManager.getInstance().mod(aCon);
					cDriverManager.getInstance().start(aCon.getName());
				}
			}
			else if (myAction.equalsIgnoreCase("advertise"))
			{
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					boolean aChange = Boolean.valueOf(myValue).booleanValue();
					fDriverConfig aCon = aDriver.getConfig();
					aCon.setAdvertise(aChange);
					cDriverManager.getInstance().stop(aCon.getName());
					cDriverManager.getInstance().mod(aCon);
					cDriverManager.getInstance().start(aCon.getName());
				}
			}
			else if (myAction.equalsIgnoreCase("certificateValidation"))
			{
				nDriverStatus aDriver = cDriverManager.getInstance().find(myInterface);
				if(aDriver != null)
				{
					boolean aChange = Boolean.valueOf(myValue).booleanValue();
					fDriverConfig aCon = aDriver.getConfig();
					// Configs that are not fSSLConfig are left unchanged and the interface is not
					// restarted.
					if(aCon instanceof fSSLConfig)
					{
						fSSLConfig aSSL = (fSSLConfig)aCon;
						aSSL.setCertRequired(aChange);
						cDriverManager.getInstance().stop(aCon.getName());
						cDriverManager.getInstance().mod(aCon);
						cDriverManager.getInstance().start(aCon.getName());
					}
				}
			}
		}
		catch (Exception aEx)
		{
			// myStatus is inherited from fActionTask; 1 marks the run as failed.
			myStatus = 1;
			fLogger.log.report(fLogger.sWarning, aEx);

		}

	}   
}
