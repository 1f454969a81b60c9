package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

/**
 * Defines known rendering types supported by the Graphics Engine
 * 
 */
public abstract class nGraphType extends nGraphRenderer
{
	private static Vector myKnownRenderers;
	
	/** Defines the Bar Graph types **/
	public final static nGraphType Bar = new nBarRenderer("Bar");
	/** Defines the 3D Bar Graph types **/
	public final static nGraphType Bar3D = new nBar3DRenderer("Bar3D");
	/** Defines the Candle Stick Graph types **/
	public final static nGraphType CandkeStick = new nCandleStickRenderer("CandleStick");
	/** Defines the Gantt Graph types **/
	public final static nGraphType Gantt = new nGanttRenderer("Gantt");
	/** Defines the HiLo Graph types **/
	public final static nGraphType HiLo = new nHiLoRenderer("HiLo");
	/** Defines the Multi Time Graph types **/
	public final static nGraphType MTime = new nMultiTimeXYRenderer("MTime");
	/** Defines the DivTime Graph types **/
	public final static nGraphType DivTime = new nDivTimeXYRenderer("DivTime");
	/** Defines the Multi XY Graph types **/
	public final static nGraphType MXYSeries = new nMultiXYRenderer("MXY");
	/** Defines the Pie Graph types **/
	public final static nGraphType Pie = new nPieRenderer("Pie");
	/** Defines Pie3D Graph types **/
	public final static nGraphType Pie3D = new nPie3DRenderer("Pie3D");
	/** Defines Ring Graph types **/
	public final static nGraphType Ring = new nRingRenderer("Ring");
	/** Defines Time based Series types **/
	public final static nGraphType TimeSeries = new nTimeXYRenderer("Time");
	/** Defines XY Series Graph types **/
	public final static nGraphType XYSeries = new nXYRenderer("XY");
	
	/** Defines a MultiTimeXY Histogram implementation 
	 **/
	public final static nGraphType Histogram = new nMultiTimeHistogramXYRenderer("Histogram");
	
	/** Defines a Single XY Scatter Plot list of x,y data points 
	 */
	public final static nGraphType Scatter = new nScatterPlotRenderer("Scatter");
	
	/** Defines a Single XY Plot list of x,y data points as an area
	 */
	public final static nGraphType Area = new nBarRenderer("Area");

	/** Displays multiple data series on a chart, where each data series represents
	 * the difference between one dataset and the next.
	 */
	public final static nGraphType Difference = new nMultiTimeXYDifferenceRenderer("Difference");
	
	/** Displays multiple data series on a chart.
	 */
	public final static nGraphType Spread = new nMultiTimeXYSpreadRenderer("Spread");

	/** Displays multiple simple data series on a chart.
	 */
	public final static nGraphType SimpleSpread = new nMultiTimeXYSimpleSpreadRenderer("SimpleSpread");
	
	private String myName;
	
	protected nGraphType(String name)
	{
		myName = name;
		if (myKnownRenderers == null)
			myKnownRenderers = new Vector();
		myKnownRenderers.add(this);
	}
	
	public String toString()
	{
		return myName;
	}
	
	public static Vector getKnownRenderers()
	{
		return myKnownRenderers;
	}
	
	public static nGraphType fromString(String name)
	{
		for (int loop=0;loop < myKnownRenderers.size();loop++)
		{
			nGraphType type = (nGraphType)myKnownRenderers.elementAt(loop);
			
			if (name.equalsIgnoreCase(type.toString()))
				return type;
		}
		
		return null;
	}
	
	public boolean timeBased()
	{
		return false;
	}
}
