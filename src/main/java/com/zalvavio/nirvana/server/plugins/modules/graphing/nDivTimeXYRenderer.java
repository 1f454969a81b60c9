/*
 * Renders a time-series chart of the ratio between two series that share a time key. Inherited
 * helpers first turn the raw series into XY series. The first processSeries pairs points with
 * equal X values and divides their Y values. The second processSeries sets up the plot's range
 * axis, renderer, colours and tooltips before the inherited generate step produces the image.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.awt.Paint;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class nDivTimeXYRenderer extends nGraphType
{
	protected nDivTimeXYRenderer(String name)
	{
		super(name);
	}

	/**
	 * Returning true makes nDataSeriesGenerator drop the repeated time key from every series after
	 * the first.
	 */
	public boolean timeBased()
	{
		return(true);
	}
	
	public String helpText()
	{
		return("Produces a time series chart where the first data series is divided by the second data series, where the first key represents the time field");
	}
	
	public nGraphInstance renderGraph(Vector[] series, nGraphDetails details) throws IOException
	{
		return(processSeries(produceTimeSeries(series, details), details));
	}

	public nGraphInstance renderGraph(Vector series, nGraphDetails details) throws IOException
	{
		// Works from one Vector, passing 0 as the index argument to produceTimeDataSeries;
		// processSeries still needs at least two XY series back.
		return(processSeries(produceTimeDataSeries(series, details, 0), details));
	}
	
	// Divides the first series by the second where their X values match
	private XYSeries[] processSeries(XYSeries[] rates, String desc)
	{
		XYSeries[] series = null;		
		
		series = new XYSeries[1];
		series[0] = new XYSeries(desc);
		
		// Requires rates to hold at least two series. For example, a first series {(t1,10),(t2,6)}
		// and a second {(t1,2)} give {(t1,5)}, because t2 has no exact match and is skipped.
		for (int y = 0; y < rates[0].getItemCount(); y++)
		{
			Number first = rates[0].getX(y);
			// indexOf needs the identical X value, so near-equal timestamps do not pair.
			int index = rates[1].indexOf(first);
			if (index >= 0)
			{
				Number payload1 = rates[0].getY(y);
				Number payload2 = rates[1].getY(index);
				
				double result = payload1.doubleValue() / payload2.doubleValue();
				series[0].add(new XYDataItem(first, new Double(result)));
			}
		}
		
		return(series);
	}
	
    private nGraphInstance processSeries(XYSeries[] rates, nGraphDetails details) throws IOException
    {
    	// The ratio series is named after the first legend label.
    	XYSeries[] series = processSeries(rates, details.getLegendKeys(0));
    	    	
        XYSeriesCollection collection = new XYSeriesCollection(); 
        collection.addSeries(series[0]);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy:HH:mm", Locale.UK);
        
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
        		details.getTitle(),    		// Title 
        		details.getLegendKeys(0),   // x-axis label
        		details.getLegendKeys(1),   // y-axis label
                collection,     			// data
		    	details.addAxis(),       			// legend?
		        false,           			 // tooltips?
		        false           			// URLs?
            );
        
	    // Pads the axes 5 pixels from the data area and fixes the range axis width at 15.
	    XYPlot xyplot = chart.getXYPlot();
	    xyplot.setOrientation(PlotOrientation.VERTICAL);
	    xyplot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
	    xyplot.getRangeAxis().setFixedDimension(15D);
	    
	    AxisLocation axislocation[] = {
	        AxisLocation.BOTTOM_OR_LEFT, AxisLocation.TOP_OR_RIGHT
	    };
	    
	    // Set up a range axis and renderer for each series
	    for(int k = 0; k < series.length; k++)
	    {
	    	// Extract the value axis, if one exists
	        ValueAxis valueaxis = xyplot.getRangeAxis(k);
	        // The chart factory already supplies range axis 0, so the k=0 pass reuses it. A new
	        // axis is made only for higher indices, placed left or right in turn via k % 2.
	        if(valueaxis == null)
	        {
	            valueaxis = new NumberAxis(details.getLegendKeys(k+1));
	            valueaxis.setFixedDimension(10D);
	            ((NumberAxis)valueaxis).setAutoRangeIncludesZero(false);
	            xyplot.setRangeAxis(k, valueaxis);
	            xyplot.setRangeAxisLocation(k, axislocation[k % 2]);
	            
	            // Attach the series to this axis if no dataset is set yet
	            XYSeriesCollection dataset = new XYSeriesCollection();	            
	            // A dataset already set at index k is left in place.
	            if (xyplot.getDataset(k) == null)
	            {
		            dataset.addSeries(series[k]);
		            xyplot.setDataset(k, dataset);
	            }
	        }

	        // If you have more than two domain fields, suppress the y-axis label.
	        if(series.length > 2)
	        {
	            valueaxis.setLabel(null);
	        }

	        // Without the Bind parameter, dataset k is mapped explicitly to range axis k.
	        if (!details.bindToAxis())
	        {
	        	xyplot.mapDatasetToRangeAxis(k, k);
	        }

	        // Tooltip dates use a UK-locale day-month-year:hour:minute pattern.
	        StandardXYToolTipGenerator tooltipgenerator = new StandardXYToolTipGenerator(
	                    "{0}: ({1}, {2})", dateFormat, NumberFormat.getInstance());
	        StandardXYItemRenderer standardxyitemrenderer = 
	        			new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES, tooltipgenerator, null);

            // The same palette colour goes to the line and to its axis labels, so each axis
            // matches its series; k must stay within the palette length.
            Paint color = this.createDefaultPaintArray()[k];
            standardxyitemrenderer.setSeriesPaint(0, color);
            valueaxis.setLabelPaint(color);
            valueaxis.setTickLabelPaint(color);  
            
	        xyplot.setRenderer(k, standardxyitemrenderer);
	    }
	    
		return(generate(chart, details));
	}
}
