/*
 * Builds a vertical 3D bar chart from the per-key totals that summDataSet derives from one data
 * series. The finished chart goes to the inherited generate step, which returns the graph
 * instance.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class nBar3DRenderer extends nGraphType
{
	protected nBar3DRenderer(String name)
	{
		super(name);
	}

	public String helpText()
	{
		return("Sums the values specified by the <B>D</B> option and produces a 3D bar chart");
	}
	
	public nGraphInstance renderGraph(Vector[] series, nGraphDetails details) throws IOException
    {
		// Only the first series of the array is charted; an empty array fails here.
		return renderGraph(series[0], details);
    }

    public nGraphInstance renderGraph(Vector series, nGraphDetails details) throws IOException
    {
    	DefaultCategoryDataset catData = new DefaultCategoryDataset();

    	double[] vals = summDataSet(series, details);
    	
    	for (int i = 0; i < vals.length; i++)
    	{
    		// Each total gets its own row and column key, both built from the same legend label,
    		// so there is one bar per category.
    		catData.addValue(vals[i], details.getLegendKeys(i), details.getLegendKeys(i)+" - List");
    	}
    	
    	JFreeChart chart = ChartFactory.createBarChart3D(details.getTitle(), 
                							"", "",
            								catData,
            								PlotOrientation.VERTICAL,
 				   		   					details.addAxis(),       				// legend?
 				   		   					true,           				// tooltips?
 				   		   					false           				// URLs?
 				   		   					);
    	
    	return(generate(chart, details));
    }
}
