/*
 * Holds the transaction manager limits (maximum transaction time, maximum events per transaction
 * and a time threshold) in static fields shared by all instances. getEntries reports the current
 * values. configure applies updated items matched by key, ignoring case. The static getters and
 * convertTTL read whatever values configure last stored, or the defaults if it has not run.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class cTXConfiguration extends cBaseConfig implements fConfigurationListener
{

    public static final String sName = "TransactionManager";
    private static int sMyMaxEvents = 0;
    private static long sMyMaxTTL = 300000;
    private static long sMyTimeThreshold = 1000;

    public cTXConfiguration()
    {
        super(sName,"Universal Messaging Transaction Management",false,true);
    }

    public String getName()
    {
        return sName;
    }

    public static int getMaxEvents()
    {
        return sMyMaxEvents;
    }

    public static long getMaxTTL()
    {
        return sMyMaxTTL;
    }

    /**
     * Convert a ttl given by the client to a server based ttl
     * @param aValue The client ttl in milliseconds
     * @return The realised ttl
     */
    public static long convertTTL(long aValue)
    {
        // -2 is mapped to the maximum before the range check, because -2 is neither 0 nor above
        // the maximum and would otherwise pass through unchanged.
        if(aValue == -2)
        {
            aValue = getMaxTTL();
        }
        // With the default maximum of 300000, both 0 and 500000 become 300000 while 1000 stays
        // 1000. Other negatives such as -1 fail both tests and are returned as given.
        if(aValue == 0 || aValue > getMaxTTL())
        {
            aValue = getMaxTTL();
        }
        return aValue;
    }
    public static long getTimeThreshold()
    {
        return sMyTimeThreshold;
    }

    public void setInitialDefaults()
    {

    }

    public cConfigEntry[] getEntries()
    {
        // The entries are listed from the current static values in a fixed order, then copied into
        // an array sized to the list.
        ArrayList< cConfigEntry> myList = new ArrayList< cConfigEntry>();
        myList.add( new cConfigEntry( "MaxTransactionTime", Long.toString(sMyMaxTTL), "Time in milliseconds that a transaction will be kept active", "A large number will cause the server to hang on to these transactions in memory", 2, 1000, Long.MAX_VALUE, false ) );
        myList.add( new cConfigEntry( "MaxEventsPerTransaction", Long.toString(sMyMaxEvents), "The maximum number of events per transaction, a 0 indicates no limit", "", 1, 0, Long.MAX_VALUE, false ));
        myList.add( new cConfigEntry( "TTLThreshold", Long.toString(sMyTimeThreshold), "The minimum time in milliseconds, below which the server will not store the Transaction ID", "", 1, 1000, 60000, true ));
        return myList.toArray(new cConfigEntry[myList.size()]);
    }

    public void configure( fConfigObject updatedObject )
    {
        Iterator myIt = updatedObject.getObjects().iterator();
        while ( myIt.hasNext() )
        {
            fConfigObjectItem myObj = (fConfigObjectItem) myIt.next();
            try
            {
                // Each item has its own try, so a value that fails to convert falls into the empty
                // catch, that setting keeps its old value, and later items are still applied.
                if ( myObj.getKey().equalsIgnoreCase( "MaxTransactionTime" ) )
                {
                    sMyMaxTTL = myObj.getValueAsLong();
                }
                else if ( myObj.getKey().equalsIgnoreCase( "MaxEventsPerTransaction" ) )
                {
                    sMyMaxEvents = myObj.getValueAsInt();
                }
                else if ( myObj.getKey().equalsIgnoreCase( "TTLThreshold" ) )
                {
                    // The threshold is read through getValueAsInt and widened to the long field,
                    // unlike MaxTransactionTime, which is read as a long.
                    sMyTimeThreshold = myObj.getValueAsInt();
                }
            }
            catch ( Exception e )
            {

            }
        }
    }
}
