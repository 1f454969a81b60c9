/*
 * Draws a high-low chart. Each data point's field 0 becomes its date, and fields 1 to 5 become the
 * high, low, open, close and volume arrays of a JFreeChart DefaultHighLowDataset. Any row holding
 * an infinite or NaN value is zeroed. The chart uses a date axis, a number axis and a
 * HighLowRenderer with tooltips, and the inherited generate turns it into the result.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.DefaultHighLowDataset;

public class nHiLoRenderer extends nGraphType
{
	protected nHiLoRenderer( String aRenderer )
	{
		super(aRenderer);
	}

	@Override
	public String helpText()
	{
		return "With this render the order of the <B>D</B> option parameters is important<br>"
				+ "The first parameter is the key representing the date/time<br>"
				+ "The second parameter represents the <b>high</b><br>"
				+ "The third parameter represents the <b>low</b><br>"
				+ "The forth parameter represents the <b>open</b><br>"
				+ "The fifth parameter represents the <b>close</b><br>"
				+ "The sixth parameter represents the <b>volume</b>";
				
	}
	@Override
	public nGraphInstance renderGraph( Vector[] aTimeSeries, nGraphDetails aGraphDetails )throws IOException
	{
		// Only the first vector is drawn, so any further vectors are ignored and an empty array
		// throws.
		return renderGraph(aTimeSeries[0], aGraphDetails);
	}

	@Override
	public nGraphInstance renderGraph( Vector aTimeSeries, nGraphDetails aGraphDetails )throws IOException
	{
		Date[] tDates = new Date[aTimeSeries.size()];
		// Row 0 holds the high, row 1 the low, row 2 the open, row 3 the close and row 4 the
		// volume, in the order the dataset constructor below expects them; column i is data point
		// i.
		double[][] data = new double[5][aTimeSeries.size()];
		for (int i = 0; i < aTimeSeries.size(); i++)
		{
			nDataPoint tPoint = (nDataPoint) aTimeSeries.elementAt(i);
			tDates[i] = convertToDate(tPoint.myData[0]);
			for (int j = 1; j < 6; j++)
			{
				// Fields 1 to 5 fill the five value arrays; a missing field, such as the volume,
				// stays 0.
				if (j < tPoint.myData.length)
					data[(j - 1)][i] = convert(tPoint.myData[j]);
				else
					data[(j - 1)][i] = 0;	
			}
			
			// If any of the five values is infinite or NaN, all five in that column are set to 0,
			// so the point keeps its date but draws at zero instead of breaking the range.
			for( int j = 0; j < 5; j++)
			{
				if( Double.isInfinite(data[j][i]) || Double.isNaN(data[j][i]) )
				{
					for( int k = 0; k < 5; k++)
						data[k][i] = 0;
					break;
				}
			}
		}
		DefaultHighLowDataset tDHLD = new DefaultHighLowDataset(aGraphDetails
				.getTitle(), tDates, data[0], data[1], data[2], data[3],
				data[4]);
		
		ValueAxis timeAxis = new DateAxis(null);
		NumberAxis valueAxis = new NumberAxis(null);
		// The value range fits the data instead of stretching down to zero.
		valueAxis.setAutoRangeIncludesZero(false);
		
		XYItemRenderer renderer = new HighLowRenderer();
		((HighLowRenderer) renderer).setBaseToolTipGenerator(new HighLowItemLabelGenerator());
		
		XYPlot tPlot = new XYPlot(tDHLD, timeAxis, valueAxis, renderer);
		JFreeChart tChart = new JFreeChart(aGraphDetails.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, tPlot, aGraphDetails.addAxis());

		return generate(tChart, aGraphDetails);
	}

}
