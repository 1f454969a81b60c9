/*
 * Both overloads turn their input into XYSeries through inherited producers and share
 * processSeries. Every series goes into a single collection on one range axis titled "Price", with
 * the legend and tooltips turned on. The factory renderer is replaced by a half-transparent
 * difference renderer. Its tooltips show the series name, the date to the minute with UK month
 * names, and the value.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * XYDifferenceRenderer shows up as point, line or fill graphic representations
 * which are valid for a time series diagram. The difference renderer attempts
 * to show the positive difference between the two series (if present).
 */
public class nMultiTimeXYDifferenceRenderer extends nGraphType
{

	protected nMultiTimeXYDifferenceRenderer( String aRenderer )
	{
		super(aRenderer);
	}

	@Override
	public boolean timeBased()
	{
		return true;
	}

	@Override
	public String helpText()
	{
		return "Produces a time series chart with multiple axis, where the first key represents the time field";
	}

	@Override
	public nGraphInstance renderGraph( Vector[] aTimeSeries, nGraphDetails aGraphDetails )throws IOException
	{
		return processSeries(produceTimeSeries(aTimeSeries, aGraphDetails), aGraphDetails);
	}

	@Override
	public nGraphInstance renderGraph( Vector aTimeSeries, nGraphDetails aGraphDetails )throws IOException
	{
		return processSeries(produceTimeDataSeries(aTimeSeries, aGraphDetails, 0),aGraphDetails);
	}
	
	private nGraphInstance processSeries( XYSeries[] aSeries, nGraphDetails aGraphDetails )throws IOException
	{
		XYSeriesCollection tCollection = new XYSeriesCollection();
		// All series share one dataset and one range axis, and the difference renderer shades
		// between the first two series of this dataset.
		for(int j = 0; j < aSeries.length; j++)
		{
			tCollection.addSeries(aSeries[j]);
		}
		
		boolean legend = true;
		boolean tooltips = true;
		JFreeChart tChart = ChartFactory.createTimeSeriesChart(aGraphDetails.getTitle(), aGraphDetails.getLegendKeys(0),
				"Price", tCollection, legend, tooltips, false);
		XYPlot tPlot = tChart.getXYPlot();
		
		SimpleDateFormat formater = new SimpleDateFormat("dd-MMM-yyyy:HH:mm", Locale.UK);
		StandardXYToolTipGenerator tt = new StandardXYToolTipGenerator("{0}: ({1}, {2})", formater, NumberFormat.getInstance());
		
		// Gaps where the first series is above the second are filled light green, and gaps where
		// it is below are filled pink.
		XYDifferenceRenderer diffRend = new XYDifferenceRenderer(new Color(204, 255, 173),Color.pink, false);
		// X positions are rounded to whole pixels.
		diffRend.setRoundXCoordinates(true);
		diffRend.setToolTipGenerator( tt );
		diffRend.setShapesVisible(true);
		// Half alpha lets the filled areas and the lines show through one another.
		tPlot.setForegroundAlpha(0.5f);

		tPlot.setRenderer(diffRend);

		return generate(tChart, aGraphDetails);
	}

}
