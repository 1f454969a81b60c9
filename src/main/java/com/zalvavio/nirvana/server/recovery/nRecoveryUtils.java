/*
 * Removes a recovery from the daemon, cancels it and drops its task.
 */
package com.zalvavio.nirvana.server.recovery;

final class nRecoveryUtils
{
	public static void removeEntry(nRecoveryData data)
	{
		cRecoveryDaemon.getDaemon().removeRecovery(data);
		data.contRecovery = false;
		data.myActiveTask = null;
	}
}
