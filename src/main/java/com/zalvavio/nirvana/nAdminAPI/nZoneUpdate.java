package com.zalvavio.nirvana.nAdminAPI;

/**
 * Passed to a realm node's observers when the realm joins (operation 0) or leaves (operation 1) a
 * zone.
 */
public class nZoneUpdate
{
    public static final int JOIN = 0;
    public static final int LEAVE = 1;

    private final nZone myZone;
    private final int myOperation;

    public nZoneUpdate(nZone aZone, int aOperation)
    {
        myZone = aZone;
        myOperation = aOperation;
    }

    public nZone getZone()
    {
        return myZone;
    }

    /**
     * @return JOIN or LEAVE
     */
    public int operation()
    {
        return myOperation;
    }
}
