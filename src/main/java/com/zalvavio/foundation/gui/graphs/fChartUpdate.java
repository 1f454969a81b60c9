package com.zalvavio.foundation.gui.graphs;

/**
 * A chart that takes its held sample into the graph when told to, so that charts in auto mode all
 * move on at the same pace (see fChartUpdater).
 */
public interface fChartUpdate
{
	/**
	 * Adds the value held since the last call as the sample for the given time and redraws.
	 */
	public void updateGraphPoints(long timeStamp);
}
