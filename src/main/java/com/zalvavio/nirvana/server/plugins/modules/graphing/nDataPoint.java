/*
 * Holds one event's property values, in the same order as the requested keys.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

class nDataPoint
{
	Object[] myData;
	
	nDataPoint()
	{
	}
}
