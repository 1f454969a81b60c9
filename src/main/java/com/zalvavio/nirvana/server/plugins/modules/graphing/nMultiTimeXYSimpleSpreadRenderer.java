/*
 * Plots the spread between the first two series as a single "Spread" line on a time-series chart.
 * Both overloads turn their input into XYSeries and share processSeries. Items are paired by
 * index, not by x value, and each point uses the x value of series 0. When every difference is
 * negative the absolute values are drawn instead, so the line sits above zero.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class nMultiTimeXYSimpleSpreadRenderer extends nGraphType
{

	protected nMultiTimeXYSimpleSpreadRenderer( String aRenderer )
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
		return "Produces a spread chart for two variables with a single axis, where the first key represents the time field";
	}

	@Override
	public nGraphInstance renderGraph( Vector[] aTimeSeries, nGraphDetails aGraphDetails ) throws IOException
	{
		return processSeries(produceTimeSeries(aTimeSeries, aGraphDetails), aGraphDetails);
	}

	@Override
	public nGraphInstance renderGraph( Vector aTimeSeries, nGraphDetails aGraphDetails ) throws IOException
	{
		return processSeries(produceTimeDataSeries(aTimeSeries, aGraphDetails, 0),aGraphDetails);
	}
	
	private nGraphInstance processSeries( XYSeries[] aSeries, nGraphDetails aGraphDetails ) throws IOException
	{
		XYSeriesCollection tCollection = new XYSeriesCollection();
		
		XYSeries diff = new XYSeries("Spread");
		// diff2 shares the key of diff, so swapping it in keeps the legend name "Spread".
		XYSeries diff2 = new XYSeries( diff.getKey() );
		boolean hasNegs = false;
		boolean hasPos = false;

		// With one series min becomes 0, the loop is skipped and an empty spread is drawn; with
		// two series of 10 and 8 items, 8 pairs are compared.
		int min = aSeries[0].getItemCount();
		min = aSeries.length > 1 ? Math.min(min, aSeries[1].getItemCount()) : 0;
		for (int i = 0; i < min; i++)
		{
			if (aSeries[0].getDataItem(i) == null || aSeries[1].getDataItem(i) == null) continue;

			// Item i of series 0 minus item i of series 1, so 105.5 and 103 give 2.5, plotted at
			// series 0's x.
			double val = aSeries[0].getDataItem(i).getY().doubleValue() - aSeries[1].getDataItem(i).getY().doubleValue();
			if (val >= 0)
				hasPos = true;
			else
				hasNegs = true;

			diff.add(new XYDataItem(aSeries[0].getDataItem(i).getX().doubleValue(), val));
			diff2.add(new XYDataItem(aSeries[0].getDataItem(i).getX().doubleValue(), Math.abs(val)));
		}
		
		// Only an all-negative spread flips: differences of −2 and −3 plot as 2 and 3, while a mix
		// of signs keeps the signed values. With no pairs, diff stays empty.
		if(hasNegs && !hasPos) diff = diff2;
		tCollection.addSeries(diff);

		JFreeChart tChart = ChartFactory.createTimeSeriesChart(aGraphDetails.getTitle(), aGraphDetails.getLegendKeys(0),
				"Price Difference", tCollection, aGraphDetails.addAxis(), false, false);
		XYPlot tPlot = tChart.getXYPlot();
		tPlot.setOrientation(PlotOrientation.VERTICAL);

		ValueAxis tValueAxis = null;
		// The factory's domain axis is replaced by a date axis with zero margins, so the line runs
		// to both plot edges.
		tValueAxis = new DateAxis(aGraphDetails.getLegendKeys(0));
		tValueAxis.setLowerMargin(0.0);
		tValueAxis.setUpperMargin(0.0);
		tPlot.setDomainAxis(tValueAxis);
		
		XYItemRenderer renderer = tPlot.getRenderer();		
		SimpleDateFormat formater = new SimpleDateFormat("dd-MMM-yyyy:HH:mm", Locale.UK);
		// The factory renderer is kept and only given tooltips with the date to the minute and the
		// value.
		renderer.setToolTipGenerator( new StandardXYToolTipGenerator("{0}: ({1}, {2})", formater,NumberFormat.getInstance()) );
		tPlot.setRenderer(renderer);
				
		return generate(tChart, aGraphDetails);
	}

}
