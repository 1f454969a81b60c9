/*
 * Subclass of fChart whose constructors pass flags through; the short form uses autoMax false,
 * fixedGrid false and visible true. setMax writes the inherited max field directly.
 */
package com.zalvavio.foundation.gui.graphs;

public class fBoundChart extends fChart
{
	public fBoundChart(String chartName)
	{
		super(chartName, false, false, true);
	}
	
	public fBoundChart(String chartName, boolean autoMax, boolean fixedGrid, boolean defaultVisibility)
	{
		super(chartName, autoMax, fixedGrid, defaultVisibility);
	}
	
	public fBoundChart(String chartName, String series,boolean fixedGrid,boolean defaultVisibility,boolean autoMax)
	{
		super(chartName, series, autoMax, defaultVisibility);
	}
	
	public void setMax(float maxValue)
	{
		max=maxValue;
	}
	
	public void calcMinMax()
	{
		
	}
}
