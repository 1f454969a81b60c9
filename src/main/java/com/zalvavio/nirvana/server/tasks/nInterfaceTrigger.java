package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.cDriverManager;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * Trigger based on the counters of a server interface
 *
 */
public class nInterfaceTrigger extends fTrigger
{
	/**
	 * Counter indexes, chosen by the last token in setup; 0 means no counter was named.
	 */
	private static final int sConnections = 1;
	private static final int sAuthentication = 2;
	private static final int sFailedConnections = 3;
	private static final int sExhaustedTime = 4;
	private static final int sIdleThreads = 5;
	private static final int sExhaustedCount = 6;
	private static final int sState = 7;

	private int myIdx = 0;
	/**
	 * myValue and myCurrentValue start out different so an equality test is false before the first
	 * update. A current value of -1 means no reading has been taken yet.
	 */
	private long myValue = -2;
	private long myCurrentValue = -1;
	private String myInterface;
	/**
	 * Sets up the list of triggers
	 * @param aTriggers the list of triggers to fill
	 */
	public static void setupTriggerList(Vector<fTrigger> aTriggers)
	{
		aTriggers.addElement(new nInterfaceTrigger("Interface", "Performs actions on the specified interface"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.connections", "Refers to the number of total number of connections on this interface"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.authentication", "Refers to the time in milliseconds taken to authenticate clients"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.failedConnections", "Refers to the number of connections which failed to authenticate"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.exhaustedTime", "Refers to the time that the interface had no threads to accept new connections"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.idleThreads", "Refers to the number of threads waiting for new connections to come in"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.exhausedCount", "Refers to the number of times that the interface ran out of threads"));
		aTriggers.addElement(new nInterfaceTrigger("Interface.state", "Refers to the current state of the interface"));
	}
	
	/**
	 * The default constructor
	 */
	public nInterfaceTrigger()
	{
	}

	/**
	 * The constructor
	 * @param aName the name of the trigger
	 * @param aDescription the description of the trigger
	 */
	public nInterfaceTrigger(String aName, String aDescription)
	{
		super(aName, aDescription);
	}
	
	/**
	 * Evaluates the trigger to see if it should run
	 */
	public boolean evaluate()
	{
		// myOperand is set by setupOperand. Codes 0 to 5 compare with ==, <, >, <=, >=, != against
		// the configured value, and any other code evaluates false.
		switch (myOperand)
		{
		case EQUAL :
			return (myCurrentValue == myValue);
		case LESS_THAN :
			return (myCurrentValue < myValue);
		case GREATER_THAN :
			return (myCurrentValue > myValue);
		case LESS_OR_EQUAL :
			return (myCurrentValue <= myValue);
		case GREATER_OR_EQUAL :
			return (myCurrentValue >= myValue);
		case NOT_EQUAL :
			return (myCurrentValue != myValue);
		}

		return false;
	}
	
	/**
	 * Returns in string format the current value of this trigger
	 */
	public String getValue()
	{
		return ""+myCurrentValue;
	}

