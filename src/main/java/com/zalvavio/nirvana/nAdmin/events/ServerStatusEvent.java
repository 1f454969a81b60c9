/*
 * Abstract base for server status snapshots. Each concrete subclass passes its event id up through
 * the constructor and reports one of these kind constants from getStatusID, while NOT_COLLECTED
 * (-1) serves as a default, as for ThreadPoolStatusEvent's buffer counts.
 */
package com.zalvavio.nirvana.nAdmin.events;

public abstract class ServerStatusEvent extends nEventAdmin {

    public static final int NOT_COLLECTED = -1;
    public static final int REALM = 0;
    public static final int THREADS = 1;
    public static final int CHANNELS = 2;
    public static final int CONNECTIONS = 3;
    public static final int INTERFACES = 4;
    public static final int DURABLES = 5;
    public static final int CLUSTER = 6;
    public static final int REQUIRED_HANDLERS = 7;
	
	ServerStatusEvent(int inID){
		super(inID);
	}
	
	public abstract int getStatusID();
	
}
