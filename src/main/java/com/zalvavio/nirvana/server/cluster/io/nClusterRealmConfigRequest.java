package com.zalvavio.nirvana.server.cluster.io;

/**
 * The remote realm id arrives as a String; null handling is up to implementations.
 */
public interface  nClusterRealmConfigRequest
{

	/**
	 * 
	 * Determine if the given Remote RealmId is part of the same cluster as the local realm
	 * 
	 * @param uniqueRealmId The remote realm ID
	 * @return <code>true</code> if the remote realm is part of the same cluster, false otherwise
	 */
	public boolean isClusterRealm(String uniqueRealmId);

}