	/**
	 * When the object this trigger is setup to listen for sends an update.
	 * This method figures out what should be done with that update.
	 * The primary purpose of this method is to notify if this trigger has
	 * now been enabled.
	 */
	public void update(Object aArg)
	{
		if (aArg != null  && aArg instanceof nDriverStatus)
		{
			nDriverStatus aStatus = (nDriverStatus) aArg;
			boolean aChanged = false;

			// Updates for other interfaces are ignored. The name match ignores case, and a null
			// myInterface never matches. A status with no running driver (added, modified or
			// stopped interface) has no counters, so only the state is read from it.
			if(aStatus.getConfig().getName().equalsIgnoreCase(myInterface) && (myIdx == sState || aStatus.getServerDriver() != null)){
				// Observers are notified only when the watched counter differs from the last
				// reading, so repeated equal readings cause no notification. An index with no case
				// here leaves the value unchanged.
				switch (myIdx)
				{
				case sConnections:
					if(myCurrentValue != aStatus.getServerDriver().getCurrentConnections())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getCurrentConnections();
					}
					break;
				case sAuthentication:
					if(myCurrentValue != aStatus.getServerDriver().getAuthTime())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getAuthTime();
					}
					break;
				case sFailedConnections:
					if(myCurrentValue != aStatus.getServerDriver().getTotalFailedConnections())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getTotalFailedConnections();
					}
					break;
				case sExhaustedTime:
					if(myCurrentValue != aStatus.getServerDriver().getZeroThreadTime())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getZeroThreadTime();
					}
					break;
				case sIdleThreads:
					if(myCurrentValue != aStatus.getServerDriver().getThreadIdleCount())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getThreadIdleCount();
					}
					break;
				case sExhaustedCount:
					if(myCurrentValue != aStatus.getServerDriver().getZeroThreadCount())
					{
						aChanged = true;
						myCurrentValue = aStatus.getServerDriver().getZeroThreadCount();
					}
					break;
				case sState:
					if(myCurrentValue != aStatus.getStatus())
					{
						aChanged = true;
						myCurrentValue = aStatus.getStatus();
					}
					break;
				}
				if(aChanged){
					setChanged();
					notifyObservers();
				}
			}			
		}
	}

	/**
	 * Sets up the trigger
	 * @param aQueue the trigger definition from the properties file
	 * @return returns an initialized trigger object of this type
	 */
	public fTrigger initialise(Queue<String> aQueue)
	{
		// A fresh instance is built so the template in the trigger list stays unregistered.
		nInterfaceTrigger aTrigger = new nInterfaceTrigger();
		aTrigger.setup(aQueue);
		return aTrigger;
	}


	/**
	 * Sets up the trigger
	 * @param aQueue the trigger definition from the properties file
	 */
	public void setup(Queue<String> aQueue)
	{
		// Token order is one skipped token, interface name, operand, value, then an optional
		// counter name. Long.parseLong throws on a missing or non-numeric value, and the
		// registration below is then not reached.
		aQueue.poll();
		myInterface = aQueue.poll();
		super.setupOperand(aQueue.poll());
		myValue = Long.parseLong(aQueue.poll());

		if (aQueue.size() != 0)
		{
			// Names match ignoring case; an unknown name leaves myIdx at 0.
			String aName = aQueue.poll();
			if (aName.equalsIgnoreCase("connections"))
			{
				myIdx = sConnections;
			}
			else if (aName.equalsIgnoreCase("authentication"))
			{
				myIdx = sAuthentication;
			}
			else if (aName.equalsIgnoreCase("failedConnections"))
			{
				myIdx = sFailedConnections;
			}
			else if (aName.equalsIgnoreCase("exhaustedTime"))
			{
				myIdx = sExhaustedTime;
			}
			else if (aName.equalsIgnoreCase("idleThreads"))
			{
				myIdx = sIdleThreads;
			}
			else if (aName.equalsIgnoreCase("exhausedCount"))
			{
				myIdx = sExhaustedCount;
			}
			else if (aName.equalsIgnoreCase("state"))
			{
				myIdx = sState;
			}
		}
		// Registration comes last so only a fully parsed trigger receives updates; close removes
		// it.
		cDriverManager.getInstance().addTrigger(this);
	}

	/**
	 * Closes this trigger
	 */
	public void close()
	{
		cDriverManager.getInstance().delTrigger(this);
	}
	
	/**
	 * Returns the parameter names for the trigger
	 * @return a list of parameter description (key=name)
	 */
	public Hashtable<String,String> getParameterNames()
	{
		Hashtable<String,String> aHash = super.getParameterNames();
		aHash.put("Name", "Name of the counter");
		aHash.put("value", "A long value to be used with the operand");
		return aHash;
	}
}
