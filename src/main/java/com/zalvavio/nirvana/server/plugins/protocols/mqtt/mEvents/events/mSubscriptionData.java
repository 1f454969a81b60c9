/*
 * Holds one topic filter from a SUBSCRIBE, with its requested QoS fixed at construction and a
 * return code that is later written into the SUBACK.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

public class mSubscriptionData
{
    private String name;
    private final int QoS;
    /**
     * Stays 0 until setReturnCode runs; mUserSubscribe.getQOSList sends this value, not the QoS,
     * in the SUBACK.
     */
    private int returnCode;
    
    public mSubscriptionData(String name, int qos)
    {
        this.name = name;
        this.QoS = qos;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getQoS()
    {
        return QoS;
    }
    
    public int getReturnCode()
    {
        return returnCode;
    }
    

    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }
}
