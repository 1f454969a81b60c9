package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.nirvana.server.cluster.stateEngine.nClusterStateListener;

/**
 * Treats state 1 as master. Only transitions into or out of it do anything; a report with equal
 * old and new states is ignored.
 */
public class ClusterStateListener implements nClusterStateListener
{
    private final mSessionStateManager myManager;

	public ClusterStateListener(mSessionStateManager aThis)
    {
        myManager = aThis;
    }

    @Override
    public void stateChange(int oldState, int newState)
    {
		if (oldState == 1 && newState != oldState)
		{
			/*
			 * Dropped off master
			 */
			myManager.clusterFailed();
		}
		else if (newState != oldState && newState == 1)
		{
			/*
			 *  New Master, Assume the responsibility for the list, clear it on start-up as a Slave could be wiped
			 *  and then is promoted.
			 */
			myManager.clearAllActiveSessions();
		}
    }
}
