/*
 * A graph type that draws plain X-Y charts, with both axes numeric. Series from the inherited
 * produceSeries or produceDataSeries are plotted with shapes and lines, and the chart is passed to
 * the inherited generate. The single-set overload uses index 0.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;
import java.text.NumberFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class nXYRenderer extends nGraphType{

	protected nXYRenderer(String aName) {
		super(aName);
	}

	@Override
	public String helpText() {
		return "Produces a X Y chart where all keys are drawn within the chart";
	}

	@Override
	public nGraphInstance renderGraph(Vector[] aDataSets, nGraphDetails aGraphDetails) throws IOException {
		return processSeries(produceSeries(aDataSets, aGraphDetails), aGraphDetails);
	}

	@Override
	public nGraphInstance renderGraph(Vector aDataSet, nGraphDetails aGraphDetails) throws IOException {
		return processSeries(produceDataSeries(aDataSet, aGraphDetails,0), aGraphDetails);
	}
	
	private nGraphInstance processSeries(XYSeries[] series, nGraphDetails aGraphDetails) throws IOException 
	{
		// Tooltips format both coordinates with the default-locale number format.
		StandardXYToolTipGenerator generator = new StandardXYToolTipGenerator("{0}: ({1}, {2})",NumberFormat.getInstance(), NumberFormat.getInstance());


		NumberAxis xAxis = new NumberAxis("");
		NumberAxis yAxis = new NumberAxis("");
		// Zero is not forced into the y range, so the axis fits the data. The x axis keeps its
		// default behaviour.
		yAxis.setAutoRangeIncludesZero(false);
		StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES, generator, null);		
		XYSeriesCollection dataSet = new XYSeriesCollection();
		
		for (int i = 0; i < series.length; i++) {
			dataSet.addSeries(series[i]);
			// Fill settings are keyed by series index, in the same order the series are added.
			renderer.setSeriesShapesFilled(i, true);
		}

		XYPlot plot = new XYPlot(dataSet, xAxis, yAxis, renderer);
		// The value of addAxis is passed to JFreeChart as its legend flag.
		JFreeChart chart = new JFreeChart(aGraphDetails.getTitle(),JFreeChart.DEFAULT_TITLE_FONT, plot,aGraphDetails.addAxis());

		return generate(chart, aGraphDetails);

	}
}
