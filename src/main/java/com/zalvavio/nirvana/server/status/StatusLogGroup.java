/*
 * Names the five groups that StatusLogAbbreviation sorts its metrics into.
 */
package com.zalvavio.nirvana.server.status;

public enum StatusLogGroup 
{
	ENVIRONMENT,
	REALM,
	NETWORK,
	EVENTS,
	CLUSTER,
	;
}
