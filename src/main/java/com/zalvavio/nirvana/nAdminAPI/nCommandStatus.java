package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told the progress of a long admin command, such as copying a channel's events.
 */
public interface nCommandStatus
{
    /**
     * @param aPercentageComplete 0 to 100
     * @param aCookie the id of the last event handled
     * @return false to abort the command
     */
    boolean status(int aPercentageComplete, long aCookie);
}
