package com.zalvavio.nirvana.server.store;

/**
 * This class keeps a delivery count for an event.
 *
 */
public class nDeliveryStats
{    
    private int myDeliveryCount = 0;
    /**
     * Creates a new instance of nDeliveryStats
     */
    public nDeliveryStats()
    {
    }

    /**
     * Returns the delivery count of the event.
     * 
     * @return the delivery count of the event.
     */
    public int getDeliveryCount()
    {
        return myDeliveryCount;
    }
    
    /**
     * Set the number of deliveries for an event.
     * 
     * @param deliveryCount the delivery count of the event.
     */
    public synchronized void setDeliveryCount(int deliveryCount)
    {
        myDeliveryCount = deliveryCount;
    }

    /**
     * Increment the delivery count of the event.
     */
    public synchronized void incrementDeliveryCount()
    {
        // Synchronized so that concurrent increments are not lost.
        myDeliveryCount++;
    }
}
