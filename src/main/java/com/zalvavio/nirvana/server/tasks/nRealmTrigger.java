package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.nirvana.server.cServerEventRates;
import com.zalvavio.nirvana.server.cStatusUpdate;
import com.zalvavio.nirvana.server.nClientConnectionHandler;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Vector;

/**
 * Trigger based on the counters of the realm
 *
 */
public class nRealmTrigger extends fTrigger implements Observer
{
	private static final int sConnections = 1;
	private static final int sEventsSentPerSecond = 2;
	private static final int sEventsReceivedPerSecond = 3;

	/**
	 * Defaults to connections, so a definition without a counter name still compares the
	 * connection count in evaluate.
	 */
	private int myIdx = sConnections;
	private long myValue = -2;
	private long myCurrentValue = -1;
	
	/**
	 * Sets up the list of triggers
	 * @param aTriggers the list of triggers to fill
	 */
	public static void setupTriggerList(Vector<fTrigger> aTriggers)
	{
		aTriggers.addElement(new nRealmTrigger("Realm", "Performs actions on the specified realm"));
		aTriggers.addElement(new nRealmTrigger("Realm.connections", "Refers to the number of connections on this realm"));
		aTriggers.addElement(new nRealmTrigger("Realm.eventsSentPerSecond", "Refers to the number of events this realm sends per second"));
		aTriggers.addElement(new nRealmTrigger("Realm.eventsReceivedPerSecond", "Refers to the number of events this realm receives per second"));
	}
	
	/**
	 * The default constructor
	 */
	public nRealmTrigger()
	{
	}

	/**
	 * The constructor
	 * @param aName the name of the trigger
	 * @param aDescription the description of the trigger
	 */
	public nRealmTrigger(String aName, String aDescription)
	{
		super(aName, aDescription);
	}
	
	/**
	 * Evaluates the trigger to see if it should run
	 */
	public boolean evaluate()
	{
		// The connection count is read directly here, so it is current even without a
		// notification. The rate counters change only through update.
		switch (myIdx)
		{
		case sConnections :
			if (myCurrentValue != nClientConnectionHandler.getCurrentConnections())
			{
				myCurrentValue = nClientConnectionHandler.getCurrentConnections();
			}
			break;
		default:
			break;
		}
		// Operand codes 0 to 5 compare with ==, <, >, <=, >=, != against the configured value; any
		// other code evaluates false.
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
	public void update(Observable aObservable, Object aArg)
	{
		// Connection counts arrive with an nClientConnectionHandler argument and rates with a
		// cServerEventRates argument. Each branch acts only for the matching counter index.
		if (aArg != null)
		{
			if (aArg instanceof nClientConnectionHandler)
			{
				boolean aChanged = false;
				
				switch (myIdx)
				{
				case sConnections:
					if (myCurrentValue != nClientConnectionHandler.getCurrentConnections())
					{
						aChanged = true;
						myCurrentValue = nClientConnectionHandler.getCurrentConnections();
					}
					break;
				default:
					break;
				}

				if (aChanged)
				{
					setChanged();
					notifyObservers();
				}
			}
			else if (aArg instanceof cServerEventRates)
			{
				cServerEventRates aRates = (cServerEventRates) aArg;
				boolean aChanged = false;
				
				switch(myIdx)
				{
					case sEventsSentPerSecond:
						if (myCurrentValue != aRates.getEventsSentRate())
						{
							aChanged = true;
							myCurrentValue = aRates.getEventsSentRate();
						}
						break;
					
					case sEventsReceivedPerSecond:
						if (myCurrentValue != aRates.getEventsRecdRate())
						{
							aChanged = true;
							myCurrentValue = aRates.getEventsRecdRate();
						}
						break;
					default:
						break;
				}
				if (aChanged)
				{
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
		nRealmTrigger aTrigger = new nRealmTrigger();
		aTrigger.setup(aQueue);
		return aTrigger;
	}
	
	
	/**
	 * Sets up the trigger
	 * @param aQueue the trigger definition from the properties file
	 */
	public void setup(Queue aQueue)
	{
		// Two leading tokens are skipped and no realm name is stored; then come operand, value and
		// an optional counter name. A missing value makes toString throw NullPointerException, and
		// a non-numeric one gives NumberFormatException.
		aQueue.poll();
		aQueue.poll();
		super.setupOperand((String)aQueue.poll());
		myValue = Long.parseLong(aQueue.poll().toString());

		if (aQueue.size() != 0)
		{
			String aName = (String)aQueue.poll();
			// The trigger observes whichever source publishes the chosen counter. An unknown name
			// registers no observer.
			if (aName.equalsIgnoreCase("connections"))
			{
				myIdx = sConnections;
				nClientConnectionHandler.getInstance().addObserver(this);
			}
			else if(aName.equalsIgnoreCase("eventsSentPerSecond"))
			{
				myIdx = sEventsSentPerSecond;
				cStatusUpdate.getInstance().addObserver(this);
			}
			else if(aName.equalsIgnoreCase("eventsReceivedPerSecond"))
			{
				myIdx = sEventsReceivedPerSecond;
				cStatusUpdate.getInstance().addObserver(this);
			}
		}
	}
	
	/**
	 * Closes this trigger
	 */
	public void close()
	{
		// Removes the observer from the same source setup chose, keyed on myIdx.
		if (myIdx == sConnections)
		{
			nClientConnectionHandler.getInstance().deleteObserver(this);
		} else {
			cStatusUpdate.getInstance().deleteObserver(this);
		}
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
