/*
 * Wraps one realm multicast configuration object (fMulticastConfig) and adds a set of values kept
 * only in this object. The realm-side getters and setters read and write the wrapped object
 * directly, and nMulticastManager sends that same object to the realm session through getConfig.
 * The four use flags share one byte, each held as its own bit. An instance is either built by a
 * caller from an address and adapter, or wrapped around a configuration the realm reported.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;

/**
 * A multicast interface of a realm. The values the realm's multicast configuration carries
 * (address, adapter, uses, loopback, keep alive, ack window, outstanding packets, ack mode) are
 * sent to the realm; the others are kept here for display and export only.
 */
public class nMulticastConfiguration
{
    /** Ack mode names, indexed by getMode() */
    public static final String[] Mode = {"ACK-WINDOW", "NACK-WINDOW", "BROADCAST"};
    /** Digest names, indexed by getCRCType() */
    public static final String[] DigestNames = {"NONE", "CRC", "MD5", "SHA"};
    /** Encryption level names, indexed by getEncryptionLevel() */
    public static final String[] EncryptionLevel = {"NONE", "AES-128", "AES-192", "AES-256"};

    /** Use bits of the realm's multicast configuration */
    private static final byte sUseCluster = 1;
    /**
     * Each use value is a distinct single bit, so uses combine in one byte: cluster plus channels
     * is 1 | 4 = 5.
     */
    private static final byte sUseDataGroups = 2;
    private static final byte sUseChannels = 4;
    private static final byte sUseStatus = 8;

    /**
     * Not copied here, so a setter that writes it changes what getConfig returns at once, and so
     * what the manager sends next.
     */
    private final fMulticastConfig myConfig;

    /**
     * These defaults also hold for a wrapper built from a realm-reported configuration, since that
     * constructor sets none of these fields and no shown code sends them to the realm.
     */
    private int myAdapterBufferSize = 1048576;
    private long myClientEstablishmentTimeout = 10000;
    private byte myCRCType = (byte) 0;
    private byte myEncryptionLevel = (byte) 0;
    private int myRotateEncryptionKeyTime = 0;
    private int myRotateEncryptionKeyCount = 0;
    private int myUniqueSessionIDSize = 0;
    private int myFlusherInterval = 10;
    private short myTTL = (short) 1;
    private byte myTrafficClass = (byte) 0;
    private int myUnAckedWindowSize = 100;
    private int myOutstandingPacketsQueueSize = 1000;
    private int myPacketSize = 1400;
    private int myPeakRate = 0;

    /**
     * A new multicast interface
     * @param aMulticastAddress the multicast group address
     * @param aAdapter the adapter (host) to bind to
     * @param aAutostart start it when the realm starts
     */
    public nMulticastConfiguration(String aMulticastAddress, String aAdapter, boolean aAutostart) throws nAdminIllegalArgumentException
    {
        // Only null is refused; an empty address or adapter passes this check.
        if (aMulticastAddress == null || aAdapter == null)
        {
            throw new nAdminIllegalArgumentException("Multicast address and adapter must be given");
        }
        // Every configuration made by this constructor is named nmcast0, and nMulticastManager
        // matches entries by name, so a later one reported under that name replaces the earlier
        // entry.
        myConfig = new fMulticastConfig("nmcast0", aAdapter, 0, aAutostart);
        myConfig.setMulticastAddress(aMulticastAddress);
        myConfig.setLocalBindingAdapter(aAdapter);
    }

    /**
     * Used by nMulticastManager when the realm reports a configuration; the local-only fields
     * start at their defaults.
     */
    nMulticastConfiguration(fMulticastConfig aConfig)
    {
        myConfig = aConfig;
    }

    /**
     * Returns the live wrapped object rather than a copy; the manager passes it to addInterface,
     * modInterface and delInterface.
     */
    fMulticastConfig getConfig()
    {
        return myConfig;
    }

    public String getName()
    {
        return myConfig.getName();
    }

    public String getMulticastAddress()
    {
        return myConfig.getMulticastAddress();
    }

    public void setMulticastAddress(String aAddress)
    {
        myConfig.setMulticastAddress(aAddress);
    }

    public String getAdapter()
    {
        return myConfig.getLocalBindingAdapter();
    }

    public void setAdapter(String aAdapter)
    {
        myConfig.setLocalBindingAdapter(aAdapter);
    }

    public boolean isAllowLoopback()
    {
        return myConfig.isAllowLoopback();
    }

    public void setAllowLoopback(boolean aAllow)
    {
        myConfig.setAllowLoopback(aAllow);
    }

    public int getKeepAliveInterval()
    {
        // The realm value is a long narrowed to int, so a value above the int range wraps around.
        return (int) myConfig.getKeepAliveTime();
    }

    public void setKeepAliveInterval(int aInterval)
    {
        myConfig.setKeepAliveTime(aInterval);
    }

    public int getAckWindowSize()
    {
        return myConfig.getAckWindowSize();
    }

    public void setAckWindowSize(int aSize)
    {
        myConfig.setAckWindowSize(aSize);
    }

    public int getMaxOutstandingPackets()
    {
        return myConfig.getMaxOutstandingPackets();
    }

