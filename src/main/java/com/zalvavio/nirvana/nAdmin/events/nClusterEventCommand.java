/*
 * Maps each cluster event command to the integer code sent on the wire, and back again.
 * nClusterEvent writes the code from getCommand and turns a read code back into a constant through
 * valueOf(int).
 */
package com.zalvavio.nirvana.nAdmin.events;

public enum nClusterEventCommand
{
    CONNECT(0x0),
    ACK(0x3),
    PUBLISH(0x4),
    DATA(0x5),
    STATUS(0x6),
    REQUEST_VOTE(0x7),
    VOTE(0x8),
    LATTICE_UPDATE(0x9),
    MASTER(0xa),
    STATE_CHANGE(0xc),
    HEART_BEAT(0xd),
    PING(0xe),
    RECOVERY(0xf),
    CLIENT_CONTROL(0x10),
    CONNECTION_IN_SYNC(0x11),
    START_MULTICAST(0x12);
    
    /**
     * Fixed per constant; the switch in valueOf must list the same values for a code to
     * round-trip.
     */
    final private int command;
    
    nClusterEventCommand(int command)
    {
        this.command = command;
    }
    
    public int getCommand()
    {
        return command;
    }
    
    /**
     * The codes are not contiguous: 0x1, 0x2 and 0xb have no constant, so they reach the default
     * case along with any other unknown value. For example, valueOf(0xb) throws
     * IllegalArgumentException. Because it takes an int, this overload does not clash with the
     * generated valueOf(String).
     */
    public static nClusterEventCommand valueOf(int command)
    {
        switch(command)
        {
            case 0x0:
                return CONNECT;
            case 0x3:
                return ACK;
            case 0x4:
                return PUBLISH;
            case 0x5:
                return DATA;
            case 0x6:
                return STATUS;
            case 0x7:
                return REQUEST_VOTE;
            case 0x8:
                return VOTE;
            case 0x9:
                return LATTICE_UPDATE;
            case 0xa:
                return MASTER;
            case 0xc:
                return STATE_CHANGE;
            case 0xd:
                return HEART_BEAT;
            case 0xe:
                return PING;
            case 0xf:
                return RECOVERY;
            case 0x10:
                return CLIENT_CONTROL;
            case 0x11:
                return CONNECTION_IN_SYNC;
            case 0x12:
                return START_MULTICAST;
            default:
                throw new IllegalArgumentException("Invalid cluster event command value: " + command);
        }
    }
}
