/*
 * Draws one or more time-based series as bars, with a dataset, range axis and bar renderer for
 * each series on one plot. Both overloads turn their input into XYSeries through inherited
 * producers and share processSeries. The histogram factory builds the chart from series 0 alone,
 * and the loop adds each later series with its own axis. The axes alternate sides, and each axis
 * takes the colour of its series.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.awt.Paint;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class nMultiTimeHistogramXYRenderer extends nGraphType
{

	protected nMultiTimeHistogramXYRenderer( String aRenderer )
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
		// Only series 0 goes into the factory chart; each later series gets its own dataset inside
		// the loop.
		tCollection.addSeries(aSeries[0]);
		
		JFreeChart tChart = ChartFactory.createHistogram( aGraphDetails.getTitle(), 
															aGraphDetails.getLegendKeys(0), 
															aGraphDetails.getLegendKeys(1), 
															tCollection, 
															PlotOrientation.HORIZONTAL, 
															aGraphDetails.addAxis(), 
															false, 
															false);
		XYPlot plot = tChart.getXYPlot();
		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
		plot.getRangeAxis().setFixedDimension(15D);
		// Axes alternate by i % 2: series 0, 2, 4 sit bottom or left, and series 1, 3 sit top or
		// right.
		AxisLocation aLoc[] = new AxisLocation[2];
		aLoc[0] = AxisLocation.BOTTOM_OR_LEFT;
		aLoc[1] = AxisLocation.TOP_OR_RIGHT;
		for(int i = 0; i < aSeries.length; i++)
		{
			// Index 0 reuses the axis the factory created, so only later indexes build a new axis
			// and dataset here.
			ValueAxis tRangeAxis = plot.getRangeAxis(i);
			if(tRangeAxis == null)
			{
				// Axis i takes legend key i + 1 because key 0 names the time axis.
				NumberAxis numberaxis = new NumberAxis(aGraphDetails.getLegendKeys(i + 1));
				numberaxis.setFixedDimension(10D);
				numberaxis.setAutoRangeIncludesZero(false);
				plot.setRangeAxis(i, numberaxis);
				plot.setRangeAxisLocation(i, aLoc[i % 2]);
				tRangeAxis = numberaxis;
				XYSeriesCollection tempRenderer = new XYSeriesCollection();
				// A dataset already at slot i is kept; the new collection is installed only when
				// the slot is empty.
				if(plot.getDataset(i) == null)
				{
					tempRenderer.addSeries(aSeries[i]);
					plot.setDataset(i, tempRenderer);
				}
			}
			
			// With three or more series every axis label, the first included, is removed, leaving
			// only the coloured tick labels to tell the axes apart.
			if(aSeries.length > 2)
				tRangeAxis.setLabel(null);
			// When bindToAxis is false, dataset i is mapped to axis i; otherwise the plot's
			// default mapping is left in place.
			if( !aGraphDetails.bindToAxis() )
				plot.mapDatasetToRangeAxis(i, i);
			
			// The cast holds because the histogram factory installs a bar renderer; it is kept for
			// the first dataset and each later dataset gets its own bar renderer, so all series draw as bars.
			XYBarRenderer tempRenderer2 = i == 0 ? (XYBarRenderer)plot.getRenderer() : new XYBarRenderer();
			// Series i, its axis label and its tick labels all take colour i from the default
			// palette, so each axis can be matched to its bars.
			Paint tPaint = createDefaultPaintArray()[i];
			tempRenderer2.setSeriesPaint(0, tPaint);
			tRangeAxis.setLabelPaint(tPaint);
			tRangeAxis.setTickLabelPaint(tPaint);
			plot.setRenderer(i, tempRenderer2);
		}
		return generate(tChart, aGraphDetails);
	}


}