    public void setMaxOutstandingPackets(int aCount)
    {
        myConfig.setMaxOutstandingPackets(aCount);
    }

    /**
     * @return the ack mode, an index into Mode
     */
    public byte getMode()
    {
        // With the realm's mode narrowed to byte, 0 reads as ACK-WINDOW, 1 as NACK-WINDOW and 2 as
        // BROADCAST through Mode.
        return (byte) myConfig.getMode();
    }

    public void setMode(byte aMode)
    {
        // No range check, so a mode outside 0 to 2 is stored and later makes Mode[getMode()]
        // throw.
        myConfig.setMode(aMode);
    }

    public boolean isUseForCluster()
    {
        // Tests a single bit of the shared use byte: with use 5 this is true while
        // isUseForDataGroups is false.
        return (myConfig.getMulticastUse() & sUseCluster) != 0;
    }

    public void setUseForCluster(boolean aUse)
    {
        setUse(sUseCluster, aUse);
    }

    public boolean isUseForDataGroups()
    {
        return (myConfig.getMulticastUse() & sUseDataGroups) != 0;
    }

    public void setUseForDataGroups(boolean aUse)
    {
        setUse(sUseDataGroups, aUse);
    }

    public boolean isUseForChannels()
    {
        return (myConfig.getMulticastUse() & sUseChannels) != 0;
    }

    public void setUseForChannel(boolean aUse)
    {
        setUse(sUseChannels, aUse);
    }

    public boolean isUseForStatusUpdates()
    {
        return (myConfig.getMulticastUse() & sUseStatus) != 0;
    }

    public void setUseForStatusUpdates(boolean aUse)
    {
        setUse(sUseStatus, aUse);
    }

    /**
     * Read-modify-write of the use byte: OR sets the bit, AND with its complement clears it, and
     * the other bits stay. From 5, setting 2 gives 7 and clearing 4 gives 1.
     */
    private void setUse(byte aBit, boolean aUse)
    {
        byte use = myConfig.getMulticastUse();
        myConfig.setMulticastUse((byte) (aUse ? (use | aBit) : (use & ~aBit)));
    }

    /**
     * From here on, every value lives only in this object and is never written to myConfig.
     */
    public int getAdapterBufferSize()
    {
        return myAdapterBufferSize;
    }

    public void setAdapterBufferSize(int aValue)
    {
        myAdapterBufferSize = aValue;
    }

    public long getClientEstablishmentTimeout()
    {
        return myClientEstablishmentTimeout;
    }

    public void setClientEstablishmentTimeout(long aValue)
    {
        myClientEstablishmentTimeout = aValue;
    }

    public byte getCRCType()
    {
        return myCRCType;
    }

    /**
     * Takes an int but keeps a byte, so values outside -128 to 127 wrap; the value is meant as an
     * index into DigestNames, without a range check.
     */
    public void setCRCType(int aValue)
    {
        myCRCType = (byte) aValue;
    }

    public byte getEncryptionLevel()
    {
        return myEncryptionLevel;
    }

    /**
     * Meant as an index into EncryptionLevel, 0 to 3; nothing checks the range.
     */
    public void setEncryptionLevel(byte aValue)
    {
        myEncryptionLevel = aValue;
    }

    public int getRotateEncryptionKeyTime()
    {
        return myRotateEncryptionKeyTime;
    }

    public void setRotateEncryptionKeyTime(int aValue)
    {
        myRotateEncryptionKeyTime = aValue;
    }

    public int getRotateEncryptionKeyCount()
    {
        return myRotateEncryptionKeyCount;
    }

    public void setRotateEncryptionKeyCount(int aValue)
    {
        myRotateEncryptionKeyCount = aValue;
    }

    public int getUniqueSessionIDSize()
    {
        return myUniqueSessionIDSize;
    }

    public void setUniqueSessionIDSize(int aValue)
    {
        myUniqueSessionIDSize = aValue;
    }

    public int getFlusherInterval()
    {
        return myFlusherInterval;
    }

    public void setFlusherInterval(int aValue)
    {
        myFlusherInterval = aValue;
    }

    public short getTTL()
    {
        return myTTL;
    }

    public void setTTL(short aValue)
    {
        myTTL = aValue;
    }

    public byte getTrafficClass()
    {
        return myTrafficClass;
    }

    public void setTrafficClass(byte aValue)
    {
        myTrafficClass = aValue;
    }

    public int getUnAckedWindowSize()
    {
        return myUnAckedWindowSize;
    }

    public void setUnAckedWindowSize(int aValue)
    {
        myUnAckedWindowSize = aValue;
    }

    public int getOutstandingPacketsQueueSize()
    {
        return myOutstandingPacketsQueueSize;
    }

    public void setOutstandingPacketsQueueSize(int aValue)
    {
        myOutstandingPacketsQueueSize = aValue;
    }

    public int getPacketSize()
    {
        return myPacketSize;
    }

    public void setPacketSize(int aValue)
    {
        myPacketSize = aValue;
    }

    public int getPeakRate()
    {
        return myPeakRate;
    }

    public void setPeakRate(int aValue)
    {
        myPeakRate = aValue;
    }

    /**
     * Shows the wrapped configuration's name, the same name the manager uses to find entries.
     */
    public String toString()
    {
        return getName();
    }
}
