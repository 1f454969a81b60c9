package com.zalvavio.nirvana.server.store.transaction;

/**
 * Defines a request that is executed against the cluster
 * 
 */
public interface cTXClusterRequest
{
	/**
	 * Called by the cTXClusterRequestQueue. Executes the associated cluster request.
	 */
	public void execute();
}
