/*
 * Turns one series of data points into a candlestick chart. Each point's first value becomes the
 * date, and the next five become high, low, open, close and volume. These five numeric fields are
 * gathered into parallel arrays indexed by point and cleaned of bad numbers. They are then wrapped
 * in a high-low dataset and plotted against a date axis.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.data.xy.DefaultHighLowDataset;

public class nCandleStickRenderer extends nGraphType
{
	protected nCandleStickRenderer(String name)
	{
		super(name);
	}

	public String helpText()
	{
		return("With this render the order of the <B>D</B> option parameters is important" +
			   "<br>The first parameter is the key representing the date/time"+
			   "<br>The second parameter represents the <b>high</b>"+
			   "<br>The third parameter represents the <b>low</b>"+
			   "<br>The forth parameter represents the <b>open</b>"+
			   "<br>The fifth parameter represents the <b>close</b>"+
			   "<br>The sixth parameter represents the <b>volume</b>");
	}	
	
	public nGraphInstance renderGraph(Vector[] series, nGraphDetails details) throws IOException
    {
		return renderGraph(series[0], details);
    }

    public nGraphInstance renderGraph(Vector series, nGraphDetails details) throws IOException
    {
    	Date[] dates = new Date[series.size()];
    	// Row j holds field j+1 of every point: 0 high, 1 low, 2 open, 3 close, 4 volume, matching
    	// the dataset constructor order below.
    	double[][] vals = new double[5][series.size()];
    	
    	for (int i = 0; i < series.size(); i++)
    	{
    		nDataPoint point = (nDataPoint) series.elementAt(i);
    		dates[i] = convertToDate(point.myData[0]);
    		for (int j = 1; j < 6; j++)
    		{
    			// Short points are padded with zeros; for example, a point with four values gets
    			// close 0 and volume 0.
    			if (j < point.myData.length)
    			{
    				vals[j-1][i] = convert(point.myData[j]);
    			}
    			else
    			{
    				vals[j-1][i] = 0.0D;
    			}
    		}
    		
    		// Check for NAN and Infinites
    		for (int j = 0; j < 5; j++)
    		{
    			if (Double.isInfinite(vals[j][i]) || Double.isNaN(vals[j][i]))
    			{
    				// A single NaN or infinite field zeroes all five values of that point but
    				// keeps its date, so the candle is drawn at zero rather than dropped.
    				for (int c = 0; c < 5; c++)
    				{
    					vals[c][i] = 0.0d;
    				}
    			}
    		}
    	}

		DefaultHighLowDataset data = new DefaultHighLowDataset(details.getTitle(), dates, vals[0], vals[1], vals[2], vals[3], vals[4]);

	    DateAxis domainAxis = new DateAxis(null);
	    NumberAxis rangeAxis = new NumberAxis(null);
	    // Lets the price axis fit the data instead of stretching down to zero.
	    rangeAxis.setAutoRangeIncludesZero(false);
	    CandlestickRenderer renderer = new CandlestickRenderer();
	    renderer.setBaseToolTipGenerator(new HighLowItemLabelGenerator());
	    XYPlot plot = new XYPlot(data, domainAxis, rangeAxis, renderer);    	
	    return(generate(new JFreeChart(details.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, details.addAxis()), details));
    }
}
