/*
 * Runs one graph request by passing the request's series to its graph type: the single-vector
 * renderGraph overload when there is exactly one series, the array overload otherwise. It records
 * the total point count for size().
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;

public class nGraphicsEngine
{
	private nGraphDetails myDetails;
	private int dataSize = 0;
	
	public nGraphicsEngine(nGraphDetails details)
	{
		myDetails = details;
	}
	
	public nGraphInstance produceGraph() throws IOException
	{
		nGraphInstance result = null;
		
		Vector series = myDetails.getSeries().getSeries();
		
		if (series.size() == 1)
		{
			dataSize = ((Vector)series.elementAt(0)).size();
			
			result = myDetails.getType().renderGraph((Vector)series.elementAt(0),myDetails);
		}
		else
		{
			Vector[] arr = new Vector[series.size()];
			
			for (int loop=0;loop < series.size();loop++)
			{
				arr[loop] = (Vector)series.elementAt(loop);
				dataSize += arr[loop].size();
			}
			
			result = myDetails.getType().renderGraph(arr,myDetails);
		}
		
		return result;
	}
	
	/**
	 * Zero until produceGraph has run; the producer servlet treats zero as no matching data.
	 */
	public int size()
	{
		return dataSize;
	}
	
	public void close()
	{
		
	}
	
}
